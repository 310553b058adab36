// Stand-in for the game's net.minecraft.world.item.Items, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Items {
    public static final Item AIR = register("air", 0);
    public static final Item BOOK = register("book", 0);
    public static final Item CHEST = register("chest", 0);
    public static final Item DROPPER = register("dropper", 0);
    public static final Item FEATHER = register("feather", 0);
    public static final Item IRON_SWORD = register("iron_sword", 0);
    public static final Item PAPER = register("paper", 0);
    public static final Item SHIELD = register("shield", 72000);
    public static final Item STICK = register("stick", 0);
    public static final Item SUGAR = register("sugar", 0);
    public static final Item WRITABLE_BOOK = register("writable_book", 0);

    private static Item register(String name, int useDuration) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), new Item(useDuration));
    }
}
