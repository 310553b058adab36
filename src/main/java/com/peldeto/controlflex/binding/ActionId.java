/*
 * Defines string identifiers for bindable actions, plus static predicates that sort an id into
 * groups such as layer switches, movement, look, cursor or slot navigation, numbered screen and
 * radial menus, and the controlflex:-prefixed actions. A numbered menu id is built by appending an
 * index to a prefix. It is parsed back by stripping that prefix and accepting only 1 through the
 * matching count. The tip-key helpers map related actions to a shared translation key and return
 * null for other ids. The class holds no state and cannot be instantiated.
 */
package com.peldeto.controlflex.binding;

public final class ActionId {

    private ActionId() {
    }

    public static final String LAYER_MAIN = "layer_main";
    public static final String LAYER_SHIFT1 = "layer_shift1";
    public static final String LAYER_SHIFT2 = "layer_shift2";
    public static final String LAYER_SHIFT3 = "layer_shift3";
    public static final String LAYER_SHIFT4 = "layer_shift4";

    public static final String SYS_PAUSE = "sys_pause";

    public static final String LOOK_UP = "look_up";
    public static final String LOOK_DOWN = "look_down";
    public static final String LOOK_LEFT = "look_left";
    public static final String LOOK_RIGHT = "look_right";

    public static final String MOVE_FORWARD = "move_forward";
    public static final String MOVE_BACKWARD = "move_backward";
    public static final String MOVE_LEFT = "move_left";
    public static final String MOVE_RIGHT = "move_right";
    public static final String JUMP = "jump";

    public static final String SNEAK = "sneak";
    public static final String TOGGLE_SNEAK = "toggle_sneak";
    public static final String SPRINT = "sprint";
    public static final String TOGGLE_SPRINT = "toggle_sprint";

    public static final String ATTACK = "attack";
    public static final String USE = "use";
    public static final String DROP = "drop";
    public static final String DROP_STACK = "drop_stack";
    public static final String SWAP_HANDS = "swap_hands";
    public static final String PICK_ITEM = "pick_item";
    public static final String INVENTORY = "inventory";

    public static final String CHAT = "chat";
    public static final String PLAYER_CHAT = "player_chat";
    public static final String SOCIAL = "social";
    public static final String ADVANCEMENTS = "advancements";
    public static final String GAMEMODE_SWITCHER = "gamemode_switcher";
    public static final String TOGGLE_PERSPECTIVE = "toggle_perspective";
    public static final String SCREENSHOT = "screenshot";
    public static final String SMOOTH_CAMERA = "smooth_camera";
    public static final String ZOOM = "zoom";
    public static final String HOTBAR_1 = "hotbar_1";
    public static final String HOTBAR_2 = "hotbar_2";
    public static final String HOTBAR_3 = "hotbar_3";
    public static final String HOTBAR_4 = "hotbar_4";
    public static final String HOTBAR_5 = "hotbar_5";
    public static final String HOTBAR_6 = "hotbar_6";
    public static final String HOTBAR_7 = "hotbar_7";
    public static final String HOTBAR_8 = "hotbar_8";
    public static final String HOTBAR_9 = "hotbar_9";
    public static final String HOTBAR_NEXT = "hotbar_next";
    public static final String HOTBAR_PREV = "hotbar_prev";
    public static final String SAVE_TOOLBAR = "save_toolbar";
    public static final String LOAD_TOOLBAR = "load_toolbar";
    public static final String SPECTATOR_OUTLINES = "spectator_outlines";

    public static final String CURSOR_NAVI_UP = "cursor_navi_up";
    public static final String CURSOR_NAVI_DOWN = "cursor_navi_down";
    public static final String CURSOR_NAVI_LEFT = "cursor_navi_left";
    public static final String CURSOR_NAVI_RIGHT = "cursor_navi_right";
    public static final String SLOT_NAVI_UP = "slot_navi_up";
    public static final String SLOT_NAVI_DOWN = "slot_navi_down";
    public static final String SLOT_NAVI_LEFT = "slot_navi_left";
    public static final String SLOT_NAVI_RIGHT = "slot_navi_right";
    public static final String GUI_PRESS = "gui_press";
    public static final String GUI_BACK = "gui_back";
    public static final String GUI_PREV_TAB = "gui_prev_tab";
    public static final String GUI_NEXT_TAB = "gui_next_tab";
    public static final String HUD_TOGGLE = "hud_toggle";

