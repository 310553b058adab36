/*
 * Draws and handles input for a scrollable gamepad settings panel that stacks three blocks from
 * top to bottom: an auto-select switch card, a bordered list of every gamepad in the selector's
 * registry, and an embedded calibration section. Each render pass re-reads the registry into the
 * cached gamepads list and lays the blocks out from the scroll offset. It then recomputes the
 * maximum scroll from where the calibration section ends. Click handling repeats the same layout
 * arithmetic against that cached list, so it relies on a render having run first. Drag, release,
 * tick and deactivation are passed on to the calibration section.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;
import com.peldeto.controlflex.input.RumbleManager;
import com.peldeto.controlflex.input.selection.GamepadIdentity;
import com.peldeto.controlflex.input.selection.GamepadSelector;
import com.peldeto.gamepadjni.JoystickConnectionState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

/**
 * 手柄概览面板 — 展示全部已知手柄设备列表、手柄校准。
 * <ul>
 *   <li>手柄列表每项包含：名称、VID/PID、类型、序列号、连接方式、连接状态</li>
 *   <li>当前选中项高亮背景 + 勾号标识</li>
 *   <li>Auto-Select 开关控制当前手柄缺失时是否自动选择，切换时立即保存</li>
 * </ul>
 * <p>选择操作通过 {@link GamepadSelector#setCurrent(String)} 完成。
 */
public final class GamepadSelectionPanel extends AbstractPanel {

    private static final int LINE_H = 12;
    private static final int DETAIL_LINE_H = 11;

    // 列表项行高：
    // ROW1: 名称
    // ROW2: VID/PID
    // ROW3: Type/Serial
    // ROW4: Connection+Status
    private static final int ROW1_H = 14;
    private static final int ROW2_H = 11;   // DETAIL_LINE_H
    private static final int ROW3_H = 11;   // DETAIL_LINE_H
    private static final int ROW4_H = 15;   // LINE_H + 3

    private static final int ENTRY_H = ROW1_H + ROW2_H + ROW3_H + ROW4_H; // 14+11+11+15 = 51
    private static final int ENTRY_GAP = 6;
    private static final int PADDING = 10;

    /**
     * Pixels the content is shifted up. It is kept within 0..maxScrollOffset, and that maximum is
     * only recomputed at the end of a render pass that finds a selector.
     */
    private int scrollOffset = 0;
    private int maxScrollOffset = 0;

    /**
     * Local copy of the selector config flag. It is loaded on activation and written back to the
     * config on each toggle.
     */
    private boolean autoSelectIfMissing = true;
    private final IOSwitchWidget autoSelectSwitch = new IOSwitchWidget(0, 0, true);

    // 缓存的手柄列表
    private List<GamepadIdentity> gamepads = List.of();

    /** 内嵌校准区段 */
    private final CalibrationSection calibration = new CalibrationSection(this);

    // ── 卡片布局常量 ──
    private static final int CARD_H = 30;
    private static final int CARD_GAP = 6;
    private static final int CARD_MARGIN = 8;
    private static final int SWITCH_W = 36;
    private static final int SWITCH_H = 18;
    private static final int TRAILING_PAD = 8;
    private static final int LIST_PAD = 8;
    private static final int LIST_EMPTY_H = 18;

    private static final int LIST_BG = 0xFF141418;
    private static final int LIST_BORDER = 0xFF888888;

    public GamepadSelectionPanel(SettingsScreen parent) {
        super(parent);
        // Toggles from the switch are routed to toggleAutoSelect, which flips the field, updates
        // the switch and saves the config together.
        autoSelectSwitch.setExternalToggleHandler(this::toggleAutoSelect);
    }

    @Override
    public int getPanelScrollAmount() { return scrollOffset; }

    @Override
    public int getPanelScrollMax() { return maxScrollOffset; }

