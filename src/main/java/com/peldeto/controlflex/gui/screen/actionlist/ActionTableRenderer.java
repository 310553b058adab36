/*
 * Draws the action-list table: a header row, three kinds of body rows (registry actions, state
 * overrides and virtual keyboard keys), column dividers and row bottom lines. Each row method
 * paints a hover background, a scaled and clipped name label, one cell per layer (button glyphs, a
 * dash or a slash), a keyboard cell and an optional move column. Tooltips are never drawn here;
 * text and a color are handed to the caller's tipSink so the caller can draw them on top. Conflict
 * highlighting reads two static caches that are built lazily on first use and dropped by
 * beginFrame, so callers should call beginFrame once per frame before drawing rows, or cells keep
 * showing conflicts from an older registry state. The scaled helpers each push a pose matrix and
 * pop it before returning, so the transforms never leak into the caller.
 */
package com.peldeto.controlflex.gui.screen.actionlist;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionDispatcher;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.KeyConflictIndex;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.menu.ActionDetailModal;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.platform.Services;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/**
 * 共享行渲染：绘表头和单行（操作名 + 各层数据格 + 全局键盘格 + 可选移动列）。
 * <p>
 * 行体按表格样式呈现：行间/列间分割细线、数据格居中。
 */
public final class ActionTableRenderer {

    /**
     * Every row method uses this height for hover tests, fills and vertical centering.
     * drawRowBottomLine places its line at rowY + ROW_H - 1, so the line stays inside the row it
     * closes.
     */
    public static final int ROW_H = 24;
    public static final int COLUMN_HEADER_H = 18;

    /** 操作名格文本左侧内边距。 */
    public static final int ACTION_TEXT_PAD_X = 4;

    /** 悬停行底色。 */
    private static final int ROW_HOVER_BG = 0xFF141518;

    /** 空槽占位字符的缩放系数。 */
    private static final float EMPTY_GLYPH_SCALE = 0.55f;
    /** 键盘列键名与操作名标签的缩放系数：防止长名称戳过列边框。 */
    private static final float KEY_LABEL_SCALE = 0.8f;
    /** 表头层列 / 键盘列标签的缩放系数。 */
    private static final float HEADER_SCALE = 0.75f;
    /** 未绑定【—】的颜色。 */
    private static final int EMPTY_UNBOUND_COLOR = 0xFF3A3A48;
    /** 非该层成员【/】的颜色：比 {@link #EMPTY_UNBOUND_COLOR} 更暗，区分语义。 */
    private static final int EMPTY_NA_COLOR = 0xFF2E2E38;
    /** 列间/行间分隔线色。 */
    private static final int GRID_COLOR = 0x28FFFFFF;
    /** 冲突格（多个动作绑定同一按键）底色：红色半透明。 */
    private static final int CONFLICT_CELL_BG = 0x33FF5555;
    /** 冲突格内文字/字形的高亮白。 */
    private static final int CONFLICT_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * A null value means "not built yet". keyConflicts() fills it on demand and beginFrame()
     * clears it, so every row drawn in the same frame shares one index.
     */
    private static KeyConflictIndex cachedKeyConflicts;
    /**
     * Maps each layer to a map from binding key to the action ids bound to that key. All layers
     * are filled in one pass on the first request.
     */
    private static java.util.Map<String, java.util.Map<String, java.util.List<String>>> cachedPadConflictsByLayer;

    private ActionTableRenderer() {}

    /** 清掉帧级冲突缓存，下次查询时按当前 registry 重建。 */
    public static void beginFrame() {
        // Nulling instead of rebuilding keeps the work lazy. A frame that never asks about
        // conflicts never builds either structure, and the next query rebuilds from whatever the
        // registry holds at that moment.
        cachedKeyConflicts = null;
        cachedPadConflictsByLayer = null;
    }

    /** 表头：操作列 + 全部层列 + 键盘列。 */
    public static void renderHeaders(GuiGraphicsExtractor g, Font font,
        int headerY, ActionListColumns.Layout cols) {
        // Asks for every layer. The loop in the full overload still clamps the count to
        // cols.layerX().length.
        renderHeaders(g, font, headerY, cols, BindingRegistry.LAYERS.size());
    }

    /** 表头（限定层数）：层页只渲本层一列（layerCount=1）。 */
    public static void renderHeaders(GuiGraphicsExtractor g, Font font,
        int headerY, ActionListColumns.Layout cols, int layerCount) {
        // The keyboard column header is included by default.
        renderHeaders(g, font, headerY, cols, layerCount, true);
    }

    /**
     * 表头（限定层数 + 键盘列开关）。
     *
     * @param layerCount 渲染的层列数（从 {@link BindingRegistry#LAYERS} 前端裁切）
     */
    public static void renderHeaders(GuiGraphicsExtractor g, Font font,
        int headerY, ActionListColumns.Layout cols, int layerCount, boolean includeKeyboard) {
        int color = 0xFFAAAAAA;

        // 操作列：左对齐（与 body 名字格视觉对齐）
        String actionHeader = I18n.get("controlflex.key_mapping.col_action");
        // Keeps two extra pixels free on the right. The max() stops a narrow column from giving a
        // negative width: for example, actionW 5 gives 5 - 4 - 2 = -1, which is clamped to 0.
        int actionMaxW = Math.max(0, cols.actionW() - ACTION_TEXT_PAD_X - 2);
        g.text(font, font.plainSubstrByWidth(actionHeader, actionMaxW),
            cols.actionX() + ACTION_TEXT_PAD_X, headerY, color);

        // 层列：居中缩放渲染，与窄列宽度对齐
        for (int i = 0; i < Math.min(layerCount, cols.layerX().length); i++) {
            String label = layerHeaderShort(i);
            drawCenteredTextScaled(g, font, label, cols.layerX()[i], headerY,
                cols.layerW(), font.lineHeight, color, HEADER_SCALE);
        }

        // 键盘列：调用方传 false 跳过
        if (includeKeyboard) {
            String s = I18n.get("controlflex.key_mapping.col_keyboard");
            drawCenteredTextScaled(g, font, s, cols.keyboardX(), headerY,
                cols.keyboardW(), font.lineHeight, color, HEADER_SCALE);
        }
    }