    /**
     * Screen menu ids are this prefix plus a 1-based index, so index 3 gives "screen_menu_open_3".
     * SCREEN_MENU_COUNT caps the index that screenMenuIndex accepts.
     */
    public static final String SCREEN_MENU_OPEN_PREFIX = "screen_menu_open_";
    public static final int SCREEN_MENU_COUNT = 5;

    /**
     * Builds the id without a range check, so an index of 0 or above SCREEN_MENU_COUNT yields an
     * id that screenMenuIndex later rejects with -1.
     */
    public static String screenMenuOpenActionId(int index) {
        return SCREEN_MENU_OPEN_PREFIX + index;
    }

    public static boolean isScreenMenuOpen(String actionId) {
        // Relies on screenMenuIndex returning -1 for anything malformed or out of range, so only
        // ids with a suffix from 1 to 5 count as open.
        return screenMenuIndex(actionId) > 0;
    }

    /**
     * Returns the 1-based menu number, or -1 for null, a different prefix, a non-numeric suffix or
     * a number outside 1..SCREEN_MENU_COUNT. For example, "screen_menu_open_2" gives 2, while
     * "screen_menu_open_0" and "screen_menu_open_x" both give -1.
     */
    public static int screenMenuIndex(String actionId) {
        if (actionId == null || !actionId.startsWith(SCREEN_MENU_OPEN_PREFIX)) {
            return -1;
        }
        try {
            int n = Integer.parseInt(actionId.substring(SCREEN_MENU_OPEN_PREFIX.length()));
            return (n >= 1 && n <= SCREEN_MENU_COUNT) ? n : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Uses the same scheme as screenMenuOpenActionId but with the controlflex-prefixed radial
     * prefix, so index 2 gives "controlflex:key.controlflex.open_radial_menu_2".
     */
    public static String radialMenuOpenActionId(int index) {
        return RADIAL_MENU_OPEN_PREFIX + index;
    }

    public static boolean isLayerSwitch(String actionId) {
        return LAYER_MAIN.equals(actionId)
                || LAYER_SHIFT1.equals(actionId)
                || LAYER_SHIFT2.equals(actionId)
                || LAYER_SHIFT3.equals(actionId)
                || LAYER_SHIFT4.equals(actionId);
    }

    public static boolean isLookAction(String actionId) {
        // Matches by prefix, so any id starting with "look_" counts. The id must be non-null
        // because startsWith is called on it directly.
        return actionId.startsWith("look_");
    }

    public static boolean isMoveAction(String actionId) {
        return MOVE_FORWARD.equals(actionId)
                || MOVE_BACKWARD.equals(actionId)
                || MOVE_LEFT.equals(actionId)
                || MOVE_RIGHT.equals(actionId);
    }

    public static boolean isCursorNaviAction(String actionId) {
        // Prefix match like isLookAction, so it also needs a non-null id.
        return actionId.startsWith("cursor_navi_");
    }

    public static boolean isMouseWheelAction(String actionId) {
        return MOUSE_WHEEL_UP.equals(actionId) || MOUSE_WHEEL_DOWN.equals(actionId);
    }

    public static boolean isCrossPhaseUiAction(String actionId) {
        return HUD_TOGGLE.equals(actionId);
    }

    /**
     * The wheel and the hotbar step in the same direction share one tip key, so mouse_wheel_up and
     * hotbar_prev map to the same description. Any other id gives null.
     */
    public static String scrollHotbarOverlapTipKey(String actionId) {
        if (MOUSE_WHEEL_UP.equals(actionId) || HOTBAR_PREV.equals(actionId)) {
            return "controlflex.tip.scroll_hotbar_up.desc";
        }
        if (MOUSE_WHEEL_DOWN.equals(actionId) || HOTBAR_NEXT.equals(actionId)) {
            return "controlflex.tip.scroll_hotbar_down.desc";
        }
        return null;
    }

    /**
     * The hold and toggle variants of sneak share one tip key, and sprintToggleTipKey below does
     * the same for sprint.
     */
    public static String sneakToggleTipKey(String actionId) {
        if (SNEAK.equals(actionId) || TOGGLE_SNEAK.equals(actionId)) {
            return "controlflex.tip.sneak_toggle_hold.desc";
        }
        return null;
    }

    public static String sprintToggleTipKey(String actionId) {
        if (SPRINT.equals(actionId) || TOGGLE_SPRINT.equals(actionId)) {
            return "controlflex.tip.sprint_toggle_hold.desc";
        }
        return null;
    }

    public static boolean allowsHoldInGui(String actionId) {
        return true;
    }

    public static boolean isSlotNaviAction(String actionId) {
        // Prefix match like isLookAction, so it also needs a non-null id.
        return actionId.startsWith("slot_navi_");
    }

    public static final String DELETE_TEXT = "delete_text";
    public static final String INV_SELECT = "inv_select";
    public static final String INV_QUICK_MOVE = "inv_quick_move";
    public static final String INV_TAKE_HALF = "inv_take_half";

    public static final String CYCLE_OPT_FORWARD = "cycle_opt_forward";
    public static final String CYCLE_OPT_BACKWARD = "cycle_opt_backward";

    public static final String MOUSE_WHEEL_UP = "mouse_wheel_up";
    public static final String MOUSE_WHEEL_DOWN = "mouse_wheel_down";

    public static final double MOUSE_WHEEL_NOTCH = 1.0;

    public static final String OPEN_GUIDE = "open_guide";

    /**
     * Ids carrying this prefix are grouped by isControlFlexOwnAction. stripControlFlexPrefix
     * removes it, so OPEN_SETTINGS becomes "key.controlflex.open_settings".
     */
    public static final String CONTROL_FLEX_PREFIX = "controlflex:";
    public static final String OPEN_SETTINGS =
            CONTROL_FLEX_PREFIX + "key.controlflex.open_settings";
    public static final String RADIAL_MENU_OPEN_PREFIX =
            CONTROL_FLEX_PREFIX + "key.controlflex.open_radial_menu_";
    public static final int RADIAL_MENU_COUNT = 5;

    public static boolean isRadialMenuOpen(String actionId) {
        // Checks only the prefix, so an id ending in "_9" counts as open here even though
        // radialMenuIndex returns -1 for it. Null gives false.
        return actionId != null && actionId.startsWith(RADIAL_MENU_OPEN_PREFIX);
    }

    public static int radialMenuIndex(String actionId) {
        // Returns 1..RADIAL_MENU_COUNT or -1, using the same parsing rules as screenMenuIndex. The
        // null check comes from isRadialMenuOpen.
        if (!isRadialMenuOpen(actionId)) return -1;
        try {
            int n = Integer.parseInt(actionId.substring(RADIAL_MENU_OPEN_PREFIX.length()));
            return (n >= 1 && n <= RADIAL_MENU_COUNT) ? n : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public static boolean isControlFlexOwnAction(String actionId) {
        return actionId != null && actionId.startsWith(CONTROL_FLEX_PREFIX);
    }

    /**
     * Radial menu ids share the controlflex prefix, so the second test is what excludes them.
     */
    public static boolean isControlFlexOwnNonRadialAction(String actionId) {
        return isControlFlexOwnAction(actionId) && !isRadialMenuOpen(actionId);
    }

    /**
     * Null and non-prefixed ids are returned unchanged, and only a leading "controlflex:" is
     * removed.
     */
    public static String stripControlFlexPrefix(String actionId) {
        return isControlFlexOwnAction(actionId)
                ? actionId.substring(CONTROL_FLEX_PREFIX.length()) : actionId;
    }
}
