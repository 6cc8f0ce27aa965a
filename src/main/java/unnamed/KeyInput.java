/*
 * Keys as bits: 1 up, 2 down, 4 left, 8 right, 16 << n digit n, 16384 '*', 32768 '#', 65536 left
 * soft, 131072 right soft, 1048576 FIRE. press and release take the canvas's absolute key codes.
 * Presses gather until poll, at the start of each frame, hands them to isHeld for that one frame,
 * so a key pressed and released between two polls is still seen once.
 */
package unnamed;

public final class KeyInput {
    private static int down;
    private static int pressed;
    private static int held;
    /** The latest presses, the newest last, for matchCode. */
    private static int[] history = new int[16];

    public static void init() {
        down = 0;
        pressed = 0;
        held = 0;
        history = new int[16];
    }

    public static synchronized void poll() {
        held = pressed;
        pressed = 0;
    }

    public static synchronized void press(int keyCode) {
        int bit = bitOf(keyCode);
        down |= bit;
        pressed |= bit;
        System.arraycopy(history, 1, history, 0, history.length - 1);
        history[history.length - 1] = bit;
    }

    public static synchronized void release(int keyCode) {
        down &= ~bitOf(keyCode);
    }

    public static boolean isHeld(int bit) {
        return (held & bit) != 0;
    }

    public static boolean isDown(int bit) {
        return (down & bit) != 0;
    }

    /** True when the latest presses are the sequence; the presses are then forgotten. */
    public static synchronized boolean matchCode(int[] bits) {
        for (int i = 0; i < bits.length; i++) {
            if (history[history.length - bits.length + i] != bits[i]) {
                return false;
            }
        }
        history = new int[16];
        return true;
    }

    private static int bitOf(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 16 << (keyCode - 48);
        }
        switch (keyCode) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 1048576;
            case 6:
                return 65536;
            case 7:
                return 131072;
            case 42:
                return 16384;
            case 35:
                return 32768;
            default:
                return 0;
        }
    }
}
