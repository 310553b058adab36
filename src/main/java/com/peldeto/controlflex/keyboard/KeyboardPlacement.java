package com.peldeto.controlflex.keyboard;

import java.util.List;

/**
 * Where the on-screen keyboard goes: centered by default, nudged aside only when
 * the focused field would otherwise be covered, and split to both sides when
 * the field is too wide for either side alone. Pure so the geometry is testable
 * without Minecraft.
 */
public final class KeyboardPlacement {

    private KeyboardPlacement() {
    }

    /** Where the board ended up. */
    public enum Mode {
        /** The default: middle of the screen. */
        CENTER,
        /** Free space to the right of the field. */
        DOCK_RIGHT,
        /** Free space to the left of the field. */
        DOCK_LEFT,
        /** Too wide to dock on one side, but both margins leave room for a half. */
        SPLIT,
        /** Centered above the field or above another obstacle. */
        RAISED,
        /** Nowhere left: the board stays centered with a strip above it. */
        MIRROR
    }

    /** Gap between each split half and the field. */
    public static final int SPLIT_HUG = 10;
    /** Gap between the mirror strip and the board top. */
    public static final int MIRROR_GAP = 2;
    /** The backdrop extends this far past the keys. */
    public static final int CARD_CHROME = 5;
    /** Gap kept between the board and a field it docks beside. */
    public static final int FIELD_GAP = 6;

    public record Rect(int x, int y, int w, int h) {
    }

    public record Placement(Mode mode, Rect a, Rect b, Rect mirror, boolean cutLeftOfSpace) {
    }

    /** Compute at scale 1.0. */
    public static Placement place(int fieldX, int fieldY, int fieldW, int fieldH, int screenW, int screenH, int kbH) {
        return place(fieldX, fieldY, fieldW, fieldH, screenW, screenH, kbH, 1.0F);
    }

    /** Compute at layout {@code scale} with no other obstacles. */
    public static Placement place(int fieldX, int fieldY, int fieldW, int fieldH, int screenW, int screenH, int kbH, float scale) {
        return place(fieldX, fieldY, fieldW, fieldH, List.of(), screenW, screenH, kbH, scale);
    }

    /**
     * Compute at scale 1.0 with the other fields on the screen as obstacles.
     */
    public static Placement place(int fieldX, int fieldY, int fieldW, int fieldH, List<Rect> others, int screenW, int screenH, int kbH) {
        return place(fieldX, fieldY, fieldW, fieldH, others, screenW, screenH, kbH, 1.0F);
    }

    /** {@code others} are the other rects on the screen that should not be
     *  covered; an empty or null list gives the placement for the field alone. */
    public static Placement place(int fieldX, int fieldY, int fieldW, int fieldH, List<Rect> others,
                                  int screenW, int screenH, int kbH, float scale) {
        // The side-of-field choice is made first; other obstacles only adjust that result.
        Placement base = preferred(fieldX, fieldY, fieldW, fieldH, screenW, screenH, kbH, scale);
        int kbW = keyboardWidth(screenW, scale);
        int gap = FIELD_GAP;
        int centerX = (screenW - kbW) / 2;
        return clearOfOtherFields(base, fieldX, fieldY, fieldW, fieldH, others, screenW, kbH, kbW, gap, centerX);
    }

