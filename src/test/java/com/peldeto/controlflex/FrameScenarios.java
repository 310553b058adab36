/*
 * Drives the running mod through whole game frames. Each public static scenario is called by name
 * inside the game's class loader and works on the one Minecraft that game() builds and starts on
 * first use. Input comes from a virtual SDL gamepad, which withPad attaches before the scenario
 * body and detaches after it. Time passes only through tick, which sleeps before each runTick so
 * the gamepad poll thread sees changes before the next frame reads them. Scenarios share the mod's
 * singletons, the temporary game directory and its config files, and any open screen or world, so
 * each scenario closes its screen or disconnects before it returns.
 */
package com.peldeto.controlflex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.GLFW_PRESS;
import static org.lwjgl.glfw.GLFW.GLFW_RELEASE;
import static org.lwjgl.sdl.SDLJoystick.*;

import com.peldeto.controlflex.api.ControlFlexApi;
import com.peldeto.controlflex.api.HudStateReason;
import com.peldeto.controlflex.api.IActionBindingInfo;
import com.peldeto.controlflex.api.IControlFlexAction;
import com.peldeto.controlflex.api.IInteractiveContextRegistrar;
import com.peldeto.controlflex.api.IScreenHandler;
import com.peldeto.controlflex.api.IStateAdaptationInfo;
import com.peldeto.controlflex.api.StateAdaptationType;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.PluginDiscoveryTest.GoodPlugin;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.compat.RegisteredActionResolver;
import com.peldeto.controlflex.gui.panel.detection.DetectionLogStore;
import com.peldeto.controlflex.guide.GuideButtonLabels;
import com.peldeto.controlflex.guide.GuideDefinition;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.gui.screen.EntryConfigScreen;
import com.peldeto.controlflex.gui.radial.RadialMenuManager;
import com.peldeto.controlflex.gui.panel.detection.DetectionRuntime;
import com.peldeto.controlflex.keyboard.KeyboardBindingCapture;
import com.peldeto.controlflex.keyboard.KeyboardBindings;
import com.peldeto.controlflex.keyboard.KeyboardKey;
import com.peldeto.controlflex.keyboard.KeyboardLayer;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardGate;
import com.peldeto.controlflex.keyboard.SoftKeyboardPanel;
import com.peldeto.controlflex.platform.client.fabric.ControlFlexFabric;
import com.peldeto.controlflex.platform.client.fabric.mixin.CreativeModeInventoryScreenAccessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDL_VirtualJoystickDesc;
import org.lwjgl.system.MemoryStack;

/**
 * The scenarios of {@link FrameJoinsTest}, run in the game's class loader. The mod is started once from its
 * client entrypoint, as the loader starts it; each frame is a Minecraft.runTick, which the mod's runTick mixin
 * wraps in the render tick.
 */
public final class FrameScenarios {

    /**
     * Shared by every scenario in this class loader: game() builds it once and never resets it, so
     * world, screen and mod state carry over from one scenario to the next.
     */
    private static Minecraft mc;

    /**
     * Sets the game-directory property before it constructs the game and starts the client
     * entrypoint. Paths taken from FabricLoader's game directory, such as the config files the
     * scenarios write, therefore land in the new temporary directory. Later calls return the same
     * instance.
     */
    private static Minecraft game() throws IOException {
        if (mc == null) {
            Path dir = Files.createTempDirectory("controlflex-frames");
            System.setProperty(FabricLoader.GAME_DIR_PROPERTY, dir.toString());
            mc = new Minecraft(dir.toFile());
            new ControlFlexFabric().onInitializeClient();
        }
        return mc;
    }

    /** A screen with one focused text field. */
    private static final class FieldScreen extends Screen {
        /**
         * Assigned in init, which runs when the screen is set, so it is null until the screen has
         * been shown; scenarios read it only after setScreen.
         */
        EditBox box;

        FieldScreen() {
            super(Component.literal("field"));
        }

        @Override
        protected void init() {
            box = addRenderableWidget(new EditBox(font, 20, 20, 160, 20, Component.literal("field")));
            // Focus goes to the field as soon as the screen is set up, so key input sent to the
            // screen reaches it without a click.
            setFocused(box);
        }
    }

