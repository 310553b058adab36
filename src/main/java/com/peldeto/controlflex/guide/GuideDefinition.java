/*
 * Holds one parsed guide: its identity within a file, its category and mod labels, its title, how
 * it is triggered and its line entries. Instances do not change after construction, because the
 * trigger-item and entry lists are copied into unmodifiable lists. The title helpers add a "[mod]
 * " prefix only when a mod name is present.
 */
package com.peldeto.controlflex.guide;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class GuideDefinition {

    public enum TriggerType {
        NONE,
        ITEM,
        FIRST_JOIN
    }

    private final String fileId;
    private final String guideId;
    private final String categoryId;
    private final Component categoryName;
    private final String modId;
    private final Component modName;
    private final Component title;
    private final TriggerType triggerType;
    private final List<String> triggerItems;
    private final int itemDurationSeconds;
    private final List<GuideLineEntry> entries;

    public GuideDefinition(String fileId, String guideId, String categoryId, Component categoryName,
                           String modId, Component modName, Component title, TriggerType triggerType,
                           List<String> triggerItems, int itemDurationSeconds, List<GuideLineEntry> entries) {
        this.fileId = fileId;
        this.guideId = guideId;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.modId = modId;
        this.modName = modName;
        this.title = title;
        this.triggerType = triggerType;
        // Null lists become empty; List.copyOf also throws on null elements, so every item and
        // entry must be non-null.
        this.triggerItems = triggerItems == null ? List.of() : List.copyOf(triggerItems);
        this.itemDurationSeconds = itemDurationSeconds;
        this.entries = entries == null ? List.of() : List.copyOf(entries);
    }

    public String getFileId() {
        return fileId;
    }

    public String getGuideId() {
        return guideId;
    }

    public String getFullId() {
        // Joins the file and guide ids with a colon, so "basics" and "move" give "basics:move";
        // FirstJoinTrigger checks ShownMemory with this form.
        return fileId + ":" + guideId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public Component getCategoryName() {
        return categoryName;
    }

    public String getModId() {
        return modId;
    }

    public Component getModName() {
        return modName;
    }

    public boolean hasModName() {
        // A mod name whose text is empty counts as absent, matching
        // GuideDisplayText.withModPrefix.
        return modName != null && !modName.getString().isEmpty();
    }

    public Component getTitle() {
        return title;
    }

    public Component getPrefixedTitle() {
        return GuideDisplayText.withModPrefix(modName, title);
    }

    public Component prefixLabel(Component label) {
        return GuideDisplayText.withModPrefix(modName, label);
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public List<String> getTriggerItems() {
        return triggerItems;
    }

    public int getItemDurationSeconds() {
        return itemDurationSeconds;
    }

    public List<GuideLineEntry> getEntries() {
        return entries;
    }

    public List<GuideLineEntry> getHudEntries() {
        // Builds a new filtered list on each call, keeping the original order of the entries
        // marked for the HUD.
        return entries.stream().filter(GuideLineEntry::showInHud).toList();
    }
}
