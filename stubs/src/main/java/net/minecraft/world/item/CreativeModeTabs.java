// Stand-in for the game's net.minecraft.world.item.CreativeModeTabs, written from this mod's calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.network.chat.Component;

public class CreativeModeTabs {
    /**
     * Only these four; the game's tabs() lists every registered creative tab.
     */
    private static final List<CreativeModeTab> TABS = List.of(
            new CreativeModeTab(Component.translatable("itemGroup.buildingBlocks")),
            new CreativeModeTab(Component.translatable("itemGroup.tools")),
            new CreativeModeTab(Component.translatable("itemGroup.search")),
            new CreativeModeTab(Component.translatable("itemGroup.inventory")));

    public static List<CreativeModeTab> tabs() { return TABS; }
}