    /** 层列表头短名（按 {@link BindingRegistry#LAYERS} 下标）。 */
    private static String layerHeaderShort(int i) {
        // The labels are fixed strings indexed like BindingRegistry.LAYERS, not localized keys.
        // Index 6 and any higher index both fall back to "SCREEN".
        return switch (i) {
            case 0 -> "MAIN";
            case 1 -> "SHIFT 1";
            case 2 -> "SHIFT 2";
            case 3 -> "SHIFT 3";
            case 4 -> "SHIFT 4";
            case 5 -> "OVERLAY";
            case 6 -> "SCREEN";
            default -> "SCREEN";
        };
    }

    /**
     * 单行渲染：
     * <ol>
     *   <li>操作名（左）—— 被裁切时悬停通过 {@code tipSink} 提供全名提示；</li>
     *   <li>各层数据格 —— 非该层成员显 <b>【/】</b>；成员但未绑定显 <b>【—】</b>；绑定显按钮字形；</li>
     *   <li>全局键盘格 —— 无 KeyMapping 显 <b>【/】</b>；未绑显 <b>【—】</b>；已绑显键名；</li>
     *   <li>移动列（可选）。</li>
     * </ol>
     *
     * @param tipSink 收集悬停提示（文本 + 颜色）的回调，由调用方统一叠加绘制。
     */
    public static void renderRow(GuiGraphicsExtractor g, Font font,
        String actionId, int rowX, int rowY, int rowW, ActionListColumns.Layout cols,
        int mx, int my, java.util.function.BiConsumer<String, Integer> tipSink) {

        // The intervals are half-open: the right and bottom edges are excluded, so a pointer on
        // the boundary between two rows hovers only the lower one. The fill below spans actionX to
        // tableRight, not rowX to rowX + rowW.
        boolean hovered = mx >= rowX && mx < rowX + rowW
            && my >= rowY && my < rowY + ROW_H;
        if (hovered) {
            g.fill(cols.actionX(), rowY, cols.tableRight(), rowY + ROW_H, ROW_HOVER_BG);
        }

        // The registry may be null. Every registry read below is guarded, and with no registry the
        // enabled and locked flags are both false.
        ModCompatManager mcm = ModCompatManager.getInstance();
        com.peldeto.controlflex.binding.BindingRegistry registry = ControlFlex.getBindingRegistry();

        // 名字格：悬停时变色；被裁切时悬停给出全名 tooltip。
        String name = BindingRegistry.getActionLocalizedName(actionId);
        boolean actionHovered = mx >= cols.actionX() && mx < cols.actionX() + cols.actionW()
            && my >= rowY && my < rowY + ROW_H;
        int actionColor = actionHovered ? 0xFFFFFFAA : 0xFFCCCCCC;
        // The returned flag is true when the whole name, scaled, is wider than the cell. The
        // full-name tooltip is therefore offered only when the label was actually cut off.
        boolean actionOverflow = drawScaledLeftLabel(g, font, name,
            cols.actionX() + ACTION_TEXT_PAD_X, rowY,
            cols.actionW() - ACTION_TEXT_PAD_X, ROW_H,
            actionColor, KEY_LABEL_SCALE);
        if (actionHovered && actionOverflow) {
            // Plain tips pass color 0. Conflict tips further down pass 0xFFFFAA55, so the caller
            // can tell the two kinds apart.
            tipSink.accept(name, 0);
        }

        // 层数据格：非成员显【/】、成员但未绑显【—】、绑定显按钮字形。
        // 渲染态的真值表由 {@link ActionListLayerCell} 统一给出。
        for (int i = 0; i < BindingRegistry.LAYERS.size(); i++) {
            String layer = BindingRegistry.LAYERS.get(i);
            int cx = cols.layerX()[i];
            int cw = cols.layerW();
            boolean enabled = registry != null && mcm.getLayerMembershipStore()
                .isEnabled(actionId, layer, registry);
            boolean locked = registry != null && registry.lockReasonOf(actionId, layer) != null;
            // 锁定格显有效绑定，其余显存储绑定；无 registry 时为 null → UNBOUND。
            com.peldeto.controlflex.binding.ActionBinding shown = locked
                ? (registry != null ? registry.getEffectiveBinding(actionId, layer) : null)
                : (registry != null ? registry.getStoredBinding(actionId, layer) : null);
            boolean shownBound = shown != null && shown.isBound();
            // The shown binding counts as bound only if it is non-null and isBound() is true.
            // ActionListLayerCell turns this flag and the membership flag into one of the three
            // states handled by the switch below.
            ActionListLayerCell.State st = ActionListLayerCell.resolve(enabled, shownBound);

            // 本格绑定键与同层其它动作重合 → 冲突底色。
            List<String> padPartners = st == ActionListLayerCell.State.BOUND
                ? padConflictPartners(layer, shown, actionId) : List.of();
            boolean padConflict = !padPartners.isEmpty();
            if (padConflict) {
                // The conflict background is painted before the glyphs so the glyphs stay visible
                // on top of it.
                g.fill(cx, rowY, cx + cw, rowY + ROW_H, CONFLICT_CELL_BG);
            }

            switch (st) {
                case BOUND -> drawPadGlyphs(g, font, shown,
                    cx, rowY, cw, padConflict ? CONFLICT_TEXT_COLOR : 0xFFAAAAAA);
                case UNBOUND -> drawSmallCenteredGlyph(g, font, "\u2014",
                    cx, rowY, cw, ROW_H, EMPTY_UNBOUND_COLOR);
                case NOT_MEMBER -> drawSmallCenteredGlyph(g, font, "/",
                    cx, rowY, cw, ROW_H, EMPTY_NA_COLOR);
            }

            // 锁定格：绘锁图标；悬停（非成员格除外）给出锁定提示。
            if (locked) {
                // The lock chrome is drawn and hit-tested over the cell width plus 4 pixels. Its
                // hover test is therefore wider than the cell test used for the tooltip below.
                int visualW = cw + 4;
                boolean lockHovered = LockChrome.hitListLock(mx, my, cx, rowY, visualW, ROW_H);
                LockChrome.drawListLock(g, cx, rowY, visualW, ROW_H, lockHovered);
            }
            // Tip priority for one cell: a locked, non-NOT_MEMBER cell gives only the lock tip.
            // Otherwise a BOUND cell gives either the conflict list or the normal button and
            // trigger-mode tip. A locked NOT_MEMBER cell gives no tip at all.
            if (locked && st != ActionListLayerCell.State.NOT_MEMBER
                && mx >= cx && mx < cx + cw && my >= rowY && my < rowY + ROW_H) {
                tipSink.accept(I18n.get("controlflex.lock.phase_persistent.tip"), 0);
            } else if (st == ActionListLayerCell.State.BOUND
                && mx >= cx && mx < cx + cw && my >= rowY && my < rowY + ROW_H) {
                if (padConflict) {
                    tipSink.accept(padConflictTip(shown, layer, actionId, padPartners), 0xFFFFAA55);
                } else {
                    tipSink.accept(I18n.get("controlflex.key_mapping.cell.bound.tip",
                        ActionListLayerCell.formatButtons(shown), displayTriggerMode(actionId, shown)), 0);
                }
            }

            // Overlay 层未绑：悬停按是否存在存储绑定给出不同提示；锁定格不给此提示。
            if (!locked && "overlay".equals(layer) && st == ActionListLayerCell.State.UNBOUND
                && mx >= cx && mx < cx + cw && my >= rowY && my < rowY + ROW_H) {
                boolean hasStored = registry != null
                    && registry.getActionBindingsForLayer(layer).containsKey(actionId);
                tipSink.accept(I18n.get(hasStored
                    ? "controlflex.key_mapping.cell.overlay_disabled.tip"
                    : "controlflex.key_mapping.cell.overlay_fallback.tip"), 0);
            }
        }

        // 全局键盘格：无 KeyMapping → 【/】；未绑 → 【—】；已绑 → 键名（被裁切时悬停给出全名）。
        KeyMapping km = ActionDispatcher.getMcKeyMapping(actionId);
        int kx = cols.keyboardX();
        int kw = cols.keyboardW();
        boolean keyColHovered = mx >= kx && mx < kx + kw && my >= rowY && my < rowY + ROW_H;

        if (km == null) {
            drawSmallCenteredGlyph(g, font, "/", kx, rowY, kw, ROW_H, EMPTY_NA_COLOR);
        } else if (ActionDetailModal.resolveBoundKey(km) == null) {
            drawSmallCenteredGlyph(g, font, "\u2014", kx, rowY, kw, ROW_H, EMPTY_UNBOUND_COLOR);
        } else {
            // The label includes the key's modifier. The same string is used for drawing and for
            // both tooltips.
            String keyLabel = ActionDetailModal.boundKeyWithModifierLabel(km);
            // 键冲突：冲突底色 + 高亮键名，悬停列出冲突方。
            List<KeyConflictIndex.ConflictBinding> conflicts = keyConflicts().conflictsFor(actionId);
            boolean hasConflict = !conflicts.isEmpty();
            if (hasConflict) {
                g.fill(kx, rowY, kx + kw, rowY + ROW_H, CONFLICT_CELL_BG);
            }
            int keyColor = hasConflict ? CONFLICT_TEXT_COLOR : 0xFFCCCCCC;
            // The overflow flag is used only when there is no conflict, because the conflict tip
            // already starts with the full key label.
            boolean overflow = drawScaledCenteredKey(g, font, keyLabel, kx, rowY, kw, ROW_H, keyColor);
            if (keyColHovered) {
                if (hasConflict) {
                    tipSink.accept(keyConflictTip(keyLabel, conflicts), 0xFFFFAA55);
                } else if (overflow) {
                    tipSink.accept(I18n.get("controlflex.key_mapping.cell.keyboard.bound.tip", keyLabel), 0);
                }
            }
        }

        // 移动列：显示移动动作文案，悬停变色。
        if (cols.hasMoveColumn()) {
            boolean moveHovered = mx >= cols.moveX() && mx < cols.moveX() + cols.moveW()
                && my >= rowY && my < rowY + ROW_H;
            int moveColor = moveHovered ? 0xFF55AAFF : 0xFFAAAAAA;
            drawScaledCenteredKey(g, font,
                I18n.get("controlflex.mod_detail.move_action"),
                cols.moveX(), rowY, cols.moveW(), ROW_H, moveColor);
        }
    }

