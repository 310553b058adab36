/*
 * Turns controller GUI actions into input for the open screen: clicks, back, tab switching,
 * scrolling, slot navigation and mod key mappings. handleGUIAction offers each press first to the
 * screen menu, then to the menu preview, and only then picks a branch by action id;
 * handleGUIActionRelease mirrors this for releases. A virtual mouse button pressed by
 * clickAtCursor stays recorded in virtualMouseDown until releaseVirtualMouseDown sees its
 * controller buttons let go, or a reset releases it. The pause screen gets its own tick-by-tick
 * phase machine, so the press that opened it does not also close it.
 */
package com.peldeto.controlflex.gui;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.access.KeyMappingAccess;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionDispatcher;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.ActionStateTracker;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.bridge.MixinBridges;
import com.peldeto.controlflex.compat.DispatchChannel;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.ScreenHandlerRouter;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.hint.UnfocusedPauseHintRenderer;
import com.peldeto.controlflex.gui.screen.GuideListScreen;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenu;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuPreviewScreen;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuRegistry;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuSession;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuSlot;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.input.GlfwPollKeyState;
import com.peldeto.controlflex.input.VirtualKbmInjector;
import com.peldeto.controlflex.keyboard.DeleteTextAction;
import com.peldeto.controlflex.keyboard.KeyboardLayer;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardSession;
import com.peldeto.controlflex.keyboard.TextFieldBlur;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.glfw.GLFW;

public class GuiActionHandler {

    private final Minecraft mc;
    private final ActionDispatcher actionDispatcher;
    private final ActionStateTracker stateTracker;
    private final BindingRegistry bindingRegistry;
    private final ContainerSlotNavigator containerSlotNavigator = new ContainerSlotNavigator();
    /**
     * Holds "container_select" once a select-type press has acted, so gui_press and inv_select in
     * the same tick click only once until clearTickState empties it.
     */
    private final Set<String> handledGuiActionsThisTick = new HashSet<>();

    /**
     * Button number of the virtual mouse press still held, or -1 when none; clickAtCursor sets it
     * and the release paths put it back to -1.
     */
    private int virtualMouseDown = -1;
    /**
     * Fractional wheel steps carried between handleContinuousScroll calls; only whole steps are
     * sent and the remainder is kept.
     */
    private float scrollAccumulator = 0.0f;

    /**
     * IGNORE_RELEASE waits for the pause combo that was held when the screen opened to be let go,
     * READY waits for a fresh full press, and WAITING_TAP counts held ticks until a release
     * decides whether it was a tap.
     */
    private enum PauseScreenPhase {
        IGNORE_RELEASE,
        READY,
        WAITING_TAP
    }
    private PauseScreenPhase pauseScreenPhase = PauseScreenPhase.READY;
    /**
     * Tells handlePauseScreenInput whether the pause screen was already open on its previous call,
     * so the first tick with it open can be detected.
     */
    private boolean wasPauseScreenOpen = false;
    private int pauseScreenHoldTicks = 0;

    public GuiActionHandler(ActionDispatcher actionDispatcher, ActionStateTracker stateTracker, BindingRegistry bindingRegistry) {
        this.mc = Minecraft.getInstance();
        this.actionDispatcher = actionDispatcher;
        this.stateTracker = stateTracker;
        this.bindingRegistry = bindingRegistry;
    }

    /**
     * Clears the per-tick dedupe set together with the slot navigator's and the screen menu
     * session's tick state.
     */
    public void clearTickState() {
        handledGuiActionsThisTick.clear();
        containerSlotNavigator.resetTick();
        ScreenMenuSession.clearTickState();
    }

