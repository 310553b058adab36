/*
 * Looks up private and protected members of Minecraft client classes by reflection once, when the
 * class is initialized, and exposes them through static typed getters, setters and invokers. Each
 * Field or Method is cached in a static final with access enabled. A member that cannot be found
 * makes initialization fail with a message naming the owner and the member, so the mismatch shows
 * on first use of the class rather than on each call. All three MouseHandler invokers run inside
 * SyntheticMouseEvents.run. Reflection failures at call time pass through rethrow unchanged, with
 * no checked wrapper.
 */
package com.peldeto.controlflex.bridge;

import com.peldeto.controlflex.input.SyntheticMouseEvents;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

/**
 * Centralized reflection bridges for private Minecraft fields/methods accessed by mixins.
 */
public final class MixinBridges {

    // ── MouseHandler private fields + methods ──────────────────────────────

    private static final Field MH_XPOS;
    private static final Field MH_YPOS;
    private static final Field MH_ACC_DX;
    private static final Field MH_ACC_DY;
    private static final Method MH_ON_BUTTON;
    private static final Method MH_ON_MOVE;
    private static final Method MH_ON_SCROLL;

    static {
        // This block and the field initializers below run in textual order, so the MouseHandler
        // lookups happen first. The first lookup that fails stops the rest and leaves the whole
        // class unusable.
        MH_XPOS = field(MouseHandler.class, "xpos");
        MH_YPOS = field(MouseHandler.class, "ypos");
        MH_ACC_DX = field(MouseHandler.class, "accumulatedDX");
        MH_ACC_DY = field(MouseHandler.class, "accumulatedDY");
        // getDeclaredMethod needs these parameter types to match the declared signature exactly;
        // if any of them differs, class initialization fails.
        MH_ON_BUTTON = method(MouseHandler.class, "onButton", long.class, MouseButtonInfo.class, int.class);
        MH_ON_MOVE = method(MouseHandler.class, "onMove", long.class, double.class, double.class, double.class, double.class);
        MH_ON_SCROLL = method(MouseHandler.class, "onScroll", long.class, double.class, double.class);
    }

    /**
     * Each accessor reads or writes the live field on the given handler. A null handler makes
     * getDouble or setDouble throw NullPointerException, which rethrow passes on unchanged.
     */
    public static double getMouseXpos(MouseHandler mh) { return getDouble(MH_XPOS, mh); }
    public static void setMouseXpos(MouseHandler mh, double v) { setDouble(MH_XPOS, mh, v); }
    public static double getMouseYpos(MouseHandler mh) { return getDouble(MH_YPOS, mh); }
    public static void setMouseYpos(MouseHandler mh, double v) { setDouble(MH_YPOS, mh, v); }
    public static double getAccumulatedDX(MouseHandler mh) { return getDouble(MH_ACC_DX, mh); }
    public static void setAccumulatedDX(MouseHandler mh, double v) { setDouble(MH_ACC_DX, mh, v); }
    public static double getAccumulatedDY(MouseHandler mh) { return getDouble(MH_ACC_DY, mh); }
    public static void setAccumulatedDY(MouseHandler mh, double v) { setDouble(MH_ACC_DY, mh, v); }

    // Synthesized mouse input is routed through SyntheticMouseEvents.
    public static void invokeOnPress(MouseHandler mh, long window, MouseButtonInfo info, int action) {
        // The arguments are boxed into the varargs array and unboxed by Method.invoke against the
        // long, MouseButtonInfo, int signature. An exception thrown by onButton arrives wrapped in
        // InvocationTargetException and is rethrown in that wrapper.
        SyntheticMouseEvents.run(() -> invoke(MH_ON_BUTTON, mh, window, info, action));
    }
    public static void invokeOnMove(MouseHandler mh, long window, double x, double y) {
        // The two trailing zeros fill onMove's last two double parameters, which this bridge does
        // not let callers set.
        SyntheticMouseEvents.run(() -> invoke(MH_ON_MOVE, mh, window, x, y, 0.0, 0.0));
    }
    public static void invokeOnScroll(MouseHandler mh, long window, double xOffset, double yOffset) {
        SyntheticMouseEvents.run(() -> invoke(MH_ON_SCROLL, mh, window, xOffset, yOffset));
    }

    // ── Screen list fields ─────────────────────────────────────────────────

    private static final Field SCREEN_CHILDREN = field(Screen.class, "children");
    private static final Field SCREEN_RENDERABLES = field(Screen.class, "renderables");
    private static final Field SCREEN_NARRATABLES = field(Screen.class, "narratables");

    @SuppressWarnings("unchecked")
    public static List<GuiEventListener> getScreenChildren(Screen screen) {
        // Field.get returns the list object stored in the screen, not a copy, so changes made to
        // it change the screen's own children.
        return (List<GuiEventListener>) get(SCREEN_CHILDREN, screen);
    }

    @SuppressWarnings("unchecked")
    public static List<Renderable> getScreenRenderables(Screen screen) {
        return (List<Renderable>) get(SCREEN_RENDERABLES, screen);
    }

    @SuppressWarnings("unchecked")
    public static List<NarratableEntry> getScreenNarratables(Screen screen) {
        return (List<NarratableEntry>) get(SCREEN_NARRATABLES, screen);
    }

    // ── AbstractContainerScreen private members ────────────────────────────

