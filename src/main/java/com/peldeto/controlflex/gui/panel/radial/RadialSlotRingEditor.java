/*
 * Edits a radial menu's slot list as a ring: it draws each slot at an animated angle, lets a press
 * on a slot either open it for editing (plain click) or drag it to another ring position, and adds
 * or deletes slots. extractRenderState recomputes geometry and eases displayAngle toward targets
 * each frame, and the hit tests read those same animated angles. The mouse handlers share the drag
 * fields: mouseClicked records a source, mouseDragged arms the drag past a threshold and picks a
 * target, and mouseReleased either reorders the list or reports a click. List changes go to the
 * menu's slot list and are announced through onSlotsChanged.
 */
package com.peldeto.controlflex.gui.panel.radial;

import com.peldeto.controlflex.gui.radial.EmptyRadialItem;
import com.peldeto.controlflex.gui.radial.RadialIcon;
import com.peldeto.controlflex.gui.radial.RadialIconRegistry;
import com.peldeto.controlflex.gui.radial.RadialItem;
import com.peldeto.controlflex.gui.radial.RadialMenu;
import com.peldeto.controlflex.gui.radial.RadialRingLayout;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;

/**
 * Ring editor with smooth angular transitions on add/remove.
 */
final class RadialSlotRingEditor {
    /**
     * Padding around each slot's hit rect, scaled by visualScale and kept at least 1 pixel.
     */
    private static final int HIT_PAD = 4;
    /**
     * Interpolation factor that is declared here; the per-frame easing step in updateTargetAngles
     * is computed from delta instead.
     */
    private static final float ANGLE_LERP = 0.22F;
    /** Pixels of movement before a press in the ring counts as drag (not click). */
    private static final float DRAG_THRESHOLD = 5F;
    /**
     * Half-side of the centre add button in unscaled pixels; scaledAddBtnRadius keeps it at least
     * 8.
     */
    private static final int ADD_BTN_RADIUS = 14;

    private final RadialMenu menu;
    /**
     * Receives the index of a slot that was pressed and released without passing the drag
     * threshold.
     */
    private final IntConsumer onEditSlot;
    /**
     * Run after every add, delete or reorder of the menu's slot list.
     */
    private final Runnable onSlotsChanged;

    /** Scale factor applied to the ring geometry. */
    private float visualScale = 1F;

    /** Explicit ring center from preview mapping; -1 = derive from bounds. */
    private int ringCenterX = -1;
    private int ringCenterY = -1;

    /**
     * Layout area from setBounds; its centre is the ring centre only while no explicit centre is
     * set.
     */
    private int areaX, areaY, areaW, areaH;
    /**
     * Resolved ring centre, refreshed by layoutGeometry before each frame and after bounds or
     * centre changes.
     */
    private int centerX, centerY;
    private float radialRadius;

    /** Slot index being edited (set on press, cleared on drop or click commit). */
    private int dragSourceIndex = -1;
    /** True once mouse moved past the drag threshold. */
    private boolean dragActive;

    /** Slot whose zone is highlighted as the current target (source or overlapped). */
    private int holdSlot = -1;

    /** True when the floating slot overlaps another zone and will move there on release. */
    private boolean dropping;

    /**
     * Press position, used only to measure the drag threshold.
     */
    private double dragStartX, dragStartY;
    /**
     * Latest cursor position while dragging; the floating clone and the overlap test are placed
     * from it.
     */
    private double dragMouseX, dragMouseY;

    /**
     * Animated angle per slot in radians, indexed like the slot list; rendering and hit tests both
     * read it.
     */
    private float[] displayAngle;
    /**
     * Slot count the angle buffer was built for; set to -1 after a list change to force a rebuild.
     */
    private int lastSlotCount;

    RadialSlotRingEditor(RadialMenu menu, IntConsumer onEditSlot, Runnable onSlotsChanged) {
        this.menu = menu;
        this.onEditSlot = onEditSlot;
        this.onSlotsChanged = onSlotsChanged;
    }

