/*
 * Static rules for how BindingPanelEnvironment passes keyboard input and toasts; each method only
 * combines the flags it is given.
 */
package com.peldeto.controlflex.gui.panel;

/**
 * 绑定面板的键盘与 toast 路由规则，供 {@link BindingPanelEnvironment} 使用。
 */
public final class BindingPanelKeyboardRouting {
    private BindingPanelKeyboardRouting() {
    }

    public static boolean overlaySwallowsKeyboard(boolean modalOpen) {
        // Any open modal takes all keyboard input, before the search field can get it.
        return modalOpen;
    }

    /** 仅在无模态且搜索框聚焦时由搜索框接收字符。 */
    public static boolean searchReceivesKeyboard(boolean modalOpen, boolean searchFocused) {
        return !modalOpen && searchFocused;
    }

    /** 动作详情模态打开时不返回 toast。 */
    public static String screenCaptureToast(boolean actionDetailModalOpen, String consumed) {
        if (actionDetailModalOpen)
            return null;
        return consumed;
    }
}
