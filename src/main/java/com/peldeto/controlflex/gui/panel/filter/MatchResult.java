package com.peldeto.controlflex.gui.panel.filter;

/**
 * 匹配结果。
 * @param source       命中来源
 * @param matchStart   原文字符串中命中区间的起始下标
 * @param matchEnd     原文字符串中命中区间的结束下标
 */
public record MatchResult(MatchSource source, int matchStart, int matchEnd) {
}
