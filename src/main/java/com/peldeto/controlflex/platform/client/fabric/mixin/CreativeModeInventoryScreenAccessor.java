/*
 * Mixin accessor that reads CreativeModeInventoryScreen's static selectedTab field and calls its
 * selectTab method.
 */
package com.peldeto.controlflex.platform.client.fabric.mixin;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeModeInventoryScreenAccessor {

    @Accessor("selectedTab")
    static CreativeModeTab controlflex$getSelectedTab() {
        // Never runs; Mixin replaces this body with the field read.
        throw new AssertionError();
    }

    @Invoker("selectTab")
    void controlflex$invokeSelectTab(CreativeModeTab tab);
}
