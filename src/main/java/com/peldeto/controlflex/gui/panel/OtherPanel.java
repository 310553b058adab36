/*
 * Settings page of seven stacked cards: a switch card that turns controller input on or off, then
 * six entry cards that each open a sub-screen through SettingsScreen. Each render works out the
 * cards' screen Y positions from the scroll offset and stores them in fields, and mouseClicked
 * tests clicks against those stored values. onActivated loads the enabled flag from the binding
 * mapper or from saved client config and connects the switch to toggleControllerEnabled. A toggle
 * then sends the new value to the mapper, the on-screen keyboard gate and the saved config.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardGate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

/**
 * Other 页 — 卡片左 8、内边距 8、行高 30、区块间距 6。
 */
public class OtherPanel extends AbstractPanel {
    /**
     * Local copy of the enabled flag, refreshed in onActivated and flipped only by
     * toggleControllerEnabled.
     */
    private boolean controllerEnabled = true;
    private IOSwitchWidget allowSwitchWidget;

    /** 卡片高 30，卡间距 6 */
    private static final int CARD_H = 30;
    private static final int CARD_GAP = 6;
    /** 内容区左右留白 8 */
    private static final int CARD_MARGIN = 8;

    private static final int BADGE_SIZE = 18;
    private static final int SWITCH_W = 36;
    private static final int SWITCH_H = 18;

    private static final int TRAILING_PAD = 8;

    private static final int SETTINGS_ROW_BG = -15592940;

    /**
     * -1 until the first render. Click tests skip negative values, so a card drawn at a negative
     * screen Y after scrolling also misses.
     */
    private int tipsCardY = -1;
    private int analogCardY = -1;
    private int vkCardY = -1;
    private int thresholdCardY = -1;
    private int detectionCardY = -1;
    private int backButtonCardY = -1;
    private int aboutCardY = -1;

    private final SettingsScreen settings;

    public OtherPanel(SettingsScreen parent) {
        super(parent);
        this.settings = parent;
        allowSwitchWidget = new IOSwitchWidget(0, 0, true);
    }

    @Override
    public void onActivated() {
        BindingMapper mapper = ControlFlex.getBindingMapper();
        if (mapper != null) {
            controllerEnabled = mapper.isControllerEnabled();
        } else {
            TemplateManager tm = ControlFlex.getTemplateManager();
            controllerEnabled = tm == null || tm.getClientConfigBoolean("controllerEnabled", true);
        }
        // The switch is given toggleControllerEnabled as its toggle handler and is set to the
        // loaded state each time the page becomes active.
        allowSwitchWidget.setExternalToggleHandler(this::toggleControllerEnabled);
        allowSwitchWidget.setOn(controllerEnabled);
        resetScroll();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Cards start 5 pixels below the panel top, shifted by scroll, and each one advances
        // CARD_H + CARD_GAP = 36. With y = 40 and no scroll, the switch card is at 45, analog at
        // 81 and the keyboard card at 117.
        int lineY = y + 5 - panelScrollY;
        Font font = Minecraft.getInstance().font;
        int cardX = x + CARD_MARGIN;
        int cardW = w - CARD_MARGIN * 2;

        renderAllowSwitchCard(g, font, cardX, cardW, lineY, mouseX, mouseY);
        lineY += CARD_H + CARD_GAP;

        analogCardY = lineY;
        renderEntryCard(g, font, cardX, cardW, lineY, mouseX, mouseY, "M",
                I18n.get("controlflex.other.analog_page_title"),
                I18n.get("controlflex.other.entry_analog_desc"));
        lineY += CARD_H + CARD_GAP;

        vkCardY = lineY;
        renderEntryCard(g, font, cardX, cardW, lineY, mouseX, mouseY, "V",
                I18n.get("controlflex.other.osk_page_title"),
                I18n.get("controlflex.other.entry_osk_desc"));
        lineY += CARD_H + CARD_GAP;

        tipsCardY = lineY;
        renderEntryCard(g, font, cardX, cardW, lineY, mouseX, mouseY, "!",
                I18n.get("controlflex.other.tips_page_title"),
                I18n.get("controlflex.other.entry_tips_desc"));
        lineY += CARD_H + CARD_GAP;

        thresholdCardY = lineY;
        renderEntryCard(g, font, cardX, cardW, lineY, mouseX, mouseY, "T",
                I18n.get("controlflex.other.thresholds_page_title"),
                I18n.get("controlflex.other.entry_thresholds_desc"));
        lineY += CARD_H + CARD_GAP;

        backButtonCardY = lineY;
        renderEntryCard(g, font, cardX, cardW, lineY, mouseX, mouseY, "B",
                I18n.get("controlflex.other.backbutton_page_title"),
                I18n.get("controlflex.other.entry_backbutton_desc"));
        lineY += CARD_H + CARD_GAP;

        detectionCardY = lineY;
        renderEntryCard(g, font, cardX, cardW, lineY, mouseX, mouseY, "K",
                I18n.get("controlflex.panel.key_detection"),
                I18n.get("controlflex.other.entry_key_detection_desc"));
        lineY += CARD_H + CARD_GAP;

        aboutCardY = lineY;
        renderEntryCard(g, font, cardX, cardW, lineY, mouseX, mouseY, "i",
                I18n.get("controlflex.panel.info"),
                I18n.get("controlflex.other.entry_about_desc"));
        // The last card adds only its height, with no trailing gap, before the end Y is used to
        // clamp scroll with padding 5.
        lineY += CARD_H;

        clampPanelScrollToContent(lineY, 5);
    }

