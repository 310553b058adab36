package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.scroll.ScrollHelper;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;
import com.peldeto.controlflex.input.RumbleManager;
import com.peldeto.controlflex.input.RumbleType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Settings panel for controller rumble: a global on/off card, per-action mode rows, a three-handle
 * threshold bar and a test section. Rendering and every click handler recompute row positions from
 * the same constants, so any change to row heights or order must be made in all of them together.
 */
public class RumblePanel extends AbstractPanel {

    /**
     * Local copy of the master switch; onActivated reloads it from the rumble manager, and
     * toggleRumbleEnabled writes it back to the manager and the client config.
     */
    private boolean rumbleEnabled = true;

    // I/O-style toggle for the global rumble master switch.
    private IOSwitchWidget rumbleSwitchWidget;

    /**
     * Test settings are panel state only and reset on every activation; the test mode never offers
     * NONE because the test row skips it.
     */
    private RumbleType.RumbleMode testMode = RumbleType.RumbleMode.PULSE;
    /**
     * Index into the light, medium, heavy button row, so it stays within 0 to 2; 1 selects medium.
     */
    private int testIntensity = 1;

    /**
     * Set to -1 at the start of each render and only assigned when a rumble manager exists, so a
     * negative value tells handleRangeBarClick that no bar was drawn.
     */
    private int rangeBarY = -1;
    private int sliderX, sliderW;

    /**
     * Number of 14 px description lines under the range bar, copied from the last render so the
     * test-section hit tests line up with what was drawn.
     */
    private int descLineCount = 4;
    /**
     * Handle index being dragged (0 light, 1 medium, 2 heavy) or -1 when no drag is active;
     * cleared on every mouse release.
     */
    private int draggingSlider = -1;

    private static final int LINE_H = 24;
    private static final int SECTION_HEADER_H = 20;
    private static final int MODE_BTN_W = 48;
    private static final int MODE_BTN_H = 16;
    private static final int MODE_BTN_GAP = 2;
    private static final int INTENSITY_BTN_W = 42;
    private static final int INTENSITY_BTN_H = 16;
    private static final int NAME_W = 80;
    private static final int PADDING = 10;

    private static final int CARD_MARGIN = 8;
    private static final int CARD_INNER = 8;
    private static final int CARD_GAP = 6;
    private static final int SWITCH_W = 36;
    private static final int SWITCH_H = 18;
    private static final int TRAILING_PAD = 8;

    private int scrollOffset = 0;
    private int maxScrollOffset = 0;
    private int horizontalScrollOffset = 0;
    private int maxHorizontalScrollOffset = 0;

    // Measured height of the "Global Rumble" card plus its gap. The sections below it and their
    // click areas are laid out after this height.
    private int globalSectionH = 40;

    public RumblePanel(SettingsScreen parent) {
        super(parent);
        rumbleSwitchWidget = new IOSwitchWidget(0, 0, true);
    }

    // Width of the mode table: padding, name column and one button per mode. Used so a narrower
    // GUI scrolls horizontally instead of hiding buttons.
    private int totalContentWidth() {
        // With four modes this gives 10 + 80 + 4 * 50 + 10 = 300 px; getModes includes NONE, so
        // the per-action rows are the widest part of the panel.
        return PADDING + NAME_W + RumbleType.RumbleMode.getModes().length * (MODE_BTN_W + MODE_BTN_GAP)
                + PADDING;
    }

    public boolean isRumbleEnabled() {
        return rumbleEnabled;
    }

    public void setRumbleEnabled(boolean enabled) {
        this.rumbleEnabled = enabled;
    }

    @Override
    public int getPanelScrollAmount() {
        return scrollOffset;
    }

    @Override
    public int getPanelScrollMax() {
        return maxScrollOffset;
    }