    /** The position with only the field itself as an obstacle. */
    private static Placement preferred(int fieldX, int fieldY, int fieldW, int fieldH, int screenW, int screenH, int kbH, float scale) {
        int kbW = keyboardWidth(screenW, scale);
        // Same value as FIELD_GAP, used for the side-of-field choice.
        int gap = 6;
        // Split halves must stay this far inside the screen edges, at least 6 px. Example: 480
        // wide gives 20.
        int margin = Math.max(6, screenW / 24);
        // The board sits 5 px above the bottom, matching CARD_CHROME, so the card touches the
        // screen edge.
        int kbTop = screenH - kbH - 5;
        int centerX = (screenW - kbW) / 2;
        Rect center = new Rect(centerX, kbTop, kbW, kbH);

        // CENTER is the default; coversField includes the card padding, so a field just 5 px clear
        // of the keys still counts as covered.
        if (!coversField(center, fieldX, fieldY, fieldW, fieldH)) {
            return new Placement(Mode.CENTER, center, null, null, false);
        }
        // Dock beside the field only when the centered board covers it.
        if (fieldX + fieldW + gap + kbW <= screenW) {
            return new Placement(Mode.DOCK_RIGHT, new Rect(fieldX + fieldW + gap, kbTop, kbW, kbH), null, null, false);
        }
        if (kbW + gap <= fieldX) {
            return new Placement(Mode.DOCK_LEFT, new Rect(fieldX - gap - kbW, kbTop, kbW, kbH), null, null, false);
        }
        // The field is too wide for either side alone: split the keyboard so both
        // halves clear it, one into each side margin.
        boolean cutLeft = fieldX + fieldW / 2 <= screenW / 2;
        boolean aNarrow = cutLeft;
        int aCols = aNarrow ? KeyboardLayout.cutLeftColumns() : KeyboardLayout.cutRightColumns();
        // Column share out of 12. Example: kbW 240 with 5 columns gives aW 100 and bW 140.
        int aW = Math.round(kbW * aCols / 12.0F);
        int bW = kbW - aW;
        // The half on the left ends SPLIT_HUG before the field; the other starts SPLIT_HUG after
        // it.
        int aX = fieldX - SPLIT_HUG - aW;
        int bX = fieldX + fieldW + SPLIT_HUG;
        // If the margins are too narrow to split, raise the board above a thin
        // field when there is room, otherwise fall back to the mirror.
        boolean thinStrip = fieldH <= kbH / 2;
        // Raising needs the board plus the gap to fit between the field top and the screen top.
        boolean roomAbove = fieldY >= kbH + gap;
        if (aX < margin || bX + bW > screenW - margin) {
            if (thinStrip && roomAbove) {
                return new Placement(Mode.RAISED, new Rect(centerX, fieldY - gap - kbH, kbW, kbH), null, null, false);
            }
            int mirrorH = 14;
            // Clamped at 0, so on a very short screen the strip can overlap the board.
            int mirrorY = Math.max(0, kbTop - MIRROR_GAP - mirrorH);
            // MIRROR keeps the centered board over the field; the strip above it shows what cannot
            // be seen.
            return new Placement(Mode.MIRROR, center, null, new Rect(centerX, mirrorY, kbW, mirrorH), false);
        }
        return new Placement(Mode.SPLIT, new Rect(aX, kbTop, aW, kbH), new Rect(bX, kbTop, bW, kbH), null, cutLeft);
    }

    /** Moves the board off other fields: slides it along its own row to the
     *  nearest clear x, else raises it above an obstacle, else keeps the base
     *  placement. SPLIT and MIRROR placements are returned unchanged. */
    private static Placement clearOfOtherFields(Placement base, int fieldX, int fieldY, int fieldW, int fieldH,
                                                List<Rect> others, int screenW, int kbH, int kbW,
                                                int gap, int centerX) {
        // SPLIT and MIRROR have already used every side option for the field, so other obstacles
        // do not move them.
        if (others == null || others.isEmpty() || base.a() == null
                || base.mode() == Mode.SPLIT || base.mode() == Mode.MIRROR) {
            return base;
        }
        if (!coversAny(base.a(), others)) {
            return base;
        }
        Rect slid = slidClear(base.a(), fieldX, fieldY, fieldW, fieldH, others, screenW, kbW, gap);
        if (slid != null) {
            return new Placement(base.mode(), slid, null, null, false);
        }
        Rect raised = raisedAboveLowestFree(fieldX, fieldY, fieldW, fieldH, others, kbH, kbW, gap, centerX);
        if (raised != null) {
            return new Placement(Mode.RAISED, raised, null, null, false);
        }
        return base;
    }

