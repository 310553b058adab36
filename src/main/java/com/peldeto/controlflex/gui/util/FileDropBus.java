package com.peldeto.controlflex.gui.util;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Routes OS file-drop events to the single panel currently interested in receiving them.
 *
 * <p>Dispatch hops to the main render thread via {@code Minecraft.execute} before invoking
 * the consumer, so listeners can touch Minecraft state regardless of which thread the
 * drop arrived on.
 */
public final class FileDropBus {

    /**
     * Volatile because drops may arrive off the render thread while panels set or clear the
     * listener on it.
     */
    private static volatile Consumer<List<Path>> listener = null;

    private FileDropBus() {
    }

    /** Installs the consumer for subsequent drops, replacing any previous one. */
    public static void setListener(Consumer<List<Path>> next) {
        listener = next;
    }

    /** Removes the current consumer. */
    public static void clearListener() {
        listener = null;
    }

    /**
     * Delivers a drop to the current consumer, on the main render thread. Drops with
     * no listener installed are discarded.
     */
    public static void dispatch(List<Path> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        Consumer<List<Path>> current = listener;
        if (current == null) {
            return;
        }
        // The snapshot is taken before scheduling, so later changes to the caller's list do not
        // reach the listener.
        List<Path> copy = List.copyOf(paths);
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            // Re-check at run time: the listener may have been cleared before the task runs.
            mc.execute(() -> {
                Consumer<List<Path>> still = listener;
                if (still != null) {
                    // May be a listener installed after the drop arrived, not the one read
                    // earlier.
                    still.accept(copy);
                }
            });
        } else {
            // No client instance to schedule on; deliver inline.
            current.accept(copy);
        }
    }
}
