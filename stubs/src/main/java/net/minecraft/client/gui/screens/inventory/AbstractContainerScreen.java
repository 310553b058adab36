// Stand-in for the game's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, written from this mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public T getMenu() { return menu; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    private Slot slotAt(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            int sx = leftPos + slot.x, sy = topPos + slot.y;
            if (slot.isActive() && mouseX >= sx - 1 && mouseX < sx + 17 && mouseY >= sy - 1 && mouseY < sy + 17) return slot;
        }
        return null;
    }

    /**
     * This stub draws only the items, while the game also draws the panel background, the slot
     * highlight, the carried item and tooltips.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = slotAt(mouseX, mouseY);
        for (Slot slot : menu.slots) {
            if (!slot.getItem().isEmpty()) graphics.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot slot = slotAt(event.x(), event.y());
        if (slot == null) return false;
        // Only a plain pick-up or a shift quick-move on a slot is sent in this stub, while the
        // game also handles clicks outside the panel, double clicks and drag-splitting.
        slotClicked(slot, slot.index, event.button() - 1, minecraft.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
        return true;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        if (slot != null) slotId = slot.index;
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