    /**
     * Joins a world so there is a player to turn. After the stick is read, four frames are run
     * back to back with no sleep between them, and the yaw must grow on every one of those frames.
     */
    public static void heldRightStickTurnsThePlayer() throws Exception {
        Minecraft mc = game();
        mc.joinWorld(null);
        try {
            withPad(mc, pad -> {
                SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_RIGHTX, Short.MAX_VALUE);
                tick(mc, 5); // the gamepad poll thread picks the stick up
                float yaw = mc.player.getYRot();
                for (int frame = 0; frame < 4; frame++) {
                    mc.runTick(true);
                    // Each frame is compared with the one before it, so a stall on any frame fails
                    // with that frame's index and both yaw values.
                    assertTrue(mc.player.getYRot() > yaw, "frame " + frame + ": yaw " + yaw + " -> " + mc.player.getYRot());
                    yaw = mc.player.getYRot();
                }
            });
        } finally {
            // Disconnects even when an assertion fails, so the next scenario does not start inside
            // this world.
            mc.disconnect();
        }
    }

    /** While a keyboard binding capture is armed, the pad button pressed and released in the screen becomes the binding. */
    public static void armedKeyboardCaptureTakesThePressedButton() throws Exception {
        Minecraft mc = game();
        mc.gui.setScreen(new FieldScreen());
        // The first keyboard action is the one captured, and its binding is read back under the
        // same name.
        String action = KeyboardBindings.ACTIONS.get(0);
        withPad(mc, pad -> {
            // Armed inside withPad, after the pad is connected and read, so the capture sees only
            // the paddle press and release.
            KeyboardBindingCapture.armAction(action);
            SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_RIGHT_PADDLE1, true);
            tick(mc, 5);
            SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_RIGHT_PADDLE1, false);
            tick(mc, 5);
            // The capture completes on release: it is then disarmed, and the action's button list
            // holds paddle1 alone.
            assertFalse(KeyboardBindingCapture.armed());
            assertEquals(List.of("paddle1"), ControlFlex.getKeyboardBindings().get(action).buttons());
        });
        // The screen is closed after withPad has detached the pad.
        mc.gui.setScreen(null);
    }

    /** The pad's B (gui_back) sends the screen its escape key, which closes it. */
    public static void backButtonClosesTheScreen() throws Exception {
        Minecraft mc = game();
        withPad(mc, pad -> {
            // The screen opens while the pad is already attached, so the B press begins with the
            // screen on show.
            mc.gui.setScreen(new Screen(Component.literal("plain")) { });
            tick(mc, 2);
            SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_EAST, true);
            tick(mc, 2);
            SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_EAST, false);
            // Eight frames after the release let the escape reach the screen and close it, leaving
            // no screen set.
            tick(mc, 8);
            assertNull(mc.gui.screen());
        });
    }

    /** Key detection in game: a held shift-layer button keeps its layer while detection runs. */
    public static void keyDetectionKeepsTheHeldShiftLayer() throws Exception {
        Minecraft mc = game();
        // A fresh detection runtime with its own log store, ticked by hand after each game frame
        // for the in-game context.
        DetectionRuntime detection = new DetectionRuntime(new DetectionLogStore());
        withPad(mc, pad -> {
            // Left shoulder stays held through the whole loop, and the layer is checked after
            // every detection tick, so running detection must never drop it from shift1.
            SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_LEFT_SHOULDER, true);
            for (int i = 0; i < 5; i++) {
                tick(mc, 1);
                detection.tick("ingame");
                assertEquals("shift1", ControlFlex.getBindingRegistry().getActiveLayer(), "tick " + i);
            }
            // The shoulder is released and one last detection tick runs before withPad ends, so
            // the scenario does not end with the button held.
            SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_LEFT_SHOULDER, false);
            tick(mc, 2);
            detection.tick("ingame");
        });
    }

    /** A guide reload (the API's reloadGuides) keeps the player's guides beside the default ones. */
    public static void guideReloadKeepsThePlayersGuides() throws Exception {
        // Called only to set the game directory and start the mod; the default guide file must
        // already exist under that directory for the read below.
        game();
        Path guides = FabricLoader.getInstance().getGameDir().resolve("config/controlflex/guides");
        Files.createDirectories(guides.resolve("user"));
        // The copy differs from the default only in the quoted namespace, so the registry gets a
        // second set of the same triggers for the iron sword.
        String own = Files.readString(guides.resolve("default/controlflex_guid.json")).replace("\"controlflex\"", "\"minecraft\"");
        Files.writeString(guides.resolve("user/mine.json"), own); // the player's own copy, for another mod
        GuideManager manager = GuideManager.getInstance();
        manager.loadRemainingLayers();
        // Two triggers: one from the default guide and one from the player's copy. The count must
        // still be two after reloadGuides, so the player's copy is neither lost nor doubled.
        assertEquals(2, manager.getRegistry().getItemTriggers("minecraft:iron_sword").size());
        manager.reloadGuides();
        assertEquals(2, manager.getRegistry().getItemTriggers("minecraft:iron_sword").size());
    }

    /** Key Mapping > GUI Layer > Minecraft screens: the Inventory and Creative Inventory cards open their entry settings. */
    public static void inventoryCardsOpenTheirEntrySettings() throws Exception {
        Minecraft mc = game();
        for (String fqn : List.of("net.minecraft.client.gui.screens.inventory.InventoryScreen",
                "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen")) {
            // Both vanilla inventory screens are opened by class name, and the screen shown must
            // be the entry config screen for each.
            mc.gui.setScreen(EntryConfigScreen.vanilla(null, fqn, fqn)); // as BindingPanel's card opens it
            assertTrue(mc.gui.screen() instanceof EntryConfigScreen, fqn);
        }
        mc.gui.setScreen(null);
    }

    /** The guide list's "Menus and inventories" shows all six rows: each resolves to a bound button. */
    public static void menusGuideShowsAllSixRows() throws Exception {
        // Called only so that the mod, and with it the guide registry, is loaded.
        game();
        GuideManager manager = GuideManager.getInstance();
        // Searches every category's guides for the one with id menus; orElseThrow fails the
        // scenario if no guide has that id.
        GuideDefinition menus = manager.getRegistry().getCategories().stream().flatMap(c -> c.getGuides().stream())
                .filter(g -> g.getGuideId().equals("menus")).findFirst().orElseThrow();
        // An entry counts only if it resolves to a display entry against the manager's binding
        // registry; an entry with no bound button resolves to null and is left out.
        assertEquals(6, menus.getEntries().stream()
                .filter(e -> GuideButtonLabels.resolveDisplayEntry(e, manager.getBindingRegistry()) != null).count());
    }

    /** Radial menu 2 (Press) in a world: its command slot sends the command; its use-item slot swaps the item from the
     *  backpack into the hand and holds use while A stays down, then swaps it back. */
    public static void radialCommandSlotSendsItsCommandAndUseItemSlotUsesTheItem() throws Exception {
        Minecraft mc = game();
        // Writes radial menu 2 in PRESS mode with a command slot and a shield use-item slot before
        // load, so the manager reads exactly this config.
        Files.writeString(FabricLoader.getInstance().getGameDir().resolve("config/controlflex/radial_menu/radial_menus.json"),
                "{\"menus\": [{\"id\": 2, \"mode\": \"PRESS\", \"slots\": [{\"type\": \"command\", \"target\": \"/time set day\"}, "
                + "{\"type\": \"use_item\", \"target\": \"minecraft:shield\"}]}]}");
        RadialMenuManager radial = RadialMenuManager.getInstance();
        assertTrue(radial.load());
        mc.joinWorld(null);
        try {
            // The shield goes into inventory slot 12, not the held slot, so the use-item slot has
            // to swap it into the hand and later swap it back.
            mc.player.getInventory().setItem(12, new ItemStack(Items.SHIELD));
            withPad(mc, pad -> {
                // Each pass releases A, opens the menu, points the right stick and then presses A
                // to pick the slot the stick points at.
                for (short stick : new short[]{Short.MIN_VALUE, Short.MAX_VALUE}) { // top slot, then bottom slot
                    // Releasing A first makes the following press a fresh one; on the second pass
                    // it also ends the first pass's press, which fires the command slot.
                    SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_SOUTH, false);
                    tick(mc, 2);
                    radial.openMenu(2);
                    SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_RIGHTY, stick);
                    tick(mc, 6);
                    SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_SOUTH, true);
                    tick(mc, 6);
                }
                // Only the command slot sends anything, so exactly one message goes out: the
                // command itself.
                assertEquals(List.of("/time set day"), mc.player.connection.sent());
                // A is still held from the second pass, so the shield is in the hand and use is
                // held down.
                assertTrue(mc.player.getInventory().getSelectedItem().is(Items.SHIELD) && mc.options.keyUse.isDown());
                // Releasing A and centring the stick must let go of use and put the shield back
                // into slot 12.
                SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_SOUTH, false);
                SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_RIGHTY, (short) 0);
                tick(mc, 5);
                assertFalse(mc.options.keyUse.isDown());
                assertTrue(mc.player.getInventory().getItem(12).is(Items.SHIELD));
            });
        } finally {
            mc.disconnect();
        }
    }

    /** In the inventory the cursor the stick let go snaps to the nearest slot's center, where A picks the stack up;
     *  in the creative inventory RB switches to the next tab. */
    public static void padDrivesTheInventoryScreens() throws Exception {
        Minecraft mc = game();
        mc.joinWorld(null);
        try {
            withPad(mc, pad -> {
                // Inventory slots 9 to 26 are filled with feathers, so whichever slot the cursor
                // snaps to has a stack to pick up.
                for (int i = 9; i < 27; i++) mc.player.getInventory().setItem(i, new ItemStack(Items.FEATHER));
                mc.gui.setScreen(new InventoryScreen(mc.player));
                tick(mc, 2);
                SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_LEFTY, (short) 16000); // the stick takes the cursor
                tick(mc, 2);
                // The stick is released right after the warp, and snapping must then move the
                // cursor 9 units down, from y 120 to the slot centre at 129.
                ControlFlex.getCursorController().warpToGui(mc, 213, 120); // 9 above the center of row 1's fifth slot
                SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_LEFTY, (short) 0);
                tick(mc, 20);
                // The mouse y is in window pixels; dividing it by the GUI scale gives GUI units,
                // which must be 129 within 1.
                assertEquals(129, mc.mouseHandler.ypos() / mc.getWindow().getGuiScale(), 1);
                SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_SOUTH, true);
                tick(mc, 2);
                SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_SOUTH, false);
                tick(mc, 2);
                // Pressing and releasing A over the slot leaves the feathers carried on the
                // cursor.
                assertTrue(mc.player.containerMenu.getCarried().is(Items.FEATHER));
                mc.gui.setScreen(new CreativeModeInventoryScreen(mc.player));
                tick(mc, 2);
                // A press and release of RB must move the creative tab from the first tab to the
                // second, read through the accessor's static selected tab.
                SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_RIGHT_SHOULDER, true);
                tick(mc, 2);
                SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_RIGHT_SHOULDER, false);
                tick(mc, 2);
                assertEquals(CreativeModeTabs.tabs().get(1), CreativeModeInventoryScreenAccessor.controlflex$getSelectedTab());
            });
        } finally {
            mc.disconnect();
        }
    }

    /** A on a text field opens the on-screen keyboard; the stick moves its keycap, A types it, RT held deletes again and again. */
    public static void padTypesIntoATextFieldOnTheKeyboardAndHoldsToDelete() throws Exception {
        Minecraft mc = game();
        FieldScreen screen = new FieldScreen();
        mc.gui.setScreen(screen);
        withPad(mc, pad -> {
            double scale = mc.getWindow().getGuiScale();
            // The field spans x 20 to 180 and y 20 to 40, so GUI point 100, 30 is its centre;
            // multiplying by the scale gives the window pixels the handler takes.
            mc.mouseHandler.onMove(mc.getWindow().handle(), 100 * scale, 30 * scale, 0, 0); // over the field
            // Marks the UI as pad-driven, so A on the field opens the on-screen keyboard rather
            // than acting as a click.
            OnScreenKeyboardGate.get().markGamepadUi();
            for (int press = 0; press < 4; press++) { // opens the keyboard, types its first key twice, then the next one
                // Only before the fourth press is the left stick pushed fully right for two
                // frames, which moves the keycap on by one key; it is centred again before A goes
                // down.
                if (press == 3) SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_LEFTX, Short.MAX_VALUE);
                tick(mc, 2);
                SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_LEFTX, (short) 0);
                SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_SOUTH, true);
                tick(mc, 2);
                SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_SOUTH, false);
            }
            tick(mc, 2);
            assertEquals("//@", screen.box.getValue());
            // RT is held for 20 frames, about one second at the 50 ms pace, and the repeated
            // deletes must empty the three-character field.
            SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_RIGHT_TRIGGER, Short.MAX_VALUE);
            tick(mc, 20);
            SDL_SetJoystickVirtualAxis(pad, SDLGamepad.SDL_GAMEPAD_AXIS_RIGHT_TRIGGER, (short) 0);
            tick(mc, 2);
            assertEquals("", screen.box.getValue());
        });
        // KeyboardLayer is static, so it is closed before the screen, and later scenarios start
        // with no keyboard open.
        KeyboardLayer.close();
        mc.gui.setScreen(null);
    }

    /** A plugin's action (PluginDiscoveryTest's good:act) bound on a screen to dpad left: its handle is active while the
     *  button is held and the screen closing releases it; the API warps the pointer there; the plugin hears the pad come
     *  and go. */
    public static void pluginActionHeldOnAScreenIsReleasedWhenItCloses() throws Exception {
        Minecraft mc = game();
        // Waits up to 100 frames until no pad is reported connected, so the plugin's first
        // recorded call is this scenario's connection.
        for (int i = 0; i < 100 && ControlFlex.getInputPoller().getControllerState().isConnected; i++) tick(mc, 1);
        // Cleared after that wait, so only this scenario's events are compared.
        GoodPlugin.calls.clear();
        withPad(mc, pad -> {
            Screen screen = new Screen(Component.literal("plain")) { };
            // The binding is stored under this anonymous screen's class name, so it applies to
            // this screen only.
            RegisteredActionResolver.getInstance().storeBinding(false, screen.getClass().getName(), "good:act",
                    ActionBinding.deserialize("good:act", "dpadLeft|HOLD"));
            mc.gui.setScreen(screen);
            tick(mc, 2);
            IControlFlexAction act = RegisteredActionRegistry.getInstance().definition("good:act").handle();
            // The API warp takes GUI units; the mouse x is in window pixels and is divided by the
            // scale for the comparison.
            ControlFlexApi.getCursorController().warpToGui(100, 50);
            assertEquals(100, mc.mouseHandler.xpos() / mc.getWindow().getGuiScale(), 0.01);
            SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_DPAD_LEFT, true);
            // Three frames with dpad left held make the HOLD action active.
            tick(mc, 3);
            assertTrue(act.isActive());
            // The screen closes while dpad left is still down, and the action must still be
            // released.
            mc.gui.setScreen(null);
            tick(mc, 2);
            assertFalse(act.isActive());
        });
        // Waits until the detached pad is reported gone, so the disconnect reaches the plugin
        // before the list is checked.
        for (int i = 0; i < 100 && ControlFlex.getInputPoller().getControllerState().isConnected; i++) tick(mc, 1);
        // Order matters: connect, trigger, release, disconnect, with nothing else in between.
        assertEquals(List.of("connected true", "triggered good:act HOLD", "released good:act", "connected false"),
                GoodPlugin.calls);
    }

    /** A screen handler registered through the API takes the pad's Back on its screen, which stays open; hud_toggle
     *  (bound to dpad up) hides its HUD, and screen_hud_state.json keeps that. */
    public static void screenHandlerTakesBackAndItsHudToggleIsKept() throws Exception {
        Minecraft mc = game();
        Screen screen = new Screen(Component.literal("handled")) { };
        String name = screen.getClass().getName();
        // Records each handler callback. List.add returns true, so every callback also reports
        // itself handled.
        List<String> heard = new java.util.ArrayList<>();
        ControlFlexApi.getScreenHandlerRegistry().register(name, new IScreenHandler() {
            @Override public boolean onBack() { return heard.add("back"); }
            @Override public boolean ownsHud() { return true; }
            @Override public boolean onHudState(boolean visible, HudStateReason reason) {
                return heard.add(visible + " " + reason);
            }
        });
        // hud_toggle is bound to dpad up on the gui layer, so it acts while the screen is open.
        ControlFlex.getBindingRegistry().setActionBinding("hud_toggle",
                ActionBinding.deserialize("hud_toggle", "dpadUp|PRESS"), "gui");
        withPad(mc, pad -> {
            mc.gui.setScreen(screen);
            // East (B) and then dpad up, each pressed for two frames and released two frames
            // before the next.
            for (int button : new int[] {SDLGamepad.SDL_GAMEPAD_BUTTON_EAST, SDLGamepad.SDL_GAMEPAD_BUTTON_DPAD_UP}) {
                tick(mc, 2);
                SDL_SetJoystickVirtualButton(pad, button, true);
                tick(mc, 2);
                SDL_SetJoystickVirtualButton(pad, button, false);
            }
            tick(mc, 3);
            // The handler took Back, so the screen is still the one shown.
            assertEquals(screen, mc.gui.screen());
        });
        mc.gui.setScreen(null);
        // Back was heard once, then the HUD was hidden by the user toggle, and nothing else.
        assertEquals(List.of("back", "false USER_TOGGLE"), heard);
        // The saved file holds only this screen's class name, mapped to true.
        assertEquals("{\"" + name + "\":true}",
                Files.readString(mc.gameDirectory.toPath().resolve("config/controlflex/screen_hud_state.json")));
    }

    /** An overlay brought forward through the API puts the pad on the overlay layer, where the binding provider reads jump
     *  as A (one glyph) and B sends the game its escape: the pause menu opens. Sent back, the game has the pad again. */
    public static void apiOverlayPutsThePadOnTheOverlayLayerWhereBackIsEscape() throws Exception {
        Minecraft mc = game();
        mc.joinWorld(null);
        try {
            withPad(mc, pad -> {
                IInteractiveContextRegistrar overlays = ControlFlexApi.getInteractiveContextRegistrar();
                // The same name is passed to notifyOverlayBackground later, so both calls refer to
                // one overlay.
                overlays.notifyOverlayForeground("cfxmod.Overlay");
                tick(mc, 2);
                IActionBindingInfo jump = ControlFlexApi.getActionBindingProvider().getActiveBinding("jump");
                // One joined string checks layer, buttons, display name and glyph count at once,
                // so a failure shows all four.
                assertEquals("overlay [buttonA] A 1", jump.getLayer() + " " + jump.getButtons() + " " + jump.getDisplayName()
                        + " " + jump.getGlyphs().size());
                SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_EAST, true);
                tick(mc, 2);
                SDL_SetJoystickVirtualButton(pad, SDLGamepad.SDL_GAMEPAD_BUTTON_EAST, false);
                tick(mc, 3);
                // B on the overlay layer acts as escape in the world, which opens the pause
                // screen.
                assertTrue(mc.gui.screen() instanceof net.minecraft.client.gui.screens.PauseScreen);
                mc.gui.setScreen(null);
                // After the overlay is sent to the background and two frames pass, the overlay
                // phase must be over.
                overlays.notifyOverlayBackground("cfxmod.Overlay");
                tick(mc, 2);
                assertFalse(ControlFlex.isOverlayPhaseActive());
            });
        } finally {
            mc.disconnect();
        }
    }

    /** The state adaptation provider answers from the holding entry of a compat config (the player's compat/user file). */
    public static void stateAdaptationProviderAnswersFromACompatHoldingEntry() throws Exception {
        Minecraft mc = game();
        Path user = Files.createDirectories(mc.gameDirectory.toPath().resolve("config/controlflex/compat/user"))
                .resolve("minecraft.json");
        // One holding entry: holding a stick overrides the use action.
        Files.writeString(user, "{\"mod_id\": \"minecraft\", \"mod_versions\": [{\"version\": \"\", \"holding\": "
                + "[{\"targets\": [\"minecraft:stick\"], \"overrideActions\": [\"use\"]}]}]}");
        ModCompatManager.getInstance().reloadUserConfig("minecraft");
        // The query carries an item: prefix, while the config lists the bare item id.
        IStateAdaptationInfo info = ControlFlexApi.getStateAdaptationProvider()
                .getStateAdaptation(StateAdaptationType.HOLDING, "item:minecraft:stick");
        // The answer is read first, and the file is removed and reloaded before the assertion, so
        // this config is gone whether or not the assertion passes.
        Files.delete(user);
        ModCompatManager.getInstance().reloadUserConfig("minecraft");
        assertEquals("minecraft config#01 [use]", info.getModId() + " " + info.getName() + " " + info.getOverrideActions());
    }

    /**
     * A scenario body that receives the open SDL joystick handle, so it can set axes and buttons.
     */
    interface PadScenario {
        void run(long pad) throws Exception;
    }

    /** The player's pad: a virtual SDL gamepad, found by the gamepad poll thread and read by the poller at tick end. */
    private static void withPad(Minecraft mc, PadScenario scenario) throws Exception {
        // The stack frame owns the descriptor, which is freed when this block ends, after the
        // joystick has been attached.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_VirtualJoystickDesc desc = SDL_VirtualJoystickDesc.calloc(stack);
            // Sets the struct's version field, which SDL requires before the descriptor is used.
            SDL_INIT_INTERFACE(desc);
            // Six axes and 21 buttons cover every gamepad axis and button index the scenarios set.
            desc.type((short) SDL_JOYSTICK_TYPE_GAMEPAD).naxes((short) 6).nbuttons((short) 21).name(stack.UTF8("Test Pad"));
            int id = SDL_AttachVirtualJoystick(desc);
            long pad = SDL_OpenJoystick(id);
            try {
                // Waits up to 100 frames for the poller to see the pad; it does not fail if none
                // appears, so the scenario's own assertions report that case.
                for (int i = 0; i < 100 && !ControlFlex.getInputPoller().getControllerState().isConnected; i++) {
                    tick(mc, 1);
                }
                tick(mc, 5); // the pad is selected and read
                scenario.run(pad);
            } finally {
                // Closed and detached even if the scenario throws, so the next withPad starts with
                // no pad attached.
                SDL_CloseJoystick(pad);
                SDL_DetachVirtualJoystick(id);
            }
        }
    }

    /** Ticks at the game's pace, so the gamepad poll thread keeps up. */
    private static void tick(Minecraft mc, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // 50 ms per frame is the game's 20 ticks per second, which leaves the poll thread time
            // to read the device between frames.
            Thread.sleep(50);
            mc.runTick(true);
        }
    }

    /**
     * Opens the keyboard overlay directly rather than with a pad press, then drives it with mouse
     * clicks alone.
     */
    public static void overlayKeyboardTypesAClickedKeyAndClosesOnAClickOutside() throws IOException {
        Minecraft mc = game();
        FieldScreen screen = new FieldScreen();
        mc.gui.setScreen(screen);
        OnScreenKeyboardGate.get().markGamepadUi(); // the overlay opens while the pad drives the UI
        assertTrue(KeyboardLayer.tryOpen(screen, screen.box));
        mc.runTick(true); // the frame draws the board, which places its keys

        SoftKeyboardPanel panel = KeyboardLayer.get().panel();
        // A click 2 GUI units inside the panel's top-left corner lands on a character key, which
        // becomes selected and is typed into the field.
        click(mc, panel.x() + 2, panel.y() + 2);
        KeyboardKey key = panel.selected();
        assertEquals(KeyboardKey.Kind.CHAR, key.kind());
        assertEquals(String.valueOf(key.typedChar(false)), screen.box.getValue());
        // Typing a key leaves the keyboard open.
        assertTrue(KeyboardLayer.isOpen());

        // Point 1, 1 is first checked to lie outside the panel, so the click there counts as a
        // click outside.
        assertFalse(KeyboardLayer.get().isOverPanel(1, 1));
        click(mc, 1, 1);
        assertFalse(KeyboardLayer.isOpen());
        mc.gui.setScreen(null);
    }

    /** A left click at a point in GUI units, through the mouse handler as the window reports it. */
    private static void click(Minecraft mc, double x, double y) {
        // Converts GUI units to window pixels with the scale, since the mouse handler works in
        // window coordinates.
        double scale = mc.getWindow().getGuiScale();
        long window = mc.getWindow().handle();
        mc.mouseHandler.onMove(window, x * scale, y * scale, 0, 0);
        // Press and release arrive in the same call with no frame between them, at the point just
        // moved to.
        mc.mouseHandler.onButton(window, new MouseButtonInfo(1, 0), GLFW_PRESS);
        mc.mouseHandler.onButton(window, new MouseButtonInfo(1, 0), GLFW_RELEASE);
    }
}
