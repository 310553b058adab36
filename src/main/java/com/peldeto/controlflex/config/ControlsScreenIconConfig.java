/*
 * Reads where an icon button sits on the controls screen, as a row number and a left or right
 * side. The values come from the controlsScreenIcon section of the client config file under the
 * game directory. Each load call returns a new instance that keeps the defaults, row 1 and right,
 * whenever the file or section is missing or can't be read. applyDefaults writes the same defaults
 * into a section object without replacing existing keys.
 */
package com.peldeto.controlflex.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * 控制界面图标按钮配置（{@code cfx-client.json} 的 {@code controlsScreenIcon} 段）。
 */
public final class ControlsScreenIconConfig {
    static final String SECTION = "controlsScreenIcon";
    private static final String CLIENT_CONFIG_FILE = "controlflex/cfx-client.json";

    public enum AnchorSide {
        LEFT,
        RIGHT
    }

    private int anchorRow = 1;
    private AnchorSide side = AnchorSide.RIGHT;

    /**
     * Needs the running client instance for the game directory. Any read or parse error, including
     * a root that is not an object, is logged and the defaults are kept; fields applied before the
     * error stay applied.
     */
    public static ControlsScreenIconConfig load() {
        ControlsScreenIconConfig cfg = new ControlsScreenIconConfig();
        Minecraft mc = Minecraft.getInstance();
        File file = new File(mc.gameDirectory, "config/" + CLIENT_CONFIG_FILE);
        if (!file.exists()) return cfg;
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has(SECTION) && root.get(SECTION).isJsonObject()) {
                cfg.applySection(root.getAsJsonObject(SECTION));
            }
        } catch (Exception e) {
            ControlFlexLogger.logWarning(
                    "Failed to load controlsScreenIcon from cfx-client.json, using defaults: " + e.getMessage()
            );
        }
        return cfg;
    }

    static void applyDefaults(JsonObject section) {
        if (!section.has("anchorRow")) section.addProperty("anchorRow", 1);
        if (!section.has("side")) section.addProperty("side", "right");
    }

    private void applySection(JsonObject section) {
        if (section.has("anchorRow")) {
            // Rows below 1 are raised to 1, so -3 and 0 both give 1. A non-numeric value throws
            // and load catches it.
            anchorRow = Math.max(1, section.get("anchorRow").getAsInt());
        }
        // An explicit JSON null for side keeps the current RIGHT.
        if (section.has("side") && !section.get("side").isJsonNull()) {
            side = parseSide(section.get("side").getAsString());
        }
    }

    private static AnchorSide parseSide(String raw) {
        if (raw == null) return AnchorSide.RIGHT;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        // After trimming and lowercasing, any value other than "left" means RIGHT: " LEFT " gives
        // LEFT, and "center" gives RIGHT.
        return "left".equals(s) ? AnchorSide.LEFT : AnchorSide.RIGHT;
    }

    public int getAnchorRow() {
        return anchorRow;
    }

    public AnchorSide getSide() {
        return side;
    }
}
