/*
 * Edits one screen or overlay entry of a mod's compat config and either saves it or leaves it
 * unchanged. The constructor loads a user-layer draft into `working`, fills in inherited stick
 * modes and the in-scope bindings, then snapshots it so the screen opens clean. Three tab bodies
 * share that draft: the binding table, the stick editor and, for screens only, the menu editor.
 * Render passes record hit rectangles and the body height, and the click, drag and scroll handlers
 * read them back, so hit tests always use the layout of the last frame drawn. Saving writes the
 * draft through CompatWriter and the override store, reloads the mod's user config and returns to
 * the parent screen. Preview mode shows a copy read-only and skips all write paths.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.CompatWriter;
import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.handler.BindingCaptureHandler;
import com.peldeto.controlflex.gui.menu.ConfirmModal;
import com.peldeto.controlflex.gui.menu.MoreMenuHandler;
import com.peldeto.controlflex.gui.menu.MoreMenuItem;
import com.peldeto.controlflex.gui.panel.EffectiveCompatRows;
import com.peldeto.controlflex.gui.panel.ScreenBindingTable;
import com.peldeto.controlflex.gui.panel.StickEntryEditor;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuEditor;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.MoreMenuButton;
import com.peldeto.controlflex.input.CursorController;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Config page for a single screen or overlay entry: cursor style, wheel
 * repeat, left/right stick mode, layer binding mapping and, for screens, menus.
 */
public class EntryConfigScreen extends SettingsFullScreenBase {

    /**
     * Layout sizes in scaled units. MARGIN insets the cursor row, the wheel row, the tab strip and
     * the tab bodies from both content edges.
     */
    private static final int MARGIN = 12;
    private static final int CURSOR_ROW_H = 20;
    private static final int CURSOR_ARROW_W = 14;
    private static final int CURSOR_ARROW_H = 12;
    private static final int CURSOR_NAME_PAD = 16;

    /** Tab order: layer mapping first, stick settings second, menu last (screens only). */
    private static final int TAB_LAYER = 0;
    /**
     * TAB_STICKS is the second tab. Its label differs between screens and overlays, but the body
     * is always the stick editor.
     */
    private static final int TAB_STICKS = 1;
    /**
     * TAB_MENU can only be selected when screenTab is true, because visibleTabCount returns 2 for
     * overlays and both the tab loop and the click loop stop before index 2.
     */
    private static final int TAB_MENU = 2;
    /**
     * TAB_H is used both to draw the tab strip and to hit-test it. TAB_GAP separates adjacent tabs
     * and is part of the tabWidth arithmetic.
     */
    private static final int TAB_H = 20;
    private static final int TAB_GAP = 4;
    /**
     * WHEEL_ROW_H feeds tabBarY and centres the label, value text and reset button vertically.
     * WHEEL_SLIDER_H is only the height used when hit-testing the slider.
     */
    private static final int WHEEL_ROW_H = 22;
    private static final int WHEEL_SLIDER_H = 12;
    private static final int WHEEL_RESET_PAD_X = 8;

    /**
     * Never null: the constructor turns a null mod id into an empty string, so the equals and
     * catalog lookups below can use it directly.
     */
    private final String modId;
    /**
     * Entry key used for every map lookup and write. panelTitle shows only the part after the last
     * dot.
     */
    private final String key;
    /**
     * Chooses between the screen and overlay maps in every manager call, the layer id ("gui" or
     * "overlay") and the number of tabs. It is also negated to form the overlay flag that the
     * inheritance and override-store APIs take.
     */
    private final boolean screenTab;
    /**
     * True only when the screen was built through preview(). It turns off capture, the more-menu,
     * the cursor and wheel editing, and the dirty confirmation.
     */
    private final boolean preview;
    private final String modDisplayName;

    /**
     * Mutable draft that every tab edits in place. It is null when the key exists in neither the
     * builtin map nor the user map; init then returns to the parent screen, and most handlers
     * guard against null.
     */
    private ModCompatConfig.ScreenEntry working;
    /**
     * Copy taken after prepareEditorSession, so isDirty compares against the prepared draft rather
     * than the raw disk row. Materialized sticks and narrowed bindings therefore do not show as
     * unsaved changes.
     */
    private ModCompatConfig.ScreenEntry loadedSnapshot;
    /**
     * Set in loadWorking when no builtin entry exists for the key. It enables the Delete item,
     * chooses between rewriting and removing in resetEntry, and is passed to shouldStripUserKey
     * when saving.
     */
    private boolean userCreated;

    /**
     * One capture handler for the whole screen. The binding table receives it only outside
     * preview, and tick and keyPressed drive it.
     */
    private final BindingCaptureHandler captureHandler = new BindingCaptureHandler();
    /**
     * Message of the last rejected capture. It is drawn while the current time is below
     * captureToastUntilMs.
     */
    private String captureToast;
    private long captureToastUntilMs;

    /**
     * Working copy of this entry's overrides for actions of other mods. The table reads it as
     * otherOverride, resetLayerMapping removes keys from it, and saveEntry pushes it to the
     * override store only after the entry itself is written.
     */
    private Map<String, String> workingOverride = new LinkedHashMap<>();
    /**
     * Snapshot of the overrides taken on open, compared in isDirty.
     */
    private Map<String, String> loadedOverrideSnapshot = new LinkedHashMap<>();
    /**
     * Per-side bindings produced by ScreenEntryBindingSession.parkSide. They are handed back to
     * the session when a stick mode changes and are recomputed after a layer reset.
     */
    private Map<String, String> parkedLeft = new LinkedHashMap<>();
    private Map<String, String> parkedRight = new LinkedHashMap<>();
    /**
     * Created lazily by ensureMenuEditor on the first render, click or scroll of the menu tab. It
     * stays null for overlays.
     */
    private ScreenMenuEditor menuEditor;

    /**
     * The screenTab guard keeps overlays without a menu editor, so callers must still null-check
     * the result.
     */
    private void ensureMenuEditor() {
        if (menuEditor == null && screenTab) {
            menuEditor = new ScreenMenuEditor(modId, key, this, scaledLayout);
        }
    }

    /**
     * The model methods read fields at call time, so when `working`, `workingOverride` or
     * `showAllActions` change, the table sees the new values on its next call without any
     * rebinding.
     */
    private final ScreenBindingTable bindingTable = new ScreenBindingTable(
            new ScreenBindingTable.Model() {
                // Returns an immutable empty map when there is no draft or no bindings map, so the
                // table never has to null-check.
                @Override public java.util.Map<String, String> inScope() {
                    return working != null && working.bindings != null
                            ? working.bindings : java.util.Map.of();
                }
                @Override public java.util.Map<String, String> otherOverride() {
                    return workingOverride;
                }
                @Override public String layer() { return layerId(); }
                @Override public String modId() { return modId; }
                @Override public String screenFqn() { return key; }
                @Override public boolean showAllActions() { return showAllActions; }
                // True when either stick is in VIRTUAL_MOUSE mode. The effective sticks are
                // materialized into `working` on open, so this reflects inherited modes too.
                @Override public boolean hideCursorNavi() {
                    return isVirtualMouse(working == null ? null : working.leftStick)
                            || isVirtualMouse(working == null ? null : working.rightStick);
                }
                @Override public boolean readOnly() { return preview; }
                // A null capture handler in preview keeps the table from starting a key capture.
                @Override public BindingCaptureHandler capture() {
                    return preview ? null : captureHandler;
                }
                @Override public com.peldeto.controlflex.binding.ActionBinding globalBinding(String actionId) {
                    // A registered default binding for this layer wins over the global layer mapping.
                    var def = com.peldeto.controlflex.compat.RegisteredActionRegistry.getInstance().definition(actionId);
                    if (def != null) {
                        var ann = def.defaultBinding();
                        if (ann != null && ann.isBound() && def.defaultAppliesTo(layerId())) return ann;
                    }
                    // If no registered default applies, the global layer binding is used. The
                    // result is null when the binding registry is not available.
                    com.peldeto.controlflex.binding.BindingRegistry reg = ControlFlex.getBindingRegistry();
                    return reg == null ? null : reg.getGlobalLayerBinding(actionId, layerId());
                }
                @Override public java.util.Map<String, java.util.List<String>> dynamicByMod() {
                    return dynamicByModMap();
                }
                // Routes the table's list clipping through the base-class scissor so that it uses
                // the same scaled coordinates as the rest of the screen.
                @Override public void scissorList(net.minecraft.client.gui.GuiGraphicsExtractor g,
                                                  int x, int y, int w, int h) {
                    enableScaledScissor(g, x, y, w, h);
                }
            });

