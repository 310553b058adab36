package com.peldeto.controlflex.platform.client.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

/** The mod started by the stand-in launcher from its client entrypoint, in a JVM of its own as a player's, and played by script. */
class ControlFlexFabricStartTest {

    @TempDir
    Path dir;

    /** Issue 8: every mixin applies and init completes with the virtual pad detected. */
    @Test
    void everyMixinAppliesAndInitCompletesWithTheVirtualPadDetected() throws Exception {
        String log = play("pad attach\ntick 20\nquit\n");
        assertTrue(log.matches("(?s).*Mixin [0-9.]+: 2 configs, (\\d+) of \\1 mixins applied.*"), log);
        assertTrue(log.contains("ControlFlexFabric mod loaded successfully"), log);
        assertTrue(log.contains("Detected gamepad: Standin Virtual Pad"), log);
    }

    /** The left stick walks the player through the mod's input on the player; damage rumbles the pad. */
    @Test
    void theLeftStickWalksThePlayerAndDamageRumblesThePad() throws Exception {
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad axis lefty -1\ntick 20\npad axis lefty 0\n"
                + "hurt 4\ntick 5\nstate\nquit\n");
        Matcher position = Pattern.compile("position (\\S+) (\\S+) (\\S+),").matcher(log);
        assertTrue(position.find(), log);
        assertTrue(Math.abs(Double.parseDouble(position.group(3))) > 1, "walked: " + position.group());
        Matcher rumble = Pattern.compile("last low (\\d+) high (\\d+), (\\d+) rumble calls").matcher(log);
        assertTrue(rumble.find(), log);
        assertTrue(Integer.parseInt(rumble.group(1)) > 0 && Integer.parseInt(rumble.group(3)) > 0, rumble.group());
    }

    private String play(String script) throws Exception {
        Path file = Files.writeString(dir.resolve("test.script"), script);
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.gameDir=" + dir.resolve("game"),
                "-Dcontrolflex.repo.officialBaseUrl=" + System.getProperty("controlflex.repo.officialBaseUrl"),
                "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName(), file.toString()).redirectErrorStream(true).start();
        String log = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, java.waitFor(), log);
        return log;
    }
}
