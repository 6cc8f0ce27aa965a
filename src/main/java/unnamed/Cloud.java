/*
 * Moves and draws one drifting cloud sprite. spawn puts it at the top with x between 117 and 174
 * and picks a random velocity. Each draw call moves it first and then paints it, and the cloud
 * flags itself inactive once it drifts out of bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cloud {
    public int posX;
    public int posY;
    public Image sprite;
    public byte direction;
    public int dx;
    public int dy;
    public boolean active;
    public int timer;
    public PetGameCanvas game;

    public Cloud(final PetGameCanvas game) {
        this.game = game;
        this.direction = 1;
    }

    public final void spawn(final int index) {
        this.posY = 0;
        this.posX = 117 + Math.abs(PetGameCanvas.random.nextInt() % 58);
        this.active = true;
        if (this.game.cloudImages != null) {
            this.sprite = this.game.cloudImages[index];
        }
        this.randomizeVelocity();
    }

    public final void draw(final Graphics graphics) {
        this.move();
        if (this.sprite != null) {
            graphics.drawImage(this.sprite, PetGameCanvas.add(this.posX, 0), PetGameCanvas.add(this.posY, 0), 0);
        }
    }

    private void move() {
        // dy is 0..3 here, so the cloud sinks 4 to 1 pixels per move.
        this.posY = this.posY + 4 - this.dy;
        this.posX += this.dx;
        if (this.posX > 240 || this.posY > 298 || this.posX < 0) {
            this.active = false;
        }
        // The velocity is re-rolled on every 41st move: timer climbs from 0 to 40, and the call
        // that finds 40 resets it.
        if (this.timer < 40) {
            ++this.timer;
            return;
        }
        this.timer = 0;
        this.randomizeVelocity();
    }

    private void randomizeVelocity() {
        this.dx = Math.abs(PetGameCanvas.random.nextInt() % 3) + 1;
        // direction is 1 from the constructor, so dx stays 1..3 to the right unless direction is
        // set to 0.
        if (this.direction == 0) {
            this.dx = -this.dx;
        }
        this.dy = Math.abs(PetGameCanvas.random.nextInt() % 4);
        if (this.dy == 4) {
            if (Math.abs(PetGameCanvas.random.nextInt() % 2) == 0) {
                ++this.dy;
                return;
            }
            --this.dy;
        }
    }
}