    /**
     * Holds the Reset, Enable/Disable and Delete items. The items are rebuilt on every overlay
     * render.
     */
    private final MoreMenuHandler moreMenuHandler = new MoreMenuHandler();
    private MoreMenuButton moreMenuButton;
    /**
     * Modal used both for the save-before-leave prompt and for the delete confirmation. While it
     * is open it takes every click, drag, scroll and ESC.
     */
    private final ConfirmModal confirmModal = new ConfirmModal();

    /** Cursor-style arrow hit areas, recorded while rendering. */
    private int cursorStylePrevX, cursorStyleNextX, cursorStyleBtnY;

    /** Currently active tab: {@link #TAB_LAYER}, {@link #TAB_STICKS} or {@link #TAB_MENU}. */
    private int currentTab = TAB_LAYER;

    /** Cached visible-body height: set per frame in render, read by editor. */
    private int bodyH;

    /** Wheel-repeat row slider extents/axis: used by render + click hit-test. */
    private int wheelSliderX, wheelSliderY, wheelSliderW;
    /**
     * Reset-button rectangle of the wheel row. It is written by renderWheelRepeatRow and read by
     * handleWheelRepeatClick with half-open bounds.
     */
    private int wheelResetX, wheelResetY, wheelResetW, wheelResetH;

    /**
     * The host exposes the screen's geometry and draft to the stick editor and routes its Save,
     * Cancel, reset and filter buttons back into this screen.
     */
    private final StickEntryEditor editor = new StickEntryEditor(new StickEntryEditor.Host() {
        @Override public int contentX() { return contentX; }
        // Editor content (dropdowns, slots) sits below the title, controls, and tab bar.
        @Override public int contentY() { return contentY + topReserve(); }
        @Override public int contentW() { return contentW; }
        // Use last-frame visible-body height so slots/strip/scrollbar match the clip window.
        @Override public int contentH() { return bodyH > 0 ? bodyH : contentH - topReserve() - 24; }
        @Override public int margin() { return MARGIN; }
        @Override public ModCompatConfig.ScreenEntry working() { return working; }
        @Override public boolean readOnly() { return preview; }
        @Override public boolean overlayTab() { return !screenTab; }
        @Override public ModCompatConfig.StickModeEntry inherited(ModCompatManager.StickSide side) {
            // A preview never reports an inherited mode, so its stick editor shows only what the
            // previewed entry holds.
            if (preview) return null;
            return ModCompatManager.getInstance().getInheritedStickMode(side, !screenTab, key);
        }
        @Override public String inheritedSource(ModCompatManager.StickSide side) {
            // In preview the source label is fixed without asking the manager: "global" for the
            // left stick and "none" for the right.
            if (preview) return side == ModCompatManager.StickSide.LEFT ? "global" : "none";
            // Builtin entry first, then the overlay's starred built-in, then global.
            ModCompatManager mgr = ModCompatManager.getInstance();
            Map<String, ModCompatConfig.ScreenEntry> builtin = screenTab
                    ? mgr.getBuiltinScreenMap(modId) : mgr.getBuiltinOverlayMap(modId);
            // A stick set on the builtin entry for this key wins, and the source is reported as
            // "builtin".
            ModCompatConfig.ScreenEntry builtinEntry = builtin.get(key);
            ModCompatConfig.StickModeEntry stick = builtinEntry == null ? null
                    : (side == ModCompatManager.StickSide.LEFT
                    ? builtinEntry.leftStick : builtinEntry.rightStick);
            if (stick != null) return "builtin";
            // The star entry of the builtin overlay map counts only for overlays, and only when
            // the known-overlay index maps this key to this same mod id.
            if (!screenTab) {
                ModCompatConfig.ScreenEntry star = builtin.get("*");
                if (star != null && modId.equals(mgr.getKnownOverlayIndex().get(key))) {
                    stick = side == ModCompatManager.StickSide.LEFT ? star.leftStick : star.rightStick;
                    if (stick != null) return "star"; // preset default fed by the star
                }
            }
            // The fallback returns "global" whenever the manager has an inherited mode. With none,
            // the left stick still reads "global" and the right stick reads "none".
            return mgr.getInheritedStickMode(side, !screenTab, key) == null
                    ? (side == ModCompatManager.StickSide.LEFT ? "global" : "none") : "global";
        }
        // Save returns saveEntry's result, so the editor can keep its failure message when the
        // write fails.
        @Override public boolean onSave() { return saveEntry(); }
        @Override public void onCancel() { back(); }
        // Reset Bindings and the action filter toggle only make sense for the binding table, so
        // they appear only on the layer tab.
        @Override public boolean showResetBindings() { return currentTab == TAB_LAYER; }
        @Override public void onResetBindings() { resetLayerMapping(); }
        @Override public boolean showActionFilterToggle() { return currentTab == TAB_LAYER; }
        @Override public boolean actionFilterOn() { return !showAllActions; }
        @Override public void setHoveredTipText(String text) {
            EntryConfigScreen.this.setHoveredTipText(text);
        }
        @Override public void onToggleActionFilter() { toggleShowAllActions(); }
        // Hands the side's bindings park, together with the old and new behaviour, to
        // ScreenEntryBindingSession. Nothing happens when there is no draft or no bindings map.
        @Override public void onStickModeChanged(ModCompatManager.StickSide side, String oldBehavior, String newBehavior) {
            if (working == null || working.bindings == null) return;
            boolean left = side == ModCompatManager.StickSide.LEFT;
            ScreenEntryBindingSession.applyStickModeChange(
                    working.bindings,
                    left ? parkedLeft : parkedRight,
                    left,
                    oldBehavior,
                    newBehavior);
        }
    });

    // Global "show all actions" preference. Read once on open, pushed once per toggle; one shared key across every screen.
    private static final String CFG_SECTION_SHOW_ALL = "screenActionsView";
    private static final String CFG_KEY_SHOW_ALL = "showAllActions";
    /**
     * Initialised from client config in the constructor and flipped only by toggleShowAllActions.
     */
    private boolean showAllActions;

    /** @param screenTab {@code true} for a GUI screen, {@code false} for an overlay. */
    public EntryConfigScreen(Screen parent, String modId, String key, boolean screenTab) {
        this(parent, modId, null, key, screenTab, null);
    }

    /** Config page for a vanilla screen under the {@code minecraft} namespace, with a display name. */
    public static EntryConfigScreen vanilla(Screen parent, String key, String displayName) {
        return new EntryConfigScreen(parent, "minecraft", displayName, key, true, null);
    }

    /** Read-only preview of an entry; a missing entry previews as empty. */
    public static EntryConfigScreen preview(Screen parent, String modId, String modDisplayName,
                                            String key, boolean screenTab,
                                            ModCompatConfig.ScreenEntry entry) {
        ModCompatConfig.ScreenEntry src = entry != null ? entry : new ModCompatConfig.ScreenEntry();
        return new EntryConfigScreen(parent, modId, modDisplayName, key, screenTab, src);
    }

