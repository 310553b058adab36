/*
 * Hosts the binding panels without a parent screen and owns everything they call back into: the
 * key-capture handler, the action-detail and virtual keyboard/mouse modals, a delete confirm
 * modal, the search field, the tooltip and a timed toast. Escape, key and character input pass
 * through these owners in a fixed order: confirm, dropdowns, in-modal key capture, binding
 * capture, then the modals themselves. The two main modals are kept exclusive, because opening one
 * closes the other and blurs the search field first. Each confirmed virtual-key change saves the
 * binding registry and invalidates the cached panel rows, so panels rebuild from the new state.
 * Screen size and scissoring come from the injected scaled layout.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.gui.handler.BindingCaptureHandler;
import com.peldeto.controlflex.gui.menu.ActionDetailModal;
import com.peldeto.controlflex.gui.menu.ConfirmModal;
import com.peldeto.controlflex.gui.menu.VirtualKbmModal;
import com.peldeto.controlflex.gui.panel.filter.BindingPanelCache;
import com.peldeto.controlflex.gui.tip.TipTooltip;
import com.peldeto.controlflex.gui.util.ScaledGuiLayout;
import com.peldeto.controlflex.gui.widget.EditTextField;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * 绑定主面板的独立宿主：自持模态、按键捕获、搜索框与 toast 状态。
 */
public final class BindingPanelEnvironment implements BindingPanelHost {
    /**
     * Holds the capture state that the awaiting action, layer and combo accessors read back, and
     * it also runs the filter-pick mode.
     */
    private final BindingCaptureHandler captureHandler = new BindingCaptureHandler();
    private final ActionDetailModal actionDetailModal = new ActionDetailModal();
    private final VirtualKbmModal virtualKbmModal = new VirtualKbmModal();
    private final ConfirmModal vkbmDeleteConfirm = new ConfirmModal();

    private final EditTextField searchField = new EditTextField(64);
    private final TipTooltip tipTooltip = new TipTooltip();

    private final ScaledGuiLayout scaledLayout;

    private String lastToast;
    private long lastToastUntilMs;

    public BindingPanelEnvironment(ScaledGuiLayout scaledLayout) {
        this.scaledLayout = scaledLayout;
        // The modals keep a reference to this host so they can open toasts, captures and confirms
        // through it.
        actionDetailModal.attachHost(this);
        virtualKbmModal.attachHost(this);
        // A key that capture refuses is reported to the user as a toast on the panel.
        captureHandler.setKeyboardRejectListener(this::showPanelToast);
        searchField.setTextScale(0.85f);
    }

    // ---- BindingPanelHost ----

    @Override
    public void startBindingCapture(String actionId, String layer) {
        // Blurs the search field first, so keys pressed during capture are not also typed into it.
        searchField.blur();
        captureHandler.startCapture(actionId, layer);
    }

    @Override
    public String getAwaitingActionId() {
        return captureHandler.getAwaitingActionId();
    }

    @Override
    public String getAwaitingLayer() {
        return captureHandler.getAwaitingLayer();
    }

    @Override
    public List<String> getComboButtons() {
        return captureHandler.getComboButtons();
    }

    @Override
    public void dismissCaptureIfCapturing() {
        captureHandler.dismissCapture();
    }

    @Override
    public ActionDetailModal getActionDetailModal() {
        return actionDetailModal;
    }

    @Override
    public void setHoveredTipText(String text) {
        // Colour 0 is passed to mean no custom tip colour.
        setHoveredTipText(text, 0);
    }

    @Override
    public void setHoveredTipText(String text, int colorArgb) {
        // Passing null clears the tip instead of showing empty text.
        if (text != null)
            tipTooltip.setTip(text, colorArgb);
        else
            tipTooltip.clear();
    }

    @Override
    public void showPanelToast(String message) {
        lastToast = message;
        // A toast stays visible for 3200 ms, so one shown at time 10000 ms is returned until just
        // before 13200 ms.
        lastToastUntilMs = java.lang.System.currentTimeMillis() + 3200;
    }

    @Override
    public void showPanelToast(Component message) {
        showPanelToast(message.getString());
    }

    @Override
    public String consumeToast() {
        // Reading does not clear the message: every call before the deadline returns the same
        // toast, and lastToast is only replaced by a new toast.
        if (lastToast != null && java.lang.System.currentTimeMillis() < lastToastUntilMs)
            return lastToast;
        return null;
    }

