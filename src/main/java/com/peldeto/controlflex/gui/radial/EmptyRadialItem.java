/*
 * A placeholder radial-menu entry whose invoke does nothing and returns false. Its label is a
 * custom localized name or the translation of NAME_KEY. Unlike the other entries, both icon
 * setters normalize the spec and resolve the icon through the same private path, under the "empty"
 * kind with an empty target.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.util.LocalizedName;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * 占位条目。
 * <ul>
 *   <li>{@link #invoke()} 为空操作。</li>
 *   <li>可为该扇区自定义提示文字；未自定义时使用翻译 {@code controlflex.radial.empty}。</li>
 * </ul>
 */
public class EmptyRadialItem implements RadialItem {
    /**
     * Serves both as the translation key for the default label and as one of the texts
     * isDefaultEmptyLabelText accepts.
     */
    public static final String NAME_KEY = "controlflex.radial.empty";

    private final LocalizedName customName;
    private String iconSpec;
    private RadialIcon icon;

    public EmptyRadialItem() {
        this(null);
    }

    public EmptyRadialItem(LocalizedName customName) {
        // Starts from "default" and the registry's default icon, so the spec and the icon agree
        // from the start.
        this.iconSpec = "default";
        this.icon = RadialIconRegistry.defaultIcon();
        this.customName = customName;
    }

    @Override
    public Component name() {
        String resolved = customName != null ? customName.resolve(RadialMenuManager.currentLanguage()) : null;
        return resolved != null ? Component.literal(resolved) : Component.translatable(NAME_KEY);
    }

    @Override
    public com.peldeto.controlflex.util.LocalizedName customName() {
        return customName;
    }

    /**
     * 是否应视为「系统默认空扇区标签」。
     * 兼容翻译键与当前语言下的译文，避免本地化后字符串不一致导致误判。
     */
    public static boolean isDefaultEmptyLabelText(String text) {
        // A null or blank label counts as the default, so no custom text is kept.
        if (text == null || text.isBlank()) return true;
        if (NAME_KEY.equals(text)) return true;
        try {
            // If translation lookup fails or its classes cannot be loaded, the text counts as
            // custom rather than throwing.
            return I18n.get(NAME_KEY).equals(text);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    @Override
    public RadialIcon icon() {
        return RadialIconRegistry.orDefault(icon);
    }

    @Override
    public boolean invoke() {
        return false;
    }

    @Override
    public String actionId() {
        return "empty";
    }

    @Override
    public String iconSpec() {
        return iconSpec;
    }

    @Override
    public void setIconSpec(String spec) {
        applyIconSpec(spec != null ? spec : "default");
    }

    void setIconSpecDirect(String spec) {
        // Unlike the other entry types, this path also resolves the icon again.
        applyIconSpec(spec != null ? spec : "default");
    }

    private void applyIconSpec(String spec) {
        // The spec is normalized before it is stored, so iconSpec() returns the normalized form.
        this.iconSpec = RadialIconRegistry.normalizeIconSpec(spec);
        this.icon = RadialMenuManager.getInstance().resolveIconFromSpec(iconSpec, "empty", "");
    }
}
