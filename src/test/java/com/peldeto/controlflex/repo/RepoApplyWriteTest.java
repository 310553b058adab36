/*
 * Checks that RepoConfigApplier.applyCore writes a config into a user folder that does not exist
 * yet, replaces it on a second apply while reporting a backup name, records the last applied
 * content's hash in the tracker under the given name, and leaves no temporary files behind.
 */
package com.peldeto.controlflex.repo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepoApplyWriteTest {

    @Test
    void applyWritesIntoMissingFoldersThenReplacesAndRecordsTheHash(@TempDir Path dir) throws Exception {
        // Two levels below the temporary folder, neither of which exists yet, so the first apply
        // has to create both.
        Path userDir = dir.resolve("compat/user");
        Path content = dir.resolve("content.json");
        RepoAppliedTracker tracker = new RepoAppliedTracker(userDir);

        Files.writeString(content, "{\"v\":1}");
        assertTrue(RepoConfigApplier.applyCore(userDir, dir.resolve("backup"), content, "m", tracker, Instant.now()).success());
        Files.writeString(content, "{\"v\":2}");
        // Same tracker and name with changed content; m.json now exists, so this apply is expected
        // to report a backup file name.
        RepoConfigApplier.ApplyOutcome second =
                RepoConfigApplier.applyCore(userDir, dir.resolve("backup"), content, "m", tracker, Instant.now());

        assertNotNull(second.backupFileName());
        assertEquals("{\"v\":2}", Files.readString(userDir.resolve("m.json")));
        // SHA-256 of the applied bytes, lower-case hex.
        assertEquals("2b5442799fccc3af2e7e790017697373913b7afcac933d72fb5876de994f659a", tracker.snapshot().get("m"));
        // Files.list holds a directory handle, hence the try-with-resources.
        try (Stream<Path> files = Files.list(userDir)) {
            assertTrue(files.noneMatch(p -> p.getFileName().toString().contains(".tmp.")));
        }
    }
}
