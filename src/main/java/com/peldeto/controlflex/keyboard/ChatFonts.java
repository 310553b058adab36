package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.mixin.ChatScreenAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;

/**
 * Масштабы текста чата по слотам {@link ChatFontSlot}.
 */
public final class ChatFonts {
    private ChatFonts() {}

    /** Множитель слота; без загруженных настроек клавиатуры — значение по умолчанию. */
    public static float scale(ChatFontSlot slot) {
        KeyboardSettings ks = ControlFlex.getKeyboardSettings();
        // With no keyboard settings loaded, defaultFontScale is used, so the result never depends
        // on a null.
        return ks == null ? KeyboardSettings.defaultFontScale(slot) : ks.fontScale(slot);
    }

    /** Масштаб текста списка: истории или быстрого текста. */
    public static float listText(boolean history) {
        return scale(history ? ChatFontSlot.HISTORY : ChatFontSlot.QUICK);
    }

    /** Масштаб строки-подсказки и меток кнопок. */
    public static float hintBar() {
        return scale(ChatFontSlot.HINT);
    }

    /** Масштаб строк списка автодополнения. */
    public static float suggestions() {
        return scale(ChatFontSlot.SUGGEST);
    }

    /** Масштаб строки overflow списка — как у текста самого списка. */
    public static float overflow(boolean history) {
        return listText(history) * 1f;
    }

    /**
     * Масштаб подсказок в узких боковых блоках: не больше 0.7, умноженный на
     * долю слота {@link ChatFontSlot#HINT} от нативных 0.7.
     */
    public static float sideHint(int sideWidth) {
        // Side width is tripled and never goes below 120: sideWidth=30 asks inputHintScale for
        // 120.
        float base = KeyboardGeometry.inputHintScale(Math.max(120, sideWidth * 3));
        // The HINT slot scales relative to its native 0.7: a HINT of 0.7 keeps the base, 1.4
        // doubles it.
        return Math.min(base, 0.7f) * (scale(ChatFontSlot.HINT) / 0.7f);
    }

    /** Является ли {@code box} полем ввода открытого {@link ChatScreen}. */
    public static boolean isChatInput(EditBox box) {
        Minecraft mc = Minecraft.getInstance();
        if (box == null || mc == null) return false;
        // Matches by identity with the open chat screen's field, so other edit boxes keep scale 1.
        return MCCompat.getScreen(mc) instanceof ChatScreen cs
                && ((ChatScreenAccessor) cs).controlflex$input() == box;
    }

    /** Множитель {@link ChatFontSlot#INPUT} для поля чата, иначе 1. */
    public static float inputEditBox(EditBox box) {
        return isChatInput(box) ? scale(ChatFontSlot.INPUT) : 1f;
    }

    /** Множитель {@link ChatFontSlot#CHAT} для лога чата, пока открыт {@link ChatScreen}; иначе 1. */
    public static float chatLogMultiplier() {
        Minecraft mc = Minecraft.getInstance();
        // The CHAT multiplier applies only while the chat screen is open; the in-game chat overlay
        // keeps scale 1.
        if (!(MCCompat.getScreen(mc) instanceof ChatScreen)) return 1f;
        return scale(ChatFontSlot.CHAT);
    }
}
