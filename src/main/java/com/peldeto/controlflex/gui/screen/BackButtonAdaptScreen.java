/*
 * Shows a scrollable settings page with two cards: a wrapped tip text and a range card holding a
 * MultiSelectDropdown of back-button key categories above a wrapped note. syncDropdown rebuilds
 * the dropdown's texts and rows from BackButtonKeyPolicy, both at construction and after each
 * change; the listener writes BackButtonConfig, saves it, refreshes the policy and then rebuilds.
 * renderContent lays the cards out from heights computed with the same wrapping used to draw them,
 * records contentHeight and clamps scrollY, which renderOverlays then uses for the scrollbar.
 * Button-1 clicks and, while the menu is open, wheel input go to the dropdown; Escape reaches the
 * screen only if the dropdown does not handle it.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BackButtonCategory;
import com.peldeto.controlflex.binding.BackButtonKeyPolicy;
import com.peldeto.controlflex.binding.BindingKeyboardIds;
import com.peldeto.controlflex.config.BackButtonConfig;
import com.peldeto.controlflex.gui.menu.MultiSelectDropdown;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;

/**
 * “其它”子面板：返回键适配说明 + 按键范围（多选 Settings 面板）。
 */
public class BackButtonAdaptScreen extends SettingsFullScreenBase {

    /**
     * Id of the fixed F1–F25 row; the listener ignores toggles on it.
     */
    private static final String LOCKED_ID = "__fn__";

    private static final int CARD_GAP = 6;
    private static final int CARD_MARGIN = 8;
    private static final int INNER = 8;
    private static final int BODY_LINE_LEADING = 4;     // leading between wrapped body lines
    private static final int SCROLLBAR_W = 4;

    private static final int TIP_FILL = 0xFF1A1810;
    private static final int TIP_BORDER = 0xFF8A7040;
    private static final int TIP_TITLE = 0xFFE0C060;
    private static final int SECTION_TITLE = 0xFF55AAFF;
    private static final int NOTE_COLOR = 0xFF888888;

    /**
     * A single dropdown whose bounds are set on each frame in renderRangeCard, so clicks are
     * tested against the last drawn position.
     */
    private final MultiSelectDropdown dropdown = new MultiSelectDropdown();

    /**
     * Pixels scrolled from the top, kept within 0 to max(0, contentHeight - contentH) by
     * clampScrollValue.
     */
    private int scrollY;
    /**
     * Total laid-out height from the last renderContent; it is 0 before the first frame, which
     * keeps scrolling at 0 until then.
     */
    private int contentHeight;

    public BackButtonAdaptScreen(Screen parentScreen) {
        super(parentScreen);
        dropdown.setListener(new MultiSelectDropdown.Listener() {
            @Override
            public void onToggle(String id, boolean checked) {
                if (LOCKED_ID.equals(id)) return;
                BackButtonCategory cat = BackButtonCategory.byConfigKey(id);
                BackButtonConfig cfg = ControlFlex.getBackButtonConfig();
                // An unknown id or a missing config leaves everything unchanged, with no save or
                // resync.
                if (cat == null || cfg == null) return;
                cfg.setEnabled(cat, checked);
                persistAndRefresh();
            }

            @Override
            public void onAllowAll() {
                BackButtonConfig cfg = ControlFlex.getBackButtonConfig();
                if (cfg == null) return;
                cfg.setAllEnabled(true);
                persistAndRefresh();
            }

            @Override
            public void onDefaultOnly() {
                BackButtonConfig cfg = ControlFlex.getBackButtonConfig();
                if (cfg == null) return;
                cfg.resetToDefaults();
                persistAndRefresh();
            }
        });
        dropdown.setLabels(
            I18n.get("controlflex.backbutton.ranges.allow_all"),
            I18n.get("controlflex.backbutton.ranges.default_only"),
            I18n.get("controlflex.backbutton.ranges.done")
        );
        // Fills the dropdown's texts and rows before the first frame.
        reloadFromConfig();
    }

    @Override
    protected String backLabel() {
        return I18n.get("controlflex.panel.other");
    }

