/*
 * Lists the camera modes, each pairing the string stored in config with a translation key for its
 * label; byCfg maps a config string back to a mode.
 */
package com.peldeto.controlflex.input;

/**
 * 摄像机模式：决定视角输入如何映射到摄像机方向。
 * 每个模式带配置值与本地化标签 key。
 */
public enum CameraMode {
    PLAYER_DIRECT("player_direct", "controlflex.camera_mode.player_direct"),
    SIMULATE("simulate", "controlflex.camera_mode.simulate"),
    RAW_DIRECT("raw_direct", "controlflex.camera_mode.raw_direct");

    private final String cfgValue;
    private final String labelKey;

    CameraMode(String cfgValue, String labelKey) {
        this.cfgValue = cfgValue;
        this.labelKey = labelKey;
    }

    public String cfgValue() {
        return cfgValue;
    }

    public String labelKey() {
        return labelKey;
    }

    /** 按配置值查找模式，未匹配或为 null 时返回 fallback。 */
    public static CameraMode byCfg(String cfg, CameraMode fallback) {
        if (cfg != null) {
            for (CameraMode m : values()) {
                // Exact, case-sensitive match: "Simulate" finds nothing and returns the fallback.
                if (m.cfgValue.equals(cfg)) {
                    return m;
                }
            }
        }
        return fallback;
    }
}