    void setVisualScale(float visualScale) {
        // The lower bound keeps slot sizes and radii from collapsing to zero or going negative.
        this.visualScale = Math.max(0.01F, visualScale);
    }

    void setRingCenter(int centerX, int centerY) {
        this.ringCenterX = centerX;
        this.ringCenterY = centerY;
        // Recomputed now so hit tests before the next frame use the new centre.
        layoutGeometry();
    }

    void setBounds(int x, int y, int w, int h) {
        this.areaX = x;
        this.areaY = y;
        this.areaW = w;
        this.areaH = h;
        layoutGeometry();
    }

    void extractRenderState(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY, float delta) {
        // Steps run in order: geometry, then the angle buffer sized to the current count, then the
        // drag target, then the eased angles that the drawing below reads.
        layoutGeometry();
        List<RadialItem> slots = menu.getSlots();
        ensureAngleBuffer(slots.size());
        updateDragLayout(slots.size());
        updateTargetAngles(slots, delta);

        // Draw space-holder (in ring position) under the floating clone.
        int n = slots.size();
        // The placeholder is drawn first so the floating clone ends up above it.
        if (dragActive && holdSlot >= 0) {
            renderPlaceholderSlot(g, holdSlot, mouseX, mouseY);
        }

        // Draw non-dragged slots.
        for (int i = 0; i < n; i++) {
            // The dragged slot is skipped here and drawn last at the cursor instead.
            if (dragActive && i == dragSourceIndex) continue;
            renderSlot(g, font, slots.get(i), i, displayAngle[i], mouseX, mouseY, delta, false);
        }

        // Floating clone following cursor — always on top.
        if (dragActive && dragSourceIndex >= 0 && dragSourceIndex < n) {
            // The clone's angle points from the ring centre to the cursor; renderSlot places a
            // dragged slot at the cursor and uses this angle only for the label, which it skips
            // for dragged slots.
            renderSlot(g, font, slots.get(dragSourceIndex), dragSourceIndex,
                    (float) Math.atan2(dragMouseY - centerY, dragMouseX - centerX),
                    mouseX, mouseY, delta, true);
        }

        // Twelve slots is the cap also enforced in mouseClicked, so the add button is replaced by
        // a hint at that count.
        if (n < 12) {
            renderAddButton(g, font, mouseX, mouseY);
        } else {
            renderMaxSlotsHint(g, font);
        }
    }

    boolean mouseClicked(double mx, double my, int button) {
        // Every action here needs button 1. Delete badges are checked across all slots before any
        // icon, and both loops go from the last index down, so the slot drawn on top wins where
        // rects overlap.
        if (button == 1) {
            List<RadialItem> slots = menu.getSlots();
            for (int i = slots.size() - 1; i >= 0; i--) {
                if (hitDelete(slots.size(), i, mx, my)) {
                    deleteSlot(i);
                    return true;
                }
            }
            for (int i = slots.size() - 1; i >= 0; i--) {
                if (hitIcon(slots.size(), i, mx, my)) {
                    // A press only arms a possible drag; whether it becomes an edit click or a
                    // move is decided in mouseDragged and mouseReleased.
                    dragSourceIndex = i;
                    dragStartX = mx;
                    dragStartY = my;
                    dragActive = false;
                    dropping = false;
                    holdSlot = -1;
                    return true;
                }
            }
        }
        // New slots start empty with the "auto" icon spec and are appended to the end of the ring.
        if (button == 1 && menu.getSlots().size() < 12 && hitAdd(mx, my)) {
            EmptyRadialItem item = new EmptyRadialItem();
            item.setIconSpec("auto");
            menu.getSlots().add(item);
            onSlotsChanged.run();
            return true;
        }
        return false;
    }

