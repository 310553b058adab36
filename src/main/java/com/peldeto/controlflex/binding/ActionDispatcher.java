package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.access.KeyMappingAccess;
import com.peldeto.controlflex.api.ActionLayer;
import com.peldeto.controlflex.bridge.MixinBridges;
import com.peldeto.controlflex.compat.DispatchChannel;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionDispatcher;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.compat.RegisteredActionResolver;
import com.peldeto.controlflex.compat.ScreenHandlerRouter;
import com.peldeto.controlflex.compat.ScreenHistory;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.radial.RadialMenuManager;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.input.GlfwPollKeyState;
import com.peldeto.controlflex.input.KeyEvents;
import com.peldeto.controlflex.keyboard.DeleteTextAction;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardGate;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.services.ModifierKey;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.controlflex.util.SplitscreenSupport;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.GLFW;

/**
 * Central action dispatcher: routes action press/release edges to vanilla
 * key mappings, mod compat channels and ControlFlex's own handlers.
 *
 * <p>Also batches key events for the event-bus channel
 * ({@link #collectForgeKey}, {@link #dispatchForgeKeyEvents}).</p>
 */
public class ActionDispatcher {

    private final Minecraft mc = Minecraft.getInstance();
    private final BindingRegistry bindingRegistry;

    /* ── Virtual modifier state ─────────────────────────────────────────────── */

    /** Number of actions currently holding each virtual modifier. */
    private static int shiftHeldCount = 0;
    private static int controlHeldCount = 0;
    private static int altHeldCount = 0;

    /**
     * Actions currently holding a virtual modifier.  Used to reconcile
     * press/release bookkeeping so each action counts at most once.
     */
    private static final Set<String> modifierHeldActions = ConcurrentHashMap.newKeySet();

    /** Return {@code true} if any action mapped to Shift is currently held. */
    public static boolean isVirtualShiftDown() { return shiftHeldCount > 0; }
    /** Return {@code true} if any action mapped to Ctrl is currently held. */
    public static boolean isVirtualControlDown() { return controlHeldCount > 0; }
    /** Return {@code true} if any action mapped to Alt is currently held. */
    public static boolean isVirtualAltDown()   { return altHeldCount > 0; }

    /**
     * Update virtual-modifier hold counts for an action's press/release edge.
     *
     * <ul>
     *   <li>Only key mappings with a modifier are tracked</li>
     *   <li>A press counts once per action; a release only undoes a counted press</li>
     * </ul>
     */
    public void updateVirtualModifier(KeyMapping km, String actionId, boolean nowDown) {
        if (km == null) return;
        ModifierKey mod = Services.INPUT.getKeyModifier(km);
        // Mappings without a modifier never enter modifierHeldActions, so their edges cannot
        // disturb the Shift/Ctrl/Alt counts.
        if (mod == ModifierKey.NONE) return;

        if (nowDown) {
            // Set.add returns false when the action is already counted, so a repeated press edge
            // for the same action does not raise the count a second time.
            if (modifierHeldActions.add(actionId)) {
                incrementHeld(mod);
            }
        } else {
            // Only a release whose press was counted lowers the count; a stray release, or one
            // arriving after clearVirtualModifiers, leaves the counts untouched.
            if (modifierHeldActions.remove(actionId)) {
                decrementHeld(mod);
            }
        }
    }

    /** Increment the held count for a given modifier-key category. */
    public static void incrementHeld(ModifierKey mod) {
        switch (mod) {
            case SHIFT:   shiftHeldCount++;   break;
            case CONTROL: controlHeldCount++; break;
            case ALT:     altHeldCount++;     break;
            default:                          break;
        }
    }

    /** Decrement the held count for a given modifier-key category. */
    public static void decrementHeld(ModifierKey mod) {
        switch (mod) {
            // Clamped at zero so an unbalanced decrement cannot drive a count negative and leave
            // isVirtual*Down stuck at false after a later press.
            case SHIFT:   shiftHeldCount    = Math.max(0, shiftHeldCount - 1);   break;
            case CONTROL: controlHeldCount  = Math.max(0, controlHeldCount - 1); break;
            case ALT:     altHeldCount      = Math.max(0, altHeldCount - 1);     break;
            default:                                                             break;
        }
    }

