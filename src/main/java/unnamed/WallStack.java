/*
 * Models one obstacle column that either hangs from the ceiling row (STACK) or stands on the floor
 * row (PYLON). The constructor picks a random height and sets the vertical position from the
 * owning screen's wall sizes. Each update moves it left at the screen's scroll speed, costs a life
 * on contact and frees its slot once it has scrolled off.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A column of wall pieces hanging from the ceiling or standing on the floor.
 */
public final class WallStack {
    public byte direction;

    public int pieceCount; // The number of pieces a timber stack consists of
    public int pieceSpacing;

    public int stackLength;

    public int maxPieces;

    public FlyPandaScreen s; // The screen this stack belongs to

    public int posX, posY;
    public int index;

    public WallStack(final FlyPandaScreen owner,
                     final FlyPandaScreen whatScreen,
                     final int id,
                     final byte stacking,
                     final int whatX)
    {
    	this.s = whatScreen;
        direction = stacking;

        pieceSpacing = s.wallHeight - 2;
        // Pieces overlap by 2 pixels, and a column fills at most two thirds of the gap between the
        // rows: with wallHeight 20, (223 - 40) * 2 / 3 / 18 gives 6 pieces.
        maxPieces = ((223 - s.wallHeight * 2) * 2) / 3 / pieceSpacing;

        computeLayout();
        index = id;
        posX = whatX;
    }

    /**
     * Computes the layout of the stack<br>
     */
    private void computeLayout() {
        // The pieceCount is taken between 1 and the maxPieces of the timber stack
        pieceCount = Math.abs(s.random.nextInt() % maxPieces) + 1;
        // Math.abs keeps the remainder non-negative, so pieceCount runs from 1 to maxPieces.
        stackLength = pieceCount * pieceSpacing;

        // A STACK starts 3 pixels inside the ceiling row to overlap it; a PYLON ends 1 pixel
        // inside the floor row.
        if (direction == STACK) {
            posY = 37 + s.wallHeight - 2 - 1;
        } else {
            posY = 260 - stackLength - s.wallHeight + 1;
        }
    }

    /**
     * The direction of the stack<br><br>
     * <code>STACK</code>: Upside-down stack<br>
     * <code>PYLON</code>: Right-side-up stack<br>
     */
    public static final byte STACK = 0x0,
                              PYLON = 0x1;

    public final void update() {
        if (posX > 0 - s.despawnX) {
            posX -= s.scrollSpeed;

            // A hit only sets blinking and removes a life; the stack keeps moving, and collides
            // returns false until blinking ends.
            if (collides()) {
            	s.blinking = true;
            	s.lives--;
            }
        } else {
            remove();
        }
    }

    public final void draw(final Graphics g) {
        if (s.wallImage != null) {
            if (direction == WallStack.PYLON) {
            	for (int i = pieceCount - 1; i >= 0; i--) {
                    g.setClip(PetGameCanvas.add(posX, 0), PetGameCanvas.add(posY + i * pieceSpacing, 0), s.wallImage.getWidth() / 2, s.wallImage.getHeight());
                    g.drawImage(s.wallImage, PetGameCanvas.add(posX, 0), PetGameCanvas.add(posY + i * pieceSpacing, 0), 0);
            	}
            } else {
            	for (int i = 0; i < pieceCount; i++) {
                    g.setClip(PetGameCanvas.add(posX, 0), PetGameCanvas.add(posY + i * pieceSpacing, 0), s.wallImage.getWidth() / 2, s.wallImage.getHeight());
                    // A STACK draws the image one tile to the left, so it shows the right half,
                    // while a PYLON shows the left half.
                    g.drawImage(s.wallImage, PetGameCanvas.add(posX - s.wallWidth, 0), PetGameCanvas.add(posY + i * pieceSpacing, 0), 0);
            	}
            }
        }
    }

    private void remove() {
        s.removeStack(index);
    }

    private boolean collides() {
        if (s.blinking) return false;
        // Axis-aligned box test using despawnX, the tile width after init, as the column's width
        // and stackLength as its height; touching edges do not count.
        return s.pandaX + s.pandaWidth > posX && s.pandaX < posX + s.despawnX && s.pandaY + s.pandaHeight > posY && s.pandaY < posY + stackLength;
    }

}
