package com.peldeto.controlflex.platform.client.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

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

    /** A pad button bound in the profile to radial menu 1 opens its ring; the stick picks the top slot and A runs it. */
    @Test
    void aBoundButtonOpensTheRadialMenuWhereTheStickPicksTheSlotThatRuns() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("game/config/controlflex/profiles")).resolve("recommend.json"),
                "{\"mainActionBindings\": {\"controlflex:key.controlflex.open_radial_menu_1\": \"dpadLeft|HOLD\"}}");
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpleft\ntick 5\nstate\n"
                + "pad axis righty -1\ntick 5\npad press a\ntick 2\npad release a\ntick 5\nstate\nquit\n");
        assertTrue(log.contains("screen com.peldeto.controlflex.gui.radial.RadialMenuScreen \"Radial Menu 1\""), log);
        assertTrue(log.contains("screen net.minecraft.client.gui.screens.inventory.InventoryScreen"), log); // slot 0: key.inventory
    }

    /** Joining a world with the pad attached: no guide card at first, the first-join card on the HUD once its delay passed. */
    @Test
    void joiningAWorldWithThePadShowsTheFirstJoinGuideCardAfterItsDelay() throws Exception {
        play("pad attach\ntick 10\njoin local\ntick 5\npng " + dir.resolve("before.png") + "\ntick 45\npng "
                + dir.resolve("card.png") + "\nquit\n");
        BufferedImage before = ImageIO.read(dir.resolve("before.png").toFile());
        BufferedImage card = ImageIO.read(dir.resolve("card.png").toFile());
        int w = card.getWidth();
        long changed = IntStream.range(0, w * card.getHeight() / 4)
                .filter(i -> before.getRGB(i % w, i / w) != card.getRGB(i % w, i / w)).count();
        assertTrue(changed > 1000, "pixels the card changed at the HUD's top: " + changed);
    }

    /** The pad's chat button opens chat with the keyboard dock; A types the dock's selected key into the chat field. */
    @Test
    void thePadsChatButtonOpensTheKeyboardDockWhoseKeyTypesIntoTheChatField() throws Exception {
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpdown\ntick 2\npad release dpdown\ntick 5\n"
                + "pad press a\ntick 2\npad release a\ntick 3\nstate\nquit\n");
        assertTrue(log.contains("screen net.minecraft.client.gui.screens.ChatScreen"), log);
        assertTrue(log.contains("\"Chat\" text \"/\""), log); // the dock's first key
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
