/*
 * A font of coloured glyph cells read from a .ssf file (tools/MakeFont.java writes them): byte
 * ascent (cell height), byte descent (gap between lines), byte first char, byte count, count bytes
 * of cell widths, then one PNG strip of the cells side by side. Glyphs are drawn in the colours
 * of the strip; characters outside the range are skipped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public int ascent;
    public int descent;
    private final int first;
    private final byte[] widths;
    private final int[] offsets;
    private final Image strip;
    private boolean clipOn;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /** The second argument is always null here and is not read. */
    public BitmapFont(DataInputStream in, int[][] unused) throws IOException {
        this.ascent = in.readUnsignedByte();
        this.descent = in.readUnsignedByte();
        this.first = in.readUnsignedByte();
        this.widths = new byte[in.readUnsignedByte()];
        in.readFully(this.widths);
        this.offsets = new int[this.widths.length];
        for (int i = 1; i < this.widths.length; i++) {
            this.offsets[i] = this.offsets[i - 1] + this.widths[i - 1];
        }
        this.strip = Image.createImage(in);
        in.close();
    }

    public final int charsWidth(char[] chars) {
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            int index = chars[i] - this.first;
            if (index >= 0 && index < this.widths.length) {
                width += this.widths[index];
            }
        }
        return width;
    }

    /** While on, drawString draws only inside this rectangle. */
    public final void setClip(boolean on, int x, int y, int width, int height) {
        this.clipOn = on;
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /** Draws from the top left corner at x, y; every caller passes that anchor (20). */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            int index = text.charAt(i) - this.first;
            if (index >= 0 && index < this.widths.length) {
                // Each glyph sets its own clip, so a clip the caller left set does not hide text.
                g.setClip(x, y, this.widths[index], this.ascent);
                if (this.clipOn) {
                    g.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                }
                g.drawImage(this.strip, x - this.offsets[index], y, Graphics.TOP | Graphics.LEFT);
                x += this.widths[index];
            }
        }
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }
}
