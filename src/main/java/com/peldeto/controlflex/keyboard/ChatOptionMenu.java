/*
 * Holds the option list for a chat popup menu, the highlighted index and whether the menu is
 * shown. open() replaces the list and resets the highlight to 0, cycle() moves it, and indexAt()
 * maps a pointer's Y offset to a row.
 */
package com.peldeto.controlflex.keyboard;

import java.util.ArrayList;
import java.util.List;

public final class ChatOptionMenu {
    public record Option(String id, String label) {
        /**
         * Null id or label becomes an empty string, so labels() and idAt() never hand out null.
         */
        public Option {
            id = id == null ? "" : id;
            label = label == null ? "" : label;
        }
    }

    private List<Option> options = List.of();
    private int current;
    private boolean open;

    public void open(List<Option> opts) {
        // The list is copied, so later changes to the caller's list do not affect the menu.
        options = opts == null ? List.of() : List.copyOf(opts);
        current = 0;
        // An empty or null list leaves the menu closed, which makes cycle() a no-op.
        open = !options.isEmpty();
    }

    public void close() {
        open = false;
        options = List.of();
        current = 0;
    }

    public boolean isOpen() {
        return open;
    }

    public int current() {
        return current;
    }

    public List<String> labels() {
        var out = new ArrayList<String>(options.size());
        for (Option option : options) {
            out.add(option.label());
        }
        return List.copyOf(out);
    }

    /**
     * Out-of-range indexes, including -1 from indexAt, yield an empty id instead of throwing.
     */
    public String idAt(int index) {
        if (index < 0 || index >= options.size()) {
            return "";
        }
        return options.get(index).id();
    }

    public void cycle(int delta) {
        if (!open || options.isEmpty()) {
            return;
        }
        // Wrapping is delegated to ChatFocusController.wrap with the option count as the range.
        current = ChatFocusController.wrap(current, delta, options.size());
    }

    /**
     * Integer division picks the row. With rowHeight 12, localY 30 gives row 2, which is valid
     * only if count is at least 3. Otherwise the result is -1.
     */
    public static int indexAt(int localY, int rowHeight, int count) {
        if (rowHeight <= 0 || localY < 0 || count <= 0) {
            return -1;
        }
        int index = localY / rowHeight;
        return index < count ? index : -1;
    }
}
