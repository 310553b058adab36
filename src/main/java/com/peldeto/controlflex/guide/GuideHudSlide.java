package com.peldeto.controlflex.guide;

/**
 * One guide entry queued for HUD playback, including the owning guide for prefix context.
 */
public record GuideHudSlide(GuideDefinition guide, GuideLineEntry entry) {
}