    /**
     * 开关卡片：标题在上一行、描述在下一行；开关在卡片内垂直居中。
     */
    private void renderAllowSwitchCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int lineY, int mx, int my) {
        // The description reserve of CARD_H + 22 = 52 keeps the text clear of the switch, which
        // takes TRAILING_PAD + SWITCH_W = 44 pixels from the right edge.
        paintCardChrome(g, font, cardX, cardW, lineY, false, false,
                "A",
                I18n.get("controlflex.other.allow_controller"),
                I18n.get("controlflex.other.allow_controller_desc"),
                CARD_H + 22);
        int switchX = cardX + cardW - TRAILING_PAD - SWITCH_W;
        // Centred vertically: lineY + (30 - 18) / 2 = lineY + 6.
        int switchY = lineY + (CARD_H - SWITCH_H) / 2;
        allowSwitchWidget.setX(switchX);
        allowSwitchWidget.setY(switchY);
        // Set again every frame, so the switch always draws the current field value.
        allowSwitchWidget.setOn(controllerEnabled);
        allowSwitchWidget.render(g, mx, my, 0f);
    }

    /**
     * 可点击子页入口卡片 — 行高、边距、角标间距（30 / 8 / 6）。
     */
    private void renderEntryCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int lineY, int mx, int my,
                                 String badgeGlyph, String title, String desc) {
        // Hover covers the full card rectangle, using half-open bounds.
        boolean hovered = mx >= cardX && mx < cardX + cardW && my >= lineY && my < lineY + CARD_H;
        paintCardChrome(g, font, cardX, cardW, lineY, hovered, true, badgeGlyph, title, desc, CARD_H);
        // Chevron 14 pixels from the right edge at lineY + 11.
        g.text(font, ">", cardX + cardW - 14, lineY + CARD_H / 2 - 4, -10066296);
    }

    /**
     * 卡片底板：背景、角标、标题与描述，左 8 内 8。
     */
    private void paintCardChrome(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int lineY, boolean hovered,
                                 boolean navigable, String badgeGlyph, String title, String desc, int descRightReserve) {
        // Navigable cards use the entry fill, which reflects hover; the switch card gets a flat
        // fill that never highlights.
        if (navigable) {
            GuiHelper.fillEntryCard(g, cardX, lineY, cardW, CARD_H, hovered);
        } else {
            g.fill(cardX, lineY, cardX + cardW, lineY + CARD_H, SETTINGS_ROW_BG);
        }

        int badgeX = cardX + 8;
        // Badge centred vertically at lineY + 6, with its glyph 5 pixels lower.
        int badgeY = lineY + (CARD_H - BADGE_SIZE) / 2;
        GuiHelper.fillEntryBadge(g, badgeX, badgeY, BADGE_SIZE);
        g.centeredText(font, badgeGlyph, badgeX + BADGE_SIZE / 2, badgeY + 5, -2236963);

        int textX = badgeX + BADGE_SIZE + 6;
        int titleY = GuiHelper.entryCardTitleY(font, lineY, CARD_H);
        int subY = GuiHelper.entryCardSubtitleY(font, lineY, CARD_H);
        g.text(font, title, textX, titleY, -2236963);
        // The description width never drops below 20. For cardW = 300 with reserve 30: 300 - 32 -
        // 30 = 238.
        int descMax = Math.max(20, cardX + cardW - textX - descRightReserve);
        GuiHelper.drawEntryCardSubtitle(g, font, desc, textX, subY, descMax);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        int cardX = x + CARD_MARGIN;
        int cardW = w - CARD_MARGIN * 2;

        // The switch is tried first, with an event rebuilt from the click position, button 1 and
        // modifiers 0.
        if (button == 1 && allowSwitchWidget.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false)) {
            return true;
        }

        // Each entry card needs button 1, a recorded Y of at least 0 and a point inside its
        // rectangle. The cards are 6 pixels apart and do not overlap, so at most one matches.
        if (button == 1 && analogCardY >= 0 &&
                mouseX >= cardX && mouseX < cardX + cardW &&
                mouseY >= analogCardY && mouseY < analogCardY + CARD_H) {
            settings.openAnalogMovementScreen();
            return true;
        }

        if (button == 1 && vkCardY >= 0 &&
                mouseX >= cardX && mouseX < cardX + cardW &&
                mouseY >= vkCardY && mouseY < vkCardY + CARD_H) {
            settings.openOnScreenKeyboardScreen();
            return true;
        }

        if (button == 1 && tipsCardY >= 0 &&
                mouseX >= cardX && mouseX < cardX + cardW &&
                mouseY >= tipsCardY && mouseY < tipsCardY + CARD_H) {
            settings.openTipsScreen();
            return true;
        }

        if (button == 1 && thresholdCardY >= 0 &&
                mouseX >= cardX && mouseX < cardX + cardW &&
                mouseY >= thresholdCardY && mouseY < thresholdCardY + CARD_H) {
            settings.openThresholdScreen();
            return true;
        }

        if (button == 1 && backButtonCardY >= 0 &&
                mouseX >= cardX && mouseX < cardX + cardW &&
                mouseY >= backButtonCardY && mouseY < backButtonCardY + CARD_H) {
            settings.openBackButtonAdaptScreen();
            return true;
        }

        if (button == 1 && detectionCardY >= 0 &&
                mouseX >= cardX && mouseX < cardX + cardW &&
                mouseY >= detectionCardY && mouseY < detectionCardY + CARD_H) {
            settings.openKeyDetectionScreen();
            return true;
        }

        if (button == 1 && aboutCardY >= 0 &&
                mouseX >= cardX && mouseX < cardX + cardW &&
                mouseY >= aboutCardY && mouseY < aboutCardY + CARD_H) {
            settings.openInfoScreen();
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each scroll notch moves one card plus one gap (36 pixels), and the scroll is always
        // reported as handled.
        applyPanelScroll(scrollY, CARD_H + CARD_GAP);
        return true;
    }

    private void toggleControllerEnabled() {
        // Flips the flag and then pushes it out: the switch and the keyboard gate always, the
        // mapper and the saved config only when they exist.
        controllerEnabled = !controllerEnabled;
        allowSwitchWidget.setOn(controllerEnabled);
        BindingMapper mapper = ControlFlex.getBindingMapper();
        if (mapper != null) {
            mapper.setControllerEnabled(controllerEnabled);
        }
        OnScreenKeyboardGate.get().setControllerEnabled(controllerEnabled);
        TemplateManager templateManager = ControlFlex.getTemplateManager();
        if (templateManager != null) {
            templateManager.saveClientConfigField("controllerEnabled", controllerEnabled);
        }
    }
}
