package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.OverlaySampler;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.controlflex.util.SplitscreenSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link MouseHandler#grabMouse()} in splitscreen mode. If the call originates
 * from a known overlay mod, we inform {@link OverlaySampler} that its overlay closed.
 */
@Mixin(MouseHandler.class)
public class MouseHandlerOverlayCloseMixin {

    @Inject(method = "grabMouse", at = @At("HEAD"))
    private void controlflex$clearOverlayOnRegrab(CallbackInfo ci) {
        Minecraft.getInstance();
        // Outside splitscreen the stack-trace sampling is skipped entirely, since it is costly per
        // grab.
        if (!SplitscreenSupport.enabled()) return;

        String caller = OverlaySampler.sampleCallerFqcn(
                Thread.currentThread().getStackTrace(),
                Services.PLATFORM.getLoaderName());
        // A null caller means the sampler found no caller attributable to a mod; vanilla re-grabs
        // then end here.
        if (caller == null) return;

        // Only treat as overlay close if that caller is a known overlay mod.
        if (!ModCompatManager.getInstance().getKnownOverlayIndex().containsKey(caller)) return;

        ControlFlexLogger.logInfo("[OverlaySampler] overlay closed by " + caller);
        // Must match the fully qualified class name recorded by MouseHandlerOverlaySamplingMixin,
        // or the open overlay is never cleared.
        OverlaySampler.getInstance().onOverlayClosed(caller);
    }
}
