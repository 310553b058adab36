/*
 * Draws the radial menu overview: a row of selection-stick toggle buttons, then one card for each
 * menu that exists at indexes 1 to 5. mouseClicked rebuilds the same geometry from the same font
 * and translated labels to hit-test. A stick button changes the manager's selection stick, and a
 * card asks the panel to open its edit modal. Drag, release and scroll events are never consumed.
 */
package com.peldeto.controlflex.gui.panel.radial;

import com.peldeto.controlflex.gui.panel.RadialMenuPanel;
import com.peldeto.controlflex.gui.radial.RadialMenu;
import com.peldeto.controlflex.gui.radial.RadialMenuManager;
import com.peldeto.controlflex.gui.radial.SelectionStick;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

public class RadialMenuListView {

    private final RadialMenuPanel panel;
    private int x, y, w, h;

    private static final int CARD_H = 30;
    private static final int BADGE_SIZE = 18;
    private static final int STICK_LABEL_X = 10;
    private static final int STICK_LABEL_GAP = 10;
    private static final int STICK_BTN_H = 18;
    private static final int STICK_BTN_PAD = 8;
    private static final int STICK_BTN_GAP = 4;

    public RadialMenuListView(RadialMenuPanel panel) {
        this.panel = panel;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    /**
     * Missing menus are skipped without leaving a gap, so card positions depend on which menus
     * exist. With y = 0, the stick row is at 8, the first card at 8+18+10 = 36 and the next at 72.
     */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Font font = Minecraft.getInstance().font;
        RadialMenuManager mgr = RadialMenuManager.getInstance();
        int lineY = y + 8;

        renderStickSelector(g, font, lineY, mouseX, mouseY);
        lineY += STICK_BTN_H + 10;

        for (int i = 1; i <= 5; i++) {
            RadialMenu menu = mgr.getMenu(i);
            if (menu == null) continue;
            renderMenuCard(g, font, menu, i, lineY, mouseX, mouseY);
            lineY += CARD_H + 6;
        }
    }

    /**
     * Each button is as wide as its label plus 16 px, with 4 px between buttons. A 40 px label
     * gives a 56 px button, and the next one starts 60 px later. Unlike the edit view's tabs, the
     * selected button also shows the pointer cursor when hovered.
     */
    private void renderStickSelector(GuiGraphicsExtractor g, Font font, int lineY, int mx, int my) {
        SelectionStick current = RadialMenuManager.getInstance().getSelectionStick();
        String label = I18n.get("controlflex.radial.selection_stick");
        int labelX = x + STICK_LABEL_X;
        g.text(font, label, labelX, lineY + 4, 0xFFAAAAAA);

        int btnX = labelX + font.width(label) + STICK_LABEL_GAP;
        for (SelectionStick opt : SelectionStick.values()) {
            String btnLabel = I18n.get(opt.labelKey());
            int btnW = font.width(btnLabel) + STICK_BTN_PAD * 2;
            boolean selected = opt == current;
            boolean hovered = mx >= btnX && mx < btnX + btnW && my >= lineY && my < lineY + STICK_BTN_H;

            int color = selected ? 0xFF4488CC : (hovered ? 0xFF3A3A55 : 0xFF333344);
            int textColor = selected ? 0xFFFFFFFF : 0xFFAAAAAA;
            g.fill(btnX, lineY, btnX + btnW, lineY + STICK_BTN_H, color);
            g.centeredText(font, btnLabel, btnX + btnW / 2, lineY + 5, textColor);
            if (hovered) {
                g.requestCursor(CursorTypes.POINTING_HAND);
            }

            btnX += btnW + STICK_BTN_GAP;
        }
    }

    /**
     * The badge is centred vertically, (30-18)/2 = 6 px below the card top. The subtitle width
     * stops 30 px short of the right edge, leaving room for the right-aligned info text and the
     * arrow.
     */
    private void renderMenuCard(GuiGraphicsExtractor g, Font font, RadialMenu menu, int menuIndex, int lineY, int mx, int my) {
        int cardX = x + 8;
        int cardW = w - 16;
        boolean hovered = mx >= cardX && mx < cardX + cardW && my >= lineY && my < lineY + CARD_H;
        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, CARD_H, hovered);

        int badgeX = cardX + 8;
        int badgeY = lineY + (CARD_H - BADGE_SIZE) / 2;
        GuiHelper.fillEntryBadge(g, badgeX, badgeY, BADGE_SIZE);
        g.centeredText(font, String.valueOf(menuIndex), badgeX + BADGE_SIZE / 2, badgeY + 5, 0xFFEEEEEE);

        int textX = badgeX + BADGE_SIZE + 6;
        int titleY = GuiHelper.entryCardTitleY(font, lineY, CARD_H);
        int subY = GuiHelper.entryCardSubtitleY(font, lineY, CARD_H);
        g.text(font, menu.getName(), textX, titleY, 0xFFDDDDDD);
        GuiHelper.drawEntryCardSubtitle(g, font, menu.getAssignedLayer(), textX, subY, (cardX + cardW) - textX - 30);

        // Shows the mode name and the slot count over a fixed 12.
        String info = menu.getMode().name() + "  " + menu.getSlots().size() + "/" + 12;
        int infoY = lineY + 11;
        g.text(font, info, cardX + cardW - font.width(info) - 30, infoY, 0xFF888888);
        g.text(font, ">", cardX + cardW - 14, infoY, 0xFF666688);
    }

    /**
     * Only button 1 is handled. The geometry here must match renderStickSelector and
     * extractRenderState step for step, because a change to spacing or skip rules on only one side
     * makes clicks land on the wrong element. The first hit wins and consumes the click.
     */
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean isBeforeDrag) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        if (button != 1) return false;

        int lineY = y + 8;

        Font font = Minecraft.getInstance().font;
        String label = I18n.get("controlflex.radial.selection_stick");
        int btnX = x + STICK_LABEL_X + font.width(label) + STICK_LABEL_GAP;
        for (SelectionStick opt : SelectionStick.values()) {
            String btnLabel = I18n.get(opt.labelKey());
            int btnW = font.width(btnLabel) + STICK_BTN_PAD * 2;
            if (mx >= btnX && mx < btnX + btnW && my >= lineY && my < lineY + STICK_BTN_H) {
                RadialMenuManager.getInstance().setSelectionStick(opt);
                return true;
            }
            btnX += btnW + STICK_BTN_GAP;
        }

        lineY += STICK_BTN_H + 10;

        RadialMenuManager mgr = RadialMenuManager.getInstance();
        for (int i = 1; i <= 5; i++) {
            RadialMenu menu = mgr.getMenu(i);
            if (menu == null) continue;
            int cardX = x + 8;
            int cardW = w - 16;
            if (mx >= cardX && mx < cardX + cardW && my >= lineY && my < lineY + CARD_H) {
                panel.openEditModal(i, menu);
                return true;
            }
            lineY += CARD_H + 6;
        }

        return false;
    }

    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        return false;
    }

    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dx, double dy) {
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return false;
    }
}
