package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.keyboard.DeleteTextAction;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides which pressed controller buttons belong to the {@code delete_text} action, so they can be
 * swallowed. Once a capture has started it is kept while any of its buttons is still held.
 *
 * @see DeleteTextAction#canRespond()
 */
public final class DeleteTextCapture {

    private DeleteTextCapture() {
    }

    /**
     * The previous capture is returned while any of its buttons is pressed now or was pressed last
     * frame; otherwise the pressed buttons of the {@code delete_text} binding are captured, but only
     * while {@link DeleteTextAction#canRespond()} holds.
     *
     * @param layer           current action layer
     * @param current         live button states
     * @param previous        last frame's button states
     * @param previousCapture the capture from the prior frame
     * @return the captured buttons, or an empty set to capture nothing
     * @see BindingRegistry#getEffectiveBinding(String, String)
     */
    public static Set<String> buttons(
            String layer,
            Map<String, Boolean> current,
            Map<String, Boolean> previous,
            Set<String> previousCapture
    ) {
        if (layer == null) {
            return Set.of();
        }
        // The capture is kept if a button is held now or last frame, so a release that arrives
        // within one frame still swallows it.
        if (previousCapture != null && !previousCapture.isEmpty()
                && (anyPressed(previousCapture, current) || anyPressed(previousCapture, previous))) {
            return previousCapture;
        }
        // A new capture starts only when the delete action can respond; a capture already in
        // progress ignores this.
        if (!DeleteTextAction.canRespond()) {
            return Set.of();
        }
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry == null) {
            return Set.of();
        }
        ActionBinding binding = registry.getEffectiveBinding("delete_text", layer);
        if (binding == null || !binding.isBound()) {
            return Set.of();
        }
        // Only the held part of the binding is captured, so pressing one button of a two-button
        // chord captures that one.
        return pressedButtons(binding.getControllerButtons(), current);
    }

    /**
     * Whether every one of {@code buttons} is part of the {@code captured} set.
     */
    public static boolean swallows(List<String> buttons, Set<String> captured) {
        // Empty or null inputs never swallow, so an empty capture blocks nothing.
        if (captured == null || captured.isEmpty() || buttons == null || buttons.isEmpty()) {
            return false;
        }
        return captured.containsAll(buttons);
    }

    /**
     * @return the subset of {@code buttons} currently {@code true} in {@code current}, or an empty set
     * when none are held
     */
    static Set<String> pressedButtons(List<String> buttons, Map<String, Boolean> current) {
        if (buttons == null || buttons.isEmpty() || current == null) {
            return Set.of();
        }
        Set<String> pressed = new HashSet<>();
        for (String button : buttons) {
            if (Boolean.TRUE.equals(current.get(button))) {
                pressed.add(button);
            }
        }
        // Returns an immutable set; an empty result is the shared empty set.
        return pressed.isEmpty() ? Set.of() : Set.copyOf(pressed);
    }

    private static boolean anyPressed(Set<String> buttons, Map<String, Boolean> states) {
        if (states == null || buttons == null) {
            return false;
        }
        for (String button : buttons) {
            if (Boolean.TRUE.equals(states.get(button))) {
                return true;
            }
        }
        return false;
    }
}