    /** Clear all virtual-modifier state. */
    public static void clearVirtualModifiers() {
        // The set is cleared along with the counts; leaving ids behind would make the next press
        // of those actions look already counted and skip the increment.
        modifierHeldActions.clear();
        shiftHeldCount   = 0;
        controlHeldCount = 0;
        altHeldCount     = 0;
    }

    /**
     * Returns {@code true} when {@code actionId} is a dynamic (mod) action
     * whose route goes through {@link DispatchChannel#VIRTUAL_KBM}, i.e.
     * press/release is injected as a physical key event for the bound key.
     */
    public static boolean isVirtualKbmChannel(String actionId) {
        // ControlFlex's own actions never use this channel.
        if (ActionId.isControlFlexOwnAction(actionId)) return false;
        // Null ids and ids without a ':' namespace are never virtual-KBM actions.
        return actionId != null && actionId.contains(":")
                && ModCompatManager.getInstance().hasChannel(actionId, DispatchChannel.VIRTUAL_KBM);
    }

    public ActionDispatcher(BindingRegistry bindingRegistry) {
        this.bindingRegistry = bindingRegistry;
    }

    /**
     * Whether a {@code gui_back} edge takes the overlay back path
     * ({@link #sendOverlayBackEsc()}): pressed edges only, and only while the
     * overlay phase is active.
     */
    public static boolean isOverlayBackDispatch(String actionId, boolean pressed,
                                                boolean overlayPhaseActive) {
        return "gui_back".equals(actionId) && pressed && overlayPhaseActive;
    }

    /**
     * Gamepad back while an overlay owns input: injects a physical ESC
     * press/release, then, in splitscreen mode and if the overlay phase is
     * still active, pops the top API overlay layer.
     */
    private void sendOverlayBackEsc() {
        var vkbm = ControlFlex.getVirtualKbmManager();
        if (vkbm == null) {
            ControlFlexLogger.logWarning("[ActionDispatcher] overlay back: VirtualKbmManager unavailable \u2014 skipped");
        } else {
            // ESC is injected as a full press followed by a release in the same call, so no key
            // stays held after the overlay back.
            var esc = InputConstants.getKey(KeyEvents.press(InputConstants.KEY_ESCAPE, 0));
            vkbm.getInjector().pressPhysical(esc);
            vkbm.getInjector().releasePhysical(esc);
            ControlFlexLogger.logInfo("[ActionDispatcher] overlay back: injected physical ESC");
        }

        var mapper = ControlFlex.getBindingMapper();
        // The layer is popped only if the overlay phase is still active after the injected ESC,
        // and only in splitscreen mode.
        if (mapper != null && mapper.isOverlayPhaseActive() && SplitscreenSupport.enabled()) {
            int exited = mapper.exitTopOverlay();
            ControlFlexLogger.logInfo("[ActionDispatcher] overlay back: exited " + exited
                    + " API overlay layer(s), overlay depth now "
                    + ScreenHistory.getInstance().overlayDepth());
        }
    }

    /**
     * Unlike getMcKeyMapping, this covers only the seven movement actions and returns null for
     * everything else, including attack and use.
     */
    public KeyMapping keyMappingOf(String actionId) {
        return switch (actionId) {
            case "move_forward" -> mc.options.keyUp;
            case "move_backward" -> mc.options.keyDown;
            case "move_left" -> mc.options.keyLeft;
            case "move_right" -> mc.options.keyRight;
            case "jump" -> mc.options.keyJump;
            case "sneak" -> mc.options.keyShift;
            case "sprint" -> mc.options.keySprint;
            default -> null;
        };
    }

