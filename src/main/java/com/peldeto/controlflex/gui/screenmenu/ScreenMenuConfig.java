/*
 * Holds the client wrap setting for radial menus, read as a boolean from the screen_menu client
 * config section with true as the fallback value.
 */
package com.peldeto.controlflex.gui.screenmenu;

import com.peldeto.controlflex.config.TemplateManager;

/** Client-side radial menu behavior settings. */
public record ScreenMenuConfig(boolean wrap) {

    public static final String SECTION = "screen_menu";

    public static ScreenMenuConfig read(TemplateManager tm) {
        // Without a template manager the defaults apply.
        if (tm == null) return defaults();
        return new ScreenMenuConfig(
                tm.getClientConfigBoolean(SECTION, "wrap", true));
    }

    public static ScreenMenuConfig defaults() {
        return new ScreenMenuConfig(true);
    }
}
