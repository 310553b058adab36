/*
 * Draws the on-screen keyboard settings page as four stacked cards inside a scrolling content
 * area: an enable switch, a size slider, a 2x2 grid of layout styles, and a list of controller
 * binds with a keycap-move device dropdown. Every render rebuilds the list of clickable
 * rectangles, the slider geometry and the hover tip from scratch, and click handling then tests
 * those recorded rectangles. Clicks go first to the dropdown, then the switch, the slider and
 * finally the recorded hits. The dropdown's items are rebuilt from the keyboard bindings whenever
 * they may have changed, always leaving out the device that chat binds suggest stealing. Changes
 * are written straight to the config, bindings or style file as they happen.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.gui.menu.MultiSelectDropdown;
import com.peldeto.controlflex.gui.tip.TipTooltip;
import com.peldeto.controlflex.gui.util.BindingCellChrome;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;
import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;
import com.peldeto.controlflex.keyboard.ChatBinds;
import com.peldeto.controlflex.keyboard.ChatConflict;
import com.peldeto.controlflex.keyboard.KeyboardBindingCapture;
import com.peldeto.controlflex.keyboard.KeyboardBindings;
import com.peldeto.controlflex.keyboard.KeyboardSettings;
import com.peldeto.controlflex.keyboard.KeyboardStyle;
import com.peldeto.controlflex.keyboard.KeyboardStyleFile;
import com.peldeto.controlflex.keyboard.KeyboardStylePreview;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardConfig;
import com.peldeto.controlflex.keyboard.QuickTextStore;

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

/**
 * On-screen keyboard settings page: enable switch, size, style, keycap move devices and binds.
 */
public class OnScreenKeyboardSettingsScreen extends SettingsFullScreenBase {

    /**
     * Vertical space after each card; it also separates a card's description from its tiles or
     * rows, and it is the gap between the two rows of style tiles.
     */
    private static final int CARD_GAP = 6;
    /**
     * Height of each bind row; the binds card reserves ROWS.length + 1 rows, one for the
     * keycap-move row plus one per table entry.
     */
    private static final int ROW_H = 24;
    /**
     * Width reserved for the enable switch, also reused as the width of the clear and reset chips
     * in each bind row.
     */
    private static final int SWITCH_W = 36;

    /** Right padding for the bind columns inside the card. */
    private static final int TRAILING_PAD = 8;
    /**
     * Padding on every side inside a card; title, description and controls all start this far from
     * the card edges.
     */
    private static final int INNER = 8;

    /**
     * Each entry is read as {group, lang key, action id}: index 1 labels the row and index 2 is
     * the action id used for bindings, hits and conflict names. Row order here is the drawing
     * order.
     */
    private static final String[][] ROWS = {
            {"cursor", "controlflex.osk.bind.cursor_left", "cursorLeft"},
            {"cursor", "controlflex.osk.bind.cursor_right", "cursorRight"},
            {"cursor", "controlflex.osk.bind.clear", "clear"},
            {"key", "controlflex.osk.bind.slash", "slash"},
            {"key", "controlflex.osk.bind.space", "space"},
            {"key", "controlflex.osk.bind.tab", "tab"},
            {"key", "controlflex.osk.bind.home", "home"},
            {"key", "controlflex.osk.bind.end", "end"},
            {"key", "controlflex.osk.bind.delete", "delete"},
            {"key", "controlflex.osk.bind.done", "done"},
            {"key", "controlflex.osk.bind.newline", "newline"}
    };

    /** Horizontal gap between keyboard-style preview tiles. */
    private static final int STYLE_TILE_GAP = 6;
    private static final int STYLE_TILE_VGAP = 6;
    /**
     * Preview height inside a 62-pixel tile: the preview starts 3 pixels down, so the name label
     * sits at tile y + 3 + 44 + 4 = y + 51.
     */
    private static final int STYLE_PREVIEW_H = 44;
    /** Keyboard size slider row (below description wrap). */
    private static final int SLIDER_ROW_H = 16;
    /**
     * Height of the slider's click area, used only when hit-testing in handleSizeSlider.
     */
    private static final int SLIDER_H = 12;
    /**
     * Blue used for card titles and also for the border of the currently selected style tile.
     */
    private static final int SECTION_TITLE = 0xFF55AAFF;
    /**
     * Horizontal inset of every card from each side of the content area.
     */
    private static final int CARD_MARGIN = 8;
    /**
     * Vertical gap between the rows of keyboard-style tiles.
     */
    private static int gapBetweenTiles() {
        return CARD_GAP;
    }

    /**
     * Translucent red laid over a cell whose binding collides with another; the hover variant uses
     * alpha 0x55 instead of 0x33 so it darkens under the mouse.
     */
    private static final int CONFLICT_CELL_BG = 0x33FF5555;
    private static final int CONFLICT_CELL_BG_HOVER = 0x55FF5555;

    /**
     * Its position is reassigned every frame by enableCard, because the card moves with scrolling.
     */
    private final IOSwitchWidget enableSwitch;
    private final MultiSelectDropdown keycapMove = new MultiSelectDropdown();
    private final TipTooltip tipTooltip = new TipTooltip();

