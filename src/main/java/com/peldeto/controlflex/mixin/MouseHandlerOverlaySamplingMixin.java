package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.OverlaySampler;
import com.peldeto.controlflex.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Detects third-party in-game overlays that release the mouse when they open.
 *
 * <p>Inject site: {@link MouseHandler#releaseMouse()} HEAD.
 * When no Screen is open, the caller class sampled from the stack trace is
 * recorded with {@link OverlaySampler#recordOpen} as a possible overlay opening.
 */
@Mixin(MouseHandler.class)
public class MouseHandlerOverlaySamplingMixin {

    @Inject(method = "releaseMouse", at = @At("HEAD"))
    private void cfx$sampleOverlayOpen(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // With a Screen open, the release is attributed to the Screen and nothing is recorded.
        // Unlike the close hook, this runs regardless of splitscreen.
        if (MCCompat.getScreen(mc) != null) return;

        String fqn = OverlaySampler.sampleCallerFqcn(
                Thread.currentThread().getStackTrace(),
                Services.PLATFORM.getLoaderName());
        if (fqn == null) return;

        // The wall-clock timestamp is recorded with the sample, so OverlaySampler can compare and
        // order recorded openings by time.
        OverlaySampler.getInstance().recordOpen(fqn, System.currentTimeMillis());
    }
}