    @Override
    protected String panelTitle() {
        return I18n.get("controlflex.backbutton.page_title");
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        Font font = Minecraft.getInstance().font;
        int cardX = contentX + CARD_MARGIN;
        int cardW = contentW - CARD_MARGIN * 2;
        // The cards start 5px below the content top and are shifted up by the scroll offset.
        int lineY = contentY + 5 - scrollY;

        int tipH = tipCardHeight(font, cardW);
        renderTipCard(g, font, cardX, cardW, lineY, tipH);
        lineY += tipH + CARD_GAP;

        int rangeH = rangeCardHeight(font, cardW);
        renderRangeCard(g, font, cardX, cardW, lineY, rangeH, sMouseX, sMouseY);
        lineY += rangeH;

        // Adding scrollY back makes the height independent of scrolling: tipH 60, gap 6 and rangeH
        // 80 give 146 at any scrollY.
        contentHeight = (lineY + scrollY) - (contentY + 5);
        // Clamping after measuring keeps scrollY from passing the end when contentHeight shrinks.
        clampScroll();
    }

    @Override
    protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // The menu is drawn in the overlay pass above the cards and is placed within the full
        // scaled screen.
        dropdown.renderMenu(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);

        int max = Math.max(0, contentHeight - contentH);
        // No scrollbar is drawn when everything fits.
        if (max <= 0) return;
        int trackX = contentX + contentW - SCROLLBAR_W - 2;
        g.fill(trackX, contentY, trackX + SCROLLBAR_W, contentY + contentH, 0xFF1E1E1E);
        // The thumb is the visible share of the track, at least 12px: contentH 100 and max 100
        // give 100*100/200 = 50.
        int thumbH = Math.max(12, contentH * contentH / Math.max(contentH + max, 1));
        // Long arithmetic avoids int overflow; scrollY 50 of max 100 with a 50px thumb puts the
        // thumb 25px down.
        int thumbY = contentY + (int) ((long) scrollY * (contentH - thumbH) / max);
        g.fill(trackX, thumbY, trackX + SCROLLBAR_W, thumbY + thumbH, 0xFF666666);
    }

    @Override
    protected boolean onClickContent(double sx, double sy, int button) {
        // Only button 1 reaches the dropdown; other buttons return false unhandled.
        if (button != 1) return false;
        return dropdown.mouseClicked(sx, sy);
    }

    @Override
    protected boolean onScrollContent(double sx, double sy, double delta) {
        // An open menu takes the wheel; otherwise each step scrolls 10px, so delta 1 lowers
        // scrollY by 10.
        if (dropdown.isOpen()) return dropdown.mouseScrolled(delta);
        scrollY = clampScrollValue(scrollY - (int) (delta * 10));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE && dropdown.handleEscape()) return true;
        return super.keyPressed(event);
    }

    private void reloadFromConfig() {
        syncDropdown();
    }

    /**
     * Save and refresh come before the sync, because syncDropdown reads the enabled set from
     * BackButtonKeyPolicy, not from the config.
     */
    private void persistAndRefresh() {
        BackButtonConfig cfg = ControlFlex.getBackButtonConfig();
        if (cfg != null) {
            cfg.save();
            BackButtonKeyPolicy.get().refresh();
        }
        syncDropdown();
    }

    private void syncDropdown() {
        BackButtonKeyPolicy p = BackButtonKeyPolicy.get();
        Set<String> enabled = p.enabledCategories();
        int enabledCount = 1 + enabled.size(); // F1–F25 anchor + enabled categories

        dropdown.setButtonTexts(
            summaryText(p),
            I18n.get("controlflex.backbutton.ranges.summary_n", enabledCount)
        );

        List<MultiSelectDropdown.Item> items = new ArrayList<>();
        // The anchor row comes first with an empty description; unlike the category rows, both of
        // its trailing flags are true.
        items.add(new MultiSelectDropdown.Item(
            LOCKED_ID,
            I18n.get("controlflex.backbutton.ranges.locked_row"),
            "",
            keyCountLabel(BindingKeyboardIds.FN_BINDING_IDS.length),
            true,
            true
        ));
        // One row per category in enum order, checked when its config key is in the policy's
        // enabled set.
        for (BackButtonCategory c : BackButtonCategory.values()) {
            boolean on = enabled.contains(c.configKey());
            items.add(new MultiSelectDropdown.Item(
                c.configKey(),
                I18n.get(c.nameKey()),
                I18n.get(c.descKey()),
                keyCountLabel(c.keyCount()),
                false,
                on
            ));
        }
        dropdown.setItems(items);
    }

    /**
     * Builds "F1–F25" followed by " · " and the name of each enabled category in enum order, for
     * example "F1–F25 · A · B".
     */
    static String summaryText(BackButtonKeyPolicy p) {
        StringBuilder sb = new StringBuilder("F1\u2013F25");
        for (BackButtonCategory c : BackButtonCategory.values()) {
            if (p.enabledCategories().contains(c.configKey())) {
                sb.append(" \u00b7 ").append(I18n.get(c.nameKey()));
            }
        }
        return sb.toString();
    }

    private static String keyCountLabel(int count) {
        return I18n.get("controlflex.backbutton.ranges.key_count", count);
    }

    /**
     * Text layout must match tipCardHeight, or the text spills past the drawn border.
     */
    private void renderTipCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int lineY, int cardH) {
        g.fill(cardX, lineY, cardX + cardW, lineY + cardH, TIP_FILL);
        GuiHelper.drawRectBorder(g, cardX, lineY, cardW, cardH, TIP_BORDER);

        int x = cardX + INNER;
        int y = lineY + INNER;
        int innerW = cardW - INNER * 2;

        g.text(font, I18n.get("controlflex.backbutton.tip_title"), x, y, TIP_TITLE);
        y += font.lineHeight + BODY_LINE_LEADING;

        drawWrapped(g, font, I18n.get("controlflex.backbutton.tip_body"), x, y, innerW, 0xFFC9BD94);
    }

    private void renderRangeCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int lineY, int cardH, int mx, int my) {
        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, cardH, false);

        int x = cardX + INNER;
        int y = lineY + INNER;
        int innerW = cardW - INNER * 2;

        g.text(font, I18n.get("controlflex.backbutton.ranges_title"), x, y, SECTION_TITLE);
        y += font.lineHeight + 6;

        // Bounds are updated on each frame, so the dropdown follows scrolling.
        dropdown.setBounds(x, y, innerW);
        dropdown.renderButton(g, mx, my);
        // The 22px advance matches the 16 + 6 in rangeCardHeight.
        y += 22;

        drawWrapped(g, font, I18n.get("controlflex.backbutton.ranges.note"), x, y, innerW, NOTE_COLOR);
    }

    private int tipCardHeight(Font font, int cardW) {
        int innerW = cardW - INNER * 2;
        int bodyH = wrappedHeight(font, I18n.get("controlflex.backbutton.tip_body"), innerW);
        // With lineHeight 9 and two body lines: 8 + 9 + 4 + 2*13 + 8 = 55.
        return INNER + font.lineHeight + BODY_LINE_LEADING + bodyH + INNER;
    }

    private int rangeCardHeight(Font font, int cardW) {
        int innerW = cardW - INNER * 2;
        int noteH = wrappedHeight(font, I18n.get("controlflex.backbutton.ranges.note"), innerW);
        // Mirrors renderRangeCard: with lineHeight 9 and one note line, 8 + 9 + 6 + 16 + 6 + 13 +
        // 8 = 66.
        return INNER + font.lineHeight + 6 + 16 + 6 + noteH + INNER;
    }

    private static int wrappedHeight(Font font, String text, int maxW) {
        // Width is held at 1 or more; this is the same call as in drawWrapped, so measured and
        // drawn heights agree.
        List<String> lines = LockChrome.wrapPlain(text, Math.max(1, maxW), font::width);
        // Zero wrapped lines still count as one line, each lineHeight plus 4px of leading.
        return Math.max(1, lines.size()) * (font.lineHeight + BODY_LINE_LEADING);
    }

    private static int drawWrapped(GuiGraphicsExtractor g, Font font, String text, int x, int y, int maxW, int color) {
        List<String> lines = LockChrome.wrapPlain(text, Math.max(1, maxW), font::width);
        int yy = y;
        int lineH = font.lineHeight + BODY_LINE_LEADING;
        for (String line : lines) {
            g.text(font, line, x, yy, color);
            yy += lineH;
        }
        // Returns the drawn height, which equals wrappedHeight except when there are no lines.
        return yy - y;
    }

    private void clampScroll() {
        scrollY = clampScrollValue(scrollY);
    }

    private int clampScrollValue(int v) {
        // The maximum is the overflow, which is 0 when the content is shorter than the view.
        int max = Math.max(0, contentHeight - contentH);
        return Math.max(0, Math.min(v, max));
    }
}
