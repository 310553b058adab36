/*
 * Maps per-layer binding data to what an action list cell shows: a three-way state and the button
 * text.
 */
package com.peldeto.controlflex.gui.screen.actionlist;

import com.peldeto.controlflex.binding.ActionBinding;

import java.util.stream.Collectors;

/**
 * 动作列表中单个层格的显示状态。
 */
public final class ActionListLayerCell {

    public enum State {
        BOUND,
        UNBOUND,
        /** 该层未启用成员资格。 */
        NOT_MEMBER
    }

    private ActionListLayerCell() {}

    public static State resolve(boolean membershipEnabled, boolean storedBound) {
        // Membership is checked first, so a stored binding in a non-member layer still shows as
        // NOT_MEMBER.
        if (!membershipEnabled) {
            return State.NOT_MEMBER;
        }
        return storedBound ? State.BOUND : State.UNBOUND;
    }

    /** 已绑定格正文：按钮名以 {@code +} 连接；未绑定为 {@code ---}。 */
    public static String formatButtons(ActionBinding ab) {
        if (ab == null || !ab.isBound()) {
            return "---";
        }
        // Display names are joined with a spaced plus, so two buttons A and B give A + B.
        return ab.getControllerButtons().stream()
            .map(ActionBinding::getButtonDisplayName)
            .collect(Collectors.joining(" + "));
    }
}
