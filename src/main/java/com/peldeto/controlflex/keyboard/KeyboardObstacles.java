package com.peldeto.controlflex.keyboard;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.joml.Matrix3x2f;

/**
 * What the keyboard must not cover, beyond the field it serves. Three sources,
 * read by {@link KeyboardPlacement}:
 *
 * <ul>
 *   <li><b>tree</b> — every visible {@code EditBox} in the screen's widget tree;</li>
 *   <li><b>rendered</b> — rects published by sources that draw them each frame,
 *       which a child-tree walk cannot see;</li>
 *   <li><b>focused</b> — visible fields recorded against the screen they belong to.</li>
 * </ul>
 */
public final class KeyboardObstacles {

    /** A rendered card is live only this long after the last frame that drew it. */
    private static final long RENDERED_TTL_NANOS = 100_000_000L;
    /** The maps only grow with what is on screen; cap as a defensive bound. */
    private static final int MAX_RENDERED = 64;
    /** Tree depth walked when hunting for fields, so a malformed graph cannot be walked forever. */
    private static final int MAX_DEPTH = 8;

    /**
     * Keyed by identity, so a source with its own equals still gets one entry per instance.
     */
    private static final Map<Object, Rendered> RENDERED = new IdentityHashMap<>();
    /**
     * Keyed by identity; the value is compared with == against the screen in onAt and focusedOn.
     */
    private static final Map<EditBox, Object> FOCUSED = new IdentityHashMap<>();

    private KeyboardObstacles() {
    }

    /**
     * Records which {@code screen} a field belongs to, so it only counts as an
     * obstacle on that screen.
     */
    public static void noteFocused(Object screen, EditBox box) {
        if (screen == null || box == null) {
            return;
        }
        // The only bound on the map is its size.
        if (FOCUSED.size() >= MAX_RENDERED) {
            // Clearing everything, not evicting one entry, keeps this simple; live fields are
            // noted again on their next focus.
            FOCUSED.clear();
        }
        FOCUSED.put(box, screen);
    }

    /** Publish a card drawn at this rect for {@code source} this frame. */
    public static void noteRendered(Object source, int x, int y, int w, int h) {
        noteRenderedAt(source, x, y, w, h, System.nanoTime());
    }

    /**
     * Publish a rect given in local coordinates, mapped through the scale and
     * translation of the current pose.
     */
    public static void noteRendered(Object source, GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        if (graphics == null) {
            noteRendered(source, x, y, w, h);
            return;
        }
        Matrix3x2f pose = graphics.pose();
        // Only m00, m11, m20 and m21 are read, so rotation or shear in the pose is ignored.
        KeyboardPlacement.Rect viewport = viewport(pose.m00(), pose.m11(), pose.m20(), pose.m21(), x, y, w, h);
        noteRendered(source, viewport.x(), viewport.y(), viewport.w(), viewport.h());
    }

    static KeyboardPlacement.Rect viewport(float scaleX, float scaleY, float translateX, float translateY,
            int x, int y, int w, int h) {
        // Width and height never drop below 1, so a small scale cannot erase a rect. Example:
        // scale 0.5, translate 10, x 4, w 1 gives x 12, w 1.
        return new KeyboardPlacement.Rect(Math.round(translateX + x * scaleX), Math.round(translateY + y * scaleY),
                Math.max(1, Math.round(w * scaleX)), Math.max(1, Math.round(h * scaleY)));
    }

    /** The card {@code source} published most recently, or null if none is tracked. */
    public static KeyboardPlacement.Rect liveRect(Object source) {
        Rendered r = RENDERED.get(source);
        return r == null ? null : r.rect;
    }

    /** Everything the keyboard serving {@code servedSource} should avoid on {@code screen}. */
    public static List<KeyboardPlacement.Rect> on(Screen screen, Object servedSource) {
        return onAt(screen, servedSource, System.nanoTime());
    }

    static void noteRenderedAt(Object source, int x, int y, int w, int h, long stamp) {
        if (source == null) {
            return;
        }
        if (RENDERED.size() >= MAX_RENDERED) {
            // A full map is emptied rather than trimmed; sources drawn every frame republish
            // within one frame.
            RENDERED.clear();
        }
        RENDERED.put(source, new Rendered(new KeyboardPlacement.Rect(x, y, w, h), stamp));
    }

    static List<KeyboardPlacement.Rect> onAt(Screen screen, Object servedSource, long now) {
        // Expired cards are dropped before reading, so a source that stopped drawing stops
        // counting 100 ms after its last frame.
        RENDERED.values().removeIf(r -> now - r.stamp > RENDERED_TTL_NANOS);
        List<KeyboardPlacement.Rect> out = new ArrayList<>();
        if (screen != null) {
            // Fields anywhere in the screen's widget tree.
            for (GuiEventListener child : screen.children()) {
                collect(child, servedSource, out, 0);
            }
        }
        for (Map.Entry<Object, Rendered> e : RENDERED.entrySet()) {
            // The served source is excluded by identity; equal rects from different sources are
            // added once.
            if (e.getKey() != servedSource && !out.contains(e.getValue().rect)) {
                out.add(e.getValue().rect);
            }
        }
        for (Map.Entry<EditBox, Object> e : FOCUSED.entrySet()) {
            EditBox box = e.getKey();
            // A box counts only on the exact screen it was recorded for, and only while visible.
            if (e.getValue() != screen || box == servedSource || !box.isVisible()) {
                continue;
            }
            KeyboardPlacement.Rect rect = new KeyboardPlacement.Rect(box.getX(), box.getY(), box.getWidth(), box.getHeight());
            // Skip fields the tree walk already added.
            if (!out.contains(rect)) {
                out.add(rect);
            }
        }
        return out;
    }

    /** The recorded fields belonging to {@code screen} that are currently focused. */
    public static List<EditBox> focusedOn(Object screen) {
        List<EditBox> out = new ArrayList<>();
        if (screen == null) {
            return out;
        }
        for (Map.Entry<EditBox, Object> e : FOCUSED.entrySet()) {
            EditBox box = e.getKey();
            // Only focused boxes are returned; visibility is not checked here.
            if (e.getValue() == screen && box.isFocused()) {
                out.add(box);
            }
        }
        return out;
    }

    /** Forgets everything tracked. */
    static void clear() {
        RENDERED.clear();
        FOCUSED.clear();
    }

    /** Class names of the sources currently tracked as drawn. */
    static List<String> drawnSourceNames() {
        List<String> names = new ArrayList<>();
        for (Object source : RENDERED.keySet()) {
            // The map holds no null keys, because noteRenderedAt ignores a null source.
            names.add(source.getClass().getSimpleName());
        }
        return names;
    }

    private static void collect(GuiEventListener node, Object servedSource, List<KeyboardPlacement.Rect> out, int depth) {
        if (node instanceof EditBox box) {
            // The served field is excluded by identity.
            if (box != servedSource && box.isVisible()) {
                KeyboardPlacement.Rect rect = new KeyboardPlacement.Rect(box.getX(), box.getY(), box.getWidth(), box.getHeight());
                if (!out.contains(rect)) {
                    out.add(rect);
                }
            }
        }
        // The depth check is on the parent, so nodes down to depth MAX_DEPTH are still tested as
        // fields.
        if (depth < MAX_DEPTH && node instanceof ContainerEventHandler container) {
            for (GuiEventListener child : container.children()) {
                collect(child, servedSource, out, depth + 1);
            }
        }
    }

    private record Rendered(KeyboardPlacement.Rect rect, long stamp) {}
}
