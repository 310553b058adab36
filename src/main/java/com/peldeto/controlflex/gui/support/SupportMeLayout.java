package com.peldeto.controlflex.gui.support;

/**
 * Grid geometry: header + about strip above a two-column link grid.
 * Cell height is fixed to match vanilla GUI buttons.
 */
public final class SupportMeLayout {
    /** Header strip height (title row + right chip / ⋯). */
    public static final int HEADER_H = 20;
    /** Inset from panel’s right edge to chip/⋯ right edge. */
    public static final int HEADER_RIGHT_PAD = 10;
    /** Horizontal gap between chip and the ⋯ menu button when both are visible. */
    public static final int CHIP_MORE_GAP = 4;
    /** ⋯ trigger width — wide enough for a bold “⋯” glyph. */
    public static final int MORE_MENU_W = 30;
    /** Outer margin on each side of the link grid. */
    public static final int MARGIN = 8;
    /** Gap between the two grid columns. */
    public static final int COLUMN_GAP = 8;
    /** Vertical gap between About card and main link cell. */
    public static final int ABOUT_ROW_GAP = 8;
    /** About / changelog buttons — match main link cell height. */
    public static final int LINK_H = 20;

    private SupportMeLayout() {
    }

    /** ⋯ menu button left edge at the panel’s right inset. */
    public static int moreMenuX(int scaledWidth) {
        // With scaledWidth 400 the button's left edge is 400 - 30 - 10 = 360.
        return scaledWidth - MORE_MENU_W - HEADER_RIGHT_PAD;
    }

    /**
     * Chip right edge: sits left of the ⋯ button when it is visible, otherwise
     * hugs the panel’s right inset (so it is never stranded mid-header).
     */
    public static int chipX(int scaledWidth, int chipW, boolean moreVisible) {
        // Example: width 400, chip 60, menu visible gives right = 356 and x = 296.
        int right = moreVisible
                ? moreMenuX(scaledWidth) - CHIP_MORE_GAP
                : scaledWidth - HEADER_RIGHT_PAD;
        return right - chipW;
    }

    /** Centers the title in the span from the list panel’s right edge to the chip’s left edge. */
    public static int titleCenterX(int listWidth, int chipX) {
        return listWidth + (chipX - listWidth) / 2;
    }

    /** Width of one grid cell (two columns + gap across content). */
    public static int cellWidth(int contentW) {
        // Clamped to 1 so narrow panels never give zero or negative widths; content 200 gives (200
        // - 16 - 8) / 2 = 88.
        return Math.max(1, (contentW - MARGIN * 2 - COLUMN_GAP) / 2);
    }

    /** Grid cell height — fixed, aligned with vanilla button height. */
    public static int cellHeight(int cellW) {
        // cellW is ignored; every row keeps the vanilla button height.
        return LINK_H;
    }

    /** Width of one small link button (half a grid cell). */
    public static int buttonWidth(int contentW) {
        return Math.max(1, cellWidth(contentW) / 2);
    }

    /** About / changelog column buttons — 1.5× the small-pair button width. */
    public static int aboutButtonWidth(int contentW) {
        // Integer math rounds down: a button width of 45 gives 67.
        return Math.max(1, buttonWidth(contentW) * 3 / 2);
    }

    /** Horizontal gap between the About and changelog columns. */
    public static int aboutColumnGap() {
        return 16;
    }
}
