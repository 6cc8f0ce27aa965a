package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One obstacle column, built from overlapping wall segments and hanging from the top wall or
 * rising from the bottom wall.
 */
public final class WallColumn {
	/**
	 * Horizontal position
	 */
	public int posX;
	
	/**
	 * Slot index in parent's obstacle array
	 */
	public int index;
	
	/**
	 * Vertical position
	 */
	public int posY;
	
	/**
	 * Number of wall segments (this decides column height)
	 */
	public int segmentCount;
	
	/**
	 * Total pixel height of the column
	 */
	public int totalHeight;
	
	/**
	 * Reference to parent screen
	 */
	public FlyScreen owner;
	public byte fromBottom;
	public int maxSegments;
	public int segmentHeight;
	
	public WallColumn(FlyScreen parent, FlyScreen owner, int index, byte fromBottom, int posX) {
		this.owner = owner;
		this.fromBottom = fromBottom;
		// Segments overlap by 2 px.
		segmentHeight = this.owner.wallHeight - 2;
		// Columns take at most two thirds of the gap between the walls. For example, wallHeight 20
		// gives 366/3/18 = 6 segments. The result must be at least 1 for the modulo in initLayout.
		maxSegments = (223 - this.owner.wallHeight * 2) * 2 / 3 / segmentHeight;
		initLayout();
		this.index = index;
		this.posX = posX;
	}
	
	private void initLayout() {
		// Gives a count from 1 to maxSegments.
		segmentCount = Math.abs(owner.random.nextInt() % maxSegments) + 1;
		totalHeight = segmentCount * segmentHeight;
		if(fromBottom == 0) {
			// A top column starts 3 px inside the top wall, and a bottom column ends 1 px inside
			// the bottom wall.
			posY = 37 + owner.wallHeight - 2 - 1;
		} else {
			posY = 260 - totalHeight - owner.wallHeight + 1;
		}
	}
	
	/**
	 * Shift left + collision
	 */
	public final void move() {
		// The column is removed once it is fully left of the screen, since its width equals
		// columnWidth.
		if(posX > 0 - owner.columnWidth) {
			posX -= owner.scrollSpeed;
			if(collidesWithPanda()) {
				owner.isBlinking = true;
				owner.lives--;
			}
		} else {
			recycle();
		}
	}
	
	/**
	 * Paint all segments
	 */
	public final void draw(Graphics g) {
		if(owner.wallImage != null) {
			if(fromBottom == 1) {
				// The segment farthest from its wall is painted last, so it lies over the overlap.
				for(int segment = segmentCount - 1; segment >= 0; --segment) {
					g.setClip(PetGameCanvas.add(posX, 0), PetGameCanvas.add(posY + segment * segmentHeight, 0), owner.wallImage.getWidth() / 2, owner.wallImage.getHeight());
					g.drawImage(owner.wallImage, PetGameCanvas.add(posX, 0), PetGameCanvas.add(posY + segment * segmentHeight, 0), 0);
				}

			} else {
				for(int segment = 0; segment < segmentCount; ++segment) {
					g.setClip(PetGameCanvas.add(posX, 0), PetGameCanvas.add(posY + segment * segmentHeight, 0), owner.wallImage.getWidth() / 2, owner.wallImage.getHeight());
					g.drawImage(owner.wallImage, PetGameCanvas.add(posX - owner.wallWidth, 0), PetGameCanvas.add(posY + segment * segmentHeight, 0), 0);
				}
			}
		}
	}
	
	private void recycle() {
		// This relies on index matching the slot the column occupies.
		owner.removeObstacle(index);
	}
	
	/**
	 * Simple AABB overlap test with the panda
	 */
	private boolean collidesWithPanda() {
		return !owner.isBlinking
			&& owner.pandaX + owner.pandaWidth > posX
			&& owner.pandaX < posX + owner.columnWidth
			&& owner.pandaY + owner.pandaHeight > posY
			&& owner.pandaY < posY + totalHeight;
	}
}
