/*
 * Loads the built-in atlas JSON from the resource manager on first use and keeps it in a static
 * cache. invalidate clears the cache so the next get() reads the JSON again. Any missing resource
 * or parse failure gives null with a logged warning.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

/**
 * 内置图标图集注册表。从 {@code assets/controlflex/radial_menu/atlas.json} 读取并缓存。
 */
public final class RadialIconAtlasRegistry {
    private static final Identifier ATLAS_JSON = Identifier.fromNamespaceAndPath(
            "controlflex", "radial_menu/atlas.json");

    @Nullable
    private static RadialIconAtlas cached;

    private RadialIconAtlasRegistry() {
    }

    @Nullable
    public static RadialIconAtlas get() {
        // A failed load stores null, so each later call tries to load again until one succeeds.
        if (cached != null) {
            return cached;
        }
        cached = load();
        return cached;
    }

    public static void invalidate() {
        cached = null;
    }

    @Nullable
    private static RadialIconAtlas load() {
        Minecraft mc = Minecraft.getInstance();
        // If the client instance is not available yet, there is no resource manager to read from.
        if (mc == null) {
            return null;
        }
        try {
            Optional<Resource> resource = mc.getResourceManager().getResource(ATLAS_JSON);
            if (resource.isEmpty()) {
                ControlFlexLogger.logWarning("[RadialIcon] Atlas JSON not found: " + ATLAS_JSON);
                return null;
            }
            // Reads the file as UTF-8, and try-with-resources closes the stream even when parsing
            // fails.
            try (InputStreamReader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
                return RadialIconAtlas.parseSafe(reader, ATLAS_JSON.toString());
            }
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[RadialIcon] Failed to load atlas " + ATLAS_JSON + ": " + e.getMessage());
            return null;
        }
    }
}
