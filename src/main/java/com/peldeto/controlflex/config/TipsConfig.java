/*
 * Static accessors for the tips section of the client config, each reading or writing one key
 * through a TemplateManager. Reads fall back to built-in defaults when the manager is null and
 * check or clamp what they get. As a result, callers see only a listed position, a style id passed
 * through TipStyle.fromId, a delay of 0 to 2000 ms, and a clamped scale and opacity. Writers do
 * nothing for a null manager and normalise values before handing one field to
 * saveClientConfigField, except that booleans and the position are stored as given. applyDefaults
 * fills missing keys in a section object with the defaults the readers use, leaving the
 * millisecond delay unset.
 */
package com.peldeto.controlflex.config;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.gui.tip.TipStyle;

import java.util.List;

/**
 * 客户端提示设置访问器，集中管理 {@code cfx-client.json} 中 {@code tips} 段的所有 key、
 * 取值合法性校验、默认值与持久化入口。
 * <p>
 * 读取遵循 Fail-Open：{@link TemplateManager} 为 null 或取值非法时返回内置默认值。
 * <p>
 * 存储经 {@link TemplateManager#saveClientConfigField} 完成；本类只做 key 语义包装，
 * 不持有文件句柄、不维护缓存。
 */
public final class TipsConfig {

    /** {@code cfx-client.json} 中本段名 */
    public static final String SECTION = "tips";

    // ========== key 常量 ==========
    public static final String PAUSE_HINT_SHORT      = "pause_hint_short";
    public static final String PAUSE_HINT_BLOCKED    = "pause_hint_blocked";
    public static final String LAYER_SWITCH_ENABLED  = "layer_switch_enabled";
    public static final String LAYER_SWITCH_POSITION = "layer_switch_position";
    public static final String LAYER_SWITCH_STYLE    = "layer_switch_style";
    public static final String LAYER_SWITCH_SCALE    = "layer_switch_scale";
    public static final String LAYER_SWITCH_OPACITY  = "layer_switch_opacity";
    public static final String LAYER_SWITCH_DELAY_MS = "layer_switch_delay_ms";
    /**
     * Selects between the caller's recommended delay and the stored LAYER_SWITCH_DELAY_MS.
     */
    public static final String LAYER_SWITCH_DELAY_MODE = "layer_switch_delay_mode";

    /** 延迟触发模式：自动（使用调用方给出的推荐值，默认） */
    public static final String DELAY_MODE_AUTO   = "auto";
    /** 延迟触发模式：手动（读取 {@link #LAYER_SWITCH_DELAY_MS} 配置值） */
    public static final String DELAY_MODE_MANUAL = "manual";

    // ========== 取值合法性 ==========
    /** 六个合法位置枚举值 */
    public static final List<String> VALID_POSITIONS = List.of(
            "top_left", "top_center", "top_right",
            "bottom_left", "bottom_center", "bottom_right");

    /** 视为触发层的层 ID 白名单 */
    public static final List<String> TRIGGER_LAYER_IDS = List.of("shift1", "shift2", "shift3", "shift4");

    /** {@link #LAYER_SWITCH_DELAY_MS} 取值钳位下限（毫秒） */
    public static final int DELAY_MIN_MS = 0;
    /** {@link #LAYER_SWITCH_DELAY_MS} 取值钳位上限（毫秒） */
    public static final int DELAY_MAX_MS = 2000;

    // ========== 默认值 ==========
    public static final String DEFAULT_STYLE = TipStyle.HEADER.id();
    /**
     * Scale bounds, applied both when reading and when writing.
     */
    public static final float SCALE_MIN = 0.6f, SCALE_MAX = 1.6f;
    /**
     * Opacity bounds, applied both when reading and when writing.
     */
    public static final float OPACITY_MIN = 0.0f, OPACITY_MAX = 1.0f;

    private TipsConfig() {}

    // ==================== read ====================

    public static boolean pauseHintShort(TemplateManager tm) {
        // A null manager or missing key reads as off.
        return tm != null && tm.getClientConfigBoolean(SECTION, PAUSE_HINT_SHORT, false);
    }

    public static boolean pauseHintBlocked(TemplateManager tm) {
        // Defaults to true even without a manager, unlike the other two flags.
        return tm == null || tm.getClientConfigBoolean(SECTION, PAUSE_HINT_BLOCKED, true);
    }

    public static boolean layerSwitchEnabled(TemplateManager tm) {
        return tm != null && tm.getClientConfigBoolean(SECTION, LAYER_SWITCH_ENABLED, false);
    }

