/*
 * Drives a virtual-pet game on a fixed 240x320 full-screen canvas. A run loop repaints every 20
 * ms, or every 150 ms in state 9. Each paint polls KeyInput, hands input to the handler for the
 * current gameState, then draws that state's screen. State changes go through requestState and
 * applyState. From gameplay, activity screens, the main menu, settings and name entry, a request
 * for the loading state first plays a circular wipe. Loading is driven by startAction: drawLoading
 * starts a worker thread running loadResources while a progress bar fills, and finishLoading then
 * picks the follow-up state. Progress, the owned-pet flag and high scores persist through
 * RecordStore under "world", "ownPet" and "highScore".
 */
package unnamed;

import game.Panda;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * paint and hideNotify are synchronized on this canvas, run repaints from whatever thread starts
 * it, and loadResources runs on a separate worker thread. Many fields are therefore written from
 * one thread and read from another. Fonts, images and transition fields are static, so they are
 * shared by every instance of the canvas.
 */
public final class PetCanvas extends Canvas implements Runnable
{
     /**
      * Loaded once in the constructor, only when both smallFont and largeFont are still null;
      * UiFont metrics are derived from these two fonts at that moment.
      */
     public static BitmapFont smallFont;
     public static BitmapFont largeFont;
     /**
      * Set to largeFont by loadMenu and cleared by releaseMenu; the main menu and the achievements
      * list draw the highlighted row with it.
      */
     public static BitmapFont highlightFont;
    
     /**
      * Created by createPet during load actions 1 and 6; gameplay drawing, input and saving
      * dereference it, so those paths expect a prior load.
      */
     public GameState pet;
     
    /**
     * Rebuilt from the current Graphics at the start of every paint, so drawFramedBox,
     * drawFrameScreen and drawHighlight always draw through the Graphics of the frame in progress.
     */
    public static ImageClipper clipper;
    /**
     * Shared generator behind randomInt and the reward bounce offsets.
     */
    public static Random random = new Random();
    
    /**
     * Built by loadResources action 3 and driven by drawScreen while gameState is 1; releaseScreen
     * calls release on it and drops the reference.
     */
    public Screen activeScreen;
    
    /**
     * Chooses the screen that load action 3 builds: 0 gives FishingScreen, 1 PlayScreen and 2
     * ShopScreen; other values leave activeScreen as it was.
     */
    public int activityType;
   
     /**
      * Four status icons loaded from b0..b3. Each entry in this row is a slot of the bottom
      * toolbar, and statusSelected indexes it.
      */
     public Image[] statusIcons;
     /**
      * The game, feed and item arrays end with bbImage. In handleToolbarInput, choosing that last
      * entry just closes the column and calls no pet action.
      */
     public Image[] gameIcons;
     public Image[] feedIcons;
     public Image[] itemIcons;
     public Image[] menuIcons;
    public Image[] extraIcons;
     public Image bbImage;
     
     public Image selectorImage;
     public Image subSelectorImage;
     
     /**
      * Index into statusIcons; it wraps between 0 and the last icon under the sideways keys.
      */
     public int statusSelected;
     /**
      * The feed, item and game columns each use a pair of fields. The Selected field is the row
      * inside the three-slot visible window, and the Offset field is how far the window has
      * scrolled. Their sum is the absolute index into the icon array.
      */
     public int feedSelected;
     public int feedOffset;
     public int itemSelected;
     public int itemOffset;
     public int gameSelected;
     public int gameOffset;
    public int menuSelected;
     /**
      * drawSubMenu and handleToolbarInput only act when this is 0; any other value draws no column
      * and ignores the column keys.
      */
     public byte subMenuType;
    
     /**
      * Loaded from bg0 in loadGameImages; drawBackground copies it into activeBackground unless
      * playerState.fixedBackground is set.
      */
     public SpriteAnimation backgroundLayer;
     public SpriteAnimation activeBackground;
    
     /**
      * Top-level state that selects both the input handler and the draw branch in paint. Values
      * used here: 0 gameplay, 1 activity screen, 2 loading, 3 main menu, 4 settings, 5 splash, 8
      * name entry, 10 help, 11 about, 13 dialog, 14 high scores, 15 sound prompt, 16 start prompt,
      * 17 paused and 18 achievements.
      */
     public byte gameState;
     /**
      * Saved by applyState, openSettings, openDialog and hideNotify; state 17 jumps straight back
      * to it when confirmed.
      */
     public byte previousState;
     /**
      * Target state that applyState copies into gameState, either at once or when the current
      * state's wipe finishes.
      */
     public byte requestedState;
     /**
      * Action code that loadResources uses to choose what to load or save, and that finishLoading
      * then maps to the next state.
      */
     public byte pendingAction;
    /**
     * Phase of gameplay: 1 runs the pet, 2 plays the exit wipe before loading.
     */
    public byte menuState;
    /**
     * Overlay within gameplay: 0 normal play, 3 end-of-game panel, 4 status page, 5 tutorial text,
     * 7 message panel, 8 reward panel; any other value draws no overlay.
     */
    public byte subState;
    /**
     * Phase shared by the main menu and the start prompt: 0 runs an entry wipe, 1 accepts input, 2
     * plays the exit wipe toward loading.
     */
    public byte dialogState;
    /**
     * Phase of the activity screen: 1 updates and renders it, 2 renders it frozen under the exit
     * wipe.
     */
    public byte screenState;
    
     /**
      * Set to true by the loader thread after loadResources returns, and reset by startAction.
      * Paint waits for this and for a full progress bar before calling finishLoading.
      */
     public boolean loadFinished;
     
    
    public static Image arrowImage;
      public PlayerState playerState;
      
      /**
       * When present, the start prompt draws this image full-screen instead of the framed menu
       * panel.
       */
      public Image backdropImage;
      public Image titleImage;
      
     /**
      * Highlighted row among the visible main-menu rows. cursorOffset scrolls the list, and
      * menuIndex separately tracks the logical entry that confirm acts on.
      */
     public int cursorRow;
     /**
      * Direction flag for the bobbing arrows. drawMainMenu and drawMenuHint both flip it, so their
      * bounce phases are coupled.
      */
     public boolean blinkOn = true;
     
      public int cursorOffset;
     /**
      * Number of main-menu rows that fit the panel, computed when the start prompt is confirmed.
      */
     public int visibleRows;
      public int panelHeight;
      public int menuIndex;
      /**
       * Mirrors the "own" record in the "ownPet" store; when false the main menu hides entry 1 and
       * starting a game goes straight to name entry.
       */
      public boolean ownsPet;
     
      public int nextMode;
       public String enteredName;
       
    public static Image buttonImage;
    
