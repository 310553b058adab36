// Stand-in for the game's net.minecraft.world.entity.player.Player, written from this mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;

    public Player(Level level) { super(new EntityType<>(), level); }

    public Inventory getInventory() { return inventory; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Always false; the game checks for a spyglass in use.
     */
    public boolean isScoping() { return false; }

    @Override
    public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }

    @Override
    public ItemStack getOffhandItem() { return inventory.getItem(40); }

    /** The server's entry for damage, which a local world's player takes. */
    public void hurtServer(ServerLevel level, DamageSource source, float amount) { actuallyHurt(level, source, amount); }

    /**
     * Takes the full amount off health, without the game's armor, absorption or invulnerability
     * checks.
     */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        setHealth(getHealth() - amount);
    }
}
