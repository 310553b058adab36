/*
 * Hooks the on-screen keyboard into the chat screen's lifecycle, drawing and input. After init,
 * the keyboard session decides whether to show it; on removal, the host is detached only if it
 * belongs to this screen. While rendering, the y coordinates of the fill calls are shifted up by
 * the host's lift, and the keyboard is drawn last, on top. Clicks and scrolls go to the keyboard
 * first and are consumed only when it handles them. Each sent message that normalizes to a
 * non-empty string is pushed to the chat history store.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.keyboard.ChatHistoryStore;
import com.peldeto.controlflex.keyboard.ChatKeyboardHost;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardSession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在 {@link ChatScreen} 挂载聊天 OSK。
 */
@Mixin(ChatScreen.class)
public class ChatScreenKeyboardMixin {
    @Inject(method = "init", at = @At("TAIL"))
    private void controlflex$attachKeyboard(CallbackInfo ci) {
        OnScreenKeyboardSession.tickChatVisibility((ChatScreen) (Object) this);
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void controlflex$detachKeyboard(CallbackInfo ci) {
        // The ownership check keeps removal of this screen from detaching a host attached to
        // another screen.
        if (ChatKeyboardHost.isActiveScreen((ChatScreen) (Object) this)) {
            ChatKeyboardHost.detach();
        }
    }

    /**
     * Index 1 is the top y of each fill call in the method; with index 3 below, the rectangle
     * moves up by lift() pixels and keeps its height. For example, with lift 80 a fill from y 200
     * to 214 becomes 120 to 134.
     */
    @ModifyArg(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"),
            index = 1,
            require = 0
    )
    private int controlflex$liftInputBarTop(int y) {
        return y - ChatKeyboardHost.lift();
    }

    @ModifyArg(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"),
            index = 3,
            require = 0
    )
    private int controlflex$liftInputBarBottom(int y) {
        return y - ChatKeyboardHost.lift();
    }

    /**
     * Injected at TAIL, so the keyboard is drawn after everything else on the chat screen.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void controlflex$renderKeyboard(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo ci
    ) {
        ChatKeyboardHost host = ChatKeyboardHost.active();
        // Only a host attached to this very screen draws here.
        if (host != null && host.screen() == (Object) this) {
            host.render(graphics, Minecraft.getInstance().font, mouseX, mouseY);
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void controlflex$clickKeyboard(
            MouseButtonEvent event,
            boolean doubleClick,
            CallbackInfoReturnable<Boolean> cir
    ) {
        ChatKeyboardHost host = ChatKeyboardHost.active();
        // The vanilla click is cancelled only when the keyboard consumed it; otherwise the chat
        // screen handles it as usual.
        if (host != null && host.screen() == (Object) this && host.mouseClicked(event.x(), event.y(), event.button())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void controlflex$scrollLists(
            double mouseX,
            double mouseY,
            double horizontalAmount,
            double verticalAmount,
            CallbackInfoReturnable<Boolean> cir
    ) {
        ChatKeyboardHost host = ChatKeyboardHost.active();
        if (host != null
                && host.screen() == (Object) this
                && host.mouseScrolled(mouseX, mouseY, verticalAmount)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "handleChatInput", at = @At("RETURN"))
    private void controlflex$pushHistory(String message, boolean addToRecent, CallbackInfo ci) {
        // Runs at RETURN, after the screen has handled the message; the text is normalized first,
        // and an empty result is not stored.
        String normalized = ((ChatScreen) (Object) this).normalizeChatMessage(message);
        if (normalized.isEmpty()) {
            return;
        }

        ChatHistoryStore.get().push(normalized);
    }
}
