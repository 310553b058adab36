package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.menu.DropdownField;
import com.peldeto.controlflex.gui.screen.TabFooter;
import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Editor for the two stick-mode cards (LEFT/RIGHT) of a screen entry. The
 * entry being edited, its inherited fallback and its persistence differ per
 * context and are supplied by a {@link Host}.
 *
 * <p>Each side has a behavior dropdown (INDEPENDENT / RADIAL_PATH /
 * VIRTUAL_MOUSE, plus a legacy DISABLED label when the stored value is
 * DISABLED). INDEPENDENT mounts no behaviour controls, only a hint; the other
 * modes show their parameter rows. The footer action row comes from the shared
 * {@link TabFooter}.
 */
public class StickEntryEditor {

    // Legacy stored value for a disabled stick side.
    private static final String MODE_DISABLED = "DISABLED";
    /** Standard editor row height and gap. */
    private static final int EDIT_ROW_H = 16, EDIT_GAP = 4;
    /**
     * CARD_TITLE_H and the 2px gaps in renderCard must add up to BODY_TOP (6 + 17 + 2 + 16 + 4 + 2
     * = 47).
     */
    private static final int CARD_GAP = 8, CARD_TITLE_H = 17;
    private static final int CARD_PAD_X = 8;    // L/R text inset inside the card outline
    private static final int CARD_PAD_TOP = 6, CARD_PAD_BOTTOM = 8; // outline to title, last row to outline
    private static final int CARD_BG = 0xFF141418, CARD_BORDER = 0xFF999999;
    /** Offset from the card top to the first body row. */
    private static final int BODY_TOP = 47, HINT_BLOCK_H = 44;
    /** One parameter row's height: 16 content + 4 gap. */
    private static final int ROW_STEP = EDIT_ROW_H + EDIT_GAP;
    /** Height kept clear for the footer action bar. */
    public static final int FOOTER_RESERVE = 24;
    private final Host host;

    /** Per-context strategy: the entry to edit, its inherited fallback and
     *  how to persist / discard. */
    public interface Host {
        int contentX(); int contentY(); int contentW(); int contentH(); int margin();
        /** Entry being edited. */
        ModCompatConfig.ScreenEntry working();
        /** Fallback stick entry for a side that has no own entry, or null. */
        ModCompatConfig.StickModeEntry inherited(ModCompatManager.StickSide side);
        /** i18n suffix naming where {@link #inherited} comes from. */
        String inheritedSource(ModCompatManager.StickSide side);
        /** Whether the host is an overlay tab; changes the built-in default behavior. */
        default boolean overlayTab() { return false; }
        /** Persist {@link #working}; return success. */
        boolean onSave();
        /** Run when the user cancels. */
        void onCancel();
        /** Whether the footer shows the "restore layer mapping" button. */
        default boolean showResetBindings() { return false; }
        /** Action for the restore-layer-mapping button. */
        default void onResetBindings() {}
        /** Whether the footer shows the "hide inactive actions" toggle. */
        default boolean showActionFilterToggle() { return false; }
        /** Receives the tooltip text for the hovered footer item. */
        default void setHoveredTipText(String text) {}
        /** The "hide inactive actions" toggle's state. */
        default boolean actionFilterOn() { return true; }
        /** Toggle press. */
        default void onToggleActionFilter() {}
        /** When true, nothing can be edited and the footer is hidden. */
        default boolean readOnly() { return false; }
        /** Called after a side's behavior was changed through its dropdown. */
        default void onStickModeChanged(ModCompatManager.StickSide side, String oldBehavior, String newBehavior) {}
    }

    /** Footer action row. */
    private final TabFooter footer = new TabFooter();
    /** Height shared by both side cards; set in {@code render} before the cards are drawn. */
    private int cardHeight;
    /**
     * -1 means the footer has not been laid out or is hidden. mouseClickedFooter treats a negative
     * footerLeft as no footer.
     */
    private int footerLeft = -1, footerRight = -1, footerBottom = -1;
    /** Vertical scroll offset for the side cards. */
    private int scrollY, maxScrollY;
    /** Validation failure message shown in the footer in place of the status. */
    private String failureMessage;

