// Stands in for the player's hands: it plays a plain-text script, one command a line ('#' starts a comment), on the
// client: ticks, the pads, keys and typed text, the mouse, the window's focus, the game's screens, worlds, damage, items
// given, dropped files, PNGs of the frame and printouts of the state. The README lists the verbs.
package standin.client;

import static org.lwjgl.glfw.GLFW.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

final class Script {

    private final Client client;
    private final Minecraft minecraft;
    private final Window window;
    private double mouseX;
    private double mouseY;

    Script(Client client) {
        this.client = client;
        this.minecraft = client.minecraft;
        this.window = minecraft.getWindow();
    }

    void play(List<String> lines) throws IOException {
        for (String line : lines) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("[script] " + line);
            String[] word = line.split("\\s+");
            if (word[0].equals("quit") || !minecraft.isRunning()) {
                return;
            }
            switch (word[0]) {
                case "tick" -> {
                    for (int i = word.length > 1 ? Integer.parseInt(word[1]) : 1; i > 0; i--) {
                        client.tick();
                    }
                }
                case "pad", "pad2" -> pad(word, word[0].equals("pad2") ? client.pad2 : client.pad);
                case "key" -> key(word[2], word[1].equals("down"));
                case "type" -> line.substring(4).strip().codePoints()
                        .forEach(cp -> minecraft.keyboardHandler.charTyped(client.window, new CharacterEvent(cp)));
                case "mouse" -> mouse(word);
                case "screen" -> minecraft.gui.setScreen(screen(word[1]));
                case "join" -> minecraft.joinWorld(word[1].equals("remote") ? new ServerData(word[2], word[3], false) : null);
                case "leave" -> minecraft.disconnect();
                case "hurt" -> hurt(Float.parseFloat(word[1]));
                case "focus" -> minecraft.setWindowActive(word[1].equals("gain"));
                case "give" -> minecraft.player.getInventory().setItem(minecraft.player.getInventory().getSelectedSlot(),
                        new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.tryParse(word[1]))));
                case "drop" -> minecraft.mouseHandler.onDrop(client.window, Arrays.stream(word, 1, word.length)
                        .map(file -> Path.of(file).toAbsolutePath().toString()).toList());
                case "png" -> Renderer.SCREEN.writePng(Path.of(word[1]));
                case "state" -> state();
                default -> throw new IllegalArgumentException("unknown script line: " + line);
            }
        }
    }

    private void pad(String[] word, Pad pad) {
        switch (word[1]) {
            case "attach" -> pad.attach();
            case "detach" -> pad.detach();
            case "press" -> pad.button(word[2], true);
            case "release" -> pad.button(word[2], false);
            case "axis" -> pad.axis(word[2], Float.parseFloat(word[3]));
            default -> throw new IllegalArgumentException("unknown pad verb: " + word[1]);
        }
    }

    /** A key by the game's name without its key.keyboard. prefix: w, escape, enter, left.shift, f3... */
    private void key(String name, boolean down) {
        int key = InputConstants.getKey("key.keyboard." + name).getValue();
        window.setKeyDown(key, down);
        minecraft.keyboardHandler.keyPress(client.window, down ? GLFW_PRESS : GLFW_RELEASE, new KeyEvent(key, key, modifiers()));
    }

    private int modifiers() {
        return (held("left.shift", "right.shift") ? GLFW_MOD_SHIFT : 0)
                | (held("left.control", "right.control") ? GLFW_MOD_CONTROL : 0)
                | (held("left.alt", "right.alt") ? GLFW_MOD_ALT : 0);
    }

    private boolean held(String left, String right) {
        return window.isKeyDown(InputConstants.getKey("key.keyboard." + left).getValue())
                || window.isKeyDown(InputConstants.getKey("key.keyboard." + right).getValue());
    }

    /** mouse move x y (GUI coordinates, as state prints them), mouse down|up left|middle|right, mouse scroll dy [dx]. */
    private void mouse(String[] word) {
        switch (word[1]) {
            case "move" -> {
                double x = Double.parseDouble(word[2]) * window.getGuiScale();
                double y = Double.parseDouble(word[3]) * window.getGuiScale();
                glfwSetCursorPos(client.window, x, y);
                minecraft.mouseHandler.onMove(client.window, x, y, x - mouseX, y - mouseY);
                mouseX = x;
                mouseY = y;
            }
            case "down", "up" -> {
                int button = switch (word[2]) {
                    case "left" -> 1;
                    case "middle" -> 2;
                    case "right" -> 3;
                    default -> Integer.parseInt(word[2]);
                };
                minecraft.mouseHandler.onButton(client.window, new MouseButtonInfo(button, modifiers()),
                        word[1].equals("down") ? GLFW_PRESS : GLFW_RELEASE);
            }
            case "scroll" -> minecraft.mouseHandler.onScroll(client.window,
                    word.length > 3 ? Double.parseDouble(word[3]) : 0, Double.parseDouble(word[2]));
            default -> throw new IllegalArgumentException("unknown mouse verb: " + word[1]);
        }
    }

    private Screen screen(String name) {
        return switch (name) {
            case "title" -> new TitleScreen();
            case "controls" -> new ControlsScreen(minecraft.gui.screen(), minecraft.options);
            case "chat" -> new ChatScreen("");
            case "pause" -> new PauseScreen(true);
            case "inventory" -> new InventoryScreen(player());
            case "creative" -> new CreativeModeInventoryScreen(player());
            case "none" -> null;
            default -> throw new IllegalArgumentException("unknown screen: " + name);
        };
    }

    /** Damage as the game takes it: on the local server the player is hurt, from a remote one a damage event comes. */
    private void hurt(float amount) {
        LocalPlayer player = player();
        DamageSource source = new DamageSource(Set.of(), null);
        float health = Math.max(0, player.getHealth() - amount);
        if (minecraft.isLocalServer()) {
            player.hurtServer(new ServerLevel(), source, amount);
        } else {
            player.connection.handleDamageEvent(new ClientboundDamageEventPacket(player.getId(), source));
        }
        player.connection.handleSetHealth(new ClientboundSetHealthPacket(health));
    }

    private LocalPlayer player() {
        if (minecraft.player == null) {
            throw new IllegalStateException("no player: join a world first");
        }
        return minecraft.player;
    }

    private void state() {
        Screen screen = minecraft.gui.screen();
        print("tick " + client.ticks + ", screen " + (screen == null ? "none"
                : screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\""));
        for (GuiEventListener child : screen == null ? List.<GuiEventListener>of() : screen.children()) {
            print("  " + (child instanceof AbstractWidget w ? String.format("%s at %d,%d size %dx%d \"%s\"%s",
                    w.getClass().getName(), w.getX(), w.getY(), w.getWidth(), w.getHeight(), w.getMessage().getString(),
                    (w.isActive() ? "" : " (inactive)") + (w instanceof EditBox box ? " text \"" + box.getValue() + "\"" : ""))
                    : child.getClass().getName()));
        }
        double scale = minecraft.getWindow().getGuiScale();
        print(String.format(Locale.ROOT, "mouse: %.1f %.1f (GUI), grabbed %s", minecraft.mouseHandler.xpos() / scale,
                minecraft.mouseHandler.ypos() / scale, minecraft.mouseHandler.isMouseGrabbed()));
        print("key mappings held: " + Arrays.stream(minecraft.options.keyMappings).filter(KeyMapping::isDown)
                .map(KeyMapping::getName).toList());
        LocalPlayer player = minecraft.player;
        print(player == null ? "player: none (no world)" : String.format(Locale.ROOT,
                "player: position %.2f %.2f %.2f, yaw %.1f, pitch %.1f, move %.2f %.2f, input %s, health %.1f",
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(),
                player.input.getMoveVector().x, player.input.getMoveVector().y, player.input.keyPresses,
                player.getHealth()));
        Pad pad = client.pad;
        print("pad: " + (pad.attached() ? "attached" : "detached") + ", rumble now low " + pad.rumbleLow + " high "
                + pad.rumbleHigh + ", last low " + pad.lastRumbleLow + " high " + pad.lastRumbleHigh + ", "
                + pad.rumbles + " rumble calls");
    }

    private static void print(String line) {
        System.out.println("[state] " + line);
    }
}
