/*
 * Exposes private parts of container screens through Mixin-generated methods. One method calls the
 * screen's slot-click handler directly. The others read the hovered slot and the screen's left and
 * top offsets.
 */
package com.peldeto.controlflex.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * 容器 GUI 访问：执行槽位点击与读取当前悬浮槽位。
 */
@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    /**
     * Calls the private slotClicked with the given slot, id, button and input mode. The slot
     * argument may be null.
     */
    @Invoker("slotClicked")
    void controlflex$slotClicked(@Nullable Slot slot, int slotId, int button, ContainerInput containerInput);

    @Accessor("hoveredSlot")
    @Nullable
    Slot controlflex$getHoveredSlot();

    @Accessor("leftPos")
    int controlflex$getLeftPos();

    @Accessor("topPos")
    int controlflex$getTopPos();
}
