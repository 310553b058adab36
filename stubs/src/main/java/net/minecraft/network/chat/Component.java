// Stand-in for the game's net.minecraft.network.chat.Component, written from this mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.FormattedCharSequence;

public class Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    public static MutableComponent empty() { return literal(""); }
    public static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    public String getString() {
        StringBuilder sb = new StringBuilder(contents());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    private String contents() {
        if (key == null) return text;
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) resolved[i] = args[i] instanceof Component c ? c.getString() : args[i];
        return I18n.get(key, resolved);
    }

    public Style getStyle() { return style; }

    public MutableComponent withStyle(Style style) {
        this.style = style;
        return (MutableComponent) this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return withStyle(style.withColor(format.getColor()));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return (MutableComponent) this;
    }

    public MutableComponent append(String sibling) { return append(literal(sibling)); }

    /**
     * Every code point carries this component's own style in logical order, and the siblings'
     * styles are dropped; the game keeps each part's style and reorders bidirectional text.
     */
    public FormattedCharSequence getVisualOrderText() {
        String s = getString();
        Style st = style;
        return sink -> {
            for (int i = 0, idx = 0; i < s.length(); idx++) {
                int cp = s.codePointAt(i);
                if (!sink.accept(idx, st, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    @Override
    public String toString() { return getString(); }
}
