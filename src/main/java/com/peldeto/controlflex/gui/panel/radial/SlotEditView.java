/*
 * Edits one slot of a radial menu: its custom name, its icon, which of three action types it runs
 * (a keybinding action, a chat command or using an item), the target for that type and, for items,
 * the interaction mode. Each frame the render methods lay out the rows and record the rectangles
 * of fields, buttons and the list, and the mouse handlers later hit-test against those recorded
 * values. editTarget is the one working target shared by every tab, and a per-type cache restores
 * the previous target when the player switches tabs and back. Keybinding and item targets are
 * picked from a searchable list that is filtered with pinyin-aware matching. Confirm validates the
 * target, builds a fresh RadialItem, puts it into the menu slot, saves and closes the view.
 */
package com.peldeto.controlflex.gui.panel.radial;

import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.radial.BindingRadialItem;
import com.peldeto.controlflex.gui.radial.CommandRadialItem;
import com.peldeto.controlflex.gui.radial.EmptyRadialItem;
import com.peldeto.controlflex.gui.radial.ItemInteractionDefaults;
import com.peldeto.controlflex.gui.radial.ItemInteractionMode;
import com.peldeto.controlflex.gui.radial.RadialIcon;
import com.peldeto.controlflex.gui.radial.RadialIconRegistry;
import com.peldeto.controlflex.gui.radial.RadialItem;
import com.peldeto.controlflex.gui.radial.RadialMenu;
import com.peldeto.controlflex.gui.radial.RadialMenuManager;
import com.peldeto.controlflex.gui.radial.UseItemRadialItem;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.util.LocalizedName;
import com.peldeto.controlflex.util.pinyin.PinyinIndex;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * 槽位编辑子视图：名称行 + 图标行 + 操作行 + 行为面板（命令输入或搜索+列表）+ 底部按钮。
 */
public class SlotEditView extends RadialSubView {

    /**
     * Horizontal inset for the row labels on the left edge; fields start at LABEL_FIELD_X.
     */
    private static final int MARGIN = 10;
    private static final int LABEL_FIELD_X = 60;
    private static final int ROW_H = 18;
    private static final int ROW_GAP = 6;
    private static final int ICON_DRAW = 16;
    private static final int NAME_Y = 32;
    /**
     * Row tops relative to the view's y: name at 32, icon at 32 + 18 + 6 = 56, action tabs at 56 +
     * 24 = 80.
     */
    private static final int ICON_Y = NAME_Y + ROW_H + ROW_GAP;
    private static final int ACTION_Y = ICON_Y + ROW_H + ROW_GAP;
    /**
     * Inner padding of the behavior panel, also used as the vertical gap between the search field,
     * the summary block and the list.
     */
    private static final int CONFIG_PAD = 6;
    private static final int FOOTER_H = 28;

    /**
     * List row heights: keybinding rows are 14 px, item rows 18 px so that a 16 px item icon fits.
     */
    private static final int KEY_ROW_H = 14;
    private static final int ITEM_ROW_H = 18;

    private static final int TOOLBAR_ROW_H = ROW_H;
    private static final int TOOLBAR_GAP = 4;
    private static final int TOOLBAR_BTN_W = 24;
    private static final int SELECTION_BAR_H = 18;
    private static final int SELECTION_BTN_PAD = 6;
    private static final int SELECTION_BTN_GAP = 2;
    private static final int TAB_GAP = 4;

    /**
     * Colors of the selection summary bar; the accent stripe switches between the normal, empty
     * and warning colors.
     */
    private static final int COLOR_SELECTION_BG = 0xFF16161E;
    private static final int COLOR_SELECTION_BG_EMPTY = 0xFF12121A;
    private static final int COLOR_SELECTION_DIVIDER = 0xFF2E2E3A;
    private static final int COLOR_SELECTION_ACCENT = 0xFF3A7A9E;
    private static final int COLOR_SELECTION_ACCENT_EMPTY = 0xFF4A4A55;
    private static final int COLOR_SELECTION_WARN = 0xFFFFAA44;

    private final int menuIndex;
    private final RadialMenu menu;
    private final int slotIndex;

    /**
     * Action tab currently shown; it decides how editTarget is read, validated, rendered and
     * turned into an item.
     */
    private SlotType selectedType;
    /**
     * Working target for selectedType: an action id, a command without its leading slash, or an
     * item id string; never null in the paths shown.
     */
    private String editTarget = "";
    /**
     * Icon spec picked in the icon picker; "auto" is the fallback used when no spec is given.
     */
    private String editIconSpec = "auto";
    private String editDisplayName = "";
    private ItemInteractionMode editInteractionMode = ItemInteractionMode.USE;
    /**
     * Name the slot had when editing started; passed back into LocalizedName.fromEditorInput on
     * confirm.
     */
    private LocalizedName initialName;

    private final EditTextField nameField = new EditTextField(64);
    private final EditTextField commandField = new EditTextField(256);
    private final EditTextField searchField = new EditTextField(256);
    /**
     * Last target entered for each action type, so switching tabs and back restores it; cleared on
     * init and on deactivation.
     */
    private final Map<SlotType, String> typeTargetCache = new EnumMap<>(SlotType.class);

    /**
     * allEntries holds every selectable entry for the current type; filteredEntries is the subset
     * matching the search text and is what the list draws and hit-tests.
     */
    private List<SelectableEntry> allEntries = new ArrayList<>();
    private List<SelectableEntry> filteredEntries = new ArrayList<>();
    /**
     * First visible list row; kept within 0..maxListScroll, where maxListScroll is recomputed from
     * the list height and the entry count.
     */
    private int listScrollOffset = 0;
    private int maxListScroll = 0;

    /**
     * Rectangles recorded during rendering (or by computeListLayout for the list) and read by the
     * click and scroll handlers, so hit areas follow the last frame drawn.
     */
    private int listLayoutX;
    private int listLayoutY;
    private int listLayoutW;
    private int listLayoutH;

    private int commandLayoutX;
    private int commandLayoutY;
    private int commandLayoutW;

    private int searchLayoutX;
    private int searchLayoutY;
    private int searchLayoutW;

    /**
     * Summary bar geometry and button rectangles, rewritten on each render of the bar; a width of
     * 0 means the button was not drawn and cannot be hit.
     */
    private int selectionBarX;
    private int selectionBarY;
    private int selectionBarW;
    private int selectionBarH;
    private int selectionLocateBtnX;
    private int selectionLocateBtnW;
    private int selectionUseNameBtnX;
    private int selectionUseNameBtnW;
    private int interactionUseBtnX;
    private int interactionUseBtnW;
    private int interactionDestroyBtnX;
    private int interactionDestroyBtnW;
    private int interactionRowY;
    /**
     * Set false at the start of each behavior panel render and true only when the summary bar is
     * drawn; mouseClicked checks it before testing bar buttons.
     */
    private boolean selectionBarVisible;

