/*
 * Holds at most one frame for a temporary binding session. While that frame is active, it answers
 * binding lookups for one action and layer with the session's buttons and trigger mode. Persisted
 * bindings are left untouched.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.TriggerMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * 临时键绑定显示层：为当前会话返回其声明的按键绑定，而不修改持久化数据层。
 */
public final class RadialBindingOverlay {

    public record Frame(
            String sessionId,
            String mappedActionId,
            String sessionLayer,
            List<String> sessionTriggerButtons,
            TriggerMode triggerMode
    ) {}

    /**
     * There is only one slot: pushFrame replaces any earlier frame instead of stacking it.
     */
    @Nullable
    private Frame activeFrame;

    public void pushFrame(Frame frame) {
        this.activeFrame = frame;
    }

    public void clearFrame(String sessionId) {
        // Clears only when the session id matches, so an ended older session cannot remove a newer
        // session's frame.
        if (activeFrame != null && activeFrame.sessionId().equals(sessionId)) {
            activeFrame = null;
        }
    }

    public void clearAll() {
        activeFrame = null;
    }

    public boolean isActive() {
        return activeFrame != null;
    }

    @Nullable
    public Frame getActiveFrame() {
        return activeFrame;
    }

    /**
     * 查询 overlay 是否覆盖指定 actionId + layer 的绑定。
     * 若当前有激活帧且匹配，返回会话声明的 ActionBinding（新构造对象，不修改持久化）。
     */
    @Nullable
    public ActionBinding getOverlayBinding(String actionId, String layer) {
        // Reads the field once, so the three checks and the build all use the same frame.
        Frame frame = activeFrame;
        if (frame == null) return null;
        if (!frame.mappedActionId().equals(actionId)) return null;
        if (!frame.sessionLayer().equals(layer)) return null;
        // Builds a new binding on every call, so callers never hold the frame's own object.
        return new ActionBinding(actionId, frame.sessionTriggerButtons(), frame.triggerMode());
    }
}
