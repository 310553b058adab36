/*
 * Draws a scrollable settings page with three press-threshold cards and a virtual-wheel card, and
 * turns clicks and drags into saved setting changes. Each frame, renderContent re-reads the
 * thresholds from the binding registry and the wheel settings from the template manager, lays out
 * the cards, and records each slider's on-screen Y and X. The click and drag handlers then
 * hit-test against those recorded positions, so a slider can only respond after it has been
 * rendered at least once. Every change is written back at once: thresholds go through the
 * registry, and wheel values go through the template manager's client config. A "more" menu offers
 * a page reset and, while open, takes all clicks and Escape.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.menu.MoreMenuHandler;
import com.peldeto.controlflex.gui.menu.MoreMenuItem;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;
import com.peldeto.controlflex.gui.widget.MoreMenuButton;
import com.peldeto.controlflex.input.TierBands;
import com.peldeto.controlflex.input.WheelTierModel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

/**
 * Full-screen settings page for the tap, delay-press and long-press thresholds and the
 * virtual wheel sensitivity (fixed repeat interval or speed tiers).
 *
 * @see GuiHelper Slider rendering and interaction utilities
 */
public class ThresholdScreen extends SettingsFullScreenBase {

    /**
     * Height of the strip that counts as a slider hit, smaller than the 16-pixel SLIDER_ROW_H row
     * the slider sits in.
     */
    private static final int SLIDER_H = 12;
    private static final int CARD_GAP = 6;
    private static final int CARD_MARGIN = 8;
    private static final int INNER = 8;
    private static final int SECTION_TITLE_COLOR = 0xFF55AAFF;
    private static final int DESC_GAP = 5;
    private static final int CTRL_GAP = 8;
    private static final int SLIDER_ROW_H = 16;
    /**
     * Width kept free at the left of each threshold card for the "NNNms" value text, so the
     * threshold sliders start this far in.
     */
    private static final int VALUE_RESERVE = 62;
    private static final int SCROLLBAR_W = 4;

    private static final int SWITCH_W = 36;
    private static final int SWITCH_H = 18;
    private static final int SLIDER_COL_GAP = 8;
    private static final int SLIDER_STACK_GAP = 6;
    private static final int WHEEL_SPLIT_BAR_H = 18;
    private static final int VALUE_COLOR = 0xFFCCCCCC;
    private static final int TEXT_DISABLED = 0xFF666666;
    private static final String[] WHEEL_TIER_I18N = {
            "controlflex.other.wheel_tier_slow",
            "controlflex.other.wheel_tier_medium",
            "controlflex.other.wheel_tier_fast",
            "controlflex.other.wheel_tier_full"};

    /**
     * Y of each slider from the last frame, or -1 when that slider was not drawn; the click
     * handlers read these to find which slider was hit.
     */
    private int sliderTapY = -1, sliderDelayY = -1, sliderLongPressY = -1, sliderWheelY = -1;
    /**
     * scrollY is the scroll offset in pixels, and contentHeight is the unscrolled height of all
     * the cards as measured by the last render.
     */
    private int sliderX, sliderW, scrollY, contentHeight;
    private int virtualWheelRepeatMs = 200;
    private boolean wheelTiersEnabled = true;
    private TierBands wheelBands = TierBands.defaults();
    /**
     * Repeat intervals in ms for the slow, medium, fast and full tiers, kept in descending order
     * so that faster tiers repeat more often.
     */
    private int[] wheelIntervals = {300, 200, 100, 50};
    /**
     * Slider Y for each of the four tiers, reset to -1 every frame and filled only while tiers are
     * enabled.
     */
    private final int[] sliderWheelTierY = new int[4];
    private int wheelBarX, wheelBarW;
    private int wheelSplitBarX, wheelSplitBarW, wheelSplitBarY = -1;
    /**
     * Index (0–2) of the split handle being dragged, or -1 when no split drag is active.
     */
    private int draggingWheelSplit = -1;
    private final IOSwitchWidget wheelTiersSwitch = new IOSwitchWidget(0, 0, false);
    private final MoreMenuHandler moreMenuHandler = new MoreMenuHandler();
    private MoreMenuButton moreMenuButton;

