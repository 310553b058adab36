/*
 * Edits one state override entry for a mod: the state targets it applies to, the ordered list of
 * overridden actions, and an input mode for driving states. Every render pass and every click
 * first calls layout(), which reconciles the edited entry with the runtime states, recomputes
 * target conflicts and re-derives all geometry. Rendering records hit rectangles for visible rows,
 * targets and mode buttons, and mouseClicked reads them back, so each click is tested against the
 * layout of the previous frame. Clicks, scrolls and keys go to the innermost open layer first:
 * detail modal, more menu, action picker, target panel, then the base controls. Edits stay in the
 * targets and actions sets until persistCurrentTargets or saveAndClose writes them through
 * CompatWriter and reloads the mod's user config.
 */
package com.peldeto.controlflex.gui.screen;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionCategory;
import com.peldeto.controlflex.binding.ActionDispatcher;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.StateEntryRef;
import com.peldeto.controlflex.compat.CompatWriter;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.compat.StateConflictResolver;
import com.peldeto.controlflex.compat.StateConflictStore;
import com.peldeto.controlflex.compat.StateEntry;
import com.peldeto.controlflex.compat.StateEntryRefReconciler;
import com.peldeto.controlflex.compat.StateTarget;
import com.peldeto.controlflex.compat.StateTargetHistory;
import com.peldeto.controlflex.compat.StateTargetOwnership;
import com.peldeto.controlflex.compat.StateType;
import com.peldeto.controlflex.gui.menu.ActionDetailModal;
import com.peldeto.controlflex.gui.menu.MoreMenuHandler;
import com.peldeto.controlflex.gui.menu.MoreMenuItem;
import com.peldeto.controlflex.gui.menu.StateActionDetailModal;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListColumns;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListFilters;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListVkbm;
import com.peldeto.controlflex.gui.screen.actionlist.ActionTableRenderer;
import com.peldeto.controlflex.gui.tip.TipTooltip;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.ScaledGuiLayout;
import com.peldeto.controlflex.gui.util.StateTargetDisplay;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.gui.widget.MoreMenuButton;
import com.peldeto.controlflex.input.VehicleInputMode;
import com.peldeto.controlflex.util.pinyin.PinyinIndex;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StateOverrideMappingsScreen extends Screen {
    /**
     * Layer ids in table column order. The length sets how many layer columns the table renderer
     * draws, and buildConflicts scans exactly these layers.
     */
    private static final String[] LAYERS = {"main", "shift1", "shift2", "shift3", "shift4", "overlay", "gui"};
    private static final String[] LAYER_LABELS = {"MAIN", "SHIFT 1", "SHIFT 2", "SHIFT 3", "SHIFT 4", "OVERLAY", "SCREEN"};
    /**
     * Height of each action row in the table. It is also the scroll step per wheel notch and the
     * unit used to compute maxScroll.
     */
    private static final int ROW_H = 24;
    private static final int HEADER_H = 24;

    private final Screen parent;
    private final String modId;
    /**
     * The entry being edited, or null while a new entry is being created. It is not final because
     * refreshInitialRef swaps in a reconciled reference and persistCurrentTargets points it at a
     * freshly saved entry.
     */
    private StateEntryRef initialRef;
    private final boolean readOnly;
    private final String focusTarget;
    /**
     * Performs every write of this screen: update, add, reset and remove of state entries. Each
     * write's boolean result decides whether the user config is reloaded.
     */
    private final CompatWriter writer = new CompatWriter();
    private final ScaledGuiLayout scaledLayout = ScaledGuiLayout.defaults();
    /**
     * Defaults to DRIVING. Each constructor path overwrites it, either from the passed type or
     * from the reference's entry.
     */
    private StateType type = StateType.DRIVING;

    /**
     * Order of the input mode buttons from left to right. The fifth element of each modeRects
     * entry is an index into this array.
     */
    private static final VehicleInputMode[] MODE_BUTTONS = {
        VehicleInputMode.ANALOG, VehicleInputMode.EIGHT_WAY, VehicleInputMode.WASD
    };
    private VehicleInputMode inputMode = VehicleInputMode.EIGHT_WAY;
    /**
     * Each entry is {x, y, width, height, index into MODE_BUTTONS}. The list is refilled by
     * renderInputModeRow and stays empty in read-only mode, so mode clicks find nothing to hit.
     */
    private final List<int[]> modeRects = new ArrayList<>();
    private int modeRowY, modeRowH, modeHintY, modeHintH;

    /**
     * Guards the one-time seeding from initialRef. init() runs again on every resize, and without
     * this flag it would re-add targets and actions the user had already removed.
     */
    private boolean initialized;
    /**
     * Checked target patterns, in insertion order. The order decides which chips fit in the target
     * box, and LinkedHashSet keeps duplicates out when Select all is used.
     */
    private final LinkedHashSet<String> targets = new LinkedHashSet<>();
    /**
     * Overridden action ids. Their iteration order is the row order in the table.
     */
    private final LinkedHashSet<String> actions = new LinkedHashSet<>();
    private boolean targetMenuOpen;
    private boolean pickerOpen;
    /**
     * Working selection while the picker is open. It is copied into actions only when Add is
     * clicked, so Cancel or Escape leaves actions untouched.
     */
    private final LinkedHashSet<String> pickerSelected = new LinkedHashSet<>();
    private int scrollY, maxScroll;

    private final List<String> availableActions = new ArrayList<>();
    /**
     * Hit rectangles shaped {x, y, width, height, action.hashCode()}. They are rebuilt each frame
     * for visible rows only, and mouseClicked maps the hash back to an action id.
     */
    private final List<int[]> deleteRects = new ArrayList<>();
    private final List<int[]> actionRects = new ArrayList<>();
    private StateActionDetailModal modal;
    private final List<int[]> pickerRects = new ArrayList<>();
    private final List<int[]> targetRects = new ArrayList<>();
    private int targetSelectAllX, targetClearX, targetDoneX, targetDoneY;
    private int targetPanelY, targetPanelH;
    private int targetScroll, targetMaxScroll;
    private int pickerScroll, pickerMaxScroll;

    private int contentX, contentW, contentTop;
    private int bannerY, bannerH;
    /**
     * Checked targets that conflict. They drive the banner, the red chips and the shift of
     * targetBoxY in layout().
     */
    private List<String> conflictingTargets = List.of();
    /**
     * Every target shown in the panel that conflicts, with a tooltip text for each. Both are
     * replaced as immutable copies on each rebuildConflicts call.
     */
    private Set<String> optionConflicts = Set.of();
    private Map<String, String> optionConflictTips = Map.of();
    private int targetBoxY, targetBoxH, targetBoxX, targetBoxW;
    private int tableY, tableH, footerY, footerTop;
    private ActionListColumns.Layout cols;
    private final TipTooltip tipTooltip = new TipTooltip();
    private final MoreMenuHandler moreMenuHandler = new MoreMenuHandler();
    private MoreMenuButton moreMenuButton;
    private EditTextField pickerSearch;
    private int pickerSearchX, pickerSearchY, pickerSearchW, pickerSearchH;

    private String headerLabel = "";

    /**
     * Opens the screen for a new entry of the given type. The delegate sets type to DRIVING for a
     * null reference, so the assignment that follows is what actually applies the requested type.
     */
    public StateOverrideMappingsScreen(Screen parent, String modId, StateType type) {
        this(parent, modId, null, false, null);
        this.type = type;
    }

    public StateOverrideMappingsScreen(Screen parent, String modId, StateEntryRef ref) {
        this(parent, modId, ref, false, null);
    }

    /**
     * Full constructor. A null ref means a new entry is being created. With readOnly set, the
     * screen shows everything but rejects edits. focusTarget is the target highlighted in
     * read-only mode and moved to the front on the first init.
     */
    public StateOverrideMappingsScreen(Screen parent, String modId, StateEntryRef ref,
                                       boolean readOnly, String focusTarget) {
        super(Component.literal("State Override Mappings"));
        this.parent = parent;
        this.modId = modId;
        this.initialRef = ref;
        // Takes the type from the entry when one is given; a null ref falls back to DRIVING.
        this.type = ref != null ? ref.entry().type : StateType.DRIVING;
        this.readOnly = readOnly;
        this.focusTarget = focusTarget;
    }

    @Override
    protected void init() {
        scaledLayout.update(width, height);
        // Seeds the editable sets from the entry once. Class-pattern targets are skipped here,
        // because availableTargets never offers them either.
        if (!initialized && initialRef != null) {
            initialized = true;
            type = initialRef.entry().type;
            for (String target : initialRef.entry().targets) {
                if (!StateTarget.isClass(target)) targets.add(target);
            }
            // Uses the explicit override list when it is non-empty. Otherwise it takes the union
            // of action keys across all layers, e.g. main {jump, use} and gui {use, drop} give
            // jump, use, drop.
            if (!initialRef.entry().overrideActions.isEmpty()) actions.addAll(initialRef.entry().overrideActions);
            else for (Map<String, String> layer : initialRef.entry().layers.values()) actions.addAll(layer.keySet());
            // Only driving entries carry an input mode. A missing mode shows as EIGHT_WAY, which
            // is also the field's default.
            if (type == StateType.DRIVING) {
                inputMode = initialRef.entry().inputMode != null
                    ? initialRef.entry().inputMode : VehicleInputMode.EIGHT_WAY;
            }
            // Moves the focus target to the front so its chip is drawn first and is not hidden
            // behind the "+N" count. For example, [a, b, c] with focus b becomes [b, a, c].
            // Nothing changes when the focus target is not among the targets, because remove then
            // returns false.
            if (focusTarget != null && targets.remove(focusTarget)) {
                List<String> ordered = new ArrayList<>();
                ordered.add(focusTarget);
                ordered.addAll(targets);
                targets.clear();
                targets.addAll(ordered);
            }
        }

        // Rebuilds the picker's candidate actions on every init. It drops layer switches,
        // vkbm-prefixed ids, screen- or overlay-only actions, actions hidden in this mod's
        // context, and stale dynamic actions.
        availableActions.clear();
        RegisteredActionRegistry registered = RegisteredActionRegistry.getInstance();
        for (String id : BindingRegistry.getActionIds()) {
            if (ActionId.isLayerSwitch(id)
                || id.startsWith("vkbm:")
                || registered.isScreenOrOverlayOnly(id)
                || !BindingRegistry.isActionVisibleInModContext(id, modId)
                || ModCompatManager.getInstance().isStaleDynamicAction(id)) {
                continue;
            }
            availableActions.add(id);
        }
        // Plain id order. pickerRows later regroups these ids and sorts each group by localized
        // name.
        availableActions.sort(String::compareTo);
        // Creates the top-right more button with a placeholder x; each render moves it to the
        // right edge using its real width. Its toggle callback just opens or closes the shared
        // menu handler.
        moreMenuButton = new MoreMenuButton(scaledWidth() - 30 - 10, 4, () -> moreMenuHandler.isOpen(), open -> {
            if (open) moreMenuHandler.open();
            else moreMenuHandler.close();
        });
        // A new search field is created on each init, so any search field from before a resize is
        // replaced.
        pickerSearch = new EditTextField(80);
        pickerSearch.setHint(I18n.get("controlflex.key_mapping.search.placeholder"));
    }

    /**
     * Recomputes conflicts for the checked targets and for every target offered in the panel.
     * <p>A target conflicts when it has at least two parties, counting the entry being edited
     * when it is not already one of them. Checked conflicting targets feed the banner and chips;
     * all conflicting options get a tooltip listing the parties.</p>
     */
    private void rebuildConflicts() {
        StateConflictStore store = ControlFlex.getStateConflictStore();
        // Falls back to an empty store when the global one is not available, so conflict
        // resolution still runs.
        StateConflictResolver resolver = new StateConflictResolver(
            ModCompatManager.getInstance().getRuntimeStates(), store != null ? store : new StateConflictStore(null));
        // Checks the checked targets and every panel option in one pass. Checked targets that are
        // no longer offered still get a conflict result.
        LinkedHashSet<String> allTargets = new LinkedHashSet<>(targets);
        for (StateTargetHistory.HistoryEntry row : availableTargets()) {
            allTargets.add(row.target());
        }
        List<String> selected = new ArrayList<>();
        Set<String> options = new HashSet<>();
        Map<String, String> tips = new HashMap<>();
        for (String target : allTargets) {
            List<StateConflictResolver.Party> parties = resolver.partiesOf(type, target);
            boolean currentInParties = false;
            if (initialRef != null) {
                for (StateConflictResolver.Party party : parties) {
                    if (party.ref().runtimeKey().equals(initialRef.runtimeKey())) {
                        currentInParties = true;
                        break;
                    }
                }
            }
            // The edited entry counts as one extra party unless it already appears among the
            // parties. For example, one other mod's entry on a target gives 1 + 1 = 2, a conflict.
            // If the only party is the edited entry itself, the count is 1 and the target is
            // skipped.
            int count = parties.size() + (currentInParties ? 0 : 1);
            if (count < 2) continue;
            options.add(target);
            if (targets.contains(target)) selected.add(target);
            StringBuilder sb = new StringBuilder();
            sb.append(I18n.get("controlflex.state_override.conflict_option_tip"));
            for (StateConflictResolver.Party party : parties) {
                String modName = ModCompatManager.getInstance().getModDisplayName(party.ref().modId());
                sb.append('\n').append("· ").append(modName)
                    .append(" · ").append(party.ref().entry().targets.size()).append(" targets");
            }
            if (!currentInParties) {
                sb.append('\n').append("· ").append(I18n.get("controlflex.state_override.conflict_option_current"));
            }
            tips.put(target, sb.toString());
        }
        // Publishes immutable copies, so the render and click code never see a half-built result.
        this.conflictingTargets = List.copyOf(selected);
        this.optionConflicts = Set.copyOf(options);
        this.optionConflictTips = Map.copyOf(tips);
    }

    /**
     * Joins conflicting target names greedily within maxWidth and reserves room for a " +N" tail
     * for the names left out. The first name is always taken. For example, A, B and C where "A, B"
     * plus " +1" fits but "A, B, C" does not gives "A, B +1". The final string is cut to at least
     * one pixel of width.
     */
    private String conflictTargetSummary(int maxWidth) {
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (String target : conflictingTargets) {
            String name = StateTargetDisplay.name(target, type);
            String candidate = shown == 0 ? name : sb + ", " + name;
            int remaining = conflictingTargets.size() - shown - 1;
            int reserve = remaining > 0 ? font.width(" +" + remaining) : 0;
            if (shown > 0 && font.width(candidate) + reserve > maxWidth) break;
            sb.setLength(0);
            sb.append(candidate);
            shown++;
        }
        if (conflictingTargets.size() > shown) {
            sb.append(" +").append(conflictingTargets.size() - shown);
        }
        return font.plainSubstrByWidth(sb.toString(), Math.max(1, maxWidth));
    }

    /**
     * Shown instead of the conflict banner in read-only mode. It uses the same rectangle, so
     * layout() shifts the target box down for both banners.
     */
    private void renderReadOnlyBanner(GuiGraphicsExtractor g) {
        int fill = 0xFF15202B;
        int border = 0x995A7A9A;
        g.fill(contentX, bannerY, contentX + contentW, bannerY + bannerH, fill);
        GuiHelper.drawRectBorder(g, contentX, bannerY, contentW, bannerH, border);
        String text = I18n.get("controlflex.state_override.read_only_notice");
        g.text(font, font.plainSubstrByWidth(text, contentW - 20), contentX + 8, bannerY + (bannerH - font.lineHeight) / 2, 0xFFB9D4F5);
    }

    /**
     * The hover test matches the click rectangle in mouseClicked. Names get contentW - 44 of width
     * and the whole line is cut at contentW - 40, which keeps the ">" marker near the right edge
     * clear.
     */
    private void renderConflictBanner(GuiGraphicsExtractor g, int mx, int my) {
        boolean hover = mx >= contentX && mx < contentX + contentW && my >= bannerY && my < bannerY + bannerH;
        int fill = hover ? 0xFF3A1D22 : 0xFF2A1518;
        int border = hover ? 0xCCCC6666 : 0x995A2A2A;
        g.fill(contentX, bannerY, contentX + contentW, bannerY + bannerH, fill);
        GuiHelper.drawRectBorder(g, contentX, bannerY, contentW, bannerH, border);
        String names = conflictTargetSummary(contentW - 44);
        String text = I18n.get("controlflex.state_override.conflict_banner", names);
        g.text(font, font.plainSubstrByWidth(text, contentW - 40), contentX + 8,
                bannerY + (bannerH - font.lineHeight) / 2, hover ? 0xFFFFB0A8 : 0xFFE0A0A0);
        g.text(font, ">", contentX + contentW - 14,
                bannerY + (bannerH - font.lineHeight) / 2, hover ? 0xFFFFB0A8 : 0xFFCC8888);
    }

    /** 返回按钮的纵向基准坐标。 */
    private int headerBackY() {
        // Top of the back-button hit box. With a 9-pixel line height this is 8 + 4 - 1 - 6 = 5.
        return 8 + font.lineHeight / 2 - 1 - 6;
    }

    /** 标题文字左缘（与图标留有间距，互不遮挡）。 */
    private int headerLabelX() {
        return 20;
    }

    /** 标题文字右缘；宽度即为可点击区域的水平范围。 */
    private int headerBackRight() {
        return headerLabelX() + font.width(headerLabel);
    }

    /** 判定(mx,my)是否命中返回按钮/标题区域，供点击与视觉反馈共用。 */
    private boolean isBackHovered(int mx, int my) {
        int by = headerBackY();
        // The same box that drawBackHeader fills on hover. It spans from x = 2 to two pixels past
        // the label's right edge, and from two pixels above the base y to 14 below it.
        return mx >= 2 && mx < headerBackRight() + 2 && my >= by - 2 && my < by + 14;
    }

    /** 绘制 < 返回箭头与标题；悬停时高亮背景与箭头。 */
    private void drawBackHeader(GuiGraphicsExtractor g, int mx, int my) {
        int by = headerBackY();
        int ty = 8;
        boolean hover = isBackHovered(mx, my);
        if (hover) g.fill(2, by - 2, headerBackRight() + 2, by + 14, 0x40FFFFFF);
        int color = hover ? 0xFF55AAFF : 0xFFCCCCCC;
        // Draws the "<" arrow from 1-pixel fills: an 8-pixel horizontal shaft and two 3-step
        // diagonals that leave its left end.
        int ax = 6, ay = by + 6;
        g.fill(ax, ay, ax + 8, ay + 1, color);
        g.fill(ax, ay, ax + 1, ay + 1, color);
        for (int i = 1; i <= 3; i++) {
            g.fill(ax + i, ay - i, ax + i + 1, ay - i + 1, color);
            g.fill(ax + i, ay + i, ax + i + 1, ay + i + 1, color);
        }
        g.text(font, headerLabel, headerLabelX(), ty, 0xFFDDDDDD);
    }

    /**
     * Logical size after UI scaling. All layout and hit testing use these values, not the raw
     * width and height.
     */
    private int scaledWidth() { return scaledLayout.scaledWidth(); }
    private int scaledHeight() { return scaledLayout.scaledHeight(); }
    private float uiScale() { return scaledLayout.getUiScale(); }

    /**
     * Re-resolves the edited entry against the current runtime states. It keeps the old reference
     * when the reconciler returns the same object or an entry with the same runtime key. Otherwise
     * it adopts the new entry and, for driving states, reloads its input mode, dropping any
     * unsaved mode choice; targets and actions are left as they are.
     */
    private void refreshInitialRef() {
        if (initialRef == null) return;
        StateEntryRef previous = initialRef;
        StateEntryRef next = StateEntryRefReconciler.reconcile(modId, previous,
                ModCompatManager.getInstance().getRuntimeStates());
        if (next == previous || next.runtimeKey().equals(previous.runtimeKey())) return;
        initialRef = next;
        if (type == StateType.DRIVING) {
            inputMode = next.entry().inputMode != null ? next.entry().inputMode : VehicleInputMode.EIGHT_WAY;
        }
    }

    /**
     * Runs at the start of each render and click so hit tests use the same geometry that was
     * drawn. refreshInitialRef comes first because rebuildConflicts compares parties against
     * initialRef's runtime key.
     */
    private void layout() {
        refreshInitialRef();
        scaledLayout.update(width, height);
        contentX = 10;
        contentW = scaledWidth() - 20;
        contentTop = 34;
        // rebuildConflicts() always runs (not just for banner): it also marks
        // conflicting checkboxes inside the target panel.
        rebuildConflicts();
        bannerY = contentTop;
        bannerH = 22;
        targetBoxY = contentTop + 12;
        // A banner appears in read-only mode or when checked targets conflict. The target box then
        // moves below it instead of sitting 12 pixels under the title bar.
        if (readOnly || !conflictingTargets.isEmpty()) {
            targetBoxY = bannerY + bannerH + 10;
        }
        targetBoxH = 22;
        // The target box starts 12 pixels after the "targets" label and fills the rest of the
        // content width.
        int labelW = font.width(I18n.get("controlflex.state_override.targets"));
        targetBoxX = contentX + labelW + 12;
        targetBoxW = contentW - (targetBoxX - contentX);
        modeRowY = targetBoxY + targetBoxH + 8;
        // 仅驾驶状态显示输入模式行；全局模拟移动关闭时其下方再留出一行提示。
        modeRowH = type == StateType.DRIVING ? 20 : 0;
        boolean showModeHint = type == StateType.DRIVING && !ControlFlex.isAnalogMovementEnabled();
        modeHintH = showModeHint ? 12 : 0;
        modeHintY = modeRowY + modeRowH + 3;
        // Example for a driving state with the global-off hint: targetBoxY + 22 + (8 + 20 + 12 +
        // 4) + 14. For other types only the 22-pixel box and the 14-pixel gap are added.
        tableY = targetBoxY + targetBoxH
                + (type == StateType.DRIVING ? 8 + modeRowH + (showModeHint ? modeHintH + 4 : 0) : 0)
                + 14;
        // Footer row sits 28 pixels above the bottom edge. The table ends 8 pixels above its
        // divider and is never shorter than 24 pixels, even on very small windows.
        footerY = scaledHeight() - 28;
        footerTop = footerY - 10;
        tableH = Math.max(24, footerTop - tableY - 8);
        cols = readOnly
            ? ActionListColumns.layoutStateOverrideReadOnly(contentW, contentX)
            : ActionListColumns.layoutStateOverride(contentW, contentX);
    }

    private int tableRight() {
        // Falls back to the full content width until layout() has produced columns.
        return cols != null ? cols.tableRight() : contentX + contentW;
    }

    /**
     * Targets offered in the panel: history rows of this type, minus class patterns and rows this
     * mod may not add. When creating a new entry, rows already matched by some runtime entry of
     * the same type are also hidden; when editing, every eligible row stays.
     */
    private List<StateTargetHistory.HistoryEntry> availableTargets() {
        StateTargetHistory history = ControlFlex.getStateTargetHistory();
        if (history == null) return List.of();
        List<StateTargetHistory.HistoryEntry> out = new ArrayList<>();
        for (StateTargetHistory.HistoryEntry row : history.entries(type)) {
            if (StateTarget.isClass(row.target())
                || !StateTargetOwnership.isAddable(modId, row,
                    ModCompatManager.getInstance().getExtraAllowedTargets(modId, type))) {
                continue;
            }
            if (initialRef != null || !targetHasExistingConfig(row.target())) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * True when any entry of this type returned by getRuntimeStates has a target pattern matching
     * the given target. Pattern matching means one class pattern can cover many targets.
     */
    private boolean targetHasExistingConfig(String target) {
        for (StateEntryRef ref : ModCompatManager.getInstance().getRuntimeStates()) {
            if (ref.entry().type != type) continue;
            for (String pattern : ref.entry().targets) {
                if (StateTarget.matches(pattern, target)) return true;
            }
        }
        return false;
    }

    /**
     * True only when at least one eligible history row exists and every eligible row is already
     * configured. It returns false when there is no history or no eligible row. It chooses the
     * hint shown for an empty target panel.
     */
    private boolean hasOnlyConfiguredTargets() {
        StateTargetHistory history = ControlFlex.getStateTargetHistory();
        if (history == null) return false;
        boolean found = false;
        for (StateTargetHistory.HistoryEntry row : history.entries(type)) {
            if (StateTarget.isClass(row.target())
                || !StateTargetOwnership.isAddable(modId, row,
                    ModCompatManager.getInstance().getExtraAllowedTargets(modId, type))) {
                continue;
            }
            found = true;
            if (!targetHasExistingConfig(row.target())) return false;
        }
        return found;
    }

    private String displayName(String target) {
        return StateTargetDisplay.name(target, type);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Recomputes geometry and conflicts before anything is drawn, so every region below uses
        // this frame's values.
        layout();
        // 按 UI 缩放换算为逻辑坐标，用于命中判定与悬停。
        int sMouseX = (int) scaledLayout.unscaleX(mouseX);
        int sMouseY = (int) scaledLayout.unscaleY(mouseY);
        // 弹窗打开时底层面板不响应悬停；弹窗自身仍使用真实逻辑坐标。
        int modalMouseX = sMouseX;
        int modalMouseY = sMouseY;
        if (modal != null && modal.isOpen()) {
            // Integer.MIN_VALUE fails every bounds check, which switches off hover for everything
            // under an open modal.
            sMouseX = Integer.MIN_VALUE;
            sMouseY = Integer.MIN_VALUE;
        }
        tipTooltip.clear();
        // Everything up to the final popMatrix is drawn in logical coordinates scaled by the UI
        // factor.
        g.pose().pushMatrix();
        g.pose().scale(uiScale(), uiScale());
        g.fill(0, 0, scaledWidth(), scaledHeight(), 0xFF0B0B0E);
        g.fill(0, 0, scaledWidth(), 32, 0xFF0E0E12);
        String modName = ModCompatManager.getInstance().getModDisplayName(modId);
        // Capped to half the screen width minus 40. isBackHovered and mouseClicked reuse this
        // value, so clicks use the width from the last frame.
        headerLabel = font.plainSubstrByWidth(modName, scaledWidth() / 2 - 40);
        drawBackHeader(g, sMouseX, sMouseY);
        g.centeredText(font, I18n.get("controlflex.state_override.title." + type.sectionName()), scaledWidth() / 2, 8, 0xFFE6E6EC);

        // 顶部横幅：只读时显示只读提示；否则在有冲突目标时列出它们，点击进入冲突处理界面。
        if (readOnly) {
            renderReadOnlyBanner(g);
        } else if (!conflictingTargets.isEmpty()) {
            renderConflictBanner(g, sMouseX, sMouseY);
        }

        // 顺序：标题栏 -> 横幅 -> 目标框 -> 输入模式行 -> 列表。
        g.text(font, I18n.get("controlflex.state_override.targets"), contentX, targetBoxY + (targetBoxH - font.lineHeight) / 2, 0xFFAAAAAA);
        GuiHelper.drawRoundedFillWithBorder(g, targetBoxX, targetBoxY, targetBoxW, targetBoxH,
            2, 0xFF121218, targetMenuOpen ? 0xFF4F6D92 : 0xFF34343F, 1);
        // Chip width is min(220, round(textWidth × 0.8) + 10); for example a 100-pixel name gives
        // an 90-pixel chip. A chip is drawn only if it, its 5-pixel gap and a "+99" reserve (when
        // more chips follow) fit before rightLimit. rightLimit keeps 22 pixels free for the
        // dropdown glyph.
        int chipX = targetBoxX + 6;
        if (!targets.isEmpty()) {
            float chipScale = 0.80F;
            int chipH = 18;
            int cy = targetBoxY + (targetBoxH - chipH) / 2;
            int rightLimit = targetBoxX + targetBoxW - 22;
            int plusReserve = font.width("+99") + 4;
            int shown = 0;
            for (String target : targets) {
                String name = displayName(target);
                int chipW = Math.min(220, Math.round(font.width(name) * chipScale) + 10);
                int remaining = targets.size() - shown - 1;
                int required = chipW + 5 + (remaining > 0 ? plusReserve : 0);
                if (chipX + required > rightLimit) break;
                // Red chips mark conflicting targets and, in read-only mode, the focus target.
                // Other chips are dimmed in read-only mode.
                boolean focus = (readOnly && target.equals(focusTarget)) || conflictingTargets.contains(target);
                boolean disabledChip = readOnly && !focus;
                GuiHelper.drawRoundedFillWithBorder(g, chipX, cy, chipW, chipH,
                    2, focus ? 0xFF2A1416 : disabledChip ? 0xFF17171D : 0xFF1A2838,
                    focus ? 0xFF8A4A4D : disabledChip ? 0xFF34343F : 0xFF34404F, 1);
                drawScaledText(g, name, chipX + 5, cy + 5, focus ? 0xFFFF9A9A : disabledChip ? 0xFF777786 : 0xFFB9D4F5, chipScale, chipW - 9);
                chipX += chipW + 5;
                shown++;
            }
            // The number of targets that did not fit. It is drawn right after the last chip but
            // clamped so it ends at rightLimit.
            int hidden = targets.size() - shown;
            if (hidden > 0) {
                int plusX = Math.min(chipX + 2, rightLimit - font.width("+" + hidden));
                drawScaledText(g, "+" + hidden, plusX, cy + 5,
                    readOnly ? 0xFF666674 : 0xFF7EA6D6, 0.85F, 40);
            }
        } else {
            g.text(font, I18n.get("controlflex.state_override.targets_empty"), targetBoxX + 8, targetBoxY + (targetBoxH - font.lineHeight) / 2, 0xFF666674);
        }
        g.text(font, "\u2304", targetBoxX + targetBoxW - 16, targetBoxY + (targetBoxH - font.lineHeight) / 2, 0xFF777786);

        if (type == StateType.DRIVING) {
            renderInputModeRow(g, sMouseX, sMouseY);
            if (!ControlFlex.isAnalogMovementEnabled()) {
                g.text(font, I18n.get("controlflex.state_override.input_mode.global_off"),
                        contentX, modeHintY, 0xFFD0A060);
            }
        }

        // An 18-pixel header row. Data rows of ROW_H start right below it, which is also why
        // maxScroll subtracts headerH.
        int headerH = 18;
        GuiHelper.drawRoundedFillWithBorder(g, contentX, tableY, contentW, headerH,
            0, 0xFF16171C, 0xFF22232A, 1);
        int headerTextY = tableY + (headerH - font.lineHeight) / 2;
        ActionTableRenderer.renderHeaders(g, font, headerTextY, cols, LAYERS.length, false);
        ActionTableRenderer.renderDividers(g, cols, tableY, tableY + headerH, false);
        g.fill(contentX, tableY + headerH, cols.tableRight(), tableY + tableH, 0xFF0B0B10);
        ActionTableRenderer.drawGridHLine(g, contentX + 1, cols.tableRight() - 1, tableY + headerH);

        // Built once per frame and captured by the provider, so every row's conflict lookups share
        // one map.
        Map<String, Map<String, List<String>>> conflictMap = buildConflicts();
        ActionTableRenderer.StateBindingProvider provider = new ActionTableRenderer.StateBindingProvider() {
            @Override
            public ActionBinding binding(String actionId, String layer) {
                return bindingOf(actionId, layer);
            }

            @Override
            public List<String> conflictPartners(String layer, ActionBinding binding, String actionId) {
                String key = BindingRegistry.bindingKey(binding);
                List<String> all = conflictMap.getOrDefault(layer, Map.of()).getOrDefault(key, List.of());
                if (all.size() <= 1) {
                    return List.of();
                }
                List<String> out = new ArrayList<>();
                for (String id : all) {
                    if (!id.equals(actionId)) {
                        out.add(id);
                    }
                }
                return out;
            }
        };

        // Clips rows to the table body so rows scrolled partly out of view do not draw over the
        // header or the footer.
        enableScissor(g, contentX, tableY + headerH, cols.tableRight(), tableY + tableH);
        deleteRects.clear();
        actionRects.clear();
        ActionTableRenderer.beginFrame();
        int rowY = tableY + headerH - scrollY;
        if (actions.isEmpty()) {
            if (targets.isEmpty()) {
                g.centeredText(font, I18n.get("controlflex.state_override.select_targets"), contentX + contentW / 2, tableY + headerH + 36, 0xFFA4A4B2);
                g.centeredText(font, I18n.get("controlflex.state_override.select_targets_hint"), contentX + contentW / 2, tableY + headerH + 54, 0xFF565664);
            } else {
                g.centeredText(font, I18n.get("controlflex.state_override.empty"), contentX + contentW / 2, tableY + headerH + 42, 0xFF777786);
            }
        } else {
            int actionIndex = 0;
            for (String action : actions) {
                // Only rows that overlap the visible body are drawn and get hit rectangles, so
                // rows scrolled out of view cannot be clicked.
                if (rowY + ROW_H > tableY + headerH && rowY < tableY + tableH) {
                    ActionTableRenderer.renderStateOverrideRow(
                        g, font, action, contentX, rowY, contentW, cols, LAYERS.length,
                        provider, sMouseX, sMouseY, tipTooltip::setTip, false);
                    if (actionIndex < actions.size() - 1) {
                        ActionTableRenderer.drawRowBottomLine(g, cols.actionX(), cols.tableRight(), rowY);
                    }
                    // 命中矩形的第 5 项为动作 id 的 hashCode，点击时据此反查动作。
                    if (!readOnly) {
                        actionRects.add(new int[]{contentX, rowY, cols.tableRight() - contentX, ROW_H, action.hashCode()});
                    }
                    // A click inside the move column's rectangle removes the action in
                    // mouseClicked, unless the screen is read-only.
                    if (cols.hasMoveColumn()) {
                        deleteRects.add(new int[]{cols.moveX(), rowY, cols.moveW(), ROW_H, action.hashCode()});
                    }
                }
                actionIndex++;
                rowY += ROW_H;
            }
        }
        g.disableScissor();
        // Computed after drawing, so the new limit clamps scrollY for the next frame. For example,
        // 10 rows × 24 = 240 against a 200-pixel body gives maxScroll 40.
        maxScroll = Math.max(0, actions.size() * ROW_H - (tableH - headerH));
        scrollY = Math.min(scrollY, maxScroll);

        g.fill(0, footerTop, scaledWidth(), scaledHeight(), 0xFF0B0B0E);
        g.fill(contentX, footerTop, contentX + contentW, footerTop + 1, 0x30FFFFFF);
        g.text(font, targets.isEmpty()
            ? I18n.get("controlflex.state_override.no_targets")
            : I18n.get("controlflex.state_override.summary", targets.size(), actions.size()),
            contentX, footerY + 8, 0xFF5B5B68);
        // Adding needs an editable screen and at least one target. Hover stays off while the
        // target panel or the picker covers the button.
        boolean canAdd = !readOnly && !targets.isEmpty();
        int addX = contentX + contentW - 240;
        boolean addHover = canAdd && !targetMenuOpen && !pickerOpen
            && sMouseX >= addX && sMouseX < addX + 240 && sMouseY >= footerY && sMouseY < footerY + 22;
        int addFill = !canAdd ? 0xFF141419 : addHover ? 0xFF32333A : 0xFF26272C;
        int addBorder = !canAdd ? 0xFF292932 : 0xFF3A3B44;
        int addText = !canAdd ? 0xFF555563 : addHover ? 0xFFFFFFFF : 0xFFCCCCCC;
        GuiHelper.drawRoundedFillWithBorder(g, addX, footerY, 240, 22,
            2, addFill, addBorder, 1);
        g.centeredText(font, I18n.get("controlflex.state_override.add"), addX + 120, footerY + 7, addText);

        // Overlay order: target panel, then list tooltips, then picker, more menu and modal. With
        // the picker open, tooltips are skipped so they cannot show through its backdrop.
        if (targetMenuOpen) renderTargetPanel(g, sMouseX, sMouseY);
        // 列表 tip 与底部按钮 tip 须在添加弹窗之前绘制，确保弹窗遮罩罩住 tip（弹窗存在时不显示悬浮 tip）。
        if (!pickerOpen) tipTooltip.extractRenderState(g, sMouseX, sMouseY, scaledWidth(), scaledHeight());
        if (pickerOpen) renderPicker(g, sMouseX, sMouseY);
        // 右上角"更多"图标 + 竖排菜单。
        if (moreMenuButton != null) {
            moreMenuButton.setPosition(scaledWidth() - moreMenuButton.getWidth() - 10, 4);
            moreMenuButton.extractRenderState(g, sMouseX, sMouseY, 0);
        }
        if (moreMenuHandler.isOpen()) {
            // The items are rebuilt every frame, so their enabled state follows initialRef after a
            // save or reconcile.
            moreMenuHandler.setItems(buildMoreMenuItems());
            moreMenuHandler.setMenuPosition(moreMenuButton.getX() + moreMenuButton.getWidth(),
                moreMenuButton.getY() + moreMenuButton.getHeight());
            moreMenuHandler.extractRenderState(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }
        // 已添加行详情模态最后绘制，盖在整个面板之上。
        if (modal != null && modal.isOpen()) {
            // The modal gets the logical mouse position saved before hover was switched off, so it
            // still reacts to the pointer.
            modal.render(g, width, height, modalMouseX, modalMouseY, ControlFlex.getBindingRegistry(), uiScale());
        }
        g.pose().popMatrix();
    }

    /**
     * Buttons are left-aligned with the target box, each max(84, label width + 16) wide with
     * 6-pixel gaps. Hover is off in read-only mode and no rectangles are recorded.
     */
    private void renderInputModeRow(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        modeRects.clear();
        int x = targetBoxX;
        int gap = 6;
        g.text(font, I18n.get("controlflex.state_override.input_mode"),
                contentX, modeRowY + (modeRowH - font.lineHeight) / 2, 0xFFAAAAAA);
        for (int i = 0; i < MODE_BUTTONS.length; i++) {
            VehicleInputMode mode = MODE_BUTTONS[i];
            String label = I18n.get("controlflex.state_override.input_mode." + mode.name().toLowerCase(Locale.ROOT));
            int buttonW = Math.max(84, font.width(label) + 16);
            boolean selected = inputMode == mode;
            boolean hover = !readOnly && mouseX >= x && mouseX < x + buttonW
                    && mouseY >= modeRowY && mouseY < modeRowY + modeRowH;
            int fill;
            int border;
            int text;
            if (readOnly) {
                fill = selected ? 0xFF17171D : 0xFF141419;
                border = 0xFF34343F;
                text = selected ? 0xFF8B8B98 : 0xFF5B5B68;
            } else if (selected) {
                fill = 0xFF152131;
                border = 0xFF2F5D8C;
                text = 0xFF82B7FF;
            } else {
                fill = hover ? 0xFF1E1E26 : 0xFF16161B;
                border = 0xFF2B2B34;
                text = hover ? 0xFFD6D6DE : 0xFFA6A6B2;
            }
            GuiHelper.drawRoundedFillWithBorder(g, x, modeRowY, buttonW, modeRowH, 2, fill, border, 1);
            g.centeredText(font, label, x + buttonW / 2, modeRowY + 6, text);
            if (!readOnly) modeRects.add(new int[]{x, modeRowY, buttonW, modeRowH, i});
            x += buttonW + gap;
        }
    }

    /**
     * Non-driving entries are always written with a null mode, whatever inputMode holds.
     */
    private VehicleInputMode currentInputMode() {
        return type == StateType.DRIVING ? inputMode : null;
    }

    /**
     * Draws the dropdown and records its button positions and row rectangles; mouseClicked only
     * sees these values after a frame with the panel open. Height is clamped to 70–280. With
     * panelRight = 500, Done sits at x 434 on the bottom row, Clear at 438 and Select all at 356
     * on the top row.
     */
    private void renderTargetPanel(GuiGraphicsExtractor g, int mx, int my) {
        List<StateTargetHistory.HistoryEntry> rows = availableTargets();
        targetPanelY = targetBoxY + targetBoxH + 2;
        targetPanelH = Math.min(280, Math.max(70, scaledHeight() - targetPanelY - 26));
        int panelRight = contentX + contentW;
        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        g.fill(0, targetPanelY, scaledWidth(), scaledHeight(), 0x99000000);
        g.fill(targetBoxX, targetPanelY, panelRight, targetPanelY + targetPanelH, 0xFF303030);
        GuiHelper.drawRectBorder(g, targetBoxX, targetPanelY, panelRight - targetBoxX, targetPanelH, 0xFF666666);
        targetDoneX = panelRight - 66;
        targetDoneY = targetPanelY + targetPanelH - 24;
        targetClearX = targetDoneX + 58 - 54;
        targetSelectAllX = targetClearX - 8 - 74;
        String recentHint = I18n.get("controlflex.state_override.targets_recent_hint",
            I18n.get(type.i18nKey()), 50);
        int hintY = targetPanelY + 6 + (18 - font.lineHeight) / 2;
        g.text(font, font.plainSubstrByWidth(recentHint, Math.max(1, targetSelectAllX - 8 - (targetBoxX + 8))),
            targetBoxX + 8, hintY, 0xFF888896);
        drawSmallButton(g, targetSelectAllX, targetPanelY + 6, 74, "Select all", !readOnly, mx, my);
        drawSmallButton(g, targetClearX, targetPanelY + 6, 54, "Clear", !readOnly, mx, my);
        int listTop = targetPanelY + 30;
        int listH = targetPanelH - 58;
        // Rows are 26 pixels tall. Scroll is clamped here because the number of rows can change
        // between frames.
        targetMaxScroll = Math.max(0, rows.size() * 26 - listH);
        targetScroll = Math.max(0, Math.min(targetScroll, targetMaxScroll));
        targetRects.clear();
        enableScissor(g, targetBoxX + 4, listTop, panelRight - 4, listTop + listH);
        int ry = listTop - targetScroll;
        if (rows.isEmpty()) {
            int centerY = listTop + listH / 2 - font.lineHeight;
            g.centeredText(font, I18n.get("controlflex.state_override.no_targets_available"),
                targetBoxX + targetBoxW / 2, centerY, 0xFFA4A4B2);
            // The switch expression has no default, so it covers every StateType constant. Each
            // type gets its own empty-list hint.
            String hintKey = switch (type) {
                case DRIVING -> "controlflex.state_override.no_targets_hint_driving";
                case HOLDING -> "controlflex.state_override.no_targets_hint_holding";
                case AIMING -> "controlflex.state_override.no_targets_hint_crosshair";
            };
            // When creating a new entry and every eligible target is hidden only because it is
            // already configured, the more specific configured hint is shown.
            if (initialRef == null && hasOnlyConfiguredTargets()) {
                hintKey = "controlflex.state_override.no_targets_hint_configured";
            }
            g.centeredText(font, I18n.get(hintKey),
                targetBoxX + targetBoxW / 2, centerY + font.lineHeight + 6, 0xFF666674);
        } else {
            for (StateTargetHistory.HistoryEntry row : rows) {
                // Rows that overlap the list viewport are drawn and clickable. A conflicting
                // option shows its party list as a tooltip while the pointer is over its row.
                if (ry + 26 >= listTop && ry < listTop + listH) {
                    boolean checked = targets.contains(row.target());
                    boolean optionConflict = optionConflicts.contains(row.target());
                    int checkColor = readOnly
                        ? (checked ? 0xFF888896 : 0xFF666674)
                        : optionConflict ? 0xFFFF9A9A : checked ? 0xFF82B7FF : 0xFFAAAAAA;
                    g.text(font, checked ? "\u2611" : "\u2610", targetBoxX + 10, ry + 6, checkColor);
                    boolean focusRow = optionConflict || (readOnly && row.target().equals(focusTarget));
                    g.text(font, font.plainSubstrByWidth(displayName(row.target()), 260), targetBoxX + 30, ry + 6,
                        focusRow ? 0xFFFF9A9A : 0xFFD4D4DC);
                    if (optionConflict && mx >= targetBoxX && mx < panelRight && my >= ry && my < ry + 26) {
                        tipTooltip.setTip(optionConflictTips.getOrDefault(row.target(), ""));
                    }
                    g.text(font, font.plainSubstrByWidth(row.target(), targetBoxW - 340), targetBoxX + 300, ry + 6, 0xFF6F7D8E);
                    targetRects.add(new int[]{targetBoxX, ry, targetBoxW, 26, row.target().hashCode()});
                }
                ry += 26;
            }
        }
        g.disableScissor();
        drawSmallButton(g, targetDoneX, targetDoneY, 58, "Done", mx, my);
        g.pose().popMatrix();
    }

    /**
     * A header row has a null action and carries only the group key. Action rows carry both.
     */
    private record PickerRow(String action, String group, boolean header) {}

    /**
     * Filters availableActions by the search text, groups them by filter group (a null group
     * becomes ""), orders the groups, and sorts each group by localized name. A header row goes
     * before each group's actions. It is recomputed on every render, so typing updates the list at
     * once.
     */
    private List<PickerRow> pickerRows() {
        String query = pickerSearch == null ? "" : pickerSearch.getText();
        LinkedHashMap<String, List<String>> groups = new LinkedHashMap<>();
        for (String action : availableActions) {
            if (!ActionListFilters.matchesActionSearch(action, query)) continue;
            String group = ActionListVkbm.filterGroupOf(action);
            groups.computeIfAbsent(group == null ? "" : group, k -> new ArrayList<>()).add(action);
        }
        List<String> groupKeys = new ArrayList<>(groups.keySet());
        groupKeys.sort((a, b) -> comparePickerGroups(a, b, modId));
        List<PickerRow> rows = new ArrayList<>();
        for (String group : groupKeys) {
            rows.add(new PickerRow(null, group, true));
            List<String> actions = groups.get(group);
            actions.sort(Comparator.comparing(BindingRegistry::getActionLocalizedName));
            for (String action : actions) rows.add(new PickerRow(action, group, false));
        }
        return rows;
    }

    /**
     * Order: the current mod's group first, then built-in groups by section order and then by key,
     * then all other groups by pinyin sort key and then by key.
     */
    private static int comparePickerGroups(String a, String b, String currentModId) {
        boolean currentA = Objects.equals(a, currentModId);
        boolean currentB = Objects.equals(b, currentModId);
        if (currentA != currentB) return currentA ? -1 : 1;
        boolean builtinA = isBuiltinPickerGroup(a);
        boolean builtinB = isBuiltinPickerGroup(b);
        if (builtinA != builtinB) return builtinA ? -1 : 1;
        if (builtinA) {
            int bySection = Integer.compare(ActionCategory.builtinSectionOrder(a), ActionCategory.builtinSectionOrder(b));
            if (bySection != 0) return bySection;
            return a.compareTo(b);
        }
        int byName = pickerGroupSortKey(a).compareTo(pickerGroupSortKey(b));
        return byName != 0 ? byName : a.compareTo(b);
    }

    private static boolean isBuiltinPickerGroup(String group) {
        return "vkbm".equals(group) || ActionCategory.isCategoryKey(group);
    }

    /**
     * Uses the joined pinyin syllables, or the lowercased display name when there are none.
     * Appending NUL and the group key keeps equal display names apart; for example "abc\0groupA"
     * sorts before "abc\0groupB".
     */
    private static String pickerGroupSortKey(String group) {
        String display = BindingRegistry.getFilterGroupDisplayName(group);
        if (display == null || display.isEmpty()) display = group == null ? "" : group;
        PinyinIndex.Entry pinyin = PinyinIndex.INSTANCE.getForMod(group == null ? "" : group, display, display);
        String syllables = String.join("", pinyin.syllables());
        return (syllables.isEmpty() ? pinyin.displayLower() : syllables) + "\0" + group;
    }

    private void renderPicker(GuiGraphicsExtractor g, int hoverX, int hoverY) {
        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        g.fill(0, 0, scaledWidth(), scaledHeight(), 0x66000000);
        // Centered modal at most 480 × 460 with at least 40 pixels of margin on each side.
        // mouseClicked recomputes the same rectangle with the same formulas, so the two must stay
        // in step.
        int mw = Math.min(480, scaledWidth() - 80);
        int mh = Math.min(460, scaledHeight() - 80);
        int mx = (scaledWidth() - mw) / 2;
        int my = (scaledHeight() - mh) / 2;
        GuiHelper.drawTooltipChrome(g, mx, my, mw, mh);
        String title = I18n.get("controlflex.state_override.add_title");
        g.text(font, Component.literal(title)
            .withStyle(Style.EMPTY.withBold(true)), mx + 14, my + 12, 0xFFFFFFFF);
        int sepY = my + 12 + font.lineHeight + 5;
        g.fill(mx + 14, sepY, mx + mw - 14, sepY + 1, 0xFF555555);
        int introY = sepY + 5;
        for (FormattedCharSequence line : font.split(Component.literal(
            I18n.get("controlflex.state_override.add_hint")), mw - 28)) {
            g.text(font, line, mx + 14, introY, 0xFF888896);
            introY += font.lineHeight;
        }
        int searchY = introY + 4;
        int searchH = 18;
        pickerSearchX = mx + 14;
        pickerSearchY = searchY;
        pickerSearchW = mw - 28;
        pickerSearchH = searchH;
        if (pickerSearch != null) {
            pickerSearch.extractRenderState(g, font, pickerSearchX, pickerSearchY, pickerSearchW, pickerSearchH);
        }
        int listTop = searchY + searchH + 7;
        int footerTop = my + mh - 28;
        int listH = Math.max(0, footerTop - listTop - 6);
        List<PickerRow> rows = pickerRows();
        int totalH = 0;
        // Headers are 18 pixels and actions 22. The total drives pickerMaxScroll, and the scroll
        // is clamped here as the filtered list changes.
        for (PickerRow row : rows) totalH += row.header() ? 18 : 22;
        pickerMaxScroll = Math.max(0, totalH - listH);
        pickerScroll = Math.max(0, Math.min(pickerScroll, pickerMaxScroll));
        pickerRects.clear();
        enableScissor(g, mx + 10, listTop, mx + mw - 10, listTop + listH);
        if (rows.isEmpty()) {
            g.centeredText(font, I18n.get("controlflex.mod_detail.picker.empty"), mx + mw / 2, listTop + Math.max(12, listH / 2 - 4), 0xFF888888);
        }
        int py = listTop - pickerScroll;
        for (PickerRow row : rows) {
            int rowH = row.header() ? 18 : 22;
            if (py + rowH >= listTop && py < listTop + listH) {
                if (row.header()) {
                    g.text(font, BindingRegistry.getFilterGroupDisplayName(row.group()),
                        mx + 14, py + 3, BindingRegistry.getFilterGroupColor(row.group()));
                } else {
                    boolean checked = pickerSelected.contains(row.action());
                    g.text(font, checked ? "\u2611" : "\u2610", mx + 14, py + 4,
                        checked ? 0xFF82B7FF : 0xFFAAAAAA);
                    g.text(font, font.plainSubstrByWidth(BindingRegistry.getActionLocalizedName(row.action()), mw - 64),
                        mx + 36, py + 4, 0xFFD4D4DC);
                    // Hit rectangles are 20 pixels tall inside 22-pixel rows, so a click in the
                    // 2-pixel gap toggles nothing.
                    pickerRects.add(new int[]{mx + 10, py, mw - 20, 20, row.action().hashCode()});
                }
            }
            py += rowH;
        }
        g.disableScissor();
        // Cancel covers [mw - 154, mw - 90) and Add covers [mw - 82, mw - 14) relative to the
        // modal's x. mouseClicked tests exactly these spans on the footer row.
        drawSmallButton(g, mx + mw - 154, footerTop, 64, I18n.get("controlflex.mod_adapt.screen_cancel"), hoverX, hoverY);
        drawSmallButton(g, mx + mw - 82, footerTop, 68, I18n.get("controlflex.mod_adapt.popup_add"), hoverX, hoverY);
        g.pose().popMatrix();
    }

    /**
     * maxWidth is in unscaled pixels. It is divided by the scale to get the width in text space;
     * for example 100 at 0.8 allows 125 text pixels.
     */
    private void drawScaledText(GuiGraphicsExtractor g, String text, int x, int y, int color,
                                float scale, int maxWidth) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, font.plainSubstrByWidth(text, Math.max(1, Math.round(maxWidth / scale))), 0, 0, color, false);
        g.pose().popMatrix();
    }

    /**
     * Passing Integer.MIN_VALUE as the mouse position means this button never draws as hovered.
     */
    private void drawSmallButton(GuiGraphicsExtractor g, int x, int y, int w, String label) {
        drawSmallButton(g, x, y, w, label, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    private void drawSmallButton(GuiGraphicsExtractor g, int x, int y, int w,
                                 String label, int mx, int my) {
        drawSmallButton(g, x, y, w, label, true, mx, my);
    }

    private void drawSmallButton(GuiGraphicsExtractor g, int x, int y, int w,
                                 String label, boolean enabled, int mx, int my) {
        // Buttons are fixed at 18 pixels high. Disabled buttons never hover.
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + 18;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, 18, 2,
            !enabled ? 0xFF15151B : hover ? 0xFF3A3A46 : 0xFF25252C,
            !enabled ? 0xFF292932 : hover ? 0xFF777788 : 0xFF555560, 1);
        g.centeredText(font, font.plainSubstrByWidth(label, w - 4),
            x + w / 2, y + 5, !enabled ? 0xFF555563 : hover ? 0xFFFFFFFF : 0xFFCCCCCC);
    }

    /**
     * Returns "/" when the action has no key mapping, "—" when the mapping resolves to no key, and
     * otherwise the key label with modifiers.
     */
    private String keyLabel(String action) {
        KeyMapping km = ActionDispatcher.getMcKeyMapping(action);
        if (km == null) return "/";
        InputConstants.Key key = ActionDetailModal.resolveBoundKey(km);
        return key == null ? "—" : ActionDetailModal.boundKeyWithModifierLabel(km);
    }

    /**
     * Groups actions by binding key within each layer. Unbound bindings and bindings without
     * controller buttons are skipped, so only real controller bindings can conflict.
     */
    private Map<String, Map<String, List<String>>> buildConflicts() {
        Map<String, Map<String, List<String>>> out = new HashMap<>();
        for (String action : actions) {
            for (String layer : LAYERS) {
                ActionBinding binding = bindingOf(action, layer);
                if (binding == null || !binding.isBound() || binding.getControllerButtons().isEmpty()) continue;
                String key = BindingRegistry.bindingKey(binding);
                out.computeIfAbsent(layer, k -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>()).add(action);
            }
        }
        return out;
    }

    /**
     * Looks for this mod's entry with the same key as initialRef and takes the layer value, then
     * the entry's layer default, and deserializes it. Without an entry value, or while creating a
     * new entry, it returns the registry's effective binding, or null when there is no registry.
     */
    private ActionBinding bindingOf(String action, String layer) {
        if (initialRef != null) {
            for (StateEntry entry : ModCompatManager.getInstance().getStatesForMod(modId)) {
                if (!entry.key().equals(initialRef.entry().key())) continue;
                Map<String, String> values = entry.layers.get(layer);
                String serialized = values != null ? values.get(action) : null;
                if (serialized == null) {
                    Map<String, String> defaults = entry.defaults.get(layer);
                    serialized = defaults != null ? defaults.get(action) : null;
                }
                if (serialized != null) return ActionBinding.deserialize(action, serialized);
            }
        }
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        return registry == null ? null : registry.getEffectiveBinding(action, layer);
    }

    private void enableScissor(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2) {
        g.enableScissor(x1, y1, x2, y2);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x(), mouseY = event.y();
        int button = event.button();
        // Refreshes geometry before hit testing so positions match the frame just drawn.
        layout();
        // 按 UI 缩放换算为逻辑坐标后再做命中判定；转发给 super 的事件也使用该坐标。
        double sx = scaledLayout.unscaleX(mouseX);
        double sy = scaledLayout.unscaleY(mouseY);
        if (modal != null && modal.isOpen()) {
            modal.handleClick(sx, sy, button, ControlFlex.getBindingRegistry(), width, height);
            return true;
        }
        if (moreMenuHandler.isOpen()) {
            moreMenuHandler.handleClick(sx, sy);
            return true;
        }
        // The more button gets a new event in logical coordinates, with modifiers set to zero.
        if (moreMenuButton != null && moreMenuButton.mouseClicked(new MouseButtonEvent(sx, sy, new MouseButtonInfo(button, 0)), false)) {
            return true;
        }
        // While the picker is open every click is consumed, so nothing underneath it reacts.
        if (pickerOpen) {
            int mw = Math.min(480, scaledWidth() - 80);
            int mh = Math.min(460, scaledHeight() - 80);
            int mx = (scaledWidth() - mw) / 2;
            int my = (scaledHeight() - mh) / 2;
            if (pickerSearch != null && pickerSearch.mouseClicked(sx, sy, pickerSearchX, pickerSearchY,
                    pickerSearchW, pickerSearchH)) return true;
            for (int[] r : pickerRects) {
                if (sx >= r[0] && sx < r[0] + r[2] && sy >= r[1] && sy < r[1] + r[3]) {
                    String action = actionById(r[4]);
                    // Toggle: if remove finds nothing to remove, the action is added.
                    if (action != null && !pickerSelected.remove(action)) pickerSelected.add(action);
                    return true;
                }
            }
            int fy = my + mh - 28;
            if (sy >= fy && sy < fy + 18) {
                if (sx >= mx + mw - 154 && sx < mx + mw - 90) {
                    pickerOpen = false;
                    if (pickerSearch != null) pickerSearch.setFocused(false);
                    return true;
                }
                if (sx >= mx + mw - 82 && sx < mx + mw - 14) {
                    // Replaces actions with the selection. Since pickerSelected was seeded from
                    // actions, kept actions stay in their order, new ones go at the end, and
                    // unchecked ones are dropped.
                    actions.clear();
                    actions.addAll(pickerSelected);
                    pickerOpen = false;
                    if (pickerSearch != null) pickerSearch.setFocused(false);
                    return true;
                }
            }
            return true;
        }
        // While the panel is open every click is consumed. A click outside the panel only closes
        // it.
        if (targetMenuOpen) {
            int panelRight = tableRight();
            if (sy >= targetPanelY + 6 && sy < targetPanelY + 24) {
                if (sx >= targetSelectAllX && sx < targetSelectAllX + 74) {
                    // Adds every offered target. Targets already checked stay in place because the
                    // set ignores duplicates.
                    if (!readOnly) targets.addAll(availableTargets().stream().map(StateTargetHistory.HistoryEntry::target).toList());
                    return true;
                }
                if (sx >= targetClearX && sx < targetClearX + 54) {
                    if (!readOnly) targets.clear();
                    return true;
                }
            }
            if (sy >= targetDoneY && sy < targetDoneY + 18 && sx >= targetDoneX && sx < targetDoneX + 58) {
                targetMenuOpen = false;
                return true;
            }
            for (int[] r : targetRects) {
                if (sx >= r[0] && sx < r[0] + r[2] && sy >= r[1] && sy < r[1] + r[3]) {
                    if (!readOnly) {
                        String target = targetByHash(r[4]);
                        if (target != null && !targets.remove(target)) targets.add(target);
                    }
                    return true;
                }
            }
            if (sx < targetBoxX || sx >= panelRight || sy < targetPanelY || sy >= targetPanelY + targetPanelH) {
                targetMenuOpen = false;
            }
            return true;
        }
        // Back goes through onClose, so it saves like Escape does.
        if (isBackHovered((int) sx, (int) sy)) {
            onClose();
            return true;
        }
        // 点击冲突横幅：先保存当前目标，保存成功后才进入冲突处理界面。
        if (!readOnly && !conflictingTargets.isEmpty()
                && sx >= contentX && sx < contentX + contentW && sy >= bannerY && sy < bannerY + bannerH) {
            // For a new entry this creates the entry first; if no entry comes back, the conflict
            // screen is not opened.
            StateEntryRef ref = persistCurrentTargets();
            if (ref != null) {
                MCCompat.setScreen(Minecraft.getInstance(),
                    new StateConflictScreen(this, ref));
            }
            return true;
        }
        // Toggles the dropdown and starts it at the top of the list each time it opens.
        if (sx >= targetBoxX && sx < targetBoxX + targetBoxW && sy >= targetBoxY && sy < targetBoxY + targetBoxH) {
            targetMenuOpen = !targetMenuOpen;
            if (targetMenuOpen) targetScroll = 0;
            return true;
        }
        // Mode rectangles exist only from the last driving-state render. The chosen mode is saved
        // only when the entry is saved.
        if (!readOnly && type == StateType.DRIVING) {
            for (int[] r : modeRects) {
                if (sx >= r[0] && sx < r[0] + r[2] && sy >= r[1] && sy < r[1] + r[3]) {
                    inputMode = MODE_BUTTONS[r[4]];
                    return true;
                }
            }
        }
        // Tested before actionRects because the move column lies inside a row's full-width
        // rectangle.
        for (int[] r : deleteRects) {
            if (sx >= r[0] && sx < r[0] + r[2] && sy >= r[1] && sy < r[1] + r[3]) {
                if (!readOnly) {
                    String action = actionById(r[4]);
                    if (action != null) actions.remove(action);
                }
                return true;
            }
        }
        if (!readOnly) {
            for (int[] r : actionRects) {
                if (sx >= r[0] && sx < r[0] + r[2] && sy >= r[1] && sy < r[1] + r[3]) {
                    String action = actionById(r[4]);
                    if (action != null) {
                        // The detail modal needs a saved entry, so a new entry is persisted first.
                        // If saving fails, no modal opens and the click is still consumed.
                        StateEntryRef modalRef = initialRef;
                        if (modalRef == null) {
                            modalRef = persistCurrentTargets();
                        }
                        if (modalRef != null) {
                            modal = new StateActionDetailModal(this, modId, modalRef, action);
                        }
                    }
                    return true;
                }
            }
        }
        int addX = contentX + contentW - 240;
        if (!readOnly && !targets.isEmpty() && sx >= addX && sx < addX + 240
                && sy >= footerY && sy < footerY + 22) {
            // Seeds the picker with the current actions and clears the search, so the full list
            // shows checked rows.
            pickerSelected.clear();
            pickerSelected.addAll(actions);
            pickerScroll = 0;
            if (pickerSearch != null) {
                pickerSearch.setText("");
                pickerSearch.setFocused(false);
            }
            pickerOpen = true;
            return true;
        }
        // Forwards the click in logical coordinates, matching the positions recorded by super's
        // widgets.
        return super.mouseClicked(new MouseButtonEvent(sx, sy, event.buttonInfo()), doubleClick);
    }

    /**
     * Maps a hash back to an id by scanning the current actions, then the available ones. The
     * first string with an equal hashCode wins.
     */
    private String actionById(int hash) {
        for (String action : actions) if (action.hashCode() == hash) return action;
        for (String action : availableActions) if (action.hashCode() == hash) return action;
        return null;
    }

    /**
     * Only targets offered in the panel can be resolved, which matches where targetRects come
     * from.
     */
    private String targetByHash(int hash) {
        for (StateTargetHistory.HistoryEntry row : availableTargets()) {
            if (row.target().hashCode() == hash) return row.target();
        }
        return null;
    }

    /** 右上角"更多"菜单项：重置 / 删除当前状态条目，仅用户创建的条目可用。 */
    private List<MoreMenuItem> buildMoreMenuItems() {
        boolean editable = !readOnly && initialRef != null
            && ModCompatManager.getInstance().isUserCreatedStateEntry(modId, initialRef.entry());
        return List.of(
            new MoreMenuItem(I18n.get("controlflex.state_override.menu_reset"), editable, this::resetCurrentEntry),
            new MoreMenuItem(I18n.get("controlflex.state_override.menu_delete"), editable, this::deleteCurrentEntry)
        );
    }

    /**
     * On success, reloads the config and clears the action list and scroll. Targets stay, and the
     * next layout() reconciles initialRef.
     */
    private void resetCurrentEntry() {
        if (initialRef == null) return;
        if (writer.resetStateEntry(modId, type, initialRef.entry())) {
            ModCompatManager.getInstance().reloadUserConfig(modId);
            actions.clear();
            scrollY = 0;
        }
    }

    private void deleteCurrentEntry() {
        if (initialRef == null) return;
        // On success it goes straight to the parent instead of calling onClose, so saveAndClose
        // does not run for the removed entry.
        if (writer.removeStateEntry(modId, type, initialRef.entry())) {
            ModCompatManager.getInstance().reloadUserConfig(modId);
            MCCompat.setScreen(Minecraft.getInstance(), parent);
        }
    }

    /**
     * Saves the current edits and returns the matching saved reference, or null. In read-only mode
     * it writes nothing and returns the current reference. An existing entry is updated, and if
     * that fails it is added instead. A new entry is written only when it has targets. After
     * reloading, the entry of the same type whose target set equals the checked targets becomes
     * the new initialRef.
     */
    private StateEntryRef persistCurrentTargets() {
        refreshInitialRef();
        if (readOnly) return initialRef;
        boolean saved = false;
        if (initialRef != null) {
            saved = writer.updateStateEntry(modId, type, initialRef.entry(),
                new ArrayList<>(targets), new ArrayList<>(actions), currentInputMode());
            if (!saved) {
                saved = writer.addStateAdaptation(modId, type, new ArrayList<>(targets),
                    new ArrayList<>(actions), currentInputMode());
            }
        } else if (!targets.isEmpty()) {
            saved = writer.addStateAdaptation(modId, type, new ArrayList<>(targets),
                new ArrayList<>(actions), currentInputMode());
        }
        if (!saved) return null;
        ModCompatManager manager = ModCompatManager.getInstance();
        manager.reloadUserConfig(modId);
        for (StateEntry candidate : manager.getStatesForMod(modId)) {
            if (candidate.type == type && candidate.targets.size() == targets.size()
                    && new HashSet<>(candidate.targets).equals(new HashSet<>(targets))) {
                initialRef = new StateEntryRef(modId, candidate);
                return initialRef;
            }
        }
        return null;
    }

    /**
     * Uses the same write rules as persistCurrentTargets but does not look the entry up again. It
     * returns to the parent whether or not anything was saved.
     */
    private void saveAndClose() {
        refreshInitialRef();
        if (readOnly) {
            MCCompat.setScreen(Minecraft.getInstance(), parent);
            return;
        }
        boolean saved = false;
        if (initialRef != null) {
            saved = writer.updateStateEntry(modId, type, initialRef.entry(),
                new ArrayList<>(targets), new ArrayList<>(actions), currentInputMode());
            if (!saved) {
                saved = writer.addStateAdaptation(modId, type, new ArrayList<>(targets),
                    new ArrayList<>(actions), currentInputMode());
            }
        } else if (!targets.isEmpty()) {
            saved = writer.addStateAdaptation(modId, type, new ArrayList<>(targets),
                new ArrayList<>(actions), currentInputMode());
        }
        if (saved) ModCompatManager.getInstance().reloadUserConfig(modId);
        MCCompat.setScreen(Minecraft.getInstance(), parent);
    }

    /**
     * Goes to the innermost open layer. Steps per notch are 22 for the picker, 26 for the target
     * panel and ROW_H for the table. A positive value scrolls up; for example scrollY 40 with one
     * notch of 1.0 becomes 16.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        if (modal != null && modal.isOpen()) {
            modal.handleScroll(scaledLayout.unscaleX(mouseX), scaledLayout.unscaleY(mouseY), verticalScroll, width, height);
            return true;
        }
        if (pickerOpen) {
            pickerScroll = Math.max(0, Math.min(pickerMaxScroll, pickerScroll - (int)(verticalScroll * 22)));
            return true;
        }
        if (targetMenuOpen) {
            targetScroll = Math.max(0, Math.min(targetMaxScroll, targetScroll - (int)(verticalScroll * 26)));
            return true;
        }
        scrollY = Math.max(0, Math.min(maxScroll, scrollY - (int)(verticalScroll * ROW_H)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = 0;
        // While the modal is open it takes every key. Escape closes it, and any other key goes to
        // key capture with a scan code of 0.
        if (modal != null && modal.isOpen()) {
            if (keyCode == InputConstants.KEY_ESCAPE) modal.close();
            else modal.handleMcKeyCapture(keyCode, scanCode);
            return true;
        }
        // The search field gets keys first while the picker is open, so keys it consumes never
        // reach the Escape handling.
        if (pickerOpen && pickerSearch != null && pickerSearch.keyPressed(keyCode)) return true;
        // Escape closes the innermost open layer first: picker, then target panel, then the
        // screen itself, which saves on close.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            if (pickerOpen) {
                pickerOpen = false;
                if (pickerSearch != null) pickerSearch.setFocused(false);
            } else if (targetMenuOpen) {
                targetMenuOpen = false;
            } else {
                onClose();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char codePoint = (char) event.codepoint();
        // Only the picker's search field takes typed characters; everything else goes to the base
        // screen.
        if (pickerOpen && pickerSearch != null && pickerSearch.charTyped(codePoint)) return true;
        return super.charTyped(event);
    }

    @Override
    public void tick() {
        // Only an open modal needs per-tick updates.
        if (modal != null && modal.isOpen()) modal.tick();
    }

    @Override
    public void onClose() {
        // Any close request, including the platform's own, saves the entry and returns to the
        // parent.
        saveAndClose();
    }
}
