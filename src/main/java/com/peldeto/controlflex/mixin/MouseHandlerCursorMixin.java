package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.gui.util.FileDropBus;
import com.peldeto.controlflex.input.CursorController;
import com.peldeto.controlflex.input.MouseEventOrigin;
import com.peldeto.controlflex.input.SyntheticMouseEvents;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to detect real mouse input and exit controller mode.
 *
 * <p>When the player moves the physical mouse, clicks, or scrolls,
 * we switch to mouse mode and restore the system cursor if the controller
 * was active or the system cursor is hidden.
 *
 * <p><b>Synthetic filtering.</b> Events raised while
 * {@link SyntheticMouseEvents#inProgress} is set are ignored. The {@code onMove}
 * hook additionally asks {@link CursorController#isSyntheticCallback} whether the
 * incoming coordinates match a position the cursor controller injected itself.
 *
 * <p>File drops are forwarded to {@link FileDropBus}.
 */
@Mixin(MouseHandler.class)
public class MouseHandlerCursorMixin {

    @Shadow
    @Final
    private Minecraft minecraft;

    /**
     * Constant true; the filtering below does not read it.
     */
    @Unique
    private static final boolean NEEDS_SYNTHETIC_FILTER = true;

    /**
     * HEAD and not cancellable: detection only, and vanilla still processes the motion.
     */
    @Inject(method = "onMove", at = @At("HEAD"))
    private void controlflex$onMove(long window, double x, double y, double dx, double dy, CallbackInfo ci) {
        CursorController cc = ControlFlex.getCursorController();
        // Moves that land exactly where the cursor controller placed the pointer are echoes of its
        // own warp, not the user's hand; the controller stays active for them.
        boolean syntheticCoords = cc != null && cc.isSyntheticCallback(x, y);
        if (MouseEventOrigin.isHardwareMotion(SyntheticMouseEvents.inProgress(), syntheticCoords)) {
            controlflex$onRealMouse(window);
        }
    }

    /**
     * Clicks and scrolls carry no coordinates to compare, so only the in-progress flag separates
     * synthetic events from real ones.
     */
    @Inject(method = "onButton", at = @At("HEAD"))
    private void controlflex$onButton(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
        if (MouseEventOrigin.isHardwareClickOrScroll(SyntheticMouseEvents.inProgress())) {
            controlflex$onRealMouse(window);
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"))
    private void controlflex$onScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (MouseEventOrigin.isHardwareClickOrScroll(SyntheticMouseEvents.inProgress())) {
            controlflex$onRealMouse(window);
        }
    }

    /**
     * File drop callback. We translate the raw string list into {@link Path}
     * (skipping null or empty names) and forward to {@link FileDropBus};
     * everything else is decided downstream.
     */
    @Inject(method = "onDrop", at = @At("HEAD"))
    private void controlflex$onDrop(long window, List<String> names, CallbackInfo ci) {
        // A null or empty drop dispatches nothing at all, while a list of only blank names still
        // dispatches an empty list.
        if (names == null || names.isEmpty()) return;
        List<Path> paths = new ArrayList<>(names.size());
        for (String name : names) {
            if (name == null || name.isEmpty()) continue;
            // Each name is converted with Path.of; a malformed path string throws out of this
            // hook.
            paths.add(Path.of(name));
        }
        FileDropBus.dispatch(paths);
    }

    @Unique
    private void controlflex$onRealMouse(long window) {
        // Events from another window handle, such as a second splitscreen window, are ignored.
        if (minecraft.getWindow() != null && window == minecraft.getWindow().handle()) {
            // Deferred to the client thread because the GLFW callbacks can arrive outside the
            // tick, and the cursor state is changed on that thread.
            minecraft.execute(() -> {
                CursorController cc = ControlFlex.getCursorController();
                if (cc != null) {
                    // Read before markMouseInput, in case marking input changes what
                    // isControllerActive reports.
                    boolean wasActive = cc.isControllerActive();
                    cc.markMouseInput();
                    // Restoring also when the cursor is hidden but the controller is already
                    // inactive repairs a cursor that was left hidden.
                    if (wasActive || cc.hasHiddenSystemCursor()) {
                        cc.setControllerActive(false);
                        cc.restoreSystemCursor(minecraft, "real-mouse(wasActive=" + wasActive + ")");
                    }
                }
            });
        }
    }
}
