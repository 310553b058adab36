/*
 * Connects the internal binding, input and cursor systems to the public ControlFlexApi by
 * installing provider objects, then finds plugins through ServiceLoader and drives their
 * callbacks. Call initialize before discoverPlugins and onConnectionChanged: initialize sets the
 * initialized flag, discoverPlugins fills the shared plugin list, and onConnectionChanged does
 * nothing until both have run. The action and input providers read the BindingMapper and
 * InputPoller on each call, so callers see live values. Plugins are set up one at a time inside an
 * open action registration window, and a plugin whose callbacks throw is logged and left out of
 * later notifications.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.api.ActionRegistration;
import com.peldeto.controlflex.api.ControlFlexApi;
import com.peldeto.controlflex.api.IActionRegistrar;
import com.peldeto.controlflex.api.IActionStateProvider;
import com.peldeto.controlflex.api.ICameraLookConsumer;
import com.peldeto.controlflex.api.IControlFlexAction;
import com.peldeto.controlflex.api.IControlFlexPlugin;
import com.peldeto.controlflex.api.IControllerCapabilities;
import com.peldeto.controlflex.api.IControllerState;
import com.peldeto.controlflex.api.IInputProvider;
import com.peldeto.controlflex.binding.ActionStateTracker;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.input.InputPoller;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bridge between the ControlFlex internals (BindingMapper, InputPoller,
 * player state) and the public API interfaces ({@link ControlFlexApi}).
 *
 * <p>Lifecycle:</p>
 * <ol>
 *   <li>{@link #initialize(BindingMapper, InputPoller)} — wires up the public API providers.</li>
 *   <li>{@link #discoverPlugins()} — discovers and initializes all plugins.</li>
 *   <li>{@link #onConnectionChanged(boolean)} — forwards controller connection changes to plugins.</li>
 * </ol>
 *
 */
public final class ControlFlexApiAdapter {

    /**
     * Used for failures that need a stack trace; routine info and warnings go through
     * ControlFlexLogger.
     */
    private static final Logger LOGGER = LogManager.getLogger("ControlFlex");

    /**
     * Becomes true only at the end of initialize; being volatile, the write is visible to other
     * threads that read it in onConnectionChanged.
     */
    private static volatile boolean initialized = false;
    /**
     * Null until discoverPlugins runs, and set back to null by onConnectionChanged once the API
     * reports itself unavailable; holds only plugins whose setup callbacks all returned normally.
     */
    private static List<IControlFlexPlugin> discoveredPlugins;

    /**
     * Not instantiable; all state and entry points are static.
     */
    private ControlFlexApiAdapter() {}

    // ══════════════════════════════════════════════════════════════════════════
    //  Initialization
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Wire up all public API providers against the internal systems.
     *
     * @param bindingMapper the binding mapper (not null)
     * @param inputPoller   the input poller (not null)
     */
    public static void initialize(BindingMapper bindingMapper, InputPoller inputPoller) {
        // Each provider below wraps the same BindingMapper or InputPoller passed in, so both must
        // be fully constructed before this call.
        ControlFlexApi.setActionStateProvider(new ActionStateProviderImpl(bindingMapper));
        ControlFlexApi.setInputProvider(new InputProviderImpl(inputPoller));
        // The ModCompatManager singleton is looked up each time the callback fires, not here, so
        // it is not touched during initialization.
        ControlFlexApi.setPlayerStateRegistry(new PlayerStateRegistryImpl(() ->
            ModCompatManager.getInstance().notifyPlayerStateChanged()));
        ControlFlexApi.setStateAdaptationProvider(new StateAdaptationProviderImpl());
        ControlFlexApi.setInteractiveContextRegistrar(InteractiveContextRegistry.getInstance());
        ControlFlexApi.setActionBindingProvider(new ActionBindingProviderImpl(bindingMapper));
        ControlFlexApi.setCursorController(new CursorControllerProviderImpl(bindingMapper));
        ControlFlexApi.setScreenHandlerRegistry(ScreenHandlerRouter.get());
        // The published version and the log line below both come from publishedApiVersion, so they
        // always match.
        ControlFlexApi.setApiVersion(publishedApiVersion());
        ControlFlexApi.setGuideReloadCallback(() ->
            GuideManager.getInstance().reloadGuides());

        // Set only after every provider is installed, so onConnectionChanged stays a no-op until
        // the API is fully wired.
        initialized = true;
        ControlFlexLogger.logInfo("[ControlFlexApi] Public API initialized (version " + publishedApiVersion() + ")");
    }

