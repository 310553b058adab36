/*
 * Draws the key-mapping overview: a card leading to the full action list, then one card per entry
 * of BindingRegistry.LAYERS showing how many actions are enabled on that layer. Clicking a card
 * opens the matching screen. extractRenderState and mouseClicked each walk the same vertical
 * layout from y + 10 - panelScrollY: section title, overview card, a fixed 50 px step, second
 * title, then layer cards 36 px apart. Both walks must change together, or clicks land on the
 * wrong card.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.util.GuiHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;

public class KeyMappingOverviewPanel extends AbstractPanel {

    /**
     * Card height. Together with CARD_GAP it gives the 36 px stride between layer cards, which is
     * also passed as the scroll step.
     */
    private static final int CARD_H = 30;
    private static final int CARD_GAP = 6;
    private static final int CARD_MARGIN = 8;
    private static final int BADGE_SIZE = 18;
    private static final int SECTION_TITLE_H = 17;

    private final SettingsScreen settings;

    public KeyMappingOverviewPanel(SettingsScreen parent) {
        super(parent);
        this.settings = parent;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        // Every row is offset by panelScrollY, so scrolling moves all content together.
        int lineY = y + 10 - panelScrollY;

        g.text(font, "--- " + I18n.get("controlflex.key_mapping.overview_title") + " ---", x + 6, lineY, 0xFFFFFF55);
        lineY += SECTION_TITLE_H + CARD_GAP;

        renderOverviewCard(g, font, lineY, mouseX, mouseY);
        // A fixed step: the 30 px card plus 20 px of space before the next section title.
        lineY += 50;

        g.text(font, "--- " + I18n.get("controlflex.key_mapping.layer_section_title") + " ---", x + 6, lineY, 0xFFFFFF55);
        lineY += SECTION_TITLE_H + CARD_GAP;

        ModCompatManager mcm = ModCompatManager.getInstance();
        BindingRegistry registry = ControlFlex.getBindingRegistry();

        int cardX = x + CARD_MARGIN;
        int cardW = w - CARD_MARGIN * 2;

        for (int i = 0; i < BindingRegistry.LAYERS.size(); i++) {
            renderLayerCard(g, font, cardX, cardW, i, lineY, mouseX, mouseY, mcm, registry);
            lineY += CARD_H + CARD_GAP;
        }

        // lineY now sits just below the last layer card and is passed to clampPanelScrollToContent
        // as the content end.
        clampPanelScrollToContent(lineY, 10);
    }

    private void renderOverviewCard(GuiGraphicsExtractor g, Font font, int lineY, int mx, int my) {
        int cardX = x + CARD_MARGIN;
        int cardW = w - CARD_MARGIN * 2;
        boolean hovered = mx >= cardX && mx < cardX + cardW && my >= lineY && my < lineY + CARD_H;

        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, CARD_H, hovered);

        int badgeX = cardX + 8;
        int badgeY = lineY + (CARD_H - BADGE_SIZE) / 2;
        GuiHelper.fillEntryBadge(g, badgeX, badgeY, BADGE_SIZE);
        g.centeredText(font, "\u2699", badgeX + BADGE_SIZE / 2, badgeY + 5, 0xFFDDDDDD);

        int textX = badgeX + BADGE_SIZE + 6;
        int titleY = GuiHelper.entryCardTitleY(font, lineY, CARD_H);
        int subY = GuiHelper.entryCardSubtitleY(font, lineY, CARD_H);

        g.text(font, I18n.get("controlflex.key_mapping.view_all_actions"), textX, titleY, 0xFFDDDDDD);
        GuiHelper.drawEntryCardSubtitle(g, font, I18n.get("controlflex.key_mapping.overview_desc"), textX, subY, cardX + cardW - textX - 30);

        BindingRegistry registry = ControlFlex.getBindingRegistry();
        // The total is 0 when no binding registry exists yet. Otherwise it counts every action
        // that is neither screen- or overlay-only nor stale.
        int total = registry != null ? globalActionCount() : 0;
        String info = I18n.get("controlflex.key_mapping.total_action_count", total);
        int textY = lineY + 11;
        // The count text is right-aligned 30 px in from the card's right edge, leaving room for
        // the ">" marker drawn 14 px in.
        g.text(font, info, cardX + cardW - font.width(info) - 30, textY, 0xFF888888);

        g.text(font, ">", cardX + cardW - 14, textY, 0xFF666688);
    }

    private void renderLayerCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW,
                                  int layerIndex, int lineY, int mx, int my,
                                  ModCompatManager mcm, BindingRegistry registry) {
        boolean hovered = mx >= cardX && mx < cardX + cardW && my >= lineY && my < lineY + CARD_H;

        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, CARD_H, hovered);

        int badgeX = cardX + 8;
        int badgeY = lineY + (CARD_H - BADGE_SIZE) / 2;
        GuiHelper.fillEntryBadge(g, badgeX, badgeY, BADGE_SIZE);
        // The badge shows the layer's 1-based position in LAYERS.
        g.centeredText(font, String.valueOf(layerIndex + 1), badgeX + BADGE_SIZE / 2, badgeY + 5, 0xFFEEEEEE);

        int textX = badgeX + BADGE_SIZE + 6;
        int titleY = GuiHelper.entryCardTitleY(font, lineY, CARD_H);
        int subY = GuiHelper.entryCardSubtitleY(font, lineY, CARD_H);

        g.text(font, I18n.get(layerTitleKey(layerIndex)), textX, titleY, 0xFFDDDDDD);
        GuiHelper.drawEntryCardSubtitle(g, font, I18n.get(layerSubtitleKey(layerIndex)), textX, subY, cardX + cardW - textX - 30);

        int count = countEnabledActions(layerIndex, mcm, registry);
        String info = I18n.get("controlflex.key_mapping.layer_action_count", count);
        int textY = lineY + 11;
        g.text(font, info, cardX + cardW - font.width(info) - 30, textY, 0xFF888888);

        g.text(font, ">", cardX + cardW - 14, textY, 0xFF666688);
    }

    /**
     * Maps a position in LAYERS to a subtitle key. Positions 1 to 4 share one subtitle, and any
     * other position besides 0 and 5, including 6 and above, falls to the default.
     */
    private static String layerSubtitleKey(int layerIndex) {
        return switch (layerIndex) {
            case 0 -> "controlflex.key_mapping.layer_subtitle_main";
            case 1, 2, 3, 4 -> "controlflex.key_mapping.layer_subtitle_shift";
            case 5 -> "controlflex.key_mapping.layer_subtitle_overlay";
            default -> "controlflex.key_mapping.layer_subtitle_gui";
        };
    }

    /**
     * Maps a position to a title key, with the same default for positions 6 and above.
     */
    private static String layerTitleKey(int layerIndex) {
        return switch (layerIndex) {
            case 0 -> "controlflex.panel.main_layer";
            case 1 -> "controlflex.panel.shift1_layer";
            case 2 -> "controlflex.panel.shift2_layer";
            case 3 -> "controlflex.panel.shift3_layer";
            case 4 -> "controlflex.panel.shift4_layer";
            case 5 -> "controlflex.panel.overlay_layer";
            default -> "controlflex.panel.gui_layer";
        };
    }

    /**
     * Counts actions enabled on the layer, skipping screen- or overlay-only and stale dynamic
     * actions; unlike the add overlay's filter, layer switches and context-scoped actions are
     * counted. Returns 0 without a registry.
     */
    private int countEnabledActions(int layerIndex, ModCompatManager mcm, BindingRegistry registry) {
        if (registry == null) return 0;
        String layer = BindingRegistry.LAYERS.get(layerIndex);
        int count = 0;
        RegisteredActionRegistry registered = RegisteredActionRegistry.getInstance();
        for (String actionId : BindingRegistry.getActionIds()) {
            if (registered.isScreenOrOverlayOnly(actionId)) continue;
            if (mcm.isStaleDynamicAction(actionId)) continue;
            if (mcm.getLayerMembershipStore().isEnabled(actionId, layer, registry)) {
                count++;
            }
        }
        return count;
    }

    private static int globalActionCount() {
        int count = 0;
        RegisteredActionRegistry registered = RegisteredActionRegistry.getInstance();
        for (String actionId : BindingRegistry.getActionIds()) {
            if (registered.isScreenOrOverlayOnly(actionId)) continue;
            if (ModCompatManager.getInstance().isStaleDynamicAction(actionId)) continue;
            count++;
        }
        return count;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (button != 1) return false;
        // With no scroll, the overview card spans y + 33 to y + 63, and layer card i starts at y +
        // 106 + 36 * i, matching extractRenderState. Only button 1 gets this far.
        int rowY = y + 10 - panelScrollY;
        int cardX = x + CARD_MARGIN;
        int cardW = w - CARD_MARGIN * 2;

        rowY += SECTION_TITLE_H + CARD_GAP;

        if (mouseX >= cardX && mouseX < cardX + cardW && mouseY >= rowY && mouseY < rowY + CARD_H) {
            settings.openActionListScreen();
            return true;
        }
        rowY += 50;

        rowY += SECTION_TITLE_H + CARD_GAP;

        for (int i = 0; i < BindingRegistry.LAYERS.size(); i++) {
            if (mouseX >= cardX && mouseX < cardX + cardW && mouseY >= rowY && mouseY < rowY + CARD_H) {
                settings.openKeyMappingScreen(BindingRegistry.LAYERS.get(i));
                return true;
            }
            rowY += CARD_H + CARD_GAP;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double delta = scrollY;
        applyPanelScroll(delta, CARD_H + CARD_GAP);
        return true;
    }
}
