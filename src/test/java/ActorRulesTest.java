import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Actor rules the jobs rest on: damage, invulnerability, death, shots against boxes, pickups (no emulator). */
public class ActorRulesTest {
    private static final int P = 65536;

    @Before
    public void tables() {
        // types {category, stats row, first animation, emitter, half width, half height, hit effect}: 0 player,
        // 1 enemy, 2 boss, 33/34 pickups; stats {walk, jump, hp, contact damage, coins, knockback, spawn limit}
        int[][] types = GameCanvas.objectTypes = new int[35][];
        types[0] = new int[] {0, 0, 1, -1, 8, 16, -1};
        types[1] = new int[] {1, 1, 1, -1, 8, 16, -1};
        types[2] = new int[] {15, 1, 1, -1, 8, 16, -1};
        types[33] = types[34] = new int[] {2, 2, 1, -1, 8, 16, -1};
        GameCanvas.actorStats = new int[][] {{96, 320, 100, 0, 0, P, 0}, {48, 0, 20, 10, 3, P, 0}, {0, 0, 1, 0, 1, 0, 0}};
        GameCanvas.emitters = new int[0][];
        GameCanvas.routes = new int[0][][];
        GameCanvas.animDurations = new short[] {1000, 1000, 1000, 1000, 1000, 1000};
        GameCanvas.levelStats = new int[5];
        Actor.eventsEnabled = true;
        GameCanvas.player = actor(0, 100, 100);
    }

    private static Actor actor(int type, int x, int y) {
        Actor a = new Actor(GameCanvas.objectTypes[type][0]);
        a.typeId = type;
        a.spawnX = x;
        a.spawnY = y;
        a.spawnRoute = -1;
        a.init();
        a.setActive(true);
        return a;
    }

    @Test
    public void damageInvulnerabilityAndDeath() {
        Actor player = GameCanvas.player, enemy = actor(1, 100, 100), boss = actor(2, 300, 100);
        player.takeDamage(0);
        player.takeDamage(30);
        player.takeDamage(30);
        player.advance(999);
        enemy.setPosition(player.x, player.y);
        enemy.update(1);
        assertEquals("invulnerable for 1000 ms after a hit", 70, player.hp);
        player.advance(1);
        enemy.update(1);
        assertEquals("contact damage", 60, player.hp);
        // enemies are never invulnerable; a kill clamps hp at 0 and pays the coins once
        enemy.takeDamage(5);
        enemy.takeDamage(20);
        enemy.takeDamage(5);
        assertTrue(enemy.isDead() && enemy.hp == 0 && Actor.coins == 3);
        boss.setActive(false);
        boss.takeDamage(50);
        assertEquals("no damage while inactive", 20, boss.hp);
        boss.setActive(true);
        boss.takeDamage(50);
        assertEquals(6, Actor.coins);
        // the player's death pays nothing; once DIE (1000 ms) has played it is removed and no longer dead
        player.advance(1000);
        player.takeDamage(100);
        player.advance(999);
        assertTrue(player.isDead() && player.isActive() && Actor.coins == 6);
        player.advance(1);
        assertFalse(player.isDead() || player.isActive());
        assertTrue(player.isRemoved());
    }

    @Test
    public void shotsHitTheOtherTeamsBoxAtItsEntryPoint() {
        Actor enemy = actor(1, 100, 100); // box x 92..108, y 84..116
        int[] shot = {80 * P, 80 * P, 0, 0, 0, 0, 1};
        assertTrue(enemy.hitByProjectile(shot, new int[] {144 * P, 144 * P}, shot));
        assertArrayEquals(new int[] {92 * P, 92 * P, 0, 0, 0, 0, 1}, shot);
        shot = new int[] {100 * P, 100 * P, 0, 0, 0, 0};
        assertTrue("starts inside", enemy.hitByProjectile(shot, new int[] {200 * P, 100 * P}, shot));
        assertEquals(100 * P, shot[0]);
        int[] out = {-1, -1}, mine = {80 * P, 100 * P, 0, 0, 0, 0}, theirs = {100 * P, 0, 0, 0, 0, 5};
        assertFalse("ends on the edge", enemy.hitByProjectile(mine, new int[] {92 * P, 100 * P}, out));
        assertArrayEquals(new int[] {-1, -1}, out);
        // owner 0 (the player) hits enemies and bosses only; any other owner hits the player only
        int[] right = {120 * P, 100 * P}, down = {100 * P, 200 * P};
        assertTrue(actor(2, 100, 100).hitByProjectile(mine, right, out));
        assertFalse(GameCanvas.player.hitByProjectile(mine, right, out));
        assertTrue(GameCanvas.player.hitByProjectile(theirs, down, out));
        assertFalse(enemy.hitByProjectile(theirs, down, out));
        enemy.takeDamage(100);
        assertFalse("dying", enemy.hitByProjectile(mine, right, out));
    }

    @Test
    public void pickupsAreCountedOnceWhenThePlayerTouchesThem() {
        Actor a = actor(33, 100, 100), b = actor(34, 110, 100), far = actor(33, 300, 100);
        Actor.eventsEnabled = false;
        a.update(50);
        assertTrue(a.isActive());
        Actor.eventsEnabled = true;
        for (Actor x : new Actor[] {a, a, b, far}) {
            x.update(50);
        }
        assertTrue(a.isRemoved() && far.isActive() && Actor.coins == 2);
        assertArrayEquals(new int[] {0, 1, 0, 1, 0}, GameCanvas.levelStats);
        // the totals: resetLevelStats counts the actors of types 33 and 34
        GameCanvas.actors = new Actor[] {GameCanvas.player, a, b, far};
        GameHarness.call("resetLevelStats");
        assertArrayEquals(new int[] {0, 0, 2, 0, 1}, GameCanvas.levelStats);
        far.setPosition(100, 100);
        GameCanvas.player.takeDamage(100);
        far.update(50);
        assertTrue("a dying player collects nothing", far.isActive());
    }
}
