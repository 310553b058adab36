/*
 * Draws a scrollable page of five stacked settings cards for analog movement and handles their
 * mouse, wheel and key input. On each frame, renderContent clears the stored hit rects, runs the
 * conflict detector and then, card by card, measures a height and draws the card at a running y
 * that is shifted by scrollY. While drawing, it records arrow, button and delete-row positions,
 * and the click handlers test against the positions from the last drawn frame. Policy and switch
 * changes are written to the "movement" section of the TemplateManager client config, and
 * whitelist edits go through AnalogServerWhitelist, each followed by
 * invalidateMovementPolicyCache. Each height measurer must sum the same spacing its draw method
 * uses, or card backgrounds and scrolling drift from the drawn content.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.config.AnalogServerWhitelist;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;
import com.peldeto.controlflex.input.ConnectionIdentity;
import com.peldeto.controlflex.input.ConnectionKind;
import com.peldeto.controlflex.input.ConnectionPolicyCache;
import com.peldeto.controlflex.input.ServerAddressParser;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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
 * The "Analog Movement" page (panel "Other" -> "Analog Movement").
 *
 * Cards, in fixed order:
 *   1. Global analog switch, with a conflict warning block while known
 *      third-party movement mods or wrappers are installed (AnalogConflictDetector).
 *   2. Movement policy (ANALOG / KEYBOARD_LIKE) for local servers.
 *   3. Movement policy for remote servers, plus the server whitelist
 *      (addresses / realm names) with a CURRENT row and an add field.
 *   4. Movement policy while driving a vehicle.
 *   5. Movement policy while riding a mount.
 *
 * Uses custom widgets and click logic, so it does not go through SettingEntry /
 * submitChange. Every change persists immediately (via TemplateManager) and calls
 * ControlFlex.invalidateMovementPolicyCache() so the next gate decision picks it up.
 *
 * Widgets are absolutely positioned while contentHeight is measured; content is
 * offset by scrollY and the click handlers reuse the stored hit rects. A scrollbar
 * appears only when contentHeight exceeds contentH; there is no separate scrollbar
 * drag state.
 */
public class AnalogMovementScreen extends SettingsFullScreenBase {

    /**
     * CARD_GAP is added after every card in renderContent, including the last one, so it also
     * counts toward contentHeight. CARD_MARGIN insets the cards from both sides of the content
     * area.
     */
    private static final int CARD_GAP = 6;
    private static final int CARD_MARGIN = 8;

    /** Left/right inset inside a card. */
    private static final int INNER = 8;
    /** Global analog switch geometry. */
    private static final int SWITCH_W = 36;
    private static final int SWITCH_H = 18;
    /** Gap between the text block and the right-aligned switch. */
    private static final int TRAILING_PAD = 8;
    /** Cycle arrow button geometry. */
    private static final int CYCLE_ARROW_W = 14;
    private static final int CYCLE_ARROW_H = 12;
    /**
     * Height of one policy row. drawPolicyRow returns it and the card height measurers add it. The
     * label and arrows are centred inside it, so with 12 px arrows the arrow top sits (16 - 12) /
     * 2 = 2 px below the row top.
     */
    private static final int CYCLE_ROW_H = 16;
    /**
     * Height of one whitelist entry row; the entry loop in renderRemoteCard steps by this plus
     * ROW_GAP for each entry.
     */
    private static final int COMPACT_ROW_H = 22;
    private static final int ROW_GAP = 2;
    private static final int INPUT_H = 16;
    private static final int BTN_H = 16;
    private static final int SMALL_BTN_W = 16;
    private static final int SMALL_BTN_H = 14;

    /** Width reserved for the scroll track when a scrollbar is visible. */
    private static final int SCROLLBAR_W = 4;

    /**
     * Blue used for card and section titles in both switch states, unlike the hint texts, which
     * switch to SUB_COLOR_OFF.
     */
    private static final int SECTION_TITLE = 0xFF55AAFF;
    private static final int HINT_COLOR = 0xFF888888;
    /** Dimmed colors for the "global switch off" state of every sub-control card. */
    private static final int SUB_COLOR_OFF = 0xFF555566;
    /** Pixel-based button geometry. Size comes from font.width(label) plus horizontal padding. */
    private static final int BTN_PAD_X = 8;
    /**
     * Glyph height used to centre button labels vertically as (h - 9) / 2 + 1, so a 16 px button
     * puts its label 4 px below the button top.
     */
    private static final int BTN_GLYPH_H = 9;
    private static final int BTN_FILL = 0xFF26272C;
    private static final int BTN_FILL_HOVER = 0xFF32333A;
    private static final int BTN_FILL_OFF = 0xFF16171C;
    private static final int BTN_BORDER = 0xFF3A3B44;
    private static final int BTN_BORDER_OFF = 0xFF22232A;
    private static final int BTN_TEXT = 0xFFCCCCCC;
    private static final int BTN_TEXT_OFF = 0xFF555555;

    /** Whitelist empty well. */
    private static final int EMPTY_WELL_BG = 0xFF141418;
    /**
     * Fixed height of the empty-whitelist box. remoteCardHeight adds exactly this amount when
     * there are no entries, so both places depend on it.
     */
    private static final int EMPTY_WELL_H = 46;

    /** "CURRENT" inline badge colors - small status tag, not a click button. */
    private static final int BADGE_FILL = 0xFF3A3420;
    private static final int BADGE_BORDER = 0xFF8A7040;
    private static final int BADGE_TEXT = 0xFFE0C060;

    /**
     * POLICIES and POLICY_I18N are parallel arrays: one policy index picks both the stored config
     * value and its label key, so their order and length must match. The cycle arithmetic wraps
     * with POLICIES.length.
     */
    private static final String[] POLICIES = {"ANALOG", "KEYBOARD_LIKE"};
    private static final String[] POLICY_I18N = {
        "controlflex.other.movement_policy_analog",
        "controlflex.other.movement_policy_keyboard"
    };

    /**
     * NONE hides the CURRENT row. ADDRESS and REALM carry an entry that can be added, while
     * UNPARSED shows the raw identity with no entry and therefore never gets an add button.
     */
    private enum CurrentKind { NONE, ADDRESS, REALM, UNPARSED }

    /** Snapshot of the current remote server for the whitelist CURRENT row. */
    private record CurrentRemote(CurrentKind kind, String display,
                                 AnalogServerWhitelist.Entry entry, boolean listed) {
        /**
         * Result for "no remote connection": empty display, null entry and not listed, so the
         * CURRENT row is neither drawn nor counted in the remote card height.
         */
        static CurrentRemote none() {
            return new CurrentRemote(CurrentKind.NONE, "", null, false);
        }
    }

    /**
     * Working copies of the saved settings. The constructor overwrites these initial values
     * through loadFromConfig, and every change writes back to the config immediately.
     */
    private boolean analogMovementEnabled = true;
    private String localPolicy = "ANALOG";
    private String remotePolicy = "KEYBOARD_LIKE";
    private String drivePolicy = "KEYBOARD_LIKE";
    private String ridePolicy = "ANALOG";

    /**
     * Positions of the current policies within POLICIES. They are kept in step with the string
     * fields by loadFromConfig and the cycle methods, and renderPolicyCycle uses them to pick the
     * displayed label.
     */
    private int localPolicyIndex;
    private int remotePolicyIndex;
    private int drivePolicyIndex;
    private int ridePolicyIndex;

    /** Content scroll offset in pixels (0 = top). */
    private int scrollY = 0;
    /** Full measured height of the whole content, in pixels. */
    private int contentHeight = 0;

