/*
 * Counts down in ticks for a timed game and draws the count as a bar: reset sets both total and
 * remaining, tick lowers remaining by one per call, addTime shifts it by a signed amount, and
 * drawBar fills in proportion to remaining over total. The clock icon is a static image shared by
 * every instance and loaded again on each construction.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CountdownTimer
{
    public int total;
    public int remaining;
    public int duration;
    public static Image clockIcon;
    
    public CountdownTimer(final int duration) {
        try {
            CountdownTimer.clockIcon = Image.createImage("/res/clock.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.duration = duration;
    }
    
    public final void reset(final int total) {
        this.total = total;
        this.remaining = this.total;
    }
    
    public final void addTime(final int amount) {
        this.remaining += amount;
    }
    
    /**
     * Returns true once remaining is zero or below, which addTime can also cause, and keeps
     * returning true without changing the count.
     */
    public final boolean tick() {
        if (this.remaining > 0) {
            --this.remaining;
            return false;
        }
        return true;
    }
    
    public final void drawBar(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean visible) {
        PetGameCanvas.resetClip(graphics);
        if (visible) {
            int iconWidth = 0;
            if (CountdownTimer.clockIcon != null) {
                // Centres the icon vertically on the bar; a 24-pixel icon on a 16-pixel bar is
                // drawn 4 pixels higher than y.
                graphics.drawImage(CountdownTimer.clockIcon, x, y - (CountdownTimer.clockIcon.getHeight() - height) / 2, 0);
                iconWidth = CountdownTimer.clockIcon.getWidth();
            }
            graphics.setColor(3163759);
            graphics.fillRect(x + iconWidth, y, width - iconWidth, height);
            graphics.setColor(10420184);
            // The inner fill is inset by 3 pixels; with no icon, width 120, remaining 50 and total
            // 100 it is 114 * 50 / 100 = 57 pixels wide, and total must be nonzero.
            graphics.fillRect(x + iconWidth + 3, y + 3, (width - iconWidth - 6) * this.remaining / this.total, height - 6);
        }
    }
}
