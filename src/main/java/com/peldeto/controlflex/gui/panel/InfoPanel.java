/*
 * Renders a read-only, scrollable help page: four intro lines, a two-by-two grid of support link
 * buttons, then a series of titled sections. All text is looked up through I18n and word-wrapped
 * to the panel width. Rendering moves a single lineY cursor down from the inherited scroll
 * position and finally hands the end position to the inherited clamp. The link grid records each
 * button's on-screen rectangle while drawing, and mouseClicked tests clicks against those
 * rectangles to open the matching URL.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.gui.support.SupportLinkStyle;
import com.peldeto.controlflex.gui.support.SupportLinks;
import com.peldeto.controlflex.gui.support.SupportMeLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * 关于面板 — 信息展示与支持链接。
 * <p>行高基于 {@code font.lineHeight}。
 */
public class InfoPanel extends AbstractPanel {

    private static final int HORIZONTAL_PAD = 10;
    private static final int LINE_GAP = 4;
    private static final int SECTION_TITLE_GAP = 10;

    /** 支持链接命中区（滚动偏移后的实际屏幕坐标）。 */
    private record LinkCell(int x, int y, int w, int h, String url) {
        /**
         * Half-open test: the right and bottom edges belong to the next cell, not this one.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Rebuilt on each render by drawSupportLinks, so clicks are tested against the latest frame's
     * rectangles. Before the first render the list is empty and no click matches.
     */
    private final List<LinkCell> linkCells = new ArrayList<>();

    private static final String[] INTRO_LINES = {
            "controlflex.info.intro_line1",
            "controlflex.info.intro_line2",
            "controlflex.info.intro_line3",
            "controlflex.info.intro_line4",
    };

    // intro（4 行）与支持链接卡片不在 SECTIONS 中渲染。
    private static final String[][] SECTIONS = {
            { "controlflex.info.section_binding",
              "controlflex.info.binding_layer",
              "controlflex.info.binding_trigger",
              "controlflex.info.binding_shift_rule",
              "controlflex.info.binding_capture",
              "controlflex.info.binding_combo",
              "controlflex.info.binding_cancel",
              "controlflex.info.binding_fn_key",
              "controlflex.info.layer_override_reset",
            },
            { "controlflex.info.section_combo",
              "controlflex.info.combo_desc",
              "controlflex.info.combo_upgrade",
              "controlflex.info.combo_share",
              "controlflex.info.combo_threshold",
            },
            { "controlflex.info.section_radial",
              "controlflex.info.radial_count",
              "controlflex.info.radial_slot_types",
              "controlflex.info.radial_icon",
              "controlflex.info.radial_stick",
              "controlflex.info.radial_trigger",
              "controlflex.info.radial_persist",
            },
            { "controlflex.info.section_camera",
              "controlflex.info.camera_smooth",
              "controlflex.info.camera_sensitivity",
              "controlflex.info.camera_invert",
              "controlflex.info.camera_simulate",
              "controlflex.info.camera_frame_rate",
            },
            { "controlflex.info.section_gui",
              "controlflex.info.cursor_navi",
              "controlflex.info.gui_action",
              "controlflex.info.gui_container",
              "controlflex.info.gui_phys_key",
              "controlflex.info.gui_virtual_mouse",
              "controlflex.info.gui_tab_switch",
            },
            { "controlflex.info.section_cursor",
              "controlflex.info.cursor_drive",
              "controlflex.info.cursor_snap",
              "controlflex.info.cursor_speed",
              "controlflex.info.cursor_slowdown",
            },
            { "controlflex.info.section_other",
              "controlflex.info.other_disable",
              "controlflex.info.other_thresholds",
            },
            { "controlflex.info.section_rumble",
              "controlflex.info.rumble_mode",
              "controlflex.info.rumble_intensity",
              "controlflex.info.rumble_type",
              "controlflex.info.rumble_test",
            },
            { "controlflex.info.section_calibration",
              "controlflex.info.calib_stick",
              "controlflex.info.calib_trigger",
              "controlflex.info.calib_auto",
              "controlflex.info.calib_visual",
            },
            { "controlflex.info.section_multi_gamepad",
              "controlflex.info.multi_hotplug",
              "controlflex.info.multi_identity",
              "controlflex.info.multi_auto_select",
              "controlflex.info.multi_isolation",
            },
            { "controlflex.info.section_template",
              "controlflex.info.template_builtin",
              "controlflex.info.template_switch",
              "controlflex.info.template_modify",
              "controlflex.info.template_add",
              "controlflex.info.template_profile",
            },
            { "controlflex.info.section_compat",
              "controlflex.info.compat_desc",
              "controlflex.info.compat_auto_scan",
              "controlflex.info.compat_special",
              "controlflex.info.compat_gui",
              "controlflex.info.compat_ignore",
              "controlflex.info.compat_skip",
              "controlflex.info.compat_example",
            },
            { "controlflex.info.section_guide",
              "controlflex.info.guide_hud",
              "controlflex.info.guide_list",
              "controlflex.info.guide_open",
              "controlflex.info.guide_config",
            },
            { "controlflex.info.section_detection",
              "controlflex.info.detection_desc",
              "controlflex.info.detection_mode",
              "controlflex.info.detection_columns",
              "controlflex.info.detection_note",
            },
            { "controlflex.info.section_search",
              "controlflex.info.search_text",
              "controlflex.info.search_pinyin",
              "controlflex.info.search_button_filter",
              "controlflex.info.search_mod_filter",
            },
            { "controlflex.info.section_controllers",
              "controlflex.info.ctrl_backend",
              "controlflex.info.ctrl_tested",
            },
            { "controlflex.info.section_platform",
              "controlflex.info.platform_sdl3",
              "controlflex.info.platform_os",
            },
    };

