/*
 * Tests the path from another mod's KeyMapping to a bindable dynamic action, and the default and
 * user compat layers that configure it. A fake mod "cfxtest" at version 1.2.0 is added to
 * FabricLoader once. Each test then makes a new Minecraft on a fresh temp directory and appends
 * one KeyMapping of that mod to the options. writeLayer may put compat files into that directory,
 * and start() replays the manager's start sequence. ModCompatManager is a singleton shared by all
 * tests, so every test must call start() to rebuild its state from the current directory and key
 * mappings.
 */
package com.peldeto.controlflex.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.TriggerMode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 4: another mod's key mapping as a bindable action, and its compat layers. */
class ModCompatManagerTest {

    /**
     * Dynamic action ids are the mod id and the key's translation name joined by a colon.
     */
    private static final String ACTION = "cfxtest:key.cfxtest.dash";
    private static final String SCREEN = "com.example.cfxtest.DashScreen";

    @TempDir
    Path gameDir;
    private KeyMapping dash;
    /**
     * The same instance across tests, so state from an earlier test stays until start() runs
     * initialize again.
     */
    private final ModCompatManager mcm = ModCompatManager.getInstance();

    @BeforeAll
    static void installMod() {
        // Version 1.2.0 lies inside the "[1.0,2.0)" range that writeLayer writes, so those entries
        // apply to this mod.
        FabricLoader.getInstance().addMod(new ModContainer(
                new ModMetadata("cfxtest", "CFX Test", new Version("1.2.0"), "", Map.of()),
                new ModOrigin(ModOrigin.Kind.PATH, List.of()), List.of()));
    }

    /** A fresh game directory whose options hold one key mapping of the test mod. */
    @BeforeEach
    void newGame() {
        Minecraft mc = new Minecraft(gameDir.toFile());
        dash = new KeyMapping("key.cfxtest.dash", InputConstants.KEY_B,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("cfxtest", "keys")));
        // The options array is copied one longer and the new mapping set in the last slot, leaving
        // the game's own mappings in place.
        KeyMapping[] keys = Arrays.copyOf(mc.options.keyMappings, mc.options.keyMappings.length + 1);
        keys[keys.length - 1] = dash;
        mc.options.keyMappings = keys;
    }

    private void writeLayer(String layer, String channel, String cursorStyle) throws Exception {
        // Layer is the directory name under compat, either "default" or "user" in these tests. The
        // file is named after the mod id.
        Path file = gameDir.resolve("config/controlflex/compat/" + layer + "/cfxtest.json");
        Files.createDirectories(file.getParent());
        // The "%s" slots take the dispatch channel of the dash key, the screen class name and that
        // screen's cursor style, in that order.
        Files.writeString(file, """
                {"mod_id": "cfxtest", "mod_versions": [{"version": "[1.0,2.0)",
                  "inGameKeys": {"key.cfxtest.dash": {"channels": ["%s"]}},
                  "screen": {"%s": {"cursorStyle": "%s"}}}]}
                """.formatted(channel, SCREEN, cursorStyle));
    }

    /** The start sequence of ControlFlex.onKeyMappingsReady. */
    private BindingRegistry start() {
        // Order matters. initialize and loadRemainingLayers read the mods and compat files, and
        // only then can ensureDynamicActionsInRegistry add the resulting actions to the new
        // registry.
        mcm.initialize();
        mcm.loadRemainingLayers();
        BindingRegistry registry = new BindingRegistry();
        mcm.ensureDynamicActionsInRegistry(registry);
        return registry;
    }

    @Test
    void anotherModsKeyMappingBecomesABindableDynamicAction() {
        BindingRegistry registry = start();

        // The action list and its filter group are static on BindingRegistry. The group is the
        // owning mod's id.
        assertTrue(BindingRegistry.getActionIds().contains(ACTION));
        assertEquals("cfxtest", BindingRegistry.getActionFilterGroup(ACTION));
        assertSame(dash, mcm.getKeyMappingForAction(ACTION));
        // The game's own key mappings (key.hotbar.1 and the like) stay built-in actions.
        assertEquals(1, BindingRegistry.getActionIds().stream().filter(mcm::isDynamicAction).count());

        // Once registered, the dynamic action accepts a binding on the "main" layer like any
        // built-in action.
        registry.setActionBinding(ACTION, new ActionBinding(ACTION, "buttonX", TriggerMode.PRESS), "main");
        assertEquals(List.of("buttonX"), registry.getEffectiveBinding(ACTION, "main").getControllerButtons());
    }

    @Test
    void theUserLayerOverridesTheDefaultLayerOfThatMod() throws Exception {
        // Both layers exist and disagree on both the channel and the cursor style.
        writeLayer("default", "keyMapping", "hand");
        writeLayer("user", "glfwPoll", "bedrock");
        start();

        // The user layer's channel replaces the default one instead of adding to it, so
        // KEY_MAPPING is gone.
        assertTrue(mcm.hasChannel(ACTION, DispatchChannel.GLFW_POLL));
        assertFalse(mcm.hasChannel(ACTION, DispatchChannel.KEY_MAPPING));
        assertEquals("bedrock", mcm.resolveCursorStyle(SCREEN, null));
        // The reported effective file is still the default layer's path, even though the user
        // layer won.
        assertEquals("config/controlflex/compat/default/cfxtest.json", mcm.getEffectiveConfigFile("cfxtest"));
    }

    @Test
    void reloadUserConfigPicksUpTheChangedUserFile() throws Exception {
        writeLayer("default", "keyMapping", "hand");
        start();
        assertTrue(mcm.hasChannel(ACTION, DispatchChannel.KEY_MAPPING));
        // The epoch is taken before the change so the test can check that a reload advances it.
        int epoch = mcm.compatEpoch();

        // As the detail modal's channel mirror does: the user file is forked from the default one.
        assertTrue(new CompatWriter().setChannels("cfxtest", "key.cfxtest.dash", EnumSet.of(DispatchChannel.EVENT_BUS)));
        // Reloads only this mod's user layer, without the full start sequence.
        mcm.reloadUserConfig("cfxtest");

        assertTrue(mcm.hasChannel(ACTION, DispatchChannel.EVENT_BUS));
        assertFalse(mcm.hasChannel(ACTION, DispatchChannel.KEY_MAPPING));
        assertEquals("hand", mcm.resolveCursorStyle(SCREEN, null));
        assertTrue(mcm.compatEpoch() > epoch);
    }
}
