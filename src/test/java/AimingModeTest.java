import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The aiming mode (mode 0), played by keys in stage 10: code 77's thread walks the player back to x 314
 * and 377 and then makes it the gun at actor 10; the gun is out of the floor enemies' reach, the arrows
 * aim at its own enemies' path and fire shoots them down; then control comes back.
 */
public class AimingModeTest {

    @Test
    public void stageTenAimingModeIsSurvivedByKeys() {
        GameCanvas canvas = GameHarness.start();
        GameHarness.playStage(10);
        GameHarness.walkRightUntil("code 77", () -> !((boolean[]) GameHarness.get("regionPending"))[77]);
        GameHarness.waitFor("the aiming mode", () -> GameCanvas.gameMode == 0);
        Actor player = GameCanvas.player;
        assertEquals(GameCanvas.actors[10].pos[0], player.pos[0]);
        int hp = player.hp;

        // The cursor starts above the gun, at the end of the enemies' path: aim 45 px back along it (it moves
        // once the camera has come up to it), then fire.
        int aim = GameCanvas.buffer[0] - (45 << 16);
        GameHarness.holdUntil(GameHarness.LEFT, "the cursor to move left", () -> GameCanvas.buffer[0] <= aim);
        canvas.keyPressed(GameHarness.FIRE);
        try {
            GameHarness.waitFor("all three enemies", () -> (Integer) GameHarness.get("spawnedCount") == 3);
            GameHarness.waitFor("the mode to end", () -> GameCanvas.gameMode == -1);
        } finally {
            canvas.keyReleased(GameHarness.FIRE);
        }
        assertEquals("nothing reached the gun", hp, player.hp);

        int x = player.x;
        GameHarness.hold(GameHarness.RIGHT, 400);
        assertTrue("control is back: walked right from " + x + " to " + player.x, player.x > x + 16);
    }
}