    @Override
    public void setPanelScrollAmount(int value) {
        // Clamps into [0, maxScrollOffset]; e.g. with a maximum of 150, a request of 200 becomes
        // 150 and -10 becomes 0.
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, value));
    }

    @Override
    public void onActivated() {
        // Each activation starts at the top. If no selector exists, the previously held flag is
        // kept and just pushed to the switch.
        scrollOffset = 0;
        GamepadSelector selector = ControlFlex.getGamepadSelector();
        if (selector != null) {
            autoSelectIfMissing = selector.getConfig().isAutoSelectIfMissing();
        }
        autoSelectSwitch.setOn(autoSelectIfMissing);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        GamepadSelector selector = ControlFlex.getGamepadSelector();
        // Without a selector only the error line is drawn, and maxScrollOffset and the cached list
        // keep their previous values.
        if (selector == null) {
            renderNoSDL3(g);
            return;
        }

        // Refreshes the cache that mouseClicked and getDisplayName later read.
        gamepads = selector.getRegistry().all();
        String currentUid = selector.getCurrentUid();

        // Content origin shifted by the scroll offset. The same expression appears in
        // autoSelectCardTop and again below when measuring content height, so all three must stay
        // in step.
        int lineY = y + PADDING / 2 - scrollOffset;

        int cardX = x + CARD_MARGIN;
        int cardW = w - CARD_MARGIN * 2;
        Font font = Minecraft.getInstance().font;

        renderAutoSelectCard(g, font, cardX, cardW, lineY, mouseX, mouseY);
        lineY += CARD_H + CARD_GAP;

        // ── 手柄列表卡片 ──
        int listH = listCardHeight();
        GuiHelper.drawRoundedFillWithBorder(g, cardX, lineY, cardW, listH, 2, LIST_BG, LIST_BORDER, 1);

        int innerX = cardX + LIST_PAD;
        int innerW = cardW - LIST_PAD * 2;
        int innerY = lineY + LIST_PAD;

        if (gamepads.isEmpty()) {
            String s = net.minecraft.client.resources.language.I18n.get("controlflex.gamepad.empty");
            g.text(font, s, innerX, innerY + (LIST_EMPTY_H - font.lineHeight) / 2, 0xFF888888);
        } else {
            for (int i = 0; i < gamepads.size(); i++) {
                if (i > 0) {
                    // The separator is drawn 3 px above the previous entry's bottom edge, and only
                    // then is the gap added. Entry tops therefore advance by ENTRY_H + ENTRY_GAP,
                    // exactly as listCardHeight and mouseClicked assume.
                    int sepY = innerY - 3;
                    g.fill(innerX, sepY, innerX + innerW, sepY + 1, 0xFF444444);
                    innerY += ENTRY_GAP;
                }

                GamepadIdentity id = gamepads.get(i);
                boolean isSelected = id.uid().equals(currentUid);
                // Hover is ignored for an entry lying wholly outside the panel's vertical range,
                // so a pointer outside the panel cannot highlight rows that are scrolled out of
                // view.
                boolean isHovered = isVisible(innerY, ENTRY_H)
                        && isMouseInRect(mouseX, mouseY, innerX, innerY, innerW, ENTRY_H);

                innerY = renderGamepadEntry(g, innerX, innerY, innerW, id, isSelected, isHovered);
            }
        }

        lineY += listH + LIST_PAD;

        // Calibration is drawn as editable only while a gamepad is selected, and render returns
        // the y just below it.
        boolean editable = selector.hasSelection();
        lineY = calibration.render(g, mouseX, mouseY, editable, lineY);

        // Total content height plus a 20 px bottom margin. E.g. content ending 350 px below the
        // origin with h = 200 gives 370 - 200 = 170 as the maximum, and scrollOffset is pulled
        // down if the content shrank.
        int contentHeight = lineY - (y + PADDING / 2 - scrollOffset) + 20;
        maxScrollOffset = Math.max(0, contentHeight - h);
        scrollOffset = Math.min(scrollOffset, maxScrollOffset);
    }

    private boolean isVisible(int top, int height) {
        // True when [top, top + height) overlaps the panel's vertical range [y, y + h); horizontal
        // position is not checked.
        return top + height > y && top < y + h;
    }

    private boolean isMouseInRect(int mouseX, int mouseY, int rx, int ry, int rw, int rh) {
        return mouseX >= rx && mouseX < rx + rw && mouseY >= ry && mouseY < ry + rh;
    }

    private void renderNoSDL3(GuiGraphicsExtractor g) {
        int px = x + PADDING;
        int lineY = y + PADDING / 2;
        g.text(Minecraft.getInstance().font, I18n.get("controlflex.info.sdl3_not_init"), px, lineY, 0xFFFF5555);
    }

    // ── 列表高度计算 ──

    private int listCardHeight() {
        if (gamepads.isEmpty()) return LIST_PAD * 2 + LIST_EMPTY_H;
        // E.g. two gamepads give 8*2 + 2*51 + 1*6 = 124 px, while an empty list gives 16 + 18 = 34
        // px.
        return LIST_PAD * 2 + gamepads.size() * ENTRY_H + Math.max(0, gamepads.size() - 1) * ENTRY_GAP;
    }

    private int autoSelectCardTop() {
        // Must match the lineY start in extractRenderState, because click hit-testing is built on
        // these helpers.
        return y + PADDING / 2 - scrollOffset;
    }

    private int listCardTop() {
        return autoSelectCardTop() + CARD_H + CARD_GAP;
    }

    private int firstEntryTop() {
        return listCardTop() + LIST_PAD;
    }

    // ── 渲染 ──

    private void renderAutoSelectCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int lineY, int mx, int my) {
        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, CARD_H, false);
        int textX = cardX + 8;
        int titleY = GuiHelper.entryCardTitleY(font, lineY, CARD_H);
        int subY = GuiHelper.entryCardSubtitleY(font, lineY, CARD_H);

        g.text(font, I18n.get("controlflex.gamepad.auto_select_title"), textX, titleY, 0xFFDDDDDD);

        // Width left for the subtitle between the text start and the switch, never below 20 px.
        int descMax = Math.max(20, cardX + cardW - textX - SWITCH_W - TRAILING_PAD - 8);
        GuiHelper.drawEntryCardSubtitle(g, font, I18n.get("controlflex.gamepad.auto_select"), textX, subY, descMax);

        int switchX = cardX + cardW - TRAILING_PAD - SWITCH_W;
        int switchY = lineY + (CARD_H - SWITCH_H) / 2;
        autoSelectSwitch.setX(switchX);
        autoSelectSwitch.setY(switchY);
        // Re-synced every frame so the switch always shows the current field value.
        autoSelectSwitch.setOn(autoSelectIfMissing);
        if (!isVisible(lineY, CARD_H)) {
            // When the card is scrolled out of the panel, the mouse is passed as Integer.MIN_VALUE
            // so that the switch cannot appear hovered.
            autoSelectSwitch.render(g, Integer.MIN_VALUE, Integer.MIN_VALUE, 0f);
        } else {
            autoSelectSwitch.render(g, mx, my, 0f);
        }
    }

    private void toggleAutoSelect() {
        GamepadSelector selector = ControlFlex.getGamepadSelector();
        // Without a selector there is no config to save, so the toggle is ignored entirely.
        if (selector == null) return;
        autoSelectIfMissing = !autoSelectIfMissing;
        autoSelectSwitch.setOn(autoSelectIfMissing);
        selector.getConfig().setAutoSelectIfMissing(autoSelectIfMissing);
        selector.getConfig().save();
    }

    private int renderGamepadEntry(GuiGraphicsExtractor g, int px, int lineY, int contentW, GamepadIdentity id, boolean isSelected, boolean isHovered) {
        Minecraft mc = Minecraft.getInstance();

        if (isSelected) {
            // Selection takes precedence over hover, so a selected row never gets the hover tint.
            g.fill(px, lineY, px + contentW, lineY + ENTRY_H, 0x30334466);
        } else if (isHovered) {
            g.fill(px, lineY, px + contentW, lineY + ENTRY_H, 0x18FFFFFF);
        }

        String displayName = getDisplayName(id);
        // Disconnected devices are grey whether or not they are selected. Connected ones are blue
        // when selected and light grey otherwise.
        int nameColor = id.isConnected() ? (isSelected ? 0xFF55AAFF : 0xFFCCCCCC) : 0xFF888888;
        int nameX = px;

        if (isSelected) {
            String check = "\u2713 ";
            g.text(mc.font, check, nameX, lineY, 0xFF55FF55);
            nameX += mc.font.width(check);
        }
        g.text(mc.font, displayName, nameX, lineY, nameColor);
        lineY += ROW1_H;

        // Masking keeps only the low 16 bits so that a negative value still prints as four hex
        // digits, e.g. -1 becomes 0xFFFF.
        String vidPid = String.format("VID: 0x%04X  PID: 0x%04X", id.vendorId() & 0xFFFF, id.productId() & 0xFFFF);
        g.text(mc.font, vidPid, px + 8, lineY, 0xFF888888);
        lineY += DETAIL_LINE_H;

        StringBuilder detail = new StringBuilder();
        detail.append(I18n.get("controlflex.gamepad.type_prefix")).append(id.type());
        // Serial is appended only when it is non-null and non-empty.
        if (id.serial() != null && !id.serial().isEmpty()) {
            detail.append(" / ").append(I18n.get("controlflex.gamepad.serial_prefix")).append(id.serial());
        }
        g.text(mc.font, detail.toString(), px + 8, lineY, 0xFF888888);
        lineY += DETAIL_LINE_H;

        String connection = getConnectionLabel(id.connectionState());
        String status;
        int statusColor;
        if (id.isConnected()) {
            status = I18n.get("controlflex.gamepad.status.connected");
            statusColor = 0xFF55FF55;
        } else {
            status = I18n.get("controlflex.gamepad.status.disconnected");
            statusColor = 0xFFFF5555;
        }
        String connLine = I18n.get("controlflex.gamepad.connection.prefix") + connection + "  " + status;
        g.text(mc.font, connLine, px + 8, lineY, statusColor);
        // The last row advances by ROW4_H rather than DETAIL_LINE_H, so the returned y is exactly
        // ENTRY_H (51) below the entry's top, which the caller's spacing relies on.
        lineY += ROW4_H;

        return lineY;
    }

    private String getDisplayName(GamepadIdentity id) {
        String name = id.name();
        if (name == null) {
            name = String.format("Unknown Gamepad [%d]", id.instanceId());
        }

        // Counts the cached entries sharing this name and records this entry's 1-based position
        // among them by uid. Only second and later duplicates get a suffix, e.g. three pads named
        // X show as X, X (2), X (3).
        int sameNameCount = 0;
        int myIndex = 0;
        for (GamepadIdentity gamepad : gamepads) {
            if (name.equals(gamepad.name())) {
                sameNameCount++;
                if (gamepad.uid().equals(id.uid())) {
                    myIndex = sameNameCount;
                }
            }
        }

        if (sameNameCount > 1 && myIndex > 1) {
            return name + " (" + myIndex + ")";
        }
        return name;
    }

    private String getConnectionLabel(JoystickConnectionState state) {
        if (state == null) return "-";
        return switch (state) {
            case WIRED -> I18n.get("controlflex.gamepad.connection.usb");
            case WIRELESS -> I18n.get("controlflex.gamepad.connection.wireless");
            default -> "-";
        };
    }

    // ── 点击处理 ──

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x(); double mouseY = event.y();
        int button = event.button();
        // Only button index 1 is handled; any other button leaves the event unconsumed.
        if (button != 1) return false;
        if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) return false;
        GamepadSelector selector = ControlFlex.getGamepadSelector();
        if (selector == null) return false;

        int cardX = x + CARD_MARGIN;
        int cardW = w - CARD_MARGIN * 2;

        // Auto-Select 开关
        if (isVisible(autoSelectCardTop(), CARD_H)) {
            // Forwards a rebuilt event with the same position and button and no modifiers.
            if (autoSelectSwitch.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false)) return true;
        }

        // 手柄列表
        int innerX = cardX + LIST_PAD;
        int innerW = cardW - LIST_PAD * 2;
        // Entry rectangles are rebuilt with the same spacing as rendering, using the gamepads list
        // cached by the last render.
        int lineY = firstEntryTop();
        String currentUid = selector.getCurrentUid();

        for (int i = 0; i < gamepads.size(); i++) {
            if (i > 0) lineY += ENTRY_GAP;
            if (mouseX >= innerX && mouseX < innerX + innerW && mouseY >= lineY && mouseY < lineY + ENTRY_H) {
                GamepadIdentity id = gamepads.get(i);
                // Clicking the already selected entry still consumes the click but changes
                // nothing. A new selection triggers a test rumble only if the device is connected
                // and a rumble manager exists.
                if (!id.uid().equals(currentUid)) {
                    selector.setCurrent(id.uid());
                    RumbleManager rm = ControlFlex.getRumbleManager();
                    if (rm != null && id.isConnected()) rm.testRumble();
                }
                return true;
            }
            lineY += ENTRY_H;
        }

        // 校准区段点击
        if (calibration.handleClick((int) mouseX, (int) mouseY, selector.hasSelection())) return true;

        return false;
    }

    // ── 滚动 ──

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One wheel notch (scrollY = 1) moves 36 px toward the top, and the result is clamped like
        // setPanelScrollAmount.
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int)(scrollY * 12 * 3)));
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags are consumed only while the calibration section reports an active gesture.
        if (calibration.isGestureActive()) {
            calibration.handleDrag((int) event.x(), (int) event.y());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Runs on every release before the superclass, so an active calibration gesture ends
        // regardless of button or position.
        calibration.handleRelease();
        return super.mouseReleased(event);
    }

    // ── Tick / 生命周期 ──

    /** 每 tick 推进校准区段状态 */
    @Override
    public void tick() {
        calibration.tick();
    }

    @Override
    public void onDeactivated() {
        // Stops any running automatic calibration when the panel is left.
        calibration.cancelAutoCalibration();
    }
}
