package com.peldeto.controlflex.api;

import java.util.Set;

/** Read-only window into which controller actions are currently active. */
public interface IActionStateProvider {
    /**
     * Game and GUI activity are tracked separately, so an id can be active in one and not the
     * other.
     */
    boolean isGameActionActive(String actionId);

    boolean isGuiActionActive(String actionId);

    /** Ids of the in-game actions currently active. */
    Set<String> getActiveGameActions();

    /** Ids of the GUI actions currently active. */
    Set<String> getActiveGuiActions();
}
