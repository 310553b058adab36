package com.peldeto.controlflex.binding;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Gates layer-switch entry so a held HOLD behavior chord in the current layer is not
 * interrupted by entering another layer.
 * Pure logic so it can be unit-tested without Minecraft.
 */
public final class SuppressLayerSwitchGate {

	private SuppressLayerSwitchGate() {
	}

	/** True for any {@code layer_shiftN} enter action. */
	public static boolean isEnterAction(String actionId) {
		// Only shifts 1 to 4 are recognised; every other id is never gated.
		return "layer_shift1".equals(actionId) || "layer_shift2".equals(actionId)
				|| "layer_shift3".equals(actionId) || "layer_shift4".equals(actionId);
	}

	/**
	 * Whether entering a layer via {@code enterActionId} should be suppressed: true when some
	 * bound HOLD behavior action of the current layer has all its buttons pressed.
	 *
	 * @param layer         the current layer
	 * @param buttonStates  current physical button pressed states
	 * @param isBehaviorAction returns true if the action id is a behavior action; other
	 *                      actions are skipped
	 */
	public static boolean isGated(String enterActionId,
								  String layer,
								  BindingRegistry registry,
								  Map<String, Boolean> buttonStates,
								  Predicate<String> isBehaviorAction) {
		if (!isEnterAction(enterActionId)) return false;
		// Every known action is scanned against this layer's effective binding; state overrides
		// are not consulted.
		for (String actionId : BindingRegistry.getActionIds()) {
			// Skip layer switches and non-behavior actions.
			if (ActionId.isLayerSwitch(actionId)) continue;
			if (!isBehaviorAction.test(actionId)) continue;
			ActionBinding binding = registry.getEffectiveBinding(actionId, layer);
			// Only HOLD counts; a held chord with any other trigger mode does not block the layer
			// switch.
			if (binding != null && binding.isBound()
					&& binding.getTriggerMode() == TriggerMode.HOLD) {
				boolean allPressed = true;
				// A bound HOLD binding with an empty button list counts as all pressed and gates
				// the switch.
				for (String btn : binding.getControllerButtons()) {
					if (!Boolean.TRUE.equals(buttonStates.get(btn))) {
						allPressed = false;
						break;
					}
				}
				if (allPressed) return true;
			}
		}
		return false;
	}
}
