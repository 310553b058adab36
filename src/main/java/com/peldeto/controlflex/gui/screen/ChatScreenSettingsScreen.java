/*
 * Draws the chat-screen options as a vertical stack of cards, each card method filling its
 * background at a running y and returning where the next card starts. Every renderContent pass
 * clears and refills the Hit list and the remembered positions of sliders, arrows, the draft field
 * and the add button, so clicks and drags are tested against the geometry of the last frame drawn.
 * Values are read from and written to the stores returned by ControlFlex; when a store is null,
 * defaults are drawn and edits are ignored. Dropdown menus, the confirm modal, the more-menu and
 * the tooltip are drawn after the content and get input ahead of it.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.gui.menu.ConfirmModal;
import com.peldeto.controlflex.gui.menu.MoreMenuHandler;
import com.peldeto.controlflex.gui.menu.MoreMenuItem;
import com.peldeto.controlflex.gui.menu.MultiSelectDropdown;
import com.peldeto.controlflex.gui.tip.TipTooltip;
import com.peldeto.controlflex.gui.util.BindingCellChrome;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;
import com.peldeto.controlflex.gui.widget.MoreMenuButton;
import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;
import com.peldeto.controlflex.keyboard.ChatBinds;
import com.peldeto.controlflex.keyboard.ChatConflict;
import com.peldeto.controlflex.keyboard.ChatDockLayout;
import com.peldeto.controlflex.keyboard.ChatDockPreview;
import com.peldeto.controlflex.keyboard.ChatFontSlot;
import com.peldeto.controlflex.keyboard.ChatHistoryStore;
import com.peldeto.controlflex.keyboard.ChatInputMode;
import com.peldeto.controlflex.keyboard.KeyboardBindingCapture;
import com.peldeto.controlflex.keyboard.KeyboardBindings;
import com.peldeto.controlflex.keyboard.KeyboardSettings;
import com.peldeto.controlflex.keyboard.KeyboardStyle;
import com.peldeto.controlflex.keyboard.QuickTextStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

/**
 * Options → Chat Screen: dock layout, size, font sizes, chat bindings, quick texts, history.
 */
public class ChatScreenSettingsScreen extends SettingsFullScreenBase {

    /**
     * Row height of one history entry, taller than R_QUICK because each entry stacks the message
     * line over a scaled timestamp line.
     */
    private static final int R_HIST = 28;
    /**
     * Shared row height for quick-text entries, binding rows, title and overflow toggles and the
     * style cycle row; the card heights are computed as multiples of it.
     */
    private static final int R_QUICK = 24;

    private static final int CARD_GAP = 6;
    private static final int CARD_MARGIN = 8;
    private static final int INNER = 8;
    /**
     * Section title colour, also reused as the border of the selected layout tile and as the hover
     * colour of the cycle arrows.
     */
    private static final int SECTION_TITLE = 0xFF55AAFF;
    private static final int SECTION_SUB = 0xFF7E90A0;
    private static final float SECTION_SCALE = 0.82f;
    private static final int INPUT_H = 16;
    private static final int BTN_H = 16;
    private static final int BTN_PAD_X = 8;
    private static final int BTN_GLYPH_H = 9;
    private static final int BTN_FILL = 0xFF26272C;
    private static final int BTN_FILL_HOVER = 0xFF32333A;
    private static final int BTN_BORDER = 0xFF3A3B44;
    private static final int BTN_TEXT = 0xFFCCCCCC;
    /**
     * Translucent red painted over a binding cell whose buttons clash with another action; the
     * hover variant is more opaque.
     */
    private static final int CONFLICT_CELL_BG = 0x33FF5555;
    private static final int CONFLICT_CELL_BG_HOVER = 0x55FF5555;
    /**
     * Size of the small previous/next boxes; the same constants are used both to draw them and to
     * hit-test them in handleStyleCycle and the history limit hits.
     */
    private static final int CYCLE_ARROW_W = 14;
    private static final int CYCLE_ARROW_H = 12;
    /** 上移/下移/置顶按钮共用尺寸。 */
    private static final int ORDER_BTN_W = 16;
    private static final int ORDER_BTN_H = 14;
    private static final int ORDER_BTN_GAP = 2;
    private static final int ORDER_INSET_Y = 5;
    private static final float HIST_TIME_SCALE = 0.7f;
    private static final int HIST_LINE_GAP = 2;
    private static final int HIST_SEP = 0xFF2E2E36;
    /**
     * Height of the dock preview inside each layout tile; the tile adds 18 pixels below it for the
     * name and subtitle line.
     */
    private static final int LAYOUT_PREVIEW_H = 52;
    private static final int LAYOUT_TILE_GAP = 6;
    private static final int SLIDER_H = 12;
    private static final int SLIDER_ROW_H = 16;
    private static final int SLIDER_COL_GAP = 8;
    private static final int SLIDER_STACK_GAP = 6;
    private static final int SWITCH_W = 36;
    private static final int SWITCH_H = 18;
    private static final int MODE_BTN_H = 18;
    private static final int MODE_BTN_PAD = 8;
    private static final int MODE_BTN_GAP = 4;
    private static final int MODE_LABEL_GAP = 10;

    /**
     * Order of the four layout tiles; index i lands in column i % 2 and row i / 2, so this array
     * fills a 2 by 2 grid left to right, top to bottom.
     */
    private static final ChatDockLayout[] LAYOUTS = {
            ChatDockLayout.DEFAULT, ChatDockLayout.NO_HINT,
            ChatDockLayout.KEYBOARD_HINTS, ChatDockLayout.MINIMAL
    };

    /**
     * Passing this value as the scrollTo constructor argument makes the first render scroll so the
     * quick-text card sits at the top of the view.
     */
    public static final String SCROLL_QUICK = "quick";

    /**
     * One-shot scroll request; renderContent clears it after acting on it, so later renders keep
     * the user's own scroll.
     */
    private String scrollTo;
    /**
     * Top of the quick-text card measured from the unscrolled content start, refreshed every
     * render and used as the scroll target for SCROLL_QUICK.
     */
    private int lastQuickCardTop;

    /**
     * Draft text for a new quick-text entry; addQuickText reads it and empties it once the store
     * accepts the text.
     */
    private final EditTextField draftInput = new EditTextField(256);
    private final TipTooltip tipTooltip = new TipTooltip();
    private final ConfirmModal addToQuickConfirm = new ConfirmModal();

    /**
     * Each row pairs a ChatBinds action id with the language key for its label; the row count also
     * feeds the height formula in bindsCard.
     */
    private static final String[][] FOCUS_ROWS = {
            {"focusPrev", "controlflex.chat_settings.focus_prev"},
            {"focusNext", "controlflex.chat_settings.focus_next"},
            {"focusKeyboard", "controlflex.chat_settings.focus_keyboard"},
            {"focusHistory", "controlflex.chat_settings.focus_history"},
            {"focusQuick", "controlflex.chat_settings.focus_quick"},
    };

    /**
     * Tooltip text for this frame; renderContent resets it, row drawers set it when hovered, and
     * renderOverlays shows it, so the last drawer to set it in a frame wins.
     */
    private String hoverTip;
    private int hoverColor;
    /**
     * Vertical scroll offset in pixels, kept within 0 and contentHeight minus the visible content
     * height by clampScrollValue.
     */
    private int scroll;
    /**
     * Total height of all cards measured during the last render; clampScrollValue reads it, so
     * clamping early in a frame uses the previous frame's height.
     */
    private int contentHeight;

    /**
     * Geometry of the draft input and add button from the last render; -1 means the element was
     * not laid out, and the click code checks for that before hit-testing.
     */
    private int inputX = -1;
    private int inputY = -1;
    private int inputW = -1;
    private int clearBtnW = 0;
    private int addBtnX = -1;
    private int addBtnY = -1;
    private int addBtnW = -1;
    private int fontSliderX = -1;
    private int fontSliderW = -1;
    /**
     * Top y of each font slider row, indexed by ChatFontSlot ordinal and reset to -1 at the start
     * of every render.
     */
    private final int[] fontSliderY = new int[ChatFontSlot.values().length];
    private int sizeSliderX = -1;
    private int sizeSliderW = -1;
    /**
     * The keyboard size slider is narrower than sizeSliderW because the follow-global button sits
     * to its right; the side-min slider uses the full width.
     */
    private int kbScaleSliderW = -1;
    private int kbScaleSliderY = -1;
    private int sideMinSliderY = -1;

    /**
     * Each switch is given a handler that flips the matching KeyboardSettings flag; its drawn
     * on/off state is set again from the settings on every render.
     */
    private final IOSwitchWidget historyTitleSwitch = new IOSwitchWidget(0, 0, true);
    private final IOSwitchWidget quickTitleSwitch = new IOSwitchWidget(0, 0, true);
    private final IOSwitchWidget quickOverflowSwitch = new IOSwitchWidget(0, 0, true);
    private final IOSwitchWidget historyOverflowSwitch = new IOSwitchWidget(0, 0, true);

    /**
     * Holds the open state and items of the overflow menu; its items are rebuilt each overlay
     * pass.
     */
    private final MoreMenuHandler moreMenuHandler = new MoreMenuHandler();
    private MoreMenuButton moreMenuButton;

    /**
     * Clickable rectangles registered while drawing; cleared at the start of every renderContent
     * and scanned in insertion order on click.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Picks the single device for suggestSteal; the other three dropdowns are multi-selects over
     * the same device list whose items lock the stolen device.
     */
    private final MultiSelectDropdown stealSelect = new MultiSelectDropdown();
    private final MultiSelectDropdown histSelect = new MultiSelectDropdown();
    private final MultiSelectDropdown quickSelect = new MultiSelectDropdown();
    private final MultiSelectDropdown suggestSelect = new MultiSelectDropdown();

    /**
     * Opens with no scroll target, so the page starts at the top.
     */
    public ChatScreenSettingsScreen(Screen parent) {
        this(parent, null);
    }

    /**
     * Wires labels and listeners for the four dropdowns and the four switches, then fills the
     * dropdowns once so they show the current ChatBinds state before the first render.
     */
    public ChatScreenSettingsScreen(Screen parent, String scrollTo) {
        super(parent);
        this.scrollTo = scrollTo;
        draftInput.setTextScale(0.85f);
        String allow = I18n.get("controlflex.osk.keycap_move.allow_all");
        String def = I18n.get("controlflex.osk.keycap_move.default");
        String done = I18n.get("controlflex.osk.keycap_move.done");
        histSelect.setLabels(allow, def, done);
        quickSelect.setLabels(allow, def, done);
        suggestSelect.setLabels(allow, def, done);
        // The steal dropdown gets an empty allow-all label and single-select mode; its onAllowAll
        // is a no-op below.
        stealSelect.setLabels("", def, done);
        stealSelect.setSingleSelect(true);
        // The four switch handlers each read the settings at click time, so they act on whatever
        // KeyboardSettings instance is current, and do nothing while it is null.
        historyTitleSwitch.setExternalToggleHandler(() -> {
            KeyboardSettings settings = ControlFlex.getKeyboardSettings();
            if (settings != null) {
                settings.setHistoryTitle(!settings.historyTitle());
            }
        });
        quickTitleSwitch.setExternalToggleHandler(() -> {
            KeyboardSettings settings = ControlFlex.getKeyboardSettings();
            if (settings != null) {
                settings.setQuickTitle(!settings.quickTitle());
            }
        });
        quickOverflowSwitch.setExternalToggleHandler(() -> {
            KeyboardSettings settings = ControlFlex.getKeyboardSettings();
            if (settings != null) {
                settings.setQuickAutoOverflow(!settings.quickAutoOverflow());
            }
        });
        historyOverflowSwitch.setExternalToggleHandler(() -> {
            KeyboardSettings settings = ControlFlex.getKeyboardSettings();
            if (settings != null) {
                settings.setHistoryAutoOverflow(!settings.historyAutoOverflow());
            }
        });
        histSelect.setListener(selectListener("histSelect"));
        quickSelect.setListener(selectListener("quickSelect"));
        suggestSelect.setListener(selectListener("suggestSelect"));
        // Unchecking the stolen device is not applied: the sync below puts the check back, so
        // exactly one device stays selected. Checking a device stores it as suggestSteal and
        // passes the same id to pruneKeycapMoveDevice on the keyboard bindings.
        stealSelect.setListener(new MultiSelectDropdown.Listener() {
            @Override
            public void onToggle(String id, boolean checked) {
                // An uncheck only resyncs the dropdowns from ChatBinds, which redraws the current
                // steal as checked.
                if (!checked) {
                    syncSelectDropdowns();
                    return;
                }
                ChatBinds chatBinds = ControlFlex.getChatBinds();
                if (chatBinds != null) {
                    chatBinds.setSuggestSteal(id);
                    KeyboardBindings kbBinds = ControlFlex.getKeyboardBindings();
                    if (kbBinds != null) {
                        kbBinds.pruneKeycapMoveDevice(id);
                    }
                }
                // Resync after the change so the three multi-selects lock the newly stolen device
                // and drop it from their checked items.
                syncSelectDropdowns();
            }

            // Left empty; the steal dropdown has no allow-all state.
            @Override
            public void onAllowAll() {
            }

            @Override
            public void onDefaultOnly() {
                // Default for the steal dropdown is "dpad", the same value syncSelectDropdowns and
                // bindsCard fall back to when ChatBinds is null.
                onToggle("dpad", true);
            }
        });
        // Initial fill so the dropdowns have items before any render or click.
        syncSelectDropdowns();
    }

