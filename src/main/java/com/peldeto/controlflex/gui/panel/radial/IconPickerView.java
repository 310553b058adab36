/*
 * Lets the user choose an icon spec for a radial entry and passes it to a callback. The
 * constructor fills allIcons once from the item registry, the built-in icon specs and the custom
 * icons, then copies them into filteredIcons. Each keystroke the search field accepts rebuilds
 * filteredIcons through PinyinEntryMatcher and resets scrolling. Each render draws the quick
 * option row, the search field and the visible slice of the grid, and recomputes maxScrollRow,
 * which mouseScrolled clamps against. A click on a quick option or a cell passes its spec to the
 * callback and then pops this view off the host's stack.
 */
package com.peldeto.controlflex.gui.panel.radial;

import com.peldeto.controlflex.gui.radial.RadialIcon;
import com.peldeto.controlflex.gui.radial.RadialIconRegistry;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.util.pinyin.PinyinIndex;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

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
import net.minecraft.world.item.Items;

/**
 * Icon picker: quick options row, search field and a scrollable icon grid (20px cells, 24px pitch).
 */
public class IconPickerView extends RadialSubView {
    /**
     * Cell side plus gap gives a 24px pitch between cell origins; the render and click hit tests
     * both use CELL + GAP, so they stay aligned.
     */
    private static final int CELL = 20;
    private static final int GAP = 4;
    private static final int QUICK_BTN_W = 54;
    private static final int QUICK_BTN_H = 18;
    private static final int QUICK_BTN_GAP = 4;
    private static final int QUICK_ROW_X = 20;
    private static final int CONTENT_TOP = RadialEditModal.TITLE_BAR_H;
    private static final int QUICK_ROW_Y = CONTENT_TOP + 6;
    private static final int SEARCH_Y = CONTENT_TOP + 32;
    private static final int SEARCH_H = 16;
    private static final int GRID_GAP_BELOW_SEARCH = 8;
    /**
     * Grid top relative to y: with a TITLE_BAR_H of 28 this is 28 + 32 + 16 + 8 = 84.
     */
    private static final int GRID_START_Y = SEARCH_Y + SEARCH_H + GRID_GAP_BELOW_SEARCH;
    private static final int GRID_MARGIN = 20;
    private static final int PAGE_BG = 0xFF000000;

    /**
     * Specs passed straight to the callback by the quick option buttons; index i pairs with label
     * key i, so both arrays must keep the same length and order.
     */
    private static final String[] QUICK_ICON_SPECS = {"auto", "random", "default"};
    private static final String[] QUICK_ICON_LABEL_KEYS = {
            "controlflex.radial.edit.icon_auto",
            "controlflex.radial.edit.icon_random",
            "controlflex.radial.edit.icon_default"
    };

    private final Consumer<String> onIconSelected;
    private final EditTextField searchField = new EditTextField(64);
    /**
     * Built once in the constructor; filteredIcons is always a new list derived from it, so
     * filtering never changes allIcons.
     */
    private List<IconEntry> allIcons = new ArrayList<>();
    private List<IconEntry> filteredIcons = new ArrayList<>();
    /**
     * Written by renderIconGrid while drawing and read later in the same frame; hoveredIconTooltip
     * is cleared at the start of each frame, so it only survives while a cell is under the mouse.
     */
    private int hoveredIconTooltipX = -1;
    private int hoveredIconTooltipY = -1;
    private Component hoveredIconTooltip;
    /**
     * maxScrollRow is only updated during rendering, so it stays 0 until the first frame, and
     * scrolling before then has no effect.
     */
    private int scrollRow = 0;
    private int maxScrollRow = 0;


    /**
     * Keyed by spec so lazily resolved item icons are built once rather than every frame; entries
     * sharing a spec share whichever icon was resolved first.
     */
    private final Map<String, RadialIcon> iconRenderCache = new HashMap<>();

    /**
     * The icon is null for registry items, which resolve on first draw through the cache.
     */
    record IconEntry(String spec, String displayName, String displayNameEn, RadialIcon icon) {
        /**
         * Returns the prebuilt icon if present; otherwise it picks by spec. An icons/ prefix loads
         * a custom icon, a parseable id in the controlflex namespace looks up a built-in icon by
         * its path, any other parseable id is treated as an item, and an unparseable spec gets the
         * default icon. Failed custom or built-in lookups fall back to the missing icon.
         */
        RadialIcon resolveIcon() {
            if (icon != null) {
                return icon;
            }
            if (spec.startsWith("icons/")) {
                return RadialIconRegistry.loadCustomIcon(spec).orElseGet(RadialIconRegistry::missingIcon);
            }
            Identifier id = Identifier.tryParse(spec);
            if (id != null && "controlflex".equals(id.getNamespace())) {
                return RadialIconRegistry.resolveControlflexIcon(id.getPath())
                        .orElseGet(RadialIconRegistry::missingIcon);
            }
            if (id != null) {
                return RadialIconRegistry.forItem(id);
            }
            return RadialIconRegistry.defaultIcon();
        }

    }

