package com.peldeto.controlflex.binding;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.compat.RegisteredActionResolver;
import com.peldeto.controlflex.gui.handler.BindingCaptureHandler;
import com.peldeto.controlflex.gui.panel.filter.BindingPanelCache;
import com.peldeto.controlflex.gui.radial.RadialMenuManager;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;

public class BindingRegistry {

    public static final String LAYER_MAIN = "main";
    public static final String LAYER_SHIFT1 = "shift1";
    public static final String LAYER_SHIFT2 = "shift2";
    public static final String LAYER_SHIFT3 = "shift3";
    public static final String LAYER_SHIFT4 = "shift4";
    public static final String LAYER_GUI = "gui";
    public static final String LAYER_OVERLAY = "overlay";
    /** Alias of {@link #LAYER_SHIFT1}. */
    public static final String LAYER_SHIFT = "shift1";

    /** Filter group key for VKBM bindings — distinct from any mod id. */
    public static final String VKBM_GROUP_KEY = "vkbm";

    public static final List<String> LAYERS = List.of(LAYER_MAIN, LAYER_SHIFT1, LAYER_SHIFT2, LAYER_SHIFT3, LAYER_SHIFT4, LAYER_OVERLAY, LAYER_GUI);

    /** The game ("phase") layers — main plus every shift. */
    private static final List<String> GAME_LAYERS = List.of(LAYER_MAIN, LAYER_SHIFT1, LAYER_SHIFT2, LAYER_SHIFT3, LAYER_SHIFT4);

    /**
     * Optional service that may override game-layer bindings for the current
     * state context; {@code null} when none is set.
     */
    private StateAdaptationService stateAdaptationService;

    public void setStateAdaptationService(StateAdaptationService service) {
        stateAdaptationService = service;
    }

    /** Actions shown on the overlay layer. */
    public static final Set<String> OVERLAY_DEFAULT_ACTIONS = Set.of(
        "move_forward", "move_backward", "move_left", "move_right",
        "look_up", "look_down", "look_left", "look_right",
        "jump", "sneak", "toggle_sneak", "sprint", "toggle_sprint",
        "toggle_perspective",
        "use", "attack", "mouse_wheel_up", "mouse_wheel_down",
        "gui_back", "delete_text"
    );

    public static boolean isShiftLayer(String layer) {
        return LAYER_SHIFT1.equals(layer) || LAYER_SHIFT2.equals(layer)
                || LAYER_SHIFT3.equals(layer) || LAYER_SHIFT4.equals(layer);
    }

    /**
     * Actions whose shift-layer reset starts from the main layer's binding
     * instead of an empty one.
     */
    public static final Set<String> SHIFT_INHERIT_WHITELIST = Set.of(
        "move_forward", "move_backward", "move_left", "move_right", "sprint",
        "look_up", "look_down", "look_left", "look_right"
    );

    /**
     * Whether ({@code actionId}, {@code layer}) is an auto-derived slot that is
     * never stored: {@code layer_main} on a shift layer is derived from the
     * main layer's matching {@code layer_shiftN} binding.
     */
    public static boolean isAutoDerivedSlot(String actionId, String layer) {
        return "layer_main".equals(actionId) && isShiftLayer(layer);
    }

    /**
     * Maps a shift layer to its main-layer layer-switch action,
     * or null when {@code layer} is not a shift layer.
     */
    private static String shiftLayerToMainShiftAction(String layer) {
        return switch (layer) {
            case LAYER_SHIFT1 -> "layer_shift1";
            case LAYER_SHIFT2 -> "layer_shift2";
            case LAYER_SHIFT3 -> "layer_shift3";
            case LAYER_SHIFT4 -> "layer_shift4";
            default -> null;
        };
    }

    private static final LinkedHashMap<String, String> ACTION_DEFINITIONS = new LinkedHashMap<>();
    private static final LinkedHashMap<String, String> ACTION_CATEGORIES = new LinkedHashMap<>();
    private static final LinkedHashMap<String, String> DYNAMIC_ACTION_DEFINITIONS = new LinkedHashMap<>();
    private static final LinkedHashMap<String, String> DYNAMIC_ACTION_CATEGORIES = new LinkedHashMap<>();

    /** Cached union of static, dynamic and registered action ids; null when stale. */
    private static LinkedHashSet<String> cachedActionIds = null;

    private static void defineAction(String id, String displayName, String category) {
        ACTION_DEFINITIONS.put(id, displayName);
        ACTION_CATEGORIES.put(id, category);
    }

    static {
        defineAction("layer_main", "Switch to Main Layer", "controlflex.category.game_play_layer");
        defineAction("layer_shift1", "Switch to Shift Layer 1", "controlflex.category.game_play_layer");
        defineAction("layer_shift2", "Switch to Shift Layer 2", "controlflex.category.game_play_layer");
        defineAction("layer_shift3", "Switch to Shift Layer 3", "controlflex.category.game_play_layer");
        defineAction("layer_shift4", "Switch to Shift Layer 4", "controlflex.category.game_play_layer");
        defineAction("move_forward", "Forward", "controlflex.category.movement");
        defineAction("move_backward", "Backward", "controlflex.category.movement");
        defineAction("move_left", "Strafe Left", "controlflex.category.movement");
        defineAction("move_right", "Strafe Right", "controlflex.category.movement");
        defineAction("jump", "Jump", "controlflex.category.movement");
        defineAction("sneak", "Sneak", "controlflex.category.movement");
        defineAction("toggle_sneak", "Toggle Sneak", "controlflex.category.movement");
        defineAction("sprint", "Sprint", "controlflex.category.movement");
        defineAction("toggle_sprint", "Toggle Sprint", "controlflex.category.movement");

        defineAction("attack", "Attack", "controlflex.category.gameplay");
        defineAction("use", "Use / Place", "controlflex.category.gameplay");
        defineAction("drop", "Drop Item", "controlflex.category.gameplay");
        defineAction("drop_stack", "Drop Stack", "controlflex.category.gameplay");
        defineAction("swap_hands", "Swap Hands", "controlflex.category.gameplay");
        defineAction("pick_item", "Pick Block", "controlflex.category.gameplay");

        defineAction("sys_pause", "Pause Menu / ESC", "controlflex.category.inventory_ui");
        defineAction("inventory", "Inventory", "controlflex.category.inventory_ui");
        defineAction("chat", "Open Chat", "controlflex.category.inventory_ui");
        defineAction("player_chat", "Chat with Command", "controlflex.category.inventory_ui");
        defineAction("social", "Social Interactions", "controlflex.category.inventory_ui");
        defineAction("advancements", "Advancements", "controlflex.category.inventory_ui");
        defineAction("gamemode_switcher", "Game Mode Switcher", "controlflex.category.inventory_ui");

        defineAction("look_up", "Look Up", "controlflex.category.camera");
        defineAction("look_down", "Look Down", "controlflex.category.camera");
        defineAction("look_left", "Look Left", "controlflex.category.camera");
        defineAction("look_right", "Look Right", "controlflex.category.camera");
        defineAction("toggle_perspective", "Toggle Perspective", "controlflex.category.camera");
        defineAction("screenshot", "Screenshot", "controlflex.category.camera");
        defineAction("smooth_camera", "Smooth Camera", "controlflex.category.camera");
        defineAction("zoom", "Zoom", "controlflex.category.camera");

        defineAction("hotbar_1", "Hotbar Slot 1", "controlflex.category.hotbar");
        defineAction("hotbar_2", "Hotbar Slot 2", "controlflex.category.hotbar");
        defineAction("hotbar_3", "Hotbar Slot 3", "controlflex.category.hotbar");
        defineAction("hotbar_4", "Hotbar Slot 4", "controlflex.category.hotbar");
        defineAction("hotbar_5", "Hotbar Slot 5", "controlflex.category.hotbar");
        defineAction("hotbar_6", "Hotbar Slot 6", "controlflex.category.hotbar");
        defineAction("hotbar_7", "Hotbar Slot 7", "controlflex.category.hotbar");
        defineAction("hotbar_8", "Hotbar Slot 8", "controlflex.category.hotbar");
        defineAction("hotbar_9", "Hotbar Slot 9", "controlflex.category.hotbar");
        defineAction("hotbar_prev", "Previous Hotbar Slot", "controlflex.category.hotbar");
        defineAction("hotbar_next", "Next Hotbar Slot", "controlflex.category.hotbar");

        defineAction("save_toolbar", "Save Toolbar", "controlflex.category.other");
        defineAction("load_toolbar", "Load Toolbar", "controlflex.category.other");
        defineAction("spectator_outlines", "Spectator Outlines", "controlflex.category.other");

        defineAction("open_guide", "Open Guide", "controlflex.category.other");
        defineAction("controlflex:key.controlflex.open_settings", "Open Settings", "controlflex.category.other");

        defineAction("cursor_navi_up", "Move Cursor Up", "controlflex.category.gui_navigation");
        defineAction("cursor_navi_down", "Move Cursor Down", "controlflex.category.gui_navigation");
        defineAction("cursor_navi_left", "Move Cursor Left", "controlflex.category.gui_navigation");
        defineAction("cursor_navi_right", "Move Cursor Right", "controlflex.category.gui_navigation");

        defineAction("slot_navi_up", "Slot Navigate Up", "controlflex.category.container_actions");
        defineAction("slot_navi_down", "Slot Navigate Down", "controlflex.category.container_actions");
        defineAction("slot_navi_left", "Slot Navigate Left", "controlflex.category.container_actions");
        defineAction("slot_navi_right", "Slot Navigate Right", "controlflex.category.container_actions");

        defineAction("gui_press", "GUI Press / Confirm", "controlflex.category.gui_actions");
        defineAction("gui_back", "GUI Back / Close", "controlflex.category.gui_actions");
        defineAction("gui_prev_tab", "GUI Previous Tab", "controlflex.category.gui_actions");
        defineAction("gui_next_tab", "GUI Next Tab", "controlflex.category.gui_actions");

        defineAction("hud_toggle", "Toggle Screen HUD", "controlflex.category.gui_actions");
        defineAction("delete_text", "Delete Text", "controlflex.category.gui_actions");
        for (int i = 1; i <= 5; i++) {
            defineAction(ActionId.screenMenuOpenActionId(i), "Screen Menu " + i, "controlflex.category.gui_actions");
        }

        defineAction("inv_select", "Inventory Select", "controlflex.category.container_actions");
        defineAction("inv_quick_move", "Quick Move (Shift+Click)", "controlflex.category.container_actions");
        defineAction("inv_take_half", "Take Half (Right Click)", "controlflex.category.container_actions");

        defineAction("cycle_opt_forward", "Cycle Option Forward", "controlflex.category.cycle_options");
        defineAction("cycle_opt_backward", "Cycle Option Backward", "controlflex.category.cycle_options");

        defineAction("mouse_wheel_up", "Mouse Wheel Up", "controlflex.category.scroll_wheel");
        defineAction("mouse_wheel_down", "Mouse Wheel Down", "controlflex.category.scroll_wheel");
    }

