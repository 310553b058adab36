package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.compat.StateConflictResolver;
import com.peldeto.controlflex.compat.StateType;

/**
 * Pure matcher: picks the single state-scoped binding entry for each
 * {@link StateType} from a {@link StateContext} + the stable aimed target,
 * via a delegated {@link StateConflictResolver}. The caller feeds in an
 * already-stable aimed target, so this class has no tick state.
 */
public final class StateMatcher {

	/**
	 * Match one {@link StateType}. For {@code HOLDING} both hands are checked, main
	 * first, offhand as fallback.
	 * {@code AIMING} uses the caller-supplied {@code stable} target.
	 *
	 * @param conflicts the resolver holding the installed states.
	 * @return the single chosen entry, or {@code null} when nothing matches.
	 */
	public StateEntryRef match(StateType type, StateContext ctx,
							   StateRuntimeTracker.StableAiming stable,
							   StateConflictResolver conflicts) {
		// Any null input means no match, not an error.
		if (type == null || ctx == null || conflicts == null) return null;
		return switch (type) {
			case DRIVING -> matchObject(StateType.DRIVING,
					ctx.drivingClass(), ctx.drivingEntityTypeId(), conflicts);
			case HOLDING -> {
				// Main first, then offhand.
				StateEntryRef main = matchObject(StateType.HOLDING,
						ctx.mainItemClass(), ctx.mainItemId(), conflicts);
				// The offhand is checked only when the main hand resolves to nothing.
				yield main != null ? main
						: matchObject(StateType.HOLDING, ctx.offItemClass(), ctx.offItemId(), conflicts);
			}
			case AIMING -> {
				// A null stable target matches nothing, the same as EMPTY.
				String clz = stable == null ? null : stable.className();
				String id = stable == null ? null : stable.id();
				yield matchObject(StateType.AIMING, clz, id, conflicts);
			}
		};
	}

	/**
	 * Attempt a single-object match by delegating to the resolver. A blank id short-circuits
	 * to {@code null} (nothing to match against).
	 *
	 * @param runtimeClass the sampled runtime class name — accepted but not used for matching;
	 *                     matching is by id only.
	 */
	StateEntryRef matchObject(StateType type, String runtimeClass, String id,
							  StateConflictResolver conflicts) {
		if (id == null || id.isBlank()) return null;
		// Assumes resolve returns a non-null result; the class argument is ignored.
		return conflicts.resolve(type, id).entry();
	}
}