    /** The board moved to the nearest clear x on its own row, or null. */
    private static Rect slidClear(Rect board, int fieldX, int fieldY, int fieldW, int fieldH,
                                  List<Rect> others, int screenW, int kbW, int gap) {
        int bestX = -1;
        int bestCost = Integer.MAX_VALUE;
        for (Rect other : others) {
            // Just outside either end of the obstacle, with and without the gap.
            int[] candidates = {
                other.x() - gap - kbW, other.x() - kbW,
                other.x() + other.w() + gap, other.x() + other.w(),
            };
            for (int cx : candidates) {
                // Candidates that would leave the screen are skipped, so bestX is never negative
                // when found and -1 can mean none.
                if (cx < 0 || cx + kbW > screenW) {
                    continue;
                }
                Rect moved = new Rect(cx, board.y(), kbW, board.h());
                if (coversField(moved, fieldX, fieldY, fieldW, fieldH) || coversAny(moved, others)) {
                    continue;
                }
                // The cost is the horizontal distance moved; on a tie the first candidate found is
                // kept.
                int cost = Math.abs(cx - board.x());
                if (cost < bestCost) {
                    bestCost = cost;
                    bestX = cx;
                }
            }
        }
        return bestX < 0 ? null : new Rect(bestX, board.y(), kbW, board.h());
    }

    /** A centered board raised above an obstacle that leaves it clear of the
     *  field and every obstacle, or null. */
    private static Rect raisedAboveLowestFree(int fieldX, int fieldY, int fieldW, int fieldH,
                                              List<Rect> others, int kbH, int kbW, int gap, int centerX) {
        Rect best = null;
        for (Rect other : others) {
            // An obstacle this close to the top leaves no room for the board and gap above it.
            if (other.y() < kbH + gap) {
                continue;
            }
            // Prefers the lowest obstacle that works, so the board stays as near its own row as
            // possible.
            if (best == null || other.y() > best.y()) {
                Rect raised = new Rect(centerX, other.y() - gap - kbH, kbW, kbH);
                if (!coversField(raised, fieldX, fieldY, fieldW, fieldH)
                        && !coversAny(raised, others)) {
                    best = raised;
                }
            }
        }
        return best;
    }

    /** Including the card's padding: the backdrop is what reads as covering,
     *  and it extends past the keys on every side. */
    private static boolean coversAny(Rect board, List<Rect> others) {
        Rect card = cardOf(board);
        for (Rect other : others) {
            // The card rect is tested, so obstacles within CARD_CHROME of the keys also count.
            if (overlaps(card, other.x(), other.y(), other.w(), other.h())) {
                return true;
            }
        }
        return false;
    }

    private static Rect cardOf(Rect board) {
        return new Rect(board.x() - CARD_CHROME, board.y() - CARD_CHROME,
                board.w() + CARD_CHROME * 2, board.h() + CARD_CHROME * 2);
    }

    /** Whether a board rect covers the field: the card, not the keys, is what
     *  reads as covering or not. */
    private static boolean coversField(Rect k, int fx, int fy, int fw, int fh) {
        return overlaps(cardOf(k), fx, fy, fw, fh);
    }

    /** The board's width at scale 1.0. */
    public static int keyboardWidth(int screenW) {
        return keyboardWidth(screenW, 1.0F);
    }

    /**
     * The board's width at layout scale {@code scale}, never more than the
     * screen width less 10.
     */
    public static int keyboardWidth(int screenW, float scale) {
        // At least 1, so a screen 10 px wide or less still gives a positive width.
        int cap = Math.max(1, screenW - 10);
        // Full width: the board takes the whole cap.
        if (KeyboardSettings.isKeyboardFillWidth(scale)) {
            return cap;
        }
        // 52% of the screen width, times the layout scale.
        int w = Math.round(screenW * 52f / 100.0F
                * KeyboardSettings.keyboardLayoutScale(scale));
        return Math.min(cap, w);
    }

    private static boolean overlaps(Rect r, int x, int y, int w, int h) {
        // Half-open edges: rects that only share an edge do not overlap, and a zero-size rect
        // overlaps nothing.
        return r.x() < x + w && x < r.x() + r.w() && r.y() < y + h && y < r.y() + r.h();
    }
}
