/*
 * Draws a centered modal that shows and controls the repository sync job held by RepoService, and
 * rebuilds its whole view from the job's state on every render. Each render first calls layout,
 * which fixes the window and button geometry. It then draws a header that depends on the state,
 * and below it either the source list (idle) or the job's log lines (running, cancelled or
 * finished). Mouse handlers hit-test against the geometry stored by the latest render, so clicks
 * act on what was last drawn. Scroll offset, bottom pinning and the copy toast deadline are the
 * only state that lasts across frames.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.panel.ModListPanel;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.repo.RepoPaths;
import com.peldeto.controlflex.repo.RepoService;
import com.peldeto.controlflex.repo.RepoSource;
import com.peldeto.controlflex.repo.RepoSourceManager;
import com.peldeto.controlflex.repo.RepoSourceState;
import com.peldeto.controlflex.repo.RepoSyncJob;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

/**
 * 仓库同步进度模态窗（{@link RepoService#job()} 的 View）。
 *
 * <p>空闲时列出仓库源及其上次同步时间；运行中显示进度条与分等级日志（INFO 浅灰、WARN 红），
 * 结束后显示结果与日志，日志可复制到剪贴板。</p>
 *
 * <h3>按钮语义</h3>
 * <ul>
 *   <li>运行中点主按钮 = {@code requestCancel}；否则主按钮开始同步</li>
 *   <li>次按钮关闭窗口（运行中显示为「后台运行」）</li>
 * </ul>
 */
public class SyncProgressModal {

    private static final int BORDER = 1;
    private static final int PAD_X = 8;
    private static final int PAD_Y = 6;
    private static final int SEPARATOR_PAD = 3;

    private static final int BAR_H = 4;
    private static final int LOG_PAD = 4;
    private static final float LOG_SCALE = 0.75f;
    private static final int BTN_ROW_PAD = 6;
    private static final int BTN_GAP = 8;
    private static final int BTN_ROW_BG = 0xFF2A2A2A;
    private static final int BTN_W_MIN = 48;
    private static final int BTN_H = 16;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int TEXT_COLOR = 0xFFDDDDDD;
    private static final int DIM_COLOR = 0xFF888888;
    private static final int WARN_COLOR = 0xFFFF6666;
    private static final int STAGE_COLOR = 0xFF55AAFF;
    private static final int HOVER_STOP = 0xFFAA4444;
    private static final int HOVER_START = 0xFF44AA44;
    private static final int HOVER_COPY = 0xFF44AA44;
    private static final int HOVER_SECONDARY = 0xFF555555;

    /**
     * Owner panel: supplies screen size and scaled scissor, and is told when the modal closes.
     */
    private final ModListPanel panel;

    /**
     * Geometry written by layout and render on each frame and read by the mouse handlers; before
     * the first render these are all zero.
     */
    private int modalOuterX;
    private int modalOuterY;
    private int innerW;
    private int innerH;
    private int textX;
    private int contentW;
    private int copyX;
    private int copyY;
    private int copyW;
    private int primaryX;
    private int primaryY;
    private int primaryW;
    private int secondX;
    private int secondY;
    private int secondW;
    private int logBoxX;
    private int logBoxY;
    private int logBoxW;
    private int logBoxH;
    /**
     * Scroll state shared by the idle source list and the log box; each draw pass clamps
     * logScrollY into 0..logMaxScroll for its own content height.
     */
    private int logScrollY;
    private int logMaxScroll;
    /**
     * While true, any growth in the log count snaps the view to the newest line; scrolling away
     * from the bottom clears it.
     */
    private boolean pinLogToBottom = true;
    /**
     * -1 is never a real log count, so the first drawLogBox after construction or after a restart
     * treats the count as changed.
     */
    private int lastLogCount = -1;
    /**
     * Wall-clock deadline in ms until which the "copied" toast is drawn; 0 means it has not been
     * shown yet.
     */
    private long copyToastUntilMs;

