// Stand-in for the game's net.minecraft.util.Util, written from this mod's calls.
package net.minecraft.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class Util {
    public static URI parseAndValidateUntrustedUri(String text) throws URISyntaxException {
        URI uri = new URI(text);
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.toLowerCase(Locale.ROOT).equals("http") || scheme.toLowerCase(Locale.ROOT).equals("https"))) {
            throw new URISyntaxException(text, "Unsupported protocol");
        }
        return uri;
    }
}
