/*
 * A radial-menu entry that sends a chat command through the player's connection when invoked. Its
 * label is the custom localized name for the current language, or else the command with a leading
 * slash. A spec set through setIconSpec resolves the icon under the "command" kind, with the raw
 * command as target.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.util.LocalizedName;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * 指令条目。
 * 显示名称时如缺少前导 "/" 则补上。
 */
public class CommandRadialItem implements RadialItem {
    private final String command;
    private final LocalizedName customName;
    private String iconSpec;
    private RadialIcon icon;

    public CommandRadialItem(String command, LocalizedName customName, RadialIcon icon) {
        this.iconSpec = "auto";
        this.command = command;
        this.customName = customName;
        this.icon = icon;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public Component name() {
        String resolved = customName != null ? customName.resolve(RadialMenuManager.currentLanguage()) : null;
        if (resolved != null) return Component.literal(resolved);
        // Adds the slash only for display: "gamemode creative" shows as "/gamemode creative", and
        // "/home" shows unchanged.
        return Component.literal(command.startsWith("/") ? command : "/" + command);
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
        return "command:/" + command;
    }

    @Override
    public String iconSpec() {
        return iconSpec;
    }

    @Override
    public void setIconSpec(String spec) {
        this.iconSpec = spec != null ? spec : "auto";
        this.icon = RadialMenuManager.getInstance().resolveIconFromSpec(iconSpec, "command", command);
    }

    /**
     * Stores the spec without resolving the icon again.
     */
    void setIconSpecDirect(String spec) {
        this.iconSpec = spec != null ? spec : "auto";
    }

    @Override
    public boolean invoke() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player there is no connection to send through, so this reports failure and
        // sends nothing.
        if (mc.player == null) return false;
        mc.player.connection.sendCommand(command);
        return true;
    }
}
