package com.peldeto.controlflex.binding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 覆盖层默认绑定合成——纯函数,输入用户主绑定:
 * <ul>
 *   <li>保留键恒写:{@code gui_back}=B 键(PRESS)、{@code mouse_wheel_up}=LB(HOLD)、
 *       {@code mouse_wheel_down}=RB(HOLD)。</li>
 *   <li>其余 {@link BindingRegistry#OVERLAY_DEFAULT_ACTIONS}:有已绑定的主绑定 → 继承其序列化;
 *       其物理键与保留键相同 → 空({@code sneak} 则取 {@link #SNEAK_FALLBACK});无主绑定 → 空。</li>
 *   <li>{@code delete_text}:rightTrigger 未被其余绑定占用时取 {@code rightTrigger|HOLD},否则空。</li>
 *   <li>{@code toggle_sneak}:取 sneak 同键的 {@code DOUBLE_TOGGLE};sneak 为空则空。
 *       {@code toggle_sprint} 恒空。</li>
 * </ul>
 * 空串 = 该绑定被抑制。
 */
public final class OverlayDefaultResolver {

    private OverlayDefaultResolver() {}

    /** 保留键默认绑定(恒写入)。 */
    public static final Map<String, String> RESERVED_DEFAULTS = Map.of(
            "gui_back", "buttonB|PRESS",
            "mouse_wheel_up", "leftBumper|HOLD",
            "mouse_wheel_down", "rightBumper|HOLD");

    /** sneak 主绑定与保留键冲突时的替代绑定(右摇杆按下 | HOLD)。 */
    public static final String SNEAK_FALLBACK = "rightStickClick|HOLD";

    /**
     * @param mainBindings 用户主绑定映射(action id → binding),可为 null
     * @return 覆盖层默认映射(action id → 序列化绑定串;空串=该绑定被抑制)
     */
    public static Map<String, String> resolve(Map<String, ActionBinding> mainBindings) {
        Map<String, String> out = new LinkedHashMap<>();
        // Reserved keys go in first, so they lead the insertion order and are never overwritten by
        // the loop that follows.
        out.putAll(RESERVED_DEFAULTS);
        Set<String> reservedKeys = new HashSet<>();
        for (Map.Entry<String, String> e : RESERVED_DEFAULTS.entrySet()) {
            // The reserved defaults are deserialized so conflicts are found by physical key,
            // whatever the action or trigger mode.
            ActionBinding ab = ActionBinding.deserialize(e.getKey(), e.getValue());
            reservedKeys.add(BindingRegistry.bindingKey(ab));
        }

        for (String actionId : BindingRegistry.OVERLAY_DEFAULT_ACTIONS) {
            if (RESERVED_DEFAULTS.containsKey(actionId)) continue; // 保留键已写入
            if ("toggle_sneak".equals(actionId) || "toggle_sprint".equals(actionId)) continue; // 后补
            if ("delete_text".equals(actionId)) continue; // 后补,按其余绑定占用情况定夺
            ActionBinding main = mainBindings == null ? null : mainBindings.get(actionId);
            if (main == null || !main.isBound()) {
                out.put(actionId, ""); // 无用户主绑定 → 抑制
                continue;
            }
            // sneak is tested for conflict only. If the user's sneak sits on B or a bumper, it
            // moves to the right-stick click.
            if (reservedKeys.contains(BindingRegistry.bindingKey(main))) {
                // 主绑定物理键与保留键相同 → 冲突过滤(sneak 改用替代绑定)
                out.put(actionId, "sneak".equals(actionId) ? SNEAK_FALLBACK : "");
                continue;
            }
            out.put(actionId, main.serialize()); // 继承主绑定
        }

        // Must run after all other entries are written, since it checks rightTrigger against
        // everything already resolved, including the reserved keys.
        out.put("delete_text", deleteTextDefault(out));

        // Depends on the final sneak value, including SNEAK_FALLBACK; an empty or suppressed sneak
        // leaves toggle_sneak empty too.
        out.put("toggle_sneak", doubleLatchSibling("sneak", out));
        out.put("toggle_sprint", "");
        return out;
    }

    /** 取父动作同键的 {@code toggle_<父动作>} DOUBLE_TOGGLE 绑定串;父为空 → 空。 */
    private static String doubleLatchSibling(String parentAction, Map<String, String> resolved) {
        String parentSer = resolved.get(parentAction);
        if (parentSer == null || parentSer.isEmpty()) return "";
        ActionBinding parent = ActionBinding.deserialize(parentAction, parentSer);
        ActionBinding sib = new ActionBinding("toggle_" + parentAction,
                new ArrayList<>(parent.getControllerButtons()), TriggerMode.DOUBLE_TOGGLE);
        return sib.serialize();
    }

    /**
     * {@code delete_text} 默认:rightTrigger 未被其余已合成绑定占用时取 {@code rightTrigger|HOLD},否则空
     * (判定见 {@link DeleteTextDefault#rightTriggerFree})。
     */
    private static String deleteTextDefault(Map<String, String> resolved) {
        List<ActionBinding> others = new ArrayList<>();
        for (Map.Entry<String, String> e : resolved.entrySet()) {
            if ("delete_text".equals(e.getKey())) continue; // 不与自身比较
            // Suppressed entries are deserialized from an empty string as well and passed to the
            // occupancy check.
            others.add(ActionBinding.deserialize(e.getKey(), e.getValue()));
        }
        return DeleteTextDefault.rightTriggerFree(others) ? "rightTrigger|HOLD" : "";
    }
}