    /** Per-side behavior dropdowns. */
    private final DropdownField leftDropdown = new DropdownField(""), rightDropdown = new DropdownField("");
    /** Hit rects + per-button metadata; rebuilt every frame by the render pass so a
     *  click never lands on a stale position. */
    private final List<int[]> paramBtns = new ArrayList<>();
    private final List<ModCompatManager.StickSide> paramSides = new ArrayList<>();
    /**
     * These three lists are index-aligned with paramBtns and are always appended together.
     */
    private final List<Integer> paramKinds = new ArrayList<>();   // 0 thresh,1 radius,2 bias,3 speed
    /** Click hit regions for the RADIAL-only toggles (showCursor/keepLastPosition). */
    private final List<int[]> toggleRects = new ArrayList<>();
    private final List<ModCompatManager.StickSide> toggleSides = new ArrayList<>();
    private final List<Integer> toggleKinds = new ArrayList<>(); // 0 showCursor, 1 keepLastPosition

    public StickEntryEditor(Host host) { this.host = host; }

    /** Reset scroll to the top. */
    public void resetScroll() { scrollY = 0; maxScrollY = 0; }

    /** Wheel-scroll the side cards. Returns true if the wheel was consumed. */
    public boolean onScrollContent(double delta) {
        // One wheel notch moves 16 pixels. The offset is clamped to 0..maxScrollY, and the wheel
        // is consumed only when there is something to scroll.
        if (maxScrollY > 0) { scrollY = Math.max(0, Math.min(maxScrollY, scrollY - (int)(delta * EDIT_ROW_H))); return true; }
        return false;
    }

    /** Set the failure message shown in the footer. */
    public void setFailureMessage(String msg) { failureMessage = msg; }

    /** Clear the failure message. */
    public void clearFailureMessage() { failureMessage = null; }

    /** Close both behavior dropdowns. Returns true when one was open. */
    public boolean closeDropdowns() { boolean any = leftDropdown.isOpen() || rightDropdown.isOpen(); leftDropdown.close(); rightDropdown.close(); return any; }

    private ModCompatConfig.StickModeEntry sideEntry(ModCompatManager.StickSide side) {
        ModCompatConfig.ScreenEntry se = host.working();
        ModCompatConfig.StickModeEntry e = side == ModCompatManager.StickSide.LEFT ? se.leftStick : se.rightStick;
        // This stores a new entry on the working screen entry as a side effect. Only call it when
        // an edit is about to be written to the side.
        if (e == null) {
            e = EffectiveCompatRows.copyStick(displayEntry(side));
            if (side == ModCompatManager.StickSide.LEFT) se.leftStick = e; else se.rightStick = e;
        }
        return e;
    }

    /** Entry whose values are displayed: the own entry if set, else the inherited
     *  fallback, else a per-side default. Never stores anything. */
    private ModCompatConfig.StickModeEntry displayEntry(ModCompatManager.StickSide side) {
        ModCompatConfig.ScreenEntry se = host.working();
        ModCompatConfig.StickModeEntry e = side == ModCompatManager.StickSide.LEFT ? se.leftStick : se.rightStick;
        if (e != null) return e;
        ModCompatConfig.StickModeEntry inh = host.inherited(side);
        return inh != null ? inh : defaultMode(side);
    }

    /** Current behavior for a side: own, then inherited, then the built-in default. */
    private String behaviorOf(ModCompatManager.StickSide side) {
        ModCompatConfig.StickModeEntry e = side == ModCompatManager.StickSide.LEFT ? host.working().leftStick : host.working().rightStick;
        if (e != null) return e.behavior;
        ModCompatConfig.StickModeEntry inh = host.inherited(side);
        // The default also depends on overlayTab, so the same side can resolve differently on an
        // overlay tab.
        return inh != null ? inh.behavior : defaultBehaviorFor(host.overlayTab(), side);
    }

