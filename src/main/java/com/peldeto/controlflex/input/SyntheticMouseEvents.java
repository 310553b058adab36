/*
 * Marks mouse events the mod dispatches itself. run wraps an action in a per-thread nesting
 * counter, and inProgress reports whether the current thread is inside such a wrap, so event
 * handlers can tell these events apart.
 */
package com.peldeto.controlflex.input;

public final class SyntheticMouseEvents {

    // Per-thread nesting depth of synthetic mouse event dispatch
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private SyntheticMouseEvents() {}

    public static boolean inProgress() {
        return DEPTH.get() > 0;
    }

    public static void run(Runnable action) {
        DEPTH.set(DEPTH.get() + 1);
        try {
            action.run();
        } finally {
            // The finally block lowers the count even when the action throws, and removes the
            // thread-local at depth zero so no entry stays on the thread.
            int next = DEPTH.get() - 1;
            if (next <= 0) {
                DEPTH.remove();
            } else {
                DEPTH.set(next);
            }
        }
    }

    static void reset() {
        DEPTH.remove();
    }
}
