/*
 * Remembers which screens, keyed by class name, have their HUD hidden, and writes that set to a
 * JSON file whose path comes from a supplier. The file is read lazily on the first query or
 * change, and each real change rewrites the whole file. Only hidden screens are kept in memory, so
 * a screen with no entry is visible.
 */
package com.peldeto.controlflex.compat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldeto.controlflex.api.HudStateReason;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Persisted HUD visibility state for screens.
 *
 * <p>Stored as a JSON {@code { className : hidden }} map at a path supplied
 * by the caller. A screen absent from the map (or mapped to {@code false})
 * is visible.</p>
 *
 */
public final class HudVisibilityStore {

    /**
     * Asked for the path on the first load and on each persist; a null path skips both.
     */
    private final Supplier<Path> file;
    /**
     * Holds only TRUE entries; showing a screen removes its key instead of storing false.
     */
    private final Map<String, Boolean> hidden = new ConcurrentHashMap<>();
    /**
     * Set before reading, so a missing or unreadable file is not retried and the store stays
     * empty.
     */
    private boolean loaded;

    public HudVisibilityStore(Supplier<Path> file) {
        this.file = file;
    }

    /** Visible unless explicitly hidden. */
    public boolean isVisible(String className) {
        // A null name is always visible and does not trigger loading.
        if (className == null) return true;
        ensureLoaded();
        return !Boolean.TRUE.equals(hidden.get(className));
    }

    public HudStateReason reasonFor(String className) {
        ensureLoaded();
        // RESTORED means the screen is currently hidden, since only hidden screens stay in the
        // map.
        return className != null && hidden.containsKey(className)
            ? HudStateReason.RESTORED : HudStateReason.DEFAULT;
    }

    /** Set visibility and persist. Returns true if the state changed. */
    public boolean setHidden(String className, boolean hiddenNow) {
        if (className == null) return false;
        ensureLoaded();
        boolean wasHidden = !isVisible(className);
        // An unchanged state returns false without writing the file.
        if (wasHidden == hiddenNow) return false;

        if (hiddenNow) {
            hidden.put(className, Boolean.TRUE);
        } else {
            hidden.remove(className);
        }
        // Every change rewrites the full map to disk. A write error is logged, and the in-memory
        // state keeps the change.
        persist();
        return true;
    }

    private synchronized void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        try {
            Path path = file.get();
            if (path == null || !Files.exists(path)) return;
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                Map<String, Boolean> stored = new Gson().fromJson(reader,
                    new TypeToken<Map<String, Boolean>>() {}.getType());
                if (stored != null) {
                    stored.forEach((cls, isHidden) -> {
                        // False or null values from the file are dropped, which keeps the map
                        // limited to hidden screens.
                        if (Boolean.TRUE.equals(isHidden)) hidden.put(cls, true);
                    });
                }
            }
        } catch (Throwable t) {
            ControlFlexLogger.logWarning("[ScreenHandler] could not load screen_hud_state.json: "
                + t.getClass().getSimpleName());
        }
    }

    private void persist() {
        try {
            Path path = file.get();
            if (path == null) return;
            // Missing parent directories are created first, so the first save can write the file.
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                new Gson().toJson(hidden, writer);
            }
        } catch (IOException t) {
            ControlFlexLogger.logWarning("[ScreenHandler] could not save screen_hud_state.json: "
                + t.getClass().getSimpleName());
        }
    }
}
