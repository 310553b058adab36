package com.peldeto.controlflex.api;

/**
 * Describes how an action was fired.
 */
public interface ActionTrigger {
    /** The action this trigger fired for. */
    String actionId();

    /** Which activation path fired (PRESS, TAP, DELAY_HOLD, ...). */
    TriggerMode mode();

    /** The layer the action fired in. */
    ActionLayer layer();

    /** The class name of the targeted screen. */
    String targetClassName();
}