    private static final Method ACS_SLOT_CLICKED = method(AbstractContainerScreen.class,
            "slotClicked", Slot.class, int.class, int.class, ContainerInput.class);
    private static final Field ACS_HOVERED_SLOT = field(AbstractContainerScreen.class, "hoveredSlot");
    private static final Field ACS_LEFT_POS = field(AbstractContainerScreen.class, "leftPos");
    private static final Field ACS_TOP_POS = field(AbstractContainerScreen.class, "topPos");

    public static void slotClicked(AbstractContainerScreen<?> screen, Slot slot, int index, int button, ContainerInput type) {
        invoke(ACS_SLOT_CLICKED, screen, slot, index, button, type);
    }

    public static Slot getHoveredSlot(AbstractContainerScreen<?> screen) {
        // The cast passes null through when the field is null, so callers must check the result
        // before using it.
        return (Slot) get(ACS_HOVERED_SLOT, screen);
    }

    public static int getLeftPos(AbstractContainerScreen<?> screen) { return getInt(ACS_LEFT_POS, screen); }
    public static int getTopPos(AbstractContainerScreen<?> screen) { return getInt(ACS_TOP_POS, screen); }

    // ── AbstractRecipeBookScreen ───────────────────────────────────────────

    private static final Field ARBS_RECIPE_BOOK = field(AbstractRecipeBookScreen.class, "recipeBookComponent");

    @SuppressWarnings("unchecked")
    public static RecipeBookComponent<?> getRecipeBookComponent(AbstractRecipeBookScreen<?> screen) {
        return (RecipeBookComponent<?>) get(ARBS_RECIPE_BOOK, screen);
    }

    // ── AbstractWidget.height (protected) ──────────────────────────────────

    private static final Field WIDGET_HEIGHT = field(AbstractWidget.class, "height");

    /**
     * setInt writes the field directly and does not go through any setter the widget defines.
     */
    public static void setWidgetHeight(AbstractWidget widget, int h) { setInt(WIDGET_HEIGHT, widget, h); }
    public static int getWidgetHeight(AbstractWidget widget) { return getInt(WIDGET_HEIGHT, widget); }

    // ── KeyMapping private fields ──────────────────────────────────────────

    private static final Field KM_IS_DOWN = field(KeyMapping.class, "isDown");
    private static final Field KM_CLICK_COUNT = field(KeyMapping.class, "clickCount");
    private static final Field KM_KEY = field(KeyMapping.class, "key");

    /**
     * A press sets isDown and raises clickCount by one, for example from 2 to 3. A release only
     * clears isDown and leaves clickCount as it is, so several presses add up in the count.
     */
    public static void setKeyMappingPressed(KeyMapping mapping, boolean pressed) {
        try {
            if (pressed) {
                KM_IS_DOWN.setBoolean(mapping, true);
                KM_CLICK_COUNT.setInt(mapping, KM_CLICK_COUNT.getInt(mapping) + 1);
            } else {
                KM_IS_DOWN.setBoolean(mapping, false);
            }
        } catch (Exception e) {
            // The call never returns normally. Its RuntimeException return type only lets the code
            // write it as a throw statement the compiler accepts.
            throw rethrow(e);
        }
    }

    public static InputConstants.Key getKeyMappingKey(KeyMapping mapping) {
        try {
            return (InputConstants.Key) KM_KEY.get(mapping);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static Field field(Class<?> owner, String name) {
        try {
            // getDeclaredField finds only members declared on owner itself, not inherited ones, so
            // each lookup must name the class that declares the field.
            Field f = owner.getDeclaredField(name);
            // Without this call, reading or writing a private or protected field from here would
            // throw IllegalAccessException.
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            // Throwing ExceptionInInitializerError during static initialization aborts loading of
            // MixinBridges. The message carries the owner, the member and the original exception
            // text.
            throw new ExceptionInInitializerError("Field not found: " + owner.getName() + "." + name + ": " + e);
        }
    }

    private static Method method(Class<?> owner, String name, Class<?>... paramTypes) {
        try {
            Method m = owner.getDeclaredMethod(name, paramTypes);
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            throw new ExceptionInInitializerError("Method not found: " + owner.getName() + "." + name + ": " + e);
        }
    }

    private static Object get(Field f, Object obj) {
        try { return f.get(obj); } catch (Exception e) { throw rethrow(e); }
    }

    private static int getInt(Field f, Object obj) {
        try { return f.getInt(obj); } catch (Exception e) { throw rethrow(e); }
    }

    private static double getDouble(Field f, Object obj) {
        try { return f.getDouble(obj); } catch (Exception e) { throw rethrow(e); }
    }

    private static void setInt(Field f, Object obj, int v) {
        try { f.setInt(obj, v); } catch (Exception e) { throw rethrow(e); }
    }

    private static void setDouble(Field f, Object obj, double v) {
        try { f.setDouble(obj, v); } catch (Exception e) { throw rethrow(e); }
    }

    private static void invoke(Method m, Object obj, Object... args) {
        // The invoked method's return value is discarded.
        try { m.invoke(obj, args); } catch (Exception e) { throw rethrow(e); }
    }

    // Sneaky throw: rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
        // The cast to E is unchecked and erased, so t itself is thrown whatever its type, and
        // callers need not declare checked exceptions.
        throw (E) t;
    }
}