    /**
     * Look up the {@link KeyMapping} that an action id maps to.
     * {@code null} means "no KeyMapping for this action"; callers must skip
     * cleanly.
     *
     * <p>ControlFlex's own actions resolve through
     * {@link CustomKeyMappings#keyMappingFor(String)}; other namespaced ids
     * through {@link ModCompatManager}.</p>
     */
    public static KeyMapping getMcKeyMapping(String actionId) {
        var mc = Minecraft.getInstance();
        return switch (actionId) {
            case "move_forward" -> mc.options.keyUp;
            case "move_backward" -> mc.options.keyDown;
            case "move_left" -> mc.options.keyLeft;
            case "move_right" -> mc.options.keyRight;
            case "jump" -> mc.options.keyJump;
            case "sneak" -> mc.options.keyShift;
            case "sprint" -> mc.options.keySprint;
            case "attack" -> mc.options.keyAttack;
            case "use" -> mc.options.keyUse;
            case "drop" -> mc.options.keyDrop;
            // drop and drop_stack share keyDrop; activateAction handles drop_stack before this
            // lookup.
            case "drop_stack" -> mc.options.keyDrop;
            case "swap_hands" -> mc.options.keySwapOffhand;
            case "pick_item" -> mc.options.keyPickItem;
            case "inventory" -> mc.options.keyInventory;
            case "chat" -> mc.options.keyChat;
            // Minecraft refers to Player List as keyPlayerList.
            case "player_chat" -> mc.options.keyPlayerList;
            case "social" -> mc.options.keySocialInteractions;
            case "advancements" -> mc.options.keyAdvancements;
            // Ids mapped to null here have no vanilla KeyMapping; callers skip them, and
            // hotbar_next/hotbar_prev are handled before this lookup.
            case "gamemode_switcher" -> null;
            case "toggle_perspective" -> mc.options.keyTogglePerspective;
            case "screenshot" -> mc.options.keyScreenshot;
            case "smooth_camera" -> mc.options.keySmoothCamera;
            case "zoom" -> null;
            case "hotbar_1" -> mc.options.keyHotbarSlots[0];
            case "hotbar_2" -> mc.options.keyHotbarSlots[1];
            case "hotbar_3" -> mc.options.keyHotbarSlots[2];
            case "hotbar_4" -> mc.options.keyHotbarSlots[3];
            case "hotbar_5" -> mc.options.keyHotbarSlots[4];
            case "hotbar_6" -> mc.options.keyHotbarSlots[5];
            case "hotbar_7" -> mc.options.keyHotbarSlots[6];
            case "hotbar_8" -> mc.options.keyHotbarSlots[7];
            case "hotbar_9" -> mc.options.keyHotbarSlots[8];
            case "hotbar_next" -> null;
            case "hotbar_prev" -> null;
            case "save_toolbar" -> mc.options.keySaveHotbarActivator;
            case "load_toolbar" -> mc.options.keyLoadHotbarActivator;
            case "spectator_outlines" -> mc.options.keySpectatorOutlines;
            // Ids that are neither ControlFlex-owned nor namespaced resolve to null. A null
            // actionId would throw in the switch.
            default -> ActionId.isControlFlexOwnAction(actionId)
                    ? CustomKeyMappings.keyMappingFor(actionId)
                    : (actionId.contains(":") ? ModCompatManager.getInstance().getKeyMappingForAction(actionId) : null);
        };
    }


