/*
 * Builds and caches search entries for display names, so a Chinese name can be found by its
 * lower-case text, its English name, its pinyin initials or a run of its syllables. The four
 * getFor methods differ only in the kind tag in the cache key; get turns null names into empty
 * ones and builds an Entry at most once per key, and invalidateAll empties the cache.
 * matchSyllablePrefix is static and works on any syllable list.
 */
package com.peldeto.controlflex.util.pinyin;

import com.peldeto.controlflex.util.ControlFlexLogger;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 中文名称的拼音搜索索引：每个名称缓存小写名称、拼音首字母与逐字音节（只取汉字，无声调，ü 写作 v）。
 * Entries are cached by kind, id and both name forms; a resource reload clears them.
 */
public final class PinyinIndex {

    public static final PinyinIndex INSTANCE = new PinyinIndex();

    /**
     * One shared format, configured in the static block before any lookup and only read
     * afterwards.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Entries never expire on their own; a changed display name adds a new entry beside the old
     * one until invalidateAll runs.
     */
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    private PinyinIndex() {}

    /**
     * @param displayLower   the name, lower-cased with {@link Locale#ROOT}
     * @param displayEnLower the English name, lower-cased the same way
     * @param initials       first letters of the syllables, in order
     * @param syllables      one syllable per Han character of the name; empty for a name without any
     */
    public record Entry(String displayLower, String displayEnLower, String initials, List<String> syllables) {}

    public Entry getForAction(String actionId, String display, String displayEn) {
        return get("action", actionId, display, displayEn);
    }

    public Entry getForMod(String modId, String display, String displayEn) {
        return get("mod", modId, display, displayEn);
    }

    public Entry getForItem(String itemId, String display, String displayEn) {
        return get("item", itemId, display, displayEn);
    }

    public Entry getForIcon(String iconSpec, String display, String displayEn) {
        return get("icon", iconSpec, display, displayEn);
    }

    public void invalidateAll() {
        cache.clear();
    }

    /**
     * True when the query spells a run of consecutive syllables starting at any syllable, the last
     * one possibly cut short: "kaibei" and "beib" both match [da, kai, bei, bao].
     */
    public static boolean matchSyllablePrefix(String query, List<String> syllables) {
        // A null or empty query or a null list never matches; an empty list also gives false
        // because there is no start.
        if (query == null || query.isEmpty() || syllables == null) return false;
        for (int start = 0; start < syllables.size(); start++) {
            int pos = 0;
            for (int i = start; i < syllables.size(); i++) {
                String s = syllables.get(i);
                // The query is compared as given, so it matches only when lower-case and toneless
                // like the syllables.
                if (query.startsWith(s, pos)) {
                    pos += s.length();
                    if (pos == query.length()) return true;
                } else {
                    // The rest of the query may still end as a prefix of this syllable; otherwise
                    // this start fails and the next is tried. Trace for "beib" over [da, kai, bei,
                    // bao]: starts 0 and 1 fail at once, start 2 consumes bei to pos 3, and bao
                    // starts with the remaining "b".
                    if (s.startsWith(query.substring(pos))) return true;
                    break;
                }
            }
        }
        // A query that runs past the last syllable fails for that start, so "baozi" does not match
        // [da, kai, bei, bao].
        return false;
    }

    private Entry get(String kind, String id, String display, String displayEn) {
        String d = display == null ? "" : display;
        String en = displayEn == null ? "" : displayEn;
        // NUL separators keep parts from running together: id "ab" with name "c" and id "a" with
        // name "bc" get different keys.
        return cache.computeIfAbsent(kind + '\0' + id + '\0' + d + '\0' + en, k -> build(d, en));
    }

    private static Entry build(String display, String displayEn) {
        List<String> syllables = new ArrayList<>();
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < display.length(); i++) {
            String s = syllableOf(display.charAt(i));
            // Non-Han characters such as Latin letters and digits add neither a syllable nor an
            // initial; syllables [da, kai, bei, bao] give initials "dkbb".
            if (s == null || s.isEmpty()) continue;
            syllables.add(s);
            initials.append(s.charAt(0));
        }
        // Lower-casing uses Locale.ROOT; List.copyOf makes the syllable list unmodifiable.
        return new Entry(display.toLowerCase(Locale.ROOT), displayEn.toLowerCase(Locale.ROOT),
                initials.toString(), List.copyOf(syllables));
    }

    /** First reading of a Han character, or null for any other character. */
    private static String syllableOf(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            // A character with several readings contributes only the first, so a search by another
            // reading does not match it.
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // The format is fixed above, so this catch only logs and treats the character as
            // having no reading.
            ControlFlexLogger.logWarning("[Pinyin] bad output format: {}", e.getMessage());
            return null;
        }
    }
}