    /** Built-in default behavior when nothing configures the side: INDEPENDENT on
     *  overlay tabs; otherwise VIRTUAL_MOUSE on the left and INDEPENDENT on the right. */
    static String defaultBehaviorFor(boolean overlayTab, ModCompatManager.StickSide side) {
        if (overlayTab) return "INDEPENDENT";
        return side == ModCompatManager.StickSide.LEFT ? "VIRTUAL_MOUSE" : "INDEPENDENT";
    }

    /** Built-in per-side default entry with default parameter values. Never stored. */
    private ModCompatConfig.StickModeEntry defaultMode(ModCompatManager.StickSide side) {
        ModCompatConfig.StickModeEntry e = new ModCompatConfig.StickModeEntry();
        e.behavior = defaultBehaviorFor(host.overlayTab(), side);
        return e;
    }

    /** Null, DEFAULT and INDEPENDENT all read as the INDEPENDENT state (no parameter controls). */
    private boolean isIndependentState(ModCompatManager.StickSide side) { String b = behaviorOf(side); return b == null || "DEFAULT".equals(b) || "INDEPENDENT".equals(b); }

    /** Populate a side's behavior dropdown (INDEPENDENT first) and select the
     *  current mode. A stored DISABLED adds a fourth, legacy entry. */
    private void refreshDropdownItems(ModCompatManager.StickSide side) {
        List<String> labels = new ArrayList<>();
        labels.add(I18n.get("controlflex.mod_adapt.behavior_independent"));
        labels.add("RADIAL_PATH"); labels.add("VIRTUAL_MOUSE");
        int idx = 0;
        String cur = behaviorOf(side);
        if ("RADIAL_PATH".equals(cur)) idx = 1;
        else if ("VIRTUAL_MOUSE".equals(cur)) idx = 2;
        else if ("DISABLED".equals(cur)) { labels.add(I18n.get("controlflex.mod_adapt.behavior_disabled_legacy")); idx = 3; }
        DropdownField d = side == ModCompatManager.StickSide.LEFT ? leftDropdown : rightDropdown;
        // Four enabled flags are passed even when only three labels are present.
        d.setItems(labels, List.of(true, true, true, true));
        d.setSelected(idx);
    }

    // ------------------------------------------------------------------
    // Render
    // ------------------------------------------------------------------

    /** Paint the two side cards and update the scroll range. */
    public void render(GuiGraphicsExtractor g, int sMouseX, int sMouseY, int screenW, int screenH) {
        Font font = Minecraft.getInstance().font;
        // The first card sits CARD_PAD_TOP below the content top and moves up as the user scrolls
        // down.
        int cardY = host.contentY() + CARD_PAD_TOP - scrollY;
        int margin = host.margin();
        // Each card gets half of the content width, after subtracting both margins and the gap
        // between cards. Integer division can leave one pixel unused.
        int cardW = (host.contentW() - margin * 2 - CARD_GAP) / 2;
        int leftX = host.contentX() + margin, rightX = leftX + cardW + CARD_GAP;

        // The hit lists are index-paired (rect N <-> side/kind N), so all of them
        // are rebuilt together every frame.
        paramBtns.clear(); paramSides.clear(); paramKinds.clear();
        toggleRects.clear(); toggleSides.clear(); toggleKinds.clear();
        // Both side cards share one height = max over the two sides, so they stay
        // equal and top-aligned regardless of which modes are active.
        int cardH = Math.max(cardHeightFor(font, ModCompatManager.StickSide.LEFT), cardHeightFor(font, ModCompatManager.StickSide.RIGHT));
        // renderBlankHint reads cardHeight, so this assignment must happen before either card is
        // drawn.
        cardHeight = cardH;
        renderCard(g, font, leftX, cardW, cardY, cardH, sMouseX, sMouseY, ModCompatManager.StickSide.LEFT, "controlflex.mod_adapt.screen_side_left", screenW, screenH);
        renderCard(g, font, rightX, cardW, cardY, cardH, sMouseX, sMouseY, ModCompatManager.StickSide.RIGHT, "controlflex.mod_adapt.screen_side_right", screenW, screenH);
        leftDropdown.renderMenu(g, screenW, screenH, sMouseX, sMouseY);
        rightDropdown.renderMenu(g, screenW, screenH, sMouseX, sMouseY);
        // Scroll extent from the card bottom, including the current offset.
        int bottom = cardY + cardH + CARD_PAD_TOP;
        // maxScrollY is the content bottom at scroll 0 minus the visible bottom. Example: a card
        // bottom of 300 at scrollY 40 against a visible bottom of 280 gives 300 + 40 - 280 = 60.
        maxScrollY = Math.max(0, bottom + scrollY - (host.contentY() + host.contentH()));
        // The offset is clamped after each frame so it stays valid when a mode change shrinks the
        // cards.
        scrollY = Math.min(scrollY, maxScrollY);
    }

