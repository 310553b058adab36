/*
 * A single task, advanced once per tick(), puts a chosen radial-menu item in the player's hand,
 * watches it being used, then puts the hand back. tryStart uses the one instance held by
 * RadialMenuManager and checks that it is idle, that a player exists and that the item is
 * somewhere in slots 0–35; begin then records the selected hotbar slot. Ticks go from FIND_ITEM to
 * SWITCH_HOTBAR (found on the hotbar) or SWAP_INVENTORY (found in the main inventory and swapped
 * into the selected slot), then to WAIT_DISMISS, which raises pendingDismiss for
 * consumePendingDismiss. Only onDispatchStarted moves on to MONITOR, which ends in RESTORE: the
 * original slot is reselected and any swap is repeated to put the items back. DONE resets to IDLE
 * on the next tick.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.compat.MCCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 使用物品任务状态机
 */
public class UseItemTask {

    /**
     * FIND_ITEM leads to either SWITCH_HOTBAR or SWAP_INVENTORY, WAIT_DISMISS is left only through
     * onDispatchStarted, and DONE lasts one tick before reset returns to IDLE.
     */
    public enum State {
        /** 空闲状态 */
        IDLE,
        /** 查找物品 */
        FIND_ITEM,
        /** 切换到快捷栏 */
        SWITCH_HOTBAR,
        /** 交换背包物品到快捷栏 */
        SWAP_INVENTORY,
        /** 等待轮盘关闭 */
        WAIT_DISMISS,
        /** 监控使用物品 */
        MONITOR,
        /** 恢复原物品 */
        RESTORE,
        /** 完成 */
        DONE,
    }

    // 状态
    private State state = State.IDLE;
    /**
     * Null outside a run; set in begin and cleared by reset, which is why tickMonitor null-checks
     * it.
     */
    private UseItemRadialItem targetRadialItem;
    // 记录
    private int originalSelectedSlot = -1;
    /**
     * Hotbar index 0–8 to hold; after an inventory swap it equals originalSelectedSlot, because
     * the item was swapped into the selected slot.
     */
    private int targetHotbarSlot = -1;
    /**
     * Main-inventory index 9–35 the item was swapped out of, or -1 when it was found on the
     * hotbar; tickRestore swaps back only when this is >= 0.
     */
    private int inventorySourceSlot = -1;
    // 计时
    private int syncWaitTicks = 0;
    /**
     * Zeroed by onDispatchStarted and incremented before any check, so the first monitored tick
     * sees 1.
     */
    private int monitorTicks = 0;

    // 记录是否正在使用物品（用于检测 isUsingItem 状态变化）
    private boolean wasUsingItem = false;

    /** 等待期结束后请求关闭轮盘，由 {@link #consumePendingDismiss()} 取走 */
    private boolean pendingDismiss = false;

    // 配置
    /** Tap：短按后缩短监控窗口以便恢复 */
    private static final int MONITOR_PRESS_TICKS = 12;
    /**
     * Cap for hold modes: restore fires when monitorTicks reaches 201, i.e. after more than 200
     * ticks.
     */
    private static final int MAX_MONITOR_TICKS = 200;

    /**
     * tryStart checks BUSY, then NO_PLAYER, then ITEM_NOT_FOUND; only OK means begin ran.
     */
    public enum StartResult {
        OK,
        BUSY,
        ITEM_NOT_FOUND,
        NO_PLAYER
    }

    /**
     * 尝试启动使用物品任务
     *
     * @param item 轮盘物品
     * @param layer 源层 ID（未使用）
     * @return 启动结果
     */
    public static StartResult tryStart(UseItemRadialItem item, String layer) {
        // There is one shared task, so any start while a stage is running is refused with BUSY.
        UseItemTask task = RadialMenuManager.getInstance().getUseItemTask();
        if (task.state != State.IDLE) {
            return StartResult.BUSY;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return StartResult.NO_PLAYER;
        }
        // An early check over slots 0–35 reports a missing item to the caller instead of leaving
        // it to tickFindItem to reset later.
        if (!hasItemInInventory(mc, item.getTargetItem())) {
            return StartResult.ITEM_NOT_FOUND;
        }
        task.begin(item);
        return StartResult.OK;
    }

