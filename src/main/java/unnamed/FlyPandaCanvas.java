/*
 * Runs a side-scrolling mini game and draws each of its screens: an intro message, two timed
 * messages, the play field and an end menu. A state is picked by state, then by phase, mode,
 * subState or menuPhase. loadLevel must run before play, because it loads the images and sets the
 * panda and wall sizes that drawing and Obstacle depend on. During play, updateScreen moves
 * obstacles and applies gravity, handleKeys lifts the panda, and drawScreen both draws the walls
 * and scrolls them, spawning Obstacle instances into a fixed slot array. Each Obstacle clears its
 * own slot through removeObstacle once it has scrolled past the left edge.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Flying panda mini game: the panda rises while fire is held and falls otherwise,
   and must avoid colliding with the scrolling wall pillars. */
public final class FlyPandaCanvas extends BaseScreen
{
    /* ── constants */

    /** Left edge of the screen in pixels. */
    static final int SCREEN_LEFT  = 0;

    /** Screen width in pixels. */
    static final int SCREEN_WIDTH = 240;

    /** Vertical play-field top (below the HUD) in pixels. */
    static final int FIELD_TOP    = 38;

    /** Vertical play-field height in pixels. */
    static final int FIELD_HEIGHT = 230;

    /** Vertical play-field bottom in pixels. */
    static final int FIELD_BOTTOM = FIELD_TOP + FIELD_HEIGHT;

    /**
     * pandaImage holds this many frames side by side, so pandaWidth is the image width divided by
     * it, and drawPanda shifts the image by one frame width to pick a frame.
     */
    private static final int PANDA_FRAMES = 2;  

    /**
     * Copied into maxLives by setLevel; drawLives sizes the icon row from maxLives.
     */
    private static final int 
        MAX_LIVES      = 3;

    /** Ticks the panda flashes after taking a hit. */
    private static final int COOLDOWN = 40;

    /** Ticks of the first and second intro message. */
    private static final int 
        INTRO_TICKS = 50,
        PAUSE_TICKS = 30;

    /** Width of the round banner without its icon. */
    private static final int BANNER_WIDTH = 120;

    /** Obstacle width until the wall image is loaded. */
    private static final int OBSTACLE_WIDTH = 24;

    /**
     * Fixed number of obstacle slots; spawnObstacle drops a spawn when every slot is taken.
     */
    private static final int MAX_OBSTACLES = 15;


    // Obstacle control vars
    public int scrollSpeed, fallSpeed, wallSpawnLimit;
    /**
     * offscreenLimit starts as OBSTACLE_WIDTH and becomes wallWidth in loadLevel. Obstacle uses it
     * as its collision width and as how far past SCREEN_LEFT it may travel before it is removed.
     * spawnCounter counts recycled wall tiles between spawns.
     */
    public int offscreenLimit, spawnCounter; 

    /**
     * Within state 1 and mode 0: 0 shows the first message, 1 the second, 2 is play; updateScreen
     * advances it.
     */
    public byte subState;
    /**
     * Ticks spent in the current message subState; reset to 0 on each transition.
     */
    public int stateTimer;

    /**
     * A null entry is a free slot; each Obstacle is given its own index so it can clear that slot
     * itself.
     */
    public Obstacle[] obstacles;

    // Panda variables
    public Image 
        pandaImage, 
        wallImage, 
        lifeImage;
    /**
     * animFrame cycles from 0 to 10 and picks the panda frame; invincibleTimer counts ticks since
     * the last hit.
     */
    public int pandaHeight, 
        pandaWidth, 
        
        animFrame, 
        invincibleTimer;
    public int pandaX, 
               pandaY, 
               lifeWidth, 
               lifeHeight;


    /**
     * lives is the count left and falls by one per hit in Obstacle.update; maxLives only fixes the
     * width of the life icon row.
     */
    public int lives, maxLives;
    public int wallWidth, wallHeight;
    /**
     * X positions of the tiles in both wall strips, spaced wallWidth - 5 apart; they are shifted
     * left and recycled while playing.
     */
    public int[] wallXs;
    /**
     * falling is set every play tick by handleKeys and read by applyGravity; topWall flips on each
     * spawn, so obstacles alternate between top and bottom.
     */
    public boolean falling, invincible, topWall;

