package com.peldeto.controlflex.binding;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldeto.controlflex.binding.combo.ActiveComboManager;
import com.peldeto.controlflex.binding.combo.Event;
import com.peldeto.controlflex.input.VirtualKbmInjector;
import com.peldeto.controlflex.keyboard.HoldRepeat;
import com.peldeto.controlflex.platform.services.ModifierKey;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The virtual keyboard/mouse manager: owns the virtual key entries, injects their mapped
 * controller combos as synthetic keyboard input driven by an {@link ActiveComboManager},
 * and round-trips the entries through JSON.
 *
 * <p>Virtual entries live in their own map and feed {@link ActiveComboManager} through a
 * synthetic binding list built each tick.
 */
public class VirtualKbmManager {

    /** Action-id prefix marking a synthetic virtual-keyboard binding. */
    public static final String ACTION_PREFIX = "vkbm:";

    /**
     * Hold-repeat cadence for held keyboard keys: ticks before the first repeat and ticks
     * between further repeats.
     */
    public static final int REPEAT_DELAY_TICKS = 10;
    /**
     * With a delay of 10 and an interval of 1, a key held from the press first repeats 10 ticks
     * later and then once every tick after that.
     */
    public static final int REPEAT_INTERVAL_TICKS = 1;

    /**
     * Built-in keys and their locked layers. Built-in entries cannot be removed, and a
     * locked layer cannot be disabled; clearing it only drops its binding.
     */
    private static final Map<String, Set<String>> BUILTIN_LOCKS = Map.of(
            "key.keyboard.left.shift", Set.of("gui"));

    private final VirtualKbmInjector injector;
    /**
     * Combos are keyed by ACTION_PREFIX plus keyDef, so releaseKey and the consumed-button filter
     * can find one entry's live combo by its action id.
     */
    private final ActiveComboManager comboManager = new ActiveComboManager();

    /** Virtual entries by keyDef, insertion-ordered. */
    private final Map<String, VkbmKeyEntry> entries = new LinkedHashMap<>();

    /** Last tick's resolved active layer. A change drops every live virtual combo first. */
    private String lastTickedLayer;

    /** Repeat gates for currently-held keyboard keys, keyed by ACTION_PREFIX-prefixed actionId. */
    private final Map<String, HoldRepeat> holdRepeats = new LinkedHashMap<>();

    public VirtualKbmManager() {
        // Builds its own injector; the package-private constructor below takes one from outside.
        this(new VirtualKbmInjector());
    }

    VirtualKbmManager(VirtualKbmInjector injector) {
        this.injector = injector;
    }

    public VirtualKbmInjector getInjector() {
        return injector;
    }

    public VkbmKeyEntry getEntry(String keyDef) {
        return entries.get(keyDef);
    }

    /** Read-only view of the entries, in insertion order. */
    public Map<String, VkbmKeyEntry> entries() {
        return Collections.unmodifiableMap(entries);
    }

    // ----- mutation API -------------------------------------------------------

    /** A fresh entry, built-in where {@link #BUILTIN_LOCKS} says so. */
    private VkbmKeyEntry newEntry(String keyDef) {
        Set<String> locked = BUILTIN_LOCKS.getOrDefault(keyDef, Set.of());
        return new VkbmKeyEntry(keyDef, BUILTIN_LOCKS.containsKey(keyDef), locked);
    }

    public VkbmKeyEntry createEntry(String keyDef) {
        // Calling this for an existing keyDef returns the current entry unchanged. A new built-in
        // entry starts with its locks but without its locked layers enabled; normalizeBuiltins
        // does that enabling.
        return entries.computeIfAbsent(keyDef, this::newEntry);
    }

