/*
 * Defines category keys, the fixed order of the built-in sections, and which categories count as
 * GUI.
 */
package com.peldeto.controlflex.binding;

import java.util.List;
import java.util.Set;

/**
 * Action category keys and built-in ordering.
 */
public final class ActionCategory {

    private ActionCategory() {}

    public static final String GAME_PLAY_LAYER = "controlflex.category.game_play_layer";
    public static final String RADIAL_MENU = "controlflex.category.radial_menu";
    public static final String MOVEMENT = "controlflex.category.movement";
    public static final String GAMEPLAY = "controlflex.category.gameplay";
    public static final String INVENTORY_UI = "controlflex.category.inventory_ui";
    public static final String CAMERA = "controlflex.category.camera";
    public static final String HOTBAR = "controlflex.category.hotbar";
    public static final String OTHER = "controlflex.category.other";
    public static final String GUI_NAVIGATION = "controlflex.category.gui_navigation";
    public static final String GUI_ACTIONS = "controlflex.category.gui_actions";
    public static final String CONTAINER_ACTIONS = "controlflex.category.container_actions";
    public static final String CYCLE_OPTIONS = "controlflex.category.cycle_options";
    public static final String SCROLL_WHEEL = "controlflex.category.scroll_wheel";

    /**
     * Thirteen entries, so positions run from 0 for GAME_PLAY_LAYER to 12 for OTHER.
     */
    public static final List<String> BUILTIN_SECTION_ORDER = List.of(
            GAME_PLAY_LAYER, RADIAL_MENU,
            MOVEMENT, GAMEPLAY, INVENTORY_UI, CAMERA, HOTBAR, SCROLL_WHEEL,
            GUI_NAVIGATION, GUI_ACTIONS, CONTAINER_ACTIONS, CYCLE_OPTIONS,
            OTHER);

    /**
     * SCROLL_WHEEL counts as a GUI category, even though it sits among the gameplay sections in
     * the display order.
     */
    public static final Set<String> GUI_CATEGORIES = Set.of(
            GUI_NAVIGATION, GUI_ACTIONS, CONTAINER_ACTIONS, CYCLE_OPTIONS, SCROLL_WHEEL);

    public static boolean isGuiCategory(String category) {
        return GUI_CATEGORIES.contains(category);
    }

    /**
     * Matches by prefix alone, so keys outside the constants above also pass if they start with
     * "controlflex.category.".
     */
    public static boolean isCategoryKey(String key) {
        return key != null && key.startsWith("controlflex.category.");
    }

    /**
     * Any key not in the built-in list gets 13, the list size, so it sorts after OTHER (12), and
     * several such keys tie with one another.
     */
    public static int builtinSectionOrder(String categoryKey) {
        int idx = BUILTIN_SECTION_ORDER.indexOf(categoryKey);
        return idx >= 0 ? idx : BUILTIN_SECTION_ORDER.size();
    }
}
