// Stand-in for the Fabric API's HudElementRegistry: HUD layers added by id, drawn by the host in order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {

    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        ELEMENTS.remove(id);
        ELEMENTS.put(id, element);
    }

    /** Host side: draws every added element, first added first. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        HudElement[] elements;
        synchronized (HudElementRegistry.class) {
            elements = ELEMENTS.values().toArray(new HudElement[0]);
        }
        for (HudElement element : elements) {
            element.extractRenderState(graphics, deltaTracker);
        }
    }
}
