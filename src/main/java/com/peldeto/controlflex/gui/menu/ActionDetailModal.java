/*
 * Shows and edits one action in a scrollable modal: category and id, its vanilla key mapping, a
 * per-layer gamepad table, dispatch-channel checkboxes, the suppress-layer-switch behavior, a tip
 * and any conflicts. computeActionDetailLayout builds the list of ModalBodyLine entries and
 * records which list indexes hold the keyboard row, the layer rows and the checkboxes. Drawing,
 * hit zones, copying and tooltips all walk that list with the advanceLineY step. Each render
 * rebuilds interactiveItems, which handleClick tests in list order before writing to the stores
 * and registry. Keyboard rebinding runs on awaitingMcKey, and a completed bind ends in
 * finishMcKeyPersist; preview mode reads a ModCompatConfig and disables editing.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.access.KeyMappingAccess;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionDispatcher;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.compat.DispatchChannel;
import com.peldeto.controlflex.compat.KeyConflictIndex;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.SuppressLayerSwitchStore;
import com.peldeto.controlflex.compat.UserKeyDispatchOverrideStore;
import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.panel.filter.BindingPanelCache;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.services.ModifierKey;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/** Single action detail modal. */
public class ActionDetailModal {

    /**
     * Caps the modal's inner size as a fraction of the screen. computeModalLayout divides the
     * product by uiScale, so a 1000-pixel-wide screen at scale 2 gives max(120, (int)(1000 * 0.8 /
     * 2)) = 400 units of inner width.
     */
    private static final float MODAL_MAX_SCREEN_WIDTH_RATIO = 0.8f;
    private static final float MODAL_MAX_SCREEN_HEIGHT_RATIO = 0.8f;
    private static final int MODAL_SECTION_GAP = 4;

    /**
     * The button row is BTN_ROW_PAD above and below a BTN_H-tall button, so it is 6 * 2 + 16 = 28
     * units high. Buttons sit BTN_GAP apart, right to left from the inner right padding.
     */
    private static final int BTN_ROW_PAD = 6;
    private static final int BTN_GAP = 8;
    private static final int BTN_ROW_BG = 0xFF2A2A2A;

    /**
     * Used both as the drawn size of the footer buttons and as their click rectangle, so
     * drawButton and handleActionDetailClick stay aligned only while both read these two
     * constants.
     */
    private static final int BTN_W = 56;
    private static final int BTN_H = 16;
    private static final int SEPARATOR_PAD = 3;

    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int WARNING_COLOR = 0xFFFFAA55;
    private static final int ERROR_COLOR = 0xFFAA4444;
    /**
     * Vertical gap in pixels placed before each section header line. OPTION_GAP and DESC_GAP are
     * the gaps before option rows and their description lines.
     */
    private static final int SECTION_GAP = 22;
    private static final int OPTION_GAP = 8;
    private static final int DESC_GAP = 8;
    /**
     * copyInfo tells line kinds apart by color alone. Any body line with exactly DESC_COLOR is
     * left out of the clipboard text, and lines in SECTION_COLOR_NORMAL or ERROR_COLOR get a blank
     * line before them, so reusing these values elsewhere changes the copy output.
     */
    private static final int DESC_COLOR = 0xFFAAAAAA;
    private static final int SECTION_COLOR_NORMAL = 0xFF55AAFF;

    /**
     * Height of one layer-table row. Each row's gapBefore is LAYER_ROW_H minus the font's line
     * height, so with a 9-pixel line the gap is 13 and every row steps exactly 22 pixels down.
     */
    private static final int LAYER_ROW_H = 22;
    private static final int LAYER_COL_GAP = 4;
    /**
     * Preferred column widths for layerTableCols. The layer column can grow beyond its 132, and
     * the button column may shrink down to 40 when the content area is too narrow.
     */
    private static final int LAYER_COL_LAYER_W = 132;
    private static final int LAYER_COL_BUTTON_W = 96;
    private static final int LAYER_COL_TRIGGER_W = 80;
    private static final int LAYER_COL_RESET_W = 32;
    private static final int LAYER_COL_CLEAR_W = 32;

    /** Shared chevron gutter width. */
    private static final int EDIT_CHEVRON_GUTTER = 10;
    /**
     * Chevron colors for idle and hovered edit fields. The keyboard row also uses the hover color
     * while it awaits a key.
     */
    private static final int EDIT_CHEVRON_COLOR = 0xFF6A6A78;
    private static final int EDIT_CHEVRON_HOVER = 0xFFB0B0BC;
    /** Accent border while a cell is awaiting input. */
    private static final int EDIT_CELL_ACTIVE_BORDER = 0xFF3A6A3A;

    /**
     * Fill behind an edit cell that is currently capturing input, paired with
     * EDIT_CELL_ACTIVE_BORDER for its outline.
     */
    private static final int AWAITING_FIELD_BG = 0xFF1A2E1A;

    /**
     * Scale for mode labels, key labels and capture prompts. drawScaledCenteredFieldText divides
     * the cell width by it before clipping, so text fills the cell after scaling.
     */
    private static final float MODE_LABEL_SCALE = 0.8f;

    /** Glyph scale for the empty-binding dash. */
    private static final float EMPTY_GLYPH_SCALE = 0.55f;
    private static final int EMPTY_UNBOUND_COLOR = 0xFF3A3A48;

    /**
     * Position in this array is the row index li used everywhere: item ids such as layer-bind-li,
     * layerLabelKey(li), and the single digit parsed back in handleInteractiveItem, whose cases
     * cover 0 to 6 and so match these seven entries.
     */
    private static final String[] LAYER_ORDER = {"main", "shift1", "shift2", "shift3", "shift4", "overlay", "gui"};

    /**
     * Only two states exist, so isOpen and isModalOpen always agree.
     */
    private enum View { CLOSED, DETAIL }

    /**
     * CLOSED after construction and after close(). Every open path sets DETAIL.
     */
    private View view = View.CLOSED;
    private String actionId;
    /**
     * When true, every editability hook returns false, and detailHasChannel and
     * resolveDetailTipText consult previewConfig first.
     */
    private boolean preview;
    private ModCompatConfig previewConfig;
    /**
     * Body scroll in pixels, from 0 to the layout's maxScroll. Each render clamps it down, and
     * close() resets it to 0.
     */
    private int detailScrollOffset;
    /**
     * Hit zones built on the last render in the current scrolled coordinates. After an item is
     * handled this becomes empty, so no zone carrying stale checked or enabled flags can be hit
     * before the next render rebuilds it.
     */
    private List<InteractiveItem> interactiveItems = List.of();
    /**
     * Checkbox rows recorded in ascending line order while the layout is built. copyInfo and
     * computeInteractiveItems step through the list with a single cursor, so the order must match
     * the body lines.
     */
    private final List<ModalItem> modalItems = new ArrayList<>();
    /**
     * Indexes into the body line list, or -1 when that row is absent. They are set during
     * computeActionDetailLayout and read by every walker that paints or hit-tests custom rows.
     */
    private int layerTableHeaderLineIndex = -1;
    private int layerSectionHeaderLineIndex = -1;
    private final List<Integer> layerRowLineIndexes = new ArrayList<>();
    private int keyboardRowLineIndex = -1;
    /**
     * True while the keyboard cell waits for a key or mouse button. A modifier key keeps it true
     * so that a following key can combine with it.
     */
    private boolean awaitingMcKey;
    /**
     * Scale passed to the last render. Layouts computed from clicks or scrolls reuse it, so
     * geometry before the first render assumes 1.0.
     */
    private float uiScale = 1.0f;
    /**
     * Layout from the latest render or click. copyInfo reads it and does nothing while it is still
     * null.
     */
    private ModalLayout currentLayout = null;
    /**
     * Wall-clock millisecond deadline for the copy toast; copyInfo sets it 3000 ms ahead.
     */
    private long copyToastUntilMs = 0;
    /**
     * Conflict index cache keyed by action id. Setting indexForActionId to null forces
     * conflictIndex() to rebuild on the next layout, which every keyboard change does.
     */
    private String indexForActionId = null;
    private KeyConflictIndex cachedConflictIndex = null;

    /**
     * Tooltip captured while a locked row is drawn inside the scissor. It is drawn later in
     * render, after the scissor is off, and then cleared.
     */
    private List<FormattedCharSequence> pendingLockTipLines;
    private int pendingLockTipX;
    private int pendingLockTipY;

    /**
     * Dropdown of keys for the keyboard row. It is repositioned over the mode column on every draw
     * and every click, and its selection mirrors the bound key through syncSpecialKeysDropdown.
     */
    private final DropdownField specialKeysDropdown = SpecialKeysDropdown.create(false);

    // Late-bound owner (the binding panel).
    private BindingPanelHost host;

    /** Late-binds the owning binding panel so the modal can talk to it directly. */
    public void attachHost(BindingPanelHost host) {
        this.host = host;
    }

    public boolean isOpen() {
        return view != View.CLOSED;
    }

    /** True while the detail window is open. */
    public boolean isModalOpen() {
        return view == View.DETAIL;
    }

    /**
     * Public entry for the editable view. Passing a null preview source leaves preview off.
     */
    public void openActionDetail(String actionId) {
        openActionDetail(actionId, null);
    }

    /** Opens the detail modal in read-only preview mode against the given config. */
    public void openActionDetailPreview(String actionId, ModCompatConfig config) {
        // A null config is replaced with an empty ModCompatConfig, because preview mode is keyed
        // on the source being non-null.
        openActionDetail(actionId, config != null ? config : new ModCompatConfig());
    }

    /**
     * Resets per-action state, but not the scroll offset: close() zeroes that, and the next render
     * clamps it to the new layout's maxScroll.
     */
    private void openActionDetail(String actionId, ModCompatConfig previewSource) {
        // The host's binding search loses focus before the modal takes over.
        if (host != null) {
            host.blurBindingSearchIfFocused();
        }
        view = View.DETAIL;
        this.actionId = actionId;
        this.preview = previewSource != null;
        this.previewConfig = previewSource;
        this.interactiveItems = List.of();
        this.modalItems.clear();
        // Forces conflictIndex() to rebuild for the newly opened action even if the id matches the
        // previous one.
        this.indexForActionId = null;
        this.awaitingMcKey = false;
        this.keyboardRowLineIndex = -1;
        this.layerSectionHeaderLineIndex = -1;
        // Closes any open menu, then selects the entry for the key now bound to this action, or
        // none.
        specialKeysDropdown.close();
        syncSpecialKeysDropdown();
    }

    /**
     * Rebuilds only when the action differs from the cached one or nothing is cached. Callers
     * invalidate by nulling indexForActionId after any keyboard rebind or reset.
     */
    private KeyConflictIndex conflictIndex() {
        if (!actionId.equals(indexForActionId) || cachedConflictIndex == null) {
            cachedConflictIndex = ModCompatManager.getInstance().buildConflictIndex();
            indexForActionId = actionId;
        }
        return cachedConflictIndex;
    }

    /**
     * actionId is kept, so methods that read it after closing still see the last action. Host-side
     * gamepad capture is dismissed here too.
     */
    public void close() {
        view = View.CLOSED;
        preview = false;
        previewConfig = null;
        detailScrollOffset = 0;
        interactiveItems = List.of();
        awaitingMcKey = false;
        specialKeysDropdown.close();
        if (host != null) {
            host.dismissCaptureIfCapturing();
        }
    }

    /**
     * Returns whether a capture was active, so the caller can tell whether the key that cancelled
     * it was consumed.
     */
    public boolean cancelMcKeyCapture() {
        if (!awaitingMcKey) {
            return false;
        }
        awaitingMcKey = false;
        return true;
    }

    /**
     * Returns true only when a menu was actually open and has now been closed.
     */
    public boolean closeSpecialKeysDropdown() {
        if (!specialKeysDropdown.isOpen()) {
            return false;
        }
        specialKeysDropdown.close();
        return true;
    }

    /**
     * Escape cancels without binding. Any other key is captured first; a modifier keeps the
     * capture going so the next key can combine with it, while a non-modifier ends it and
     * persists. For example, pressing Shift then A keeps capture open after Shift and binds on A.
     */
    public boolean handleMcKeyCapture(int keyCode, int scanCode) {
        if (!awaitingMcKey || view != View.DETAIL) {
            return false;
        }
        if (keyCode == InputConstants.KEY_ESCAPE) {
            return cancelMcKeyCapture();
        }
        // The key is looked up from key code and scan code alone, with the modifiers argument 0.
        var key = InputConstants.getKey(new KeyEvent(keyCode, scanCode, 0));
        commitMcKeyCaptureStep(key);
        // The modifier check decides whether this press completes the bind or only records a
        // modifier step.
        if (!Services.INPUT.isKeyCodeModifier(key)) {
            awaitingMcKey = false;
            finishMcKeyPersist();
        }
        return true;
    }

    /**
     * Completes a capture that stopped on a modifier. If the released key equals the key now
     * stored in the mapping, for example Shift pressed and released alone, that key becomes the
     * binding and is persisted.
     */
    public boolean handleMcKeyReleased(int keyCode, int scanCode) {
        if (!awaitingMcKey || view != View.DETAIL) {
            return false;
        }
        var km = ActionDispatcher.getMcKeyMapping(actionId);
        if (km == null) {
            return false;
        }
        var key = InputConstants.getKey(new KeyEvent(keyCode, scanCode, 0));
        var current = ((KeyMappingAccess) km).controlflex$getKey();
        // A release of any other key leaves the capture open and reports the event as not
        // consumed.
        if (current != null && current.equals(key)) {
            awaitingMcKey = false;
            finishMcKeyPersist();
            return true;
        }
        return false;
    }

