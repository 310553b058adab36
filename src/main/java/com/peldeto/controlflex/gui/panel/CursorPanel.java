/*
 * Builds and drives a cursor settings page that stacks three cards (cursor style and scale, cursor
 * speed with optional speed tiers, slot snapping) in one vertically scrolling column. onActivated
 * loads the panel's copy of each setting from the cursor controller and then from the template
 * manager's client config. Each render pass first resets, then re-records, the screen positions of
 * every clickable control in fields that the mouse handlers read, so a control that was not drawn
 * in the last frame cannot be hit. Every edit updates the panel's copy, pushes it to the cursor
 * controller when one exists, and saves it through the template manager when one exists.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;
import com.peldeto.controlflex.input.CursorController;
import com.peldeto.controlflex.input.CursorTierModel;
import com.peldeto.controlflex.input.TierBands;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

/**
 * Cursor panel — single scrolling page: cursor style + scale, segmented speed card, slot snap.
 */
public class CursorPanel extends AbstractPanel {

    /**
     * Layout sizes in GUI pixels shared by the render and height methods; the card height methods
     * add up the same gaps as the render methods, so changing one of these affects both
     * consistently.
     */
    private static final int CARD_MARGIN = 8;
    private static final int CARD_GAP = 6;
    private static final int INNER = 8;
    private static final int TRAILING_PAD = 8;
    private static final int SWITCH_W = 36;
    private static final int CYCLE_ARROW_W = 14;
    private static final int CYCLE_ARROW_H = 12;
    private static final int CYCLE_ROW_H = 16;
    private static final int DESC_GAP = 8;
    private static final int CTRL_GAP = 8;
    private static final int SLIDER_ROW_H = 16;
    private static final int SLIDER_STACK_GAP = 6;
    private static final int TIER_BAR_H = 18;
    private static final int SLIDER_H = 12;
    private static final int SLIDER_COL_GAP = 8;
    private static final int SECTION_TITLE = 0xFF55AAFF;
    private static final int TITLE_WHITE = 0xFFDDDDDD;
    private static final int VALUE_COLOR = 0xFFCCCCCC;
    private static final int TEXT_DISABLED = 0xFF666666;
    private static final int SWITCH_H = 18;

    /**
     * Panel-side copies of the slot snap settings; onActivated overwrites these defaults, and each
     * toggle or slider edit saves all three together through applySnapSettings.
     */
    private boolean slotSnapEnabled = true;
    private boolean slotSnapCarryOnly = false;
    private int slotSnapDist = 12;
    private final IOSwitchWidget snapSwitchWidget = new IOSwitchWidget(0, 0, false);
    private final IOSwitchWidget snapCarrySwitchWidget = new IOSwitchWidget(0, 0, false);

    /**
     * Fixed cursor speed; it is only editable while tiers are off, and the slider maps it onto the
     * range 2 to 20.
     */
    private int cursorSpeed = 8;
    private boolean cursorTiersEnabled = true;
    /**
     * Holds the three tier split points; tierRange reads its boundaries as fractions and
     * splitPercent returns them as whole percents.
     */
    private TierBands cursorTierBands = TierBands.defaults();
    private int[] cursorTierSpeeds = {2, 5, 8, 20};
    private final IOSwitchWidget tiersSwitchWidget = new IOSwitchWidget(0, 0, false);

    /**
     * Translation keys for the four tiers in index order 0 to 3, matching the order of
     * cursorTierSpeeds and the tier rows.
     */
    private static final String[] TIER_I18N = {
        "controlflex.other.cursor_tier_slow",
        "controlflex.other.cursor_tier_medium",
        "controlflex.other.cursor_tier_fast",
        "controlflex.other.cursor_tier_full"
    };

    /**
     * The current style id and its index into CURSOR_STYLES must stay in step; cycleStyle and
     * onActivated update both together.
     */
    private String cursorStyle = "bedrock";
    /**
     * The default index points at "bedrock" in either array layout: position 1 when "system" is
     * listed first, position 0 otherwise.
     */
    private int cursorStyleIndex = CursorController.isSystemCursorSupported() ? 1 : 0;
    /**
     * The two arrays are built from the same support check so that an index into one always
     * selects the matching entry in the other.
     */
    private static final String[] CURSOR_STYLES = buildCursorStyles();
    private static final String[] CURSOR_STYLE_I18N = buildCursorStyleI18n();

    private static String[] buildCursorStyles() {
        if (CursorController.isSystemCursorSupported()) {
            return new String[]{"system", "bedrock", "hand"};
        }
        return new String[]{"bedrock", "hand"};
    }

