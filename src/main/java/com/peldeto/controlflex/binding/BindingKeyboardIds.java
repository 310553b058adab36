package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.gui.handler.BindingCaptureHandler;

import java.util.Map;

import org.lwjgl.glfw.GLFW;

/**
 * Keyboard binding ids for the <strong>function rows F1–F25</strong>.
 * <p>
 * Keyboard bindings use ids of the form {@code key_X} (e.g. {@code key_F5}).
 */
public final class BindingKeyboardIds {

    /**
     * Holds only static ids and helpers, so it is never instantiated.
     */
    private BindingKeyboardIds() {}

    /**
     * Index i holds "key_F" + (i + 1), so FN_BINDING_IDS[0] is "key_F1" and FN_BINDING_IDS[24] is
     * "key_F25".
     */
    public static final String[] FN_BINDING_IDS = new String[25];

    static {
        for (int i = 1; i <= 25; i++) {
            FN_BINDING_IDS[i - 1] = "key_F" + i;
        }
    }

    /** @return true if {@code bindingId} is one of {@link #FN_BINDING_IDS} (F1–F25). */
    public static boolean isFnF1ToF25(String bindingId) {
        if (bindingId == null || !bindingId.startsWith("key_F")) {
            return false;
        }
        // Index 4 keeps the 'F', so "key_F12" gives "F12". A bare "key_F" gives "F", which the
        // length check below rejects.
        String rest = bindingId.substring(4);
        if (rest.length() < 2 || rest.charAt(0) != 'F') {
            return false;
        }
        try {
            // Any text that does not parse as an int, such as "key_Fx", returns false instead of
            // throwing.
            int n = Integer.parseInt(rest.substring(1));
            return n >= 1 && n <= 25;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Keyboard binding ids accepted by the binding API.
     */
    public static boolean isAllowedInUserBinding(String bindingId) {
        // Null, empty and non-"key_" ids are never restricted here. Only keyboard ids go to the
        // back-button key policy.
        if (bindingId == null || bindingId.isEmpty()) {
            return true;
        }
        if (!bindingId.startsWith("key_")) {
            return true;
        }
        return BackButtonKeyPolicy.get().isAllowedKeyboardId(bindingId);
    }

    /**
     * Key code for an F-row binding id, or 0 if not an F-row binding.
     */
    public static int fnBindingIdToGlfwKey(String bindingId) {
        if (!isFnF1ToF25(bindingId)) {
            return 0;
        }
        // Index 5 skips "key_F", leaving only the number. The id has already passed isFnF1ToF25,
        // so this parse cannot throw.
        int n = Integer.parseInt(bindingId.substring(5));
        if (n == 25) {
            return 116;
        }
        // F1 to F12 map in order from 58, so key_F5 gives 62, and F13 to F24 in order from 104.
        // key_F25 is handled by the special case above and gives 116.
        return n <= 12 ? 58 + n - 1 : 104 + n - 13;
    }

    /**
     * Controls UI — label for {@code key_F1…F25} without the {@code key_} prefix.
     */
    public static String fnDisplayLabel(String bindingId) {
        if (!isFnF1ToF25(bindingId)) {
            return null;
        }
        return bindingId.substring(4);
    }

    /**
     * Controls UI — label for {@code key_*} ids with the {@code key_} prefix stripped;
     * keypad ids such as {@code key_KP_MUL} become {@code NUMPAD_*} labels.
     */
    public static String keyboardDisplayLabel(String bindingId) {
        if (bindingId == null || !bindingId.startsWith("key_")) {
            return null;
        }
        String suffix = bindingId.substring(4);
        if (suffix.startsWith("KP_")) {
            return keypadDisplayLabel(suffix.substring(3));
        }
        return suffix;
    }

    private static String keypadDisplayLabel(String kpRest) {
        return switch (kpRest) {
            case "MUL" -> "NUMPAD_MULTIPLY";
            case "ADD" -> "NUMPAD_ADD";
            case "SUB" -> "NUMPAD_SUBTRACT";
            case "DIV" -> "NUMPAD_DIVIDE";
            case "DOT" -> "NUMPAD_DECIMAL";
            case "ENTER" -> "NUMPAD_ENTER";
            case "EQ" -> "NUMPAD_EQUAL";
            // Keypad suffixes not listed above keep their own text, so "key_KP_7" becomes
            // "NUMPAD_7".
            default -> "NUMPAD_" + kpRest;
        };
    }

    /**
     * Key codes that may be passed to {@link GLFW#glfwGetKey(long, int)}: {@code 0 < key < 512}.
     */
    public static boolean isPollableGlfwKey(int glfwKey) {
        return glfwKey > 0 && glfwKey < 512;
    }

    /**
     * Polls each keyboard id via {@link GLFW#glfwGetKey(long, int)} and writes the pressed
     * state into {@code target}. Ids are resolved through {@link BindingCaptureHandler}, with
     * F-row ids as a fallback; ids without a pollable key code are skipped.
     */
    public static void pollKeyIdsInto(Map<String, Boolean> target, long windowHandle, Iterable<String> ids) {
        // A zero window handle means there is nothing to poll. Null inputs make the whole call a
        // no-op.
        if (windowHandle == 0L || target == null || ids == null) {
            return;
        }
        for (String bindingId : ids) {
            // The capture handler's mapping wins. The F-row mapping is only used when that handler
            // returns 0.
            int glfwKey = BindingCaptureHandler.bindingIdToGlfwKey(bindingId);
            if (glfwKey == 0) {
                glfwKey = fnBindingIdToGlfwKey(bindingId);
            }
            if (!isPollableGlfwKey(glfwKey)) {
                // Skipped ids are never written, so target keeps whatever value it already held
                // for them.
                continue;
            }
            boolean pressed = GLFW.glfwGetKey(windowHandle, glfwKey) == GLFW.GLFW_PRESS;
            target.put(bindingId, pressed);
        }
    }
}