    @Override
    public void setPanelScrollAmount(int value) {
        // Clamped to the range measured by the last render, so an outside caller cannot scroll
        // past the content.
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, value));
    }

    @Override
    public void onActivated() {
        RumbleManager rm = ControlFlex.getRumbleManager();
        if (rm != null) {
            rumbleEnabled = rm.isRumbleEnabled();
        }
        // Installed here rather than in the constructor so clicks on the switch always run this
        // panel's toggle, which also persists the choice.
        rumbleSwitchWidget.setExternalToggleHandler(this::toggleRumbleEnabled);
        rumbleSwitchWidget.setOn(rumbleEnabled);
        scrollOffset = 0;
        horizontalScrollOffset = 0;
        draggingSlider = -1;
        testMode = RumbleType.RumbleMode.PULSE;
        testIntensity = 1;
    }

    public void registerRightPanelWidgets() {
        RumbleManager rm = ControlFlex.getRumbleManager();
        // The test button only exists when a manager is present, SDL3 is initialized and rumble is
        // on, matching the collapsed layout when rumble is off.
        if (rm == null || !ControlFlex.isSDL3Initialized() || !rumbleEnabled) return;

        int testBtnY = layoutTestButtonY(rm);
        // Only a negative result is rejected, so a button pushed below the bottom of the panel is
        // still added.
        if (testBtnY < 0) return; // scrolled above the top of the screen — no test button

        int contentX = x + PADDING - horizontalScrollOffset;

        // Called every frame from extractRenderState, so the button moves with vertical and
        // horizontal scrolling.
        parent.addRightPanelWidget(
                Button.builder(Component.translatable("controlflex.rumble.test_btn"),
                                b -> rm.testRumbleWithModeAndIntensity(testMode, testIntensity))
                        .bounds(contentX, testBtnY, 100, 20).build());
    }

    // Walks the right-panel layout (mirroring extractRenderState) to find the test-button y.
    private int layoutTestButtonY(RumbleManager rm) {
        // Must mirror extractRenderState step by step; if a row is added or resized there and not
        // here, the test button will sit on the wrong line.
        int lineY = y - scrollOffset;
        // Layout starts directly below the global rumble card.
        lineY += globalSectionH;

        List<RumbleType> types = RumbleType.getConfigurableTypes();
        // Mode section
        lineY += SECTION_HEADER_H + types.size() * LINE_H;

        // Gap + intensity section header
        lineY += 2 * SECTION_HEADER_H;
        float light = rm.getLightThreshold();
        lineY += LINE_H; // range bar
        // Same condition as the render path, which draws the "none" line only for a light
        // threshold above 0.
        if (light > 0f) {
            lineY += 14; // "none" description
        }
        lineY += 3 * 14; // light / medium / heavy descriptions

        // Gap + test section header + mode row + intensity row
        lineY += 2 * SECTION_HEADER_H + 2 * LINE_H;

        return lineY;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Recomputed each frame because the panel width can change between frames; the current
        // offset is then pulled back into range.
        maxHorizontalScrollOffset = Math.max(0, totalContentWidth() - w);
        if (horizontalScrollOffset > maxHorizontalScrollOffset) {
            horizontalScrollOffset = maxHorizontalScrollOffset;
        }

        Font font = Minecraft.getInstance().font;
        int lineY = y - scrollOffset;
        int contentX = x + PADDING - horizontalScrollOffset;
        int contentW = w - PADDING * 2;
        sliderX = contentX;
        sliderW = contentW;
        rangeBarY = -1;

        // -- Global Rumble card: title + description on the left, switch on the right --
        int cardX = x + CARD_MARGIN;
        int cardW = w - CARD_MARGIN * 2;
        // Measured before drawing so the card height follows how many lines the description wraps
        // to at this width.
        int cardH = switchCardHeight(font, cardW);
        renderRumbleSwitchCard(g, font, cardX, cardW, lineY, cardH, mouseX, mouseY);
        lineY += cardH + CARD_GAP;
        // Width-dependent: grows when the GUI narrows and the description wraps to more lines.
        globalSectionH = cardH + CARD_GAP;

        // When rumble is disabled, the mode, intensity and test sections are collapsed
        if (rumbleEnabled) {
            RumbleManager rm = ControlFlex.getRumbleManager();

            List<RumbleType> types = RumbleType.getConfigurableTypes();

            // -- Per-action Modes (dynamic based on registered settings) --
            renderSectionHeader(g, contentX, contentW, lineY, I18n.get("controlflex.rumble.mode_title"));
            lineY += SECTION_HEADER_H;

            for (RumbleType type : types) {
                // Rows fully outside the panel's visible band are skipped, but lineY still
                // advances so later sections keep their positions.
                if (lineY + LINE_H > y && lineY < y + h) {
                    renderModeRow(g, contentX, contentW, lineY, type, rm);
                }
                lineY += LINE_H;
            }

            // -- Intensity Thresholds --
            lineY += SECTION_HEADER_H;
            renderSectionHeader(g, contentX, contentW, lineY, I18n.get("controlflex.rumble.intensity_title"));
            lineY += SECTION_HEADER_H;

            // Range bar preview (all four zones)
            if (rm != null) {
                float light = rm.getLightThreshold();
                float medium = rm.getMediumThreshold();
                float heavy = rm.getHeavyThreshold();
                rangeBarY = lineY;
                // The "none" description is only drawn when the light threshold is above 0;
                // the test-section click handlers skip the same number of lines.
                descLineCount = light > 0f ? 4 : 3;

                // The bar is drawn 20 px tall, yet the pointer cursor only shows over its top 12
                // px, while clicks are accepted across a full LINE_H of 24 px.
                GuiHelper.drawRangeBar(g, sliderX, lineY, sliderW, 20,
                        light, medium,
                        heavy);
                if (mouseX >= sliderX && mouseX < sliderX + sliderW
                        && mouseY >= lineY && mouseY < lineY + 12) {
                    g.requestCursor(CursorTypes.POINTING_HAND);
                }
                // Advancing by LINE_H rather than the bar height leaves a 4 px gap before the
                // descriptions.
                lineY += LINE_H;

                // Zone descriptions
                String lightStr = formatThreshold(light);
                String medStr = formatThreshold(medium);
                String heavyStr = formatThreshold(heavy);

                if (light > 0f) {
                    g.text(Minecraft.getInstance().font, I18n.get("controlflex.rumble.intensity.none_desc", lightStr),
                            contentX, lineY, 0xFF999999);
                    lineY += 14;
                }
                g.text(Minecraft.getInstance().font, I18n.get("controlflex.rumble.intensity.light_desc", lightStr, medStr),
                        contentX, lineY, 0xFF55CC55);
                lineY += 14;

                g.text(Minecraft.getInstance().font, I18n.get("controlflex.rumble.intensity.medium_desc", medStr, heavyStr),
                        contentX, lineY, 0xFFCCCC55);
                lineY += 14;

                g.text(Minecraft.getInstance().font, I18n.get("controlflex.rumble.intensity.heavy_desc", heavyStr),
                        contentX, lineY, 0xFFCC5555);
                lineY += 14;
            }

            // -- Test Rumble section --
            lineY += SECTION_HEADER_H;
            renderSectionHeader(g, contentX, contentW, lineY, I18n.get("controlflex.rumble.test_title"));
            lineY += SECTION_HEADER_H;

            // Mode row
            g.text(Minecraft.getInstance().font, I18n.get("controlflex.rumble.mode_label"), contentX, lineY + 4, 0xFFAAAAAA);
            int btnX = contentX + NAME_W;
            RumbleType.RumbleMode[] modes = RumbleType.RumbleMode.getModes();
            for (RumbleType.RumbleMode mode : modes) {
                // NONE is left out of the test row, so the test buttons start one slot further
                // left than in the per-action rows.
                if (mode == RumbleType.RumbleMode.NONE) continue;
                String label = I18n.get(mode.displayNameKey);
                boolean selected = (mode == testMode);
                GuiHelper.drawModeButton(g, btnX, lineY + 2, MODE_BTN_W, MODE_BTN_H,
                        label, selected);
                // Pointer cursor on hover
                if (mouseX >= btnX && mouseX < btnX + MODE_BTN_W
                        && mouseY >= lineY + 2 && mouseY < lineY + 2 + MODE_BTN_H) {
                    g.requestCursor(CursorTypes.POINTING_HAND);
                }
                btnX += MODE_BTN_W + MODE_BTN_GAP;
            }
            lineY += LINE_H;

            // Intensity row
            g.text(Minecraft.getInstance().font, I18n.get("controlflex.rumble.intensity_label"), contentX, lineY + 4, 0xFFAAAAAA);
            int iBtnX = contentX + NAME_W;
            String[] intensityLabels = {
                    I18n.get("controlflex.rumble.intensity.light"),
                    I18n.get("controlflex.rumble.intensity.medium"),
                    I18n.get("controlflex.rumble.intensity.heavy")};
            for (int i = 0; i < 3; i++) {
                boolean selected = (i == testIntensity);
                GuiHelper.drawModeButton(g, iBtnX, lineY + 2, INTENSITY_BTN_W, INTENSITY_BTN_H,
                        intensityLabels[i], selected);
                // Pointer cursor on hover
                if (mouseX >= iBtnX && mouseX < iBtnX + INTENSITY_BTN_W
                        && mouseY >= lineY + 2 && mouseY < lineY + 2 + INTENSITY_BTN_H) {
                    g.requestCursor(CursorTypes.POINTING_HAND);
                }
                iBtnX += INTENSITY_BTN_W + 2;
            }

            lineY += LINE_H;

            // The warning is drawn but the rows above stay visible, so the layout height does not
            // depend on controller state.
            if (rm == null || !ControlFlex.isSDL3Initialized()) {
                g.text(Minecraft.getInstance().font, I18n.get("controlflex.rumble.no_controller"), contentX, lineY + 2, 0xFFFF5555);
            }
            lineY += LINE_H;
        }

        // Compute total content height and max scroll
        int totalContentH = (lineY + scrollOffset) - y;
        maxScrollOffset = Math.max(0, totalContentH - h);

        // Gradient edge-fades when horizontal overflow exists and there is scrolled-off content
        // to reveal.
        if (maxHorizontalScrollOffset > 0) {
            int fadeWidth = 20;
            if (horizontalScrollOffset < maxHorizontalScrollOffset) {
                // Right fade — more content to the right.
                int fadeX = x + w - fadeWidth;
                g.fillGradient(fadeX, y, x + w, y + h, 0x00000000, 0xCC000000);
            }
            if (horizontalScrollOffset > 0) {
                // Left fade — content already scrolled away.
                g.fillGradient(x, y, x + fadeWidth, y + h, 0xCC000000, 0x00000000);
            }
        }

        // Re-register the right panel widgets on every render so they follow the current layout.
        registerRightPanelWidgets();
    }

    /** The "Global Rumble" card: title + multi-line description on the left (wrapping in a
     *  narrower GUI), and an I/O-style switch on the right, vertically centered. */
    private void renderRumbleSwitchCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW,
                                        int lineY, int cardH, int mx, int my) {
        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, cardH, false);

        int textX = cardX + CARD_INNER;
        // Reserve the full trailing gutter so the wrapped description never collides with the
        // switch, even on the narrowest GUI.
        int descMax = Math.max(20, cardW - CARD_INNER - CARD_INNER - SWITCH_W - TRAILING_PAD);
        String title = I18n.get("controlflex.rumble.global_toggle");
        String desc = I18n.get("controlflex.rumble.global_toggle.desc");
        // Real description height (wraps in the narrow case).
        int descH = wrappedScaledHeight(font, desc, descMax);
        int blockH = font.lineHeight + 2 + descH;
        // Centers the title and description block in the card; a block taller than the card would
        // give a negative margin, which switchCardHeight prevents.
        int titleY = lineY + (cardH - blockH) / 2;

        g.text(font, title, textX, titleY, 0xFFDDDDDD);
        drawWrappedScaled(g, font, desc, textX, titleY + font.lineHeight + 2, descMax, 0xFF666688);

        rumbleSwitchWidget.setX(cardX + cardW - CARD_INNER - SWITCH_W);
        rumbleSwitchWidget.setY(lineY + (cardH - SWITCH_H) / 2);
        rumbleSwitchWidget.setOn(rumbleEnabled);
        rumbleSwitchWidget.render(g, mx, my, 0.0f);
    }

    /** Height of the rumble switch card: the taller of the switch and the wrapped description,
     *  plus padding. Grows as the GUI narrows (description wraps to more lines). */
    private int switchCardHeight(Font font, int cardW) {
        int descMax = Math.max(20, cardW - CARD_INNER - CARD_INNER - SWITCH_W - TRAILING_PAD);
        int descH = wrappedScaledHeight(font,
                I18n.get("controlflex.rumble.global_toggle.desc"), descMax);
        int textBlockH = font.lineHeight + 2 + descH;
        // Card is at least 34 px, at least the switch plus 8 px above and below, and at least the
        // text block plus 5 px above and below.
        return Math.max(Math.max(SWITCH_H + 2 * 8, textBlockH + 2 * 5), 34);
    }

    /** Drawn height of {@code text} wrapped to {@code maxW} logical px (the caption is drawn at
     *  0.8 scale, so it yields more, shorter lines than the width math suggests). */
    private int wrappedScaledHeight(Font font, String text, int maxW) {
        final float scale = 0.8f;
        // Wrap width is divided by the 0.8 scale, so 80 px on screen allows 100 logical px of text
        // per line.
        int logical = Math.max(1, (int) Math.floor((float) maxW / scale));
        List<String> lines = LockChrome.wrapPlain(text, logical, font::width);
        // At least one line is counted even for an empty string, so the card never collapses below
        // one caption line.
        return Math.max(1, lines.size()) * Math.max(1, Math.round(font.lineHeight * scale));
    }

    private void drawWrappedScaled(GuiGraphicsExtractor g, Font font, String text,
                                   int x, int y, int maxW, int color) {
        final float scale = 0.8f;
        // Must use the same scale and wrap width as wrappedScaledHeight or the drawn text would
        // not match the measured card height.
        int logical = Math.max(1, (int) Math.floor((float) maxW / scale));
        List<String> lines = LockChrome.wrapPlain(text, logical, font::width);
        int lineH = Math.max(1, Math.round(font.lineHeight * scale));
        int yy = y;
        for (String line : lines) {
            // Each line is pushed and popped on its own so the translate and scale never leak into
            // later drawing.
            g.pose().pushMatrix();
            g.pose().translate(x, yy);
            g.pose().scale(scale, scale);
            g.text(font, line, 0, 0, color);
            g.pose().popMatrix();
            yy += lineH;
        }
    }

    private void renderSectionHeader(GuiGraphicsExtractor g, int contentX, int contentW, int lineY, String title) {
        g.text(Minecraft.getInstance().font, title, contentX, lineY + 2, 0xFF55AAFF);
        g.fill(contentX + Minecraft.getInstance().font.width(title) + 4, lineY + 6, contentX + contentW, lineY + 7, 0xFF333355);
    }

    private void renderModeRow(GuiGraphicsExtractor g, int contentX, int contentW, int lineY, RumbleType type, RumbleManager rm) {
        // Without a manager, the type's default mode is shown as selected.
        RumbleType.RumbleMode currentMode = rm != null ? rm.getTypeMode(type) : type.defaultMode;

        // Name
        String name = I18n.get(type.displayNameKey);
        int nameColor = (currentMode != RumbleType.RumbleMode.NONE) ? 0xFFCCCCCC : 0xFF666666;
        g.text(Minecraft.getInstance().font, name, contentX, lineY + 6, nameColor);

        // Mode buttons
        int btnX = contentX + NAME_W;
        RumbleType.RumbleMode[] modes = RumbleType.RumbleMode.getModes();
        for (RumbleType.RumbleMode mode : modes) {
            String label = I18n.get(mode.displayNameKey);
            boolean selected = (mode == currentMode);
            GuiHelper.drawModeButton(g, btnX, lineY + 4, MODE_BTN_W, MODE_BTN_H,
                    label, selected);
            btnX += MODE_BTN_W + MODE_BTN_GAP;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        // The toggle works even when rumble is off (the sub-sections then collapse out of the way).
        if (button == 1 && rumbleSwitchWidget != null
                && rumbleSwitchWidget.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false)) {
            return true;
        }
        // When rumble is off the other sections are not drawn, so their hit tests must not run
        // against stale positions.
        if (!rumbleEnabled) return false;

        // Per-action mode buttons
        handleModeClicks(mouseX, mouseY);

        // Range bar drag
        handleRangeBarClick(mouseX, mouseY);

        // Test section mode and intensity buttons
        handleTestModeClick(mouseX, mouseY);
        handleTestIntensityClick(mouseX, mouseY);

        return false;
    }

    private void toggleRumbleEnabled() {
        rumbleEnabled = !rumbleEnabled;
        rumbleSwitchWidget.setOn(rumbleEnabled);
        RumbleManager rm = ControlFlex.getRumbleManager();
        if (rm != null) {
            rm.setRumbleEnabled(rumbleEnabled);
        }
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm != null) {
            // Saved and flushed right away so the switch state survives a restart without a
            // separate save step.
            tm.saveClientConfigField("rumbleEnabled", rumbleEnabled);
            tm.flushClientConfigIfDirty();
        }
    }

    private void handleModeClicks(double mouseX, double mouseY) {
        RumbleManager rm = ControlFlex.getRumbleManager();
        if (rm == null) return;

        int contentX = x + PADDING - horizontalScrollOffset;
        // Uses globalSectionH from the last render, so clicks depend on a frame having been drawn
        // at the current width.
        int lineY = y - scrollOffset + globalSectionH;
        lineY += SECTION_HEADER_H; // mode section header

        List<RumbleType> types = RumbleType.getConfigurableTypes();
        for (RumbleType type : types) {
            // No visible-range check here, unlike rendering, so clicks in a scrolled-off row's
            // position are still tested.
            if (mouseY >= lineY + 4 && mouseY < lineY + 4 + MODE_BTN_H) {
                int btnX = contentX + NAME_W;
                RumbleType.RumbleMode[] modes = RumbleType.RumbleMode.getModes();
                for (RumbleType.RumbleMode mode : modes) {
                    if (mouseX >= btnX && mouseX < btnX + MODE_BTN_W) {
                        // Here the button order includes NONE, matching renderModeRow.
                        rm.setTypeMode(type, mode);
                        return;
                    }
                    btnX += MODE_BTN_W + MODE_BTN_GAP;
                }
            }
            lineY += LINE_H;
        }
    }

    private void handleRangeBarClick(double mouseX, double mouseY) {
        RumbleManager rm = ControlFlex.getRumbleManager();
        if (rm == null || rangeBarY < 0) return;

        // The clickable strip is the full 24 px row, wider than the bar's 20 px drawn height.
        if (mouseY >= rangeBarY && mouseY < rangeBarY + LINE_H
                && mouseX >= sliderX && mouseX < sliderX + sliderW) {
            int handle = GuiHelper.getRangeBarHandle((int) mouseX, sliderX, sliderW, 20,
                    rm.getLightThreshold(), rm.getMediumThreshold(), rm.getHeavyThreshold());
            if (handle >= 0) {
                draggingSlider = handle;
                updateThresholdFromMouse(rm, handle, (int) mouseX);
            }
        }
    }

    private void updateThresholdFromMouse(RumbleManager rm, int handle, int mouseX) {
        // Converts mouse x to a 0 to 20 scale; on a 200 px bar, mouse 50 px in gives 0.25 * 20 =
        // 5.0.
        float pct = (float) (mouseX - sliderX) / sliderW;
        // Handle 0 can go down to 0; all others are at least 0.5
        float minVal = (handle == 0) ? 0.0f : 0.5f;
        float value = Math.max(minVal, Math.min(20.0f, pct * 20.0f));
        // Snaps to 0.5 steps, so 5.3 becomes 5.5; ordering between the three handles is left to
        // the rumble manager.
        value = Math.round(value / 0.5f) * 0.5f;

        switch (handle) {
            case 0 -> rm.setLightThreshold(value);
            case 1 -> rm.setMediumThreshold(value);
            case 2 -> rm.setHeavyThreshold(value);
        }
    }

    private void handleTestModeClick(double mouseX, double mouseY) {
        int contentX = x + PADDING - horizontalScrollOffset;
        int lineY = y - scrollOffset + globalSectionH;

        // Skip to test section
        List<RumbleType> types = RumbleType.getConfigurableTypes();
        lineY += SECTION_HEADER_H; // mode section header
        lineY += types.size() * LINE_H; // mode rows
        lineY += 2 * SECTION_HEADER_H; // gap + intensity section header
        // descLineCount from the last render decides whether the "none" description line is
        // skipped.
        lineY += LINE_H + descLineCount * 14; // range bar + descriptions
        lineY += 2 * SECTION_HEADER_H; // gap + test section header
        // Now test mode row
        if (mouseY >= lineY + 2 && mouseY < lineY + 2 + MODE_BTN_H) {
            int btnX = contentX + NAME_W;
            RumbleType.RumbleMode[] modes = RumbleType.RumbleMode.getModes();
            for (RumbleType.RumbleMode mode : modes) {
                // Skipping NONE keeps these hit boxes aligned with the test row drawn in
                // extractRenderState.
                if (mode == RumbleType.RumbleMode.NONE) continue;
                if (mouseX >= btnX && mouseX < btnX + MODE_BTN_W) {
                    testMode = mode;
                    return;
                }
                btnX += MODE_BTN_W + MODE_BTN_GAP;
            }
        }
    }

    private void handleTestIntensityClick(double mouseX, double mouseY) {
        int contentX = x + PADDING - horizontalScrollOffset;
        int lineY = y - scrollOffset + globalSectionH;

        // Skip to the intensity row in test section
        List<RumbleType> types = RumbleType.getConfigurableTypes();
        lineY += SECTION_HEADER_H; // mode section header
        lineY += types.size() * LINE_H; // mode rows
        lineY += 2 * SECTION_HEADER_H; // gap + intensity section header
        lineY += LINE_H + descLineCount * 14; // range bar + descriptions
        lineY += 2 * SECTION_HEADER_H; // gap + test section header
        lineY += LINE_H; // skip test mode row
        // Now intensity row
        if (mouseY >= lineY + 2 && mouseY < lineY + 2 + INTENSITY_BTN_H) {
            int btnX = contentX + NAME_W;
            for (int i = 0; i < 3; i++) {
                if (mouseX >= btnX && mouseX < btnX + INTENSITY_BTN_W) {
                    testIntensity = i;
                    return;
                }
                btnX += INTENSITY_BTN_W + 2;
            }
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // A drag keeps updating even when the pointer leaves the bar, because the new x is clamped
        // to the 0 to 20 range.
        if (rumbleEnabled && draggingSlider >= 0) {
            RumbleManager rm = ControlFlex.getRumbleManager();
            if (rm == null) return false;
            updateThresholdFromMouse(rm, draggingSlider, (int) event.x());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        draggingSlider = -1;
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        boolean canScrollVertically = maxScrollOffset > 0;
        boolean canScrollHorizontally = maxHorizontalScrollOffset > 0;

        if (!canScrollVertically && !canScrollHorizontally) {
            return false;
        }

        // Shift forces horizontal scrolling. With only one scrollable axis, the wheel scrolls
        // that axis.
        if (Minecraft.getInstance().hasShiftDown() && canScrollHorizontally) {
            applyHorizontalScroll(scrollY);
            return true;
        }
        if (canScrollHorizontally && !canScrollVertically) {
            applyHorizontalScroll(scrollY);
            return true;
        }
        if (canScrollVertically && !canScrollHorizontally) {
            applyVerticalScroll(scrollY);
            return true;
        }
        // Both axes report scroll range — pick the dominant one from this event.
        if (ScrollHelper.isPrimaryHorizontal()) {
            applyHorizontalScroll(ScrollHelper.lastScrollXOffset);
        } else {
            applyVerticalScroll(scrollY);
        }
        return true;
    }

    private void applyHorizontalScroll(double delta) {
        // Each wheel unit moves 30 px horizontally; a positive delta moves toward the start and
        // the result is clamped to the last measured range.
        horizontalScrollOffset = Math.max(0, Math.min(maxHorizontalScrollOffset,
                horizontalScrollOffset - (int) (delta * 30)));
    }

    private void applyVerticalScroll(double delta) {
        // Vertical steps are 24 px, one LINE_H per wheel unit.
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int) (delta * 24)));
    }

    @Override
    public void resetScroll() {
        scrollOffset = 0;
        horizontalScrollOffset = 0;
    }

    private static String formatThreshold(float value) {
        // Exactly zero is shown as "0" instead of "0.0"; other values keep one decimal, in the
        // default locale's format.
        if (value == 0f) return "0";
        return String.format("%.1f", value);
    }
}