    /** Per-side card height: a fixed hint block for INDEPENDENT, six rows for
     *  RADIAL_PATH (four numeric rows + two toggles), one row otherwise. */
    private int cardHeightFor(Font font, ModCompatManager.StickSide side) {
        // The INDEPENDENT height is fixed at 47 + 44 + 8 = 99, independent of the font.
        if (isIndependentState(side)) return BODY_TOP + HINT_BLOCK_H + CARD_PAD_BOTTOM;
        int rows = "RADIAL_PATH".equals(behaviorOf(side)) ? 4 + 2 : 1;
        // Example for RADIAL_PATH with a 9px font: 47 + 5 * 20 + 9 = 156, and adding the bottom
        // pad gives a card height of 164.
        int textBottom = BODY_TOP + (rows - 1) * ROW_STEP + font.lineHeight; // last body row, drawn at BODY_TOP + (rows-1)*ROW_STEP
        return textBottom + CARD_PAD_BOTTOM;
    }

    /** Footer action row with the status text (or the failure message). */
    public void renderFooter(GuiGraphicsExtractor g, int mx, int my, int screenW, int screenH, String status, int statusColor) {
        // Read-only: no footer at all; footerLeft = -1 disables its hit-testing.
        if (host.readOnly()) { footerLeft = -1; return; }
        Font font = Minecraft.getInstance().font;
        footerLeft = host.contentX() + host.margin();
        footerRight = screenW - host.margin();
        footerBottom = screenH;
        List<TabFooter.Item> items = new ArrayList<>(4);
        if (host.showActionFilterToggle()) items.add(new TabFooter.Toggle(
                I18n.get("controlflex.mod_adapt.hide_inactive_actions"), host.actionFilterOn(), host::onToggleActionFilter));
        if (host.showResetBindings()) items.add(new TabFooter.Action(I18n.get("controlflex.mod_adapt.bind_restore_layer_mapping"), host::onResetBindings, false));
        items.add(new TabFooter.Action(I18n.get("controlflex.mod_adapt.screen_cancel"), host::onCancel, false));
        items.add(new TabFooter.Action(I18n.get("controlflex.mod_adapt.screen_save"), host::onSave, true));
        String text = failureMessage != null ? failureMessage : status;
        int color = failureMessage != null ? 0xFFCC5555 : statusColor;
        footer.render(g, font, footerLeft, footerRight, footerBottom, text, color, items, mx, my);
        // Only the toggle has a tooltip; it is routed through the host's tip slot.
        if (footer.hoveredItem(mx, my) instanceof TabFooter.Toggle)
            host.setHoveredTipText(I18n.get("controlflex.mod_adapt.hide_inactive_actions.tip"));
    }

