import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the main menu's navigation, wrapping both ways, and the screen each item opens. */
public class MenuTest {

    @Test
    public void mainMenuWrapsAndEachItemOpensItsScreen() {
        GameHarness.toMainMenu();
        String[] texts = (String[]) GameHarness.get("texts");
        // Trial mode with a buy URL and HO-BuySetup "menu": Play, High scores, Options, Help, About, Buy, Exit.
        int[] items = {42, 45, 27, 38, 39, 24, 29};
        GameHarness.awaitList();
        assertArrayEquals(items, (int[]) GameHarness.get("activeItems"));

        // Up from the first item wraps to the last (the 4-row window scrolls to it), down wraps back.
        assertEquals(0, GameHarness.get("navIndex"));
        GameHarness.press(GameHarness.UP);
        GameHarness.await("navIndex", 6);
        assertEquals(3, GameHarness.get("firstVisible"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.await("navIndex", 0);
        assertEquals(0, GameHarness.get("firstVisible"));

        // Play: the play menu, titled Play.
        choose(0);
        GameHarness.waitForScreen(13);
        assertEquals(texts[42], GameHarness.get("titleText"));
        back();

        // High scores: the score table; fire turns it to the best survival times.
        choose(1);
        GameHarness.waitForScreen(14);
        assertEquals(texts[45], GameHarness.get("titleText"));
        assertEquals("10000", ((String[]) GameHarness.get("menuValues"))[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.await("titleText", texts[90]);
        back();

        // Options: the sound switch, which fire flips (sound was turned off at the start).
        choose(2);
        GameHarness.waitForScreen(6);
        assertEquals(texts[27], GameHarness.get("titleText"));
        GameHarness.awaitList();
        assertArrayEquals(new int[] {35}, (int[]) GameHarness.get("activeItems"));
        GameHarness.press(GameHarness.FIRE);
        awaitItems(34);
        assertEquals(true, GameHarness.get("soundOn"));
        GameHarness.press(GameHarness.FIRE);
        awaitItems(35);
        assertEquals(false, GameHarness.get("soundOn"));
        back();

        // Help: its list (controls, how to play, trial version); an item's page goes back to the list.
        choose(3);
        GameHarness.waitForScreen(17);
        assertEquals(texts[38], GameHarness.get("titleText"));
        GameHarness.awaitList();
        assertArrayEquals(new int[] {25, 31, 32}, (int[]) GameHarness.get("activeItems"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(5);
        assertEquals(texts[25], GameHarness.get("titleText"));
        assertEquals(texts[47], GameHarness.get("messageText"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(17);
        back();

        // About: the about text with the JAD's version in place of %1.
        choose(4);
        GameHarness.waitForScreen(5);
        assertEquals(texts[39], GameHarness.get("titleText"));
        assertTrue((String) GameHarness.get("messageText"), ((String) GameHarness.get("messageText")).startsWith("Version 1.0.0\n"));
        back();

        // Buy: the offer, labelled from HO-Label-en-GB; Back declines it.
        assertEquals("Full version", GameHarness.get("moreGamesLabel"));
        choose(5);
        GameHarness.awaitDialog(59);
        back();

        // Exit: the confirmation; No keeps the game running.
        choose(6);
        GameHarness.awaitDialog(50);
        back();
        assertEquals(false, GameHarness.get("quitting"));
    }


    /** Moves down from the first main-menu item to the given one and selects it. */
    private static void choose(int index) {
        GameHarness.awaitList();
        assertEquals(0, GameHarness.get("navIndex"));
        for (int i = 0; i < index; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.await("navIndex", index);
        GameHarness.press(GameHarness.FIRE);
    }

    /** The right soft key (Back, or No on a confirmation) returns to the main menu. */
    private static void back() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(4);
    }


    /** Waits until the list shows exactly these items. */
    private static void awaitItems(int... items) {
        GameHarness.waitFor("the items " + java.util.Arrays.toString(items),
                () -> java.util.Arrays.equals(items, (int[]) GameHarness.get("activeItems")));
    }
}