    /**
     * UI revision token, bumped on every binding mutation, foreground rebuild,
     * bulk replace and active-layer change.
     */
    private int revision = 0;

    /** Filter group colour for category groups. */
    public static final int SECTION_COLOR_CATEGORY = 0xFFE8A84A;
    public static final int THRESHOLD_MIN_MS = 100;
    public static final int THRESHOLD_MAX_MS = 2000;
    public static final int THRESHOLD_STEP_MS = 50;

    private static final ActionBinding UNBOUND_BINDING =
            new ActionBinding("", new ArrayList<>(), TriggerMode.PRESS);

    /** GLFW keys bound in any layer; null when stale. */
    private Set<Integer> cachedBoundKeyboardKeys;

    /** Filter group colour for mod groups. */
    public static final int SECTION_COLOR_MOD = 0xFF55AAFF;
    private final Map<String, String> defaultMainBindings;
    private final Map<String, String> defaultShift1Bindings;
    private final Map<String, String> defaultShift2Bindings;
    private final Map<String, String> defaultShift3Bindings;
    private final Map<String, String> defaultShift4Bindings;
    private final Map<String, String> defaultGuiBindings;
    private final Map<String, String> defaultOverlayBindings;

    private final Map<String, ActionBinding> mainBindings = new LinkedHashMap<>();
    private final Map<String, ActionBinding> shift1Bindings = new LinkedHashMap<>();
    private final Map<String, ActionBinding> shift2Bindings = new LinkedHashMap<>();
    private final Map<String, ActionBinding> shift3Bindings = new LinkedHashMap<>();
    private final Map<String, ActionBinding> shift4Bindings = new LinkedHashMap<>();
    private final Map<String, ActionBinding> guiBindings = new LinkedHashMap<>();
    private final Map<String, ActionBinding> overlayBindings = new LinkedHashMap<>();

    private String activeLayer = LAYER_MAIN;
    private boolean shiftLayerEnabled = false;

    /** Numeric trigger thresholds; the methods below delegate to it. */
    private final ThresholdConfig thresholds = new ThresholdConfig();

    public BindingRegistry() {
        defaultMainBindings = DefaultBindings.getMainDefaults();
        defaultShift1Bindings = DefaultBindings.getShift1Defaults();
        defaultShift2Bindings = DefaultBindings.getShift2Defaults();
        defaultShift3Bindings = DefaultBindings.getShift3Defaults();
        defaultShift4Bindings = DefaultBindings.getShift4Defaults();
        defaultGuiBindings = DefaultBindings.getGuiDefaults();
        defaultOverlayBindings = DefaultBindings.getOverlayDefaults();

        BindingSerializer.loadDefaultsInto(mainBindings, defaultMainBindings);
        BindingSerializer.loadDefaultsInto(shift1Bindings, defaultShift1Bindings);
        BindingSerializer.loadDefaultsInto(shift2Bindings, defaultShift2Bindings);
        BindingSerializer.loadDefaultsInto(shift3Bindings, defaultShift3Bindings);
        BindingSerializer.loadDefaultsInto(shift4Bindings, defaultShift4Bindings);
        BindingSerializer.loadDefaultsInto(guiBindings, defaultGuiBindings);
        BindingSerializer.loadDefaultsInto(overlayBindings, defaultOverlayBindings);

        // Foreground layer rebuilds bump the UI revision.
        ForegroundBindingResolver.getInstance().setOnRebuilt(this::markForegroundRebuilt);

        ControlFlexLogger.logInfo("Default action bindings initialized");
    }

    public int getRevision() {
        return revision;
    }

    /** Foreground-layer rebuild callback: bumps the UI revision. */
    private void markForegroundRebuilt() {
        revision++;
    }

    /** Called after all bindings were replaced at once. */
    public void markBindingsBulkReplaced() {
        invalidateBoundKeyboardKeysCache();
        revision++;
    }

    /** Filter group colour for the VKBM group. */
    private static final int SECTION_COLOR_VKBM = 0xFF55D4C0;

    public static final int SECTION_COLOR_PAGE = 0xFFC070FF;

    public static void registerDynamicAction(String actionId, String displayName, String category) {
        if (DYNAMIC_ACTION_DEFINITIONS.containsKey(actionId)) return;
        DYNAMIC_ACTION_DEFINITIONS.put(actionId, displayName);
        DYNAMIC_ACTION_CATEGORIES.put(actionId, category);
        // Setting the union cache to null makes the next getActionIds rebuild it with the new id.
        // A duplicate id returns early and leaves both the cache and the existing name untouched.
        cachedActionIds = null;
        ControlFlexLogger.logInfo("[BindingRegistry] Dynamic action registered: " + actionId);
    }