    /**
     * Set by setLevel and passed to enterLevel when play begins.
     */
    public int difficultyLimit;

    
    /**
     * Only allocates the empty slot array and a placeholder width; images and sizes are set later
     * by loadLevel.
     */
    public FlyPandaCanvas(GameApp app)
    {
        super(app);

        offscreenLimit = OBSTACLE_WIDTH;
        obstacles      = new Obstacle[MAX_OBSTACLES];
    }



    @Override
    public final void drawScreen(Graphics g)
    {
        GameCanvas.clearScreen(g, 0);

        // Picks what to draw from state; for states 1 and 2 the nested selector decides the
        // layout.
        switch (state) 
        {
            case 0:

                switch (phase) 
                {
                    case 0:
                    case 1: 

                        drawBackdrop(g); 

                        // State 0 shows message 124 over the backdrop in phases 0 and 1.
                        drawMessage(g,
                            GameCanvas.stateMessages[124],
                            40, 102,
                            160, 102);

                        break;
                
                    default:
                        break;
                }
                break;
        
            case 1:

                switch (mode) 
                {
                    case 0:

                        switch (subState) 
                        {
                            case 0: // Intermezzo start

                                GameCanvas.resetClip(g);

                                drawBackdrop(g);
                            
                                drawWalls(g);

                                // draw background
                                if (this.backgroundImage != null) 
                                    g.drawImage(backgroundImage, 
                                            GameCanvas.add(0, 0), 
                                            GameCanvas.add(0, 0), 0);


                                // First intro message: a framed panel is centred in the play field
                                // behind the text box.
                                String introMessagePlayerOne = GameCanvas.stateMessages[127];
                                TextBox tb = new TextBox( 
                                                        introMessagePlayerOne, 
                                                        SCREEN_WIDTH, Layout.MAX_TEXT_LINES, 10,
                                                        Layout.PANEL_VISUAL_WIDTH, true, 
                                                        GameCanvas.largeFont
                                );
                            
                            
                                tb.setStyle((byte) 3, 0x000000, 0xFFFFFF, 0);


                                // The panel is twice the measured text width and twice the block
                                // height. For example, a measured width of 60 gives tbW 120, so
                                // the panel x is (240 - 120) / 2 = 60.
                                final int tbW =
                                        GameCanvas.measureText(GameCanvas.stateMessages[127], 
                                            GameCanvas.largeFont, 
                                            Layout.PANEL_VISUAL_WIDTH) * 2;

                                final int tbH =
                                        GameCanvas.textBlockHeight(tb, Layout.MAX_TEXT_LINES) * 2;


                                GameCanvas.drawFramedImage(g, 
                                                    GameCanvas.maskRenderer, 
                                                    null,
                                                    SCREEN_LEFT + (SCREEN_WIDTH - tbW)/2,
                                                    FIELD_TOP + (FIELD_HEIGHT - tbH)/2,
                                                    tbW, tbH);



                                tb.draw(g,
                                                SCREEN_LEFT,
                                                FIELD_TOP + (FIELD_HEIGHT - Layout.MAX_TEXT_LINES)/2
                                                );

                                break;

                            case 1:
                                GameCanvas.resetClip(g);

                                drawBackdrop(g);

                                drawWalls(g);

                                // draw background
                                if (this.backgroundImage != null) 
                                    g.drawImage(backgroundImage, 
                                            GameCanvas.add(0, 0), 
                                            GameCanvas.add(0, 0), 0);



                                // Same layout as subState 0, but with message 128.
                                String introMessagePlayerTwo = GameCanvas.stateMessages[128];
                                TextBox messageTwoTextBox = new TextBox( 
                                                        introMessagePlayerTwo, 
                                                        SCREEN_WIDTH, Layout.MAX_TEXT_LINES, 10,
                                                        Layout.PANEL_VISUAL_WIDTH, true, 
                                                        GameCanvas.largeFont
                                );


                                messageTwoTextBox.setStyle((byte) 3, 0x000000, 0xFFFFFF, 0);

                                int messssageTwoTextBoxWidth =
                                        GameCanvas.measureText(GameCanvas.stateMessages[128], 
                                            GameCanvas.largeFont, 
                                            Layout.PANEL_VISUAL_WIDTH) * 2;

                                final int messageTwoTextBoxheight =
                                        GameCanvas.textBlockHeight(messageTwoTextBox, Layout.MAX_TEXT_LINES) * 2;

                                int messageTwoPosX =
                                            SCREEN_LEFT + (SCREEN_WIDTH - messssageTwoTextBoxWidth)/2;

                                int messageTwoPosY =
                                            FIELD_TOP + (FIELD_HEIGHT - messageTwoTextBoxheight)/2;

                                GameCanvas.drawFramedImage(g, 
                                                    GameCanvas.maskRenderer, 
                                                    null, messageTwoPosX, 
                                                    messageTwoPosY, 
                                                    messssageTwoTextBoxWidth, 
                                                    messageTwoTextBoxheight
                                                );



                                messageTwoTextBox.draw(g,
                                                SCREEN_LEFT,
                                                FIELD_TOP + (FIELD_HEIGHT - Layout.MAX_TEXT_LINES)/2
                                                );
                                
                                break;

                            case 2:

                                // Play screen. Walls are drawn before obstacles and the panda, so
                                // those appear on top; the lives and the banner panel come last.
                                int panelW1, panelX;

                                    GameCanvas.resetClip(g);
                            
                                    drawBackdrop(g);

                                    drawWalls(g);

                                    drawObstacles(g);

                                // draw the player panda
                                    drawPanda(g);
                                    drawLives(g);

                                    // The banner widens by the width of resources.image when there
                                    // is one, then is centred horizontally at y 11.
                                    panelW1 = BANNER_WIDTH;
                                    if (resources.image != null) 
                                        panelW1 = BANNER_WIDTH + resources.image.getWidth();

                                    panelX = SCREEN_LEFT + (SCREEN_WIDTH - panelW1)/2;

                                    panel.drawPanel(
                                            g, 
                                            panelX,
                                            11,
                                            panelW1,
                                            15, 
                                            true
                                            );
                                
                                return;

                            default:
                                return;
                        }
                        break;
                    
                    case 1:
                        drawBackdrop(g);

                        // Draws the backdrop once, then drops back to mode 0 and subState 0, so
                        // the next frames start the message sequence.
                        this.mode = 0;
                        this.subState = 0;

                        break;

                    default: 
                        break;
                }
                break;
            
            case 2: 
                
                // End menu: the scene without obstacles, with message 117 if confirmed is set and
                // 116 otherwise.
                switch (menuPhase) 
                {
                    case 0:

                        GameCanvas.resetClip(g);


                        drawBackdrop(g);

                        drawWalls(g);

                        drawPanda(g);

                        if (this.backgroundImage != null) 
                            g.drawImage(backgroundImage, 
                                    GameCanvas.add(0, 0), 
                                    GameCanvas.add(0, 0), 0);


                        if (confirmed) 
                        {
                            drawMessage(g,
                                GameCanvas.stateMessages[117],
                                40, 102,
                                160, 102);                            
                            return;
                        } 

                        drawMessage(g,
                            GameCanvas.stateMessages[116],
                            40, 102,
                            160, 102);   
                        break;

                    default:
                        break;

                }
                break;

            default:
                break;
        }

    }

