/*
 * A pillar of stacked wall tiles, hanging from the top wall or standing on the bottom wall. It
 * scrolls left with the owner's scrollSpeed and removes a life on contact. It reads the wall and
 * panda sizes from its owner, so loadLevel must have run before one is built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
Whenever the player collides with this object he has lost a life, and if is his last life, then he has lost. 
*/
public final class Obstacle
{
    /** Pillar hanging from the top wall. */
    static final byte TYPE_TOP    = 0;

    /** Pillar standing on the bottom wall. */
    static final byte TYPE_BOTTOM = 1;

    /**
     * Screen this obstacle belongs to
    */
    public FlyPandaCanvas owner;

    /**
     * x is the left edge, y the top of the first segment, count the number of segments, spacing
     * the step between them, and totalHeight their span; index is the owner's slot.
     */
    public int x, y, count, spacing, totalHeight, index;
    public byte kind;
    public int maxCount;

    public Obstacle(FlyPandaCanvas owner, FlyPandaCanvas screen, int i, byte top, int x) 
    {
        this.owner = screen;
        this.kind = top;
        // A step 2 pixels less than a tile height makes the segments overlap.
        this.spacing = this.owner.wallHeight - 2;
        // Pillars reach at most two thirds of the gap between walls. For example, wallHeight 20
        // gives 190 * 2 / 3 = 126, and 126 / 18 = 7.
        this.maxCount =
                (FlyPandaCanvas.FIELD_HEIGHT - this.owner.wallHeight * 2) * 2/3/this.spacing;
        
        randomize();
        
        this.index = i;
        this.x = x;
    }

    private void randomize() 
    {
        // pillar count   
        this.count = 
                Math.abs(owner.random.nextInt() % this.maxCount) + 1;

        // count lies between 1 and maxCount; maxCount must not be 0.
        this.totalHeight = count * spacing;

        // A top pillar starts 3 pixels inside the top wall. A bottom pillar ends 1 pixel into the
        // bottom wall: for example, count 3 gives y = 268 - 54 - 20 + 1 = 195.
        if (this.kind == TYPE_TOP) 
            this.y = FlyPandaCanvas.FIELD_TOP + owner.wallHeight - 2 - 1;
        else 
            this.y = FlyPandaCanvas.FIELD_BOTTOM - this.totalHeight - owner.wallHeight + 1;
    }

    public final void update() 
    {
        // Moves left and tests for a hit until it is offscreenLimit past SCREEN_LEFT, then frees
        // its slot.
        if (this.x > FlyPandaCanvas.SCREEN_LEFT - owner.offscreenLimit) 
        {
            this.x -= owner.scrollSpeed;
            if (collidesWithPanda()) 
            {   
                // Setting invincible makes later collision tests fail until the owner's cooldown
                // ends, so one contact costs one life.
                owner.invincible = true;
                owner.lives--;
                return;
            }
        } 
        else
            remove();
    }

    
    public final void draw(Graphics g) 
    {
        if (owner.wallImage != null) 
        {
            // Both kinds draw one clipped tile per segment. Bottom pillars use the left half of
            // the sheet, and top pillars the right half through the wallWidth shift.
            if (this.kind == TYPE_BOTTOM) 
            {
                for (int i = this.count - 1; i >= 0; i--) 
                {
                    g.setClip(
                            GameCanvas.add(x, 0), 
                            GameCanvas.add(this.y + i * this.spacing, 0), 
                            owner.wallImage.getWidth() / 2,  
                            owner.wallImage.getHeight()
                            );

                    g.drawImage(
                            owner.wallImage, 
                            GameCanvas.add(x, 0), 
                            GameCanvas.add(this.y + i * this.spacing, 0), 0);
                }
                return;
            } 

            for (int i = 0; i < count; i++) 
            {
                g.setClip(
                        GameCanvas.add(x, 0), 
                        GameCanvas.add(this.y + i * this.spacing, 0), 
                        owner.wallImage.getWidth() / 2,  
                        owner.wallImage.getHeight()
                        );

                g.drawImage(
                        owner.wallImage, 
                        GameCanvas.add(x - owner.wallWidth, 0), 
                                GameCanvas.add(this.y + i * this.spacing, 0), 0);
            }
        }
    }



    private void remove() 
    {
        owner.removeObstacle(index); 
    }

    /**
     * Tests box overlap with strict comparisons, so edges that only touch do not count. The width
     * is offscreenLimit and the height is totalHeight.
     */
    private boolean collidesWithPanda()
    {
        if (!owner.invincible 
                && owner.pandaX + owner.pandaWidth > x 
                && owner.pandaX < x + owner.offscreenLimit 
                && owner.pandaY + owner.pandaHeight > y 
                && owner.pandaY < y + totalHeight) 
        {
            return true;
        }

        return false;
    }
    
}
