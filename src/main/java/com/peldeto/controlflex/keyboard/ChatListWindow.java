package com.peldeto.controlflex.keyboard;

/**
 * Scroll and selection state for the quick-text and history lists, plus the
 * width-bounded line fitting their rows use.
 */
public final class ChatListWindow {

    /** Horizontal offset at which a list line's text starts. */
    static final int LINE_START_OFFSET = 1;

    /** Most lines the overflow tooltip shows. */
    public static final int OVERFLOW_TOOLTIP_LINES = 5;

    /** The selected entry's index. */
    private int current;

    /** The first visible index. */
    private int offset;

    public int current() {
        return current;
    }

    public int offset() {
        return offset;
    }

    /** How many lines of a given pitch fit; never fewer than one. */
    public static int visibleCount(int bodyHeight, int lineHeight) {
        if (lineHeight <= 0) {
            return 1;
        }
        // At least one line, so a body shorter than a line still shows one row.
        return Math.max(1, bodyHeight / lineHeight);
    }

    /** The furthest the window can scroll: the last entry sits on the last row. */
    public static int maxOffset(int size, int visibleCount) {
        // For example 10 entries with 4 visible rows gives 6, so rows 6 to 9 are the last page; a
        // list shorter than the window gives 0.
        return Math.max(0, size - Math.max(1, visibleCount));
    }

    public static int clampOffset(int offset, int size, int visibleCount) {
        return Math.max(0, Math.min(maxOffset(size, visibleCount), offset));
    }

    /**
     * The offset unchanged while {@code current} is already on screen;
     * otherwise scrolled just far enough that it sits on the nearest edge.
     */
    public static int keepVisible(int current, int offset, int size, int visibleCount) {
        if (size <= 0) {
            return 0;
        }
        int height = Math.max(1, visibleCount);
        // The incoming offset is clamped first, so a stale offset from a larger list cannot leave
        // the window past the end.
        offset = clampOffset(offset, size, height);
        int last = offset + height - 1;
        if (current < offset) {
            return clampOffset(current, size, height);
        }
        if (current > last) {
            // Scrolling down puts current on the bottom row: current 9 with height 4 gives offset
            // 6.
            return clampOffset(current + 1 - height, size, height);
        }
        return offset;
    }

    /**
     * The index under a point measured from the top of the list's body,
     * or -1 when no entry is there.
     */
    public static int indexAt(int localY, int lineHeight, int offset, int size) {
        if (lineHeight <= 0 || localY < 0 || size <= 0) {
            return -1;
        }
        // Rows beyond the last entry give -1, so a click on empty space selects nothing.
        int i = localY / lineHeight + offset;
        return i < size ? i : -1;
    }

    public void cycle(int delta, int size, int visibleCount) {
        if (size <= 0) {
            current = 0;
            offset = 0;
            return;
        }
        // The wrap routine handles the index going past either end of the list.
        select(ChatFocusController.wrap(current, delta, size), size, visibleCount);
    }

    /** Select an absolute index, e.g. the card under the mouse — still keeping it in view. */
    public void select(int index, int size, int visibleCount) {
        if (size <= 0) {
            current = 0;
            offset = 0;
            return;
        }
        // floorMod makes negative or too-large indices wrap: -1 of 5 gives 4.
        current = Math.floorMod(index, size);
        offset = keepVisible(current, offset, size, visibleCount);
    }

    /**
     * Reconciles a list that changed size: keeps the current slot and offset,
     * only stopping them from falling off the end.
     */
    public void clamp(int size, int visibleCount) {
        if (size <= 0) {
            current = 0;
            offset = 0;
            return;
        }
        current = Math.max(0, Math.min(current, size - 1));
        offset = clampOffset(offset, size, visibleCount);
    }

    public void scroll(double delta, int size, int visibleCount) {
        // A positive delta scrolls toward the top. The cast truncates toward zero, so a delta
        // below 1 in size does not move the window.
        offset = clampOffset((int) (offset - delta), size, visibleCount);
    }

    /**
     * Text truncated to two lines, each at most {@code wrapWidth},
     * ending in "..." when cut.
     *
     * @param widthOf width of a string in pixels
     */
    public static java.util.List<String> fitTwoLines(String text, int wrapWidth,
                                                     java.util.function.ToIntFunction<String> widthOf) {
        return fitLines(text, wrapWidth, 2, widthOf);
    }

    /**
     * Text truncated to at most {@code maxLines} lines, each as many characters
     * as fit {@code wrapWidth} (wrapping happens per character), ending in
     * "..." when it is cut.
     */
    public static java.util.List<String> fitLines(String text, int wrapWidth, int maxLines,
                                                  java.util.function.ToIntFunction<String> widthOf) {
        if (text == null || text.isEmpty() || wrapWidth <= 0 || maxLines <= 0) {
            return java.util.List.of();
        }
        java.util.List<String> lines = new java.util.ArrayList<>();
        String rest = text;
        for (int i = 0; i < maxLines; i++) {
            boolean last = i == maxLines - 1;
            String chunk = takeWidth(rest, wrapWidth, widthOf);
            // An empty chunk means not even one character fits on the line.
            if (chunk.isEmpty()) {
                // The next character alone is already wider than the line
                // (tiny wrap budget). Emit a width-bounded ellipsis so we still
                // show "there is more" without breaking the width promise.
                lines.add(ellipsize(rest, wrapWidth, widthOf));
                break;
            }
            // Lines before the last simply take what fits; only the last line is ellipsized.
            if (!last && chunk.length() < rest.length()) {
                lines.add(chunk);
                rest = rest.substring(chunk.length());
                continue;
            }
            // Either the text ran out on this line, or this is the last line and
            // there is more to cut. For the cut case, reserve room for "...".
            if (chunk.length() < rest.length()) {
                lines.add(ellipsize(rest, wrapWidth, widthOf));
            } else {
                lines.add(chunk);
            }
            break;
        }
        return lines;
    }

    /**
     * The longest {@code text} prefix measuring at most {@code maxWidth}, found
     * by binary search on the measured width.
     */
    private static String takeWidth(String text, int maxWidth, java.util.function.ToIntFunction<String> widthOf) {
        // The search assumes width never decreases as the prefix grows.
        if (widthOf.applyAsInt(text) <= maxWidth) {
            return text;
        }
        int lo = 0;
        int hi = text.length();
        while (lo < hi) {
            // The +1 makes mid round up, so lo = mid always moves forward and the loop ends.
            int mid = (lo + hi + 1) / 2;
            if (widthOf.applyAsInt(text.substring(0, mid)) <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return text.substring(0, lo);
    }

    /** A prefix that fits {@code maxWidth} once "..." is appended; just "..." when even that does not fit. */
    private static String ellipsize(String text, int maxWidth,
                                    java.util.function.ToIntFunction<String> widthOf) {
        int dots = widthOf.applyAsInt("...");
        // When "..." alone reaches the width, it is returned as is and may exceed maxWidth;
        // otherwise the prefix is fitted to the width left over.
        if (dots >= maxWidth) {
            return "...";
        }
        return takeWidth(text, maxWidth - dots, widthOf) + "...";
    }

}
