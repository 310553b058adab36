/*
 * Exposes the private cooldowns map of ItemCooldowns through ItemCooldownsAccess. The map is keyed
 * by identifier, and its values are of the private entry type, hence the wildcard.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.access.ItemCooldownsAccess;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemCooldowns;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemCooldowns.class)
public interface ItemCooldownsAccessorMixin extends ItemCooldownsAccess {
    @Override
    @Accessor("cooldowns")
    Map<Identifier, ?> controlflex$getCooldowns();
}
