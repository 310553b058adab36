package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.compat.StateEntry;

import java.util.Objects;

/**
 * A {@link StateEntry} with its owning mod's id. Distinguishes entries with the
 * same target id across mods. Identity/equality is by {@link #runtimeKey()}.
 */
public final class StateEntryRef {

	private final String modId;
	private final StateEntry entry;

	public StateEntryRef(String modId, StateEntry entry) {
		// Both values are required because runtimeKey and equality read them.
		this.modId = Objects.requireNonNull(modId);
		this.entry = Objects.requireNonNull(entry);
	}

	public String modId() {
		return modId;
	}

	public StateEntry entry() {
		return entry;
	}

	/**
	 * A stable key unique within the running instance: mod | section | name for a named entry,
	 * otherwise mod | type | sorted target set.
	 */
	public String runtimeKey() {
		// A blank name falls back to the target-set form; the name form uses sectionName, the
		// target form uses the enum name.
		if (entry.name != null && !entry.name.isBlank()) {
			return modId + "|" + entry.type.sectionName() + "|" + entry.name;
		}
		// Targets are sorted so the key does not depend on their order; for example targets b and
		// a give "...|a,b".
		return modId + "|" + entry.type.name() + "|" + String.join(",", entry.targets.stream().sorted().toList());
	}

	@Override
	public boolean equals(Object o) {
		// Equality follows the key, so two refs wrapping different entry objects with the same key
		// are equal.
		return o instanceof StateEntryRef other && runtimeKey().equals(other.runtimeKey());
	}

	@Override
	public int hashCode() {
		return runtimeKey().hashCode();
	}

	@Override
	public String toString() {
		return runtimeKey();
	}
}
