// Stand-in for the game's net.minecraft.client.input.InputQuirks, written from this mod's calls.
package net.minecraft.client.input;

import java.util.Locale;

public class InputQuirks {
    public static final boolean REPLACE_CTRL_KEY_WITH_CMD_KEY = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
}
