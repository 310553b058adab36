/*
 * Picks a default interaction mode for an item by looking up its registry id and testing the path
 * against the exact names first, then the suffixes; a null item or one without an id gets USE.
 */
package com.peldeto.controlflex.gui.radial;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * 为物品建议默认的执行方式：挖掘工具与武器（镐、斧、锹、锄、剑、剪刀、重锤）用 DESTROY（攻击键），其余用 USE。
 * The kind is read from the item's registry path, so modded tools named the same way are covered.
 */
public final class ItemInteractionDefaults {

    private static final String[] DESTROY_SUFFIXES = {"_pickaxe", "_axe", "_shovel", "_hoe", "_sword"};
    private static final String[] DESTROY_NAMES = {"shears", "mace"};

    private ItemInteractionDefaults() {}

    public static ItemInteractionMode suggest(Item item) {
        Identifier id = item == null ? null : BuiltInRegistries.ITEM.getKey(item);
        if (id == null) return ItemInteractionMode.USE;
        String path = id.getPath();
        for (String name : DESTROY_NAMES) {
            if (path.equals(name)) return ItemInteractionMode.DESTROY;
        }
        for (String suffix : DESTROY_SUFFIXES) {
            // Only the end of the path is tested, so "iron_sword" gives DESTROY while
            // "sword_display" gives USE.
            if (path.endsWith(suffix)) return ItemInteractionMode.DESTROY;
        }
        return ItemInteractionMode.USE;
    }
}
