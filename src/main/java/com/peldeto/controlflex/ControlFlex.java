/*
 * Static hub for the client side of the mod, holding every long-lived component in static fields
 * that other code reads through the getters. init only registers screen, damage, tick, HUD and
 * render callbacks with the platform services, and hands the real construction to the early-init
 * and key-mappings-ready hooks. initializeClient loads config and cache stores, then builds the
 * controller pipeline (gamepad selector, binding registry, poller, mapper, movement policy, camera
 * and cursor handling) only when SDL3 starts. The callbacks null-check those fields because they
 * can fire before construction or after SDL3 failed. onKeyMappingsReady finishes camera-mode setup
 * and mod-compat layers, and onClientStopping flushes history and shuts SDL3 down.
 */
package com.peldeto.controlflex;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.binding.BackButtonKeyPolicy;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.CustomKeyMappings;
import com.peldeto.controlflex.binding.CustomKeyPoller;
import com.peldeto.controlflex.binding.StateAdaptationService;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.compat.ControlFlexApiAdapter;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.ScreenHistory;
import com.peldeto.controlflex.compat.ScreenHistoryStore;
import com.peldeto.controlflex.compat.StateConflictStore;
import com.peldeto.controlflex.compat.StateTargetHistory;
import com.peldeto.controlflex.compat.StateTargetHistoryStore;
import com.peldeto.controlflex.config.AnalogServerWhitelist;
import com.peldeto.controlflex.config.BackButtonConfig;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.ControlsScreenInjector;
import com.peldeto.controlflex.gui.radial.RadialIconRegistry;
import com.peldeto.controlflex.gui.radial.RadialMenuManager;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuOverlay;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuSession;
import com.peldeto.controlflex.gui.support.SupportLinks;
import com.peldeto.controlflex.gui.tip.LayerSwitchTipRenderer;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.input.CameraMode;
import com.peldeto.controlflex.input.ConnectionPolicyCache;
import com.peldeto.controlflex.input.ConnectionPolicyProvider;
import com.peldeto.controlflex.input.ControllerMovementInput;
import com.peldeto.controlflex.input.CursorController;
import com.peldeto.controlflex.input.CursorRenderer;
import com.peldeto.controlflex.input.DeadzoneConfig;
import com.peldeto.controlflex.input.InputPoller;
import com.peldeto.controlflex.input.InterpolationCurve;
import com.peldeto.controlflex.input.MouseStickHandler;
import com.peldeto.controlflex.input.MovementPolicy;
import com.peldeto.controlflex.input.MovementPolicyResolver;
import com.peldeto.controlflex.input.PlayerInputManager;
import com.peldeto.controlflex.input.RumbleManager;
import com.peldeto.controlflex.input.ShiftLayerManager;
import com.peldeto.controlflex.input.StickInterpolator;
import com.peldeto.controlflex.input.selection.GamepadRegistry;
import com.peldeto.controlflex.input.selection.GamepadSelectionConfig;
import com.peldeto.controlflex.input.selection.GamepadSelector;
import com.peldeto.controlflex.keyboard.ChatBinds;
import com.peldeto.controlflex.keyboard.ChatHistoryStore;
import com.peldeto.controlflex.keyboard.KeyboardBindings;
import com.peldeto.controlflex.keyboard.KeyboardLayer;
import com.peldeto.controlflex.keyboard.KeyboardSettings;
import com.peldeto.controlflex.keyboard.KeyboardStyle;
import com.peldeto.controlflex.keyboard.KeyboardStyleFile;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardConfig;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardGate;
import com.peldeto.controlflex.keyboard.OskTypeEvents;
import com.peldeto.controlflex.keyboard.QuickTextStore;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.services.IClientLifecycle;
import com.peldeto.controlflex.repo.RepoService;
import com.peldeto.controlflex.sdl.SDL3Manager;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.gamepadjni.GamepadManager;
import com.mojang.realmsclient.RealmsMainScreen;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;

public class ControlFlex {

    public static final String MOD_ID = "controlflex";

    private static BindingRegistry bindingRegistry;
    private static TemplateManager templateManager;
    private static InputPoller inputPoller;
    private static BindingMapper bindingMapper;
    private static RumbleManager rumbleManager;
    private static ShiftLayerManager shiftLayerManager;
    private static MouseStickHandler mouseStickHandler;
    private static CursorRenderer cursorRenderer;
    private static StickInterpolator stickInterpolator;
    private static GamepadSelector gamepadSelector;
    private static ScreenHistoryStore screenHistoryStore;
    private static StateTargetHistory stateTargetHistory;
    private static StateTargetHistoryStore stateTargetHistoryStore;
    private static StateConflictStore stateConflictStore;
    private static StateAdaptationService stateAdaptationService;
    private static VirtualKbmManager virtualKbmManager;
    private static PlayerInputManager playerInputManager;
    private static AnalogServerWhitelist analogWhitelist;
    private static BackButtonConfig backButtonConfig;
    private static KeyboardSettings keyboardSettings;
    /**
     * Starts at the default so keyboard style lookups return a usable value even before
     * initializeClient has read style.json.
     */
    private static KeyboardStyle keyboardStyle = KeyboardStyle.DEFAULT;
    private static KeyboardBindings keyboardBindings;
    private static ChatBinds chatBinds;
    private static QuickTextStore quickText;
    /**
     * Built only inside the SDL3 success branch, so it stays null when controller support is
     * unavailable; invalidateMovementPolicyCache and the tick-start handler check for that.
     */
    private static ConnectionPolicyCache movementPolicyCache;

