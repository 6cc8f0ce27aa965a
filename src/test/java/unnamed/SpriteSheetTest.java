/*
 * Tests SpriteSheet on a sheet built by hand. Its layout is written with DataOutputStream in the
 * order load reads it, and a 4x2 image, two red columns then two blue, is set afterwards. Drawing
 * on a white 16x4 image and reading its top row shows where a piece lands, normal or flipped. The
 * other tests check that load reads a resource to its last byte even when bytes come one at a
 * time. They also check that SpriteAnimation keeps bounds for each animation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SpriteSheetTest {
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;

    /** A sheet in the .dat layout: one 4x2 rectangle, one frame of one piece with these flip bits. */
    private static SpriteSheet sheet(int flipBits) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        // The second short is the version, which is read back as 3.
        out.writeShort(3);
        out.writeInt(0);
        out.writeUTF("test");
        out.writeShort(1);
        // The rectangle covers the whole 4x2 image, from x 0 and y 0.
        short[] rect = {0, 0, 4, 2};
        for (short s : rect) out.writeShort(s);
        out.writeShort(1);
        out.writeShort(1);
        // The piece uses rectangle 0 at offset 0,0 and carries the flip bits in its second field.
        short[] piece = {0, (short) flipBits, 0, 0};
        for (short s : piece) out.writeShort(s);
        for (int block = 0; block < 2; block++) for (short s : rect) out.writeShort(s);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(5);
        out.writeByte(0);
        for (int i = 0; i < 4; i++) out.writeShort(0);
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        int[] pixels = {RED, RED, BLUE, BLUE, RED, RED, BLUE, BLUE};
        // The image is set only after load, so the stream carries no PNG.
        sheet.image = Image.createRGBImage(pixels, 4, 2, false);
        return sheet;
    }

    private static int[] row(Image canvas) {
        int[] row = new int[16];
        canvas.getRGB(row, 0, 16, 0, 0, 16, 1);
        return row;
    }

    @Test
    public void loadsTheLayoutAndDrawsAPieceWhereItsRectangleSays() throws Exception {
        SpriteSheet sheet = sheet(0);
        assertEquals(3, sheet.version);
        assertEquals(0, sheet.getFrameIndex(0, 0));
        assertEquals(-1, sheet.getFrameIndex(0, 1));
        // Index 1 is the right edge: the piece's x of 0 plus the rectangle's width of 4.
        assertEquals(4, sheet.getBounds(0)[1]);
        Image canvas = Image.createImage(16, 4);
        Graphics g = canvas.getGraphics();
        // Anchored at x 5, red fills x 5 and 6 and blue fills 7 and 8, while 4 and 9 stay white.
        sheet.drawFrame(g, 5, 0, false, false, 0);
        int[] row = row(canvas);
        // OR-ing in full alpha makes each comparison independent of the alpha that getRGB reports.
        assertEquals(0xffffffff, row[4] | 0xff000000);
        assertEquals(RED, row[5] | 0xff000000);
        assertEquals(BLUE, row[8] | 0xff000000);
        assertEquals(0xffffffff, row[9] | 0xff000000);
    }

    @Test
    public void aFlippedPieceIsMirroredLeftOfItsAnchor() throws Exception {
        SpriteSheet sheet = sheet(1);
        Image canvas = Image.createImage(16, 4);
        // Mirrored to the left of x 10, blue lands on 6 and 7 and red on 8 and 9, while 10 itself
        // stays white.
        sheet.drawFrame(canvas.getGraphics(), 10, 0, false, false, 0);
        int[] row = row(canvas);
        assertEquals(BLUE, row[6] | 0xff000000);
        assertEquals(RED, row[9] | 0xff000000);
        assertEquals(0xffffffff, row[10] | 0xff000000);
    }

    @Test
    public void loadReadsEveryByteFromAStreamThatGivesOneAtATime() throws Exception {
        // Each bulk read hands out at most one byte, so a load that treated one read call as
        // filling its buffer would come up short.
        InputStream oneByte = new FilterInputStream(getClass().getResourceAsStream("/res/pmHand.dat")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(new DataInputStream(oneByte));
        // Reading -1 here shows that load stopped exactly at the end of the file.
        assertEquals(-1, oneByte.read());
    }

    @Test
    public void eachAnimationGetsTheBoundsOfItsOwnFrames() {
        // Animation 3 of the pet is two pieces side by side, wider than animation 0.
        SpriteAnimation pet = new SpriteAnimation("/res/pet0.dat", "/res/pet0.png");
        // frameBounds entries 9 and 10 hold animation 3's left edge and its width, the width being
        // right minus left.
        int[] wide = pet.sheet.getBounds(pet.sheet.getFrameIndex(3, 0));
        assertEquals(wide[0], pet.frameBounds[9]);
        assertEquals(wide[1] - wide[0], pet.frameBounds[10]);
    }
}
