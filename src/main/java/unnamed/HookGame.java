/*
 * Runs a timed grab game on the Screen state machine: state 0 shows intro text, state 1 is play,
 * and state 2 shows the result and pays out. In play, update swings the aim through angles
 * 20..160, a held key launches the hook, and reach then grows by 3 per update until the tip leaves
 * the field or a stone is caught, after which it shrinks back to 0 at retractSpeed. render scales
 * aim to the rope length baseLength + reach, draws it, and lets each Stone test for capture or
 * follow the hand. A finished retraction banks the caught stone's value; reaching goal wins and
 * the timer running out loses.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HookGame extends Screen {
    public int swingAngle;
    public int dirX;
    public int dirY;
    public Pair2 aim;
    public int originX;
    public int originY;
    public int baseLength;
    public Image[] stoneImages;
    public SpriteAnimation hand;
    /**
     * Extension added to baseLength to give the rope length; 0 while swinging, and update clamps
     * it so it never stays below 0.
     */
    public int reach;
    /**
     * 0 while the aim swings and 1 while the hook is out; handleInput sets 1 and a finished
     * retraction sets 0 again.
     */
    public byte mode;
    /**
     * Within mode 1, 0 extends and 1 retracts; Stone.attachToHand also sets 1 on a catch, so
     * reeling starts at once.
     */
    public byte hookState;
    /**
     * Reach removed per retracting update: 4 when empty, otherwise 4 minus the caught stone's
     * stoneIndex, so a stone of index 3 reels in at 1.
     */
    public int retractSpeed;
    public boolean rising;
    public int handWidth;
    public int handHeight;
    public Stone[] stones;
    /**
     * Cleared on a catch and set again when the hook is fully back, so one throw takes at most one
     * stone.
     */
    public boolean ready;
    /**
     * The stone on the hook; it is banked and its slot is emptied when reach returns to 0.
     */
    public Stone caught;
    /**
     * Banked stone value, capped at goal by update.
     */
    public int collected;
    public int goal;
    public Image handBase;
    /**
     * Round length passed to advanceTimer when play begins; set by setStage.
     */
    public int roundLength;
    public Image[] extraImages;

    /**
     * swingAngle starts at the low end of the 20..160 swing. retractSpeed 4 is the empty reel-in rate,
     * and a catch lowers it.
     */
    public HookGame(final Pet parent) {
        // originX 88 puts the rope pivot at the middle of the 176-pixel field, and originY 37 is
        // the row handBase is drawn on.
        super(parent);
        this.swingAngle = 20;
        this.originX = 88;
        this.originY = 37;
        this.baseLength = 20;
        this.retractSpeed = 4;
    }

    /**
     * Clears the screen, then draws by state; on play page 0 it also runs the stone capture and
     * carry step, so that step follows render calls rather than update calls.
     */
    public final void render(final Graphics g) {
        PetGameCanvas.fillScreen(g, 0);
        switch (super.state) {
            case 0: {
                switch (super.introFlag) {
                    case 0:
                    case 1: {
                        this.drawHeaderFooter(g);
                        this.drawTextBox(g, PetGameCanvas.strings[125], 29, 55, 117, 110);
                        break;
                    }
                }
                return;
            }
            case 1: {
                switch (super.pageFlag) {
                    case 0: {
                        this.drawHeaderFooter(g);
                        g.setColor(16711680);
                        if (this.handBase != null) {
                            // Centred on the 176-pixel field width with (176 - width) / 2.
                            g.drawImage(this.handBase, (176 - this.handBase.getWidth()) / 2, PetGameCanvas.add(37, 0), 0);
                        }
                        this.drawStones(g);
                        if (this.aim != null) {
                            // aim is scaled in place to the rope length, and the tip drawn here is
                            // the position Stone and update read next.
                            this.aim.scale(MathUtil.toFixed(this.baseLength + this.reach));
                            final int handX = PetGameCanvas.add(MathUtil.toPixel(this.aim.first) + this.originX, 0);
                            final int handY = PetGameCanvas.add(MathUtil.toPixel(this.aim.second) + this.originY, 0);
                            g.drawLine(this.originX, this.originY, handX, handY);
                            if (this.hand != null) {
                                this.hand.playFrame(g, handX - this.handWidth / 2, handY - this.handHeight / 2);
                            }
                            // Runs after the hand is placed, so captures use this frame's hand;
                            // drawStones ran earlier, so a carried stone is painted one frame
                            // behind.
                            this.updateStones();
                        }
                        int barWidth = 88;
                        if (CountdownTimer.clockIcon != null) {
                            barWidth = 88 + CountdownTimer.clockIcon.getWidth();
                        }
                        // Centres the bar on the 176-pixel field and the timer in the 240-pixel
                        // header. With no icon barWidth is 88, which gives barX = 44.
                        final int barX = 0 + (176 - barWidth) / 2;
                        this.drawProgressBar(g, barX, 200, barWidth, 11);
                        super.timer.drawBar(g, (240 - barWidth) / 2, 11, barWidth, 14, true);
                        break;
                    }
                    // One-frame setup page: draws the field with background over it, then switches
                    // to page 0 and starts the round timer with roundLength.
                    case 1: {
                        this.drawHeaderFooter(g);
                        g.setColor(16711680);
                        if (this.handBase != null) {
                            g.drawImage(this.handBase, (176 - this.handBase.getWidth()) / 2, PetGameCanvas.add(37, 0), 0);
                        }
                        this.drawStones(g);
                        if (this.aim != null) {
                            this.aim.scale(MathUtil.toFixed(this.baseLength + this.reach));
                            final int handX = PetGameCanvas.add(MathUtil.toPixel(this.aim.first) + this.originX, 0);
                            final int handY = PetGameCanvas.add(MathUtil.toPixel(this.aim.second) + this.originY, 0);
                            g.drawLine(this.originX, this.originY, handX, handY);
                            if (this.hand != null) {
                                this.hand.playFrame(g, handX - this.handWidth / 2, handY - this.handHeight / 2);
                            }
                        }
                        if (super.background != null) {
                            g.drawImage(super.background, PetGameCanvas.add(0, 0), PetGameCanvas.add(0, 0), 0);
                        }
                        super.pageFlag = 0;
                        super.advanceTimer(this.roundLength);
                        return;
                    }
                }
                return;
            }
            case 2: {
                switch (super.menuFlag) {
                    case 0: {
                        this.drawHeaderFooter(g);
                        g.setColor(16711680);
                        PetGameCanvas.resetClip(g);
                        if (this.handBase != null) {
                            g.drawImage(this.handBase, (176 - this.handBase.getWidth()) / 2, PetGameCanvas.add(37, 0), 0);
                        }
                        this.drawStones(g);
                        // strings[117] is shown for a win and strings[116] otherwise.
                        if (super.won) {
                            this.drawTextBox(g, PetGameCanvas.strings[117], 29, 73, 117, 73);
                            return;
                        }
                        this.drawTextBox(g, PetGameCanvas.strings[116], 29, 73, 117, 73);
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Advances one tick per state: clears introFlag, or in play moves the swing or the hook and
     * banks catches.
     */
    public final void update() {
        switch (super.state) {
            case 0: {
                if (super.introFlag == 1) {
                    super.introFlag = 0;
                    return;
                }
                break;
            }
            case 1: {
                if (super.pageFlag == 0) {
                    switch (this.mode) {
                        case 0: {
                            // Swing the aim back and forth between 20 and 160
                            if (this.rising) {
                                if (this.swingAngle < 160) {
                                    ++this.swingAngle;
                                }
                                else {
                                    this.rising = false;
                                }
                            }
                            else if (this.swingAngle > 20) {
                                --this.swingAngle;
                            }
                            else {
                                this.rising = true;
                            }
                            // A fresh direction pair replaces aim each update, so render's scaling
                            // never builds up while swinging.
                            this.dirX = MathUtil.cosOf(this.swingAngle);
                            this.dirY = MathUtil.sinOf(this.swingAngle);
                            this.aim = new Pair2(this.dirX, this.dirY);
                            break;
                        }
                        case 1: {
                            switch (this.hookState) {
                                case 0: {
                                    // Extend until the hand leaves the playfield
                                    this.reach += 3;
                                    // Hook end in pixels. 176 is the field width, and 165 is the
                                    // lowest row the hook may reach.
                                    final int tipX = MathUtil.toPixel(this.aim.first) + this.originX;
                                    final int tipY = MathUtil.toPixel(this.aim.second) + this.originY;
                                    // Past x 0..176 or row 165 the hook turns to retracting; a
                                    // stone catch can turn it sooner.
                                    if (tipX < 0 || tipX > 176 || tipY > 165) {
                                        this.hookState = 1;
                                    }
                                    // Normalizing after the tip is read lets render's next scale
                                    // start from the direction rather than compound on the last
                                    // length.
                                    this.aim.normalize();
                                    break;
                                }
                                case 1: {
                                    // Example: reach 30 at speed 4 goes 26, 22, ..., 2, -2, and
                                    // that eighth update clamps it to 0 and ends the throw.
                                    if (this.reach > 0) {
                                        this.reach -= this.retractSpeed;
                                    }
                                    if (this.reach <= 0) {
                                        this.reach = 0;
                                        // Back at the pivot: hand animation 0, swinging resumes
                                        // from the current angle, and ready allows the next catch.
                                        this.hand.setAnimation(0);
                                        this.mode = 0;
                                        this.ready = true;
                                        if (this.caught != null) {
                                            this.collected += this.caught.value;
                                            // The cap keeps collected within goal, which also
                                            // bounds the progress bar fill.
                                            if (this.collected > this.goal) {
                                                this.collected = this.goal;
                                            }
                                            // caught.index equals its slot because createStones
                                            // numbers stones in array order. Nulling the slot
                                            // removes the stone from drawing and capture.
                                            this.stones[this.caught.index] = null;
                                            this.caught = null;
                                            // Only a banked stone restores the empty reel speed,
                                            // since only a catch lowers it.
                                            this.retractSpeed = 4;
                                        }
                                    }
                                    this.aim.normalize();
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // Win is checked before the timer tick, so a stone banked on the last tick
                    // still wins.
                    if (this.isGoalReached()) {
                        super.restart(true);
                        return;
                    }
                    // A true tick ends the round as a loss through restart(false).
                    if (super.timer.tick()) {
                        super.restart(false);
                    }
                }
                break;
            }
        }
    }

    /**
     * Key 1048576 drives every state: it skips the intro, launches the hook while swinging, or
     * closes the result and pays out.
     */
    public final void handleInput() {
        switch (super.state) {
            case 0: {
                if (super.introFlag == 0) {
                    // Holding the key goes straight to play; any other input call goes to
                    // advanceText.
                    if (KeyInput.isHeld(1048576)) {
                        super.setState((byte)1);
                        return;
                    }
                    super.advanceText();
                    return;
                }
                break;
            }
            case 1: {
                // Launch needs page 0 and the swinging mode, so the key is ignored while a throw
                // is still out.
                if (super.pageFlag == 0 && this.mode == 0 && KeyInput.isHeld(1048576)) {
                    this.mode = 1;
                    this.hookState = 0;
                    return;
                }
                break;
            }
            case 2: {
                // finish and the payout run only when menuFlag is 0.
                if (KeyInput.isHeld(1048576) && super.menuFlag == 0) {
                    super.finish();
                    if (super.won) {
                        // Win coins are 200 with the world bonus enabled and 25 otherwise; a loss
                        // pays nothing.
                        if (!super.game.petCanvas.world.bonusEnabled) {
                            super.game.coins += 25;
                        }
                        else {
                            super.game.coins += 200;
                        }
                        super.game.updateScore();
                        // The reward scales with the share of the timer left, has a floor of 50,
                        // and is doubled for stage type 2. For example, remaining 330 of 1100 gives
                        // 300, or 600 on type 2.
                        int reward = 1000 * super.timer.remaining / super.timer.total;
                        if (reward < 50) {
                            reward = 50;
                        }
                        if (super.level == 2) {
                            reward *= 2;
                        }
                        super.game.addReward(reward);
                    }
                }
                break;
            }
        }
    }

    public final void init(final int stage) {
        // setStage must run first, because goal decides how many stones createStones makes.
        this.setStage(stage);
        this.stoneImages = new Image[4];
        try {
            // The images must be loaded before createStones, because Stone.place reads their sizes.
            for (int i = 0; i < this.stoneImages.length; ++i) {
                this.stoneImages[i] = Image.createImage("/res/pmStone" + i + ".png");
            }
            this.hand = new SpriteAnimation("/res/pmHand.dat", "/res/pmHand.png");
            this.handBase = Image.createImage("/res/pmHandBase.png");
        }
        catch (IOException ex) {}
        this.handWidth = PetGameCanvas.spriteWidth(this.hand);
        this.handHeight = PetGameCanvas.spriteHeight(this.hand);
        // ready starts true so the first throw can catch a stone.
        this.ready = true;
        this.createStones();
        super.startTimer(0);
    }

    /**
     * Example: goal 500 sets a target of 666, so stones worth 25..100 are added until their sum
     * reaches it; the last one can push the total as high as 765.
     */
    private void createStones() {
        int totalValue = 0;
        final Vector vector = new Vector();
        int index = 0;
        // Place stones until their total value is 4/3 of the goal
        while (totalValue < this.goal * 4 / 3) {
            final Stone stone = new Stone(this, index++);
            stone.place();
            totalValue += stone.value;
            vector.addElement(stone);
        }
        // Copying in order keeps each stone in the slot equal to its index, which update uses when
        // it empties a banked stone's slot.
        this.stones = new Stone[vector.size()];
        for (int i = 0; i < this.stones.length; ++i) {
            this.stones[i] = (Stone)vector.elementAt(i);
        }
    }

    /**
     * Slots are visited in array order and the first capture clears ready, so when several stones
     * overlap the hand only the lowest-index one is caught.
     */
    private void updateStones() {
        for (int i = 0; i < this.stones.length; ++i) {
            if (this.stones[i] != null) {
                this.stones[i].attachToHand();
            }
        }
    }

    /**
     * Null slots are stones already banked and are skipped.
     */
    private void drawStones(final Graphics graphics) {
        for (int i = 0; i < this.stones.length; ++i) {
            if (this.stones[i] != null) {
                this.stones[i].draw(graphics);
            }
        }
    }

    private boolean isGoalReached() {
        return this.collected >= this.goal;
    }

    /**
     * Drops every image reference this screen holds, including the inherited background, then
     * calls collectGarbage.
     */
    public final void release() {
        if (this.stoneImages != null) {
            for (int i = 0; i < this.stoneImages.length; ++i) {
                this.stoneImages[i] = null;
            }
        }
        this.hand = null;
        super.background = null;
        this.handBase = null;
        if (this.extraImages != null) {
            for (int j = 0; j < this.extraImages.length; ++j) {
                this.extraImages[j] = null;
            }
        }
        this.extraImages = null;
        PetGameCanvas.collectGarbage();
    }

    /**
     * Only types 1 and 2 set values: type 2 asks for 700 within roundLength 1300, and type 1 for
     * 500 within 1100.
     */
    private void setStage(final int type) {
        super.level = type;
        switch (super.level) {
            case 1: {
                this.goal = 500;
                this.roundLength = 1100;
                return;
            }
            case 2: {
                this.goal = 700;
                this.roundLength = 1300;
                break;
            }
        }
    }

    /**
     * Draws an outer box in color 16447240 with a red fill inset by 2; example: width 88,
     * collected 250, goal 500 gives a fill of 84 * 250 / 500 = 42.
     */
    private void drawProgressBar(final Graphics graphics, final int x, final int y, final int width, final int height) {
        PetGameCanvas.resetClip(graphics);
        final int left = PetGameCanvas.add(x, 0);
        final int top = PetGameCanvas.add(y, 0);
        graphics.setColor(16447240);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(16711680);
        graphics.fillRect(left + 2, top + 2, (width - 4) * this.collected / this.goal, height - 4);
    }
}
