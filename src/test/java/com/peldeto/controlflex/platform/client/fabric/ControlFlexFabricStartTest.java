package com.peldeto.controlflex.platform.client.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

/** Issue 8: the stand-in launcher starts the mod from its client entrypoint, in a JVM of its own as a player's. */
class ControlFlexFabricStartTest {

    @Test
    void everyMixinAppliesAndInitCompletesWithTheVirtualPadDetected(@TempDir Path dir) throws Exception {
        Path script = Files.writeString(dir.resolve("start.script"), "pad attach\ntick 20\nquit\n");
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.gameDir=" + dir.resolve("game"),
                "-Dcontrolflex.repo.officialBaseUrl=" + System.getProperty("controlflex.repo.officialBaseUrl"),
                "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName(), script.toString()).redirectErrorStream(true).start();
        String log = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, java.waitFor(), log);
        assertTrue(log.matches("(?s).*Mixin [0-9.]+: 2 configs, (\\d+) of \\1 mixins applied.*"), log);
        assertTrue(log.contains("ControlFlexFabric mod loaded successfully"), log);
        assertTrue(log.contains("Detected gamepad: Standin Virtual Pad"), log);
    }
}
