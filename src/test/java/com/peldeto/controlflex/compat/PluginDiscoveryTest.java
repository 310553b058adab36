package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.ActionLayer;
import com.peldeto.controlflex.api.ActionRegistration;
import com.peldeto.controlflex.api.ActionTrigger;
import com.peldeto.controlflex.api.IActionRegistrar;
import com.peldeto.controlflex.api.ICompatAssetInstaller;
import com.peldeto.controlflex.api.IControlFlexPlugin;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.TriggerMode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugins are listed in src/test/resources/META-INF/services, the broken one first. */
class PluginDiscoveryTest {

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
        static IActionRegistrar registrar;
        static boolean ready;
        static final List<String> calls = new ArrayList<>();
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
    }

    @BeforeAll
    static void discover() {
        ControlFlexApiAdapter.discoverPlugins();
    }

    @Test
    void discoveredPluginRegistersInsideTheWindowOnlyAndAThrowingOneIsSkipped() {
        assertTrue(RegisteredActionRegistry.getInstance().isRegistered("good:act"));
        assertTrue(GoodPlugin.ready);
        assertFalse(RegisteredActionRegistry.getInstance().isRegistered("broken:act"));
        assertThrows(IllegalStateException.class,
                () -> GoodPlugin.registrar.register(ActionRegistration.builder("good:late").build()));
    }

    @Test
    void pressAndReleaseOfTheBoundButtonReachThePlugin() {
        ActionBinding binding = new ActionBinding("good:act", "buttonA", TriggerMode.HOLD);
        RegisteredActionDispatcher.getInstance().onEdge("good:act", binding, true, ActionLayer.IN_GAME, null);
        RegisteredActionDispatcher.getInstance().onEdge("good:act", binding, false, ActionLayer.IN_GAME, null);
        assertEquals(List.of("triggered good:act HOLD", "released good:act"), GoodPlugin.calls);
    }
}
