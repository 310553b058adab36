package com.peldeto.controlflex.gui.screenmenu;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.menu.ConfirmModal;
import com.peldeto.controlflex.gui.menu.DropdownField;
import com.peldeto.controlflex.gui.menu.MoreMenuHandler;
import com.peldeto.controlflex.gui.menu.MoreMenuItem;
import com.peldeto.controlflex.gui.screen.SettingsFullScreenBase;
import com.peldeto.controlflex.gui.screen.TabFooter;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.gui.widget.MoreMenuButton;
import com.peldeto.controlflex.util.LocalizedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Full-screen editor for a single screen menu.
 * The top row holds the name / position / height / scale controls; below, the
 * current slots and the available actions sit side by side (drag to reorder,
 * click to fill, x to remove). Footer Cancel/Save; Save writes the menu and
 * returns to the previous screen.
 *
 * <p>The footer uses the shared {@link TabFooter} action bar.
 */
public class ScreenMenuEditScreen extends SettingsFullScreenBase {

    /**
     * Each list row is ROW_H tall with a GAP below it, so one row takes 16 px. Hit tests,
     * scrolling and drop indices all divide by ROW_H + GAP and must stay in step.
     */
    private static final int ROW_H = 14;
    private static final int GAP = 2;
    private static final int PAD = 12;
    private static final int HEAD_H = 18;
    private static final int SCROLL_STEP = 3;

    // Top config panel: single row (name / position / height / scale).
    private static final int CONFIG_H = 26;
    /**
     * The config row sits GAP below the top of the content area, inside the CONFIG_H band.
     */
    private static final int ROW1_Y = GAP;
    private static final int FIELD_H = 16;
    private static final int LABEL_GAP = 6;
    private static final int GROUP_GAP = 10;
    /**
     * The name box is clamped between these bounds, and the other controls are reserved first (see
     * nameBoxW).
     */
    private static final int NAME_BOX_MIN = 32;
    private static final int NAME_BOX_MAX = 170;
    /**
     * In compact mode the scale track uses TRACK_W_MIN. Otherwise it uses 18% of the content
     * width, kept between TRACK_W_MIN + 12 and TRACK_W_MAX.
     */
    private static final int TRACK_W_MIN = 40;
    private static final int TRACK_W_MAX = 90;

    /** Right margin of the [more] button. */
    private static final int MORE_BTN_MARGIN = 10;

    /**
     * Translation keys for the config row labels. Their rendered widths feed both the layout and
     * the compact threshold.
     */
    private static final String KEY_LABEL_NAME = "controlflex.screen_menu.label_name";
    private static final String KEY_LABEL_POS = "controlflex.screen_menu.label_position";
    private static final String KEY_LABEL_HEIGHT = "controlflex.screen_menu.label_height";
    private static final String KEY_LABEL_SCALE = "controlflex.screen_menu.label_scale";

    private final String modId;
    private final String guiFqn;
    private final int menuId;
    /**
     * The menu as loaded, or null for a new menu. isDirty compares against it.
     */
    private final ScreenMenu original;

    /** Shared footer action bar. */
    private final TabFooter footer = new TabFooter();
    /** Close/discard confirmation modal when unsaved changes exist. */
    private final ConfirmModal closeConfirm = new ConfirmModal();
    /** Error from the last failed save attempt (null when none). */
    private String saveError = null;

    /** Current slots (action ids), in slot order. */
    private final List<String> slots = new ArrayList<>();
    /** Action ids that can be added to the menu. */
    private final List<String> candidates;

    /**
     * The name as loaded for the current language. It is used only until nameField exists; after
     * that the field text is the source.
     */
    private String menuName;
    /** Localized name of the loaded menu (kept so saving preserves the other translations). */
    private LocalizedName previousName;
    /** Name input; edits the segment for the current client language. */
    private EditTextField nameField;

    /** Selected slot index (-1 = unselected, add appends to the end). */
    private int selected = -1;
    /** Drag: index of the dragged entry (-1 = no drag). */
    private int dragFrom = -1;
    /** Drop insertion index while dragging (-1 = none). */
    private int dropIndex = -1;

    /**
     * Pixel scroll offsets. They are re-clamped on every frame, because removing slots or resizing
     * can shrink the range.
     */
    private int leftScroll = 0;
    private int rightScroll = 0;

    /** Menu snap position ("cc" = center). */
    private String pos = "cc";
    /** Menu height ("auto" or a row count). */
    private String height = "auto";
    /** Menu scale (0.5..2.0 on the slider). */
    private double scale = 1.0;
    /** Whether the scale slider is being dragged. */
    private boolean draggingScale = false;
    /** Position and height dropdowns. */
    private DropdownField posDropdown;
    /**
     * Both dropdowns are created once and kept across init() calls. Their bounds and items are
     * re-synced on every draw and click.
     */
    private DropdownField heightDropdown;

    /** Top-right action menu ([more]): Preview and Reset. */
    private final MoreMenuHandler moreMenu = new MoreMenuHandler();
    /** Top-right [more] toggle button. */
    private MoreMenuButton moreButton;

    /**
     * Candidates and the stored menu are read once, at construction. A null menu leaves every
     * setting at its default with no slots.
     */
    public ScreenMenuEditScreen(Screen parent, String modId, String guiFqn, int menuId) {
        super(parent);
        this.modId = modId;
        this.guiFqn = guiFqn;
        this.menuId = menuId;
        this.candidates = ScreenMenuRegistry.candidateActions(guiFqn);
        ScreenMenu menu = ScreenMenuRegistry.menuById(guiFqn, menuId);
        this.original = menu;
        if (menu != null) {
            // Show the current-language text in the input; the parsed name is kept for rebuilding on save
            this.previousName = LocalizedName.of(menu.name(), menu.translations());
            // A name that cannot be parsed, or has no segment for the client language, starts the
            // input empty.
            String editable = previousName == null ? null
                    : previousName.editable(ScreenMenuRegistry.clientLang());
            this.menuName = editable == null ? "" : editable;
            this.pos = menu.pos();
            this.height = menu.height();
            this.scale = menu.scale();
            for (ScreenMenuSlot s : menu.slots()) {
                slots.add(s.actionId());
            }
        } else {
            this.menuName = "";
        }
    }

