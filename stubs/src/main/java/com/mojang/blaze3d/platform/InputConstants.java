// Stand-in for the game's com.mojang.blaze3d.platform.InputConstants, written from this mod's calls.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

public class InputConstants {
    public static final int KEY_B = SDLScancode.SDL_SCANCODE_B;
    public static final int KEY_ESCAPE = SDLScancode.SDL_SCANCODE_ESCAPE;
    public static final int KEY_LSHIFT = SDLScancode.SDL_SCANCODE_LSHIFT;
    public static final int KEY_RSHIFT = SDLScancode.SDL_SCANCODE_RSHIFT;
    public static final int KEY_LCONTROL = SDLScancode.SDL_SCANCODE_LCTRL;
    public static final int KEY_RCONTROL = SDLScancode.SDL_SCANCODE_RCTRL;
    public static final int KEY_LALT = SDLScancode.SDL_SCANCODE_LALT;
    public static final int KEY_RALT = SDLScancode.SDL_SCANCODE_RALT;
    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    static {
        // Only these names are turned into the game's forms; every other key keeps its SDL field
        // name with underscores as dots, so SDL_SCANCODE_PAGEUP gives key.keyboard.pageup and
        // SDL_SCANCODE_CAPSLOCK gives key.keyboard.capslock, while the game names them
        // key.keyboard.page.up and key.keyboard.caps.lock. getKey(String) therefore throws for
        // such game names here.
        Map<String, String> renamed = Map.of("return", "enter", "lshift", "left.shift", "rshift", "right.shift",
                "lctrl", "left.control", "rctrl", "right.control", "lalt", "left.alt", "ralt", "right.alt",
                "leftbracket", "left.bracket", "rightbracket", "right.bracket");
        for (Field f : SDLScancode.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class || !f.getName().startsWith("SDL_SCANCODE_")) continue;
            String n = f.getName().substring(13).toLowerCase(Locale.ROOT);
            n = renamed.getOrDefault(n, n.replace("kp_", "keypad.").replace('_', '.'));
            try {
                KEY_NAMES.putIfAbsent(f.getInt(null), n);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        KEY_NAMES.put(-1, "unknown");
    }
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    public static Key getKey(String name) {
        Key known = BY_NAME.get(name);
        if (known != null) return known;
        for (Type type : Type.values()) {
            if (!name.startsWith(type.prefix)) continue;
            String rest = name.substring(type.prefix.length());
            if (type == Type.MOUSE) {
                switch (rest) {
                    case "left": return type.getOrCreate(1);
                    case "middle": return type.getOrCreate(2);
                    case "right": return type.getOrCreate(3);
                    default:
                        try {
                            return type.getOrCreate(Integer.parseInt(rest));
                        } catch (NumberFormatException e) {
                            break;
                        }
                }
            } else {
                for (Map.Entry<Integer, String> e : KEY_NAMES.entrySet()) {
                    if (e.getValue().equals(rest)) return type.getOrCreate(e.getKey());
                }
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public static boolean isKeyDown(int key) {
        return Minecraft.getInstance().getWindow().isKeyDown(key);
    }

    public enum Type {
        KEYBOARD("key.keyboard."), MOUSE("key.mouse.");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> {
                String suffix = this == MOUSE ? (v == 1 ? "left" : v == 2 ? "middle" : v == 3 ? "right" : String.valueOf(v))
                        : KEY_NAMES.getOrDefault(v, String.valueOf(v));
                Key key = new Key(prefix + suffix, this, v);
                BY_NAME.putIfAbsent(key.getName(), key);
                return key;
            });
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() { return name; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        /** The key's name as the game's key list shows it ("W", "Left Shift", "Left Button"); no game language file is here. */
        public Component getDisplayName() {
            StringBuilder text = new StringBuilder();
            for (String word : name.substring(type.prefix.length()).split("\\.")) {
                if (word.isEmpty()) continue;
                if (!text.isEmpty()) text.append(' ');
                text.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return Component.literal(type == Type.MOUSE ? text + " Button" : text.toString());
        }

        @Override
        public String toString() { return name; }
    }
}
