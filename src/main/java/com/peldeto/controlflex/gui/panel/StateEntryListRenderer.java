/*
 * Draws the state adaptation list: a row of three "add state" buttons and one two-line card per
 * state entry, each with a type badge, a title of target names, an optional Conflict or User tag,
 * a ">" cue and a summary line. The class does not handle scrolling or clicks. Instead it appends
 * a hit rectangle for each drawn button or card to caller-supplied lists, in drawing order. The
 * shorter renderRows overloads pass empty sets and an empty map down to the full form. That form
 * lays out each card and hands the target list to drawConflictTitle.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.binding.StateEntryRef;
import com.peldeto.controlflex.compat.StateType;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.StateTargetDisplay;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/**
 * 状态适配卡片行与「新增」按钮行的纯渲染逻辑；与滚动/点击命中解耦，命中矩形回给调用方维护。
 */
public final class StateEntryListRenderer {

    /**
     * 单条状态卡片高，与 {@link #renderRows} 写入的命中矩形高一致。
     */
    public static final int CARD_H = 34;
    /** 状态卡片纵向间距；{@link #renderRows} 的行步长 = CARD_H + CARD_GAP。 */
    public static final int CARD_GAP = 6;

    /**
     * 「+ 新增状态」按钮行的高度。
     */
    public static final int ADD_ROW_H = 16;
    private static final int ADD_GAP = 6;
    /** type badge 高。 */
    private static final int BADGE_H = 11;

    /**
     * Only the static methods are used, so the class cannot be instantiated.
     */
    private StateEntryListRenderer() {
    }

    /**
     * 渲染「+ 新增状态」按钮行：一行三个按钮。
     *
     * @param outRects 每个按钮一个命中矩形 {@code {x, y, w, h, stateTypeOrdinal}}，共 3 个
     */
    public static void renderAddButtons(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                                        int mx, int my, List<int[]> outRects) {
        // Bounds are half-open, so the pixel at x + w or y + h counts as outside the row, the same
        // as in the per-segment test below.
        boolean rowHover = mx >= x && mx < x + w && my >= y && my < y + h;
        GuiHelper.fillEntryCard(g, x, y, w, h, rowHover);
        // With w = 100, seg = 33, so the segments are 33, 33 and 34 px wide.
        int seg = w / 3;
        for (int i = 0; i < 3; i++) {
            // Takes the first three constants in declaration order; the index i written into the
            // hit rectangle is that constant's ordinal.
            StateType type = StateType.values()[i];
            int bx = x + i * seg;
            int bw = (i == 2) ? (x + w - bx) : seg;     // 末段吃掉整除余量，保证三段闭合铺满整行
            boolean hover = mx >= bx && mx < bx + bw && my >= y && my < y + h;
            // The hover tint is inset by 1 px so the card's own edge stays visible.
            if (hover) g.fill(bx + 1, y + 1, bx + bw - 1, y + h - 1, 0x1AFFFFFF);
            String label = I18n.get("controlflex.mod_detail.add_state_" + type.sectionName());
            // Trims the label to the segment width minus 8, leaving about 4 px of margin on each
            // side.
            String show = font.plainSubstrByWidth(label, bw - 8);
            g.centeredText(font, show, bx + bw / 2, y + (h - font.lineHeight) / 2,
                    hover ? 0xFF55AAFF : 0xFFCCCCCC);
            if (i < 2) g.fill(bx + bw, y + 2, bx + bw + 1, y + h - 2, 0xFF555560);   // 段间分隔
            // Appends without clearing, so the caller must empty outRects before each frame or it
            // will hold stale rectangles.
            outRects.add(new int[]{bx, y, bw, h, i});
        }
    }

    /** 无冲突、无用户修改标记的入口，委派至 {@link #renderRows(GuiGraphicsExtractor, Font, int, int, int, int, int, List, List, List, Set, Set)}。 */
    public static void renderRows(GuiGraphicsExtractor g, Font font, int x, int w, int top,
                                  int mx, int my, List<StateEntryRef> refs,
                                  List<StateEntryRef> outRows, List<int[]> outRects) {
        // Empty sets mean no card shows a Conflict or User tag.
        renderRows(g, font, x, w, top, mx, my, refs, outRows, outRects, Set.of(), Set.of());
    }

