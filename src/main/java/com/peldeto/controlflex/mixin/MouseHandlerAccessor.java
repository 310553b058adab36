package com.peldeto.controlflex.mixin;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor and Invoker mixin for {@link MouseHandler} private fields and methods.
 *
 * <p>Provides programmatic access to private mouse state (xpos, ypos, accumulatedDX,
 * accumulatedDY) and triggers for simulating mouse click / move / scroll events.
 */
@Mixin(MouseHandler.class)
public interface MouseHandlerAccessor {
    /**
     * Setters and getters on the same field name are separate accessors; Mixin distinguishes them
     * by signature. Coordinates are raw window pixels, not GUI-scaled.
     */
    @Accessor(value = "xpos")
    void controlflex$setXpos(double xpos);

    @Accessor(value = "ypos")
    void controlflex$setYpos(double ypos);

    @Accessor(value = "xpos")
    double controlflex$getXpos();

    @Accessor(value = "ypos")
    double controlflex$getYpos();

    /**
     * Accumulated deltas are the mouse movement not yet applied to the camera; writing them
     * changes how far the view turns on the next turnPlayer.
     */
    @Accessor(value = "accumulatedDX")
    double controlflex$getAccumulatedDX();

    @Accessor(value = "accumulatedDX")
    void controlflex$setAccumulatedDX(double accumulatedDX);

    @Accessor(value = "accumulatedDY")
    double controlflex$getAccumulatedDY();

    @Accessor(value = "accumulatedDY")
    void controlflex$setAccumulatedDY(double accumulatedDY);

    /**
     * Calls vanilla's private handlers directly, so simulated events pass through the same mixins
     * as real ones. Callers must flag them as synthetic for the cursor mixin to ignore them.
     */
    @Invoker("onButton")
    void controlflex$invokeOnPress(long window, MouseButtonInfo buttonInfo, int action);

    @Invoker("onMove")
    void controlflex$invokeOnMove(long window, double x, double y, double dx, double dy);

    @Invoker("onScroll")
    void controlflex$invokeOnScroll(long window, double xOffset, double yOffset);
}