    /**
     * 态单行渲染：各层绑格与冲突伴侣经 {@link StateBindingProvider} 取，
     * 其余（名字格、键盘格）与 {@link #renderRow} 一致；移动列显【×】。
     */
    public static void renderStateOverrideRow(GuiGraphicsExtractor g, Font font, String actionId,
        int rowX, int rowY, int rowW, ActionListColumns.Layout cols, int layerCount,
        StateBindingProvider provider, int mx, int my,
        java.util.function.BiConsumer<String, Integer> tipSink) {
        // Same as the full overload with the keyboard cell included.
        renderStateOverrideRow(g, font, actionId, rowX, rowY, rowW, cols, layerCount, provider, mx, my, tipSink, true);
    }

    /** 同上，含键盘列开关：传 {@code false} 跳过键盘格。 */
    public static void renderStateOverrideRow(GuiGraphicsExtractor g, Font font, String actionId,
        int rowX, int rowY, int rowW, ActionListColumns.Layout cols, int layerCount,
        StateBindingProvider provider, int mx, int my,
        java.util.function.BiConsumer<String, Integer> tipSink, boolean includeKeyboard) {
        boolean hovered = mx >= rowX && mx < rowX + rowW && my >= rowY && my < rowY + ROW_H;
        if (hovered) {
            g.fill(cols.actionX(), rowY, cols.tableRight(), rowY + ROW_H, ROW_HOVER_BG);
        }

        String name = BindingRegistry.getActionLocalizedName(actionId);
        boolean actionHovered = mx >= cols.actionX() && mx < cols.actionX() + cols.actionW()
            && my >= rowY && my < rowY + ROW_H;
        int actionColor = actionHovered ? 0xFFFFFFAA : 0xFFCCCCCC;
        boolean actionOverflow = drawScaledLeftLabel(g, font, name,
            cols.actionX() + ACTION_TEXT_PAD_X, rowY, cols.actionW() - ACTION_TEXT_PAD_X, ROW_H,
            actionColor, KEY_LABEL_SCALE);
        if (actionHovered && actionOverflow) {
            tipSink.accept(name, 0);
        }

        // 层绑格：绑 → 按钮字形 + 冲突底色；未绑 → 【—】（不区分非成员）。
        for (int i = 0; i < Math.min(layerCount, cols.layerX().length); i++) {
            String layer = BindingRegistry.LAYERS.get(i);
            int cx = cols.layerX()[i];
            int cw = cols.layerW();
            com.peldeto.controlflex.binding.ActionBinding shown = provider.binding(actionId, layer);
            boolean bound = shown != null && shown.isBound();
            // Partners come from the provider, not from the registry-backed cache, so override
            // rows can report conflicts among override bindings.
            List<String> partners = bound ? provider.conflictPartners(layer, shown, actionId) : List.of();
            boolean conflict = !partners.isEmpty();
            if (conflict) {
                g.fill(cx, rowY, cx + cw, rowY + ROW_H, CONFLICT_CELL_BG);
            }
            if (bound) {
                drawPadGlyphs(g, font, shown, cx, rowY, cw,
                    conflict ? CONFLICT_TEXT_COLOR : 0xFFAAAAAA);
            } else {
                drawSmallCenteredGlyph(g, font, "\u2014", cx, rowY, cw, ROW_H, EMPTY_UNBOUND_COLOR);
            }
            if (bound && mx >= cx && mx < cx + cw && my >= rowY && my < rowY + ROW_H) {
                if (conflict) {
                    tipSink.accept(padConflictTip(shown, layer, actionId, partners), 0xFFFFAA55);
                } else {
                    tipSink.accept(I18n.get("controlflex.key_mapping.cell.bound.tip",
                        ActionListLayerCell.formatButtons(shown), displayTriggerMode(actionId, shown)), 0);
                }
            }
        }

        // 键盘格：与正常行同规则；includeKeyboard=false 时整格跳过。
        KeyMapping km = includeKeyboard ? ActionDispatcher.getMcKeyMapping(actionId) : null;
        int kx = cols.keyboardX();
        int kw = cols.keyboardW();
        boolean keyColHovered = includeKeyboard
            && mx >= kx && mx < kx + kw && my >= rowY && my < rowY + ROW_H;
        if (includeKeyboard) {
            if (km == null) {
                drawSmallCenteredGlyph(g, font, "/", kx, rowY, kw, ROW_H, EMPTY_NA_COLOR);
            } else if (ActionDetailModal.resolveBoundKey(km) == null) {
                drawSmallCenteredGlyph(g, font, "\u2014", kx, rowY, kw, ROW_H, EMPTY_UNBOUND_COLOR);
            } else {
                String keyLabel = ActionDetailModal.boundKeyWithModifierLabel(km);
                List<KeyConflictIndex.ConflictBinding> conflicts = keyConflicts().conflictsFor(actionId);
                boolean hasConflict = !conflicts.isEmpty();
                if (hasConflict) {
                    g.fill(kx, rowY, kx + kw, rowY + ROW_H, CONFLICT_CELL_BG);
                }
                int keyColor = hasConflict ? CONFLICT_TEXT_COLOR : 0xFFCCCCCC;
                boolean overflow = drawScaledCenteredKey(g, font, keyLabel, kx, rowY, kw, ROW_H, keyColor);
                if (keyColHovered) {
                    if (hasConflict) {
                        tipSink.accept(keyConflictTip(keyLabel, conflicts), 0xFFFFAA55);
                    } else if (overflow) {
                        tipSink.accept(I18n.get("controlflex.key_mapping.cell.keyboard.bound.tip", keyLabel), 0);
                    }
                }
            }
        }

        // 移动列：态动作显【×】，悬停变色。
        if (cols.hasMoveColumn()) {
            boolean moveHovered = mx >= cols.moveX() && mx < cols.moveX() + cols.moveW()
                && my >= rowY && my < rowY + ROW_H;
            // The move column here shows a cross instead of the move text, and uses its own idle
            // and hover colors.
            int color = moveHovered ? 0xFFFFAA55 : 0xFF888888;
            drawScaledCenteredKey(g, font, "\u00d7", cols.moveX(), rowY, cols.moveW(), ROW_H, color);
        }
    }

