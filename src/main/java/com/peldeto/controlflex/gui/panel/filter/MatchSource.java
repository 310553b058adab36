/*
 * Lists where a search hit came from; MatchResult stores one as its source.
 */
package com.peldeto.controlflex.gui.panel.filter;

public enum MatchSource {
    DISPLAY,
    DISPLAY_EN,
    INITIALS,
    FULL_PINYIN,
    PASSTHROUGH,
}
