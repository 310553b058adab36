/*
 * Edits one radial menu inside a modal: a top overlay row holds a name field and Press/Hold tabs,
 * a bottom bar holds a ring-size slider, and a RadialSlotRingEditor fills the rest of the edit
 * surface. layoutOverlay computes every overlay coordinate into fields, and both drawing and hit
 * tests read those fields, so they always use the last layout. It runs from setBounds and again
 * each frame before drawing. Mouse input is tested against the overlay first and passed to the
 * ring editor only when nothing in the overlay was hit. Name, scale and mode changes are persisted
 * right away.
 */
package com.peldeto.controlflex.gui.panel.radial;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.gui.radial.RadialMenu;
import com.peldeto.controlflex.gui.radial.RadialMenuManager;
import com.peldeto.controlflex.gui.radial.RadialMenuMode;
import com.peldeto.controlflex.gui.radial.RadialRingLayout;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.util.LocalizedName;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;

public class RadialMenuEditView extends RadialSubView {
    private static final int OVERLAY_TOP = 28;

    private static final int BOTTOM_MARGIN = 10;
    private static final int ROW_H = 18;
    private static final int SLIDER_H = 12;

    private static final int OVERLAY_PAD = BOTTOM_MARGIN;

    private static final int SCALE_GAP = 8;
    private static final int LABEL_GAP = 4;

    private static final int MODE_SECTION_GAP = 20;
    private static final int TAB_GAP = 4;
    private static final int TAB_PAD_X = 10;

    private static final int TAB_SELECTED_BG = 0xFF4488CC;
    private static final int TAB_UNSELECTED_BG = 0xFF333344;

    private static final int TAB_HOVERED_BG = 0xFF3A3A55;
    private static final int TAB_SELECTED_TEXT = 0xFFFFFFFF;
    private static final int TAB_UNSELECTED_TEXT = 0xFFAAAAAA;

    private static final int MIN_NAME_FIELD_W = 100;
    private static final int MAX_NAME_FIELD_W = 200;

    /**
     * Menu number used to build the binding action id in setMode and passed on to SlotEditView.
     */
    private final int menuIndex;
    private final RadialMenu menu;
    private final EditTextField nameField = new EditTextField(32);
    private final RadialSlotRingEditor ringEditor;

    private int nameRowY;
    private int nameFieldX;
    private int nameFieldW;
    private int pressTabX;
    private int pressTabW;
    private int holdTabX;
    private int holdTabW;
    private int nameOverlayLeft;
    private int nameOverlayRight;
    private int scaleLabelX;
    private int scaleHintX;
    private int sliderRowY;
    private int sliderX;
    private int sliderW;
    private int scaleBarLeft;
    private int scaleBarRight;
    private int scaleBarTop;
    private int scaleBarBottom;

    /**
     * The name field starts with the custom name's editable text for the current language, falling
     * back to the menu's display name. The ring editor gets two callbacks: opening a slot pushes a
     * SlotEditView for that index, and any change saves the whole manager.
     */
    public RadialMenuEditView(RadialEditHost host, int menuIndex, RadialMenu menu) {
        super(host);
        this.menuIndex = menuIndex;
        this.menu = menu;
        LocalizedName customName = menu.getCustomName();
        String explicit = customName != null ? customName.editable(RadialMenuManager.currentLanguage()) : null;
        nameField.setText(explicit != null ? explicit : menu.getName());
        nameField.setHint(I18n.get("controlflex.radial.edit.name_hint"));
        ringEditor = new RadialSlotRingEditor(menu,
            slotIndex -> host.pushView(new SlotEditView(host, menuIndex, menu, slotIndex, menu.getSlots().get(slotIndex))),
            () -> RadialMenuManager.getInstance().save());
    }

    @Override
    public String modalTitle() {
        return I18n.get("controlflex.radial.edit.title", menu.getName());
    }

