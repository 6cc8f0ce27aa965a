/*
 * Checks MathUtil's fixed-point helpers through Pair2. toFixed and toPixel convert pixels, one is
 * the fixed value of 1, and cosOf and sinOf give a direction from whole degrees. Screen y grows
 * downward, so 90 degrees points down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {
    /** The hook's end point for a cast at the given angle and reach, as HookGame computes it. */
    private static int[] hookEnd(int degrees, int reach) {
        Pair2 aim = new Pair2(MathUtil.cosOf(degrees), MathUtil.sinOf(degrees));
        aim.scale(MathUtil.toFixed(reach));
        return new int[]{MathUtil.toPixel(aim.first), MathUtil.toPixel(aim.second)};
    }

    @Test
    public void castsHeadRightDownThenDownThenLeftDown() {
        // cos 20° ≈ 0.94 and sin 20° ≈ 0.34, so a reach of 100 ends near (94, 34); 160° mirrors
        // this to about (-94, 34).
        int[] right = hookEnd(20, 100);
        assertTrue(right[0] > 90 && right[1] > 30 && right[1] < 40);
        int[] down = hookEnd(90, 100);
        assertTrue(Math.abs(down[0]) <= 1 && down[1] >= 99);
        int[] left = hookEnd(160, 100);
        assertTrue(left[0] < -90 && left[1] > 30 && left[1] < 40);
    }

    @Test
    public void pixelsSurviveTheRoundTrip() {
        for (int px = -300; px <= 300; px += 7) {
            assertEquals(px, MathUtil.toPixel(MathUtil.toFixed(px)));
        }
    }

    @Test
    public void normalizeKeepsTheDirectionAndReturnsTheLength() {
        Pair2 v = new Pair2(MathUtil.toFixed(30), MathUtil.toFixed(40));
        // Adding one / 2 before toPixel rounds the length to 50. The unit components 3/5 and 4/5
        // may be off by 4 fixed units.
        assertEquals(50, MathUtil.toPixel(v.normalize() + MathUtil.one / 2));
        assertEquals(MathUtil.one * 3 / 5, v.first, 4);
        assertEquals(MathUtil.one * 4 / 5, v.second, 4);
    }

    @Test
    public void normalizingAZeroVectorPointsItAlongX() {
        Pair2 v = new Pair2(0, 0);
        assertEquals(0, v.normalize());
        assertEquals(MathUtil.one, v.first);
        assertEquals(0, v.second);
        assertEquals("[1.000, 0.000]", v.toString());
    }
}
