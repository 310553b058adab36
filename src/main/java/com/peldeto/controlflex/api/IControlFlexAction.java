package com.peldeto.controlflex.api;

/** Handle to a registered action. */
public interface IControlFlexAction {
    String getActionId();

    /** Whether the action is currently active. */
    boolean isActive();
}
