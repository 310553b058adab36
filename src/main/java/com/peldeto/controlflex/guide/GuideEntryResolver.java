package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.guide.font.ControllerGlyphMapper;
import com.peldeto.controlflex.guide.glyph.GlyphFallback;
import com.peldeto.controlflex.guide.glyph.GuideButtonGlyphProvider;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSelector;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSequence;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSkin;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSpec;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves guide entry rows for HUD playback and editor display.
 */
public final class GuideEntryResolver {

    private GuideEntryResolver() {}

    /**
     * Glyph rendering context. Stick and action animations share the same tick counter.
     */
    public record GlyphContext(
            boolean animationEnabled,
            int animTick,
            float partialTick,
            boolean guideButtonAvailable,
            GuideGlyphSkin skin,
            @Nullable ControllerGlyphMapper glyphMapper) {

        public GlyphContext(boolean animationEnabled, int animTick, float partialTick) {
            this(animationEnabled, animTick, partialTick, true,
                    GuideGlyphSkin.XBOX, null);
        }
    }

    /**
     * Fully resolved HUD row: glyph sequence + instruction label, with a text fallback.
     */
    public record ResolvedHudEntry(
            GuideGlyphSequence glyphs,
            List<String> glyphButtonIds,
            Component instruction,
            GlyphFallback fallback,
            @Nullable String fallbackPlainText) {
    }

    private static final String AUTO_MOVE = "auto_move";
    private static final String AUTO_LOOK = "auto_look";

    /** Controller input family for auto move / look entries. */
    public enum InputFamily {
        LEFT_STICK,
        RIGHT_STICK,
        DPAD
    }

    /**
     * Resolve glyphs for HUD playback (ingame). Shows assigned bindings and auto fallbacks.
     */
    public static Optional<ResolvedHudEntry> resolveForHud(
            GuideLineEntry entry,
            BindingRegistry bindingRegistry,
            GlyphContext glyphCtx) {

        return resolve(entry, bindingRegistry, glyphCtx, true);
    }

    /**
     * Resolve glyphs for the editor overlay; the HUD-only open_guide gate is not applied.
     */
    public static Optional<ResolvedHudEntry> resolveForDisplay(
            GuideLineEntry entry,
            BindingRegistry bindingRegistry,
            GlyphContext glyphCtx) {

        return resolve(entry, bindingRegistry, glyphCtx, false);
    }

    private static Optional<ResolvedHudEntry> resolve(
            GuideLineEntry entry,
            BindingRegistry bindingRegistry,
            GlyphContext glyphCtx,
            boolean hudMode) {

        if (entry.hasDisplayOverride()) {
            String displayOverride = entry.getDisplayOverride();
            String normalized = normalizeDisplayToken(displayOverride);
            return switch (normalized) {
                case AUTO_MOVE -> resolveAutoMove(entry, bindingRegistry, glyphCtx, hudMode);
                case AUTO_LOOK -> resolveAutoLook(entry, bindingRegistry, glyphCtx, hudMode);
                default -> {
                    ControlFlexLogger.logWarning("[Guide] Deprecated display override \""
                            + displayOverride + "\" for action " + entry.getActionId()
                            + "; ignoring and resolving from binding");
                    yield resolveBoundAction(entry, bindingRegistry, glyphCtx, hudMode);
                }
            };
        }
        return resolveBoundAction(entry, bindingRegistry, glyphCtx, hudMode);
    }

    private static String normalizeDisplayToken(String display) {
        if (AUTO_MOVE.equals(display) || "[LS]".equals(display)) {
            return AUTO_MOVE;
        }
        if (AUTO_LOOK.equals(display) || "[RS]".equals(display)) {
            return AUTO_LOOK;
        }
        return display;
    }

    private static Optional<ResolvedHudEntry> resolveBoundAction(
            GuideLineEntry entry,
            BindingRegistry bindingRegistry,
            GlyphContext glyphCtx,
            boolean hudMode) {

        Optional<ResolvedGuideBinding> resolvedOpt =
                GuideBindingResolver.resolve(entry.getActionId(), bindingRegistry, entry.getBindingLayer());
        if (resolvedOpt.isEmpty() || !resolvedOpt.get().actionBinding().isBound()) {
            return Optional.empty();
        }

        ResolvedGuideBinding resolved = resolvedOpt.get();
        if (hudMode && shouldSkipOpenGuideHud(entry.getActionId(), resolved.actionBinding(), glyphCtx)) {
            return Optional.empty();
        }

        List<String> buttonIds = resolved.glyphButtonIds();
        GuideGlyphSequence base = GuideButtonGlyphProvider.fromButtonIds(buttonIds);
        GuideGlyphSequence glyphMeta = new GuideGlyphSequence(base.parts(), resolved.isActionCombo());
        GuideGlyphSequence glyphs = applyAnimations(
                glyphMeta, entry.getActionId(), resolved.actionBinding(), null, glyphCtx, bindingRegistry);
        Component instruction = GuideInstructionFormatter.format(resolved, entry.getLabel());
        return Optional.of(buildEntry(glyphs, buttonIds, instruction, glyphCtx));
    }

    /** Guide button busy — hide open_guide HUD row (editor still shows via resolveForDisplay). */
    private static boolean shouldSkipOpenGuideHud(String actionId, ActionBinding binding, GlyphContext glyphCtx) {
        if (!"open_guide".equals(actionId)) {
            return false;
        }
        if (!binding.getControllerButtons().contains("buttonGuide")) {
            return false;
        }
        return !glyphCtx.guideButtonAvailable();
    }

