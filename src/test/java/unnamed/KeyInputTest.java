/*
 * Drives KeyInput's static state directly. press and release record raw key codes, and poll turns
 * them into per-frame bits. isHeld is true only in the frame after a press, while isDown stays
 * true until release. init clears everything before each test.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeyInputTest {
    /**
     * The bit for FIRE, 1 << 20, which key code 5 sets.
     */
    private static final int FIRE = 1048576;

    @Before
    public void reset() {
        KeyInput.init();
    }

    @Test
    public void aPressIsHeldForOneFrameAndDownUntilReleased() {
        KeyInput.press(5);
        KeyInput.poll();
        assertTrue(KeyInput.isHeld(FIRE));
        assertTrue(KeyInput.isDown(FIRE));
        KeyInput.poll();
        assertFalse(KeyInput.isHeld(FIRE));
        assertTrue(KeyInput.isDown(FIRE));
        KeyInput.release(5);
        assertFalse(KeyInput.isDown(FIRE));
    }

    @Test
    public void aTapBetweenTwoFramesIsStillHeldOnce() {
        KeyInput.press(2);
        KeyInput.release(2);
        KeyInput.poll();
        assertTrue(KeyInput.isHeld(2));
        assertFalse(KeyInput.isHeld(1));
        KeyInput.poll();
        assertFalse(KeyInput.isHeld(2));
    }

    @Test
    public void eachKeyCodeHasItsBit() {
        int[] codes = {1, 2, 3, 4, 5, 6, 7, 48, 53, 57, 42, 35};
        // Digit keys follow 16 << digit: '0' (48) gives 16, '5' gives 512, '9' gives 8192. The
        // ~bits check shows that no other bit is held.
        int[] bits = {1, 2, 4, 8, FIRE, 65536, 131072, 16, 512, 8192, 16384, 32768};
        for (int i = 0; i < codes.length; i++) {
            KeyInput.press(codes[i]);
            KeyInput.poll();
            assertTrue(KeyInput.isHeld(bits[i]));
            assertFalse(KeyInput.isHeld(~bits[i]));
        }
    }

    @Test
    public void theDebugSequenceMatchesOnceAfterItsLastKey() {
        int[] sequence = {32, 128, 2048, 8192, 8192, 2048, 128, 32};
        int[] digits = {1, 3, 7, 9, 9, 7, 3, 1};
        // The '5' goes first so the digit run follows another key. The sequence bits are digits 1,
        // 3, 7, 9 as 16 << digit. matchCode is false until the last '1' and true only once after
        // it.
        KeyInput.press(48 + 5);
        for (int i = 0; i < digits.length; i++) {
            assertFalse(KeyInput.matchCode(sequence));
            KeyInput.press(48 + digits[i]);
        }
        assertTrue(KeyInput.matchCode(sequence));
        assertFalse(KeyInput.matchCode(sequence));
    }
}
