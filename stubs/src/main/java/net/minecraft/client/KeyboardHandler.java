// Stand-in for the game's net.minecraft.client.KeyboardHandler, written from this mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Only Escape is special-cased before the key mappings here; the game also handles debug and
 * function-key combinations in keyPress.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void keyPress(long window, int action, KeyEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (action == GLFW.GLFW_RELEASE) screen.keyReleased(event);
            else screen.keyPressed(event);
            return;
        }
        InputConstants.Key key = InputConstants.getKey(event);
        if (action == GLFW.GLFW_PRESS && event.key() == InputConstants.KEY_ESCAPE) {
            minecraft.pauseGame(false);
            return;
        }
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(key, false);
        } else {
            KeyMapping.set(key, true);
            if (action == GLFW.GLFW_PRESS) KeyMapping.click(key);
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }

    public String getClipboard() {
        long window = minecraft.getWindow().handle();
        if (window != 0L) {
            String s = GLFW.glfwGetClipboardString(window);
            if (s != null) return s;
        }
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
        long window = minecraft.getWindow().handle();
        if (window != 0L) GLFW.glfwSetClipboardString(window, text);
    }
}
