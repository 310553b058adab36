/*
 * Adds a per-screen flag to every Screen through the ICursorVisible interface, recording whether
 * the software cursor should be drawn; each screen instance starts with the flag set to true.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.input.ICursorVisible;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * {@link Screen} 扩展 {@link ICursorVisible}——存储是否绘制软件光标。
 */
@Mixin(Screen.class)
public class ScreenCursorVisibleMixin implements ICursorVisible {

    /**
     * 当前 Screen 是否可见 CFX 软件光标。
     * 默认 true。
     */
    @Unique private boolean cfxCursorVisible = true;

    @Override
    public void controlflex$setCursorVisible(boolean visible) {
        this.cfxCursorVisible = visible;
    }

    @Override
    public boolean controlflex$isCursorVisible() {
        return this.cfxCursorVisible;
    }
}