    public void handleGUIAction(String actionId) {
        if (MCCompat.getScreen(mc) == null) return;

        // Screen menu
        if (handleScreenMenuOpen(actionId)) return;
        // The session may consume the action, for example while a menu is open, so the action then
        // reaches no other handler.
        ScreenMenuSession.Intercept intercepted = ScreenMenuSession.intercept(actionId, System.currentTimeMillis());
        if (intercepted.handled()) return;
        if (ScreenMenuPreviewScreen.handleGuiAction(actionId)) return;

        switch (actionId) {
            // Listed so these ids end in an empty branch instead of reaching the compat path in
            // default.
            case "cursor_navi_up", "cursor_navi_down", "cursor_navi_left", "cursor_navi_right" -> {}
            case "slot_navi_up", "slot_navi_down", "slot_navi_left", "slot_navi_right" -> {
                if (MCCompat.getScreen(mc) instanceof AbstractContainerScreen<?> screen) {
                    TemplateManager tm = ControlFlex.getTemplateManager();
                    // A missing template manager does not block navigation; only one that reports
                    // slot navigation as off does.
                    if (tm != null && !tm.isContainerSlotNavEnabled()) {
                        break;
                    }
                    containerSlotNavigator.navigate(actionId, screen);
                }
            }
            case "gui_press" -> {
                // Marking container_select here keeps an inv_select later in the same tick from
                // also clicking once the keyboard has taken the press.
                if (OnScreenKeyboardSession.consumePress()) {
                    handledGuiActionsThisTick.add("container_select");
                    return;
                }
                UnfocusedPauseHintRenderer.onBlockedGamepadInput(mc);
                // Container screens go through the per-tick dedupe; any other screen gets a plain
                // left click at the cursor.
                if (MCCompat.getScreen(mc) instanceof AbstractContainerScreen<?>) {
                    if (handledGuiActionsThisTick.contains("container_select")) return;
                    handledGuiActionsThisTick.add("container_select");
                    handleContainerSelect();
                } else {
                    clickAtCursor(virtualLeftMouseButton());
                }
            }
            case "gui_back" -> {
                if (OnScreenKeyboardSession.consumeBack()) {
                    return;
                }
                // A screen-specific handler may take the back action; only when none does is
                // text-field focus released and Escape sent.
                if (ScreenHandlerRouter.get().dispatch(MCCompat.getScreen(mc))) return;
                UnfocusedPauseHintRenderer.onBlockedGamepadInput(mc);
                TextFieldBlur.release(MCCompat.getScreen(mc));
                actionDispatcher.sendScreenKeyPressed(InputConstants.KEY_ESCAPE, GLFW.glfwGetKeyScancode(InputConstants.KEY_ESCAPE), 0);
            }
            case "hud_toggle" -> ScreenHandlerRouter.get().toggleHud();
            case "gui_prev_tab" -> handleGUITabNavigation(false);
            case "gui_next_tab" -> handleGUITabNavigation(true);
            case "delete_text" -> DeleteTextAction.fire();
            case "inv_select" -> {
                if (handledGuiActionsThisTick.contains("container_select")) return;
                handledGuiActionsThisTick.add("container_select");
                handleContainerSelect();
            }
            // Clicks the hovered slot directly with button 0 and QUICK_MOVE, without going through
            // the mouse handler.
            case "inv_quick_move" -> handleContainerSlotClick(0, ContainerInput.QUICK_MOVE);
            case "inv_take_half" -> clickAtCursor(virtualRightMouseButton());
            case "cycle_opt_forward" -> {
                if (OnScreenKeyboardSession.blocksCursor()) return;
                // Key code 79 here and 80 below are the same codes that tab navigation sends to an
                // open recipe book.
                actionDispatcher.sendScreenKeyPressed(79, GLFW.glfwGetKeyScancode(79), 0);
            }
            case "cycle_opt_backward" -> {
                if (OnScreenKeyboardSession.blocksCursor()) return;
                actionDispatcher.sendScreenKeyPressed(80, GLFW.glfwGetKeyScancode(80), 0);
            }
            case "mouse_wheel_up", "mouse_wheel_down" -> {
                if (OnScreenKeyboardSession.blocksCursor()) return;
                // Sends one step only when the tracker does not already report this action as
                // active; repeats while it is held come from handleContinuousScroll.
                if (!stateTracker.isGuiActionActive(actionId)) {
                    double delta = "mouse_wheel_up".equals(actionId) ? 1 : -1;
                    handleMouseWheelScroll(delta);
                }
            }
            // The compat path acts only on ids that contain ":" and are not ControlFlex's own.
            default -> handleDynamicCompatAction(actionId);
        }
    }

