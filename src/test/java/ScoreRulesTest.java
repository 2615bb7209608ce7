/*
 * Checks the game's score rules by setting its fields and calling its methods through GameHarness
 * while the game loop is paused, so the loop cannot change a value between a set and an assertion.
 * results() is the common step: it fills the level fields and GameCanvas.levelStats, runs
 * prepareResults and returns newRecord, after which a test reads bestScores, menuValues, countdown
 * or previousBest. The record tables and bestScores are shared game state, so each test first
 * writes the values it relies on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Record tables, the level score and its time bonus, new-record checks, shown times. */
public class ScoreRulesTest {
    /** Pauses the game loop as pauseApp does, and waits until the loop has applied it. */
    static void quiet() {
        // Asking for the pause is not enough: pauseApplied is polled until true, so callers go on
        // only once the loop has taken the request.
        GameHarness.call("setPause", true);
        GameHarness.waitFor("the pause", () -> (Boolean) GameHarness.get("pauseApplied"));
    }

    static void resume() {
        GameHarness.call("setPause", false);
        GameHarness.waitFor("the end of the pause", () -> !(Boolean) GameHarness.get("pauseApplied"));
    }

    @BeforeClass
    public static void toQuietMainMenu() {
        GameHarness.toMainMenu();
        quiet();
    }

    private static Object get(String field) {
        return GameHarness.get(field);
    }

    private static Object call(String method, Object... args) {
        return GameHarness.call(method, args);
    }

    /** Sets the level statistics {time ms, pickups, pickup total, secrets, secret total}, then enters the results. */
    private static boolean results(int level, boolean won, boolean replay, boolean survival, int... stats) {
        // blinkTimer gets the level itself and stage one past it; for results(15, ...) that is 15
        // and 16.
        GameHarness.set("blinkTimer", level);
        GameHarness.set("stage", level + 1);
        GameHarness.set("stageWon", won);
        GameHarness.set("replaying", replay);
        GameHarness.set("survivalResult", survival);
        // Copies exactly five values: fewer make arraycopy throw, and any extra ones are ignored.
        System.arraycopy(stats, 0, GameCanvas.levelStats, 0, 5);
        call("prepareResults");
        return (Boolean) get("newRecord");
    }

    @Test
    public void recordTablesStayOrderedPutTiesBelowAndDropTheLowest() {
        GameHarness.set("scoreRecordNames", new String[] {"A", "B", "C", "D", "E"});
        GameHarness.set("scoreRecordValues", new int[] {50, 30, 10, 5, 1});
        GameHarness.set("survivalRecordNames", new String[] {"V", "W", "X", "Y", "Z"});
        GameHarness.set("survivalRecordTimes", new int[] {5000, 4000, 3000, 2000, 1000});
        // TIE equals B's 30 and goes below it, pushing E out; TOP then pushes D out; LOW only
        // equals C's 10, so it would be sixth and is dropped.
        call("insertRecord", "TIE", 30, false);
        call("insertRecord", "TOP", 51, false);
        call("insertRecord", "LOW", 10, false);
        assertArrayEquals(new String[] {"TOP", "A", "B", "TIE", "C"}, (String[]) get("scoreRecordNames"));
        assertArrayEquals(new int[] {51, 50, 30, 30, 10}, (int[]) get("scoreRecordValues"));
        assertEquals(10, call("lowestRecord", false));
        // survival times have their own table
        call("insertRecord", "RUN", 1001, true);
        // 1001 beats only Z's 1000, so RUN takes the last place.
        assertArrayEquals(new String[] {"V", "W", "X", "Y", "RUN"}, (String[]) get("survivalRecordNames"));
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1001}, (int[]) get("survivalRecordTimes"));
        assertEquals(1001, call("lowestRecord", true));
    }

    @Test
    public void levelScoreIsPickupsSecretsAndATimeBonusFallingTo0At10Minutes() {
        int[] best = (int[]) get("bestScores");
        java.util.Arrays.fill(best, 0);
        best[0] = 100;
        best[2] = 250;
        // 3 pickups * 100 + 2 secrets * 200 + (600000 - 120000) * 1000 / 600000
        results(1, true, false, false, 120000, 3, 5, 2, 4);
        // 300 + 400 + 800 = 1500, stored at index 1, the level passed to results.
        assertEquals(1500, best[1]);
        // The sum of all level bests: 100 + 1500 + 250.
        assertEquals(1850, call("sumStageScores"));
        // 120000 ms shows as 02:00, then pickups and secrets as found/total, the level score and
        // the total.
        assertArrayEquals(new String[] {"02:00", "3/5", "2/4", "1500", "1850"}, (String[]) get("menuValues"));
        // Zero time earns the full 1000 bonus, and the stored 1500 is replaced by 1000: a normal
        // play keeps its own score, not the higher one.
        results(1, true, false, false, 0, 0, 5, 0, 4);
        assertEquals(1000, best[1]);
        // At 700000 ms the bonus would be negative; only the 100 from one pickup remains.
        results(1, true, false, false, 700000, 1, 5, 0, 4);
        assertEquals("no negative time bonus", 100, best[1]);
    }

    @Test
    public void newRecordOnlyAfterWinningTheLastLevelOrForALongerSurvival() {
        int[] best = (int[]) get("bestScores");
        java.util.Arrays.fill(best, 0);
        GameHarness.set("scoreRecordValues", new int[] {10000, 9000, 8000, 6000, 4000});
        GameHarness.set("survivalRecordTimes", new int[] {5000, 4000, 3000, 2000, 1000});
        // With level 0 at 3100, a level-15 score of 900 gives a total of 4000 and one of 1000
        // gives 4100, against a lowest record of 4000.
        best[0] = 3100;
        assertFalse("a total equal to the lowest is none", results(15, true, false, false, 600000, 9, 9, 0, 0));
        assertTrue(results(15, true, false, false, 600000, 10, 10, 0, 0));
        assertEquals(2000, get("countdown"));
        assertFalse("not after level 13", results(13, true, false, false, 600000, 9, 9, 0, 0));
        assertEquals(0, get("countdown"));
        assertFalse("not after losing", results(15, false, false, false, 600000, 9, 9, 0, 0));
        // a replay keeps its old score aside and is never a record
        best[15] = 700;
        assertFalse(results(15, true, true, false, 600000, 9, 9, 0, 0));
        assertEquals(700, get("previousBest"));
        // The replay's 900 replaces the 700, while previousBest keeps the old value.
        assertEquals(900, best[15]);
        // survival: the time against the shortest best time; level scores untouched
        assertFalse(results(5, false, false, true, 1000, 0, 0, 0, 0));
        assertTrue(results(5, false, false, true, 1001, 0, 0, 0, 0));
        assertEquals(0, best[5]);
        assertArrayEquals(new String[] {"00:01"}, (String[]) get("menuValues"));
        results(5, false, false, true, 6059999, 0, 0, 0, 0);
        // 6059999 ms is 100 minutes and 59.999 s: the seconds are cut, not rounded, and the
        // minutes are not held to two digits.
        assertArrayEquals("whole minutes and seconds", new String[] {"100:59"}, (String[]) get("menuValues"));
    }
}
