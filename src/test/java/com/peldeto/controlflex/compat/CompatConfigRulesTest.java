/*
 * Tests the compat config rules: matching a mod version against range and exact entries,
 * whole-name wildcard matching for screen and state targets, reading driving entries and movement
 * policies from JSON, and keeping history order through a save and a load. Each config is built
 * from inline JSON, so every case stays visible in the test.
 */
package com.peldeto.controlflex.compat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.input.MovementPolicy;
import com.peldeto.controlflex.input.VehicleInputMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompatConfigRulesTest {

    /**
     * Wraps the given mod_versions array in a minimal mod object with mod_id "m", so each test
     * writes only the versions part.
     */
    private static ModCompatConfig config(String versions) {
        JsonObject json = JsonParser.parseString("{\"mod_id\":\"m\",\"mod_versions\":" + versions + "}").getAsJsonObject();
        return ModCompatConfig.fromJson(json);
    }

    @Test
    void versionEntriesMatchByNumericOrder() {
        // Versions compare by number in each part, not as text: 1.9.3 falls inside [1.2.0,1.10.0)
        // because 9 < 10. 1.2 is accepted at the inclusive lower bound, and 1.10.0 is left out by
        // the open upper bound.
        ModCompatConfig range = config("[{\"version\":\"[1.2.0,1.10.0)\"}]");
        assertTrue(range.hasVersionEntryFor("1.9.3"));
        assertTrue(range.hasVersionEntryFor("1.2"));
        assertFalse(range.hasVersionEntryFor("1.10.0"));
        assertFalse(range.hasVersionEntryFor("1.1.9"));

        ModCompatConfig exact = config("[{\"version\":\"1.20.1\"}]");
        // An exact entry still matches when a "+build" suffix follows, but 1.20.10 is a different
        // version from 1.20.1.
        assertTrue(exact.hasVersionEntryFor("1.20.1+build.7"));
        assertFalse(exact.hasVersionEntryFor("1.20.10"));

        // A range whose lower bound is above its upper bound matches nothing, not even 1.5.
        assertFalse(config("[{\"version\":\"[2.0,1.0]\"}]").hasVersionEntryFor("1.5"));
    }

    @Test
    void screenPatternsMatchTheWholeNameWithOnlyStarAsWildcard() {
        // The spaces around the pattern are ignored. The star matches any run of characters, but
        // the match must cover the whole name, so the trailing X fails.
        List<String> patterns = List.of(" net.minecraft.client.gui.screens.*Screen ");
        assertTrue(ScreenFqnPatterns.anyMatch(patterns, "net.minecraft.client.gui.screens.ChatScreen"));
        assertFalse(ScreenFqnPatterns.anyMatch(patterns, "net.minecraft.client.gui.screens.ChatScreenX"));
        // Only the star is a wildcard, so '.' and '?' must appear literally and "aXbc" does not
        // match.
        assertFalse(StateTarget.matches("entity:a.b?", "entity:aXbc"));
        assertTrue(StateTarget.matches("block:minecraft:*_log", "block:minecraft:oak_log"));
    }

    @Test
    void drivingInputModeAndMovementPolicyParse() {
        // Of these three driving entries, the test expects two to resolve. The first gets WASD
        // from " wasd " after trimming and case folding, and the second gets EIGHT_WAY.
        ModCompatConfig cfg = config("[{\"version\":\"\",\"driving\":["
                + "{\"targets\":[\"entity:minecraft:boat\"],\"inputMode\":\" wasd \"},"
                + "{\"targets\":[\"entity:minecraft:minecart\"]},"
                + "{\"targets\":[\"entity:minecraft:pig\"],\"inputMode\":\"fast\"}]}]");
        // resolveForVersion must run before getResolvedStateEntries, which returns the entries
        // chosen for that version.
        cfg.resolveForVersion("1.0");
        List<StateEntry> entries = cfg.getResolvedStateEntries();
        assertEquals(2, entries.size());
        assertEquals(VehicleInputMode.WASD, entries.get(0).inputMode);
        assertEquals(VehicleInputMode.EIGHT_WAY, entries.get(1).inputMode);

        // parseOr trims the name and ignores case. For an unknown name it returns the given
        // fallback.
        assertEquals(MovementPolicy.KEYBOARD_LIKE, MovementPolicy.parseOr(" keyboard_like ", MovementPolicy.ANALOG));
        assertEquals(MovementPolicy.ANALOG, MovementPolicy.parseOr("bogus", MovementPolicy.ANALOG));
    }

    /** The recorded state targets keep their recency across a save and a load, so trimming still drops the oldest. */
    @Test
    void stateTargetHistoryKeepsItsNewestFirstOrderAcrossASaveAndALoad(@TempDir Path dir) {
        // m:old is recorded before m:new, so the list has a known order to compare after the
        // reload.
        StateTargetHistory saved = new StateTargetHistory();
        saved.record(StateType.HOLDING, "m:old", null, null, 1);
        saved.record(StateType.HOLDING, "m:new", null, null, 2);
        StateTargetHistoryStore store = new StateTargetHistoryStore(dir.resolve("history.json"), saved);
        // The store is marked dirty, so flushOnShutdown has a change to write to history.json.
        store.markDirty();
        store.flushOnShutdown();
        StateTargetHistory loaded = new StateTargetHistory();
        // A fresh history is loaded from the same file. The comparison is of ordered lists, so the
        // order must survive as well as the contents.
        new StateTargetHistoryStore(dir.resolve("history.json"), loaded).load();
        assertEquals(saved.entries(StateType.HOLDING), loaded.entries(StateType.HOLDING));
    }
}
