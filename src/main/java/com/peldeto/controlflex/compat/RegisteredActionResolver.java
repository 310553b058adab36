package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.ActionLayer;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.TriggerMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/**
 * Resolves (action id, binding layer) → binding for a registered action from
 * two sources:
 * <ul>
 *   <li>the user's own bindings for the focused screen/overlay class, kept in
 *       the per-screen override store;</li>
 *   <li>the default declared through
 *       {@link com.peldeto.controlflex.api.ActionRegistration#defaultBinding}.</li>
 * </ul>
 * User bindings win over declared defaults.
 */
public final class RegisteredActionResolver {

    /**
     * Production focus and store are looked up on each call, not captured once, so the store can
     * change after this singleton is built.
     */
    private static final RegisteredActionResolver INSTANCE = new RegisteredActionResolver(
            RegisteredActionResolver::currentScreenClass, RegisteredActionResolver::currentOverlayClass,
            RegisteredActionResolver::runtimeStore);

    /** The runtime-owned store, resolved per call. */
    private static UserScreenOverrideStore runtimeStore() {
        return ModCompatManager.getInstance().getUserScreenOverrideStore();
    }

    private Supplier<String> screenClass;
    private Supplier<String> overlayClass;
    private final Supplier<UserScreenOverrideStore> store;

    RegisteredActionResolver(Supplier<String> screenClass, Supplier<String> overlayClass,
                             Supplier<UserScreenOverrideStore> store) {
        this.screenClass = screenClass;
        this.overlayClass = overlayClass;
        this.store = store;
    }

    public static RegisteredActionResolver getInstance() {
        return INSTANCE;
    }

    /**
     * The resolution for a registered action on a binding layer, or {@code null}
     * when the id is not a registered action or the layer is in-game.
     */
    public ActionBinding resolve(String actionId, String bindingLayer) {
        RegisteredActionRegistry.Definition def = RegisteredActionRegistry.getInstance().definition(actionId);
        if (def == null) return null;
        ActionLayer layer = RegisteredActionRegistry.layerOf(bindingLayer);
        // A layer the action does not declare yields an unbound binding, not null; null means
        // unregistered or in-game.
        if (!def.registration().layers().contains(layer)) return unbound(actionId);
        if (layer == ActionLayer.IN_GAME) {
            // In-game bindings are not resolved here.
            return null;
        }
        boolean overlay = (layer == ActionLayer.OVERLAY);
        String className = overlay ? overlayClass.get() : screenClass.get();
        // With nothing focused on that layer the action is unbound, even if it declares a default.
        if (className == null) return unbound(actionId);
        // Class-targeted: off-target the action stays unbound.
        List<String> classes = def.registration().targetClasses();
        // Matches targetClasses exactly against the runtime class name; no pattern matching is
        // done.
        if (!classes.isEmpty() && !classes.contains(className)) return unbound(actionId);
        // User bindings beat declared defaults.
        ActionBinding user = storedValue(overlay, className, actionId);
        if (user != null) return user;
        ActionBinding parsed = def.defaultBinding();
        // A user binding found above is returned even when the declared default does not apply to
        // this layer.
        return (parsed != null && def.defaultAppliesTo(bindingLayer)) ? parsed : unbound(actionId);
    }

    /** Stored user binding for a focused registered action id, or null. */
    private ActionBinding storedValue(boolean overlay, String className, String actionId) {
        UserScreenOverrideStore s = store.get();
        // contains is checked first so that a missing entry falls back to the default instead of
        // being deserialized.
        if (!s.contains(overlay, className, actionId)) return null;
        return ActionBinding.deserialize(actionId, s.get(overlay, className, actionId));
    }

    /* ===== Write side ===== */

    public void storeBinding(boolean overlay, String className, String actionId, ActionBinding binding) {
        // Without a focused class there is no key to store under, so the write is skipped
        // silently.
        if (className == null || binding == null) return;
        UserScreenOverrideStore s = store.get();
        s.put(overlay, className, actionId, binding.serialize());
        // Each change is saved immediately, one save per call.
        s.save();
    }

    public void clearBinding(boolean overlay, String className, String actionId) {
        if (className == null) return;
        UserScreenOverrideStore s = store.get();
        s.removeAction(overlay, className, actionId);
        s.save();
    }

    /* ===== Helpers ===== */

    private static ActionBinding unbound(String actionId) {
        return new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS);
    }

    private static String currentScreenClass() {
        try {
            Minecraft mc = Minecraft.getInstance();
            return (mc != null && MCCompat.getScreen(mc) != null)
                    ? MCCompat.getScreen(mc).getClass().getName() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String currentOverlayClass() {
        try {
            return ScreenHistory.getInstance().currentOverlayClass();
        } catch (Throwable t) {
            return null;
        }
    }

    /** The focused screen/overlay class name, or null. */
    public String focusedClass(boolean overlay) {
        return overlay ? overlayClass.get() : screenClass.get();
    }

    /** Test wiring — focused-class suppliers; production reads from {@link com.peldeto.controlflex.compat.MCCompat}/{@link ScreenHistory}. */
    void setFocusForTests(Supplier<String> screenClass, Supplier<String> overlayClass) {
        this.screenClass = screenClass;
        this.overlayClass = overlayClass;
    }

    /** Delegates to {@link RegisteredActionRegistry#layerOf}. */
    public static ActionLayer layerOf(String bindingLayer) {
        return RegisteredActionRegistry.layerOf(bindingLayer);
    }
}
