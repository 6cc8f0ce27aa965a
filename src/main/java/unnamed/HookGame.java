package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for the hook minigame. The arm swings, and fire casts it. A stone the hand touches is
 * reeled in, and its value is added to collected. The round ends when collected reaches goal or
 * the timer runs out.
 */
public final class HookGame extends BaseScreen {
    public int power;
    public int dirX;
    public int dirY;
    public Aim aim;
    public int originX;
    public int originY;
    public int baseAngle;
    public Image[] stoneImages;
    public Animation hand;
    public int reach;
    public byte mode;
    public byte hookState;
    public int retractSpeed;
    public boolean rising;
    public int handWidth;
    public int handHeight;
    public Stone[] stones;
    public boolean ready;
    public Stone caught;
    public int collected;
    public int goal;
    public Image handBase;
    public int roundLength;
    public Image[] extraImages;

    /**
     * power starts at the low end of the 20..160 swing. retractSpeed 4 is the empty reel-in rate,
     * and a catch lowers it.
     */
    public HookGame(final GameMidlet parent) {
        super(parent);
        this.power = 20;
        this.originX = 88;
        this.originY = 27;
        this.baseAngle = 20;
        this.retractSpeed = 4;
    }

    public final void paint(final Graphics g) {
        PandaCanvas.fillScreen(g, 0);
        switch (super.state) {
            case 0: {
                switch (super.introPhase) {
                    case 0:
                    case 1: {
                        this.drawBackground(g);
                        PandaCanvas.drawBackdrop(g, 0, 0);
                        this.drawMessageBox(g, PandaCanvas.strings[125], 29, 55, 117, 110);
                        break;
                    }
                }
                return;
            }
            case 1: {
                switch (super.playPhase) {
                    case 0: {
                        this.drawBackground(g);
                        g.setColor(16711680);
                        if (this.handBase != null) {
                            // Centred on the 176-pixel screen width with (176 - width) / 2.
                            g.drawImage(this.handBase, (176 - this.handBase.getWidth()) / 2, PandaCanvas.add(27, 0), 0);
                        }
                        this.drawHooks(g);
                        if (this.aim != null) {
                            // The line end is recomputed from reach every frame, so the line and
                            // hand follow the hook as it extends and retracts.
                            this.aim.setAngle(Geometry.toAngleIndex(this.baseAngle + this.reach));
                            final int n = PandaCanvas.add(Geometry.toPixel(this.aim.x) + this.originX, 0);
                            final int n2 = PandaCanvas.add(Geometry.toPixel(this.aim.y) + this.originY, 0);
                            g.drawLine(this.originX, this.originY, n, n2);
                            if (this.hand != null) {
                                this.hand.draw(g, n - this.handWidth / 2, n2 - this.handHeight / 2);
                            }
                            // Stone capture and carrying run here, in paint, not in update. A
                            // stone is caught or moved only when a play frame is drawn.
                            this.updateHooks();
                        }
                        int n3 = 88;
                        if (Hud.icon != null) {
                            n3 = 88 + Hud.icon.getWidth();
                        }
                        // Centres the bar and timer. With no icon n3 is 88, which gives n4 = 44.
                        final int n4 = 0 + (176 - n3) / 2;
                        this.drawProgressBar(g, n4, 200, n3, 11);
                        super.timer.draw(g, n4, 8, n3, 11, true);
                        break;
                    }
                    case 1: {
                        if (super.backdrop != null) {
                            super.backdrop.draw(g, PandaCanvas.add(0, 0), PandaCanvas.add(0, 0));
                        }
                        g.setColor(16711680);
                        if (this.handBase != null) {
                            g.drawImage(this.handBase, (176 - this.handBase.getWidth()) / 2, PandaCanvas.add(27, 0), 0);
                        }
                        this.drawHooks(g);
                        if (this.aim != null) {
                            this.aim.setAngle(Geometry.toAngleIndex(this.baseAngle + this.reach));
                            final int n5 = PandaCanvas.add(Geometry.toPixel(this.aim.x) + this.originX, 0);
                            final int n6 = PandaCanvas.add(Geometry.toPixel(this.aim.y) + this.originY, 0);
                            g.drawLine(this.originX, this.originY, n5, n6);
                            if (this.hand != null) {
                                this.hand.draw(g, n5 - this.handWidth / 2, n6 - this.handHeight / 2);
                            }
                        }
                        if (super.overlay != null) {
                            g.drawImage(super.overlay, PandaCanvas.add(0, 0), PandaCanvas.add(0, 0), 0);
                        }
                        // This phase paints a single frame, then returns to normal play and passes
                        // roundLength on.
                        super.playPhase = 0;
                        super.requestState(this.roundLength);
                        return;
                    }
                }
                return;
            }
            case 2: {
                switch (super.resultPhase) {
                    case 0: {
                        this.drawBackground(g);
                        g.setColor(16711680);
                        PandaCanvas.clipFullScreen(g);
                        if (this.handBase != null) {
                            g.drawImage(this.handBase, (176 - this.handBase.getWidth()) / 2, PandaCanvas.add(27, 0), 0);
                        }
                        this.drawHooks(g);
                        PandaCanvas.drawBackdrop(g, 0, 0);
                        if (super.won) {
                            this.drawMessageBox(g, PandaCanvas.strings[117], 29, 73, 117, 73);
                            return;
                        }
                        this.drawMessageBox(g, PandaCanvas.strings[116], 29, 73, 117, 73);
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    public final void update() {
        switch (super.state) {
            case 0: {
                if (super.introPhase == 1) {
                    super.introPhase = 0;
                    return;
                }
                break;
            }
            case 1: {
                if (super.playPhase == 0) {
                    switch (this.mode) {
                        case 0: {
                            // Swing the aim back and forth between 20 and 160
                            if (this.rising) {
                                if (this.power < 160) {
                                    ++this.power;
                                }
                                else {
                                    this.rising = false;
                                }
                            }
                            else if (this.power > 20) {
                                --this.power;
                            }
                            else {
                                this.rising = true;
                            }
                            this.dirX = Geometry.cosOf(this.power);
                            this.dirY = Geometry.sinOf(this.power);
                            this.aim = new Aim(this.dirX, this.dirY);
                            break;
                        }
                        case 1: {
                            switch (this.hookState) {
                                case 0: {
                                    // Extend until the hand leaves the playfield
                                    this.reach += 3;
                                    // Hook end in pixels. 176 is the screen width, and 165 is the
                                    // lowest row the hook may reach.
                                    final int n = Geometry.toPixel(this.aim.x) + this.originX;
                                    final int n2 = Geometry.toPixel(this.aim.y) + this.originY;
                                    if (n < 0 || n > 176 || n2 > 165) {
                                        this.hookState = 1;
                                    }
                                    this.aim.step();
                                    break;
                                }
                                case 1: {
                                    if (this.reach > 0) {
                                        // retractSpeed is 4 when empty and 4 minus stoneIndex when
                                        // loaded, so 1 to 4 per tick. reach is clamped to 0 below
                                        // to stop it overshooting.
                                        this.reach -= this.retractSpeed;
                                    }
                                    if (this.reach <= 0) {
                                        this.reach = 0;
                                        this.hand.setSequence(0);
                                        this.mode = 0;
                                        // Re-arms capture. overlapsHand cleared ready, so a single
                                        // cast catches at most one stone.
                                        this.ready = true;
                                        if (this.caught != null) {
                                            // Clamped so the progress bar fill never exceeds its
                                            // frame.
                                            this.collected += this.caught.spacing;
                                            if (this.collected > this.goal) {
                                                this.collected = this.goal;
                                            }
                                            // caught.index equals its slot because createHooks
                                            // numbers stones in array order. Nulling the slot
                                            // removes the stone from drawing and capture.
                                            this.stones[this.caught.index] = null;
                                            this.caught = null;
                                            this.retractSpeed = 4;
                                        }
                                    }
                                    this.aim.step();
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // The goal is tested before the timer, so reaching it on the last tick still
                    // wins.
                    if (this.isGoalReached()) {
                        super.endRound(true);
                        return;
                    }
                    if (super.timer.isExpired()) {
                        super.endRound(false);
                    }
                }
                break;
            }
        }
    }

    public final void handleFire() {
        switch (super.state) {
            case 0: {
                if (super.introPhase == 0) {
                    if (Input.isPressed(1048576)) {
                        super.changeState((byte)1);
                        return;
                    }
                    super.handleTap();
                    return;
                }
                break;
            }
            case 1: {
                // A cast starts only while the arm is swinging. Presses during a cast are ignored.
                if (super.playPhase == 0 && this.mode == 0 && Input.isPressed(1048576)) {
                    this.mode = 1;
                    this.hookState = 0;
                    return;
                }
                break;
            }
            case 2: {
                if (Input.isPressed(1048576) && super.resultPhase == 0) {
                    super.performAction();
                    if (super.won) {
                        if (!super.midlet.levelData.rule.bonus) {
                            super.midlet.score += 25;
                        }
                        else {
                            super.midlet.score += 200;
                        }
                        super.midlet.refreshScore();
                        // The reward scales with the share of the timer used, has a floor of 50,
                        // and is doubled for stage type 2. For example, elapsed 330 of 1100 gives
                        // 300, or 600 on type 2.
                        int reward = 1000 * super.timer.elapsed / super.timer.limit;
                        if (reward < 50) {
                            reward = 50;
                        }
                        if (super.levelType == 2) {
                            reward *= 2;
                        }
                        super.midlet.addReward(reward);
                    }
                }
                break;
            }
        }
    }

    public final void loadLevel(final int stage) {
        // setStage must run first, because goal decides how many stones createHooks makes.
        this.setStage(stage);
        this.stoneImages = new Image[4];
        try {
            // The images must be loaded before createHooks, because Stone.place reads their sizes.
            for (int i = 0; i < 4; ++i) {
                this.stoneImages[i] = Image.createImage("/res/pmStone" + i + ".png");
            }
            this.hand = new Animation("/res/pmHand.dat", "/res/pmHand.png");
            this.handBase = Image.createImage("/res/pmHandBase.png");
        }
        catch (IOException ex) {}
        // The hand size is used to centre the hand on the line end and for the overlap tests.
        this.handWidth = PandaCanvas.spriteWidth(this.hand);
        this.handHeight = PandaCanvas.spriteHeight(this.hand);
        this.ready = true;
        this.createHooks();
        super.setPhase(0);
    }

    /**
     * Stone values are multiples of 25, so with goal 500 (threshold 666) the total ends between
     * 675 and 750. With goal 700 (threshold 933) it ends between 950 and 1025. More value is
     * always on the field than the goal needs.
     */
    private void createHooks() {
        int n = 0;
        final Vector vector = new Vector();
        int index = 0;
        // Place stones until their total value is 4/3 of the goal
        while (n < this.goal * 4 / 3) {
            final Stone stone = new Stone(this, index++);
            stone.place();
            n += stone.spacing;
            vector.addElement(stone);
        }
        this.stones = new Stone[vector.size()];
        for (int i = 0; i < this.stones.length; ++i) {
            this.stones[i] = (Stone)vector.elementAt(i);
        }
    }

    private void updateHooks() {
        for (int i = 0; i < this.stones.length; ++i) {
            if (this.stones[i] != null) {
                this.stones[i].attachToHand();
            }
        }
    }

    private void drawHooks(final Graphics graphics) {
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
     * Drops the image references and then requests a collection, so the memory can be reclaimed.
     */
    public final void release() {
        if (this.stoneImages != null) {
            for (int i = 0; i < 4; ++i) {
                this.stoneImages[i] = null;
            }
        }
        this.hand = null;
        super.overlay = null;
        this.handBase = null;
        if (this.extraImages != null) {
            for (int j = 0; j < this.extraImages.length; ++j) {
                this.extraImages[j] = null;
            }
        }
        this.extraImages = null;
        PandaCanvas.runGc();
    }

    /**
     * Sets goal and roundLength for stage types 1 and 2. Any other type leaves both unchanged.
     */
    private void setStage(final int type) {
        super.levelType = type;
        switch (super.levelType) {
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

    private void drawProgressBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        PandaCanvas.clipFullScreen(graphics);
        final int n5 = PandaCanvas.add(n, 0);
        final int n6 = PandaCanvas.add(n2, 0);
        graphics.setColor(16447240);
        graphics.fillRect(n5, n6, n3, n4);
        graphics.setColor(16711680);
        // The fill width is the inner width times collected/goal. For example, 84 inner pixels at
        // 250 of 500 gives 42.
        graphics.fillRect(n5 + 2, n6 + 2, (n3 - 4) * this.collected / this.goal, n4 - 4);
    }
}
