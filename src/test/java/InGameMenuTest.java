import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: the in-game menu (right soft key during play): resume, restart (confirmed), options, help,
 * main menu (confirmed); and the pause when the canvas is hidden, which a key ends.
 */
public class InGameMenuTest {

    @Test
    public void inGameMenuAndPause() {
        GameHarness.playStage(0);
        GameCanvas canvas = GameHarness.start();
        String[] texts = (String[]) GameHarness.get("texts");
        // Shortcut: enemies shoot the player while the test runs; enough hp to stay alive.
        GameCanvas.player.hp = 100000;

        // The menu stops the level: Resume, Restart, Options, Help, Main menu.
        openMenu();
        assertArrayEquals(new int[] {26, 44, 27, 38, 28}, (int[]) GameHarness.get("activeItems"));
        int clock = GameCanvas.levelStats[0];
        GameHarness.sleep(300);
        assertEquals("the level is stopped", clock, GameCanvas.levelStats[0]);
        // Resume.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the menu to close", () -> !(Boolean) GameHarness.get("inGameMenuOpen"));
        GameHarness.waitFor("the level to run on", () -> GameCanvas.levelStats[0] > clock);

        // Restart asks first; No returns to the menu, Yes loads the stage again from its start.
        GameHarness.hold(GameHarness.RIGHT, 300);
        int startX = GameCanvas.player.spawnX;
        assertTrue(GameCanvas.player.x > startX);
        openMenu();
        select(1);
        GameHarness.awaitDialog(52);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(9);
        assertTrue((Boolean) GameHarness.get("inGameMenuOpen"));
        assertTrue(GameCanvas.player.x > startX);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(8);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the stage to load again", () -> (Boolean) GameHarness.call("isMusicMuted"));
        GameHarness.waitFor("the stage to load", () -> (Integer) GameHarness.get("loadProgress") >= 1000);
        assertEquals(startX, GameCanvas.player.x);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage to start", () -> !(Boolean) GameHarness.call("isMusicMuted"));
        GameCanvas.player.hp = 100000;

        // Options: the sound switch, flipped and flipped back; Back returns to the menu.
        openMenu();
        select(2);
        GameHarness.waitFor("the options", () -> (Integer) GameHarness.get("activeMenuItem") == 27);
        GameHarness.awaitList();
        assertArrayEquals(new int[] {35}, (int[]) GameHarness.get("activeItems"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("sound on", () -> (Boolean) GameHarness.get("soundOn"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("sound off", () -> !(Boolean) GameHarness.get("soundOn"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the menu", () -> (Integer) GameHarness.get("activeMenuItem") == -1);
        assertArrayEquals(new int[] {26, 44, 27, 38, 28}, (int[]) GameHarness.get("activeItems"));

        // Help: the controls text; Back returns to the menu.
        select(3);
        GameHarness.waitFor("the help page", () -> (Integer) GameHarness.get("activeMenuItem") == 38);
        assertEquals(texts[38], GameHarness.get("titleText"));
        assertEquals(texts[47], GameHarness.get("messageText"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the menu", () -> (Integer) GameHarness.get("activeMenuItem") == -1);
        assertTrue((Boolean) GameHarness.get("inGameMenuOpen"));
        // Back on the menu itself closes it.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the menu to close", () -> !(Boolean) GameHarness.get("inGameMenuOpen"));

        // Hidden (a call, say): the game pauses with the menu open, and no frame runs until a key.
        canvas.hideNotify();
        assertTrue((Boolean) GameHarness.get("inGameMenuOpen"));
        GameHarness.waitFor("the pause", () -> (Boolean) GameHarness.get("pauseApplied"));
        long frames = (Long) GameHarness.get("elapsedFrames");
        GameHarness.sleep(400);
        assertEquals("no frame while paused", frames, GameHarness.get("elapsedFrames"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("frames again", () -> (Long) GameHarness.get("elapsedFrames") > frames);
        assertFalse((Boolean) GameHarness.get("interrupted"));
        // That key only ended the pause: the menu is still open, on Resume.
        assertTrue((Boolean) GameHarness.get("inGameMenuOpen"));
        assertEquals(0, GameHarness.get("navIndex"));

        // Main menu asks first; No returns to the menu, Yes leaves for the main menu.
        select(4);
        GameHarness.awaitDialog(54);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(9);
        assertTrue((Boolean) GameHarness.get("inGameMenuOpen"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(8);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(4);
    }

    /** The right soft key during play opens the menu, on its first item. */
    private static void openMenu() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the in-game menu", () -> (Boolean) GameHarness.get("inGameMenuOpen"));
        GameHarness.awaitList();
        assertEquals(0, GameHarness.get("navIndex"));
    }

    /** Moves down from the current item to the one at that index and selects it. */
    private static void select(int index) {
        GameHarness.awaitList();
        while ((Integer) GameHarness.get("navIndex") != index) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }
}
