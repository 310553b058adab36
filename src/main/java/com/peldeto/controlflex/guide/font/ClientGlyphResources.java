/*
 * Holds one shared ControllerGlyphMapper and forwards resource reloads to it. The mapper field is
 * final, so a reference obtained earlier sees every later reload.
 */
package com.peldeto.controlflex.guide.font;

import net.minecraft.server.packs.resources.ResourceManager;

public final class ClientGlyphResources {

    private static final ClientGlyphResources INSTANCE = new ClientGlyphResources();

    private final ControllerGlyphMapper glyphMapper = new ControllerGlyphMapper();

    private ClientGlyphResources() {}

    public static ClientGlyphResources getInstance() {
        return INSTANCE;
    }

    public ControllerGlyphMapper getGlyphMapper() {
        return glyphMapper;
    }

    public void reload(ResourceManager manager) {
        glyphMapper.reload(manager);
    }
}
