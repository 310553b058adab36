/*
 * Checks that the mod filter's search finds a Chinese mod name by pinyin: by the initials of each
 * character, by whole syllables, or by whole syllables ending in an initial, always in the name's
 * own order, so reversed syllables do not match.
 */
package com.peldeto.controlflex.gui.panel.filter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModSearchPinyinTest {

    @Test
    void chineseModNameIsFoundByInitialsAndBySyllables() {
        ModFilterDropdown.Row row = new ModFilterDropdown.Row("create", "机械动力", 3);
        // "jxdl" uses one initial per character; "jixied" uses two full syllables followed by an
        // initial.
        assertTrue(ModFilterDropdown.rowMatchesSearch(row, "jxdl"));
        assertTrue(ModFilterDropdown.rowMatchesSearch(row, "dongli"));
        assertTrue(ModFilterDropdown.rowMatchesSearch(row, "jixied"));
        assertFalse(ModFilterDropdown.rowMatchesSearch(row, "lidong"));
    }
}