    /**
     * 构造时若同步未在运行，则重置任务状态。
     */
    public SyncProgressModal(ModListPanel panel) {
        this.panel = panel;
        // Clears a finished or cancelled job so the modal opens idle, but leaves a running job
        // alone so reopening shows its live progress.
        RepoService.get().job().resetIfNotRunning();
    }

    /**
     * The modal exists only while it is open; closing goes through the panel, so this is constant.
     */
    public boolean isOpen() {
        return true;
    }

    /**
     * 通知面板关闭本窗口。
     */
    public void close() {
        panel.onRepoModalClosed();
    }

    /**
     * Computes layout for the current state, then paints back to front: dim overlay, chrome,
     * title, state header, content box, button row and toast.
     */
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int sw = panel.settings().getScreenWidth();
        int sh = panel.settings().getScreenHeight();

        RepoSyncJob job = RepoService.get().job();
        boolean running = job.state() == RepoSyncJob.State.RUNNING;

        boolean idle = job.state() == RepoSyncJob.State.IDLE;
        // Layout runs on every frame, so button widths follow the label of the current state, for
        // example Stop versus Start.
        layout(font, sw, sh, running, idle);

        g.pose().pushMatrix();
        g.pose().translate(0f, 0f);
        // Translucent black over the whole screen to dim whatever is behind the modal.
        g.fill(0, 0, sw, sh, 0x66000000);

        GuiHelper.drawTooltipChrome(g, modalOuterX, modalOuterY, innerW, innerH);

        int cursorY = modalOuterY + BORDER + PAD_Y;
        g.text(font,
                Component.literal(I18n.get("controlflex.repo.sync.title"))
                        .withStyle(Style.EMPTY.withBold(true)),
                textX, cursorY, TITLE_COLOR);
        cursorY += font.lineHeight + SEPARATOR_PAD;
        int sepY = cursorY;
        g.fill(textX, sepY, textX + contentW, sepY + 1, 0xFF555555);
        // One blank line-height gap below the separator before the state header.
        cursorY += font.lineHeight;

        RepoSyncJob.Progress progress = job.progress();

        // Same formula as in layout: the button row fills the bottom BTN_H + 2 * BTN_ROW_PAD
        // pixels of the inner area.
        int btnRowTop = modalOuterY + BORDER + innerH - (BTN_H + BTN_ROW_PAD * 2);
        if (running) {
            drawRunningProgress(g, font, progress, cursorY);
            if (progress.totalSources() == 0) {
                cursorY += font.lineHeight;
            } else {
                // Must match what drawRunningProgress paints: count/stage line, pad, bar, pad,
                // source-id line. With lineHeight 9 this adds 9+4+4+4+9 = 30 px.
                cursorY += font.lineHeight + LOG_PAD + BAR_H + LOG_PAD + font.lineHeight;
            }
            cursorY += LOG_PAD * 2;
        } else if (job.state() == RepoSyncJob.State.IDLE) {
            cursorY = drawIdleHeader(g, font, cursorY);
        } else if (job.state() == RepoSyncJob.State.CANCELLED) {
            g.text(font, I18n.get("controlflex.repo.sync.cancelled"),
                    textX, cursorY, WARN_COLOR);
            cursorY += font.lineHeight + LOG_PAD * 2;
        } else {
            int err = job.failures().size();
            // Successes are derived as total minus failures, clamped at zero, e.g. 5 sources with
            // 2 failures shows 3 ok, 2 failed.
            int ok = Math.max(0, progress.totalSources() - err);
            int color = err > 0 ? WARN_COLOR : TEXT_COLOR;
            g.text(font,
                    I18n.get("controlflex.repo.sync.done", ok, err),
                    textX, cursorY, color);
            cursorY += font.lineHeight + LOG_PAD * 2;
        }