    /** 物品类型且已选目标时，汇总条下方多出一行交互方式切换。 */
    private int selectionBlockHeight(boolean hasTarget) {
        // 38 px covers an 18 px summary row, a divider, a 2 px gap and the 14 px toggle row that
        // starts at barY + 22 and ends at barY + 36.
        boolean showInteraction = selectedType == SlotType.USE_ITEM && hasTarget;
        return showInteraction ? 38 : SELECTION_BAR_H;
    }

    /**
     * One list row; searchText is what item filtering matches against, and the three-argument form
     * reuses displayName as the search text.
     */
    record SelectableEntry(String id, String displayName, String displayNameEn, String searchText) {
        SelectableEntry(String id, String displayName, String displayNameEn) {
            this(id, displayName, displayNameEn, displayName);
        }
    }

    /**
     * Builds the editing state from the slot's current item before the view is ever rendered.
     */
    public SlotEditView(RadialEditHost host, int menuIndex, RadialMenu menu, int slotIndex, RadialItem existingItem) {
        super(host);
        this.menuIndex = menuIndex;
        this.menu = menu;
        this.slotIndex = slotIndex;
        initFromExisting(existingItem);
    }

    /**
     * Maps the existing item to a type and target by its class; any other kind of item opens on
     * the keybinding tab with no target and the auto icon. A command is shown in the field with a
     * leading slash while editTarget keeps the bare form. The custom name is read in the current
     * language, and the final steps seed the type cache, set hints and fill the list.
     */
    private void initFromExisting(RadialItem item) {
        typeTargetCache.clear();
        if (item instanceof BindingRadialItem b) {
            selectedType = SlotType.KEYBINDING;
            editTarget = b.getTargetActionId();
            editIconSpec = b.iconSpec();
        } else if (item instanceof CommandRadialItem c) {
            selectedType = SlotType.COMMAND;
            editTarget = c.getCommand();
            editIconSpec = c.iconSpec();
            commandField.setText(formatCommandForField(c.getCommand()));
        } else if (item instanceof UseItemRadialItem u) {
            selectedType = SlotType.USE_ITEM;
            editTarget = u.getItemId().toString();
            editIconSpec = u.iconSpec();
            editInteractionMode = u.getInteractionMode();
        } else {
            selectedType = SlotType.KEYBINDING;
            editTarget = "";
            editIconSpec = "auto";
            editDisplayName = "";
        }
        initialName = item.customName();
        String explicit = initialName != null
                ? initialName.editable(RadialMenuManager.currentLanguage()) : null;
        editDisplayName = explicit != null ? explicit : "";
        nameField.setText(editDisplayName);
        cacheCurrentTypeTarget();
        updateFieldHints();
        buildEntryList();
        applyFilter();
    }

    /**
     * The name hint shows the name the slot displays now, taken from the menu's saved item rather
     * than the edit, or a generic hint when that is blank. The search hint changes with the tab;
     * the command tab leaves the last search hint in place because its search field is hidden.
     */
    private void updateFieldHints() {
        RadialItem slotItem = menu.getSlots().get(slotIndex);
        String displayed = slotItem != null ? slotItem.name().getString() : null;
        nameField.setHint(displayed != null && !displayed.isBlank()
                ? displayed
                : I18n.get("controlflex.radial.edit.slot_name_hint"));
        commandField.setHint(I18n.get("controlflex.radial.edit.command_hint"));
        if (selectedType == SlotType.KEYBINDING) {
            searchField.setHint(I18n.get("controlflex.radial.edit.search_keybinding"));
        } else if (selectedType == SlotType.USE_ITEM) {
            searchField.setHint(I18n.get("controlflex.radial.edit.search_use_item"));
        }
    }

    /**
     * Each time the view becomes active the list is rebuilt and refiltered, and the selected
     * target is scrolled into view.
     */
    @Override
    public void onActivated() {
        buildEntryList();
        applyFilter();
        scrollToSelected();
    }

    /**
     * Drops the per-type targets, so only the current editTarget survives; switching to another
     * tab afterwards starts from an empty target until one is cached again.
     */
    @Override
    public void onDeactivated() {
        typeTargetCache.clear();
    }

    /**
     * Slot numbers are shown 1-based, so slot index 0 appears as slot 1.
     */
    @Override
    public String modalTitle() {
        return I18n.get("controlflex.radial.edit.slot", slotIndex + 1);
    }

    /**
     * Draws top to bottom; the behavior panel and summary bar also record the rectangles that the
     * click and scroll handlers use.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Font font = Minecraft.getInstance().font;
        renderNameRow(g, font, mouseX, mouseY);
        renderIconRow(g, font, mouseX, mouseY, delta);
        renderActionRow(g, font, mouseX, mouseY);
        renderBehaviorPanel(g, font, mouseX, mouseY, delta);
        renderFooter(g, font, mouseX, mouseY);
    }

    /**
     * The field spans from LABEL_FIELD_X to MARGIN before the right edge; with w = 300 that is 300
     * - 60 - 10 = 230 px wide.
     */
    private void renderNameRow(GuiGraphicsExtractor g, Font font, int mx, int my) {
        int lineY = y + NAME_Y;
        int fieldW = w - LABEL_FIELD_X - MARGIN;

        g.text(font, I18n.get("controlflex.radial.edit.slot_name"), x + MARGIN, lineY + 4, 0xFFAAAAAA);

        // The name is optional, so the field is never drawn as invalid.
        nameField.setInvalid(false);
        nameField.extractRenderState(g, font, x + LABEL_FIELD_X, lineY, fieldW, ROW_H,
                I18n.get("controlflex.radial.edit.clear_search"),
                24, mx, my);
    }

    private void renderIconRow(GuiGraphicsExtractor g, Font font, int mx, int my, float delta) {
        int lineY = y + ICON_Y;
        g.text(font, I18n.get("controlflex.radial.edit.icon"), x + MARGIN, lineY + 4, 0xFFAAAAAA);

        int iconX = x + LABEL_FIELD_X;
        // Hit box is the 16 px icon plus 4 px, the same box mouseClicked tests to open the icon
        // picker.
        boolean hovered = mx >= iconX && mx < iconX + ICON_DRAW + 4 && my >= lineY && my < lineY + ICON_DRAW + 4;
        if (hovered) {
            g.fill(iconX - 2, lineY - 2, iconX + ICON_DRAW + 2, lineY + ICON_DRAW + 2, 0xFF334455);
            g.requestCursor(CursorTypes.POINTING_HAND);
        }
        // The preview resolves the current spec against the type and target, so an "auto" icon
        // follows the target while it is being edited.
        RadialIcon preview = RadialMenuManager.getInstance()
                .resolveIconFromSpec(editIconSpec, selectedType.configName(), resolveTargetForIcon());
        if (preview != null) {
            preview.draw(g, iconX, lineY, delta);
        }
    }