    /** Order-independent key for a button combination. */
    public static String comboKey(List<String> buttons) {
        List<String> sorted = new ArrayList<>(buttons);
        // Sorting makes the key independent of press order, so [y, x] and [x, y] both give "x+y".
        // The buttons list passed in is copied, not sorted in place.
        sorted.sort(String::compareTo);
        return String.join("+", sorted);
    }

    /** Conflict key of a binding: its combo plus the trigger-mode conflict group. */
    public static String bindingKey(ActionBinding ab) {
        // PRESS and HOLD share the PRESS_HOLD group, so the same combo bound as PRESS and HOLD
        // counts as a conflict, while the same combo as PRESS and TAP does not. For example,
        // buttons [b, a] in HOLD give "a+b|PRESS_HOLD".
        return comboKey(ab.getControllerButtons()) + "|" + triggerConflictGroup(ab.getTriggerMode());
    }

    private static String triggerConflictGroup(TriggerMode mode) {
        return switch (mode) {
            case PRESS, HOLD, TOGGLE, LONG_PRESS, LONG_HOLD, DELAY_PRESS, DELAY_HOLD -> "PRESS_HOLD";
            case RELEASE, TAP -> "RELEASE_TAP";
            case DOUBLE_PRESS, DOUBLE_HOLD, DOUBLE_TOGGLE -> "DOUBLE_PRESS_HOLD";
            case DOUBLE_TAP -> "DOUBLE_RELEASE";
        };
    }

    /** Groups the bound, non-stale actions of a layer by {@link #bindingKey}. */
    public static Map<String, List<String>> buttonToActionsForLayer(Map<String, ActionBinding> bindings) {
        Map<String, List<String>> result = new HashMap<>();
        ModCompatManager compat = ModCompatManager.getInstance();
        for (ActionBinding ab : bindings.values()) {
            // Unbound entries and dynamic actions marked stale are skipped, so neither can ever
            // show up as a conflict.
            if (!ab.isBound() || compat.isStaleDynamicAction(ab.getActionId())) continue;
            String key = bindingKey(ab);
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(ab.getActionId());
        }
        return result;
    }

    public static boolean isDynamicAction(String actionId) {
        return DYNAMIC_ACTION_DEFINITIONS.containsKey(actionId);
    }

    public static void unregisterDynamicAction(String actionId) {
        if (!DYNAMIC_ACTION_DEFINITIONS.containsKey(actionId)) return;
        DYNAMIC_ACTION_DEFINITIONS.remove(actionId);
        DYNAMIC_ACTION_CATEGORIES.remove(actionId);
        cachedActionIds = null;
    }

    static Set<String> getDynamicActionIds() {
        return DYNAMIC_ACTION_DEFINITIONS.keySet();
    }

    /** All known action ids: static, dynamic and registered. */
    public static Set<String> getActionIds() {
        if (cachedActionIds != null) return cachedActionIds;
        LinkedHashSet<String> all = new LinkedHashSet<>(ACTION_DEFINITIONS.keySet());
        all.addAll(DYNAMIC_ACTION_DEFINITIONS.keySet());
        all.addAll(RegisteredActionRegistry.getInstance().ids());
        cachedActionIds = all;
        return all;
    }

    public static void invalidateActionIdsCache() {
        cachedActionIds = null;
    }

    /** Identity of the current action-id cache; changes whenever the cache is rebuilt. */
    public static Object getActionIdsCacheIdentityToken() {
        // The call rebuilds the cache if it is stale, so the token returned is never null and
        // changes identity only after an invalidation.
        getActionIds();
        return cachedActionIds;
    }

    public static String getActionDisplayName(String actionId) {
        RegisteredActionRegistry.Definition registered = RegisteredActionRegistry.getInstance().definition(actionId);
        if (registered != null) {
            String key = registered.registration().nameKey();
            return key != null && !key.isEmpty() ? key : actionId;
        }
        String name = ACTION_DEFINITIONS.get(actionId);
        if (name != null) return name;
        return DYNAMIC_ACTION_DEFINITIONS.getOrDefault(actionId, actionId);
    }

    public static String getActionLocalizedName(String actionId) {
        RegisteredActionRegistry.Definition registered = RegisteredActionRegistry.getInstance().definition(actionId);
        if (registered != null) {
            String key = registered.registration().nameKey();
            if (key != null && !key.isEmpty()) {
                String localized = I18n.get(key);
                // I18n returns the key itself when no translation exists. Equality with the key is
                // therefore read as "untranslated" and the next fallback is used.
                if (!localized.equals(key)) return localized;
            }
            return actionId;
        }
        if (ActionId.isRadialMenuOpen(actionId)) {
            int n = ActionId.radialMenuIndex(actionId);
            if (n > 0) {
                String key = "controlflex.radial.menu_" + n;
                String localized = I18n.get(key);
                if (!localized.equals(key)) return localized;
            }
        }
        if (ActionId.isControlFlexOwnNonRadialAction(actionId)) {
            String keyName = ActionId.stripControlFlexPrefix(actionId);
            String localized = I18n.get(keyName);
            if (!localized.equals(keyName)) return localized;
        }
        if (isDynamicAction(actionId)) {
            return formatDynamicActionLocalizedName(actionId);
        }
        String i18nKey = "controlflex.action." + actionId;
        String localized = I18n.get(i18nKey);
        if (!localized.equals(i18nKey)) return localized;
        return getActionDisplayName(actionId);
    }

    private static String formatDynamicActionLocalizedName(String actionId) {
        if (ActionId.isRadialMenuOpen(actionId)) {
            int n = ActionId.radialMenuIndex(actionId);
            if (n > 0) {
                String key = "controlflex.radial.menu_" + n;
                String localized = I18n.get(key);
                if (!localized.equals(key)) return localized;
            }
        }
        return getActionTextLabel(actionId);
    }

    /** The part before the first colon, or "" when there is none. */
    private static String extractModIdFromDynamicActionId(String actionId) {
        int colon = actionId.indexOf(':');
        // A colon at index 0 yields "", so ":x" has no mod id.
        return colon > 0 ? actionId.substring(0, colon) : "";
    }

    private static String resolveModDisplayLabel(String modId) {
        if (modId == null || modId.isEmpty()) return "";
        ModCompatManager mcm = ModCompatManager.getInstance();
        if (mcm != null) {
            return mcm.getModDisplayName(modId);
        }
        return modId;
    }

    /** Label of the mod owning the action; built-in actions get the built-in label. */
    public static String getActionModLabel(String actionId) {
        if (actionId == null || actionId.isEmpty()) return "";
        if (isDynamicAction(actionId)) {
            return resolveModDisplayLabel(extractModIdFromDynamicActionId(actionId));
        }
        return I18n.get("controlflex.binding_panel.filter.mods.builtin");
    }

    public static String getActionTextLabel(String actionId) {
        if (actionId == null || actionId.isEmpty()) return "";
        if (ActionId.isControlFlexOwnNonRadialAction(actionId)) {
            String keyName = ActionId.stripControlFlexPrefix(actionId);
            String localized = I18n.get(keyName);
            if (!localized.equals(keyName)) return localized;
        }
        if (isDynamicAction(actionId)) {
            String rawName = getActionDisplayName(actionId);
            String translated = I18n.get(rawName);
            return translated.equals(rawName) ? rawName : translated;
        }
        String i18nKey = "controlflex.action." + actionId;
        String localized = I18n.get(i18nKey);
        if (!localized.equals(i18nKey)) return localized;
        return getActionDisplayName(actionId);
    }

    public static String getActionGroupModId(String actionId) {
        RegisteredActionRegistry.Definition registered = RegisteredActionRegistry.getInstance().definition(actionId);
        if (registered != null) {
            String group = registered.registration().groupModId();
            return group != null && !group.isEmpty() ? group : registered.ownerModId();
        }
        int colon = actionId == null ? -1 : actionId.indexOf(':');
        // A null or colon-free id yields "". In that case a registered definition is never
        // reached, because its lookup happened earlier.
        return colon > 0 ? actionId.substring(0, colon) : "";
    }

