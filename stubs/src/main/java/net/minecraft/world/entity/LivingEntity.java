// Stand-in for the game's net.minecraft.world.entity.LivingEntity, written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health = 20.0f;
    private ItemStack useItem = new ItemStack(Items.AIR);

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    /**
     * Floors at 0 only; the game also caps at getMaxHealth.
     */
    public void setHealth(float health) { this.health = Math.max(0.0f, health); }
    public boolean isDeadOrDying() { return health <= 0.0f; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public boolean isAffectedByFluids() { return true; }
    public ItemStack getMainHandItem() { return new ItemStack(Items.AIR); }
    public ItemStack getOffhandItem() { return new ItemStack(Items.AIR); }

    @Override
    public void handleDamageEvent(DamageSource source) { }
}
