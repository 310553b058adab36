// Stand-in for the game's net.minecraft.client.KeyMapping, written from this mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();
    private final String name;
    private InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = InputConstants.Type.KEYBOARD.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        ALL.put(name, this);
        MAP.put(key, this);
    }

    KeyMapping(String name, InputConstants.Key key, Category category) {
        this.name = name;
        this.defaultKey = key;
        this.key = key;
        this.category = category;
        ALL.put(name, this);
        MAP.put(key, this);
    }

    static void click(InputConstants.Key key) {
        KeyMapping m = MAP.get(key);
        if (m != null) m.clickCount++;
    }

    static void set(InputConstants.Key key, boolean down) {
        KeyMapping m = MAP.get(key);
        if (m != null) m.setDown(down);
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) MAP.put(m.key, m);
    }

    public String getName() { return name; }
    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { this.isDown = down; }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public String saveString() { return key.getName(); }
    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /**
     * Orders by raw name only; the game's KeyMapping orders by category first, then by translated
     * name.
     */
    @Override
    public int compareTo(KeyMapping o) { return name.compareTo(o.name); }

    public static final class Category {
        private final Identifier id;

        private Category(Identifier id) { this.id = id; }

        public static Category register(Identifier id) { return new Category(id); }

        public Identifier id() { return id; }
    }
}
