package com.peldeto.controlflex.api;

/** Read-only window into the active action bindings. */
public interface IActionBindingProvider {
    /** The active binding for {@code actionId}. */
    IActionBindingInfo getActiveBinding(String actionId);
}
