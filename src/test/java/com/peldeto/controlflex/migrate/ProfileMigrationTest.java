/*
 * Runs the full MigrationGate over game directories built from fixtures and checks the results.
 * Old profiles and the legacy bindings file reach the current profile version with their bindings
 * kept, and the gamepad selection reaches version 3. Each rewritten original is saved under
 * backup/ with its old version in the file name. An empty directory gains no files. Old compat,
 * client and repo-sources files are also rewritten to the current format. Every test goes through
 * start, which passes a context whose predicate returns false for every id and whose loader is
 * "fabric".
 */
package com.peldeto.controlflex.migrate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.compat.ProfileBindingMaterializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The profile and gamepad steps, run through MigrationGate the way ControlFlex.initializeClient runs it. */
class ProfileMigrationTest {

    /**
     * A new MigrationReport is made on each call, so no result carries over between tests.
     */
    private static void start(Path gameDir) {
        MigrationGate.getInstance().run(new MigrationContext(gameDir, id -> false, "fabric"), new MigrationReport());
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void oldProfilesReachCurrentVersionWithBindingsIntact(@TempDir Path dir) throws IOException {
        // Both directories come from the same fixture. "old" is never migrated and serves as the
        // before picture for "game".
        Path old = FixtureMigrator.prepareGameDir(dir.resolve("old"));
        Path game = FixtureMigrator.prepareGameDir(dir.resolve("game"));
        Path profiles = game.resolve("config/controlflex/profiles");
        start(game);
        // The legacy bindings file is imported as the chosen profile and migrated in the same start.
        assertFalse(Files.exists(game.resolve("config/controlflex-bindings.json")));

        // "mine" is the legacy bindings file imported as a profile, so its before file is
        // controlflex-bindings.json rather than a profile file.
        for (String name : List.of("recommend", "basic", "bedrock", "mine")) {
            Path before = name.equals("mine") ? old.resolve("config/controlflex-bindings.json")
                    : old.resolve("config/controlflex/profiles/" + name + ".json");
            JsonObject in = read(before), out = read(profiles.resolve(name + ".json"));
            // The expected main bindings are built from the old ones. The Y latch becomes
            // toggle_sneak with TOGGLE, while sneak keeps buttonY as HOLD.
            if (name.equals("mine")) { // its sneak latch moves to toggle_sneak; sneak keeps the button as HOLD
                in.getAsJsonObject("mainActionBindings").addProperty("sneak", "buttonY|HOLD");
                in.getAsJsonObject("mainActionBindings").addProperty("toggle_sneak", "buttonY|TOGGLE");
            }
            assertEquals(ProfileBindingMaterializer.CURRENT_PROFILE_VERSION, ProfileBindingMaterializer.readVersion(out), name);
            // Main bindings must match exactly and an overlay object must exist. Shift sections
            // need only keep the keys the old file had, so added keys are allowed.
            assertEquals(in.get("mainActionBindings"), out.get("mainActionBindings"), name);
            assertTrue(out.get("overlayActionBindings").isJsonObject(), name);
            for (String shift : ProfileBindingMaterializer.SHIFT_SECTION_KEYS) {
                JsonObject section = out.getAsJsonObject(shift);
                if (in.has(shift)) in.getAsJsonObject(shift).entrySet()
                        .forEach(e -> assertEquals(e.getValue(), section.get(e.getKey()), name + " " + shift));
            }
        }
        JsonObject recommend = read(profiles.resolve("recommend.json"));
        // These spot checks on recommend cover its long-press threshold of 600 ms, a shift binding
        // on the left stick, and an overlay binding for use.
        assertEquals(600, recommend.getAsJsonObject("thresholds").get("longPressThresholdMs").getAsInt());
        assertEquals("leftStickUp|HOLD", recommend.getAsJsonObject("shift1ActionBindings").get("move_forward").getAsString());
        assertEquals("key_E|HOLD", recommend.getAsJsonObject("overlayActionBindings").get("use").getAsString());

        JsonObject gamepad = read(game.resolve("config/controlflex/gamepad-selection.json"));
        assertEquals(3, gamepad.get("version").getAsInt());
        // The gamepad file moves to version 3 with its ordinalMap unchanged.
        assertEquals(read(old.resolve("config/controlflex/gamepad-selection.json")).get("ordinalMap"), gamepad.get("ordinalMap"));
    }

    @Test
    void freshGameDirGainsNoProfile(@TempDir Path game) {
        // A game directory with nothing to migrate gets no profiles folder, no gamepad file and no
        // backup folder.
        start(game);
        Path cfx = game.resolve("config/controlflex");
        assertFalse(Files.exists(cfx.resolve("profiles")));
        assertFalse(Files.exists(cfx.resolve("gamepad-selection.json")));
        assertFalse(Files.exists(cfx.resolve("backup")));
    }

    @Test
    void rewrittenFilesLeaveTheirBackup(@TempDir Path dir) throws IOException {
        Path old = FixtureMigrator.prepareGameDir(dir.resolve("old"));
        Path game = FixtureMigrator.prepareGameDir(dir.resolve("game"));
        start(game);
        Path backup = game.resolve("config/controlflex/backup");
        // Files.mismatch returns -1 when two files are byte-identical. Each backup name carries
        // the version read from its original: recommend v0, basic v2, bedrock v3, and the legacy
        // bindings and gamepad file v1.
        assertEquals(-1, Files.mismatch(old.resolve("config/controlflex/profiles/recommend.json"), backup.resolve("profile/recommend.v0.json")));
        assertEquals(-1, Files.mismatch(old.resolve("config/controlflex/profiles/basic.json"), backup.resolve("profile/basic.v2.json")));
        assertEquals(-1, Files.mismatch(old.resolve("config/controlflex/profiles/bedrock.json"), backup.resolve("profile/bedrock.v3.json")));
        assertEquals(-1, Files.mismatch(old.resolve("config/controlflex-bindings.json"), backup.resolve("profile/controlflex-bindings.v1.json")));
        assertEquals(-1, Files.mismatch(old.resolve("config/controlflex/gamepad-selection.json"), backup.resolve("gamepad/gamepad-selection.v1.json")));
    }

    /** Old compat (a *_keys.json), cfx-client.json and repo sources files reach the current format at start; the compat and
     *  repo originals are kept in backup/. */
    @Test
    void oldCompatClientAndRepoFilesAreRewrittenAndTheCompatAndRepoOnesBackedUp(@TempDir Path game) throws IOException {
        // createDirectories returns the mods path, and two getParent calls step back up to
        // config/controlflex.
        Path cfx = Files.createDirectories(game.resolve("config/controlflex/compat/mods")).getParent().getParent();
        String keys = "{\"mod_id\":\"foo\",\"loader\":\"both\",\"versions\":[{\"version\":\"\",\"guiKeys\":[\"key.foo.a\"]}]}";
        String sources = "{\"sources\":[{\"baseUrl\":\"" + com.peldeto.controlflex.repo.RepoOfficialSources.CDN_PREFIX
                + "0.8.2\",\"builtin\":true}]}";
        Files.writeString(cfx.resolve("compat/mods/foo_keys.json"), keys);
        Files.writeString(cfx.resolve("cfx-client.json"), "{\"controllerDisabled\": true, \"scrollRepeatMs\": 20}");
        Files.writeString(Files.createDirectories(cfx.resolve("compat/repo")).resolve("sources.json"), sources);
        start(game);
        // The old file is renamed from foo_keys.json to foo.json. Its loader "both" becomes
        // ["forge","fabric"], versions becomes mod_versions, and the guiKeys list becomes a
        // screenKeys object that maps each key to an empty object.
        assertEquals("{\"mod_id\":\"foo\",\"loader\":[\"forge\",\"fabric\"],\"mod_versions\":[{\"version\":\"\",\"screenKeys\":"
                + "{\"key.foo.a\":{}}}]}", read(cfx.resolve("compat/mods/foo.json")).toString());
        assertEquals(keys, Files.readString(cfx.resolve("backup/compat/foo_keys.v1.json")));
        JsonObject client = read(cfx.resolve("cfx-client.json"));
        // controllerDisabled true becomes controllerEnabled false. The repeat setting comes out as
        // virtualWheelRepeatMs 50, not the old 20, and cursorTiers.enable is added as false.
        assertEquals("false 50 false", client.get("controllerEnabled") + " " + client.get("virtualWheelRepeatMs") + " "
                + client.getAsJsonObject("cursorTiers").get("enable"));
        // The built-in source URL moves from 0.8.2 to 0.9.1, and the old file is kept as
        // sources.v0.8.2.json.
        assertEquals(sources.replace("0.8.2", "0.9.1"), Files.readString(cfx.resolve("compat/repo/sources.json")));
        assertEquals(sources, Files.readString(cfx.resolve("backup/repo/sources.v0.8.2.json")));
    }

    /** A special action on a GUI key keeps its phase-persistent flag when the old compat file is rewritten. */
    @Test
    void aPhasePersistentSpecialActionOnAGuiKeyKeepsItsFlag(@TempDir Path game) throws IOException {
        Path mods = Files.createDirectories(game.resolve("config/controlflex/compat/mods"));
        Files.writeString(mods.resolve("foo_keys.json"), "{\"mod_id\":\"foo\",\"versions\":[{\"version\":\"\",\"guiKeys\":"
                + "[\"key.foo.a\"],\"specialActionKeys\":[{\"keyName\":\"key.foo.a\",\"flags\":[\"PHASE_PERSISTENT\"]}]}]}");
        start(game);
        // The PHASE_PERSISTENT flag becomes a phasePersistentKeys entry that maps the key to both
        // phases, inGame and screen.
        assertEquals("{\"key.foo.a\":[\"inGame\",\"screen\"]}", read(mods.resolve("foo.json")).getAsJsonArray("mod_versions")
                .get(0).getAsJsonObject().get("phasePersistentKeys").toString());
    }
}
