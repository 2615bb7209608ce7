import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Menus reached from the main menu: high scores, level select and replay, options, help and About. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

    static String text(int i) {
        return ((String[]) GameHarness.get("texts"))[i];
    }

    static int[] items() {
        return (int[]) GameHarness.get("activeItems");
    }

    /** On a list drawn by the game, moves down to the item with that text id and selects it. */
    static void pick(int item) {
        // The list counts as drawn once activeItems is set and lastVisible is above 0; navIndex is
        // read only after that.
        GameHarness.waitFor("a drawn list", () -> items() != null && (Integer) GameHarness.get("lastVisible") > 0);
        // Fails after as many presses as the list has items, and waits for navIndex to change
        // after each press, so no press is counted before the game has handled it.
        for (int n = 0; items()[(Integer) GameHarness.get("navIndex")] != item; n++) {
            assertTrue("item " + item + " missing", n < items().length);
            int before = (Integer) GameHarness.get("navIndex");
            GameHarness.press(GameHarness.DOWN);
            GameHarness.waitFor("the selection to move", () -> (Integer) GameHarness.get("navIndex") != before);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    private static void back(int screen) {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(screen);
    }

    /**
     * The title is compared with the loaded text for the id, and the rows with the expected labels
     * and values.
     */
    private static void assertTable(int title, String[] names, String[] values) {
        assertEquals(text(title), GameHarness.get("titleText"));
        assertArrayEquals(names, (String[]) GameHarness.get("menuLabels"));
        assertArrayEquals(values, (String[]) GameHarness.get("menuValues"));
    }

    @Test
    public void a_highScoresToggleWithBestTimes() {
        GameHarness.toMainMenu();
        // Text ids 85 to 89 are the default record names.
        String[] names = {text(85), text(86), text(87), text(88), text(89)};
        pick(45);
        GameHarness.waitForScreen(14);
        // The default record scores.
        assertTable(45, names, new String[] {"10000", "9000", "8000", "6000", "4000"});
        // FIRE switches to the best-times table (text 90); SOFT_LEFT switches back a few steps
        // later.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the times table", () -> text(90).equals(GameHarness.get("titleText")));
        // Record times of 5000 to 1000 ms, shown as minutes and seconds.
        assertTable(90, names, new String[] {"00:05", "00:04", "00:03", "00:02", "00:01"});
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the score table", () -> text(45).equals(GameHarness.get("titleText")));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the times table", () -> text(90).equals(GameHarness.get("titleText")));
        back(4);
        // The screen always opens on the scores, whichever table was shown when it was left.
        pick(45);
        GameHarness.waitForScreen(14);
        assertTable(45, names, new String[] {"10000", "9000", "8000", "6000", "4000"});
        back(4);
    }

    /**
     * Assumes the cursor starts on row 0: three DOWN presses, then a wait for cursor 3 before
     * FIRE.
     */
    private static void selectFourthRow() {
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.waitFor("the fourth row", () -> (Integer) GameHarness.get("cursor") == 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(16);
    }

    /**
     * On screen 9 blinkTimer holds the stage and the title its level name; FIRE is pressed only
     * after loadProgress reaches 1000, and the stage counts as started once the music is no longer
     * muted.
     */
    private static void startLoadedStage(int stage) {
        GameHarness.waitForScreen(9);
        assertEquals(stage, GameHarness.get("blinkTimer"));
        assertEquals(GameHarness.call("getLevelName", stage), GameHarness.get("titleText"));
        GameHarness.waitFor("the stage to load", () -> (Integer) GameHarness.get("loadProgress") >= 1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage to start", () -> !(Boolean) GameHarness.call("isMusicMuted"));
    }

    /** Wins the running replay and waits for its results' keys. */
    private static void winReplay() {
        // Shortcut: the player is put into the level's end region (code 101) instead of walking there.
        byte[] map = (byte[]) GameHarness.get("mapData");
        int width = (Short) GameHarness.get("mapWidth");
        // Scans back from the last map cell; the map must hold code 101, or the index runs below 0
        // and the array access throws.
        int end = map.length - 1;
        while (map[end] != 101) {
            end--;
        }
        // tileWidth and tileHeight hold 16 fraction bits, so >> 16 gives pixels; the point is the
        // middle of the code's column, one row above its row. With 16 px tiles and the code at
        // column 44, row 5: x 712, y 72.
        int x = (end % width) * (GameCanvas.tileWidth >> 16) + 8;
        int y = (end / width - 1) * (GameCanvas.tileHeight >> 16) + 8;
        // The position is set again on each poll, but not while letterboxActive is true, until the
        // results screen 11 is up.
        GameHarness.waitFor("the replay's results", () -> {
            Actor p = GameCanvas.player;
            if (p != null && !(Boolean) GameHarness.get("letterboxActive")) {
                p.setPosition(x, y);
            }
            return GameHarness.screen() == 11;
        });
        assertTrue((Boolean) GameHarness.get("replaying"));
        assertTrue((Boolean) GameHarness.get("stageWon"));
        assertEquals(text(78), GameHarness.get("titleText"));
        // Keys on the results are used only once countdown has run down to 0.
        GameHarness.waitFor("the results' keys", () -> (Integer) GameHarness.get("countdown") <= 0);
    }

    @Test
    public void b_levelSelectInfoAndReplayKeepProgressAndBestScore() {
        GameHarness.toMainMenu();
        // Shortcut: progress up to stage 5 and two level scores would take long play to earn.
        GameHarness.set("stage", 5);
        int[] best = (int[]) GameHarness.get("bestScores");
        best[1] = 100;
        best[4] = 5000;
        pick(42);
        GameHarness.waitForScreen(13);
        // Level select offers text ids 40, 41, 43 and 46.
        assertArrayEquals(new int[] {40, 41, 43, 46}, items());
        pick(46);
        GameHarness.waitForScreen(15);
        // Stages 0 to 4 reached, without the boss stage 3.
        Vector<?> list = (Vector<?>) GameHarness.get("levelNames");
        int[] shown = {0, 1, 2, 4};
        assertEquals(shown.length, list.size());
        for (int i = 0; i < shown.length; i++) {
            // Each entry is a Vector of words, joined with single spaces before the comparison
            // with the level name.
            assertEquals(GameHarness.call("getLevelName", shown[i]),
                    String.join(" ", ((Vector<?>) list.get(i)).toArray(new String[0])));
        }
        // The fourth row is stage 4, because stage 3 is not listed.
        selectFourthRow();
        assertEquals(4, GameHarness.get("stage"));
        // The level score 5000 is best[4]; the total 5100 adds best[1]'s 100.
        assertTable(46, new String[] {text(83), text(84)}, new String[] {"5000", "5100"});
        // Back to the list puts the progress back.
        back(15);
        assertEquals(5, GameHarness.get("stage"));
        selectFourthRow();
        // FIRE on the level info screen starts the chosen stage.
        GameHarness.press(GameHarness.FIRE);
        startLoadedStage(4);

        winReplay();
        // menuValues[3] is the level score of the replay.
        int score = Integer.parseInt(((String[]) GameHarness.get("menuValues"))[3]);
        assertTrue("replay score " + score, score > 0 && score < 5000);
        // Play again: the same stage, and the better of the two scores is kept.
        GameHarness.press(GameHarness.FIRE);
        startLoadedStage(4);
        assertEquals(5000, best[4]);
        // Back from a won replay's results: the better score stays with the replayed stage.
        winReplay();
        back(15);
        assertEquals(5000, best[4]);
        // best[5] stays 0: the replay's score was not written to the next stage.
        assertEquals(0, best[5]);
        selectFourthRow();
        GameHarness.press(GameHarness.FIRE);
        startLoadedStage(4);

        // Leaving the replay through the in-game menu: main menu, yes.
        GameHarness.waitFor("the in-game menu", () -> {
            // While updatesBlocked is true, FIRE is pressed instead of the right soft key; either
            // press repeats on each poll until the menu opens.
            if (!(Boolean) GameHarness.get("inGameMenuOpen")) {
                GameHarness.press((Boolean) GameHarness.get("updatesBlocked") ? GameHarness.FIRE : GameHarness.SOFT_RIGHT);
            }
            return (Boolean) GameHarness.get("inGameMenuOpen");
        });
        // Text 28 is the main-menu item; its confirmation is message 54.
        pick(28);
        GameHarness.waitFor("the confirmation", () -> GameHarness.screen() == 8 && (Integer) GameHarness.get("messageTextId") == 54);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(4);
        // Leaving restores the progress of 5 and ends replay mode, with the bests unchanged.
        assertEquals(5, GameHarness.get("stage"));
        assertFalse((Boolean) GameHarness.get("replaying"));
        assertEquals(5000, best[4]);
        assertEquals(0, best[5]);
    }

    @Test
    public void c_optionsTurnSoundOnAndOff() {
        GameHarness.toMainMenu();
        pick(27);
        GameHarness.waitForScreen(6);
        assertEquals(text(27), GameHarness.get("titleText"));
        // Sound was declined after the language: the item offers it as off.
        assertFalse((Boolean) GameHarness.get("soundOn"));
        // Only one item: text 35 while sound is off, text 34 while it is on, and each FIRE toggles
        // it.
        assertArrayEquals(new int[] {35}, items());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("sound on", () -> (Boolean) GameHarness.get("soundOn"));
        assertArrayEquals(new int[] {34}, items());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("sound off", () -> !(Boolean) GameHarness.get("soundOn"));
        assertArrayEquals(new int[] {35}, items());
        back(4);
        assertFalse((Boolean) GameHarness.get("soundOn"));
    }

    @Test
    public void d_helpPagesAndAboutWithVersion() throws Exception {
        GameHarness.toMainMenu();
        pick(38);
        GameHarness.waitForScreen(17);
        assertEquals(text(38), GameHarness.get("titleText"));
        assertArrayEquals(new int[] {25, 31, 32}, items());
        // Pairs of {item and title id, message id} for the three help pages.
        int[][] pages = {{25, 47}, {31, 61}, {32, 60}};
        for (int[] page : pages) {
            pick(page[0]);
            GameHarness.waitForScreen(5);
            assertEquals(text(page[0]), GameHarness.get("titleText"));
            assertEquals(text(page[1]), GameHarness.get("messageText"));
            back(17);
        }
        back(4);
        pick(39);
        GameHarness.waitForScreen(5);
        // substring(15) drops the 15 characters of "MIDlet-Version:", leaving the value to trim.
        String version = Files.readAllLines(Paths.get("game.jad")).stream()
                .filter(l -> l.startsWith("MIDlet-Version:")).findFirst().get().substring(15).trim();
        assertEquals(text(39), GameHarness.get("titleText"));
        String about = (String) GameHarness.get("messageText");
        // The %1 placeholder must be replaced by the version, and the game's texts[48] must
        // already hold that replaced string.
        assertTrue(about, about.contains(version) && !about.contains("%1"));
        assertEquals(text(48), about);
        back(4);
    }
}