    /**
     * Mirror of the config flag, read once when the screen opens; toggleEnabled keeps it and the
     * config in step.
     */
    private boolean enabled;
    /**
     * Scroll offset in pixels; clamped against the height measured in the most recent render.
     */
    private int scroll;
    /**
     * Total stacked height of all cards from the last render, used as the scroll limit.
     */
    private int contentHeight;
    /**
     * Cleared at the start of every render and set by whatever cell the mouse is over;
     * renderOverlays shows it as a tooltip.
     */
    private String hoverTip;
    private int hoverColor;
    /**
     * The three slider fields hold -1 until sizeCard lays the slider out in the current frame;
     * handleSizeSlider ignores clicks while they are negative.
     */
    private int sizeSliderX = -1;
    private int sizeSliderW = -1;
    private int sizeSliderY = -1;

    /**
     * Clickable regions rebuilt on every render; clicks test them in insertion order and the first
     * match wins.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Sets up the switch and dropdown, removes the chat steal device from the saved keycap-move
     * set, and fills the dropdown items once before the first render.
     */
    public OnScreenKeyboardSettingsScreen(Screen parentScreen) {
        super(parentScreen);
        enabled = OnScreenKeyboardConfig.isEnabled(ControlFlex.getTemplateManager());
        enableSwitch = new IOSwitchWidget(0, 0, enabled);
        // Routing switch clicks through toggleEnabled updates the field, the switch and the config
        // together.
        enableSwitch.setExternalToggleHandler(this::toggleEnabled);
        keycapMove.setMenuMinWidth(BindingCellChrome.clusterWidth(true));
        keycapMove.setMenuAlignEnd(false);
        keycapMove.setLabels(I18n.get("controlflex.osk.keycap_move.allow_all"),
                I18n.get("controlflex.osk.keycap_move.default"),
                I18n.get("controlflex.osk.keycap_move.done"));
        // Each callback recomputes the steal device, falling back to "dpad" when no chat binds
        // exist, and always ends with syncKeycapMove so the menu reflects the stored set.
        keycapMove.setListener(new MultiSelectDropdown.Listener() {
            @Override
            public void onToggle(String id, boolean checked) {
                KeyboardBindings bindings = ControlFlex.getKeyboardBindings();
                ChatBinds chat = ControlFlex.getChatBinds();
                String steal = chat == null ? "dpad" : chat.suggestSteal();
                // The steal device is locked in the menu; a toggle on it is ignored apart from
                // resyncing the items.
                if (id.equals(steal)) {
                    syncKeycapMove();
                    return;
                }
                // With no bindings nothing is stored, but the resync still runs so the menu state
                // matches the defaults.
                if (bindings != null) bindings.setKeycapMoveDevice(id, checked);
                syncKeycapMove();
            }

            @Override
            public void onAllowAll() {
                KeyboardBindings bindings = ControlFlex.getKeyboardBindings();
                ChatBinds chat = ControlFlex.getChatBinds();
                String steal = chat == null ? "dpad" : chat.suggestSteal();
                if (bindings != null) {
                    List<String> all = new ArrayList<>();
                    // "Allow all" stores every keycap-move device except the one chat binds steal.
                    for (String device : KeyboardBindings.KEYCAP_MOVE_DEVICES) {
                        if (!device.equals(steal)) all.add(device);
                    }
                    bindings.setKeycapMoveDevices(all);
                }
                syncKeycapMove();
            }

            @Override
            public void onDefaultOnly() {
                KeyboardBindings bindings = ControlFlex.getKeyboardBindings();
                ChatBinds chat = ControlFlex.getChatBinds();
                String steal = chat == null ? "dpad" : chat.suggestSteal();
                if (bindings != null) {
                    List<String> def = new ArrayList<>();
                    for (String device : KeyboardBindings.DEFAULT_KEYCAP_MOVE) {
                        if (!device.equals(steal)) def.add(device);
                    }
                    // If filtering removes every default device, for example when the defaults
                    // hold only the steal device, the unfiltered default list is stored so the set
                    // is never empty.
                    bindings.setKeycapMoveDevices(def.isEmpty() ? KeyboardBindings.DEFAULT_KEYCAP_MOVE : def);
                }
                syncKeycapMove();
            }
        });
        KeyboardBindings bindings = ControlFlex.getKeyboardBindings();
        ChatBinds chat = ControlFlex.getChatBinds();
        // The prune only runs when both bindings and chat binds are present; otherwise the stored
        // set is left untouched.
        if (bindings != null && chat != null) {
            bindings.pruneKeycapMoveDevice(chat.suggestSteal());
        }
        syncKeycapMove();
    }

    @Override
    protected String backLabel() {
        return I18n.get("controlflex.panel.other");
    }

    @Override
    protected String panelTitle() {
        return I18n.get("controlflex.other.osk_page_title");
    }

    @Override
    public void setHoveredTipText(String text) {
        // The single-argument form uses colour 0, the same value renderContent resets to.
        setHoveredTipText(text, 0);
    }

