/*
 * Runs every screen of the game on one full-screen canvas. A thread started elsewhere loops in
 * run, asking for a repaint every 20 ms (150 ms on screen 9); each paint reads input, lets
 * handleInput act on the current screenState, then draws that screen. Screens change through
 * requestState, which either fades out first or switches at once through resetScreenState.
 * setNextState sends the game to the loading screen 2, where drawLoadingBar starts a worker thread
 * that runs updateGame for nextState; handleMenuAction then picks the screen that follows. Fonts,
 * shared images, the fade, the info-button blink and the marquee offset are static so the static
 * drawing helpers can reach them, and saved data lives in the Storage records "world", "ownPet"
 * and "highScore".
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

public final class PandaCanvas extends Canvas implements Runnable {
	/**
	 * The bitmap fonts are static and the constructor loads them only when both are still null, so
	 * every canvas shares one pair; FontSizes takes its line heights from them.
	 */
	public static BitmapFont smallFont;
	public static BitmapFont largeFont;
	/**
	 * Font for the highlighted row in the menu and the achievement list; loadMenuImages points it
	 * at largeFont and releaseGameScreen sets it to null.
	 */
	public static BitmapFont selectedFont;
	public Pet pet;
	/**
	 * Rebuilt from the current Graphics at the start of every paint, so drawBox and the frame
	 * helpers that use it belong inside a paint.
	 */
	public static Mask maskDrawer;
	public static Random random = new Random();
	/**
	 * The mini-game that updateGame builds for job 3, chosen by sceneType (0 CleanScreen, 1
	 * FlyPandaScreen, 2 HookGame); clearScene releases it and sets it back to null.
	 */
	public BaseScreen activeScene;
	public int sceneType;
	/**
	 * Top row of four action icons, indexed by selectedHunger; the size of its first icon sets the
	 * grid that drawFoodRows lines the sub-lists up with.
	 */
	public Image[] hungerIcons;
	/**
	 * Sub-list for menuLevel 1; loadGameImages loads every slot but the last from files and puts
	 * blankIcon in the last, and choosing that last entry only closes the list.
	 */
	public Image[] gameButtonIcons;
	/**
	 * Food sub-list for menuLevel 2: four entries with blankIcon last.
	 */
	public Image[] foodIcons;
	/**
	 * Toy sub-list for menuLevel 3: five entries with blankIcon last.
	 */
	public Image[] toyIcons;
	/**
	 * Icons for the row drawn at menuLevel 4, indexed by cleanSelected.
	 */
	public Image[] cleanIcons;
	public Image[] unusedIcons;
	public Image blankIcon;
	public Image selectorImage;
	public Image subSelectorImage;
	/**
	 * Index into hungerIcons; the left and right keys wrap it at both ends in handleFoodInput.
	 */
	public int selectedHunger;
	/**
	 * For each sub-list, the Top field is the cursor row among at most three visible rows and the
	 * Offset field is how far the list has scrolled, so the chosen entry is top plus offset; for
	 * example foodTop 2 and foodOffset 1 select foodIcons[3].
	 */
	public int foodTop;
	public int foodOffset;
	public int toyTop;
	public int toyOffset;
	public int itemTop;
	public int itemOffset;
	public int cleanSelected;
	/**
	 * Only mode 0 draws the sub-lists and takes list input; it is set back to 0 when the pet
	 * screen is entered and when a top-row entry is chosen.
	 */
	public byte listMode;
	public Animation background;
	/**
	 * The animation drawBackground actually draws; it is copied from background unless
	 * session.customBackground is set.
	 */
	public Animation activeBackground;
	/**
	 * Current screen: 0 pet, 1 mini-game, 2 loading, 3 main menu, 4 pause options, 5 splash, 8
	 * name entry, 10 and 11 scrolling text pages, 13 confirmation panel, 14 high scores, 15 sound
	 * prompt, 16 title, 17 resume frame after hideNotify, 18 achievements. paint and handleInput
	 * both switch on it.
	 */
	public byte screenState;
	/**
	 * Screen that was left; screen 17 returns to it, which is why hideNotify does not overwrite it
	 * while already on 17.
	 */
	public byte lastState;
	/**
	 * Target stored by requestState and applied by resetScreenState, which may run only after a
	 * fade has finished.
	 */
	public byte requestedState;
	/**
	 * Job for the loading screen: updateGame loads or saves for it on the worker thread, then
	 * handleMenuAction picks the next screen from it.
	 */
	public byte nextState;
	/**
	 * On the pet screen, 1 means playing and 2 means fading out toward the loading screen.
	 */
	public byte gameMode;
	/**
	 * Panel on the pet screen: 0 none, 3 game over, 4 status, 5 tutorial text, 7 message, 8 stats.
	 */
	public byte gameSubState;
	/**
	 * Phase of the menu and title screens: 0 fading, 1 taking input, 2 fading out toward loading.
	 */
	public byte subState;
	/**
	 * Phase of the mini-game screen: 1 running, 2 fading out after the scene finished or loading
	 * was requested.
	 */
	public byte overlayState;
	/**
	 * Set by the worker thread once updateGame returns; the loading bar cannot reach 100 before it
	 * is true.
	 */
	public boolean resourcesLoaded;
	public static Image arrowIconImage;
	public Session session;
	public Image coverImage;
	public Image titleImage;
	/**
	 * Highlighted row among the visible menu rows; the entry it stands for is held in menuCursor.
	 */
	public int menuIndex;
	/**
	 * Direction flag shared by the menu arrows (0 to 4 px) and drawArrowBob (0 to 5 px).
	 */
	public boolean bobUp;
	/**
	 * First visible menu position, counting only entries that are shown.
	 */
	public int menuTopIndex;
	/**
	 * Number of menu rows that fit, computed when leaving the title screen.
	 */
	public int visibleRows;
	public int menuAreaHeight;
	/**
	 * Index into the full MENU string list, stepping over hidden entries; the confirm switch in
	 * handleMenuInput acts on it.
	 */
	public int menuCursor;
	/**
	 * Mirrors the "own" value of the "ownPet" record; it decides whether the continue entry is
	 * shown and whether starting a new game asks for confirmation.
	 */
	public boolean hasSavedGame;
	public int startFlag;
	public String petName;
	public static Image buttonImage;
	/**
	 * Five-character name being edited; it starts as five copies of the alphabet's first letter.
	 */
	public StringBuffer nameBuffer;
	public int nameCursor;
	/**
	 * Position in the 37-character name alphabet of the character under nameCursor.
	 */
	public int letterIndex;
	public int currentChar;
	/**
	 * Five spaces; a name equal to it cannot be confirmed, and the full button bar stays hidden.
	 */
	public String emptyName;
	public Image[] extraIcons;
	/**
	 * Cursor in the pause options list.
	 */
	public int classSelection;
	public int arrowBob;
	/**
	 * Ten drifting card sprites drawn over the pet screen background and respawned by updateCards.
	 */
	public Drifter[] particles;
	public Image[] cardIcons;
	public int particleTick;
	/**
	 * Splash images with one display length per image in splashFrameCounts; splashIndex and
	 * splashFrameTick step through them.
	 */
	private Image[] splashImages;
	private int[] splashFrameCounts;
	private byte splashIndex;
	private byte splashFrameTick;
	/**
	 * Scrolling page for screen 10, built on first draw and kept, so reopening it only resets its
	 * page and scroll offset.
	 */
	public TextBlock listTextA;
	/**
	 * About page for screen 11, built once with the MIDlet-Version property put in entry 9.
	 */
	public TextBlock versionText;
	/**
	 * Which confirmation screen 13 shows; drawInfo takes the text and backdrop from it and
	 * handleInfoInput takes the action.
	 */
	public byte infoType;
	/**
	 * Where the pause options were opened from (0 pet screen, 1 mini-game); resume returns there.
	 */
	public byte optionsParam;
	/**
	 * Sound setting, checked before a track is started or resumed.
	 */
	public boolean soundOn;
	public Image headImage;
	public static Image panelImage;
	public Image extraImage;
	public Image[] menuImages;
	/**
	 * First high-score rank shown, kept so that scoreScroll plus visibleScores never exceeds 8.
	 */
	public byte scoreScroll;
	/**
	 * Eight scores in descending order, with highScoreNames in the same order; stored under
	 * "point" plus index and "name" plus index.
	 */
	public int[] highScores;
	public String[] highScoreNames;
	public int visibleScores;
	/**
	 * Per-rank defaults used when no high-score record exists yet.
	 */
	public final int[] defaultScores = new int[]{800, 700, 600, 500, 400, 300, 200, 100};
	/**
	 * All text from the language file; screens index it directly or through the StringIds arrays
	 * via lookupStrings.
	 */
	public static String[] strings;
	public static String moreGamesUrl = null;
	public static String onlineScoreUrl = null;
	/**
	 * True only when the more-games property holds a value other than null, "0", "" or "null";
	 * otherwise menu entry 5 is hidden.
	 */
	public boolean moreGamesEnabled;
	public static Progress progress;
	/**
	 * Full-screen tinted image made by createOverlay when a mini-game starts and drawn by
	 * drawBackdrop; cleared together with the scene.
	 */
	public static Image overlayImage;
	/**
	 * Position of each background tile; the tiles move one pixel right and down per frame, and
	 * drawScrollingBackground pulls the grid back one tile whenever the last tile leaves the
	 * screen.
	 */
	public int[][] tileX;
	public int[][] tileY;
	public static Image menuBackImage;
	public int tileWidth;
	public int tileHeight;
	public int titleHeight;
	public Image selectionIcon;
	public static Image arrowImage;
	/**
	 * Bob of the menu's up and down arrows, 0 to 4 px.
	 */
	public int arrowOffset;
	public int tileFrame;
	public Animation tempAnim;
	/**
	 * Bob of the sub-list arrows, 0 to 3 px, with its direction in arrowToggle.
	 */
	public int scrollOffset;
	public boolean arrowToggle;
	public Animation overlayAnim;
	public int messageWidth;
	public int messageHeight;
	/**
	 * Player for the current track set: menu music outside a game, the level and tip tracks inside
	 * one; null after stopMusic or stopGameMusic.
	 */
	public SoundPlayer soundPlayer;
	/**
	 * Track tables handed to SoundPlayer; updateGame rewrites entry 0 when the pet's level
	 * changes.
	 */
	public static String[] midiFiles;
	public static int[][] midiLoopParams;
	public static boolean[] midiAutoPlay;
	public Animation menuAnim;
	/**
	 * Set by handleMenuAction so that paint releases the menu animation in the same frame.
	 */
	public boolean pendingLeave;
	/**
	 * Tells drawLoadingBar to start exactly one worker thread for the current job.
	 */
	public boolean startPending;
	public TextBlock helpText;
	public TextBlock messageText;
	/**
	 * Lines per page of the message box: the panel height less two arrow heights.
	 */
	public int messageLines;
	public TextBlock statsText;
	/**
	 * Index into mainLabels and Progress.rewardPoints for the stats box.
	 */
	public int difficulty;
	public int statsLines;
	/**
	 * When true, the next entry to the pet screen opens the stats box.
	 */
	public boolean pendingStats;
	/**
	 * Random vertical offset of each reward sprite in the stats box.
	 */
	public int[] statsOffsets;
	public int unlockedCount;
	/**
	 * Selected achievement, 0 to 10, one for each of the eleven entries of mainLabels.
	 */
	public int achSelected;
	/**
	 * Scroll of the achievement list in pixels, stepped 2 px per frame toward its target while
	 * scrolling is true.
	 */
	public int achScrollY;
	public int achRowHeight;
	/**
	 * 0 shows the achievement list, 1 the detail page of the selected entry.
	 */
	public byte achPage;
	public boolean scrolling;
	/**
	 * 0 scrolls the achievement list down, 1 up.
	 */
	public byte scrollDir;
	public Image achievementIcon;
	/**
	 * Marquee offset used by drawScrollingText; set to 0 whenever the selection changes so a new
	 * name starts at its left edge.
	 */
	public static int menuOffset;
	public static Image panelBackground;
	public static Image dialogImage;
	public static Animation leftOverlay;
	public static Animation rightOverlay;
	public static int offsetX;
	public static int offsetY;
	public static Image infoButtonImage;
	/**
	 * Counter 0 to 5 for the info-button blink in drawPanel; it is static, so every panel drawn in
	 * a frame advances it.
	 */
	public static int blinkTimer;
	public static boolean blinkOn;
	public static Animation statusAnim;
	/**
	 * Name-entry phase: 0 editing, 1 fading out toward loading.
	 */
	public byte actionState;
	/**
	 * Options phase: 0 taking input, 1 fading out toward loading.
	 */
	public byte listState;
	/**
	 * Set when the text page is opened from the options, so going back returns to the options and
	 * not to the menu.
	 */
	public boolean pendingMenu;
	/**
	 * Title prompt blink: counts up to 10 while shown and back down to 0 while hidden.
	 */
	public int blinkPhase;
	public boolean blinkVisible;
	public Animation tempOverlay;
	/**
	 * Loading bar percentage, 0 to 100.
	 */
	public int loadProgress;
	public Image smallPandaImage;
	/**
	 * Loop flag for run; the loop ends once it is false.
	 */
	public boolean running;
	/**
	 * Type 0 covers the screen with the fade and type 1 uncovers it; transitionProgress is the
	 * sweep of each arc in degrees, 0 to 90.
	 */
	public static byte transitionType;
	/**
	 * While false, handleInput ignores input everywhere except screen 17.
	 */
	public static boolean transitionDone;
	public static int transitionProgress;
	public boolean newHighScore;
	/**
	 * One-based rank found by findInsertPos; a new score goes into index insertPos - 1.
	 */
	public int insertPos;
	/**
	 * Achievement names and descriptions, eleven each, taken from fixed positions of the StringIds
	 * arrays.
	 */
	public String[] mainLabels;
	public String[] altLabels;

	/**
	 * Sets the defaults, then loads what the splash and menu need; any exception is printed and
	 * the constructor still returns, leaving the fields after the failing step unset.
	 */
	public PandaCanvas() {
		this.nameBuffer = new StringBuffer(new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1))
				.toString());
		this.emptyName = "     ";
		this.bobUp = true;
		this.soundOn = true;
		this.highScores = new int[8];
		this.highScoreNames = new String[8];
		try {
			this.setFullScreenMode(true);
			this.session = new Session();
			Input.init();
			// Strings go first, because mainLabels and every screen read them.
			loadStrings();
			readSystemProperties();
			// The static fonts are loaded only while neither exists, so a second canvas reuses the
			// first one's fonts and FontSizes values.
			if (smallFont == null && largeFont == null) {
				smallFont = new BitmapFont(new DataInputStream(this.getClass().getResourceAsStream("/res/fontS.ssf")), (int[][]) null);
				// A line's height is the glyph height plus the font's spacing.
				FontSizes.smallLineHeight = smallFont.height + smallFont.spacing;
				FontSizes.smallHeight = smallFont.height;
				largeFont = new BitmapFont(new DataInputStream(this.getClass().getResourceAsStream("/res/fontL.ssf")), (int[][]) null);
				FontSizes.largeLineHeight = largeFont.height + largeFont.spacing;
				FontSizes.largeHeight = largeFont.height;
			}
			// loadLogo sets screenState to 5, so the first paint shows the splash.
			loadLogo();
			arrowIconImage = Image.createImage("/res/arrow.png");
			buttonImage = Image.createImage("/res/button.png");
			infoButtonImage = Image.createImage("/res/infoButton.png");
			// Both names refer to one image, so the four-frame strip layout used by drawFrame
			// applies to either.
			arrowImage = arrowIconImage;
			// High scores are loaded, or reset to the defaults, before Progress is built.
			this.loadHighScores();
			progress = new Progress(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the language file and builds the eleven achievement labels from positions 0 to 5, 9,
	 * 10 and 15 to 17 of the id arrays; each element rebuilds the whole array through
	 * lookupStrings.
	 */
	private void loadStrings() {
		strings = (new LangLoader()).load("/res/txt.lang");
		this.mainLabels = new String[]
				{ lookupStrings(StringIds.ACHIEVEMENT_NAMES)[0], lookupStrings(StringIds.ACHIEVEMENT_NAMES)[1], lookupStrings(StringIds.ACHIEVEMENT_NAMES)[2], lookupStrings(StringIds.ACHIEVEMENT_NAMES)[3], lookupStrings(StringIds.ACHIEVEMENT_NAMES)[4], lookupStrings(StringIds.ACHIEVEMENT_NAMES)[5], lookupStrings(StringIds.ACHIEVEMENT_NAMES)[9], lookupStrings(StringIds.ACHIEVEMENT_NAMES)[10],
						lookupStrings(StringIds.ACHIEVEMENT_NAMES)[15], lookupStrings(StringIds.ACHIEVEMENT_NAMES)[16], lookupStrings(StringIds.ACHIEVEMENT_NAMES)[17] };
		this.altLabels = new String[]
				{ lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[0], lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[1], lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[2], lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[3], lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[4], lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[5], lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[9], lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[10],
						lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[15], lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[16], lookupStrings(StringIds.ACHIEVEMENT_DESCRIPTIONS)[17] };
	}

	/**
	 * Maps each string id to its text; an id past the end of strings throws.
	 */
	private static String[] lookupStrings(int[] indices) {
		String[] result = new String[indices.length];
		for (int i = 0; i < result.length; ++i) {
			result[i] = strings[indices[i]];
		}
		return result;
	}

	/**
	 * One splash image shown for 60 ticks; screen 5 is selected even if the image fails to load.
	 */
	private void loadLogo() {
		try {
			this.splashImages = new Image[] { Image.createImage("/res/logo.png") };
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.splashFrameCounts = new int[] { 60 };
		this.screenState = 5;
	}

	/**
	 * Fills the colour for the current splash, centres the image and counts splashFrameTick. With
	 * a limit of 60 the image stays for 61 frames (ticks 0 to 60) before splashIndex moves on.
	 * Once past the last image the array is dropped and setNextState(0) loads the menu.
	 */
	private void drawSplash(Graphics g) {
		this.checkSplashSkip();
		if (this.splashImages != null) {
			if (this.splashIndex >= this.splashImages.length) {
				this.splashImages = null;
				this.setNextState((byte) 0);
				return;
			}
			// The colour array has two entries indexed by splashIndex; with one image only index 0
			// is reached.
			g.setColor((new int[] { 6752007, 16646144 })[this.splashIndex]);
			g.fillRect(0, 0, 176, 220);
			int splashX = (176 - this.splashImages[this.splashIndex].getWidth()) / 2;
			int splashY = (220 - this.splashImages[this.splashIndex].getHeight()) / 2;
			g.drawImage(this.splashImages[this.splashIndex], splashX, splashY, 0);
			if (this.splashFrameTick >= this.splashFrameCounts[this.splashIndex]) {
				++this.splashIndex;
				this.splashFrameTick = 0;
			} else {
				++this.splashFrameTick;
			}
		}
	}

	/**
	 * Key 1048576 skips the current image; because this runs before the length check in
	 * drawSplash, the splash can end in the same frame.
	 */
	private void checkSplashSkip() {
		if (Input.isPressed(1048576)) {
			++this.splashIndex;
			this.splashFrameTick = 0;
		}
	}

	/**
	 * The line sits between the two halves of the button bar: its width is the screen width less
	 * the full button width, and its last line touches the bottom edge.
	 */
	private static void drawCopyright(Graphics g) {
		TextBlock copy;
		(copy = new TextBlock("(C) 2008 EXAMPLE STUDIO.", 176 - halfWidth(buttonImage) * 2, FontSizes.smallLineHeight, 10, FontSizes.font, true, smallFont))
				.setStyle((byte) 3, 0, 16777215, 0);
		copy.draw(g, halfWidth(buttonImage), 220 - textBlockWidth(copy, FontSizes.smallLineHeight));
	}

	/**
	 * Each frame rebuilds maskDrawer, reads input and runs handleInput before drawing, so a key
	 * press changes state in the frame it is seen. Any exception is printed and that frame is
	 * dropped, which keeps the run loop alive.
	 */
	public final void paint(Graphics graphics) {
		try {
			PandaCanvas.maskDrawer = Renderer.create(graphics);
			Input.update();
			this.handleInput();
			switch (this.screenState) {
				case 0:
					this.drawPlaying(graphics);
					return;
				case 1:
					this.drawActiveScene(graphics);
					this.drawArrowBob(graphics);
					return;
				case 2:
					// handleMenuAction waits until the worker has finished and the bar has reached
					// 100.
					if (this.resourcesLoaded && this.loadProgress == 100) {
						this.handleMenuAction();
					}

					this.drawLoadingBar(graphics);
					// pendingLeave was set by handleMenuAction in this same frame.
					if (this.pendingLeave) {
						this.leaveScreen();
						return;
					}
					break;
				case 3:
					switch (this.subState) {
						case 0:
							this.drawMenu(graphics);
							drawCopyright(graphics);
							// In sub-state 0 the fade is drawn over the menu until it completes,
							// and then input is accepted.
							if (drawFade(graphics, 0, 0)) {
								this.subState = 1;
							}
							return;
						case 1:
							this.drawMenu(graphics);
							drawCopyright(graphics);
							return;
						case 2:
							this.drawMenu(graphics);
							drawCopyright(graphics);
							// Sub-state 2 follows a request for the loading screen: once the fade
							// covers the menu, resetScreenState switches to screen 2.
							if (drawFade(graphics, 0, 0)) {
								this.resetScreenState();
							}
							return;
						default:
							return;
					}
				case 4:
					this.drawOptions(graphics);
					break;
				case 5:
					this.drawSplash(graphics);
					return;
				case 6:
				case 9:
					return;
				case 8:
					switch (this.actionState) {
						case 0:
							this.drawNameEntry(graphics);
							return;
						case 1:
							this.drawNameEntry(graphics);
							if (drawFade(graphics, 0, 0)) {
								this.resetScreenState();
							}
							return;
						default:
							return;
					}
				case 10:
					this.drawListScreen(graphics);
					return;
				case 11:
					this.drawCreditsScreen(graphics);
					return;
				case 13:
					this.drawInfo(graphics);
					return;
				case 14:
					this.drawHighScores(graphics);
					return;
				case 15: {
					this.drawScrollingBackground(graphics, true, true);
					if (this.overlayAnim != null) {
						// Centres the overlay animation inside the content band that runs from y
						// 17 to 182.
						this.overlayAnim.draw(graphics, (176 - this.messageWidth) / 2, 17 + (165 - this.messageHeight) / 2);
					}

					TextBlock title;
					(title = new TextBlock(strings[72], 176, FontSizes.largeLineHeight, 10, FontSizes.font, true, largeFont)).setStyle((byte) 3, 0, 16777215, 0);
					title.draw(graphics, 0, 17 + (165 - this.messageHeight) / 2 - textBlockWidth(title, FontSizes.largeLineHeight));
					TextBlock yes;
					(yes = new TextBlock(strings[17], 166, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont)).setStyle((byte) 0, 0, 16777215, 0);
					yes.draw(graphics, 5, 220 - FontSizes.smallLineHeight);
					TextBlock no;
					(no = new TextBlock(strings[18], 166, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont)).setStyle((byte) 1, 0, 16777215, 0);
					no.draw(graphics, 5, 220 - FontSizes.smallLineHeight);
					return;
				}
				case 16: {
					TextBlock prompt;
					(prompt = new TextBlock(strings[85], 166, FontSizes.largeLineHeight, 10, FontSizes.font, true, largeFont)).setStyle((byte) 3, 0, 16777215, 0);
					switch (this.subState) {
						case 1:
							// With a cover image the prompt sits above the bottom line; without
							// one the menu backdrop is drawn instead and the prompt is centred in
							// its box.
							if (this.coverImage != null) {
								graphics.drawImage(this.coverImage, 0, 0, 0);
								if (this.blinkVisible) {
									prompt.draw(graphics, 5, 220 - textBlockWidth(prompt, FontSizes.largeLineHeight) - FontSizes.largeLineHeight * 1);
								}
								break;
							}
							fillScreen(graphics, 0);
							this.drawScrollingBackground(graphics, true, false);
							if (this.titleImage != null) {
								graphics.drawImage(this.titleImage, (176 - this.titleImage.getWidth()) / 2, 0, 0);
							}

							int boxY = this.titleHeight + 2;
							// Menu box height is the screen less the title, a 5 px margin and the
							// 17 px bottom band; a 60 px title gives 138.
							this.menuAreaHeight = 220 - this.titleHeight - 5 - 17;
							graphics.setColor(2106178);
							graphics.fillRect(0, boxY, 176, this.menuAreaHeight);
							graphics.setColor(16777130);
							graphics.fillRect(0, boxY + 3, 176, this.menuAreaHeight - 6);
							graphics.setColor(2106178);
							graphics.fillRect(0, boxY + 4, 176, this.menuAreaHeight - 8);
							graphics.setColor(16777130);
							graphics.fillRect(0, boxY + 6, 176, this.menuAreaHeight - 12);
							drawSideOverlays(graphics, 176 - offsetX, boxY + 6 + this.menuAreaHeight - 12 - offsetY, 0, boxY + 6 + this.menuAreaHeight - 12 - offsetY);
							if (this.blinkVisible) {
								prompt.draw(graphics, 5, boxY + (this.menuAreaHeight - textBlockWidth(prompt, FontSizes.largeLineHeight)) / 2);
							}
							break;
						default:
							break;
					}
					drawCopyright(graphics);
					// Blink: the prompt shows for 11 frames while blinkPhase climbs to 10, then
					// hides for 11 frames while it drops back to 0.
					if (this.blinkVisible) {
						if (this.blinkPhase < 10) {
							++this.blinkPhase;
							return;
						}
						this.blinkVisible = false;
						return;
					}
					if (this.blinkPhase > 0) {
						--this.blinkPhase;
						return;
					}
					this.blinkVisible = true;
					return;
				}
				case 17: {
					// Screen 17 shows a framed prompt; handleInput still reads keys here while
					// other screens wait for a fade.
					drawScreenFrame(graphics, PandaCanvas.maskDrawer, panelBackground);
					TextBlock title;
					(title = new TextBlock(strings[129], 166, FontSizes.largeLineHeight, 10, FontSizes.font, true, largeFont)).setStyle((byte) 3, 0, 16777215, 0);
					title.draw(graphics, 5, (220 - textBlockWidth(title, FontSizes.largeLineHeight)) / 2);
					return;
				}
				case 18:
					this.drawAchievements(graphics);
					return;
				default:
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void run() {
		while (this.running) {
			// repaint only asks for a paint; the sleep paces the frames and is longer on screen 9.
			this.repaint();

			try {
				if (this.screenState == 9) {
					Thread.sleep(150L);
				} else {
					Thread.sleep(20L);
				}
			} catch (InterruptedException e) {
			}
		}

	}

	/**
	 * Draws the pet screen. In gameMode 1 it advances the clock, runs the pet and draws the panel
	 * for gameSubState; in gameMode 2 it draws the fade and, when the fade ends, switches screens
	 * and frees what the next job does not need.
	 */
	private void drawPlaying(Graphics graphics) {
		fillScreen(graphics, 0);
		this.drawBackground(graphics);
		switch (this.gameMode) {
			case 1:
				// updateTimers itself also requires gameSubState 0, so an open panel pauses the
				// clock.
				this.updateTimers();
				switch (this.gameSubState) {
					case 0:
						this.pet.update();
						// Progress is not updated while the pet is in action 0 phase 4, the same
						// case in which handleFoodInput refuses a choice.
						if (this.pet.actionType != 0 || this.pet.actionPhase != 4) {
							progress.update();
						}

						this.pet.draw(graphics);
						this.drawFoodLists(graphics);
						if (statusAnim != null) {
							// The status animation is anchored at the bottom-right corner using
							// the size of its current frame.
							statusAnim.draw(graphics, add(176 - spriteWidth(statusAnim), 0), add(220 - spriteHeight(statusAnim), 0));
						} else if (this.smallPandaImage != null) {
							clipFullScreen(graphics);
							graphics.drawImage(this.smallPandaImage, 176 - this.smallPandaImage.getWidth(), 220 - this.smallPandaImage.getHeight(), 0);
						}

						clipFullScreen(graphics);
						break;
					case 3: {
						int boxX = add(29, 0);
						int boxY = add(55, 0);
						drawPanel(graphics, boxX, boxY, 117, 110, true);
						TextBlock label;
						(label = new TextBlock(strings[104], 101, FontSizes.smallLineHeight, 102 / FontSizes.smallLineHeight, FontSizes.font, true, smallFont)).setStyle((byte) 3, 0, 16777215, 0);
						label.draw(graphics, boxX + 8, boxY + 4 + (102 - textBlockWidth(label, FontSizes.smallLineHeight)) / 2);
						break;
					}
					case 4:
						this.drawStatusPanel(graphics);
						break;
					case 7:
						this.pet.update();
						this.pet.draw(graphics);
						this.drawMessageBox(graphics);
						break;
					case 8:
						this.pet.update();
						this.pet.draw(graphics);
						this.drawStatsBox(graphics);
						break;
					default:
						break;
				}

				// debug overlay with the pet's raw values
				if (this.session.debug) {
					this.handleMainInput();
					clipFullScreen(graphics);
					graphics.setColor(16777215);
					graphics.drawString("TIME=" + this.session.worldTime, 0, 0, 0);

					for (int row = 0; row < 5; ++row) {
						if (row != this.session.debugIndex) {
							graphics.setColor(15851066);
						} else {
							graphics.setColor(16711680);
						}

						switch (row) {
							case 0:
								graphics.drawString("HUNGER=" + this.pet.hunger, 0, 20, 0);
								break;
							case 1:
								graphics.drawString("CLEANNESS=" + this.pet.cleanness, 0, 40, 0);
								break;
							case 2:
								graphics.drawString("MOOD=" + this.pet.mood, 0, 60, 0);
								break;
							case 3:
								graphics.drawString("TIREDNESS=" + this.pet.tiredness, 0, 80, 0);
								break;
							case 4:
								graphics.drawString("DAYS=" + this.pet.days, 0, 100, 0);
								break;
							default:
								break;
						}
					}
				}

				this.drawArrowBob(graphics);
				return;
			case 2:
				if (drawFade(graphics, 0, 0)) {
					this.resetScreenState();
					this.pauseMusic();
					// Job 5 only swaps the pet's sprites, so the game images are kept; job 3 frees
					// the images but keeps the music playing into the mini-game.
					if (this.nextState != 5) {
						this.releaseGameImages();
						if (this.nextState != 3) {
							this.stopGameMusic();
						}
					}
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Input only ever receives the absolute value, so a negative key code and its positive twin
	 * count as the same key.
	 */
	public final void keyPressed(int key) {
		Input.keyDown(Math.abs(key));
	}

	public final void keyReleased(int key) {
		Input.keyUp(Math.abs(key));
	}

	/**
	 * Debug editor: keys 1 and 2 move among the five rows and wrap; 4 lowers and 8 raises the
	 * selected value, keeping it within 0 to 100 except days, which has no upper limit; 32768
	 * starts a random pet action. The else-if chain handles one key per frame.
	 */
	private void handleMainInput() {
		if (Input.isPressed(1)) {
			if (this.session.debugIndex > 0) {
				--this.session.debugIndex;
			} else {
				this.session.debugIndex = 4;
			}
		} else if (Input.isPressed(2)) {
			if (this.session.debugIndex < 4) {
				++this.session.debugIndex;
			} else {
				this.session.debugIndex = 0;
			}
		} else if (Input.isPressed(4)) {
			switch (this.session.debugIndex) {
				case 0:
					if (this.pet.hunger > 0) {
						--this.pet.hunger;
					}
					break;
				case 1:
					if (this.pet.cleanness > 0) {
						--this.pet.cleanness;
					}
					break;
				case 2:
					if (this.pet.mood > 0) {
						--this.pet.mood;
					}
					break;
				case 3:
					if (this.pet.tiredness > 0) {
						--this.pet.tiredness;
					}
					break;
				case 4:
					if (this.pet.days > 0) {
						--this.pet.days;
					}
			}
		} else if (Input.isPressed(8)) {
			switch (this.session.debugIndex) {
				case 0:
					if (this.pet.hunger < 100) {
						++this.pet.hunger;
					}
					break;
				case 1:
					if (this.pet.cleanness < 100) {
						++this.pet.cleanness;
					}
					break;
				case 2:
					if (this.pet.mood < 100) {
						++this.pet.mood;
					}
					break;
				case 3:
					if (this.pet.tiredness < 100) {
						++this.pet.tiredness;
					}
					break;
				case 4:
					++this.pet.days;
			}
		} else if (Input.isPressed(32768)) {
			this.pet.startRandomAction();
		}

	}

	private void handleInput() {
		// While a fade runs, input is dropped so the state cannot change mid-transition; screen 17
		// is exempt because hideNotify can switch to it at any moment.
		if (!transitionDone && this.screenState != 17) {
			return;
		}
		switch (this.screenState) {
			case 0:
				// Key 65536 opens the pause options from the pet screen and pauses the music.
				if (Input.isPressed(65536)) {
					if (this.screenState == 0) {
						this.setPendingScene((byte) 0);
						this.pauseMusic();
					}
					return;
				}
				switch (this.gameSubState) {
					case 0:
						if (Input.isPressed(131072)) {
							this.gameSubState = 4;
							return;
						}
						this.handleFoodInput();
						break;
					case 2:
					case 4:
						if (Input.isPressed(131072)) {
							this.gameSubState = 0;
						}
						break;
					case 3:
						// Game over: the key records the score, clears the saved-game flag and
						// loads job 2, which saves and returns to the menu.
						if (Input.isPressed(1048576)) {
							this.insertHighScore();
							this.hasSavedGame = false;
							this.setNextState((byte) 2);
						}
						break;
					case 5:
						if (Input.isPressed(1048576)) {
							this.gameSubState = 0;
							// Each key press steps tutorialIndex; tutorialShowing is cleared only
							// while the new index is 8 or less.
							++this.session.tutorialIndex;
							if (this.session.tutorialIndex > 8) {
								return;
							}
							this.session.tutorialShowing = false;
							return;
						}

						this.helpText.handleInput((byte) 1);
						break;
					case 7:
						if (Input.isPressed(1048576)) {
							this.gameSubState = 0;
							// Confirming a message while an upgrade is due raises the pet one
							// level, to at most 2, and job 5 reloads its sprites and level music.
							if (this.session.needUpgrade) {
								this.session.needUpgrade = false;
								if (this.pet.level < 2) {
									++this.pet.level;
									this.setNextState((byte) 5);
								}
							}
						}

						this.messageText.handleInput((byte) 1);
						break;
					case 8:
						if (Input.isPressed(1048576)) {
							this.gameSubState = 0;
						}

						this.statsText.handleInput((byte) 1);
						break;
					default:
						break;
				}

				// Reached only from sub-state branches that did not return; entering the eight-key
				// sequence toggles the debug overlay.
				if (Input.matchesSequence(new int[] { 32, 128, 2048, 8192, 8192, 2048, 128, 32 })) {
					this.session.debug = !this.session.debug;
					return;
				}
				break;
			case 1:
				if (Input.isPressed(65536)) {
					this.setPendingScene((byte) 1);
					return;
				}

				// In debug mode key 16 ends the mini-game at once.
				if (this.session.debug && Input.isPressed(16)) {
					this.activeScene.finish(true);
					return;
				}
				this.activeScene.handleInput();
				return;
			case 3:
				if (this.subState == 1) {
					this.handleMenuInput();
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
				this.handleListInput();
				return;
			case 11:
				this.handleAboutInput();
				return;
			case 13:
				this.handleInfoInput();
				return;
			case 14:
				this.handleScrollInput();
				return;
			case 15:
				// Keys 65536 or 1048576 turn sound on and start track 0 looping; key 131072 turns
				// it off; either way the title screen follows.
				if (!Input.isPressed(65536) && !Input.isPressed(1048576)) {
					if (Input.isPressed(131072)) {
						this.soundOn = false;
						this.requestState((byte) 16);
						return;
					}
					break;
				}

				this.soundOn = true;
				this.requestState((byte) 16);
				if (this.soundPlayer != null) {
					this.soundPlayer.play(0, -1);
					return;
				}
				break;
			case 16:
				if (this.subState == 1 && Input.isPressed(1048576)) {
					this.requestState((byte) 3);
					this.menuAreaHeight = 220 - this.titleHeight - 5 - 17;
					// Rows that fit: the menu box less two arrow heights and 8 px, divided by
					// twice the large font height; a 138 px box with 10 px arrows and a 12 px font
					// gives (138 - 28) / 24 = 4.
					this.visibleRows = (this.menuAreaHeight - imageHeight(arrowImage) * 2 - 8) / (FontSizes.largeHeight * 2);
					return;
				}
				break;
			case 17:
				if (Input.isPressed(1048576)) {
					this.screenState = this.lastState;
					// Music resumes unless the screen being returned to is the options, the
					// mini-game or loading.
					if (this.screenState != 4 && this.soundPlayer != null && this.soundOn && this.screenState != 1 && this.screenState != 2) {
						this.soundPlayer.resume();
						return;
					}
				}
				break;
			case 18:
				this.handleHighScoreInput();
				break;
			default:
				break;
		}
	}

	/**
	 * The clip is reset first because helpers such as drawFrame and drawEdgeImage leave a narrow
	 * clip behind.
	 */
	public static void fillScreen(Graphics g, int c) {
		g.setClip(0, 0, 176, 220);
		g.setColor(c);
		g.fillRect(0, 0, 176, 220);
	}

	public static void clipFullScreen(Graphics g) {
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Type 0 starts the arcs at 0 degrees so they grow over the screen; type 1 starts them at 90
	 * so they shrink away. Any other type leaves the progress unchanged.
	 */
	private static void setFadeState(byte type) {
		PandaCanvas.transitionType = type;
		PandaCanvas.transitionDone = false;
		if (PandaCanvas.transitionType == 0) {
			PandaCanvas.transitionProgress = 0;
		} else if (PandaCanvas.transitionType == 1) {
			PandaCanvas.transitionProgress = 90;
		}

	}

	/**
	 * Draws four arcs of one circle, each sweeping transitionProgress degrees from 0, 90, 180 and
	 * 270, so at 90 they make a full disc. The disc's centre is (88.5, 110.5) with radius 146.5,
	 * further than the farthest screen corner (about 141.6 px), so a full disc covers the screen.
	 * Moving 2 degrees per frame, a fade takes 45 frames, after which transitionDone is set and
	 * returned.
	 */
	private static boolean drawFade(Graphics graphics, int x, int y) {
		clipFullScreen(graphics);
		graphics.setColor(918055);
		graphics.fillArc(-58, -36, 293, 293, 90, PandaCanvas.transitionProgress);
		graphics.fillArc(-58, -36, 293, 293, 0, PandaCanvas.transitionProgress);
		graphics.fillArc(-58, -36, 293, 293, 180, PandaCanvas.transitionProgress);
		graphics.fillArc(-58, -36, 293, 293, 270, PandaCanvas.transitionProgress);
		if (PandaCanvas.transitionType == 0) {
			if (PandaCanvas.transitionProgress < 90) {
				PandaCanvas.transitionProgress += 2;
			} else {
				PandaCanvas.transitionDone = true;
			}
		} else if (PandaCanvas.transitionType == 1) {
			if (PandaCanvas.transitionProgress > 0) {
				PandaCanvas.transitionProgress -= 2;
			} else {
				PandaCanvas.transitionDone = true;
			}
		}

		return PandaCanvas.transitionDone;
	}

	/**
	 * Draws the top icon row and, for menuLevel 1 to 3, the open sub-list above its top icon with
	 * bobbing arrows; level 4 shows the clean row instead.
	 */
	private void drawFoodLists(Graphics graphics) {
		if (this.hungerIcons != null) {
			clipFullScreen(graphics);
			switch (this.session.menuLevel) {
				case 0:
					this.drawIconRow(graphics, 0);
					return;
				case 1: {
					int[] anchor = this.drawFoodRows(graphics, 2);
					this.drawIconRow(graphics, 0);
					if (this.listMode == 0 && this.gameButtonIcons != null) {
						int width = this.gameButtonIcons[0].getWidth();
						int height = this.gameButtonIcons[0].getHeight();
						int shown;
						// At most three entries show at a time; longer lists scroll through the
						// Offset fields.
						if (this.gameButtonIcons.length > 3) {
							shown = 3;
						} else {
							shown = this.gameButtonIcons.length;
						}

						// The up arrow shows whenever the selection is not the first entry, and
						// the down arrow whenever it is not the last.
						if (this.itemTop + this.itemOffset > 0) {
							drawFrame(graphics, arrowImage, 2, anchor[0] + (width - halfImageWidth(arrowImage)) / 2, anchor[1] - imageHeight(arrowImage) - this.scrollOffset);
						}

						if (this.itemTop + this.itemOffset < this.gameButtonIcons.length - 1) {
							drawFrame(graphics, arrowImage, 1, anchor[0] + (width - halfImageWidth(arrowImage)) / 2, anchor[1] + shown * height + this.scrollOffset);
						}

						// Bobs both arrows between 0 and 3 px, one pixel per frame.
						if (this.arrowToggle) {
							if (this.scrollOffset < 3) {
								++this.scrollOffset;
								return;
							}
							this.arrowToggle = false;
							return;
						}
						if (this.scrollOffset > 0) {
							--this.scrollOffset;
							return;
						}
						this.arrowToggle = true;
						return;
					}
					break;
				}
				case 2: {
					int[] anchor = this.drawFoodRows(graphics, 0);
					this.drawIconRow(graphics, 0);
					if (this.listMode == 0 && this.foodIcons != null) {
						int width = this.foodIcons[0].getWidth();
						int height = this.foodIcons[0].getHeight();
						int shown;
						if (this.foodIcons.length > 3) {
							shown = 3;
						} else {
							shown = this.foodIcons.length;
						}

						if (this.foodTop + this.foodOffset > 0) {
							drawFrame(graphics, arrowImage, 2, anchor[0] + (width - halfImageWidth(arrowImage)) / 2, anchor[1] - imageHeight(arrowImage) - this.scrollOffset);
						}

						if (this.foodTop + this.foodOffset < this.foodIcons.length - 1) {
							drawFrame(graphics, arrowImage, 1, anchor[0] + (width - halfImageWidth(arrowImage)) / 2, anchor[1] + shown * height + this.scrollOffset);
						}

						if (this.arrowToggle) {
							if (this.scrollOffset < 3) {
								++this.scrollOffset;
								return;
							}
							this.arrowToggle = false;
							return;
						}
						if (this.scrollOffset > 0) {
							--this.scrollOffset;
							return;
						}
						this.arrowToggle = true;
						return;
					}
					break;
				}
				case 3: {
					int[] anchor = this.drawFoodRows(graphics, 1);
					this.drawIconRow(graphics, 0);
					if (this.listMode == 0 && this.toyIcons != null) {
						int width = this.toyIcons[0].getWidth();
						int height = this.toyIcons[0].getHeight();
						int shown;
						if (this.toyIcons.length > 3) {
							shown = 3;
						} else {
							shown = this.toyIcons.length;
						}

						if (this.toyTop + this.toyOffset > 0) {
							drawFrame(graphics, arrowImage, 2, anchor[0] + (width - halfImageWidth(arrowImage)) / 2, anchor[1] - imageHeight(arrowImage) - this.scrollOffset);
						}

						if (this.toyTop + this.toyOffset < this.toyIcons.length - 1) {
							drawFrame(graphics, arrowImage, 1, anchor[0] + (width - halfImageWidth(arrowImage)) / 2, anchor[1] + shown * height + this.scrollOffset);
						}

						if (this.arrowToggle) {
							if (this.scrollOffset < 3) {
								++this.scrollOffset;
								return;
							}
							this.arrowToggle = false;
							return;
						}
						if (this.scrollOffset > 0) {
							--this.scrollOffset;
							return;
						}
						this.arrowToggle = true;
					}
					break;
				}
				case 4:
					this.drawIconRow(graphics, 1);
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Centres a row of equal icons spaced by half an icon's width. With 24 px icons and four of
	 * them the gap is 12 and the row is 96 + 36 = 132 px wide, so x starts at 22; y is 220 - 24 -
	 * 16 = 180. The selector image is centred on the selected icon.
	 */
	private void drawIconRow(Graphics g, int type) {
		Image[] icons = null;
		int selected = 0;
		if (type == 0) {
			icons = this.hungerIcons;
			selected = this.selectedHunger;
		} else if (type == 1) {
			icons = this.cleanIcons;
			selected = this.cleanSelected;
		}

		if (icons != null) {
			int count = icons.length;
			int width = icons[0].getWidth();
			int height = icons[0].getHeight();
			int gap = width / 2;
			int x = (176 - (width * count + gap * (count - 1))) / 2;
			int y = add(220 - height - height * 2 / 3, 0);

			for (int i = 0; i < count; ++i) {
				clipFullScreen(g);
				if (i == selected && this.selectorImage != null) {
					g.drawImage(this.selectorImage, x - (this.selectorImage.getWidth() - width) / 2, y - (this.selectorImage.getHeight() - height) / 2, 0);
				}

				g.drawImage(icons[i], x, y, 0);
				x += width + gap;
			}
		}

	}

	/**
	 * Draws the open sub-list as a column over one slot of the top row and returns the position of
	 * its first visible row, which drawFoodLists uses to place the arrows; that position stays (0,
	 * 0) when the list is null.
	 */
	private int[] drawFoodRows(Graphics g, int type) {
		clipFullScreen(g);
		Image[] icons = null;
		int selected = 0;
		int offset = 0;
		int baseWidth = 0;
		int baseHeight = 0;
		int gap = 0;
		int rowWidth = 0;
		int[] anchor = new int[2];
		if (this.hungerIcons != null) {
			int count = this.hungerIcons.length;
			baseWidth = this.hungerIcons[0].getWidth();
			baseHeight = this.hungerIcons[0].getHeight();
			gap = baseWidth / 2;
			rowWidth = baseWidth * count + gap * (count - 1);
		}

		int columnX = (176 - rowWidth) / 2;
		if (type == 0) {
			icons = this.foodIcons;
			selected = this.foodTop;
			offset = this.foodOffset;
		} else if (type == 1) {
			icons = this.toyIcons;
			selected = this.toyTop;
			offset = this.toyOffset;
			// Toys sit over the second top icon and game buttons over the third, which matches
			// selectedHunger 1 opening menuLevel 3 and 2 opening menuLevel 1.
			columnX += baseWidth + gap;
		} else if (type == 2) {
			icons = this.gameButtonIcons;
			selected = this.itemTop;
			offset = this.itemOffset;
			columnX += (baseWidth + gap) * 2;
		}

		if (icons != null) {
			int length = icons.length;
			int width = icons[0].getWidth();
			int height = icons[0].getHeight();
			int x = columnX - (width - baseWidth) / 2;
			// The column ends at the top row's y, raised by half of how much taller the selector
			// image is than an icon.
			int bottom = add(220 - baseHeight - baseHeight * 2 / 3, 0);
			if (this.selectorImage != null) {
				bottom -= (this.selectorImage.getHeight() - baseHeight) / 2;
			}

			int shown;
			if (length > 3) {
				shown = 3;
			} else {
				shown = length;
			}

			for (int i = 0; i < shown; ++i) {
				switch (this.listMode) {
					case 0:
						if (i == selected) {
							g.setColor(15213426);
						} else {
							g.setColor(14672);
						}

						if (this.session.menuLevel != 0) {
							// Rows stack upward from bottom; with three 20 px rows and bottom 177
							// they start at 117, 137 and 157.
							g.fillRect(x, bottom - (shown - i) * height, width, height);
							g.drawImage(icons[offset + i], x, bottom - (shown - i) * height, 0);
							if (i == selected) {
								g.drawImage(this.subSelectorImage, x + (width - this.subSelectorImage.getWidth()) / 2, bottom - (shown - i) * height + (height - this.subSelectorImage.getHeight()) / 2 + 1, 0);
							}
						}

						if (i == 0) {
							anchor[0] = x;
							anchor[1] = bottom - (shown - i) * height;
						}
						break;
					default:
						break;
				}
			}
		}

		return anchor;
	}

	/**
	 * Moves the pet screen cursors and acts on the chosen entry. count is the length of the list
	 * for the current menuLevel and, in the sub-lists, the top plus offset pair selects the entry.
	 */
	private void handleFoodInput() {
		int count = 0;
		switch (this.session.menuLevel) {
			case 0:
				count = this.hungerIcons.length;
				break;
			case 1:
				count = this.gameButtonIcons.length;
				break;
			case 2:
				count = this.foodIcons.length;
				break;
			case 3:
				count = this.toyIcons.length;
				break;
			case 4:
				count = this.cleanIcons.length;
				break;
			default:
				break;
		}

		if (this.listMode == 0) {
			int shown;
			if (count > 3) {
				shown = 3;
			} else {
				shown = count;
			}

			// Left and right wrap only in the icon rows, levels 0 and 4.
			if (Input.isPressed(8)) {
				switch (this.session.menuLevel) {
					case 0:
						if (this.selectedHunger < count - 1) {
							++this.selectedHunger;
						} else {
							this.selectedHunger = 0;
						}
						break;
					case 4:
						if (this.cleanSelected < count - 1) {
							++this.cleanSelected;
						} else {
							this.cleanSelected = 0;
						}
				}
			} else if (Input.isPressed(4)) {
				switch (this.session.menuLevel) {
					case 0:
						if (this.selectedHunger > 0) {
							--this.selectedHunger;
						} else {
							this.selectedHunger = count - 1;
						}
						break;
					case 4:
						if (this.cleanSelected > 0) {
							--this.cleanSelected;
						} else {
							this.cleanSelected = count - 1;
						}
				}
			} else if (Input.isPressed(1)) {
				switch (this.session.menuLevel) {
					case 1:
						if (this.itemTop > 0) {
							--this.itemTop;
						} else if (this.itemOffset > 0) {
							--this.itemOffset;
						}
						break;
					case 2:
						if (this.foodTop > 0) {
							--this.foodTop;
						} else if (this.foodOffset > 0) {
							--this.foodOffset;
						}
						break;
					case 3:
						if (this.toyTop > 0) {
							--this.toyTop;
						} else if (this.toyOffset > 0) {
							--this.toyOffset;
						}
				}
			} else if (Input.isPressed(2)) {
				switch (this.session.menuLevel) {
					case 1:
						// Down moves the cursor row first, then scrolls; with five toys the cursor
						// goes from row 0 to 2, then toyOffset goes from 0 to 2, stopping when top
						// plus offset is 4.
						if (this.itemTop < shown - 1) {
							++this.itemTop;
						} else if (this.itemTop + this.itemOffset < count - 1) {
							++this.itemOffset;
						}
						break;
					case 2:
						if (this.foodTop < shown - 1) {
							++this.foodTop;
						} else if (this.foodTop + this.foodOffset < count - 1) {
							++this.foodOffset;
						}
						break;
					case 3:
						if (this.toyTop < shown - 1) {
							++this.toyTop;
						} else if (this.toyTop + this.toyOffset < count - 1) {
							++this.toyOffset;
						}
				}
			} else if (Input.isPressed(1048576)) {
				// Choosing is refused while the pet is in action 0 phase 4 or while a tutorial is
				// showing.
				if (this.pet.actionType == 0 && this.pet.actionPhase == 4) {
					return;
				}

				if (this.session.tutorialShowing) {
					return;
				}

				switch (this.session.menuLevel) {
					case 0:
						// Top-row entries 0, 1 and 2 open the food, toy and game lists unless the
						// pet is asleep; entry 3 performs action 1 only while the pet sleeps. Each
						// refusal shows a message instead.
						switch (this.selectedHunger) {
							case 0:
								if (!this.pet.sleeping) {
									this.session.menuLevel = 2;
								} else {
									this.showMessage(strings[131]);
								}

								this.listMode = 0;
								break;
							case 1:
								if (!this.pet.sleeping) {
									this.session.menuLevel = 3;
								} else {
									this.showMessage(strings[131]);
								}

								this.listMode = 0;
								break;
							case 2:
								if (!this.pet.sleeping) {
									this.session.menuLevel = 1;
								} else {
									this.showMessage(strings[131]);
								}

								this.listMode = 0;
								break;
							case 3:
								if (this.pet.sleeping) {
									this.pet.performAction((byte) 1, 0);
								} else {
									this.showMessage(strings[130]);
								}
						}
						break;
					case 1:
						// The last entry of a sub-list is the blank one, which only closes the
						// list.
						if (this.itemTop + this.itemOffset != this.gameButtonIcons.length - 1) {
							this.pet.performAction((byte) (this.itemTop + this.itemOffset), 1);
						}

						this.session.menuLevel = 0;
						break;
					case 2:
						if (this.foodTop + this.foodOffset != this.foodIcons.length - 1) {
							this.pet.performAction((byte) (this.foodTop + this.foodOffset), 2);
						}

						this.session.menuLevel = 0;
						break;
					case 3:
						if (this.toyTop + this.toyOffset != this.toyIcons.length - 1) {
							// Toy entry 3 performs action 0 of kind 0 in place of a toy action.
							if (this.toyTop + this.toyOffset != 3) {
								this.pet.performAction((byte) (this.toyTop + this.toyOffset), 3);
							} else {
								this.pet.performAction((byte) 0, 0);
							}
						}

						this.session.menuLevel = 0;
				}

				// All sub-list cursors are reset after any choice, so a list always reopens at its
				// first entry.
				this.foodTop = 0;
				this.itemTop = 0;
				this.toyTop = 0;
				this.foodOffset = 0;
				this.itemOffset = 0;
				this.toyOffset = 0;
			}
		}

	}

	/**
	 * Fills the screen, draws the active background at the origin, then draws the drifting cards
	 * over it.
	 */
	private void drawBackground(Graphics graphics) {
		if (!this.session.customBackground) {
			if (this.session.isDay) {
				fillScreen(graphics, 13824611);
				this.activeBackground = this.background;
			} else {
				fillScreen(graphics, 13824611);
				this.activeBackground = this.background;
			}
		} else {
			fillScreen(graphics, 13824611);
		}

		if (this.activeBackground != null) {
			this.activeBackground.draw(graphics, add(0, 0), add(0, 0));
		}

		clipFullScreen(graphics);
		this.drawCards(graphics);
	}

	public static int add(int a, int b) {
		return a + b;
	}

	/**
	 * Requests a garbage collection and yields, called after large groups of images are released.
	 */
	public static void runGc() {
		System.gc();
		Thread.yield();
	}

	/**
	 * Draws a panel from nested rectangles inset by 1, 2, 4 and 5 px. When drawInfo is set, it
	 * shows one half of the info button in the bottom-left corner and switches halves every 6
	 * frames using the static blink counter.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean drawInfo) {
		clipFullScreen(g);
		g.setColor(16777215);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(3394644);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(0);
		g.fillRect(x + 4, y + 4, w - 8, h - 8);
		g.setColor(16777130);
		g.fillRect(x + 5, y + 5, w - 10, h - 10);
		if (infoButtonImage != null && drawInfo) {
			int halfW = infoButtonImage.getWidth() / 2;
			int imgH = infoButtonImage.getHeight();
			int imgY = y + 5 + h - 10 - imgH;
			int imgX = x + 5;
			// Clips to one half of the button image; when blinkOn is set the image is shifted left
			// by that half so its second half shows.
			g.setClip(imgX, imgY, halfW, imgH);
			g.drawImage(infoButtonImage, imgX - (PandaCanvas.blinkOn ? halfW : 0), imgY, 0);
			if (PandaCanvas.blinkOn) {
				if (PandaCanvas.blinkTimer > 0) {
					--PandaCanvas.blinkTimer;
					return;
				}

				PandaCanvas.blinkOn = false;
			} else {
				if (PandaCanvas.blinkTimer < 5) {
					++PandaCanvas.blinkTimer;
					return;
				}

				PandaCanvas.blinkOn = true;
			}
		}

	}

	/**
	 * Runs on the loading worker thread and does the slow work for nextState: loading the menu,
	 * loading or creating a pet, saving, building a mini-game or reloading sprites. Exceptions are
	 * printed and swallowed, so the loading screen still finishes.
	 */
	public final void updateGame() {
		try {
			switch (this.nextState) {
				case 0:
					this.loadMenuImages();
					progress.load();
					return;
				case 1:
					this.pauseMusic();
					this.releaseGameScreen();
					this.stopMusic();
					this.loadWorldState();
					this.createPet();
					this.pet.load();
					if (!this.session.offlineApplied) {
						this.session.offlineApplied = true;
						// Time away costs 2 points of each stat per full 6 hours, applied once per
						// session; 20 hours away gives 20 / 6 = 3 and so -6.
						if (this.session.offlineHours >= 6) {
							this.pet.changeHunger(-2 * (this.session.offlineHours / 6));
							this.pet.changeTiredness(-2 * (this.session.offlineHours / 6));
							this.pet.changeCleanness(-2 * (this.session.offlineHours / 6));
							this.pet.changeMood(-2 * (this.session.offlineHours / 6));
						}
					}

					this.pet.loadSprites(this.pet.level);
					this.pet.refreshState();
					this.loadGameImages();
					this.createParticles();
					this.startGameMusic();
					return;
				case 2:
					this.clearScene();
					this.session.eventActive = false;
					this.pet.save();
					this.saveHighScores();
					this.saveGame();
					progress.save();
					this.loadMenuImages();
					return;
				case 3:
					// The tinted overlay is built before the scene so it exists from the scene's
					// first frame.
					createOverlay(16777215, 176, 220, 1711276032);
					switch (this.sceneType) {
						case 0:
							this.activeScene = new CleanScreen(this.pet);
							break;
						case 1:
							this.activeScene = new FlyPandaScreen(this.pet);
							break;
						case 2:
							this.activeScene = new HookGame(this.pet);
							break;
						default:
							break;
					}

					if (this.activeScene != null) {
						// Pets below level 2 start the mini-game at 1, others at 2.
						if (this.pet.level < 2) {
							this.activeScene.start(1);
							return;
						}
						this.activeScene.start(2);
						return;
					}
					break;
				case 4:
					this.loadGameImages();
					this.pet.loadSprites(this.pet.level);
					return;
				case 5:
					this.pet.releaseSprites();
					this.pet.loadSprites(this.pet.level);
					// Both the track table and the running player are pointed at the music file
					// for the new level.
					midiFiles[0] = new StringBuffer().append("/res/sound/panda").append(this.pet.level).append(".mid").toString();
					if (this.soundPlayer != null) {
						this.soundPlayer.setTrack(0, new StringBuffer().append("panda").append(this.pet.level).append(".mid").toString());
						return;
					}
					break;
				case 6: {
					this.pauseMusic();
					this.releaseGameScreen();
					this.stopMusic();
					// A fresh Session drops the world time and tutorial progress of any earlier
					// pet.
					this.session = new Session();
					this.createPet();
					this.pet.initNew();
					this.pet.loadSprites(this.pet.level);
					this.pet.save();
					this.loadGameImages();
					this.createParticles();
					this.hasSavedGame = true;
					Storage storage;
					(storage = new Storage()).open("ownPet");
					storage.put("own", "1");
					storage.close();
					this.startGameMusic();
					runGc();
					return;
				}
				case 7:
					return;
				case 8:
					this.loadMenuImages();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the game to the loading screen for job state. requestState(2) runs first, so the
	 * current screen starts its fade-out or switches at once; the job, the reset progress and
	 * startPending are set in the same call, before the loading screen draws.
	 */
	public final void setNextState(byte state) {
		this.requestState((byte) 2);
		this.nextState = state;
		this.resourcesLoaded = false;
		this.startPending = true;
		this.loadProgress = 0;
	}

	/**
	 * Picks the screen that follows each loading job, then sets pendingLeave so paint frees the
	 * menu animation.
	 */
	private void handleMenuAction() {
		switch (this.nextState) {
			case 0:
				this.requestState((byte) 15);
				break;
			case 1:
			case 6:
				if (!this.pet.sleeping) {
					this.pet.resetAction();
				} else {
					this.pet.startRandomAction();
				}

				this.requestState((byte) 0);
				break;
			case 2:
				this.requestState((byte) 3);
				if (this.soundOn && this.soundPlayer != null) {
					this.soundPlayer.play(0, -1);
				}
				break;
			case 3:
				this.requestState((byte) 1);
				break;
			case 4:
				this.requestState((byte) 0);
				this.pet.resetAction();
				// After a mini-game, a pet ready to grow gets the upgrade flag and a message.
				if (this.pet.readyToGrow) {
					this.session.needUpgrade = true;
					this.showMessage(strings[184]);
				}
				break;
			case 5:
				this.requestState((byte) 0);
				this.pet.resetAction();
				break;
			case 7:
				this.requestState((byte) 6);
				break;
			case 8:
				this.requestState((byte) 3);
				break;
			default:
				break;
		}

		this.pendingLeave = true;
	}

	/**
	 * Draws the loading bar and starts the worker once per job. The bar grows 1% per frame up to
	 * 99 and only reaches 100 once resourcesLoaded is set, so loading shows for at least about 100
	 * frames. At 50% the inner bar is 166 * 50 / 100 = 83 px wide.
	 */
	private void drawLoadingBar(Graphics graphics) {
		fillScreen(graphics, 918055);
		graphics.setColor(3163759);
		graphics.fillRect(3, 203, 170, 8);
		graphics.setColor(10420184);
		graphics.fillRect(5, 205, 166 * this.loadProgress / 100, 4);
		if (this.loadProgress < 99) {
			++this.loadProgress;
		}

		if (this.resourcesLoaded && this.loadProgress == 99) {
			this.loadProgress = 100;
		}

		if (this.startPending) {
			this.startPending = false;
			// resources are loaded on a worker thread while the bar animates
			(new Thread(new Runnable() {
				public PandaCanvas canvas;

				{
					this.canvas = PandaCanvas.this;
				}

				public final void run() {
					// updateGame catches its own exceptions, so resourcesLoaded is set even when
					// loading fails.
					this.canvas.updateGame();
					this.canvas.resourcesLoaded = true;
				}
			})).start();
		}

	}

	/**
	 * Frees the menu animation's image and collects garbage after a loading screen has handed
	 * over.
	 */
	private void leaveScreen() {
		if (this.menuAnim != null) {
			this.menuAnim.sprite.image = null;
		}

		this.menuAnim = null;
		this.pendingLeave = false;
		runGc();
	}

	/**
	 * Draws wrapped text with the large line height and returns the number of lines it used.
	 */
	private static int drawText(Graphics g, String text, int x, int y, int vSpacing, int maxWidth, int maxLines, Font font, byte style, boolean wrap, BitmapFont bitmap) {
		TextBlock block;
		(block = new TextBlock(text, maxWidth, FontSizes.largeLineHeight, maxLines, font, wrap, bitmap)).setStyle(style, vSpacing, -1, 0);
		block.draw(g, x, y);
		return block.lines.length;
	}

	/**
	 * Stores the requested screen and decides how to leave the current one. From screens 0, 1, 3,
	 * 4 and 8, a request for loading only sets that screen's fade-out phase and starts a fade; the
	 * switch happens when the drawing code sees the fade end. Other requests from those screens,
	 * and any request from the screens listed below, switch at once; from screens not listed here
	 * the request is only stored.
	 */
	private void requestState(byte state) {
		this.requestedState = state;
		switch (this.screenState) {
			case 0:
				if (this.requestedState == 2) {
					this.gameMode = 2;
					setFadeState((byte) 0);
				} else {
					this.resetScreenState();
				}
				break;
			case 1:
				if (this.requestedState == 2) {
					this.overlayState = 2;
					setFadeState((byte) 0);
				} else {
					this.resetScreenState();
				}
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
				this.resetScreenState();
				break;
			case 3:
				if (this.requestedState == 2) {
					this.subState = 2;
					setFadeState((byte) 0);
				} else {
					this.resetScreenState();
				}
				break;
			case 4:
				if (this.requestedState == 2) {
					this.listState = 1;
					setFadeState((byte) 0);
				} else {
					this.resetScreenState();
				}
				break;
			case 8:
				if (this.requestedState == 2) {
					this.actionState = 1;
					setFadeState((byte) 0);
				} else {
					this.resetScreenState();
				}
				break;
			case 13:
				// On the confirmation panel only type 2 switches; screenState is set to 3 first,
				// so lastState records the menu.
				switch (this.infoType) {
					case 2:
						this.screenState = 3;
						this.resetScreenState();
				}
		}

	}

	/**
	 * Applies requestedState, remembers the old screen and resets the new screen's phase
	 * variables.
	 */
	private void resetScreenState() {
		this.lastState = this.screenState;
		this.screenState = this.requestedState;
		switch (this.screenState) {
			case 0:
				this.listMode = 0;
				this.gameMode = 1;
				// The order matters: the game-over panel is set first, prepareStats may replace it
				// with the stats box, and a pending upgrade message replaces either.
				if (this.pet.gameOver) {
					this.gameSubState = 3;
				} else {
					this.gameSubState = 0;
				}

				if (this.pendingStats) {
					this.prepareStats();
				}

				this.playMenuMusic();
				if (this.session.needUpgrade) {
					this.showMessage(strings[184]);
				}
				break;
			case 1:
				this.overlayState = 1;
				break;
			case 3:
				this.subState = 1;
				break;
			case 8:
				this.resetName();
				this.actionState = 0;
				break;
			case 16:
				this.subState = 1;
				break;
			default:
				break;
		}

	}

	/**
	 * Phase 1 updates and draws the scene and asks for job 4 once it finishes; from screen 1 that
	 * request sets phase 2, which draws the frozen scene under the fade and frees it when the fade
	 * ends.
	 */
	private void drawActiveScene(Graphics graphics) {
		switch (this.overlayState) {
			case 1:
				this.activeScene.update();
				this.activeScene.draw(graphics);
				if (this.activeScene.finished) {
					this.setNextState((byte) 4);
				}
				break;
			case 2:
				this.activeScene.draw(graphics);
				if (drawFade(graphics, 0, 0)) {
					this.resetScreenState();
					this.clearScene();
				}
		}

	}

	/**
	 * Releases the scene and drops the overlay image that was built for it.
	 */
	private void clearScene() {
		if (this.activeScene != null) {
			this.activeScene.release();
			this.activeScene = null;
			overlayImage = null;
		}

	}

	/**
	 * Draws overlayImage at x, y when one exists.
	 */
	public static void drawBackdrop(Graphics graphics, int x, int y) {
		if (overlayImage != null) {
			graphics.drawImage(overlayImage, x, y, 0);
		}

	}

	// adds the given value to every non-transparent pixel
	private static Image tintImage(int tint, Image image) {
		// Reads the image's ARGB pixels and returns a new image with alpha.
		int width = image.getWidth();
		int height = image.getHeight();
		int size;
		int[] source = new int[size = width * height];
		int[] tinted = new int[size];

		try {
			// If getRGB fails, source stays all zero, so every pixel counts as transparent and the
			// result is fully clear.
			image.getRGB(source, 0, width, 0, 0, width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < size; ++i) {
			// The arithmetic shift keeps the alpha byte, so any pixel with a non-zero alpha is
			// tinted.
			if (source[i] >> 24 != 0) {
				// The tint is added to the whole int, so a carry in one channel can spill into the
				// next.
				tinted[i] = source[i] + tint;
			} else {
				tinted[i] = source[i];
			}
		}

		return Image.createRGBImage(tinted, width, height, true);
	}

	/**
	 * A mutable image made by createImage(width, height) is fully opaque, so after the fill every
	 * pixel gets the tint.
	 */
	private static void createOverlay(int color, int width, int height, int tint) {
		overlayImage = null;
		overlayImage = Image.createImage(width, height);
		fillScreen(overlayImage.getGraphics(), color);
		overlayImage = tintImage(tint, overlayImage);
	}

	/**
	 * Treats img as a strip of four equal frames: clips to one frame's width and shifts the image
	 * left by frame times that width. With a 40 px wide strip, frame 2 is drawn from x - 20.
	 */
	public static void drawFrame(Graphics g, Image img, int frame, int x, int y) {
		if (img != null) {
			int frameWidth = img.getWidth() / 4;
			g.setClip(x, y, frameWidth, img.getHeight());
			g.drawImage(img, x - frame * frameWidth, y, 0);
		}

	}

	/**
	 * Returns one frame's width, a quarter of the image width, matching the strip drawFrame uses;
	 * 0 for null.
	 */
	public static int halfImageWidth(Image img) {
		if (img != null) {
			return img.getWidth() / 4;
		}
		return 0;
	}

	public static int imageHeight(Image img) {
		if (img != null) {
			return img.getHeight();
		}
		return 0;
	}

	/**
	 * World clock for the pet screen. worldTime counts from 0 to 8000 and then wraps to 0, adding
	 * a day; ticks up to 5000 are daytime, and turning day resets the pet's daily flag and
	 * counter. Every 1000 ticks the pet gets an hourly update, a new idle variant from 0 to 2 and
	 * a chance to start a random action.
	 */
	private void updateTimers() {
		if (this.screenState == 0 && this.gameMode == 1 && this.gameSubState == 0) {
			if (this.session.worldTime < 8000) {
				++this.session.worldTime;
			} else {
				this.session.worldTime = 0;
				++this.pet.days;
				if (this.pet.trackingDays) {
					++this.pet.trackedDays;
				}
			}

			if (this.session.worldTime <= 5000) {
				if (!this.session.isDay) {
					this.session.isDay = true;
					this.pet.dailyFlag = false;
					this.pet.dailyCounter = 0;
				}
			} else if (this.session.isDay) {
				this.session.isDay = false;
			}

			if (this.session.worldTime % 1000 == 0) {
				this.pet.hourlyTick();
				this.pet.idleVariant = randomRange(3, 0);
				// A random action needs the pet outside action 0 phases 2 and 4, no active event,
				// no open panel, and eventChance above a roll of 0 to 99, so eventChance 30
				// succeeds about 30% of the time.
				if ((this.pet.actionType != 0 || this.pet.actionPhase != 2) && (this.pet.actionType != 0 || this.pet.actionPhase != 4) && !this.session.eventActive && this.gameSubState == 0 && this.pet.eventChance > randomRange(100, 0)) {
					this.pet.startRandomAction();
				}
			}
		}

	}

	/**
	 * Returns a value from offset to offset + range - 1: the remainder of nextInt lies between
	 * -(range - 1) and range - 1 and abs folds it to 0 or above; randomRange(3, 0) gives 0, 1 or
	 * 2.
	 */
	public static int randomRange(int range, int offset) {
		return Math.abs(random.nextInt() % range) + offset;
	}

	/**
	 * Measures with the bitmap font when given, else with the platform Font, else returns 0.
	 */
	public static int textWidth(String text, BitmapFont bitmap, Font font) {
		int width = 0;
		if (bitmap != null) {
			width = bitmap.charsWidth(text.toCharArray());
		} else if (font != null) {
			width = font.stringWidth(text);
		}

		return width;
	}

	/**
	 * Draws the backdrop, the title and the menu box, then the visible rows with a box behind the
	 * highlighted one, bobbing arrows above and below, and the left half of the button bar.
	 */
	private void drawMenu(Graphics graphics) {
		fillScreen(graphics, 0);
		this.drawScrollingBackground(graphics, true, false);
		if (this.titleImage != null) {
			graphics.drawImage(this.titleImage, (176 - this.titleImage.getWidth()) / 2, 0, 0);
		}

		int boxY = this.titleHeight + 2;
		graphics.setColor(2106178);
		graphics.fillRect(0, boxY, 176, this.menuAreaHeight);
		graphics.setColor(16777130);
		graphics.fillRect(0, boxY + 3, 176, this.menuAreaHeight - 6);
		graphics.setColor(2106178);
		graphics.fillRect(0, boxY + 4, 176, this.menuAreaHeight - 8);
		graphics.setColor(16777130);
		graphics.fillRect(0, boxY + 6, 176, this.menuAreaHeight - 12);
		drawSideOverlays(graphics, 176 - offsetX, boxY + 6 + this.menuAreaHeight - 12 - offsetY, 0, boxY + 6 + this.menuAreaHeight - 12 - offsetY);
		// Centres the rows vertically; four rows of a 12 px font with 8 px gaps take 72 px, so in
		// a 138 px box the first row sits 33 px below boxY.
		int rowY = boxY + (this.menuAreaHeight - this.visibleRows * FontSizes.largeHeight - (this.visibleRows - 1) * FontSizes.largeHeight * 2 / 3) / 2;
		TextBlock[] rows = new TextBlock[this.visibleRows];
		// hidden entries are skipped: continue (no save), entry 3, more games (not configured)
		int skipped = 0;

		// Skips that fall before menuTopIndex are counted first, so each visible row maps to the
		// right MENU entry; with no saved game and menuTopIndex 2, the first visible row shows
		// MENU[4].
		for (int i = 0; i < this.menuTopIndex; ++i) {
			if (!this.hasSavedGame && i + skipped == 1) {
				++skipped;
			}

			if (i + skipped == 3) {
				++skipped;
			}

			if (!this.moreGamesEnabled && i + skipped == 5) {
				++skipped;
			}
		}

		for (int i = 0; i < this.visibleRows; ++i) {
			int item = this.menuTopIndex + i;
			if (!this.hasSavedGame && item + skipped == 1) {
				++skipped;
			}

			if (item + skipped == 3) {
				++skipped;
			}

			if (!this.moreGamesEnabled && item + skipped == 5) {
				++skipped;
			}

			BitmapFont rowFont;
			if (i == this.menuIndex) {
				rowFont = selectedFont;
			} else {
				rowFont = largeFont;
			}

			int labelWidth;
			// Entry 6 also shows the current sound setting after a colon.
			if (item + skipped != 6) {
				labelWidth = textWidth(lookupStrings(StringIds.MENU)[item + skipped], rowFont, FontSizes.font);
				rows[i] = new TextBlock(lookupStrings(StringIds.MENU)[item + skipped], 176, FontSizes.largeLineHeight, 10, FontSizes.font, true, rowFont);
			} else {
				labelWidth = textWidth(new StringBuffer().append(lookupStrings(StringIds.MENU)[item + skipped]).append(": ").append(this.soundOn ? strings[12] : strings[13]).toString(), rowFont, FontSizes.font);
				rows[i] = new TextBlock(new StringBuffer().append(lookupStrings(StringIds.MENU)[item + skipped]).append(": ").append(this.soundOn ? strings[12] : strings[13]).toString(), 176, FontSizes.largeLineHeight, 10, FontSizes.font, true, rowFont);
			}

			if (i == this.menuIndex) {
				int boxTop = rowY - FontSizes.largeHeight / 3 + 2;
				int boxWidth = labelWidth * 4 / 3;
				int boxHeight = FontSizes.largeHeight * 5 / 3;
				// The highlight box is four thirds of the label width, narrowed so the selection
				// icon still fits on both sides.
				if (this.selectionIcon != null && boxWidth > 176 - this.selectionIcon.getWidth() * 2) {
					boxWidth = 176 - this.selectionIcon.getWidth() * 2;
				}

				drawBox(graphics, (176 - boxWidth) / 2, boxTop, boxWidth, boxHeight);
				if (this.selectionIcon != null) {
					int iconX = (176 - boxWidth) / 2 - this.selectionIcon.getWidth();
					graphics.drawImage(this.selectionIcon, iconX, boxTop, 0);
				}
			}

			rows[i].setStyle((byte) 3, 0, 16777215, 0);
			rows[i].draw(graphics, 0, rowY);
			rowY += FontSizes.largeHeight + FontSizes.largeHeight * 2 / 3;
		}

		int arrowWidth = halfImageWidth(arrowImage);
		int arrowHeight = imageHeight(arrowImage);
		// The arrows sit under the title and below the last row and bob between 0 and 4 px.
		drawFrame(graphics, arrowImage, 2, (176 - arrowWidth) / 2, this.titleHeight + arrowHeight + 4 - this.arrowOffset);
		drawFrame(graphics, arrowIconImage, 1, (176 - arrowWidth) / 2, rowY + this.arrowOffset);
		if (this.bobUp) {
			if (this.arrowOffset < 4) {
				++this.arrowOffset;
			} else {
				this.bobUp = false;
			}
		} else if (this.arrowOffset > 0) {
			--this.arrowOffset;
		} else {
			this.bobUp = true;
		}

		// Only the left half of the button image is drawn on the menu.
		drawEdgeImage(graphics, buttonImage, 0, -1, 220 - height(buttonImage));
	}

	/**
	 * Loads the images for the menu and title screens, reads the saved-pet flag and makes the menu
	 * sound player if there is none. Exceptions are printed, and the menu cursors are reset in any
	 * case.
	 */
	private void loadMenuImages() {
		try {
			this.coverImage = Image.createImage("/res/cover.png");
			menuBackImage = Image.createImage("/res/menuBack.png");
			this.tileWidth = menuBackImage.getWidth();
			this.tileHeight = menuBackImage.getHeight();
			if (this.tileX == null) {
				// The grid has three spare columns and rows and starts two tiles up and left, so
				// the diagonal drift never shows a gap; 32 px tiles give 8 columns and 9 rows
				// starting at -64. It is built only once, so the drift carries on across reloads.
				int cols = 176 / this.tileWidth + 3;
				int rows = 220 / this.tileHeight + 3;
				this.tileX = new int[rows][cols];
				this.tileY = new int[rows][cols];

				for (int row = 0; row < rows; ++row) {
					for (int col = 0; col < cols; ++col) {
						this.tileX[row][col] = (col - 2) * this.tileWidth;
						this.tileY[row][col] = (row - 2) * this.tileHeight;
					}
				}
			}

			this.titleImage = Image.createImage("/res/gameTitle.png");
			this.titleHeight = this.titleImage.getHeight();
			this.titleImage.getWidth();
			this.achievementIcon = Image.createImage("/res/achi.png");
			Storage storage;
			(storage = new Storage()).open("ownPet");
			// A missing value reads as 0, meaning no saved pet.
			if (Storage.getInt("own", 0) == 0) {
				this.hasSavedGame = false;
			} else {
				this.hasSavedGame = true;
			}

			storage.close();
			this.loadMusicTables();
			selectedFont = largeFont;
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.menuIndex = 0;
		this.menuCursor = 0;
		this.menuTopIndex = 0;
		runGc();
	}

	/**
	 * Drops the menu images before a game starts and writes hasSavedGame to "own"; a failed write
	 * is ignored.
	 */
	private void releaseGameScreen() {
		this.coverImage = null;
		menuBackImage = null;
		this.titleImage = null;
		this.selectionIcon = null;
		if (this.overlayAnim != null) {
			this.overlayAnim.sprite.image = null;
		}

		this.overlayAnim = null;
		this.achievementIcon = null;
		selectedFont = null;

		try {
			Storage storage;
			(storage = new Storage()).open("ownPet");
			storage.put("own", new StringBuffer().append("").append(this.hasSavedGame ? 1 : 0).toString());
			storage.close();
		} catch (Exception e) {
		}

		runGc();
	}

	/**
	 * Moves the menu selection and acts on it. Two indices move together: menuIndex and
	 * menuTopIndex for the display, and menuCursor over the full MENU list, which steps over
	 * hidden entries.
	 */
	private void handleMenuInput() {
		int length = lookupStrings(StringIds.MENU).length;
		if (!this.hasSavedGame) {
			--length;
		}

		if (!this.moreGamesEnabled) {
			--length;
		}

		// Entry 3 is always hidden, so it is always taken off the count of entries shown.
		--length;
		if (!Input.isPressed(4) && !Input.isPressed(1)) {
			if (Input.isPressed(8) || Input.isPressed(2)) {
				// Down moves the highlight, then scrolls, then wraps to the top once the last
				// entry shown is reached.
				if (this.menuIndex < this.visibleRows - 1) {
					++this.menuIndex;
				} else if (this.menuIndex + this.menuTopIndex < length - 1) {
					++this.menuTopIndex;
				} else {
					this.menuIndex = 0;
					this.menuTopIndex = 0;
				}

				if (this.menuCursor < lookupStrings(StringIds.MENU).length - 1) {
					++this.menuCursor;
				} else {
					this.menuCursor = 0;
				}

				// Skips are checked in ascending order when moving down and descending order when
				// moving up, so several hidden entries in a row are stepped over; with no save,
				// going down from 0 lands on 2, and going up from 4 lands on 2 and then 0.
				if (!this.hasSavedGame && this.menuCursor == 1) {
					++this.menuCursor;
				}

				if (this.menuCursor == 3) {
					++this.menuCursor;
				}

				if (!this.moreGamesEnabled && this.menuCursor == 5) {
					++this.menuCursor;
				}
			} else if (Input.isPressed(1048576) || Input.isPressed(65536)) {
				// Entry 0 starts a new game, asking first through info type 2 when a pet exists; 1
				// continues; 2 opens achievements; 3 runs job 7; 4 shows high scores; 5 opens the
				// more-games URL; 6 toggles sound; 7 and 8 open the text pages; 9 asks to exit.
				switch (this.menuCursor) {
					case 0:
						if (this.hasSavedGame) {
							this.openMenu((byte) 2);
						} else {
							this.startFlag = 1;
							this.requestState((byte) 8);
						}
						break;
					case 1:
						this.setNextState((byte) 1);
						break;
					case 2:
						this.prepareAchievements();
						this.requestState((byte) 18);
						break;
					case 3:
						this.setNextState((byte) 7);
						break;
					case 4:
						this.requestState((byte) 14);
						this.scoreScroll = 0;
						break;
					case 5:
						if (moreGamesUrl != null) {
							try {
								Panda.instance.platformRequest(moreGamesUrl);
							} catch (ConnectionNotFoundException e) {
								e.printStackTrace();
							}
						}
						break;
					case 6:
						this.soundOn = !this.soundOn;
						if (this.soundOn) {
							if (this.soundPlayer != null) {
								this.soundPlayer.play(0, -1);
							}
						} else {
							this.pauseMusic();
						}
						break;
					case 7:
						this.requestState((byte) 10);
						if (this.listTextA != null && this.listTextA.scroller != null) {
							this.listTextA.page = 0;
							this.listTextA.scroller.offset = 0;
						}
						break;
					case 8:
						this.requestState((byte) 11);
						if (this.versionText != null && this.versionText.scroller != null) {
							this.versionText.page = 0;
							this.versionText.scroller.offset = 0;
						}
						break;
					case 9:
						this.openMenu((byte) 0);
				}
			}
		} else {
			if (this.menuIndex > 0) {
				--this.menuIndex;
			} else if (this.menuTopIndex > 0) {
				--this.menuTopIndex;
			} else {
				this.menuIndex = this.visibleRows - 1;
				// Wrapping up shows the last page: the highlight goes to the bottom row and the
				// top becomes the number of entries shown minus visibleRows.
				this.menuTopIndex = length - this.menuIndex - 1;
			}

			if (this.menuCursor > 0) {
				--this.menuCursor;
			} else {
				this.menuCursor = lookupStrings(StringIds.MENU).length - 1;
			}

			if (!this.moreGamesEnabled && this.menuCursor == 5) {
				--this.menuCursor;
			}

			if (this.menuCursor == 3) {
				--this.menuCursor;
			}

			if (!this.hasSavedGame && this.menuCursor == 1) {
				--this.menuCursor;
			}
		}

	}

	/**
	 * Loads the pet screen images. Each sub-list gets its file images plus blankIcon as its final
	 * entry, and all list cursors are reset, even when loading failed partway.
	 */
	private void loadGameImages() {
		try {
			this.blankIcon = Image.createImage("/res/bb.png");
			this.hungerIcons = new Image[4];

			for (int i = 0; i < this.hungerIcons.length; ++i) {
				this.hungerIcons[i] = Image.createImage(new StringBuffer().append("/res/b").append(i).append(".png").toString());
			}

			this.gameButtonIcons = new Image[4];

			for (int i = 0; i < this.gameButtonIcons.length - 1; ++i) {
				this.gameButtonIcons[i] = Image.createImage(new StringBuffer().append("/res/gb").append(i).append(".png").toString());
			}

			this.gameButtonIcons[this.gameButtonIcons.length - 1] = this.blankIcon;
			this.toyIcons = new Image[5];

			for (int i = 0; i < this.toyIcons.length - 1; ++i) {
				this.toyIcons[i] = Image.createImage(new StringBuffer().append("/res/ib").append(i).append(".png").toString());
			}

			this.toyIcons[this.toyIcons.length - 1] = this.blankIcon;
			this.foodIcons = new Image[4];

			for (int i = 0; i < this.foodIcons.length - 1; ++i) {
				this.foodIcons[i] = Image.createImage(new StringBuffer().append("/res/fb").append(i).append(".png").toString());
			}

			this.foodIcons[this.foodIcons.length - 1] = this.blankIcon;
			this.background = new Animation("/res/bg0.dat", "/res/bg0.png");
			this.selectorImage = Image.createImage("/res/ifSelector.png");
			this.cardIcons = new Image[7];

			for (int i = 0; i < 7; ++i) {
				this.cardIcons[i] = Image.createImage(new StringBuffer().append("/res/l").append(i).append(".png").toString());
			}

			this.headImage = Image.createImage("/res/head.png");
			this.smallPandaImage = Image.createImage("/res/pandaB.png");
			this.subSelectorImage = Image.createImage("/res/ifSubselector.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.foodTop = 0;
		this.itemTop = 0;
		this.toyTop = 0;
		this.foodOffset = 0;
		this.itemOffset = 0;
		this.toyOffset = 0;
		this.selectedHunger = 0;
		this.cleanSelected = 0;
	}

	/**
	 * Drops every pet screen image and animation and the pet's sprites, then collects garbage; pet
	 * must already exist.
	 */
	private void releaseGameImages() {
		this.blankIcon = null;
		if (this.hungerIcons != null) {
			for (int i = 0; i < this.hungerIcons.length; ++i) {
				this.hungerIcons[i] = null;
			}
		}

		this.hungerIcons = null;
		if (this.gameButtonIcons != null) {
			for (int i = 0; i < this.gameButtonIcons.length; ++i) {
				this.gameButtonIcons[i] = null;
			}
		}

		this.gameButtonIcons = null;
		if (this.toyIcons != null) {
			for (int i = 0; i < this.toyIcons.length; ++i) {
				this.toyIcons[i] = null;
			}
		}

		this.toyIcons = null;
		if (this.foodIcons != null) {
			for (int i = 0; i < this.foodIcons.length; ++i) {
				this.foodIcons[i] = null;
			}
		}

		this.foodIcons = null;
		this.background = null;
		this.selectorImage = null;
		this.pet.releaseSprites();
		if (this.extraIcons != null) {
			for (int i = 0; i < this.extraIcons.length; ++i) {
				this.extraIcons[i] = null;
			}
		}

		this.extraIcons = null;
		if (this.cardIcons != null) {
			for (int i = 0; i < this.cardIcons.length; ++i) {
				this.cardIcons[i] = null;
			}
		}

		this.cardIcons = null;
		if (this.unusedIcons != null) {
			for (int i = 0; i < this.unusedIcons.length; ++i) {
				this.unusedIcons[i] = null;
			}
		}

		this.unusedIcons = null;
		this.headImage = null;
		this.extraImage = null;
		if (this.menuImages != null) {
			for (int i = 0; i < this.menuImages.length; ++i) {
				this.menuImages[i] = null;
			}
		}

		this.menuImages = null;
		if (this.tempAnim != null) {
			this.tempAnim.sprite.image = null;
		}

		this.tempAnim = null;
		this.subSelectorImage = null;
		if (statusAnim != null) {
			statusAnim.sprite.image = null;
		}

		statusAnim = null;
		if (this.tempOverlay != null) {
			this.tempOverlay.sprite.image = null;
		}

		this.tempOverlay = null;
		runGc();
	}

	private void createPet() {
		this.pet = new Pet(this);
	}

	/**
	 * Draws the five name slots, each as wide as a "W" with 7 px gaps, centred, with arrows above
	 * and below the slot being edited. With 8 px characters the slots take 5 * 8 + 4 * 7 = 68 px,
	 * starting at x 54.
	 */
	private void drawNameEntry(Graphics graphics) {
		this.drawScrollingBackground(graphics, true, true);
		TextBlock title;
		(title = new TextBlock(strings[87], 176, FontSizes.largeLineHeight, 1, FontSizes.font, true, largeFont)).setStyle((byte) 3, 0, 16777215, 0);
		title.draw(graphics, 0, 17 + FontSizes.largeLineHeight);
		int offset = 0;
		int charWidth = textWidth("W", smallFont, FontSizes.font);
		int arrowWidth = halfImageWidth(arrowIconImage);
		int arrowHeight = imageHeight(arrowIconImage);
		int startX = (176 - this.nameBuffer.length() * charWidth - (this.nameBuffer.length() - 1) * 7) / 2;
		int startY = 17 + (165 - (FontSizes.largeLineHeight + arrowHeight * 2)) / 2;
		for (int i = 0; i < this.nameBuffer.length(); ++i) {
			drawText(graphics, String.valueOf(this.nameBuffer.charAt(i)), startX + offset, startY + arrowHeight, 0, charWidth, 1, FontSizes.font, (byte) 0, true, smallFont);
			if (i == this.nameCursor) {
				drawFrame(graphics, arrowIconImage, 2, startX + offset - (arrowWidth - charWidth) / 2 - 2, startY);
				drawFrame(graphics, arrowIconImage, 1, startX + offset - (arrowWidth - charWidth) / 2 - 2, startY + arrowHeight + FontSizes.smallLineHeight - 2);
			}
			offset += charWidth + 7;
		}
		clipFullScreen(graphics);
		drawUnderline(graphics, startX, startY + arrowHeight * 2 + FontSizes.smallLineHeight, this.nameBuffer.length() * charWidth + (this.nameBuffer.length() - 1) * 7);
		// Both halves of the button bar show once the name has a non-space character; an all-space
		// name shows only the right half.
		if (!this.nameBuffer.toString().equals(this.emptyName)) {
			drawEdgeImage(graphics, buttonImage, 0, 176 - halfWidth(buttonImage), 220 - height(buttonImage) - 1);
			return;
		}
		drawEdgeImage(graphics, buttonImage, -1, 176 - halfWidth(buttonImage), 220 - height(buttonImage) - 1);
	}

	/**
	 * Keys 2 and 1 step the current slot through the 37-character alphabet of letters, digits and
	 * space, wrapping at both ends. Keys 8 and 4 move between slots, wrapping, and look up
	 * letterIndex again so the next step starts from that slot's character.
	 */
	private void handleNameInput() {
		if (Input.isPressed(2)) {
			if (this.letterIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1) {
				++this.letterIndex;
			} else {
				this.letterIndex = 0;
			}
			this.nameBuffer.setCharAt(this.nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(this.letterIndex));
		} else if (Input.isPressed(1)) {
			if (this.letterIndex > 0) {
				--this.letterIndex;
			} else {
				this.letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1;
			}
			this.nameBuffer.setCharAt(this.nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(this.letterIndex));
		}
		if (Input.isPressed(8)) {
			if (this.nameCursor < this.nameBuffer.length() - 1) {
				++this.nameCursor;
			} else {
				this.nameCursor = 0;
			}
			this.currentChar = this.nameBuffer.charAt(this.nameCursor);
			for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length(); ++i) {
				if (this.currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(i)) {
					this.letterIndex = i;
					break;
				}
			}
		} else if (Input.isPressed(4)) {
			if (this.nameCursor > 0) {
				--this.nameCursor;
			} else {
				this.nameCursor = this.nameBuffer.length() - 1;
			}
			this.currentChar = this.nameBuffer.charAt(this.nameCursor);
			for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length(); ++i) {
				if (this.currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(i)) {
					this.letterIndex = i;
					break;
				}
			}
		}
		if (!Input.isPressed(1048576) && !Input.isPressed(65536)) {
			if (Input.isPressed(131072)) {
				this.requestState((byte) 3);
			}
		} else if (!this.nameBuffer.toString().equals(this.emptyName)) {
			this.hasSavedGame = false;
			this.petName = this.nameBuffer.toString();
			this.setNextState((byte) 6);
		}
	}

	/**
	 * Resets the name to five copies of the alphabet's first letter with the cursor on the first
	 * slot.
	 */
	private void resetName() {
		this.nameBuffer = new StringBuffer(new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1))
				.toString());
		this.nameCursor = 0;
		this.letterIndex = 0;
	}

	// draws the left and/or right half of a two-part button image; a negative flag hides that side
	private static void drawEdgeImage(Graphics graphics, Image image, int left, int right, int y) {
		boolean drawLeft = true;
		boolean drawRight = true;
		if (left < 0) {
			drawLeft = false;
		}
		if (right < 0) {
			drawRight = false;
		}
		int rightX = 176 - halfWidth(image);
		if (image != null) {
			int half = image.getWidth() / 2;
			int imgHeight = image.getHeight();
			if (drawLeft) {
				graphics.setClip(0, y, half, imgHeight);
				graphics.drawImage(image, 0, y, 0);
			}
			if (drawRight) {
				graphics.setClip(rightX, y, half, imgHeight);
				graphics.drawImage(image, rightX - half, y, 0);
			}
		}
	}

	private static int halfWidth(Image image) {
		if (image != null) {
			return image.getWidth() / 2;
		}
		return 0;
	}

	private static int height(Image image) {
		if (image != null) {
			return image.getHeight();
		}
		return 0;
	}

	/**
	 * Writes world time, day flag, tutorial index and upgrade flag to "world" as strings, with the
	 * flags as 1 or 0, and writes own=0 when no pet is kept; exceptions are printed.
	 */
	public final void saveGame() {
		Storage storage = new Storage();
		try {
			storage.open("world");
			storage.put("worldTime", new StringBuffer().append("").append(this.session.worldTime).toString());
			storage.put("isDay", new StringBuffer().append("").append(this.session.isDay ? 1 : 0).toString());
			storage.put("tutorialIndex", new StringBuffer().append("").append(this.session.tutorialIndex).toString());
			storage.put("isNeedUpgrade", new StringBuffer().append("").append(this.session.needUpgrade ? 1 : 0).toString());
			storage.close();
			if (!this.hasSavedGame) {
				Storage petStorage;
				(petStorage = new Storage()).open("ownPet");
				petStorage.put("own", "0");
				petStorage.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		runGc();
	}

	/**
	 * Returns the block's line count times lineHeight, its height in pixels, which callers use for
	 * vertical centring; 0 for null.
	 */
	public static int textBlockWidth(TextBlock block, int lineHeight) {
		if (block != null) {
			return block.lines.length * lineHeight;
		}
		return 0;
	}

	/**
	 * Reads the "world" record back into the session, treating missing values as 0 and so as false
	 * for the flags.
	 */
	private void loadWorldState() {
		Storage storage = new Storage();
		try {
			storage.open("world");
			this.session.worldTime = Storage.getInt("worldTime", 0);
			int isDay = Storage.getInt("isDay", 0);
			this.session.isDay = isDay == 1;
			this.session.tutorialIndex = Storage.getInt("tutorialIndex", 0);
			int needUpgrade = Storage.getInt("isNeedUpgrade", 0);
			this.session.needUpgrade = needUpgrade == 1;
			storage.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		runGc();
	}

	/**
	 * Draws the pause options in a panel with a box behind the selected row and the sound row
	 * showing its setting. The fade runs here after a request for loading, and the button bar is
	 * hidden during it.
	 */
	private void drawOptions(Graphics graphics) {
		drawScreenFrame(graphics, PandaCanvas.maskDrawer, panelBackground);
		drawPanel(graphics, 29, 55, 117, 110, false);
		int length = lookupStrings(StringIds.OPTIONS).length;
		// Rows are two small heights apart; five rows of 10 px take 90 px, so the first starts at
		// 59 + (102 - 90) / 2 = 65.
		int rowY = 59 + (102 - (length + length - 1) * FontSizes.smallHeight) / 2;

		for (int i = 0; i < length; ++i) {
			TextBlock label;
			int labelWidth;
			if (i != 1) {
				label = new TextBlock(lookupStrings(StringIds.OPTIONS)[i], 109, FontSizes.smallHeight, 1, FontSizes.font, true, smallFont);
				labelWidth = textWidth(lookupStrings(StringIds.OPTIONS)[i], smallFont, FontSizes.font);
			} else {
				label = new TextBlock(new StringBuffer().append(lookupStrings(StringIds.OPTIONS)[i]).append(": ").append(this.soundOn ? strings[12] : strings[13]).toString(), 109, FontSizes.smallHeight, 1, FontSizes.font, true, smallFont);
				labelWidth = textWidth(new StringBuffer().append(lookupStrings(StringIds.OPTIONS)[i]).append(": ").append(this.soundOn ? strings[12] : strings[13]).toString(), smallFont, FontSizes.font);
			}

			label.setStyle((byte) 3, 0, 16777215, 0);
			int boxWidth;
			// The highlight box is one and a half times the label width, at least 35 px.
			if ((boxWidth = labelWidth * 3 / 2) < 35) {
				boxWidth = 35;
			}

			if (i == this.classSelection) {
				drawBox(graphics, (176 - boxWidth) / 2, rowY - (FontSizes.smallHeight * 2 - FontSizes.smallHeight) / 2, boxWidth, FontSizes.smallHeight * 2);
			}

			label.draw(graphics, 33, rowY);
			rowY += FontSizes.smallHeight * 2;
		}

		if (this.listState == 1 && drawFade(graphics, 0, 0)) {
			this.resetScreenState();
		}

		if (this.listState != 1) {
			drawEdgeImage(graphics, buttonImage, 0, 176 - halfWidth(buttonImage), 220 - height(buttonImage));
		}

	}

	/**
	 * Reads input only in phase 0. Entry 0 and the back key resume where the options were opened
	 * from by setting screenState directly, so that screen's sub-states are kept; 1 toggles sound;
	 * 2 opens the text page; 3 asks to return to the menu and 4 asks to exit, through info types
	 * chosen by optionsParam.
	 */
	private void handleOptionsInput() {
		if (this.listState == 0) {
			if (Input.isPressed(1)) {
				if (this.classSelection > 0) {
					--this.classSelection;
					return;
				}
				this.classSelection = lookupStrings(StringIds.OPTIONS).length - 1;
				return;
			}
			if (Input.isPressed(2)) {
				if (this.classSelection < lookupStrings(StringIds.OPTIONS).length - 1) {
					++this.classSelection;
					return;
				}
				this.classSelection = 0;
				return;
			}
			if (Input.isPressed(1048576) || Input.isPressed(65536)) {
				switch (this.classSelection) {
					case 0:
						if (this.optionsParam == 0) {
							this.screenState = 0;
							this.playMenuMusic();
							return;
						}
						if (this.optionsParam == 1) {
							this.screenState = 1;
							return;
						}
						break;
					case 1:
						this.soundOn = !this.soundOn;
						if (this.soundOn && this.soundPlayer != null) {
							// With sound turned on, track 1 is played so the change can be heard.
							this.soundPlayer.play(1, 1);
							return;
						}
						break;
					case 2:
						this.pendingMenu = true;
						this.requestState((byte) 10);
						if (this.listTextA != null && this.listTextA.scroller != null) {
							this.listTextA.page = 0;
							this.listTextA.scroller.offset = 0;
							return;
						}
						break;
					case 3:
						if (this.optionsParam == 0) {
							this.openMenu((byte) 3);
							return;
						}
						if (this.optionsParam == 1) {
							this.openMenu((byte) 6);
							return;
						}
						break;
					case 4:
						if (this.optionsParam == 0) {
							this.openMenu((byte) 1);
							return;
						}
						if (this.optionsParam == 1) {
							this.openMenu((byte) 5);
						}
						break;
					default:
						break;
				}
				return;
			}
			if (Input.isPressed(131072)) {
				if (this.optionsParam == 0) {
					this.screenState = 0;
					this.playMenuMusic();
					return;
				}
				if (this.optionsParam == 1) {
					this.screenState = 1;
				}
			}
		}
	}

	/**
	 * Opens the pause options from the current screen with the cursor and phase reset, remembering
	 * where to return.
	 */
	private void setPendingScene(byte param) {
		this.lastState = this.screenState;
		this.screenState = 4;
		this.optionsParam = param;
		this.listState = 0;
		this.classSelection = 0;
	}

	/**
	 * Draws a bobbing arrow in the bottom-left corner, moving 0 to 5 px; it is hidden while a fade
	 * runs.
	 */
	private void drawArrowBob(Graphics graphics) {
		if (!PandaCanvas.transitionDone) {
			return;
		}
		drawFrame(graphics, arrowImage, 1, 0, 220 - imageHeight(arrowImage) - this.arrowBob);
		if (this.bobUp) {
			if (this.arrowBob < 5) {
				++this.arrowBob;
				return;
			}

			this.bobUp = false;
			return;
		}

		if (this.arrowBob > 0) {
			--this.arrowBob;
			return;
		}
		this.bobUp = true;
	}

	/**
	 * Creates ten drifters, each given a random card index below the number of card icons; nothing
	 * happens when no card icons were loaded.
	 */
	private void createParticles() {
		if (this.cardIcons != null) {
			this.particles = new Drifter[10];
			for (int i = 0; i < 10; ++i) {
				this.particles[i] = new Drifter(this);
				this.particles[i].spawn(Math.abs(PandaCanvas.random.nextInt() % this.cardIcons.length));
			}
		}
	}

	private void drawCards(Graphics graphics) {
		if (this.particles != null) {
			for (int i = 0; i < this.particles.length; ++i) {
				if (this.particles[i].active) {
					this.particles[i].draw(graphics);
				}
			}
		}

		this.updateCards();
	}

	/**
	 * Every 11th frame (the counter runs 0 to 10) each inactive drifter is given a new random
	 * card.
	 */
	private void updateCards() {
		if (this.particleTick < 10) {
			++this.particleTick;
			return;
		}
		this.particleTick = 0;
		if (this.particles != null) {
			for (int i = 0; i < this.particles.length; ++i) {
				if (!this.particles[i].active) {
					this.particles[i].spawn(Math.abs(PandaCanvas.random.nextInt() % this.cardIcons.length));
				}
			}
		}
	}

	/**
	 * Width of the current frame: entry 2 minus entry 0 of its bounds; 0 for null.
	 */
	public static int spriteWidth(Animation animation) {
		if (animation != null) {
			int[] bounds;
			return (bounds = animation.getFrameBounds(animation.currentFrame))[2] - bounds[0];
		}
		return 0;
	}

	/**
	 * Height of the current frame: entry 3 minus entry 1 of its bounds; 0 for null.
	 */
	public static int spriteHeight(Animation animation) {
		if (animation != null) {
			int[] bounds;
			return (bounds = animation.getFrameBounds(animation.currentFrame))[3] - bounds[1];
		}
		return 0;
	}

	/**
	 * Draws the text page for screen 10 inside the bordered band, with arrows while earlier or
	 * later pages exist.
	 */
	private void drawListScreen(Graphics graphics) {
		this.drawScrollingBackground(graphics, true, true);
		int arrowWidth = halfImageWidth(arrowIconImage);
		int arrowHeight = imageHeight(arrowIconImage);
		drawText(graphics, lookupStrings(StringIds.MENU)[7], 0, 17 + FontSizes.largeLineHeight / 2, 0, 176, 1, FontSizes.font, (byte) 3, true, largeFont);
		if (this.listTextA == null) {
			// Lines per page are the band height less the title and four arrow heights; 165 - 16 -
			// 40 = 109 px of 12 px lines gives 9.
			this.listTextA = new TextBlock(strings[19], 142, FontSizes.smallLineHeight, (165 - FontSizes.largeLineHeight - arrowHeight * 4) / FontSizes.smallLineHeight, FontSizes.font, true, smallFont);
			this.listTextA.setStyle((byte) 3, 0, 16777215, 0);
		}

		this.listTextA.draw(graphics, 17, 17 + arrowHeight * 2 + FontSizes.largeLineHeight);
		clipFullScreen(graphics);
		if (this.listTextA.page > 0) {
			drawFrame(graphics, arrowIconImage, 2, (176 - arrowWidth) / 2, 17);
		}

		if (this.listTextA.page < this.listTextA.pageCount - 1) {
			drawFrame(graphics, arrowIconImage, 1, (176 - arrowWidth) / 2, 182 - arrowHeight);
		}

		drawEdgeImage(graphics, buttonImage, -1, 176 - halfWidth(buttonImage), 220 - height(buttonImage) - 1);
	}

	/**
	 * The back key returns to the menu, or straight to the options when the page was opened from
	 * there; other keys page the text.
	 */
	private void handleListInput() {
		if (Input.isPressed(131072)) {
			if (!this.pendingMenu) {
				this.requestState((byte) 3);
			} else {
				this.pendingMenu = false;
				this.screenState = 4;
			}
		} else if (this.listTextA != null) {
			this.listTextA.handleInput((byte) 1);
		}
	}

	/**
	 * Same layout as the text page, showing the about lines with the application version in entry
	 * 9.
	 */
	private void drawCreditsScreen(Graphics graphics) {
		this.drawScrollingBackground(graphics, true, true);
		int arrowWidth = halfImageWidth(arrowIconImage);
		int arrowHeight = imageHeight(arrowIconImage);
		drawText(graphics, lookupStrings(StringIds.MENU)[8], 0, 17 + FontSizes.largeLineHeight / 2, 0, 176, 1, FontSizes.font, (byte) 3, true, largeFont);
		if (this.versionText == null) {
			String[] lines;
			(lines = lookupStrings(StringIds.ABOUT))[9] = Panda.instance.getAppProperty("MIDlet-Version");
			this.versionText = new TextBlock(lines, 142, FontSizes.smallLineHeight, (165 - FontSizes.largeLineHeight - arrowHeight * 4) / FontSizes.smallLineHeight, FontSizes.font, true, smallFont);
			this.versionText.setStyle((byte) 3, 0, 16777215, 0);
		}

		this.versionText.draw(graphics, 17, 17 + arrowHeight * 2 + FontSizes.largeLineHeight);
		clipFullScreen(graphics);
		if (this.versionText.page > 0) {
			drawFrame(graphics, arrowIconImage, 2, (176 - arrowWidth) / 2, 17);
		}

		if (this.versionText.page < this.versionText.pageCount - 1) {
			drawFrame(graphics, arrowIconImage, 1, (176 - arrowWidth) / 2, 182 - arrowHeight);
		}

		drawEdgeImage(graphics, buttonImage, -1, 176 - halfWidth(buttonImage), 220 - height(buttonImage) - 1);
	}

	private void handleAboutInput() {
		if (Input.isPressed(131072)) {
			this.requestState((byte) 3);
		} else if (this.versionText != null) {
			this.versionText.handleInput((byte) 1);
		}

	}

	/**
	 * Switches straight to the confirmation panel of the given type, remembering the screen it
	 * came from.
	 */
	private void openMenu(byte type) {
		this.lastState = this.screenState;
		this.screenState = 13;
		this.infoType = type;
	}

	/**
	 * Draws the panel's backdrop for its type (the menu, or the framed screen used by the options)
	 * with its message centred in a panel.
	 */
	private void drawInfo(Graphics graphics) {
		clipFullScreen(graphics);
		String text = "";
		switch (this.infoType) {
			case 0:
				this.drawMenu(graphics);
				text = strings[79];
				break;
			case 1:
			case 5:
				drawScreenFrame(graphics, PandaCanvas.maskDrawer, panelBackground);
				text = strings[79];
				break;
			case 2:
				this.drawMenu(graphics);
				text = strings[1];
				break;
			case 3:
			case 6:
				drawScreenFrame(graphics, PandaCanvas.maskDrawer, panelBackground);
				text = strings[81];
				break;
			default:
				break;
		}
		drawPanel(graphics, 29, 55, 117, 110, false);
		TextBlock block;
		(block = new TextBlock(text, 101, FontSizes.smallLineHeight, 102 / FontSizes.smallLineHeight, FontSizes.font, true, smallFont)).setStyle((byte) 3, 0, 16777215, 0);
		block.draw(graphics, 37, 59 + (102 - textBlockWidth(block, FontSizes.smallLineHeight)) / 2);
		drawEdgeImage(graphics, buttonImage, 0, 176 - halfWidth(buttonImage), 220 - height(buttonImage));
	}

	private void handleInfoInput() {
		// Confirm: types 0, 1 and 5 exit the application. Type 2 goes to name entry, where a
		// confirmed name drops the save. Types 3 and 6 return to the menu.
		if (Input.isPressed(1048576) || Input.isPressed(65536)) {
			switch (this.infoType) {
				case 0:
				case 1:
				case 5:
					Panda.instance.destroyApp(true);
					return;
				case 2:
					this.startFlag = 1;
					this.requestState((byte) 8);
					break;
				case 3:
				case 6:
					if (this.pet.gameOver) {
						this.hasSavedGame = false;
					}
					// Setting screen 4 first makes setNextState take the options fade-out path, so
					// the pet screen resources can be released while the fade runs toward job 2.
					this.screenState = 4;
					this.setNextState((byte) 2);
					this.releaseGameImages();
					this.clearScene();
					this.stopGameMusic();
					runGc();
					return;
				default:
					break;
			}
			return;
		}
		// Back returns to the menu for types 0 and 2 and to the options for the others.
		if (Input.isPressed(131072)) {
			switch (this.infoType) {
				case 0:
				case 2:
					this.lastState = this.screenState;
					this.screenState = 3;
					break;
				case 1:
				case 3:
				case 5:
				case 6:
					this.lastState = this.screenState;
					this.screenState = 4;
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Draws the status page: a top box with the pet's head, name, level, days and score, and a
	 * lower box with four labelled percentage bars.
	 */
	private void drawStatusPanel(Graphics graphics) {
		drawScreenFrame(graphics, PandaCanvas.maskDrawer, panelBackground);
		int headHeight = 0;
		int headSlot = 0;
		if (this.extraImage != null) {
			this.extraImage.getWidth();
			this.extraImage.getHeight();
		}
		int panelX = add(10, 0);
		int panelY = add(10, 0);
		drawFramedBox(graphics, PandaCanvas.maskDrawer, panelImage, panelX, panelY, 156, 58);
		drawFramedBox(graphics, PandaCanvas.maskDrawer, panelImage, panelX, panelY + 58 + 6, 156, 136);
		if (this.headImage != null) {
			headHeight = this.headImage.getHeight();
			// The head column is five quarters of the head width plus padding; a 32 px head gives
			// a 40 px slot and a 6 + 4 + 40 = 50 px column.
			headSlot = this.headImage.getWidth() * 5 / 4;
			graphics.setColor(3381606);
			graphics.fillRect(panelX, panelY + 38, 6 + (headSlot - this.headImage.getWidth()) / 2 + headSlot, 19);
			graphics.drawImage(this.headImage, panelX + (6 + (headSlot - this.headImage.getWidth()) / 2 + headSlot - this.headImage.getWidth()) / 2, panelY + 6, 0);
			graphics.fillRect(panelX + 6 + (headSlot - this.headImage.getWidth()) / 2 + headSlot - 2, panelY, 2, 58);
		}
		int textX = panelX + 6;
		int textY = panelY + 6;
		TextBlock nameBlock;
		(nameBlock = new TextBlock(this.pet.name, 6 + (headSlot - this.headImage.getWidth()) / 2 + headSlot, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont)).setStyle((byte) 3, 0, 16777215, 0);
		nameBlock.draw(graphics, textX - 6, textY + headHeight);
		drawUnderline(graphics, textX - 6 + (6 + (headSlot - this.headImage.getWidth()) / 2) / 2, textY + headHeight + FontSizes.smallLineHeight, headSlot);

		int levelY = textY + (46 - FontSizes.smallLineHeight * 4) / 2;
		TextBlock levelLabel;
		(levelLabel = new TextBlock(new StringBuffer().append(strings[113]).append(" :").toString(), 132 - headSlot, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 0, 0, 16777215, 0);
		levelLabel.draw(graphics, textX + headSlot + 12, levelY);
		int levelLabelWidth = textWidth(new StringBuffer().append(strings[113]).append(" :").toString(), smallFont, FontSizes.font);
		drawUnderline(graphics, textX + headSlot + 12 + levelLabelWidth, levelY + FontSizes.smallLineHeight - 2, 144 - headSlot - levelLabelWidth - 12);
		int valueWidth = 144 - headSlot - levelLabelWidth - 12;
		int levelX = textX + headSlot + 12 + textWidth(new StringBuffer().append(strings[113]).append(" :").toString(), smallFont, FontSizes.font);
		TextBlock levelValue;
		(levelValue = new TextBlock(new StringBuffer().append("").append(this.pet.level + 1).toString(), valueWidth, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 3, 0, 16777215, 0);
		levelValue.draw(graphics, levelX, levelY + FontSizes.smallLineHeight - 2 - FontSizes.smallLineHeight + 0);

		int daysY = levelY + FontSizes.smallLineHeight * 3 / 2;
		TextBlock daysLabel;
		(daysLabel = new TextBlock(new StringBuffer().append(strings[115]).append(" :").toString(), 132 - headSlot, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 0, 0, 16777215, 0);
		daysLabel.draw(graphics, textX + headSlot + 12, daysY);
		int daysLabelWidth = textWidth(new StringBuffer().append(strings[115]).append(" :").toString(), smallFont, FontSizes.font);
		drawUnderline(graphics, textX + headSlot + 12 + daysLabelWidth, daysY + FontSizes.smallLineHeight - 2, 144 - headSlot - daysLabelWidth - 12);
		int daysX = textX + headSlot + 12 + daysLabelWidth;
		TextBlock daysValue;
		(daysValue = new TextBlock(new StringBuffer().append("").append(this.pet.days).toString(), 144 - headSlot - daysLabelWidth - 12, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 3, 0, 16777215, 0);
		daysValue.draw(graphics, daysX, daysY + FontSizes.smallLineHeight - 2 - FontSizes.smallLineHeight);

		int scoreY = daysY + FontSizes.smallLineHeight * 3 / 2;
		TextBlock scoreLabel;
		(scoreLabel = new TextBlock(new StringBuffer().append(strings[84]).append(" :").toString(), 132 - headSlot, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 0, 0, 16777215, 0);
		scoreLabel.draw(graphics, textX + headSlot + 12, scoreY);
		int scoreLabelWidth = textWidth(new StringBuffer().append(strings[84]).append(" :").toString(), smallFont, FontSizes.font);
		drawUnderline(graphics, textX + headSlot + 12 + scoreLabelWidth, scoreY + FontSizes.smallLineHeight - 2, 144 - headSlot - scoreLabelWidth - 12);
		int scoreX = textX + headSlot + 12 + scoreLabelWidth;
		TextBlock scoreValue;
		(scoreValue = new TextBlock(new StringBuffer().append("").append(this.pet.score).toString(), 144 - headSlot - scoreLabelWidth - 12, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 3, 0, 16777215, 0);
		scoreValue.draw(graphics, scoreX, scoreY + FontSizes.smallLineHeight - 2 - FontSizes.smallLineHeight);

		int barHeight = FontSizes.smallHeight * 3 / 2;
		// The four label and bar pairs are centred vertically in the lower box, which starts 64 px
		// below the top box.
		int barY = add(10, 0) + (64 + (136 - (barHeight * 4 + FontSizes.smallLineHeight * 4 + 12 + 8)) / 2);
		int barX = textX + 6;

		TextBlock hungerLabel;
		(hungerLabel = new TextBlock(new StringBuffer().append(strings[106]).append(":").toString(), 132, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 0, 0, 16777215, 0);
		hungerLabel.draw(graphics, barX, barY);
		drawUnderline(graphics, barX, barY + FontSizes.smallHeight + 2, textWidth(new StringBuffer().append(strings[106]).append(":").toString(), smallFont, FontSizes.font));
		barY += FontSizes.smallLineHeight + 3;
		drawStatBar(graphics, barX, barY, 132, this.pet.hunger);
		TextBlock hungerValue;
		(hungerValue = new TextBlock(new StringBuffer().append(this.pet.hunger).append("%").toString(), 132, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 3, 0, 16777215, 0);
		hungerValue.draw(graphics, barX, barY + (barHeight - FontSizes.smallLineHeight) / 2 + 1);
		barY += 3 + FontSizes.smallLineHeight;

		TextBlock tirednessLabel;
		(tirednessLabel = new TextBlock(new StringBuffer().append(strings[108]).append(":").toString(), 132, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 0, 0, 16777215, 0);
		tirednessLabel.draw(graphics, barX, barY);
		drawUnderline(graphics, barX, barY + FontSizes.smallHeight + 2, textWidth(new StringBuffer().append(strings[108]).append(":").toString(), smallFont, FontSizes.font));
		barY += FontSizes.smallLineHeight + 3;
		drawStatBar(graphics, barX, barY, 132, this.pet.tiredness);
		TextBlock tirednessValue;
		(tirednessValue = new TextBlock(new StringBuffer().append(this.pet.tiredness).append("%").toString(), 132, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 3, 0, 16777215, 0);
		tirednessValue.draw(graphics, barX, barY + (barHeight - FontSizes.smallLineHeight) / 2 + 1);
		barY += 3 + FontSizes.smallLineHeight;

		TextBlock cleannessLabel;
		(cleannessLabel = new TextBlock(new StringBuffer().append(strings[107]).append(":").toString(), 132, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 0, 0, 16777215, 0);
		cleannessLabel.draw(graphics, barX, barY);
		drawUnderline(graphics, barX, barY + FontSizes.smallHeight + 2, textWidth(new StringBuffer().append(strings[107]).append(":").toString(), smallFont, FontSizes.font));
		barY += FontSizes.smallLineHeight + 3;
		drawStatBar(graphics, barX, barY, 132, this.pet.cleanness);
		TextBlock cleannessValue;
		(cleannessValue = new TextBlock(new StringBuffer().append(this.pet.cleanness).append("%").toString(), 132, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 3, 0, 16777215, 0);
		cleannessValue.draw(graphics, barX, barY + (barHeight - FontSizes.smallLineHeight) / 2 + 1);
		barY += 3 + FontSizes.smallLineHeight;

		TextBlock moodLabel;
		(moodLabel = new TextBlock(new StringBuffer().append(strings[105]).append(":").toString(), 132, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 0, 0, 16777215, 0);
		moodLabel.draw(graphics, barX, barY);
		drawUnderline(graphics, barX, barY + FontSizes.smallHeight + 2, textWidth(new StringBuffer().append(strings[105]).append(":").toString(), smallFont, FontSizes.font));
		barY += FontSizes.smallLineHeight + 3;
		drawStatBar(graphics, barX, barY, 132, this.pet.mood);
		TextBlock moodValue;
		(moodValue = new TextBlock(new StringBuffer().append(this.pet.mood).append("%").toString(), 132, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont))
				.setStyle((byte) 3, 0, 16777215, 0);
		moodValue.draw(graphics, barX, barY + (barHeight - FontSizes.smallLineHeight) / 2 + 1);

		drawEdgeImage(graphics, buttonImage, -1, 176 - halfWidth(buttonImage) - 5, 220 - height(buttonImage) - 5);
	}

	/**
	 * Draws a frame and fills the inside in proportion to percent; a 132 px bar at 50 fills 130 *
	 * 50 / 100 = 65 px.
	 */
	private static void drawStatBar(Graphics graphics, int x, int y, int width, int percent) {
		int barHeight = FontSizes.smallHeight * 3 / 2;
		graphics.setColor(3163759);
		graphics.fillRect(x, y, width, barHeight);
		graphics.setColor(10420184);
		graphics.fillRect(x + 1, y + 1, (width - 2) * percent / 100, barHeight - 2);
	}

	/**
	 * Draws a bordered box, then the corner image at the top left and, through the mask with the
	 * given codes, at the other three corners.
	 */
	public static void drawFramedBox(Graphics graphics, Mask mask, Image corner, int x, int y, int w, int h) {
		graphics.setColor(3381606);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(16777130);
		graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
		if (corner != null) {
			int width = corner.getWidth();
			int height = corner.getHeight();
			graphics.drawImage(corner, x, y, 0);
			mask.setSourceRect(0, 0, width, height);
			mask.drawTransformed(corner, x + w - width, y, 8192);
			mask.drawTransformed(corner, x, y + h - height, 16384);
			mask.drawTransformed(corner, x + w - width, y + h - height, 180);
		}
	}

	private static void drawUnderline(Graphics graphics, int x, int y, int width) {
		clipFullScreen(graphics);
		graphics.setColor(6710988);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y + 2, x + width, y + 2);
	}

	/**
	 * Fills all eight ranks with the default scores and the name "AAAAA".
	 */
	private void resetHighScores() {
		for (int i = 0; i < this.highScores.length; ++i) {
			this.highScores[i] = this.defaultScores[i];
			this.highScoreNames[i] = "AAAAA";
		}
	}

	/**
	 * Walks down the table and stops at the first score the pet beats strictly, leaving insertPos
	 * at that one-based rank. With the defaults, 650 stops at 600, so insertPos is 3; a tie goes
	 * below the existing entry, and if nothing is beaten newHighScore stays false.
	 */
	private void findInsertPos() {
		this.newHighScore = false;
		this.insertPos = 0;
		for (int i = 0; i < this.highScores.length; ++i) {
			++this.insertPos;
			if (this.pet.score > this.highScores[i]) {
				this.newHighScore = true;
				return;
			}
		}
	}

	/**
	 * Shifts the lower entries down one place, dropping the last, and writes the pet's score and
	 * name at insertPos - 1.
	 */
	private void insertHighScore() {
		this.findInsertPos();
		if (this.newHighScore) {
			for (int i = this.highScores.length - 1; i > this.insertPos - 1; --i) {
				this.highScores[i] = this.highScores[i - 1];
				this.highScoreNames[i] = this.highScoreNames[i - 1];
			}
			this.highScores[this.insertPos - 1] = this.pet.score;
			this.highScoreNames[this.insertPos - 1] = this.pet.name;
		}
	}

	/**
	 * Writes each rank as "point" and "name" plus its index; any exception is ignored.
	 */
	private void saveHighScores() {
		Storage storage = new Storage();
		try {
			storage.open("highScore");
			for (int i = 0; i < this.highScores.length; ++i) {
				storage.put(new StringBuffer().append("point").append(i).toString(),
						new StringBuffer().append("").append(this.highScores[i]).toString());
				storage.put(new StringBuffer().append("name").append(i).toString(), this.highScoreNames[i]);
			}
			storage.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the table, or the defaults when "name0" is missing; any exception is ignored.
	 */
	private void loadHighScores() {
		Storage storage = new Storage();
		try {
			storage.open("highScore");
			if (Storage.getString("name0") == null) {
				this.resetHighScores();
			} else {
				for (int i = 0; i < this.highScores.length; ++i) {
					this.highScores[i] = Storage.getInt(new StringBuffer().append("point").append(i).toString(), 0);
					this.highScoreNames[i] = Storage.getString(new StringBuffer().append("name").append(i).toString());
				}
			}
			storage.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the high-score table from scoreScroll, with rank, name and a comma-grouped score per
	 * row and arrows while more ranks lie above or below.
	 */
	private void drawHighScores(Graphics graphics) {
		int titleY = 17 + FontSizes.largeLineHeight / 2;
		int arrowWidth = halfImageWidth(arrowImage);
		int arrowHeight = imageHeight(arrowImage);
		int lineHeight = FontSizes.smallLineHeight;
		this.drawScrollingBackground(graphics, true, true);
		TextBlock title;
		(title = new TextBlock(lookupStrings(StringIds.MENU)[4], 176, FontSizes.largeLineHeight, 1, FontSizes.font, true, largeFont)).setStyle((byte) 3, 0, 16777215, 0);
		title.draw(graphics, 0, titleY);
		int rowY = titleY + FontSizes.largeLineHeight;
		int rankWidth = textWidth(strings[82], smallFont, FontSizes.font);
		TextBlock rankHeader;
		(rankHeader = new TextBlock(strings[82], rankWidth + 5, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont)).setStyle((byte) 3, 0, 16777215, 0);
		rankHeader.draw(graphics, 0, rowY);

		TextBlock nameHeader;
		(nameHeader = new TextBlock(strings[83], (176 - (rankWidth + 5)) / 2, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont)).setStyle((byte) 3, 0, 16777215, 0);
		nameHeader.draw(graphics, rankWidth + 5, rowY);

		TextBlock scoreHeader;
		(scoreHeader = new TextBlock(strings[84], (176 - (rankWidth + 5)) / 2, FontSizes.smallLineHeight, 1, FontSizes.font, true, smallFont)).setStyle((byte) 3, 0, 16777215, 0);
		scoreHeader.draw(graphics, rankWidth + 5 + (176 - (rankWidth + 5)) / 2, rowY);

		rowY += FontSizes.smallLineHeight * 3 / 2;
		// Rows that fit the band; with a 16 px large line and 12 px small lines, (165 - 24 - 30) /
		// 18 gives 6.
		this.visibleScores = (165 - FontSizes.largeLineHeight * 3 / 2 - FontSizes.smallLineHeight * 5 / 2) / (lineHeight + lineHeight / 2);

		for (int i = 0; i < this.visibleScores; ++i) {
			if (i < 8) {
				drawText(graphics, new StringBuffer().append("").append(i + this.scoreScroll + 1).append(".").toString(),
						0,
						rowY,
						0,
						rankWidth + 5,
						1,
						FontSizes.font,
						(byte) 3,
						true,
						smallFont);

				drawText(graphics,
						this.highScoreNames[i + this.scoreScroll],
						rankWidth + 5,
						rowY,
						0,
						(176 - (rankWidth + 5)) / 2,
						1,
						FontSizes.font,
						(byte) 3,
						true,
						smallFont);

				drawText(graphics, formatThousands(this.highScores[i + this.scoreScroll]),
						rankWidth + 5 + (176 - (rankWidth + 5)) / 2,
						rowY,
						0,
						(176 - (rankWidth + 5)) / 2,
						1,
						FontSizes.font,
						(byte) 3,
						true,
						smallFont);

				rowY += FontSizes.smallLineHeight + FontSizes.smallLineHeight / 2;
			}
		}

		if (this.scoreScroll > 0) {
			drawFrame(graphics, arrowImage, 2, (176 - arrowWidth) / 2, 17);
		}

		if (this.visibleScores + this.scoreScroll < 8) {
			drawFrame(graphics, arrowImage, 1, (176 - arrowWidth) / 2, 182 - arrowHeight - arrowHeight / 3);
		}

		drawEdgeImage(graphics, buttonImage, -1, 176 - halfWidth(buttonImage), 220 - height(buttonImage) - 1);
	}

	/**
	 * Scrolling is limited so scoreScroll + visibleScores never passes 8. Back returns to the menu,
	 * the only way in (lastState holds this screen after a pause), with subState 1 so it accepts
	 * input again.
	 */
	private void handleScrollInput() {
		if (Input.isPressed(131072)) {
			this.screenState = 3;
			this.subState = 1;
		} else if (Input.isPressed(1)) {
			if (this.scoreScroll > 0) {
				--this.scoreScroll;
			}
		} else if (Input.isPressed(2) && this.scoreScroll + this.visibleScores < 8) {
			++this.scoreScroll;
		}

	}

	// inserts a comma between every group of three digits
	private static String formatThousands(int value) {
		// Example: "12345" has a first group of 2, so a comma follows the second digit, giving
		// "12,345"; a seven-digit number gives 1,000,000.
		String result = "";
		String digits;
		int firstGroup = digitGroupOffset(digits = new StringBuffer().append("").append(value).toString());

		for (int i = 0; i < digits.length(); ++i) {
			result = new StringBuffer().append(result).append(digits.substring(i, i + 1)).toString();
			if (i + 1 >= firstGroup && (i + 1 - firstGroup) % 3 == 0 && i + 1 < digits.length()) {
				result = new StringBuffer().append(result).append(",").toString();
			}
		}

		return result;
	}

	/**
	 * Length of the leading digit group, 1 to 3.
	 */
	private static int digitGroupOffset(String digits) {
		int remainder;
		if ((remainder = digits.length() % 3) == 0) {
			return 3;
		}
		return remainder;
	}

	/**
	 * Reads the more-games and online-score URLs from the application properties; any exception
	 * leaves more-games disabled.
	 */
	private void readSystemProperties() {
		try {
			if (Panda.instance != null) {
				moreGamesUrl = Panda.instance.getAppProperty("URL_ECAP_GMG");
			}

			if (moreGamesUrl != null && !moreGamesUrl.equals("0") && !moreGamesUrl.equals("") && !moreGamesUrl.equals("null")) {
				this.moreGamesEnabled = true;
			} else {
				this.moreGamesEnabled = false;
			}

			onlineScoreUrl = Panda.instance.getAppProperty("URL_HS_ONLINE");
		} catch (Exception e) {
			e.printStackTrace();
			this.moreGamesEnabled = false;
		}

	}

	/**
	 * Fills the backdrop colour, draws the tile grid (moving every tile one pixel right and down
	 * when bgVisible), and optionally draws the framed content band from y 17 to 182 with the side
	 * overlays.
	 */
	private void drawScrollingBackground(Graphics graphics, boolean bgVisible, boolean borderVisible) {
		fillScreen(graphics, 11130690);
		if (menuBackImage != null) {
			for (int row = 0; row < this.tileX.length; ++row) {
				for (int col = 0; col < this.tileX[row].length; ++col) {
					graphics.drawImage(menuBackImage, this.tileX[row][col], this.tileY[row][col], 0);
					if (bgVisible) {
						if (this.tileFrame < 9) {
							++this.tileFrame;
						} else {
							this.tileFrame = 0;
						}
						++this.tileX[row][col];
						++this.tileY[row][col];
					}
				}
			}

			// once the last tile has left the screen, shift the grid back by one tile
			if (bgVisible && this.tileX[this.tileX.length - 1][this.tileX[this.tileX.length - 1].length - 1] >= 176 && this.tileY[this.tileY.length - 1][this.tileY[this.tileY.length - 1].length - 1] >= 220) {
				for (int row = 0; row < this.tileX.length; ++row) {
					// Each column takes its left neighbour's position and each row its upper
					// neighbour's, so the grid moves back by one tile and the pattern looks
					// continuous while positions stay bounded.
					for (int col = this.tileX[row].length - 1; col > 0; --col) {
						this.tileX[row][col] = this.tileX[row][col - 1];
					}
				}

				for (int row = 0; row < this.tileX.length; ++row) {
					this.tileX[row][0] = this.tileX[row][1] - this.tileWidth;
				}

				for (int row = this.tileY.length - 1; row > 0; --row) {
					for (int col = 0; col < this.tileY[row].length; ++col) {
						this.tileY[row][col] = this.tileY[row - 1][col];
					}
				}

				for (int col = 0; col < this.tileY[0].length; ++col) {
					this.tileY[0][col] = this.tileY[1][col] - this.tileHeight;
				}
			}
		}

		if (borderVisible) {
			graphics.setColor(2106178);
			graphics.fillRect(0, 11, 176, 177);
			graphics.setColor(16777130);
			graphics.fillRect(0, 14, 176, 171);
			graphics.setColor(2106178);
			graphics.fillRect(0, 15, 176, 169);
			graphics.setColor(16777130);
			graphics.fillRect(0, 17, 176, 165);
			drawSideOverlays(graphics, 176 - offsetX, 182 - offsetY, 0, 182 - offsetY);
		}

	}

	/**
	 * Fills the screen with nested bordered rectangles, places the corner image at all four
	 * corners using the mask for three of them, and adds the side overlays.
	 */
	private static void drawScreenFrame(Graphics g, Mask mask, Image image) {
		fillScreen(g, 16777215);
		g.setColor(0);
		g.fillRect(1, 1, 174, 218);
		g.setColor(3394644);
		g.fillRect(2, 2, 172, 216);
		g.setColor(0);
		g.fillRect(4, 4, 168, 212);
		g.setColor(16777130);
		g.fillRect(5, 5, 166, 210);
		g.setColor(11193446);
		g.fillRect(7, 7, 162, 206);
		if (image != null) {
			int width = image.getWidth();
			int height = image.getHeight();
			g.drawImage(image, 0, 0, 0);
			mask.setSourceRect(0, 0, width, height);
			mask.drawTransformed(image, 176 - width, 0, 8192);
			mask.drawTransformed(image, 0, 220 - height, 16384);
			mask.drawTransformed(image, 176 - width, 220 - height, 180);
		}

		drawSideOverlays(g, 176 - offsetX - 7, 213 - offsetY, 7, 7);
	}

	/**
	 * Creates the menu player with one looping track, only if no player exists.
	 */
	private void loadMusicTables() {
		if (this.soundPlayer == null) {
			midiFiles = new String[] { "/res/sound/menu.mid" };
			midiLoopParams = new int[][]
					{ { 0, 0, 0 } };
			midiAutoPlay = new boolean[]
					{ true };
			this.soundPlayer = new SoundPlayer(midiFiles, midiLoopParams, midiAutoPlay, true);
		}

	}

	/**
	 * Closes the current player and drops it.
	 */
	private void stopMusic() {
		if (this.soundPlayer != null) {
			this.soundPlayer.close();
		}

		this.soundPlayer = null;
	}

	/**
	 * Builds a new player with the level's looping track 0 and the tip track 1, which is not
	 * started at once.
	 */
	private void startGameMusic() {
		midiFiles = new String[]
				{ new StringBuffer().append("/res/sound/panda").append(this.pet.level).append(".mid").toString(), "/res/sound/tip.mid" };
		midiLoopParams = new int[][]
				{ { 0, 0, 0 }, { 1, 0, 0 } };
		midiAutoPlay = new boolean[]
				{ true, false };
		this.soundPlayer = new SoundPlayer(midiFiles, midiLoopParams, midiAutoPlay, true);
	}

	/**
	 * Closes and drops the player, then collects garbage; does nothing when there is none.
	 */
	private void stopGameMusic() {
		if (this.soundPlayer != null) {
			this.soundPlayer.close();
			this.soundPlayer = null;
			runGc();
		}

	}

	/**
	 * Starts track 0 looping when a player exists and sound is on.
	 */
	private void playMenuMusic() {
		if (this.soundPlayer != null && this.soundOn) {
			this.soundPlayer.play(0, -1);
		}

	}

	private void pauseMusic() {
		if (this.soundPlayer != null) {
			this.soundPlayer.stop();
		}

	}

	/**
	 * When the canvas is hidden, remembers the screen, switches to the resume frame 17 and pauses
	 * music; skipped on screens 9 and 17 so lastState is not overwritten.
	 */
	public final void hideNotify() {
		if (this.screenState != 9 && this.screenState != 17) {
			this.lastState = this.screenState;
			this.screenState = 17;
			if (this.soundPlayer != null) {
				this.soundPlayer.pause();
			}
		}

	}

	/**
	 * Resuming is left to a key press on screen 17.
	 */
	public final void showNotify() {
	}

	/**
	 * Draws the message panel: long text starts under the top arrow, text that fits on one page is
	 * centred, and the arrows show while other pages exist.
	 */
	private void drawMessageBox(Graphics graphics) {
		int arrowHeight = imageHeight(arrowIconImage);
		int arrowWidth = halfImageWidth(arrowIconImage);
		drawPanel(graphics, 18, 55, 140, 110, true);
		if (this.messageText.lines.length > this.messageLines) {
			this.messageText.draw(graphics, 35, 57 + arrowHeight);
		} else {
			this.messageText.draw(graphics, 35, 55 + (110 - textBlockWidth(this.messageText, FontSizes.smallLineHeight)) / 2);
		}

		if (this.messageText.page > 0) {
			drawFrame(graphics, arrowIconImage, 2, 18 + (140 - arrowWidth) / 2, 55 + arrowHeight / 2);
		}

		if (this.messageText.page < this.messageText.pageCount - 1) {
			drawFrame(graphics, arrowIconImage, 1, 18 + (140 - arrowWidth) / 2, 165 - arrowHeight * 3 / 2);
		}

	}

	/**
	 * Opens the message panel; lines per page are (106 - 2 * arrow height) / line height, so 10 px
	 * arrows and 12 px lines give 7.
	 */
	private void showMessage(String text) {
		this.gameSubState = 7;
		int arrowHeight = imageHeight(arrowIconImage);
		this.messageLines = (106 - arrowHeight * 2) / FontSizes.smallLineHeight;
		this.messageText = null;
		this.messageText = new TextBlock(text, 106, FontSizes.smallLineHeight, this.messageLines, FontSizes.font, true, smallFont);
		this.messageText.setStyle((byte) 3, 0, 16777215, 0);
	}

	/**
	 * Draws the stats panel like the message panel and places the rewards evenly across its 117 px
	 * width; three rewards get 39 px slots centred at x 48, 87 and 126, each raised by its random
	 * offset.
	 */
	private void drawStatsBox(Graphics graphics) {
		int arrowHeight = imageHeight(arrowIconImage);
		int arrowWidth = halfImageWidth(arrowIconImage);
		drawPanel(graphics, 29, 73, 117, 73, true);
		if (this.statsText.lines.length > this.statsLines) {
			this.statsText.draw(graphics, 37, 75 + arrowHeight);
		} else {
			this.statsText.draw(graphics, 37, 73 + (73 - textBlockWidth(this.statsText, FontSizes.smallLineHeight)) / 2);
		}

		if (this.statsText.page > 0) {
			drawFrame(graphics, arrowIconImage, 2, 29 + (117 - arrowWidth) / 2, 73 + arrowHeight / 2);
		}

		if (this.statsText.page < this.statsText.pageCount - 1) {
			drawFrame(graphics, arrowIconImage, 1, 29 + (117 - arrowWidth) / 2, 146 - arrowHeight * 3 / 2);
		}

		if (this.pet.rewards != null) {
			for (int i = 0; i < this.pet.rewards.length; ++i) {
				this.pet.rewards[i].draw(graphics, 29 + i * (117 / this.pet.rewards.length) + 117 / this.pet.rewards.length / 2, 73 - this.statsOffsets[i]);
			}
		}

	}

	/**
	 * Builds the stats text from the upgrade message, the label for difficulty and its reward
	 * points, opens the panel and rolls a random offset for each reward below the text area's
	 * height.
	 */
	public final void prepareStats() {
		this.pendingStats = false;
		int areaHeight = 69 - imageHeight(arrowIconImage) * 2;
		this.statsLines = areaHeight / FontSizes.smallLineHeight;
		String[] lines = { strings[184], "", new StringBuffer().append(strings[180]).append(": ").append(this.mainLabels[this.difficulty]).toString(),
				new StringBuffer().append(strings[183]).append(": ").append(Progress.rewardPoints[this.difficulty]).toString() };
		this.statsText = null;
		this.statsText = new TextBlock(lines, 101, FontSizes.smallLineHeight, this.statsLines, FontSizes.font, true, smallFont);
		this.statsText.setStyle((byte) 3, 0, 16777215, 0);
		this.gameSubState = 8;
		if (this.pet.rewards != null) {
			this.statsOffsets = new int[this.pet.rewards.length];

			for (int i = 0; i < this.statsOffsets.length; ++i) {
				this.statsOffsets[i] = Math.abs(PandaCanvas.random.nextInt() % areaHeight);
			}
		}

	}

	/**
	 * Counts unlocked achievements and sets the row height so whole rows fill the list; with a 16
	 * px line the list is 128 px, holding 128 / 24 = 5 rows of 25 px.
	 */
	private void prepareAchievements() {
		this.achScrollY = 0;
		this.achSelected = 0;
		this.unlockedCount = 0;
		menuOffset = 0;

		for (int i = 0; i < Progress.unlocked.length; ++i) {
			if (Progress.unlocked[i]) {
				++this.unlockedCount;
			}
		}

		int rows = (220 - (17 + FontSizes.largeLineHeight + 4) - 55) / (FontSizes.largeLineHeight * 3 / 2);
		this.achRowHeight = (220 - (17 + FontSizes.largeLineHeight + 4) - 55) / rows;
	}

	/**
	 * Page 0 draws the achievement list with a scrollbar, names, points and unlock icons, scrolls
	 * it toward the selection and adds a footer of totals; page 1 shows the selected achievement's
	 * name, description and points.
	 */
	private void drawAchievements(Graphics graphics) {
		int lineHeight = FontSizes.largeHeight;
		fillScreen(graphics, 0);
		graphics.setColor(3394644);
		graphics.fillRect(1, 1, 174, 218);
		graphics.setColor(0);
		graphics.fillRect(3, 3, 170, 214);
		graphics.setColor(16777215);
		graphics.fillRect(4, 4, 168, 212);
		graphics.setColor(11193446);
		graphics.fillRect(6, 6, 164, 208);
		switch (this.achPage) {
			case 0: {
				largeFont.setClip(true, 0, 0, 176, 220);
				TextBlock title;
				(title = new TextBlock(lookupStrings(StringIds.MENU)[2], 160, lineHeight, 1, FontSizes.font, true, largeFont)).setStyle((byte) 3, 0, 16777215, 0);
				title.draw(graphics, 8, 13);
				int listTop = 17 + FontSizes.largeLineHeight;
				graphics.setColor(16772308);
				graphics.drawLine(8, listTop - 4, 168, listTop - 4);
				listTop += 2;
				graphics.fillRect(8, listTop - 4, 160, 2);
				listTop += 3;
				graphics.drawLine(8, listTop - 4, 168, listTop - 4);
				listTop += 2;
				int trackHeight = 220 - listTop - 55;
				graphics.setColor(3381606);
				graphics.fillRect(164, listTop, 4, trackHeight);
				graphics.setColor(3370671);
				// The thumb moves by the track height times achSelected / 11; on a 125 px track,
				// selection 5 puts it 56 px down.
				graphics.fillRect(163, listTop + trackHeight * this.achSelected / 11, 6, 14);
				graphics.setColor(7602094);
				graphics.fillRect(164, listTop + 1 + trackHeight * this.achSelected / 11, 4, 8);
				graphics.setColor(4578751);
				graphics.fillRect(164, listTop + 1 + trackHeight * this.achSelected / 11 + 8, 4, 4);
				int rowY = listTop;
				graphics.setClip(8, listTop, 160, 220 - listTop - 55);
				BitmapFont rowFont = null;

				for (int i = 0; i < Progress.unlocked.length; ++i) {
					// Only rows within about a line of the visible area are drawn.
					if (rowY - this.achScrollY > listTop - FontSizes.largeLineHeight && rowY - this.achScrollY < 165 + FontSizes.largeLineHeight) {
						if (i == this.achSelected) {
							graphics.setColor(3381606);
							graphics.fillRect(8, rowY - this.achScrollY + 2, 152, this.achRowHeight - 4);
							rowFont = selectedFont;
						} else {
							rowFont = largeFont;
						}

						if (Progress.unlocked[i] && this.achievementIcon != null) {
							graphics.drawImage(this.achievementIcon, 114, rowY - this.achScrollY + (this.achRowHeight - this.achievementIcon.getHeight()) / 2, 0);
						}

						String name;
						int nameWidth = textWidth(name = this.mainLabels[i], rowFont, FontSizes.font);
						rowFont.setClip(true, 8, listTop, 106, 220 - listTop - 55);
						// Names narrower than 106 px are drawn whole; a wider selected name
						// scrolls as a marquee, and other wide names are cut at their first space
						// with ". . ." added.
						if (nameWidth < 106) {
							TextBlock nameBlock;
							(nameBlock = new TextBlock(name, 106, lineHeight, 1, FontSizes.font, true, rowFont)).setStyle((byte) 0, 0, 16777215, 0);
							nameBlock.draw(graphics, 8, rowY - this.achScrollY + (this.achRowHeight - lineHeight) / 2);
						} else if (i == this.achSelected) {
							drawScrollingText(graphics, name, rowFont, 8, rowY - this.achScrollY + (this.achRowHeight - lineHeight) / 2, 106, FontSizes.largeLineHeight);
						} else {
							TextBlock nameBlock;
							(nameBlock = new TextBlock(new StringBuffer().append(name.substring(0, name.indexOf(" "))).append(". . .")
									.toString(), 106, lineHeight, 1, FontSizes.font, true, rowFont)).setStyle((byte) 0, 0, 16777215, 0);
							nameBlock.draw(graphics, 8, rowY - this.achScrollY + (this.achRowHeight - lineHeight) / 2);
						}

						rowFont.setClip(true, 114, listTop, 53, 220 - listTop - 55);
						TextBlock pointsBlock;
						(pointsBlock = new TextBlock(new StringBuffer().append(Progress.rewardPoints[i]).append("").toString(), 37, lineHeight, 1, FontSizes.font,
								true, rowFont)).setStyle((byte) 1, 0, 16777215, 0);
						pointsBlock.draw(graphics, 114, rowY - this.achScrollY + (this.achRowHeight - textBlockWidth(pointsBlock, lineHeight)) / 2);
						graphics.setColor(6710988);
						graphics.drawLine(8, rowY - this.achScrollY + this.achRowHeight - 1, 160, rowY - this.achScrollY + this.achRowHeight - 1);
					}

					rowY += this.achRowHeight;
				}

				rowFont.setClip(true, 0, 0, 176, 220);
				// scroll smoothly so the selected row stays near the middle
				if (this.scrolling) {
					// halfRows is half the rows that fit, rounded up; 137 px of 25 px rows gives 5
					// rows and so 3.
					int halfRows = (220 - (8 + FontSizes.largeLineHeight + 4) - 55) / this.achRowHeight / 2;
					if ((220 - (8 + FontSizes.largeLineHeight + 4) - 55) / this.achRowHeight % 2 != 0) {
						++halfRows;
					}
					switch (this.scrollDir) {
						case 0:
							// The target keeps the selection halfRows - 1 rows below the top, for
							// example (6 - 2) * 25 = 100. Moving down stops at the target or at
							// the last full page, (11 - rows) rows down; moving up stops at the
							// target or at 0; steps that pass the target are clamped to it.
							if (this.achScrollY < (this.achSelected - (halfRows - 1)) * this.achRowHeight && this.achScrollY < (11 - (220 - (8 + FontSizes.largeLineHeight + 4) - 55) / this.achRowHeight) * this.achRowHeight) {
								this.achScrollY += 2;
								if (this.achScrollY > (this.achSelected - (halfRows - 1)) * this.achRowHeight) {
									this.achScrollY = (this.achSelected - (halfRows - 1)) * this.achRowHeight;
								}
								break;
							}
							this.scrolling = false;
							break;
						case 1:
							if (this.achScrollY > (this.achSelected - (halfRows - 1)) * this.achRowHeight && this.achScrollY > 0) {
								this.achScrollY -= 2;
								if (this.achScrollY < (this.achSelected - (halfRows - 1)) * this.achRowHeight) {
									this.achScrollY = (this.achSelected - (halfRows - 1)) * this.achRowHeight;
								}
								break;
							}
							this.scrolling = false;
							break;
						default:
							break;
					}
				}

				drawEdgeImage(graphics, buttonImage, 0, 176 - halfWidth(buttonImage), 220 - height(buttonImage) - 1);
				clipFullScreen(graphics);
				TextBlock unlockedLabel;
				(unlockedLabel = new TextBlock(strings[180], 80, FontSizes.smallLineHeight, 10, FontSizes.font, true, smallFont)).setStyle((byte) 0, 0, 16777215, 0);
				unlockedLabel.draw(graphics, 8, 165 + FontSizes.smallLineHeight / 2);
				int labelHeight = textBlockWidth(unlockedLabel, FontSizes.smallLineHeight);
				TextBlock unlockedValue;
				(unlockedValue = new TextBlock(new StringBuffer().append(this.unlockedCount).append("/").append(Progress.unlocked.length).toString(), 80, FontSizes.smallLineHeight, 10,
						FontSizes.font, true, smallFont)).setStyle((byte) 1, 0, 16777215, 0);
				unlockedValue.draw(graphics, 88, 165 + FontSizes.smallLineHeight / 2);
				TextBlock pointsLabel;
				(pointsLabel = new TextBlock(strings[183], 80, FontSizes.smallLineHeight, 10, FontSizes.font, true, smallFont)).setStyle((byte) 0, 0, 16777215, 0);
				pointsLabel.draw(graphics, 8, 165 + FontSizes.smallLineHeight / 2 + labelHeight + FontSizes.smallLineHeight / 2);
				TextBlock pointsValue;
				(pointsValue = new TextBlock(new StringBuffer().append(progress.totalPoints).append("/").append(5000).toString(), 80, FontSizes.smallLineHeight, 10,
						FontSizes.font, true, smallFont)).setStyle((byte) 1, 0, 16777215, 0);
				pointsValue.draw(graphics, 88, 165 + FontSizes.smallLineHeight / 2 + labelHeight + FontSizes.smallLineHeight / 2);
				return;
			}
			case 1: {
				largeFont.setClip(true, 0, 0, 176, 220);
				smallFont.setClip(true, 0, 0, 176, 220);
				TextBlock heading;
				(heading = new TextBlock(strings[185], 160, lineHeight, 1, FontSizes.font, true, largeFont)).setStyle((byte) 3, 0, 16777215, 0);
				heading.draw(graphics, 8, 8);
				int lineY = 8 + FontSizes.largeLineHeight;
				graphics.setColor(16772308);
				graphics.drawLine(8, lineY, 168, lineY);
				lineY += 2;
				graphics.fillRect(8, lineY, 160, 2);
				lineY += 3;
				graphics.drawLine(8, lineY, 168, lineY);
				int nameY = lineY + FontSizes.largeLineHeight / 2;
				TextBlock nameBlock;
				(nameBlock = new TextBlock(this.mainLabels[this.achSelected], 160, FontSizes.largeLineHeight, 10, FontSizes.font, true, largeFont)).setStyle((byte) 3, 0, 16777215, 0);
				nameBlock.draw(graphics, 8, nameY);
				int firstSeparatorY = nameY + textBlockWidth(nameBlock, FontSizes.largeLineHeight);
				graphics.setColor(6710988);
				for (int x = 8; x < 168; x += 4) {
					graphics.drawLine(x, firstSeparatorY, x + 2, firstSeparatorY);
				}
				int descriptionY = firstSeparatorY + FontSizes.smallLineHeight;
				TextBlock descriptionBlock;
				(descriptionBlock = new TextBlock(this.altLabels[this.achSelected], 160, FontSizes.smallLineHeight, 10, FontSizes.font, true, smallFont)).setStyle((byte) 3, 0, 16777215, 0);
				descriptionBlock.draw(graphics, 8, descriptionY);
				int secondSeparatorY = descriptionY + textBlockWidth(descriptionBlock, FontSizes.smallLineHeight);
				for (int x = 8; x < 168; x += 4) {
					graphics.drawLine(x, secondSeparatorY, x + 2, secondSeparatorY);
				}
				graphics.setColor(16777130);
				graphics.fillRect(8, secondSeparatorY + 2, 160, 220 - secondSeparatorY - 8);
				String[] statusLines;
				// The second line shows one of two texts depending on whether the achievement is
				// unlocked.
				if (!Progress.unlocked[this.achSelected]) {
					statusLines = new String[] { new StringBuffer().append(Progress.rewardPoints[this.achSelected]).append(" ").append(strings[183]).toString(),
							strings[181] };
				} else {
					statusLines = new String[] { new StringBuffer().append(Progress.rewardPoints[this.achSelected]).append(" ").append(strings[183]).toString(),
							strings[180] };
				}
				TextBlock statusBlock;
				(statusBlock = new TextBlock(statusLines, 160, FontSizes.largeLineHeight, 10, FontSizes.font, true, largeFont)).setStyle((byte) 3, 0, 16777215, 0);
				int statusY = secondSeparatorY + (220 - secondSeparatorY - textBlockWidth(statusBlock, FontSizes.largeLineHeight)) / 2;
				statusBlock.draw(graphics, 8, statusY);
				if (this.achievementIcon != null) {
					graphics.drawImage(this.achievementIcon, (176 - this.achievementIcon.getWidth()) / 2, statusY - this.achievementIcon.getHeight() * 4 / 3, 0);
				}
				drawEdgeImage(graphics, buttonImage, -1, 176 - halfWidth(buttonImage), 220 - height(buttonImage) - 1);
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Achievement input, ignored while the list is scrolling. Keys 2 and 1 move the selection
	 * within 0 to 10 and start a smooth scroll; confirm opens the detail page; back leaves for the
	 * menu or from the detail page returns to the list.
	 */
	private void handleHighScoreInput() {
		if (!this.scrolling) {
			if (this.achPage == 0) {
				if (Input.isPressed(2)) {
					if (this.achSelected < 10) {
						++this.achSelected;
						this.scrolling = true;
						this.scrollDir = 0;
						menuOffset = 0;
					}
				} else if (Input.isPressed(1)) {
					if (this.achSelected > 0) {
						--this.achSelected;
						this.scrolling = true;
						this.scrollDir = 1;
						menuOffset = 0;
					}
				} else if (Input.isPressed(1048576) || Input.isPressed(65536)) {
					this.achPage = 1;
					menuOffset = 0;
				} else if (Input.isPressed(131072)) {
					this.requestState((byte) 3);
					// Drawing narrowed the fonts' clips, so they are reset to the full screen
					// before other screens use them.
					largeFont.setClip(true, 0, 0, 176, 220);
					selectedFont.setClip(true, 0, 0, 176, 220);
				}
			} else if (this.achPage == 1 && Input.isPressed(131072)) {
				this.achPage = 0;
			}

		}
	}

	/**
	 * Marquee: clips one "W" width in from each side, draws the text shifted left by menuOffset,
	 * and advances the offset 1 px per frame until it passes the text width, then restarts at
	 * -width so the text enters from the right; a 150 px name in a 106 px slot runs from 0 to 150,
	 * then from -106.
	 */
	private static void drawScrollingText(Graphics g, String text, BitmapFont bFont, int x, int y, int width, int height) {
		if (bFont != null) {
			bFont.setClip(true, x + bFont.charsWidth("W".toCharArray()), y, width - bFont.charsWidth("W".toCharArray()) * 2, height);
			bFont.drawString(g, text, x - menuOffset, y, 20);
		}

		if (menuOffset < textWidth(text, bFont, FontSizes.font)) {
			++menuOffset;
		} else {
			menuOffset = -width;
		}

	}

	/**
	 * Draws each side overlay that exists; a negative x hides that overlay.
	 */
	private static void drawSideOverlays(Graphics graphics, int leftX, int leftY, int rightX, int rightY) {
		if (leftOverlay != null && leftX >= 0) {
			leftOverlay.draw(graphics, leftX, leftY);
		}

		if (rightOverlay != null && rightX >= 0) {
			rightOverlay.draw(graphics, rightX, rightY);
		}

	}

	/**
	 * Draws a bordered box with dialogImage at its four corners, three of them through maskDrawer,
	 * so it depends on the mask set in the current paint.
	 */
	private static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(3381606);
		g.fillRect(x, y, w, h);
		g.setColor(16777045);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		if (dialogImage != null) {
			int width = dialogImage.getWidth();
			int height = dialogImage.getHeight();
			g.drawImage(dialogImage, x, y, 0);
			maskDrawer.setSourceRect(0, 0, width, height);
			maskDrawer.drawTransformed(dialogImage, x + w - width, y, 8192);
			maskDrawer.drawTransformed(dialogImage, x, y + h - height, 16384);
			maskDrawer.drawTransformed(dialogImage, x + w - width, y + h - height, 180);
		}

	}

	static {
		// Starts with no fade running, so input is accepted from the first frame.
		transitionDone = true;
	}
}