        logBoxX = textX;
        logBoxY = cursorY;
        logBoxW = contentW;
        // The content box takes all space down to the button row, but never less than 24 px, so on
        // a small window it may overlap the row.
        logBoxH = Math.max(24, btnRowTop - BTN_ROW_PAD - logBoxY);

        if (job.state() == RepoSyncJob.State.IDLE) {
            drawIdleSourceList(g, font);
        } else {
            drawLogBox(g, font, job.logs());
        }

        int btnRowBot = modalOuterY + BORDER + innerH;
        g.fill(modalOuterX + BORDER, btnRowTop, modalOuterX + BORDER + innerW, btnRowBot, BTN_ROW_BG);

        // The copy button and "Close" label are tied to IDLE; in the other non-running states the
        // secondary still reads "Close" but the copy button is shown.
        boolean secondIsClose = job.state() == RepoSyncJob.State.IDLE;
        String primaryLabel = running
                ? I18n.get("controlflex.repo.sync.stop")
                : I18n.get("controlflex.repo.sync.start");
        String secondLabel = running
                ? I18n.get("controlflex.repo.sync.background")
                : I18n.get("controlflex.binding_panel.dispatch.close");

        if (!secondIsClose) {
            String copyLabel = I18n.get("controlflex.repo.sync.copy_logs");
            drawButton(g, font, copyX, copyY, copyW, copyLabel, mouseX, mouseY, HOVER_COPY);
        }
        drawButton(g, font, primaryX, primaryY, primaryW, primaryLabel, mouseX, mouseY,
                running ? HOVER_STOP : HOVER_START);
        drawButton(g, font, secondX, secondY, secondW, secondLabel, mouseX, mouseY, HOVER_SECONDARY);

        if (System.currentTimeMillis() < copyToastUntilMs) {
            String toast = I18n.get("controlflex.binding_panel.dispatch.copy.toast");
            int tw = font.width(toast);
            // Centers the toast horizontally on the full outer width and places it 8 px above the
            // bottom edge, over the button row.
            int tx = modalOuterX + (innerW + BORDER * 2) / 2 - tw / 2;
            int ty = modalOuterY + innerH + BORDER * 2 - 8;
            g.fill(tx - 4, ty - 2, tx + tw + 4, ty + font.lineHeight + 2, 0xCC222222);
            g.text(font, toast, tx, ty, 0xFF55FF55);
        }