    private static Optional<ResolvedHudEntry> resolveAutoMove(
            GuideLineEntry entry,
            BindingRegistry registry,
            GlyphContext glyphCtx,
            boolean hudMode) {

        InputFamily family = detectMoveInputFamily(registry);
        if (family == null) {
            return Optional.empty();
        }

        GuideGlyphSequence glyphs = applyAnimations(
                GuideButtonGlyphProvider.fromInputFamily(family),
                "move_forward",
                null,
                family,
                glyphCtx,
                registry);
        Component action = hudMode
                ? Component.translatable("controlflex.guide.entry.move")
                : entry.getLabel();
        Component instruction = GuideEntryDisplay.formatInstruction(action, null, family);
        List<String> buttonIds = glyphButtonIds(glyphs);
        return Optional.of(buildEntry(glyphs, buttonIds, instruction, glyphCtx));
    }

    private static Optional<ResolvedHudEntry> resolveAutoLook(
            GuideLineEntry entry,
            BindingRegistry registry,
            GlyphContext glyphCtx,
            boolean hudMode) {

        InputFamily family = detectLookInputFamily(registry);
        if (family == null) {
            return Optional.empty();
        }

        GuideGlyphSequence glyphs = applyAnimations(
                GuideButtonGlyphProvider.fromInputFamily(family),
                "look_up",
                null,
                family,
                glyphCtx,
                registry);
        Component action = hudMode
                ? Component.translatable("controlflex.guide.entry.look_turn")
                : entry.getLabel();
        Component instruction = GuideEntryDisplay.formatInstruction(action, null, family);
        List<String> buttonIds = glyphButtonIds(glyphs);
        return Optional.of(buildEntry(glyphs, buttonIds, instruction, glyphCtx));
    }

    private static ResolvedHudEntry buildEntry(
            GuideGlyphSequence glyphs,
            List<String> buttonIds,
            Component instruction,
            GlyphContext glyphCtx) {

        if (glyphCtx.glyphMapper() != null && allGlyphsResolvable(buttonIds, glyphCtx.skin(), glyphCtx.glyphMapper())) {
            return new ResolvedHudEntry(glyphs, buttonIds, instruction, GlyphFallback.GLYPH, null);
        }
        return new ResolvedHudEntry(
                glyphs,
                buttonIds,
                instruction,
                GlyphFallback.TEXT,
                instruction.getString());
    }

    private static boolean allGlyphsResolvable(
            List<String> buttonIds,
            GuideGlyphSkin skin,
            ControllerGlyphMapper mapper) {

        if (buttonIds == null || buttonIds.isEmpty()) {
            return false;
        }
        for (String buttonId : buttonIds) {
            String glyphKey = GuideButtonGlyphProvider.buttonIdToGlyphKey(buttonId);
            if (glyphKey == null || mapper.resolveChar(skin, glyphKey) == '\u0000') {
                return false;
            }
        }
        return true;
    }

    public static List<String> glyphButtonIds(GuideGlyphSequence glyphs) {
        List<String> ids = new ArrayList<>(glyphs.parts().size());
        for (GuideGlyphSpec part : glyphs.parts()) {
            ids.add(part.glyphKey());
        }
        return ids;
    }

    private static GuideGlyphSequence applyAnimations(
            GuideGlyphSequence base,
            String actionId,
            @Nullable ActionBinding binding,
            @Nullable InputFamily inputFamily,
            GlyphContext glyphCtx,
            BindingRegistry registry) {

        if (!glyphCtx.animationEnabled() || base.isEmpty()) {
            return base;
        }

        List<GuideGlyphSpec> parts = new ArrayList<>(base.parts().size());
        for (GuideGlyphSpec part : base.parts()) {
            String animKey = GuideGlyphSelector.pickAnimForPart(
                    actionId,
                    binding,
                    inputFamily,
                    part.glyphKey(),
                    base.comboSeparated(),
                    glyphCtx,
                    registry);
            parts.add(new GuideGlyphSpec(part.glyphKey(), animKey));
        }
        return new GuideGlyphSequence(parts, base.comboSeparated());
    }

    /** Controller family of the first bound directional move input, or null. */
    public static InputFamily detectMoveInputFamilyForDisplay(BindingRegistry registry) {
        return detectMoveInputFamily(registry);
    }

    /** Controller family of the first bound directional look input, or null. */
    public static InputFamily detectLookInputFamilyForDisplay(BindingRegistry registry) {
        return detectLookInputFamily(registry);
    }

    private static InputFamily detectMoveInputFamily(BindingRegistry registry) {
        return detectInputFamily(
                registry,
                "move_forward",
                "move_backward",
                "move_left",
                "move_right");
    }

    private static InputFamily detectLookInputFamily(BindingRegistry registry) {
        return detectInputFamily(
                registry,
                "look_up",
                "look_down",
                "look_left",
                "look_right");
    }

    private static InputFamily detectInputFamily(BindingRegistry registry, String... actionIds) {
        for (String actionId : actionIds) {
            ActionBinding binding = registry.getResolvedGameBinding(actionId, "main");
            if (!binding.isBound()) {
                continue;
            }
            for (String buttonId : binding.getControllerButtons()) {
                InputFamily family = classifyDirectionInput(buttonId);
                if (family != null) {
                    return family;
                }
            }
        }
        return null;
    }

    private static InputFamily classifyDirectionInput(String buttonId) {
        if (buttonId == null || buttonId.isEmpty()) {
            return null;
        }
        if (buttonId.startsWith("leftStick") && !"leftStickClick".equals(buttonId)) {
            return InputFamily.LEFT_STICK;
        }
        if (buttonId.startsWith("rightStick") && !"rightStickClick".equals(buttonId)) {
            return InputFamily.RIGHT_STICK;
        }
        if (buttonId.startsWith("dpad")) {
            return InputFamily.DPAD;
        }
        return null;
    }
}
