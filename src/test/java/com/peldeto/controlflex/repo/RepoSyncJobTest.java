/*
 * Runs the community-config sync against a JDK HttpServer on localhost that answers from the FILES
 * map. The server, its base URL and the fake installed mod cfxsync are set up once in @BeforeAll
 * and shared by both tests. The first test starts the sync through RepoService with the official
 * base URL property pointing at /repo, and expects the config to be stored under its hash, copied
 * into the user folder and marked auto-applied. The second builds a RepoSyncJob directly with one
 * source that serves nothing and one whose config does not match the manifest's hash, and expects
 * exactly one failure and no stored content.
 */
package com.peldeto.controlflex.repo;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The community-config sync job against repos served on this machine. */
class RepoSyncJobTest {

    /**
     * The job asks for paths under this version and loader, so the served paths only match when
     * the job is given the same version name, as the second test passes MC.
     */
    private static final String MC = SharedConstants.getCurrentVersion().name();
    private static final String DIR = "/" + MC + "/fabric/";
    private static final byte[] CONFIG =
            "{\"mod_id\":\"cfxsync\",\"config_version\":\"1.0.0\",\"mod_versions\":[]}".getBytes(UTF_8);
    /**
     * Computed from CONFIG itself, so the manifest always names the exact bytes /repo serves,
     * while /tampered serves "{}" under the same hash and can never match.
     */
    private static final String SHA = sha256(CONFIG);
    /**
     * One item whose path is relative to DIR, so the job fetches DIR + "cfxsync/cfxsync.json" from
     * the same source.
     */
    private static final byte[] MANIFEST = ("{\"schemaVersion\":1,\"items\":[{\"mod_id\":\"cfxsync\","
            + "\"path\":\"cfxsync/cfxsync.json\",\"sha256\":\"" + SHA + "\"}]}").getBytes(UTF_8);
    /** repo/ serves the manifest and the config it names; tampered/ the same manifest with other bytes. */
    private static final Map<String, byte[]> FILES = Map.of(
            "/repo" + DIR + "manifest.json", MANIFEST,
            "/repo" + DIR + "cfxsync/cfxsync.json", CONFIG,
            "/tampered" + DIR + "manifest.json", MANIFEST,
            "/tampered" + DIR + "cfxsync/cfxsync.json", "{}".getBytes(UTF_8));

    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void serveAndInstallTheMod() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            // Lookup is by path only, so a query string is ignored; any path not in FILES, such as
            // everything under /missing, gets a 404.
            byte[] body = FILES.get(ex.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            // Closing the exchange ends the response, so the client sees the body complete.
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // Registers cfxsync 1.0.0 as an installed mod, matching the manifest's mod_id; the first
        // test passes no mod list itself and depends on this.
        FabricLoader.getInstance().addMod(new ModContainer(
                new ModMetadata("cfxsync", "CFX Sync", new Version("1.0.0"), "", Map.of()),
                new ModOrigin(ModOrigin.Kind.PATH, List.of()), List.of()));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void theStartSyncDownloadsAnInstalledModsConfigAndAutoAppliesIt(@TempDir Path gameDir) throws Exception {
        // Points the official source at /repo on the local server; the property stays set for the
        // rest of the JVM.
        System.setProperty(RepoSourceManager.OFFICIAL_BASE_URL_PROPERTY, base + "/repo");
        // The client is created with the temporary folder as its game directory, which
        // compatBaseDir(gameDir) resolves against below.
        new Minecraft(gameDir.toFile());
        RepoService.init();
        RepoSyncJob job = RepoService.get().job();
        // Waits at most 20 seconds; if the job is still running the next assert fails on its state
        // and prints its logs.
        job.join(20_000);

        assertEquals(RepoSyncJob.State.FINISHED, job.state(), job.logsText());
        Path compat = RepoPaths.compatBaseDir(gameDir);
        // The downloaded config is stored by hash under repo/content/cfxsync/, and separately
        // copied to user/cfxsync.json as the applied file.
        assertArrayEquals(CONFIG, Files.readAllBytes(compat.resolve("repo/content/cfxsync/" + SHA + ".json")));
        assertArrayEquals(CONFIG, Files.readAllBytes(compat.resolve("user/cfxsync.json")));
        // Checked through a new tracker over the same user folder, not the one the job used.
        assertTrue(new RepoAppliedTracker(compat.resolve("user")).isAutoApplyDone("cfxsync"));
    }

    @Test
    void aMissingManifestIsNoFailureAndAConfigNotMatchingItsShaIsRefused(@TempDir Path repoDir) throws Exception {
        // Two sources: /missing has no entries at all, so its manifest request gets a 404;
        // /tampered serves a config whose bytes differ from the manifest's hash.
        Files.writeString(RepoPaths.sourcesFile(repoDir), "{\"sources\":[{\"baseUrl\":\"" + base + "/missing\"},"
                + "{\"baseUrl\":\"" + base + "/tampered\"}]}");
        // As RepoService builds the job.
        RepoSyncJob job = new RepoSyncJob(new RepoSourceManager(repoDir),
                new RepoSyncEngine(repoDir, new RepoHttpClient()), MC, "fabric");
        // The mod set is given explicitly here instead of coming from the installed mods.
        job.start(null, Set.of("cfxsync"));
        job.join(20_000);

        assertEquals(RepoSyncJob.State.FINISHED, job.state(), job.logsText());
        // Exactly one failure: the 404 manifest adds none, and the failure is reported under the
        // mod id cfxsync rather than a source.
        assertEquals(1, job.failures().size(), job.logsText());
        assertEquals("cfxsync", job.failures().get(0).sourceId());
        assertTrue(job.failures().get(0).message().contains("sha256 mismatch"), job.logsText());
        // Refused bytes are never stored; the content folder for cfxsync is not even created.
        assertFalse(Files.exists(RepoPaths.contentDir(repoDir, "cfxsync")));
    }
}
