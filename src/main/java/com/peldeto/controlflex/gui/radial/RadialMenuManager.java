/*
 * Keeps the five radial menus, loads and saves them as a JSON config, keeps each menu's open mode
 * in step with its Open Menu binding, and opens the menu screen for controller or keyboard. Data
 * comes in through init, then load, applyMenusFromConfig, fromEntry and fromSlotEntry, where each
 * slot's icon spec is turned into a RadialIcon. It goes back out through save and toEntry. The
 * menus array, selectionStick and configPath are shared by every method, and init must run before
 * load or save because configPath is only set there. Random icon picks draw from a thread-local
 * Random that is set only while a menu is being prepared for display.
 */
package com.peldeto.controlflex.gui.radial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.access.KeyMappingAccess;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.CustomKeyMappings;
import com.peldeto.controlflex.binding.TriggerEventMatcher;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.handler.BindingCaptureHandler;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.controlflex.util.LocalizedName;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class RadialMenuManager {
    /**
     * Single shared instance, so every caller reads and writes the same menus array and config
     * path.
     */
    private static final RadialMenuManager INSTANCE = new RadialMenuManager();
    /**
     * fromEntry keeps at most this many slots per menu when reading the config.
     */
    public static final int MAX_SLOTS = 12;
    /**
     * Holds a fresh Random only inside openMenuInternal and prepareMenuForDisplay. At other times
     * resolveIcon finds it null and seeds from the slot's type and target instead, so the same
     * slot keeps its pick.
     */
    private static final ThreadLocal<Random> RANDOM_ICON_RESOLVE = new ThreadLocal<>();

    /**
     * Classpath folder that copyBundledFile reads bundled files from.
     */
    private static final String BUILTIN_RADIAL_PREFIX = "/controlflex/radial_menu/";
    private static final String DEFAULT_MENUS_FILE = "radial_menus.json";

    /**
     * Written into every save. load only warns when a file's version is higher and still applies
     * it.
     */
    private static final int CONFIG_VERSION = 2;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static RadialMenuManager getInstance() { return INSTANCE; }

    /** Current Minecraft language file, e.g. {@code zh_cn} or {@code en_us}. */
    public static String currentLanguage() {
        // Falls back to en_us when the client or its language manager is not yet available.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.getLanguageManager() != null) {
            return minecraft.getLanguageManager().getSelected();
        }
        return "en_us";
    }

    /**
     * Index n-1 holds menu n. getMenu fills empty entries lazily, and applyMenusFromConfig refills
     * all five.
     */
    private final RadialMenu[] menus = new RadialMenu[5];
    private final UseItemTask useItemTask = new UseItemTask();
    private final RadialTempBindingSession radialSession = new RadialTempBindingSession();
    private Path configPath;
    /**
     * Replaced on every load by SelectionStick.fromString of the stored value.
     */
    private SelectionStick selectionStick = SelectionStick.BOTH;

    public UseItemTask getUseItemTask() {
        return useItemTask;
    }

    public RadialTempBindingSession getRadialSession() {
        return radialSession;
    }

    public SelectionStick getSelectionStick() {
        return selectionStick;
    }

    public void setSelectionStick(SelectionStick stick) {
        // A null stick falls back to BOTH, and the change is written to disk at once.
        selectionStick = stick != null ? stick : SelectionStick.BOTH;
        save();
    }

    /** Menu mode tracks the Open Menu binding: PRESS only when the clamped trigger mode is PRESS. */
    public void syncAllModesFromBindings(BindingRegistry registry) {
        // Flags from all five menus are collected so each file is saved at most once, not once per
        // menu.
        boolean menuChanged = false;
        boolean bindingChanged = false;
        for (int n = 1; n <= 5; n++) {
            SyncResult result = syncMenuModeFromBindingInternal(n, registry);
            menuChanged |= result.menuChanged;
            bindingChanged |= result.bindingClamped;
        }
        if (menuChanged) {
            save();
        }
        if (bindingChanged) {
            registry.saveBindings();
        }
    }

    public boolean syncMenuModeFromBinding(int menuIndex, BindingRegistry registry) {
        return syncMenuModeFromBindingInternal(menuIndex, registry).menuChanged;
    }

    /**
     * Reads the effective Open Menu binding in the menu's assigned layer and clamps its trigger
     * mode. A clamped binding is written back into that layer's map as a new ActionBinding, and
     * saving is left to the caller. The menu becomes PRESS only for a clamped PRESS, otherwise
     * HOLD. For example, if the menu is already HOLD and only the binding was clamped, the result
     * is (false, true). Unbound actions or an invalid index give NONE.
     */
    private SyncResult syncMenuModeFromBindingInternal(int menuIndex, BindingRegistry registry) {
        RadialMenu menu = getMenu(menuIndex);
        if (menu == null) {
            return SyncResult.NONE;
        }
        String actionId = "controlflex:key.controlflex.open_radial_menu_" + menuIndex;
        ActionBinding binding = registry.getEffectiveBinding(actionId, menu.getAssignedLayer());
        if (!binding.isBound()) {
            return SyncResult.NONE;
        }
        TriggerMode clamped = TriggerEventMatcher.clampRadialMenuMode(binding.getTriggerMode());
        boolean bindingClamped = clamped != binding.getTriggerMode();
        if (bindingClamped) {
            registry.getActionBindingsForLayer(menu.getAssignedLayer())
                    .put(actionId, new ActionBinding(actionId, new ArrayList<>(binding.getControllerButtons()), clamped));
        }
        RadialMenuMode mode = clamped == TriggerMode.PRESS ? RadialMenuMode.PRESS : RadialMenuMode.HOLD;
        if (menu.getMode() == mode) {
            return bindingClamped ? new SyncResult(false, true) : SyncResult.NONE;
        }
        menu.setMode(mode);
        return new SyncResult(true, bindingClamped);
    }

    public void applyModeFromBinding(int menuIndex, TriggerMode triggerMode) {
        RadialMenu menu = getMenu(menuIndex);
        if (menu == null) {
            return;
        }
        // Uses the same PRESS/HOLD mapping as the sync path but never touches the registry, and it
        // always saves.
        TriggerMode clamped = TriggerEventMatcher.clampRadialMenuMode(triggerMode);
        menu.setMode(clamped == TriggerMode.PRESS ? RadialMenuMode.PRESS : RadialMenuMode.HOLD);
        save();
    }

    /**
     * menuChanged asks for a radial config save, and bindingClamped asks for
     * registry.saveBindings.
     */
    private record SyncResult(boolean menuChanged, boolean bindingClamped) {
        static final SyncResult NONE = new SyncResult(false, false);
    }

    public void tick() {
        // The use-item task and the temp binding dispatch advance first, then the open-key
        // suppression is checked against the current controller state.
        useItemTask.tick();
        radialSession.tickWhileDispatch(Minecraft.getInstance());
        tickClearSuppressOnOpenKeyRelease();
    }

    private void tickClearSuppressOnOpenKeyRelease() {
        // Suppression ends once none of the recorded open keys is held. An empty key list clears
        // it at once because there is nothing to wait for.
        if (!radialSession.isSuppressOpenUntilOpenKeyReleased()) {
            return;
        }
        List<String> keys = radialSession.getSuppressOpenKeyButtons();
        if (keys.isEmpty()) {
            radialSession.clearSuppressOpenUntilOpenKeyReleased();
            return;
        }
        var state = ControlFlex.getInputPoller().getControllerState();
        if (!isAnyButtonPressed(keys, state)) {
            radialSession.clearSuppressOpenUntilOpenKeyReleased();
        }
    }

    public void init(Path configDir) {
        // Must be called before load or save. The config lives in a radial_menu subfolder of the
        // given directory.
        configPath = configDir.resolve("radial_menu/radial_menus.json");
        Path targetRoot = configPath.getParent();
        try {
            Files.createDirectories(targetRoot);
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[RadialMenu] Failed to create config dir: " + e.getMessage());
        }
        // load only runs when the file exists, and a good load ends setup here.
        if (Files.exists(configPath) && load()) {
            return;
        }
        // Reaching here with the file present means it failed to load, so it is moved aside.
        // installDefaultMenusIfMissing can then copy the bundled file to the same path. If the
        // move fails, the broken file stays, no copy is made, the second load fails, and empty
        // menus are used.
        if (Files.exists(configPath)) {
            recoverBrokenConfig(configPath);
        }
        installDefaultMenusIfMissing(targetRoot);
        if (!load()) {
            ControlFlexLogger.logWarning("[RadialMenu] Bundled radial_menus.json unusable; using empty defaults");
            applyMenusFromConfig(new RadialMenuConfig());
        }
    }

    public boolean load() {
        try {
            // An empty file parses to null with Gson, which is caught by the null check below.
            // Syntax errors are RuntimeExceptions and are caught as a failed load.
            RadialMenuConfig cfg = GSON.fromJson(Files.readString(configPath), RadialMenuConfig.class);
            if (cfg == null || cfg.menus == null) {
                ControlFlexLogger.logWarning("[RadialMenu] Invalid config: missing menus");
                return false;
            }
            if (cfg.version > CONFIG_VERSION) {
                ControlFlexLogger.logWarning("[RadialMenu] Config version " + cfg.version + " is newer than " + CONFIG_VERSION);
            }
            applyMenusFromConfig(cfg);
            return true;
        } catch (IOException | RuntimeException e) {
            ControlFlexLogger.logWarning("[RadialMenu] Failed to load config: " + e.getMessage());
            return false;
        }
    }

    /** Move a corrupt config aside so defaults can be installed. */
    static void recoverBrokenConfig(Path configPath) {
        // The backup name appends .bak to the whole file name, for example radial_menus.json.bak,
        // and replaces any earlier backup.
        Path backup = configPath.resolveSibling(configPath.getFileName() + ".bak");
        try {
            Files.move(configPath, backup, StandardCopyOption.REPLACE_EXISTING);
            ControlFlexLogger.logInfo("[RadialMenu] Moved broken config to " + backup.getFileName());
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[RadialMenu] Failed to back up broken config: " + e.getMessage());
        }
    }

    public void save() {
        try {
            // The config is rebuilt from the in-memory menus on each call, so the file always
            // mirrors current state. Null array entries are skipped.
            RadialMenuConfig cfg = new RadialMenuConfig();
            cfg.version = CONFIG_VERSION;
            cfg.selectionStick = selectionStick.name();
            for (RadialMenu m : menus) {
                if (m != null) cfg.menus.add(toEntry(m));
            }
            // The folder is created again in case it was removed after init.
            Files.createDirectories(configPath.getParent());
            Files.writeString(configPath, GSON.toJson(cfg));
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[RadialMenu] Failed to save config: " + e.getMessage());
        }
    }

    public RadialMenu getMenu(int n) {
        // Indexes outside 1..5 return null. Valid ones never do, because a missing menu is created
        // as an empty default and stored.
        if (n < 1 || n > 5) return null;
        if (menus[n - 1] == null) {
            menus[n - 1] = defaultEmptyMenu(n);
        }
        return menus[n - 1];
    }

    public static boolean isRadialSessionOpen() {
        Screen screen = MCCompat.getScreen(Minecraft.getInstance());
        // A session counts as open for the ring screen, or for the edit screen when it was
        // launched in game.
        if (screen instanceof RadialMenuScreen) return true;
        return screen instanceof RadialMenuEditScreen edit && edit.isInGameSession();
    }

    public static boolean isRadialMenuRingOpen() {
        return MCCompat.getScreen(Minecraft.getInstance()) instanceof RadialMenuScreen;
    }

    public void openMenu(int n) {
        var state = ControlFlex.getInputPoller().getControllerState();
        // The controller path requires a connected pad, but the keyboard path below does not check
        // this.
        if (!state.isConnected) return;
        openMenuInternal(n, state, false);
    }

    /** Opens a menu from the keyboard; the open key is the mapped keyboard key, not controller buttons. */
    public void openMenuFromKeyboard(int n) {
        var state = ControlFlex.getInputPoller().getControllerState();
        openMenuInternal(n, state, true);
    }

    private void openMenuInternal(int n, ControllerState state, boolean keyboardOpened) {
        RadialMenu menu = getMenu(n);
        if (menu == null) return;
        // A menu with no slots is never opened, which includes every default empty menu.
        if (menu.getSlots().isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Opening is refused while any screen is already showing, radial or not.
        if (isRadialSessionOpen()) return;
        if (MCCompat.getScreen(mc) != null) return;
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        // While suppression is active, a held open key blocks reopening. Once every key is
        // released, suppression is cleared here instead of waiting for the next tick.
        if (radialSession.isSuppressOpenUntilOpenKeyReleased()) {
            List<String> suppressKeys = radialSession.getSuppressOpenKeyButtons();
            if (isAnyButtonPressed(suppressKeys, state)) {
                return;
            }
            radialSession.clearSuppressOpenUntilOpenKeyReleased();
        }

        String openLayer = registry.getActiveLayer();
        // Controller buttons are resolved from the layer active now and replaced by the mapped
        // keyboard key when opened from the keyboard.
        List<String> openKeyButtons = resolveOpenKeyButtons(n, openLayer, registry);
        if (keyboardOpened) {
            openKeyButtons = keyboardOpenKeyButtons(n);
        }
        // HOLD closes on release, so it needs at least one key to watch. PRESS menus may open with
        // none.
        if (menu.getMode() == RadialMenuMode.HOLD && openKeyButtons.isEmpty()) {
            ControlFlexLogger.logWarning("[RadialMenu] HOLD mode requires openKeyButtons");
            return;
        }

        // A fresh Random per opening makes random icons re-roll each time. It is removed in
        // finally so later resolutions fall back to the hash seed.
        RANDOM_ICON_RESOLVE.set(new Random());
        try {
            refreshRandomIcons(menu);
            resolveAndPersistAutoIcons(menu);
        } finally {
            RANDOM_ICON_RESOLVE.remove();
        }

        // Any running temp binding session is cancelled before the new ring screen takes over.
        radialSession.forceEnd(RadialTempBindingSession.SessionEndReason.CANCEL);
        MCCompat.setScreen(mc, new RadialMenuScreen(n, menu, state, openKeyButtons, keyboardOpened));
    }

    private static List<String> keyboardOpenKeyButtons(int n) {
        // Returns at most one binding id. An unbound mapping, a non-keyboard key such as a mouse
        // button, or a GLFW code with no binding id gives an empty list.
        var km = CustomKeyMappings.keyMappingFor(ActionId.radialMenuOpenActionId(n));
        if (km == null || km.isUnbound()) {
            return List.of();
        }
        var key = ((KeyMappingAccess) km).controlflex$getKey();
        if (key.getType() != InputConstants.Type.KEYBOARD) {
            return List.of();
        }
        String bindingId = BindingCaptureHandler.glfwKeyToBindingId(key.getValue());
        return bindingId != null ? List.of(bindingId) : List.of();
    }

    /** Re-roll random icons and persist resolved auto icons before the menu is shown. */
    public void prepareMenuForDisplay(RadialMenu menu) {
        // Uses the same thread-local Random wrapping as openMenuInternal, so editors re-roll
        // random icons the same way.
        RANDOM_ICON_RESOLVE.set(new Random());
        try {
            refreshRandomIcons(menu);
            resolveAndPersistAutoIcons(menu);
        } finally {
            RANDOM_ICON_RESOLVE.remove();
        }
    }

    private void refreshRandomIcons(RadialMenu menu) {
        // Only slots whose spec is exactly random are reset. This runs while the fresh
        // thread-local Random is installed.
        for (RadialItem item : menu.getSlots()) {
            if ("random".equals(item.iconSpec())) {
                item.setIconSpec("random");
            }
        }
    }

    /**
     * Controller buttons that arm {@code open_radial_menu_N}, excluding buttons bound to layer switching.
     */
    static List<String> resolveOpenKeyButtons(int menuIdx, String openLayer, BindingRegistry registry) {
        String actionId = "controlflex:key.controlflex.open_radial_menu_" + menuIdx;
        // The lookup uses the layer active at open time, not the menu's assigned layer.
        ActionBinding binding = registry.getEffectiveBinding(actionId, openLayer);
        if (binding == null || !binding.isBound()) {
            return List.of();
        }
        // For example, a binding of [LB, A] where LB also triggers layer_shift1 in main yields
        // [A]. Order of the remaining buttons is kept.
        Set<String> layerSwitchButtons = collectLayerSwitchButtons(registry);
        List<String> buttons = new ArrayList<>();
        for (String btn : binding.getControllerButtons()) {
            if (!layerSwitchButtons.contains(btn)) {
                buttons.add(btn);
            }
        }
        return buttons;
    }

    private static boolean isAnyButtonPressed(List<String> buttons, ControllerState state) {
        // An empty list reports nothing pressed, so an open with no keys is never blocked.
        if (buttons.isEmpty()) {
            return false;
        }
        for (String btn : buttons) {
            if (state.isButtonPressed(btn)) {
                return true;
            }
        }
        return false;
    }

    /** Controller buttons bound to the layer shift actions and to returning to the main layer. */
    private static Set<String> collectLayerSwitchButtons(BindingRegistry registry) {
        Set<String> buttons = new HashSet<>();
        // Shift actions are looked up in the main layer, where they switch away from it.
        for (String shiftAction : new String[]{"layer_shift1", "layer_shift2", "layer_shift3", "layer_shift4"}) {
            ActionBinding shiftBinding = registry.getEffectiveBinding(shiftAction, "main");
            if (shiftBinding.isBound()) {
                buttons.addAll(shiftBinding.getControllerButtons());
            }
        }
        // The return-to-main action is looked up in each shift layer. The Set merges buttons
        // shared across layers.
        for (String shiftLayer : new String[]{"shift1", "shift2", "shift3", "shift4"}) {
            ActionBinding mainBinding = registry.getEffectiveBinding("layer_main", shiftLayer);
            if (mainBinding.isBound()) {
                buttons.addAll(mainBinding.getControllerButtons());
            }
        }
        return buttons;
    }

    private void installDefaultMenusIfMissing(Path targetRoot) {
        Path dest = targetRoot.resolve(DEFAULT_MENUS_FILE);
        // An existing file is never overwritten here, including a broken one that could not be
        // moved aside.
        if (Files.exists(dest)) return;
        if (copyBundledFile(DEFAULT_MENUS_FILE, targetRoot)) {
            ControlFlexLogger.logInfo("[RadialMenu] Installed default radial_menus.json into " + targetRoot);
        }
    }

    private boolean copyBundledFile(String relativePath, Path targetRoot) {
        String resource = BUILTIN_RADIAL_PREFIX + relativePath;
        // The stream comes from the classpath and is closed by try-with-resources. A missing
        // resource returns false without creating anything.
        try (InputStream is = RadialMenuManager.class.getResourceAsStream(resource)) {
            if (is == null) {
                ControlFlexLogger.logWarning("[RadialMenu] Bundled resource missing: " + resource);
                return false;
            }
            Path dest = targetRoot.resolve(relativePath);
            Files.createDirectories(dest.getParent());
            Files.copy(is, dest, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[RadialMenu] Failed to install " + relativePath + ": " + e.getMessage());
            return false;
        }
    }

    private void applyMenusFromConfig(RadialMenuConfig cfg) {
        selectionStick = SelectionStick.fromString(cfg.selectionStick);
        // All entries are cleared first so menus missing from this config do not keep data from an
        // earlier load.
        for (int i = 0; i < 5; i++) {
            menus[i] = null;
        }
        for (var e : cfg.menus) {
            // Ids outside 1..5 are ignored. With duplicate ids, the later entry wins.
            if (e.id >= 1 && e.id <= 5) {
                menus[e.id - 1] = fromEntry(e);
            }
        }
        // Any id the config did not provide becomes an empty HOLD menu on the main layer.
        for (int i = 0; i < 5; i++) {
            if (menus[i] == null) {
                menus[i] = defaultEmptyMenu(i + 1);
            }
        }
    }

    private RadialMenu fromEntry(RadialMenuConfig.RadialMenuEntry e) {
        RadialMenuMode mode = RadialMenuMode.fromString(e.mode);
        String layer = e.assignedLayer != null ? e.assignedLayer : "main";
        List<RadialItem> items = new ArrayList<>();
        // Truncation happens before invalid slots are dropped. For example, 15 slots with one
        // unusable slot among the first 12 give 11 items.
        int count = Math.min(e.slots.size(), MAX_SLOTS);
        if (e.slots.size() > MAX_SLOTS) {
            ControlFlexLogger.logWarning("[RadialMenu] Menu " + e.id + " has " + e.slots.size() + " slots; truncating to " + MAX_SLOTS);
        }
        for (int i = 0; i < count; i++) {
            RadialItem item = fromSlotEntry(e.slots.get(i), layer);
            if (item != null) {
                items.add(item);
            }
        }
        LocalizedName name = LocalizedName.of(e.name, e.translations);
        if (name == null) {
            name = defaultMenuName(e.id);
        }
        return new RadialMenu(e.id, name, mode, layer, items, e.menuScale);
    }

    /**
     * Slot type comes from the action id prefix: key. gives keybinding, command:/ gives command,
     * use_item: gives use_item, and the exact id empty gives empty. Any other id is left out of
     * the saved menu. For example, command:/say hi is saved as type command with target /say hi.
     * Empty translation maps are stored as null so Gson leaves the field out.
     */
    static RadialMenuConfig.RadialMenuEntry toEntry(RadialMenu menu) {
        var e = new RadialMenuConfig.RadialMenuEntry();
        e.id = menu.getId();
        LocalizedName menuName = menu.getCustomName();
        e.name = menuName != null ? menuName.base() : null;
        e.translations = menuName != null && !menuName.translations().isEmpty()
            ? new LinkedHashMap<>(menuName.translations())
            : null;
        e.mode = menu.getMode().name();
        e.assignedLayer = menu.getAssignedLayer();
        e.menuScale = menu.getMenuScale();
        for (RadialItem item : menu.getSlots()) {
            var slot = new RadialMenuConfig.RadialSlotEntry();
            String actionId = item.actionId();
            if (actionId.startsWith("key.")) {
                slot.type = "keybinding";
                slot.target = actionId;
            } else if (actionId.startsWith("command:/")) {
                slot.type = "command";
                slot.target = "/" + actionId.substring("command:/".length());
            } else if (actionId.startsWith("use_item:")) {
                slot.type = "use_item";
                slot.target = actionId.substring("use_item:".length());
                if (item instanceof UseItemRadialItem useItem) {
                    slot.interaction = useItem.getInteractionMode().configValue();
                }
            } else if ("empty".equals(actionId)) {
                slot.type = "empty";
                slot.target = "";
            } else {
                continue;
            }
            // A slot with no icon spec is saved as auto, which is resolved again on the next
            // display.
            slot.icon = item.iconSpec() != null ? item.iconSpec() : "auto";
            LocalizedName itemName = item.customName();
            slot.name = itemName != null ? itemName.base() : null;
            slot.translations = itemName != null && !itemName.translations().isEmpty()
                ? new LinkedHashMap<>(itemName.translations())
                : null;
            e.slots.add(slot);
        }
        return e;
    }

    private RadialItem fromSlotEntry(RadialMenuConfig.RadialSlotEntry e, String layer) {
        LocalizedName customLabel = slotNameFromEntry(e);
        // Empty is checked before the type and target check, so empty slots load without a target.
        if (e.type != null && e.type.equals("empty")) {
            EmptyRadialItem item = new EmptyRadialItem(customLabel);
            item.setIconSpecDirect(RadialIconRegistry.normalizeIconSpec(e.icon != null ? e.icon : "auto"));
            return item;
        }
        // Slots missing a type or target are dropped, and fromEntry skips the null.
        if (e.type == null || e.target == null) return null;
        String iconSpec = RadialIconRegistry.normalizeIconSpec(e.icon != null ? e.icon : "auto");
        RadialIcon icon = resolveIcon(iconSpec, e.type, e.target);
        return switch (e.type) {
            case "keybinding" -> {
                // A target of key.jump becomes jump, and key.swapOffhand becomes swap_hands.
                String actionId = e.target.startsWith("key.") ? e.target.substring("key.".length()) : e.target;
                actionId = normalizeKeybindingActionId(actionId);
                var item = new BindingRadialItem(actionId, customLabel, icon);
                item.setIconSpecDirect(iconSpec);
                yield item;
            }
            case "command" -> {
                // The leading slash is stripped here, and slotTargetLabel and toEntry add it back.
                String cmd = e.target.startsWith("/") ? e.target.substring(1) : e.target;
                var item = new CommandRadialItem(cmd, customLabel, icon);
                item.setIconSpecDirect(iconSpec);
                yield item;
            }
            case "use_item" -> {
                var id = Identifier.tryParse(e.target);
                if (id == null) {
                    ControlFlexLogger.logWarning("[RadialMenu] Invalid use_item target '" + e.target + "'; dropping slot");
                    yield null;
                }
                Item mcItem = BuiltInRegistries.ITEM.getValue(id);
                // An unregistered id still produces a slot holding air, so the entry survives a
                // round trip through save.
                if (mcItem == Items.AIR) {
                    ControlFlexLogger.logWarning("[RadialMenu] use_item target not registered: " + id + "; keeping placeholder slot");
                }
                // For auto, the icon comes straight from the registry item rather than from
                // resolveIcon's id-based lookup.
                RadialIcon resolvedIcon = "auto".equals(iconSpec)
                    ? RadialIconRegistry.forItem(mcItem)
                    : icon;
                ItemInteractionMode interactionMode = ItemInteractionMode.parse(e.interaction);
                UseItemRadialItem item = new UseItemRadialItem(id, mcItem, customLabel, resolvedIcon, layer, interactionMode);
                item.setIconSpecDirect(iconSpec);
                yield item;
            }
            // Unknown types load as empty slots that keep their label and icon spec.
            default -> {
                EmptyRadialItem item = new EmptyRadialItem(customLabel);
                item.setIconSpecDirect(iconSpec);
                yield item;
            }
        };
    }

    static LocalizedName slotNameFromEntry(RadialMenuConfig.RadialSlotEntry e) {
        // Returns null when the entry has no name, or when its only text is the default empty
        // label. That keeps the stock label from being stored as a custom name.
        LocalizedName name = LocalizedName.of(e.name, e.translations);
        if (name == null) {
            return null;
        }
        if (name.base() != null
            && name.translations().isEmpty()
            && EmptyRadialItem.isDefaultEmptyLabelText(name.base())) {
            return null;
        }
        return name;
    }

    /** Resolve an icon spec for runtime rendering. */
    public RadialIcon resolveIconFromSpec(String iconSpec, String type, String target) {
        return resolveIcon(iconSpec, type, target);
    }

    /**
     * Resolve {@code auto}, {@code random} and {@code default} to a concrete spec for persistence; other
     * specs are returned normalized and unchanged.
     */
    public String resolveIconSpecForPersistence(String iconSpec, String type, String target) {
        // A null or blank spec is treated as default, which ends up as the paper item id.
        String spec = iconSpec == null || iconSpec.isBlank() ? "default" : iconSpec;
        spec = RadialIconRegistry.normalizeIconSpec(spec);
        if ("auto".equals(spec)) {
            return concreteIconSpec(computeAutoIconSpec(type, target));
        }
        if ("random".equals(spec)) {
            // Seeding from the type and target hash makes the persisted pick the same for the same
            // slot on every call.
            Random random = new Random(Objects.hash(type, target));
            return concreteIconSpec(RadialIconRegistry.pickRandomIconSpec(random));
        }
        if ("default".equals(spec)) {
            return paperIconSpec();
        }
        return spec;
    }

    private static String concreteIconSpec(String spec) {
        // Lets the auto and random paths store the paper item id instead of the word default.
        if ("default".equals(spec)) {
            return paperIconSpec();
        }
        return spec;
    }

    private static String paperIconSpec() {
        var id = BuiltInRegistries.ITEM.getKey(Items.PAPER);
        // The literal id is used if the registry returns no key for paper.
        return id != null ? id.toString() : "minecraft:paper";
    }

    /**
     * Only slots still on auto are rewritten, each to a concrete spec, with one save if any
     * changed. After the first display those slots no longer read auto in the config.
     */
    private void resolveAndPersistAutoIcons(RadialMenu menu) {
        boolean changed = false;
        for (RadialItem item : menu.getSlots()) {
            String spec = item.iconSpec();
            if (spec == null || !"auto".equals(spec)) {
                continue;
            }
            String type = slotTypeFromItem(item);
            String target = targetFromItem(item);
            item.setIconSpec(resolveIconSpecForPersistence(spec, type, target));
            changed = true;
        }
        if (changed) {
            save();
        }
    }

    public static String slotTargetLabel(RadialItem item) {
        // Builds the same target strings the config stores: key.-prefixed action ids, commands
        // with one leading slash, and item ids. Any other item gives an empty string.
        if (item instanceof BindingRadialItem b) {
            return "key." + b.getTargetActionId();
        }
        if (item instanceof CommandRadialItem c) {
            String cmd = c.getCommand();
            return cmd.startsWith("/") ? cmd : "/" + cmd;
        }
        if (item instanceof UseItemRadialItem u) {
            return u.getItemId().toString();
        }
        return "";
    }

    public static String slotTypeLabel(RadialItem item) {
        // Types are tested in this order, and anything unmatched, including EmptyRadialItem,
        // counts as empty.
        if (item instanceof BindingRadialItem) return "keybinding";
        if (item instanceof CommandRadialItem) return "command";
        if (item instanceof UseItemRadialItem) return "use_item";
        return "empty";
    }

    private static String slotTypeFromItem(RadialItem item) {
        return slotTypeLabel(item);
    }

    private static String targetFromItem(RadialItem item) {
        return slotTargetLabel(item);
    }

    /**
     * Returns spec strings that match what autoResolveIcon picks at runtime. For example,
     * key.swapOffhand becomes swap_hands, whose icon is the shield item id. A keybinding with no
     * table entry gives default, which concreteIconSpec turns into paper.
     */
    private String computeAutoIconSpec(String type, String target) {
        if ("empty".equals(type)) {
            return "default";
        }
        if ("command".equals(type)) {
            return RadialIconRegistry.COMMAND_ID.toString();
        }
        if ("use_item".equals(type)) {
            var id = Identifier.tryParse(target);
            return id != null ? id.toString() : "default";
        }
        if ("keybinding".equals(type)) {
            String actionId = target.startsWith("key.") ? target.substring("key.".length()) : target;
            actionId = normalizeKeybindingActionId(actionId);
            var itemId = itemIdForAction(actionId);
            return itemId != null ? itemId.toString() : "default";
        }
        return "default";
    }

    /**
     * Dispatches on the normalized spec. Random uses the thread-local Random when present,
     * otherwise a seed from the type and target hash.
     */
    private RadialIcon resolveIcon(String iconSpec, String type, String target) {
        String spec = RadialIconRegistry.normalizeIconSpec(iconSpec);
        if ("auto".equals(spec)) {
            return autoResolveIcon(type, target);
        }
        if ("default".equals(spec)) {
            return RadialIconRegistry.defaultIcon();
        }
        if ("random".equals(spec)) {
            Random random = RANDOM_ICON_RESOLVE.get();
            if (random == null) {
                random = new Random(Objects.hash(type, target));
            }
            return resolveConcreteIconSpec(RadialIconRegistry.pickRandomIconSpec(random), type, target);
        }
        return resolveConcreteIconSpec(spec, type, target);
    }

    private RadialIcon resolveConcreteIconSpec(String spec, String type, String target) {
        // Lookup order is a custom icon file under icons/, then the controlflex namespace, then a
        // registered icon, then the item registry. Each miss falls back to the default icon.
        if (spec.startsWith("icons/")) {
            return RadialIconRegistry.loadCustomIcon(spec).orElseGet(RadialIconRegistry::defaultIcon);
        }
        Identifier id = Identifier.tryParse(spec);
        if (id != null) {
            if ("controlflex".equals(id.getNamespace())) {
                return RadialIconRegistry.resolveControlflexIcon(id.getPath())
                    .orElseGet(RadialIconRegistry::defaultIcon);
            }
            Optional<RadialIcon> registered = RadialIconRegistry.get(id);
            if (registered.isPresent()) {
                return registered.get();
            }
            // An id not in the item registry comes back as air here, so it falls through to the
            // default icon.
            Item item = BuiltInRegistries.ITEM.getValue(id);
            if (item != Items.AIR) {
                return RadialIconRegistry.forItem(item);
            }
        }
        return RadialIconRegistry.defaultIcon();
    }

    private RadialIcon autoResolveIcon(String type, String target) {
        if ("command".equals(type)) {
            return RadialIconRegistry.get(RadialIconRegistry.COMMAND_ID).orElseGet(RadialIconRegistry::defaultIcon);
        }
        if ("use_item".equals(type)) {
            // A use_item target that is not a valid identifier skips the keybinding branch and
            // gets the default icon.
            var id = Identifier.tryParse(target);
            if (id != null) {
                return RadialIconRegistry.forItem(id);
            }
        }
        if ("keybinding".equals(type)) {
            String actionId = target.startsWith("key.") ? target.substring("key.".length()) : target;
            actionId = normalizeKeybindingActionId(actionId);
            return autoIconForAction(actionId);
        }
        return RadialIconRegistry.defaultIcon();
    }

    /** Maps the {@code swapOffhand} action id to {@code swap_hands}. */
    private static String normalizeKeybindingActionId(String raw) {
        if ("swapOffhand".equals(raw)) {
            return "swap_hands";
        }
        return raw;
    }

    private RadialIcon autoIconForAction(String actionId) {
        // Actions with no table entry get the default icon.
        var itemId = itemIdForAction(actionId);
        if (itemId != null) {
            return RadialIconRegistry.forItem(itemId);
        }
        return RadialIconRegistry.defaultIcon();
    }

    private Identifier itemIdForAction(String actionId) {
        // A fixed table from vanilla action ids to item icons. Unlisted actions return null, and
        // both callers treat that as default.
        return switch (actionId) {
            case "inventory" -> BuiltInRegistries.ITEM.getKey(Items.CHEST);
            case "swap_hands" -> BuiltInRegistries.ITEM.getKey(Items.SHIELD);
            case "drop" -> BuiltInRegistries.ITEM.getKey(Items.DROPPER);
            case "sprint" -> BuiltInRegistries.ITEM.getKey(Items.SUGAR);
            case "advancements" -> BuiltInRegistries.ITEM.getKey(Items.BOOK);
            case "chat" -> BuiltInRegistries.ITEM.getKey(Items.WRITABLE_BOOK);
            case "jump" -> BuiltInRegistries.ITEM.getKey(Items.FEATHER);
            case "attack" -> BuiltInRegistries.ITEM.getKey(Items.IRON_SWORD);
            case "use" -> BuiltInRegistries.ITEM.getKey(Items.STICK);
            default -> null;
        };
    }

    private RadialMenu defaultEmptyMenu(int id) {
        // Default menus are HOLD, on the main layer, with no slots, so openMenuInternal refuses to
        // show them until slots are added.
        return new RadialMenu(id, defaultMenuName(id), RadialMenuMode.HOLD, "main", List.of());
    }

    private static LocalizedName defaultMenuName(int id) {
        // The base name is English, with a zh_cn translation supplied next to it.
        return LocalizedName.of("Menu " + id, Map.of("zh_cn", "菜单 " + id));
    }
}