    @Override
    public final void updateScreen()
    {
        // Advances timers and play logic once per tick. Only states 0 and 1 change anything here.
        switch (state) 
        {
            case 0:
                // Moves phase 1 back to 0 on the next tick.
                if (phase == 1) 
                    phase = 0;
                break;
        
            case 1: 
            
                switch (mode) 
                {
                    case 0: // main mode
                        switch (subState) 
                        {
                            case 0: // Intermezzo start

                                // The timer counts 0 to 50 and the next tick switches, so the
                                // first message lasts 51 ticks; the pause works the same with 30.
                                if (stateTimer < INTRO_TICKS) 
                                    stateTimer++; 
                                else 
                                {
                                    stateTimer = 0; 
                                    subState = 1;
                                }

                                break;
                        
                            case 1: // Intermezzo pause

                                if (stateTimer < PAUSE_TICKS) 
                                    stateTimer++; 
                                else 
                                {
                                    stateTimer = 0; 
                                    subState = 2;
                                    // enterLevel is called on the same tick that subState becomes
                                    // 2, so play starts with the level already set up.
                                    enterLevel(difficultyLimit);
                                }

                                break;
                        
                            case 2: // play level
                            
                                // Obstacles move and test collisions before gravity, so a hit is
                                // checked against the panda position from the previous tick.
                                updateObstacles();

                                applyGravity();

                                if (this.panel.isFinished()) 
                                    finishRound(true);

                                // After a hit the panda stays invincible for COOLDOWN ticks (40),
                                // and the timer returns to 0 for the next hit.
                                if (invincible) 
                                {
                                    invincibleTimer++;

                                    if (invincibleTimer >= COOLDOWN) 
                                    {
                                        invincibleTimer = 0;
                                        invincible = false;
                                    }
                                    
                                }

                                // out of lives
                                if (lives <= 0) 
                                    finishRound(false);


                                break;

                            default:
                                break;
                        }
                
                        break;

                    default:
                        break;
                }

                break;
            
            default: 
                break;

        }

    }