    /** True for registered actions that declare a group mod id. */
    public static boolean isContextScopedAction(String actionId) {
        RegisteredActionRegistry.Definition registered = RegisteredActionRegistry.getInstance().definition(actionId);
        if (registered == null) return false;
        String group = registered.registration().groupModId();
        return group != null && !group.isEmpty();
    }

    /**
     * Context-scoped actions are visible only in their group mod's context;
     * every other action is always visible.
     */
    public static boolean isActionVisibleInModContext(String actionId, String modId) {
        if (!isContextScopedAction(actionId)) return true;
        return Objects.equals(getActionGroupModId(actionId), modId);
    }

    public static String getActionCategory(String actionId) {
        if (RegisteredActionRegistry.getInstance().isRegistered(actionId)) {
            return "controlflex.category.other";
        }
        if (ActionId.isRadialMenuOpen(actionId)) {
            return "controlflex.category.radial_menu";
        }
        String cat = ACTION_CATEGORIES.get(actionId);
        if (cat != null) return cat;
        return DYNAMIC_ACTION_CATEGORIES.getOrDefault(actionId, "controlflex.category.other");
    }

    /** Filter group key of an action: a mod id where known, else its category. */
    public static String getActionFilterGroup(String actionId) {
        if (RegisteredActionRegistry.getInstance().isRegistered(actionId)) {
            ModCompatManager compat = ModCompatManager.getInstance();
            String claimed = compat == null ? null : compat.getCfxActionGroupModId(actionId);
            return claimed != null ? claimed : getActionGroupModId(actionId);
        }
        if (isDynamicAction(actionId)) {
            ModCompatManager mcm = ModCompatManager.getInstance();
            if (mcm != null) {
                String group = mcm.getDynamicActionModId(actionId);
                if (group != null && !group.isEmpty()) return group;
            }
        }
        return getActionCategory(actionId);
    }

    /** Translate a category key (e.g. {@code "controlflex.category.movement"}); untranslated keys are returned as is. */
    public static String getLocalizedCategory(String categoryKey) {
        if (categoryKey == null || categoryKey.isEmpty()) return "";
        String localized = I18n.get(categoryKey);
        return localized.equals(categoryKey) ? categoryKey : localized;
    }

    /** Colour for a filter group key (mod id / VKBM / category). */
    public static int getFilterGroupColor(String groupKey) {
        if (VKBM_GROUP_KEY.equals(groupKey)) return SECTION_COLOR_VKBM;
        // The key.category. and key.categories. prefixes are treated as categories too, so they
        // get the category colour instead of the mod colour.
        if (groupKey == null || groupKey.isEmpty() || ActionCategory.isCategoryKey(groupKey)
                || groupKey.startsWith("key.category.") || groupKey.startsWith("key.categories.")) {
            return SECTION_COLOR_CATEGORY;
        }
        return SECTION_COLOR_MOD;
    }

    /** Display name for a filter group key (mod id / VKBM / category). */
    public static String getFilterGroupDisplayName(String groupKey) {
        if (VKBM_GROUP_KEY.equals(groupKey)) {
            return I18n.get("controlflex.vkbm.section_title");
        }
        if (groupKey == null || groupKey.isEmpty()) {
            return I18n.get("controlflex.binding_panel.filter.mods.builtin");
        }
        if (ActionCategory.isCategoryKey(groupKey)) {
            return getLocalizedCategory(groupKey);
        }
        if (groupKey.startsWith("key.category.") || groupKey.startsWith("key.categories.")) {
            return getLocalizedCategory(groupKey);
        }
        // Otherwise treat as a mod id.
        ModCompatManager mcm = ModCompatManager.getInstance();
        if (mcm != null) {
            return mcm.getModDisplayName(groupKey);
        }
        return groupKey;
    }

    public ThresholdConfig getThresholds() {
        return thresholds;
    }

    public int getTapThresholdTicks() {
        return thresholds.getTapThresholdTicks();
    }

    public int getDelayPressTicks() {
        return thresholds.getDelayPressTicks();
    }

    public int getLongPressThresholdTicks() {
        return thresholds.getLongPressThresholdTicks();
    }

    public void setTapThresholdTicks(int ticks) {
        thresholds.setTapThresholdTicks(ticks);
    }

    public void setDelayPressTicks(int ticks) {
        thresholds.setDelayPressTicks(ticks);
    }

    public void setLongPressThresholdTicks(int ticks) {
        thresholds.setLongPressThresholdTicks(ticks);
    }

    public void validateThresholds() {
        thresholds.validateThresholds();
    }

    public static int ticksToMs(int ticks) {
        return ThresholdConfig.ticksToMs(ticks);
    }

    public static int msToTicks(int ms) {
        return ThresholdConfig.msToTicks(ms);
    }

    public static int snapMsToStep(int ms) {
        return ThresholdConfig.snapMsToStep(ms);
    }

    static ActionBinding getUnboundSentinel() {
        return UNBOUND_BINDING;
    }

    /** Stores a registered action's binding for each of its target classes. */
    private void writeRegisteredScreenBinding(String actionId, ActionBinding binding, String layer) {
        boolean overlay = LAYER_OVERLAY.equals(layer);
        List<String> targets = registeredTargets(actionId, overlay);
        // When there are no declared targets and no focused class, nothing is stored and only a
        // warning is logged. The layer maps are left unchanged.
        if (targets.isEmpty()) {
            ControlFlexLogger.logWarning("[RegisteredAction] no target "
                    + (overlay ? "overlay" : "screen") + " for " + actionId);
            return;
        }
        RegisteredActionResolver resolver = RegisteredActionResolver.getInstance();
        for (String className : targets) {
            resolver.storeBinding(overlay, className, actionId, binding);
        }
    }

    /**
     * Target classes of a registered action: the declared ones, else the
     * currently focused class, else none.
     */
    private static List<String> registeredTargets(String actionId, boolean overlay) {
        RegisteredActionRegistry.Definition definition =
                RegisteredActionRegistry.getInstance().definition(actionId);
        if (definition == null) return List.of();
        List<String> declared = definition.registration().targetClasses();
        if (!declared.isEmpty()) return declared;
        String focused = RegisteredActionResolver.getInstance().focusedClass(overlay);
        // When a registration declares no targets, the class currently focused on the matching
        // layer is used. The result then depends on UI focus at the moment of the call.
        return focused == null ? List.of() : List.of(focused);
    }

    public void setActionBinding(String actionId, ActionBinding binding, String layer) {
        // Registered actions on gui/overlay are stored per target screen class.
        if (RegisteredActionRegistry.getInstance().isRegistered(actionId)
                && (LAYER_GUI.equals(layer) || LAYER_OVERLAY.equals(layer))) {
            writeRegisteredScreenBinding(actionId, binding, layer);
            return;
        }
        // Auto-derived slots are never stored.
        if (isAutoDerivedSlot(actionId, layer)) {
            ControlFlexLogger.logWarning("Refusing to write auto-derived slot: " + layer + "." + actionId);
            return;
        }
        // Sanitising runs before the hold rule so HOLD is only forced on a binding that still has
        // buttons after disallowed keyboard ids are dropped. An emptied binding is stored unbound,
        // in its original mode.
        ActionBinding stored = enforceBehaviorHold(actionId, sanitizeKeyboardBindingSlots(actionId, binding));
        MovementToggleCompose.applyTo(stored);
        getBindingsMap(layer).put(actionId, stored);
        notifyBindingsMutated();
    }