    /**
     * Message drawn in red under the add row; empty means none. A successful add or delete clears
     * it, and so does any key or character the input accepts. remoteCardHeight checks it to
     * reserve room for the message.
     */
    private String addError = "";
    /**
     * Starts with no warning and an empty mod list. It is replaced at the start of every
     * renderContent call, before switchCardHeight reads it.
     */
    private AnalogConflictDetector.Result conflictResult = new AnalogConflictDetector.Result(false, List.of());
    private final IOSwitchWidget analogSwitchWidget;
    /**
     * Address field for manual whitelist adds. Its position, width and clear-button width are
     * stored by drawAddRow on each frame and passed back to it for clicks.
     */
    private final EditTextField addInput = new EditTextField(256);

    /** Delete hit rects stored as [x, y, w, h, index]. */
    private final List<int[]> deleteRects = new ArrayList<>();
    /**
     * Top-left corners of the previous and next arrows for each policy row, written by
     * drawPolicyRow. A value of -1 means the row was not drawn this frame, and handleCycleClick
     * skips any row whose Y is negative.
     */
    private int localPrevX = -1, localPrevY = -1, localNextX = -1, localNextY = -1;
    private int remotePrevX = -1, remotePrevY = -1, remoteNextX = -1, remoteNextY = -1;
    private int drivePrevX = -1, drivePrevY = -1, driveNextX = -1, driveNextY = -1;
    private int ridePrevX = -1, ridePrevY = -1, rideNextX = -1, rideNextY = -1;
    /**
     * Hit rect of the CURRENT row's add button. It stays -1 while the button is hidden, so
     * handleWhitelistClick ignores that area.
     */
    private int addCurrentX = -1, addCurrentY = -1, addCurrentW = -1;
    private int addBtnX = -1, addBtnY = -1, addBtnW = -1;
    private int inputX = -1, inputY = -1, inputW = -1;
    /**
     * Width of the clear button inside the input. It is zero rather than -1 because it is a width
     * handed to the input, not a position that gets tested.
     */
    private int clearBtnW = 0;

    public AnalogMovementScreen(Screen parentScreen) {
        super(parentScreen);
        this.analogSwitchWidget = new IOSwitchWidget(0, 0, true);
        // Switch toggles are routed to toggleAnalogMovement, which flips the field, saves it and
        // calls setOn on the widget.
        this.analogSwitchWidget.setExternalToggleHandler(this::toggleAnalogMovement);

        addInput.setHint(I18n.get("controlflex.other.whitelist_address_hint"));
        // Smaller text inside the address field.
        addInput.setTextScale(0.85f);

        // Must run after analogSwitchWidget is created, because loadFromConfig sets the switch's
        // on state.
        loadFromConfig();
    }

