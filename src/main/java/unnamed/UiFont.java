package unnamed;

import javax.microedition.lcdui.Font;

public final class UiFont
{
    public static final Font font = Font.getFont(32, 0, 8);
    public static int fontHeight = UiFont.font.getHeight();
    public static int lineHeight = UiFont.font.getHeight();
    public static int originX = 0;
    public static int originY = 0;
}
