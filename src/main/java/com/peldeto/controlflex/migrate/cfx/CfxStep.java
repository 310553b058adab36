/*
 * Moves the client config from version 1 to 2 by folding three flat slot-snap keys into one nested
 * slotSnap section and by turning a disabled flag into an enabled flag. The object is edited in
 * place. It is returned only when at least one rewrite happened, and null otherwise.
 */
package com.peldeto.controlflex.migrate.cfx;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.migrate.JsonStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Path;

public class CfxStep extends JsonStep<Void> {

    public CfxStep() {
        super(new MigrationStep.Version(1, 2));
    }

    @Override
    public boolean applicable(Path file) {
        return file.toString().endsWith("cfx-client.json");
    }

    @Override
    public JsonObject apply(JsonObject json, MigrationContext ctx) {
        boolean changed = false;

        // An existing slotSnap section wins, and any old flat keys are then left untouched, so the
        // fold cannot run twice.
        if (!json.has("slotSnap")) {
            boolean hasOld = json.has("slotSnapEnabled") || json.has("slotSnapCarryOnly") || json.has("slotSnapDist");
            if (hasOld) {
                JsonObject section = new JsonObject();
                // Missing old keys fall back to defaults: only slotSnapDist=20 gives enable=true,
                // carryOnly=false, distance=20.
                section.addProperty("enable", json.has("slotSnapEnabled") ? json.get("slotSnapEnabled").getAsBoolean() : true);
                section.addProperty("carryOnly", json.has("slotSnapCarryOnly") ? json.get("slotSnapCarryOnly").getAsBoolean() : false);
                section.addProperty("distance", json.has("slotSnapDist") ? json.get("slotSnapDist").getAsInt() : 12);
                json.add("slotSnap", section);
                json.remove("slotSnapEnabled");
                json.remove("slotSnapCarryOnly");
                json.remove("slotSnapDist");
                changed = true;
            }
        }

        // controllerDisabled=true becomes controllerEnabled=false, and any controllerEnabled
        // already present is overwritten.
        if (json.has("controllerDisabled")) {
      boolean disabled = json.get("controllerDisabled").getAsBoolean();
            json.addProperty("controllerEnabled", !disabled);
            json.remove("controllerDisabled");
            changed = true;
        }

        return changed ? json : null;
    }
}
