import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: the results screen (11): its score rows, retry after a loss, the next level after a win.
 *
 * Stage 0 (tools/GenerateData.java): the player starts at x 56 on the floor (centre y 608); code 34
 * (column 8) switches on the counted pickup, actor 10 at x 168; code 35 (column 12) the counted
 * secret, actor 30 at x 232; code 42 in column 68 ends the level.
 */
public class ResultsTest {

    @Test
    public void resultsRowsRetryAfterALossAndNextLevelAfterAWin() {
        GameHarness.playStage(0);
        String[] texts = (String[]) GameHarness.get("texts");

        // A loss. Shortcut: 1 hp, so the first enemy the player walks into ends the run.
        GameCanvas.player.hp = 1;
        GameHarness.walkRightUntil("the results", () -> GameHarness.screen() == 11);
        assertEquals(false, GameHarness.get("stageWon"));
        assertEquals(texts[79], GameHarness.get("titleText"));
        assertRows(texts);
        assertTrue(((String[]) GameHarness.get("menuValues"))[2].endsWith("/1"));
        // Play (retry) on the left soft key or fire: stage 0 loads again.
        GameHarness.waitFor("the countdown", () -> (Integer) GameHarness.get("countdown") <= 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(9);
        assertEquals(0, GameHarness.get("blinkTimer"));
        GameHarness.waitFor("the stage to load", () -> (Integer) GameHarness.get("loadProgress") >= 1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage to start", () -> !(Boolean) GameHarness.call("isMusicMuted"));

        // A win with the pickup and the secret. Shortcut: enough hp to walk through the enemies.
        GameCanvas.player.hp = 100000;
        GameHarness.walkRightUntil("the pickup and the secret",
                () -> GameCanvas.levelStats[1] == 1 && GameCanvas.levelStats[3] == 1);
        // Shortcut: straight to the level-ending column.
        GameCanvas.player.setPosition(68 * 16 + 8, 608);
        GameHarness.waitForScreen(11);
        assertEquals(true, GameHarness.get("stageWon"));
        assertEquals(texts[78], GameHarness.get("titleText"));
        String[] values = assertRows(texts);
        assertEquals("1/1", values[1]);
        assertEquals("1/1", values[2]);
        // Level score: 100 per pickup, 200 per secret, and a time bonus of up to 1000.
        int score = Integer.parseInt(values[3]);
        assertTrue(values[3], score > 300 + 950 && score <= 300 + 1000);
        assertEquals(values[3], values[4]);

        // After a win the right soft key does nothing; Continue (fire) loads the next level.
        GameHarness.waitFor("the countdown", () -> (Integer) GameHarness.get("countdown") <= 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(11, GameHarness.screen());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(9);
        assertEquals(1, GameHarness.get("blinkTimer"));
        assertEquals(texts[111], GameHarness.get("titleText"));
    }

    /** The five rows: time, pickups, secrets, level score, total; returns their values. */
    private static String[] assertRows(String[] texts) {
        assertArrayEquals(new String[] {texts[80], texts[81], texts[82], texts[83], texts[84]},
                (String[]) GameHarness.get("menuLabels"));
        String[] values = (String[]) GameHarness.get("menuValues");
        assertTrue(values[0], values[0].matches("\\d\\d:\\d\\d"));
        assertTrue(values[1], values[1].matches("\\d/1"));
        return values;
    }
}
