/*
 * Tests the game's static fixed-point helpers without the emulator: Q16 multiply and divide, the
 * approximate vector length, table-based sine and cosine, atan2, angle wrapping, sector indexing
 * and setPolar, which leaves its two results in polarX and polarY.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Q16 fixed point and angles (no emulator). Full turn T, 0 = +x, quarter turn Q = +y (down). */
public class MathRulesTest {
    /**
     * Q is π/2 in Q16, about 1.5708 × 65536; H and T are two and four of it.
     */
    private static final int P = 65536, Q = 102944, H = 205888, T = 411776;

    @Test
    public void fixedMulRoundsHalfUpAndGivesZeroOnOverflow() {
        assertEquals(6 * P, GameCanvas.fixedMul(3 * P, 2 * P));
        assertEquals(-6 * P, GameCanvas.fixedMul(-3 * P, 2 * P));
        // 3 × 32768 / 65536 = 1.5 rounds up to 2, while -1.5 rounds up to -1.
        assertEquals(2, GameCanvas.fixedMul(3, P / 2));
        assertEquals(-1, GameCanvas.fixedMul(-3, P / 2));
        // 2^30 × 2^17 gives 2^31 after the shift, which overflows an int, so the result is 0.
        assertEquals(0, GameCanvas.fixedMul(1 << 30, 2 * P));
    }

    @Test
    public void fixedDivTruncatesTowardZeroAndGivesZeroOnOverflow() {
        assertEquals(-7 * P / 2, GameCanvas.fixedDiv(-7 * P, 2 * P));
        // 65536 / 3 = 21845.33 truncates to 21845, and toward zero for negatives, so -21845 rather
        // than -21846.
        assertEquals(21845, GameCanvas.fixedDiv(1, 3));
        assertEquals(-21845, GameCanvas.fixedDiv(-1, 3));
        // 2^15 shifted up 16 bits is 2^31, out of int range.
        assertEquals(0, GameCanvas.fixedDiv(1 << 15, 1));
    }

    @Test
    public void approxHypotIsMaxPlusFiveSixteenthsOfMin() {
        // max 4 + 5/16 × 3 = 4.9375, and 4.9375 × 65536 = 323584.
        assertEquals(323584, GameCanvas.approxHypot(3 * P, 4 * P)); // 4.9375
        assertEquals(323584, GameCanvas.approxHypot(-4 * P, -3 * P));
        assertEquals(5 * P, GameCanvas.approxHypot(0, -5 * P));
    }

    @Test
    public void sineAndCosineFoldTheQuarterTable() {
        int[] angles = {0, Q / 2, Q, H, 3 * Q, T, -Q, T + Q};
        // 46340 is √½ × 65536 with the fraction dropped; T + Q wraps to Q, and -Q to 3Q.
        int[] sines = {0, 46340, P, 0, -P, 0, -P, P};
        int[] cosines = {P, 46340, 0, -P, 0, P, 0, 0};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sines[i], GameCanvas.sinFixed(angles[i]));
            assertEquals("cos " + angles[i], cosines[i], GameCanvas.cosFixed(angles[i]));
        }
        // between samples 3 (9616 at 9651) and 4 (12785 at 12868): 9616 + 3169 * 2694 / 3217
        assertEquals(12269, GameCanvas.sinFixed(12345));
        // Sine is odd (-x gives the negative), sin(H + x) = -sin x, and sin(H − x) = sin x.
        assertEquals(-12269, GameCanvas.sinFixed(-12345));
        assertEquals(-12269, GameCanvas.sinFixed(H + 12345));
        assertEquals(12269, GameCanvas.sinFixed(H - 12345));
    }

    @Test
    public void atan2TakesDxFirstAndMeasuresFromPlusXTowardDown() {
        // Each case is dx, dy and the expected angle; results lie in (−H, H], so (-1, 0) gives H,
        // and 60771 is 0.92730 × 65536 with the fraction dropped.
        int[][] cases = {{10, 0, 0}, {0, 10, Q}, {-1, 0, H}, {0, -1, -Q}, {100, 100, Q / 2}, {-1, 1, H - Q / 2},
            {-1, -1, Q / 2 - H}, {1, -1, -Q / 2}, {3, 4, 60771}}; // atan(4/3) = 0.92730
        for (int[] c : cases) {
            assertEquals(c[0] + "," + c[1], c[2], GameCanvas.atan2Fixed(c[0] * P, c[1] * P));
        }
        // Both parts zero have no direction and return Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, GameCanvas.atan2Fixed(0, 0));
    }

    @Test
    public void wrapAngleAndWrapIndex() {
        // Angles are wrapped into [0, T).
        assertEquals(T - 1, GameCanvas.wrapAngle(-1));
        assertEquals(0, GameCanvas.wrapAngle(T));
        assertEquals(5, GameCanvas.wrapAngle(2 * T + 5));
        // the nearest of size sectors, sector 0 centred on 0
        assertEquals(2, GameCanvas.angleToIndex(Q, 8, false));
        assertEquals(0, GameCanvas.angleToIndex(T / 16 - 1, 8, false));
        assertEquals(1, GameCanvas.angleToIndex(T / 16, 8, false));
        assertEquals(0, GameCanvas.angleToIndex(T - 1, 8, false));
        assertEquals(3, GameCanvas.angleToIndex(-Q, 4, false));
        // two directions: 0 right, 1 left from the quarter turn on
        assertEquals(0, GameCanvas.angleToIndex(Q - 1, 2, false));
        assertEquals(1, GameCanvas.angleToIndex(Q, 2, false));
        assertEquals(0, GameCanvas.angleToIndex(3 * Q, 2, false));
    }

    @Test
    public void setAngleGivesCosineAndSineParts() {
        // setPolar stores length × cos in polarX and length × sin in polarY, which is read by
        // reflection.
        GameCanvas.setPolar(Q, 2 * P);
        assertEquals(0, GameCanvas.polarX);
        assertEquals(2 * P, GameHarness.get("polarY"));
        GameCanvas.setPolar(-Q / 2, P);
        assertEquals(46340, GameCanvas.polarX);
        assertEquals(-46340, GameHarness.get("polarY"));
    }
}
