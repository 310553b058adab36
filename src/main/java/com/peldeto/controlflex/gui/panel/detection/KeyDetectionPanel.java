/*
 * Runs the right-side panel that shows a live log of detected key events and lets the user switch
 * detection on and off and pick an IN-GAME or GUI test mode. Each render pass rebuilds the switch
 * widget, redraws the two mode buttons and stores their rectangles; mouseClicked then hit-tests
 * against those stored rectangles, so clicks only match what the last frame drew. DetectionRuntime
 * writes into the shared DetectionLogStore on each tick while detection is on, and
 * DetectionLogRenderer reads a snapshot of that store to draw rows, the scrollbar and tooltips.
 * syncCaptureMode keeps the binding mapper's capture state matched to detectionEnabled.
 */
package com.peldeto.controlflex.gui.panel.detection;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.gui.panel.AbstractPanel;
import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.widget.IOSwitchWidget;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;

/**
 * 按键检测面板
 * <p>
 * 右侧面板，用于实时检测玩家按下了哪些按键。
 * 捕获逻辑由 {@link DetectionRuntime} 承载；本类负责 UI 交互与渲染编排。
 *
 * <h3>分层结构</h3>
 * <ul>
 *   <li>渲染：{@link DetectionLogRenderer}（行/滚动条/tooltip）</li>
 *   <li>记录：{@link DetectionLogStore}</li>
 *   <li>运行：{@link DetectionRuntime}（tick）</li>
 * </ul>
 *
 * @see DetectionRuntime
 * @see DetectionLogRenderer
 * @see DetectionLogStore
 * @see VirtualState
 * @see IOSwitchWidget
 */
public class KeyDetectionPanel extends AbstractPanel {

    /**
     * Owner key passed to both acquireCapturingBinding and releaseCapturingBinding, so a release
     * matches the acquire made by this panel.
     */
    private static final String CAPTURE_OWNER = "KeyDetection";

    /**
     * The constant name, lowercased, is the mode string given to runtime.tick, giving "ingame" or
     * "gui".
     */
    private enum TestMode { INGAME, GUI }

    // ==================================================================================
    //                                    UI 状态
    // ==================================================================================

    private TestMode testMode = TestMode.INGAME;
    /**
     * Controls the switch state, the warning banner, whether tick does anything, and whether the
     * mapper's capture binding is held.
     */
    private boolean detectionEnabled = false;

    /**
     * Recreated on every render, so it stays null until the first frame, which is why mouseClicked
     * checks for null.
     */
    private IOSwitchWidget switchWidget;
    /**
     * Stored as {x, y, width, height}. The all-zero start value cannot match a click, because
     * mouseX >= 0 && mouseX < 0 is never true.
     */
    private int[] ingameBtnBounds = {0, 0, 0, 0};
    private int[] guiBtnBounds = {0, 0, 0, 0};

    // ==================================================================================
    //                                  子系统
    // ==================================================================================

    private final DetectionLogStore store = new DetectionLogStore();
    /**
     * The runtime and the render path share the same store, so entries logged on a tick show up in
     * the next frame's snapshot.
     */
    private final DetectionRuntime runtime = new DetectionRuntime(store);
    private final DetectionLogRenderer renderer = new DetectionLogRenderer();

    // ==================================================================================
    //                                    构造
    // ==================================================================================

    public KeyDetectionPanel(BindingPanelHost parent) {
        super(parent);
    }

    // ==================================================================================
    //                                    生命周期
    // ==================================================================================

    @Override
    public void onActivated() {
        // Activation starts from an empty log, a zero scroll offset and no drag in progress. It
        // then reapplies the capture state for the current detectionEnabled value.
        runtime.reset();
        renderer.resetScroll();
        draggingLogScrollbar = false;
        syncCaptureMode();
    }

    @Override
    public void onDeactivated() {
        // Only syncs when detection was on, so leaving the panel releases the capture binding once
        // and turns detection off for the next visit.
        if (detectionEnabled) {
            detectionEnabled = false;
            syncCaptureMode();
        }
    }

    public boolean isDetectionEnabled() { return detectionEnabled; }

    // ==================================================================================
    //                                    渲染编排
    // ==================================================================================

    private static final int MARGIN = 10;

