// Stand-in for the game's com.mojang.blaze3d.Blaze3D, written from this mod's calls.
package com.mojang.blaze3d;

import java.net.URI;
import java.util.Locale;

public class Blaze3D {
    public static void openUri(URI uri) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String[] cmd = os.contains("win") ? new String[]{"rundll32", "url.dll,FileProtocolHandler", uri.toString()}
                : os.contains("mac") ? new String[]{"open", uri.toString()} : new String[]{"xdg-open", uri.toString()};
        try {
            new ProcessBuilder(cmd).start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot open " + uri, e);
        }
    }
}
