package com.peldeto.controlflex.platform.client.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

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

    /** Settings > Controllers: the left stick's dead zone slider at its end stops a small tilt walking; the pad's file keeps it. */
    @Test
    void aLeftStickDeadZoneSetInControllersStopsASmallTiltAndIsKept() throws Exception {
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nmouse move 382 48\nmouse down left\nmouse up left\n"
                + "tick 5\nmouse move 30 118\nmouse down left\nmouse up left\ntick 3\nmouse move 235 140\nmouse down left\n"
                + "mouse up left\ntick 3\njoin local\ntick 5\npad axis lefty -0.3\ntick 20\nstate\nquit\n");
        assertTrue(log.contains("player: position 0.00 0.00 0.00,"), log); // 0.25 at the default 0.20
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/gamepad-selection.json"))
                .contains("\"leftStickInnerDeadzone\": 0.5"), log);
    }

    /** A pad button bound in the profile's virtual keys to Q holds Q for the game (key.drop held) and its release lets go. */
    @Test
    void aPadButtonBoundToAVirtualKeyHoldsThatKeysMappingUntilReleased() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("game/config/controlflex/profiles")).resolve("recommend.json"),
                "{\"virtualKbmBindings\": {\"key.keyboard.q\": {\"mainLayer\": {\"enabled\": true, \"binding\": \"dpadLeft\"}}}}");
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpleft\ntick 5\nstate\npad release dpleft\ntick 5\n"
                + "state\nquit\n");
        assertTrue(log.matches("(?s).*key mappings held: \\[key\\.drop\\].*key mappings held: \\[\\].*"), log);
    }

    /** The Controls screen's ControlFlex button opens the settings; in a world, so does the Back+Start chord. */
    @Test
    void theControlsScreenButtonAndTheBackStartChordOpenTheSettings() throws Exception {
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nmouse move 382 48\nmouse down left\nmouse up left\n"
                + "tick 5\nstate\njoin local\ntick 5\nstate\npad press back\npad press start\ntick 3\nstate\nquit\n");
        assertTrue(log.matches("(?s).*screen com\\.peldeto\\.controlflex\\.gui\\.SettingsScreen.*screen none.*"
                + "screen com\\.peldeto\\.controlflex\\.gui\\.SettingsScreen.*"), log);
    }

    /** Issue 13: a mod's action bound only on the mod's screen, by its pack compat config, clicks its key mapping there. */
    @Test
    void aModActionBoundOnItsScreenClicksTheModsKeyMappingThere() throws Exception {
        String log = play(screenMod() + "pad press y\ntick 2\nquit\n");
        assertTrue(log.contains("[cfxmod] clicked on its screen"), log);
    }

    /** Issue 13: a screen menu opened by a held button opens once per press; its picked entry runs. */
    @Test
    void aScreenMenuOpenedByAHeldButtonOpensOncePerPress() throws Exception {
        String log = play(screenMod() + "pad press dpright\ntick 5\npad press a\ntick 2\npad release a\ntick 5\nquit\n");
        assertTrue(log.contains("[cfxmod] clicked on its screen"), log);
        assertEquals(2, log.split("open menu=2").length, log);
    }

    /** Issue 13: when a screen menu closes, the pointer goes back where it stood when the menu opened. */
    @Test
    void aClosedScreenMenuPutsThePointerBack() throws Exception {
        String log = play(screenMod() + "mouse move 100 50\npad press back\ntick 5\npad press b\ntick 2\npad release b\ntick 3\n"
                + "state\nquit\n");
        assertTrue(log.matches("(?s).*open menu=1.*close menu=1.*mouse: 100\\.0 50\\.0 .*"), log);
    }

    /** Puts {@link ScreenMod} on the class path with its pack compat config; returns the script's start, in its screen. */
    private String screenMod() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("mod")).resolve("fabric.mod.json"),
                "{\"id\": \"cfxmod\", \"entrypoints\": {\"client\": [\"" + ScreenMod.class.getName() + "\"]}}");
        Files.writeString(Files.createDirectories(dir.resolve("game/config/controlflex/compat/pack")).resolve("cfxmod.json"),
                ("{'mod_id': 'cfxmod', 'mod_versions': [{'version': '', 'screenKeys': {'key.cfxmod.c': {}}, 'screen': {'"
                + ScreenMod.Own.class.getName() + "': {'bindings': {'cfxmod:key.cfxmod.c': 'buttonY|PRESS', "
                + "'screen_menu_open_2': 'dpadRight|HOLD'}, 'menus': [{'id': 1, 'slots': [{'actionId': 'cfxmod:key.cfxmod.c'}]}, "
                + "{'id': 2, 'slots': [{'actionId': 'cfxmod:key.cfxmod.c'}]}]}}}]}").replace('\'', '"'));
        return "pad attach\ntick 10\njoin local\ntick 5\nkey down j\ntick 2\n";
    }

    /** A small mod: its key mapping key.cfxmod.c (key J) opens its screen when clicked out of screens; each click is logged. */
    public static class ScreenMod implements ClientModInitializer {
        public static class Own extends Screen {
            public Own() {
                super(Component.literal("cfxmod"));
            }
        }

        @Override
        public void onInitializeClient() {
            Minecraft mc = Minecraft.getInstance();
            KeyMapping key = new KeyMapping("key.cfxmod.c", 13,
                    KeyMapping.Category.register(Identifier.fromNamespaceAndPath("cfxmod", "keys")));
            mc.options.keyMappings = Stream.concat(Arrays.stream(mc.options.keyMappings), Stream.of(key))
                    .toArray(KeyMapping[]::new);
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                while (key.consumeClick()) {
                    System.out.println("[cfxmod] clicked" + (client.gui.screen() instanceof Own ? " on its screen" : ""));
                    if (client.gui.screen() == null) client.gui.setScreen(new Own());
                }
            });
        }
    }

    /** With the layer-switch tip on, holding the shift-layer button (LB) draws the tip on the HUD; its release clears it. */
    @Test
    void holdingTheShiftLayerButtonDrawsTheLayerSwitchTipAndReleasingClearsIt() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("game/config/controlflex")).resolve("cfx-client.json"),
                "{\"tips\": {\"layer_switch_enabled\": true}}");
        play("pad attach\ntick 10\njoin local\ntick 5\npad press leftshoulder\ntick 15\npng " + dir.resolve("held.png")
                + "\npad release leftshoulder\ntick 15\npng " + dir.resolve("after.png") + "\nquit\n");
        BufferedImage held = ImageIO.read(dir.resolve("held.png").toFile());
        BufferedImage after = ImageIO.read(dir.resolve("after.png").toFile());
        int w = after.getWidth();
        assertTrue(IntStream.range(0, w * after.getHeight()).allMatch(i -> after.getRGB(i % w, i / w) == after.getRGB(0, 0))); // sky only
        assertTrue(IntStream.range(0, w * 60).filter(i -> held.getRGB(i % w, i / w) != after.getRGB(i % w, i / w)).count() > 1000);
    }

    /** Settings > Other > Analog Movement: the server whitelist keeps a typed address in its file and refuses one with a bad port. */
    @Test
    void theAnalogMovementWhitelistKeepsAGoodAddressInItsFileAndRefusesABadPort() throws Exception {
        play(("tick 10\nscreen controls\ntick 2\nclick 382 48\nclick 20 147\nclick 200 61\nclick 197 157\n"
                + "type play.example.com:25570\nclick 402 157\nclick 197 157\ntype bad.example.com:70000\nclick 402 157\nquit\n")
                .replaceAll("click (\\d+) (\\d+)", "mouse move $1 $2\nmouse down left\nmouse up left\ntick 3"));
        String file = Files.readString(dir.resolve("game/config/controlflex/analog/server-whitelist.json"));
        assertEquals("{\"version\":1,\"entries\":[{\"kind\":\"address\",\"host\":\"play.example.com\",\"port\":25570}]}", file);
    }

    /** A mod's detail screen (Settings > Mod Adaptation) imports a config dropped on its import window into compat/user/,
     *  where it applies; a file for another mod is refused with its message (red). */
    @Test
    void aConfigDroppedOnAModsImportWindowLandsInCompatUserAndAppliesAndOneForAnotherModIsRefused() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("mod")).resolve("fabric.mod.json"), "{\"id\": \"cfxmod\"}");
        Files.writeString(dir.resolve("other.json"), "{\"mod_id\": \"othermod\"}");
        Files.writeString(dir.resolve("good.json"), "{\"mod_id\": \"cfxmod\", \"mod_versions\": [{\"version\": \"\", "
                + "\"inGameKeys\": {\"key.cfxmod.wave\": {}}}]}");
        String log = play(("tick 10\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 250 62\nclick 411 9\nclick 375 24\n"
                + "drop " + dir.resolve("other.json") + "\ntick 2\npng " + dir.resolve("refused.png") + "\ndrop "
                + dir.resolve("good.json") + "\ntick 2\nclick 292 166\nquit\n")
                .replaceAll("click (\\d+) (\\d+)", "mouse move $1 $2\nmouse down left\nmouse up left\ntick 3"));
        BufferedImage refused = ImageIO.read(dir.resolve("refused.png").toFile());
        int w = refused.getWidth();
        assertTrue(IntStream.range(0, w * refused.getHeight()).filter(i -> refused.getRGB(i % w, i / w) == 0xFFFF6666).count() > 100);
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/compat/user/cfxmod.json")).contains("key.cfxmod.wave"));
        assertTrue(log.contains("[ModCompat] cfxmod: key.cfxmod.wave sections=[inGameKeys]"), log);
    }

    private String play(String script) throws Exception {
        Path file = Files.writeString(dir.resolve("test.script"), script);
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.gameDir=" + dir.resolve("game"),
                "-Dcontrolflex.repo.officialBaseUrl=" + System.getProperty("controlflex.repo.officialBaseUrl"),
                "-cp", dir.resolve("mod") + File.pathSeparator + System.getProperty("java.class.path"),
                Launcher.class.getName(), file.toString()).redirectErrorStream(true).start();
        String log = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, java.waitFor(), log);
        return log;
    }
}
