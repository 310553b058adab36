/*
 * Derives per-slot status for the radial ring. For a UseItemRadialItem with a player present, it
 * counts the target item across the 36 main inventory slots and reads its cooldown percent. It
 * then converts that percent into whole seconds using the start and end ticks, read through the
 * access interfaces. Any other item, or no player, yields NOT_ITEM. The query methods read the
 * fields as follows: count -1 marks a non-item slot, 0 marks a missing item, and registered=false
 * marks an unknown target.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.access.CooldownInstanceAccess;
import com.peldeto.controlflex.access.ItemCooldownsAccess;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Compact item status for radial slots: inventory count and cooldown seconds.
 */
public record RadialItemStatus(int count, boolean registered, float cooldownPercent, int cooldownSeconds) {

    /** Not a tracked item action. */
    public static final RadialItemStatus NOT_ITEM = new RadialItemStatus(-1, true, 0f, 0);

    /**
     * Only inventory slots 0 to 35 are summed, so other slots are not counted.
     */
    private static final int MAIN_INVENTORY_SIZE = 36;
    /**
     * Cooldowns longer than 90 seconds show no seconds label.
     */
    private static final int COOLDOWN_SECONDS_LABEL_LIMIT = 90;
    private static final int MAX_DISPLAYED_COUNT = 99;

    /**
     * Only NOT_ITEM's count of -1 makes this false.
     */
    public boolean isItemSlot() {
        return count >= 0;
    }

    public boolean isMissing() {
        return isItemSlot() && count <= 0;
    }

    public boolean isUnknown() {
        return isItemSlot() && !registered;
    }

    /**
     * True for 1 to 90 seconds; the value -1, used when ticks cannot be read, and 0 both return
     * false.
     */
    public boolean showsCooldownSeconds() {
        return cooldownSeconds > 0 && cooldownSeconds <= COOLDOWN_SECONDS_LABEL_LIMIT;
    }

    /**
     * 99 gives "99" and 150 gives "99+".
     */
    public static String countLabel(int count) {
        return count > MAX_DISPLAYED_COUNT ? "99+" : Integer.toString(count);
    }

    public static RadialItemStatus resolve(RadialItem item, @Nullable LocalPlayer player, float partialTick) {
        // A UseItemRadialItem with a null player still yields NOT_ITEM.
        if (item instanceof UseItemRadialItem useItem && player != null) {
            Item target = useItem.getTargetItem();
            if (target == null || target == Items.AIR) {
                // A null or air target is both missing (count 0) and unknown (not registered), and
                // it has no seconds value.
                return new RadialItemStatus(0, false, 0f, -1);
            }

            int count = countInMainInventory(player.getInventory(), target);
            ItemCooldowns cooldowns = player.getCooldowns();
            float percent = cooldowns.getCooldownPercent(target.getDefaultInstance(), partialTick);

            // Stays -1 when there is no cooldown or its instance cannot be read, so no seconds
            // label is shown.
            int seconds = -1;
            if (percent > 0f) {
                CooldownInstanceAccess instance = cooldownInstance(cooldowns, target);
                if (instance != null) {
                    seconds = remainingSeconds(percent, instance.controlflex$getStartTime(), instance.controlflex$getEndTime());
                }
            }
            return new RadialItemStatus(count, true, percent, seconds);
        }

        return NOT_ITEM;
    }

    /**
     * Remaining cooldown whole seconds from start/end ticks and display percent.
     */
    public static int remainingSeconds(float percent, int startTime, int endTime) {
        // A zero percent returns 0, and an empty or inverted tick span returns -1.
        if (percent <= 0f) {
            return 0;
        }
        int totalTicks = endTime - startTime;
        if (totalTicks <= 0) {
            return -1;
        }
        // The percent is capped at 1 and the ticks are divided by 20 per second. For example, 0.5
        // of 200 ticks gives 5 seconds, while 0.01 of 200 ticks gives 0.1, which rounds up to 1,
        // and no running cooldown shows 0.
        float seconds = Math.min(1f, percent) * totalTicks / 20f;
        return Math.max(1, (int) Math.ceil(seconds));
    }

    static int countInMainInventory(Inventory inventory, Item target) {
        int count = 0;
        for (int i = 0; i < MAIN_INVENTORY_SIZE; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(target)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    @Nullable
    private static CooldownInstanceAccess cooldownInstance(ItemCooldowns cooldowns, Item item) {
        try {
            // The cooldown map is keyed by the item's cooldown group, not the item itself. Any
            // RuntimeException or LinkageError while reading it gives null, which leaves the
            // seconds value at -1.
            if (!(cooldowns instanceof ItemCooldownsAccess access)) {
                return null;
            }
            Identifier group = cooldowns.getCooldownGroup(item.getDefaultInstance());
            Object instance = access.controlflex$getCooldowns().get(group);
            if (!(instance instanceof CooldownInstanceAccess cooldown)) {
                return null;
            }
            return cooldown;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
