package com.peldeto.controlflex.compat;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.binding.BindingRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Materializes the shift sections of PROFILE templates so each shift section holds its keys explicitly.
 *
 * <p>Template meta key: the root-level {@code "templateMeta": {"version": N}} holds the version.</p>
 */
public final class ProfileBindingMaterializer {

    /** Section keys of a profile. */
    public static final String MAIN_SECTION_KEY = "mainActionBindings";
    public static final String GUI_SECTION_KEY  = "guiActionBindings";
    public static final String OVERLAY_SECTION_KEY = "overlayActionBindings";
    public static final List<String> SHIFT_SECTION_KEYS =
            List.of("shift1ActionBindings", "shift2ActionBindings",
                    "shift3ActionBindings", "shift4ActionBindings");

    public static final int PROFILE_VERSION_V3 = 3;

    public static final int PROFILE_VERSION_V4 = 4;

    public static final int PROFILE_VERSION_V5 = 5;

    public static final int PROFILE_VERSION_V6 = 6;

    public static final int CURRENT_PROFILE_VERSION = PROFILE_VERSION_V6;

    private static final String META_KEY = "templateMeta";
    private static final String VERSION_KEY = "version";

    private ProfileBindingMaterializer() {}

    // ========================================================================
    // Section contract
    // ========================================================================

    /** shiftN lines (N ∈ 1..4); main/gui/overlay are false. */
    public static boolean isShiftSection(String sectionKey) {
        // Exact match against the four shift keys; comparison is case-sensitive.
        return SHIFT_SECTION_KEYS.contains(sectionKey);
    }

    // ========================================================================
    // Version API (template root-level meta)
    // ========================================================================

    /** Read templateMeta.version. Returns 0 when absent. */
    public static int readVersion(JsonObject config) {
        if (config.has(META_KEY)) {
            JsonObject meta = config.getAsJsonObject(META_KEY);
            // getAsJsonObject and getAsInt throw if templateMeta is not an object or version is
            // not numeric; only a missing key yields 0.
            if (meta.has(VERSION_KEY)) return meta.get(VERSION_KEY).getAsInt();
        }
        return 0;
    }

    /**
     * Write templateMeta.version at the template root, creating templateMeta if absent.
     */
    public static void setVersion(JsonObject config, int version) {
        JsonObject meta = config.has(META_KEY)
                ? config.getAsJsonObject(META_KEY)
                : new JsonObject();
        meta.addProperty(VERSION_KEY, version);
        // Re-adding is needed when meta was freshly created; for an existing object it replaces it
        // with itself.
        config.add(META_KEY, meta);
    }


    // ========================================================================
    // Materialization
    // ========================================================================

    /**
     * Action ids that get an explicit (possibly empty) key in each materialized shift section:
     * skips dynamic actions and shift-layer auto-derived slots ({@link BindingRegistry#isAutoDerivedSlot}),
     * keeps actions relevant to the shift layer ({@link BindingRegistry#isActionRelevantForLayer}),
     * in {@link BindingRegistry#getActionIds} order.
     */
    public static List<String> shiftRelevantActionIds() {
        List<String> out = new ArrayList<>();
        for (String actionId : BindingRegistry.getActionIds()) {
            if (BindingRegistry.isDynamicAction(actionId)) continue;
            // shift1 stands in for all four shift layers; the same id list is used for every
            // shiftN section.
            if (BindingRegistry.isAutoDerivedSlot(actionId, "shift1")) continue;
            if (BindingRegistry.isActionRelevantForLayer(actionId, "shift1")) {
                out.add(actionId);
            }
        }
        return out;
    }

    /**
     * Deep-copies the template, rebuilds every shift section via {@link #materializeSection},
     * and stamps CURRENT_PROFILE_VERSION into templateMeta.version.
     */
    public static JsonObject materializeTemplate(JsonObject template) {
        // The deep copy keeps the caller's template unchanged; sections are rebuilt from the
        // original template, while main is read from the copy, which has the same content.
        JsonObject out = template.deepCopy();

        // 遍历四个 shiftN：透传 template[shiftN]，
        // materializeSection 会把继承白名单键的 main 原值覆写进去。
        for (String shiftKey : SHIFT_SECTION_KEYS) {
            // Sections absent from the template are created as well, so the output always holds
            // all four shift keys.
            out.add(shiftKey, materializeSection(out, template, shiftKey));
        }


        // Stamped last and always set to the current version, whatever the input carried.
        setVersion(out, CURRENT_PROFILE_VERSION);
        return out;
    }

    /**
     * Materialize one section into a complete map:
     * <ol>
     *   <li>Baseline 全键 = template[sectionKey]。</li>
     *   <li>继承白名单键写入 profile[main] 原值，main 缺键时写 {@code ""}。</li>
     *   <li>其余 shift 相关动作缺键时补 {@code ""}。</li>
     * </ol>
     *
     * <p>本方法不做磁盘 I/O，也不改 profile 对象。</p>
     */
    public static JsonObject materializeSection(JsonObject profile, JsonObject template, String sectionKey) {
        JsonObject result = new JsonObject();

        JsonObject templateSection = template.has(sectionKey)
                ? template.getAsJsonObject(sectionKey) : new JsonObject();
        JsonObject profileMain = profile.has(MAIN_SECTION_KEY)
                ? profile.getAsJsonObject(MAIN_SECTION_KEY) : new JsonObject();

        // 步骤 1：template 段作为基线
        for (var e : templateSection.entrySet()) result.add(e.getKey(), e.getValue());

        // 步骤 2：继承白名单键取 profile[main] 原值，缺键写 ""
        for (String propertyKey : BindingRegistry.SHIFT_INHERIT_WHITELIST) {
            // Whitelist keys always overwrite template values. getAsString throws if main holds a
            // non-primitive value for one of these keys.
            result.addProperty(propertyKey,
                    profileMain.has(propertyKey) ? profileMain.get(propertyKey).getAsString() : "");
        }

        // 步骤 3：shift 相关动作缺键补 ""
        for (String actionId : shiftRelevantActionIds()) {
            // Keys already set by the template or whitelist keep their values; only gaps get "".
            if (!result.has(actionId)) {
                result.addProperty(actionId, "");
            }
        }
        return result;
    }
}
