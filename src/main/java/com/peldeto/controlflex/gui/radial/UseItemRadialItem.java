/*
 * Radial entry for an item together with how it is used, either USE or DESTROY. Its display name
 * falls back from a localized custom name to the item's translation key and then to the raw
 * identifier. Its icon can be re-resolved from an icon spec through RadialMenuManager.
 * RadialTempBindingSession starts a use-item session for this entry type, and isHoldUseItem
 * decides whether that session uses a hold overlay.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.util.LocalizedName;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class UseItemRadialItem implements RadialItem {
    private final Identifier itemId;
    private final Item item;
    private final LocalizedName customName;
    private String iconSpec = "auto";
    private RadialIcon icon;
    private final String assignedLayer;
    private final ItemInteractionMode interactionMode;

    public UseItemRadialItem(Identifier itemId, Item item, LocalizedName customName,
                             RadialIcon icon, String assignedLayer) {
        this(itemId, item, customName, icon, assignedLayer, ItemInteractionMode.USE);
    }

    public UseItemRadialItem(Identifier itemId, Item item, LocalizedName customName,
                             RadialIcon icon, String assignedLayer,
                             ItemInteractionMode interactionMode) {
        this.itemId = itemId;
        this.item = item;
        this.customName = customName;
        this.icon = icon;
        this.assignedLayer = assignedLayer;
        // A null interaction mode defaults to USE.
        this.interactionMode = interactionMode != null ? interactionMode : ItemInteractionMode.USE;
    }

    public Identifier getItemId() {
        return itemId;
    }

    public Item getTargetItem() {
        return item;
    }

    public String getAssignedLayer() {
        return assignedLayer;
    }

    public ItemInteractionMode getInteractionMode() {
        return interactionMode;
    }

    /**
     * Only USE items qualify. A fresh single stack is checked, with the current player, for a use
     * duration greater than zero; missing or air items never count as hold items.
     */
    public boolean isHoldUseItem() {
        if (item == null || item == Items.AIR) return false;
        LocalPlayer player = Minecraft.getInstance().player;
        return interactionMode == ItemInteractionMode.USE
            && item.getUseDuration(new ItemStack(item), player) > 0;
    }

    @Override
    public Component name() {
        // Resolution order: the custom name for the current language, then the item's translation
        // key, then the raw identifier text.
        String text = customName != null ? customName.resolve(RadialMenuManager.currentLanguage()) : null;
        if (text != null) {
            return Component.literal(text);
        }
        if (item != null && item != Items.AIR) {
            return Component.translatable(item.getDescriptionId());
        }
        return Component.literal(itemId.toString());
    }

    @Override
    public LocalizedName customName() { return customName; }

    @Override
    public RadialIcon icon() { return RadialIconRegistry.orDefault(icon); }

    /**
     * Each item gets its own action id, made from the "use_item:" prefix and its identifier.
     */
    @Override
    public String actionId() { return "use_item:" + itemId; }

    @Override
    public String iconSpec() { return iconSpec; }

    @Override
    public void setIconSpec(String spec) {
        // A null spec becomes "auto", and the icon is re-resolved from the new spec against this
        // item's identifier.
        this.iconSpec = spec != null ? spec : "auto";
        this.icon = RadialMenuManager.getInstance()
            .resolveIconFromSpec(this.iconSpec, "use_item", this.itemId.toString());
    }

    /**
     * Stores the spec without resolving an icon, so the current icon stays as it is.
     */
    void setIconSpecDirect(String spec) {
        this.iconSpec = spec != null ? spec : "auto";
    }

    /**
     * Does nothing and reports false.
     */
    @Override
    public boolean invoke() {
        return false;
    }
}