    boolean mouseDragged(double mx, double my, int button) {
        // Ignores drags that did not start on a slot icon.
        if (dragSourceIndex < 0) return false;
        if (!dragActive) {
            float dx = (float) (mx - dragStartX);
            float dy = (float) (my - dragStartY);
            // Compares squared distances; a move of 3 by 4 pixels gives 25, which is not above 25,
            // so the drag starts only beyond 5 pixels.
            if (dx * dx + dy * dy > DRAG_THRESHOLD * DRAG_THRESHOLD) {
                dragActive = true;
                // The source's own zone is the initial target, so releasing without crossing
                // another zone leaves the order unchanged.
                holdSlot = dragSourceIndex;
            }
        }
        if (dragActive) {
            dragMouseX = mx;
            dragMouseY = my;
            updateDragLayout(menu.getSlots().size());
        }
        return true;
    }

    boolean mouseReleased(double mx, double my, int button) {
        if (dragSourceIndex < 0) return false;
        // Positions are refreshed from the release point so the drop target matches where the
        // button was let go.
        if (dragActive) {
            dragMouseX = mx;
            dragMouseY = my;
            updateDragLayout(menu.getSlots().size());
            applyDrop();
        } else {
            // No drag happened, so the press counts as a click that opens the slot for editing.
            onEditSlot.accept(dragSourceIndex);
        }
        resetDragState();
        return true;
    }

    private void resetDragState() {
        dragSourceIndex = -1;
        dragActive = false;
        dropping = false;
        holdSlot = -1;
    }

    // ── Drag layout ────────────────────────────────────────────────────────────

    private void updateDragLayout(int slotCount) {
        // Outside an active drag there is no target, which makes computeItemRingPositions return
        // the identity layout.
        if (!dragActive || dragSourceIndex < 0) {
            dropping = false;
            holdSlot = -1;
            return;
        }

        int source = dragSourceIndex;
        int overlapTarget = findOverlappingTargetSlot(slotCount);

        // When the clone overlaps only its own zone, or nothing, the target falls back to the
        // source, so the drop does nothing.
        if (overlapTarget >= 0 && overlapTarget != source) {
            dropping = true;
            holdSlot = overlapTarget;
        } else {
            dropping = false;
            holdSlot = source;
        }
    }

    private void applyDrop() {
        int source = dragSourceIndex;
        int hold = holdSlot;
        // Nothing to move when no target was chosen or the target is the source's own position.
        if (source < 0 || hold < 0 || hold == source) return;

        List<RadialItem> slots = menu.getSlots();
        if (source >= slots.size()) return;

        // Remove then insert: with source 1 and target 3 in five slots, the list shrinks to four
        // and the item goes back in at index 3, which is the position the preview showed.
        RadialItem moved = slots.remove(source);
        hold = Mth.clamp(hold, 0, slots.size());
        slots.add(hold, moved);
        onSlotsChanged.run();
        // Forces ensureAngleBuffer to rebuild even though the count is unchanged, so angles
        // restart from the new order's base positions.
        lastSlotCount = -1;
    }

    // ── Layout ─────────────────────────────────────────────────────────────────

    private RadialRingLayout.Metrics layoutMetrics() {
        return RadialRingLayout.metricsForScale(menu.getSlots().size(), menu.getMenuScale());
    }

    private void layoutGeometry() {
        // A negative centre means none was set; with areaX 10 and areaW 100 the centre becomes 60.
        this.centerX = ringCenterX >= 0 ? ringCenterX : areaX + areaW / 2;
        this.centerY = ringCenterY >= 0 ? ringCenterY : areaY + areaH / 2;
        RadialRingLayout.Metrics m = layoutMetrics();
        float s = visualScale;
        this.radialRadius = m.radialRadius() * s;
    }

    private int slotSize() {
        return Math.round(layoutMetrics().slotSize() * visualScale);
    }

    private int scaledHitPad() {
        return Math.max(1, Math.round(HIT_PAD * visualScale));
    }

