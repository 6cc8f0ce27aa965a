/*
 * Runs the game's single full-screen MIDP canvas for a virtual pet with hunger, cleanness, mood
 * and tiredness, plus its menus, minigames, high scores and achievements. The run loop requests a
 * repaint every 20 ms (150 ms in state 9), and each synchronized paint call polls InputState, lets
 * handleInput act on the current gameState, then draws that state. Screen changes go through
 * setState and applyState, and moves into the loading bar go through setStartMode, which runs
 * performLoad on a worker thread and then lets handleCommand pick the next state. Static fields
 * hold fonts, texts, shared images and sound tables read across frames, and SaveStore records
 * named world, ownPet and highScore persist progress.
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

public final class MainCanvas extends Canvas implements Runnable {

	/**
	 * Bitmap font loaded once from /res/fontS.ssf in the constructor; its glyph height and gap
	 * give Dimens.smallHeight and Dimens.smallLineHeight, so every small-text layout in this class
	 * derives from it.
	 */
	public static Font2 fontSmall;

	/**
	 * Large bitmap font from /res/fontL.ssf, loaded together with fontSmall only when both static
	 * fields are still null; it sets Dimens.largeHeight and Dimens.largeLineHeight.
	 */
	public static Font2 fontLarge;

	/**
	 * Face for the highlighted main-menu row and the selected achievement row. loadCover points it
	 * at fontLarge and unloadCover clears it, so those screens expect the cover resources to be
	 * loaded.
	 */
	public static Font2 fontHighlight;

	/**
	 * Pet model created by createPet during load modes 1 and 6. The room, pause, dialog and
	 * minigame paths dereference it directly, so they must not run before one of those loads has
	 * finished.
	 */
	public Game pet;

	/**
	 * Rebuilt from the current Graphics at the start of each paint call and used to draw the three
	 * extra corner copies in drawPanel, drawFrameBorder and drawBottomBarFrame, so it is only
	 * meaningful inside the frame that built it.
	 */
	public static ClipMask maskPainter;

	/**
	 * Shared generator behind randomRange, bubble spawning and the stats-icon offsets.
	 */
	public static Random random = new Random();

	/**
	 * Active minigame while gameState is 1. Load mode 3 builds it, drawStateOne updates and paints
	 * it, handleInput forwards keys to it, and stopMinigame releases and clears it.
	 */
	public Screen minigame;

	/**
	 * Chooses the class that load mode 3 builds: 0, 1 or 2; any other value builds nothing new.
	 */
	public int minigameType;

	/**
	 * Four buttons of the room's bottom row. Slots 0, 1 and 2 open the clean, mood and drink
	 * columns, and slot 3 acts on the sleeping state; see handleItemInput.
	 */
	public Image[] foodImages;

	/**
	 * Drink column: three item images plus blankImage in the last slot, and confirming that last
	 * slot closes the column without an action.
	 */
	public Image[] drinkImages;

	/**
	 * Clean column, laid out like drinkImages: three items and blankImage as the closing entry.
	 */
	public Image[] cleanImages;

	/**
	 * Mood column: four items and blankImage last. Entry 3 triggers action 0 of group 0 instead of
	 * a mood action.
	 */
	public Image[] moodImages;

	/**
	 * Row drawn by drawButtonRow(1) and stepped like the food row while gameData.menu is 4.
	 */
	public Image[] sleepImages;

	public Image[] backgroundDecor;

	public Image blankImage;

	public Image selectorImage;

	public Image subSelectorImage;

	/**
	 * Selected slot of the bottom button row; it wraps at both ends.
	 */
	public int foodIndex;

	/**
	 * Highlighted cell within the up-to-three visible cells of the clean column; the entry it
	 * stands for is cleanIndex + cleanScroll.
	 */
	public int cleanIndex;

	/**
	 * Index of the first clean entry shown. With four entries and three cells it ranges 0..1, so
	 * cell 2 with scroll 1 selects entry 3.
	 */
	public int cleanScroll;

	/**
	 * Same cell-in-window role as cleanIndex, for the mood column.
	 */
	public int moodIndex;

	/**
	 * First visible mood entry; with five entries and three cells it ranges 0..2.
	 */
	public int moodScroll;

	/**
	 * Same cell-in-window role as cleanIndex, for the drink column.
	 */
	public int drinkIndex;

	/**
	 * First visible drink entry; with four entries and three cells it ranges 0..1.
	 */
	public int drinkScroll;

	/**
	 * Selected slot of the sleepImages row.
	 */
	public int sleepIndex;

	/**
	 * Columns are drawn and item keys are handled only while this is 0; handleItemInput and
	 * applyState set it back to 0.
	 */
	public byte menuState;

	/**
	 * Room background loaded from bg0 in loadButtons; drawBackground copies it into
	 * currentBackground unless gameData.customBackground is set.
	 */
	public BackgroundLayer cageBackground;

	/**
	 * Layer that drawBackground paints 30 px above the top edge, under the bubbles.
	 */
	public BackgroundLayer currentBackground;

	/**
	 * Screen state that both handleInput and paint switch on: 0 room, 1 minigame, 2 loading bar, 3
	 * main menu, 4 pause menu, 5 logo, 8 name entry, 10 and 11 text pages, 13 confirm dialog, 14
	 * high scores, 15 sound question, 16 blinking title prompt, 17 paused by hideNotify, 18
	 * achievements; 6 and 9 draw nothing.
	 */
	public byte gameState;

	/**
	 * State to return to. applyState, enterStatScreen, showDialog and hideNotify store the current
	 * state here before replacing it, and leaving state 17 restores it.
	 */
	public byte previousState;

	/**
	 * Target written by setState and committed by applyState, possibly one frame later when
	 * drawing was suspended for the transition.
	 */
	public byte pendingState;

	/**
	 * Load job for performLoad and the follow-up for handleCommand: 0 cover, 1 saved game, 2 save
	 * and back to cover, 3 minigame, 4 after a minigame, 5 stage change, 6 new pet, 7 switch to
	 * state 6, 8 cover again.
	 */
	public byte startMode;

	/**
	 * Phase of state 0: 1 runs the room, 2 waits for the frame that commits a pending move to the
	 * loading bar.
	 */
	public byte mainPhase;

	/**
	 * Overlay inside the running room: 0 normal play, 3 game-over box, 4 pet info, 7 message box,
	 * 8 achievement box; 2 and 5 appear only in input handling.
	 */
	public byte subPhase;

	/**
	 * Phase shared by states 3 and 16: 1 takes input, while 0 and 2 finish a transition on the
	 * next paint.
	 */
	public byte menuPhase;

	/**
	 * Phase of state 1: 1 runs the minigame, 2 paints it once more before the pending load is
	 * committed.
	 */
	public byte infoPhase;

	/**
	 * Set by the loader thread once performLoad returns; the bar then reaches 100 and
	 * handleCommand runs on the paint thread.
	 */
	public boolean loadingDone;

	public static Image arrowImage;

	/**
	 * Clock and session data: world time, day flag, open room menu, tutorial and debug values.
	 * Load mode 6 replaces it with a fresh instance.
	 */
	public GameClock gameData;

	public Image coverImage;

	public Image titleImage;

	/**
	 * Highlighted row inside the visible main-menu window; selectedItem tracks the matching entry
	 * in the full list.
	 */
	public int selectedRow;

	/**
	 * Bounce direction shared by menuBob (0..4) in drawMainMenu and tipBob (0..5) in drawBobArrow.
	 */
	public boolean bobUp = true;

	/**
	 * Number of visible main-menu positions scrolled past.
	 */
	public int scrollIndex;

	/**
	 * Rows the main menu shows, computed when state 16 is left; see handleInput case 16.
	 */
	public int visibleRows;

	/**
	 * Height of the main-menu panel: 260 minus the title height, an 8 px margin and a 24 px bottom
	 * strip.
	 */
	public int panelHeight;

	/**
	 * Index into StringIds.mainMenu of the highlighted entry. Hidden entries are stepped over, so
	 * it can differ from scrollIndex + selectedRow.
	 */
	public int selectedItem;

	/**
	 * Whether a saved pet exists, persisted as key own in the ownPet record. When false, main-menu
	 * entry 1, which loads the saved game, is hidden and entry 0 opens name entry without the
	 * overwrite dialog.
	 */
	public boolean hasOwnPet;

	public int menuTarget;

	public String petName;

	public static Image buttonImage;

	/**
	 * Five-character name being entered, starting as five copies of the first alphabet character;
	 * each position holds one of the 37 characters of the alphabet literal: 26 letters, 10 digits
	 * and a space.
	 */
	public StringBuffer nameBuffer = new StringBuffer(
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1));

	/**
	 * Position 0..4 in nameBuffer that the arrows mark; it wraps at both ends.
	 */
	public int nameCursor;

	/**
	 * Alphabet index of the character under the cursor, looked up again whenever the cursor moves.
	 */
	public int charIndex;

	public int currentChar;

	/**
	 * Five spaces: while nameBuffer equals this, confirming the name does nothing.
	 */
	public String emptyName = "     ";

	public Image[] extraImages;

	public int selectedStat;

	public int tipBob;

	/**
	 * Ten Bubble objects drawn over the room background and respawned by tickBubbles.
	 */
	public Bubble[] bubbles;

	public Image[] bubbleImages;

	/**
	 * Frame counter for respawning: it counts 0..10, so inactive bubbles are respawned every
	 * eleventh room frame.
	 */
	public int bubbleTick;

	private Image[] logoImages;

	/**
	 * Frames each logo image stays before drawLogo moves on.
	 */
	private int[] logoFrameDelays;

	/**
	 * Logo image shown; reaching the array length ends the logo screen.
	 */
	private byte logoIndex;

	/**
	 * Frames the current logo image has been shown.
	 */
	private byte logoTick;

	/**
	 * Text pager of state 10, built on first draw and reset to its first page each time the screen
	 * is opened.
	 */
	public TextBox feedMenu;

	/**
	 * Pager of state 11, built on first draw with the version line filled in.
	 */
	public TextBox playMenu;

	/**
	 * Which confirm dialog state 13 shows: 0 exit from the menu, 1 and 5 exit from pause, 2
	 * replace the saved pet, 3 and 6 quit to the menu.
	 */
	public byte dialogType;

	/**
	 * Where the pause menu was opened from: 0 the room, 1 a minigame. It picks the state to resume
	 * and the dialog types offered.
	 */
	public byte statType;

	public boolean soundOn = true;

	public Image headImage;

	public static Image panelFrame;

	public Image extraImage;

	public Image[] menuImages;

	/**
	 * First high-score rank shown; scrollOffset + rankRows is kept at most 8.
	 */
	public byte scrollOffset;

	/**
	 * Eight scores in descending order, with names at the same index in highScoreNames;
	 * insertHighScore keeps that order.
	 */
	public int[] highScores = new int[8];

	public String[] highScoreNames = new String[8];

	/**
	 * Rows of the high-score list that fit, recomputed on each draw.
	 */
	public int rankRows;

	/**
	 * Scores restored by resetHighScores when no table has been saved.
	 */
	public final int[] defaultScores = {
		800, 700, 600, 500, 400, 300, 200, 100
	};

	/**
	 * Localized strings from /res/txt.lang, indexed by number or through StringIds arrays via
	 * lookupTexts.
	 */
	public static String[] texts;

	/**
	 * Value of the URL_ECAP_GMG app property, opened by main-menu entry 5 through platformRequest.
	 */
	public static String upgradeUrl = null;

	/**
	 * Value of the URL_HS_ONLINE app property.
	 */
	public static String onlineUrl = null;

	/**
	 * True only when upgradeUrl is set and is not "0", empty or "null"; when false, main-menu
	 * entry 5 is hidden.
	 */
	public boolean hasUpgradeUrl;

	/**
	 * Score and achievement table; performLoad loads it with the cover and saves it in mode 2, and
	 * the running room calls check on it each frame.
	 */
	public static ScoreTable network;

	/**
	 * X positions of the scrolling backdrop tiles, one array per tile row; built once in loadCover
	 * and moved by drawBackdrop.
	 */
	public int[][] backTileX;

	/**
	 * Y positions matching backTileX cell for cell.
	 */
	public int[][] backTileY;

	/**
	 * Backdrop tile from /res/menuBack.png; drawBackdrop draws the tile grid only while it is
	 * loaded.
	 */
	public static Image tileImage;

	public int tileWidth;

	public int tileHeight;

	/**
	 * Height of the title image, which places the main-menu panel below it.
	 */
	public int titleHeight;

	/**
	 * Marker drawn left of the highlighted main-menu entry when set; the highlight is narrowed so
	 * the marker fits.
	 */
	public Image leftMarker;

	/**
	 * Arrow strip used for most scroll arrows; the constructor points it at arrowImage.
	 */
	public static Image arrowOrTip;

	/**
	 * Bob offset 0..4 of the main-menu arrows.
	 */
	public int menuBob;

	public int tileTick;

	public BackgroundLayer altBackground;

	/**
	 * Bob offset 0..3 of the room column arrows; arrowOut gives the direction.
	 */
	public int arrowOffset;

	public boolean arrowOut;

	/**
	 * Layer centred in the panel of state 15 when present, sized by dialogWidth and dialogHeight.
	 */
	public BackgroundLayer infoBackground;

	public int dialogWidth;

	public int dialogHeight;

	/**
	 * Music player built from soundFiles, soundChannels and soundLoop; index 0 is the looping
	 * track and, in the room, index 1 is the one-shot tip sound.
	 */
	public SoundPlayer sound;

	/**
	 * Resource paths of the player's tracks; load mode 5 rewrites entry 0 for the new pet stage.
	 */
	public static String[] soundFiles;

	public static int[][] soundChannels;

	public static boolean[] soundLoop;

	/**
	 * Layer whose image stopLoading releases after a load.
	 */
	public BackgroundLayer loadingBackground;

	/**
	 * Set by handleCommand so the same paint call then runs stopLoading and frees loading
	 * resources.
	 */
	public boolean loadingScreen;

	/**
	 * One-shot flag: the first loading-bar frame after setStartMode clears it and starts the
	 * loader thread.
	 */
	public boolean loadStarted;

	public TextBox giftMenu;

	public TextBox messageMenu;

	/**
	 * Lines per page of messageMenu.
	 */
	public int messageLines;

	public TextBox statsMenu;

	/**
	 * Achievement index shown in the stats box, indexing menuLabels and ScoreTable.points.
	 */
	public int selectedLabel;

	public int statsLines;

	/**
	 * When set, applyState opens the stats box as the room is entered.
	 */
	public boolean statsPending;

	/**
	 * Random vertical offsets, one per pet icon, for the icons drawn above the stats box.
	 */
	public int[] bubbleOffsets;

	/**
	 * Count of unlocked achievements, computed by initRankScreen.
	 */
	public int unlockedCount;

	/**
	 * Selected achievement row, 0..10.
	 */
	public int rankSelected;

	/**
	 * Pixel scroll of the achievement list, eased two pixels per frame.
	 */
	public int rankScroll;

	/**
	 * Row height of the achievement list; see initRankScreen.
	 */
	public int rankRowHeight;

	/**
	 * 0 shows the achievement list, 1 the detail page of rankSelected.
	 */
	public byte rankPhase;

	/**
	 * True while the list eases toward a new selection; handleRankInput ignores keys until it
	 * clears.
	 */
	public boolean rankScrolling;

	public byte rankScrollDir;

	public Image trophyImage;

	/**
	 * Marquee pixel offset used by drawMarquee; it is reset whenever the selection or page
	 * changes.
	 */
	public static int scrollCounter;

	public static Image borderImage;

	public static Image cornerImage;

	public static BackgroundLayer leftBackground;

	public static BackgroundLayer rightBackground;

	/**
	 * Offsets subtracted from the corner-layer positions passed to drawClipped.
	 */
	public static int scrollX;

	public static int scrollY;

	public static Image infoButtonImage;

	/**
	 * Frame counter 0..5 for the two-frame info button in drawFrame.
	 */
	public static int infoBlink;

	/**
	 * Which half of infoButtonImage drawFrame shows; it flips each time infoBlink reaches an end.
	 */
	public static boolean infoFlip;

	public static BackgroundLayer overlayBackground;

	/**
	 * Phase of name entry: 0 normal, 1 waiting for the frame that commits the move to loading.
	 */
	public byte feedPhase;

	/**
	 * Phase of the pause menu: 0 takes input, 1 commits a pending move to loading and hides the
	 * buttons.
	 */
	public byte extraPhase;

	/**
	 * Set when the text page is opened from the pause menu, so leaving it returns to state 4
	 * instead of the main menu.
	 */
	public boolean canLeave;

	/**
	 * Counter 0..10 that times the blinking prompt of state 16.
	 */
	public int blinkTick;

	public boolean blinkOn;

	public BackgroundLayer spareBackground;

	/**
	 * Loading-bar percentage. It advances one per frame up to 99 and becomes 100 only after
	 * loadingDone is set.
	 */
	public int loadProgress;

	public Image pandaBigImage;

	/**
	 * run keeps looping while this is true.
	 */
	public boolean running;

	/**
	 * Time of the previous loop turn; a gap of more than 3000 ms makes run call hideNotify.
	 */
	public long lastRunTime = System.currentTimeMillis();

	public static byte suspendedState;

	/**
	 * False between suspendDrawing and resumeDrawing; while false, handleInput ignores keys
	 * outside state 17 and drawBobArrow draws nothing.
	 */
	public static boolean drawEnabled = true;

	/**
	 * Result of findHighScoreRank: whether pet.score enters the table.
	 */
	public boolean newHighScore;

	/**
	 * One-based rank the score takes, valid when newHighScore is set.
	 */
	public int highScoreRank;

	/**
	 * Names of the eleven achievements shown, picked from StringIds.achievementNames at positions
	 * 0-5, 9, 10 and 15-17; the rank screen indexes it in step with ScoreTable.points and
	 * ScoreTable.unlocked.
	 */
	public String[] menuLabels;

	/**
	 * Descriptions of the same eleven achievements, in the same order as menuLabels.
	 */
	public String[] menuLabelsAlt;

	public MainCanvas() {
		// Order matters: texts are loaded before anything draws, the fonts set the Dimens line
		// heights later layouts read, and loadLogo sets gameState 5 so the first paint shows the
		// logo. An exception stops the sequence and leaves the later fields unset.
		try {
			setFullScreenMode(true);
			gameData = new GameClock();
			InputState.init();
			loadTexts();
			readUrls();
			if (fontSmall == null && fontLarge == null) {
				fontSmall = new Font2(new DataInputStream(getClass().getResourceAsStream("/res/fontS.ssf")), (int[][]) null);
				// Line height is glyph height plus gap; a height of 12 and a gap of 2 give 14.
				Dimens.smallLineHeight = fontSmall.height + fontSmall.gap;
				Dimens.smallHeight = fontSmall.height;
				fontLarge = new Font2(new DataInputStream(getClass().getResourceAsStream("/res/fontL.ssf")), (int[][]) null);
				Dimens.largeLineHeight = fontLarge.height + fontLarge.gap;
				Dimens.largeHeight = fontLarge.height;
			}
			loadLogo();
			arrowImage = Image.createImage("/res/arrow.png");
			buttonImage = Image.createImage("/res/button.png");
			infoButtonImage = Image.createImage("/res/infoButton.png");
			arrowOrTip = arrowImage;
			loadHighScores();
			// Created last because ScoreTable is handed this canvas.
			network = new ScoreTable(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadTexts() {
		// lookupTexts builds the full list for each element, and only the named positions are
		// kept.
		texts = new LangLoader().load("/res/txt.lang");
		menuLabels = new String[] {
			lookupTexts(StringIds.achievementNames)[0],
			lookupTexts(StringIds.achievementNames)[1],
			lookupTexts(StringIds.achievementNames)[2],
			lookupTexts(StringIds.achievementNames)[3],
			lookupTexts(StringIds.achievementNames)[4],
			lookupTexts(StringIds.achievementNames)[5],
			lookupTexts(StringIds.achievementNames)[9],
			lookupTexts(StringIds.achievementNames)[10],
			lookupTexts(StringIds.achievementNames)[15],
			lookupTexts(StringIds.achievementNames)[16],
			lookupTexts(StringIds.achievementNames)[17]
		};
		menuLabelsAlt = new String[] {
			lookupTexts(StringIds.achievementDescriptions)[0],
			lookupTexts(StringIds.achievementDescriptions)[1],
			lookupTexts(StringIds.achievementDescriptions)[2],
			lookupTexts(StringIds.achievementDescriptions)[3],
			lookupTexts(StringIds.achievementDescriptions)[4],
			lookupTexts(StringIds.achievementDescriptions)[5],
			lookupTexts(StringIds.achievementDescriptions)[9],
			lookupTexts(StringIds.achievementDescriptions)[10],
			lookupTexts(StringIds.achievementDescriptions)[15],
			lookupTexts(StringIds.achievementDescriptions)[16],
			lookupTexts(StringIds.achievementDescriptions)[17]
		};
	}

	private static String[] lookupTexts(int[] ids) {
		// Maps each string id to its text in a newly allocated array, so callers can change
		// entries without touching texts.
		String[] result = new String[ids.length];
		for (int index = 0; index < result.length; index++) {
			result[index] = texts[ids[index]];
		}
		return result;
	}

	private void loadLogo() {
		// The single logo image is shown for 60 frames after its first one.
		try {
			logoImages = new Image[] {
				Image.createImage("/res/logo.png")
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
		logoFrameDelays = new int[] {
			60
		};
		// Set directly rather than through setState, so previousState is not written and the first
		// paint draws the logo.
		gameState = 5;
	}

	private void drawLogo(Graphics graphics) {
		// Key handling runs first so code 1048576 skips to the next image on the same frame.
		updateLogo();
		if (logoImages != null) {
			// Past the last image the logo array is dropped and load mode 0 starts.
			if (logoIndex >= logoImages.length) {
				logoImages = null;
				setStartMode((byte)0);
				return;
			}
			// The colour is picked by logoIndex; the length check above returns first, so with one
			// image only the first colour is reached.
			graphics.setColor(
				new int[] {
					6752007,
					16646144
				} [logoIndex]
			);
			graphics.fillRect(0, 0, 240, 260);
			int x = (240 - logoImages[logoIndex].getWidth()) / 2;
			int y = (260 - logoImages[logoIndex].getHeight()) / 2;
			graphics.drawImage(logoImages[logoIndex], x, y, 0);
			// The image stays while logoTick counts 0..60, so a delay of 60 shows it for 61
			// frames.
			if (logoTick >= logoFrameDelays[logoIndex]) {
				logoIndex++;
				logoTick = 0;
				return;
			}
			logoTick++;
		}
	}

	private void updateLogo() {
		if (InputState.pressed(1048576)) {
			logoIndex++;
			logoTick = 0;
		}
	}

	private static void drawBottomBar(Graphics graphics) {
		TextBox textBox = new TextBox("(C) 2008 SAMPLESOFT.", 240 - halfWidth(buttonImage) * 2, Dimens.smallLineHeight, 10, Dimens.font, true, fontSmall);
		textBox.setStyle((byte)3, 0, 16777215, 0);
		textBox.paint(graphics, halfWidth(buttonImage), 260 - textHeight(textBox, Dimens.smallLineHeight));
	}

	public final synchronized void paint(Graphics graphics) {
		// Each frame rebuilds maskPainter, polls input and lets handleInput act before drawing, so
		// a state change made by a key is drawn in the same frame. Any exception is printed and
		// ends only that frame.
		try {
			maskPainter = Painter.create(graphics);
			InputState.update();
			handleInput();
			switch (gameState) {
				case 0:
					drawGame(graphics);
					return;
				case 1:
					drawStateOne(graphics);
					drawBobArrow(graphics);
					return;
				case 2:
					// handleCommand runs once the loader thread is done and the bar has reached
					// 100; it sets loadingScreen, so stopLoading follows in the same frame.
					if (loadingDone && loadProgress == 100) {
						handleCommand();
					}
					drawLoadingBar(graphics);
					if (loadingScreen) {
						stopLoading();
						return;
					}
					break;
				case 3:
					switch (menuPhase) {
						case 0:
							drawMainMenu(graphics);
							drawBottomBar(graphics);
							// Phase 0 moves to 1 on its first frame, which enables menu input.
							if (resumeDrawing(graphics)) {
								menuPhase = 1;
							}
							return;
						case 1:
							drawMainMenu(graphics);
							drawBottomBar(graphics);
							return;
						case 2:
							drawMainMenu(graphics);
							drawBottomBar(graphics);
							// Phase 2 is reached when setState deferred a move to loading; drawing
							// is re-enabled and the pending state is committed.
							if (resumeDrawing(graphics)) {
								applyState();
							}
							return;
						default:
							return;
					}
				case 4:
					drawStats(graphics);
					break;
				case 5:
					drawLogo(graphics);
					return;
				case 6:
				case 9:
					return;
				case 8:
					switch (feedPhase) {
						case 0:
							drawPlayMenu(graphics);
							return;
						case 1:
							drawPlayMenu(graphics);
							// Phase 1 likewise commits a move to loading that setState deferred
							// from name entry.
							if (resumeDrawing(graphics)) {
								applyState();
							}
							return;
						default:
							return;
					}
				case 10:
					drawFeedList(graphics);
					return;
				case 11:
					drawAbout(graphics);
					return;
				case 13:
					drawDialog(graphics);
					return;
				case 14:
					drawHighScores(graphics);
					return;
				case 15: {
					drawBackdrop(graphics, true, true);
					// Optional layer centred in the 195-px content band that starts at y 24.
					if (infoBackground != null) {
						infoBackground.paint(graphics, (240 - dialogWidth) / 2, 24 + (195 - dialogHeight) / 2);
					}
					TextBox question = new TextBox(texts[72], 240, Dimens.largeLineHeight, 10, Dimens.font, true, fontLarge);
					question.setStyle((byte)3, 0, 16777215, 0);
					question.paint(graphics, 0, 24 + (195 - dialogHeight) / 2 - textHeight(question, Dimens.largeLineHeight));
					// Accept and cancel labels share position and width and differ only in the
					// alignment code passed to setStyle.
					TextBox accept = new TextBox(texts[17], 224, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
					accept.setStyle((byte)0, 0, 16777215, 0);
					accept.paint(graphics, 8, 260 - Dimens.smallLineHeight);
					TextBox cancel = new TextBox(texts[18], 224, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
					cancel.setStyle((byte)1, 0, 16777215, 0);
					cancel.paint(graphics, 8, 260 - Dimens.smallLineHeight);
					return;
				}
				case 16: {
					TextBox textBox = new TextBox(texts[85], 224, Dimens.largeLineHeight, 10, Dimens.font, true, fontLarge);
					textBox.setStyle((byte)3, 0, 16777215, 0);
					switch (menuPhase) {
						case 1: {
							// With the cover loaded the prompt blinks over it; otherwise the title
							// and menu panel are drawn instead.
							if (coverImage != null) {
								graphics.drawImage(coverImage, 0, 0, 0);
								if (blinkOn) {
									textBox.paint(graphics, 8, 260 - textHeight(textBox, Dimens.largeLineHeight) - Dimens.largeLineHeight * 1);
								}
								break;
							}
							fillScreen(graphics, 0);
							drawBackdrop(graphics, true, false);
							if (titleImage != null) {
								graphics.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 0, 0);
							}
							int top = titleHeight + 4;
							// Same panel height as the main menu, so the layout stays put when the
							// menu opens.
							panelHeight = 260 - titleHeight - 8 - 24;
							graphics.setColor(2106178);
							graphics.fillRect(0, top, 240, panelHeight);
							graphics.setColor(16777130);
							graphics.fillRect(0, top + 3, 240, panelHeight - 6);
							graphics.setColor(2106178);
							graphics.fillRect(0, top + 4, 240, panelHeight - 8);
							graphics.setColor(16777130);
							graphics.fillRect(0, top + 6, 240, panelHeight - 12);
							drawClipped(graphics, 240 - scrollX, top + 6 + panelHeight - 12 - scrollY, 0, top + 6 + panelHeight - 12 - scrollY);
							if (blinkOn) {
								textBox.paint(graphics, 8, top + (panelHeight - textHeight(textBox, Dimens.largeLineHeight)) / 2);
							}
							break;
						}
						default:
							break;
					}
					drawBottomBar(graphics);
					// blinkTick counts up to 10 while the prompt is shown and back to 0 while
					// hidden, so each half lasts eleven frames.
					if (blinkOn) {
						if (blinkTick < 10) {
							blinkTick++;
							return;
						}
						blinkOn = false;
						return;
					}
					if (blinkTick > 0) {
						blinkTick--;
						return;
					}
					blinkOn = true;
					return;
				}
				case 17: {
					// Shown while paused by hideNotify until handleInput sees code 1048576.
					drawFrameBorder(graphics, maskPainter, borderImage);
					TextBox textBox = new TextBox(texts[129], 224, Dimens.largeLineHeight, 10, Dimens.font, true, fontLarge);
					textBox.setStyle((byte)3, 0, 16777215, 0);
					textBox.paint(graphics, 8, (260 - textHeight(textBox, Dimens.largeLineHeight)) / 2);
					return;
				}
				case 18:
					drawRankScreen(graphics);
					return;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void run() {
		// Each turn requests a repaint and sleeps 20 ms, or 150 ms in state 9. A gap of more than
		// 3000 ms since the previous turn counts as an interruption and pauses the game through
		// hideNotify.
		while (running) {
			repaint();
			if (System.currentTimeMillis() - lastRunTime > 3000) {
				hideNotify();
			}
			lastRunTime = System.currentTimeMillis();
			try {
				if (gameState == 9) {
					Thread.sleep(150L);
					continue;
				}
				Thread.sleep(20L);
			} catch (InterruptedException e) {
			}
		}
	}

	private void drawGame(Graphics graphics) {
		// The room background and bubbles are drawn first in every phase.
		fillScreen(graphics, 0);
		drawBackground(graphics);
		switch (mainPhase) {
			case 1:
				// World time advances only here, while the room is running normally.
				updateWorldClock();
				switch (subPhase) {
					case 0:
						pet.update();
						// The network check is skipped in the same pet mode 0 with action 4 case
						// that also blocks item selection in handleItemInput.
						if (pet.mode != 0 || pet.action != 4) {
							network.check();
						}
						pet.paint(graphics);
						drawFeedMenu(graphics);
						// An overlay layer anchored to the bottom-right corner is drawn instead of
						// pandaBigImage when present.
						if (overlayBackground != null) {
							overlayBackground.paint(graphics, addOffset(240 - backgroundWidth(overlayBackground), 0), addOffset(260 - backgroundHeight(overlayBackground), 0));
						} else if (pandaBigImage != null) {
							clipToScreen(graphics);
							graphics.drawImage(pandaBigImage, 240 - pandaBigImage.getWidth(), 260 - pandaBigImage.getHeight(), 0);
						}
						// The clip is reset because the layer and image draws above may leave a
						// narrower one.
						clipToScreen(graphics);
						break;
					case 3: {
						// Game-over box of 160x130 at (40, 65); the text is limited to the lines
						// that fit its 118-px inner height and is centred vertically.
						int boxX = addOffset(40, 0);
						int boxY = addOffset(65, 0);
						drawFrame(graphics, boxX, boxY, 160, 130, true);
						TextBox textBox = new TextBox(texts[104], 136, Dimens.smallLineHeight, 118 / Dimens.smallLineHeight, Dimens.font, true, fontSmall);
						textBox.setStyle((byte)3, 0, 16777215, 0);
						textBox.paint(graphics, boxX + 12, boxY + 6 + (118 - textHeight(textBox, Dimens.smallLineHeight)) / 2);
						break;
					}
					case 4:
						drawPetInfo(graphics);
						break;
					case 7:
						pet.update();
						pet.paint(graphics);
						drawMessageMenu(graphics);
						break;
					case 8:
						pet.update();
						pet.paint(graphics);
						drawStatsMenu(graphics);
						break;
					default:
						break;
				}
				// Debug overlay toggled by the key sequence in handleInput; its keys are read
				// here, and the selected row is drawn in a second colour.
				if (gameData.debug) {
					handleMenuInput();
					clipToScreen(graphics);
					graphics.setColor(16777215);
					graphics.drawString("TIME=" + gameData.worldTime, 0, 0, 0);
					for (int row = 0; row < 5; row++) {
						if (row != gameData.debugIndex) {
							graphics.setColor(15851066);
						} else {
							graphics.setColor(16711680);
						}
						switch (row) {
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
							default:
								break;
						}
					}
				}
				drawBobArrow(graphics);
				return;
			case 2:
				// Commits the pending loading state. Music is paused in any case; room images are
				// kept only for mode 5, and the player object stays open for modes 3 and 5.
				if (resumeDrawing(graphics)) {
					applyState();
					pauseSound();
					if (startMode != 5) {
						unloadGameImages();
						if (startMode != 3) {
							stopSoundAndMusic();
						}
					}
				}
				break;
			default:
				break;
		}
	}

	public final void keyPressed(int keyCode) {
		// Only the magnitude of the key code is passed on, so a code and its negative count as the
		// same key.
		int abs = Math.abs(keyCode);
		InputState.keyDown(abs);
	}

	public final void keyReleased(int keyCode) {
		int abs = Math.abs(keyCode);
		InputState.keyUp(abs);
	}

	// debug overlay: pick a pet value and change it
	private void handleMenuInput() {
		// Codes 1 and 2 move the highlighted row through 0..4 with wrap-around; codes 4 and 8
		// lower or raise that value, clamped to 0..100, except DAYS, which has only the lower
		// bound 0.
		if (InputState.pressed(1)) {
			if (gameData.debugIndex > 0) {
				gameData.debugIndex--;
				return;
			}
			gameData.debugIndex = 4;
			return;
		}
		if (InputState.pressed(2)) {
			if (gameData.debugIndex < 4) {
				gameData.debugIndex++;
				return;
			}
			gameData.debugIndex = 0;
			return;
		}
		if (InputState.pressed(4)) {
			switch (gameData.debugIndex) {
				case 0:
					if (pet.hunger > 0) {
						pet.hunger--;
						return;
					}
					break;
				case 1:
					if (pet.cleanness > 0) {
						pet.cleanness--;
						return;
					}
					break;
				case 2:
					if (pet.mood > 0) {
						pet.mood--;
						return;
					}
					break;
				case 3:
					if (pet.tiredness > 0) {
						pet.tiredness--;
						return;
					}
					break;
				case 4:
					if (pet.days > 0) {
						pet.days--;
					}
					break;
				default:
					break;
			}
			return;
		}
		if (InputState.pressed(8)) {
			switch (gameData.debugIndex) {
				case 0:
					if (pet.hunger < 100) {
						pet.hunger++;
						return;
					}
					break;
				case 1:
					if (pet.cleanness < 100) {
						pet.cleanness++;
						return;
					}
					break;
				case 2:
					if (pet.mood < 100) {
						pet.mood++;
						return;
					}
					break;
				case 3:
					if (pet.tiredness < 100) {
						pet.tiredness++;
						return;
					}
					break;
				case 4:
					pet.days++;
					break;
				default:
					break;
			}
			return;
		}
		if (InputState.pressed(32768)) {
			// Code 32768 starts a pet event at once.
			pet.startEvent();
		}
	}

	private void handleInput() {
		// While drawing is suspended for a transition, keys are dropped except in state 17, so the
		// pause screen can still be left.
		if (!drawEnabled && gameState != 17) {
			return;
		}
		switch (gameState) {
			case 0:
				if (InputState.pressed(65536)) {
					if (gameState == 0) {
						// Type 0 records that the pause menu came from the room.
						enterStatScreen((byte)0);
						pauseSound();
					}
					return;
				}
				switch (subPhase) {
					case 0:
						if (InputState.pressed(131072)) {
							// Code 131072 opens the pet info page; the same code closes it in
							// cases 2 and 4.
							subPhase = 4;
							return;
						}
						handleItemInput();
						break;
					case 2:
					case 4:
						if (InputState.pressed(131072)) {
							subPhase = 0;
						}
						break;
					case 3:
						if (InputState.pressed(1048576)) {
							// The final score goes into the table, the saved pet is dropped and
							// load mode 2 saves and returns to the cover.
							insertHighScore();
							hasOwnPet = false;
							setStartMode((byte)2);
						}
						break;
					case 5:
						if (InputState.pressed(1048576)) {
							subPhase = 0;
							// Advances the tutorial; past step 8 tutorialShowing is left as it is.
							gameData.tutorialIndex++;
							if (gameData.tutorialIndex > 8) {
								return;
							}
							gameData.tutorialShowing = false;
							return;
						}
						giftMenu.scroll((byte)1);
						break;
					case 7:
						if (InputState.pressed(1048576)) {
							subPhase = 0;
							// A pending upgrade raises the stage by one, up to 2, and reloads the
							// pet through mode 5; the message box is scrolled afterwards in the
							// same frame.
							if (gameData.needUpgrade) {
								gameData.needUpgrade = false;
								if (pet.stage < 2) {
									pet.stage++;
									setStartMode((byte)5);
								}
							}
						}
						messageMenu.scroll((byte)1);
						break;
					case 8:
						if (InputState.pressed(1048576)) {
							subPhase = 0;
						}
						statsMenu.scroll((byte)1);
						break;
					default:
						break;
				}
				// key sequence that toggles the debug overlay
				if (InputState.matchesSequence(new int[] {
					32, 128, 2048, 8192, 8192, 2048, 128, 32
				})) {
					gameData.debug = !gameData.debug;
					return;
				}
				break;
			case 1:
				if (InputState.pressed(65536)) {
					enterStatScreen((byte)1);
					return;
				}
				// In debug mode code 16 ends the minigame at once.
				if (gameData.debug && InputState.pressed(16)) {
					minigame.forceEnd(true);
					return;
				}
				// All other keys go to the minigame.
				minigame.handleInput();
				return;
			case 3:
				if (menuPhase == 1) {
					handleMainMenu();
					return;
				}
				break;
			case 4:
				handleStatInput();
				return;
			case 6:
				return;
			case 8:
				handleNameInput();
				return;
			case 9:
				return;
			case 10:
				handlePlayInput();
				return;
			case 11:
				handleAboutInput();
				return;
			case 13:
				handleDialogInput();
				return;
			case 14:
				handleScrollInput();
				return;
			case 15:
				// Codes 65536 or 1048576 turn sound on and start track 0 looping; code 131072
				// turns it off. Both continue to state 16.
				if (!InputState.pressed(65536) && !InputState.pressed(1048576)) {
					if (InputState.pressed(131072)) {
						soundOn = false;
						setState((byte)16);
						return;
					}
					break;
				}
				soundOn = true;
				setState((byte)16);
				if (sound != null) {
					sound.play(0, -1);
					return;
				}
				break;
			case 16:
				if (menuPhase == 1 && InputState.pressed(1048576)) {
					setState((byte)3);
					// Example: a 60-px title gives panelHeight 168; with 10-px arrows and
					// largeHeight 16, visibleRows = (168 - 20 - 8) / 32 = 4.
					panelHeight = 260 - titleHeight - 8 - 24;
					visibleRows = (panelHeight - imageHeight(arrowOrTip) * 2 - 8) / (Dimens.largeHeight * 2);
					return;
				}
				break;
			case 17:
				if (InputState.pressed(1048576)) {
					// Restores the interrupted state directly, without applyState, and resumes
					// music unless returning to the pause menu, a minigame or the loading bar, or
					// sound is off.
					gameState = previousState;
					if (gameState != 4 && sound != null && soundOn && gameState != 1 && gameState != 2) {
						sound.resume();
						return;
					}
				}
				break;
			case 18:
				handleRankInput();
				break;
			default:
				break;
		}
	}

	public static void fillScreen(Graphics graphics, int color) {
		// Also resets the clip to the full 240x260 screen, so later draws are not limited by an
		// earlier clip.
		graphics.setClip(0, 0, 240, 260);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 260);
	}

	public static void clipToScreen(Graphics graphics) {
		graphics.setClip(0, 0, 240, 260);
	}

	private static void suspendDrawing(byte actionState) {
		// The argument is stored, but drawing stays off until the state's paint branch calls
		// resumeDrawing on the next frame.
		suspendedState = actionState;
		drawEnabled = false;
	}

	private static boolean resumeDrawing(Graphics graphics) {
		// Restores the full-screen clip and re-enables drawing; it returns true, so callers commit
		// the pending state in the same frame.
		clipToScreen(graphics);
		drawEnabled = true;
		return drawEnabled;
	}

	private void drawFeedMenu(Graphics graphics) {
		// Drawn only once the room buttons are loaded. The open column is drawn first, then the
		// bottom row.
		if (foodImages != null) {
			clipToScreen(graphics);
			int unusedX = 0;
			int unusedY = 0;
			int unusedZ = 0;
			switch (gameData.menu) {
				case 0:
					drawButtonRow(graphics, 0);
					return;
				case 1: {
					// Drink column sits above bottom-row button 2; pos is the top-left of its top
					// cell.
					int[] pos = selectorRow(graphics, 2);
					drawButtonRow(graphics, 0);
					if (menuState == 0 && drinkImages != null) {
						int width = drinkImages[0].getWidth();
						int height = drinkImages[0].getHeight();
						int visibleCount = drinkImages.length > 3 ? 3 : drinkImages.length;
						// Up arrow while an earlier entry exists, down arrow while a later one
						// does; both move by arrowOffset.
						if (drinkIndex + drinkScroll > 0) {
							drawSlice(graphics, arrowOrTip, 2, pos[0] + (width - quarterWidth(arrowOrTip)) / 2, pos[1] - imageHeight(arrowOrTip) - arrowOffset);
						}
						if (drinkIndex + drinkScroll < drinkImages.length - 1) {
							drawSlice(graphics, arrowOrTip, 1, pos[0] + (width - quarterWidth(arrowOrTip)) / 2, pos[1] + visibleCount * height + arrowOffset);
						}
						// arrowOffset bounces 0..3 and back, one step per frame.
						if (arrowOut) {
							if (arrowOffset < 3) {
								arrowOffset++;
								return;
							}
							arrowOut = false;
							return;
						}
						if (arrowOffset > 0) {
							arrowOffset--;
							return;
						}
						arrowOut = true;
						return;
					}
					break;
				}
				case 2: {
					// Clean column sits above bottom-row button 0.
					int[] cleanPos = selectorRow(graphics, 0);
					drawButtonRow(graphics, 0);
					if (menuState == 0 && cleanImages != null) {
						int cleanWidth = cleanImages[0].getWidth();
						int cleanHeight = cleanImages[0].getHeight();
						int cleanVisible = cleanImages.length > 3 ? 3 : cleanImages.length;
						if (cleanIndex + cleanScroll > 0) {
							drawSlice(graphics, arrowOrTip, 2, cleanPos[0] + (cleanWidth - quarterWidth(arrowOrTip)) / 2, cleanPos[1] - imageHeight(arrowOrTip) - arrowOffset);
						}
						if (cleanIndex + cleanScroll < cleanImages.length - 1) {
							drawSlice(graphics, arrowOrTip, 1, cleanPos[0] + (cleanWidth - quarterWidth(arrowOrTip)) / 2, cleanPos[1] + cleanVisible * cleanHeight + arrowOffset);
						}
						if (arrowOut) {
							if (arrowOffset < 3) {
								arrowOffset++;
								return;
							}
							arrowOut = false;
							return;
						}
						if (arrowOffset > 0) {
							arrowOffset--;
							return;
						}
						arrowOut = true;
						return;
					}
					break;
				}
				case 3: {
					// Mood column sits above bottom-row button 1.
					int[] moodPos = selectorRow(graphics, 1);
					drawButtonRow(graphics, 0);
					if (menuState == 0 && moodImages != null) {
						int moodWidth = moodImages[0].getWidth();
						int moodHeight = moodImages[0].getHeight();
						int moodVisible = moodImages.length > 3 ? 3 : moodImages.length;
						if (moodIndex + moodScroll > 0) {
							drawSlice(graphics, arrowOrTip, 2, moodPos[0] + (moodWidth - quarterWidth(arrowOrTip)) / 2, moodPos[1] - imageHeight(arrowOrTip) - arrowOffset);
						}
						if (moodIndex + moodScroll < moodImages.length - 1) {
							drawSlice(graphics, arrowOrTip, 1, moodPos[0] + (moodWidth - quarterWidth(arrowOrTip)) / 2, moodPos[1] + moodVisible * moodHeight + arrowOffset);
						}
						if (arrowOut) {
							if (arrowOffset < 3) {
								arrowOffset++;
								return;
							}
							arrowOut = false;
							return;
						}
						if (arrowOffset > 0) {
							arrowOffset--;
							return;
						}
						arrowOut = true;
					}
					break;
				}
				case 4:
					drawButtonRow(graphics, 1);
					return;
				default:
					break;
			}
		}
	}

	private void drawButtonRow(Graphics graphics, int row) {
		// The row is centred with a gap of half a button width. Example: four 40-px buttons use
		// 160 + 3 x 20 = 220 px, so x starts at 10, and y is 260 - 40 - 26 = 194. The selector
		// image is centred on the selected button.
		int i;
		Image[] images = null;
		int selected = 0;
		if (row == 0) {
			images = foodImages;
			selected = foodIndex;
		} else if (row == 1) {
			images = sleepImages;
			selected = sleepIndex;
		}
		if (images != null) {
			int length = images.length;
			int width = images[0].getWidth();
			int height = images[0].getHeight();
			int gap = width / 2;
			int x = (240 - (width * length + gap * (length - 1))) / 2;
			int y = addOffset(260 - height - height * 2 / 3, 0);
			for (i = 0; i < length; i++) {
				clipToScreen(graphics);
				if (i == selected && selectorImage != null) {
					graphics.drawImage(selectorImage, x - (selectorImage.getWidth() - width) / 2, y - (selectorImage.getHeight() - height) / 2, 0);
				}
				graphics.drawImage(images[i], x, y, 0);
				x += width + gap;
			}
		}
	}

	private int[] selectorRow(Graphics graphics, int row) {
		// Column x comes from the food row layout: clean above button 0, mood one button further,
		// drink two. Up to three cells stack upward from the row's top line showing entries
		// scroll..scroll+2, cell i at y - (visible - i) x height, so three 30-px cells put the top
		// one 90 px up. Returns the top cell's position for arrow placement.
		clipToScreen(graphics);
		int startX;
		Image[] images = null;
		int selected = 0;
		int scroll = 0;
		int i;
		int imgWidth = 0;
		int imgHeight = 0;
		int halfGap = 0;
		int rowWidth = 0;
		int[] pos = new int[2];
		if (foodImages != null) {
			int length = foodImages.length;
			imgWidth = foodImages[0].getWidth();
			imgHeight = foodImages[0].getHeight();
			halfGap = imgWidth / 2;
			rowWidth = imgWidth * length + halfGap * (length - 1);
		}
		startX = (240 - rowWidth) / 2;
		if (row == 0) {
			images = cleanImages;
			selected = cleanIndex;
			scroll = cleanScroll;
		} else if (row == 1) {
			images = moodImages;
			selected = moodIndex;
			scroll = moodScroll;
			startX += imgWidth + halfGap;
		} else if (row == 2) {
			images = drinkImages;
			selected = drinkIndex;
			scroll = drinkScroll;
			startX += (imgWidth + halfGap) * 2;
		}
		if (images != null) {
			int length = images.length;
			int width = images[0].getWidth();
			int height = images[0].getHeight();
			int x = startX - (width - imgWidth) / 2;
			int y = addOffset(260 - imgHeight - imgHeight * 2 / 3, 0);
			// The selector's extra height lifts the column so it clears the selector drawn around
			// the button.
			if (selectorImage != null) {
				y -= (selectorImage.getHeight() - imgHeight) / 2;
			}
			int visibleCount = length > 3 ? 3 : length;
			for (i = 0; i < visibleCount; i++) {
				switch (menuState) {
					case 0:
						if (i == selected) {
							graphics.setColor(15213426);
						} else {
							graphics.setColor(14672);
						}
						if (gameData.menu != 0) {
							graphics.fillRect(x, y - (visibleCount - i) * height, width, height);
							graphics.drawImage(images[scroll + i], x, y - (visibleCount - i) * height, 0);
							// subSelectorImage marks the highlighted cell; selected is a cell
							// index within the window, not an entry index.
							if (i == selected) {
								graphics.drawImage(subSelectorImage, x + (width - subSelectorImage.getWidth()) / 2, y - (visibleCount - i) * height + (height - subSelectorImage.getHeight()) / 2 + 1, 0);
							}
						}
						if (i == 0) {
							pos[0] = x;
							pos[1] = y - (visibleCount - i) * height;
						}
						break;
					default:
						break;
				}
			}
		}
		return pos;
	}

	private void handleItemInput() {
		// Number of entries in the open row or column.
		int count = 0;
		switch (gameData.menu) {
			case 0:
				count = foodImages.length;
				break;
			case 1:
				count = drinkImages.length;
				break;
			case 2:
				count = cleanImages.length;
				break;
			case 3:
				count = moodImages.length;
				break;
			case 4:
				count = sleepImages.length;
				break;
			default:
				break;
		}
		if (menuState == 0) {
			int spare = 0;
			int visibleCount = count > 3 ? 3 : count;
			// Codes 8 and 4 step the food or sleep row forward or back with wrap-around.
			if (InputState.pressed(8)) {
				switch (gameData.menu) {
					case 0:
						if (foodIndex < count - 1) {
							foodIndex++;
							return;
						}
						foodIndex = 0;
						return;
					case 4:
						if (sleepIndex < count - 1) {
							sleepIndex++;
							return;
						}
						sleepIndex = 0;
						break;
					default:
						break;
				}
				return;
			}
			if (InputState.pressed(4)) {
				switch (gameData.menu) {
					case 0:
						if (foodIndex > 0) {
							foodIndex--;
							return;
						}
						foodIndex = count - 1;
						return;
					case 4:
						if (sleepIndex > 0) {
							sleepIndex--;
							return;
						}
						sleepIndex = count - 1;
						break;
					default:
						break;
				}
				return;
			}
			// Code 1 moves the column cursor up a cell, then scrolls once it is in the top cell.
			if (InputState.pressed(1)) {
				switch (gameData.menu) {
					case 1:
						if (drinkIndex > 0) {
							drinkIndex--;
							return;
						}
						if (drinkScroll > 0) {
							drinkScroll--;
						}
						break;
					case 2:
						if (cleanIndex > 0) {
							cleanIndex--;
							return;
						}
						if (cleanScroll > 0) {
							cleanScroll--;
							return;
						}
						break;
					case 3:
						if (moodIndex > 0) {
							moodIndex--;
							return;
						}
						if (moodScroll > 0) {
							moodScroll--;
							return;
						}
						break;
					default:
						break;
				}
				return;
			}
			// Code 2 moves the cursor down within the visible cells, then scrolls. Example: four
			// drinks and three cells, index 2 with scroll 0 becomes scroll 1, selecting entry 3,
			// the blank one; another press changes nothing.
			if (InputState.pressed(2)) {
				switch (gameData.menu) {
					case 1:
						if (drinkIndex < visibleCount - 1) {
							drinkIndex++;
							return;
						}
						if (drinkIndex + drinkScroll < count - 1) {
							drinkScroll++;
						}
						break;
					case 2:
						if (cleanIndex < visibleCount - 1) {
							cleanIndex++;
							return;
						}
						if (cleanIndex + cleanScroll < count - 1) {
							cleanScroll++;
							return;
						}
						break;
					case 3:
						if (moodIndex < visibleCount - 1) {
							moodIndex++;
							return;
						}
						if (moodIndex + moodScroll < count - 1) {
							moodScroll++;
							return;
						}
						break;
					default:
						break;
				}
				return;
			}
			if (InputState.pressed(1048576)) {
				// Confirming is ignored in pet mode 0 with action 4 and while a tutorial is
				// showing.
				if (pet.mode == 0 && pet.action == 4) {
					return;
				}
				if (gameData.tutorialShowing) {
					return;
				}
				switch (gameData.menu) {
					case 0:
						// Bottom-row slots 0-2 open the clean, mood and drink columns unless the
						// pet is asleep, which shows texts[131]; slot 3 calls action 1 on a
						// sleeping pet and otherwise shows texts[130].
						switch (foodIndex) {
							case 0:
								if (!pet.sleeping) {
									gameData.menu = 2;
								} else {
									showMessage(texts[131]);
								}
								menuState = 0;
								break;
							case 1:
								if (!pet.sleeping) {
									gameData.menu = 3;
								} else {
									showMessage(texts[131]);
								}
								menuState = 0;
								break;
							case 2:
								if (!pet.sleeping) {
									gameData.menu = 1;
								} else {
									showMessage(texts[131]);
								}
								menuState = 0;
								break;
							case 3:
								if (pet.sleeping) {
									pet.doAction((byte)1, 0);
									break;
								}
								showMessage(texts[130]);
								break;
							default:
								break;
						}
						break;
					case 1:
						// The chosen entry is index + scroll; the last entry is the blank one and
						// closes the column with no action.
						if (drinkIndex + drinkScroll != drinkImages.length - 1) {
							pet.doAction((byte)(drinkIndex + drinkScroll), 1);
						}
						gameData.menu = 0;
						break;
					case 2:
						if (cleanIndex + cleanScroll != cleanImages.length - 1) {
							pet.doAction((byte)(cleanIndex + cleanScroll), 2);
						}
						gameData.menu = 0;
						break;
					case 3:
						if (moodIndex + moodScroll != moodImages.length - 1) {
							// Mood entry 3 triggers action 0 of group 0 instead of a mood action.
							if (moodIndex + moodScroll != 3) {
								pet.doAction((byte)(moodIndex + moodScroll), 3);
							} else {
								pet.doAction((byte)0, 0);
							}
						}
						gameData.menu = 0;
						break;
					default:
						break;
				}
				// Every confirm resets the column cursors, so each column reopens at its first
				// entry.
				cleanIndex = 0;
				drinkIndex = 0;
				moodIndex = 0;
				cleanScroll = 0;
				drinkScroll = 0;
				moodScroll = 0;
			}
		}
	}

	private void drawBackground(Graphics graphics) {
		// Day and night fill the same colour and pick cageBackground; with a custom background the
		// current layer is kept.
		if (!gameData.customBackground) {
			if (gameData.isDay) {
				fillScreen(graphics, 13824611);
				currentBackground = cageBackground;
			} else {
				fillScreen(graphics, 13824611);
				currentBackground = cageBackground;
			}
		} else {
			fillScreen(graphics, 13824611);
		}
		if (currentBackground != null) {
			// The layer sits 30 px above the top edge; bubbles draw over it with a full clip.
			currentBackground.paint(graphics, addOffset(0, 0), addOffset(-30, 0));
		}
		clipToScreen(graphics);
		drawBubbles(graphics);
	}

	public static int addOffset(int value, int offset) {
		// Adds the offset; every call in this class passes 0.
		return value + offset;
	}

	public static void collectGarbage() {
		// Requests a collection and yields; called after large images are released.
		System.gc();
		Thread.yield();
	}

	public static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean withLogo) {
		// Five nested rectangles at insets 0, 1, 2, 4 and 5 form the border, leaving an inner area
		// of width-10 by height-10; a 160x130 frame at (40, 65) leaves 150x120 from (45, 70).
		clipToScreen(graphics);
		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0);
		graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
		graphics.setColor(3394644);
		graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
		graphics.setColor(0);
		graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
		graphics.setColor(16777130);
		graphics.fillRect(x + 5, y + 5, width - 10, height - 10);
		// infoButtonImage holds two frames side by side; the clip shows the half chosen by
		// infoFlip in the inner bottom-left corner. infoBlink counts up to 5 then down to 0,
		// flipping at each end.
		if (infoButtonImage != null && withLogo) {
			int blinkWidth = infoButtonImage.getWidth() / 2;
			int blinkHeight = infoButtonImage.getHeight();
			int blinkY = y + 5 + height - 10 - blinkHeight;
			int blinkX = x + 5;
			graphics.setClip(blinkX, blinkY, blinkWidth, blinkHeight);
			graphics.drawImage(infoButtonImage, blinkX - (infoFlip ? blinkWidth : 0), blinkY, 0);
			if (infoFlip) {
				if (infoBlink > 0) {
					infoBlink--;
					return;
				}
				infoFlip = false;
				return;
			}
			if (infoBlink < 5) {
				infoBlink++;
				return;
			}
			infoFlip = true;
		}
	}

	// runs on a worker thread while the loading bar is shown
	public final void performLoad() {
		// Runs on the loader thread while paint keeps animating the bar, and must return before
		// loadingDone is set. Exceptions are printed and the load still counts as done.
		try {
			switch (startMode) {
				case 0:
					loadCover();
					network.load();
					return;
				case 1:
					// Mode 1 continues a saved game: menu resources and music are released, world
					// and pet are read, idle decay is applied once, then room images, bubbles and
					// music are loaded.
					pauseSound();
					unloadCover();
					stopMusic();
					loadWorld();
					createPet();
					pet.load();
					if (!gameData.offlineApplied) {
						gameData.offlineApplied = true;
						// Each full six idle hours takes 2 from every stat; 20 hours gives 20 / 6
						// = 3, so -6 each. offlineApplied prevents a second deduction.
						if (gameData.idleHours >= 6) {
							pet.changeHunger(-2 * (gameData.idleHours / 6));
							pet.changeTiredness(-2 * (gameData.idleHours / 6));
							pet.changeCleanness(-2 * (gameData.idleHours / 6));
							pet.changeMood(-2 * (gameData.idleHours / 6));
						}
					}
					pet.loadImages(pet.stage);
					pet.prepare();
					loadButtons();
					createBubbles();
					loadGameMusic();
					return;
				case 2:
					// Mode 2 saves the pet, high scores, world and network data before loading the
					// cover.
					stopMinigame();
					gameData.busy = false;
					pet.save();
					saveHighScores();
					saveGame();
					network.save();
					loadCover();
					return;
				case 3:
					switch (minigameType) {
						case 0:
							minigame = new DefaultMinigame(pet);
							break;
						case 1:
							minigame = new FlyScreen(pet);
							break;
						case 2:
							minigame = new ThirdMinigame(pet);
							break;
						default:
							break;
					}
					if (minigame != null) {
						// Stages 0 and 1 start the minigame at level 1, later stages at level 2.
						if (pet.stage < 2) {
							minigame.start(1);
							return;
						}
						minigame.start(2);
						return;
					}
					break;
				case 4:
					loadButtons();
					pet.loadImages(pet.stage);
					return;
				case 5:
					// Mode 5 swaps pet images and the looping track for the new stage; the player
					// keeps slot 0 and is pointed at the new file.
					pet.releaseImages();
					pet.loadImages(pet.stage);
					soundFiles[0] = "/res/sound/panda" + pet.stage + ".mid";
					if (sound != null) {
						sound.setFile(0, "panda" + pet.stage + ".mid");
						return;
					}
					break;
				case 6: {
					// Mode 6 starts a new pet: fresh GameClock and pet, saved at once, and the
					// ownPet flag written as 1 so the menu offers loading it.
					pauseSound();
					unloadCover();
					stopMusic();
					gameData = new GameClock();
					createPet();
					pet.createNew();
					pet.loadImages(pet.stage);
					pet.save();
					loadButtons();
					createBubbles();
					hasOwnPet = true;
					SaveStore save = new SaveStore();
					save.open("ownPet");
					save.put("own", "1");
					save.close();
					loadGameMusic();
					collectGarbage();
					return;
				}
				case 7:
					return;
				case 8:
					loadCover();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setStartMode(byte mode) {
		// setState may only schedule the move to state 2; the flags below are reset either way, so
		// the next loading-bar frame starts a new loader thread.
		setState((byte)2);
		startMode = mode;
		loadingDone = false;
		loadStarted = true;
		loadProgress = 0;
	}

	private void handleCommand() {
		// Picks the state after a finished load. Mode 0 asks about sound, modes 1 and 6 enter the
		// room with a reset pet or an event for a sleeping pet, mode 2 returns to the menu and
		// restarts music, and mode 4 also checks for a stage upgrade.
		switch (startMode) {
			case 0:
				setState((byte)15);
				break;
			case 1:
			case 6:
				if (!pet.sleeping) {
					pet.resetState();
				} else {
					pet.startEvent();
				}
				setState((byte)0);
				break;
			case 2:
				setState((byte)3);
				if (soundOn && sound != null) {
					sound.play(0, -1);
				}
				break;
			case 3:
				setState((byte)1);
				break;
			case 4:
				setState((byte)0);
				pet.resetState();
				if (pet.readyToUpgrade) {
					gameData.needUpgrade = true;
					showMessage(texts[184]);
				}
				break;
			case 5:
				setState((byte)0);
				pet.resetState();
				break;
			case 7:
				setState((byte)6);
				break;
			case 8:
				setState((byte)3);
				break;
			default:
				break;
		}
		// Set for every mode so the same paint call frees loading resources.
		loadingScreen = true;
	}

	private void drawLoadingBar(Graphics graphics) {
		// The bar fills 228 x progress / 100 px. Progress climbs one step per frame but holds at
		// 99 until loadingDone, so even a fast load shows about a hundred frames.
		fillScreen(graphics, 918055);
		graphics.setColor(3163759);
		graphics.fillRect(4, 236, 232, 12);
		graphics.setColor(10420184);
		graphics.fillRect(6, 238, 228 * loadProgress / 100, 8);
		if (loadProgress < 99) {
			loadProgress++;
		}
		if (loadingDone && loadProgress == 99) {
			loadProgress = 100;
		}
		if (loadStarted) {
			loadStarted = false;
			// The loader thread is started from the first bar frame; it runs performLoad and then
			// sets loadingDone, which paint reads.
			new Thread(new Runnable() {
				public MainCanvas canvas;

				{
					canvas = MainCanvas.this;
				}

				public final void run() {
					canvas.performLoad();
					canvas.loadingDone = true;
				}
			}).start();
		}
	}

	private void stopLoading() {
		// Releases the loading layer's image and requests a collection.
		if (loadingBackground != null) {
			loadingBackground.sprite.image = null;
		}
		loadingBackground = null;
		loadingScreen = false;
		collectGarbage();
	}

	private static int drawText(Graphics graphics, String text, int x, int y, int offset, int maxWidth, int lines, Font font, byte align, boolean wrap, Font2 fontFace) {
		// Paints one text box and returns its wrapped line count.
		TextBox textBox = new TextBox(text, maxWidth, Dimens.largeLineHeight, lines, font, wrap, fontFace);
		textBox.setStyle(align, offset, -1, 0);
		textBox.paint(graphics, x, y);
		return textBox.lines.length;
	}

	private void setState(byte state) {
		// From states with a leaving phase (0, 1, 3, 4, 8), a move to loading only sets that phase
		// and suspends drawing, and that state's paint commits it on the next frame. Other moves
		// from those states and from the listed states apply at once. From state 13 only dialog
		// type 2 proceeds, after switching to state 3; any state not listed ignores the request.
		pendingState = state;
		switch (gameState) {
			case 0:
				if (pendingState == 2) {
					mainPhase = 2;
					suspendDrawing((byte)0);
					return;
				}
				applyState();
				return;
			case 1:
				if (pendingState == 2) {
					infoPhase = 2;
					suspendDrawing((byte)0);
					return;
				}
				applyState();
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
				applyState();
				return;
			case 3:
				if (pendingState == 2) {
					menuPhase = 2;
					suspendDrawing((byte)0);
					return;
				}
				applyState();
				return;
			case 4:
				if (pendingState == 2) {
					extraPhase = 1;
					suspendDrawing((byte)0);
					return;
				}
				applyState();
				return;
			case 8:
				if (pendingState == 2) {
					feedPhase = 1;
					suspendDrawing((byte)0);
					return;
				}
				applyState();
				return;
			case 13:
				switch (dialogType) {
					case 2:
						gameState = 3;
						applyState();
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	private void applyState() {
		// Records the old state, commits pendingState, then prepares the state entered.
		previousState = gameState;
		gameState = pendingState;
		switch (gameState) {
			case 0:
				menuState = 0;
				mainPhase = 1;
				// A game-over pet opens the game-over box instead of normal play.
				if (pet.gameOver) {
					subPhase = 3;
				} else {
					subPhase = 0;
				}
				if (statsPending) {
					openStatsMenu();
				}
				playMenuSound();
				// A pending upgrade shows its message on entry; handleInput case 7 applies it when
				// the message is closed.
				if (gameData.needUpgrade) {
					showMessage(texts[184]);
					return;
				}
				break;
			case 1:
				infoPhase = 1;
				return;
			case 3:
				menuPhase = 1;
				return;
			case 8:
				// Name entry starts from a fresh five-character buffer.
				resetName();
				feedPhase = 0;
				break;
			case 16:
				menuPhase = 1;
				return;
			default:
				break;
		}
	}

	private void drawStateOne(Graphics graphics) {
		switch (infoPhase) {
			case 1:
				// When the minigame reports finished, mode 4 reloads room images and checks for a
				// stage upgrade.
				minigame.update();
				minigame.paint(graphics);
				if (minigame.finished) {
					setStartMode((byte)4);
					return;
				}
				break;
			case 2:
				minigame.paint(graphics);
				// Leaving phase: one more frame of the minigame, then the pending state is
				// committed and the minigame released.
				if (resumeDrawing(graphics)) {
					applyState();
					stopMinigame();
				}
				break;
			default:
				break;
		}
	}

	private void stopMinigame() {
		if (minigame != null) {
			minigame.release();
			minigame = null;
		}
	}

	public static void drawSlice(Graphics graphics, Image image, int index, int x, int y) {
		// Treats the image as four equal frames side by side and shows one through the clip; a
		// 64-px strip gives 16-px frames, and index 2 draws the image at x - 32. Callers use frame
		// 2 above lists and frame 1 below. The clip is left narrowed.
		if (image != null) {
			int sliceWidth = image.getWidth() / 4;
			graphics.setClip(x, y, sliceWidth, image.getHeight());
			graphics.drawImage(image, x - index * sliceWidth, y, 0);
		}
	}

	public static int quarterWidth(Image image) {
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

	private void updateWorldClock() {
		// Advances world time one tick per room frame during normal play. Time runs 0..8000; the
		// tick after 8000 resets it to 0 and adds a day, plus a sick day when the pet is sick.
		if (gameState == 0 && mainPhase == 1 && subPhase == 0) {
			if (gameData.worldTime < 8000) {
				gameData.worldTime++;
			} else {
				gameData.worldTime = 0;
				pet.days++;
				if (pet.sick) {
					pet.sickDays++;
				}
			}
			// Ticks 0..5000 are day. Switching to day clears restedToday and dailyCount once per
			// day.
			if (gameData.worldTime <= 5000) {
				if (!gameData.isDay) {
					gameData.isDay = true;
					pet.restedToday = false;
					pet.dailyCount = 0;
				}
			} else if (gameData.isDay) {
				gameData.isDay = false;
			}
			// Every 1000 ticks, tick 0 included, the pet gets an hourly update and a random state
			// 0..2, and an event starts with eventChance percent probability unless the pet is in
			// mode 0 with action 2 or 4, the game is busy or an overlay is open.
			if (gameData.worldTime % 1000 == 0) {
				pet.hourlyUpdate();
				pet.randomState = randomRange(3, 0);
				if ((pet.mode != 0 || pet.action != 2) && (pet.mode != 0 || pet.action != 4) && !gameData.busy && subPhase == 0
						&& pet.eventChance > randomRange(100, 0)) {
					pet.startEvent();
				}
			}
		}
	}

	public static int randomRange(int max, int offset) {
		// nextInt() % max lies in -(max-1)..max-1, so the absolute value gives 0..max-1 before
		// offset is added; randomRange(100, 0) gives 0..99.
		return Math.abs(random.nextInt() % max) + offset;
	}

	public static int measureText(String text, Font2 fontFace, Font font) {
		// The bitmap face wins when given and the system font is the fallback; with neither the
		// width is 0.
		int width = 0;
		if (fontFace != null) {
			width = fontFace.stringWidth(text.toCharArray());
		} else if (font != null) {
			width = font.stringWidth(text);
		}
		return width;
	}

	private void drawMainMenu(Graphics graphics) {
		// Draws the backdrop, title and panel, then the visible window of menu entries with hidden
		// entries skipped, then the bobbing arrows.
		fillScreen(graphics, 0);
		drawBackdrop(graphics, true, false);
		if (titleImage != null) {
			graphics.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 0, 0);
		}
		int unusedA = 0;
		int unusedB = 0;
		int top = titleHeight + 4;
		graphics.setColor(2106178);
		graphics.fillRect(0, top, 240, panelHeight);
		graphics.setColor(16777130);
		graphics.fillRect(0, top + 3, 240, panelHeight - 6);
		graphics.setColor(2106178);
		graphics.fillRect(0, top + 4, 240, panelHeight - 8);
		graphics.setColor(16777130);
		graphics.fillRect(0, top + 6, 240, panelHeight - 12);
		drawClipped(graphics, 240 - scrollX, top + 6 + panelHeight - 12 - scrollY, 0, top + 6 + panelHeight - 12 - scrollY);
		// Rows are largeHeight tall with 2/3 largeHeight between them, and the block is centred in
		// the panel.
		int itemY = top + (panelHeight - visibleRows * Dimens.largeHeight - (visibleRows - 1) * Dimens.largeHeight * 2 / 3) / 2;
		TextBox[] items = new TextBox[visibleRows];
		int skip = 0;
		int skip2 = 0;
		// skip hidden entries above the visible window
		for (int step = 0; step < scrollIndex; step++) {
			if (!hasOwnPet && step + skip == 1) {
				skip++;
			}
			if (step + skip == 3) {
				skip++;
			}
			if (!hasUpgradeUrl && step + skip == 5) {
				skip++;
			}
		}
		// The skip count keeps growing per visible slot. Example: no saved pet, upgrade URL
		// present, scrollIndex 0: the slots show entries 0, 2, 4 and 5.
		for (int slot = 0; slot < visibleRows; slot++) {
			int itemIndex = scrollIndex + slot;
			if (!hasOwnPet && itemIndex + skip == 1) {
				skip++;
			}
			if (itemIndex + skip == 3) {
				skip++;
			}
			if (!hasUpgradeUrl && itemIndex + skip == 5) {
				skip++;
			}
			Font2 face;
			if (slot == selectedRow) {
				face = fontHighlight;
			} else {
				face = fontLarge;
			}
			int itemWidth;
			// Entry 6 appends the sound state, texts[12] when on and texts[13] when off.
			if (itemIndex + skip != 6) {
				itemWidth = measureText(lookupTexts(StringIds.mainMenu)[itemIndex + skip], face, Dimens.font);
				items[slot] = new TextBox(lookupTexts(StringIds.mainMenu)[itemIndex + skip], 240, Dimens.largeLineHeight, 10, Dimens.font, true, face);
			} else {
				itemWidth = measureText(lookupTexts(StringIds.mainMenu)[itemIndex + skip] + ": " + (soundOn ? texts[12] : texts[13]), face, Dimens.font);
				items[slot] = new TextBox(lookupTexts(StringIds.mainMenu)[itemIndex + skip] + ": " + (soundOn ? texts[12] : texts[13]), 240, Dimens.largeLineHeight, 10, Dimens.font, true, face);
			}
			if (slot == selectedRow) {
				// The highlight is 4/3 of the text width and 5/3 of the font height, narrowed so
				// leftMarker still fits to its left.
				int markerY = itemY - Dimens.largeHeight / 3 + 2;
				int markerWidth = itemWidth * 4 / 3;
				int markerHeight = Dimens.largeHeight * 5 / 3;
				if (leftMarker != null && markerWidth > 240 - leftMarker.getWidth() * 2) {
					markerWidth = 240 - leftMarker.getWidth() * 2;
				}
				drawBottomBarFrame(graphics, (240 - markerWidth) / 2, markerY, markerWidth, markerHeight);
				if (leftMarker != null) {
					int markerX = (240 - markerWidth) / 2 - leftMarker.getWidth();
					graphics.drawImage(leftMarker, markerX, markerY, 0);
				}
			}
			items[slot].setStyle((byte)3, 0, 16777215, 0);
			items[slot].paint(graphics, 0, itemY);
			itemY += Dimens.largeHeight + Dimens.largeHeight * 2 / 3;
		}
		int arrowWidth = quarterWidth(arrowOrTip);
		int arrowHeight = imageHeight(arrowOrTip);
		// Up and down arrows move apart and together by menuBob, which runs 0..4 and back.
		drawSlice(graphics, arrowOrTip, 2, (240 - arrowWidth) / 2, titleHeight + arrowHeight + 4 - menuBob);
		drawSlice(graphics, arrowImage, 1, (240 - arrowWidth) / 2, itemY + menuBob);
		if (bobUp) {
			if (menuBob < 4) {
				menuBob++;
			} else {
				bobUp = false;
			}
		} else if (menuBob > 0) {
			menuBob--;
		} else {
			bobUp = true;
		}
		// Only the left half of buttonImage is drawn here.
		drawEdgeImage(graphics, buttonImage, 0, -1, 260 - heightOf(buttonImage));
	}

	private void loadCover() {
		// Loads menu images, reads the saved-pet flag and starts menu music; the menu selection is
		// reset even when a load fails.
		try {
			coverImage = Image.createImage("/res/cover.png");
			tileImage = Image.createImage("/res/menuBack.png");
			tileWidth = tileImage.getWidth();
			tileHeight = tileImage.getHeight();
			if (backTileX == null) {
				// The grid is three tiles wider and taller than the screen and starts two tiles up
				// and left; 32-px tiles give 10 columns from x -64 to 224. It is built once and
				// keeps its scroll position across visits.
				int cols = 240 / tileWidth + 3;
				int rows = 260 / tileHeight + 3;
				backTileX = new int[rows][cols];
				backTileY = new int[rows][cols];
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						backTileX[row][col] = (col - 2) * tileWidth;
						backTileY[row][col] = (row - 2) * tileHeight;
					}
				}
			}
			titleImage = Image.createImage("/res/gameTitle.png");
			titleHeight = titleImage.getHeight();
			titleImage.getWidth();
			trophyImage = Image.createImage("/res/achi.png");
			SaveStore save = new SaveStore();
			save.open("ownPet");
			// Reads from the record opened above; any value other than 0 means a saved pet exists.
			int ownFlag = SaveStore.getInt("own", 0);
			if (ownFlag == 0) {
				hasOwnPet = false;
			} else {
				hasOwnPet = true;
			}
			save.close();
			loadMenuMusic();
			// The highlight face is the large font itself here.
			fontHighlight = fontLarge;
		} catch (Exception e) {
			e.printStackTrace();
		}
		selectedRow = 0;
		selectedItem = 0;
		scrollIndex = 0;
		collectGarbage();
	}

	private void unloadCover() {
		// Drops menu images and writes the current hasOwnPet flag; a failed write is ignored.
		coverImage = null;
		tileImage = null;
		titleImage = null;
		leftMarker = null;
		if (infoBackground != null) {
			infoBackground.sprite.image = null;
		}
		infoBackground = null;
		trophyImage = null;
		fontHighlight = null;
		try {
			SaveStore save = new SaveStore();
			save.open("ownPet");
			save.put("own", "" + (hasOwnPet ? 1 : 0));
			save.close();
		} catch (Exception e) {
		}
		collectGarbage();
	}

	private void handleMainMenu() {
		// length counts visible entries: the full list minus entry 3, and minus entries 1 and 5
		// when they are hidden.
		int length = lookupTexts(StringIds.mainMenu).length;
		if (!hasOwnPet) {
			length--;
		}
		if (!hasUpgradeUrl) {
			length--;
		}
		length--;
		if (InputState.pressed(4) || InputState.pressed(1)) {
			// Codes 4 or 1 move up. At the top the window wraps to the last page: 9 visible
			// entries and 4 rows give selectedRow 3 and scrollIndex 5. selectedItem moves in the
			// full list and steps down past hidden entries, checked from 5 to 1.
			if (selectedRow > 0) {
				selectedRow--;
			} else if (scrollIndex > 0) {
				scrollIndex--;
			} else {
				selectedRow = visibleRows - 1;
				scrollIndex = length - selectedRow - 1;
			}
			if (selectedItem > 0) {
				selectedItem--;
			} else {
				selectedItem = lookupTexts(StringIds.mainMenu).length - 1;
			}
			if (!hasUpgradeUrl && selectedItem == 5) {
				selectedItem--;
			}
			if (selectedItem == 3) {
				selectedItem--;
			}
			if (!hasOwnPet && selectedItem == 1) {
				selectedItem--;
			}
			return;
		}
		// Codes 8 or 2 move down, wrapping to the top; selectedItem steps up past hidden entries,
		// checked from 1 to 5.
		if (InputState.pressed(8) || InputState.pressed(2)) {
			if (selectedRow < visibleRows - 1) {
				selectedRow++;
			} else if (selectedRow + scrollIndex < length - 1) {
				scrollIndex++;
			} else {
				selectedRow = 0;
				scrollIndex = 0;
			}
			if (selectedItem < lookupTexts(StringIds.mainMenu).length - 1) {
				selectedItem++;
			} else {
				selectedItem = 0;
			}
			if (!hasOwnPet && selectedItem == 1) {
				selectedItem++;
			}
			if (selectedItem == 3) {
				selectedItem++;
			}
			if (!hasUpgradeUrl && selectedItem == 5) {
				selectedItem++;
			}
			return;
		}
		if (InputState.pressed(1048576) || InputState.pressed(65536)) {
			// Codes 1048576 or 65536 act on selectedItem. Entry 0 asks before replacing a saved
			// pet and otherwise opens name entry; entries 7 and 8 reset their pagers to the first
			// page.
			switch (selectedItem) {
				case 0:
					if (hasOwnPet) {
						showDialog((byte)2);
						return;
					}
					menuTarget = 1;
					setState((byte)8);
					return;
				case 1:
					setStartMode((byte)1);
					return;
				case 2:
					initRankScreen();
					setState((byte)18);
					return;
				case 3:
					setStartMode((byte)7);
					return;
				case 4:
					setState((byte)14);
					scrollOffset = 0;
					return;
				case 5:
					if (upgradeUrl != null) {
						try {
							// Opens the upgrade URL through the platform; a
							// ConnectionNotFoundException is printed and the menu stays.
							Panda.instance.platformRequest(upgradeUrl);
							return;
						} catch (ConnectionNotFoundException e) {
							e.printStackTrace();
							return;
						}
					}
					break;
				case 6:
					// Turning sound on restarts track 0 looping; turning it off pauses the player.
					soundOn = !soundOn;
					if (soundOn) {
						if (sound != null) {
							sound.play(0, -1);
							return;
						}
						break;
					}
					pauseSound();
					return;
				case 7:
					setState((byte)10);
					if (feedMenu != null && feedMenu.scroller != null) {
						feedMenu.page = 0;
						feedMenu.scroller.position = 0;
						return;
					}
					break;
				case 8:
					setState((byte)11);
					if (playMenu != null && playMenu.scroller != null) {
						playMenu.page = 0;
						playMenu.scroller.position = 0;
						return;
					}
					break;
				case 9:
					showDialog((byte)0);
					break;
				default:
					break;
			}
		}
	}

	private void loadButtons() {
		try {
			// Loads room images; the last slot of each column is the shared blankImage, the
			// no-action entry. All row and column cursors reset even when a load fails.
			blankImage = Image.createImage("/res/bb.png");
			foodImages = new Image[4];
			for (int index = 0; index < foodImages.length; index++) {
				foodImages[index] = Image.createImage("/res/b" + index + ".png");
			}
			drinkImages = new Image[4];
			for (int index = 0; index < drinkImages.length - 1; index++) {
				drinkImages[index] = Image.createImage("/res/gb" + index + ".png");
			}
			drinkImages[drinkImages.length - 1] = blankImage;
			moodImages = new Image[5];
			for (int index = 0; index < moodImages.length - 1; index++) {
				moodImages[index] = Image.createImage("/res/ib" + index + ".png");
			}
			moodImages[moodImages.length - 1] = blankImage;
			cleanImages = new Image[4];
			for (int index = 0; index < cleanImages.length - 1; index++) {
				cleanImages[index] = Image.createImage("/res/fb" + index + ".png");
			}
			cleanImages[cleanImages.length - 1] = blankImage;
			cageBackground = new BackgroundLayer("/res/bg0.dat", "/res/bg0.png");
			selectorImage = Image.createImage("/res/ifSelector.png");
			bubbleImages = new Image[7];
			for (int index = 0; index < 7; index++) {
				bubbleImages[index] = Image.createImage("/res/l" + index + ".png");
			}
			headImage = Image.createImage("/res/head.png");
			pandaBigImage = Image.createImage("/res/pandaB.png");
			subSelectorImage = Image.createImage("/res/ifSubselector.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		cleanIndex = 0;
		drinkIndex = 0;
		moodIndex = 0;
		cleanScroll = 0;
		drinkScroll = 0;
		moodScroll = 0;
		foodIndex = 0;
		sleepIndex = 0;
	}

	private void unloadGameImages() {
		// Releases every room image and layer, the pet's included, then requests a collection;
		// loadButtons and pet.loadImages must run again before the room is drawn.
		blankImage = null;
		if (foodImages != null) {
			for (int index = 0; index < foodImages.length; index++) {
				foodImages[index] = null;
			}
		}
		foodImages = null;
		if (drinkImages != null) {
			for (int index = 0; index < drinkImages.length; index++) {
				drinkImages[index] = null;
			}
		}
		drinkImages = null;
		if (moodImages != null) {
			for (int index = 0; index < moodImages.length; index++) {
				moodImages[index] = null;
			}
		}
		moodImages = null;
		if (cleanImages != null) {
			for (int index = 0; index < cleanImages.length; index++) {
				cleanImages[index] = null;
			}
		}
		cleanImages = null;
		cageBackground = null;
		selectorImage = null;
		pet.releaseImages();
		if (extraImages != null) {
			for (int index = 0; index < extraImages.length; index++) {
				extraImages[index] = null;
			}
		}
		extraImages = null;
		if (bubbleImages != null) {
			for (int index = 0; index < bubbleImages.length; index++) {
				bubbleImages[index] = null;
			}
		}
		bubbleImages = null;
		if (backgroundDecor != null) {
			for (int index = 0; index < backgroundDecor.length; index++) {
				backgroundDecor[index] = null;
			}
		}
		backgroundDecor = null;
		headImage = null;
		extraImage = null;
		if (menuImages != null) {
			for (int index = 0; index < menuImages.length; index++) {
				menuImages[index] = null;
			}
		}
		menuImages = null;
		if (altBackground != null) {
			altBackground.sprite.image = null;
		}
		altBackground = null;
		subSelectorImage = null;
		if (overlayBackground != null) {
			overlayBackground.sprite.image = null;
		}
		overlayBackground = null;
		if (spareBackground != null) {
			spareBackground.sprite.image = null;
		}
		spareBackground = null;
		collectGarbage();
	}

	private void createPet() {
		// A new pet object per load; its data comes from the load or createNew call that follows.
		pet = new Game(this);
	}

	private void drawPlayMenu(Graphics graphics) {
		// The prompt, then five character cells 7 px apart sized by the width of W. Example: W at
		// 10 px gives 5 x 10 + 4 x 7 = 78 px, so startX is 81. Arrows above and below mark
		// nameCursor.
		drawBackdrop(graphics, true, true);
		TextBox textBox = new TextBox(texts[87], 240, Dimens.largeLineHeight, 1, Dimens.font, true, fontLarge);
		textBox.setStyle((byte)3, 0, 16777215, 0);
		textBox.paint(graphics, 0, 24 + Dimens.largeLineHeight);
		int offsetX = 0;
		int charWidth = measureText("W", fontSmall, Dimens.font);
		int imgWidth = quarterWidth(arrowImage);
		int imgHeight = imageHeight(arrowImage);
		int startX = (240 - nameBuffer.length() * charWidth - (nameBuffer.length() - 1) * 7) / 2;
		int startY = 24 + (195 - (Dimens.largeLineHeight + imgHeight * 2)) / 2;
		for (int index = 0; index < nameBuffer.length(); index++) {
			drawText(graphics, String.valueOf(nameBuffer.charAt(index)), startX + offsetX, startY + imgHeight, 0, charWidth, 1, Dimens.font, (byte)0, true, fontSmall);
			if (index == nameCursor) {
				drawSlice(graphics, arrowImage, 2, startX + offsetX - (imgWidth - charWidth) / 2 - 2, startY);
				drawSlice(graphics, arrowImage, 1, startX + offsetX - (imgWidth - charWidth) / 2 - 2, startY + imgHeight + Dimens.smallLineHeight - 2);
			}
			offsetX += charWidth + 7;
		}
		clipToScreen(graphics);
		drawRule(graphics, startX, startY + imgHeight * 2 + Dimens.smallLineHeight, nameBuffer.length() * charWidth + (nameBuffer.length() - 1) * 7);
		// The left button half is drawn only while the name is not all spaces, matching
		// handleNameInput, which refuses to confirm then.
		if (!nameBuffer.toString().equals(emptyName)) {
			drawEdgeImage(graphics, buttonImage, 0, 240 - halfWidth(buttonImage), 260 - heightOf(buttonImage) - 1);
			return;
		}
		drawEdgeImage(graphics, buttonImage, -1, 240 - halfWidth(buttonImage), 260 - heightOf(buttonImage) - 1);
	}

	private void handleNameInput() {
		// Codes 2 and 1 cycle the character under the cursor through the alphabet with wrap-around
		// and write it into the buffer at once.
		if (InputState.pressed(2)) {
			if (charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1) {
				charIndex++;
			} else {
				charIndex = 0;
			}
			nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(charIndex));
		} else if (InputState.pressed(1)) {
			if (charIndex > 0) {
				charIndex--;
			} else {
				charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1;
			}
			nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(charIndex));
		}
		// Codes 8 and 4 move the cursor with wrap-around and look up charIndex of the character
		// there, so cycling continues from it.
		if (InputState.pressed(8)) {
			if (nameCursor < nameBuffer.length() - 1) {
				nameCursor++;
			} else {
				nameCursor = 0;
			}
			currentChar = nameBuffer.charAt(nameCursor);
			for (int index = 0; index < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length(); index++) {
				if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(index)) {
					charIndex = index;
					break;
				}
			}
		} else if (InputState.pressed(4)) {
			if (nameCursor > 0) {
				nameCursor--;
			} else {
				nameCursor = nameBuffer.length() - 1;
			}
			currentChar = nameBuffer.charAt(nameCursor);
			for (int index = 0; index < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length(); index++) {
				if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(index)) {
					charIndex = index;
					break;
				}
			}
		}
		// Code 131072 returns to the menu. Confirming with 1048576 or 65536 needs a non-blank name
		// and starts load mode 6, which sets hasOwnPet again once the pet is created.
		if (!InputState.pressed(1048576) && !InputState.pressed(65536)) {
			if (InputState.pressed(131072)) {
				setState((byte)3);
			}
		} else if (!nameBuffer.toString().equals(emptyName)) {
			hasOwnPet = false;
			petName = nameBuffer.toString();
			setStartMode((byte)6);
		}
	}

	private void resetName() {
		nameBuffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1) +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1));
		nameCursor = 0;
		charIndex = 0;
	}

	private static void drawEdgeImage(Graphics graphics, Image image, int left, int right, int y) {
		// image holds two halves. A non-negative left draws the left half at x 0, and a
		// non-negative right draws the right half flush with the right edge; the value of right
		// only switches that half on or off.
		boolean leftOn = true;
		boolean rightOn = true;
		if (left < 0) {
			leftOn = false;
		}
		if (right < 0) {
			rightOn = false;
		}
		int rightX = 240 - halfWidth(image);
		if (image != null) {
			int half = image.getWidth() / 2;
			int height = image.getHeight();
			if (leftOn) {
				graphics.setClip(0, y, half, height);
				graphics.drawImage(image, 0, y, 0);
			}
			if (rightOn) {
				graphics.setClip(rightX, y, half, height);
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

	private static int heightOf(Image image) {
		if (image != null) {
			return image.getHeight();
		}
		return 0;
	}

	public final void saveGame() {
		// Writes the world record as strings with booleans as 1 or 0, and resets the ownPet flag
		// to 0 when no pet is kept.
		SaveStore save = new SaveStore();
		try {
			save.open("world");
			save.put("worldTime", "" + gameData.worldTime);
			save.put("isDay", "" + (gameData.isDay ? 1 : 0));
			save.put("tutorialIndex", "" + gameData.tutorialIndex);
			save.put("isNeedUpgrade", "" + (gameData.needUpgrade ? 1 : 0));
			save.close();
			if (!hasOwnPet) {
				SaveStore ownSave = new SaveStore();
				ownSave.open("ownPet");
				ownSave.put("own", "0");
				ownSave.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		collectGarbage();
	}

	public static int textHeight(TextBox box, int lineHeight) {
		// Pixel height of the wrapped text; 0 for a null box.
		if (box != null) {
			return box.lines.length * lineHeight;
		}
		return 0;
	}

	private void loadWorld() {
		// Missing keys fall back to 0: time 0, isDay false, tutorial step 0 and no pending
		// upgrade.
		SaveStore save = new SaveStore();
		try {
			save.open("world");
			gameData.worldTime = SaveStore.getInt("worldTime", 0);
			int dayFlag = SaveStore.getInt("isDay", 0);
			gameData.isDay = (dayFlag == 1);
			gameData.tutorialIndex = SaveStore.getInt("tutorialIndex", 0);
			int upgradeFlag = SaveStore.getInt("isNeedUpgrade", 0);
			gameData.needUpgrade = (upgradeFlag == 1);
			save.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		collectGarbage();
	}

	private void drawStats(Graphics graphics) {
		// Pause menu over the frame border. Entries are 2 x smallHeight apart and centred in the
		// 118-px inner box: five entries with smallHeight 12 give (118 - 9 x 12) / 2 = 5, so the
		// first sits at y 76.
		drawFrameBorder(graphics, maskPainter, borderImage);
		drawFrame(graphics, 40, 65, 160, 130, false);
		int length = lookupTexts(StringIds.pauseMenu).length;
		int y = 71 + (118 - (length + length - 1) * Dimens.smallHeight) / 2;
		for (int index = 0; index < length; index++) {
			TextBox textBox;
			int labelWidth;
			if (index != 1) {
				textBox = new TextBox(lookupTexts(StringIds.pauseMenu)[index], 148, Dimens.smallHeight, 1, Dimens.font, true, fontSmall);
				labelWidth = measureText(lookupTexts(StringIds.pauseMenu)[index], fontSmall, Dimens.font);
			} else {
				// Entry 1 shows the sound state.
				textBox = new TextBox(lookupTexts(StringIds.pauseMenu)[index] + ": " + (soundOn ? texts[12] : texts[13]), 148, Dimens.smallHeight, 1, Dimens.font, true, fontSmall);
				labelWidth = measureText(lookupTexts(StringIds.pauseMenu)[index] + ": " + (soundOn ? texts[12] : texts[13]), fontSmall, Dimens.font);
			}
			textBox.setStyle((byte)3, 0, 16777215, 0);
			int highlightWidth;
			// The highlight is 1.5 times the label width, at least 35 px.
			if ((highlightWidth = labelWidth * 3 / 2) < 35) {
				highlightWidth = 35;
			}
			if (index == selectedStat) {
				drawBottomBarFrame(graphics, (240 - highlightWidth) / 2, y - (Dimens.smallHeight * 2 - Dimens.smallHeight) / 2, highlightWidth, Dimens.smallHeight * 2);
			}
			textBox.paint(graphics, 46, y);
			y += Dimens.smallHeight * 2;
		}
		// In the leaving phase the pending move is committed and the buttons are not drawn.
		if (extraPhase == 1 && resumeDrawing(graphics)) {
			applyState();
		}
		if (extraPhase != 1) {
			drawEdgeImage(graphics, buttonImage, 0, 240 - halfWidth(buttonImage), 260 - heightOf(buttonImage));
		}
	}

	private void handleStatInput() {
		// Keys are read only in phase 0. Resuming assigns gameState directly, without applyState,
		// so the room or minigame continues where it stopped.
		if (extraPhase == 0) {
			if (InputState.pressed(1)) {
				if (selectedStat > 0) {
					selectedStat--;
					return;
				}
				selectedStat = lookupTexts(StringIds.pauseMenu).length - 1;
				return;
			}
			if (InputState.pressed(2)) {
				if (selectedStat < lookupTexts(StringIds.pauseMenu).length - 1) {
					selectedStat++;
					return;
				}
				selectedStat = 0;
				return;
			}
			if (InputState.pressed(1048576) || InputState.pressed(65536)) {
				switch (selectedStat) {
					case 0:
						if (statType == 0) {
							gameState = 0;
							playMenuSound();
							return;
						}
						if (statType == 1) {
							gameState = 1;
							return;
						}
						break;
					case 1:
						// Turning sound on plays track 1 once.
						soundOn = !soundOn;
						if (soundOn && sound != null) {
							sound.play(1, 1);
							return;
						}
						break;
					case 2:
						// canLeave makes the text page return here.
						canLeave = true;
						setState((byte)10);
						if (feedMenu != null && feedMenu.scroller != null) {
							feedMenu.page = 0;
							feedMenu.scroller.position = 0;
							return;
						}
						break;
					case 3:
						// Quit and exit ask first, with dialog types matched to where the pause
						// came from.
						if (statType == 0) {
							showDialog((byte)3);
							return;
						}
						if (statType == 1) {
							showDialog((byte)6);
							return;
						}
						break;
					case 4:
						if (statType == 0) {
							showDialog((byte)1);
							return;
						}
						if (statType == 1) {
							showDialog((byte)5);
						}
						break;
					default:
						break;
				}
				return;
			}
			if (InputState.pressed(131072)) {
				if (statType == 0) {
					gameState = 0;
					playMenuSound();
					return;
				}
				if (statType == 1) {
					gameState = 1;
				}
			}
		}
	}

	private void enterStatScreen(byte type) {
		// Opens the pause menu directly, without setState, at its first entry.
		previousState = gameState;
		gameState = 4;
		statType = type;
		extraPhase = 0;
		selectedStat = 0;
	}

	private void drawBobArrow(Graphics graphics) {
		// Draws the lower arrow frame at the bottom-left, moved by tipBob 0..5; skipped while
		// drawing is suspended.
		if (!drawEnabled) {
			return;
		}
		drawSlice(graphics, arrowOrTip, 1, 0, 260 - imageHeight(arrowOrTip) - tipBob);
		if (bobUp) {
			if (tipBob < 5) {
				tipBob++;
				return;
			}
			bobUp = false;
			return;
		}
		if (tipBob > 0) {
			tipBob--;
			return;
		}
		bobUp = true;
	}

	private void createBubbles() {
		// Ten bubbles, each spawned with a random image index below bubbleImages.length.
		if (bubbleImages != null) {
			bubbles = new Bubble[10];
			for (int index = 0; index < 10; index++) {
				bubbles[index] = new Bubble(this);
				bubbles[index].spawn(Math.abs(random.nextInt() % bubbleImages.length));
			}
		}
	}

	private void drawBubbles(Graphics graphics) {
		// Paints active bubbles, then advances the respawn counter.
		if (bubbles != null) {
			for (int index = 0; index < bubbles.length; index++) {
				if (bubbles[index].active) {
					bubbles[index].paint(graphics);
				}
			}
		}
		tickBubbles();
	}

	private void tickBubbles() {
		if (bubbleTick < 10) {
			bubbleTick++;
			return;
		}
		bubbleTick = 0;
		if (bubbles != null) {
			for (int index = 0; index < bubbles.length; index++) {
				if (!bubbles[index].active) {
					bubbles[index].spawn(Math.abs(random.nextInt() % bubbleImages.length));
				}
			}
		}
	}

	public static int backgroundWidth(BackgroundLayer layer) {
		// Width of the layer's current frame from its bounds, right minus left; 0 for null.
		if (layer != null) {
			int[] bounds = layer.getBounds(layer.frame);
			return bounds[2] - bounds[0];
		}
		return 0;
	}

	public static int backgroundHeight(BackgroundLayer layer) {
		if (layer != null) {
			int[] bounds = layer.getBounds(layer.frame);
			return bounds[3] - bounds[1];
		}
		return 0;
	}

	private void drawFeedList(Graphics graphics) {
		// Titled text page. Lines per page are (195 - largeLineHeight - 4 x arrow height) /
		// smallLineHeight, and arrows show when earlier or later pages exist.
		drawBackdrop(graphics, true, true);
		int arrowW = quarterWidth(arrowImage);
		int arrowH = imageHeight(arrowImage);
		drawText(graphics, lookupTexts(StringIds.mainMenu)[7], 0, 24 + Dimens.largeLineHeight / 2, 0, 240, 1, Dimens.font, (byte)3, true, fontLarge);
		if (feedMenu == null) {
			feedMenu = new TextBox(texts[19], 192, Dimens.smallLineHeight, (195 - Dimens.largeLineHeight - arrowH * 4) / Dimens.smallLineHeight, Dimens.font, true, fontSmall);
			feedMenu.setStyle((byte)3, 0, 16777215, 0);
		}
		feedMenu.paint(graphics, 24, 24 + arrowH * 2 + Dimens.largeLineHeight);
		clipToScreen(graphics);
		if (feedMenu.page > 0) {
			drawSlice(graphics, arrowImage, 2, (240 - arrowW) / 2, 24);
		}
		if (feedMenu.page < feedMenu.pageCount - 1) {
			drawSlice(graphics, arrowImage, 1, (240 - arrowW) / 2, 219 - arrowH);
		}
		drawEdgeImage(graphics, buttonImage, -1, 240 - halfWidth(buttonImage), 260 - heightOf(buttonImage) - 1);
	}

	private void handlePlayInput() {
		// Code 131072 leaves to the pause menu when opened from there, otherwise to the main menu;
		// other keys go to the pager.
		if (InputState.pressed(131072)) {
			if (!canLeave) {
				setState((byte)3);
				return;
			}
			canLeave = false;
			gameState = 4;
			return;
		}
		if (feedMenu != null) {
			feedMenu.scroll((byte)1);
		}
	}

	private void drawAbout(Graphics graphics) {
		drawBackdrop(graphics, true, true);
		int arrowW = quarterWidth(arrowImage);
		int arrowH = imageHeight(arrowImage);
		drawText(graphics, lookupTexts(StringIds.mainMenu)[8], 0, 24 + Dimens.largeLineHeight / 2, 0, 240, 1, Dimens.font, (byte)3, true, fontLarge);
		// Built once; entry 9 of the about text becomes the MIDlet-Version property, written into
		// the array lookupTexts returned, so texts stays unchanged.
		if (playMenu == null) {
			String[] lines = lookupTexts(StringIds.about);
			lines[9] = Panda.instance.getAppProperty("MIDlet-Version");
			playMenu = new TextBox(lines, 192, Dimens.smallLineHeight, (195 - Dimens.largeLineHeight - arrowH * 4) / Dimens.smallLineHeight, Dimens.font, true, fontSmall);
			playMenu.setStyle((byte)3, 0, 16777215, 0);
		}
		playMenu.paint(graphics, 24, 24 + arrowH * 2 + Dimens.largeLineHeight);
		clipToScreen(graphics);
		if (playMenu.page > 0) {
			drawSlice(graphics, arrowImage, 2, (240 - arrowW) / 2, 24);
		}
		if (playMenu.page < playMenu.pageCount - 1) {
			drawSlice(graphics, arrowImage, 1, (240 - arrowW) / 2, 219 - arrowH);
		}
		drawEdgeImage(graphics, buttonImage, -1, 240 - halfWidth(buttonImage), 260 - heightOf(buttonImage) - 1);
	}

	private void handleAboutInput() {
		if (InputState.pressed(131072)) {
			setState((byte)3);
			return;
		}
		if (playMenu != null) {
			playMenu.scroll((byte)1);
		}
	}

	private void showDialog(byte type) {
		// Switches directly to state 13, keeping the caller in previousState for cancel.
		previousState = gameState;
		gameState = 13;
		dialogType = type;
	}

	private void drawDialog(Graphics graphics) {
		// The background depends on the caller: the main menu for types 0 and 2, the frame border
		// for pause-menu dialogs. An unknown type shows an empty message.
		clipToScreen(graphics);
		String message = "";
		switch (dialogType) {
			case 0:
				drawMainMenu(graphics);
				message = texts[79];
				break;
			case 1:
			case 5:
				drawFrameBorder(graphics, maskPainter, borderImage);
				message = texts[79];
				break;
			case 2:
				drawMainMenu(graphics);
				message = texts[1];
				break;
			case 3:
			case 6:
				drawFrameBorder(graphics, maskPainter, borderImage);
				message = texts[81];
				break;
			default:
				break;
		}
		drawFrame(graphics, 40, 65, 160, 130, false);
		TextBox textBox = new TextBox(message, 136, Dimens.smallLineHeight, 118 / Dimens.smallLineHeight, Dimens.font, true, fontSmall);
		textBox.setStyle((byte)3, 0, 16777215, 0);
		textBox.paint(graphics, 52, 71 + (118 - textHeight(textBox, Dimens.smallLineHeight)) / 2);
		drawEdgeImage(graphics, buttonImage, 0, 240 - halfWidth(buttonImage), 260 - heightOf(buttonImage));
	}

	private void handleDialogInput() {
		// Codes 1048576 or 65536 confirm.
		if (InputState.pressed(1048576) || InputState.pressed(65536)) {
			switch (dialogType) {
				case 0:
				case 1:
				case 5:
					Panda.instance.destroyApp(true);
					return;
				case 2:
					// The own-pet flag is dropped once a new name is confirmed. setState from
					// state 13 with dialog type 2 passes through the main menu state first.
					menuTarget = 1;
					setState((byte)8);
					break;
				case 3:
				case 6:
					if (pet.gameOver) {
						hasOwnPet = false;
					}
					// gameState becomes 4 first, so setState takes the pause menu's deferred path
					// into loading; room images, minigame and music are released before the loader
					// thread starts on a later frame.
					gameState = 4;
					setStartMode((byte)2);
					unloadGameImages();
					stopMinigame();
					stopSoundAndMusic();
					collectGarbage();
					return;
				default:
					break;
			}
			return;
		}
		// Code 131072 cancels back to the main menu or the pause menu.
		if (InputState.pressed(131072)) {
			switch (dialogType) {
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
				default:
					break;
			}
		}
	}

	private void drawPetInfo(Graphics graphics) {
		// Top panel with head, name, level, days and score, lower panel with four stat bars.
		// headSpan is 5/4 of the head width and the left column is 10 + (headSpan - headWidth) / 2
		// + headSpan wide; a 40-px head gives 50 and 65 px.
		drawFrameBorder(graphics, maskPainter, borderImage);
		int headHeight = 0;
		int headSpan = 0;
		if (extraImage != null) {
			extraImage.getWidth();
			extraImage.getHeight();
		}
		int panelX = addOffset(15, 0);
		int panelY = addOffset(15, 0);
		drawPanel(graphics, maskPainter, panelFrame, panelX, panelY, 210, 69);
		drawPanel(graphics, maskPainter, panelFrame, panelX, panelY + 69 + 10, 210, 151);
		if (headImage != null) {
			headHeight = headImage.getHeight();
			headSpan = headImage.getWidth() * 5 / 4;
			graphics.setColor(3381606);
			graphics.fillRect(panelX, panelY + 46 - 8, 10 + (headSpan - headImage.getWidth()) / 2 + headSpan, 31);
			graphics.drawImage(headImage, panelX + (10 + (headSpan - headImage.getWidth()) / 2 + headSpan - headImage.getWidth()) / 2, panelY + 10, 0);
			graphics.fillRect(panelX + 10 + (headSpan - headImage.getWidth()) / 2 + headSpan - 2, panelY, 2, 69);
		}
		int textX = panelX + 10;
		int textY = panelY + 10;
		TextBox nameBox = new TextBox(pet.name, 10 + (headSpan - headImage.getWidth()) / 2 + headSpan, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		nameBox.setStyle((byte)3, 0, 16777215, 0);
		nameBox.paint(graphics, textX - 10, textY + headHeight);
		drawRule(graphics, textX - 10 + (10 + (headSpan - headImage.getWidth()) / 2) / 2, textY + headHeight + Dimens.smallLineHeight, headSpan);
		// Three label rows 1.5 lines apart, each followed by a double rule with its value centred
		// on it.
		int rowY = textY + (49 - Dimens.smallLineHeight * 4) / 2;
		TextBox levelLabel = new TextBox(texts[113] + " :", 170 - headSpan, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		levelLabel.setStyle((byte)0, 0, 16777215, 0);
		levelLabel.paint(graphics, textX + headSpan + 20, rowY);
		int levelWidth = measureText(texts[113] + " :", fontSmall, Dimens.font);
		drawRule(graphics, textX + headSpan + 20 + levelWidth, rowY + Dimens.smallLineHeight - 2, 190 - headSpan - levelWidth - 20);
		int valueWidth = 190 - headSpan - levelWidth - 20;
		int levelX = textX + headSpan + 20 + measureText(texts[113] + " :", fontSmall, Dimens.font);
		// Level is shown as stage + 1.
		TextBox levelValue = new TextBox("" + (pet.stage + 1), valueWidth, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		levelValue.setStyle((byte)3, 0, 16777215, 0);
		levelValue.paint(graphics, levelX, rowY + Dimens.smallLineHeight - 2 - Dimens.smallLineHeight + 0);
		int daysY = rowY + Dimens.smallLineHeight * 3 / 2;
		TextBox daysLabel = new TextBox(texts[115] + " :", 170 - headSpan, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		daysLabel.setStyle((byte)0, 0, 16777215, 0);
		daysLabel.paint(graphics, textX + headSpan + 20, daysY);
		int daysWidth = measureText(texts[115] + " :", fontSmall, Dimens.font);
		drawRule(graphics, textX + headSpan + 20 + daysWidth, daysY + Dimens.smallLineHeight - 2, 190 - headSpan - daysWidth - 20);
		int daysX = textX + headSpan + 20 + daysWidth;
		TextBox daysValue = new TextBox("" + pet.days, 190 - headSpan - daysWidth - 20, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		daysValue.setStyle((byte)3, 0, 16777215, 0);
		daysValue.paint(graphics, daysX, daysY + Dimens.smallLineHeight - 2 - Dimens.smallLineHeight);
		int scoreY = daysY + Dimens.smallLineHeight * 3 / 2;
		TextBox scoreLabel = new TextBox(texts[84] + " :", 170 - headSpan, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		scoreLabel.setStyle((byte)0, 0, 16777215, 0);
		scoreLabel.paint(graphics, textX + headSpan + 20, scoreY);
		int scoreWidth = measureText(texts[84] + " :", fontSmall, Dimens.font);
		drawRule(graphics, textX + headSpan + 20 + scoreWidth, scoreY + Dimens.smallLineHeight - 2, 190 - headSpan - scoreWidth - 20);
		int scoreX = textX + headSpan + 20 + scoreWidth;
		TextBox scoreValue = new TextBox("" + pet.score, 190 - headSpan - scoreWidth - 20, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		scoreValue.setStyle((byte)3, 0, 16777215, 0);
		scoreValue.paint(graphics, scoreX, scoreY + Dimens.smallLineHeight - 2 - Dimens.smallLineHeight);
		int barHeight = Dimens.smallHeight * 3 / 2;
		int statsTop = addOffset(15, 0);
		// The stat block is centred in the lower panel, which starts 79 px below the top panel.
		int hungerY = statsTop + (79 + (151 - (barHeight * 4 + Dimens.smallLineHeight * 4 + 20 + 8)) / 2);
		int statX = textX + 10;
		TextBox hungerLabel = new TextBox(texts[106] + ":", 170, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		hungerLabel.setStyle((byte)0, 0, 16777215, 0);
		hungerLabel.paint(graphics, statX, hungerY);
		drawRule(graphics, statX, hungerY + Dimens.smallHeight + 2, measureText(texts[106] + ":", fontSmall, Dimens.font));
		int hungerBarY = hungerY + (Dimens.smallLineHeight + 3);
		drawBar(graphics, statX, hungerBarY, 170, pet.hunger);
		TextBox hungerValue = new TextBox(pet.hunger + "%", 170, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		hungerValue.setStyle((byte)3, 0, 16777215, 0);
		hungerValue.paint(graphics, statX, hungerBarY + (barHeight - Dimens.smallLineHeight) / 2 + 1);
		int tirednessY = hungerBarY + (5 + Dimens.smallLineHeight);
		TextBox tirednessLabel = new TextBox(texts[108] + ":", 170, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		tirednessLabel.setStyle((byte)0, 0, 16777215, 0);
		tirednessLabel.paint(graphics, statX, tirednessY);
		drawRule(graphics, statX, tirednessY + Dimens.smallHeight + 2, measureText(texts[108] + ":", fontSmall, Dimens.font));
		int tirednessBarY = tirednessY + (Dimens.smallLineHeight + 3);
		drawBar(graphics, statX, tirednessBarY, 170, pet.tiredness);
		TextBox tirednessValue = new TextBox(pet.tiredness + "%", 170, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		tirednessValue.setStyle((byte)3, 0, 16777215, 0);
		tirednessValue.paint(graphics, statX, tirednessBarY + (barHeight - Dimens.smallLineHeight) / 2 + 1);
		int cleannessY = tirednessBarY + (5 + Dimens.smallLineHeight);
		TextBox cleannessLabel = new TextBox(texts[107] + ":", 170, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		cleannessLabel.setStyle((byte)0, 0, 16777215, 0);
		cleannessLabel.paint(graphics, statX, cleannessY);
		drawRule(graphics, statX, cleannessY + Dimens.smallHeight + 2, measureText(texts[107] + ":", fontSmall, Dimens.font));
		int cleannessBarY = cleannessY + (Dimens.smallLineHeight + 3);
		drawBar(graphics, statX, cleannessBarY, 170, pet.cleanness);
		TextBox cleannessValue = new TextBox(pet.cleanness + "%", 170, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		cleannessValue.setStyle((byte)3, 0, 16777215, 0);
		cleannessValue.paint(graphics, statX, cleannessBarY + (barHeight - Dimens.smallLineHeight) / 2 + 1);
		int moodY = cleannessBarY + (5 + Dimens.smallLineHeight);
		TextBox moodLabel = new TextBox(texts[105] + ":", 170, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		moodLabel.setStyle((byte)0, 0, 16777215, 0);
		moodLabel.paint(graphics, statX, moodY);
		drawRule(graphics, statX, moodY + Dimens.smallHeight + 2, measureText(texts[105] + ":", fontSmall, Dimens.font));
		int moodBarY = moodY + (Dimens.smallLineHeight + 3);
		drawBar(graphics, statX, moodBarY, 170, pet.mood);
		TextBox moodValue = new TextBox(pet.mood + "%", 170, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		moodValue.setStyle((byte)3, 0, 16777215, 0);
		moodValue.paint(graphics, statX, moodBarY + (barHeight - Dimens.smallLineHeight) / 2 + 1);
		drawEdgeImage(graphics, buttonImage, -1, 240 - halfWidth(buttonImage) - 5, 260 - heightOf(buttonImage) - 5);
	}

	private static void drawBar(Graphics graphics, int x, int y, int width, int percent) {
		// Fill width is (width - 2) x percent / 100; 170 px at 50% gives 84 px.
		int height = Dimens.smallHeight * 3 / 2;
		graphics.setColor(3163759);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(10420184);
		graphics.fillRect(x + 1, y + 1, (width - 2) * percent / 100, height - 2);
	}

	public static void drawPanel(Graphics graphics, ClipMask mask, Image image, int x, int y, int width, int height) {
		// Two-tone rectangle with the corner image at the top-left and three more copies drawn
		// through mask with transform codes at the other corners.
		graphics.setColor(3381606);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(16777130);
		graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
		if (image != null) {
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			graphics.drawImage(image, x, y, 0);
			mask.setRegion(0, 0, imageWidth, imageHeight);
			mask.drawImage(image, x + width - imageWidth, y, 8192);
			mask.drawImage(image, x, y + height - imageHeight, 16384);
			mask.drawImage(image, x + width - imageWidth, y + height - imageHeight, 180);
		}
	}

	private static void drawRule(Graphics graphics, int x, int y, int width) {
		clipToScreen(graphics);
		graphics.setColor(6710988);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y + 2, x + width, y + 2);
	}

	private void resetHighScores() {
		// Fills all eight ranks with the default scores and the name AAAAA.
		for (int index = 0; index < highScores.length; index++) {
			highScores[index] = defaultScores[index];
			highScoreNames[index] = "AAAAA";
		}
	}

	private void findHighScoreRank() {
		// Rank is one-based: the first entry the score strictly beats. With 800..100 a score of
		// 550 beats 500 at index 3, so rank 4; a tie does not beat the entry.
		newHighScore = false;
		highScoreRank = 0;
		for (int index = 0; index < highScores.length; index++) {
			highScoreRank++;
			if (pet.score > highScores[index]) {
				newHighScore = true;
				return;
			}
		}
	}

	private void insertHighScore() {
		// Shifts lower entries down by one, dropping the last, then writes score and name at rank
		// - 1; for rank 4, entries 3..6 move to 4..7.
		findHighScoreRank();
		if (newHighScore) {
			for (int index = highScores.length - 1; index > highScoreRank - 1; index--) {
				highScores[index] = highScores[index - 1];
				highScoreNames[index] = highScoreNames[index - 1];
			}
			highScores[highScoreRank - 1] = pet.score;
			highScoreNames[highScoreRank - 1] = pet.name;
		}
	}

	private void saveHighScores() {
		// Keys point0..point7 and name0..name7; failures are ignored.
		SaveStore save = new SaveStore();
		try {
			save.open("highScore");
			for (int index = 0; index < highScores.length; index++) {
				save.put("point" + index, "" + highScores[index]);
				save.put("name" + index, highScoreNames[index]);
			}
			save.close();
		} catch (Exception e) {
		}
	}

	private void loadHighScores() {
		// No name0 means no saved table, so defaults are used; missing points fall back to 0.
		SaveStore save = new SaveStore();
		try {
			save.open("highScore");
			String firstName = SaveStore.getString("name0");
			if (firstName == null) {
				resetHighScores();
			} else {
				for (int index = 0; index < highScores.length; index++) {
					highScores[index] = SaveStore.getInt("point" + index, 0);
					highScoreNames[index] = SaveStore.getString("name" + index);
				}
			}
			save.close();
		} catch (Exception e) {
		}
	}

	private void drawHighScores(Graphics graphics) {
		// Three columns: the rank column is the header width plus 8, and the rest is split in half
		// for name and score.
		int titleY = 24 + Dimens.largeLineHeight / 2;
		int arrowWidth = quarterWidth(arrowOrTip);
		int arrowHeight = imageHeight(arrowOrTip);
		int lineHeight = Dimens.smallLineHeight;
		drawBackdrop(graphics, true, true);
		TextBox title = new TextBox(lookupTexts(StringIds.mainMenu)[4], 240, Dimens.largeLineHeight, 1, Dimens.font, true, fontLarge);
		title.setStyle((byte)3, 0, 16777215, 0);
		title.paint(graphics, 0, titleY);
		int headerY = titleY + Dimens.largeLineHeight;
		int rankWidth = measureText(texts[82], fontSmall, Dimens.font);
		TextBox rankHeader = new TextBox(texts[82], rankWidth + 8, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		rankHeader.setStyle((byte)3, 0, 16777215, 0);
		rankHeader.paint(graphics, 0, headerY);
		TextBox nameHeader = new TextBox(texts[83], (240 - (rankWidth + 8)) / 2, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		nameHeader.setStyle((byte)3, 0, 16777215, 0);
		nameHeader.paint(graphics, rankWidth + 8, headerY);
		TextBox scoreHeader = new TextBox(texts[84], (240 - (rankWidth + 8)) / 2, Dimens.smallLineHeight, 1, Dimens.font, true, fontSmall);
		scoreHeader.setStyle((byte)3, 0, 16777215, 0);
		scoreHeader.paint(graphics, rankWidth + 8 + (240 - (rankWidth + 8)) / 2, headerY);
		int rowY = headerY + Dimens.smallLineHeight * 3 / 2;
		// Rows that fit below title and header at 1.5 line spacing; the row < 8 check keeps the
		// list inside the eight entries.
		rankRows = (195 - Dimens.largeLineHeight * 3 / 2 - Dimens.smallLineHeight * 5 / 2) / (lineHeight + lineHeight / 2);
		for (int row = 0; row < rankRows; row++) {
			if (row < 8) {
				drawText(graphics, "" + (row + scrollOffset + 1) + ".", 0, rowY, 0, rankWidth + 8, 1, Dimens.font, (byte)3, true, fontSmall);
				drawText(graphics, highScoreNames[row + scrollOffset], rankWidth + 8, rowY, 0, (240 - (rankWidth + 8)) / 2, 1, Dimens.font, (byte)3, true, fontSmall);
				drawText(graphics, formatNumber(highScores[row + scrollOffset]), rankWidth + 8 + (240 - (rankWidth + 8)) / 2, rowY, 0, (240 - (rankWidth + 8)) / 2, 1, Dimens.font, (byte)3, true, fontSmall);
				rowY += Dimens.smallLineHeight + Dimens.smallLineHeight / 2;
			}
		}
		if (scrollOffset > 0) {
			drawSlice(graphics, arrowOrTip, 2, (240 - arrowWidth) / 2, 24);
		}
		// Down arrow while more ranks lie below the window.
		if (rankRows + scrollOffset < 8) {
			drawSlice(graphics, arrowOrTip, 1, (240 - arrowWidth) / 2, 219 - arrowHeight - arrowHeight / 3);
		}
		drawEdgeImage(graphics, buttonImage, -1, 240 - halfWidth(buttonImage), 260 - heightOf(buttonImage) - 1);
	}

	/**
	 * Codes 1 and 2 scroll the list by one rank, keeping scrollOffset + rankRows at most 8.
	 */
	private void handleScrollInput() {
		if (InputState.pressed(131072)) {
			// Back returns to the main menu, the only way in (previousState holds this screen
			// after a pause); the menu also needs menuPhase 1 to take input.
			gameState = 3;
			menuPhase = 1;
		} else if (InputState.pressed(1)) {
			if (scrollOffset > 0) {
				scrollOffset--;
			}
		} else if (InputState.pressed(2) && scrollOffset + rankRows < 8) {
			scrollOffset++;
		}
	}

	// inserts thousands separators
	private static String formatNumber(int value) {
		// The first group's size comes from leadingDigits, then a comma follows every three digits
		// except at the end. Example 1234567: first group 1, giving 1,234,567.
		String result = "";
		String digits = "" + value;
		int firstGroup = leadingDigits(digits);
		for (int index = 0; index < digits.length(); index++) {
			result = result + digits.substring(index, index + 1);
			if (index + 1 >= firstGroup && (index + 1 - firstGroup) % 3 == 0 && index + 1 < digits.length()) {
				result = result + ",";
			}
		}
		return result;
	}

	private static int leadingDigits(String text) {
		// Digits before the first comma: length mod 3, or 3 when that is 0; six digits give 3.
		int remainder = text.length() % 3;
		if (remainder == 0) {
			return 3;
		}
		return remainder;
	}

	private void readUrls() {
		// Any exception leaves hasUpgradeUrl false.
		try {
			if (Panda.instance != null) {
				upgradeUrl = Panda.instance.getAppProperty("URL_ECAP_GMG");
			}
			if (upgradeUrl != null && !upgradeUrl.equals("0") && !upgradeUrl.equals("") && !upgradeUrl.equals("null")) {
				hasUpgradeUrl = true;
			} else {
				hasUpgradeUrl = false;
			}
			onlineUrl = Panda.instance.getAppProperty("URL_HS_ONLINE");
		} catch (Exception e) {
			e.printStackTrace();
			hasUpgradeUrl = false;
		}
	}

	private void drawBackdrop(Graphics graphics, boolean scroll, boolean withPanel) {
		// Each call with scroll set moves every tile one pixel right and down after drawing it,
		// giving a diagonal scroll.
		fillScreen(graphics, 11130690);
		if (tileImage != null) {
			for (int row = 0; row < backTileX.length; row++) {
				for (int col = 0; col < backTileX[row].length; col++) {
					graphics.drawImage(tileImage, backTileX[row][col], backTileY[row][col], 0);
					if (scroll) {
						if (tileTick < 9) {
							tileTick++;
						} else {
							tileTick = 0;
						}
						backTileX[row][col]++;
						backTileY[row][col]++;
					}
				}
			}
			// once the last tile has left the screen, shift the grid back by one tile
			if (scroll && backTileX[backTileX.length - 1][backTileX[backTileX.length - 1].length - 1] >= 240
					&& backTileY[backTileY.length - 1][backTileY[backTileY.length - 1].length - 1] >= 260) {
				// Columns shift one slot right and a new first column is placed one tile left of
				// the old one; rows shift down the same way, so the grid covers the screen again.
				for (int row = 0; row < backTileX.length; row++) {
					for (int col = backTileX[row].length - 1; col > 0; col--) {
						backTileX[row][col] = backTileX[row][col - 1];
					}
				}
				for (int row = 0; row < backTileX.length; row++) {
					backTileX[row][0] = backTileX[row][1] - tileWidth;
				}
				for (int row = backTileY.length - 1; row > 0; row--) {
					for (int col = 0; col < backTileY[row].length; col++) {
						backTileY[row][col] = backTileY[row - 1][col];
					}
				}
				for (int col = 0; col < backTileY[0].length; col++) {
					backTileY[0][col] = backTileY[1][col] - tileHeight;
				}
			}
		}
		// The panel frames the content band y 24..219, 195 px tall, that most menu screens lay out
		// in.
		if (withPanel) {
			graphics.setColor(2106178);
			graphics.fillRect(0, 18, 240, 207);
			graphics.setColor(16777130);
			graphics.fillRect(0, 21, 240, 201);
			graphics.setColor(2106178);
			graphics.fillRect(0, 22, 240, 199);
			graphics.setColor(16777130);
			graphics.fillRect(0, 24, 240, 195);
			drawClipped(graphics, 240 - scrollX, 219 - scrollY, 0, 219 - scrollY);
		}
	}

	private static void drawFrameBorder(Graphics graphics, ClipMask mask, Image image) {
		// Full-screen version of drawFrame's nested border with an extra inner fill at 7 px, the
		// corner image at all four corners and the corner layers near the bottom.
		fillScreen(graphics, 16777215);
		graphics.setColor(0);
		graphics.fillRect(1, 1, 238, 258);
		graphics.setColor(3394644);
		graphics.fillRect(2, 2, 236, 256);
		graphics.setColor(0);
		graphics.fillRect(4, 4, 232, 252);
		graphics.setColor(16777130);
		graphics.fillRect(5, 5, 230, 250);
		graphics.setColor(11193446);
		graphics.fillRect(7, 7, 226, 246);
		if (image != null) {
			int width = image.getWidth();
			int height = image.getHeight();
			graphics.drawImage(image, 0, 0, 0);
			mask.setRegion(0, 0, width, height);
			mask.drawImage(image, 240 - width, 0, 8192);
			mask.drawImage(image, 0, 260 - height, 16384);
			mask.drawImage(image, 240 - width, 260 - height, 180);
		}
		drawClipped(graphics, 240 - scrollX - 7, 253 - scrollY, 7, 7);
	}

	private void loadMenuMusic() {
		// Builds the one-track looping menu player only when no player exists.
		if (sound == null) {
			soundFiles = new String[] {
				"/res/sound/menu.mid"
			};
			soundChannels = new int[][] {
				{0, 0, 0}
			};
			soundLoop = new boolean[] {
				true
			};
			sound = new SoundPlayer(soundFiles, soundChannels, soundLoop, true);
		}
	}

	private void stopMusic() {
		// Closes and drops the player, so the next loader can build its own.
		if (sound != null) {
			sound.close();
		}
		sound = null;
	}

	private void loadGameMusic() {
		// Track 0 loops the stage music and track 1 is the one-shot tip sound. The previous player
		// is not closed here; the callers in performLoad call stopMusic first.
		soundFiles = new String[] {
			"/res/sound/panda" + pet.stage + ".mid",
			"/res/sound/tip.mid"
		};
		soundChannels = new int[][] {
			{0, 0, 0},
			{1, 0, 0}
		};
		soundLoop = new boolean[] {
			true, false
		};
		sound = new SoundPlayer(soundFiles, soundChannels, soundLoop, true);
	}

	private void stopSoundAndMusic() {
		// Closes the player and requests a collection; does nothing without a player.
		if (sound != null) {
			sound.close();
			sound = null;
			collectGarbage();
		}
	}

	private void playMenuSound() {
		// Restarts track 0 looping when sound is on.
		if (sound != null && soundOn) {
			sound.play(0, -1);
		}
	}

	private void pauseSound() {
		// Stops the player without closing it, so play can start it again.
		if (sound != null) {
			sound.stop();
		}
	}

	/**
	 * run also calls this when a loop turn took more than 3 seconds, from its own thread, so it
	 * and paint are synchronized and neither overwrites the other's state. The interrupted state
	 * is stored only once. States 9 and 17 are left alone, so a second call cannot overwrite
	 * previousState with 17.
	 */
	public final synchronized void hideNotify() {
		// Pausing keeps the player, so leaving state 17 can call resume on it.
		if (gameState != 9 && gameState != 17) {
			previousState = gameState;
			gameState = 17;
			if (sound != null) {
				sound.pause();
			}
		}
	}

	/**
	 * Nothing is resumed here; the game stays in state 17 until handleInput sees code 1048576.
	 */
	public final void showNotify() {
	}

	private void drawMessageMenu(Graphics graphics) {
		// Text longer than one page is anchored under the top arrow; text that fits is centred in
		// the 86-px box.
		int arrowHeight = imageHeight(arrowImage);
		int arrowWidth = quarterWidth(arrowImage);
		drawFrame(graphics, 40, 87, 160, 86, true);
		if (messageMenu.lines.length > messageLines) {
			messageMenu.paint(graphics, 52, 91 + arrowHeight);
		} else {
			messageMenu.paint(graphics, 52, 87 + (86 - textHeight(messageMenu, Dimens.smallLineHeight)) / 2);
		}
		if (messageMenu.page > 0) {
			drawSlice(graphics, arrowImage, 2, 40 + (160 - arrowWidth) / 2, 87 + arrowHeight / 2);
		}
		if (messageMenu.page < messageMenu.pageCount - 1) {
			drawSlice(graphics, arrowImage, 1, 40 + (160 - arrowWidth) / 2, 173 - arrowHeight * 3 / 2);
		}
	}

	private void showMessage(String text) {
		// Opens message overlay subPhase 7. Lines per page are (78 - 2 x arrow height) /
		// smallLineHeight; 10-px arrows and 14-px lines give 4.
		subPhase = 7;
		messageLines = (78 - imageHeight(arrowImage) * 2) / Dimens.smallLineHeight;
		messageMenu = null;
		messageMenu = new TextBox(text, 136, Dimens.smallLineHeight, messageLines, Dimens.font, true, fontSmall);
		messageMenu.setStyle((byte)3, 0, 16777215, 0);
	}

	private void drawStatsMenu(Graphics graphics) {
		// Icons are spread evenly over the 160-px box and raised by their random offsets.
		int arrowHeight = imageHeight(arrowImage);
		int arrowWidth = quarterWidth(arrowImage);
		drawFrame(graphics, 40, 87, 160, 86, true);
		if (statsMenu.lines.length > statsLines) {
			statsMenu.paint(graphics, 52, 91 + arrowHeight);
		} else {
			statsMenu.paint(graphics, 52, 87 + (86 - textHeight(statsMenu, Dimens.smallLineHeight)) / 2);
		}
		if (statsMenu.page > 0) {
			drawSlice(graphics, arrowImage, 2, 40 + (160 - arrowWidth) / 2, 87 + arrowHeight / 2);
		}
		if (statsMenu.page < statsMenu.pageCount - 1) {
			drawSlice(graphics, arrowImage, 1, 40 + (160 - arrowWidth) / 2, 173 - arrowHeight * 3 / 2);
		}
		if (pet.icons != null) {
			for (int index = 0; index < pet.icons.length; index++) {
				pet.icons[index].paint(graphics, 40 + index * (160 / pet.icons.length) + 160 / pet.icons.length / 2, 87 - bubbleOffsets[index]);
			}
		}
	}

	public final void openStatsMenu() {
		// Builds the achievement box from texts[184], a blank line, and the name and points for
		// selectedLabel; each icon gets an offset 0..space-1.
		statsPending = false;
		int space = 78 - imageHeight(arrowImage) * 2;
		statsLines = space / Dimens.smallLineHeight;
		String[] lines = {
			texts[184],
			"",
			texts[180] + ": " + menuLabels[selectedLabel],
			texts[183] + ": " + ScoreTable.points[selectedLabel]
		};
		statsMenu = null;
		statsMenu = new TextBox(lines, 136, Dimens.smallLineHeight, statsLines, Dimens.font, true, fontSmall);
		statsMenu.setStyle((byte)3, 0, 16777215, 0);
		subPhase = 8;
		if (pet.icons != null) {
			bubbleOffsets = new int[pet.icons.length];
			for (int index = 0; index < bubbleOffsets.length; index++) {
				bubbleOffsets[index] = Math.abs(random.nextInt() % space);
			}
		}
	}

	private void initRankScreen() {
		// Row height spreads the list area over whole rows: area = 260 - (28 + largeLineHeight) -
		// 65. With largeLineHeight 18 the area is 149, rows are 149 / 27 = 5, and the row height
		// is 29.
		rankScroll = 0;
		rankSelected = 0;
		unlockedCount = 0;
		scrollCounter = 0;
		for (int index = 0; index < ScoreTable.unlocked.length; index++) {
			if (ScoreTable.unlocked[index]) {
				unlockedCount++;
			}
		}
		int rows = (260 - (24 + Dimens.largeLineHeight + 4) - 65) / (Dimens.largeLineHeight * 3 / 2);
		rankRowHeight = (260 - (24 + Dimens.largeLineHeight + 4) - 65) / rows;
	}

	private void drawRankScreen(Graphics graphics) {
		// Phase 0 draws the achievement list with scrollbar and totals, phase 1 the detail page of
		// rankSelected.
		int lineHeight = Dimens.largeHeight;
		fillScreen(graphics, 0);
		graphics.setColor(3394644);
		graphics.fillRect(1, 1, 238, 258);
		graphics.setColor(0);
		graphics.fillRect(3, 3, 234, 254);
		graphics.setColor(16777215);
		graphics.fillRect(4, 4, 232, 252);
		graphics.setColor(11193446);
		graphics.fillRect(6, 6, 228, 248);
		switch (rankPhase) {
			case 0: {
				fontLarge.setClip(true, 0, 0, 240, 260);
				TextBox title = new TextBox(lookupTexts(StringIds.mainMenu)[2], 216, lineHeight, 1, Dimens.font, true, fontLarge);
				title.setStyle((byte)3, 0, 16777215, 0);
				title.paint(graphics, 12, 20);
				int top = 24 + Dimens.largeLineHeight;
				graphics.setColor(16772308);
				graphics.drawLine(12, top - 4, 228, top - 4);
				top += 2;
				graphics.fillRect(12, top - 4, 216, 2);
				top += 3;
				graphics.drawLine(12, top - 4, 228, top - 4);
				top += 2;
				int listHeight = 260 - top - 65;
				graphics.setColor(3381606);
				graphics.fillRect(224, top, 4, listHeight);
				graphics.setColor(3370671);
				// The scrollbar thumb sits at listHeight x rankSelected / 11, eleven being the
				// number of selectable rows.
				graphics.fillRect(223, top + listHeight * rankSelected / 11, 6, 14);
				graphics.setColor(7602094);
				graphics.fillRect(224, top + 1 + listHeight * rankSelected / 11, 4, 8);
				graphics.setColor(4578751);
				graphics.fillRect(224, top + 1 + listHeight * rankSelected / 11 + 8, 4, 4);
				int rowY = top;
				graphics.setClip(12, top, 216, 260 - top - 65);
				Font2 face = null;
				for (int index = 0; index < ScoreTable.unlocked.length; index++) {
					// Rows are drawn only near the visible area; rowY advances for every row so
					// positions stay fixed.
					if (rowY - rankScroll > top - Dimens.largeLineHeight && rowY - rankScroll < 195 + Dimens.largeLineHeight) {
						if (index == rankSelected) {
							graphics.setColor(3381606);
							graphics.fillRect(12, rowY - rankScroll + 2, 208, rankRowHeight - 4);
							face = fontHighlight;
						} else {
							face = fontLarge;
						}
						if (ScoreTable.unlocked[index] && trophyImage != null) {
							graphics.drawImage(trophyImage, 156, rowY - rankScroll + (rankRowHeight - trophyImage.getHeight()) / 2, 0);
						}
						String label = menuLabels[index];
						int labelWidth = measureText(label, face, Dimens.font);
						face.setClip(true, 12, top, 144, 260 - top - 65);
						// Labels that fit are drawn as they are; an over-wide selected label
						// scrolls as a marquee and other over-wide ones are cut at the first space
						// with an ellipsis.
						if (labelWidth < 144) {
							TextBox labelBox = new TextBox(label, 144, lineHeight, 1, Dimens.font, true, face);
							labelBox.setStyle((byte)0, 0, 16777215, 0);
							labelBox.paint(graphics, 12, rowY - rankScroll + (rankRowHeight - lineHeight) / 2);
						} else if (index == rankSelected) {
							drawMarquee(graphics, label, face, 12, rowY - rankScroll + (rankRowHeight - lineHeight) / 2, 144, Dimens.largeLineHeight);
						} else {
							TextBox labelBox = new TextBox(label.substring(0, label.indexOf(" ")) + ". . .", 144, lineHeight, 1, Dimens.font, true, face);
							labelBox.setStyle((byte)0, 0, 16777215, 0);
							labelBox.paint(graphics, 12, rowY - rankScroll + (rankRowHeight - lineHeight) / 2);
						}
						face.setClip(true, 156, top, 72, 260 - top - 65);
						TextBox pointsBox = new TextBox(ScoreTable.points[index] + "", 56, lineHeight, 1, Dimens.font, true, face);
						pointsBox.setStyle((byte)1, 0, 16777215, 0);
						pointsBox.paint(graphics, 156, rowY - rankScroll + (rankRowHeight - textHeight(pointsBox, lineHeight)) / 2);
						graphics.setColor(6710988);
						graphics.drawLine(12, rowY - rankScroll + rankRowHeight - 1, 220, rowY - rankScroll + rankRowHeight - 1);
					}
					rowY += rankRowHeight;
				}
				face.setClip(true, 0, 0, 240, 260);
				// scroll smoothly until the selected row is centred
				if (rankScrolling) {
					// halfRows is half the rows that fit, rounded up, and the target scroll puts
					// the selection halfRows - 1 rows below the top, capped at the list end.
					// Example: 161 px and 29-px rows fit 5 rows, halfRows 3, so selecting row 6
					// aims at 4 x 29 = 116.
					int halfRows = (260 - (12 + Dimens.largeLineHeight + 4) - 65) / rankRowHeight / 2;
					if ((260 - (12 + Dimens.largeLineHeight + 4) - 65) / rankRowHeight % 2 != 0) {
						halfRows++;
					}
					switch (rankScrollDir) {
						case 0:
							if (rankScroll < (rankSelected - (halfRows - 1)) * rankRowHeight && rankScroll < (11 - (260 - (12 + Dimens.largeLineHeight + 4) - 65) / rankRowHeight) * rankRowHeight) {
								rankScroll += 2;
								if (rankScroll > (rankSelected - (halfRows - 1)) * rankRowHeight) {
									rankScroll = (rankSelected - (halfRows - 1)) * rankRowHeight;
								}
								break;
							}
							rankScrolling = false;
							break;
						case 1:
							if (rankScroll > (rankSelected - (halfRows - 1)) * rankRowHeight && rankScroll > 0) {
								rankScroll -= 2;
								if (rankScroll < (rankSelected - (halfRows - 1)) * rankRowHeight) {
									rankScroll = (rankSelected - (halfRows - 1)) * rankRowHeight;
								}
								break;
							}
							rankScrolling = false;
							break;
						default:
							break;
					}
				}
				drawEdgeImage(graphics, buttonImage, 0, 240 - halfWidth(buttonImage), 260 - heightOf(buttonImage) - 1);
				clipToScreen(graphics);
				TextBox unlockedLabel = new TextBox(texts[180], 108, Dimens.smallLineHeight, 10, Dimens.font, true, fontSmall);
				unlockedLabel.setStyle((byte)0, 0, 16777215, 0);
				unlockedLabel.paint(graphics, 12, 195 + Dimens.smallLineHeight / 2);
				int labelHeight = textHeight(unlockedLabel, Dimens.smallLineHeight);
				TextBox unlockedValue = new TextBox(unlockedCount + "/" + ScoreTable.unlocked.length, 108, Dimens.smallLineHeight, 10, Dimens.font, true, fontSmall);
				unlockedValue.setStyle((byte)1, 0, 16777215, 0);
				unlockedValue.paint(graphics, 120, 195 + Dimens.smallLineHeight / 2);
				TextBox pointsLabel = new TextBox(texts[183], 108, Dimens.smallLineHeight, 10, Dimens.font, true, fontSmall);
				pointsLabel.setStyle((byte)0, 0, 16777215, 0);
				pointsLabel.paint(graphics, 12, 195 + Dimens.smallLineHeight / 2 + labelHeight + Dimens.smallLineHeight / 2);
				// Total points are shown against a fixed 5000.
				TextBox pointsValue = new TextBox(network.totalPoints + "/" + 5000, 108, Dimens.smallLineHeight, 10, Dimens.font, true, fontSmall);
				pointsValue.setStyle((byte)1, 0, 16777215, 0);
				pointsValue.paint(graphics, 120, 195 + Dimens.smallLineHeight / 2 + labelHeight + Dimens.smallLineHeight / 2);
				return;
			}
			case 1: {
				fontLarge.setClip(true, 0, 0, 240, 260);
				fontSmall.setClip(true, 0, 0, 240, 260);
				TextBox title = new TextBox(texts[185], 216, lineHeight, 1, Dimens.font, true, fontLarge);
				title.setStyle((byte)3, 0, 16777215, 0);
				title.paint(graphics, 12, 12);
				int lineY = 12 + Dimens.largeLineHeight;
				graphics.setColor(16772308);
				graphics.drawLine(12, lineY, 228, lineY);
				lineY += 2;
				graphics.fillRect(12, lineY, 216, 2);
				lineY += 3;
				graphics.drawLine(12, lineY, 228, lineY);
				int nameY = lineY + Dimens.largeLineHeight / 2;
				TextBox nameBox = new TextBox(menuLabels[rankSelected], 216, Dimens.largeLineHeight, 10, Dimens.font, true, fontLarge);
				nameBox.setStyle((byte)3, 0, 16777215, 0);
				nameBox.paint(graphics, 12, nameY);
				int dashY = nameY + textHeight(nameBox, Dimens.largeLineHeight);
				graphics.setColor(6710988);
				for (int x = 12; x < 228; x += 4) {
					graphics.drawLine(x, dashY, x + 2, dashY);
				}
				int descY = dashY + Dimens.smallLineHeight;
				TextBox descBox = new TextBox(menuLabelsAlt[rankSelected], 216, Dimens.smallLineHeight, 10, Dimens.font, true, fontSmall);
				descBox.setStyle((byte)3, 0, 16777215, 0);
				descBox.paint(graphics, 12, descY);
				int bottomY = descY + textHeight(descBox, Dimens.smallLineHeight);
				for (int x = 12; x < 228; x += 4) {
					graphics.drawLine(x, bottomY, x + 2, bottomY);
				}
				graphics.setColor(16777130);
				graphics.fillRect(12, bottomY + 2, 216, 260 - bottomY - 12);
				String[] lines;
				// Detail status line: texts[181] while locked, texts[180] once unlocked.
				if (!ScoreTable.unlocked[rankSelected]) {
					lines = new String[] {
						ScoreTable.points[rankSelected] + " " + texts[183],
						texts[181]
					};
				} else {
					lines = new String[] {
						ScoreTable.points[rankSelected] + " " + texts[183],
						texts[180]
					};
				}
				TextBox statusBox = new TextBox(lines, 216, Dimens.largeLineHeight, 10, Dimens.font, true, fontLarge);
				statusBox.setStyle((byte)3, 0, 16777215, 0);
				int statusY = bottomY + (260 - bottomY - textHeight(statusBox, Dimens.largeLineHeight)) / 2;
				statusBox.paint(graphics, 12, statusY);
				if (trophyImage != null) {
					graphics.drawImage(trophyImage, (240 - trophyImage.getWidth()) / 2, statusY - trophyImage.getHeight() * 4 / 3, 0);
				}
				drawEdgeImage(graphics, buttonImage, -1, 240 - halfWidth(buttonImage), 260 - heightOf(buttonImage) - 1);
				break;
			}
			default:
				break;
		}
	}

	private void handleRankInput() {
		// Keys are ignored while the list eases. Codes 2 and 1 move the selection within 0..10 and
		// start easing, confirm opens the detail page, and 131072 returns to the menu and resets
		// the font clips the list set; on the detail page only 131072 acts.
		if (!rankScrolling) {
			if (rankPhase == 0) {
				if (InputState.pressed(2)) {
					if (rankSelected < 10) {
						rankSelected++;
						rankScrolling = true;
						rankScrollDir = 0;
						scrollCounter = 0;
					}
				} else if (InputState.pressed(1)) {
					if (rankSelected > 0) {
						rankSelected--;
						rankScrolling = true;
						rankScrollDir = 1;
						scrollCounter = 0;
					}
				} else {
					if (InputState.pressed(1048576) || InputState.pressed(65536)) {
						rankPhase = 1;
						scrollCounter = 0;
						return;
					}
					if (InputState.pressed(131072)) {
						setState((byte)3);
						fontLarge.setClip(true, 0, 0, 240, 260);
						fontHighlight.setClip(true, 0, 0, 240, 260);
					}
				}
			} else if (rankPhase == 1 && InputState.pressed(131072)) {
				rankPhase = 0;
			}
		}
	}

	// scrolls a text that is too wide for its column
	private static void drawMarquee(Graphics graphics, String text, Font2 face, int x, int y, int width, int height) {
		// The clip is inset by one W width on each side. scrollCounter grows one per frame up to
		// the text width, then restarts at -width, so the text re-enters from the right.
		if (face != null) {
			face.setClip(true, x + face.stringWidth("W".toCharArray()), y, width - face.stringWidth("W".toCharArray()) * 2, height);
			face.drawString(graphics, text, x - scrollCounter, y, 20);
		}
		if (scrollCounter < measureText(text, face, Dimens.font)) {
			scrollCounter++;
			return;
		}
		scrollCounter = -width;
	}

	private static void drawClipped(Graphics graphics, int leftX, int leftY, int rightX, int rightY) {
		// Paints the left and right corner layers; a negative x skips that layer.
		if (leftBackground != null && leftX >= 0) {
			leftBackground.paint(graphics, leftX, leftY);
		}
		if (rightBackground != null && rightX >= 0) {
			rightBackground.paint(graphics, rightX, rightY);
		}
	}

	private static void drawBottomBarFrame(Graphics graphics, int x, int y, int width, int height) {
		// Highlight box with the corner image at its four corners; it draws through maskPainter,
		// so it must run inside paint.
		graphics.setColor(3381606);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(16777045);
		graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
		if (cornerImage != null) {
			int cornerWidth = cornerImage.getWidth();
			int cornerHeight = cornerImage.getHeight();
			graphics.drawImage(cornerImage, x, y, 0);
			maskPainter.setRegion(0, 0, cornerWidth, cornerHeight);
			maskPainter.drawImage(cornerImage, x + width - cornerWidth, y, 8192);
			maskPainter.drawImage(cornerImage, x, y + height - cornerHeight, 16384);
			maskPainter.drawImage(cornerImage, x + width - cornerWidth, y + height - cornerHeight, 180);
		}
	}
}
