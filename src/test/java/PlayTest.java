import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: playing stage 0: its loading screen and start key, moving and firing, a region command, a
 * dialog shown and skipped, and the level-ending code reaching the results screen.
 *
 * Stage 0 (tools/GenerateData.java): 16 px cells, the floor's top at y 624 (so a standing player's
 * centre is at y 608), one region-code column every 4 cells from column 8: 34 in column 8, 100 in
 * column 40, 42 (the end) in column 68.
 */
public class PlayTest {
    private static final int STANDING_Y = 608;

    @Test
    public void stageZeroFromLoadingToResults() {
        GameHarness.toMainMenu();
        String[] texts = (String[]) GameHarness.get("texts");

        // Play, then New game (no progress yet, so no confirmation): stage 0's loading screen.
        GameHarness.awaitList();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(13);
        GameHarness.awaitList();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(9);
        assertTrue((Boolean) GameHarness.call("isMusicMuted"));
        assertEquals(1000, GameHarness.get("loadProgress"));
        assertEquals(texts[110], GameHarness.get("titleText"));
        assertEquals(texts[130], GameHarness.get("messageText"));
        GameHarness.sleep(300);
        assertEquals("the level does not run behind the loading screen", 0, GameCanvas.levelStats[0]);

        // The start key (Start on the left soft key, or fire) starts the level.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage to start", () -> !(Boolean) GameHarness.call("isMusicMuted"));
        GameHarness.waitFor("the level clock", () -> GameCanvas.levelStats[0] > 0);
        // Shortcut: enemies stand along the floor; enough hp to walk through them.
        GameCanvas.player.hp = 100000;

        // Moving: right walks right.
        int x = GameCanvas.player.x;
        GameHarness.hold(GameHarness.RIGHT, 400);
        assertTrue("walked right from " + x + " to " + GameCanvas.player.x, GameCanvas.player.x > x + 16);

        // Firing: one shot of the 36 the level starts with.
        assertEquals(36, Actor.music);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("a shot", () -> Actor.music == 35);

        // A region command: walking into column 8 runs code 34 once, which switches actors 11, 18-20 on.
        assertFalse(GameCanvas.actors[18].isActive());
        GameHarness.walkRightUntil("code 34", () -> !((boolean[]) GameHarness.get("regionPending"))[34]);
        assertTrue("in column 8 (or just past it)", GameCanvas.player.x / 16 >= 8 && GameCanvas.player.x / 16 <= 9);
        for (int actor : new int[] {11, 18, 19, 20}) {
            assertTrue("actor " + actor + " on", GameCanvas.actors[actor].isActive());
        }

        // A dialog: code 100 (column 40) queues dialog 0, a modal message that stops the level.
        GameCanvas.player.setPosition(40 * 16 + 8, STANDING_Y);
        GameHarness.waitFor("dialog 0", () -> (Boolean) GameHarness.call("hasCurrentMessage"));
        Object[] message = (Object[]) GameHarness.get("currentMessage");
        assertEquals(texts[93], message[0]);
        assertEquals(texts[150], message[2]);
        int clock = GameCanvas.levelStats[0];
        x = GameCanvas.player.x;
        GameHarness.hold(GameHarness.RIGHT, 300);
        assertEquals("the level waits for the dialog", clock, GameCanvas.levelStats[0]);
        assertEquals(x, GameCanvas.player.x);
        // Fire on its last page ends it, and the level runs on.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog to end", () -> !(Boolean) GameHarness.call("hasCurrentMessage"));
        GameHarness.waitFor("the level to run on", () -> GameCanvas.levelStats[0] > clock);

        // The end: code 42 in the last column wins the level; the letterbox closes onto the results.
        GameCanvas.player.setPosition(68 * 16 + 8, STANDING_Y);
        GameHarness.waitForScreen(11);
        assertEquals(true, GameHarness.get("stageWon"));
        assertEquals(1, GameHarness.get("stage"));
        assertEquals(texts[78], GameHarness.get("titleText"));
    }
}
