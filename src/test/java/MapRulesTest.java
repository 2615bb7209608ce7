import static org.junit.Assert.*;

import org.junit.Test;

/** Map collision, 16 px cells (no emulator): 0 free, 1 solid, 2 solid but shots pass, 3 slope, 4.. regions. */
public class MapRulesTest {
    private static final int P = 65536;

    private static void map(int width, int height, int... cells) {
        byte[] data = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            data[i] = (byte) cells[i];
        }
        GameHarness.set("mapData", data);
        GameHarness.set("mapWidth", (short) width);
        GameHarness.set("mapHeight", (short) height);
        GameCanvas.tileWidth = GameCanvas.tileHeight = 16 * P;
    }

    /** A box given in px; d FX units are added to its half sizes. */
    private static boolean blocked(int x, int y, int hw, int hh, int d) {
        return GameCanvas.isAreaBlocked(x * P, y * P, hw * P + d, hh * P + d);
    }

    private static boolean shot(int x0, int y0, int x1, int y1, int[] out) {
        return GameCanvas.moveWithCollision(new int[] {x0 * P, y0 * P, 0}, new int[] {x1 * P, y1 * P, 0}, out);
    }

    @Test
    public void getTileReadsRowMajorAndOffMapAsSolid() {
        map(3, 2, 0, 1, 2, 3, 50, 0);
        assertEquals(2, GameCanvas.getTile(2, 0));
        assertEquals(3, GameCanvas.getTile(0, 1));
        assertEquals(50, GameCanvas.getTile(1, 1));
        int[][] off = {{-1, 0}, {3, 0}, {0, -1}, {0, 2}};
        for (int[] cell : off) {
            assertEquals(1, GameCanvas.getTile(cell[0], cell[1]));
        }
    }

    @Test
    public void solidKindsBlockMovementWithStrictEdges() {
        map(4, 3, 0, 0, 0, 0, 0, 1, 2, 50, 0, 0, 0, 0);
        assertFalse(blocked(8, 8, 4, 4, 0));
        // touching the solid cell (1, 1) at x = 16 px is no overlap; one unit more is
        assertFalse(blocked(12, 20, 4, 4, 0));
        assertTrue(blocked(12, 20, 4, 4, 1));
        assertTrue("2 blocks movement", blocked(40, 24, 2, 2, 0));
        assertFalse("a region is free", blocked(56, 24, 2, 2, 0));
        // off the map: touching x = 0 is free, one unit further is cell -1 (floor division), solid
        assertFalse(blocked(4, 40, 4, 4, 0));
        assertTrue(blocked(4, 40, 4, 4, 1));
        GameHarness.set("mapData", null);
        assertFalse("no map blocks nothing", blocked(-100, 8, 4, 4, 0));
    }

    @Test
    public void slopeBlocksOnlyTheHalfFacingItsTwoSolidNeighbours() {
        // {left, up, right, down} neighbours of the slope in the middle of a 3x3 map, then its solid corner x, y
        int[][] cases = {{1, 1, 0, 0, 0, 0}, {0, 1, 1, 0, 1, 0}, {0, 0, 1, 1, 1, 1}, {1, 0, 0, 1, 0, 1}};
        for (int[] k : cases) {
            map(3, 3, 0, k[1], 0, k[0], 3, k[2], 0, k[3], 0);
            String name = "neighbours " + k[0] + k[1] + k[2] + k[3];
            assertTrue(name, blocked(21 + 6 * k[4], 21 + 6 * k[5], 1, 1, 0));
            assertFalse(name, blocked(27 - 6 * k[4], 27 - 6 * k[5], 1, 1, 0));
        }
        // left and up solid: a box whose corner lies on the diagonal only touches it
        map(3, 3, 0, 1, 0, 1, 3, 0, 0, 0, 0);
        assertFalse(blocked(25, 25, 1, 1, 0));
        assertTrue(blocked(25, 25, 1, 1, 1));
        // with one solid neighbour a slope is free
        map(3, 3, 0, 0, 0, 1, 3, 0, 0, 0, 0);
        assertFalse(blocked(21, 21, 1, 1, 0));
        assertFalse(blocked(27, 27, 1, 1, 0));
    }

    @Test
    public void shotPathsAreSampledFromTheFirstStepOnAndStopAtSolidAndSlopes() {
        map(9, 1, 0, 0, 1, 0, 2, 50, 0, 3, 0);
        // 40 px in 3 steps: the second (34.67 px) is the first in the solid cell 2; shot and result are one array
        int[] s = {8 * P, 8 * P, 0, 7};
        assertTrue(GameCanvas.moveWithCollision(s, new int[] {48 * P, 8 * P, 0}, s));
        assertArrayEquals(new int[] {8 * P + 80 * P / 3, 8 * P, 0, 7}, s);
        assertTrue(shot(8, 8, 48, 8, null));
        int[] out = {-1, -1, -1};
        assertFalse("the start is not tested", shot(40, 8, 56, 8, out));
        assertFalse("2 and regions let shots pass", shot(56, 8, 104, 8, out));
        assertFalse("so does off-map", shot(8, 8, 8, -40, out));
        assertFalse(shot(8, 8, 8, 8, out));
        assertArrayEquals(new int[] {-1, -1, -1}, out);
        // a slope stops shots in its whole cell, though this one is free for movement
        assertFalse(blocked(120, 8, 1, 1, 0));
        assertTrue(shot(104, 8, 120, 8, out));
        assertArrayEquals(new int[] {120 * P, 8 * P, 0}, out);
    }
}