    @Override
    public void setHoveredTipText(String text, int colorArgb) {
        hoverTip = text;
        hoverColor = colorArgb;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // Per-frame state is cleared first so hits, tips and slider geometry reflect only what is
        // drawn in this frame.
        hits.clear();
        hoverTip = null;
        hoverColor = 0;
        sizeSliderW = -1;
        sizeSliderX = -1;
        sizeSliderY = -1;
        Font font = Minecraft.getInstance().font;
        int cardX = contentX + CARD_MARGIN;
        int cardW = contentW - CARD_MARGIN - CARD_MARGIN;
        // Clamping before layout keeps the offset valid if the content area has grown since the
        // last frame.
        scroll = clampScrollValue(scroll);
        // Each card method draws at y and returns the y where the next card starts, including its
        // trailing gap.
        int y = contentY + 5 - scroll;
        y = enableCard(g, font, cardX, cardW, y, sMouseX, sMouseY);
        y = sizeCard(g, font, cardX, cardW, y, sMouseX, sMouseY);
        y = styleCard(g, font, cardX, cardW, y, sMouseX, sMouseY);
        y = bindingCard(g, font, cardX, cardW, y, sMouseX, sMouseY);
        // Because y started at contentY + 5 - scroll, adding scroll back and subtracting the start
        // gives the full stacked height; for example, cards totalling 400 pixels leave
        // contentHeight at 400 whatever the scroll.
        contentHeight = y + scroll - (contentY + 5);
        // A second clamp applies the freshly measured height, so the offset shrinks at once if
        // content got shorter.
        scroll = clampScrollValue(scroll);
    }

    private int sizeCard(GuiGraphicsExtractor g, Font font,
                         int cardX, int cardW, int y, int mx, int my) {
        int textX = cardX + INNER;
        int innerW = cardW - INNER * 2;
        String desc = I18n.get("controlflex.osk.size_desc");
        int descH = GuiHelper.wrappedEntryCardSubtitleHeight(font, desc, innerW);
        // Card height is padding, title line, 2-pixel gap, wrapped description, 6-pixel gap,
        // slider row and bottom padding.
        int h = INNER + font.lineHeight + 2 + descH + 6 + SLIDER_ROW_H + INNER;
        GuiHelper.fillEntryCard(g, cardX, y, cardW, h, false);
        int titleY = y + INNER;
        g.text(font, I18n.get("controlflex.osk.size"), textX, titleY, SECTION_TITLE);
        int descY = titleY + font.lineHeight + 2;
        GuiHelper.drawWrappedEntryCardSubtitle(g, font, desc, textX, descY, innerW);
        float scale = OnScreenKeyboardConfig.keyboardScale(ControlFlex.getTemplateManager());
        // Scales that count as fill-width show a translated label instead of a number.
        String value = KeyboardSettings.isKeyboardFillWidth(scale)
                ? I18n.get("controlflex.chat_settings.size.keyboard_full")
                : KeyboardSettings.formatKeyboardScale(scale);
        int rowY = descY + descH + 6;
        int textY = rowY + (SLIDER_ROW_H - font.lineHeight) / 2;
        g.text(font, value, textX, textY, 0xFFCCCCCC);
        // The value column is at least as wide as "2.00x", so the slider does not shift sideways
        // as the label text changes.
        int valueW = Math.max(font.width("2.00x"), font.width(value));
        sizeSliderX = textX + valueW + INNER;
        // The slider fills the rest of the inner width but never drops below 8 pixels.
        sizeSliderW = Math.max(8, textX + innerW - sizeSliderX);
        sizeSliderY = rowY;
        // The drawn range 0.3 to 2.1 matches the mapping in handleSizeSlider.
        GuiHelper.drawSlider(g, sizeSliderX, rowY, sizeSliderW, scale, 0.3F, 2.1F);
        return y + h + CARD_GAP;
    }

    private boolean handleSizeSlider(int mx, int my) {
        if (sizeSliderX < 0 || sizeSliderW < 0) return false;
        // Only clicks inside the slider's row band and horizontal span change the scale.
        if (!GuiHelper.isHorizontalSliderHit(mx, my, sizeSliderY, sizeSliderX, sizeSliderW, SLIDER_H)) return false;
        float ratio = GuiHelper.horizontalSliderRatio(mx, sizeSliderX, sizeSliderW);
        // Maps the ratio onto 0.3..2.1: ratio 0 gives 0.3, 0.5 gives 1.2 and 1 gives 2.1.
        float value = 0.3F + ratio * 1.8F;
        OnScreenKeyboardConfig.setKeyboardScale(ControlFlex.getTemplateManager(), value);
        return true;
    }

    private int enableCard(GuiGraphicsExtractor g, Font font,
                           int cardX, int cardW, int y, int mx, int my) {
        int textX = cardX + INNER;
        // The description wraps short of the switch, leaving three paddings plus the switch width,
        // and never narrower than 20 pixels.
        int descMax = Math.max(20, cardW - INNER - INNER - SWITCH_W - INNER);
        String desc = I18n.get("controlflex.other.osk_enable_desc");
        int descH = GuiHelper.wrappedEntryCardSubtitleHeight(font, desc, descMax);
        int blockH = font.lineHeight + 2 + descH;
        // A minimum height of 34 keeps room for the switch when the description is short.
        int h = Math.max(34, INNER + blockH + INNER);
        GuiHelper.fillEntryCard(g, cardX, y, cardW, h, false);
        int titleY = y + INNER;
        g.text(font, I18n.get("controlflex.other.osk_enable"), textX, titleY, 0xFFDDDDDD);
        GuiHelper.drawWrappedEntryCardSubtitle(g, font, desc, textX, titleY + font.lineHeight + 2, descMax);
        // The switch is right-aligned in the card and level with the title; it is repositioned
        // each frame since the card scrolls.
        enableSwitch.setX(cardX + cardW - INNER - SWITCH_W);
        enableSwitch.setY(titleY);
        // Re-applying the field each frame keeps the switch showing the stored state.
        enableSwitch.setOn(enabled);
        enableSwitch.render(g, mx, my, 0f);
        return y + h + CARD_GAP;
    }