    private static String[] buildCursorStyleI18n() {
        if (CursorController.isSystemCursorSupported()) {
            return new String[]{
                "controlflex.other.cursor_style_system",
                "controlflex.other.cursor_style_bedrock",
                "controlflex.other.cursor_style_hand"
            };
        }
        return new String[]{
            "controlflex.other.cursor_style_bedrock",
            "controlflex.other.cursor_style_hand"
        };
    }
    /**
     * Cursor scale between 0.1 and 1.0, kept in steps of 0.05 by handleSliderClick.
     */
    private float cursorScale = 0.8f;

    /**
     * Left edges of the previous and next style arrows and their shared top, recorded by
     * renderStyleCycle; -1 means the arrows were not drawn.
     */
    private int stylePrevX = -1, styleNextX = -1, styleBtnY = -1;

    /**
     * Each slider keeps its bar x, bar width and row top from the last frame; a row top of -1
     * means the slider is hidden and will not react to input.
     */
    private int scaleBarX, scaleBarW, scaleRowY = -1;
    private int speedBarX, speedBarW, speedRowY = -1;
    private int tierBarX, tierBarW;
    private int splitBarX, splitBarW, splitBarY = -1;
    /**
     * Zero-based index of the split handle being dragged, or -1 when no split drag is in progress;
     * updateSplit converts it to the one-based split number.
     */
    private int draggingSplit = -1;
    /**
     * Row tops of the four tier speed sliders, set only when tiers are enabled and reset to -1 at
     * the start of each frame.
     */
    private final int[] tierRowY = new int[4];

    private int snapBarX, snapBarW, snapRowY = -1;

    public CursorPanel(SettingsScreen parent) {
        super(parent);
    }