    /**
     * 动作详情模态打开时不返回 toast。
     */
    public String consumeScreenToast() {
        // consumeToast() is still called, and the routing rule then hides the result while the
        // action-detail modal is open.
        return BindingPanelKeyboardRouting.screenCaptureToast(actionDetailModal.isOpen(), consumeToast());
    }

    @Override
    public void enableScaledScissor(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        scaledLayout.enableScaledScissor(g, x, y, w, h);
    }

    @Override
    public boolean shouldBlockUnderlyingHover() {
        // Hover is blocked when any of the three overlays is open, including the confirm modal
        // that isModalOpen() leaves out.
        return actionDetailModal.isOpen()
                || virtualKbmModal.isOpen()
                || vkbmDeleteConfirm.isOpen();
    }

    @Override
    public EditTextField bindingSearchField() {
        return searchField;
    }

    @Override
    public void syncBindingSearchEditBoxFromFilterPanel() {
    }

    @Override
    public void blurBindingSearchIfFocused() {
        searchField.blur();
    }

    /**
     * 返回 {@code true} 表示吃掉本次 ESC（仅清空文本时）；仅失焦时返回 {@code false}。
     */
    @Override
    public boolean handleBindingSearchEscape() {
        // An unfocused field lets ESC pass to the next handler.
        if (!searchField.isFocused()) {
            return false;
        }
        // Two presses on a focused field holding "abc" first clear the text (true, field still
        // focused), then blur it (false), so the second ESC still reaches the outer handlers.
        if (!searchField.getText().isEmpty()) {
            searchField.setText("");
            return true;
        }
        searchField.blur();
        return false;
    }

    @Override
    public void startToolbarFilterPick() {
        // The picked value is dropped by this empty consumer; setFilterPickConsumer is the route
        // that passes a real consumer.
        captureHandler.startFilterPick(btn -> {
        });
    }

    @Override
    public int getScreenWidth() {
        // Width and height are in scaled GUI units from the layout, not raw window pixels.
        return scaledLayout.scaledWidth();
    }

    @Override
    public int getScreenHeight() {
        return scaledLayout.scaledHeight();
    }

    @Override
    public void addRightPanelWidget(AbstractWidget widget) {
    }

    @Override
    public VirtualKbmModal getVirtualKbmModal() {
        return virtualKbmModal;
    }

    @Override
    public void openVirtualKbmAddModal(String defaultLayer) {
        // Closing the action-detail modal first keeps at most one main modal open.
        searchField.blur();
        actionDetailModal.close();
        virtualKbmModal.openAdd(defaultLayer);
    }

    @Override
    public void openVirtualKbmEditModal(String keyDef) {
        searchField.blur();
        actionDetailModal.close();
        virtualKbmModal.openEdit(keyDef);
    }

    @Override
    public void openActionDetail(String actionId) {
        // This mirrors the add and edit paths: the virtual key modal is closed before action
        // detail opens.
        searchField.blur();
        virtualKbmModal.close();
        actionDetailModal.openActionDetail(actionId);
    }

    @Override
    public void openVkbmDeleteConfirm(String keyDef, String displayName) {
        // When confirmed, the key is removed, and the save and cache refresh run only if removal
        // reports success; the virtual key modal closes either way.
        vkbmDeleteConfirm.open(
                I18n.get("controlflex.vkbm.delete.confirm.title"),
                I18n.get("controlflex.vkbm.modal.btn.delete"),
                I18n.get("controlflex.vkbm.modal.btn.cancel"),
                List.of(I18n.get("controlflex.vkbm.delete.confirm.body", displayName)),
                () -> {
                    VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
                    if (vkbm != null && vkbm.removeKey(keyDef)) {
                        afterVkbmMutation();
                    }
                    virtualKbmModal.close();
                });
    }

    @Override
    public void openVkbmLayerRemoveConfirm(String keyDef, String layer, String displayName) {
        vkbmDeleteConfirm.open(
                I18n.get("controlflex.vkbm.layer_remove.confirm.title"),
                I18n.get("controlflex.vkbm.modal.btn.delete"),
                I18n.get("controlflex.vkbm.modal.btn.cancel"),
                List.of(I18n.get("controlflex.vkbm.layer_remove.confirm.body",
                        displayName,
                        I18n.get("controlflex.panel." + layer + "_layer"))),
                () -> {
                    VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
                    // Unlike delete, this path does not check a result, so it saves and refreshes
                    // whenever the manager exists.
                    if (vkbm != null) {
                        vkbm.clearLayer(keyDef, layer);
                        afterVkbmMutation();
                    }
                    virtualKbmModal.close();
                });
    }

