// Stand-in for the game's net.minecraft.world.item.ItemCooldowns, written from this mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    /**
     * Nothing adds cooldowns here, so getCooldownPercent always returns 0; the game has
     * addCooldown.
     */
    private final Map<Identifier, CooldownInstance> cooldowns = new HashMap<>();
    private int tickCount;

    public Identifier getCooldownGroup(ItemStack stack) { return BuiltInRegistries.ITEM.getKey(stack.getItem()); }

    public float getCooldownPercent(ItemStack stack, float partialTick) {
        CooldownInstance c = cooldowns.get(getCooldownGroup(stack));
        if (c == null) return 0.0f;
        float total = c.endTime - c.startTime;
        float left = c.endTime - (tickCount + partialTick);
        return Math.max(0.0f, Math.min(1.0f, left / total));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c.endTime <= tickCount);
    }

    record CooldownInstance(int startTime, int endTime) {}
}
