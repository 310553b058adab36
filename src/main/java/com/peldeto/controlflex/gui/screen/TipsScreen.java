/*
 * Shows and edits the tip settings in two cards: pause hints with two switches, and the layer
 * switch popup with an on/off switch, position dropdown, style grid, scale and opacity sliders,
 * and an Auto/Manual delay with its slider and notes. init copies each stored setting from
 * TipsConfig into fields, and renderContent lays the cards out top to bottom from those fields on
 * every frame, recording where the sliders, chips and style cells landed. Click and drag handlers
 * hit-test against those recorded positions, update the field and write the change straight back
 * through TipsConfig. The scroll offset is clamped against the content height measured by the
 * previous render. While the layer popup is OFF its card is dimmed, its style, slider and delay
 * rows ignore clicks, and the dropdown is read-only.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.config.TipsConfig;
import com.peldeto.controlflex.gui.menu.DropdownField;
import com.peldeto.controlflex.gui.tip.LayerSwitchDelay;
import com.peldeto.controlflex.gui.tip.LayerSwitchTip;
import com.peldeto.controlflex.gui.tip.LayerSwitchTipRenderer;
import com.peldeto.controlflex.gui.tip.TipStyle;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

public class TipsScreen extends SettingsFullScreenBase {

    /**
     * Height of a slider track; drawSliderRow draws it at rowY + 3 and hitSlider tests the same
     * band, so in an 18-pixel row the track spans offsets 3 to 15.
     */
    private static final int SLIDER_H = 12;
    private static final int CARD_GAP = 6;        // gap between cards
    private static final int CARD_MARGIN = 8;     // horizontal inset from content
    private static final int INNER = 8;           // card inner padding
    private static final int SECTION_TITLE_COLOR = 0xFF55AAFF;
    private static final int DESC_GAP = 5;
    private static final int CTRL_GAP = 8;
    /**
     * Manual delay snaps to multiples of this many milliseconds; see handleSliderClick.
     */
    private static final int DELAY_STEP_MS = 10;
    private static final float SUB_SCALE = 0.8f;  // helper descs/notes: 80% of body
    private static final int SUB_COLOR = 0xFF666688;  // dimmed grey for helper texts
    private static final int DISABLED_TEXT = 0xFF55555E;
    private static final int CONTENT_BOTTOM_PAD = 14;
    private static final int ROW_H = 18;          // height of a control row (slider/chip/dropdown)
    private static final int LABEL_W = 132;       // fixed-width labels so all slider tracks align
    private static final int TITLE_GAP = 8;       // gap below card titles
    private static final int VALUE_W = 52;        // slider value readout at row right
    private static final int SWITCH_W = 36;
    private static final int SWITCH_H = 18;

    // Style grid
    private static final int STYLE_COLS = 4;
    /**
     * Fits the 2-pixel top inset, the 22-pixel swatch and the scaled style name that drawStyleGrid
     * places at cy + 24.
     */
    private static final int STYLE_CELL_H = 34;
    private static final int STYLE_CELL_GAP = 4;
    private static final int STYLE_SWATCH_H = 22;
    private static final int STYLE_SELECTED_BORDER = 0xFF3568A0;
    private static final int STYLE_SELECTED_BG = 0xFF1C3550;

    // Note/warning banner
    private static final int BANNER_BG = 0xE0332200;
    private static final int BANNER_BORDER = 0xFF8B6914;
    private static final int BANNER_TEXT = 0xFFFFDD00;
    private static final int BANNER_PAD = 4;

    /**
     * Template manager looked up once when the screen is built and passed to every TipsConfig read
     * and write below.
     */
    private final TemplateManager tm = ControlFlex.getTemplateManager();

    // Cached values
    private boolean pauseHintShort, pauseHintBlocked, layerEnabled;
    /**
     * Cached copies of the stored settings, loaded in init and updated alongside every write to
     * TipsConfig, so rendering reads these fields rather than the config. Any delayMode other than
     * "manual" counts as Auto in manualDelay().
     */
    private String position, delayMode;
    private TipStyle style;
    private float scale, opacity;
    /**
     * Delay in milliseconds; the slider keeps it within 0 to 2000 in DELAY_STEP_MS steps.
     */
    private int delayMs;

    // Widgets
    private final IOSwitchWidget shortSwitch = new IOSwitchWidget(0, 0, false);
    private final IOSwitchWidget blockedSwitch = new IOSwitchWidget(0, 0, false);
    private final IOSwitchWidget layerSwitchWidget = new IOSwitchWidget(0, 0, true);
    /**
     * Created on the first init and kept across later init calls; its bounds, items and selection
     * are set again on every render.
     */
    private DropdownField positionDropdown;

    // Scroll
    private int scroll;
    /**
     * Total height of the cards as measured by the last renderContent; clampScrollValue bounds
     * scroll with it, so before the first render the only allowed scroll is 0.
     */
    private int contentHeight;

    // PHYSICAL hit rects (updated during render)
    private int sliderX, sliderW;
    /**
     * Top of each slider row from the last render, or -1 before it has been drawn; hitSlider
     * treats -1 as no hit.
     */
    private int sliderScaleY = -1, sliderOpacityY = -1, sliderDelayY = -1;
    /**
     * Delay chip row top and each chip's left edge and width as drawn, read by
     * handleDelayModeClick; -1 means not yet drawn.
     */
    private int delayChipY = -1, delayAutoChipX = -1, delayAutoChipW, delayManualChipX = -1, delayManualChipW;
    /**
     * Style grid origin and cell width from the last drawStyleGrid, so handleStyleClick can
     * rebuild the same cell rectangles.
     */
    private int styleGridX = -1, styleGridY = -1, styleCellW;

    public TipsScreen(Screen parentScreen) {
        super(parentScreen);
    }

    @Override
    protected void init() {
        super.init();
        // Every setting is read again from TipsConfig each time init runs, so the page always
        // opens on the stored values.
        pauseHintShort = TipsConfig.pauseHintShort(tm);
        pauseHintBlocked = TipsConfig.pauseHintBlocked(tm);
        layerEnabled = TipsConfig.layerSwitchEnabled(tm);
        position = TipsConfig.layerSwitchPosition(tm);
        style = TipStyle.fromId(TipsConfig.layerSwitchStyle(tm));
        scale = TipsConfig.layerSwitchScale(tm);
        opacity = TipsConfig.layerSwitchOpacity(tm);
        delayMode = TipsConfig.layerSwitchDelayMode(tm);
        // When no delay is stored, the fallback is the recommendation computed from the current
        // bindings and tap threshold.
        delayMs = TipsConfig.layerSwitchDelayMs(tm, recommendedDelayMs());
        // The switches report toggles through these handlers, which flip the cached flag and
        // persist it.
        shortSwitch.setExternalToggleHandler(this::togglePauseShort);
        blockedSwitch.setExternalToggleHandler(this::togglePauseBlocked);
        layerSwitchWidget.setExternalToggleHandler(this::toggleLayerEnabled);
        if (positionDropdown == null) {
            positionDropdown = new DropdownField(I18n.get("controlflex.tips.layer_position"));
        }
        // Every init starts the page at the top.
        scroll = 0;
    }

    @Override
    protected String backLabel() {
        return I18n.get("controlflex.panel.other");
    }

    @Override
    protected String panelTitle() {
        return I18n.get("controlflex.other.tips_page_title");
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        Font font = Minecraft.getInstance().font;
        // The card spans the content area minus CARD_MARGIN on each side; innerX and innerW are
        // its padded interior, which every row is laid out in.
        int cardX = contentX + CARD_MARGIN;
        int cardW = (contentW - CARD_MARGIN * 2);
        int innerX = cardX + INNER;
        int innerW = cardW - INNER * 2;
        // Slider/chip/dropdown rows start after a fixed-width label, so every
        // control rail aligns.
        sliderX = innerX + LABEL_W;
        // The track fills what remains between the label column and the value readout, never
        // narrower than 24; e.g. innerW 400 gives 400 - 132 - 52 = 216.
        sliderW = Math.max(24, innerW - LABEL_W - VALUE_W);
        // Banners and the delay description start on the same rail as the controls and take the
        // rest of the row, at least 60 wide.
        int delayNoteX = innerX + LABEL_W, delayNoteW = Math.max(60, innerW - LABEL_W);

        // Clamped first against the previous frame's contentHeight, then again at the end once
        // this frame's height is known.
        scroll = clampScrollValue(scroll);
        // Layout cursor in screen space: each draw helper takes the current y and returns the y
        // below what it drew.
        int y = (contentY + 5) - scroll;

        // ---- Card 1: pause hints ----
        String shortDesc = I18n.get("controlflex.tips.pause_short_desc");
        String blockedDesc = I18n.get("controlflex.tips.pause_blocked_desc");
        int titleBlockH = font.lineHeight + TITLE_GAP;
        // Card height is summed before drawing because the background is filled before the rows on
        // top of it; the sum uses the same switchRowHeight that drawSwitchRow advances by.
        int card1H = INNER + titleBlockH
                + switchRowHeight(font, innerW, shortDesc)
                + switchRowHeight(font, innerW, blockedDesc)
                + INNER;
        GuiHelper.fillEntryCard(g, cardX, y, cardW, card1H, false);
        g.text(font, I18n.get("controlflex.tips.section.pause"), innerX, y + INNER, SECTION_TITLE_COLOR);
        y += INNER + titleBlockH;
        shortSwitch.setOn(pauseHintShort);
        y = drawSwitchRow(g, font, innerX, innerW, y, I18n.get("controlflex.tips.pause_short"),
                shortDesc, shortSwitch, pauseHintShort, sMouseX, sMouseY);
        blockedSwitch.setOn(pauseHintBlocked);
        y = drawSwitchRow(g, font, innerX, innerW, y, I18n.get("controlflex.tips.pause_blocked"),
                blockedDesc, blockedSwitch, pauseHintBlocked, sMouseX, sMouseY);
        // ---- Card 2: layer popup (everything beneath it dims while OFF) ----
        y += INNER + CARD_GAP;
        boolean on = layerEnabled;
        String enabledDesc = I18n.get("controlflex.tips.layer_enabled_desc");
        int styleGridH = styleGridHeight();
        String delayDesc = I18n.get("controlflex.tips.layer_delay_desc");
        boolean manual = manualDelay();
        // The warning shows only in Manual mode when the layer buttons are shared and the chosen
        // delay is below the tap threshold, e.g. 300 ms against a 500 ms threshold.
        boolean delayTooLow = manual && layerButtonsShared() && (delayMs < tapThresholdMs());
        // Height of the part below the delay chips: in Auto just the note banner; in Manual the
        // slider row, the scaled description plus 3, and the warning banner when it shows, the
        // same pieces the delay branch at the end of this method draws.
        int delayTailH = !manual
                ? bannerHeight(font, delayNoteW, autoDelayNote())
                : ROW_H + wrappedScaledHeight(font, delayDesc, delayNoteW) + 3
                + (delayTooLow ? bannerHeight(font, delayNoteW, delayWarnText()) : 0);
        // Layer card height, summed row by row in the order the rows are drawn below.
        int card2H = INNER + titleBlockH
                + switchRowHeight(font, innerW, enabledDesc)
                + ROW_H          // position dropdown row
                + font.lineHeight + 4    // style label
                + styleGridH
                + ROW_H          // scale slider row
                + ROW_H          // opacity slider row
                + ROW_H          // delay mode chips row
                + delayTailH
                + INNER;
        GuiHelper.fillEntryCard(g, cardX, y, cardW, card2H, false);
        g.text(font, I18n.get("controlflex.tips.section.layer"), innerX, y + INNER, SECTION_TITLE_COLOR);
        y += INNER + titleBlockH;
        layerSwitchWidget.setOn(layerEnabled);
        y = drawSwitchRow(g, font, innerX, innerW, y, I18n.get("controlflex.tips.layer_enabled"),
                enabledDesc, layerSwitchWidget, layerEnabled, sMouseX, sMouseY);

        // The dropdown is laid out again every frame on the control rail, so it moves with the
        // card on resize and scroll.
        positionDropdown.setBounds(innerX + LABEL_W, y + 1, innerW - LABEL_W);
        positionDropdown.setItems(positionLabels(), allEnabled(TipsConfig.VALID_POSITIONS.size()));
        // indexOf yields -1 when the stored position is not in VALID_POSITIONS.
        positionDropdown.setSelected(TipsConfig.VALID_POSITIONS.indexOf(position));
        // While the layer popup is OFF the dropdown still draws but is set read-only.
        positionDropdown.setReadOnly(!on);
        drawRowLabel(g, font, innerX, y, I18n.get("controlflex.tips.layer_position"), on);
        positionDropdown.renderButton(g, sMouseX, sMouseY);
        y += ROW_H;

        g.text(font, I18n.get("controlflex.tips.layer_style"), innerX, y, rowLabelColor(on));
        y += font.lineHeight + 4;
        y = drawStyleGrid(g, font, innerX, innerW, y, sMouseX, sMouseY, on);

        // Readout like ×1.25; the 0.6 to 1.6 range matches the mapping in handleSliderClick.
        y = drawSliderRow(g, font, innerX, innerW, y, I18n.get("controlflex.tips.layer_scale"),
                "\u00d7" + String.format("%.2f", scale),
                scale, 0.6f, 1.6f, on, SliderKind.SCALE);
        // PLAIN has no background, so opacity is inert for it: the row dims, and while the card is
        // on the readout shows the no-background text instead of a percentage.
        boolean opacityActive = on && style != TipStyle.PLAIN;
        y = drawSliderRow(g, font, innerX, innerW, y, I18n.get("controlflex.tips.layer_opacity"),
                opacityActive ? Math.round(opacity * 100f) + "%"
                        : (on ? I18n.get("controlflex.tips.no_background") : Math.round(opacity * 100f) + "%"),
                opacity, 0f, 1f, opacityActive, SliderKind.OPACITY);

        // Delay row: label + Auto/Manual chips.
        g.text(font, I18n.get("controlflex.tips.layer_delay"), innerX, y + (ROW_H - font.lineHeight) / 2,
                rowLabelColor(on));
        // Chip positions are recorded as drawn because each chip's width depends on its label; the
        // Manual chip starts 4 pixels after the Auto chip.
        delayChipY = y;
        int chipX = innerX + LABEL_W;
        delayAutoChipX = chipX;
        delayAutoChipW = drawModeChip(g, font, chipX, y,
                I18n.get("controlflex.tips.layer_delay_mode.auto"), !manual, on, sMouseX, sMouseY);
        chipX += delayAutoChipW + 4;
        delayManualChipX = chipX;
        delayManualChipW = drawModeChip(g, font, chipX, y,
                I18n.get("controlflex.tips.layer_delay_mode.manual"), manual, on, sMouseX, sMouseY);
        y += ROW_H;

        // Auto shows a note banner, dimmed when the card is OFF; Manual shows the delay slider
        // with an empty label, since the chip row above carries it, then the description and, when
        // needed, the warning.
        if (!manual) {
            y = drawBanner(g, font, delayNoteX, delayNoteW, y, autoDelayNote(), on);
        } else {
            y = drawSliderRow(g, font, innerX, innerW, y, "", delayMs + "ms",
                    delayMs, 0f, 2000f, on, SliderKind.DELAY);
            // The description sits 2 pixels below the slider row; the cursor advances by its drawn
            // height plus 3.
            y += drawWrappedScaled(g, font, delayDesc, delayNoteX, y + 2, delayNoteW, SUB_COLOR) + 3;
            if (delayTooLow) {
                // The warning banner is drawn in its active colours regardless of the layer
                // switch.
                y = drawBanner(g, font, delayNoteX, delayNoteW, y, delayWarnText(), true);
            }
        }

        y += INNER;
        // Adds scroll back and subtracts the start offset so the measured height does not depend
        // on the current scroll; e.g. start 25, scroll 40 and final y 400 give 400 + 40 - 25 + 14
        // = 429.
        contentHeight = (y + scroll - (contentY + 5)) + CONTENT_BOTTOM_PAD;
        // Re-clamp with the fresh height, e.g. when a banner disappears and the page gets shorter.
        scroll = clampScrollValue(scroll);
    }

    /**
     * Tells drawSliderRow which row-top field to record for later hit tests.
     */
    private enum SliderKind {
        SCALE, OPACITY, DELAY
    }

    // ------------------------------------------------------------------
    // Timing helpers
    // ------------------------------------------------------------------

    private int tapThresholdMs() {
        // Tap threshold converted from ticks to milliseconds, or 500 ms when no binding registry
        // is available.
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        return registry != null ? BindingRegistry.ticksToMs(registry.getTapThresholdTicks()) : 500;
    }

    private String delayWarnText() {
        return I18n.get("controlflex.tips.layer_delay_warn", tapThresholdMs());
    }

    private int recommendedDelayMs() {
        // Both this and layerButtonsShared pass the current time to LayerSwitchDelay, so each
        // call, including those made during every render, evaluates afresh.
        return LayerSwitchDelay.recommendedMs(ControlFlex.getBindingRegistry(), tapThresholdMs(),
                System.currentTimeMillis());
    }

    private boolean layerButtonsShared() {
        return LayerSwitchDelay.layerButtonsShared(ControlFlex.getBindingRegistry(),
                System.currentTimeMillis());
    }

    private boolean manualDelay() {
        return "manual".equals(delayMode);
    }

    private String autoDelayNote() {
        return layerButtonsShared()
                ? I18n.get("controlflex.tips.layer_delay_auto",
                recommendedDelayMs(), tapThresholdMs())
                : I18n.get("controlflex.tips.layer_delay_auto_free");
    }

    /**
     * Label color for controls inside the layer card, switched on
     * {@code enabled} (the card dims when the layer popup is OFF).
     */
    private int rowLabelColor(boolean enabled) {
        return enabled ? 0xFFDDDDDD : DISABLED_TEXT;
    }

    /**
     * Draws a row label vertically centered on the
     * {@code (ROW_H - lineHeight) / 2} baseline the slider rows use.
     */
    private void drawRowLabel(GuiGraphicsExtractor g, Font font, int innerX, int rowY, String label,
                              boolean enabled) {
        g.text(font, label, innerX, rowY + (ROW_H - font.lineHeight) / 2, rowLabelColor(enabled));
    }

    // ------------------------------------------------------------------
    // Dropdown labels
    // ------------------------------------------------------------------

    private List<Boolean> allEnabled(int count) {
        // One TRUE per item, so every position in the dropdown is selectable.
        List<Boolean> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(Boolean.TRUE);
        return out;
    }

    private List<String> positionLabels() {
        // Labels follow VALID_POSITIONS order, so a dropdown index maps straight back through
        // VALID_POSITIONS.get.
        List<String> out = new ArrayList<>(TipsConfig.VALID_POSITIONS.size());
        for (String id : TipsConfig.VALID_POSITIONS) {
            out.add(I18n.get("controlflex.tips.position." + id));
        }
        return out;
    }

    private String layerName(String layerId) {
        String key = LayerSwitchTip.layerNameKey(layerId);
        // Falls back to the raw layer id when no name key exists.
        return key != null ? I18n.get(key) : layerId;
    }

    // ------------------------------------------------------------------
    // Banner (delay notes and the manual delay warning)
    // ------------------------------------------------------------------

    private int bannerHeight(Font font, int innerW, String text) {
        // Text wraps within the width minus padding on both sides; e.g. w 200 wraps at 192, and
        // two lines at a 7-pixel pitch (from a 9-pixel font line) give 14 + 8 = 22.
        return BANNER_PAD * 2 + wrappedScaledHeight(font, text, innerW - BANNER_PAD * 2);
    }

    /**
     * Draws a note panel: the solid warning version when {@code active}, or a
     * faint inert version with the same footprint when not. Returns the y
     * after the banner.
     */
    private int drawBanner(GuiGraphicsExtractor g, Font font, int x, int w, int y, String text, boolean active) {
        int h = bannerHeight(font, w, text);
        if (active) {
            g.fill(x, y, x + w, y + h, BANNER_BG);
            GuiHelper.drawRectBorder(g, x, y, w, h, BANNER_BORDER);
            drawWrappedScaled(g, font, text, x + BANNER_PAD, y + BANNER_PAD,
                    w - BANNER_PAD * 2, BANNER_TEXT);
        } else {
            g.fill(x, y, x + w, y + h, 0x40121212);   // faint, untinted note
            drawWrappedScaled(g, font, text, x + BANNER_PAD, y + BANNER_PAD,
                    w - BANNER_PAD * 2, DISABLED_TEXT);
        }
        // The returned y also includes an INNER gap below the banner.
        return y + h + INNER;
    }

    // ------------------------------------------------------------------
    // Switch rows
    // ------------------------------------------------------------------

    private int switchRowHeight(Font font, int innerW, String desc) {
        // The description wraps beside the switch, leaving SWITCH_W plus CTRL_GAP on the right,
        // never narrower than 20. Height is 4 + title line + 2 + wrapped description + 6; e.g.
        // line height 9 and two description lines of 7 give 35.
        int descW = Math.max(20, innerW - SWITCH_W - CTRL_GAP);
        return 4 + font.lineHeight + 2 + wrappedScaledHeight(font, desc, descW) + 6;
    }

    private int drawSwitchRow(GuiGraphicsExtractor g, Font font, int innerX, int innerW, int y,
                              String title, String desc, IOSwitchWidget widget, boolean value,
                              int sMouseX, int sMouseY) {
        g.text(font, title, innerX, y, 0xFFDDDDDD);
        int descW = Math.max(20, innerW - SWITCH_W - CTRL_GAP);
        drawWrappedScaled(g, font, desc, innerX, y + font.lineHeight + 2, descW, SUB_COLOR);
        // Position is set each frame before rendering: right-aligned in the row and 2 pixels below
        // its top.
        widget.setX(innerX + innerW - SWITCH_W);
        widget.setY(y + 2);
        widget.setOn(value);
        widget.render(g, sMouseX, sMouseY, 0f);
        // Advances by the same measure used for the card height, so the two cannot disagree.
        return y + switchRowHeight(font, innerW, desc);
    }

    // ------------------------------------------------------------------
    // Style grid (4 columns)
    // ------------------------------------------------------------------

    private int styleGridHeight() {
        // Fixed at two rows of cells with one gap between them.
        return STYLE_CELL_H * 2 + STYLE_CELL_GAP;  // two rows of cells
    }

    private int drawStyleGrid(GuiGraphicsExtractor g, Font font, int innerX, int innerW, int y,
                              int sMouseX, int sMouseY, boolean enabled) {
        TipStyle[] styles = TipStyle.values();
        styleGridX = innerX;
        styleGridY = y;
        // Four equal columns with three gaps; e.g. innerW 300 gives (300 - 12) / 4 = 72, with any
        // remainder left unused.
        styleCellW = (innerW - STYLE_CELL_GAP * (STYLE_COLS - 1)) / STYLE_COLS;
        String sampleText = layerName("shift1");
        for (int i = 0; i < styles.length; i++) {
            // Cell i sits at column i % 4 and row i / 4; e.g. i = 5 lands in column 1, row 1, at
            // innerX + 76 and y + 38 for 72-wide cells.
            int col = i % STYLE_COLS, row = i / STYLE_COLS;
            int cx = innerX + col * (styleCellW + STYLE_CELL_GAP);
            int cy = y + row * (STYLE_CELL_H + STYLE_CELL_GAP);
            boolean selected = styles[i] == style;
            // Hover only highlights while the card is enabled.
            boolean hovered = enabled && sMouseX >= cx && sMouseX < cx + styleCellW
                    && sMouseY >= cy && sMouseY < cy + STYLE_CELL_H;
            if (selected && enabled) {
                g.fill(cx, cy, cx + styleCellW, cy + STYLE_CELL_H, STYLE_SELECTED_BG);
                GuiHelper.drawRectBorder(g, cx, cy, styleCellW, STYLE_CELL_H, STYLE_SELECTED_BORDER);
            } else {
                GuiHelper.fillEntryCard(g, cx, cy, styleCellW, STYLE_CELL_H, hovered);
            }
            // Name label below swatch
            int nameH = Math.max(1, Math.round(font.lineHeight * SUB_SCALE));
            // Swatch preview
            int swatchY = cy + 2;
            // Swatch previews use the sample layer name and are skipped while the card is OFF,
            // leaving only the dimmed name.
            if (enabled) {
                LayerSwitchTipRenderer.renderSwatch(g, cx + 2, swatchY, styleCellW - 4,
                        STYLE_SWATCH_H, sampleText, "shift1", styles[i]);
            }
            String name = I18n.get("controlflex.tips.style." + styles[i].id());
            int nameColor = !enabled ? DISABLED_TEXT
                    : (selected ? 0xFFDDDDDD : SUB_COLOR);
            // The name is drawn below the swatch at cy + 24 and clipped to the cell width.
            drawScaledCentered(g, font, name, cx, cy + 2 + STYLE_SWATCH_H, styleCellW, nameH, nameColor);
        }
        return y + styleGridHeight();
    }

    // ------------------------------------------------------------------
    // Delay mode chips (Auto/Manual)
    // ------------------------------------------------------------------

    private boolean handleDelayModeClick(int mx, int my) {
        // Rejects anything outside the chip row first, and everything before the chips have been
        // drawn.
        if (delayChipY < 0 || my < delayChipY || my >= delayChipY + ROW_H) return false;
        if (delayAutoChipX >= 0 && mx >= delayAutoChipX && mx < delayAutoChipX + delayAutoChipW) {
            delayMode = "auto";
            // The mode is persisted on every Auto click, even when it is already Auto.
            TipsConfig.setLayerSwitchDelayMode(tm, delayMode);
            return true;
        }
        if (delayManualChipX >= 0 && mx >= delayManualChipX && mx < delayManualChipX + delayManualChipW) {
            if (!manualDelay()) {
                // switching Auto -> Manual: reload the stored delay (falling back
                // to the recommended value) and persist it once
                delayMs = TipsConfig.layerSwitchDelayMs(tm, recommendedDelayMs());
                TipsConfig.setLayerSwitchDelayMs(tm, delayMs);
            }
            delayMode = "manual";
            TipsConfig.setLayerSwitchDelayMode(tm, delayMode);
            return true;
        }
        return false;
    }

    private boolean handleStyleClick(int mx, int my) {
        // Nothing can be hit before the grid has been drawn.
        if (styleGridY < 0 || mx < styleGridX) return false;
        TipStyle[] styles = TipStyle.values();
        for (int i = 0; i < styles.length; i++) {
            int col = i % STYLE_COLS, row = i / STYLE_COLS;
            int cx = styleGridX + col * (styleCellW + STYLE_CELL_GAP);
            int cy = styleGridY + row * (STYLE_CELL_H + STYLE_CELL_GAP);
            // Same cell geometry as drawStyleGrid, built from the origin and width it recorded;
            // the first matching cell wins.
            if (mx >= cx && mx < cx + styleCellW && my >= cy && my < cy + STYLE_CELL_H) {
                style = styles[i];
                TipsConfig.setLayerSwitchStyle(tm, style.id());
                return true;
            }
        }
        return false;
    }

    /**
     * Text-sized mode chip with inline padding instead of uniform-width
     * segments. Returns the rendered width so call sites can lay out the
     * next chip.
     */
    private int drawModeChip(GuiGraphicsExtractor g, Font font, int x, int y, String label,
                             boolean selected, boolean enabled, int sMouseX, int sMouseY) {
        // The chip is the label plus 8 pixels of padding on each side, 14 tall and inset 2 from
        // the row top, so it sits centred in the 18-pixel row.
        int w = font.width(label) + 16;
        int h = 14;
        int yy = y + 2;
        boolean hovered = enabled && sMouseX >= x && sMouseX < x + w
                && sMouseY >= yy && sMouseY < yy + h;
        if (selected && enabled) {
            g.fill(x, yy, x + w, yy + h, STYLE_SELECTED_BG);
            GuiHelper.drawRectBorder(g, x, yy, w, h, STYLE_SELECTED_BORDER);
        } else {
            GuiHelper.fillEntryCard(g, x, yy, w, h, hovered);
        }
        g.centeredText(font, label, x + w / 2, yy + (h - 8) / 2,
                enabled ? (selected ? 0xFFDDDDDD : SUB_COLOR) : DISABLED_TEXT);
        return w;
    }

    // ------------------------------------------------------------------
    // Slider helpers
    // ------------------------------------------------------------------

    /**
     * Draws a labelled slider row at fixed rails: label column on the left,
     * and the value readout right-aligned inside the row's right edge.
     */
    private int drawSliderRow(GuiGraphicsExtractor g, Font font, int innerX, int innerW, int y,
                              String label, String valueText, float value, float min, float max,
                              boolean enabled, SliderKind kind) {
        g.text(font, label, innerX, y + (ROW_H - font.lineHeight) / 2, rowLabelColor(enabled));
        int sliderY = y + 3;  // centre the 12px track in the 18px row
        GuiHelper.drawSlider(g, sliderX, sliderY, sliderW, value, min, max, !enabled);
        int valueColor = enabled ? 0xFFCCCCCC : DISABLED_TEXT;
        // The value readout is right-aligned against the card's inner edge.
        int valueX = innerX + innerW - font.width(valueText);
        g.text(font, valueText, valueX, y + (ROW_H - font.lineHeight) / 2, valueColor);
        // Records this row's top so hitSlider tests the track exactly where it was drawn here.
        switch (kind) {
            case SCALE -> sliderScaleY = y;
            case OPACITY -> sliderOpacityY = y;
            case DELAY -> sliderDelayY = y;
        }
        return y + ROW_H;
    }

    private void handleSliderClick(int mx, int my) {
        if (hitSlider(mx, my, sliderScaleY)) {
            // Maps the ratio along the track into 0.6 to 1.6, snapped to 0.05; e.g. a ratio of 0.5
            // gives 0.6 + 0.5 = 1.1.
            float pct = GuiHelper.horizontalSliderRatio(mx, sliderX, sliderW);
            scale = quantize(0.6f + pct * (1.6f - 0.6f), 0.6f, 1.6f, 0.05f);
            TipsConfig.setLayerSwitchScale(tm, scale);
        }
        // Opacity only responds when the style draws a background, matching the dimmed row.
        if (style != TipStyle.PLAIN && hitSlider(mx, my, sliderOpacityY)) {
            float pct = GuiHelper.horizontalSliderRatio(mx, sliderX, sliderW);
            opacity = quantize(pct, 0f, 1f, 0.05f);
            TipsConfig.setLayerSwitchOpacity(tm, opacity);
        }
        // manualDelay() guards the delay track because sliderDelayY keeps its last value after
        // switching back to Auto, when the row is no longer drawn.
        if (manualDelay() && hitSlider(mx, my, sliderDelayY)) {
            float pct = GuiHelper.horizontalSliderRatio(mx, sliderX, sliderW);
            // Ratio times 2000 ms, rounded to the nearest 10 ms and clamped; e.g. a ratio of
            // 0.4173 gives 835 ms, then 83.5 rounds to 84, so 840 ms.
            int ms = Math.round(0f + pct * 2000f);
            ms = Math.round(ms / (float) DELAY_STEP_MS) * DELAY_STEP_MS;
            delayMs = Math.max(0, Math.min(2000, ms));
            TipsConfig.setLayerSwitchDelayMs(tm, delayMs);
        }
    }

    private boolean hitSlider(int mx, int my, int rowY) {
        if (rowY < 0) return false;
        // Tests the 12-pixel track band starting 3 pixels below the row top, matching where
        // drawSliderRow drew it.
        return GuiHelper.isHorizontalSliderHit(mx, my, rowY + 3, sliderX, sliderW, SLIDER_H);
    }

    private static float quantize(float v, float min, float max, float step) {
        // Rounds to the nearest step, then clamps; e.g. 0.93 with step 0.05 is 18.6 steps, rounded
        // to 19, giving 0.95.
        float snapped = Math.round(v / step) * step;
        return Math.max(min, Math.min(max, snapped));
    }

    // ------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------

    @Override
    protected boolean onClickContent(double sx, double sy, int button) {
        if (button != 1) return false;
        int mx = (int) sx, my = (int) sy;
        // The dropdown is offered the click before anything else; the position changes only for a
        // selection within VALID_POSITIONS.
        if (positionDropdown.mouseClicked(mx, my)) {
            int selected = positionDropdown.selected();
            if (selected >= 0 && selected < TipsConfig.VALID_POSITIONS.size()) {
                position = TipsConfig.VALID_POSITIONS.get(selected);
                TipsConfig.setLayerSwitchPosition(tm, position);
            }
            return true;
        }
        // Widgets handle their own clicks
        MouseButtonEvent click = new MouseButtonEvent(sx, sy, new MouseButtonInfo(button, 0));
        // The layer switch is tested before the OFF check below, so the card can be turned back
        // on.
        if (layerSwitchWidget.mouseClicked(click, false)) return true;
        if (shortSwitch.mouseClicked(click, false)) return true;
        if (blockedSwitch.mouseClicked(click, false)) return true;

        // Rows inside the layer card ignore clicks while the popup is OFF.
        if (!layerEnabled) return false;

        if (handleDelayModeClick(mx, my)) return true;
        // Style and slider handlers both run in turn; their results do not change the return
        // value, so these clicks report false.
        handleStyleClick(mx, my);
        handleSliderClick(mx, my);
        return false;
    }

    @Override
    protected boolean onDragContent(double sx, double sy, int button, double dragX, double dragY) {
        // Dragging re-runs the slider hit test at each pointer position, so a held slider updates
        // while the pointer stays on its track.
        if (button == 1 && layerEnabled) {
            handleSliderClick((int) sx, (int) sy);
            return false;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        computeScale();
        // Let the position dropdown consume the scroll first.
        if (positionDropdown != null && positionDropdown.mouseScrolled(verticalScroll)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
    }

    @Override
    protected boolean onScrollContent(double sx, double sy, double delta) {
        // Scrolling the page closes any open menu.
        closeMenus();
        // Each unit of wheel delta moves 12 pixels, rounded; e.g. delta 1 lowers scroll by 12,
        // toward the top.
        scroll = clampScrollValue(scroll - (int) Math.round(delta * 12));
        return true;
    }

    /** ESC closes an open menu popup instead of closing the whole screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE && closeMenus()) {
            return true;
        }
        return super.keyPressed(event);
    }

    /** Closes any open popup menu. Returns true when one was open. */
    private boolean closeMenus() {
        boolean closed = false;
        // The position dropdown is the only popup menu this screen holds.
        if (positionDropdown != null && positionDropdown.isOpen()) {
            positionDropdown.close();
            closed = true;
        }
        return closed;
    }

    @Override
    protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        if (positionDropdown != null) {
            // The menu is drawn in this overlay pass with the full scaled screen size, separately
            // from the card rendering.
            positionDropdown.renderMenu(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }
    }

    private int clampScrollValue(int v) {
        // The largest scroll shows the bottom of the content; e.g. content 500 in a 300-high area
        // allows 0 to 200, and content shorter than the area allows only 0.
        int max = Math.max(0, contentHeight - contentH);
        return Math.max(0, Math.min(v, max));
    }

    // ------------------------------------------------------------------
    // Toggle helpers
    // ------------------------------------------------------------------

    private void togglePauseShort() {
        // Each toggle flips the cached flag, syncs the switch and persists the new value
        // immediately.
        pauseHintShort = !pauseHintShort;
        shortSwitch.setOn(pauseHintShort);
        TipsConfig.setPauseHintShort(tm, pauseHintShort);
    }

    private void togglePauseBlocked() {
        pauseHintBlocked = !pauseHintBlocked;
        blockedSwitch.setOn(pauseHintBlocked);
        TipsConfig.setPauseHintBlocked(tm, pauseHintBlocked);
    }

    private void toggleLayerEnabled() {
        layerEnabled = !layerEnabled;
        layerSwitchWidget.setOn(layerEnabled);
        TipsConfig.setLayerSwitchEnabled(tm, layerEnabled);
        // The card is dimmed and inert while OFF; drop any open popup with it.
        if (!layerEnabled) closeMenus();
    }

    // ------------------------------------------------------------------
    // Text helpers
    // ------------------------------------------------------------------

    /**
     * Draws supplementary/description text at a smaller scale (SUB_SCALE), wrapping
     * within maxW pixels. Every wrapped line uses the scaled line height as its
     * pitch, so multi-line text can never overlap. Returns drawn height.
     */
    private int drawWrappedScaled(GuiGraphicsExtractor g, Font font, String text, int x, int y, int maxW, int color) {
        // Wraps at the unscaled width that fits maxW after scaling; e.g. maxW 100 wraps at 125,
        // and a 9-pixel line height gives a 7-pixel pitch.
        int logical = Math.max(1, (int) Math.floor(maxW / SUB_SCALE));
        List<String> lines = LockChrome.wrapPlain(text, logical, font::width);
        int lineH = Math.max(1, Math.round(font.lineHeight * SUB_SCALE));
        int yy = y;
        for (String line : lines) {
            // Each line gets its own push, translate, scale and pop, so the scale never carries
            // into later drawing.
            g.pose().pushMatrix();
            g.pose().translate(x, yy);
            g.pose().scale(SUB_SCALE, SUB_SCALE);
            g.text(font, line, 0, 0, color);
            g.pose().popMatrix();
            yy += lineH;
        }
        return yy - y;
    }

    /**
     * Physical height {@link #drawWrappedScaled} would draw for {@code text} at
     * {@code maxW}. Measures the same wrapped lines and pitch, so footprint
     * calculations can never drift from the render path.
     */
    private int wrappedScaledHeight(Font font, String text, int maxW) {
        int logical = Math.max(1, (int) Math.floor(maxW / SUB_SCALE));
        // Counts at least one line, so even empty text reserves one pitch.
        int lines = Math.max(1, LockChrome.wrapPlain(text, logical, font::width).size());
        return lines * Math.max(1, Math.round(font.lineHeight * SUB_SCALE));
    }

    /** Draws text centered in a cell at SUB_SCALE (used for style grid names). */
    private static void drawScaledCentered(GuiGraphicsExtractor g, Font font, String text, int x, int y, int w, int h, int color) {
        // Clips at the unscaled width that fits w after scaling, then centres by the scaled width;
        // e.g. w 72 clips at 90, and text 60 wide draws 48 wide, offset by 12.
        int maxW = Math.max(1, (int) Math.floor(w / SUB_SCALE));
        String clipped = font.plainSubstrByWidth(text, maxW);
        int drawnW = Math.round(font.width(clipped) * SUB_SCALE);
        g.pose().pushMatrix();
        g.pose().translate(x + (w - drawnW) / 2f, y);
        g.pose().scale(SUB_SCALE, SUB_SCALE);
        g.text(font, clipped, 0, 0, color);
        g.pose().popMatrix();
    }
}
