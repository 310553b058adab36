package com.peldeto.controlflex.gui.screenmenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared geometry helpers for the movable screen-menu palette.
 * All methods are pure functions over primitives.
 */
public final class ScreenMenuPlacement {

    /** Frame center anchor. */
    public static final String CENTER = "cc";

    /** All nine anchors in 3x3-grid order. */
    public static final List<String> KEYS = List.of("lt", "lc", "lb", "tc", "cc", "bc", "rt", "rc", "rb");

    /** Minimum persisted palette scale. */
    public static final double SCALE_MIN = 0.5;

    /** Maximum persisted palette scale. */
    public static final double SCALE_MAX = 2.0;

    /** Scale snap increment. */
    public static final double SCALE_STEP = 0.05;

    /** Default palette scale. */
    public static final double SCALE_DEFAULT = 1.0;

    /** Auto-height mode, where row count follows visible-slot count. */
    public static final String HEIGHT_AUTO = "auto";

    /** Minimum fixed row count. */
    public static final int ROWS_MIN = 3;

    /** Maximum fixed row count. */
    public static final int ROWS_MAX = 12;

    /** Ordered height keys: auto, then the fixed row counts. */
    public static final List<String> HEIGHT_KEYS = buildHeightKeys();

    /**
     * Minimum runtime scale applied by effective fitting.
     */
    private static final double SCALE_FLOOR = 0.25;

    /** Interior padding between the panel edge and every text block, in unscaled px. */
    public static final int PAD = 6;

    /** Height of the title band. */
    public static final int TITLE_H = 22;

    /** Narrow gap around the slot list. */
    public static final int LIST_GAP = 4;

    /** Height of one slot row, in unscaled px. */
    public static final int ROW_H = 16;

    /** Height of the footer hint strip. */
    public static final int FOOTER_H = 18;

    /** Minimum free distance from every screen edge after fitting, in unscaled px. */
    public static final int MARGIN = 8;

    /** Lower floor for the panel's fitted base width, in unscaled px. */
    public static final int MIN_WIDTH = 96;

    /** Prevents utility construction. */
    private ScreenMenuPlacement() {
    }

    /** Builds the auto key first, followed by "3".."12" row counts. */
    private static List<String> buildHeightKeys() {
        List<String> keys = new ArrayList<>(
                1 + ROWS_MAX - ROWS_MIN + 1);
        keys.add(HEIGHT_AUTO);
        for (int rows = ROWS_MIN; rows <= ROWS_MAX; rows++) {
            keys.add(Integer.toString(rows));
        }
        // The list is immutable and ordered "auto", "3", ..., "12"; contains() checks against it
        // use exact strings.
        return List.copyOf(keys);
    }

    /**
     * Validates a {@code pos} key.
     * Invalid, empty, and null keys fall back to {@link #CENTER}.
     */
    public static String normalize(String pos) {
        return pos != null && KEYS.contains(pos) ? pos : CENTER;
    }

    /**
     * Rounds to the nearest {@link #SCALE_STEP} and clamps to
     * [{@link #SCALE_MIN}, {@link #SCALE_MAX}]. Non-finite values reset to
     * {@link #SCALE_DEFAULT}.
     */
    public static double normalizeScale(double scale) {
        if (Double.isNaN(scale) || Double.isInfinite(scale)) {
            return SCALE_DEFAULT;
        }
        // Snap to the step before clamping; for example 1.23 becomes 1.25. The rounding to
        // hundredths removes floating-point noise from the step multiply.
        double snapped = Math.round(scale / SCALE_STEP) * SCALE_STEP;
        double clamped = Math.max(SCALE_MIN, Math.min(SCALE_MAX, snapped));
        return Math.round(clamped * 100.0) / 100.0;
    }

    /**
     * Validates a {@code height} key.
     * Blank, invalid, and null values fall back to {@link #HEIGHT_AUTO}.
     */
    public static String normalizeHeight(String height) {
        if (height == null) {
            return HEIGHT_AUTO;
        }
        String trimmed = height.trim();
        return HEIGHT_KEYS.contains(trimmed) ? trimmed : HEIGHT_AUTO;
    }

    /** True when a normalized height follows the visible-slot count. */
    public static boolean isAutoHeight(String height) {
        return HEIGHT_AUTO.equals(normalizeHeight(height));
    }

    /**
     * Returns a fixed row count from a normalized height or {@code -1} for auto.
     */
    public static int fixedRows(String height) {
        String key = normalizeHeight(height);
        if (HEIGHT_AUTO.equals(key)) {
            return -1;
        }
        // Safe to parse because normalizeHeight only returns "auto" or one of the numeric keys.
        return Integer.parseInt(key);
    }

    /**
     * Resolves visible rows; a fixed count wins, and auto clamps the content
     * row count to {@link #ROWS_MIN}..{@link #ROWS_MAX}.
     */
    public static int rowsFor(int contentRows, String height) {
        int fixed = fixedRows(height);
        if (fixed > 0) {
            return fixed;
        }
        // The auto height clamps to the row range: 0 slots gives 3 rows and 20 slots gives 12
        // rows.
        return Math.max(ROWS_MIN,
                Math.min(ROWS_MAX, Math.max(0, contentRows)));
    }