    /**
     * Assign a combo to a layer and enable it. Returns {@code false} if the entry does not
     * exist or the combo is already assigned to another ENABLED virtual entry on the SAME
     * layer (compared as sets); otherwise {@code true}. A null or empty combo clears the
     * layer (only its binding, if the layer is locked). A layer may hold at most one
     * binding, so assigning replaces any prior combo on that layer. Switching the combo
     * drops any stale injection of the key.
     */
    public boolean setLayer(String keyDef, String layer, List<String> buttons) {
        VkbmKeyEntry entry = entries.get(keyDef);
        if (entry == null) return false;
        if (buttons == null || buttons.isEmpty()) {
            // A locked layer must stay enabled, so only its binding goes. An unlocked layer is
            // also disabled.
            if (entry.isLayerLocked(layer)) clearLayerBinding(keyDef, layer);
            else {
                entry.clearLayer(layer);
                releaseKey(keyDef);
            }
            return true;
        }
        // The conflict check runs before the entry is touched, so a rejected call leaves the old
        // combo in place.
        if (findComboConflict(keyDef, layer, buttons) != null) return false;
        entry.setLayer(layer, buttons);
        // Releasing after the rebind means a key held under the old combo cannot stay pressed once
        // no combo drives it.
        releaseKey(keyDef);
        return true;
    }

    /** Disable a layer and clear its combo; a locked layer only loses its combo. */
    public void clearLayer(String keyDef, String layer) {
        VkbmKeyEntry entry = entries.get(keyDef);
        if (entry == null) return;
        if (entry.isLayerLocked(layer)) clearLayerBinding(keyDef, layer);
        else {
            entry.clearLayer(layer);
            releaseKey(keyDef);
        }
    }

    /**
     * Remove a key's whole entry and release any key it is currently injecting — the
     * tick loop only sees entries, so a removed entry's held key would otherwise never be
     * released. Returns {@code false} (no-op) for unknown OR builtin keys.
     */
    public boolean removeKey(String keyDef) {
        VkbmKeyEntry entry = entries.get(keyDef);
        if (entry == null) return false;
        if (entry.isBuiltin()) {
            ControlFlexLogger.logWarning("[VKbm] removeKey rejected: '" + keyDef + "' is builtin");
            return false;
        }
        // The entry is removed before release so the tick loop can no longer bring the combo back.
        entries.remove(keyDef);
        releaseKey(keyDef);
        return true;
    }

    /** Flip a layer's enabled flag. A locked layer only allows enabled=true. */
    public boolean setLayerEnabled(String keyDef, String layer, boolean enabled) {
        VkbmKeyEntry entry = entries.get(keyDef);
        if (entry == null) return false;
        if (!enabled && entry.isLayerLocked(layer)) {
            ControlFlexLogger.logWarning("[VKbm] setLayerEnabled(false) rejected: layer '" + layer
                    + "' is locked for '" + keyDef + "'");
            return false;
        }
        if (enabled) {
            // Refuse to enable a layer whose combo another enabled entry already holds.
            ActionBinding b = entry.layerBinding(layer);
            // An unbound layer can be enabled freely, since it has no combo that could collide.
            if (b != null && b.isBound()
                    && findComboConflict(keyDef, layer, b.getControllerButtons()) != null) return false;
            entry.setLayerEnabled(layer, true);
        } else {
            entry.setLayerEnabled(layer, false);
            releaseKey(keyDef);
        }
        return true;
    }

    /** Remove every entry. */
    public void clearAll() {
        // Live combos and held keys are not released here; a caller that needs that calls
        // releaseAll as well.
        entries.clear();
    }

    /**
     * Clear one layer's binding for a key, leaving its enabled flag. Returns {@code true}
     * if a binding was cleared, {@code false} when the entry is unknown or the layer has no
     * binding to clear. Clearing drops any stale injection of the key.
     */
    public boolean clearLayerBinding(String keyDef, String layer) {
        VkbmKeyEntry entry = entries.get(keyDef);
        if (entry == null) return false;
        boolean cleared = entry.clearLayerBinding(layer);
        // If nothing was cleared, a live press is left alone.
        if (cleared) releaseKey(keyDef);
        return cleared;
    }

