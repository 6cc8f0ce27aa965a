/*
 * Runs a side-scrolling flying minigame: holding the key lifts the bird, releasing it lets the
 * bird sink, and columns spawned among the scrolling top and bottom walls cost a life on contact.
 * The inherited state, sideState, readyFlag and waitFlag select what render, update and
 * handleInput do. Inside play, subState runs 0, then 1, then 2: two timed message screens followed
 * by the game. select loads the images and lays out the geometry and must run before play; release
 * drops the images. During play, update moves obstacles, applies gravity and checks the timer and
 * lives, while drawWalls, called from render, both scrolls the walls and spawns obstacles.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends Screen{

    public Image birdImage;
    public Image wallImage;
    public Image lifeImage;
    
    /**
     * Values are 0 for the first message, 1 for the second message and 2 for play; update advances
     * it.
     */
    public byte subState;
    /**
     * Counts update ticks spent in the current message subState.
     */
    public int stateTimer;
    
    
    public int lives;
    public int maxLives;
    /**
     * Half of the image width, because the bird image holds two animation frames side by side.
     */
    public int birdWidth;
    public int birdHeight;
    /**
     * Top-left corner of the bird on screen; only birdY changes during play.
     */
    public int birdX;
    public int birdY;
    /**
     * Pixels that walls and obstacles move left per step.
     */
    public int scrollSpeed;
    /**
     * Set by Obstacle on a hit; while it is set, further hits are ignored and the bird blinks, and
     * update clears it after 40 ticks.
     */
    public boolean hurt;
    public int hurtTimer;
    /**
     * True while the key is not held; applyGravity only moves the bird then.
     */
    public boolean sinking;
    /**
     * Cycles 0..10 once per drawBird call; its parity picks which half of the bird image is shown.
     */
    public int animFrame;
    
    public int wallHeight;
    public int wallWidth;
    public int lifeHeight;
    public int lifeWidth;
    public int goalScore;
    /**
     * X positions of the wall tiles, kept ascending and spaced wallWidth-5 apart so neighbouring
     * tiles overlap by 5 pixels.
     */
    public int wallXs[];
    /**
     * Obstacle width used for collision and off-screen tests; it is 24 until select sets it to
     * wallWidth.
     */
    public int wallStep;
    /**
     * Flipped on each spawn, so obstacles alternate between hanging from the top and rising from
     * the bottom.
     */
    public boolean spawnFromTop;
    /**
     * Fixed 15 slots; a null slot is free, and each obstacle clears its own slot when it leaves.
     */
    public Obstacle obstacles[];
    /**
     * With spawnInterval 4, recycles 1 to 4 only count up, and the fifth recycle spawns an
     * obstacle and resets the count, so one obstacle appears per five recycled tiles.
     */
    public int wallsSinceSpawn;
    public int spawnInterval;
    /**
     * Used as the per-step distance both for rising in handleInput and for sinking in
     * applyGravity.
     */
    public int fallSpeed;


    public PlayScreen(GameState gameState){
        super(gameState);
        wallStep = 24;
        obstacles = new Obstacle[15];
    }

    public final void render(Graphics g){
    	
    	GameUtil.layoutIconRow(g, 0);
        switch (state){
            case 0:
                if (readyFlag == 0){
                    drawBackdrop(g);
                    drawTextPanel(g, GameUtil.langStrings[124], 40, 107, 160, 106);
                } else if (readyFlag == 1){
                    drawBackdrop(g);
                    drawTextPanel(g, GameUtil.langStrings[124], 40, 107, 160, 106);
                }
                return;
            
            case 1:
                switch (sideState){
                    case 0:
                        switch (subState) {
                            default: break;
                            // The drawing order sets the layering: backdrop, walls, obstacles,
                            // bird, lives and then the timer on top.
                            case 2: // Play
                                GameUtil.clearClip(g);
                                drawBackdrop(g);
                                drawWalls(g);
                                drawObstacles(g);
                                drawBird(g);
                                drawLives(g);
                                // The timer box is 120 pixels plus the timer icon width, centred
                                // on the 240-pixel-wide screen.
                                int timerWidth = 120;
                                if (Assets.timerImage != null) timerWidth = 120 + Assets.timerImage.getWidth();
                                timer.draw(g, (240 - timerWidth) / 2, 12, timerWidth, 16, true);
                                break;
                            case 0:
                                GameUtil.clearClip(g);
                                drawBackdrop(g);
                                drawWalls(g);
                                if (image != null) g.drawImage(image, GameUtil.addOffsets(0, 0), GameUtil.addOffsets(0, 0), 0);
                                
                                // The label spans the full 240 width; the panel is sized at twice
                                // the measured text width and height and is centred in the
                                // 240-pixel band that starts at y=40.
                                TextLabel lb = new TextLabel(GameUtil.langStrings[127], 240, LabelMetrics.height, 10, LabelMetrics.spacing,
                                        true, GameUtil.largeFont);
                                lb.setStyle((byte) 3, 0, 0xffffff, 0);
                                int textWidth = GameUtil.textWidth(GameUtil.langStrings[127], GameUtil.largeFont, LabelMetrics.spacing) * 2;
                                int textHeight = GameUtil.measureHeight(lb, LabelMetrics.height) * 2;
                                GameUtil.drawPanel(g, GameUtil.clipper, null,
                                        (240 - textWidth) / 2,
                                        40 + (240 - textHeight) / 2, 
                                        textWidth, textHeight);
                                lb.draw(g, 0, 40 + (240 - LabelMetrics.height) / 2);
                                break;
                            case 1:
                                GameUtil.clearClip(g);
                                drawBackdrop(g);
                                drawWalls(g);
                                if (image != null) g.drawImage(image, GameUtil.addOffsets(0, 0), GameUtil.addOffsets(0, 0), 0);
                                
                                lb = new TextLabel(GameUtil.langStrings[128], 240, LabelMetrics.height, 10, LabelMetrics.spacing,
                                        true, GameUtil.largeFont);
                                lb.setStyle((byte) 3, 0, 0xffffff, 0);
                                textWidth = GameUtil.textWidth(GameUtil.langStrings[128], GameUtil.largeFont, LabelMetrics.spacing) * 2;
                                textHeight = GameUtil.measureHeight(lb, LabelMetrics.height) * 2;
                                GameUtil.drawPanel(g, GameUtil.clipper, null,
                                        (240 - textWidth) / 2,
                                        40 + (240 - textHeight) / 2, 
                                        textWidth, textHeight);
                                lb.draw(g, 0, 40 + (240 - LabelMetrics.height) / 2);
                                break;
                        }
                        break;

                    // Draws only the backdrop and sends play back to the first message, so the
                    // round restarts its intro sequence on the next frames.
                    case 1:
                        drawBackdrop(g);
                        sideState = 0;
                        subState = 0;
                        break;
                }
                break;

            case 2:
                switch(waitFlag){
                    default: break;
                    case 0:
                        GameUtil.clearClip(g);
                        drawBackdrop(g);
                        drawWalls(g);
                        drawBird(g);
                        if (image != null) g.drawImage(image, GameUtil.addOffsets(0, 0), GameUtil.addOffsets(0, 0), 0);
                        // fromMenu chooses between the two end-of-round messages.
                        if (fromMenu) {
                            drawTextPanel(g, GameUtil.langStrings[117], 40, 107,
                                    160, 106);
                        } else drawTextPanel(g, GameUtil.langStrings[116], 40, 107,
                                160, 106);
                        break;
                }
                break;
        }
    	
    }

    public final void update(){
    	
        switch (state){
            case 0:
                if (readyFlag == 1){
                    readyFlag = 0;
                    return;
                }
                break;

            case 1:
                if (sideState == 0){
                    switch (subState){
                    
                        case 2: // Play
                            updateObstacles();                            
                            applyGravity();
                            // tick returning true ends the round through begin(true); lives
                            // reaching zero below ends it through begin(false).
                            if (timer.tick()) begin(true);
                            if (hurt){
                                hurtTimer++;
                                // After a hit the bird stays invulnerable for 40 update ticks.
                                if (hurtTimer >= 40){
                                    hurtTimer = 0;
                                    hurt = false;
                                }
                            }
                            if (lives <= 0) begin(false); // Game over
                            break;

                        case 0:
                            // The first message lasts 50 ticks and the second 30; then play starts
                            // and the timer is given goalScore.
                            if (stateTimer < 50){
                                stateTimer++;
                                return;
                            }
                            stateTimer = 0;
                            subState = 1;
                            break;
                            
                        case 1:
                            if (stateTimer < 30){
                                stateTimer++;
                                return;
                            }
                            stateTimer = 0;
                            subState = 2;
                            tickTimer(goalScore);
                            break;
                    }
                }
                break;
        }
    	
    }    

    public final void handleInput(){
    	
        switch(state){
            case 0:
                if (readyFlag == 0){
                    // In the intro, a press moves to state 1; otherwise skipText is called.
                    if(KeyInput.isPressed(1048576)) setState((byte)1);
                    else skipText();
                }
                break;
                
            case 1:
                if(sideState == 0 && subState == 2){
                    if(KeyInput.isHeld(1048576)){
                        sinking = false;
                        // The bird rises only if it would stay at or below the lower edge of the
                        // top wall, at y = 40 + wallHeight.
                        if (this.birdY - fallSpeed >= 40 + wallHeight) this.birdY -= fallSpeed;
                    } else sinking = true;
                }
                break;

            case 2:
                if(KeyInput.isPressed(1048576)){
                    // The press is ignored while waitFlag is nonzero.
                    if(waitFlag != 0) break;
                    finish();
                    if (fromMenu){
                        // Rewards are given only when fromMenu is set: 25 or 200 points depending
                        // on settings.enabled, plus a score of 300 or 600 per remaining life by
                        // difficulty; for example, 2 lives on difficulty 2 adds 1200.
                        if (!owner.profile.settings.enabled) owner.points += 25;
                        else owner.points += 200;
                        owner.updatePoints();

                        if (selectedIndex == 1) owner.addScore(lives * 300);
                        else if (selectedIndex == 2) owner.addScore(lives * 600);
                    }
                }
                break;
        }
    	
    }
    

    public final void select(int param){
    	setDifficulty(param);
        try{
            birdImage = Image.createImage("/res/flyPanda.png");
            wallImage = Image.createImage("/res/flyWall.png");
            lifeImage = Image.createImage("/res/flyLife.png");
        }catch(IOException ioexception){}
        // The bird starts centred in a 240 by 280 area, using one frame's width.
        birdWidth = birdImage.getWidth() / 2;
        birdHeight = birdImage.getHeight();
        birdX = (240 - birdWidth) / 2;
        birdY = (280 - birdHeight) / 2;

        // life
        lifeWidth = lifeImage.getWidth();
        lifeHeight = lifeImage.getHeight();
        
        
        startTimer(0);
        
        wallHeight = wallImage.getHeight();
        wallWidth = wallImage.getWidth() / 2;
        // Enough tiles to span 240 pixels at wallWidth-5 spacing, plus 4 spare; with wallWidth 30
        // this gives 240/25 + 4 = 13 tiles at 0, 25, ..., 300.
        wallXs = new int[240 / (wallWidth - 5) + 4];
        for (int i = 0; i < wallXs.length; i++) wallXs[i] = i * (wallWidth - 5);
        wallStep = wallWidth;
    	
    }

    public final void release(){
    	
        birdImage = null;
        wallImage = null;
        image = null;
        lifeImage = null;
        GameUtil.gcAndYield();
    	
    }

    /**
     * Only values 1 and 2 change settings; they differ only in goalScore, and any other value
     * leaves the previous fields in place.
     */
    private void setDifficulty(int param){
        selectedIndex = param;
        switch (selectedIndex) {
            case 1:
                scrollSpeed = 2;
                fallSpeed = 6;
                spawnInterval = 4;
                maxLives = 3;
                lives = maxLives;
                goalScore = 1000;
                break;
            case 2:
                scrollSpeed = 2;
                fallSpeed = 6;
                spawnInterval = 4;
                maxLives = 3;
                lives = maxLives;
                goalScore = 1300; 
                break;
            default:
                break;
        }
    }

    public final void clearObstacle(int idx){
        obstacles[idx] = null;
    }

    /**
     * Fills the first free slot at x+2; when all 15 slots are taken nothing spawns and
     * spawnFromTop is not flipped.
     */
    private void spawnObstacle(int x){
    	
        for(int i = 0; i < obstacles.length; i++){
            if(obstacles[i] == null){
                spawnFromTop = !spawnFromTop;
                if(spawnFromTop) obstacles[i] = new Obstacle(this, this, i, (byte)0, x + 2);
                else obstacles[i] = new Obstacle(this, this, i, (byte)1, x + 2);
                return;
            }
        }
    	
    }

    private void updateObstacles(){
    	
        for(int i = 0; i < obstacles.length; i++)
            if(obstacles[i] != null)
                obstacles[i].move();
    	
    }

    private void drawObstacles(Graphics g){
    	
        for(int i = 0; i < obstacles.length; i++)
            if(obstacles[i] != null) obstacles[i].draw(g);
    	
    }

    private void drawWalls(Graphics g){
        
    	if(wallImage != null){
            for(int i = 0; i < wallXs.length; i++){
                // The top row is clipped to one tile width and drawn shifted left by wallWidth, so
                // it shows the right half of the image; the bottom row shows the left half.
                g.setClip(GameUtil.addOffsets(wallXs[i], 0), GameUtil.addOffsets(40, 0), wallWidth, wallHeight);
                g.drawImage(wallImage, GameUtil.addOffsets(wallXs[i] - wallWidth, 0), GameUtil.addOffsets(40, 0), 0);

                g.setClip(GameUtil.addOffsets(wallXs[i], 0), GameUtil.addOffsets(280 - wallImage.getHeight(), 0), wallWidth, wallHeight);
                g.drawImage(wallImage, GameUtil.addOffsets(wallXs[i], 0), GameUtil.addOffsets(280 - wallImage.getHeight(), 0), 0);
                // Scrolling happens here, inside render, and only during play.
                if (state == 1 && sideState == 0 && subState == 2) wallXs[i] -= scrollSpeed;
            }
            // At most one tile is recycled per call: the first tile that is fully past the left
            // edge is dropped by shifting the array left, and a new tile is appended after the
            // last one so the order stays ascending.
            if (state == 1 && sideState == 0 && subState == 2)
            for(int j = 0; j < wallXs.length; j++)
                if(wallXs[j] + wallWidth * 2 < 0){
                    for(int k = j + 1; k < wallXs.length; k++) wallXs[k - 1] = wallXs[k];
                    wallXs[wallXs.length - 1] = wallXs[wallXs.length - 2] + (wallWidth - 5);
                    if(wallsSinceSpawn < spawnInterval){
                        wallsSinceSpawn++;
                    } else{
                        // After the shift, index length-2 holds the previous last tile, so the
                        // obstacle appears at that tile's position.
                        spawnObstacle(wallXs[wallXs.length - 2]);
                        wallsSinceSpawn = 0;
                    }
                    break;
                }

        }
        // Leaves the clip cleared so later drawing is not limited to the last tile.
        GameUtil.clearClip(g);
        
    }

    private void drawBird(Graphics g){
    	
        if(birdImage != null){
            if (!hurt) {
                g.setClip(birdX, birdY, birdWidth, birdHeight);
                g.drawImage(birdImage, birdX - (animFrame % 2 == 0 ? birdWidth : 0), birdY, 0);             
            } else {
                // While hurt, the bird is drawn only on even hurtTimer values, which makes it
                // blink.
                if ((hurtTimer % 2 == 0)) {
                    g.setClip(birdX, birdY, birdWidth, birdHeight);
                    g.drawImage(birdImage, birdX - (animFrame % 2 == 0 ? birdWidth : 0), birdY, 0);                                    
                }
            }
        } 
        // animFrame advances on every drawBird call, even when the image is missing.
        if (animFrame < 10) animFrame++;
        else animFrame = 0;
        GameUtil.clearClip(g);
    	
    }

    private void applyGravity(){
    	
        // The bird sinks by fallSpeed but its bottom is clamped to the top of the bottom wall at
        // 280-wallHeight. With wallHeight 20, birdHeight 30 and fallSpeed 6, birdY 225 would reach
        // 261 > 260, so it is set to 230.
        if(sinking && birdY + birdHeight + fallSpeed <= 280 - wallHeight) birdY += fallSpeed;
        else if(sinking) birdY = (280 - wallHeight) - birdHeight;
    	
    }
    

    private void drawLives(Graphics g){
        if (lifeImage != null) {
            // The row is sized for maxLives with gaps of lifeWidth/5 and right-aligned at 240.
            // With lifeWidth 20 and 3 lives it is 68 wide and starts at 172, so icons sit at 172,
            // 196 and 220; lost lives leave space at the right end.
            int xA = lifeWidth * maxLives + ((maxLives - 1) * (lifeWidth / 5));
            int xR = 240 - xA;
            int x = xR;
            int y = 280 + lifeHeight;
            
            for (int i = 0; i < lives; i++) {
                g.drawImage(lifeImage, x, y, 0);
                x += lifeWidth + lifeWidth / 5;
            }            
        }         
    }
}
