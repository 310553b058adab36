// Stand-in for the game's net.minecraft.client.MouseHandler, written from this mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import org.lwjgl.glfw.GLFW;

// The window's callbacks (the host) call onButton, onMove, onScroll and onDrop.
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    private double guiX() {
        Window w = minecraft.getWindow();
        return xpos * w.getGuiScaledWidth() / w.getScreenWidth();
    }

    private double guiY() {
        Window w = minecraft.getWindow();
        return ypos * w.getGuiScaledHeight() / w.getScreenHeight();
    }

    public void onButton(long window, MouseButtonInfo info, int action) {
        boolean down = action == GLFW.GLFW_PRESS;
        switch (info.button()) {
            case 1 -> isLeftPressed = down;
            case 2 -> isMiddlePressed = down;
            case 3 -> isRightPressed = down;
            default -> { }
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), info);
            if (!down) screen.mouseReleased(event);
            else if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) screen.mouseClicked(event, false);
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(info.button());
        KeyMapping.set(key, down);
        if (down) KeyMapping.click(key);
    }

    public void onMove(long window, double x, double y, double dx, double dy) {
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseMoved(guiX(), guiY());
        if (screen != null && (isLeftPressed || isRightPressed || isMiddlePressed)) {
            Window w = minecraft.getWindow();
            int button = isLeftPressed ? 1 : isRightPressed ? 3 : 2;
            screen.mouseDragged(new MouseButtonEvent(guiX(), guiY(), new MouseButtonInfo(button, 0)),
                    dx * w.getGuiScaledWidth() / w.getScreenWidth(), dy * w.getGuiScaledHeight() / w.getScreenHeight());
        }
        if (mouseGrabbed) {
            accumulatedDX += dx;
            accumulatedDY += dy;
        }
    }

    public void onScroll(long window, double scrollX, double scrollY) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(guiX(), guiY(), scrollX, scrollY);
        } else if (minecraft.player != null) {
            int slot = minecraft.player.getInventory().getSelectedSlot() - (int) Math.signum(scrollY);
            minecraft.player.getInventory().setSelectedSlot(Math.floorMod(slot, 9));
        }
    }

    /**
     * Dropped files are ignored in this stub, while the game passes their paths to the open
     * screen.
     */
    public void onDrop(long window, List<String> paths) {
    }

    /** Once a frame: turns the player by the movement gathered since the last frame, scaled by the sensitivity option. */
    void turnPlayer() {
        // The sensitivity curve matches the game's, but smoothCamera is never read here, so no
        // camera smoothing is applied.
        double f = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        f = f * f * f * 8.0;
        if (mouseGrabbed && minecraft.player != null) {
            minecraft.player.turn(accumulatedDX * f, accumulatedDY * f * (minecraft.options.invertMouseY().get() ? -1 : 1));
        }
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isLeftPressed() { return isLeftPressed; }
    public boolean isMiddlePressed() { return isMiddlePressed; }
    public boolean isRightPressed() { return isRightPressed; }
    public boolean isMouseGrabbed() { return mouseGrabbed; }

    /**
     * Only the flag and the gathered movement change here; the game also hides and captures the
     * system cursor and centres it.
     */
    public void grabMouse() {
        if (!minecraft.isWindowActive() || mouseGrabbed) return;
        mouseGrabbed = true;
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    public void releaseMouse() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        GLFW.glfwSetCursorPos(minecraft.getWindow().handle(), xpos, ypos);
    }
}