    public ThresholdScreen(Screen parentScreen) {
        super(parentScreen);
        // Clicking the switch calls toggleWheelTiers, so the flag and the saved config change
        // together rather than just the switch flipping its own state.
        this.wheelTiersSwitch.setExternalToggleHandler(this::toggleWheelTiers);
    }

    @Override
    protected void init() {
        // computeScale runs first because scaledWidth() below depends on it.
        super.init();
        computeScale();
        // Removes the earlier button so that calling init more than once does not stack duplicate
        // menu buttons.
        if (moreMenuButton != null) removeWidget(moreMenuButton);
        moreMenuButton = new MoreMenuButton(scaledWidth() - 30 - 10, 4,
                () -> moreMenuHandler.isOpen(), open -> {
            if (open) moreMenuHandler.open(); else moreMenuHandler.close();
        });
        addRenderableWidget(moreMenuButton);
    }

    @Override protected String backLabel() { return I18n.get("controlflex.panel.other"); }
    @Override protected String panelTitle() { return I18n.get("controlflex.other.thresholds_page_title"); }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        Font font = Minecraft.getInstance().font;
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        // With no registry, nothing is drawn and the recorded slider positions keep their previous
        // values.
        if (registry == null) return;

        int cardX = contentX + CARD_MARGIN;
        int cardW = contentW - CARD_MARGIN * 2;
        int innerX = cardX + INNER, innerW = cardW - INNER * 2;
        sliderX = innerX + VALUE_RESERVE;
        sliderW = innerW - VALUE_RESERVE;
        // Layout starts just below the top of the content area and moves up by the scroll offset.
        // Every card after this one is placed by adding its height plus CARD_GAP.
        int lineY = contentY + DESC_GAP - scrollY;

        // Clears the wheel hit targets first, because renderWheelCard sets only the ones valid for
        // the current mode, and stale positions would otherwise keep taking clicks.
        sliderWheelY = -1;
        wheelSplitBarY = -1;
        for (int i = 0; i < sliderWheelTierY.length; i++) sliderWheelTierY[i] = -1;

        g.text(font, I18n.get("controlflex.other.threshold_constraint_simple"), innerX, lineY, 0xFFAAAAAA);
        lineY += 18;

        int tapMs = BindingRegistry.ticksToMs(registry.getTapThresholdTicks());
        int delayMs = BindingRegistry.ticksToMs(registry.getDelayPressTicks());
        int longPressMs = BindingRegistry.ticksToMs(registry.getLongPressThresholdTicks());
        // The threshold sliders map 100–2000 ms across their width. stepMs is the smallest gap
        // kept between neighbouring thresholds.
        int minMs = 100, maxMs = 2000, stepMs = 50;
        // Thresholds must stay ordered: tap < delay-press < long-press, at least one step apart
        int tapMaxMs = delayMs - stepMs, delayMinMs = tapMs + stepMs, delayMaxMs = longPressMs - stepMs, lpMinMs = delayMs + stepMs;

        String tapTitle = I18n.get("controlflex.other.tap_threshold_title");
        String tapDesc = I18n.get("controlflex.other.tap_threshold_desc");
        int tapH = cardHeight(font, innerW, tapDesc);
        // The tap card draws its track over the full 100–2000 ms range, with the usable band shown
        // from 100 up to one step below the delay-press value.
        renderThresholdCard(g, font, cardX, cardW, innerX, innerW, lineY, tapH, tapTitle, tapDesc, tapMs + "ms", SliderKind.TAP, tapMs, minMs, maxMs, minMs, tapMaxMs);
        lineY += tapH + CARD_GAP;

        String delayTitle = I18n.get("controlflex.other.delay_press_threshold_title");
        String delayDesc = I18n.get("controlflex.other.delay_press_threshold_desc");
        int delayH = cardHeight(font, innerW, delayDesc);
        renderThresholdCard(g, font, cardX, cardW, innerX, innerW, lineY, delayH, delayTitle, delayDesc, delayMs + "ms", SliderKind.DELAY, delayMs, minMs, maxMs, delayMinMs, delayMaxMs);
        lineY += delayH + CARD_GAP;