    private void renderActionRow(GuiGraphicsExtractor g, Font font, int mx, int my) {
        int tabY = y + ACTION_Y;
        g.text(font, I18n.get("controlflex.radial.edit.action"), x + MARGIN, tabY + 4, 0xFFAAAAAA);

        // The labels are matched to SlotType.values() by position, so the enum order must stay
        // keybinding, command, use item.
        SlotType[] types = SlotType.values();
        String[] labels = {
                I18n.get("controlflex.radial.type.keybinding"),
                I18n.get("controlflex.radial.type.command"),
                I18n.get("controlflex.radial.type.use_item")
        };
        // Three equal tabs share the behavior width with 4 px gaps; at w = 300 each tab is (230 -
        // 8) / 3 = 74 px, at offsets 0, 78 and 156.
        int tabW = tabBlockWidth();
        for (int i = 0; i < types.length; i++) {
            int tx = tabBlockX(i);
            boolean selected = types[i] == selectedType;
            boolean hovered = mx >= tx && mx < tx + tabW && my >= tabY && my < tabY + ROW_H;
            g.fill(tx, tabY, tx + tabW, tabY + ROW_H,
                    selected ? 0xFF4488CC : (hovered ? 0xFF3A3A55 : 0xFF333344));
            if (hovered && !selected) g.requestCursor(CursorTypes.POINTING_HAND);
            g.centeredText(font, labels[i], tx + tabW / 2, tabY + 5, selected ? 0xFFFFFFFF : 0xFFAAAAAA);
        }
    }

    /**
     * The panel starts 6 px above the content at y + 80 + 18 + 6 = y + 104 and ends 4 px above the
     * footer. The command tab shows only the command field; the other tabs stack the search field,
     * the summary block and the list, and store each one's rectangle for hit-testing.
     */
    private void renderBehaviorPanel(GuiGraphicsExtractor g, Font font, int mx, int my, float delta) {
        int panelX = x + LABEL_FIELD_X - CONFIG_PAD;
        int panelY = y + ACTION_Y + ROW_H + CONFIG_PAD;
        int panelW = behaviorWidth() + CONFIG_PAD * 2;
        int panelH = y + h - FOOTER_H - panelY - TOOLBAR_GAP;

        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF12121A);

        int contentX = x + LABEL_FIELD_X;
        int contentY = panelY + CONFIG_PAD;
        int contentW = behaviorWidth();

        selectionBarVisible = false;

        // This branch returns before the search and list rectangles are updated; mouseClicked and
        // mouseScrolled only use those rectangles on the other tabs.
        if (selectedType == SlotType.COMMAND) {
            commandLayoutX = contentX;
            commandLayoutY = contentY;
            commandLayoutW = contentW;
            // editTarget is refreshed from the field text before validation, so an empty or
            // slash-only command marks the field invalid.
            syncCommandTargetFromField();
            commandField.setInvalid(editTarget.isEmpty());
            commandField.extractRenderState(g, font, contentX, contentY, contentW, ROW_H,
                    I18n.get("controlflex.radial.edit.clear_search"),
                    24, mx, my);
            return;
        }

        searchLayoutX = contentX;
        searchLayoutY = contentY;
        searchLayoutW = contentW;
        searchField.extractRenderState(g, font, contentX, contentY, contentW, ROW_H,
                I18n.get("controlflex.radial.edit.clear_search"),
                24, mx, my);

        int summaryY = contentY + ROW_H + CONFIG_PAD;
        // The summary height depends on whether a valid target exists, so the list top moves down
        // by 20 px once an item is selected.
        boolean hasTarget = hasValidActionTarget();
        int summaryBlockH = selectionBlockHeight(hasTarget);
        renderSelectionSummary(g, font, mx, my, delta, contentX, summaryY, contentW, true, hasTarget, summaryBlockH);