    private int scaledAddBtnRadius() {
        return Math.max(8, Math.round(ADD_BTN_RADIUS * visualScale));
    }

    private void ensureAngleBuffer(int count) {
        if (displayAngle == null || count != lastSlotCount) {
            // At least one element is allocated so an empty menu still has a buffer.
            displayAngle = new float[Math.max(count, 1)];
            for (int i = 0; i < count; i++) {
                displayAngle[i] = baseAngle(i, count);
            }
            lastSlotCount = count;
        }
    }

    private void updateTargetAngles(List<RadialItem> slots, float delta) {
        int n = slots.size();
        if (n == 0) return;

        // For an active drag this is the preview order: the other items shifted to make room for
        // the source at the target.
        int[] itemRingPos = computeItemRingPositions(n);
        float[] targets = new float[n];

        for (int i = 0; i < n; i++) {
            if (dragActive && i == dragSourceIndex) {
                // The dragged item eases toward the cursor's direction from the ring centre.
                targets[i] = (float) Math.atan2(dragMouseY - centerY, dragMouseX - centerX);
            } else {
                int ringPos = itemRingPos[i];
                targets[i] = baseAngle(ringPos >= 0 ? ringPos : i, n);
            }
        }

        // The step grows with frame time: delta 0.05 gives 0.66, and it is clamped so angles
        // always move a little and never overshoot.
        float step = Mth.clamp(delta * 13.2F, 0.05F, 1.0F);
        for (int i = 0; i < n; i++) {
            displayAngle[i] = lerpAngle(displayAngle[i], targets[i], step);
        }
    }

    /** Ring position for each item; -1 = source (angle follows cursor). */
    private int[] computeItemRingPositions(int n) {
        int[] itemPos = new int[n];
        for (int i = 0; i < n; i++) itemPos[i] = i;

        // Identity order when not dragging.
        if (!dragActive || dragSourceIndex < 0) return itemPos;

        int source = dragSourceIndex;
        for (int i = 0; i < n; i++) itemPos[i] = -1;

        // No overlap with another zone: every item except the source keeps its own position, and
        // the source is -1.
        if (!dropping || holdSlot == source) {
            for (int i = 0; i < n; i++) {
                if (i != source) itemPos[i] = i;
            }
            return itemPos;
        }

        int target = holdSlot;
        if (source < target) {
            for (int i = 0; i < n; i++) {
                if (i == source) continue;
                // Moving forward, items between source and target slide back one place; with
                // source 1 and target 3, items 2 and 3 take positions 1 and 2.
                itemPos[i] = (i > source && i <= target) ? i - 1 : i;
            }
        } else {
            for (int i = 0; i < n; i++) {
                if (i == source) continue;
                // Moving backward, items from target up to the source slide forward one place to
                // open the gap at the target.
                itemPos[i] = (i >= target && i < source) ? i + 1 : i;
            }
        }
        return itemPos;
    }

