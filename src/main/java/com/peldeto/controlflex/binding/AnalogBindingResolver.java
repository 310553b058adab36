/*
 * Decides whether the four movement actions on a layer are bound to a single analog stick. If they
 * are, it turns the stick's axis values into a signed forward and sideways pair; otherwise the
 * caller gets MoveResolution.DIGITAL. Bindings come from the BindingRegistry. The analog check is
 * cached against the registry's revision, its state revision and the layer, so repeated calls skip
 * the scan. moveStickSide and resolveMove both go through isMoveGroupAnalog, which refreshes
 * cachedSide, while look input is resolved per direction without any analog check.
 */
package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.input.AxisValueResolver;
import com.peldeto.controlflex.input.ControllerState;

import java.util.Objects;

public final class AnalogBindingResolver {

    public record MoveResolution(boolean analog, float left, float forward) {
        public static final MoveResolution DIGITAL = new MoveResolution(false, 0f, 0f);
    }

    /**
     * The order matters: resolveMove takes index 0 minus index 1 for forward and index 2 minus
     * index 3 for left.
     */
    private static final String[] MOVE_ACTIONS = {
            ActionId.MOVE_FORWARD, ActionId.MOVE_BACKWARD, ActionId.MOVE_LEFT, ActionId.MOVE_RIGHT
    };

    private final BindingRegistry registry;

    private int cachedRevision = -1;
    private long cachedStateRevision = -1;
    private String cachedLayer = null;
    private boolean cachedAnalog = false;
    private String cachedSide = null;

    public AnalogBindingResolver(BindingRegistry registry) {
        this.registry = registry;
    }

    // Analog only if all four move actions are HOLD bindings on the two axes of a single stick.
    public boolean isMoveGroupAnalog(String layer) {
        ActionBinding[] b = fetchMoveBindings(layer);

        int rev = registry.getRevision();
        long stateRev = registry.getStateRevision();
        // The cache keys are updated before the scan, so an early return of false below is cached
        // too. Until a revision or the layer changes, later calls return false without rescanning.
        if (cachedRevision == rev && cachedStateRevision == stateRev
                && Objects.equals(cachedLayer, layer)) {
            return cachedAnalog;
        }
        cachedRevision = rev;
        cachedStateRevision = stateRev;
        cachedLayer = layer;

        cachedAnalog = false;
        cachedSide = null;

        boolean hasLX = false, hasLY = false, hasRX = false, hasRY = false;
        for (int i = 0; i < 4; i++) {
            ActionBinding ab = b[i];
            // Each move action needs exactly one controller button, so an unbound binding or one
            // with several buttons rejects the whole group.
            if (ab == null || !ab.isBound() || ab.getControllerButtons().size() != 1) {
                return false;
            }

            if (ab.getTriggerMode() != TriggerMode.HOLD) return false;
            String axis = AxisValueResolver.axisOf(ab.getControllerButtons().get(0));
            if (axis == null) return false;
            switch (axis) {
                case "leftX" -> hasLX = true;
                case "leftY" -> hasLY = true;
                case "rightX" -> hasRX = true;
                case "rightY" -> hasRY = true;
                default -> {
                    return false;
                }
            }
        }

        // Both axes of exactly one stick are required. Forward/backward on leftY with left/right
        // on leftX gives "left", while any rightX or rightY binding mixed in fails.
        if (hasLX && hasLY && !hasRX && !hasRY) {
            cachedSide = "left";
        } else if (hasRX && hasRY && !hasLX && !hasLY) {
            cachedSide = "right";
        } else {
            return false;
        }
        cachedAnalog = true;
        return true;
    }

    public String moveStickSide(String layer) {
        // Called for its side effect of refreshing cachedSide, which stays null when the group is
        // not analog.
        isMoveGroupAnalog(layer);
        return cachedSide;
    }

    public MoveResolution resolveMove(String layer, float leftX, float leftY,
                                      float rightX, float rightY) {
        if (!isMoveGroupAnalog(layer)) return MoveResolution.DIGITAL;
        ActionBinding[] b = fetchMoveBindings(layer);
        // For example, if forward resolves to 0.8 and backward to 0, forward is 0.8; if backward
        // resolves to 0.3 instead, forward is 0.5.
        float forward = value(b[0], leftX, leftY, rightX, rightY)
                - value(b[1], leftX, leftY, rightX, rightY);
        float left = value(b[2], leftX, leftY, rightX, rightY)
                - value(b[3], leftX, leftY, rightX, rightY);
        return new MoveResolution(true, left, forward);
    }

    private float value(ActionBinding ab, float lx, float ly, float rx, float ry) {
        // An unbound or button-less binding contributes 0, so the opposite direction's value
        // passes through unchanged.
        if (ab == null || !ab.isBound() || ab.getControllerButtons().isEmpty()) return 0f;
        return AxisValueResolver.resolve(ab.getControllerButtons().get(0), lx, ly, rx, ry);
    }

    public float[] resolveLook(String layer, ControllerState state) {
        // Each direction is read from its own binding, with x as right minus left and y as down
        // minus up.
        float x = halfLook(ActionId.LOOK_RIGHT, layer, state)
                - halfLook(ActionId.LOOK_LEFT, layer, state);
        float y = halfLook(ActionId.LOOK_DOWN, layer, state)
                - halfLook(ActionId.LOOK_UP, layer, state);
        return new float[]{x, y};
    }

    private float halfLook(String action, String layer, ControllerState state) {
        ActionBinding ab = registry.getResolvedGameBinding(action, layer);
        if (ab == null || !ab.isBound() || ab.getControllerButtons().isEmpty()) return 0f;
        return AxisValueResolver.resolve(ab.getControllerButtons().get(0), state);
    }

    private ActionBinding[] fetchMoveBindings(String layer) {
        ActionBinding[] b = new ActionBinding[4];
        for (int i = 0; i < 4; i++) {
            b[i] = registry.getResolvedGameBinding(MOVE_ACTIONS[i], layer);
        }
        return b;
    }
}