    @Override
    protected void init() {
        // computeScale runs before scaledWidth is read so the button is placed for the current
        // window size.
        super.init();
        computeScale();
        // init can run more than once on the same screen; the previous button is removed so only
        // one more-menu button stays registered.
        if (moreMenuButton != null) {
            removeWidget(moreMenuButton);
        }
        // Placed 40 scaled pixels in from the right edge and 4 from the top; the lambdas read and
        // set the handler's open state, so the button and the menu share one source of truth.
        moreMenuButton = new MoreMenuButton(
                scaledWidth() - 30 - 10, 4,
                () -> moreMenuHandler.isOpen(),
                open -> {
                    if (open) moreMenuHandler.open();
                    else moreMenuHandler.close();
                }
        );
        addRenderableWidget(moreMenuButton);
    }

    @Override
    protected String backLabel() {
        return I18n.get("controlflex.chat_settings.crumb");
    }

    @Override
    protected String panelTitle() {
        return I18n.get("controlflex.chat_settings.title");
    }

    @Override
    public void setHoveredTipText(String text) {
        // The one-argument form passes colour 0, the same value renderContent resets hoverColor
        // to.
        setHoveredTipText(text, 0);
    }

    @Override
    public void setHoveredTipText(String text, int color) {
        hoverTip = text;
        hoverColor = color;
    }

    /**
     * Order matters: dropdown menus first, then the confirm modal, which hides the tooltip and
     * skips the more-menu while open; after the more-menu, an open dropdown also suppresses the
     * tooltip.
     */
    @Override
    protected void renderOverlays(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        stealSelect.renderMenu(graphics, scaledWidth(), scaledHeight(), mouseX, mouseY);
        histSelect.renderMenu(graphics, scaledWidth(), scaledHeight(), mouseX, mouseY);
        quickSelect.renderMenu(graphics, scaledWidth(), scaledHeight(), mouseX, mouseY);
        suggestSelect.renderMenu(graphics, scaledWidth(), scaledHeight(), mouseX, mouseY);
        if (addToQuickConfirm.isOpen()) {
            addToQuickConfirm.render(graphics, scaledWidth(), scaledHeight(), mouseX, mouseY);
            tipTooltip.clear();
            return;
        }
        // 渲染 MoreMenu
        if (moreMenuButton != null) {
            // Items are rebuilt every frame so the reset entry's enabled flag follows the current
            // settings and bindings.
            moreMenuHandler.setItems(buildMoreMenuItems());
            // The menu anchors at the button's bottom-right corner.
            moreMenuHandler.setMenuPosition(moreMenuButton.getX() + moreMenuButton.getWidth(), moreMenuButton.getY() + moreMenuButton.getHeight());
            moreMenuHandler.extractRenderState(graphics, scaledWidth(), scaledHeight(), mouseX, mouseY);
        }
        if (anySelectOpen()) {
            tipTooltip.clear();
            return;
        }
        if (hoverTip != null && !hoverTip.isEmpty()) {
            tipTooltip.setTip(hoverTip, hoverColor);
            tipTooltip.extractRenderState(graphics, mouseX, mouseY, scaledWidth(), scaledHeight());
        } else {
            tipTooltip.clear();
        }
    }

    /**
     * Resets the per-frame state, lays the cards out top to bottom, records the total height and
     * handles a pending scroll request by drawing the frame again at the new offset.
     */
    @Override
    protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        hits.clear();
        hoverTip = null;
        hoverColor = 0;
        inputW = -1;
        inputY = -1;
        inputX = -1;
        addBtnW = -1;
        addBtnY = -1;
        addBtnX = -1;
        clearBtnW = 0;
        fontSliderW = -1;
        fontSliderX = -1;
        Arrays.fill(fontSliderY, -1);
        sizeSliderW = -1;
        sizeSliderX = -1;
        kbScaleSliderW = -1;
        sideMinSliderY = -1;
        kbScaleSliderY = -1;

        Font font = Minecraft.getInstance().font;
        int cardX = contentX + CARD_MARGIN;
        int cardW = contentW - CARD_MARGIN * 2;
        // Clamping uses contentHeight from the previous frame; it is clamped again at the end once
        // this frame's height is known.
        scroll = clampScrollValue(scroll);
        // y is in screen coordinates: the content area top plus a 5 pixel margin, shifted up by
        // the scroll offset.
        int y = contentY + 5 - scroll;

        y = layoutCard(graphics, font, cardX, cardW, y, mouseX, mouseY);
        y = sizeCard(graphics, font, cardX, cardW, y, mouseX, mouseY);
        y = fontCard(graphics, font, cardX, cardW, y);
        y = bindsCard(graphics, font, cardX, cardW, y, mouseX, mouseY);
        // Converts the card's screen y back to an unscrolled offset; with contentY 30, scroll 100
        // and y 335 the offset is 335 + 100 - 35 = 400.
        int quickKey = y + scroll - (contentY + 5);
        lastQuickCardTop = quickKey;
        y = quickCard(graphics, font, cardX, cardW, y, mouseX, mouseY);
        y = historyCard(graphics, font, cardX, cardW, y, mouseX, mouseY);
        // Same conversion for the end of the last card, giving the full scrollable height.
        int total = (y + scroll - (contentY + 5));
        contentHeight = total;

