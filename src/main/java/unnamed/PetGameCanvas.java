/*
 * Runs the whole game on one full-screen MIDP canvas. A background thread asks for a repaint every
 * 20 ms, or every 150 ms in state 9. Each paint polls KeyInput, lets updateInput act on the
 * current state, then draws that state's screen. The byte `state` picks the screen, and
 * changeState/applyStateChange move between screens, playing a circle wipe first when the target
 * is the loading screen. Heavy work goes through startLoading: a progress bar shows while
 * runLoadTask runs once on its own thread, then finishLoading picks the next state from loadTask,
 * and world time, scores and pet ownership persist through SaveStore records.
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
 * Pet, Cloud and Achievements are built with this canvas and read its public fields, while the
 * static drawing helpers use the static fonts, shared images, text table and wipe state. Nearly
 * every screen assumes a 240 by 298 canvas with a content band from y 24 to 247, drawn by
 * drawScrollingBackground.
 */
public final class PetGameCanvas extends Canvas implements Runnable {
    /**
     * Five copies of the first character of the name alphabet, so a fresh name is "AAAAA" and
     * charIndex 0 already matches every slot. handleNameInput only replaces characters, so this
     * length is the length of every name.
     */
    private static final String DEFAULT_NAME = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1);

    /**
     * Loaded once by the constructor, only while both font fields are still null, so another
     * canvas instance reuses the fonts already in memory.
     */
    public static BitmapFont fontSmall;
    public static BitmapFont fontLarge;
    /**
     * Points at fontLarge after loadMenuAssets and is nulled by unloadMenuAssets; drawTitleScreen
     * and drawAchievements use it for the row under the cursor.
     */
    public static BitmapFont fontHighlight;
    public Pet pet;
    /**
     * Rebuilt from the current Graphics at the start of every paint, so corner drawing in
     * drawPanel, drawPanelFrame and drawHighlight targets the frame being painted.
     */
    public static CornerClipper cornerMask;
    public static Random random = new Random();
    /**
     * The running mini-game: built by load task 3, updated and rendered by drawMiniGame, and
     * released through disposeScene.
     */
    public Screen scene;
    /**
     * Read by load task 3: 0, 1 and 2 pick BambooGameScreen, FlyScreen and HookGame; any
     * other value leaves scene unchanged.
     */
    public int sceneType;
    /**
     * Bottom row of the home screen; the size of its first image sets the spacing that
     * drawPopupList uses to line lists up with their buttons.
     */
    public Image[] mainButtons;
    public Image[] gameButtons;
    /**
     * The food, item and game lists each end with backButton in their last slot, and choosing that
     * slot only closes the list.
     */
    public Image[] foodButtons;
    public Image[] itemButtons;
    public Image[] extraButtons;
    public Image[] spareButtons;
    public Image backButton;
    public Image selectorImage;
    public Image subSelectorImage;
    /**
     * Selected button in the bottom row; horizontal keys wrap it between 0 and the last button.
     */
    public int mainIndex;
    /**
     * Lists show at most three rows. foodIndex is the highlighted row within that window and
     * foodScroll the number of entries above it, so the chosen entry is foodIndex + foodScroll;
     * the item and game pairs work the same way.
     */
    public int foodIndex;
    public int foodScroll;
    public int itemIndex;
    public int itemScroll;
    public int gameIndex;
    public int gameScroll;
    public int extraIndex;
    /**
     * Only mode 0 draws the pop-up lists and accepts menu keys; applyStateChange and the main-row
     * choices set it back to 0.
     */
    public byte menuMode;
    public SpriteAnimation roomBackground;
    public SpriteAnimation currentBackground;
    /**
     * Screen selector read by paint and updateInput: 0 home, 1 mini-game, 2 loading, 3 title menu,
     * 4 options, 5 splash, 8 name entry, 10 help, 11 about, 13 dialog, 14 high scores, 15 sound
     * prompt, 16 press-key cover, 17 paused, 18 achievements. States 6 and 9 draw nothing.
     */
    public byte state;
    /**
     * Screen to go back to; pause resume and the music check on resume read it.
     */
    public byte previousState;
    /**
     * Target of a pending change: changeState stores it and applyStateChange copies it into state,
     * possibly only after a wipe has finished.
     */
    public byte nextState;
    /**
     * Task number shared by runLoadTask, finishLoading and the home wipe-out, which uses it to
     * decide what to unload.
     */
    public byte loadTask;
    /**
     * 1 runs the room normally; 2 only draws the closing wipe before moving to the loading screen.
     */
    public byte homePhase;
    /**
     * Sub-screen of the home state: 0 room and menu, 3 pet-gone box, 4 stats, 5 tutorial text, 7
     * message box, 8 achievement popup. updateInput treats 2 like 4.
     */
    public byte homeMode;
    /**
     * For the title menu, 0 waits for the opening wipe, 1 accepts input and 2 plays the closing
     * wipe. The press-key cover (state 16) only draws in phase 1.
     */
    public byte titlePhase;
    public byte gamePhase;
    /**
     * Set by the loader thread after runLoadTask returns, whether or not the task threw.
     */
    public boolean loadFinished;
    public static Image arrowImage;
    public WorldState world;
    public Image coverImage;
    public Image titleImage;
    /**
     * Row of the highlight on screen, from 0 to menuVisibleRows - 1. menuSelection holds the
     * logical item with hidden entries skipped, and the two always move together.
     */
    public int menuCursor;
    /**
     * Shared by the title-menu arrows and the home-screen arrow, so each one flips the other's
     * bounce direction.
     */
    public boolean arrowRising = true;
    public int menuScroll;
    /**
     * Number of title rows that fit, computed when leaving the press-key screen from the panel
     * height, the arrow height and two large line spacings per row.
     */
    public int menuVisibleRows;
    public int menuPanelHeight;
    public int menuSelection;
    /**
     * Mirrors the "own" value in the "ownPet" store. It hides the continue entry on the title menu
     * and decides whether starting a new pet asks for confirmation first.
     */
    public boolean hasPet;
    public int nameEntryMode;
    public String petName;
    public static Image buttonImage;
    public StringBuffer nameBuffer = new StringBuffer(DEFAULT_NAME);
    public int nameCursor;
    /**
     * Position of the current name character within the 37-character name alphabet.
     */
    public int charIndex;
    public int currentChar;
    /**
     * Five spaces; while the name buffer equals it, the confirm soft key is hidden and
     * confirmation is ignored.
     */
    public String blankName = "     ";
    public Image[] extraImages;
    public int pauseSelection;
    /**
     * Bounce offset of 0 to 5 pixels for the arrow in the lower-left corner.
     */
    public int bottomArrowOffset;
    public Cloud[] clouds;
    public Image[] cloudImages;
    /**
     * Counts frames from 0 to 10; respawnClouds refills inactive clouds once per 11 calls.
     */
    public int cloudTimer;
    private Image[] logoImages;
    /**
     * Frames each logo stays up, parallel to logoImages.
     */
    private int[] logoDelays;
    private byte logoIndex;
    private byte logoTicks;
    /**
     * Built lazily by drawHelp and then kept; the menu and options only reset its page and scroll
     * offset.
     */
    public PagedText helpText;
    public PagedText aboutText;
    public byte dialogType;
    /**
     * 0 when options were opened from the home screen and 1 from a mini-game. It decides which
     * state resume returns to and which dialog the exit entries open.
     */
    public byte pauseOrigin;
    public boolean soundOn = true;
    public Image headImage;
    public static Image panelCornerImage;
    public Image portraitImage;
    public Image[] portraitImages;
    public byte scoreScroll;
    /**
     * Eight scores in descending order, with names in the parallel highScoreNames; recordHighScore
     * keeps the order by inserting and shifting.
     */
    public int[] highScores = new int[8];
    public String[] highScoreNames = new String[8];
    public int visibleScoreRows;
    public final int[] defaultScores = {800, 700, 600, 500, 400, 300, 200, 100};
    /**
     * Loaded text table indexed by number; lookupStrings maps id arrays onto it.
     */
    public static String[] strings;
    public static String moreGamesUrl = null;
    public static String highScoreUrl = null;
    /**
     * True only when the more-games property is present and is not "0", empty or the text "null";
     * false hides that title-menu entry.
     */
    public boolean moreGamesEnabled;
    public static Achievements achievements;
    /**
     * Top-left positions of the background tiles, one entry per grid cell, moved one pixel
     * diagonally each frame by drawScrollingBackground.
     */
    public int[][] tileX;
    public int[][] tileY;
    public static Image menuBackTile;
    public int tileWidth;
    public int tileHeight;
    public int titleHeight;
    public Image menuHighlightImage;
    public static Image scrollArrowImage;
    public int menuArrowOffset;
    public int tileCounter;
    public SpriteAnimation statusSprite;
    /**
     * Bounce offset of 0 to 3 for the list arrows, with listArrowRising as its direction.
     */
    public int listArrowOffset;
    public boolean listArrowRising;
    public SpriteAnimation soundPromptSprite;
    public int soundPromptWidth;
    public int soundPromptHeight;
    public MusicPlayer music;
    /**
     * Track paths, parameters and loop flags handed to MusicPlayer; index 0 is the main track.
     */
    public static String[] musicFiles;
    public static int[][] musicParams;
    public static boolean[] musicLoops;
    public SpriteAnimation loadingSprite;
    /**
     * Set by finishLoading so that paint frees the loading sprite on the same frame the next state
     * is chosen.
     */
    public boolean loadingCleanupPending;
    /**
     * Tells drawLoadingBar to start the loader thread on the first loading frame; it is cleared
     * before the thread starts, so one startLoading runs one loader.
     */
    public boolean loadThreadPending;
    public PagedText tutorialText;
    public PagedText messageText;
    public int messageLines;
    public PagedText achievementPopupText;
    /**
     * Index into achievementNames and Achievements.points for the popup.
     */
    public int unlockedAchievement;
    public int achievementPopupLines;
    /**
     * When set, entering the home screen shows the achievement popup.
     */
    public boolean achievementPopupPending;
    /**
     * Random vertical lift for each reward sprite in the popup, one per entry of
     * pet.rewardSprites.
     */
    public int[] rewardOffsets;
    public int unlockedCount;
    public int achievementCursor;
    public int achievementScroll;
    /**
     * Row height that fills the list area evenly, computed by initAchievementList.
     */
    public int achievementRowHeight;
    /**
     * 0 shows the achievement list and 1 the detail page for achievementCursor.
     */
    public byte achievementView;
    public boolean achievementScrolling;
    public byte achievementScrollDirection;
    public Image achievementIcon;
    /**
     * Horizontal scroll of the marquee in pixels; reset whenever the cursor or view changes, so a
     * new name starts at its beginning.
     */
    public static int marqueeOffset;
    public static Image frameCornerImage;
    public static Image highlightCornerImage;
    public static SpriteAnimation rightOrnament;
    public static SpriteAnimation leftOrnament;
    public static int ornamentWidth;
    public static int ornamentHeight;
    public static Image infoButtonImage;
    /**
     * Together with infoBlinkOn, switches between the two frames of the info icon every 5 frames;
     * every framed box shares it.
     */
    public static int infoBlinkTimer;
    public static boolean infoBlinkOn;
    public static SpriteAnimation pandaBadgeSprite;
    public byte namePhase;
    public byte pausePhase;
    public boolean helpFromPause;
    /**
     * Counts up to 10 while the prompt is shown and back to 0 while it is hidden, giving a blink
     * of 10 frames on and 10 off.
     */
    public int promptBlinkTimer;
    public boolean promptVisible;
    public SpriteAnimation effectSprite;
    /**
     * Percent shown by the loading bar; it climbs one step per frame to 99 and reaches 100 only
     * once loadFinished is set.
     */
    public int loadProgress;
    public Image pandaBadgeImage;
    /**
     * The run loop keeps requesting repaints while this is true.
     */
    public boolean running;
    /**
     * 0 closes the wipe by growing the arcs from 0 to 90 degrees; 1 opens it by shrinking them
     * from 90 to 0.
     */
    public static byte wipeDirection;
    /**
     * False while a wipe plays. updateInput ignores keys until it is true again, except on the
     * paused screen.
     */
    public static boolean wipeDone = true;
    public static int wipeAngle;
    public boolean newHighScore;
    /**
     * 1-based place the current score earns; meaningful only when newHighScore is true.
     */
    public int highScoreRank;
    /**
     * Eleven entries; the list scroll bar divides by 11 and the cursor stops at 10, so both depend
     * on this count.
     */
    public String[] achievementNames;
    public String[] achievementDescriptions;

    /**
     * Order matters here. Text and fonts come first because later drawing measures strings with
     * them. initSplash sets state 5 so the first paint shows the logo. Achievements is built last
     * because it receives the finished canvas. An exception skips the remaining steps, but the
     * constructor still returns.
     */
    public PetGameCanvas() {
        try {
            this.setFullScreenMode(true);
            this.world = new WorldState();
            KeyInput.init();
            this.loadText();
            this.loadAppProperties();
            // Fonts are static, so they are not loaded again when both already exist.
            if (fontSmall == null && fontLarge == null) {
                fontSmall = new BitmapFont(new DataInputStream(this.getClass().getResourceAsStream("/res/fontS.ssf")), null);
                // Line height is ascent plus descent, while spacing is the ascent alone; layout
                // code uses the first for boxes and pages and the second for row steps.
                FontMetrics.smallHeight = fontSmall.ascent + fontSmall.descent;
                FontMetrics.smallSpacing = fontSmall.ascent;
                fontLarge = new BitmapFont(new DataInputStream(this.getClass().getResourceAsStream("/res/fontL.ssf")), null);
                FontMetrics.largeHeight = fontLarge.ascent + fontLarge.descent;
                FontMetrics.largeSpacing = fontLarge.ascent;
            }
            this.initSplash();
            arrowImage = Image.createImage("/res/arrow.png");
            buttonImage = Image.createImage("/res/button.png");
            infoButtonImage = Image.createImage("/res/infoButton.png");
            // One image serves both arrow roles; drawSpriteFrame picks frame 1 or 2 of its
            // four-frame strip.
            scrollArrowImage = arrowImage;
            this.loadHighScores();
            achievements = new Achievements(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the text table, then keeps eleven positions (0 to 5, 9, 10 and 15 to 17) of the TextKeys
     * title and text id lists. Achievement index i in this canvas therefore refers to those
     * positions, not to the raw list index.
     */
    private void loadText() {
        strings = new LangLoader().load("/res/txt.lang");
        // Each element calls lookupStrings again and keeps one position of the full result; only
        // the chosen entries survive.
        achievementNames = new String[]{lookupStrings(TextKeys.achievementTitles)[0], lookupStrings(TextKeys.achievementTitles)[1],
                lookupStrings(TextKeys.achievementTitles)[2], lookupStrings(TextKeys.achievementTitles)[3],
                lookupStrings(TextKeys.achievementTitles)[4], lookupStrings(TextKeys.achievementTitles)[5],
                lookupStrings(TextKeys.achievementTitles)[9], lookupStrings(TextKeys.achievementTitles)[10],
                lookupStrings(TextKeys.achievementTitles)[15], lookupStrings(TextKeys.achievementTitles)[16],
                lookupStrings(TextKeys.achievementTitles)[17]};
        achievementDescriptions = new String[]{lookupStrings(TextKeys.achievementTexts)[0], lookupStrings(TextKeys.achievementTexts)[1],
                lookupStrings(TextKeys.achievementTexts)[2], lookupStrings(TextKeys.achievementTexts)[3],
                lookupStrings(TextKeys.achievementTexts)[4], lookupStrings(TextKeys.achievementTexts)[5],
                lookupStrings(TextKeys.achievementTexts)[9], lookupStrings(TextKeys.achievementTexts)[10],
                lookupStrings(TextKeys.achievementTexts)[15], lookupStrings(TextKeys.achievementTexts)[16],
                lookupStrings(TextKeys.achievementTexts)[17]};
    }

    /**
     * Builds a fresh array on every call, so callers may overwrite entries, as drawAbout does. An
     * id outside the text table throws ArrayIndexOutOfBoundsException.
     */
    private static String[] lookupStrings(int[] idIndices) {
        String[] result = new String[idIndices.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = strings[idIndices[i]];
        }

        return result;
    }

    /**
     * Shows one logo for 60 frames; state 5 hands the following paints to drawSplash.
     */
    private void initSplash() {
        try {
            // If loading fails, logoImages stays null and drawSplash draws nothing.
            this.logoImages = new Image[]{Image.createImage("/res/logo.png")};
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.logoDelays = new int[]{60};
        this.state = 5;
    }

    /**
     * Each frame fills the screen with the logo's backdrop color, centers the logo and counts
     * logoTicks, moving to the next logo after logoDelays frames. With one logo, ticks run 0 to
     * 60, the index becomes 1, and the next frame drops the images and starts load task 0.
     */
    private void drawSplash(Graphics g) {
        this.skipSplashOnKey();
        if (this.logoImages != null) {
            // Past the last logo, the images are released before load task 0 loads the menu
            // assets.
            if (this.logoIndex >= this.logoImages.length) {
                this.logoImages = null;
                this.startLoading((byte) 0);
                return;
            }
            // The color table is indexed by logoIndex, so it needs at least one entry per logo.
            g.setColor(new int[]{6752007, 16646144}[this.logoIndex]);
            g.fillRect(0, 0, 240, 298);
            // Centers on the 240 by 298 screen; a 200-pixel-wide logo lands at x 20.
            int x = (240 - this.logoImages[this.logoIndex].getWidth()) / 2;
            int y = (298 - this.logoImages[this.logoIndex].getHeight()) / 2;
            g.drawImage(this.logoImages[this.logoIndex], x, y, 0);
            if (this.logoTicks >= this.logoDelays[this.logoIndex]) {
                ++this.logoIndex;
                this.logoTicks = 0;
                return;
            }
            ++this.logoTicks;
        }
    }

    /**
     * Key bit 1048576 jumps to the next logo at once; past the last one, the next check in
     * drawSplash starts loading.
     */
    private void skipSplashOnKey() {
        if (KeyInput.isHeld(1048576)) {
            ++this.logoIndex;
            this.logoTicks = 0;
        }
    }

    /**
     * Wraps the fixed footer line to the screen width minus the full button image width, between
     * the soft-key areas, and bottom-aligns it: y is 298 minus the wrapped line count times the
     * small line height.
     */
    private static void drawFooter(Graphics g) {
        PagedText pagedText = new PagedText("(C) 2008 SAMPLE STUDIO.", 240 - halfWidth(buttonImage) * 2, FontMetrics.smallHeight, 10, FontMetrics.font, true, fontSmall);
        pagedText.setStyle((byte) 3, 0, 16777215, 0);
        pagedText.draw(g, halfWidth(buttonImage), 298 - textBlockHeight(pagedText, FontMetrics.smallHeight));
    }

    /**
     * Per frame: rebuild the corner clipper, poll keys, let updateInput act on the current state,
     * then draw it, so a state change made by input is drawn in the same frame. Exceptions are
     * printed and that frame is dropped.
     */
    public final void paint(Graphics g) {
        try {
            cornerMask = GraphicsHelper.create(g);
            KeyInput.poll();
            this.updateInput();
            switch (this.state) {
                case 0:
                    this.drawHome(g);
                    return;
                case 1:
                    this.drawMiniGame(g);
                    this.drawBobbingArrow(g);
                    return;
                case 2:
                    // The next state is chosen only when the loader thread is done and the bar
                    // shows 100. drawLoadingBar allows 100 only after loadFinished, so the bar
                    // always completes visibly.
                    if (this.loadFinished && this.loadProgress == 100) {
                        this.finishLoading();
                    }
                    this.drawLoadingBar(g);
                    // finishLoading has already chosen the next state; this frame only frees the
                    // loading sprite.
                    if (this.loadingCleanupPending) {
                        this.releaseLoadingSprite();
                        return;
                    }
                    break;
                case 3:
                    switch (this.titlePhase) {
                        case 0:
                            this.drawTitleScreen(g);
                            drawFooter(g);
                            // Phase 0 keeps the menu under the opening wipe until drawCircleWipe
                            // reports done, then enables input.
                            if (drawCircleWipe(g, 0, 0)) {
                                this.titlePhase = 1;
                                return;
                            }
                            return;
                        case 1:
                            this.drawTitleScreen(g);
                            drawFooter(g);
                            return;
                        case 2:
                            this.drawTitleScreen(g);
                            drawFooter(g);
                            // changeState sets phase 2 when the menu leaves for the loading
                            // screen; once the wipe closes, the pending state is applied.
                            if (drawCircleWipe(g, 0, 0)) {
                                this.applyStateChange();
                            }
                            return;
                        default:
                            return;
                    }
                case 4:
                    this.drawOptionsMenu(g);
                    break;
                case 5:
                    this.drawSplash(g);
                    return;
                case 6:
                case 9:
                    return;
                case 8:
                    switch (this.namePhase) {
                        case 0:
                            this.drawNameEntry(g);
                            return;
                        case 1:
                            this.drawNameEntry(g);
                            if (drawCircleWipe(g, 0, 0)) {
                                this.applyStateChange();
                            }
                            return;
                        default:
                            return;
                    }
                case 10:
                    this.drawHelp(g);
                    return;
                case 11:
                    this.drawAbout(g);
                    return;
                case 13:
                    this.drawDialog(g);
                    return;
                case 14:
                    this.drawHighScores(g);
                    return;
                // Sound prompt: the question sits just above the centered prompt sprite, and the
                // two soft-key labels share one bottom line with different alignment values.
                case 15: {
                    this.drawScrollingBackground(g, true, true);
                    if (this.soundPromptSprite != null) {
                        // 24 + (223 - h) / 2 centers an item of height h in the content band that
                        // drawScrollingBackground frames from y 24 to 247.
                        this.soundPromptSprite.playFrame(g, (240 - this.soundPromptWidth) / 2, 24 + (223 - this.soundPromptHeight) / 2);
                    }
                    PagedText question = new PagedText(strings[72], 240, FontMetrics.largeHeight, 10, FontMetrics.font, true, fontLarge);
                    question.setStyle((byte) 3, 0, 16777215, 0);
                    question.draw(g, 0, 24 + (223 - this.soundPromptHeight) / 2 - textBlockHeight(question, FontMetrics.largeHeight));
                    PagedText yesLabel = new PagedText(strings[17], 224, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
                    yesLabel.setStyle((byte) 0, 0, 16777215, 0);
                    yesLabel.draw(g, 8, 298 - FontMetrics.smallHeight);
                    PagedText noLabel = new PagedText(strings[18], 224, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
                    noLabel.setStyle((byte) 1, 0, 16777215, 0);
                    noLabel.draw(g, 8, 298 - FontMetrics.smallHeight);
                    return;
                }
                // Press-key cover: with a cover image, the image fills the screen and the prompt
                // goes near the bottom; without one, the title panel is rebuilt and the prompt is
                // centered in it.
                case 16: {
                    PagedText prompt = new PagedText(strings[85], 224, FontMetrics.largeHeight, 10, FontMetrics.font, true, fontLarge);
                    prompt.setStyle((byte) 3, 0, 16777215, 0);
                    switch (this.titlePhase) {
                        case 1: {
                            if (this.coverImage != null) {
                                g.drawImage(this.coverImage, 0, 0, 0);
                                if (this.promptVisible) {
                                    prompt.draw(g, 8, 298 - textBlockHeight(prompt, FontMetrics.largeHeight) - FontMetrics.largeHeight);
                                }
                                break;
                            }
                            fillScreen(g, 0);
                            this.drawScrollingBackground(g, true, false);
                            if (this.titleImage != null) {
                                g.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, 0, 0);
                            }
                            int panelTop = this.titleHeight + 4;
                            // Panel height is the screen minus the title image, 8 pixels of margin
                            // and 24 for the soft keys, so a 100-pixel title leaves 166.
                            this.menuPanelHeight = 298 - this.titleHeight - 8 - 24;
                            // Four fills that shrink only vertically draw, above and below a light
                            // interior, a 3-pixel band, a 1-pixel light line and a 2-pixel band.
                            g.setColor(2106178);
                            g.fillRect(0, panelTop, 240, this.menuPanelHeight);
                            g.setColor(16777130);
                            g.fillRect(0, panelTop + 3, 240, this.menuPanelHeight - 6);
                            g.setColor(2106178);
                            g.fillRect(0, panelTop + 4, 240, this.menuPanelHeight - 8);
                            g.setColor(16777130);
                            g.fillRect(0, panelTop + 6, 240, this.menuPanelHeight - 12);
                            drawOrnaments(g, 240 - ornamentWidth, panelTop + 6 + this.menuPanelHeight - 12 - ornamentHeight, 0,
                                    panelTop + 6 + this.menuPanelHeight - 12 - ornamentHeight);
                            if (this.promptVisible) {
                                prompt.draw(g, 8, panelTop + (this.menuPanelHeight - textBlockHeight(prompt, FontMetrics.largeHeight)) / 2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    drawFooter(g);
                    // The prompt blinks: visible while promptBlinkTimer climbs from 0 to 10,
                    // hidden while it falls back, so 10 frames on and 10 off.
                    if (this.promptVisible) {
                        if (this.promptBlinkTimer < 10) {
                            ++this.promptBlinkTimer;
                            return;
                        }
                        this.promptVisible = false;
                        return;
                    }
                    if (this.promptBlinkTimer > 0) {
                        --this.promptBlinkTimer;
                        return;
                    }
                    this.promptVisible = true;
                    return;
                }
                // Paused screen: static text on the full frame; updateInput leaves it when key bit
                // 1048576 is held.
                case 17: {
                    drawPanelFrame(g, cornerMask, frameCornerImage);
                    PagedText pausedText = new PagedText(strings[129], 224, FontMetrics.largeHeight, 10, FontMetrics.font, true, fontLarge);
                    pausedText.setStyle((byte) 3, 0, 16777215, 0);
                    pausedText.draw(g, 8, (298 - textBlockHeight(pausedText, FontMetrics.largeHeight)) / 2);
                    return;
                }
                case 18:
                    this.drawAchievements(g);
                    return;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * repaint only queues a paint on the UI thread, so this loop just paces frames: 20 ms between
     * requests, or 150 ms in state 9. It ends once running becomes false.
     */
    public final void run() {
        while (this.running) {
            this.repaint();

            try {
                if (this.state == 9) {
                    Thread.sleep(150L);
                    continue;
                }
                // Any InterruptedException is swallowed, so an interrupt only cuts one sleep
                // short.
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Phase 1 advances the world clock and draws the room in the current homeMode, plus the value
     * overlay when enabled. Phase 2 draws only the closing wipe; when it ends, the screen switches
     * to loading and frees what the pending task will not need.
     */
    private void drawHome(Graphics g) {
        fillScreen(g, 0);
        this.drawBackground(g);
        switch (this.homePhase) {
            case 1:
                // updateClock does nothing unless homeMode is 0, so the clock stops under the
                // stats, message and popup sub-screens.
                this.updateClock();
                switch (this.homeMode) {
                    case 0:
                        this.pet.update();
                        // Achievements are checked every frame except while the pet takes its
                        // medicine, which also blocks menu confirmation.
                        if (this.pet.actionType != 0 || this.pet.actionStep != Pet.MEDICINE) {
                            achievements.check();
                        }
                        this.pet.render(g);
                        this.drawActionMenu(g);
                        // The badge sprite is preferred. The plain image is the fallback, drawn
                        // after clearing any clip left by the pet drawing.
                        if (pandaBadgeSprite != null) {
                            pandaBadgeSprite.playFrame(g, add(240 - spriteWidth(pandaBadgeSprite), 0), add(298 - spriteHeight(pandaBadgeSprite), 0));
                        } else if (this.pandaBadgeImage != null) {
                            resetClip(g);
                            g.drawImage(this.pandaBadgeImage, 240 - this.pandaBadgeImage.getWidth(), 298 - this.pandaBadgeImage.getHeight(), 0);
                        }
                        resetClip(g);
                        break;
                    case 3: {
                        int boxX = add(40, 0);
                        int boxY = add(74, 0);
                        drawFramedBox(g, boxX, boxY, 160, 149, true);
                        // Lines per page are 137 / smallHeight, so 11 for a 12-pixel font. The
                        // text is centered in the 137-pixel interior that starts 6 pixels below
                        // the box top.
                        PagedText goneText = new PagedText(strings[104], 136, FontMetrics.smallHeight, 137 / FontMetrics.smallHeight, FontMetrics.font, true, fontSmall);
                        goneText.setStyle((byte) 3, 0, 16777215, 0);
                        goneText.draw(g, boxX + 12, boxY + 6 + (137 - textBlockHeight(goneText, FontMetrics.smallHeight)) / 2);
                        break;
                    }
                    case 4:
                        this.drawPetStats(g);
                        break;
                    case 7:
                        this.pet.update();
                        this.pet.render(g);
                        this.drawMessage(g);
                        break;
                    case 8:
                        this.pet.update();
                        this.pet.render(g);
                        this.drawAchievementPopup(g);
                        break;
                    default:
                        break;
                }

                // Debug overlay with editable pet values
                if (this.world.hudVisible) {
                    // Overlay keys are read here, during drawing, so they run once per frame on
                    // top of updateInput.
                    this.handleDebugOverlayInput();
                    resetClip(g);
                    g.setColor(16777215);
                    g.drawString("TIME=" + this.world.worldTime, 0, 0, 0);

                    // Draws the five editable values; the row in world.selectedRow gets a
                    // different color.
                    for (int row = 0; row < 5; ++row) {
                        if (row != this.world.selectedRow) {
                            g.setColor(15851066);
                        } else {
                            g.setColor(16711680);
                        }

                        switch (row) {
                            case 0:
                                g.drawString("HUNGER=" + this.pet.hunger, 0, 20, 0);
                                break;
                            case 1:
                                g.drawString("CLEANNESS=" + this.pet.cleanness, 0, 40, 0);
                                break;
                            case 2:
                                g.drawString("MOOD=" + this.pet.mood, 0, 60, 0);
                                break;
                            case 3:
                                g.drawString("TIREDNESS=" + this.pet.tiredness, 0, 80, 0);
                                break;
                            case 4:
                                g.drawString("DAYS=" + this.pet.days, 0, 100, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }

                this.drawBobbingArrow(g);
                return;
            case 2:
                // When the wipe closes, the loading state is applied and music stops. Task 5 only
                // swaps the pet stage, so it keeps the game assets. Task 3 starts a mini-game, so
                // it also keeps the music, and task 4 reloads the room afterwards.
                if (drawCircleWipe(g, 0, 0)) {
                    this.applyStateChange();
                    this.stopMusic();
                    if (this.loadTask != 5) {
                        this.unloadGameAssets();
                        if (this.loadTask != 3) {
                            this.releaseMusic();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Math.abs folds negative key codes onto positive ones before KeyInput stores them.
     */
    public final void keyPressed(int keyCode) {
        KeyInput.press(Math.abs(keyCode));
    }

    public final void keyReleased(int keyCode) {
        KeyInput.release(Math.abs(keyCode));
    }

    /**
     * Edits the overlay values. Key bits 1 and 2 move the selected row, wrapping over rows 0 to 4.
     * Bit 4 lowers and bit 8 raises the value, clamped to 0..100, except days, which has only the
     * lower bound. Bit 32768 puts the pet to sleep.
     */
    private void handleDebugOverlayInput() {
        if (KeyInput.isHeld(1)) {
            if (this.world.selectedRow > 0) {
                --this.world.selectedRow;
                return;
            }
            this.world.selectedRow = 4;
            return;
        }
        if (KeyInput.isHeld(2)) {
            if (this.world.selectedRow < 4) {
                ++this.world.selectedRow;
                return;
            }
            this.world.selectedRow = 0;
            return;
        }
        if (KeyInput.isHeld(4)) {
            switch (this.world.selectedRow) {
                case 0:
                    if (this.pet.hunger > 0) {
                        --this.pet.hunger;
                        return;
                    }
                    break;
                case 1:
                    if (this.pet.cleanness > 0) {
                        --this.pet.cleanness;
                        return;
                    }
                    break;
                case 2:
                    if (this.pet.mood > 0) {
                        --this.pet.mood;
                        return;
                    }
                    break;
                case 3:
                    if (this.pet.tiredness > 0) {
                        --this.pet.tiredness;
                        return;
                    }
                    break;
                case 4:
                    if (this.pet.days > 0) {
                        --this.pet.days;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (KeyInput.isHeld(8)) {
            switch (this.world.selectedRow) {
                case 0:
                    if (this.pet.hunger < 100) {
                        ++this.pet.hunger;
                        return;
                    }
                    break;
                case 1:
                    if (this.pet.cleanness < 100) {
                        ++this.pet.cleanness;
                        return;
                    }
                    break;
                case 2:
                    if (this.pet.mood < 100) {
                        ++this.pet.mood;
                        return;
                    }
                    break;
                case 3:
                    if (this.pet.tiredness < 100) {
                        ++this.pet.tiredness;
                        return;
                    }
                    break;
                case 4:
                    ++this.pet.days;
                    break;
                default:
                    break;
            }
            return;
        }
        if (KeyInput.isHeld(32768)) {
            this.pet.sleep();
        }
    }

    /**
     * Reads keys for the current state only. While a wipe plays no input is taken, so a key cannot
     * start a second change mid-transition; the paused screen is exempt so it can always be left.
     */
    private void updateInput() {
        if (!wipeDone && this.state != 17) {
            return;
        }
        switch (this.state) {
            case 0:
                // Key bit 65536 opens options over the home screen with origin 0 and stops the
                // music; playMusic restarts it on resume.
                if (KeyInput.isHeld(65536)) {
                    if (this.state == 0) {
                        this.openOptions((byte) 0);
                        this.stopMusic();
                    }
                    return;
                }
                switch (this.homeMode) {
                    case 0:
                        // Key bit 131072 opens the stats page; in modes 2 and 4 the same key
                        // returns to the room.
                        if (KeyInput.isHeld(131072)) {
                            this.homeMode = 4;
                            return;
                        }
                        this.handleActionMenuInput();
                        break;
                    case 2:
                    case 4:
                        if (KeyInput.isHeld(131072)) {
                            this.homeMode = 0;
                        }
                        break;
                    case 3:
                        // Once the pet is gone, confirming records the score, clears ownership and
                        // runs load task 2, which saves and returns to the menu.
                        if (KeyInput.isHeld(1048576)) {
                            this.recordHighScore();
                            this.hasPet = false;
                            this.startLoading((byte) 2);
                        }
                        break;
                    case 5:
                        if (KeyInput.isHeld(1048576)) {
                            this.homeMode = 0;
                            // Each confirm advances the tutorial. The menu lock is lifted only
                            // while the new index is at most 8; past that it stays as it is.
                            ++this.world.tutorialIndex;
                            if (this.world.tutorialIndex > 8) {
                                return;
                            }
                            this.world.locked = false;
                            return;
                        }
                        // Text that is not being closed keeps scrolling with the page keys.
                        this.tutorialText.scroll((byte) 1);
                        break;
                    case 7:
                        if (KeyInput.isHeld(1048576)) {
                            this.homeMode = 0;
                            // Closing the upgrade message raises the pet stage, at most to 2, and
                            // reloads its images and music through task 5.
                            if (this.world.needsUpgrade) {
                                this.world.needsUpgrade = false;
                                if (this.pet.stage < 2) {
                                    ++this.pet.stage;
                                    this.startLoading((byte) 5);
                                }
                            }
                        }
                        this.messageText.scroll((byte) 1);
                        break;
                    case 8:
                        if (KeyInput.isHeld(1048576)) {
                            this.homeMode = 0;
                        }
                        this.achievementPopupText.scroll((byte) 1);
                        break;
                    default:
                        break;
                }
                // Key sequence that toggles the debug overlay
                if (KeyInput.matchCode(new int[]{32, 128, 2048, 8192, 8192, 2048, 128, 32})) {
                    this.world.hudVisible = !this.world.hudVisible;
                    return;
                }
                break;
            case 1:
                if (KeyInput.isHeld(65536)) {
                    this.openOptions((byte) 1);
                    return;
                }
                // With the overlay on, key bit 16 ends the mini-game at once, passing true to
                // restart.
                if (this.world.hudVisible && KeyInput.isHeld(16)) {
                    this.scene.restart(true);
                    return;
                }
                this.scene.handleInput();
                return;
            case 3:
                if (this.titlePhase == 1) {
                    this.handleMainMenu();
                    return;
                }
                break;
            case 4:
                this.handleOptionsInput();
                return;
            case 6:
                return;
            case 8:
                this.handleNameInput();
                return;
            case 9:
                return;
            case 10:
                this.handleHelpInput();
                return;
            case 11:
                this.handleAboutInput();
                return;
            case 13:
                this.handleDialogInput();
                return;
            case 14:
                this.handleHighScoreInput();
                return;
            case 15:
                // Key bits 65536 or 1048576 turn sound on and start track 0; bit 131072 turns it
                // off. Both paths go to the press-key cover.
                if (!KeyInput.isHeld(65536) && !KeyInput.isHeld(1048576)) {
                    if (KeyInput.isHeld(131072)) {
                        this.soundOn = false;
                        this.changeState((byte) 16);
                        return;
                    }
                    break;
                }
                this.soundOn = true;
                this.changeState((byte) 16);
                if (this.music != null) {
                    this.music.play(0, -1);
                    return;
                }
                break;
            case 16:
                if (this.titlePhase == 1 && KeyInput.isHeld(1048576)) {
                    this.changeState((byte) 3);
                    // Rows that fit = (panel height - two arrow heights - 8) / (2 * large
                    // spacing). A 166-pixel panel with 10-pixel arrows and 12-pixel spacing gives
                    // 138 / 24 = 5.
                    this.menuPanelHeight = 298 - this.titleHeight - 8 - 24;
                    this.menuVisibleRows = (this.menuPanelHeight - imageHeight(scrollArrowImage) * 2 - 8) / (FontMetrics.largeSpacing * 2);
                    return;
                }
                break;
            case 17:
                if (KeyInput.isHeld(1048576)) {
                    // Resume returns directly, without a transition. Music resumes only when sound
                    // is on and the previous state was not options, a mini-game or loading.
                    this.state = this.previousState;
                    if (this.state != 4 && this.music != null && this.soundOn && this.state != 1 && this.state != 2) {
                        this.music.resume();
                        return;
                    }
                }
                break;
            case 18:
                this.handleAchievementInput();
                break;
            default:
                break;
        }
    }

    /**
     * Every screen assumes a fixed 240 by 298 canvas; resetting the clip first undoes any clip a
     * sprite or text draw left behind.
     */
    public static void fillScreen(Graphics g, int color) {
        g.setClip(0, 0, 240, 298);
        g.setColor(color);
        g.fillRect(0, 0, 240, 298);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 298);
    }

    /**
     * Arms a wipe for drawCircleWipe; a direction other than 0 or 1 leaves wipeAngle as it was.
     */
    private static void startWipe(byte direction) {
        wipeDirection = direction;
        wipeDone = false;
        if (wipeDirection == 0) {
            wipeAngle = 0;
            return;
        }
        if (wipeDirection == 1) {
            wipeAngle = 90;
        }
    }

    // Four growing or shrinking arcs that cover the screen; returns true when the transition is done
    private static boolean drawCircleWipe(Graphics g, int x, int y) {
        // The circle is 397 pixels wide with its center near (120, 149), the middle of the screen.
        // Its radius of about 198 exceeds the half-diagonal of about 191, so a full circle covers
        // every pixel.
        resetClip(g);
        g.setColor(918055);
        // Four arcs of equal extent start at each quadrant, so the covered angle is four times
        // wipeAngle and the circle is full at 90. At two degrees per frame, a wipe lasts 45
        // frames.
        g.fillArc(-78, -49, 397, 397, 90, wipeAngle);
        g.fillArc(-78, -49, 397, 397, 0, wipeAngle);
        g.fillArc(-78, -49, 397, 397, 180, wipeAngle);
        g.fillArc(-78, -49, 397, 397, 270, wipeAngle);
        if (wipeDirection == 0) {
            if (wipeAngle < 90) {
                wipeAngle += 2;
            } else {
                wipeDone = true;
            }
        } else if (wipeDirection == 1) {
            if (wipeAngle > 0) {
                wipeAngle -= 2;
            } else {
                wipeDone = true;
            }
        }
        return wipeDone;
    }

    /**
     * Draws the bottom row and, for menus 1 to 3, the list that pops up above the matching button:
     * games over button 2, food over 0, items over 1. Menu 4 shows the extra row instead. Bobbing
     * arrows above and below a list mark more entries in that direction.
     */
    private void drawActionMenu(Graphics g) {
        if (this.mainButtons != null) {
            resetClip(g);
            switch (this.world.activeMenu) {
                case 0:
                    this.drawButtonRow(g, 0);
                    return;
                case 1: {
                    int[] origin = this.drawPopupList(g, 2);
                    this.drawButtonRow(g, 0);
                    if (this.menuMode == 0 && this.gameButtons != null) {
                        int width = this.gameButtons[0].getWidth();
                        int height = this.gameButtons[0].getHeight();
                        int visible;
                        // A list shows at most three rows, the same limit that drawPopupList
                        // and handleActionMenuInput use.
                        if (this.gameButtons.length > 3) {
                            visible = 3;
                        } else {
                            visible = this.gameButtons.length;
                        }
                        // Arrows use the absolute position index + scroll: the up arrow shows
                        // whenever the chosen entry is not the first, and the down arrow whenever
                        // it is not the last.
                        if (this.gameIndex + this.gameScroll > 0) {
                            drawSpriteFrame(g, scrollArrowImage, 2, origin[0] + (width - frameWidth(scrollArrowImage)) / 2,
                                    origin[1] - imageHeight(scrollArrowImage) - this.listArrowOffset);
                        }
                        if (this.gameIndex + this.gameScroll < this.gameButtons.length - 1) {
                            drawSpriteFrame(g, scrollArrowImage, 1, origin[0] + (width - frameWidth(scrollArrowImage)) / 2,
                                    origin[1] + visible * height + this.listArrowOffset);
                        }
                        // The arrow offset bounces between 0 and 3, one pixel per frame.
                        if (this.listArrowRising) {
                            if (this.listArrowOffset < 3) {
                                ++this.listArrowOffset;
                                return;
                            }
                            this.listArrowRising = false;
                            return;
                        }
                        if (this.listArrowOffset > 0) {
                            --this.listArrowOffset;
                            return;
                        }
                        this.listArrowRising = true;
                        return;
                    }
                    break;
                }
                case 2: {
                    int[] origin = this.drawPopupList(g, 0);
                    this.drawButtonRow(g, 0);
                    if (this.menuMode == 0 && this.foodButtons != null) {
                        int width = this.foodButtons[0].getWidth();
                        int height = this.foodButtons[0].getHeight();
                        int visible;
                        if (this.foodButtons.length > 3) {
                            visible = 3;
                        } else {
                            visible = this.foodButtons.length;
                        }
                        if (this.foodIndex + this.foodScroll > 0) {
                            drawSpriteFrame(g, scrollArrowImage, 2, origin[0] + (width - frameWidth(scrollArrowImage)) / 2,
                                    origin[1] - imageHeight(scrollArrowImage) - this.listArrowOffset);
                        }
                        if (this.foodIndex + this.foodScroll < this.foodButtons.length - 1) {
                            drawSpriteFrame(g, scrollArrowImage, 1, origin[0] + (width - frameWidth(scrollArrowImage)) / 2,
                                    origin[1] + visible * height + this.listArrowOffset);
                        }
                        if (this.listArrowRising) {
                            if (this.listArrowOffset < 3) {
                                ++this.listArrowOffset;
                                return;
                            }
                            this.listArrowRising = false;
                            return;
                        }
                        if (this.listArrowOffset > 0) {
                            --this.listArrowOffset;
                            return;
                        }
                        this.listArrowRising = true;
                        return;
                    }
                    break;
                }
                case 3: {
                    int[] origin = this.drawPopupList(g, 1);
                    this.drawButtonRow(g, 0);
                    if (this.menuMode == 0 && this.itemButtons != null) {
                        int width = this.itemButtons[0].getWidth();
                        int height = this.itemButtons[0].getHeight();
                        int visible;
                        if (this.itemButtons.length > 3) {
                            visible = 3;
                        } else {
                            visible = this.itemButtons.length;
                        }
                        if (this.itemIndex + this.itemScroll > 0) {
                            drawSpriteFrame(g, scrollArrowImage, 2, origin[0] + (width - frameWidth(scrollArrowImage)) / 2,
                                    origin[1] - imageHeight(scrollArrowImage) - this.listArrowOffset);
                        }
                        if (this.itemIndex + this.itemScroll < this.itemButtons.length - 1) {
                            drawSpriteFrame(g, scrollArrowImage, 1, origin[0] + (width - frameWidth(scrollArrowImage)) / 2,
                                    origin[1] + visible * height + this.listArrowOffset);
                        }
                        if (this.listArrowRising) {
                            if (this.listArrowOffset < 3) {
                                ++this.listArrowOffset;
                                return;
                            }
                            this.listArrowRising = false;
                            return;
                        }
                        if (this.listArrowOffset > 0) {
                            --this.listArrowOffset;
                            return;
                        }
                        this.listArrowRising = true;
                    }
                    break;
                }
                case 4:
                    this.drawButtonRow(g, 1);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Centers the buttons with a gap of half a button width. Four 40-pixel buttons take 4 * 40 + 3
     * * 20 = 220 pixels starting at x 10, at y = 298 - h - 2h/3, which is 232 for 40-pixel
     * buttons. The selector image is centered behind the selected button.
     */
    private void drawButtonRow(Graphics g, int row) {
        Image[] images = null;
        int selected = 0;
        // Row 0 is the main row and row 1 the extra row; any other value draws nothing.
        if (row == 0) {
            images = this.mainButtons;
            selected = this.mainIndex;
        } else if (row == 1) {
            images = this.extraButtons;
            selected = this.extraIndex;
        }

        if (images != null) {
            int count = images.length;
            int width = images[0].getWidth();
            int height = images[0].getHeight();
            int gap = width / 2;
            int x = (240 - (width * count + gap * (count - 1))) / 2;
            int y = add(298 - height - height * 2 / 3, 0);

            for (int i = 0; i < count; ++i) {
                resetClip(g);
                if (i == selected && this.selectorImage != null) {
                    g.drawImage(this.selectorImage, x - (this.selectorImage.getWidth() - width) / 2, y - (this.selectorImage.getHeight() - height) / 2, 0);
                }

                g.drawImage(images[i], x, y, 0);
                x += width + gap;
            }
        }
    }

    /**
     * Places a list above column 0, 1 or 2 of the main row, at the x drawButtonRow uses for that
     * button. Its visible rows stack upward from the row top, less the selector overhang. Returns
     * the top-left of the first visible row for the arrows, or zeros when there is no list.
     */
    private int[] drawPopupList(Graphics g, int column) {
        resetClip(g);
        Image[] images = null;
        int selected = 0;
        int scroll = 0;
        int mainWidth = 0;
        int mainHeight = 0;
        int gap = 0;
        int rowWidth = 0;
        int[] origin = new int[2];
        if (this.mainButtons != null) {
            int count = this.mainButtons.length;
            mainWidth = this.mainButtons[0].getWidth();
            mainHeight = this.mainButtons[0].getHeight();
            gap = mainWidth / 2;
            // Same row width as drawButtonRow, so the list's column lines up with its button.
            rowWidth = mainWidth * count + gap * (count - 1);
        }

        int x = (240 - rowWidth) / 2;
        if (column == 0) {
            images = this.foodButtons;
            selected = this.foodIndex;
            scroll = this.foodScroll;
        } else if (column == 1) {
            images = this.itemButtons;
            selected = this.itemIndex;
            scroll = this.itemScroll;
            x += mainWidth + gap;
        } else if (column == 2) {
            images = this.gameButtons;
            selected = this.gameIndex;
            scroll = this.gameScroll;
            x += (mainWidth + gap) * 2;
        }

        if (images != null) {
            int count = images.length;
            int width = images[0].getWidth();
            int height = images[0].getHeight();
            // Centers the list images over the main button when their widths differ.
            int left = x - (width - mainWidth) / 2;
            int bottom = add(298 - mainHeight - mainHeight * 2 / 3, 0);
            if (this.selectorImage != null) {
                bottom -= (this.selectorImage.getHeight() - mainHeight) / 2;
            }

            int visible;
            if (count > 3) {
                visible = 3;
            } else {
                visible = count;
            }

            for (int row = 0; row < visible; ++row) {
                switch (this.menuMode) {
                    case 0:
                        if (row == selected) {
                            g.setColor(15213426);
                        } else {
                            g.setColor(14672);
                        }

                        // Lists are never drawn while the main row has focus.
                        if (this.world.activeMenu != 0) {
                            // Row r sits at bottom - (visible - r) * height, so row 0 is highest.
                            // Three 30-pixel rows above a bottom of 232 start at 142, 172 and 202.
                            g.fillRect(left, bottom - (visible - row) * height, width, height);
                            g.drawImage(images[scroll + row], left, bottom - (visible - row) * height, 0);
                            if (row == selected) {
                                g.drawImage(this.subSelectorImage, left + (width - this.subSelectorImage.getWidth()) / 2,
                                        bottom - (visible - row) * height + (height - this.subSelectorImage.getHeight()) / 2 + 1, 0);
                            }
                        }

                        if (row == 0) {
                            origin[0] = left;
                            origin[1] = bottom - (visible - row) * height;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return origin;
    }

    /**
     * Key bits 8 and 4 move along the main and extra rows with wrap-around. Bits 1 and 2 move
     * through lists 1 to 3, first within the three visible rows and then by scrolling, without
     * wrap-around. Confirm (bit 1048576) is ignored while the pet takes its medicine or the
     * world is locked.
     */
    private void handleActionMenuInput() {
        int count = 0;
        // Counts the focused menu before any handling, so the arrays for that menu must be loaded.
        switch (this.world.activeMenu) {
            case 0:
                count = this.mainButtons.length;
                break;
            case 1:
                count = this.gameButtons.length;
                break;
            case 2:
                count = this.foodButtons.length;
                break;
            case 3:
                count = this.itemButtons.length;
                break;
            case 4:
                count = this.extraButtons.length;
                break;
            default:
                break;
        }

        if (this.menuMode == 0) {
            int visible;
            if (count > 3) {
                visible = 3;
            } else {
                visible = count;
            }
            if (KeyInput.isHeld(8)) {
                switch (this.world.activeMenu) {
                    case 0:
                        if (this.mainIndex < count - 1) {
                            ++this.mainIndex;
                            return;
                        }
                        this.mainIndex = 0;
                        return;
                    case 4:
                        if (this.extraIndex < count - 1) {
                            ++this.extraIndex;
                            return;
                        }
                        this.extraIndex = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (KeyInput.isHeld(4)) {
                switch (this.world.activeMenu) {
                    case 0:
                        if (this.mainIndex > 0) {
                            --this.mainIndex;
                            return;
                        }
                        this.mainIndex = count - 1;
                        return;
                    case 4:
                        if (this.extraIndex > 0) {
                            --this.extraIndex;
                            return;
                        }
                        this.extraIndex = count - 1;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (KeyInput.isHeld(1)) {
                switch (this.world.activeMenu) {
                    case 1:
                        if (this.gameIndex > 0) {
                            --this.gameIndex;
                            return;
                        }
                        if (this.gameScroll > 0) {
                            --this.gameScroll;
                        }
                        break;
                    case 2:
                        if (this.foodIndex > 0) {
                            --this.foodIndex;
                            return;
                        }
                        if (this.foodScroll > 0) {
                            --this.foodScroll;
                            return;
                        }
                        break;
                    case 3:
                        if (this.itemIndex > 0) {
                            --this.itemIndex;
                            return;
                        }
                        if (this.itemScroll > 0) {
                            --this.itemScroll;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (KeyInput.isHeld(2)) {
                switch (this.world.activeMenu) {
                    case 1:
                        // Moving down through 4 entries: the row goes 0, 1, 2, then scroll goes
                        // from 0 to 1 to reach entry 3, and stops there because 2 + 1 equals count
                        // - 1.
                        if (this.gameIndex < visible - 1) {
                            ++this.gameIndex;
                            return;
                        }
                        if (this.gameIndex + this.gameScroll < count - 1) {
                            ++this.gameScroll;
                        }
                        break;
                    case 2:
                        if (this.foodIndex < visible - 1) {
                            ++this.foodIndex;
                            return;
                        }
                        if (this.foodIndex + this.foodScroll < count - 1) {
                            ++this.foodScroll;
                            return;
                        }
                        break;
                    case 3:
                        if (this.itemIndex < visible - 1) {
                            ++this.itemIndex;
                            return;
                        }
                        if (this.itemIndex + this.itemScroll < count - 1) {
                            ++this.itemScroll;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (KeyInput.isHeld(1048576)) {
                if (this.pet.actionType == 0 && this.pet.actionStep == Pet.MEDICINE) {
                    return;
                }
                if (this.world.locked) {
                    return;
                }
                switch (this.world.activeMenu) {
                    case 0:
                        // Main-row choices 0, 1 and 2 open the food, item and game lists, unless
                        // the pet is sick, when a message appears instead. Choice 3 does pet
                        // action 1 only while sick and otherwise shows another message.
                        switch (this.mainIndex) {
                            case 0:
                                if (!this.pet.isSick) {
                                    this.world.activeMenu = 2;
                                } else {
                                    this.showMessage(strings[131]);
                                }
                                this.menuMode = 0;
                                break;
                            case 1:
                                if (!this.pet.isSick) {
                                    this.world.activeMenu = 3;
                                } else {
                                    this.showMessage(strings[131]);
                                }
                                this.menuMode = 0;
                                break;
                            case 2:
                                if (!this.pet.isSick) {
                                    this.world.activeMenu = 1;
                                } else {
                                    this.showMessage(strings[131]);
                                }
                                this.menuMode = 0;
                                break;
                            case 3:
                                if (this.pet.isSick) {
                                    this.pet.doAction((byte) 1, 0);
                                    break;
                                }
                                this.showMessage(strings[130]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // The last entry is the shared back button, which only closes the list.
                        // Other entries call doAction with the entry index and the list's menu
                        // number: games pass 1, food 2 and items 3.
                        if (this.gameIndex + this.gameScroll != this.gameButtons.length - 1) {
                            this.pet.doAction((byte) (this.gameIndex + this.gameScroll), 1);
                        }
                        this.world.activeMenu = 0;
                        break;
                    case 2:
                        if (this.foodIndex + this.foodScroll != this.foodButtons.length - 1) {
                            this.pet.doAction((byte) (this.foodIndex + this.foodScroll), 2);
                        }
                        this.world.activeMenu = 0;
                        break;
                    case 3:
                        if (this.itemIndex + this.itemScroll != this.itemButtons.length - 1) {
                            // Item entry 3 sends action 0 of kind 0 instead of an item action.
                            if (this.itemIndex + this.itemScroll != 3) {
                                this.pet.doAction((byte) (this.itemIndex + this.itemScroll), 3);
                            } else {
                                this.pet.doAction((byte) 0, 0);
                            }
                        }
                        this.world.activeMenu = 0;
                        break;
                    default:
                        break;
                }
                // Every confirm resets all list positions, so the next list opens at its top.
                this.foodIndex = 0;
                this.gameIndex = 0;
                this.itemIndex = 0;
                this.foodScroll = 0;
                this.gameScroll = 0;
                this.itemScroll = 0;
            }
        }
    }

    /**
     * Fills a fixed backdrop color and, unless world.fixedBackground is set, points
     * currentBackground at the room. It then draws the background at the origin and the clouds,
     * which also drives cloud respawning.
     */
    private void drawBackground(Graphics g) {
        if (!this.world.fixedBackground) {
            if (this.world.isDay) {
                fillScreen(g, 13824611);
                this.currentBackground = this.roomBackground;
            } else {
                fillScreen(g, 13824611);
                this.currentBackground = this.roomBackground;
            }
        } else {
            fillScreen(g, 13824611);
        }
        if (this.currentBackground != null) {
            this.currentBackground.playFrame(g, add(0, 0), add(0, 0));
        }
        resetClip(g);
        this.drawClouds(g);
    }

    /**
     * Plain sum, used with offset 0 wherever positions are computed.
     */
    public static int add(int value, int offset) {
        return value + offset;
    }

    /**
     * Requests a collection and yields so the VM can run it before the next heavy step.
     */
    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    /**
     * Nested fills leave bands of 1, 1, 2 and 1 pixels, so the light interior starts 5 pixels in;
     * a 160 by 149 box has a 150 by 139 interior. With showInfo, the two-frame info icon sits in
     * the interior's lower-left corner and blinks. The blink timer is static, so every call
     * advances it, and the clip is left on the icon.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int width, int height, boolean showInfo) {
        resetClip(g);
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(3394644);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(0);
        g.fillRect(x + 4, y + 4, width - 8, height - 8);
        g.setColor(16777130);
        g.fillRect(x + 5, y + 5, width - 10, height - 10);
        if (infoButtonImage != null && showInfo) {
            int frameWidth = infoButtonImage.getWidth() / 2;
            int frameHeight = infoButtonImage.getHeight();
            int iconY = y + 5 + height - 10 - frameHeight;
            int iconX = x + 5;
            g.setClip(iconX, iconY, frameWidth, frameHeight);
            // Each frame is half the image wide; drawing the image one frame-width to the left
            // under the clip shows its right half.
            g.drawImage(infoButtonImage, iconX - (infoBlinkOn ? frameWidth : 0), iconY, 0);
            if (infoBlinkOn) {
                if (infoBlinkTimer > 0) {
                    --infoBlinkTimer;
                    return;
                }
                infoBlinkOn = false;
                return;
            }
            if (infoBlinkTimer < 5) {
                ++infoBlinkTimer;
                return;
            }
            infoBlinkOn = true;
        }
    }

    /**
     * Runs on the loader thread while paint keeps drawing the loading bar. Tasks: 0 menu and
     * achievements, 1 continue a saved pet, 2 save everything and return to the menu, 3 build a
     * mini-game, 4 reload the room after a mini-game, 5 change pet stage, 6 start a new pet, 7
     * nothing, 8 reload the menu.
     */
    public final void runLoadTask() {
        try {
            switch (this.loadTask) {
                case 0:
                    this.loadMenuAssets();
                    achievements.load();
                    return;
                case 1:
                    // Music stops and the menu images and player are released before the saved
                    // world and pet are read.
                    this.stopMusic();
                    this.unloadMenuAssets();
                    this.closeMusic();
                    this.loadWorld();
                    this.createPet();
                    this.pet.load();
                    // The absence penalty applies once per world: every full 6 hours away costs 2
                    // points in each stat, so 14 hours gives 14 / 6 = 2 and a change of -4.
                    if (!this.world.penaltyApplied) {
                        this.world.penaltyApplied = true;
                        if (this.world.absenceHours >= 6) {
                            this.pet.changeHunger(-2 * (this.world.absenceHours / 6));
                            this.pet.changeTiredness(-2 * (this.world.absenceHours / 6));
                            this.pet.changeCleanness(-2 * (this.world.absenceHours / 6));
                            this.pet.changeMood(-2 * (this.world.absenceHours / 6));
                        }
                    }
                    this.pet.loadStage(this.pet.stage);
                    this.pet.initBehavior();
                    this.loadGameAssets();
                    this.createClouds();
                    this.initGameMusic();
                    return;
                case 2:
                    // Any mini-game left from the options path is released before the pet, scores,
                    // world and achievements are saved.
                    this.disposeScene();
                    this.world.busy = false;
                    this.pet.save();
                    this.saveHighScores();
                    this.saveWorld();
                    achievements.save();
                    this.loadMenuAssets();
                    return;
                case 3:
                    switch (this.sceneType) {
                        case 0:
                            this.scene = new BambooGameScreen(this.pet);
                            break;
                        case 1:
                            this.scene = new FlyScreen(this.pet);
                            break;
                        case 2:
                            this.scene = new HookGame(this.pet);
                            break;
                        default:
                            break;
                    }
                    if (this.scene != null) {
                        // Stages 0 and 1 start the mini-game with 1, later stages with 2.
                        if (this.pet.stage < 2) {
                            this.scene.init(1);
                            return;
                        }
                        this.scene.init(2);
                        return;
                    }
                    break;
                case 4:
                    this.loadGameAssets();
                    this.pet.loadStage(this.pet.stage);
                    return;
                case 5:
                    this.pet.unloadImages();
                    this.pet.loadStage(this.pet.stage);
                    // The path in musicFiles is updated so that a player built later uses the new
                    // stage track; setTrack takes only the file name.
                    musicFiles[0] = "/res/sound/panda" + this.pet.stage + ".mid";
                    if (this.music != null) {
                        this.music.setTrack(0, "panda" + this.pet.stage + ".mid");
                        return;
                    }
                    break;
                case 6: {
                    this.stopMusic();
                    this.unloadMenuAssets();
                    this.closeMusic();
                    // A new pet starts from a fresh world, is reset and saved at once, and
                    // ownership is written as "1" in the "ownPet" store.
                    this.world = new WorldState();
                    this.createPet();
                    this.pet.reset();
                    this.pet.loadStage(this.pet.stage);
                    this.pet.save();
                    this.loadGameAssets();
                    this.createClouds();
                    this.hasPet = true;
                    SaveStore store = new SaveStore();
                    store.open("ownPet");
                    store.put("own", "1");
                    store.close();
                    this.initGameMusic();
                    collectGarbage();
                    return;
                }
                case 7:
                    return;
                case 8:
                    this.loadMenuAssets();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Errors are printed here, so the thread still sets loadFinished and the loading
            // screen always moves on.
            e.printStackTrace();
        }
    }

    /**
     * changeState runs first; from a screen with a wipe, it only arms the wipe and state becomes 2
     * later. The fields set after it are read when the loading screen first draws, which starts
     * the loader.
     */
    public final void startLoading(byte task) {
        this.changeState((byte) 2);
        this.loadTask = task;
        this.loadFinished = false;
        this.loadThreadPending = true;
        this.loadProgress = 0;
    }

    /**
     * Maps the finished task to the next screen and marks the loading sprite for release. Tasks 1
     * and 6 wake the pet idle, or asleep if sick. Task 4 also raises the upgrade message when the
     * pet can advance. Task 7 moves to state 6.
     */
    private void finishLoading() {
        switch (this.loadTask) {
            case 0:
                this.changeState((byte) 15);
                break;
            case 1:
            case 6:
                if (!this.pet.isSick) {
                    this.pet.idle();
                } else {
                    this.pet.sleep();
                }
                this.changeState((byte) 0);
                break;
            case 2:
                this.changeState((byte) 3);
                if (this.soundOn && this.music != null) {
                    this.music.play(0, -1);
                }
                break;
            case 3:
                this.changeState((byte) 1);
                break;
            case 4:
                this.changeState((byte) 0);
                this.pet.idle();
                if (this.pet.canUpgrade) {
                    this.world.needsUpgrade = true;
                    this.showMessage(strings[184]);
                }
                break;
            case 5:
                this.changeState((byte) 0);
                this.pet.idle();
                break;
            case 7:
                this.changeState((byte) 6);
                break;
            case 8:
                this.changeState((byte) 3);
                break;
            default:
                break;
        }
        this.loadingCleanupPending = true;
    }

    /**
     * The bar's 228-pixel interior fills in proportion, so 50 percent draws 114 pixels. Progress
     * climbs one step per frame to 99 and holds until the loader finishes, so every load shows for
     * about 100 frames at least.
     */
    private void drawLoadingBar(Graphics g) {
        fillScreen(g, 918055);
        g.setColor(3163759);
        g.fillRect(4, 274, 232, 12);
        g.setColor(10420184);
        g.fillRect(6, 276, 228 * this.loadProgress / 100, 8);
        if (this.loadProgress < 99) {
            ++this.loadProgress;
        }
        if (this.loadFinished && this.loadProgress == 99) {
            this.loadProgress = 100;
        }
        // The actual loading runs once on a background thread
        if (this.loadThreadPending) {
            // Cleared before the thread starts, so later frames cannot start a second loader.
            this.loadThreadPending = false;
            new Thread(new Runnable() {
                public final void run() {
                    runLoadTask();
                    loadFinished = true;
                }
            }).start();
        }
    }

    /**
     * Drops the sprite's image through its sheet so the memory can be reclaimed.
     */
    private void releaseLoadingSprite() {
        if (this.loadingSprite != null) {
            this.loadingSprite.sheet.image = null;
        }
        this.loadingSprite = null;
        this.loadingCleanupPending = false;
        collectGarbage();
    }

    /**
     * Draws text with no background and returns how many lines it wrapped to; the line height is
     * always the large one, whatever font is passed.
     */
    private static int drawText(Graphics g, String text, int x, int y, int color, int width, int maxLines, Font font, byte align,
            boolean wrap, BitmapFont bitmapFont) {
        PagedText pagedText = new PagedText(text, width, FontMetrics.largeHeight, maxLines, font, wrap, bitmapFont);
        pagedText.setStyle(align, color, -1, 0);
        pagedText.draw(g, x, y);
        return pagedText.lines.length;
    }

    /**
     * From states 0, 1, 3, 4 or 8, a change to the loading screen sets that screen's phase and
     * starts a closing wipe; the screen's draw code applies the change once the wipe ends. Other
     * changes from those states, and all changes from states 2, 5, 7, 9, 10, 11, 15, 16 and 18,
     * apply at once. From a dialog only type 2 proceeds, and the remaining states ignore the
     * request.
     */
    private void changeState(byte next) {
        this.nextState = next;
        switch (this.state) {
            case 0:
                if (this.nextState == 2) {
                    this.homePhase = 2;
                    startWipe((byte) 0);
                    return;
                }
                this.applyStateChange();
                return;
            case 1:
                if (this.nextState == 2) {
                    this.gamePhase = 2;
                    startWipe((byte) 0);
                    return;
                }
                this.applyStateChange();
                return;
            case 2:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 15:
            case 16:
            case 18:
                this.applyStateChange();
                return;
            case 3:
                if (this.nextState == 2) {
                    this.titlePhase = 2;
                    startWipe((byte) 0);
                    return;
                }
                this.applyStateChange();
                return;
            case 4:
                if (this.nextState == 2) {
                    this.pausePhase = 1;
                    startWipe((byte) 0);
                    return;
                }
                this.applyStateChange();
                return;
            case 8:
                if (this.nextState == 2) {
                    this.namePhase = 1;
                    startWipe((byte) 0);
                    return;
                }
                this.applyStateChange();
                return;
            case 13:
                switch (this.dialogType) {
                    case 2:
                        // State is forced to 3 first so that previousState records the title menu
                        // rather than the dialog.
                        this.state = 3;
                        this.applyStateChange();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Entering the home screen resets the menu and picks the sub-screen. The popup is set up
     * before the upgrade message, so when both are due the message's homeMode wins.
     */
    private void applyStateChange() {
        this.previousState = this.state;
        this.state = this.nextState;
        switch (this.state) {
            case 0:
                this.menuMode = 0;
                this.homePhase = 1;
                if (this.pet.isGone) {
                    this.homeMode = 3;
                } else {
                    this.homeMode = 0;
                }
                if (this.achievementPopupPending) {
                    this.showAchievementPopup();
                }
                this.playMusic();
                if (this.world.needsUpgrade) {
                    this.showMessage(strings[184]);
                    return;
                }
                break;
            case 1:
                this.gamePhase = 1;
                return;
            case 3:
                this.titlePhase = 1;
                return;
            case 8:
                this.resetNameEntry();
                this.namePhase = 0;
                break;
            case 16:
                this.titlePhase = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Phase 1 updates and draws the game until it reports finished, then starts task 4. From state
     * 1 that arms a wipe and sets phase 2, which redraws the last frame under the wipe, then
     * applies the change and releases the scene.
     */
    private void drawMiniGame(Graphics g) {
        switch (this.gamePhase) {
            case 1:
                this.scene.update();
                this.scene.render(g);
                if (this.scene.finished) {
                    this.startLoading((byte) 4);
                    return;
                }
                break;
            case 2:
                this.scene.render(g);
                if (drawCircleWipe(g, 0, 0)) {
                    this.applyStateChange();
                    this.disposeScene();
                }
                break;
            default:
                break;
        }
    }

    private void disposeScene() {
        if (this.scene != null) {
            this.scene.release();
            this.scene = null;
        }
    }

    // Draws one quarter-width frame of a four-frame strip
    public static void drawSpriteFrame(Graphics g, Image image, int frame, int x, int y) {
        if (image != null) {
            // Each frame is a quarter of the image width. In a 40-pixel strip, frame 2 is drawn
            // with the image shifted 20 pixels left under a 10-pixel clip, and the clip is left
            // set.
            int width = image.getWidth() / 4;
            g.setClip(x, y, width, image.getHeight());
            g.drawImage(image, x - frame * width, y, 0);
        }
    }

    /**
     * A null image measures 0, so layout math still runs before assets load.
     */
    public static int frameWidth(Image image) {
        if (image != null) {
            return image.getWidth() / 4;
        }
        return 0;
    }

    public static int imageHeight(Image image) {
        if (image != null) {
            return image.getHeight();
        }
        return 0;
    }

    /**
     * Runs only in the plain room view. worldTime counts frames from 0 to 8000, then wraps and
     * adds a day; values up to 5000 are day. Every 1000 ticks, including the wrap to 0, the pet
     * gets an hourly update and a new idle action from 0 to 2, and may fall asleep when its
     * sleepChance beats a roll from 0 to 99.
     */
    private void updateClock() {
        if (this.state == 0 && this.homePhase == 1 && this.homeMode == 0) {
            if (this.world.worldTime < 8000) {
                ++this.world.worldTime;
            } else {
                this.world.worldTime = 0;
                ++this.pet.days;
                if (this.pet.countingDays) {
                    ++this.pet.countedDays;
                }
            }
            if (this.world.worldTime <= 5000) {
                // The daily flag and counter reset only on the switch into day, not on every
                // daytime tick.
                if (!this.world.isDay) {
                    this.world.isDay = true;
                    this.pet.dailyFlag = false;
                    this.pet.dailyCounter = 0;
                }
            } else if (this.world.isDay) {
                this.world.isDay = false;
            }
            if (this.world.worldTime % 1000 == 0) {
                this.pet.hourlyUpdate();
                this.pet.idleAction = randomInt(3, 0);
                // Sleep is not forced while the pet is asleep or takes its medicine, while the world is
                // busy, or outside the room view.
                if ((this.pet.actionType != 0 || this.pet.actionStep != Pet.ASLEEP) && (this.pet.actionType != 0 || this.pet.actionStep != Pet.MEDICINE)
                        && !this.world.busy && this.homeMode == 0 && this.pet.sleepChance > randomInt(100, 0)) {
                    this.pet.sleep();
                }
            }
        }
    }

    /**
     * Returns offset to offset + range - 1, because the remainder lies strictly between -range and
     * range before abs; a range of 0 throws ArithmeticException.
     */
    public static int randomInt(int range, int offset) {
        return Math.abs(random.nextInt() % range) + offset;
    }

    /**
     * The bitmap font wins when given; with neither font the width is 0.
     */
    public static int textWidth(String text, BitmapFont bitmapFont, Font font) {
        int width = 0;
        if (bitmapFont != null) {
            width = bitmapFont.charsWidth(text.toCharArray());
        } else if (font != null) {
            width = font.stringWidth(text);
        }
        return width;
    }

    /**
     * Lays the title menu over the scrolling tiles. Rows are centered as a block of
     * menuVisibleRows lines with 2/3 of a line between them, starting at menuScroll with hidden
     * entries skipped. The row under menuCursor gets a highlight box 4/3 the label width, and
     * bobbing arrows sit above and below the block.
     */
    private void drawTitleScreen(Graphics g) {
        fillScreen(g, 0);
        this.drawScrollingBackground(g, true, false);
        if (this.titleImage != null) {
            g.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, 0, 0);
        }
        int panelTop = this.titleHeight + 4;
        g.setColor(2106178);
        g.fillRect(0, panelTop, 240, this.menuPanelHeight);
        g.setColor(16777130);
        g.fillRect(0, panelTop + 3, 240, this.menuPanelHeight - 6);
        g.setColor(2106178);
        g.fillRect(0, panelTop + 4, 240, this.menuPanelHeight - 8);
        g.setColor(16777130);
        g.fillRect(0, panelTop + 6, 240, this.menuPanelHeight - 12);
        drawOrnaments(g, 240 - ornamentWidth, panelTop + 6 + this.menuPanelHeight - 12 - ornamentHeight, 0,
                panelTop + 6 + this.menuPanelHeight - 12 - ornamentHeight);
        // Block height is rows * spacing + (rows - 1) * spacing * 2/3; starting half the leftover
        // space below the panel top centers the block.
        int rowY = panelTop + (this.menuPanelHeight - this.menuVisibleRows * FontMetrics.largeSpacing
                - (this.menuVisibleRows - 1) * FontMetrics.largeSpacing * 2 / 3) / 2;
        PagedText[] rows = new PagedText[this.menuVisibleRows];
        // Hidden entries (continue without a pet, index 3, more games when disabled) are skipped
        int skipped = 0;
        // Counts the hidden entries above the first visible row, so item + skipped starts at the
        // right label.
        for (int row = 0; row < this.menuScroll; ++row) {
            if (!this.hasPet && row + skipped == 1) {
                ++skipped;
            }
            if (row + skipped == 3) {
                ++skipped;
            }
            if (!this.moreGamesEnabled && row + skipped == 5) {
                ++skipped;
            }
        }
        for (int row = 0; row < this.menuVisibleRows; ++row) {
            int item = this.menuScroll + row;
            // Checks run in the order 1, 3, 5 with the running count, so skips chain. With no pet,
            // row 1 becomes label 2, and row 2 would land on 3 and moves on to 4.
            if (!this.hasPet && item + skipped == 1) {
                ++skipped;
            }
            if (item + skipped == 3) {
                ++skipped;
            }
            if (!this.moreGamesEnabled && item + skipped == 5) {
                ++skipped;
            }
            BitmapFont rowFont;
            if (row == this.menuCursor) {
                rowFont = fontHighlight;
            } else {
                rowFont = fontLarge;
            }
            int labelWidth;
            // Label 6 appends the current sound setting.
            if (item + skipped != 6) {
                labelWidth = textWidth(lookupStrings(TextKeys.menuLabels)[item + skipped], rowFont, FontMetrics.font);
                rows[row] = new PagedText(lookupStrings(TextKeys.menuLabels)[item + skipped], 240, FontMetrics.largeHeight, 10, FontMetrics.font, true, rowFont);
            } else {
                labelWidth = textWidth(lookupStrings(TextKeys.menuLabels)[item + skipped] + ": " + (this.soundOn ? strings[12] : strings[13]),
                        rowFont, FontMetrics.font);
                rows[row] = new PagedText(lookupStrings(TextKeys.menuLabels)[item + skipped] + ": " + (this.soundOn ? strings[12] : strings[13]),
                        240, FontMetrics.largeHeight, 10, FontMetrics.font, true, rowFont);
            }
            if (row == this.menuCursor) {
                int boxY = rowY - FontMetrics.largeSpacing / 3 + 2;
                int boxWidth = labelWidth * 4 / 3;
                int boxHeight = FontMetrics.largeSpacing * 5 / 3;
                // The box is narrowed so the highlight image still fits to its left.
                if (this.menuHighlightImage != null && boxWidth > 240 - this.menuHighlightImage.getWidth() * 2) {
                    boxWidth = 240 - this.menuHighlightImage.getWidth() * 2;
                }
                drawHighlight(g, (240 - boxWidth) / 2, boxY, boxWidth, boxHeight);
                if (this.menuHighlightImage != null) {
                    int iconX = (240 - boxWidth) / 2 - this.menuHighlightImage.getWidth();
                    g.drawImage(this.menuHighlightImage, iconX, boxY, 0);
                }
            }
            rows[row].setStyle((byte) 3, 0, 16777215, 0);
            rows[row].draw(g, 0, rowY);
            // Steps one line plus 2/3 of a line, matching the centering math.
            rowY += FontMetrics.largeSpacing + FontMetrics.largeSpacing * 2 / 3;
        }
        int arrowWidth = frameWidth(scrollArrowImage);
        int arrowHeight = imageHeight(scrollArrowImage);
        drawSpriteFrame(g, scrollArrowImage, 2, (240 - arrowWidth) / 2, this.titleHeight + arrowHeight + 4 - this.menuArrowOffset);
        drawSpriteFrame(g, arrowImage, 1, (240 - arrowWidth) / 2, rowY + this.menuArrowOffset);
        // The shared arrowRising flag bounces the offset between 0 and 4.
        if (this.arrowRising) {
            if (this.menuArrowOffset < 4) {
                ++this.menuArrowOffset;
            } else {
                this.arrowRising = false;
            }
        } else if (this.menuArrowOffset > 0) {
            --this.menuArrowOffset;
        } else {
            this.arrowRising = true;
        }
        drawSoftButtons(g, buttonImage, 0, -1, 298 - buttonHeight(buttonImage));
    }

    /**
     * Loads the menu images and music, reads pet ownership between opening and closing the
     * "ownPet" store, and resets the menu cursor.
     */
    private void loadMenuAssets() {
        try {
            this.coverImage = Image.createImage("/res/cover.png");
            menuBackTile = Image.createImage("/res/menuBack.png");
            this.tileWidth = menuBackTile.getWidth();
            this.tileHeight = menuBackTile.getHeight();
            // The tile grid is created only once, with three spare tiles per axis, starting two
            // tiles left of and above the screen. With 32-pixel tiles that gives 240 / 32 + 3 = 10
            // columns starting at x -64.
            if (this.tileX == null) {
                int columns = 240 / this.tileWidth + 3;
                int rows = 298 / this.tileHeight + 3;
                this.tileX = new int[rows][columns];
                this.tileY = new int[rows][columns];
                for (int row = 0; row < rows; ++row) {
                    for (int column = 0; column < columns; ++column) {
                        this.tileX[row][column] = (column - 2) * this.tileWidth;
                        this.tileY[row][column] = (row - 2) * this.tileHeight;
                    }
                }
            }
            this.titleImage = Image.createImage("/res/gameTitle.png");
            this.titleHeight = this.titleImage.getHeight();
            this.achievementIcon = Image.createImage("/res/achi.png");
            SaveStore store = new SaveStore();
            store.open("ownPet");
            this.hasPet = SaveStore.getInt("own", 0) != 0;
            store.close();
            this.initMenuMusic();
            fontHighlight = fontLarge;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.menuCursor = 0;
        this.menuSelection = 0;
        this.menuScroll = 0;
        collectGarbage();
    }

    /**
     * Releases the menu images and writes hasPet back to the "ownPet" store; a failure while
     * writing is ignored.
     */
    private void unloadMenuAssets() {
        this.coverImage = null;
        menuBackTile = null;
        this.titleImage = null;
        this.menuHighlightImage = null;
        if (this.soundPromptSprite != null) {
            this.soundPromptSprite.sheet.image = null;
        }
        this.soundPromptSprite = null;
        this.achievementIcon = null;
        fontHighlight = null;
        try {
            SaveStore store = new SaveStore();
            store.open("ownPet");
            store.put("own", "" + (this.hasPet ? 1 : 0));
            store.close();
        } catch (Exception e) {
        }
        collectGarbage();
    }

    /**
     * Keeps two counters in step. menuCursor and menuScroll move over the visible rows of
     * itemCount items. menuSelection walks the full label list and skips hidden entries: 1 without
     * a pet, 3 always, 5 without more games. The confirm keys act on menuSelection.
     */
    private void handleMainMenu() {
        int itemCount = lookupStrings(TextKeys.menuLabels).length;
        if (!this.hasPet) {
            --itemCount;
        }
        if (!this.moreGamesEnabled) {
            --itemCount;
        }
        // Entry 3 is always hidden, so it is always subtracted.
        --itemCount;
        if (!KeyInput.isHeld(4) && !KeyInput.isHeld(1)) {
            if (!KeyInput.isHeld(8) && !KeyInput.isHeld(2)) {
                if (KeyInput.isHeld(1048576) || KeyInput.isHeld(65536)) {
                    switch (this.menuSelection) {
                        case 0:
                            // With a pet already owned, starting over first asks through dialog 2.
                            if (this.hasPet) {
                                this.openDialog((byte) 2);
                                return;
                            }
                            this.nameEntryMode = 1;
                            this.changeState((byte) 8);
                            return;
                        case 1:
                            this.startLoading((byte) 1);
                            return;
                        case 2:
                            this.initAchievementList();
                            this.changeState((byte) 18);
                            return;
                        case 3:
                            this.startLoading((byte) 7);
                            return;
                        case 4:
                            this.changeState((byte) 14);
                            this.scoreScroll = 0;
                            return;
                        case 5:
                            if (moreGamesUrl != null) {
                                try {
                                    // platformRequest hands the URL to the device; a
                                    // ConnectionNotFoundException is printed and ignored.
                                    Panda.instance.platformRequest(moreGamesUrl);
                                    return;
                                } catch (ConnectionNotFoundException e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            break;
                        case 6:
                            this.soundOn = !this.soundOn;
                            if (this.soundOn) {
                                if (this.music != null) {
                                    this.music.play(0, -1);
                                    return;
                                }
                                break;
                            }
                            this.stopMusic();
                            return;
                        case 7:
                            this.changeState((byte) 10);
                            if (this.helpText != null && this.helpText.scroller != null) {
                                this.helpText.page = 0;
                                this.helpText.scroller.offset = 0;
                                return;
                            }
                            break;
                        case 8:
                            this.changeState((byte) 11);
                            if (this.aboutText != null && this.aboutText.scroller != null) {
                                this.aboutText.page = 0;
                                this.aboutText.scroller.offset = 0;
                                return;
                            }
                            break;
                        case 9:
                            this.openDialog((byte) 0);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Past the last row and item, the cursor and scroll wrap to the top.
                if (this.menuCursor < this.menuVisibleRows - 1) {
                    ++this.menuCursor;
                } else if (this.menuCursor + this.menuScroll < itemCount - 1) {
                    ++this.menuScroll;
                } else {
                    this.menuCursor = 0;
                    this.menuScroll = 0;
                }
                if (this.menuSelection < lookupStrings(TextKeys.menuLabels).length - 1) {
                    ++this.menuSelection;
                } else {
                    this.menuSelection = 0;
                }
                // Skipping after the step, in the order 1, 3, 5, lets one keypress pass a hidden
                // entry.
                if (!this.hasPet && this.menuSelection == 1) {
                    ++this.menuSelection;
                }
                if (this.menuSelection == 3) {
                    ++this.menuSelection;
                }
                if (!this.moreGamesEnabled && this.menuSelection == 5) {
                    ++this.menuSelection;
                    return;
                }
            }
        } else {
            if (this.menuCursor > 0) {
                --this.menuCursor;
            } else if (this.menuScroll > 0) {
                --this.menuScroll;
            } else {
                // Wrapping upward puts the cursor on the last visible row and scrolls so the last
                // item shows; 8 items and 5 rows give cursor 4 and scroll 3.
                this.menuCursor = this.menuVisibleRows - 1;
                this.menuScroll = itemCount - this.menuCursor - 1;
            }
            if (this.menuSelection > 0) {
                --this.menuSelection;
            } else {
                this.menuSelection = lookupStrings(TextKeys.menuLabels).length - 1;
            }
            // Upward skips run in reverse order (5, 3, 1), so a move from 4 passes 3 and lands on
            // 2.
            if (!this.moreGamesEnabled && this.menuSelection == 5) {
                --this.menuSelection;
            }
            if (this.menuSelection == 3) {
                --this.menuSelection;
            }
            if (!this.hasPet && this.menuSelection == 1) {
                --this.menuSelection;
                return;
            }
        }
    }

    /**
     * Loads the room images and resets all menu positions. The last slot of the game, item and
     * food lists is the shared back button, which handleActionMenuInput treats as closing the
     * list.
     */
    private void loadGameAssets() {
        try {
            this.backButton = Image.createImage("/res/bb.png");
            this.mainButtons = new Image[4];
            for (int i = 0; i < this.mainButtons.length; ++i) {
                this.mainButtons[i] = Image.createImage("/res/b" + i + ".png");
            }
            this.gameButtons = new Image[4];
            for (int i = 0; i < this.gameButtons.length - 1; ++i) {
                this.gameButtons[i] = Image.createImage("/res/gb" + i + ".png");
            }
            this.gameButtons[this.gameButtons.length - 1] = this.backButton;
            this.itemButtons = new Image[5];
            for (int i = 0; i < this.itemButtons.length - 1; ++i) {
                this.itemButtons[i] = Image.createImage("/res/ib" + i + ".png");
            }
            this.itemButtons[this.itemButtons.length - 1] = this.backButton;
            this.foodButtons = new Image[4];
            for (int i = 0; i < this.foodButtons.length - 1; ++i) {
                this.foodButtons[i] = Image.createImage("/res/fb" + i + ".png");
            }
            this.foodButtons[this.foodButtons.length - 1] = this.backButton;
            this.roomBackground = new SpriteAnimation("/res/bg0.dat", "/res/bg0.png");
            this.selectorImage = Image.createImage("/res/ifSelector.png");
            this.cloudImages = new Image[7];
            for (int i = 0; i < this.cloudImages.length; ++i) {
                this.cloudImages[i] = Image.createImage("/res/l" + i + ".png");
            }
            this.headImage = Image.createImage("/res/head.png");
            this.pandaBadgeImage = Image.createImage("/res/pandaB.png");
            this.subSelectorImage = Image.createImage("/res/ifSubselector.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.foodIndex = 0;
        this.gameIndex = 0;
        this.itemIndex = 0;
        this.foodScroll = 0;
        this.gameScroll = 0;
        this.itemScroll = 0;
        this.mainIndex = 0;
        this.extraIndex = 0;
    }

    /**
     * Drops every room image and sprite image, then asks for a collection. It calls
     * pet.unloadImages, so pet must exist.
     */
    private void unloadGameAssets() {
        this.backButton = null;
        if (this.mainButtons != null) {
            for (int i = 0; i < this.mainButtons.length; ++i) {
                this.mainButtons[i] = null;
            }
        }
        this.mainButtons = null;
        if (this.gameButtons != null) {
            for (int i = 0; i < this.gameButtons.length; ++i) {
                this.gameButtons[i] = null;
            }
        }
        this.gameButtons = null;
        if (this.itemButtons != null) {
            for (int i = 0; i < this.itemButtons.length; ++i) {
                this.itemButtons[i] = null;
            }
        }
        this.itemButtons = null;
        if (this.foodButtons != null) {
            for (int i = 0; i < this.foodButtons.length; ++i) {
                this.foodButtons[i] = null;
            }
        }
        this.foodButtons = null;
        this.roomBackground = null;
        this.selectorImage = null;
        this.pet.unloadImages();
        if (this.extraImages != null) {
            for (int i = 0; i < this.extraImages.length; ++i) {
                this.extraImages[i] = null;
            }
        }
        this.extraImages = null;
        if (this.cloudImages != null) {
            for (int i = 0; i < this.cloudImages.length; ++i) {
                this.cloudImages[i] = null;
            }
        }
        this.cloudImages = null;
        if (this.spareButtons != null) {
            for (int i = 0; i < this.spareButtons.length; ++i) {
                this.spareButtons[i] = null;
            }
        }
        this.spareButtons = null;
        this.headImage = null;
        this.portraitImage = null;
        if (this.portraitImages != null) {
            for (int i = 0; i < this.portraitImages.length; ++i) {
                this.portraitImages[i] = null;
            }
        }
        this.portraitImages = null;
        if (this.statusSprite != null) {
            this.statusSprite.sheet.image = null;
        }
        this.statusSprite = null;
        this.subSelectorImage = null;
        if (pandaBadgeSprite != null) {
            pandaBadgeSprite.sheet.image = null;
        }
        pandaBadgeSprite = null;
        if (this.effectSprite != null) {
            this.effectSprite.sheet.image = null;
        }
        this.effectSprite = null;
        collectGarbage();
    }

    private void createPet() {
        this.pet = new Pet(this);
    }

    /**
     * Draws each character the width of "W" plus 7 pixels apart, with arrows above and below the
     * cursor character and an underline across the whole name. Five 8-pixel characters take 5 * 8
     * + 4 * 7 = 68 pixels, starting at x 86. The confirm soft key shows only while the name is not
     * blank.
     */
    private void drawNameEntry(Graphics g) {
        this.drawScrollingBackground(g, true, true);
        PagedText title = new PagedText(strings[87], 240, FontMetrics.largeHeight, 1, FontMetrics.font, true, fontLarge);
        title.setStyle((byte) 3, 0, 16777215, 0);
        title.draw(g, 0, 24 + FontMetrics.largeHeight);
        int offset = 0;
        int charWidth = textWidth("W", fontSmall, FontMetrics.font);
        int arrowWidth = frameWidth(arrowImage);
        int arrowHeight = imageHeight(arrowImage);
        int startX = (240 - this.nameBuffer.length() * charWidth - (this.nameBuffer.length() - 1) * 7) / 2;
        int startY = 24 + (223 - (FontMetrics.largeHeight + arrowHeight * 2)) / 2;
        for (int i = 0; i < this.nameBuffer.length(); ++i) {
            drawText(g, String.valueOf(this.nameBuffer.charAt(i)), startX + offset, startY + arrowHeight, 0, charWidth, 1,
                    FontMetrics.font, (byte) 0, true, fontSmall);
            if (i == this.nameCursor) {
                drawSpriteFrame(g, arrowImage, 2, startX + offset - (arrowWidth - charWidth) / 2 - 2, startY);
                drawSpriteFrame(g, arrowImage, 1, startX + offset - (arrowWidth - charWidth) / 2 - 2,
                        startY + arrowHeight + FontMetrics.smallHeight - 2);
            }
            offset += charWidth + 7;
        }
        resetClip(g);
        drawUnderline(g, startX, startY + arrowHeight * 2 + FontMetrics.smallHeight,
                this.nameBuffer.length() * charWidth + (this.nameBuffer.length() - 1) * 7);
        if (!this.nameBuffer.toString().equals(this.blankName)) {
            drawSoftButtons(g, buttonImage, 0, 240 - halfWidth(buttonImage), 298 - buttonHeight(buttonImage) - 1);
            return;
        }
        drawSoftButtons(g, buttonImage, -1, 240 - halfWidth(buttonImage), 298 - buttonHeight(buttonImage) - 1);
    }

    /**
     * Key bits 2 and 1 step the character under the cursor forward or back through the
     * 37-character alphabet, wrapping. Bits 8 and 4 move the cursor with wrap-around, then search
     * the alphabet to bring charIndex in line with the character there. Confirm stores the name
     * and starts task 6; back returns to the title.
     */
    private void handleNameInput() {
        if (KeyInput.isHeld(2)) {
            if (this.charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1) {
                ++this.charIndex;
            } else {
                this.charIndex = 0;
            }
            this.nameBuffer.setCharAt(this.nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(this.charIndex));
        } else if (KeyInput.isHeld(1)) {
            if (this.charIndex > 0) {
                --this.charIndex;
            } else {
                this.charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1;
            }
            this.nameBuffer.setCharAt(this.nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(this.charIndex));
        }
        if (KeyInput.isHeld(8)) {
            if (this.nameCursor < this.nameBuffer.length() - 1) {
                ++this.nameCursor;
            } else {
                this.nameCursor = 0;
            }
            this.currentChar = this.nameBuffer.charAt(this.nameCursor);
            for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length(); ++i) {
                if (this.currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(i)) {
                    this.charIndex = i;
                    break;
                }
            }
        } else if (KeyInput.isHeld(4)) {
            if (this.nameCursor > 0) {
                --this.nameCursor;
            } else {
                this.nameCursor = this.nameBuffer.length() - 1;
            }
            this.currentChar = this.nameBuffer.charAt(this.nameCursor);
            for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length(); ++i) {
                if (this.currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(i)) {
                    this.charIndex = i;
                    break;
                }
            }
        }
        if (!KeyInput.isHeld(1048576) && !KeyInput.isHeld(65536)) {
            if (KeyInput.isHeld(131072)) {
                this.changeState((byte) 3);
            }
        } else if (!this.nameBuffer.toString().equals(this.blankName)) {
            // Reached only for a non-blank name; a blank one makes confirmation do nothing. The
            // pet owned so far is given up only here, so backing out keeps it.
            this.hasPet = false;
            this.petName = this.nameBuffer.toString();
            this.startLoading((byte) 6);
            return;
        }
    }

    /**
     * Called on entering name entry, so each visit starts at "AAAAA" with the cursor on the first
     * slot.
     */
    private void resetNameEntry() {
        this.nameBuffer = new StringBuffer(DEFAULT_NAME);
        this.nameCursor = 0;
        this.charIndex = 0;
    }

    // Left and right halves of the image are the two soft-key labels; a negative position hides one
    private static void drawSoftButtons(Graphics g, Image image, int left, int right, int y) {
        boolean showLeft = true;
        boolean showRight = true;
        // Only the sign of left and right is used; the right half always sits against the right
        // screen edge.
        if (left < 0) {
            showLeft = false;
        }
        if (right < 0) {
            showRight = false;
        }
        int rightX = 240 - halfWidth(image);
        if (image != null) {
            int half = image.getWidth() / 2;
            int height = image.getHeight();
            if (showLeft) {
                g.setClip(0, y, half, height);
                g.drawImage(image, 0, y, 0);
            }
            if (showRight) {
                g.setClip(rightX, y, half, height);
                // Drawing the image half a width left of rightX under the clip shows its right
                // half.
                g.drawImage(image, rightX - half, y, 0);
            }
        }
    }

    private static int halfWidth(Image image) {
        if (image != null) {
            return image.getWidth() / 2;
        }
        return 0;
    }

    private static int buttonHeight(Image image) {
        if (image != null) {
            return image.getHeight();
        }
        return 0;
    }

    /**
     * Writes the clock, day flag, tutorial step and upgrade flag as text, and clears ownership
     * when no pet is owned. Errors are printed and the save stops there.
     */
    public final void saveWorld() {
        SaveStore store = new SaveStore();
        try {
            store.open("world");
            store.put("worldTime", "" + this.world.worldTime);
            store.put("isDay", "" + (this.world.isDay ? 1 : 0));
            store.put("tutorialIndex", "" + this.world.tutorialIndex);
            store.put("isNeedUpgrade", "" + (this.world.needsUpgrade ? 1 : 0));
            store.close();
            if (!this.hasPet) {
                SaveStore petStore = new SaveStore();
                petStore.open("ownPet");
                petStore.put("own", "0");
                petStore.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        collectGarbage();
    }

    /**
     * Height of all wrapped lines, not of one page; a null text measures 0.
     */
    public static int textBlockHeight(PagedText text, int lineHeight) {
        if (text != null) {
            return text.lines.length * lineHeight;
        }
        return 0;
    }

    /**
     * Missing entries read as 0, so a first run starts at time 0, at night, on tutorial step 0,
     * with no upgrade pending.
     */
    private void loadWorld() {
        SaveStore store = new SaveStore();
        try {
            store.open("world");
            this.world.worldTime = SaveStore.getInt("worldTime", 0);
            this.world.isDay = SaveStore.getInt("isDay", 0) == 1;
            this.world.tutorialIndex = SaveStore.getInt("tutorialIndex", 0);
            this.world.needsUpgrade = SaveStore.getInt("isNeedUpgrade", 0) == 1;
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        collectGarbage();
    }

    /**
     * Option rows sit 2 small spacings apart, centered in the box interior below y 80; five rows
     * at 10-pixel spacing make a 90-pixel block starting at 80 + (137 - 90) / 2 = 103. Row 1 shows
     * the sound state. While pausePhase is 1, the closing wipe plays instead of the soft keys.
     */
    private void drawOptionsMenu(Graphics g) {
        drawPanelFrame(g, cornerMask, frameCornerImage);
        drawFramedBox(g, 40, 74, 160, 149, false);
        int count = lookupStrings(TextKeys.pauseLabels).length;
        int rowY = 80 + (137 - (count + count - 1) * FontMetrics.smallSpacing) / 2;
        for (int i = 0; i < count; ++i) {
            PagedText label;
            int labelWidth;
            if (i != 1) {
                label = new PagedText(lookupStrings(TextKeys.pauseLabels)[i], 148, FontMetrics.smallSpacing, 1, FontMetrics.font, true, fontSmall);
                labelWidth = textWidth(lookupStrings(TextKeys.pauseLabels)[i], fontSmall, FontMetrics.font);
            } else {
                label = new PagedText(lookupStrings(TextKeys.pauseLabels)[i] + ": " + (this.soundOn ? strings[12] : strings[13]), 148,
                        FontMetrics.smallSpacing, 1, FontMetrics.font, true, fontSmall);
                labelWidth = textWidth(lookupStrings(TextKeys.pauseLabels)[i] + ": " + (this.soundOn ? strings[12] : strings[13]),
                        fontSmall, FontMetrics.font);
            }
            label.setStyle((byte) 3, 0, 16777215, 0);
            // The highlight is 1.5 times the label width, and at least 35 pixels.
            int boxWidth = labelWidth * 3 / 2;
            if (boxWidth < 35) {
                boxWidth = 35;
            }
            if (i == this.pauseSelection) {
                drawHighlight(g, (240 - boxWidth) / 2, rowY - (FontMetrics.smallSpacing * 2 - FontMetrics.smallSpacing) / 2, boxWidth,
                        FontMetrics.smallSpacing * 2);
            }
            label.draw(g, 46, rowY);
            rowY += FontMetrics.smallSpacing * 2;
        }
        if (this.pausePhase == 1 && drawCircleWipe(g, 0, 0)) {
            this.applyStateChange();
        }
        if (this.pausePhase != 1) {
            drawSoftButtons(g, buttonImage, 0, 240 - halfWidth(buttonImage), 298 - buttonHeight(buttonImage));
        }
    }

    /**
     * Works only in phase 0, so no choice is taken while the wipe out plays. Resume and the back
     * key return straight to the origin state; the exit and quit entries open the dialog that
     * matches pauseOrigin.
     */
    private void handleOptionsInput() {
        if (this.pausePhase == 0) {
            if (KeyInput.isHeld(1)) {
                if (this.pauseSelection > 0) {
                    --this.pauseSelection;
                    return;
                }
                this.pauseSelection = lookupStrings(TextKeys.pauseLabels).length - 1;
                return;
            }
            if (KeyInput.isHeld(2)) {
                if (this.pauseSelection < lookupStrings(TextKeys.pauseLabels).length - 1) {
                    ++this.pauseSelection;
                    return;
                }
                this.pauseSelection = 0;
                return;
            }
            if (KeyInput.isHeld(1048576) || KeyInput.isHeld(65536)) {
                switch (this.pauseSelection) {
                    case 0:
                        if (this.pauseOrigin == 0) {
                            this.state = 0;
                            this.playMusic();
                            return;
                        }
                        if (this.pauseOrigin == 1) {
                            this.state = 1;
                            return;
                        }
                        break;
                    case 1:
                        this.soundOn = !this.soundOn;
                        if (this.soundOn && this.music != null) {
                            // Turning sound on plays track 1, which initGameMusic sets up without
                            // looping, instead of restarting track 0.
                            this.music.play(1, 1);
                            return;
                        }
                        break;
                    case 2:
                        // Lets back from help return to options instead of the title.
                        this.helpFromPause = true;
                        this.changeState((byte) 10);
                        if (this.helpText != null && this.helpText.scroller != null) {
                            this.helpText.page = 0;
                            this.helpText.scroller.offset = 0;
                            return;
                        }
                        break;
                    case 3:
                        if (this.pauseOrigin == 0) {
                            this.openDialog((byte) 3);
                            return;
                        }
                        if (this.pauseOrigin == 1) {
                            this.openDialog((byte) 6);
                            return;
                        }
                        break;
                    case 4:
                        if (this.pauseOrigin == 0) {
                            this.openDialog((byte) 1);
                            return;
                        }
                        if (this.pauseOrigin == 1) {
                            this.openDialog((byte) 5);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (KeyInput.isHeld(131072)) {
                if (this.pauseOrigin == 0) {
                    this.state = 0;
                    this.playMusic();
                    return;
                }
                if (this.pauseOrigin == 1) {
                    this.state = 1;
                }
            }
        }
    }

    /**
     * Switches at once, without a wipe, and always opens on the first entry.
     */
    private void openOptions(byte origin) {
        this.previousState = this.state;
        this.state = 4;
        this.pauseOrigin = origin;
        this.pausePhase = 0;
        this.pauseSelection = 0;
    }

    /**
     * Hidden during a wipe; the offset bounces between 0 and 5, sharing arrowRising with the
     * title-menu arrows.
     */
    private void drawBobbingArrow(Graphics g) {
        if (!wipeDone) {
            return;
        }
        drawSpriteFrame(g, scrollArrowImage, 1, 0, 298 - imageHeight(scrollArrowImage) - this.bottomArrowOffset);
        if (this.arrowRising) {
            if (this.bottomArrowOffset < 5) {
                ++this.bottomArrowOffset;
                return;
            }
            this.arrowRising = false;
            return;
        }
        if (this.bottomArrowOffset > 0) {
            --this.bottomArrowOffset;
            return;
        }
        this.arrowRising = true;
    }

    /**
     * Ten clouds, each given a random image index below cloudImages.length; nothing happens when
     * the images are not loaded.
     */
    private void createClouds() {
        if (this.cloudImages != null) {
            this.clouds = new Cloud[10];
            for (int i = 0; i < this.clouds.length; ++i) {
                this.clouds[i] = new Cloud(this);
                this.clouds[i].spawn(Math.abs(random.nextInt() % this.cloudImages.length));
            }
        }
    }

    private void drawClouds(Graphics g) {
        if (this.clouds != null) {
            for (int i = 0; i < this.clouds.length; ++i) {
                if (this.clouds[i].active) {
                    this.clouds[i].draw(g);
                }
            }
        }
        this.respawnClouds();
    }

    /**
     * Every 11th call gives each inactive cloud a new random image and spawns it again.
     */
    private void respawnClouds() {
        if (this.cloudTimer < 10) {
            ++this.cloudTimer;
            return;
        }
        this.cloudTimer = 0;
        if (this.clouds != null) {
            for (int i = 0; i < this.clouds.length; ++i) {
                if (!this.clouds[i].active) {
                    this.clouds[i].spawn(Math.abs(random.nextInt() % this.cloudImages.length));
                }
            }
        }
    }

    /**
     * Frame bounds are read as x1, y1, x2, y2, so width is x2 - x1 and height is y2 - y1; a null
     * sprite measures 0.
     */
    public static int spriteWidth(SpriteAnimation sprite) {
        if (sprite != null) {
            int[] bounds = sprite.getFrameRect(sprite.frameValue);
            return bounds[2] - bounds[0];
        }
        return 0;
    }

    public static int spriteHeight(SpriteAnimation sprite) {
        if (sprite != null) {
            int[] bounds = sprite.getFrameRect(sprite.frameValue);
            return bounds[3] - bounds[1];
        }
        return 0;
    }

    /**
     * Help text wraps at 192 pixels, with lines per page = (223 - one large line - 4 arrow
     * heights) / small line height, and is built only once. Arrows at y 24 and 247 mark the edges
     * of the content band and appear only when an earlier or later page exists.
     */
    private void drawHelp(Graphics g) {
        this.drawScrollingBackground(g, true, true);
        int arrowWidth = frameWidth(arrowImage);
        int arrowHeight = imageHeight(arrowImage);
        drawText(g, lookupStrings(TextKeys.menuLabels)[7], 0, 24 + FontMetrics.largeHeight / 2, 0, 240, 1, FontMetrics.font, (byte) 3, true, fontLarge);
        if (this.helpText == null) {
            this.helpText = new PagedText(strings[19], 192, FontMetrics.smallHeight,
                    (223 - FontMetrics.largeHeight - arrowHeight * 4) / FontMetrics.smallHeight, FontMetrics.font, true, fontSmall);
            this.helpText.setStyle((byte) 3, 0, 16777215, 0);
        }
        this.helpText.draw(g, 24, 24 + arrowHeight * 2 + FontMetrics.largeHeight);
        resetClip(g);
        if (this.helpText.page > 0) {
            drawSpriteFrame(g, arrowImage, 2, (240 - arrowWidth) / 2, 24);
        }
        if (this.helpText.page < this.helpText.pageCount - 1) {
            drawSpriteFrame(g, arrowImage, 1, (240 - arrowWidth) / 2, 247 - arrowHeight);
        }
        drawSoftButtons(g, buttonImage, -1, 240 - halfWidth(buttonImage), 298 - buttonHeight(buttonImage) - 1);
    }

    /**
     * When help was opened from options, back returns there directly, bypassing changeState;
     * otherwise it goes to the title.
     */
    private void handleHelpInput() {
        if (KeyInput.isHeld(131072)) {
            if (!this.helpFromPause) {
                this.changeState((byte) 3);
                return;
            }
            this.helpFromPause = false;
            this.state = 4;
            return;
        }
        if (this.helpText != null) {
            this.helpText.scroll((byte) 1);
        }
    }

    /**
     * Same layout as help; entry 9 of the about lines is replaced by the MIDlet-Version
     * application property before the text is wrapped, once.
     */
    private void drawAbout(Graphics g) {
        this.drawScrollingBackground(g, true, true);
        int arrowWidth = frameWidth(arrowImage);
        int arrowHeight = imageHeight(arrowImage);
        drawText(g, lookupStrings(TextKeys.menuLabels)[8], 0, 24 + FontMetrics.largeHeight / 2, 0, 240, 1, FontMetrics.font, (byte) 3, true, fontLarge);
        if (this.aboutText == null) {
            String[] lines = lookupStrings(TextKeys.aboutLines);
            lines[9] = Panda.instance.getAppProperty("MIDlet-Version");
            this.aboutText = new PagedText(lines, 192, FontMetrics.smallHeight,
                    (223 - FontMetrics.largeHeight - arrowHeight * 4) / FontMetrics.smallHeight, FontMetrics.font, true, fontSmall);
            this.aboutText.setStyle((byte) 3, 0, 16777215, 0);
        }
        this.aboutText.draw(g, 24, 24 + arrowHeight * 2 + FontMetrics.largeHeight);
        resetClip(g);
        if (this.aboutText.page > 0) {
            drawSpriteFrame(g, arrowImage, 2, (240 - arrowWidth) / 2, 24);
        }
        if (this.aboutText.page < this.aboutText.pageCount - 1) {
            drawSpriteFrame(g, arrowImage, 1, (240 - arrowWidth) / 2, 247 - arrowHeight);
        }
        drawSoftButtons(g, buttonImage, -1, 240 - halfWidth(buttonImage), 298 - buttonHeight(buttonImage) - 1);
    }

    private void handleAboutInput() {
        if (KeyInput.isHeld(131072)) {
            this.changeState((byte) 3);
            return;
        }
        if (this.aboutText != null) {
            this.aboutText.scroll((byte) 1);
        }
    }

    /**
     * Switches at once and keeps the state underneath in previousState.
     */
    private void openDialog(byte type) {
        this.previousState = this.state;
        this.state = 13;
        this.dialogType = type;
    }

    /**
     * The backdrop depends on where the dialog was opened: types 0 and 2 redraw the title menu,
     * the others the full panel frame. The message is centered in the box interior.
     */
    private void drawDialog(Graphics g) {
        resetClip(g);
        String message = "";
        switch (this.dialogType) {
            case 0:
                this.drawTitleScreen(g);
                message = strings[79];
                break;
            case 1:
            case 5:
                drawPanelFrame(g, cornerMask, frameCornerImage);
                message = strings[79];
                break;
            case 2:
                this.drawTitleScreen(g);
                message = strings[1];
                break;
            case 3:
            case 6:
                drawPanelFrame(g, cornerMask, frameCornerImage);
                message = strings[81];
                break;
            default:
                break;
        }
        drawFramedBox(g, 40, 74, 160, 149, false);
        PagedText text = new PagedText(message, 136, FontMetrics.smallHeight, 137 / FontMetrics.smallHeight, FontMetrics.font, true, fontSmall);
        text.setStyle((byte) 3, 0, 16777215, 0);
        text.draw(g, 52, 80 + (137 - textBlockHeight(text, FontMetrics.smallHeight)) / 2);
        drawSoftButtons(g, buttonImage, 0, 240 - halfWidth(buttonImage), 298 - buttonHeight(buttonImage));
    }

    /**
     * Confirm on types 0, 1 and 5 ends the application, and type 2 goes to name entry, where a
     * confirmed name drops ownership. Types 3 and 6 leave the game: state is set to 4 first so
     * that startLoading's changeState plays the options wipe, and game assets, the scene and
     * music are released at once.
     */
    private void handleDialogInput() {
        if (KeyInput.isHeld(1048576) || KeyInput.isHeld(65536)) {
            switch (this.dialogType) {
                case 0:
                case 1:
                case 5:
                    Panda.instance.destroyApp(true);
                    return;
                case 2:
                    this.nameEntryMode = 1;
                    this.changeState((byte) 8);
                    break;
                case 3:
                case 6:
                    if (this.pet.isGone) {
                        this.hasPet = false;
                    }
                    this.state = 4;
                    this.startLoading((byte) 2);
                    this.unloadGameAssets();
                    this.disposeScene();
                    this.releaseMusic();
                    collectGarbage();
                    return;
                default:
                    break;
            }
            return;
        }
        // Back from types 0 and 2 returns to the title and from the others to options, in both
        // cases without a transition.
        if (KeyInput.isHeld(131072)) {
            switch (this.dialogType) {
                case 0:
                case 2:
                    this.previousState = this.state;
                    this.state = 3;
                    break;
                case 1:
                case 3:
                case 5:
                case 6:
                    this.previousState = this.state;
                    this.state = 4;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Shows two panels. The upper one has the head image in a column 5/4 of its width, the name
     * under it, and stage (shown 1-based), days and score lines. The lower one holds four
     * percentage bars.
     */
    private void drawPetStats(Graphics g) {
        drawPanelFrame(g, cornerMask, frameCornerImage);
        int headHeight = 0;
        int headColumn = 0;
        int panelX = add(15, 0);
        int panelY = add(15, 0);
        drawPanel(g, cornerMask, panelCornerImage, panelX, panelY, 210, 79);
        drawPanel(g, cornerMask, panelCornerImage, panelX, panelY + 79 + 10, 210, 179);
        if (this.headImage != null) {
            headHeight = this.headImage.getHeight();
            // The head column is 5/4 of the head width, so a 40-pixel head gives a 50-pixel
            // column.
            headColumn = this.headImage.getWidth() * 5 / 4;
            g.setColor(3381606);
            g.fillRect(panelX, panelY + 52 - 14, 10 + (headColumn - this.headImage.getWidth()) / 2 + headColumn, 40);
            g.drawImage(this.headImage, panelX + (10 + (headColumn - this.headImage.getWidth()) / 2 + headColumn - this.headImage.getWidth()) / 2,
                    panelY + 10, 0);
            g.fillRect(panelX + 10 + (headColumn - this.headImage.getWidth()) / 2 + headColumn - 2, panelY, 2, 79);
        }
        int textX = panelX + 10;
        int textY = panelY + 10;
        PagedText nameText = new PagedText(this.pet.name, 10 + (headColumn - this.headImage.getWidth()) / 2 + headColumn,
                FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        nameText.setStyle((byte) 3, 0, 16777215, 0);
        nameText.draw(g, textX - 10, textY + headHeight);
        drawUnderline(g, textX - 10 + (10 + (headColumn - this.headImage.getWidth()) / 2) / 2, textY + headHeight + FontMetrics.smallHeight, headColumn);

        int stageY = textY + (59 - FontMetrics.smallHeight * 4) / 2;
        PagedText stageLabel = new PagedText(strings[113] + " :", 170 - headColumn, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        stageLabel.setStyle((byte) 0, 0, 16777215, 0);
        stageLabel.draw(g, textX + headColumn + 20, stageY);
        int stageLabelWidth = textWidth(strings[113] + " :", fontSmall, FontMetrics.font);
        drawUnderline(g, textX + headColumn + 20 + stageLabelWidth, stageY + FontMetrics.smallHeight - 2, 190 - headColumn - stageLabelWidth - 20);
        int stageValueX = textX + headColumn + 20 + stageLabelWidth;
        PagedText stageValue = new PagedText("" + (this.pet.stage + 1), 190 - headColumn - stageLabelWidth - 20, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        stageValue.setStyle((byte) 3, 0, 16777215, 0);
        stageValue.draw(g, stageValueX, stageY + FontMetrics.smallHeight - 2 - FontMetrics.smallHeight);

        int daysY = stageY + FontMetrics.smallHeight * 3 / 2;
        PagedText daysLabel = new PagedText(strings[115] + " :", 170 - headColumn, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        daysLabel.setStyle((byte) 0, 0, 16777215, 0);
        daysLabel.draw(g, textX + headColumn + 20, daysY);
        int daysLabelWidth = textWidth(strings[115] + " :", fontSmall, FontMetrics.font);
        drawUnderline(g, textX + headColumn + 20 + daysLabelWidth, daysY + FontMetrics.smallHeight - 2, 190 - headColumn - daysLabelWidth - 20);
        int daysValueX = textX + headColumn + 20 + daysLabelWidth;
        PagedText daysValue = new PagedText("" + this.pet.days, 190 - headColumn - daysLabelWidth - 20, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        daysValue.setStyle((byte) 3, 0, 16777215, 0);
        daysValue.draw(g, daysValueX, daysY + FontMetrics.smallHeight - 2 - FontMetrics.smallHeight);

        int scoreY = daysY + FontMetrics.smallHeight * 3 / 2;
        PagedText scoreLabel = new PagedText(strings[84] + " :", 170 - headColumn, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        scoreLabel.setStyle((byte) 0, 0, 16777215, 0);
        scoreLabel.draw(g, textX + headColumn + 20, scoreY);
        int scoreLabelWidth = textWidth(strings[84] + " :", fontSmall, FontMetrics.font);
        drawUnderline(g, textX + headColumn + 20 + scoreLabelWidth, scoreY + FontMetrics.smallHeight - 2, 190 - headColumn - scoreLabelWidth - 20);
        int scoreValueX = textX + headColumn + 20 + scoreLabelWidth;
        PagedText scoreValue = new PagedText("" + this.pet.score, 190 - headColumn - scoreLabelWidth - 20, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        scoreValue.setStyle((byte) 3, 0, 16777215, 0);
        scoreValue.draw(g, scoreValueX, scoreY + FontMetrics.smallHeight - 2 - FontMetrics.smallHeight);

        int barHeight = FontMetrics.smallSpacing * 3 / 2;
        // Centers the four label-and-bar groups in the lower panel, which starts 89 pixels below
        // the upper one. The block is four bars, four lines, 20 pixels of gaps and 8 of margin.
        int hungerY = panelY + (89 + (179 - (barHeight * 4 + FontMetrics.smallHeight * 4 + 20 + 8)) / 2);
        int statX = textX + 10;
        PagedText hungerLabel = new PagedText(strings[106] + ":", 170, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        hungerLabel.setStyle((byte) 0, 0, 16777215, 0);
        hungerLabel.draw(g, statX, hungerY);
        drawUnderline(g, statX, hungerY + FontMetrics.smallSpacing + 2, textWidth(strings[106] + ":", fontSmall, FontMetrics.font));
        int hungerBarY = hungerY + (FontMetrics.smallHeight + 3);
        drawStatBar(g, statX, hungerBarY, 170, this.pet.hunger);
        PagedText hungerValue = new PagedText(this.pet.hunger + "%", 170, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        hungerValue.setStyle((byte) 3, 0, 16777215, 0);
        hungerValue.draw(g, statX, hungerBarY + (barHeight - FontMetrics.smallHeight) / 2 + 1);

        int tirednessY = hungerBarY + (5 + FontMetrics.smallHeight);
        PagedText tirednessLabel = new PagedText(strings[108] + ":", 170, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        tirednessLabel.setStyle((byte) 0, 0, 16777215, 0);
        tirednessLabel.draw(g, statX, tirednessY);
        drawUnderline(g, statX, tirednessY + FontMetrics.smallSpacing + 2, textWidth(strings[108] + ":", fontSmall, FontMetrics.font));
        int tirednessBarY = tirednessY + (FontMetrics.smallHeight + 3);
        drawStatBar(g, statX, tirednessBarY, 170, this.pet.tiredness);
        PagedText tirednessValue = new PagedText(this.pet.tiredness + "%", 170, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        tirednessValue.setStyle((byte) 3, 0, 16777215, 0);
        tirednessValue.draw(g, statX, tirednessBarY + (barHeight - FontMetrics.smallHeight) / 2 + 1);

        int cleannessY = tirednessBarY + (5 + FontMetrics.smallHeight);
        PagedText cleannessLabel = new PagedText(strings[107] + ":", 170, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        cleannessLabel.setStyle((byte) 0, 0, 16777215, 0);
        cleannessLabel.draw(g, statX, cleannessY);
        drawUnderline(g, statX, cleannessY + FontMetrics.smallSpacing + 2, textWidth(strings[107] + ":", fontSmall, FontMetrics.font));
        int cleannessBarY = cleannessY + (FontMetrics.smallHeight + 3);
        drawStatBar(g, statX, cleannessBarY, 170, this.pet.cleanness);
        PagedText cleannessValue = new PagedText(this.pet.cleanness + "%", 170, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        cleannessValue.setStyle((byte) 3, 0, 16777215, 0);
        cleannessValue.draw(g, statX, cleannessBarY + (barHeight - FontMetrics.smallHeight) / 2 + 1);

        int moodY = cleannessBarY + (5 + FontMetrics.smallHeight);
        PagedText moodLabel = new PagedText(strings[105] + ":", 170, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        moodLabel.setStyle((byte) 0, 0, 16777215, 0);
        moodLabel.draw(g, statX, moodY);
        drawUnderline(g, statX, moodY + FontMetrics.smallSpacing + 2, textWidth(strings[105] + ":", fontSmall, FontMetrics.font));
        int moodBarY = moodY + (FontMetrics.smallHeight + 3);
        drawStatBar(g, statX, moodBarY, 170, this.pet.mood);
        PagedText moodValue = new PagedText(this.pet.mood + "%", 170, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        moodValue.setStyle((byte) 3, 0, 16777215, 0);
        moodValue.draw(g, statX, moodBarY + (barHeight - FontMetrics.smallHeight) / 2 + 1);

        drawSoftButtons(g, buttonImage, -1, 240 - halfWidth(buttonImage) - 5, 298 - buttonHeight(buttonImage) - 5);
    }

    /**
     * The fill is (width - 2) * percent / 100, so 50 percent of a 170-pixel bar fills 84 pixels.
     */
    private static void drawStatBar(Graphics g, int x, int y, int width, int percent) {
        int height = FontMetrics.smallSpacing * 3 / 2;
        g.setColor(3163759);
        g.fillRect(x, y, width, height);
        g.setColor(10420184);
        g.fillRect(x + 1, y + 1, (width - 2) * percent / 100, height - 2);
    }

    /**
     * Draws a bordered panel with the corner image at the top left, then the same image at the
     * other three corners through the clipper, flipped horizontally, vertically and rotated 180.
     */
    public static void drawPanel(Graphics g, CornerClipper clipper, Image corner, int x, int y, int width, int height) {
        g.setColor(3381606);
        g.fillRect(x, y, width, height);
        g.setColor(16777130);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        if (corner != null) {
            int cornerWidth = corner.getWidth();
            int cornerHeight = corner.getHeight();
            g.drawImage(corner, x, y, 0);
            clipper.setRegion(0, 0, cornerWidth, cornerHeight);
            clipper.drawRegion(corner, x + width - cornerWidth, y, CornerClipper.FLIP_HORIZONTAL);
            clipper.drawRegion(corner, x, y + height - cornerHeight, CornerClipper.FLIP_VERTICAL);
            clipper.drawRegion(corner, x + width - cornerWidth, y + height - cornerHeight, CornerClipper.ROTATE_180);
        }
    }

    private static void drawUnderline(Graphics g, int x, int y, int length) {
        resetClip(g);
        g.setColor(6710988);
        g.drawLine(x, y, x + length, y);
        g.drawLine(x, y + 2, x + length, y + 2);
    }

    /**
     * Defaults run from 800 down to 100, all named "AAAAA".
     */
    private void resetHighScores() {
        for (int i = 0; i < this.highScores.length; ++i) {
            this.highScores[i] = this.defaultScores[i];
            this.highScoreNames[i] = "AAAAA";
        }
    }

    /**
     * Rank is 1-based and goes to the first score strictly beaten, so a tie ranks below. Against
     * the defaults, a score of 450 beats 400 at index 4 and gets rank 5.
     */
    private void findHighScoreRank() {
        this.newHighScore = false;
        this.highScoreRank = 0;
        for (int i = 0; i < this.highScores.length; ++i) {
            ++this.highScoreRank;
            if (this.pet.score > this.highScores[i]) {
                this.newHighScore = true;
                return;
            }
        }
    }

    /**
     * Shifts the entries below the rank down one, dropping the last, then inserts. With rank 5,
     * entries 6 to 4 move to 7 to 5 and index 4 takes the new score.
     */
    private void recordHighScore() {
        this.findHighScoreRank();
        if (this.newHighScore) {
            for (int i = this.highScores.length - 1; i > this.highScoreRank - 1; --i) {
                this.highScores[i] = this.highScores[i - 1];
                this.highScoreNames[i] = this.highScoreNames[i - 1];
            }
            this.highScores[this.highScoreRank - 1] = this.pet.score;
            this.highScoreNames[this.highScoreRank - 1] = this.pet.name;
        }
    }

    /**
     * Writes each score and name under numbered keys; errors are ignored.
     */
    private void saveHighScores() {
        SaveStore store = new SaveStore();
        try {
            store.open("highScore");
            for (int i = 0; i < this.highScores.length; ++i) {
                store.put("point" + i, "" + this.highScores[i]);
                store.put("name" + i, this.highScoreNames[i]);
            }
            store.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A missing first name means no saved table, so the defaults are used; a missing score reads
     * as 0.
     */
    private void loadHighScores() {
        SaveStore store = new SaveStore();
        try {
            store.open("highScore");
            if (SaveStore.getString("name0") == null) {
                this.resetHighScores();
            } else {
                for (int i = 0; i < this.highScores.length; ++i) {
                    this.highScores[i] = SaveStore.getInt("point" + i, 0);
                    this.highScoreNames[i] = SaveStore.getString("name" + i);
                }
            }
            store.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Three columns: the rank column is the header width plus 8, and name and score split the rest
     * equally. Rows step 1.5 small lines, and arrows appear when scrolling is possible in that
     * direction.
     */
    private void drawHighScores(Graphics g) {
        int top = 24 + FontMetrics.largeHeight / 2;
        int arrowWidth = frameWidth(scrollArrowImage);
        int arrowHeight = imageHeight(scrollArrowImage);
        this.drawScrollingBackground(g, true, true);
        PagedText title = new PagedText(lookupStrings(TextKeys.menuLabels)[4], 240, FontMetrics.largeHeight, 1, FontMetrics.font, true, fontLarge);
        title.setStyle((byte) 3, 0, 16777215, 0);
        title.draw(g, 0, top);
        int headerY = top + FontMetrics.largeHeight;
        int rankWidth = textWidth(strings[82], fontSmall, FontMetrics.font);
        PagedText rankHeader = new PagedText(strings[82], rankWidth + 8, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        rankHeader.setStyle((byte) 3, 0, 16777215, 0);
        rankHeader.draw(g, 0, headerY);
        PagedText nameHeader = new PagedText(strings[83], (240 - (rankWidth + 8)) / 2, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        nameHeader.setStyle((byte) 3, 0, 16777215, 0);
        nameHeader.draw(g, rankWidth + 8, headerY);
        PagedText scoreHeader = new PagedText(strings[84], (240 - (rankWidth + 8)) / 2, FontMetrics.smallHeight, 1, FontMetrics.font, true, fontSmall);
        scoreHeader.setStyle((byte) 3, 0, 16777215, 0);
        scoreHeader.draw(g, rankWidth + 8 + (240 - (rankWidth + 8)) / 2, headerY);
        int rowY = headerY + FontMetrics.smallHeight * 3 / 2;
        // Rows that fit = (223 - 1.5 large lines - 2.5 small lines) / 1.5 small lines.
        this.visibleScoreRows = (223 - FontMetrics.largeHeight * 3 / 2 - FontMetrics.smallHeight * 5 / 2) / (FontMetrics.smallHeight + FontMetrics.smallHeight / 2);
        for (int row = 0; row < this.visibleScoreRows; ++row) {
            if (row < this.highScores.length) {
                drawText(g, "" + (row + this.scoreScroll + 1) + ".", 0, rowY, 0, rankWidth + 8, 1, FontMetrics.font, (byte) 3, true, fontSmall);
                drawText(g, this.highScoreNames[row + this.scoreScroll], rankWidth + 8, rowY, 0, (240 - (rankWidth + 8)) / 2, 1,
                        FontMetrics.font, (byte) 3, true, fontSmall);
                drawText(g, formatNumber(this.highScores[row + this.scoreScroll]), rankWidth + 8 + (240 - (rankWidth + 8)) / 2, rowY, 0,
                        (240 - (rankWidth + 8)) / 2, 1, FontMetrics.font, (byte) 3, true, fontSmall);
                rowY += FontMetrics.smallHeight + FontMetrics.smallHeight / 2;
            }
        }
        if (this.scoreScroll > 0) {
            drawSpriteFrame(g, scrollArrowImage, 2, (240 - arrowWidth) / 2, 24);
        }
        if (this.visibleScoreRows + this.scoreScroll < this.highScores.length) {
            drawSpriteFrame(g, scrollArrowImage, 1, (240 - arrowWidth) / 2, 247 - arrowHeight - arrowHeight / 3);
        }
        drawSoftButtons(g, buttonImage, -1, 240 - halfWidth(buttonImage), 298 - buttonHeight(buttonImage) - 1);
    }

    /**
     * Back returns to the title, the only way in, in its interactive phase (previousState would
     * hold this screen after a pause); keys 1 and 2 scroll while rows remain above or below.
     */
    private void handleHighScoreInput() {
        if (KeyInput.isHeld(131072)) {
            this.state = 3;
            this.titlePhase = 1;
            return;
        } else if (KeyInput.isHeld(1)) {
            if (this.scoreScroll > 0) {
                --this.scoreScroll;
                return;
            }
        } else if (KeyInput.isHeld(2) && this.scoreScroll + this.visibleScoreRows < this.highScores.length) {
            ++this.scoreScroll;
        }
    }

    // Inserts thousands separators
    private static String formatNumber(int value) {
        // Trace for 1234567: length 7, first group 1, commas after digits 1 and 4, giving
        // "1,234,567". For 800 the only break falls at the end, so there is no comma. A minus sign
        // counts as a digit, so -1234 becomes "-1,234".
        String result = "";
        String digits = "" + value;
        int firstGroup = firstGroupLength(digits);
        for (int i = 0; i < digits.length(); ++i) {
            result = result + digits.substring(i, i + 1);
            if (i + 1 >= firstGroup && (i + 1 - firstGroup) % 3 == 0 && i + 1 < digits.length()) {
                result = result + ",";
            }
        }
        return result;
    }

    /**
     * Digits left over after full groups of three, or 3 when the length divides evenly.
     */
    private static int firstGroupLength(String digits) {
        int remainder = digits.length() % 3;
        if (remainder == 0) {
            return 3;
        }
        return remainder;
    }

    /**
     * Reads the more-games URL property and decides whether the title menu shows that entry; any
     * exception disables it.
     */
    private void loadAppProperties() {
        try {
            if (Panda.instance != null) {
                moreGamesUrl = Panda.instance.getAppProperty("URL_ECAP_GMG");
            }
            if (moreGamesUrl != null && !moreGamesUrl.equals("0") && !moreGamesUrl.equals("") && !moreGamesUrl.equals("null")) {
                this.moreGamesEnabled = true;
            } else {
                this.moreGamesEnabled = false;
            }
            highScoreUrl = Panda.instance.getAppProperty("URL_HS_ONLINE");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            this.moreGamesEnabled = false;
            return;
        }
    }

    /**
     * Tiles move one pixel right and down per frame. Because the grid starts two tiles before the
     * screen and has three spare tiles per axis, the shift below keeps the visible area covered.
     * With panel set, the bordered content band from y 24 to 247 is drawn on top.
     */
    private void drawScrollingBackground(Graphics g, boolean scroll, boolean panel) {
        fillScreen(g, 11130690);
        if (menuBackTile != null) {
            for (int row = 0; row < this.tileX.length; ++row) {
                for (int column = 0; column < this.tileX[row].length; ++column) {
                    g.drawImage(menuBackTile, this.tileX[row][column], this.tileY[row][column], 0);
                    if (scroll) {
                        if (this.tileCounter < 9) {
                            ++this.tileCounter;
                        } else {
                            this.tileCounter = 0;
                        }
                        ++this.tileX[row][column];
                        ++this.tileY[row][column];
                    }
                }
            }
            // Once the grid has drifted a full tile, shift it back by one row and column
            if (scroll && this.tileX[this.tileX.length - 1][this.tileX[this.tileX.length - 1].length - 1] >= 240
                    && this.tileY[this.tileY.length - 1][this.tileY[this.tileY.length - 1].length - 1] >= 298) {
                for (int row = 0; row < this.tileX.length; ++row) {
                    for (int column = this.tileX[row].length - 1; column > 0; --column) {
                        this.tileX[row][column] = this.tileX[row][column - 1];
                    }
                }
                for (int row = 0; row < this.tileX.length; ++row) {
                    this.tileX[row][0] = this.tileX[row][1] - this.tileWidth;
                }
                for (int row = this.tileY.length - 1; row > 0; --row) {
                    for (int column = 0; column < this.tileY[row].length; ++column) {
                        this.tileY[row][column] = this.tileY[row - 1][column];
                    }
                }
                for (int column = 0; column < this.tileY[0].length; ++column) {
                    this.tileY[0][column] = this.tileY[1][column] - this.tileHeight;
                }
            }
        }
        if (panel) {
            g.setColor(2106178);
            g.fillRect(0, 18, 240, 235);
            g.setColor(16777130);
            g.fillRect(0, 21, 240, 229);
            g.setColor(2106178);
            g.fillRect(0, 22, 240, 227);
            g.setColor(16777130);
            g.fillRect(0, 24, 240, 223);
            drawOrnaments(g, 240 - ornamentWidth, 247 - ornamentHeight, 0, 247 - ornamentHeight);
        }
    }

    private static void drawPanelFrame(Graphics g, CornerClipper clipper, Image corner) {
        // Full-screen frame: nested fills leave bands of 1, 1, 2, 1 and 2 pixels, the corner image
        // goes at all four corners, and the ornaments sit inside the border.
        fillScreen(g, 16777215);
        g.setColor(0);
        g.fillRect(1, 1, 238, 296);
        g.setColor(3394644);
        g.fillRect(2, 2, 236, 294);
        g.setColor(0);
        g.fillRect(4, 4, 232, 290);
        g.setColor(16777130);
        g.fillRect(5, 5, 230, 288);
        g.setColor(11193446);
        g.fillRect(7, 7, 226, 284);
        if (corner != null) {
            int cornerWidth = corner.getWidth();
            int cornerHeight = corner.getHeight();
            g.drawImage(corner, 0, 0, 0);
            clipper.setRegion(0, 0, cornerWidth, cornerHeight);
            clipper.drawRegion(corner, 240 - cornerWidth, 0, CornerClipper.FLIP_HORIZONTAL);
            clipper.drawRegion(corner, 0, 298 - cornerHeight, CornerClipper.FLIP_VERTICAL);
            clipper.drawRegion(corner, 240 - cornerWidth, 298 - cornerHeight, CornerClipper.ROTATE_180);
        }
        drawOrnaments(g, 240 - ornamentWidth - 7, 291 - ornamentHeight, 7, 7);
    }

    /**
     * Builds the menu player only when none exists, with a single track whose loop flag is true.
     */
    private void initMenuMusic() {
        if (this.music == null) {
            musicFiles = new String[]{"/res/sound/menu.mid"};
            musicParams = new int[][]{{0, 0, 0}};
            musicLoops = new boolean[]{true};
            this.music = new MusicPlayer(musicFiles, musicParams, musicLoops, true);
        }
    }

    private void closeMusic() {
        if (this.music != null) {
            this.music.close();
        }
        this.music = null;
    }

    /**
     * Track 0 is the stage's theme and track 1 a non-looping tip sound. A new player is always
     * created, and the callers in runLoadTask run closeMusic before reaching here.
     */
    private void initGameMusic() {
        musicFiles = new String[]{"/res/sound/panda" + this.pet.stage + ".mid", "/res/sound/tip.mid"};
        musicParams = new int[][]{{0, 0, 0}, {1, 0, 0}};
        musicLoops = new boolean[]{true, false};
        this.music = new MusicPlayer(musicFiles, musicParams, musicLoops, true);
    }

    /**
     * Unlike closeMusic, it collects only when a player was actually closed.
     */
    private void releaseMusic() {
        if (this.music != null) {
            this.music.close();
            this.music = null;
            collectGarbage();
        }
    }

    private void playMusic() {
        if (this.music != null && this.soundOn) {
            this.music.play(0, -1);
        }
    }

    private void stopMusic() {
        if (this.music != null) {
            this.music.stop();
        }
    }

    /**
     * Called by the platform when the canvas is hidden: the screen moves to the paused state and
     * music pauses. showNotify resumes nothing, so play continues only after the key handled in
     * updateInput.
     */
    public final void hideNotify() {
        if (this.state != 9 && this.state != 17) {
            this.previousState = this.state;
            this.state = 17;
            if (this.music != null) {
                this.music.pause();
            }
        }
    }

    public final void showNotify() {
    }

    /**
     * Text longer than one page is drawn from the top, under the up arrow; text that fits is
     * centered in the 99-pixel box. Arrows show when more pages exist.
     */
    private void drawMessage(Graphics g) {
        int arrowHeight = imageHeight(arrowImage);
        int arrowWidth = frameWidth(arrowImage);
        drawFramedBox(g, 40, 99, 160, 99, true);
        if (this.messageText.lines.length > this.messageLines) {
            this.messageText.draw(g, 52, 103 + arrowHeight);
        } else {
            this.messageText.draw(g, 52, 99 + (99 - textBlockHeight(this.messageText, FontMetrics.smallHeight)) / 2);
        }
        if (this.messageText.page > 0) {
            drawSpriteFrame(g, arrowImage, 2, 40 + (160 - arrowWidth) / 2, 99 + arrowHeight / 2);
        }
        if (this.messageText.page < this.messageText.pageCount - 1) {
            drawSpriteFrame(g, arrowImage, 1, 40 + (160 - arrowWidth) / 2, 198 - arrowHeight * 3 / 2);
        }
    }

    /**
     * Opens the message box with lines per page = (91 - 2 arrow heights) / small line height,
     * which is 5 for 10-pixel arrows and a 12-pixel font.
     */
    private void showMessage(String text) {
        this.homeMode = 7;
        this.messageLines = (91 - imageHeight(arrowImage) * 2) / FontMetrics.smallHeight;
        this.messageText = null;
        this.messageText = new PagedText(text, 136, FontMetrics.smallHeight, this.messageLines, FontMetrics.font, true, fontSmall);
        this.messageText.setStyle((byte) 3, 0, 16777215, 0);
    }

    /**
     * Same box as drawMessage, plus reward sprites spread over the 160-pixel width. Each sits in
     * the middle of an equal slot, so 4 sprites go at x 60, 100, 140 and 180, each raised by its
     * random offset.
     */
    private void drawAchievementPopup(Graphics g) {
        int arrowHeight = imageHeight(arrowImage);
        int arrowWidth = frameWidth(arrowImage);
        drawFramedBox(g, 40, 99, 160, 99, true);
        if (this.achievementPopupText.lines.length > this.achievementPopupLines) {
            this.achievementPopupText.draw(g, 52, 103 + arrowHeight);
        } else {
            this.achievementPopupText.draw(g, 52, 99 + (99 - textBlockHeight(this.achievementPopupText, FontMetrics.smallHeight)) / 2);
        }
        if (this.achievementPopupText.page > 0) {
            drawSpriteFrame(g, arrowImage, 2, 40 + (160 - arrowWidth) / 2, 99 + arrowHeight / 2);
        }
        if (this.achievementPopupText.page < this.achievementPopupText.pageCount - 1) {
            drawSpriteFrame(g, arrowImage, 1, 40 + (160 - arrowWidth) / 2, 198 - arrowHeight * 3 / 2);
        }
        if (this.pet.rewardSprites != null) {
            for (int i = 0; i < this.pet.rewardSprites.length; ++i) {
                this.pet.rewardSprites[i].playFrame(g, 40 + i * (160 / this.pet.rewardSprites.length) + 160 / this.pet.rewardSprites.length / 2,
                        99 - this.rewardOffsets[i]);
            }
        }
    }

    /**
     * Builds the popup text (a header, a blank line, then the name and points of
     * unlockedAchievement) and gives each reward sprite a random lift from 0 to the text area
     * height minus 1.
     */
    public final void showAchievementPopup() {
        this.achievementPopupPending = false;
        int area = 91 - imageHeight(arrowImage) * 2;
        this.achievementPopupLines = area / FontMetrics.smallHeight;
        String[] lines = {strings[184], "", strings[180] + ": " + this.achievementNames[this.unlockedAchievement],
                strings[183] + ": " + Achievements.points[this.unlockedAchievement]};
        this.achievementPopupText = null;
        this.achievementPopupText = new PagedText(lines, 136, FontMetrics.smallHeight, this.achievementPopupLines, FontMetrics.font, true, fontSmall);
        this.achievementPopupText.setStyle((byte) 3, 0, 16777215, 0);
        this.homeMode = 8;
        if (this.pet.rewardSprites != null) {
            this.rewardOffsets = new int[this.pet.rewardSprites.length];
            for (int i = 0; i < this.rewardOffsets.length; ++i) {
                this.rewardOffsets[i] = Math.abs(random.nextInt() % area);
            }
        }
    }

    /**
     * Resets the list, counts unlocked achievements and sets a row height that fills the list area
     * exactly. With a 16-pixel large line the area is 298 - 44 - 74 = 180, which fits 180 / 24 = 7
     * rows of 25 pixels.
     */
    private void initAchievementList() {
        this.achievementScroll = 0;
        this.achievementCursor = 0;
        this.unlockedCount = 0;
        marqueeOffset = 0;
        for (int i = 0; i < Achievements.unlocked.length; ++i) {
            if (Achievements.unlocked[i]) {
                ++this.unlockedCount;
            }
        }
        int rows = (298 - (24 + FontMetrics.largeHeight + 4) - 74) / (FontMetrics.largeHeight * 3 / 2);
        this.achievementRowHeight = (298 - (24 + FontMetrics.largeHeight + 4) - 74) / rows;
    }

    /**
     * View 0 draws the scrolling list with a scroll bar, icons on unlocked rows, points, a smooth
     * scroll toward the cursor and totals at the bottom. View 1 draws the detail page of the
     * selected achievement.
     */
    private void drawAchievements(Graphics g) {
        int lineHeight = FontMetrics.largeSpacing;
        fillScreen(g, 0);
        g.setColor(3394644);
        g.fillRect(1, 1, 238, 296);
        g.setColor(0);
        g.fillRect(3, 3, 234, 292);
        g.setColor(16777215);
        g.fillRect(4, 4, 232, 290);
        g.setColor(11193446);
        g.fillRect(6, 6, 228, 286);
        switch (this.achievementView) {
            case 0: {
                fontLarge.setClip(true, 0, 0, 240, 298);
                PagedText title = new PagedText(lookupStrings(TextKeys.menuLabels)[2], 216, lineHeight, 1, FontMetrics.font, true, fontLarge);
                title.setStyle((byte) 3, 0, 16777215, 0);
                title.draw(g, 12, 20);
                int listTop = 24 + FontMetrics.largeHeight;
                g.setColor(16772308);
                g.drawLine(12, listTop - 4, 228, listTop - 4);
                listTop += 2;
                g.fillRect(12, listTop - 4, 216, 2);
                listTop += 3;
                g.drawLine(12, listTop - 4, 228, listTop - 4);
                listTop += 2;
                int listHeight = 298 - listTop - 74;
                g.setColor(3381606);
                g.fillRect(224, listTop, 4, listHeight);
                g.setColor(3370671);
                // The scroll bar thumb sits at listHeight * cursor / the number of achievements.
                g.fillRect(223, listTop + listHeight * this.achievementCursor / Achievements.unlocked.length, 6, 18);
                g.setColor(7602094);
                g.fillRect(224, listTop + 1 + listHeight * this.achievementCursor / Achievements.unlocked.length, 4, 10);
                g.setColor(4578751);
                g.fillRect(224, listTop + 1 + listHeight * this.achievementCursor / Achievements.unlocked.length + 10, 4, 5);
                int rowY = listTop;
                g.setClip(12, listTop, 216, 298 - listTop - 74);
                BitmapFont rowFont = null;
                for (int index = 0; index < Achievements.unlocked.length; ++index) {
                    // Only rows overlapping the visible window, with one line of margin, are
                    // drawn.
                    if (rowY - this.achievementScroll > listTop - FontMetrics.largeHeight && rowY - this.achievementScroll < 224 + FontMetrics.largeHeight) {
                        if (index == this.achievementCursor) {
                            g.setColor(3381606);
                            g.fillRect(12, rowY - this.achievementScroll + 2, 208, this.achievementRowHeight - 4);
                            rowFont = fontHighlight;
                        } else {
                            rowFont = fontLarge;
                        }
                        if (Achievements.unlocked[index] && this.achievementIcon != null) {
                            g.drawImage(this.achievementIcon, 156, rowY - this.achievementScroll + (this.achievementRowHeight - this.achievementIcon.getHeight()) / 2, 0);
                        }
                        String name = this.achievementNames[index];
                        int nameWidth = textWidth(name, rowFont, FontMetrics.font);
                        rowFont.setClip(true, 12, listTop, 144, 298 - listTop - 74);
                        // Names that fit are drawn whole, and the selected long name scrolls as a
                        // marquee. Other long names are cut at their first space and end with ". .
                        // .".
                        if (nameWidth < 144) {
                            PagedText nameText = new PagedText(name, 144, lineHeight, 1, FontMetrics.font, true, rowFont);
                            nameText.setStyle((byte) 0, 0, 16777215, 0);
                            nameText.draw(g, 12, rowY - this.achievementScroll + (this.achievementRowHeight - lineHeight) / 2);
                        } else if (index == this.achievementCursor) {
                            drawMarquee(g, name, rowFont, 12, rowY - this.achievementScroll + (this.achievementRowHeight - lineHeight) / 2, 144,
                                    FontMetrics.largeHeight);
                        } else {
                            PagedText nameText = new PagedText(name.substring(0, name.indexOf(" ")) + ". . .", 144, lineHeight, 1,
                                    FontMetrics.font, true, rowFont);
                            nameText.setStyle((byte) 0, 0, 16777215, 0);
                            nameText.draw(g, 12, rowY - this.achievementScroll + (this.achievementRowHeight - lineHeight) / 2);
                        }
                        rowFont.setClip(true, 156, listTop, 72, 298 - listTop - 74);
                        PagedText pointsText = new PagedText(Achievements.points[index] + "", 56, lineHeight, 1, FontMetrics.font, true, rowFont);
                        pointsText.setStyle((byte) 1, 0, 16777215, 0);
                        pointsText.draw(g, 156, rowY - this.achievementScroll + (this.achievementRowHeight - textBlockHeight(pointsText, lineHeight)) / 2);
                        g.setColor(6710988);
                        g.drawLine(12, rowY - this.achievementScroll + this.achievementRowHeight - 1, 220,
                                rowY - this.achievementScroll + this.achievementRowHeight - 1);
                    }
                    rowY += this.achievementRowHeight;
                }
                rowFont.setClip(true, 0, 0, 240, 298);
                // Smoothly scrolls the list so the cursor stays near the middle
                if (this.achievementScrolling) {
                    // half is the visible row count divided by 2 and rounded up; the list aims to
                    // put the cursor half - 1 rows below the top.
                    int half = (298 - (12 + FontMetrics.largeHeight + 4) - 74) / this.achievementRowHeight / 2;
                    if ((298 - (12 + FontMetrics.largeHeight + 4) - 74) / this.achievementRowHeight % 2 != 0) {
                        ++half;
                    }
                    switch (this.achievementScrollDirection) {
                        case 0:
                            // Scrolls 2 pixels per frame toward (cursor - (half - 1)) * row height
                            // without passing it, and never beyond the point where the last of the
                            // rows reaches the bottom. When no move is possible, scrolling
                            // stops and input resumes.
                            if (this.achievementScroll < (this.achievementCursor - (half - 1)) * this.achievementRowHeight
                                    && this.achievementScroll < (Achievements.unlocked.length - (298 - (12 + FontMetrics.largeHeight + 4) - 74) / this.achievementRowHeight)
                                            * this.achievementRowHeight) {
                                this.achievementScroll += 2;
                                if (this.achievementScroll > (this.achievementCursor - (half - 1)) * this.achievementRowHeight) {
                                    this.achievementScroll = (this.achievementCursor - (half - 1)) * this.achievementRowHeight;
                                }
                                break;
                            }
                            this.achievementScrolling = false;
                            break;
                        case 1:
                            if (this.achievementScroll > (this.achievementCursor - (half - 1)) * this.achievementRowHeight && this.achievementScroll > 0) {
                                this.achievementScroll -= 2;
                                if (this.achievementScroll < (this.achievementCursor - (half - 1)) * this.achievementRowHeight) {
                                    this.achievementScroll = (this.achievementCursor - (half - 1)) * this.achievementRowHeight;
                                }
                                break;
                            }
                            this.achievementScrolling = false;
                            break;
                        default:
                            break;
                    }
                }
                drawSoftButtons(g, buttonImage, 0, 240 - halfWidth(buttonImage), 298 - buttonHeight(buttonImage) - 1);
                resetClip(g);
                PagedText unlockedLabel = new PagedText(strings[180], 108, FontMetrics.smallHeight, 10, FontMetrics.font, true, fontSmall);
                unlockedLabel.setStyle((byte) 0, 0, 16777215, 0);
                unlockedLabel.draw(g, 12, 224 + FontMetrics.smallHeight);
                int labelHeight = textBlockHeight(unlockedLabel, FontMetrics.smallHeight);
                PagedText unlockedValue = new PagedText(this.unlockedCount + "/" + Achievements.unlocked.length, 108, FontMetrics.smallHeight, 10,
                        FontMetrics.font, true, fontSmall);
                unlockedValue.setStyle((byte) 1, 0, 16777215, 0);
                unlockedValue.draw(g, 120, 224 + FontMetrics.smallHeight);
                PagedText pointsLabel = new PagedText(strings[183], 108, FontMetrics.smallHeight, 10, FontMetrics.font, true, fontSmall);
                pointsLabel.setStyle((byte) 0, 0, 16777215, 0);
                pointsLabel.draw(g, 12, 224 + FontMetrics.smallHeight + labelHeight + FontMetrics.smallHeight);
                // Totals are shown against a fixed 5000 points.
                PagedText pointsValue = new PagedText(achievements.totalPoints + "/" + 5000, 108, FontMetrics.smallHeight, 10,
                        FontMetrics.font, true, fontSmall);
                pointsValue.setStyle((byte) 1, 0, 16777215, 0);
                pointsValue.draw(g, 120, 224 + FontMetrics.smallHeight + labelHeight + FontMetrics.smallHeight);
                return;
            }
            case 1: {
                fontLarge.setClip(true, 0, 0, 240, 298);
                fontSmall.setClip(true, 0, 0, 240, 298);
                PagedText title = new PagedText(strings[185], 216, lineHeight, 1, FontMetrics.font, true, fontLarge);
                title.setStyle((byte) 3, 0, 16777215, 0);
                title.draw(g, 12, 12);
                int lineY = 12 + FontMetrics.largeHeight;
                g.setColor(16772308);
                g.drawLine(12, lineY, 228, lineY);
                lineY += 2;
                g.fillRect(12, lineY, 216, 2);
                lineY += 3;
                g.drawLine(12, lineY, 228, lineY);
                int nameY = lineY + FontMetrics.largeHeight / 2;
                PagedText nameText = new PagedText(this.achievementNames[this.achievementCursor], 216, FontMetrics.largeHeight, 10, FontMetrics.font, true, fontLarge);
                nameText.setStyle((byte) 3, 0, 16777215, 0);
                nameText.draw(g, 12, nameY);
                int dividerY = nameY + textBlockHeight(nameText, FontMetrics.largeHeight);
                g.setColor(6710988);
                for (int x = 12; x < 228; x += 4) {
                    g.drawLine(x, dividerY, x + 2, dividerY);
                }
                int descriptionY = dividerY + FontMetrics.smallHeight;
                PagedText descriptionText = new PagedText(this.achievementDescriptions[this.achievementCursor], 216, FontMetrics.smallHeight, 10,
                        FontMetrics.font, true, fontSmall);
                descriptionText.setStyle((byte) 3, 0, 16777215, 0);
                descriptionText.draw(g, 12, descriptionY);
                int bottomY = descriptionY + textBlockHeight(descriptionText, FontMetrics.smallHeight);
                for (int x = 12; x < 228; x += 4) {
                    g.drawLine(x, bottomY, x + 2, bottomY);
                }
                g.setColor(16777130);
                g.fillRect(12, bottomY + 2, 216, 298 - bottomY - 12);
                String[] status;
                // Unlocked and locked entries differ only in the second status line.
                if (!Achievements.unlocked[this.achievementCursor]) {
                    status = new String[]{Achievements.points[this.achievementCursor] + " " + strings[183], strings[181]};
                } else {
                    status = new String[]{Achievements.points[this.achievementCursor] + " " + strings[183], strings[180]};
                }
                PagedText statusText = new PagedText(status, 216, FontMetrics.largeHeight, 10, FontMetrics.font, true, fontLarge);
                statusText.setStyle((byte) 3, 0, 16777215, 0);
                int statusY = bottomY + (298 - bottomY - textBlockHeight(statusText, FontMetrics.largeHeight)) / 2;
                statusText.draw(g, 12, statusY);
                if (this.achievementIcon != null) {
                    g.drawImage(this.achievementIcon, (240 - this.achievementIcon.getWidth()) / 2, statusY - this.achievementIcon.getHeight() * 4 / 3, 0);
                }
                drawSoftButtons(g, buttonImage, -1, 240 - halfWidth(buttonImage), 298 - buttonHeight(buttonImage) - 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ignored while the list is sliding. Keys 2 and 1 move the cursor between 0 and 10 and start a
     * slide, and confirm opens the detail view. Back leaves for the title and resets the clip on
     * fontLarge and fontHighlight.
     */
    private void handleAchievementInput() {
        if (!this.achievementScrolling) {
            if (this.achievementView == 0) {
                if (KeyInput.isHeld(2)) {
                    if (this.achievementCursor < Achievements.unlocked.length - 1) {
                        ++this.achievementCursor;
                        this.achievementScrolling = true;
                        this.achievementScrollDirection = 0;
                        marqueeOffset = 0;
                        return;
                    }
                } else if (KeyInput.isHeld(1)) {
                    if (this.achievementCursor > 0) {
                        --this.achievementCursor;
                        this.achievementScrolling = true;
                        this.achievementScrollDirection = 1;
                        marqueeOffset = 0;
                        return;
                    }
                } else {
                    if (KeyInput.isHeld(1048576) || KeyInput.isHeld(65536)) {
                        this.achievementView = 1;
                        marqueeOffset = 0;
                        return;
                    }
                    if (KeyInput.isHeld(131072)) {
                        this.changeState((byte) 3);
                        fontLarge.setClip(true, 0, 0, 240, 298);
                        fontHighlight.setClip(true, 0, 0, 240, 298);
                        return;
                    }
                }
            } else if (this.achievementView == 1 && KeyInput.isHeld(131072)) {
                this.achievementView = 0;
            }
        }
    }

    // Scrolls text that is too wide through a clipped window
    private static void drawMarquee(Graphics g, String text, BitmapFont font, int x, int y, int width, int height) {
        if (font != null) {
            // The clip leaves one "W" width free on each side of the window.
            font.setClip(true, x + font.charsWidth("W".toCharArray()), y, width - font.charsWidth("W".toCharArray()) * 2, height);
            font.drawString(g, text, x - marqueeOffset, y, 20);
        }
        // The offset grows one pixel per frame until the whole text has passed, then restarts at
        // minus the width, so the text enters again from the right.
        if (marqueeOffset < textWidth(text, font, FontMetrics.font)) {
            ++marqueeOffset;
            return;
        }
        marqueeOffset = -width;
    }

    /**
     * A negative x hides that ornament.
     */
    private static void drawOrnaments(Graphics g, int rightX, int rightY, int leftX, int leftY) {
        if (rightOrnament != null && rightX >= 0) {
            rightOrnament.playFrame(g, rightX, rightY);
        }
        if (leftOrnament != null && leftX >= 0) {
            leftOrnament.playFrame(g, leftX, leftY);
        }
    }

    /**
     * Draws a bordered box with the corner image at its four corners through the static
     * cornerMask, so it must run after paint has set that mask.
     */
    private static void drawHighlight(Graphics g, int x, int y, int width, int height) {
        g.setColor(3381606);
        g.fillRect(x, y, width, height);
        g.setColor(16777045);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        if (highlightCornerImage != null) {
            int cornerWidth = highlightCornerImage.getWidth();
            int cornerHeight = highlightCornerImage.getHeight();
            g.drawImage(highlightCornerImage, x, y, 0);
            cornerMask.setRegion(0, 0, cornerWidth, cornerHeight);
            cornerMask.drawRegion(highlightCornerImage, x + width - cornerWidth, y, CornerClipper.FLIP_HORIZONTAL);
            cornerMask.drawRegion(highlightCornerImage, x, y + height - cornerHeight, CornerClipper.FLIP_VERTICAL);
            cornerMask.drawRegion(highlightCornerImage, x + width - cornerWidth, y + height - cornerHeight, CornerClipper.ROTATE_180);
        }
    }
}