    /**
     * Move every stored binding from {@code fromId} to {@code toId} across all
     * layers. A bound {@code toId} keeps its own binding; {@code fromId}'s entry
     * is removed either way.
     *
     * @return {@code true} iff any layer held a {@code fromId} entry.
     */
    public boolean reattributeActionId(String fromId, String toId) {
        if (fromId == null || toId == null || fromId.isEmpty() || toId.isEmpty()
                || fromId.equals(toId)) {
            return false;
        }
        boolean changed = false;
        for (String layer : LAYERS) {
            Map<String, ActionBinding> bindings = getBindingsMap(layer);
            ActionBinding from = bindings.remove(fromId);
            if (from == null) {
                continue;
            }
            changed = true;
            // {@code toId}'s own bound combo (if any) wins; otherwise transfer fromId's.
            ActionBinding existing = bindings.get(toId);
            // fromId's binding is moved only when toId has no bound entry and fromId's own entry
            // is bound. For example, with toId bound to A+B and fromId to X, the layer keeps A+B
            // and X is dropped.
            if ((existing == null || !existing.isBound()) && from.isBound()) {
                bindings.put(toId, new ActionBinding(toId,
                        new ArrayList<>(from.getControllerButtons()), from.getTriggerMode()));
            }
        }
        if (changed) {
            notifyBindingsMutated();
        }
        return changed;
    }

    /** Bound actions that suppress layer switching are forced to {@link TriggerMode#HOLD}. */
    private ActionBinding enforceBehaviorHold(String actionId, ActionBinding binding) {
        if (binding == null || !binding.isBound()) return binding;
        if (binding.getTriggerMode() == TriggerMode.HOLD) return binding;
        if (!ModCompatManager.getInstance().isSuppressLayerSwitchAction(actionId)) return binding;
        return new ActionBinding(actionId, new ArrayList<>(binding.getControllerButtons()),
                TriggerMode.HOLD);
    }

    /**
     * Drops buttons not allowed in a stored binding: Control Flex's own actions
     * lose every {@code key_*} entry, other actions keep only ids accepted by
     * {@link BindingKeyboardIds#isAllowedInUserBinding}. Returns the input when
     * nothing was dropped.
     */
    private static ActionBinding sanitizeKeyboardBindingSlots(String actionId, ActionBinding binding) {
        List<String> buttons = binding.getControllerButtons();
        if (ActionId.isControlFlexOwnAction(actionId)) {
            List<String> padOnly = new ArrayList<>(buttons.size());
            for (String b : buttons) {
                if (!b.startsWith("key_")) {
                    padOnly.add(b);
                }
            }
            if (padOnly.size() == buttons.size()) return binding;
            return new ActionBinding(binding.getActionId(), padOnly, binding.getTriggerMode());
        }
        List<String> kept = new ArrayList<>(buttons.size());
        for (String b : buttons) {
            if (BindingKeyboardIds.isAllowedInUserBinding(b)) {
                kept.add(b);
            }
        }
        if (kept.size() == buttons.size()) return binding;
        return new ActionBinding(binding.getActionId(), kept, binding.getTriggerMode());
    }