        // The request is cleared before acting so it is handled once; if the target differs, the
        // method calls itself with the new scroll and returns, which replaces this frame's hits
        // and positions. The recursion stops because scrollTo is now null.
        if (SCROLL_QUICK.equals(scrollTo)) {
            scrollTo = null;
            // contentHeight was just updated, so the target is clamped against this frame's real
            // height; a quick card near the bottom stops at the maximum scroll.
            int target = clampScrollValue(lastQuickCardTop);
            if (target != scroll) {
                scroll = target;
                renderContent(graphics, mouseX, mouseY);
                return;
            }
        }
        // Final clamp against the height measured in this frame.
        scroll = clampScrollValue(scroll);
    }

    /**
     * Height is computed before drawing because the card background is filled first. Below the
     * title and wrapped subtitle come two rows of layout tiles, then three R_QUICK rows: style
     * cycle, history title switch and quick title switch.
     */
    private int layoutCard(GuiGraphicsExtractor graphics, Font font, int cardX, int cardW, int y, int mouseX, int mouseY) {
        int tx = cardX + INNER;
        int titleY = y + INNER;
        String subtitle = I18n.get("controlflex.chat_settings.layout_desc");
        int subtitleMaxWidth = Math.max(20, cardW - INNER * 2);
        int subtitleY = titleY + font.lineHeight + 2;
        int subtitleH = GuiHelper.wrappedEntryCardSubtitleHeight(font, subtitle, subtitleMaxWidth);
        int tileY = subtitleY + subtitleH + CARD_GAP;
        // Two columns separated by one gap; with cardW 300 each tile is (300 - 16 - 6) / 2 = 139
        // pixels wide.
        int tileW = (cardW - INNER * 2 - LAYOUT_TILE_GAP) / 2;
        int tileH = LAYOUT_PREVIEW_H + 18;
        // The style row starts after two tile rows, the gap between them and a card gap.
        int styleRowY = tileY + (tileH * 2 + LAYOUT_TILE_GAP) + CARD_GAP;
        int titleToggleY = styleRowY + R_QUICK;
        // titleToggleY is already one R_QUICK below the style row; adding two more R_QUICK covers
        // both switch rows, then INNER is the bottom padding.
        int contentH = (titleToggleY - y) + R_QUICK * 2 + INNER;
        GuiHelper.fillEntryCard(graphics, cardX, y, cardW, contentH, false);
        graphics.text(font, I18n.get("controlflex.chat_settings.layout"), tx, titleY, SECTION_TITLE);
        GuiHelper.drawWrappedEntryCardSubtitle(graphics, font, subtitle, tx, subtitleY, subtitleMaxWidth);

        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        // A missing settings object is drawn as the DEFAULT layout selected.
        ChatDockLayout current = settings == null ? ChatDockLayout.DEFAULT : settings.layout();
        int gap = LAYOUT_TILE_GAP;
        int innerW = cardW - INNER * 2;
        int leftX = cardX + INNER;
        for (int i = 0; i < LAYOUTS.length; i++) {
            int col = i % 2;
            int row = i / 2;
            int lx = leftX + col * (tileW + gap);
            int ly = tileY + row * (tileH + gap);
            layoutTile(graphics, font, lx, ly, tileW, tileH, LAYOUTS[i], current == LAYOUTS[i], mouseX, mouseY);
        }

        // Both title switches draw as off when settings are missing.
        boolean historyTitle = settings != null && settings.historyTitle();
        boolean quickTitle = settings != null && settings.quickTitle();
        drawStyleCycleRow(graphics, font, leftX, styleRowY, innerW);
        layoutTitleToggle(graphics, font, leftX, titleToggleY, innerW, mouseX, mouseY,
                "controlflex.chat_settings.show_history_title", historyTitle, historyTitleSwitch, null);
        int quickToggleY = titleToggleY + R_QUICK;
        layoutTitleToggle(graphics, font, leftX, quickToggleY, innerW, mouseX, mouseY,
                "controlflex.chat_settings.show_quick_title", quickTitle, quickTitleSwitch, null);
        return y + contentH + CARD_GAP;
    }

    /**
     * Label on the left, switch right-aligned, both centred vertically in an R_QUICK row. The
     * switch is moved and set from the current value every frame, and a tooltip is shown for the
     * whole row only when tipKey is given.
     */
    private void layoutTitleToggle(GuiGraphicsExtractor graphics, Font font, int x, int y, int w,
                                   int mouseX, int mouseY, String key, boolean on, IOSwitchWidget sw, String tipKey) {
        int swX = x + w - SWITCH_W;
        int swY = y + (R_QUICK - SWITCH_H) / 2;
        int textY = y + (R_QUICK - font.lineHeight) / 2;
        // The label is cut to the space left of the switch minus 8 pixels, with a floor of 8 so
        // very narrow cards still give a positive width.
        int textMaxW = Math.max(8, swX - x - 8);
        String text = font.plainSubstrByWidth(I18n.get(key), textMaxW);
        graphics.text(font, text, x, textY, BTN_TEXT, false);
        sw.setX(swX);
        sw.setY(swY);
        sw.setOn(on);
        sw.render(graphics, mouseX, mouseY, 0f);
        if (tipKey != null && hit(mouseX, mouseY, x, y, w, R_QUICK)) {
            setHoveredTipText(I18n.get(tipKey));
        }
    }

    /**
     * Draws one selectable tile: background and border by hover and selection state, the dock
     * preview, the name bottom-left and a right-aligned subtitle, then registers a "layout" hit
     * with the layout id.
     */
    private void layoutTile(GuiGraphicsExtractor graphics, Font font, int x, int y, int w, int h,
                            ChatDockLayout layout, boolean selected, int mouseX, int mouseY) {
        boolean hover = hit(mouseX, mouseY, x, y, w, h);
        graphics.fill(x, y, x + w, y + h, hover ? 0xFF16181E : 0xFF12141A);
        int border = selected ? SECTION_TITLE : (hover ? 0xFF5A5C68 : BTN_BORDER);
        GuiHelper.drawRectBorder(graphics, x, y, w, h, border);
        int previewY = y + 3;
        ChatDockPreview.render(graphics, x + 3, previewY, w - 6, LAYOUT_PREVIEW_H, layout);
        String name = I18n.get("controlflex.chat_settings.layout." + layout.id());
        String sub = I18n.get("controlflex.chat_settings.layout." + layout.id() + "_sub");
        int subY = previewY + LAYOUT_PREVIEW_H + 4;
        graphics.text(font, name, x + 4, subY, 0xFFDDDDDD, false);
        int subW = font.width(sub);
        int subX = x + w - 4 - subW;
        // The subtitle is skipped unless it fits right-aligned with at least 6 pixels of space
        // after the name.
        if (subX >= x + 4 + font.width(name) + 6) {
            graphics.text(font, sub, subX, subY, 0xFF8A8A96, false);
        }
        // The hit covers the whole tile, so a click anywhere on it selects that layout.
        hits.add(new Hit(x, y, w, h, "layout", layout.id()));
    }

    /**
     * One slider row per ChatFontSlot, all sharing one slider x: the label column is as wide as
     * the widest label and the value column as wide as "2.00x". Each row's y is saved in
     * fontSliderY for handleFontSlider.
     */
    private int fontCard(GuiGraphicsExtractor graphics, Font font, int cardX, int cardW, int y) {
        int tx = cardX + INNER;
        int innerW = cardW - INNER * 2;
        int titleY = y + INNER;
        String subtitle = I18n.get("controlflex.chat_settings.font_desc");
        int subtitleMaxWidth = Math.max(20, innerW);
        int subtitleY = titleY + font.lineHeight + 2;
        int subtitleH = GuiHelper.wrappedEntryCardSubtitleHeight(font, subtitle, subtitleMaxWidth);
        ChatFontSlot[] slots = ChatFontSlot.values();
        int sliderRowH = SLIDER_ROW_H + SLIDER_STACK_GAP;
        // n rows with n - 1 gaps between them; Math.max keeps the gap count at 0 when there are no
        // slots.
        int rowsH = slots.length * SLIDER_ROW_H + Math.max(0, slots.length - 1) * SLIDER_STACK_GAP;
        int rowsY = subtitleY + subtitleH + CARD_GAP;
        int contentH = (rowsY - y) + rowsH + INNER;
        GuiHelper.fillEntryCard(graphics, cardX, y, cardW, contentH, false);
        graphics.text(font, I18n.get("controlflex.chat_settings.font"), tx, titleY, SECTION_TITLE);
        GuiHelper.drawWrappedEntryCardSubtitle(graphics, font, subtitle, tx, subtitleY, subtitleMaxWidth);

        int labelW = 0;
        for (ChatFontSlot slot : slots) {
            labelW = Math.max(labelW, font.width(I18n.get(slot.langKey())));
        }
        // Value column width is measured from a fixed sample string, so the slider does not move
        // as the displayed value changes.
        int valW = font.width("2.00x");
        int sliderGap = 8;
        fontSliderX = tx + labelW + SLIDER_COL_GAP + valW + sliderGap;
        // Slider runs to the card's inner right edge, never narrower than 8 pixels.
        fontSliderW = Math.max(8, (tx + innerW) - fontSliderX);
        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        int cy = rowsY;
        for (ChatFontSlot slot : slots) {
            // Without settings each slot shows its default scale.
            float value = settings == null ? KeyboardSettings.defaultFontScale(slot) : settings.fontScale(slot);
            fontSliderY[slot.ordinal()] = cy;
            drawFontSliderRow(graphics, font, tx, cy, labelW, I18n.get(slot.langKey()), value);
            cy += sliderRowH;
        }
        return y + contentH + CARD_GAP;
    }

    /**
     * The drawn range 0.5 to 2.0 matches the 0.5 + ratio * 1.5 mapping in handleFontSlider.
     */
    private void drawFontSliderRow(GuiGraphicsExtractor graphics, Font font, int innerX, int cy, int labelW, String label, float value) {
        int textY = cy + (SLIDER_ROW_H - font.lineHeight) / 2;
        graphics.text(font, label, innerX, textY, BTN_TEXT);
        graphics.text(font, KeyboardSettings.formatFontScale(value), innerX + labelW + SLIDER_COL_GAP, textY, BTN_TEXT);
        GuiHelper.drawSlider(graphics, fontSliderX, cy, fontSliderW, value, 0.5f, 2.0f);
    }

    /**
     * Two slider rows (keyboard size and side minimum) plus a follow-global button and a wrapped
     * description of the side minimum. Slider positions and the follow button's bounds are stored
     * in fields for handleSizeSlider.
     */
    private int sizeCard(GuiGraphicsExtractor graphics, Font font, int cardX, int cardW, int y, int mouseX, int mouseY) {
        int tx = cardX + INNER;
        int innerW = cardW - INNER * 2;
        int titleY = y + INNER;
        String subtitle = I18n.get("controlflex.chat_settings.size_desc");
        int subtitleMaxWidth = Math.max(20, innerW);
        int subtitleY = titleY + font.lineHeight + 2;
        int subtitleH = GuiHelper.wrappedEntryCardSubtitleHeight(font, subtitle, subtitleMaxWidth);

        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        float globalScale = ControlFlex.getKeyboardScale();
        // Without settings the global scale is shown; otherwise the settings derive the effective
        // value from it.
        float sizeScale = settings == null ? globalScale : settings.effectiveKeyboardScale(globalScale);
        // A missing settings object shows a side minimum of 0.2.
        float sideMin = settings == null ? 0.2f : settings.sideMinRatio();
        String sideDesc = I18n.get("controlflex.chat_settings.size.side_min_desc", KeyboardSettings.formatSideMinRatio(sideMin));

        int sliderRows = 2;
        int rowsH = sliderRows * SLIDER_ROW_H + (sliderRows - 1) * SLIDER_STACK_GAP;
        int rowsY = subtitleY + subtitleH + CARD_GAP;
        int descY = rowsY + rowsH + 4;
        int descH = GuiHelper.wrappedEntryCardSubtitleHeight(font, sideDesc, subtitleMaxWidth);
        int contentH = (descY - y) + descH + INNER;
        GuiHelper.fillEntryCard(graphics, cardX, y, cardW, contentH, false);
        graphics.text(font, I18n.get("controlflex.chat_settings.size"), tx, titleY, SECTION_TITLE);
        GuiHelper.drawWrappedEntryCardSubtitle(graphics, font, subtitle, tx, subtitleY, subtitleMaxWidth);

        String kbLabel = I18n.get("controlflex.chat_settings.size.keyboard");
        String sideLabel = I18n.get("controlflex.chat_settings.size.side_min");
        boolean followGlobal = settings == null || settings.followsGlobalSize();
        // When the scale counts as fill-width, a text label replaces the number, and valW below is
        // widened to fit that label.
        String sizeValue = KeyboardSettings.isKeyboardFillWidth(sizeScale)
                ? I18n.get("controlflex.chat_settings.size.keyboard_full")
                : KeyboardSettings.formatKeyboardScale(sizeScale);
        int labelW = Math.max(font.width(kbLabel), font.width(sideLabel));
        int valW = Math.max(font.width("2.00x"), font.width(sizeValue));
        sizeSliderX = tx + labelW + SLIDER_COL_GAP + valW + 8;
        sizeSliderW = Math.max(8, (tx + innerW) - sizeSliderX);
        String followLabel = "↻ " + I18n.get("controlflex.chat_settings.size.follow");
        int followH = SWITCH_H;
        int followW = Math.max(followH, font.width(followLabel) + MODE_BTN_PAD * 2);
        // These four fields are declared near handleSizeSlider and rewritten each render.
        sizeFollowX = cardX + cardW - INNER - followW;
        sizeFollowY = rowsY + (SLIDER_ROW_H - followH) / 2;
        sizeFollowW = followW;
        sizeFollowH = followH;
        // The keyboard slider ends 8 pixels left of the follow button; with sizeSliderX 120 and
        // sizeFollowX 260 it is 260 - 8 - 120 = 132 wide.
        kbScaleSliderW = Math.max(8, (sizeFollowX - 8) - sizeSliderX);
        int cy = rowsY;
        kbScaleSliderY = cy;
        // Drawn with range 0.3 to 2.1 and disabled while following the global size, matching the
        // inert slider in handleSizeSlider.
        drawSizeSliderRow(graphics, font, tx, cy, labelW, kbLabel, sizeValue, sizeScale,
                0.3f, 2.1f, kbScaleSliderW, followGlobal);
        boolean followHover = hit(mouseX, mouseY, sizeFollowX, sizeFollowY, sizeFollowW, sizeFollowH);
        // While following the global size the button is drawn dim with no hover state;
        // handleSizeSlider ignores clicks on it in that state.
        int followFill = followGlobal ? 0xFF16171C : (followHover ? BTN_FILL_HOVER : BTN_FILL);
        int followBorder = followGlobal ? 0xFF22232A : BTN_BORDER;
        GuiHelper.drawRoundedFillWithBorder(graphics, sizeFollowX, sizeFollowY, sizeFollowW, sizeFollowH, 0, followFill, followBorder, 1);
        int followTextX = sizeFollowX + (sizeFollowW - font.width(followLabel)) / 2;
        int followTextY = sizeFollowY + (followH - font.lineHeight) / 2;
        graphics.text(font, followLabel, followTextX, followTextY, followGlobal ? 0xFF555555 : BTN_TEXT);
        cy += SLIDER_ROW_H + SLIDER_STACK_GAP;
        sideMinSliderY = cy;
        // The short overload draws with the full sizeSliderW and never disabled, so the side-min
        // slider stays usable while following.
        drawSizeSliderRow(graphics, font, tx, cy, labelW, sideLabel,
                KeyboardSettings.formatSideMinRatio(sideMin), sideMin,
                0.1f, 1.0f);
        GuiHelper.drawWrappedEntryCardSubtitle(graphics, font, sideDesc, tx, descY, subtitleMaxWidth);
        return y + contentH + CARD_GAP;
    }

    /**
     * Maps each keyboard style to its display name through the language keys.
     */
    private static String styleDisplayName(KeyboardStyle style) {
        return switch (style) {
            case QWERTY -> I18n.get("controlflex.osk.style.qwerty");
            case AZ -> I18n.get("controlflex.osk.style.az");
            case QWERTY_4 -> I18n.get("controlflex.osk.style.qwerty4");
            case AZ_4 -> I18n.get("controlflex.osk.style.az4");
        };
    }

    /**
     * Inverse of styleId; any id outside the four style ids gives null.
     */
    private static KeyboardStyle styleForId(String id) {
        return switch (id) {
            case "qwerty" -> KeyboardStyle.QWERTY;
            case "az" -> KeyboardStyle.AZ;
            case "qwerty4" -> KeyboardStyle.QWERTY_4;
            case "az4" -> KeyboardStyle.AZ_4;
            default -> null;
        };
    }

    /** 循环顺序：inherit → 四种键盘 → inherit。 */
    private static final String[] STYLE_CYCLE = {"inherit", "qwerty", "az", "qwerty4", "az4"};

    /**
     * Arrow positions from the last style row drawn; stylePrevX stays -1 until then, which
     * handleStyleCycle checks before hit-testing.
     */
    private int stylePrevX = -1;
    private int styleNextX = -1;
    private int stylePrevY = -1;
    private int styleNextY = -1;

    /** 键盘样式：单行循环切换按钮。 */
    private void drawStyleCycleRow(GuiGraphicsExtractor graphics, Font font, int x, int y, int w) {
        // Label on the left; the arrows and the option name are packed against the right edge.
        int textY = y + (R_QUICK - font.lineHeight) / 2;
        graphics.text(font, I18n.get("controlflex.chat_settings.style"), x, textY, BTN_TEXT);

        int valueRight = x + w;
        // The block is as wide as the widest option name, so the arrows stay put as the value
        // cycles.
        int valueLeftX = valueRight - styleCycleWidth(font);
        int bh = CYCLE_ARROW_H;
        int btnY = y + (R_QUICK - bh) / 2;
        int prevX = valueLeftX;
        int nextX = valueRight - CYCLE_ARROW_W;
        // The name is centred between the arrows with 4 pixels of space on each side.
        int nameX = prevX + CYCLE_ARROW_W + 4;
        int nameW = Math.max(8, nextX - nameX - 4);

        graphics.fill(prevX, btnY, prevX + CYCLE_ARROW_W, btnY + bh, 0xFF444444);
        graphics.text(font, "<", prevX + 3, btnY + 1, BTN_TEXT);
        String name = styleOptionLabel(currentStyleOptionId());
        graphics.text(font, name, nameX + (nameW - font.width(name)) / 2, btnY + 1, 0xFFFFFFFF);
        graphics.fill(nextX, btnY, nextX + CYCLE_ARROW_W, btnY + bh, 0xFF444444);
        graphics.text(font, ">", nextX + 3, btnY + 1, BTN_TEXT);

        // Saved for handleStyleCycle, which tests the same CYCLE_ARROW_W by CYCLE_ARROW_H boxes.
        stylePrevX = prevX;
        stylePrevY = btnY;
        styleNextX = nextX;
        styleNextY = btnY;
    }

    /**
     * Widest option label plus padding on both sides plus two arrow widths.
     */
    private int styleCycleWidth(Font font) {
        int nameW = 0;
        for (String opt : STYLE_CYCLE) {
            nameW = Math.max(nameW, font.width(styleOptionLabel(opt)));
        }
        return nameW + MODE_BTN_PAD + CYCLE_ARROW_W * 2 + MODE_BTN_PAD;
    }

    /**
     * "inherit" gets its own key; every other id goes through the style mapping.
     */
    private static String styleOptionLabel(String optionId) {
        return "inherit".equals(optionId)
                ? I18n.get("controlflex.chat_settings.style.inherit")
                : styleDisplayName(styleForId(optionId));
    }

    /**
     * "inherit" when there is no override or no settings object; otherwise the override's id.
     */
    private String currentStyleOptionId() {
        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        KeyboardStyle override = settings == null ? null : settings.styleOverride();
        return override == null ? "inherit" : styleId(override);
    }

    /**
     * Inverse of styleForId, covering all four styles.
     */
    private static String styleId(KeyboardStyle style) {
        return switch (style) {
            case QWERTY -> "qwerty";
            case AZ -> "az";
            case QWERTY_4 -> "qwerty4";
            case AZ_4 -> "az4";
        };
    }

    /**
     * Returns false before the row has been drawn; otherwise the left arrow steps back and the
     * right arrow steps forward through STYLE_CYCLE.
     */
    private boolean handleStyleCycle(int mx, int my) {
        if (stylePrevX < 0) {
            return false;
        }
        if (hit(mx, my, stylePrevX, stylePrevY, CYCLE_ARROW_W, CYCLE_ARROW_H)) {
            cycleStyle(-1);
            return true;
        }
        if (hit(mx, my, styleNextX, styleNextY, CYCLE_ARROW_W, CYCLE_ARROW_H)) {
            cycleStyle(1);
            return true;
        }
        return false;
    }

    /**
     * Finds the current id in STYLE_CYCLE, using index 0 if absent, and steps with wrap-around.
     * From "inherit" with delta -1, floorMod(-1, 5) = 4 selects "az4"; from "az4" with +1,
     * floorMod(5, 5) = 0 returns to "inherit", which clears the override.
     */
    private void cycleStyle(int delta) {
        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        if (settings == null) {
            return;
        }
        String currentId = currentStyleOptionId();
        int cur = 0;
        for (int i = 0; i < STYLE_CYCLE.length; i++) {
            if (STYLE_CYCLE[i].equals(currentId)) {
                cur = i;
            }
        }
        String next = STYLE_CYCLE[Math.floorMod(cur + delta, STYLE_CYCLE.length)];
        if ("inherit".equals(next)) {
            settings.setStyleOverride(null);
        } else {
            settings.setStyleOverride(styleForId(next));
        }
    }

    /** 滑块行（键盘尺寸 / 双侧最小宽度共用）。 */
    private void drawSizeSliderRow(GuiGraphicsExtractor graphics, Font font, int innerX, int cy, int labelW,
                                   String label, String value, float percent, float min, float max) {
        // Short form for a row at the full shared width and never disabled.
        drawSizeSliderRow(graphics, font, innerX, cy, labelW, label, value, percent, min, max, sizeSliderW, false);
    }

    /**
     * Every size slider starts at sizeSliderX, so both rows line up on the left while their widths
     * can differ.
     */
    private void drawSizeSliderRow(GuiGraphicsExtractor graphics, Font font, int innerX, int cy, int labelW,
                                   String label, String value, float percent, float min, float max,
                                   int sliderW, boolean disabled) {
        int textY = cy + (SLIDER_ROW_H - font.lineHeight) / 2;
        graphics.text(font, label, innerX, textY, BTN_TEXT);
        graphics.text(font, value, innerX + labelW + SLIDER_COL_GAP, textY, BTN_TEXT);
        GuiHelper.drawSlider(graphics, sizeSliderX, cy, sliderW, percent, min, max, disabled);
    }

    /**
     * Height is computed before drawing from four section headers and 15 rows: 1 page row, 5 focus
     * rows, 6 card rows and 3 input rows. The row constant must change with any row added or
     * removed below.
     */
    private int bindsCard(GuiGraphicsExtractor graphics, Font font, int cardX, int cardW, int y, int mouseX, int mouseY) {
        int tx = cardX + INNER;
        int titleY = y + INNER;
        String subtitle = I18n.get("controlflex.chat_settings.binds_desc");
        int subtitleMaxWidth = Math.max(20, cardW - INNER * 2);
        int subtitleY = titleY + font.lineHeight + 2;
        int subtitleH = GuiHelper.wrappedEntryCardSubtitleHeight(font, subtitle, subtitleMaxWidth);
        int rowY = subtitleY + subtitleH + CARD_GAP;
        int sections = 4;
        int rows = FOCUS_ROWS.length + 4 + 3 + 1 + 2;
        int contentH = (rowY - y) + sections * sectionHeaderH(font) + rows * R_QUICK + INNER;
        GuiHelper.fillEntryCard(graphics, cardX, y, cardW, contentH, false);
        graphics.text(font, I18n.get("controlflex.chat_settings.binds"), tx, titleY, SECTION_TITLE);
        GuiHelper.drawWrappedEntryCardSubtitle(graphics, font, subtitle, tx, subtitleY, subtitleMaxWidth);

        ChatBinds chatBinds = ControlFlex.getChatBinds();
        // Refreshed every frame so the dropdown items reflect bindings changed elsewhere.
        syncSelectDropdowns();

        rowY = drawSection(graphics, font, tx, rowY, "controlflex.chat_settings.section.page");
        int lx = cardX + INNER;
        int lty = rowY + (R_QUICK - font.lineHeight) / 2;
        graphics.text(font, I18n.get("controlflex.chat_settings.open_settings"), lx, lty, BTN_TEXT);
        KeyboardBindings.Slot openSettingsSlot = chatBinds == null
                ? ChatBinds.defaultSlot("openSettings")
                : chatBinds.get("openSettings");
        // Slot controls are packed leftwards from the card's inner right edge.
        drawSlot(graphics, font, cardX + cardW - INNER, rowY, openSettingsSlot, "openSettings", true, mouseX, mouseY);
        rowY += R_QUICK;

        rowY = drawSection(graphics, font, tx, rowY, "controlflex.chat_settings.section.focus");
        // One bind row per FOCUS_ROWS entry; a missing ChatBinds draws the default slot for each
        // action.
        for (String[] row : FOCUS_ROWS) {
            int lty2 = rowY + (R_QUICK - font.lineHeight) / 2;
            graphics.text(font, I18n.get(row[1]), lx, lty2, BTN_TEXT);
            KeyboardBindings.Slot slot = chatBinds == null
                    ? ChatBinds.defaultSlot(row[0])
                    : chatBinds.get(row[0]);
            drawSlot(graphics, font, cardX + cardW - INNER, rowY, slot, row[0], true, mouseX, mouseY);
            rowY += R_QUICK;
        }

        rowY = drawSection(graphics, font, tx, rowY, "controlflex.chat_settings.section.card");
        rowY = drawBindRow(graphics, font, cardX, cardW, rowY, mouseX, mouseY, chatBinds,
                "listEdit", "controlflex.chat_settings.list_edit",
                "controlflex.chat_settings.list_edit_tip");
        rowY = drawBindRow(graphics, font, cardX, cardW, rowY, mouseX, mouseY, chatBinds,
                "listOverflow", "controlflex.chat_settings.list_overflow",
                "controlflex.chat_settings.list_overflow_tip");
        // The steal row shows a one-element selection, "dpad" when ChatBinds is missing.
        drawSelectRow(graphics, font, cardX, cardW, rowY, mouseX, mouseY, stealSelect,
                "controlflex.chat_settings.steal", "suggestSteal",
                List.of(chatBinds == null ? "dpad" : chatBinds.suggestSteal()));
        // drawSelectRow returns nothing, so each call is followed by a manual R_QUICK step.
        rowY += R_QUICK;
        drawSelectRow(graphics, font, cardX, cardW, rowY, mouseX, mouseY, histSelect,
                "controlflex.chat_settings.hist_select", "histSelect",
                chatBinds == null ? ChatBinds.DEFAULT_HIST_SELECT : chatBinds.histSelectDevices());
        rowY += R_QUICK;
        drawSelectRow(graphics, font, cardX, cardW, rowY, mouseX, mouseY, quickSelect,
                "controlflex.chat_settings.quick_select", "quickSelect",
                chatBinds == null ? ChatBinds.DEFAULT_QUICK_SELECT : chatBinds.quickSelectDevices());
        rowY += R_QUICK;
        drawSelectRow(graphics, font, cardX, cardW, rowY, mouseX, mouseY, suggestSelect,
                "controlflex.chat_settings.suggest_select", "suggestSelect",
                chatBinds == null ? ChatBinds.DEFAULT_SUGGEST_SELECT : chatBinds.suggestSelectDevices());
        rowY += R_QUICK;

        rowY = drawSection(graphics, font, tx, rowY, "controlflex.chat_settings.section.input");
        // The cursor rows show the keyboard bindings for cursorLeft and cursorRight read-only;
        // only the complete row below is editable here.
        KeyboardBindings kbBinds = ControlFlex.getKeyboardBindings();
        drawMirrorRow(graphics, font, cardX, cardW, rowY, mouseX, mouseY,
                "controlflex.osk.bind.cursor_left",
                kbBinds == null ? KeyboardBindings.defaultSlot("cursorLeft")
                        : kbBinds.get("cursorLeft"));
        rowY += R_QUICK;
        drawMirrorRow(graphics, font, cardX, cardW, rowY, mouseX, mouseY,
                "controlflex.osk.bind.cursor_right",
                kbBinds == null ? KeyboardBindings.defaultSlot("cursorRight")
                        : kbBinds.get("cursorRight"));
        rowY += R_QUICK;
        int lty2 = rowY + (R_QUICK - font.lineHeight) / 2;
        graphics.text(font, I18n.get("controlflex.chat_settings.complete"), lx, lty2, BTN_TEXT);
        KeyboardBindings.Slot completeSlot = chatBinds == null
                ? ChatBinds.defaultSlot("complete")
                : chatBinds.get("complete");
        drawSlot(graphics, font, cardX + cardW - INNER, rowY, completeSlot, "complete", true, mouseX, mouseY);
        return y + contentH + CARD_GAP;
    }

    /**
     * Scaled text height plus 8 pixels; with lineHeight 9, round(9 * 0.82) = 7, so a header is 15
     * pixels tall.
     */
    private static int sectionHeaderH(Font font) {
        return Math.max(1, Math.round(font.lineHeight * SECTION_SCALE)) + 8;
    }

    /**
     * Draws a small scaled heading 2 pixels below y, clipped to 400 pixels, and returns the y
     * where the rows under it begin.
     */
    private int drawSection(GuiGraphicsExtractor graphics, Font font, int x, int y, String key) {
        int textH = Math.max(1, Math.round(font.lineHeight * SECTION_SCALE));
        drawScaledLeft(graphics, font, I18n.get(key), x, y + 2, 400, textH, SECTION_SUB, SECTION_SCALE);
        return y + sectionHeaderH(font);
    }

    /**
     * Draws a label and a right-aligned field as wide as a binding cluster showing the selected
     * devices, tinted red when the family conflicts with other bindings. The dropdown's bounds are
     * set to the field each frame, so its menu opens at the current scroll position.
     */
    private void drawSelectRow(GuiGraphicsExtractor graphics, Font font, int cardX, int cardW, int rowY,
                               int mouseX, int mouseY, MultiSelectDropdown dropdown, String labelKey,
                               String familyId, List<String> selected) {
        int tx = cardX + INNER;
        int lty = rowY + (R_QUICK - font.lineHeight) / 2;
        graphics.text(font, I18n.get(labelKey), tx, lty, BTN_TEXT);
        int panelW = BindingCellChrome.clusterWidth(true);
        int panelX = cardX + cardW - INNER - panelW;
        boolean pHover = hit(mouseX, mouseY, panelX, rowY, panelW, R_QUICK);
        BindingCellChrome.drawFieldCell(graphics, panelX, rowY, panelW, pHover || dropdown.isOpen(), false);
        // Conflicts are computed from all three stores for this family id.
        List<String> conflicts = ChatConflict.familyPartners(familyId, ControlFlex.getChatBinds(),
                ControlFlex.getKeyboardBindings(), ControlFlex.getQuickText());
        if (!conflicts.isEmpty()) {
            graphics.fill(panelX + 1, rowY + 3, panelX + panelW - 1, rowY + R_QUICK - 3,
                    pHover ? CONFLICT_CELL_BG_HOVER : CONFLICT_CELL_BG);
            // The conflict tooltip is held back while the dropdown is open so it does not cover
            // the menu.
            if (pHover && !dropdown.isOpen()) {
                setHoveredTipText(familyConflictTip(familyId, conflicts), 0xFFFFAA55);
            }
        }
        drawDeviceSummary(graphics, font, selected, panelX, rowY, panelW);
        dropdown.setMenuMinWidth(panelW);
        dropdown.setMenuAlignEnd(false);
        dropdown.setBounds(panelX, rowY, panelW, R_QUICK);
    }

    /**
     * Walks KEYCAP_MOVE_DEVICES in that order, not the order of the selection, drawing a
     * controller glyph and a scaled label for each selected device. It stops at the first item
     * that would pass the caret area, so later devices are dropped even if narrower.
     */
    private void drawDeviceSummary(GuiGraphicsExtractor graphics, Font font, List<String> selected,
                                   int areaX, int rowY, int areaW) {
        int caretW = 12;
        int x = areaX + 6;
        int maxX = areaX + areaW - caretW - 4;
        int glyphSize = 16;
        float labelScale = 0.8f;
        GuideEntryResolver.GlyphContext glyphCtx = GuideManager.getInstance().createDisplayGlyphContext();
        boolean first = true;
        if (selected != null && !selected.isEmpty()) {
            for (String id : KeyboardBindings.KEYCAP_MOVE_DEVICES) {
                if (!selected.contains(id)) {
                    continue;
                }
                String label = I18n.get("controlflex.chat_settings.select." + deviceKey(id));
                int labelW = Math.max(1, Math.round(font.width(label) * labelScale));
                int gap = first ? 0 : 10;
                int width = glyphSize + 3 + labelW;
                // Each item needs glyph, 3 pixel gap and label, plus 10 pixels before every item
                // but the first.
                if (x + gap + width > maxX) {
                    break;
                }
                x += gap;
                // The glyph is drawn only when the display context has both a mapper and a skin;
                // the label is drawn in any case.
                if (glyphCtx != null && glyphCtx.glyphMapper() != null && glyphCtx.skin() != null) {
                    int glyphY = ControllerGlyphRenderer.centeredSlotY(rowY, R_QUICK, glyphSize);
                    ControllerGlyphRenderer.drawInSlot(graphics, font, x, glyphY, 0xFFFFFFFF, glyphCtx.skin(),
                            List.of(KeyboardBindings.glyphOfVerticalDevice(id)),
                            glyphCtx.glyphMapper(), 1f);
                }
                int textH = Math.max(1, Math.round(font.lineHeight * labelScale));
                int itemTextY = rowY + (R_QUICK - textH) / 2;
                drawScaledLeft(graphics, font, label, x + glyphSize + 3, itemTextY, labelW + 2, textH, BTN_TEXT, labelScale);
                x += width;
                first = false;
            }
        } else {
            // An empty or null selection shows the unbound dash.
            BindingCellChrome.drawUnboundDash(graphics, font, areaX + 6, rowY, Math.max(8, areaW - caretW - 12));
        }
        int caretY = rowY + (R_QUICK - font.lineHeight) / 2;
        // Caret drawn 11 pixels in from the field's right edge, inside the 12 pixel space kept
        // free above.
        graphics.text(font, "▾", areaX + areaW - 11, caretY, 0xFF888888, false);
    }

    /**
     * Any id other than the two stick ids maps to "dpad".
     */
    private static String deviceKey(String id) {
        return switch (id) {
            case "leftStick" -> "left_stick";
            case "rightStick" -> "right_stick";
            default -> "dpad";
        };
    }

    /**
     * 镜像行：清空/重置按钮仅作展示（不可点击），触发模式与按键格为只读。
     */
    private void drawMirrorRow(GuiGraphicsExtractor graphics, Font font, int cardX, int cardW, int rowY,
                               int mouseX, int mouseY, String labelKey, KeyboardBindings.Slot slot) {
        int tx = cardX + INNER;
        int h = R_QUICK;
        int lty = rowY + (h - font.lineHeight) / 2;
        graphics.text(font, I18n.get(labelKey), tx, lty, 0xFF9A9AA8);
        int swW = BindingCellChrome.clusterWidth(true);
        int swX = cardX + cardW - INNER - swW;
        boolean swHover = hit(mouseX, mouseY, swX, rowY, swW, h);
        if (swHover) {
            setHoveredTipText(I18n.get("controlflex.chat_settings.cursor_mirror_tip"));
        }
        // The offsets (36 wide clear chip, 40 step to reset, 92 wide mode cell plus 4, 124 step to
        // a 120 wide pad cell) match drawSlot, so these columns line up with editable rows; no
        // hits are added here.
        int fx = cardX + cardW - INNER;
        fx -= 36;
        BindingCellChrome.drawActionChip(graphics, font, I18n.get("controlflex.column.clear"), fx, rowY, 36, mouseX, mouseY, true);
        fx -= 40;
        BindingCellChrome.drawActionChip(graphics, font, I18n.get("controlflex.column.reset"), fx, rowY, 36, mouseX, mouseY, true);
        int modeW = 92;
        fx -= modeW + 4;
        BindingCellChrome.drawReadonlyCell(graphics, fx, rowY, modeW);
        BindingCellChrome.drawScaledCentered(graphics, font, slot.trigger().getDisplayName(),
                fx, rowY, modeW, 0xFF7A7A88);
        fx -= 124;
        BindingCellChrome.drawReadonlyCell(graphics, fx, rowY, 120);
        // The action id is derived from the label key's suffix; any key not ending in cursor_left
        // is treated as cursorRight.
        String mirrorAction = labelKey.endsWith("cursor_left")
                ? "cursorLeft"
                : "cursorRight";
        List<String> mirrorConflicts = ChatConflict.partners(mirrorAction, slot.buttons(), slot.trigger(),
                ControlFlex.getChatBinds(), ControlFlex.getKeyboardBindings(), ControlFlex.getQuickText());
        // The conflict tint appears only when the slot has buttons and another binding shares
        // them.
        if (slot.bound() && !mirrorConflicts.isEmpty()) {
            graphics.fill(fx + 1, rowY + 3, fx + 120 - 1, rowY + h - 3,
                    swHover ? CONFLICT_CELL_BG_HOVER : CONFLICT_CELL_BG);
        }
        int padX = BindingCellChrome.contentX(fx), padW = BindingCellChrome.contentW(120);
        if (slot.bound()) {
            // Falls back to a text label when drawPadGlyphs reports that it did not draw the
            // glyphs.
            if (!BindingCellChrome.drawPadGlyphs(graphics, font, slot.buttons(), padX, rowY, padW)) {
                BindingCellChrome.drawScaledCentered(graphics, font, buttonLabel(slot.buttons()), padX, rowY, padW, 0xFF7A7A88);
            }
        } else {
            BindingCellChrome.drawUnboundDash(graphics, font, padX, rowY, padW);
        }
    }

    /**
     * Card height grows with the entry count. Top to bottom: auto-overflow switch, input mode
     * buttons, draft field with its add button, then one row per entry with move-to-top, up, down
     * and delete controls.
     */
    private int quickCard(GuiGraphicsExtractor graphics, Font font, int cardX, int cardW, int y, int mouseX, int mouseY) {
        QuickTextStore store = ControlFlex.getQuickText();
        int count = store == null ? 0 : store.entries().size();
        int tx = cardX + INNER;
        int titleY = y + INNER;
        String subtitle = I18n.get("controlflex.chat_settings.quick_desc");
        int subtitleMaxWidth = Math.max(20, cardW - INNER * 2);
        int subtitleY = titleY + font.lineHeight + 2;
        int subtitleH = GuiHelper.wrappedEntryCardSubtitleHeight(font, subtitle, subtitleMaxWidth);
        int autoY = subtitleY + subtitleH + CARD_GAP;
        int autoH = R_QUICK;
        int inputModeY = autoY + autoH + 4;
        int inputModeH = MODE_BTN_H;
        int quickY = inputModeY + inputModeH + CARD_GAP;
        int quickInputY = quickY + INPUT_H + CARD_GAP;
        // One R_QUICK row per entry below the draft line; an empty store adds no rows.
        int contentH = (quickInputY - y) + count * R_QUICK + INNER;
        GuiHelper.fillEntryCard(graphics, cardX, y, cardW, contentH, false);
        graphics.text(font, I18n.get("controlflex.osk.quick"), tx, titleY, SECTION_TITLE);
        GuiHelper.drawWrappedEntryCardSubtitle(graphics, font, subtitle, tx, subtitleY, subtitleMaxWidth);
        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        // Auto-overflow is drawn as on when settings are missing.
        boolean autoOn = settings == null || settings.quickAutoOverflow();
        layoutTitleToggle(graphics, font, tx, autoY, cardW - INNER * 2, mouseX, mouseY,
                "controlflex.chat_settings.auto_overflow", autoOn, quickOverflowSwitch,
                "controlflex.chat_settings.auto_overflow_tip");
        ChatInputMode quickMode = settings == null ? ChatInputMode.REPLACE : settings.quickInputMode();
        drawInputModeRow(graphics, font, tx, inputModeY, mouseX, mouseY, quickMode, "qinput");
        String addLabel = I18n.get("controlflex.osk.add");
        addBtnW = font.width(addLabel) + MODE_BTN_PAD * 2;
        int addBtnH = INPUT_H;
        // The add button is right-aligned in the card and the draft field takes what remains, at
        // least 40 pixels, with an 8 pixel gap.
        addBtnX = tx + (cardW - INNER * 2) - addBtnW;
        addBtnY = quickY;
        inputX = tx;
        inputY = quickY;
        inputW = Math.max(40, addBtnX - inputX - 8);
        String clearLabel = I18n.get("controlflex.column.clear");
        // Clear button width is the label at 85 percent scale plus one MODE_BTN_PAD.
        clearBtnW = Math.round(font.width(clearLabel) * 0.85f) + MODE_BTN_PAD;
        draftInput.extractRenderState(graphics, font, inputX, inputY, inputW, INPUT_H, clearLabel, clearBtnW, mouseX, mouseY);
        drawActionButton(graphics, font, addLabel, addBtnX, addBtnY, addBtnW, addBtnH, mouseX, mouseY);

        int lx = cardX + INNER;
        if (store != null) {
            int cy = quickInputY;
            int rightPad = INNER;
            int n = store.entries().size();
            for (int i = 0; i < n; i++) {
                QuickTextStore.Entry entry = store.entries().get(i);
                // Buttons pack leftwards from the right edge; with cardX 10 and cardW 300 the
                // delete chip is at 266, down at 248, up at 230 and move-to-top at 212.
                int btnX = cardX + cardW - rightPad - 36;
                int downX = btnX - ORDER_BTN_GAP - ORDER_BTN_W;
                int upX = downX - ORDER_BTN_GAP - ORDER_BTN_W;
                int topX = upX - ORDER_BTN_GAP - ORDER_BTN_W;
                // Entry text gets the space left of the move-to-top button minus 4 pixels, at
                // least 8.
                int textMaxW = Math.max(8, (topX - 4) - lx);
                int lty = cy + (R_QUICK - font.lineHeight) / 2;
                drawClippedEntry(graphics, font, entry.text(), lx, lty, textMaxW, mouseX, mouseY, cy, R_QUICK);
                int orderY = cy + ORDER_INSET_Y;
                // The first entry cannot move up or to the top and the last cannot move down;
                // those buttons are drawn disabled and get no hit.
                boolean canUp = i > 0;
                boolean canDown = i < n - 1;
                drawMoveToTopButton(graphics, font, topX, orderY, canUp, mouseX, mouseY);
                drawOrderButton(graphics, font, "↑", upX, orderY, canUp, mouseX, mouseY);
                drawOrderButton(graphics, font, "↓", downX, orderY, canDown, mouseX, mouseY);
                if (canUp) {
                    // Hit ids carry the entry index as text; handle parses it back with
                    // Integer.parseInt.
                    hits.add(new Hit(topX, orderY, ORDER_BTN_W, ORDER_BTN_H, "qtop", Integer.toString(i)));
                    hits.add(new Hit(upX, orderY, ORDER_BTN_W, ORDER_BTN_H, "qup", Integer.toString(i)));
                    if (hit(mouseX, mouseY, topX, orderY, ORDER_BTN_W, ORDER_BTN_H)) {
                        setHoveredTipText(I18n.get("controlflex.chat_settings.quick_top_tip"));
                    }
                }
                if (canDown) {
                    hits.add(new Hit(downX, orderY, ORDER_BTN_W, ORDER_BTN_H, "qdown", Integer.toString(i)));
                }
                // The delete chip's hit spans the full row height.
                BindingCellChrome.drawActionChip(graphics, font, "✕", btnX, cy, 36, mouseX, mouseY, false);
                hits.add(new Hit(btnX, cy, 36, R_QUICK, "qdel", Integer.toString(i)));
                cy += R_QUICK;
            }
        }
        return y + contentH + CARD_GAP;
    }

    /**
     * Card height grows with the history record count. Top to bottom: limit arrows, auto-overflow
     * switch, input mode buttons, then one R_HIST row per record with message, timestamp,
     * add-to-quick and delete controls.
     */
    private int historyCard(GuiGraphicsExtractor graphics, Font font, int cardX, int cardW, int y, int mouseX, int mouseY) {
        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        List<ChatHistoryStore.Entry> records = ChatHistoryStore.get().records();
        int tx = cardX + INNER;
        int titleY = y + INNER;
        String subtitle = I18n.get("controlflex.chat_settings.history_desc");
        int subtitleMaxWidth = Math.max(20, cardW - INNER * 2);
        int subtitleY = titleY + font.lineHeight + 2;
        int subtitleH = GuiHelper.wrappedEntryCardSubtitleHeight(font, subtitle, subtitleMaxWidth);
        int cycleRowY = subtitleY + subtitleH + CARD_GAP;
        int cycleRowH = 18;
        int autoY = cycleRowY + cycleRowH;
        int autoH = R_QUICK;
        int inputModeY = autoY + autoH + 4;
        int inputModeH = MODE_BTN_H;
        int listStartY = inputModeY + inputModeH + CARD_GAP;
        int contentH = (listStartY - y) + records.size() * R_HIST + INNER;
        GuiHelper.fillEntryCard(graphics, cardX, y, cardW, contentH, false);
        graphics.text(font, I18n.get("controlflex.chat_settings.history"), tx, titleY, SECTION_TITLE);
        GuiHelper.drawWrappedEntryCardSubtitle(graphics, font, subtitle, tx, subtitleY, subtitleMaxWidth);
        // A missing settings object shows a limit of 10.
        int limit = settings == null ? 10 : settings.historyLimit();

        int lx = cardX + INNER;
        int cycleTextY = cycleRowY + 2;
        graphics.text(font, I18n.get("controlflex.chat_settings.history_max"), lx, cycleTextY, BTN_TEXT);
        int rightPad = INNER;
        int limitRightX = cardX + cardW - rightPad;
        int arrowW = CYCLE_ARROW_W;
        int arrowH = CYCLE_ARROW_H;
        int arrowY = cycleRowY;
        // The up arrow sits at the right edge; the down arrow is one arrow width plus a 24 pixel
        // slot further left, and the number is centred in that slot.
        int upX = limitRightX - arrowW;
        int downX = upX - 24 - arrowW;
        drawCycleArrow(graphics, downX, arrowY, mouseX, mouseY, false);
        // The hit id is the step, -1 or 1, which handle adds to the current limit.
        hits.add(new Hit(downX, arrowY, arrowW, arrowH, "limit", "-1"));
        String nText = Integer.toString(limit);
        graphics.text(font, nText, downX + arrowW + (24 - font.width(nText)) / 2, cycleTextY, 0xFFDDDDDD);
        drawCycleArrow(graphics, upX, arrowY, mouseX, mouseY, true);
        hits.add(new Hit(upX, arrowY, arrowW, arrowH, "limit", "1"));

        // History auto-overflow is drawn as on when settings are missing.
        boolean autoOn = settings == null || settings.historyAutoOverflow();
        layoutTitleToggle(graphics, font, tx, autoY, cardW - INNER * 2, mouseX, mouseY,
                "controlflex.chat_settings.auto_overflow", autoOn, historyOverflowSwitch,
                "controlflex.chat_settings.auto_overflow_tip");
        ChatInputMode histMode = settings == null ? ChatInputMode.REPLACE : settings.historyInputMode();
        drawInputModeRow(graphics, font, tx, inputModeY, mouseX, mouseY, histMode, "hinput");
        int cy = listStartY;
        int btnX = cardX + cardW - rightPad - 36;
        // The add-to-quick button sits 4 pixels left of the 36 pixel delete chip.
        int shareX = btnX - 4 - ORDER_BTN_W;
        int textMaxW = Math.max(8, (shareX - 4) - lx);
        // Timestamp line height at 70 percent scale; with lineHeight 9 it is round(6.3) = 6.
        int timeH = Math.max(1, Math.round(font.lineHeight * HIST_TIME_SCALE));
        int textBlockH = font.lineHeight + HIST_LINE_GAP + timeH;
        for (int i = 0; i < records.size(); i++) {
            ChatHistoryStore.Entry entry = records.get(i);
            // The message and timestamp block is centred in the row; with lineHeight 9 the block
            // is 9 + 2 + 6 = 17, giving a top inset of (28 - 17) / 2 = 5.
            int textY = cy + (R_HIST - textBlockH) / 2;
            // The tooltip hit area is only the message line, not the timestamp below it.
            drawClippedEntry(graphics, font, entry.text(), lx, textY, textMaxW, mouseX, mouseY, textY, font.lineHeight);
            int timeY = textY + font.lineHeight + HIST_LINE_GAP;
            String timeText = ChatHistoryStore.formatSentAt(entry.sentAt());
            // An empty formatted time falls back to a localised "unknown" string.
            if (timeText.isEmpty()) {
                timeText = I18n.get("controlflex.chat_settings.history_unknown_time");
            }
            drawScaledLeft(graphics, font, timeText, lx, timeY, textMaxW, timeH, 0xFF888888, HIST_TIME_SCALE);
            int shareY = cy + 7;
            drawShareButton(graphics, font, shareX, shareY, mouseX, mouseY);
            // The button is drawn 7 pixels into the row, but its hit spans the full row height.
            hits.add(new Hit(shareX, cy, ORDER_BTN_W, R_HIST, "hadd", Integer.toString(i)));
            if (hit(mouseX, mouseY, shareX, cy, ORDER_BTN_W, R_HIST)) {
                setHoveredTipText(I18n.get("controlflex.chat_settings.history_add_quick_tip"));
            }
            int cross = btnX;
            int btnConsumeY = cy + 2;
            BindingCellChrome.drawActionChip(graphics, font, "✕", cross, btnConsumeY, 36, mouseX, mouseY, false);
            hits.add(new Hit(cross, cy, 36, R_HIST, "hdel", Integer.toString(i)));
            // Separators go between records only, none after the last one.
            if (i < records.size() - 1) {
                int sepY = cy + R_HIST - 1;
                graphics.fill(lx, sepY, shareX - 4, sepY + 1, HIST_SEP);
            }
            cy += R_HIST;
        }
        return y + contentH + CARD_GAP;
    }

    /**
     * Lays out one button per ChatInputMode after the label, each sized to its text, highlighting
     * the current mode. hitKind tells handle which setting to write: "qinput" for quick texts,
     * "hinput" for history.
     */
    private void drawInputModeRow(GuiGraphicsExtractor graphics, Font font, int x, int y,
                                  int mouseX, int mouseY, ChatInputMode current, String hitKind) {
        String label = I18n.get("controlflex.chat_settings.input_mode");
        int labelY = y + (MODE_BTN_H - font.lineHeight) / 2;
        graphics.text(font, label, x, labelY, 0xFFAAAAAA);
        int btnX = x + font.width(label) + MODE_LABEL_GAP;
        for (ChatInputMode opt : ChatInputMode.values()) {
            String optLabel = I18n.get(opt.langKey());
            int btnW = font.width(optLabel) + MODE_BTN_PAD * 2;
            boolean selected = opt == current;
            boolean hover = hit(mouseX, mouseY, btnX, y, btnW, MODE_BTN_H);
            int bg = selected ? 0xFF4488CC : (hover ? 0xFF3A3A55 : 0xFF333344);
            int color = selected ? 0xFFFFFFFF : 0xFFAAAAAA;
            graphics.fill(btnX, y, btnX + btnW, y + MODE_BTN_H, bg);
            // Label drawn 5 pixels below the button top.
            graphics.centeredText(font, optLabel, btnX + btnW / 2, y + 5, color);
            hits.add(new Hit(btnX, y, btnW, MODE_BTN_H, hitKind, opt.id()));
            btnX += btnW + MODE_BTN_GAP;
        }
    }

    /**
     * A bordered box with "<" or ">" that lights up on hover; the up flag picks the glyph.
     */
    private void drawCycleArrow(GuiGraphicsExtractor graphics, int x, int y, int mouseX, int mouseY, boolean up) {
        int w = CYCLE_ARROW_W;
        int h = CYCLE_ARROW_H;
        boolean hover = hit(mouseX, mouseY, x, y, w, h);
        int bg = hover ? BTN_FILL_HOVER : BTN_FILL;
        int border = hover ? 0xFF5A5C68 : BTN_BORDER;
        graphics.fill(x, y, x + w, y + h, bg);
        GuiHelper.drawRectBorder(graphics, x, y, w, h, border);
        Font f = Minecraft.getInstance().font;
        graphics.text(f, up ? ">" : "<", x + 4, y + 2, hover ? SECTION_TITLE : BTN_TEXT);
    }

    /**
     * Label on the left and the slot controls on the right; the tooltip covers only the label area
     * left of the cluster. Returns the y of the next row.
     */
    private int drawBindRow(GuiGraphicsExtractor graphics, Font font, int cardX, int cardW, int rowY,
                            int mouseX, int mouseY, ChatBinds chatBinds, String actionId, String labelKey, String tipKey) {
        int tx = cardX + INNER;
        String label = I18n.get(labelKey);
        int h = R_QUICK;
        int lty = rowY + (h - font.lineHeight) / 2;
        graphics.text(font, label, tx, lty, BTN_TEXT);
        KeyboardBindings.Slot slot = chatBinds == null
                ? ChatBinds.defaultSlot(actionId)
                : chatBinds.get(actionId);
        int panelRight = cardX + cardW - INNER;
        drawSlot(graphics, font, panelRight, rowY, slot, actionId, true, mouseX, mouseY);
        int swW = BindingCellChrome.clusterWidth(true);
        int swX = cardX + cardW - INNER - swW;
        int labelMaxW = Math.max(8, (swX - 8) - tx);
        if (hit(mouseX, mouseY, tx, rowY, labelMaxW, h)) {
            setHoveredTipText(I18n.get(tipKey));
        }
        return rowY + R_QUICK;
    }

    /**
     * Lays out right to left: clear chip, optional reset chip, trigger mode cell and button cell.
     * While this action is being captured the chips are hidden but their space is kept, the mode
     * cell turns read-only and the button cell shows the capture prompt.
     */
    private void drawSlot(GuiGraphicsExtractor graphics, Font font, int rightX, int rowY,
                          KeyboardBindings.Slot slot, String exceptId, boolean allowReset, int mouseX, int mouseY) {
        // Capture state is tied to the action id, so only the row being captured changes look.
        boolean capturing = KeyboardBindingCapture.armedChat(exceptId);
        int h = R_QUICK;
        int textY = rowY + (h - font.lineHeight) / 2;
        int fx = rightX;
        if (!capturing) {
            fx -= 36;
            BindingCellChrome.drawActionChip(graphics, font, I18n.get("controlflex.column.clear"), fx, rowY, 36, mouseX, mouseY, false);
            hits.add(new Hit(fx, rowY, 36, R_QUICK, "clear", exceptId));
            if (allowReset) {
                fx -= 40;
                BindingCellChrome.drawActionChip(graphics, font, I18n.get("controlflex.column.reset"), fx, rowY, 36, mouseX, mouseY, false);
                hits.add(new Hit(fx, rowY, 36, R_QUICK, "reset", exceptId));
            }
        } else {
            // Keeps the same horizontal space as the chips so the cells do not jump while
            // capturing.
            fx -= 36;
            if (allowReset) {
                fx -= 40;
            }
        }

        int modeW = 92;
        fx -= modeW + 4;
        boolean modeHover = hit(mouseX, mouseY, fx, rowY, modeW, h);
        int mContentX = BindingCellChrome.contentX(fx), mContentW = BindingCellChrome.contentW(modeW);
        if (capturing) {
            BindingCellChrome.drawReadonlyCell(graphics, fx, rowY, modeW);
            BindingCellChrome.drawScaledCentered(graphics, font, slot.trigger().getDisplayName(),
                    fx, rowY, modeW, 0xFF7A7A88);
        } else {
            BindingCellChrome.drawEditableCell(graphics, font, fx, rowY, modeW, textY, modeHover, false);
            BindingCellChrome.drawScaledCentered(graphics, font, slot.trigger().getDisplayName(),
                    mContentX, rowY, mContentW, BindingCellChrome.modeColor(slot.trigger()));
            // The mode hit is added only when not capturing, so the trigger cannot be changed
            // mid-capture.
            hits.add(new Hit(fx, rowY, modeW, h, "mode", exceptId));
        }

        int padW = 120;
        fx -= padW + 4;
        // The pad cell's hover and hit area reach 2 pixels further left than the cell itself.
        boolean padHover = hit(mouseX, mouseY, fx - 2, rowY, padW + 2, h);
        BindingCellChrome.drawEditableCell(graphics, font, fx, rowY, padW, textY, padHover, capturing);
        List<String> bindConflicts = ChatConflict.partners(exceptId, slot.buttons(), slot.trigger(),
                ControlFlex.getChatBinds(), ControlFlex.getKeyboardBindings(), ControlFlex.getQuickText());
        if (slot.bound() && !bindConflicts.isEmpty()) {
            graphics.fill(fx + 1, rowY + 3, fx + padW - 1, rowY + h - 3,
                    padHover ? CONFLICT_CELL_BG_HOVER : CONFLICT_CELL_BG);
            // The conflict tooltip is held back during capture so the prompt stays readable.
            if (padHover && !capturing) {
                setHoveredTipText(conflictTip(slot.buttons(), bindConflicts), 0xFFFFAA55);
            }
        }
        int pContentX = BindingCellChrome.contentX(fx), pContentW = BindingCellChrome.contentW(padW);
        if (capturing) {
            BindingCellChrome.drawScaledCentered(graphics, font, BindingCellChrome.capturePrompt(KeyboardBindingCapture.capturedButtons()),
                    pContentX, rowY, pContentW, 0xFF55FF55);
        } else if (slot.bound()) {
            if (!BindingCellChrome.drawPadGlyphs(graphics, font, slot.buttons(), pContentX, rowY, pContentW)) {
                BindingCellChrome.drawScaledCentered(graphics, font, buttonLabel(slot.buttons()),
                        pContentX, rowY, pContentW, BTN_TEXT);
            }
        } else {
            BindingCellChrome.drawUnboundDash(graphics, font, pContentX, rowY, pContentW);
        }

        // The pad hit is added in both states, so clicking the cell during capture arms this
        // action again.
        hits.add(new Hit(fx - 2, rowY, padW + 2, h, "pad", exceptId));
    }

    /**
     * First line is the conflict prefix formatted with the button label and "SCREEN"; each partner
     * follows on its own bulleted line.
     */
    private String conflictTip(List<String> buttons, List<String> partners) {
        StringBuilder sb = new StringBuilder();
        sb.append(I18n.get("controlflex.binding_panel.dispatch.pad_conflict_prefix",
                buttonLabel(buttons), "SCREEN"));
        for (String id : partners) {
            sb.append('\n').append("· ").append(partnerName(id));
        }
        return sb.toString();
    }

    /**
     * Starts with the family's localised name and a prefix, then one bulleted line per partner.
     */
    private String familyConflictTip(String familyId, List<String> partners) {
        StringBuilder sb = new StringBuilder();
        sb.append(I18n.get(ChatBinds.langKey(familyId)));
        sb.append(' ').append(I18n.get("controlflex.osk.keycap_move.conflict_prefix"));
        for (String id : partners) {
            sb.append('\n').append("· ").append(partnerName(id));
        }
        return sb.toString();
    }

    /**
     * Quick-text ids resolve to the entry's own text, or stay the raw id when the index is outside
     * the list. Named keyboard actions map to fixed keys; chat actions and families use
     * ChatBinds.langKey; any other id is passed to I18n.get as it is.
     */
    private static String partnerName(String id) {
        if (ChatConflict.isQuickId(id)) {
            QuickTextStore quick = ControlFlex.getQuickText();
            int index = ChatConflict.quickIndex(id);
            if (quick != null && index >= 0 && index < quick.entries().size()) {
                return quick.entries().get(index).text();
            }
            return id;
        }
        String key = switch (id) {
            case "keycapMove" -> "controlflex.osk.bind.keycap_move";
            case "cursorLeft" -> "controlflex.osk.bind.cursor_left";
            case "cursorRight" -> "controlflex.osk.bind.cursor_right";
            case "clear" -> "controlflex.osk.bind.clear";
            case "slash" -> "controlflex.osk.bind.slash";
            case "space" -> "controlflex.osk.bind.space";
            case "tab" -> "controlflex.osk.bind.tab";
            case "home" -> "controlflex.osk.bind.home";
            case "end" -> "controlflex.osk.bind.end";
            case "delete" -> "controlflex.osk.bind.delete";
            case "done" -> "controlflex.osk.bind.done";
            case "newline" -> "controlflex.osk.bind.newline";
            default -> ChatBinds.ACTIONS.contains(id) || ChatBinds.FAMILY_IDS.contains(id)
                    ? ChatBinds.langKey(id) : id;
        };
        return I18n.get(key);
    }

    /** 单槽绑定按钮名（多键以 " + " 拼接）。 */
    private static String buttonLabel(List<String> buttons) {
        // Joins display names with " + "; ["A", "B"] gives the names of A and B separated by " +
        // ", and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buttons.size(); i++) {
            if (i > 0) {
                sb.append(" + ");
            }
            sb.append(ActionBinding.getButtonDisplayName(buttons.get(i)));
        }
        return sb.toString();
    }

    /**
     * Same chrome as the order buttons, always enabled, with the up arrow rotated 45 degrees and
     * scaled to 0.72 around the button centre.
     */
    private void drawShareButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int mouseX, int mouseY) {
        int c = drawOrderChrome(graphics, x, y, true, mouseX, mouseY);
        String arrow = "↑";
        int tw = font.width(arrow);
        float s = 0.72f;
        graphics.pose().pushMatrix();
        graphics.pose().translate(x + ORDER_BTN_W / 2f, y + ORDER_BTN_H / 2f);
        graphics.pose().rotate((float) Math.toRadians(45));
        graphics.pose().scale(s, s);
        // After the translate, drawing at minus half the glyph width and height centres the arrow
        // on the button before rotation.
        graphics.text(font, arrow, -tw / 2, -font.lineHeight / 2, c, true);
        graphics.pose().popMatrix();
    }

    /**
     * Cuts the text to maxW and adds "..." when it overflows and there is room for the dots;
     * hovering an overflowing entry shows the full text. hitY and hitH set the hover area apart
     * from the text's own y.
     */
    private void drawClippedEntry(GuiGraphicsExtractor graphics, Font font, String text,
                                  int x, int y, int maxW,
                                  int mouseX, int mouseY, int hitY, int hitH) {
        String visible = font.plainSubstrByWidth(text, maxW);
        boolean overflow = font.width(text) > maxW;
        // When maxW is not wider than "...", the text is cut without dots.
        if (overflow && maxW > font.width("...")) {
            visible = font.plainSubstrByWidth(text, Math.max(0, maxW - font.width("..."))) + "...";
        }
        graphics.text(font, visible, x, y, BTN_TEXT);
        if (overflow && hit(mouseX, mouseY, x, hitY, maxW, hitH)) {
            setHoveredTipText(text);
        }
    }

    /** 置顶按钮：向上箭头上方一根短横线，与上下移按钮同族。 */
    private void drawMoveToTopButton(GuiGraphicsExtractor graphics, Font font, int x, int y,
                                     boolean enabled, int mouseX, int mouseY) {
        // Draws the shared chrome, then a short bar with a 1 pixel black shadow offset down and
        // right, then a scaled up arrow below it.
        int c = drawOrderChrome(graphics, x, y, enabled, mouseX, mouseY);
        int barW = 7;
        int barX = x + (ORDER_BTN_W - barW) / 2;
        int barY = y + 2;
        graphics.fill(barX + 1, barY + 1, barX + barW + 1, barY + 2, 0xFF000000);
        graphics.fill(barX, barY, barX + barW, barY + 1, c);
        float s = 0.72f;
        String arrow = "↑";
        int tw = font.width(arrow);
        graphics.pose().pushMatrix();
        // The arrow starts 5 pixels down so it sits under the bar.
        graphics.pose().translate(x + ORDER_BTN_W / 2f, y + 5f);
        graphics.pose().scale(s, s);
        graphics.text(font, arrow, -tw / 2, 0, c, true);
        graphics.pose().popMatrix();
    }

    private void drawOrderButton(GuiGraphicsExtractor graphics, Font font, String label, int x, int y,
                                 boolean enabled, int mouseX, int mouseY) {
        // Label centred horizontally, 3 pixels below the top.
        int c = drawOrderChrome(graphics, x, y, enabled, mouseX, mouseY);
        graphics.centeredText(font, label, x + ORDER_BTN_W / 2, y + 3, c);
    }

    /** 绘制排序按钮底框，返回对应的前景色。 */
    private int drawOrderChrome(GuiGraphicsExtractor graphics, int x, int y, boolean enabled, int mouseX, int mouseY) {
        // A disabled button never counts as hovered. Returns white when hovered, light grey when
        // enabled, dark grey when disabled.
        boolean hover = enabled && hit(mouseX, mouseY, x, y, ORDER_BTN_W, ORDER_BTN_H);
        GuiHelper.drawRoundedFillWithBorder(graphics, x, y, ORDER_BTN_W, ORDER_BTN_H, 2,
                hover ? 0xFF242428 : 0xFF1A1A1E,
                enabled ? 0xFF333338 : 0xFF222226, 1);
        return enabled ? (hover ? 0xFFFFFFFF : 0xFFAAAAAA) : 0xFF444444;
    }

    /**
     * Plain bordered button; the label is centred with a 1 pixel downward nudge.
     */
    private void drawActionButton(GuiGraphicsExtractor graphics, Font font, String label, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hover = hit(mouseX, mouseY, x, y, w, h);
        int bg = hover ? BTN_FILL_HOVER : BTN_FILL;
        GuiHelper.drawRoundedFillWithBorder(graphics, x, y, w, h, 0, bg, BTN_BORDER, 1);
        int tw = font.width(label);
        int ty = y + (h - font.lineHeight) / 2 + 1;
        graphics.text(font, label, x + (w - tw) / 2, ty, BTN_TEXT);
    }

    /**
     * A single reset entry, enabled only when the settings or chat bindings differ from their
     * defaults.
     */
    private List<MoreMenuItem> buildMoreMenuItems() {
        return List.of(
                new MoreMenuItem(
                        I18n.get("controlflex.menu.reset_chat_screen"),
                        canResetChatScreen(),
                        this::resetChatScreen)
        );
    }

    /**
     * A missing store counts as unchanged.
     */
    private boolean canResetChatScreen() {
        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        ChatBinds chatBinds = ControlFlex.getChatBinds();
        boolean settingsChanged = settings != null && !settings.matchesDefaults();
        boolean bindsChanged = chatBinds != null && !chatBinds.matchesDefaults();
        return settingsChanged || bindsChanged;
    }

    /**
     * Resets keyboard settings and chat bindings only; quick texts and history are left as they
     * are. The dropdowns are resynced so they show the reset values.
     */
    private void resetChatScreen() {
        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        if (settings != null) {
            settings.resetToDefaults();
        }
        ChatBinds chatBinds = ControlFlex.getChatBinds();
        if (chatBinds != null) {
            chatBinds.resetToDefaults();
        }
        syncSelectDropdowns();
    }

    /**
     * While the more-menu is open it receives every click, in unscaled coordinates, and the click
     * is consumed even if it misses the menu. Otherwise the event is rebuilt with the same
     * coordinates and button and modifiers set to 0, then passed to the base class.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        computeScale();
        // 优先处理 MoreMenu
        if (moreMenuHandler.isOpen()) {
            moreMenuHandler.handleClick(unscaleX(mouseX), unscaleY(mouseY));
            return true;
        }
        return super.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), doubleClick);
    }

    /**
     * Checks in a fixed order and stops at the first taker: confirm modal, dropdowns, switches,
     * font and size sliders, style arrows, add button, the Hit list, and finally the draft field.
     * An open modal takes every click before the button check.
     */
    @Override
    protected boolean onClickContent(double mx, double my, int button) {
        if (addToQuickConfirm.isOpen()) {
            addToQuickConfirm.handleClick(mx, my, button);
            return true;
        }
        // Only events with button value 1 reach the controls below.
        if (button != 1) {
            return false;
        }
        if (clickSelect(mx, my)) {
            return true;
        }
        if (historyTitleSwitch.mouseClicked(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, 0)), false)) {
            return true;
        }
        if (quickTitleSwitch.mouseClicked(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, 0)), false)) {
            return true;
        }
        if (quickOverflowSwitch.mouseClicked(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, 0)), false)) {
            return true;
        }
        if (historyOverflowSwitch.mouseClicked(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, 0)), false)) {
            return true;
        }
        if (handleFontSlider((int) mx, (int) my)) {
            return true;
        }
        if (handleSizeSlider((int) mx, (int) my)) {
            return true;
        }
        if (handleStyleCycle((int) mx, (int) my)) {
            return true;
        }
        // addBtnX is -1 until the quick card has been drawn, so no click can add before that.
        if (addBtnX >= 0 && hit((int) mx, (int) my, addBtnX, addBtnY, addBtnW, INPUT_H)) {
            addQuickText();
            return true;
        }
        // The first matching hit wins, in the order rows were drawn; one click triggers at most
        // one action.
        for (Hit hit : hits) {
            if (!hit.contains(mx, my)) {
                continue;
            }
            handle(hit);
            return true;
        }
        // The draft field only sees clicks no other control took, and the method still returns
        // false afterwards.
        if (inputX >= 0) {
            draftInput.mouseClicked(mx, my, inputX, inputY, inputW, INPUT_H, clearBtnW);
        }
        return false;
    }

    /**
     * An open dropdown gets the click alone and its result is returned, so a click it rejects
     * falls through to the other controls. With none open, each dropdown is offered the click in
     * turn.
     */
    private boolean clickSelect(double mx, double my) {
        MultiSelectDropdown[] menus = {stealSelect, histSelect, quickSelect, suggestSelect};
        for (MultiSelectDropdown menu : menus) {
            if (menu.isOpen()) {
                return menu.mouseClicked(mx, my);
            }
        }
        for (MultiSelectDropdown menu : menus) {
            if (menu.mouseClicked(mx, my)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Press-or-hold-only actions flip between HOLD and PRESS; any other current value goes to
     * HOLD. Other actions step through TriggerMode.next, skipping the delay and long-hold modes.
     */
    private static TriggerMode nextSlotMode(String action, TriggerMode current) {
        if (ChatBinds.pressOrHoldOnly(action)) {
            return current == TriggerMode.HOLD ? TriggerMode.PRESS : TriggerMode.HOLD;
        }
        TriggerMode next = current.next();
        // 跳过延迟与长按模式
        while (next == TriggerMode.DELAY_PRESS || next == TriggerMode.DELAY_HOLD
                || next == TriggerMode.LONG_HOLD) {
            next = next.next();
        }
        return next;
    }

    /**
     * Dispatches a Hit by kind. The id is an action id, a layout id, an entry index as text, a
     * limit step or a mode id, depending on the kind. Most branches do nothing when their store is
     * missing.
     */
    private void handle(Hit hit) {
        ChatBinds chatBinds = ControlFlex.getChatBinds();
        QuickTextStore store = ControlFlex.getQuickText();
        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        switch (hit.kind) {
            case "layout" -> {
                if (settings != null) {
                    settings.setLayout(ChatDockLayout.fromId(hit.id));
                }
            }
            // Arms capture for the chat action; drawSlot shows the prompt on the next frame.
            case "pad" -> KeyboardBindingCapture.armChat(hit.id);
            case "mode" -> {
                if (chatBinds != null) {
                    KeyboardBindings.Slot slot = chatBinds.get(hit.id);
                    // Keeps the bound buttons and only advances the trigger mode.
                    chatBinds.assign(hit.id, slot.buttons(), nextSlotMode(hit.id, slot.trigger()));
                }
            }
            case "reset" -> {
                if (chatBinds != null) {
                    KeyboardBindings.Slot def = ChatBinds.defaultSlot(hit.id);
                    // Writes the default buttons and trigger for that action.
                    chatBinds.assign(hit.id, def.buttons(), def.trigger());
                }
            }
            case "clear" -> {
                if (chatBinds != null) {
                    // Clearing leaves no buttons and sets the trigger to PRESS.
                    chatBinds.assign(hit.id, List.of(), TriggerMode.PRESS);
                }
            }
            case "qup" -> {
                if (store != null) {
                    // Any pending binding capture is cancelled before the entry order changes.
                    KeyboardBindingCapture.cancel();
                    store.move(Integer.parseInt(hit.id), -1);
                }
            }
            case "qtop" -> {
                if (store != null) {
                    KeyboardBindingCapture.cancel();
                    store.moveToTop(Integer.parseInt(hit.id));
                }
            }
            case "qdown" -> {
                if (store != null) {
                    KeyboardBindingCapture.cancel();
                    store.move(Integer.parseInt(hit.id), 1);
                }
            }
            case "qdel" -> {
                if (store != null) {
                    // Deletion does not cancel a pending capture, unlike the move branches.
                    store.remove(Integer.parseInt(hit.id));
                }
            }
            // Opens a confirmation first; nothing is added until it is accepted.
            case "hadd" -> openAddHistoryToQuick(Integer.parseInt(hit.id));
            case "hdel" -> ChatHistoryStore.get().remove(Integer.parseInt(hit.id));
            case "limit" -> {
                if (settings != null) {
                    // Adds the step (-1 or 1) to the current limit; any bounds are left to
                    // setHistoryLimit.
                    settings.setHistoryLimit(settings.historyLimit() + Integer.parseInt(hit.id));
                }
            }
            case "hinput" -> {
                if (settings != null) {
                    settings.setHistoryInputMode(ChatInputMode.fromId(hit.id));
                }
            }
            case "qinput" -> {
                if (settings != null) {
                    settings.setQuickInputMode(ChatInputMode.fromId(hit.id));
                }
            }
            default -> {
            }
        }
    }

    /**
     * The draft is cleared only when the store's add returns true; on false the text stays for
     * editing. New entries get no buttons and the PRESS trigger.
     */
    private void addQuickText() {
        QuickTextStore store = ControlFlex.getQuickText();
        if (store == null) {
            return;
        }
        if (store.add(draftInput.getText(), List.of(), TriggerMode.PRESS, null)) {
            draftInput.setText("");
        }
    }

    /**
     * Ignores out-of-range indexes. The text is captured when the modal opens, so accepting adds
     * that text even if the history changes meanwhile; it goes to the front of the quick list.
     */
    private void openAddHistoryToQuick(int index) {
        List<ChatHistoryStore.Entry> records = ChatHistoryStore.get().records();
        if (index < 0 || index >= records.size()) {
            return;
        }
        String text = records.get(index).text();
        addToQuickConfirm.open(
                I18n.get("controlflex.chat_settings.history_add_confirm_title"),
                I18n.get("controlflex.chat_settings.history_add_confirm_ok"),
                I18n.get("controlflex.chat_settings.history_add_confirm_cancel"),
                List.of(
                        I18n.get("controlflex.chat_settings.history_add_confirm_body"),
                        text),
                () -> {
                    QuickTextStore store = ControlFlex.getQuickText();
                    if (store != null) {
                        store.addFirst(text);
                    }
                });
    }

    /**
     * The back control does nothing while the confirm modal is open.
     */
    @Override
    protected boolean handleBackClick(double mx, double my) {
        if (addToQuickConfirm.isOpen()) {
            return false;
        }
        return super.handleBackClick(mx, my);
    }

    /**
     * Any scroll closes the more-menu. An open modal swallows the scroll, an open dropdown
     * receives it, and otherwise the page moves 12 pixels per unit; an amount of 1 lowers scroll
     * by 12, moving the view up.
     */
    @Override
    protected boolean onScrollContent(double mx, double my, double amount) {
        // 滚动时关闭 MoreMenu（下拉选择菜单除外，它们自己处理滚动）
        moreMenuHandler.close();
        if (addToQuickConfirm.isOpen()) {
            return true;
        }
        if (anySelectOpen()) {
            return openSelect().mouseScrolled(amount);
        }
        scroll = clampScrollValue(scroll - (int) Math.round(amount * 12.0));
        return true;
    }

    /**
     * Only the font and size sliders react to drags, and only for button value 1 with no modal
     * open; the style arrows and hits respond to clicks alone.
     */
    @Override
    protected boolean onDragContent(double mx, double my, int button, double deltaX, double deltaY) {
        if (addToQuickConfirm.isOpen()) {
            return false;
        }
        if (button != 1) {
            return false;
        }
        return handleFontSlider((int) mx, (int) my) || handleSizeSlider((int) mx, (int) my);
    }

    /** 拖到/点击「键盘尺寸」或「双侧最小宽度」滑块。 */
    private boolean handleSizeSlider(int mx, int my) {
        // Returns false until the size card has been drawn, since the slider positions start at
        // -1.
        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        if (settings == null || sizeSliderX < 0 || sizeSliderW < 0) {
            return false;
        }
        // While the size follows the global setting, the keyboard slider and the follow button
        // are inert. The side-min slider stays active.
        boolean followGlobal = settings.followsGlobalSize();
        // Clicking the follow button clears the stored keyboard scale; the button is ignored while
        // already following.
        if (!followGlobal && sizeFollowX >= 0 && hit(mx, my, sizeFollowX, sizeFollowY, sizeFollowW, sizeFollowH)) {
            settings.clearKeyboardScale();
            return true;
        }
        // The width is the drawn keyboard slider's, which stops 8 pixels before the follow button.
        if (!followGlobal && GuiHelper.isHorizontalSliderHit(mx, my, kbScaleSliderY, sizeSliderX, kbScaleSliderW, SLIDER_H)) {
            float ratio = GuiHelper.horizontalSliderRatio(mx, sizeSliderX, kbScaleSliderW);
            // Maps 0 to 1 onto 0.3 to 2.1, the drawn range; a ratio of 0.5 gives 0.3 + 0.9 = 1.2.
            float value = 0.3f + ratio * 1.8f;
            settings.setKeyboardScale(value);
            return true;
        }
        // The side-min slider is tested against the full sizeSliderW and regardless of the follow
        // state.
        if (GuiHelper.isHorizontalSliderHit(mx, my, sideMinSliderY, sizeSliderX, sizeSliderW, SLIDER_H)) {
            float ratio = GuiHelper.horizontalSliderRatio(mx, sizeSliderX, sizeSliderW);
            // Maps onto 0.1 to 1.0; a ratio of 0.5 gives 0.1 + 0.45 = 0.55.
            float value = 0.1f + ratio * 0.9f;
            settings.setSideMinRatio(value);
            return true;
        }
        return false;
    }

    /**
     * Follow-global button bounds written by sizeCard each render; -1 until then.
     */
    private int sizeFollowX = -1;
    private int sizeFollowY = -1;
    private int sizeFollowW = -1;
    private int sizeFollowH = -1;

    /**
     * Tests each font row saved in fontSliderY and sets the first slot whose slider is under the
     * pointer.
     */
    private boolean handleFontSlider(int mx, int my) {
        KeyboardSettings settings = ControlFlex.getKeyboardSettings();
        if (settings == null || fontSliderX < 0 || fontSliderW < 0) {
            return false;
        }
        for (ChatFontSlot slot : ChatFontSlot.values()) {
            int sy = fontSliderY[slot.ordinal()];
            if (!GuiHelper.isHorizontalSliderHit(mx, my, sy, fontSliderX, fontSliderW, SLIDER_H)) {
                continue;
            }
            float ratio = GuiHelper.horizontalSliderRatio(mx, fontSliderX, fontSliderW);
            // Maps onto 0.5 to 2.0, the drawn range; a ratio of 0.5 gives 1.25.
            float value = 0.5f + ratio * 1.5f;
            settings.setFontScale(slot, value);
            return true;
        }
        return false;
    }

    /**
     * contentH here is the visible content height from the base class, not the card-height locals
     * of the same name. With contentHeight 900 and contentH 300 the range is 0 to 600, so 700
     * becomes 600 and -5 becomes 0; content shorter than the view pins scroll at 0.
     */
    private int clampScrollValue(int value) {
        int max = Math.max(0, contentHeight - contentH);
        return Math.max(0, Math.min(value, max));
    }

    /**
     * An open modal swallows typed characters; otherwise the draft field gets first refusal before
     * the base class.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        char codePoint = (char) event.codepoint();
        if (addToQuickConfirm.isOpen()) {
            return true;
        }
        if (draftInput.charTyped(codePoint)) {
            return true;
        }
        return super.charTyped(event);
    }

    /**
     * Escape is handled by the first of: more-menu, confirm modal, open dropdown, active binding
     * capture, focused draft field; only when none of them takes it does the base class see it. An
     * open modal swallows every key.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // 优先处理 MoreMenu ESC
        if (keyCode == InputConstants.KEY_ESCAPE && moreMenuHandler.isOpen()) {
            moreMenuHandler.close();
            return true;
        }
        if (addToQuickConfirm.isOpen()) {
            if (keyCode == InputConstants.KEY_ESCAPE) {
                addToQuickConfirm.close();
            }
            return true;
        }
        // 多选菜单打开时先由菜单消费 ESC（关闭菜单）
        if (keyCode == InputConstants.KEY_ESCAPE && anySelectOpen() && openSelect().handleEscape()) {
            return true;
        }
        // ESC 先取消正在进行的绑定捕获，不关闭屏幕
        if (keyCode == InputConstants.KEY_ESCAPE && KeyboardBindingCapture.armed()) {
            KeyboardBindingCapture.cancel();
            return true;
        }
        if (draftInput.isFocused()) {
            if (keyCode == InputConstants.KEY_ESCAPE) {
                draftInput.blur();
                return true;
            }
            // With the draft focused, either of these two key codes submits it through
            // addQuickText.
            if (keyCode == 40 || keyCode == 88) {
                addQuickText();
                return true;
            }
            // Other keys go to the draft field; unhandled ones fall through to the base class.
            if (draftInput.keyPressed(keyCode)) {
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Cancels any pending capture so it does not outlive the screen.
        KeyboardBindingCapture.cancel();
        super.onClose();
    }

    private boolean anySelectOpen() {
        return stealSelect.isOpen() || histSelect.isOpen()
                || quickSelect.isOpen() || suggestSelect.isOpen();
    }

    /**
     * Returns the first open dropdown, or suggestSelect when none is open; callers check
     * anySelectOpen first.
     */
    private MultiSelectDropdown openSelect() {
        if (stealSelect.isOpen()) return stealSelect;
        if (histSelect.isOpen()) return histSelect;
        if (quickSelect.isOpen()) return quickSelect;
        if (suggestSelect.isOpen()) return suggestSelect;
        return suggestSelect;
    }

    /** 键盘移动多选：allowAll / default / 逐项选中均写入 ChatBinds 对应槽位。 */
    private MultiSelectDropdown.Listener selectListener(String family) {
        // Shared listener for the three multi-select families; every change writes to ChatBinds
        // and resyncs all dropdowns. A missing ChatBinds makes each callback a no-op.
        return new MultiSelectDropdown.Listener() {
            @Override
            public void onToggle(String id, boolean checked) {
                ChatBinds chatBinds = ControlFlex.getChatBinds();
                if (chatBinds == null) {
                    return;
                }
                // The family string picks the setter; an unknown family changes nothing but still
                // resyncs.
                switch (family) {
                    case "histSelect" -> chatBinds.setHistSelectDevice(id, checked);
                    case "quickSelect" -> chatBinds.setQuickSelectDevice(id, checked);
                    case "suggestSelect" -> chatBinds.setSuggestSelectDevice(id, checked);
                    default -> {
                    }
                }
                syncSelectDropdowns();
            }

            @Override
            public void onAllowAll() {
                ChatBinds chatBinds = ControlFlex.getChatBinds();
                if (chatBinds == null) {
                    return;
                }
                // "Allow all" selects every device except the one stolen for suggestions.
                List<String> allowed = withoutSteal(KeyboardBindings.KEYCAP_MOVE_DEVICES,
                        chatBinds.suggestSteal());
                setFamilyDevices(chatBinds, family, allowed);
                syncSelectDropdowns();
            }

            @Override
            public void onDefaultOnly() {
                ChatBinds chatBinds = ControlFlex.getChatBinds();
                if (chatBinds == null) {
                    return;
                }
                // Any family other than hist and quick uses the suggestion defaults; the stolen
                // device is removed from the defaults as well.
                List<String> def = switch (family) {
                    case "histSelect" -> ChatBinds.DEFAULT_HIST_SELECT;
                    case "quickSelect" -> ChatBinds.DEFAULT_QUICK_SELECT;
                    default -> ChatBinds.DEFAULT_SUGGEST_SELECT;
                };
                setFamilyDevices(chatBinds, family, withoutSteal(def, chatBinds.suggestSteal()));
                syncSelectDropdowns();
            }
        };
    }

    /**
     * Writes a whole device list for one family; unknown families are ignored.
     */
    private static void setFamilyDevices(ChatBinds chatBinds, String family, List<String> devices) {
        switch (family) {
            case "histSelect" -> chatBinds.setHistSelectDevices(devices);
            case "quickSelect" -> chatBinds.setQuickSelectDevices(devices);
            case "suggestSelect" -> chatBinds.setSuggestSelectDevices(devices);
            default -> {
            }
        }
    }

    /**
     * Rebuilds the items of all four dropdowns from ChatBinds, or from the defaults with steal
     * "dpad" when it is missing. The steal is passed to each multi-select so its device is locked
     * there.
     */
    private void syncSelectDropdowns() {
        ChatBinds chatBinds = ControlFlex.getChatBinds();
        String steal = chatBinds == null ? "dpad" : chatBinds.suggestSteal();
        fillSteal(stealSelect, steal);
        fillSelect(histSelect, chatBinds == null ? ChatBinds.DEFAULT_HIST_SELECT
                : chatBinds.histSelectDevices(), steal);
        fillSelect(quickSelect, chatBinds == null ? ChatBinds.DEFAULT_QUICK_SELECT
                : chatBinds.quickSelectDevices(), steal);
        fillSelect(suggestSelect, chatBinds == null ? ChatBinds.DEFAULT_SUGGEST_SELECT
                : chatBinds.suggestSelectDevices(), steal);
    }

    /** 可选设备列表；被碰撞放行占用的设备锁定为不可选。 */
    private static void fillSelect(MultiSelectDropdown dropdown, List<String> selected, String steal) {
        // One item per device; the stolen device is locked, labelled as such and shown unchecked
        // even if the stored selection still contains it.
        List<MultiSelectDropdown.Item> items = new ArrayList<>();
        for (String id : KeyboardBindings.KEYCAP_MOVE_DEVICES) {
            boolean lockedSteal = id.equals(steal);
            boolean on = selected.contains(id) && !lockedSteal;
            items.add(new MultiSelectDropdown.Item(id,
                    I18n.get("controlflex.chat_settings.select." + deviceKey(id)),
                    lockedSteal ? I18n.get("controlflex.chat_settings.select.locked_steal") : "",
                    "", lockedSteal, on));
        }
        dropdown.setItems(items);
        // Blanks the button texts after every refill.
        dropdown.setButtonTexts("", "");
    }

    /** 碰撞放行：同列表渲染，但只能单选，直接写进 suggestSteal。 */
    private static void fillSteal(MultiSelectDropdown dropdown, String steal) {
        // Same device list, none locked; only the device equal to steal is checked.
        List<MultiSelectDropdown.Item> items = new ArrayList<>();
        for (String id : KeyboardBindings.KEYCAP_MOVE_DEVICES) {
            boolean on = id.equals(steal);
            items.add(new MultiSelectDropdown.Item(id,
                    I18n.get("controlflex.chat_settings.select." + deviceKey(id)),
                    "", "", false, on));
        }
        dropdown.setItems(items);
        dropdown.setButtonTexts("", "");
    }

    /**
     * Returns a new list in the same order without any entry equal to steal; for [a, b, c] with
     * steal b the result is [a, c].
     */
    private static List<String> withoutSteal(List<String> devices, String steal) {
        List<String> out = new ArrayList<>();
        for (String id : devices) {
            if (!id.equals(steal)) {
                out.add(id);
            }
        }
        return out;
    }

    /** 左对齐缩放文字，绘制后返回是否被裁剪。 */
    private static boolean drawScaledLeft(GuiGraphicsExtractor g, Font font, String text,
                                          int x, int y, int w, int h, int color, float scale) {
        // Clipping works in unscaled font units: with w 50 and scale 0.8 the text may be (50 - 2)
        // / 0.8 = 60 units wide before it is cut with "...". Returns whether any text was cut.
        int maxUnscaled = Math.max(0, (int) ((w - 2) / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        boolean overflow = !clipped.equals(text);
        if (overflow && maxUnscaled > font.width("...")) {
            clipped = font.plainSubstrByWidth(text,
                    Math.max(0, maxUnscaled - font.width("..."))) + "...";
        }
        g.pose().pushMatrix();
        // Centres the scaled text vertically in h; if the text is taller than h it starts at y.
        g.pose().translate(x, y + Math.max(0f, (h - Math.round(font.lineHeight * scale)) / 2f));
        g.pose().scale(scale, scale);
        g.text(font, clipped, 0, 0, color, false);
        g.pose().popMatrix();
        return overflow;
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * A clickable rectangle from the last render, with a kind string for handle to switch on and
     * an id argument; contains uses the same half-open rule as hit, on double coordinates.
     */
    private record Hit(int x, int y, int w, int h, String kind, String id) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
