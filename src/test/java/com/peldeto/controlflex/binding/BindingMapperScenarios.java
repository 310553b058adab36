/*
 * Exercises BindingMapper against the game's real key mappings, with the pad simulated by writing
 * fields of the poller's ControllerState directly. Each scenario builds a fresh instance with a
 * new registry, poller and mapper. Its constructor clears the screen and every key mapping's held
 * state and queued clicks, so scenarios do not see each other's input. tick runs one frame in a
 * fixed hook order, and assertions read key mapping state, the registry's active layer, the
 * toggle-sneak latch or what a recording screen received.
 */
package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.input.CursorController;
import com.peldeto.controlflex.input.InputPoller;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scenarios of {@link BindingMapperTest}, run inside the game's class loader so the mod's
 * mixins are applied. The mapper is built and ticked as ControlFlex does it: the poller and the
 * mapper at tick start, the game's tick, then the poller and the mapper at tick end. The pad is the
 * poller's own ControllerState.
 */
public final class BindingMapperScenarios {

    private final Minecraft mc = Minecraft.getInstance();
    /**
     * New per scenario, so bindings set by one scenario never reach another.
     */
    private final BindingRegistry registry = new BindingRegistry();
    private final InputPoller poller = new InputPoller(registry);
    private final BindingMapper mapper = new BindingMapper(registry, poller, new VirtualKbmManager());
    /**
     * The poller's own state object, so writing its fields is exactly what the poller and mapper
     * read as the pad.
     */
    private final ControllerState pad = poller.getControllerState();

    private BindingMapperScenarios() {
        MCCompat.setScreen(mc, null);
        for (KeyMapping km : mc.options.keyMappings) {
            km.setDown(false);
            // Drains queued clicks, so every click count in a scenario starts at zero.
            while (km.consumeClick()) { }
        }
        // Connected is set by hand, since no device is attached here.
        pad.isConnected = true;
        mapper.getCursorController().setCursorStyle("system");
    }

    /**
     * Tick-start hooks run poller first, then mapper; then the game ticks; then the tick-end hooks
     * run in the same order. The mapper therefore always acts on what the poller produced in the
     * same phase.
     */
    private void tick() {
        poller.onClientTickStart();
        mapper.onClientTickStart();
        mc.tick();
        poller.onClientTick();
        mapper.onClientTick();
    }

    /**
     * Consumes the queued clicks while counting them, so a second call returns 0 unless new clicks
     * arrived.
     */
    private static int clicks(KeyMapping km) {
        int n = 0;
        while (km.consumeClick()) n++;
        return n;
    }

    /** A screen that records where it was clicked. */
    private static final class ClickScreen extends Screen {
        final List<MouseButtonEvent> clicks = new ArrayList<>();
        final List<Double> scrolls = new ArrayList<>();

        ClickScreen() {
            super(Component.literal("test"));
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            clicks.add(event);
            return true;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            scrolls.add(scrollY);
            return true;
        }
    }

    public static void pressAndRelease() {
        BindingMapperScenarios s = new BindingMapperScenarios();
        s.pad.rightTrigger = 1f; // attack = rightTrigger|HOLD
        s.tick();
        assertTrue(s.mc.options.keyAttack.isDown());
        s.tick();
        // Attack stays down across two ticks with the trigger at 1 and is released on the first
        // tick at 0.
        assertTrue(s.mc.options.keyAttack.isDown());
        s.pad.rightTrigger = 0f;
        s.tick();
        assertFalse(s.mc.options.keyAttack.isDown());
    }

    public static void shiftLayer() {
        BindingMapperScenarios s = new BindingMapperScenarios();
        s.pad.leftBumper = true; // layer_shift1 = leftBumper|HOLD
        s.tick();
        assertEquals("shift1", s.registry.getActiveLayer());
        s.tick();
        assertEquals("shift1", s.registry.getActiveLayer());
        s.pad.leftBumper = false;
        s.tick();
        assertEquals("main", s.registry.getActiveLayer());
    }

    public static void chordAndTapShareLayerButton() {
        BindingMapperScenarios s = new BindingMapperScenarios();
        // A TAP on the main layer and a chord on shift1 both use the left bumper.
        s.registry.setActionBinding("hotbar_1", ActionBinding.deserialize("hotbar_1", "leftBumper|TAP"), "main");
        s.registry.setActionBinding("drop", ActionBinding.deserialize("drop", "leftBumper+buttonA|PRESS"), "shift1");
        KeyMapping tapKey = s.mc.options.keyHotbarSlots[0];

        // A short tap of the layer button is the TAP, fired in the layer it began in.
        s.pad.leftBumper = true;
        s.tick();
        s.tick();
        s.pad.leftBumper = false;
        // Held for two ticks and then released, the bumper counts as a short tap: one hotbar
        // click, and the layer is main again.
        s.tick();
        assertEquals("main", s.registry.getActiveLayer());
        assertEquals(1, clicks(tapKey));

        // The chord on the shift layer fires and spoils the tap, however short.
        s.pad.leftBumper = true;
        s.tick();
        s.pad.buttonA = true;
        s.tick();
        // The chord fires drop exactly once while shift1 is active.
        assertEquals(1, clicks(s.mc.options.keyDrop));
        s.pad.buttonA = false;
        s.pad.leftBumper = false;
        s.tick();
        s.tick();
        // No hotbar click follows the chord, even though the bumper was held for only two ticks.
        assertEquals(0, clicks(tapKey));
    }