    /** Clears the stored binding, or stores an empty one if none exists. */
    public void clearActionBinding(String actionId, String layer) {
        if (isAutoDerivedSlot(actionId, layer)) return;
        Map<String, ActionBinding> bindings = getBindingsMap(layer);
        if (bindings.containsKey(actionId)) {
            // The existing object is cleared in place rather than replaced, so references held by
            // other callers see the empty binding.
            bindings.get(actionId).clear();
        } else {
            bindings.put(actionId, new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS));
        }
        notifyBindingsMutated();
    }

    /**
     * Sets a radial menu's trigger mode (PRESS or HOLD; anything else becomes
     * HOLD), keeping its bound buttons.
     */
    public void setRadialMenuTriggerMode(String actionId, String layer, TriggerMode mode) {
        if (isAutoDerivedSlot(actionId, layer)) return;
        if (!ActionId.isRadialMenuOpen(actionId)) return;
        // Radial menus only accept PRESS or HOLD. Every other mode, including null, becomes HOLD.
        TriggerMode clamped = mode == TriggerMode.PRESS ? TriggerMode.PRESS : TriggerMode.HOLD;
        ActionBinding ab = getStoredBinding(actionId, layer);
        // The shared sentinel's button list is never copied from or handed out. A fresh empty list
        // is used instead.
        List<String> buttons = ab == null || ab == UNBOUND_BINDING
                ? new ArrayList<>() : new ArrayList<>(ab.getControllerButtons());
        getBindingsMap(layer).put(actionId, new ActionBinding(actionId, buttons, clamped));
        RadialMenuManager.getInstance().applyModeFromBinding(
                ActionId.radialMenuIndex(actionId), clamped);
        notifyBindingsMutated();
    }

    /** Cycle trigger mode in the given layer. The next mode follows {@link TriggerMode#next()}. */
    public void cycleTriggerMode(String actionId, String layer) {
        if (isAutoDerivedSlot(actionId, layer)) return;
        Map<String, ActionBinding> bindings = getBindingsMap(layer);
        ActionBinding ab = bindings.get(actionId);
        if (ab == null) {
            ab = new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS);
        }
        // Radial menus only swap between PRESS and HOLD.
        if (ActionId.isRadialMenuOpen(actionId)) {
            // A stored radial mode other than PRESS, such as HOLD, cycles to PRESS.
            TriggerMode next = ab.getTriggerMode() == TriggerMode.PRESS
                    ? TriggerMode.HOLD : TriggerMode.PRESS;
            setRadialMenuTriggerMode(actionId, layer, next);
            return;
        }
        // Suppression actions stay on HOLD.
        if (ModCompatManager.getInstance().isSuppressLayerSwitchAction(actionId)) {
            // This branch stores the binding without changing its mode. An unbound entry keeps its
            // mode, and a bound one is forced to HOLD.
            bindings.put(actionId, enforceBehaviorHold(actionId, ab));
            notifyBindingsMutated();
            return;
        }
        // Restricted movement actions use their own cycle.
        if (MovementToggleCompose.isRestricted(actionId)) {
            TriggerMode next = MovementToggleCompose.cycle(actionId, ab.getTriggerMode());
            bindings.put(actionId, new ActionBinding(actionId,
                    new ArrayList<>(ab.getControllerButtons()), next));
            notifyBindingsMutated();
            return;
        }
        // The stored ActionBinding is changed in place, so any caller already holding this binding
        // object sees the new mode.
        ab.setTriggerMode(ab.getTriggerMode().next());
        bindings.put(actionId, ab);
        notifyBindingsMutated();
    }

    /** Live binding maps. */
    public Map<String, ActionBinding> getMainActionBindings() {
        return mainBindings;
    }

    public Map<String, ActionBinding> getShift1ActionBindings() {
        return shift1Bindings;
    }

    public Map<String, ActionBinding> getShift2ActionBindings() {
        return shift2Bindings;
    }

    public Map<String, ActionBinding> getGuiActionBindings() {
        return guiBindings;
    }

    /** Alias of {@link #getShift1ActionBindings()}. */
    public Map<String, ActionBinding> getShiftActionBindings() {
        return shift1Bindings;
    }

    /** Live binding map for {@code layer}; unknown layers map to main. */
    public Map<String, ActionBinding> getActionBindingsForLayer(String layer) {
        return getBindingsMap(layer);
    }

    /** Stores an empty binding on a non-main, non-gui layer. */
    public void clearShiftLayerBinding(String actionId, String layer) {
        if (isAutoDerivedSlot(actionId, layer)) return;
        if (LAYER_MAIN.equals(layer) || LAYER_GUI.equals(layer)) {
            return;
        }
        getBindingsMap(layer).put(actionId, new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS));
        notifyBindingsMutated();
    }

    /**
     * Raw stored binding for {@code (actionId, layer)}, or the
     * {@link #UNBOUND_BINDING} sentinel when the layer has none. An
     * auto-derived slot returns a RELEASE-mode copy of the main layer's
     * matching {@code layer_shiftN} binding, or the sentinel if that is unbound.
     */
    public ActionBinding getStoredBinding(String actionId, String layer) {
        if (isAutoDerivedSlot(actionId, layer)) {
            String mainShiftId = shiftLayerToMainShiftAction(layer);
            if (mainShiftId == null) return UNBOUND_BINDING;
            ActionBinding src = mainBindings.get(mainShiftId);
            if (src != null && src.isBound()) {
                // An auto-derived layer_main slot on a shift layer mirrors the buttons of the main
                // layer's layer_shiftN binding in RELEASE mode, so releasing the shift combo
                // returns to main. A fresh copy is built on each call, so edits to the result
                // never reach mainBindings.
                return new ActionBinding(actionId,
                        new ArrayList<>(src.getControllerButtons()), TriggerMode.RELEASE);
            }
            return UNBOUND_BINDING;
        }
        ActionBinding ab = getBindingsMap(layer).get(actionId);
        return ab != null ? ab : UNBOUND_BINDING;
    }

    public boolean isPhasePersistentSyncAction(String actionId) {
        return ModCompatManager.getInstance().isPhasePersistentAction(actionId, this);
    }

    /** True iff the layer's map has an entry for {@code actionId}, bound or not. */
    public boolean hasStoredBinding(String actionId, String layer) {
        return getBindingsMap(layer).containsKey(actionId);
    }

    /**
     * {@link LockReason#PHASE_PERSISTENT_SYNC} when a phase-persistent action is
     * on its destination layer, enabled there, and has no stored binding there;
     * otherwise {@code null}.
     */
    public LockReason lockReasonOf(String actionId, String layer) {
        if (isPhasePersistentSyncAction(actionId)) {
            String destLayer = ModCompatManager.getInstance().phasePersistentDestLayer(actionId);
            if (destLayer != null && destLayer.equals(layer)) {
                ModCompatManager mcm = ModCompatManager.getInstance();
                if (!mcm.getLayerMembershipStore().isEnabled(actionId, layer, this)) return null;
                // An explicit store makes the slot editable.
                if (hasStoredBinding(actionId, layer)) return null;
                return LockReason.PHASE_PERSISTENT_SYNC;
            }
        }
        return null;
    }

    /** State-context revision of the adaptation service; {@code 0} when none is set. */
    public long getStateRevision() {
        return stateAdaptationService == null ? 0L : stateAdaptationService.revision();
    }

    /** True for {@code main} and every shift layer. */
    public static boolean isGameLayer(String layer) {
        return layer != null && GAME_LAYERS.contains(layer);
    }

    /**
     * On a game layer, the adaptation service's override wins when present;
     * otherwise this is {@link #getEffectiveBinding}.
     */
    public ActionBinding getResolvedGameBinding(String actionId, String layer) {
        // The override only applies on game layers and bypasses membership and foreground
        // resolution entirely.
        if (isGameLayer(layer) && stateAdaptationService != null) {
            ActionBinding override = stateAdaptationService.overrideFor(actionId, layer);
            if (override != null) return override;
        }
        return getEffectiveBinding(actionId, layer);
    }

    /**
     * Effective binding: a registered action's screen binding, else UNBOUND
     * when membership is closed on this layer, else the foreground page
     * binding, else the phase-persistent derive or the stored binding.
     */
    public ActionBinding getEffectiveBinding(String actionId, String layer) {
        ActionBinding registered = RegisteredActionResolver.getInstance()
                .resolve(actionId, layer);
        if (registered != null) {
            return registered;
        }
        if (membershipClosed(actionId, layer)) {
            return UNBOUND_BINDING;
        }
        ActionBinding page = ForegroundBindingResolver.getInstance()
                .resolve(actionId, layer);
        if (page != null) {
            return page;
        }
        // This is the last step of the chain. A registered screen binding, a closed membership and
        // a foreground page binding all take precedence in that order, so an explicit store only
        // shows when none of them applies.
        return resolvePpaThenStored(actionId, layer);
    }

    /** Like {@link #getEffectiveBinding} without the registered and foreground steps. */
    public ActionBinding getGlobalLayerBinding(String actionId, String layer) {
        if (membershipClosed(actionId, layer)) {
            return UNBOUND_BINDING;
        }
        return resolvePpaThenStored(actionId, layer);
    }

    /** True when the action's membership is off on this layer; auto-derived slots are exempt. */
    private boolean membershipClosed(String actionId, String layer) {
        // The derived layer_main slot ignores membership, so it can never be closed off.
        if (isAutoDerivedSlot(actionId, layer)) return false;
        return !ModCompatManager.getInstance().getLayerMembershipStore().isEnabled(actionId, layer, this);
    }

    /**
     * On its destination layer without a stored binding, a phase-persistent
     * action derives from the game layers; otherwise the stored binding is read.
     */
    private ActionBinding resolvePpaThenStored(String actionId, String layer) {
        String dest = destLayerOf(actionId);
        if (dest != null && dest.equals(layer)
                && !hasStoredBinding(actionId, layer)
                && isPhasePersistentSyncAction(actionId)) {
            // deriveFromGameLayers calls getEffectiveBinding on every game layer. The destination
            // layer must therefore not be a game layer that reaches this branch again, or the
            // lookup recurses without end.
            ActionBinding derived = deriveFromGameLayers(actionId);
            if (derived != null && derived.isBound()) {
                return derived;
            }
        }
        return getStoredBinding(actionId, layer);
    }

    private String destLayerOf(String actionId) {
        return ModCompatManager.getInstance().phasePersistentDestLayer(actionId);
    }

    /** First bound effective binding in {@link #GAME_LAYERS} order, or null. */
    private ActionBinding deriveFromGameLayers(String actionId) {
        for (String layer : GAME_LAYERS) {
            ActionBinding eff = getEffectiveBinding(actionId, layer);
            if (eff != null && eff.isBound()) {
                return eff;
            }
        }
        return null;
    }

    /**
     * Reset action binding to its default value
     *
     * @param actionId the action id
     * @param layer    the layer
     */
    public void resetActionBinding(String actionId, String layer) {
        // Registered actions on gui/overlay reset in the screen store.
        if (RegisteredActionRegistry.getInstance().isRegistered(actionId)
                && (LAYER_GUI.equals(layer) || LAYER_OVERLAY.equals(layer))) {
            boolean overlay = LAYER_OVERLAY.equals(layer);
            RegisteredActionResolver resolver = RegisteredActionResolver.getInstance();
            for (String className : registeredTargets(actionId, overlay)) {
                resolver.clearBinding(overlay, className, actionId);
            }
            return;
        }
        Map<String, ActionBinding> bindings = getBindingsMap(layer);
        // Overlay defaults are derived from the current main bindings.
        Map<String, String> defaults = LAYER_OVERLAY.equals(layer)
                ? OverlayDefaultResolver.resolve(mainBindings)
                : getDefaultsMap(layer);

        if (isDynamicAction(actionId)) {
            // Dynamic actions: removed on their destination layer, empty elsewhere.
            String dest = destLayerOf(actionId);
            // On its destination layer a dynamic action is removed rather than emptied. That lets
            // resolvePpaThenStored derive it from the game layers again, since an empty stored
            // entry would block the derive.
            if (dest != null && dest.equals(layer)) {
                bindings.remove(actionId);
            } else {
                bindings.put(actionId, new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS));
            }
        } else if (!LAYER_MAIN.equals(layer) && !LAYER_GUI.equals(layer)) {
            // overlay → its defaults (or removed); shift layers → main's binding
            // for SHIFT_INHERIT_WHITELIST members, otherwise an empty binding.
            if (LAYER_OVERLAY.equals(layer)) {
                if (defaults.containsKey(actionId)) {
                    ActionBinding restored = enforceBehaviorHold(actionId,
                            ActionBinding.deserialize(actionId, defaults.get(actionId)));
                    MovementToggleCompose.applyTo(restored);
                    bindings.put(actionId, restored);
                } else {
                    bindings.remove(actionId);
                }
            } else if (SHIFT_INHERIT_WHITELIST.contains(actionId)) {
                ActionBinding mainAb = mainBindings.get(actionId);
                // Only a bound main binding is copied, as a new button list so later edits on the
                // shift layer leave main untouched. An unbound main binding gives an empty PRESS
                // binding.
                ActionBinding copy = (mainAb != null && mainAb.isBound())
                        ? new ActionBinding(actionId, new ArrayList<>(mainAb.getControllerButtons()), mainAb.getTriggerMode())
                        : new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS);
                ActionBinding held = enforceBehaviorHold(actionId, copy);
                MovementToggleCompose.applyTo(held);
                bindings.put(actionId, held);
            } else {
                ActionBinding empty = new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS);
                MovementToggleCompose.applyTo(empty);
                bindings.put(actionId, empty);
            }
        } else if (defaults.containsKey(actionId)) {
            ActionBinding restored = enforceBehaviorHold(actionId,
                    ActionBinding.deserialize(actionId, defaults.get(actionId)));
            MovementToggleCompose.applyTo(restored);
            bindings.put(actionId, restored);
        } else {
            bindings.remove(actionId);
        }
        // Only a single reset saves immediately. setActionBinding leaves saving to the caller.
        saveBindings();
        notifyBindingsMutated();
        // Resync the radial menu's runtime mode after the binding changes, because a reset can
        // switch it between PRESS and HOLD.
        if (ActionId.isRadialMenuOpen(actionId)) {
            RadialMenuManager.getInstance().syncMenuModeFromBinding(
                    ActionId.radialMenuIndex(actionId), this);
        }
    }

    /**
     * Copies the derived binding of a phase-persistent-synced slot into the
     * layer's own store and saves, making the slot editable. No-op unless the
     * slot is locked by {@link LockReason#PHASE_PERSISTENT_SYNC}.
     */
    public void unlockAction(String actionId, String layer) {
        if (lockReasonOf(actionId, layer) != LockReason.PHASE_PERSISTENT_SYNC) return;
        ActionBinding eff = getEffectiveBinding(actionId, layer);
        // This step copies the derived binding's buttons and mode into a new object, and stores an
        // empty PRESS binding when nothing was derived.
        ActionBinding snapshot = (eff != null && eff.isBound())
                ? new ActionBinding(actionId, new ArrayList<>(eff.getControllerButtons()), eff.getTriggerMode())
                : new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS);
        // setActionBinding sanitises the binding and enforces HOLD, so the stored copy can differ
        // from the derived binding it came from.
        setActionBinding(actionId, snapshot, layer);
        saveBindings();
    }

    private void notifyBindingsMutated() {
        invalidateBoundKeyboardKeysCache();
        revision++;
    }

    /**
     * Reverse lookup: find actions bound to a specific controller button.
     *
     * @param buttonId the button id
     * @param layer    the layer
     * @return all actionIds bound to {@code buttonId} in {@code layer}; empty if unbound
     */
    public List<String> findActionsForButton(String buttonId, String layer) {
        List<String> actions = new ArrayList<>();
        for (Map.Entry<String, ActionBinding> entry : getBindingsMap(layer).entrySet()) {
            // An unbound entry can still appear here if it keeps buttons, because isBound is not
            // checked.
            if (entry.getValue().getControllerButtons().contains(buttonId)) {
                actions.add(entry.getKey());
            }
        }
        return actions;
    }

    public String getActiveLayer() {
        return activeLayer;
    }

    /**
     * Directly set the active layer. Also keeps {@link #shiftLayerEnabled}
     * in sync.
     */
    public void setActiveLayer(String layer) {
        this.activeLayer = layer;
        // Every layer except main counts as shift-enabled, including gui and overlay.
        this.shiftLayerEnabled = !LAYER_MAIN.equals(layer);
        revision++;
        ControlFlexLogger.logInfo("Active layer set to: " + layer);
    }

    /** Flips between main and shift1. */
    public void toggleShiftLayer() {
        if (LAYER_MAIN.equals(activeLayer)) {
            setActiveLayer(LAYER_SHIFT1);
        } else {
            setActiveLayer(LAYER_MAIN);
        }
    }

    public boolean isShiftLayerEnabled() {
        return shiftLayerEnabled;
    }

    /**
     * Enabling switches the active layer from main to {@link #LAYER_SHIFT1};
     * disabling switches it back to {@link #LAYER_MAIN}.
     */
    public void setShiftLayerEnabled(boolean enabled) {
        this.shiftLayerEnabled = enabled;
        // Enabling keeps a non-main layer that is already active, such as shift3. Only main is
        // switched to shift1.
        if (enabled && LAYER_MAIN.equals(activeLayer)) {
            activeLayer = LAYER_SHIFT1;
        } else if (!enabled) {
            activeLayer = LAYER_MAIN;
        }
        revision++;
    }

    public void resetToDefaults() {
        resetLayerToDefaults(LAYER_MAIN);
        resetLayerToDefaults(LAYER_SHIFT1);
        resetLayerToDefaults(LAYER_SHIFT2);
        resetLayerToDefaults(LAYER_SHIFT3);
        resetLayerToDefaults(LAYER_SHIFT4);
        resetLayerToDefaults(LAYER_GUI);
        resetLayerToDefaults(LAYER_OVERLAY);
        saveBindings();
        markBindingsBulkReplaced();
    }

    /**
     * Reset a single layer to its default values. Clears current bindings
     * in the layer's map and replaces them with the layer's defaults map.
     * Other layers are untouched.
     */
    public void resetLayerToDefaults(String layer) {
        Map<String, ActionBinding> bindings = getBindingsMap(layer);
        // Overlay defaults are derived from the current main bindings.
        Map<String, String> defaults = LAYER_OVERLAY.equals(layer)
                ? OverlayDefaultResolver.resolve(mainBindings)
                : getDefaultsMap(layer);

        // Clearing comes after the overlay defaults are resolved from mainBindings. Resetting the
        // overlay clears overlayBindings, never mainBindings, so the source map is still intact
        // when it is read.
        bindings.clear();

        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            ActionBinding binding = ActionBinding.deserialize(entry.getKey(), entry.getValue());
            MovementToggleCompose.applyTo(binding);
            bindings.put(entry.getKey(), binding);
        }

        // Re-add dynamic actions so they stay listed after the clear.
        for (String actionId : DYNAMIC_ACTION_DEFINITIONS.keySet()) {
            // On gui and overlay, dynamic actions are never re-added as empty rows. On the other
            // layers only the relevant ones missing from the defaults get an empty PRESS binding,
            // so defaults always win over placeholders.
            if ((LAYER_OVERLAY.equals(layer) || LAYER_GUI.equals(layer)) && isDynamicAction(actionId)) continue;
            if (isActionRelevantForLayer(actionId, layer) && !bindings.containsKey(actionId)) {
                bindings.put(actionId, new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS));
            }
        }

        saveBindings();
        markBindingsBulkReplaced();
    }

    public void loadBindings() {
        BindingSerializer.loadBindings(this);
    }

    public void loadFromJson(JsonObject json) {
        BindingSerializer.loadFromJson(json, this);
    }

    public void saveBindings() {
        BindingSerializer.saveBindings(this);
    }

    public JsonObject exportToJson() {
        return BindingSerializer.exportToJson(this);
    }

    /**
     * Check if an action is relevant for a specific layer.
     * GUI-category actions show only on the gui layer, overlay shows
     * {@link #OVERLAY_DEFAULT_ACTIONS}, and the other layers show the rest.
     */
    public static boolean isActionRelevantForLayer(String actionId, String layer) {
        // Layer-switch actions: main shows all but layer_main, shift layers show
        // only layer_main, gui and overlay show none.
        if (ActionId.isLayerSwitch(actionId)) {
            // On main every layer switch except layer_main is offered. On shift layers only
            // layer_main is offered.
            if (LAYER_MAIN.equals(layer)) {
                return !"layer_main".equals(actionId);
            }
            if (LAYER_GUI.equals(layer) || LAYER_OVERLAY.equals(layer)) return false;
            return "layer_main".equals(actionId);
        }

        RegisteredActionRegistry registered = RegisteredActionRegistry.getInstance();
        if (registered.isRegistered(actionId)) {
            return registered.isRelevant(actionId, layer);
        }

        if (ActionId.isMouseWheelAction(actionId)) {
            return true;
        }

        if (ActionId.isCrossPhaseUiAction(actionId)) {
            return true;
        }

        if (ActionId.isControlFlexOwnNonRadialAction(actionId)) {
            String category = ACTION_CATEGORIES.getOrDefault(actionId, "");
            if (layer.equals(LAYER_GUI)) {
                return ActionCategory.isGuiCategory(category);
            }
            if (layer.equals(LAYER_OVERLAY)) {
                return OVERLAY_DEFAULT_ACTIONS.contains(actionId);
            }
            return !ActionCategory.isGuiCategory(category);
        }

        // Other namespaced ids show on every layer.
        if (actionId.contains(":")) {
            return true;
        }

        String category = ACTION_CATEGORIES.getOrDefault(actionId, "");
        if (layer.equals(LAYER_GUI)) {
            return ActionCategory.isGuiCategory(category);
        }
        if (layer.equals(LAYER_OVERLAY)) {
            return OVERLAY_DEFAULT_ACTIONS.contains(actionId);
        }
        return !ActionCategory.isGuiCategory(category);
    }

    /**
     * Get the MC key for a controller button in main layer (input-to-action reverse lookup).
     *
     * @param controllerInput the controller input
     * @return the binding
     */
    public String getBinding(String controllerInput) {
        for (Map.Entry<String, ActionBinding> entry : mainBindings.entrySet()) {
            if (entry.getValue().getControllerButtons().contains(controllerInput)) {
                // Entries are scanned in map insertion order and the first action containing the
                // input wins, even an unbound or duplicate one.
                return actionIdToMcKey(entry.getKey());
            }
        }
        return null;
    }

    /**
     * Get the MC key for a controller button in a specific layer (input-to-action reverse lookup).
     *
     * @param controllerInput the controller input
     * @param layer           the layer
     * @return the binding
     */
    public String getBinding(String controllerInput, String layer) {
        for (Map.Entry<String, ActionBinding> entry : getBindingsMap(layer).entrySet()) {
            if (entry.getValue().getControllerButtons().contains(controllerInput)) {
                return actionIdToMcKey(entry.getKey());
            }
        }
        return null;
    }

    /**
     * Invalidate the bound-keyboard-keys cache. Call when bindings change.
     */
    public void invalidateBoundKeyboardKeysCache() {
        cachedBoundKeyboardKeys = null;
        BindingPanelCache.invalidateAllRawRows();
    }

    /**
     * Pollable GLFW key codes bound in any layer. Results are cached and
     * invalidated when bindings change.
     *
     * @return unmodifiable set of GLFW key codes
     */
    public Set<Integer> getBoundKeyboardKeys() {
        if (cachedBoundKeyboardKeys != null) {
            return cachedBoundKeyboardKeys;
        }
        Set<Integer> keys = new HashSet<>();
        collectBoundKeyboardKeys(mainBindings, keys);
        collectBoundKeyboardKeys(shift1Bindings, keys);
        collectBoundKeyboardKeys(shift2Bindings, keys);
        collectBoundKeyboardKeys(shift3Bindings, keys);
        collectBoundKeyboardKeys(shift4Bindings, keys);
        collectBoundKeyboardKeys(guiBindings, keys);
        collectBoundKeyboardKeys(overlayBindings, keys);
        // The cached set is unmodifiable, so callers can share it until the next mutation sets it
        // back to null.
        cachedBoundKeyboardKeys = Collections.unmodifiableSet(keys);
        return cachedBoundKeyboardKeys;
    }

    /**
     * Package-visible getters for {@link BindingSerializer}.
     */
    Map<String, ActionBinding> getMainBindings() {
        return mainBindings;
    }

    Map<String, ActionBinding> getShift1Bindings() {
        return shift1Bindings;
    }

    Map<String, ActionBinding> getShift2Bindings() {
        return shift2Bindings;
    }

    Map<String, ActionBinding> getShift3Bindings() {
        return shift3Bindings;
    }

    Map<String, ActionBinding> getShift4Bindings() {
        return shift4Bindings;
    }

    Map<String, ActionBinding> getGuiBindingsMap() {
        return guiBindings;
    }

    Map<String, ActionBinding> getOverlayBindings() {
        return overlayBindings;
    }

    Map<String, String> getDefaultMainBindings() {
        return defaultMainBindings;
    }

    Map<String, String> getDefaultShift1Bindings() {
        return defaultShift1Bindings;
    }

    Map<String, String> getDefaultShift2Bindings() {
        return defaultShift2Bindings;
    }

    Map<String, String> getDefaultShift3Bindings() {
        return defaultShift3Bindings;
    }

    Map<String, String> getDefaultShift4Bindings() {
        return defaultShift4Bindings;
    }

    Map<String, String> getDefaultGuiBindings() {
        return defaultGuiBindings;
    }

    Map<String, String> getDefaultOverlayBindings() {
        return defaultOverlayBindings;
    }

    /**
     * Get the binding map for a given layer key.
     */
    private Map<String, ActionBinding> getBindingsMap(String layer) {
        return switch (layer) {
            case LAYER_SHIFT1 -> shift1Bindings;
            case LAYER_SHIFT2 -> shift2Bindings;
            case LAYER_SHIFT3 -> shift3Bindings;
            case LAYER_SHIFT4 -> shift4Bindings;
            case LAYER_GUI -> guiBindings;
            case LAYER_OVERLAY -> overlayBindings;
            // Any unknown layer, including a misspelt one, falls through to the main map. A null
            // layer throws, because switch on a null String throws.
            default -> mainBindings;
        };
    }

    /**
     * Get the defaults map for a given layer key.
     */
    private Map<String, String> getDefaultsMap(String layer) {
        return switch (layer) {
            case LAYER_SHIFT1 -> defaultShift1Bindings;
            case LAYER_SHIFT2 -> defaultShift2Bindings;
            case LAYER_SHIFT3 -> defaultShift3Bindings;
            case LAYER_SHIFT4 -> defaultShift4Bindings;
            case LAYER_GUI -> defaultGuiBindings;
            case LAYER_OVERLAY -> defaultOverlayBindings;
            default -> defaultMainBindings;
        };
    }

    /**
     * Adds the pollable GLFW keys ({@link BindingKeyboardIds#isPollableGlfwKey(int)})
     * of every bound binding in {@code bindings} to {@code keys}.
     */
    private void collectBoundKeyboardKeys(Map<String, ActionBinding> bindings, Set<Integer> keys) {
        for (ActionBinding binding : bindings.values()) {
            if (!binding.isBound()) continue;
            for (String btn : binding.getControllerButtons()) {
                int glfwKey = BindingCaptureHandler.bindingIdToGlfwKey(btn);
                if (BindingKeyboardIds.isPollableGlfwKey(glfwKey)) {
                    keys.add(glfwKey);
                }
            }
        }
    }

    /**
     * Convert an action ID to the layer it switches to.
     */
    private static String actionIdToLayer(String actionId) {
        if ("layer_main".equals(actionId)) return LAYER_MAIN;
        if ("layer_shift1".equals(actionId)) return LAYER_SHIFT1;
        if ("layer_shift2".equals(actionId)) return LAYER_SHIFT2;
        if ("layer_shift3".equals(actionId)) return LAYER_SHIFT3;
        if ("layer_shift4".equals(actionId)) return LAYER_SHIFT4;
        // Unknown ids map to main.
        return LAYER_MAIN;
    }

    private String actionIdToMcKey(String actionId) {
        return McKeyMapping.getMcKey(actionId);
    }
}
