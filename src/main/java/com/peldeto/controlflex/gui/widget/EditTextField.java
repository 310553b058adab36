/*
 * A single-line text input that its owning screen draws and feeds with input; it is not a widget
 * itself, so the owner passes the box rectangle to every render and click call. Key codes and
 * typed characters edit the text at a cursor, and each insertion is filtered to characters at or
 * above 32 and cut to maxLength. A change of focus starts or stops the client's text input
 * session, and gaining focus asks KeyboardLayer to open for this field. While focused, each render
 * reports the caret as the anchor for the input candidate window, and an optional right-hand
 * button that clears the text exists only while there is text.
 */
package com.peldeto.controlflex.gui.widget;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.keyboard.EditBoxCursorView;
import com.peldeto.controlflex.keyboard.EditTextFieldField;
import com.peldeto.controlflex.keyboard.KeyboardLayer;
import com.peldeto.controlflex.keyboard.KeyboardObstacles;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.TextInputManager;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class EditTextField {
    
    private static final int BORDER = 1;
    private static final int TEXT_PAD_X = 4;
    private static final int ACTION_GAP = 2;
    private static final int BORDER_COLOR = 0xFFA0A0A0;
    private static final int BORDER_COLOR_FOCUSED = 0xFFFFFFFF;
    private static final int BORDER_COLOR_INVALID = 0xFFFF5555;
    private static final int BACKGROUND_COLOR = 0xFF000000;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int HINT_COLOR = 0xFF707070;

    private static final String CURSOR_CHAR = "_";

    private String text = "";
    private String hint = "";
    
    /**
     * Index in text where edits happen, from 0 to text.length(); setText moves it to the end.
     */
    private int cursorPos = 0;
    private boolean focused = false;
    /**
     * Records that startTextInput was called, so stopTextInput is only sent for a session this
     * field started.
     */
    private boolean textInputHeld = false;
    private boolean invalid = false;
    /**
     * Upper bound on text length, enforced by charTyped and insertText; setText stores its
     * argument as given.
     */
    private final int maxLength;
    /** 文字缩放比率1 1:1 2 2倍 */
    private float textScale = 1.0F;

    public EditTextField(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHint(String hint) {
        this.hint = hint != null ? hint : "";
    }

    /** 设置文字缩放 零或负数视为一倍 */
    public void setTextScale(float textScale) {
        this.textScale = textScale > 0 ? textScale : 1.0F;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean keyPressed(int keyCode) {
        if (!focused) {
            return false;
        }

        // Select all only moves the cursor to the end. There is no selection, so copy and cut act
        // on the whole text.
        if (isSelectAll(keyCode)) {
            cursorPos = text.length();
            return true;
        }
        if (isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(text);
            return true;
        }
        if (isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(text);
            setText("");
            return true;
        }
        if (isPaste(keyCode)) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }

        // 退格
        if (keyCode == 42 && cursorPos > 0) {
            // Removes the character before the cursor, e.g. "abc" with the cursor at 2 becomes
            // "ac" with the cursor at 1.
            text = text.substring(0, cursorPos - 1) + text.substring(cursorPos);
            cursorPos--;
            return true;
        }
        // 删除
        if (keyCode == 76 && cursorPos < text.length()) {
            // Forward delete leaves the cursor index as it is, because the following characters
            // shift into that position.
            text = text.substring(0, cursorPos) + text.substring(cursorPos + 1);
            return true;
        }
        // 左
        if (keyCode == 80 && cursorPos > 0) {
            cursorPos--;
            return true;
        }
        // 右
        if (keyCode == 79 && cursorPos < text.length()) {
            cursorPos++;
            return true;
        }
        // Home
        if (keyCode == 74) {
            cursorPos = 0;
            return true;
        }
        // End
        if (keyCode == 77) {
            cursorPos = text.length();
            return true;
        }
        return false;
    }

    public boolean charTyped(char ch) {
        // A full field rejects the character outright, and control characters below 32 are refused
        // without being consumed.
        if (focused && text.length() < maxLength) {
            if (ch < 32) {
                return false;
            }
            insertText(String.valueOf(ch));
            return true;
        }
        return false;
    }

    /** 在光标处插入文字 过滤控制字符 超出最大长度的部分截掉 */
    private void insertText(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // 只保留可打印字符 以防粘贴/组合的控制字符
        StringBuilder cleaned = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch >= 32) {
                cleaned.append(ch);
            }
        }
        if (cleaned.length() == 0) {
            return;
        }
        // Example: with maxLength 10 and a text of length 7, pasting "abcde" leaves room 3, so
        // "abc" is inserted at the cursor and the cursor moves forward 3.
        int room = maxLength - text.length();
        if (room <= 0) {
            return;
        }
        String insert = cleaned.length() <= room ? cleaned.toString() : cleaned.substring(0, room);
        text = text.substring(0, cursorPos) + insert + text.substring(cursorPos);
        cursorPos += insert.length();
    }

    public void extractRenderState(GuiGraphicsExtractor g, Font font, int x, int y, int width, int height) {
        // Draws with no action button, passing -1,-1 as the mouse position for the hover tests.
        extractRenderState(g, font, x, y, width, height, null, 0, -1, -1);
    }

    /**
     * 渲染文本框
     * @param actionLabel 右侧文字按钮 为空不显示 只在有文字时出现
     * @param actionBtnW 文字按钮的宽度
     * @param mouseX 当前鼠标 X 供按钮悬停高亮
     * @param mouseY 当前鼠标 Y 供按钮悬停高亮
     */
    public void extractRenderState(GuiGraphicsExtractor g, Font font, int x, int y, int width, int height,
                                   String actionLabel, int actionBtnW, int mouseX, int mouseY) {
        // Passes this field and its rectangle to KeyboardObstacles each time the field is drawn.
        KeyboardObstacles.noteRendered(this, g, x, y, width, height);

        // 按钮是否出现 由文字是否为空决定 为空时整块文字区归输入框
        boolean showAction = actionLabel != null && !actionLabel.isEmpty() && !text.isEmpty();
        int actionReserve = showAction ? actionBtnW + ACTION_GAP : 0;

        int borderColor = invalid ? BORDER_COLOR_INVALID : (focused ? BORDER_COLOR_FOCUSED : BORDER_COLOR);
        g.fill(x, y, x + width, y + height, borderColor);
        int innerX = x + BORDER;
        int innerY = y + BORDER;
        int innerW = width - BORDER * 2;
        int innerH = height - BORDER * 2;
        g.fill(innerX, innerY, innerX + innerW, innerY + innerH, BACKGROUND_COLOR);

        // Example: width 100 and height 20 with text and actionBtnW 30 give innerW 98,
        // actionReserve 32 and textMaxW 98-4-2-32 = 60 pixels for the text.
        int textMaxW = innerW - TEXT_PAD_X - ACTION_GAP - actionReserve;
        int textX = innerX + TEXT_PAD_X;
        // 文字缩放 可视窗口按缩放跟随光标 坐标乘 scale 画 文字记录的是原尺寸
        float scale = textScale;
        // Glyph height is the 8-pixel base scaled, e.g. scale 1.5 gives 12, which is centred as
        // textY = innerY + (18-12)/2 for an inner height of 18.
        int glyphH = Math.max(1, Math.round(8 * scale));
        int textY = innerY + (innerH - glyphH) / 2;
        int logicalMaxW = EditBoxCursorView.visualInnerWidth(Math.max(1, textMaxW), scale);
        // The room kept for the caret glyph depends on whether the cursor is at the end of the
        // text. displayPos is the index of the first drawn character, so the visible window moves
        // with the cursor.
        int reserve = EditBoxCursorView.caretReserve(cursorPos >= text.length(), font.width(CURSOR_CHAR));
        int displayPos = EditBoxCursorView.displayPos(text, cursorPos, logicalMaxW, reserve, font::width);

        // The hint shows only when the field is empty and unfocused; a focused empty field draws
        // only the caret.
        if (text.isEmpty() && !hint.isEmpty() && !focused) {
            drawScaledString(g, font, font.plainSubstrByWidth(hint, logicalMaxW), textX, textY, HINT_COLOR, scale);
        } else if (!text.isEmpty()) {
            String visible = font.plainSubstrByWidth(text.substring(displayPos), logicalMaxW);
            drawScaledString(g, font, visible, textX, textY, TEXT_COLOR, scale);
        }

        // 文字按钮
        if (showAction) {
            // The button sits one border inside the inner right edge and is inset one border at
            // top and bottom. handleActionClick uses the same rectangle, so the two must change
            // together.
            int btnX = innerX + innerW - actionBtnW - BORDER;
            int btnY = innerY + BORDER;
            int btnH = innerH - BORDER * 2;
            // 分割线
            g.fill(btnX - 1, btnY, btnX, btnY + btnH, 0xFF555555);
            renderActionButton(g, font, actionLabel, btnX, btnY, actionBtnW, btnH, mouseX, mouseY);
        }

        // 光标闪烁
        if (focused) {
            // The caret index is clamped into [displayPos, text length] so the substring measured
            // for its X offset is always valid, and the X is then clamped to the text area.
            int caret = Math.max(displayPos, Math.min(cursorPos, text.length()));
            int cursorX = textX + Math.round(font.width(text.substring(displayPos, caret)) * scale);
            int cursorMax = innerX + innerW - ACTION_GAP - actionReserve;
            cursorX = Math.max(textX, Math.min(cursorX, cursorMax));
            // 把输入法候选窗锚在光标处
            noteTextInputArea(cursorX, textY, glyphH);
            // Blinks by showing the caret during every even 300 ms period of wall-clock time.
            if ((System.currentTimeMillis() / 300) % 2 == 0) {
                drawScaledString(g, font, CURSOR_CHAR, cursorX, textY, TEXT_COLOR, scale);
            }
        }

        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        if (hovered) {
            // Uses the same button rectangle as drawn above; over the rest of the box the cursor
            // is an I-beam.
            boolean overAction = showAction
                    && mouseX >= innerX + innerW - actionBtnW - BORDER && mouseX < innerX + innerW
                    && mouseY >= innerY + BORDER && mouseY < innerY + innerH - BORDER;
            g.requestCursor(overAction ? CursorTypes.POINTING_HAND : CursorTypes.IBEAM);
        }
    }

    /** 点中右侧文字按钮时清空文字 文字为空时按钮不存在 */
    public boolean handleActionClick(double mx, double my, int x, int y, int w, int h, int actionBtnW) {
        // Returns false when the text is empty, because the button is not drawn then.
        if (text.isEmpty()) {
            return false;
        }
        int innerX = x + BORDER;
        int innerY = y + BORDER;
        int innerW = w - BORDER * 2;
        int innerH = h - BORDER * 2;
        int btnX = innerX + innerW - actionBtnW - BORDER;
        int btnY = innerY + BORDER;
        if (mx >= btnX && mx < btnX + actionBtnW && my >= btnY && my < btnY + innerH - BORDER * 2) {
            setText("");
            return true;
        }
        return false;
    }

    public boolean mouseClicked(double mx, double my, int x, int y, int w, int h, int actionBtnW) {
        if (handleActionClick(mx, my, x, y, w, h, actionBtnW)) {
            return true;
        }
        // While there is text, a click in the reserved strip on the right misses the input area;
        // with no text the whole inner area takes focus. A click outside removes focus, and the
        // return value is the new focus state.
        int actionReserve = text.isEmpty() ? 0 : actionBtnW + ACTION_GAP;
        int innerX = x + BORDER;
        int innerY = y + BORDER;
        int innerW = w - BORDER * 2;
        int innerH = h - BORDER * 2;
        setFocused(mx >= innerX && mx < innerX + innerW - actionReserve
                && my >= innerY && my < innerY + innerH);
        notifyOverlayOpen(x, y, w, h);
        return focused;
    }

    /**
     * Variant without an action button, in which the whole inner area takes focus.
     */
    public boolean mouseClicked(double mx, double my, int x, int y, int w, int h) {
        int innerX = x + BORDER;
        int innerY = y + BORDER;
        int innerW = w - BORDER * 2;
        int innerH = h - BORDER * 2;
        setFocused(mx >= innerX && mx < innerX + innerW && my >= innerY && my < innerY + innerH);
        notifyOverlayOpen(x, y, w, h);
        return focused;
    }

    /** 获得焦点时 把当前屏幕和框的矩形交给 KeyboardLayer 尝试打开键盘层 */
    private void notifyOverlayOpen(int x, int y, int w, int h) {
        if (!focused) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            KeyboardLayer.tryOpenForField(MCCompat.getScreen(mc),
                    new EditTextFieldField(this, x, y, w, h));
        }
    }

    /** 取消焦点 */
    public void blur() {
        setFocused(false);
    }

    public void setFocused(boolean focused) {
        // The early return keeps repeated calls from restarting or stopping the text input
        // session.
        if (this.focused == focused) {
            return;
        }
        this.focused = focused;
        syncTextInput();
    }

    /** 随聚焦桥接输入法文本输入 */
    private void syncTextInput() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        TextInputManager input = mc.textInputManager();
        if (input == null) {
            return;
        }
        if (focused) {
            input.startTextInput(this);
            textInputHeld = true;
        } else if (textInputHeld) {
            input.stopTextInput(this);
            textInputHeld = false;
        }
    }

    /** 报告屏幕坐标的文本输入锚 候选窗跟着光标 */
    private static void noteTextInputArea(int caretX, int caretY, int glyphH) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        TextInputManager input = mc.textInputManager();
        if (input != null) {
            // The anchor is a 1-pixel-wide strip at the caret, one pixel taller than the glyph
            // height.
            input.setTextInputArea(caretX, caretY, caretX + 1, caretY + glyphH + 1);
        }
    }

    private void renderActionButton(GuiGraphicsExtractor g, Font font, String label,
                                    int btnX, int btnY, int btnW, int btnH, int mouseX, int mouseY) {
        boolean hover = mouseX >= btnX && mouseX < btnX + btnW
                && mouseY >= btnY && mouseY < btnY + btnH;
        if (hover) {
            g.fill(btnX, btnY, btnX + btnW, btnY + btnH, 0xFF333333);
        }
        // 文字按钮跟随输入框缩放
        float scale = textScale;
        int glyphH = Math.max(1, Math.round(8 * scale));
        // The label width is scaled the same way as the drawing, so the centring uses the
        // on-screen size.
        int tw = Math.round(font.width(label) * scale);
        int tx = btnX + (btnW - tw) / 2;
        int ty = btnY + (btnH - glyphH) / 2;
        drawScaledString(g, font, label, tx, ty, hover ? 0xFFFFFFFF : 0xFFAAAAAA, scale);
    }

    /** 按 scale 画 文字记录的是原尺寸 坐标经变换放大 */
    private static void drawScaledString(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color, float scale) {
        // At scale 1 the text is drawn directly. Otherwise the pose is translated to x,y before
        // scaling, so the position stays in unscaled screen pixels while the glyphs grow, and the
        // push and pop keep the transform from reaching later draws.
        if (scale == 1.0F) {
            g.text(font, text, x, y, color);
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color);
        g.pose().popMatrix();
    }
    
    public String getText() { return text; }
    public int getCursorPos() { return cursorPos; }
    
    /**
     * Null becomes an empty string, and the cursor moves to the end of the new text.
     */
    public void setText(String text) {
        this.text = text != null ? text : "";
        this.cursorPos = this.text.length();
    }

    public boolean isFocused() { return focused; }

    /** 左右 Ctrl 或左右 Cmd 任一按下 */
    private static boolean isCtrlOrCmdDown() {
        return InputConstants.isKeyDown(InputConstants.KEY_LCONTROL)
                || InputConstants.isKeyDown(InputConstants.KEY_RCONTROL)
                || InputConstants.isKeyDown(227)
                || InputConstants.isKeyDown(231);
    }

    private static boolean isSelectAll(int keyCode) {
        return keyCode == 4 && isCtrlOrCmdDown();
    }

    private static boolean isCopy(int keyCode) {
        return keyCode == 6 && isCtrlOrCmdDown();
    }

    private static boolean isCut(int keyCode) {
        return keyCode == 27 && isCtrlOrCmdDown();
    }

    private static boolean isPaste(int keyCode) {
        return keyCode == 25 && isCtrlOrCmdDown();
    }

}
