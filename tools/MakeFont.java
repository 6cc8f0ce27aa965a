/*
 * Makes a .ssf bitmap font from a TrueType font, once, on a desktop JDK (not part of the build):
 *   java tools/MakeFont.java FONT.ttf PIXEL_SIZE LINE_GAP OUT.ssf
 * Layout (big-endian): byte ascent (cell height), byte descent (gap between lines), byte first
 * char, byte count, count bytes of cell widths, then one PNG strip of the cells side by side:
 * white glyphs with a one-pixel dark outline on a transparent ground.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Renders each printable ASCII character into its own scratch image and finds one vertical extent
 * shared by all characters, plus each character's horizontal ink span. It then copies every cell,
 * with a one-pixel outline ring, into a single strip. Last it writes the header followed by the
 * strip as PNG.
 */
public class MakeFont {
    /**
     * These are codes 32 through 126, the 95 printable ASCII characters.
     */
    static final int FIRST = 32, COUNT = 95, WHITE = 0xffffffff, OUTLINE = 0xff202020;

    public static void main(String[] args) throws Exception {
        // The arguments are the font file, the pixel size (used as the float point size), the line
        // gap and the output path.
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(args[0])).deriveFont(Float.parseFloat(args[1]));
        // Each glyph is drawn 40 px in from the left, on a baseline at 40, in an 80x80 image, so
        // ink reaching left of or above the origin is still captured.
        int pad = 40, baseline = 40;
        BufferedImage[] ink = new BufferedImage[COUNT];
        int[] left = new int[COUNT], right = new int[COUNT];
        // top and bottom start at the baseline and are shared by all characters, so every cell
        // gets the same height.
        int top = baseline, bottom = baseline;
        for (int i = 0; i < COUNT; i++) {
            ink[i] = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = ink[i].createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) (FIRST + i)), pad, baseline);
            left[i] = pad;
            // The span starts from the advance width, so a space, which has no ink, still gets a
            // cell as wide as its advance.
            right[i] = pad + g.getFontMetrics().charWidth(FIRST + i) - 1;
            for (int y = 0; y < 80; y++) {
                for (int x = 0; x < 80; x++) {
                    if (ink[i].getRGB(x, y) != 0) {
                        left[i] = Math.min(left[i], x);
                        // right and bottom are kept one past the last ink pixel.
                        right[i] = Math.max(right[i], x + 1);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y + 1);
                    }
                }
            }
        }
        // The two extra rows give the outline one row above the ink and one below.
        int height = bottom - top + 2, width = 0;
        byte[] widths = new byte[COUNT];
        for (int i = 0; i < COUNT; i++) {
            // The same two extra columns apply across: ink from x 38 to 45 (right 46) gives 46 -
            // 38 + 2 = 10, covering x 37 to 46.
            widths[i] = (byte) (right[i] - left[i] + 2);
            width += widths[i];
        }
        BufferedImage strip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0, cellX = 0; i < COUNT; cellX += widths[i], i++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < widths[i]; x++) {
                    // Each cell pixel maps back to the scratch image shifted by one, so cell row 0
                    // and column 0 form the outline margin. Ink becomes white, a pixel beside ink
                    // becomes the outline colour, and any other pixel stays transparent.
                    strip.setRGB(cellX + x, y, isInk(ink[i], left[i] - 1 + x, top - 1 + y) ? WHITE
                            : touchesInk(ink[i], left[i] - 1 + x, top - 1 + y) ? OUTLINE : 0);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is encoded in memory so it can be written after the header bytes in the same
        // file.
        ImageIO.write(strip, "png", png);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[3]));
        // The header order is cell height, line gap, first character, count, and then the widths.
        out.writeByte(height);
        out.writeByte(Integer.parseInt(args[2]));
        out.writeByte(FIRST);
        out.writeByte(COUNT);
        out.write(widths);
        png.writeTo(out);
        out.close();
        System.out.println(args[3] + ": cell height " + height + ", strip " + width + " px");
    }

    static boolean isInk(BufferedImage image, int x, int y) {
        // Coordinates outside the scratch image count as no ink, so the margin of an edge cell
        // reads as empty.
        return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight() && image.getRGB(x, y) != 0;
    }

    /**
     * This scans the 3x3 block around the pixel, the pixel itself included; an ink pixel is
     * already caught by isInk, which is checked first.
     */
    static boolean touchesInk(BufferedImage image, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (isInk(image, x + dx, y + dy)) {
                    return true;
                }
            }
        }
        return false;
    }
}
