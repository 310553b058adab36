package com.peldeto.controlflex.binding;

import java.util.HashMap;
import java.util.Map;

/**
 * 按动作追踪起按层与按住 tick 数,在全部抬起时判定是否为短按(TAP)。
 */
public final class LayerTapTracker {

    private final Map<String, Integer> holdTicks = new HashMap<>();
    private final Map<String, String> startLayers = new HashMap<>();

    /** 起按时记录的层;未追踪返 null。 */
    public String startLayerOf(String actionId) { return startLayers.get(actionId); }

    /** 清空全部追踪状态。 */
    public void clear() {
        holdTicks.clear();
        startLayers.clear();
    }

    /**
     * 逐 tick 追踪;仅当本 tick 全部抬起且记录的按住 tick 数在阈值内时返 true。
     * @param anyJustPressed 本 tick 是否有键新按下
     * @param allPressed 本 tick 组合键是否全部按住
     * @param anyJustReleased 本 tick 是否有键释放
     * @param layerAtTickStart 本 tick 开始时所在层
     * @param tapThresholdTicks 短按允许的最大按住 tick 数(含首 tick)
     * @return true=本 tick 判定为短按;false=否
     */
    public boolean onTick(String actionId, boolean anyJustPressed, boolean allPressed,
                          boolean anyJustReleased, String layerAtTickStart, int tapThresholdTicks) {
        // An untracked action starts only when the combination is newly pressed and fully held in
        // the same tick; a combo that is already held is ignored.
        if (!startLayers.containsKey(actionId)) {
            if (anyJustPressed && allPressed) {       // 起按:记录起按层并开始计时
                startLayers.put(actionId, layerAtTickStart);
                holdTicks.put(actionId, 1);           // 本 tick 已按住
            }
            return false;
        }
        // Counts every fully held tick, including the release tick if all keys are still down.
        // Example: press on tick 1 and release on tick 3 gives 2 when threshold is 2, so it is a
        // tap.
        if (allPressed) holdTicks.merge(actionId, 1, Integer::sum);   // 仍按住,累计 tick
        // A release while all keys are still down, such as one key let go and pressed again, does
        // not end tracking.
        if (anyJustReleased && !allPressed) {         // 抬起
            int ticks = holdTicks.getOrDefault(actionId, 0);
            startLayers.remove(actionId);
            holdTicks.remove(actionId);
            // The start layer is dropped here as well, so startLayerOf returns null right after
            // the tap decision.
            return ticks > 0 && ticks <= tapThresholdTicks; // 按住 tick 数在阈值内才算短按
        }
        return false;
    }
}
