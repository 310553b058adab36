/*
 * Singleton that drives guide display on the client. init reads the guide config section and loads
 * the default guide layer. It also builds the shown-memory, the HUD renderer and two triggers, and
 * wires each trigger back to this class as a callback. Each tick either advances the slide on
 * screen or starts the next queued slide, and the triggers only run while the HUD stays idle.
 * Triggered guides are flattened into single-entry slides and queued. A guide is recorded as shown
 * once its last queued slide finishes. The class also resolves the controller glyph skin,
 * publishes it through GuideGlyphSkinAccess and stores the last automatically resolved skin.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.screen.GuideListScreen;
import com.peldeto.controlflex.guide.font.ClientGlyphResources;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSkin;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSkinAccess;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSkinResolver;
import com.peldeto.controlflex.input.selection.GamepadSelectionConfig;
import com.peldeto.controlflex.input.selection.GamepadSelector;
import com.peldeto.controlflex.sdl.SDL3Manager;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

public final class GuideManager implements GuideGlyphSettings {

    private static final GuideManager INSTANCE = new GuideManager();

    private static final int QUEUE_GAP_TICKS = 0;
    private static final String GUIDE_SECTION = "guide";

    private boolean initialized = false;
    private boolean enabled = true;
    private boolean showOnHud = true;
    private int defaultDurationSeconds = 10;
    private String hudPosition = "bottom_center";

    private GuideRegistry registry;
    private ShownMemory shownMemory;
    private GuideHudRenderer hudRenderer;
    private ItemTriggerDetector itemDetector;
    private FirstJoinTrigger firstJoinTrigger;
    private BindingRegistry bindingRegistry;

    /**
     * Slides waiting to be shown, in order. Only one slide is handed to the renderer at a time.
     */
    private final Deque<GuideHudSlide> slideQueue = new ArrayDeque<>();
    /**
     * Number of queued or showing slides per guide full id. A guide is marked shown only when its
     * count drops to zero.
     */
    private final Map<String, Integer> pendingSlidesByGuideFullId = new HashMap<>();
    private int gapTicksRemaining;

    /**
     * True from scheduling the first-join guides until every registered first-join guide is shown.
     * While true, item-triggered guides are ignored and the queue cannot be cleared.
     */
    private boolean firstJoinInProgress;
    private int firstJoinDelaySeconds = 2;
    private String glyphStyle = "auto";
    private boolean glyphAnimation = false;
    private boolean showButtonNames = false;
    private float hudBackgroundOpacity = 0.6f;
    private final GuideGlyphSkinResolver skinResolver = new GuideGlyphSkinResolver();
    private GamepadSelector gamepadSelector;
    private Path guidesDir;

    private GuideManager() {}

    public static GuideManager getInstance() { return INSTANCE; }

    /**
     * Must run before tick, renderHud and openGuideScreen do anything, because each of them
     * returns early until initialized is set.
     */
    public void init(Path configDir, BindingRegistry bindingRegistry, TemplateManager templateManager) {
        this.bindingRegistry = bindingRegistry;

        this.enabled = templateManager.getClientConfigBoolean(GUIDE_SECTION, "enabled", true);
        this.defaultDurationSeconds = templateManager.getClientConfigInt(GUIDE_SECTION, "default_duration", 5);
        this.showOnHud = templateManager.getClientConfigBoolean(GUIDE_SECTION, "show_on_hud", true);
        this.hudPosition = templateManager.getClientConfigString(GUIDE_SECTION, "hud_position", "top_center");
        this.firstJoinDelaySeconds = templateManager.getClientConfigInt(GUIDE_SECTION, "first_join_delay", 2);
        this.glyphStyle = templateManager.getClientConfigString(GUIDE_SECTION, "glyph_style", "auto");
        this.glyphAnimation = templateManager.getClientConfigBoolean(GUIDE_SECTION, "glyph_animation", true);
        this.showButtonNames = templateManager.getClientConfigBoolean(GUIDE_SECTION, "show_button_names", false);
        this.hudBackgroundOpacity = templateManager.getClientConfigFloat(GUIDE_SECTION, "hud_background_opacity", 0.6f);

        this.registry = new GuideRegistry();
        this.guidesDir = configDir.resolve("guides");
        // The true flag loads only the default layer; loadRemainingLayers passes false to load the
        // rest afterwards, and reloadGuides does both.
        this.registry.loadFromLayeredDirs(guidesDir, true);

        this.shownMemory = new ShownMemory(templateManager);
        this.shownMemory.load();

        this.hudRenderer = new GuideHudRenderer(bindingRegistry);
        this.hudRenderer.setGlyphSettings(this);
        this.hudRenderer.setHudPosition(this.hudPosition);

        // The item detector gets two callbacks: one to queue the guides it finds and one to drop
        // pending slides.
        this.itemDetector = new ItemTriggerDetector(
            this.registry,
            this.shownMemory,
            this::enqueueGuides,
            this::clearPendingQueue
        );

        // The delay is converted from seconds to game ticks at 20 ticks per second, so 2 seconds
        // becomes 40 ticks.
        this.firstJoinTrigger = new FirstJoinTrigger(
            this.registry,
            this.shownMemory,
            this::scheduleFirstJoinGuides,
            this.firstJoinDelaySeconds * 20
        );

        this.initialized = true;
        ControlFlexLogger.logInfo("[Guide] Initialized with " + registry.getCategories().size()
            + " categories, " + registry.getFirstJoinGuides().size() + " first-join guide(s)");
    }

    public boolean isInitialized() { return initialized; }

    public GuideRegistry getRegistry() { return registry; }

    public BindingRegistry getBindingRegistry() { return bindingRegistry; }

    public void setGamepadSelector(GamepadSelector gamepadSelector) {
        this.gamepadSelector = gamepadSelector;
        // The skin cache is cleared so that resolution uses the new selector. getCurrentGlyphSkin
        // then publishes the new skin immediately; its return value is not needed.
        this.skinResolver.invalidateCache();
        updateGamepadConnectedCheck();
        getCurrentGlyphSkin();
    }

    private void updateGamepadConnectedCheck() {
        if (firstJoinTrigger != null) {
            // The lambda reads the field each time it is called, so later selector changes are
            // seen. The method does nothing before init has created the trigger.
            firstJoinTrigger.setGamepadConnectedCheck(() ->
                gamepadSelector != null && gamepadSelector.hasSelection()
            );
        }
    }

    public void onGamepadSelectionChanged() {
        skinResolver.invalidateCache();
        getCurrentGlyphSkin();
        if (hudRenderer != null) {
            hudRenderer.invalidateResolved();
        }
    }

    /**
     * Resolves the same way as getCurrentGlyphSkin but has no side effects: it does not publish
     * the skin, save it or invalidate the renderer.
     */
    public GlyphSkinView peekGlyphSkin() {
        GuideGlyphSkin last = null;
        if (gamepadSelector != null) {
            last = GuideGlyphSkin.parseLastResolved(gamepadSelector.getConfig().getLastResolvedGlyphSkin());
        }
        GuideGlyphSkin skin = skinResolver.resolveCached(glyphStyle, gamepadSelector, last);
        return new GlyphSkinView(skin, livePlaystation5(skin));
    }

    /**
     * Glyph skin and PS5 layout resolved as in {@link #getCurrentGlyphSkin()}, without applying or persisting it.
     */
    public record GlyphSkinView(GuideGlyphSkin skin, boolean playstation5) {}

    public GuideGlyphSkin getCurrentGlyphSkin() {
        GuideGlyphSkin last = null;
        if (gamepadSelector != null) {
            last = GuideGlyphSkin.parseLastResolved(gamepadSelector.getConfig().getLastResolvedGlyphSkin());
        }
        // The previous global skin and PS5 flag are captured before resolving, so the renderer is
        // invalidated only when either one actually changes.
        boolean prevPs5 = GuideGlyphSkinAccess.isPlaystation5();
        GuideGlyphSkin prev = GuideGlyphSkinAccess.current();
        // The skin last saved in the selector config is passed to the resolver as a fallback.
        GuideGlyphSkin skin = skinResolver.resolveCached(glyphStyle, gamepadSelector, last);
        boolean ps5 = livePlaystation5(skin);
        GuideGlyphSkinAccess.set(skin, ps5);
        persistLastSkinIfNeeded(skin);
        if (hudRenderer != null && (skin != prev || ps5 != prevPs5)) {
            hudRenderer.invalidateResolved();
        }
        return skin;
    }

    private boolean livePlaystation5(GuideGlyphSkin skin) {
        // The PS5 layout applies only to the PLAYSTATION skin. It is true only when a current
        // gamepad exists and that gamepad is recognised as a PS5 controller.
        if (skin != GuideGlyphSkin.PLAYSTATION || gamepadSelector == null) {
            return false;
        }
        return gamepadSelector.getCurrent()
            .map(GuideGlyphSkinResolver::isPlaystation5)
            .orElse(false);
    }

    private void persistLastSkinIfNeeded(GuideGlyphSkin skin) {
        if (gamepadSelector == null) {
            return;
        }
        // A skin is saved only when glyphs resolve automatically, a gamepad is current and the
        // result is not GENERIC. It is also saved only when its id differs from the stored one,
        // which avoids a config save on every HUD context build.
        if (GuideGlyphSkin.parseManual(glyphStyle) != null) {
            return;
        }
        if (gamepadSelector.getCurrent().isEmpty()) {
            return;
        }
        if (skin == GuideGlyphSkin.GENERIC) {
            return;
        }
        String id = skin.id();
        GamepadSelectionConfig cfg = gamepadSelector.getConfig();
        if (id.equals(cfg.getLastResolvedGlyphSkin())) {
            return;
        }
        cfg.setLastResolvedGlyphSkin(id);
        cfg.save();
    }

    @Override
    public GuideEntryResolver.GlyphContext createHudGlyphContext(int slideAnimTick, float partialTick) {
        // Resolving the skin here also publishes it, so a skin change takes effect on the next HUD
        // frame.
        GuideGlyphSkin skin = getCurrentGlyphSkin();
        return new GuideEntryResolver.GlyphContext(
            glyphAnimation,
            slideAnimTick,
            partialTick,
            isGuideButtonAvailableOnSelectedGamepad(),
            skin,
            ClientGlyphResources.getInstance().getGlyphMapper()
        );
    }

    @Override
    public GuideEntryResolver.GlyphContext createDisplayGlyphContext() {
        GuideGlyphSkin skin = getCurrentGlyphSkin();
        // The display context turns animation off, uses tick 0 and reports no guide button, so
        // list screens show static glyphs.
        return new GuideEntryResolver.GlyphContext(
            false,
            0,
            0f,
            false,
            skin,
            ClientGlyphResources.getInstance().getGlyphMapper()
        );
    }

    @Override
    public boolean isShowButtonNames() {
        return showButtonNames;
    }

    @Override
    public float getHudBackgroundOpacity() {
        return hudBackgroundOpacity;
    }

    private boolean isGuideButtonAvailableOnSelectedGamepad() {
        if (gamepadSelector == null) {
            return false;
        }
        int index = gamepadSelector.getCurrentRuntimeIndex();
        if (index < 0) {
            return false;
        }
        // 5 is the gamepad guide button
        return SDL3Manager.getInstance().hasButton(index, 5);
    }

    public boolean isGlyphAnimationEnabled() {
        return glyphAnimation;
    }

    public void invalidateGlyphCache() {
        skinResolver.invalidateCache();
        if (hudRenderer != null) {
            hudRenderer.invalidateResolved();
        }
    }

    public void loadRemainingLayers() {
        if (!initialized || registry == null || guidesDir == null) {
            return;
        }
        // The second loading phase, which follows init's default-layer load.
        registry.loadFromLayeredDirs(guidesDir, false);
        ControlFlexLogger.logInfo("[Guide] Loaded remaining layers: "
            + registry.getCategories().size() + " categories, "
            + registry.getFirstJoinGuides().size() + " first-join guide(s)");
    }

    public void reloadGuides() {
        if (!initialized || registry == null || guidesDir == null) {
            return;
        }
        // Loads both phases and then drops the renderer's resolved entries so that changed guides
        // are resolved again.
        registry.loadFromLayeredDirs(guidesDir, true);
        registry.loadFromLayeredDirs(guidesDir, false);
        if (hudRenderer != null) {
            hudRenderer.invalidateResolved();
        }
    }

    public void tick() {
        if (!initialized) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // This branch runs before the enabled check, so the out-of-world reset happens even when
        // guides are disabled.
        if (player == null || mc.level == null) {
            // Out of a world the first-join trigger resets, so the next join starts a fresh session.
            firstJoinTrigger.tick(player, mc);
            return;
        }

        if (!enabled) return;

        // While a slide is on screen, neither the queue nor the triggers advance.
        if (hudRenderer.isActive()) {
            hudRenderer.tick();
        } else {
            // Triggers run only if processQueue did not start a slide. enqueueGuides drops any
            // guides that arrive while a slide is active.
            processQueue();
            if (!hudRenderer.isActive()) {
                firstJoinTrigger.tick(player, mc);
                if (!firstJoinInProgress) {
                    // Item-based guides are suspended until the first-join sequence finishes.
                    itemDetector.tick(player);
                }
            }
        }
    }

    public void renderHud(GuiGraphicsExtractor g, float partialTick) {
        if (!initialized || !enabled || !showOnHud) return;
        hudRenderer.extractRenderState(g, partialTick);
    }

    public void openGuideScreen() {
        if (!initialized) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // The guide list opens only inside a world and only when no other screen is open.
        if (MCCompat.getScreen(mc) != null) return;
        MCCompat.setScreen(mc, new GuideListScreen(null));
    }

    private void enqueueGuides(List<GuideDefinition> guides) {
        if (!enabled || !showOnHud) return;
        if (guides == null || guides.isEmpty()) return;
        // Guides offered while a slide shows or during first join are discarded, not deferred, and
        // they are not marked shown.
        if (hudRenderer.isActive() || firstJoinInProgress) return;

        enqueueGuideBatch(guides, false);
    }

    private void scheduleFirstJoinGuides(List<GuideDefinition> guides) {
        if (!enabled || !showOnHud) return;
        if (guides == null || guides.isEmpty()) return;

        // The flag is set before queuing, and this path skips the active-slide check, so
        // first-join slides are appended even during a slide.
        firstJoinInProgress = true;
        enqueueGuideBatch(guides, true);
    }

    private void enqueueGuideBatch(List<GuideDefinition> guides, boolean firstJoinBatch) {
        List<GuideHudSlide> slides = GuideHudOrdering.flattenHudSlides(guides);
        Set<String> guidesWithSlides = new HashSet<>();

        for (GuideHudSlide slide : slides) {
            String fullId = slide.guide().getFullId();
            guidesWithSlides.add(fullId);
            // Counts accumulate across batches. A guide that flattens into three slides, or is
            // queued again later, adds to its existing count.
            pendingSlidesByGuideFullId.merge(fullId, 1, Integer::sum);
            slideQueue.add(slide);
        }

        for (GuideDefinition guide : guides) {
            // Guides that produce no slides are marked shown at once. Otherwise they would trigger
            // again and could block first-join completion.
            if (!guidesWithSlides.contains(guide.getFullId())) {
                shownMemory.markShown(guide.getFullId());
            }
        }

        if (firstJoinBatch && guidesWithSlides.isEmpty()) {
            // No slide will finish for this batch, so the first-join flag is cleared here.
            firstJoinInProgress = false;
        }

        // Starts the first slide right away when the HUD is idle, instead of waiting for the next
        // tick.
        processQueue();
    }

    private void clearPendingQueue() {
        // The item detector cannot cancel first-join slides.
        if (firstJoinInProgress) {
            return;
        }
        slideQueue.clear();
        // Clearing the counts means partly shown guides are never marked shown.
        pendingSlidesByGuideFullId.clear();
        gapTicksRemaining = 0;
    }

    private void onSlideFinished(GuideHudSlide slide) {
        String fullId = slide.guide().getFullId();
        Integer remaining = pendingSlidesByGuideFullId.get(fullId);
        // The count is missing if the queue was cleared after this slide started, and in that case
        // nothing is marked. For example, a count of 2 becomes 1 and is stored; a count of 1
        // becomes 0, so the entry is removed and the guide is marked shown.
        if (remaining != null) {
            remaining--;
            if (remaining <= 0) {
                pendingSlidesByGuideFullId.remove(fullId);
                shownMemory.markShown(fullId);
            } else {
                pendingSlidesByGuideFullId.put(fullId, remaining);
            }
        }
        gapTicksRemaining = 0;

        // Completion is checked against every registered first-join guide, not just this batch.
        // When complete, leftover counts are cleared and the item detector is reset.
        if (firstJoinInProgress && isFirstJoinSequenceComplete()) {
            firstJoinInProgress = false;
            pendingSlidesByGuideFullId.clear();
            itemDetector.reset();
        }
    }

    private boolean isFirstJoinSequenceComplete() {
        for (GuideDefinition guide : registry.getFirstJoinGuides()) {
            if (!shownMemory.isShown(guide.getFullId())) {
                return false;
            }
        }
        // An empty first-join list counts as complete.
        return true;
    }

    private void processQueue() {
        if (hudRenderer.isActive()) return;

        // Each idle tick while the gap is above zero uses up one unit of the gap without starting
        // a slide.
        if (gapTicksRemaining > 0) {
            gapTicksRemaining--;
            return;
        }

        GuideHudSlide next = slideQueue.poll();
        if (next == null) return;

        int duration = guideDurationSeconds(next.guide());
        // Each slide shows a single entry. Its finish callback updates the counts and the
        // first-join state.
        hudRenderer.showEntries(next.guide(), List.of(next.entry()), duration, () -> onSlideFinished(next));
    }

    private int guideDurationSeconds(GuideDefinition guide) {
        // A positive per-guide duration wins. Otherwise the configured default applies, so a guide
        // with 0 uses default_duration, which is 5 unless configured.
        return guide.getItemDurationSeconds() > 0 ? guide.getItemDurationSeconds() : defaultDurationSeconds;
    }
}
