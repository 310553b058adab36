/*
 * Upgrades profile JSON to version 6 on a deep copy, seeding chat only for profiles older than 5.
 * It then prunes a legacy virtual-keyboard slot and fills in delete_text for the gui and overlay
 * sections before stamping version 6. The occupancy checks share one idea: a button is taken when
 * some section binding, or an enabled slot in the matching virtual KBM layer, uses that button
 * alone. Non-string section values count as taken.
 */
package com.peldeto.controlflex.migrate.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.DeleteTextDefault;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.compat.ProfileBindingMaterializer;
import com.peldeto.controlflex.migrate.JsonStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * 迁移到 v6：
 * <ul>
 * <li>来源版本低于 5 时，若 main section 的 {@code chat} 为空、且 {@code dpadLeft} 未被 main section
 * 或虚拟 KBM 的 mainLayer 单键占用，则 seed {@code dpadLeft|PRESS}；</li>
 * <li>删除 {@code key.keyboard.backspace} 下只含 {@code binding=rightTrigger, enabled=true} 的 legacy
 * guiLayer 槽位，条目因此变空时整条删除；</li>
 * <li>gui / overlay section 缺 {@code delete_text} 时补上：右扳机在该 section 和对应虚拟 KBM 层都未被
 * 单键占用则为 {@code rightTrigger|HOLD}，否则为空。已有的 {@code delete_text} 不动。</li>
 * </ul>
 */
public class ProfileV6Step extends JsonStep<Void> {

    private static final String MAIN_SECTION = "mainActionBindings";
    private static final String GUI_SECTION = "guiActionBindings";
    private static final String OVERLAY_SECTION = "overlayActionBindings";
    private static final String VKBM_SECTION = "virtualKbmBindings";
    private static final String CHAT_BUTTON = "dpadLeft";
    private static final String CHAT_BINDING = "dpadLeft|PRESS";
    private static final String MAIN_LAYER_FIELD = "mainLayer";
    private static final String LEGACY_KEY_DEF = "key.keyboard.backspace";
    private static final String LEGACY_GUI_FIELD = "guiLayer";
    private static final String LEGACY_BUTTON = "rightTrigger";
    /**
     * This is the same key as LEGACY_GUI_FIELD, so the legacy slot being removed sits in the very
     * layer that the gui section's delete_text check inspects.
     */
    private static final String GUI_LAYER_FIELD = "guiLayer";
    private static final String OVERLAY_LAYER_FIELD = "overlayLayer";

    public ProfileV6Step() {
        super(new MigrationStep.Version(4, 6));
    }

    @Override
    public boolean applicable(Path file) {
        return file.toString().endsWith(".json") && ProfileVersionDetector.detect(file) < 6;
    }

    @Override
    protected JsonObject apply(JsonObject json, MigrationContext ctx) {
        // The source version decides whether chat is seeded; setVersion later overwrites it on the
        // copy.
        int from = ProfileBindingMaterializer.readVersion(json);

        JsonObject out = json.deepCopy();
        if (from < 5) {
            migrateChat(out);
        }

        // 先删掉 legacy 种子槽，免得 seedDeleteText 的虚拟 KBM 占用检查被它挡住
        removeLegacyBackspaceSlot(out);

        // Fetched after the prune so the occupancy check sees the entries without the legacy slot.
        // Both seed calls share this one object.
        JsonObject vkbm = objectOrNull(out, VKBM_SECTION);
        seedDeleteText(out, GUI_SECTION, GUI_LAYER_FIELD, vkbm);
        seedDeleteText(out, OVERLAY_SECTION, OVERLAY_LAYER_FIELD, vkbm);

        ProfileBindingMaterializer.setVersion(out, 6);
        return out;
    }

    /**
     * Seeds chat only when every guard passes: the main section exists, chat is unset or has no
     * buttons, no other main action uses dpadLeft alone, and no enabled mainLayer slot maps
     * dpadLeft alone. A binding whose button list holds dpadLeft plus another button does not
     * block the seed.
     */
    private static void migrateChat(JsonObject json) {
        JsonObject main = objectOrNull(json, MAIN_SECTION);
        if (main == null) {
            return;
        }
        if (!isBindingEmpty(main, "chat")) {
            return;
        }
        if (sectionUsesStandalone(main, CHAT_BUTTON, "chat")) {
            return;
        }
        if (vkbmLayerUsesStandalone(objectOrNull(json, VKBM_SECTION), MAIN_LAYER_FIELD, CHAT_BUTTON, null)) {
            return;
        }
        main.addProperty("chat", CHAT_BINDING);
    }

    /**
     * Removes the backspace entry's guiLayer slot only when it exactly matches the legacy seed,
     * and drops the whole entry once nothing else is left in it. Any mismatch leaves everything in
     * place.
     */
    private static void removeLegacyBackspaceSlot(JsonObject json) {
        JsonObject vkbm = objectOrNull(json, VKBM_SECTION);
        if (vkbm == null) {
            return;
        }
        JsonObject entry = objectOrNull(vkbm, LEGACY_KEY_DEF);
        if (entry == null) {
            return;
        }
        JsonObject slot = objectOrNull(entry, LEGACY_GUI_FIELD);
        if (slot != null && isLegacySeedSlot(slot)) {
            entry.remove(LEGACY_GUI_FIELD);
            if (entry.isEmpty()) {
                vkbm.remove(LEGACY_KEY_DEF);
            }
        }
    }