    /**
     * 渲染状态卡片行，追加至 {@code outRows/outRects}；不带逐目标冲突信息。
     *
     * <p>双行结构：
     * <ul>
     *   <li>主行：类型 badge + 标题 (目标名 · 目标名 · +N，冲突目标上色) +
     *       ({@code Conflict} / {@code User} 标记) + 右箭头导航线索；</li>
     *   <li>副行：「N targets · M overrides」摘要灰字。</li>
     * </ul>
     */
    public static void renderRows(GuiGraphicsExtractor g, Font font, int x, int w, int top,
                                  int mx, int my, List<StateEntryRef> refs,
                                  List<StateEntryRef> outRows, List<int[]> outRects,
                                  Set<String> conflicted, Set<String> userModified) {
        renderRows(g, font, x, w, top, mx, my, refs, outRows, outRects,
                conflicted, userModified, Map.of());
    }

    /**
     * 完整形式——额外接受 {@code conflictTargetsByEntry}（{@code runtimeKey → 冲突的目标 id 集合}），
     * 逐目标上色：未冲突目标浅灰 / 冲突目标浅红 / +N 浅灰。
     */
    public static void renderRows(GuiGraphicsExtractor g, Font font, int x, int w, int top,
                                  int mx, int my, List<StateEntryRef> refs,
                                  List<StateEntryRef> outRows, List<int[]> outRects,
                                  Set<String> conflicted, Set<String> userModified,
                                  Map<String, Set<String>> conflictTargetsByEntry) {
        // row is the top y of the current card and grows by one card step per entry.
        int row = top;
        for (StateEntryRef ref : refs) {
            boolean hover = mx >= x && mx < x + w && my >= row && my < row + CARD_H;
            GuiHelper.fillEntryCard(g, x, row, w, CARD_H, hover);
            // 主行：type-badge（圆角底 + 边框 + 上色文字） + 标题 + Conflict/User + `>` 导航
            String typeLabel = I18n.get(ref.entry().type.i18nKey());
            // The badge is the label width plus 4 px of padding on each side, matching the text
            // drawn at bx + 4.
            int badgeW = font.width(typeLabel) + 8;
            int bx = x + 5;
            int by = row + 4;
            GuiHelper.drawRoundedFillWithBorder(g, bx, by, badgeW, BADGE_H, 2,
                    typeBg(ref.entry().type), typeBorder(ref.entry().type), 1);
            g.text(font, typeLabel, bx + 4, by + 1, typeText(ref.entry().type));

            int titleX = bx + badgeW + 6;
            // 冲突/User 标记 + `>` 占右端；有标记时为标题预留标记宽。
            boolean isConflict = conflicted.contains(ref.runtimeKey());
            boolean isUserMod = userModified.contains(ref.runtimeKey());
            // When a tag is shown, the reserve is always sized for "Conflict", even when the tag
            // is "User", so titles do not shift between the two. Without a tag, 28 px is kept for
            // the ">" cue.
            int titleTailW = isConflict || isUserMod ? font.width("Conflict") + 14 + 12 : 28;
            // Example: x = 0, w = 200 and badgeW = 48 give titleX = 59, so with no tag titleMaxW =
            // 190 - 59 - 28 = 103. On narrow cards this can go negative, which is why it is
            // clamped to 1 below.
            int titleMaxW = (x + w - 10) - titleX - titleTailW;
            // This centred y is used for the tag and the ">", while the title and summary use the
            // GuiHelper card offsets.
            int titleY = row + (CARD_H - font.lineHeight) / 2;
            if (isConflict || isUserMod) {
                String tag = isConflict ? "Conflict" : "User";
                int tagW = font.width(tag);
                // The tag ends 10 px to the left of the ">", which is drawn at x + w - 10.
                int tagX = (x + w - 10) - 10 - tagW;
                int tagColor = isConflict ? 0xFFCC4444 : 0xFFF0B45A;   // 冲突红 / User 橙
                g.text(font, tag, tagX, titleY, tagColor);
            }
            g.text(font, ">", x + w - 10, titleY, 0xFFAAAAAA);

            // 标题逐目标折叠：单目标完整显示 / 多目标 ` A · B ` 连续文字 / 末尾 ` +N`。
            // 命中 conflictTargets 集合的目标上浅红。
            Set<String> idConflicted = conflictTargetsByEntry.getOrDefault(ref.runtimeKey(), Set.of());
            drawConflictTitle(g, font, ref, titleX, GuiHelper.entryCardTitleY(font, row, CARD_H),
                    Math.max(1, titleMaxW), idConflicted);

            // 副行：N targets · M overrides
            int overrides = 0;
            // Counts every key across all layer maps.
            for (java.util.Map<String, String> layer : ref.entry().layers.values()) overrides += layer.size();
            if (overrides == 0) overrides = ref.entry().overrideActions.size();  // 无分层覆盖时回退到 overrideActions
            String summary = I18n.get("controlflex.state_adaptation.card_summary",
                    ref.entry().targets.size(), overrides);
            // Trims the summary to w - 80, so it stays short of the card's right edge.
            g.text(font, font.plainSubstrByWidth(summary, w - 80), x + 5,
                    GuiHelper.entryCardSubtitleY(font, row, CARD_H), 0xFF666688);

            // outRows and outRects grow together, so index i in one matches index i in the other.
            outRows.add(ref);
            outRects.add(new int[]{x, row, w, CARD_H});
            // Each card advances the cursor by 40 px: a 34 px card plus a 6 px gap.
            row += CARD_H + CARD_GAP;
        }
    }

