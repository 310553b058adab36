/*
 * Adds default cursor and virtual-wheel tier sections to the client config for the version 6 to 7
 * hop, keeping any section already present. The tiers start disabled when the constructor flag is
 * true and enabled otherwise. The object is returned only if a section was added.
 */
package com.peldeto.controlflex.migrate.cfx;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.migrate.JsonStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Path;

public final class CfxV7Step extends JsonStep<Void> {
	private static final String CURSOR = "cursorTiers";
	private static final String WHEEL = "virtualWheelTiers";
	private final boolean userConfigBeforeV7;

	public CfxV7Step(boolean userConfigBeforeV7) {
		super(new MigrationStep.Version(6, 7));
		this.userConfigBeforeV7 = userConfigBeforeV7;
	}

	@Override
	public boolean applicable(Path file) {
		return file.toString().endsWith("cfx-client.json");
	}

	@Override
	public JsonObject apply(JsonObject json, MigrationContext ctx) {
		boolean changed = false;

		// Each section is checked on its own, so a config missing only one section gains just that
		// one.
		if (!json.has(CURSOR)) {
			json.add(CURSOR, tiers(!userConfigBeforeV7, 2, 5, 8, 20));
			changed = true;
		}
		if (!json.has(WHEEL)) {
			json.add(WHEEL, tiers(!userConfigBeforeV7, 300, 200, 100, 50));
			changed = true;
		}

		return changed ? json : null;
	}

	/**
	 * Builds one tier section from four speeds; the split points 32, 63 and 95 are the same for
	 * both sections.
	 */
	private static JsonObject tiers(boolean enable, int slow, int medium, int fast, int full) {
		JsonObject s = new JsonObject();
		s.addProperty("enable", enable);
		s.addProperty("slow", slow);
		s.addProperty("medium", medium);
		s.addProperty("fast", fast);
		s.addProperty("full", full);
		s.addProperty("split1", 32);
		s.addProperty("split2", 63);
		s.addProperty("split3", 95);
		return s;
	}
}
