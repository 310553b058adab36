/*
 * Shows a modal popup that lists recently seen screens or overlays from ScreenHistory, lets the
 * user tick the ones not yet adapted for the host's mod, and writes them as adaptation entries
 * through CompatWriter. It can also scan mod jars to attribute history entries that have no owning
 * mod yet. render lays the popup out each frame and records the on-screen row rectangles.
 * mouseClicked lays it out again and hit-tests against the rectangles from the last render.
 * Scanner callbacks update the progress fields and rebuild the rows, so open must run before
 * render or clicks have anything to act on.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.compat.CompatWriter;
import com.peldeto.controlflex.compat.ModCatalog;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.ModJarScanner;
import com.peldeto.controlflex.compat.ScreenHistory;
import com.peldeto.controlflex.gui.tip.TipTooltip;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.platform.services.ModDetails;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * 添加适配弹窗：从最近界面列表批量创建适配条目。
 */
public class AddAdaptationPopup {

    private static final int MODAL_BORDER = 1;
    private static final int MODAL_INNER_W = 360;
    private static final int MODAL_INNER_H = 252;
    private static final int PAD = 8;
    /**
     * Tall enough for two text lines, drawn at offsets 4 and 16 inside the row.
     */
    private static final int ROW_H = 32;
    private static final int FOOTER_H = 26;
    private static final int BTN_W = 48;
    private static final int BTN_H = 16;
    private static final int BTN_GAP = 6;
    private static final int BTN_ROW_BG = 0xFF2A2A2A;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int INTRO_COLOR = 0xFFAAAAAA;
    private static final int EMPTY_HINT_COLOR = 0xFFCCCCCC;
    private static final int ROW_LABEL_GAP = 17;
    private static final int SCAN_BAR_H = 4;
    /**
     * How long a scan status message stays visible after showScanStatus.
     */
    private static final long SCAN_STATUS_MS = 2500L;
    /**
     * Caps how many history entries refreshRows puts into rows, not how many fit on screen; the
     * rest are reached by scrolling.
     */
    private static final int MAX_VISIBLE_ROWS = 50;

    private final Host host;

    private boolean open;
    private ScreenHistory.Kind popupKind = ScreenHistory.Kind.SCREEN;
    /**
     * When true, rows keeps only entries whose modId equals the host's mod id, so unattributed
     * entries disappear.
     */
    private boolean filterCurrentModOnly = true;
    private int scrollY;
    private int maxScrollY;
    /**
     * Guards the create action against running twice; it is reset in a finally block.
     */
    private boolean creating;

    /**
     * Indices into rows, not entries, so refreshRows must clear it whenever rows is rebuilt.
     */
    private final Set<Integer> selected = new HashSet<>();
    /**
     * Each array is {x, y, width, height, rowIndex} for a row drawn in the last render; only
     * visible rows are added.
     */
    private final List<int[]> rowRects = new ArrayList<>();
    private final List<ScreenHistory.HistoryEntry> rows = new ArrayList<>();

    /**
     * Button and checkbox positions stay -1 until layoutModal runs, which render and mouseClicked
     * both call before using them.
     */
    private int createBtnX = -1;
    private int createBtnY = -1;
    private int scanBtnX = -1;
    private int cancelBtnX = -1;
    private int filterCheckX = -1;
    private int filterCheckY = -1;

    private final ModJarScanner scanner = new ModJarScanner();
    private final TipTooltip tipTooltip = new TipTooltip();

    /**
     * -1 means no progress is known; while a scan runs, the scan button shows the short "scanning"
     * label instead of a percentage.
     */
    private float scanProgress = -1f;
    private boolean scanUiActive;
    private String scanCurrentClass = "";
    private String scanStatusMessage;
    private long scanStatusUntilMs;

    /**
     * Screen and overlay keys already adapted for the current mod, reloaded from ModCompatManager
     * in refreshRows.
     */
    private final Set<String> adaptedScreens = new HashSet<>();
    private final Set<String> adaptedOverlays = new HashSet<>();

    private int modalOuterX;
    private int modalOuterY;
    private int listTop;
    private int listH;

