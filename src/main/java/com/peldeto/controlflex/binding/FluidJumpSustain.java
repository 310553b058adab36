package com.peldeto.controlflex.binding;

/**
 * Decides whether the mapped {@code jump} action is kept held while the player swims upward,
 * capped at {@link #SUSTAIN_TICKS}.
 */
public final class FluidJumpSustain {
    /**
     * Upper bound on continuous jump-hold while swimming.
     *
     * @see #shouldKeepHeld
     */
    public static final int SUSTAIN_TICKS = 10;

    /**
     * Fluid jump threshold assumed for players.
     */
    public static final double PLAYER_JUMP_THRESHOLD = 0.4;

    private FluidJumpSustain() {
    }

    /**
     * Fluid/swim state of the player.
     *
     * @param inFluid          whether the player is in a fluid
     * @param affectedByFluids whether the player is affected by fluids
     * @param onGround         whether the player is on the ground
     * @param fluidHeight      current fluid height
     * @param jumpThreshold    fluid jump threshold
     * @see #isSwimUpCase
     */
    public record Snapshot(
            boolean inFluid,
            boolean affectedByFluids,
            boolean onGround,
            double fluidHeight,
            double jumpThreshold
    ) {
        /**
         * Defaults for "not in fluid": isSwimUpCase is false because inFluid is false.
         */
        public static final Snapshot NONE =
                new Snapshot(false, true, false, 0.0, PLAYER_JUMP_THRESHOLD);

        /**
         * @return {@code true} while the player is in fluid and either off the ground or deeper than
         * the jump threshold
         */
        public boolean isSwimUpCase() {
            // On the ground in shallow fluid, for example 0.3 against the 0.4 threshold, this is
            // false, so a normal jump is not prolonged.
            return affectedByFluids && inFluid && fluidHeight > 0.0
                    && (!onGround || fluidHeight > jumpThreshold);
        }
    }

    /**
     * @return {@code true} only for the {@code jump} action
     */
    public static boolean isSustainAction(String actionId) {
        return "jump".equals(actionId);
    }

    /**
     * Keep holding {@code jump} while swimming up, but never past {@link #SUSTAIN_TICKS}.
     *
     * @return {@code true} while continuing to hold {@code jump}
     * @see Snapshot#isSwimUpCase
     */
    public static boolean shouldKeepHeld(int ticksHeld, boolean swimUpCase) {
        // Holding is sustained for ticks 0 to 9 and stops at tick 10; this is false whenever the
        // player is not swimming up.
        return swimUpCase && ticksHeld < SUSTAIN_TICKS;
    }
}
