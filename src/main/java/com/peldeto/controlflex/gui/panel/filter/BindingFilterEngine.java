/*
 * Turns the unfiltered binding rows plus a BindingFilterState into RenderRows, each carrying a
 * MatchResult that tells the renderer how the row matched. An empty state short-circuits to every
 * row as PASSTHROUGH. Otherwise each row goes through the mod filter, the button filter and then
 * the text query, and failing any step drops it. The query is tried in a fixed priority against a
 * PinyinIndex entry: localized display name, English display name, pinyin initials, then pinyin
 * syllable prefix. Only the first two yield a highlight range.
 */
package com.peldeto.controlflex.gui.panel.filter;

import com.peldeto.controlflex.util.pinyin.PinyinIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 绑定面板过滤引擎：
 * 将原始行 + 过滤状态 → 带匹配状态的渲染行。
 */
public final class BindingFilterEngine {

    /**
     * Output keeps the input order; rows are dropped, never reordered.
     */
    public List<RenderRow> apply(List<RawRow> rawRows, BindingFilterState fs) {
        if (fs.isEmpty()) {
            return wrapAll(rawRows, new MatchResult(MatchSource.PASSTHROUGH, -1, -1));
        }

        // Locale.ROOT avoids locale-specific case rules such as Turkish dotted and dotless i.
        String qLower = fs.query().toLowerCase(Locale.ROOT);
        Set<String> btnFilter = fs.buttonIds();
        Set<String> modFilter = fs.modIds();

        List<RenderRow> out = new ArrayList<>(rawRows.size());
        for (RawRow row : rawRows) {
            // A none flag rejects every row, while an empty id set means no restriction on that
            // dimension.
            if (fs.modFilterNone()
                    || (!modFilter.isEmpty() && !modFilter.contains(row.modId()))) {
                continue;
            }
            if (fs.buttonFilterNone()
                    || (!btnFilter.isEmpty() && !matchesAnyButton(row, btnFilter))) {
                continue;
            }
            MatchResult mr = matchQuery(row, qLower);
            if (mr == null) {
                continue;
            }
            out.add(new RenderRow(row, mr));
        }
        return out;
    }

    private static boolean matchesAnyButton(RawRow row, Set<String> btnFilter) {
        return ButtonFilterCatalog.rowMatchesAnyFilterEntry(row, btnFilter);
    }

    private static List<RenderRow> wrapAll(List<RawRow> rawRows, MatchResult mr) {
        List<RenderRow> out = new ArrayList<>(rawRows.size());
        for (RawRow row : rawRows) {
            out.add(new RenderRow(row, mr));
        }
        return out;
    }

    private MatchResult matchQuery(RawRow row, String qLower) {
        // With only mod or button filters active, surviving rows pass without a highlight range.
        if (qLower.isEmpty()) {
            return new MatchResult(MatchSource.PASSTHROUGH, -1, -1);
        }

        PinyinIndex.Entry entry = PinyinIndex.INSTANCE.getForAction(
                row.actionId(), row.displayName(), row.displayNameEn());

        // The index is found in lower-cased text but applied to the original name, which is why
        // charRangeMatch clamps it.
        int idx = entry.displayLower().indexOf(qLower);
        if (idx >= 0) {
            return charRangeMatch(row.displayName(), idx, idx + qLower.length(), MatchSource.DISPLAY);
        }
        idx = entry.displayEnLower().indexOf(qLower);
        if (idx >= 0) {
            return charRangeMatch(row.displayNameEn(), idx, idx + qLower.length(), MatchSource.DISPLAY_EN);
        }
        // Pinyin matching is only tried for queries made entirely of a to z, so digits, spaces or
        // punctuation fall straight to no match.
        if (isPureAsciiLetters(qLower)) {
            if (entry.initials().contains(qLower)) {
                return new MatchResult(MatchSource.INITIALS, -1, -1);
            }
            if (matchSyllablePrefix(qLower, entry.syllables())) {
                return new MatchResult(MatchSource.FULL_PINYIN, -1, -1);
            }
        }
        return null;
    }

    private static MatchResult charRangeMatch(String display, int begin, int end, MatchSource src) {
        if (display == null) {
            return new MatchResult(src, -1, -1);
        }
        // Keeps 0 <= begin <= end <= length; e.g. a name of length 5 with begin 3, end 7 becomes
        // 3..5, and begin 9 becomes 5..5.
        begin = Math.max(0, Math.min(begin, display.length()));
        end = Math.max(begin, Math.min(end, display.length()));
        return new MatchResult(src, begin, end);
    }

    public static boolean isPureAsciiLetters(String s) {
        // False for null or empty strings, and uppercase fails, so callers pass already
        // lower-cased text.
        return s != null && !s.isEmpty() && s.chars().allMatch(c -> c >= 'a' && c <= 'z');
    }

    /** 委托至 {@link PinyinIndex#matchSyllablePrefix} */
    public static boolean matchSyllablePrefix(String query, List<String> syllables) {
        return PinyinIndex.matchSyllablePrefix(query, syllables);
    }
}
