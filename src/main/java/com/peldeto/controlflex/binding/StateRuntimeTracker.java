package com.peldeto.controlflex.binding;

import java.util.Objects;

/**
 * Per-tick runtime state for state-scoped binding, kept out of the logical {@link StateContext}:
 * the latest sample plus the aiming dwell (hysteresis) that turns flickering raw
 * aim targets into a stable AIMING target. {@code HOLDING} / {@code DRIVING} carry no
 * internal state — they are read directly from {@link #context()}.
 *
 * <p>Aiming is dwell-latched: a new aim sample (including "nothing targeted") does not replace
 * the current AIMING target until it has been seen for {@link #AIMING_STABLE_TICKS} consecutive
 * updates.</p>
 */
public final class StateRuntimeTracker {

	/** Consecutive updates an aim sample must hold before it replaces the stable one. */
	public static final int AIMING_STABLE_TICKS = 4;

	/** The stabilized AIMING target: the exact runtime class + resolved registry id; {@link #EMPTY} until first aim. */
	public record StableAiming(String className, String id) {
		public static final StableAiming EMPTY = new StableAiming(null, null);
	}

	/** Latest raw sample, exposed for HOLDING/DRIVING (no state needed). */
	private StateContext context = StateContext.empty();

	/** The current stabilized aim target (what the matcher consumes for AIMING). */
	private StableAiming stable = StableAiming.EMPTY;

	/** The candidate target waiting to replace {@link #stable}, timed by {@link #pendingTicks}. */
	private StableAiming pending = StableAiming.EMPTY;
	private int pendingTicks;

	/**
	 * Ingest one sampled context and advance the AIMING dwell by one step. {@code tick} is not
	 * used; each call counts as one tick.
	 */
	public void update(StateContext ctx, long tick) {
		// A null context counts as empty, so losing the sample turns into aiming at nothing, which
		// also dwells.
		this.context = ctx == null ? StateContext.empty() : ctx;

		// AIMING dwell: latch a new sample only after it has been seen on consecutive updates.
		StableAiming raw = aimingOf(this.context);
		// Returning to the stable target at any point resets the candidate, so a flicker never
		// accumulates toward a switch.
		if (same(raw, stable)) {
			// Aim is already stable — discard any in-flight candidate.
			pending = StableAiming.EMPTY;
			pendingTicks = 0;
			return;
		}
		// raw differs from stable. Advance the pending candidate timer, or restart it for a
		// different candidate; latch once it reaches the dwell length.
		if (pendingTicks > 0 && same(raw, pending)) {
			pendingTicks++;
		} else {
			pending = raw;
			pendingTicks = 1;
		}
		// With 4 ticks, a new target seen on updates 1, 2, 3 and 4 latches on the fourth; a
		// different sample in between restarts the count at 1.
		if (pendingTicks >= AIMING_STABLE_TICKS) {
			stable = raw;
			pending = StableAiming.EMPTY;
			pendingTicks = 0;
		}
	}

	public StateContext context() {
		return context;
	}

	public StableAiming stableAiming() {
		return stable;
	}

	/** Drop any in-flight dwell candidate without touching {@link #stable}. */
	public void clearPending() {
		pending = StableAiming.EMPTY;
		pendingTicks = 0;
	}

	/**
	 * The raw aim sample for {@code ctx}: block wins over entity; when nothing is targeted it is
	 * {@link StableAiming#EMPTY}.
	 */
	private static StableAiming aimingOf(StateContext ctx) {
		// When both a block and an entity are present the block wins, though the sampler only ever
		// fills one.
		if (ctx.aimedBlockId() != null) return new StableAiming(ctx.aimedBlockClass(), ctx.aimedBlockId());
		if (ctx.aimedEntityId() != null) return new StableAiming(ctx.aimedEntityClass(), ctx.aimedEntityId());
		return StableAiming.EMPTY;
	}

	private static boolean same(StableAiming a, StableAiming b) {
		// Both the class and the id must match, so the same id under a different runtime class
		// still counts as a change.
		return Objects.equals(a.id(), b.id())
				&& Objects.equals(a.className(), b.className());
	}
}