    /**
     * Five copies of the alphabet's first letter, so entry starts as "AAAAA". The buffer length
     * fixes the number of name slots at five.
     */
    public StringBuffer nameBuffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1));
    
    /**
     * nameCursor is the slot being edited. charIndex is that slot's position in the alphabet
     * string. subCharPos holds the slot's character as an int so charIndex can be recovered when
     * the cursor moves.
     */
    public int nameCursor;
    public int charIndex;
    public int subCharPos;
    /**
     * Five spaces; confirming is only accepted while the buffer differs from this, so a name made
     * only of blanks cannot be entered.
     */
    public String emptyName = "     ";
    public Image[] overlayIcons;
    
    public int settingIndex;
    
    /**
     * Vertical bounce of the bottom-left hint arrow, running between 0 and 5 pixels.
     */
    public int hintBob;
    
    /**
     * Splash frames with a per-frame duration in paint ticks; splashIndex is the frame shown and
     * splashTicks counts how long it has been shown.
     */
    private Image[] splashFrames;
    private int[] splashDurations;
    private byte splashIndex;
    private byte splashTicks;
    
    public TextLabel helpLabel;
    public TextLabel versionLabel;

    /**
     * Chooses the dialog's text, its backdrop and what confirm and back do in state 13.
     */
    public byte dialogType;
    /**
     * Records where settings was opened from: 0 means gameplay and 1 means the activity screen.
     * Both resume and the quit or exit dialogs branch on it.
     */
    public byte subChoice;
    
    public boolean soundOn = true;
    
    public Image headImage;
    public static Image panelImage;
    public Image statusImage;
    public Image[] spareImages;
    
    /**
     * First high-score row shown; it is kept within the range where listOffset plus visibleEntries
     * stays at most 8.
     */
    public byte listOffset;
    
     /**
      * Eight scores kept in descending order, with a name in the same slot; resetHighScores fills
      * them from defaultScores and "AAAAA".
      */
     public int[] highScores = new int[8];
     public String[] highScoreNames = new String[8];
     public int visibleEntries;
     public final int[] defaultScores = { 800, 700, 600, 500, 400, 300, 200, 100 };
     /**
      * All UI text, loaded from /res/txt.lang and looked up by the numeric ids used across the
      * drawing code.
      */
     public static String[] langStrings;
     /**
      * Read from an application property; when it is usable, onlineEnabled is set and main-menu
      * entry 5 opens it through platformRequest.
      */
     public static String promoUrl = null;  
     public static String onlineUrl = null;
     public boolean onlineEnabled;
     public static Achievements achievements;
     /**
      * Positions of the scrolling menu background tiles, indexed [row][column]; loadMenu builds
      * the grid once and drawMenuBackground moves and recycles it.
      */
     public int[][] backgroundX;
     public int[][] backgroundY;
     public static Image menuBackImage;
     
     public int tileWidth;
     public int tileHeight;
      
     
     /**
      * Height of the title image; the main-menu panel and its arrows are placed just below it.
      */
     public int titleHeight;
      
      public Image cursorImage;
      
     /**
      * Holds the same Image object as arrowImage, assigned in the constructor.
      */
     public static Image arrowCopy;
     /**
      * Bounce offset for the main-menu arrows, running between 0 and 4 pixels.
      */
     public int achiMove;
      
      public int scrollTick;
      
      public SpriteAnimation overlayLayer;
      public int arrowBob;
      public boolean arrowUp;
      
     public SpriteAnimation coinLayer;
      public SpriteAnimation popupLayer;
      
     /**
      * Set by finishLoading so that paint calls releaseLoading after the last loading frame has
      * been drawn.
      */
     public boolean closeRequested;
     /**
      * Tells drawLoading to start the loader thread; it is cleared as soon as the thread starts,
      * so each startAction launches exactly one loader.
      */
     public boolean loadStarted;
      public TextLabel promptLabel;
      public TextLabel menuLabel;
      /**
       * Number of text rows that fit in the message panel, worked out by showMessage.
       */
      public int subLines;
      
     public TextLabel shopLabel;
     /**
      * Achievement index whose name and points the reward panel shows.
      */
     public int selectedStat;
     public int shopLines;
      
      /**
       * When set, entering gameplay opens the reward panel through showReward, which clears the
       * flag.
       */
      public boolean needsRefresh;
      
     /**
      * Per-sprite vertical lift for the reward panel, chosen at random in showReward.
      */
     public int[] bounceOffsets;
      /**
       * State for the achievements list. achievedCount is the number unlocked, achievementIndex
       * the selected row (0 to 10), achievementScroll the pixel scroll and achievementRowH the row
       * height.
       */
      public int achievedCount;
      public int achievementIndex;
      public int achievementScroll;
      public int achievementRowH;
      
      /**
       * 0 shows the achievements list, 1 shows details of the selected achievement.
       */
      public byte achPage;
      /**
       * While true, the list animates toward the selection and input is ignored; scrollDir 0
       * scrolls down and 1 scrolls up.
       */
      public boolean scrolling;
      public byte scrollDir;
     
      public Image achiImage;
      
      /**
       * Horizontal scroll of the marquee text for the selected achievement row; it is reset
       * whenever the selection or page changes.
       */
      public static int marqueeOffset;
      
      public static Image frameImage;
      public static Image frameCorner;
      public static  SpriteAnimation frontLayer;
      public static SpriteAnimation backLayer;
      
    
    /**
     * Subtracted from corner-layer positions in every call to drawCorners; a negative resulting x
     * hides that corner.
     */
    public static int scrollX;
    public static int scrollY;
    
    public static Image infoButtonImage;
    /**
     * Timing of the two-frame info button in drawPanel. blinkStep counts frames and blinkFlag
     * picks which half of the image is shown. Because both are static, every panel shares the same
     * timing.
     */
    public static int blinkStep;
    public static boolean blinkFlag;
    
     public static SpriteAnimation hintLayer;
      
    
     /**
      * Phase of name entry: 0 accepts input, 1 plays the exit wipe.
      */
     public byte shopMode;
     /**
      * Phase of settings: 0 accepts input, 1 plays the exit wipe and hides the soft keys.
      */
     public byte aboutMode;
     /**
      * Set when help is opened from settings, so the back key in help returns to settings instead
      * of the main menu.
      */
     public boolean confirmPending;
     
     /**
      * Blink of the start-prompt text. cursorBlink counts up to 10 while shown and back to 0 while
      * hidden, so each phase lasts about eleven frames.
      */
     public int cursorBlink;
     public boolean cursorOn;
     
       public SpriteAnimation subLayer;
       
      /**
       * Loading bar fill from 0 to 100. drawLoading raises it one step per frame up to 99. It only
       * reaches 100 after the loader reports completion.
       */
      public int loadProgress;
    
     public Image pandaImage;
     
     public boolean running;
     /**
      * Time of the previous loop pass; a gap of more than 3000 ms between passes is treated as the
      * app having been suspended.
      */
     public long lastFrameTime = System.currentTimeMillis();
     /**
      * Wipe state shared by every screen. transitionType 0 grows the covered arc from 0 to 90
      * degrees and 1 shrinks it. transitionDone gates handleInput and drawMenuHint.
      */
     public static byte transitionType;
     public static boolean transitionDone = true;
     public static int transitionAngle;
      
     /**
      * Result of findRank: whether the pet's score enters the table and at which 1-based position.
      */
     public boolean newHighScore;
     public int rankPosition;
     
    /**
     * Eleven achievement names (labelsMain) and descriptions (labelsAlt), indexed by achievement
     * number 0 to 10 in the list, detail page and reward panel.
     */
    public String[] labelsMain;
    public String[] labelsAlt;
    
    
     
    /**
     * Sets up everything needed before the first paint: full-screen mode, language text, app
     * properties, fonts, splash, shared images, high scores and achievements. Any exception is
     * printed and construction stops at that point, leaving the remaining resources unset.
     */
    public PetCanvas()
    {
        try 
        { 
            setFullScreenMode(true);
            // A fresh PlayerState is created here. Load action 1 later fills it from the "world"
            // record, and action 6 replaces it for a new pet.
            playerState = new PlayerState();
            KeyInput.clear();
            
            // Language strings must come first, because the achievement label tables built there
            // index into them.
            loadLanguage();
            readAppProperties();
            
            // Fonts are static; the check keeps a later canvas from reloading them and recomputing
            // the UiFont metrics.
            if(smallFont == null && largeFont == null)
            {
                smallFont = new BitmapFont(new DataInputStream(getClass().getResourceAsStream("/res/fontS.ssf")), null);
                
                // UiFont metrics come from the fonts: fontHeight and originY from the small font
                // (full height and ascent), lineHeight and originX from the large font. All later
                // layout math uses these four values.
                UiFont.fontHeight = smallFont.ascent + smallFont.descent;
                
                UiFont.originY = smallFont.ascent;
                
                largeFont = new BitmapFont(new DataInputStream(getClass().getResourceAsStream("/res/fontL.ssf")), null);
                
                UiFont.lineHeight = largeFont.ascent + largeFont.descent;
                
                
                UiFont.originX = largeFont.ascent;
            }
             
            
                
            // Leaves gameState at 5, so the first paint shows the splash, which in turn starts the
            // menu load.
            initSplash();
          
            arrowImage = Image.createImage("/res/arrow.png");
            buttonImage = Image.createImage("/res/button.png");
            infoButtonImage = Image.createImage("/res/infoButton.png");
            // The two fields share one image; drawing code uses either name interchangeably.
            arrowCopy = arrowImage;
           
             // High scores are read before Achievements is constructed, so the tables exist before
             // anything can save them.
             loadHighScores();
            achievements = new Achievements(this);
        }
        catch (Exception ex) 
        { 
            ex.printStackTrace(); 
        }
    }
    
    private void loadLanguage()
    {
        // Afterwards both label tables pick ids 0 to 5, 9, 10 and 15 to 17 of their id lists,
        // giving eleven entries. For example labelsMain[6] is langStrings[labelIdsA[9]].
        langStrings = new LangLoader().load("/res/txt.lang");
        
        labelsMain = new String[]{ 
        lookupStrings(StringIds.labelIdsA)[0], 
        lookupStrings(StringIds.labelIdsA)[1], 
        lookupStrings(StringIds.labelIdsA)[2], 
        lookupStrings(StringIds.labelIdsA)[3], 
        lookupStrings(StringIds.labelIdsA)[4], 
        lookupStrings(StringIds.labelIdsA)[5], 
        lookupStrings(StringIds.labelIdsA)[9], 
        lookupStrings(StringIds.labelIdsA)[10], 
        lookupStrings(StringIds.labelIdsA)[15], 
        lookupStrings(StringIds.labelIdsA)[16], 
        lookupStrings(StringIds.labelIdsA)[17] };
        
        labelsAlt = new String[]{ 
        lookupStrings(StringIds.labelIdsB)[0], 
        lookupStrings(StringIds.labelIdsB)[1], 
        lookupStrings(StringIds.labelIdsB)[2], 
        lookupStrings(StringIds.labelIdsB)[3], 
        lookupStrings(StringIds.labelIdsB)[4], 
        lookupStrings(StringIds.labelIdsB)[5], 
        lookupStrings(StringIds.labelIdsB)[9], 
        lookupStrings(StringIds.labelIdsB)[10], 
        lookupStrings(StringIds.labelIdsB)[15], 
        lookupStrings(StringIds.labelIdsB)[16], 
        lookupStrings(StringIds.labelIdsB)[17] };
    }
    
    /**
     * Maps each id to its language string, in order, into a new array of the same length; an id
     * beyond langStrings raises ArrayIndexOutOfBoundsException.
     */
    private static String[] lookupStrings(int[] ids)
    {
        String[] out = new String[ids.length];
        
        for(int i = 0; i < out.length; i++)
        {
            out[i] = langStrings[ids[i]];
        }
        
        return out;
    }
    
    // Khởi tạo màn hình giới thiệu (Splash) chứa ảnh logo
    private void initSplash()
    {
        // If the logo fails to load, splashFrames stays null and drawSplash then draws nothing;
        // the splash never calls startAction in that case.
        try
        {
            this.splashFrames = new Image[]
                {
                Image.createImage("/res/logo.png"),
                };
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        // One duration per frame, counted in paint calls: 3 * 20 gives 60 frames on screen unless
        // a key skips it.
        splashDurations = new int[] 
        { 
            3 * 20 
        };
        
        gameState = 5;
    }
    
    // Vẽ màn hình Splash và chuyển sang khung tiếp theo khi hết thời gian
    private void drawSplash(Graphics graphics)
    {
        // The skip check runs before the bounds test, so a key press on the last frame ends the
        // splash in this same paint.
        checkSplashSkip();
        
        if(splashFrames != null)
        {
            // Once every frame has been shown, the frames are released and startAction(0) moves to
            // loading, which loads the menu.
            if(splashIndex >= splashFrames.length)
            {
                splashFrames = null;
                startAction((byte)0);
                return;
            }
            
            // Background color per splash frame, indexed by splashIndex; only the first entry is
            // used while there is a single frame.
            int[] cols = new int[]
                {
                103 << 16 | 7 << 8 | 7,
                254 << 16 | 0 << 8 | 0
                };
            
            graphics.setColor(cols[splashIndex]);
            graphics.fillRect(0, 0, 240, 320);
            
            // Centers the frame: a 100-pixel-wide logo gives x = (240 - 100) / 2 = 70.
            int x = (240 - splashFrames[splashIndex].getWidth()) / 2;
            int y = (320 - splashFrames[splashIndex].getHeight()) / 2;
            
            graphics.drawImage(splashFrames[splashIndex], x, y, 0);
            
            // After the frame's duration runs out the index advances, but the next frame (or the
            // end-of-splash step) only takes effect on the following paint.
            if(splashTicks >= splashDurations[splashIndex])
            {
                splashIndex++;
                splashTicks = 0;
                return;
            }
            
            splashTicks++;
        }
    }
    
    // Bỏ qua khung Splash hiện tại khi nhấn phím
    private void checkSplashSkip()
    {
        // Each paint in which key mask 1048576 is held skips one frame and restarts the tick
        // count.
        if(KeyInput.isHeld(1048576))
        {
            splashIndex++;
            splashTicks = 0;
        }
    }
    
    // Vẽ dòng bản quyền
    private static void drawCopyright(Graphics graphics)
    {
        // Width is the screen minus two soft-key widths and x is one soft-key width, so the line
        // sits between the soft-key buttons. It is placed so that its last line ends at the bottom
        // of the screen.
        TextLabel copyLabel = new TextLabel("(C) 2008 SAMPLESTUDIO.", 240 - PetCanvas.softKeyWidth(buttonImage) * 2, UiFont.fontHeight, 10, UiFont.font, true, smallFont);
        copyLabel.setStyle((byte)3, 0, 0xffffff, 0);
        copyLabel.draw(graphics, PetCanvas.softKeyWidth(buttonImage), 320 - PetCanvas.textHeight(copyLabel, UiFont.fontHeight));
    }
    
    /**
     * One frame: input is read and handled first, then only the current gameState's screen is
     * drawn, so a state change made by input already shows in this frame. Any exception is printed
     * and the frame is dropped.
     */
    public final synchronized void paint(Graphics graphics)
    {
        try 
        { 
            clipper = RendererFactory.create(graphics);
            TextLabel petNameInput = null;
            // KeyInput.update must run before handleInput so that the handlers see this frame's
            // key state.
            KeyInput.update();
            
            handleInput();
            
            switch(gameState)
            {
                case 0:
                    drawGame(graphics);
                    break;
                    
                case 1:
                    drawScreen(graphics);
                    drawMenuHint(graphics);
                    break;
                    
                case 2:
                    // finishLoading runs only once the loader thread has finished and the bar
                    // shows 100. It changes gameState at once, but this frame still draws the
                    // loading screen.
                    if(loadFinished && loadProgress == 100)
                        finishLoading();
                    
                    drawLoading(graphics);
                    
                    // closeRequested is raised by finishLoading, so loading resources are freed
                    // only after the final loading frame is drawn.
                    if(closeRequested)
                        releaseLoading();
                    break;
                    
                case 3:
                    switch(dialogState)
                    {
                        // Phase 0 plays the wipe over the menu and switches to phase 1, which
                        // accepts input, when the wipe is complete.
                        case 0:
                            drawMainMenu(graphics);
                            drawCopyright(graphics);
                            if(drawTransition(graphics, 0, 0))
                                dialogState = 1;
                            break;
                            
                        case 1:
                            drawMainMenu(graphics);
                            drawCopyright(graphics);
                            break;
                            
                        // Phase 2 is the exit wipe started by requestState(2); when it completes,
                        // applyState moves to loading.
                        case 2:
                            drawMainMenu(graphics);
                            drawCopyright(graphics);
                            if(drawTransition(graphics, 0, 0))
                                applyState();
                            break;
                    }
                    break;
                    
                case 4:
                    drawSettings(graphics);
                    break;
                    
                case 5:
                    drawSplash(graphics);
                    break;

                case 8:
                    switch(shopMode)
                    {
                        case 0:
                            drawNameEntry(graphics);
                            break;

                        case 1:
                            drawNameEntry(graphics);
                            if(drawTransition(graphics, 0, 0))
                                applyState();
                            break;
                    }
                    break;
                    
                case 10:
                    drawHelp(graphics);
                    break;
                    
                case 11:
                    drawAbout(graphics);
                    break;
                    
                case 13:
                    drawDialog(graphics);
                    break;
                    
                case 14:
                    drawHighScores(graphics);
                    break;

                case 16:
                    // Start prompt built fresh each frame; it is drawn only while cursorOn is
                    // true, which makes it blink.
                    petNameInput = new TextLabel(langStrings[85], 224, UiFont.lineHeight, 10, UiFont.font, true, largeFont);
                    petNameInput.setStyle((byte)3, 0, 0xffffff, 0);

                    switch(dialogState)
                    {
                        case 1:
                            if(backdropImage != null)
                            {
                                graphics.drawImage(backdropImage, 0, 0, 0);

                                if(cursorOn)
                                    petNameInput.draw(graphics, 8, 320 - PetCanvas.textHeight(petNameInput, UiFont.lineHeight) - UiFont.lineHeight * 1);
                            }
                            else
                            {
                                PetCanvas.fillScreen(graphics, 0);
                                drawMenuBackground(graphics, true, false);

                                if(titleImage != null)
                                    graphics.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 0, 0);
                                
                                // Four nested fills with insets 0, 3, 4 and 6 pixels form the
                                // banded frame that drawMainMenu also draws. panelHeight is set
                                // here as well, so the menu has it when first drawn.
                                int panelY = titleHeight + 4;
                                
                                // Leaves room for the title, 4-pixel gaps and a 24-pixel soft-key
                                // strip: a 60-pixel title gives 320 - 60 - 8 - 24 = 228.
                                panelHeight = 320 - titleHeight - 8 - 24;
                                
                                graphics.setColor(0x202342);
                                graphics.fillRect(0, panelY, 240, panelHeight);
                                
                                graphics.setColor(0xffffaa);
                                graphics.fillRect(0, panelY + 3, 240, panelHeight - 6);

                                graphics.setColor(0x202342);
                                graphics.fillRect(0, panelY + 4, 240, panelHeight - 8);

                                graphics.setColor(0xffffaa);
                                graphics.fillRect(0, panelY + 6, 240, panelHeight - 12);

                                drawCorners(graphics, 240 - scrollX, panelY + 6 + panelHeight - 12 - scrollY, 0, panelY + 6 + panelHeight - 12 - scrollY);

                                if(cursorOn)
                                    petNameInput.draw(graphics, 8, panelY + (panelHeight - PetCanvas.textHeight(petNameInput, UiFont.lineHeight)) / 2);
                            }
                            break;
                    }

                    drawCopyright(graphics);

                    // Visibility toggles when the counter reaches 10 going up or 0 going down, so
                    // shown and hidden phases each last about eleven frames.
                    if(cursorOn)
                    {
                        if(cursorBlink < 10)
                            cursorBlink++;
                        else
                            cursorOn = false;
                    }
                    else
                    {
                        if(cursorBlink > 0)
                            cursorBlink--;
                        else
                            cursorOn = true;
                    }
                    break;

                case 17:
                    // Paused screen: a frame with a centered notice; handleInput returns to
                    // previousState when key mask 1048576 is held.
                    PetCanvas.drawFrameScreen(graphics, clipper, frameImage);
                    petNameInput = new TextLabel(langStrings[129], 224, UiFont.lineHeight, 10, UiFont.font, true, largeFont);
                    petNameInput.setStyle((byte)3, 0, 0xffffff, 0);
                    petNameInput.draw(graphics, 8, (320 - PetCanvas.textHeight(petNameInput, UiFont.lineHeight)) / 2);
                    break;

                case 18:
                    drawAchievements(graphics);
                    break;

                // States 6 and 9 draw nothing and handleInput ignores them.
                case 6:
                case 9:
                    break;
            }
        } 
        catch (Exception ex) 
        { 
            ex.printStackTrace(); 
        }
    }
    
    /**
     * Main loop: asks for a repaint, then sleeps. Because repaint only queues a paint, each pass
     * lasts at least the sleep time.
     */
    public final void run()
    { 
        while (running) 
        { 
            repaint(); 
            
            // A gap of more than three seconds since the last pass is taken as a suspension, and
            // hideNotify switches to the paused state.
            if((System.currentTimeMillis()-lastFrameTime) > 3000)
                hideNotify();
            
            lastFrameTime = System.currentTimeMillis();
            
            try 
            { 
                if (gameState == 9) 
                    Thread.sleep(150);
                else
                    Thread.sleep(20);
            } 
            catch (InterruptedException ex) 
            { } 
        } 
    }
    
    /**
     * Every branch starts by clearing the screen and drawing the background layer, so overlays and
     * the exit wipe draw over the current scene.
     */
    private void drawGame(Graphics graphics)
    {
        PetCanvas.fillScreen(graphics, 0);
        drawBackground(graphics);
        switch(menuState)
        {
            case 1:
                // The world clock only advances when subState is 0 (see updateWorldTime), so
                // status pages and message panels pause time.
                updateWorldTime();
                switch(subState)
                {
                    case 0:
                        pet.update();
                        // Achievement progress ticks on every frame except when the pet is in
                        // activity kind 0 with id 4, the same case in which toolbar confirm is
                        // ignored.
                        if(pet.activityKind != 0 || pet.activityId != 4)
                            achievements.tick();
                        pet.render(graphics);
                        drawToolbar(graphics);
                        // The hint animation sits in the bottom-right corner, aligned with its
                        // current frame's size. Without it, the panda image is drawn at that
                        // corner instead.
                        if(hintLayer != null)
                            hintLayer.playFrame(graphics, PetCanvas.offset(240 - PetCanvas.layerWidth(hintLayer), 0), PetCanvas.offset(320 - PetCanvas.layerHeight(hintLayer), 0));
                        else if(pandaImage != null)
                        {
                            PetCanvas.resetClip(graphics);
                            graphics.drawImage(pandaImage, 240 - pandaImage.getWidth(), 320 - pandaImage.getHeight(), 0);
                        }
                        PetCanvas.resetClip(graphics);
                        break;
                        
                    // End-of-game panel: a 160x160 panel at (40, 80) with text centered in its
                    // 148-pixel inner height. Its row limit is 148 / fontHeight, so it shows as
                    // many rows as fit.
                    case 3:
                        int x = offset(40, 0);
                        int y = offset(80, 0);
                        PetCanvas.drawPanel(graphics, x, y, 160, 160, true);
                        
                        TextLabel followingLabel = new TextLabel(langStrings[104], 136, UiFont.fontHeight, 148 / UiFont.fontHeight, UiFont.font, true, PetCanvas.smallFont);
                        followingLabel.setStyle((byte)3, 0, 0xffffff, 0);
                        followingLabel.draw(graphics, x + 12, y + 6 + (148 - PetCanvas.textHeight(followingLabel, UiFont.fontHeight)) / 2);
                        break;
                        
                    case 4:
                        drawStatus(graphics);
                        break;
                        
                    case 7:
                        pet.update();
                        pet.render(graphics);
                        drawMessage(graphics);
                        break;
                        
                    case 8:
                        pet.update();
                        pet.render(graphics);
                        drawReward(graphics);
                        break;
                }
                
                // Debug overlay, toggled by the key sequence in handleInput. It prints the world
                // clock and the five stats in rows 20 pixels apart, and draws the stat picked by
                // playerState.lives in a different color.
                if(playerState.paused)
                {
                    handleDebugInput();
                    
                    PetCanvas.resetClip(graphics);
                    graphics.setColor(0xffffff);
                    graphics.drawString("TIME=" + playerState.worldTime, 0, 0, 0);
                    
                    for(int i = 0; i < 5; i++)
                    {
                        if(i != playerState.lives)
                            graphics.setColor(0xf1de3a);
                        else
                            graphics.setColor(0xff0000);
                        
                        switch(i)
                        {
                            case 0:
                                graphics.drawString("HUNGER=" + pet.hunger, 0, 20, 0);
                                break;
                                
                            case 1:
                                graphics.drawString("CLEANNESS=" + pet.cleanness, 0, 40, 0);
                                break;
                                
                            case 2:
                                graphics.drawString("MOOD=" + pet.mood, 0, 60, 0);
                                break;
                                
                            case 3:
                                graphics.drawString("TIREDNESS=" + pet.tiredness, 0, 80, 0);
                                break;
                                
                            case 4:
                                graphics.drawString("DAYS=" + pet.days, 0, 100, 0);
                                break;
                        }
                    }
                }
                
                drawMenuHint(graphics);
                break;
                
            case 2:
                // When the exit wipe finishes, applyState switches to loading. Game images are
                // released except for action 5, which only swaps the pet's images and keeps the
                // toolbar images loaded.
                if(drawTransition(graphics, 0, 0))
                {
                    applyState();
                    if(pendingAction != 5)
                        releaseGameImages();
                }
                break;
        }
    }
    
    public final void keyPressed(int keyCode) 
    {
        // Math.abs folds negative key codes onto positive ones before KeyInput records them.
        KeyInput.press(Math.abs(keyCode));
    }
    
    public final void keyReleased(int keyCode) 
    {
        KeyInput.release(Math.abs(keyCode));
    }
    
    // Chỉnh chỉ số thú cưng trong bảng gỡ lỗi
    private void handleDebugInput()
    {
        // Key masks 1 and 2 step the selected stat through 0 to 4 with wraparound. Masks 4 and 8
        // lower or raise that stat: hunger, cleanness, mood and tiredness stay within 0 to 100,
        // days only has a floor of 0.
        if(KeyInput.isHeld(1))
        {
            if(playerState.lives > 0)
                playerState.lives--;
            else
                playerState.lives = 4;
        }
        else if(KeyInput.isHeld(2))
        {
            if(playerState.lives < 4)
                playerState.lives++;
            else
                playerState.lives = 0;
        }
        else if(KeyInput.isHeld(4))
        {
            switch(playerState.lives)
            {
                case 0:
                    if(pet.hunger > 0)
                    {
                        pet.hunger--;
                    }
                    break;
                    
                case 1:
                    if(pet.cleanness > 0)
                    {
                        pet.cleanness--;
                    }
                    break;
                    
                case 2:
                    if(pet.mood > 0)
                    {
                        pet.mood--;
                    }
                    break;
                    
                case 3:
                    if(pet.tiredness > 0)
                    {
                        pet.tiredness--;
                    }
                    break;
                    
                case 4:
                    if(pet.days > 0)
                    {
                        pet.days--;
                    }
                    break;
            }
        }
        else if(KeyInput.isHeld(8))
        {
            switch(playerState.lives)
            {
                case 0:
                    if(pet.hunger < 100)
                    {
                        pet.hunger++;
                    }
                    break;
                    
                case 1:
                    if(pet.cleanness < 100)
                    {
                        pet.cleanness++;
                    }
                    break;
                    
                case 2:
                    if(pet.mood < 100)
                    {
                        pet.mood++;
                    }
                    break;
                    
                case 3:
                    if(pet.tiredness < 100)
                    {
                        pet.tiredness++;
                    }
                    break;
                    
                case 4:
                    pet.days++;
                    break;
            }
        }
        else if(KeyInput.isHeld(32768))
        {
            // Key mask 32768 puts the pet to rest directly.
            pet.rest();
        }
    }
    
    // Xử lý nhập liệu người dùng trên menu
    private void handleInput()
    {
        // While a wipe runs, every state except the paused state 17 ignores input, so keys cannot
        // cut a transition short.
        if(!transitionDone)
        {
            if(gameState != 17)
                return;
        }
        
        switch(gameState)
        {
            case 0:
                // Key mask 65536 opens settings from gameplay (choice 0) and clears keys so the
                // same press is not seen again in settings.
                if(KeyInput.isHeld(65536))
                {
                    if(gameState == 0)
                    {
                        openSettings((byte)0);
                        KeyInput.clear();
                    }
                    return;
                }
                
                switch(subState)
                {
                    case 0:
                        // Key mask 131072 opens the status page in subState 4, and the same key in
                        // subState 2 or 4 closes it again.
                        if(KeyInput.isHeld(131072))
                        {
                            subState = 4;
                            KeyInput.clear();
                            return;
                        }
                        
                        handleToolbarInput();
                        break;
                        
                    case 2:
                    case 4:
                        if(KeyInput.isHeld(131072))
                        {
                            subState = 0;
                            KeyInput.clear();
                        }
                        break;
                        
                    case 3:
                        // On the end-of-game panel, confirm records the score in the table, drops
                        // pet ownership and loads action 2, which saves and returns to the main
                        // menu.
                        if(KeyInput.isHeld(1048576))
                        {
                            insertHighScore();
                            ownsPet = false;
                            startAction((byte)2);
                        }
                        break;
                        
                    case 5:
                        if(KeyInput.isHeld(1048576))
                        {
                            // Confirm closes the tutorial text and advances the tutorial index.
                            // Above index 8 the shown flag stays set; otherwise it is cleared.
                            subState = 0;
                            playerState.tutorialIndex++;
                            if(playerState.tutorialIndex > 8)
                                return;
                            playerState.tutorialShown = false;
                            return;
                        }
                        promptLabel.scroll((byte) 1);
                        break;
                        
                    case 7:
                        // Closing the message panel also applies a pending upgrade. The flag is
                        // cleared, and below stage 2 the pet advances one stage with action 5
                        // reloading its images.
                        if(KeyInput.isHeld(1048576))
                        {
                            subState = 0;
                            if(playerState.loaded)
                            {
                                playerState.loaded = false;
                                if(pet.stage < 2)
                                {
                                    pet.stage++;
                                    startAction((byte)5);
                                }
                            }
                        }
                        // The visible message, reward and tutorial labels scroll every frame while
                        // their panel is open, even in a frame where confirm closes the panel.
                        menuLabel.scroll((byte) 1);
                        break;
                        
                    case 8:
                        if(KeyInput.isHeld(1048576))
                        {
                            subState = 0;
                        }
                        shopLabel.scroll((byte)1);
                        break;
                }
                
                // Chuỗi phím bí mật bật/tắt bảng gỡ lỗi
                if(KeyInput.matchSequence(new int[] { 32, 128, 2048, 8192, 8192, 2048, 128, 32 }))
                    playerState.paused = !playerState.paused;
                break;

            case 1:
                if(KeyInput.isHeld(65536))
                {
                    openSettings((byte)1);
                    KeyInput.clear();
                    return;
                }
                
                // With the debug overlay on, key mask 16 restarts the activity screen through
                // begin(true) instead of passing input to it.
                if(playerState.paused && KeyInput.isHeld(16))
                {
                    activeScreen.begin(true);
                    return;
                }
                
                activeScreen.handleInput();
                break;

            case 3:
                if(dialogState == 1)
                {
                    handleMainMenuInput();
                    KeyInput.clear();
                }
                break;
                
            case 4:
                handleSettingsInput();
                KeyInput.clear();
                break;

            case 6:
                break;

            case 8:
                handleNameEntryInput();
                KeyInput.clear();
                break;
                
            case 9:
                break;
                
            case 10:
                handleHelpInput();
                KeyInput.clear();
                break;
                
            case 11:
                handleAboutInput();
                KeyInput.clear();
                break;
                
            case 13:
                handleDialogInput();
                KeyInput.clear();
                break;
                
            case 14:
                handleHighScoresInput();
                KeyInput.clear();
                break;
                
            case 15:
                // Sound prompt: keys 65536 and 1048576 turn sound on, 131072 turns it off; either
                // way the start prompt (16) follows.
                if(KeyInput.isHeld(65536) || KeyInput.isHeld(1048576))
                {
                    soundOn = true;
                    requestState((byte)16);
                }
                else if(KeyInput.isHeld(131072))
                {
                    soundOn = false;
                    requestState((byte)16);
                }
                
                KeyInput.clear();
                break;
                
            case 16:
                if(dialogState == 1)
                {
                    if(KeyInput.isHeld(1048576))
                    {
                        // Confirming the start prompt opens the main menu. The row count is
                        // computed here from the panel height: with panelHeight 228, a 16-pixel
                        // arrow and originX 12 it gives (228 - 32 - 8) / 24 = 7 rows.
                        requestState((byte)3);
                        panelHeight = 320 - titleHeight - 8 - 24;
                        visibleRows = (panelHeight - frameHeight(arrowCopy) *2 - 8) / (UiFont.originX * 2);
                    }
                }
                break;

            case 17:
                // Returns directly to the saved state without applyState, so that state's phase
                // fields keep their values.
                if(KeyInput.isHeld(1048576))
                    gameState = previousState;
                break;

            case 18:
                handleAchievementsInput();
                KeyInput.clear();
                break;
        }
    }
    
    public static void fillScreen(Graphics graphics, int bgColor)
    {
        // Resets the clip to the whole screen before filling, so earlier clipped drawing cannot
        // limit the fill.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, 240, 320);
    }
    
    public static void resetClip(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
    }
    
    // Xử lý hiệu ứng chuyển cảnh xoay (Kiểu mở xoay vòng)
    private static void startTransition(byte type)
    {
        // Type 0 starts with nothing covered and grows; type 1 starts fully covered at 90 degrees
        // and shrinks.
        transitionType = type;
        transitionDone = false;
        
        if(transitionType == 0)
            transitionAngle = 0;
        else if(transitionType == 1)
            transitionAngle = 90;
    }
    
    /**
     * Advances the wipe by 2 degrees per call and returns true once it has finished. A full wipe
     * therefore takes 45 frames, and the x and y arguments are not used.
     */
    private static boolean drawTransition(Graphics graphics, int x, int y)
    {
        resetClip(graphics);
        graphics.setColor(0x0e0227);
        // Four arcs start at 0, 90, 180 and 270 degrees, each spanning transitionAngle, so at 90
        // they form a full disc. The disc is 426 across and centered on (120, 160). Its radius of
        // 213 exceeds the 200-pixel distance to each screen corner, so it covers the whole screen.
        graphics.fillArc(-93, -53, 426, 426, 90, transitionAngle);
        graphics.fillArc(-93, -53, 426, 426, 0, transitionAngle);
        graphics.fillArc(-93, -53, 426, 426, 180, transitionAngle);
        graphics.fillArc(-93, -53, 426, 426, 270, transitionAngle);
        
        if(transitionType == 0)
        {
            if(transitionAngle < 90)
                transitionAngle += 2;
            else
                transitionDone = true;
        }
        else if(transitionType == 1)
        {
            if(transitionAngle > 0)
                transitionAngle -= 2;
            else
                transitionDone = true;
        }
        
        return transitionDone;
    }
    
    // Vẽ các biểu tượng trạng thái cuộn ở dưới cùng
    private void drawToolbar(Graphics graphics)
    {
        // Nothing is drawn until loadGameImages has filled statusIcons.
        if(statusIcons != null)
        {
            int iconWidth;
            int iconHeight;
            PetCanvas.resetClip(graphics);
            
            switch(playerState.mode)
            {
                case 0:
                    drawIconRow(graphics, 0);
                    break;
                    
                case 1:
                {
                    // Modes 1, 2 and 3 draw the game, feed or item column above its status icon,
                    // then the status row. Arrows appear above the column when earlier entries
                    // exist and below it when later entries exist.
                    int[] pos = drawSubMenu(graphics, 2);
                    
                    int cnt = 0;
                    
                    drawIconRow(graphics, 0);
                    if(subMenuType == 0 && gameIcons != null)
                    {
                        iconWidth = gameIcons[0].getWidth();
                        iconHeight = gameIcons[0].getHeight();
                        
                        // At most three entries are visible, so the lower arrow sits three icon
                        // heights below the column top when the list is longer.
                        if(gameIcons.length > 3)
                            cnt = 3;
                        else
                            cnt = gameIcons.length;
                        
                        if((gameSelected + gameOffset) > 0)
                            PetCanvas.drawFrame(graphics, arrowCopy, 2, pos[0] + (iconWidth - PetCanvas.frameWidth(arrowCopy)) / 2, pos[1] - PetCanvas.frameHeight(arrowCopy) - arrowBob);
                        if((gameSelected + gameOffset) < (gameIcons.length - 1))
                            PetCanvas.drawFrame(graphics, arrowCopy, 1, pos[0] + (iconWidth - PetCanvas.frameWidth(arrowCopy)) / 2, pos[1] + cnt * iconHeight + arrowBob);
                        // The arrows bounce between 0 and 3 pixels, turning around at either end.
                        if(arrowUp)
                        {
                            if(arrowBob < 3)
                                arrowBob++;
                            else
                                arrowUp = false;
                        }
                        else
                        {
                            if(arrowBob > 0)
                                arrowBob--;
                            else
                                arrowUp = true;
                        }
                    }
                    break;
                }
                    
                case 2:
                {
                    int[] pos = drawSubMenu(graphics, 0);
                    
                    int cnt = 0;
                    
                    drawIconRow(graphics, 0);
                    if(subMenuType == 0 && feedIcons != null)
                    {
                        iconWidth = feedIcons[0].getWidth();
                        iconHeight = feedIcons[0].getHeight();
                        
                        if(feedIcons.length > 3)
                            cnt = 3;
                        else
                            cnt = feedIcons.length;
                        
                        if((feedSelected + feedOffset) > 0)
                            PetCanvas.drawFrame(graphics, arrowCopy, 2, pos[0] + (iconWidth - PetCanvas.frameWidth(arrowCopy)) / 2, pos[1] - PetCanvas.frameHeight(arrowCopy) - arrowBob);
                        if((feedSelected + feedOffset) < (feedIcons.length - 1))
                            PetCanvas.drawFrame(graphics, arrowCopy, 1, pos[0] + (iconWidth - PetCanvas.frameWidth(arrowCopy)) / 2, pos[1] + cnt * iconHeight + arrowBob);
                        if(arrowUp)
                        {
                            if(arrowBob < 3)
                                arrowBob++;
                            else
                                arrowUp = false;
                        }
                        else
                        {
                            if(arrowBob > 0)
                                arrowBob--;
                            else
                                arrowUp = true;
                        }
                    }
                    break;
                }
                    
                case 3:
                {
                    int[] pos = drawSubMenu(graphics, 1);
                    
                    int cnt = 0;
                    
                    drawIconRow(graphics, 0);
                    if(subMenuType == 0 && itemIcons != null)
                    {
                        iconWidth = itemIcons[0].getWidth();
                        iconHeight = itemIcons[0].getHeight();
                        
                        if(itemIcons.length > 3)
                            cnt = 3;
                        else
                            cnt = itemIcons.length;
                        
                        if((itemSelected + itemOffset) > 0)
                            PetCanvas.drawFrame(graphics, arrowCopy, 2, pos[0] + (iconWidth - PetCanvas.frameWidth(arrowCopy)) / 2, pos[1] - PetCanvas.frameHeight(arrowCopy) - arrowBob);
                        if((itemSelected + itemOffset) < (itemIcons.length - 1))
                            PetCanvas.drawFrame(graphics, arrowCopy, 1, pos[0] + (iconWidth - PetCanvas.frameWidth(arrowCopy)) / 2, pos[1] + cnt * iconHeight + arrowBob);
                        if(arrowUp)
                        {
                            if(arrowBob < 3)
                                arrowBob++;
                            else
                                arrowUp = false;
                        }
                        else
                        {
                            if(arrowBob > 0)
                                arrowBob--;
                            else
                                arrowUp = true;
                        }
                    }
                    break;
                }
                    
                // Mode 4 replaces the status row with the menu icon row.
                case 4:
                    drawIconRow(graphics, 1);
                    break;
            }
        }
    }
    
    /**
     * Draws one icon row centered across the screen near the bottom, with a selector frame
     * centered behind the selected icon. Type 0 is the status row and type 1 the menu row; other
     * types draw nothing.
     */
    private void drawIconRow(Graphics graphics, int type)
    {
        Image[] images = null;
        int sel = 0;
        
        if(type == 0)
        {
            images = statusIcons;
            sel = statusSelected;
        }
        else if(type == 1)
        {
            images = menuIcons;
            sel = menuSelected;
        }
        
        if(images != null)
        {
            int count = images.length;
            int size = images[0].getWidth();
            int height = images[0].getHeight();
            // Icons are spaced by half their width. Four 40-pixel icons give 4 * 40 + 3 * 20 = 220
            // pixels of row and startX = (240 - 220) / 2 = 10.
            int spacing = size / 2;
            
            int startX = (240 - ((size * count) + (spacing * (count - 1)))) / 2;
            // The row's top sits one icon height plus two thirds of one above the bottom edge.
            int startY = PetCanvas.offset(320 - height - (height * 2) / 3, 0);
            
            for(int idx = 0; idx < count; idx++)
            {
                PetCanvas.resetClip(graphics);
                
                if(idx == sel && selectorImage != null)
                    graphics.drawImage(selectorImage, startX - (selectorImage.getWidth() - size) / 2, startY - (selectorImage.getHeight() - height) / 2, 0);
                
                graphics.drawImage(images[idx], startX, startY, 0);
                startX += size + spacing;
            }
        }
    }
    
    // Vẽ cột menu con phía trên biểu tượng trạng thái và trả về vị trí ô đầu tiên
    private int[] drawSubMenu(Graphics graphics, int ty)
    {
        // Returns the top-left of the column's first visible slot for arrow placement, or {0, 0}
        // when nothing is drawn.
        PetCanvas.resetClip(graphics);
        
        Image[] images = null;
        int sel = 0;
        int off = 0;
        
        int size = 0;
        int iconHeight = 0;
        int spacing = 0;
        int width = 0;
        int[] out = new int[2];
        
        // Rebuilds the status row geometry so the column can line up with the status icon it
        // belongs to.
        if(statusIcons != null)
        {
            int cnt = statusIcons.length;
            size = statusIcons[0].getWidth();
            iconHeight = statusIcons[0].getHeight();
            
            spacing = size / 2;
            width = (size * cnt) + (spacing * (cnt - 1));
        }
        
        int startX = (240 - width) / 2;
        
        // Feed sits over status icon 0, items over icon 1 and games over icon 2, matching the
        // sub-menus that confirm opens from those status icons.
        if(ty == 0)
        {
            images = feedIcons;
            sel = feedSelected;
            off = feedOffset;
        }
        else if(ty == 1)
        {
            images = itemIcons;
            sel = itemSelected;
            off = itemOffset;
            
            startX = startX + (size + spacing);
        }
        else if(ty == 2)
        {
            images = gameIcons;
            sel = gameSelected;
            off = gameOffset;
            
            startX = startX + ((size + spacing) * 2);
        }
        
        if(images != null)
        {
            int cnt = images.length;
            int slotWidth = images[0].getWidth();
            int slotHeight = images[0].getHeight();

            // Centers the wider column slot over the status icon.
            startX = startX - (slotWidth - size) / 2;
            
            int startY = offset(320 - iconHeight - (iconHeight * 2) / 3, 0);
            
            // Lifts the column by the selector frame's overhang so the column starts at the
            // selector's top rather than the icon's.
            if(selectorImage != null)
                startY = startY - (selectorImage.getHeight() - iconHeight) / 2;

            int length;

            if(cnt > 3)
                length = 3;
            else
                length = cnt;

            for(int i = 0; i < length; i++)
            {
                switch(subMenuType)
                {
                    case 0:
                        if(i == sel)
                            graphics.setColor(0xe82372);
                        else
                            graphics.setColor(0x3950);

                        if(playerState.mode != 0)
                        {
                            // Slots stack upward from startY: with three slots 30 pixels tall and
                            // startY 250, slot 0 is at 160, slot 1 at 190 and slot 2 at 220.
                            // Entries are drawn from images[off + i], so the window shows the
                            // scrolled part of the list.
                            graphics.fillRect(startX, startY - ((length - i) * slotHeight), slotWidth, slotHeight);
                            graphics.drawImage(images[off + i], startX, startY - ((length - i) * slotHeight), 0);
                            if(i == sel)
                            {
                                graphics.drawImage(subSelectorImage, startX + (slotWidth - subSelectorImage.getWidth()) / 2, (startY - ((length - i) * slotHeight)) + (slotHeight - subSelectorImage.getHeight()) / 2 + 1, 0);
                            }
                        }

                        if(i == 0)
                        {
                            out[0] = startX;
                            out[1] = startY - ((length - i) * slotHeight);
                        }
                        break;
                }
            }
        }
        
        return out;
    }
    
    // Xử lý nhập liệu người dùng cho menu
    private void handleToolbarInput()
    {
        // Element count of the array for the current mode; it bounds both wraparound and
        // scrolling.
        int cnt = 0;
        
        switch(playerState.mode)
        {
            case 0:
                cnt = statusIcons.length;
                break;
                
            case 1:
                cnt = gameIcons.length;
                break;
                
            case 2:
                cnt = feedIcons.length;
                break;
                
            case 3:
                cnt = itemIcons.length;
                break;
                
            case 4:
                cnt = menuIcons.length;
                break;
        }
        
        if(subMenuType == 0)
        {
            int length;

            if(cnt > 3)
                length = 3;
            else
                length = cnt;
            
            // Key masks 8 and 4 move the status or menu row selection forward and back with
            // wraparound; in column modes they do nothing.
            if(KeyInput.isHeld(8))
            {
                switch(playerState.mode)
                {
                    case 0:
                        if(statusSelected < (cnt - 1))
                            statusSelected++;
                        else
                            statusSelected = 0;
                        return;
                        
                    case 4:
                        if(menuSelected < (cnt - 1))
                            menuSelected++;
                        else
                            menuSelected = 0;
                        return;
                }
                
                return;
            }
            else if(KeyInput.isHeld(4))
            {
                switch(playerState.mode)
                {
                    case 0:
                        if(statusSelected > 0)
                            statusSelected--;
                        else
                            statusSelected = cnt - 1;
                        return;
                        
                    case 4:
                        if(menuSelected > 0)
                            menuSelected--;
                        else
                            menuSelected = cnt - 1;
                        return;
                }
                
                return;
            }
            else if(KeyInput.isHeld(1))
            {
                switch(playerState.mode)
                {
                    case 1:
                        if(gameSelected > 0)
                            gameSelected--;
                        else if(gameOffset > 0)
                            gameOffset--;
                        break;
                        
                    case 2:
                        if(feedSelected > 0)
                            feedSelected--;
                        else if(feedOffset > 0)
                            feedOffset--;
                        else
                            return;
                        break;
                        
                    case 3:
                        if(itemSelected > 0)
                            itemSelected--;
                        else if(itemOffset > 0)
                            itemOffset--;
                        else
                            return;
                        break;
                        
                    default:
                        return;
                }

                return;
            }
            else if(KeyInput.isHeld(2))
            {
                switch(playerState.mode)
                {
                    case 1:
                        if(gameSelected < (length - 1))
                        {
                            gameSelected++;
                        }
                        else
                        {
                            if((gameSelected + gameOffset) < (cnt - 1))
                                gameOffset++;
                            else
                                return;
                        }
                        break;
                        
                    case 2:
                        if(feedSelected < (length - 1))
                        {
                            feedSelected++;
                        }
                        else
                        {
                            if((feedSelected + feedOffset) < (cnt - 1))
                                feedOffset++;
                            else
                                return;
                        }
                        break;
                        
                    case 3:
                        if(itemSelected < (length - 1))
                        {
                            itemSelected++;
                        }
                        else
                        {
                            if((itemSelected + itemOffset) < (cnt - 1))
                                itemOffset++;
                            else
                                return;
                        }
                        break;
                        
                    default:
                        return;
                }

                return;
            }
            else if(KeyInput.isHeld(1048576))
            {
                // Confirm is ignored while the pet is in activity kind 0 with id 4 or while a
                // tutorial is being shown.
                if(pet.activityKind == 0 && pet.activityId == 4)
                    return;

                if(playerState.tutorialShown)
                    return;

                switch(playerState.mode)
                {
                    case 0:
                        // Status icons 0, 1 and 2 open the feed, item and game columns, but only
                        // while the pet is not busy; otherwise a message explains the refusal.
                        // Icon 3 only acts while the pet is busy.
                        switch(statusSelected)
                        {
                            case 0:
                                if(!pet.busy)
                                    playerState.mode = 2;
                                else
                                    showMessage(langStrings[131]);
                                subMenuType = 0;
                                break;

                            case 1:
                                if(!pet.busy)
                                    playerState.mode = 3;
                                else
                                    showMessage(langStrings[131]);
                                subMenuType = 0;
                                break;

                            case 2:
                                if(!pet.busy)
                                    playerState.mode = 1;
                                else
                                    showMessage(langStrings[131]);
                                subMenuType = 0;
                                break;

                            case 3:
                                if(pet.busy)
                                    pet.useSelection((byte)1, 0);
                                else
                                    showMessage(langStrings[130]);
                                break;
                        }
                        break;

                    case 1:
                        // The last entry in each column is bbImage, which closes the column
                        // without a pet action. The item at absolute index 3 is sent as
                        // useSelection(0, 0) instead of an item call.
                        if((gameSelected + gameOffset) != (gameIcons.length - 1))
                            pet.useSelection((byte)(gameSelected + gameOffset), 1);
                        playerState.mode = 0;
                        break;

                    case 2:
                        if((feedSelected + feedOffset) != (feedIcons.length - 1))
                            pet.useSelection((byte)(feedSelected + feedOffset), 2);
                        playerState.mode = 0;
                        break;

                    case 3:
                        if((itemSelected + itemOffset) != (itemIcons.length - 1))
                        {
                            if((itemSelected + itemOffset) != 3)
                                pet.useSelection((byte)(itemSelected + itemOffset), 3);
                            else
                                pet.useSelection((byte)0, 0);
                        }
                        playerState.mode = 0;
                        break;
                }

                // Every confirm resets all column cursors and windows, so a reopened column starts
                // at its top.
                feedSelected = 0;
                gameSelected = 0;
                itemSelected = 0;
                feedOffset = 0;
                gameOffset = 0;
                itemOffset = 0;
            }
        }
    }
    
    private void drawBackground(Graphics graphics)
    {
        // Both branches fill with the same color and use backgroundLayer. With fixedBackground
        // set, activeBackground keeps whatever it held before.
        if(!playerState.fixedBackground)
        {
            if(playerState.isDay)
            {
                PetCanvas.fillScreen(graphics, 0xd2f263);
                activeBackground = backgroundLayer;
            }
            else
            {
                PetCanvas.fillScreen(graphics, 0xd2f263);
                activeBackground = backgroundLayer;
            }
        }
        else
            PetCanvas.fillScreen(graphics, 0xd2f263);
        
        if(activeBackground != null)
        {
            activeBackground.playFrame(graphics, PetCanvas.offset(0, 0), PetCanvas.offset(0, 0));
        }
        
        PetCanvas.resetClip(graphics);
    }
    
    /**
     * Adds an offset to a coordinate; drawing code wraps positions in it rather than adding them
     * inline.
     */
    public static int offset(int origin, int delta)
    {
        return origin + delta;
    }
    
    /**
     * Asks for a collection, then yields so the collector and other threads can run before drawing
     * resumes.
     */
    public static void collectGarbage()
    {
         System.gc();
         Thread.yield();    
    }
    
    /**
     * Five nested fills at insets 0, 1, 2, 4 and 5 pixels form the panel border. When asked, the
     * two-frame info button is drawn in the panel's lower-left inner corner.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean showCloseButton)
    {
        PetCanvas.resetClip(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(3394644);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(0);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        graphics.setColor(16777130);
        graphics.fillRect(x + 4 + 1, y + 4 + 1, width - 8 - 2, height - 8 - 2);
        
        if(infoButtonImage != null && showCloseButton)
        {
            // The button image holds two equal frames side by side. The clip shows one half, and
            // blinkFlag shifts the image left by one frame width to show the second.
            int icoWidth = infoButtonImage.getWidth() / 2;
            int icoHeight = infoButtonImage.getHeight();
            
            int iconY = (y + 4 + 1) + (height - 8 - 2) - icoHeight;
            int iconX = x + 4 + 1;
            
            graphics.setClip(iconX, iconY, icoWidth, icoHeight);
            graphics.drawImage(infoButtonImage, iconX - (blinkFlag ? icoWidth : 0), iconY, 0);
            
            // blinkStep counts up to 5 with the first frame shown, then down to 0 with the second,
            // so each frame shows for about six panel draws.
            if(blinkFlag)
            {
                if(blinkStep > 0)
                {
                    blinkStep--;
                    return;
                }
                
                blinkFlag = false;
                return;
            }
            
            if(blinkStep < 5)
            {
                blinkStep++;
                return;
            }
            
            blinkFlag = true;
        }
    }
    
    // Chạy trên luồng tải: nạp hoặc giải phóng tài nguyên theo hành động đang chờ
    public final void loadResources()
    {
        // Runs on the loader thread started by drawLoading; any exception is printed and loading
        // still ends, leaving whatever was loaded so far.
        try 
        { 
            switch(pendingAction)
            {
                case 0:
                    loadMenu();
                    achievements.load();
                    break;
                    
                case 1: 
                    // Continue a saved game: restore the world record, build the pet, load its
                    // data, then apply the idle penalty before setting up the stage and images.
                    loadWorld();
                    createPet();
                    
                    pet.loadData();

                    if(!playerState.penaltyApplied)
                    {
                        // The flag is set before the penalty is applied, so later loads in the
                        // same session never repeat it. Each stat loses 2 points per full 6 idle
                        // hours; 13 idle hours give 13 / 6 = 2, so each stat drops by 4.
                        playerState.penaltyApplied = true;

                        if(playerState.idleHours >= 6)
                        {
                            pet.adjustHunger(-2 * (playerState.idleHours / 6));
                            pet.adjustCleanness(-2 * (playerState.idleHours / 6));
                            pet.adjustMood(-2 * (playerState.idleHours / 6));
                            pet.adjustTiredness(-2 * (playerState.idleHours / 6));
                        }
                    }
                    
                    pet.setStage(pet.stage);
                    
                    pet.prepareScene();
                    
                    loadGameImages();
                    break;
                    
                case 2: 
                    // Leaving gameplay saves pet data, high scores, the world record and
                    // achievements, in that order. The menu is reloaded only after all of that.
                    releaseScreen();
                    playerState.eventActive = false;
                    pet.saveData();
                    saveHighScores();
                    saveWorld(); 
                    achievements.save();
                    loadMenu();
                    break;
                    
                case 3: 
                    switch(activityType)
                    {
                        case 0:
                            activeScreen = new FishingScreen(pet);
                            break;
                            
                        case 1:
                            activeScreen = new PlayScreen(pet);
                            break;
                            
                        case 2:
                            activeScreen = new ShopScreen(pet);
                            break;
                    }
                    
                    if(activeScreen != null)
                    {
                        // Pets below stage 2 open the activity in variant 1 and older pets in
                        // variant 2. The early returns skip the break but end the same way.
                        if(pet.stage < 2)
                        {
                            activeScreen.select(1);
                            return;
                        }
                        
                        activeScreen.select(2);
                        return;
                    }
                    break;
                    
                case 4: 
                    // Returning from an activity: the toolbar images are reloaded and the pet's
                    // stage is set up again.
                    loadGameImages();
                    pet.setStage(pet.stage);
                    break;
                    
                case 5: 
                    pet.releaseImages();
                    pet.setStage(pet.stage);
                    break;
                    
                case 6: 
                    // New pet: the menu is released and a fresh PlayerState and pet are created
                    // and saved. Ownership is then recorded as "1" in the "ownPet" store so the
                    // menu offers continue next time.
                    releaseMenu();
                    playerState = new PlayerState();
                    createPet();
                    pet.createNew();
                    pet.setStage(pet.stage);
                    pet.saveData();
                    loadGameImages();
                    ownsPet = true;
                    
                    RecordStore store = new RecordStore();
                    store.open("ownPet");
                    store.put("own", "1");
                    store.close();
                    
                    collectGarbage();
                    break;
                    
                case 7: 
                    break;
                    
                case 8: 
                    loadMenu();
                    break;
            }
        } 
        catch (Exception ex) 
        { 
            ex.printStackTrace(); 
        }
    }
    
    public final void startAction(byte action) 
    {
        // The request happens first. From gameplay, activity, menu, settings or name entry it only
        // starts the exit wipe; other states switch to loading at once. The flags set next are in
        // place before drawLoading first runs.
        requestState((byte)2);
        pendingAction = action;
        loadFinished = false;
        loadStarted = true;
        loadProgress = 0;
    }
    
    private void finishLoading()
    {
        // Maps the finished action to the next state: 0 goes to the start prompt, 1 and 6 go to
        // gameplay, 2 and 8 go to the main menu, 3 goes to the activity screen, 4 and 5 go back to
        // gameplay, and 7 goes to state 6.
        switch(pendingAction)
        {
            case 0:
                requestState((byte)16);
                break;
                
            case 1:
            case 6:
                // After a load the pet either resumes or rests, depending on busy, before gameplay
                // is entered.
                if(!pet.busy)
                {
                    pet.resume();
                }
                else
                    pet.rest();
                
                requestState((byte)0);
                break;
                
            case 2:
                requestState((byte)3);
                break;
                
            case 3:
                requestState((byte)1);
                break;
                
            case 4:
                requestState((byte)0);
                pet.resume();
                // A pet hurt during the activity gets a pending upgrade flag and a message panel;
                // closing that panel then advances the stage.
                if(pet.hurt)
                {
                    playerState.loaded = true;
                    showMessage(langStrings[184]);
                }
                break;
                
            case 5: 
                requestState((byte)0);
                pet.resume();
                break;
                
            case 7: 
                requestState((byte)6);
                break;
                
            case 8: 
                requestState((byte)3);
                break;
        }
        
        // Raised only after the state change, so paint releases loading resources at the end of
        // this frame.
        closeRequested = true;
    }
    
    private void drawLoading(Graphics graphics)
    {
        PetCanvas.fillScreen(graphics, 0x0e0227); 
        graphics.setColor(0x30466f);
        // The bar's inner width is 228 pixels scaled by progress: 50 percent fills 228 * 50 / 100
        // = 114 pixels.
        graphics.fillRect(4, 296, 232, 12);
        graphics.setColor(0x9effd8);
        graphics.fillRect(6, 298, (228 * loadProgress) / 100, 8);
        
        // Progress climbs one step per frame regardless of the loader, then waits at 99 until
        // loadFinished is set. Loading therefore lasts at least about 100 frames.
        if(loadProgress < 99)
            loadProgress++;
        
        if(loadFinished)
        {
            if(loadProgress == 99) 
            {
                loadProgress = 100;
            }
        }
        
        // Starts the loader on the first loading frame; loadFinished is set only after
        // loadResources returns, including when it stopped on an exception.
        if(loadStarted)
        {
            loadStarted = false;
            
            new Thread(new Runnable() 
            { 
                public final void run() 
                { 
                    loadResources();
                    loadFinished = true;
                }
            }).start();
        }
    } 
    
    private void releaseLoading()
    {
        if(popupLayer != null)
            popupLayer.sheet.image = null;
        
        popupLayer = null;
        closeRequested = false;
        collectGarbage();
    }
    
    /**
     * Draws text in a one-off label with no background, and returns the number of lines it wrapped
     * into.
     */
    private static int drawText(Graphics graphics, String text, int x, int y, int color, int width, int rows, Font fallbackFont, byte alignment, boolean fixedHeight, BitmapFont bitmapFont)
    {
        TextLabel label = new TextLabel(text, width, UiFont.lineHeight, rows, fallbackFont, fixedHeight, bitmapFont);
        label.setStyle(alignment, color, -1, 0);
        label.draw(graphics, x, y);
        return label.lines.length;
    }
    
    private void requestState(byte state)
    {
        // Keys are cleared on every request, so a press that caused a state change cannot act
        // again in the new state.
        KeyInput.clear();
        requestedState = state;
        
        switch(gameState)
        {
            // From these five states, a request for loading marks that state's own phase field as
            // exiting and starts the wipe. The state's draw code calls applyState when the wipe
            // completes, and any other request applies immediately.
            case 0:
                if(requestedState == 2)
                {
                    menuState = 2;
                    startTransition((byte)0);
                }
                else
                {
                    applyState();
                }
                break;
            
            case 1:
                if(requestedState == 2)
                {
                    screenState = 2;
                    startTransition((byte)0);
                }
                else
                {
                    applyState();
                }
                break;
            
            case 3:
                if(requestedState == 2)
                {
                    dialogState = 2;
                    startTransition((byte)0);
                }
                else
                {
                    applyState();
                }
                break;
            
            case 4:
                if(requestedState == 2)
                {
                    aboutMode = 1;
                    startTransition((byte)0);
                }
                else
                    applyState();
                break;
                
            case 8:
                if(requestedState == 2)
                {
                    shopMode = 1;
                    startTransition((byte)0);
                }
                else
                    applyState();
                break;
                
            case 2:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 15:
            case 16:
            case 18:
                applyState();    
                break;
            
            case 13:
                // From the dialog, only dialog type 2 passes a request on. gameState is set to 3
                // first, so the main menu becomes previousState. Requests from other dialog types
                // are dropped.
                switch(dialogType)
                {
                    case 2:
                        gameState = 3;
                        applyState();
                        break;
                }
                break;
        }
    }
    
    private void applyState()
    {
        // The old state is kept in previousState before requestedState takes effect.
        previousState = gameState;
        gameState = requestedState;
        
        switch(gameState)
        {
            case 0:
                subMenuType = 0;
                menuState = 1;
                
                // A sick pet shows the end-of-game panel instead of normal play.
                if(pet.sick)
                    subState = 3;
                else
                    subState = 0;
                
                // The reward check runs before the upgrade message. When both apply, showMessage
                // sets subState 7 last, so the message panel is shown.
                if(needsRefresh)
                    showReward();
                
                if(playerState.loaded)
                    showMessage(langStrings[184]);
                break;    
            
            case 1:
                screenState = 1;
                break;
            
            case 3:
                // The menu and start prompt open straight into their input phase, skipping the
                // entry wipe.
                dialogState = 1;
                break;
                
            case 8:
                resetNameEntry();
                shopMode = 0;
                break;
            
            case 16:
                dialogState = 1;
                break;
        }
    }
    
    private void drawScreen(Graphics graphics) 
    {
        switch(screenState)
        {
            case 1:
                activeScreen.update();
                activeScreen.render(graphics);
                
                // When the activity finishes, load action 4 starts. From state 1 that first sets
                // screenState 2 and starts the wipe.
                if(activeScreen.finished)
                {
                    startAction((byte)4);
                }
                break;
                
            case 2:
                activeScreen.render(graphics);
                
                // The frozen screen stays under the wipe. Only once it completes does the state
                // change and the screen get released.
                if(drawTransition(graphics, 0, 0))
                {
                    applyState();
                    releaseScreen();
                }
                break;
        }
    }
    
    private void releaseScreen()
    {
        if(activeScreen != null)
        {
            activeScreen.release();
            activeScreen = null;
        }
    }
    
    // Vẽ một khung trong ảnh gồm 4 khung xếp ngang
    public static void drawFrame(Graphics graphics, Image image, int frame, int x, int y)
    {
        // The image is a strip of four equal frames. The clip shows one frame and the image shifts
        // left by frame widths: a 64-pixel strip gives 16-pixel frames, and frame 2 is drawn at x
        // - 32.
        if(image != null)
        {
            int frameW = image.getWidth() / 4;
            int frameH = image.getHeight();
            
            graphics.setClip(x, y, frameW, frameH);
            graphics.drawImage(image, x - (frameW * frame), y, 0);
        }
    }
    
    /**
     * Width of one frame of a four-frame strip, or 0 when there is no image.
     */
    public static int frameWidth(Image image)
    {
        if(image != null)
            return image.getWidth() / 4;
        
        return 0;
    }
    
    public static int frameHeight(Image image)
    {
        if(image != null)
            return image.getHeight();
        
        return 0;
    }
    
    private void updateWorldTime()
    {
        // The clock runs only in normal play, so panels and transitions freeze world time.
        if(gameState == 0 && menuState == 1 && subState == 0)
        {
            // The clock counts 0 to 8000 and wraps to 0, so a day is 8001 ticks. Each wrap adds a
            // day to the pet and, with a partner, a partner tick.
            if(playerState.worldTime < 8000)
                playerState.worldTime++;
            else
            {
                playerState.worldTime = 0;
                pet.days++;
                
                if(pet.hasPartner)
                    pet.partnerTicks++;
            }
            
            // Ticks 0 to 5000 are day. Crossing back into day wakes-state and night counter are
            // reset.
            if(playerState.worldTime <= 5000)
            {
                if(!playerState.isDay)
                {
                    playerState.isDay = true;
                    pet.awake = false;
                    pet.nightTicks = 0;
                }
            }
            else
            {
                if(playerState.isDay)
                {
                    playerState.isDay = false;
                }
            }
            
            // Every 1000 ticks, including the wrap to 0, the pet's hourly update runs and a new
            // random event in 0 to 2 is drawn.
            if((playerState.worldTime % 1000) == 0)
            {
                pet.hourlyUpdate();
                pet.randomEvent = randomInt(3, 0);
                
                if((pet.activityKind != 0 || pet.activityId != 2) && (pet.activityKind != 0 || pet.activityId != 4))
                {
                    if(!playerState.eventActive && subState == 0) 
                    {
                        // The chance of resting grows with health: health 70 beats a 0 to 99 roll
                        // 70 times in 100. The roll is skipped while the pet is in activity (0, 2)
                        // or (0, 4), while an event is active, or outside normal play.
                        if(pet.health > randomInt(100, 0))
                        {
                            pet.rest();
                        }
                    }
                }
            }
        }
    }
    
    public static int randomInt(int range, int base)
    {
        // Returns base to base + range - 1: randomInt(3, 0) gives 0, 1 or 2. The absolute value
        // folds negative remainders onto positive ones.
        return Math.abs(random.nextInt() % range) + base;
    }
    
    public static int textWidth(String text, BitmapFont bitmapFont, Font fallbackFont)
    {
        int width = 0;
        
        // The bitmap font is used when present, then the device font; with neither the width is 0.
        if(bitmapFont != null)
            width = bitmapFont.measure(text.toCharArray());
        else if(fallbackFont != null)
            width = fallbackFont.stringWidth(text);
        
        return width;
    }
    
    // Vẽ Màn hình Chính (Main Menu) 
    private void drawMainMenu(Graphics graphics)
    {
        PetCanvas.fillScreen(graphics, 0);
        drawMenuBackground(graphics, true, false);
        
        if(titleImage != null)
            graphics.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 0, 0);
        
        TextLabel[] labels = null;
        
        // The panel starts 4 pixels below the title and uses the banded frame at insets 0, 3, 4
        // and 6.
        int y2 = titleHeight + 4;
        
        graphics.setColor(0x202342);
        graphics.fillRect(0, y2, 240, panelHeight);
        
        graphics.setColor(0xffffaa);
        graphics.fillRect(0, y2 + 3, 240, panelHeight - 6);
        
        graphics.setColor(0x202342);
        graphics.fillRect(0, y2 + 4, 240, panelHeight - 8);
        
        graphics.setColor(0xffffaa);
        graphics.fillRect(0, y2 + 6, 240, panelHeight - 12);
        
        drawCorners(graphics, 240 - scrollX, y2 + 6 + panelHeight - 12 - scrollY, 0, y2 + 6 + panelHeight - 12 - scrollY);
        
        int height = visibleRows;
        // Centers visibleRows rows of height originX with gaps of two thirds of originX. With 7
        // rows, originX 12 and panelHeight 228, this gives 84 + 48 = 132 pixels, so the first row
        // starts (228 - 132) / 2 = 48 below the panel top.
        int row = y2 + (panelHeight - height * UiFont.originX - (height - 1) * UiFont.originX * 2 / 3) / 2;
        
        labels = new TextLabel[height];
        
        // Số mục bị ẩn (không có thú cưng, không có liên kết trực tuyến, mục 3 và 6)
        int skip = 0;
        BitmapFont font = null;
        
        // Counts the hidden entries before the scroll offset so the mapping below starts at the
        // right entry. Entries 3 and 6 are always hidden, 1 when no pet is owned and 5 when
        // offline.
        for(int i = 0; i < cursorOffset; i++)
        {
            if(!ownsPet)
            {
                if(i + skip == 1)
                    skip++;
            }
            
            if(i + skip == 3)
                skip++;
            
            if(!onlineEnabled)
            {
                if(i + skip == 5)
                    skip++;
            }
            
            if(i + skip == 6)
                skip++;
        }
        
        // Each visible row maps to entry idx + skip, with skip grown past hidden entries. Without
        // a pet and with online on, rows 0 to 4 show entries 0, 2, 4, 5 and 7.
        for(int i = 0 ; i < height; i++)
        {
            int idx = cursorOffset + i;
            
            if(!ownsPet)
            {
                if(idx + skip == 1)
                    skip++;
            }
            
            if(idx + skip == 3)
                skip++;
            
            if(!onlineEnabled)
            {
                if(idx + skip == 5)
                    skip++;
            }
            
            if(idx + skip == 6)
                skip++;
            
            // The cursor row is drawn in highlightFont and gets a highlight box.
            if(i == cursorRow)
            {
                font = PetCanvas.highlightFont;
            }
            else
                font = largeFont;
            
            int width;
            
            if(idx + skip != 6)
            {
                width = textWidth(lookupStrings(StringIds.mainIds)[idx + skip], font, UiFont.font);
                labels[i] = new TextLabel(lookupStrings(StringIds.mainIds)[idx + skip], 240, UiFont.lineHeight, 10, UiFont.font, true, font);
            }
            else
            {
                width = textWidth(lookupStrings(StringIds.mainIds)[idx + skip] + ": " + (soundOn ? langStrings[12] : langStrings[13]), font, UiFont.font);
                labels[i] = new TextLabel(lookupStrings(StringIds.mainIds)[idx + skip] + ": " + (soundOn ? langStrings[12] : langStrings[13]), 240, UiFont.lineHeight, 10, UiFont.font, true, font);
            }
            
            if(i == cursorRow)
            {
                int y3 = row - UiFont.originX / 3 + 2;
                // The box is a third wider than the text and five thirds of originX tall. Its
                // width is capped so the cursor image still fits on both sides.
                int cursorW = width * 4 / 3;
                int cursorH = UiFont.originX * 5 / 3;
                
                if(cursorImage != null && cursorW > (240 - cursorImage.getWidth() * 2))
                    cursorW = 240 - cursorImage.getWidth() * 2;
                
                PetCanvas.drawHighlight(graphics, (240 - cursorW) / 2, y3, cursorW, cursorH);
                
                if(cursorImage != null)
                {
                    int cursorX = (240 - cursorW) / 2 - cursorImage.getWidth();
                    graphics.drawImage(cursorImage, cursorX, y3, 0);
                }
            }
            
            labels[i].setStyle((byte)3, 0, 0xffffff, 0);
            labels[i].draw(graphics, 0, row);
            
            // Rows advance by originX plus two thirds of it: 12 + 8 = 20 pixels when originX is
            // 12.
            row += UiFont.originX + UiFont.originX * 2 / 3;
        }
        
        int w = frameWidth(arrowCopy);
        int h = PetCanvas.frameHeight(arrowCopy);
        // Arrows above and below the list bounce in opposite directions by achiMove, which runs
        // between 0 and 4.
        PetCanvas.drawFrame(graphics, arrowCopy, 2, (240 - w) / 2, titleHeight + h + 4 - achiMove);
        PetCanvas.drawFrame(graphics, arrowImage, 1, (240 - w) / 2, row + achiMove);
        
        if(blinkOn)
        {
            if(achiMove < 4)
                achiMove++;
            else
                blinkOn = false;
        }
        else
        {
            if(achiMove > 0)
                achiMove--;
            else
                blinkOn = true;
        }
        
        // Only the left soft key is drawn on the main menu.
        drawSoftKeys(graphics, buttonImage, 0, -1, 320 - PetCanvas.softKeyHeight(buttonImage));
    }
    
    // Khởi tạo và tải ảnh nền menu, tiêu đề game.
    private void loadMenu()
    {
        try 
        {   
            menuBackImage = Image.createImage("/res/menuBack.png");
            
            tileWidth = menuBackImage.getWidth();
            tileHeight = menuBackImage.getHeight();
            
            if(backgroundX == null)
            {
                // The tile grid is three tiles larger than the screen in each direction and starts
                // two tiles left and above the origin. With 40x40 tiles that is 9 columns from x =
                // -80 and 11 rows from y = -80, so the diagonal scroll never leaves a gap. The
                // grid is built only once.
                int cols = 240 / tileWidth + 3;
                int rows = 320 / tileHeight + 3;
                
                backgroundX = new int[rows][cols];
                backgroundY = new int[rows][cols];
                
                for(int i = 0; i < rows; i++)
                {
                    for(int j = 0; j < cols; j++)
                    {
                        backgroundX[i][j] = (j - 2) * tileWidth;
                        backgroundY[i][j] = (i - 2) * tileHeight;
                    }
                }
            }
            
            titleImage = Image.createImage("/res/gameTitle.png");
            
            titleHeight = titleImage.getHeight();
            titleImage.getWidth();
            
            achiImage = Image.createImage("/res/achi.png");

            RecordStore store = new RecordStore();
            store.open("ownPet");
            
            // A missing "own" value reads as 0, which means no pet.
            int own = RecordStore.readInt("own", 0);
            
            if(own == 0)
                ownsPet = false;
            else
                ownsPet = true;
            
            store.close();
            
            // The menu highlights with the large font; releaseMenu clears this again.
            PetCanvas.highlightFont = largeFont;
        } 
        catch (Exception ex) 
        { 
            ex.printStackTrace(); 
        }
        
        // Every menu load puts the cursor back on the first entry.
        cursorRow = 0;
        menuIndex = 0;
        cursorOffset = 0;
        collectGarbage();
    } 
    
    private void releaseMenu()
    {
        backdropImage = null;
        menuBackImage = null;
        titleImage = null;
        cursorImage = null;
        
        if(coinLayer != null)
            coinLayer.sheet.image = null;

        coinLayer = null;
        achiImage = null;
        
        PetCanvas.highlightFont = null;
        
        try 
        { 
            RecordStore store = new RecordStore();
            store.open("ownPet");
            // Writes the current ownership before the menu goes away, since starting a new pet
            // changes it.
            store.put("own", "" + (ownsPet ? 1 : 0));
            store.close();
        } 
        catch (Exception ex) 
        {   }
        
        collectGarbage();
    }
    
    // Xử lý chọn mục trong Main Menu
    private void handleMainMenuInput()
    {
        // Visible entry count: the total minus the always-hidden entries 3 and 6, and minus 1 and
        // 5 when they are hidden.
        int size = lookupStrings(StringIds.mainIds).length;
        
        if(!ownsPet)
            size--;
        if(!onlineEnabled)
            size--;
        
        size--;
        size--;
        
        // Two trackers move together: cursorRow and cursorOffset for display, and menuIndex for
        // the entry that confirm acts on. Wrapping from the top puts the cursor on the last
        // visible row, with the offset showing the end of the list.
        if(KeyInput.isHeld(4) || KeyInput.isHeld(1))
        {
            if(cursorRow > 0)
                cursorRow--;
            else if(cursorOffset > 0)
                cursorOffset--;
            else
            {
                cursorRow = visibleRows - 1;
                cursorOffset = size - cursorRow - 1;
            }
            
            if(menuIndex > 0)
                menuIndex--;
            else
                menuIndex = lookupStrings(StringIds.mainIds).length - 1;
            
            // Hidden entries are skipped in descending order on the way up: offline, from 7 the
            // index goes to 6, then 5, then settles on 4.
            if(menuIndex == 6)
                menuIndex--;
            if(!onlineEnabled)
            {
                if(menuIndex == 5)
                    menuIndex--;
            }
            
            if(menuIndex == 3)
                menuIndex--;
            if(!ownsPet)
            {
                if(menuIndex == 1)
                    menuIndex--;
            }
        }
        else
        if(KeyInput.isHeld(8) || KeyInput.isHeld(2))
        {
            if(cursorRow < visibleRows - 1)
                cursorRow++;
            else
            if(cursorRow + cursorOffset < size - 1)
                cursorOffset++;
            else
            {
                cursorRow = 0;
                cursorOffset = 0;
            }
            
            if(menuIndex < lookupStrings(StringIds.mainIds).length - 1)
                menuIndex++;
            else
                menuIndex = 0;
            
            // On the way down they are skipped in ascending order: offline, from 4 the index
            // passes 5 and 6 and lands on 7.
            if(!ownsPet)
            {
                if(menuIndex == 1)
                    menuIndex++;
            }
            if(menuIndex == 3)
                menuIndex++;
            if(!onlineEnabled)
            {
                if(menuIndex == 5)
                    menuIndex++;
            }
            if(menuIndex == 6)
                menuIndex++;
        }
        else
        if((KeyInput.isHeld(1048576)) || (KeyInput.isHeld(65536)))
        {
            // Confirm acts on menuIndex: 0 starts a game (with a pet, a dialog first asks to
            // overwrite it), 1 continues, 2 opens achievements, 3 loads action 7, 4 shows scores,
            // 5 opens the promo link, 7 help, 8 about and 9 asks to exit.
            switch(menuIndex)
            {
                case 9: 
                    openDialog((byte)0);
                    break;
                    
                case 7: 
                    requestState((byte)10);
                    // Help and about rewind their cached text to the top on each visit.
                    if(helpLabel != null && helpLabel.scroller != null)
                    {
                        helpLabel.scrollIndex = 0;
                        helpLabel.scroller.offset = 0;
                    }
                    break;
                    
                case 8: 
                    requestState((byte)11);
                    
                    if(versionLabel != null && versionLabel.scroller != null)
                    {
                        versionLabel.scrollIndex = 0;
                        versionLabel.scroller.offset = 0;
                    }
                    break;
                    
                case 0:
                    if(ownsPet)
                    {
                        openDialog((byte)2);
                    }
                    else
                    {
                        nextMode = 1;
                        requestState((byte)8);
                    }
                    break;
                    
                case 1:
                    startAction((byte)1);
                    break;
                    
                case 2: 
                    initAchievements();
                    requestState((byte)18);
                    break;
                    
                case 3: 
                    startAction((byte)7);
                    break;
                    
                case 4: 
                    requestState((byte)14);
                    listOffset = 0;
                    break;
                    
                case 5: 
                    // The link is opened on its own thread, so the paint call returns while
                    // platformRequest runs; nothing happens when promoUrl is null.
                    Thread thread = new Thread() 
                    { 
                        public final void run() 
                        { 
                            if(promoUrl != null) 
                            { 
                                try 
                                { 
                                    Panda.instance.platformRequest(promoUrl); 
                                } 
                                catch(ConnectionNotFoundException exception) 
                                { 
                                    exception.printStackTrace(); 
                                } 
                            } 
                        } 
                    };
                    thread.start();
                    break;
                    
                case 6: 
                    break;
            }
        }
    }
    
    // Khởi tạo tài nguyên đồ họa cho hệ thống
    private void loadGameImages()
    {
        try
        {   
            bbImage = Image.createImage("/res/bb.png");
            
            // Numbered files fill the arrays. Game and feed get three files and item gets four,
            // and each array's last slot is bbImage, the close entry.
            statusIcons = new Image[4];
            
            for(int i = 0; i < statusIcons.length; i++)
            {
                statusIcons[i] = Image.createImage("/res/b" + i + ".png");
            }
            
            gameIcons = new Image[4];
            
            for(int i = 0; i < gameIcons.length - 1; i++)
            {
                gameIcons[i] = Image.createImage("/res/gb" + i + ".png");
            }
            
            gameIcons[gameIcons.length - 1] = bbImage;
            
            itemIcons = new Image[5];
            for(int i = 0; i < itemIcons.length - 1; i++)
            {
                itemIcons[i] = Image.createImage("/res/ib" + i + ".png");
            }
            
            itemIcons[itemIcons.length - 1] = bbImage;
            
            feedIcons = new Image[4];
            
            for(int i = 0; i < feedIcons.length - 1; i++)
            {
                feedIcons[i] = Image.createImage("/res/fb" + i + ".png");
            }
            
            feedIcons[feedIcons.length - 1] = bbImage;
            
            backgroundLayer = new SpriteAnimation("/res/bg0.dat", "/res/bg0.png");
            selectorImage = Image.createImage("/res/ifSelector.png");
            headImage = Image.createImage("/res/head.png");
            pandaImage = Image.createImage("/res/pandaB.png");
            
            subSelectorImage = Image.createImage("/res/ifSubselector.png");
        } 
        catch (Exception ex) 
        { 
            ex.printStackTrace(); 
        }
        
        // Every load resets all toolbar cursors, so the game opens with the first status icon
        // selected.
        feedSelected = 0;
        gameSelected = 0;
        itemSelected = 0;
        feedOffset = 0;
        gameOffset = 0;
        itemOffset = 0;
        statusSelected = 0;
        menuSelected = 0;
    }
    
    /**
     * Drops every gameplay image reference, including the pet's images, then asks for a
     * collection.
     */
    private void releaseGameImages()
    {
        bbImage = null;
        
        if(statusIcons != null)
        {
            for(int i = 0; i < statusIcons.length; i++)
            {
                statusIcons[i] = null;
            }
        }
        
        statusIcons = null;
        
        if(gameIcons != null)
        {
            for(int i = 0; i < gameIcons.length; i++)
            {
                gameIcons[i] = null;
            }
        }
        
        gameIcons = null;
        
        if(itemIcons != null)
        {
            for(int i = 0; i < itemIcons.length; i++)
            {
                itemIcons[i] = null;
            }
        }
        
        itemIcons = null;
        
        if(feedIcons != null)
        {
            for(int i = 0; i < feedIcons.length; i++)
            {
                feedIcons[i] = null;
            }
        }
        
        feedIcons = null;
        
        backgroundLayer = null;
        selectorImage = null; 
        
        pet.releaseImages();
        
        if(overlayIcons != null)
        {
            for(int i = 0; i < overlayIcons.length; i++)
            {
                overlayIcons[i] = null;
            }
        }
        
        overlayIcons = null;
        
        if(extraIcons != null)
        {
            for(int i = 0; i < extraIcons.length; i++)
            {
                extraIcons[i] = null;
            }
        }
        
        extraIcons = null;
        headImage = null;
        statusImage = null;
        
        if(spareImages != null)
        {
            for(int i = 0; i < spareImages.length; i++)
            {
                spareImages[i] = null;
            }
        }
        
        spareImages = null;
        
        if(overlayLayer != null)
            overlayLayer.sheet.image = null;
        
        overlayLayer = null;
        
        subSelectorImage = null;
        
        if(hintLayer != null)
            hintLayer.sheet.image = null;
        
        hintLayer = null;
        
        if(subLayer != null)
            subLayer.sheet.image = null;
        subLayer = null;
        
        collectGarbage();   
    }
    
    private void createPet()
    {
        pet = new GameState(this);
    }
    
    // Màn hình nhập tên thú cưng! 
    private void drawNameEntry(Graphics graphics)
    {
        drawMenuBackground(graphics, true, true);
        
        TextLabel label = new TextLabel(langStrings[87], 240, UiFont.lineHeight, 1, UiFont.font, true, largeFont);
        
        label.setStyle((byte)3, 0, 0xffffff, 0);
        label.draw(graphics, 0, 24 + UiFont.lineHeight);
        
        int x0 = 0;
        int w = textWidth("W", PetCanvas.smallFont, UiFont.font);
        int arrowW = PetCanvas.frameWidth(arrowImage);
        int arrowH = PetCanvas.frameHeight(arrowImage);
        
        // Slots are one "W" wide with 7-pixel gaps and centered as a group: with a 10-pixel "W", x
        // = (240 - 50 - 28) / 2 = 81.
        int x = (240 - nameBuffer.length() * w - (nameBuffer.length() - 1) * 7) / 2;
        int y = 24 + (240 - (UiFont.lineHeight + arrowH * 2)) / 2;
        
        for(int i = 0; i < nameBuffer.length(); i++)
        {
            PetCanvas.drawText(graphics, String.valueOf(nameBuffer.charAt(i)), x + x0, y + arrowH, 0, w, 1, UiFont.font, (byte)0, true, PetCanvas.smallFont);
            
            // Arrow frames 2 and 1 mark the slot being edited, above and below its letter.
            if(i == nameCursor)
            {
                PetCanvas.drawFrame(graphics, arrowImage, 2, x + x0 - (arrowW - w) / 2 - 2, y);
                PetCanvas.drawFrame(graphics, arrowImage, 1, x + x0 - (arrowW - w) / 2 - 2, y + arrowH + UiFont.fontHeight - 2);
            }
            
            x0 += w + 7;
        }
        
        PetCanvas.resetClip(graphics);
        drawUnderline(graphics, x, y + arrowH * 2 + UiFont.fontHeight, nameBuffer.length() * w + (nameBuffer.length() - 1) * 7);
        
        // The left soft key appears only once the name is no longer all blanks, matching the rule
        // in handleNameEntryInput.
        if(!nameBuffer.toString().equals(emptyName))
            drawSoftKeys(graphics, buttonImage, 0, 240 - PetCanvas.softKeyWidth(buttonImage), 320 - PetCanvas.softKeyHeight(buttonImage) - 1);
        else
            drawSoftKeys(graphics, buttonImage, -1, 240 - PetCanvas.softKeyWidth(buttonImage), 320 - PetCanvas.softKeyHeight(buttonImage) - 1);
    }
    
    // Xử lý nhập tên (A-Z, 0-9) 
    private void handleNameEntryInput()
    {
        // Key masks 2 and 1 step the current slot through the 37-symbol alphabet with wraparound:
        // 'A' stepped back becomes the space at index 36.
        if(KeyInput.isHeld(2))
        {
            if(charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1)
                charIndex++;
            else
                charIndex = 0;
            
            nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(charIndex));
        }
        else if(KeyInput.isHeld(1))
        {
            if(charIndex > 0)
                charIndex--;
            else
                charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1;
            
            nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(charIndex));
        }
        
        // Key masks 8 and 4 move the slot cursor with wraparound. charIndex is then found from the
        // slot's character, so the next letter change continues from it.
        if(KeyInput.isHeld(8))
        {
            if(nameCursor < nameBuffer.length() - 1)
                nameCursor++;
            else
                nameCursor = 0;
            
            subCharPos = nameBuffer.charAt(nameCursor);
            
            for(int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length(); i++)
            {
                if(subCharPos == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(i))
                {
                    charIndex = i;
                    break;
                }
            }
        }
        else if(KeyInput.isHeld(4))
        {
            if(nameCursor > 0)
                nameCursor--;
            else
                nameCursor = nameBuffer.length() - 1;
            
            subCharPos = nameBuffer.charAt(nameCursor);
            
            for(int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length(); i++)
            {
                if(subCharPos == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(i))
                {
                    charIndex = i;
                    break;
                }
            }
        }
        
        if(KeyInput.isHeld(1048576) || KeyInput.isHeld(65536))
        {
            // A name that is not all blanks is stored and load action 6 creates the new pet.
            // Ownership is cleared until that load sets it again.
            if(!nameBuffer.toString().equals(emptyName))
            {
                ownsPet = false;
                enteredName = nameBuffer.toString();
                startAction((byte)6);
            }
        }
        else if(KeyInput.isHeld(131072))
            requestState((byte)3);
    }
    
    private void resetNameEntry()
    {
        // Puts back the "AAAAA" default and the cursor on the first slot; applyState runs this on
        // every entry to name entry.
        nameBuffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1));
        nameCursor = 0;
        charIndex = 0;
    }
    
    // Vẽ nút phím mềm trái/phải; giá trị âm ẩn nút tương ứng
    private static void drawSoftKeys(Graphics graphics, Image image, int left, int right, int top)
    {
        // Only the sign of left and right is used. The button image holds two halves: the left
        // half is drawn at the screen's left edge and the right half at its right edge.
        boolean drawArrow1 = true;
        boolean drawArrow2 = true;
        
        if(left < 0)
            drawArrow1 = false;
        
        if(right < 0)
            drawArrow2 = false;
        
        int x = 240 - softKeyWidth(image);
        
        if(image != null)
        {
            int width = image.getWidth() / 2;
            int height = image.getHeight();
            
            if(drawArrow1)
            {
                graphics.setClip(0, top, width, height);
                graphics.drawImage(image, 0, top, 0);
            }
            
            if(drawArrow2)
            {
                graphics.setClip(x, top, width, height);
                // Shifting the image left by one half lets the clip show the right half at x.
                graphics.drawImage(image, x - width, top, 0);
            }
        }
    } 
    
    private static int softKeyWidth(Image image)
    {
        if(image != null)
            return image.getWidth() / 2;
        
        return 0;
    }
    
    private static int softKeyHeight(Image image)
    {
        if(image != null)
            return image.getHeight();
        
        return 0;
    }

    public final void saveWorld()
    {
        RecordStore store = new RecordStore();
        
        try 
        { 
            store.open("world");
            // Values are stored as strings. "isNeedUpgrade" holds the pending upgrade flag that
            // loadWorld restores.
            store.put("worldTime", "" + playerState.worldTime);
            store.put("isDay", "" + (playerState.isDay ? 1 : 0));
            store.put("tutorialIndex", "" + playerState.tutorialIndex);
            store.put("isNeedUpgrade", "" + (playerState.loaded ? 1 : 0));
            store.close();
            
            // Without a pet, ownership is written as "0" so the menu stops offering continue.
            if(!ownsPet)
            {
                RecordStore store2 = new RecordStore();
                
                store2.open("ownPet");
                store2.put("own", "0");
                store2.close();
            }
        } 
        catch (Exception ex) 
        { 
            ex.printStackTrace(); 
        }
        
        collectGarbage();
    }
    
    /**
     * Height of a label's wrapped lines at the given line height, or 0 without a label.
     */
    public static int textHeight(TextLabel label, int lineHeight)
    {
        if(label != null)
            return label.lines.length * lineHeight;
        
        return 0;
    }
    
    private void loadWorld()
    {
        RecordStore store = new RecordStore();
        
        try 
        { 
            store.open("world");
            // Missing values read as 0, so a first run starts at tick 0, at night, with the first
            // tutorial and no pending upgrade.
            playerState.worldTime = RecordStore.readInt("worldTime", 0);
            int isDay = RecordStore.readInt("isDay", 0);
            playerState.isDay = (isDay == 1 ? true : false);
            playerState.tutorialIndex = RecordStore.readInt("tutorialIndex", 0);
            int isNeedUpgrade = RecordStore.readInt("isNeedUpgrade", 0);
            playerState.loaded = (isNeedUpgrade == 1 ? true : false);
            
            store.close();
        } 
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        collectGarbage();
    }   
    
    // Menu Tùy chỉnh (Settings) 
    private void drawSettings(Graphics graphics)
    {
        // Settings overlay: the framed screen, then a 160x160 panel at (40, 80) with the entries
        // centered in it.
        PetCanvas.drawFrameScreen(graphics, clipper, frameImage);
        
        PetCanvas.drawPanel(graphics, 40, 80, 160, 160, false);
        
        int count = lookupStrings(StringIds.settingsIds).length;
        
        // The list is centered for count - 1 entries, since entry 1 is skipped. With five entries
        // and originY 10 the span is 7 * 10 = 70, so the first row is at 86 + (148 - 70) / 2 =
        // 125.
        int plotY = 86 + (148 - (count - 1 + (count - 1) - 1) * UiFont.originY) / 2;
        
        int cursorWidth = 0;
        
        for(int i = 0; i < count; i++)
        {
            // Entry 1 is passed over when drawing, just as navigation skips it.
            if(i == 1)
                i++;
            
            TextLabel label;
            
            if(i != 1)
            {
                label = new TextLabel(lookupStrings(StringIds.settingsIds)[i], 148, UiFont.originY, 1, UiFont.font, true, PetCanvas.smallFont);
                cursorWidth = textWidth(lookupStrings(StringIds.settingsIds)[i], PetCanvas.smallFont, UiFont.font);
            }
            else
            {
                label = new TextLabel(lookupStrings(StringIds.settingsIds)[i] + ": " + (soundOn ? langStrings[12] : langStrings[13]), 148, UiFont.originY, 1, UiFont.font, true, PetCanvas.smallFont);
                cursorWidth = textWidth(lookupStrings(StringIds.settingsIds)[i] + ": " + (soundOn ? langStrings[12] : langStrings[13]), PetCanvas.smallFont, UiFont.font);
            }

            label.setStyle((byte)3, 0, 0xffffff, 0);
            // The highlight is half again as wide as the text, at least 35 pixels, and two originY
            // tall, centered on the row.
            int boxWidth = cursorWidth * 3 / 2;
            
            if(boxWidth < 35)
                boxWidth = 35;
            
            if(i == settingIndex)
                PetCanvas.drawHighlight(graphics, (240 - boxWidth) / 2, plotY - (UiFont.originY * 2 - UiFont.originY) / 2, boxWidth, UiFont.originY * 2);
            
            label.draw(graphics, 46, plotY);
            plotY = plotY + UiFont.originY * 2;
        }
        
        // During the exit wipe the soft keys are hidden, and the state changes when the wipe
        // completes.
        if(aboutMode == 1)
        {
            if(drawTransition(graphics, 0, 0))
                applyState();
        }
        
        if(aboutMode != 1)
            drawSoftKeys(graphics, buttonImage, 0, 240 - PetCanvas.softKeyWidth(buttonImage), 320 - PetCanvas.softKeyHeight(buttonImage));
    }
    
    private void handleSettingsInput()
    {
        // Input is handled only in phase 0; during the exit wipe keys are ignored.
        if(aboutMode == 0)
        {
            // Key masks 1 and 2 move through the entries with wraparound, stepping over entry 1
            // both ways.
            if(KeyInput.isHeld(1))
            {
                if(settingIndex <= 0)
                    settingIndex = lookupStrings(StringIds.settingsIds).length - 1;
                else
                {
                    settingIndex--;
                    if(settingIndex == 1)
                        settingIndex--;
                }
            }
            else if(KeyInput.isHeld(2))
            {
                if(settingIndex >= lookupStrings(StringIds.settingsIds).length - 1)
                    settingIndex = 0;
                else
                {
                    settingIndex++;
                    if(settingIndex == 1)
                        settingIndex++;
                }
            }
            else if(KeyInput.isHeld(1048576) || KeyInput.isHeld(65536))
            {
                switch(settingIndex)
                {
                    // Entry 0 resumes by setting gameState directly, without applyState, so
                    // gameplay or the activity continues where it stopped.
                    case 0: 
                        if(subChoice == 0)
                            gameState = 0;
                        else if(subChoice == 1)
                            gameState = 1;
                        break;
                        
                    case 1: 
                        soundOn = !soundOn;
                        break;
                        
                    // Help opened from here comes back to settings, through confirmPending.
                    case 2: 
                        confirmPending = true;
                        requestState((byte)10);
                        if(helpLabel != null && helpLabel.scroller != null)
                        {
                            helpLabel.scrollIndex = 0;
                            helpLabel.scroller.offset = 0;
                        }
                        break;
                            
                    // Entries 3 and 4 open their dialogs; the type depends on whether settings
                    // came from gameplay or the activity.
                    case 3: 
                        if(subChoice == 0)
                            openDialog((byte)3);
                        else if(subChoice == 1)
                            openDialog((byte)6);
                        break;
                        
                    case 4: 
                        if(subChoice == 0)
                            openDialog((byte)1);
                        else if(subChoice == 1)
                            openDialog((byte)5);
                        break;
                }
            }
            else if(KeyInput.isHeld(131072))
            {
                // The back key also resumes the state settings was opened from.
                if(subChoice == 0)
                    gameState = 0;
                else if(subChoice == 1)
                    gameState = 1;
            }
        }
    }
    
    // Khởi tạo tùy chọn Settings trong menu 
    private void openSettings(byte choice)
    {
        // Settings is entered directly, without requestState. The old state is kept and the list
        // starts at the top in its input phase.
        previousState = gameState;
        gameState = 4;
        subChoice = choice;
        aboutMode = 0;
        settingIndex = 0;
    }
    
    // Vẽ mũi tên nhấp nháy ở góc dưới màn hình
    private void drawMenuHint(Graphics graphics)
    {
        // The hint is hidden while a wipe runs. Its bounce runs between 0 and 5 pixels and shares
        // blinkOn with the main-menu arrows.
        if(!transitionDone)
            return;
        
        PetCanvas.drawFrame(graphics, arrowCopy, 1, 0, 320 - PetCanvas.frameHeight(arrowCopy) - hintBob);
        
        if(blinkOn)
        {
            if(hintBob < 5)
                hintBob++;
            else
                blinkOn = false;
        }
        else
        {
            if(hintBob > 0)
                hintBob--;
            else
                blinkOn = true;
        }
    }
    
    /**
     * Width of a layer's current frame; the frame rectangle holds left, top, right and bottom.
     */
    public static int layerWidth(SpriteAnimation layer)
    {
        if(layer != null)
        {
            int[] rct = layer.getFrameRect(layer.frameValue);
            return rct[2] - rct[0];
        }
        return 0;
    }
    
    public static int layerHeight(SpriteAnimation layer)
    {
        if(layer != null)
        {
            int[] rct = layer.getFrameRect(layer.frameValue);
            return rct[3] - rct[1];
        }
        return 0;
    }
    
    private void drawHelp(Graphics graphics)
    {
        drawMenuBackground(graphics, true, true);
        
        int iconWidth = PetCanvas.frameWidth(arrowImage);
        int iconHeight = PetCanvas.frameHeight(arrowImage);
        
        drawText(graphics, lookupStrings(StringIds.mainIds)[7], 0, 24 + UiFont.lineHeight / 2, 0, 240, 1, UiFont.font, (byte)3, true, largeFont);
        
        // Help text is built once and cached. Its row count is what fits in 240 pixels after the
        // title and four arrow heights.
        if(helpLabel == null)
        {
            helpLabel = new TextLabel(langStrings[19], 192, UiFont.fontHeight, (240 - UiFont.lineHeight - iconHeight * 4) / UiFont.fontHeight, UiFont.font, true, PetCanvas.smallFont);
            helpLabel.setStyle((byte)3, 0, 0xffffff, 0);
        }
        
        helpLabel.draw(graphics, 24, 24 + iconHeight * 2 + UiFont.lineHeight);
        
        PetCanvas.resetClip(graphics);
        
        // Scroll arrows appear when there are lines above or below the visible part.
        if(helpLabel.scrollIndex > 0)
            PetCanvas.drawFrame(graphics, arrowImage, 2, (240 - iconWidth) / 2, 24);
        
        if(helpLabel.scrollIndex < helpLabel.lineCount - 1)
            PetCanvas.drawFrame(graphics, arrowImage, 1, (240 - iconWidth) / 2, 264 - iconHeight);
        
        drawSoftKeys(graphics, buttonImage, -1, 240 - PetCanvas.softKeyWidth(buttonImage), 320 - PetCanvas.softKeyHeight(buttonImage) - 1);
    }
    
    private void handleHelpInput()
    {
        // Back goes to settings when help was opened there; otherwise it returns to the main menu.
        if(KeyInput.isHeld(131072))
        {
            if(!confirmPending)
                requestState((byte)3);
            else
            {
                confirmPending = false;
                gameState = 4;
            }
            return;
        }
        
        if(helpLabel != null)
            helpLabel.scroll((byte)1);
    }
    
    // Màn hình About Game
    private void drawAbout(Graphics graphics)
    {
        drawMenuBackground(graphics, true, true);
        
        int iconWidth = PetCanvas.frameWidth(arrowImage);
        int iconHeight = PetCanvas.frameHeight(arrowImage);
        
        drawText(graphics, lookupStrings(StringIds.mainIds)[8], 0, 24 + UiFont.lineHeight / 2, 0, 240, 1, UiFont.font, (byte)3, true, largeFont);
        
        if(versionLabel == null)
        {
            // Entry 9 of the about text is replaced with the MIDlet-Version property before the
            // label is built and cached.
            String[] versionText = lookupStrings(StringIds.aboutIds);
            versionText[9] = Panda.instance.getAppProperty("MIDlet-Version");
            
            versionLabel = new TextLabel(versionText, 192, UiFont.fontHeight, (240 - UiFont.lineHeight - iconHeight * 4) / UiFont.fontHeight, UiFont.font, true, PetCanvas.smallFont);
            versionLabel.setStyle((byte)3, 0, 0xffffff, 0);
        }
        
        versionLabel.draw(graphics, 24, 24 + iconHeight * 2 + UiFont.lineHeight);
        
        PetCanvas.resetClip(graphics);
        
        if(versionLabel.scrollIndex > 0)
            PetCanvas.drawFrame(graphics, arrowImage, 2, (240 - iconWidth) / 2, 24);
        
        if(versionLabel.scrollIndex < versionLabel.lineCount - 1)
            PetCanvas.drawFrame(graphics, arrowImage, 1, (240 - iconWidth) / 2, 264 - iconHeight);
        
        drawSoftKeys(graphics, buttonImage, -1, 240 - PetCanvas.softKeyWidth(buttonImage), 320 - PetCanvas.softKeyHeight(buttonImage) - 1);
    }
    
    private void handleAboutInput()
    {
        if(KeyInput.isHeld(131072))
        {
            requestState((byte)3);
            return;
        }
        
        if(versionLabel != null)
            versionLabel.scroll((byte)1);
    }
    
    private void openDialog(byte type)
    {
        // Dialogs are entered directly, and the previous state is kept.
        previousState = gameState;
        gameState = 13;
        dialogType = type;
    }
    
    private void drawDialog(Graphics graphics)
    {
        PetCanvas.resetClip(graphics);
        
        String text = "";
        
        // Types 0 and 2 sit over the main menu, while the others sit over the framed screen, since
        // settings opens them.
        switch(dialogType)
        {
            case 0:
                drawMainMenu(graphics);
                text = langStrings[79];
                break;
                
            case 1:
            case 5:
                PetCanvas.drawFrameScreen(graphics, clipper, frameImage);
                text = langStrings[79];
                break;
                
            case 2:
                drawMainMenu(graphics);
                text = langStrings[1];
                break;
                
            case 3:
            case 6:
                PetCanvas.drawFrameScreen(graphics, clipper, frameImage);
                text = langStrings[81];
                break;
        }
        
        int dialogX = 40;
        int dialogY = 80;
        int dialogW = 160;
        int dialogH = 160; 
        
        PetCanvas.drawPanel(graphics, dialogX, dialogY, dialogW, dialogH, false);
        TextLabel label = new TextLabel(text, 136, UiFont.fontHeight, 148/ UiFont.fontHeight, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)3, 0, 0xffffff, 0);
        label.draw(graphics, dialogX + 12, dialogY + 6 + (148 - PetCanvas.textHeight(label, UiFont.fontHeight)) / 2);
        
        drawSoftKeys(graphics, buttonImage, 0, 240 - PetCanvas.softKeyWidth(buttonImage), 320 - PetCanvas.softKeyHeight(buttonImage));
    }
    
    private void handleDialogInput()
    {
        // Confirm: types 0, 1 and 5 close the application and type 2 goes to name entry. Types 3
        // and 6 quit to the menu; a sick pet loses ownership, and game images and any activity
        // screen are released at once.
        if(KeyInput.isHeld(1048576) || KeyInput.isHeld(65536))
        {
            switch(dialogType)
            {
                case 0:
                case 1:
                case 5:  
                    Panda.instance.destroyApp(true);
                    return;
                    
                case 2:
                    nextMode = 1;
                    requestState((byte)8);
                    break;
                    
                case 3:
                case 6:
                    if(pet.sick)
                        ownsPet = false;
                    // gameState is set to settings first, so startAction takes the settings exit
                    // wipe.
                    gameState = 4;
                    startAction((byte)2);
                    releaseGameImages();
                    releaseScreen();
                    collectGarbage();
                    return;
            }
            
            return;
        }
        
        // Back returns to the main menu for types 0 and 2 and to settings for the others.
        if(KeyInput.isHeld(131072))
        {
            switch(dialogType)
            {
                case 0:
                case 2:
                    previousState = gameState;
                    gameState = 3;
                    break;
                    
                case 1:
                case 3:
                case 5:
                case 6:
                    previousState = gameState;
                    gameState = 4;
                    return;
            }
        }
    }
    
    // Màn hình thông tin thú cưng: tên, cấp, số ngày, điểm và các thanh chỉ số
    private void drawStatus(Graphics graphics)
    {   
        PetCanvas.drawFrameScreen(graphics, clipper, frameImage);
        
        int headH = 0;
        int headW = 0;
        
        if(statusImage != null)
        {
            statusImage.getWidth();
            statusImage.getHeight();
        }
        
        int posX = PetCanvas.offset(15, 0);
        int posY = PetCanvas.offset(15, 0);
        
        // Two framed boxes 210 pixels wide: an 85-pixel header and a 195-pixel stats box 10 pixels
        // below it.
        drawFramedBox(graphics, clipper, panelImage, posX, posY, 210, 85);
        drawFramedBox(graphics, clipper, panelImage, posX, posY + 85 + 10, 210, 195);
        
        if(headImage != null)
        {
            headH = headImage.getHeight();
            
            // The portrait column is the head width plus a quarter, with 10 pixels of margin: a
            // 40-pixel head gives headW 50 and a column 10 + 5 + 50 = 65 wide.
            headW = (headImage.getWidth() * 5) / 4;
            
            graphics.setColor(0x339966);
            graphics.fillRect(posX, posY + 56, 10 + (headW - headImage.getWidth()) / 2 + headW, 28);
            
            graphics.drawImage(headImage, posX + (10 + (headW - headImage.getWidth()) / 2 + headW - headImage.getWidth()) / 2, posY + 10, 0);
            graphics.fillRect(posX + 10 + (headW - headImage.getWidth()) / 2 + headW - 2, posY, 2, 85);
        }
        
        int textX = posX + 10;
        int textY = posY + 10;
        
        TextLabel label = new TextLabel(pet.petName, 10 + (headW - headImage.getWidth()) / 2 + headW, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)3, 0, 0xffffff, 0);
        label.draw(graphics, textX - 10, textY + headH);
        
        drawUnderline(graphics, textX - 10 + (10 + (headW - headImage.getWidth()) / 2) / 2, textY + headH + UiFont.fontHeight, headW);
        
        // Three label and value rows sit to the right of the portrait: stage (shown as stage + 1),
        // days and score. Each value is centered over a double underline that runs to the box
        // edge.
        int startY = textY + (65 - UiFont.fontHeight * 4) / 2;
        
        label = new TextLabel(langStrings[113] + " :", 170 - headW, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)0, 0, 0xffffff, 0);
        label.draw(graphics, textX + headW + 20, startY);
        
        int wide = textWidth(langStrings[113] + " :", PetCanvas.smallFont, UiFont.font);
        
        drawUnderline(graphics, textX + headW + 20 + wide, startY + UiFont.fontHeight - 2, 190 - headW - wide - 20);
        int width = 190 - headW - wide - 20;
        
        int valueX = textX + headW + 20 + textWidth(langStrings[113] + " :", PetCanvas.smallFont, UiFont.font);
        
        label = new TextLabel("" + (pet.stage + 1), width, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)3, 0, 0xffffff, 0);
        label.draw(graphics, valueX, startY + UiFont.fontHeight - 2 - UiFont.fontHeight + 0);
        startY = startY + UiFont.fontHeight * 3/2;
        
        label = new TextLabel(langStrings[115] + " :", 170 - headW, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)0, 0, 0xffffff, 0);
        label.draw(graphics, textX + headW + 20, startY);
        
        wide = textWidth(langStrings[115] + " :", PetCanvas.smallFont, UiFont.font);
        
        drawUnderline(graphics, textX + headW + 20 + wide, startY + UiFont.fontHeight - 2, 190 - headW - wide - 20);
        valueX = textX + headW + 20 + wide;
        
        label = new TextLabel("" + pet.days, 190 - headW - wide - 20, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)3, 0, 0xffffff, 0);
        label.draw(graphics, valueX, startY + UiFont.fontHeight - 2 - UiFont.fontHeight);
        startY = startY + UiFont.fontHeight * 3/2;
        
        label = new TextLabel(langStrings[84] + " :", 170 - headW, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)0, 0, 0xffffff, 0);
        label.draw(graphics, textX + headW + 20, startY);
        
        wide = textWidth(langStrings[84] + " :", PetCanvas.smallFont, UiFont.font);
        
        drawUnderline(graphics, textX + headW + 20 + wide, startY + UiFont.fontHeight - 2, 190 - headW - wide - 20);
        valueX = textX + headW + 20 + wide;
        
        label = new TextLabel("" + pet.score, 190 - headW - wide - 20, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)3, 0, 0xffffff, 0);
        label.draw(graphics, valueX, startY + UiFont.fontHeight - 2 - UiFont.fontHeight);
        
        int lx = UiFont.originY * 3/2;
        int top = PetCanvas.offset(15, 0);
        // The four stat rows are centered in the lower box. Each is a label, an underline and a
        // bar with its percentage centered in it, for hunger, tiredness, cleanness and mood in
        // that order.
        startY = top + (95 + (195 - (lx * 4 + UiFont.fontHeight * 4 + 20 + 8)) / 2);
        int startX = textX + 10;
        
        label = new TextLabel(langStrings[106] + ":", 170, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)0, 0, 0xffffff, 0);
        label.draw(graphics, startX, startY);
        
        drawUnderline(graphics, startX, startY + UiFont.originY + 2, textWidth(langStrings[106] + ":", PetCanvas.smallFont, UiFont.font));
        
        startY = startY + (UiFont.fontHeight + 3);
        
        drawBar(graphics, startX, startY, 170, pet.hunger);
        label = new TextLabel(pet.hunger + "%", 170, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)3, 0, 0xffffff, 0);
        label.draw(graphics, startX, startY + (lx - UiFont.fontHeight) / 2 + 1);
        
        startY = startY + (5 + UiFont.fontHeight);
        
        label = new TextLabel(langStrings[108] + ":", 170, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)0, 0, 0xffffff, 0);
        label.draw(graphics, startX, startY);
        
        drawUnderline(graphics, startX, startY + UiFont.originY + 2, textWidth(langStrings[108] + ":", PetCanvas.smallFont, UiFont.font));
        
        startY = startY + (UiFont.fontHeight + 3);
        
        drawBar(graphics, startX, startY, 170, pet.tiredness);
        label = new TextLabel(pet.tiredness + "%", 170, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)3, 0, 0xffffff, 0);
        label.draw(graphics, startX, startY + (lx - UiFont.fontHeight) / 2 + 1);
        
        startY = startY + (5 + UiFont.fontHeight);
        
        label = new TextLabel(langStrings[107] + ":", 170, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)0, 0, 0xffffff, 0);
        label.draw(graphics, startX, startY);
        
        drawUnderline(graphics, startX, startY + UiFont.originY + 2, textWidth(langStrings[107] + ":", PetCanvas.smallFont, UiFont.font));
        
        startY = startY + (UiFont.fontHeight + 3);
        
        drawBar(graphics, startX, startY, 170, pet.cleanness);
        label = new TextLabel(pet.cleanness + "%", 170, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)3, 0, 0xffffff, 0);
        label.draw(graphics, startX, startY + (lx - UiFont.fontHeight) / 2 + 1);
        
        startY = startY + (5 + UiFont.fontHeight);
        
        label = new TextLabel(langStrings[105] + ":", 170, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)0, 0, 0xffffff, 0);
        label.draw(graphics, startX, startY);
        
        drawUnderline(graphics, startX, startY + UiFont.originY + 2, textWidth(langStrings[105] + ":", PetCanvas.smallFont, UiFont.font));
        
        startY = startY + (UiFont.fontHeight + 3);
        
        drawBar(graphics, startX, startY, 170, pet.mood);
        label = new TextLabel(pet.mood + "%", 170, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        label.setStyle((byte)3, 0, 0xffffff, 0);
        label.draw(graphics, startX, startY + (lx - UiFont.fontHeight) / 2 + 1);
        
        drawSoftKeys(graphics, buttonImage, - 1, 240 - PetCanvas.softKeyWidth(buttonImage) - 5, 320 - PetCanvas.softKeyHeight(buttonImage) - 5);
    }
    
    private static void drawBar(Graphics graphics, int x, int y, int width, int percent)
    {
        // Bar height is one and a half times originY; the fill is inset by one pixel and scaled by
        // percent. At width 170 and 50 percent it is 168 * 50 / 100 = 84 pixels.
        int h = UiFont.originY * 3 / 2;
        
        graphics.setColor(0x30466f); 
        graphics.fillRect(x, y, width, h);
        
        graphics.setColor(0x9effd8);
        graphics.fillRect(x + 1, y + 1, (width - 2) * percent / 100, h - 2);
    }
    
    /**
     * Draws a two-color box, then the corner image at the top-left as is and at the other three
     * corners through the clipper. Each of those uses the transform code passed to drawPart.
     */
    public static void drawFramedBox(Graphics graphics, ImageClipper imageClipper, Image image, int x, int y, int width, int height)
    {
        graphics.setColor(0x339966); 
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xffffaa); 
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        
        if(image != null)
        {
            int w = image.getWidth();
            int h = image.getHeight();
            
            graphics.drawImage(image, x, y, 0);

            imageClipper.setRegion(0, 0, w, h);
            imageClipper.drawPart(image, x + width - w, y , 8192);
            imageClipper.drawPart(image, x , y + height - h, 16384);
            imageClipper.drawPart(image, x + width - w, y + height - h, 180);
        }
    }
    
    /**
     * A double line two pixels apart, drawn with the clip reset to the full screen.
     */
    private static void drawUnderline(Graphics graphics, int x, int y, int width)
    {
        PetCanvas.resetClip(graphics);
        graphics.setColor(0x6666cc);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + 2, x + width, y + 2);
    }
    
    private void resetHighScores()
    {
        for(int i = 0; i < highScores.length; i++)
        {
            highScores[i] = defaultScores[i];
            highScoreNames[i] = "AAAAA";
        }
    }
    
    /**
     * Finds the 1-based position of the first score that the pet's score beats. With the default
     * table and a score of 550, the check fails at 800, 700 and 600 and succeeds at 500, giving
     * rank 4. Ties do not count as beating.
     */
    private void findRank()
    {
        rankPosition = 0;
        newHighScore = false;
        
        for(int i = 0; i < highScores.length; i++)
        {
            rankPosition++;
            
            if(pet.score > highScores[i])
            {
                newHighScore = true;
                return;
            }
        }
    }
    
    private void insertHighScore()
    {
        findRank();
        
        if(newHighScore)
        {
            // Entries from the rank down move one place lower and the last is dropped. The pet's
            // score and name then go into the freed slot: for rank 4, slots 7 to 4 shift and slot
            // 3 is written.
            for(int i = highScores.length - 1; i > rankPosition -1; i--)
            {
                highScores[i] = highScores[i - 1];
                highScoreNames[i] = highScoreNames[i - 1];
            }
            
            highScores[rankPosition - 1] = pet.score;
            highScoreNames[rankPosition - 1] = pet.petName;
        }
    }
    
    private void saveHighScores()
    {
        RecordStore store = new RecordStore();
        
        try 
        { 
            store.open("highScore");
            
            for(int i = 0; i < highScores.length; i++)
            {
                store.put("point" + i, "" + highScores[i]);
                store.put("name" + i, highScoreNames[i]);
            }
            
            store.close();
        } 
        catch (Exception ex)
        { }
    }
    
    private void loadHighScores()
    {
        RecordStore store = new RecordStore();
        
        try 
        { 
            store.open("highScore");
            // A missing first name means no table was ever saved, so the defaults are used
            // instead.
            String tester = RecordStore.readString("name0");
            
            if(tester == null)
                resetHighScores();
            else
            {
                for(int i = 0; i < highScores.length; i++)
                {
                    highScores[i] = RecordStore.readInt("point" + i, 0);
                    highScoreNames[i] = RecordStore.readString("name" + i);
                }
            }
            
            store.close();
        } 
        catch (Exception ex)
        {   }
    }
    
    private void drawHighScores(Graphics graphics)
    {
        int posY = 24 + UiFont.lineHeight / 2;
        
        int arrowW = PetCanvas.frameWidth(arrowCopy);
        int h = PetCanvas.frameHeight(arrowCopy);
        
        int i = UiFont.fontHeight;
        
        drawMenuBackground(graphics, true, true);
        
        TextLabel header = new TextLabel(lookupStrings(StringIds.mainIds)[4], 240, UiFont.lineHeight, 1, UiFont.font, true, largeFont);
        header.setStyle((byte)3, 0, 0xffffff, 0);
        header.draw(graphics, 0, posY);
        
        posY += UiFont.lineHeight;
        
        int rankW = textWidth(langStrings[82], PetCanvas.smallFont, UiFont.font);
        
        TextLabel column = new TextLabel(langStrings[82], rankW + 8, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        column.setStyle((byte)3, 0, 0xffffff, 0);
        column.draw(graphics, 0, posY);
        
        column = new TextLabel(langStrings[83], (240 - (rankW + 8)) / 2, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        column.setStyle((byte)3, 0, 0xffffff, 0);
        column.draw(graphics, rankW + 8, posY);
        
        column = new TextLabel(langStrings[84], (240 - (rankW + 8)) / 2, UiFont.fontHeight, 1, UiFont.font, true, PetCanvas.smallFont);
        column.setStyle((byte)3, 0, 0xffffff, 0);
        column.draw(graphics, rankW + 8 + (240 - (rankW + 8)) / 2, posY);
        
        posY += UiFont.fontHeight * 3/2;
        
        // Rows fit the space left after the header and column titles, each one and a half font
        // heights tall. With lineHeight 20 and fontHeight 14 that gives (240 - 30 - 35) / 21 = 8
        // rows.
        visibleEntries = (240 - UiFont.lineHeight * 3/2 - UiFont.fontHeight * 5/2) / (i + i/2);
        
        for(int j = 0; j < visibleEntries; j++)
        {
            if(j < 8)
            {
                // Row j shows entry j + listOffset with a 1-based rank. The name and score columns
                // each take half of the width right of the rank column.
                drawText(graphics, "" + (j + listOffset + 1) + ".", 0, posY, 0, rankW + 8, 1, UiFont.font, (byte)3, true, PetCanvas.smallFont);
                drawText(graphics, highScoreNames[j + listOffset], rankW + 8, posY, 0, (240 - (rankW + 8)) / 2, 1, UiFont.font, (byte)3, true, PetCanvas.smallFont);
                drawText(graphics, formatNumber(highScores[j + listOffset]), rankW + 8 + (240 - (rankW + 8)) / 2, posY, 0, (240 - (rankW + 8)) / 2, 1, UiFont.font, (byte)3, true, PetCanvas.smallFont);
                
                posY += UiFont.fontHeight + UiFont.fontHeight / 2;
            }
        }
        
        if(listOffset > 0)
            PetCanvas.drawFrame(graphics, arrowCopy, 2, (240 - arrowW) / 2, 24);
        // The lower arrow shows while entries remain below the visible rows.
        if(visibleEntries + listOffset < 8)
            PetCanvas.drawFrame(graphics, arrowCopy, 1, (240 - arrowW) / 2, 264 - h - h / 3);
        drawSoftKeys(graphics, buttonImage, -1, 240 - PetCanvas.softKeyWidth(buttonImage), 320 - PetCanvas.softKeyHeight(buttonImage) - 1);
    }
    
    private void handleHighScoresInput()
    {
        // Back sets the menu state directly in its input phase, without a wipe.
        if(KeyInput.isHeld(131072))
        {
            gameState = 3;
            dialogState = 1;
            
            return;
        }
        
        if(KeyInput.isHeld(1))
        {
            if(listOffset > 0)
            {
                listOffset--;
                return;
            }
        }
        else 
        if(KeyInput.isHeld(2))
        {
            // Scrolling down stops once the last of the eight entries is visible.
            if(listOffset + visibleEntries < 8)
            {
                listOffset++;
            }
        }
    }
    
    // Định dạng số với dấu phẩy ngăn cách hàng nghìn
    private static String formatNumber(int value)
    {
        String str = "";
        String current = "" + value;
        
        // The first comma comes after digitGroupSize digits, then one every three. 1234567 gives
        // "1,234,567" and 123456 gives "123,456". A minus sign counts as a digit, so -1234 gives
        // "-1,234".
        int first = digitGroupSize(current);
        
        for(int i = 0; i < current.length(); i++)
        {
            str = str + current.substring(i, (i + 1));
            
            if(((i + 1) >= first) && ((((i + 1) - first) % 3) == 0) && ((i + 1) < current.length()))
            {
                str += ",";
            }
        }
        
        return str;
    }
    
    private static int digitGroupSize(String value)
    {
        // Length modulo 3, with 0 turned into 3: six digits give 3, seven digits give 1.
        int remainder = 0;
        int len = value.length();
        remainder = len % 3;
        
        if(remainder == 0)
            remainder = 3;
        
        return remainder;
    }
    
    private void readAppProperties()
    {
        try
        {
            if(Panda.instance != null)
            {
                promoUrl = Panda.instance.getAppProperty("URL_ECAP_GMG");
            }
            
            // The link counts as absent when null, "0", empty or "null"; only a usable link
            // enables menu entry 5.
            if(promoUrl == null || promoUrl.equals("0") || promoUrl.equals("") || promoUrl.equals("null"))
            {
                onlineEnabled = false;
            }
            else
                onlineEnabled = true;
            
            // If Panda.instance is null this read throws, and the catch leaves online disabled.
            onlineUrl = Panda.instance.getAppProperty("URL_HS_ONLINE");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            onlineEnabled = false;
        }
    }
    
    private void drawMenuBackground(Graphics graphics, boolean scroll, boolean drawBorder)
    {
        // The screen is filled with a base color, then the tile grid is drawn. When scrolling,
        // every tile moves one pixel right and down after being drawn.
        PetCanvas.fillScreen(graphics, 0xa9d742);
        
        if(menuBackImage != null)
        {
            for(int i = 0; i < backgroundX.length; i++)
            {
                for(int j = 0; j < backgroundX[i].length; j++)
                {
                    graphics.drawImage(menuBackImage, backgroundX[i][j], backgroundY[i][j], 0);
                    
                    if(scroll)
                    {
                        if(scrollTick < 9)
                        {
                            scrollTick++;
                        }
                        else
                            scrollTick = 0;
                        
                        backgroundX[i][j]++;
                        backgroundY[i][j]++;
                    }
                }
            }
            
            if(scroll)
            {
                // Once the last tile has passed both the right and bottom edges, the grid is
                // recycled. Columns shift one slot right with a new first column one tile further
                // left, and rows shift one slot down with a new first row one tile higher. The
                // grid keeps covering the screen without growing.
                if((backgroundX[backgroundX.length - 1][backgroundX[backgroundX.length - 1].length - 1] >= 240)
                        && (backgroundY[backgroundY.length - 1][backgroundY[backgroundY.length - 1].length - 1] >= 320))
                {
                    for(int i = 0; i < backgroundX.length; i++)
                    {
                        for(int j = backgroundX[i].length - 1; j > 0; j--)
                        {
                            backgroundX[i][j] = backgroundX[i][j - 1];
                        }
                    }
                        
                        for(int i = 0; i < backgroundX.length; i++)
                        {
                            backgroundX[i][0] = backgroundX[i][1] - tileWidth;
                        }
                        
                        for(int i = backgroundY.length - 1; i > 0; i--)
                        {
                            for(int j = 0; j < backgroundY[i].length; j++)
                            {
                                backgroundY[i][j] = backgroundY[i - 1][j];
                            }
                        }
                        
                        for(int i = 0; i < backgroundY[0].length; i++)
                        {
                            backgroundY[0][i] = backgroundY[1][i] - tileHeight;
                        }
                }
            }
        }
        
        // The optional border draws the banded strip from y 18 to 270 behind content screens.
        if(drawBorder)
        {
            graphics.setColor(0x202342);
            graphics.fillRect(0, 18, 240, 252);
            
            graphics.setColor(0xffffaa);
            graphics.fillRect(0, 21, 240, 246);
            
            graphics.setColor(0x202342);
            graphics.fillRect(0, 22, 240, 244);
            
            graphics.setColor(0xffffaa);
            graphics.fillRect(0, 24, 240, 240);
            
            drawCorners(graphics, 240 - scrollX, 264 - scrollY, 0, 264 - scrollY);
        }
    }
    
    private static void drawFrameScreen(Graphics graphics, ImageClipper imageClipper, Image image)
    {    
        // Five nested fills make the screen border at insets 0, 1, 2, 4 and 5, then an inner fill
        // at inset 7. The corner image goes at all four corners, and the corner layers go on top.
        fillScreen(graphics, 16777215);
        graphics.setColor(0);
        graphics.fillRect(1, 1, 238, 318);
        
        graphics.setColor(3394644);
        graphics.fillRect(2, 2, 236, 316);
        
        graphics.setColor(0);
        graphics.fillRect(4, 4, 232, 312);
        
        graphics.setColor(16777130);
        graphics.fillRect(5, 5, 230, 310);
        
        graphics.setColor(11193446);
        graphics.fillRect(7, 7, 226, 306);
        
        if(image != null)
        {
            int w = image.getWidth();
            int h = image.getHeight();
            
            graphics.drawImage(image, 0, 0, 0);
            
            imageClipper.setRegion(0, 0, w, h);
            imageClipper.drawPart(image, 240 - w, 0, 8192);
            imageClipper.drawPart(image, 0, 320 - h, 16384);
            imageClipper.drawPart(image, 240 - w, 320 - h, 180);
        }
        
        drawCorners(graphics, 240 - scrollX - 7, 313 - scrollY, 7, 7);
    }
    
    public final synchronized void hideNotify()
    {
        // The current state is remembered and the paused state shown, unless in state 9 or already
        // paused. paused then returns to it on confirm.
        if(gameState != 9 && gameState != 17)
        {
            previousState = gameState;
            gameState = 17;
        }
    } 
    
    public final void showNotify()
    {
        // Clears keys so presses made around the interruption are not acted on.
        KeyInput.clear();
    }
    
    private void drawMessage(Graphics graphics)
    {
        int h = PetCanvas.frameHeight(arrowImage);
        int w = PetCanvas.frameWidth(arrowImage);
        
        // Message panel 160x106 at (40, 107). Text that overflows the panel starts just below the
        // upper arrow, and shorter text is centered vertically.
        drawPanel(graphics, 40, 107, 160, 106, true);
        
        if(menuLabel.lines.length > subLines)
            menuLabel.draw(graphics, 52, 111 + h);
        else
            menuLabel.draw(graphics, 52, 107 + (106 - PetCanvas.textHeight(menuLabel, UiFont.fontHeight)) / 2);
        
        if(menuLabel.scrollIndex > 0)
            PetCanvas.drawFrame(graphics, arrowImage, 2, 40 + (160 - w) / 2, 107 + h / 2);
        
        if(menuLabel.scrollIndex < menuLabel.lineCount - 1)
            PetCanvas.drawFrame(graphics, arrowImage, 1, 40 + (160 - w) / 2, 213 - h * 3 / 2);
    }
    
    private void showMessage(String text)
    {
        subState = 7;
 
        // Rows that fit in 98 pixels minus two arrow heights: a 16-pixel arrow and 14-pixel font
        // give 66 / 14 = 4 rows.
        subLines = (98 - PetCanvas.frameHeight(arrowImage) * 2) / UiFont.fontHeight;
        menuLabel = null;
        menuLabel = new TextLabel(text, 136, UiFont.fontHeight, subLines, UiFont.font, true, smallFont);
        menuLabel.setStyle((byte)3, 0, 0xffffff, 0);
    }
    
    private void drawReward(Graphics graphics)
    {
        int h = PetCanvas.frameHeight(arrowImage);
        int w = PetCanvas.frameWidth(arrowImage);
        
        PetCanvas.drawPanel(graphics, 40, 107, 160, 106, true);
        
        if(shopLabel.lines.length > shopLines)
            shopLabel.draw(graphics, 52, 111 + h);
        else
            shopLabel.draw(graphics, 52, 107 + (106 - PetCanvas.textHeight(shopLabel, UiFont.fontHeight)) / 2);    
        
        if(shopLabel.scrollIndex > 0)
            PetCanvas.drawFrame(graphics, arrowImage, 2, 40 + (160 - w) / 2, 107 + h / 2);

        if(shopLabel.scrollIndex < shopLabel.lineCount - 1)
            PetCanvas.drawFrame(graphics, arrowImage, 1, 40 + (160 - w) / 2, 213 - h * 3 / 2);
        
        if(pet.sprites != null)
        {
            for(int i = 0; i < pet.sprites.length; i++)
            {
                // Sprites are spread evenly across the 160-pixel panel: with four sprites each
                // slot is 40 wide and sprite x positions are 60, 100, 140 and 180. Each is raised
                // by its bounce offset.
                int offset = (160 / pet.sprites.length) * i + (160 / pet.sprites.length) / 2;
                pet.sprites[i].draw(graphics, PetCanvas.offset(40, offset), PetCanvas.offset(107, - bounceOffsets[i]));
            }
        }
    }
    
    public final void showReward()
    {
        // The flag is cleared here, so the reward shows once per request.
        needsRefresh = false;
        
        int wide = 98 - PetCanvas.frameHeight(arrowImage) * 2;
        
        shopLines = wide / UiFont.fontHeight;
        
        String[] pool;
        
        // Reward text: a fixed header, a blank line, the achievement's name and its point value.
        pool = new String[] 
            {
                langStrings[184],
                "",
                langStrings[180] + ": " + labelsMain[selectedStat],
                langStrings[183] + ": " + Achievements.values[selectedStat]
            };
  
        shopLabel = null;
        shopLabel = new TextLabel(pool, 136, UiFont.fontHeight, shopLines, UiFont.font, true, PetCanvas.smallFont);
        shopLabel.setStyle((byte)3, 0, 0xffffff, 0);
        
        subState = 8;
 
        if(pet.sprites != null)
        {
            bounceOffsets = new int[pet.sprites.length];
            
            for(int i = 0; i < bounceOffsets.length; i++)
            {
                // Each sprite gets a random lift from 0 to wide - 1 pixels.
                bounceOffsets[i] = Math.abs(random.nextInt() % wide);
            }
        }
    }
    
    private void initAchievements()
    {
        achievementScroll = 0;
        achievementIndex = 0;
        achievedCount = 0;
        marqueeOffset = 0;
        
        // Counts unlocked achievements for the "count/total" summary.
        for(int i = 0; i < Achievements.unlocked.length; i++)
        {
            if(Achievements.unlocked[i])
                achievedCount++;
        }
     
        // Rows of one and a half line heights fit the list area, and the area is then split evenly
        // among them. With lineHeight 20 the area is 320 - 48 - 80 = 192, giving 192 / 30 = 6 rows
        // of 32 pixels.
        int rows = (320 - (24 + UiFont.lineHeight + 4) - 80) / (UiFont.lineHeight * 3/2);
        achievementRowH = (320 - (24 + UiFont.lineHeight + 4) - 80) / rows;
    }
    
    // Màn hình thành tích: trang 0 là danh sách, trang 1 là chi tiết
    private void drawAchievements(Graphics graphics)
    {
        int achiY = UiFont.originX;
        
        PetCanvas.fillScreen(graphics, 0);
        graphics.setColor(3394644);
        graphics.fillRect(1, 1, 238, 318);
        
        graphics.setColor(0);
        graphics.fillRect(3, 3, 234, 314);
        
        graphics.setColor(16777215);
        graphics.fillRect(4, 4, 232, 312);
        
        graphics.setColor(11193446);
        graphics.fillRect(6, 6, 228, 308);
        
        switch(achPage)
        {
            case 0:
            {
                // The title font draws across the full screen here, since list rows narrow its
                // area below.
                largeFont.setArea(true, 0, 0, 240, 320);
                TextLabel label = new TextLabel(lookupStrings(StringIds.mainIds)[2], 216, achiY, 1, UiFont.font, true, largeFont);
                
                label.setStyle((byte)3, 0, 0xffffff, 0);
                label.draw(graphics, 12, 20);
                
                int top = 24 + UiFont.lineHeight;
                graphics.setColor(16772308);
                graphics.drawLine(12, top - 4, 228, top - 4);
                top += 2;
                graphics.fillRect(12, top - 4, 216, 2);
                top += 3;
                graphics.drawLine(12, top - 4, 228, top - 4);
                top += 2;
                
                int barHeight = 320 - top - 80;
                graphics.setColor(3381606);
                graphics.fillRect(224, top, 4, barHeight);
                
                graphics.setColor(3370671);
                // The scroll thumb's position is the selected index out of 11 along the bar, so
                // index 10 puts it at 10/11 of the way down.
                graphics.fillRect(223, top + barHeight * achievementIndex / 11, 6, 18);
                
                graphics.setColor(7602094);
                graphics.fillRect(224, top + 1 + barHeight * achievementIndex / 11, 4, 10);
                
                graphics.setColor(4578751);
                graphics.fillRect(224, top + 1 + barHeight * achievementIndex / 11 + 10, 4, 5);
                
                int posY = top;
                
                // Row drawing is clipped to the list area, and only rows near it are drawn.
                graphics.setClip(12, top, 216, 320 - top - 80);
                
                BitmapFont rowFont = null;
                
                for(int i = 0 ; i < Achievements.unlocked.length; i++)
                {
                    if(posY - achievementScroll > top - UiFont.lineHeight && posY - achievementScroll < 240 + UiFont.lineHeight)
                    {
                        if(i == achievementIndex)
                        {
                            graphics.setColor(3381606);
                            graphics.fillRect(12, posY - achievementScroll + 2, 208, achievementRowH - 4);
                            rowFont = PetCanvas.highlightFont;
                        }
                        else
                        {
                            rowFont = largeFont;
                        }
                        
                        if(Achievements.unlocked[i] && achiImage != null)
                            graphics.drawImage(achiImage, 156, posY - achievementScroll + (achievementRowH - achiImage.getHeight()) / 2, 0);
                        
                        String text = labelsMain[i];
                        
                        int w = PetCanvas.textWidth(text, rowFont, UiFont.font);
                        // Each row's text is limited to a 144-pixel area on the left, and its
                        // points to a 72-pixel area on the right.
                        rowFont.setArea(true, 12, top, 144, 320 - top - 80);
                        
                        // Names that fit are drawn whole. The selected long name scrolls as a
                        // marquee, and other long names are cut at the first space and end in ". .
                        // .".
                        if(w < 144)
                        {
                            label = new TextLabel(text, 144, achiY, 1, UiFont.font, true, rowFont);
                            
                            label.setStyle((byte)0, 0, 0xffffff, 0);
                            label.draw(graphics, 12, posY - achievementScroll + (achievementRowH - achiY) / 2);
                        }
                        else if(i == achievementIndex)
                        {
                            drawMarquee(graphics, text, rowFont, 12, posY - achievementScroll + (achievementRowH - achiY) / 2, 144, UiFont.lineHeight);
                        }
                        else
                        {
                            label = new TextLabel(text.substring(0, text.indexOf(" ")) + ". . .", 144, achiY, 1, UiFont.font, true, rowFont);
                            
                            label.setStyle((byte)0, 0, 0xffffff, 0);
                            label.draw(graphics, 12, posY - achievementScroll + (achievementRowH - achiY) / 2);
                        }
                        
                        rowFont.setArea(true, 156, top, 72, 320 - top - 80);
                        label = new TextLabel(Achievements.values[i] + "", 56, achiY, 1, UiFont.font, true, rowFont);
                        
                        label.setStyle((byte)1, 0, 0xffffff, 0);
                        label.draw(graphics, 156, posY - achievementScroll + (achievementRowH - PetCanvas.textHeight(label, achiY)) / 2);
                        
                        graphics.setColor(6710988);
                        graphics.drawLine(12, posY - achievementScroll + achievementRowH - 1, 220, posY - achievementScroll + achievementRowH - 1);
                    }
                    
                    posY += achievementRowH;
                }
                
                // Restores the row font's full-screen area so later text is not clipped to the
                // list.
                rowFont.setArea(true, 0, 0, 240, 320);
                
                if(scrolling)
                {
                    // half is the visible row count (computed over a slightly taller area) halved
                    // and rounded up. Scrolling aims to keep the selection at row half - 1 of the
                    // window.
                    int half = (320 - (12 + UiFont.lineHeight + 4) - 80) / achievementRowH / 2;
                    
                    if((320 - (12 + UiFont.lineHeight + 4) - 80) / achievementRowH % 2 != 0)
                        half++;
                    
                    switch(scrollDir)
                    {
                        case 0: 
                            // Scrolling down moves 2 pixels per frame toward that target. It stops
                            // at the target or when scrolled to the list's end, where the scroll
                            // is 11 minus the visible rows, times the row height.
                            if(achievementScroll < (achievementIndex - (half - 1)) * achievementRowH && achievementScroll < (11 - (320 - (12 + UiFont.lineHeight + 4) - 80) / achievementRowH) * achievementRowH)
                            {
                                achievementScroll += 2;
                                
                                if(achievementScroll > (achievementIndex - (half - 1)) * achievementRowH)
                                    achievementScroll = (achievementIndex - (half - 1)) * achievementRowH;
                                break;
                            } 
                            
                            scrolling = false;
                            break;

                        case 1: 
                            // Scrolling up moves 2 pixels per frame and stops at the target or at
                            // the top; input resumes when scrolling ends.
                            if(achievementScroll > (achievementIndex - (half - 1)) * achievementRowH && achievementScroll > 0) 
                            {
                                achievementScroll -= 2;
                                
                                if(achievementScroll < (achievementIndex - (half - 1)) * achievementRowH)
                                    achievementScroll = (achievementIndex - (half - 1)) * achievementRowH;
                                break;
                            } 
                            
                            scrolling = false;
                            break;
                    }
                }
                
                drawSoftKeys(graphics, buttonImage, 0, 240 - PetCanvas.softKeyWidth(buttonImage), 320 - PetCanvas.softKeyHeight(buttonImage) - 1);
                PetCanvas.resetClip(graphics);

                // The footer shows unlocked count over total, and total points over 5000.
                label = new TextLabel(langStrings[180], 108, UiFont.fontHeight, 10, UiFont.font, true, PetCanvas.smallFont);
                
                label.setStyle((byte)0, 0, 0xffffff, 0);
                label.draw(graphics, 12, 240 + UiFont.fontHeight);
                int labelH = PetCanvas.textHeight(label, UiFont.fontHeight);
                
                label = new TextLabel(achievedCount + "/" + Achievements.unlocked.length, 108, UiFont.fontHeight, 10, UiFont.font, true, PetCanvas.smallFont);
                
                label.setStyle((byte)1, 0, 0xffffff, 0);
                label.draw(graphics, 120, 240 + UiFont.fontHeight);
                
                label = new TextLabel(langStrings[183], 108, UiFont.fontHeight, 10, UiFont.font, true, PetCanvas.smallFont);
                
                label.setStyle((byte)0, 0, 0xffffff, 0);
                label.draw(graphics, 12, 240 + UiFont.fontHeight + labelH + UiFont.fontHeight);
                
                label = new TextLabel(achievements.totalPoints + "/" + 5000, 108, UiFont.fontHeight, 10, UiFont.font, true, PetCanvas.smallFont);
                
                label.setStyle((byte)1, 0, 0xffffff, 0);
                label.draw(graphics, 120, 240 + UiFont.fontHeight + labelH + UiFont.fontHeight);
                return;
            }

            case 1:
            {
                // Detail page: title, achievement name, dashed rule, description, dashed rule,
                // then points and lock state centered in the remaining space with the badge image
                // above.
                largeFont.setArea(true, 0, 0, 240, 320);
                PetCanvas.smallFont.setArea(true, 0, 0, 240, 320);
                
                TextLabel label = new TextLabel(langStrings[185], 216, achiY, 1, UiFont.font, true, largeFont);
                
                label.setStyle((byte)3, 0, 0xffffff, 0);
                label.draw(graphics, 12, 12);
                int lineY = 12 + UiFont.lineHeight;
                
                graphics.setColor(16772308);
                graphics.drawLine(12, lineY, 228, lineY);
                lineY += 2;
                graphics.fillRect(12, lineY, 216, 2);
                lineY += 3;
                graphics.drawLine(12, lineY, 228, lineY);
                
                int titleY = lineY + UiFont.lineHeight / 2;
                
                label = new TextLabel(labelsMain[achievementIndex], 216, UiFont.lineHeight, 10, UiFont.font, true, largeFont);
                
                label.setStyle((byte)3, 0, 0xffffff, 0);
                label.draw(graphics, 12, titleY);
                int dashY = titleY + PetCanvas.textHeight(label, UiFont.lineHeight);
                graphics.setColor(6710988);
                
                // Dashes are 2 pixels long every 4 pixels across the content width.
                for(int i = 12; i < 228; i += 4)
                {
                    graphics.drawLine(i, dashY, i + 2, dashY);
                }
                
                int descY = dashY + UiFont.fontHeight;
                label = new TextLabel(labelsAlt[achievementIndex], 216, UiFont.fontHeight, 10, UiFont.font, true, PetCanvas.smallFont);
                
                label.setStyle((byte)3, 0, 0xffffff, 0);
                label.draw(graphics, 12, descY);
                int bottomY = descY + PetCanvas.textHeight(label, UiFont.fontHeight);
                
                for(int i = 12; i < 228; i += 4)
                {
                    graphics.drawLine(i, bottomY, i + 2, bottomY);
                }
                
                graphics.setColor(16777130);
                graphics.fillRect(12, bottomY + 2, 216, 320 - bottomY - 12);
                String[] text;
                
                // Locked and unlocked achievements differ only in the second line of text.
                if(!Achievements.unlocked[achievementIndex])
                    text = new String[]
                    { 
                        Achievements.values[achievementIndex] + " " + langStrings[183],
                        langStrings[181]
                    };
                else
                    text = new String[]
                    { 
                       Achievements.values[achievementIndex] + " " + langStrings[183],
                       langStrings[180]
                    };
                
                label = new TextLabel(text, 216, UiFont.lineHeight, 10, UiFont.font, true, largeFont);
                
                label.setStyle((byte)3, 0, 0xffffff, 0);
                int textY = bottomY + (320 - bottomY - PetCanvas.textHeight(label, UiFont.lineHeight)) / 2;
                label.draw(graphics, 12, textY);
                
                if(achiImage != null)
                {
                    graphics.drawImage(achiImage, (240 - achiImage.getWidth()) / 2, textY - achiImage.getHeight() * 4 / 3, 0);
                }
                
                drawSoftKeys(graphics, buttonImage, -1, 240 - PetCanvas.softKeyWidth(buttonImage), 320 - PetCanvas.softKeyHeight(buttonImage) - 1);
                break;
            }
        }
    }
    
    private void handleAchievementsInput()
    {
        // Keys are ignored while the list is still scrolling toward the selection.
        if(!scrolling)
        {
            if(achPage == 0)
            {
                // Key masks 2 and 1 move the selection between 0 and 10, start the scroll
                // animation toward it and restart the marquee.
                if(KeyInput.isHeld(2))
                {
                    if(achievementIndex < 10)
                    {
                        achievementIndex++;
                        scrolling = true;
                        scrollDir = 0;
                        marqueeOffset = 0;
                    }
                }
                else if(KeyInput.isHeld(1))
                {
                    if(achievementIndex > 0)
                    {
                        achievementIndex--;
                        scrolling = true;
                        scrollDir = 1;
                        marqueeOffset = 0;
                    }
                }
                else if(KeyInput.isHeld(1048576) || KeyInput.isHeld(65536))
                {
                    achPage = 1;
                    marqueeOffset = 0;
                }
                else if(KeyInput.isHeld(131072))
                {   
                    // Leaving the list also restores both fonts' full-screen areas, so other
                    // screens are not clipped to the list bounds.
                    requestState((byte)3);
                    largeFont.setArea(true, 0, 0, 240, 320);
                    PetCanvas.highlightFont.setArea(true, 0, 0, 240, 320);
                }
            }
            else if(achPage == 1)
            {
                if(KeyInput.isHeld(131072))
                {
                    achPage = 0;
                }
            }
        }
    }
    
    // Vẽ chữ chạy ngang cho dòng quá dài
    private static void drawMarquee(Graphics graphics, String text, BitmapFont font, int ex, int ey, int w, int h)
    {
        if(font != null)
        {    
            // The drawing area is inset by one "W" width on each side. The text is drawn shifted
            // left by the marquee offset.
            font.setArea(true, ex + font.measure("W".toCharArray()), ey, w - font.measure("W".toCharArray()) * 2, h);
            font.drawString(graphics, text, ex - marqueeOffset, ey, 20);
        }
        
        // The offset grows one pixel per frame until the whole text has passed. It then restarts
        // at -w, so the text enters again from the right: -144 for the 144-pixel row.
        if(marqueeOffset < PetCanvas.textWidth(text, font, UiFont.font))
        {
            marqueeOffset++;
        }
        else
        {
            marqueeOffset = -w;
        }
    }
    
    private static void drawCorners(Graphics graphics, int frontX, int frontY, int backX, int backY)
    {
        // A layer is drawn only when it exists and its x is not negative.
        if(frontLayer != null && frontX >= 0)
            frontLayer.playFrame(graphics, frontX, frontY);
        
        if(backLayer != null && backX >= 0)
            backLayer.playFrame(graphics, backX, backY);
    }
    
    /**
     * A highlight box with a two-pixel border, with the corner image at all four corners drawn
     * like drawFramedBox. It uses the clipper set up at the start of paint.
     */
    private static void drawHighlight(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(3381606);
        graphics.fillRect(x, y, width, height);
        
        graphics.setColor(0xffff55);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        
        if(frameCorner != null)
        {
            int w = frameCorner.getWidth();
            int h = frameCorner.getHeight();
            
            graphics.drawImage(frameCorner, x, y, 0);

            clipper.setRegion(0, 0, w, h);
            clipper.drawPart(frameCorner, x + width - w, y , 8192);
            clipper.drawPart(frameCorner, x , y + height - h, 16384);
            clipper.drawPart(frameCorner, x + width - w, y + height - h, 180);
        }
    }
}