        // The list fills whatever remains of the panel below the summary block, minus the bottom
        // padding.
        int listY = summaryY + summaryBlockH + CONFIG_PAD;
        int listH = panelY + panelH - listY - CONFIG_PAD;
        listLayoutX = contentX;
        listLayoutY = listY;
        listLayoutW = contentW;
        listLayoutH = listH;
        renderEntryList(g, font, mx, my, delta, contentX, listY, contentW, listH);
    }

    /**
     * 渲染操作汇总条；{@code showActions} 为 false 时仅显示已选目标、不绘制按钮；
     * 高度见 {@link #selectionBlockHeight(boolean)}。
     */
    private void renderSelectionSummary(GuiGraphicsExtractor g, Font font, int mx, int my, float delta,
                                        int barX, int barY, int barW, boolean showActions, boolean hasTarget, int barH) {
        // Every button rectangle is zeroed first, so a button that is not drawn this frame has
        // width 0 and handleSelectionBarClick cannot match it.
        selectionBarVisible = true;
        selectionBarX = barX;
        selectionBarY = barY;
        selectionBarW = barW;
        selectionBarH = barH;
        selectionLocateBtnX = 0;
        selectionLocateBtnW = 0;
        selectionUseNameBtnX = 0;
        selectionUseNameBtnW = 0;
        interactionUseBtnX = 0;
        interactionUseBtnW = 0;
        interactionDestroyBtnX = 0;
        interactionDestroyBtnW = 0;
        interactionRowY = 0;
        syncCommandTargetFromField();

        // True when a target is chosen but the current search text hides it from the list; the
        // accent, the text and a trailing " !" then use the warning color.
        boolean notInFilter = hasTarget && showsSearchField() && !isSelectedInFilteredList();
        boolean showInteraction = showActions && hasTarget && selectedType == SlotType.USE_ITEM;

        g.fill(barX, barY, barX + barW, barY + barH,
                hasTarget ? COLOR_SELECTION_BG : COLOR_SELECTION_BG_EMPTY);
        g.fill(barX, barY, barX + barW, barY + 1, COLOR_SELECTION_DIVIDER);
        g.fill(barX, barY + barH - 1, barX + barW, barY + barH, 0xFF0C0C12);

        int accentColor = !hasTarget ? COLOR_SELECTION_ACCENT_EMPTY
                : notInFilter ? COLOR_SELECTION_WARN
                : COLOR_SELECTION_ACCENT;
        g.fill(barX + 2, barY + 3, barX + 5, barY + barH - 3, accentColor);

        String locateLabel = I18n.get("controlflex.radial.edit.locate_target");
        String useNameLabel = I18n.get("controlflex.radial.edit.use_as_slot_name");
        String interactionUseLabel = I18n.get("controlflex.radial.edit.interaction.use");
        String interactionDestroyLabel = I18n.get("controlflex.radial.edit.interaction.destroy");

        int locateBtnW = toolbarButtonWidth(font, locateLabel);
        int useNameBtnW = toolbarButtonWidth(font, useNameLabel);
        interactionUseBtnW = toolbarButtonWidth(font, interactionUseLabel);
        interactionDestroyBtnW = toolbarButtonWidth(font, interactionDestroyLabel);

        // Width reserved on the right for the two buttons plus the gap between them, subtracted
        // from the space left for the summary text.
        int buttonsW = showActions && hasTarget
                ? locateBtnW + useNameBtnW + SELECTION_BTN_GAP
                : 0;
        int summaryRowBtnY = barY + 2;
        int summaryRowBtnH = TOOLBAR_ROW_H - 4;

        // Buttons are packed from the right edge inward: with barX = 70, barW = 230 and widths 40
        // and 60, locate starts at 298 - 40 = 258 and use-name at 256 - 60 = 196.
        if (showActions && hasTarget) {
            int right = barX + barW - 2;
            selectionLocateBtnX = right - locateBtnW;
            selectionLocateBtnW = locateBtnW;
            right = selectionLocateBtnX - SELECTION_BTN_GAP;
            selectionUseNameBtnX = right - useNameBtnW;
            selectionUseNameBtnW = useNameBtnW;

            renderToolbarButton(g, font, useNameLabel, selectionUseNameBtnX, summaryRowBtnY,
                    useNameBtnW, summaryRowBtnH, mx, my);
            renderToolbarButton(g, font, locateLabel, selectionLocateBtnX, summaryRowBtnY,
                    locateBtnW, summaryRowBtnH, mx, my);
        }

        // The toggle row sits under the summary row, past a divider at barY + 18; the two toggles
        // follow the label, separated by a 2 px gap.
        if (showInteraction) {
            int dividerY = barY + TOOLBAR_ROW_H;
            g.fill(barX + 6, dividerY, barX + barW - 6, dividerY + 1, COLOR_SELECTION_DIVIDER);
            interactionRowY = dividerY + 2;

            String interactionLabel = I18n.get("controlflex.radial.edit.interaction.label");
            int labelX = barX + 10;
            int rowTextY = interactionRowY + 5;
            g.text(font, interactionLabel, labelX, rowTextY, 0xFFAAAAAA, false);

            int toggleY = interactionRowY + 2;
            int toggleH = TOOLBAR_ROW_H - 4;
            interactionUseBtnX = labelX + font.width(interactionLabel) + SELECTION_BTN_PAD;
            interactionDestroyBtnX = interactionUseBtnX + interactionUseBtnW + SELECTION_BTN_GAP;

            renderInteractionButton(g, font, interactionUseLabel, interactionUseBtnX, toggleY,
                    interactionUseBtnW, toggleH, mx, my, editInteractionMode == ItemInteractionMode.USE);
            renderInteractionButton(g, font, interactionDestroyLabel, interactionDestroyBtnX, toggleY,
                    interactionDestroyBtnW, toggleH, mx, my, editInteractionMode == ItemInteractionMode.DESTROY);
        }

        // With barW = 230 and 102 px of buttons the text gets 230 - 14 - 102 = 114 px; an item
        // icon then moves the text to barX + 26 and takes 16 px more.
        int textX = barX + 10;
        int textY = barY + 5;
        int textMaxW = barW - 14 - buttonsW;

        if (selectedType == SlotType.USE_ITEM && hasTarget) {
            Identifier itemId = Identifier.tryParse(editTarget);
            if (itemId != null) {
                Item item = BuiltInRegistries.ITEM.getValue(itemId);
                if (item != Items.AIR) {
                    RadialIconRegistry.forItem(item).draw(g, barX + 8, barY + 1, delta);
                    textX = barX + 26;
                    textMaxW -= 16;
                }
            }
        }

        String summary = buildSelectionSummaryText();
        int summaryColor = !hasTarget ? 0xFF707088 : (notInFilter ? COLOR_SELECTION_WARN : 0xFFCCCDD8);
        // The summary is cut to the available width, and the clamp keeps a negative width from
        // being passed on.
        String shown = font.plainSubstrByWidth(summary, Math.max(0, textMaxW));
        g.text(font, shown, textX, textY, summaryColor, false);

        // The marker is drawn only if it ends left of the buttons with a 4 px margin; otherwise
        // only the color signals the hidden target.
        if (notInFilter) {
            String warn = " !";
            int warnX = textX + font.width(shown);
            if (warnX + font.width(warn) < barX + barW - buttonsW - 4) {
                g.text(font, warn, warnX, textY, COLOR_SELECTION_WARN, false);
            }
        }
    }

    /**
     * Button width is the label width plus 6 px padding on each side, used both for drawing and
     * for the hit rectangles.
     */
    private static int toolbarButtonWidth(Font font, String label) {
        return font.width(label) + SELECTION_BTN_PAD * 2;
    }

    private static void renderToolbarButton(GuiGraphicsExtractor g, Font font, String label,
                                            int btnX, int btnY, int btnW, int btnH, int mx, int my) {
        boolean hover = mx >= btnX && mx < btnX + btnW && my >= btnY && my < btnY + btnH;
        g.fill(btnX, btnY, btnX + btnW, btnY + btnH, hover ? 0xFF334455 : 0xFF252530);
        g.centeredText(font, label, btnX + btnW / 2, btnY + 4, hover ? 0xFFCCDDEE : 0xFF99AABB);
    }

    /**
     * A selected toggle uses the tab highlight color whatever the hover state, so the active
     * interaction mode stays visible.
     */
    private static void renderInteractionButton(GuiGraphicsExtractor g, Font font, String label,
                                                int btnX, int btnY, int btnW, int btnH,
                                                int mx, int my, boolean selected) {
        boolean hover = mx >= btnX && mx < btnX + btnW && my >= btnY && my < btnY + btnH;
        int fill = selected ? 0xFF4488CC : (hover ? 0xFF334455 : 0xFF252530);
        int text = selected ? 0xFFFFFFFF : (hover ? 0xFFCCDDEE : 0xFF99AABB);
        g.fill(btnX, btnY, btnX + btnW, btnY + btnH, fill);
        g.centeredText(font, label, btnX + btnW / 2, btnY + 4, text);
    }

    /**
     * An unselected or unresolvable target gives the "target unselected" text; keybindings show
     * their localized action name and items their default stack name.
     */
    private String buildSelectionSummaryText() {
        syncCommandTargetFromField();
        if (!hasValidActionTarget()) {
            return I18n.get("controlflex.radial.edit.target_unselected");
        }
        return switch (selectedType) {
            case KEYBINDING -> I18n.get("controlflex.radial.edit.target_selected",
                    BindingRegistry.getActionLocalizedName(editTarget));
            case COMMAND -> editTarget.isEmpty()
                    ? I18n.get("controlflex.radial.edit.command_preview_empty")
                    : I18n.get("controlflex.radial.edit.command_preview", editTarget);
            case USE_ITEM -> {
                Identifier itemId = Identifier.tryParse(editTarget);
                if (itemId == null) {
                    yield I18n.get("controlflex.radial.edit.target_unselected");
                }
                Item item = BuiltInRegistries.ITEM.getValue(itemId);
                if (item == Items.AIR) {
                    yield I18n.get("controlflex.radial.edit.target_unselected");
                }
                yield I18n.get("controlflex.radial.edit.target_selected",
                        item.getName(item.getDefaultInstance()).getString());
            }
        };
    }

    /**
     * The offset is clamped to the new maximum before drawing, so a list that shrank since the
     * last frame never starts past its end. At least one row is counted even for a very short
     * list; for example, a 100 px list shows 5 item rows or 7 keybinding rows.
     */
    private void renderEntryList(GuiGraphicsExtractor g, Font font, int mx, int my, float delta,
                                 int listX, int listY, int listW, int listH) {
        g.fill(listX, listY, listX + listW, listY + listH, 0xFF0E0E12);

        int rowH = selectedType == SlotType.USE_ITEM ? ITEM_ROW_H : KEY_ROW_H;
        int visibleRows = Math.max(1, listH / rowH);
        maxListScroll = Math.max(0, filteredEntries.size() - visibleRows);
        listScrollOffset = Math.min(listScrollOffset, maxListScroll);

        for (int row = 0; row < visibleRows; row++) {
            int idx = listScrollOffset + row;
            if (idx >= filteredEntries.size()) break;
            SelectableEntry entry = filteredEntries.get(idx);
            int rowY = listY + row * rowH;
            // The highlight is drawn by id, so the selected entry stays marked after filtering or
            // scrolling moves it.
            boolean selected = entry.id().equals(editTarget);
            boolean hovered = mx >= listX && mx < listX + listW && my >= rowY && my < rowY + rowH;

            if (selected) {
                g.fill(listX, rowY, listX + listW, rowY + rowH, 0xFF334466);
            } else if (hovered) {
                g.fill(listX, rowY, listX + listW, rowY + rowH, 0xFF222233);
                g.requestCursor(CursorTypes.POINTING_HAND);
            }

            // Item rows draw the item icon and move the text 18 px to the right; an id that
            // resolves to air keeps the plain text position.
            int textX = listX + 6;
            if (selectedType == SlotType.USE_ITEM) {
                Identifier itemId = Identifier.tryParse(entry.id());
                if (itemId != null) {
                    Item item = BuiltInRegistries.ITEM.getValue(itemId);
                    if (item != Items.AIR) {
                        RadialIconRegistry.forItem(item).draw(g, listX + 4, rowY + 1, delta);
                        textX = listX + 24;
                    }
                }
            }
            // Text is centered vertically in the row assuming an 8 px line: 5 px down in item
            // rows, 3 px in keybinding rows.
            g.text(font, entry.displayName(), textX, rowY + (rowH - 8) / 2,
                    selected ? 0xFFFFFFFF : 0xFFCCCCCC);
        }
    }

    /**
     * Two 100 px buttons mirrored around the center with an 8 px gap; labels sit at the center
     * ±54. mouseClicked repeats these exact bounds.
     */
    private void renderFooter(GuiGraphicsExtractor g, Font font, int mx, int my) {
        int btnY = y + h - FOOTER_H;
        boolean confirmHovered = mx >= x + w / 2 - 104 && mx < x + w / 2 - 4
                && my >= btnY && my < btnY + 20;
        boolean cancelHovered = mx >= x + w / 2 + 4 && mx < x + w / 2 + 104
                && my >= btnY && my < btnY + 20;
        g.fill(x + w / 2 - 104, btnY, x + w / 2 - 4, btnY + 20,
                confirmHovered ? 0xFF335544 : 0xFF223333);
        g.fill(x + w / 2 + 4, btnY, x + w / 2 + 104, btnY + 20,
                cancelHovered ? 0xFF443333 : 0xFF332222);
        g.centeredText(font, I18n.get("gui.done"), x + w / 2 - 54, btnY + 6, 0xFF88CC88);
        g.centeredText(font, I18n.get("gui.cancel"), x + w / 2 + 54, btnY + 6, 0xFFCC8888);
    }

    private static void drawRectBorder(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Content width shared by the name field, the tabs and the behavior panel: the view width
     * minus the label column and the right margin.
     */
    private int behaviorWidth() {
        return w - LABEL_FIELD_X - MARGIN;
    }

    private int tabBlockWidth() {
        return (behaviorWidth() - TAB_GAP * 2) / 3;
    }

    private int tabBlockX(int index) {
        return x + LABEL_FIELD_X + index * (tabBlockWidth() + TAB_GAP);
    }

    /**
     * Key input goes to the first field that handles it: name, then the command field on the
     * command tab, then the search field on the other tabs. Command edits update and cache the
     * target at once, and search edits refilter the list.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        if (nameField.keyPressed(keyCode)) {
            return true;
        }
        if (selectedType == SlotType.COMMAND && commandField.keyPressed(keyCode)) {
            onCommandInput();
            return true;
        }
        if (showsSearchField() && searchField.keyPressed(keyCode)) {
            applyFilter();
            return true;
        }
        return false;
    }

    /**
     * Typed characters follow the same order as keyPressed, each one cast from its code point to a
     * single char.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        int codePoint = event.codepoint();
        if (nameField.charTyped((char) codePoint)) {
            return true;
        }
        if (selectedType == SlotType.COMMAND && commandField.charTyped((char) codePoint)) {
            onCommandInput();
            return true;
        }
        if (showsSearchField() && searchField.charTyped((char) codePoint)) {
            applyFilter();
            return true;
        }
        return false;
    }

    private boolean showsSearchField() {
        return selectedType == SlotType.KEYBINDING || selectedType == SlotType.USE_ITEM;
    }

    /**
     * Stores the normalized command as the target and caches it for the command tab.
     */
    private void onCommandInput() {
        editTarget = normalizeCommand(commandField.getText());
        cacheCurrentTypeTarget();
    }

    /**
     * Called before any read of editTarget that can run on the command tab, because the field text
     * is the source of truth there and editTarget is only its normalized copy.
     */
    private void syncCommandTargetFromField() {
        if (selectedType == SlotType.COMMAND) {
            editTarget = normalizeCommand(commandField.getText());
        }
    }

    /** 编辑框中显示形式：自带 {@code /} 。 */
    private static String formatCommandForField(String command) {
        // Null or empty input gives an empty field, and text that already has a slash is kept as
        // it is, so "time set day" becomes "/time set day".
        if (command == null || command.isEmpty()) {
            return "";
        }
        return command.startsWith("/") ? command : "/" + command;
    }

    /** 去掉玩家输入的前导 {@code /} 后再保存。 */
    private static String normalizeCommand(String text) {
        if (text == null) {
            return "";
        }
        // Whitespace is trimmed before one leading slash is dropped, so " /gamemode creative " is
        // stored as "gamemode creative", and "/" alone becomes empty, which counts as no target.
        String trimmed = text.trim();
        return trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        // Only button index 1 is handled; every other button is passed on unconsumed.
        if (button != 1) {
            return false;
        }

        // All three fields lose focus first, so a click outside every field leaves none of them
        // focused.
        nameField.setFocused(false);
        commandField.setFocused(false);
        searchField.setFocused(false);

        // Hit tests run in a fixed order: icon, name field action area, name field, tabs, behavior
        // panel, footer. The first match consumes the click.
        int iconX = x + LABEL_FIELD_X;
        int iconY = y + ICON_Y;
        if (mx >= iconX && mx < iconX + ICON_DRAW + 4 && my >= iconY && my < iconY + ICON_DRAW + 4) {
            host.pushView(new IconPickerView(host, this::onIconSelected));
            return true;
        }

        int nameY = y + NAME_Y;
        int fieldW = w - LABEL_FIELD_X - MARGIN;
        if (nameField.handleActionClick(mx, my, x + LABEL_FIELD_X, nameY, fieldW, ROW_H,
                24)) {
            return true;
        }
        if (nameField.mouseClicked(mx, my, x + LABEL_FIELD_X, nameY, fieldW, ROW_H,
                24)) {
            return true;
        }

        int tabY = y + ACTION_Y;
        int tabW = tabBlockWidth();
        SlotType[] types = SlotType.values();
        for (int i = 0; i < types.length; i++) {
            int tabX = tabBlockX(i);
            if (mx >= tabX && mx < tabX + tabW && my >= tabY && my < tabY + ROW_H) {
                SlotType newType = types[i];
                // Clicking the active tab is consumed without resetting its target or search.
                if (newType == selectedType) {
                    return true;
                }
                switchActionType(newType);
                return true;
            }
        }

        int panelY = y + ACTION_Y + ROW_H + CONFIG_PAD;
        int contentX = x + LABEL_FIELD_X;
        int contentY = panelY + CONFIG_PAD;
        int contentW = behaviorWidth();

        if (selectedType == SlotType.COMMAND) {
            if (handleCommandFieldClick(mx, my)) {
                return true;
            }
        } else {
            if (handleSearchFieldClick(mx, my)) {
                return true;
            }
            if (selectionBarVisible && handleSelectionBarClick(mx, my)) {
                return true;
            }

            // Row hit-testing repeats the row math of renderEntryList against the recorded list
            // rectangle and the current scroll offset.
            int rowH = selectedType == SlotType.USE_ITEM ? ITEM_ROW_H : KEY_ROW_H;
            int visibleRows = Math.max(1, listLayoutH / rowH);
            for (int row = 0; row < visibleRows; row++) {
                int idx = listScrollOffset + row;
                if (idx >= filteredEntries.size()) {
                    break;
                }
                int rowY = listLayoutY + row * rowH;
                if (mx >= listLayoutX && mx < listLayoutX + listLayoutW
                        && my >= rowY && my < rowY + rowH) {
                    // Picking an item resets the interaction mode to the suggestion for that item,
                    // replacing any mode chosen earlier.
                    editTarget = filteredEntries.get(idx).id();
                    if (selectedType == SlotType.USE_ITEM) {
                        Identifier itemId = Identifier.tryParse(editTarget);
                        if (itemId != null) {
                            Item item = BuiltInRegistries.ITEM.getValue(itemId);
                            if (item != Items.AIR) {
                                editInteractionMode = ItemInteractionDefaults.suggest(item);
                            }
                        }
                    }
                    cacheCurrentTypeTarget();
                    return true;
                }
            }
        }

        // Same button rectangles as renderFooter: confirm validates and saves, while cancel pops
        // the view and leaves the menu slot unchanged.
        int btnY = y + h - FOOTER_H;
        if (mx >= x + w / 2 - 104 && mx < x + w / 2 - 4 && my >= btnY && my < btnY + 20) {
            confirm();
            return true;
        }
        if (mx >= x + w / 2 + 4 && mx < x + w / 2 + 104 && my >= btnY && my < btnY + 20) {
            host.popView();
            return true;
        }
        return false;
    }

    /**
     * A click on the field's 24 px action area can change the text, so the target is re-derived
     * and cached; a plain click in the field only affects the field.
     */
    private boolean handleCommandFieldClick(double mx, double my) {
        if (commandField.handleActionClick(mx, my, commandLayoutX, commandLayoutY, commandLayoutW,
                ROW_H, 24)) {
            onCommandInput();
            return true;
        }
        if (commandField.mouseClicked(mx, my, commandLayoutX, commandLayoutY, commandLayoutW,
                ROW_H, 24)) {
            return true;
        }
        return false;
    }

    /**
     * Using the search field's action area changes the query, so the list is refiltered and
     * scrolled back to the selected entry.
     */
    private boolean handleSearchFieldClick(double mx, double my) {
        if (searchField.handleActionClick(mx, my, searchLayoutX, searchLayoutY, searchLayoutW,
                ROW_H, 24)) {
            applyFilter();
            scrollToSelected();
            return true;
        }
        return searchField.mouseClicked(mx, my, searchLayoutX, searchLayoutY, searchLayoutW,
                ROW_H, 24);
    }

    /** 点击汇总条上的按钮/交互行需精确落点；点在空白处不拦截，事件继续向下分派（列表等）。 */
    private boolean handleSelectionBarClick(double mx, double my) {
        if (!hasValidActionTarget()) {
            return false;
        }

        int summaryRowBtnY = selectionBarY + 2;
        int summaryRowBtnH = TOOLBAR_ROW_H - 4;
        // The toggles are tested only when the last render drew the interaction row, known from a
        // non-zero width and row position.
        if (selectedType == SlotType.USE_ITEM && interactionUseBtnW > 0 && interactionRowY > 0) {
            int toggleY = interactionRowY + 2;
            int toggleH = TOOLBAR_ROW_H - 4;
            if (mx >= interactionUseBtnX && mx < interactionUseBtnX + interactionUseBtnW
                    && my >= toggleY && my < toggleY + toggleH) {
                editInteractionMode = ItemInteractionMode.USE;
                return true;
            }
            if (mx >= interactionDestroyBtnX && mx < interactionDestroyBtnX + interactionDestroyBtnW
                    && my >= toggleY && my < toggleY + toggleH) {
                editInteractionMode = ItemInteractionMode.DESTROY;
                return true;
            }
        }
        if (mx >= selectionLocateBtnX && mx < selectionLocateBtnX + selectionLocateBtnW
                && my >= summaryRowBtnY && my < summaryRowBtnY + summaryRowBtnH) {
            scrollToSelected();
            return true;
        }
        if (mx >= selectionUseNameBtnX && mx < selectionUseNameBtnX + selectionUseNameBtnW
                && my >= summaryRowBtnY && my < summaryRowBtnY + summaryRowBtnH) {
            applySelectedTargetAsName();
            return true;
        }
        return false;
    }

    /**
     * Copies the target's display name into both the name field and editDisplayName; commands have
     * no display name, so on that tab nothing changes.
     */
    private void applySelectedTargetAsName() {
        String name = getSelectedTargetDisplayName();
        if (name.isEmpty()) {
            return;
        }
        nameField.setText(name);
        editDisplayName = name;
    }

    private String getSelectedTargetDisplayName() {
        if (!hasValidActionTarget()) {
            return "";
        }
        return switch (selectedType) {
            case KEYBINDING -> BindingRegistry.getActionLocalizedName(editTarget);
            case COMMAND -> "";
            case USE_ITEM -> {
                Identifier itemId = Identifier.tryParse(editTarget);
                if (itemId == null) {
                    yield "";
                }
                Item item = BuiltInRegistries.ITEM.getValue(itemId);
                yield item == Items.AIR
                        ? ""
                        : item.getName(item.getDefaultInstance()).getString();
            }
        };
    }

    /**
     * The old type's target is cached before switching, and the new type's cached target is
     * restored, or empty if none. The search is cleared and the list rebuilt and scrolled so the
     * restored selection is visible.
     */
    private void switchActionType(SlotType newType) {
        cacheCurrentTypeTarget();
        selectedType = newType;
        editTarget = typeTargetCache.getOrDefault(newType, "");
        if (newType == SlotType.COMMAND) {
            commandField.setText(formatCommandForField(editTarget));
        }
        searchField.setText("");
        updateFieldHints();
        buildEntryList();
        applyFilter();
        scrollToSelected();
    }

    private void cacheCurrentTypeTarget() {
        syncCommandTargetFromField();
        // editTarget is synced from the command field first, so the command tab caches exactly
        // what is typed, without the slash.
        typeTargetCache.put(selectedType, editTarget != null ? editTarget : "");
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        double delta = sy;
        if (!showsSearchField()) {
            return false;
        }
        if (mx < listLayoutX || mx >= listLayoutX + listLayoutW
                || my < listLayoutY || my >= listLayoutY + listLayoutH) {
            return false;
        }
        // One notch up (sy = 1.0) moves the offset back by a row; values below 1 truncate to no
        // movement, and the result stays within 0..maxListScroll.
        listScrollOffset = Math.max(0, Math.min(maxListScroll, listScrollOffset - (int) delta));
        return true;
    }

    /**
     * Callback for the icon picker; a null spec falls back to "auto".
     */
    public void onIconSelected(String iconSpec) {
        editIconSpec = iconSpec != null ? iconSpec : "auto";
    }

    /**
     * The name text is trimmed and the command target synced and cached before validation. An
     * incomplete slot shows a toast and keeps the view open. Otherwise the new item replaces the
     * slot in the menu, the menus are saved, and the view closes.
     */
    private void confirm() {
        editDisplayName = nameField.getText().trim();
        syncCommandTargetFromField();
        cacheCurrentTypeTarget();
        if (!isSlotEditComplete()) {
            host.showToast(Component.translatable("controlflex.radial.edit.validation_incomplete"));
            return;
        }
        // Combines the edited text with the starting name for the current language, so names
        // stored for other languages can be carried over.
        LocalizedName newName = LocalizedName.fromEditorInput(
                editDisplayName, initialName, RadialMenuManager.currentLanguage());
        RadialItem newItem = buildItem(newName);
        menu.getSlots().set(slotIndex, newItem);
        RadialMenuManager.getInstance().save();
        host.popView();
    }

    private boolean isSlotEditComplete() {
        return hasValidActionTarget();
    }

    /**
     * Keybinding and command targets only need to be non-empty. An item target must parse as an
     * identifier and must not resolve to air, so a malformed or air id counts as no target.
     */
    private boolean hasValidActionTarget() {
        syncCommandTargetFromField();
        return switch (selectedType) {
            case KEYBINDING, COMMAND -> !editTarget.isEmpty();
            case USE_ITEM -> {
                Identifier itemId = Identifier.tryParse(editTarget);
                yield itemId != null && BuiltInRegistries.ITEM.getValue(itemId) != Items.AIR;
            }
        };
    }

    private boolean isSelectedInFilteredList() {
        // An empty target counts as present, so no warning is shown before anything is selected.
        if (editTarget.isEmpty()) {
            return true;
        }
        for (SelectableEntry entry : filteredEntries) {
            if (entry.id().equals(editTarget)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Centers the selected entry: with it at index 25, 10 visible rows and 40 entries, the offset
     * is 25 - 5 = 20, clamped to 0..30. If the entry is filtered out, the offset is left
     * unchanged.
     */
    private void scrollToSelected() {
        if (!showsSearchField() || editTarget.isEmpty()) {
            return;
        }
        // The list rectangle is recomputed here instead of read from the last render, so scrolling
        // also works before the first frame or right after a tab switch.
        computeListLayout();
        int rowH = selectedType == SlotType.USE_ITEM ? ITEM_ROW_H : KEY_ROW_H;
        int visibleRows = Math.max(1, listLayoutH / rowH);
        maxListScroll = Math.max(0, filteredEntries.size() - visibleRows);
        for (int i = 0; i < filteredEntries.size(); i++) {
            if (filteredEntries.get(i).id().equals(editTarget)) {
                int centered = i - visibleRows / 2;
                listScrollOffset = Mth.clamp(centered, 0, maxListScroll);
                return;
            }
        }
    }

    /**
     * Repeats renderBehaviorPanel's arithmetic and must stay in step with it: list top = content
     * top + 18 + 6 + summary height + 6, that is content top + 48 with an 18 px summary and + 68
     * with the 38 px item block.
     */
    private void computeListLayout() {
        int panelY = y + ACTION_Y + ROW_H + CONFIG_PAD;
        int panelH = y + h - FOOTER_H - panelY - TOOLBAR_GAP;
        int contentY = panelY + CONFIG_PAD;

        listLayoutX = x + LABEL_FIELD_X;
        listLayoutW = behaviorWidth();
        int summaryH = selectionBlockHeight(hasValidActionTarget());
        listLayoutY = contentY + ROW_H + CONFIG_PAD + summaryH + CONFIG_PAD;
        listLayoutH = panelY + panelH - listLayoutY - CONFIG_PAD;
    }

    /**
     * The icon spec is resolved for saving from the spec, the type and the target. An empty
     * keybinding or command target, or an item id that fails to parse or resolves to air, yields
     * an EmptyRadialItem. Item slots also take the menu's assigned layer and the chosen
     * interaction mode.
     */
    private RadialItem buildItem(LocalizedName customName) {
        syncCommandTargetFromField();
        String actionTarget = editTarget;
        String persistedIconSpec = RadialMenuManager.getInstance()
                .resolveIconSpecForPersistence(editIconSpec, selectedType.configName(), resolveTargetForIcon());
        return switch (selectedType) {
            case KEYBINDING -> {
                if (actionTarget.isEmpty()) {
                    yield new EmptyRadialItem();
                }
                BindingRadialItem item = new BindingRadialItem(actionTarget, customName, null);
                item.setIconSpec(persistedIconSpec);
                yield item;
            }
            case COMMAND -> {
                if (actionTarget.isEmpty()) {
                    yield new EmptyRadialItem();
                }
                CommandRadialItem item = new CommandRadialItem(actionTarget, customName, null);
                item.setIconSpec(persistedIconSpec);
                yield item;
            }
            case USE_ITEM -> {
                Identifier itemId = Identifier.tryParse(actionTarget);
                if (itemId == null) {
                    yield new EmptyRadialItem();
                }
                Item mcItem = BuiltInRegistries.ITEM.getValue(itemId);
                if (mcItem == Items.AIR) {
                    yield new EmptyRadialItem();
                }
                UseItemRadialItem item = new UseItemRadialItem(itemId, mcItem, customName, null,
                        menu.getAssignedLayer(), editInteractionMode);
                item.setIconSpec(persistedIconSpec);
                yield item;
            }
        };
    }

    /**
     * Keybinding ids get a "key." prefix for icon lookup, so an id "abc" becomes "key.abc"; an
     * empty id stays empty. Command and item targets are passed unchanged.
     */
    private String resolveTargetForIcon() {
        syncCommandTargetFromField();
        return switch (selectedType) {
            case KEYBINDING -> editTarget.isEmpty() ? "" : "key." + editTarget;
            case COMMAND -> editTarget;
            case USE_ITEM -> editTarget;
        };
    }

    /**
     * The command tab has no list, so its entry list stays empty; the list is refiltered with the
     * current search text at the end.
     */
    private void buildEntryList() {
        allEntries = new ArrayList<>();
        switch (selectedType) {
            case KEYBINDING -> buildKeybindingEntries();
            case USE_ITEM -> buildItemEntries();
            default -> {
            }
        }
        applyFilter();
    }

    /**
     * Leaves out actions that open radial menus or switch layers, and dynamic actions the compat
     * manager reports as stale. The rest are sorted by localized name.
     */
    private void buildKeybindingEntries() {
        for (String id : BindingRegistry.getActionIds()) {
            if (ActionId.isRadialMenuOpen(id) || ActionId.isLayerSwitch(id)) {
                continue;
            }
            if (ModCompatManager.getInstance().isStaleDynamicAction(id)) {
                continue;
            }
            String displayLocal = BindingRegistry.getActionLocalizedName(id);
            String displayEn = BindingRegistry.getActionDisplayName(id);
            allEntries.add(new SelectableEntry(id, displayLocal, displayEn));
        }
        allEntries.sort(Comparator.comparing(SelectableEntry::displayName));
    }

    /**
     * Every registered item except air becomes an entry keyed by its full id; the secondary name
     * is the id path with spaces for underscores, so "oak_planks" gives "oak planks". Entries are
     * sorted by display name.
     */
    private void buildItemEntries() {
        BuiltInRegistries.ITEM.forEach(item -> {
            if (item == Items.AIR) {
                return;
            }
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) {
                return;
            }
            String displayLocal = item.getName(item.getDefaultInstance()).getString();
            String path = id.getPath();
            String searchText = RadialItemSearchText.searchBlob(item, id);
            allEntries.add(new SelectableEntry(
                    id.toString(),
                    displayLocal,
                    path.replace('_', ' '),
                    searchText));
        });
        allEntries.sort(Comparator.comparing(SelectableEntry::displayName));
    }

    /**
     * An empty query copies every entry and only resets the scroll offset if it points past the
     * last entry. Any other query is lowercased with Locale.ROOT, and each entry is matched on its
     * id, its search name (searchText for items, displayName for keybindings), its secondary name
     * and the pinyin index entry for its type. The scroll offset then returns to the top.
     */
    private void applyFilter() {
        String searchQuery = searchField.getText();
        if (searchQuery == null || searchQuery.isEmpty()) {
            filteredEntries = new ArrayList<>(allEntries);
            if (listScrollOffset > Math.max(0, filteredEntries.size() - 1)) {
                listScrollOffset = 0;
            }
            return;
        }
        String qLower = searchQuery.toLowerCase(Locale.ROOT);
        filteredEntries = new ArrayList<>();
        for (SelectableEntry entry : allEntries) {
            String searchName = selectedType == SlotType.USE_ITEM
                    ? entry.searchText() : entry.displayName();
            PinyinIndex.Entry pinyin = selectedType == SlotType.KEYBINDING
                    ? PinyinIndex.INSTANCE.getForAction(entry.id(), searchName, entry.displayNameEn())
                    : PinyinIndex.INSTANCE.getForItem(entry.id(), searchName, entry.displayNameEn());
            if (PinyinEntryMatcher.matches(entry.id(), searchName, entry.displayNameEn(), pinyin, qLower)) {
                filteredEntries.add(entry);
            }
        }
        listScrollOffset = 0;
    }
}
