/*
 * Runs the radial menu editor as a full screen whose drawing and input all go through one
 * RadialEditModal, after screen coordinates are turned into the layout's logical, unscaled
 * coordinates. The screen is also the modal's edit surface and reports logical size, UI scale,
 * scissor and toasts back to it. init opens a slot editor when the initial slot index is valid and
 * the whole-menu editor otherwise. Every exit goes through returnToParent, which the navigatedAway
 * flag lets run only once, and the Origin picks where it goes: back to the pressed radial menu, to
 * no screen, or to the settings screen.
 */
package com.peldeto.controlflex.gui.radial;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.panel.radial.RadialEditModal;
import com.peldeto.controlflex.gui.panel.radial.RadialEditSurface;
import com.peldeto.controlflex.gui.panel.radial.RadialMenuEditView;
import com.peldeto.controlflex.gui.panel.radial.SlotEditView;
import com.peldeto.controlflex.gui.util.ScaledGuiLayout;
import com.peldeto.controlflex.input.CursorRenderer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public class RadialMenuEditScreen extends Screen implements RadialEditSurface {

    /**
     * Where the editor was opened from; it decides pausing, whether a lost controller ends the
     * session, and the destination in returnToParent.
     */
    public enum Origin {
        IN_GAME_PRESS,
        IN_GAME_HOLD,
        SETTINGS
    }

    /**
     * Toast lifetime in milliseconds, counted from the moment showEditToast is called.
     */
    private static final int TOAST_MS = 3200;
    private static final float TOAST_SCALE = 0.9f;

    /**
     * Null for IN_GAME_HOLD, because forInGameHold passes no parent.
     */
    private final Screen parentScreen;
    private final int menuIndex;
    private final RadialMenu menu;
    private final Origin origin;
    /**
     * -1 asks for the whole-menu editor; init also falls back to it when the index is outside the
     * menu's slot list.
     */
    private final int initialSlotIndex;
    private final ScaledGuiLayout layout = ScaledGuiLayout.defaults();
    private final RadialEditModal editModal = new RadialEditModal(this);

    private String toastMessage;
    private long toastUntilMs;
    /**
     * Set as soon as returnToParent starts navigating, so later calls from onClose, tick or the
     * modal do nothing.
     */
    private boolean navigatedAway;

    public static RadialMenuEditScreen forInGamePress(RadialMenuScreen parent, int menuIndex, RadialMenu menu) {
        return forInGamePress(parent, menuIndex, menu, -1);
    }

    public static RadialMenuEditScreen forInGamePress(
            RadialMenuScreen parent,
            int menuIndex,
            RadialMenu menu,
            int initialSlotIndex
    ) {
        return new RadialMenuEditScreen(parent, menuIndex, menu, Origin.IN_GAME_PRESS, initialSlotIndex);
    }

    public static RadialMenuEditScreen forInGameHold(int menuIndex, RadialMenu menu) {
        return forInGameHold(menuIndex, menu, -1);
    }

    public static RadialMenuEditScreen forInGameHold(int menuIndex, RadialMenu menu, int initialSlotIndex) {
        return new RadialMenuEditScreen(null, menuIndex, menu, Origin.IN_GAME_HOLD, initialSlotIndex);
    }

    public static RadialMenuEditScreen forSettings(SettingsScreen parent, int menuIndex, RadialMenu menu) {
        return new RadialMenuEditScreen(parent, menuIndex, menu, Origin.SETTINGS, -1);
    }

    private RadialMenuEditScreen(Screen parentScreen, int menuIndex, RadialMenu menu, Origin origin, int initialSlotIndex) {
        super(Component.translatable("controlflex.radial.edit.title", menu.getName()));
        this.parentScreen = parentScreen;
        this.menuIndex = menuIndex;
        this.menu = menu;
        this.origin = origin;
        this.initialSlotIndex = initialSlotIndex;
    }

    public boolean isInGameSession() {
        return origin == Origin.IN_GAME_PRESS || origin == Origin.IN_GAME_HOLD;
    }

    public boolean isEditModalOpen() {
        return editModal.isOpen();
    }

    @Override
    public boolean isPauseScreen() {
        // Only the settings origin pauses the game; both in-game origins leave the world running
        // while editing.
        return origin == Origin.SETTINGS;
    }

    @Override
    protected void init() {
        // Example: with three slots, initialSlotIndex 2 opens a SlotEditView for slot 2, while 3
        // or -1 opens the RadialMenuEditView.
        layout.update(width, height);
        if (initialSlotIndex >= 0 && initialSlotIndex < menu.getSlots().size()) {
            editModal.open(new SlotEditView(
                editModal,
                menuIndex,
                menu,
                initialSlotIndex,
                menu.getSlots().get(initialSlotIndex)
            ));
        } else {
            editModal.open(new RadialMenuEditView(editModal, menuIndex, menu));
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Clears an expired toast; renderToast checks the deadline too, so the toast vanishes on
        // time even between ticks.
        if (toastMessage != null && System.currentTimeMillis() >= toastUntilMs) {
            toastMessage = null;
        }
        // Checked every tick: an in-game edit ends as soon as the input poller reports the
        // controller as disconnected.
        if (isInGameSession() && !ControlFlex.getInputPoller().getControllerState().isConnected) {
            returnToParent();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The layout is refreshed each frame so a window resize is seen before the mouse position
        // is unscaled.
        layout.update(width, height);
        int sMouseX = (int) layout.unscaleX(mouseX);
        int sMouseY = (int) layout.unscaleY(mouseY);

        if (editModal.isOpen()) {
            // The opaque backdrop is filled before the pose is scaled, so it covers the full
            // unscaled screen.
            g.fill(0, 0, width, height, 0xFF000000);
        }
        g.pose().pushMatrix();
        // The modal draws in logical coordinates, and this scale maps them to screen pixels; it is
        // popped before the toast and cursor so those draw unscaled.
        g.pose().scale(layout.getUiScale(), layout.getUiScale());

        if (editModal.isOpen()) {
            editModal.extractRenderState(g, sMouseX, sMouseY, partialTick);
        }

        g.pose().popMatrix();
        renderToast(g);

        CursorRenderer renderer = ControlFlex.getCursorRenderer();
        if (renderer != null) {
            renderer.render(g);
        }
    }

    private void renderToast(GuiGraphicsExtractor g) {
        if (toastMessage == null || toastMessage.isEmpty() || System.currentTimeMillis() >= toastUntilMs) {
            return;
        }
        Font font = minecraft.font;
        int padX = 10;
        int padY = 4;
        // The box is the text width plus 10 px on each side and the line height plus 4 px above
        // and below.
        int boxW = font.width(toastMessage) + padX * 2;
        int boxH = font.lineHeight + padY * 2;
        int hx = layout.scaledWidth() / 2 - boxW / 2;
        int cy = layout.scaledHeight() - 4 - boxH;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // The pose is moved to the horizontal screen centre, 1 px from the top, then shrunk by
        // TOAST_SCALE; drawing from -boxW/2 centres the box. Example: an 80 px message gives boxW
        // 100, drawn from -50 to 50 and shown 90 px wide.
        pose.translate(width / 2.0f, 1.0f);
        pose.scale(TOAST_SCALE, TOAST_SCALE);
        int cx = -boxW / 2;
        cy = 0;
        g.fill(cx, cy, cx + boxW, cy + boxH, 0xE0332200);
        int border = 0xFF8B6914;
        // Four 1 px strips form the border along the top, bottom, left and right edges of the
        // filled box.
        g.fill(cx, cy, cx + boxW, cy + 1, border);
        g.fill(cx, cy + boxH - 1, cx + boxW, cy + boxH, border);
        g.fill(cx, cy, cx + 1, cy + boxH, border);
        g.fill(cx + boxW - 1, cy, cx + boxW, cy + boxH, border);
        g.text(font, toastMessage, cx + padX, cy + padY, 0xFFFFDD00, false);
        pose.popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean isBeforeDrag) {
        // Each mouse handler refreshes the layout, then passes logical coordinates to the modal;
        // with the modal closed, the event is still reported as handled.
        layout.update(width, height);
        if (editModal.isOpen()) {
            return editModal.mouseClicked(layout.toLogicalEvent(click), isBeforeDrag);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        layout.update(width, height);
        if (editModal.isOpen()) {
            return editModal.mouseReleased(layout.toLogicalEvent(click));
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        layout.update(width, height);
        if (editModal.isOpen()) {
            // Drag offsets are divided by the UI scale to match logical coordinates: at scale 2.0
            // a 10 px drag becomes 5 units.
            return editModal.mouseDragged(
                layout.toLogicalEvent(click),
                offsetX / layout.getUiScale(),
                offsetY / layout.getUiScale()
            );
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        layout.update(width, height);
        if (editModal.isOpen()) {
            return editModal.mouseScrolled(
                layout.unscaleX(mouseX),
                layout.unscaleY(mouseY),
                scrollX,
                scrollY
            );
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        int keyCode = key.key();
        // Escape is first offered to the open modal; if consumeEscape does not take it, the editor
        // is left. Escape never reaches the base Screen handling.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            if (editModal.isOpen() && editModal.consumeEscape()) {
                return true;
            }
            returnToParent();
            return true;
        }
        if (editModal.isOpen()) {
            return editModal.keyPressed(key);
        }
        return super.keyPressed(key);
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        if (editModal.isOpen()) {
            return editModal.charTyped(input);
        }
        return super.charTyped(input);
    }

    @Override
    public void onClose() {
        // Skipped once returnToParent has already navigated, so closing does not switch screens
        // twice.
        if (!navigatedAway) {
            returnToParent();
        }
    }

    @Override
    public int editSurfaceWidth() {
        // The edit surface size is the layout's scaled size, in the same units the modal receives
        // for mouse positions.
        return layout.scaledWidth();
    }

    @Override
    public int editSurfaceHeight() {
        return layout.scaledHeight();
    }

    @Override
    public float editUiScale() {
        return layout.getUiScale();
    }

    @Override
    public void enableEditScissor(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        layout.enableScaledScissor(g, x, y, w, h);
    }

    @Override
    public void showEditToast(Component message) {
        // A new toast replaces any showing one and restarts the 3200 ms timer.
        toastMessage = message.getString();
        toastUntilMs = System.currentTimeMillis() + TOAST_MS;
    }

    @Override
    public void onEditModalClosed() {
        // When the modal closes itself, the whole editor closes with it.
        returnToParent();
    }

    private void returnToParent() {
        // Does nothing if already navigated, if the client is not yet attached, or if another
        // screen has already replaced this one, so that screen is not overwritten.
        if (navigatedAway || minecraft == null || MCCompat.getScreen(minecraft) != this) {
            return;
        }
        navigatedAway = true;
        // The modal is dismissed without notification, because onEditModalClosed would lead
        // straight back into this method.
        editModal.dismissWithoutNotify();
        switch (origin) {
            case IN_GAME_PRESS -> {
                // A RadialMenuScreen parent is refreshed and shown again; any other parent falls
                // back to the hold behaviour of preparing the menu and clearing the screen.
                if (parentScreen instanceof RadialMenuScreen radial) {
                    radial.refreshAfterEdit();
                    MCCompat.setScreen(minecraft, parentScreen);
                } else {
                    RadialMenuManager.getInstance().prepareMenuForDisplay(menu);
                    MCCompat.setScreen(minecraft, null);
                }
            }
            case IN_GAME_HOLD -> {
                RadialMenuManager.getInstance().prepareMenuForDisplay(menu);
                MCCompat.setScreen(minecraft, null);
            }
            case SETTINGS -> MCCompat.setScreen(minecraft, parentScreen);
        }
    }
}
