/*
 * Decides whether a catalog variant starts out marked applied: true only for a non-null variant
 * whose applied state is APPLIED.
 */
package com.peldeto.controlflex.gui.screen;

import com.peldeto.controlflex.repo.RepoAppliedTracker;
import com.peldeto.controlflex.repo.RepoCatalogIndex;

final class CommunityConfigPreviewAppliedState {

    private CommunityConfigPreviewAppliedState() {}

    static boolean initiallyApplied(RepoCatalogIndex.Variant variant) {
        return variant != null && variant.appliedState() == RepoAppliedTracker.AppliedState.APPLIED;
    }
}
