/*
 * Supplies the built-in binding tables as ordered maps from action id to a serialized binding
 * string. The tables cover the main in-game layer, four shift layers that list only a few actions,
 * the GUI layer, and an overlay table derived from the main one. Each string is a button or a
 * plus-joined combo, a bar, then a press mode; an empty string means unbound. Every call builds a
 * new map, so callers may change the result without affecting later calls.
 */
package com.peldeto.controlflex.binding;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultBindings {

	/**
	 * LinkedHashMap keeps insertion order, so the groups below come out in the order written.
	 */
	public static Map<String, String> getMainDefaults() {
		Map<String, String> defaults = new LinkedHashMap<>();

		// layer switch
		defaults.put("layer_shift1", "leftBumper|HOLD");
		defaults.put("layer_shift2", "rightBumper|HOLD");
		// Shifts 3 and 4 have no default button; blank strings keep their keys present.
		defaults.put("layer_shift3", "");
		defaults.put("layer_shift4", "");

		// Movement
		defaults.put("move_forward",  "leftStickUp|HOLD");
		defaults.put("move_backward", "leftStickDown|HOLD");
		defaults.put("move_left",     "leftStickLeft|HOLD");
		defaults.put("move_right",    "leftStickRight|HOLD");
		defaults.put("jump",          "buttonA|PRESS");
		defaults.put("sneak",         "buttonB|HOLD");
		// buttonB carries both sneak as HOLD and toggle_sneak as DOUBLE_TOGGLE; the two differ
		// only by press mode.
		defaults.put("toggle_sneak",  "buttonB|DOUBLE_TOGGLE");
		defaults.put("sprint",        "leftStickClick|HOLD");
		defaults.put("toggle_sprint", "");

		// in Game
		defaults.put("attack",     "rightTrigger|HOLD");
		defaults.put("use",        "leftTrigger|HOLD");
		defaults.put("drop",       "buttonY|PRESS");
		// A combo joins both buttons with a plus and gives one mode for the whole combo.
		defaults.put("drop_stack", "rightStickClick+dpadDown|PRESS");
		defaults.put("swap_hands", "");
		defaults.put("pick_item",  "");

		// interface
		defaults.put("inventory",        "buttonX|PRESS");
		defaults.put("chat",             "dpadDown|PRESS");
		defaults.put("player_chat",      "");
		defaults.put("social",           "");
		defaults.put("advancements",     "");
		defaults.put("gamemode_switcher","");
		// Unlike the other keys, this one is the full prefixed id, the same action id that
		// CustomKeyMappings pairs with its open-settings mapping and that CustomKeyPoller checks.
		defaults.put("controlflex:key.controlflex.open_settings", "buttonBack+buttonStart|PRESS");

		// View/Camera
		defaults.put("toggle_perspective", "dpadUp|PRESS");
		defaults.put("screenshot",         "");
		defaults.put("smooth_camera",      "");
		defaults.put("zoom",               "");

		// hotbar slot
		defaults.put("hotbar_1", "");
		defaults.put("hotbar_2", "");
		defaults.put("hotbar_3", "");
		defaults.put("hotbar_4", "");
		defaults.put("hotbar_5", "");
		defaults.put("hotbar_6", "");
		defaults.put("hotbar_7", "");
		defaults.put("hotbar_8", "");
		defaults.put("hotbar_9", "");
		// The button part is empty while a mode is still given.
		defaults.put("hotbar_next", "|TAP");
		defaults.put("hotbar_prev", "|TAP");
		// leftBumper and rightBumper already drive layer_shift1 and layer_shift2 as HOLD, so the
		// wheel actions share those buttons as TAP. Each shift layer blanks both wheel actions.
		defaults.put("mouse_wheel_up",   "leftBumper|TAP");
		defaults.put("mouse_wheel_down", "rightBumper|TAP");
		defaults.put("save_toolbar",        "");
		defaults.put("load_toolbar",        "");
		defaults.put("spectator_outlines",  "");
		// Pause game
		defaults.put("sys_pause", "buttonStart|LONG_PRESS");

		// Right stick as look
		defaults.put("look_up",    "rightStickUp|HOLD");
		defaults.put("look_down",  "rightStickDown|HOLD");
		defaults.put("look_left",  "rightStickLeft|HOLD");
		defaults.put("look_right", "rightStickRight|HOLD");
		return defaults;
	}

	/**
	 * Shift 1 layer: clears the other layer shifts and the mouse wheel.
	 */
	public static Map<String, String> getShift1Defaults() {
		Map<String, String> defaults = new LinkedHashMap<>();
		defaults.put("layer_shift2", "");
		defaults.put("layer_shift3", "");
		defaults.put("layer_shift4", "");
		defaults.put("mouse_wheel_up",   "");
		defaults.put("mouse_wheel_down", "");
		return defaults;
	}

	/**
	 * Shift 2 layer: clears the other layer shifts and the mouse wheel.
	 */
	public static Map<String, String> getShift2Defaults() {
		Map<String, String> defaults = new LinkedHashMap<>();
		defaults.put("layer_shift1", "");
		defaults.put("layer_shift3", "");
		defaults.put("layer_shift4", "");
		defaults.put("mouse_wheel_up",   "");
		defaults.put("mouse_wheel_down", "");
		return defaults;
	}

	/**
	 * Shift 3 layer: clears the other layer shifts and the mouse wheel.
	 */
	public static Map<String, String> getShift3Defaults() {
		Map<String, String> defaults = new LinkedHashMap<>();
		defaults.put("layer_shift1", "");
		defaults.put("layer_shift2", "");
		defaults.put("layer_shift4", "");
		defaults.put("mouse_wheel_up",   "");
		defaults.put("mouse_wheel_down", "");
		return defaults;
	}

	/**
	 * Shift 4 layer: clears the other layer shifts and the mouse wheel.
	 */
	public static Map<String, String> getShift4Defaults() {
		Map<String, String> defaults = new LinkedHashMap<>();
		defaults.put("layer_shift1", "");
		defaults.put("layer_shift2", "");
		defaults.put("layer_shift3", "");
		defaults.put("mouse_wheel_up",   "");
		defaults.put("mouse_wheel_down", "");
		return defaults;
	}

	public static Map<String, String> getGuiDefaults() {
		Map<String, String> defaults = new LinkedHashMap<>();
		defaults.put("cursor_navi_up",    "leftStickUp|HOLD");
		defaults.put("cursor_navi_down",  "leftStickDown|HOLD");
		defaults.put("cursor_navi_left",  "leftStickLeft|HOLD");
		defaults.put("cursor_navi_right", "leftStickRight|HOLD");
		defaults.put("gui_press", "buttonA|PRESS");
		defaults.put("gui_back",  "buttonB|TAP");
		defaults.put("gui_prev_tab", "leftBumper|PRESS");
		defaults.put("gui_next_tab", "rightBumper|PRESS");

		defaults.put("hud_toggle", "");
		// Same value as DeleteTextDefault.BINDING, written here as a literal.
		defaults.put("delete_text", "rightTrigger|HOLD");

		// Screen menu 1 is on buttonBack; menus 2 to 5 are added blank so every menu id has an
		// entry.
		defaults.put(ActionId.screenMenuOpenActionId(1), "buttonBack|PRESS");
		for (int i = 2; i <= 5; i++) {
			defaults.put(ActionId.screenMenuOpenActionId(i), "");
		}

		defaults.put("inv_select",      "buttonA|PRESS");
		defaults.put("inv_quick_move",  "buttonY|TAP");
		defaults.put("inv_take_half",   "buttonX|PRESS");

		defaults.put("cycle_opt_forward",  "rightStickRight|TAP");
		defaults.put("cycle_opt_backward", "rightStickLeft|TAP");

		// In the GUI layer the wheel moves to the right stick as HOLD, while rightStickLeft and
		// rightStickRight cycle options as TAP.
		defaults.put("mouse_wheel_up",   "rightStickUp|HOLD");
		defaults.put("mouse_wheel_down", "rightStickDown|HOLD");
		return defaults;
	}

	/**
	 * Overlay defaults: the main defaults parsed into bindings and passed through the overlay resolver.
	 */
	public static Map<String, String> getOverlayDefaults() {
		// A fresh main table is parsed entry by entry with deserialize, keeping its order. The
		// resulting bindings go to OverlayDefaultResolver, which produces the returned string map.
		Map<String, ActionBinding> main = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : getMainDefaults().entrySet()) {
			main.put(e.getKey(), ActionBinding.deserialize(e.getKey(), e.getValue()));
		}
		return OverlayDefaultResolver.resolve(main);
	}
}