    /**
     * previewSource decides the mode: a non-null source means preview, and a null source means the
     * draft is loaded from the manager maps.
     */
    private EntryConfigScreen(Screen parent, String modId, String modDisplayName,
                              String key, boolean screenTab, ModCompatConfig.ScreenEntry previewSource) {
        super(parent);
        this.modId = modId == null ? "" : modId;
        this.modDisplayName = modDisplayName;
        this.key = key;
        this.screenTab = screenTab;
        this.preview = previewSource != null;
        // Read before the draft is built so the table model has its filter state from the first
        // frame.
        this.showAllActions = readShowAllActions();
        this.working = preview ? copyOf(previewSource) : loadWorking();
        if (!preview && working != null) {
            // Session preparation must happen before snapshot(). It rewrites sticks and bindings,
            // and taking the snapshot afterwards makes the freshly opened page compare as clean.
            prepareEditorSession();
        }
        snapshot();
        // Fresh open starts at the top tab and scrolled to the top: no stale scroll restored across screens.
        editor.resetScroll();
        editor.clearFailureMessage();
        // Rejected keyboard captures report back through the toast instead of failing silently.
        captureHandler.setKeyboardRejectListener(this::showCaptureToast);
    }

    /**
     * Defaults to false both when the template manager is missing and when the key is absent.
     */
    private static boolean readShowAllActions() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        return tm != null && tm.getClientConfigBoolean(CFG_SECTION_SHOW_ALL, CFG_KEY_SHOW_ALL, false);
    }

    /**
     * Persists the flipped value right away and flushes it, so every entry page opened later
     * starts with the same filter.
     */
    private void toggleShowAllActions() {
        showAllActions = !showAllActions;
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm != null) {
            tm.saveClientConfigField(CFG_SECTION_SHOW_ALL, CFG_KEY_SHOW_ALL, showAllActions);
            tm.flushClientConfigIfDirty();
        }
        // New filter is a new list: never inherit the old list's scroll offset.
        bindingTable.resetScroll();
    }

    /** Shows a short-lived toast for a rejected key capture. */
    private void showCaptureToast(String message) {
        // The toast stays up for 3200 ms after the rejection. A new rejection replaces the message
        // and restarts the timer.
        captureToast = message;
        captureToastUntilMs = System.currentTimeMillis() + 3200L;
    }

    /**
     * Returns null when the key is in neither the builtin map nor the user map. userCreated is
     * only assigned on the other path. The draft is always built from the user entry, which may be
     * null when only a builtin preset exists.
     */
    private ModCompatConfig.ScreenEntry loadWorking() {
        ModCompatManager mcm = ModCompatManager.getInstance();
        Map<String, ModCompatConfig.ScreenEntry> builtin = screenTab
                ? mcm.getBuiltinScreenMap(modId) : mcm.getBuiltinOverlayMap(modId);
        Map<String, ModCompatConfig.ScreenEntry> user = screenTab
                ? mcm.getUserScreenMap(modId) : mcm.getUserOverlayMap(modId);
        ModCompatConfig.ScreenEntry builtinEntry = builtin.get(key);
        ModCompatConfig.ScreenEntry userEntry = user.get(key);
        if (builtinEntry == null && userEntry == null) return null;
        // Presence of this fqn under builtin*Screens => entry is a built-in preset.
        userCreated = builtinEntry == null;
        return EffectiveCompatRows.userLayerWorking(userEntry);
    }

    /**
     * Requires a non-null draft and is never called in preview. It resolves effective sticks,
     * seeds or narrows bindings, strips sides occupied by disabled sticks, copies the overrides
     * and parks both sides, in that order.
     */
    private void prepareEditorSession() {
        // Resolve inherited stick modes and dynamic-binding snapshots through the manager APIs.
        ModCompatManager mcm = ModCompatManager.getInstance();
        ModCompatConfig.StickModeEntry inhL =
                mcm.getInheritedStickMode(ModCompatManager.StickSide.LEFT, !screenTab, key);
        ModCompatConfig.StickModeEntry inhR =
                mcm.getInheritedStickMode(ModCompatManager.StickSide.RIGHT, !screenTab, key);
        // A user stick with a real behaviour wins; otherwise the inherited mode is used, and
        // either may be null.
        ModCompatConfig.StickModeEntry effL = effectiveStick(working.leftStick, inhL);
        ModCompatConfig.StickModeEntry effR = effectiveStick(working.rightStick, inhR);
        // DISABLED is checked on the effective mode, so a stick disabled by inheritance also
        // strips its side's bindings.
        boolean disabledL = effL != null && "DISABLED".equals(effL.behavior);
        boolean disabledR = effR != null && "DISABLED".equals(effR.behavior);
        // A missing user stick may later inherit from a user preset; keep the effective shape stable for the session and sparse on save.
        working.leftStick = ScreenEntryBindingSession.materializeStick(effL);
        working.rightStick = ScreenEntryBindingSession.materializeStick(effR);
        Map<String, java.util.List<String>> byMod = dynamicByModMap();
        // With no stored bindings the draft is seeded from the builtin preset's bindings when they
        // exist, and from a snapshot of the global layer mapping otherwise. Both are limited to
        // this layer and mod.
        if (working.bindings == null) {
            // Built-in preset bindings first, then the global layer mapping.
            Map<String, ModCompatConfig.ScreenEntry> builtin = screenTab
                    ? mcm.getBuiltinScreenMap(modId)
                    : mcm.getBuiltinOverlayMap(modId);
            ModCompatConfig.ScreenEntry builtinEntry = builtin.get(key);
            if (builtinEntry != null && builtinEntry.bindings != null) {
                working.bindings = ScreenEntryBindingSession.filterInScope(
                        builtinEntry.bindings, layerId(), modId, byMod);
            } else {
                com.peldeto.controlflex.binding.BindingRegistry reg = ControlFlex.getBindingRegistry();
                working.bindings = ScreenEntryBindingSession.snapshotInScope(
                        layerId(), modId, byMod,
                        (id, l) -> reg == null ? null : reg.getGlobalLayerBinding(id, l));
            }
        } else {
            // Existing user bindings are narrowed to this layer's scope.
            working.bindings = ScreenEntryBindingSession.filterInScope(
                    working.bindings, layerId(), modId, byMod);
        }
        // Stripping runs only when at least one side is DISABLED. The other side is passed as
        // INDEPENDENT.
        if (disabledL || disabledR) {
            ScreenEntryBindingSession.stripOccupiedSides(
                    working.bindings,
                    disabledL ? "DISABLED" : "INDEPENDENT",
                    disabledR ? "DISABLED" : "INDEPENDENT");
        }
        // Working copy of the user overrides stored for this screen.
        workingOverride = new LinkedHashMap<>(
                mcm.getUserScreenOverrideStore().mapFor(!screenTab, key));
        // Parking runs after seeding and stripping, so each park reflects the bindings the session
        // actually starts with.
        parkedLeft = ScreenEntryBindingSession.parkSide(working.bindings, true);
        parkedRight = ScreenEntryBindingSession.parkSide(working.bindings, false);
    }

    /**
     * For example, a user stick whose behaviour is "DEFAULT" or null yields the inherited entry,
     * as does a null user stick. Any other behaviour, such as "DISABLED", returns the user entry
     * itself.
     */
    private static ModCompatConfig.StickModeEntry effectiveStick(ModCompatConfig.StickModeEntry user,
                                                                 ModCompatConfig.StickModeEntry inherited) {
        if (user != null && user.behavior != null
                && !"DEFAULT".equals(user.behavior)) {
            return user;
        }
        return inherited;
    }

    private static boolean isVirtualMouse(ModCompatConfig.StickModeEntry stick) {
        return stick != null && "VIRTUAL_MOUSE".equals(stick.behavior);
    }

    /**
     * The layer id scopes every binding lookup, filter and dynamic-action query on this page.
     */
    private String layerId() {
        return screenTab ? "gui" : "overlay";
    }

    /**
     * Any Throwable from the manager becomes an empty map, so the table and binding seeding still
     * work without dynamic actions.
     */
    private java.util.Map<String, java.util.List<String>> dynamicByModMap() {
        try {
            return com.peldeto.controlflex.compat.ModCompatManager.getInstance()
                    .getDynamicActionsGroupedByMod(layerId());
        } catch (Throwable ignored) {
            return java.util.Map.of();
        }
    }

    /** Vertical space above the tab body: cursor row, wheel row and tab bar. */
    private int topReserve() {
        return 72;
    }

    private int tabBarY() {
        return contentY + 2 + CURSOR_ROW_H + WHEEL_ROW_H;
    }

    /**
     * Example: contentW 300 with 3 tabs gives (300 − 24 − 8) / 3 = 89. After two tabs x is
     * contentX + 12 + 2 × 93 = contentX + 198, so the last tab takes 288 − 198 = 90 and absorbs
     * the remainder.
     */
    private int tabWidth() {
        // Screen entries expose an extra menu tab.
        int tabs = visibleTabCount();
        return (contentW - 2 * MARGIN - TAB_GAP * (tabs - 1)) / tabs;
    }

    private int visibleTabCount() {
        return screenTab ? 3 : 2;
    }

    /**
     * init runs again whenever the window is resized, so the more-menu button is removed and
     * re-added to avoid stacking duplicates. Preview returns before the button is created, which
     * is why the overlay code checks it for null.
     */
    @Override
    protected void init() {
        super.init();
        if (working == null) {
            // Requested entry no longer exists: bail to the list instead of an editor with no entry.
            ControlFlexLogger.logWarning("[EntryConfig] no screen entry for " + modId + " / " + key
                    + " (screenTab=" + screenTab + "), returning to list");
            com.peldeto.controlflex.compat.MCCompat.setScreen(minecraft, parentScreen);
            return;
        }
        computeScale();
        if (preview) return;
        if (moreMenuButton != null) {
            removeWidget(moreMenuButton);
        }
        // Placed 40 units in from the right edge of the scaled width, near the top. The menu opens
        // at the button's bottom-right corner.
        moreMenuButton = new MoreMenuButton(scaledWidth() - 30 - 10, 4,
                () -> moreMenuHandler.isOpen(), open -> {
                    if (open) moreMenuHandler.open();
                    else moreMenuHandler.close();
                });
        addRenderableWidget(moreMenuButton);
    }

    // -- Class-name title over the mod name back header --

    @Override protected String backLabel() {
        return resolveModDisplayName();
    }

    /**
     * Example: "a.b.Foo" gives "Foo". A key with no dot, or one ending in a dot such as "a.b.", is
     * shown whole.
     */
    @Override protected String panelTitle() {
        // Class name = last FQN segment: never the full dotted path.
        int dot = key.lastIndexOf('.');
        return (dot >= 0 && dot < key.length() - 1) ? key.substring(dot + 1) : key;
    }

    /** Uses the pushed display name first, then the global catalog: never a raw mod id when metadata exists. */
    private String resolveModDisplayName() {
        if (modDisplayName != null && !modDisplayName.isBlank()) return modDisplayName;
        var mod = com.peldeto.controlflex.compat.ModCatalog.getInstance().get(modId);
        if (mod != null && mod.displayName() != null && !mod.displayName().isEmpty()) return mod.displayName();
        return modId;
    }

    @Override protected boolean renderBackHeader(net.minecraft.client.gui.GuiGraphicsExtractor g,
                                             String leftLabel, String title, int sMouseX, int sMouseY) {
        // The base header is drawn first, so the preview tag is painted on top of it at the right
        // edge.
        boolean hoveredBack = super.renderBackHeader(g, leftLabel, title, sMouseX, sMouseY);
        if (preview) {
            GuiHelper.drawPreviewTag(g, net.minecraft.client.Minecraft.getInstance().font,
                    scaledWidth() - 10, headerTextY());
        }
        return hoveredBack;
    }

    /**
     * Draws the cursor row, the wheel row, the tab bar and the active body. Along the way it
     * records the hit rectangles and bodyH that the input handlers and the stick editor read.
     */
    @Override
    protected void renderContent(net.minecraft.client.gui.GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        if (working == null) return; // init bailed: list content area stays empty
        var font = net.minecraft.client.Minecraft.getInstance().font;

        // Cursor-style row.
        int rowX = contentX + MARGIN;
        int rowY = contentY + 2;
        // Yellow setting-name label.
        int cursorLabelClr = 0xFFFFFF55;
        String label = net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.cursor_style");
        g.text(font, label, rowX, rowY + 4, cursorLabelClr);
        if (preview) {
            g.text(font, cursorStyleLabel(), rowX + font.width(label) + CURSOR_NAME_PAD, rowY + 4, 0xFFFFFFFF);
        } else {
            // The cycle starts after the label plus padding and has a fixed width, so the arrows
            // stay in place whatever style is shown.
            int cycleLeft = rowX + font.width(label) + CURSOR_NAME_PAD;
            int cycleRight = cycleLeft + cursorStyleCycleWidth(font);
            renderCursorStyleCycle(g, font, cycleLeft, cycleRight, rowY);
        }

        renderWheelRepeatRow(g, font, rowX, rowY + CURSOR_ROW_H, sMouseX, sMouseY);

        renderTabBar(g, font, sMouseX, sMouseY);
        // The footer is reserved except on the menu tab and in preview.
        int footer = (!preview && currentTab != TAB_MENU) ? 24 : 0;
        // Example: contentH 200 on the layer tab gives 200 − 72 − 24 + 15 = 119. On the menu tab,
        // or in preview, the footer is 0 and the result is 143.
        int editorH = contentH - topReserve() - footer + 15;
        // Cached for StickEntryEditor.Host.contentH, so the stick editor lays out against the same
        // clipped height on later calls.
        bodyH = editorH;
        // Clip the tab body to the content region so scrolled content never draws over the tab strip (popups stay unclipped overlays).
        int bodyTop = contentY + topReserve();
        scaledLayout.enableScaledScissor(g, contentX, bodyTop, contentW, editorH);
        if (currentTab == TAB_LAYER) {
            bindingTable.setBounds(contentX + MARGIN, bodyTop, contentW - 2 * MARGIN, editorH);
            bindingTable.render(g, sMouseX, sMouseY);
        } else if (currentTab == TAB_MENU) {
            ensureMenuEditor();
            if (menuEditor != null) {
                menuEditor.setBounds(contentX + MARGIN, bodyTop, contentW - 2 * MARGIN, editorH);
                menuEditor.render(g, font, sMouseX, sMouseY);
            }
        } else {
            // The stick editor receives the full scaled screen size so its popups can extend past
            // the clipped body.
            editor.render(g, sMouseX, sMouseY, scaledWidth(), scaledHeight());
        }
        // Ends the body scissor before the overlays are drawn, so the footer, menus and modal are
        // not clipped.
        g.disableScissor();
    }

    /** Tab strip between the controls and the editor. */
    private void renderTabBar(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, int mx, int my) {
        int x = contentX + MARGIN;
        int y = tabBarY();
        int w = tabWidth();
        // Last tab soaks up the rounding remainder so the strip spans the content width with no gap.
        int right = contentX + contentW - MARGIN;
        int tabs = visibleTabCount();
        for (int t = 0; t < tabs; t++) {
            // Only the last tab may grow, and Math.max keeps it at least as wide as the others.
            int tw = (t == tabs - 1) ? Math.max(w, right - x) : w;
            boolean active = t == currentTab;
            boolean hovered = mx >= x && mx < x + tw && my >= y && my < y + TAB_H;
            GuiHelper.fillEntryCard(g, x, y, tw, TAB_H, active || hovered);
            // Only the active label is the accent; hover bumps grey to light, idle stays dim grey (hover never reads as selection).
            String label = tabLabel(t);
            // Fit one line into the tab so a long label can't shift the centred text off the frame border.
            int maxW = Math.max(8, tw - 8);
            // Clipped to the tab width minus 8, with a floor of 8 units for very narrow tabs.
            String clipped = font.plainSubstrByWidth(label, maxW);
            int tabLabelClr = active ? 0xFF55AAFF
                    : (hovered ? 0xFFCCCCCC : 0xFFAAAAAA);
            g.centeredText(font, clipped, x + tw / 2, y + 6, tabLabelClr);
            x += tw + TAB_GAP;
        }
    }

    /** Overlays have no menu tab. */
    private String tabLabel(int tab) {
        if (tab == TAB_STICKS) {
            return net.minecraft.client.resources.language.I18n.get(screenTab
                    ? "controlflex.mod_adapt.tab_stick_mode_screen"
                    : "controlflex.mod_adapt.tab_stick_mode_overlay");
        }
        if (tab == TAB_MENU) {
            return net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.tab_menu");
        }
        return net.minecraft.client.resources.language.I18n.get(screenTab
                ? "controlflex.mod_adapt.tab_layer_mapping_screen"
                : "controlflex.mod_adapt.tab_layer_mapping_overlay");
    }

    /**
     * The dirty state is recomputed every frame, so the footer hint switches between saved and
     * unsaved as soon as the draft changes.
     */
    @Override
    protected void renderOverlays(net.minecraft.client.gui.GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        if (working != null) {
            boolean dirty = isDirty();
            String hint = net.minecraft.client.resources.language.I18n.get(
                    dirty ? "controlflex.mod_adapt.unsaved" : "controlflex.mod_adapt.saved");
            editor.renderFooter(g, sMouseX, sMouseY, scaledWidth(), scaledHeight(),
                    hint, dirty ? 0xFFC7A96B : 0xFF4F4F58);
        }
        // More-menu (Reset/Disable/Delete) overlay.
        if (!preview && moreMenuButton != null) {
            // The items are rebuilt every frame, so the Enable/Disable label and the Reset
            // availability follow the current draft.
            moreMenuHandler.setItems(buildMoreMenuItems());
            moreMenuHandler.setMenuPosition(
                    moreMenuButton.getX() + moreMenuButton.getWidth(),
                    moreMenuButton.getY() + moreMenuButton.getHeight());
            moreMenuHandler.extractRenderState(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }
        // Confirm modal draws after the more-menu so it sits above it.
        if (confirmModal.isOpen()) {
            confirmModal.render(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }
        // Transient key-capture feedback.
        if (System.currentTimeMillis() < captureToastUntilMs && captureToast != null) {
            net.minecraft.client.gui.Font font = minecraft.font;
            int padX = 10;
            int padY = 4;
            int boxW = font.width(captureToast) + padX * 2;
            int boxH = font.lineHeight + padY * 2;
            int hx = scaledWidth() / 2 - boxW / 2;
            int cy = scaledHeight() - 4 - boxH;
            // Dark toast box with orange top and bottom rules.
            g.pose().pushMatrix();
            g.pose().translate(0f, 0f);
            g.fill(hx, cy, hx + boxW, cy + boxH, 0xE0222218);
            g.fill(hx, cy, hx + boxW, cy + 1, 0xFFAA6633);
            g.fill(hx, cy + boxH - 1, hx + boxW, cy + boxH, 0xFFAA6633);
            g.text(font, captureToast, hx + padX, cy + padY, 0xFFFFCC88, false);
            g.pose().popMatrix();
        }
    }

    /**
     * Hit-test priority: the confirm modal, the open more-menu, the back header, the cursor
     * arrows, the wheel row, the tabs, the editor footer, then the active tab body. Each step
     * returns as soon as it consumes the click.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        computeScale();
        double sx = unscaleX(event.x());
        double sy = unscaleY(event.y());
        int button = event.button();

        // Confirm modal owns focus.
        if (confirmModal.isOpen()) {
            // While the modal is open every click is consumed, including clicks outside it.
            confirmModal.handleClick(sx, sy, button);
            return true;
        }
        if (moreMenuHandler.isOpen()) {
            moreMenuHandler.handleClick(sx, sy);
            return true;
        }
        // The back header is tried even in preview. The cursor and wheel handlers are skipped in
        // preview so the draft stays unchanged.
        if (button == 1 && handleBackClick(sx, sy)) return true;

        if (!preview && button == 1 && handleCursorStyleClick(sx, sy)) return true;
        if (!preview && button == 1 && handleWheelRepeatClick(sx, sy)) return true;
        if (button == 1 && handleTabClick(sx, sy)) return true;

        if (button == 1) {
            // Footer (Reset Bindings/Save/Cancel) + its shared dropdown keep priority before pane hit tests.
            if (editor.mouseClickedFooter(sx, sy)) return true;
            if (currentTab == TAB_LAYER) {
                return bindingTable.mouseClicked(sx, sy) || super.mouseClicked(event, doubleClick);
            }
            if (currentTab == TAB_MENU) {
                ensureMenuEditor();
                return (menuEditor != null && menuEditor.mouseClicked(sx, sy, button))
                        || super.mouseClicked(event, doubleClick);
            }
            // Stick tab: editor owns slot / dropdown / binding-button clicks.
            return editor.mouseClicked(sx, sy) || super.mouseClicked(event, doubleClick);
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Tab click: switch on hit, {@code false} otherwise (falls through). Swapping
     * tabs rebuilds the body, so transient overlays/scroll are reset.
     */
    private boolean handleTabClick(double sx, double sy) {
        int x = contentX + MARGIN;
        int y = tabBarY();
        int w = tabWidth();
        int right = contentX + contentW - MARGIN;
        int tabs = visibleTabCount();
        // A y outside the strip rejects the click before the per-tab x loop runs.
        if (sy < y || sy >= y + TAB_H) return false;
        for (int t = 0; t < tabs; t++) {
            int tw = (t == tabs - 1) ? Math.max(w, right - x) : w;
            if (sx >= x && sx < x + tw) {
                if (currentTab != t) {
                    currentTab = t;
                    editor.closeDropdowns();
                    editor.resetScroll();
                    bindingTable.resetScroll();
                }
                return true;
            }
            x += tw + TAB_GAP;
        }
        return false;
    }

    /**
     * A back click goes through requestClose, so unsaved changes still get the save prompt.
     */
    @Override protected boolean handleBackClick(double sx, double sy) {
        if (!isBackHovered(sx, sy)) return false;
        requestClose();
        return true;
    }

    /**
     * ESC is never passed to the capture handler here. Any other key goes to an active capture
     * first; if the capture declines it, the key falls through to the default handling.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // 1. Active key-capture takes the key first.
        if (!preview && captureHandler.isCapturing() && keyCode != InputConstants.KEY_ESCAPE) {
            if (captureHandler.handleKeyPressed(keyCode)) return true;
        }
        // 2. ESC layering.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            if (confirmModal.isOpen()) {
                confirmModal.close();
                return true;
            }
            if (moreMenuHandler.isOpen()) {
                moreMenuHandler.close();
                return true;
            }
            if (!preview && captureHandler.handleEscape()) return true;
            if (editor.closeDropdowns()) return true;
            requestClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        // Capture ticking is skipped in preview, where no capture can start.
        if (!preview) captureHandler.tick();
        super.tick();
    }

    /** Dirty? open the save-before-leave confirm, else close immediately. */
    private void requestClose() {
        editor.closeDropdowns();
        if (preview) {
            back();
            return;
        }
        if (isDirty()) {
            confirmModal.openWithSave(
                    net.minecraft.client.resources.language.I18n.get("controlflex.mod_detail.dirty_confirm"),
                    net.minecraft.client.resources.language.I18n.get("controlflex.mod_detail.dirty_keep"),
                    net.minecraft.client.resources.language.I18n.get("controlflex.mod_detail.dirty_save_exit"),
                    net.minecraft.client.resources.language.I18n.get("controlflex.mod_detail.dirty_discard"),
                    java.util.List.of(net.minecraft.client.resources.language.I18n.get("controlflex.mod_detail.dirty_body")),
                    this::saveEntry,
                    this::back);
        } else {
            back();
        }
    }

    // -- Cursor-style cycle --

    /** Draws the {@code < name >} cycle and records the arrow hit areas. */
    private void renderCursorStyleCycle(net.minecraft.client.gui.GuiGraphicsExtractor g,
                                        net.minecraft.client.gui.Font font,
                                        int cycleLeft, int cycleRight, int rowY) {
        int btnY = rowY + 2;
        cursorStylePrevX = cycleLeft;
        // The next arrow sits at the right end of the cycle but never less than arrow width + 8
        // from the previous arrow. For example, a cycle from 100 to 110 puts it at 122 rather than
        // 96.
        cursorStyleNextX = Math.max(cycleLeft + CURSOR_ARROW_W + 8, cycleRight - CURSOR_ARROW_W);
        cursorStyleBtnY = btnY;
        int nameX = cursorStylePrevX + CURSOR_ARROW_W + 4;
        int nameW = Math.max(8, cursorStyleNextX - nameX - 4);

        g.fill(cursorStylePrevX, btnY, cursorStylePrevX + CURSOR_ARROW_W, btnY + CURSOR_ARROW_H, 0xFF444444);
        g.text(font, "<", cursorStylePrevX + 3, btnY + 1, 0xFFCCCCCC);

        String styleName = cursorStyleLabel();
        int textW = font.width(styleName);
        g.text(font, styleName, nameX + (nameW - textW) / 2, btnY + 1, 0xFFFFFFFF);

        g.fill(cursorStyleNextX, btnY, cursorStyleNextX + CURSOR_ARROW_W, btnY + CURSOR_ARROW_H, 0xFF444444);
        g.text(font, ">", cursorStyleNextX + 3, btnY + 1, 0xFFCCCCCC);
    }

    /** Fixed cycle width sized to the longest localized style label, so switching never shifts layout. */
    private static int cursorStyleCycleWidth(net.minecraft.client.gui.Font font) {
        int maxLabel = font.width(net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.behavior_default"));
        maxLabel = Math.max(maxLabel, font.width(net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.cursor_system")));
        maxLabel = Math.max(maxLabel, font.width(net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.cursor_bedrock")));
        maxLabel = Math.max(maxLabel, font.width(net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.cursor_hand")));
        return 18 + maxLabel + CURSOR_NAME_PAD + 4 + CURSOR_ARROW_W;
    }

    /**
     * Lays the row out from right to left: the reset button at the right content edge, the value
     * text before it, and the slider filling the space between the label and the value, at least
     * 40 units wide. The rectangles are stored for the click and drag handlers.
     */
    private void renderWheelRepeatRow(net.minecraft.client.gui.GuiGraphicsExtractor g,
                                      net.minecraft.client.gui.Font font,
                                      int rowX, int rowY, int mx, int my) {
        boolean overridden = working.virtualWheelRepeatMs != null;
        // An override shows its own value. Otherwise the global client setting is shown with the
        // inherit wording.
        int eff = overridden ? working.virtualWheelRepeatMs : globalWheelRepeatMs();
        boolean editable = !preview;

        String label = net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.screen_wheel_repeat");
        String valueText = overridden
                ? net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.screen_wheel_repeat_value", eff)
                : net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.screen_wheel_repeat_inherit", eff);

        String resetLabel = "\u21bb " + net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.filter.reset");
        // Fixed 18px height; width follows the label (+16 padding) and is never narrower than it is tall.
        int resetH = 18;
        int resetW = Math.max(resetH, font.width(resetLabel) + 16);
        int resetX = contentX + contentW - MARGIN - resetW;
        int resetY = rowY + (WHEEL_ROW_H - resetH) / 2;

        int labelW = font.width(label);
        int valueRight = resetX - WHEEL_RESET_PAD_X;
        int valueX = valueRight - font.width(valueText);
        int sliderX = rowX + labelW + 12;
        // Example: label 60 wide at rowX 20 puts the slider at 92. If the value text starts at
        // 250, the width is 250 − 8 − 92 = 150. A cramped row still gets 40 units, even if it
        // overlaps the value.
        int sliderW = Math.max(40, valueX - WHEEL_RESET_PAD_X - sliderX);

        wheelSliderX = sliderX;
        wheelSliderY = rowY + 5;
        wheelSliderW = sliderW;
        wheelResetX = resetX;
        wheelResetY = resetY;
        wheelResetW = resetW;
        wheelResetH = resetH;

        g.text(font, label, rowX, rowY + (WHEEL_ROW_H - font.lineHeight) / 2, 0xFFFFFF55);
        // Clamped to the 10..500 track only for drawing. A stored value outside that range is not
        // changed here.
        int sliderVal = Math.max(10, Math.min(500, eff));
        GuiHelper.drawSlider(g, wheelSliderX, wheelSliderY, wheelSliderW,
                sliderVal,
                10.0F,
                500.0F,
                !editable || !overridden);
        g.text(font, valueText, valueX, rowY + (WHEEL_ROW_H - font.lineHeight) / 2,
                overridden ? 0xFFCCCCCC : 0xFF888888);

        // Muted reset button; it dims when there is no override to clear.
        boolean inactive = !editable || !overridden;
        var resetHover = !inactive
                && GuiHelper.isMouseInRect(wheelResetX, wheelResetY, wheelResetW, wheelResetH, mx, my);
        int fill = inactive ? 0xFF16171C : (resetHover ? 0xFF32333A : 0xFF26272C);
        int border = inactive ? 0xFF22232A : 0xFF3A3B44;
        GuiHelper.drawRoundedFillWithBorder(g, wheelResetX, wheelResetY, wheelResetW, wheelResetH,
                0, fill, border, 1);
        int rtw = font.width(resetLabel);
        g.text(font, resetLabel, wheelResetX + (wheelResetW - rtw) / 2,
                wheelResetY + (wheelResetH - font.lineHeight) / 2,
                inactive ? 0xFF555555 : 0xFFCCCCCC);
    }

    /**
     * Falls back to 200 when there is no template manager or no stored value, then clamps to
     * 50..1000. For example, 1500 becomes 1000 and 20 becomes 50.
     */
    private int globalWheelRepeatMs() {
        var tm = com.peldeto.controlflex.ControlFlex.getTemplateManager();
        int v = tm != null ? tm.getClientConfigInt("virtualWheelRepeatMs", 200) : 200;
        return Math.max(50, Math.min(1000, v));
    }

    /**
     * The bounds are inclusive on both edges and use the positions recorded during the last
     * render. A click before the first frame tests against zeros.
     */
    private boolean handleCursorStyleClick(double sx, double sy) {
        if (working == null) return false;
        if (sx >= cursorStylePrevX && sx <= cursorStylePrevX + CURSOR_ARROW_W
                && sy >= cursorStyleBtnY && sy <= cursorStyleBtnY + CURSOR_ARROW_H) {
            cycleCursorStyle(-1);
            return true;
        }
        if (sx >= cursorStyleNextX && sx <= cursorStyleNextX + CURSOR_ARROW_W
                && sy >= cursorStyleBtnY && sy <= cursorStyleBtnY + CURSOR_ARROW_H) {
            cycleCursorStyle(1);
            return true;
        }
        return false;
    }

    /**
     * Interpolate the wheel-repeat value from a click/drag x over the 10..500 ms track,
     * then normalize it to the allowed config range.
     */
    private void setWheelRepeatFromSlider(int mx) {
        float pct = GuiHelper.horizontalSliderRatio(mx, wheelSliderX, wheelSliderW);
        int raw = Math.round(10.0F + pct * 490.0F);
        working.virtualWheelRepeatMs = ModCompatConfig.normalizeVirtualWheelRepeatMs(raw);
    }

    /**
     * A reset click sets the override back to null, so the global value is inherited again. The
     * click is consumed even when there is no override, so it does not fall through to the slider
     * or tabs.
     */
    private boolean handleWheelRepeatClick(double sx, double sy) {
        if (working == null) return false;
        if (sx >= wheelResetX && sx < wheelResetX + wheelResetW
                && sy >= wheelResetY && sy < wheelResetY + wheelResetH) {
            if (working.virtualWheelRepeatMs != null) {
                working.virtualWheelRepeatMs = null;
            }
            return true;
        }
        if (GuiHelper.isHorizontalSliderHit((int) sx, (int) sy, wheelSliderY, wheelSliderX, wheelSliderW, WHEEL_SLIDER_H)) {
            setWheelRepeatFromSlider((int) sx);
            return true;
        }
        return false;
    }

    /**
     * An open modal or more-menu swallows drags, so the slider cannot move behind them.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        computeScale();
        double sx = unscaleX(event.x());
        double sy = unscaleY(event.y());
        if (confirmModal.isOpen() || moreMenuHandler.isOpen()) return true;
        // Only the wheel-repeat slider tracks a drag; others defer to the default.
        if (!preview && event.button() == 1
                && GuiHelper.isHorizontalSliderHit((int) sx, (int) sy,
                        wheelSliderY, wheelSliderX, wheelSliderW, WHEEL_SLIDER_H)) {
            setWheelRepeatFromSlider((int) sx);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Null maps to 0 (default), "system" to 1, "bedrock" to 2, and any other non-null string to 3,
     * which is shown and cycled as hand.
     */
    private int cursorStyleIndex() {
        if (working == null || working.cursorStyle == null) return 0;
        if ("system".equals(working.cursorStyle)) return 1;
        if ("bedrock".equals(working.cursorStyle)) return 2;
        return 3;
    }

    private String cursorStyleLabel() {
        return switch (cursorStyleIndex()) {
            case 1 -> net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.cursor_system");
            case 2 -> net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.cursor_bedrock");
            case 3 -> net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.cursor_hand");
            default -> net.minecraft.client.resources.language.I18n.get("controlflex.mod_adapt.behavior_default");
        };
    }

    /**
     * Adding 4 before the modulo keeps the index non-negative. From 0 with dir −1: (0 − 1 + 4) % 4
     * = 3. From 0 with dir +1 the index is 1; without system-cursor support it skips on to 2.
     * Index 0 stores null, so the default style is saved as an absent field.
     */
    private void cycleCursorStyle(int dir) {
        int idx = (cursorStyleIndex() + dir + 4) % 4;
        // Skip the system cursor on unsupported platforms (index 1).
        if (idx == 1 && !CursorController.isSystemCursorSupported()) {
            idx = (idx + dir + 4) % 4;
        }
        working.cursorStyle = idx == 1 ? "system"
                : idx == 2 ? "bedrock"
                : idx == 3 ? "hand" : null;
    }

    // -- Scroll --

    @Override protected boolean onScrollContent(double sx, double sy, double delta) {
        // Swallow body scroll while the confirm modal is open.
        if (confirmModal.isOpen()) return true;
        if (working == null) return true; // init bailed: nothing to scroll
        if (currentTab == TAB_LAYER) return bindingTable.onScroll(delta);
        if (currentTab == TAB_MENU) {
            ensureMenuEditor();
            return menuEditor != null && menuEditor.mouseScrolled(sx, sy, delta);
        }
        editor.onScrollContent(delta);
        return true;
    }

    // -- Save / lifecycle --

    private void resetLayerMapping() {
        if (preview || working == null) return;
        // Any pending capture is cancelled first so it cannot write into bindings that are about
        // to be replaced.
        captureHandler.clearCapture();
        if (working.bindings == null) {
            working.bindings = new java.util.LinkedHashMap<>();
        }
        java.util.List<String> restoredInScope = new java.util.ArrayList<>();
        BindingRegistry reg = ControlFlex.getBindingRegistry();
        for (ScreenBindingTable.VisibleAction row : bindingTable.allLayoutActions()) {
            if (row.otherMod()) {
                workingOverride.remove(row.actionId());
                continue;
            }
            ActionBinding g = reg == null ? null : reg.getGlobalLayerBinding(row.actionId(), layerId());
            working.bindings.put(row.actionId(), g == null ? "" : g.serialize());
            restoredInScope.add(row.actionId());
        }
        parkedLeft = ScreenEntryBindingSession.parkSide(working.bindings, true);
        parkedRight = ScreenEntryBindingSession.parkSide(working.bindings, false);
        ScreenEntryBindingSession.stripOccupiedSides(
                working.bindings,
                ScreenEntryBindingSession.behaviorOrIndependent(working.leftStick),
                ScreenEntryBindingSession.behaviorOrIndependent(working.rightStick),
                restoredInScope);
    }

    /** Saves the whole entry and the user overrides, then returns to the parent screen. */
    private boolean saveEntry() {
        if (working == null) return false;
        if (working.bindings != null) {
            ScreenEntryBindingSession.stripOccupiedSides(
                    working.bindings,
                    ScreenEntryBindingSession.behaviorOrIndependent(working.leftStick),
                    ScreenEntryBindingSession.behaviorOrIndependent(working.rightStick));
        }
        // Runs after the strip, because the strip reads the stick behaviours before DEFAULT sticks
        // are set to null.
        normalizeForSave();
        syncMenusFromDisk();
        CompatWriter writer = new CompatWriter();
        boolean ok;
        // When the draft should not exist as a user key, a key that is already absent counts as
        // success without any write.
        if (EffectiveCompatRows.shouldStripUserKey(userCreated, working)) {
            Map<String, ModCompatConfig.ScreenEntry> user = screenTab
                    ? ModCompatManager.getInstance().getUserScreenMap(modId)
                    : ModCompatManager.getInstance().getUserOverlayMap(modId);
            ok = !user.containsKey(key) || writer.removeScreenKey(modId, key, screenTab);
        } else {
            ok = writer.saveScreenEntry(modId, key, working, screenTab);
        }
        // On failure the draft, snapshot and screen stay as they are, so the footer still shows
        // unsaved and the user can retry or discard.
        if (!ok) {
            // Keep the editor open and the unsaved state visible; the draft stays in memory for retry/discard.
            editor.setFailureMessage(net.minecraft.client.resources.language.I18n.get(
                    "controlflex.mod_adapt.screen_save_failed"));
            return false;
        }

        // The override store replaces this key's whole map with the working copy, so overrides
        // removed in the editor disappear on disk too.
        com.peldeto.controlflex.compat.UserScreenOverrideStore store =
                ModCompatManager.getInstance().getUserScreenOverrideStore();
        store.replaceFqn(!screenTab, key, workingOverride);
        store.save();
        ModCompatManager.getInstance().reloadUserConfig(modId);
        back();
        return true;
    }

    /** Merge the live on-disk menus into the outgoing row right before CompatWriter wholesale-replaces the key. */
    private void syncMenusFromDisk() {
        if (working == null) return;
        Map<String, ModCompatConfig.ScreenEntry> user = screenTab
                ? ModCompatManager.getInstance().getUserScreenMap(modId)
                : ModCompatManager.getInstance().getUserOverlayMap(modId);
        ModCompatConfig.ScreenEntry fresh = user.get(key);
        working.menus = (fresh != null && fresh.menus != null) ? new ArrayList<>(fresh.menus) : null;
    }

    /** Drops DEFAULT stick modes so the saved row stays sparse. */
    private void normalizeForSave() {
        if (working.leftStick != null && "DEFAULT".equals(working.leftStick.behavior)) {
            working.leftStick = null;
        }
        if (working.rightStick != null && "DEFAULT".equals(working.rightStick.behavior)) {
            working.rightStick = null;
        }
    }

    /**
     * Reset is enabled unless the draft is presence-only, Enable/Disable is always enabled, and
     * Delete is enabled only for user-created entries.
     */
    private java.util.List<MoreMenuItem> buildMoreMenuItems() {
        boolean disabled = working != null && working.disabled;
        return java.util.List.of(
                new MoreMenuItem(
                        net.minecraft.client.resources.language.I18n.get(entryMenuKey("reset")),
                        !EffectiveCompatRows.isPresenceOnly(working),
                        this::resetEntry),
                new MoreMenuItem(
                        net.minecraft.client.resources.language.I18n.get(entryMenuKey(disabled ? "enable" : "disable")),
                        true,
                        this::toggleDisabled),
                new MoreMenuItem(
                        net.minecraft.client.resources.language.I18n.get(entryMenuKey("delete")),
                        userCreated,
                        this::confirmDelete));
    }

    /**
     * Example: "reset" on a screen entry gives "controlflex.mod_detail.entry_menu_reset_screen",
     * and on an overlay the same key ending in "_overlay".
     */
    private String entryMenuKey(String action) {
        return "controlflex.mod_detail.entry_menu_" + action
                + (screenTab ? "_screen" : "_overlay");
    }

    /**
     * Runs without a confirmation and without looking at the draft. A user-created key is
     * rewritten as a blank entry so it stays listed, and a preset's user key is removed. On
     * success the config is reloaded and the screen left.
     */
    private void resetEntry() {
        CompatWriter writer = new CompatWriter();
        boolean ok = userCreated
                ? writer.saveScreenEntry(modId, key, new ModCompatConfig.ScreenEntry(), screenTab)
                : writer.removeScreenKey(modId, key, screenTab);
        if (!ok) {
            editor.setFailureMessage(net.minecraft.client.resources.language.I18n.get(
                    "controlflex.mod_adapt.screen_save_failed"));
            return;
        }
        ModCompatManager.getInstance().reloadUserConfig(modId);
        back();
    }

    /**
     * Flips the flag, then saves the whole draft, so any other pending edits are written too. If
     * the save fails, the flipped flag stays in the draft and the editor stays open.
     */
    private void toggleDisabled() {
        if (working == null) return;
        working.disabled = !working.disabled;
        saveEntry();
    }

    /**
     * Only the confirm action writes. It removes the user key, then this key's overrides from the
     * store, reloads and leaves. If the removal fails, the store is left unchanged.
     */
    private void confirmDelete() {
        confirmModal.open(
                net.minecraft.client.resources.language.I18n.get("controlflex.mod_detail.delete_confirm"),
                net.minecraft.client.resources.language.I18n.get("controlflex.mod_detail.delete_confirm_yes"),
                net.minecraft.client.resources.language.I18n.get("controlflex.mod_detail.delete_cancel"),
                java.util.List.of(), () -> {
                    if (!new CompatWriter().removeUserKey(modId, key)) {
                        editor.setFailureMessage(net.minecraft.client.resources.language.I18n.get(
                                "controlflex.mod_adapt.screen_save_failed"));
                        return;
                    }
                    com.peldeto.controlflex.compat.UserScreenOverrideStore store =
                            ModCompatManager.getInstance().getUserScreenOverrideStore();
                    store.removeFqn(!screenTab, key);
                    store.save();
                    ModCompatManager.getInstance().reloadUserConfig(modId);
                    back();
                });
    }

    /**
     * Every exit path ends here. The draft is discarded by simply switching back to the parent
     * screen.
     */
    private void back() {
        com.peldeto.controlflex.compat.MCCompat.setScreen(minecraft, parentScreen);
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    /**
     * Copies both the draft and the overrides, so later edits to either are detected by isDirty.
     */
    private void snapshot() {
        loadedSnapshot = copyOf(working);
        loadedOverrideSnapshot = new java.util.LinkedHashMap<>(workingOverride);
    }

    /** Field-by-field copy of the edited fields, including stick modes and bindings. */
    private ModCompatConfig.ScreenEntry copyOf(ModCompatConfig.ScreenEntry src) {
        if (src == null) return null;
        ModCompatConfig.ScreenEntry copy = new ModCompatConfig.ScreenEntry();
        copy.cursorStyle = src.cursorStyle;
        copy.virtualWheelRepeatMs = src.virtualWheelRepeatMs;
        copy.disabled = src.disabled;
        copy.leftStick = copyStick(src.leftStick);
        copy.rightStick = copyStick(src.rightStick);
        copy.bindings = src.bindings == null ? null : new LinkedHashMap<>(src.bindings);
        return copy;
    }

    private ModCompatConfig.StickModeEntry copyStick(ModCompatConfig.StickModeEntry source) {
        if (source == null) return null;
        ModCompatConfig.StickModeEntry copy = new ModCompatConfig.StickModeEntry();
        copy.behavior = source.behavior;
        copy.threshold = source.threshold;
        copy.cursorRadius = source.cursorRadius;
        copy.cursorSpeed = source.cursorSpeed;
        copy.showCursor = source.showCursor;
        copy.keepLastPosition = source.keepLastPosition;
        copy.angleBias = source.angleBias;
        return copy;
    }

    /** Compares the edited entry and overrides with the snapshot taken on open. */
    private boolean isDirty() {
        if (working == null || loadedSnapshot == null) return false;
        if (!Objects.equals(working.cursorStyle, loadedSnapshot.cursorStyle)) return true;
        if (!Objects.equals(working.virtualWheelRepeatMs, loadedSnapshot.virtualWheelRepeatMs)) return true;
        if (working.disabled != loadedSnapshot.disabled) return true;
        if (!stickEquals(working.leftStick, loadedSnapshot.leftStick)) return true;
        if (!stickEquals(working.rightStick, loadedSnapshot.rightStick)) return true;
        return ScreenEntryBindingSession.bindingsDirty(working.bindings, loadedSnapshot.bindings)
                || ScreenEntryBindingSession.bindingsDirty(workingOverride, loadedOverrideSnapshot);
    }

    /**
     * Two nulls are equal and one null is not. Float fields go through Float.compare, so a NaN
     * threshold equals itself.
     */
    private boolean stickEquals(ModCompatConfig.StickModeEntry first,
                                ModCompatConfig.StickModeEntry second) {
        if (first == null || second == null) return first == second;
        return first.behavior.equals(second.behavior)
                && Float.compare(first.threshold, second.threshold) == 0
                && first.cursorRadius == second.cursorRadius
                && Float.compare(first.cursorSpeed, second.cursorSpeed) == 0
                && first.showCursor == second.showCursor
                && first.keepLastPosition == second.keepLastPosition
                && Float.compare(first.angleBias, second.angleBias) == 0;
    }

}
