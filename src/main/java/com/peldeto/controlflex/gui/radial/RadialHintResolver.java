/*
 * Stateless helpers for a temporary binding session. They choose which controller buttons should
 * trigger a use-item entry, which translation key to show when the wrong key is pressed, and which
 * buttons the "attack" action has in a layer. Every list returned is an immutable copy or an empty
 * list.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;

import java.util.List;

/**
 * {@link RadialTempBindingSession} 相关的提示与按键解析；不含 UI 渲染。
 */
public final class RadialHintResolver {
    private RadialHintResolver() {
    }

    /**
     * 按交互模式选出的正确触发按键列表；无可用按键时退回 confirm 绑定。
     */
    public static List<String> correctTriggerButtons(
            UseItemRadialItem item,
            ActionBinding confirmBinding,
            List<String> useKeyButtons,
            List<String> destroyKeyButtons) {
        // Checks mode-specific keys first, then the confirm binding. Example: DESTROY mode with an
        // empty destroy list and a bound confirm gives the confirm buttons, and if confirm is
        // unbound the result is an empty list.
        if (item.getInteractionMode() == ItemInteractionMode.USE && !useKeyButtons.isEmpty()) {
            return List.copyOf(useKeyButtons);
        }
        if (item.getInteractionMode() == ItemInteractionMode.DESTROY && !destroyKeyButtons.isEmpty()) {
            return List.copyOf(destroyKeyButtons);
        }
        if (confirmBinding.isBound()) {
            return List.copyOf(confirmBinding.getControllerButtons());
        }
        return List.of();
    }

    public static List<String> confirmButtons(ActionBinding confirmBinding) {
        if (confirmBinding.isBound()) {
            return List.copyOf(confirmBinding.getControllerButtons());
        }
        return List.of();
    }

    /**
     * In USE mode, pressing the destroy key asks for use, or for a held use when isHoldUseItem is
     * true. In DESTROY mode, pressing the use key asks for destroy. Every other case falls back to
     * the plain "need use" key.
     */
    public static String wrongKeyHintKey(UseItemRadialItem item, RadialTempBindingSession.TriggerSource wrongSource) {
        if (item.getInteractionMode() == ItemInteractionMode.USE) {
            if (wrongSource == RadialTempBindingSession.TriggerSource.DESTROY_KEY) {
                return item.isHoldUseItem()
                        ? "controlflex.radial.hint_wrong_key_need_use_hold"
                        : "controlflex.radial.hint_wrong_key_need_use";
            }
        } else if (wrongSource == RadialTempBindingSession.TriggerSource.USE_KEY) {
            return "controlflex.radial.hint_wrong_key_need_destroy";
        }
        return "controlflex.radial.hint_wrong_key_need_use";
    }

    /**
     * This no-argument form always returns the same key, for sessions without a use-item entry.
     */
    public static String wrongKeyHintKey() {
        return "controlflex.radial.hint_wrong_key_press_a";
    }

    public static List<String> destroyKeyButtons(String layer) {
        BindingRegistry reg = ControlFlex.getBindingRegistry();
        // The destroy key is taken as the effective "attack" binding in the given layer. If there
        // is none, or it is unbound, the result is an empty list.
        ActionBinding destroyBinding = reg.getEffectiveBinding("attack", layer);
        if (destroyBinding != null && destroyBinding.isBound()) {
            return List.copyOf(destroyBinding.getControllerButtons());
        }
        return List.of();
    }
}
