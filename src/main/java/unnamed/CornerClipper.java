/*
 * Draws one region of an image onto a Graphics, as is or mirrored: 8192 mirrors left to right,
 * 16384 top to bottom, 180 turns it half round. setRegion picks the region for the next draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CornerClipper
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_180 = 180;

    private final Graphics graphics;
    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;

    CornerClipper(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setRegion(int x, int y, int width, int height) {
        this.regionX = x;
        this.regionY = y;
        this.regionWidth = width;
        this.regionHeight = height;
    }

    public final void drawRegion(Image image, int x, int y, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == FLIP_VERTICAL) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (manipulation == ROTATE_180) {
            transform = Sprite.TRANS_ROT180;
        }
        this.graphics.drawRegion(image, this.regionX, this.regionY, this.regionWidth, this.regionHeight, transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