    public interface Host {
        String getModId();
        int getScreenWidth();
        int getScreenHeight();
        void enableScaledScissor(GuiGraphicsExtractor g, int x, int y, int width, int height);
    }

    public AddAdaptationPopup(Host host) {
        this.host = host;
    }

    public boolean isOpen() {
        return open;
    }

    public void open(ScreenHistory.Kind kind) {
        this.popupKind = kind;
        // The filter is switched back on at each open; rows are built before the open flag is set,
        // and a scan may start right away.
        this.filterCurrentModOnly = true;
        refreshRows();
        this.open = true;
        maybeAutoScan();
    }

    /** 弹窗开启时，若存在待归属条目则自动启动扫描。 */
    private void maybeAutoScan() {
        // Starts at most one scan, on the first entry of this popup's kind that needs attribution;
        // startScan then collects every such entry itself.
        for (ScreenHistory.HistoryEntry e : ScreenHistory.getInstance().entries()) {
            if (e.kind() == popupKind && ScreenHistory.needsAttribution(e.attribution())) {
                startScan();
                return;
            }
        }
    }

    private void refreshRows() {
        rows.clear();
        // Selection and scroll are reset because the old indices and offsets no longer match the
        // rebuilt list.
        selected.clear();
        scrollY = 0;
        maxScrollY = 0;
        adaptedScreens.clear();
        adaptedOverlays.clear();
        String currentMod = host.getModId();
        ModCompatManager mcm = ModCompatManager.getInstance();
        adaptedScreens.addAll(mcm.getAdaptedScreenKeys(currentMod));
        adaptedOverlays.addAll(mcm.getAdaptedOverlayKeys(currentMod));

        for (ScreenHistory.HistoryEntry e : ScreenHistory.getInstance().entries()) {
            if (e.kind() != popupKind) continue;
            if (filterCurrentModOnly && !currentMod.equals(e.modId())) continue;
            rows.add(e);
            // Stops after MAX_VISIBLE_ROWS matching entries, keeping ScreenHistory's order.
            if (rows.size() >= MAX_VISIBLE_ROWS) break;
        }
    }

    public void close() {
        open = false;
        // Closing also stops a running scan and hides its progress bar.
        scanner.cancel();
        clearScanUi();
    }

    private void clearScanUi() {
        scanUiActive = false;
        scanProgress = -1f;
        scanCurrentClass = "";
    }

    private void showScanStatus(String message) {
        scanStatusMessage = message;
        // For example, a message set at time t is shown until t + 2500 ms, checked by
        // scanStatusVisible.
        scanStatusUntilMs = System.currentTimeMillis() + SCAN_STATUS_MS;
    }

    private boolean scanBarVisible() {
        return scanner.isRunning() || scanUiActive;
    }

    private boolean scanStatusVisible() {
        return scanStatusMessage != null && System.currentTimeMillis() < scanStatusUntilMs;
    }

    /**
     * Centres the popup and derives every control position from the constants. With a 480×270
     * screen, the outer box is 362×254 at (59, 8). footerTop is innerY + 226. The create button
     * sits at innerX + 304, scan at innerX + 250 and cancel at innerX + 196, right-aligned with 6
     * px gaps.
     */
    private void layoutModal(int screenW, int screenH) {
        int outerW = MODAL_INNER_W + MODAL_BORDER * 2;
        int outerH = MODAL_INNER_H + MODAL_BORDER * 2;
        modalOuterX = (screenW - outerW) / 2;
        modalOuterY = (screenH - outerH) / 2;
        int innerX = modalOuterX + MODAL_BORDER;
        int innerY = modalOuterY + MODAL_BORDER;
        Font font = Minecraft.getInstance().font;

        int titleY = innerY + PAD;
        String filterLabel = I18n.get("controlflex.mod_adapt.popup_filter_short");
        // The filter block is the 11 px checkbox, a 4 px gap and the label, right-aligned against
        // the padding.
        int filterBlockW = 11 + 4 + font.width(filterLabel);
        filterCheckX = innerX + MODAL_INNER_W - PAD - filterBlockW;
        // Centres the 11 px checkbox on the title line; if the line is shorter than 11 px, the
        // negative offset is clamped to 0.
        filterCheckY = titleY + Math.max(0, (font.lineHeight - 11) / 2);

        int sepY = titleY + font.lineHeight + 3;
        int introLineCount = introLineCount(font);
        // Intro height uses the same wrap width as render's intro loop, so the list starts just
        // below the last drawn line.
        int introBottom = sepY + 4 + introLineCount * font.lineHeight;

        listTop = introBottom + 6;
        int footerTop = innerY + MODAL_INNER_H - FOOTER_H;
        // Clamped to 0 so a very long intro cannot give a negative list height.
        listH = Math.max(0, footerTop - listTop - 4);

        createBtnY = footerTop + (FOOTER_H - BTN_H) / 2;
        createBtnX = innerX + MODAL_INNER_W - PAD - BTN_W;
        scanBtnX = createBtnX - BTN_GAP - BTN_W;
        cancelBtnX = scanBtnX - BTN_GAP - BTN_W;
    }

