package com.peldeto.controlflex.binding;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Strips or detects thumb-stick button ids of one side in a serialized controller binding.
 */
public final class StickBindingStripper {

	private static final Set<String> LEFT = Set.of(
			"leftStickUp", "leftStickDown", "leftStickLeft", "leftStickRight");
	private static final Set<String> RIGHT = Set.of(
			"rightStickUp", "rightStickDown", "rightStickLeft", "rightStickRight");

	private StickBindingStripper() {
	}

	/**
	 * @param serialized serialized binding string ({@code null} is treated as empty)
	 * @param left       {@code true} = remove {@code left*}; {@code false} = remove {@code right*}
	 * @return binding string without the chosen stick's buttons (may be empty)
	 */
	public static String stripSide(String serialized, boolean left) {
		// The action id is a placeholder; only the buttons and trigger mode are carried into the
		// result.
		ActionBinding ab = ActionBinding.deserialize("tmp", serialized == null ? "" : serialized);
		Set<String> drop = left ? LEFT : RIGHT;
		List<String> kept = new ArrayList<>();
		for (String btn : ab.getControllerButtons()) {
			if (!drop.contains(btn)) {
				kept.add(btn);
			}
		}
		// The order of the kept buttons and the trigger mode are preserved; only the chosen side's
		// four ids are removed.
		ActionBinding next = new ActionBinding(ab.getActionId(), kept, ab.getTriggerMode());
		return next.serialize();
	}

	/** Does the binding reference any stick id on the given side? */
	public static boolean containsSide(String serialized, boolean left) {
		ActionBinding ab = ActionBinding.deserialize("tmp", serialized == null ? "" : serialized);
		Set<String> needles = left ? LEFT : RIGHT;
		for (String btn : ab.getControllerButtons()) {
			if (needles.contains(btn)) {
				return true;
			}
		}
		return false;
	}
}