    /**
     * The ring is centred on the host's edit surface rather than on this view's own bounds, and
     * the ring editor's bounds cover the whole surface starting at its origin.
     */
    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        layoutOverlay(Minecraft.getInstance().font);
        ringEditor.setVisualScale(host.ringVisualScaleFactor());
        int cx = host.editSurfaceWidth() / 2;
        int cy = host.editSurfaceHeight() / 2;
        ringEditor.setRingCenter(cx, cy);
        ringEditor.setBounds(0, 0, host.editSurfaceWidth(), host.editSurfaceHeight());
    }

    /**
     * Left to right: label, name field, mode label, then the two tabs. The name field takes
     * whatever width remains, kept between 100 and 200. For example, with w = 600, a 30 px name
     * label, a 30 px mode label and two 50 px tabs, modeSectionW is 20+30+4+50+4+50 = 158 and
     * availableForName is 600-20-30-4-158 = 388, which is clamped to 200.
     */
    private void layoutOverlay(Font font) {
        nameRowY = OVERLAY_TOP;

        String nameLabel    = I18n.get("controlflex.radial.edit.name");
        String modeLabel    = I18n.get("controlflex.radial.edit.mode_label");
        String pressLabel   = I18n.get("controlflex.radial.edit.mode_press");
        String holdLabel    = I18n.get("controlflex.radial.edit.mode_hold");

        int nameLabelW = font.width(nameLabel);
        int modeLabelW = font.width(modeLabel);
        pressTabW = font.width(pressLabel) + TAB_PAD_X * 2;
        holdTabW  = font.width(holdLabel)  + TAB_PAD_X * 2;
        int modeSectionW = MODE_SECTION_GAP + modeLabelW + TAB_GAP + pressTabW + TAB_GAP + holdTabW;
        int availableForName = w - OVERLAY_PAD * 2 - nameLabelW - LABEL_GAP - modeSectionW;
        nameFieldW = Mth.clamp(availableForName, MIN_NAME_FIELD_W, MAX_NAME_FIELD_W);

        int x = OVERLAY_PAD + nameLabelW + LABEL_GAP;
        nameFieldX = x;
        x += nameFieldW + MODE_SECTION_GAP + modeLabelW + LABEL_GAP;
        pressTabX = x;
        holdTabX  = pressTabX + pressTabW + TAB_GAP;

        nameOverlayLeft  = OVERLAY_PAD - 2;
        nameOverlayRight = holdTabX + holdTabW + 6;

        // The slider is a third of the width, kept between 160 and 280: w = 600 gives 200, and w =
        // 300 gives 160.
        sliderW = Math.min(280, Math.max(160, w / 3));
        String label = I18n.get("controlflex.radial.edit.ring_size");
        // The hint depends on the current scale and slot count, so its width and the centred bar
        // can change whenever the scale changes. At least one slot is assumed even for an empty
        // menu.
        var metrics = RadialRingLayout.metricsForScale(Math.max(1, menu.getSlots().size()), menu.getMenuScale());
        String hint = I18n.get("controlflex.radial.edit.ring_size_hint", Math.round(metrics.ringOuterRadius()));
        int labelW = font.width(label);
        int hintW  = font.width(hint);
        int totalW = labelW + SCALE_GAP + sliderW + SCALE_GAP + hintW;
        scaleLabelX = (w - totalW) / 2;
        sliderX   = scaleLabelX + labelW + SCALE_GAP;
        scaleHintX = sliderX + sliderW + SCALE_GAP;
        // The slider row sits at the bottom of the view, 10 px above the edge.
        sliderRowY = h - BOTTOM_MARGIN - ROW_H;
        scaleBarLeft   = scaleLabelX - 6;
        scaleBarRight  = scaleHintX + hintW + 6;
        scaleBarTop    = sliderRowY - 2;
        scaleBarBottom = sliderRowY + ROW_H + 2;
    }

    /**
     * Layout is redone every frame so that the overlay follows scale changes and text widths. The
     * ring is drawn first so the overlay appears on top of it.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Font font = Minecraft.getInstance().font;
        layoutOverlay(font);

        ringEditor.extractRenderState(g, font, mouseX, mouseY, delta);

        renderOverlay(g, font, mouseX, mouseY);
    }

    private void renderOverlay(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        // Dark backdrop behind the whole top row. Its bounds are the same ones isNameOverlayHit
        // uses.
        g.fill(nameOverlayLeft, OVERLAY_TOP - 2, nameOverlayRight, OVERLAY_TOP + ROW_H + 6, 0xCC0A0A12);

        g.text(font, I18n.get("controlflex.radial.edit.name"), OVERLAY_PAD, nameRowY + 4, 0xFFAAAAAA);

        nameField.extractRenderState(g, font, nameFieldX, nameRowY, nameFieldW, ROW_H, null, 0, mouseX, mouseY);

        int modeLabelX = nameFieldX + nameFieldW + MODE_SECTION_GAP;
        g.text(font, I18n.get("controlflex.radial.edit.mode_label"), modeLabelX, nameRowY + 4, 0xFFAAAAAA);
        RadialMenuMode currentMode = menu.getMode();
        renderModeTab(g, font, I18n.get("controlflex.radial.edit.mode_press"), pressTabX, nameRowY, pressTabW, currentMode == RadialMenuMode.PRESS, mouseX, mouseY);
        renderModeTab(g, font, I18n.get("controlflex.radial.edit.mode_hold"),  holdTabX,  nameRowY, holdTabW,  currentMode == RadialMenuMode.HOLD, mouseX, mouseY);

        renderModeTabTooltip(g, font, mouseX, mouseY);

        g.fill(scaleBarLeft, scaleBarTop, scaleBarRight, scaleBarBottom, 0xCC0A0A12);
        g.text(font, I18n.get("controlflex.radial.edit.ring_size"), scaleLabelX, sliderRowY + 4, 0xFFAAAAAA);
        GuiHelper.drawSlider(g, sliderX, sliderRowY, sliderW, menu.getMenuScale(), 0.6666667F, 2.0F);
        var metrics = RadialRingLayout.metricsForScale(Math.max(1, menu.getSlots().size()), menu.getMenuScale());
        String hint = I18n.get("controlflex.radial.edit.ring_size_hint", Math.round(metrics.ringOuterRadius()));
        g.text(font, hint, scaleHintX, sliderRowY + 4, 0xFF888899);
    }

    /**
     * The selected colour wins over the hover colour. The pointer cursor is requested only for a
     * hovered tab that is not already selected.
     */
    private void renderModeTab(GuiGraphicsExtractor g, Font font, String label, int x, int y, int tabW, boolean selected, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + tabW && mouseY >= y && mouseY < y + ROW_H;
        int bg = selected ? TAB_SELECTED_BG : (hovered ? TAB_HOVERED_BG : TAB_UNSELECTED_BG);
        g.fill(x, y, x + tabW, y + ROW_H, bg);
        g.centeredText(font, label, x + tabW / 2, y + 5, selected ? TAB_SELECTED_TEXT : TAB_UNSELECTED_TEXT);
        if (hovered && !selected) {
            g.requestCursor(CursorTypes.POINTING_HAND);
        }
    }

    /**
     * When the mouse is over a tab, that tab's translated tooltip is shown, split into lines at
     * each newline.
     */
    private void renderModeTabTooltip(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        String tooltipKey = null;
        if (isModeTabHit(mouseX, mouseY, pressTabX, pressTabW)) {
            tooltipKey = "controlflex.radial.edit.mode_press.tooltip";
        } else if (isModeTabHit(mouseX, mouseY, holdTabX, holdTabW)) {
            tooltipKey = "controlflex.radial.edit.mode_hold.tooltip";
        }

        if (tooltipKey == null) {
            return;
        }

        List<String> lines = Arrays.asList(I18n.get(tooltipKey).split("\n"));
        GuiHelper.renderTooltipStrings(g, font, lines, mouseX, mouseY);
    }

    /**
     * The name is saved only when the keystroke actually changed the text. The event counts as
     * consumed whenever the field handled it.
     */
    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        int keyCode = event.key();
        String before = nameField.getText();
        if (nameField.keyPressed(keyCode)) {
            if (!nameField.getText().equals(before)) {
                saveName();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
        int codePoint = event.codepoint();
        String before = nameField.getText();
        if (nameField.charTyped((char) codePoint)) {
            if (!nameField.getText().equals(before)) {
                saveName();
            }
            return true;
        }
        return false;
    }

    /**
     * Text that trims to empty is ignored, so clearing the field leaves the stored name as it was.
     * A save happens only when fromEditorInput yields a value that differs from the current one.
     */
    private void saveName() {
        String newName = nameField.getText().trim();
        if (newName.isEmpty()) {
            return;
        }

        LocalizedName current = menu.getCustomName();
        LocalizedName updated = LocalizedName.fromEditorInput(newName, current, RadialMenuManager.currentLanguage());
        if (!Objects.equals(updated, current)) {
            menu.setCustomName(updated);
            RadialMenuManager.getInstance().save();
        }
    }

    private void applyRingScaleFromMouse(int mx) {
        // For example, a ratio of 0.5 gives 0.6667 + 0.5 × 1.3333, about 1.333.
        float pct = GuiHelper.horizontalSliderRatio(mx, sliderX, sliderW);
        // Maps the slider ratio onto the ring scale range 2/3 .. 2
        float scale = 0.6666667F
            + pct * 1.3333333F;
        menu.setMenuScale(scale);
        RadialMenuManager.getInstance().save();
    }

    private boolean isRingScaleSliderHit(int mx, int my) {
        return GuiHelper.isHorizontalSliderHit(mx, my, sliderRowY, sliderX, sliderW, SLIDER_H);
    }

    /**
     * All hit tests use half-open ranges: the left and top edges count, the right and bottom edges
     * do not.
     */
    private boolean isScaleBarHit(double mx, double my) {
        return mx >= scaleBarLeft && mx < scaleBarRight
            && my >= scaleBarTop && my < scaleBarBottom;
    }

    private boolean isNameOverlayHit(double mx, double my) {
        return mx >= nameOverlayLeft && mx < nameOverlayRight
            && my >= OVERLAY_TOP - 2 && my < OVERLAY_TOP + ROW_H + 6;
    }

    private boolean isModeTabHit(double mx, double my, int tabX, int tabW) {
        return mx >= tabX && mx < tabX + tabW && my >= nameRowY && my < nameRowY + ROW_H;
    }

    /**
     * Only button 1 is handled. Focus is cleared before the hit tests, so a click anywhere outside
     * the field leaves it unfocused. The checks follow the drawing order from the top down, and
     * clicks on the two backdrops are consumed so they never reach the ring editor drawn beneath
     * them.
     */
    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean isBeforeDrag) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        if (button != 1) {
            return false;
        }

        nameField.setFocused(false);

        if (nameField.mouseClicked(mx, my, nameFieldX, nameRowY, nameFieldW, ROW_H)) {
            return true;
        }

        if (isModeTabHit(mx, my, pressTabX, pressTabW)) {
            setMode(RadialMenuMode.PRESS);
            return true;
        }
        if (isModeTabHit(mx, my, holdTabX, holdTabW)) {
            setMode(RadialMenuMode.HOLD);
            return true;
        }

        if (isRingScaleSliderHit((int) mx, (int) my)) {
            applyRingScaleFromMouse((int) mx);
            return true;
        }

        if (isNameOverlayHit(mx, my)) {
            return true;
        }

        if (isScaleBarHit(mx, my)) {
            return true;
        }

        return ringEditor.mouseClicked(mx, my, button);
    }

    /**
     * A drag on button 1 that stays on the slider row keeps updating the scale. Drags anywhere
     * else go to the ring editor.
     */
    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dx, double dy) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        if (button == 1 && isRingScaleSliderHit((int) mx, (int) my)) {
            applyRingScaleFromMouse((int) mx);
            return true;
        }

        return ringEditor.mouseDragged(mx, my, button);
    }

    /**
     * Releases always go to the ring editor, which owns any drag state.
     */
    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        return ringEditor.mouseReleased(mx, my, button);
    }

    /**
     * This writes only to the binding registry. It does nothing when the menu's mode already
     * equals the requested one or when no registry exists. The action id ends with the menu
     * number; menu 3, for example, ends in "open_radial_menu_3". The trigger mode is set for the
     * menu's assigned layer and the bindings are saved.
     */
    private void setMode(RadialMenuMode mode) {
        if (menu.getMode() == mode) {
            return;
        }
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry == null) {
            return;
        }
        String actionId = "controlflex:key.controlflex.open_radial_menu_" + menuIndex;
        TriggerMode triggerMode = (mode == RadialMenuMode.PRESS) ? TriggerMode.PRESS : TriggerMode.HOLD;
        registry.setRadialMenuTriggerMode(actionId, menu.getAssignedLayer(), triggerMode);
        registry.saveBindings();
    }
}
