package com.peldeto.controlflex.gui;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.input.CursorController;
import com.peldeto.controlflex.mixin.AbstractContainerScreenAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

/**
 * Slot-to-slot grid navigation for inventory and container screens.
 * Builds a virtual grid from slot positions and snaps the cursor to
 * the nearest slot in the desired direction.
 */
public class ContainerSlotNavigator {
    
    // Default fallback values (if TemplateManager not available)
    private static final int DEFAULT_MIN_SNAP_DISTANCE = 16;
    
    // Key-repeat: longer delay before auto-repeat kicks in, shorter delay
    // between subsequent repeats. Both in client ticks.
    private static final int DEFAULT_INITIAL_DELAY = 10;
    /**
     * At the defaults, holding a direction moves once, waits 10 ticks, then moves every 2 ticks.
     */
    private static final int DEFAULT_REPEAT_DELAY  = 2;

    /**
     * Tolerance for wrap edge detection, in GUI pixels.
     * Slots whose centers lie within this distance on the perpendicular axis
     * are considered to be on the same row/column.
     */
    private static final double WRAP_ROW_TOLERANCE = 8.0;
    
    /**
     * Ticks left before the next move is allowed; counted down once per navigate call that is
     * refused.
     */
    private int navigationCooldown = 0;
    /**
     * Index into the menu's slot list, or -1 when no slot has been visited since the last reset.
     */
    private int lastSlotIndex = -1;
    private boolean navigatedThisTick = false;
    private boolean needsInitialDelay = true;
    
    /**
     * A slot target with its screen-absolute center position.
     */
    record SnapTarget(Slot slot, int slotIndex, double centerX, double centerY) {}

    /**
     * Moves the cursor to the best slot in the requested direction.
     *
     * @param actionId One of: slot_navi_up, slot_navi_down, slot_navi_left, slot_navi_right
     * @param screen The active container screen
     */
    public void navigate(String actionId, AbstractContainerScreen<?> screen) {
        Direction direction = Direction.fromActionId(actionId);
        if (direction == null) {
            return;
        }
        
        // Already navigated this tick — skip all subsequent directions
        if (navigatedThisTick) {
            return;
        }
        
        // canNavigate has side effects: it uses up one cooldown tick or sets navigatedThisTick, so
        // it must run after the cheap early returns above.
        if (!canNavigate()) {
            return;
        }
        
        Minecraft mc = Minecraft.getInstance();
        CursorController cc = ControlFlex.getCursorController();
        
        if (cc == null || !cc.isCursorInitialized()) {
            return;
        }
        
        // Get screen offsets to calculate absolute GUI coordinates
        AbstractContainerScreenAccessor acc = (AbstractContainerScreenAccessor) screen;
        int leftPos = acc.controlflex$getLeftPos();
        int topPos = acc.controlflex$getTopPos();
        
        // Collect valid slot targets — all coordinates in screen-absolute GUI space
        List<SnapTarget> targets = buildSnapTargets(screen.getMenu().slots, leftPos, topPos);
        // With no slots the cooldown stays unset, so the next press is tried again at once.
        if (targets.isEmpty()) return;
        
        // Screen scale factor for pixel ↔ GUI conversion
        double windowW = mc.getWindow().getScreenWidth();
        double windowH = mc.getWindow().getScreenHeight();
        double guiW = mc.getWindow().getGuiScaledWidth();
        double guiH = mc.getWindow().getGuiScaledHeight();
        
        // Current cursor position in GUI coords
        double cursorGuiX = (mc.mouseHandler.xpos() * guiW) / windowW;
        double cursorGuiY = (mc.mouseHandler.ypos() * guiH) / windowH;
        
        // Use hovered slot's center as reference (pure grid-to-grid movement).
        // Falls back to cursor position when no slot is hovered.
        double refX, refY;
        // Starting from the hovered slot's center rather than the raw cursor keeps repeated moves
        // on grid centers, so drift from a slightly off cursor does not add up.
        net.minecraft.world.inventory.Slot hovered = acc.controlflex$getHoveredSlot();
        if (hovered != null) {
            var hoveredTarget = findTargetByIndex(targets, hovered.index);
            if (hoveredTarget != null) {
                refX = hoveredTarget.centerX;
                refY = hoveredTarget.centerY;
                lastSlotIndex = hoveredTarget.slotIndex;
            } else {
                refX = cursorGuiX;
                refY = cursorGuiY;
            }
        } else {
            refX = cursorGuiX;
            refY = cursorGuiY;
        }
        
        // Find best target for this direction
        SnapTarget result = findBestTarget(direction, targets, refX, refY);
        
        // Try wrapping at edges if no target found
        if (result == null) {
            // Wrapping is tried only when nothing qualifies in the direction, so a move past the
            // last slot of a row jumps to the far end of that row.
            result = wrapToEdge(direction, targets, refX, refY);
        }
        
        // No cooldown is set when nothing is found, so holding against an empty side retries every
        // tick.
        if (result == null) return;
        
        cc.warpToGui(mc, result.centerX, result.centerY);
        lastSlotIndex = result.slotIndex;
        onNavigated();
    }
    
