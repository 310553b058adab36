/*
 * Tells whether a compat key JSON uses the old layout from the shape of its fields alone. An array
 * mod_versions means the new layout. An array versions, a non-array loader or any listed legacy
 * array means the old one.
 */
package com.peldeto.controlflex.migrate.compat;

import com.google.gson.JsonObject;

public final class CompatDetector {
	private CompatDetector() {
	}

	public static boolean isOldFormat(JsonObject json) {
		if (json.has("mod_versions") && json.get("mod_versions").isJsonArray())
			return false;
		if (json.has("versions") && json.get("versions").isJsonArray())
			return true;

		if (json.has("loader") && !json.get("loader").isJsonArray())
			return true;

		for (String arrKey : new String[]{"guiKeys", "leftStick", "rightStick",
				"specialActionKeys", "skipForgeKeys", "skipVanillaKeys"}) {
			if (json.has(arrKey) && json.get(arrKey).isJsonArray())
				return true;
		}
		return false;
	}
}
