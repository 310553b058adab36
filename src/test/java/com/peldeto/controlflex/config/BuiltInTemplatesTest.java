/*
 * Extracts the built-in templates into a fresh game directory. It then checks that loading each
 * one's effective config leaves every default action in every layer with the template's value, or
 * the default where the template omits that action. The expectation is passed through
 * MovementToggleCompose.applyTo, because the registry normalizes sneak and sprint modes when
 * storing. For the recommend template, every stated value must also equal the default.
 */
package com.peldeto.controlflex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.DefaultBindings;
import com.peldeto.controlflex.binding.MovementToggleCompose;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three templates bundled in the jar, extracted and loaded by TemplateManager. */
class BuiltInTemplatesTest {

    @TempDir
    Path gameDir;

    @Test
    void eachTemplateLoadsOverTheDefaultBindings() {
        // Gives TemplateManager an empty game directory to extract the templates into.
        new Minecraft(gameDir.toFile());
        TemplateManager tm = new TemplateManager();
        tm.initialize();
        // Every id in TemplateId.ALL_BUILTIN must be available after initialize, no more and no
        // fewer.
        assertEquals(TemplateId.ALL_BUILTIN.length, tm.getAvailableTemplates().size());

        // The six layers and their defaults; the layer name also forms the template's section key.
        Map<String, Map<String, String>> defaults = new LinkedHashMap<>();
        defaults.put("main", DefaultBindings.getMainDefaults());
        defaults.put("shift1", DefaultBindings.getShift1Defaults());
        defaults.put("shift2", DefaultBindings.getShift2Defaults());
        defaults.put("shift3", DefaultBindings.getShift3Defaults());
        defaults.put("shift4", DefaultBindings.getShift4Defaults());
        defaults.put("gui", DefaultBindings.getGuiDefaults());

        for (String name : TemplateId.ALL_BUILTIN) {
            JsonObject template = tm.loadTemplateConfig(name);
            BindingRegistry registry = new BindingRegistry();
            registry.loadFromJson(tm.loadEffectiveConfig(name));
            defaults.forEach((layer, layerDefaults) -> {
                // For example, the "shift1" layer reads "shift1ActionBindings". A template missing
                // a section would make section null and fail the test.
                JsonObject section = template.getAsJsonObject(layer + "ActionBindings");
                layerDefaults.forEach((action, fallback) -> {
                    String want = section.has(action) ? section.get(action).getAsString() : fallback;
                    // The recommend template may only restate defaults, so any value it sets must
                    // equal the default.
                    if (TemplateId.RECOMMEND.equals(name)) assertEquals(fallback, want, action);
                    // The registry keeps sneak/sprint modes in their legal domain, e.g. "" -> "|TOGGLE".
                    ActionBinding expected = ActionBinding.deserialize(action, want);
                    MovementToggleCompose.applyTo(expected);
                    // Compared in serialized form, which covers both buttons and mode. The message
                    // names the template, layer and action that failed.
                    assertEquals(expected.serialize(), registry.getStoredBinding(action, layer).serialize(),
                            name + " " + layer + " " + action);
                });
            });
        }
    }
}