    @Override
    public final void handleKeys()
    {
        // Reads input once per tick, by state.
        switch (state) 
        {
            case 0:
                if (phase == 0) 
                {
                    // In phase 0 a press of key mask 1048576 switches to phase 1; on any tick
                    // without that press, resetRound is called.
                    if (input.wasPressed(1048576)) 
                        switchPhase((byte)1);
                    else 
                        resetRound();
                }
                break;
            case 1: 

            if (mode == 0) 
            {

                // Keys are read only during play. While the key is held the panda rises and
                // gravity is off; when it is released, falling is set again.
                if (subState == 2)
                {
                    if (input.isHeld(1048576)) 
                    {
                        falling = false;

                        // It rises by fallSpeed only if its top stays at or below the underside of
                        // the top wall. For example, FIELD_TOP 38 plus a wallHeight of 20 gives
                        // 58, so pandaY 62 is left unchanged because 56 < 58.
                        if (pandaY - fallSpeed >= FIELD_TOP + wallHeight) 
                            pandaY -= fallSpeed;

                    }
                    else 
                        falling = true;
                }
                        

                }

                break;
            case 2: 
                // On the end menu a single press closes it; a reward is given only when confirmed
                // is true.
                if (input.wasPressed(1048576) && menuPhase == 0) 
                {
	
                    closeMenu();

                    // Points are 25, or 200 when the profile's bonus setting is on; the HUD is
                    // refreshed after.
                    if (confirmed) 
                    {
                        // bonus points
                        if (!game.profile.settings.bonus)
                            game.points += 25;
                        else 
                            game.points += 200;

                        game.refreshHud();

                       // The score grows with the lives left: 2 lives give 600 on difficulty 1 and
                       // 1200 on difficulty 2; other difficulties add nothing.
                       if        (difficulty == 1) 
                        {
                            game.addScore(lives * 300); 

                        } else if (difficulty == 2) 
                        {
                            game.addScore(lives * 600);
                        }
                    }
                        
                }
                break;

            default:
                break;
        }

    }



    /**
     * Sets the difficulty values first, then loads the images and derives every size and start
     * position from them. An IOException is caught without any action.
     */
    public final void loadLevel(int difficult)
    {

        setLevel(difficult);

        try 
        {
            this.pandaImage = Image.createImage(
                    "/res/flyPanda.png"
                    );

            this.wallImage = Image.createImage(
                    "/res/flyWall.png"
                    );
        
            this.lifeImage = Image.createImage(
                    "/res/flyLife.png"
                    );

        } catch (IOException ioe) 
        {
        }

        // Two frames sit side by side, so each frame is half the image width.
        this.pandaWidth  = pandaImage.getWidth() / PANDA_FRAMES; 
        this.pandaHeight = pandaImage.getHeight();

        this.pandaX = 
            (SCREEN_WIDTH - pandaWidth)/2;
        // Note that pandaY is half of (FIELD_BOTTOM - pandaHeight), not an offset from FIELD_TOP.
        // For example, a height of 30 gives (268 - 30) / 2 = 119.
        this.pandaY = 
                (FIELD_BOTTOM - this.pandaHeight)/2;

        lifeWidth = lifeImage.getWidth();
        lifeHeight = lifeImage.getHeight();


        resetWalls(0);


        wallHeight = wallImage.getHeight();
        // The wall image holds two tiles side by side: drawWalls shows the right half on top and
        // the left half on the bottom.
        wallWidth  = wallImage.getWidth() / 2;

        // wall tiles overlap by 5 pixels
        wallXs = new int[SCREEN_WIDTH/(wallWidth - 5) + 4];
        // The array covers the screen plus four extra tiles. For example, wallWidth 25 gives a
        // step of 20, so 240 / 20 + 4 = 16 tiles at x 0, 20, up to 300. wallWidth must exceed 5,
        // or the division fails or goes negative.
        for (int i = 0; i < wallXs.length; i++)
            wallXs[i] = SCREEN_LEFT + i * (wallWidth - 5);
        
        // From here on, obstacles use the tile width for collision and removal.
        offscreenLimit = wallWidth; 

    }