    /**
     * Set only after SDL3Manager.initialize succeeds; it gates the SDL3 shutdown on stop and all
     * deferred controller work in onKeyMappingsReady.
     */
    private static boolean sdl3Initialized = false;

    /**
     * Volatile so a tuning swapped on selection change is seen by readers on other threads; it
     * starts as a fresh default and every later write goes through the setter, so it is never
     * null.
     */
    private static volatile GamepadSelectionConfig.StickTuning currentStickTuning =
            new GamepadSelectionConfig.StickTuning();

    public static GamepadSelectionConfig.StickTuning getCurrentStickTuning() {
        return currentStickTuning;
    }

    public static void setCurrentStickTuning(GamepadSelectionConfig.StickTuning tuning) {
        // A null argument is replaced by a default tuning object, which keeps the non-null rule
        // for getCurrentStickTuning callers.
        currentStickTuning = (tuning != null) ? tuning : new GamepadSelectionConfig.StickTuning();
    }

    /**
     * Resolves the tuning for the currently selected pad from the selector's config: with no
     * selector it leaves the current value untouched, and with no selected uid or no stored tuning
     * it falls back to a default object.
     */
    private static void loadCurrentStickTuning() {
        if (gamepadSelector == null) return;
        String uid = gamepadSelector.getCurrentUid();
        GamepadSelectionConfig.StickTuning t = (uid == null)
                ? null
                : gamepadSelector.getConfig().getStickTuning(uid);
        setCurrentStickTuning(t != null ? t : new GamepadSelectionConfig.StickTuning());
    }

    /**
     * Must run before the early-init hook fires, because initializeClient relies on rumbleManager
     * created here and the listeners registered here are what later drive every tick and frame.
     */
    public static void init() {
        ControlFlexLogger.logInfo("ControlFlex client init via Services...");

        // Routes on-screen keyboard typing through the platform input service.
        KeyboardLayer.setTypeEvents(OskTypeEvents.of(Services.INPUT));

        ControlsScreenInjector injector = new ControlsScreenInjector();
        Services.SCREEN.registerScreenInitListener(injector);
        ControlFlexLogger.logInfo("ControlsScreenInjector registered via Services.SCREEN");

        // Both post-render hooks draw over any open screen; the click handler forwards screen
        // mouse clicks to the keyboard layer so the on-screen keyboard can react to them.
        Services.SCREEN.registerPostScreenRender(ScreenMenuOverlay::render);
        Services.SCREEN.registerPostScreenRender((screen, g, mouseX, mouseY, tickDelta) -> KeyboardLayer.onScreenRendered(g));
        Services.SCREEN.registerScreenMouseClickHandler((screen, mouseX, mouseY, button) -> KeyboardLayer.mouseClicked(mouseX, mouseY, button));

        rumbleManager = new RumbleManager();
        shiftLayerManager = new ShiftLayerManager();

        // The method reference captures the rumbleManager instance that exists right now, so the
        // damage listener keeps using this object even if the field were later reassigned.
        Services.PLAYER.registerLivingDamageListener(rumbleManager::onPlayerDamage);

        // Tick-start work syncs player input, then the movement policy cache, then the poller and
        // mapper; every SDL3-built component is null-checked because ticks begin before
        // initializeClient and continue when SDL3 failed.
        Services.LIFECYCLE.registerClientTick(phase -> {
            if (phase == IClientLifecycle.ClientTickPhase.START) {
                if (playerInputManager != null) {
                    playerInputManager.syncOnTickStart();
                }
                if (movementPolicyCache != null) {
                    movementPolicyCache.onClientTickStart();
                }
                if (inputPoller != null) {
                    inputPoller.onClientTickStart();
                }
                if (bindingMapper != null) {
                    bindingMapper.onClientTickStart();
                }
            }
            // Tick-end work polls the controller first, then feeds its fresh state to the shift
            // layer and runs the mapper, so layer changes and bindings act on this tick's input
            // rather than the previous one.
            if (phase == IClientLifecycle.ClientTickPhase.END) {
                CustomKeyPoller.tick();
                KeyboardLayer.tick();
                if (inputPoller != null) {
                    inputPoller.onClientTick();
                    if (shiftLayerManager != null) {
                        shiftLayerManager.update(inputPoller.getControllerState());
                    }
                }
                if (bindingMapper != null) {
                    bindingMapper.onClientTick();
                }
                RadialMenuManager.getInstance().tick();
                GuideManager.getInstance().tick();
                if (screenHistoryStore != null) {
                    screenHistoryStore.tick();
                }
                if (stateTargetHistoryStore != null) {
                    stateTargetHistoryStore.tick();
                }
                // Rumble output is advanced before its health monitor runs, both only once the
                // manager exists.
                if (rumbleManager != null) {
                    rumbleManager.update();
                }
                if (rumbleManager != null) {
                    rumbleManager.tickHealthMonitor();
                }
                SupportLinks.tick();
            }
        });

        com.peldeto.controlflex.debug.MixinSmokeProbe.registerIfRequested();

        // Shutdown callback flushes pending history writes and releases SDL3.
        Services.LIFECYCLE.registerClientStopping(ControlFlex::onClientStopping);

        Services.LIFECYCLE.registerHudRender((guiGraphics, partialTick) ->
                GuideManager.getInstance().renderHud(guiGraphics, partialTick));

        // The software cursor is drawn on the HUD only while the mapper reports the overlay phase
        // and a renderer has been built.
        Services.LIFECYCLE.registerHudRender((guiGraphics, partialTick) -> {
            if (isOverlayPhaseActive()) {
                CursorRenderer renderer = getCursorRenderer();
                if (renderer != null) {
                    renderer.renderOverlay(guiGraphics);
                }
            }
        });

        Services.LIFECYCLE.registerHudRender((guiGraphics, partialTick) ->
                LayerSwitchTipRenderer.renderHud(guiGraphics));

        // Camera and cursor updates run at the start of every rendered frame rather than per tick,
        // so stick motion is applied with sub-tick timing.
        Services.LIFECYCLE.registerRenderTick(phase -> {
            if (phase == IClientLifecycle.RenderTickPhase.START) {
                applyCamera();
                applyCursor();
            }
        });

        // The heavy setup is deferred to the platform's early-init point and the key-mapping hook
        // rather than done here.
        Services.LIFECYCLE.onEarlyInit(ControlFlex::initializeClient);

        Services.LIFECYCLE.onKeyMappingsReady(ControlFlex::onKeyMappingsReady);

        ControlFlexLogger.logInfo("ControlFlex client init complete");
    }