    private void renderCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int cardY, int cardH, int mx, int my, ModCompatManager.StickSide side, String sideI18n, int screenW, int screenH) {
        GuiHelper.drawRoundedFillWithBorder(g, cardX, cardY, cardW, cardH, 2, CARD_BG, CARD_BORDER, 1);
        int innerX = cardX + CARD_PAD_X, innerW = cardW - CARD_PAD_X * 2;

        // Header: side label only.
        int lineY = cardY + CARD_PAD_TOP;
        // The dropdown items are rebuilt on every frame so that the legacy DISABLED entry appears
        // or disappears as the stored value changes.
        refreshDropdownItems(side);
        g.text(font, "--- " + I18n.get(sideI18n, new Object[0]) + " ---", innerX, lineY, 0xFFFFFF55);
        // Body: the behavior dropdown, then the behavior-specific controls.
        lineY += CARD_TITLE_H + 2;
        DropdownField d = side == ModCompatManager.StickSide.LEFT ? leftDropdown : rightDropdown;
        d.setReadOnly(host.readOnly());
        d.setBounds(innerX, lineY, innerW);
        d.renderButton(g, mx, my);
        // The extra 2 pixels put the first body row at cardY + 6 + 19 + 22 = 47, which equals
        // BODY_TOP. cardHeightFor relies on that value matching this layout.
        lineY += EDIT_ROW_H + EDIT_GAP + 2;
        String cur = behaviorOf(side);
        if (isIndependentState(side)) {
            // Blank area with a vertically centred hint; no parameter controls.
            renderBlankHint(g, font, cardX, cardY, innerW, lineY,
                    "controlflex.mod_adapt.independent_hint_line1", "controlflex.mod_adapt.independent_hint_line2");
        } else if ("RADIAL_PATH".equals(cur)) {
            renderParamRows(g, font, innerX, lineY, mx, my, side, false);
        } else if ("VIRTUAL_MOUSE".equals(cur)) {
            // Virtual-mouse shows only the cursor speed row.
            renderParamRows(g, font, innerX, lineY, mx, my, side, true);
        } else if ("DISABLED".equals(cur)) {
            // Legacy DISABLED: a plain note, no controls.
            g.text(font, I18n.get("controlflex.mod_adapt.behavior_disabled_note"), innerX, lineY, 0xFF888888);
        }
    }

    /** Shows the inherited behavior and its source, followed by its values as
     *  read-only rows; falls back to the global-default hint when nothing is inherited. */
    private void renderDefaultInfo(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int cardY, int innerX,
                                   int innerW, int lineY, ModCompatManager.StickSide side) {
        ModCompatConfig.StickModeEntry inh = host.inherited(side);
        if (inh == null) { renderGlobalDefaultHint(g, font, cardX, cardY, innerW, lineY); return; }
        // Map the stored behavior token to a display name.
        String behaviorName;
        // Switching on the string throws NullPointerException if the inherited behavior is null.
        switch (inh.behavior) {
            case "RADIAL_PATH": behaviorName = "RADIAL_PATH"; break;
            case "VIRTUAL_MOUSE": behaviorName = I18n.get("controlflex.mod_adapt.behavior_virtual_mouse"); break;
            default: behaviorName = inh.behavior; break; // raw token, no i18n key
        }
        // The i18n key suffix comes straight from the host. An unknown suffix makes I18n return
        // the key itself.
        String src = I18n.get("controlflex.mod_adapt.effective_source_" + host.inheritedSource(side));
        g.text(font, I18n.get("controlflex.mod_adapt.effective_format", behaviorName, src), innerX, lineY, 0xFF888888);
        lineY += EDIT_ROW_H + EDIT_GAP;
        if ("RADIAL_PATH".equals(inh.behavior)) {
            // Mouse coordinates 0,0 mean the rows normally render without hover. They still
            // register hit slots when the host is not read-only, and those clicks edit the own
            // entry.
            renderParamRows(g, font, innerX, lineY, 0, 0, side, false);
        } else {
            String val = formatSpeed(inh.cursorSpeed);
            g.text(font, I18n.get("controlflex.mod_adapt.screen_cursor_speed"), innerX, lineY, 0xFF666666);
            // The value column sits at 150 but moves left on narrow cards so it keeps 60 pixels
            // before the inner edge.
            g.text(font, val, innerX + Math.min(150, innerW - 60), lineY, 0xFF888888);
        }
    }

    /** Centred hint shown when no layer provides a fallback. */
    private void renderGlobalDefaultHint(GuiGraphicsExtractor g, Font font, int cardX, int cardY, int innerW, int contentTopY) {
        renderBlankHint(g, font, cardX, cardY, innerW, contentTopY,
                "controlflex.mod_adapt.effective_none_line1", "controlflex.mod_adapt.effective_none_line2");
    }

    /** Two wrapped hint lines, vertically centred in the blank region between
     *  {@code contentTopY} and the card body bottom, left-aligned at the body X. */
    private void renderBlankHint(GuiGraphicsExtractor g, Font font, int cardX, int cardY, int innerW, int contentTopY, String line1Key, String line2Key) {
        int blankTop = contentTopY;
        // This depends on cardHeight from the current render pass. With no render pass, the blank
        // height is negative and the hint starts at the top.
        int blankBottom = cardY + cardHeight - CARD_PAD_BOTTOM; // card bottom inset by the pad
        int blankH = blankBottom - blankTop;
        int lineH = font.lineHeight, lineGap = 2;
        // A floor of 20 pixels keeps font.split from getting a zero or negative width on very
        // narrow cards.
        int maxW = Math.max(20, innerW - 4);
        List<FormattedCharSequence> lines = new ArrayList<>(4);
        for (String key : new String[]{line1Key, line2Key})
            lines.addAll(font.split(Component.literal(I18n.get(key)), maxW));
        if (lines.isEmpty()) return;
        int totalTextH = lines.size() * lineH + (lines.size() - 1) * lineGap;
        // If the text is taller than the blank area, it starts at the top and overflows downward
        // instead of rising above the body.
        int startY = blankTop + Math.max(0, (blankH - totalTextH) / 2);
        int textX = cardX + CARD_PAD_X;
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i), textX, startY + i * (lineH + lineGap), 0xFF888888, false);
        }
    }

    /** Numeric rows (threshold / radius / bias / speed) with -/+ buttons, filled
     *  from the displayed entry, followed by the radial toggles unless
     *  {@code vmOnly}. Returns the Y below the last row. */
    private int renderParamRows(GuiGraphicsExtractor g, Font font, int cardX, int lineY, int mx, int my, ModCompatManager.StickSide side, boolean vmOnly) {
        ModCompatConfig.StickModeEntry e = displayEntry(side);
        boolean editable = !host.readOnly();
        // Value, minus and plus sit at fixed offsets from the inset x and do not scale with the
        // card width. A narrow card can push the buttons past its border.
        int valueX = cardX + 150, minusX = cardX + 190, plusX = cardX + 214;
        // vmOnly = VIRTUAL_MOUSE: only the cursor speed row (index 3) is drawn.
        String[] keys = {"controlflex.mod_adapt.screen_threshold", "controlflex.mod_adapt.screen_cursor_radius", "controlflex.mod_adapt.screen_angle_bias", "controlflex.mod_adapt.screen_cursor_speed"};
        String[] vals = {String.format(Locale.ROOT, "%.2f", e.threshold), String.valueOf(e.cursorRadius), String.format(Locale.ROOT, "%.2f", e.angleBias), formatSpeed(e.cursorSpeed)};
        int color = editable ? 0xFFDDDDDD : 0xFF888888;
        int labelColor = editable ? 0xFFAAAAAA : 0xFF666666;
        // Starting at index 3 keeps paramKinds equal to the real parameter index, so kind 3 always
        // means speed even in VIRTUAL_MOUSE.
        int start = vmOnly ? 3 : 0;
        for (int i = start; i < 4; i++) {
            g.text(font, I18n.get(keys[i]), cardX, lineY, labelColor);
            g.text(font, vals[i], valueX, lineY, color);
            boolean mHover = editable && GuiHelper.isMouseInRect(minusX, lineY - 3, 20, 14, mx, my);
            GuiHelper.fillEntryCard(g, minusX, lineY - 3, 20, 14, editable && mHover);
            g.text(font, "-", minusX + 7, lineY, mHover ? 0xFF55AAFF : (editable ? 0xFFAAAAAA : 0xFF555555));
            boolean pHover = editable && GuiHelper.isMouseInRect(plusX, lineY - 3, 20, 14, mx, my);
            GuiHelper.fillEntryCard(g, plusX, lineY - 3, 20, 14, editable && pHover);
            g.text(font, "+", plusX + 7, lineY, pHover ? 0xFF55AAFF : (editable ? 0xFFAAAAAA : 0xFF555555));
            // Editable only: register the -/+ hit slots (minus first, plus second,
            // so an odd index is a plus button).
            if (editable) { paramBtns.add(new int[]{minusX, lineY - 3, 20, 14}); paramBtns.add(new int[]{plusX, lineY - 3, 20, 14}); paramSides.add(side); paramSides.add(side); paramKinds.add(i); paramKinds.add(i); }
            lineY += ROW_STEP;
        }
        // showCursor / keepLastPosition are radial-only; virtual-mouse has neither.
        if (!vmOnly) {
            lineY = renderToggle(g, font, cardX, lineY, mx, my, side, 0, e.showCursor, "controlflex.mod_adapt.screen_show_cursor", editable);
            lineY = renderToggle(g, font, cardX, lineY, mx, my, side, 1, e.keepLastPosition, "controlflex.mod_adapt.screen_keep_last_position", editable);
        }
        return lineY;
    }

    /** A checkbox + label row; clickable (label included) only when editable.
     *  Kind 0=showCursor, 1=keepLastPosition. Returns the Y of the next row. */
    private int renderToggle(GuiGraphicsExtractor g, Font font, int cardX, int lineY, int mx, int my, ModCompatManager.StickSide side, int kind, boolean value, String i18nKey, boolean editable) {
        int ty = lineY - 3; // hit row aligned with the -/+ buttons
        String label = I18n.get(i18nKey);
        // This centres the 11px checkbox on the text line. Example: a 9px font gives an offset of
        // (9 - 11) / 2 = -1.
        int checkY = lineY + (font.lineHeight - 11) / 2; // 11 = checkbox size
        int labelX = cardX + 11 + 6;
        // The hit width runs from the checkbox to the end of the label, so a click on the label
        // also toggles.
        int hitW = labelX + font.width(label) - cardX;
        boolean hover = editable && GuiHelper.isMouseInRect(cardX, ty, hitW, 14, mx, my);
        GuiHelper.drawPanelCheckbox(g, font, cardX, checkY, value, editable, hover);
        g.text(font, label, labelX, lineY, hover ? 0xFF55AAFF : (editable ? 0xFFAAAAAA : 0xFF666666));
        if (editable) { toggleRects.add(new int[]{cardX, ty, hitW, 14}); toggleSides.add(side); toggleKinds.add(kind); }
        return lineY + ROW_STEP;
    }

    private static String formatSpeed(float v) { return String.format(Locale.ROOT, "%.1f", v); }

    // ------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------

    /** Footer click hook. Any press inside the bar is consumed, whether or not
     *  it hits a button; presses outside fall through. */
    public boolean mouseClickedFooter(double mx, double my) {
        // Read-only: the footer is not drawn, so there is nothing to hit.
        if (host.readOnly() || footerLeft < 0) return false;
        // Click-through: outside the bar is not a swallowed press.
        if (!footer.isInsideBar(mx, my, footerLeft, footerRight, footerBottom)) return false;
        // The press is consumed whether or not the footer reports that a button was hit.
        footer.mouseClicked(mx, my);
        return true;
    }

    /** Click within the stick editor, tested in order: footer, dropdowns,
     *  -/+ buttons, radial toggles. Returns true if the click was consumed. */
    public boolean mouseClicked(double mx, double my) {
        // Read-only: consume nothing and change nothing.
        if (host.readOnly()) return false;
        // The footer is tested first, so a press on the bar is never passed to the card controls
        // drawn beneath it.
        if (mouseClickedFooter(mx, my)) return true;
        // The dropdown popups overlap the cards below them, so they claim the
        // click before the card controls are hit-tested.
        if (leftDropdown.mouseClicked(mx, my)) { applyDropdownSelection(ModCompatManager.StickSide.LEFT, leftDropdown); return true; }
        if (rightDropdown.mouseClicked(mx, my)) { applyDropdownSelection(ModCompatManager.StickSide.RIGHT, rightDropdown); return true; }
        // The hit lists come from the last render pass. A click before the first render finds them
        // empty, and the loop falls through.
        for (int i = 0; i < paramBtns.size(); i++) {
            int[] r = paramBtns.get(i);
            if (!GuiHelper.isMouseInRect(r[0], r[1], r[2], r[3], (int) mx, (int) my)) continue;
            // sideEntry creates and stores an own entry when the side has none. The first -/+ or
            // toggle click therefore materialises an entry, seeded with the behavior and values
            // from displayEntry, so the step applies to the values that were shown.
            ModCompatConfig.StickModeEntry e = sideEntry(paramSides.get(i));
            // Each row registers minus then plus in that order, so even indices are minus and odd
            // indices are plus. The paired lists stay aligned only if this order holds.
            boolean plus = (i % 2 == 1);
            switch (paramKinds.get(i)) {
                // Repeated float steps can drift. For example, 0.1 plus 0.05 applied many times
                // will not land exactly on 1.0, and the display rounds to two decimals.
                case 0: e.threshold = clampStep(e.threshold, 0.1f, 1.0f, 0.05f, plus); break;
                // The radius steps in float and truncates back to int. Example: 200 plus 5 clamps
                // to 200, and 20 minus 5 clamps to 20.
                case 1: e.cursorRadius = (int) clampStep(e.cursorRadius, 20, 200, 5, plus); break;
                case 2: e.angleBias = clampStep(e.angleBias, 0.5f, 2.0f, 0.1f, plus); break;
                default: e.cursorSpeed = clampStep(e.cursorSpeed, 0.1f, 3.0f, 0.1f, plus); break;
            }
            return true;
        }
        for (int i = 0; i < toggleRects.size(); i++) {
            int[] r = toggleRects.get(i);
            if (!GuiHelper.isMouseInRect(r[0], r[1], r[2], r[3], (int) mx, (int) my)) continue;
            ModCompatConfig.StickModeEntry e = sideEntry(toggleSides.get(i));
            if (toggleKinds.get(i) == 0) e.showCursor = !e.showCursor;
            else e.keepLastPosition = !e.keepLastPosition;
            return true;
        }
        return false;
    }

    /** Map the dropdown's selected option to the behavior string and store it
     *  on the side's own entry, creating that entry if needed. */
    private void applyDropdownSelection(ModCompatManager.StickSide side, DropdownField d) {
        ModCompatConfig.ScreenEntry se = host.working();
        int idx = d.selected();
        // The old behavior is captured before anything is written, because once the own entry
        // exists behaviorOf returns its value instead of the inherited or default one.
        String old = behaviorOf(side);
        // Any index other than 0..2 maps to DISABLED. Index 3 only exists when
        // refreshDropdownItems added the legacy label, so the stored value comes back unchanged.
        String neu = idx == 0 ? "INDEPENDENT" : idx == 1 ? "RADIAL_PATH" : idx == 2 ? "VIRTUAL_MOUSE" : "DISABLED";
        ModCompatConfig.StickModeEntry existing = side == ModCompatManager.StickSide.LEFT ? se.leftStick : se.rightStick;
        // No own entry (or a DEFAULT placeholder): start a fresh one.
        if (existing == null || "DEFAULT".equals(existing.behavior)) {
            ModCompatConfig.StickModeEntry inh = host.inherited(side);
            ModCompatConfig.StickModeEntry e = new ModCompatConfig.StickModeEntry();
            // When switching to a mode with parameters, seed them from the
            // inherited entry so they do not fall back to the hard-coded defaults.
            if (inh != null && ("RADIAL_PATH".equals(neu) || "VIRTUAL_MOUSE".equals(neu))) {
                e.threshold = inh.threshold; e.cursorRadius = inh.cursorRadius; e.cursorSpeed = inh.cursorSpeed;
                e.showCursor = inh.showCursor; e.keepLastPosition = inh.keepLastPosition; e.angleBias = inh.angleBias;
            }
            if (side == ModCompatManager.StickSide.LEFT) se.leftStick = e; else se.rightStick = e;
            existing = e;
        }
        existing.behavior = neu;
        host.onStickModeChanged(side, old, neu);
    }

    /**
     * The result is v plus or minus step, clamped to [min, max]. A value already outside the range
     * snaps to the nearest bound on the next click, whichever button is pressed.
     */
    private static float clampStep(float v, float min, float max, float step, boolean plus) {
        return Math.max(min, Math.min(max, plus ? v + step : v - step));
    }
}
