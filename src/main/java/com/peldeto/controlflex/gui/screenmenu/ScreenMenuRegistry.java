package com.peldeto.controlflex.gui.screenmenu;

import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.util.LocalizedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/**
 * Looks up per-GUI screen menus from compat sources and filters their slots to the actions that
 * will actually run.
 */
public final class ScreenMenuRegistry {

	/**
	 * Keyed by GUI class name. Empty results are cached too, so a GUI with no menus is looked up
	 * only once. It is cleared only by invalidate().
	 */
	private static final Map<String, List<ScreenMenu>> CACHE = new HashMap<>();

	private static final List<String> BUILTIN_CANDIDATES = List.of();

	private ScreenMenuRegistry() {
	}

	public static List<ScreenMenu> menusFor(String guiFqn) {
		if (guiFqn == null || guiFqn.isEmpty()) {
			return List.of();
		}
		List<ScreenMenu> cached = CACHE.get(guiFqn);
		if (cached != null) {
			return cached;
		}
		ModCompatManager manager = ModCompatManager.getInstance();
		// Cache an unmodifiable snapshot of the compat-source list.
		List<ScreenMenu> menus = manager == null ? List.of()
				: List.copyOf(manager.findScreenMenus(guiFqn));
		CACHE.put(guiFqn, menus);
		return menus;
	}

	/** Resolved UI-language title for a menu card (see {@link LocalizedName}). */
	public static String displayName(ScreenMenu menu) {
		if (menu == null) {
			return "";
		}
		LocalizedName localized = LocalizedName.of(menu.name(), menu.translations());
		if (localized != null) {
			String resolved = localized.resolve(clientLang());
			if (resolved != null && !resolved.isBlank()) {
				return resolved;
			}
		}
		// Falls back when the name has no usable translation for the client language, labelling
		// the menu with its numeric id.
		return I18n.get("controlflex.screen_menu.title_default", menu.id());
	}

	/**
	 * Code of the game's selected language, or {@code en_us} when it cannot
	 * be determined.
	 */
	public static String clientLang() {
		Minecraft mc = Minecraft.getInstance();
		return mc == null || mc.getLanguageManager() == null
				? "en_us" : mc.getLanguageManager().getSelected();
	}

	/** @return the menu with the given {@code id} for this GUI, or {@code null}. */
	public static ScreenMenu menuById(String guiFqn, int id) {
		for (ScreenMenu menu : menusFor(guiFqn)) {
			if (menu.id() == id) {
				return menu;
			}
		}
		return null;
	}

	/**
	 * Slots of {@code menu} that will render: a slot whose action is not
	 * relevant on the GUI layer or cannot be resolved is excluded. A
	 * ControlFlex/vanilla id is checked against the binding registry; a
	 * {@code modid:name} id against the mod's registered KeyMapping, checked
	 * at use time.
	 */
	public static List<ScreenMenuSlot> usableSlots(ScreenMenu menu) {
		return usableSlots(menu, ScreenMenuRegistry::isGuiRelevant,
				ScreenMenuRegistry::isResolvable);
	}

	/** {@link #usableSlots} core over predicates. */
	static List<ScreenMenuSlot> usableSlots(ScreenMenu menu, Predicate<String> guiRelevant,
											Predicate<String> resolvable) {
		if (menu == null) {
			return List.of();
		}
		return ScreenMenuFilter.usable(menu.slots(), guiRelevant, resolvable);
	}

	public static void invalidate() {
		CACHE.clear();
	}

	/**
	 * Whether {@code actionId} will actually run when triggered from a screen
	 * menu: its action must be GUI-relevant and its binding still present.
	 * Vanilla catalogue actions (no {@code :}) are always resolvable; a
	 * {@code modid:name} id resolves only while that mod still registers it.
	 */
	public static boolean isSlotAvailable(String actionId) {
		return ScreenMenuFilter.isUsable(actionId,
				ScreenMenuRegistry::isGuiRelevant, ScreenMenuRegistry::isResolvable);
	}

	/**
	 * Ordered, de-duplicated action ids offered by the editor's "add slot"
	 * picker: the built-in candidates, then the GUI keys of every compatible
	 * mod that apply to {@code guiFqn}. A mod whose compat binds no GUI keys
	 * contributes nothing.
	 */
	public static List<String> candidateActions(String guiFqn) {
		LinkedHashSet<String> out = new LinkedHashSet<>(BUILTIN_CANDIDATES);
		ModCompatManager manager = ModCompatManager.getInstance();
		if (manager != null && guiFqn != null && !guiFqn.isEmpty()) {
			for (String modId : manager.getAllCompatModIds()) {
				for (String key : manager.getGuiKeysForMod(modId)) {
					if (manager.keyAppliesToScreen(modId, key, guiFqn)) {
						out.add(modId + ":" + key);
					}
				}
			}
		}
		// Keep only actions that will actually run when triggered.
		List<String> result = new ArrayList<>();
		for (String id : out) {
			// Filters after de-duplication. Resolvability is checked live against the manager, so
			// the result can change between calls.
			if (isGuiRelevant(id) && isResolvable(id)) {
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * The {@code modid} owning {@code actionId}, or {@code null} for
	 * ControlFlex-internal / vanilla actions.
	 */
	public static String sourceOf(String actionId) {
		if (actionId == null) {
			return null;
		}
		int idx = actionId.indexOf(':');
		// A colon at index 0, or no colon at all, counts as having no owning mod.
		return idx <= 0 ? null : actionId.substring(0, idx);
	}

	private static boolean isGuiRelevant(String actionId) {
		return BindingRegistry.isActionRelevantForLayer(actionId, "gui");
	}

	private static boolean isResolvable(String actionId) {
		// Ids without a colon are never checked against the manager, so they always pass this
		// check.
		if (!actionId.contains(":")) {
			return true;
		}
		ModCompatManager manager = ModCompatManager.getInstance();
		return manager != null && manager.getKeyMappingForAction(actionId) != null;
	}

}
