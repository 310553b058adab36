/*
 * Shows, for one state type, every target that two or more state entries claim, and lets the user
 * stage two kinds of change: removing that target from an entry, or deleting a whole user-created
 * entry. `init` builds the conflict groups from the target history and the resolver. Each frame,
 * `extractRenderState` recomputes the layout and rebuilds the hit lists (`leftRects`,
 * `buttonHits`, `arrowHits`), and `mouseClicked` reads those lists. Staged changes stay in
 * `pendingRemovals` and `pendingDeletes` until `apply` writes them through `CompatWriter`, clears
 * and saves the stored conflict records, reloads the affected configs and returns to the parent
 * screen.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.StateEntryRef;
import com.peldeto.controlflex.compat.CompatWriter;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.StateConflictResolver;
import com.peldeto.controlflex.compat.StateConflictStore;
import com.peldeto.controlflex.compat.StateEntry;
import com.peldeto.controlflex.compat.StateTargetHistory;
import com.peldeto.controlflex.compat.StateType;
import com.peldeto.controlflex.gui.menu.ConfirmModal;
import com.peldeto.controlflex.gui.radial.RadialIcon;
import com.peldeto.controlflex.gui.radial.RadialIconRegistry;
import com.peldeto.controlflex.gui.tip.TipTooltip;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.ScaledGuiLayout;
import com.peldeto.controlflex.gui.util.StateTargetDisplay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public class StateConflictScreen extends Screen {
    /**
     * Sizes are in scaled GUI units: `HEADER_H` is the top bar, `ROW_H` is one row in the target
     * list and `CARD_H` is one candidate card in the detail pane.
     */
    private static final int HEADER_H = 32;
    private static final int FOOTER_H = 34;
    private static final int ROW_H = 34;
    private static final int CARD_H = 46;

    /**
     * One contested target with the refs of every party that claims it; `buildGroups` only creates
     * a group when there are at least two parties, and stores the refs as an unmodifiable copy.
     */
    private record Group(String target, List<StateEntryRef> refs) {}

    /**
     * Record equality on (runtime key, target) lets the pending set act as a toggle: staging the
     * same pair twice removes it again.
     */
    private record PendingRemoval(String refKey, String target) {}

    /**
     * A click rectangle recorded while a card is drawn; `remove` tells the per-target remove
     * action apart from the whole-entry delete, and a disabled hit still swallows the click and
     * keeps its tooltip.
     */
    private record ButtonHit(int x, int y, int w, int h, String ref, String target, boolean remove, String tooltip, boolean enabled) {}

    /**
     * A click rectangle for the open-config action of a card, carrying the entry key and the
     * target to open it on.
     */
    private record ArrowHit(int x, int y, int w, int h, String ref, String target) {}

    private final Screen parent;
    private final StateEntryRef entry;
    private final CompatWriter writer = new CompatWriter();
    private final ConfirmModal confirmModal = new ConfirmModal();
    private final TipTooltip tipTooltip = new TipTooltip();
    private final ScaledGuiLayout scaledLayout = ScaledGuiLayout.defaults();
    /**
     * Staged (entry, target) removals; insertion order is kept so `apply` processes them in the
     * order they were chosen.
     */
    private final LinkedHashSet<PendingRemoval> pendingRemovals = new LinkedHashSet<>();
    /**
     * Runtime keys of entries staged for full deletion; a deleted entry counts as gone in every
     * group it appears in, not only the selected one.
     */
    private final LinkedHashSet<String> pendingDeletes = new LinkedHashSet<>();
    private final List<Group> groups = new ArrayList<>();
    /**
     * One rectangle per group, in the same index order as `groups`, clipped to the visible list
     * area; `mouseClicked` maps a hit index straight back to `groups.get(i)`.
     */
    private final List<int[]> leftRects = new ArrayList<>();
    private final List<ButtonHit> buttonHits = new ArrayList<>();
    private final List<ArrowHit> arrowHits = new ArrayList<>();

    /**
     * Target of the selected group; it survives `init` re-runs such as a resize, because `init`
     * only sets it while it is null.
     */
    private String activeTarget;
    /**
     * The scroll offsets and their maxima are recomputed during rendering, so scroll and click
     * handling clamp against the values from the last frame drawn.
     */
    private int scrollY;
    private int maxScroll;
    private int listScrollY;
    private int listMaxScroll;
    private int contentX;
    private int contentW;
    private int contentTop;
    private int footerY;
    private int listX;
    private int listW;
    private int detailX;
    private int detailW;
    /**
     * Filled by `renderHeader` and reused by `mouseClicked` to size the back-button hit area;
     * before the first frame it is empty, so that area only spans x 2..20.
     */
    private String headerLabel = "";

    public StateConflictScreen(Screen parent, StateEntryRef entry) {
        super(Component.literal("State Conflict Resolution"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        // Refreshes the scaled size before anything else reads `scaledWidth` or `scaledHeight`.
        scaledLayout.update(this.width, this.height);
        buildGroups();
        // A kept target may no longer have a group after rebuilding; `activeGroup` then falls back
        // to the first group.
        if (activeTarget == null && !groups.isEmpty()) activeTarget = groups.getFirst().target();
    }

    /**
     * A target becomes a group only if the resolver finds at least two parties for it under this
     * entry's type. Repeated history rows for one target are checked once, so rows A, B, A give at
     * most groups A and B. When no conflict store is registered, the resolver is given an empty
     * store built with null; with no history at all, the list stays empty.
     */
    private void buildGroups() {
        groups.clear();
        ModCompatManager mcm = ModCompatManager.getInstance();
        StateConflictStore store = ControlFlex.getStateConflictStore();
        StateConflictResolver resolver = new StateConflictResolver(
                mcm.getRuntimeStates(), store == null ? new StateConflictStore(null) : store);
        StateTargetHistory history = ControlFlex.getStateTargetHistory();
        if (history == null) return;

        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (var row : history.entries(entry.entry().type)) {
            String target = row.target();
            if (!seen.add(target)) continue;
            List<StateConflictResolver.Party> parties = resolver.partiesOf(entry.entry().type, target);
            if (parties.size() < 2) continue;

            List<StateEntryRef> refs = new ArrayList<>();
            for (StateConflictResolver.Party party : parties) refs.add(party.ref());
            groups.add(new Group(target, List.copyOf(refs)));
        }
    }

    /**
     * Derives every pane position from the current scaled size. For example, a scaled width of 400
     * gives `contentW` 380 and `listW` = min(210, max(150, 95)) = 150, so `detailX` is 160 and
     * `detailW` is 230. At a scaled width of 1000, the list is capped at 210.
     */
    private void layout() {
        scaledLayout.update(this.width, this.height);
        contentX = 10;
        contentW = scaledWidth() - 20;
        int introW = Math.max(40, contentW - 16);
        int introLines = this.font.split(Component.literal(I18n.get("controlflex.state_adaptation.conflict.intro")), introW).size();
        // The content area starts below the wrapped intro text; with two lines of height 9 this is
        // 32 + 4 + 18 + 6 = 60.
        contentTop = HEADER_H + 4 + introLines * this.font.lineHeight + 6;
        footerY = scaledHeight() - 30;
        listX = contentX;
        listW = Math.min(210, Math.max(150, contentW / 4));
        detailX = listX + listW;
        detailW = (contentX + contentW) - detailX;
    }

    private int scaledWidth() {
        return scaledLayout.scaledWidth();
    }

    private int scaledHeight() {
        return scaledLayout.scaledHeight();
    }

    private float uiScale() {
        return scaledLayout.getUiScale();
    }

    /**
     * Selects by target, falls back to the first group when no target matches, and returns null
     * only when there are no groups at all.
     */
    private Group activeGroup() {
        for (Group group : groups) if (group.target().equals(activeTarget)) return group;
        return groups.isEmpty() ? null : groups.getFirst();
    }

    private boolean isDeleted(StateEntryRef ref) {
        return pendingDeletes.contains(ref.runtimeKey());
    }

    /**
     * Works by building an equal record, so the lookup depends on record equality over key and
     * target.
     */
    private boolean isRemoved(Group group, StateEntryRef ref) {
        return pendingRemovals.contains(new PendingRemoval(ref.runtimeKey(), group.target()));
    }

    /**
     * Keeps the refs that are neither deleted anywhere nor removed from this particular target;
     * these are the parties still in conflict.
     */
    private List<StateEntryRef> activeRefs(Group group) {
        List<StateEntryRef> out = new ArrayList<>();
        for (StateEntryRef ref : group.refs()) {
            if (!isDeleted(ref) && !isRemoved(group, ref)) out.add(ref);
        }
        return out;
    }

    /**
     * A group stays unresolved while more than one party remains. For example, three refs with one
     * removed still leave two, so the group still counts.
     */
    private int unresolvedCount() {
        int count = 0;
        for (Group group : groups) if (activeRefs(group).size() > 1) count++;
        return count;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        layout();
        int mx = (int) scaledLayout.unscaleX(mouseX);
        int my = (int) scaledLayout.unscaleY(mouseY);
        tipTooltip.clear();

        g.pose().pushMatrix();
        g.pose().scale(uiScale(), uiScale());
        g.fill(0, 0, scaledWidth(), scaledHeight(), 0xFF0B0B0E);

        renderHeader(g, mx, my);
        int introY = HEADER_H + 4;
        int introW = Math.max(40, contentW - 16);
        for (FormattedCharSequence line : this.font.split(Component.literal(I18n.get("controlflex.state_adaptation.conflict.intro")), introW)) {
            g.text(this.font, line, contentX, introY, 0xFF777785);
            introY += this.font.lineHeight;
        }

        renderTargetList(g, mx, my);
        renderDetail(g, mx, my);
        renderFooter(g, mx, my);

        if (!confirmModal.isOpen()) tipTooltip.extractRenderState(g, mx, my, scaledWidth(), scaledHeight());
        confirmModal.render(g, scaledWidth(), scaledHeight(), mx, my);
        g.pose().popMatrix();
    }

    /**
     * Draws the back control (a left-pointing arrow followed by the mod name) and the centred
     * title. The hover box here must match the one in `mouseClicked`.
     */
    private void renderHeader(GuiGraphicsExtractor g, int mx, int my) {
        g.fill(0, 0, scaledWidth(), HEADER_H, 0xFF0E0E12);
        headerLabel = ModCompatManager.getInstance().getModDisplayName(entry.modId());
        // The back control's vertical offset; with a line height of 9 it is 8 + 4 - 1 - 6 = 5.
        int backY = 8 + this.font.lineHeight / 2 - 1 - 6;
        boolean hover = mx >= 2 && mx < 20 + this.font.width(headerLabel) && my >= backY - 2 && my < backY + 14;
        if (hover) g.fill(2, backY - 2, 20 + this.font.width(headerLabel) + 2, backY + 14, 0x40FFFFFF);
        int color = hover ? 0xFF55AAFF : 0xFFCCCCCC;
        int ax = 6, ay = backY + 6;
        g.fill(ax, ay, ax + 8, ay + 1, color);
        for (int i = 1; i <= 3; i++) {
            // Each step draws one pixel diagonally up and one diagonally down from the shaft's
            // left end, forming the arrowhead.
            g.fill(ax + i, ay - i, ax + i + 1, ay - i + 1, color);
            g.fill(ax + i, ay + i, ax + i + 1, ay + i + 1, color);
        }
        g.text(this.font, headerLabel, 20, 8, 0xFFDDDDDD);
        g.centeredText(this.font, I18n.get("controlflex.state_adaptation.conflict.title_typed", I18n.get(entry.entry().type.i18nKey())),
                scaledWidth() / 2, 8, 0xFFE6E6EC);
    }

    /**
     * Returns whether an icon was drawn, so the caller can indent the row text. Class targets, the
     * DRIVING type and entity targets never get an icon. Only the "block" and "entity" heads are
     * stripped, so a namespaced id with any other head is parsed whole. AIMING targets and block
     * targets resolve through the block registry's item, others through the item registry, and
     * anything that resolves to air is skipped.
     */
    private boolean renderTargetIcon(GuiGraphicsExtractor g, String target, int x, int y) {
        if (target == null || target.startsWith("class:")) return false;
        String raw = target;
        String kind = "";
        int prefix = raw.indexOf(':');
        if (prefix > 0) {
            String head = raw.substring(0, prefix);
            if ("block".equals(head) || "entity".equals(head)) {
                kind = head;
                raw = raw.substring(prefix + 1);
            }
        }
        if (entry.entry().type == StateType.DRIVING || "entity".equals(kind)) return false;
        Identifier id = Identifier.tryParse(raw);
        if (id == null) return false;
        Item item;
        if (entry.entry().type == StateType.AIMING || "block".equals(kind)) {
            item = BuiltInRegistries.BLOCK.getOptional(id).map(Block::asItem).orElse(Items.AIR);
        } else {
            item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        }
        if (item == Items.AIR) return false;
        RadialIcon icon = RadialIconRegistry.forItem(id);
        icon.draw(g, x, y, 0f);
        return true;
    }

    /**
     * Draws the outer panel across the whole content width, plus the divider at `detailX`, then
     * the scissored rows. A name is red while more than one party is active, green when exactly
     * one remains, and grey when none remain.
     */
    private void renderTargetList(GuiGraphicsExtractor g, int mx, int my) {
        int top = contentTop;
        int h = footerY - top - 6;
        GuiHelper.drawRoundedFillWithBorder(g, listX, top, contentW, h,
                3, 0xFF121217, 0xFF2C2C37, 1);
        g.fill(detailX, top + 1, detailX + 1, top + h - 1, 0xFF2C2C37);
        g.text(this.font, I18n.get("controlflex.state_adaptation.conflict.targets"), listX + 10, top + 9, 0xFF777785);
        leftRects.clear();
        int listTop = top + 23;
        int listBottom = top + h - 1;
        scaledLayout.enableScaledScissor(g, listX + 1, listTop, listW - 2, Math.max(0, listBottom - listTop));
        int rowY = listTop - listScrollY;
        for (Group group : groups) {
            int active = activeRefs(group).size();
            boolean selected = group.target().equals(activeTarget);
            // Hover uses row edges clamped to the visible band, so a partly hidden row only reacts
            // over its visible part.
            boolean rowHover = mx >= listX + 1 && mx < listX + listW - 1 && my >= Math.max(rowY, listTop) && my < Math.min(rowY + ROW_H, listBottom);
            if (selected || rowHover)
                g.fill(listX + 1, rowY, listX + listW - 1, rowY + ROW_H, selected ? 0xFF1B2E42 : 0xFF17171F);
            if (selected) g.fill(listX + 1, rowY, listX + 3, rowY + ROW_H, 0xFF55AAFF);
            g.fill(listX + 1, rowY + ROW_H - 1, listX + listW - 1, rowY + ROW_H, 0x28FFFFFF);
            String name = StateTargetDisplay.name(group.target(), entry.entry().type);
            int nameColor = active > 1 ? 0xFFFF9A9A : (active == 1 ? 0xFF6FD39A : 0xFF777786);
            int iconY = rowY + 9;
            boolean hasIcon = renderTargetIcon(g, group.target(), listX + 8, iconY);
            int textX = listX + (hasIcon ? 32 : 12);
            int textW = listX + listW - textX - 4;
            String shownName = this.font.plainSubstrByWidth(name, textW);
            g.text(this.font, shownName, textX, rowY + (ROW_H - this.font.lineHeight) / 2, nameColor);
            // A full-name tooltip is shown only when the name had to be cut to fit.
            if (rowHover && !shownName.equals(name)) tipTooltip.setTip(name);
            int hitTop = Math.max(rowY, listTop);
            // The stored rectangle is clipped to the list bounds; a row scrolled fully out of view
            // gets height 0 and cannot be clicked.
            leftRects.add(new int[]{listX, hitTop, listW, Math.max(0, Math.min(rowY + ROW_H, listBottom) - hitTop)});
            rowY += ROW_H;
        }
        g.disableScissor();
        // For example, 5 groups × 34 = 170 against a 120-high list area gives a maximum scroll of
        // 50; the current offset is then clamped to it.
        listMaxScroll = Math.max(0, groups.size() * ROW_H - (listBottom - listTop));
        listScrollY = Math.min(listScrollY, listMaxScroll);
        if (groups.isEmpty())
            g.centeredText(this.font, I18n.get("controlflex.state_adaptation.conflict.no_conflicts"), listX + listW / 2, top + h / 2, 0xFF888888);
    }

    /**
     * Deleted refs are hidden from the card list, but removed ones stay visible (greyed, with an
     * undo action). Only cards that intersect the visible band are drawn, so only those register
     * click hits. The status text counts active parties: at most one means resolved.
     */
    private void renderDetail(GuiGraphicsExtractor g, int mx, int my) {
        Group group = activeGroup();
        if (group == null) return;
        int top = contentTop;
        int h = footerY - top - 6;

        int headH = 26;
        g.fill(detailX + 1, top + 1, detailX + detailW - 1, top + headH, 0xFF191920);
        String targetLabel = group.target();
        // A "class:" prefix is dropped for display only; the group still keys on the full target.
        if (targetLabel.startsWith("class:")) targetLabel = targetLabel.substring("class:".length());
        int headerTextY = top + (headH - this.font.lineHeight) / 2;
        g.text(this.font, this.font.plainSubstrByWidth(targetLabel, detailW - 150), detailX + 16, headerTextY, 0xFFE5E5EB);
        int active = activeRefs(group).size();
        boolean resolved = active <= 1;
        String status = resolved
                ? I18n.get("controlflex.state_adaptation.conflict.resolved")
                : I18n.get("controlflex.state_adaptation.conflict.needs_choice");
        g.text(this.font, status, detailX + detailW - this.font.width(status) - 14, headerTextY,
                resolved ? 0xFF6FD39A : 0xFFCC4444);

        buttonHits.clear();
        arrowHits.clear();
        int listTop = top + headH + 8;
        int listBottom = top + h - 8;
        int listH = Math.max(0, listBottom - listTop);
        scaledLayout.enableScaledScissor(g, detailX + 1, listTop, detailW - 2, listH);
        List<StateEntryRef> visible = new ArrayList<>();
        for (StateEntryRef ref : group.refs()) if (!isDeleted(ref)) visible.add(ref);
        int rowY = listTop - scrollY;
        for (int i = 0; i < visible.size(); i++) {
            if (rowY + CARD_H > listTop && rowY < listBottom) {
                renderCandidate(g, group, visible.get(i), rowY, mx, my);
                if (i < visible.size() - 1) g.fill(detailX + 10, rowY + CARD_H - 1, detailX + detailW - 10, rowY + CARD_H, 0xFF2A2A34);
            }
            rowY += CARD_H;
        }
        g.disableScissor();
        // The scroll range is based on the visible (non-deleted) cards, so deleting an entry can
        // shrink it.
        maxScroll = Math.max(0, visible.size() * CARD_H - listH);
        scrollY = Math.min(scrollY, maxScroll);
    }

    /**
     * A built-in entry is one not created by the user. An exact entry lists this target verbatim
     * in its targets. Removing the target is possible only for user-created entries that list it
     * exactly, while deleting is possible for any user-created entry. Disabled actions still
     * register hits, so their tooltip can explain why.
     */
    private void renderCandidate(GuiGraphicsExtractor g, Group group, StateEntryRef ref, int rowY, int mx, int my) {
        boolean removed = isRemoved(group, ref);
        boolean builtIn = !ModCompatManager.getInstance().isUserCreatedStateEntry(ref.modId(), ref.entry());
        boolean exact = ref.entry().targets.contains(group.target());
        boolean canRemove = !builtIn && exact;
        boolean canDelete = !builtIn;
        int x = detailX + 10;
        int w = detailW - 20;
        g.fill(x, rowY + CARD_H - 1, x + w, rowY + CARD_H, 0x30FFFFFF);

        String modName = ModCompatManager.getInstance().getModDisplayName(ref.modId());
        String modLabel = modName + ":";
        g.text(this.font, modLabel, x + 10, rowY + 6, 0xFF9FC7E8);
        int summaryX = x + 10 + this.font.width(modLabel) + 6;
        int summaryW = Math.max(10, x + w - summaryX - 30);
        String summary = targetSummary(ref, summaryW);
        g.text(this.font, this.font.plainSubstrByWidth(summary, summaryW), summaryX, rowY + 6,
                removed ? 0xFF777786 : 0xFFDDDDEE);

        int by = rowY + 23;
        String removeLabel = removed
                ? I18n.get("controlflex.state_adaptation.conflict.undo_remove")
                : I18n.get("controlflex.state_adaptation.conflict.remove_target");
        String removeTip = removed
                ? I18n.get("controlflex.state_adaptation.conflict.remove_undo_tip")
                : (!canRemove
                ? (builtIn ? I18n.get("controlflex.state_adaptation.conflict.builtin_tip") : I18n.get("controlflex.state_adaptation.conflict.pattern_tip"))
                : I18n.get("controlflex.state_adaptation.conflict.remove_tip"));
        int removeX = x + 10;
        // The button is at least as wide as the "remove" label, so when the label switches to
        // "undo", the delete action never moves left of its usual place.
        int removeW = Math.max(this.font.width(removeLabel),
                this.font.width(I18n.get("controlflex.state_adaptation.conflict.remove_target"))) + 16;
        drawTextAction(g, removeX, by, removeW, removeLabel, canRemove, false, mx, my);
        buttonHits.add(new ButtonHit(removeX, by, removeW, 18, ref.runtimeKey(), group.target(), true, removeTip, canRemove));

        String deleteLabel = I18n.get("controlflex.state_adaptation.conflict.delete_config");
        int deleteX = removeX + removeW + 12;
        int deleteW = this.font.width(deleteLabel) + 16;
        String deleteTip = builtIn
                ? I18n.get("controlflex.state_adaptation.conflict.builtin_tip")
                : I18n.get("controlflex.state_adaptation.conflict.delete_tip");
        drawTextAction(g, deleteX, by, deleteW, deleteLabel, canDelete, true, mx, my);
        buttonHits.add(new ButtonHit(deleteX, by, deleteW, 18, ref.runtimeKey(), group.target(), false, deleteTip, canDelete));

        int openX = deleteX + deleteW + 12;
        String openLabel = I18n.get("controlflex.state_adaptation.conflict.open_config");
        int openW = this.font.width(openLabel) + 10;
        drawTextAction(g, openX, by, openW, openLabel, true, false, mx, my);
        boolean openHover = mx >= openX && mx < openX + openW && my >= by && my < by + 18;
        if (openHover) tipTooltip.setTip(I18n.get("controlflex.state_adaptation.conflict.open_config_tip"));
        arrowHits.add(new ArrowHit(openX, by, openW, 18, ref.runtimeKey(), group.target()));

        // `buttonHits` collects hits from every card drawn so far, so matching on this card's
        // button row limits the tooltip to this card.
        for (ButtonHit hit : buttonHits) {
            if (hit.y() == by && mx >= hit.x() && mx < hit.x() + hit.w() && my >= hit.y() && my < hit.y() + hit.h())
                tipTooltip.setTip(hit.tooltip());
        }
    }

    /**
     * Joins display names with " · ", stopping before a name that would not fit together with room
     * for a " +N" suffix. The first name is always taken and cut by the caller. For example, with
     * targets A, B and C where "A · B · C" is too wide, the result is "A · B +1".
     */
    private String targetSummary(StateEntryRef ref, int maxW) {
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (String target : ref.entry().targets) {
            String name = StateTargetDisplay.name(target, ref.entry().type);
            String candidate = shown == 0 ? name : sb + " · " + name;
            int remaining = ref.entry().targets.size() - shown - 1;
            int reserve = remaining > 0 ? this.font.width(" +" + remaining) : 0;
            if (shown > 0 && this.font.width(candidate) + reserve > maxW) break;
            sb.setLength(0);
            sb.append(candidate);
            shown++;
        }
        if (ref.entry().targets.size() > shown) sb.append(" +").append(ref.entry().targets.size() - shown);
        return sb.toString();
    }

    /**
     * Counts the entries of all layer maps; when that total is zero, it counts the flat override
     * actions instead.
     */
    private static int countOverrides(StateEntry entry) {
        int n = 0;
        for (Map<String, String> layer : entry.layers.values()) n += layer.size();
        return n == 0 ? entry.overrideActions.size() : n;
    }

    /**
     * Draws the label as an underlined text link. A disabled link never shows hover, and danger
     * links use red tones.
     */
    private void drawTextAction(GuiGraphicsExtractor g, int x, int y, int w, String label, boolean enabled, boolean danger, int mx, int my) {
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + 18;
        int color = !enabled ? 0xFF555563 : (danger ? (hover ? 0xFFFFB0A8 : 0xFFC98686) : (hover ? 0xFF82B7FF : 0xFFB8B8C6));
        g.text(this.font, label, x, y + 4, color);
        g.fill(x, y + 4 + this.font.lineHeight - 1, x + this.font.width(label), y + 4 + this.font.lineHeight, color);
    }

    /**
     * The resolved count is the number of groups minus the unresolved ones. Apply is enabled only
     * with at least one staged change and no unresolved group; `mouseClicked` repeats this
     * geometry and condition.
     */
    private void renderFooter(GuiGraphicsExtractor g, int mx, int my) {
        g.fill(0, footerY, scaledWidth(), scaledHeight(), 0xFF0B0B0E);
        int resolved = groups.size() - unresolvedCount();
        String summary = I18n.get("controlflex.state_adaptation.conflict.summary", resolved, unresolvedCount());
        g.text(this.font, summary, contentX, footerY + 8, 0xFF5B5B68);
        int cancelW = 80;
        int applyW = 80;
        int applyX = contentX + contentW - applyW;
        int cancelX = applyX - cancelW - 8;
        boolean applyEnabled = !pendingRemovals.isEmpty() || !pendingDeletes.isEmpty();
        applyEnabled = applyEnabled && unresolvedCount() == 0;
        drawFooterButton(g, cancelX, footerY + 6, cancelW, 20,
                I18n.get("controlflex.state_adaptation.conflict.cancel"), true, mx, my);
        drawFooterButton(g, applyX, footerY + 6, applyW, 20,
                I18n.get("controlflex.state_adaptation.conflict.apply"), applyEnabled, mx, my);
    }

    /**
     * Draws a rounded 18-high button with its label cut to `w - 8`; danger only changes the hover
     * fill, border and idle text colour.
     */
    private void drawActionButton(GuiGraphicsExtractor g, int x, int y, int w, String label, boolean enabled, boolean danger, int mx, int my) {
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + 18;
        int fill = !enabled ? 0xFF15151B : (hover ? (danger ? 0xFF352027 : 0xFF32333A) : 0xFF26272C);
        int border = !enabled ? 0xFF292932 : (danger ? 0xFF5A2A30 : 0xFF3A3B44);
        int text = !enabled ? 0xFF555563 : (hover ? 0xFFFFFFFF : (danger ? 0xFFC98686 : 0xFFCCCCCC));
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, 18, 2, fill, border, 1);
        g.centeredText(this.font, this.font.plainSubstrByWidth(label, w - 8), x + w / 2, y + 5, text);
    }

    /**
     * Unlike action buttons, the height is a parameter, and the label is centred vertically by the
     * line height and not truncated.
     */
    private void drawFooterButton(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, boolean enabled, int mx, int my) {
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        int fill = !enabled ? 0xFF141419 : (hover ? 0xFF32333A : 0xFF26272C);
        int border = !enabled ? 0xFF292932 : 0xFF3A3B44;
        int text = !enabled ? 0xFF555563 : (hover ? 0xFFFFFFFF : 0xFFCCCCCC);
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 2, fill, border, 1);
        g.centeredText(this.font, label, x + w / 2, y + (h - this.font.lineHeight) / 2, text);
    }

    /**
     * An entry can appear in several groups; the first match is returned, and null when the key is
     * in no group.
     */
    private StateEntryRef findRef(String runtimeKey) {
        for (Group group : groups) {
            for (StateEntryRef ref : group.refs()) if (ref.runtimeKey().equals(runtimeKey)) return ref;
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        layout();
        int mx = (int) scaledLayout.unscaleX(mouseX);
        int my = (int) scaledLayout.unscaleY(mouseY);
        if (confirmModal.isOpen()) {
            confirmModal.handleClick(mx, my, button);
            return true;
        }
        int backY = 8 + this.font.lineHeight / 2 - 1 - 6;
        if (my >= backY - 2 && my < backY + 14 && mx >= 2 && mx < 20 + this.font.width(headerLabel)) {
            onClose();
            return true;
        }
        for (int i = 0; i < leftRects.size(); i++) {
            int[] r = leftRects.get(i);
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                // Switching groups resets the detail scroll, because the new group can have a
                // different number of cards.
                activeTarget = groups.get(i).target();
                scrollY = 0;
                return true;
            }
        }
        for (ArrowHit hit : arrowHits) {
            if (mx >= hit.x() && mx < hit.x() + hit.w() && my >= hit.y() && my < hit.y() + hit.h()) {
                StateEntryRef ref = findRef(hit.ref());
                if (ref != null)
                    MCCompat.setScreen(Minecraft.getInstance(), new StateOverrideMappingsScreen(this, ref.modId(), ref, true, hit.target()));
                return true;
            }
        }
        for (ButtonHit hit : buttonHits) {
            if (mx >= hit.x() && mx < hit.x() + hit.w() && my >= hit.y() && my < hit.y() + hit.h()) {
                if (!hit.enabled()) return true;
                if (hit.remove()) {
                    PendingRemoval removal = new PendingRemoval(hit.ref(), hit.target());
                    // Toggles the pair: a second click undoes the staged removal.
                    if (!pendingRemovals.remove(removal)) pendingRemovals.add(removal);
                } else {
                    StateEntryRef ref = findRef(hit.ref());
                    if (ref != null) {
                        String refKey = ref.runtimeKey();
                        confirmModal.open(
                                I18n.get("controlflex.state_adaptation.conflict.delete_title"),
                                I18n.get("controlflex.mod_detail.delete_confirm_yes"),
                                I18n.get("controlflex.state_adaptation.conflict.cancel"),
                                List.of(I18n.get("controlflex.state_adaptation.conflict.delete_body",
                                        ref.modId(), ref.entry().targets.size())),
                                () -> pendingDeletes.add(refKey));
                    }
                }
                return true;
            }
        }
        int applyW = 80;
        int applyX = contentX + contentW - applyW;
        int cancelX = applyX - 80 - 8;
        // Mirrors `renderFooter`: two 80-wide buttons 20 high at `footerY + 6`, Cancel placed 8
        // units left of Apply.
        if (my >= footerY + 6 && my < footerY + 26) {
            if (mx >= cancelX && mx < cancelX + 80) {
                onClose();
                return true;
            }
            boolean applyEnabled = (!pendingRemovals.isEmpty() || !pendingDeletes.isEmpty()) && unresolvedCount() == 0;
            if (applyEnabled && mx >= applyX && mx < applyX + applyW) {
                apply();
                return true;
            }
        }
        return super.mouseClicked(new MouseButtonEvent(mx, my, event.buttonInfo()), doubleClick);
    }

    /**
     * Removals for entries that are also being deleted are skipped, because the deletion replaces
     * them. The remaining removals are grouped per entry so the writer is called once per entry
     * with all of its targets. Stored conflict choices are cleared for every group's target and
     * saved even when nothing was written. Configs are reloaded only if some write reported a
     * change.
     */
    private void apply() {
        if (unresolvedCount() > 0) return;
        boolean changed = false;
        Map<String, LinkedHashSet<String>> removalsByRef = new LinkedHashMap<>();
        for (PendingRemoval removal : pendingRemovals) {
            if (pendingDeletes.contains(removal.refKey())) continue;
            removalsByRef.computeIfAbsent(removal.refKey(), k -> new LinkedHashSet<>()).add(removal.target());
        }
        for (var removal : removalsByRef.entrySet()) {
            StateEntryRef ref = findRef(removal.getKey());
            // All groups come from this screen's type, so the screen entry's type is passed for
            // every ref.
            if (ref != null) changed |= writer.removeTargetsFromStateEntry(ref.modId(), entry.entry().type, ref.entry(), new ArrayList<>(removal.getValue()));
        }
        for (String refKey : pendingDeletes) {
            StateEntryRef ref = findRef(refKey);
            if (ref != null) changed |= writer.removeStateEntry(ref.modId(), ref.entry().type, ref.entry());
        }
        for (Group group : groups) {
            StateConflictStore store = ControlFlex.getStateConflictStore();
            if (store != null) store.clearTarget(entry.entry().type, group.target());
        }
        StateConflictStore store = ControlFlex.getStateConflictStore();
        if (store != null) store.save();
        if (changed) {
            Set<String> mods = new LinkedHashSet<>();
            mods.add(entry.modId());
            for (Group group : groups) for (StateEntryRef ref : group.refs()) mods.add(ref.modId());
            // Reloads the screen's own mod plus the mod of every party in every group, each once.
            for (String mod : mods) ModCompatManager.getInstance().reloadUserConfig(mod);
        }
        onClose();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        if (confirmModal.isOpen()) return true;
        layout();
        if ((int) scaledLayout.unscaleX(mouseX) < detailX) {
            listScrollY = Math.max(0, Math.min(listMaxScroll, listScrollY - (int) (verticalScroll * 24.0)));
            return true;
        }
        scrollY = Math.max(0, Math.min(maxScroll, scrollY - (int) (verticalScroll * 24.0)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = 0;
        int modifiers = event.modifiers();
        if (keyCode == InputConstants.KEY_ESCAPE) {
            if (confirmModal.isOpen()) {
                confirmModal.close();
            } else {
                onClose();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        MCCompat.setScreen(Minecraft.getInstance(), parent);
    }
}
