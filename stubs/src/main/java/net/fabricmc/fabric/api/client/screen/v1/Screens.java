// Stand-in for the Fabric API's Screens: the widgets that mods add to a screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/**
 * A view of the screen's own widget lists (children, renderables, narratables): a widget added here is drawn,
 * clicked and narrated with the screen's own, before them when added at index 0. The screen's (re)init empties it.
 */
public final class Screens {

    private Screens() {
    }

    public static List<AbstractWidget> getWidgets(Screen screen) {
        List<Object> children = list(screen, "children");
        List<Object> renderables = list(screen, "renderables");
        List<Object> narratables = list(screen, "narratables");
        // Set is not overridden here, so it throws AbstractList's UnsupportedOperationException,
        // unlike Fabric's own widget list, which replaces the widget.
        return new AbstractList<>() {
            @Override
            public AbstractWidget get(int index) {
                return widgets().get(index);
            }

            @Override
            public int size() {
                return widgets().size();
            }

            @Override
            public void add(int index, AbstractWidget widget) {
                AbstractWidget next = index < size() ? get(index) : null;
                for (List<Object> list : List.of(children, renderables, narratables)) {
                    list.add(next == null ? list.size() : list.indexOf(next), widget);
                }
            }

            @Override
            public AbstractWidget remove(int index) {
                AbstractWidget widget = get(index);
                screen.removeWidget(widget);
                return widget;
            }

            private List<AbstractWidget> widgets() {
                return children.stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Screen screen, String name) {
        try {
            Field field = Screen.class.getDeclaredField(name);
            field.setAccessible(true);
            return (List<Object>) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Screen." + name, e);
        }
    }
}
