// Stand-in for the game's net.minecraft.world.entity.EntityType, written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class EntityType<T extends Entity> {
    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public Component getDescription() {
        Identifier id = getKey(this);
        return Component.translatable(id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath());
    }
}
