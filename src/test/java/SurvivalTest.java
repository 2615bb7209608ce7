/*
 * Starts survival from the main menu and follows one run: the loaded stage's spawn points, the
 * first wave, the run timer, and the results after the player dies. It reads spawnWaves,
 * spawnPoints, waveIndex, spawnCountdown and survivalTime through GameHarness. Each spawnWaves row
 * holds the delay before a wave at [0] and its enemy count at [1]. countSpawned counts the enemies
 * that a wave has put into play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Survival: waves of pool enemies at the spawn points, the run timer, the end when the player dies. */
public class SurvivalTest {

    @Test
    public void wavesAtSpawnPointsTimerAndEndOnDeath() {
        GameHarness.toMainMenu();
        // Text 42 opens level select, and text 43 there starts survival on screen 12.
        ScreensTest.pick(42);
        GameHarness.waitForScreen(13);
        ScreensTest.pick(43);
        GameHarness.waitForScreen(12);
        GameHarness.waitFor("the stage to load", () -> (Integer) GameHarness.get("loadProgress") >= 1000);
        short[][] waves = (short[][]) GameHarness.get("spawnWaves");
        Actor[] points = (Actor[]) GameHarness.get("spawnPoints");
        int pointCount = 0;
        // Spawn points are the actors of type 32, and spawnPoints must list exactly these.
        for (Actor a : GameCanvas.actors) {
            pointCount += a.typeId == 32 ? 1 : 0;
        }
        assertTrue(pointCount >= waves[0][1]);
        assertEquals(pointCount, points.length);
        for (Actor p : points) {
            assertEquals(32, p.typeId);
        }
        // Nothing runs while the loading screen is up: the first wave's delay and a zero timer.
        assertEquals(0, GameHarness.get("waveIndex"));
        // Before FIRE, the countdown still holds the first delay and the timer is 0.
        assertEquals((int) waves[0][0], GameHarness.get("spawnCountdown"));
        assertEquals(0, GameHarness.get("survivalTime"));
        assertEquals(0, countSpawned());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the run to start", () -> !(Boolean) GameHarness.call("isMusicMuted"));

        GameHarness.waitFor("the first wave", () -> (Integer) GameHarness.get("waveIndex") == 1);
        assertTrue((Integer) GameHarness.get("survivalTime") >= waves[0][0]);
        int next = (Integer) GameHarness.get("spawnCountdown");
        // The countdown has been reloaded with the second delay and has run for less than a second
        // since.
        assertTrue("next delay " + next, next <= waves[1][0] && next > waves[1][0] - 1000);
        assertEquals(waves[0][1], countSpawned());
        // Each enemy of the wave stands at its own spawn point (it may have walked a few px since).
        Set<Actor> used = new HashSet<>();
        // Each active group-2 enemy is matched to the spawn point nearest to it by x; used.add
        // fails if a second enemy matches the same point.
        for (Actor a : GameCanvas.actors) {
            if (a.group == 2 && a.isActive()) {
                Actor nearest = points[0];
                for (Actor p : points) {
                    if (Math.abs(p.x - a.x) < Math.abs(nearest.x - a.x)) {
                        nearest = p;
                    }
                }
                assertTrue("enemy at " + a.x + " spawn " + nearest.x, Math.abs(nearest.x - a.x) <= 32);
                assertTrue(used.add(nearest));
            }
        }

        // Shortcut: a killing blow, which the wave's enemies would deal only after a long, lucky wait.
        GameHarness.waitFor("the player to die", () -> {
            // The blow is repeated on each poll until isDead is true.
            GameCanvas.player.takeDamage(10000);
            return GameCanvas.player.isDead();
        });
        // The screen is still 12 when the death is seen; the results on screen 11 follow.
        assertEquals(12, GameHarness.screen());
        GameHarness.waitForScreen(11);
        assertTrue((Boolean) GameHarness.get("survivalResult"));
        assertFalse((Boolean) GameHarness.get("stageWon"));
        assertNull(GameHarness.get("spawnPoints"));
        int time = (Integer) GameHarness.get("survivalTime");
        // levelStats[0], the time the results show, equals the final survivalTime.
        assertEquals(time, ((int[]) GameHarness.get("levelStats"))[0]);
        assertEquals(ScreensTest.text(78), GameHarness.get("titleText"));
        assertArrayEquals(new String[] {ScreensTest.text(80)}, (String[]) GameHarness.get("menuLabels"));
        // For example, 65432 ms shows as 01:05.
        assertArrayEquals(new String[] {String.format("%02d:%02d", time / 60000, time / 1000 % 60)},
                (String[]) GameHarness.get("menuValues"));
    }

    private static int countSpawned() {
        int n = 0;
        for (Actor a : GameCanvas.actors) {
            // Counts active group-2 actors that have bit 0x80 of flags set.
            n += a.group == 2 && a.isActive() && (a.flags & 0x80) != 0 ? 1 : 0;
        }
        return n;
    }
}