    /**
     * Drops the image references; drawWalls, drawPanda, drawLives and Obstacle.draw skip drawing
     * while their image is null.
     */
    public final void releaseImages() 
    {
        this.pandaImage = null;
        this.wallImage  = null;
        this.backgroundImage   = null;
        this.lifeImage  = null;
        GameCanvas.collectGarbage();
    }

    /**
     * Only difficulties 1 and 2 set values, and they differ only in difficultyLimit. Any other
     * value keeps the previous speeds and lives.
     */
    private void setLevel(int difficult) 
    
    {
        this.difficulty = difficult;

        switch (difficulty) 
        {
            case 1:     
                scrollSpeed = 2;
                fallSpeed = 6;
                wallSpawnLimit = 4;
                this.maxLives  = MAX_LIVES;
                lives = maxLives;

                this.difficultyLimit = 1000;

                break; 
            case 2:     
                scrollSpeed = 2;
                fallSpeed = 6;
                wallSpawnLimit = 4;
                this.maxLives  = MAX_LIVES;
                lives = maxLives;


                this.difficultyLimit = 1300;

                break; 
                
            default: break; 
        }
        
    }

    // called by an obstacle that left the screen
    public final void removeObstacle(int index) 
    { 
        // Frees the slot so spawnObstacle can reuse it.
        obstacles[index] = null; 
    }


    /**
     * Uses the first free slot and offsets the obstacle 2 pixels right of the given tile x. With
     * all slots full it returns without flipping topWall.
     */
    private void spawnObstacle(int x)
    {
        for (int i = 0; i < obstacles.length; i++) 
        {
            if (obstacles[i] == null) 
            {

              // Flipped before use, so the first spawn after the field starts false is a top
              // pillar.
              topWall = !topWall;

              if (topWall) 
                obstacles[i] = new Obstacle(this, this, i, Obstacle.TYPE_TOP,    x + 2);
              else 
                obstacles[i] = new Obstacle(this, this, i, Obstacle.TYPE_BOTTOM, x + 2);
                
              return;
            }
        }
    }
    /**
     * An update may clear its own slot through removeObstacle; the loop moves on to the next
     * index, so this is harmless.
     */
    private void updateObstacles()
    {
        for (int i = 0; i < obstacles.length; i++)
        {
            if (obstacles[i] != null) 
                obstacles[i].update(); 
        }
    }

    private void drawObstacles(Graphics g) 
    {
        for (int i = 0; i < obstacles.length; i++)
        {
            if (obstacles[i] != null) 
                obstacles[i].draw(g); 
        }
    }

    /**
     * Draws both wall strips tile by tile and, only during play, also scrolls and recycles them.
     * Drawing therefore drives wall movement and obstacle spawning.
     */
    private void drawWalls(Graphics g) 
    {
        if (this.wallImage != null) 
        {
            for (int i = 0; i < wallXs.length; i++) 
            {

                // top wall
                g.setClip(
                        GameCanvas.add(wallXs[i], 0), 
                        GameCanvas.add(FIELD_TOP, 0), 
                        wallWidth, 
                        wallHeight
                        );

                // The clip is one tile wide, and the image is drawn one tile to the left, so the
                // right half of the sheet shows in the top wall.
                g.drawImage(
                        this.wallImage, 
                        GameCanvas.add(wallXs[i] - wallWidth, 0),
                        GameCanvas.add(FIELD_TOP, 0), 
                        0
                        );
            
                // bottom wall
                g.setClip(
                        GameCanvas.add(wallXs[i], 0), 
                        GameCanvas.add(
                                FIELD_BOTTOM - this.wallImage.getHeight(), 0), 
                        wallWidth, 
                        wallHeight
                        );
                // Drawn at the tile x, so the left half of the sheet shows in the bottom wall.
                g.drawImage(
                        this.wallImage, 
                        GameCanvas.add(wallXs[i], 0), 
                        GameCanvas.add(
                                FIELD_BOTTOM - this.wallImage.getHeight(), 0), 0);

                // Tiles move only in the play subState, after both strips for this tile have been
                // drawn.
                if (state == 1
                    && mode  == 0 
                    && subState == 2) 
                    wallXs[i] -= scrollSpeed;
            }


            if (state == 1 
                    && mode == 0
                    && subState == 2) 
            {
                for (int i = 0; i < wallXs.length; i++) 
                {
                    // A tile is recycled once its x plus two tile widths is below SCREEN_LEFT. At
                    // most one tile is recycled per frame because of the break.
                    if (wallXs[i] + wallWidth * 2 < SCREEN_LEFT) 
                    {
                        for (int j = i + 1; j < wallXs.length; j++)
                            wallXs[j-1] = wallXs[j];

                        // Shifts the array left and appends a tile one step past the previous one,
                        // which keeps the strip continuous off the right edge.
                        wallXs[wallXs.length -1] =
                                wallXs[wallXs.length - 2] + (wallWidth - 5);
                        
                        // With wallSpawnLimit 4, recycles 1 to 4 raise the counter to 4, and the
                        // fifth spawns and resets it, so an obstacle comes every fifth recycled
                        // tile.
                        if (spawnCounter < wallSpawnLimit) 
                        {
                            spawnCounter++;
                            break;
                        }
                    
                        // Spawns at the tile just before the new last one, which is off screen to
                        // the right.
                        spawnObstacle(wallXs[wallXs.length - 2]); 
                        spawnCounter = 0;
                        break;
                    }
                }
            }
        }
        GameCanvas.resetClip(g);
    }