    /**
     * Flattens a styled sequence to plain text by appending every code point and dropping its
     * style, so the clipboard gets bare text.
     */
    private static String fcsToString(FormattedCharSequence fcs) {
        StringBuilder sb = new StringBuilder();
        fcs.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    /**
     * Rebuilds the modal as text for the clipboard by walking the layout's body lines with
     * lineIndex. In parallel it moves a cursor mi through modalItems and looks up the layer row
     * indexes, so custom-painted rows, which only hold spacer text, are replaced with readable
     * summaries.
     */
    public void copyInfo() {
        ModalLayout layout = currentLayout;
        if (layout == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(I18n.get("controlflex.binding_panel.detail.action"))
                .append(BindingRegistry.getActionLocalizedName(actionId))
                .append('\n');

        // mi advances only when a checkbox row is matched, which relies on modalItems being in
        // ascending lineIndex order.
        int mi = 0;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            // Description lines are skipped, but lineIndex still advances so the later index
            // comparisons stay aligned.
            if (line.color() == DESC_COLOR) {
                lineIndex++;
                continue;
            }
            // sb already holds the action line, so a blank line always goes before section headers
            // and error-colored rows.
            if (line.color() == SECTION_COLOR_NORMAL || line.color() == ERROR_COLOR) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
            }
            StringBuilder lineText = new StringBuilder();
            for (int i = 0; i < line.lines().size(); i++) {
                if (i > 0) {
                    lineText.append(' ');
                }
                lineText.append(fcsToString(line.lines().get(i)));
            }
            String text = lineText.toString();

            // The table header row only holds a spacer, so it is left out of the copy.
            if (lineIndex == layerTableHeaderLineIndex) {
                lineIndex++;
                continue;
            }

            // The keyboard row is replaced with the action name and its current key label.
            if (lineIndex == keyboardRowLineIndex) {
                sb.append(formatKeyboardRowForCopy()).append('\n');
                lineIndex++;
                continue;
            }

            // Option rows start with four spaces of indent, which the marker replaces: "    X"
            // becomes "[✓] X" when checked, using the checked value recorded when the layout was
            // built.
            if (mi < modalItems.size() && modalItems.get(mi).lineIndex() == lineIndex) {
                var m = modalItems.get(mi);
                text = (m.checked() ? "[\u2713] " : "[ ] ") + text.substring(Math.min(4, text.length()));
                mi++;
            } else if (layerRowLineIndexes.contains(lineIndex)) {
                int li = layerRowLineIndexes.indexOf(lineIndex);
                text = formatLayerRowForCopy(li);
            }

            sb.append(text).append('\n');
            lineIndex++;
        }

        // The clipboard is written through GLFW on the game window's handle.
        GLFW.glfwSetClipboardString(Minecraft.getInstance().getWindow().handle(), sb.toString());
        // Starts the three-second toast drawn at the bottom of the modal.
        copyToastUntilMs = System.currentTimeMillis() + 3000;
    }

    /**
     * A fresh layout is computed first, which also refreshes modalItems and the line indexes. An
     * open dropdown then takes every scroll. A body that fits consumes scrolls only over the
     * modal. Otherwise each scroll moves by about one line per unit of delta.
     */
    public boolean handleScroll(double mouseX, double mouseY, double delta, int screenWidth, int screenHeight) {
        if (delta == 0 || view != View.DETAIL) {
            return false;
        }

        Font font = Minecraft.getInstance().font;
        ModalLayout layout = computeActionDetailLayout(font, screenWidth, screenHeight);

        // While the menu is open it consumes the scroll wherever the pointer is.
        if (specialKeysDropdown.isOpen()) {
            specialKeysDropdown.mouseScrolled(delta);
            return true;
        }

        // Nothing to scroll: the event is still consumed when the pointer is over the modal, so it
        // does not reach the panel behind.
        if (layout.maxScroll() <= 0) {
            return mouseX >= layout.outerX() && mouseX < layout.outerX() + layout.outerW()
                    && mouseY >= layout.outerY() && mouseY < layout.outerY() + layout.outerH();
        }

        if (!(mouseX < layout.outerX() || mouseX >= layout.outerX() + layout.outerW()
                || mouseY < layout.outerY() || mouseY >= layout.outerY() + layout.outerH())) {
            // Step is |delta| times the line height, rounded, and at least 1. A delta of 1.0 with
            // a 9-pixel line moves 9 pixels, and a delta of 0.05 rounds to 0 but still moves 1.
            // Positive delta scrolls toward the top.
            int step = (int) Math.max(1, Math.round(Math.abs(delta) * font.lineHeight));
            if (delta > 0) {
                detailScrollOffset = Math.max(0, detailScrollOffset - step);
            } else {
                detailScrollOffset = Math.min(layout.maxScroll(), detailScrollOffset + step);
            }
            return true;
        }
        return false;
    }

    /**
     * Nothing is drawn without a registry, even when the modal is open.
     */
    public void render(GuiGraphicsExtractor g, int screenWidth, int screenHeight, int mouseX, int mouseY,
                       BindingRegistry registry, float uiScale) {
        if (!isOpen() || registry == null) {
            return;
        }
        switch (view) {
            case DETAIL -> renderActionDetailModal(g, screenWidth, screenHeight, mouseX, mouseY, uiScale);
            default -> { }
        }
    }

    /**
     * Order matters: an open dropdown swallows any click; a click on the closed dropdown's button
     * opens it; a pending keyboard capture binds whichever mouse button was pressed; only after
     * these does the button filter apply before the modal's own controls.
     */
    public boolean handleClick(double mouseX, double mouseY, int button, BindingRegistry registry,
                               int screenWidth, int screenHeight) {
        if (!isOpen() || registry == null) {
            return false;
        }
        if (view == View.DETAIL) {
            Font font = Minecraft.getInstance().font;
            ModalLayout layout = computeActionDetailLayout(font, screenWidth, screenHeight);
            // Stored so that copyInfo and later reads see geometry from the latest click, not only
            // from the latest frame.
            currentLayout = layout;
            // The click still goes to the dropdown so it can pick an entry or close, but it is
            // reported as consumed even when it lands elsewhere.
            if (specialKeysDropdown.isOpen()) {
                handleSpecialKeysDropdownClick(mouseX, mouseY, layout, font);
                return true;
            }
            // Handles the dropdown's own button while the menu is closed, and ends any keyboard
            // capture if the click was taken.
            if (handleSpecialKeysDropdownClick(mouseX, mouseY, layout, font)) {
                return true;
            }
            // Any mouse button, including the one that would otherwise fall through, is bound as
            // the key and persisted at once.
            if (awaitingMcKey) {
                commitMcKeyCaptureStep(InputConstants.Type.MOUSE.getOrCreate(button));
                awaitingMcKey = false;
                finishMcKeyPersist();
                return true;
            }
            // Only the left mouse button (1) reaches the modal's own controls. Other buttons fall
            // through unless consumed above.
            if (button != 1) {
                return false;
            }
            return handleActionDetailClick(mouseX, mouseY, screenWidth, screenHeight);
        }
        return false;
    }

    /**
     * Draws in layers: frame and text, copy footer, then hit zones. Next the custom rows inside
     * the body scissor, the dropdown menu outside it, tooltips, and finally the host's capture
     * toast on top.
     */
    private void renderActionDetailModal(GuiGraphicsExtractor g, int screenWidth, int screenHeight,
                                         int mouseX, int mouseY, float uiScale) {
        this.uiScale = uiScale;
        Font font = Minecraft.getInstance().font;
        // The lock tooltip is rebuilt each frame; it stays null unless a lock icon is hovered
        // while drawing rows.
        pendingLockTipLines = null;
        ModalLayout layout = computeActionDetailLayout(font, screenWidth, screenHeight);
        // When content shrinks, the offset is pulled back into range; for example, an offset of 30
        // with a new maxScroll of 10 becomes 10.
        detailScrollOffset = Math.min(detailScrollOffset, layout.maxScroll());
        currentLayout = layout;
        // In preview the reset button is hidden by passing -1 as its x and a null label; close is
        // always shown.
        renderStyledModal(g, font, screenWidth, screenHeight, mouseX, mouseY,
                layout, actionDetailTitle(), detailScrollOffset,
                preview ? -1 : layout.primaryBtnX(), layout.secondaryBtnX(),
                preview ? null : I18n.get("controlflex.binding_panel.dispatch.reset"),
                I18n.get("controlflex.binding_panel.dispatch.close"),
                ERROR_COLOR, 0xFF555555, uiScale);

        // renderStyledModal pushes its own matrix; draw the copy footer in a fresh state.
        g.pose().pushMatrix();
        g.pose().translate(0, 0);

        // The copy button sits BTN_GAP left of the reset slot. Its position is taken from the
        // layout, so it is drawn even when preview hides reset.
        drawButton(g, font, layout.primaryBtnX() - BTN_GAP - BTN_W, layout.btnY(),
                I18n.get("controlflex.binding_panel.dispatch.copy"), mouseX, mouseY, 0xFF44AA44);
        // The toast is centered horizontally, 8 pixels above the modal's bottom edge, on a
        // translucent box 4 pixels wider than the text on each side.
        if (System.currentTimeMillis() < copyToastUntilMs) {
            String toast = I18n.get("controlflex.binding_panel.dispatch.copy.toast");
            int tx = layout.outerX() + layout.outerW() / 2 - font.width(toast) / 2;
            int ty = layout.outerY() + layout.outerH() - 8;
            g.fill(tx - 4, ty - 2, tx + font.width(toast) + 4, ty + font.lineHeight + 2, 0xCC222222);
            g.text(font, toast, tx, ty, 0xFF55FF55);
        }

        g.pose().popMatrix();

        // Zones are rebuilt after drawing from the same layout and offset, so the next click tests
        // rectangles that match what is on screen.
        interactiveItems = computeInteractiveItems(font, layout, detailScrollOffset);

        // Custom-painted body: layer table, keyboard row, option checkboxes.
        g.pose().pushMatrix();
        g.pose().translate((float)0, (float)0);
        g.enableScissor(layout.textX(), layout.bodyTop(),
                layout.textX() + layout.contentW(), layout.bodyBottom());
        drawLayerMembershipTable(g, font, layout, detailScrollOffset, mouseX, mouseY);
        drawKeyboardBindingTable(g, font, layout, detailScrollOffset, mouseX, mouseY);
        for (InteractiveItem item : interactiveItems) {
            if (!isOptionCheckboxItem(item.id())) {
                continue;
            }
            // Centers the 11-pixel checkbox on the first text line; with a 9-pixel font (9 - 11) /
            // 2 = -1, so the box starts one pixel above the text's top plus the 1-pixel inset.
            int checkY = item.y() + 1 + (font.lineHeight - 11) / 2;
            boolean hovered = item.enabled() && hitItem(mouseX, mouseY,
                    item.x(), item.y(), item.w(), item.h());
            GuiHelper.drawPanelCheckbox(g, font, item.x() + 2, checkY,
                    item.checked(), item.enabled(), hovered);
        }

        g.disableScissor();
        // The menu is drawn after the scissor is turned off so it can extend past the body, and it
        // is clamped against the screen size in scaled units.
        if (keyboardRowLineIndex >= 0) {
            int effW = (int)(screenWidth / uiScale);
            int effH = (int)(screenHeight / uiScale);
            specialKeysDropdown.renderMenu(g, effW, effH, mouseX, mouseY);
        }
        g.pose().popMatrix();

        maybeRenderLayerSectionTooltip(g, font, layout, mouseX, mouseY, screenWidth, screenHeight);

        // Drawn last among the body overlays so it is not clipped by the scissor or hidden under
        // later rows.
        if (pendingLockTipLines != null && !pendingLockTipLines.isEmpty()) {
            GuiHelper.renderTooltip(g, font, pendingLockTipLines, pendingLockTipX, pendingLockTipY, screenWidth, screenHeight);
            pendingLockTipLines = null;
        }

        // Drawn after everything else so it stays on top of the body and tooltips.
        drawCaptureToast(g, font, layout);
    }

