/*
 * Checks BitmapFont, loaded from /res/fontL.ssf, by drawing on a 100×30 grey image. count sorts a
 * rectangle's pixels into white, the 0x202020 outline, grey and anything else. From those counts
 * each test tells where glyphs were painted and that no other colours appear.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class BitmapFontTest {
    private static final int GREY = 0x808080;

    private BitmapFont font() throws Exception {
        return new BitmapFont(new DataInputStream(getClass().getResourceAsStream("/res/fontL.ssf")), null);
    }

    /** Counts the pixels of each colour in the rectangle: [white, outline, grey, other]. */
    private static int[] count(Image image, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        int[] counts = new int[4];
        for (int i = 0; i < rgb.length; i++) {
            int color = rgb[i] & 0xffffff;
            // Only the low 24 bits are compared, so the alpha byte that getRGB returns does not
            // change the sort.
            counts[color == 0xffffff ? 0 : color == 0x202020 ? 1 : color == GREY ? 2 : 3]++;
        }
        return counts;
    }

    private static Image grey() {
        Image image = Image.createImage(100, 30);
        Graphics g = image.getGraphics();
        g.setColor(GREY);
        g.fillRect(0, 0, 100, 30);
        return image;
    }

    @Test
    public void measuresAndDrawsGlyphsInTheirColours() throws Exception {
        BitmapFont font = font();
        int width = font.charsWidth("Ho".toCharArray());
        assertEquals(font.charsWidth("H".toCharArray()) + font.charsWidth("o".toCharArray()), width);
        // é measures 0, so it adds nothing to a string's width.
        assertEquals(0, font.charsWidth("\u00e9".toCharArray()));
        Image image = grey();
        // Anchor 20 is Graphics.TOP | LEFT, so the text's box starts at (10, 5).
        font.drawString(image.getGraphics(), "Ho", 10, 5, 20);
        int[] inside = count(image, 10, 5, width, font.ascent);
        assertTrue(inside[0] > 10 && inside[1] > 10 && inside[2] > 0);
        // No other colour appears inside the box: glyphs are painted only in white and outline,
        // with no blending.
        assertEquals(0, inside[3]);
        // The grey outside the box equals the whole image less width × ascent pixels, so nothing
        // was painted outside the measured box.
        assertEquals(100 * 30 - width * font.ascent, count(image, 0, 0, 100, 30)[2] - inside[2]);
    }

    @Test
    public void drawsOnlyInsideItsOwnClipAndLeavesTheGraphicsClip() throws Exception {
        BitmapFont font = font();
        Image image = grey();
        Graphics g = image.getGraphics();
        int half = font.charsWidth("H".toCharArray());
        font.setClip(true, 0, 0, half, 30);
        font.drawString(g, "HH", 0, 0, 20);
        // The font's clip is one H wide, so the second H is cut off. Everything to the right stays
        // grey, and the Graphics clip is still the full 100.
        assertEquals((100 - half) * 30, count(image, half, 0, 100 - half, 30)[2]);
        assertEquals(100, g.getClipWidth());
        font.setClip(false, 0, 0, 0, 0);
        // A clip left set by the caller (drawSpriteFrame leaves one) does not hide the text.
        g.setClip(0, 0, 1, 1);
        font.drawString(g, "HH", 0, 0, 20);
        // White to the right of the first H proves the second H was drawn through the 1×1 Graphics
        // clip, which is still in place afterwards.
        assertTrue(count(image, half, 0, 100 - half, 30)[0] > 0);
        assertEquals(1, g.getClipWidth());
    }
}
