/*
 * Checks the player's main-hand item on each tick and, when it changes, reports the guides
 * triggered by the new item that ShownMemory has not marked as shown. The last item seen is the
 * only state; reset clears it, so the next tick treats the held item as new.
 */
package com.peldeto.controlflex.guide;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ItemTriggerDetector {

    private final GuideRegistry registry;
    private final ShownMemory shownMemory;
    private final Consumer<List<GuideDefinition>> onGuidesMatched;
    private final Runnable onItemChanged;
    private Item lastCheckedItem = null;

    public ItemTriggerDetector(GuideRegistry registry, ShownMemory shownMemory, Consumer<List<GuideDefinition>> onGuidesMatched, Runnable onItemChanged) {
        this.registry = registry;
        this.shownMemory = shownMemory;
        this.onGuidesMatched = onGuidesMatched;
        this.onItemChanged = onItemChanged;
    }

    public void reset() {
        lastCheckedItem = null;
    }

    public void tick(Player player) {
        if (player == null) {
            return;
        }
        Item currentItem = player.getMainHandItem().getItem();
        // Items are compared by identity, so holding another stack of the same item does not fire
        // again.
        if (currentItem == lastCheckedItem) {
            return;
        }
        lastCheckedItem = currentItem;
        // Runs on every change before any guide lookup, including a switch to an empty hand.
        onItemChanged.run();

        if (currentItem == Items.AIR) {
            return;
        }
        // The registry key string, for example minecraft:stick, must match the item ids written in
        // guide files.
        String itemId = BuiltInRegistries.ITEM.getKey(currentItem).toString();
        List<GuideDefinition> matched = registry.getItemTriggers(itemId);
        if (matched.isEmpty()) {
            return;
        }
        List<GuideDefinition> toShow = new ArrayList<>();
        for (GuideDefinition guide : matched) {
            if (!shownMemory.isShown(guide.getFullId())) {
                toShow.add(guide);
            }
        }
        if (!toShow.isEmpty()) {
            onGuidesMatched.accept(toShow);
        }
    }
}
