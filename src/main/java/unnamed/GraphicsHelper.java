package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsHelper
{
    /** A clipper that draws onto g; made again for each paint's Graphics. */
    public static CornerClipper create(Graphics g) {
        return new CornerClipper(g);
    }
}
