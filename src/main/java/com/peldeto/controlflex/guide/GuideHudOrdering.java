package com.peldeto.controlflex.guide;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens enabled guides into HUD playback order for multi-guide sequences.
 */
public final class GuideHudOrdering {

    private GuideHudOrdering() {}

    /**
     * Builds a flat slide list across all guides in the given order.
     * Within each guide, entries keep their list order. {@code open_guide} rows are
     * moved to the end of the sequence so other entries play first.
     */
    public static List<GuideHudSlide> flattenHudSlides(List<GuideDefinition> guides) {
        // Open_guide rows collect separately so they can be appended after every other guide's
        // entries.
        List<GuideHudSlide> slides = new ArrayList<>();
        List<GuideHudSlide> openGuideSlides = new ArrayList<>();
        // A null list yields an empty sequence rather than failing.
        if (guides == null) {
            return slides;
        }
        for (GuideDefinition guide : guides) {
            for (GuideLineEntry entry : guide.getHudEntries()) {
                GuideHudSlide slide = new GuideHudSlide(guide, entry);
                if ("open_guide".equals(entry.getActionId())) {
                    openGuideSlides.add(slide);
                } else {
                    slides.add(slide);
                }
            }
        }
        // Appending last keeps open_guide rows in their original relative order, after all other
        // slides.
        slides.addAll(openGuideSlides);
        return slides;
    }
}