    /**
     * Lays out three bands from top to bottom: the mode row, an optional banner, and a log area
     * that fills the remaining height.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int lineY = y + 5;
        int contentX = x + MARGIN;
        int contentW = w - MARGIN * 2;

        // 第一行：测试模式标签 + 开关 + IN-GAME/GUI 按钮
        g.text(Minecraft.getInstance().font, I18n.get("controlflex.key_detection.test_mode"), contentX, lineY, 0xFFCCCCCC);
        // Right-aligns the switch, 40 px from the right edge of the content area.
        int switchX = contentX + contentW - 40;
        // A new widget is built from the current state and registered with the host on every
        // frame, so the switch always reflects detectionEnabled.
        switchWidget = new IOSwitchWidget(switchX, lineY - 1, detectionEnabled);
        parent.addRightPanelWidget(switchWidget);

        // IN-GAME 按钮（在开关左侧）
        int modeBtnX = contentX + 70;
        int modeBtnW = 60;
        int modeBtnH = 16;
        String ingameLabel = I18n.get("controlflex.key_detection.ingame");
        String guiLabel = I18n.get("controlflex.key_detection.gui");
        // Half-open hit test on a 60x16 rectangle that starts 2 px above lineY, the same rectangle
        // filled below.
        boolean ingameHovered = mouseX >= modeBtnX && mouseX < modeBtnX + modeBtnW
                && mouseY >= lineY - 2 && mouseY < lineY - 2 + modeBtnH;
        // The selected mode is always green whatever the hover state; the hover colour only
        // applies to the unselected button.
        int ingameBtnColor = testMode == TestMode.INGAME ? 0xFF338855 : (ingameHovered ? 0xFF3A3A55 : 0xFF444444);
        int ingameTextColor = testMode == TestMode.INGAME ? 0xFFFFFFFF : 0xFF999999;
        g.fill(modeBtnX, lineY - 2, modeBtnX + modeBtnW, lineY - 2 + modeBtnH, ingameBtnColor);
        g.centeredText(Minecraft.getInstance().font, ingameLabel, modeBtnX + modeBtnW / 2, lineY + 1, ingameTextColor);
        // Records exactly the drawn rectangle so that mouseClicked tests the same area.
        ingameBtnBounds = new int[]{modeBtnX, lineY - 2, modeBtnW, modeBtnH};
        // The pointing-hand cursor is only requested for the button that is not already selected.
        if (ingameHovered && testMode != TestMode.INGAME) {
            g.requestCursor(CursorTypes.POINTING_HAND);
        }

        // GUI 按钮（在IN-GAME右侧）
        int guiBtnX = modeBtnX + modeBtnW + 4;
        // The GUI button sits 4 px after the IN-GAME button, at modeBtnX + 64, with the same size.
        boolean guiHovered = mouseX >= guiBtnX && mouseX < guiBtnX + modeBtnW
                && mouseY >= lineY - 2 && mouseY < lineY - 2 + modeBtnH;
        int guiBtnColor = testMode == TestMode.GUI ? 0xFF338855 : (guiHovered ? 0xFF3A3A55 : 0xFF444444);
        int guiTextColor = testMode == TestMode.GUI ? 0xFFFFFFFF : 0xFF999999;
        g.fill(guiBtnX, lineY - 2, guiBtnX + modeBtnW, lineY - 2 + modeBtnH, guiBtnColor);
        g.centeredText(Minecraft.getInstance().font, guiLabel, guiBtnX + modeBtnW / 2, lineY + 1, guiTextColor);
        guiBtnBounds = new int[]{guiBtnX, lineY - 2, modeBtnW, modeBtnH};
        if (guiHovered && testMode != TestMode.GUI) {
            g.requestCursor(CursorTypes.POINTING_HAND);
        }
        // Moves down 22 px to the next band.
        lineY += 22;

        // 检测中提示条
        if (detectionEnabled) {
            // The banner takes 18 px plus a 4 px gap, pushing the log area 22 px lower while
            // detection is on.
            int bannerH = 18;
            g.fill(contentX, lineY, contentX + contentW, lineY + bannerH, 0xE0332200);
            g.fill(contentX, lineY, contentX + contentW, lineY + 1, 0xFFFFAA00);
            g.fill(contentX, lineY + bannerH - 1, contentX + contentW, lineY + bannerH, 0xFFFFAA00);
            g.centeredText(Minecraft.getInstance().font, I18n.get("controlflex.key_detection.active_banner"),
                    contentX + contentW / 2, lineY + 5, 0xFFFFCC00);
            lineY += bannerH + 4;
        }

        // 日志区
        int logAreaH = h - (lineY - y) - MARGIN;
        // Keeps the log at least 50 px tall even when that runs past the panel's bottom. Example:
        // h = 100 with the banner shown gives lineY - y = 49, so 100 - 49 - 10 = 41, which is
        // raised to 50.
        if (logAreaH < 50) logAreaH = 50;

        // Translucent background, then four 1 px grey borders.
        g.fill(contentX, lineY, contentX + contentW, lineY + logAreaH, 0x40202020);
        g.fill(contentX, lineY, contentX + contentW, lineY + 1, 0xFF555555);
        g.fill(contentX, lineY + logAreaH - 1, contentX + contentW, lineY + logAreaH, 0xFF555555);
        g.fill(contentX, lineY, contentX + 1, lineY + logAreaH, 0xFF555555);
        g.fill(contentX + contentW - 1, lineY, contentX + contentW, lineY + logAreaH, 0xFF555555);

        List<DetectionLogEntry> entries = store.snapshot();
        int screenW = parent.getScreenWidth();
        // The layout depends on screen width. At 720 or more, full columns are shown at scale 1.0;
        // from 580 to 719, reduced columns at 0.9; below 580, reduced columns at 1.0.
        boolean showFullColumns = screenW >= 720;
        float textScale = showFullColumns ? 1.0f : (screenW >= 580 ? 0.9f : 1.0f);

        renderer.renderRows(g, entries, contentX, lineY, contentW, logAreaH,
                mouseX, mouseY, showFullColumns, textScale, parent);
        // Called after renderRows in the same frame; it receives only the entry count.
        renderer.renderScrollbar(g, entries.size());
    }

    @Override
    public void renderFloatingTooltips(GuiGraphicsExtractor g) {
        // Tooltips are drawn through a separate host callback rather than inside
        // extractRenderState.
        renderer.renderTooltip(g);
    }

    // ==================================================================================
    //                              拖拽状态
    // ==================================================================================

    private boolean draggingLogScrollbar = false;

    // ==================================================================================
    //                                   输入处理
    // ==================================================================================

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Only button index 1 is handled; any other button returns false right away.
        if (button != 1) return false;

        // 滚动条拖拽
        if (renderer.isMouseOverScrollbar(mouseX, mouseY, store.size())) {
            // Starts a drag and applies the position immediately, so the thumb jumps to the
            // clicked point before any drag event arrives.
            draggingLogScrollbar = true;
            renderer.applyScrollbarDrag(mouseY, store.size());
            return true;
        }

        // 切换开关
        if (switchWidget != null && switchWidget.isMouseOver(mouseX, mouseY)) {
            // Toggles detection and updates capture. Turning it off also empties the log and
            // resets scrolling.
            detectionEnabled = !detectionEnabled;
            switchWidget.setOn(detectionEnabled);
            syncCaptureMode();
            if (!detectionEnabled) {
                runtime.reset();
                renderer.resetScroll();
            }
            return true;
        }

        // IN-GAME 按钮
        if (ingameBtnBounds != null && mouseX >= ingameBtnBounds[0] && mouseX < ingameBtnBounds[0] + ingameBtnBounds[2]
                && mouseY >= ingameBtnBounds[1] && mouseY < ingameBtnBounds[1] + ingameBtnBounds[3]) {
            // Selecting a mode always clears the log and scroll, even when that mode is already
            // active.
            testMode = TestMode.INGAME;
            runtime.reset();
            renderer.resetScroll();
            return true;
        }

        // GUI 按钮
        if (guiBtnBounds != null && mouseX >= guiBtnBounds[0] && mouseX < guiBtnBounds[0] + guiBtnBounds[2]
                && mouseY >= guiBtnBounds[1] && mouseY < guiBtnBounds[1] + guiBtnBounds[3]) {
            testMode = TestMode.GUI;
            runtime.reset();
            renderer.resetScroll();
            return true;
        }

        // Returning false leaves the click for other handlers.
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical scroll amount and the entry count are passed; the scroll is handled
        // regardless of pointer position.
        return renderer.mouseScrolled(scrollY, store.size());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseY = event.y();
        int button = event.button();
        // Drag events only move the scrollbar when the drag began on it with the same button.
        if (draggingLogScrollbar && button == 1) {
            renderer.applyScrollbarDrag(mouseY, store.size());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        int button = event.button();
        // Ends a scrollbar drag; releases that did not start one are not consumed.
        if (draggingLogScrollbar && button == 1) {
            draggingLogScrollbar = false;
            return true;
        }
        return false;
    }

    // ==================================================================================
    //                                    Tick 管线
    // ==================================================================================

    @Override
    public void tick() {
        // While detection is off, nothing is logged and the runtime is not advanced.
        if (!detectionEnabled) return;
        runtime.tick(testMode.name().toLowerCase());
    }

    // ==================================================================================
    //                                    Capture 同步
    // ==================================================================================

    private void syncCaptureMode() {
        BindingMapper mapper = ControlFlex.getBindingMapper();
        // Without a mapper, capture is left untouched and detection still runs on ticks.
        if (mapper == null) return;
        if (detectionEnabled) {
            // Holding the capturing binding under CAPTURE_OWNER lasts until the matching release
            // on the else branch.
            mapper.acquireCapturingBinding(CAPTURE_OWNER);
        } else {
            mapper.releaseCapturingBinding(CAPTURE_OWNER);
        }
    }
}