    private RadialIcon getCachedIcon(IconEntry entry) {
        return iconRenderCache.computeIfAbsent(entry.spec(), spec -> entry.resolveIcon());
    }

    public IconPickerView(RadialEditHost host, Consumer<String> onIconSelected) {
        super(host);
        this.onIconSelected = onIconSelected;
        this.searchField.setHint(I18n.get("controlflex.radial.edit.search_icon"));
        buildIconList();
        applyIconFilter();
    }

    @Override
    public boolean pureBlackChrome() {
        return true;
    }

    @Override
    public String modalTitle() {
        return I18n.get("controlflex.radial.edit.pick_icon");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Font font = Minecraft.getInstance().font;
        // Reset so that a tooltip from the previous frame disappears once no cell is hovered.
        hoveredIconTooltip = null;
        g.fill(x, y, x + w, y + h, PAGE_BG);

        int lineY = y + QUICK_ROW_Y;
        for (int i = 0; i < QUICK_ICON_SPECS.length; i++) {
            // Buttons sit 58px apart (54 wide plus a 4px gap), starting 20px in from the left
            // edge; mouseClicked repeats this formula for hit testing.
            int bx = x + QUICK_ROW_X + i * (QUICK_BTN_W + QUICK_BTN_GAP);
            renderQuickOption(g, font, I18n.get(QUICK_ICON_LABEL_KEYS[i]), bx, lineY, mouseX, mouseY);
        }

        searchField.extractRenderState(g, font, gridStartX(), y + SEARCH_Y, gridWidth(), SEARCH_H);
        renderIconGrid(g, font, mouseX, mouseY, delta);

        if (hoveredIconTooltip != null) {
            GuiHelper.renderComponentTooltip(g, font, hoveredIconTooltip, hoveredIconTooltipX, hoveredIconTooltipY,
                    w, h, 240);
        }
    }

    private void renderQuickOption(GuiGraphicsExtractor g, Font font, String label, int bx, int by, int mx, int my) {
        boolean hovered = mx >= bx && mx < bx + QUICK_BTN_W && my >= by && my < by + QUICK_BTN_H;
        g.fill(bx, by, bx + QUICK_BTN_W, by + QUICK_BTN_H, hovered ? 0xFF334455 : 0xFF222233);
        g.centeredText(font, label, bx + QUICK_BTN_W / 2, by + 5, 0xFFCCCCCC);
        if (hovered) g.requestCursor(CursorTypes.POINTING_HAND);
    }

    private int gridCols() {
        // Columns that fit after a 20px margin on both sides, never fewer than one. Example: w =
        // 300 gives (300 - 40) / 24 = 10 columns.
        return Math.max(1, (w - GRID_MARGIN * 2) / (CELL + GAP));
    }

    private int gridStartX() {
        return x + GRID_MARGIN;
    }

    private int gridWidth() {
        // Span from the first cell's left edge to the last cell's right edge with no trailing gap:
        // 10 columns give 10 * 20 + 9 * 4 = 236. The search field uses the same width.
        int cols = gridCols();
        return cols * CELL + (cols - 1) * GAP;
    }