    /**
     * Called when the last navigation direction is released.
     * Resets cooldown for the next burst.
     */
    public void onDirectionReleased() {
        // The next press then moves at once and is followed by the longer initial delay, not the
        // repeat delay.
        navigationCooldown = 0;
        needsInitialDelay = true;
    }
    
    /**
     * Clears the per-tick navigation flag.
     */
    public void resetTick() {
        navigatedThisTick = false;
    }

    public void reset() {
        navigationCooldown = 0;
        lastSlotIndex = -1;
        navigatedThisTick = false;
        needsInitialDelay = true;
    }

    /**
     * Build snap targets from all slots.
     */
    List<SnapTarget> buildSnapTargets(List<Slot> slots, int leftPos, int topPos) {
        List<SnapTarget> targets = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            if (slot == null) continue;
            // A slot is 16 GUI pixels wide, so adding 8 gives its center; a slot at x 8 in a
            // screen at leftPos 100 has center 116.
            double cx = leftPos + slot.x + 8.0;
            double cy = topPos + slot.y + 8.0;
            // Skip slots placed far off-screen
            if (cx < -1000 || cy < -1000 || cx > 10000 || cy > 10000) continue;
            // slotIndex is the position in the menu's slot list, and navigate compares it with
            // Slot.index, so the two must agree for the hovered slot to be found.
            targets.add(new SnapTarget(slot, i, cx, cy));
        }
        return targets;
    }
    
    private SnapTarget findTargetByIndex(List<SnapTarget> targets, int index) {
        for (var t : targets) {
            if (t.slotIndex == index) return t;
        }
        return null;
    }
    
    /**
     * Scores targets by:
     * - axisDist: primary axis distance (lower = better)
     * - deviation: perpendicular drift penalized heavily (lower = better)
     */
    SnapTarget findBestTarget(Direction direction, List<SnapTarget> targets,
                                      double refX, double refY) {
        int minDist = getMinSnapDist();
        double bestScore = Double.MAX_VALUE;
        SnapTarget best = null;
        
        for (var t : targets) {
            double dx = t.centerX - refX;
            double dy = t.centerY - refY;
            
            // Primary axis distance (positive = in the right direction)
            double axisDist = switch (direction) {
                case UP    -> -dy;
                case DOWN  ->  dy;
                case LEFT  -> -dx;
                case RIGHT ->  dx;
            };
            
            if (axisDist <= 0) continue; // Not in the desired direction
            
            // Perpendicular deviation (how far off-axis)
            double deviation = switch (direction) {
                case UP, DOWN  -> Math.abs(dx);
                case LEFT, RIGHT -> Math.abs(dy);
            };
            
            // Must be at least minSnapDistance away
            if (axisDist < minDist) continue;
            
            // Allow up to 200% deviation (generous arc) — rejects extreme diagonals
            if (deviation >= axisDist * 2.0) continue;
            
            // Score: favor close targets with low deviation
            // deviation penalty of 4x so diagonal targets lose to aligned ones
            double score = axisDist + deviation * 4.0;
            
            // A strict less-than keeps the earlier slot in list order when two scores tie.
            if (score < bestScore) {
                bestScore = score;
                best = t;
            }
        }
        
        return best;
    }
    
    /**
     * Wrap to the opposite edge when no target found in the desired direction.
     *
     * <p>For horizontal directions (LEFT/RIGHT): wraps to the edge column
     * in the same row (perpendicular axis = Y). For vertical directions
     * (UP/DOWN): wraps to the edge row in the same column (perpendicular = X).
     *
     * <p>Edge detection uses {@link #WRAP_ROW_TOLERANCE} (8 pixels) so that
     * slots whose centers are slightly offset are still grouped together.
     */
    SnapTarget wrapToEdge(Direction direction, List<SnapTarget> targets,
                                  double refX, double refY) {
        double bestPrimary = Double.MAX_VALUE;
        // Double.MIN_VALUE is the smallest positive double, not the most negative, so it works as
        // a floor only because slot centers are normally positive.
        double bestSecondary = (direction == Direction.LEFT || direction == Direction.UP)
                ? Double.MIN_VALUE : Double.MAX_VALUE;
        SnapTarget best = null;
        
        for (var t : targets) {
            double primary;
            double secondary;
            
            switch (direction) {
                // For vertical wraps, primary is the column offset from the reference and
                // secondary is Y; UP keeps the largest Y, which is the bottom of the column.
                case UP    -> { primary = Math.abs(t.centerX - refX); secondary = t.centerY; }
                case DOWN  -> { primary = Math.abs(t.centerX - refX); secondary = t.centerY; }
                case LEFT  -> { primary = Math.abs(t.centerY - refY); secondary = t.centerX; }
                case RIGHT -> { primary = Math.abs(t.centerY - refY); secondary = t.centerX; }
                default -> { continue; }
            }
            
            // Skip targets that are clearly not on the same row/column
            if (primary > bestPrimary + WRAP_ROW_TOLERANCE) continue;
            
            // If primary is clearly better, find new best
            boolean isBetter = false;
            // A row more than 8 px closer replaces the best one even if its secondary value is
            // worse.
            if (primary < bestPrimary - WRAP_ROW_TOLERANCE) {
                isBetter = true;
            } else if (Math.abs(primary - bestPrimary) <= WRAP_ROW_TOLERANCE) {
                // Same row/column within tolerance — pick by secondary
                switch (direction) {
                    case LEFT, UP   -> isBetter = secondary > bestSecondary;
                    case RIGHT, DOWN -> isBetter = secondary < bestSecondary;
                }
            }
            
            if (isBetter) {
                bestPrimary = primary;
                bestSecondary = secondary;
                best = t;
            }
        }
        
        return best;
    }
    
    private boolean canNavigate() {
        if (navigationCooldown > 0) {
            navigationCooldown--;
            return false;
        }
        // The flag is set when the move is allowed, not when it succeeds, so a direction that
        // finds no target still blocks other directions this tick.
        navigatedThisTick = true;
        return true;
    }
    
    private void onNavigated() {
        // Use initial delay for the first after a release, repeat delay otherwise
        navigationCooldown = needsInitialDelay ? getInitialDelay() : getRepeatDelay();
        needsInitialDelay = false;
    }

    /** Initial delay before key-repeat kicks in (from TemplateManager, fallback default) */
    private int getInitialDelay() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        return tm != null ? tm.getContainerSlotNavInitialDelay() : DEFAULT_INITIAL_DELAY;
    }

    /** Subsequent delay between repeats (from TemplateManager, fallback default) */
    private int getRepeatDelay() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        return tm != null ? tm.getContainerSlotNavRepeatDelay() : DEFAULT_REPEAT_DELAY;
    }

    private int getMinSnapDist() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        return tm != null ? tm.getContainerSlotNavMinSnapDistance() : DEFAULT_MIN_SNAP_DISTANCE;
    }
    
    enum Direction {
        UP, DOWN, LEFT, RIGHT;
        
        /**
         * An unknown id returns null, which navigate ignores; a null id throws
         * NullPointerException from the switch.
         */
        static Direction fromActionId(String actionId) {
            return switch (actionId) {
                case "slot_navi_up"    -> UP;
                case "slot_navi_down"  -> DOWN;
                case "slot_navi_left"  -> LEFT;
                case "slot_navi_right" -> RIGHT;
                default -> null;
            };
        }
    }
}
