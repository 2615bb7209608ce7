/*
 * Drives the menu, name-entry and level-list screens mostly by calling the game's private handlers
 * directly with action codes through reflection, reading its state fields after each step. Each
 * test starts on the live main menu, and the setup first calls ScoreRulesTest.resume when
 * pauseRequested is still set. Emulator key presses are used only where the game loop's own timing
 * is under test: the one-second commit of a pending character and the scrolling of the drawn menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Multi-tap names, menu selection, the level list. Actions: 0 up, 2 down, 4 fire, 7/8 soft keys, 9 clear, 11+d digit d. */
public class InputRulesTest {
    @Before
    public void liveMainMenu() {
        // toMainMenu waits for screens the game loop enters on its next frame, so a requested
        // pause is ended first.
        if ((Boolean) GameHarness.get("pauseRequested")) {
            ScoreRulesTest.resume();
        }
        GameHarness.toMainMenu();
    }

    /**
     * Hands the action code straight to handleScreenKey, without key mapping or the frame delays
     * of press.
     */
    private static void key(int action) {
        GameHarness.call("handleScreenKey", action);
    }

    /** The committed name, then the pending char ('_' for none). */
    private static String typed() {
        // A lastChar of 0 means no character is pending.
        char c = (Character) GameHarness.get("lastChar");
        return GameHarness.get("inputBuffer") + (c == 0 ? "_" : String.valueOf(c));
    }

    private static int field(String name) {
        return (Integer) GameHarness.get(name);
    }

    @Test
    public void multiTapCyclesCommitsOnAnotherKeyDeletesAndStopsAtEightChars() {
        GameHarness.goTo(7);
        ScoreRulesTest.quiet();
        // Action 13 is digit key 2: five presses give A, B, C, 2 and then A again, each replacing
        // the pending character.
        for (char c : "ABC2A".toCharArray()) { // key 2 cycles "ABC2"
            key(13);
            assertEquals("" + c, typed());
        }
        // A different key commits the pending A and starts D as the new pending character.
        key(14);
        assertEquals("AD", typed());
        // back cancels the pending char first, then deletes, and leaves an empty name alone
        key(9);
        assertEquals("A_", typed());
        key(14);
        assertEquals("the same key, nothing pending: starts again", "AD", typed());
        key(9);
        // Action 8 deletes the committed A; the second delete finds an empty name and changes
        // nothing.
        key(8);
        key(8);
        assertEquals("_", typed());
        key(4);
        assertEquals("an empty name is not submitted", 7, GameHarness.screen());
        // Eleven alternating presses: each new key commits the previous character, and once eight
        // are committed no further key adds one, so the name stops at ADADADAD with nothing
        // pending.
        for (int i = 0; i < 11; i++) {
            key(13 + i % 2);
        }
        assertEquals("ADADADAD_", typed());
        // confirm commits the pending char before the name is stored
        key(8);
        // After one delete, digit key 1 leaves '.' pending, and confirming with action 7 stores
        // "ADADADA." with it committed.
        key(12);
        java.util.Arrays.fill((int[]) GameHarness.get("bestScores"), 0);
        ((int[]) GameHarness.get("bestScores"))[0] = 1000000;
        key(7);
        assertEquals("ADADADA.", ((String[]) GameHarness.get("scoreRecordNames"))[0]);
        // The stored name leads to screen 14.
        assertEquals(14, GameHarness.screen());
    }

    @Test
    public void aPendingCharIsCommittedAfterOneSecondWithoutKeys() {
        GameHarness.goTo(7);
        long start = System.currentTimeMillis();
        // Goes through the emulator key path, so the one-second commit runs on the game loop's
        // clock; 900 ms leaves room for timer steps.
        GameHarness.press('2');
        GameHarness.waitFor("the commit", () -> typed().equals("A_"));
        assertTrue(System.currentTimeMillis() - start >= 900);
    }

