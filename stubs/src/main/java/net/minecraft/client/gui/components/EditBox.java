// Stand-in for the game's net.minecraft.client.gui.components.EditBox, written from this mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    /**
     * This stub applies no value filter and notifies no listener, while the game's box checks its
     * filter first and then calls its responder.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setCanLoseFocus(boolean canLoseFocus) { this.canLoseFocus = canLoseFocus; }
    public void setHint(Component hint) { this.hint = hint; }
    public boolean isVisible() { return visible; }
    public int getCursorPosition() { return cursorPos; }
    public int getInnerWidth() { return bordered ? width - 8 : width; }

    @Override
    public void setFocused(boolean focused) {
        if (!focused && !canLoseFocus) return;
        super.setFocused(focused);
        if (focused) Minecraft.getInstance().textInputManager().startTextInput(this);
        else Minecraft.getInstance().textInputManager().stopTextInput(this);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(pos, value.length()));
        if (displayPos > cursorPos) displayPos = cursorPos;
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > getInnerWidth()) displayPos++;
    }

    public void moveCursor(int delta, boolean select) { moveCursorTo(cursorPos + delta, select); }
    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }
    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }

    private void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) highlightPos = cursorPos;
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        value = value.substring(0, start) + text + value.substring(end);
        moveCursorTo(start + text.length(), false);
    }

    private void deleteChars(int delta) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + delta));
        int start = Math.min(cursorPos, target);
        int end = Math.max(cursorPos, target);
        value = value.substring(0, start) + value.substring(end);
        moveCursorTo(start, false);
    }

    /**
     * Any character that is not a control character is accepted in this stub, while the game also
     * rejects characters not allowed in chat and ignores input when the box is not editable.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused()) return false;
        if (Character.isISOControl(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    /**
     * Only the editing and cursor keys are handled in this stub, while the game's box also handles
     * select-all, copy, cut, paste and Ctrl word jumps.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        boolean shift = (event.modifiers() & 1) != 0;
        switch (event.key()) {
            case SDLScancode.SDL_SCANCODE_BACKSPACE -> deleteChars(-1);
            case SDLScancode.SDL_SCANCODE_DELETE -> deleteChars(1);
            case SDLScancode.SDL_SCANCODE_LEFT -> moveCursor(-1, shift);
            case SDLScancode.SDL_SCANCODE_RIGHT -> moveCursor(1, shift);
            case SDLScancode.SDL_SCANCODE_HOME -> moveCursorToStart(shift);
            case SDLScancode.SDL_SCANCODE_END -> moveCursorToEnd(shift);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX, textY, 0xFF707070);
            return;
        }
        String shown = font.plainSubstrByWidth(value.substring(Math.min(displayPos, value.length())), getInnerWidth());
        graphics.text(font, shown, textX, textY, 0xFFE0E0E0);
        // The cursor here is steady and selected text is not highlighted, while the game blinks
        // the cursor and shades the selection.
        if (isFocused()) {
            int cx = textX + font.width(value.substring(Math.min(displayPos, cursorPos), cursorPos));
            graphics.fill(cx, textY - 1, cx + 1, textY + font.lineHeight, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { output.addTitle(getMessage()); }
}