    /**
     * Return the keyDef of another ENABLED virtual entry (on the same layer) whose combo
     * equals {@code buttons} compared as sets, or null.
     */
    public String findComboConflict(String keyDef, String layer, List<String> buttons) {
        // Set comparison ignores order and repeats, so "a+b" conflicts with "b+a".
        Set<String> want = new HashSet<>(buttons);
        for (Map.Entry<String, VkbmKeyEntry> e : entries.entrySet()) {
            // The entry itself is skipped, so rebinding a key to its own current combo is not a
            // conflict. Disabled layers are skipped too, so a disabled duplicate is allowed.
            if (e.getKey().equals(keyDef) || !e.getValue().isLayerEnabled(layer)) continue;
            ActionBinding other = e.getValue().layerBinding(layer);
            if (other != null && other.isBound() && new HashSet<>(other.getControllerButtons()).equals(want)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Digital buttons and directions that may appear in a virtual combo. */
    private static final Set<String> PAD_COMBO_BUTTONS = buildPadComboButtonSet();

    private static Set<String> buildPadComboButtonSet() {
        Set<String> set = new HashSet<>();
        set.addAll(Arrays.asList(ButtonId.ALL_DIGITAL));
        set.addAll(Arrays.asList(ButtonId.ALL_DIRECTIONS));
        return set;
    }

    private static boolean isComboButton(String btn) {
        if (btn == null || btn.isEmpty()) return false;
        if (PAD_COMBO_BUTTONS.contains(btn)) return true;
        // Keyboard keys allowed by the back-button key policy are combo buttons too.
        return BackButtonKeyPolicy.get().allowedKeyboardIds().contains(btn);
    }

    /**
     * Parse a combo string ("up_dpad+left_dpad") into distinct combo buttons. Returns null
     * if the string is blank, contains no valid button, or is a legacy bar-joined combo.
     *
     * <p>Join token is {@code +}. A bar-joined combo is rejected with {@code null} rather
     * than coerced into a combo.
     */
    public static List<String> parseCombo(String combo) {
        if (combo == null || combo.trim().isEmpty()) return null;
        // Any '|' voids the whole string, even when valid buttons surround it.
        if (combo.indexOf('|') >= 0) return null;   // legacy bar-joined combo = void
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        // Invalid tokens are dropped, not rejected. For example, "up_dpad+bogus+up_dpad" parses as
        // [up_dpad], assuming up_dpad is a pad button. A trailing '+' leaves no empty token
        // because split drops trailing empties.
        for (String btn : combo.split("\\+")) {
            if (isComboButton(btn)) unique.add(btn);
        }
        return unique.isEmpty() ? null : new ArrayList<>(unique);
    }

    /**
     * Replace all entries from a parsed mappings JSON object. Invalid keyDefs and malformed
     * entries are dropped with a warn log. Any live virtual combos are released first.
     *
     * <p>An entry whose enabled combo equals an EARLIER entry's on the same layer is
     * dropped as a whole; the earlier entry keeps the combo.
     */
    public void loadFromJson(JsonObject json) {
        // Releasing before the clear ensures that keys injected for old entries are let go while
        // those combos can still be found.
        releaseAll();
        entries.clear();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            String keyDef = e.getKey();
            // Entries are read in JSON order, and that order decides which of two conflicting
            // entries wins.
            if (VirtualKbmKeyDef.parse(keyDef) == null) {
                ControlFlexLogger.logWarning("[VKbm] invalid keyDef '" + keyDef + "' skipped");
                continue;
            }
            if (!e.getValue().isJsonObject()) {
                ControlFlexLogger.logWarning("[VKbm] entry '" + keyDef + "' is not an object — skipped");
                continue;
            }
            VkbmKeyEntry entry = loadEntry(keyDef, e.getValue().getAsJsonObject());
            // The conflict check in loadEntry sees only entries already put here, which is why the
            // earlier entry wins.
            if (entry != null) entries.put(keyDef, entry);
        }
        // Make sure every built-in entry exists with its locked layers enabled.
        normalizeBuiltins();
    }

    /**
     * Ensure every {@link #BUILTIN_LOCKS} entry exists with its locked layers enabled. A
     * locked layer's binding that conflicts with another enabled entry is dropped, while
     * the entry itself is kept.
     */
    public void normalizeBuiltins() {
        for (Map.Entry<String, Set<String>> e : BUILTIN_LOCKS.entrySet()) {
            String keyDef = e.getKey();
            VkbmKeyEntry entry = entries.get(keyDef);
            if (entry == null) {
                entry = newEntry(keyDef);
                entries.put(keyDef, entry);
            }
            for (String layer : e.getValue()) {
                // The layer is enabled before the conflict check so the built-in counts as
                // enabled. Only its binding is dropped if it collides.
                entry.setLayerEnabled(layer, true);
                // A conflicting built-in binding loses its combo, not its membership.
                ActionBinding b = entry.layerBinding(layer);
                if (b != null && b.isBound()
                        && findComboConflict(keyDef, layer, b.getControllerButtons()) != null) {
                    // The direct entry call is used, not clearLayerBinding on the manager, because
                    // nothing is live during loading.
                    entry.clearLayerBinding(layer);
                    ControlFlexLogger.logWarning("[VKbm] builtin '" + keyDef
                            + "' binding dropped on layer '" + layer + "' due to combo conflict "
                            + "(membership kept)");
                }
            }
        }
    }

    /** @return the parsed entry, or null if the whole entry is void. */
    private VkbmKeyEntry loadEntry(String keyDef, JsonObject obj) {
        VkbmKeyEntry entry = newEntry(keyDef);
        for (String layer : VkbmKeyEntry.LAYERS) {
            String field = layer + "Layer";
            if (!obj.has(field)) continue;
            JsonElement layerEl = obj.get(field);
            if (!layerEl.isJsonObject()) {
                ControlFlexLogger.logWarning("[VKbm] entry '" + keyDef + "' layer '" + layer
                        + "' is not an object — layer skipped");
                continue;
            }
            JsonObject slot = layerEl.getAsJsonObject();
            boolean unknownField = false;
            // One unknown field voids only this layer, but an unknown layer field voids the whole
            // entry (see below).
            for (String k : slot.keySet()) {
                if (!k.equals("binding") && !k.equals("enabled")) {
                    ControlFlexLogger.logWarning("[VKbm] entry '" + keyDef + "' layer '" + layer
                            + "' has unknown field '" + k + "' — layer skipped");
                    unknownField = true;
                    break;
                }
            }
            if (unknownField) continue;
            JsonElement enabledEl = slot.get("enabled");
            if (enabledEl == null || !enabledEl.isJsonPrimitive()
                    || !enabledEl.getAsJsonPrimitive().isBoolean()) {
                ControlFlexLogger.logWarning("[VKbm] entry '" + keyDef + "' layer '" + layer
                        + "' has missing/non-boolean 'enabled' — layer skipped");
                continue;
            }
            boolean enabled = enabledEl.getAsBoolean();
            List<String> buttons = null;
            JsonElement bindingEl = slot.get("binding");
            if (bindingEl != null) {
                if (!bindingEl.isJsonPrimitive() || !bindingEl.getAsJsonPrimitive().isString()) {
                    ControlFlexLogger.logWarning("[VKbm] entry '" + keyDef + "' layer '" + layer
                            + "' has non-string 'binding' — layer skipped");
                    continue;
                }
                String combo = bindingEl.getAsString();
                buttons = parseCombo(combo);
                // An empty or blank string is a valid "unbound" value. Only non-blank text with no
                // valid buttons is rejected.
                if (buttons == null && !combo.trim().isEmpty()) {
                    ControlFlexLogger.logWarning("[VKbm] entry '" + keyDef + "' layer '" + layer
                            + "' has invalid combo '" + combo + "' — layer skipped");
                    continue;
                }
            }
            // For example, {"enabled":false} with no binding leaves the layer absent, the same as
            // when the field is missing.
            if (!enabled && buttons == null) continue; // disabled and unbound ≡ absent layer
            // A disabled layer never conflicts, so duplicates are allowed there.
            if (enabled && buttons != null && findComboConflict(keyDef, layer, buttons) != null) {
                // The earlier entry already owns this combo on this layer; drop the whole
                // later entry.
                ControlFlexLogger.logWarning("[VKbm] entry '" + keyDef + "' conflicts with an earlier "
                        + "entry on layer '" + layer + "' — skipped");
                return null;
            }
            if (buttons != null) entry.setLayer(layer, buttons);
            // If the layer is enabled but has no binding, it ends up enabled and unbound. That is
            // valid and is serialized as {"enabled":true}.
            entry.setLayerEnabled(layer, enabled);
        }
        // This check runs after the layer loop, so layer warnings may already be logged for an
        // entry that is then dropped.
        for (String field : obj.keySet()) {
            boolean known = false;
            for (String layer : VkbmKeyEntry.LAYERS) {
                if (field.equals(layer + "Layer")) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                ControlFlexLogger.logWarning("[VKbm] entry '" + keyDef + "' has unknown layer field '"
                        + field + "' — skipped");
                return null;
            }
        }
        return entry;
    }

    /**
     * Serialize all entries to a JSON object. Each layer that is enabled or bound is written
     * as an object with {@code enabled} and, when bound, {@code binding}.
     */
    public JsonObject serializeToJson() {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, VkbmKeyEntry> e : entries.entrySet()) {
            JsonObject obj = new JsonObject();
            for (String layer : VkbmKeyEntry.LAYERS) {
                boolean enabled = e.getValue().isLayerEnabled(layer);
                String combo = e.getValue().layerCombo(layer);
                // Layers that are neither enabled nor bound are omitted.
                if (enabled || combo != null) {
                    JsonObject slot = new JsonObject();
                    slot.addProperty("enabled", enabled);
                    if (combo != null) {
                        slot.addProperty("binding", combo);
                    }
                    obj.add(layer + "Layer", slot);
                }
            }
            json.add(e.getKey(), obj);
        }
        return json;
    }

    // ----- the dispatch path --------------------------------------------------

    /** Drive virtual combos for this tick with no consumed buttons. */
    public void onTick(
            Map<String, Boolean> currentButtons,
            Map<String, Boolean> previousButtons,
            String activeLayer,
            int tapThresholdTicks, int delayPressTicks, int longPressThresholdTicks,
            boolean suppressModifierKeys) {
        onTick(currentButtons, previousButtons, activeLayer,
                tapThresholdTicks, delayPressTicks, longPressThresholdTicks,
                suppressModifierKeys, null);
    }

    /**
     * The full per-tick dispatch. An entry whose combo uses any button matched by
     * {@code consumedButtons} is skipped and its live combo destroyed. With
     * {@code suppressModifierKeys}, entries whose key is a pure modifier are skipped.
     */
    public void onTick(
            Map<String, Boolean> currentButtons,
            Map<String, Boolean> previousButtons,
            String activeLayer,
            int tapThresholdTicks, int delayPressTicks, int longPressThresholdTicks,
            boolean suppressModifierKeys,
            Predicate<String> consumedButtons) {
        // A layer change releases every held key before any entry is read on the new layer.
        if (activeLayer != null && !activeLayer.equals(lastTickedLayer)) {
            // A null activeLayer never triggers a release, but it is still stored. Switching back
            // from null to a layer then releases everything.
            releaseAll();
        }
        lastTickedLayer = activeLayer;

        List<ActionBinding> candidates = new ArrayList<>();
        Set<String> consumedActionIds = new LinkedHashSet<>();
        for (Map.Entry<String, VkbmKeyEntry> e : entries.entrySet()) {
            // A null layer matches nothing in the set, so no candidates are built and only
            // comboManager's own tick runs.
            if (!e.getValue().isLayerEnabled(activeLayer)) continue;
            ActionBinding b = e.getValue().layerBinding(activeLayer);
            if (b == null || !b.isBound()) continue;
            if (consumedButtons != null && usesConsumedButton(b, consumedButtons)) {
                consumedActionIds.add(ACTION_PREFIX + e.getKey());
                continue;
            }
            if (suppressModifierKeys) {
                // Skip only a standalone modifier key; a malformed keyDef passes here and is
                // dropped at injection.
                VirtualKbmKeyDef def = VirtualKbmKeyDef.parse(e.getKey());
                if (def != null && VirtualKbmKeyDef.isPureModifierKey(def.key())) continue;
            }
            // Candidates are rebuilt each tick under the prefixed id, so injectFromEvents can tell
            // virtual ids from others.
            candidates.add(new ActionBinding(ACTION_PREFIX + e.getKey(), b.getControllerButtons(),
                    TriggerMode.HOLD));
        }
        if (!consumedActionIds.isEmpty()) {
            // Consumed combos are destroyed before onTick, so their keys are released through
            // injectFromEvents in the same tick.
            comboManager.destroyAllExcept(
                    c -> !consumedActionIds.contains(c.getActionId()),
                    this::injectFromEvents);
        }
        comboManager.onTick(currentButtons, previousButtons, candidates,
                tapThresholdTicks, delayPressTicks, longPressThresholdTicks, this::injectFromEvents);
    }

    private static boolean usesConsumedButton(ActionBinding binding, Predicate<String> consumedButtons) {
        for (String button : binding.getControllerButtons()) {
            if (consumedButtons.test(button)) return true;
        }
        return false;
    }

    /** Only non-modifier keyboard keys repeat while held. */
    private static boolean repeatsWhileHeld(InputConstants.Key key) {
        return key.getType() == InputConstants.Type.KEYBOARD
                && !VirtualKbmKeyDef.isPureModifierKey(key);
    }

    /** Drive the PRESS/RELEASE/HOLD chain of ONE virtual combo. */
    private void injectFromEvents(String actionId, List<Event> events) {
        // Ids without the prefix are parsed as they stand.
        String stripped = actionId.startsWith(ACTION_PREFIX)
                ? actionId.substring(ACTION_PREFIX.length()) : actionId;
        VirtualKbmKeyDef def = VirtualKbmKeyDef.parse(stripped);
        if (def == null) {
            ControlFlexLogger.logWarning("[VKbm] unresolvable actionId '" + actionId + "' — injection skipped");
            return;
        }
        InputConstants.Key key = def.key();
        ModifierKey modifier = def.modifier();
        // Modifier and mouse keys get only press and release; their HOLD events are ignored.
        boolean repeats = repeatsWhileHeld(key);
        for (Event event : events) {
            if (event == Event.PRESS) {
                // A fresh press gets a fresh repeat gate.
                holdRepeats.remove(actionId);
                injector.press(key, modifier);
            } else if (event == Event.RELEASE) {
                // No repeat fires after a release.
                holdRepeats.remove(actionId);
                injector.release(key, modifier);
            } else if (event == Event.HOLD && repeats && !events.contains(Event.PRESS)) {
                // Held repeating keys re-click on the repeat cadence; the HOLD that comes with
                // the press tick is not a held tick yet.
                HoldRepeat gate = holdRepeats.computeIfAbsent(actionId, id -> new HoldRepeat());
                // The gate is created on the first HOLD, so the delay counts from the first held
                // tick after the press.
                if (gate.tickHeld(true, REPEAT_DELAY_TICKS, REPEAT_INTERVAL_TICKS)) {
                    injector.repeat(key);
                }
            }
        }
    }

    private void releaseKey(String keyDef) {
        String target = ACTION_PREFIX + keyDef;
        // The gate is dropped first so no repeat fires for a key that is being destroyed.
        holdRepeats.remove(target);
        comboManager.destroyAllExcept(
                c -> !target.equals(c.getActionId()),
                this::injectFromEvents);
    }

    /** Release every active virtual combo and every key still held by the injector. */
    public void releaseAll() {
        holdRepeats.clear();
        // The combos are destroyed first so their RELEASE events go through the injector.
        // injector.releaseAll then catches any key still held.
        comboManager.destroyAll(this::injectFromEvents);
        injector.releaseAll();
    }
}
