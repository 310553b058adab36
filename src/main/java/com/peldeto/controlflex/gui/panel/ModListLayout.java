/*
 * Pure arithmetic for a vertically scrolled list of fixed-height cards, where card i's top is
 * contentTop + CARD_MARGIN - scroll + 36i, with 30 px cards and 6 px gaps. The visible-range
 * methods give the index window to draw, the prefetch methods widen it by PREFETCH_ROWS on each
 * side, and hitIndex maps a mouse position back to a card. Scroll is in pixels, clipH is the
 * viewport height, and an empty list or viewport yields 0 or empty.
 */
package com.peldeto.controlflex.gui.panel;

import java.util.OptionalInt;

public final class ModListLayout {

    public static final int CARD_H = 30;
    public static final int CARD_GAP = 6;
    public static final int STRIDE = CARD_H + CARD_GAP;
    public static final int CARD_MARGIN = 8;
    public static final int PREFETCH_ROWS = 10;

    private ModListLayout() {}

    public static int cardTop(int index, int contentTop, int scroll) {
        return contentTop + CARD_MARGIN - scroll + index * STRIDE;
    }

    public static int contentEndY(int count, int contentTop, int scroll) {
        return contentTop + CARD_MARGIN - scroll + count * STRIDE;
    }

    /**
     * Finds the first card whose bottom lies below the scroll line; e.g. scroll 50 gives floor((50
     * - 38) / 36) + 1 = 1, since card 0 ends at 38. Floating division keeps floor correct for
     * negative values, which clamp to 0.
     */
    public static int firstVisibleIndex(int scroll, int clipH, int count) {
        if (count <= 0 || clipH <= 0) {
            return 0;
        }
        int first = (int) Math.floor((double) (scroll - CARD_MARGIN - CARD_H) / STRIDE) + 1;
        return Math.max(0, Math.min(count, first));
    }

    /**
     * Returns one past the last card whose top is above scroll + clipH; e.g. scroll 0 and clipH
     * 100 give limit 92 and (92 - 1) / 36 = 2, so 3 cards. The long sum avoids int overflow.
     */
    public static int lastVisibleExclusive(int scroll, int clipH, int count) {
        if (count <= 0 || clipH <= 0) {
            return 0;
        }
        long limit = (long) scroll + clipH - CARD_MARGIN;
        if (limit <= 0) {
            return 0;
        }
        int lastIncl = (int) ((limit - 1L) / STRIDE);
        return Math.max(0, Math.min(count, lastIncl + 1));
    }

    /**
     * Both prefetch bounds stay within 0..count.
     */
    public static int prefetchFirst(int firstVisible, int count) {
        if (count <= 0) {
            return 0;
        }
        return Math.max(0, firstVisible - PREFETCH_ROWS);
    }

    public static int prefetchLastExclusive(int lastVisibleExclusive, int count) {
        if (count <= 0) {
            return 0;
        }
        return Math.min(count, lastVisibleExclusive + PREFETCH_ROWS);
    }

    /**
     * The mouse must be inside the viewport and the card column. rel is the offset from card 0's
     * top in scrolled content, and the remainder modulo STRIDE rejects the 6 px gap: rel 42 hits
     * card 1, while rel 70 falls in the gap after it.
     */
    public static OptionalInt hitIndex(double mouseX, double mouseY, int contentTop, int clipH, int scroll, int count,
                                       int cardX, int cardW) {
        if (count <= 0 || clipH <= 0) {
            return OptionalInt.empty();
        }
        if (mouseY < contentTop || mouseY >= contentTop + clipH) {
            return OptionalInt.empty();
        }
        if (mouseX < cardX || mouseX >= cardX + cardW) {
            return OptionalInt.empty();
        }
        int rel = (int) mouseY - contentTop - CARD_MARGIN + scroll;
        if (rel < 0) {
            return OptionalInt.empty();
        }
        int idx = rel / STRIDE;
        if (idx < 0 || idx >= count) {
            return OptionalInt.empty();
        }
        int inStride = rel % STRIDE;
        if (inStride >= CARD_H) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(idx);
    }
}
