/*
 * Runs the mod end to end. Each test writes config files and a text script into a fresh temporary
 * directory, then play() starts a separate JVM with Launcher, which runs the script against the
 * game and prints a log. Script commands drive a virtual pad, the keyboard and mouse, ticks, world
 * joins and screenshots, and the output of `state` is read back by the assertions. Tests check the
 * log with substrings or dotall regexes whose order matters, compare screenshots pixel by pixel,
 * or read the JSON the mod saved under game/config/controlflex. config(), the files for ScreenMod
 * and OverlayMod, and serve() must all be set up before play(), because the child JVM reads them
 * at start.
 */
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

    /**
     * JUnit gives each test method its own directory under the default lifecycle, so no file one
     * test leaves behind reaches another. The game dir (game/), the extra class path entry (mod),
     * the script and the screenshots all live here. A test that calls play() twice shares this
     * directory across both runs.
     */
    @TempDir
    Path dir;

    /** Issue 8: every mixin applies and init completes with the virtual pad detected. */
    @Test
    void everyMixinAppliesAndInitCompletesWithTheVirtualPadDetected() throws Exception {
        // The ticks after attaching give the child time to detect the pad before quit ends it. The
        // log also holds the startup output, because play() merges stderr into stdout.
        String log = play("pad attach\ntick 20\nquit\n");
        // The backreference \1 forces the applied count to equal the total: "2 configs, 17 of 17
        // mixins applied" matches, "16 of 17" does not. (?s) lets .* cross line breaks, so the
        // line may sit anywhere in the log.
        assertTrue(log.matches("(?s).*Mixin [0-9.]+: 2 configs, (\\d+) of \\1 mixins applied.*"), log);
        assertTrue(log.contains("ControlFlexFabric mod loaded successfully"), log);
        assertTrue(log.contains("Detected gamepad: Standin Virtual Pad"), log);
    }

    /** The left stick walks the player through the mod's input on the player; damage rumbles the pad. */
    @Test
    void theLeftStickWalksThePlayerAndDamageRumblesThePad() throws Exception {
        // The left stick is pushed fully one way for 20 ticks and centred before the damage, so
        // the walk and the rumble are measured apart. state then prints the figures both matchers
        // read.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad axis lefty -1\ntick 20\npad axis lefty 0\n"
                + "hurt 4\ntick 5\nstate\nquit\n");
        // Group 3 is the third coordinate of the printed position. The trailing comma ends the
        // last group, so it cannot swallow the rest of the line.
        Matcher position = Pattern.compile("position (\\S+) (\\S+) (\\S+),").matcher(log);
        assertTrue(position.find(), log);
        // Moving more than one unit along that axis in 20 ticks counts as walking. The sign is
        // ignored, so the check does not depend on which way the axis points.
        assertTrue(Math.abs(Double.parseDouble(position.group(3))) > 1, "walked: " + position.group());
        // Group 1 is the last low-frequency strength sent to the pad and group 3 the number of
        // rumble calls. Both must be non-zero after 4 damage.
        Matcher rumble = Pattern.compile("last low (\\d+) high (\\d+), (\\d+) rumble calls").matcher(log);
        assertTrue(rumble.find(), log);
        assertTrue(Integer.parseInt(rumble.group(1)) > 0 && Integer.parseInt(rumble.group(3)) > 0, rumble.group());
    }

    /** A pad button bound in the profile to radial menu 1 opens its ring; the stick picks the top slot and A runs it. */
    @Test
    void aBoundButtonOpensTheRadialMenuWhereTheStickPicksTheSlotThatRuns() throws Exception {
        // Written before play() so the child reads it as the recommended profile at start. HOLD
        // keeps the ring up only while D-pad left is held, which is why the script never releases
        // it.
        config("profiles/recommend.json", "{\"mainActionBindings\": {\"controlflex:key.controlflex.open_radial_menu_1\": \"dpadLeft|HOLD\"}}");
        // righty -1 pushes the right stick to the end of its range, which picks the ring's top
        // slot. A pressed and released then runs that slot. The first state shows the ring and the
        // second shows the screen its slot opened.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpleft\ntick 5\nstate\n"
                + "pad axis righty -1\ntick 5\npad press a\ntick 2\npad release a\ntick 5\nstate\nquit\n");
        assertTrue(log.contains("screen com.peldeto.controlflex.gui.radial.RadialMenuScreen \"Radial Menu 1\""), log);
        assertTrue(log.contains("screen net.minecraft.client.gui.screens.inventory.InventoryScreen"), log); // slot 0: key.inventory
    }

    /** Joining a world with the pad attached: no guide card at first, the first-join card on the HUD once its delay passed. */
    @Test
    void joiningAWorldWithThePadShowsTheFirstJoinGuideCardAfterItsDelay() throws Exception {
        // The first screenshot is taken 5 ticks after joining, before the card's delay has passed;
        // the second comes 45 ticks later. Both paths are in the temp dir so they can be read back
        // below.
        play("pad attach\ntick 10\njoin local\ntick 5\npng " + dir.resolve("before.png") + "\ntick 45\npng "
                + dir.resolve("card.png") + "\nquit\n");
        BufferedImage before = ImageIO.read(dir.resolve("before.png").toFile());
        BufferedImage card = ImageIO.read(dir.resolve("card.png").toFile());
        int w = card.getWidth();
        // Index i walks the image row by row: column i % w, row i / w. Stopping at w*h/4 covers
        // only the top quarter. For example, with 400x240 pixels i runs 0..23999, which is rows 0
        // to 59. Integer division drops a partial row.
        long changed = IntStream.range(0, w * card.getHeight() / 4)
                .filter(i -> before.getRGB(i % w, i / w) != card.getRGB(i % w, i / w)).count();
        assertTrue(changed > 1000, "pixels the card changed at the HUD's top: " + changed);
    }

    /** The pad's chat button opens chat with the keyboard dock; A types the dock's selected key into the chat field. */
    @Test
    void thePadsChatButtonOpensTheKeyboardDockWhoseKeyTypesIntoTheChatField() throws Exception {
        // D-pad down is tapped to open chat with its dock, and a separate A tap types one key.
        // state then prints the chat field with its text.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpdown\ntick 2\npad release dpdown\ntick 5\n"
                + "pad press a\ntick 2\npad release a\ntick 3\nstate\nquit\n");
        assertTrue(log.contains("screen net.minecraft.client.gui.screens.ChatScreen"), log);
        assertTrue(log.contains("\"Chat\" text \"/\""), log); // the dock's first key
    }

    /** Settings > Controllers: the left stick's dead zone slider at its end stops a small tilt walking; the pad's file keeps it. */
    @Test
    void aLeftStickDeadZoneSetInControllersStopsASmallTiltAndIsKept() throws Exception {
        // Each mouse move/down/up triple is a left click written out by hand, with ticks between
        // so each screen can open before the next click. After the settings, a 0.3 tilt is held
        // for 20 ticks, and the player must end up where it joined.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nmouse move 382 48\nmouse down left\nmouse up left\n"
                + "tick 5\nmouse move 30 118\nmouse down left\nmouse up left\ntick 3\nmouse move 235 140\nmouse down left\n"
                + "mouse up left\ntick 3\njoin local\ntick 5\npad axis lefty -0.3\ntick 20\nstate\nquit\n");
        assertTrue(log.contains("player: position 0.00 0.00 0.00,"), log); // 0.25 at the default 0.20
        // The dead zone is kept in the per-pad selection file, not in the profile. The file is
        // read after the child has exited, so it holds what the mod last wrote.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/gamepad-selection.json"))
                .contains("\"leftStickInnerDeadzone\": 0.5"), log);
    }

    /** A pad button bound in the profile's virtual keys to Q holds Q for the game (key.drop held) and its release lets go. */
    @Test
    void aPadButtonBoundToAVirtualKeyHoldsThatKeysMappingUntilReleased() throws Exception {
        // The binding lives under virtualKbmBindings, keyed by the keyboard key, with the layer
        // and the pad button nested inside. This differs from the action bindings kept in
        // mainActionBindings.
        config("profiles/recommend.json", "{\"virtualKbmBindings\": {\"key.keyboard.q\": {\"mainLayer\": {\"enabled\": true, \"binding\": \"dpadLeft\"}}}}");
        // state runs once while D-pad left is held and once after its release, so the log holds
        // two snapshots in that order.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpleft\ntick 5\nstate\npad release dpleft\ntick 5\n"
                + "state\nquit\n");
        // The regex needs [key.drop] before []. An empty list first and a held one later fails, so
        // a key that only latches on release is caught.
        assertTrue(log.matches("(?s).*key mappings held: \\[key\\.drop\\].*key mappings held: \\[\\].*"), log);
    }

    /** The Controls screen's ControlFlex button opens the settings; in a world, so does the Back+Start chord. */
    @Test
    void theControlsScreenButtonAndTheBackStartChordOpenTheSettings() throws Exception {
        // Clicking 382,48 on the Controls screen opens the settings. join local then leaves all
        // screens, and back and start are pressed in the same script step with no release, forming
        // the chord.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nmouse move 382 48\nmouse down left\nmouse up left\n"
                + "tick 5\nstate\njoin local\ntick 5\nstate\npad press back\npad press start\ntick 3\nstate\nquit\n");
        // Order matters: settings first, then none after joining, then settings again from the
        // chord. Each .* lets other log lines sit in between.
        assertTrue(log.matches("(?s).*screen com\\.peldeto\\.controlflex\\.gui\\.SettingsScreen.*screen none.*"
                + "screen com\\.peldeto\\.controlflex\\.gui\\.SettingsScreen.*"), log);
    }

    /** Issue 13: a mod's action bound only on the mod's screen, by its pack compat config, clicks its key mapping there. */
    @Test
    void aModActionBoundOnItsScreenClicksTheModsKeyMappingThere() throws Exception {
        // After screenMod()'s prefix, the mod's screen is open and J is still down. Y, bound there
        // by the pack config, must click the key mapping while that screen shows.
        String log = play(screenMod() + "pad press y\ntick 2\nquit\n");
        assertTrue(log.contains("[cfxmod] clicked on its screen"), log);
    }

    /** Issue 13: a screen menu opened by a held button opens once per press; its picked entry runs. */
    @Test
    void aScreenMenuOpenedByAHeldButtonOpensOncePerPress() throws Exception {
        // D-pad right is held for 5 ticks without release while menu 2 is bound to it as HOLD. A
        // then runs the menu's only slot, the mod's key.
        String log = play(screenMod() + "pad press dpright\ntick 5\npad press a\ntick 2\npad release a\ntick 5\nquit\n");
        assertTrue(log.contains("[cfxmod] clicked on its screen"), log);
        // split gives one more piece than the matches inside the log: "x open menu=2 y" splits
        // into 2 pieces and two matches give 3. So length 2 means exactly one opening, and 5 held
        // ticks must not reopen the menu every tick.
        assertEquals(2, log.split("open menu=2").length, log);
    }

    /** Issue 13: when a screen menu closes, the pointer goes back where it stood when the menu opened. */
    @Test
    void aClosedScreenMenuPutsThePointerBack() throws Exception {
        // The pointer is placed at 100,50 before Back opens menu 1. B is tapped to close it, and
        // state prints the mouse position afterwards.
        String log = play(screenMod() + "mouse move 100 50\npad press back\ntick 5\npad press b\ntick 2\npad release b\ntick 3\n"
                + "state\nquit\n");
        // The mouse line must come after the close and read exactly 100.0 50.0, so a pointer left
        // where the menu moved it fails.
        assertTrue(log.matches("(?s).*open menu=1.*close menu=1.*mouse: 100\\.0 50\\.0 .*"), log);
    }

    /** Puts {@link ScreenMod} on the class path with its pack compat config; returns the script's start, in its screen. */
    private String screenMod() throws Exception {
        // fabric.mod.json in dir/mod is on the child's class path ahead of the test classes. The
        // loader therefore finds a mod with id cfxmod whose client entrypoint is ScreenMod.
        Files.writeString(Files.createDirectories(dir.resolve("mod")).resolve("fabric.mod.json"),
                "{\"id\": \"cfxmod\", \"entrypoints\": {\"client\": [\"" + ScreenMod.class.getName() + "\"]}}");
        // Single quotes keep the Java string readable and are all turned into double quotes at the
        // end, so no value here may contain an apostrophe. Y clicks the key as PRESS on the mod's
        // screen, and menu 2 opens while D-pad right is held. Both menus hold only that key.
        config("compat/pack/cfxmod.json", ("{'mod_id': 'cfxmod', 'mod_versions': [{'version': '', 'screenKeys': {'key.cfxmod.c': {}}, 'screen': {'"
                + ScreenMod.Own.class.getName() + "': {'bindings': {'cfxmod:key.cfxmod.c': 'buttonY|PRESS', "
                + "'screen_menu_open_2': 'dpadRight|HOLD'}, 'menus': [{'id': 1, 'slots': [{'actionId': 'cfxmod:key.cfxmod.c'}]}, "
                + "{'id': 2, 'slots': [{'actionId': 'cfxmod:key.cfxmod.c'}]}]}}}]}").replace('\'', '"'));
        // J out of screens clicks key.cfxmod.c, and ScreenMod answers by opening its screen. J is
        // left down, so tests that go on to other screens release it first with "key up j".
        return "pad attach\ntick 10\njoin local\ntick 5\nkey down j\ntick 2\n";
    }

    /** A small mod: its key mapping key.cfxmod.c (key J) opens its screen when clicked out of screens; each click is logged. */
    public static class ScreenMod implements ClientModInitializer {
        /**
         * An empty screen. The compat configs key their screen entries by its class name, the log
         * prints it as $Own, and the tick handler checks for it to mark clicks made on it.
         */
        public static class Own extends Screen {
            public Own() {
                super(Component.literal("cfxmod"));
            }
        }

        /**
         * Registers a key mapping under its own category, appends it to the options' mapping
         * array, and drains its clicks on every client tick.
         */
        @Override
        public void onInitializeClient() {
            Minecraft mc = Minecraft.getInstance();
            // The category is registered under the cfxmod namespace, so the mapping gets its own
            // group. Its default key code is passed as given.
            KeyMapping key = new KeyMapping("key.cfxmod.c", 13,
                    KeyMapping.Category.register(Identifier.fromNamespaceAndPath("cfxmod", "keys")));
            // The array is rebuilt with the new mapping appended rather than edited in place, so
            // every existing mapping keeps its place.
            mc.options.keyMappings = Stream.concat(Arrays.stream(mc.options.keyMappings), Stream.of(key))
                    .toArray(KeyMapping[]::new);
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // The while loop drains every click queued since the last tick, so two presses in
                // one tick print two lines.
                while (key.consumeClick()) {
                    // The suffix is added only while the mod's own screen shows, which lets tests
                    // tell a click on that screen from the click that opened it.
                    System.out.println("[cfxmod] clicked" + (client.gui.screen() instanceof Own ? " on its screen" : ""));
                    // The screen opens only when none is showing. A click on another screen, such
                    // as the inventory, is logged without replacing that screen.
                    if (client.gui.screen() == null) client.gui.setScreen(new Own());
                }
            });
        }
    }

    /** With the layer-switch tip on, holding the shift-layer button (LB) draws the tip on the HUD; its release clears it. */
    @Test
    void holdingTheShiftLayerButtonDrawsTheLayerSwitchTipAndReleasingClearsIt() throws Exception {
        // Written before start, so the tip is on when the child loads its client config.
        config("cfx-client.json", "{\"tips\": {\"layer_switch_enabled\": true}}");
        // LB is held for 15 ticks before the first screenshot. It is then released, and 15 more
        // ticks pass before the second, giving the tip time to draw and then to clear.
        play("pad attach\ntick 10\njoin local\ntick 5\npad press leftshoulder\ntick 15\npng " + dir.resolve("held.png")
                + "\npad release leftshoulder\ntick 15\npng " + dir.resolve("after.png") + "\nquit\n");
        BufferedImage held = ImageIO.read(dir.resolve("held.png").toFile());
        BufferedImage after = ImageIO.read(dir.resolve("after.png").toFile());
        int w = after.getWidth();
        // Every pixel of the after shot must equal the top-left one, so anything still drawn
        // anywhere fails.
        assertTrue(IntStream.range(0, w * after.getHeight()).allMatch(i -> after.getRGB(i % w, i / w) == after.getRGB(0, 0))); // sky only
        // w * 60 limits the comparison to the top 60 rows. More than 1000 differing pixels there
        // counts as the tip being drawn.
        assertTrue(IntStream.range(0, w * 60).filter(i -> held.getRGB(i % w, i / w) != after.getRGB(i % w, i / w)).count() > 1000);
    }

    /** Settings > Other > Analog Movement: the server whitelist keeps a typed address in its file and refuses one with a bad port. */
    @Test
    void theAnalogMovementWhitelistKeepsAGoodAddressInItsFileAndRefusesABadPort() throws Exception {
        // No pad is attached; only clicks and typed text are used. The good address is typed and
        // confirmed, then a second one with port 70000, which is above the 0 to 65535 port range
        // and must not be saved.
        play("tick 10\nscreen controls\ntick 2\nclick 382 48\nclick 20 147\nclick 200 61\nclick 197 157\n"
                + "type play.example.com:25570\nclick 402 157\nclick 197 157\ntype bad.example.com:70000\nclick 402 157\nquit\n");
        String file = Files.readString(dir.resolve("game/config/controlflex/analog/server-whitelist.json"));
        // The check is exact equality: the file must be compact JSON holding only the good entry.
        // A refused address written anyway, or any extra field or spacing, fails.
        assertEquals("{\"version\":1,\"entries\":[{\"kind\":\"address\",\"host\":\"play.example.com\",\"port\":25570}]}", file);
    }

    /** A mod's detail screen (Settings > Mod Adaptation) imports a config dropped on its import window into compat/user/,
     *  where it applies; a file for another mod is refused with its message (red). */
    @Test
    void aConfigDroppedOnAModsImportWindowLandsInCompatUserAndAppliesAndOneForAnotherModIsRefused() throws Exception {
        // A mod with no entrypoints is enough here. It only has to be loaded under the id cfxmod
        // so that its detail screen exists.
        Files.writeString(Files.createDirectories(dir.resolve("mod")).resolve("fabric.mod.json"), "{\"id\": \"cfxmod\"}");
        // other.json names a different mod id, so cfxmod's import window must refuse it.
        Files.writeString(dir.resolve("other.json"), "{\"mod_id\": \"othermod\"}");
        // good.json lists one in-game key, whose name both the saved file and the log are searched
        // for.
        Files.writeString(dir.resolve("good.json"), "{\"mod_id\": \"cfxmod\", \"mod_versions\": [{\"version\": \"\", "
                + "\"inGameKeys\": {\"key.cfxmod.wave\": {}}}]}");
        // drop hands a file to the window as a drag and drop. The screenshot is taken 2 ticks
        // after the refused drop, so its message is still on screen.
        String log = play("tick 10\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 250 62\nclick 411 9\nclick 375 24\n"
                + "drop " + dir.resolve("other.json") + "\ntick 2\npng " + dir.resolve("refused.png") + "\ndrop "
                + dir.resolve("good.json") + "\ntick 2\nclick 292 166\nquit\n");
        BufferedImage refused = ImageIO.read(dir.resolve("refused.png").toFile());
        int w = refused.getWidth();
        // Counts pixels of one exact colour, the red of the message. More than 100 of them means
        // the refusal text is showing.
        assertTrue(IntStream.range(0, w * refused.getHeight()).filter(i -> refused.getRGB(i % w, i / w) == 0xFFFF6666).count() > 100);
        // The accepted file is stored as compat/user/cfxmod.json, named after the mod id and not
        // after good.json.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/compat/user/cfxmod.json")).contains("key.cfxmod.wave"));
        // This log line names the key and the section it came from, which shows the imported file
        // was applied and not only copied.
        assertTrue(log.contains("[ModCompat] cfxmod: key.cfxmod.wave sections=[inGameKeys]"), log);
    }

    /** Key Mapping > Main Layer > Jump's details: a captured pad button set to Hold is saved in the profile and holds jump in game. */
    @Test
    void aPadButtonCapturedInAnActionsDetailsAndSetToHoldIsSavedAndHoldsTheActionInGame() throws Exception {
        // The details screen waits for a pad button: D-pad left is tapped, then 15 ticks let the
        // capture settle before the two clicks that finish it. In game, D-pad left is held without
        // release when state runs.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 260 109\nclick 206 32\ntype jump\n"
                + "click 60 85\nclick 196 137\npad press dpleft\ntick 2\npad release dpleft\ntick 15\nclick 288 137\nclick 288 137\n"
                + "join local\ntick 5\npad press dpleft\ntick 3\nstate\nquit\n");
        // Holding D-pad left must keep jump held, and the capture set to Hold is stored with |HOLD
        // in the profile.
        assertTrue(log.contains("key mappings held: [key.jump]"), log);
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/profiles/recommend.json"))
                .contains("\"jump\": \"dpadLeft|HOLD\""), log);
    }

    /** A Toggle-mode toggle sneak: a press latches the player's sneak and a quick second press releases it. */
    @Test
    void aToggleModeToggleSneakLatchesOnAPressAndAQuickSecondPressReleasesIt() throws Exception {
        // TOGGLE mode on D-pad right. Each press is a 2-tick tap, and only 5 ticks pass before the
        // second tap.
        config("profiles/recommend.json", "{\"mainActionBindings\": {\"toggle_sneak\": \"dpadRight|TOGGLE\"}}");
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpright\ntick 2\npad release dpright\ntick 5\nstate\n"
                + "pad press dpright\ntick 2\npad release dpright\ntick 5\nstate\nquit\n");
        // shift=true must come from the first state and shift=false from the second, in that
        // order.
        assertTrue(log.matches("(?s).*shift=true.*shift=false.*"), log);
    }

    /** Settings > Other's controller switch: off, the left stick walks nobody in game; on again, it walks. */
    @Test
    void theControllerSwitchInOtherStopsThePadInGameAndTurnedBackOnRestoresIt() throws Exception {
        // One string opens the Other page, clicks the switch and closes screens. Used twice, it
        // turns the controller off and then back on.
        String open = "screen controls\ntick 2\nclick 382 48\nclick 20 147\nclick 401 34\nscreen none\n";
        // lefty -1 is set once and never reset, so the same full tilt is held through both states.
        // The first must show no movement and the second full forward input.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\n" + open + "pad axis lefty -1\ntick 5\nstate\n" + open
                + "tick 5\nstate\nquit\n");
        // move 0.00 0.00 while disabled and 0.00 1.00 once enabled. Each controller
        // disabled/enabled line must come before its move.
        assertTrue(log.matches("(?s).*controller disabled.*move 0\\.00 0\\.00,.*controller enabled.*move 0\\.00 1\\.00,.*"), log);
    }

    /** The settings sidebar's profile selector switches Recommended to Bedrock, where the pad's Y opens the inventory. */
    @Test
    void theSidebarsProfileSelectorSwitchesToBedrockWhereYOpensTheInventory() throws Exception {
        // After the profile is switched, the settings are left by joining. Y is then held for 3
        // ticks before state.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nmouse move 382 48\nmouse down left\nmouse up left\ntick 3\n"
                + "mouse move 47 26\nmouse down left\nmouse up left\ntick 3\njoin local\ntick 5\npad press y\ntick 3\nstate\nquit\n");
        // In the default profile Y activates drop (see the holding tests), so an inventory screen
        // here shows that the Bedrock profile took over.
        assertTrue(log.contains("screen net.minecraft.client.gui.screens.inventory.InventoryScreen"), log);
    }

    /** Settings > Mod Adaptation > More > Edit sources: a typed source is added and moved up, and the first, drawn over the
     *  sidebar, is disabled; sources.json keeps the list in that order for the next sync. */
    @Test
    void editSourcesAddsMovesAndDisablesSourcesInSourcesJson() throws Exception {
        // The typed URL is added, moved up, and the first entry disabled. Only the saved list is
        // checked, not any request to that URL.
        play("tick 10\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 411 9\nclick 360 24\nclick 190 174\n"
                + "type http://127.0.0.1:9/mine\nclick 342 173\nclick 325 118\nclick 72 71\nclick 342 200\nquit\n");
        // The builtin URL is whatever the test JVM was given, and play() passes the same value on.
        // If the property is unset, both sides hold the text "null" and the comparison still lines
        // up.
        String builtin = "{\"baseUrl\":\"" + System.getProperty("controlflex.repo.officialBaseUrl") + "\",\"enabled\":";
        // Exact compact JSON with three entries in this order: a builtin one disabled, the typed
        // one enabled, then a builtin one enabled. Any change in order, flags or spacing fails.
        assertEquals("{\"schemaVersion\":1,\"sources\":[" + builtin + "false,\"builtin\":true},{\"baseUrl\":\"http://127.0.0.1:9/mine\","
                + "\"enabled\":true,\"builtin\":false}," + builtin + "true,\"builtin\":true}]}",
                Files.readString(dir.resolve("game/config/controlflex/compat/repo/sources.json")));
    }

    /** Settings > Mod Adaptation > More > Sync: after the start's sync, Start syncs again and Stop cancels it mid-request. */
    @Test
    void theSyncWindowsStartButtonSyncsAgainAndItsStopButtonCancels() throws Exception {
        // With no files, every request waits 1000 ms and ends in a 404. The delay keeps a request
        // in flight long enough for Stop to land during it.
        com.sun.net.httpserver.HttpServer server = serve(java.util.Map.of(), 1000);
        // The port is the one the OS chose for the server, so the sources file can only be written
        // after serve() returns.
        config("compat/repo/sources.json", "{\"sources\":[{\"baseUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/r\"}]}");
        // tick 40 lets the start's own sync run through its delayed request before the window
        // opens. Start and Stop are then clicked back to back, and tick 30 gives the cancel time
        // to be logged.
        String log = play("tick 40\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 411 9\nclick 360 36\n"
                + "click 293 196\nclick 255 196\ntick 30\nquit\n");
        // Stopped after the child has exited. stop(0) closes without waiting for open exchanges.
        server.stop(0);
        // The job that finished is logged before the cancelled one, in that order.
        assertTrue(log.matches("(?s).*sync job finished: state=FINISHED.*sync job finished: state=CANCELLED.*"), log);
    }

    /** A mod's detail screen banner lists both sources' configs; the one not auto-applied at start is previewed and applied
     *  over the other, and the mod's reset then clears the applied tracking. */
    @Test
    void aCommunityConfigChosenFromAModsBannerIsAppliedAndTheModsResetForgetsIt() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("mod")).resolve("fabric.mod.json"), "{\"id\": \"cfxmod\"}");
        // Two repositories held in one map, keyed by URL path under /1 and /2.
        java.util.Map<String, String> files = new java.util.HashMap<>();
        for (int i = 1; i <= 2; i++) {
            // Version i.0.0, so source 1 serves 1.0.0 and source 2 serves 2.0.0. The empty
            // mod_versions list gives neither config anything else to apply.
            String config = "{\"mod_id\":\"cfxmod\",\"config_version\":\"" + i + ".0.0\",\"mod_versions\":[]}";
            // The path includes the running game's version name and the loader, which is the
            // layout read under each base URL.
            String at = "/" + i + "/" + net.minecraft.SharedConstants.getCurrentVersion().name() + "/fabric/";
            files.put(at + "c.json", config);
            // The manifest carries the SHA-256 of the exact UTF-8 bytes served for c.json, in
            // lowercase hex. Changing the config text without recomputing the hash makes the two
            // disagree.
            files.put(at + "manifest.json", "{\"items\":[{\"mod_id\":\"cfxmod\",\"path\":\"c.json\",\"sha256\":\""
                    + java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(config.getBytes(StandardCharsets.UTF_8))) + "\"}]}");
        }
        // No delay here: every answer comes at once.
        com.sun.net.httpserver.HttpServer server = serve(files, 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Two sources on one server, told apart only by the /1 and /2 prefixes.
        config("compat/repo/sources.json", "{\"sources\":[{\"baseUrl\":\"" + base + "/1\"},{\"baseUrl\":\"" + base + "/2\"}]}");
        // tick 10 lets the start's sync and auto-apply run first. The clicks then open the mod's
        // banner, preview and apply the other config, and finally reach the mod's reset.
        String log = play("tick 10\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 250 62\nclick 200 27\n"
                + "click 200 59\nclick 213 220\nclick 292 158\ntick 10\nclick 40 9\nclick 411 9\nclick 375 60\nquit\n");
        server.stop(0);
        // Auto-apply must pick 2.0.0 before the preview applies, so the preview applied the 1.0.0
        // config over it.
        assertTrue(log.matches("(?s).*auto-applied cfxmod config_version=2\\.0\\.0.*preview apply ok for cfxmod.*"), log);
        // After the reset, the tracking map in .applied.json must be empty.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/compat/user/.applied.json")).contains("\"applied\": {}"));
    }

    /** Serves the files (path to text) on this machine, each answer after delayMs; any other path is a 404. */
    private static com.sun.net.httpserver.HttpServer serve(java.util.Map<String, String> files, long delayMs) throws Exception {
        com.sun.net.httpserver.HttpServer server =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The root context receives every path. The body is chosen from the map by path alone; the
        // query and the method are ignored.
        server.createContext("/", ex -> {
            try {
                // Sleeps before answering, so a test can catch a request in flight.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so an interrupted exchange ends
                // with a normal response.
                Thread.currentThread().interrupt();
            }
            // A missing path and a path mapped to empty text both give an empty body, so both end
            // in a 404.
            byte[] body = files.getOrDefault(ex.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            // An empty body answers 404 with length -1, which sends no body. Otherwise the answer
            // is 200 with the exact byte length.
            ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
            // Closing the exchange ends it once the body has been written.
            ex.close();
        });
        // Started before returning, so the port is listening when the child JVM syncs.
        server.start();
        return server;
    }

    /** Settings > Radial Menus > menu 1: renamed, set to Press and its top slot changed to Open Chat, all kept in its JSON;
     *  in game a press of its button opens it and A runs the new slot. */
    @Test
    void aRadialMenuRenamedSetToPressAndGivenANewSlotInSettingsIsSavedAndUsedInGame() throws Exception {
        // Menu 1 is bound before start, so D-pad left reaches it once the settings close.
        config("profiles/recommend.json", "{\"mainActionBindings\": {\"controlflex:key.controlflex.open_radial_menu_1\": \"dpadLeft|HOLD\"}}");
        // Ctrl+X cuts the selected name before "Tools" is typed, and the search "chat" picks the
        // slot's new target. Escape with 3 ticks is repeated three times to back out of the nested
        // settings screens before the pad opens the menu.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\nscreen controls\ntick 2\nclick 382 48\nclick 32 59\nclick 260 57\n"
                + "click 100 27\nkey down left.control\nkey down x\nkey up x\nkey up left.control\ntype Tools\nclick 248 27\n"
                + "click 213 70\nclick 200 87\ntype chat\nclick 67 121\nclick 173 225\n" + "key down escape\nkey up escape\ntick 3\n".repeat(3)
                + "pad press dpleft\ntick 3\npad release dpleft\ntick 3\npad axis righty -1\ntick 5\npad press a\ntick 2\npad release a\ntick 5\nstate\nquit\n");
        // Chat opening shows that the top slot now runs Open Chat instead of the inventory.
        assertTrue(log.contains("screen net.minecraft.client.gui.screens.ChatScreen"), log);
        // The name and PRESS mode must be adjacent. Then the lazy .*? finds the first "slots"
        // array after the mode, whose first slot must be a keybinding on key.chat.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/radial_menu/radial_menus.json")).matches(
                "(?s).*\"name\": \"Tools\",\\s*\"mode\": \"PRESS\".*?\"slots\": \\[\\s*\\{\\s*\"type\": \"keybinding\",\\s*\"target\": \"key\\.chat\".*"));
    }

    /** Hold mode: releasing the held button closes radial menu 1 and keeps its highlighted slot (chat), which A runs on reopening. */
    @Test
    void releasingAHeldRadialMenuClosesItAndKeepsTheHighlightedSlotThatAThenRuns() throws Exception {
        config("profiles/recommend.json", "{\"mainActionBindings\": {\"controlflex:key.controlflex.open_radial_menu_1\": \"dpadLeft|HOLD\"}}");
        // The right stick is tilted diagonally to highlight a slot, then centred for 3 ticks
        // before D-pad left is released. The kept highlight therefore cannot come from a stick
        // that is still tilted.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpleft\ntick 5\npad axis rightx 0.7\npad axis righty -0.7\n"
                + "tick 5\npad axis rightx 0\npad axis righty 0\ntick 3\npad release dpleft\ntick 5\nstate\npad press dpleft\ntick 5\n"
                + "pad press a\ntick 2\npad release a\ntick 5\nstate\nquit\n");
        // none after the release, then chat after reopening and pressing A with the stick centred.
        assertTrue(log.matches("(?s).*screen none.*screen net\\.minecraft\\.client\\.gui\\.screens\\.ChatScreen.*"), log);
    }

    /** In game a long press of Start opens the pause menu; there a tap of Start closes it. */
    @Test
    void aLongStartPressOpensThePauseMenuWhereATapClosesIt() throws Exception {
        // 30 ticks is 1500 ms at 20 ticks a second, well past a long press. The 2-tick tap that
        // follows is short.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press start\ntick 30\npad release start\ntick 5\nstate\n"
                + "pad press start\ntick 2\npad release start\ntick 5\nstate\nquit\n");
        // The pause screen after the long press, then none after the tap.
        assertTrue(log.matches("(?s).*screen net\\.minecraft\\.client\\.gui\\.screens\\.PauseScreen.*screen none.*"), log);
    }

    /** open_guide, bound in the profile, opens the guide list; RB shows the next guide, B closes the list. */
    @Test
    void aBoundButtonOpensTheGuideListWhereRbShowsTheNextGuideAndBCloses() throws Exception {
        // PRESS mode, so a tap of D-pad left is enough.
        config("profiles/recommend.json", "{\"mainActionBindings\": {\"open_guide\": \"dpadLeft|PRESS\"}}");
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpleft\ntick 2\npad release dpleft\ntick 5\nstate\npng "
                + dir.resolve("first.png") + "\npad press rightshoulder\ntick 2\npad release rightshoulder\ntick 5\npng "
                + dir.resolve("next.png") + "\npad press b\ntick 2\npad release b\ntick 5\nstate\nquit\n");
        // The list screen after the tap, then none after B.
        assertTrue(log.matches("(?s).*screen com\\.peldeto\\.controlflex\\.gui\\.screen\\.GuideListScreen.*screen none.*"), log);
        BufferedImage first = ImageIO.read(dir.resolve("first.png").toFile());
        BufferedImage next = ImageIO.read(dir.resolve("next.png").toFile());
        int w = first.getWidth();
        // Whole-screen comparison: more than 1000 pixels must differ between the first guide and
        // the next.
        assertTrue(IntStream.range(0, w * first.getHeight()).filter(i -> first.getRGB(i % w, i / w) != next.getRGB(i % w, i / w))
                .count() > 1000);
    }

    /** On a server the stick walks keyboard-like, at full speed from a half tilt; on one in the Analog Movement whitelist,
     *  a half tilt walks at part speed. */
    @Test
    void onAServerAHalfTiltWalksFullSpeedUnlessTheServerIsOnTheAnalogWhitelist() throws Exception {
        // Only play.example.com on port 25570 is listed. other.example.com uses the same port, so
        // only the host tells the two apart.
        config("analog/server-whitelist.json", "{\"version\":1,\"entries\":[{\"kind\":\"address\",\"host\":\"play.example.com\",\"port\":25570}]}");
        // Each visit waits 5 ticks, half-tilts the stick for 10 ticks, prints state, centres the
        // stick and leaves, so both servers get the same input.
        String walk = "tick 5\npad axis lefty -0.5\ntick 10\nstate\npad axis lefty 0\nleave\n";
        // join remote takes a name and an address. The unlisted server comes first, matching the
        // order of the finds below.
        String log = play("pad attach\ntick 10\njoin remote Other other.example.com:25570\n" + walk
                + "join remote Listed play.example.com:25570\n" + walk + "quit\n");
        // Captures the second move value when the first is 0.00; the comma ends the token.
        Matcher move = Pattern.compile("move 0\\.00 (\\S+),").matcher(log);
        // First find is the unlisted server, where a half tilt must read exactly 1.00.
        assertTrue(move.find() && move.group(1).equals("1.00"), log);
        // Second find is the listed server, where the value must lie strictly between 0 and 0.9:
        // 0.50 passes, 1.00 fails.
        assertTrue(move.find() && Double.parseDouble(move.group(1)) > 0 && Double.parseDouble(move.group(1)) < 0.9, log);
    }

    /** Settings > Rumble: the switch turned off, damage no longer rumbles the pad. */
    @Test
    void rumbleTurnedOffInItsSettingsStopsDamageRumble() throws Exception {
        // The rumble switch is clicked off and screens are closed before joining. Then come 4
        // damage and 10 ticks.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 20 103\nclick 401 33\nscreen none\n"
                + "join local\ntick 5\nhurt 4\ntick 10\nstate\nquit\n");
        // Every figure is zero: current strengths, last strengths and the call count. So not even
        // a zero-strength call was sent.
        assertTrue(log.contains("pad: attached, rumble now low 0 high 0, last low 0 high 0, 0 rumble calls"), log);
    }

    /** A mod's detail > Screens > its screen > Screen sticks: the left stick set to RADIAL_PATH and saved is kept in
     *  compat/user and drives that screen when it opens again. */
    @Test
    void aStickModeSetForAModsScreenIsSavedInTheUserLayerAndAppliesOnThatScreen() throws Exception {
        // J is released first. After the save, screens close and a new J press opens the mod's
        // screen again, where the stick mode is logged.
        String log = play(screenMod() + "key up j\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 250 62\nclick 161 83\n"
                + "click 213 109\nclick 212 60\nclick 110 102\nclick 45 127\nclick 398 229\nscreen none\ntick 3\nkey down j\ntick 2\nquit\n");
        // The log line names the screen by its binary class name, which getName() gives with the $
        // of a nested class.
        assertTrue(log.contains("[StickMode] screen=" + ScreenMod.Own.class.getName() + " left=RADIAL_PATH"), log);
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/compat/user/cfxmod.json")).contains("RADIAL_PATH"), log);
    }

    /** A mod's screen > Menu: screen menu 1 given the mod's action in its editor and saved opens over that screen with its
     *  button (Back) in game, and A runs the action. */
    @Test
    void aScreenMenuMadeInTheMenuEditorOpensOverItsScreenWithItsButtonAndRunsItsSlot() throws Exception {
        // screenMod() runs first because it writes its own pack config. config() then replaces
        // that file with one that has the screen but no bindings or menus, so the menu can only
        // come from the editor.
        String start = screenMod();
        config("compat/pack/cfxmod.json", ("{'mod_id': 'cfxmod', 'mod_versions': "
                + "[{'version': '', 'screenKeys': {'key.cfxmod.c': {}}, 'screen': {'" + ScreenMod.Own.class.getName() + "': {}}}]}")
                .replace('\'', '"'));
        // After saving, J reopens the mod's screen, Back opens menu 1, and A runs its slot.
        String log = play(start + "key up j\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 250 62\nclick 161 83\n"
                + "click 213 109\nclick 350 60\nclick 200 84\nclick 250 58\nclick 398 229\nscreen none\ntick 3\nkey down j\ntick 2\n"
                + "pad press back\ntick 5\npad press a\ntick 2\npad release a\ntick 5\nquit\n");
        // The menu must open before the click is logged on the mod's screen. The space after
        // menu=1 keeps something like menu=10 from matching.
        assertTrue(log.matches("(?s).*open menu=1 .*clicked on its screen.*"), log);
    }

    /** A mod's detail > States > + Holding: a recorded held item as target, Jump added and bound on the Main layer in its
     *  details, is saved as the mod's user holding entry, which the compat layers load. */
    @Test
    void aHoldingStateMadeFromARecordedItemWithABoundActionIsSavedAsTheModsUserEntry() throws Exception {
        // A loaded mod with id cfxmod is needed for its detail screen; no entrypoint is required.
        Files.writeString(Files.createDirectories(dir.resolve("mod")).resolve("fabric.mod.json"), "{\"id\": \"cfxmod\"}");
        // Seeds the history of recorded targets, so the state editor has cfxmod:wand to offer as a
        // held item.
        config("cache/state_target_history.json", "{\"entries\": [{\"type\": \"HOLDING\", \"target\": \"cfxmod:wand\", \"modId\": \"cfxmod\"}]}");
        // The clicks build the holding entry and open Jump's details. D-pad left is then tapped,
        // with 15 ticks for the capture, before saving and leaving with Escape.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 250 62\nclick 368 83\n"
                + "click 213 228\nclick 230 41\nclick 100 80\nclick 392 208\nclick 331 226\nclick 70 131\nclick 354 195\nclick 30 82\n"
                + "click 52 137\nclick 196 137\npad press dpleft\ntick 2\npad release dpleft\ntick 15\nclick 357 203\n"
                + "key down escape\nkey up escape\ntick 3\nquit\n");
        // Logged when the compat layers load the saved user entry together with its target.
        assertTrue(log.contains("[ModCompat] cfxmod: state holding targets=[cfxmod:wand]"), log);
        // The binding sits under jump in the holding entry's main layer. Its mode is PRESS, not
        // HOLD.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/compat/user/cfxmod.json"))
                .matches("(?s).*\"holding\".*\"main\": \\{\\s*\"jump\": \"dpadLeft\\|PRESS\".*"), log);
    }

    /** Settings > Other > Back Button Adaptation: with Letters turned on, G pressed in Jump's details is captured and saved. */
    @Test
    void aLetterKeyTurnedOnInBackButtonAdaptationIsCapturedAsAnActionsBinding() throws Exception {
        // The first clicks turn on Letters in Back Button Adaptation and return. Jump's details
        // then wait for a capture, and G held for 2 ticks is taken as the binding.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 20 147\nclick 250 167\nclick 200 101\n"
                + "click 100 159\nclick 394 224\nclick 20 9\nclick 30 44\nclick 260 109\nclick 206 32\ntype jump\nclick 60 85\n"
                + "click 196 137\nkey down g\ntick 2\nkey up g\ntick 15\nquit\n");
        // Keyboard captures are stored as key_ plus the letter, with PRESS as the mode.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/profiles/recommend.json"))
                .contains("\"jump\": \"key_G|PRESS\""), log);
    }

    /** Key Mapping > Main Layer > ⋮ > Add keyboard key: Q, D-pad left captured on the Main layer, Add; in game the button holds Q. */
    @Test
    void aVirtualKeyAddedInKeyMappingIsSavedAndItsButtonHoldsTheKeyInGame() throws Exception {
        // Q is pressed to choose the keyboard key, and D-pad left is tapped to choose the pad
        // button, with 15 ticks for that capture. In game, D-pad left is held when state runs.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 260 109\nclick 411 9\nclick 330 36\n"
                + "click 196 86\nkey down q\nkey up q\nclick 196 128\npad press dpleft\ntick 2\npad release dpleft\ntick 15\n"
                + "click 357 203\nscreen none\njoin local\ntick 5\npad press dpleft\ntick 5\nstate\nquit\n");
        // Holding Q shows up as key.drop, the game's mapping on Q.
        assertTrue(log.contains("key mappings held: [key.drop]"), log);
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/profiles/recommend.json"))
                .matches("(?s).*\"key\\.keyboard\\.q\": \\{\\s*\"mainLayer\": \\{\\s*\"enabled\": true,\\s*\"binding\": \"dpadLeft\".*"));
    }

    /** The mod's settings key mapping (B) pressed on the keyboard in a world opens the settings. */
    @Test
    void theSettingsKeyPressedOnTheKeyboardInAWorldOpensTheSettings() throws Exception {
        // No pad at all: the keyboard alone opens the settings, with B held for 3 ticks.
        String log = play("tick 10\njoin local\ntick 5\nkey down b\ntick 3\nstate\nquit\n");
        assertTrue(log.contains("screen com.peldeto.controlflex.gui.SettingsScreen"), log);
    }

    /** Settings > Other > Key Detection turned on: A pressed and released is logged, its button state 1 (green) then 0 (red). */
    @Test
    void keyDetectionTurnedOnLogsAPressedAndReleasedButton() throws Exception {
        // A is held for 3 ticks and released, and 5 ticks pass before the screenshot, so both
        // entries can reach the detection log.
        play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 20 147\nclick 250 194\nclick 403 30\npad press a\n"
                + "tick 3\npad release a\ntick 5\npng " + dir.resolve("log.png") + "\nquit\n");
        BufferedImage log = ImageIO.read(dir.resolve("log.png").toFile());
        int w = log.getWidth();
        // Each colour is matched exactly. More than 10 pixels of each means both the pressed and
        // the released entries are drawn.
        for (int color : new int[]{0xFF55FF55, 0xFFFF8080}) {
            assertTrue(IntStream.range(0, w * log.getHeight()).filter(i -> log.getRGB(i % w, i / w) == color).count() > 10);
        }
    }

    /** Settings > Camera: base speed at its end and vertical invert on turn the player faster and the other way up; kept. */
    @Test
    void theCameraPanelsSpeedAndInvertTurnThePlayerFasterAndInvertedAndAreKept() throws Exception {
        // Both right-stick axes are pushed to their ends for 10 ticks, after the camera settings
        // have been set and left with Escape.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 30 88\nclick 414 119\nclick 401 179\n"
                + "key down escape\nkey up escape\ntick 3\njoin local\ntick 5\npad axis rightx 1\npad axis righty -1\ntick 10\nstate\nquit\n");
        assertTrue(log.contains("yaw 52.3, pitch 52.3,"), log); // yaw 21.0, pitch -21.0 at the defaults
        // The saved sensitivity only has to start with 99, so the slider's end may store a
        // fraction.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/cfx-client.json"))
                .matches("(?s).*\"cameraLook\".*\"sensitivity\": 99\\.\\d+,.*\"invertY\": true.*"), log);
    }

    /** Settings > Cursor: the Medium speed tier raised to its top moves the cursor further at a half tilt; kept on close. */
    @Test
    void aMediumCursorTierRaisedInTheCursorPanelMovesTheCursorFurtherAndIsKept() throws Exception {
        // The pointer is set to 100,100. A 0.5 tilt of the left stick is held for 10 ticks and
        // then centred for 3 ticks before state.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 30 74\nclick 415 168\nmouse move 100 100\n"
                + "tick 2\npad axis leftx 0.5\ntick 10\npad axis leftx 0\ntick 3\nstate\nkey down escape\nkey up escape\ntick 3\nquit\n");
        assertTrue(log.contains("mouse: 179.5 100.0 "), log); // 149.7 at the default speed 5
        // From 149.7 at speed 5 to 179.5 at speed 8, the 49.7 px move becomes 79.5 px, a factor of
        // about 1.6, which is 8/5. The tier is saved as the whole number 8.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/cfx-client.json")).contains("\"medium\": 8,"), log);
    }

    /** Settings > Controllers: Auto calibrate with the left stick resting at 0.2 sets its dead zone to 0.3 in the pad's
     *  file, and a 0.25 tilt no longer walks. */
    @Test
    void autoCalibratingTheLeftStickAtRestSetsItsDeadZoneFromTheDriftAndKeepsIt() throws Exception {
        // The stick rests at 0.2 while Auto calibrate runs for 65 ticks, and is then centred. In
        // game a 0.25 tilt is held for 20 ticks.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 30 118\npad axis lefty 0.2\ntick 2\n"
                + "click 140 206\ntick 65\npad axis lefty 0\nscreen none\njoin local\ntick 5\npad axis lefty -0.25\ntick 20\nstate\nquit\n");
        assertTrue(log.contains("player: position 0.00 0.00 0.00,"), log); // walks at the default 0.20
        // contains with 0.29 also matches longer values that begin that way, such as 0.2999.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/gamepad-selection.json"))
                .contains("\"leftStickInnerDeadzone\": 0.29"), log);
    }

    /** Other > Thresholds: the long press set to its lowest (600 ms) lets a 15-tick Start hold open the pause menu. */
    @Test
    void aLongPressThresholdLoweredInThresholdsLetsAShorterStartHoldPause() throws Exception {
        // 15 ticks is 750 ms at 20 ticks a second: over the 600 ms threshold but under the
        // default.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 20 147\nclick 200 141\nclick 60 168\n"
                + "screen none\njoin local\ntick 5\npad press start\ntick 15\npad release start\ntick 5\nstate\nquit\n");
        assertTrue(log.contains("screen net.minecraft.client.gui.screens.PauseScreen"), log); // 1000 ms by default
        // Saved in the profile, not in cfx-client.json.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/profiles/recommend.json"))
                .contains("\"longPressThresholdMs\": 600"), log);
    }

    /** Other > Tips: the layer-switch tip turned on and set to Bottom right draws at the screen's bottom, not its top. */
    @Test
    void theLayerSwitchTipSetToBottomRightInTipsDrawsAtTheBottom() throws Exception {
        // Turns the tip on, sets its position and returns to the game. LB is then held for 15
        // ticks before the screenshot.
        play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 20 147\nclick 200 114\nclick 401 120\nclick 260 139\n"
                + "click 140 211\nscreen none\njoin local\ntick 5\npad press leftshoulder\ntick 15\npng " + dir.resolve("held.png") + "\nquit\n");
        BufferedImage held = ImageIO.read(dir.resolve("held.png").toFile());
        int w = held.getWidth(), h = held.getHeight();
        // The top 60 rows must all match the top-left pixel, so nothing is drawn there.
        assertEquals(0, IntStream.range(0, w * 60).filter(i -> held.getRGB(i % w, i / w) != held.getRGB(0, 0)).count());
        // The row index is h - 60 + i / w, which covers the bottom 60 rows. For example, with h =
        // 240 the first row checked is row 180.
        assertTrue(IntStream.range(0, w * 60).filter(i -> held.getRGB(i % w, h - 60 + i / w) != held.getRGB(0, 0)).count() > 1000);
    }

    /** Settings > Other > On-Screen Keyboard: the AZ layout and a larger size shape the chat keyboard next opened (its first
     *  key types "a", the chat field sits higher); the size is kept in cfx-client.json. */
    @Test
    void aKeyboardLayoutAndSizeSetInItsSettingsShapeTheChatKeyboardAndTheSizeIsKept() throws Exception {
        // Two Escapes leave the settings before joining. D-pad down then opens chat, and A types
        // the first key of the new layout.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 20 147\nclick 200 87\nclick 315 145\n"
                + "click 300 81\n" + "key down escape\nkey up escape\ntick 2\n".repeat(2) + "join local\ntick 5\npad press dpdown\n"
                + "tick 2\npad release dpdown\ntick 5\npad press a\ntick 2\npad release a\ntick 3\nstate\nquit\n");
        assertTrue(log.contains("EditBox at 4,115 size 419x12 \"Chat\" text \"a\""), log); // at 4,146 in size 1.0
        // The size must be written as exactly 1.55.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/cfx-client.json")).contains("\"keyboardScale\": 1.55"));
    }

    /** Key Mapping > GUI Layer > Chat Screen: a quick text added there is offered by the chat dock, where RB then A type it;
     *  sent, it is kept in the chat history. */
    @Test
    void aQuickTextAddedInChatSettingsIsTypedFromTheDockAndOnceSentKeptInTheHistory() throws Exception {
        // Scrolls and clicks reach the Chat Screen page of the GUI layer, where the quick text is
        // typed and added. In game, RB moves the dock to the quick text, A types it and Enter
        // sends it.
        play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nmouse scroll -10\ntick 2\nclick 260 205\n"
                + "mouse scroll -40\ntick 2\nclick 200 156\nmouse scroll -200\ntick 2\nclick 200 125\ntype hi all\nclick 402 125\n"
                + "join local\ntick 5\npad press dpdown\ntick 2\npad release dpdown\ntick 5\npad press rightshoulder\ntick 2\n"
                + "pad release rightshoulder\ntick 3\npad press a\ntick 2\npad release a\ntick 3\nkey down enter\nkey up enter\ntick 3\nquit\n");
        // The chat history file keeps sent text, so finding it there shows the message went
        // through Enter.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/keyboard/chat_history.json")).contains("\"text\": \"hi all\""));
    }

    /** The window loses the focus in a world: the game pauses, and a pad press there draws the unfocused-pause hint. */
    @Test
    void aPadPressOnThePauseMenuOfAnUnfocusedWindowDrawsTheUnfocusedHint() throws Exception {
        // focus lose takes the focus from the window. The first shot shows the pause menu, and the
        // second comes after an A tap.
        play("pad attach\ntick 10\njoin local\ntick 5\nfocus lose\ntick 3\npng " + dir.resolve("paused.png") + "\npad press a\n"
                + "tick 2\npad release a\ntick 3\npng " + dir.resolve("hint.png") + "\nquit\n");
        BufferedImage paused = ImageIO.read(dir.resolve("paused.png").toFile());
        BufferedImage hint = ImageIO.read(dir.resolve("hint.png").toFile());
        int w = hint.getWidth();
        // Only the top 70 rows are compared, where the hint is drawn.
        assertTrue(IntStream.range(0, w * 70).filter(i -> paused.getRGB(i % w, i / w) != hint.getRGB(i % w, i / w)).count() > 1000);
    }

    /** With the guide cards set to the HUD's bottom in cfx-client.json, a shield put in the hand shows its card there. */
    @Test
    void aShieldPutInTheHandShowsItsGuideCardWhereTheGuideSettingsPlaceIt() throws Exception {
        // bottom_center moves the guide cards to the bottom of the HUD.
        config("cfx-client.json", "{\"guide\": {\"hud_position\": \"bottom_center\"}}");
        // give puts a shield in hand 5 ticks before the second shot.
        play("pad attach\ntick 10\njoin local\ntick 5\npng " + dir.resolve("before.png") + "\ngive minecraft:shield\ntick 5\npng "
                + dir.resolve("card.png") + "\nquit\n");
        BufferedImage before = ImageIO.read(dir.resolve("before.png").toFile());
        BufferedImage card = ImageIO.read(dir.resolve("card.png").toFile());
        int w = card.getWidth();
        // half is the pixel count of the top half. For example, 400x240 gives 48000, which is rows
        // 0 to 119.
        int half = w * card.getHeight() / 2;
        java.util.function.IntPredicate changed = i -> before.getRGB(i % w, i / w) != card.getRGB(i % w, i / w);
        // The top half must be unchanged and the bottom half changed by more than 1000 pixels.
        // With an odd height, the last row is left out of both.
        assertTrue(IntStream.range(0, half).noneMatch(changed) && IntStream.range(half, 2 * half).filter(changed).count() > 1000);
    }

    /** A pack config's holding entry binds the mod's key mapping to Y: with the hand empty Y does its normal action (drop),
     *  with a stick in the hand it clicks the key mapping. */
    @Test
    void aHoldingEntryBindsAModsKeyMappingToAButtonWhileItsItemIsHeld() throws Exception {
        // ScreenMod supplies the key mapping that the holding entry binds.
        Files.writeString(Files.createDirectories(dir.resolve("mod")).resolve("fabric.mod.json"),
                "{\"id\": \"cfxmod\", \"entrypoints\": {\"client\": [\"" + ScreenMod.class.getName() + "\"]}}");
        // The holding entry binds the key to Y only while minecraft:stick is in hand.
        config("compat/pack/cfxmod.json", ("{'mod_id': 'cfxmod', 'mod_versions': [{'version': '', 'holding': [{'targets': ['minecraft:stick'], "
                + "'layers': {'main': {'cfxmod:key.cfxmod.c': 'buttonY|PRESS'}}}]}]}").replace('\'', '"'));
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press y\ntick 2\npad release y\ntick 2\nstate\n"
                + "give minecraft:stick\ntick 2\npad press y\ntick 2\nquit\n");
        // Splits at the first state line only (limit 2), so halves[0] is everything logged before
        // the stick was given.
        String[] halves = log.split("\\[state\\] tick", 2);
        // Before: Y activated drop and the mod never logged. After: the mod logged a click.
        assertTrue(halves[0].contains("ACTIVATE: drop ") && !halves[0].contains("[cfxmod]")
                && halves[1].contains("[cfxmod] clicked"), log);
    }

    /** A key of a pack config's phasePersistentKeys (inGame, screen) bound as Press is held as Hold, and stays held when
     *  the mod's screen its click opens comes up. */
    @Test
    void aPhasePersistentModKeyIsHeldAsHoldAndStaysHeldIntoTheScreenItOpens() throws Exception {
        // ScreenMod is loaded, so its key mapping and screen exist for the compat config to name.
        Files.writeString(Files.createDirectories(dir.resolve("mod")).resolve("fabric.mod.json"),
                "{\"id\": \"cfxmod\", \"entrypoints\": {\"client\": [\"" + ScreenMod.class.getName() + "\"]}}");
        // Both inGame and screen list the key as phase persistent, and it appears in both key
        // lists.
        config("compat/pack/cfxmod.json", ("{'mod_id': 'cfxmod', 'mod_versions': [{'version': '', 'inGameKeys': {'key.cfxmod.c': {}}, 'screenKeys': "
                + "{'key.cfxmod.c': {}}, 'phasePersistentKeys': {'key.cfxmod.c': ['inGame', 'screen']}}]}").replace('\'', '"'));
        // The profile binds the key as PRESS, so the held list shows it is held anyway.
        config("profiles/recommend.json", "{\"mainActionBindings\": {\"cfxmod:key.cfxmod.c\": \"dpadLeft|PRESS\"}}");
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpleft\ntick 3\nstate\nquit\n");
        // The mod's screen ($Own "cfxmod") must show before the held list in the state output,
        // while D-pad left is still down.
        assertTrue(log.matches("(?s).*\\$Own \"cfxmod\".*key mappings held: \\[key\\.cfxmod\\.c\\].*"), log);
    }

    /** Attack's details > Extra behaviors > Suppress layer switch turned on: while RT holds attack, LB does not switch to
     *  Shift Layer 1; with RT let go, it does. */
    @Test
    void suppressLayerSwitchTurnedOnInAttacksDetailsKeepsTheLayerWhileAttackIsHeld() throws Exception {
        // The option is reached by scrolling the details and is then saved. In game, RT is pushed
        // fully and held while LB is pressed.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 260 109\nclick 206 32\ntype attack\n"
                + "click 60 85\nmouse move 200 150\nmouse scroll -30\ntick 2\nclick 52 177\nclick 357 203\nscreen none\njoin local\n"
                + "tick 5\npad axis righttrigger 1\ntick 3\npad press leftshoulder\ntick 3\nstate\npad release leftshoulder\n"
                + "pad axis righttrigger 0\ntick 3\npad press leftshoulder\ntick 3\nquit\n");
        // Splits at the first state line, which was taken while RT was held.
        String[] halves = log.split("\\[state\\] tick", 2);
        // Before state, LB must not have switched the layer. After RT and LB are released, a new
        // LB press must switch it.
        assertTrue(!halves[0].contains("layer set to: shift1") && halves[1].contains("layer set to: shift1"), log);
    }

    /** Settings > Controllers with two pads: the second, chosen there, drives the game and is chosen again at the next start. */
    @Test
    void theSecondOfTwoPadsChosenInControllersIsKeptAcrossARestart() throws Exception {
        // The first run only chooses the second pad in Controllers and quits, leaving the choice
        // in the game dir.
        play("pad attach\npad2 attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 30 118\nclick 250 125\nquit\n");
        // The second run uses the same temp dir, and only pad2's right trigger is pushed.
        String log = play("pad attach\npad2 attach\ntick 10\njoin local\ntick 5\npad2 axis righttrigger 1\ntick 5\nstate\nquit\n");
        // Attack held proves that pad2 drives the game after the restart.
        assertTrue(log.contains("key mappings held: [key.attack]"), log);
    }

    /** A pad detached in a world lets go of what it held (attack, sneak); attached again, it drives the game again. */
    @Test
    void aPadDetachedInAWorldLetsGoOfItsHeldActionsAndAttachedAgainDrivesAgain() throws Exception {
        // RT and B are held. The pad is detached for 10 ticks, then attached again, and RT is set
        // again before the last state.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad axis righttrigger 1\npad press b\ntick 5\nstate\n"
                + "pad detach\ntick 10\nstate\npad attach\ntick 10\npad axis righttrigger 1\ntick 5\nstate\nquit\n");
        // Three held lists in order: attack and sneak, then empty after detaching, then attack
        // alone, since B is not pressed again.
        assertTrue(log.matches("(?s).*held: \\[key\\.attack, key\\.sneak\\].*held: \\[\\].*held: \\[key\\.attack\\].*"), log);
    }

    /** Split-screen: with two API overlays open in a world, the pad's Back closes the top one, then the one below. */
    @Test
    void inSplitScreenThePadsBackClosesTheTopApiOverlayThenTheOneBelow() throws Exception {
        // Loads OverlayMod, which brings two overlays forward once the player exists.
        Files.writeString(Files.createDirectories(dir.resolve("mod")).resolve("fabric.mod.json"),
                "{\"id\": \"cfxmod\", \"entrypoints\": {\"client\": [\"" + OverlayMod.class.getName() + "\"]}}");
        // Each round taps b, clears screens and waits 3 ticks. It is repeated twice, once for each
        // overlay.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\n"
                + "pad press b\ntick 2\npad release b\nscreen none\ntick 3\n".repeat(2) + "quit\n");
        // Depth 1 after the first round, 0 after the second.
        assertTrue(log.matches("(?s).*overlay depth now 1.*overlay depth now 0.*"), log);
    }

    /** A small mod: split-screen on, as -Dcontrolflex.splitscreen=true turns it on before the mod reads it; once in a
     *  world it brings its overlays A, then B, forward through the API. */
    public static class OverlayMod implements ClientModInitializer {
        /**
         * Static, so the overlays are notified only once per JVM, on the first tick that has a
         * player.
         */
        private static boolean open;

        @Override
        public void onInitializeClient() {
            // A system property of the child JVM, so it affects only that run.
            System.setProperty("controlflex.splitscreen", "true");
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // Nothing happens out of a world, or once the overlays have been sent.
                if (client.player == null || open) return;
                open = true;
                // A comes first and B second, so B is on top and closes first.
                com.peldeto.controlflex.api.ControlFlexApi.getInteractiveContextRegistrar().notifyOverlayForeground("cfxmod.A");
                com.peldeto.controlflex.api.ControlFlexApi.getInteractiveContextRegistrar().notifyOverlayForeground("cfxmod.B");
            });
        }
    }

    /** A mod action's details (View all actions): Key mapping unticked in its input channels is saved, mirrored to its
     *  compat/user file, and on its screen its button no longer clicks the mod's key mapping. */
    @Test
    void aKeyMappingChannelUntickedInAModActionsDetailsIsSavedAndItsButtonNoLongerClicksTheMapping() throws Exception {
        // screenMod() writes the pack config that is copied next, so it must run first. The user
        // copy is the file the channel change is mirrored into.
        String start = screenMod();
        Path user = Files.createDirectories(dir.resolve("game/config/controlflex/compat/user")).resolve("cfxmod.json");
        Files.copy(dir.resolve("game/config/controlflex/compat/pack/cfxmod.json"), user);
        // The action is found by searching for cfxmod, and its Key mapping box is unticked after
        // scrolling. J then reopens the mod's screen, and Y is pressed there.
        String log = play(start + "key up j\nscreen controls\ntick 2\nclick 382 48\nclick 260 55\nclick 214 32\ntype cfxmod\n"
                + "click 100 85\nmouse move 300 150\nmouse scroll -16\ntick 2\nclick 52 160\nscreen none\ntick 3\nkey down j\ntick 2\n"
                + "pad press y\ntick 2\nquit\n");
        // Any click logged on the mod's screen anywhere in the log fails the test.
        assertTrue(!log.contains("clicked on its screen"), log);
        // The override file records the keyMapping channel as off.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/user_key_dispatch_overrides.json")).contains("\"keyMapping\": false"));
        // Only screenInput is left in the user file's channel list.
        assertTrue(Files.readString(user).matches("(?s).*\"channels\": \\[\\s*\"screenInput\"\\s*].*"), log);
    }

    /** A mod action moved off the GUI layer (layer_membership.json) does not fire on its screen; GUI Layer > ⋮ > Reset
     *  actions on this layer puts it back there, where its button clicks the mod's key mapping. */
    @Test
    void resettingTheGuiLayersActionListPutsAModActionMovedOffItBackWhereItFires() throws Exception {
        String start = screenMod();
        // Seeds the mod's action as not a member of the GUI layer.
        config("layer_membership.json", "{\"memberships\": {\"cfxmod:key.cfxmod.c\": {\"gui\": false}}}");
        // Y is tapped on the mod's screen before the reset, and J is released. After the reset, J
        // reopens the screen and Y is pressed again.
        String log = play(start + "pad press y\ntick 2\npad release y\nkey up j\nscreen controls\ntick 2\nclick 382 48\n"
                + "mouse scroll -10\ntick 2\nclick 260 205\nclick 411 9\nclick 350 48\nscreen none\ntick 3\nkey down j\ntick 2\n"
                + "pad press y\ntick 2\nquit\n");
        // Relies on the log carrying the script's expanded commands. The reset click becomes
        // "mouse move 350 48", which marks the reset's place in the log.
        int reset = log.indexOf("mouse move 350 48");
        // The first click on the mod's screen must come after that mark, so the Y before the reset
        // did nothing.
        assertTrue(reset > 0 && log.indexOf("clicked on its screen") > reset, log);
    }

    /** Jump given the key J in its details (View all actions): the mod's key mapping on J then shows its Keyboard cell
     *  as a conflict (red) in the list. */
    @Test
    void twoKeyMappingsOnOneKeyShowTheirKeyboardCellAsAConflictInTheActionList() throws Exception {
        // Called only for its files; the prefix it returns is not played. The mod is still loaded,
        // so its mapping exists.
        screenMod();
        // Jump's keyboard cell is set to J. The list is then searched for cfxmod and captured.
        play("tick 10\nscreen controls\ntick 2\nclick 382 48\nclick 260 55\nclick 214 32\ntype jump\nclick 100 85\nclick 196 95\n"
                + "key down j\nkey up j\ntick 3\nkey down escape\nkey up escape\ntick 3\nclick 248 32\nclick 214 32\ntype cfxmod\ntick 2\n"
                + "png " + dir.resolve("list.png") + "\nquit\n");
        BufferedImage list = ImageIO.read(dir.resolve("list.png").toFile());
        int w = list.getWidth();
        // Counts pixels whose red exceeds green by more than 30. For example, 0xFFFF6666 has red
        // 255 and green 102 and counts, while grey 0xFF808080 has 128 and 128 and does not.
        assertTrue(IntStream.range(0, w * list.getHeight()).map(i -> list.getRGB(i % w, i / w))
                .filter(c -> (c >> 16 & 255) > (c >> 8 & 255) + 30).count() > 1000);
    }

    /** A tip a mod's compat config gives its key shows on the "?" of the key's row in Key Mapping > Main Layer, in the
     *  player's language (English: the long text, not the short de_de one listed first). */
    @Test
    void aModKeysCompatTipShowsOnItsRowInThePlayersLanguage() throws Exception {
        screenMod();
        // The tip text is given in two languages, with de_de listed first.
        config("compat/pack/cfxmod.json", "{\"mod_id\": \"cfxmod\", \"mod_versions\": "
                + "[{\"version\": \"\", \"tips\": [{\"key\": \"key.cfxmod.c\", \"text\": {\"de_de\": \"Ja\", \"en_us\": \"Opens the mod screen for you\"}}]}]}");
        // The first shot is taken before the pointer moves. The second comes after moving the
        // pointer to 408,85 and waiting 2 ticks.
        play("tick 10\nscreen controls\ntick 2\nclick 382 48\nclick 260 109\nclick 214 32\ntype cfxmod\ntick 2\npng " + dir.resolve("a.png")
                + "\nmouse move 408 85\ntick 2\npng " + dir.resolve("tip.png") + "\nquit\n");
        BufferedImage a = ImageIO.read(dir.resolve("a.png").toFile());
        BufferedImage tip = ImageIO.read(dir.resolve("tip.png").toFile());
        int w = a.getWidth();
        // Rows 115 to 151 must differ in more than 4000 pixels. The larger change needed is what
        // sets the long en_us text apart from the short de_de one.
        assertTrue(IntStream.range(w * 115, w * 152).filter(i -> a.getRGB(i % w, i / w) != tip.getRGB(i % w, i / w)).count() > 4000);
    }

    /** Settings > Radial Menus: Right stick chosen as the selection stick is kept; in game the right stick picks the top slot
     *  (inventory) though the left stick is pushed further down. */
    @Test
    void theRightStickChosenAsSelectionStickPicksTheRadialSlotOverAFurtherPushedLeftStick() throws Exception {
        config("profiles/recommend.json", "{\"mainActionBindings\": {\"controlflex:key.controlflex.open_radial_menu_1\": \"dpadLeft|HOLD\"}}");
        // After the right stick is chosen, the left stick is pushed fully down while the right
        // stick is pushed only -0.6 up. The right stick must still pick the slot.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\nscreen controls\ntick 2\nclick 382 48\nclick 32 59\nclick 261 32\n"
                + "key down escape\nkey up escape\ntick 3\n".repeat(2) + "pad press dpleft\ntick 5\npad axis lefty 1\npad axis righty -0.6\n"
                + "tick 5\npad press a\ntick 2\npad release a\ntick 5\nstate\nquit\n");
        assertTrue(log.contains("screen net.minecraft.client.gui.screens.inventory.InventoryScreen"), log);
        // The choice is kept in the radial menus file as RIGHT.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/radial_menu/radial_menus.json")).contains("\"selectionStick\": \"RIGHT\""));
    }

    /** Key Mapping > Main Layer: the shift-1 switch cleared, then ⋮ > Reset bindings on this layer puts its LB back in the profile. */
    @Test
    void resettingTheMainLayersBindingsPutsAClearedBindingBackInTheProfile() throws Exception {
        // Clears the LB binding, then resets the layer from ⋮. No world is needed, since only the
        // profile file is checked.
        play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 260 109\nclick 355 85\nclick 411 9\nclick 354 60\nquit\n");
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/profiles/recommend.json"))
                .contains("\"layer_shift1\": \"leftBumper|HOLD\""));
    }

    /** Settings > Rumble: with rumble switched off, ⋮ > Reset rumble settings turns it back on and damage rumbles the pad. */
    @Test
    void resettingRumbleSettingsTurnsRumbleBackOnForDamage() throws Exception {
        // Rumble is switched off and then reset from ⋮. Then come 4 damage and 5 ticks.
        String log = play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 20 103\nclick 401 35\nclick 411 9\nclick 368 24\n"
                + "screen none\njoin local\ntick 5\nhurt 4\ntick 5\nstate\nquit\n");
        // The current strengths after damage must be the ones printed here.
        assertTrue(log.contains("rumble now low 19660 high 15728"), log);
    }

    /** cfx-client.json's controlsScreenIcon side "left" puts the Controls screen's ControlFlex button left of the first row. */
    @Test
    void theControlsScreenIconSetToTheLeftSideOpensTheSettingsFromThere() throws Exception {
        config("cfx-client.json", "{\"controlsScreenIcon\": {\"side\": \"left\"}}");
        // 44,48 is left of the first row, where the icon now sits; clicking it must open the
        // settings.
        String log = play("tick 5\nscreen controls\ntick 2\nmouse move 44 48\nmouse down left\nmouse up left\ntick 3\nstate\nquit\n");
        assertTrue(log.contains("screen com.peldeto.controlflex.gui.SettingsScreen"), log);
    }

    /** Key Mapping > Shift Layer 4 > ⋮ > Add action: the picked Move Cursor Up joins that layer in layer_membership.json. */
    @Test
    void anActionAddedToShiftLayer4FromItsMoreMenuIsKeptInLayerMembership() throws Exception {
        // Add action lists actions, and the one picked is Move Cursor Up, which is stored as
        // cursor_navi_up.
        play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nclick 260 205\nclick 411 9\nclick 354 24\nclick 161 68\nquit\n");
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/layer_membership.json"))
                .matches("(?s).*\"cursor_navi_up\": \\{\\s*\"shift4\": true.*"));
    }

    /** Chat screen settings: the Minimal layout picked, then ⋮ > Reset chat screen settings puts Standard back in chat.json. */
    @Test
    void resettingChatScreenSettingsPutsTheStandardLayoutBackInChatJson() throws Exception {
        // Minimal is picked, then the chat settings are reset from ⋮.
        play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nmouse scroll -10\ntick 2\nclick 260 205\nmouse scroll -40\n"
                + "tick 2\nclick 200 156\nclick 315 127\nclick 411 9\nclick 360 24\nclick 7 9\nquit\n");
        // The Standard layout is stored under the name default.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/keyboard/chat.json")).contains("\"layout\": \"default\""));
    }

    /** A mod's screen entry > ⋮ > Disable this screen: kept as disabled in compat/user, and its Y binding no longer clicks there. */
    @Test
    void aModScreenDisabledFromItsEntryMenuIsSavedAndItsBindingNoLongerClicks() throws Exception {
        // Disable this screen is chosen from the screen entry's ⋮. J then reopens the screen, and
        // Y is held for 3 ticks.
        String log = play(screenMod() + "key up j\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 250 62\nclick 161 83\n"
                + "click 213 109\nclick 411 9\nclick 370 36\nscreen none\ntick 3\nkey down j\ntick 2\npad press y\ntick 3\nquit\n");
        // "[cfxmod] clicked" followed by a newline comes from the J press that opens the screen.
        // No click may be logged on that screen afterwards.
        assertTrue(log.contains("[cfxmod] clicked\n") && !log.contains("clicked on its screen"), log);
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/compat/user/cfxmod.json")).contains("\"disabled\": true"));
    }

    /** A compat config applies only when the mods it declares as dependencies are loaded, with its mod_versions entry for
     *  the loaded version: the pack's [1.0,2.0) entry sets the 1.5.0 mod's screen, a user file needing a missing mod does not. */
    @Test
    void onlyACompatConfigWhoseDependenciesAreLoadedAppliesWithItsEntryForTheLoadedVersion() throws Exception {
        // screenMod() writes fabric.mod.json first. The next line overwrites it with a version, so
        // the version ranges have something to match.
        String start = screenMod();
        Files.writeString(dir.resolve("mod/fabric.mod.json"), "{\"id\": \"cfxmod\", \"version\": \"1.5.0\", "
                + "\"entrypoints\": {\"client\": [\"" + ScreenMod.class.getName() + "\"]}}");
        // %s is filled in per entry with the left stick behaviour. The trailing braces close the
        // screen map and the entry.
        String screen = "'screen': {'" + ScreenMod.Own.class.getName() + "': {'leftStick': {'behavior': '%s'}}}}";
        // The pack depends on controlflex, which is loaded. Its entries cover [2.0,3.0) and
        // [1.0,2.0), and only the latter contains 1.5.0, which gives RADIAL_PATH.
        config("compat/pack/cfxmod.json", ("{'mod_id': 'cfxmod', 'dependencies': "
                + "[{'mod_id': 'controlflex'}], 'mod_versions': [{'version': '[2.0,3.0)', " + screen.formatted("DISABLED")
                + ", {'version': '[1.0,2.0)', " + screen.formatted("RADIAL_PATH") + "]}").replace('\'', '"'));
        // The user file says DISABLED but depends on depmod, which is never loaded, so it must not
        // apply.
        config("compat/user/cfxmod.json", ("{'mod_id': 'cfxmod', 'dependencies': [{'mod_id': 'depmod'}], 'mod_versions': [{'version': '', "
                + screen.formatted("DISABLED") + "]}").replace('\'', '"'));
        // Just the start: J opens the screen, and the stick mode is logged.
        String log = play(start + "quit\n");
        assertTrue(log.contains("[StickMode] screen=" + ScreenMod.Own.class.getName() + " left=RADIAL_PATH"), log);
    }

    /** A mod's detail > Overlays > Add overlay: an overlay brought forward through the API, attributed to the mod's jar by
     *  the scan the popup starts, is picked and claimed in the mod's compat/user file. */
    @Test
    void anApiOverlayFoundInItsModsJarByTheScanIsAddedToThatModsOverlays() throws Exception {
        // dir/mod is written as a zip file instead of a directory, so the class path entry is a
        // jar holding fabric.mod.json. try-with-resources closes it and writes the zip's directory
        // before play().
        try (var jar = new java.util.zip.ZipOutputStream(Files.newOutputStream(dir.resolve("mod")))) {
            jar.putNextEntry(new java.util.zip.ZipEntry("fabric.mod.json"));
            jar.write(("{\"id\": \"cfxmod\", \"entrypoints\": {\"client\": [\"" + OverlayMod.class.getName() + "\"]}}").getBytes());
            // An entry with no bytes; its path matches the overlay id cfxmod.A with the dot
            // written as a slash.
            jar.putNextEntry(new java.util.zip.ZipEntry("cfxmod/A.class"));
        }
        // Joining makes OverlayMod bring its overlays forward. Add overlay is then clicked, and 10
        // ticks allow the scan before the pick.
        play("pad attach\ntick 10\njoin local\ntick 5\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 250 62\n"
                + "click 265 83\nclick 213 228\ntick 10\nclick 90 73\nclick 321 201\nquit\n");
        // Only cfxmod.A is claimed, as an empty object.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/compat/user/cfxmod.json"))
                .matches("(?s).*\"overlay\": \\{\\s*\"cfxmod\\.A\": \\{\\}\\s*}.*"));
    }

    /** A mod's screen > Menu > menu 2: renamed, given three actions, the third dragged to the top and the second removed,
     *  is saved as menu 2 of the mod's user entry in that name and order. */
    @Test
    void aSecondScreenMenuRenamedReorderedAndTrimmedInItsEditorIsSavedSo() throws Exception {
        String start = screenMod();
        // Three screen keys give the editor three actions to add.
        config("compat/pack/cfxmod.json", ("{'mod_id': 'cfxmod', 'mod_versions': [{'version': '', "
                + "'screenKeys': {'key.cfxmod.c': {}, 'key.chat': {}, 'key.inventory': {}}, 'screen': {'" + ScreenMod.Own.class.getName() + "': {}}}]}")
                .replace('\'', '"'));
        // The third row is dragged by pressing, moving 1 px, moving to y 54 and releasing, with a
        // tick between each step so each is seen. The second row is then removed and the menu
        // saved.
        String log = play(start + "key up j\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 250 62\nclick 161 83\nclick 213 109\n"
                + "click 350 60\nclick 200 110\nclick 63 27\ntype Tools\nclick 250 58\nclick 250 69\nclick 250 81\nmouse move 20 81\nmouse down left\n"
                + "tick 1\nmouse move 20 80\ntick 1\nmouse move 20 54\ntick 1\nmouse up left\ntick 2\nclick 200 69\nclick 398 229\nquit\n");
        // The slots must be inventory then chat, in that order, with the mod's own key removed,
        // under the id 2 and the name Tools.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/compat/user/cfxmod.json")).matches("(?s).*\"id\": 2,\\s*\"name\": \"Tools\","
                + "\\s*\"slots\": \\[\\s*\\{\\s*\"actionId\": \"cfxmod:key\\.inventory\"\\s*},\\s*\\{\\s*\"actionId\": \"cfxmod:key\\.chat\"\\s*}\\s*].*"), log);
    }

    /** The screen menu editor's Preview: the right stick held down (the GUI wheel) steps the highlight once on the press and
     *  then once a tick at full tilt (50 ms); two wheel notches up bring it back to the first row. */
    @Test
    void theHeldWheelStepsTheScreenMenuPreviewAtItsRepeatRate() throws Exception {
        String start = screenMod();
        // Four screen keys give the preview four rows to step through.
        config("compat/pack/cfxmod.json", ("{'mod_id': 'cfxmod', 'mod_versions': [{'version': '', "
                + "'screenKeys': {'key.cfxmod.c': {}, 'key.chat': {}, 'key.inventory': {}, 'key.drop': {}}, 'screen': {'"
                + ScreenMod.Own.class.getName() + "': {}}}]}").replace('\'', '"'));
        // The right stick is held fully down for 2 ticks: one step on the press and one for the
        // next tick. It is then centred, and two wheel notches up move back two rows.
        play(start + "key up j\nscreen controls\ntick 2\nclick 382 48\nclick 37 133\nclick 250 62\nclick 161 83\nclick 213 109\nclick 350 60\n"
                + "click 200 110\nclick 250 58\nclick 250 69\nclick 250 81\nclick 250 92\nclick 411 9\nclick 360 24\npng " + dir.resolve("a.png")
                + "\npad axis righty 1\ntick 2\npng " + dir.resolve("held.png") + "\npad axis righty 0\ntick 2\nmouse scroll 1\ntick 1\nmouse scroll 1\n"
                + "tick 1\npng " + dir.resolve("back.png") + "\nquit\n");
        byte[] a = Files.readAllBytes(dir.resolve("a.png"));
        // Screenshots are compared as raw file bytes. a and held must differ, and a and back must
        // be byte-identical, so the highlight must return to exactly the same rendering.
        assertTrue(!Arrays.equals(a, Files.readAllBytes(dir.resolve("held.png"))) && Arrays.equals(a, Files.readAllBytes(dir.resolve("back.png"))));
    }

    /** Radial menu 1's ring size slider dragged to its end in its editor doubles its slots in game (48 px, from 24). */
    @Test
    void aRadialMenusRingSizeSetToItsMaximumInItsEditorDrawsItsSlotsTwiceAsLargeInGame() throws Exception {
        config("profiles/recommend.json", "{\"mainActionBindings\": {\"controlflex:key.controlflex.open_radial_menu_1\": \"dpadLeft|HOLD\"}}");
        // One click sets the ring size slider and three Escapes back out. D-pad left is then held,
        // and state prints the ring's buttons.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\nscreen controls\ntick 2\nclick 382 48\nclick 32 59\nclick 260 57\nclick 262 223\n"
                + "key down escape\nkey up escape\ntick 3\n".repeat(3) + "pad press dpleft\ntick 5\nstate\nquit\n");
        // \S+ skips the position; only the 48x48 size and the Inventory label are checked.
        assertTrue(log.matches("(?s).*RadialButton at \\S+ size 48x48 \"Inventory\".*"), log);
    }

    /** Radial menu 1's top slot > Icon: the picker searched for "shield" and its first icon picked is saved as the slot's icon. */
    @Test
    void anIconPickedForARadialSlotInTheIconPickerIsSavedAsItsIcon() throws Exception {
        // The picker is searched for shield, the first result is picked, and the slot is saved.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\nscreen controls\ntick 2\nclick 382 48\nclick 32 59\nclick 260 57\nclick 213 62\n"
                + "click 52 48\nclick 200 50\ntype shield\nclick 22 69\nclick 173 225\nquit\n");
        // The lazy .*? takes the first slot that targets key.inventory, with its icon right after
        // the target.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/radial_menu/radial_menus.json")).matches(
                "(?s).*?\"target\": \"key\\.inventory\",\\s*\"icon\": \"minecraft:shield\".*"), log);
    }

    /** A radial slot named per language shows the player's language (en_us) in game; renamed in its slot editor, only that
     *  language's name changes, the base and the other language kept. */
    @Test
    void aRadialSlotsNameInThePlayersLanguageIsShownAndRenamedAloneKeepingTheOthers() throws Exception {
        config("profiles/recommend.json", "{\"mainActionBindings\": {\"controlflex:key.controlflex.open_radial_menu_1\": \"dpadLeft|HOLD\"}}");
        // name is the base name, and translations holds one name per language.
        config("radial_menu/radial_menus.json", "{\"menus\": [{\"id\": 1, \"slots\": [{\"type\": \"keybinding\", \"target\": \"key.inventory\", \"name\": \"Bag\", "
                + "\"translations\": {\"en_us\": \"Backpack\", \"de_de\": \"Tasche\"}}, {\"type\": \"keybinding\", \"target\": \"key.chat\"}]}]}");
        // The first state shows the ring before the rename. The slot's name is then replaced in
        // its editor, and the ring is reopened for a second state.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\npad press dpleft\ntick 3\nstate\npad release dpleft\ntick 3\nscreen controls\n"
                + "tick 2\nclick 382 48\nclick 32 59\nclick 260 57\nclick 213 88\nclick 230 30\nkey down left.control\nkey down x\nkey up x\n"
                + "key up left.control\ntype Pack\nclick 173 225\n" + "key down escape\nkey up escape\ntick 3\n".repeat(3)
                + "pad press dpleft\ntick 3\nstate\nquit\n");
        // Backpack, from en_us, comes first, then Pack.
        assertTrue(log.matches("(?s).*size 24x24 \"Backpack\".*size 24x24 \"Pack\".*"), log);
        // Only en_us changed; the base Bag and de_de Tasche keep their places.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/radial_menu/radial_menus.json")).matches(
                "(?s).*\"name\": \"Bag\",\\s*\"translations\": \\{\\s*\"en_us\": \"Pack\",\\s*\"de_de\": \"Tasche\".*"), log);
    }

    /** Default bindings: a tap of LB scrolls the hotbar a slot one way, of RB the other way, and Y drops; a pack holding
     *  entry (a stick takes Y) shows which slot is in hand. */
    @Test
    void tapsOfTheBumpersCycleTheHotbarBothWaysWhereYDropsOrTheHeldItemsBindingTakesIt() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("mod")).resolve("fabric.mod.json"),
                "{\"id\": \"cfxmod\", \"entrypoints\": {\"client\": [\"" + ScreenMod.class.getName() + "\"]}}");
        // The same holding entry as the earlier test: Y clicks the mod's key only while a stick is
        // in hand.
        config("compat/pack/cfxmod.json", ("{'mod_id': 'cfxmod', 'mod_versions': [{'version': '', 'holding': [{'targets': ['minecraft:stick'], "
                + "'layers': {'main': {'cfxmod:key.cfxmod.c': 'buttonY|PRESS'}}}]}]}").replace('\'', '"'));
        // lb is a tap of LB and y a tap of Y. replace("left", "right") turns lb into a tap of RB.
        String lb = "pad press leftshoulder\ntick 2\npad release leftshoulder\ntick 3\n", y = "pad press y\ntick 2\npad release y\ntick 2\n";
        // Y before state must drop, so the hand is empty after LB, give and RB. Y after the last
        // LB must click, so that LB moved back onto the stick's slot.
        String log = play("pad attach\ntick 10\njoin local\ntick 5\n" + lb + "give minecraft:stick\n" + lb.replace("left", "right")
                + y + "state\n" + lb + y + "quit\n");
        // Splits at the first state line, as in the earlier holding test.
        String[] halves = log.split("\\[state\\] tick", 2);
        assertTrue(halves[0].contains("ACTIVATE: drop ") && !halves[0].contains("[cfxmod]")
                && halves[1].contains("[cfxmod] clicked"), log);
    }

    /** Issue 13: the right stick held down (the GUI wheel) steps an open screen menu once on its press, then at its repeat
     *  rate (a tick at full tilt): two held ticks reach the third slot, which A runs. */
    @Test
    void theHeldWheelStepsAnOpenScreenMenuOnceOnItsPressThenAtItsRepeatRate() throws Exception {
        String start = screenMod();
        // The menu's three slots are chat, inventory and the mod's key, in that order.
        config("compat/pack/cfxmod.json", ("{'mod_id': 'cfxmod', 'mod_versions': [{'version': '', "
                + "'screenKeys': {'key.cfxmod.c': {}, 'key.chat': {}, 'key.inventory': {}}, 'screen': {'" + ScreenMod.Own.class.getName() + "': {'menus': "
                + "[{'id': 1, 'slots': [{'actionId': 'cfxmod:key.chat'}, {'actionId': 'cfxmod:key.inventory'}, {'actionId': 'cfxmod:key.cfxmod.c'}]}]}}}]}")
                .replace('\'', '"'));
        // Back opens menu 1 on the mod's screen. The right stick is held fully down for 2 ticks,
        // then centred, and A runs the highlighted slot.
        String log = play(start + "pad press back\ntick 5\npad axis righty 1\ntick 2\npad axis righty 0\ntick 2\npad press a\ntick 2\nquit\n");
        // Only the third slot clicks the mod's key, so landing on chat or inventory would not log
        // it.
        assertTrue(log.contains("[cfxmod] clicked on its screen"), log);
    }

    /** Key Mapping > GUI Layer > Minecraft screens > Inventory > Menu: screen menu 1 given a mod key added to the inventory
     *  and saved opens over the inventory with its button (Back) in game, and A runs the key. */
    @Test
    void aScreenMenuMadeOnTheInventoryCardOpensOverTheInventoryAndRunsItsSlot() throws Exception {
        String start = screenMod();
        // addToScreens adds the mod's key to the inventory screen, so the inventory card can offer
        // it.
        config("compat/pack/cfxmod.json", ("{'mod_id': 'cfxmod', 'mod_versions': [{'version': '', "
                + "'screenKeys': {'key.cfxmod.c': {'addToScreens': ['net.minecraft.client.gui.screens.inventory.InventoryScreen']}}, "
                + "'screen': {'" + ScreenMod.Own.class.getName() + "': {}}}]}").replace('\'', '"'));
        // Goes to Inventory under Minecraft screens, builds menu 1 with the key and saves. screen
        // inventory then opens the inventory directly.
        String log = play(start + "key up j\nscreen controls\ntick 2\nclick 382 48\nmouse scroll -10\ntick 2\nclick 260 205\nmouse move 200 150\n"
                + "mouse scroll -200\ntick 2\nclick 200 126\nclick 350 60\nclick 200 84\nclick 250 58\nclick 398 229\nscreen inventory\ntick 3\n"
                + "pad press back\ntick 5\npad press a\ntick 2\nquit\n");
        // The menu is logged with the inventory's class name, and the click line ends right after
        // "clicked", so the click was not on the mod's screen.
        assertTrue(log.matches("(?s).*open menu=1 fqn=net\\.minecraft\\.client\\.gui\\.screens\\.inventory\\.InventoryScreen .*\\[cfxmod] clicked\n.*"), log);
    }

    /** Writes a file under the game dir's config/controlflex, as the player or a modpack left it before the start. */
    private Path config(String file, String content) throws Exception {
        // Matches the path the child gets: its game dir is dir/game, and the mod's files sit under
        // config/controlflex. Nested names such as compat/pack/x.json get their parent folders
        // created, and any existing file is overwritten.
        Path path = dir.resolve("game/config/controlflex").resolve(file);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    /** Chat screen settings > Size: while the keyboard follows the global size, a click at the side lists slider's end sets it. */
    @Test
    void theSideListsSliderSetsItsRatioWhileTheKeyboardSizeFollowsTheGlobalOne() throws Exception {
        // The keyboard size is left on the global setting, and the side list's slider is clicked
        // at 400,178.
        play("pad attach\ntick 10\nscreen controls\ntick 2\nclick 382 48\nmouse scroll -10\ntick 2\nclick 260 205\nmouse scroll -40\n"
                + "tick 2\nclick 200 156\nmouse scroll -10\ntick 2\nclick 400 178\nquit\n");
        // The ratio must be written as exactly 0.96.
        assertTrue(Files.readString(dir.resolve("game/config/controlflex/keyboard/chat.json")).contains("\"sideMinRatio\": 0.96"));
    }

    /**
     * Runs one script in a new JVM and returns its merged output. The test fails on a non-zero
     * exit.
     */
    private String play(String script) throws Exception {
        // "click <x> <y>" is a left click there, then 3 ticks.
        Path file = Files.writeString(dir.resolve("test.script"),
                script.replaceAll("click (\\d+) (\\d+)", "mouse move $1 $2\nmouse down left\nmouse up left\ntick 3"));
        // Uses the java binary of the running JVM and puts the game dir in the temp dir. The
        // repository URL is passed through unchanged. dir/mod comes first on the class path, so a
        // fabric.mod.json or jar there is found, followed by the test's own class path. Launcher
        // gets the script's path as its argument.
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.gameDir=" + dir.resolve("game"),
                "-Dcontrolflex.repo.officialBaseUrl=" + System.getProperty("controlflex.repo.officialBaseUrl"),
                "-cp", dir.resolve("mod") + File.pathSeparator + System.getProperty("java.class.path"),
                Launcher.class.getName(), file.toString()).redirectErrorStream(true).start();
        // Reads all output before waitFor. readAllBytes returns only at end of stream, and
        // draining the pipe first keeps the child from blocking on a full pipe.
        String log = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 is required, with the whole log as the failure message.
        assertEquals(0, java.waitFor(), log);
        return log;
    }
}
