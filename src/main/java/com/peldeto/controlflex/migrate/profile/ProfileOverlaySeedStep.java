/*
 * Builds an overlay bindings section for a profile that lacks one, derived from its main section
 * by the resolver the runtime uses. Main's string values are parsed into raw ActionBindings,
 * passed through OverlayDefaultResolver.resolve, and every resolved entry except delete_text is
 * written, taking main's original text where it equals main's own binding. The profile is backed
 * up before the section is added to a copy; any .json file is accepted because apply itself checks
 * for an existing section.
 */
package com.peldeto.controlflex.migrate.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.OverlayDefaultResolver;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.compat.ProfileBindingMaterializer;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 覆盖层 section 播种：档案缺 {@code overlayActionBindings} 时，按运行时同一套默认
 * （{@link OverlayDefaultResolver#resolve}，由 main section 推出）写入该 section，供 v4 / v6 迁移。
 * 继承自 main 的绑定照抄 main 的原串。{@code delete_text} 不播种，留给 v6 步骤
 * （或加载时）按右扳机与虚拟 KBM 占用判定。已有该 section 时不动；不改版本号。
 */
public class ProfileOverlaySeedStep extends ProfileBackupStep {

    private static final String DELETE_TEXT = "delete_text";

    public ProfileOverlaySeedStep() {
        super(new MigrationStep.Version(3, 4));
    }

    @Override
    public boolean applicable(Path file) {
        return file.toString().endsWith(".json");
    }

    @Override
    protected JsonObject apply(JsonObject json, MigrationContext ctx) {
        JsonElement existing = json.get(ProfileBindingMaterializer.OVERLAY_SECTION_KEY);
        // An object here means the profile is already seeded and null is returned; a non-object
        // value under the key is replaced.
        if (existing != null && existing.isJsonObject()) return null;

        JsonElement mainEl = json.get(ProfileBindingMaterializer.MAIN_SECTION_KEY);
        // A missing or non-object main section counts as empty, so the overlay holds only what the
        // resolver gives for no bindings.
        JsonObject main = mainEl != null && mainEl.isJsonObject() ? mainEl.getAsJsonObject() : new JsonObject();
        Map<String, ActionBinding> mainBindings = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : main.entrySet()) {
            // Only primitive values are bindings; nested objects or arrays under main are skipped.
            if (e.getValue().isJsonPrimitive()) {
                mainBindings.put(e.getKey(), rawBinding(e.getKey(), e.getValue().getAsString()));
            }
        }

        JsonObject overlay = new JsonObject();
        for (Map.Entry<String, String> e : OverlayDefaultResolver.resolve(mainBindings).entrySet()) {
            if (DELETE_TEXT.equals(e.getKey())) continue;
            ActionBinding inherited = mainBindings.get(e.getKey());
            // A value inherited from main is main's own string, copied as it is.
            boolean fromMain = inherited != null && !e.getValue().isEmpty()
                    && e.getValue().equals(inherited.serialize());
            // Matching against serialize catches values the resolver passed through from main;
            // writing main's raw text keeps the player's spelling, which serialize might not
            // reproduce, since rawBinding drops repeated ids.
            overlay.addProperty(e.getKey(), fromMain ? main.get(e.getKey()).getAsString() : e.getValue());
        }

        backupCurrent(json, ctx);
        JsonObject out = json.deepCopy();
        out.add(ProfileBindingMaterializer.OVERLAY_SECTION_KEY, overlay);
        return out;
    }

    /**
     * Parses like {@link ActionBinding#deserialize} but keeps every button id: the back-button key
     * policy that filters keyboard ids is not loaded yet while migrations run.
     */
    private static ActionBinding rawBinding(String actionId, String data) {
        String[] parts = data.split("\\|");
        List<String> buttons = new ArrayList<>();
        // Example: "a+b+a|HOLD" gives buttons [a, b] and TriggerMode.fromName("HOLD"); an empty
        // string or "a|" has no second part after split, so the mode is PRESS.
        for (String btn : parts.length > 0 ? parts[0].split("\\+") : new String[0]) {
            if (!btn.isEmpty() && !buttons.contains(btn)) buttons.add(btn);
        }
        // Any text after a second | is ignored.
        TriggerMode mode = parts.length > 1 ? TriggerMode.fromName(parts[1]) : TriggerMode.PRESS;
        return new ActionBinding(actionId, buttons, mode);
    }
}