    /**
     * 渲染标题 id 列表：单目标完整显示，多目标 ` A · B ` 连续文字，末尾 ` +N`。
     * 逐个 fit 检查，并为行尾 `+N` 预留宽度。
     *
     * <p>每个目标按 {@code conflictTargets} 集合上色——
     * <ul>
     *   <li>属于冲突子集 → {@code 0xFFFF9A9A} 浅红；</li>
     *   <li>未冲突 → {@code 0xFFDDDDDD} 浅灰。</li>
     * </ul>
     * 分隔符 ` · ` 与 {@code +N} 一律浅灰。</p>
     */
    private static void drawConflictTitle(GuiGraphicsExtractor g, Font font, StateEntryRef ref,
                                          int titleX, int titleY, int maxW,
                                          Set<String> conflictTargets) {
        int xCursor = titleX;
        int shown = 0;
        int total = ref.entry().targets.size();
        for (String id : ref.entry().targets) {
            String idName = StateTargetDisplay.name(id, ref.entry().type);
            // Counts the targets after this one, which is what " +N" would show if this target
            // were the last drawn.
            int remaining = total - shown - 1;
            int suffixReserve = remaining > 0 ? font.width(" +" + remaining) : 0;
            String sep = shown == 0 ? "" : " · ";
            int sepW = font.width(sep);
            // The width left for this name after the separator and the reserved suffix are taken
            // out.
            int availW = titleX + maxW - xCursor - sepW - suffixReserve;
            // 后续目标先用**完整名**测宽（宁完整放不下就停，别露半截）；首项则截断到可用宽，
            // 否则单个超长目标名会把整段标题清空，连目标是谁都看不见。
            if (shown > 0 && availW < font.width(idName)) break;
            // For later targets this returns the full name, because the check above already
            // ensured it fits. Only the first target can come back trimmed.
            String showName = font.plainSubstrByWidth(idName, Math.max(1, availW));
            if (shown > 0) {
                g.text(font, sep, xCursor, titleY, 0xFFDDDDDD);
                xCursor += sepW;
            }
            int compColor = conflictTargets.contains(id) ? 0xFFFF9A9A : 0xFFDDDDDD;
            g.text(font, showName, xCursor, titleY, compColor);
            xCursor += font.width(showName);
            shown++;
            // 首项被截断或已达预算即不再追加——显示部分须是连续前缀
            if (!showName.equals(idName) || (xCursor - titleX) >= maxW) break;
        }
        // This is the number of targets not drawn; a target rejected by the width check is not
        // counted as shown. Example: five targets with two drawn gives " +3".
        int done = total - shown;
        if (done > 0) g.text(font, " +" + done, xCursor, titleY, 0xFFDDDDDD);
    }

    /** 三档状态类型的文本上色。 */
    private static int typeText(StateType t) {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // StateType fails to compile until each of these three methods handles it.
        return switch (t) {
            case DRIVING -> 0xFFF0B45A;
            case HOLDING -> 0xFF6FD39A;
            case AIMING -> 0xFF7FB2FF;
        };
    }

    /** 三档状态类型的徽记背景。 */
    private static int typeBg(StateType t) {
        return switch (t) {
            case DRIVING -> 0xFF2A2114;
            case HOLDING -> 0xFF14261C;
            case AIMING -> 0xFF141E33;
        };
    }

    /** 三档状态类型的徽记 1 px 边框（比背景稍亮）。 */
    private static int typeBorder(StateType t) {
        return switch (t) {
            case DRIVING -> 0xFF5A4520;
            case HOLDING -> 0xFF2C5A3E;
            case AIMING -> 0xFF2C4470;
        };
    }
}
