/*
 * Holds one on/off flag for GUI navigation with a getter and setter. The tick hook reads that flag
 * and returns, and the constructor captures the client singleton when the handler is built.
 */
package com.peldeto.controlflex.gui;

import net.minecraft.client.Minecraft;

/**
 * GUI Navigation Handler
 * 
 * 注意：此类已被弃用
 */
@Deprecated
public class GuiNavigationHandler {
    private final Minecraft mc;
    /**
     * Starts enabled, so navigation counts as on until the setter turns it off.
     */
    private boolean guiNavigationEnabled = true;
    
    public GuiNavigationHandler() {
        this.mc = Minecraft.getInstance();
    }
    
    /**
     * 客户端tick处理
     */
    public void onClientTick() {
        if (!guiNavigationEnabled) return;
    }
    
    /**
     * 设置GUI导航是否启用
     */
    public void setGuiNavigationEnabled(boolean enabled) {
        this.guiNavigationEnabled = enabled;
    }
    
    /**
     * 获取GUI导航是否启用
     */
    public boolean isGuiNavigationEnabled() {
        return guiNavigationEnabled;
    }
}
