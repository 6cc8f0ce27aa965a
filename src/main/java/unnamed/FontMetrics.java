/*
 * Metrics of the small plain monospace system font; both heights come from that one font, and both
 * spacings are 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontMetrics
{
    public static final Font font = Font.getFont(32, 0, 8);
    public static int smallHeight = FontMetrics.font.getHeight();
    public static int largeHeight = FontMetrics.font.getHeight();
    public static int largeSpacing = 0;
    public static int smallSpacing = 0;
}