        String longTitle = I18n.get("controlflex.other.long_press_threshold_title");
        String longDesc = I18n.get("controlflex.other.long_press_threshold_desc");
        int longH = cardHeight(font, innerW, longDesc);
        // The long-press card has no upper neighbour, so its band runs from one step above
        // delay-press up to 2000 ms.
        renderThresholdCard(g, font, cardX, cardW, innerX, innerW, lineY, longH, longTitle, longDesc, longPressMs + "ms", SliderKind.LONG_PRESS, longPressMs, minMs, maxMs, lpMinMs, maxMs);
        lineY += longH + CARD_GAP;

        // The wheel config and the fixed repeat interval are re-read on every frame, so values
        // changed elsewhere appear without reopening the screen.
        loadWheelTierConfig();
        virtualWheelRepeatMs = ModCompatManager.globalVirtualWheelRepeatMs();
        String wheelDesc = I18n.get(wheelTiersEnabled
                ? "controlflex.other.virtual_wheel_sensitivity_desc"
                : "controlflex.other.virtual_wheel_sensitivity_desc_off");
        int wheelH = wheelCardHeight(font, innerW, wheelDesc);
        renderWheelCard(g, font, cardX, cardW, innerX, innerW, lineY, wheelH, wheelDesc, sMouseX, sMouseY);
        lineY += wheelH;
        // Adds scrollY back to undo the scroll shift, which leaves the true content height that
        // clampScrollValue and the scrollbar use.
        contentHeight = lineY + scrollY - (contentY + DESC_GAP);
    }

    /**
     * When no template manager exists, this falls back to tiers on with the default intervals and
     * leaves wheelBands at its current value.
     */
    private void loadWheelTierConfig() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm == null) {
            wheelTiersEnabled = true;
            // normalizeIntervals is applied on both paths, so the array always comes from
            // WheelTierModel and not from raw config numbers.
            wheelIntervals = WheelTierModel.normalizeIntervals(300, 200, 100, 50);
            return;
        }
        wheelTiersEnabled = tm.getClientConfigBoolean("virtualWheelTiers", "enable", true);
        wheelIntervals = WheelTierModel.normalizeIntervals(
                tm.getClientConfigInt("virtualWheelTiers", "slow", 300),
                tm.getClientConfigInt("virtualWheelTiers", "medium", 200),
                tm.getClientConfigInt("virtualWheelTiers", "fast", 100),
                tm.getClientConfigInt("virtualWheelTiers", "full", 50));
        wheelBands = TierBands.of(
                tm.getClientConfigInt("virtualWheelTiers", "split1", 32),
                tm.getClientConfigInt("virtualWheelTiers", "split2", 63),
                tm.getClientConfigInt("virtualWheelTiers", "split3", 95));
    }

    /**
     * This has to add up the same steps renderWheelCard takes. If the two disagree, the card
     * background will not match its contents. The split bar, four tier rows and hint are counted
     * only when tiers are enabled, which is why the card shrinks when they are turned off.
     */
    private int wheelCardHeight(Font font, int innerW, String desc) {
        int rowH = Math.max(font.lineHeight, SWITCH_H);
        int h = INNER
                + font.lineHeight + CTRL_GAP
                + SLIDER_ROW_H + SLIDER_STACK_GAP
                + rowH + DESC_GAP
                + wrappedScaledHeight(font, desc, innerW)
                + CTRL_GAP;
        if (wheelTiersEnabled) {
            h += WHEEL_SPLIT_BAR_H;
            h += (SLIDER_ROW_H + SLIDER_STACK_GAP) * 4
                    + wrappedScaledHeight(font, I18n.get("controlflex.other.virtual_wheel_tiers_hint"), innerW);
        }
        return h + INNER;
    }

    private void renderWheelCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int innerX, int innerW,
                                 int y, int cardH, String desc, int mx, int my) {
        GuiHelper.fillEntryCard(g, cardX, y, cardW, cardH, false);
        int cy = y + INNER;
        int rowH = Math.max(font.lineHeight, SWITCH_H);
        // The fixed slider and all four tier sliders start at one shared X, chosen to clear the
        // widest label, so their tracks line up.
        int barX = wheelSliderX(font, innerX);
        int barW = Math.max(8, innerX + innerW - barX);
        // Stored for handleSliderClick, which hit-tests the wheel sliders against this bar and not
        // against the threshold sliders' sliderX/sliderW.
        wheelBarX = barX;
        wheelBarW = barW;

        g.text(font, I18n.get("controlflex.other.virtual_wheel_sensitivity_title"), innerX, cy, SECTION_TITLE_COLOR);
        cy += font.lineHeight + CTRL_GAP;

        String fixedLabel = I18n.get("controlflex.other.virtual_wheel_fixed_label");
        String fixedValue = virtualWheelRepeatMs + "ms";
        // The fixed interval only applies while speed tiers are off
        int fixedColor = wheelTiersEnabled ? TEXT_DISABLED : VALUE_COLOR;
        int textY = cy + (SLIDER_ROW_H - font.lineHeight) / 2;
        g.text(font, fixedLabel, innerX, textY, fixedColor);
        // The value text is right-aligned so that it ends CTRL_GAP pixels before the slider track.
        g.text(font, fixedValue, barX - CTRL_GAP - font.width(fixedValue), textY, fixedColor);
        // Drawn over 10–500 ms. The final flag is wheelTiersEnabled, so the slider is drawn
        // differently whenever the fixed interval is ignored.
        GuiHelper.drawSlider(g, barX, cy, barW, virtualWheelRepeatMs, 10.0F, 500.0F, wheelTiersEnabled);
        // The fixed slider becomes clickable only while tiers are off, and otherwise sliderWheelY
        // stays at the -1 set in renderContent.
        if (!wheelTiersEnabled) sliderWheelY = cy;
        cy += SLIDER_ROW_H + SLIDER_STACK_GAP;

        String s = I18n.get("controlflex.other.wheel_tiers_switch");
        g.text(font, s, innerX, cy + (rowH - font.lineHeight) / 2, 0xFFDDDDDD);
        wheelTiersSwitch.setX(cardX + cardW - INNER - SWITCH_W);
        wheelTiersSwitch.setY(cy + (rowH - SWITCH_H) / 2);
        // The switch is re-synced from config every frame, because loadWheelTierConfig may have
        // changed wheelTiersEnabled.
        wheelTiersSwitch.setOn(wheelTiersEnabled);
        wheelTiersSwitch.render(g, mx, my, 0.0F);
        cy += rowH + DESC_GAP;

        cy += drawWrappedScaled(g, font, desc, innerX, cy, innerW, 0xFF666688);
        cy += CTRL_GAP;

        if (wheelTiersEnabled) {
            wheelSplitBarX = innerX;
            wheelSplitBarW = innerW;
            wheelSplitBarY = cy;
            // The bar shows the three split percentages that divide the range into the four tier
            // bands.
            GuiHelper.drawTierSplitBar(g, wheelSplitBarX, wheelSplitBarY, wheelSplitBarW, wheelSplits());
            cy += WHEEL_SPLIT_BAR_H;

            for (int i = 0; i < 4; i++) {
                sliderWheelTierY[i] = cy;
                int tierTextY = cy + (SLIDER_ROW_H - font.lineHeight) / 2;
                g.text(font, wheelTierLabel(i), innerX, tierTextY, GuiHelper.TIER_SEGMENT_COLORS[i]);
                String value = wheelIntervals[i] + "ms";
                g.text(font, value, barX - CTRL_GAP - font.width(value), tierTextY, VALUE_COLOR);
                // Each tier's interval is bounded by its neighbouring tiers
                int lower = i == 3 ? 10 : wheelIntervals[i + 1];
                // For example, with intervals {300, 200, 100, 50} the medium tier (i = 1) is
                // bounded by 100 below and 300 above. Slow is capped at 500 and full is floored at
                // 10.
                int upper = i == 0 ? 500 : wheelIntervals[i - 1];
                GuiHelper.drawBoundedSlider(g, barX, cy, barW, wheelIntervals[i],
                        10.0F, 500.0F,
                        lower, upper, 0xFF606060, GuiHelper.TIER_SEGMENT_COLORS[i]);
                cy += SLIDER_ROW_H + SLIDER_STACK_GAP;
            }
            drawWrappedScaled(g, font, I18n.get("controlflex.other.virtual_wheel_tiers_hint"),
                    innerX, cy, innerW, 0xFF666688);
        }
    }

    /**
     * Finds the widest of the fixed label and the four tier labels, then adds room for a value of
     * up to "0000ms" with a gap on each side.
     */
    private int wheelSliderX(Font font, int innerX) {
        int labelW = font.width(I18n.get("controlflex.other.virtual_wheel_fixed_label"));
        for (int i = 0; i < 4; i++) {
            labelW = Math.max(labelW, font.width(wheelTierLabel(i)));
        }
        return innerX + labelW + CTRL_GAP + font.width("0000ms") + CTRL_GAP;
    }

    private String wheelTierLabel(int tier) {
        // Tier labels include their band range, so the label width, and with it the slider X,
        // changes as the splits move.
        return I18n.get(WHEEL_TIER_I18N[tier]) + " (" + wheelTierRange(tier) + ")";
    }

    /**
     * Turns the band boundaries into whole percentages. For example, boundaries of 0.32 and 0.63
     * for a tier give "32–63%".
     */
    private String wheelTierRange(int tier) {
        int from = Math.round(100f * wheelBands.boundary(tier));
        int to = Math.round(100f * wheelBands.boundary(tier + 1));
        return from + "–" + to + "%";
    }

    private void toggleWheelTiers() {
        wheelTiersEnabled = !wheelTiersEnabled;
        wheelTiersSwitch.setOn(wheelTiersEnabled);
        // Writes every wheel field, not only the enable flag, so the saved intervals and splits
        // match what is on screen.
        saveWheelTierSettings();
    }

    /**
     * Does nothing without a template manager, in which case changes last only until the next
     * loadWheelTierConfig overwrites them.
     */
    private void saveWheelTierSettings() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm == null) return;
        tm.saveClientConfigField("virtualWheelTiers", "enable", wheelTiersEnabled);
        tm.saveClientConfigField("virtualWheelTiers", "slow", wheelIntervals[0]);
        tm.saveClientConfigField("virtualWheelTiers", "medium", wheelIntervals[1]);
        tm.saveClientConfigField("virtualWheelTiers", "fast", wheelIntervals[2]);
        tm.saveClientConfigField("virtualWheelTiers", "full", wheelIntervals[3]);
        // The three splits are saved as percentages through splitPercent(1..3), the same keys that
        // loadWheelTierConfig reads back.
        tm.saveClientConfigField("virtualWheelTiers", "split1", wheelBands.splitPercent(1));
        tm.saveClientConfigField("virtualWheelTiers", "split2", wheelBands.splitPercent(2));
        tm.saveClientConfigField("virtualWheelTiers", "split3", wheelBands.splitPercent(3));
    }

    private int cardHeight(Font font, int innerW, String desc) {
        int descH = wrappedScaledHeight(font, desc, innerW);
        // Adds up the same steps renderThresholdCard takes: padding, title, gap, wrapped
        // description, gap, slider row, padding.
        return INNER + font.lineHeight + DESC_GAP + descH + CTRL_GAP + SLIDER_ROW_H + INNER;
    }

    private enum SliderKind { TAP, DELAY, LONG_PRESS, WHEEL }

    private void renderThresholdCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW,
                                    int innerX, int innerW, int y, int cardH,
                                    String title, String desc, String valueText,
                                    SliderKind kind, float value, float min, float max,
                                    float lowerBound, float upperBound) {
        GuiHelper.fillEntryCard(g, cardX, y, cardW, cardH, false);
        int cy = y + INNER;
        g.text(font, title, innerX, cy, SECTION_TITLE_COLOR);
        cy += font.lineHeight + DESC_GAP;
        cy += drawWrappedScaled(g, font, desc, innerX, cy, innerW, 0xFF666688);
        cy += CTRL_GAP;
        int sliderY = cy;
        int textY = sliderY + (SLIDER_ROW_H - font.lineHeight) / 2;
        g.text(font, valueText, innerX, textY, VALUE_COLOR);
        // min/max give the full track scale, and lowerBound/upperBound mark the band that the
        // neighbouring thresholds currently allow.
        GuiHelper.drawBoundedSlider(g, sliderX, sliderY, sliderW, value, min, max,
                lowerBound, upperBound, SECTION_TITLE_COLOR, VALUE_COLOR);
        // Records the slider row's Y under its kind so handleSliderClick can find it. All
        // threshold sliders share sliderX/sliderW.
        switch (kind) {
            case TAP -> sliderTapY = sliderY;
            case DELAY -> sliderDelayY = sliderY;
            case LONG_PRESS -> sliderLongPressY = sliderY;
            case WHEEL -> sliderWheelY = sliderY;
        }
    }

    private int drawWrappedScaled(GuiGraphicsExtractor g, Font font, String text, int x, int y, int maxW, int color) {
        // Text is drawn at 80% size, so it wraps at maxW / 0.8 unscaled pixels. For example, maxW
        // 200 wraps at 250, which renders back to 200.
        float scale = 0.8f;
        int logical = Math.max(1, (int) Math.floor(maxW / scale));
        List<String> lines = LockChrome.wrapPlain(text, logical, font::width);
        // For example, a 9-pixel font line becomes round(7.2) = 7 pixels per scaled line.
        int lineH = Math.max(1, Math.round(font.lineHeight * scale));
        int yy = y;
        for (String line : lines) {
            g.pose().pushMatrix();
            g.pose().translate(x, yy);
            g.pose().scale(scale, scale);
            g.text(font, line, 0, 0, color);
            g.pose().popMatrix();
            yy += lineH;
        }
        // Returns the height used so callers can move their cursor down past the text.
        return yy - y;
    }

    private int wrappedScaledHeight(Font font, String text, int maxW) {
        float scale = 0.8f;
        int logical = Math.max(1, (int) Math.floor(maxW / scale));
        List<String> lines = LockChrome.wrapPlain(text, logical, font::width);
        int lineH = Math.max(1, Math.round(font.lineHeight * scale));
        // Matches the height from drawWrappedScaled but counts at least one line, even when
        // wrapping yields none.
        return Math.max(1, lines.size()) * lineH;
    }

    @Override
    protected boolean onScrollContent(double sx, double sy, double delta) {
        // Each scroll unit moves 10 pixels, and a positive delta scrolls toward the top.
        scrollY = clampScrollValue(scrollY - (int) (delta * 10));
        return true;
    }

    private int clampScrollValue(int v) {
        // The range is 0 to the overflow of content beyond the viewport. It stays at 0 until a
        // render has measured contentHeight.
        int max = Math.max(0, contentHeight - contentH);
        return Math.max(0, Math.min(v, max));
    }

    @Override
    protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        int max = Math.max(0, contentHeight - contentH);
        if (max > 0) {
            int trackX = contentX + contentW - SCROLLBAR_W - 2;
            g.fill(trackX, contentY, trackX + SCROLLBAR_W, contentY + contentH, 0xFF1E1E1E);
            // The thumb is the viewport's share of the total height, at least 12 pixels. For
            // example, contentH 200 and max 100 give 200*200/300 = 133.
            int thumbH = Math.max(12, contentH * contentH / Math.max(contentH + max, 1));
            // The offset is computed in long to keep the multiplication from overflowing, and it
            // puts the thumb at the bottom when scrollY equals max.
            int thumbY = contentY + (int) ((long) scrollY * (contentH - thumbH) / max);
            g.fill(trackX, thumbY, trackX + SCROLLBAR_W, thumbY + thumbH, 0xFF666666);
        }
        // Menu button positioned at top-right, menu pops below
        if (moreMenuButton != null) {
            // Items are rebuilt every frame so the reset entry's enabled state follows the current
            // modification status.
            moreMenuHandler.setItems(buildMoreMenuItems());
            moreMenuHandler.setMenuPosition(
                    moreMenuButton.getX() + moreMenuButton.getWidth(),
                    moreMenuButton.getY() + moreMenuButton.getHeight());
            moreMenuHandler.extractRenderState(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Scale is recomputed before the event coordinates are converted into the screen's scaled
        // space.
        computeScale();
        double sx = unscaleX(event.x());
        double sy = unscaleY(event.y());
        // While the menu is open it takes every click, including clicks outside it, so nothing
        // underneath reacts.
        if (moreMenuHandler.isOpen()) {
            moreMenuHandler.handleClick(sx, sy);
            return true;
        }
        // Passes the click on with the same position and button, with 0 as the second
        // MouseButtonInfo value.
        return super.mouseClicked(new MouseButtonEvent(event.x(), event.y(), new MouseButtonInfo(event.button(), 0)), doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes the open menu, and the event is consumed so it does not also reach the
        // base screen's key handling.
        if (event.key() == InputConstants.KEY_ESCAPE && moreMenuHandler.isOpen()) {
            moreMenuHandler.close();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected boolean onClickContent(double sx, double sy, int button) {
        // Only button value 1 is handled here. Every path returns false, even after a change has
        // been made.
        if (button != 1) return false;
        // The switch does its own hit-testing. A hit fires toggleWheelTiers through the external
        // handler set in the constructor.
        wheelTiersSwitch.mouseClicked(new MouseButtonEvent(sx, sy, new MouseButtonInfo(button, 0)), false);
        // Split dragging starts only when the bar was drawn (Y >= 0) and a handle lies under the
        // pointer. The first update happens right away, so a click alone moves the split.
        if (wheelTiersEnabled && hitWheelSplitBar((int) sx, (int) sy)) {
            int handle = GuiHelper.getTierSplitHandle((int) sx, wheelSplitBarX, wheelSplitBarW, wheelSplits());
            if (handle >= 0) {
                draggingWheelSplit = handle;
                updateWheelSplit((int) sx);
            }
        }
        // Runs even after a split handle was grabbed, because the split bar and sliders sit on
        // different rows and at most one can be hit.
        handleSliderClick((int) sx, (int) sy);
        return false;
    }

    @Override
    protected boolean onDragContent(double sx, double sy, int button, double dragX, double dragY) {
        if (button != 1) return false;
        // An active split drag takes priority. Otherwise the drag re-runs the slider hit test, so
        // a slider follows the pointer while it stays inside the slider's row.
        if (draggingWheelSplit >= 0) updateWheelSplit((int) sx);
        else handleSliderClick((int) sx, (int) sy);
        return false;
    }

    @Override
    protected boolean onReleaseContent(double sx, double sy, int button) {
        // Ends any split drag, whatever the button.
        draggingWheelSplit = -1;
        return false;
    }

    private boolean hitWheelSplitBar(int mx, int my) {
        // The top edge is inclusive and the bottom edge exclusive, and both horizontal edges are
        // inclusive.
        return wheelSplitBarY >= 0 && my >= wheelSplitBarY
                && my < wheelSplitBarY + WHEEL_SPLIT_BAR_H
                && mx >= wheelSplitBarX && mx <= wheelSplitBarX + wheelSplitBarW;
    }

    private int[] wheelSplits() {
        return new int[]{wheelBands.splitPercent(1), wheelBands.splitPercent(2), wheelBands.splitPercent(3)};
    }

    private void updateWheelSplit(int mx) {
        int pct = GuiHelper.tierSplitPercent(mx, wheelSplitBarX, wheelSplitBarW);
        // Handle indices 0–2 map to split numbers 1–3. The new bands are saved on every drag step.
        wheelBands = wheelBands.withSplit(draggingWheelSplit + 1, pct);
        saveWheelTierSettings();
    }

    private void handleSliderClick(int mx, int my) {
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry == null) return;
        int step = 50;
        // All three values are read once before any update, so the bounds checked below come from
        // the state before this click.
        int tapMs = BindingRegistry.ticksToMs(registry.getTapThresholdTicks());
        int delayMs = BindingRegistry.ticksToMs(registry.getDelayPressTicks());
        int longMs = BindingRegistry.ticksToMs(registry.getLongPressThresholdTicks());

        if (GuiHelper.isHorizontalSliderHit(mx, my, sliderTapY, sliderX, sliderW, SLIDER_H)) {
            // Tap is only capped from above, at one step below delay-press. Its floor comes from
            // requestedMs's 100 ms base.
            int ms = Math.min(requestedMs(mx), delayMs - step);
            registry.setTapThresholdTicks(BindingRegistry.msToTicks(ms));
            registry.saveBindings();
        }
        if (GuiHelper.isHorizontalSliderHit(mx, my, sliderDelayY, sliderX, sliderW, SLIDER_H)) {
            // For example, with tap 200 and long-press 800, a request of 900 is clamped to 750 and
            // a request of 150 is raised to 250.
            int ms = Math.max(tapMs + step, Math.min(requestedMs(mx), longMs - step));
            registry.setDelayPressTicks(BindingRegistry.msToTicks(ms));
            registry.saveBindings();
        }
        if (GuiHelper.isHorizontalSliderHit(mx, my, sliderLongPressY, sliderX, sliderW, SLIDER_H)) {
            // Long-press is only held at least one step above delay-press. Its top is the 2000 ms
            // slider range.
            int ms = Math.max(delayMs + step, requestedMs(mx));
            registry.setLongPressThresholdTicks(BindingRegistry.msToTicks(ms));
            registry.saveBindings();
        }
        if (wheelTiersEnabled) {
            for (int i = 0; i < 4; i++) {
                if (GuiHelper.isHorizontalSliderHit(mx, my, sliderWheelTierY[i], wheelBarX, wheelBarW, SLIDER_H)) {
                    float pct = GuiHelper.horizontalSliderRatio(mx, wheelBarX, wheelBarW);
                    int span = 490;
                    // Tier sliders map 0–1 onto 10–500 ms. For example, a ratio of 0.5 gives 10 +
                    // 245 = 255 ms, which clampTierInterval then fits between the neighbouring
                    // tiers.
                    int requested = 10 + Math.round(pct * span);
                    wheelIntervals[i] = WheelTierModel.clampTierInterval(i, requested, wheelIntervals);
                    saveWheelTierSettings();
                }
            }
        } else if (GuiHelper.isHorizontalSliderHit(mx, my, sliderWheelY, wheelBarX, wheelBarW, SLIDER_H)) {
            float pct = GuiHelper.horizontalSliderRatio(mx, wheelBarX, wheelBarW);
            int span = 490;
            virtualWheelRepeatMs = 10 + Math.round(pct * span);
            // The fixed interval is clamped to 10–500 ms and saved under its own top-level key,
            // apart from the tier group.
            virtualWheelRepeatMs = Math.max(10, Math.min(500, virtualWheelRepeatMs));
            TemplateManager tm = ControlFlex.getTemplateManager();
            if (tm != null) tm.saveClientConfigField("virtualWheelRepeatMs", virtualWheelRepeatMs);
        }
    }

    private int requestedMs(int mx) {
        float pct = GuiHelper.horizontalSliderRatio(mx, sliderX, sliderW);
        // Maps the slider ratio onto 100–2000 ms, truncating. For example, a ratio of 0.5 gives
        // 1050 ms.
        return (int) (100.0F + pct * 1900.0F);
    }

    // ================================================================
    //  "More Menu" — Reset page
    // ================================================================

    private List<MoreMenuItem> buildMoreMenuItems() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        // A single menu entry that is enabled only when a template manager exists and reports
        // threshold changes.
        return List.of(
                new MoreMenuItem(I18n.get("controlflex.menu.reset_page"),
                        tm != null && tm.hasThresholdModifications(),
                        this::resetThresholds));
    }

    private void resetThresholds() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (tm == null || registry == null) return;
        // Leaves the reset of the "thresholds" page to the template manager. The next render picks
        // up the restored values from the registry and config.
        tm.resetCurrentProfilePage("thresholds", registry);
    }
}
