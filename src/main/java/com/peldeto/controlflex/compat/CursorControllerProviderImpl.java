package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.ICursorController;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.input.CursorController;

import net.minecraft.client.Minecraft;

/**
 * {@link ICursorController} backed by the internal {@link CursorController}.
 * Resolved via the live {@link BindingMapper} on every call, so it always
 * targets the current cursor instance.
 */
final class CursorControllerProviderImpl implements ICursorController {

    private final BindingMapper bindingMapper;

    CursorControllerProviderImpl(BindingMapper bindingMapper) {
        this.bindingMapper = bindingMapper;
    }

    @Override
    public void warpToGui(double guiX, double guiY) {
        CursorController cursor = cursor();
        Minecraft mc = Minecraft.getInstance();
        if (cursor == null || mc == null) {
            return;
        }
        cursor.warpToGui(mc, guiX, guiY);
    }

    @Override
    public boolean isActive() {
        CursorController cursor = cursor();
        return cursor != null && cursor.isControllerActive();
    }

    /**
     * Looked up on every call, so replacing the cursor controller inside the mapper is picked up
     * without rebuilding this provider.
     */
    private CursorController cursor() {
        return bindingMapper == null ? null : bindingMapper.getCursorController();
    }
}
