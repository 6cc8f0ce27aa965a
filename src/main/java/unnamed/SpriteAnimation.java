/*
 * Plays one animation at a time from a sprite sheet loaded from a data resource and an image: the
 * constructor loads both, works out each animation's horizontal extent and selects animation 0.
 * playFrame draws the current frame on each call and steps through frames by their durations,
 * while holdFrames decides whether the cycle repeats or stops on its last frame. Any load failure
 * is printed and not rethrown.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{
    public int animIndex;
    public int frameIndex;
    public int frameValue;
    public boolean finished;
    public byte frameTimer;
    public SpriteSheet sheet;
    public boolean[] flipFlags;
    /**
     * -1 repeats forever; a positive count is lowered at the start of each cycle and the animation
     * finishes when a cycle ends at 0, so 2 plays two cycles and 0 or 1 plays one.
     */
    public int holdFrames;
    /**
     * Three shorts per animation: leftmost x, width, and half the width.
     */
    public short[] frameBounds;
    
    public SpriteAnimation(final String dataPath, final String imagePath) {
        this.holdFrames = -1;
        this.flipFlags = new boolean[4];
        try {
            this.sheet = new SpriteSheet();
            final DataInputStream dataInputStream = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
            this.sheet.load(dataInputStream);
            dataInputStream.close();
            this.sheet.image = Image.createImage(imagePath);
            this.computeBounds();
            // -1 makes setAnimation(0) take effect, since it ignores a call with the current
            // index.
            this.animIndex = -1;
            this.setAnimation(0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void computeBounds() {
        // Uses the first two values of each frame's bounds as its horizontal extent; frames
        // spanning -10..12 and -8..15 give -10, 25 and 12.
        this.frameBounds = new short[this.sheet.frameCounts.length * 3];
        int minX = 0;
        int maxX = 0;
        int offset = 0;
        for (int i = 0; i < this.sheet.frameCounts.length; ++i) {
            for (int j = 0; j < this.sheet.frameCounts[i]; ++j) {
                final int frame = this.sheet.getFrameIndex(i, j);
                final int[] rect = this.sheet.getBounds(frame);
                if (j == 0) {
                    minX = rect[0];
                    maxX = rect[1];
                }
                else {
                    if (minX > rect[0]) {
                        minX = rect[0];
                    }
                    if (maxX < rect[1]) {
                        maxX = rect[1];
                    }
                }
            }
            this.frameBounds[offset + 0] = (short)minX;
            this.frameBounds[offset + 1] = (short)(maxX - minX);
            this.frameBounds[offset + 2] = (short)(this.frameBounds[offset + 1] >> 1);
            offset += 3;
        }
    }
    
    /**
     * Calls with the current index do nothing, so it can be called every frame; a real change
     * resets holdFrames to -1, so set holdFrames after this call.
     */
    public final void setAnimation(final int animIndex) {
        if (animIndex == this.animIndex) {
            return;
        }
        this.holdFrames = -1;
        this.finished = false;
        this.animIndex = animIndex;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.frameValue = this.sheet.getFrameIndex(this.animIndex, this.frameIndex);
    }
    
    public final boolean playFrame(final Graphics graphics, final int x, final int y) {
        // A negative frame index draws nothing and returns false.
        if (this.frameValue < 0) {
            return false;
        }
        if (this.finished) {
            return true;
        }
        boolean looped = false;
        if (this.frameIndex == 0 && this.frameTimer == 0 && this.holdFrames > 0) {
            --this.holdFrames;
        }
        // Only flipFlags[0] is read, passed as the first flip argument.
        this.sheet.drawFrame(graphics, x, y, this.flipFlags[0], false, this.frameValue);
        ++this.frameTimer;
        // Frame durations sit at the odd positions of frameIndices, one pair per frame; frameTimer
        // counts calls until it reaches that duration.
        if (this.frameTimer < this.sheet.frameIndices[this.animIndex][(this.frameIndex << 1) + 1]) {
            return false;
        }
        ++this.frameIndex;
        // Passing the last frame returns true; with holdFrames at 0 it stays on that frame and
        // every later call returns true without drawing.
        if (this.frameIndex > this.sheet.frameCounts[this.animIndex] - 1) {
            looped = true;
            if (this.holdFrames == 0) {
                this.finished = true;
                --this.frameIndex;
            }
            else {
                this.frameIndex = 0;
            }
        }
        this.frameValue = this.sheet.getFrameIndex(this.animIndex, this.frameIndex);
        this.frameTimer = 0;
        return looped;
    }
    
    public final int[] getFrameRect(final int frame) {
        final int[] array = new int[4];
        for (int i = 0; i < array.length; ++i) {
            // Copies four consecutive pieceClips values for the given frame.
            array[i] = this.sheet.pieceClips[frame * 4 + i];
        }
        return array;
    }
}