    /**
     * Per-edge action activation.
     * <ul>
     *   <li>Registered API actions → {@link RegisteredActionDispatcher}</li>
     *   <li>Hotbar cycle, mouse wheel, pause, back and other built-in actions → own handlers</li>
     *   <li>Key-mapped actions → virtual KBM injection or KeyMapping pressed state,
     *       plus the GLFW poll table where the action uses that channel</li>
     * </ul>
     */
    public void activateAction(String actionId, boolean pressed) {
        // Registered API actions are checked first and always return, even when no binding
        // registry is available, so they never fall through to the built-in or key-mapped paths.
        if (RegisteredActionRegistry.getInstance().isRegistered(actionId)) {
            boolean overlay = ScreenHistory.getInstance().currentOverlayClass() != null;
            var bindReg = ControlFlex.getBindingRegistry();
            if (bindReg != null) {
                // While an overlay screen is open, the binding is resolved on the "overlay" layer
                // whatever the active game layer is.
                String layer = overlay ? "overlay" : bindReg.getActiveLayer();
                var binding = bindReg.getResolvedGameBinding(actionId, layer);
                // Overlay events carry the focused screen's class; game events carry no screen.
                RegisteredActionDispatcher.getInstance().onEdge(actionId, binding, pressed,
                        overlay ? ActionLayer.OVERLAY
                                : ActionLayer.IN_GAME,
                        overlay ? RegisteredActionResolver.getInstance().focusedClass(true) : null);
            }
            return;
        }

        // Every non-registered press is reported to the on-screen keyboard gate before any handler
        // runs, including presses that a later branch ignores.
        if (pressed) {
            OnScreenKeyboardGate.get().noteGamepadAction(actionId);
        }
        if (actionId.equals("hotbar_next") || actionId.equals("hotbar_prev")) {
            if (pressed) {
                handleHotbarCycle(actionId);
            }
            return;
        }
        if (ActionId.isMouseWheelAction(actionId)) {
            if (pressed) {
                handleMouseWheel(actionId);
            }
            return;
        }
        if (actionId.equals("sys_pause")) {
            if (pressed) {
                handlePauseMenu();
            }
            return;
        }
        // Overlay back: physical ESC (details on sendOverlayBackEsc)
        if ("gui_back".equals(actionId)) {
            // Release edges and presses outside the overlay phase are swallowed here; gui_back
            // never reaches the KeyMapping path.
            if (isOverlayBackDispatch(actionId, pressed, ControlFlex.isOverlayPhaseActive())) {
                sendOverlayBackEsc();
            }
            return;
        } else if ("delete_text".equals(actionId)) {
            if (pressed) {
                DeleteTextAction.fire();
            } else {
                DeleteTextAction.release();
            }
            return;
        } else if ("hud_toggle".equals(actionId)) {
            if (pressed) {
                ScreenHandlerRouter.get().toggleHud();
            }
            return;
        } else if (ActionId.isLookAction(actionId)) {
            // Look actions produce no edge effect here; returning keeps them off the KeyMapping
            // path.
            return;
        } else if (ActionId.isLayerSwitch(actionId)) {
            if (pressed) {
                handleLayerSwitch(actionId);
            }
            return;
        } else if (ActionId.isRadialMenuOpen(actionId)) {
            if (pressed) {
                RadialMenuManager.getInstance().openMenu(ActionId.radialMenuIndex(actionId));
            }
            return;
        } else {
            if ("open_guide".equals(actionId)) {
                if (pressed) {
                    GuideManager.getInstance().openGuideScreen();
                }
                return;
            }
            if ("controlflex:key.controlflex.open_settings".equals(actionId)) {
                // Opens settings only while in a world and with no screen open, so it never
                // replaces an open screen.
                if (pressed && mc.level != null && mc.player != null) {
                    if (MCCompat.getScreen(mc) == null) {
                        MCCompat.setScreen(mc, SettingsScreen.create(null));
                    }
                }
                return;
            }
            // Drop the whole stack through the game mode.
            if ("drop_stack".equals(actionId)) {
                if (pressed && mc.player != null) {
                    mc.gameMode.dropItem(mc.player, true);
                }
                return;
            }
        }

        // Key-mapped actions: virtual-KBM actions get a physical key event,
        // everything else sets the KeyMapping pressed state.
        KeyMapping mcAction = getMcKeyMapping(actionId);
        if (mcAction != null) {
            // Modifier bookkeeping runs before either injection path, so virtual-KBM and
            // KeyMapping actions both update the counts.
            updateVirtualModifier(mcAction, actionId, pressed);
            if (isVirtualKbmChannel(actionId)) {
                var vkbm = ControlFlex.getVirtualKbmManager();
                if (vkbm != null) {
                    var key = ((KeyMappingAccess) mcAction).controlflex$getKey();
                    if (pressed) vkbm.getInjector().pressPhysical(key);
                    else         vkbm.getInjector().releasePhysical(key);
                }
                // Virtual-KBM actions return here, so they never get the KeyMapping setPressed
                // below and never reach the GLFW poll mirror.
                return;
            } else {
                // Skip the vanilla setPressed for dynamic action ids that
                // have no KEY_MAPPING channel.
                boolean skipVanillaSet = !ActionId.isControlFlexOwnAction(actionId)
                        && actionId.contains(":")
                        && !ModCompatManager.getInstance().hasChannel(
                                actionId, DispatchChannel.KEY_MAPPING);
                if (!skipVanillaSet) {
                    ((KeyMappingAccess) mcAction).controlflex$setPressed(pressed);
                }
            }
        }

        // GLFW_POLL channel: also mirror the bound key's state into the
        // GLFW poll table so key-down polls see it.
        if (!ActionId.isControlFlexOwnAction(actionId)
                && actionId.contains(":")
                && ModCompatManager.getInstance().hasChannel(actionId, DispatchChannel.GLFW_POLL)
                && mcAction != null) {
            // This step also runs when setPressed was skipped, so a mod action whose only channel
            // is GLFW_POLL is still seen by key-down polls.
            GlfwPollKeyState.applyKey(
                    ((KeyMappingAccess) mcAction).controlflex$getKey(), pressed);
        }
    }