    /** Renders the host's pending capture toast above the button row. */
    private void drawCaptureToast(GuiGraphicsExtractor g, Font font, ModalLayout layout) {
        if (host == null) {
            return;
        }
        String toast = host.consumeToast();
        if (toast == null || toast.isEmpty()) {
            return;
        }
        // Text wraps to the inner width minus 20, at least 40; an inner width of 400 wraps at 380.
        // The box is the widest line plus 20 of padding, capped to the outer width minus 8.
        int maxInner = Math.max(40, layout.innerW() - 20);
        List<FormattedCharSequence> lines = font.split(Component.literal(toast), maxInner);
        int padX = 10;
        int padY = 4;
        int boxW = padX * 2;
        for (FormattedCharSequence line : lines) {
            boxW = Math.max(boxW, font.width(line) + padX * 2);
        }
        boxW = Math.min(boxW, Math.max(padX * 2, layout.outerW() - 8));
        int boxH = padY * 2 + lines.size() * font.lineHeight;
        int hx = layout.outerX() + (layout.outerW() - boxW) / 2;
        // Placed 8 pixels above the button row; if that would rise above the modal's top plus 8,
        // it is pinned there instead.
        int cy = layout.btnY() - 8 - boxH;
        if (cy < layout.outerY() + 8) {
            cy = layout.outerY() + 8;
        }
        g.pose().pushMatrix();
        g.pose().translate((float)0, (float)0);
        g.fill(hx, cy, hx + boxW, cy + boxH, 0xE0222218);
        g.fill(hx, cy, hx + boxW, cy + 1, 0xFFAA6633);
        g.fill(hx, cy + boxH - 1, hx + boxW, cy + boxH, 0xFFAA6633);
        int ty = cy + padY;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, hx + padX, ty, 0xFFFFCC88);
            ty += font.lineHeight;
        }
        g.pose().popMatrix();
    }

    /**
     * Walks the lines with the shared y step to the layer section header. It returns if the header
     * is scrolled outside the body viewport or the pointer is not over the title's actual text
     * width, then shows the transition hint wrapped at 180 pixels.
     */
    private void maybeRenderLayerSectionTooltip(GuiGraphicsExtractor g, Font font, ModalLayout layout,
                                                int mouseX, int mouseY, int screenW, int screenH) {
        if (layerSectionHeaderLineIndex < 0 || layout == null) {
            return;
        }
        int y = layout.bodyTop() - detailScrollOffset;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            if (lineIndex == layerSectionHeaderLineIndex) {
                int textTop = y + line.gapBefore();
                int titleBottom = textTop + line.lines().size() * font.lineHeight;
                if (titleBottom <= layout.bodyTop() || textTop >= layout.bodyBottom()) {
                    return;
                }
                int titleW = 0;
                for (FormattedCharSequence fcs : line.lines()) {
                    titleW = Math.max(titleW, font.width(fcs));
                }
                if (mouseX < layout.textX() || mouseX >= layout.textX() + titleW
                        || mouseY < textTop || mouseY >= titleBottom) {
                    return;
                }
                String tip = I18n.get("controlflex.binding_panel.transition_hint");
                List<FormattedCharSequence> tipLines = new ArrayList<>();
                // The -1 limit keeps empty paragraphs, including trailing ones, and each becomes a
                // blank tooltip line.
                for (String para : tip.split("\n", -1)) {
                    if (para.isEmpty()) {
                        tipLines.add(Component.literal("").getVisualOrderText());
                    } else {
                        tipLines.addAll(font.split(Component.literal(para), 180));
                    }
                }
                if (!tipLines.isEmpty()) {
                    GuiHelper.renderTooltip(g, font, tipLines, mouseX, mouseY, screenW, screenH);
                }
                return;
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
    }

    /**
     * Only these ids get a drawn checkbox from the item loop in render; the layer and keyboard
     * zones are painted by their table code instead.
     */
    private static boolean isOptionCheckboxItem(String id) {
        return switch (id) {
            case "keyMapping", "eventBus", "screenInput", "glfwPoll", "suppressLayerSwitchBehavior", "virtualKbmChannel" -> true;
            default -> false;
        };
    }

    /**
     * Dims the screen, draws the frame and header, then the scissored body. Custom-painted lines
     * only advance y, and must do so by the same amount as advanceLineY. After that come the
     * scrollbar when scrollable, the button row background, the footer hint and the buttons.
     */
    private void renderStyledModal(GuiGraphicsExtractor g, Font font, int screenWidth, int screenHeight,
                                   int mouseX, int mouseY, ModalLayout layout,
                                   String title, int scrollOffset,
                                   int primaryBtnX, int secondaryBtnX,
                                   String primaryLabel, String secondaryLabel,
                                   int primaryHoverColor, int secondaryHoverColor,
                                   float uiScale) {
        // Dim the screen behind the panel.
        g.pose().pushMatrix();
        g.pose().translate((float)0, (float)0);

        g.fill(0, 0, screenWidth, screenHeight, 0x66000000);

        GuiHelper.drawTooltipChrome(g, layout.outerX(), layout.outerY(), layout.innerW(), layout.innerH());
        renderModalHeader(g, font, title, layout);

        int sx = layout.textX();
        int sy = layout.bodyTop();
        int sw = layout.textX() + layout.contentW();
        int sh = layout.bodyBottom();
        g.enableScissor(sx, sy, sw, sh);

        int bodyY = layout.bodyTop() - scrollOffset;
        for (ModalBodyLine line : layout.bodyLines()) {
            bodyY += line.gapBefore();
            // Custom-painted lines hold a one-space spacer that is never drawn here; only its
            // height is reserved.
            if (line.customPainted()) {
                // Self-painted rows only reserve their height here.
                bodyY += line.lines().size() * font.lineHeight;
            } else {
                bodyY = drawWrappedLines(g, font, layout.textX(), bodyY, line.lines(), line.color());
            }
        }

        g.disableScissor();

        if (layout.maxScroll() > 0) {
            drawModalScrollbar(g, layout, scrollOffset);
        }

        g.fill(layout.outerX() + layout.border(), layout.btnRowTop(),
               layout.outerX() + layout.border() + layout.innerW(),
               layout.outerY() + layout.border() + layout.innerH(), BTN_ROW_BG);

        String hint = footerHint();
        if (hint != null && !hint.isEmpty()) {
            // Width left for the hint ends BTN_GAP before copyX. When no primary button is passed
            // (-1), copyX is taken as the right edge of the content.
            int copyX = primaryBtnX >= 0 ? primaryBtnX - BTN_GAP - BTN_W : layout.textX() + layout.contentW();
            int hintW = Math.max(1, copyX - BTN_GAP - layout.textX());
            String s = font.plainSubstrByWidth(hint, hintW);
            g.text(font, s, layout.textX(), layout.btnY() + (BTN_H - font.lineHeight) / 2, 0xFF888888);
        }

        if (primaryBtnX >= 0 && primaryLabel != null) {
            drawButton(g, font, primaryBtnX, layout.btnY(), primaryLabel,
                    mouseX, mouseY, primaryHoverColor);
        }
        if (secondaryBtnX >= 0 && secondaryLabel != null) {
            drawButton(g, font, secondaryBtnX, layout.btnY(), secondaryLabel,
                    mouseX, mouseY, secondaryHoverColor);
        }

        g.pose().popMatrix();
    }

    /**
     * In preview the tag is drawn at the right edge, and the title is clipped to the space left of
     * it less 6, but never to less than 20 pixels. The separator line sits SEPARATOR_PAD below the
     * title.
     */
    private void renderModalHeader(GuiGraphicsExtractor g, Font font, String title, ModalLayout layout) {
        int titleMaxRight = layout.textX() + layout.contentW();
        if (preview) {
            int badgeW = GuiHelper.drawPreviewTag(g, font, titleMaxRight, layout.textY());
            titleMaxRight -= badgeW + 6;
        }
        String clipped = font.plainSubstrByWidth(title, Math.max(20, titleMaxRight - layout.textX()));
        drawModalTitle(g, font, clipped, layout.textX(), layout.textY());
        int sepY = layout.textY() + font.lineHeight + SEPARATOR_PAD;
        g.fill(layout.textX(), sepY, layout.textX() + layout.contentW(), sepY + 1, 0xFF555555);
    }

    private static void drawModalTitle(GuiGraphicsExtractor g, Font font, String title, int x, int y) {
        g.text(font, modalTitleComponent(title), x, y, TITLE_COLOR);
    }

    private static Component modalTitleComponent(String title) {
        return Component.literal(title).withStyle(Style.EMPTY.withBold(true));
    }

    /**
     * Thumb height is viewport over natural height times the track, at least 8. With track 200,
     * viewport 200 and natural 400, the thumb is 100 with 100 of travel; at offset 100 of
     * maxScroll 200 it moves down 50. The long casts keep the products from overflowing.
     */
    private static void drawModalScrollbar(GuiGraphicsExtractor g, ModalLayout layout, int scrollOffset) {
        int trackX = layout.outerX() + layout.border() + layout.innerW() - 4;
        int trackTop = layout.bodyTop();
        int trackBottom = layout.bodyBottom();
        int trackH = trackBottom - trackTop;
        if (trackH <= 4) {
            return;
        }
        g.fill(trackX, trackTop, trackX + 2, trackBottom, 0xFF444444);
        int thumbH = Math.max(8, (int) ((long) layout.bodyViewportH() * trackH / layout.bodyNaturalH()));
        int thumbTravel = trackH - thumbH;
        int thumbY = trackTop;
        if (layout.maxScroll() > 0 && thumbTravel > 0) {
            thumbY += (int) ((long) scrollOffset * thumbTravel / layout.maxScroll());
        }
        g.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFF888888);
    }

    /**
     * Order of tests: while the host is capturing, a click on the awaited bind cell is swallowed
     * so capture continues, and any other click ends capture and carries on. Then, outside the
     * modal it closes; next come copy, reset, close and the item zones; any other click inside is
     * consumed.
     */
    private boolean handleActionDetailClick(double mouseX, double mouseY, int screenWidth, int screenHeight) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        Font font = Minecraft.getInstance().font;
        ModalLayout layout = computeActionDetailLayout(font, screenWidth, screenHeight);

        if (host != null && host.getAwaitingActionId() != null) {
            if (isClickOnAwaitingBindCell(mouseX, mouseY, layout, font)) {
                return true;
            }
            host.dismissCaptureIfCapturing();
        }

        if (mouseX < layout.outerX() || mouseX >= layout.outerX() + layout.outerW()
                || mouseY < layout.outerY() || mouseY >= layout.outerY() + layout.outerH()) {
            close();
            return true;
        }
        // The copy hit box is tested in preview too, matching the button that render draws there.
        int copyX = layout.primaryBtnX() - BTN_GAP - BTN_W;
        if (mouseX >= copyX && mouseX < copyX + BTN_W
                && mouseY >= layout.btnY() && mouseY < layout.btnY() + BTN_H) {
            copyInfo();
            return true;
        }
        int resetX = layout.primaryBtnX();
        if (!preview && mouseX >= resetX && mouseX < resetX + BTN_W
                && mouseY >= layout.btnY() && mouseY < layout.btnY() + BTN_H) {
            resetActionDetailToDefaults(mcm);
            return true;
        }
        if (layout.secondaryBtnX() >= 0 && mouseX >= layout.secondaryBtnX()
                && mouseX < layout.secondaryBtnX() + BTN_W
                && mouseY >= layout.btnY() && mouseY < layout.btnY() + BTN_H) {
            close();
            return true;
        }
        // The first zone hit in list order wins, and a hit on a disabled zone still consumes the
        // click without acting.
        for (InteractiveItem item : interactiveItems) {
            if (hitItem(mouseX, mouseY, item.x(), item.y(), item.w(), item.h())) {
                if (item.enabled()) {
                    handleInteractiveItem(item, mcm);
                }
                return true;
            }
        }
        return true;
    }

    /** Runs the full per-action reset flow: key mapping first, then every non-auto-derived binding layer, membership store, dispatch overrides, mirror, and palette caches. */
    protected void resetActionDetailToDefaults(ModCompatManager mcm) {
        // Pending keyboard capture, the dropdown and any host capture are all ended before
        // anything is reset.
        awaitingMcKey = false;
        specialKeysDropdown.close();
        if (host != null) {
            host.dismissCaptureIfCapturing();
        }

        var km = ActionDispatcher.getMcKeyMapping(actionId);
        if (km != null) {
            Services.INPUT.resetKeyBindingToDefault(km);
            finishMcKeyPersist();
        }

        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            // Auto-derived slots have nothing of their own to reset, so only the remaining layers
            // are reset in LAYER_ORDER order.
            for (String layer : LAYER_ORDER) {
                if (!BindingRegistry.isAutoDerivedSlot(actionId, layer)) {
                    registry.resetActionBinding(actionId, layer);
                }
            }
        }

        mcm.getLayerMembershipStore().clearAction(actionId);
        mcm.getLayerMembershipStore().save();
        mcm.getUserKeyDispatchOverrideStore().clearAction(actionId);
        mcm.getUserKeyDispatchOverrideStore().save();
        String modId = mcm.getDynamicActionModId(actionId);
        if (modId != null) {
            mcm.getMirrorWriter().mirrorClearAction(modId, actionId);
        }
        // Both the conflict cache and the panel's cached rows are dropped so the next layout and
        // the panel show the reset state.
        indexForActionId = null;
        BindingPanelCache.invalidateAllRawRows();
        syncSpecialKeysDropdown();
    }

    /**
     * Dispatches on the zone id. Layer ids end in a single digit parsed as li, so "layer-bind-3"
     * gives '3' - '0' = 3, which is "shift3". Every branch except the lock branch with no registry
     * ends by emptying interactiveItems.
     */
    private void handleInteractiveItem(InteractiveItem item, ModCompatManager mcm) {
        UserKeyDispatchOverrideStore store = mcm.getUserKeyDispatchOverrideStore();
        switch (item.id()) {
            case "layer-check-0":
            case "layer-check-1":
            case "layer-check-2":
            case "layer-check-3":
            case "layer-check-4":
            case "layer-check-5":
            case "layer-check-6": {
                int li = item.id().charAt(item.id().length() - 1) - '0';
                String layer = LAYER_ORDER[li];
                onLayerMembership(layer, !isLayerChecked(layer));
                break;
            }
            case "layer-bind-0":
            case "layer-bind-1":
            case "layer-bind-2":
            case "layer-bind-3":
            case "layer-bind-4":
            case "layer-bind-5":
            case "layer-bind-6": {
                int li = item.id().charAt(item.id().length() - 1) - '0';
                String layer = LAYER_ORDER[li];
                // Capturing a bind opts the layer in first.
                if (!isLayerChecked(layer) && isLayerMembershipEditable(layer)) {
                    onLayerMembership(layer, true);
                }
                // Ends keyboard capture so that keyboard and gamepad capture are never both
                // waiting.
                awaitingMcKey = false;
                onLayerBind(layer);
                break;
            }
            // Any host-side gamepad capture is dismissed, then the keyboard row waits for the next
            // key or mouse click.
            case "km-bind":
                // Dismiss any host-side capture first, then start listening.
                if (host != null) {
                    host.dismissCaptureIfCapturing();
                }
                awaitingMcKey = true;
                break;
            // Resetting or clearing ends keyboard capture first, then rebuilds the key map and
            // saves through finishMcKeyPersist.
            case "km-reset":
                awaitingMcKey = false;
                var kmReset = ActionDispatcher.getMcKeyMapping(actionId);
                if (kmReset != null) {
                    Services.INPUT.resetKeyBindingToDefault(kmReset);
                    finishMcKeyPersist();
                }
                break;
            case "km-clear":
                awaitingMcKey = false;
                var kmClear = ActionDispatcher.getMcKeyMapping(actionId);
                if (kmClear != null) {
                    Services.INPUT.clearKeyBinding(kmClear);
                    finishMcKeyPersist();
                }
                break;
            case "layer-mode-0":
            case "layer-mode-1":
            case "layer-mode-2":
            case "layer-mode-3":
            case "layer-mode-4":
            case "layer-mode-5":
            case "layer-mode-6": {
                int li = item.id().charAt(item.id().length() - 1) - '0';
                String layer = LAYER_ORDER[li];
                // Cycling the mode on an off layer joins the layer first, as with bind.
                if (!isLayerChecked(layer) && isLayerMembershipEditable(layer)) {
                    onLayerMembership(layer, true);
                }
                onLayerMode(layer);
                break;
            }
            case "layer-reset-0":
            case "layer-reset-1":
            case "layer-reset-2":
            case "layer-reset-3":
            case "layer-reset-4":
            case "layer-reset-5":
            case "layer-reset-6": {
                int li = item.id().charAt(item.id().length() - 1) - '0';
                String layer = LAYER_ORDER[li];
                onLayerReset(layer);
                break;
            }
            case "layer-lock-0":
            case "layer-lock-1":
            case "layer-lock-2":
            case "layer-lock-3":
            case "layer-lock-4":
            case "layer-lock-5":
            case "layer-lock-6": {
                int li = item.id().charAt(item.id().length() - 1) - '0';
                String layer = LAYER_ORDER[li];
                var registry = ControlFlex.getBindingRegistry();
                if (registry == null) {
                    return;
                }
                // The lock is removed for this layer only, and the panel's cached rows are dropped
                // so it shows the change.
                registry.unlockAction(actionId, layer);
                BindingPanelCache.invalidateAllRawRows();
                interactiveItems = List.of();
                break;
            }
            case "layer-clear-0":
            case "layer-clear-1":
            case "layer-clear-2":
            case "layer-clear-3":
            case "layer-clear-4":
            case "layer-clear-5":
            case "layer-clear-6": {
                int li = item.id().charAt(item.id().length() - 1) - '0';
                String layer = LAYER_ORDER[li];
                onLayerClear(layer);
                break;
            }
            case "keyMapping": {
                // The override stores the opposite of what is effective now, so the click flips
                // what the user sees: an effective channel is stored as off, and the override is
                // saved, then mirrored.
                boolean effective = mcm.hasChannel(actionId, DispatchChannel.KEY_MAPPING);
                store.setChannel(actionId, DispatchChannel.KEY_MAPPING, !effective);
                store.save();
                mirrorEffectiveChannels(mcm, actionId);
                break;
            }
            case "eventBus": {
                boolean effective = mcm.hasChannel(actionId, DispatchChannel.EVENT_BUS);
                store.setChannel(actionId, DispatchChannel.EVENT_BUS, !effective);
                store.save();
                mirrorEffectiveChannels(mcm, actionId);
                break;
            }
            case "screenInput": {
                boolean effective = mcm.hasChannel(actionId, DispatchChannel.SCREEN_INPUT);
                store.setChannel(actionId, DispatchChannel.SCREEN_INPUT, !effective);
                store.save();
                mirrorEffectiveChannels(mcm, actionId);
                break;
            }
            case "glfwPoll": {
                boolean effective = mcm.hasChannel(actionId, DispatchChannel.GLFW_POLL);
                store.setChannel(actionId, DispatchChannel.GLFW_POLL, !effective);
                store.save();
                mirrorEffectiveChannels(mcm, actionId);
                break;
            }
            case "suppressLayerSwitchBehavior": {
                SuppressLayerSwitchStore roleStore = mcm.getSuppressLayerSwitchStore();
                // Works like the channel toggles: the override stores the inverse of the effective
                // behavior and is saved at once.
                boolean effective = mcm.isSuppressLayerSwitchAction(actionId);
                roleStore.setOverride(actionId, !effective);
                roleStore.save();
                // Cached palette rows reflect the behavior, so drop them.
                BindingPanelCache.invalidateAllRawRows();
                break;
            }
        }
        interactiveItems = List.of();
    }

    /** Mirrors the currently effective channels for {@code actionId} to its mod's export. */
    private void mirrorEffectiveChannels(ModCompatManager mcm, String actionId) {
        // Only actions the manager maps to a mod id are mirrored; for others this does nothing.
        String modId = mcm.getDynamicActionModId(actionId);
        if (modId == null) {
            return;
        }
        mcm.getMirrorWriter().mirrorChannels(modId, actionId, mcm.getEffectiveChannels(actionId));
    }

    /**
     * Builds the detail modal body lines and returns the resulting geometry.
     * Records interactive checkbox positions into {@link #modalItems} as a side
     * effect - {@link #computeInteractiveItems} replays the same layout to find
     * their rendered y-offsets, so the two must stay in lockstep.
     */
    private ModalLayout computeActionDetailLayout(Font font, int screenWidth, int screenHeight) {
        // Wrap width is the maximum inner width minus 16 of padding, the same as contentW in
        // computeModalLayout unless that width is clamped to 120. A 1000-pixel screen at scale 2
        // gives 400 - 16 = 384.
        int wrapWidth = (int)(screenWidth * MODAL_MAX_SCREEN_WIDTH_RATIO / uiScale) - 16;

        ModCompatManager mcm = ModCompatManager.getInstance();
        // Cleared and refilled on every layout. Render, clicks and scrolls all call this method,
        // so modalItems always matches the latest line list.
        modalItems.clear();
        List<ModalBodyLine> bodyLines = new ArrayList<>();
        bodyLines.add(detailField(font, I18n.get("controlflex.binding_panel.detail.category"),
                resolveCategoryLabel(actionId), wrapWidth));
        bodyLines.add(detailField(font, I18n.get("controlflex.binding_panel.detail.id"), actionId, wrapWidth));

        // The keyboard row exists only when the action has a key mapping; otherwise a warning line
        // takes its place and the index stays -1.
        keyboardRowLineIndex = -1;
        addSectionHeader(font, bodyLines, I18n.get("controlflex.binding_panel.detail.section.keyboard"), wrapWidth);
        KeyMapping detailKm = ActionDispatcher.getMcKeyMapping(actionId);
        if (detailKm == null) {
            bodyLines.add(new ModalBodyLine(
                    wrapBodyText(font, I18n.get("controlflex.binding_panel.detail.keyboard.missing"), wrapWidth),
                    WARNING_COLOR, MODAL_SECTION_GAP));
        } else {
            // A one-line placeholder whose height is reserved while drawKeyboardBindingTable
            // paints the real row over it.
            List<FormattedCharSequence> kmSpacer = List.of(Component.literal(" ").getVisualOrderText());
            keyboardRowLineIndex = bodyLines.size();
            bodyLines.add(new ModalBodyLine(kmSpacer, 0, MODAL_SECTION_GAP, true));
        }

        boolean dynamic = BindingRegistry.isDynamicAction(actionId);
        boolean forgeLoader = Services.PLATFORM.isForgeFamily();
        KeyMapping boundKm = ActionDispatcher.getMcKeyMapping(actionId);
        // Drives the no-key suffix and the error color on key-driven channel rows.
        boolean hasKeyBinding = resolveBoundKey(boundKm) != null;
        String noKeySuffix = I18n.get("controlflex.binding_panel.detail.channel.no_key");

        // GUI-layer membership gates whether the SCREEN_INPUT row is shown.
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        boolean guiChecked = mcm.getLayerMembershipStore().isEnabled(actionId, "gui", registry);

        // Channels are editable only for dynamic actions, and only when the extension hook allows
        // it.
        boolean channelsEditable = dynamic && areChannelsEditable();
        // Non-dynamic actions always report the KeyMapping channel as on.
        boolean vanillaOn = dynamic ? detailHasChannel(mcm, DispatchChannel.KEY_MAPPING) : true;
        boolean forgeOn = dynamic && detailHasChannel(mcm, DispatchChannel.EVENT_BUS);
        // SCREEN_INPUT only counts with GUI-layer membership.
        boolean screenOn = dynamic && guiChecked && detailHasChannel(mcm, DispatchChannel.SCREEN_INPUT);
        boolean glfwOn = dynamic && detailHasChannel(mcm, DispatchChannel.GLFW_POLL);

        // Layer membership table: one row per layer.
        String layerTitle = I18n.get("controlflex.binding_panel.detail.section.layer");
        // The read-only hint is added when no layer has editable membership, pad or mode; in
        // preview that is always the case.
        if (isLayerSectionFullyReadOnly()) {
            layerTitle += I18n.get("controlflex.binding_panel.detail.section.readonly_hint");
        }
        // Recorded before the append, so it points at the header line that addSectionHeader adds.
        layerSectionHeaderLineIndex = bodyLines.size();
        addSectionHeader(font, bodyLines, layerTitle, wrapWidth);
        layerRowLineIndexes.clear();
        List<FormattedCharSequence> spacer = List.of(Component.literal(" ").getVisualOrderText());
        // The table is one header spacer and then seven row spacers. The first row uses
        // MODAL_SECTION_GAP and the rest use rowGap, so with a 9-pixel font each row steps 22
        // pixels.
        layerTableHeaderLineIndex = bodyLines.size();
        bodyLines.add(new ModalBodyLine(spacer, 0, MODAL_SECTION_GAP, true));
        int rowGap = Math.max(0, LAYER_ROW_H - font.lineHeight);
        for (int li = 0; li < LAYER_ORDER.length; li++) {
            layerRowLineIndexes.add(bodyLines.size());
            int gap = (li == 0) ? MODAL_SECTION_GAP : rowGap;
            bodyLines.add(new ModalBodyLine(spacer, 0, gap, true));
        }
        int idx;

        // With the VIRTUAL_KBM channel, a single fixed row replaces the channel checkboxes; its
        // item is recorded as checked and not enabled, so it shows as a locked tick.
        boolean vkbmRelay = dynamic && detailHasChannel(mcm, DispatchChannel.VIRTUAL_KBM);
        if (vkbmRelay) {
            // Virtual-KBM relay actions show one fixed channel row instead of the channel checkboxes.
            addSectionHeader(font, bodyLines, I18n.get("controlflex.binding_panel.detail.section.events"), wrapWidth);
            idx = bodyLines.size();
            bodyLines.add(new ModalBodyLine(wrapBodyText(font,
                    "    " + I18n.get("controlflex.vkbm.channel.name")
                            + (hasKeyBinding ? "" : noKeySuffix),
                    wrapWidth),
                    hasKeyBinding ? optionColor(false) : ERROR_COLOR, OPTION_GAP));
            modalItems.add(new ModalItem("virtualKbmChannel", idx, true, false));
        } else {
        // A dynamic action is flagged when nothing can deliver its input: no KEY_MAPPING or
        // GLFW_POLL, EVENT_BUS counting only on a Forge-family loader, and SCREEN_INPUT counting
        // only with GUI-layer membership.
        boolean deadCombo = dynamic
                && !detailHasChannel(mcm, DispatchChannel.KEY_MAPPING)
                && !detailHasChannel(mcm, DispatchChannel.GLFW_POLL)
                && !(forgeLoader && detailHasChannel(mcm, DispatchChannel.EVENT_BUS))
                && !(guiChecked && detailHasChannel(mcm, DispatchChannel.SCREEN_INPUT))
                && !detailHasChannel(mcm, DispatchChannel.VIRTUAL_KBM);
        String eventsTitle = I18n.get("controlflex.binding_panel.detail.section.events");
        if (deadCombo) {
            eventsTitle += " - " + I18n.get("controlflex.binding_panel.dispatch.dead_combo");
        }
        // sectionTitle gets channelsEditable, not dynamic, so the read-only hint also shows in
        // preview.
        addSectionHeader(font, bodyLines, sectionTitle(eventsTitle, channelsEditable), wrapWidth,
                deadCombo ? ERROR_COLOR : SECTION_COLOR_NORMAL);
        idx = bodyLines.size();
        bodyLines.add(new ModalBodyLine(wrapBodyText(font,
                "    " + I18n.get("controlflex.binding_panel.detail.check.key_mapping"), wrapWidth),
                optionColor(channelsEditable), OPTION_GAP));
        bodyLines.add(descLine(font, I18n.get("controlflex.binding_panel.detail.desc.key_mapping"), wrapWidth));
        // The item points at the option line, not at its description line that follows, which is
        // where the checkbox is drawn and hit.
        modalItems.add(new ModalItem("keyMapping", idx, vanillaOn, channelsEditable));

        // The event-bus row exists only on Forge-family loaders, so the checkbox count and line
        // indexes differ by platform.
        if (forgeLoader) {
            // Key-driven channel rows are flagged in the error color when the action has no keyboard key.
            idx = bodyLines.size();
            bodyLines.add(new ModalBodyLine(wrapBodyText(font,
                    "    " + I18n.get("controlflex.binding_panel.detail.check.event_bus")
                            + (hasKeyBinding ? "" : noKeySuffix), wrapWidth),
                    hasKeyBinding ? optionColor(channelsEditable) : ERROR_COLOR, OPTION_GAP));
            bodyLines.add(descLine(font, I18n.get("controlflex.binding_panel.detail.desc.event_bus"), wrapWidth));
            modalItems.add(new ModalItem("eventBus", idx, forgeOn, channelsEditable));
        }

        // The screen-input row appears only with GUI-layer membership, matching how screenOn is
        // computed.
        if (guiChecked) {
            idx = bodyLines.size();
            bodyLines.add(new ModalBodyLine(wrapBodyText(font,
                    "    " + I18n.get("controlflex.binding_panel.detail.check.screen_input")
                            + (hasKeyBinding ? "" : noKeySuffix), wrapWidth),
                    hasKeyBinding ? optionColor(channelsEditable) : ERROR_COLOR, OPTION_GAP));
            bodyLines.add(descLine(font, I18n.get("controlflex.binding_panel.detail.desc.screen_input"), wrapWidth));
            modalItems.add(new ModalItem("screenInput", idx, screenOn, channelsEditable));
        }

        idx = bodyLines.size();
        bodyLines.add(new ModalBodyLine(wrapBodyText(font,
                "    " + I18n.get("controlflex.binding_panel.detail.check.glfw_poll")
                        + (hasKeyBinding ? "" : noKeySuffix), wrapWidth),
                hasKeyBinding ? optionColor(channelsEditable) : ERROR_COLOR, OPTION_GAP));
        bodyLines.add(descLine(font, I18n.get("controlflex.binding_panel.detail.desc.glfw_poll"), wrapWidth));
        modalItems.add(new ModalItem("glfwPoll", idx, glfwOn, channelsEditable));
        }

        boolean suppressBehaviorEffective = mcm.isSuppressLayerSwitchAction(actionId);
        // Layer-switch actions can't have this behavior edited.
        boolean suppressBehaviorEditable = areExtraBehaviorsEditable()
                && !ActionId.isLayerSwitch(actionId);
        // A user override takes precedence over the curated default when choosing the tag shown
        // after the label.
        String behaviorSourceTag = null;
        if (mcm.getSuppressLayerSwitchStore().overrideOf(actionId) != null) {
            behaviorSourceTag = I18n.get("controlflex.binding_panel.detail.behavior.source_user");
        } else if (mcm.isCuratedSuppressLayerSwitch(actionId)) {
            behaviorSourceTag = I18n.get("controlflex.binding_panel.detail.behavior.source_curated");
        }
        addSectionHeader(font, bodyLines, I18n.get("controlflex.binding_panel.detail.section.extra_behaviors"), wrapWidth);
        idx = bodyLines.size();
        bodyLines.add(new ModalBodyLine(wrapBodyText(font,
                "    " + I18n.get("controlflex.binding_panel.detail.check.suppress_layer_switch")
                        + (behaviorSourceTag != null ? "  (" + behaviorSourceTag + ")" : ""),
                wrapWidth),
                optionColor(suppressBehaviorEditable), OPTION_GAP));
        bodyLines.add(descLine(font, I18n.get("controlflex.binding_panel.detail.desc.suppress_layer_switch"), wrapWidth));
        modalItems.add(new ModalItem("suppressLayerSwitchBehavior", idx,
                suppressBehaviorEffective, suppressBehaviorEditable));

        // Action-level tip.
        String tipText = resolveDetailTipText(mcm);
        if (tipText != null && !tipText.isEmpty()) {
            addSectionHeader(font, bodyLines, I18n.get("controlflex.binding_panel.detail.section.tip"), wrapWidth);
            bodyLines.add(new ModalBodyLine(wrapBodyText(font, tipText, wrapWidth), WARNING_COLOR));
        }

        // Keyboard conflicts are only collected for dynamic actions on Forge-family loaders.
        List<KeyConflictIndex.ConflictBinding> keyConflicts = dynamic && forgeLoader
                ? conflictIndex().conflictsFor(actionId) : List.of();
        List<ModalBodyLine> padConflictLines = collectPadButtonConflicts(font, wrapWidth);

        if (!keyConflicts.isEmpty()) {
            addSectionHeader(font, bodyLines, I18n.get("controlflex.binding_panel.detail.section.conflict_keyboard"), wrapWidth);
            // Conflicts are grouped by key in first-seen order, so each key gets one prefix line
            // followed by one bullet per conflicting action.
            LinkedHashMap<InputConstants.Key, List<KeyConflictIndex.ConflictBinding>> groups = new LinkedHashMap<>();
            for (KeyConflictIndex.ConflictBinding c : keyConflicts) {
                groups.computeIfAbsent(c.boundKey().key(), k -> new ArrayList<>()).add(c);
            }
            for (var group : groups.entrySet()) {
                bodyLines.add(new ModalBodyLine(wrapText(font,
                        I18n.get("controlflex.binding_panel.dispatch.conflict_prefix",
                                boundKeyLabel(group.getKey())), wrapWidth), WARNING_COLOR, OPTION_GAP));
                for (var c : group.getValue()) {
                    bodyLines.add(new ModalBodyLine(wrapText(font,
                            "\u00b7 " + BindingRegistry.getActionLocalizedName(c.actionId())
                                    + " (" + c.actionId() + ")",
                            wrapWidth), WARNING_COLOR));
                }
            }
            bodyLines.add(new ModalBodyLine(wrapText(font,
                    I18n.get("controlflex.binding_panel.dispatch.conflict_explanation"), wrapWidth), WARNING_COLOR, OPTION_GAP));
            bodyLines.add(new ModalBodyLine(wrapText(font,
                    I18n.get("controlflex.binding_panel.dispatch.conflict_advice"), wrapWidth), WARNING_COLOR, OPTION_GAP));
        }

        if (!padConflictLines.isEmpty()) {
            addSectionHeader(font, bodyLines, I18n.get("controlflex.binding_panel.detail.section.conflict_gamepad"), wrapWidth);
            bodyLines.addAll(padConflictLines);
        }

        // Two buttons are laid out: reset in the primary slot and close in the secondary one.
        return computeModalLayout(font, screenWidth, screenHeight, uiScale, actionDetailTitle(), bodyLines, 2);
    }

    // =============================================================================
    // Subclass extension points. The defaults describe the plain detail view of
    // the open action.
    // =============================================================================

    /** The action whose detail is open. */
    protected String currentActionId() {
        return actionId;
    }

    /** Whether a state override is active; always false here. */
    protected boolean isStateOverrideMode() {
        return false;
    }

    /** Gates the whole keyboard row (key-mapping bind/reset/clear + special-keys dropdown) for {@link #currentActionId()}. */
    protected boolean isKeyboardEditable() {
        return !preview;
    }

    /** Gates the per-checkbox editability of the dispatch-channel options. */
    protected boolean areChannelsEditable() {
        return !preview;
    }

    /** Gates the suppress-layer-switch "extra behaviors" row. */
    protected boolean areExtraBehaviorsEditable() {
        return !preview;
    }

    /** Whether the action is a member of {@code layer}. */
    protected boolean isLayerChecked(String layer) {
        var registry = ControlFlex.getBindingRegistry();
        return ModCompatManager.getInstance().getLayerMembershipStore().isEnabled(actionId, layer, registry);
    }

    /** Whether the action's binding on {@code layer} is locked. */
    protected boolean isLayerLocked(String layer) {
        var registry = ControlFlex.getBindingRegistry();
        return registry != null && registry.lockReasonOf(actionId, layer) != null;
    }

    /** Binding shown in a layer row: the effective one when locked, the stored one otherwise. */
    protected ActionBinding layerBindingForRow(String layer, boolean locked) {
        // Returns null without a registry; drawLayerTableRow is only reached after
        // drawLayerMembershipTable has checked for one.
        var registry = ControlFlex.getBindingRegistry();
        if (registry == null) {
            return null;
        }
        return locked
                ? registry.getEffectiveBinding(actionId, layer)
                : registry.getStoredBinding(actionId, layer);
    }

    /** Activates capture of the next gamepad combo for {@link #currentActionId()} on {@code layer}. */
    protected void onLayerBind(String layer) {
        // Without a host no gamepad capture can start, so the click has no effect.
        if (host != null) {
            host.startBindingCapture(actionId, layer);
        }
    }

    /** Opts {@link #currentActionId()} into or out of {@code layer}. */
    protected void onLayerMembership(String layer, boolean enabled) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        ControlFlex.getBindingRegistry();
        // Saves membership, mirrors it for actions mapped to a mod id, then drops cached panel
        // rows.
        mcm.getLayerMembershipStore().setEnabled(actionId, layer, enabled);
        mcm.getLayerMembershipStore().save();
        String modId = mcm.getDynamicActionModId(actionId);
        if (modId != null) {
            mcm.getMirrorWriter().mirrorLayerChange(modId, actionId, layer, enabled);
        }
        BindingPanelCache.invalidateAllRawRows();
    }

    /** Cycles {@code layer}'s trigger mode for {@link #currentActionId()}. */
    protected void onLayerMode(String layer) {
        var registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            // Advances the mode, then saves the bindings right away.
            registry.cycleTriggerMode(actionId, layer);
            registry.saveBindings();
        }
    }

    /** Resets {@link #currentActionId()}'s binding on {@code layer} to its default. */
    protected void onLayerReset(String layer) {
        var registry = ControlFlex.getBindingRegistry();
        // Auto-derived slots are skipped, the same rule as the full reset.
        if (registry != null && !BindingRegistry.isAutoDerivedSlot(actionId, layer)) {
            registry.resetActionBinding(actionId, layer);
        }
    }

    /** Wipes {@link #currentActionId()}'s button + mode on {@code layer} entirely. */
    protected void onLayerClear(String layer) {
        var registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            registry.clearActionBinding(actionId, layer);
            registry.saveBindings();
        }
    }

    /** Small muted hint drawn on the button row, left of the copy button - null hides it. */
    protected String footerHint() {
        return null;
    }

    /** Title-row text for the modal frame. */
    protected String actionDetailTitle() {
        return I18n.get("controlflex.binding_panel.detail.title") + " - "
                + BindingRegistry.getActionLocalizedName(actionId);
    }

    private boolean detailHasChannel(ModCompatManager mcm, DispatchChannel channel) {
        // In preview, the preview config's resolved channels for this action decide; an action
        // missing from that map falls back to the live manager.
        if (preview && previewConfig != null) {
            EnumSet<DispatchChannel> fromPreview = (EnumSet<DispatchChannel>) previewConfig.getResolvedKeyChannels().get(actionId);
            if (fromPreview != null) {
                return fromPreview.contains(channel);
            }
        }
        return mcm.hasChannel(actionId, channel);
    }

    /**
     * Lists, for every layer the action is enabled in, the other actions that
     * share its gamepad combo.
     */
    private List<ModalBodyLine> collectPadButtonConflicts(Font font, int wrapWidth) {
        // The overlay layer is not checked. For each enabled layer where this action is bound,
        // bindings are grouped by combo key; a group of one means only this action uses the combo.
        // For example, if another action shares this combo on main, the section gets one prefix
        // line and one bullet naming that action.
        var registry = ControlFlex.getBindingRegistry();
        if (registry == null) {
            return List.of();
        }
        ModCompatManager mcm = ModCompatManager.getInstance();
        List<ModalBodyLine> lines = new ArrayList<>();
        for (String layer : List.of("main", "shift1", "shift2", "shift3", "shift4", "gui")) {
            if (!mcm.getLayerMembershipStore().isEnabled(actionId, layer, registry)) {
                continue;
            }
            Map<String, ActionBinding> layerBindings = registry.getActionBindingsForLayer(layer);
            ActionBinding mine = layerBindings.get(actionId);
            if (mine == null || !mine.isBound()) {
                continue;
            }
            Map<String, List<String>> comboToActions = BindingRegistry.buttonToActionsForLayer(layerBindings);
            List<String> actions = comboToActions.getOrDefault(BindingRegistry.bindingKey(mine), List.of());
            if (actions.size() <= 1) {
                continue;
            }
            // The gui layer is labeled SCREEN; others are upper-cased with the root locale, so
            // "shift2" shows as SHIFT2.
            String layerLabel = "gui".equals(layer) ? "SCREEN" : layer.toUpperCase(Locale.ROOT);
            lines.add(new ModalBodyLine(wrapText(font,
                    I18n.get("controlflex.binding_panel.dispatch.pad_conflict_prefix",
                            comboDisplayName(mine.getControllerButtons()), layerLabel),
                    wrapWidth), WARNING_COLOR, OPTION_GAP));
            for (String other : actions) {
                if (!other.equals(actionId)) {
                    lines.add(new ModalBodyLine(wrapText(font,
                            "\u00b7 " + BindingRegistry.getActionLocalizedName(other), wrapWidth), WARNING_COLOR));
                }
            }
        }
        return lines;
    }

    private static String comboDisplayName(List<String> buttons) {
        StringBuilder sb = new StringBuilder();
        // The buttons are joined into a combo key, then each "+"-separated part is mapped to its
        // display name and joined back with "+".
        for (String b : BindingRegistry.comboKey(buttons).split("\\+")) {
            if (sb.length() > 0) {
                sb.append('+');
            }
            sb.append(ActionBinding.getButtonDisplayName(b));
        }
        return sb.toString();
    }

    private String resolveDetailTipText(ModCompatManager mcm) {
        // The first matching rule wins: fixed-hold layer-shift actions, radial-menu open,
        // scroll-hotbar overlap, sneak or sprint toggle when the game's own toggle is on, a
        // preview tip in the selected language, phase-persistent actions, then the manager's tip.
        if ("layer_shift1".equals(actionId) || "layer_shift2".equals(actionId)
                || "layer_shift3".equals(actionId) || "layer_shift4".equals(actionId)) {
            // Layer-shift actions are fixed HOLD.
            return I18n.get("controlflex.tip.fixed_hold.desc");
        }
        if (ActionId.isRadialMenuOpen(actionId)) {
            return I18n.get("controlflex.tip.radial_menu_open.desc");
        }

        String scrollHotbarTip = ActionId.scrollHotbarOverlapTipKey(actionId);
        if (scrollHotbarTip != null) {
            return I18n.get(scrollHotbarTip);
        }

        String sneakToggleTip = ActionId.sneakToggleTipKey(actionId);
        if (sneakToggleTip != null && MCCompat.isMcToggleSneak(Minecraft.getInstance())) {
            return I18n.get(sneakToggleTip);
        }
        String sprintToggleTip = ActionId.sprintToggleTipKey(actionId);
        if (sprintToggleTip != null && MCCompat.isMcToggleSprint(Minecraft.getInstance())) {
            return I18n.get(sprintToggleTip);
        }

        if (preview && previewConfig != null && previewConfig.hasTip(actionId)) {
            String lang = Minecraft.getInstance().getLanguageManager().getSelected();
            String previewTip = previewConfig.getTipText(actionId, lang);
            if (previewTip != null && !previewTip.isEmpty()) {
                return previewTip;
            }
        }

        if (mcm.isPhasePersistentAction(actionId)) {
            return I18n.get("controlflex.lock.phase_persistent.tip");
        }
        if (mcm.hasTip(actionId)) {
            return mcm.getTipText(actionId);
        }
        return null;
    }

    private static void addSectionHeader(Font font, List<ModalBodyLine> bodyLines, String title, int wrapWidth) {
        addSectionHeader(font, bodyLines, title, wrapWidth, SECTION_COLOR_NORMAL);
    }

    /**
     * A section header is its wrapped title in the given color, SECTION_GAP below the previous
     * line.
     */
    private static void addSectionHeader(Font font, List<ModalBodyLine> bodyLines, String title, int wrapWidth, int color) {
        bodyLines.add(new ModalBodyLine(wrapBodyText(font, title, wrapWidth), color, SECTION_GAP));
    }

    private static String sectionTitle(String title, boolean dynamic) {
        return dynamic ? title : title + I18n.get("controlflex.binding_panel.detail.section.readonly_hint");
    }

    /**
     * True only when every layer in LAYER_ORDER has membership, pad and mode all read-only.
     */
    private boolean isLayerSectionFullyReadOnly() {
        for (String layer : LAYER_ORDER) {
            if (isLayerMembershipEditable(layer) || isLayerPadEditable(layer) || isLayerModeEditable(layer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indexes outside 0 to 6 fall back to the gui label.
     */
    private static String layerLabelKey(int li) {
        return switch (li) {
            case 0 -> "controlflex.panel.main_layer";
            case 1 -> "controlflex.panel.shift1_layer";
            case 2 -> "controlflex.panel.shift2_layer";
            case 3 -> "controlflex.panel.shift3_layer";
            case 4 -> "controlflex.panel.shift4_layer";
            case 5 -> "controlflex.panel.overlay_layer";
            case 6 -> "controlflex.panel.gui_layer";
            default -> "controlflex.panel.gui_layer";
        };
    }

    private static int optionColor(boolean enabled) {
        return enabled ? 0xFFFFFFFF : 0xFF888888;
    }

    private static ModalBodyLine descLine(Font font, String text, int wrapWidth) {
        return new ModalBodyLine(wrapBodyText(font, text, wrapWidth), DESC_COLOR, DESC_GAP);
    }

    /**
     * The label and the value are joined with nothing between them, so the label text must carry
     * its own separator.
     */
    private static ModalBodyLine detailField(Font font, String label, String value, int wrapWidth) {
        String text = label + value;
        return new ModalBodyLine(wrapText(font, text, wrapWidth), TITLE_COLOR);
    }

    private static List<FormattedCharSequence> wrapBodyText(Font font, String text, int wrapWidth) {
        return wrapText(font, text, wrapWidth);
    }

    /**
     * Returns the {@link InputConstants.Key} bound to the action's
     * {@link KeyMapping}, or {@code null} if the mapping is missing or unbound.
     */
    public static InputConstants.Key resolveBoundKey(KeyMapping km) {
        if (km == null) {
            return null;
        }
        var boundKey = ((KeyMappingAccess) km).controlflex$getKey();
        // InputConstants.UNKNOWN counts as unbound, the same as a missing key.
        if (boundKey != null && !boundKey.equals(InputConstants.UNKNOWN)) {
            return boundKey;
        }
        return null;
    }

    public static String boundKeyWithModifierLabel(KeyMapping km) {
        InputConstants.Key key = resolveBoundKey(km);
        if (key == null) {
            return I18n.get("controlflex.binding_panel.detail.key.none");
        }
        return keyWithModifierLabel(key, Services.INPUT.getKeyModifier(km));
    }

    private static String keyWithModifierLabel(InputConstants.Key key, ModifierKey modifier) {
        // With ModifierKey.NONE no prefix is added; otherwise the result reads "<modifier> +
        // <key>".
        if (modifier != ModifierKey.NONE) {
            return modifierLabel(modifier) + " + " + boundKeyLabel(key);
        }
        return boundKeyLabel(key);
    }

    private static String modifierLabel(ModifierKey modifier) {
        return switch (modifier) {
            case SHIFT -> I18n.get("controlflex.binding_panel.detail.key_modifier.shift");
            case CONTROL -> {
                // macOS gets its own label for the Control modifier.
                if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
                    yield I18n.get("controlflex.binding_panel.detail.key_modifier.control.mac");
                }
                yield I18n.get("controlflex.binding_panel.detail.key_modifier.control");
            }
            case ALT -> I18n.get("controlflex.binding_panel.detail.key_modifier.alt");
            default -> "";
        };
    }

    /**
     * Tries, in order, a translation of the key's name, which I18n returns unchanged when none
     * exists; for mouse keys key.mouse.<value>; for keyboard keys GLFW's layout name upper-cased;
     * and finally the key's display name.
     */
    private static String boundKeyLabel(InputConstants.Key key) {
        if (key == null) {
            return "?";
        }
        if (key.getType() == InputConstants.Type.MOUSE) {
            String name = key.getName();
            String localized = I18n.get(name);
            if (!localized.equals(name)) {
                return localized;
            }
            return I18n.get("key.mouse." + key.getValue());
        }
        if (key.getType() == InputConstants.Type.KEYBOARD) {
            String name = key.getName();
            String localized = I18n.get(name);
            if (!localized.equals(name)) {
                return localized;
            }
            String glfwName = GLFW.glfwGetKeyName(key.getValue(), 0);
            if (glfwName != null) {
                return glfwName.toUpperCase(Locale.ROOT);
            }
        }
        return key.getDisplayName().getString();
    }

    private static String resolveCategoryLabel(String actionId) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        if (mcm.isModCompatDynamicAction(actionId)) {
            // A mod-compat id's mod part is everything before the first colon; an id without a
            // colon, or starting with one, gives an empty mod id.
            int colon = actionId.indexOf(':');
            String modId = colon > 0 ? actionId.substring(0, colon) : "";
            return BindingRegistry.getFilterGroupDisplayName(modId);
        }
        return BindingRegistry.getLocalizedCategory(BindingRegistry.getActionCategory(actionId));
    }

    /**
     * Replays the drawing walk so the zones line up with what is painted. A checkbox zone spans
     * the first text line plus the 11-pixel box and 8 of slack, so 100 pixels of text give a
     * 119-wide zone, and it is offset by 2 up and left.
     */
    private List<InteractiveItem> computeInteractiveItems(Font font, ModalLayout layout, int scrollOffset) {
        List<InteractiveItem> items = new ArrayList<>();
        int y = layout.bodyTop() - scrollOffset;
        int lineIndex = 0;
        int mi = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            if (mi < modalItems.size() && modalItems.get(mi).lineIndex() == lineIndex) {
                var m = modalItems.get(mi);
                int textTop = y + line.gapBefore();
                int w = line.lines().isEmpty() ? layout.contentW() : font.width(line.lines().get(0)) + 11 + 8;
                int h = line.lines().size() * font.lineHeight + OPTION_GAP;
                items.add(new InteractiveItem(m.id(), layout.textX() - 2, textTop - 2, w, h, m.checked(), m.enabled()));
                mi++;
            }
            if (layerRowLineIndexes.contains(lineIndex)) {
                int li = layerRowLineIndexes.indexOf(lineIndex);
                addLayerRowHitZones(items, layout, font, line, li, y + line.gapBefore());
            }
            if (lineIndex == keyboardRowLineIndex) {
                addKeyboardRowHitZones(items, layout, font, line, y + line.gapBefore());
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
        return items;
    }

    private void addKeyboardRowHitZones(List<InteractiveItem> items, ModalLayout layout, Font font,
                                        ModalBodyLine line, int textTop) {
        // All three zones carry checked true, and their enabled flag follows isKeyboardEditable;
        // the special-keys dropdown handles its own clicks and gets no zone here.
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        int rowH = Math.max(LAYER_ROW_H, line.lines().size() * font.lineHeight);
        boolean editable = isKeyboardEditable();
        items.add(new InteractiveItem("km-bind", cols.buttonX() - 2, textTop + 1,
                cols.buttonW() + 2, rowH - 4, true, editable));
        items.add(new InteractiveItem("km-reset", cols.resetX(), textTop + 2, cols.resetW(), rowH - 6, true, editable));
        items.add(new InteractiveItem("km-clear", cols.clearX(), textTop + 2, cols.clearW(), rowH - 6, true, editable));
    }

    /** True when a click lands on the bind cell currently awaiting a combo for this action. */
    private boolean isClickOnAwaitingBindCell(double mouseX, double mouseY, ModalLayout layout, Font font) {
        // Only the awaited layer's row is checked, with the same rectangle as its layer-bind zone,
        // so a click there keeps capture alive rather than dismissing it.
        if (host == null || host.getAwaitingActionId() == null
                || !actionId.equals(host.getAwaitingActionId())) {
            return false;
        }
        String awaitingLayer = host.getAwaitingLayer();
        int li = -1;
        for (int i = 0; i < LAYER_ORDER.length; i++) {
            if (LAYER_ORDER[i].equals(awaitingLayer)) {
                li = i;
                break;
            }
        }
        if (li < 0 || li >= layerRowLineIndexes.size()) {
            return false;
        }
        int targetLine = layerRowLineIndexes.get(li);
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        int y = layout.bodyTop() - detailScrollOffset;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            if (lineIndex == targetLine) {
                int textTop = y + line.gapBefore();
                int rowH = Math.max(LAYER_ROW_H, line.lines().size() * font.lineHeight);
                return hitItem(mouseX, mouseY, cols.buttonX() - 2, textTop + 1,
                        cols.buttonW() + 2, rowH - 4);
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
        return false;
    }

    private void addLayerRowHitZones(List<InteractiveItem> items, ModalLayout layout, Font font,
                                     ModalBodyLine line, int li, int textTop) {
        String layer = LAYER_ORDER[li];
        boolean checked = isLayerChecked(layer);
        boolean locked = isLayerLocked(layer);
        boolean membershipEditable = !locked && isLayerMembershipEditable(layer);
        boolean padEditable = isLayerPadEditable(layer);
        boolean modeEditable = isLayerModeEditable(layer);
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        int rowH = Math.max(LAYER_ROW_H, line.lines().size() * font.lineHeight);

        // The membership zone covers the checkbox and the layer label up to the smaller of the
        // layer width and 80 pixels.
        int checkW = cols.layerX() - cols.checkX() + Math.min(cols.layerW(), LAYER_COL_TRIGGER_W);
        items.add(new InteractiveItem("layer-check-" + li, cols.checkX() - 2, textTop,
                checkW, rowH, checked, membershipEditable));
        // The lock zone is added before the bind zone it overlaps; because clicks take the first
        // hit in list order, the lock wins over bind.
        if (locked) {
            // Clicking the lock unlocks the action on this layer.
            int[] lockR = LockChrome.lockRect(cols.buttonX(), textTop + 1,
                    cols.buttonW(), rowH - 4);
            items.add(new InteractiveItem("layer-lock-" + li, lockR[0], lockR[1], lockR[2], lockR[3],
                    checked, !preview));
        }
        // Button cells respect per-layer pad editability so readonly layers stay visually disabled.
        items.add(new InteractiveItem("layer-bind-" + li, cols.buttonX() - 2, textTop + 1,
                cols.buttonW() + 2, rowH - 4, checked, padEditable));
        items.add(new InteractiveItem("layer-mode-" + li, cols.triggerX() - 2, textTop + 1,
                cols.triggerW() + 2, rowH - 4, checked, modeEditable));
        // Reset and clear are disabled on locked rows even when the pad is otherwise editable.
        items.add(new InteractiveItem("layer-reset-" + li, cols.resetX(), textTop + 2, cols.resetW(), rowH - 6,
                checked, padEditable && !locked));
        items.add(new InteractiveItem("layer-clear-" + li, cols.clearX(), textTop + 2, cols.clearW(), rowH - 6,
                checked, padEditable && !locked));
    }

    /**
     * Preview and layer-switch actions never allow membership changes; otherwise it depends on
     * whether the action is relevant to the layer.
     */
    protected boolean isLayerMembershipEditable(String layer) {
        if (preview) {
            return false;
        }
        if (ActionId.isLayerSwitch(actionId)) {
            return false;
        }
        return BindingRegistry.isActionRelevantForLayer(actionId, layer);
    }

    /**
     * The checks run in order: preview, auto-derived slot, lock, then relevance to the layer.
     */
    protected boolean isLayerPadEditable(String layer) {
        if (preview) {
            return false;
        }
        // Auto-derived slots have no button of their own to bind or reset.
        if (BindingRegistry.isAutoDerivedSlot(actionId, layer)) {
            return false;
        }
        var registry = ControlFlex.getBindingRegistry();
        if (registry != null && registry.lockReasonOf(actionId, layer) != null) {
            return false;
        }
        return BindingRegistry.isActionRelevantForLayer(actionId, layer);
    }

    /** Owns its own relevance/lock/HOLD-lock gates. */
    protected boolean isLayerModeEditable(String layer) {
        // Mode editing requires an editable pad, then rules out fixed-hold shift actions,
        // behavior-held modes and phase-persistent actions.
        if (!isLayerPadEditable(layer)) {
            return false;
        }
        if (isFixedHoldLayerSwitch(layer)) {
            return false;
        }
        if (isBehaviorHoldLocked(layer)) {
            return false;
        }
        // Phase-persistent actions always show HOLD.
        return !ModCompatManager.getInstance().isPhasePersistentAction(actionId);
    }

    /** Suppress-layer-switch actions whose stored mode on {@code layer} is HOLD keep that mode locked. */
    private boolean isBehaviorHoldLocked(String layer) {
        var registry = ControlFlex.getBindingRegistry();
        if (registry == null) {
            return false;
        }
        if (!ModCompatManager.getInstance().isSuppressLayerSwitchAction(actionId)) {
            return false;
        }
        // Only a stored HOLD is locked for suppress-layer-switch actions; any other stored mode
        // stays editable.
        return registry.getStoredBinding(actionId, layer).getTriggerMode() == TriggerMode.HOLD;
    }

    private boolean isFixedHoldLayerSwitch(String layer) {
        // The fixed HOLD applies only on the main layer and only to the four layer_shift actions.
        if (!"main".equals(layer)) {
            return false;
        }
        return "layer_shift1".equals(actionId) || "layer_shift2".equals(actionId)
                || "layer_shift3".equals(actionId) || "layer_shift4".equals(actionId);
    }

    private record LayerTableCols(int checkX, int layerX, int layerW, int buttonX, int buttonW,
                                 int triggerX, int triggerW, int resetX, int resetW,
                                 int clearX, int clearW) {}

    /**
     * Lays out the columns from the left and shrinks the button column when the fixed tail
     * overflows. At textX 0 and contentW 384: layerX 17, layerW max(132, 111 * 3 / 4) = 132,
     * buttonX 153, and clear would end at 405, 21 too far, so buttonW becomes 75, trigger 232,
     * reset 316, clear 352, ending at 384.
     */
    private static LayerTableCols layerTableCols(int textX, int contentW) {
        int checkX = textX;
        int layerX = checkX + 11 + 6;
        int buttonW = LAYER_COL_BUTTON_W;
        int packedTailW = buttonW + LAYER_COL_GAP + LAYER_COL_TRIGGER_W
                + LAYER_COL_GAP + LAYER_COL_RESET_W + LAYER_COL_GAP + LAYER_COL_CLEAR_W;
        int flexLayerW = textX + contentW - packedTailW - LAYER_COL_GAP - layerX;
        int layerW = Math.max(LAYER_COL_LAYER_W, flexLayerW * 3 / 4);
        int buttonX = layerX + layerW + LAYER_COL_GAP;
        int triggerX = buttonX + buttonW + LAYER_COL_GAP;
        int resetX = triggerX + LAYER_COL_TRIGGER_W + LAYER_COL_GAP;
        int clearX = resetX + LAYER_COL_RESET_W + LAYER_COL_GAP;
        // Shrink the button column when the packed tail would overflow the content width.
        int rightEdge = textX + contentW;
        if (clearX + LAYER_COL_CLEAR_W > rightEdge) {
            int deficit = (clearX + LAYER_COL_CLEAR_W) - rightEdge;
            buttonW = Math.max(40, buttonW - deficit);
            triggerX = buttonX + buttonW + LAYER_COL_GAP;
            resetX = triggerX + LAYER_COL_TRIGGER_W + LAYER_COL_GAP;
            clearX = resetX + LAYER_COL_RESET_W + LAYER_COL_GAP;
            // buttonX itself does not move, so recomputing layerW from it leaves the layer column
            // at the width already chosen unless that falls below 40.
            layerW = Math.max(40, buttonX - LAYER_COL_GAP - layerX);
        }
        return new LayerTableCols(checkX, layerX, layerW, buttonX, buttonW,
                triggerX, LAYER_COL_TRIGGER_W, resetX, LAYER_COL_RESET_W, clearX, LAYER_COL_CLEAR_W);
    }

    /**
     * The key and special-keys cells are painted as one continuous field divided by a single line,
     * with the action name to the left and reset and clear labels right-aligned after. The
     * dropdown is positioned on every frame but its button is drawn only when editable.
     */
    private void drawKeyboardBindingTable(GuiGraphicsExtractor g, Font font, ModalLayout layout,
                                            int scrollOffset, int mouseX, int mouseY) {
        if (keyboardRowLineIndex < 0) {
            return;
        }
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        int y = layout.bodyTop() - scrollOffset;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            int textTop = y + line.gapBefore();
            if (lineIndex == keyboardRowLineIndex) {
                int contentTop = textTop + 1;
                int contentH = BTN_H + 1;
                // The label is centered in the 17-pixel cell; with a 9-pixel font it sits 4 pixels
                // below contentTop.
                int textY = contentTop + Math.max(0, (contentH - font.lineHeight) / 2);

                int actionW = cols.buttonX() - cols.checkX() - LAYER_COL_GAP;
                String actionName = BindingRegistry.getActionLocalizedName(actionId);
                g.text(font, font.plainSubstrByWidth(actionName, actionW),
                        cols.checkX(), textY, TITLE_COLOR);

                boolean editable = isKeyboardEditable();
                boolean keyHovered = editable && hitItem(mouseX, mouseY,
                        cols.buttonX() - 2, contentTop, cols.buttonW() + 2, contentH);
                boolean specialHovered = editable && (specialKeysDropdown.isOpen() || hitItem(mouseX, mouseY,
                        cols.triggerX(), contentTop, cols.triggerW(), contentH));
                // One continuous field grouping key + special-keys cells - a single
                // divider marks the boundary instead of two separately-bordered boxes.
                int combinedX = cols.buttonX();
                int combinedW = cols.triggerX() + cols.triggerW() - cols.buttonX();
                drawEditFieldChrome(g, font, combinedX, contentTop, combinedW, contentH, textY,
                        keyHovered || specialHovered, awaitingMcKey && editable, false);
                int chevronColor = !editable ? 0xFF555560 : (keyHovered || awaitingMcKey)
                        ? EDIT_CHEVRON_HOVER : EDIT_CHEVRON_COLOR;
                g.text(font, "<", cols.buttonX() + 3, textY, chevronColor);
                String rightChevron = ">";
                g.text(font, rightChevron,
                        cols.buttonX() + cols.buttonW() - 3 - font.width(rightChevron), textY, chevronColor);
                int divX = cols.triggerX();
                g.fill(divX, contentTop + 2, divX + 1, contentTop + contentH - 2,
                        awaitingMcKey && editable ? EDIT_CELL_ACTIVE_BORDER : 0xFF3E404A);
                // The label area excludes a chevron gutter on each side, so a 96-wide button
                // column leaves 76 for the key text.
                int contentX = cols.buttonX() + EDIT_CHEVRON_GUTTER;
                int contentW = cols.buttonW() - EDIT_CHEVRON_GUTTER * 2;
                if (awaitingMcKey && editable) {
                    drawScaledCenteredFieldText(g, font,
                            I18n.get("controlflex.binding_panel.press_key"),
                            contentX, contentTop, contentW, contentH, 0xFF55FF55, MODE_LABEL_SCALE);
                } else {
                    KeyMapping km = ActionDispatcher.getMcKeyMapping(actionId);
                    String label = currentMcKeyLabel(km);
                    if (label == null) {
                        drawSmallCenteredGlyph(g, font, "\u2014", contentX, contentTop, contentW, contentH,
                                EMPTY_UNBOUND_COLOR);
                    } else {
                        drawScaledCenteredFieldText(g, font, label,
                                contentX, contentTop, contentW, contentH,
                                editable ? 0xFFCCCCCC : 0xFF666674, MODE_LABEL_SCALE);
                    }
                }
                boolean resetHovered = editable && hitItem(mouseX, mouseY, cols.resetX(), textTop + 2, cols.resetW(), LAYER_ROW_H - 6);
                boolean clearHovered = editable && hitItem(mouseX, mouseY, cols.clearX(), textTop + 2, cols.clearW(), LAYER_ROW_H - 6);
                String resetText = I18n.get("controlflex.column.reset");
                String clearText = I18n.get("controlflex.column.clear");
                int resetColor = !editable ? 0xFF555560 : (resetHovered ? 0xFF55FF55 : 0xFF888888);
                int clearColor = !editable ? 0xFF555560 : (clearHovered ? 0xFFFF5555 : 0xFF888888);
                g.text(font, resetText, cols.resetX() + cols.resetW() - font.width(resetText), textY, resetColor);
                g.text(font, clearText, cols.clearX() + cols.clearW() - font.width(clearText), textY, clearColor);

                positionSpecialKeysDropdown(cols, contentTop, contentH);
                if (editable) {
                    specialKeysDropdown.renderButton(g, mouseX, mouseY);
                }
                return;
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
    }

    /**
     * Returns null when the mapping is missing or unbound, which callers show as a dash or "---".
     */
    private static String currentMcKeyLabel(KeyMapping km) {
        var key = resolveBoundKey(km);
        if (key == null) {
            return null;
        }
        return keyWithModifierLabel(key, Services.INPUT.getKeyModifier(km));
    }

    /** Records one captured key for the keyboard bind; ends capture if there is nothing to bind. */
    private void commitMcKeyCaptureStep(InputConstants.Key key) {
        // A missing mapping or key ends capture with nothing recorded. Otherwise the key is stored
        // through the platform service, and the conflict cache is dropped because bound keys
        // changed.
        var km = ActionDispatcher.getMcKeyMapping(actionId);
        if (km == null || key == null) {
            awaitingMcKey = false;
            return;
        }
        Services.INPUT.captureKeyBinding(km, key);
        indexForActionId = null;
    }

    /** Rebuilds the key map and saves the options after a keyboard bind change. */
    private void finishMcKeyPersist() {
        // Rebuilds the game's key lookup table from the mappings, saves the options file, drops
        // the conflict cache and syncs the dropdown selection.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
        indexForActionId = null;
        syncSpecialKeysDropdown();
    }

    /** Places the special-keys dropdown over the mode column of the keyboard row. */
    private void positionSpecialKeysDropdown(LayerTableCols cols, int contentTop, int contentH) {
        specialKeysDropdown.setBounds(cols.triggerX(), contentTop, cols.triggerW(), contentH);
    }

    /**
     * Finds the keyboard row with the same walk as drawing so the dropdown's bounds match the
     * painted cell; returns false when there is no keyboard row, so clicks skip the dropdown.
     */
    private boolean positionSpecialKeysDropdown(Font font, ModalLayout layout) {
        if (keyboardRowLineIndex < 0) {
            return false;
        }
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        int y = layout.bodyTop() - detailScrollOffset;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            int textTop = y + line.gapBefore();
            if (lineIndex == keyboardRowLineIndex) {
                positionSpecialKeysDropdown(cols, textTop + 1, BTN_H + 1);
                return true;
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
        return false;
    }

    /** True when the click was consumed by the dropdown trigger or menu. */
    private boolean handleSpecialKeysDropdownClick(double mouseX, double mouseY, ModalLayout layout, Font font) {
        if (!positionSpecialKeysDropdown(font, layout)) {
            return false;
        }
        // Only a new, non-negative selection is applied, so reopening the menu or clicking the
        // current entry binds nothing.
        int prev = specialKeysDropdown.selected();
        if (!specialKeysDropdown.mouseClicked(mouseX, mouseY)) {
            return false;
        }
        // The click landed on the dropdown; any keyboard capture ends here.
        awaitingMcKey = false;
        int next = specialKeysDropdown.selected();
        if (next >= 0 && next != prev) {
            applySpecialKey(next);
        }
        return true;
    }

    private void applySpecialKey(int index) {
        // A key that cannot be resolved rebinds nothing, and the menu goes back to showing the
        // current key.
        var key = SpecialKeysDropdown.keyAt(index);
        if (key == null) {
            syncSpecialKeysDropdown();
            return;
        }
        commitMcKeyCaptureStep(key);
        awaitingMcKey = false;
        // A picked special key is bound and saved immediately.
        finishMcKeyPersist();
    }

    private void syncSpecialKeysDropdown() {
        KeyMapping km = ActionDispatcher.getMcKeyMapping(actionId);
        InputConstants.Key key = resolveBoundKey(km);
        // The flat menu only lists bare keys - a key read with a modifier is not representable here.
        if (key == null || km == null || Services.INPUT.getKeyModifier(km) != ModifierKey.NONE) {
            specialKeysDropdown.setSelected(-1);
            return;
        }
        specialKeysDropdown.setSelected(SpecialKeysDropdown.indexOf(key, false));
    }

    private String formatKeyboardRowForCopy() {
        KeyMapping km = ActionDispatcher.getMcKeyMapping(actionId);
        String label = currentMcKeyLabel(km);
        // Unbound keys copy as "---".
        return BindingRegistry.getActionLocalizedName(actionId) + "  "
                + (label != null ? label : "---");
    }

    /**
     * Paints the column titles and a separator on the header line, then each layer row, walking
     * with the shared y step; with no registry nothing in the table is drawn.
     */
    private void drawLayerMembershipTable(GuiGraphicsExtractor g, Font font, ModalLayout layout,
                                            int scrollOffset, int mouseX, int mouseY) {
        if (layerTableHeaderLineIndex < 0 || layerRowLineIndexes.isEmpty()) {
            return;
        }
        var registry = ControlFlex.getBindingRegistry();
        if (registry == null) {
            return;
        }
        ModCompatManager mcm = ModCompatManager.getInstance();
        LayerTableCols cols = layerTableCols(layout.textX(), layout.contentW());
        int y = layout.bodyTop() - scrollOffset;
        int lineIndex = 0;
        for (ModalBodyLine line : layout.bodyLines()) {
            int textTop = y + line.gapBefore();
            if (lineIndex == layerTableHeaderLineIndex) {
                g.text(font, I18n.get("controlflex.binding_panel.detail.column.layer"),
                        cols.checkX(), textTop, 0xFFAAAAAA);
                g.text(font, I18n.get("controlflex.column.controller"),
                        cols.buttonX(), textTop, 0xFFAAAAAA);
                g.text(font, I18n.get("controlflex.column.mode"),
                        cols.triggerX(), textTop, 0xFFAAAAAA);
                int sepY = textTop + font.lineHeight + 1;
                g.fill(layout.textX(), sepY, layout.textX() + layout.contentW(), sepY + 1, 0xFF333333);
            } else if (layerRowLineIndexes.contains(lineIndex)) {
                int li = layerRowLineIndexes.indexOf(lineIndex);
                drawLayerTableRow(g, font, cols, textTop, li, registry, mcm, mouseX, mouseY);
            }
            y = advanceLineY(y, line, font);
            lineIndex++;
        }
    }

    private void drawLayerTableRow(GuiGraphicsExtractor g, Font font, LayerTableCols cols, int lineY,
                                    int li, BindingRegistry registry,
                                    ModCompatManager mcm, int mouseX, int mouseY) {
        String layer = LAYER_ORDER[li];
        boolean locked = isLayerLocked(layer);
        boolean membershipEditable = !locked && isLayerMembershipEditable(layer);
        boolean padEditable = isLayerPadEditable(layer);
        boolean modeEditable = isLayerModeEditable(layer);
        boolean fixedHold = isFixedHoldLayerSwitch(layer);
        boolean checked = isLayerChecked(layer);
        // This row is capturing only when the host awaits this exact action and layer.
        boolean capturing = host != null
                && actionId.equals(host.getAwaitingActionId())
                && layer.equals(host.getAwaitingLayer());

        var ab = layerBindingForRow(layer, locked);
        int contentTop = lineY + 1;
        int contentH = BTN_H + 1;
        int textY = contentTop + Math.max(0, (contentH - font.lineHeight) / 2);
        int checkY = contentTop + Math.max(0, (contentH - 11) / 2);

        boolean checkHovered = membershipEditable && hitItem(mouseX, mouseY,
                cols.checkX() - 2, lineY,
                cols.layerX() - cols.checkX() + Math.min(cols.layerW(), LAYER_COL_TRIGGER_W), LAYER_ROW_H);
        GuiHelper.drawPanelCheckbox(g, font, cols.checkX(), checkY, checked, membershipEditable, checkHovered);

        int nameColor = (membershipEditable || padEditable) ? 0xFFFFFFFF : 0xFF888888;
        String layerLabel = I18n.get(layerLabelKey(li));
        String drawName = font.plainSubstrByWidth(layerLabel, cols.layerW());
        g.text(font, drawName, cols.layerX(), textY, nameColor);

        boolean padHovered = padEditable && hitItem(mouseX, mouseY,
                cols.buttonX() - 2, contentTop, cols.buttonW() + 2, contentH);
        boolean modeHovered = modeEditable && hitItem(mouseX, mouseY,
                cols.triggerX() - 2, contentTop, cols.triggerW() + 2, contentH);

        // Chevrons are drawn only on cells that can be edited or are capturing; plain cells are
        // insets of 2, while cells with chevrons inset by the gutter.
        if (!padEditable && !capturing) {
            drawEditFieldChrome(g, font, cols.buttonX(), contentTop, cols.buttonW(), contentH, textY,
                    false, false, false);
        } else {
            drawEditFieldChrome(g, font, cols.buttonX(), contentTop, cols.buttonW(), contentH, textY,
                    padHovered, capturing, true);
        }
        // Readonly mode cell = plain field, no chevrons - reads as "not editable" at a glance.
        if (modeEditable) {
            drawEditFieldChrome(g, font, cols.triggerX(), contentTop, cols.triggerW(), contentH, textY,
                    modeHovered, false, true);
        } else {
            drawEditFieldChrome(g, font, cols.triggerX(), contentTop, cols.triggerW(), contentH, textY,
                    false, false, false);
        }

        int padContentX = cols.buttonX() + (!padEditable && !capturing ? 2 : EDIT_CHEVRON_GUTTER);
        int padContentW = cols.buttonW()
                - (!padEditable && !capturing ? 4 : EDIT_CHEVRON_GUTTER * 2);
        // A capture prompt shows the last pressed button followed by " + ...", or the press-button
        // prompt before any button is pressed.
        if (padEditable && capturing) {
            List<String> comboButtons = host != null ? host.getComboButtons() : List.of();
            String captureText = comboButtons.isEmpty()
                    ? I18n.get("controlflex.binding_panel.press_button")
                    : ActionBinding.getButtonDisplayName(comboButtons.get(comboButtons.size() - 1)) + " + ...";
            drawScaledCenteredFieldText(g, font, captureText, padContentX, contentTop, padContentW, contentH, 0xFF55FF55, MODE_LABEL_SCALE);
        } else if (ab.isBound()) {
            // Glyphs are preferred; when none can be drawn, the button names joined with "+" are
            // shown instead.
            if (!drawPadGlyphs(g, font, ab, padContentX, contentTop, padContentW, contentH)) {
                String btnText = ab.getControllerButtons().stream()
                        .map(ActionBinding::getButtonDisplayName)
                        .collect(Collectors.joining("+"));
                // Readonly pad cell = dimmed gray; editable = light like keyboard combos.
                int btnColor = padEditable ? 0xFFCCCCCC : 0xFF555555;
                drawCenteredFieldText(g, font, btnText, padContentX, textY, padContentW, btnColor);
            }
        } else {
            drawSmallCenteredGlyph(g, font, "\u2014", padContentX, contentTop, padContentW, contentH,
                    EMPTY_UNBOUND_COLOR);
        }

        // The lock is drawn over the pad cell, and on hover its tooltip is stored for render to
        // draw later outside the scissor.
        if (locked) {
            boolean lockHovered = LockChrome.hitLock(mouseX, mouseY,
                    cols.buttonX(), contentTop, cols.buttonW(), contentH);
            LockChrome.drawLock(g, font, cols.buttonX(), contentTop, cols.buttonW(), contentH, lockHovered);
            if (lockHovered) {
                String tip = I18n.get("controlflex.lock.phase_persistent.tip");
                pendingLockTipLines = LockChrome.tipLines(font, tip, 220);
                pendingLockTipX = mouseX;
                pendingLockTipY = mouseY;
            }
        }

        TriggerMode mode = ab.getTriggerMode();
        // Fixed-hold and phase-persistent rows always display HOLD whatever mode is stored; only
        // the label changes, not the binding.
        if (fixedHold || mcm.isPhasePersistentAction(actionId)) {
            mode = TriggerMode.HOLD;
        }
        String modeText = mode.getDisplayName();
        // Read-only mode cells are greyed out.
        int modeColor = modeEditable ? switch (mode) {
            case HOLD, DOUBLE_HOLD -> 0xFF55AAFF;
            case LONG_HOLD -> 0xFFFF66CC;
            case DELAY_HOLD -> 0xFF55CCFF;
            case TAP, DOUBLE_TAP -> 0xFF55FF55;
            case TOGGLE, DOUBLE_TOGGLE -> 0xFFAA55FF;
            case LONG_PRESS -> 0xFFFF55FF;
            case RELEASE -> 0xFFFFAA55;
            case DELAY_PRESS -> 0xFFFF9955;
            case DOUBLE_PRESS -> 0xFFCCCCCC;
            default -> 0xFFCCCCCC;
        } : padEditable ? 0xFF7A7A88 : 0xFF555555;
        int modeContentX = cols.triggerX() + (modeEditable ? EDIT_CHEVRON_GUTTER : 2);
        int modeContentW = cols.triggerW() - (modeEditable ? EDIT_CHEVRON_GUTTER * 2 : 4);
        drawScaledCenteredFieldText(g, font, modeText, modeContentX, contentTop, modeContentW, contentH, modeColor, MODE_LABEL_SCALE);

        boolean resetHovered = !locked && padEditable && hitItem(mouseX, mouseY, cols.resetX(), lineY + 2, cols.resetW(), LAYER_ROW_H - 6);
        boolean clearHovered = !locked && padEditable && hitItem(mouseX, mouseY, cols.clearX(), lineY + 2, cols.clearW(), LAYER_ROW_H - 6);
        String resetText = I18n.get("controlflex.column.reset");
        String clearText = I18n.get("controlflex.column.clear");
        int idleActionColor = (locked || !padEditable) ? 0xFF555555 : 0xFF888888;
        g.text(font, resetText, cols.resetX() + cols.resetW() - font.width(resetText), textY,
                resetHovered ? 0xFF55FF55 : idleActionColor);
        g.text(font, clearText, cols.clearX() + cols.clearW() - font.width(clearText), textY,
                clearHovered ? 0xFFFF5555 : idleActionColor);
    }

    /**
     * Uses the stored binding and live membership even on locked rows. A row reads as "[ ] <layer
     * label>  ---  <mode>" when unbound.
     */
    private String formatLayerRowForCopy(int li) {
        var registry = ControlFlex.getBindingRegistry();
        ModCompatManager mcm = ModCompatManager.getInstance();
        if (registry == null) {
            return I18n.get(layerLabelKey(li));
        }
        String layer = LAYER_ORDER[li];
        boolean checked = mcm.getLayerMembershipStore().isEnabled(actionId, layer, registry);
        var ab = registry.getStoredBinding(actionId, layer);
        String bind = ab.isBound()
                ? ab.getControllerButtons().stream().map(ActionBinding::getButtonDisplayName).collect(Collectors.joining("+"))
                : "---";
        return (checked ? "[\u2713] " : "[ ] ") + I18n.get(layerLabelKey(li)) + "  " + bind
                + "  " + ab.getTriggerMode().getDisplayName();
    }

    /**
     * The one step rule that every walker shares: the gap before the line, then one font line per
     * wrapped line.
     */
    private static int advanceLineY(int y, ModalBodyLine line, Font font) {
        int lineTop = y + line.gapBefore();
        return lineTop + line.lines().size() * font.lineHeight;
    }

    /**
     * Inner height is always the full maximum, so the modal is the same size whatever its content.
     * At 1000x600, scale 2 and a 9-pixel font: inner 400x240, header 22, button row 28, viewport
     * 184, outer at (49, 29), body from 58 to 242, buttons at y 248 with close at 386 and reset at
     * 322.
     */
    private static ModalLayout computeModalLayout(Font font, int screenWidth, int screenHeight,
                                                  float uiScale, String title,
                                                  List<ModalBodyLine> bodyLines, int btnCount) {
        int border = 1;
        int padX = 8;
        int padY = 6;

        int maxInnerW = Math.max(120, (int)(screenWidth * MODAL_MAX_SCREEN_WIDTH_RATIO / uiScale));
        int maxInnerH = Math.max(80, (int)(screenHeight * MODAL_MAX_SCREEN_HEIGHT_RATIO / uiScale));
        int textWrapWidth = maxInnerW - padX * 2;
        int contentW = textWrapWidth;

        int headerBlockH = modalHeaderBlockHeight(font);
        int bodyNaturalH = modalBodyHeight(font, bodyLines);
        int btnRowH = BTN_ROW_PAD * 2 + BTN_H;
        int bodyViewportH = Math.max(font.lineHeight, maxInnerH - padY - headerBlockH - btnRowH);
        int maxScroll = Math.max(0, bodyNaturalH - bodyViewportH);

        int innerW = maxInnerW;
        int innerH = padY + headerBlockH + bodyViewportH + btnRowH;
        int outerW = innerW + border * 2;
        int outerH = innerH + border * 2;

        int effScreenW = (int)(screenWidth / uiScale);
        int effScreenH = (int)(screenHeight / uiScale);
        int outerX = Math.max(5, (effScreenW - outerW) / 2);
        int outerY = Math.max(5, (effScreenH - outerH) / 2);

        int textX = outerX + border + padX;
        int textY = outerY + border + padY;
        int bodyTop = textY + headerBlockH;
        int bodyBottom = bodyTop + bodyViewportH;
        int btnRowTop = outerY + border + innerH - btnRowH;
        int btnY = btnRowTop + (btnRowH - BTN_H) / 2;

        int secondaryBtnX = -1;
        int btnRight = outerX + border + innerW - padX;
        int primaryBtnX;
        if (btnCount >= 2) {
            secondaryBtnX = btnRight - BTN_W;
            primaryBtnX = secondaryBtnX - BTN_GAP - BTN_W;
        } else {
            primaryBtnX = btnRight - BTN_W;
        }

        return new ModalLayout(outerX, outerY, innerW, innerH, outerW, outerH, border, contentW,
                textX, textY, bodyTop, bodyBottom, bodyViewportH, bodyNaturalH, maxScroll,
                bodyLines, btnRowTop, btnY, primaryBtnX, secondaryBtnX);
    }

    private static int modalHeaderBlockHeight(Font font) {
        // Title line, separator padding, a 1-pixel separator, then one blank line's height before
        // the body.
        return font.lineHeight + SEPARATOR_PAD + 1 + font.lineHeight;
    }

    private static int modalBodyHeight(Font font, List<ModalBodyLine> lines) {
        // Uses the same per-line sum as advanceLineY, so the scroll range matches what the walkers
        // step through.
        int h = 0;
        for (ModalBodyLine line : lines) {
            h += line.gapBefore() + line.lines().size() * font.lineHeight;
        }
        return h;
    }

    /**
     * Splits on newlines while keeping empty paragraphs as blank lines, and wraps each paragraph
     * to at least 40 pixels. If the wrapper yields no lines at all, the whole text becomes one
     * unwrapped line.
     */
    private static List<FormattedCharSequence> wrapText(Font font, String text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            if (para.isEmpty()) {
                out.add(Component.literal("").getVisualOrderText());
                continue;
            }
            for (String line : LockChrome.wrapPlain(para, Math.max(40, maxWidth), font::width)) {
                out.add(Component.literal(line).getVisualOrderText());
            }
        }
        if (out.isEmpty()) {
            return List.of(Component.literal(text).getVisualOrderText());
        }
        return out;
    }

    private static int drawWrappedLines(GuiGraphicsExtractor g, Font font, int x, int y,
                                         List<FormattedCharSequence> lines, int color) {
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x, y, color);
            y += font.lineHeight;
        }
        return y;
    }

    /** Draws a bordered edit field, optionally with {@code <} / {@code >} chevrons. */
    private static void drawEditFieldChrome(GuiGraphicsExtractor g, Font font, int colX, int rowY,
                                            int colW, int colH, int textY, boolean hovered,
                                            boolean capturing, boolean withChevrons) {
        int x = colX;
        int y = rowY;
        // Width and height are raised to at least 4. A capturing cell gets the active colors and
        // never chevrons.
        int w = Math.max(4, colW);
        int h = Math.max(4, colH);
        int fill = capturing ? AWAITING_FIELD_BG : (hovered ? 0xFF161922 : 0xFF0E1016);
        int border = capturing ? EDIT_CELL_ACTIVE_BORDER : (hovered ? 0xFF5A5C68 : 0xFF3E404A);
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, fill, border, 1);
        if (capturing || !withChevrons) {
            return;
        }
        int chevronColor = hovered ? EDIT_CHEVRON_HOVER : EDIT_CHEVRON_COLOR;
        g.text(font, "<", x + 3, textY, chevronColor);
        String right = ">";
        g.text(font, right, x + w - 3 - font.width(right), textY, chevronColor);
    }

    /** Truncates text to the field's inner width and centers it. */
    private static void drawCenteredFieldText(GuiGraphicsExtractor g, Font font, String text,
                                                int x, int textY, int w, int color) {
        // Clipped two pixels inside the width, then centered; text wider than the field is cut
        // rather than scaled.
        String clipped = font.plainSubstrByWidth(text, Math.max(0, w - 2));
        int tw = font.width(clipped);
        g.text(font, clipped, x + Math.max(0, (w - tw) / 2), textY, color);
    }

    /** Draws scaled, truncated text centered in the cell. */
    private static void drawScaledCenteredFieldText(GuiGraphicsExtractor g, Font font, String text,
                                                    int x, int rowY, int w, int h, int color, float scale) {
        // Clip width is converted to unscaled units: a 76-wide cell at scale 0.8 allows (int)(74 /
        // 0.8) = 92 units of text, which shrink back to fit once scaled around the cell center.
        int maxUnscaled = Math.max(0, (int)((w - 2) / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        int tw = font.width(clipped);
        int th = font.lineHeight;
        float cx = x + w / 2.0f;
        float cy = rowY + h / 2.0f;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale);
        // Integer draw coords keep the scaled label crisp.
        g.text(font, clipped, Math.round(-tw / 2.0f), Math.round(-th / 2.0f), color, false);
        g.pose().popMatrix();
    }

    /** Empty binding glyph smaller than text: scale around cell center. */
    private static void drawSmallCenteredGlyph(GuiGraphicsExtractor g, Font font, String glyph,
                                               int x, int y, int w, int h, int color) {
        // The glyph is scaled about the cell center, so it stays centered at any cell size.
        int tw = font.width(glyph);
        int th = font.lineHeight;
        float cx = x + w / 2.0f;
        float cy = y + h / 2.0f;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(EMPTY_GLYPH_SCALE);
        g.text(font, glyph, Math.round(-tw / 2.0f), Math.round(-th / 2.0f), color, false);
        g.pose().popMatrix();
    }

    private static boolean drawPadGlyphs(GuiGraphicsExtractor g, Font font, ActionBinding binding, int colX, int rowY, int colW, int colH) {
        // Returns false when there are no buttons or no glyph mapper, and the caller then falls
        // back to text names.
        List<String> buttons = binding.getControllerButtons();
        if (buttons == null || buttons.isEmpty()) {
            return false;
        }
        GuideEntryResolver.GlyphContext ctx = GuideManager.getInstance().createDisplayGlyphContext();
        if (ctx.glyphMapper() == null) {
            return false;
        }
        int native16 = 16;
        int glyphW = ControllerGlyphRenderer.measure(font, ctx.skin(), buttons, ctx.glyphMapper());
        // The slot is at least 16 wide and centered in the column; its y comes from centering a
        // 16-pixel native slot in the row.
        int slotW = Math.max(16, glyphW);
        int gx = colX + Math.max(0, (colW - slotW) / 2);
        int gy = ControllerGlyphRenderer.centeredSlotY(rowY, colH, native16);
        ControllerGlyphRenderer.drawInSlot(g, font, gx, gy, 0xFFFFFFFF, ctx.skin(), buttons, ctx.glyphMapper(), 1.0f);
        return true;
    }

    private static void drawButton(GuiGraphicsExtractor g, Font font, int x, int y, String label,
                                   int mouseX, int mouseY, int hoverColor) {
        // Only the hover state gets a fill; the label is centered and is not clipped to the
        // button.
        boolean hover = mouseX >= x && mouseX < x + BTN_W && mouseY >= y && mouseY < y + BTN_H;
        if (hover) {
            g.fill(x, y, x + BTN_W, y + BTN_H, hoverColor);
        }
        int textW = font.width(label);
        int textX = x + (BTN_W - textW) / 2;
        int textY = y + (BTN_H - font.lineHeight) / 2;
        g.text(font, label, textX, textY, 0xFFFFFFFF);
    }

    private static boolean hitItem(double mouseX, double mouseY, int itemX, int itemY, int itemW, int itemH) {
        // Left and top edges are inside and right and bottom edges outside, so neighboring zones
        // never both match one pixel.
        return mouseX >= itemX && mouseX < itemX + itemW && mouseY >= itemY && mouseY < itemY + itemH;
    }

    private boolean isInsideModal(double mouseX, double mouseY, int screenWidth, int screenHeight) {
        // Prefers the last stored layout and computes a fresh one only when none exists yet.
        ModalLayout layout = currentLayout;
        if (layout == null) {
            layout = computeActionDetailLayout(Minecraft.getInstance().font, screenWidth, screenHeight);
        }
        return mouseX >= layout.outerX() && mouseX < layout.outerX() + layout.outerW()
                && mouseY >= layout.outerY() && mouseY < layout.outerY() + layout.outerH();
    }

    /**
     * A screen-space hit rectangle plus the checked and enabled state captured when it was built.
     */
    private record InteractiveItem(String id, int x, int y, int w, int h, boolean checked, boolean enabled) {}

    /**
     * Ties a checkbox id to its index in the body line list along with its state at layout time.
     */
    private record ModalItem(String id, int lineIndex, boolean checked, boolean enabled) {}

    /**
     * gapBefore is the space above the line in pixels; customPainted lines only reserve their
     * height. The short constructors use MODAL_SECTION_GAP and plain text drawing.
     */
    private record ModalBodyLine(List<FormattedCharSequence> lines, int color,
            int gapBefore, boolean customPainted) {
        ModalBodyLine(List<FormattedCharSequence> lines, int color) {
            this(lines, color, MODAL_SECTION_GAP, false);
        }
        ModalBodyLine(List<FormattedCharSequence> lines, int color, int gapBefore) {
            this(lines, color, gapBefore, false);
        }
    }

    /**
     * All values are in GUI units after dividing by uiScale; outer sizes include the one-pixel
     * border, and bodyLines is the list every walker iterates.
     */
    private record ModalLayout(int outerX, int outerY, int innerW, int innerH, int outerW, int outerH,
            int border, int contentW, int textX, int textY, int bodyTop, int bodyBottom,
            int bodyViewportH, int bodyNaturalH, int maxScroll, List<ModalBodyLine> bodyLines,
            int btnRowTop, int btnY, int primaryBtnX, int secondaryBtnX) {}
}
