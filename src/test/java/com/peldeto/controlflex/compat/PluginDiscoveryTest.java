/*
 * Checks plugin discovery, done once through ControlFlexApiAdapter.discoverPlugins, and the plugin
 * callbacks. GoodPlugin records its registrar and its callbacks in static fields so the tests can
 * inspect them. ThrowingPlugin fails in onInstallCompatConfigs, which comes before its action
 * registration. The first test checks, outside the game, that registration is accepted only during
 * discovery and that the broken plugin leaves no action. The second test runs in the game's class
 * loader and ticks a real poller and mapper, so a pad press reaches the plugin's trigger and
 * release callbacks.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.InGame;
import com.peldeto.controlflex.api.ActionRegistration;
import com.peldeto.controlflex.api.ActionTrigger;
import com.peldeto.controlflex.api.IActionRegistrar;
import com.peldeto.controlflex.api.ICompatAssetInstaller;
import com.peldeto.controlflex.api.IControlFlexPlugin;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.input.InputPoller;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugins are listed in src/test/resources/META-INF/services, the broken one first. */
public class PluginDiscoveryTest {

    /**
     * Its onRegisterActions would succeed on its own, so the missing "broken:act" shows that a
     * failure in an earlier hook skips the whole plugin.
     */
    public static class ThrowingPlugin implements IControlFlexPlugin {
        @Override public String getModId() { return "broken"; }
        @Override public void onInstallCompatConfigs(ICompatAssetInstaller installer) {
            throw new IllegalStateException("broken plugin");
        }
        @Override public void onRegisterActions(IActionRegistrar registrar) {
            registrar.register(ActionRegistration.builder("broken:act").build());
        }
    }

    public static class GoodPlugin implements IControlFlexPlugin {
        /**
         * Kept so a test can try to register again after discovery has ended.
         */
        static IActionRegistrar registrar;
        static boolean ready;
        /**
         * Callback log in call order. In the game-loader test this is that loader's copy of the
         * class, filled only by that run.
         */
        public static final List<String> calls = new ArrayList<>();
        @Override public String getModId() { return "good"; }
        @Override public void onRegisterActions(IActionRegistrar r) {
            registrar = r;
            r.register(ActionRegistration.builder("good:act").build());
        }
        @Override public void onControlFlexReady() { ready = true; }
        @Override public void onActionTriggered(ActionTrigger trigger) {
            calls.add("triggered " + trigger.actionId() + " " + trigger.mode());
        }
        @Override public void onActionReleased(String actionId) { calls.add("released " + actionId); }
        @Override public void onControllerConnectionChanged(boolean connected) { calls.add("connected " + connected); }
    }

    @BeforeAll
    static void discover() {
        ControlFlexApiAdapter.discoverPlugins();
    }

    @Test
    void discoveredPluginRegistersInsideTheWindowOnlyAndAThrowingOneIsSkipped() {
        assertTrue(RegisteredActionRegistry.getInstance().isRegistered("good:act"));
        // onControlFlexReady has run by the time discovery returns.
        assertTrue(GoodPlugin.ready);
        assertFalse(RegisteredActionRegistry.getInstance().isRegistered("broken:act"));
        // The registrar saved during discovery refuses late registrations with
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> GoodPlugin.registrar.register(ActionRegistration.builder("good:late").build()));
    }

    @Test
    void pressAndReleaseOfTheBoundButtonReachThePlugin() throws Throwable {
        InGame.run(PluginDiscoveryTest.class, "pressAndReleaseThroughThePad");
    }

    /** In the game's class loader: the mapper is ticked as ControlFlex ticks it, with dpadLeft bound to good:act. */
    public static void pressAndReleaseThroughThePad() {
        // Discovery runs again here because this method runs in the game's class loader, whose
        // static state is separate from the one set up by @BeforeAll.
        discover();
        BindingRegistry registry = new BindingRegistry();
        InputPoller poller = new InputPoller(registry);
        BindingMapper mapper = new BindingMapper(registry, poller, new VirtualKbmManager());
        ControllerState pad = poller.getControllerState();
        // Marked connected directly on the state object. The expected log has no "connected"
        // entry, so this produces no connection callback.
        pad.isConnected = true;
        // No screen is open, so the in-game bindings apply.
        MCCompat.setScreen(Minecraft.getInstance(), null);
        // The stored form is "button|MODE": dpadLeft held in HOLD mode.
        registry.setActionBinding("good:act", ActionBinding.deserialize("good:act", "dpadLeft|HOLD"), "main");
        // Three ticks of pressed, pressed, released. Each tick keeps the order of poller start,
        // mapper start, poller tick, mapper tick.
        for (boolean down : new boolean[] {true, true, false}) {
            pad.dpadLeft = down;
            poller.onClientTickStart();
            mapper.onClientTickStart();
            poller.onClientTick();
            mapper.onClientTick();
        }
        // Holding for two ticks triggers only once, and the release on the third tick reports
        // once.
        assertEquals(List.of("triggered good:act HOLD", "released good:act"), GoodPlugin.calls);
    }
}