    public InfoPanel(BindingPanelHost parent) {
        super(parent);
    }

    @Override
    public void onActivated() {
        // Every activation shows the page from the top through the inherited scroll reset.
        resetScroll();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        // Starts 5 px below the panel top, shifted by the inherited scroll. The same 5 px is
        // passed to clampPanelScrollToContent at the end.
        int lineY = y + 5 - panelScrollY;
        int px = x + HORIZONTAL_PAD;
        int wrapWidth = textWrapWidth();

        for (String key : INTRO_LINES) {
            lineY = drawWrappedText(g, font, px, lineY, wrapWidth, I18n.get(key), 0xFFCCCCCC);
        }
        // One gap separates the intro from the link grid, and a double gap follows the grid.
        lineY += SECTION_TITLE_GAP;

        lineY = drawSupportLinks(g, mouseX, mouseY, lineY);
        lineY += SECTION_TITLE_GAP * 2;

        // Element 0 of each section is its title, drawn in yellow, and the remaining elements are
        // body lines in grey. Sections after the first get an extra 20 px gap above the title.
        for (int s = 0; s < SECTIONS.length; s++) {
            String[] section = SECTIONS[s];
            if (s > 0) {
                lineY += SECTION_TITLE_GAP * 2;
            }
            lineY = drawWrappedText(g, font, px, lineY, wrapWidth, I18n.get(section[0]), 0xFFFFFF55);
            lineY += SECTION_TITLE_GAP;
            for (int i = 1; i < section.length; i++) {
                lineY = drawWrappedText(g, font, px, lineY, wrapWidth, I18n.get(section[i]), 0xFFAAAAAA);
            }
        }

        // Hands over where the content ended, so the scroll range follows the wrapped text height,
        // which changes with panel width and language.
        clampPanelScrollToContent(lineY, 5);
    }

    /** 支持链接 2×2 网格（按语言优先顺序）。 */
    private int drawSupportLinks(GuiGraphicsExtractor g, int mouseX, int mouseY, int lineY) {
        // Cleared first so that only this frame's cells remain; the cells hold scrolled screen
        // coordinates.
        linkCells.clear();

        int cellW = SupportMeLayout.aboutButtonWidth(w);
        int cellH = SupportMeLayout.cellHeight(cellW);
        int leftX = x + HORIZONTAL_PAD;
        int rightX = leftX + cellW + SupportMeLayout.aboutColumnGap();

        // The first row depends on locale: Simplified Chinese shows IFDIAN then KOFI, and other
        // locales show KOFI then PATREON. The second row is always DISCORD then GITHUB.
        if (SupportLinks.isSimplifiedChineseLocale()) {
            blitLink(g, mouseX, mouseY, leftX, lineY, cellW, cellH, SupportLinkStyle.IFDIAN);
            blitLink(g, mouseX, mouseY, rightX, lineY, cellW, cellH, SupportLinkStyle.KOFI);
        } else {
            blitLink(g, mouseX, mouseY, leftX, lineY, cellW, cellH, SupportLinkStyle.KOFI);
            blitLink(g, mouseX, mouseY, rightX, lineY, cellW, cellH, SupportLinkStyle.PATREON);
        }
        // Rows are separated by 8 px.
        lineY += cellH + 8;
        blitLink(g, mouseX, mouseY, leftX, lineY, cellW, cellH, SupportLinkStyle.DISCORD);
        blitLink(g, mouseX, mouseY, rightX, lineY, cellW, cellH, SupportLinkStyle.GITHUB);
        // Returns the bottom edge of the second row.
        return lineY + cellH;
    }

    private void blitLink(GuiGraphicsExtractor g, int mouseX, int mouseY,
                          int cellX, int cellY, int cellW, int cellH, SupportLinkStyle style) {
        // Every cell is recorded before drawing, even when it is scrolled out of view.
        linkCells.add(new LinkCell(cellX, cellY, cellW, cellH, style.url()));
        style.draw(g, cellX, cellY, cellW, cellH, mouseX, mouseY);
    }

    private int textWrapWidth() {
        // Never narrower than 40 px; e.g. w = 50 gives 30, which is raised to 40.
        return Math.max(40, w - HORIZONTAL_PAD * 2);
    }

    private int drawWrappedText(GuiGraphicsExtractor g, Font font, int px, int lineY, int wrapWidth, String text, int color) {
        // Each wrapped line advances the cursor by lineHeight + LINE_GAP, e.g. 13 px when
        // lineHeight is 9, and the new cursor is returned.
        java.util.List<FormattedCharSequence> lines = font.split(Component.literal(text), wrapWidth);
        for (FormattedCharSequence line : lines) {
            g.text(font, line, px, lineY, color);
            lineY += font.lineHeight + LINE_GAP;
        }
        return lineY;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Only button index 1 opens links.
        if (button != 1) {
            return false;
        }
        // The first cell containing the point opens its URL and consumes the click.
        for (LinkCell cell : linkCells) {
            if (cell.contains(mouseX, mouseY)) {
                SupportLinks.open(cell.url());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double delta = scrollY;
        Font sf = Minecraft.getInstance().font;
        // One step equals two wrapped text lines, e.g. 26 px when lineHeight is 9. Applying and
        // clamping the delta is left to the inherited applyPanelScroll.
        applyPanelScroll(delta, (sf.lineHeight + LINE_GAP) * 2);
        return true;
    }
}
