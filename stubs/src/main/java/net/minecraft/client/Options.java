// Stand-in for the game's net.minecraft.client.Options, written from this mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.Identifier;

public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY = KeyMapping.Category.register(Identifier.withDefaultNamespace("inventory"));
    private static final KeyMapping.Category MISC = KeyMapping.Category.register(Identifier.withDefaultNamespace("misc"));
    private static final KeyMapping.Category MULTIPLAYER = KeyMapping.Category.register(Identifier.withDefaultNamespace("multiplayer"));
    private static final KeyMapping.Category CREATIVE = KeyMapping.Category.register(Identifier.withDefaultNamespace("creative"));

    public final KeyMapping keyUp = key("key.forward", "key.keyboard.w", MOVEMENT);
    public final KeyMapping keyLeft = key("key.left", "key.keyboard.a", MOVEMENT);
    public final KeyMapping keyDown = key("key.back", "key.keyboard.s", MOVEMENT);
    public final KeyMapping keyRight = key("key.right", "key.keyboard.d", MOVEMENT);
    public final KeyMapping keyJump = key("key.jump", "key.keyboard.space", MOVEMENT);
    public final KeyMapping keyShift = key("key.sneak", "key.keyboard.left.shift", MOVEMENT);
    public final KeyMapping keySprint = key("key.sprint", "key.keyboard.left.control", MOVEMENT);
    public final KeyMapping keyInventory = key("key.inventory", "key.keyboard.e", INVENTORY);
    public final KeyMapping keySwapOffhand = key("key.swapOffhand", "key.keyboard.f", INVENTORY);
    public final KeyMapping keyDrop = key("key.drop", "key.keyboard.q", INVENTORY);
    public final KeyMapping keyUse = key("key.use", "key.mouse.right", GAMEPLAY);
    public final KeyMapping keyAttack = key("key.attack", "key.mouse.left", GAMEPLAY);
    public final KeyMapping keyPickItem = key("key.pickItem", "key.mouse.middle", GAMEPLAY);
    public final KeyMapping keyChat = key("key.chat", "key.keyboard.t", MULTIPLAYER);
    public final KeyMapping keyPlayerList = key("key.playerlist", "key.keyboard.tab", MULTIPLAYER);
    public final KeyMapping keySocialInteractions = key("key.socialInteractions", "key.keyboard.p", MULTIPLAYER);
    public final KeyMapping keyScreenshot = key("key.screenshot", "key.keyboard.f2", MISC);
    public final KeyMapping keyTogglePerspective = key("key.togglePerspective", "key.keyboard.f5", MISC);
    public final KeyMapping keySmoothCamera = key("key.smoothCamera", "key.keyboard.unknown", MISC);
    public final KeyMapping keySpectatorOutlines = key("key.spectatorOutlines", "key.keyboard.unknown", MISC);
    public final KeyMapping keyAdvancements = key("key.advancements", "key.keyboard.l", MISC);
    public final KeyMapping keySaveHotbarActivator = key("key.saveToolbarActivator", "key.keyboard.c", CREATIVE);
    public final KeyMapping keyLoadHotbarActivator = key("key.loadToolbarActivator", "key.keyboard.x", CREATIVE);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;
    public boolean pauseOnLostFocus = true;
    public boolean smoothCamera;
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private final OptionInstance<Boolean> invertMouseY = new OptionInstance<>(false);
    private final OptionInstance<Boolean> fullscreen = new OptionInstance<>(false);
    private final OptionInstance<Boolean> toggleCrouch = new OptionInstance<>(false);
    private final OptionInstance<Boolean> toggleSprint = new OptionInstance<>(false);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final File optionsFile;

    /**
     * Nothing is read from options.txt here, so every start uses the defaults, while the game's
     * constructor loads that file.
     */
    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        for (int i = 0; i < 9; i++) keyHotbarSlots[i] = key("key.hotbar." + (i + 1), "key.keyboard." + (i + 1), INVENTORY);
        keyMappings = new KeyMapping[]{keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint,
                keyDrop, keyInventory, keyChat, keyPlayerList, keyPickItem, keySocialInteractions, keyScreenshot,
                keyTogglePerspective, keySmoothCamera, keySpectatorOutlines, keySwapOffhand, keySaveHotbarActivator,
                keyLoadHotbarActivator, keyAdvancements, keyHotbarSlots[0], keyHotbarSlots[1], keyHotbarSlots[2],
                keyHotbarSlots[3], keyHotbarSlots[4], keyHotbarSlots[5], keyHotbarSlots[6], keyHotbarSlots[7], keyHotbarSlots[8]};
    }

    private static KeyMapping key(String name, String keyName, KeyMapping.Category category) {
        return new KeyMapping(name, InputConstants.getKey(keyName), category);
    }

    public OptionInstance<Double> sensitivity() { return sensitivity; }
    public OptionInstance<Boolean> invertMouseY() { return invertMouseY; }
    public OptionInstance<Boolean> fullscreen() { return fullscreen; }
    public OptionInstance<Boolean> toggleCrouch() { return toggleCrouch; }
    public OptionInstance<Boolean> toggleSprint() { return toggleSprint; }
    public CameraType getCameraType() { return cameraType; }

    /**
     * Only the key mappings and three flags are written, so other options are lost, unlike the
     * game, which writes every option.
     */
    public void save() {
        try (PrintWriter out = new PrintWriter(optionsFile, StandardCharsets.UTF_8)) {
            for (KeyMapping m : keyMappings) out.println("key_" + m.getName() + ":" + m.saveString());
            out.println("pauseOnLostFocus:" + pauseOnLostFocus);
            out.println("toggleCrouch:" + toggleCrouch.get());
            out.println("toggleSprint:" + toggleSprint.get());
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + optionsFile, e);
        }
    }
}