    public static void screenOpeningHandsHeldButtonsOver() {
        BindingMapperScenarios s = new BindingMapperScenarios();
        s.pad.rightTrigger = 1f;
        s.pad.buttonA = true; // jump in game, gui_press in a screen
        s.tick();
        assertTrue(s.mc.options.keyAttack.isDown());

        ClickScreen screen = new ClickScreen();
        MCCompat.setScreen(s.mc, screen);
        s.tick();
        // Opening a screen releases attack even though the trigger is still held.
        assertFalse(s.mc.options.keyAttack.isDown());
        s.pad.buttonA = false;
        s.tick();
        // A was already held when the screen opened, so releasing it gives no click.
        assertTrue(screen.clicks.isEmpty());

        s.pad.buttonA = true;
        s.tick();
        // Only a fresh press of A inside the screen clicks.
        assertEquals(1, screen.clicks.size());
    }

    public static void cursorFollowsStickAndPressClicksUnderIt() {
        BindingMapperScenarios s = new BindingMapperScenarios();
        ClickScreen screen = new ClickScreen();
        MCCompat.setScreen(s.mc, screen);
        s.tick();
        CursorController cc = s.mapper.getCursorController();
        double startX = cc.getCurrentX();

        s.pad.leftStickX = 1f; // the left stick is the screen's virtual mouse
        for (int i = 0; i < 5; i++) {
            s.tick();
            // Five ticks at full right deflection, then ten at rest, each followed by applying the
            // cursor position with 0.05. The cursor must end more than 50 pixels right of where it
            // started.
            cc.applyCursorPosition(0.05f);
        }
        s.pad.leftStickX = 0f;
        for (int i = 0; i < 10; i++) {
            s.tick();
            cc.applyCursorPosition(0.05f);
        }
        assertTrue(cc.getCurrentX() > startX + 50, "cursor moved right: " + startX + " -> " + cc.getCurrentX());

        s.pad.buttonA = true;
        s.tick();
        assertEquals(1, screen.clicks.size());
        // Converts window x to GUI x as window x times GUI width over screen width; the click must
        // land within 1 of that.
        double guiX = cc.getCurrentX() * s.mc.getWindow().getGuiScaledWidth() / s.mc.getWindow().getScreenWidth();
        assertEquals(guiX, screen.clicks.get(0).x(), 1.0);
    }

    /** In a screen the right stick held down scrolls the wheel down, again and again while held, and stops on its release. */
    public static void heldRightStickScrollsTheScreenUntilReleased() {
        BindingMapperScenarios s = new BindingMapperScenarios();
        ClickScreen screen = new ClickScreen();
        MCCompat.setScreen(s.mc, screen);
        s.tick();
        s.pad.rightStickY = 1f; // mouse_wheel_down = rightStickDown|HOLD
        s.tick();
        assertEquals(1, screen.scrolls.size(), "the press tick steps once"); // held scrolling starts after it
        for (int i = 0; i < 9; i++) s.tick();
        // After ten held ticks, the press step included, there must be at least ten steps and no
        // entry of 1.0; the list is printed on failure.
        assertTrue(screen.scrolls.size() >= 10 && !screen.scrolls.contains(1.0), "" + screen.scrolls);
        s.pad.rightStickY = 0f;
        s.tick();
        int scrolled = screen.scrolls.size();
        for (int i = 0; i < 5; i++) s.tick();
        // Once the stick is released, five more ticks add no steps.
        assertEquals(scrolled, screen.scrolls.size());
    }

    public static void doubleTapLatchesToggleSneakAndAPressClearsIt() {
        BindingMapperScenarios s = new BindingMapperScenarios();
        // sneak = buttonB|HOLD, toggle_sneak = buttonB|DOUBLE_TOGGLE
        for (int beat = 0; beat < 2; beat++) {
            // Each beat holds B for two ticks and then releases it; two beats in a row latch
            // toggle sneak.
            s.pad.buttonB = true;
            s.tick();
            s.tick();
            s.pad.buttonB = false;
            s.tick();
        }
        assertTrue(s.mapper.isToggleSneakActive());
        for (int i = 0; i < 12; i++) s.tick(); // past the double-press window
        s.pad.buttonB = true;
        s.tick();
        // The next press clears the latch, while sneak, a HOLD on the same button, goes down.
        assertFalse(s.mapper.isToggleSneakActive());
        assertTrue(s.mc.options.keyShift.isDown());
    }

    public static void captureLockMutesDispatch() {
        BindingMapperScenarios s = new BindingMapperScenarios();
        s.mapper.acquireCapturingBinding("BindingCapture");
        s.pad.rightTrigger = 1f;
        s.tick();
        // While the capture lock is held, the pressed trigger does not push attack down.
        assertFalse(s.mc.options.keyAttack.isDown());

        // Released while the button is still held: nothing fires until it is pressed again.
        s.mapper.releaseCapturingBinding("BindingCapture");
        s.tick();
        assertFalse(s.mc.options.keyAttack.isDown());
        s.pad.rightTrigger = 0f;
        s.tick();
        s.pad.rightTrigger = 1f;
        // Only a fresh press after the lock is released reaches attack.
        s.tick();
        assertTrue(s.mc.options.keyAttack.isDown());
    }
}