    /**
     * The back label is the text after the last '.' of the screen class name. With no '.',
     * lastIndexOf gives -1, so the whole name is used.
     */
    @Override protected String backLabel() {
        // Simple class name of the target screen
        return guiFqn == null ? "" : guiFqn.substring(guiFqn.lastIndexOf('.') + 1);
    }

    @Override protected String panelTitle() {
        return I18n.get("controlflex.screen_menu.editor_title", menuId);
    }

    /**
     * init() runs again on every resize. The name field is created only once, so typed text
     * survives a resize. It loses focus each time.
     */
    @Override protected void init() {
        computeScale();
        computeContentArea();
        if (nameField == null) {
            nameField = new EditTextField(32);
            nameField.setText(menuName == null ? "" : menuName);
            nameField.setHint(I18n.get("controlflex.screen_menu.name_hint"));
        }
        nameField.setFocused(false);
        if (posDropdown == null) {
            posDropdown = new DropdownField(I18n.get(KEY_LABEL_POS));
        }
        if (heightDropdown == null) {
            heightDropdown = new DropdownField(I18n.get(KEY_LABEL_HEIGHT));
        }
        // Top-right [more] toggle.
        if (moreButton != null) {
            removeWidget(moreButton);
        }
        moreButton = new MoreMenuButton(scaledWidth() - 30 - MORE_BTN_MARGIN, 4,
                moreMenu::isOpen,
                open -> {
                    if (open) {
                        moreMenu.open();
                    } else {
                        moreMenu.close();
                    }
                });
        addRenderableWidget(moreButton);
    }

    /**
     * Every close path, including the footer Cancel, goes through requestClose so unsaved edits
     * are never dropped without confirmation.
     */
    @Override public void onClose() {
        requestClose();
    }

    /** Close: if there are unsaved changes, show the unsaved-changes modal; otherwise close directly. */
    private void requestClose() {
        // A second close request while the modal is open only dismisses the modal. The screen
        // stays open.
        if (closeConfirm.isOpen()) {
            closeConfirm.close();
            return;
        }
        if (!isDirty()) {
            super.onClose();
            return;
        }
        // Save-and-exit calls save(). If the write fails, save() stays on this screen and shows
        // the error. Discard closes the modal and leaves without writing.
        closeConfirm.openWithSave(
                I18n.get("controlflex.mod_detail.dirty_confirm"),
                I18n.get("controlflex.mod_detail.dirty_keep"),
                I18n.get("controlflex.mod_detail.dirty_save_exit"),
                I18n.get("controlflex.mod_detail.dirty_discard"),
                List.of(I18n.get("controlflex.mod_detail.dirty_body")),
                this::save,
                () -> {
                    closeConfirm.close();
                    super.onClose();
                });
    }

    /**
     * Whether there are unsaved changes (compared against the original menu;
     * a new menu is dirty once it has content).
     * <p>Compares the <b>built</b> menu rather than the raw name, so unchanged
     * name segments rebuild to the original and don't count as edits.
     */
    private boolean isDirty() {
        // Dirtiness is recomputed from the built menu on every call, and renderFooter calls this
        // every frame.
        ScreenMenu built = buildMenu();
        // When there is no original menu, or it is empty, only a non-empty built menu counts as a
        // change. A reset of an empty menu therefore stays clean.
        if (ScreenMenuSave.isEmpty(original)) {
            return !ScreenMenuSave.isEmpty(built);
        }
        return !built.equals(original);
    }

    /** Save the current menu and return to the previous screen. */
    private void save() {
        // The previous error is cleared first, so a successful save never shows a stale message.
        saveError = null;
        if (!ScreenMenuSave.save(modId, guiFqn, buildMenu())) {
            saveError = I18n.get("controlflex.screen_menu.write_failed");
            return; // Fail: stay on the page and show the error, data not lost
        }
        super.onClose();
    }

    /** Current name input text; the stored name when the input doesn't exist yet. */
    private String currentName() {
        return nameField != null ? nameField.getText() : menuName;
    }

    /**
     * A null resolved name gives a null base and no translations. Position, height, scale and
     * slots always come from the current editor state.
     */
    private ScreenMenu buildMenu() {
        // Replace the current language segment of the previous name with the input text,
        // keeping the other language segments.
        String currentName = currentName();
        LocalizedName resolved = LocalizedName.fromEditorInput(
                currentName, previousName, ScreenMenuRegistry.clientLang());
        return new ScreenMenu(menuId, resolved == null ? null : resolved.base(),
                resolved == null ? Map.of() : resolved.translations(),
                pos, height, scale, toSlotList());
    }

    /** Non-blank slot ids as menu slots; unavailable actions are kept. */
    private List<ScreenMenuSlot> toSlotList() {
        // Blank or null ids are dropped. Ids whose action is not currently available are still
        // written, so the slot survives until that action exists again.
        List<ScreenMenuSlot> out = new ArrayList<>();
        for (String actionId : slots) {
            if (actionId != null && !actionId.isBlank()) {
                out.add(new ScreenMenuSlot(actionId));
            }
        }
        return out;
    }

    /* ════════════════════ Layout ════════════════════ */

    private int paneTop() { return contentY + CONFIG_H; }
    /**
     * CONFIG_H is taken off the bottom as well as the top. This leaves room for the hint line
     * drawn at contentY + contentH - 22.
     */
    private int paneBottom() { return contentY + contentH - CONFIG_H; }
    private int leftX() { return contentX + PAD; }
    /**
     * The panes split the width left after two outer PADs and one PAD between them. Example:
     * contentW 300 gives a left width of (300 - 36) / 2 = 132 and a right width of 300 - 24 - 132
     * - 12 = 132. With an odd remainder, the right pane gets the extra pixel.
     */
    private int leftW() { return (contentW - PAD * 2 - PAD) / 2; }
    private int rightX() { return leftX() + leftW() + PAD; }
    private int rightW() { return contentW - PAD * 2 - leftW() - PAD; }
    private int listTop() { return paneTop() + HEAD_H; }
    /**
     * The left list is always at least 12 rows high, because all 12 slot rows are drawn even when
     * empty. At 16 px each that is 192 px.
     */
    private int leftContentH() { return Math.max(12, slots.size()) * (ROW_H + GAP); }
    private int rightContentH() { return candidates.size() * (ROW_H + GAP); }

    /** Scroll range for a list of the given content height. */
    private int maxScroll(int contentHeight) {
        // The scroll range is the content height minus the visible list height, never below 0.
        // Example: 192 px of content in a 150 px view gives 42.
        return Math.max(0, contentHeight - (paneBottom() - listTop()));
    }