    /**
     * 当前位置；越界 / 缺失时回退到 {@code top_center}。
     */
    public static String layerSwitchPosition(TemplateManager tm) {
        String raw = (tm == null) ? null : tm.getClientConfigString(SECTION, LAYER_SWITCH_POSITION, "top_center");
        // Any value outside the six listed positions falls back to top_center; the check is
        // case-sensitive, so "TOP_LEFT" falls back as well.
        return (raw == null || !VALID_POSITIONS.contains(raw)) ? "top_center" : raw;
    }

    /**
     * 当前样式；缺失时为 {@link #DEFAULT_STYLE}，其余经 {@link TipStyle#fromId} 规范化。
     */
    public static String layerSwitchStyle(TemplateManager tm) {
        String raw = (tm == null) ? null : tm.getClientConfigString(SECTION, LAYER_SWITCH_STYLE, null);
        // A blank string counts as missing.
        if (raw == null || raw.isBlank()) {
            return DEFAULT_STYLE;
        }
        // How unknown ids are mapped is decided by TipStyle.fromId.
        return TipStyle.fromId(raw).id();
    }

    /**
     * {@code layerId} 是否落在触发层白名单。null 视为非触发层。
     */
    public static boolean isTriggerLayer(String layerId) {
        // Exact, case-sensitive match against shift1 to shift4.
        return layerId != null && TRIGGER_LAYER_IDS.contains(layerId);
    }

    /** 当前延迟触发模式；缺失/未知返回 auto。 */
    public static String layerSwitchDelayMode(TemplateManager tm) {
        String raw = (tm == null) ? null : tm.getClientConfigString(SECTION, LAYER_SWITCH_DELAY_MODE, null);
        // Only the exact string "manual" selects manual mode; "Manual" or "off" read as auto.
        return DELAY_MODE_MANUAL.equals(raw) ? DELAY_MODE_MANUAL : DELAY_MODE_AUTO;
    }

    public static void setLayerSwitchDelayMode(TemplateManager tm, String mode) {
        // Any mode other than exactly "manual" is stored as auto.
        if (tm != null) tm.saveClientConfigField(SECTION, LAYER_SWITCH_DELAY_MODE,
                DELAY_MODE_MANUAL.equals(mode) ? DELAY_MODE_MANUAL : DELAY_MODE_AUTO);
    }

    /**
     * 有效触发延迟（毫秒）。auto 模式返回钳位后的 {@code autoMs}；
     * manual 模式读配置值并钳位，缺失回退 autoMs。
     */
    public static int layerSwitchDelayMs(TemplateManager tm, int autoMs) {
        // autoMs is clamped even in auto mode: 3000 gives 2000, and -50 gives 0.
        int fallback = Math.max(DELAY_MIN_MS, Math.min(DELAY_MAX_MS, autoMs));
        if (!DELAY_MODE_MANUAL.equals(layerSwitchDelayMode(tm))) {
            return fallback;
        }
        // In manual mode, a missing stored value falls back to the clamped autoMs, and a stored
        // 5000 reads as 2000.
        int raw = (tm == null) ? fallback : tm.getClientConfigInt(SECTION, LAYER_SWITCH_DELAY_MS, fallback);
        return Math.max(DELAY_MIN_MS, Math.min(DELAY_MAX_MS, raw));
    }

    /**
     * 缩放倍率，钳到 [{@link #SCALE_MIN}, {@link #SCALE_MAX}]。
     */
    public static float layerSwitchScale(TemplateManager tm) {
        float raw = (tm == null) ? 1.0f : tm.getClientConfigFloat(SECTION, LAYER_SWITCH_SCALE, 1.0f);
        // Example: a stored 2.0 reads as 1.6, and 0.3 reads as 0.6.
        return clamp(raw, SCALE_MIN, SCALE_MAX);
    }

    /**
     * 基础透明度，钳到 [{@link #OPACITY_MIN}, {@link #OPACITY_MAX}]。
     */
    public static float layerSwitchOpacity(TemplateManager tm) {
        float raw = (tm == null) ? 0.75f : tm.getClientConfigFloat(SECTION, LAYER_SWITCH_OPACITY, 0.75f);
        // With no manager or no stored value, the base opacity is 0.75.
        return clamp(raw, OPACITY_MIN, OPACITY_MAX);
    }

    // ==================== write ====================
    // 全部走 TemplateManager.saveClientConfigField 单字段提交。

