/*
 * Defines the callbacks a plugin implements. The host finds implementations through ServiceLoader
 * and drives them in a fixed start-up order, then calls the connection, trigger and release
 * callbacks as input arrives. Only getModId is abstract, so a plugin overrides just the hooks it
 * needs. The actions registered in onRegisterActions are the ones that later arrive in
 * onActionTriggered and onActionReleased, under the same namespaced id.
 */
package com.peldeto.controlflex.api;

import org.jetbrains.annotations.Nullable;

/**
 * Implemented by another mod to hook into ControlFlex. The implementation needs a public no-arg
 * constructor and is named in its jar's
 * {@code META-INF/services/com.peldeto.controlflex.api.IControlFlexPlugin} file.
 *
 * <p>At start, for each plugin in turn: {@link #onInstallCompatConfigs}, {@link #onInstallGuideAssets},
 * {@link #cameraLookConsumer}, {@link #onRegisterActions} and {@link #onControlFlexReady}. A plugin
 * whose callback throws is logged and skipped. Every callback but {@link #getModId()} does nothing
 * unless overridden.
 */
public interface IControlFlexPlugin {

    /** The plugin's mod id; its actions must be named {@code "<modId>:<name>"}. */
    String getModId();

    /**
     * Installs bundled compat configs: {@code installer.install(resourcePath, fileName)} copies a
     * resource of the plugin's jar to {@code config/controlflex/compat/mods/<fileName>}.
     */
    default void onInstallCompatConfigs(ICompatAssetInstaller installer) {}

    /** Installs bundled guide assets into {@code config/controlflex/guides/mods/}, like the compat configs. */
    default void onInstallGuideAssets(ICompatAssetInstaller installer) {}

    /** An extra consumer of controller look input, or null for none. */
    @Nullable
    default ICameraLookConsumer cameraLookConsumer() {
        // Returning null adds no look consumer; a plugin that wants controller look input
        // overrides this method and returns its own consumer.
        return null;
    }

    /** Registers the plugin's actions; {@code registrar} accepts them until every plugin's callbacks have run. */
    default void onRegisterActions(IActionRegistrar registrar) {}

    /** Called once the plugin's actions are registered. */
    default void onControlFlexReady() {}

    /** Called when a gamepad is selected or lost. */
    default void onControllerConnectionChanged(boolean connected) {}

    /** Called when a bound button fires one of the plugin's actions. */
    default void onActionTriggered(ActionTrigger trigger) {}

    /** Called when a held action (hold-type trigger modes) is let go. */
    default void onActionReleased(String actionId) {}
}