    /**
     * 态单行的绑格/冲突来源，替代 {@link BindingRegistry} 供 {@code renderStateOverrideRow} 使用。
     *
     * <ul>
     *   <li>{@link #binding} —— 该动作在该层的绑定（可为 null）</li>
     *   <li>{@link #conflictPartners} —— 与本格绑定键冲突的其它 actionId，空表示无冲突</li>
     * </ul>
     */
    public interface StateBindingProvider {
        /**
         * May return null. Null, or a binding whose isBound() is false, is drawn as a dash.
         */
        com.peldeto.controlflex.binding.ActionBinding binding(String actionId, String layer);
        /**
         * Called only for bound cells. It must return an empty list rather than null, because the
         * caller calls isEmpty() on the result directly.
         */
        List<String> conflictPartners(String layer, com.peldeto.controlflex.binding.ActionBinding binding, String actionId);
    }

    /**
     * VKBM 虚拟键行渲染：名称格显虚拟键行名；各层格显该键在层内的手柄绑定
     * （层未启用或未绑显【—】）；键盘列显虚拟键键名，冲突时着色并悬停列出冲突方。
     */
    public static void renderVkbmRow(GuiGraphicsExtractor g, Font font, String actionId,
        int rowX, int rowY, int rowW, ActionListColumns.Layout cols,
        int mx, int my, java.util.function.BiConsumer<String, Integer> tipSink) {
        boolean hovered = mx >= rowX && mx < rowX + rowW && my >= rowY && my < rowY + ROW_H;
        if (hovered) {
            g.fill(cols.actionX(), rowY, cols.tableRight(), rowY + ROW_H, ROW_HOVER_BG);
        }

        // The row's id maps to a key definition string. That one string drives the row name, the
        // entry lookup and the keyboard label.
        String keyDef = ActionListVkbm.keyDefOf(actionId);
        String name = ActionListVkbm.rowNameOf(keyDef);
        boolean actionHovered = mx >= cols.actionX() && mx < cols.actionX() + cols.actionW()
            && my >= rowY && my < rowY + ROW_H;
        int actionColor = actionHovered ? 0xFFFFFFAA : 0xFFCCCCCC;
        boolean actionOverflow = drawScaledLeftLabel(g, font, name,
            cols.actionX() + ACTION_TEXT_PAD_X, rowY, cols.actionW() - ACTION_TEXT_PAD_X, ROW_H,
            actionColor, KEY_LABEL_SCALE);
        if (actionHovered && actionOverflow) {
            tipSink.accept(name, 0);
        }

        com.peldeto.controlflex.binding.VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        // The entry is null when there is no manager or no entry for this key. In that case every
        // layer cell below shows a dash.
        com.peldeto.controlflex.binding.VkbmKeyEntry entry = vkbm != null ? vkbm.getEntry(keyDef) : null;
        for (int i = 0; i < BindingRegistry.LAYERS.size(); i++) {
            String layer = BindingRegistry.LAYERS.get(i);
            int cx = cols.layerX()[i];
            int cw = cols.layerW();
            // A binding is taken only for layers the entry enables. Any non-null binding takes the
            // glyph path, so a binding with no controller buttons leaves the cell blank instead of
            // showing a dash.
            com.peldeto.controlflex.binding.ActionBinding binding = entry != null && entry.isLayerEnabled(layer)
                ? entry.layerBinding(layer) : null;
            boolean cellHovered = mx >= cx && mx < cx + cw && my >= rowY && my < rowY + ROW_H;
            if (binding != null) {
                // 与同层其它动作共享同键 → 冲突底色 + 悬停列出冲突方
                java.util.List<String> padPartners = padConflictPartners(layer, binding, actionId);
                boolean padConflict = !padPartners.isEmpty();
                if (padConflict) {
                    g.fill(cx, rowY, cx + cw, rowY + ROW_H, CONFLICT_CELL_BG);
                }
                drawPadGlyphs(g, font, binding, cx, rowY, cw,
                    padConflict ? CONFLICT_TEXT_COLOR : 0xFFAAAAAA);
                if (cellHovered) {
                    if (padConflict) {
                        tipSink.accept(padConflictTip(binding, layer, actionId, padPartners), 0xFFFFAA55);
                    } else {
                        tipSink.accept(I18n.get("controlflex.key_mapping.cell.bound.tip",
                            ActionListLayerCell.formatButtons(binding), displayTriggerMode(actionId, binding)), 0);
                    }
                }
            } else {
                drawSmallCenteredGlyph(g, font, "\u2014", cx, rowY, cw, ROW_H, EMPTY_UNBOUND_COLOR);
            }
        }

        String keyLabel = ActionListVkbm.keyDisplayNameOf(keyDef);
        boolean keyColHovered = mx >= cols.keyboardX() && mx < cols.keyboardX() + cols.keyboardW()
            && my >= rowY && my < rowY + ROW_H;
        // 虚拟键与其它键盘绑定冲突：冲突底色 + 高亮键名，悬停由 {@link #keyConflictTip} 列出冲突方。
        boolean hasConflict = !keyConflicts().conflictsFor(actionId).isEmpty();
        if (hasConflict) {
            g.fill(cols.keyboardX(), rowY, cols.keyboardX() + cols.keyboardW(), rowY + ROW_H, CONFLICT_CELL_BG);
        }
        int keyColor = hasConflict ? CONFLICT_TEXT_COLOR : 0xFFCCCCCC;
        boolean overflow = drawScaledCenteredKey(g, font, keyLabel, cols.keyboardX(), rowY,
            cols.keyboardW(), ROW_H, keyColor);
        if (keyColHovered) {
            if (hasConflict) {
                // A second lookup on the same cached index; no rebuild happens within the frame.
                tipSink.accept(keyConflictTip(keyLabel, keyConflicts().conflictsFor(actionId)), 0xFFFFAA55);
            } else if (overflow) {
                // The overflow tip shows the raw label, unlike registry rows, which wrap the label
                // in a localized message.
                tipSink.accept(keyLabel, 0);
            }
        }
    }

