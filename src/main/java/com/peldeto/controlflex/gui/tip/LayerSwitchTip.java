package com.peldeto.controlflex.gui.tip;

import java.util.Objects;

/**
 * Pure logic for the layer-switch tip: detects a change of the active layer, converts
 * an elapsed time to the tip's fade alpha, and maps a layer id to its name translate
 * key. {@link LayerSwitchTipRenderer} polls the active layer into it each frame and
 * consults the alpha to fade the tip, which keeps the timing unit-testable.
 */
public final class LayerSwitchTip {
    /** Fade-in ramp (ms) from fully hidden to fully shown. */
    public static final long FADE_IN_MS = 120L;

    private static volatile String layerId = null;
    private static volatile long layerSinceMs = 0L;

    private LayerSwitchTip() {}

    /** Records the current {@code activeLayer}, restarting the in-timer whenever it changes. */
    public static void poll(String activeLayer, long nowMs) {
        // Polling the same layer again keeps the original start time, so the delay runs from the
        // first sighting.
        if (!Objects.equals(activeLayer, layerId)) {
            layerId = activeLayer;
            layerSinceMs = nowMs;
        }
    }

    /** The last polled layer id, or null before the first {@link #poll}. */
    public static String layerId() {
        return layerId;
    }

    /**
     * True once {@code delayMs} has elapsed since the layer last changed; a change
     * restarts the timer. {@code delayMs == 0} shows every change immediately.
     */
    public static boolean isSettled(long nowMs, long delayMs) {
        // A negative delay counts as 0.
        return layerId != null && nowMs - layerSinceMs >= Math.max(0L, delayMs);
    }

    /** 0..1 fade alpha: 0 until a layer is detected and {@link #isSettled settled}, then ramps to 1 over {@link #FADE_IN_MS}. */
    public static float alpha(long nowMs, long delayMs) {
        if (layerId == null) return 0f;
        // The fade starts at the settle point, not at the change: with delay 510, nowMs = since +
        // 570 gives alpha 60/120 = 0.5.
        long settledAt = layerSinceMs + Math.max(0L, delayMs);
        if (nowMs < settledAt) return 0f;
        long elapsed = nowMs - settledAt;
        return elapsed >= FADE_IN_MS ? 1f : (float) elapsed / FADE_IN_MS;
    }

    /**
     * The tip plate's alpha: the {@code opacity} setting times the clamped fade-in ramp,
     * clamped to 0..1.
     */
    public static float plateAlpha(float opacity, float fade) {
        // The fade is clamped before the multiply, so an opacity above 1 still ends up capped at
        // 1.
        return clamp01(opacity * clamp01(fade));
    }

    /**
     * The text alpha: the raw {@code fade} ramp clamped to 0..1, independent of the plate opacity.
     */
    public static float textAlpha(float fade) {
        return clamp01(fade);
    }

    /**
     * Translate key for a layer id's human label ({@code controlflex.key_mapping.col_layer_*}),
     * or {@code null} for an inactive/unknown layer.
     */
    public static String layerNameKey(String layer) {
        if (layer == null) return null;
        return switch (layer) {
            case "main" -> "controlflex.key_mapping.col_layer_main";
            case "shift1" -> "controlflex.key_mapping.col_layer_shift1";
            case "shift2" -> "controlflex.key_mapping.col_layer_shift2";
            case "shift3" -> "controlflex.key_mapping.col_layer_shift3";
            case "shift4" -> "controlflex.key_mapping.col_layer_shift4";
            default -> null;
        };
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** Resets the state for tests. */
    public static void resetForTest() {
        layerId = null;
        layerSinceMs = 0L;
    }
}
