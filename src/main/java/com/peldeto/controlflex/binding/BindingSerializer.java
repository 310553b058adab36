/*
 * Moves controller action bindings between a JSON document and a BindingRegistry, and reads or
 * writes that document on disk. loadBindings reads the bindings file under the game directory and
 * passes it to loadFromJson. When the file is missing or loading throws, each of the seven layer
 * maps is instead reset from its defaults. loadFromJson fills each layer through loadActionLayer,
 * then loads the virtual keyboard/mouse section, then withholds a defaulted delete_text whose
 * combo a virtual key already uses, then applies thresholds. Most bindings are stored through
 * storeClamped, which normalizes them first. saveBindings writes into the active TemplateManager
 * profile when there is one, and otherwise writes exportToJson output to the same file.
 */
package com.peldeto.controlflex.binding;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

public class BindingSerializer {

    /**
     * Resolved under the config folder of the game directory, both when loading and when saving.
     */
    private static final String BINDINGS_FILE = "controlflex-bindings.json";

    public static void loadBindings(BindingRegistry registry) {
        File configFile = new File(Minecraft.getInstance().gameDirectory,
                "config/" + BINDINGS_FILE);

        // The missing-file path resets only the action layers; thresholds and the virtual
        // keyboard/mouse state are not touched here.
        if (!configFile.exists()) {
            ControlFlexLogger.logInfo("Bindings file not found, using defaults");
            loadDefaultsInto(registry.getMainBindings(), registry.getDefaultMainBindings());
            loadDefaultsInto(registry.getShift1Bindings(), registry.getDefaultShift1Bindings());
            loadDefaultsInto(registry.getShift2Bindings(), registry.getDefaultShift2Bindings());
            loadDefaultsInto(registry.getShift3Bindings(), registry.getDefaultShift3Bindings());
            loadDefaultsInto(registry.getShift4Bindings(), registry.getDefaultShift4Bindings());
            loadDefaultsInto(registry.getGuiBindingsMap(), registry.getDefaultGuiBindings());
            loadDefaultsInto(registry.getOverlayBindings(), registry.getDefaultOverlayBindings());
            registry.markBindingsBulkReplaced();
            return;
        }

        // Any failure lands in the catch below: an IO error, malformed JSON, a root that is not an
        // object (getAsJsonObject throws), or an exception inside loadFromJson.
        try (FileReader reader = new FileReader(configFile, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            loadFromJson(json, registry);
            ControlFlexLogger.logConfigLoaded("controlflex-bindings.json");
        } catch (Exception e) {
            // loadFromJson may already have filled some layers, the virtual key section or
            // thresholds before throwing. loadDefaultsInto clears each layer before refilling it,
            // but thresholds and the virtual key state keep whatever was applied.
            ControlFlexLogger.logWarning("Failed to load bindings, using defaults: " + e.getMessage());
            loadDefaultsInto(registry.getMainBindings(), registry.getDefaultMainBindings());
            loadDefaultsInto(registry.getShift1Bindings(), registry.getDefaultShift1Bindings());
            loadDefaultsInto(registry.getShift2Bindings(), registry.getDefaultShift2Bindings());
            loadDefaultsInto(registry.getShift3Bindings(), registry.getDefaultShift3Bindings());
            loadDefaultsInto(registry.getShift4Bindings(), registry.getDefaultShift4Bindings());
            loadDefaultsInto(registry.getGuiBindingsMap(), registry.getDefaultGuiBindings());
            loadDefaultsInto(registry.getOverlayBindings(), registry.getDefaultOverlayBindings());
            registry.markBindingsBulkReplaced();
        }
    }

    /**
     * Order matters: main is loaded before overlay because overlay defaults are derived from the
     * main bindings, and delete_text reconciliation runs after the virtual key section because it
     * reads the vkbm entries.
     */
    public static void loadFromJson(JsonObject json, BindingRegistry registry) {
        loadActionLayer(json, "mainActionBindings",
                registry.getMainBindings(), registry.getDefaultMainBindings(), "main", registry);
        loadActionLayer(json, "shift1ActionBindings",
                registry.getShift1Bindings(), registry.getDefaultShift1Bindings(), "shift1", registry);
        loadActionLayer(json, "shift2ActionBindings",
                registry.getShift2Bindings(), registry.getDefaultShift2Bindings(), "shift2", registry);
        loadActionLayer(json, "shift3ActionBindings",
                registry.getShift3Bindings(), registry.getDefaultShift3Bindings(), "shift3", registry);
        loadActionLayer(json, "shift4ActionBindings",
                registry.getShift4Bindings(), registry.getDefaultShift4Bindings(), "shift4", registry);
        loadActionLayer(json, "guiActionBindings",
                registry.getGuiBindingsMap(), registry.getDefaultGuiBindings(), "gui", registry);
        loadActionLayer(json, "overlayActionBindings",
                registry.getOverlayBindings(), registry.getDefaultOverlayBindings(), "overlay", registry);

        // Virtual keyboard/mouse section, separate from the action layers above.
        // Always loaded (a missing section loads as empty).
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        if (vkbm != null) {
            loadVirtualKbmSection(json, "virtualKbmBindings", vkbm);
        }

        reconcileDefaultDeleteText(json, registry);

        // Thresholds are stored in milliseconds in JSON and converted to ticks. The tap threshold
        // is set first and applyDefaultDelayFromTap runs next, so an explicit delayPressMs applied
        // afterwards is not replaced by that call. validateThresholds runs last.
        if (json.has("thresholds")) {
            JsonObject thresholds = json.getAsJsonObject("thresholds");
            ThresholdConfig tc = registry.getThresholds();
            if (thresholds.has("tapThresholdMs")) {
                tc.setTapThresholdTicks(ThresholdConfig.msToTicks(thresholds.get("tapThresholdMs").getAsInt()));
            }
            tc.applyDefaultDelayFromTap();
            if (thresholds.has("longPressThresholdMs") || thresholds.has("superHoldThresholdMs")) {
                // The key superHoldThresholdMs is read only when longPressThresholdMs is absent.
                // When both are present, longPressThresholdMs wins.
                String key = thresholds.has("longPressThresholdMs") ? "longPressThresholdMs" : "superHoldThresholdMs";
                tc.setLongPressThresholdTicks(ThresholdConfig.msToTicks(thresholds.get(key).getAsInt()));
            }
            if (thresholds.has("delayPressMs")) {
                tc.setDelayPressTicks(ThresholdConfig.msToTicks(thresholds.get("delayPressMs").getAsInt()));
            }
            tc.validateThresholds();
        }

        // Called once, after every section has been applied, and not once per layer.
        registry.markBindingsBulkReplaced();
    }

    public static void saveBindings(BindingRegistry registry) {
        // When a TemplateManager is available, save into the active profile;
        // otherwise fall back to the bindings file.
        TemplateManager tm = ControlFlex.getTemplateManager();
        // With a TemplateManager present, nothing is written to the bindings file.
        if (tm != null) {
            tm.saveCurrentProfile(registry);
            return;
        }
        // Minecraft.getInstance() may fail before the client is set up;
        // in that case nothing is saved.
        Minecraft mc;
        // Throwable is caught, not just Exception, so any failure to reach the client instance
        // skips the save silently.
        try {
            mc = Minecraft.getInstance();
        } catch (Throwable t) {
            return;
        }
        if (mc == null || mc.gameDirectory == null) {
            return;
        }
        // mkdirs failing is not checked here; the FileWriter below would then throw, and the catch
        // logs it.
        File configDir = new File(mc.gameDirectory, "config");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        File configFile = new File(configDir, BINDINGS_FILE);
        try {
            // The JSON is built before the writer is opened, because opening a FileWriter
            // truncates the file. An exception during export therefore leaves the old file intact.
            JsonObject json = exportToJson(registry);
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(json, writer);
            }
            ControlFlexLogger.logInfo("Bindings saved to " + configFile.getAbsolutePath());
        } catch (Exception e) {
            ControlFlexLogger.logWarning("Failed to save bindings: " + e.getMessage());
        }
    }