    /**
     * Collect the {@link InputConstants.Key} bound to this action into the
     * batch pools.  Only qualifying actions enter the pools:
     * <ul>
     *   <li>dynamic (namespaced, non-ControlFlex) actions,</li>
     *   <li>not routed through {@link #isVirtualKbmChannel},</li>
     *   <li>with an {@link DispatchChannel#EVENT_BUS} channel and a KeyMapping.</li>
     * </ul>
     */
    public void collectForgeKey(String actionId, boolean pressed,
                                  Set<InputConstants.Key> pressedSet,
                                  Set<InputConstants.Key> releasedSet) {
        // Checked in the same order as activateAction: non-namespaced and ControlFlex ids first,
        // then virtual-KBM, so a key is never both injected physically and posted on the event
        // bus.
        boolean eligible = actionId.contains(":")
                && !ActionId.isControlFlexOwnAction(actionId);
        if (!eligible) return;
        if (isVirtualKbmChannel(actionId)) return;
        // Event-bus channel only.
        if (!ModCompatManager.getInstance().hasChannel(actionId, DispatchChannel.EVENT_BUS)) return;

        KeyMapping mcAction = getMcKeyMapping(actionId);
        if (mcAction == null) return;

        InputConstants.Key key = ((KeyMappingAccess) mcAction).controlflex$getKey();
        if (pressed) {
            pressedSet.add(key);
            // Within one batch the last edge for a key wins: a press removes any queued release
            // and vice versa, so a key never sits in both sets and is never posted as both press
            // and release in one pass.
            releasedSet.remove(key);
        } else {
            releasedSet.add(key);
            pressedSet.remove(key);
        }
    }

    /**
     * Post all accumulated key events in one pass: presses first, then
     * releases.  Keyboard keys go through {@code onKeyInput}, mouse buttons
     * through {@code postMouseButton}.
     */
    public void dispatchForgeKeyEvents(Set<InputConstants.Key> pressedSet,
                                          Set<InputConstants.Key> releasedSet) {
        // All presses are posted before any release. A key left in both sets by a caller would
        // therefore see press then release.
        for (InputConstants.Key key : pressedSet) {
            if (key.getType() == InputConstants.Type.KEYBOARD) {
                // Scan code and modifiers are always 0 for these synthesized events.
                Services.INPUT.onKeyInput(key.getValue(), 0, GLFW.GLFW_PRESS, 0);
            } else if (key.getType() == InputConstants.Type.MOUSE) {
                Services.INPUT.postMouseButton(key.getValue(), GLFW.GLFW_PRESS, 0);
            }
        }
        for (InputConstants.Key key : releasedSet) {
            if (key.getType() == InputConstants.Type.KEYBOARD) {
                Services.INPUT.onKeyInput(key.getValue(), 0, GLFW.GLFW_RELEASE, 0);
            } else if (key.getType() == InputConstants.Type.MOUSE) {
                Services.INPUT.postMouseButton(key.getValue(), GLFW.GLFW_RELEASE, 0);
            }
        }
    }

