/*
 * Rewrites profile JSON from version 3 to 4 by moving latch-mode sneak and sprint bindings into
 * separate toggle slots. apply works on a deep copy and visits each listed section that is a JSON
 * object. In each one it runs migrateAction for sneak, then for sprint, and finally stamps version
 * 4 on the copy. A file qualifies when its name ends in .json and the detector reports a version
 * below 4, which includes unreadable files because the detector reports 0 for them.
 */
package com.peldeto.controlflex.migrate.profile;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.compat.ProfileBindingMaterializer;
import com.peldeto.controlflex.migrate.JsonStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * v3 → v4：{@code sneak/sprint} 的切换绑定拆到独立的 {@code toggle_sneak/toggle_sprint} 槽位。
 * <ul>
 *   <li>原模式是 latch：旧值整段挪进 {@code toggle_xxx}（该槽位已有非空值时保留原值）；
 *       {@code sprint} 原位置空，{@code sneak} 原位保留按键组合并把模式换成 HOLD；</li>
 *   <li>原模式非 latch 且不是 HOLD / DOUBLE_HOLD：原位保留按键组合，模式钳到 HOLD；</li>
 *   <li>原模式是 HOLD / DOUBLE_HOLD：不动。</li>
 * </ul>
 * 最后把版本号写为 4。
 */
public class ProfileV4Step extends JsonStep<Void> {

    /**
     * Sections not listed here keep their sneak and sprint values unchanged.
     */
    private static final List<String> MIGRATE_SECTIONS = List.of("mainActionBindings",
            "overlayActionBindings", "shift1ActionBindings", "shift2ActionBindings",
            "shift3ActionBindings", "shift4ActionBindings");

    /** 视为按住类、迁移时原样保留的模式；其余非 latch 模式一律钳到 HOLD。 */
    private static final Set<TriggerMode> HOLD_MODES = EnumSet.of(TriggerMode.HOLD, TriggerMode.DOUBLE_HOLD);

    public ProfileV4Step() {
        super(new MigrationStep.Version(3, 4));
    }

    @Override
    public boolean applicable(Path file) {
        return file.toString().endsWith(".json") && ProfileVersionDetector.detect(file) < 4;
    }

    @Override
    public JsonObject apply(JsonObject json, MigrationContext ctx) {
        // All changes below go to the copy, so the caller's object keeps its version 3 content.
        JsonObject out = json.deepCopy();
        for (String sectionKey : MIGRATE_SECTIONS) {
            if (out.has(sectionKey) && out.get(sectionKey).isJsonObject()) {
                JsonObject section = out.getAsJsonObject(sectionKey);
                migrateAction(section, "sneak", "toggle_sneak", false);
                migrateAction(section, "sprint", "toggle_sprint", true);
            }
        }
        ProfileBindingMaterializer.setVersion(out, 4);
        return out;
    }

    /**
     * 迁移单个动作槽位（见类注释）。
     *
     * @param sprintLeftEmpty true = latch 模式时原位置空（sprint）；false = 原位换成 HOLD（sneak）
     */
    private void migrateAction(JsonObject section, String actionId, String toggleId, boolean sprintLeftEmpty) {
        if (!section.has(actionId)) return;
        String serialized = section.get(actionId).getAsString();
        // A missing or empty action string leaves both the action and its toggle slot untouched.
        if (serialized == null || serialized.isEmpty()) return;

        // Each binding is split at the first pipe into buttons and a mode name. With no pipe, the
        // mode name is empty, and whatever fromName returns for an empty name decides which branch
        // runs.
        int pipe = serialized.indexOf('|');
        String buttons = pipe >= 0 ? serialized.substring(0, pipe) : serialized;
        String modeName = pipe >= 0 ? serialized.substring(pipe + 1) : "";
        TriggerMode mode = TriggerMode.fromName(modeName);

        // Example with a latch mode M: sneak "x|M" is copied into toggle_sneak when that slot is
        // absent or empty, and sneak then becomes "x|HOLD". Sprint "x|M" leaves sprint as "". A
        // value of "|M" clears either action because it has no buttons.
        if (mode.isToggleLatch()) {
            // toggle_xxx 已有值就尊重，否则把旧 body 整段挪过去
            if (!section.has(toggleId) || section.get(toggleId).getAsString().isEmpty()) {
                section.addProperty(toggleId, serialized);
            }
            // sprint 原位置空；sneak 保留按键组合、模式换成 HOLD
            section.addProperty(actionId, sprintLeftEmpty ? "" : (buttons.isEmpty() ? "" : (buttons + "|" + TriggerMode.HOLD.name())));
        } else if (!HOLD_MODES.contains(mode)) {
            // 非 latch、非按住类模式：保留按键组合，模式钳到 HOLD
            section.addProperty(actionId, buttons.isEmpty() ? "" : (buttons + "|" + TriggerMode.HOLD.name()));
        }
    }
}
