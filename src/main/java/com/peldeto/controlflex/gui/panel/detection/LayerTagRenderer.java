/*
 * Draws a coloured, fixed-size label naming an input layer, used beside detection log rows.
 * renderTag looks up a background and text colour pair by exact layer name, fills the box and
 * writes the name. Names it does not recognise get grey with white text.
 */
package com.peldeto.controlflex.gui.panel.detection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * 层标签渲染工具
 * <p>
 * 提供盒模型层标签的绘制与尺寸计算，用于显示事件所属的输入层级。
 */
public class LayerTagRenderer {

    // ====== 层级标签颜色 ======
    private static final int LAYER_TAG_MAIN_BG = 0xFF2E7D32;    // 主层 绿色
    private static final int LAYER_TAG_MAIN_FG = 0xFFFFFFFF;
    private static final int LAYER_TAG_SHIFT1_BG = 0xFF1556C0;  // Shift1 蓝色
    private static final int LAYER_TAG_SHIFT1_FG = 0xFFFFFFFF;
    private static final int LAYER_TAG_SHIFT2_BG = 0xFF6A1B9A;  // Shift2 紫色
    private static final int LAYER_TAG_SHIFT2_FG = 0xFFFFFFFF;
    private static final int LAYER_TAG_SHIFT3_BG = 0xFFBF360C;  // Shift3 橙色
    private static final int LAYER_TAG_SHIFT3_FG = 0xFFFFFFFF;
    private static final int LAYER_TAG_SHIFT4_BG = 0xFF4E342E;  // Shift4 棕色
    private static final int LAYER_TAG_SHIFT4_FG = 0xFFFFFFFF;
    private static final int LAYER_TAG_GUI_BG = 0xFFF9A825;     // GUI 金色
    private static final int LAYER_TAG_GUI_FG = 0xFF111111;     // 深色
    private static final int LAYER_TAG_CROSS_BG = 0xFF7B1FA2;   // Cross 紫色
    private static final int LAYER_TAG_CROSS_FG = 0xFFFFFFFF; // 白色

    // 排版参数
    private static final int TAG_H = 8;
    /**
     * Inset of the text from the tag's left edge.
     */
    private static final int TAG_PAD_H = 2;
    /**
     * Every tag is 28 px wide whatever the name's length, so longer names can run past the box.
     */
    private static final int TAG_WIDTH = 28;  // 固定宽度
    /**
     * Added to TAG_H for the filled height, giving a 14 px tall box.
     */
    private static final int TAG_OFFSET_Y = 6;

    /**
     * 渲染层标签
     *
     * @param g GUI图形
     * @param layerName 层名称（Main/Shift1/Shift2/Shift3/Shift4/GUI/Cross）
     * @param x 起始X
     * @param y 事件行Y
     */
    public static void renderTag(GuiGraphicsExtractor g, String layerName, int x, int y) {
        int[] colors = getLayerTagColors(layerName);
        int bg = colors[0];
        int fg = colors[1];
        Font font = Minecraft.getInstance().font;

        // Fills from y + 1 to y + 15 (TAG_H 8 plus offset 6), then writes text at x + 2, y + 4.
        g.fill(x, y + 1, x + TAG_WIDTH, y + 1 + TAG_H + TAG_OFFSET_Y, bg);
        g.text(font, layerName, x + TAG_PAD_H, y + TAG_PAD_H + 2, fg);
    }

    /**
     * 获取层标签宽度
     */
    public static int getTagWidth(String layerName) {
        // Ignores the name and always returns the fixed 28 px.
        return TAG_WIDTH;
    }

    public static int getTagHeight() {
        // Returns TAG_H alone (8); the box drawn by renderTag is TAG_H + TAG_OFFSET_Y tall.
        return TAG_H;
    }

    /**
     * 获取层标签颜色
     * @param layerName 层名称
     * @return [背景色, 前景色]
     */
    private static int[] getLayerTagColors(String layerName) {
        // Matching is case-sensitive, so "main" falls to the grey default. A null name throws
        // NullPointerException, as any switch on a String does.
        return switch (layerName) {
            case "Main" -> new int[]{LAYER_TAG_MAIN_BG, LAYER_TAG_MAIN_FG};
            case "Shift1" -> new int[]{LAYER_TAG_SHIFT1_BG, LAYER_TAG_SHIFT1_FG};
            case "Shift2" -> new int[]{LAYER_TAG_SHIFT2_BG, LAYER_TAG_SHIFT2_FG};
            case "Shift3" -> new int[]{LAYER_TAG_SHIFT3_BG, LAYER_TAG_SHIFT3_FG};
            case "Shift4" -> new int[]{LAYER_TAG_SHIFT4_BG, LAYER_TAG_SHIFT4_FG};
            case "GUI" -> new int[]{LAYER_TAG_GUI_BG, LAYER_TAG_GUI_FG};
            case "Cross" -> new int[]{LAYER_TAG_CROSS_BG, LAYER_TAG_CROSS_FG};
            default -> new int[]{0xFF555555, 0xFFFFFFFF};
        };
    }
}
