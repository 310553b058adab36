/*
 * Host contract that panels call for captures, modals, toasts, tooltips, search and screen size.
 * Five methods are abstract: the one-argument tip setter, scissoring, width, height and widget
 * adding. Every other method has a default, so a host outside the binding screen can skip the
 * binding features: getters for binding-only objects and capture start throw
 * UnsupportedOperationException, queries return null, empty or false, and actions do nothing.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.gui.menu.ActionDetailModal;
import com.peldeto.controlflex.gui.menu.VirtualKbmModal;
import com.peldeto.controlflex.gui.widget.EditTextField;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * {@link AbstractPanel} 的宿主；非绑定宿主的实现沿用默认方法。
 */
public interface BindingPanelHost {

    default void startBindingCapture(String actionId, String layer) {
        // Throwing makes a panel fail at once if it starts capture on a host that has no capture
        // handler.
        throw new UnsupportedOperationException("not a binding host");
    }

    default String getAwaitingActionId() {
        // Null means no action is waiting for a key.
        return null;
    }

    default String getAwaitingLayer() {
        return null;
    }

    default List<String> getComboButtons() {
        return List.of();
    }

    default ActionDetailModal getActionDetailModal() {
        throw new UnsupportedOperationException("not a binding host");
    }

    default void dismissCaptureIfCapturing() {
    }

    void setHoveredTipText(String tipText);

    default void setHoveredTipText(String tipText, int tipBgColor) {
        // The default drops the colour and shows the tip with the host's normal style.
        setHoveredTipText(tipText);
    }

    default void showPanelToast(String message) {
    }

    default void showPanelToast(Component message) {
        // The component is flattened to plain text before it reaches the string overload.
        showPanelToast(message.getString());
    }

    default String consumeToast() {
        // Null means there is no toast to draw.
        return null;
    }

    void enableScaledScissor(GuiGraphicsExtractor g, int x, int y, int w, int h);

    default boolean shouldBlockUnderlyingHover() {
        return false;
    }

    default EditTextField bindingSearchField() {
        throw new UnsupportedOperationException("not a binding host");
    }

    /**
     * 从筛选面板同步搜索框文本。
     */
    default void syncBindingSearchEditBoxFromFilterPanel() {
    }

    /**
     * 使绑定搜索框失焦。
     */
    default void blurBindingSearchIfFocused() {
    }

    /**
     * @return 是否已吃掉本次 ESC
     */
    default boolean handleBindingSearchEscape() {
        return false;
    }

    default void startToolbarFilterPick() {
    }

    int getScreenWidth();

    int getScreenHeight();

    void addRightPanelWidget(AbstractWidget widget);

    default void openVirtualKbmAddModal(String defaultLayer) {
    }

    default void openVirtualKbmEditModal(String keyDef) {
    }

    default VirtualKbmModal getVirtualKbmModal() {
        throw new UnsupportedOperationException("not a binding host");
    }

    default void openActionDetail(String action) {
        // This default goes through getActionDetailModal(), so it throws on a host that overrides
        // neither method.
        getActionDetailModal().openActionDetail(action);
    }

    default void startVirtualKbmCapture(String actionId, String layer, Consumer<ActionBinding> onComplete) {
    }

    default void afterVkbmMutation() {
    }

    default void openVkbmDeleteConfirm(String keyDef, String displayName) {
    }

    default void openVkbmLayerRemoveConfirm(String keyDef, String layer, String displayName) {
    }

    default boolean isVkbmCaptureActive() {
        // False tells callers that no virtual key capture is running.
        return false;
    }
}