    /** 键盘冲突索引（动作 KeyMapping 按键 ∪ VKBM 虚拟键）；帧级缓存，{@link #beginFrame} 失效。 */
    private static KeyConflictIndex keyConflicts() {
        // Built at most once between two beginFrame calls.
        if (cachedKeyConflicts == null) {
            cachedKeyConflicts = buildOverviewKeyConflicts();
        }
        return cachedKeyConflicts;
    }

    /** 层内按键 → 绑此键的 actionId 列表；帧级缓存，{@link #beginFrame} 失效。 */
    private static java.util.Map<String, java.util.List<String>> padConflictsForLayer(String layer) {
        // If the registry is null, the map stays empty but non-null. Every layer then reports no
        // conflicts until the next beginFrame, even if a registry appears in the meantime.
        if (cachedPadConflictsByLayer == null) {
            cachedPadConflictsByLayer = new java.util.HashMap<>();
            com.peldeto.controlflex.binding.BindingRegistry registry = ControlFlex.getBindingRegistry();
            if (registry != null) {
                for (String l : BindingRegistry.LAYERS) {
                    cachedPadConflictsByLayer.put(l,
                        BindingRegistry.buttonToActionsForLayer(registry.getActionBindingsForLayer(l)));
                }
            }
        }
        // A layer missing from the map yields an empty map instead of null.
        return cachedPadConflictsByLayer.getOrDefault(layer, java.util.Map.of());
    }

