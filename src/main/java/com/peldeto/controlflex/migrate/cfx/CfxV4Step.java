/*
 * Renames scrollRepeatMs to virtualWheelRepeatMs in the client config for the version 3 to 4 hop,
 * clamping the number to the range 50 to 1000.
 */
package com.peldeto.controlflex.migrate.cfx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldeto.controlflex.migrate.JsonStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Path;

public class CfxV4Step extends JsonStep<Void> {
	private static final int MIN = 50;
	private static final int MAX = 1000;

	public CfxV4Step() {
		super(new MigrationStep.Version(3, 4));
	}

	@Override
	public boolean applicable(Path file) {
		return file.toString().endsWith("cfx-client.json");
	}

	@Override
	public JsonObject apply(JsonObject json, MigrationContext ctx) {
		boolean changed = false;

		if (json.has("scrollRepeatMs")) {
			if (!json.has("virtualWheelRepeatMs")) {
				JsonElement el = json.get("scrollRepeatMs");
				if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
					// Clamp into [MIN, MAX]: 20 becomes 50, 1500 becomes 1000, 300 stays 300.
					int v = Math.max(MIN, Math.min(MAX, el.getAsInt()));
					json.addProperty("virtualWheelRepeatMs", v);
					changed = true;
				}
			}
			// The old key is dropped even when the new key already exists or the old value is not
			// a number, so changed is set in every branch.
			json.remove("scrollRepeatMs");
			changed = true;
		}

		return changed ? json : null;
	}
}
