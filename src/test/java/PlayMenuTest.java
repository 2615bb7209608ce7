import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/** Job 4: the play menu: new game (confirmed once there is progress), continue, select level, survival, back. */
public class PlayMenuTest {

    @Test
    public void playMenuItemsLeadToTheirGames() {
        GameHarness.toMainMenu();
        String[] texts = (String[]) GameHarness.get("texts");

        // No progress yet: only New game and Survival; Back returns to the main menu.
        openPlayMenu();
        assertArrayEquals(new int[] {41, 43}, (int[]) GameHarness.get("activeItems"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(4);

        // New game at stage 0 starts at once, without a confirmation.
        openPlayMenu();
        choose(41);
        GameHarness.waitForScreen(9);
        assertEquals(0, GameHarness.get("blinkTimer"));
        startAndLeave();

        // Shortcut: progress as if stages 0-4 had been won (stage 5 reached).
        GameHarness.set("stage", 5);
        openPlayMenu();
        assertArrayEquals(new int[] {40, 41, 43, 46}, (int[]) GameHarness.get("activeItems"));

        // Continue plays the stage reached.
        choose(40);
        GameHarness.waitForScreen(9);
        assertEquals(5, GameHarness.get("blinkTimer"));
        startAndLeave();

        // Select level lists the stages before it, boss stage 3 left out; a level's info, then Play.
        openPlayMenu();
        choose(46);
        GameHarness.waitForScreen(15);
        Vector<?> levels = (Vector<?>) GameHarness.get("levelNames");
        assertEquals(4, levels.size());
        assertEquals(texts[114], ((Vector<?>) levels.elementAt(3)).elementAt(0));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(16);
        assertEquals(4, GameHarness.get("stage"));
        assertEquals(texts[46], GameHarness.get("titleText"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(9);
        assertEquals(4, GameHarness.get("blinkTimer"));
        // Leaving the level for the main menu restores the stage reached.
        startAndLeave();
        assertEquals(5, GameHarness.get("stage"));

        // Survival loads stage 17 on its own screen.
        openPlayMenu();
        choose(43);
        GameHarness.waitForScreen(12);
        assertEquals(17, GameHarness.get("blinkTimer"));
        assertNotNull(GameHarness.get("spawnPoints"));
        startAndLeave();
        assertNull(GameHarness.get("spawnPoints"));

        // With progress, New game asks first: No keeps the progress, Yes starts again at stage 0.
        openPlayMenu();
        choose(41);
        GameHarness.awaitDialog(53);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(13);
        assertEquals(5, GameHarness.get("stage"));
        choose(41);
        GameHarness.waitForScreen(8);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitForScreen(9);
        assertEquals(0, GameHarness.get("stage"));
        assertEquals(0, GameHarness.get("blinkTimer"));
    }

    /** From the main menu into the play menu through its first item, Play. */
    private static void openPlayMenu() {
        assertEquals(4, GameHarness.screen());
        GameHarness.awaitList();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(13);
        GameHarness.awaitList();
    }

    /** Moves down to the item with that text id and selects it. */
    private static void choose(int item) {
        GameHarness.awaitList();
        int[] items = (int[]) GameHarness.get("activeItems");
        int index = 0;
        while (items[index] != item) {
            index++;
        }
        while ((Integer) GameHarness.get("navIndex") != index) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    /**
     * The loaded stage starts on the start key; then the in-game menu's Main menu, confirmed, leads
     * back to the main menu (keys, so that the stage is unloaded on the game's own thread).
     */
    private static void startAndLeave() {
        GameHarness.waitFor("the stage to load", () -> (Integer) GameHarness.get("loadProgress") >= 1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage to start", () -> !(Boolean) GameHarness.call("isMusicMuted"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the in-game menu", () -> (Boolean) GameHarness.get("inGameMenuOpen"));
        GameHarness.awaitList();
        GameHarness.press(GameHarness.UP); // wraps to the last item, Main menu
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(8);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(4);
    }
}
