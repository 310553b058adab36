/*
 * Moves the creative inventory to the neighbouring tab in CreativeModeTabs.tabs() order, wrapping
 * at both ends. It reads the static selected tab and calls the tab-selection method through a
 * Mixin accessor, then plays the UI click sound.
 */
package com.peldeto.controlflex.platform.client.fabric;

import com.peldeto.controlflex.platform.client.fabric.mixin.CreativeModeInventoryScreenAccessor;
import com.peldeto.controlflex.platform.services.ICreativeTabHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

/**
 * <p>{@link ICreativeTabHelper} 的 Fabric 平台实现
 * <p>通过 mixin 访问器调用 {@code CreativeModeInventoryScreen} 内部方法，并播放 UI 按钮音效。
 * <ul>
 *     <li>{@code controlflex$invokeSelectTab}——标签切换</li>
 * </ul>
 */
public class FabricCreativeTabHelper implements ICreativeTabHelper {

    /**
     * {@inheritDoc}
     * <p>通过 {@link com.peldeto.controlflex.platform.client.fabric.mixin.CreativeModeInventoryScreenAccessor}
     * 访问 {@code selectedTab} 静态字段和 {@code controlflex$invokeSelectTab} 方法完成标签切换。
     * <p>标签方向通过 {@link CreativeModeTabs#tabs()} 顺序计算，边界环绕。
     * <p>切换时播放 {@link SoundEvents#UI_BUTTON_CLICK} 音效。
     */
    @Override
    public void cycleTab(CreativeModeInventoryScreen screen, boolean next) {
        CreativeModeInventoryScreenAccessor acc = (CreativeModeInventoryScreenAccessor) screen;

        // The selected tab is static on the screen class, so it is read without using the screen
        // instance.
        CreativeModeTab currentTab = CreativeModeInventoryScreenAccessor.controlflex$getSelectedTab();

        List<CreativeModeTab> allTabs = CreativeModeTabs.tabs();
        int currentIndex = allTabs.indexOf(currentTab);
        // A selected tab that is missing from the list is treated as the first tab. Next then
        // moves to index 1, and previous wraps to the last tab.
        if (currentIndex < 0) currentIndex = 0;

        int newIndex = currentIndex + (next ? 1 : -1);
        // Wrap example with 10 tabs: next from index 9 gives 10, which becomes 0; previous from
        // index 0 gives -1, which becomes 9.
        if (newIndex >= allTabs.size()) {
            newIndex = 0;
        } else if (newIndex < 0) {
            newIndex = allTabs.size() - 1;
        }

        // Only an empty tab list fails this check, because wrapping then yields 0 or -1. In that
        // case no tab is selected and no sound plays.
        if (newIndex >= 0 && newIndex < allTabs.size()) {
            CreativeModeTab newTab = allTabs.get(newIndex);
            acc.controlflex$invokeSelectTab(newTab);
            // 播放 UI 点击音效
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        }
    }
}