    public State getState() {
        return state;
    }

    public boolean isActive() {
        return state != State.IDLE;
    }

    /**
     * Returns true and clears the flag; tickWaitDismiss raises it again on every tick until
     * WAIT_DISMISS is left.
     */
    public boolean consumePendingDismiss() {
        if (!pendingDismiss) {
            return false;
        }
        pendingDismiss = false;
        return true;
    }

    /**
     * 分发开始时，若处于 {@link State#WAIT_DISMISS} 则进入 {@link State#MONITOR}。
     */
    public void onDispatchStarted() {
        // Calls in any other state are ignored.
        if (state == State.WAIT_DISMISS) {
            state = State.MONITOR;
            monitorTicks = 0;
            wasUsingItem = false;
        }
    }

    /**
     * 任务进行中且尚未进入恢复时，强制切换到 {@link State#RESTORE}。
     */
    public void forceRestoreIfActive() {
        // RESTORE and DONE are skipped so the hand is not restored twice.
        if (state == State.IDLE || state == State.RESTORE || state == State.DONE) {
            return;
        }
        state = State.RESTORE;
    }

    private void begin(UseItemRadialItem item) {
        this.targetRadialItem = item;
        this.inventorySourceSlot = -1;
        this.syncWaitTicks = 0;
        this.monitorTicks = 0;
        this.wasUsingItem = false;
        this.pendingDismiss = false;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            reset();
            return;
        }

