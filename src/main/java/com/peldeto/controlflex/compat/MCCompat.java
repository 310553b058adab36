/*
 * Static one-line accessors over the Minecraft client: screen and overlay go through mc.gui,
 * subtitles and overlay messages through mc.gui.hud, and the window handle and crouch and sprint
 * toggle options through the client itself. Two predicates sort a ridden entity into boats or four
 * rideable animal kinds. No state is kept between calls.
 */
package com.peldeto.controlflex.compat;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Thin wrappers that isolate direct references to Minecraft API members that differ
 * across versions.
 */
public final class MCCompat {
    private MCCompat() {}

    @Nullable
    public static net.minecraft.client.gui.screens.Screen getScreen(Minecraft mc) { return mc.gui.screen(); }

    public static void setScreen(Minecraft mc, @Nullable net.minecraft.client.gui.screens.Screen s) { mc.gui.setScreen(s); }

    @Nullable
    public static net.minecraft.client.gui.components.ChatComponent getChat(Minecraft mc) { return null; }

    @Nullable
    public static net.minecraft.client.gui.screens.Overlay getOverlay(Minecraft mc) { return mc.gui.overlay(); }

    public static void extractDeferredSubtitles(Minecraft mc) { mc.gui.hud.extractDeferredSubtitles(); }

    public static void setOverlayMessage(Minecraft mc, net.minecraft.network.chat.Component c, boolean b) {
        mc.gui.hud.setOverlayMessage(c, b);
    }

    /**
     * Returns the native window handle as a raw long value.
     */
    public static long getWindowHandle(Minecraft mc) { return mc.getWindow().handle(); }

    /**
     * Reads the vanilla option; true means crouch is toggled by a key press rather than held.
     */
    public static boolean isMcToggleSneak(Minecraft mc) { return mc.options.toggleCrouch().get(); }

    public static boolean isMcToggleSprint(Minecraft mc) { return mc.options.toggleSprint().get(); }

    public static boolean isAffectedByFluids(net.minecraft.client.player.LocalPlayer p) { return p.isAffectedByFluids(); }

    /**
     * instanceof is false for null, so riding nothing makes both predicates return false.
     */
    public static boolean isVehicleKind(@Nullable net.minecraft.world.entity.Entity driven) {
        return driven instanceof net.minecraft.world.entity.vehicle.boat.AbstractBoat;
    }

    public static boolean isMountKind(@Nullable net.minecraft.world.entity.Entity driven) {
        return driven instanceof net.minecraft.world.entity.animal.equine.AbstractHorse
                || driven instanceof net.minecraft.world.entity.animal.pig.Pig
                || driven instanceof net.minecraft.world.entity.monster.Strider
                || driven instanceof net.minecraft.world.entity.animal.happyghast.HappyGhast;
    }
}