    /** 本格绑定键在 layer 内与其它动作冲突时返其它 actionId 列表；未绑或无冲突返空。 */
    private static java.util.List<String> padConflictPartners(String layer,
        com.peldeto.controlflex.binding.ActionBinding binding, String actionId) {
        // An unbound or missing binding can never conflict.
        if (binding == null || !binding.isBound()) return java.util.List.of();
        // Actions are grouped by BindingRegistry.bindingKey, and the group includes the asking
        // action itself.
        java.util.List<String> all = padConflictsForLayer(layer)
            .getOrDefault(BindingRegistry.bindingKey(binding), java.util.List.of());
        // One entry means only this action uses the key. For example, all = [jump, sneak] with
        // actionId jump leaves others = [sneak].
        if (all.size() <= 1) return java.util.List.of();
        java.util.List<String> others = new java.util.ArrayList<>(all.size());
        // Filters out every occurrence of this action's id and keeps the original order of the
        // partners.
        for (String id : all) if (!id.equals(actionId)) others.add(id);
        return others;
    }

    /** 触发模式显示：shift 层切换动作与 phase 持久动作一律显示"按住"，其它动作显示存储值。 */
    private static String displayTriggerMode(String actionId, com.peldeto.controlflex.binding.ActionBinding binding) {
        // The four shift-layer actions and any phase-persistent action always display HOLD,
        // whatever trigger mode is stored. Every other action needs a non-null binding for the
        // stored mode to be read.
        if ("layer_shift1".equals(actionId) || "layer_shift2".equals(actionId)
                || "layer_shift3".equals(actionId) || "layer_shift4".equals(actionId)
                || com.peldeto.controlflex.compat.ModCompatManager.getInstance().isPhasePersistentAction(actionId)) {
            return com.peldeto.controlflex.binding.TriggerMode.HOLD.getDisplayName();
        }
        return binding.getTriggerMode().getDisplayName();
    }

    /** 层内按键冲突悬停提示：首行按键 + 层名，随后每行一个冲突方。 */
    private static String padConflictTip(com.peldeto.controlflex.binding.ActionBinding binding,
        String layer, String actionId, java.util.List<String> partners) {
        // The "gui" layer is shown as SCREEN. Every other layer id is uppercased with the ROOT
        // locale, so "overlay" becomes "OVERLAY" whatever the user's locale is.
        String layerLabel = "gui".equals(layer) ? "SCREEN" : layer.toUpperCase(java.util.Locale.ROOT);
        StringBuilder sb = new StringBuilder(I18n.get("controlflex.binding_panel.dispatch.pad_conflict_prefix",
            ActionListLayerCell.formatButtons(binding), layerLabel));
        for (String id : partners) {
            // Each partner goes on its own line, prefixed with a middle dot.
            sb.append('\n').append("\u00b7 ").append(conflictPartnerName(id));
        }
        return sb.toString();
    }

    /** 冲突方 id → 本地化行名（VKBM id 取虚拟键行名，其余取动作名）。 */
    private static String conflictPartnerName(String actionId) {
        // Virtual-key ids are turned into their row name through the key definition. All other ids
        // use the action's localized name.
        if (ActionListVkbm.isVkbmId(actionId)) {
            return ActionListVkbm.rowNameOf(ActionListVkbm.keyDefOf(actionId));
        }
        return BindingRegistry.getActionLocalizedName(actionId);
    }