    private void renderIconGrid(GuiGraphicsExtractor g, Font font, int mx, int my, float delta) {
        int cols = gridCols();
        int startX = gridStartX();
        int startY = y + GRID_START_Y;
        // Rows that fit below the grid top with 10px spare at the bottom, at least one. Example: h
        // = 250 gives (250 - 84 - 10) / 24 = 6 rows.
        int visibleRows = Math.max(1, (h - GRID_START_Y - 10) / (CELL + GAP));

        // Total rows, rounded up, minus visible rows: 95 icons in 10 columns make 10 rows, so with
        // 6 visible maxScrollRow is 4. Clamping scrollRow here keeps it valid when the list
        // shrinks or the panel grows.
        maxScrollRow = Math.max(0, (filteredIcons.size() + cols - 1) / cols - visibleRows);
        scrollRow = Math.min(scrollRow, maxScrollRow);

        // Index of the first visible entry; both loops stop once idx runs past the list, so a
        // short last row is left partly empty.
        int idx = scrollRow * cols;
        for (int row = 0; row < visibleRows && idx < filteredIcons.size(); row++) {
            for (int col = 0; col < cols && idx < filteredIcons.size(); col++, idx++) {
                IconEntry entry = filteredIcons.get(idx);
                int cx = startX + col * (CELL + GAP);
                int cy = startY + row * (CELL + GAP);

                boolean hovered = mx >= cx && mx < cx + CELL && my >= cy && my < cy + CELL;
                g.fill(cx, cy, cx + CELL, cy + CELL, hovered ? 0xFF444466 : 0xFF222233);
                // If drawing one icon throws, the missing icon is drawn in its place, so the rest
                // of the frame still renders.
                try {
                    getCachedIcon(entry).draw(g, cx + 2, cy + 2, delta);
                } catch (Throwable ignored) {
                    RadialIconRegistry.missingIcon().draw(g, cx + 2, cy + 2, delta);
                }
                if (hovered) {
                    hoveredIconTooltip = Component.literal(entry.displayName());
                    hoveredIconTooltipX = mx;
                    hoveredIconTooltipY = my;
                    g.requestCursor(CursorTypes.POINTING_HAND);
                }
            }
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // The list is re-filtered only when the search field consumed the key; otherwise false is
        // returned so the caller can handle the key.
        if (searchField.keyPressed(keyCode)) {
            applyIconFilter();
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int codePoint = event.codepoint();
        if (searchField.charTyped((char) codePoint)) {
            applyIconFilter();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        // Only button index 1 is handled; any other button returns false before the search field
        // loses focus.
        if (button != 1) {
            return false;
        }
        // Every handled click first unfocuses the search field; a click on the field itself is
        // then passed to the field's own handler below.
        searchField.setFocused(false);

        for (int i = 0; i < QUICK_ICON_SPECS.length; i++) {
            int bx = x + QUICK_ROW_X + i * (QUICK_BTN_W + QUICK_BTN_GAP);
            int by = y + QUICK_ROW_Y;
            if (mx >= bx && mx < bx + QUICK_BTN_W && my >= by && my < by + QUICK_BTN_H) {
                selectIcon(QUICK_ICON_SPECS[i]);
                return true;
            }
        }

        if (searchField.mouseClicked(mx, my, gridStartX(), y + SEARCH_Y, gridWidth(), SEARCH_H)) {
            return true;
        }

        int cols = gridCols();
        int startX = gridStartX();
        int startY = y + GRID_START_Y;
        // Repeats the layout math of renderIconGrid so that hit tests match what was drawn; a
        // change to either must be copied to the other.
        int visibleRows = Math.max(1, (h - GRID_START_Y - 10) / (CELL + GAP));
        int idx = scrollRow * cols;
        for (int row = 0; row < visibleRows && idx < filteredIcons.size(); row++) {
            for (int col = 0; col < cols && idx < filteredIcons.size(); col++, idx++) {
                int cx = startX + col * (CELL + GAP);
                int cy = startY + row * (CELL + GAP);
                if (mx >= cx && mx < cx + CELL && my >= cy && my < cy + CELL) {
                    selectIcon(filteredIcons.get(idx).spec());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        double delta = sy;
        // Subtracts the truncated vertical amount, so a positive sy moves toward row 0 and amounts
        // below 1 in size do nothing; the result is clamped to 0..maxScrollRow. The scroll is
        // always reported as consumed.
        scrollRow = Math.max(0, Math.min(maxScrollRow, scrollRow - (int) delta));
        return true;
    }

    private void buildIconList() {
        // Items skip AIR and use their registry path as the English-side name; their icons stay
        // null and resolve lazily through the cache.
        allIcons = new ArrayList<>();
        BuiltInRegistries.ITEM.forEach(item -> {
            if (item == Items.AIR) {
                return;
            }
            Identifier itemId = BuiltInRegistries.ITEM.getKey(item);
            String displayLocal = item.getName(item.getDefaultInstance()).getString();
            allIcons.add(new IconEntry(itemId.toString(), displayLocal, itemId.getPath(), null));
        });
        // Built-in and custom icons are resolved up front, falling back to the missing icon; an
        // unparseable built-in spec uses the whole spec as its name.
        for (String spec : RadialIconRegistry.listBuiltinIconSpecs()) {
            Identifier id = Identifier.tryParse(spec);
            String name = id != null ? id.getPath() : spec;
            RadialIcon icon = RadialIconRegistry.resolveControlflexIcon(name)
                    .orElseGet(RadialIconRegistry::missingIcon);
            allIcons.add(new IconEntry(spec, name, name, icon));
        }
        for (String path : RadialIconRegistry.listCustomIcons()) {
            RadialIcon icon = RadialIconRegistry.loadCustomIcon(path).orElseGet(RadialIconRegistry::missingIcon);
            allIcons.add(new IconEntry(path, path, path, icon));
        }
    }

    private void applyIconFilter() {
        String searchQuery = searchField.getText();
        // An empty or null query shows every entry.
        if (searchQuery == null || searchQuery.isEmpty()) {
            filteredIcons = new ArrayList<>(allIcons);
            scrollRow = 0;
            return;
        }
        // Lowercased once with a locale-independent rule, because PinyinEntryMatcher expects an
        // already lowercase query.
        String qLower = searchQuery.toLowerCase(Locale.ROOT);
        filteredIcons = new ArrayList<>();
        for (IconEntry entry : allIcons) {
            PinyinIndex.Entry pinyin = PinyinIndex.INSTANCE.getForIcon(entry.spec(), entry.displayName(),
                    entry.displayNameEn());
            if (PinyinEntryMatcher.matches(entry.spec(), entry.displayName(), entry.displayNameEn(), pinyin, qLower)) {
                filteredIcons.add(entry);
            }
        }
        // Any new result set starts from the top row.
        scrollRow = 0;
    }

    private void selectIcon(String iconSpec) {
        // The callback runs before the pop, while this view is still on top; if this is the root
        // view, the pop closes the whole modal.
        onIconSelected.accept(iconSpec);
        host.popView();
    }
}
