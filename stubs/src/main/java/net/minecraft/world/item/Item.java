// Stand-in for the game's net.minecraft.world.item.Item, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public class Item {
    private final int useDuration;

    public Item(int useDuration) { this.useDuration = useDuration; }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }
    public int getUseDuration(ItemStack stack, LivingEntity user) { return useDuration; }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
