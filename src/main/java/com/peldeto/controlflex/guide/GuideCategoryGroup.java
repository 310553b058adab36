/*
 * Collects the guides of one category under a stable id, with a display name that can carry a
 * mod-name prefix. Only same-package code can add or remove guides; outside callers get a
 * read-only view.
 */
package com.peldeto.controlflex.guide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class GuideCategoryGroup {

    private final String categoryId;
    private Component categoryName;
    private Component modName;
    private final List<GuideDefinition> guides = new ArrayList<>();

    public GuideCategoryGroup(String categoryId, Component categoryName) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public Component getCategoryName() {
        return categoryName;
    }

    public Component getDisplayCategoryName() {
        // With no mod name set, or an empty one, this is the plain category name.
        return GuideDisplayText.withModPrefix(modName, categoryName);
    }

    public void setCategoryName(Component categoryName) {
        this.categoryName = categoryName;
    }

    public void setModName(Component modName) {
        this.modName = modName;
    }

    public List<GuideDefinition> getGuides() {
        // The view wraps the live list, so it reflects later additions and removals.
        return Collections.unmodifiableList(guides);
    }

    void addGuide(GuideDefinition guide) {
        guides.add(guide);
    }

    void removeGuidesFromFile(String fileId) {
        // Removes every guide whose file id equals the given one; fileId must not be null because
        // equals is called on it.
        guides.removeIf(g -> fileId.equals(g.getFileId()));
    }
}
