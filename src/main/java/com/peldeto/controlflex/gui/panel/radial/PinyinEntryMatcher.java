/*
 * Decides whether a picker entry matches a lowercased query, trying plain substring matches before
 * pinyin ones.
 */
package com.peldeto.controlflex.gui.panel.radial;

import com.peldeto.controlflex.gui.panel.filter.BindingFilterEngine;
import com.peldeto.controlflex.util.pinyin.PinyinIndex;

import java.util.Locale;

/**
 * Pinyin/substring matching for picker entries.
 */
final class PinyinEntryMatcher {

    private PinyinEntryMatcher() {
    }

    /**
     * Checks the index entry's lowercased local and English names, then the lowercased id; only a
     * query made purely of ASCII letters goes on to initials or syllable-prefix matching. The raw
     * display-name arguments are not read. An empty query matches everything.
     */
    static boolean matches(String entryId, String displayLocal, String displayEn,
                           PinyinIndex.Entry pinyin, String qLower) {
        if (qLower.isEmpty()) {
            return true;
        }
        if (pinyin.displayLower().contains(qLower)) {
            return true;
        }
        if (pinyin.displayEnLower().contains(qLower)) {
            return true;
        }
        if (entryId.toLowerCase(Locale.ROOT).contains(qLower)) {
            return true;
        }
        if (BindingFilterEngine.isPureAsciiLetters(qLower)) {
            if (pinyin.initials().contains(qLower)) {
                return true;
            }
            return PinyinIndex.matchSyllablePrefix(qLower, pinyin.syllables());
        }
        return false;
    }
}
