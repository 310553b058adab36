package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.input.AxisValueResolver;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.input.TierBands;
import com.peldeto.controlflex.input.WheelTierModel;

/**
 * Picks the virtual-wheel autorepeat interval: a compat override if one applies, otherwise
 * a tier chosen from the bound stick/trigger axis value, otherwise the global repeat rate.
 */
public final class WheelScrollSpeed {

    /** Config section holding the tier settings. */
    public static final String SECTION = "virtualWheelTiers";

    /** Binding source for resolving the slot's stick/trigger button; null → no axis-follow. */
    private final BindingRegistry registry;
    /** Current tier, kept between calls for hysteresis. */
    private int tier;

    public WheelScrollSpeed(BindingRegistry registry) {
        this.registry = registry;
    }

    /** Next wheel-click interval in ms; call once per repeat — updates {@link #tier}. */
    public int repeatMs(String actionId, String layer, ControllerState state, String screenClass, String overlayClass) {
        Integer override = null;
        try {
            override = ModCompatManager.getInstance()
                    .resolveVirtualWheelRepeatMs(screenClass, overlayClass);
        } catch (Throwable ignored) { }   // no override if the compat lookup fails
        WheelTierModel.Result result = WheelTierModel.resolve(tiersEnabled(), override,
                axisValue(actionId, layer, state), intervals(), tier,
                ModCompatManager.globalVirtualWheelRepeatMs(), bands());
        // The tier is stored so the next call applies hysteresis from the current band, not from
        // zero.
        tier = result.tier();
        return result.intervalMs();
    }

    /** The slot's stick/trigger axis value, or null when there is no registry, state, layer, bound slot or axis button. */
    private Float axisValue(String actionId, String layer, ControllerState state) {
        if (registry == null || state == null || layer == null) return null;
        ActionBinding binding = registry.getEffectiveBinding(actionId, layer);
        if (binding == null || !binding.isBound() || binding.getControllerButtons().isEmpty()) return null;
        // Only the first button decides axis-follow. For example, a combo whose first button is
        // not an axis gets no tier, even if a later button is an axis.
        String buttonId = binding.getControllerButtons().get(0);
        if (!AxisValueResolver.isAxisButton(buttonId)) return null;
        return AxisValueResolver.resolve(buttonId, state);
    }

    /** Axis split boundaries; no template manager → defaults. */
    private TierBands bands() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm == null) return TierBands.defaults();
        // The defaults 32/63/95 apply per key, so a config can override one split and keep the
        // others.
        return TierBands.of(
                tm.getClientConfigInt(SECTION, "split1", TierBands.DEFAULT_SPLIT_1),
                tm.getClientConfigInt(SECTION, "split2", TierBands.DEFAULT_SPLIT_2),
                tm.getClientConfigInt(SECTION, "split3", TierBands.DEFAULT_SPLIT_3));
    }

    /** Whether axis tiers are enabled; no template manager → enabled. */
    private boolean tiersEnabled() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        // A missing template manager leaves tiers on, so the axis-driven speed is the default.
        return tm == null || tm.getClientConfigBoolean(SECTION, "enable", true);
    }

    /** Per-tier intervals, normalized; no template manager → defaults (300/200/100/50). */
    private int[] intervals() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm == null) {
            // The defaults go through normalizeIntervals too, so both paths return arrays of the
            // same shape.
            return WheelTierModel.normalizeIntervals(WheelTierModel.DEFAULT_SLOW, WheelTierModel.DEFAULT_MEDIUM,
                    WheelTierModel.DEFAULT_FAST, WheelTierModel.DEFAULT_FULL);
        }
        return WheelTierModel.normalizeIntervals(
                tm.getClientConfigInt(SECTION, "slow", WheelTierModel.DEFAULT_SLOW),
                tm.getClientConfigInt(SECTION, "medium", WheelTierModel.DEFAULT_MEDIUM),
                tm.getClientConfigInt(SECTION, "fast", WheelTierModel.DEFAULT_FAST),
                tm.getClientConfigInt(SECTION, "full", WheelTierModel.DEFAULT_FULL));
    }
}