    /**
     * Draws one panda frame clipped to its box. While invincible it draws only on even
     * invincibleTimer ticks, which makes it flicker. animFrame advances even when no image is
     * loaded.
     */
    private void drawPanda(Graphics g) 
    
    {
        if (this.pandaImage != null) 
        {
            if (!invincible) 
            {
                g.setClip(
                        pandaX,
                        pandaY,
                        pandaWidth,
                        pandaHeight
                        );

                // On even animFrame the sheet is shifted left by one frame, showing the second
                // frame; on odd values the first frame shows.
                g.drawImage(this.pandaImage, 
                        pandaX - (animFrame % PANDA_FRAMES == 0 ? pandaWidth : 0), 
                                pandaY, 0);
            }
            else if (invincibleTimer % 2 == 0) 
            {
                g.setClip(
                        pandaX,
                        pandaY,
                        pandaWidth,
                        pandaHeight
                        );

                g.drawImage(this.pandaImage, 
                        pandaX - (animFrame % PANDA_FRAMES == 0 ? pandaWidth : 0), 
                                pandaY, 0
                            );
            }
        }

        // Cycles 0 to 10, so 10 and 0 are both even and the second frame shows for two ticks in a
        // row.
        if (animFrame < 10) animFrame++;
        else animFrame = 0;
        GameCanvas.resetClip(g);
    }

    /**
     * Moves the panda down by fallSpeed, or snaps it onto the bottom wall if the step would pass
     * it. For example, with a limit of 268 - 20 = 248 and a height of 30, pandaY 215 plus 36 is
     * 251 > 248, so pandaY becomes 218.
     */
    private void applyGravity() 
    {
        if (falling) 
        {
            if (pandaY + pandaHeight + fallSpeed <= FIELD_BOTTOM - wallHeight)
                pandaY += fallSpeed;
            else 
                pandaY = FIELD_BOTTOM - wallHeight - pandaHeight;
        }
    }


    /**
     * Right-aligns a row sized for maxLives icons and fills it from the left with the current
     * lives, so lost lives leave a gap at the right. The row sits one icon height below
     * FIELD_BOTTOM.
     */
    private void drawLives(Graphics g)
    
    {
        if (this.lifeImage != null) 
        {
            int x, y;
            // The gaps are a fifth of an icon. For example, width 20 and 3 lives give 60 + 2 * 4 =
            // 68, so x starts at 172 and the icons go at 172, 196 and 220.
            int totalWidth =
                    (lifeWidth * maxLives) + ((maxLives - 1) * (lifeWidth / 5));

            x = SCREEN_LEFT + SCREEN_WIDTH - totalWidth;
            y = FIELD_BOTTOM + lifeHeight;

            for (int idx = 0; idx < lives; idx++) 
            {
                g.drawImage(this.lifeImage, x, y, 0);
                x += lifeWidth + lifeWidth / 5;
            }
        }
    }
    
}
