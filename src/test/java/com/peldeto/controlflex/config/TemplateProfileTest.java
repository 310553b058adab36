/*
 * Checks how TemplateManager creates and protects profile files. When the profile chosen in
 * cfx-client.json has no file, initialize writes one built from that profile's template, stamped
 * with the current profile version. A name without a template produces no file. A profile that is
 * not valid JSON is kept under a ".broken" name. A template switch keeps the binding of the mod's
 * own open-settings key mapping.
 */
package com.peldeto.controlflex.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.CustomKeyMappings;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.ProfileBindingMaterializer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** TemplateManager builds the chosen profile from its template when the profile file is missing. */
class TemplateProfileTest {

    @Test
    void missingProfileIsBuiltFromItsTemplateOnly(@TempDir Path gameDir) throws IOException {
        new Minecraft(gameDir.toFile());
        Path cfx = gameDir.resolve("config/controlflex");
        Files.createDirectories(cfx);
        // Only the profile name is set; profiles/bedrock.json does not exist yet.
        Files.writeString(cfx.resolve("cfx-client.json"), "{\"profile\":\"bedrock\"}");
        TemplateManager tm = new TemplateManager();
        tm.initialize();

        JsonObject profile = JsonParser.parseString(Files.readString(cfx.resolve("profiles/bedrock.json"))).getAsJsonObject();
        JsonObject template = tm.loadTemplateConfig("bedrock");
        // The main section is copied from the template as it stands.
        assertEquals(template.get("mainActionBindings"), profile.get("mainActionBindings"));
        assertEquals(ProfileBindingMaterializer.CURRENT_PROFILE_VERSION, ProfileBindingMaterializer.readVersion(profile));
        // Each shift section gets the template's main move_forward value, so movement stays on the
        // same input in every shift layer.
        for (String shift : ProfileBindingMaterializer.SHIFT_SECTION_KEYS) {
            assertEquals(template.getAsJsonObject("mainActionBindings").get("move_forward"),
                    profile.getAsJsonObject(shift).get("move_forward"), shift);
        }

        // A profile name without a template gets no file; the built-in bindings stay in use.
        tm.switchProfile("nosuch", new com.peldeto.controlflex.binding.BindingRegistry());
        assertFalse(Files.exists(cfx.resolve("profiles/nosuch.json")));
    }

    @Test
    void aProfileWithAJsonSyntaxErrorIsKeptBesideTheFileThatReplacesIt(@TempDir Path gameDir) throws IOException {
        new Minecraft(gameDir.toFile());
        Path profiles = Files.createDirectories(gameDir.resolve("config/controlflex/profiles"));
        // The closing braces are missing, so this does not parse as JSON.
        String broken = "{\"mainActionBindings\": {\"jump\": \"buttonX|PRESS\"";
        Files.writeString(profiles.resolve("recommend.json"), broken);
        new TemplateManager().initialize();

        // The unparsable text is kept byte for byte beside the file that replaces it.
        assertEquals(broken, Files.readString(profiles.resolve("recommend.json.broken")));
    }

    @Test
    void switchingTemplatesKeepsTheBindingOfTheModsOwnKeyMapping(@TempDir Path gameDir) {
        Minecraft mc = new Minecraft(gameDir.toFile());
        KeyMapping[] keys = Arrays.copyOf(mc.options.keyMappings, mc.options.keyMappings.length + 1);
        // The mod's own settings key is added to the options under its own category before
        // initialize, like a loaded mod's key.
        keys[keys.length - 1] = new KeyMapping("key.controlflex.open_settings", InputConstants.KEY_B, CustomKeyMappings.CATEGORY);
        mc.options.keyMappings = keys;
        TemplateManager tm = new TemplateManager();
        tm.initialize();
        // As at start: ModCompat turns the loaded mods' key mappings into actions before a switch.
        ModCompatManager.getInstance().initialize();
        BindingRegistry registry = new BindingRegistry();
        ModCompatManager.getInstance().ensureDynamicActionsInRegistry(registry);

        tm.switchProfile("basic", registry);
        // After switching to "basic", the open-settings action is bound to back and start on the
        // main layer.
        assertEquals(List.of("buttonBack", "buttonStart"),
                registry.getEffectiveBinding(ActionId.OPEN_SETTINGS, "main").getControllerButtons());
    }
}