    /**
     * Whether the floating clone's hitbox overlaps each ring zone (including the source zone).
     * Picks the overlapping slot center closest to the cursor. -1 = stay where pressed.
     */
    private int findOverlappingTargetSlot(int slotCount) {
        // The clone's box is the slot size centred on the cursor, without the hit padding that
        // zone rects get.
        int size = slotSize();
        int dragLeft = (int) dragMouseX - size / 2;
        int dragTop = (int) dragMouseY - size / 2;
        int dragRight = dragLeft + size;
        int dragBottom = dragTop + size;

        int bestSlot = -1;
        double bestDistSq = Double.MAX_VALUE;

        for (int slot = 0; slot < slotCount; slot++) {
            // Zones are taken at fixed base angles, not animated ones, so targets do not shift
            // while items slide.
            int[] rect = slotRectAtRingPos(slot, slotCount);
            if (!rectsOverlap(dragLeft, dragTop, dragRight, dragBottom, rect[0], rect[1], rect[2], rect[3])) continue;

            double cx = (rect[0] + rect[2]) * 0.5;
            double cy = (rect[1] + rect[3]) * 0.5;
            double dx = dragMouseX - cx;
            double dy = dragMouseY - cy;
            double distSq = dx * dx + dy * dy;
            // Of all overlapped zones, the one whose centre is nearest the cursor wins; ties keep
            // the lower index.
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestSlot = slot;
            }
        }
        return bestSlot;
    }

    /** Hit rect [left, top, right, bottom] for a slot at the given ring position. */
    private int[] slotRectAtRingPos(int ringPos, int slotCount) {
        float angle = baseAngle(ringPos, slotCount);
        int size = slotSize();
        int pad = scaledHitPad();
        int ix = centerX + (int) (Mth.cos(angle) * radialRadius) - size / 2;
        int iy = centerY + (int) (Mth.sin(angle) * radialRadius) - size / 2;
        return new int[]{ix - pad, iy - pad, ix + size + pad, iy + size + pad};
    }

    private static boolean rectsOverlap(int l1, int t1, int r1, int b1,
                                        int l2, int t2, int r2, int b2) {
        // Strict comparisons make rects that only share an edge count as not overlapping.
        return l1 < r2 && r1 > l2 && t1 < b2 && b1 > t2;
    }

    private static float lerpAngle(float from, float to, float t) {
        // Wraps the difference into -180..180 degrees so it eases the short way: from 170° to
        // -170° the difference is +20°, not -340°.
        float diff = Mth.wrapDegrees((to - from) * 57.295776F) * 0.017453292F;
        return from + diff * t;
    }

    private static float baseAngle(int index, int count) {
        // Slot 0 is at -π/2, straight up on a screen whose y grows downward, and slots follow
        // clockwise; with four slots, index 1 is at 0, to the right.
        return 6.2831855F * index / count - 1.5707964F;
    }

    // ── Rendering ──────────────────────────────────────────────────────────────

    private void renderPlaceholderSlot(GuiGraphicsExtractor g, int ringPos, int mx, int my) {
        float angle = baseAngle(ringPos, menu.getSlots().size());
        float cos = Mth.cos(angle);
        float sin = Mth.sin(angle);
        int size = slotSize();
        int ix = centerX + (int) (cos * radialRadius) - size / 2;
        int iy = centerY + (int) (sin * radialRadius) - size / 2;

        drawHoldSlotFrame(g, ix, iy, size, mx, my);
    }

    /** Highlighted ring zone at {@link #holdSlot} (drop target). */
    private void drawHoldSlotFrame(GuiGraphicsExtractor g, int ix, int iy, int size, int mx, int my) {
        // The hover test includes the hit padding, matching the click rect.
        boolean hovered = hitIconRect(ix, iy, size, mx, my);
        int fill = hovered ? 0xFF22222E : 0xFF101018;
        int border = hovered ? 0xFF99AACC : 0xFF666688;
        g.fill(ix - 1, iy - 1, ix + size + 1, iy + size + 1, fill);
        drawDashedRectBorder(g, ix - 1, iy - 1, size + 2, size + 2, border);
        if (hovered) g.requestCursor(CursorTypes.POINTING_HAND);
    }

    private void renderSlot(GuiGraphicsExtractor g, Font font, RadialItem item,
                            int index, float angle, int mx, int my, float delta, boolean dragged) {
        float cos, sin;
        int size = slotSize();

        float labelAngle = angle;
        int ix, iy;
        if (dragged) {
            // The dragged clone is centred on the cursor, not on the ring.
            ix = (int) dragMouseX - size / 2;
            iy = (int) dragMouseY - size / 2;
        } else {
            cos = Mth.cos(angle);
            sin = Mth.sin(angle);
            ix = centerX + (int) (cos * radialRadius) - size / 2;
            iy = centerY + (int) (sin * radialRadius) - size / 2;
            labelAngle = angle;
        }

        if (dragged) {
            // Highlight floating clone with a semi-transparent backing square
            g.fill(ix - 2, iy - 2, ix + size + 2, iy + size + 2, 0x884488FF);
        } else if (item instanceof EmptyRadialItem) {
            drawEmptySlotFrame(g, ix, iy, size, mx, my);
        } else if (hitIconRect(ix, iy, size, mx, my)) {
            g.fill(ix - 1, iy - 1, ix + size + 1, iy + size + 1, 0xFF334455);
            g.requestCursor(CursorTypes.POINTING_HAND);
        }

        RadialIcon icon = RadialIconRegistry.orDefault(item.icon());
        drawSlotIcon(g, icon, ix, iy, delta);

        // Delete badge at the slot's top-right corner; its hover box is the same as hitDelete's,
        // so the highlight matches what a click will hit.
        int delX = ix + size - 2, delY = iy - 2;
        boolean delHover = mx >= delX - 2 && mx < delX + 8 && my >= delY - 2 && my < delY + 8;
        g.fill(delX - 1, delY - 1, delX + 7, delY + 7, delHover ? 0xFF553333 : 0xFF222222);
        g.text(font, "×", delX, delY, delHover ? 0xFFFF6666 : 0xFF888888, false);
        if (delHover) g.requestCursor(CursorTypes.POINTING_HAND);

        // The floating clone carries no name label.
        if (!dragged) {
            renderSlotName(g, font, item.name().getString(), ix, iy, size, labelAngle);
        }
    }

    private void drawSlotIcon(GuiGraphicsExtractor g, RadialIcon icon, int ix, int iy, float delta) {
        RadialRingLayout.Metrics m = layoutMetrics();
        int inset = Math.round(m.iconInset() * visualScale);
        // The icon is drawn at 16 units and scaled to the layout's icon size times visualScale,
        // inside a pushed pose so the transform does not leak.
        float iconScale = visualScale * m.iconDrawSize() / 16F;
        g.pose().pushMatrix();
        g.pose().translate(ix + inset, iy + inset);
        g.pose().scale(iconScale, iconScale);
        icon.draw(g, 0, 0, delta);
        g.pose().popMatrix();
    }

    private void drawEmptySlotFrame(GuiGraphicsExtractor g, int ix, int iy, int size, int mx, int my) {
        boolean hovered = hitIconRect(ix, iy, size, mx, my);
        int fill = hovered ? 0xFF2A2A3A : 0xFF14141E;
        int border = hovered ? 0xFF8888AA : 0xFF555566;
        g.fill(ix - 1, iy - 1, ix + size + 1, iy + size + 1, fill);
        drawRectBorder(g, ix - 1, iy - 1, size + 2, size + 2, border);
        if (hovered) g.requestCursor(CursorTypes.POINTING_HAND);
    }

    private static void drawRectBorder(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /** Dashed rectangular outline. */
    private static void drawDashedRectBorder(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        final int dash = 3;
        final int stride = 5;
        // 3-pixel dashes every 5 pixels, with the last dash cut to fit; a width of 10 gives dashes
        // at 0 and 5.
        for (int dx = 0; dx < w; dx += stride) {
            int len = Math.min(dash, w - dx);
            g.fill(x + dx, y, x + dx + len, y + 1, color);
            g.fill(x + dx, y + h - 1, x + dx + len, y + h, color);
        }
        for (int dy = 0; dy < h; dy += stride) {
            int len = Math.min(dash, h - dy);
            g.fill(x, y + dy, x + 1, y + dy + len, color);
            g.fill(x + w - 1, y + dy, x + w, y + dy + len, color);
        }
    }

    /**
     * Name placement relative to the ring: right/left for horizontal slots, top/bottom for vertical slots.
     */
    private static void renderSlotName(GuiGraphicsExtractor g, Font font, String name,
                                       int ix, int iy, int size, float angle) {
        int slotCx = ix + size / 2;
        int slotCy = iy + size / 2;
        float cos = Mth.cos(angle);
        float sin = Mth.sin(angle);
        int nameW = font.width(name);
        int nameH = font.lineHeight;
        int gap = 5;
        int nameX, nameY;

        // The dominant axis of the slot's direction picks the side: a slot at angle 0 has cos 1,
        // so its name sits to the right, vertically centred.
        if (Math.abs(cos) >= Math.abs(sin)) {
            nameY = slotCy - nameH / 2;
            if (cos < 0F) {
                nameX = ix - gap - nameW;
            } else {
                nameX = ix + size + gap;
            }
        } else {
            nameX = slotCx - nameW / 2;
            if (sin < 0F) {
                nameY = iy - gap - nameH;
            } else {
                nameY = iy + size + gap;
            }
        }

        g.text(font, name, nameX, nameY, 0xFFEEEEEE, false);
    }

    private void renderMaxSlotsHint(GuiGraphicsExtractor g, Font font) {
        String text = I18n.get("controlflex.radial.edit.max_slots");
        g.centeredText(font, text, centerX, centerY - font.lineHeight / 2, 0xFF888899);
    }

    private void renderAddButton(GuiGraphicsExtractor g, Font font, int mx, int my) {
        int r = scaledAddBtnRadius();
        // Hover uses a circle 4 pixels wider than the radius, while the drawn button is a square
        // of half-side r.
        boolean hover = (mx - centerX) * (mx - centerX) + (my - centerY) * (my - centerY) <= (r + 4) * (r + 4);
        g.fill(centerX - r, centerY - r, centerX + r, centerY + r,
                hover ? 0xFF334455 : 0xFF222233);
        String label = "+";
        g.centeredText(font, label, centerX, centerY - font.lineHeight / 2, 0xFF88AACC);
        String hint = I18n.get("controlflex.radial.edit.add_slot");
        int hw = font.width(hint);
        g.text(font, hint, centerX - hw / 2, centerY + r + 4, 0xFF666688, false);
    }

    // ── Hit testing (uses displayAngle so clicks match animated positions) ─────

    private boolean hitIcon(int count, int index, double mx, double my) {
        // Uses the animated angle so clicks land where the slot is currently drawn, even
        // mid-transition.
        float angle = displayAngle[index];
        int size = slotSize();
        int ix = centerX + (int) (Mth.cos(angle) * radialRadius) - size / 2;
        int iy = centerY + (int) (Mth.sin(angle) * radialRadius) - size / 2;
        return hitIconRect(ix, iy, size, mx, my);
    }

    private boolean hitIconRect(int ix, int iy, int size, double mx, double my) {
        int pad = scaledHitPad();
        return mx >= ix - pad && mx < ix + size + pad && my >= iy - pad && my < iy + size + pad;
    }

    private boolean hitDelete(int count, int index, double mx, double my) {
        float angle = displayAngle[index];
        int size = slotSize();
        int ix = centerX + (int) (Mth.cos(angle) * radialRadius) - size / 2;
        int iy = centerY + (int) (Mth.sin(angle) * radialRadius) - size / 2;
        int delX = ix + size - 2, delY = iy - 2;
        return mx >= delX - 2 && mx < delX + 8 && my >= delY - 2 && my < delY + 8;
    }

    /**
     * The click area is a circle of the scaled radius around the ring centre.
     */
    private boolean hitAdd(double mx, double my) {
        int r = scaledAddBtnRadius();
        return (mx - centerX) * (mx - centerX) + (my - centerY) * (my - centerY) <= r * r;
    }

    // ── Operations ─────────────────────────────────────────────────────────────

    private void deleteSlot(int index) {
        // Out-of-range indices are ignored.
        if (index < 0 || index >= menu.getSlots().size()) return;
        menu.getSlots().remove(index);
        onSlotsChanged.run();
        lastSlotCount = -1;
    }
}