    /** 构建键盘冲突索引：跳过过期动态动作与未绑键的动作，并纳入全部 VKBM 虚拟键。 */
    private static KeyConflictIndex buildOverviewKeyConflicts() {
        java.util.Map<String, KeyConflictIndex.BoundKey> keys = new java.util.HashMap<>();
        for (String actionId : com.peldeto.controlflex.binding.BindingRegistry.getActionIds()) {
            // Stale dynamic actions are left out of the index, so they neither show conflicts nor
            // appear as partners.
            if (com.peldeto.controlflex.compat.ModCompatManager.getInstance().isStaleDynamicAction(actionId)) continue;
            KeyMapping km = ActionDispatcher.getMcKeyMapping(actionId);
            // Actions whose mapping resolves to no key are skipped, so an unbound key never takes
            // part in a conflict.
            InputConstants.Key key = ActionDetailModal.resolveBoundKey(km);
            if (key == null) continue;
            // The key is stored together with the modifier that the platform input service reports
            // for the mapping.
            keys.put(actionId, new KeyConflictIndex.BoundKey(key, Services.INPUT.getKeyModifier(km)));
        }
        com.peldeto.controlflex.binding.VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        if (vkbm != null) {
            // Each virtual key is stored under "vkbm:" plus its definition string. Definitions
            // that fail to parse, returning null, are silently left out.
            for (String keyDef : vkbm.entries().keySet()) {
                com.peldeto.controlflex.binding.VirtualKbmKeyDef def =
                    com.peldeto.controlflex.binding.VirtualKbmKeyDef.parse(keyDef);
                if (def != null) keys.put("vkbm:" + keyDef,
                    new KeyConflictIndex.BoundKey(def.key(), def.modifier()));
            }
        }
        return new KeyConflictIndex(keys, java.util.Set.of());
    }

    /** 键冲突悬停提示：首行本地化键名，随后每行一个冲突方。 */
    private static String keyConflictTip(String keyLabel, List<KeyConflictIndex.ConflictBinding> conflicts) {
        StringBuilder sb = new StringBuilder(
            I18n.get("controlflex.binding_panel.dispatch.conflict_prefix", keyLabel));
        for (KeyConflictIndex.ConflictBinding c : conflicts) {
            sb.append('\n').append("\u00b7 ").append(conflictPartnerName(c.actionId()));
        }
        return sb.toString();
    }

    /** 移动列命中判定（列不存在返 false）。 */
    public static boolean isMoveColumnHit(ActionListColumns.Layout cols, int mx, int my, int rowY) {
        // Uses the same half-open bounds as the move-column drawing. A layout without a move
        // column never reports a hit.
        return cols.hasMoveColumn()
            && mx >= cols.moveX() && mx < cols.moveX() + cols.moveW()
            && my >= rowY && my < rowY + ROW_H;
    }

    /**
     * 列间浅色垂直分隔线（操作列左侧 / 各层数据列左侧 / 键盘列左侧 / 移动列左侧 / 表格右缘）。
     * <p>
     * 调用方需传入主体表格的 top / bottom y。
     */
    public static void renderDividers(GuiGraphicsExtractor g, ActionListColumns.Layout cols,
        int top, int bottom) {
        renderDividers(g, cols, top, bottom, true);
    }

    /** 列分隔线（带键盘列开关）。 */
    public static void renderDividers(GuiGraphicsExtractor g, ActionListColumns.Layout cols,
        int top, int bottom, boolean includeKeyboard) {
        // An empty or inverted vertical range draws nothing.
        if (bottom <= top) return;
        // 尾线绘到 tableRight-1，与行底线在右缘闭合
        int right = cols.tableRight();
        drawGridVLine(g, cols.actionX(), top, bottom);
        // Draws one line for every laid-out layer column, whatever number of layers the header
        // showed.
        for (int lx : cols.layerX()) drawGridVLine(g, lx, top, bottom);
        if (includeKeyboard) drawGridVLine(g, cols.keyboardX(), top, bottom);
        if (cols.hasMoveColumn()) drawGridVLine(g, cols.moveX(), top, bottom);
        // Drawn at tableRight - 1 so the closing line sits inside the table and meets the row
        // bottom lines at the right edge.
        drawGridVLine(g, right - 1, top, bottom);
    }

    /** 单行底分割细线，绘于行内最后一像素。 */
    public static void drawRowBottomLine(GuiGraphicsExtractor g, int left, int right, int rowY) {
        // Drawn on the row's last pixel row, so consecutive rows do not double the line.
        drawGridHLine(g, left, right, rowY + ROW_H - 1);
    }

    // --- internal draw helpers ---

    /** 控制器按钮字形：以控制器按键字体、最小 16px 插槽居中渲染；无按钮时不绘制。 */
    private static void drawPadGlyphs(GuiGraphicsExtractor g, Font font,
        com.peldeto.controlflex.binding.ActionBinding stored, int colX, int rowY, int colW, int fallbackColor) {
        java.util.List<String> buttons = stored.getControllerButtons();
        // With no controller buttons the cell is left blank; no placeholder is drawn.
        if (buttons == null || buttons.isEmpty()) {
            return;
        }
        com.peldeto.controlflex.guide.GuideEntryResolver.GlyphContext ctx =
            com.peldeto.controlflex.guide.GuideManager.getInstance().createDisplayGlyphContext();
        // Without a glyph mapper, the formatted button names are drawn as plain text, centered
        // vertically in the row and in the given color.
        if (ctx.glyphMapper() == null) {
            // 无字形映射：退回纯文本按钮名
            String label = ActionListLayerCell.formatButtons(stored);
            drawCenteredText(g, font, label, colX, rowY + (ROW_H - font.lineHeight) / 2,
                colW, font.lineHeight, fallbackColor);
            return;
        }
        int glyphW = com.peldeto.controlflex.guide.font.ControllerGlyphRenderer.measure(
            font, ctx.skin(), buttons, ctx.glyphMapper());
        // The slot is at least 16 pixels wide. For example, glyphW 10 and colW 40 give slotW 16
        // and gx = colX + 12. If the slot is wider than the column, the offset is clamped to 0 and
        // the glyphs start at the left edge.
        int slotW = Math.max(16, glyphW);
        int gx = colX + Math.max(0, (colW - slotW) / 2);
        int gy = com.peldeto.controlflex.guide.font.ControllerGlyphRenderer.centeredSlotY(rowY, ROW_H, 16);
        // Glyphs are always drawn in white; fallbackColor applies only to the text path. In the
        // glyph path, conflict cells are marked only by their background.
        com.peldeto.controlflex.guide.font.ControllerGlyphRenderer.drawInSlot(g, font,
            gx, gy, 0xFFFFFFFF, ctx.skin(), buttons, ctx.glyphMapper(), 1.0f);
    }