        g.pose().popMatrix();
    }

    /**
     * Paints the running header at y: "n / total" on the left, the localized stage on the right, a
     * progress bar, then the current source id.
     */
    private void drawRunningProgress(GuiGraphicsExtractor g, Font font,
                                     RepoSyncJob.Progress progress, int y) {
        if (progress.totalSources() == 0) {
            g.text(font, I18n.get("controlflex.repo.sync.no_sources"), textX, y, DIM_COLOR);
            return;
        }
        // Shows the source in progress as 1-based, capped at total: done 0 of 3 shows 1/3, done 3
        // of 3 shows 3/3.
        int displayIndex = Math.min(progress.doneSources() + 1, progress.totalSources());
        String countText = I18n.get("controlflex.repo.sync.syncing_count",
                displayIndex, progress.totalSources());
        g.text(font, countText, textX, y, TEXT_COLOR);

        String stageText = stageLabel(progress.currentStage());
        if (!stageText.isEmpty()) {
            g.text(font, stageText,
                    textX + contentW - font.width(stageText), y, STAGE_COLOR);
        }

        int barY = y + font.lineHeight + LOG_PAD;
        g.fill(textX, barY, textX + contentW, barY + BAR_H, 0xFF333338);
        // 当前正在同步的源按部分完成计入进度
        float ratio = progress.totalSources() <= 0 ? 0f
                : ((float) progress.doneSources() + 0.4f) / progress.totalSources();
        int fillW = Math.round(contentW * Math.min(1f, Math.max(0f, ratio)));
        if (fillW > 0) {
            g.fill(textX, barY, textX + fillW, barY + BAR_H, STAGE_COLOR);
        }

        String sourceId = progress.currentSourceId() == null ? "" : progress.currentSourceId();
        if (!sourceId.isEmpty()) {
            // The source id is cut to the content width rather than wrapped, so it always takes a
            // single line.
            g.text(font, font.plainSubstrByWidth(sourceId, contentW),
                    textX, barY + BAR_H + LOG_PAD, DIM_COLOR);
        }
    }

    /**
     * Draws the enabled/total summary, a hint and the section title, and returns the y where the
     * source list box must start.
     */
    private int drawIdleHeader(GuiGraphicsExtractor g, Font font, int y) {
        RepoSourceManager srcMgr = RepoService.get().sources();
        List<RepoSource> all = srcMgr.list();
        int enabled = 0;
        for (RepoSource s : all) {
            if (s.enabled()) enabled++;
        }
        g.text(font,
                I18n.get("controlflex.repo.sync.idle.summary", enabled, all.size()),
                textX, y, TEXT_COLOR);
        y += font.lineHeight + 2;
        g.text(font, I18n.get("controlflex.repo.sync.idle.hint"), textX, y, DIM_COLOR);
        y += font.lineHeight + 6;
        g.text(font, I18n.get("controlflex.repo.sources.section.current"),
                textX, y, SECTION_TITLE_COLOR);
        y += font.lineHeight + 4;
        return y;
    }

    /**
     * Same blue as STAGE_COLOR, used for the section heading in the idle view.
     */
    private static final int SECTION_TITLE_COLOR = 0xFF55AAFF;
    private static final int IDLE_ROW_H = 28;
    private static final int IDLE_ROW_GAP = 4;
    private static final float IDLE_URL_SCALE = 0.80f;
    private static final float IDLE_SUB_SCALE = 0.70f;

    /**
     * Lists every configured source as a card inside the content box, with the same scroll and
     * scrollbar mechanics as the log box.
     */
    private void drawIdleSourceList(GuiGraphicsExtractor g, Font font) {
        GuiHelper.fillEntryCard(g, logBoxX, logBoxY, logBoxW, logBoxH, false);
        RepoSourceManager srcMgr = RepoService.get().sources();
        List<RepoSource> sources = srcMgr.list();

        int innerX = logBoxX + BORDER + LOG_PAD;
        int innerY = logBoxY + BORDER + LOG_PAD;
        // Right strip kept free of rows so cards do not sit under the scrollbar.
        int scrollbarGutter = 6;
        int rowW = Math.max(1, logBoxW - BORDER * 2 - LOG_PAD * 2 - scrollbarGutter);
        int visibleH = Math.max(1, logBoxH - BORDER * 2 - LOG_PAD * 2);

        int rowStep = IDLE_ROW_H + IDLE_ROW_GAP;
        int contentH = sources.isEmpty()
                ? font.lineHeight
                : sources.size() * rowStep;
        logMaxScroll = Math.max(0, contentH - visibleH);
        logScrollY = Math.max(0, Math.min(logMaxScroll, logScrollY));

        panel.settings().enableScaledScissor(g, innerX, innerY, rowW + scrollbarGutter, visibleH);
        try {
            if (sources.isEmpty()) {
                g.text(font, I18n.get("controlflex.repo.sync.no_sources"),
                        innerX, innerY, DIM_COLOR);
            } else {
                int drawY = innerY - logScrollY;
                for (RepoSource source : sources) {
                    // Draws only rows that overlap the visible window; the scissor clips the
                    // partial ones at the edges.
                    if (drawY + IDLE_ROW_H >= innerY && drawY < innerY + visibleH) {
                        drawIdleSourceRow(g, font, source, srcMgr, innerX, drawY, rowW);
                    }
                    drawY += rowStep;
                }
            }
        } finally {
            // In finally so the scissor is popped even if drawing a row throws, since a leaked
            // scissor would clip later rendering.
            g.disableScissor();
        }

        GuiHelper.drawPanelVerticalScrollbar(g, logBoxX, logBoxY, logBoxW, logBoxH,
                logScrollY, logMaxScroll);
    }

    /**
     * Draws one source card: enable checkbox, base URL over last-sync text, and a "builtin" tag in
     * the top-right corner for builtin sources.
     */
    private void drawIdleSourceRow(GuiGraphicsExtractor g, Font font,
                                   RepoSource source, RepoSourceManager srcMgr,
                                   int x, int y, int w) {
        GuiHelper.fillEntryCard(g, x, y, w, IDLE_ROW_H, false);

        int checkboxX = x + BORDER * 4;
        // Checkbox is treated as 11 px square and centered vertically in the 28 px row; the text
        // starts 6 px to its right.
        int checkboxY = y + (IDLE_ROW_H - 11) / 2;
        GuiHelper.drawPanelCheckbox(g, font, checkboxX, checkboxY, source.enabled(), true, false);

        int textX = checkboxX + 11 + 6;
        int textAreaW = Math.max(40, w - (textX - x) - 6);

        int urlDrawH = Math.max(1, Math.round(font.lineHeight * IDLE_URL_SCALE));
        int subDrawH = Math.max(1, Math.round(font.lineHeight * IDLE_SUB_SCALE));
        String lastSync = lastSyncText(source, srcMgr);
        int blockH = urlDrawH + 2 + subDrawH;
        // URL and sub-line are stacked with a 2 px gap and centered as a block in the row.
        int lineY = y + (IDLE_ROW_H - blockH) / 2;
        int urlColor = source.enabled() ? TEXT_COLOR : DIM_COLOR;
        drawScaledLeft(g, font, source.baseUrl(), textX, lineY, textAreaW, urlDrawH,
                urlColor, IDLE_URL_SCALE);
        drawScaledLeft(g, font, lastSync, textX, lineY + urlDrawH + 2, textAreaW, subDrawH,
                DIM_COLOR, IDLE_SUB_SCALE);

        if (source.builtin()) {
            String tag = I18n.get("controlflex.repo.sources.builtin");
            int tagW = font.width(tag);
            float tagScale = 0.55f;
            int tagBoxW = Math.max(12, Math.round(tagW * tagScale) + 4);
            int tagBoxH = Math.max(7, Math.round(font.lineHeight * tagScale) + 2);
            int tagX = x + w - BORDER * 4 - tagBoxW;
            int tagY = y + 2;
            GuiHelper.drawRoundedFillWithBorder(g, tagX, tagY, tagBoxW, tagBoxH, 2,
                    0xFF3A3420, 0xFF8A7040, BORDER);
            g.pose().pushMatrix();
            // Translates to the tag box center before scaling so the scaled text stays centered
            // whatever the scale.
            g.pose().translate(tagX + tagBoxW / 2f, tagY + tagBoxH / 2f);
            g.pose().scale(tagScale, tagScale);
            g.centeredText(font, tag, 0, -font.lineHeight / 2, 0xFFE0C060);
            g.pose().popMatrix();
        }
    }

    /**
     * Chooses the second row line: disabled, never synced, or the formatted time of the last sync
     * from the source's state file.
     */
    private static String lastSyncText(RepoSource source, RepoSourceManager srcMgr) {
        if (!source.enabled()) {
            return I18n.get("controlflex.repo.sync.idle.disabled");
        }
        // A null id means the manager has no id for this URL, so there can be no state file to
        // check.
        String sourceId = srcMgr.sourceIdOf(source.baseUrl());
        if (sourceId == null) {
            return I18n.get("controlflex.repo.sources.never_synced");
        }
        // The state file path is built from the game directory and the source id; it is resolved
        // again for each visible row on every render.
        Path statusPath = RepoPaths.stateFile(
                RepoPaths.repoDir(Minecraft.getInstance().gameDirectory.toPath()),
                sourceId);
        RepoSourceState state = RepoSourceState.read(statusPath);
        if (state == null || state.lastSyncAt() == null || state.lastSyncAt().isEmpty()) {
            return I18n.get("controlflex.repo.sources.never_synced");
        }
        return I18n.get("controlflex.repo.sources.last_sync",
                RepoSourceState.formatDisplayTime(state.lastSyncAt()));
    }

    /**
     * 按比例缩放绘制左对齐文字，超出宽度的部分截断，并在给定行高内垂直居中。
     */
    private static void drawScaledLeft(GuiGraphicsExtractor g, Font font, String text,
                                       int x, int y, int maxW, int lineH,
                                       int color, float scale) {
        // The limit is in unscaled font units because the text is drawn scaled: maxW 202 at scale
        // 0.8 allows (202 - 2) / 0.8 = 250 units, which render as 200 px.
        int maxLen = Math.max(0, (int) ((maxW - 2) / scale));
        String fitted = font.plainSubstrByWidth(text, maxLen);
        g.pose().pushMatrix();
        // Centers the scaled glyph height in lineH and never shifts upward when the text is taller
        // than lineH.
        g.pose().translate(x, y + Math.max(0f, (lineH - Math.round(font.lineHeight * scale)) / 2f));
        g.pose().scale(scale, scale);
        g.text(font, fitted, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /**
     * Wraps all log lines to the box width, keeps the view pinned to the newest line when needed,
     * and draws them scaled inside a scissor.
     */
    private void drawLogBox(GuiGraphicsExtractor g, Font font, List<RepoSyncJob.LogLine> logs) {
        GuiHelper.fillEntryCard(g, logBoxX, logBoxY, logBoxW, logBoxH, false);
        int innerX = logBoxX + BORDER + LOG_PAD;
        int innerY = logBoxY + BORDER + LOG_PAD;
        int scrollbarGutter = 6;
        int innerWpx = Math.max(1, logBoxW - BORDER * 2 - LOG_PAD * 2 - scrollbarGutter);
        int innerHpx = Math.max(1, logBoxH - BORDER * 2 - LOG_PAD * 2);

        // Width in unscaled font units, since text is drawn at LOG_SCALE: a 300 px interior wraps
        // at 400 units; at least 8.
        int wrapW = Math.max(8, (int) (innerWpx / LOG_SCALE));

        List<DrawnLine> lines = wrapLogs(font, logs, wrapW);
        int lineH = Math.max(1, Math.round(font.lineHeight * LOG_SCALE));
        int contentH = lines.size() * lineH;
        // Content height counts wrapped lines, e.g. 40 lines at round(9 * 0.75) = 7 px is 280 px;
        // with a 150 px interior the max scroll is 130.
        logMaxScroll = Math.max(0, contentH - innerHpx);
        // Jumps to the bottom only when the log count changed and the user has not scrolled up, so
        // new output never yanks a reader away.
        if (logs.size() != lastLogCount) {
            lastLogCount = logs.size();
            if (pinLogToBottom) logScrollY = logMaxScroll;
        }
        logScrollY = Math.max(0, Math.min(logMaxScroll, logScrollY));

        panel.settings().enableScaledScissor(g, innerX, innerY, innerWpx + scrollbarGutter, innerHpx);
        try {
            int drawY = innerY - logScrollY;
            // Every wrapped line is drawn, even those outside the box; the scissor hides what
            // falls outside.
            for (DrawnLine line : lines) {
                g.pose().pushMatrix();
                g.pose().translate(innerX, drawY);
                g.pose().scale(LOG_SCALE, LOG_SCALE);
                g.text(font, line.text(), 0, 0, line.color(), false);
                g.pose().popMatrix();
                drawY += lineH;
            }
        } finally {
            g.disableScissor();
        }

        GuiHelper.drawPanelVerticalScrollbar(g, logBoxX, logBoxY, logBoxW, logBoxH,
                logScrollY, logMaxScroll);
    }

    /**
     * Turns log entries into display lines of at most wrapW units, colored by level.
     */
    private static List<DrawnLine> wrapLogs(Font font, List<RepoSyncJob.LogLine> logs, int wrapW) {
        List<DrawnLine> out = new ArrayList<>();
        for (RepoSyncJob.LogLine log : logs) {
            // Only INFO uses the normal color; every other level is drawn in the warning color.
            int color = log.level() == RepoSyncJob.LogLevel.INFO ? TEXT_COLOR : WARN_COLOR;
            List<String> segs = LockChrome.wrapPlain(log.text(), wrapW, font::width);
            if (segs.isEmpty()) {
                // A log whose text wraps to nothing still takes one blank line, so each entry
                // takes at least one row.
                out.add(new DrawnLine("", color));
            } else {
                for (String seg : segs) out.add(new DrawnLine(seg, color));
            }
        }
        return out;
    }

    /**
     * 阶段标识转本地化文案；没有对应翻译时原样返回。
     */
    private static String stageLabel(String stage) {
        if (stage == null || stage.isEmpty()) return "";
        // Builds the key from the raw stage id, e.g. stage "fetch" looks up
        // controlflex.repo.sync.stage.fetch.
        String key = "controlflex.repo.sync.stage." + stage;
        String translated = I18n.get(key);
        // I18n.get returns the key itself when no translation exists, which is how a missing entry
        // is detected.
        return translated.equals(key) ? stage : translated;
    }

    /**
     * Computes window size and position and right-aligns the buttons, writing the fields used by
     * render and the mouse handlers.
     */
    private void layout(Font font, int screenW, int screenH, boolean running, boolean idle) {
        // 固定窗口：取屏幕比例上下限，内容多时日志框内部滚动，不随文字数量自适应尺寸
        innerW = Math.max(400, Math.min(580, (int) (screenW * 0.72f)));
        // Example: a 640x360 screen gives innerW = clamp(460, 400, 580) = 460 and innerH =
        // clamp(259, 240, 320) = 259.
        innerH = Math.max(240, Math.min(320, (int) (screenH * 0.72f)));

        int totalW = innerW + BORDER * 2;
        int totalH = innerH + BORDER * 2;
        // Centered, but kept at least 5 px from the top-left when the screen is smaller than the
        // window.
        modalOuterX = Math.max(BORDER + 4, (screenW - totalW) / 2);
        modalOuterY = Math.max(BORDER + 4, (screenH - totalH) / 2);

        textX = modalOuterX + BORDER + PAD_X;
        contentW = innerW - PAD_X * 2;

        int btnRowH = BTN_H + BTN_ROW_PAD * 2;
        int btnRowTop = modalOuterY + BORDER + innerH - btnRowH;
        primaryY = btnRowTop + (btnRowH - BTN_H) / 2;
        secondY = primaryY;
        copyY = primaryY;

        // Labels must match those drawn in render so the hit boxes fit the visible buttons.
        String primaryLabel = I18n.get(running
                ? "controlflex.repo.sync.stop"
                : "controlflex.repo.sync.start");
        String secondLabel = I18n.get(running
                ? "controlflex.repo.sync.background"
                : "controlflex.binding_panel.dispatch.close");

        primaryW = Math.max(BTN_W_MIN, font.width(primaryLabel) + 12);
        secondW = Math.max(BTN_W_MIN, font.width(secondLabel) + 12);

        // Buttons fill from right to left: secondary at the right padding edge, primary BTN_GAP
        // before it, copy before that.
        int btnRightEdge = modalOuterX + BORDER + innerW - PAD_X;
        secondX = btnRightEdge - secondW;
        primaryX = secondX - BTN_GAP - primaryW;

        if (idle) {
            copyW = 0;
            // With zero width and x at Integer.MIN_VALUE no mouse x can satisfy hit, so the hidden
            // copy button cannot be clicked.
            copyX = Integer.MIN_VALUE;
        } else {
            String copyLabel = I18n.get("controlflex.repo.sync.copy_logs");
            copyW = Math.max(BTN_W_MIN, font.width(copyLabel) + 12);
            copyX = primaryX - BTN_GAP - copyW;
        }
    }

    /**
     * Draws a flat button: a hover-color fill only while the mouse is within it, with the label
     * centered in the box.
     */
    private static void drawButton(GuiGraphicsExtractor g, Font font,
                                   int x, int y, int w, String label,
                                   int mouseX, int mouseY, int hoverColor) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + BTN_H;
        if (hovered) g.fill(x, y, x + w, y + BTN_H, hoverColor);
        g.text(font, label,
                x + (w - font.width(label)) / 2,
                y + (BTN_H - font.lineHeight) / 2,
                0xFFFFFFFF);
    }

    /**
     * Handles only button index 1, returning false for others. A click outside the window closes
     * it; a click inside is always consumed.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 1) return false;
        int totalW = innerW + BORDER * 2;
        int totalH = innerH + BORDER * 2;
        if (mx < modalOuterX || mx >= modalOuterX + totalW
                || my < modalOuterY || my >= modalOuterY + totalH) {
            close();
            return true;
        }

        RepoSyncJob job = RepoService.get().job();
        boolean running = job.state() == RepoSyncJob.State.RUNNING;
        boolean isIdle = job.state() == RepoSyncJob.State.IDLE;
        // Copies the job's full log text to the system clipboard and starts a 3 s toast.
        if (!isIdle && hit(copyX, copyY, copyW, BTN_H, mx, my)) {
            GLFW.glfwSetClipboardString(MCCompat.getWindowHandle(Minecraft.getInstance()),
                    job.logsText());
            copyToastUntilMs = System.currentTimeMillis() + 3000L;
            return true;
        }
        if (hit(primaryX, primaryY, primaryW, BTN_H, mx, my)) {
            if (running) {
                job.requestCancel();
            } else {
                // A new run clears the pin state and the sentinel count so the log box starts at
                // the bottom and follows new output.
                pinLogToBottom = true;
                lastLogCount = -1;
                RepoService.get().startSync();
            }
            return true;
        }
        if (hit(secondX, secondY, secondW, BTN_H, mx, my)) {
            close();
            return true;
        }
        // 窗口内的其余点击一律吞掉
        return true;
    }

    /**
     * Scrolls the content box under the cursor by 24 px per wheel unit, with positive delta moving
     * up, and consumes all wheel events over the window.
     */
    public boolean mouseScrolled(double mx, double my, double delta) {
        int totalW = innerW + BORDER * 2;
        int totalH = innerH + BORDER * 2;
        if (mx < modalOuterX || mx >= modalOuterX + totalW
                || my < modalOuterY || my >= modalOuterY + totalH) {
            return false;
        }
        if (my >= logBoxY && my < logBoxY + logBoxH
                && mx >= logBoxX && mx < logBoxX + logBoxW) {
            logScrollY = Math.max(0, Math.min(logMaxScroll,
                    logScrollY - (int) (delta * 24)));
            // Re-pins when the view lands within 1 px of the bottom, so scrolling back down
            // resumes auto-follow.
            pinLogToBottom = logScrollY >= logMaxScroll - 1;
        }
        return true;
    }

    /**
     * Keys and typed characters are not consumed, so the caller may handle them.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char ch, int modifiers) {
        return false;
    }

    /**
     * Nothing runs per tick; all job state is polled during render.
     */
    public void tick() {}

    /**
     * Escape always closes the modal and reports the key as handled, even while a sync is running.
     */
    public boolean consumeEscape() {
        close();
        return true;
    }

    /**
     * Half-open rectangle test: the right and bottom edges are excluded, as in drawButton's hover
     * test.
     */
    private static boolean hit(int x, int y, int w, int h, double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * One wrapped display line and its level color, made by wrapLogs and consumed by drawLogBox.
     */
    private record DrawnLine(String text, int color) {}
}