    /**
     * Main keeps registered actions, while gui and overlay drop them because they are rebuilt from
     * their Definition when loading. Shift layers drop layer_main. Only the longPressThresholdMs
     * key is written, never superHoldThresholdMs.
     */
    public static JsonObject exportToJson(BindingRegistry registry) {
        JsonObject json = new JsonObject();

        json.add("mainActionBindings", serializeActionLayer(registry.getMainBindings(), false));
        json.add("shift1ActionBindings", serializeShiftLayer(registry.getShift1Bindings()));
        json.add("shift2ActionBindings", serializeShiftLayer(registry.getShift2Bindings()));
        json.add("shift3ActionBindings", serializeShiftLayer(registry.getShift3Bindings()));
        json.add("shift4ActionBindings", serializeShiftLayer(registry.getShift4Bindings()));
        json.add("guiActionBindings", serializeActionLayer(registry.getGuiBindingsMap(), true));
        json.add("overlayActionBindings", serializeActionLayer(registry.getOverlayBindings(), true));

        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        if (vkbm != null) {
            json.add("virtualKbmBindings", vkbm.serializeToJson());
        }

        ThresholdConfig tc = registry.getThresholds();
        JsonObject thresholds = new JsonObject();
        thresholds.addProperty("tapThresholdMs", ThresholdConfig.ticksToMs(tc.getTapThresholdTicks()));
        // Persist the effective delay so it survives a restart.
        thresholds.addProperty("delayPressMs", ThresholdConfig.ticksToMs(tc.getDelayPressTicks()));
        thresholds.addProperty("longPressThresholdMs",
                ThresholdConfig.ticksToMs(tc.getLongPressThresholdTicks()));
        json.add("thresholds", thresholds);

        return json;
    }

