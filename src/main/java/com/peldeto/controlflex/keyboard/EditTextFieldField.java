/*
 * Adapts the mod's EditTextField to OskField. Bounds come from KeyboardObstacles.liveRect when it
 * knows the field, and from the rectangle given at construction otherwise. Focus and source() come
 * straight from the field.
 */
package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.gui.widget.EditTextField;

public final class EditTextFieldField implements OskField {
    private final EditTextField field;
    /**
     * These are fallback bounds, used only while liveRect returns null for this field.
     */
    private final int x;
    private final int y;
    private final int w;
    private final int h;

    public EditTextFieldField(EditTextField field, int x, int y, int w, int h) {
        this.field = field;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    @Override
    public InputTarget input() {
        return new EditTextFieldInputTarget(field);
    }

    @Override
    public int fieldX() {
        return rect().x();
    }

    @Override
    public int fieldY() {
        return rect().y();
    }

    @Override
    public int fieldWidth() {
        return rect().w();
    }

    @Override
    public int fieldHeight() {
        return rect().h();
    }

    @Override
    public boolean isFieldFocused() {
        return field.isFocused();
    }

    @Override
    public Object source() {
        return field;
    }

    private KeyboardPlacement.Rect rect() {
        // The rectangle is looked up again on every getter call, so fieldX and fieldWidth can come
        // from different lookups if the field moves in between.
        KeyboardPlacement.Rect live = KeyboardObstacles.liveRect(field);
        return live == null ? new KeyboardPlacement.Rect(x, y, w, h) : live;
    }
}