    private int introLineCount(Font font) {
        int maxW = MODAL_INNER_W - PAD * 2;
        // Wraps to the inner width minus padding on both sides (344 px).
        return font.split(Component.literal(I18n.get("controlflex.mod_adapt.popup_intro")), maxW).size();
    }

    public void render(GuiGraphicsExtractor g, int screenW, int screenH, int mx, int my) {
        if (!open) return;
        // Layout is recomputed every frame so it follows screen size and the current intro wrap;
        // the tooltip is cleared and set again only if a truncated class name is hovered.
        layoutModal(screenW, screenH);
        tipTooltip.clear();
        Font font = Minecraft.getInstance().font;
        int innerX = modalOuterX + MODAL_BORDER;
        int innerY = modalOuterY + MODAL_BORDER;

        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        g.fill(0, 0, screenW, screenH, 0x66000000);
        GuiHelper.drawTooltipChrome(g, modalOuterX, modalOuterY, MODAL_INNER_W, MODAL_INNER_H);

        String titleKey = popupKind == ScreenHistory.Kind.OVERLAY
                ? "controlflex.mod_adapt.popup_title_overlay"
                : "controlflex.mod_adapt.popup_title_screen";
        int titleY = innerY + PAD;
        // The title may use only the space left of the filter checkbox, but never less than 40 px.
        int titleMaxW = Math.max(40, (filterCheckX - (innerX + PAD)) - PAD);
        g.text(font,
                Component.literal(font.plainSubstrByWidth(I18n.get(titleKey), titleMaxW)).withStyle(Style.EMPTY.withBold(true)),
                innerX + PAD, titleY, TITLE_COLOR);
        GuiHelper.drawPanelCheckbox(g, font, filterCheckX, filterCheckY, filterCurrentModOnly, true, mx, my);
        g.text(font, I18n.get("controlflex.mod_adapt.popup_filter_short"),
                filterCheckX + 11 + 4, titleY + 2, EMPTY_HINT_COLOR);

        int sepY = titleY + font.lineHeight + 3;
        g.fill(innerX + PAD, sepY, innerX + MODAL_INNER_W - PAD, sepY + 1, 0xFF555555);

        int introY = sepY + 4;
        for (FormattedCharSequence line : font.split(
                Component.literal(I18n.get("controlflex.mod_adapt.popup_intro")),
                MODAL_INNER_W - PAD * 2)) {
            g.text(font, line, innerX + PAD, introY, INTRO_COLOR);
            introY += font.lineHeight;
        }

        // Rebuilt here each frame, which is why mouseClicked depends on a render having happened
        // since the last layout change.
        rowRects.clear();
        String currentMod = host.getModId();
        host.enableScaledScissor(g, innerX + PAD, listTop, MODAL_INNER_W - PAD * 2, listH);
        try {
            // rowY is the row's top in screen space. With listTop 60, listH 150 and scrollY 40,
            // row 0 covers 20..52 and is skipped, while row 1 covers 52..84 and is drawn partly
            // clipped.
            int rowY = listTop - scrollY;
            for (int i = 0; i < rows.size(); i++) {
                ScreenHistory.HistoryEntry e = rows.get(i);
                boolean visible = rowY + ROW_H > listTop && rowY < listTop + listH;
                if (visible) {
                    boolean alreadyAdapted = isAlreadyAdapted(e);
                    boolean selectable = isSelectable(e, currentMod);
                    // Already-adapted rows are drawn ticked even though they are never in
                    // selected.
                    boolean checked = alreadyAdapted || selected.contains(i);
                    boolean hovered = mx >= innerX + PAD && mx < innerX + MODAL_INNER_W - PAD
                            && my >= rowY && my < rowY + ROW_H;
                    if (hovered && selectable) {
                        g.fill(innerX + PAD, rowY, innerX + MODAL_INNER_W - PAD, rowY + ROW_H, 0x22000000);
                    }
                    int cbY = rowY + (ROW_H - 11) / 2;
                    GuiHelper.drawPanelCheckbox(g, font, innerX + PAD, cbY, checked, selectable,
                            mx, my);
                    int textX = innerX + PAD + ROW_LABEL_GAP;
                    int line1Color = selectable ? 0xFFDDDDDD : 0xFF666666;
                    int line2Color = selectable ? 0xFF888888 : 0xFF555555;
                    int timeColor = selectable ? 0xFF666666 : 0xFF555555;

                    String timeLabel = lastSeenLabel(e);
                    int timeW = font.width(timeLabel);
                    int textRight = innerX + MODAL_INNER_W - PAD;
                    int classMaxW = Math.max(40, textRight - textX);
                    // The subtitle leaves room for the right-aligned time label plus a 6 px gap;
                    // the class line may use the full width.
                    int subMaxW = Math.max(40, textRight - timeW - 6 - textX);
                    String classLine = font.plainSubstrByWidth(e.className(), classMaxW);
                    String subLine = font.plainSubstrByWidth(modSubtitle(e), subMaxW);

                    int classLineY = rowY + 4;
                    // The full name appears as a tooltip, with an underline, only when the line
                    // was actually shortened and the mouse is over it.
                    boolean classTruncated = !e.className().equals(classLine);
                    boolean classHovered = hovered
                            && mx >= textX && mx < textRight
                            && my >= classLineY && my < classLineY + font.lineHeight;
                    int classColor = line1Color;
                    if (classHovered && classTruncated) {
                        classColor = selectable ? 0xFFFFFFAA : 0xFF999999;
                        tipTooltip.setTip(e.className());
                        int underlineY = classLineY + font.lineHeight;
                        g.fill(textX, underlineY, textX + font.width(classLine), underlineY + 1, classColor);
                    }
                    g.text(font, classLine, textX, classLineY, classColor);
                    g.text(font, subLine, textX, rowY + 16, line2Color);
                    g.text(font, timeLabel, textRight - timeW, rowY + 16, timeColor);

                    g.fill(innerX + PAD, rowY + ROW_H - 1, innerX + MODAL_INNER_W - PAD, rowY + ROW_H, 0xFF222226);
                    rowRects.add(new int[] { innerX + PAD, rowY, MODAL_INNER_W - PAD * 2, ROW_H, i });
                }
                rowY += ROW_H;
            }
        } finally {
            // The scissor is released in finally so a failure while drawing rows does not leave
            // clipping on for the rest of the frame.
            g.disableScissor();
        }

        // Scroll limit comes from this frame's list height; for example 10 rows × 32 = 320 with
        // listH 150 gives 170. Clamping scrollY here also corrects it after the list shrinks.
        maxScrollY = Math.max(0, rows.size() * ROW_H - listH);
        scrollY = Math.min(scrollY, maxScrollY);

        if (rows.isEmpty()) {
            g.centeredText(font, I18n.get("controlflex.mod_adapt.popup_empty"),
                    innerX + MODAL_INNER_W / 2, listTop + Math.max(8, listH / 2 - 4), EMPTY_HINT_COLOR);
        }

        int footerTop = innerY + MODAL_INNER_H - FOOTER_H;
        if (scanBarVisible()) {
            int barX = innerX + PAD;
            int barW = MODAL_INNER_W - PAD * 2;
            int barY = footerTop - SCAN_BAR_H - 2;
            g.fill(barX, barY, barX + barW, barY + SCAN_BAR_H, 0xFF1A1A22);
            // Progress is clamped to 0..1, so the -1 left by clearScanUi draws an empty bar.
            float p = Math.max(0f, Math.min(1f, scanProgress));
            // A running scan with no progress yet still draws 1 px so the bar visibly shows
            // activity.
            int fillW = p <= 0f && scanner.isRunning() ? 1 : Math.round(barW * p);
            g.fill(barX, barY, barX + fillW, barY + SCAN_BAR_H, 0xFF4488CC);
        }
        // A fresh status message takes priority over the "scanning <class>" line.
        if (scanStatusVisible()) {
            g.centeredText(font, scanStatusMessage, innerX + MODAL_INNER_W / 2, footerTop - 14, INTRO_COLOR);
        } else if (scanner.isRunning() && !scanCurrentClass.isEmpty()) {
            String scanning = I18n.get("controlflex.mod_adapt.popup_scanning",
                    font.plainSubstrByWidth(scanCurrentClass, MODAL_INNER_W - PAD * 2 - 40));
            g.text(font, scanning, innerX + PAD, footerTop - 14, 0xFF888888);
        }

        g.fill(innerX, footerTop, innerX + MODAL_INNER_W, innerY + MODAL_INNER_H, BTN_ROW_BG);
        // The add button is enabled only while something is ticked and no create is in progress.
        boolean canCreate = !selected.isEmpty() && !creating;
        drawFooterButton(g, font, createBtnX, createBtnY,
                I18n.get("controlflex.mod_adapt.popup_add"), mx, my, canCreate);
        if (scanner.isRunning()) {
            // Shows the progress as a whole percent, e.g. 0.423 becomes "42%".
            String label = scanProgress >= 0f
                    ? Math.round(scanProgress * 100f) + "%"
                    : I18n.get("controlflex.mod_adapt.popup_scanning_short");
            drawFooterButton(g, font, scanBtnX, createBtnY, label, mx, my, true);
        } else {
            drawFooterButton(g, font, scanBtnX, createBtnY,
                    I18n.get("controlflex.mod_adapt.popup_rescan"), mx, my, true);
        }
        drawFooterButton(g, font, cancelBtnX, createBtnY,
                I18n.get("controlflex.mod_adapt.screen_cancel"), mx, my, true);
        g.pose().popMatrix();
        tipTooltip.extractRenderState(g, mx, my, screenW, screenH);
    }

