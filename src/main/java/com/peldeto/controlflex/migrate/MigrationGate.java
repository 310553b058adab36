/*
 * Runs five migration chains over the game directory's config in a fixed order: profile, compat,
 * cfx, gamepad, then repo. Each step's result is tallied in a MigrationReport, and a step counts
 * as a success when it returns a non-null string. Each chain is guarded on its own, so an
 * exception in one logs a warning, counts one failure and lets the later chains run. The summary
 * is logged once all five have run.
 */
package com.peldeto.controlflex.migrate;

import com.peldeto.controlflex.migrate.cfx.CfxStep;
import com.peldeto.controlflex.migrate.cfx.CfxV4Step;
import com.peldeto.controlflex.migrate.cfx.CfxV7Step;
import com.peldeto.controlflex.migrate.compat.CompatFileStep;
import com.peldeto.controlflex.migrate.compat.CompatFormatStep;
import com.peldeto.controlflex.migrate.gamepad.GamepadSelectionStep;
import com.peldeto.controlflex.migrate.profile.ProfileFieldStep;
import com.peldeto.controlflex.migrate.profile.ProfileFileStep;
import com.peldeto.controlflex.migrate.profile.ProfileOverlaySeedStep;
import com.peldeto.controlflex.migrate.profile.ProfileV3Step;
import com.peldeto.controlflex.migrate.profile.ProfileV4Step;
import com.peldeto.controlflex.migrate.profile.ProfileV6Step;
import com.peldeto.controlflex.migrate.profile.ProfileVersionDetector;
import com.peldeto.controlflex.migrate.repo.RepoSourceVersionStep;
import com.peldeto.controlflex.repo.RepoPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Runs the independent migration chains; a failing chain is logged and counted without stopping
 * the others.
 */
public final class MigrationGate {

    private static final MigrationGate INSTANCE = new MigrationGate();
    public static MigrationGate getInstance() { return INSTANCE; }
    private MigrationGate() {}

    public void run(MigrationContext ctx, MigrationReport report) {
        try { runProfileChain(ctx, report); } catch (Exception e) { report.logWarning("profile chain failed: " + e.getMessage()); report.failed(); }
        try { runCompatChain(ctx, report); } catch (Exception e) { report.logWarning("compat chain failed: " + e.getMessage()); report.failed(); }
        try { runCfxChain(ctx, report); } catch (Exception e) { report.logWarning("cfx chain failed: " + e.getMessage()); report.failed(); }
        try { runGamepadChain(ctx, report); } catch (Exception e) { report.logWarning("gamepad chain failed: " + e.getMessage()); report.failed(); }
        try { runRepoChain(ctx, report); } catch (Exception e) { report.logWarning("repo chain failed: " + e.getMessage()); report.failed(); }
        report.logSummary();
    }

