package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuOverlay;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuSession;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Screen Menu while a vanilla Screen is open.
 *
 * <p>A button press in {@code onButton} is converted to GUI-scaled coordinates and
 * passed to {@link ScreenMenuOverlay#handleMouseClick}; when the menu handles it,
 * the click never reaches the {@code Screen}.
 */
@Mixin(MouseHandler.class)
public class MouseHandlerScreenMenuMixin {

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void controlflex$screenMenuClick(long window, MouseButtonInfo info, int action, CallbackInfo ci) {
        // Only presses are checked; releases still reach the Screen even if their press was
        // consumed.
        if (action != 1) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || MCCompat.getScreen(mc) == null) return;
        if (!ScreenMenuSession.isOpen()) return;

        Window win = mc.getWindow();
        int guiW = win.getGuiScaledWidth();
        int guiH = win.getGuiScaledHeight();
        // Clamped to at least 1 so a minimized window with zero size cannot divide by zero.
        int screenW = Math.max(1, win.getScreenWidth());
        int screenH = Math.max(1, win.getScreenHeight());
        MouseHandlerAccessor pointer = (MouseHandlerAccessor) mc.mouseHandler;
        // Converts window pixels to GUI units. Example: xpos 960 in a 1920-wide window with GUI
        // width 480 gives 960*480/1920 = 240, truncated toward zero.
        int mouseX = (int) (pointer.controlflex$getXpos() * guiW / screenW);
        int mouseY = (int) (pointer.controlflex$getYpos() * guiH / screenH);
        if (ScreenMenuOverlay.handleMouseClick(mouseX, mouseY, info.button())) {
            ci.cancel();
        }
    }
}
