/*
 * Fixed-point arithmetic with 12 fraction bits, for Pair2 and the hook game's aim. Angles are whole
 * degrees measured from the x axis towards the screen's y axis, so 90 points straight down.
 */
package unnamed;

public final class MathUtil
{
    public static final int SHIFT = 12;
    public static final int one = 1 << SHIFT;

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> SHIFT);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << SHIFT) / b);
    }

    public static int sqrt(int f) {
        long n = (long) f << SHIFT;
        long root = 0;
        for (long bit = 1L << 40; bit > 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }

    public static int cosOf(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * one + 0.5);
    }

    public static int sinOf(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * one + 0.5);
    }

    /** Whole pixels to fixed point. */
    public static int toFixed(int pixels) {
        return pixels << SHIFT;
    }

    public static int toPixel(int f) {
        return f >> SHIFT;
    }

    public static String toText(int f) {
        int a = Math.abs(f);
        String fraction = "" + (1000 + (a & (one - 1)) * 1000 / one);
        return (f < 0 ? "-" : "") + (a >> SHIFT) + "." + fraction.substring(1);
    }
}
