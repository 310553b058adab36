/*
 * Computes, draws and hit-tests the paired select-all and invert labels of a filter popup. layout
 * depends only on its arguments and the current translations, so callers can recompute it for
 * drawing and for clicks and get the same positions.
 */
package com.peldeto.controlflex.gui.panel.filter;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/**
 * 下拉面板内「全选 / 反选」双按钮行共用布局。
 */
public final class FilterBulkActionsRow {

    /** 两按钮视觉间距。 */
    public static final int GAP_AFTER_SELECT_ALL = 20;

    public record Layout(
            String allDraw,
            int allDrawX,
            String invDraw,
            int invDrawX,
            int allHitLeft,
            int allHitRight,
            int invHitLeft,
            int invHitRight) {
    }

    private FilterBulkActionsRow() {
    }

    public static Layout layout(Font font, int bx, int bw, String selectAllI18nKey, String invertI18nKey) {
        // Fits both labels into bw minus 4 px. Invert is trimmed first, and if that leaves
        // select-all under 12 px, invert is cut to a third of the width. Select-all then takes the
        // rest, at least 8 px, and invert is trimmed again if it overruns the right edge.
        String allFull = I18n.get(selectAllI18nKey);
        String invFull = I18n.get(invertI18nKey);
        int innerW = Math.max(0, bw - 4);
        int allDrawX = bx + 2;
        String invDraw = font.plainSubstrByWidth(invFull, innerW);
        int invW = font.width(invDraw);
        int maxAllPx = innerW - GAP_AFTER_SELECT_ALL - invW;
        if (maxAllPx < 12) {
            invDraw = font.plainSubstrByWidth(invFull, Math.max(8, innerW / 3));
            invW = font.width(invDraw);
            maxAllPx = innerW - GAP_AFTER_SELECT_ALL - invW;
        }
        String allDraw = font.plainSubstrByWidth(allFull, Math.max(8, maxAllPx));
        int allW = font.width(allDraw);
        int invDrawX = allDrawX + allW + GAP_AFTER_SELECT_ALL;
        int innerRight = bx + bw - 2;
        if (invDrawX + invW > innerRight) {
            invDraw = font.plainSubstrByWidth(invFull, Math.max(8, innerRight - invDrawX));
            invW = font.width(invDraw);
        }

        // Hit zones pad each drawn label by a few pixels, and the select-all zone starts right at
        // bx.
        int allHitLeft = bx;
        int allHitRight = allDrawX + allW + 4;
        int invHitLeft = invDrawX - 2;
        int invHitRight = invDrawX + invW + 4;

        return new Layout(allDraw, allDrawX, invDraw, invDrawX, allHitLeft, allHitRight, invHitLeft, invHitRight);
    }

    public static void extractRenderState(GuiGraphicsExtractor g, Font font, int bulkY, Layout lay) {
        // Labels sit 3 px below bulkY, inside the 14 px band that the click tests use.
        g.text(font, lay.allDraw(), lay.allDrawX(), bulkY + 3, 0xFFFFFFFF);
        g.text(font, lay.invDraw(), lay.invDrawX(), bulkY + 3, 0xFFFFFFFF);
    }

    public static boolean clickSelectAll(double mx, double my, int bulkY, Layout lay) {
        return my >= bulkY && my < bulkY + 14
                && mx >= lay.allHitLeft() && mx < lay.allHitRight();
    }

    public static boolean clickInvert(double mx, double my, int bulkY, Layout lay) {
        return my >= bulkY && my < bulkY + 14
                && mx >= lay.invHitLeft() && mx < lay.invHitRight();
    }
}
