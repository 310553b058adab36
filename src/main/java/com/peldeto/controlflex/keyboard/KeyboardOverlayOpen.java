package com.peldeto.controlflex.keyboard;

/**
 * Pure gates for the keyboard overlay, kept free of Minecraft types so they
 * are unit-testable.
 */
public final class KeyboardOverlayOpen {

    private KeyboardOverlayOpen() {
    }

    /**
     * Whether the overlay may open for the focused {@code EditBox}: the same
     * gate as {@link #canOpenForBox}, and the pointer must be over the box.
     */
    public static boolean canOpenFromScreenFocus(boolean gateOn, boolean allowedHost, boolean overlayAlreadyOpen,
            boolean focusedIsEditBox, boolean pointerOverFocusedBox) {
        // Short-circuits, so the pointer test only matters once every other gate passes.
        return canOpenForBox(gateOn, allowedHost, overlayAlreadyOpen, focusedIsEditBox) && pointerOverFocusedBox;
    }

    /**
     * Opens when the gate is on, the host is allowed, no overlay is open yet
     * and the box is active.
     */
    public static boolean canOpenForBox(boolean gateOn, boolean allowedHost, boolean overlayAlreadyOpen,
            boolean boxActive) {
        return gateOn && allowedHost && !overlayAlreadyOpen && boxActive;
    }

    /**
     * Whether an already-open overlay may follow focus to another field; the
     * same field keeps the overlay where it was.
     */
    public static boolean canRetarget(boolean gateOn, boolean allowedHost, boolean sameField) {
        // Unlike opening, an open overlay does not block retargeting, and the box state is not
        // checked.
        return gateOn && allowedHost && !sameField;
    }
}