    /** Forward a key press to the current screen; {@code false} if no screen is open. */
    public boolean sendScreenKeyPressed(int keyCode, int scanCode, int modifiers) {
        // Returns false with no screen open, so callers can tell "no screen" apart from a key the
        // screen ignored.
        if (MCCompat.getScreen(mc) == null) return false;
        return Services.INPUT.screenKeyPressed(MCCompat.getScreen(mc), keyCode, scanCode, modifiers);
    }

    public boolean sendScreenKeyReleased(int keyCode, int scanCode, int modifiers) {
        if (MCCompat.getScreen(mc) == null) return false;
        return Services.INPUT.screenKeyReleased(MCCompat.getScreen(mc), keyCode, scanCode, modifiers);
    }

    private void handlePauseMenu() {
        // With a screen open, send it the ESC key press; otherwise pause the game.
        if (MCCompat.getScreen(mc) != null) {
            // The Escape code is passed both as the key code and to glfwGetKeyScancode, the same
            // code the overlay back path injects as ESC.
            sendScreenKeyPressed(InputConstants.KEY_ESCAPE,
                    GLFW.glfwGetKeyScancode(InputConstants.KEY_ESCAPE), 0);
        } else {
            // Reached only with no screen open, so pausing never stacks over an existing screen.
            mc.pauseGame(false);
        }
    }

    private void handleLayerSwitch(String actionId) {
        switch (actionId) {
            case "layer_shift1" -> bindingRegistry.setActiveLayer("shift1");
            case "layer_shift2" -> bindingRegistry.setActiveLayer("shift2");
            case "layer_shift3" -> bindingRegistry.setActiveLayer("shift3");
            case "layer_shift4" -> bindingRegistry.setActiveLayer("shift4");
            case "layer_main"  -> bindingRegistry.setActiveLayer("main");
            // Unknown layer-switch ids are ignored and the active layer is left as it was.
            default -> { }
        }
    }

    private void handleMouseWheel(String actionId) {
        // Any id other than mouse_wheel_up scrolls down, so a new wheel id must be added here to
        // scroll up.
        double amount = "mouse_wheel_up".equals(actionId) ? 1.0 : -1.0;
        MixinBridges.invokeOnScroll(mc.mouseHandler, MCCompat.getWindowHandle(mc),
                0.0, amount);
    }

    // ===== hotbar_next/prev cyclic switch =====
    // Posts a scroll event first; if nobody cancels it, changes the
    // selected slot directly.
    private void handleHotbarCycle(String actionId) {
        // Scroll sign follows the wheel convention: next is -1.0, a scroll down.
        double delta = actionId.equals("hotbar_next") ? -1.0 : 1.0;

        boolean result = Services.INPUT.postMouseScroll(delta,
                mc.mouseHandler.isLeftPressed(),
                mc.mouseHandler.isMiddlePressed(),
                mc.mouseHandler.isRightPressed(),
                mc.mouseHandler.xpos(), mc.mouseHandler.ypos());
        // A true result from postMouseScroll means a listener took the scroll, and the slot change
        // below is skipped.
        if (result) return;

        // Negative scroll = next slot, positive scroll = previous slot.
        LocalPlayer player = mc.player;
        if (player != null) {
            // Maps the scroll sign back to slot direction: delta -1.0 becomes +1 (next slot).
            int dir = delta < 0 ? 1 : -1;
            // floorMod wraps in both directions over the 9 hotbar slots: 8 + 1 gives 0, 0 - 1
            // gives 8.
            int newSlot = Math.floorMod(player.getInventory().getSelectedSlot() + dir, 9);
            player.getInventory().setSelectedSlot(newSlot);
        }
    }
}
