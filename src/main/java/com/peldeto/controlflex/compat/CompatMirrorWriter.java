package com.peldeto.controlflex.compat;

import java.util.EnumSet;
import java.util.List;

/**
 * Single seam mapping a GUI-tab layer / channel write to the matching per-mod
 * user file mutation. Each {@code mirror*} call is a no-op when the per-mod
 * user file is missing or the action ID has no key name.
 */
public class CompatMirrorWriter {

    private final CompatWriter writer;

    public CompatMirrorWriter(CompatWriter writer) {
        this.writer = writer;
    }

    /** Strip the {@code modid:} prefix; returns {@code null} for non-conforming actionIds. */
    private static String bareKeyName(String actionId) {
        // Only the first colon splits, so "mod:a:b" yields "a:b".
        int c = actionId.indexOf(':');
        if (c < 0) return null;
        String k = actionId.substring(c + 1);
        // "mod:" has an empty key and is treated as non-conforming.
        return k.isEmpty() ? null : k;
    }

    /**
     * GUI and overlay membership maps to the per-mod user file's screen / overlay key lists;
     * other layers don't mirror.
     */
    public boolean mirrorLayerChange(String modId, String actionId, String layer, boolean enabled) {
        // Without a per-mod user file nothing is created; the caller gets false.
        if (!writer.userFileExists(modId)) return false;
        String keyName = bareKeyName(actionId);
        if (keyName == null) return false;
        if ("gui".equals(layer)) {
            return enabled ? writer.addScreenKeys(modId, List.of(keyName))
                           : writer.removeScreenKeys(modId, keyName);
        }
        if ("overlay".equals(layer)) {
            return enabled ? writer.addOverlayKeys(modId, List.of(keyName))
                           : writer.removeOverlayKeys(modId, keyName);
        }
        // Layers other than gui and overlay return false without writing.
        return false;
    }

    /** Writes the dispatch channels for the action's key name. */
    public boolean mirrorChannels(String modId, String actionId, EnumSet<com.peldeto.controlflex.compat.DispatchChannel> channels) {
        if (!writer.userFileExists(modId)) return false;
        String keyName = bareKeyName(actionId);
        if (keyName == null) return false;
        return writer.setChannels(modId, keyName, channels);
    }

    /** Remove {@code actionId} from the screen, overlay and channel lists in one shot. */
    public void mirrorClearAction(String modId, String actionId) {
        // All three removals run regardless of each other's result, and their results are
        // discarded.
        if (!writer.userFileExists(modId)) return;
        String keyName = bareKeyName(actionId);
        if (keyName == null) return;
        writer.removeScreenKeys(modId, keyName);
        writer.removeOverlayKeys(modId, keyName);
        writer.removeChannels(modId, keyName);
    }
}
