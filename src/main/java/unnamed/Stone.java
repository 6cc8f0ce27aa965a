/*
 * Handles one collectible on the hook field. place picks a random kind 0..3, which sets its image,
 * its value and how much it slows the reel, and then a random spot. HookGame calls attachToHand on
 * every play frame: a loose stone that overlaps the hand hooks itself and switches the owner to
 * retracting, and a hooked one is moved onto the hand.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stone {
    public HookGame owner;
    public int index;
    public Image image;
    public int stoneIndex;
    public int value;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * 0 until caught, then 1; nothing resets it.
     */
    public byte attached;

    public Stone(final HookGame owner, final int index) {
        this.owner = owner;
        this.index = index;
    }

    public final void place() {
        this.stoneIndex = Math.abs(PetGameCanvas.random.nextInt() % 4);
        this.image = this.owner.stoneImages[this.stoneIndex];
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.y = 57 + Math.abs(this.owner.random.nextInt() % (120 - this.height));
        this.x = 0 + Math.abs(this.owner.random.nextInt() % 176);
        // Example: kind 2 gives value 75 and later cuts retractSpeed by 2; y falls in 57 to 176
        // minus the height, x in 0 to 175.
        this.value = 25 * (this.stoneIndex + 1);
    }

    public final void draw(final Graphics graphics) {
        if (this.image != null) {
            graphics.drawImage(this.image, PetGameCanvas.add(this.x, 0), PetGameCanvas.add(this.y, 0), 0);
        }
    }

    public final void attachToHand() {
        if (this.attached == 1) {
            this.x = MathUtil.toPixel(this.owner.aim.first) + this.owner.originX - this.owner.handWidth / 2;
            this.y = MathUtil.toPixel(this.owner.aim.second) + this.owner.originY - this.owner.handHeight / 2;
        }
        else if (this.attached == 0 && this.overlapsHand()) {
            this.attached = 1;
            this.owner.hookState = 1;
            this.owner.retractSpeed -= this.stoneIndex;
            this.owner.caught = this;
            this.owner.hand.setAnimation(1);
        }
    }

    private boolean overlapsHand() {
        if (this.attached == 0 && this.owner.ready) {
            final int handX = MathUtil.toPixel(this.owner.aim.first) + this.owner.originX - this.owner.handWidth / 2;
            final int handY = MathUtil.toPixel(this.owner.aim.second) + this.owner.originY - this.owner.handHeight / 2;
            // The comparisons are strict, so rectangles that only share an edge do not count as a
            // catch.
            if (handX + this.owner.handWidth > this.x && handX < this.x + this.width && handY + this.owner.handHeight > this.y && handY < this.y + this.height) {
                this.owner.ready = false;
                return true;
            }
        }
        return false;
    }
}
