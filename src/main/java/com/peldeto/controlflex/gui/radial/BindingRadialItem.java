/*
 * A radial-menu entry that points to a key-binding action by id. Its label is the custom localized
 * name for the current language, or else the registry's localized name for the action. setIconSpec
 * resolves the icon again through RadialMenuManager under the "keybinding" kind. invoke only logs
 * a warning and returns false.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.controlflex.util.LocalizedName;

import net.minecraft.network.chat.Component;

/**
 * 按键绑定条目（通过动作 id 引用 BindingRegistry）。
 * 执行由 RadialTempBindingSession 负责，{@link #invoke()} 已弃用。
 */
public class BindingRadialItem implements RadialItem {
    private final String targetActionId;
    private final LocalizedName customName;
    private String iconSpec;
    private RadialIcon icon;

    public BindingRadialItem(String targetActionId, LocalizedName customName, RadialIcon icon) {
        // The spec starts as "auto" whatever icon is passed in, so spec and icon can differ until
        // setIconSpec is called.
        this.iconSpec = "auto";
        this.targetActionId = targetActionId;
        this.customName = customName;
        this.icon = icon;
    }

    public String getTargetActionId() {
        return targetActionId;
    }

    @Override
    public Component name() {
        String resolved = customName != null ? customName.resolve(RadialMenuManager.currentLanguage()) : null;
        return Component.literal(resolved != null ? resolved : BindingRegistry.getActionLocalizedName(targetActionId));
    }

    @Override
    public com.peldeto.controlflex.util.LocalizedName customName() {
        return customName;
    }

    @Override
    public RadialIcon icon() {
        return RadialIconRegistry.orDefault(icon);
    }

    @Override
    public String actionId() {
        // The "key." prefix is also the target used when the icon spec is resolved.
        return "key." + targetActionId;
    }

    @Override
    public String iconSpec() {
        return iconSpec;
    }

    @Override
    public void setIconSpec(String spec) {
        this.iconSpec = spec != null ? spec : "auto";
        this.icon = RadialMenuManager.getInstance().resolveIconFromSpec(iconSpec, "keybinding", "key." + targetActionId);
    }

    /**
     * Stores the spec without resolving the icon again, so the current icon stays as it is.
     */
    void setIconSpecDirect(String spec) {
        this.iconSpec = spec != null ? spec : "auto";
    }

    @Override
    public boolean invoke() {
        // Always returns false, so callers treat the entry as not run.
        ControlFlexLogger.logWarning("[BindingRadialItem] invoke() is deprecated; use RadialTempBindingSession");
        return false;
    }
}
