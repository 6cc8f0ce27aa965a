/*
 * Loads a binary sprite description from a stream and draws its frames by cutting pieces out of
 * one shared image. load fills the tables in stream order: source rectangles, then the piece lists
 * of each frame, then per-frame clip and offset data, then per-animation step tables.
 * getFrameIndex turns an animation and a step into a frame number, and drawFrame and getBounds
 * take that frame number. load must run and image must be set before drawing. All pieces share the
 * clip window in clipX, clipY, clipWidth and clipHeight.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * Per animation, two shorts per step; getFrameIndex reads only the first short of each pair,
     * which holds the frame number.
     */
    public short frameIndices[][];
    /**
     * Per frame, four shorts per piece: source rectangle index, flip bits, x offset and y offset
     * from the frame origin.
     */
    public short framePieces[][];
    public short frameCounts[];
    public short pieceClips[];
    public short pieceOffsets[];
    /**
     * Four shorts per source rectangle, giving x, y, width and height inside image.
     */
    public short srcRects[];
    public short frameParts[];

    /**
     * Clip window used for every piece; drawFrame resets its origin to baseClipX/baseClipY, and
     * the 4000 default size means it mostly cuts pieces that lie left of or above that origin.
     */
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    public int version;
    
    public short baseClipX = 0;
    public short baseClipY = 0;
    public Image image;
    
    
    public SpriteSheet() 
    {
    	this.clipWidth = 4000; 
    	this.clipHeight = 4000;
    	this.clipX = this.baseClipX;
    	this.clipY = this.baseClipY; 
    }

    public final void load(DataInputStream in)
        throws Exception
    {
        // Header fields: a leading short, the version, an int and a string; only the version is
        // kept, but all of them must be read to reach the data.
        in.readShort();
        version = in.readShort();
        in.readInt();
        in.readUTF(); // string is read and discarded
        // The stored value is a rectangle count, and each rectangle takes four shorts.
        int i = in.readShort() * 4;
        srcRects = new short[i];
        readShorts(in, srcRects, 0, i);

        i = in.readShort();
        framePieces = new short[i][];
        for(int j = 0; j < i; j++)
        {
            // The piece count is read unsigned, so values up to 65535 work, and each piece takes
            // four shorts.
            int k = in.readUnsignedShort() * 4;
            framePieces[j] = new short[k];
            readShorts(in, framePieces[j], 0, k);
        }

        // i still holds the frame count, so pieceClips and pieceOffsets each get four shorts per
        // frame.
        i *= 4;
        pieceClips = new short[i];
        readShorts(in, pieceClips, 0, i);
        pieceOffsets = new short[i];
        readShorts(in, pieceOffsets, 0, i);
        int animCount = in.readUnsignedShort();
        frameCounts = new short[animCount];
        frameIndices = new short[animCount][];
        frameParts = new short[animCount * 4];
        for(int anim = 0; anim < animCount; anim++)
        {
            int stepCount = in.readUnsignedShort();
            frameCounts[anim] = (short)stepCount;
            frameIndices[anim] = new short[stepCount * 2];
            readShorts(in, frameIndices[anim], 0, frameIndices[anim].length);
        }
        // One byte per animation is read past before the four-shorts-per-animation frameParts
        // block; dropping this read would misalign every short after it.
        readBytes(in, animCount);
        readShorts(in, frameParts, 0, frameParts.length);
        
    }
    
    /**
     * Returns -1 when either the animation or the step is out of range; otherwise step 3 reads
     * frameIndices[anim][6], masked to 0..65535.
     */
    public final int getFrameIndex(int anim, int step)
    {
        if(anim >= 0 && anim < frameCounts.length)
        {
            if(step >= 0 && step < frameCounts[anim])
            {
                return frameIndices[anim][step << 1] & 0xffff;
            } else
            {
                return -1;
            }
        } else
        {
            return -1;
        }
    }
    
    /**
     * Returns {min, max} of the horizontal extent of a frame, using the absolute x offset of each
     * piece plus its source width. For pieces at x -10 (width 20) and x 5 (width 8) this gives 5
     * and 30; a frame with no pieces gives {0, 0}.
     */
    public final int[] getBounds(int index)
    {
        int bounds[] = new int[2];
        short pieces[] = framePieces[index];
        int minX = 0, maxX = 0;
        for(int i = 0; i < pieces.length; i += 4)
        {
            int rect = (pieces[i] & 0xffff) * 4;
            short srcW = srcRects[rect + 2];
            int pieceX = Math.abs(pieces[i + 2]);
            if (i == 0){
            	minX = pieceX;
            	maxX = minX + srcW;
            } else{
                if (minX > pieceX) minX = pieceX;
                if (maxX < pieceX + srcW) maxX = pieceX + srcW;
            }
            
            	
        }

        bounds[0] = minX;
        bounds[1] = maxX;
        return bounds;
    }
    
    /**
     * The two flags mirror the whole frame around (x, y) horizontally and vertically, and each
     * piece's own flip bits are XORed onto them. For example, with x 100, a piece offset of 10,
     * width 20 and only the frame flipped, the anchor becomes 90 and then 70, so the mirrored
     * piece covers 70..90.
     */
    public final void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameIndex)
    {
        short pieces[] = framePieces[frameIndex];
        clipX = baseClipX;
        clipY = baseClipY;
        for(int i = 0; i < pieces.length; i += 4)
        {
            int rect = (pieces[i] & 0xffff) * 4;
            int flipBits = pieces[i + 1] & 0xffff;
            int pieceX = pieces[i + 2];
            int pieceY = pieces[i + 3];
            int srcX = srcRects[rect];
            int srcY = srcRects[rect + 1];
            int srcW = srcRects[rect + 2];
            int srcH = srcRects[rect + 3];
            // Bit 0 of the piece's flip field is its horizontal flip and bit 1 its vertical flip.
            boolean pieceFlipX = flipX ^ (flipBits & 1) != 0;
            boolean pieceFlipY = flipY ^ (flipBits & 2) != 0;
            if(flipX)
                pieceX = x - pieceX;
            else
                pieceX = x + pieceX;
            if(flipY)
                pieceY = y - pieceY;
            else
                pieceY = y + pieceY;
            // A mirrored piece grows toward the opposite side of its anchor, so the anchor is
            // moved back by the piece's width or height.
            pieceX -= pieceFlipX ? srcW : 0;
            pieceY -= pieceFlipY ? srcH : 0;
            drawPiece(g, srcX, srcY, srcW, srcH, flipMode(pieceFlipX, pieceFlipY), pieceX, pieceY);
        }

    }

    /**
     * Maps the two flags to the case numbers used by drawPiece: 0 for none, 2 for the first flag
     * only, 1 for the second only and 3 for both.
     */
    private static int flipMode(boolean flipX, boolean flipY)
    {
        if(!flipX && !flipY)
            return 0;
        if(flipX && !flipY)
            return 2;
        if(!flipX && flipY)
            return 1;
        else
            return 3;
    }

    
    /**
     * Unflipped pieces draw the whole sheet, offset so the wanted rectangle lands at (pieceX,
     * pieceY), and rely on the clip to hide the rest. Flipped pieces hand the rectangle to the
     * CornerClipper and clip only to the sheet window. The caller's clip is restored at the end,
     * and a null Graphics draws nothing.
     */
    private void drawPiece(Graphics g, int srcX, int srcY, int srcW, int srcH, int flipMode, int pieceX, int pieceY)
    {
    	if (g == null) return;
    	int oldClipX = g.getClipX();
    	int oldClipY = g.getClipY();
    	int oldClipW = g.getClipWidth();
    	int oldClipH = g.getClipHeight();
    	int newClipX, newClipY, newClipW, newClipH;
    	
    	if (flipMode == 0){
    		newClipX = Math.max(pieceX, clipX);
    		newClipY = Math.max(pieceY, clipY);
    		// This is the intersection of the piece with the clip window; if they do not overlap,
    		// the width or height comes out zero or negative.
    		newClipW = Math.min(pieceX + srcW, clipX + clipWidth) - newClipX;
    		newClipH = Math.min(pieceY + srcH, clipY + clipHeight) - newClipY;
    	} else{
    		newClipX = clipX;
    		newClipY = clipY;
    		newClipW = clipWidth;
    		newClipH = clipHeight;
    	}
    	    	
    	CornerClipper clipper = GraphicsHelper.create(g);
    	g.setClip(newClipX, newClipY, newClipW, newClipH);
        switch(flipMode)
        {
        case 0:
          // For a source at (32,16) drawn at (100,50), the image origin goes to (68,34), so source
          // pixel (32,16) lands on (100,50).
          g.drawImage(image, pieceX - srcX, pieceY - srcY, 0);
          break;

        case 1:
          clipper.setRegion(srcX, srcY, srcW, srcH);
          clipper.drawRegion(image, pieceX, pieceY, CornerClipper.FLIP_VERTICAL);
          break;

        case 2:
          clipper.setRegion(srcX, srcY, srcW, srcH);
          clipper.drawRegion(image, pieceX, pieceY, CornerClipper.FLIP_HORIZONTAL);
          break;

        case 3:
          clipper.setRegion(srcX, srcY, srcW, srcH);
          clipper.drawRegion(image, pieceX, pieceY, CornerClipper.ROTATE_180);
          break;
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Allocates length bytes and fills them all, however few bytes each read of the stream
     * gives; load only uses this to advance the stream.
     */
    private static byte[] readBytes(DataInputStream dis, int length)
            throws Exception {
        byte b[] = new byte[length];
        dis.readFully(b, 0, length);
        return b;
    	
    }

    /**
     * Fills dest[offset .. offset+length) with big-endian shorts read one at a time.
     */
    private static void readShorts(DataInputStream in, short dest[], int offset, int length)
        throws Exception
    {
        for(int i = 0; i < length; i++)
            dest[i + offset] = in.readShort();

    }
}