    /**
     * Controller values are read first, and any template manager values then replace the snap,
     * speed and tier settings; style and scale come from the controller only. If the controller's
     * style id is not in CURSOR_STYLES, the previous index is kept.
     */
    @Override
    public void onActivated() {
        CursorController cc = ControlFlex.getCursorController();
        if (cc != null) {
            slotSnapEnabled = cc.isSlotSnapEnabled();
            slotSnapCarryOnly = cc.isSlotSnapCarryOnly();
            slotSnapDist = cc.getSlotSnapDist();
            cursorSpeed = cc.getCursorSpeed();
            cursorTiersEnabled = cc.isCursorTiersEnabled();
            cursorTierSpeeds = cc.getCursorTierSpeeds();
            cursorTierBands = cc.getCursorTierBands();
            cursorStyle = cc.getCursorStyle();
            cursorScale = cc.getCursorScale();
            for (int i = 0; i < CURSOR_STYLES.length; i++) {
                if (CURSOR_STYLES[i].equals(cursorStyle)) {
                    cursorStyleIndex = i;
                    break;
                }
            }
        }
        // Tier speeds pass through CursorTierModel.normalizeSpeeds and splits through
        // TierBands.of, so stored values are rebuilt by those helpers rather than used directly.
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm != null) {
            slotSnapEnabled = tm.getClientConfigBoolean("slotSnap", "enable", true);
            slotSnapCarryOnly = tm.getClientConfigBoolean("slotSnap", "carryOnly", false);
            slotSnapDist = tm.getClientConfigInt("slotSnap", "distance", 12);
            cursorSpeed = tm.getClientConfigInt("cursorSpeed", 8);
            cursorTiersEnabled = tm.getClientConfigBoolean("cursorTiers", "enable", true);
            cursorTierSpeeds = CursorTierModel.normalizeSpeeds(
                tm.getClientConfigInt("cursorTiers", "slow", 2),
                tm.getClientConfigInt("cursorTiers", "medium", 5),
                tm.getClientConfigInt("cursorTiers", "fast", 8),
                tm.getClientConfigInt("cursorTiers", "full", 20));
            cursorTierBands = TierBands.of(
                tm.getClientConfigInt("cursorTiers", "split1", 32),
                tm.getClientConfigInt("cursorTiers", "split2", 63),
                tm.getClientConfigInt("cursorTiers", "split3", 95));
        }
        // The switches call back into this panel's toggle methods, and their shown state is set
        // from the freshly loaded values; the carry-only switch is only active while snapping is
        // on.
        tiersSwitchWidget.setExternalToggleHandler(this::toggleCursorTiers);
        tiersSwitchWidget.setOn(cursorTiersEnabled);
        snapSwitchWidget.setExternalToggleHandler(this::toggleSlotSnap);
        snapCarrySwitchWidget.setExternalToggleHandler(this::toggleSlotSnapCarryOnly);
        snapSwitchWidget.setOn(slotSnapEnabled);
        snapCarrySwitchWidget.setOn(slotSnapCarryOnly);
        snapCarrySwitchWidget.active = slotSnapEnabled;
        resetScroll();
    }

    /**
     * Lays out the cards top to bottom, each starting CARD_GAP below the previous one, and feeds
     * the final bottom edge to the scroll clamp so scrolling stops at the end of the content.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int cardX = x + CARD_MARGIN;
        int cardW = w - CARD_MARGIN * 2;
        int innerX = cardX + INNER;
        int innerW = cardW - INNER * 2;
        // Content starts 5 pixels below the panel top and moves up by the current scroll offset.
        int lineY = y + 5 - panelScrollY;
        // Clearing every hit region here means that controls skipped this frame, such as tier rows
        // while tiers are off, keep -1 and are ignored by the mouse handlers.
        styleBtnY = -1;
        styleNextX = -1;
        stylePrevX = -1;
        scaleRowY = -1;
        speedRowY = -1;
        snapRowY = -1;
        splitBarY = -1;
        for (int i = 0; i < tierRowY.length; i++) {
            tierRowY[i] = -1;
        }

        int styleH = styleCardHeight(font);
        renderStyleCard(g, font, cardX, cardW, innerX, innerW, lineY, styleH);
        lineY += styleH + CARD_GAP;

        int speedH = speedCardHeight(font, innerW);
        renderSpeedCard(g, font, cardX, cardW, innerX, innerW, lineY, speedH, mouseX, mouseY);
        lineY += speedH + CARD_GAP;

        int snapH = snapCardHeight(font, innerW);
        renderSnapCard(g, font, cardX, cardW, innerX, innerW, lineY, snapH, mouseX, mouseY);
        lineY += snapH;

        // lineY is now the bottom of the last card, which the scroll clamp uses as the content
        // extent.
        clampPanelScrollToContent(lineY, 5);
    }

    /**
     * Draws the title with the style cycle control right-aligned on the same row, then the scale
     * label, value and slider on the next row, recording the slider's hit region.
     */
    private void renderStyleCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int innerX, int innerW,
                                 int y, int cardH) {
        GuiHelper.fillEntryCard(g, cardX, y, cardW, cardH, false);
        int cy = y + INNER;
        int rowH = Math.max(font.lineHeight, CYCLE_ROW_H);
        g.text(font, I18n.get("controlflex.other.cursor_style_title"), innerX, cy + (rowH - font.lineHeight) / 2, SECTION_TITLE);
        int cycleW = styleCycleWidth(font);
        int cycleLeft = innerX + innerW - cycleW;
        renderStyleCycle(g, font, cycleLeft, innerX + innerW, cy);
        cy += rowH + DESC_GAP;

        String label = I18n.get("controlflex.other.cursor_scale");
        String value = String.format("%.2f", cursorScale);
        // Room is reserved for the label plus a four-character "0.00" value, so the bar start does
        // not shift as the value text changes.
        scaleBarX = innerX + font.width(label) + CTRL_GAP + font.width("0.00") + CTRL_GAP;
        scaleBarW = Math.max(8, innerX + innerW - scaleBarX);
        scaleRowY = cy;
        drawLabelValue(g, font, innerX, cy, label, value);
        // The scale slider is drawn disabled for the "system" style, and handleSliderClick ignores
        // clicks on it in the same case.
        GuiHelper.drawSlider(g, scaleBarX, cy, scaleBarW, cursorScale, 0.1f, 1.0f, "system".equals(cursorStyle));
    }

    /**
     * Draws the speed title, the fixed speed row, the tier switch and description, and, only when
     * tiers are on, the split bar, four bounded tier sliders and a closing hint; the row order
     * here must match speedCardHeight.
     */
    private void renderSpeedCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int innerX, int innerW,
                                 int y, int cardH, int mx, int my) {
        GuiHelper.fillEntryCard(g, cardX, y, cardW, cardH, false);
        int cy = y + INNER;
        int rowH = Math.max(font.lineHeight, SWITCH_H);
        int barX = speedSliderX(font, innerX);
        int barW = Math.max(8, innerX + innerW - barX);

        g.text(font, I18n.get("controlflex.other.cursor_speed"), innerX, cy, SECTION_TITLE);
        cy += font.lineHeight + DESC_GAP;

        String fixedLabel = I18n.get("controlflex.other.cursor_speed_fixed");
        String fixedValue = String.valueOf(cursorSpeed);
        // The fixed speed row is always drawn but greyed out while tiers are on; its hit region is
        // recorded only when tiers are off.
        int fixedColor = cursorTiersEnabled ? TEXT_DISABLED : VALUE_COLOR;
        int fixedTextY = cy + (SLIDER_ROW_H - font.lineHeight) / 2;
        g.text(font, fixedLabel, innerX, fixedTextY, fixedColor);
        g.text(font, fixedValue, barX - CTRL_GAP - font.width(fixedValue), fixedTextY, fixedColor);
        GuiHelper.drawSlider(g, barX, cy, barW, cursorSpeed, 2f, 20f, cursorTiersEnabled);
        if (!cursorTiersEnabled) {
            speedBarX = barX;
            speedBarW = barW;
            speedRowY = cy;
        }
        cy += SLIDER_ROW_H + SLIDER_STACK_GAP;

        g.text(font, I18n.get("controlflex.other.cursor_tiers_switch"), innerX, cy + (rowH - font.lineHeight) / 2, TITLE_WHITE);
        drawSwitch(g, tiersSwitchWidget, cardX + cardW, cy, rowH, cursorTiersEnabled, mx, my);
        cy += rowH + DESC_GAP;

        cy += drawWrappedScaled(g, font, tiersDesc(), innerX, cy, innerW, 0xFF666688);
        cy += DESC_GAP;

        // All tier controls and their hit regions exist only in this branch, so with tiers off
        // both hitSplitBar and the tier slider checks fail.
        if (cursorTiersEnabled) {
            splitBarX = innerX;
            splitBarW = innerW;
            splitBarY = cy;
            GuiHelper.drawTierSplitBar(g, splitBarX, splitBarY, splitBarW, tierSplits());
            cy += TIER_BAR_H;

            tierBarX = barX;
            tierBarW = barW;
            for (int i = 0; i < 4; i++) {
                tierRowY[i] = cy;
                int textY = cy + (SLIDER_ROW_H - font.lineHeight) / 2;
                g.text(font, tierLabel(i), innerX, textY, GuiHelper.TIER_SEGMENT_COLORS[i]);
                String value = String.valueOf(cursorTierSpeeds[i]);
                g.text(font, value, barX - CTRL_GAP - font.width(value), textY, VALUE_COLOR);
                // Each tier slider is bounded by its neighbours' speeds, with 1 below the first
                // tier and 50 above the last; with speeds {2,5,8,20}, tier 1 is bounded by 2 and
                // 8.
                int lower = i == 0 ? 1 : cursorTierSpeeds[i - 1];
                int upper = i == 3 ? 50 : cursorTierSpeeds[i + 1];
                GuiHelper.drawBoundedSlider(g, barX, cy, barW, cursorTierSpeeds[i],
                    1f, 50f,
                    lower, upper, GuiHelper.TIER_SEGMENT_COLORS[i], VALUE_COLOR);
                cy += SLIDER_ROW_H + SLIDER_STACK_GAP;
            }
            cy += drawWrappedScaled(g, font, fullTierHint(), innerX, cy, innerW, 0xFF666688);
        }
    }

    /**
     * Uses the widest of the fixed speed label and the four tier labels, plus two digits of value
     * width, so all five speed sliders share one left edge.
     */
    private int speedSliderX(Font font, int innerX) {
        int labelW = font.width(I18n.get("controlflex.other.cursor_speed_fixed"));
        for (int i = 0; i < 4; i++) {
            labelW = Math.max(labelW, font.width(tierLabel(i)));
        }
        return innerX + labelW + CTRL_GAP + font.width("00") + CTRL_GAP;
    }

    /**
     * Builds the tier name followed by its percent range from tierRange in parentheses.
     */
    private String tierLabel(int tier) {
        return I18n.get(TIER_I18N[tier]) + " (" + tierRange(tier) + ")";
    }

    /**
     * Draws the snap switch row, its wrapped description, the distance slider and the carry-only
     * switch row in that order, matching snapCardHeight.
     */
    private void renderSnapCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int innerX, int innerW,
                                int y, int cardH, int mx, int my) {
        GuiHelper.fillEntryCard(g, cardX, y, cardW, cardH, false);
        int cy = y + INNER;
        int rowH = Math.max(font.lineHeight, SWITCH_H);
        g.text(font, I18n.get("controlflex.other.snap_switch"), innerX, cy + (rowH - font.lineHeight) / 2, SECTION_TITLE);
        drawSwitch(g, snapSwitchWidget, cardX + cardW, cy, rowH, slotSnapEnabled, mx, my);
        cy += rowH + DESC_GAP;

        cy += drawWrappedScaled(g, font, I18n.get("controlflex.other.snap_desc"), innerX, cy, innerW, 0xFF666688);
        cy += DESC_GAP;

        String label = I18n.get("controlflex.other.snap_dist");
        snapBarX = innerX + font.width(label) + CTRL_GAP + font.width("00") + CTRL_GAP;
        snapBarW = Math.max(8, innerX + innerW - snapBarX);
        snapRowY = cy;
        drawLabelValue(g, font, innerX, cy, label, String.valueOf(slotSnapDist));
        GuiHelper.drawSlider(g, snapBarX, cy, snapBarW, slotSnapDist, 1f, 80f, !slotSnapEnabled);
        cy += SLIDER_ROW_H + SLIDER_STACK_GAP;

        g.text(font, I18n.get("controlflex.other.snap_carry_switch"), innerX, cy + (rowH - font.lineHeight) / 2,
            slotSnapEnabled ? TITLE_WHITE : TEXT_DISABLED);
        // Refreshed every frame so the carry-only switch's active state follows slotSnapEnabled
        // even if the flag changed elsewhere.
        snapCarrySwitchWidget.active = slotSnapEnabled;
        drawSwitch(g, snapCarrySwitchWidget, cardX + cardW, cy, rowH, slotSnapCarryOnly, mx, my);
    }

    /**
     * Places the switch TRAILING_PAD from the card's right edge, centres it vertically in the row,
     * syncs its on state and renders it.
     */
    private void drawSwitch(GuiGraphicsExtractor g, IOSwitchWidget widget, int cardRight, int rowY, int rowH,
                            boolean on, int mx, int my) {
        widget.setX(cardRight - TRAILING_PAD - SWITCH_W);
        widget.setY(rowY + (rowH - SWITCH_H) / 2);
        widget.setOn(on);
        widget.render(g, mx, my, 0f);
    }

    private void drawLabelValue(GuiGraphicsExtractor g, Font font, int innerX, int rowY, String label, String value) {
        int textY = rowY + (SLIDER_ROW_H - font.lineHeight) / 2;
        g.text(font, label, innerX, textY, VALUE_COLOR);
        g.text(font, value, innerX + font.width(label) + CTRL_GAP, textY, VALUE_COLOR);
    }

    /**
     * The name area spans from 4 pixels after the previous arrow to 4 pixels before the next
     * arrow, and the localized style name is centred in it; the arrow positions are saved for
     * click tests.
     */
    private void renderStyleCycle(GuiGraphicsExtractor g, Font font, int cycleLeft, int cycleRight, int rowY) {
        int btnY = rowY + (CYCLE_ROW_H - CYCLE_ARROW_H) / 2;
        int prevX = cycleLeft;
        int nextX = cycleRight - CYCLE_ARROW_W;
        int nameX = prevX + CYCLE_ARROW_W + 4;
        // Given the width from styleCycleWidth, this comes to the widest style name plus 8, so the
        // centred name never overlaps an arrow.
        int nameW = Math.max(8, nextX - nameX - 4);

        g.fill(prevX, btnY, prevX + CYCLE_ARROW_W, btnY + CYCLE_ARROW_H, 0xFF444444);
        g.text(font, "<", prevX + 3, btnY + 1, 0xFFCCCCCC);
        String styleName = I18n.get(CURSOR_STYLE_I18N[cursorStyleIndex]);
        int textW = font.width(styleName);
        g.text(font, styleName, nameX + (nameW - textW) / 2, btnY + 1, 0xFFFFFFFF);
        g.fill(nextX, btnY, nextX + CYCLE_ARROW_W, btnY + CYCLE_ARROW_H, 0xFF444444);
        g.text(font, ">", nextX + 3, btnY + 1, 0xFFCCCCCC);

        stylePrevX = prevX;
        styleNextX = nextX;
        styleBtnY = btnY;
    }

    /**
     * Sizes the cycle control from the widest localized style name, so its width does not change
     * as the selected style changes.
     */
    private int styleCycleWidth(Font font) {
        int maxLabel = 0;
        for (String key : CURSOR_STYLE_I18N) {
            maxLabel = Math.max(maxLabel, font.width(I18n.get(key)));
        }
        return CYCLE_ARROW_W + 4 + maxLabel + 8 + 4 + CYCLE_ARROW_W;
    }

    /**
     * Padding, title row, gap and scale row, the same steps renderStyleCard advances through.
     */
    private int styleCardHeight(Font font) {
        int rowH = Math.max(font.lineHeight, CYCLE_ROW_H);
        return INNER + rowH + DESC_GAP + SLIDER_ROW_H + INNER;
    }

    /**
     * Mirrors renderSpeedCard row by row, adding the split bar, four slider rows and hint only
     * when tiers are on, so the card grows and shrinks with the tier switch.
     */
    private int speedCardHeight(Font font, int innerW) {
        int rowH = Math.max(font.lineHeight, SWITCH_H);
        int height = INNER
            + font.lineHeight + DESC_GAP
            + SLIDER_ROW_H + SLIDER_STACK_GAP
            + rowH + DESC_GAP
            + wrappedScaledHeight(font, tiersDesc(), innerW) + DESC_GAP;
        if (cursorTiersEnabled) {
            height += TIER_BAR_H
                + (SLIDER_ROW_H + SLIDER_STACK_GAP) * 4
                + wrappedScaledHeight(font, fullTierHint(), innerW);
        }
        return height + INNER;
    }

    /**
     * Padding, switch row, wrapped description with gaps, distance slider row and carry-only row,
     * following renderSnapCard.
     */
    private int snapCardHeight(Font font, int innerW) {
        int rowH = Math.max(font.lineHeight, SWITCH_H);
        return INNER + rowH + DESC_GAP + wrappedScaledHeight(font, I18n.get("controlflex.other.snap_desc"), innerW) + DESC_GAP
            + SLIDER_ROW_H + SLIDER_STACK_GAP + rowH + INNER;
    }

    /**
     * Converts the tier's lower and upper boundary fractions to rounded percents; a boundary of
     * 0.32 becomes 32.
     */
    private String tierRange(int tier) {
        int from = Math.round(100f * cursorTierBands.boundary(tier));
        int to = Math.round(100f * cursorTierBands.boundary(tier + 1));
        return from + "–" + to + "%";
    }

    /**
     * Shows a separate text when tiers are off; otherwise the text receives the third split's
     * percent as a format argument.
     */
    private String tiersDesc() {
        if (!cursorTiersEnabled) {
            return I18n.get("controlflex.other.cursor_tiers_desc_off");
        }
        return I18n.get("controlflex.other.cursor_tiers_desc", cursorTierBands.splitPercent(3));
    }

    private String fullTierHint() {
        return I18n.get("controlflex.other.cursor_full_tier_hint", cursorTierBands.splitPercent(3));
    }

    /**
     * Draws text at 80% size and returns the vertical space used, which callers add to their
     * running y.
     */
    private int drawWrappedScaled(GuiGraphicsExtractor g, Font font, String text, int tx, int ty, int maxW, int color) {
        float scale = 0.8f;
        // Wraps to the unscaled width that fits maxW after scaling; maxW 200 gives a wrap width of
        // 250.
        int logical = Math.max(1, (int) Math.floor(maxW / scale));
        List<String> lines = LockChrome.wrapPlain(text, logical, font::width);
        // With a font line height of 9, each scaled line advances round(7.2) = 7 pixels; the
        // minimum of 1 avoids a zero step.
        int lineH = Math.max(1, Math.round(font.lineHeight * scale));
        int yy = ty;
        for (String line : lines) {
            g.pose().pushMatrix();
            g.pose().translate(tx, yy);
            g.pose().scale(scale, scale);
            g.text(font, line, 0, 0, color);
            g.pose().popMatrix();
            yy += lineH;
        }
        // An empty wrap result returns 0 here, while wrappedScaledHeight counts at least one line.
        return yy - ty;
    }

    /**
     * Uses the same scale and wrap width as drawWrappedScaled, so card heights match the drawn
     * text.
     */
    private int wrappedScaledHeight(Font font, String text, int maxW) {
        float scale = 0.8f;
        int logical = Math.max(1, (int) Math.floor(maxW / scale));
        // Counts at least one line even when wrapping yields none.
        int lines = Math.max(1, LockChrome.wrapPlain(text, logical, font::width).size());
        return lines * Math.max(1, Math.round(font.lineHeight * scale));
    }

    /**
     * Runs the switch, split bar, slider and style arrow checks in turn and always returns false.
     * Only button 1 reaches the switches, split handles and style arrows, while slider checks run
     * for any button.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Each switch gets a new event carrying the same position and button with the modifier
        // value 0; the carry-only switch is skipped while snapping is off.
        if (button == 1) {
            MouseButtonEvent click = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0));
            tiersSwitchWidget.mouseClicked(click, false);
            snapSwitchWidget.mouseClicked(click, false);
            if (slotSnapEnabled) {
                snapCarrySwitchWidget.mouseClicked(click, false);
            }
        }
        // A press on the split bar starts a drag only when it lands on a handle, and the split
        // moves to the press position at once.
        if (button == 1 && cursorTiersEnabled && hitSplitBar((int) mouseX, (int) mouseY)) {
            int handle = GuiHelper.getTierSplitHandle((int) mouseX, splitBarX, splitBarW, tierSplits());
            if (handle >= 0) {
                draggingSplit = handle;
                updateSplit((int) mouseX);
            }
        }
        // Hit tests use the regions recorded in the last frame, so clicks before the first render
        // hit nothing.
        handleSliderClick((int) mouseX, (int) mouseY);
        // stylePrevX stays -1 until the style row has been drawn, which blocks arrow clicks before
        // then.
        if (button == 1 && stylePrevX >= 0) {
            if (inRect(mouseX, mouseY, stylePrevX, styleBtnY, CYCLE_ARROW_W, CYCLE_ARROW_H)) {
                cycleStyle(-1);
            } else if (inRect(mouseX, mouseY, styleNextX, styleBtnY, CYCLE_ARROW_W, CYCLE_ARROW_H)) {
                cycleStyle(1);
            }
        }
        // Returning false leaves the event unconsumed by this panel.
        return false;
    }

    /**
     * An active split drag takes every drag event; otherwise dragging reuses the click logic so a
     * slider follows the pointer.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingSplit >= 0) {
            updateSplit((int) event.x());
            return false;
        }
        handleSliderClick((int) event.x(), (int) event.y());
        return false;
    }

    /**
     * Any button release ends a split drag.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        draggingSplit = -1;
        return false;
    }

    /**
     * Tests the row under the split bar, which is TIER_BAR_H tall, and includes the bar's right
     * edge; splitBarY is -1 while tiers are hidden.
     */
    private boolean hitSplitBar(int mx, int my) {
        return splitBarY >= 0 && my >= splitBarY && my < splitBarY + TIER_BAR_H
            && mx >= splitBarX && mx <= splitBarX + splitBarW;
    }

    /**
     * Returns the three split points as percents in split order 1 to 3, the form expected by the
     * split bar helpers.
     */
    private int[] tierSplits() {
        return new int[]{cursorTierBands.splitPercent(1), cursorTierBands.splitPercent(2), cursorTierBands.splitPercent(3)};
    }

    /**
     * Moves the dragged split to the pointer's percent along the bar and applies and saves the
     * tier settings on every call, so each drag step is persisted.
     */
    private void updateSplit(int mx) {
        int pct = GuiHelper.tierSplitPercent(mx, splitBarX, splitBarW);
        cursorTierBands = cursorTierBands.withSplit(draggingSplit + 1, pct);
        applyTierSettings();
    }

    /**
     * Scrolls by one slider row height per wheel step and always reports the scroll as handled.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        applyPanelScroll(scrollY, SLIDER_ROW_H);
        return true;
    }

    /**
     * A negative origin marks a control that was not drawn, so it never matches.
     */
    private boolean inRect(double mx, double my, int rx, int ry, int rw, int rh) {
        return rx >= 0 && ry >= 0 && mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    private boolean hitSlider(int mx, int my, int rowY, int barX, int barW) {
        return GuiHelper.isHorizontalSliderHit(mx, my, rowY, barX, barW, SLIDER_H);
    }

    /**
     * Each slider maps the pointer's position along its bar to a value, clamps it, and pushes and
     * saves it. The scale slider is skipped for the "system" style, the tier sliders apply only
     * while tiers are on, the fixed speed slider only while they are off, and the distance slider
     * only while snapping is on.
     */
    private void handleSliderClick(int mx, int my) {
        if (!"system".equals(cursorStyle) && hitSlider(mx, my, scaleRowY, scaleBarX, scaleBarW)) {
            float pct = GuiHelper.horizontalSliderRatio(mx, scaleBarX, scaleBarW);
            // Maps 0..1 onto 0.1..1.0, then snaps to 0.05 steps; a ratio of 0.3 gives 0.37, then
            // 7.4 twentieths rounds to 7, giving 0.35.
            cursorScale = 0.1f + pct * 0.9f;
            cursorScale = Math.round(cursorScale * 20f) / 20f;
            cursorScale = Math.max(0.1f, Math.min(1.0f, cursorScale));
            CursorController cc = ControlFlex.getCursorController();
            if (cc != null) cc.setCursorScale(cursorScale);
            saveCursorSettings();
        }

        if (cursorTiersEnabled) {
            for (int i = 0; i < 4; i++) {
                if (hitSlider(mx, my, tierRowY[i], tierBarX, tierBarW)) {
                    float pct = GuiHelper.horizontalSliderRatio(mx, tierBarX, tierBarW);
                    int span = 49;
                    // Maps the ratio onto 1..50; a ratio of 0.5 gives 1 + round(24.5) = 26, which
                    // clampTierValue then limits against the other tier speeds.
                    int requested = 1 + Math.round(pct * span);
                    cursorTierSpeeds[i] = CursorTierModel.clampTierValue(i, requested, cursorTierSpeeds);
                    applyTierSettings();
                }
            }
        } else if (hitSlider(mx, my, speedRowY, speedBarX, speedBarW)) {
            float pct = GuiHelper.horizontalSliderRatio(mx, speedBarX, speedBarW);
            // Maps the ratio onto 2..20; a ratio of 0.25 gives 6.5, which rounds to 7.
            cursorSpeed = (int) Math.round(2.0 + pct * 18.0);
            cursorSpeed = Math.max(2, Math.min(20, cursorSpeed));
            applyCursorSpeedSettings();
        }

        if (slotSnapEnabled && hitSlider(mx, my, snapRowY, snapBarX, snapBarW)) {
            float pct = GuiHelper.horizontalSliderRatio(mx, snapBarX, snapBarW);
            // Maps the ratio onto 1..80; a ratio of 0.5 gives 1 + round(39.5) = 41.
            slotSnapDist = 1 + Math.round(pct * 79f);
            slotSnapDist = Math.max(1, Math.min(80, slotSnapDist));
            applySnapSettings();
        }
    }

    /**
     * Steps the style selection, sets the controller's style and has it apply the cursor mode,
     * then saves style and scale.
     */
    private void cycleStyle(int direction) {
        // Adding the array length before the modulo keeps the index non-negative; from index 0
        // with three styles, a step of -1 gives (0 - 1 + 3) % 3 = 2.
        cursorStyleIndex = (cursorStyleIndex + direction + CURSOR_STYLES.length) % CURSOR_STYLES.length;
        cursorStyle = CURSOR_STYLES[cursorStyleIndex];
        CursorController cc = ControlFlex.getCursorController();
        if (cc != null) {
            cc.setCursorStyle(cursorStyle);
            cc.applyCursorMode();
        }
        saveCursorSettings();
    }

    /**
     * Called by the tier switch; flipping the flag changes which speed sliders are live and how
     * tall the speed card is on the next frame.
     */
    private void toggleCursorTiers() {
        cursorTiersEnabled = !cursorTiersEnabled;
        tiersSwitchWidget.setOn(cursorTiersEnabled);
        applyTierSettings();
    }

    /**
     * Also enables or disables the carry-only switch so it cannot be toggled while snapping is
     * off.
     */
    private void toggleSlotSnap() {
        slotSnapEnabled = !slotSnapEnabled;
        snapSwitchWidget.setOn(slotSnapEnabled);
        snapCarrySwitchWidget.active = slotSnapEnabled;
        applySnapSettings();
    }

    private void toggleSlotSnapCarryOnly() {
        slotSnapCarryOnly = !slotSnapCarryOnly;
        snapCarrySwitchWidget.setOn(slotSnapCarryOnly);
        applySnapSettings();
    }

    /**
     * Writes all three snap values together, whichever one changed, to the controller and to the
     * "slotSnap" config section.
     */
    private void applySnapSettings() {
        CursorController cc = ControlFlex.getCursorController();
        if (cc != null) {
            cc.setSlotSnapEnabled(slotSnapEnabled);
            cc.setSlotSnapCarryOnly(slotSnapCarryOnly);
            cc.setSlotSnapDist(slotSnapDist);
        }
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm != null) {
            tm.saveClientConfigField("slotSnap", "enable", slotSnapEnabled);
            tm.saveClientConfigField("slotSnap", "carryOnly", slotSnapCarryOnly);
            tm.saveClientConfigField("slotSnap", "distance", slotSnapDist);
        }
    }

    /**
     * Pushes the fixed speed to the controller and saves it as a top-level config field.
     */
    private void applyCursorSpeedSettings() {
        CursorController cc = ControlFlex.getCursorController();
        if (cc != null) cc.setCursorSpeed(cursorSpeed);
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm != null) tm.saveClientConfigField("cursorSpeed", cursorSpeed);
    }

    /**
     * Writes the enable flag, all four speeds and all three split percents, so the controller and
     * the "cursorTiers" config section always receive a complete tier set.
     */
    private void applyTierSettings() {
        CursorController cc = ControlFlex.getCursorController();
        if (cc != null) {
            cc.setCursorTiersEnabled(cursorTiersEnabled);
            cc.setCursorTierSpeeds(cursorTierSpeeds[0], cursorTierSpeeds[1], cursorTierSpeeds[2], cursorTierSpeeds[3]);
            cc.setCursorTierSplits(cursorTierBands.splitPercent(1), cursorTierBands.splitPercent(2), cursorTierBands.splitPercent(3));
        }
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm != null) {
            tm.saveClientConfigField("cursorTiers", "enable", cursorTiersEnabled);
            tm.saveClientConfigField("cursorTiers", "slow", cursorTierSpeeds[0]);
            tm.saveClientConfigField("cursorTiers", "medium", cursorTierSpeeds[1]);
            tm.saveClientConfigField("cursorTiers", "fast", cursorTierSpeeds[2]);
            tm.saveClientConfigField("cursorTiers", "full", cursorTierSpeeds[3]);
            tm.saveClientConfigField("cursorTiers", "split1", cursorTierBands.splitPercent(1));
            tm.saveClientConfigField("cursorTiers", "split2", cursorTierBands.splitPercent(2));
            tm.saveClientConfigField("cursorTiers", "split3", cursorTierBands.splitPercent(3));
        }
    }

    /**
     * Saves only to the config; callers update the controller themselves before calling this.
     */
    private void saveCursorSettings() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm != null) {
            tm.saveClientConfigField("cursorSettings", "style", cursorStyle);
            tm.saveClientConfigField("cursorSettings", "scale", cursorScale);
        }
    }
}
