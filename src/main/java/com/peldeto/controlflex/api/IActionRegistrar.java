package com.peldeto.controlflex.api;

/** Registers actions. */
public interface IActionRegistrar {
    /**
     * Registers an action.
     * @return the handle to the registered action
     */
    IControlFlexAction register(ActionRegistration registration);
}