    /**
     * Returns true when the action is a screen-menu trigger that is consumed here, and false so
     * handleGUIAction keeps going. Ids with index 0 or below are not triggers. A menu is looked up
     * by the screen's class name and the index; no menu, or a menu with no usable slots, returns
     * false, so the action reaches the normal switch. Once a menu is open, it is consumed even if
     * opening failed.
     */
    private boolean handleScreenMenuOpen(String actionId) {
        int index = ActionId.screenMenuIndex(actionId);
        if (index <= 0) {
            return false;
        }
        Screen screen = MCCompat.getScreen(mc);
        if (screen == null) {
            return true;
        }
        String screenFqn = screen.getClass().getName();

        ScreenMenu menu = ScreenMenuRegistry.menuById(screenFqn, index);
        if (menu == null) {
            return false;
        }
        List<ScreenMenuSlot> slots = ScreenMenuRegistry.usableSlots(menu);
        if (slots.isEmpty()) return false;

        boolean opened = ScreenMenuSession.open(index, slots, System.currentTimeMillis(), screenFqn, isHoldTrigger(actionId));
        if (opened) {
            VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
            if (vkbm != null) {
                // Releases every virtual keyboard and mouse key when the menu opens, so no key
                // stays down underneath it.
                vkbm.releaseAll();
            }
        }
        return true;
    }