    /**
     * 24 px at the bottom are held for the footer bar. contentH is floored at 0 on very short
     * windows.
     */
    @Override protected void computeContentArea() {
        super.computeContentArea();
        // Reserve space at the bottom for the footer.
        contentH = Math.max(0, scaledHeight() - contentY - 24);
    }

    @Override protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = this.font;

        drawConfig(g, font, mouseX, mouseY);
        // Scroll offsets are clamped here, before the panes draw, so a list that became shorter
        // never renders past its end.
        leftScroll = clamp(leftScroll, maxScroll(leftContentH()));
        rightScroll = clamp(rightScroll, maxScroll(rightContentH()));
        drawLeftPane(g, font, mouseX, mouseY);
        drawRightPane(g, font, mouseX, mouseY);

        // Hint line: selected slot or idle hint
        String hint = selected >= 0
                ? I18n.get("controlflex.screen_menu.hint_selected", selected + 1)
                : I18n.get("controlflex.screen_menu.hint_idle");
        g.text(font, hint, contentX + PAD, contentY + contentH - 22,
                selected >= 0 ? 0xFF8FB6E0 : 0xFF565662, false);
    }

    /**
     * Draw order sets stacking: dropdown menus, then the [more] menu, then the footer, then the
     * confirmation modal on top of everything.
     */
    @Override protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        /* Dropdown menus belong to the overlay (above content, below the confirmation modal). */
        if (posDropdown != null) posDropdown.renderMenu(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        if (heightDropdown != null) heightDropdown.renderMenu(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);

        // Upper-right [more] menu, anchored at the button's bottom-right corner.
        if (moreButton != null) {
            // The items are rebuilt every frame, so Reset's enabled state follows the current
            // edits.
            moreMenu.setItems(buildMoreMenuItems());
            moreMenu.setMenuPosition(moreButton.getX() + moreButton.getWidth(),
                    moreButton.getY() + moreButton.getHeight());
            moreMenu.extractRenderState(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }

        // Footer bar: status and Cancel/Save.
        renderFooter(g, sMouseX, sMouseY);

        // Confirmation modal belongs to the overlay layer (above the footer button bar).
        if (closeConfirm.isOpen()) {
            closeConfirm.render(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }
    }

    /**
     * Footer row: the shared {@link TabFooter} action bar.
     * Status on the left (error/unsaved/saved) and buttons on the right:
     * Cancel = requestClose (unsaved changes pop up a confirmation), Save = save and close.
     */
    private void renderFooter(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // Status priority: a save error wins, then unsaved, then saved. The colours follow the
        // same order.
        boolean dirty = isDirty();
        String status = saveError != null ? saveError
                : I18n.get(dirty ? "controlflex.screen_menu.unsaved" : "controlflex.screen_menu.saved");
        int color = saveError != null ? 0xFFCC7A7A : dirty ? 0xFFC7A96B : 0xFF4F4F58;
        footer.render(g, font, contentX + PAD, contentX + contentW - PAD,
                scaledHeight(), status, color,
                java.util.List.of(
                        new TabFooter.Action(I18n.get("controlflex.screen_menu.cancel"),
                                this::onClose, false),
                        new TabFooter.Action(I18n.get("controlflex.screen_menu.save"),
                                this::save, true)),
                sMouseX, sMouseY);
    }

    /**
     * The [more] menu items: "Preview" (always enabled) and "Reset"
     * (enabled only when something differs from the defaults).
     */
    private List<MoreMenuItem> buildMoreMenuItems() {
        // Reset is enabled when any field differs from the defaults. Scale is compared with a 1e-6
        // tolerance, so slider rounding near 1.0 still counts as default.
        return List.of(
                new MoreMenuItem(I18n.get("controlflex.screen_menu.preview"), true, this::openPreview),
                new MoreMenuItem(I18n.get("controlflex.screen_menu.more_reset"),
                        !slots.isEmpty() || !currentName().isEmpty()
                                || !"auto".equals(height) || !"cc".equals(pos)
                                || Math.abs(scale - 1.0) > 1e-6, this::resetMenu));
    }

    /**
     * Reset the editor state: clear slots and name, and set position, height
     * and scale back to their defaults. In memory only; Save writes it.
     */
    private void resetMenu() {
        // Reset changes only memory. Save must still be pressed, and isDirty will report the
        // change against the original.
        slots.clear();
        selected = -1;
        leftScroll = 0;
        menuName = "";
        // Clearing previousName makes the next build start from the typed text alone, so the other
        // languages' translations are dropped too.
        previousName = null; // Don't carry the previous translations
        pos = "cc";
        height = "auto";
        scale = 1.0;
        if (nameField != null) {
            nameField.setText("");
            nameField.setFocused(false);
        }
        showBottomToast(I18n.get("controlflex.screen_menu.more_reset_done"));
    }


    /* ════════════════════ Input ════════════════════ */

    @Override public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // The scale is refreshed before unscaling, so the coordinates match the current window
        // size.
        computeScale();
        // An open confirmation modal takes every click.
        if (closeConfirm.isOpen()) {
            closeConfirm.handleClick(unscaleX(event.x()), unscaleY(event.y()), event.button());
            return true;
        }
        // The action menu is on top and takes the click.
        if (moreMenu.isOpen()) {
            moreMenu.handleClick(unscaleX(event.x()), unscaleY(event.y()));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /* ════════════════════ Top configuration panel (single row, responsive) ════════════════════ */

    private int labelW(String key) { return font.width(I18n.get(key)); }

    /** compact = too narrow for the full single-row layout: smaller buttons and no scale value text. */
    private boolean compact() {
        // Compact mode starts whenever the content is narrower than the full-width layout needs.
        // In compact mode the buttons and track shrink and the scale value is hidden.
        return contentW < nonCompactMinWidth();
    }

    /** Minimum width for the non-compact single-row layout. */
    private int nonCompactMinWidth() {
        // The sum of every control at its wide size, with the name box at its minimum and the
        // sample text "0.00x" standing for the value. It must list the same parts as nameBoxW.
        return PAD * 2
                + labelW(KEY_LABEL_NAME) + LABEL_GAP + NAME_BOX_MIN
                + GROUP_GAP + labelW(KEY_LABEL_POS) + LABEL_GAP + posBtnWide()
                + GROUP_GAP + labelW(KEY_LABEL_HEIGHT) + LABEL_GAP + heightBtnWide()
                + GROUP_GAP + labelW(KEY_LABEL_SCALE) + LABEL_GAP + TRACK_W_MIN + LABEL_GAP
                + font.width("0.00x"); // With room for the scale value
    }

    /**
     * The label is drawn 2 px right of the box layout origin. nameBoxX does not include this
     * offset.
     */
    private int nameLabelX() { return contentX + PAD + 2; } // Label nudged slightly right
    private int nameBoxX() { return contentX + PAD + labelW(KEY_LABEL_NAME) + LABEL_GAP; }
    private int rowY() { return contentY + ROW1_Y; }
    /**
     * In non-compact mode the track is 18% of the width within [52, 90]. Example: contentW 400
     * gives round(72) = 72.
     */
    private int trackW() { return compact() ? TRACK_W_MIN
            : Math.max(TRACK_W_MIN + 12, Math.min(TRACK_W_MAX,
            Math.round(contentW * 0.18f))); }

    /**
     * The name box takes whatever the other controls leave. It is clamped to [32, 170], so on
     * narrow widths the row can overflow to the right.
     */
    private int nameBoxW() {
        // Reserve the other controls first, then give the remaining space to the name box (clamped)
        int fixed = labelW(KEY_LABEL_NAME) + LABEL_GAP
                + GROUP_GAP + labelW(KEY_LABEL_POS) + LABEL_GAP + posBtnW()
                + GROUP_GAP + labelW(KEY_LABEL_HEIGHT) + LABEL_GAP + heightBtnW()
                + GROUP_GAP + labelW(KEY_LABEL_SCALE) + LABEL_GAP + trackW()
                + (scaleValueW() > 0 ? LABEL_GAP + scaleValueW() : 0); // No value text in compact mode
        // This can go negative on narrow screens. The clamp then forces NAME_BOX_MIN.
        int available = contentW - PAD * 2 - fixed;
        return Math.max(NAME_BOX_MIN, Math.min(NAME_BOX_MAX, available));
    }

    // Right after the name box: the position label and button
    private int posLabelX() { return nameBoxX() + nameBoxW() + GROUP_GAP; }
    private int posBtnX() { return posLabelX() + labelW(KEY_LABEL_POS) + LABEL_GAP; }
    private int posBtnY() { return rowY(); }

    /** Width of the position button wide enough for every position name. */
    private int posBtnWide() {
        int widest = 0;
        for (String k : ScreenMenuPlacement.KEYS) widest = Math.max(widest, font.width(posName(k)));
        return Math.max(FIELD_H * 4, widest + 20);
    }

    /**
     * In compact mode the position button is a fixed 56 px, and names longer than that must fit
     * inside the dropdown.
     */
    private int posBtnW() { return compact() ? FIELD_H * 3 + 8 : posBtnWide(); }

    /**
     * The wide height button fits the longest height label plus 20 px, and is at least 56 px.
     */
    private int heightBtnWide() {
        int widest = 0;
        for (String k : ScreenMenuPlacement.HEIGHT_KEYS) widest = Math.max(widest, font.width(heightName(k)));
        return Math.max(FIELD_H * 3 + 8, widest + 20);
    }

    /**
     * In compact mode the padding drops to 8 px and the minimum to 48 px, but the button still
     * fits the widest label.
     */
    private int heightBtnW() {
        if (!compact()) {
            return heightBtnWide();
        }
        int widest = 0;
        for (String k : ScreenMenuPlacement.HEIGHT_KEYS) widest = Math.max(widest, font.width(heightName(k)));
        return Math.max(FIELD_H * 3, widest + 8);
    }

    // Then the height, then the scale (track + value)
    private int heightLabelX() { return posBtnX() + posBtnW() + GROUP_GAP; }
    private int heightBtnX() { return heightLabelX() + labelW(KEY_LABEL_HEIGHT) + LABEL_GAP; }
    private int heightBtnY() { return rowY(); }
    private int scaleLabelX() { return heightBtnX() + heightBtnW() + GROUP_GAP; }
    private int trackX() { return scaleLabelX() + labelW(KEY_LABEL_SCALE) + LABEL_GAP; }
    /**
     * The 4 px track is centred in the 16 px field row: rowY + 8 - 2.
     */
    private int trackY() { return rowY() + FIELD_H / 2 - 2; } // Track vertically centered in the row
    /** Width reserved for the scale value text (none in compact mode). */
    private int scaleValueW() { return compact() ? 0 : font.width("0.00x"); }

    /** Sync bounds, items and selection of both dropdowns with the current layout and values. */
    private void syncDropdowns() {
        if (posDropdown != null) {
            posDropdown.setBounds(posBtnX(), posBtnY(), posBtnW(), FIELD_H);
            posDropdown.setItems(posLabels(), allTrue(ScreenMenuPlacement.KEYS.size()));
            // The stored values are normalized before lookup. A value not in the key list gives
            // index -1.
            posDropdown.setSelected(ScreenMenuPlacement.KEYS.indexOf(
                    ScreenMenuPlacement.normalize(pos)));
        }
        if (heightDropdown != null) {
            heightDropdown.setBounds(heightBtnX(), heightBtnY(), heightBtnW(), FIELD_H);
            heightDropdown.setItems(heightLabels(), allTrue(ScreenMenuPlacement.HEIGHT_KEYS.size()));
            heightDropdown.setSelected(ScreenMenuPlacement.HEIGHT_KEYS.indexOf(
                    ScreenMenuPlacement.normalizeHeight(height)));
        }
    }

    /**
     * Every dropdown entry is enabled.
     */
    private static List<Boolean> allTrue(int n) {
        return java.util.Collections.nCopies(n, Boolean.TRUE);
    }

    private List<String> posLabels() {
        List<String> out = new ArrayList<>(ScreenMenuPlacement.KEYS.size());
        for (String k : ScreenMenuPlacement.KEYS) out.add(posName(k));
        return out;
    }

    private List<String> heightLabels() {
        List<String> out = new ArrayList<>(ScreenMenuPlacement.HEIGHT_KEYS.size());
        for (String k : ScreenMenuPlacement.HEIGHT_KEYS) out.add(heightName(k));
        return out;
    }

    /** Drawing of the top configuration panel (name + two dropdowns + scale). */
    private void drawConfig(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        /* Background band behind the config row. */
        g.fill(contentX + PAD, contentY, contentX + contentW - PAD, contentY + CONFIG_H - 4,
                0xFF131317);
        // Labels sit 4 px below the row top, roughly level with the 16 px field text.
        int labelY = rowY() + 4;
        g.text(font, I18n.get(KEY_LABEL_NAME), nameLabelX(), labelY, 0xFF666688, false);
        // The name field and the dropdowns are created in init(). This method relies on init()
        // having run before the first draw.
        nameField.extractRenderState(g, font, nameBoxX(), rowY(), nameBoxW(), FIELD_H);
        syncDropdowns();
        g.text(font, I18n.get(KEY_LABEL_POS), posLabelX(), labelY, 0xFF666688, false);
        posDropdown.renderButton(g, mouseX, mouseY);
        g.text(font, I18n.get(KEY_LABEL_HEIGHT), heightLabelX(), labelY, 0xFF666688, false);
        heightDropdown.renderButton(g, mouseX, mouseY);
        g.text(font, I18n.get(KEY_LABEL_SCALE), scaleLabelX(), labelY, 0xFF666688, false);
        drawScaleTrack(g, font);
    }

    /** Scale slider (0.5 ~ 2.0 mapped onto the track); the value text is not drawn in compact mode. */
    private void drawScaleTrack(GuiGraphicsExtractor g, Font font) {
        int x = trackX();
        int y = trackY();
        int w = trackW();
        double effective = effectiveScale();
        // The slider shows the chosen scale. Gold marks when the menu has to be shrunk below that
        // scale to fit the screen.
        boolean clamped = effective < scale - 1e-6; // Effective scale is reduced to fit the screen
        // The range 0.5–2.0 maps to 0–1 on the track. Example: scale 1.0 gives (1.0 - 0.5) / 1.5 =
        // 1/3, which is a 30 px fill on a 90 px track.
        double pct = (scale - 0.5) / 1.5;
        int fill = (int) Math.round(w * Math.max(0.0, Math.min(1.0, pct)));
        g.fill(x, y, x + w, y + 4, 0xFF232329);                 // track rail
        g.fill(x, y, x + fill, y + 4, clamped ? 0xFFA8823C : 0xFF4D7FB8); // left fill (gold when clamped)
        g.fill(x + fill - 1, y - 4, x + fill + 1, y + 8, 0xFFD8D8DE);      // knob
        if (compact()) {
            return;
        }
        // Value text at the right edge (non-compact only).
        String value = String.format(java.util.Locale.ROOT, "%.2f", scale) + "x";
        // The value is right-aligned to the content edge, not placed after the track, so it lands
        // in the space nameBoxW reserved.
        g.text(font, value, contentX + contentW - PAD - font.width(value), y - 3,
                clamped ? 0xFFC9A227 : 0xFFD8D8DE, false);
    }

    /** Localized name of a position key. */
    private static String posName(String k) {
        // The key is normalized first, so alias spellings share one translation key.
        return I18n.get("controlflex.screen_menu.pos_" + ScreenMenuPlacement.normalize(k));
    }

    /** Localized name of a height key ("auto" or a row count). */
    private static String heightName(String k) {
        String n = ScreenMenuPlacement.normalizeHeight(k);
        if ("auto".equals(n)) return I18n.get("controlflex.screen_menu.height_auto");
        return I18n.get("controlflex.screen_menu.height_rows", n);
    }

    /* ════════════════════ Scale preview ════════════════════ */

    /** Rows the menu uses for the currently available slots under the chosen height. */
    private int currentRows() {
        // Only available actions count toward rows, matching what the menu will actually show.
        int usable = 0;
        for (String id : slots) {
            if (available(id)) usable++;
        }
        return ScreenMenuPlacement.rowsFor(usable, height);
    }

    /** Labels of the slots whose actions are currently available. */
    private List<String> usableLabels() {
        List<String> out = new ArrayList<>();
        for (String id : slots) {
            if (available(id)) out.add(labelOf(id));
        }
        return out;
    }

    /** Scale actually used once the menu is shrunk to fit the screen. */
    private double effectiveScale() {
        // The preview width uses only the labels of available slots, matching what is counted for
        // rows.
        return ScreenMenuPlacement.effectiveScale(scale,
                ScreenMenuPainter.baseWidth(font, scaledWidth(), usableLabels()),
                ScreenMenuPlacement.baseHeight(currentRows()), scaledWidth(), scaledHeight());
    }

    /* ════════════════════ Slot lists ════════════════════ */

    /** Left pane: the menu's slots (up to 12). */
    private void drawLeftPane(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        int x = leftX();
        int w = leftW();
        int top = paneTop();
        int bottom = paneBottom();
        g.fill(x, top, x + w, bottom, 0xFF0C0C0F);
        GuiHelper.drawRectBorder(g, x, top, w, bottom - top, 0xFF262631);
        g.text(font, I18n.get("controlflex.screen_menu.pane_current"), x + 8, top + 5, 0xFF666688, false);
        // The counter shows filled slots against the fixed limit of 12, which is also enforced in
        // addOrReplace.
        String cnt = slots.size() + " / 12";
        int countX = x + w - 8 - font.width(cnt);
        g.text(font, cnt, countX, top + 5, 0xFF5F5F6A, false);
        // Notice between the title and the counter, truncated to fit
        String notice = headerNotice();
        if (notice != null) {
            int noticeRight = countX - 8;
            int noticeLeft = x + 8 + font.width(I18n.get("controlflex.screen_menu.pane_current")) + 8;
            int avail = noticeRight - noticeLeft;
            // The notice is skipped when fewer than 9 px remain. Otherwise it is cut so that the
            // text plus the ellipsis fits: 6 px are kept for the ellipsis.
            if (avail > 8) {
                String text = font.width(notice) <= avail ? notice
                        : font.plainSubstrByWidth(notice, Math.max(0, avail - 6)) + "\u2026";
                g.text(font, text, noticeRight - font.width(text), top + 5, 0xFFC9A227, false);
            }
        }
        int rowTop = listTop();
        int viewH = bottom - rowTop;
        if (viewH > 0) {
            // The scissor clips scrolled rows to the list area. It is enabled only for a positive
            // height and turned off after the rows are drawn.
            scaledLayout.enableScaledScissor(g, x + 1, rowTop, w - 2, viewH);
        }
        // All 12 slot rows are drawn, filled or empty, so the list always shows the full capacity.
        for (int i = 0; i < 12; i++) {
            int y = rowTop + i * (ROW_H + GAP) - leftScroll;
            // Rows wholly outside the visible band are skipped, even though the scissor would clip
            // them anyway.
            if (y + ROW_H > rowTop && y < bottom) {
                boolean filled = i < slots.size();
                boolean sel = i == selected;
                if (filled) {
                    g.fill(x + 4, y, x + w - 4, y + ROW_H, sel ? 0xFF1D2B40 : 0xFF1A1A1E);
                    GuiHelper.drawRectBorder(g, x + 4, y, w - 8, ROW_H, sel ? 0xFF4D7099 : 0xFF333338);
                    g.text(font, "" + (i + 1), x + 9, y + 3, 0xFF6D6D78, false);
                    String label = labelOf(slots.get(i));
                    boolean ok = available(slots.get(i));
                    g.text(font, label, x + 26, y + 3, ok ? 0xFFDDDDDD : 0xFF6A5A50, false);
                    if (!ok) {
                        // Tag for actions that are not available
                        String tag = I18n.get("controlflex.screen_menu.invalid");
                        int tw = font.width(tag) + 4;
                        int tx = x + w - 26 - tw;
                        GuiHelper.drawRectBorder(g, tx, y + 2, tw, 10, 0xFF7A5A4A);
                        g.text(font, tag, tx + 2, y + 3, 0xFF9A7A62, false);
                    }
                    // The × sits 20 px from the right edge, inside the 24 px zone that
                    // onClickContent treats as remove.
                    g.text(font, "\u00d7", x + w - 20, y + 3, 0xFF9A5050, false);
                } else {
                    GuiHelper.drawRectBorder(g, x + 4, y, w - 8, ROW_H, 0xFF26262E);
                    g.text(font, "" + (i + 1), x + 9, y + 3, 0xFF3A3A44, false);
                }
            }
        }
        // Drop insertion line while dragging
        if (dragFrom >= 0 && dropIndex >= 0) {
            // The line is placed above row dropIndex, limited to after the 12th row, and drawn 1
            // px up so it lands in the gap.
            int y = rowTop + Math.min(dropIndex, 12) * (ROW_H + GAP) - leftScroll - 1;
            g.fill(x + 4, y, x + w - 4, y + 2, 0xFF55AAFF);
        }
        if (viewH > 0) {
            g.disableScissor();
        }
        renderScrollBar(g, x + w - 3, maxScroll(leftContentH()), leftScroll);
    }

    /** Right pane: actions that can be added; already used ones are marked. */
    private void drawRightPane(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        int x = rightX();
        int w = rightW();
        int top = paneTop();
        int bottom = paneBottom();
        g.text(font, I18n.get("controlflex.screen_menu.pane_available"), x, top + 5, 0xFF666688, false);
        int rowTop = listTop();
        if (candidates.isEmpty()) {
            drawEmptyCandidates(g, font, x, w, rowTop);
            return;
        }
        int viewH = bottom - rowTop;
        if (viewH > 0) {
            scaledLayout.enableScaledScissor(g, x, rowTop, w, viewH);
        }
        for (int i = 0; i < candidates.size(); i++) {
            int y = rowTop + i * (ROW_H + GAP) - rightScroll;
            if (y + ROW_H > rowTop && y < bottom) {
                String id = candidates.get(i);
                // Hover is tested in unclipped coordinates. A row partly scrolled under the header
                // can still register hover where it is visible.
                boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW_H;
                if (hovered) {
                    g.fill(x, y, x + w, y + ROW_H, 0xFF181820);
                    setHoveredTipText(tipFor(id));
                }
                // Actions already used stay clickable. The click is turned into a toast by
                // addOrReplace.
                boolean used = slots.contains(id);
                g.text(font, "<", x + 2, y + 3, hovered ? 0xFF8EC2FF : 0xFF5D6D84, false);
                // The label is cut without an ellipsis and given at least 16 px, leaving room for
                // the "<" marker.
                g.text(font, font.plainSubstrByWidth(labelOf(id), Math.max(16, w - 18)), x + 12, y + 3,
                        used ? 0xFF9AA0AB : 0xFFC2C2CB, false);
                if (used) {
                    String tag = I18n.get("controlflex.screen_menu.used");
                    g.text(font, tag, x + w - 6 - font.width(tag), y + 3, 0xFF6D86A8, false);
                }
            }
        }
        if (viewH > 0) {
            g.disableScissor();
        }
        renderScrollBar(g, x + w - 3, maxScroll(rightContentH()), rightScroll);
    }

    /** Wrapped title and hint shown when there are no candidate actions. */
    private void drawEmptyCandidates(GuiGraphicsExtractor g, Font font, int x, int w, int rowTop) {
        // The text wraps at the pane width less 8 px, but never narrower than 40 px.
        int maxW = Math.max(40, w - 8);
        int y = rowTop + 6;
        String title = I18n.get("controlflex.screen_menu.pane_empty");
        for (FormattedCharSequence line : font.split(Component.literal(title), maxW)) {
            g.text(font, line, x + 4, y, 0xFF9AA0AB, false);
            y += font.lineHeight + 1;
        }
        y += 3;
        String hint = I18n.get("controlflex.screen_menu.pane_empty_hint");
        for (FormattedCharSequence line : font.split(Component.literal(hint), maxW)) {
            g.text(font, line, x + 4, y, 0xFF5F5F6A, false);
            y += font.lineHeight + 1;
        }
    }

    /** Thin scroll bar along the list area; nothing when the list doesn't scroll. */
    private void renderScrollBar(GuiGraphicsExtractor g, int x, int maxScroll, int scroll) {
        // Both panes share the same vertical band, so the view height is pane-independent.
        int viewH = paneBottom() - listTop();
        if (maxScroll <= 0 || viewH <= 0) {
            return;
        }
        int totalH = viewH + maxScroll;
        // The thumb is sized by the ratio of the view to the total height, with a minimum of 12
        // px. Example: view 100 and maxScroll 92 give 100*100/192 = 52 px, travelling over 48 px
        // as scroll goes from 0 to 92.
        int barH = Math.max(12, viewH * viewH / totalH);
        int barY = listTop() + (viewH - barH) * scroll / maxScroll;
        g.fill(x, listTop(), x + 2, paneBottom(), 0x30FFFFFF);
        g.fill(x, barY, x + 2, barY + barH, 0x80FFFFFF);
    }

    /**
     * The lower bound wins, so a negative max still gives 0.
     */
    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private boolean available(String actionId) {
        return ScreenMenuRegistry.isSlotAvailable(actionId);
    }

    /** Localized action name, or the id when there is none. */
    private static String labelOf(String actionId) {
        String localized = BindingRegistry.getActionLocalizedName(actionId);
        // Null or blank localized names fall back to the raw id.
        return localized != null && !localized.isBlank() ? localized : actionId;
    }

    /** Mod display name for "modid:..." ids, otherwise the localized binding category. */
    private static String categoryOf(String actionId) {
        if (actionId == null || actionId.isEmpty()) {
            return "";
        }
        int colon = actionId.indexOf(':');
        // Only a colon after at least one character counts as a mod prefix. An id starting with
        // ':' takes the category path.
        if (colon > 0) {
            String modId = actionId.substring(0, colon);
            ModCompatManager mcm = ModCompatManager.getInstance();
            String name = mcm == null ? null : mcm.getModDisplayName(modId);
            return name != null && !name.isBlank() ? name : modId;
        }
        String category = BindingRegistry.getActionCategory(actionId);
        return category != null && !category.isBlank() ? BindingRegistry.getLocalizedCategory(category) : "";
    }

    private static String tipFor(String actionId) {
        return I18n.get("controlflex.screen_menu.tip_category", categoryOf(actionId)) + "\n"
                + I18n.get("controlflex.screen_menu.tip_id", actionId) + "\n"
                + I18n.get("controlflex.screen_menu.tip_name", labelOf(actionId));
    }

    /**
     * The footer is checked first so its buttons win over anything drawn beneath them.
     */
    @Override protected boolean onClickContent(double sx, double sy, int button) {
        if (footer.mouseClicked(sx, sy)) {
            return true;
        }
        if (handleConfigClick(sx, sy, button)) {
            return true;
        }
        int rowTop = listTop();
        if (sx >= leftX() && sx < leftX() + leftW() && sy >= rowTop && sy < paneBottom()) {
            // The row is worked out from the scrolled y. Example: sy 40 px below the list top with
            // scroll 0 gives row 40/16 = 2, which is the third slot.
            int idx = (int) ((sy - rowTop + leftScroll) / (ROW_H + GAP));
            if (idx >= 0 && idx < 12) {
                // The × at the right end removes the slot
                if (idx < slots.size() && sx >= leftX() + leftW() - 24) {
                    slots.remove(idx);
                    if (selected == idx) {
                        selected = -1;
                    } else if (selected > idx) {
                        selected--;
                    }
                    return true;
                }
                if (idx < slots.size()) {
                    // Clicking the selected slot again deselects it. Empty rows are inside the
                    // pane and swallow the click, but change nothing.
                    selected = selected == idx ? -1 : idx;
                }
            }
            // Any click inside the list area is consumed, even outside a row.
            return true;
        }
        if (sx >= rightX() && sx < rightX() + rightW() && sy >= rowTop && sy < paneBottom()) {
            int idx = (int) ((sy - rowTop + rightScroll) / (ROW_H + GAP));
            if (idx >= 0 && idx < candidates.size()) {
                addOrReplace(candidates.get(idx));
            }
            return true;
        }
        return false;
    }

    /** Clicks on the config row: dropdowns, name field and scale slider. */
    private boolean handleConfigClick(double sx, double sy, int button) {
        // Config-row controls respond only when button is 1. Other buttons fall through to the
        // list handling below.
        if (button != 1) {
            return false;
        }
        int mx = (int) sx;
        int my = (int) sy;
        syncDropdowns();
        // With one dropdown open, a click on the other's button swaps them in one step instead of
        // only closing the first.
        if (switchDropdown(posDropdown, heightDropdown, mx, my, heightBtnX(), heightBtnY(), heightBtnW())
                || switchDropdown(heightDropdown, posDropdown, mx, my, posBtnX(), posBtnY(), posBtnW())) {
            applyDropdownSelections();
            return true;
        }
        if (posDropdown != null && posDropdown.mouseClicked(mx, my)) {
            applyDropdownSelections();
            return true;
        }
        if (heightDropdown != null && heightDropdown.mouseClicked(mx, my)) {
            applyDropdownSelections();
            return true;
        }
        if (nameField != null && GuiHelper.isMouseInRect(nameBoxX(), rowY(), nameBoxW(), FIELD_H, mx, my)) {
            nameField.mouseClicked(mx, my, nameBoxX(), rowY(), nameBoxW(), FIELD_H);
            return true;
        }
        // A click anywhere else in the config row takes focus away from the name field.
        if (nameField != null) {
            nameField.setFocused(false);
        }
        // The slider hit area is padded by 5 px above, 5 px below and 3 px on each side, so the
        // thin track is easy to grab.
        if (my >= trackY() - 5 && my <= trackY() + 9 && mx >= trackX() - 3 && mx <= trackX() + trackW() + 3) {
            draggingScale = true;
            setScaleFromX(mx);
            return true;
        }
        return false;
    }

    /** With {@code from} open, a click on the other dropdown's button closes it and opens {@code to}. */
    private static boolean switchDropdown(DropdownField from, DropdownField to, int mx, int my, int x, int y, int w) {
        if (from != null && to != null && from.isOpen() && GuiHelper.isMouseInRect(x, y, w, FIELD_H, mx, my)) {
            from.close();
            to.mouseClicked(mx, my);
            return true;
        }
        return false;
    }

    private void applyDropdownSelections() {
        // Indices outside the key lists, such as -1 with nothing selected, leave the current value
        // unchanged.
        int posIdx = posDropdown.selected();
        if (posIdx >= 0 && posIdx < ScreenMenuPlacement.KEYS.size()) {
            pos = ScreenMenuPlacement.KEYS.get(posIdx);
        }
        int heightIdx = heightDropdown.selected();
        if (heightIdx >= 0 && heightIdx < ScreenMenuPlacement.HEIGHT_KEYS.size()) {
            height = ScreenMenuPlacement.HEIGHT_KEYS.get(heightIdx);
        }
    }

    private void setScaleFromX(int mx) {
        // The track is divided by at least 1 so a zero width cannot divide by zero. Example: a
        // click at mid-track gives t 0.5, which is 1.25 before normalizing.
        double t = (double) (mx - trackX()) / Math.max(1, trackW());
        t = Math.max(0.0, Math.min(1.0, t));
        scale = ScreenMenuPlacement.normalizeScale(0.5 + t * 1.5);
    }

    private void openPreview() {
        // The preview gets a freshly built menu and this screen as its parent, so unsaved edits
        // are shown and kept.
        if (minecraft != null) {
            MCCompat.setScreen(minecraft, new ScreenMenuPreviewScreen(this, guiFqn, buildMenu()));
        }
    }

    /** Fill the selected slot with the action, or append it when no slot is selected. */
    private void addOrReplace(String actionId) {
        int existing = slots.indexOf(actionId);
        // Replacing the selected slot with its own action is allowed. Using an action that sits in
        // another slot is refused with a toast, so ids stay unique.
        if (selected >= 0 && selected < slots.size()) {
            if (existing >= 0 && existing != selected) {
                showBottomToast(I18n.get("controlflex.screen_menu.already_added", labelOf(actionId)));
                return;
            }
            slots.set(selected, actionId);
            selected = -1;
            return;
        }
        if (existing >= 0) {
            showBottomToast(I18n.get("controlflex.screen_menu.already_added", labelOf(actionId)));
            return;
        }
        // Once there are 12 slots, appending silently does nothing. The header notice already
        // shows that the menu is full.
        if (slots.size() >= 12) {
            return;
        }
        slots.add(actionId);
    }

    private String headerNotice() {
        return slots.size() >= 12 ? I18n.get("controlflex.screen_menu.full", 12) : null;
    }

    @Override protected boolean onScrollContent(double sx, double sy, double delta) {
        // Scrolling applies only inside the list band, never over the config row or the footer.
        if (sy < listTop() || sy > paneBottom()) {
            return false;
        }
        // Only the sign of the wheel delta is used, so every notch moves exactly SCROLL_STEP
        // pixels whatever the device reports.
        int step = (int) Math.signum(-delta) * SCROLL_STEP;
        if (sx >= leftX() && sx < leftX() + leftW()) {
            leftScroll = clamp(leftScroll + step, maxScroll(leftContentH()));
            return true;
        }
        if (sx >= rightX() && sx < rightX() + rightW()) {
            rightScroll = clamp(rightScroll + step, maxScroll(rightContentH()));
            return true;
        }
        return false;
    }

    @Override protected boolean onDragContent(double sx, double sy, int button, double dragX, double dragY) {
        if (closeConfirm.isOpen()) {
            return true;
        }
        if (draggingScale) {
            setScaleFromX((int) sx);
            return true;
        }
        int rowTop = listTop();
        // A drag starts on the number column of a filled slot
        if (dragFrom < 0 && sx >= leftX() && sx < leftX() + leftW() && sy >= rowTop) {
            int idx = (int) ((sy - rowTop + leftScroll) / (ROW_H + GAP));
            if (idx >= 0 && idx < slots.size() && sx < leftX() + 24) {
                dragFrom = idx;
            }
        }
        if (dragFrom >= 0) {
            // The drop index rounds to the nearest row boundary and is floored at 0. It can exceed
            // the slot count, and the release step then ignores it.
            dropIndex = Math.max(0, (int) Math.round((sy - rowTop + leftScroll) / (ROW_H + GAP)));
            return true;
        }
        return false;
    }

    @Override protected boolean onReleaseContent(double sx, double sy, int button) {
        if (closeConfirm.isOpen()) {
            return true;
        }
        if (draggingScale) {
            draggingScale = false;
            return true;
        }
        if (dragFrom < 0) {
            return false;
        }
        // Dropping on the same index, or past the end, leaves the order unchanged.
        if (dropIndex >= 0 && dropIndex <= slots.size() && dropIndex != dragFrom) {
            String moved = slots.remove(dragFrom);
            // After removal, later indices shift down by one. Example: moving from 1 to drop index
            // 3 inserts at 2, just before the entry that was at 3. The moved slot becomes
            // selected.
            int to = Math.min(dropIndex > dragFrom ? dropIndex - 1 : dropIndex, slots.size());
            slots.add(to, moved);
            selected = to;
        }
        // The drag state is always cleared on release, whether or not anything moved.
        dragFrom = -1;
        dropIndex = -1;
        return true;
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        computeScale();
        if (closeConfirm.isOpen()) {
            return true;
        }
        // Open dropdowns take the wheel before the panes scroll.
        if (posDropdown != null && posDropdown.mouseScrolled(verticalScroll)) {
            return true;
        }
        if (heightDropdown != null && heightDropdown.mouseScrolled(verticalScroll)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
    }

    @Override public boolean charTyped(CharacterEvent event) {
        if (closeConfirm.isOpen()) {
            return true;
        }
        // Typed characters go to the name field only while it has focus.
        if (nameField != null && nameField.isFocused() && nameField.charTyped((char) event.codepoint())) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (closeConfirm.isOpen()) {
            // While the modal is open every key is consumed. Only this key closes the modal.
            if (event.key() == InputConstants.KEY_ESCAPE) {
                closeConfirm.close();
            }
            return true;
        }
        // The same key first closes any open popup, then unfocuses the name field, and only after
        // that reaches the base screen.
        if (event.key() == InputConstants.KEY_ESCAPE && closePopups()) {
            return true;
        }
        if (nameField != null && nameField.isFocused()) {
            if (event.key() == InputConstants.KEY_ESCAPE) {
                nameField.setFocused(false);
                return true;
            }
            if (nameField.keyPressed(event.key())) {
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /** Close any open dropdown or the [more] menu; true if something was closed. */
    private boolean closePopups() {
        // Every open popup is closed in one call, not just the first one found.
        boolean closed = false;
        if (posDropdown != null && posDropdown.isOpen()) {
            posDropdown.close();
            closed = true;
        }
        if (heightDropdown != null && heightDropdown.isOpen()) {
            heightDropdown.close();
            closed = true;
        }
        if (moreMenu.isOpen()) {
            moreMenu.close();
            closed = true;
        }
        return closed;
    }

    /**
     * The game keeps running behind this editor.
     */
    @Override public boolean isPauseScreen() {
        return false;
    }
}
