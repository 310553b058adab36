package com.peldeto.controlflex.debug;

import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.services.IClientLifecycle;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;

/**
 * Mixin smoke probe: checks that every mixin target class can be loaded
 * in a running client.
 *
 * <p>Off by default; enabled with the {@value #ENABLED_PROPERTY} system
 * property. At the end of the first client tick it loads every target,
 * logs a {@code [SMOKE] OK ...} marker line together with wrap-method
 * evidence for EditBox, then stops the client, backed by
 * {@link Runtime#halt(int)} so a stuck shutdown cannot hang the run.
 */
public final class MixinSmokeProbe {

    /** System property that enables the probe. */
    public static final String ENABLED_PROPERTY = "controlflex.smoke";

    /** Marker prefix of the success log line. */
    public static final String MARKER = "[SMOKE] OK";

    /**
     * Every mixin target, by binary name. A missing class fails with an
     * IllegalStateException naming it. The marker line prints the count.
     */
    public static final List<String> TARGETS = List.of(
            "net.minecraft.client.KeyMapping",
            "net.minecraft.client.KeyboardHandler",
            "net.minecraft.client.MouseHandler",
            "net.minecraft.client.Minecraft",
            "net.minecraft.client.gui.screens.Screen",
            "net.minecraft.client.gui.screens.ChatScreen",
            "net.minecraft.client.gui.screens.PauseScreen",
            "net.minecraft.client.gui.screens.inventory.AbstractContainerScreen",
            "net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen",
            "net.minecraft.client.gui.screens.options.OptionsSubScreen",
            "net.minecraft.client.gui.components.AbstractWidget",
            "net.minecraft.client.gui.components.EditBox",
            "net.minecraft.client.gui.components.ChatComponent",
            "net.minecraft.client.gui.components.CommandSuggestions",
            "net.minecraft.client.gui.components.CommandSuggestions$SuggestionsList",
            "net.minecraft.client.gui.Gui",
            "net.minecraft.client.gui.GuiGraphicsExtractor",
            "net.minecraft.client.multiplayer.ClientPacketListener",
            "net.minecraft.client.player.LocalPlayer",
            "net.minecraft.client.renderer.GameRenderer",
            "com.mojang.blaze3d.platform.InputConstants",
            "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen",
            "net.minecraft.world.entity.player.Player",
            "net.minecraft.world.item.ItemCooldowns",
            "net.minecraft.world.item.ItemCooldowns$CooldownInstance"
    );

    /**
     * Name substring of the handler method searched for on EditBox as
     * wrap evidence.
     */
    static final String EDITBOX_WRAP_HANDLER = "controlflex$scaledRenderWidget";

    private MixinSmokeProbe() {
    }

    /**
     * Registers the probe on the client tick when the smoke property is
     * set; no-op otherwise.
     */
    public static void registerIfRequested() {
        // Boolean.getBoolean reads a system property, not an environment variable, and is true
        // only for the text "true" in any case; an unset or other value leaves the probe
        // unregistered.
        if (!Boolean.getBoolean(ENABLED_PROPERTY)) {
            return;
        }
        ControlFlexLogger.LOGGER.info(
                "[SMOKE] enabled: loading {} mixin target classes on the first client tick",
                TARGETS.size());
        // The listener fires on every END phase and never unregisters itself, so run must end the
        // process or it would repeat each tick; the halt in quit makes the first tick the only
        // one.
        Services.LIFECYCLE.registerClientTick(phase -> {
            if (phase == IClientLifecycle.ClientTickPhase.END) {
                run();
            }
        });
    }

    private static void run() {
        for (String target : TARGETS) {
            // Targets load in list order and the first missing one throws at once, so one run
            // reports at most one missing class and skips the marker line.
            try {
                // loading the class (without initializing it) is the exercise
                Class.forName(target, false, MixinSmokeProbe.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(
                        "[SMOKE] mixin target class missing: " + target, e);
            }
        }

        ControlFlexLogger.LOGGER.info("[SMOKE] loaded {} target classes", TARGETS.size());
        // The marker line is logged only after every target loaded, so its presence alone means
        // success; wrap tells whether the EditBox handler ended up on the class.
        ControlFlexLogger.LOGGER.info("{} targets={} wrap={}",
                MARKER, TARGETS.size(), wrapEvidence());
        quit();
    }

    /**
     * Reports "present" when EditBox declares a method whose name contains
     * the wrap handler name, "absent" otherwise.
     */
    private static String wrapEvidence() {
        // Only methods declared on EditBox itself are searched, not inherited ones, and a
        // substring match is used because the merged handler name may carry a prefix or suffix.
        for (Method method : EditBox.class.getDeclaredMethods()) {
            if (method.getName().contains(EDITBOX_WRAP_HANDLER)) {
                return "present";
            }
        }
        return "absent";
    }

    /**
     * Requests a normal client stop, then halts the JVM as a hard backstop.
     */
    private static void quit() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Any Throwable from stop is caught, including errors, so the halt below still runs.
            mc.stop();
        } catch (Throwable t) {
            // not fatal: the halt below ends the run either way
            ControlFlexLogger.LOGGER.warn("[SMOKE] shutdown hiccup (ignored): {}", t.toString());
        }
        // halt skips shutdown hooks and finalization, unlike exit, so a hook that blocks cannot
        // stall the run; the exit status is always 0, even after a shutdown hiccup.
        Runtime.getRuntime().halt(0);
    }
}
