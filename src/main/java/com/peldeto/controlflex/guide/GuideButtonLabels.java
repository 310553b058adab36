/*
 * Resolves a guide line entry into what the HUD shows, giving GuideEntryResolver a glyph context
 * from GuideManager. Before the manager is initialised, a fallback context is built from the
 * current skin and glyph mapper so that labels can still be resolved.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.guide.font.ClientGlyphResources;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSkin;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class GuideButtonLabels {

    private GuideButtonLabels() {
    }

    public static Component resolveButtonLabel(GuideLineEntry entry, BindingRegistry registry) {
        // An entry that cannot be resolved shows the literal "[?]".
        return GuideEntryResolver.resolveForDisplay(entry, registry, displayGlyphContext())
                .map(GuideEntryResolver.ResolvedHudEntry::instruction)
                .orElse(Component.literal("[?]"));
    }

    @Nullable
    public static GuideEntryResolver.ResolvedHudEntry resolveDisplayEntry(GuideLineEntry entry, BindingRegistry registry) {
        // Returns null instead of an empty Optional when resolution fails, so callers must check
        // for null.
        return GuideEntryResolver.resolveForDisplay(entry, registry, displayGlyphContext()).orElse(null);
    }

    private static GuideEntryResolver.GlyphContext displayGlyphContext() {
        GuideManager manager = GuideManager.getInstance();
        if (manager.isInitialized()) {
            return manager.createDisplayGlyphContext();
        }
        GuideGlyphSkin skin = manager.getCurrentGlyphSkin();
        // The other fallback fields are fixed at false or zero rather than read from the manager.
        return new GuideEntryResolver.GlyphContext(false, 0, 0f, false, skin,
                ClientGlyphResources.getInstance().getGlyphMapper());
    }
}