    /**
     * Example: {"binding":"rightTrigger","enabled":true} matches. Adding any third key, using
     * false, or storing "true" as a string makes the slot fail the check, so it is kept.
     */
    private static boolean isLegacySeedSlot(JsonObject slot) {
        if (slot.size() != 2) {
            return false;
        }
        JsonElement binding = slot.get("binding");
        if (!isString(binding) || !LEGACY_BUTTON.equals(binding.getAsString())) {
            return false;
        }
        JsonElement enabled = slot.get("enabled");
        return isBoolean(enabled) && enabled.getAsBoolean();
    }

    private static void seedDeleteText(JsonObject json, String sectionKey, String layerField, JsonObject vkbm) {
        JsonObject section = objectOrNull(json, sectionKey);
        if (section == null) {
            return;
        }

        String value;
        // An existing delete_text is kept as is, even an empty string, so running the step again
        // adds nothing.
        if (section.has("delete_text")) {
            return;
        }

        // Free means no other action in the section is a standalone right trigger according to
        // DeleteTextDefault, and no enabled slot in the matching layer is the single button
        // rightTrigger. When not free, the key is still written but left empty, so later runs see
        // it and leave it alone.
        boolean free = rightTriggerFreeInSection(section) && !vkbmLayerUsesStandalone(vkbm, layerField, LEGACY_BUTTON, null);
        value = free ? "rightTrigger|HOLD" : "";
        section.addProperty("delete_text", value);
    }

    /**
     * delete_text itself is skipped, and any non-string value makes the trigger count as not free.
     */
    private static boolean rightTriggerFreeInSection(JsonObject section) {
        for (Map.Entry<String, JsonElement> e : section.entrySet()) {
            if ("delete_text".equals(e.getKey())) {
                continue;
            }
            if (!isString(e.getValue())) {
                return false;
            }
            ActionBinding binding = ActionBinding.deserialize(e.getKey(), e.getValue().getAsString());
            if (DeleteTextDefault.isStandaloneRightTrigger(binding)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing value counts as empty and a non-string value as set. A string counts as empty when
     * the part before its first pipe is empty, for example "|PRESS".
     */
    private static boolean isBindingEmpty(JsonObject section, String actionId) {
        JsonElement el = section.get(actionId);
        if (el == null) {
            return true;
        }
        if (!isString(el)) {
            return false;
        }
        return buttonsPart(el.getAsString()).isEmpty();
    }

    /**
     * Standalone means the parsed button list has exactly one element, equal to button.
     * excludeActionId skips the action being seeded so its own value never blocks it.
     */
    private static boolean sectionUsesStandalone(JsonObject section, String button, String excludeActionId) {
        for (Map.Entry<String, JsonElement> e : section.entrySet()) {
            if (e.getKey().equals(excludeActionId)) {
                continue;
            }
            if (!isString(e.getValue())) {
                return true;
            }
            List<String> buttons = ActionBinding.deserialize(e.getKey(), e.getValue().getAsString())
                    .getControllerButtons();
            if (buttons.size() == 1 && buttons.contains(button)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null excludeKeyDef never equals a key, so every entry is scanned. Entries that are not
     * objects, lack the layer, are not enabled, hold non-string bindings, or have a combo that
     * parses to null are ignored rather than treated as occupying the button.
     */
    private static boolean vkbmLayerUsesStandalone(JsonObject vkbm, String layerField, String button, String excludeKeyDef) {
        if (vkbm == null) {
            return false;
        }

        for (Map.Entry<String, JsonElement> e : vkbm.entrySet()) {
            if (e.getKey().equals(excludeKeyDef) || !e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject slot = objectOrNull(e.getValue().getAsJsonObject(), layerField);
            if (slot == null || !isEnabled(slot)) {
                continue;
            }
            JsonElement binding = slot.get("binding");
            if (!isString(binding)) {
                continue;
            }
            List<String> combo = VirtualKbmManager.parseCombo(binding.getAsString());
            if (combo != null && combo.size() == 1 && combo.contains(button)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "dpadLeft|PRESS" gives "dpadLeft"; a string without a pipe is returned whole.
     */
    private static String buttonsPart(String serialized) {
        int pipe = serialized.indexOf('|');
        return pipe >= 0 ? serialized.substring(0, pipe) : serialized;
    }

    private static JsonObject objectOrNull(JsonObject parent, String key) {
        JsonElement el = parent.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    /**
     * Only a JSON boolean true enables a slot; a missing field or the string "true" does not.
     */
    private static boolean isEnabled(JsonObject slot) {
        JsonElement enabled = slot.get("enabled");
        return isBoolean(enabled) && enabled.getAsBoolean();
    }

    private static boolean isBoolean(JsonElement el) {
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean();
    }

    private static boolean isString(JsonElement el) {
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString();
    }
}
