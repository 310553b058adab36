package com.peldeto.controlflex.binding;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 相位切换时按键边沿状态的播种。
 */
public final class PhaseEdgeSeed {
    private PhaseEdgeSeed() {}

    /**
     * 是否需要播种:仅在从非 GUI 相位进入 GUI 相位时需要。
     *
     * @param from 切换前相位
     * @param to 切换后相位
     */
    public static boolean needed(InputPhase from, InputPhase to) {
        // GAME to OVERLAY, or GUI to GUI, needs no seed. Only an entry into GUI from another phase
        // does.
        return to == InputPhase.GUI && from != InputPhase.GUI;
    }

    /**
     * 将 {@code previous} 替换为 {@code current} 的快照,返回 {@code current} 中按下的键集合(保持顺序)。
     */
    public static Set<String> apply(Map<String, Boolean> previous, Map<String, Boolean> current) {
        // Changes the caller's map in place; previous must be mutable, and after this call it is
        // equal to current.
        previous.clear();
        previous.putAll(current);
        Set<String> held = new LinkedHashSet<>();
        for (Map.Entry<String, Boolean> e : current.entrySet()) {
            // Keys whose value is null or false are left out of the returned held set.
            if (Boolean.TRUE.equals(e.getValue())) {
                held.add(e.getKey());
            }
        }
        return held;
    }
}
