package com.peldeto.controlflex.gui.panel.filter;

import com.peldeto.controlflex.binding.ActionBinding;

import java.util.Set;

/**
 * Unfiltered binding list row.
 */
public record RawRow(
        String actionId,
        String displayName,
        String displayNameEn,
        String category,
        String modId,
        SectionKind sectionKind,
        ActionBinding effective,
        Set<String> effectiveButtonsSet,
        boolean isAutoDerived,
        boolean isFixedHold
) {
}
