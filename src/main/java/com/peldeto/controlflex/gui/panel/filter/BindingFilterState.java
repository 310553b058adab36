/*
 * Holds the binding panel's filter inputs: the search text, insertion-ordered mod and button id
 * sets, and a "none" flag for each dimension. Turning a none flag on clears its set, and
 * clearMods, clearButtons, setMods and setButtons turn it off. addMod and addButton leave the flag
 * alone, so callers reset it first, as BindingFilterSelection does. The none-flag setters are
 * package-private, so only code in this package can put a dimension into "nothing selected".
 */
package com.peldeto.controlflex.gui.panel.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 绑定面板的过滤条件模型。
 * 持有当前过滤条件，不持有原始数据；由 {@link BindingFilterEngine} 在 apply 时使用。
 *
 * 集合语义：
 * <ul>
 *   <li>空 set = 不限制（全部可渲染）</li>
 *   <li>包含任一项 = 只渲染集合内项</li>
 *   <li>modFilterNone / buttonFilterNone = 全部不渲染</li>
 * </ul>
 */
public final class BindingFilterState {

    /**
     * Never null: setQuery maps null to "" and trims, so a whitespace-only query counts as empty.
     */
    private String query = "";
    private final LinkedHashSet<String> buttonIds = new LinkedHashSet<>();
    private final LinkedHashSet<String> modIds = new LinkedHashSet<>();
    private boolean modFilterNone;
    private boolean buttonFilterNone;

    /**
     * True only with no query and both dimensions at "all"; BindingFilterEngine then skips
     * filtering entirely.
     */
    public boolean isEmpty() {
        return query.isEmpty() && BindingFilterSelection.isAllModsSelected(this)
                && BindingFilterSelection.isAllButtonsSelected(this);
    }

    public boolean modFilterNone() {
        return modFilterNone;
    }

    public boolean buttonFilterNone() {
        return buttonFilterNone;
    }

    /**
     * Setting false leaves the set as it is, so the caller decides what is selected afterwards.
     */
    void setModFilterNone(boolean v) {
        modFilterNone = v;
        if (v) {
            modIds.clear();
        }
    }

    void setButtonFilterNone(boolean v) {
        buttonFilterNone = v;
        if (v) {
            buttonIds.clear();
        }
    }

    public void clearMods() {
        modFilterNone = false;
        modIds.clear();
    }

    public void clearButtons() {
        buttonFilterNone = false;
        buttonIds.clear();
    }

    public void clear() {
        query = "";
        clearMods();
        clearButtons();
    }

    public void setQuery(String q) {
        query = q == null ? "" : q.trim();
    }

    public boolean addButton(String btn) {
        // Null and empty button ids are rejected, and duplicates return false.
        return btn != null && !btn.isEmpty() && buttonIds.add(btn);
    }

    public boolean removeButton(String btn) {
        return buttonIds.remove(btn);
    }

    public boolean addMod(String modId) {
        // Mods store null as "", so "" is a valid mod id here, unlike for buttons.
        return modIds.add(modId == null ? "" : modId);
    }

    public boolean removeMod(String modId) {
        return modIds.remove(modId == null ? "" : modId);
    }

    public void setMods(Collection<String> mods) {
        modFilterNone = false;
        modIds.clear();
        if (mods != null) {
            for (String m : mods) {
                modIds.add(m == null ? "" : m);
            }
        }
    }

    public void setButtons(Collection<String> buttons) {
        buttonFilterNone = false;
        buttonIds.clear();
        if (buttons != null) {
            for (String b : buttons) {
                if (b != null && !b.isEmpty()) {
                    buttonIds.add(b);
                }
            }
        }
    }

    public String query() {
        return query;
    }

    public Set<String> buttonIds() {
        // A read-only view that reflects later changes to the set.
        return Collections.unmodifiableSet(buttonIds);
    }

    public Set<String> modIds() {
        return Collections.unmodifiableSet(modIds);
    }
}