        // Captured before anything changes, so RESTORE can return to this slot and SWAP_INVENTORY
        // swaps into it.
        this.originalSelectedSlot = mc.player.getInventory().getSelectedSlot();
        this.state = State.FIND_ITEM;
    }

    public void tick() {
        if (state == State.IDLE) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // Losing the player or the level abandons the run through reset, with no restore.
        if (mc.player == null || mc.level == null) {
            reset();
            return;
        }

        switch (state) {
            case FIND_ITEM -> tickFindItem(mc);
            case SWITCH_HOTBAR -> tickSwitchHotbar(mc);
            case SWAP_INVENTORY -> tickSwapInventory(mc);
            case WAIT_DISMISS -> tickWaitDismiss();
            case MONITOR -> tickMonitor(mc);
            case RESTORE -> tickRestore(mc);
            // DONE is visible through getState for exactly one tick before the task goes idle.
            case DONE -> reset();
            default -> { }
        }
    }

    // 查找物品

    private void tickFindItem(Minecraft mc) {
        Item target = targetRadialItem.getTargetItem();
        // Checked again because the inventory may have changed since tryStart.
        if (target == Items.AIR || !hasItemInInventory(mc, target)) {
            reset();
            return;
        }

        Inventory inv = mc.player.getInventory();

        // 优先检查快捷栏
        for (int i = 0; i < 9; i++) {
            // Hotbar slots 0–8 are searched first, so no container swap is needed; the first match
            // wins.
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && stack.is(target)) {
                targetHotbarSlot = i;
                inventorySourceSlot = -1;
                state = State.SWITCH_HOTBAR;
                return;
            }
        }

        // 搜索主背包
        for (int i = 9; i < 36; i++) {
            // Slots 9–35 are the main inventory; indices 36 and above are not searched.
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && stack.is(target)) {
                inventorySourceSlot = i;
                state = State.SWAP_INVENTORY;
                return;
            }
        }

        reset();
    }

    /**
     * @param target 目标物品
     * @return 是否有该物品
     */
    private static boolean hasItemInInventory(Minecraft mc, Item target) {
        if (mc.player == null || target == null || target == Items.AIR) {
            return false;
        }
        Inventory inv = mc.player.getInventory();
        // Uses the same 0–35 range as tickFindItem, so a true result means tickFindItem finds a
        // slot unless the inventory changes in between.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && stack.is(target)) {
                return true;
            }
        }
        return false;
    }

    // ======================== Hotbar/switch ========================

    private void tickSwitchHotbar(Minecraft mc) {
        // Changes only the selection; with syncWaitTicks at 2, WAIT_DISMISS raises pendingDismiss
        // on its second tick.
        mc.player.getInventory().setSelectedSlot(targetHotbarSlot);
        syncWaitTicks = 2;
        state = State.WAIT_DISMISS;
    }

    private void tickSwapInventory(Minecraft mc) {
        int containerId = mc.player.inventoryMenu.containerId;
        // A SWAP click on the player's inventory menu with the source slot and
        // originalSelectedSlot as the hotbar button exchanges the found stack with the stack in
        // the selected hotbar slot; the selection itself stays the same.
        mc.gameMode.handleContainerInput(containerId, inventorySourceSlot,
                originalSelectedSlot, ContainerInput.SWAP, mc.player);

        targetHotbarSlot = originalSelectedSlot;
        syncWaitTicks = 2;
        state = State.WAIT_DISMISS;
    }

    // 等待关闭

    private void tickWaitDismiss() {
        // Example: 2 becomes 1 with no dismiss, then 1 becomes 0 and sets pendingDismiss.
        syncWaitTicks--;
        if (syncWaitTicks <= 0) {
            pendingDismiss = true;
        }
    }

    /** 监控使用过程，满足结束条件时进入恢复 */
    private void tickMonitor(Minecraft mc) {
        monitorTicks++;

        RadialTempBindingSession session = RadialMenuManager.getInstance().getRadialSession();
        // Restore as soon as the radial session is no longer in its dispatch phase.
        if (!session.isDispatchPhase()) {
            state = State.RESTORE;
            return;
        }

        // A dying player or any open screen also ends monitoring.
        if (mc.player.isDeadOrDying() || MCCompat.getScreen(mc) != null) {
            state = State.RESTORE;
            return;
        }

        // Hold-to-use applies only in USE interaction mode with hold enabled.
        boolean holdUse = targetRadialItem != null
                && targetRadialItem.getInteractionMode() == ItemInteractionMode.USE
                && targetRadialItem.isHoldUseItem();

        if (holdUse) {
            boolean currentlyUsing = mc.player.isUsingItem();
            // Restore on the falling edge of isUsingItem; it must first be seen true, so a use
            // that never starts runs until the 200-tick cap.
            if (wasUsingItem && !currentlyUsing) {
                state = State.RESTORE;
                return;
            }
            wasUsingItem = currentlyUsing;
            if (monitorTicks > MAX_MONITOR_TICKS) {
                state = State.RESTORE;
            }
            return;
        }

        // A held radial dispatch ends through the dispatch-phase check above; the cap is a
        // fallback.
        if (session.isHoldRadialDispatch()) {
            if (monitorTicks > MAX_MONITOR_TICKS) {
                state = State.RESTORE;
            }
            return;
        }

        // Tap：监控满 MONITOR_PRESS_TICKS 后恢复
        if (monitorTicks >= MONITOR_PRESS_TICKS) {
            state = State.RESTORE;
        }
    }

    private void tickRestore(Minecraft mc) {
        // A dying player's inventory is left untouched; the run just finishes.
        if (mc.player.isDeadOrDying()) {
            state = State.DONE;
            return;
        }

        // The slot is reselected first; repeating the swap with originalSelectedSlot as the button
        // sends the used stack back to inventorySourceSlot and the displaced stack back to the
        // hotbar.
        mc.player.getInventory().setSelectedSlot(originalSelectedSlot);

        if (inventorySourceSlot >= 0) {
            int containerId = mc.player.inventoryMenu.containerId;
            mc.gameMode.handleContainerInput(containerId, inventorySourceSlot,
                    originalSelectedSlot, ContainerInput.SWAP, mc.player);
        }

        state = State.DONE;
    }

    /**
     * Puts every field back to its idle default; used on abort and one tick after DONE.
     */
    private void reset() {
        state = State.IDLE;
        targetRadialItem = null;

        originalSelectedSlot = -1;
        targetHotbarSlot = -1;
        inventorySourceSlot = -1;
        syncWaitTicks = 0;
        monitorTicks = 0;
        wasUsingItem = false;
        pendingDismiss = false;
    }

    /**
     * 当前轮盘分发是否为按住使用物品。
     */
    public static boolean isManagingHoldUse() {
        // Reads the session, not this task's state, so the answer does not depend on whether the
        // task is idle.
        RadialTempBindingSession session = RadialMenuManager.getInstance().getRadialSession();
        return session.isHoldUseDispatch();
    }
}