    public static void setPauseHintShort(TemplateManager tm, boolean value) {
        if (tm != null) tm.saveClientConfigField(SECTION, PAUSE_HINT_SHORT, value);
    }

    public static void setPauseHintBlocked(TemplateManager tm, boolean value) {
        if (tm != null) tm.saveClientConfigField(SECTION, PAUSE_HINT_BLOCKED, value);
    }

    public static void setLayerSwitchEnabled(TemplateManager tm, boolean value) {
        if (tm != null) tm.saveClientConfigField(SECTION, LAYER_SWITCH_ENABLED, value);
    }

    public static void setLayerSwitchPosition(TemplateManager tm, String value) {
        // Stored without checking; an unlisted value is replaced by top_center only when it is
        // read back.
        if (tm != null) tm.saveClientConfigField(SECTION, LAYER_SWITCH_POSITION, value);
    }

    public static void setLayerSwitchStyle(TemplateManager tm, String styleId) {
        // The id passes through TipStyle.fromId first, so the stored value is whatever id fromId
        // returns.
        if (tm != null) tm.saveClientConfigField(SECTION, LAYER_SWITCH_STYLE, TipStyle.fromId(styleId).id());
    }

    /**
     * 钳到 [{@value #DELAY_MIN_MS}, {@value #DELAY_MAX_MS}] 后持久化。
     */
    public static void setLayerSwitchDelayMs(TemplateManager tm, int value) {
        // Example: 2500 is stored as 2000, and -10 as 0.
        if (tm != null) tm.saveClientConfigField(SECTION, LAYER_SWITCH_DELAY_MS,
                Math.max(DELAY_MIN_MS, Math.min(DELAY_MAX_MS, value)));
    }

    /**
     * 钳到 [{@value #SCALE_MIN}, {@value #SCALE_MAX}] 后持久化。
     */
    public static void setLayerSwitchScale(TemplateManager tm, float value) {
        if (tm != null) tm.saveClientConfigField(SECTION, LAYER_SWITCH_SCALE, clamp(value, SCALE_MIN, SCALE_MAX));
    }

    /**
     * 钳到 [{@value #OPACITY_MIN}, {@value #OPACITY_MAX}] 后持久化。
     */
    public static void setLayerSwitchOpacity(TemplateManager tm, float value) {
        if (tm != null) tm.saveClientConfigField(SECTION, LAYER_SWITCH_OPACITY, clamp(value, OPACITY_MIN, OPACITY_MAX));
    }

    // ==================== defaults ====================

    /**
     * 为 {@code tips} 段中缺失的 key 补上默认值，已有值不覆写。
     *
     * @param section {@code tips} 段对象，缺失的 key 直接写入
     * @return 是否补写了至少一个 key
     */
    public static boolean applyDefaults(JsonObject section) {
        // |= rather than || makes every addDefault run even after an earlier one has added a key.
        boolean added = false;
        added |= addDefault(section, PAUSE_HINT_SHORT,      false);
        added |= addDefault(section, PAUSE_HINT_BLOCKED,    true);
        added |= addDefault(section, LAYER_SWITCH_ENABLED,  false);
        added |= addDefault(section, LAYER_SWITCH_POSITION, "top_center");
        added |= addDefault(section, LAYER_SWITCH_STYLE,    DEFAULT_STYLE);
        added |= addDefault(section, LAYER_SWITCH_SCALE,    1.0f);
        added |= addDefault(section, LAYER_SWITCH_OPACITY,  0.75f);
        // layer_switch_delay_ms 不补默认值：auto 模式下使用调用方给出的推荐值。
        added |= addDefault(section, LAYER_SWITCH_DELAY_MODE, DELAY_MODE_AUTO);
        return added;
    }

    // ==================== helpers ====================

    private static boolean addDefault(JsonObject section, String key, boolean value) {
        // An existing key is kept whatever its value, and an explicit JSON null counts as present.
        if (section.has(key)) {
            return false;
        }
        section.addProperty(key, value);
        return true;
    }

    private static boolean addDefault(JsonObject section, String key, String value) {
        if (section.has(key)) {
            return false;
        }
        section.addProperty(key, value);
        return true;
    }

    private static boolean addDefault(JsonObject section, String key, float value) {
        if (section.has(key)) {
            return false;
        }
        section.addProperty(key, value);
        return true;
    }

    private static boolean addDefault(JsonObject section, String key, int value) {
        if (section.has(key)) {
            return false;
        }
        section.addProperty(key, value);
        return true;
    }

    /**
     * A NaN input comes back as NaN, because Math.min and Math.max both return NaN when given it.
     */
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