    /**
     * Yields "Display Name · modid", using the mod id itself when the catalog has no non-empty
     * display name, or a localized "unattributed" label when the entry has no mod id.
     */
    private static String modSubtitle(ScreenHistory.HistoryEntry e) {
        if (e.modId() == null || e.modId().isEmpty()) {
            return I18n.get("controlflex.mod_adapt.popup_unattributed");
        }
        ModDetails mod = ModCatalog.getInstance().get(e.modId());
        String display = (mod != null && mod.displayName() != null && !mod.displayName().isEmpty())
                ? mod.displayName() : e.modId();
        return display + " · " + e.modId();
    }

    private static String lastSeenLabel(ScreenHistory.HistoryEntry e) {
        ScreenHistory.RelativeTime rt = ScreenHistory.relativeTime(e.lastSeen(), System.currentTimeMillis());
        return localizeTime(rt);
    }

    /**
     * Any unit other than just_now, min or hour is shown as days.
     */
    private static String localizeTime(ScreenHistory.RelativeTime rt) {
        return switch (rt.unit()) {
            case "just_now" -> I18n.get("controlflex.mod_adapt.popup_time_just_now");
            case "min" -> I18n.get("controlflex.mod_adapt.popup_time_min", rt.value());
            case "hour" -> I18n.get("controlflex.mod_adapt.popup_time_hour", rt.value());
            default -> I18n.get("controlflex.mod_adapt.popup_time_day", rt.value());
        };
    }