    /** The API version published to plugins. */
    static String publishedApiVersion() {
        return ControlFlexApi.VERSION;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Plugin discovery
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Discover all {@link IControlFlexPlugin} implementations via
     * {@link java.util.ServiceLoader} and invoke their lifecycle callbacks.
     */
    public static void discoverPlugins() {
        // Both target directories are created before any plugin runs, so installers have a place
        // to write; mkdirs just returns false when they already exist.
        File gameDir = Minecraft.getInstance().gameDirectory;
        File compatCfxDir = new File(gameDir, "config/controlflex/compat/mods");
        File guideCfxDir = new File(gameDir, "config/controlflex/guides/mods");
        compatCfxDir.mkdirs();
        guideCfxDir.mkdirs();

        // Uses the class loader that loaded the plugin interface, so only providers visible to
        // that loader are found.
        ClassLoader cl = IControlFlexPlugin.class.getClassLoader();
        ServiceLoader<IControlFlexPlugin> loader =
            ServiceLoader.load(IControlFlexPlugin.class, cl);

        // A fresh list on each call replaces any earlier discovery result.
        discoveredPlugins = new ArrayList<>();
        // Keep the action registration window open while plugins run
        // onRegisterActions.
        RegisteredActionRegistry.getInstance().openRegistration();
        // ServiceLoader instantiates each provider lazily as the loop advances, so one plugin's
        // construction and callbacks finish before the next plugin is created.
        for (IControlFlexPlugin plugin : loader) {
            // Callback order per plugin is compat configs, guide assets, camera consumer, actions,
            // then onControlFlexReady. A plugin joins discoveredPlugins only if all of them
            // return, so one that throws gets no connection callbacks.
            try {
                ControlFlexLogger.logInfo("[ControlFlexApi] Discovered plugin: " + plugin.getModId());

                // Per-plugin installers for compat configs and guide assets
                CompatAssetInstaller compatInstaller =
                    new CompatAssetInstaller(plugin.getClass(), compatCfxDir, "mods/compat");
                CompatAssetInstaller guideInstaller =
                    new CompatAssetInstaller(plugin.getClass(), guideCfxDir, "mods/guides");

                plugin.onInstallCompatConfigs(compatInstaller);
                plugin.onInstallGuideAssets(guideInstaller);

                ICameraLookConsumer cameraConsumer = plugin.cameraLookConsumer();
                // A plugin may return null here to supply no camera consumer.
                if (cameraConsumer != null) {
                    try {
                        // A failure here is caught separately, so the plugin still goes on to
                        // register actions and receive onControlFlexReady.
                        CameraLookConsumerRegistry.register(cameraConsumer);
                        ControlFlexLogger.logInfo("[ControlFlexApi] CameraLookConsumer registered by: " + plugin.getModId());
                    } catch (Exception e) {
                        ControlFlexLogger.logWarning("[ControlFlexApi] CameraLookConsumer registration failed for: " + plugin.getModId() + " (" + e + ")");
                    }
                }

                // Each plugin gets its own registrar, so its actions are filed under its mod id.
                plugin.onRegisterActions(new ActionRegistrarImpl(plugin));
                plugin.onControlFlexReady();
                discoveredPlugins.add(plugin);
            } catch (Exception e) {
                // Logs the failure and moves on; the remaining plugins are still processed.
                LOGGER.error("[ControlFlexApi] Plugin init failed: {}", plugin.getModId(), e);
            }
        }
        // Closed once every plugin has been processed, whether or not any of them failed.
        RegisteredActionRegistry.getInstance().closeRegistration();
    }

    /**
     * Registrar scoped to a plugin, so actions are registered in
     * {@link RegisteredActionRegistry} under the plugin's own mod id.
     */
    private static final class ActionRegistrarImpl implements IActionRegistrar {
        /**
         * The plugin that owns this registrar; its mod id is read again on each register call.
         */
        private final IControlFlexPlugin plugin;

        private ActionRegistrarImpl(IControlFlexPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public IControlFlexAction register(ActionRegistration registration) {
            // Passes both the mod id and the plugin instance, tying each registered action to its
            // owner.
            return RegisteredActionRegistry.getInstance()
                .register(registration, plugin.getModId(), plugin);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Connection change notification
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Notify all discovered plugins of a controller connection state change.
     * Does nothing if not initialized or no plugins were discovered.
     *
     * @param connected the new connection state
     */
    public static void onConnectionChanged(boolean connected) {
        // Returns early until both initialize and discoverPlugins have run, and after the list has
        // been dropped below.
        if (!initialized || discoveredPlugins == null) return;

        // Drop the plugins once the API reports itself unavailable
        if (!ControlFlexApi.isAvailable()) {
            // Dropping the list makes every later call return at the first check until
            // discoverPlugins runs again.
            discoveredPlugins = null;
            return;
        }

        for (IControlFlexPlugin plugin : discoveredPlugins) {
            try {
                // Each plugin is isolated: an exception from one is logged, and the rest still
                // receive the new state.
                plugin.onControllerConnectionChanged(connected);
            } catch (Exception e) {
                LOGGER.error("[ControlFlexApi] Plugin callback failed: {}", plugin.getModId(), e);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Internal: IActionStateProvider
    // ══════════════════════════════════════════════════════════════════════════

    private static final class ActionStateProviderImpl implements IActionStateProvider {
        private final BindingMapper bindingMapper;

        ActionStateProviderImpl(BindingMapper bindingMapper) {
            this.bindingMapper = bindingMapper;
        }

        @Override
        public boolean isGameActionActive(String actionId) {
            // The tracker is fetched on every call. While it is null, both queries report inactive
            // and both set getters return empty sets.
            ActionStateTracker tracker = bindingMapper.getActionStateTracker();
            return tracker != null && tracker.isGameActionActive(actionId);
        }

        @Override
        public boolean isGuiActionActive(String actionId) {
            ActionStateTracker tracker = bindingMapper.getActionStateTracker();
            return tracker != null && tracker.isGuiActionActive(actionId);
        }

        @Override
        public Set<String> getActiveGameActions() {
            ActionStateTracker tracker = bindingMapper.getActionStateTracker();
            // Collections.unmodifiableSet wraps the tracker's set without copying, so callers see
            // later changes but cannot modify it.
            return tracker != null ? Collections.unmodifiableSet(tracker.getActiveGameActions()) : Collections.emptySet();
        }

        @Override
        public Set<String> getActiveGuiActions() {
            ActionStateTracker tracker = bindingMapper.getActionStateTracker();
            return tracker != null ? Collections.unmodifiableSet(tracker.getActiveGuiActions()) : Collections.emptySet();
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Internal: IInputProvider
    // ══════════════════════════════════════════════════════════════════════════

    private static final class InputProviderImpl implements IInputProvider {
        private final InputPoller inputPoller;

        /**
         * Both views wrap the ControllerState instance the poller returns at construction and keep
         * reading that same instance.
         */
        private final ControllerStateView stateView;
        private final ControllerCapabilitiesView capabilitiesView;

        InputProviderImpl(InputPoller inputPoller) {
            this.inputPoller = inputPoller;
            this.stateView = new ControllerStateView(inputPoller.getControllerState());
            this.capabilitiesView = new ControllerCapabilitiesView(inputPoller.getControllerState());
        }

        @Override
        public boolean isConnected() {
            return inputPoller.getControllerState().isConnected;
        }

        @Override
        public boolean isAnalogMovementEnabled() {
            return ControlFlex.isAnalogMovementEnabled();
        }

        @Override
        public IControllerState getControllerState() {
            // A disconnected controller yields null rather than a view, so callers must handle
            // null.
            if (!inputPoller.getControllerState().isConnected) {
                return null;
            }
            return stateView;
        }

        @Override
        public String getGamepadName() {
            // Read straight from the controller state on each call, including while disconnected.
            return inputPoller.getControllerState().controllerName;
        }

        @Override
        public int getGamepadIndex() {
            return inputPoller.getControllerState().controllerIndex;
        }

        @Override
        public IControllerCapabilities getCapabilities() {
            // Follows the same null rule as getControllerState.
            if (!inputPoller.getControllerState().isConnected) {
                return null;
            }
            return capabilitiesView;
        }
    }
}