    private int styleCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int y, int mx, int my) {
        int titleY = y + INNER;
        String desc = I18n.get("controlflex.osk.style_desc");
        int descMax = Math.max(20, cardW - INNER * 2);
        int descY = titleY + font.lineHeight + 2;
        int descH = GuiHelper.wrappedEntryCardSubtitleHeight(font, desc, descMax);
        int tileGap = STYLE_TILE_GAP;
        int vGap = gapBetweenTiles();
        int tileH = 62;
        // Tiles start one card gap below the description; the card holds two tile rows of 62
        // pixels with a gap between them.
        int tilesTop = descY + descH + CARD_GAP;
        int h = tilesTop - y + tileH * 2 + vGap + INNER;
        GuiHelper.fillEntryCard(g, cardX, y, cardW, h, false);
        g.text(font, I18n.get("controlflex.osk.style"), cardX + INNER, titleY, SECTION_TITLE);
        GuiHelper.drawWrappedEntryCardSubtitle(g, font, desc, cardX + INNER, descY, descMax);
        // Two columns share the inner width minus one gap; a 300-pixel card gives (300 - 16 - 6) /
        // 2 = 139 pixels per tile.
        int tileW = (cardW - INNER * 2 - tileGap) / 2;
        int left = cardX + INNER;
        int right = left + tileW + tileGap;
        int lower = tilesTop + tileH + vGap;
        // The tile whose style matches the active one gets the highlighted border.
        KeyboardStyle current = ControlFlex.getKeyboardStyle();
        styleTile(g, font, left, tilesTop, tileW, tileH, current == KeyboardStyle.QWERTY, mx, my,
                KeyboardStyle.QWERTY, "qwerty");
        styleTile(g, font, right, tilesTop, tileW, tileH, current == KeyboardStyle.AZ, mx, my,
                KeyboardStyle.AZ, "az");
        styleTile(g, font, left, lower, tileW, tileH, current == KeyboardStyle.QWERTY_4, mx, my,
                KeyboardStyle.QWERTY_4, "qwerty4");
        styleTile(g, font, right, lower, tileW, tileH, current == KeyboardStyle.AZ_4, mx, my,
                KeyboardStyle.AZ_4, "az4");
        return y + h + CARD_GAP;
    }

    private void styleTile(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                           boolean on, int mx, int my, KeyboardStyle style, String id) {
        // Hover is tested before drawing so the fill and border can react to it.
        boolean hover = hit(mx, my, x, y, w, h);
        int previewH = STYLE_PREVIEW_H;
        int innerY = y + 3;
        g.fill(x, y, x + w, y + h, hover ? 0xFF16181E : 0xFF12141A);
        // Border colour precedence is selected, then hovered, then idle.
        GuiHelper.drawRectBorder(g, x, y, w, h, on ? SECTION_TITLE : (hover ? 0xFF5A5C68 : 0xFF3A3B44));
        KeyboardStylePreview.render(g, font, x + 3, y + 3, w - 6, previewH, style);
        String name = I18n.get("controlflex.osk.style." + id);
        String sub = I18n.get("controlflex.osk.style." + id + "_sub");
        int labelY = innerY + previewH + 4;
        g.text(font, name, x + 4, labelY, 0xFFDDDDDD, false);
        // The subtitle is right-aligned in the tile.
        int subX = x + w - 4 - font.width(sub);
        // The subtitle is drawn only if it leaves at least 6 pixels after the name; otherwise it
        // is left out rather than overlapping.
        if (subX >= x + 4 + font.width(name) + 6) {
            g.text(font, sub, subX, labelY, 0xFF8A8A96, false);
        }
        // The whole tile is clickable, and the hit carries the style id that handle resolves back
        // to a style.
        hits.add(new Hit(x, y, w, h, "style", id));
    }

    private int bindingCard(GuiGraphicsExtractor g, Font font,
                            int cardX, int cardW, int y, int mx, int my) {
        int textX = cardX + INNER;
        int titleY = y + INNER;
        String desc = I18n.get("controlflex.osk.binds_desc");
        int descMax = Math.max(20, cardW - INNER * 2);
        int descY = titleY + font.lineHeight + 2;
        int descH = GuiHelper.wrappedEntryCardSubtitleHeight(font, desc, descMax);
        int rowY = descY + descH + CARD_GAP;
        // Height covers the header, one row for keycap move, one row per ROWS entry and bottom
        // padding; 11 entries give 12 × 24 = 288 pixels of rows.
        int h = rowY - y + (ROWS.length + 1) * ROW_H + INNER;
        GuiHelper.fillEntryCard(g, cardX, y, cardW, h, false);
        g.text(font, I18n.get("controlflex.osk.binds"), textX, titleY, SECTION_TITLE);
        GuiHelper.drawWrappedEntryCardSubtitle(g, font, desc, textX, descY, descMax);
        drawKeycapMoveRow(g, font, cardX, cardW, rowY, mx, my);
        rowY += ROW_H;
        for (String[] row : ROWS) {
            int labelY = rowY + (ROW_H - font.lineHeight) / 2;
            g.text(font, I18n.get(row[1]), textX, labelY, 0xFFCCCCCC);
            KeyboardBindings bindings = ControlFlex.getKeyboardBindings();
            // Without live bindings each row falls back to its default slot, so the page still
            // renders.
            KeyboardBindings.Slot slot = bindings == null
                    ? KeyboardBindings.defaultSlot(row[2]) : bindings.get(row[2]);
            // Only the right edge is passed; drawSlot lays its cells out leftwards from there.
            drawSlot(g, font, cardX + cardW - TRAILING_PAD, rowY, slot, row[2], true, mx, my);
            rowY += ROW_H;
        }
        return y + h + CARD_GAP;
    }

    /** Row that picks which devices may move the keycap cursor. */
    private void drawKeycapMoveRow(GuiGraphicsExtractor g, Font font,
                                   int cardX, int cardW, int rowY, int mx, int my) {
        // Resyncing each frame keeps the dropdown items current after changes made elsewhere, such
        // as a steal device change.
        syncKeycapMove();
        int textX = cardX + INNER;
        int labelY = rowY + (ROW_H - font.lineHeight) / 2;
        g.text(font, I18n.get("controlflex.osk.bind.keycap_move"), textX, labelY, 0xFFCCCCCC);
        KeyboardBindings bindings = ControlFlex.getKeyboardBindings();
        List<String> devices = bindings == null
                ? KeyboardBindings.DEFAULT_KEYCAP_MOVE : bindings.keycapMoveDevices();
        int clusterW = BindingCellChrome.clusterWidth(true);
        // The device cluster is right-aligned to the same trailing edge as the bind cells below
        // it.
        int clusterX = cardX + cardW - TRAILING_PAD - clusterW;
        boolean hovered = hit(mx, my, clusterX, rowY, clusterW, ROW_H);
        // The field stays highlighted while its menu is open, even when the mouse has left it.
        BindingCellChrome.drawFieldCell(g, clusterX, rowY, clusterW, hovered || keycapMove.isOpen(), false);
        List<String> partners = ChatConflict.keycapMovePartners(
                ControlFlex.getChatBinds(), bindings, ControlFlex.getQuickText());
        // A non-empty partner list means another bind collides with the chosen move devices, so
        // the cell is tinted red.
        if (!partners.isEmpty()) {
            g.fill(clusterX + 1, rowY + 3, clusterX + clusterW - 1, rowY + ROW_H - 3,
                    hovered ? CONFLICT_CELL_BG_HOVER : CONFLICT_CELL_BG);
            // The conflict tip is suppressed while the menu is open so it does not cover the menu.
            if (hovered && !keycapMove.isOpen()) {
                setHoveredTipText(keycapConflictTip(partners), 0xFFFFAA55);
            }
        }
        drawKeycapMoveSummary(g, font, devices, clusterX, rowY, clusterW);
        // The menu is re-anchored to the cluster every frame so it follows scrolling.
        keycapMove.setMenuMinWidth(clusterW);
        keycapMove.setMenuAlignEnd(false);
        keycapMove.setBounds(clusterX, rowY, clusterW, ROW_H);
    }

    /** Draws each selected device as glyph + label while it fits, followed by the dropdown caret. */
    private void drawKeycapMoveSummary(GuiGraphicsExtractor g, Font font, List<String> devices,
                                       int colX, int rowY, int colW) {
        // Twelve pixels on the right are reserved for the caret, and items stop 4 pixels before
        // it.
        int caretW = 12;
        int cursor = colX + 6;
        int max = colX + colW - caretW - 4;
        int size = 16;
        GuideEntryResolver.GlyphContext ctx = GuideManager.getInstance().createDisplayGlyphContext();
        boolean first = true;
        // Devices are listed in the fixed device order, not in the order they were selected.
        for (String device : KeyboardBindings.KEYCAP_MOVE_DEVICES) {
            if (!devices.contains(device)) continue;
            String name = I18n.get("controlflex.osk.keycap_move." + deviceKey(device));
            // Names are drawn at 0.8 scale, so a 50-pixel name takes 40 pixels; with the 16-pixel
            // glyph and 3-pixel gap that item is 59 wide, plus 10 when it is not the first.
            int nameW = Math.max(1, Math.round(font.width(name) * 0.8F));
            int gap = first ? 0 : 10;
            int itemW = size + 3 + nameW;
            // The first item that does not fit ends the list, so later selected devices are not
            // shown.
            if (cursor + gap + itemW > max) break;
            cursor += gap;
            // Without a glyph context the glyph is skipped, but its 16-pixel slot is still kept
            // before the text.
            if (ctx != null && ctx.glyphMapper() != null && ctx.skin() != null) {
                int gy = ControllerGlyphRenderer.centeredSlotY(rowY, ROW_H, size);
                ControllerGlyphRenderer.drawInSlot(g, font, cursor, gy, 0xFFFFFFFF,
                        ctx.skin(), List.of(KeyboardBindings.glyphOfDevice(device)), ctx.glyphMapper(), 1f);
            }
            int textH = Math.max(1, Math.round(font.lineHeight * 0.8F));
            int textY = rowY + (ROW_H - textH) / 2;
            drawScaledLeft(g, font, name, cursor + size + 3, textY,
                    nameW + 2, textH, 0xFFCCCCCC, 0.8F);
            cursor += itemW;
            first = false;
        }
        int caretY = rowY + (ROW_H - font.lineHeight) / 2;
        g.text(font, "\u25BE", colX + colW - caretW + 1, caretY, 0xFF888888, false);
    }

    private static void drawScaledLeft(GuiGraphicsExtractor g, Font font, String text,
                                       int x, int y, int w, int h, int color, float scale) {
        // The width limit is converted to unscaled pixels before clipping; w = 42 at scale 0.8
        // allows (42 - 2) / 0.8 = 50 unscaled pixels.
        int maxUnscaled = Math.max(0, (int) ((w - 2) / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        // Push and pop around the translate and scale keep the transform from leaking into later
        // drawing.
        g.pose().pushMatrix();
        g.pose().translate(x, y + Math.max(0f, (h - Math.round(font.lineHeight * scale)) / 2f));
        g.pose().scale(scale, scale);
        g.text(font, clipped, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /** Clear and reset chips (when allowed), trigger mode cell and assigned pad buttons, laid out right to left. */
    private void drawSlot(GuiGraphicsExtractor g, Font font, int right, int y,
                          KeyboardBindings.Slot slot, String action, boolean allowReset, int mx, int my) {
        // While capture is armed for this action the clear and reset chips are neither drawn nor
        // clickable, but their space is still reserved so the other cells do not shift.
        boolean armed = KeyboardBindingCapture.armedAction(action);
        int textY = y + (ROW_H - font.lineHeight) / 2;
        int x = right;
        if (!armed) {
            x -= SWITCH_W;
            BindingCellChrome.drawActionChip(g, font, I18n.get("controlflex.column.clear"),
                    x, y, SWITCH_W, mx, my, false);
            hits.add(new Hit(x, y, SWITCH_W, ROW_H, "clear", action));
            if (allowReset) {
                x -= SWITCH_W + 4;
                BindingCellChrome.drawActionChip(g, font, I18n.get("controlflex.column.reset"),
                        x, y, SWITCH_W, mx, my, false);
                hits.add(new Hit(x, y, SWITCH_W, ROW_H, "reset", action));
            }
        } else {
            x -= SWITCH_W;
            if (allowReset) {
                x -= SWITCH_W + 4;
            }
        }
        // From right edge R the cells sit at R-36 for clear, R-76 for reset, R-172 for mode and
        // R-296 for the pad cell.
        int modeW = 92;
        x -= modeW + 4;
        boolean modeHovered = hit(mx, my, x, y, modeW, ROW_H);
        int modeContentX = BindingCellChrome.contentX(x);
        int modeContentW = BindingCellChrome.contentW(modeW);
        // While armed the mode cell is read-only and gets no hit, so the trigger cannot change
        // during capture.
        if (armed) {
            BindingCellChrome.drawReadonlyCell(g, x, y, modeW);
            BindingCellChrome.drawScaledCentered(g, font,
                    slot.trigger().getDisplayName(), x, y, modeW, 0xFF7A7A88);
        } else {
            BindingCellChrome.drawEditableCell(g, font, x, y, modeW, textY,
                    modeHovered, false);
            BindingCellChrome.drawScaledCentered(g, font, slot.trigger().getDisplayName(),
                    modeContentX, y, modeContentW, BindingCellChrome.modeColor(slot.trigger()));
            hits.add(new Hit(x, y, modeW, ROW_H, "mode", action));
        }
        int padW = 120;
        x -= padW + 4;
        // The pad cell's hover and click area extends 2 pixels to the left of its drawn box.
        boolean padHovered = hit(mx, my, x - 2, y, padW + 2, ROW_H);
        BindingCellChrome.drawEditableCell(g, font, x, y, padW, textY, padHovered, armed);
        List<String> partners = ChatConflict.partners(action, slot.buttons(), slot.trigger(),
                ControlFlex.getChatBinds(), ControlFlex.getKeyboardBindings(), ControlFlex.getQuickText());
        // Conflicts are only shown for bound slots; an unbound slot never tints red even if
        // partners are reported.
        if (slot.bound() && !partners.isEmpty()) {
            g.fill(x + 1, y + 3, x + padW - 1, y + ROW_H - 3,
                    padHovered ? CONFLICT_CELL_BG_HOVER : CONFLICT_CELL_BG);
            if (padHovered && !armed) {
                setHoveredTipText(conflictTip(slot.buttons(), partners), 0xFFFFAA55);
            }
        }
        int padContentX = BindingCellChrome.contentX(x);
        int padContentW = BindingCellChrome.contentW(padW);
        // While armed the cell shows the capture prompt built from the buttons pressed so far.
        if (armed) {
            BindingCellChrome.drawScaledCentered(g, font,
                    BindingCellChrome.capturePrompt(KeyboardBindingCapture.capturedButtons()),
                    padContentX, y, padContentW, 0xFF55FF55);
        } else if (slot.bound()) {
            // When pad glyphs cannot be drawn the buttons fall back to a text label.
            if (!BindingCellChrome.drawPadGlyphs(g, font, slot.buttons(), padContentX, y, padContentW)) {
                BindingCellChrome.drawScaledCentered(g, font, buttonLabel(slot.buttons()),
                        padContentX, y, padContentW, 0xFFCCCCCC);
            }
        } else {
            BindingCellChrome.drawUnboundDash(g, font, padContentX, y, padContentW);
        }
        // The pad hit is added in every state, so clicking it while armed arms capture for this
        // action again.
        hits.add(new Hit(x - 2, y, padW + 2, ROW_H, "pad", action));
    }

    /**
     * Builds a multi-line tip: a translated prefix filled with the button label and "SCREEN", then
     * one dot-prefixed line per colliding bind.
     */
    private String conflictTip(List<String> buttons, List<String> partners) {
        StringBuilder sb = new StringBuilder();
        sb.append(I18n.get("controlflex.binding_panel.dispatch.pad_conflict_prefix",
                buttonLabel(buttons), "SCREEN"));
        for (String id : partners) {
            sb.append('\n').append("\u00B7 ").append(partnerName(id));
        }
        return sb.toString();
    }

    /**
     * Same layout as conflictTip but with a fixed prefix, as there is no single button set to
     * name.
     */
    private String keycapConflictTip(List<String> partners) {
        StringBuilder sb = new StringBuilder();
        sb.append(I18n.get("controlflex.osk.keycap_move.conflict_prefix"));
        for (String id : partners) {
            sb.append('\n').append("\u00B7 ").append(partnerName(id));
        }
        return sb.toString();
    }

    /**
     * Resolves a partner id to a readable name, trying quick text entries, then this page's rows,
     * then keycap move, then chat actions and families.
     */
    private static String partnerName(String id) {
        if (ChatConflict.isQuickId(id)) {
            QuickTextStore quick = ControlFlex.getQuickText();
            int index = ChatConflict.quickIndex(id);
            // An out-of-range or unavailable quick text entry falls back to the raw id.
            if (quick != null && index >= 0 && index < quick.entries().size()) {
                return quick.entries().get(index).text();
            }
            return id;
        }
        for (String[] row : ROWS) {
            if (row[2].equals(id)) return I18n.get(row[1]);
        }
        String langKey;
        switch (id) {
            case "keycapMove":
                langKey = "controlflex.osk.bind.keycap_move";
                break;
            default:
                // Ids not known to chat binds are passed straight to I18n.get as if they were
                // keys.
                langKey = ChatBinds.ACTIONS.contains(id) || ChatBinds.FAMILY_IDS.contains(id)
                        ? ChatBinds.langKey(id) : id;
                break;
        }
        return I18n.get(langKey);
    }

    /**
     * Joins button display names with " + "; an empty list gives an empty string.
     */
    private static String buttonLabel(List<String> buttons) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buttons.size(); i++) {
            if (i > 0) sb.append(" + ");
            sb.append(ActionBinding.getButtonDisplayName(buttons.get(i)));
        }
        return sb.toString();
    }

    private void syncKeycapMove() {
        KeyboardBindings bindings = ControlFlex.getKeyboardBindings();
        ChatBinds chat = ControlFlex.getChatBinds();
        String steal = chat == null ? "dpad" : chat.suggestSteal();
        // The steal device is removed from the selection, whether it comes from live bindings or
        // from the defaults.
        List<String> selected = bindings == null
                ? withoutDevice(KeyboardBindings.DEFAULT_KEYCAP_MOVE, steal)
                : withoutDevice(bindings.keycapMoveDevices(), steal);
        // With one or no devices left, the remaining checked item is disabled so the selection can
        // never be emptied from the menu; selecting only leftStick makes leftStick unclickable.
        boolean last = selected.size() <= 1;
        List<MultiSelectDropdown.Item> items = new ArrayList<>();
        for (String device : KeyboardBindings.KEYCAP_MOVE_DEVICES) {
            // The steal device is always shown unchecked and disabled, with a note explaining the
            // lock.
            boolean stealLock = device.equals(steal);
            boolean on = selected.contains(device) && !stealLock;
            String label = I18n.get("controlflex.osk.keycap_move." + deviceKey(device));
            String note = stealLock
                    ? I18n.get("controlflex.chat_settings.select.locked_steal") : "";
            boolean disabled = stealLock || (on && last);
            items.add(new MultiSelectDropdown.Item(device, label, note, "", disabled, on));
        }
        keycapMove.setItems(items);
        keycapMove.setButtonTexts("", "");
    }

    /**
     * Returns a new list, leaving the input list unchanged.
     */
    private static List<String> withoutDevice(List<String> devices, String skip) {
        List<String> out = new ArrayList<>();
        for (String device : devices) {
            if (!device.equals(skip)) out.add(device);
        }
        return out;
    }

    /**
     * Maps device ids to lang key suffixes; any id other than the two sticks maps to "dpad".
     */
    private static String deviceKey(String device) {
        String key;
        switch (device) {
            case "leftStick":
                key = "left_stick";
                break;
            case "rightStick":
                key = "right_stick";
                break;
            default:
                key = "dpad";
                break;
        }
        return key;
    }

    @Override
    protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // The menu is drawn over the content; while it is open the hover tooltip is cleared so the
        // two never overlap.
        keycapMove.renderMenu(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        if (!keycapMove.isOpen() && hoverTip != null && !hoverTip.isEmpty()) {
            tipTooltip.setTip(hoverTip, hoverColor);
            tipTooltip.extractRenderState(g, sMouseX, sMouseY, scaledWidth(), scaledHeight());
        } else {
            tipTooltip.clear();
        }
    }

    @Override
    protected boolean onDragContent(double sx, double sy, int button, double dragX, double dragY) {
        // Only button value 1 drags the size slider; other buttons fall through unhandled.
        if (button != 1) return false;
        return handleSizeSlider((int) sx, (int) sy);
    }

    @Override
    protected boolean onClickContent(double sx, double sy, int button) {
        // Clicks with any other button value are ignored.
        if (button != 1) return false;
        // The dropdown is tested first so an open menu takes clicks that land over the cards
        // beneath it.
        if (keycapMove.mouseClicked(sx, sy)) return true;
        if (enableSwitch.mouseClicked(
                new MouseButtonEvent(sx, sy, new MouseButtonInfo(button, 0)), false)) return true;
        if (handleSizeSlider((int) sx, (int) sy)) return true;
        // The first hit containing the point handles the click, so overlapping rectangles resolve
        // in drawing order.
        for (Hit hit : hits) {
            if (hit.contains(sx, sy)) {
                handle(hit);
                return true;
            }
        }
        return false;
    }

    private void handle(Hit hit) {
        KeyboardBindings bindings = ControlFlex.getKeyboardBindings();
        switch (hit.kind) {
            // The chosen style is applied at once and saved to style.json in the keyboard settings
            // directory.
            case "style" -> {
                KeyboardStyle style = KeyboardStyle.fromName(hit.id);
                ControlFlex.setKeyboardStyle(style);
                KeyboardStyleFile.save(KeyboardSettings.directory(
                        Minecraft.getInstance().gameDirectory.toPath()).resolve("style.json"), style);
            }
            // Arming starts capture for the action; the cell then shows the capture prompt on the
            // next render.
            case "pad" -> KeyboardBindingCapture.armAction(hit.id);
            case "mode" -> cycle(bindings, hit.id);
            case "reset" -> {
                // Reset and clear do nothing without live bindings.
                if (bindings == null) return;
                KeyboardBindings.Slot d = KeyboardBindings.defaultSlot(hit.id);
                bindings.assign(hit.id, d.buttons(), d.trigger());
            }
            case "clear" -> {
                if (bindings == null) return;
                // Clearing stores no buttons and sets the trigger back to PRESS.
                bindings.assign(hit.id, List.of(), TriggerMode.PRESS);
            }
            default -> {
            }
        }
    }

    /**
     * Keeps the buttons and advances the trigger to the next mode; does nothing without bindings.
     */
    private void cycle(KeyboardBindings bindings, String action) {
        if (bindings == null) return;
        KeyboardBindings.Slot slot = bindings.get(action);
        bindings.assign(action, slot.buttons(), slot.trigger().next());
    }

    @Override
    protected boolean onScrollContent(double sx, double sy, double delta) {
        // While the menu is open it takes the scroll instead of the page.
        if (keycapMove.isOpen()) return keycapMove.mouseScrolled(delta);
        // Each scroll step moves 12 pixels; a delta of -1 adds 12 to the offset, moving content
        // up.
        scroll = clampScrollValue(scroll - (int) Math.round(delta * 12));
        return true;
    }

    private int clampScrollValue(int v) {
        // The limit is content height minus visible height, never negative: 500 of content in a
        // 300-pixel area allows 0..200, shorter content pins the offset at 0.
        int max = Math.max(0, contentHeight - contentH);
        return Math.max(0, Math.min(v, max));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Escape closes the open menu first, then cancels an armed capture, and only otherwise
        // reaches the base screen.
        if (keyCode == InputConstants.KEY_ESCAPE && keycapMove.handleEscape()) return true;
        if (keyCode == InputConstants.KEY_ESCAPE && KeyboardBindingCapture.armed()) {
            KeyboardBindingCapture.cancel();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Flips the state, updates the switch and writes the config in one step.
     */
    private void toggleEnabled() {
        enabled = !enabled;
        enableSwitch.setOn(enabled);
        OnScreenKeyboardConfig.setEnabled(ControlFlex.getTemplateManager(), enabled);
    }

    /**
     * Half-open test: x = 10, w = 5 covers 10 through 14, so touching rectangles never both match.
     */
    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * A clickable rectangle recorded during render; kind is one of style, pad, mode, reset or
     * clear, and id is the style or action id.
     */
    private record Hit(int x, int y, int w, int h, String kind, String id) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
