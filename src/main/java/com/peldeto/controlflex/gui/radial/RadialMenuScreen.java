/*
 * Shows a ring of menu slots centred on the screen and lets the player choose one with a stick, by
 * mouse hover, or by right click, then act on it when confirmed. Each tick runs in a fixed order:
 * close checks, a short open debounce, the edit shortcut, use and destroy presses, the confirm and
 * back bindings fed through an ActiveComboManager, stick selection, and finally the shared
 * RadialTempBindingSession. previousButtonStates holds the last pressed flag for each button name
 * and is read and written by every edge check, so these steps share it. Confirming an empty slot
 * opens the editor, command items run directly, and use-item or binding items go to the session. A
 * rejection from the session becomes either a timed hint beside the slot or a feedback message
 * that closes the screen.
 */
package com.peldeto.controlflex.gui.radial;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.TriggerEventMatcher;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.binding.combo.ActiveComboManager;
import com.peldeto.controlflex.binding.combo.Event;
import com.peldeto.controlflex.binding.combo.EventSink;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.util.ControllerButtonHintRenderer;
import com.peldeto.controlflex.gui.util.GuiTextureBlit;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.input.CursorController;
import com.peldeto.controlflex.input.ICursorVisible;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public class RadialMenuScreen extends Screen {

    /**
     * Sprite sheet for the slot background: RadialButton draws a 16x16 region from a 32x16 sheet,
     * at u=0 when normal and u=16 when highlighted.
     */
    private static final Identifier BUTTON_TEXTURE =
            Identifier.fromNamespaceAndPath("controlflex", "textures/gui/radial-buttons.png");

    /**
     * openDebounceTicks climbs to at most OPEN_DEBOUNCE + 1. Input handlers act only once it
     * exceeds this value, so ticks one to three after init ignore presses and right clicks.
     */
    private static final int OPEN_DEBOUNCE = 3;

    /**
     * Pixel gap between a slot's edge and a hint drawn to its left, right, top or bottom.
     */
    private static final int HINT_GAP = 6;

    /**
     * Pixel gap between the ring's outer radius and the top of the text band below the ring.
     */
    private static final int RING_BOTTOM_GAP = 6;

    private static final int STATUS_COUNT_COLOR = 0xFFFFFFFF;

    private static final int STATUS_MISSING_COLOR = 0xFFFF5555;

    private static final int STATUS_COOLDOWN_COLOR = 0xFFFFD966;

    /**
     * Both overlays are translucent black, and the unknown-item overlay has a higher alpha so it
     * looks darker than the missing-item one.
     */
    private static final int STATUS_OVERLAY_MISSING = 0x66000000;

    private static final int STATUS_OVERLAY_UNKNOWN = 0x99000000;

    /**
     * Scale for badge and cooldown text. drawCooldownLabels also uses it to predict the drawn
     * width before deciding whether the label fits.
     */
    private static final float STATUS_TEXT_SCALE = 0.75f;

    /**
     * Where a slot's hint goes: the top-most slot gets TOP, the bottom-most gets BOTTOM, and every
     * other slot gets LEFT or RIGHT depending on which half of the screen its centre is in.
     */
    private enum HintSide {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    private final int menuIndex;

    private final RadialMenu menu;

    private final ControllerState controllerState;

    /**
     * Buttons that opened the menu. In hold mode all of them must stay pressed, or the screen
     * closes.
     */
    private final List<String> openKeyButtons;

    /**
     * True when the menu was opened from the keyboard. It suppresses both the
     * controller-disconnect close and the hold-mode close on release.
     */
    private final boolean keyboardOpened;

    /**
     * Index i matches slot i of menu.getSlots(). rebuildSlotButtons replaces the whole array, so
     * stored indices are only valid until the next rebuild.
     */
    private RadialButton[] buttons = new RadialButton[0];

    private float radialRadius;

    /**
     * Ring radii passed to RadialRingRenderer. They stay 0 until a rebuild with at least one slot,
     * and ringBottomTextY falls back to a one-slot layout in that case.
     */
    private float ringInnerRadius;

    private float ringOuterRadius;

    /**
     * Index into buttons, or -1 when nothing is selected. It drives the highlight, the cursor
     * warp, the centre text and confirmation.
     */
    private int selectedButton = -1;

    private final RadialStickSelector stickSelector = new RadialStickSelector();

    private int openDebounceTicks = 0;

    private List<String> useKeyButtons = List.of();

    private List<String> destroyKeyButtons = List.of();

    /**
     * Recomputed in init by resolveEditShortcutButton, so that it avoids the buttons used by the
     * use and destroy keys.
     */
    private String editShortcutButton = "buttonY";

    /**
     * Start with an empty button list. init replaces both with the effective gui-layer bindings
     * from the registry.
     */
    private ActionBinding confirmBinding = new ActionBinding("gui_press", List.of(), TriggerMode.PRESS);

    private ActionBinding backBinding = new ActionBinding("gui_back", List.of(), TriggerMode.PRESS);

    /**
     * Holds tap, hold and combo state for the confirm and back bindings across ticks, so one
     * instance is kept for the screen's lifetime.
     */
    private final ActiveComboManager guiBindingManager = new ActiveComboManager();

    /**
     * Slot the current hint belongs to. It is checked against buttons.length before drawing
     * because a rebuild can shrink the array.
     */
    private int hintSlot = -1;

    private int hintTicksRemaining = 0;

    /**
     * Either the key plus button ids or hintPlainText is set; showButtonHint and showPlainHint
     * each clear the other form.
     */
    private @Nullable String hintMessageKey;

    private @Nullable List<String> hintButtonIds;

    private @Nullable Component hintPlainText;

    /**
     * Last seen pressed state per button name. Edge detection compares the current state against
     * it, and several helpers write to it.
     */
    private final Map<String, Boolean> previousButtonStates = new HashMap<>();

    /**
     * Set just before the editor opens. After that, hold mode no longer closes the menu when the
     * open combo is released.
     */
    private boolean dismissOnlyOnExplicitClose = false;

    public RadialMenuScreen(int menuIndex, RadialMenu menu,
                            ControllerState controllerState, List<String> openKeyButtons, boolean keyboardOpened) {
        // The title key is built from the index, so for example menuIndex 2 gives
        // "controlflex.radial.menu_2".
        super(Component.translatable("controlflex.radial.menu_" + menuIndex));
        this.menuIndex = menuIndex;
        this.menu = menu;
        this.controllerState = controllerState;
        this.openKeyButtons = List.copyOf(openKeyButtons);
        this.keyboardOpened = keyboardOpened;
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public RadialMenu getMenu() {
        return menu;
    }

    public ControllerState getControllerState() {
        return controllerState;
    }

    public List<String> getOpenKeyButtons() {
        return openKeyButtons;
    }

    public boolean isKeyboardOpened() {
        return keyboardOpened;
    }

    public String getEditShortcutButton() {
        return editShortcutButton;
    }

    /**
     * Returns the first of buttonY and buttonX that is not used by the use or destroy buttons,
     * otherwise rightTrigger, which is not checked. For example, use=[buttonY] and destroy=[]
     * gives buttonX.
     */
    static String resolveEditShortcutButton(List<String> useKeyButtons, List<String> destroyKeyButtons) {
        if (!useKeyButtons.contains("buttonY")
                && !destroyKeyButtons.contains("buttonY")) {
            return "buttonY";
        }
        if (!useKeyButtons.contains("buttonX")
                && !destroyKeyButtons.contains("buttonX")) {
            return "buttonX";
        }
        return "rightTrigger";
    }

    /**
     * Re-prepares the menu through the manager, then rebuilds the widgets so that edited slots and
     * their layout take effect.
     */
    public void refreshAfterEdit() {
        RadialMenuManager.getInstance().prepareMenuForDisplay(menu);
        rebuildSlotButtons();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        openDebounceTicks = 0;
        // Uses width and height, which the screen has already set by the time init runs.
        rebuildSlotButtons();

        BindingRegistry registry = ControlFlex.getBindingRegistry();
        String layer = menu.getAssignedLayer();
        ActionBinding useBinding = registry.getEffectiveBinding("use", layer);
        // A missing or unbound use binding gives an empty list, which turns off use-key presses in
        // trySemanticPress.
        this.useKeyButtons = useBinding != null && useBinding.isBound()
                ? List.copyOf(useBinding.getControllerButtons()) : List.of();
        this.destroyKeyButtons = RadialHintResolver.destroyKeyButtons(layer);
        this.editShortcutButton = resolveEditShortcutButton(useKeyButtons, destroyKeyButtons);
        confirmBinding = registry.getEffectiveBinding("gui_press", "gui");
        backBinding = registry.getEffectiveBinding("gui_back", "gui");
        // Seeds every tracked button with its current state, so a button still held while the menu
        // opens does not count as a fresh press on the first tick.
        if (controllerState.isConnected) {
            for (String btn : trackedInteractionButtons()) {
                previousButtonStates.put(btn, controllerState.isButtonPressed(btn));
            }
        }

        ((ICursorVisible) this).controlflex$setCursorVisible(false);
    }

    /**
     * Removes the old slot widgets, lays out one square widget per slot around the screen centre,
     * restores the remembered selection if it is still in range, and warps the cursor to it.
     */
    private void rebuildSlotButtons() {
        stickSelector.reset();

        for (RadialButton button : buttons) {
            if (button != null) {
                removeWidget(button);
            }
        }

        int centerX = width / 2;
        int centerY = height / 2;
        List<RadialItem> slots = menu.getSlots();
        int n = slots.size();
        // With no slots there are no widgets and no selection. The radii keep their previous
        // values.
        if (n == 0) {
            buttons = new RadialButton[0];
            selectedButton = -1;
            return;
        }

        RadialRingLayout.Metrics metrics = RadialRingLayout.metricsForScale(n, menu.getMenuScale());
        radialRadius = metrics.radialRadius();
        ringInnerRadius = metrics.ringInnerRadius();
        ringOuterRadius = metrics.ringOuterRadius();

        RadialButton[] nextButtons = new RadialButton[n];
        for (int i = 0; i < n; i++) {
            // Slot i sits at i/n of a full turn, starting at -π/2 (straight up). Because screen y
            // grows downward the slots run clockwise: for n=4 the angles -90°, 0°, 90° and 180°
            // put them at top, right, bottom and left.
            float angle = 2.0f * (float) Math.PI * i / n - (float) Math.PI / 2.0f;
            float x = centerX + Mth.cos(angle) * radialRadius;
            float y = centerY + Mth.sin(angle) * radialRadius;
            // Each widget is built at the centre, and setTarget then moves it to its place on the
            // ring.
            nextButtons[i] = new RadialButton(
                    slots.get(i), centerX - metrics.slotHalf(), centerY - metrics.slotHalf(), metrics.slotSize());
            nextButtons[i].setTarget(
                    (int) (x - metrics.slotHalf()), (int) (y - metrics.slotHalf()));
            addRenderableWidget(nextButtons[i]);
        }
        buttons = nextButtons;

        int last = menu.getLastSelectedSlot();
        selectedButton = -1;
        // A remembered slot that is out of range, for example after slots were removed, leaves
        // selectedButton at -1.
        if (last >= 0 && last < buttons.length) {
            selectedButton = last;
            buttons[last].setHighlighted(true);
        } else if (buttons.length > 0) {
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setHighlighted(false);
            }
        }
        syncCursorToSelection();
    }

    private void openInGameEdit() {
        openInGameEdit(-1);
    }

    /**
     * 进入局内编辑；{@code autoPressSlotIndex >= 0} 时针对该槽位。
     */
    private void openInGameEdit(int autoPressSlotIndex) {
        menu.setLastSelectedSlot(selectedButton);
        dismissOnlyOnExplicitClose = true;
        MCCompat.setScreen(minecraft, RadialMenuEditScreen.forInGamePress(this, menuIndex, menu, autoPressSlotIndex));
    }

    /**
     * Builds a new set on every call, so duplicate buttons across the roles collapse. It lists
     * every button whose state the screen snapshots.
     */
    private Set<String> trackedInteractionButtons() {
        Set<String> buttons = new HashSet<>(openKeyButtons);
        buttons.add(editShortcutButton);
        buttons.addAll(useKeyButtons);
        buttons.addAll(destroyKeyButtons);
        if (confirmBinding.isBound()) {
            buttons.addAll(confirmBinding.getControllerButtons());
        }
        if (backBinding.isBound()) {
            buttons.addAll(backBinding.getControllerButtons());
        }
        return buttons;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        if (button == 1 && openDebounceTicks > OPEN_DEBOUNCE) {
            for (int i = 0; i < buttons.length; i++) {
                RadialButton radialButton = buttons[i];
                if (radialButton.isMouseOver(mouseX, mouseY)) {
                    selectButton(i, false);
                    handleConfirm();
                    return true;
                }
            }
        }

        return super.mouseClicked(event, isBeforeDrag);
    }

    /**
     * 鼠标移动时更新高亮（仅在选中槽位变化时播放音效）。
     */
    public void mouseMoved(double mouseX, double mouseY) {
        // The first slot under the pointer, in index order, wins. Moving over empty space keeps
        // the current selection.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isMouseOver(mouseX, mouseY)) {
                selectButton(i, true);
                break;
            }
        }
    }

    /**
     * 切换高亮并同步真实 MC 鼠标到该槽位中心。
     */
    private void selectButton(int index, boolean playSound) {
        // Out-of-range indices and the current selection are ignored, so no sound plays and the
        // cursor is not warped again.
        if (index < 0 || index >= buttons.length || index == selectedButton) {
            return;
        }
        selectedButton = index;
        // Resets every widget's highlight so that exactly one slot is highlighted.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setHighlighted(i == selectedButton);
        }
        syncCursorToSelection();
        if (playSound) {
            playNavSound();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Escape remembers the selected slot and closes. Other keys use the default screen
        // handling.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            menu.setLastSelectedSlot(selectedButton);
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        super.tick();

        if (!keyboardOpened && !controllerState.isConnected) {
            onClose();
            return;
        }

        if (minecraft.level == null || minecraft.player == null) {
            onClose();
            return;
        }

        // The cap keeps the counter at OPEN_DEBOUNCE + 1 (4) instead of growing forever.
        openDebounceTicks = Math.min(openDebounceTicks + 1, OPEN_DEBOUNCE + 1);

        if (hintTicksRemaining > 0) {
            hintTicksRemaining--;
        }

        tickEditShortcut();
        tickInteraction();

        if (buttons.length > 0) {
            updateSelectionFromStick();
        }

        RadialMenuManager.getInstance().getRadialSession().tickWhileScreenOpen(minecraft, this);
    }

    @Override
    public void onClose() {
        RadialTempBindingSession session = RadialMenuManager.getInstance().getRadialSession();
        RadialTempBindingSession.Phase phase = session.getPhase();
        boolean windowInFlight = phase == RadialTempBindingSession.Phase.USE_PREP
                || phase == RadialTempBindingSession.Phase.WAIT_TRIGGER_RELEASE
                || phase == RadialTempBindingSession.Phase.DISMISS_PENDING
                || phase == RadialTempBindingSession.Phase.DISPATCH
                || phase == RadialTempBindingSession.Phase.RESTORING;
        if (!windowInFlight) {
            session.forceEnd(RadialTempBindingSession.SessionEndReason.SCREEN_CLOSE);
        }

        // Clears the current screen only if it is still this one, so a call made after another
        // screen replaced it leaves that screen up.
        if (MCCompat.getScreen(minecraft) == this) {
            MCCompat.setScreen(minecraft, null);
        }
    }

    @Override
    public void removed() {
        super.removed();
    }

    private void tickEditShortcut() {
        // The session check blocks the editor while a quick-select is running. isButtonJustPressed
        // also records the button's new state as a side effect.
        if (openDebounceTicks <= OPEN_DEBOUNCE) return;
        if (RadialMenuManager.getInstance().getRadialSession().isActive()) return;
        if (isButtonJustPressed(editShortcutButton)) {
            openInGameEdit();
        }
    }

    private void tickInteraction() {
        if (openDebounceTicks <= OPEN_DEBOUNCE) {
            return;
        }
        // A use or destroy press that the session accepted skips the confirm and back bindings for
        // this tick.
        if (tickSemanticKeys()) {
            return;
        }
        if (menu.getMode() == RadialMenuMode.PRESS) {
            tickPressMode();
        } else {
            tickHoldMode();
        }
    }

    /**
     * In press mode the screen stays open until confirm, back, Escape or a close condition in
     * tick.
     */
    private void tickPressMode() {
        if (tickGuiBindings()) {
            return;
        }
    }

    private void tickHoldMode() {
        if (tickGuiBindings()) {
            return;
        }
        // Releasing any open button closes the menu and remembers the slot. An empty
        // openKeyButtons counts as not held, so a controller-opened hold menu without open buttons
        // closes on the first tick after the debounce.
        if (!dismissOnlyOnExplicitClose && !keyboardOpened && !isOpenKeyHeld()) {
            menu.setLastSelectedSlot(selectedButton);
            onClose();
        }
    }

    /**
     * Snapshots the current and previous state of every tracked button and feeds the bound confirm
     * and back bindings to the combo manager. It returns true when an event matching a binding's
     * trigger mode was acted on.
     */
    private boolean tickGuiBindings() {
        Map<String, Boolean> current = new java.util.HashMap<>();
        Map<String, Boolean> previous = new java.util.HashMap<>();
        for (String btn : trackedInteractionButtons()) {
            boolean cur = controllerState.isButtonPressed(btn);
            current.put(btn, cur);
            // A button with no recorded state uses its current value as previous, so it cannot
            // produce an edge on the first tick it is seen.
            previous.put(btn, previousButtonStates.getOrDefault(btn, cur));
        }

        java.util.List<ActionBinding> candidates = new java.util.ArrayList<>(2);
        if (confirmBinding.isBound()) candidates.add(confirmBinding);
        if (backBinding.isBound()) candidates.add(backBinding);
        if (candidates.isEmpty()) {
            // With no bound bindings the states are still committed, so the next tick's edges stay
            // correct.
            commitButtonStates(current);
            return false;
        }

        BindingRegistry registry = ControlFlex.getBindingRegistry();
        // A one-element array lets the lambda set the flag, because a captured local must be
        // effectively final.
        boolean[] handled = {false};
        EventSink sink = (actionId, events) -> {
            // Only the first matching action in a tick is acted on, which stops confirm and back
            // both firing in the same tick.
            if (handled[0]) return;
            // Any action id other than gui_press reads the back binding's trigger mode.
            ActionBinding binding = "gui_press".equals(actionId) ? confirmBinding : backBinding;
            TriggerMode mode = binding.getTriggerMode();
            for (Event event : events) {
                if (!TriggerEventMatcher.matches(mode, event)) continue;
                if ("gui_press".equals(actionId)) {
                    handleConfirm();
                    handled[0] = true;
                    return;
                }
                if ("gui_back".equals(actionId)) {
                    menu.setLastSelectedSlot(selectedButton);
                    onClose();
                    handled[0] = true;
                    return;
                }
            }
        };

        guiBindingManager.onTick(current, previous, candidates,
                registry.getTapThresholdTicks(), registry.getDelayPressTicks(), registry.getLongPressThresholdTicks(), sink);
        // Commits after onTick, so next tick's previous values equal this tick's current values.
        commitButtonStates(current);
        return handled[0];
    }

    private void commitButtonStates(Map<String, Boolean> current) {
        previousButtonStates.putAll(current);
    }

    /**
     * 处理 GUI 确认：空槽位打开编辑界面；命令类直接执行；UseItem/Binding 走会话。
     */
    private void handleConfirm() {
        if (RadialMenuManager.getInstance().getRadialSession().isActive()) {
            return;
        }
        if (selectedButton < 0) {
            menu.setLastSelectedSlot(selectedButton);
            onClose();
            return;
        }
        RadialItem radialItem = buttons[selectedButton].getItem();
        if (radialItem instanceof EmptyRadialItem) {
            openInGameEdit(selectedButton);
        } else if (radialItem instanceof CommandRadialItem commandItem) {
            // A failed command shows the failure message and closes without the click sound.
            if (!commandItem.invoke()) {
                finishWithFeedback(Component.translatable("controlflex.radial.fail.unavailable"));
                return;
            }
            playClickSound();
            menu.setLastSelectedSlot(selectedButton);
            onClose();
        } else if (radialItem instanceof UseItemRadialItem useItem) {
            // Use-item and binding slots are triggered by the confirm binding's buttons with
            // source CONFIRM, so an unbound confirm binding cannot start a session.
            if (!confirmBinding.isBound()) {
                finishWithFeedback(Component.translatable("controlflex.radial.fail.unavailable"));
                return;
            }
            trySessionTrigger(useItem, RadialTempBindingSession.TriggerSource.CONFIRM, confirmBinding.getControllerButtons());
        } else if (radialItem instanceof BindingRadialItem bindingItem) {
            if (!confirmBinding.isBound()) {
                finishWithFeedback(Component.translatable("controlflex.radial.fail.unavailable"));
                return;
            }
            trySessionTrigger(bindingItem, RadialTempBindingSession.TriggerSource.CONFIRM, confirmBinding.getControllerButtons());
        } else {
            finishWithFeedback(Component.translatable("controlflex.radial.fail.unavailable"));
        }
    }

    // ------------------------------------------------------------------
    // 快速选择会话（Quick Select Session）
    // ------------------------------------------------------------------

    /**
     * 尝试开启会话并把首次按下转发给会话；会话接受时播放点击音效并记录选中槽位，
     * 被拒时显示提示或反馈。
     *
     * @return 会话返回的结果
     */
    private RadialTempBindingSession.TriggerResult trySessionTrigger(
            RadialItem item, RadialTempBindingSession.TriggerSource source, List<String> triggerButtons) {
        if (triggerButtons.isEmpty()) {
            finishWithFeedback(Component.translatable("controlflex.radial.fail.unavailable"));
            return RadialTempBindingSession.TriggerResult.REJECTED_UNSUPPORTED;
        }
        RadialTempBindingSession.TriggerResult result =
                RadialMenuManager.getInstance().getRadialSession().onTriggerPress(
                        item, source, List.copyOf(triggerButtons), menu.getAssignedLayer());
        switch (result) {
            case ACCEPTED -> {
                playClickSound();
                menu.setLastSelectedSlot(selectedButton);
            }
            case REJECTED_UNSUPPORTED -> {
                // Without a player this reports unavailable. Otherwise it names the missing item
                // and closes.
                if (item instanceof UseItemRadialItem useItem) {
                    if (minecraft.player == null) {
                        finishWithFeedback(Component.translatable("controlflex.radial.fail.unavailable"));
                        return result;
                    }
                    finishWithFeedback(Component.translatable("controlflex.radial.fail.item_not_found", useItem.name()));
                } else if (item instanceof CommandRadialItem) {
                    // The hint appears when confirm is unbound or shares no button with the
                    // pressed group. For example, a use-key press [buttonB] with confirm [buttonA]
                    // shows the hint, while a press that came through confirm itself shows nothing
                    // and leaves the menu open.
                    if (!(confirmBinding.isBound()
                            && !Collections.disjoint(triggerButtons, confirmBinding.getControllerButtons()))) {
                        showWrongKeyHint(selectedButton);
                    }
                } else {
                    finishWithFeedback(Component.translatable("controlflex.radial.fail.unavailable"));
                }
            }
            case REJECTED_BUSY -> finishWithFeedback(Component.translatable("controlflex.radial.fail.busy"));
            case REJECTED_WRONG_KEY -> {
                // Use items get a hint naming the right trigger. Binding and command items get the
                // confirm hint, with the same condition on whether confirm's buttons were pressed.
                if (item instanceof UseItemRadialItem useItem) {
                    showWrongKeyHint(selectedButton, useItem, source);
                } else if ((item instanceof BindingRadialItem || item instanceof CommandRadialItem)
                        && !(confirmBinding.isBound()
                        && !Collections.disjoint(triggerButtons, confirmBinding.getControllerButtons()))) {
                    showWrongKeyHint(selectedButton);
                }
            }
            default -> {
            }
        }
        return result;
    }

    /**
     * 显示“正确按键”提示。优先检测目标键未绑定：此时显示专用错误消息而非误导性的按钮提示。
     */
    private void showWrongKeyHint(int slot, UseItemRadialItem useItem, RadialTempBindingSession.TriggerSource wrongSource) {
        // 检测目标键是否未绑定
        if (wrongSource == RadialTempBindingSession.TriggerSource.DESTROY_KEY
                && useItem.getInteractionMode() == ItemInteractionMode.USE
                && useKeyButtons.isEmpty()) {
            showPlainHint(slot, Component.translatable(
                    "controlflex.radial.fail.use_key_unbound", useItem.name()));
            return;
        }
        if (wrongSource == RadialTempBindingSession.TriggerSource.USE_KEY
                && useItem.getInteractionMode() == ItemInteractionMode.DESTROY
                && destroyKeyButtons.isEmpty()) {
            showPlainHint(slot, Component.translatable(
                    "controlflex.radial.fail.destroy_key_unbound", useItem.name()));
            return;
        }

        List<String> hintButtons = RadialHintResolver.correctTriggerButtons(
                useItem, confirmBinding, useKeyButtons, destroyKeyButtons);
        // If the resolver finds no buttons to show, the plain unavailable message is used instead.
        if (hintButtons.isEmpty()) {
            showPlainHint(slot, Component.translatable("controlflex.radial.fail.unavailable"));
            return;
        }
        showButtonHint(slot, RadialHintResolver.wrongKeyHintKey(useItem, wrongSource), hintButtons);
    }

    /** 显示“正确按键”提示（confirm 路径）。 */
    private void showWrongKeyHint(int slot) {
        // Shows the confirm binding's buttons, or the plain unavailable message when the resolver
        // returns none.
        List<String> hintButtons = RadialHintResolver.confirmButtons(confirmBinding);
        if (hintButtons.isEmpty()) {
            showPlainHint(slot, Component.translatable("controlflex.radial.fail.unavailable"));
            return;
        }
        showButtonHint(slot, RadialHintResolver.wrongKeyHintKey(), hintButtons);
    }

    /**
     * Sets the button form of the hint and clears the plain form. 60 ticks is about three seconds
     * at Minecraft's 20 ticks per second.
     */
    private void showButtonHint(int slot, String messageKey, List<String> buttonIds) {
        this.hintMessageKey = messageKey;
        this.hintButtonIds = List.copyOf(buttonIds);
        this.hintPlainText = null;
        this.hintSlot = slot;
        this.hintTicksRemaining = 60;
    }

    /**
     * Sets the plain-text form of the hint and clears the button form, with the same 60-tick
     * lifetime.
     */
    private void showPlainHint(int slot, Component text) {
        this.hintMessageKey = null;
        this.hintButtonIds = null;
        this.hintPlainText = text;
        this.hintSlot = slot;
        this.hintTicksRemaining = 60;
    }

    /** 通过 RadialMenuFeedback 显示反馈，然后关闭 GUI。 */
    private void finishWithFeedback(Component message) {
        // The slot is remembered before closing, so the next opening starts on the same slot.
        RadialMenuFeedback.show(message);
        menu.setLastSelectedSlot(selectedButton);
        onClose();
    }

    /**
     * 处理 useKeyButtons / destroyKeyButtons 的单次按下：光标在槽位上时首次按下直接触发该槽位。
     * 同时管理会话释放检测。
     *
     * @return true 当一个槽位被触发、调用方应跳过其它交互逻辑
     */
    private boolean tickSemanticKeys() {
        // Release detection runs even with no selection or an active session, so the session
        // always learns when its trigger group is let go.
        RadialTempBindingSession session = RadialMenuManager.getInstance().getRadialSession();
        // 无论是否选中槽位都执行释放检测
        tickSemanticReleases(session);

        if (selectedButton < 0) {
            return false;
        }
        if (session.isActive()) {
            // 会话期间不允许在新槽位触发新会话
            return false;
        }
        RadialItem radialItem = buttons[selectedButton].getItem();
        // The use key is tried before the destroy key, so a tick where the use key is accepted
        // never checks the destroy key.
        if (trySemanticPress(radialItem, useKeyButtons, RadialTempBindingSession.TriggerSource.USE_KEY)) {
            return true;
        }
        return trySemanticPress(radialItem, destroyKeyButtons, RadialTempBindingSession.TriggerSource.DESTROY_KEY);
    }

    /**
     * 检测当前激活触发源的按钮组释放并转发给会话。
     */
    private void tickSemanticReleases(RadialTempBindingSession session) {
        if (!session.isActive()) {
            return;
        }
        // tickEditShortcut returns early while a session is active and this runs first in
        // tickInteraction, so previousButtonStates still holds last tick's values here.
        RadialTempBindingSession.TriggerSource source = session.getActiveTriggerSource();
        List<String> group = triggerButtonsForSource(source);
        if (group.isEmpty()) {
            return;
        }
        // 该组先前全部按下，现在至少一个松开
        if (wereAllPressed(group) && !areAllPressed(group)) {
            session.onTriggerRelease(source);
        }
    }

    /** 根据触发源获取对应的按钮组；CONFIRM 走 confirmBinding。*/
    private List<String> triggerButtonsForSource(RadialTempBindingSession.TriggerSource source) {
        return switch (source) {
            // An unbound confirm binding gives an empty group, which tickSemanticReleases ignores.
            case CONFIRM -> confirmBinding.isBound() ? confirmBinding.getControllerButtons() : List.of();
            case USE_KEY -> useKeyButtons;
            case DESTROY_KEY -> destroyKeyButtons;
        };
    }

    /** 检查 buttons 列表中是否全部在 previousButtonStates 中被记录为按下。 */
    private boolean wereAllPressed(List<String> buttons) {
        // An empty group is never counted as all pressed, and a button with no record counts as
        // not pressed.
        if (buttons.isEmpty()) return false;
        for (String btn : buttons) {
            if (!previousButtonStates.getOrDefault(btn, false)) {
                return false;
            }
        }
        return true;
    }

    /** 检查 buttons 列表中是否全部当前按下。 */
    private boolean areAllPressed(List<String> buttons) {
        // Reads the live controller state. An empty list returns false, matching wereAllPressed.
        if (buttons.isEmpty()) return false;
        for (String btn : buttons) {
            if (!controllerState.isButtonPressed(btn)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查单组按键是否新按下，若是则转发给会话；会话接受时返回 true。
     */
    private boolean trySemanticPress(
            RadialItem item, List<String> buttons, RadialTempBindingSession.TriggerSource source) {
        if (buttons.isEmpty() || item instanceof EmptyRadialItem) {
            return false;
        }
        // Only buttons that already had a record are saved. A button recorded for the first time
        // keeps its new value after a restore.
        Map<String, Boolean> saved = new HashMap<>();
        for (String btn : buttons) {
            Boolean prev = previousButtonStates.get(btn);
            if (prev != null) {
                saved.put(btn, prev);
            }
        }
        boolean justPressed = false;
        for (String btn : buttons) {
            if (isButtonJustPressed(btn)) {
                justPressed = true;
                break;
            }
        }
        if (!justPressed) {
            restoreButtonStates(saved);
            return false;
        }
        RadialTempBindingSession.TriggerResult result = trySessionTrigger(item, source, buttons);
        if (result != RadialTempBindingSession.TriggerResult.ACCEPTED) {
            // 会话被拒：恢复按键状态
            restoreButtonStates(saved);
        }
        return result == RadialTempBindingSession.TriggerResult.ACCEPTED;
    }

    private void restoreButtonStates(Map<String, Boolean> saved) {
        for (Map.Entry<String, Boolean> entry : saved.entrySet()) {
            previousButtonStates.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 根据配置的摇杆与当前摇杆量选择槽位。
     */
    private void updateSelectionFromStick() {
        SelectionStick mode = RadialMenuManager.getInstance().getSelectionStick();
        float x = 0f;
        float y = 0f;
        switch (mode) {
            case LEFT -> {
                x = controllerState.leftStickX;
                y = controllerState.leftStickY;
            }
            case RIGHT -> {
                x = controllerState.rightStickX;
                y = controllerState.rightStickY;
            }
            case BOTH -> {
                // Compares squared lengths, and the left stick wins ties. For example, left (0.3,
                // 0.4) gives 0.25 and right (0.6, 0) gives 0.36, so the right stick is used.
                float leftMag = controllerState.leftStickX * controllerState.leftStickX
                        + controllerState.leftStickY * controllerState.leftStickY;
                float rightMag = controllerState.rightStickX * controllerState.rightStickX
                        + controllerState.rightStickY * controllerState.rightStickY;
                if (leftMag >= rightMag) {
                    x = controllerState.leftStickX;
                    y = controllerState.leftStickY;
                } else {
                    x = controllerState.rightStickX;
                    y = controllerState.rightStickY;
                }
            }
            // Any other mode passes (0, 0) to the selector.
            default -> {
            }
        }
        int newSelected = stickSelector.update(x, y, buttons.length, selectedButton);
        if (newSelected >= 0 && newSelected < buttons.length && newSelected != selectedButton) {
            selectButton(newSelected, true);
        }
    }

    /**
     * 将真实 MC 光标移到当前高亮槽位中心（GUI 坐标经 CursorController 换算）；无选中时移到屏幕中心。
     */
    private void syncCursorToSelection() {
        if (minecraft == null) {
            return;
        }
        CursorController cc = ControlFlex.getCursorController();
        if (cc == null) {
            return;
        }
        // Warps to the centre of the selected widget. With no valid selection it warps to the
        // screen centre.
        if (selectedButton >= 0 && selectedButton < buttons.length) {
            RadialButton button = buttons[selectedButton];
            cc.warpToGui(minecraft,
                    button.getX() + button.getWidth() / 2.0,
                    button.getY() + button.getHeight() / 2.0);
        } else {
            cc.warpToGui(minecraft, width / 2.0, height / 2.0);
        }
    }

    private boolean isOpenKeyHeld() {
        // Needs every open button held at once. An empty list returns false.
        if (openKeyButtons.isEmpty()) {
            return false;
        }
        for (String btn : openKeyButtons) {
            if (!controllerState.isButtonPressed(btn)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rising-edge test that also stores the current state, so a second call for the same button in
     * the same tick returns false. For example, previous false and current true returns true once.
     */
    private boolean isButtonJustPressed(String buttonName) {
        boolean current = controllerState.isButtonPressed(buttonName);
        boolean previous = previousButtonStates.getOrDefault(buttonName, false);
        previousButtonStates.put(buttonName, current);
        return current && !previous;
    }

    private void playClickSound() {
        SoundManager sounds = minecraft.getSoundManager();
        sounds.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    private void playNavSound() {
        SoundManager sounds = minecraft.getSoundManager();
        // The second forUI argument is pitch, so navigation uses the pickup sound raised to 1.5.
        sounds.play(SimpleSoundInstance.forUI(SoundEvents.ITEM_PICKUP, 1.5f));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (buttons.length > 0) {
            RadialRingRenderer.render(graphics, width, height, width / 2, height / 2,
                    ringInnerRadius, ringOuterRadius, buttons.length, selectedButton);
        }

        super.extractRenderState(graphics, mouseX, mouseY, delta);
        renderSlotStatuses(graphics, delta);

        // A hint on the bottom slot uses the same band below the ring as the centre text, so the
        // centre text is skipped while it shows.
        if (!isBottomSlotHintActive()) {
            drawCenterText(graphics, delta);
        }

        if (isHintActive() && hintSlot >= 0 && hintSlot < buttons.length) {
            drawSlotHint(graphics, buttons[hintSlot], hintSlot);
        }
    }

    /**
     * Resolves each slot's status once per frame and passes the array to four passes in order:
     * backdrop, count badge, cooldown overlay, cooldown label. Later passes paint over earlier
     * ones.
     */
    private void renderSlotStatuses(GuiGraphicsExtractor graphics, float delta) {
        if (minecraft == null || minecraft.player == null || buttons.length == 0) {
            return;
        }
        RadialItemStatus[] statuses = new RadialItemStatus[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            statuses[i] = buttons[i] == null
                    ? RadialItemStatus.NOT_ITEM
                    : RadialItemStatus.resolve(buttons[i].getItem(), minecraft.player, delta);
        }
        // 统一压栈，绘制结束后恢复 pose。
        var pose = graphics.pose();
        // The finally block keeps the pose stack balanced even if a drawing pass throws.
        pose.pushMatrix();
        try {
            drawStatusBackdrops(graphics, statuses);
            drawCountLabels(graphics, statuses);
            drawCooldownOverlays(graphics, statuses);
            drawCooldownLabels(graphics, statuses);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Darkens item slots whose item is unknown or missing. Other states get no backdrop.
     */
    private void drawStatusBackdrops(GuiGraphicsExtractor graphics, RadialItemStatus[] statuses) {
        for (int i = 0; i < buttons.length; i++) {
            RadialButton button = buttons[i];
            RadialItemStatus status = statuses[i];
            if (button == null || !status.isItemSlot()) {
                continue;
            }
            int x = button.getX();
            int y = button.getY();
            int size = button.getWidth();
            if (status.isUnknown()) {
                graphics.fill(x, y, x + size, y + size, STATUS_OVERLAY_UNKNOWN);
            } else if (status.isMissing()) {
                graphics.fill(x, y, x + size, y + size, STATUS_OVERLAY_MISSING);
            }
        }
    }

    /**
     * Unknown items show a centred "?". Otherwise the badge is anchored at the bottom-right corner
     * of the icon box, showing "0" for a missing item or the count label when the count is above
     * 1. A count of 1 shows no badge.
     */
    private void drawCountLabels(GuiGraphicsExtractor graphics, RadialItemStatus[] statuses) {
        for (int i = 0; i < buttons.length; i++) {
            RadialButton button = buttons[i];
            RadialItemStatus status = statuses[i];
            if (button == null || !status.isItemSlot()) {
                continue;
            }
            int x = button.getX();
            int y = button.getY();
            int size = button.getWidth();
            if (status.isUnknown()) {
                drawCenteredStatusText(graphics, Component.literal("?"), x + size / 2, y + size / 2, STATUS_MISSING_COLOR);
                continue;
            }

            // Single-slot metrics for this slot size give the icon inset and draw size, which
            // locate the icon box inside the widget.
            RadialRingLayout.Metrics metrics = RadialRingLayout.metrics(1, size);
            int iconRight = x + metrics.iconInset() + metrics.iconDrawSize();
            int iconBottom = y + metrics.iconInset() + metrics.iconDrawSize();
            if (status.isMissing()) {
                drawScaledCornerStatusText(graphics, Component.literal("0"), iconRight, iconBottom, STATUS_MISSING_COLOR);
            } else if (status.count() > 1) {
                drawScaledCornerStatusText(
                        graphics,
                        Component.literal(RadialItemStatus.countLabel(status.count())),
                        iconRight,
                        iconBottom,
                        STATUS_COUNT_COLOR
                );
            }
        }
    }

    /**
     * Draws the cooldown fill over the icon box only, and only for known item slots with a
     * positive cooldown.
     */
    private void drawCooldownOverlays(GuiGraphicsExtractor graphics, RadialItemStatus[] statuses) {
        for (int i = 0; i < buttons.length; i++) {
            RadialButton button = buttons[i];
            RadialItemStatus status = statuses[i];
            if (button == null || !status.isItemSlot() || status.isUnknown() || status.cooldownPercent() <= 0.0F) {
                continue;
            }
            int x = button.getX();
            int y = button.getY();
            int size = button.getWidth();
            RadialRingLayout.Metrics metrics = RadialRingLayout.metrics(1, size);
            RadialSlotStatusRenderer.drawCooldownOverlay(
                    graphics,
                    x + metrics.iconInset(),
                    y + metrics.iconInset(),
                    metrics.iconDrawSize(),
                    status.cooldownPercent()
            );
        }
    }

    /**
     * Skips slots narrower than 24 pixels and labels too wide to fit. For example, a 30-pixel text
     * at 0.75 scale is 22.5, which is more than 24 - 2 = 22, so it is skipped.
     */
    private void drawCooldownLabels(GuiGraphicsExtractor graphics, RadialItemStatus[] statuses) {
        for (int i = 0; i < buttons.length; i++) {
            RadialButton button = buttons[i];
            RadialItemStatus status = statuses[i];
            if (button == null || !status.isItemSlot() || status.isUnknown() || status.cooldownPercent() <= 0.0F
                    || !status.showsCooldownSeconds() || button.getWidth() < 24) {
                continue;
            }
            Component seconds = Component.translatable("controlflex.radial.status.cooldown", status.cooldownSeconds());
            int size = button.getWidth();
            if (this.font.width(seconds) * STATUS_TEXT_SCALE > size - 2) {
                continue;
            }
            int x = button.getX();
            int y = button.getY();
            RadialRingLayout.Metrics metrics = RadialRingLayout.metrics(1, size);
            int iconY = y + metrics.iconInset();
            // With a count badge the label moves near the top of the icon, away from the corner
            // badge. With Minecraft's 9-pixel line height it is centred at round(iconY + 4.375);
            // without a badge it uses the slot centre.
            boolean countBadge = status.isMissing() || status.count() > 1;
            int centerX = x + size / 2;
            int centerY = countBadge
                    ? Math.round(iconY + 1.0F + this.font.lineHeight * STATUS_TEXT_SCALE / 2.0F)
                    : y + size / 2;
            drawScaledCenteredStatusText(graphics, seconds, centerX, centerY, STATUS_COOLDOWN_COLOR);
        }
    }

    /**
     * Translates to the centre point, then offsets by half the text width and height so the text
     * is centred on it.
     */
    private void drawCenteredStatusText(GuiGraphicsExtractor graphics, Component text, int centerX, int centerY, int color) {
        var pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(centerX, centerY);
        graphics.text(this.font, text, -this.font.width(text) / 2, -this.font.lineHeight / 2, color);
        pose.popMatrix();
    }

    /**
     * Scales after translating, so the text shrinks around the centre point and stays centred.
     */
    private void drawScaledCenteredStatusText(GuiGraphicsExtractor graphics, Component text, int centerX, int centerY, int color) {
        var pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(centerX, centerY);
        pose.scale(STATUS_TEXT_SCALE, STATUS_TEXT_SCALE);
        graphics.text(this.font, text, -this.font.width(text) / 2, -this.font.lineHeight / 2, color);
        pose.popMatrix();
    }

    /**
     * Offsets by the full width and height, so the scaled text's bottom-right corner sits on the
     * given point.
     */
    private void drawScaledCornerStatusText(GuiGraphicsExtractor graphics, Component text, int right, int bottom, int color) {
        var pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(right, bottom);
        pose.scale(STATUS_TEXT_SCALE, STATUS_TEXT_SCALE);
        graphics.text(this.font, text, -this.font.width(text), -this.font.lineHeight, color);
        pose.popMatrix();
    }

    /**
     * The hint is active while ticks remain and one of its forms is complete. A button form with
     * an empty id list does not count.
     */
    private boolean isHintActive() {
        if (hintTicksRemaining <= 0) {
            return false;
        }
        return (hintMessageKey != null && hintButtonIds != null && !hintButtonIds.isEmpty())
                || hintPlainText != null;
    }

    /**
     * Used by the renderer to decide whether the centre text gives way to a hint in the band below
     * the ring.
     */
    private boolean isBottomSlotHintActive() {
        if (!isHintActive() || hintSlot < 0 || hintSlot >= buttons.length) {
            return false;
        }
        RadialButton btn = buttons[hintSlot];
        int slotCx = btn.getX() + btn.getWidth() / 2;
        return hintSide(hintSlot, slotCx) == HintSide.BOTTOM;
    }

    /**
     * A bottom-slot hint is centred in the band under the ring. Any other hint is placed beside
     * its slot by hintPosition.
     */
    private void drawSlotHint(GuiGraphicsExtractor graphics, RadialButton btn, int slotIndex) {
        int hintColor = 0xFFFFFF55;
        if (hintMessageKey != null && hintButtonIds != null && !hintButtonIds.isEmpty()) {
            ControllerButtonHintRenderer.Layout layout = ControllerButtonHintRenderer.measure(font, hintMessageKey, hintButtonIds);
            if (hintSide(slotIndex, btn.getX() + btn.getWidth() / 2) == HintSide.BOTTOM) {
                drawRingBottomHint(graphics, layout.width(), layout.height(), hintColor, null);
            } else {
                int[] pos = hintPosition(btn, slotIndex, layout.width(), layout.height());
                ControllerButtonHintRenderer.render(graphics, font, pos[0], pos[1], hintColor, hintMessageKey, hintButtonIds);
            }
        } else if (hintPlainText != null) {
            int hintW = font.width(hintPlainText);
            int hintH = font.lineHeight;
            if (hintSide(slotIndex, btn.getX() + btn.getWidth() / 2) == HintSide.BOTTOM) {
                drawRingBottomHint(graphics, hintW, hintH, hintColor, hintPlainText);
            } else {
                int[] pos = hintPosition(btn, slotIndex, hintW, hintH);
                graphics.text(font, hintPlainText, pos[0], pos[1], hintColor);
            }
        }
    }

    /**
     * Returns the top-left corner. For example, a LEFT hint is at x = slotX - 6 - hintW and is
     * centred vertically on the slot.
     */
    private int[] hintPosition(RadialButton btn, int slotIndex, int hintW, int hintH) {
        int slotCx = btn.getX() + btn.getWidth() / 2;
        int slotCy = btn.getY() + btn.getHeight() / 2;
        return switch (hintSide(slotIndex, slotCx)) {
            case LEFT -> new int[]{btn.getX() - HINT_GAP - hintW, slotCy - hintH / 2};
            case RIGHT -> new int[]{btn.getX() + btn.getWidth() + HINT_GAP, slotCy - hintH / 2};
            case TOP -> new int[]{slotCx - hintW / 2, btn.getY() - HINT_GAP - hintH};
            default -> new int[]{slotCx - hintW / 2, btn.getY() + btn.getHeight() + HINT_GAP};
        };
    }

    private HintSide hintSide(int slotIndex, int slotCx) {
        // The top and bottom extremes are checked first. With a single slot both extremes are
        // index 0, so it gets TOP.
        if (slotIndex == extremeSlotIndex(true)) {
            return HintSide.TOP;
        }
        if (slotIndex == extremeSlotIndex(false)) {
            return HintSide.BOTTOM;
        }
        // A slot centred exactly on the screen's midline counts as RIGHT.
        return slotCx >= width / 2 ? HintSide.RIGHT : HintSide.LEFT;
    }

    /**
     * Finds the slot with the smallest or largest centre y. The strict comparison keeps the lowest
     * index on ties. It reads buttons[0], and every caller reaches it only after checking that
     * hintSlot indexes a non-empty array.
     */
    private int extremeSlotIndex(boolean top) {
        int extreme = 0;
        int bestCy = buttons[0].getY() + buttons[0].getHeight() / 2;
        for (int i = 1; i < buttons.length; i++) {
            int cy = buttons[i].getY() + buttons[i].getHeight() / 2;
            if (top ? cy < bestCy : cy > bestCy) {
                bestCy = cy;
                extreme = i;
            }
        }
        return extreme;
    }

    private int ringBottomTextY() {
        int centerY = height / 2;
        // Before any slot layout ringOuterRadius is 0, so the one-slot layout's outer radius is
        // used to place the band.
        float ringOuter = ringOuterRadius > 0f ? ringOuterRadius : RadialRingLayout.compute(1).ringOuterRadius();
        return (int) (centerY + ringOuter + RING_BOTTOM_GAP);
    }

    private int ringBottomBandHeight() {
        // The band is at least 16 pixels tall even when the font line is shorter.
        return Math.max(font.lineHeight, 16);
    }

    private int ringBottomCenterY() {
        return ringBottomTextY() + ringBottomBandHeight() / 2;
    }

    /**
     * Centres the hint horizontally on the screen and vertically on the band below the ring. Plain
     * text takes priority over the button form.
     */
    private void drawRingBottomHint(GuiGraphicsExtractor graphics, int hintW, int hintH, int hintColor,
            @Nullable Component plainText) {
        int centerX = width / 2;
        int x = centerX - hintW / 2;
        int y = ringBottomCenterY() - hintH / 2;
        if (plainText != null) {
            graphics.text(font, plainText, x, y, hintColor);
        } else if (hintMessageKey != null && hintButtonIds != null) {
            // 消息与按键图标居中于大圆底部下方。
            ControllerButtonHintRenderer.render(graphics, font, x, y, hintColor, hintMessageKey, hintButtonIds);
        }
    }

    /**
     * With no selection or an empty slot, shows the edit-shortcut prompt with the resolved button.
     * Otherwise it wraps the item name to 66% of the screen width, shows at most three lines, and
     * adds a status line below.
     */
    private void drawCenterText(GuiGraphicsExtractor graphics, float delta) {
        int centerX = width / 2;
        int maxLineWidth = (int) (width * 0.66f);
        int maxLines = 3;

        boolean isEditing = selectedButton < 0 || selectedButton >= buttons.length
                || buttons[selectedButton].getItem() instanceof EmptyRadialItem;
        if (isEditing) {
            int color = 0xFFAAAAAA;
            String messageKey = "controlflex.radial.hint_edit_shortcut";
            List<String> buttonIds = List.of(editShortcutButton);
            ControllerButtonHintRenderer.Layout layout = ControllerButtonHintRenderer.measure(this.font, messageKey, buttonIds);
            int x = centerX - layout.width() / 2;
            int y = ringBottomCenterY() - layout.height() / 2;
            ControllerButtonHintRenderer.render(graphics, this.font, x, y, color, messageKey, buttonIds);
            return;
        }

        Component text = buttons[selectedButton].getItem().name();
        int color = 0xFFFFFFFF;
        List<net.minecraft.util.FormattedCharSequence> lines = this.font.split(text, maxLineWidth);
        int lineCount = Math.min(lines.size(), maxLines);

        RadialItemStatus status = (minecraft == null || minecraft.player == null)
                ? RadialItemStatus.NOT_ITEM
                : RadialItemStatus.resolve(buttons[selectedButton].getItem(), minecraft.player, delta);
        Component statusLine = itemStatusLine(status);
        int statusGap = statusLine != null ? 2 : 0;
        int statusHeight = statusLine != null ? statusGap + this.font.lineHeight : 0;
        // Vertically centres the whole block on the band. For example, two name lines with a
        // status line at 9-pixel lines give 18 + 2 + 9 = 29, so it starts 14 pixels above the band
        // centre.
        int totalHeight = lineCount * this.font.lineHeight + statusHeight;
        int startY = ringBottomCenterY() - totalHeight / 2;

        for (int i = 0; i < lineCount; i++) {
            net.minecraft.util.FormattedCharSequence line = lines.get(i);
            graphics.text(this.font, line,
                    centerX - this.font.width(line) / 2, startY + i * this.font.lineHeight, color);
        }
        if (statusLine != null) {
            int statusY = startY + lineCount * this.font.lineHeight + statusGap;
            graphics.text(this.font, statusLine,
                    centerX - this.font.width(statusLine) / 2, statusY, statusLineColor(status));
        }
    }

    /**
     * Returns null for non-item slots. Otherwise it gives unknown, not-in-inventory, or the count,
     * with the cooldown seconds appended when shown.
     */
    private @Nullable Component itemStatusLine(RadialItemStatus status) {
        if (!status.isItemSlot()) {
            return null;
        }
        if (status.isUnknown()) {
            return Component.translatable("controlflex.radial.status.unknown_item");
        }
        if (status.isMissing()) {
            return Component.translatable("controlflex.radial.status.not_in_inventory");
        }
        MutableComponent line = Component.translatable("controlflex.radial.status.count", RadialItemStatus.countLabel(status.count()));
        if (status.showsCooldownSeconds()) {
            line.append("  ").append(Component.translatable("controlflex.radial.status.cooldown", status.cooldownSeconds()));
        }
        return line;
    }

    /**
     * Red for unknown or missing, yellow while cooling down, otherwise light grey.
     */
    private int statusLineColor(RadialItemStatus status) {
        if (status.isUnknown() || status.isMissing()) {
            return STATUS_MISSING_COLOR;
        }
        if (status.cooldownPercent() > 0.0F) {
            return STATUS_COOLDOWN_COLOR;
        }
        return 0xFFCCCCCC;
    }

    /**
     * One square slot widget. It draws the selection border when highlighted, then the background
     * sprite scaled from 16 units to slotSize, then the item icon scaled by slotSize/24 at the
     * layout's icon inset.
     */
    static class RadialButton extends AbstractWidget {

        private static final int BORDER_PAD = 3;
        private static final int BORDER_THICKNESS = 2;
        private static final int BORDER_COLOR = 0xFFE8F4FF;
        private static final int BORDER_GLOW_COLOR = 0x6688BBFF;

        private final RadialItem item;
        private final int slotSize;
        private boolean highlighted;

        RadialButton(RadialItem item, int x, int y, int slotSize) {
            // The widget is square, with sides of slotSize, and its message is the item's name.
            super(x, y, slotSize, slotSize, item.name());
            this.item = item;
            this.slotSize = slotSize;
        }

        RadialItem getItem() {
            return item;
        }

        void setTarget(int x, int y) {
            setX(x);
            setY(y);
        }

        void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        boolean invoke() {
            return item.invoke();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            if (highlighted) {
                drawSelectionBorder(graphics);
            }

            // The 16x16 sprite is scaled to fill the slot. For example, slotSize 32 gives a scale
            // of 2.
            float texScale = slotSize / 16.0f;
            graphics.pose().pushMatrix();
            graphics.pose().translate(getX(), getY());
            graphics.pose().scale(texScale, texScale);
            int u = highlighted ? 16 : 0;
            GuiTextureBlit.blitRegion(graphics, BUTTON_TEXTURE,
                    0, 0, 16, 16, u, 0.0F, 16, 16, 32, 16);
            graphics.pose().popMatrix();

            RadialRingLayout.Metrics m = RadialRingLayout.metrics(1, slotSize);
            // The icon scale is slotSize divided by 24, so slotSize 36 draws the icon at 1.5
            // times.
            float iconScale = slotSize / 24.0f;
            graphics.pose().pushMatrix();
            graphics.pose().translate(getX() + m.iconInset(), getY() + m.iconInset());
            graphics.pose().scale(iconScale, iconScale);
            RadialIconRegistry.orDefault(item.icon()).draw(graphics, 0, 0, partialTick);
            graphics.pose().popMatrix();
        }

        /**
         * Draws a 1-pixel translucent glow just outside a box padded 3 pixels around the widget,
         * then a 2-pixel opaque border inside that box.
         */
        private void drawSelectionBorder(GuiGraphicsExtractor graphics) {
            int left = getX() - BORDER_PAD;
            int top = getY() - BORDER_PAD;
            int right = getX() + width + BORDER_PAD;
            int bottom = getY() + height + BORDER_PAD;

            graphics.fill(left - 1, top - 1, right + 1, top, BORDER_GLOW_COLOR);
            graphics.fill(left - 1, bottom, right + 1, bottom + 1, BORDER_GLOW_COLOR);
            graphics.fill(left - 1, top, left, bottom, BORDER_GLOW_COLOR);
            graphics.fill(right, top, right + 1, bottom, BORDER_GLOW_COLOR);

            graphics.fill(left, top, right, top + BORDER_THICKNESS, BORDER_COLOR);
            graphics.fill(left, bottom - BORDER_THICKNESS, right, bottom, BORDER_COLOR);
            graphics.fill(left, top, left + BORDER_THICKNESS, bottom, BORDER_COLOR);
            graphics.fill(right - BORDER_THICKNESS, top, right, bottom, BORDER_COLOR);
        }

        /**
         * Narrates the slot like a standard button, using the item name set as the widget message.
         */
        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
            defaultButtonNarrationText(narration);
        }
    }
}
