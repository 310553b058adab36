/*
 * Injects synthetic key and mouse-button events into the game's keyboard and mouse handlers.
 * Presses are reference-counted per key name, so overlapping callers share one injected press and
 * one injected release. On the first press and on the final release it also updates modifier held
 * counts in ActionDispatcher and the GlfwPollKeyState mirror. A thread-local depth counter marks
 * when the current thread is inside an injected dispatch, and isInjecting exposes that. Presses
 * are skipped for unknown keys and while a binding is being captured.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionDispatcher;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.binding.VirtualKbmKeyDef;
import com.peldeto.controlflex.bridge.MixinBridges;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.mixin.KeyboardHandlerAccess;
import com.peldeto.controlflex.platform.services.ModifierKey;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;

public class VirtualKbmInjector {

    /**
     * Records the key and modifier from the first press of a given name; count is the number of
     * presses not yet released. A later press with a different modifier keeps the first modifier.
     */
    private static final class HeldKey {
        final InputConstants.Key key;
        final ModifierKey modifier;
        int count;

        HeldKey(InputConstants.Key key, ModifierKey modifier) {
            this.key = key;
            this.modifier = modifier;
        }
    }

    /**
     * Keyed by key.getName(); insertion order makes releaseAll release keys in the order they were
     * first pressed.
     */
    private final Map<String, HeldKey> heldKeyDefs = new LinkedHashMap<>();
    
    /**
     * Nesting depth per thread; at zero the entry is removed rather than set, so a thread holds no
     * value outside injection.
     */
    private static final ThreadLocal<Integer> INJECT_DEPTH = ThreadLocal.withInitial(() -> 0);

    public static boolean isInjecting() {
        return INJECT_DEPTH.get() > 0;
    }

    /**
     * Nested calls stack the depth, and the finally block restores it even when the action throws.
     */
    public static void runInjected(Runnable action) {
        if (action == null) return;
        INJECT_DEPTH.set(INJECT_DEPTH.get() + 1);
        try {
            action.run();
        } finally {
            int depth = INJECT_DEPTH.get() - 1;
            if (depth <= 0) INJECT_DEPTH.remove();
            else INJECT_DEPTH.set(depth);
        }
    }

    public void press(InputConstants.Key key, ModifierKey modifier) {
        pressInternal(key, modifier);
    }

    public void release(InputConstants.Key key, ModifierKey modifier) {
        releaseInternal(key, modifier);
    }

    public void pressPhysical(InputConstants.Key key) {
        pressInternal(key, ModifierKey.NONE);
    }

    public void releasePhysical(InputConstants.Key key) {
        releaseInternal(key, ModifierKey.NONE);
    }

    /**
     * Sends action 2 only for keys currently held, using the modifier recorded at their first
     * press; keys that are not held are ignored.
     */
    public void repeat(InputConstants.Key key) {
        if (!isInjectionAllowed(key)) return;

        HeldKey held = heldKeyDefs.get(key.getName());
        if (held == null) return;

        BindingMapper mapper = ControlFlex.getBindingMapper();
        if (mapper != null && mapper.isCapturingBinding()) return;

        injectPhysical(held.key, 2, glfwModifierBits(held.modifier));
    }

    private void pressInternal(InputConstants.Key key, ModifierKey modifier) {
        if (!isInjectionAllowed(key)) return;
        if (modifier == null) modifier = ModifierKey.NONE;

        BindingMapper mapper = ControlFlex.getBindingMapper();
        if (mapper != null && mapper.isCapturingBinding()) {
            ControlFlexLogger.logWarning("[VKbm] injection attempted while binding capture is active — skipped");
            return;
        }

        String keyDef = key.getName();
        HeldKey held = heldKeyDefs.get(keyDef);
        if (held == null) {
            held = new HeldKey(key, modifier);
            heldKeyDefs.put(keyDef, held);
        }
        // Only the change from 0 to 1 emits events. For example, two callers press W: count 1
        // injects the press and count 2 does nothing; the first release drops it to 1 silently and
        // the second emits the release.
        held.count++;

        if (held.count == 1) {
            if (held.modifier != ModifierKey.NONE) {
                ActionDispatcher.incrementHeld(held.modifier);
            }
            if (VirtualKbmKeyDef.isPureModifierKey(key)) {
                ActionDispatcher.incrementHeld(VirtualKbmKeyDef.modifierFamily(key));
            }
            // The polled-state mirror is updated before the event is dispatched, so anything
            // reading it during the dispatch already sees the key as down.
            GlfwPollKeyState.applyKey(key, true);
            injectPhysical(key, 1, glfwModifierBits(held.modifier));
            ControlFlexLogger.logInfo("[VKbm] press " + keyDef);
        }
    }

    private void releaseInternal(InputConstants.Key key, ModifierKey modifier) {
        if (!isInjectionAllowed(key)) return;

        String keyDef = key.getName();
        HeldKey held = heldKeyDefs.get(keyDef);
        // Releasing a key that is not held is a no-op, so extra releases cannot drive the count
        // negative.
        if (held == null) return;

        held.count--;
        if (held.count <= 0) {
            heldKeyDefs.remove(keyDef);
            // The modifier recorded at press time is undone, not the one passed to this release.
            if (held.modifier != ModifierKey.NONE) {
                ActionDispatcher.decrementHeld(held.modifier);
            }
            if (VirtualKbmKeyDef.isPureModifierKey(held.key)) {
                ActionDispatcher.decrementHeld(VirtualKbmKeyDef.modifierFamily(held.key));
            }
            GlfwPollKeyState.applyKey(key, false);
            injectPhysical(key, 0, glfwModifierBits(held.modifier));
            ControlFlexLogger.logInfo("[VKbm] release " + keyDef);
        }
    }

    /**
     * Releases each held key once regardless of its count, undoing the same modifier counters as a
     * final release, and iterates over a snapshot of the held values. The size is logged before
     * the map is cleared.
     */
    public void releaseAll() {
        for (HeldKey held : List.copyOf(heldKeyDefs.values())) {
            GlfwPollKeyState.applyKey(held.key, false);
            if (held.modifier != ModifierKey.NONE) {
                ActionDispatcher.decrementHeld(held.modifier);
            }
            if (VirtualKbmKeyDef.isPureModifierKey(held.key)) {
                ActionDispatcher.decrementHeld(VirtualKbmKeyDef.modifierFamily(held.key));
            }
            injectPhysical(held.key, 0, glfwModifierBits(held.modifier));
        }
        if (!heldKeyDefs.isEmpty()) {
            ControlFlexLogger.logInfo("[VKbm] releaseAll released " + heldKeyDefs.size() + " held key(s)");
        }
        heldKeyDefs.clear();
    }

    public boolean hasHeldKeys() {
        return !heldKeyDefs.isEmpty();
    }

    private static boolean isInjectionAllowed(InputConstants.Key key) {
        // A null key, the UNKNOWN key and any key whose value is -1 are all refused with a
        // warning.
        if (key == null || key.equals(InputConstants.UNKNOWN) || key.getValue() == -1) {
            ControlFlexLogger.logWarning("[VKbm] injection skipped: key is UNKNOWN");
            return false;
        }
        return true;
    }

    /**
     * Maps a modifier to the bit mask passed with injected events; NONE and any other value give
     * 0. The switch needs a non-null modifier, which pressInternal ensures by turning null into
     * NONE.
     */
    public static int glfwModifierBits(ModifierKey modifier) {
        return switch (modifier) {
            case SHIFT -> 0x0003;
            case CONTROL -> 0x00C0;
            case ALT -> 0x0300;
            default -> 0x00;
        };
    }

    /**
     * Action is 1 for press, 0 for release and 2 for repeat. Without a window it returns silently.
     * The depth is raised around the dispatch so handlers see isInjecting() as true. Mouse keys go
     * through MixinBridges and keyboard keys through the handler accessor; keys of any other type
     * are dropped.
     */
    protected void injectPhysical(InputConstants.Key key, int action, int modifiersBits) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) {
            return;
        }
        long window = MCCompat.getWindowHandle(mc);
        INJECT_DEPTH.set(INJECT_DEPTH.get() + 1);
        try {
            if (key.getType() == InputConstants.Type.MOUSE) {
                MixinBridges.invokeOnPress(
                    mc.mouseHandler,
                    window,
                    new MouseButtonInfo(key.getValue(), modifiersBits),
                    action
                );
            } else if (key.getType() == InputConstants.Type.KEYBOARD) {
                ((KeyboardHandlerAccess) mc.keyboardHandler).controlflex$invokeKeyPress(
                    window,
                    action,
                    KeyEvents.press(key.getValue(), modifiersBits)
                );
            }
        } finally {
            int depth = INJECT_DEPTH.get() - 1;
            if (depth <= 0) INJECT_DEPTH.remove();
            else INJECT_DEPTH.set(depth);
        }
    }
}
