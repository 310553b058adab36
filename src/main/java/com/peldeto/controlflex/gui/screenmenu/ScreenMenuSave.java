package com.peldeto.controlflex.gui.screenmenu;

import com.peldeto.controlflex.compat.CompatWriter;
import com.peldeto.controlflex.compat.ModCompatManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ScreenMenuSave {

	private ScreenMenuSave() {
	}

	/** A menu with neither a name nor any slots should be dropped on save. */
	public static boolean isEmpty(ScreenMenu menu) {
		// A named menu with no slots is kept; only a null name together with no slots counts as
		// empty.
		return menu == null || (menu.name() == null && menu.slots().isEmpty());
	}

	/**
	 * Merge {@code updated} into {@code current}, sorted by id. A null or empty
	 * {@code updated} removes the matching menu id; otherwise it is added or
	 * replaces any existing menu with the same id.
	 */
	public static List<ScreenMenu> merge(List<ScreenMenu> current, ScreenMenu updated) {
		List<ScreenMenu> next = new ArrayList<>();
		if (current != null) {
			for (ScreenMenu m : current) {
				// Drops every menu sharing the updated id, so an empty update deletes it and a
				// real one replaces it.
				if (updated != null && m.id() == updated.id()) {
					continue;
				}
				next.add(m);
			}
		}
		if (!isEmpty(updated)) {
			next.add(updated);
		}
		next.sort(Comparator.comparingInt(ScreenMenu::id));
		return next;
	}

	/**
	 * Persist {@code menu} into the mod-scoped GUI's {@code menus} and
	 * reload it live. A null or empty menu deletes the matching id.
	 */
	public static boolean save(String modId, String guiFqn, ScreenMenu menu) {
		if (modId == null || modId.isBlank() || guiFqn == null || guiFqn.isBlank()) {
			return false;
		}
		// Merges with the cached list, so the cache must match disk; invalidate runs only after a
		// successful write.
		List<ScreenMenu> next = merge(ScreenMenuRegistry.menusFor(guiFqn), menu);
		if (!new CompatWriter().writeMenus(modId, guiFqn, next)) {
			return false;
		}
		ModCompatManager manager = ModCompatManager.getInstance();
		if (manager != null) {
			// A failed write returns false early, leaving the stale cache and live config
			// untouched.
			manager.reloadUserConfig(modId);
		}
		ScreenMenuRegistry.invalidate();
		return true;
	}
}