    private boolean isAlreadyAdapted(ScreenHistory.HistoryEntry e) {
        // Compares against overlay keys or screen keys depending on which kind the popup was
        // opened for.
        Set<String> adapted = popupKind == ScreenHistory.Kind.OVERLAY ? adaptedOverlays : adaptedScreens;
        return matchesAdaptedKey(e.className(), adapted);
    }

    /** 完整类名或同名简单类匹配。 */
    private static boolean matchesAdaptedKey(String className, Set<String> adaptedKeys) {
        if (adaptedKeys.contains(className)) return true;
        String simple = simpleClassName(className);
        for (String key : adaptedKeys) {
            if (key.equals(simple) || simpleClassName(key).equals(simple)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the text after the last dot, e.g. "a.b.C" gives "C"; a name without a dot is returned
     * whole.
     */
    private static String simpleClassName(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : name;
    }

    /**
     * Only the current mod's entries that are not yet adapted can be ticked; with the filter off,
     * other mods' rows appear but greyed out.
     */
    private boolean isSelectable(ScreenHistory.HistoryEntry e, String currentMod) {
        if (!currentMod.equals(e.modId())) return false;
        return !isAlreadyAdapted(e);
    }

    /**
     * The label is cut to 40 px (BTN_W − 8) and centred; hover highlighting applies only to
     * enabled buttons.
     */
    private static void drawFooterButton(GuiGraphicsExtractor g, Font font, int x, int y, String label,
                                         int mx, int my, boolean enabled) {
        boolean hover = enabled && mx >= x && mx < x + BTN_W && my >= y && my < y + BTN_H;
        if (hover) g.fill(x, y, x + BTN_W, y + BTN_H, 0xFF3A3A3A);
        int color = enabled ? (hover ? 0xFFFFFFFF : 0xFFCCCCCC) : 0xFF666666;
        String s = font.plainSubstrByWidth(label, BTN_W - 8);
        g.text(font, s, x + (BTN_W - font.width(font.plainSubstrByWidth(label, BTN_W - 8))) / 2,
                y + (BTN_H - font.lineHeight) / 2, color);
    }

    /**
     * While open, every click is consumed and returns true, and a click outside the popup closes
     * it.
     */
    public boolean mouseClicked(double sx, double sy) {
        if (!open) return false;
        // Positions are recomputed from the host's screen size because the click may come before a
        // new render.
        layoutModal(host.getScreenWidth(), host.getScreenHeight());
        int mx = (int) sx;
        int my = (int) sy;
        int outerW = MODAL_INNER_W + MODAL_BORDER * 2;
        int outerH = MODAL_INNER_H + MODAL_BORDER * 2;
        if (mx < modalOuterX || mx >= modalOuterX + outerW || my < modalOuterY || my >= modalOuterY + outerH) {
            close();
            return true;
        }

        if (GuiHelper.isMouseOverPanelCheckbox(sx, sy, filterCheckX, filterCheckY)) {
            filterCurrentModOnly = !filterCurrentModOnly;
            refreshRows();
            return true;
        }

        String currentMod = host.getModId();
        for (int[] r : rowRects) {
            // Also requires the click to lie inside the list window, so the clipped-off part of a
            // partly visible row does not react.
            if (my < listTop || my >= listTop + listH
                    || !GuiHelper.isMouseInRect(r[0], r[1], r[2], r[3], mx, my)) continue;
            int idx = r[4];
            ScreenHistory.HistoryEntry e = rows.get(idx);
            // Clicking a greyed row does nothing but still consumes the click.
            if (!isSelectable(e, currentMod)) return true;
            if (selected.contains(idx)) selected.remove(idx);
            else selected.add(idx);
            return true;
        }

        if (createBtnY >= 0 && GuiHelper.isMouseInRect(cancelBtnX, createBtnY, BTN_W, BTN_H, mx, my)) {
            close();
            return true;
        }
        // Writes the selected class names as adaptation entries for the host's mod. If writing
        // fails, the popup stays open with its selection. If it succeeds, the mod's user config is
        // reloaded before closing.
        if (createBtnY >= 0 && GuiHelper.isMouseInRect(createBtnX, createBtnY, BTN_W, BTN_H, mx, my)
                && !selected.isEmpty() && !creating) {
            creating = true;
            try {
                List<String> classNames = new ArrayList<>();
                for (int i : selected) {
                    classNames.add(rows.get(i).className());
                }
                CompatWriter writer = new CompatWriter();
                boolean ok = true;
                if (!classNames.isEmpty()) {
                    // True for screen entries and false for overlays, telling the writer which
                    // kind of entry to create.
                    boolean screenTab = popupKind != ScreenHistory.Kind.OVERLAY;
                    ok &= writer.claimScreenEntries(host.getModId(), classNames, screenTab);
                }
                if (!ok) {
                    ControlFlexLogger.logWarning("[ScreenCompat] create adaptation failed for " + host.getModId());
                    return true;
                }
                ModCompatManager.getInstance().reloadUserConfig(host.getModId());
            } finally {
                creating = false;
            }
            close();
            return true;
        }
        // The scan button toggles: it cancels a running scan or starts a new one.
        if (createBtnY >= 0 && GuiHelper.isMouseInRect(scanBtnX, createBtnY, BTN_W, BTN_H, mx, my)) {
            if (scanner.isRunning()) scanner.cancel();
            else startScan();
            return true;
        }
        return true;
    }

    /**
     * Collects every history entry of this popup's kind that still needs attribution and maps each
     * catalog mod id to its jar path. A later catalog entry with the same id replaces an earlier
     * one. The scan is then handed to ModJarScanner with callbacks that update the progress
     * fields.
     */
    private void startScan() {
        if (scanner.isRunning()) return;
        List<ScreenHistory.HistoryEntry> unattributed = new ArrayList<>();
        for (ScreenHistory.HistoryEntry e : ScreenHistory.getInstance().entries()) {
            if (e.kind() != popupKind) continue;
            if (!ScreenHistory.needsAttribution(e.attribution())) continue;
            unattributed.add(e);
        }
        scanUiActive = true;
        scanProgress = 0f;
        scanCurrentClass = "";
        scanStatusMessage = null;
        // With nothing to attribute, no scan starts; only the "none" status message is shown.
        if (unattributed.isEmpty()) {
            clearScanUi();
            showScanStatus(I18n.get("controlflex.mod_adapt.popup_scan_none"));
            return;
        }
        Map<String, Path> modJars = new HashMap<>();
        for (ModDetails mod : ModCatalog.getInstance().listAll()) {
            modJars.put(mod.modId(), mod.jarPath());
        }
        scanner.scanUnattributed(unattributed, modJars, new ModJarScanner.Callback() {
            @Override
            public void onProgress(float progress, String currentClass) {
                scanProgress = progress;
                scanCurrentClass = currentClass != null ? currentClass : "";
            }

            @Override
            public void onFinished(Map<String, List<String>> results) {
                int updated = 0;
                for (Map.Entry<String, List<String>> e : results.entrySet()) {
                    if (!e.getValue().isEmpty()) {
                        ScreenHistory.getInstance().updateAttribution(e.getKey(), e.getValue().get(0));
                        updated++;
                    }
                }
                clearScanUi();
                // Rows are rebuilt because new attributions change which entries pass the filter
                // and which can be ticked; this also clears the selection.
                refreshRows();
                showScanStatus(I18n.get("controlflex.mod_adapt.popup_scan_done", updated));
            }

            @Override
            public void onCancelled() {
                clearScanUi();
                showScanStatus(I18n.get("controlflex.mod_adapt.popup_scan_cancelled"));
            }
        });
    }

    /**
     * One wheel notch (delta 1) scrolls up one row (32 px), clamped between 0 and the limit from
     * the last render.
     */
    public boolean mouseScrolled(double sx, double sy, double delta) {
        if (!open) return false;
        scrollY = Math.max(0, Math.min(maxScrollY, scrollY - (int) (delta * ROW_H)));
        return true;
    }

    /**
     * While open, the popup claims every key press, so keys do not reach the screen behind it.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return open;
    }
}