    /**
     * Reads the switch and the four policies from the "movement" section. With no TemplateManager,
     * the switch is on and each policy takes its fallback, so the page still renders without a
     * config.
     */
    private void loadFromConfig() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        analogMovementEnabled = tm == null
            || tm.getClientConfigBoolean("movement", "analogEnabled", true);
        localPolicy  = readPolicyKey(tm, "localPolicy", "ANALOG");
        remotePolicy = readPolicyKey(tm, "remotePolicy", "KEYBOARD_LIKE");
        drivePolicy  = readPolicyKey(tm, "drivePolicy", "KEYBOARD_LIKE");
        ridePolicy   = readPolicyKey(tm, "ridePolicy", "ANALOG");
        localPolicyIndex = indexOfPolicy(localPolicy);
        remotePolicyIndex = indexOfPolicy(remotePolicy);
        drivePolicyIndex = indexOfPolicy(drivePolicy);
        ridePolicyIndex = indexOfPolicy(ridePolicy);
        analogSwitchWidget.setOn(analogMovementEnabled);
    }

    /**
     * Normalises a stored policy by trimming and upper-casing it, then accepts only the two known
     * names. For example, " analog " becomes "ANALOG", while "FAST" or an empty string returns the
     * fallback.
     */
    private static String readPolicyKey(TemplateManager tm, String key, String fallback) {
        if (tm == null) return fallback;
        String v = tm.getClientConfigString("movement", key, fallback).trim().toUpperCase();
        return ("ANALOG".equals(v) || "KEYBOARD_LIKE".equals(v)) ? v : fallback;
    }

    /**
     * Linear lookup in POLICIES. An unknown name maps to index 0 (ANALOG), but readPolicyKey
     * already limits values to the names in POLICIES.
     */
    private static int indexOfPolicy(String policy) {
        for (int i = 0; i < POLICIES.length; i++) if (POLICIES[i].equals(policy)) return i;
        return 0;
    }

    @Override protected String backLabel()  { return I18n.get("controlflex.panel.other"); }
    @Override protected String panelTitle() { return I18n.get("controlflex.other.analog_page_title"); }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        Font font = Minecraft.getInstance().font;
        int cardX = contentX + CARD_MARGIN;
        int cardW = contentW - CARD_MARGIN * 2;
        // Computed once per frame from the widest translated policy label, so all four policy rows
        // get equal-width cycle widgets that line up.
        int cycleW = policyCycleWidth(font);

        // Running y of the next card, already shifted up by scrollY. The same 5 px top padding is
        // subtracted again when contentHeight is measured.
        int lineY = contentY + 5 - scrollY;

        // Clearing first means a control not drawn this frame, such as a hidden add-current
        // button, cannot be hit by a click using stale coordinates.
        resetHitRects();

        // Scan the mod list to decide whether the switch card needs its conflict warning.
        conflictResult = AnalogConflictDetector.detect(
                Services.PLATFORM::isModLoaded, ControlFlex.isKnownThirdPartyWrapperDetected());

        // Measured after the detector has run, because switchCardHeight reads conflictResult to
        // add the warning block. Swapping these steps would size the card from the previous
        // frame's result.
        int switchH = switchCardHeight(font, cardW);
        renderAnalogSwitchCard(g, font, cardX, cardW, lineY, switchH, sMouseX, sMouseY);
        lineY += switchH + CARD_GAP;

        int localH = localCardHeight(font, cardW);
        renderLocalCard(g, font, cardX, cardW, lineY, localH, sMouseX, sMouseY, cycleW);
        lineY += localH + CARD_GAP;

        int remoteH = remoteCardHeight(font, cardW);
        renderRemoteCard(g, font, cardX, cardW, lineY, remoteH, sMouseX, sMouseY, cycleW);
        lineY += remoteH + CARD_GAP;

        int driveH = policyCardHeight(font, cardW, "controlflex.other.driving_vehicle_desc");
        renderDriveCard(g, font, cardX, cardW, lineY, driveH, sMouseX, sMouseY, cycleW);
        lineY += driveH + CARD_GAP;

        int rideH = policyCardHeight(font, cardW, "controlflex.other.driving_mount_desc");
        renderRideCard(g, font, cardX, cardW, lineY, rideH, sMouseX, sMouseY, cycleW);
        lineY += rideH + CARD_GAP;

        // Adding scrollY back undoes the shift, so the measured height does not depend on the
        // scroll position. Example: contentY 20, scrollY 30 and a final lineY of 270 give (270 +
        // 30) - 25 = 275 px.
        contentHeight = (lineY + scrollY) - (contentY + 5);
        // Re-clamps after measuring, so if the content shrank (for example after a whitelist entry
        // was removed) scrollY cannot stay past the new end.
        clampScroll();
    }

    private void resetHitRects() {
        deleteRects.clear();
        localPrevX = localPrevY = localNextX = localNextY = -1;
        remotePrevX = remotePrevY = remoteNextX = remoteNextY = -1;
        drivePrevX = drivePrevY = driveNextX = driveNextY = -1;
        ridePrevX = ridePrevY = rideNextX = rideNextY = -1;
        addCurrentX = addCurrentY = addCurrentW = -1;
        addBtnX = addBtnY = addBtnW = -1;
        inputX = inputY = inputW = -1;
        // Zero rather than -1 because clearBtnW is a width passed to the input, not a position
        // that gets tested.
        clearBtnW = 0;
    }

    // region switch card
    //
    // Title and description on the left, the global switch on the right.
    // Below them a conflict warning block appears while third-party movement mods are installed.
    private void renderAnalogSwitchCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW,
                                        int lineY, int cardH, int mx, int my) {
        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, cardH, false);
        int textX = cardX + INNER;
        // Width left for the description after the switch and its padding, never below 20 px. For
        // a 300 px card: 300 - 16 - 36 - 8 = 240 px.
        int descMaxW = Math.max(20, cardW - INNER * 2 - SWITCH_W - TRAILING_PAD);

        // Text block top-left (title + description).
        int descH = wrappedScaledHeight(font, I18n.get("controlflex.other.analog_movement_desc"), descMaxW);
        // Title line plus a 2 px gap plus the wrapped 0.8-scale description. It is used to place
        // the conflict block below the text.
        int blockH = font.lineHeight + 2 + descH;
        // The title and the switch share this top line, 8 px below the card top.
        int switchY = lineY + 8;

        g.text(font, I18n.get("controlflex.other.analog_movement"), textX, switchY, 0xFFDDDDDD);
        drawWrappedScaled(g, font, I18n.get("controlflex.other.analog_movement_desc"),
                textX, switchY + font.lineHeight + 2, descMaxW, 0xFF666688);

        // Global switch, right-aligned.
        analogSwitchWidget.setX(cardX + cardW - INNER - SWITCH_W);
        analogSwitchWidget.setY(switchY);
        analogSwitchWidget.setOn(analogMovementEnabled);
        analogSwitchWidget.render(g, mx, my, 0f);

        // Conflict warning block, directly below the text block, drawn only when third-party mods are installed.
        if (conflictResult.showWarning()) {
            int innerX = cardX + INNER;
            int innerW = cardW - INNER * 2;
            int y = switchY + blockH + 12; // scaled metrics are inside blockH, so add local padding
            g.text(font, I18n.get("controlflex.other.analog_conflict_title"), innerX, y, BADGE_TEXT);
            y += font.lineHeight + 4;
            int chipX = innerX;
            int chipH = BTN_H + 2;
            for (String mod : conflictResult.installedMods()) {
                int tw = font.width(mod);
                // Each mod chip is its name width plus 6 px padding on each side. Chips are laid
                // out left to right on one line with 6 px between them and are not wrapped.
                int chipW = tw + 12;
                GuiHelper.drawRoundedFillWithBorder(g, chipX, y, chipW, chipH, 4, 0xFF2A2A2E, 0xFF444448, 1);
                g.text(font, mod, chipX + 6, y + (chipH - 8) / 2, BADGE_TEXT);
                chipX += chipW + 6;
            }
            // The chip row takes vertical space only when at least one mod name is listed,
            // matching the BTN_H + 2 + 6 term in switchCardHeight.
            if (!conflictResult.installedMods().isEmpty()) y += chipH + 6;
            // Drawn unscaled with drawWrapped, which matches the unscaled line count
            // switchCardHeight uses for this text.
            drawWrapped(g, font, I18n.get("controlflex.other.analog_conflict_action"), innerX, y, innerW, 0xFFC9BD94);
        }
    }
    // endregion

    // region local servers
    private void renderLocalCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW,
                                 int lineY, int cardH, int mx, int my, int cycleW) {
        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, cardH, false);
        int x = cardX + INNER;
        int innerW = cardW - INNER * 2;
        int y = lineY + 8;
        // Cards still draw while the switch is off, just in dimmed colours; the click handlers
        // check analogMovementEnabled separately.
        boolean enabled = analogMovementEnabled;

        g.text(font, I18n.get("controlflex.other.analog_tab_local"), x, y, SECTION_TITLE);
        y += font.lineHeight + 8;
        // The offsets here (8 top, title + 8, row, 4, description) are the same terms
        // policyCardHeight sums, so changing one requires changing the other.
        y += drawPolicyRow(g, font, x, innerW, y, localPolicyIndex, PolicyCycleSlot.LOCAL, enabled, cycleW);
        y += 4;
        y += drawSub(g, font, I18n.get("controlflex.other.analog_local_desc"), x, y, innerW, enabled);
    }
    // endregion

    // region remote servers
    private void renderRemoteCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW,
                                  int lineY, int cardH, int mx, int my, int cycleW) {
        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, cardH, false);
        int x = cardX + INNER;
        int innerW = cardW - INNER * 2;
        int y = lineY + 8;
        boolean enabled = analogMovementEnabled;

        g.text(font, I18n.get("controlflex.other.analog_tab_remote"), x, y, SECTION_TITLE);
        y += font.lineHeight + 8;
        y += drawPolicyRow(g, font, x, innerW, y, remotePolicyIndex, PolicyCycleSlot.REMOTE, enabled, cycleW);
        y += 4;
        y += drawSub(g, font, I18n.get("controlflex.other.analog_remote_desc"), x, y, innerW, enabled);
        y += 2;
        y += drawSub(g, font, I18n.get("controlflex.other.whitelist_hint"), x, y, innerW, enabled);
        y += 6;

        // Resolved here for drawing; remoteCardHeight calls the same resolver for its own
        // measurement of this row.
        CurrentRemote current = resolveCurrentRemote();
        if (current.kind() != CurrentKind.NONE) {
            y += drawCurrentRow(g, font, x, innerW, y, current, enabled, mx, my);
            y += 6;
        }

        // The add row is drawn in both switch states; drawAddRow blurs the input when disabled.
        y += drawAddRow(g, font, x, innerW, y, enabled, mx, my);

        if (!addError.isEmpty()) {
            y += 2;
            y += drawWrapped(g, font, addError, x, y, innerW, 0xFFFF6666);
        }
        // Gap before the whitelist header, counted as the 10 in remoteCardHeight's 10 + lineHeight
        // + 4 term.
        y += 10;

        g.text(font, I18n.get("controlflex.other.whitelist_section"), x, y, SECTION_TITLE);
        y += font.lineHeight + 4;
        y += drawSub(g, font, I18n.get("controlflex.other.whitelist_match"), x, y, innerW, enabled);
        y += 4;

        AnalogServerWhitelist whitelist = ControlFlex.getAnalogWhitelist();
        // A missing whitelist is treated as empty, so the empty well is shown instead.
        List<AnalogServerWhitelist.Entry> entries = whitelist == null ? List.of() : whitelist.entries();
        if (entries.isEmpty()) {
            y += drawEmptyWell(g, font, x, innerW, y, enabled);
        } else {
            // The loop index is stored in each delete rect, so a later click removes the entry at
            // that position in entries().
            for (int i = 0; i < entries.size(); i++) {
                drawCompactEntry(g, font, x, innerW, y, entries.get(i), i, enabled, mx, my);
                y += COMPACT_ROW_H + ROW_GAP;
            }
        }
    }

    /** Standard policy row: a left label and a right-aligned cycle button. */
    private int drawPolicyRow(GuiGraphicsExtractor g, Font font, int x, int innerW, int y,
                              int policyIndex, PolicyCycleSlot slot, boolean enabled, int cycleW) {
        // The cycle widget is right-aligned to the inner edge. The label gets the remaining width
        // minus INNER, at least 8 px, and is cut to fit.
        int cycleRight = x + innerW;
        int cycleLeft = cycleRight - cycleW;
        int labelMax = Math.max(8, cycleLeft - x - INNER);
        String label = font.plainSubstrByWidth(I18n.get("controlflex.other.movement_policy"), labelMax);
        int labelColor = enabled ? 0xFFDDDDDD : HINT_COLOR;
        g.text(font, label, x, y + (CYCLE_ROW_H - font.lineHeight) / 2, labelColor);
        // Arrow top inside the row, stored per slot so handleCycleClick tests the same rectangle
        // that renderPolicyCycle fills.
        int btnY = y + (CYCLE_ROW_H - CYCLE_ARROW_H) / 2;
        // Both arrows share one Y. The previous arrow starts at the widget's left edge and the
        // next arrow ends at its right edge, the same positions renderPolicyCycle derives.
        switch (slot) {
            case LOCAL -> {
                localPrevX = cycleLeft;
                localNextX = cycleRight - CYCLE_ARROW_W;
                localPrevY = localNextY = btnY;
            }
            case REMOTE -> {
                remotePrevX = cycleLeft;
                remoteNextX = cycleRight - CYCLE_ARROW_W;
                remotePrevY = remoteNextY = btnY;
            }
            case DRIVE -> {
                drivePrevX = cycleLeft;
                driveNextX = cycleRight - CYCLE_ARROW_W;
                drivePrevY = driveNextY = btnY;
            }
            case RIDE -> {
                ridePrevX = cycleLeft;
                rideNextX = cycleRight - CYCLE_ARROW_W;
                ridePrevY = rideNextY = btnY;
            }
        }
        renderPolicyCycle(g, font, cycleLeft, cycleRight, y, policyIndex, enabled);
        return CYCLE_ROW_H;
    }

    /** Current remote server row. The add button appears only when the server can be added and is not listed yet. */
    private int drawCurrentRow(GuiGraphicsExtractor g, Font font, int x, int innerW, int y,
                               CurrentRemote current, boolean enabled, int mx, int my) {
        String subtitle = currentSubtitle(current);
        // The add button needs a parsed entry (REALM or ADDRESS), a server not yet listed and the
        // switch on, so UNPARSED rows never show it.
        boolean showAdd = enabled && current.entry() != null && !current.listed();
        String addLabel = I18n.get("controlflex.other.whitelist_add_current");
        int addW = showAdd ? actionButtonWidth(font, addLabel) : 0;
        // Text width shrinks by the button and a gap when the button shows, but never goes below
        // 40 px.
        int textMax = Math.max(40, innerW - (showAdd ? addW + INNER : 0));
        int subH = wrappedScaledHeight(font, subtitle, textMax);
        // Draw the CURRENT / display row first, then wrap the subtitle below it.
        int rowH = 6 + font.lineHeight + 3 + subH + 6;
        GuiHelper.fillEntryCard(g, x, y, innerW, rowH, false);

        int textX = x + 6;
        int titleY = y + 6;
        int badgeW = drawInlineBadge(g, font, I18n.get("controlflex.other.whitelist_current"), textX, titleY);
        int nameX = textX + badgeW + 6;
        int nameMax = Math.max(8, textMax - (nameX - textX));
        int nameColor = enabled ? 0xFFDDDDDD : HINT_COLOR;
        g.text(font, font.plainSubstrByWidth(current.display(), nameMax), nameX, titleY, nameColor);
        drawWrappedScaled(g, font, subtitle, textX, titleY + font.lineHeight + 3, textMax, HINT_COLOR);

        if (showAdd) {
            // The button is right-aligned 6 px inside the row and centred vertically. Its rect is
            // saved for handleWhitelistClick.
            addCurrentX = x + innerW - 6 - addW;
            addCurrentY = y + (rowH - BTN_H) / 2;
            addCurrentW = addW;
            drawActionButton(g, font, addLabel, addCurrentX, addCurrentY, addW, BTN_H, enabled, mx, my);
        }
        return rowH;
    }

    /** Add input + button row. The clear button sits inside the input. */
    private int drawAddRow(GuiGraphicsExtractor g, Font font, int x, int innerW, int y,
                           boolean enabled, int mx, int my) {
        String addLabel = I18n.get("controlflex.other.whitelist_add");
        // The add button is sized to its label and right-aligned, and the input takes the rest
        // minus INNER, at least 40 px. For a 260 px inner width and a 40 px button, the button
        // starts at x + 220 and the input is 212 px wide.
        addBtnW = actionButtonWidth(font, addLabel);
        addBtnX = x + innerW - addBtnW;
        addBtnY = y;
        inputX = x;
        inputY = y;
        inputW = Math.max(40, addBtnX - inputX - INNER);
        String clearLabel = I18n.get("controlflex.other.whitelist_clear");
        // The clear label is drawn at 0.85 scale like the field text, so its width is scaled and
        // rounded before padding is added. A 30 px label gives round(25.5) + 8 = 34 px.
        clearBtnW = Math.round(font.width(clearLabel) * 0.85F) + BTN_PAD_X;
        // Set again on each frame, so the hint follows the current language.
        addInput.setHint(I18n.get("controlflex.other.whitelist_address_hint"));
        // Drops focus while disabled, so typed keys are not captured by a field that cannot be
        // submitted.
        if (!enabled) addInput.blur();
        addInput.extractRenderState(g, font, inputX, inputY, inputW, BTN_H, clearLabel, clearBtnW, mx, my);
        drawActionButton(g, font, addLabel, addBtnX, addBtnY, addBtnW, BTN_H, enabled, mx, my);
        return BTN_H;
    }

    /** Compact whitelist row: small delete button on the right, name/address on the left. */
    private void drawCompactEntry(GuiGraphicsExtractor g, Font font, int x, int innerW, int y,
                                  AnalogServerWhitelist.Entry entry, int index, boolean enabled,
                                  int mx, int my) {
        // Hover highlight only while the switch is on; the flag only changes the row's card fill.
        boolean hovered = enabled && hit(x, y, innerW, COMPACT_ROW_H, mx, my);
        GuiHelper.fillEntryCard(g, x, y, innerW, COMPACT_ROW_H, hovered);

        int delX = x + innerW - 4 - SMALL_BTN_W;
        int delY = y + (COMPACT_ROW_H - SMALL_BTN_H) / 2;
        // Registered in both switch states; handleWhitelistClick returns early while the switch is
        // off.
        deleteRects.add(new int[]{delX, delY, SMALL_BTN_W, SMALL_BTN_H, index});
        drawSmallX(g, font, delX, delY, enabled, mx, my);

        int textX = x + 6;
        // The name area ends 6 px before the delete button, at least 8 px wide.
        int textMax = Math.max(8, delX - 6 - textX);
        int textY = y + (COMPACT_ROW_H - font.lineHeight) / 2;
        int nameColor = enabled ? 0xFFDDDDDD : HINT_COLOR;
        // Realm entries show a badge followed by the name, with a null name drawn as empty text.
        // Address entries format host and port through ServerAddressParser.display.
        if (entry.kind() == AnalogServerWhitelist.EntryKind.REALM) {
            int badgeW = drawInlineBadge(g, font, I18n.get("controlflex.other.whitelist_realm"), textX, textY);
            String name = entry.name() == null ? "" : entry.name();
            g.text(font, font.plainSubstrByWidth(name, Math.max(8, textMax - badgeW - 6)),
                    textX + badgeW + 6, textY, nameColor);
        } else {
            String display = ServerAddressParser.display(
                    new ServerAddressParser.ParsedAddress(entry.host(), entry.port()));
            g.text(font, font.plainSubstrByWidth(display, textMax), textX, textY, nameColor);
        }
    }

    /** Small "x" delete button. */
    private void drawSmallX(GuiGraphicsExtractor g, Font font, int x, int y, boolean enabled, int mx, int my) {
        boolean hover = enabled && hit(x, y, SMALL_BTN_W, SMALL_BTN_H, mx, my);
        int fill = hover ? 0xFF242428 : 0xFF1A1A1E;
        int border = enabled ? 0xFF333338 : 0xFF222226;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, SMALL_BTN_W, SMALL_BTN_H, 2, fill, border, 1);
        int color = enabled ? (hover ? 0xFFFFFFFF : 0xFFAAAAAA) : 0xFF444444;
        g.centeredText(font, "\u2715", x + SMALL_BTN_W / 2, y + (SMALL_BTN_H - font.lineHeight) / 2 + 1, color);
    }

    /** Empty whitelist well - 46px, centered smaller wrapped hint. */
    private int drawEmptyWell(GuiGraphicsExtractor g, Font font, int x, int innerW, int y, boolean enabled) {
        g.fill(x, y, x + innerW, y + EMPTY_WELL_H, EMPTY_WELL_BG);
        GuiHelper.drawRectBorder(g, x, y, innerW, EMPTY_WELL_H, 0xFF333338);
        String msg = I18n.get("controlflex.other.whitelist_empty");
        // The hint wraps 16 px in from each side of the well.
        int textMax = Math.max(8, innerW - 32);
        int textH = wrappedScaledHeight(font, msg, textMax);
        // Centres the wrapped block vertically. With a 46 px well and two scaled 7 px lines, the
        // text starts at y + 16.
        int textY = y + (EMPTY_WELL_H - textH) / 2;
        int color = enabled ? 0xCC666688 : SUB_COLOR_OFF;
        drawWrappedScaledCentered(g, font, msg, x, textY, innerW, textMax, color);
        return EMPTY_WELL_H;
    }

    /** Action button for "Add" / "Add current". */
    private void drawActionButton(GuiGraphicsExtractor g, Font font, String label, int x, int y,
                                  int w, int h, boolean enabled, int mx, int my) {
        boolean hover = enabled && hit(x, y, w, h, mx, my);
        // Dark fill when disabled, a lighter fill on hover, default otherwise. Hover requires the
        // switch on, so disabled buttons never light up.
        int fill = !enabled ? BTN_FILL_OFF : (hover ? BTN_FILL_HOVER : BTN_FILL);
        int border = enabled ? BTN_BORDER : BTN_BORDER_OFF;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, fill, border, 1);
        int color = enabled ? BTN_TEXT : BTN_TEXT_OFF;
        int tw = font.width(label);
        // The label is centred horizontally by its width; the vertical offset uses BTN_GLYPH_H
        // rather than font.lineHeight.
        g.text(font, label, x + (w - tw) / 2, y + (h - BTN_GLYPH_H) / 2 + 1, color);
    }

    /** Width derived from font.width(label) plus horizontal padding. */
    private static int actionButtonWidth(Font font, String label) {
        // For example, a 20 px label gives a 36 px button.
        return font.width(label) + BTN_PAD_X * 2;
    }

    /** Small inline badge tag - status, not a click button; text is top-aligned at y, bg is centered on the line. */
    private int drawInlineBadge(GuiGraphicsExtractor g, Font font, String tag, int x, int y) {
        int tw = font.width(tag);
        int badgeW = tw + 6;
        int badgeH = font.lineHeight + 1;
        // The background is one pixel taller than a line, and the offset (lineHeight - (lineHeight
        // + 1)) / 2 = -1 / 2 truncates to 0. So the background starts at y and extends one pixel
        // below the text line.
        int badgeY = y + (font.lineHeight - badgeH) / 2;
        GuiHelper.drawRoundedFillWithBorder(g, x, badgeY, badgeW, badgeH, 2, BADGE_FILL, BADGE_BORDER, 1);
        g.text(font, tag, x + 3, y, BADGE_TEXT);
        return badgeW;
    }

    /** Three-part cycle widget: arrows are 14x12, the gap is 4, CYCLE_ROW_H is 16. */
    private void renderPolicyCycle(GuiGraphicsExtractor g, Font font, int cycleLeft, int cycleRight,
                                   int rowY, int index, boolean enabled) {
        int btnY = rowY + (CYCLE_ROW_H - CYCLE_ARROW_H) / 2;
        int prevX = cycleLeft;
        int nextX = cycleRight - CYCLE_ARROW_W;
        // The name area lies between the arrows with 4 px gaps on each side, at least 8 px wide,
        // and the value label is centred within it.
        int nameX = prevX + CYCLE_ARROW_W + 4;
        int nameW = Math.max(8, nextX - nameX - 4);
        int btnBg = enabled ? 0xFF444444 : 0xFF2A2A2A;
        int arrowColor = enabled ? 0xFFCCCCCC : 0xFF666666;
        int valueColor = enabled ? 0xFFFFFFFF : HINT_COLOR;

        g.fill(prevX, btnY, prevX + CYCLE_ARROW_W, btnY + CYCLE_ARROW_H, btnBg);
        g.text(font, "<", prevX + 3, btnY + (CYCLE_ARROW_H - font.lineHeight) / 2, arrowColor);

        // index comes from the policy index fields, which loadFromConfig and the cycle arithmetic
        // keep at 0 or 1.
        String policyName = I18n.get(POLICY_I18N[index]);
        int textW = font.width(policyName);
        g.text(font, policyName, nameX + (nameW - textW) / 2,
                btnY + (CYCLE_ARROW_H - font.lineHeight) / 2, valueColor);

        g.fill(nextX, btnY, nextX + CYCLE_ARROW_W, btnY + CYCLE_ARROW_H, btnBg);
        g.text(font, ">", nextX + 3, btnY + (CYCLE_ARROW_H - font.lineHeight) / 2, arrowColor);
    }

    private int policyCycleWidth(Font font) {
        int maxLabel = 0;
        for (String key : POLICY_I18N) maxLabel = Math.max(maxLabel, font.width(I18n.get(key)));
        // Widest label plus BTN_PAD_X on both sides, plus two arrows and two 4 px gaps. With 50 px
        // labels: 14 + 4 + 50 + 16 + 4 + 14 = 102 px.
        return CYCLE_ARROW_W + 4 + maxLabel + BTN_PAD_X * 2 + 4 + CYCLE_ARROW_W;
    }

    /** Measured card heights, used by renderContent to lay out the current frame. */
    private int switchCardHeight(Font font, int cardW) {
        int descMaxW = Math.max(20, cardW - INNER * 2 - SWITCH_W - TRAILING_PAD);
        int descH = wrappedScaledHeight(font, I18n.get("controlflex.other.analog_movement_desc"), descMaxW);
        int block = font.lineHeight + 2 + descH;
        // The card is tall enough for the taller of two things: the switch with INNER above and
        // below (34 px), or the text block with INNER padding.
        int h = Math.max(SWITCH_H + INNER * 2, INNER + block + INNER);
        // Mirrors the warning block in renderAnalogSwitchCard: a 12 px gap, the title line plus 4,
        // the optional chip row, then the unscaled wrapped action text with at least one line.
        if (conflictResult.showWarning()) {
            int innerW = cardW - INNER * 2;
            int lines = Math.max(1, LockChrome.wrapPlain(
                    I18n.get("controlflex.other.analog_conflict_action"), Math.max(1, innerW), font::width).size());
            h += 12 + font.lineHeight + 4
                    + (conflictResult.installedMods().isEmpty() ? 0 : BTN_H + 2 + 6)
                    + lines * font.lineHeight;
        }
        return h;
    }

    private int policyCardHeight(Font font, int cardW, String descKey) {
        int innerW = cardW - INNER * 2;
        // Sum of 8 top, title line, 8, policy row, 4, scaled description and 8 bottom. Local,
        // drive and ride cards use it with their own description key.
        return 8 + font.lineHeight + 8 + CYCLE_ROW_H + 4
                + wrappedScaledHeight(font, I18n.get(descKey), innerW) + 8;
    }

    private int localCardHeight(Font font, int cardW) {
        return policyCardHeight(font, cardW, "controlflex.other.analog_local_desc");
    }

    private int remoteCardHeight(Font font, int cardW) {
        int innerW = cardW - INNER * 2;
        // Same opening terms as policyCardHeight, followed by the remote-specific parts in the
        // order renderRemoteCard draws them.
        int h = 8 + font.lineHeight + 8 + CYCLE_ROW_H + 4;
        h += wrappedScaledHeight(font, I18n.get("controlflex.other.analog_remote_desc"), innerW) + 2;
        h += wrappedScaledHeight(font, I18n.get("controlflex.other.whitelist_hint"), innerW) + 6;
        CurrentRemote current = resolveCurrentRemote();
        if (current.kind() != CurrentKind.NONE) {
            boolean showAdd = analogMovementEnabled && current.entry() != null && !current.listed();
            int addW = showAdd ? actionButtonWidth(font, I18n.get("controlflex.other.whitelist_add_current")) : 0;
            int textMax = Math.max(40, innerW - (showAdd ? addW + INNER : 0));
            int subH = wrappedScaledHeight(font, currentSubtitle(current), textMax);
            // The CURRENT row height plus the 6 px gap that renderRemoteCard adds after it.
            h += 6 + font.lineHeight + 3 + subH + 6 + 6;
        }
        h += BTN_H; // add row
        // addError is drawn unscaled, so it is measured with wrappedHeight rather than the scaled
        // variant.
        if (!addError.isEmpty()) h += 2 + wrappedHeight(font, addError, innerW);
        h += 10 + font.lineHeight + 4;
        h += wrappedScaledHeight(font, I18n.get("controlflex.other.whitelist_match"), innerW) + 4;
        AnalogServerWhitelist whitelist = ControlFlex.getAnalogWhitelist();
        int rows = whitelist == null ? 0 : whitelist.entries().size();
        if (rows == 0) {
            h += EMPTY_WELL_H;
        } else {
            // For example, three entries take 3 * 22 + 2 * 2 = 70 px.
            h += rows * COMPACT_ROW_H + Math.max(0, rows - 1) * ROW_GAP;
        }
        // Adds the 8 px bottom padding that the draw path leaves below the last row.
        return h + 8;
    }
    // endregion

    // region drive + mount
    private void renderDriveCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW,
                                 int lineY, int cardH, int mx, int my, int cycleW) {
        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, cardH, false);
        int x = cardX + INNER;
        int innerW = cardW - INNER * 2;
        int y = lineY + 8;
        boolean enabled = analogMovementEnabled;

        g.text(font, I18n.get("controlflex.other.driving_vehicle_title"), x, y, SECTION_TITLE);
        y += font.lineHeight + 8;
        y += drawPolicyRow(g, font, x, innerW, y, drivePolicyIndex, PolicyCycleSlot.DRIVE, enabled, cycleW);
        y += 4;
        // The returned height is unused because nothing follows the description; the card's height
        // comes from policyCardHeight.
        drawSub(g, font, I18n.get("controlflex.other.driving_vehicle_desc"), x, y, innerW, enabled);
    }

    private void renderRideCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW,
                                int lineY, int cardH, int mx, int my, int cycleW) {
        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, cardH, false);
        int x = cardX + INNER;
        int innerW = cardW - INNER * 2;
        int y = lineY + 8;
        boolean enabled = analogMovementEnabled;

        g.text(font, I18n.get("controlflex.other.driving_mount_title"), x, y, SECTION_TITLE);
        y += font.lineHeight + 8;
        y += drawPolicyRow(g, font, x, innerW, y, ridePolicyIndex, PolicyCycleSlot.RIDE, enabled, cycleW);
        y += 4;
        drawSub(g, font, I18n.get("controlflex.other.driving_mount_desc"), x, y, innerW, enabled);
    }
    // endregion

    // region shared UI primitives

    /** Resolve the current remote server: the realm name if present, otherwise the parsed host:port. */
    private CurrentRemote resolveCurrentRemote() {
        // Returns NONE unless the policy cache exists and its current result is REMOTE, so local
        // connections hide the CURRENT row.
        ConnectionPolicyCache cache = ControlFlex.getMovementPolicyCache();
        if (cache == null) return CurrentRemote.none();
        ConnectionIdentity.Result r = cache.currentResult();
        if (r == null || r.kind() != ConnectionKind.REMOTE) return CurrentRemote.none();
        AnalogServerWhitelist whitelist = ControlFlex.getAnalogWhitelist();
        // A non-empty realm name takes priority over host and port. The realm entry carries no
        // host and port 0, and listed uses the whitelist's duplicate rule.
        if (r.realmName() != null && !r.realmName().isEmpty()) {
            AnalogServerWhitelist.Entry entry = new AnalogServerWhitelist.Entry(
                    AnalogServerWhitelist.EntryKind.REALM, null, 0, r.realmName());
            boolean listed = whitelist != null && whitelist.isDuplicate(entry);
            return new CurrentRemote(CurrentKind.REALM, r.realmName(), entry, listed);
        }
        // Both host and port must be known to build an addable address entry.
        if (r.host() != null && r.port() != null) {
            AnalogServerWhitelist.Entry entry = new AnalogServerWhitelist.Entry(
                    AnalogServerWhitelist.EntryKind.ADDRESS, r.host(), r.port(), null);
            boolean listed = whitelist != null && whitelist.isDuplicate(entry);
            String display = ServerAddressParser.display(
                    new ServerAddressParser.ParsedAddress(r.host(), r.port()));
            return new CurrentRemote(CurrentKind.ADDRESS, display, entry, listed);
        }
        // Otherwise the raw identity string is shown with no addable entry. A leading "addr:" tag
        // is stripped for display, and a null identity shows as empty.
        String display = r.identity() == null ? "" : r.identity();
        if (display.startsWith("addr:")) display = display.substring("addr:".length());
        return new CurrentRemote(CurrentKind.UNPARSED, display, null, false);
    }

    private static String currentSubtitle(CurrentRemote current) {
        // An already listed server shows the duplicate text whatever its kind. ADDRESS falls to
        // the default hint, and NONE is not passed here because both callers check the kind first.
        if (current.listed()) return I18n.get("controlflex.other.whitelist_duplicate");
        return switch (current.kind()) {
            case REALM -> I18n.get("controlflex.other.whitelist_add_realm_hint");
            case UNPARSED -> I18n.get("controlflex.other.whitelist_unparsed");
            default -> I18n.get("controlflex.other.whitelist_add_current_hint");
        };
    }

    /** Hint text at 0.8 scale, dimmed when the global switch is off. */
    private int drawSub(GuiGraphicsExtractor g, Font font, String text, int x, int y, int maxW, boolean enabled) {
        // Returns the drawn height, so callers can advance y by it.
        int color = enabled ? 0xFF666688 : SUB_COLOR_OFF;
        return drawWrappedScaled(g, font, text, x, y, maxW, color);
    }

    /** Unscaled wrapped text height. */
    private int wrappedHeight(Font font, String text, int maxW) {
        // At least one line is counted, so empty text still reserves one line height.
        List<String> lines = LockChrome.wrapPlain(text, Math.max(1, maxW), font::width);
        return Math.max(1, lines.size()) * font.lineHeight;
    }

    /** Scaled measurement using the same 0.8 scale as drawWrappedScaled. */
    private int wrappedScaledHeight(Font font, String text, int maxW) {
        float scale = 0.8f;
        // The wrap width is widened by 1 / 0.8 because lines are measured in unscaled font units
        // and then drawn shrunk. For maxW 100 that is floor(125) = 125. With a lineHeight of 9,
        // each line counts round(7.2) = 7 px.
        int logical = Math.max(1, (int) Math.floor(maxW / scale));
        int lines = Math.max(1, LockChrome.wrapPlain(text, logical, font::width).size());
        return lines * Math.max(1, Math.round(font.lineHeight * scale));
    }

    private int drawWrapped(GuiGraphicsExtractor g, Font font, String text, int x, int y, int maxW, int color) {
        List<String> lines = LockChrome.wrapPlain(text, Math.max(1, maxW), font::width);
        int yy = y;
        for (String line : lines) {
            g.text(font, line, x, yy, color);
            yy += font.lineHeight;
        }
        return yy - y;
    }

    /** drawWrapped, but at scale 0.8. Used for the card descriptions. */
    private int drawWrappedScaled(GuiGraphicsExtractor g, Font font, String text, int x, int y, int maxW, int color) {
        float scale = 0.8f;
        // Uses the same scale, width rule and line height as wrappedScaledHeight, so measured card
        // heights match what is drawn.
        int logical = Math.max(1, (int) Math.floor(maxW / scale));
        List<String> lines = LockChrome.wrapPlain(text, logical, font::width);
        int lineH = Math.max(1, Math.round(font.lineHeight * scale));
        int yy = y;
        for (String line : lines) {
            // Each line gets its own push, translate, scale and pop, so the scale applies only to
            // that line and the caller's transform is restored afterwards.
            g.pose().pushMatrix();
            g.pose().translate(x, yy);
            g.pose().scale(scale, scale);
            g.text(font, line, 0, 0, color);
            g.pose().popMatrix();
            yy += lineH;
        }
        return yy - y;
    }

    /** Horizontally centered variant of drawWrappedScaled, for the empty well text. */
    private int drawWrappedScaledCentered(GuiGraphicsExtractor g, Font font, String text, int x, int y,
                                          int boxW, int maxW, int color) {
        float scale = 0.8f;
        int logical = Math.max(1, (int) Math.floor(maxW / scale));
        List<String> lines = LockChrome.wrapPlain(text, logical, font::width);
        int lineH = Math.max(1, Math.round(font.lineHeight * scale));
        int yy = y;
        for (String line : lines) {
            int tw = Math.round(font.width(line) * scale);
            int tx = x + (boxW - tw) / 2;
            g.pose().pushMatrix();
            g.pose().translate(tx, yy);
            g.pose().scale(scale, scale);
            g.text(font, line, 0, 0, color);
            g.pose().popMatrix();
            yy += lineH;
        }
        return yy - y;
    }

    private static boolean hit(int x, int y, int w, int h, double mx, double my) {
        // Half-open test: the left and top edges count as hits, but the right and bottom edges do
        // not, so adjacent rects never share a pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
    // endregion

    // region input
    @Override
    protected boolean onClickContent(double sx, double sy, int button) {
        if (button != 1) return false;

        // The global switch is tested before any card control.
        if (analogSwitchWidget.mouseClicked(new MouseButtonEvent(sx, sy,
                new MouseButtonInfo(button, 0)), false)) return true;

        // Cycle arrows are tested before the whitelist controls. Both handlers return false at
        // once while the switch is off, leaving only the switch clickable.
        if (handleCycleClick(sx, sy)) return true;
        if (handleWhitelistClick(sx, sy)) return true;

        // Focus or blur the address field.
        if (analogMovementEnabled && inputX >= 0) {
            // Positions come from the last drawn frame, and inputX stays -1 until drawAddRow has
            // run. The field's result is ignored, so this path still returns false.
            addInput.mouseClicked(sx, sy, inputX, inputY, inputW, BTN_H, clearBtnW);
        }
        return false;
    }

    /** Cycle button click (only reachable while the global switch is on). */
    private boolean handleCycleClick(double sx, double sy) {
        if (!analogMovementEnabled) return false;
        // Rows are matched by the arrow's Y band first, then by which arrow's X range contains the
        // click. Clicks on the label between the arrows fall through.
        if (localPrevY >= 0 && sy >= localPrevY && sy < localPrevY + CYCLE_ARROW_H) {
            if (sx >= localPrevX && sx < localPrevX + CYCLE_ARROW_W) { cycleLocal(-1); return true; }
            if (sx >= localNextX && sx < localNextX + CYCLE_ARROW_W) { cycleLocal(1); return true; }
        }
        if (remotePrevY >= 0 && sy >= remotePrevY && sy < remotePrevY + CYCLE_ARROW_H) {
            if (sx >= remotePrevX && sx < remotePrevX + CYCLE_ARROW_W) { cycleRemote(-1); return true; }
            if (sx >= remoteNextX && sx < remoteNextX + CYCLE_ARROW_W) { cycleRemote(1); return true; }
        }
        if (drivePrevY >= 0 && sy >= drivePrevY && sy < drivePrevY + CYCLE_ARROW_H) {
            if (sx >= drivePrevX && sx < drivePrevX + CYCLE_ARROW_W) { cycleDrive(-1); return true; }
            if (sx >= driveNextX && sx < driveNextX + CYCLE_ARROW_W) { cycleDrive(1); return true; }
        }
        if (ridePrevY >= 0 && sy >= ridePrevY && sy < ridePrevY + CYCLE_ARROW_H) {
            if (sx >= ridePrevX && sx < ridePrevX + CYCLE_ARROW_W) { cycleRide(-1); return true; }
            if (sx >= rideNextX && sx < rideNextX + CYCLE_ARROW_W) { cycleRide(1); return true; }
        }
        return false;
    }

    /** Click handling for the whitelist controls; disabled when the switch is off. */
    private boolean handleWhitelistClick(double sx, double sy) {
        if (!analogMovementEnabled) return false;

        // Delete buttons are tested first, in entry order, and the first rect that contains the
        // click wins.
        for (int[] r : deleteRects) {
            if (hit(r[0], r[1], r[2], r[3], sx, sy)) { deleteEntry(r[4]); return true; }
        }
        // addCurrentX is -1 when the button was hidden in the last frame, which skips this test.
        if (addCurrentX >= 0 && hit(addCurrentX, addCurrentY, addCurrentW, BTN_H, sx, sy)) {
            addCurrent();
            return true;
        }
        if (addBtnX >= 0 && hit(addBtnX, addBtnY, addBtnW, BTN_H, sx, sy)) {
            addFromInput();
            return true;
        }
        return false;
    }

    // endregion

    // region whitelist model actions
    private void deleteEntry(int index) {
        AnalogServerWhitelist whitelist = ControlFlex.getAnalogWhitelist();
        if (whitelist == null) return;
        List<AnalogServerWhitelist.Entry> entries = whitelist.entries();
        // Guards against an index from a frame drawn before the list changed.
        if (index < 0 || index >= entries.size()) return;
        // Removes by entry value taken from the current list. A false result is logged and shown
        // as a failed save, and the cache is left as it was.
        if (!whitelist.remove(entries.get(index))) {
            ControlFlexLogger.logWarning("[AnalogWhitelist] delete save failed");
            addError = I18n.get("controlflex.other.whitelist_save_failed");
            return;
        }
        addError = "";
        // Invalidated so the next movement policy decision sees the changed list.
        ControlFlex.invalidateMovementPolicyCache();
    }

    /** Add the current server from the CURRENT row. */
    private void addCurrent() {
        CurrentRemote current = resolveCurrentRemote();
        // Re-resolved at click time instead of reusing the drawn row. An UNPARSED or ended
        // connection has no entry, so nothing happens.
        if (current.entry() == null) return;
        commitEntry(current.entry(), false);
    }

    /** Add the address typed into the input box. */
    private void addFromInput() {
        // Blank input does nothing and sets no error.
        String text = addInput.getText().trim();
        if (text.isEmpty()) return;
        AnalogServerWhitelist whitelist = ControlFlex.getAnalogWhitelist();
        if (whitelist == null) {
            addError = I18n.get("controlflex.other.whitelist_save_failed");
            return;
        }
        // A null parse marks the field invalid and shows the invalid message, leaving the typed
        // text for editing.
        ServerAddressParser.ParsedAddress a = ServerAddressParser.parse(text);
        if (a == null) {
            addInput.setInvalid(true);
            addError = I18n.get("controlflex.other.whitelist_invalid");
            return;
        }
        // Typed text always becomes an ADDRESS entry; realm entries come only from the CURRENT
        // row.
        AnalogServerWhitelist.Entry entry = new AnalogServerWhitelist.Entry(
                AnalogServerWhitelist.EntryKind.ADDRESS, a.host(), a.port(), null);
        commitEntry(entry, true);
    }

    /** Shared commit path for the CURRENT row and the input box. */
    private void commitEntry(AnalogServerWhitelist.Entry entry, boolean fromInput) {
        AnalogServerWhitelist whitelist = ControlFlex.getAnalogWhitelist();
        if (whitelist == null) {
            addError = I18n.get("controlflex.other.whitelist_save_failed");
            return;
        }
        // Duplicates are rejected before add. Only the input box is marked invalid, since the
        // CURRENT row has no field to mark.
        if (whitelist.isDuplicate(entry)) {
            addError = I18n.get("controlflex.other.whitelist_duplicate");
            if (fromInput) addInput.setInvalid(true);
            return;
        }
        // add returning false is reported as a failed save, and the input text is kept.
        if (!whitelist.add(entry)) {
            addError = I18n.get("controlflex.other.whitelist_save_failed");
            return;
        }
        addError = "";
        // On success the error and the invalid mark are cleared. The text is cleared only when the
        // entry came from the input, so a half-typed address survives an add-current click.
        addInput.setInvalid(false);
        if (fromInput) addInput.setText("");
        ControlFlex.invalidateMovementPolicyCache();
    }
    // endregion

    // region toggle actions
    private void toggleAnalogMovement() {
        analogMovementEnabled = !analogMovementEnabled;
        analogSwitchWidget.setOn(analogMovementEnabled);
        // Blurs when switching off, so the field stops capturing keys while its row is disabled.
        if (!analogMovementEnabled) addInput.blur();
        TemplateManager templateManager = ControlFlex.getTemplateManager();
        // The field and widget change even without a TemplateManager, but then nothing is saved
        // and the cache is not invalidated.
        if (templateManager != null) {
            templateManager.saveClientConfigField("movement", "analogEnabled", analogMovementEnabled);
            ControlFlex.invalidateMovementPolicyCache();
        }
    }

    /**
     * Selects which set of arrow coordinates drawPolicyRow writes.
     */
    private enum PolicyCycleSlot { LOCAL, REMOTE, DRIVE, RIDE }

    private void cycleLocal(int delta) {
        // Adding POLICIES.length before the modulo keeps the index non-negative: from 0 with delta
        // -1, (0 - 1 + 2) % 2 = 1. With two policies, both arrows toggle between them.
        localPolicyIndex = (localPolicyIndex + delta + POLICIES.length) % POLICIES.length;
        localPolicy = POLICIES[localPolicyIndex];
        TemplateManager templateManager = ControlFlex.getTemplateManager();
        if (templateManager != null) {
            templateManager.saveClientConfigField("movement", "localPolicy", localPolicy);
            ControlFlex.invalidateMovementPolicyCache();
        }
    }

    private void cycleRemote(int delta) {
        // Same wrap arithmetic as cycleLocal, saved under "remotePolicy"; the cache is invalidated
        // only when a TemplateManager exists.
        remotePolicyIndex = (remotePolicyIndex + delta + POLICIES.length) % POLICIES.length;
        remotePolicy = POLICIES[remotePolicyIndex];
        TemplateManager templateManager = ControlFlex.getTemplateManager();
        if (templateManager != null) {
            templateManager.saveClientConfigField("movement", "remotePolicy", remotePolicy);
            ControlFlex.invalidateMovementPolicyCache();
        }
    }

    private void cycleDrive(int delta) {
        // Same wrap arithmetic as cycleLocal, saved under "drivePolicy".
        drivePolicyIndex = (drivePolicyIndex + delta + POLICIES.length) % POLICIES.length;
        drivePolicy = POLICIES[drivePolicyIndex];
        TemplateManager templateManager = ControlFlex.getTemplateManager();
        if (templateManager != null) {
            templateManager.saveClientConfigField("movement", "drivePolicy", drivePolicy);
            ControlFlex.invalidateMovementPolicyCache();
        }
    }

    private void cycleRide(int delta) {
        // Same wrap arithmetic as cycleLocal, saved under "ridePolicy".
        ridePolicyIndex = (ridePolicyIndex + delta + POLICIES.length) % POLICIES.length;
        ridePolicy = POLICIES[ridePolicyIndex];
        TemplateManager templateManager = ControlFlex.getTemplateManager();
        if (templateManager != null) {
            templateManager.saveClientConfigField("movement", "ridePolicy", ridePolicy);
            ControlFlex.invalidateMovementPolicyCache();
        }
    }
    // endregion

    // region native scroll

    @Override
    protected boolean onScrollContent(double sx, double sy, double delta) {
        // Each wheel unit moves 10 px, and a positive delta lowers scrollY toward the top. The
        // result is clamped to 0 through contentHeight - contentH, and every scroll is reported as
        // handled.
        scrollY = clampScrollValue(scrollY - (int) (delta * 10));
        return true;
    }

    /** Scroll track for the mouse wheel. No drag state is required. */
    @Override
    protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // The track is drawn only when the content is taller than the visible area, which uses the
        // contentHeight measured in the last renderContent.
        int max = Math.max(0, contentHeight - contentH);
        if (max <= 0) return;
        int trackX = contentX + contentW - SCROLLBAR_W - 2;
        g.fill(trackX, contentY, trackX + SCROLLBAR_W, contentY + contentH, 0xFF1E1E1E);
        // The thumb is proportional to the visible fraction, at least 12 px. Example: contentH 200
        // and contentHeight 300 give max 100 and a thumb of 40000 / 300 = 133 px.
        int thumbH = Math.max(12, contentH * contentH / Math.max(contentH + max, 1));
        // Continuing the example, scrollY 50 puts the thumb 50 * 67 / 100 = 33 px down the track.
        // The product is computed as long, so it cannot overflow int.
        int thumbY = contentY + (int) ((long) scrollY * (contentH - thumbH) / max);
        g.fill(trackX, thumbY, trackX + SCROLLBAR_W, thumbY + thumbH, 0xFF666666);
    }

    private void clampScroll() { scrollY = clampScrollValue(scrollY); }

    private int clampScrollValue(int v) {
        // The maximum is zero when the content fits, which pins scrollY to 0.
        int max = Math.max(0, contentHeight - contentH);
        return Math.max(0, Math.min(v, max));
    }

    // endregion

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys are intercepted only while the field is focused; otherwise they go straight to the
        // base class.
        if (addInput.isFocused()) {
            // Escape
            if (event.key() == InputConstants.KEY_ESCAPE) {
                addInput.blur();
                return true;
            }
            // Return or keypad enter
            if (event.key() == 40 || event.key() == 88) {
                // Enter submits only while the switch is on, but the key is consumed in either
                // case.
                if (analogMovementEnabled) addFromInput();
                return true;
            }
            // Any key the field accepts clears the invalid mark and the error, so stale feedback
            // disappears while editing.
            if (addInput.keyPressed(event.key())) {
                addInput.setInvalid(false);
                addError = "";
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // No focus check is made here, so the outcome rests on addInput.charTyped's result. An
        // accepted character clears the error state just as an accepted key does.
        if (addInput.charTyped((char) event.codepoint())) {
            addInput.setInvalid(false);
            addError = "";
            return true;
        }
        return super.charTyped(event);
    }
}
