/*
 * Immutable menu entry pairing a label, an enabled flag and an action; a null label becomes empty,
 * a null action a no-op, and run only calls the action while enabled.
 */
package com.peldeto.controlflex.gui.menu;

/** 「更多」下拉菜单条目定义。 */
public final class MoreMenuItem {

    private final String label;
    private final boolean enabled;
    private final Runnable action;

    public MoreMenuItem(String label, boolean enabled, Runnable action) {
        this.label = label == null ? "" : label;
        this.enabled = enabled;
        this.action = action != null ? action : () -> {};
    }

    public String label() {
        return label;
    }

    public boolean enabled() {
        return enabled;
    }

    public void run() {
        if (enabled) {
            action.run();
        }
    }
}
