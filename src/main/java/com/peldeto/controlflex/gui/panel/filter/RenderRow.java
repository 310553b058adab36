package com.peldeto.controlflex.gui.panel.filter;

/**
 * Row with match result for highlighting.
 *
 * @param raw   raw row
 * @param match match result
 */
public record RenderRow(RawRow raw, MatchResult match) {

}
