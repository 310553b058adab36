package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.ActionLayer;
import com.peldeto.controlflex.api.ActionRegistration;
import com.peldeto.controlflex.api.DefaultBinding;
import com.peldeto.controlflex.api.IControlFlexAction;
import com.peldeto.controlflex.api.IControlFlexPlugin;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.ButtonId;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the actions a companion mod registered through
 * {@link IControlFlexPlugin}: each action lives in its owner's namespace
 * ({@code modid:action}), declares the {@link ActionLayer}s it applies to, an
 * optional class scope ({@code targetClasses}) and an optional default binding.
 *
 * <p>Also tracks which registered actions are currently active: held modes stay
 * active between {@link #markTriggered} and {@link #markReleased}, other modes
 * only during the tick they fired in.
 *
 * <p>Only the namespace contract is checked on registration; invalid ids warn
 * and get an inert handle.
 */
public final class RegisteredActionRegistry {

    private static final RegisteredActionRegistry INSTANCE = new RegisteredActionRegistry();

    /** Recorded registration entry. */
    public static final class Definition {
        private final ActionRegistration registration;
        private final String ownerModId;
        private final ActionBinding defaultBinding;
        private final IControlFlexAction handle;
        /** Owning plugin, or null when registered without one. */
        private final IControlFlexPlugin plugin;

        private Definition(ActionRegistration registration, String ownerModId,
                           ActionBinding defaultBinding, IControlFlexAction handle,
                           IControlFlexPlugin plugin) {
            this.registration = registration;
            this.ownerModId = ownerModId;
            this.defaultBinding = defaultBinding;
            this.handle = handle;
            this.plugin = plugin;
        }

        public String actionId() {
            return registration.actionId();
        }

        public ActionRegistration registration() {
            return registration;
        }

        public String ownerModId() {
            return ownerModId;
        }

        /** The declared default (may be unbound), parsed once at registration. */
        public ActionBinding defaultBinding() {
            return defaultBinding;
        }

        /** Whether the declared default applies to the given binding layer. */
        public boolean defaultAppliesTo(String layer) {
            DefaultBinding declared = registration.defaultBinding();
            return declared == null || declared.appliesTo(layer);
        }

        public IControlFlexAction handle() {
            return handle;
        }

        /** Owning plugin; may be null. */
        public IControlFlexPlugin plugin() {
            return plugin;
        }
    }

    private final Map<String, Definition> definitions = new LinkedHashMap<>();

    // --- Active-action bookkeeping ---
    /** Held actions are active from press until release. */
    private final Set<String> active = new HashSet<>();
    /** Triggering mode captured at fire time for held actions. */
    private final Map<String, TriggerMode> activeMode = new LinkedHashMap<>();
    /** One-shot triggers are only "active" during the tick they fired in. */
    private final Set<String> oneShotThisTick = new HashSet<>();
    private boolean registrationOpen;

    private RegisteredActionRegistry() {}

    public static RegisteredActionRegistry getInstance() {
        return INSTANCE;
    }

    /** Opens the registration window — the only time {@link #register} is allowed. */
    public void openRegistration() {
        this.registrationOpen = true;
    }

    /** Closes the registration window; later {@link #register} calls throw. */
    public void closeRegistration() {
        this.registrationOpen = false;
    }

    /** Whether the registration window is open. */
    public boolean isRegistrationOpen() {
        return registrationOpen;
    }

    /**
     * Accepts a registration: the "modid:" namespace is enforced against
     * {@code ownerModId} — wrong namespace or malformed id warns and returns an
     * inert handle; a duplicate id keeps the first registration and returns its
     * handle to the same owner.
     */
    public IControlFlexAction register(ActionRegistration registration, String ownerModId) {
        return register(registration, ownerModId, null);
    }

    /** Registration that also records the owning plugin. */
    public IControlFlexAction register(ActionRegistration registration, String ownerModId,
                                       IControlFlexPlugin plugin) {
        // Registration is only accepted while the window is open; outside it this is a programming
        // error, so it throws instead of returning an inert handle.
        if (!registrationOpen) {
            throw new IllegalStateException(
                    "[RegisteredAction] register() outside onRegisterActions");
        }
        String actionId = registration == null ? null : registration.actionId();
        // An id needs a colon to have a namespace at all; null, empty or colon-free ids get an
        // inert handle whose getActionId returns "" for null.
        if (actionId == null || actionId.isEmpty() || !actionId.contains(":")) {
            ControlFlexLogger.logWarning("[RegisteredAction] invalid action id: " + actionId);
            return noop(actionId);
        }
        // The prefix includes the colon, so owner "foo" cannot claim "foobar:x"; a null owner
        // always fails here.
        if (ownerModId == null || !actionId.startsWith(ownerModId + ":")) {
            ControlFlexLogger.logWarning("[RegisteredAction] " + actionId
                    + " is outside the namespace of " + ownerModId);
            return noop(actionId);
        }
        Definition existing = definitions.get(actionId);
        // The first registration always stays in place: the same owner gets its original handle
        // back, another owner gets an inert one.
        if (existing != null) {
            if (ownerModId.equals(existing.ownerModId)) {
                ControlFlexLogger.logWarning("[RegisteredAction] duplicate id " + actionId
                        + "; returning the existing handle");
                return existing.handle;
            }
            ControlFlexLogger.logWarning("[RegisteredAction] " + actionId
                    + " already owned by " + existing.ownerModId);
            return noop(actionId);
        }
        // The default is parsed once here, so an unknown button or mode is warned about once, not
        // on every resolve.
        ActionBinding defaultBinding = parseDefault(actionId, registration.defaultBinding());
        Definition def = new Definition(registration, ownerModId, defaultBinding,
                new Handle(actionId), plugin);
        definitions.put(actionId, def);
        // The id is a registered action from now on: drop any dynamic action
        // under the same id.
        BindingRegistry.unregisterDynamicAction(actionId);
        BindingRegistry.invalidateActionIdsCache();
        ControlFlexLogger.logInfo("[RegisteredAction] " + actionId
                + " layers=" + registration.layers()
                + " classes=" + registration.targetClasses()
                + " default=" + (defaultBinding.isBound()
                ? defaultBinding.getControllerButtons() + "/" + defaultBinding.getTriggerMode() : "none"));
        return def.handle;
    }

    public boolean isRegistered(String actionId) {
        return actionId != null && definitions.containsKey(actionId);
    }

    public Definition definition(String actionId) {
        return actionId == null ? null : definitions.get(actionId);
    }

    public Set<String> ids() {
        // A copy is wrapped, so callers see a snapshot in registration order that later
        // registrations do not change.
        return Collections.unmodifiableSet(new LinkedHashSet<>(definitions.keySet()));
    }

    /**
     * The registered actions relevant to a view: only actions scoped to the
     * layer, and — for screen/overlay views — to the viewed class (unscoped
     * actions appear everywhere on that layer).
     */
    public Set<String> registeredFor(ActionLayer layer, String className) {
        Set<String> out = new LinkedHashSet<>();
        for (Definition def : definitions.values()) {
            if (!def.registration().layers().contains(layer)) continue;
            // IN_GAME ignores class scoping; on other layers a non-empty targetClasses list with a
            // null className excludes the action.
            if (layer != ActionLayer.IN_GAME) {
                List<String> classes = def.registration().targetClasses();
                if (!classes.isEmpty() && (className == null || !classes.contains(className))) continue;
            }
            out.add(def.actionId());
        }
        return out;
    }

    /**
     * Whether a registered action applies to a binding layer. Unregistered
     * ids are never relevant.
     */
    public boolean isRelevant(String actionId, String bindingLayer) {
        Definition def = definition(actionId);
        // Unknown or null layer names map to IN_GAME through layerOf, so they match only actions
        // declaring IN_GAME.
        return def != null && def.registration().layers().contains(layerOf(bindingLayer));
    }

    /**
     * Whether a registered action is screen/overlay-only, i.e. does not
     * declare the IN_GAME layer.
     */
    public boolean isScreenOrOverlayOnly(String actionId) {
        Definition def = definition(actionId);
        if (def == null) {
            return false;
        }
        return !def.registration().layers().contains(ActionLayer.IN_GAME);
    }

    /**
     * Whether a registered action targets the given layer and class: the layer
     * set must contain {@code layer}; on {@link ActionLayer#IN_GAME} that is
     * enough, otherwise {@code className} must be in {@code targetClasses}
     * (unscoped = any).
     */
    public boolean targetsClass(String actionId, ActionLayer layer, String className) {
        Definition def = definition(actionId);
        if (def == null || layer == null) return false;
        if (!def.registration().layers().contains(layer)) return false;
        if (layer == ActionLayer.IN_GAME) return true;
        List<String> classes = def.registration().targetClasses();
        return classes.isEmpty() || (className != null && classes.contains(className));
    }

    /** Binding layer name → layer enum. */
    public static ActionLayer layerOf(String bindingLayer) {
        // Any name other than "gui" or "overlay", including null, is treated as in-game.
        if ("gui".equals(bindingLayer)) return ActionLayer.SCREEN;
        if ("overlay".equals(bindingLayer)) return ActionLayer.OVERLAY;
        return ActionLayer.IN_GAME;
    }

    // =========================================================================
    // Active-action bookkeeping
    // =========================================================================

    /** A press fired an action — held modes become active until {@link #markReleased}. */
    public void markTriggered(String actionId, TriggerMode mode) {
        Definition def = definitions.get(actionId);
        // Unregistered ids are ignored, so no active state builds up for ids this registry does
        // not know.
        if (def == null) return;
        // A null mode counts as one-shot: the action is active only until the next advanceTick.
        if (mode != null && isHoldMode(mode)) {
            active.add(actionId);
            activeMode.put(actionId, mode);
        } else {
            oneShotThisTick.add(actionId);
        }
    }

    /** A release ended a held action. One-shots clear themselves next tick. */
    public void markReleased(String actionId) {
        // Releasing an id that is not held, or a one-shot, does nothing; a one-shot stays active
        // until advanceTick.
        active.remove(actionId);
        activeMode.remove(actionId);
    }

    /** The triggering mode captured at fire time, or null if not held. */
    public TriggerMode activeMode(String actionId) {
        return activeMode.get(actionId);
    }

    /** Whether the action is currently active. */
    public boolean isActive(String actionId) {
        // True while held or during the tick the action fired as a one-shot.
        return active.contains(actionId) || oneShotThisTick.contains(actionId);
    }

    /** Clears one-shot activity — once per tick. */
    public void advanceTick() {
        // Must run once per tick; if skipped, one-shot actions stay active across ticks.
        oneShotThisTick.clear();
    }

    /** Drops all definitions and active state — used by tests. */
    public void clearForTests() {
        definitions.clear();
        active.clear();
        activeMode.clear();
        oneShotThisTick.clear();
        registrationOpen = false;
        com.peldeto.controlflex.binding.BindingRegistry.invalidateActionIdsCache();
    }

    /**
     * Parses a declared {@link DefaultBinding} into an {@link ActionBinding},
     * once per registration. Unknown buttons are warned about and yield an
     * unbound default; unknown modes fall back to PRESS.
     */
    private static ActionBinding parseDefault(String actionId, DefaultBinding declared) {
        // Null, missing or empty buttons give an unbound default with PRESS, never null, so
        // callers can test isBound.
        if (declared == null || declared.button() == null || declared.button().isEmpty()) {
            return new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS);
        }
        // KNOWN_BUTTONS must already be filled when this runs; it is declared later in the file,
        // so the static initialiser order matters for any static use before it.
        if (!KNOWN_BUTTONS.contains(declared.button())) {
            ControlFlexLogger.logWarning("[RegisteredAction] " + actionId
                    + " default uses unknown button " + declared.button() + "; ignored");
            return new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS);
        }
        return new ActionBinding(actionId, declared.button(), toInternalMode(declared.mode()));
    }

    private static com.peldeto.controlflex.binding.TriggerMode toInternalMode(com.peldeto.controlflex.api.TriggerMode mode) {
        if (mode == null) return com.peldeto.controlflex.binding.TriggerMode.PRESS;
        try {
            // Matching is by constant name: an API mode maps to the internal mode of the same
            // name, else PRESS.
            return com.peldeto.controlflex.binding.TriggerMode.valueOf(mode.name());
        } catch (IllegalArgumentException unknown) {
            // API mode without an internal counterpart — fall back to PRESS.
            return com.peldeto.controlflex.binding.TriggerMode.PRESS;
        }
    }

    /** Whether a trigger mode makes an action "hold"-active (internal mode). */
    public static boolean isHoldMode(com.peldeto.controlflex.binding.TriggerMode mode) {
        // These six modes stay active from press to release; every other mode, including null, is
        // one-shot.
        return mode == com.peldeto.controlflex.binding.TriggerMode.HOLD
                || mode == com.peldeto.controlflex.binding.TriggerMode.DELAY_HOLD
                || mode == com.peldeto.controlflex.binding.TriggerMode.LONG_HOLD
                || mode == com.peldeto.controlflex.binding.TriggerMode.DOUBLE_HOLD
                || mode == com.peldeto.controlflex.binding.TriggerMode.TOGGLE
                || mode == com.peldeto.controlflex.binding.TriggerMode.DOUBLE_TOGGLE;
    }

    private static IControlFlexAction noop(String actionId) {
        // Inert handle: never active, and not stored, so later registrations do not affect it.
        return new IControlFlexAction() {
            @Override public String getActionId() { return actionId == null ? "" : actionId; }
            @Override public boolean isActive() { return false; }
        };
    }

    private final class Handle implements IControlFlexAction {
        private final String actionId;

        private Handle(String actionId) {
            this.actionId = actionId;
        }

        @Override public String getActionId() { return actionId; }
        /**
         * Reads live registry state on each call, so the handle follows press, release and tick
         * changes.
         */
        @Override public boolean isActive() { return RegisteredActionRegistry.this.isActive(actionId); }
    }

    /**
     * Built once when the class loads; if reflection fails the set is empty and every declared
     * default button is rejected as unknown.
     */
    private static final Set<String> KNOWN_BUTTONS = collectKnownButtons();

    /**
     * Known controller button ids — every static {@code String} constant of
     * {@link ButtonId}, read reflectively.
     */
    private static Set<String> collectKnownButtons() {
        Set<String> out = new HashSet<>();
        try {
            // getFields returns only public fields, so non-public constants of ButtonId are not
            // treated as known.
            for (Field f : ButtonId.class.getFields()) {
                if (f.getType() == String.class
                        && Modifier.isStatic(f.getModifiers())) {
                    // Static fields are read with a null receiver; a null-valued constant fails
                    // the instanceof check and is skipped.
                    Object v = f.get(null);
                    if (v instanceof String) out.add((String) v);
                }
            }
        } catch (ReflectiveOperationException e) {
            ControlFlexLogger.logWarning("[RegisteredAction] could not read ButtonId constants: " + e);
        }
        return Collections.unmodifiableSet(out);
    }
}
