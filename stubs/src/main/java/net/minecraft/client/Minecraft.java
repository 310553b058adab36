// Stand-in for the game's net.minecraft.client.Minecraft, written from this mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.TextInputManager;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import standin.client.Renderer;
import org.lwjgl.sdl.SDLScancode;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    private final Window window = new Window();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final LanguageManager languageManager = new LanguageManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final TextureAtlas.Manager atlasManager = new TextureAtlas.Manager();
    private final TextInputManager textInputManager = new TextInputManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private boolean localServer;
    private boolean windowActive = true;
    private boolean running = true;
    private float frameTimeNs;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        gameDirectory.mkdirs();
        this.options = new Options(gameDirectory);
        instance = this;
    }

    public static Minecraft getInstance() {
        // When no client exists yet, one is created in a temporary folder; the game's getInstance
        // only returns the instance set at startup.
        if (instance == null) new Minecraft(new File(System.getProperty("java.io.tmpdir"), "minecraft-standin"));
        return instance;
    }

    public void execute(Runnable task) { tasks.add(task); }

    /**
     * Each call runs at most one tick, chosen by the flag, while the game's timer can run several
     * ticks in one frame.
     */
    public void runTick(boolean advanceGameTime) {
        long start = System.nanoTime();
        deltaTracker.advance(advanceGameTime ? 1f : 0f, 0f);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (advanceGameTime) tick();
        mouseHandler.turnPlayer();
        render();
        frameTimeNs = System.nanoTime() - start;
    }

    /** One frame: in a world its view (plain sky) and the HUD, then the screen with the loader's after-render event, into the host's image. */
    private void render() {
        Renderer.SCREEN.begin(window.getScreenWidth(), window.getScreenHeight(), window.getGuiScale());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (level != null) {
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF7FA8E8);
            HudElementRegistry.extractAll(graphics, deltaTracker);
        }
        Screen screen = gui.screen();
        if (screen == null) return;
        int mouseX = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
        int mouseY = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, 0);
        ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, mouseX, mouseY, 0);
    }

    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (gui.screen() != null) gui.screen().tick();
        else if (player != null) handleKeybinds();
        if (player != null) player.aiStep();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * Only the inventory, chat and attack mappings act here; the game's handleKeybinds also reads
     * hotbar, drop, use, swap-hand and other mappings.
     */
    private void handleKeybinds() {
        while (options.keyInventory.consumeClick()) gui.setScreen(new InventoryScreen(player));
        while (options.keyChat.consumeClick()) gui.setScreen(new ChatScreen(""));
        continueAttack(gui.screen() == null && options.keyAttack.isDown() && mouseHandler.isMouseGrabbed());
    }

    private void continueAttack(boolean leftClick) {
        if (leftClick && gameMode != null && hitResult instanceof BlockHitResult hit) gameMode.continueDestroyBlock(hit.getBlockPos());
    }

    public Window getWindow() { return window; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public float getFrameTimeNs() { return frameTimeNs; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public TextureAtlas.Manager getAtlasManager() { return atlasManager; }
    public TextInputManager textInputManager() { return textInputManager; }
    public ClientPacketListener getConnection() { return connection; }
    public ServerData getCurrentServer() { return currentServer; }
    public boolean hasSingleplayerServer() { return localServer; }
    public boolean isLocalServer() { return localServer; }
    public boolean isWindowActive() { return windowActive; }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }

    /** Host side: enters a world with a new player, on a remote server when one is given, else the local one. */
    public void joinWorld(ServerData server) {
        level = new ClientLevel();
        connection = new ClientPacketListener(this, level);
        player = new LocalPlayer(this, level, connection);
        level.addEntity(player);
        gameMode = new MultiPlayerGameMode();
        currentServer = server;
        localServer = server == null;
        gui.setScreen(null);
    }

    /** Host side: leaves the world for the title screen. */
    public void disconnect() {
        player = null;
        level = null;
        gameMode = null;
        connection = null;
        currentServer = null;
        localServer = false;
        gui.setScreen(new TitleScreen());
    }

    /** Host side: the window loses or regains the focus; losing it in a world pauses the game when pauseOnLostFocus is on. */
    public void setWindowActive(boolean active) {
        windowActive = active;
        if (!active && options.pauseOnLostFocus && level != null) pauseGame(false);
    }

    /**
     * This only opens the pause screen, with its menu shown unless pauseOnly is set; the game also
     * pauses sounds and, away from an unpublished singleplayer world, always shows the full menu.
     */
    public void pauseGame(boolean pauseOnly) {
        if (gui.screen() == null) gui.setScreen(new net.minecraft.client.gui.screens.PauseScreen(!pauseOnly));
    }

    public boolean hasShiftDown() {
        return InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_LSHIFT) || InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_RSHIFT);
    }

    public boolean hasControlDown() {
        return InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_LCTRL) || InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_RCTRL);
    }

    public boolean hasAltDown() {
        return InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_LALT) || InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_RALT);
    }
}