    /**
     * Builds config stores first and controller components second; the order matters because later
     * steps read templateManager and the keyboard settings created earlier in this method.
     */
    private static void initializeClient() {
        ControlFlexLogger.logInfo("Initializing ControlFlex SDL3 components...");

        // Migration runs before any of the config and cache files below are opened; any Throwable
        // is only logged as a warning so a failed migration never stops the rest of
        // initialization.
        try {
            com.peldeto.controlflex.migrate.MigrationGate.getInstance().run(
                    new com.peldeto.controlflex.migrate.MigrationContext(
                            net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath(),
                            com.peldeto.controlflex.platform.Services.PLATFORM::isModLoaded,
                            com.peldeto.controlflex.platform.Services.PLATFORM.getLoaderName()),
                    new com.peldeto.controlflex.migrate.MigrationReport());
        } catch (Throwable t) {
            com.peldeto.controlflex.util.ControlFlexLogger.logWarning("[Migration] Gate failed: " + t.getMessage());
        }

        // Creates and initializes the template manager only if none exists yet, keeping any
        // instance already present.
        if (templateManager == null) {
            templateManager = new TemplateManager();
            templateManager.initialize();
        }

        // The back button config is loaded from its own file and then handed to the key policy
        // singleton, which must not be used before this init.
        File backButtonFile = new File(Minecraft.getInstance().gameDirectory, "config/controlflex/others/back_button_config.json");
        backButtonConfig = new BackButtonConfig(backButtonFile);
        backButtonConfig.load();
        BackButtonKeyPolicy.get().init(backButtonConfig);

        // Bug reporting is off unless the client config turns it on; the diagnostic log line is
        // written only after the flag is set.
        boolean bugReportingEnabled = templateManager.getClientConfigBoolean("bugReporting", false);
        ControlFlexLogger.setBugReportingEnabled(bugReportingEnabled);

        if (ControlFlexLogger.isBugReporting()) {
            ControlFlexLogger.logBugReport("Bug reporting enabled - diagnostic logs active");
        }

        // Rumble defaults to on; rumbleManager was created in init, so init must have run before
        // this hook.
        boolean rumbleEnabled = templateManager.getClientConfigBoolean("rumbleEnabled", true);
        rumbleManager.setRumbleEnabled(rumbleEnabled);

        // All keyboard files live under the directory KeyboardSettings derives from the game
        // directory; each store is constructed and loaded immediately.
        Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
        Path keyboardDir = com.peldeto.controlflex.keyboard.KeyboardSettings.directory(gameDir);
        keyboardStyle = KeyboardStyleFile.load(keyboardDir.resolve("style.json"));
        keyboardBindings = new KeyboardBindings(keyboardDir.resolve("bindings.json"));
        keyboardBindings.load();
        chatBinds = new ChatBinds(keyboardDir.resolve("chat-binds.json"));
        chatBinds.load();
        quickText = new QuickTextStore(keyboardDir.resolve("quick-text.json"));
        quickText.load();
        // Legacy settings are migrated before the settings object is created and loaded, so the
        // load sees the migrated file.
        KeyboardSettings.migrateLegacySettings(gameDir);
        keyboardSettings = new KeyboardSettings(KeyboardSettings.settingsFile(gameDir));
        keyboardSettings.load();
        // A limit is adopted from the old client config only when no keyboard settings file exists
        // yet, using 10 if the value cannot be read; for example, chatHistoryLimit 25 with no
        // settings file makes the keyboard settings use 25.
        if (!keyboardSettings.present() && templateManager.hasClientConfigField("onScreenKeyboard", "chatHistoryLimit")) {
            keyboardSettings.adoptLimit(
                    templateManager.getClientConfigInt("onScreenKeyboard", "chatHistoryLimit", 10));
        }
        // The old field is removed whether or not it was adopted, and the change is flushed; this
        // must come after the adoption step above or the value would be lost before it was read.
        if (templateManager.hasClientConfigField("onScreenKeyboard", "chatHistoryLimit")) {
            templateManager.removeClientConfigField("onScreenKeyboard", "chatHistoryLimit");
            templateManager.flushClientConfigIfDirty();
        }
        // The history store is created after the limit is settled, so an adopted limit such as 25
        // is the one the store receives.
        KeyboardSettings.migrateLegacyHistory(gameDir);
        ChatHistoryStore.setActive(new ChatHistoryStore(
                KeyboardSettings.historyFile(gameDir), keyboardSettings.historyLimit()));
        // The gate gets both the on-screen keyboard switch and the controller switch from the
        // client config here, before any SDL3 components exist.
        OnScreenKeyboardGate oskGate = OnScreenKeyboardGate.get();
        oskGate.setEnabled(OnScreenKeyboardConfig.isEnabled(templateManager));
        oskGate.setControllerEnabled(templateManager.getClientConfigBoolean("controllerEnabled", true));

        // Screen history writes go to one daemon thread, so a pending write never keeps the JVM
        // alive; onClientStopping calls flushOnShutdown to persist what is left.
        Path cacheFile = new File(Minecraft.getInstance().gameDirectory, "config/controlflex/cache/window_history.json").toPath();
        screenHistoryStore = new ScreenHistoryStore(cacheFile, ScreenHistory.getInstance(),
                Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "ControlFlex-HistoryWriter");
                    t.setDaemon(true);
                    return t;
                }));
        screenHistoryStore.load();

        // Target history and its store share one StateTargetHistory instance, which is later also
        // handed to the binding mapper.
        Path stateHistoryFile = new File(Minecraft.getInstance().gameDirectory,
                "config/controlflex/cache/state_target_history.json").toPath();
        stateTargetHistory = new StateTargetHistory();
        stateTargetHistoryStore = new StateTargetHistoryStore(stateHistoryFile, stateTargetHistory);
        stateTargetHistoryStore.load();

        stateConflictStore = new StateConflictStore(new File(Minecraft.getInstance().gameDirectory,
                "config/controlflex/user_state_conflicts.json").toPath());
        stateConflictStore.load();

        // One adaptation service is shared by the binding registry and the binding mapper.
        stateAdaptationService = new StateAdaptationService();

        // Everything from here to the end of the branch exists only when SDL3 initializes; on
        // failure these fields stay null, the controller callbacks do nothing, and key bindings
        // keep working.
        SDL3Manager sdl3Manager = SDL3Manager.getInstance();
        if (sdl3Manager.initialize()) {
            sdl3Initialized = true;
            ControlFlexLogger.logInfo("SDL3 initialized successfully");
            sdl3Manager.startPollThread();

            GamepadRegistry gamepadRegistry = new GamepadRegistry();
            GamepadSelectionConfig gamepadConfig = new GamepadSelectionConfig();
            // The selector is initialized before it is registered as a gamepad listener, so events
            // reach an already set-up selector.
            gamepadSelector = new GamepadSelector(sdl3Manager, gamepadRegistry, gamepadConfig);
            gamepadSelector.initialize();
            GamepadManager.getInstance().addListener(gamepadSelector);

            File cfDir = new File(Minecraft.getInstance().gameDirectory, "config/controlflex");
            Path cfPath = cfDir.toPath();
            // The icons directory is set before the radial menu and the icon registry are
            // initialized so both read icons from the same place.
            RadialIconRegistry.setIconsDir(cfPath.resolve("radial_menu/icons"));
            RadialMenuManager.getInstance().init(cfPath);
            RadialIconRegistry.bootstrap();

            virtualKbmManager = new VirtualKbmManager();
            bindingRegistry = new BindingRegistry();
            bindingRegistry.setStateAdaptationService(stateAdaptationService);
            // A non-empty effective config for the current profile is loaded as JSON; an empty one
            // falls back to the registry's own loadBindings. Bindings are loaded again after
            // mod-compat layers are ready.
            JsonObject effectiveConfig = templateManager.loadEffectiveConfig(templateManager.getCurrentProfileName());
            if (effectiveConfig.size() > 0) {
                bindingRegistry.loadFromJson(effectiveConfig);
            } else {
                bindingRegistry.loadBindings();
            }
            // The guide and radial menu are set up from the registry after its bindings are
            // loaded.
            GuideManager.getInstance().init(cfPath, bindingRegistry, templateManager);
            GuideManager.getInstance().setGamepadSelector(gamepadSelector);
            RadialMenuManager.getInstance().syncAllModesFromBindings(bindingRegistry);
            // The poller's deadzone config must exist before calibration is applied to it, and the
            // stick tuning is loaded after calibration for the same selected pad.
            inputPoller = new InputPoller(bindingRegistry);
            inputPoller.setGamepadSelector(gamepadSelector);
            gamepadSelector.applyCalibrationForCurrentUid(inputPoller.getDeadzoneConfig());
            loadCurrentStickTuning();
            // The mapper receives the same registry, poller and virtual keyboard/mouse manager,
            // plus all state stores created above.
            bindingMapper = new BindingMapper(bindingRegistry, inputPoller, virtualKbmManager);
            bindingMapper.setStateRuntime(stateAdaptationService, stateTargetHistory,
                    stateTargetHistoryStore, stateConflictStore);

            // The whitelist is loaded before the policy cache is built, because its matches method
            // is passed to the cache as the server check.
            analogWhitelist = new AnalogServerWhitelist(new File(Minecraft.getInstance().gameDirectory,
                    "config/controlflex/analog/server-whitelist.json"));
            analogWhitelist.load();
            // The connection view reads live client state on each call instead of taking a
            // snapshot, so the cache always judges the current player, connection and server; the
            // server name and address are null when no server data is present.
            movementPolicyCache = new ConnectionPolicyCache(
                    new ConnectionPolicyCache.ConnectionView() {
                        @Override public boolean playerNull() { return Minecraft.getInstance().player == null; }
                        @Override public boolean connectionNull() { return Minecraft.getInstance().getConnection() == null; }
                        @Override public boolean hasSingleplayerServer() { return Minecraft.getInstance().hasSingleplayerServer(); }
                        @Override public boolean isRealm() {
                            ServerData sd = Minecraft.getInstance().getCurrentServer();
                            return sd != null && sd.isRealm();
                        }
                        @Override public String serverName() {
                            ServerData sd = Minecraft.getInstance().getCurrentServer();
                            return sd == null ? null : sd.name;
                        }
                        @Override public String serverIp() {
                            ServerData sd = Minecraft.getInstance().getCurrentServer();
                            return sd == null ? null : sd.ip;
                        }
                        @Override public boolean atMenuScreen() {
                            // Title, multiplayer and Realms screens count as being at a menu.
                            Screen s = MCCompat.getScreen(Minecraft.getInstance());
                            return s instanceof TitleScreen || s instanceof JoinMultiplayerScreen
                                    || s instanceof RealmsMainScreen;
                        }
                    },
                    new ConnectionPolicyCache.PolicySettings() {
                        // Local play defaults to analog movement and remote play to keyboard-like
                        // movement; both are re-read from config on every call through
                        // readMovementPolicy.
                        @Override public MovementPolicy localPolicy() {
                            return readMovementPolicy("localPolicy", MovementPolicy.ANALOG);
                        }
                        @Override public MovementPolicy remotePolicy() {
                            return readMovementPolicy("remotePolicy", MovementPolicy.KEYBOARD_LIKE);
                        }
                    },
                    analogWhitelist::matches);
            // Movement input goes through a resolver whose only policy provider is the
            // connection-based cache, combined with the poller and the mapper's analog resolver.
            playerInputManager = new PlayerInputManager(
                    new ControllerMovementInput(inputPoller, bindingMapper.getAnalogResolver(),
                            new MovementPolicyResolver(
                                    List.of(new ConnectionPolicyProvider(movementPolicyCache)))));

            // The API adapter is given the mapper and poller only after both are fully wired.
            ControlFlexApiAdapter.initialize(bindingMapper, inputPoller);

            // Renderer and cursor config both use the mapper's cursor controller; the config is
            // loaded only when that controller exists.
            cursorRenderer = new CursorRenderer(bindingMapper.getCursorController());
            CursorController cc = bindingMapper.getCursorController();
            if (cc != null && templateManager != null) {
                cc.loadCursorConfig(templateManager);
            }
            // The interpolator is attached to the poller so applyCamera can later ask for
            // interpolated stick state.
            mouseStickHandler = new MouseStickHandler(inputPoller, bindingMapper.getAnalogResolver());
            stickInterpolator = new StickInterpolator();
            inputPoller.setStickInterpolator(stickInterpolator);

            String CAMERA_LOOK = "cameraLook";
            // Sensitivity defaults to 40 and invert-Y to false when the cameraLook section lacks
            // them.
            float camSensitivity = templateManager.getClientConfigFloat(CAMERA_LOOK, "sensitivity", 40f);
            boolean camInvertY = templateManager.getClientConfigBoolean(CAMERA_LOOK, "invertY", false);
            mouseStickHandler.setSensitivity(camSensitivity);
            // Write back only if the handler adjusted the configured value.
            if (mouseStickHandler.getSensitivity() != camSensitivity) {
                templateManager.saveClientConfigField(CAMERA_LOOK, "sensitivity",
                        mouseStickHandler.getSensitivity());
            }
            // Multiplier defaults to 1; as with sensitivity, if the handler keeps a value
            // different from the one requested, that stored value is written back so config and
            // runtime agree.
            float camMultiplier = templateManager.getClientConfigFloat(CAMERA_LOOK, "sensitivityMultiplier", 1f);
            mouseStickHandler.setMultiplier(camMultiplier);
            if (mouseStickHandler.getMultiplier() != camMultiplier) {
                templateManager.saveClientConfigField(CAMERA_LOOK, "sensitivityMultiplier",
                        mouseStickHandler.getMultiplier());
            }

            mouseStickHandler.setInvertY(camInvertY);

            // Curve names are matched to enum constants after upper-casing, so "smoothstep"
            // selects SMOOTHSTEP; a name with no matching constant logs a warning and falls back
            // to SMOOTHSTEP for the camera stick or STEP for the movement stick.
            String rightCurveName = templateManager.getClientConfigString(CAMERA_LOOK, "interpolationCurve", "smoothstep");
            String leftCurveName = templateManager.getClientConfigString("movement", "interpolationCurve", "step");
            try {
                stickInterpolator.setRightCurve(InterpolationCurve.valueOf(rightCurveName.toUpperCase()));
            } catch (IllegalArgumentException e) {
                ControlFlexLogger.logWarning("Unknown camera interpolation curve '" + rightCurveName + "', using SMOOTHSTEP");
                stickInterpolator.setRightCurve(InterpolationCurve.SMOOTHSTEP);
            }
            try {
                stickInterpolator.setLeftCurve(InterpolationCurve.valueOf(leftCurveName.toUpperCase()));
            } catch (IllegalArgumentException e) {
                ControlFlexLogger.logWarning("Unknown movement interpolation curve '" + leftCurveName + "', using STEP");
                stickInterpolator.setLeftCurve(InterpolationCurve.STEP);
            }

            // The handler's current smooth-camera override flag is written and the client config
            // is flushed only if something changed.
            templateManager.saveClientConfigField(CAMERA_LOOK, "smoothCameraOverridden",
                    mouseStickHandler.isSmoothCameraOverridden());
            templateManager.flushClientConfigIfDirty();

            // Controller enabled state defaults to true and is pushed to both the mapper and the
            // on-screen keyboard gate so the two agree.
            boolean controllerEnabled = templateManager.getClientConfigBoolean("controllerEnabled", true);
            bindingMapper.setControllerEnabled(controllerEnabled);
            OnScreenKeyboardGate.get().setControllerEnabled(controllerEnabled);

            rumbleManager.setGamepadSelector(gamepadSelector);

            // On a new pad selection the old controller state and mapper context are cleared
            // before listeners are notified; any calibration in progress is stopped before the new
            // pad's calibration and stick tuning are applied.
            gamepadSelector.setOnSelectionChanged(() -> {
                inputPoller.getControllerState().reset();
                bindingMapper.cleanupAfterContextSwitch();
                ControlFlexApiAdapter.onConnectionChanged(gamepadSelector.hasSelection());
                GuideManager.getInstance().onGamepadSelectionChanged();
                DeadzoneConfig dc = inputPoller.getDeadzoneConfig();
                if (dc.isCalibrating()) {
                    dc.setCalibratingFalse();
                }
                gamepadSelector.applyCalibrationForCurrentUid(dc);
                loadCurrentStickTuning();
            });
            // A registry change only asks the guide for its current glyph skin; the returned value
            // is discarded.
            gamepadSelector.setOnRegistryChanged(() -> {

                GuideManager.getInstance().getCurrentGlyphSkin();
            });

            ControlFlexLogger.logInfo("SDL3-dependent components initialized");
        } else {
            ControlFlexLogger.logWarning("SDL3 initialization failed - controller input disabled, but key bindings still work");
        }
    }

    /**
     * Each history store is flushed only if it was created, and SDL3 is shut down only if it was
     * initialized.
     */
    private static void onClientStopping() {
        if (screenHistoryStore != null) {
            screenHistoryStore.flushOnShutdown();
        }
        if (stateTargetHistoryStore != null) {
            stateTargetHistoryStore.flushOnShutdown();
        }
        if (sdl3Initialized) {
            SDL3Manager.getInstance().shutdown();
        }
    }

    /**
     * Custom key mappings are registered whether or not SDL3 started; the camera sync below also
     * needs the handler built in the SDL3 branch.
     */
    private static void onKeyMappingsReady() {
        CustomKeyMappings.registerAll();

        if (sdl3Initialized && mouseStickHandler != null) {
            String CAMERA_LOOK = "cameraLook";
            // Camera mode comes from the cameraMode string if present (unknown strings fall back
            // to SIMULATE), else from the legacy simulateMouse flag, else SIMULATE; for example,
            // no cameraMode and simulateMouse=false gives PLAYER_DIRECT.
            String camModeCfg = templateManager.getClientConfigString(CAMERA_LOOK, "cameraMode", null);
            CameraMode camMode;
            if (camModeCfg != null) {
                camMode = CameraMode.byCfg(
                        camModeCfg, CameraMode.SIMULATE);
            } else if (templateManager.hasClientConfigField(CAMERA_LOOK, "simulateMouse")) {
                boolean simulateMouse = templateManager.getClientConfigBoolean(CAMERA_LOOK, "simulateMouse", false);
                camMode = simulateMouse ? CameraMode.SIMULATE
                        : CameraMode.PLAYER_DIRECT;
            } else {
                camMode = CameraMode.SIMULATE;
            }
            boolean camOverriddenLastSession = templateManager.getClientConfigBoolean(
                    CAMERA_LOOK, "smoothCameraOverridden", false);
            // When a non-simulate mode starts while the stored override flag is true, vanilla
            // smoothCamera is switched back on and the flag is cleared before the handler applies
            // the mode.
            if (camMode != CameraMode.SIMULATE && camOverriddenLastSession) {
                Options mcOpts = Minecraft.getInstance().options;
                if (!mcOpts.smoothCamera) {
                    mcOpts.smoothCamera = true;
                }
                templateManager.saveClientConfigField(CAMERA_LOOK, "smoothCameraOverridden", false);
                ControlFlexLogger.logInfo("[MouseStickHandler] startup sync: cross-session restore smoothCamera=true");
            }
            mouseStickHandler.setCameraMode(camMode);
            // After setCameraMode the flag is saved again from the handler, so config reflects the
            // override state the new mode produced.
            templateManager.saveClientConfigField(CAMERA_LOOK, "smoothCameraOverridden",
                    mouseStickHandler.isSmoothCameraOverridden());
            ControlFlexLogger.logInfo("[MouseStickHandler] startup sync: cameraMode={} overridden={}",
                    camMode, mouseStickHandler.isSmoothCameraOverridden());
        }

        // Mod-compat setup, plugin discovery and the remaining guide and compat layers need the
        // SDL3 components, so they are skipped entirely without SDL3.
        if (!sdl3Initialized) return;
        ControlFlexLogger.logInfo("[ModCompat] Deferred ModCompatManager initialization...");
        ModCompatManager.getInstance().initialize();
        ControlFlexLogger.logInfo("[ModCompat] Early init complete: " +
                ModCompatManager.getInstance().getDynamicActionCount() + " dynamic actions registered");
        ControlFlexApiAdapter.discoverPlugins();
        ModCompatManager.getInstance().loadRemainingLayers();
        GuideManager.getInstance().loadRemainingLayers();

        // Bindings are reloaded after all layers are in place; unlike initializeClient, an empty
        // effective config leaves the current registry contents untouched, and dynamic actions are
        // then ensured in the registry.
        JsonObject effectiveConfig = templateManager.loadEffectiveConfig(templateManager.getCurrentProfileName());
        if (effectiveConfig.size() > 0) {
            bindingRegistry.loadFromJson(effectiveConfig);
        }
        ModCompatManager.getInstance().ensureDynamicActionsInRegistry(bindingRegistry);
        ControlFlexLogger.logInfo("[ModCompat] All layers loaded: " +
                ModCompatManager.getInstance().getDynamicActionCount() + " dynamic actions");

        // The repo service starts last, after bindings and compat layers are final.
        RepoService.init();
    }

    public static boolean isSDL3Initialized() {
        return sdl3Initialized;
    }

    public static BindingRegistry getBindingRegistry() {
        return bindingRegistry;
    }

    public static TemplateManager getTemplateManager() {
        return templateManager;
    }

    public static InputPoller getInputPoller() {
        return inputPoller;
    }

    public static RumbleManager getRumbleManager() {
        return rumbleManager;
    }

    public static ShiftLayerManager getShiftLayerManager() {
        return shiftLayerManager;
    }

    public static MouseStickHandler getMouseStickHandler() {
        return mouseStickHandler;
    }

    public static StickInterpolator getStickInterpolator() {
        return stickInterpolator;
    }

    public static StateTargetHistory getStateTargetHistory() {
        return stateTargetHistory;
    }

    public static StateTargetHistoryStore getStateTargetHistoryStore() {
        return stateTargetHistoryStore;
    }

    public static StateConflictStore getStateConflictStore() {
        return stateConflictStore;
    }

    public static StateAdaptationService getStateAdaptationService() {
        return stateAdaptationService;
    }

    public static BindingMapper getBindingMapper() {
        return bindingMapper;
    }

    /**
     * Reports analog movement as enabled when no template manager exists yet; otherwise reads
     * movement.analogEnabled, defaulting to true.
     */
    public static boolean isAnalogMovementEnabled() {
        TemplateManager tm = templateManager;
        return tm == null
                || tm.getClientConfigBoolean("movement", "analogEnabled", true);
    }

    /**
     * Drive policy defaults to keyboard-like and ride policy to analog when config lacks or cannot
     * parse them.
     */
    public static MovementPolicy getDrivePolicy() {
        return readMovementPolicy("drivePolicy", MovementPolicy.KEYBOARD_LIKE);
    }

    public static MovementPolicy getRidePolicy() {
        return readMovementPolicy("ridePolicy", MovementPolicy.ANALOG);
    }

    public static AnalogServerWhitelist getAnalogWhitelist() {
        return analogWhitelist;
    }

    public static BackButtonConfig getBackButtonConfig() {
        return backButtonConfig;
    }

    public static KeyboardSettings getKeyboardSettings() {
        return keyboardSettings;
    }

    /**
     * Returns the default style if the field is null, as a guard alongside the null-safe setter
     * below.
     */
    public static KeyboardStyle getKeyboardStyle() {
        return keyboardStyle == null ? KeyboardStyle.DEFAULT : keyboardStyle;
    }

    public static void setKeyboardStyle(KeyboardStyle style) {
        keyboardStyle = (style == null) ? KeyboardStyle.DEFAULT : style;
    }

    public static float getKeyboardScale() {
        return OnScreenKeyboardConfig.keyboardScale(getTemplateManager());
    }

    /**
     * Chat keyboard scale uses the keyboard settings' override of the global scale when settings
     * are loaded, and the global scale alone before that.
     */
    public static float getChatKeyboardScale() {
        float global = getKeyboardScale();
        KeyboardSettings settings = keyboardSettings;
        return settings == null ? global : settings.effectiveKeyboardScale(global);
    }

    /**
     * Same rule as the chat scale: the settings may override the global style, else the global
     * style is used.
     */
    public static KeyboardStyle getChatKeyboardStyle() {
        KeyboardStyle global = getKeyboardStyle();
        KeyboardSettings settings = keyboardSettings;
        return settings == null ? global : settings.effectiveKeyboardStyle(global);
    }

    public static KeyboardBindings getKeyboardBindings() {
        return keyboardBindings;
    }

    public static ChatBinds getChatBinds() {
        return chatBinds;
    }

    public static QuickTextStore getQuickText() {
        return quickText;
    }

    /**
     * False when no player input manager exists, including when SDL3 failed.
     */
    public static boolean isKnownThirdPartyWrapperDetected() {
        return playerInputManager != null && playerInputManager.isKnownThirdPartyWrapperDetected();
    }

    public static ConnectionPolicyCache getMovementPolicyCache() {
        return movementPolicyCache;
    }

    /**
     * A no-op when the cache was never built.
     */
    public static void invalidateMovementPolicyCache() {
        if (movementPolicyCache != null) {
            movementPolicyCache.invalidate();
        }
    }

    /**
     * Reads the named key under the movement section with the fallback's name as default and
     * parses it, returning the fallback for unparseable text; for example, a missing remotePolicy
     * yields the string KEYBOARD_LIKE, which parses back to that policy.
     */
    private static MovementPolicy readMovementPolicy(
            String key, MovementPolicy fallback) {
        TemplateManager tm = templateManager;
        if (tm == null) return fallback;
        return MovementPolicy.parseOr(
                tm.getClientConfigString("movement", key, fallback.name()), fallback);
    }

    /**
     * True when no mapper exists, so controller-gated features are not reported as disabled before
     * initialization or without SDL3.
     */
    public static boolean isControllerEnabled() {
        BindingMapper mapper = bindingMapper;
        return mapper == null || mapper.isControllerEnabled();
    }

    /**
     * Analog movement is on only when both the movement setting and the controller switch are on.
     */
    public static boolean isAnalogChannelEnabled() {
        return isAnalogMovementEnabled() && isControllerEnabled();
    }

    public static VirtualKbmManager getVirtualKbmManager() {
        return virtualKbmManager;
    }

    /**
     * False without a mapper, which also keeps the cursor overlay hidden.
     */
    public static boolean isOverlayPhaseActive() {
        return bindingMapper != null && bindingMapper.isOverlayPhaseActive();
    }

    /**
     * Uses the partial tick so the poller's interpolated stick state is applied before the camera
     * reads it; calling these in the other order would turn the camera from stale stick values.
     */
    public static void applyCamera() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (inputPoller != null) {
            inputPoller.applyInterpolatedState(partialTick);
        }
        if (mouseStickHandler != null) {
            mouseStickHandler.applyCamera();
        }
    }

    /**
     * The cursor is moved only when a controller exists, it has been initialized, and no screen
     * menu session is open.
     */
    public static void applyCursor() {
        CursorController cc = getCursorController();
        if (cc == null) return;

        if (!cc.isCursorInitialized()) return;

        if (ScreenMenuSession.isOpen()) return;

        // Ticks to seconds (one tick is 0.05 s).
        float deltaSec = net.minecraft.client.Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaTicks() * 0.05f;
        // The elapsed time passed here scales with frame timing; for example, 0.4 ticks since the
        // last frame gives 0.02 seconds.
        cc.applyCursorPosition(deltaSec);
    }

    /**
     * Null whenever the mapper has not been built, such as before initialization or when SDL3
     * failed.
     */
    public static CursorController getCursorController() {
        return bindingMapper != null ? bindingMapper.getCursorController() : null;
    }

    public static CursorRenderer getCursorRenderer() {
        return cursorRenderer;
    }

    public static GamepadSelector getGamepadSelector() {
        return gamepadSelector;
    }
}