    /**
     * Effective render scale after clamping to the free-margin envelope.
     */
    public static double effectiveScale(double scale, int baseW, int baseH,
            int screenW, int screenH) {
        double wanted = normalizeScale(scale);
        // The margin is kept on both sides; a screen smaller than the margins still gives at least
        // 1 px.
        double usableW = Math.max(1, screenW - 2 * MARGIN);
        double usableH = Math.max(1, screenH - 2 * MARGIN);
        double capW = usableW / Math.max(1, baseW);
        double capH = usableH / Math.max(1, baseH);
        // The fit cap is floored to a step so a fitted scale never overshoots; the 0.25 floor wins
        // even if the menu then overflows.
        double capped = floorToStep(Math.min(capW, capH));
        return Math.max(SCALE_FLOOR, Math.min(wanted, capped));
    }

    /**
     * True when the configured scale had to be reduced to fit.
     */
    public static boolean isClamped(double scale, int baseW, int baseH,
            int screenW, int screenH) {
        double wanted = normalizeScale(scale);
        // The 1e-6 tolerance stops floating-point noise from reporting a clamp.
        return effectiveScale(scale, baseW, baseH, screenW, screenH) < wanted - 1e-6;
    }

    /** Floors down to the previous {@link #SCALE_STEP} multiple. */
    public static double floorToStep(double value) {
        if (value <= 0) {
            return 0.0;
        }
        return Math.round(Math.floor(value / SCALE_STEP) * SCALE_STEP * 100.0) / 100.0;
    }

    /**
     * Clamps the wanted base width to at most half the GUI width, never below
     * {@link #MIN_WIDTH}.
     */
    public static int fitWidth(int guiW, int wanted) {
        // On a narrow GUI the 96 px minimum beats half the width, so the panel can be wider than
        // half the GUI.
        int half = Math.max(MIN_WIDTH, guiW / 2);
        return Math.max(MIN_WIDTH, Math.min(half, wanted));
    }

    /** Unscaled natural panel height for {@code rows} visible slot rows. */
    public static int baseHeight(int rows) {
        int r = Math.max(ROWS_MIN, Math.min(ROWS_MAX, rows));
        // Clamps the rows again, so a caller cannot produce a panel with fewer than 3 or more than
        // 12 rows. With 3 rows the height is 22 + 4 + 48 + 4 + 18 = 96.
        return TITLE_H + LIST_GAP + r * ROW_H + LIST_GAP + FOOTER_H;
    }

    /**
     * First window index containing {@code highlighted}.
     * Returns 0 when totals fit or input is empty.
     */
    public static int windowStart(int highlighted, int total, int visible) {
        if (total <= 0 || visible <= 0) {
            return 0;
        }
        int maxFirst = Math.max(0, total - visible);
        // Example: highlight 9, total 20, visible 8 gives a start of 2, so the highlight is on the
        // last visible row; the start never goes past total - visible.
        return Math.max(0, Math.min(maxFirst, highlighted - visible + 1));
    }

    /** Scaled total width of a hint row including the gaps, rounded up. */
    public static int scaledRowWidth(int[] widths, int gap, float scale) {
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            total += (i == 0 ? 0 : gap) + widths[i];
        }
        return (int) Math.ceil(total * scale);
    }

    /**
     * Returns the longest prefix whose scaled width fits in
     * {@code availablePx}. Stops at the first hint that does not fit.
     */
    public static int hintsThatFit(int availablePx, int[] widths, int gap, float scale) {
        int cursor = 0;
        for (int i = 0; i < widths.length; i++) {
            int span = cursor + (i == 0 ? 0 : gap) + widths[i];
            // The 0.01 tolerance lets a row that fits exactly pass despite float rounding.
            if (span * scale > availablePx + 0.01F) {
                return i;
            }
            cursor = span;
        }
        return widths.length;
    }

    /**
     * Anchors a scaled frame by its key.
     */
    public static int[] anchor(String pos, int screenW, int screenH, int w, int h, int margin) {
        String key = normalize(pos);
        int cx = (screenW - w) / 2;
        int cy = (screenH - h) / 2;
        // The right and bottom anchors keep the margin; the center anchors ignore it and can touch
        // an edge when the frame is large.
        int right = screenW - w - margin;
        int bottom = screenH - h - margin;
        int top = margin;
        int left = margin;
        return switch (key) {
            case "lt" -> new int[] { left, top
            };
            case "tc" -> new int[] { cx, top
            };
            case "rt" -> new int[] { right, top
            };
            case "lc" -> new int[] { left, cy
            };
            case "rc" -> new int[] { right, cy
            };
            case "lb" -> new int[] { left, bottom
            };
            case "bc" -> new int[] { cx, bottom
            };
            case "rb" -> new int[] { right, bottom
            };
            default -> new int[] { cx, cy
            };
        };
    }
}