    @Test
    public void menuSelectionWrapsScrollsAndAnswersOnlyOnceDrawn() {
        // Entering screen 4 anew starts the selection on the first item.
        GameHarness.goTo(13);
        GameHarness.goTo(4);
        int[] items = (int[]) GameHarness.get("activeItems");
        assertTrue(items.length > 4);
        // lastVisible is 4 once the window of four rows has been drawn; before that the list
        // ignores keys.
        GameHarness.waitFor("the menu drawn", () -> field("lastVisible") == 4);
        // the window of 4 rows follows the selection, which wraps both ways
        GameHarness.press(GameHarness.UP);
        // Up from item 0 wraps to the last item, and the window then shows the last four.
        GameHarness.waitFor("the last item", () -> field("navIndex") == items.length - 1 && field("firstVisible") == items.length - 4);
        // Down from the last item wraps to 0; the window stays at the top for items 0 to 3 and
        // moves one row down at item 4.
        for (int i = 0; i <= 4; i++) {
            GameHarness.press(GameHarness.DOWN);
            int n = i;
            GameHarness.waitFor("item " + n, () -> field("navIndex") == n && field("firstVisible") == (n == 4 ? 1 : 0));
        }
        ScoreRulesTest.quiet();
        // For item 4, fire (4) and the left soft key (7) return that item's id, actions 8 and 9
        // return 33, and action 1 returns -1. With lastVisible reset to 0 the menu counts as
        // undrawn, so every key returns -1 and navIndex stays at 4.
        assertEquals(items[4], GameHarness.call("moveSelection", 4));
        assertEquals(items[4], GameHarness.call("moveSelection", 7));
        assertEquals(33, GameHarness.call("moveSelection", 8));
        assertEquals(33, GameHarness.call("moveSelection", 9));
        assertEquals(-1, GameHarness.call("moveSelection", 1));
        GameHarness.set("lastVisible", 0);
        assertEquals(-1, GameHarness.call("moveSelection", 2));
        assertEquals(-1, GameHarness.call("moveSelection", 4));
        assertEquals(4, field("navIndex"));
    }

    @Test
    public void playMenuHidesContinueAndLevelSelectWithoutProgress() {
        // Each row holds a stage and then the item ids expected for it: stage 0 shows 41 and 43,
        // stage 16 adds 46, and stage 5 adds 40 and 46.
        int[][] stageAndItems = {{0, 41, 43}, {16, 41, 43, 46}, {5, 40, 41, 43, 46}};
        for (int[] c : stageAndItems) {
            GameHarness.set("stage", c[0]);
            GameHarness.goTo(13);
            assertArrayEquals(java.util.Arrays.copyOfRange(c, 1, c.length), (int[]) GameHarness.get("activeItems"));
            GameHarness.goTo(4);
        }
    }

    @Test
    public void levelListSkipsBossLevelsStopsAtItsEndsAndRestoresProgress() {
        // With stage 9 reached, the list holds 7 entries.
        GameHarness.set("stage", 9);
        GameHarness.goTo(15);
        ScoreRulesTest.quiet();
        assertEquals(7, ((java.util.Vector<?>) GameHarness.get("levelNames")).size());
        // Up on the first entry stays there; the level list does not wrap.
        GameHarness.call("handleLevelListKey", 0);
        assertEquals(0, field("cursor"));
        // Seven downs stop on the last entry, 6, with the window running from entry 3 to entry 6.
        for (int i = 0; i < 7; i++) {
            GameHarness.call("handleLevelListKey", 2);
        }
        assertArrayEquals(new int[] {6, 3, 6}, new int[] {field("cursor"), field("listTop"), field("listBottom")});
        // entries are levels 0 1 2 4 5 6 8
        GameHarness.call("handleLevelListKey", 4);
        assertEquals(8, field("stage"));
        ScoreRulesTest.resume();
        // Leaving screen 16 with the right soft key returns to the list and restores the stage to
        // 9.
        GameHarness.waitForScreen(16);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(15);
        assertEquals(9, field("stage"));
    }
}
