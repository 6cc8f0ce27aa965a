/*
 * Runs a catching mini-game in which the pet stands at the bottom in one of five 48-pixel lanes
 * while bamboo pieces fall from the top. select loads images, sets the level and centres the pet
 * before play; update spawns bamboo every frameDelay ticks and ticks the countdown, handleInput
 * moves the pet, and render draws the scene, where each bamboo's paint also moves it and checks
 * for a catch. Catching a kind 0 piece adds 40 to the timer and a kind 1 piece takes 40 away;
 * bringing the timer up to its total calls begin(true), while running it down to zero calls
 * begin(false). state picks intro, play or result, and sideState 1 marks the first play frame.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen
{
    public int petWidth;
    public int petHeight;
    public int bambooWidth;
    public int bambooHeight;
    public Image bambooTop;
    public Image bambooBottom;
    public Image petImage;
    /**
     * Fixed 50 slots where a null slot is free; bambooCount tracks how many are filled.
     */
    public Bamboo[] bamboos;
    /**
     * Pixel width of each of the five lanes, set to 48 in select, so the lanes span 240 pixels.
     */
    public int laneWidth;
    /**
     * frameDelay and gapChance come from setLevel and drive how often and which kind spawnBamboo
     * creates.
     */
    public int frameDelay;
    public int gapChance;
    public int speed;
    public int bambooCount;
    public int tickCounter;
    /**
     * Lane the pet stands in, from 0 to 4; select puts it in the middle lane 2.
     */
    public int laneIndex;
    
    public GameScreen(final GameState gameState) {
        super(gameState);
    }
    
    public final void update() {
        switch (this.state) {
            // readyFlag 1 is cleared to 0 here, the value handleInput needs before it reacts to
            // the start key.
            case 0: {
                if (this.readyFlag == 1) {
                    this.readyFlag = 0;
                    break;
                }
                break;
            }
            case 1: {
                if (this.sideState == 0) {
                    // tickCounter is reset after each spawn, so with frameDelay 10 a bamboo
                    // appears on every 10th update.
                    ++this.tickCounter;
                    if (this.tickCounter % this.frameDelay == 0) {
                        this.spawnBamboo();
                        this.tickCounter = 0;
                    }
                    // tick reports true once remaining reaches zero, which ends the round through
                    // begin(false).
                    if (this.timer != null && this.timer.tick()) {
                        this.begin(false);
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    public final void render(final Graphics graphics) {
        PetCanvas.setClipTo(graphics, 0);
        switch (this.state) {
            case 1: {
                switch (this.sideState) {
                    // First play frame: draws the scene without bamboo, switches sideState to
                    // running and prepares the timer.
                    case 1: {
                        this.drawBackdrop(graphics);
                        this.drawPet(graphics);
                        this.sideState = 0;
                        this.tickTimer(2000);
                        // Unary minus binds before the shift, so remaining drops by half of total
                        // rounded up; if remaining equals a total of 2000 it becomes 1000.
                        this.timer.addTime(-this.timer.total >> 1);
                        break;
                    }
                    case 0: {
                        this.drawBackdrop(graphics);
                        this.drawPet(graphics);
                        this.drawBamboos(graphics);
                        int barWidth = 120;
                        if (CountdownTimer.clockIcon != null) {
                            barWidth += CountdownTimer.clockIcon.getWidth();
                        }
                        // The bar is 120 pixels plus the icon width, centred on a 240-pixel width;
                        // a 16-pixel icon gives a width of 136 and x = 52.
                        this.timer.drawBar(graphics, (240 - barWidth) / 2, 12, barWidth, 16, true);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.waitFlag) {
                    case 0: {
                        this.drawBackdrop(graphics);
                        this.drawPet(graphics);
                        PetCanvas.clearClip(graphics);
                        if (this.fromMenu) {
                            this.drawTextPanel(graphics, PetCanvas.langStrings[117], 40, 107, 160, 106);
                            break;
                        }
                        this.drawTextPanel(graphics, PetCanvas.langStrings[116], 40, 107, 160, 106);
                        break;
                    }
                }
                break;
            }
            case 0: {
                switch (this.readyFlag) {
                    case 0:
                    case 1: {
                        this.drawBackdrop(graphics);
                        this.drawTextPanel(graphics, PetCanvas.langStrings[123], 40, 107, 160, 106);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Drops the images and the bamboo array, so select must run again before play, since render
     * and spawning read them.
     */
    public final void release() {
        this.image = null;
        this.bambooTop = null;
        this.bambooBottom = null;
        this.petImage = null;
        this.bamboos = null;
    }
    
    public final void handleInput() {
        switch (this.state) {
            case 0: {
                if (this.readyFlag == 0) {
                    // In the intro the 1048576 key starts play; otherwise skipText runs on each
                    // call.
                    if (KeyInput.isPressed(1048576)) {
                        this.setState((byte)1);
                        break;
                    }
                    this.skipText();
                    break;
                }
                break;
            }
            case 1: {
                if (this.sideState == 0) {
                    // Lane moves wrap around: key 8 from lane 4 goes to 0, and key 4 from lane 0
                    // goes to 4.
                    if (KeyInput.isPressed(8)) {
                        if (this.laneIndex < 4) {
                            ++this.laneIndex;
                            break;
                        }
                        this.laneIndex = 0;
                        break;
                    }
                    else if (KeyInput.isPressed(4)) {
                        if (this.laneIndex > 0) {
                            --this.laneIndex;
                            break;
                        }
                        this.laneIndex = 4;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                // The result screen reacts only while waitFlag is 0, and finish runs before any
                // reward is given.
                if (KeyInput.isPressed(1048576) && this.waitFlag == 0) {
                    this.finish();
                    if (this.fromMenu) {
                        // Rewards apply only when fromMenu is set: 200 points while the clock is
                        // boosted, otherwise 25, then after refreshStats a bonus of 1000 for level
                        // 1 or 2000 for level 2.
                        if (!this.owner.canvas.clock.boosted) {
                            final GameState owner = this.owner;
                            owner.points += 25;
                        }
                        else {
                            final GameState owner2 = this.owner;
                            owner2.points += 200;
                        }
                        this.owner.refreshStats();
                        if (this.selectedIndex == 1) {
                            this.owner.awardBonus(1000);
                            break;
                        }
                        if (this.selectedIndex == 2) {
                            this.owner.awardBonus(2000);
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * True when remaining has climbed back to total or beyond, which catches that add time can
     * bring about.
     */
    public final boolean isTimeUp() {
        return this.timer.remaining >= this.timer.total;
    }
    
    public final void select(final int level) {
        // Everything a round needs is rebuilt here: 50 empty slots, the pet in the middle lane,
        // level settings and images.
        this.bamboos = new Bamboo[50];
        this.laneIndex = 2;
        this.setLevel(level);
        try {
            this.bambooTop = Image.createImage("/res/cbBamboo0.png");
            this.bambooBottom = Image.createImage("/res/cbBamboo1.png");
            this.petImage = Image.createImage("/res/cbPet.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Sizes come from the top bamboo image and are used for both kinds in placement, falling
        // and collision.
        this.bambooWidth = this.bambooTop.getWidth();
        this.bambooHeight = this.bambooTop.getHeight();
        this.petWidth = this.petImage.getWidth();
        this.petHeight = this.petImage.getHeight();
        this.laneWidth = 48;
        this.startTimer(0);
    }
    
    /**
     * Only 1 and 2 assign the spawn settings; any other value keeps the previous frameDelay, speed
     * and gapChance.
     */
    private void setLevel(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
        switch (this.selectedIndex) {
            case 1: {
                this.frameDelay = 10;
                this.speed = 5;
                this.gapChance = 40;
                break;
            }
            case 2: {
                this.frameDelay = 7;
                this.speed = 6;
                this.gapChance = 50;
                break;
            }
        }
    }
    
    private void drawPet(final Graphics graphics) {
        if (this.petImage != null) {
            // Centres the pet in its lane with its bottom at y = 280; lane 2 with a 32-pixel pet
            // gives x = 96 + 8 = 104.
            graphics.drawImage(this.petImage, 0 + this.laneWidth * this.laneIndex + (this.laneWidth - this.petWidth) / 2, 280 - this.petHeight, 0);
        }
    }
    
    /**
     * Painting also moves each piece and may remove it; each slot is rechecked for null as the
     * loop reaches it.
     */
    private void drawBamboos(final Graphics graphics) {
        for (int i = 0; i < this.bamboos.length; ++i) {
            if (this.bamboos[i] != null) {
                this.bamboos[i].paint(graphics);
            }
        }
    }
    
    public final void removeBamboo(final int index) {
        this.bamboos[index] = null;
        --this.bambooCount;
    }
    
    private void spawnBamboo() {
        // Takes the first free slot and stops; with all 50 slots in use nothing spawns.
        if (this.bambooCount < 50) {
            for (int i = 0; i < this.bamboos.length; ++i) {
                if (this.bamboos[i] == null) {
                    this.bamboos[i] = new Bamboo(i);
                    // The lane is 0 to 4 from the absolute value of nextInt % 5, and the piece is
                    // centred in that lane the same way as the pet.
                    final int lane = Math.abs(this.random.nextInt() % 5);
                    int kind = 0;
                    // A roll from 0 to 99 above gapChance gives kind 0, else kind 1; with
                    // gapChance 40, 41 of the 100 rolls give kind 1.
                    if (Math.abs(this.random.nextInt() % 100) > this.gapChance) {
                        kind = 0;
                    }
                    else {
                        kind = 1;
                    }
                    this.bamboos[i].setPosition(PetCanvas.addOffsets(0 + this.laneWidth * lane + (this.laneWidth - this.bambooWidth) / 2, 0), PetCanvas.addOffsets(40, 0), (byte)kind);
                    ++this.bambooCount;
                    return;
                }
            }
        }
    }
    
    /**
     * Falling piece: index is its slot, lane holds the kind passed by spawnBamboo (0 adds time
     * when caught, 1 removes it), and speed is copied from the level when placed.
     */
    public class Bamboo
    {
        public int x;
        public int y;
        public int speed;
        public int sway;
        public int index;
        public byte lane;
        public boolean swayRight;
    
        
        public Bamboo(final int index) {
            this.index = index;
        }
        
        public final void setPosition(final int x, final int y, final byte lane) {
            this.x = x;
            this.y = y;
            this.lane = lane;
            this.speed = GameScreen.this.speed;
        }
        
        public final void paint(final Graphics graphics) {
            // Moves before drawing, so a piece removed in move still draws once at its final
            // position.
            this.move();
            if (GameScreen.this.bambooTop != null && GameScreen.this.bambooBottom != null) {
                switch (this.lane) {
                    case 0: {
                        graphics.drawImage(GameScreen.this.bambooTop, this.x + this.sway, this.y, 0);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(GameScreen.this.bambooBottom, this.x + this.sway, this.y, 0);
                        break;
                    }
                }
            }
        }
        
        private void move() {
            // Falls by speed until its bottom reaches 280, then is clamped there and removed, so
            // no catch is checked on that frame.
            if (this.y + GameScreen.this.bambooHeight < PetCanvas.addOffsets(280, 0)) {
                this.y += this.speed;
            }
            else {
                this.y = PetCanvas.addOffsets(280, 0) - GameScreen.this.bambooHeight;
            }
            if (this.y + GameScreen.this.bambooHeight >= PetCanvas.addOffsets(280, 0)) {
                this.y = PetCanvas.addOffsets(280 - GameScreen.this.bambooHeight, 0);
                this.remove();
                return;
            }
            // Sway swings one pixel per frame between -5 and 5, starting from 0 toward -5 because
            // swayRight starts false.
            if (this.swayRight) {
                ++this.sway;
                if (this.sway >= 5) {
                    this.swayRight = false;
                }
            }
            else {
                --this.sway;
                if (this.sway <= -5) {
                    this.swayRight = true;
                }
            }
            // A catch removes the piece, shifts remaining by 40 either way, and calls begin(true)
            // once remaining reaches total.
            if (this.overlapsPet()) {
                this.remove();
                switch (this.lane) {
                    case 0: {
                        GameScreen.this.timer.addTime(40);
                        break;
                    }
                    case 1: {
                        GameScreen.this.timer.addTime(-40);
                        break;
                    }
                }
                if (GameScreen.this.isTimeUp()) {
                    GameScreen.this.begin(true);
                }
            }
        }
        
        private boolean overlapsPet() {
            // Axis-aligned overlap of the piece, ignoring sway, with the pet box, which covers the
            // pet's lane position horizontally and runs from 280 - petHeight to 280 vertically.
            if (this.x + GameScreen.this.bambooWidth > PetCanvas.addOffsets(0 + GameScreen.this.laneWidth * GameScreen.this.laneIndex + (GameScreen.this.laneWidth - GameScreen.this.petWidth) / 2, 0) && this.x < PetCanvas.addOffsets(0 + GameScreen.this.laneWidth * GameScreen.this.laneIndex + (GameScreen.this.laneWidth - GameScreen.this.petWidth) / 2 + GameScreen.this.petWidth, 0) && this.y + GameScreen.this.bambooHeight > PetCanvas.addOffsets(280 - GameScreen.this.petHeight, 0) && this.y < PetCanvas.addOffsets(280 - GameScreen.this.petHeight + GameScreen.this.petHeight, 0)) {
                return true;
            }
            return false;
        }
        
        private void remove() {
            GameScreen.this.removeBamboo(this.index);
        }
    }
}