    /**
     * HOLD enforcement runs before MovementToggleCompose. Entries are keyed by the binding's own
     * action id, so a later binding with the same id replaces an earlier one.
     */
    private static void storeClamped(Map<String, ActionBinding> target, ActionBinding binding) {
        enforcePhasePersistentHold(binding);
        MovementToggleCompose.applyTo(binding);
        target.put(binding.getActionId(), binding);
    }

    /**
     * Clears target first, so the layer ends up holding exactly the defaults, each parsed and
     * normalized through storeClamped.
     */
    static void loadDefaultsInto(Map<String, ActionBinding> target, Map<String, String> defaults) {
        target.clear();
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            storeClamped(target, ActionBinding.deserialize(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * vkbm.loadFromJson is called on every path that gets past the null check. A missing section,
     * or one that is not an object, is passed on as an empty object; only the non-object case is
     * logged.
     */
    static void loadVirtualKbmSection(JsonObject json, String key, VirtualKbmManager vkbm) {
        if (vkbm == null) return;
        JsonElement el = json.get(key);
        if (el != null && el.isJsonObject()) {
            vkbm.loadFromJson(el.getAsJsonObject());
            return;
        }
        if (el != null) {
            ControlFlexLogger.logWarning(
                    "[VKbm] profile section '" + key + "' is not an object — treated as empty");
        }
        vkbm.loadFromJson(new JsonObject());
    }

    private static void loadActionLayer(JsonObject json, String key,
                                        Map<String, ActionBinding> target,
                                        Map<String, String> defaults,
                                        String layer,
                                        BindingRegistry registry) {
        // For overlay, the passed defaults are ignored and recomputed from the current main
        // bindings, so main must already be loaded.
        if ("overlay".equals(layer)) {
            defaults = OverlayDefaultResolver.resolve(registry.getMainBindings());
        }
        // With a section present, target is cleared and filled in three passes: known action ids,
        // namespaced entries found in the profile, and empty rows for dynamic actions. Without a
        // section, defaults are stored without clearing target first.
        if (json.has(key)) {
            JsonObject obj = json.getAsJsonObject(key);
            target.clear();
            boolean deleteTextDefaulted = false;
            // Each known id passes through filters in turn. For example, toggle_sneak missing from
            // the shift1 section, but present in its defaults, is skipped on that layer and stays
            // unbound. On overlay it would receive its default.
            for (String actionId : BindingRegistry.getActionIds()) {
                // Dynamic actions that are not registered are handled by the profile loop below.
                if (BindingRegistry.isDynamicAction(actionId)
                        && !RegisteredActionRegistry.getInstance().isRegistered(actionId)) {
                    continue;
                }
                // Registered actions are built from their Definition, never from profile
                // data on the GUI or overlay layers.
                boolean registeredAction = RegisteredActionRegistry.getInstance().isRegistered(actionId);
                if (registeredAction
                        && ("gui".equals(layer) || "overlay".equals(layer))) {
                    continue;
                }
                if (!"overlay".equals(layer)
                        && !BindingRegistry.isActionRelevantForLayer(actionId, layer)) {
                    continue;
                }
                if (BindingRegistry.isAutoDerivedSlot(actionId, layer)) {
                    // Auto-derived slots are never read from the profile.
                    continue;
                }
                // Having the key in the profile takes precedence over defaults, whatever its
                // value. getAsString throws if the value is not a primitive, and that failure
                // reaches the catch in loadBindings.
                if (obj.has(actionId)) {
                    storeClamped(target, ActionBinding.deserialize(actionId, obj.get(actionId).getAsString()));
                } else if (defaults.containsKey(actionId)) {
                    if ("toggle_sneak".equals(actionId) && !"overlay".equals(layer)) {
                        continue;
                    }
                    if ("delete_text".equals(actionId)) {
                        // Recorded so that the right-trigger check further down only clears a
                        // delete_text that came from defaults, never one the profile set
                        // explicitly.
                        deleteTextDefaulted = true;
                    }
                    storeClamped(target, ActionBinding.deserialize(actionId, defaults.get(actionId)));
                } else if (registeredAction) {
                    // A registered action absent from the profile takes its Definition's
                    // default binding, when bound and applicable to this layer.
                    RegisteredActionRegistry.Definition definition =
                            RegisteredActionRegistry.getInstance().definition(actionId);
                    if (definition != null
                            && definition.defaultBinding().isBound()
                            && definition.defaultAppliesTo(layer)) {
                        // The declared binding is copied with a new button list, so the stored
                        // binding does not share its list with the Definition.
                        ActionBinding declared = definition.defaultBinding();
                        storeClamped(target, new ActionBinding(
                                declared.getActionId(),
                                new ArrayList<>(declared.getControllerButtons()),
                                declared.getTriggerMode()));
                    }
                }
            }
            // Namespaced ("modid:name") profile entries are kept even when the mod is
            // absent, so the player's bindings are not lost.
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                String actionId = entry.getKey();
                // Skips registered ids, ids without a colon, and ControlFlex's own non-radial ids.
                // For example, "somemod:dash" passes this filter, while "jump" does not.
                if (RegisteredActionRegistry.getInstance().isRegistered(actionId)
                        || (!actionId.contains(":") || ActionId.isControlFlexOwnNonRadialAction(actionId))) {
                    continue;
                }
                // This only logs; the entry is kept either way. Nothing is logged before
                // ModCompatManager is initialized.
                if (ModCompatManager.getInstance().isInitialized()
                        && !ModCompatManager.getInstance().isDynamicAction(actionId)
                        && !ActionId.isRadialMenuOpen(actionId)) {
                    ControlFlexLogger.logInfo("[Serializer] kept absent-mod dynamic action " + actionId
                            + " (hidden until the mod is present)");
                }
                // An unknown namespaced id is registered under category "Other", named by the text
                // after the first colon: "somemod:dash" becomes "dash". That makes it visible to
                // getDynamicActionIds below.
                if (!BindingRegistry.isDynamicAction(actionId)) {
                    int colon = actionId.indexOf(':');
                    BindingRegistry.registerDynamicAction(
                            actionId, actionId.substring(colon + 1), "Other");
                }
                // On a layer the action is not assigned to, only non-empty values are kept.
                String value = entry.getValue().getAsString();
                // A null layer set means no restriction, so every value is kept. Otherwise, on a
                // layer outside the set only non-empty values survive: an empty string on an
                // unassigned layer is dropped.
                Set<String> assigned =
                        ModCompatManager.getInstance().getDynamicActionLayer(actionId);
                if (assigned != null && !assigned.contains(layer)) {
                    boolean nonEmpty = (value != null && !value.isEmpty());
                    if (!nonEmpty) {
                        continue;
                    }
                }
                storeClamped(target, ActionBinding.deserialize(actionId, value));
            }
            // Give relevant dynamic actions without a binding an empty row
            // (not on the GUI or overlay layers).
            if (!"overlay".equals(layer) && !"gui".equals(layer)) {
                // These rows are put directly, not through storeClamped, with no buttons and
                // PRESS. Ids already filled by either pass above keep their binding.
                for (String ds : BindingRegistry.getDynamicActionIds()) {
                    if (target.containsKey(ds)) {
                        continue;
                    }
                    if (RegisteredActionRegistry.getInstance().isRegistered(ds)) {
                        continue;
                    }
                    if (BindingRegistry.isActionRelevantForLayer(ds, layer)) {
                        target.put(ds, new ActionBinding(ds, new ArrayList<>(), TriggerMode.PRESS));
                    }
                }
            }
            // A delete_text taken from defaults is replaced with an empty PRESS binding when
            // DeleteTextDefault.rightTriggerFree returns false for the bindings now in this layer.
            if (deleteTextDefaulted && !DeleteTextDefault.rightTriggerFree(target.values(), "delete_text")) {
                target.put("delete_text", new ActionBinding("delete_text", new ArrayList<>(), TriggerMode.PRESS));
            }
        } else {
            for (Map.Entry<String, String> entry : defaults.entrySet()) {
                storeClamped(target, ActionBinding.deserialize(entry.getKey(), entry.getValue()));
            }
        }
    }

    /**
     * Only the gui and overlay layers are reconciled.
     */
    private static void reconcileDefaultDeleteText(JsonObject json, BindingRegistry registry) {
        reconcileDeleteTextLayer(json, "guiActionBindings", "gui", registry.getGuiBindingsMap());
        reconcileDeleteTextLayer(json, "overlayActionBindings", "overlay", registry.getOverlayBindings());
    }

    private static void reconcileDeleteTextLayer(JsonObject json, String sectionKey, String layer,
                                                 Map<String, ActionBinding> target) {
        JsonElement sectionEl = json.get(sectionKey);
        // An explicit delete_text entry in the profile section is left as the player set it. A
        // missing section proceeds, because its delete_text then came from defaults.
        if (sectionEl != null && sectionEl.isJsonObject()
                && sectionEl.getAsJsonObject().has("delete_text")) {
            return;
        }
        ActionBinding deleteText = target.get("delete_text");
        if (deleteText == null || !deleteText.isBound()) {
            return;
        }
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        if (vkbm == null) return;
        // Combos are compared as comboKey strings. If delete_text's combo equals the combo of a
        // virtual key's slot on the same layer, delete_text is emptied and the reason is logged.
        String combo = BindingRegistry.comboKey(deleteText.getControllerButtons());
        VkbmKeyEntry taker =
                vkbmComboTaker(vkbm.entries().values(), layer, combo);
        if (taker == null) {
            return;
        }
        target.put("delete_text", new ActionBinding("delete_text", new ArrayList<>(), TriggerMode.PRESS));
        ControlFlexLogger.logInfo(
                "[delete_text] default withheld on layer '" + layer
                        + "': combo '" + combo + "' already used by vkbm '" + taker.keyDef() + "'");
    }

    /**
     * Returns the first entry, in the collection's iteration order, that is enabled on the layer
     * and has a bound slot there with the same combo key. Returns null when there is no match or
     * any argument is null.
     */
    static VkbmKeyEntry vkbmComboTaker(
            Collection<VkbmKeyEntry> entries, String layer, String combo) {
        if (entries == null || layer == null || combo == null) {
            return null;
        }
        for (VkbmKeyEntry entry : entries) {
            if (!entry.isLayerEnabled(layer)) continue;
            ActionBinding slot = entry.layerBinding(layer);
            if (slot != null && slot.isBound()
                    && BindingRegistry.comboKey(slot.getControllerButtons()).equals(combo)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Forces a PHASE_PERSISTENT action's binding to HOLD and logs a warning
     * when it carries another trigger mode.
     *
     * <p>Idempotent: calling twice on the same binding is a no-op.</p>
     * @param binding the binding to normalize; null is ignored.
     */
    private static void enforcePhasePersistentHold(ActionBinding binding) {
        if (binding == null) return;
        // Skipped while ModCompatManager is not initialized yet.
        ModCompatManager compat = ModCompatManager.getInstance();
        // Before ModCompatManager is initialized, the binding keeps its stored trigger mode; the
        // warning only logs that it was skipped.
        if (!compat.isInitialized()) {
            ControlFlexLogger.logWarning(
                    "[Serializer] enforcePhasePersistentHold skipped - "
                    + "ModCompatManager not initialized yet (actionId="
                    + binding.getActionId()
                    + "); HOLD invariant will be re-checked on next "
                    + "profile reload.");
            return;
        }
        String actionId = binding.getActionId();
        if (!compat.isPhasePersistentAction(actionId)) {
            return;
        }
        TriggerMode current = binding.getTriggerMode();
        // The binding is changed in place. For example, a phase-persistent action loaded with
        // PRESS is stored with HOLD, and the PRESS value is lost on the next save.
        if (current != TriggerMode.HOLD) {
            ControlFlexLogger.logWarning(
                    "[Serializer] PHASE_PERSISTENT action " + actionId
                    + " has non-HOLD triggerMode=" + current
                    + " (forced to HOLD; original value discarded)");
            binding.setTriggerMode(TriggerMode.HOLD);
        }
    }

    private static JsonObject serializeActionLayer(Map<String, ActionBinding> bindings,
                                                   boolean skipRegistered) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, ActionBinding> entry : bindings.entrySet()) {
            // Registered keys are built from their Definition at load; skip them when requested.
            if (skipRegistered
                    && RegisteredActionRegistry.getInstance().isRegistered(entry.getKey())) {
                continue;
            }
            // Each value is written as the binding's serialize() string. deserialize on load reads
            // that string back, so the two formats must stay in step.
            obj.addProperty(entry.getKey(), entry.getValue().serialize());
        }
        return obj;
    }

    private static JsonObject serializeShiftLayer(Map<String, ActionBinding> bindings) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, ActionBinding> entry : bindings.entrySet()) {
            // layer_main is never written into a shift section; every other entry is written as
            // its serialized string.
            if ("layer_main".equals(entry.getKey())) {
                continue;
            }
            obj.addProperty(entry.getKey(), entry.getValue().serialize());
        }
        return obj;
    }
}