    /**
     * Runs the context-level profile step first, then passes each .json file in the profiles
     * folder through the version-gated steps.
     */
    private void runProfileChain(MigrationContext ctx, MigrationReport report) {
        ProfileFileStep pf = new ProfileFileStep();
        if (pf.apply(ctx) != null) report.success();
        Path profiles = ctx.gameDir().resolve("config/controlflex/profiles");
        // listFiles returns null when the folder is missing or can't be listed, which skips all
        // the per-file steps.
        File[] files = profiles.toFile().listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            ProfileFieldStep field = new ProfileFieldStep();
            ProfileV3Step v3 = new ProfileV3Step();
            ProfileOverlaySeedStep overlay = new ProfileOverlaySeedStep();
            ProfileV4Step v4 = new ProfileV4Step();
            ProfileV6Step v6 = new ProfileV6Step();
            for (File f : files) {
                // The version is detected once here, so the first two gates go by the version
                // before any step ran. A version below 2 runs both the field step and the v3 step,
                // 2 runs only the v3 step, and 3 or above counts one skip.
                int v = ProfileVersionDetector.detect(f.toPath());
                if (v < 2) { if (field.apply(f.toPath(), ctx) != null) report.success(); else report.skipped(); }
                if (v < 3) { if (v3.apply(f.toPath(), ctx) != null) report.success(); else report.skipped(); }
                else report.skipped();
                // The overlay seed step runs on every file, whatever its version.
                if (overlay.apply(f.toPath(), ctx) != null) report.success(); else report.skipped();
                // The version is detected again because earlier steps may have rewritten the file.
                // When it is already 4 or higher, nothing is counted for this step, unlike the v3
                // gate.
                if (ProfileVersionDetector.detect(f.toPath()) < 4) {
                    if (v4.apply(f.toPath(), ctx) != null) report.success(); else report.skipped();
                }
                if (ProfileVersionDetector.detect(f.toPath()) < 6) {
                    if (v6.apply(f.toPath(), ctx) != null) report.success(); else report.skipped();
                }
            }
        }
    }

    private void runCompatChain(MigrationContext ctx, MigrationReport report) {
        CompatFileStep file = new CompatFileStep();
        if (file.apply(ctx) != null) report.success();

        Path compat = ctx.gameDir().resolve("config/controlflex/compat");
        CompatFormatStep format = new CompatFormatStep();
        // The three layer folders are visited in this order, and a missing folder is passed over.
        for (String layer : List.of("default", "mods", "user")) {
            Path dir = compat.resolve(layer);
            File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(".json"));
            if (files == null) continue;
            for (File f : files) {
                // Files the format step does not apply to are passed over without counting a skip.
                if (!format.applicable(f.toPath())) continue;
                if (format.apply(f.toPath(), ctx) != null) report.success(); else report.skipped();
            }
        }
    }

    private void runCfxChain(MigrationContext ctx, MigrationReport report) {
        Path dir = ctx.gameDir().resolve("config/controlflex");
        Path cfx = dir.resolve("cfx-client.json");
        // Decided before any step runs, so the v7 step sees whether user config existed beforehand.
        boolean userConfigBeforeV7 = hasUserConfigBeforeV7(dir);
        // An existing cfx-client.json goes through the three steps in order, each reading what the
        // previous one wrote. Without the file, the v7 step creates it from an empty object.
        if (Files.exists(cfx)) {
            if (new CfxStep().apply(cfx, ctx) != null) report.success();
            if (new CfxV4Step().apply(cfx, ctx) != null) report.success();
            if (new CfxV7Step(userConfigBeforeV7).apply(cfx, ctx) != null) report.success();
        } else {
            if (new CfxV7Step(userConfigBeforeV7).create(cfx, ctx) != null) report.success();
        }
    }

    /** Whether cfx-client.json or any profile JSON file already exists in {@code configDir}. */
    static boolean hasUserConfigBeforeV7(Path configDir) {
        if (Files.exists(configDir.resolve("cfx-client.json"))) return true;
        Path profiles = configDir.resolve("profiles");
        // A profiles path that is not a folder counts as no user config.
        if (!Files.isDirectory(profiles)) return false;
        try (var s = Files.list(profiles)) {
            return s.anyMatch(p -> p.getFileName().toString().endsWith(".json")
                    && Files.isRegularFile(p));
        } catch (IOException e) {
            return true; // An unreadable profiles dir is treated as existing config.
        }
    }

    private void runGamepadChain(MigrationContext ctx, MigrationReport report) {
        Path gs = ctx.gameDir().resolve("config/controlflex/gamepad-selection.json");
        // A missing file, or a step that returns null, counts nothing, neither a success nor a
        // skip.
        if (Files.exists(gs) && new GamepadSelectionStep().apply(gs, ctx) != null) report.success();
    }

    private void runRepoChain(MigrationContext ctx, MigrationReport report) {
        // The sources file's location comes from RepoPaths, not from the config folder the other
        // chains use.
        Path sources = RepoPaths.sourcesFile(
                RepoPaths.repoDir(ctx.gameDir()));
        if (Files.exists(sources) && new RepoSourceVersionStep()
                .apply(sources, ctx) != null) report.success();
    }
}