    public ConfirmModal getVkbmDeleteConfirmModal() {
        return vkbmDeleteConfirm;
    }

    public boolean isVkbmDeleteConfirmOpen() {
        return vkbmDeleteConfirm.isOpen();
    }

    @Override
    public void afterVkbmMutation() {
        // Saving comes before cache invalidation, so rows rebuilt after it reflect the saved
        // bindings.
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            registry.saveBindings();
        }
        BindingPanelCache.invalidateAllRawRows();
    }

    public boolean isModalOpen() {
        // Only the two main modals count here; the confirm modal is left out, so it alone does not
        // make the keyboard routing swallow keys.
        return actionDetailModal.isModalOpen() || virtualKbmModal.isOpen();
    }

    public boolean isVirtualKbmModalOpen() {
        return virtualKbmModal.isOpen();
    }

    public boolean isCapturing() {
        return captureHandler.isCapturing();
    }

    public void tick() {
        captureHandler.tick();
    }

    /**
     * @return {@code true} 表示已消费 ESC
     * */
    public boolean handleEscape() {
        // ESC closes one layer per press, innermost first: confirm, dropdowns, in-modal key
        // capture, binding capture, then the modals. With a dropdown open inside the virtual key
        // modal, the first press closes only the dropdown.
        if (vkbmDeleteConfirm.isOpen()) {
            vkbmDeleteConfirm.close();
            return true;
        }
        if (virtualKbmModal.closeSpecialKeysDropdown()) {
            return true;
        }
        if (actionDetailModal.closeSpecialKeysDropdown()) {
            return true;
        }
        if (virtualKbmModal.cancelMcKeyCapture()) {
            return true;
        }
        if (actionDetailModal.cancelMcKeyCapture()) {
            return true;
        }
        if (captureHandler.handleEscape()) {
            return true;
        }
        if (virtualKbmModal.isOpen()) {
            virtualKbmModal.close();
            return true;
        }
        if (actionDetailModal.isModalOpen()) {
            actionDetailModal.close();
            return true;
        }
        return false;
    }

    public boolean handleKeyPressed(int keyCode, int scanCode) {
        // In-modal key capture comes before binding capture, which only gets keys while capturing.
        // After that, an open modal swallows every key, and false lets the caller handle the key.
        if (virtualKbmModal.handleMcKeyCapture(keyCode, scanCode))
            return true;
        if (actionDetailModal.handleMcKeyCapture(keyCode, scanCode))
            return true;
        if (captureHandler.isCapturing() && captureHandler.handleKeyPressed(keyCode))
            return true;
        if (BindingPanelKeyboardRouting.overlaySwallowsKeyboard(isModalOpen()))
            return true;
        return false;
    }

    public boolean handleCharTyped(char codePoint) {
        // While a modal is open, every character is swallowed here even when the search field is
        // focused.
        if (BindingPanelKeyboardRouting.overlaySwallowsKeyboard(isModalOpen())) {
            return true;
        }
        // Outside modals, the search field gets characters only when focused; a false result lets
        // the caller handle the character.
        return BindingPanelKeyboardRouting.searchReceivesKeyboard(isModalOpen(), searchField.isFocused())
                && searchField.charTyped(codePoint);
    }

    public boolean handleKeyReleased(int keyCode, int scanCode) {
        // Only the action-detail modal takes key releases.
        return actionDetailModal.handleMcKeyReleased(keyCode, scanCode);
    }

    public void dismissCapture() {
        captureHandler.dismissCapture();
    }

    public void exitCaptureOnScroll() {
        captureHandler.exitCaptureOnScroll();
    }

    public void finalizeBeforeClose() {
        captureHandler.finalizeBeforeClose();
    }

    @Override
    public void startVirtualKbmCapture(String action, String layer, Consumer<ActionBinding> onFinished) {
        captureHandler.startVirtualKbmCapture(action, layer, onFinished);
    }

    @Override
    public boolean isVkbmCaptureActive() {
        return captureHandler.isVkbmCaptureActive();
    }

    public TipTooltip tipTooltip() {
        return tipTooltip;
    }

    public void setFilterPickConsumer(Consumer<String> onPicked) {
        // Stopping first makes the new consumer replace any pick already running instead of adding
        // to it.
        captureHandler.stopFilterPick();
        captureHandler.startFilterPick(onPicked);
    }
}
