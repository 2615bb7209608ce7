import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 8: a survival run that beats the slowest best time (1000 ms) leads from its results to name
 * entry (screen 7), typed by multi-tap: each digit key cycles through its characters (texts 66-75).
 */
public class NameEntryTest {

    @Test
    public void aNewBestTimeIsNamedByMultiTap() {
        GameHarness.toMainMenu();
        String[] texts = (String[]) GameHarness.get("texts");
        assertEquals("ABC2", texts[68]);
        assertEquals("MNO6", texts[72]);

        // Play, then Survival (the second item without progress); its loading screen, then start.
        GameHarness.awaitList();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(13);
        GameHarness.awaitList();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(12);
        GameHarness.waitFor("the stage to load", () -> (Integer) GameHarness.get("loadProgress") >= 1000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the run to start", () -> !(Boolean) GameHarness.call("isMusicMuted"));

        // Survive past the slowest best time, then (shortcut: 1 hp) meet the first wave, which ends the run.
        GameHarness.waitFor("a new best time", () -> GameCanvas.levelStats[0] > 1500);
        GameCanvas.player.hp = 1;
        GameHarness.walkRightUntil("the results", () -> GameHarness.screen() == 11);
        int time = GameCanvas.levelStats[0];
        assertEquals(true, GameHarness.get("survivalResult"));
        assertEquals(true, GameHarness.get("newRecord"));
        assertEquals(texts[78], GameHarness.get("titleText"));
        assertEquals(texts[80], ((String[]) GameHarness.get("menuLabels"))[0]);

        // Continue leads to name entry.
        GameHarness.waitFor("the countdown", () -> (Integer) GameHarness.get("countdown") <= 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(7);
        assertEquals("", buffer());

        // 2 twice: B pending; 6 three times commits it, O pending; 2 twice commits O, B pending.
        tap(Canvas.KEY_NUM2, 2);
        GameHarness.await("lastChar", 'B');
        assertEquals("", buffer());
        tap(Canvas.KEY_NUM6, 3);
        GameHarness.await("lastChar", 'O');
        assertEquals("B", buffer());
        tap(Canvas.KEY_NUM2, 2);
        GameHarness.await("lastChar", 'B');
        assertEquals("BO", buffer());
        // Delete (right soft key) drops the pending letter; 2 three times gives C instead.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.await("lastChar", '\0');
        assertEquals("BO", buffer());
        tap(Canvas.KEY_NUM2, 3);
        GameHarness.await("lastChar", 'C');
        // OK (fire) commits the pending letter and stores the name with the run's time.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(14);
        String[] names = (String[]) GameHarness.get("survivalRecordNames");
        int[] times = (int[]) GameHarness.get("survivalRecordTimes");
        int rank = 0;
        while (!"BOC".equals(names[rank])) {
            rank++;
            assertTrue("BOC is in the best times", rank < names.length);
        }
        assertEquals(time, times[rank]);
        // The records screen shows the best times.
        assertEquals(texts[90], GameHarness.get("titleText"));
    }

    /** Taps a digit key a number of times in a row, well within the 1000 ms that commits a letter. */
    private static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            GameHarness.press(key);
        }
    }

    private static String buffer() {
        return String.valueOf(GameHarness.get("inputBuffer"));
    }

}
