/*
 * Adapts an EditBox to OskField. Its position, size and focus are read live from the box, and
 * source() returns the box itself so routing code can compare it with the screen's focused
 * listener.
 */
package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.mixin.AbstractWidgetAccessor;

import net.minecraft.client.gui.components.EditBox;

public final class EditBoxField implements OskField {
    private final EditBox box;

    public EditBoxField(EditBox box) {
        this.box = box;
    }

    @Override
    public InputTarget input() {
        // A new target wrapper is created on every call. It holds no state beyond the box.
        return new EditBoxInputTarget(box);
    }

    @Override
    public int fieldX() {
        return box.getX();
    }

    @Override
    public int fieldY() {
        return box.getY();
    }

    @Override
    public int fieldWidth() {
        return box.getWidth();
    }

    @Override
    public int fieldHeight() {
        // The height is read through the mixin accessor cast, so the box must carry that mixin at
        // runtime or the cast fails.
        return ((AbstractWidgetAccessor) box).controlflex$getHeight();
    }

    @Override
    public boolean isFieldFocused() {
        return box.isFocused();
    }

    @Override
    public Object source() {
        return box;
    }
}
