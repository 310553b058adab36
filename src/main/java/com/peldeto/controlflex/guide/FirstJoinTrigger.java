/*
 * Decides once per world session when to hand the unshown first-join guides to a callback. tick is
 * meant to run every client tick. It resets when there is no player or level, starts a countdown
 * on entering a world, and fires onGuidesReady at most once until the next reset. The pending
 * guides are the registry's first-join guides filtered by ShownMemory, and they are recomputed on
 * each call.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.compat.MCCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class FirstJoinTrigger {

    private final GuideRegistry registry;
    private final ShownMemory shownMemory;
    private final Consumer<List<GuideDefinition>> onGuidesReady;
    private final int delayTicks;

    private BooleanSupplier gamepadConnected = () -> false;
    private boolean wasInWorld;
    private int delayRemaining = -1;
    private boolean scheduledThisSession;

    public FirstJoinTrigger(GuideRegistry registry, ShownMemory shownMemory,
                            Consumer<List<GuideDefinition>> onGuidesReady, int delayTicks) {
        this.registry = registry;
        this.shownMemory = shownMemory;
        this.onGuidesReady = onGuidesReady;
        // A negative delay is clamped to zero, which fires on the first tick that meets the other
        // conditions.
        this.delayTicks = Math.max(0, delayTicks);
    }

    public void setGamepadConnectedCheck(BooleanSupplier gamepadConnected) {
        this.gamepadConnected = gamepadConnected != null ? gamepadConnected : () -> false;
    }

    public void resetSession() {
        wasInWorld = false;
        delayRemaining = -1;
        scheduledThisSession = false;
    }

    public void tick(Player player, Minecraft mc) {
        if (player == null || mc.level == null) {
            resetSession();
            return;
        }

        // Entering a world with delayTicks 40 sets 40 here, and the countdown below decrements it
        // on this same tick, so 40 ticks count down and the earliest firing is the 41st.
        if (!wasInWorld) {
            wasInWorld = true;
            delayRemaining = delayTicks;
            scheduledThisSession = false;
        }

        if (scheduledThisSession) {
            return;
        }

        List<GuideDefinition> pending = collectUnshownFirstJoinGuides();
        // Latches when nothing is pending, even before the delay runs out, so guides that become
        // pending later in the session are not offered.
        if (pending.isEmpty()) {
            scheduledThisSession = true;
            return;
        }

        if (delayRemaining > 0) {
            delayRemaining--;
            return;
        }

        // An open screen or a missing gamepad postpones without latching, so these checks repeat
        // on each tick after the countdown.
        if (MCCompat.getScreen(mc) != null) {
            return;
        }

        if (!gamepadConnected.getAsBoolean()) {
            return;
        }

        scheduledThisSession = true;
        onGuidesReady.accept(pending);
    }

    private List<GuideDefinition> collectUnshownFirstJoinGuides() {
        List<GuideDefinition> pending = new ArrayList<>();
        for (GuideDefinition guide : registry.getFirstJoinGuides()) {
            if (!shownMemory.isShown(guide.getFullId())) {
                pending.add(guide);
            }
        }
        return pending;
    }
}
