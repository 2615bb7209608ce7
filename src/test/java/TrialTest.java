import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** The trial's play-time limit in a level: it ends the level with the buy offer. */
public class TrialTest {

    /** Ends the game. */
    @Test
    public void playTimeLimitEndsTheLevelWithTheBuyOffer() {
        ExitTest.urls();
        GameHarness.start();
        // German, so the offer must open the German page.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.waitFor("DEUTSCH", () -> (Integer) GameHarness.get("languageCursor") == 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(8);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(3);
        GameHarness.playStage(1);
        GameHarness.waitFor("play time to count", () -> (Integer) GameHarness.get("idleTime") > 300);
        // Shortcut: 88.5 of the 90 s of play the trial allows.
        GameHarness.set("idleTime", 88500);
        assertEquals(9, GameHarness.screen());
        ExitTest.assertDialog(58, 24, 58, 12, 22);
        assertNull(GameCanvas.actors);
        assertEquals(0, GameHarness.get("stage"));
        assertEquals(0, GameHarness.get("idleTime"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the shutdown", () -> (Boolean) GameHarness.get("quitting"));
        GameHarness.waitFor("the buy page", () -> !ExitTest.urls().isEmpty());
        assertEquals(Collections.singletonList("http://localhost:8080/buy?lang=de"), ExitTest.urls());
    }
}
