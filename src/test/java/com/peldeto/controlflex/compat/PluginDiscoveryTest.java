package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.ActionRegistration;
import com.peldeto.controlflex.api.IActionRegistrar;
import com.peldeto.controlflex.api.ICompatAssetInstaller;
import com.peldeto.controlflex.api.IControlFlexPlugin;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginDiscoveryTest {

    /** Listed first in the test services file; fails before registering anything. */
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
        @Override public String getModId() { return "good"; }
        @Override public void onRegisterActions(IActionRegistrar r) {
            registrar = r;
            r.register(ActionRegistration.builder("good:act").build());
        }
        @Override public void onControlFlexReady() { ready = true; }
    }

    @Test
    void discoveredPluginRegistersInsideTheWindowOnlyAndAThrowingOneIsSkipped() {
        ControlFlexApiAdapter.discoverPlugins();

        assertTrue(RegisteredActionRegistry.getInstance().isRegistered("good:act"));
        assertTrue(GoodPlugin.ready);
        assertFalse(RegisteredActionRegistry.getInstance().isRegistered("broken:act"));
        assertThrows(IllegalStateException.class,
                () -> GoodPlugin.registrar.register(ActionRegistration.builder("good:late").build()));
    }
}
