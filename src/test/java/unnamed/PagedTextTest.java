/*
 * Tests PagedText's wrapping and paging with the real small font. Lines must fit the given width,
 * each page holds a fixed number of lines, and scroll acts on the key state that key() leaves
 * behind. whiteRows renders a page on black and reports which pixel rows hold white, so the drawn
 * lines can be checked without reading glyph shapes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class PagedTextTest {
    private BitmapFont font;

    @Before
    public void load() throws Exception {
        // The started game's own loop polls KeyInput too, and would take the keys pressed here.
        game.Panda.instance.gameCanvas.running = false;
        // This gives the running loop time to see the flag before keys are pressed here.
        Thread.sleep(50);
        this.font = new BitmapFont(new DataInputStream(getClass().getResourceAsStream("/res/fontS.ssf")), null);
        KeyInput.init();
    }

    private int width(String text) {
        return this.font.charsWidth(text.toCharArray());
    }

    /**
     * Each simulated key is pressed, released and polled before scroll is called. In the tests
     * below, code 2 moves one page forward and code 1 one page back.
     */
    private void key(int code) {
        KeyInput.press(code);
        KeyInput.release(code);
        KeyInput.poll();
    }

    /** Draws the text's page on black and tells, for each pixel row, whether the font's white is in it. */
    private static boolean[] whiteRows(PagedText text) {
        Image image = Image.createImage(100, 24);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 24);
        text.draw(g, 0, 0);
        boolean[] rows = new boolean[24];
        int[] rgb = new int[100];
        for (int y = 0; y < rows.length; y++) {
            image.getRGB(rgb, 0, 100, 0, y, 100, 1);
            for (int x = 0; x < rgb.length; x++) {
                // A pixel counts only when all three colour bytes are 0xff; the alpha byte is
                // masked off.
                rows[y] |= (rgb[x] & 0xffffff) == 0xffffff;
            }
        }
        return rows;
    }

    @Test
    public void wrapsAtSpacesCutsALongWordAndPagesWithTheKeys() {
        String longWord = "MMMMMMMMMMMMMMMMMMMM";
        // The width is exactly that of "aa bb", so "aa bb cc" cannot fit and the wrap falls at the
        // second space.
        int width = width("aa bb");
        PagedText text = new PagedText("aa bb cc dd " + longWord, width, 12, 2, FontMetrics.font, true, this.font);
        assertEquals("aa bb", text.lines[0]);
        assertEquals("cc dd", text.lines[1]);
        String joined = "";
        for (int i = 2; i < text.lines.length; i++) {
            // Every cut piece of the long word fits the width, and all but the last would overflow
            // with one more M, so each cut takes as many letters as fit.
            assertTrue(width(text.lines[i]) <= width && (i == text.lines.length - 1 || width(text.lines[i] + "M") > width));
            joined += text.lines[i];
        }
        assertEquals(longWord, joined);
        // Two lines per page, rounded up: for 5 lines, (5 + 1) / 2 = 3 pages.
        assertEquals((text.lines.length + 1) / 2, text.pageCount);
        // The loop makes one more forward scroll than there are pages, to show that the page stops
        // at the last one.
        for (int i = 0; i < text.pageCount + 1; i++) {
            key(2);
            text.scroll((byte) 1);
        }
        assertEquals(text.pageCount - 1, text.page);
        key(1);
        text.scroll((byte) 1);
        assertEquals(text.pageCount - 2, text.page);
    }

    @Test
    public void drawsTheLinesOfTheCurrentPageOnly() {
        PagedText text = new PagedText(new String[]{"one", "two", "three"}, 100, 12, 2, FontMetrics.font, true, this.font);
        assertArrayEquals(new String[]{"one", "two", "three"}, text.lines);
        boolean[] first = whiteRows(text);
        // Rows 6 and 18 fall inside the 12-pixel lines drawn at y 0 and y 12, so both lines of the
        // first page are drawn.
        assertTrue(first[6] && first[18]);
        key(2);
        text.scroll((byte) 1);
        boolean[] last = whiteRows(text);
        assertTrue(last[6]);
        // The second page holds only "three", so its second line slot stays black.
        for (int y = 12; y < 24; y++) {
            assertFalse(last[y]);
        }
    }
}
