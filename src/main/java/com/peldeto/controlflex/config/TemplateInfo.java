/*
 * Immutable description of one template for a list view, holding its name, display name,
 * description and three flags. The constructor fills in fallbacks so display name and description
 * are never null for a non-null name, and getDisplayString marks the template's state with a
 * suffix.
 */
package com.peldeto.controlflex.config;

/**
 * 预设信息类 - 用于 UI 显示预设列表
 */
public class TemplateInfo {

    private final String name;          // 内部名称（文件夹名）
    private final String displayName;   // 显示名称
    private final String description;    // 说明
    private final boolean isBuiltin;     // 是否为内置模板
    private final boolean hasExtension;   // 是否有扩展
    private final boolean hasUserMod;    // 是否有用户修改（仅标记）

    public TemplateInfo(String name, String displayName, String description,
                        boolean isBuiltin, boolean hasExtension, boolean hasUserMod) {
        this.name = name;
        // A null or empty display name falls back to the internal name, but a whitespace-only one
        // is kept as it is.
        this.displayName = (displayName != null && !displayName.isEmpty()) ? displayName : name;
        // A null description becomes empty, so getDescription never returns null.
        this.description = (description != null) ? description : "";
        this.isBuiltin = isBuiltin;
        this.hasExtension = hasExtension;
        this.hasUserMod = hasUserMod;
    }

    /**
     * 获取内部名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取显示名称
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 获取说明
     */
    public String getDescription() {
        return description;
    }

    /**
     * 是否为内置模板
     */
    public boolean isBuiltin() {
        return isBuiltin;
    }

    /**
     * 是否有扩展
     */
    public boolean hasExtension() {
        return hasExtension;
    }

    /**
     * 是否有用户修改
     */
    public boolean hasUserMod() {
        return hasUserMod;
    }

    /**
     * 获取显示字符串（用于 UI 列表）；用户修改标 " *"，否则有扩展标 " +"。
     */
    public String getDisplayString() {
        String suffix = "";
        // A user modification takes precedence, so a template with both flags shows only " *".
        // Example: "Basic" with both flags set displays as "Basic *".
        if (hasUserMod) {
            suffix = " *";
        } else if (hasExtension) {
            suffix = " +";
        }
        return displayName + suffix;
    }

    @Override
    public String toString() {
        // The description is left out of this debug text.
        return "TemplateInfo{" +
            "name='" + name + '\'' +
            ", displayName='" + displayName + '\'' +
            ", builtin=" + isBuiltin +
            ", extension=" + hasExtension +
            ", userMod=" + hasUserMod +
            '}';
    }
}