    /**
     * Uses the binding's gui-context trigger mode; a missing binding or any RuntimeException
     * during the lookup counts as not HOLD.
     */
    private boolean isHoldTrigger(String actionId) {
        try {
            ActionBinding binding = bindingRegistry.getEffectiveBinding(actionId, "gui");
            return binding != null && binding.getTriggerMode() == TriggerMode.HOLD;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public void handleGUIActionRelease(String actionId) {
        int menuIndex = ActionId.screenMenuIndex(actionId);
        // A menu trigger release goes to the session first; if the session does not take it,
        // normal release handling goes on.
        if (menuIndex > 0 && ScreenMenuSession.onTriggerReleased(menuIndex)) {
            return;
        }
        // While a screen menu blocks the cursor, every release goes only to the menu's navigation.
        if (ScreenMenuSession.blocksCursor()) {
            ScreenMenuSession.onNavReleased(actionId);
            return;
        }
        switch (actionId) {
            case "slot_navi_up", "slot_navi_down", "slot_navi_left", "slot_navi_right" ->
                    containerSlotNavigator.onDirectionReleased();
            case "delete_text" -> DeleteTextAction.release();
            default -> {
                // Releases of compat mappings mirror handleDynamicCompatAction: the virtual
                // modifier is cleared first, then the key is released on each channel configured
                // for the action.
                if (ActionId.isControlFlexOwnAction(actionId)) return;
                if (actionId.contains(":")) {
                    ModCompatManager mcm = ModCompatManager.getInstance();
                    KeyMapping keyMapping = mcm.getKeyMappingForAction(actionId);
                    if (keyMapping != null) {
                        actionDispatcher.updateVirtualModifier(keyMapping, actionId, false);
                        // The virtual keyboard and mouse channel releases only the physical key
                        // and skips every other channel, as the press side does.
                        if (ActionDispatcher.isVirtualKbmChannel(actionId)) {
                            VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
                            if (vkbm != null) {
                                vkbm.getInjector().releasePhysical(((KeyMappingAccess) keyMapping).controlflex$getKey());
                            }
                            return;
                        }
                        ((KeyMappingAccess) keyMapping).controlflex$setPressed(false);
                        var boundKey = dispatchKey(keyMapping);
                        if (mcm.hasChannel(actionId, DispatchChannel.GLFW_POLL)) {
                            GlfwPollKeyState.applyKey(boundKey, false);
                        }
                        if (mcm.hasChannel(actionId, DispatchChannel.EVENT_BUS)) {
                            // The bound key goes in the released set, with an empty pressed set.
                            actionDispatcher.dispatchForgeKeyEvents(Set.of(), Set.of(boundKey));
                        }
                        if (mcm.hasChannel(actionId, DispatchChannel.SCREEN_INPUT)
                                && boundKey.getType() == InputConstants.Type.KEYBOARD
                                && MCCompat.getScreen(mc) != null) {
                            int keyCode = boundKey.getValue();
                            // Sends scancode -1, the same as the matching press.
                            actionDispatcher.sendScreenKeyReleased(keyCode, -1, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clicks through the mouse handler, so the container screen applies its own slot rules to the
     * left click.
     */
    private void handleContainerSelect() {
        if (!(MCCompat.getScreen(mc) instanceof AbstractContainerScreen<?>)) return;
        clickAtCursor(virtualLeftMouseButton());
    }

    private void handleContainerSlotClick(int mouseButton, ContainerInput clickType) {
        // With no hovered slot nothing is clicked; the slot's own index is passed along with it.
        if (!(MCCompat.getScreen(mc) instanceof AbstractContainerScreen<?> containerScreen)) return;
        Slot hoveredSlot = MixinBridges.getHoveredSlot(containerScreen);
        if (hoveredSlot != null) {
            int slotIndex = hoveredSlot.index;
            MixinBridges.slotClicked(containerScreen, hoveredSlot, slotIndex, mouseButton, clickType);
            ControlFlexLogger.logDebug("Container slot click: slot=" + slotIndex + " button=" + mouseButton + " type=" + clickType);
        }
    }

    /**
     * Sends the press (action 1) or release (action 0) inside VirtualKbmInjector.runInjected. The
     * modifier value is 3 while virtual shift is down and 0 otherwise.
     */
    private void sendMouseEvent(int button, boolean press) {
        VirtualKbmInjector.runInjected(() -> {
            long window = MCCompat.getWindowHandle(mc);
            int action = press ? 1 : 0;
            int modifiers = (ActionDispatcher.isVirtualShiftDown() ? 3 : 0);
            MixinBridges.invokeOnPress(mc.mouseHandler, window, new MouseButtonInfo(button, modifiers), action);
        });
    }

    /**
     * Presses {@code button} at the cursor. A left click only tries to open the on-screen keyboard
     * when the keyboard did not already own the click, so a tap does not open another keyboard underneath.
     */
    private void clickAtCursor(int button) {
        // Read before the press is sent, so the decision reflects who owned the cursor when the
        // click began.
        boolean keyboardOwnedTheClick = OnScreenKeyboardSession.blocksCursor();
        sendMouseEvent(button, true);
        // Recorded so releaseVirtualMouseDown or resetVirtualMouse later sends the matching
        // release for this same button.
        virtualMouseDown = button;
        if (button == 1 && !keyboardOwnedTheClick) {
            KeyboardLayer.tryOpen(MCCompat.getScreen(mc));
        }
    }

    /** Controller "left click" uses button {@code 1}. */
    static int virtualLeftMouseButton() {
        return 1;
    }

    /** Controller "right click" / take-half uses button {@code 3}. */
    static int virtualRightMouseButton() {
        return 3;
    }

    /**
     * Which logical action owns {@code virtualMouseDown}.
     */
    static String releaseActionForHeldMouse(int button) {
        // Example: button 3 maps to "inv_take_half"; button 1, or any other value, maps to
        // "gui_press".
        return button == virtualRightMouseButton() ? "inv_take_half" : "gui_press";
    }

    /**
     * Sends the release for the held virtual button once its owning action's controller buttons
     * are no longer all pressed, so letting go of one button of a combo ends the hold. With no
     * button held, or no screen open, it does nothing and the button stays recorded. Example:
     * binding [A, B] with A true and B false fails the all-pressed check, so the release is sent.
     * An unbound or missing binding releases at once.
     */
    public void releaseVirtualMouseDown(Map<String, Boolean> currentStates) {
        if (virtualMouseDown < 0 || MCCompat.getScreen(mc) == null) return;

        String triggerAction = releaseActionForHeldMouse(virtualMouseDown);
        ActionBinding pressBinding = bindingRegistry.getGuiActionBindings().get(triggerAction);
        if (pressBinding != null && pressBinding.isBound()) {
            boolean allReleased = !areAllButtonsPressed(pressBinding.getControllerButtons(), currentStates);
            if (allReleased) {
                sendMouseEvent(virtualMouseDown, false);
                virtualMouseDown = -1;
            }
        } else {
            sendMouseEvent(virtualMouseDown, false);
            virtualMouseDown = -1;
        }
    }

    /**
     * Releases the held button whether or not a screen is open.
     */
    public void resetVirtualMouse() {
        if (virtualMouseDown >= 0) {
            sendMouseEvent(virtualMouseDown, false);
            virtualMouseDown = -1;
        }
    }

    /**
     * Each call adds 50 divided by repeatMs steps, with repeatMs clamped to at least 1 so zero or
     * negative values cannot divide by zero. Example: repeatMs 200 adds 0.25 per call, so the
     * fourth call reaches 1.0 and sends one step. repeatMs 20 adds 2.5, sending 2 and keeping 0.5,
     * then 3 on the next call. Up wins when both actions are active.
     */
    public void handleContinuousScroll(int repeatMs) {
        if (OnScreenKeyboardSession.blocksCursor() || ScreenMenuSession.blocksCursor()) {
            // The accumulator is zeroed while the keyboard or a menu blocks the cursor, or when no
            // wheel action is active, so no leftover fraction fires later.
            scrollAccumulator = 0;
            return;
        }
        int interval = Math.max(1, repeatMs);
        if (stateTracker.isGuiActionActive("mouse_wheel_up")) {
            scrollAccumulator += 50f / interval;
        } else if (stateTracker.isGuiActionActive("mouse_wheel_down")) {
            scrollAccumulator -= 50f / interval;
        } else {
            scrollAccumulator = 0;
            return;
        }
        if (Math.abs(scrollAccumulator) >= 1) {
            // The cast truncates toward zero, so -2.5 sends -2 steps and keeps -0.5.
            int scrollTicks = (int) scrollAccumulator;
            scrollAccumulator -= scrollTicks;
            handleMouseWheelScroll(scrollTicks);
        }
    }

    private void handleMouseWheelScroll(double delta) {
        if (MCCompat.getScreen(mc) == null) return;
        // Sends a horizontal offset of 0 and a vertical offset equal to delta through the mouse
        // handler.
        MixinBridges.invokeOnScroll(mc.mouseHandler, MCCompat.getWindowHandle(mc), 0, delta);
    }

    /**
     * Screen types are checked in a fixed order: settings, guide list, creative inventory, then
     * recipe-book screens. Any other screen, or a recipe-book screen whose book is hidden or
     * missing, ignores the action.
     */
    public void handleGUITabNavigation(boolean next) {
        if (MCCompat.getScreen(mc) == null) return;
        if (MCCompat.getScreen(mc) instanceof SettingsScreen settings) {
            settings.switchCategoryTab(next);
            return;
        }
        if (MCCompat.getScreen(mc) instanceof GuideListScreen guideScreen) {
            if (next) guideScreen.controllerTabNext();
            else guideScreen.controllerTabPrevious();
            return;
        }
        if (MCCompat.getScreen(mc) instanceof CreativeModeInventoryScreen creativeScreen) {
            handleCreativeTabSwitch(creativeScreen, next);
            return;
        }
        if (MCCompat.getScreen(mc) instanceof AbstractRecipeBookScreen<?> screen) {
            RecipeBookComponent<?> recipeBook = MixinBridges.getRecipeBookComponent(screen);
            if (recipeBook != null && recipeBook.isVisible()) {
                // next -> same key as cycle_opt_forward, prev -> same key as cycle_opt_backward
                int key = next ? 79 : 80;
                actionDispatcher.sendScreenKeyPressed(key, GLFW.glfwGetKeyScancode(key), 0);
                return;
            }
        }
    }

    private void handleCreativeTabSwitch(CreativeModeInventoryScreen screen, boolean next) {
        // The cycling itself is done by the platform's creative service.
        Services.CREATIVE.cycleTab(screen, next);
    }

    /**
     * Closes the pause screen when the sys_pause combo is tapped, but not on the release of the
     * press that opened it. Leaving the screen only clears wasPauseScreenOpen; the phase is set
     * again on the next first tick.
     */
    public void handlePauseScreenInput(ControllerState state, Map<String, Boolean> currentStates, Map<String, Boolean> previousGuiButtonStates) {
        if (!(MCCompat.getScreen(mc) instanceof PauseScreen)) {
            wasPauseScreenOpen = false;
            return;
        }
        boolean isPauseScreenJustOpened = !wasPauseScreenOpen;
        wasPauseScreenOpen = true;

        ActionBinding sysPauseBinding = bindingRegistry.getEffectiveBinding("sys_pause", "main");
        // With sys_pause unbound nothing happens, but the first tick has already been used up by
        // the flag set above.
        if (!sysPauseBinding.isBound()) return;

        List<String> buttons = sysPauseBinding.getControllerButtons();
        boolean allPressed = areAllButtonsPressed(buttons, currentStates);
        boolean anyJustPressed = areAnyButtonsJustPressed(buttons, currentStates, previousGuiButtonStates);
        boolean anyJustReleased = areAnyButtonsJustReleased(buttons, currentStates, previousGuiButtonStates);

        // On the first tick the combo still held from opening leads to IGNORE_RELEASE; otherwise
        // the phase is READY. No Escape is sent on this tick.
        if (isPauseScreenJustOpened) {
            if (allPressed) {
                pauseScreenPhase = PauseScreenPhase.IGNORE_RELEASE;
            } else {
                pauseScreenPhase = PauseScreenPhase.READY;
            }
            pauseScreenHoldTicks = 0;
            return;
        }

        switch (pauseScreenPhase) {
            case IGNORE_RELEASE -> {
                if (anyJustReleased && !allPressed) {
                    pauseScreenPhase = PauseScreenPhase.READY;
                    pauseScreenHoldTicks = 0;
                }
            }
            case READY -> {
                // Needs one button newly pressed and the whole combo down at once, which starts
                // the count at 1.
                if (anyJustPressed && allPressed) {
                    pauseScreenPhase = PauseScreenPhase.WAITING_TAP;
                    pauseScreenHoldTicks = 1;
                }
            }
            case WAITING_TAP -> {
                if (allPressed) pauseScreenHoldTicks++;
                if (anyJustReleased && !allPressed) {
                    // Example: with a threshold of 5, a press counted as 1 and then held for 3
                    // more ticks reaches 4 and sends Escape on release. A hold of 10 ticks only
                    // resets the phase.
                    if (pauseScreenHoldTicks > 0 && pauseScreenHoldTicks <= bindingRegistry.getTapThresholdTicks()) {
                        UnfocusedPauseHintRenderer.onBlockedGamepadInput(mc);
                        actionDispatcher.sendScreenKeyPressed(InputConstants.KEY_ESCAPE, GLFW.glfwGetKeyScancode(InputConstants.KEY_ESCAPE), 0);
                    }
                    pauseScreenPhase = PauseScreenPhase.READY;
                    pauseScreenHoldTicks = 0;
                }
            }
        }
    }

    /**
     * After this, the next pause screen seen counts as newly opened.
     */
    public void resetPauseScreen() {
        pauseScreenPhase = PauseScreenPhase.READY;
        wasPauseScreenOpen = false;
        pauseScreenHoldTicks = 0;
    }

    private void handleDynamicCompatAction(String actionId) {
        // Ids without ":" and ControlFlex's own actions are ignored, so unknown plain ids do
        // nothing.
        if (!actionId.contains(":") || ActionId.isControlFlexOwnAction(actionId)) return;
        KeyMapping keyMapping = ModCompatManager.getInstance().getKeyMappingForAction(actionId);
        if (keyMapping != null) {
            ModCompatManager mcm = ModCompatManager.getInstance();
            // Text-field focus is released before the key goes out on the virtual keyboard and
            // mouse channel or the screen-input channel.
            if (ActionDispatcher.isVirtualKbmChannel(actionId)
                    || mcm.hasChannel(actionId, DispatchChannel.SCREEN_INPUT)) {
                TextFieldBlur.release(MCCompat.getScreen(mc));
            }
            actionDispatcher.updateVirtualModifier(keyMapping, actionId, true);
            // Virtual keyboard and mouse actions press only the physical key, register a pending
            // release and skip every other channel.
            if (ActionDispatcher.isVirtualKbmChannel(actionId)) {
                VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
                if (vkbm != null) {
                    vkbm.getInjector().pressPhysical(((KeyMappingAccess) keyMapping).controlflex$getKey());
                }
                stateTracker.addPendingGuiRelease(actionId);
                return;
            }
            // Only the KEY_MAPPING channel marks the mapping as pressed; the release side clears
            // that flag regardless of channel.
            if (mcm.hasChannel(actionId, DispatchChannel.KEY_MAPPING)) {
                ((KeyMappingAccess) keyMapping).controlflex$setPressed(true);
            }

            var boundKey = dispatchKey(keyMapping);

            // GLFW 轮询通道：更新 GlfwPollKeyState
            if (mcm.hasChannel(actionId, DispatchChannel.GLFW_POLL)) {
                GlfwPollKeyState.applyKey(boundKey, true);
            }

            // 事件总线通道：派发按键事件
            if (mcm.hasChannel(actionId, DispatchChannel.EVENT_BUS)) {
                actionDispatcher.dispatchForgeKeyEvents(Set.of(boundKey), Set.of());
            }

            if (mcm.hasChannel(actionId, DispatchChannel.SCREEN_INPUT)
                    && boundKey.getType() == InputConstants.Type.KEYBOARD
                    && MCCompat.getScreen(mc) != null) {
                // Keyboard keys go to the screen with scancode -1.
                int keyCode = boundKey.getValue();
                actionDispatcher.sendScreenKeyPressed(keyCode, -1, 0);
            } else if (mcm.hasChannel(actionId, DispatchChannel.SCREEN_INPUT)
                    && boundKey.getType() == InputConstants.Type.MOUSE
                    && MCCompat.getScreen(mc) != null) {
                int button = boundKey.getValue();
                ControlFlexLogger.logInfo("[GuiActionHandler] GUI compat action is MOUSE type, button=" + button);
                VirtualKbmInjector.runInjected(() -> {
                    int modifiers = ActionDispatcher.isVirtualShiftDown() ? 3 : 0;
                    var window = MCCompat.getWindowHandle(mc);
                    // Mouse-type keys get a press and an immediate release in one injected run, so
                    // no button is left held.
                    MixinBridges.invokeOnPress(mc.mouseHandler, window, new MouseButtonInfo(button, modifiers), 1);
                    MixinBridges.invokeOnPress(mc.mouseHandler, window, new MouseButtonInfo(button, modifiers), 0);
                });
            }
            // Registered for every non-virtual mapping, whichever channels fired.
            stateTracker.addPendingGuiRelease(actionId);
        } else {
            ControlFlexLogger.logInfo("[GuiActionHandler] GUI compat action: " + actionId + " -> keyMapping is null!");
        }
    }

    /**
     * The key the channels press and release for a mapping: its bound key, or its default key when
     * it is unbound, so the channels still get a real key.
     */
    private static InputConstants.Key dispatchKey(KeyMapping keyMapping) {
        var boundKey = ((KeyMappingAccess) keyMapping).controlflex$getKey();
        // Example: an unbound mapping with a known default gets the default key. If both keys are
        // unknown, the bound value is returned unchanged.
        if (isKeyUnknown(boundKey)) {
            var defaultKey = ((KeyMappingAccess) keyMapping).controlflex$getDefaultKey();
            if (defaultKey != null && !isKeyUnknown(defaultKey)) {
                return defaultKey;
            }
        }
        return boundKey;
    }

    /**
     * Null, the UNKNOWN constant, and any key whose value equals GLFW_KEY_UNKNOWN all count as
     * unknown.
     */
    private static boolean isKeyUnknown(com.mojang.blaze3d.platform.InputConstants.Key key) {
        if (key == null) return true;
        if (key.equals(InputConstants.UNKNOWN)) return true;
        int value = key.getValue();
        return value == GLFW.GLFW_KEY_UNKNOWN;
    }

    /**
     * A missing map entry counts as not pressed; an empty list yields true.
     */
    private boolean areAllButtonsPressed(List<String> buttons, Map<String, Boolean> states) {
        for (String btn : buttons) {
            Boolean pressed = states.get(btn);
            if (pressed == null || !pressed) return false;
        }
        return true;
    }

    /**
     * True when a button is pressed now and was released or absent before.
     */
    private boolean areAnyButtonsJustPressed(List<String> buttons, Map<String, Boolean> currentStates, Map<String, Boolean> prevStates) {
        for (String btn : buttons) {
            Boolean current = currentStates.get(btn);
            Boolean previous = prevStates.get(btn);
            if (current != null && current && (previous == null || !previous)) return true;
        }
        return false;
    }

    /**
     * True when a button was pressed before and is released or absent now.
     */
    private boolean areAnyButtonsJustReleased(List<String> buttons, Map<String, Boolean> currentStates, Map<String, Boolean> prevStates) {
        for (String btn : buttons) {
            Boolean current = currentStates.get(btn);
            Boolean previous = prevStates.get(btn);
            if (current == null || !current) {
                if (previous != null && previous) return true;
            }
        }
        return false;
    }

    /**
     * Releases any held virtual button and delete_text, and resets the pause machine, the scroll
     * remainder and the dedupe set; the slot navigator and screen menu tick state are left as they
     * are.
     */
    public void reset() {
        resetVirtualMouse();
        resetPauseScreen();
        scrollAccumulator = 0;
        handledGuiActionsThisTick.clear();
        DeleteTextAction.release();
    }
}