    /**
     * 在 {@code [x, x+w]} 内按 {@code minScale} 缩放左对齐、垂直居中绘制 {@code text}，
     * 超出可用宽度的部分被裁切。
     * 返回缩放后的全文是否超出可用宽度，调用方据此决定是否挂 tooltip。
     */
    private static boolean drawScaledLeftLabel(GuiGraphicsExtractor g, Font font, String text,
        int x, int y, int w, int h, int color, float minScale) {
        // Widths are compared after scaling, with 0.5 of tolerance. For example, w 100 gives avail
        // 98; at scale 0.8, maxUnscaled is 122, and a 130-pixel name gives 104 > 98.5, so overflow
        // is true.
        int avail = Math.max(0, w - 2);
        int fullW = font.width(text);
        boolean overflow = fullW * minScale > avail + 0.5f;
        int maxUnscaled = Math.max(0, (int) (avail / minScale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        font.width(clipped);
        int th = font.lineHeight;
        // 缩放绕左起点与行垂直中线：translate 到 (x, cy)，scale，再居中绘制文字
        float cy = y + h / 2f;
        g.pose().pushMatrix();
        g.pose().translate(x, cy);
        g.pose().scale(minScale, minScale);
        g.text(font, clipped, 0, Math.round(-th / 2f), color, false);
        g.pose().popMatrix();
        return overflow;
    }

    /**
     * 绘制一个比默认字号更小的空槽占位字符——通过 {@code g.pose()} 的缩放矩阵
     * 以 {@link #EMPTY_GLYPH_SCALE} 等比缩放，并以格中心为中心。
     */
    private static void drawSmallCenteredGlyph(GuiGraphicsExtractor g, Font font,
        String glyph, int x, int y, int w, int h, int color) {
        int tw = font.width(glyph);
        int th = font.lineHeight;
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        g.pose().pushMatrix();
        // The scale is applied about the cell center, and the glyph is drawn at (-tw/2, -th/2) in
        // scaled units, so it shrinks toward the center of the cell, not toward its corner.
        g.pose().translate(cx, cy);
        g.pose().scale(EMPTY_GLYPH_SCALE, EMPTY_GLYPH_SCALE);
        // 从 (-tw/2, -th/2) 起渲染，使视觉上以 (cx, cy) 为中心
        g.text(font, glyph, Math.round(-tw / 2f), Math.round(-th / 2f), color, false);
        g.pose().popMatrix();
    }

    /**
     * 按 {@link #KEY_LABEL_SCALE} 缩放、在 {@code [x, x+w]} 内居中绘制标签，超出可用宽度的部分被裁切。
     *
     * <p>返回 {@code true} 表示缩放后的全文超出可用宽度，调用方可据此 tooltip 给原名。
     */
    private static boolean drawScaledCenteredKey(GuiGraphicsExtractor g, Font font,
        String text, int x, int y, int w, int h, int color) {
        float scale = KEY_LABEL_SCALE;
        int avail = Math.max(0, w - 2);
        int fullW = font.width(text);
        // 以 0.5 容差避免浮点误差误判超宽
        boolean overflow = fullW * scale > avail + 0.5f;
        int maxUnscaled = Math.max(0, (int) (avail / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        // Centering uses the clipped width, so a truncated label stays centered in the cell.
        int tw = font.width(clipped);
        int th = font.lineHeight;
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
        g.text(font, clipped, Math.round(-tw / 2f), Math.round(-th / 2f), color, false);
        g.pose().popMatrix();
        return overflow;
    }

    /**
     * 按 {@code scale} 缩放居中绘制一段文字，缩放后超出 {@code w - 2} 时按字符裁切。
     * 表头层列 / 键盘列共用。
     */
    private static void drawCenteredTextScaled(GuiGraphicsExtractor g, Font font, String text,
        int x, int y, int w, int h, int color, float scale) {
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2f, y + h / 2f);
        g.pose().scale(scale, scale);

        // The clip width is converted to unscaled units. For example, w 40 at scale 0.75 allows 50
        // unscaled pixels, which render back to about 38.
        String clipped = font.plainSubstrByWidth(text,
            Math.max(0, (int) ((w - 2) / scale)));
        int tw = font.width(clipped);
        // Integer division is used here, unlike the Math.round used by the other scaled helpers.
        g.text(font, clipped, -tw / 2, -font.lineHeight / 2, color);

        g.pose().popMatrix();
    }

    private static void drawCenteredText(GuiGraphicsExtractor g, Font font, String text,
        int x, int y, int w, int h, int color) {
        String clipped = font.plainSubstrByWidth(text, Math.max(0, w - 2));
        int tw = font.width(clipped);
        // The offsets are clamped at 0, so text wider than the box starts at its left and top
        // edges instead of moving outside them.
        int tx = x + Math.max(0, (w - tw) / 2);
        int ty = y + Math.max(0, (h - font.lineHeight) / 2);
        g.text(font, clipped, tx, ty, color);
    }

    private static void drawGridVLine(GuiGraphicsExtractor g, int x, int top, int bottom) {
        // Identical top and bottom colors turn the gradient fill into a flat one-pixel line in the
        // semi-transparent grid color.
        g.fillGradient(x, top, x + 1, bottom, GRID_COLOR, GRID_COLOR);
    }

    /**
     * Public so callers can draw horizontal rules, such as the line under the header, in the same
     * grid color.
     */
    public static void drawGridHLine(GuiGraphicsExtractor g, int left, int right, int y) {
        g.fillGradient(left, y, right, y + 1, GRID_COLOR, GRID_COLOR);
    }
}
