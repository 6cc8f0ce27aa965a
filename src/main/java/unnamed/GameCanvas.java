/*
 * Runs the whole game as a byte-coded state machine on one full-screen 240 by 307 canvas. Each
 * repaint that run requests enters paint, which refreshes InputState, lets handleInput act on the
 * current state, and then draws that state's screen. Screen changes go through requestState: it
 * either commits at once or starts the iris animation, and the draw method for the state calls
 * commitState once that animation ends. Heavy work is queued with startLoading. The loading screen
 * then runs runLoadTask on a worker thread while its bar fills, and finishLoading picks the next
 * state from loadTask. Static fonts, images and texts are shared by all screens, and SaveStore
 * records hold world state, high scores and pet ownership.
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
 * Implements Runnable so that run can drive repainting from its own thread while the running flag
 * is set; Canvas callbacks feed key events into InputState.
 */
public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Bitmap fonts are static and load only once, in the constructor. Their heights are copied into
   * Layout for every text layout below.
   */
  public static BitmapFont smallFont;
  public static BitmapFont largeFont;
  /**
   * Font used for the highlighted row. loadMenuAssets sets it to largeFont and unloadMenuAssets
   * clears it, so it is null while the game screens are active.
   */
  public static BitmapFont selectedFont;
  public Pet pet;
  /**
   * Rebuilt from the Graphics passed to every paint call, so static helpers such as drawCursorBox
   * can draw mirrored corner regions into the current frame.
   */
  public static MaskRenderer maskRenderer;
  public static Random random = new Random();
  /**
   * Created by load task 3 from minigameType and released by disposeMinigame. It is null outside a
   * minigame.
   */
  public MinigameCanvas minigame;
  /**
   * Selects the minigame class in runLoadTask: 0, 1 and 2 map to the three subclasses, and any
   * other value leaves minigame unchanged.
   */
  public int minigameType;
  /**
   * Four main buttons. Game and food arrays hold four entries and items hold five, and in each of
   * these the last slot is the shared backButton.
   */
  public Image[] mainButtons;
  public Image[] gameButtons;
  public Image[] foodButtons;
  public Image[] itemButtons;
  public Image[] actionButtons;
  public Image[] spareImages;
  public Image backButton;
  public Image selectorImage;
  public Image subSelectorImage;
  public int mainIndex;
  /**
   * Each column keeps a cursor (row inside a window of at most three visible entries) and a scroll
   * (index of the top visible entry). The chosen entry is always cursor plus scroll.
   */
  public int foodCursor;
  public int foodScroll;
  public int itemCursor;
  public int itemScroll;
  public int gameCursor;
  public int gameScroll;
  public int actionIndex;
  /**
   * Only layer 0 is drawn by drawSubmenu and accepted by handleGameMenuInput; other values hide
   * the submenus and ignore column input.
   */
  public byte menuLayer;
  public Backdrop roomBackdrop;
  public Backdrop currentBackdrop;
  /**
   * Screen selector read by paint and handleInput. 0 game, 1 minigame, 2 loading, 3 main menu, 4
   * pause menu, 5 splash, 6 and 9 draw nothing, 8 name entry, 10 help, 11 about, 13 confirm
   * dialog, 14 high scores, 15 sound question, 16 title, 17 suspended, 18 achievements.
   */
  public byte state;
  /**
   * Screen to return to from the suspended state 17. openPauseMenu, openConfirm and commitState
   * also overwrite it.
   */
  public byte previousState;
  public byte nextState;
  /**
   * Chooses the branch in both runLoadTask and finishLoading. startLoading sets it right after
   * requestState, so the value is already in place when the iris closes.
   */
  public byte loadTask;
  /**
   * 1 runs the room normally. 2 plays the closing iris before loading and then, in drawGame,
   * unloads game assets.
   */
  public byte gamePhase;
  /**
   * Sub-screen inside the game state: 0 room and menus, 3 pet gone, 4 status sheet, 5 tutorial
   * text, 7 message box, 8 achievement box. 2 is only handled as a back target.
   */
  public byte gameView;
  /**
   * 0 opens with the iris, 1 accepts input, 2 closes with the iris before commitState. The title
   * state 16 only draws in phase 1.
   */
  public byte menuPhase;
  public byte minigamePhase;
  /**
   * Set by the loader thread when runLoadTask returns. paint compares it with progress before
   * calling finishLoading.
   */
  public boolean loaded;
  public static Image arrowImage;
  public GameClock clock;
  public Image coverImage;
  public Image titleImage;
  /**
   * menuCursor is the highlighted visible row and menuScroll the first visible row. menuSelection
   * is the absolute index into the main menu texts, with hidden entries skipped.
   */
  public int menuCursor;
  /**
   * Bob direction shared by drawMainMenu and drawNextArrow, so the menu arrows and the corner
   * arrow reverse on the same flag.
   */
  public boolean arrowBobDown = true;
  public int menuScroll;
  /**
   * Set when leaving the title screen from the panel height and the font height. drawMainMenu
   * builds exactly this many rows.
   */
  public int visibleMenuRows;
  public int menuPanelHeight;
  public int menuSelection;
  public boolean hasOwnPet;
  public int newPetMode;
  public String petName;
  public static Image buttonImage;
  /**
   * Starts as five copies of the first alphabet character. handleNameEntryInput edits it in place
   * one slot at a time.
   */
  public StringBuffer nameBuffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
      + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
      + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
      + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
      + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1));
  public int nameCursor;
  /**
   * Position of the current slot's character in the 37-character alphabet. It is resynced whenever
   * nameCursor moves.
   */
  public int charIndex;
  public int currentChar;
  /**
   * A name equal to this five-space string cannot be accepted, and the confirm soft key stays
   * hidden while the buffer matches it.
   */
  public String blankName = "     ";
  public Image[] extraIcons;
  public int pauseSelection;
  /**
   * Vertical bob of the corner arrow drawn by drawNextArrow, from 0 to 5 pixels.
   */
  public int arrowBob;
  public Leaf[] leaves;
  public Image[] leafImages;
  /**
   * Frame counter from 0 to 10. Inactive leaves are respawned once every eleven frames.
   */
  public int leafTimer;
  private Image[] splashImages;
  /**
   * Frames each splash image stays on screen, indexed like splashImages.
   */
  private int[] splashDurations;
  private byte splashIndex;
  private byte splashFrame;
  public TextBox helpText;
  public TextBox aboutText;
  /**
   * Dialog kind. 0 exit from the main menu; 1 and 5 exit from the pause menu of the game or
   * minigame; 2 replace an existing pet; 3 and 6 quit the game or minigame to the menu.
   */
  public byte confirmType;
  /**
   * 0 when pause came from the room and 1 when it came from a minigame. Resume and the quit and
   * exit dialogs branch on it.
   */
  public byte pauseSource;
  public boolean soundOn = true;
  public Image headImage;
  public static Image cornerImage;
  public Image statusImage;
  public Image[] statusIcons;
  public byte highScoreScroll;
  /**
   * Eight scores kept in descending order, with names at the same index in highScoreNames.
   */
  public int[] highScores = new int[8];
  public String[] highScoreNames = new String[8];
  public int visibleScores;
  public final int[] defaultScores = {800, 700, 600, 500, 400, 300, 200, 100};
  public static String[] texts;
  public static String moreGamesUrl = null;
  public static String onlineScoresUrl = null;
  public boolean moreGamesEnabled;
  public static LevelData levelData;
  /**
   * Top-left corner of every background tile, in rows and columns. drawScrollingBackground shifts
   * the tiles each frame and recycles the grid.
   */
  public int[][] tileX;
  public int[][] tileY;
  public static Image menuBackImage;
  public int tileWidth;
  public int tileHeight;
  public int titleHeight;
  public Image menuMarkerImage;
  public static Image scrollArrowImage;
  public int menuArrowBob;
  public int tileCounter;
  public Backdrop effectBackdrop;
  public int scrollArrowBob;
  public boolean scrollArrowDown;
  public Backdrop welcomeBackdrop;
  public int welcomeWidth;
  public int welcomeHeight;
  public MusicPlayer musicPlayer;
  public static String[] musicFiles;
  public static int[][] musicSettings;
  public static boolean[] musicLoops;
  public Backdrop loadingBackdrop;
  /**
   * finishLoading sets this flag and paint then calls endLoading, so it is true for exactly one
   * frame.
   */
  public boolean loadFinished;
  /**
   * Set by startLoading and cleared by the first drawLoadingBar call, which starts the worker
   * thread once.
   */
  public boolean loadPending;
  public TextBox tutorialText;
  public TextBox messageText;
  public int messageLines;
  public TextBox achievementText;
  public int achievementIndex;
  public int achievementLines;
  public boolean achievementPending;
  /**
   * Random vertical offsets for the pet sprites over the achievement box, one per sprite.
   */
  public int[] spriteOffsets;
  public int unlockedCount;
  public int achievementCursor;
  public int achievementScroll;
  /**
   * Height of one achievements row, chosen in openAchievements so that a whole number of rows
   * fills the list area.
   */
  public int achievementRowHeight;
  /**
   * 0 shows the scrolling list and 1 the detail page of the row under achievementCursor.
   */
  public byte achievementView;
  public boolean achievementScrolling;
  /**
   * 0 scrolls the list down toward the cursor and 1 scrolls it up. The value is only read while
   * achievementScrolling is true.
   */
  public byte scrollDirection;
  public Image achievedIcon;
  /**
   * Static horizontal offset of the marquee text. It is reset to 0 whenever the selected
   * achievement or the view changes.
   */
  public static int marqueeOffset;
  public static Image frameCorner;
  public static Image cursorCorner;
  public static Backdrop rightEdgeBackdrop;
  public static Backdrop leftEdgeBackdrop;
  public static int edgeOffsetX;
  public static int edgeOffsetY;
  public static Image infoButton;
  /**
   * Counter and flag that flip the info button between its two image halves on every panel drawn
   * by drawPanel.
   */
  public static int infoButtonTimer;
  public static boolean infoButtonPressed;
  public static Backdrop petBackdrop;
  public byte nameEntryPhase;
  public byte pausePhase;
  public boolean helpFromPause;
  public int blinkTimer;
  public boolean blinkVisible;
  public Backdrop extraBackdrop;
  /**
   * Set after a more-games request is started, so the next showNotify ends the application.
   */
  public boolean exitPending;
  /**
   * Loading bar percentage, from 0 to 100. It reaches 100 only after the worker has finished.
   */
  public int progress;
  public Image pandaButton;
  public boolean running;
  /**
   * 0 grows the arcs from 0 to 90 degrees, covering the screen, and 1 shrinks them from 90 to 0.
   */
  public static byte transitionMode;
  /**
   * False while an iris runs. handleInput ignores all keys in that time except in state 17, and
   * drawNextArrow is hidden.
   */
  public static boolean transitionDone = true;
  public static int transitionAngle;
  public boolean newHighScore;
  /**
   * One-based rank found by findScoreRank for the current pet score.
   */
  public int scoreRank;
  public String[] achievementNames;
  public String[] achievementDescriptions;

  public GameCanvas() {
    // Setup order matters: texts must load before anything that looks up strings, and the fonts
    // must exist before Layout heights are read. Any exception is only printed, so resources after
    // the failing one stay null.
    try {
      setFullScreenMode(true);
      clock = new GameClock();
      InputState.init();
      loadLanguageTexts();
      readAppProperties();
      // Fonts are static and survive a new canvas, so they are read only when neither has been
      // created yet.
      if (smallFont == null && largeFont == null) {
        smallFont = new BitmapFont(new DataInputStream(getClass().getResourceAsStream("/res/fontS.ssf")),
            (int[][]) null);
        Layout.smallLineHeight = smallFont.height + smallFont.spacing;
        Layout.smallFontHeight = smallFont.height;
        largeFont = new BitmapFont(new DataInputStream(getClass().getResourceAsStream("/res/fontL.ssf")),
            (int[][]) null);
        Layout.largeLineHeight = largeFont.height + largeFont.spacing;
        Layout.largeFontHeight = largeFont.height;
      }
      loadSplash();
      arrowImage = Image.createImage("/res/arrow.png");
      buttonImage = Image.createImage("/res/button.png");
      infoButton = Image.createImage("/res/infoButton.png");
      scrollArrowImage = arrowImage;
      loadHighScores();
      // LevelData receives this canvas; it is created after high scores are read and after all
      // shared images exist.
      levelData = new LevelData(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadLanguageTexts() {
    // Loads every localized string into the static texts table. lookupTexts below resolves index
    // arrays against it.
    texts = new EmulatorImpl().load("/res/txt.lang");
    // Takes the name entries at positions 0 to 5, 9, 10 and 15 to 17, eleven in all. That count
    // matches the cursor limit of 10 in handleAchievementInput and the division by 11 for the list
    // scroll thumb.
    achievementNames = new String[]{lookupTexts(TextKeys.achievementNames)[0],
        lookupTexts(TextKeys.achievementNames)[1], lookupTexts(TextKeys.achievementNames)[2],
        lookupTexts(TextKeys.achievementNames)[3], lookupTexts(TextKeys.achievementNames)[4],
        lookupTexts(TextKeys.achievementNames)[5], lookupTexts(TextKeys.achievementNames)[9],
        lookupTexts(TextKeys.achievementNames)[10], lookupTexts(TextKeys.achievementNames)[15],
        lookupTexts(TextKeys.achievementNames)[16], lookupTexts(TextKeys.achievementNames)[17]};
    achievementDescriptions = new String[]{lookupTexts(TextKeys.achievementDescriptions)[0],
        lookupTexts(TextKeys.achievementDescriptions)[1], lookupTexts(TextKeys.achievementDescriptions)[2],
        lookupTexts(TextKeys.achievementDescriptions)[3], lookupTexts(TextKeys.achievementDescriptions)[4],
        lookupTexts(TextKeys.achievementDescriptions)[5], lookupTexts(TextKeys.achievementDescriptions)[9],
        lookupTexts(TextKeys.achievementDescriptions)[10], lookupTexts(TextKeys.achievementDescriptions)[15],
        lookupTexts(TextKeys.achievementDescriptions)[16], lookupTexts(TextKeys.achievementDescriptions)[17]};
  }

  private static String[] lookupTexts(int[] keys) {
    // Builds a fresh array on every call by mapping each key index to its text. Callers that call
    // it in a loop build many small arrays.
    String[] result = new String[keys.length];
    for (int idx = 0; idx < result.length; idx++) {
      result[idx] = texts[keys[idx]];
    }
    return result;
  }

  private void loadSplash() {
    // A missing logo leaves splashImages null. drawSplash then draws nothing and never starts
    // loading.
    try {
      splashImages = new Image[]{Image.createImage("/res/logo.png")};
    } catch (Exception e) {
      e.printStackTrace();
    }
    splashDurations = new int[]{60};
    // Starting in state 5 makes the first paint calls show the splash.
    state = 5;
  }

  private void drawSplash(Graphics g) {
    // The skip key is checked before the bounds test, so a press on the last image is handled on
    // this same frame.
    skipSplash();
    if (splashImages != null) {
      if (splashIndex >= splashImages.length) {
        splashImages = null;
        // Once every image has been shown, the array is dropped and load task 0 brings in the menu
        // assets, which leads to the sound question.
        startLoading((byte) 0);
        return;
      }
      // Background colour comes from a two-entry table indexed by splashIndex. The bounds check
      // above keeps the index inside splashImages, which holds a single image.
      g.setColor((new int[]{6752007, 16646144})[splashIndex]);
      g.fillRect(0, 0, 240, 307);
      int x = (240 - splashImages[splashIndex].getWidth()) / 2;
      int y = (307 - splashImages[splashIndex].getHeight()) / 2;
      g.drawImage(splashImages[splashIndex], x, y, 0);
      // splashFrame counts from 0 up to the duration, so an image with duration 60 stays on screen
      // for 61 paints before the index advances.
      if (splashFrame >= splashDurations[splashIndex]) {
        splashIndex++;
        splashFrame = 0;
        return;
      }
      splashFrame++;
    }
  }

  private void skipSplash() {
    if (InputState.isPressed(1048576)) {
      splashIndex++;
      splashFrame = 0;
    }
  }

  private static void drawCopyright(Graphics g) {
    // Width is the screen minus one full soft-key image (two halves), so the text box fits between
    // the soft-key icons.
    TextBox copyrightBox = new TextBox("(C) 2008 SAMPLESOFT.", 240 - halfWidth(buttonImage) * 2,
        Layout.smallLineHeight, 10, Layout.font, true, smallFont);
    copyrightBox.setStyle((byte) 3, 0, 16777215, 0);
    // Placed two pixels above the bottom edge, by subtracting the wrapped text height from 307.
    copyrightBox.draw(g, halfWidth(buttonImage), 307 - textBlockHeight(copyrightBox, Layout.smallLineHeight) - 2);
  }

  public final void paint(Graphics g) {
    try {
      // Wrapped again on every paint so that static draw helpers always render into this frame's
      // Graphics.
      maskRenderer = GraphicsWrapper.wrap(g);
      // Input runs before drawing, so a state changed by handleInput is drawn in the same frame.
      InputState.update();
      handleInput();
      switch (state) {
        case 0:
          drawGame(g);
          return;
        case 1:
          drawMinigame(g);
          drawNextArrow(g);
          return;
        case 2:
          // Loading ends only when the worker has finished and the bar has visibly reached 100.
          // drawLoadingBar holds progress at 99 until loaded is true.
          if (loaded && progress == 100) {
            finishLoading();
          }
          drawLoadingBar(g);
          // loadFinished is set inside finishLoading above, so endLoading runs one frame after the
          // bar shows full.
          if (loadFinished) {
            endLoading();
            return;
          }
          break;
        case 3:
          switch (menuPhase) {
            case 0:
              drawMainMenu(g);
              drawCopyright(g);
              // Phase 0 plays the opening iris over the menu and makes the menu interactive once
              // the arcs finish.
              if (drawIrisTransition(g, 0, 0)) {
                menuPhase = 1;
                return;
              }
              return;
            case 1:
              drawMainMenu(g);
              drawCopyright(g);
              return;
            case 2:
              drawMainMenu(g);
              drawCopyright(g);
              // Phase 2 ends by committing the state that requestState stored in nextState.
              if (drawIrisTransition(g, 0, 0)) {
                commitState();
              }
              return;
            default:
              return;
          }
        case 4:
          drawPauseMenu(g);
          break;
        case 5:
          drawSplash(g);
          return;
        case 6:
        case 9:
          return;
        case 8:
          switch (nameEntryPhase) {
            case 0:
              drawNameEntry(g);
              return;
            case 1:
              drawNameEntry(g);
              if (drawIrisTransition(g, 0, 0)) {
                commitState();
              }
              return;
            default:
              return;
          }
        case 10:
          drawHelp(g);
          return;
        case 11:
          drawAbout(g);
          return;
        case 13:
          drawConfirm(g);
          return;
        case 14:
          drawHighScores(g);
          return;
        case 15: {
          // sound on/off question shown before the title screen
          drawScrollingBackground(g, true, true);
          // The welcome backdrop is centred in the framed content area, which starts at y 24 and
          // is 230 pixels tall.
          if (welcomeBackdrop != null) {
            welcomeBackdrop.draw(g, (240 - welcomeWidth) / 2, 24 + (230 - welcomeHeight) / 2);
          }
          TextBox welcomeBox = new TextBox(texts[72], 240, Layout.largeLineHeight, 10, Layout.font, true, largeFont);
          welcomeBox.setStyle((byte) 3, 0, 16777215, 0);
          welcomeBox.draw(g, 0, 24 + (230 - welcomeHeight) / 2 - textBlockHeight(welcomeBox, Layout.largeLineHeight));
          // Two labels share the bottom strip and differ only in their alignment style. Each sits
          // over one soft-key side for the answer that handleInput maps to that key.
          TextBox yesBox = new TextBox(texts[17], 224, Layout.smallLineHeight, 1, Layout.font, true, smallFont);
          yesBox.setStyle((byte) 0, 0, 16777215, 0);
          yesBox.draw(g, 8, 307 - Layout.smallLineHeight);
          TextBox noBox = new TextBox(texts[18], 224, Layout.smallLineHeight, 1, Layout.font, true, smallFont);
          noBox.setStyle((byte) 1, 0, 16777215, 0);
          noBox.draw(g, 8, 307 - Layout.smallLineHeight);
          return;
        }
        case 16: {
          // title screen with blinking prompt
          TextBox pressBox = new TextBox(texts[85], 224, Layout.largeLineHeight, 10, Layout.font, true, largeFont);
          pressBox.setStyle((byte) 3, 0, 16777215, 0);
          switch (menuPhase) {
            case 1: {
              // When the cover image loaded, it replaces the whole title layout. The blinking
              // prompt then sits one line above its own height from the bottom.
              if (coverImage != null) {
                g.drawImage(coverImage, 0, 0, 0);
                if (blinkVisible) {
                  pressBox.draw(g, 8, 307 - textBlockHeight(pressBox, Layout.largeLineHeight)
                      - Layout.largeLineHeight * 1);
                }
                break;
              }
              fillScreen(g, 0);
              drawScrollingBackground(g, true, false);
              if (titleImage != null) {
                g.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 0, 0);
              }
              int panelY = titleHeight + 4;
              // Panel height is the screen minus the title, an 8-pixel margin and a 24-pixel
              // bottom strip. The nested fills give it a two-tone border.
              menuPanelHeight = 307 - titleHeight - 8 - 24;
              g.setColor(2106178);
              g.fillRect(0, panelY, 240, menuPanelHeight);
              g.setColor(16777130);
              g.fillRect(0, panelY + 3, 240, menuPanelHeight - 6);
              g.setColor(2106178);
              g.fillRect(0, panelY + 4, 240, menuPanelHeight - 8);
              g.setColor(16777130);
              g.fillRect(0, panelY + 6, 240, menuPanelHeight - 12);
              drawEdgeSprites(g, 240 - edgeOffsetX, panelY + 6 + menuPanelHeight - 12 - edgeOffsetY, 0,
                  panelY + 6 + menuPanelHeight - 12 - edgeOffsetY);
              if (blinkVisible) {
                pressBox.draw(g, 8, panelY + (menuPanelHeight - textBlockHeight(pressBox, Layout.largeLineHeight)) / 2);
              }
              break;
            }
            default:
              break;
          }
          drawCopyright(g);
          // Blink cycle: the prompt is visible while blinkTimer counts from 0 to 10 and hidden
          // while it counts back down. That gives about eleven frames on and eleven off.
          if (blinkVisible) {
            if (blinkTimer < 10) {
              blinkTimer++;
              return;
            }
            blinkVisible = false;
            return;
          }
          if (blinkTimer > 0) {
            blinkTimer--;
            return;
          }
          blinkVisible = true;
          return;
        }
        case 17: {
          // Shown after hideNotify. Only the accept key leaves this screen, and it is honoured
          // even while an iris is running.
          drawBorderFrame(g, maskRenderer, frameCorner);
          TextBox pausedBox = new TextBox(texts[129], 224, Layout.largeLineHeight, 10, Layout.font, true, largeFont);
          pausedBox.setStyle((byte) 3, 0, 16777215, 0);
          pausedBox.draw(g, 8, (307 - textBlockHeight(pausedBox, Layout.largeLineHeight)) / 2);
          return;
        }
        case 18:
          drawAchievements(g);
          return;
        default:
          break;
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  public final void run() {
    // Loops until running is cleared. repaint only queues a paint, so the sleep sets the frame
    // pace: 20 ms normally and 150 ms in state 9.
    while (running) {
      repaint();
      try {
        if (state == 9) {
          Thread.sleep(150L);
        } else {
          Thread.sleep(20L);
        }
      } catch (InterruptedException e) {
      }
    }
  }

  private void drawGame(Graphics g) {
    // Each frame clears the screen and redraws the room and leaves before the active game view.
    fillScreen(g, 0);
    drawRoom(g);
    switch (gamePhase) {
      case 1:
        // The clock advances only in the plain room view; updateClock checks this again itself.
        updateClock();
        switch (gameView) {
          case 0:
            pet.update();
            // Level progress is not updated while the pet is in mode 0 with action 4. The same
            // pair also blocks menu selection and random sleep.
            if (pet.mode != 0 || pet.action != 4) {
              levelData.update();
            }
            pet.draw(g);
            drawInterface(g);
            if (petBackdrop != null) {
              // The pet backdrop, when present, sits in the bottom-right corner. Otherwise the
              // panda button image is drawn there, two pixels above the edge.
              petBackdrop.draw(g, add(240 - backdropWidth(petBackdrop), 0), add(307 - backdropHeight(petBackdrop), 0));
            } else if (pandaButton != null) {
              resetClip(g);
              g.drawImage(pandaButton, 240 - pandaButton.getWidth(), 307 - pandaButton.getHeight() - 2, 0);
            }
            resetClip(g);
            break;
          case 3: {
            // Pet-gone notice. The 141-pixel text area is the 153-pixel panel minus its borders,
            // and the text is centred vertically in it.
            int boxX = add(40, 0);
            int boxY = add(77, 0);
            drawPanel(g, boxX, boxY, 160, 153, true);
            TextBox goneBox = new TextBox(texts[104], 136, Layout.smallLineHeight, 141 / Layout.smallLineHeight,
                Layout.font, true, smallFont);
            goneBox.setStyle((byte) 3, 0, 16777215, 0);
            goneBox.draw(g, boxX + 12, boxY + 6 + (141 - textBlockHeight(goneBox, Layout.smallLineHeight)) / 2);
            break;
          }
          case 4:
            drawStatus(g);
            break;
          case 7:
            pet.update();
            pet.draw(g);
            drawMessage(g);
            break;
          case 8:
            pet.update();
            pet.draw(g);
            drawAchievementMessage(g);
            break;
          default:
            break;
        }
        // Debug overlay: time at the top, then the five stats 20 pixels apart. The row under
        // debugCursor uses its own colour.
        if (clock.debug) {
          handleDebugInput();
          resetClip(g);
          g.setColor(16777215);
          g.drawString("TIME=" + clock.time, 0, 0, 0);
          for (int idx = 0; idx < 5; idx++) {
            if (idx != clock.debugCursor) {
              g.setColor(15851066);
            } else {
              g.setColor(16711680);
            }
            switch (idx) {
              case 0:
                g.drawString("HUNGER=" + pet.hunger, 0, 20, 0);
                break;
              case 1:
                g.drawString("CLEANNESS=" + pet.cleanness, 0, 40, 0);
                break;
              case 2:
                g.drawString("MOOD=" + pet.mood, 0, 60, 0);
                break;
              case 3:
                g.drawString("TIREDNESS=" + pet.tiredness, 0, 80, 0);
                break;
              case 4:
                g.drawString("DAYS=" + pet.days, 0, 100, 0);
                break;
              default:
                break;
            }
          }
        }
        drawNextArrow(g);
        return;
      case 2:
        // Closing iris before a load. When it ends, the loading state is committed and music
        // stops; assets are kept only for task 5, and the music player is also kept for task 3.
        if (drawIrisTransition(g, 0, 0)) {
          commitState();
          stopMusic();
          if (loadTask != 5) {
            unloadGameAssets();
            if (loadTask != 3) {
              stopAndReleaseMusic();
            }
          }
        }
        break;
      default:
        break;
    }
  }

  public final void keyPressed(int keyCode) {
    // Negative key codes are folded to positive values before InputState sees them, so both signs
    // of a code count as the same key.
    InputState.pressKey(Math.abs(keyCode));
  }

  public final void keyReleased(int keyCode) {
    InputState.releaseKey(Math.abs(keyCode));
  }

  // cheat overlay: choose a stat and change it
  private void handleDebugInput() {
    // Key flags 1 and 2 move debugCursor through the five stats with wrap-around. Flags 4 and 8
    // lower or raise the chosen stat inside 0 to 100, except days, which has no upper bound. Flag
    // 32768 puts the pet to sleep.
    if (InputState.isPressed(1)) {
      if (clock.debugCursor > 0) {
        clock.debugCursor--;
        return;
      }
      clock.debugCursor = 4;
      return;
    }
    if (InputState.isPressed(2)) {
      if (clock.debugCursor < 4) {
        clock.debugCursor++;
        return;
      }
      clock.debugCursor = 0;
      return;
    }
    if (InputState.isPressed(4)) {
      switch (clock.debugCursor) {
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
    if (InputState.isPressed(8)) {
      switch (clock.debugCursor) {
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
    if (InputState.isPressed(32768)) {
      pet.sleep();
    }
  }

  private void handleInput() {
    // Input is frozen while an iris runs, so a half-finished transition cannot be interrupted.
    // State 17 is exempt so the game can always be resumed.
    if (!transitionDone && state != 17) {
      return;
    }
    switch (state) {
      case 0:
        // Pause always wins over the view-specific keys. Music stops when the room is paused.
        if (InputState.isPressed(65536)) {
          if (state == 0) {
            openPauseMenu((byte) 0);
            stopMusic();
          }
          return;
        }
        switch (gameView) {
          case 0:
            if (InputState.isPressed(131072)) {
              gameView = 4;
              return;
            }
            handleGameMenuInput();
            break;
          case 2:
          case 4:
            if (InputState.isPressed(131072)) {
              gameView = 0;
            }
            break;
          case 3:
            // Dismissing the pet-gone notice records the score, drops ownership and returns to the
            // menu through load task 2, which saves everything.
            if (InputState.isPressed(1048576)) {
              insertHighScore();
              hasOwnPet = false;
              startLoading((byte) 2);
            }
            break;
          case 5: {
            if (InputState.isPressed(1048576)) {
              gameView = 0;
              // Advances the tutorial step. tutorialActive is cleared only while the new index is
              // at most 8, so past the last step it stays as it was.
              clock.tutorialIndex++;
              if (clock.tutorialIndex > 8) {
                return;
              }
              clock.tutorialActive = false;
              return;
            }
            tutorialText.scroll((byte) 1);
            break;
          }
          case 7: {
            if (InputState.isPressed(1048576)) {
              gameView = 0;
              // Closing a pending upgrade message raises the stage, up to at most 2, and reloads
              // pet images and music through task 5.
              if (clock.needUpgrade) {
                clock.needUpgrade = false;
                if (pet.stage < 2) {
                  pet.stage++;
                  startLoading((byte) 5);
                }
              }
            }
            // Scroll calls run every frame whether or not a key was pressed; any key handling for
            // the text is left to TextBox.
            messageText.scroll((byte) 1);
            break;
          }
          case 8: {
            if (InputState.isPressed(1048576)) {
              gameView = 0;
            }
            achievementText.scroll((byte) 1);
            break;
          }
          default:
            break;
        }
        // key sequence toggles the cheat overlay
        if (InputState.matchesSequence(new int[]{32, 128, 2048, 8192, 8192, 2048, 128, 32})) {
          clock.debug = !clock.debug;
          return;
        }
        break;
      case 1:
        if (InputState.isPressed(65536)) {
          openPauseMenu((byte) 1);
          return;
        }
        // With debug on, flag 16 ends the running minigame as a success.
        if (clock.debug && InputState.isPressed(16)) {
          minigame.finish(true);
          return;
        }
        minigame.handleInput();
        return;
      case 3:
        if (menuPhase == 1) {
          handleMainMenuInput();
          return;
        }
        break;
      case 4:
        handlePauseInput();
        return;
      case 6:
        return;
      case 8:
        handleNameEntryInput();
        return;
      case 9:
        return;
      case 10:
        handleHelpInput();
        return;
      case 11:
        handleAboutInput();
        return;
      case 13:
        handleConfirmInput();
        return;
      case 14:
        handleHighScoreInput();
        return;
      case 15:
        // Either of the two accept flags turns sound on and starts track 0 looping; flag 131072
        // turns sound off. Both go to the title screen.
        if (!InputState.isPressed(65536) && !InputState.isPressed(1048576)) {
          if (InputState.isPressed(131072)) {
            soundOn = false;
            requestState((byte) 16);
            return;
          }
          break;
        }
        soundOn = true;
        requestState((byte) 16);
        if (musicPlayer != null) {
          musicPlayer.play(0, -1);
          return;
        }
        break;
      case 16:
        if (menuPhase == 1 && InputState.isPressed(1048576)) {
          requestState((byte) 3);
          menuPanelHeight = 307 - titleHeight - 8 - 24;
          // Rows that fit: panel height minus two arrow heights and an 8-pixel margin, divided by
          // twice the font height. For example, a 175-pixel panel, 10-pixel arrows and 12-pixel
          // font give (175 - 20 - 8) / 24 = 6 rows.
          visibleMenuRows = (menuPanelHeight - imageHeight(scrollArrowImage) * 2 - 8) / (Layout.largeFontHeight * 2);
          return;
        }
        break;
      case 17:
        if (InputState.isPressed(1048576)) {
          // Returns to the screen that was showing before suspension. Music resumes only for
          // screens that had it playing: not pause, minigame or loading, and only with sound on.
          state = previousState;
          if (state != 4 && musicPlayer != null && soundOn && state != 1 && state != 2) {
            musicPlayer.resume();
            return;
          }
        }
        break;
      case 18:
        handleAchievementInput();
        break;
      default:
        break;
    }
  }

  public static void fillScreen(Graphics g, int color) {
    // The clip is reset first, because earlier draws may have left a small clip that would
    // otherwise limit the fill.
    g.setClip(0, 0, 240, 307);
    g.setColor(color);
    g.fillRect(0, 0, 240, 307);
  }

  public static void resetClip(Graphics g) {
    g.setClip(0, 0, 240, 307);
  }

  private static void startTransition(byte mode) {
    // Mode 0 starts from an open screen (angle 0) and mode 1 from a fully covered one (angle 90).
    // Any other mode leaves the angle as it was and never finishes.
    transitionMode = mode;
    transitionDone = false;
    if (transitionMode == 0) {
      transitionAngle = 0;
      return;
    }
    if (transitionMode == 1) {
      transitionAngle = 90;
    }
  }

  // four growing or shrinking arcs; returns true once the transition is complete
  private static boolean drawIrisTransition(Graphics g, int x, int y) {
    // The arc box is 409 pixels wide, centred near (120, 153). Its radius of 204.5 exceeds half
    // the screen diagonal of about 195, so four 90-degree arcs starting at 0, 90, 180 and 270
    // cover every pixel.
    resetClip(g);
    g.setColor(918055);
    g.fillArc(-84, -51, 409, 409, 90, transitionAngle);
    g.fillArc(-84, -51, 409, 409, 0, transitionAngle);
    g.fillArc(-84, -51, 409, 409, 180, transitionAngle);
    g.fillArc(-84, -51, 409, 409, 270, transitionAngle);
    // Moving 2 degrees per frame, a full transition takes 45 frames, plus one more frame to report
    // completion.
    if (transitionMode == 0) {
      if (transitionAngle < 90) {
        transitionAngle += 2;
      } else {
        transitionDone = true;
      }
    } else if (transitionMode == 1) {
      if (transitionAngle > 0) {
        transitionAngle -= 2;
      } else {
        transitionDone = true;
      }
    }
    return transitionDone;
  }

  private void drawInterface(Graphics g) {
    if (mainButtons != null) {
      resetClip(g);
      // Menu modes: 0 plain row, 1 games column, 2 food column, 3 items column, 4 action row.
      // drawSubmenu types map food to 0, items to 1 and games to 2.
      switch (clock.menuMode) {
        case 0:
          drawButtonRow(g, 0);
          return;
        case 1: {
          int[] position = drawSubmenu(g, 2);
          drawButtonRow(g, 0);
          if (menuLayer == 0 && gameButtons != null) {
            int width = gameButtons[0].getWidth();
            int height = gameButtons[0].getHeight();
            int visible;
            if (gameButtons.length > 3) {
              visible = 3;
            } else {
              visible = gameButtons.length;
            }
            // Up and down arrows appear only when the selected entry is not the first or last.
            // They bob between 0 and 3 pixels, away from the column.
            if (gameCursor + gameScroll > 0) {
              drawFrame(g, scrollArrowImage, 2, position[0] + (width - frameWidth(scrollArrowImage)) / 2,
                  position[1] - imageHeight(scrollArrowImage) - scrollArrowBob);
            }
            if (gameCursor + gameScroll < gameButtons.length - 1) {
              drawFrame(g, scrollArrowImage, 1, position[0] + (width - frameWidth(scrollArrowImage)) / 2,
                  position[1] + visible * height + scrollArrowBob);
            }
            if (scrollArrowDown) {
              if (scrollArrowBob < 3) {
                scrollArrowBob++;
                return;
              }
              scrollArrowDown = false;
              return;
            }
            if (scrollArrowBob > 0) {
              scrollArrowBob--;
              return;
            }
            scrollArrowDown = true;
            return;
          }
          break;
        }
        case 2: {
          int[] position = drawSubmenu(g, 0);
          drawButtonRow(g, 0);
          if (menuLayer == 0 && foodButtons != null) {
            int width = foodButtons[0].getWidth();
            int height = foodButtons[0].getHeight();
            int visible;
            if (foodButtons.length > 3) {
              visible = 3;
            } else {
              visible = foodButtons.length;
            }
            if (foodCursor + foodScroll > 0) {
              drawFrame(g, scrollArrowImage, 2, position[0] + (width - frameWidth(scrollArrowImage)) / 2,
                  position[1] - imageHeight(scrollArrowImage) - scrollArrowBob);
            }
            if (foodCursor + foodScroll < foodButtons.length - 1) {
              drawFrame(g, scrollArrowImage, 1, position[0] + (width - frameWidth(scrollArrowImage)) / 2,
                  position[1] + visible * height + scrollArrowBob);
            }
            if (scrollArrowDown) {
              if (scrollArrowBob < 3) {
                scrollArrowBob++;
                return;
              }
              scrollArrowDown = false;
              return;
            }
            if (scrollArrowBob > 0) {
              scrollArrowBob--;
              return;
            }
            scrollArrowDown = true;
            return;
          }
          break;
        }
        case 3: {
          int[] position = drawSubmenu(g, 1);
          drawButtonRow(g, 0);
          if (menuLayer == 0 && itemButtons != null) {
            int width = itemButtons[0].getWidth();
            int height = itemButtons[0].getHeight();
            int visible;
            if (itemButtons.length > 3) {
              visible = 3;
            } else {
              visible = itemButtons.length;
            }
            if (itemCursor + itemScroll > 0) {
              drawFrame(g, scrollArrowImage, 2, position[0] + (width - frameWidth(scrollArrowImage)) / 2,
                  position[1] - imageHeight(scrollArrowImage) - scrollArrowBob);
            }
            if (itemCursor + itemScroll < itemButtons.length - 1) {
              drawFrame(g, scrollArrowImage, 1, position[0] + (width - frameWidth(scrollArrowImage)) / 2,
                  position[1] + visible * height + scrollArrowBob);
            }
            if (scrollArrowDown) {
              if (scrollArrowBob < 3) {
                scrollArrowBob++;
                return;
              }
              scrollArrowDown = false;
              return;
            }
            if (scrollArrowBob > 0) {
              scrollArrowBob--;
              return;
            }
            scrollArrowDown = true;
          }
          break;
        }
        case 4:
          drawButtonRow(g, 1);
          return;
        default:
          break;
      }
    }
  }

  private void drawButtonRow(Graphics g, int type) {
    Image[] images = null;
    int selected = 0;
    if (type == 0) {
      images = mainButtons;
      selected = mainIndex;
    } else if (type == 1) {
      images = actionButtons;
      selected = actionIndex;
    }
    if (images != null) {
      int count = images.length;
      int width = images[0].getWidth();
      int height = images[0].getHeight();
      // Buttons are spaced by half their width and the row is centred. For example, four 40-pixel
      // buttons give gaps of 20, a row of 220 and a first x of 10.
      int gap = width / 2;
      int x = (240 - (width * count + gap * (count - 1))) / 2;
      // The row sits its own height plus two thirds of it above the bottom edge.
      int y = add(307 - height - height * 2 / 3, 0);
      for (int idx = 0; idx < count; idx++) {
        resetClip(g);
        // The selector is centred on the chosen button by splitting the size difference evenly on
        // both sides.
        if (idx == selected && selectorImage != null) {
          g.drawImage(selectorImage, x - (selectorImage.getWidth() - width) / 2,
              y - (selectorImage.getHeight() - height) / 2, 0);
        }
        g.drawImage(images[idx], x, y, 0);
        x += width + gap;
      }
    }
  }

  // draws the column above a main button; returns the top-left corner of its first entry
  private int[] drawSubmenu(Graphics g, int type) {
    // The column sits over main button 0, 1 or 2 for food, items or games, and its entries stack
    // upward from just above the selector. Entry idx is drawn at baseY minus (visible - idx) entry
    // heights, so entry 0 is the highest.
    resetClip(g);
    Image[] images = null;
    int cursor = 0;
    int scroll = 0;
    int mainWidth = 0;
    int mainHeight = 0;
    int gap = 0;
    int rowWidth = 0;
    int[] position = new int[2];
    if (mainButtons != null) {
      int count = mainButtons.length;
      mainWidth = mainButtons[0].getWidth();
      mainHeight = mainButtons[0].getHeight();
      gap = mainWidth / 2;
      rowWidth = mainWidth * count + gap * (count - 1);
    }
    int columnX = (240 - rowWidth) / 2;
    if (type == 0) {
      images = foodButtons;
      cursor = foodCursor;
      scroll = foodScroll;
    } else if (type == 1) {
      images = itemButtons;
      cursor = itemCursor;
      scroll = itemScroll;
      columnX += mainWidth + gap;
    } else if (type == 2) {
      images = gameButtons;
      cursor = gameCursor;
      scroll = gameScroll;
      columnX += (mainWidth + gap) * 2;
    }
    if (images != null) {
      int count = images.length;
      int width = images[0].getWidth();
      int height = images[0].getHeight();
      // Entries wider than a main button are centred over it by moving left by half the
      // difference.
      int x = columnX - (width - mainWidth) / 2;
      int baseY = add(307 - mainHeight - mainHeight * 2 / 3, 0);
      if (selectorImage != null) {
        baseY -= (selectorImage.getHeight() - mainHeight) / 2;
      }
      int visible;
      if (count > 3) {
        visible = 3;
      } else {
        visible = count;
      }
      for (int idx = 0; idx < visible; idx++) {
        switch (menuLayer) {
          case 0:
            if (idx == cursor) {
              g.setColor(15213426);
            } else {
              g.setColor(14672);
            }
            // In menu mode 0 nothing is drawn, but the first entry's position is still recorded.
            if (clock.menuMode != 0) {
              g.fillRect(x, baseY - (visible - idx) * height, width, height);
              g.drawImage(images[scroll + idx], x, baseY - (visible - idx) * height, 0);
              if (idx == cursor) {
                g.drawImage(subSelectorImage, x + (width - subSelectorImage.getWidth()) / 2,
                    baseY - (visible - idx) * height + (height - subSelectorImage.getHeight()) / 2 + 1, 0);
              }
            }
            if (idx == 0) {
              position[0] = x;
              position[1] = baseY - (visible - idx) * height;
            }
            break;
          default:
            break;
        }
      }
    }
    return position;
  }

  private void handleGameMenuInput() {
    // The entry count depends on the active row or column, so the cursor limits below always match
    // what drawInterface shows.
    int count = 0;
    switch (clock.menuMode) {
      case 0:
        count = mainButtons.length;
        break;
      case 1:
        count = gameButtons.length;
        break;
      case 2:
        count = foodButtons.length;
        break;
      case 3:
        count = itemButtons.length;
        break;
      case 4:
        count = actionButtons.length;
        break;
      default:
        break;
    }
    if (menuLayer == 0) {
      int visible;
      if (count > 3) {
        visible = 3;
      } else {
        visible = count;
      }
      // Flags 8 and 4 cycle through the main or action buttons with wrap-around. The columns only
      // use flags 1 and 2.
      if (InputState.isPressed(8)) {
        switch (clock.menuMode) {
          case 0:
            if (mainIndex < count - 1) {
              mainIndex++;
              return;
            }
            mainIndex = 0;
            return;
          case 4:
            if (actionIndex < count - 1) {
              actionIndex++;
              return;
            }
            actionIndex = 0;
            break;
          default:
            break;
        }
        return;
      }
      if (InputState.isPressed(4)) {
        switch (clock.menuMode) {
          case 0:
            if (mainIndex > 0) {
              mainIndex--;
              return;
            }
            mainIndex = count - 1;
            return;
          case 4:
            if (actionIndex > 0) {
              actionIndex--;
              return;
            }
            actionIndex = count - 1;
            break;
          default:
            break;
        }
        return;
      }
      // Moving up first moves the cursor inside the window and scrolls only from the top row. The
      // mirror rule applies when moving down.
      if (InputState.isPressed(1)) {
        switch (clock.menuMode) {
          case 1:
            if (gameCursor > 0) {
              gameCursor--;
              return;
            }
            if (gameScroll > 0) {
              gameScroll--;
            }
            break;
          case 2:
            if (foodCursor > 0) {
              foodCursor--;
              return;
            }
            if (foodScroll > 0) {
              foodScroll--;
              return;
            }
            break;
          case 3:
            if (itemCursor > 0) {
              itemCursor--;
              return;
            }
            if (itemScroll > 0) {
              itemScroll--;
              return;
            }
            break;
          default:
            break;
        }
        return;
      }
      if (InputState.isPressed(2)) {
        switch (clock.menuMode) {
          case 1:
            // For example, food has four entries with three visible: cursor 2 and scroll 0, moving
            // down, gives scroll 1 and selects entry 3, the back button.
            if (gameCursor < visible - 1) {
              gameCursor++;
              return;
            }
            if (gameCursor + gameScroll < count - 1) {
              gameScroll++;
            }
            break;
          case 2:
            if (foodCursor < visible - 1) {
              foodCursor++;
              return;
            }
            if (foodCursor + foodScroll < count - 1) {
              foodScroll++;
              return;
            }
            break;
          case 3:
            if (itemCursor < visible - 1) {
              itemCursor++;
              return;
            }
            if (itemCursor + itemScroll < count - 1) {
              itemScroll++;
              return;
            }
            break;
          default:
            break;
        }
        return;
      }
      if (InputState.isPressed(1048576)) {
        // Selection is ignored in the same pet state that pauses level updates, and while a
        // tutorial step is active.
        if (pet.mode == 0 && pet.action == 4) {
          return;
        }
        if (clock.tutorialActive) {
          return;
        }
        switch (clock.menuMode) {
          case 0:
            switch (mainIndex) {
              case 0:
                // The first three main buttons open a column only while the pet is awake;
                // otherwise a message is shown. The fourth acts only on a sleeping pet.
                if (!pet.sleeping) {
                  clock.menuMode = 2;
                } else {
                  showMessage(texts[131]);
                }
                menuLayer = 0;
                break;
              case 1:
                if (!pet.sleeping) {
                  clock.menuMode = 3;
                } else {
                  showMessage(texts[131]);
                }
                menuLayer = 0;
                break;
              case 2:
                if (!pet.sleeping) {
                  clock.menuMode = 1;
                } else {
                  showMessage(texts[131]);
                }
                menuLayer = 0;
                break;
              case 3:
                if (pet.sleeping) {
                  pet.doAction((byte) 1, 0);
                  break;
                }
                showMessage(texts[130]);
                break;
              default:
                break;
            }
            break;
          case 1:
            // the last entry of each column is the back button
            if (gameCursor + gameScroll != gameButtons.length - 1) {
              pet.doAction((byte) (gameCursor + gameScroll), 1);
            }
            clock.menuMode = 0;
            break;
          case 2:
            if (foodCursor + foodScroll != foodButtons.length - 1) {
              pet.doAction((byte) (foodCursor + foodScroll), 2);
            }
            clock.menuMode = 0;
            break;
          case 3:
            if (itemCursor + itemScroll != itemButtons.length - 1) {
              // Item entry 3 triggers pet action 0 of kind 0 instead of an item action.
              if (itemCursor + itemScroll != 3) {
                pet.doAction((byte) (itemCursor + itemScroll), 3);
              } else {
                pet.doAction((byte) 0, 0);
              }
            }
            clock.menuMode = 0;
            break;
          default:
            break;
        }
        // Every column selection, back included, resets all cursors and scrolls, so a column
        // always reopens at its first entry.
        foodCursor = 0;
        gameCursor = 0;
        itemCursor = 0;
        foodScroll = 0;
        gameScroll = 0;
        itemScroll = 0;
      }
    }
  }

  private void drawRoom(Graphics g) {
    // Both branches for the non-fixed background pick the same fill colour and room backdrop.
    if (!clock.fixedBackground) {
      if (clock.isDay) {
        fillScreen(g, 13824611);
        currentBackdrop = roomBackdrop;
      } else {
        fillScreen(g, 13824611);
        currentBackdrop = roomBackdrop;
      }
    } else {
      fillScreen(g, 13824611);
    }
    if (currentBackdrop != null) {
      currentBackdrop.draw(g, add(0, 0), add(0, 0));
    }
    resetClip(g);
    // Leaves are drawn last so that they cover the backdrop; the pet and interface are drawn after
    // this method.
    drawLeaves(g);
  }

  public static int add(int value, int offset) {
    return value + offset;
  }

  public static void collectGarbage() {
    System.gc();
    Thread.yield();
  }

  public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean showInfo) {
    resetClip(g);
    // Five nested fills give a one-pixel outer edge, a two-pixel band and an inner border, leaving
    // a content area inset by 5 pixels.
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
    if (infoButton != null && showInfo) {
      // The info button image holds two frames side by side. The clip shows one of them, and the
      // pressed frame is chosen by shifting the image left by one frame width.
      int frameW = infoButton.getWidth() / 2;
      int frameH = infoButton.getHeight();
      int buttonY = y + 5 + height - 10 - frameH;
      int buttonX = x + 5;
      g.setClip(buttonX, buttonY, frameW, frameH);
      g.drawImage(infoButton, buttonX - (infoButtonPressed ? frameW : 0), buttonY, 0);
      if (infoButtonPressed) {
        // The timer counts up from 0 to 5 and then down to 0, flipping the pressed flag at each
        // end. Each frame is therefore shown for about six panel draws.
        if (infoButtonTimer > 0) {
          infoButtonTimer--;
          return;
        }
        infoButtonPressed = false;
        return;
      }
      if (infoButtonTimer < 5) {
        infoButtonTimer++;
        return;
      }
      infoButtonPressed = true;
    }
  }

  public final void runLoadTask() {
    // Runs on the loader thread started by drawLoadingBar. Exceptions are printed, and the loaded
    // flag is still set by the caller.
    try {
      switch (loadTask) {
        case 0:
          loadMenuAssets();
          levelData.load();
          return;
        case 1:
          stopMusic();
          // Continuing a saved pet: menu music and assets are released before world state, pet and
          // game assets load, so both sets are never held together.
          unloadMenuAssets();
          releaseMusic();
          loadWorldState();
          createPet();
          pet.load();
          if (!clock.awayApplied) {
            clock.awayApplied = true;
            // every six hours away lowers the stats
            if (clock.hoursAway >= 6) {
              // For example, 14 hours away gives 14 / 6 = 2 steps, so each stat drops by 4. Under
              // six hours nothing changes, and awayApplied stops the penalty from repeating in the
              // session.
              pet.addHunger(-2 * (clock.hoursAway / 6));
              pet.addTiredness(-2 * (clock.hoursAway / 6));
              pet.addCleanness(-2 * (clock.hoursAway / 6));
              pet.addMood(-2 * (clock.hoursAway / 6));
            }
          }
          pet.loadStage(pet.stage);
          pet.restore();
          loadGameAssets();
          createLeaves();
          createGameMusic();
          return;
        case 2:
          // Return to the menu: pet, scores, world and level data are all saved before menu assets
          // load.
          disposeMinigame();
          clock.busy = false;
          pet.save();
          saveHighScores();
          saveWorldState();
          levelData.save();
          loadMenuAssets();
          return;
        case 3:
          switch (minigameType) {
            case 0:
              minigame = new FeedMinigame(pet);
              break;
            case 1:
              minigame = new FlyPandaCanvas(pet);
              break;
            case 2:
              minigame = new QuizMinigame(pet);
              break;
            default:
              break;
          }
          if (minigame != null) {
            // Difficulty argument is 1 for stages 0 and 1 and 2 from stage 2 upward.
            if (pet.stage < 2) {
              minigame.start(1);
              return;
            }
            minigame.start(2);
            return;
          }
          break;
        case 4:
          loadGameAssets();
          pet.loadStage(pet.stage);
          return;
        case 5:
          // Stage upgrade: pet images are swapped, and the music file for track 0 is renamed to
          // the new stage's theme.
          pet.releaseImages();
          pet.loadStage(pet.stage);
          musicFiles[0] = "/res/sound/panda" + pet.stage + ".mid";
          if (musicPlayer != null) {
            musicPlayer.setTrack(0, "panda" + pet.stage + ".mid");
            return;
          }
          break;
        case 6: {
          stopMusic();
          unloadMenuAssets();
          releaseMusic();
          // New pet: a fresh clock and pet are created and saved at once. The ownership record is
          // written so the menu offers to continue next time.
          clock = new GameClock();
          createPet();
          pet.initNew();
          pet.loadStage(pet.stage);
          pet.save();
          loadGameAssets();
          createLeaves();
          hasOwnPet = true;
          SaveStore store = new SaveStore();
          store.open("ownPet");
          store.put("own", "1");
          store.close();
          createGameMusic();
          collectGarbage();
          return;
        }
        case 7:
          return;
        case 8:
          loadMenuAssets();
          break;
        default:
          break;
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  public final void startLoading(byte task) {
    // requestState runs first, so in states that animate it the iris starts at once while the
    // fields below are still being set.
    requestState((byte) 2);
    loadTask = task;
    loaded = false;
    loadPending = true;
    progress = 0;
  }

  private void finishLoading() {
    // Maps each finished task to its next screen. Tasks 1, 6, 4 and 5 also set the pet's idle or
    // sleep pose, and task 4 shows the upgrade message when the pet is ready to grow.
    switch (loadTask) {
      case 0:
        requestState((byte) 15);
        break;
      case 1:
      case 6:
        if (!pet.sleeping) {
          pet.idle();
        } else {
          pet.sleep();
        }
        requestState((byte) 0);
        break;
      case 2:
        requestState((byte) 3);
        if (soundOn && musicPlayer != null) {
          musicPlayer.play(0, -1);
        }
        break;
      case 3:
        requestState((byte) 1);
        break;
      case 4:
        requestState((byte) 0);
        pet.idle();
        if (pet.readyToGrow) {
          clock.needUpgrade = true;
          showMessage(texts[184]);
        }
        break;
      case 5:
        requestState((byte) 0);
        pet.idle();
        break;
      case 7:
        requestState((byte) 6);
        break;
      case 8:
        requestState((byte) 3);
        break;
      default:
        break;
    }
    // Tells paint to run endLoading on this same frame.
    loadFinished = true;
  }

  private void drawLoadingBar(Graphics g) {
    fillScreen(g, 918055);
    g.setColor(3163759);
    g.fillRect(4, 283, 232, 12);
    g.setColor(10420184);
    // Fill width scales with progress. At 50 percent it is 228 * 50 / 100 = 114 pixels.
    g.fillRect(6, 285, 228 * progress / 100, 8);
    // Progress rises one step per frame and waits at 99 until the worker reports loaded, so even a
    // fast load shows about 99 frames of bar.
    if (progress < 99) {
      progress++;
    }
    if (loaded && progress == 99) {
      progress = 100;
    }
    if (loadPending) {
      loadPending = false;
      // loading runs on its own thread so the bar keeps moving
      new Thread(new Runnable() {
        public final void run() {
          runLoadTask();
          loaded = true;
        }
      }).start();
    }
  }

  private void endLoading() {
    if (loadingBackdrop != null) {
      // The image inside the loading animation is dropped before the reference itself, so
      // collectGarbage can reclaim it.
      loadingBackdrop.animation.image = null;
    }
    loadingBackdrop = null;
    loadFinished = false;
    collectGarbage();
  }

  private static int drawText(Graphics g, String text, int x, int y, int indent, int width, int maxLines, Font font,
      byte align, boolean wrap, BitmapFont bitmapFont) {
    // Every call builds a new TextBox with the large line height. The returned line count tells
    // callers how many lines the text wrapped into.
    TextBox textBox = new TextBox(text, width, Layout.largeLineHeight, maxLines, font, wrap, bitmapFont);
    textBox.setStyle(align, indent, -1, 0);
    textBox.draw(g, x, y);
    return textBox.lines.length;
  }

  private void requestState(byte target) {
    // From any state with an iris, a request for loading only starts the closing animation; the
    // matching draw method calls commitState when it ends. Other requests commit at once.
    this.nextState = target;
    switch (state) {
      case 0:
        if (this.nextState == 2) {
          gamePhase = 2;
          startTransition((byte) 0);
          return;
        }
        commitState();
        return;
      case 1:
        if (this.nextState == 2) {
          minigamePhase = 2;
          startTransition((byte) 0);
          return;
        }
        commitState();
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
        commitState();
        return;
      case 3:
        if (this.nextState == 2) {
          menuPhase = 2;
          startTransition((byte) 0);
          return;
        }
        commitState();
        return;
      case 4:
        if (this.nextState == 2) {
          pausePhase = 1;
          startTransition((byte) 0);
          return;
        }
        commitState();
        return;
      case 8:
        if (this.nextState == 2) {
          nameEntryPhase = 1;
          startTransition((byte) 0);
          return;
        }
        commitState();
        return;
      case 13:
        // From the confirm dialog only type 2 goes ahead. State is forced to the menu first, so
        // previousState records the menu instead of the dialog.
        switch (confirmType) {
          case 2:
            state = 3;
            commitState();
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  private void commitState() {
    // previousState is saved here, so a screen entered through requestState can fall back to the
    // one before it.
    previousState = state;
    state = nextState;
    switch (state) {
      case 0:
        menuLayer = 0;
        gamePhase = 1;
        // A pet that is already gone lands on the notice view instead of the room.
        if (pet.gone) {
          gameView = 3;
        } else {
          gameView = 0;
        }
        // A pending achievement overrides the view just chosen, and a pending upgrade message,
        // checked after it, overrides both.
        if (achievementPending) {
          showAchievementMessage();
        }
        playMusic();
        if (clock.needUpgrade) {
          showMessage(texts[184]);
          return;
        }
        break;
      case 1:
        minigamePhase = 1;
        return;
      case 3:
        menuPhase = 1;
        return;
      case 8:
        resetNameEntry();
        nameEntryPhase = 0;
        break;
      case 16:
        menuPhase = 1;
        return;
      default:
        break;
    }
  }

  private void drawMinigame(Graphics g) {
    switch (minigamePhase) {
      case 1:
        // Finishing a minigame starts load task 4. From state 1 that switches to phase 2, so the
        // minigame stays visible under the closing iris.
        minigame.update();
        minigame.draw(g);
        if (minigame.finished) {
          startLoading((byte) 4);
          return;
        }
        break;
      case 2:
        minigame.draw(g);
        if (drawIrisTransition(g, 0, 0)) {
          // The minigame is disposed only after the iris covers the screen, because phase 2 still
          // draws it.
          commitState();
          disposeMinigame();
        }
        break;
      default:
        break;
    }
  }

  private void disposeMinigame() {
    if (minigame != null) {
      minigame.dispose();
      minigame = null;
    }
  }

  // draws one frame of a strip holding four frames side by side
  public static void drawFrame(Graphics g, Image image, int frame, int x, int y) {
    if (image != null) {
      // For example, a 40-pixel strip gives 10-pixel frames, and frame 2 is drawn at x - 20 with
      // the clip at x. Callers use frame 2 for up arrows and frame 1 for down arrows.
      int frameW = image.getWidth() / 4;
      g.setClip(x, y, frameW, image.getHeight());
      g.drawImage(image, x - frame * frameW, y, 0);
    }
  }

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

  private void updateClock() {
    // Time moves only in the plain room view, so menus, messages and the status sheet freeze the
    // clock.
    if (state == 0 && gamePhase == 1 && gameView == 0) {
      // A day is 8001 ticks, from 0 to 8000. On wrap the day counter rises, and countedDays rises
      // too while counting is on.
      if (clock.time < 8000) {
        clock.time++;
      } else {
        clock.time = 0;
        pet.days++;
        if (pet.counting) {
          pet.countedDays++;
        }
      }
      // Ticks 0 to 5000 are day. Entering day clears the pet's night flag and timer; later ticks
      // only clear isDay.
      if (clock.time <= 5000) {
        if (!clock.isDay) {
          clock.isDay = true;
          pet.nightFlag = false;
          pet.nightTimer = 0;
        }
      } else if (clock.isDay) {
        clock.isDay = false;
      }
      // Every 1000 ticks, the wrap to 0 included, the pet gets its hourly update and a new random
      // action from 0 to 2.
      if (clock.time % 1000 == 0) {
        pet.hourlyUpdate();
        pet.randomAction = randomInt(3, 0);
        // A random sleep is tried only when the pet is not in action 2 or 4 of mode 0 and the
        // clock is not busy. For example, a sleepChance of 30 succeeds when the draw from 0 to 99
        // is below 30, so about 30 percent of the time.
        if ((pet.mode != 0 || pet.action != 2) && (pet.mode != 0 || pet.action != 4) && !clock.busy && gameView == 0
            && pet.sleepChance > randomInt(100, 0)) {
          pet.sleep();
        }
      }
    }
  }

  public static int randomInt(int range, int offset) {
    // The remainder has a magnitude below range, so the result lies in offset to offset + range -
    // 1. For example, range 3 gives 0, 1 or 2.
    return Math.abs(random.nextInt() % range) + offset;
  }

  public static int textWidth(String text, BitmapFont bitmapFont, Font font) {
    int width = 0;
    // The bitmap font wins when both are given. With neither, the width is 0.
    if (bitmapFont != null) {
      width = bitmapFont.stringWidth(text.toCharArray());
    } else if (font != null) {
      width = font.stringWidth(text);
    }
    return width;
  }

  private void drawMainMenu(Graphics g) {
    fillScreen(g, 0);
    drawScrollingBackground(g, true, false);
    if (titleImage != null) {
      g.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 0, 0);
    }
    int panelY = titleHeight + 4;
    g.setColor(2106178);
    g.fillRect(0, panelY, 240, menuPanelHeight);
    g.setColor(16777130);
    g.fillRect(0, panelY + 3, 240, menuPanelHeight - 6);
    g.setColor(2106178);
    g.fillRect(0, panelY + 4, 240, menuPanelHeight - 8);
    g.setColor(16777130);
    g.fillRect(0, panelY + 6, 240, menuPanelHeight - 12);
    drawEdgeSprites(g, 240 - edgeOffsetX, panelY + 6 + menuPanelHeight - 12 - edgeOffsetY, 0,
        panelY + 6 + menuPanelHeight - 12 - edgeOffsetY);
    // Rows are one font height tall with two thirds of a height between them, and the block is
    // centred in the panel. For example, 6 rows of 12 pixels take 72 + 5 * 8 = 112 pixels.
    int rowY = panelY + (menuPanelHeight - visibleMenuRows * Layout.largeFontHeight
        - (visibleMenuRows - 1) * Layout.largeFontHeight * 2 / 3) / 2;
    TextBox[] rows = new TextBox[visibleMenuRows];
    // hidden entries: continue without a pet, entry 3, and more games when disabled
    int skipped = 0;
    for (int idx = 0; idx < menuScroll; idx++) {
      if (!hasOwnPet && idx + skipped == 1) {
        skipped++;
      }
      if (idx + skipped == 3) {
        skipped++;
      }
      if (!moreGamesEnabled && idx + skipped == 5) {
        skipped++;
      }
    }
    for (int idx = 0; idx < visibleMenuRows; idx++) {
      int item = menuScroll + idx;
      if (!hasOwnPet && item + skipped == 1) {
        skipped++;
      }
      if (item + skipped == 3) {
        skipped++;
      }
      if (!moreGamesEnabled && item + skipped == 5) {
        skipped++;
      }
      BitmapFont font;
      if (idx == menuCursor) {
        font = selectedFont;
      } else {
        font = largeFont;
      }
      int labelWidth;
      // Entry 6 is the sound toggle, and its label gets the current on or off word appended.
      if (item + skipped != 6) {
        labelWidth = textWidth(lookupTexts(TextKeys.mainMenu)[item + skipped], font, Layout.font);
        rows[idx] = new TextBox(lookupTexts(TextKeys.mainMenu)[item + skipped], 240, Layout.largeLineHeight, 10,
            Layout.font, true, font);
      } else {
        labelWidth = textWidth(lookupTexts(TextKeys.mainMenu)[item + skipped] + ": " + (soundOn ? texts[12] : texts[13]),
            font, Layout.font);
        rows[idx] = new TextBox(lookupTexts(TextKeys.mainMenu)[item + skipped] + ": "
            + (soundOn ? texts[12] : texts[13]), 240, Layout.largeLineHeight, 10, Layout.font, true, font);
      }
      if (idx == menuCursor) {
        int cursorY = rowY - Layout.largeFontHeight / 3 + 2;
        // The highlight is a third wider than the label but no wider than the screen minus two
        // marker widths, leaving room for the marker on its left.
        int cursorWidth = labelWidth * 4 / 3;
        int cursorHeight = Layout.largeFontHeight * 5 / 3;
        if (menuMarkerImage != null && cursorWidth > 240 - menuMarkerImage.getWidth() * 2) {
          cursorWidth = 240 - menuMarkerImage.getWidth() * 2;
        }
        drawCursorBox(g, (240 - cursorWidth) / 2, cursorY, cursorWidth, cursorHeight);
        if (menuMarkerImage != null) {
          int markerX = (240 - cursorWidth) / 2 - menuMarkerImage.getWidth();
          g.drawImage(menuMarkerImage, markerX, cursorY, 0);
        }
      }
      rows[idx].setStyle((byte) 3, 0, 16777215, 0);
      rows[idx].draw(g, 0, rowY);
      rowY += Layout.largeFontHeight + Layout.largeFontHeight * 2 / 3;
    }
    int arrowWidth = frameWidth(scrollArrowImage);
    int arrowHeight = imageHeight(scrollArrowImage);
    // The up arrow sits under the title and the down arrow under the last row, each moved outward
    // by the shared bob of 0 to 4 pixels.
    drawFrame(g, scrollArrowImage, 2, (240 - arrowWidth) / 2, titleHeight + arrowHeight + 4 - menuArrowBob);
    drawFrame(g, arrowImage, 1, (240 - arrowWidth) / 2, rowY + menuArrowBob);
    if (arrowBobDown) {
      if (menuArrowBob < 4) {
        menuArrowBob++;
      } else {
        arrowBobDown = false;
      }
    } else if (menuArrowBob > 0) {
      menuArrowBob--;
    } else {
      arrowBobDown = true;
    }
    // Only the left soft-key icon is shown on the main menu.
    drawSoftKeys(g, buttonImage, 0, -1, 307 - buttonHeight(buttonImage));
  }

  private void loadMenuAssets() {
    try {
      coverImage = Image.createImage("/res/cover.png");
      menuBackImage = Image.createImage("/res/menuBack.png");
      tileWidth = menuBackImage.getWidth();
      tileHeight = menuBackImage.getHeight();
      // The grid is built only once; later menu loads keep the drifted positions.
      if (tileX == null) {
        // The grid covers the screen plus three extra tiles each way and starts two tiles above
        // and to the left. For example, 32-pixel tiles give 10 columns by 12 rows starting at -64.
        int cols = 240 / tileWidth + 3;
        int rows = 307 / tileHeight + 3;
        tileX = new int[rows][cols];
        tileY = new int[rows][cols];
        for (int row = 0; row < rows; row++) {
          for (int col = 0; col < cols; col++) {
            tileX[row][col] = (col - 2) * tileWidth;
            tileY[row][col] = (row - 2) * tileHeight;
          }
        }
      }
      titleImage = Image.createImage("/res/gameTitle.png");
      titleHeight = titleImage.getHeight();
      titleImage.getWidth();
      achievedIcon = Image.createImage("/res/achi.png");
      SaveStore store = new SaveStore();
      store.open("ownPet");
      // Ownership comes from the ownPet record: any non-zero own value means a saved pet can be
      // continued.
      if (SaveStore.getInt("own", 0) == 0) {
        hasOwnPet = false;
      } else {
        hasOwnPet = true;
      }
      store.close();
      createMenuMusic();
      selectedFont = largeFont;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Menu position resets on every load, even when an asset failed to load.
    menuCursor = 0;
    menuSelection = 0;
    menuScroll = 0;
    collectGarbage();
  }

  private void unloadMenuAssets() {
    coverImage = null;
    menuBackImage = null;
    titleImage = null;
    menuMarkerImage = null;
    if (welcomeBackdrop != null) {
      welcomeBackdrop.animation.image = null;
    }
    welcomeBackdrop = null;
    achievedIcon = null;
    selectedFont = null;
    // Ownership is written back before the game starts, so a crash in game still leaves the menu
    // choice correct.
    try {
      SaveStore store = new SaveStore();
      store.open("ownPet");
      store.put("own", "" + (hasOwnPet ? 1 : 0));
      store.close();
    } catch (Exception e) {
    }
    collectGarbage();
  }

  private void handleMainMenuInput() {
    // Visible count: all menu texts minus entry 3, which is always hidden, minus continue without
    // a pet and minus more games when disabled.
    int itemCount = lookupTexts(TextKeys.mainMenu).length;
    if (!hasOwnPet) {
      itemCount--;
    }
    if (!moreGamesEnabled) {
      itemCount--;
    }
    itemCount--;
    if (!InputState.isPressed(4) && !InputState.isPressed(1)) {
      if (!InputState.isPressed(8) && !InputState.isPressed(2)) {
        // Either accept flag acts on menuSelection, the absolute entry index. The visible row is
        // tracked apart, in menuCursor.
        if (InputState.isPressed(1048576) || InputState.isPressed(65536)) {
          switch (menuSelection) {
            case 0:
              // With a saved pet, starting anew first asks for confirmation; without one it goes
              // straight to name entry.
              if (hasOwnPet) {
                openConfirm((byte) 2);
                return;
              }
              newPetMode = 1;
              requestState((byte) 8);
              return;
            case 1:
              startLoading((byte) 1);
              return;
            case 2:
              openAchievements();
              requestState((byte) 18);
              return;
            case 3:
              startLoading((byte) 7);
              return;
            case 4:
              requestState((byte) 14);
              highScoreScroll = 0;
              return;
            case 5: {
              // The platform request runs on its own thread and the frame loop stops. exitPending
              // then ends the application on the next showNotify.
              Thread thread = new Thread() {
                public final void run() {
                  if (GameCanvas.moreGamesUrl != null) {
                    try {
                      Panda.instance.platformRequest(GameCanvas.moreGamesUrl);
                      return;
                    } catch (ConnectionNotFoundException e) {
                      e.printStackTrace();
                      return;
                    }
                  }
                }
              };
              running = false;
              exitPending = true;
              thread.start();
              return;
            }
            case 6:
              soundOn = !soundOn;
              if (soundOn) {
                if (musicPlayer != null) {
                  musicPlayer.play(0, -1);
                  return;
                }
                break;
              }
              stopMusic();
              return;
            case 7:
              requestState((byte) 10);
              if (helpText != null && helpText.pager != null) {
                helpText.scrollLine = 0;
                helpText.pager.offset = 0;
                return;
              }
              break;
            case 8:
              requestState((byte) 11);
              if (aboutText != null && aboutText.pager != null) {
                aboutText.scrollLine = 0;
                aboutText.pager.offset = 0;
                return;
              }
              break;
            case 9:
              openConfirm((byte) 0);
              break;
            default:
              break;
          }
        }
      } else {
        // Moving down first moves the cursor inside the window, then scrolls, and past the last
        // entry wraps to the top.
        if (menuCursor < visibleMenuRows - 1) {
          menuCursor++;
        } else if (menuCursor + menuScroll < itemCount - 1) {
          menuScroll++;
        } else {
          menuCursor = 0;
          menuScroll = 0;
        }
        // The absolute index steps on its own and then skips hidden entries in the order 1, 3, 5.
        // For example, with no pet, moving down from 0 lands on 2.
        if (menuSelection < lookupTexts(TextKeys.mainMenu).length - 1) {
          menuSelection++;
        } else {
          menuSelection = 0;
        }
        if (!hasOwnPet && menuSelection == 1) {
          menuSelection++;
        }
        if (menuSelection == 3) {
          menuSelection++;
        }
        if (!moreGamesEnabled && menuSelection == 5) {
          menuSelection++;
          return;
        }
      }
    } else {
      // Moving up from the very top wraps to the last visible row, with the scroll set so that row
      // is the last entry.
      if (menuCursor > 0) {
        menuCursor--;
      } else if (menuScroll > 0) {
        menuScroll--;
      } else {
        menuCursor = visibleMenuRows - 1;
        menuScroll = itemCount - menuCursor - 1;
      }
      if (menuSelection > 0) {
        menuSelection--;
      } else {
        menuSelection = lookupTexts(TextKeys.mainMenu).length - 1;
      }
      // Going up, hidden entries are skipped in the reverse order 5, 3, 1, so each skip can reveal
      // the next lower hidden index.
      if (!moreGamesEnabled && menuSelection == 5) {
        menuSelection--;
      }
      if (menuSelection == 3) {
        menuSelection--;
      }
      if (!hasOwnPet && menuSelection == 1) {
        menuSelection--;
        return;
      }
    }
  }

  private void loadGameAssets() {
    try {
      // The back button is loaded once and shared as the last entry of the game, item and food
      // columns.
      backButton = Image.createImage("/res/bb.png");
      mainButtons = new Image[4];
      for (int idx = 0; idx < mainButtons.length; idx++) {
        mainButtons[idx] = Image.createImage("/res/b" + idx + ".png");
      }
      gameButtons = new Image[4];
      for (int idx = 0; idx < gameButtons.length - 1; idx++) {
        gameButtons[idx] = Image.createImage("/res/gb" + idx + ".png");
      }
      gameButtons[gameButtons.length - 1] = backButton;
      itemButtons = new Image[5];
      for (int idx = 0; idx < itemButtons.length - 1; idx++) {
        itemButtons[idx] = Image.createImage("/res/ib" + idx + ".png");
      }
      itemButtons[itemButtons.length - 1] = backButton;
      foodButtons = new Image[4];
      for (int idx = 0; idx < foodButtons.length - 1; idx++) {
        foodButtons[idx] = Image.createImage("/res/fb" + idx + ".png");
      }
      foodButtons[foodButtons.length - 1] = backButton;
      roomBackdrop = new Backdrop("/res/bg0.dat", "/res/bg0.png");
      selectorImage = Image.createImage("/res/ifSelector.png");
      leafImages = new Image[7];
      for (int idx = 0; idx < 7; idx++) {
        leafImages[idx] = Image.createImage("/res/l" + idx + ".png");
      }
      headImage = Image.createImage("/res/head.png");
      pandaButton = Image.createImage("/res/pandaB.png");
      subSelectorImage = Image.createImage("/res/ifSubselector.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Cursors reset even when loading failed, so stale indexes cannot point past shorter arrays.
    foodCursor = 0;
    gameCursor = 0;
    itemCursor = 0;
    foodScroll = 0;
    gameScroll = 0;
    itemScroll = 0;
    mainIndex = 0;
    actionIndex = 0;
  }

  private void unloadGameAssets() {
    // Array slots are cleared before the array itself, and backdrop images are dropped before
    // their holders, so all of it can be reclaimed by the collectGarbage call at the end.
    backButton = null;
    if (mainButtons != null) {
      for (int idx = 0; idx < mainButtons.length; idx++) {
        mainButtons[idx] = null;
      }
    }
    mainButtons = null;
    if (gameButtons != null) {
      for (int idx = 0; idx < gameButtons.length; idx++) {
        gameButtons[idx] = null;
      }
    }
    gameButtons = null;
    if (itemButtons != null) {
      for (int idx = 0; idx < itemButtons.length; idx++) {
        itemButtons[idx] = null;
      }
    }
    itemButtons = null;
    if (foodButtons != null) {
      for (int idx = 0; idx < foodButtons.length; idx++) {
        foodButtons[idx] = null;
      }
    }
    foodButtons = null;
    roomBackdrop = null;
    selectorImage = null;
    // Pet images are released here too, because the pet object stays alive while its graphics go.
    pet.releaseImages();
    if (extraIcons != null) {
      for (int idx = 0; idx < extraIcons.length; idx++) {
        extraIcons[idx] = null;
      }
    }
    extraIcons = null;
    if (leafImages != null) {
      for (int idx = 0; idx < leafImages.length; idx++) {
        leafImages[idx] = null;
      }
    }
    leafImages = null;
    if (spareImages != null) {
      for (int idx = 0; idx < spareImages.length; idx++) {
        spareImages[idx] = null;
      }
    }
    spareImages = null;
    headImage = null;
    statusImage = null;
    if (statusIcons != null) {
      for (int idx = 0; idx < statusIcons.length; idx++) {
        statusIcons[idx] = null;
      }
    }
    statusIcons = null;
    if (effectBackdrop != null) {
      effectBackdrop.animation.image = null;
    }
    effectBackdrop = null;
    subSelectorImage = null;
    if (petBackdrop != null) {
      petBackdrop.animation.image = null;
    }
    petBackdrop = null;
    if (extraBackdrop != null) {
      extraBackdrop.animation.image = null;
    }
    extraBackdrop = null;
    collectGarbage();
  }

  private void createPet() {
    pet = new Pet(this);
  }

  private void drawNameEntry(Graphics g) {
    drawScrollingBackground(g, true, true);
    TextBox promptBox = new TextBox(texts[87], 240, Layout.largeLineHeight, 1, Layout.font, true, largeFont);
    promptBox.setStyle((byte) 3, 0, 16777215, 0);
    promptBox.draw(g, 0, 24 + Layout.largeLineHeight);
    int offsetX = 0;
    // Every slot is as wide as W in the small font, with 7 pixels between slots. For example,
    // 10-pixel slots give 5 * 10 + 4 * 7 = 78 pixels, starting at x 81.
    int charWidth = textWidth("W", smallFont, Layout.font);
    int arrowWidth = frameWidth(arrowImage);
    int arrowHeight = imageHeight(arrowImage);
    int startX = (240 - nameBuffer.length() * charWidth - (nameBuffer.length() - 1) * 7) / 2;
    int startY = 24 + (230 - (Layout.largeLineHeight + arrowHeight * 2)) / 2;
    for (int idx = 0; idx < nameBuffer.length(); idx++) {
      drawText(g, String.valueOf(nameBuffer.charAt(idx)), startX + offsetX, startY + arrowHeight, 0, charWidth, 1,
          Layout.font, (byte) 0, true, smallFont);
      // The selected slot gets an up arrow above it and a down arrow below it, matching the keys
      // that change its character.
      if (idx == nameCursor) {
        drawFrame(g, arrowImage, 2, startX + offsetX - (arrowWidth - charWidth) / 2 - 2, startY);
        drawFrame(g, arrowImage, 1, startX + offsetX - (arrowWidth - charWidth) / 2 - 2,
            startY + arrowHeight + Layout.smallLineHeight - 2);
      }
      offsetX += charWidth + 7;
    }
    resetClip(g);
    drawUnderline(g, startX, startY + arrowHeight * 2 + Layout.smallLineHeight,
        nameBuffer.length() * charWidth + (nameBuffer.length() - 1) * 7);
    // The left soft key appears only when the name can be accepted, which is when it is not five
    // spaces.
    if (!nameBuffer.toString().equals(blankName)) {
      drawSoftKeys(g, buttonImage, 0, 240 - halfWidth(buttonImage), 307 - buttonHeight(buttonImage) - 1);
      return;
    }
    drawSoftKeys(g, buttonImage, -1, 240 - halfWidth(buttonImage), 307 - buttonHeight(buttonImage) - 1);
  }

  private void handleNameEntryInput() {
    // Flags 2 and 1 cycle the character of the current slot through the 37-character alphabet and
    // write it into the buffer at once.
    if (InputState.isPressed(2)) {
      if (charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1) {
        charIndex++;
      } else {
        charIndex = 0;
      }
      nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(charIndex));
    } else if (InputState.isPressed(1)) {
      if (charIndex > 0) {
        charIndex--;
      } else {
        charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1;
      }
      nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(charIndex));
    }
    // Moving to another slot wraps at both ends and looks up that slot's character, so the next up
    // or down step continues from it.
    if (InputState.isPressed(8)) {
      if (nameCursor < nameBuffer.length() - 1) {
        nameCursor++;
      } else {
        nameCursor = 0;
      }
      currentChar = nameBuffer.charAt(nameCursor);
      for (int idx = 0; idx < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length(); idx++) {
        if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(idx)) {
          charIndex = idx;
          break;
        }
      }
    } else if (InputState.isPressed(4)) {
      if (nameCursor > 0) {
        nameCursor--;
      } else {
        nameCursor = nameBuffer.length() - 1;
      }
      currentChar = nameBuffer.charAt(nameCursor);
      for (int idx = 0; idx < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length(); idx++) {
        if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(idx)) {
          charIndex = idx;
          break;
        }
      }
    }
    if (!InputState.isPressed(1048576) && !InputState.isPressed(65536)) {
      if (InputState.isPressed(131072)) {
        requestState((byte) 3);
      }
    } else if (!nameBuffer.toString().equals(blankName)) {
      hasOwnPet = false;
      petName = nameBuffer.toString();
      startLoading((byte) 6);
      return;
    }
  }

  private void resetNameEntry() {
    nameBuffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1)
        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".substring(0, 1));
    nameCursor = 0;
    charIndex = 0;
  }

  // left and right soft key icons; a negative position hides that side
  private static void drawSoftKeys(Graphics g, Image image, int left, int right, int y) {
    // The two arguments only switch each side on or off by sign. The icons are always drawn at the
    // left edge and at the right edge, from the two halves of the image.
    int showLeft = 1;
    int showRight = 1;
    if (left < 0) {
      showLeft = 0;
    }
    if (right < 0) {
      showRight = 0;
    }
    int rightX = 240 - halfWidth(image);
    if (image != null) {
      int halfW = image.getWidth() / 2;
      int height = image.getHeight();
      if (showLeft != 0) {
        g.setClip(0, y, halfW, height);
        g.drawImage(image, 0, y, 0);
      }
      if (showRight != 0) {
        g.setClip(rightX, y, halfW, height);
        // The right half of the image is shown by shifting the image left by half its width inside
        // a clip at the right edge.
        g.drawImage(image, rightX - halfW, y, 0);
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
      // Adds a 2-pixel margin so icons placed with this height sit just above the bottom edge.
      return image.getHeight() + 2;
    }
    return 0;
  }

  public final void saveWorldState() {
    SaveStore store = new SaveStore();
    try {
      store.open("world");
      // Values are stored as strings, and booleans as 1 or 0, matching the integer reads in
      // loadWorldState.
      store.put("worldTime", "" + clock.time);
      store.put("isDay", "" + (clock.isDay ? 1 : 0));
      store.put("tutorialIndex", "" + clock.tutorialIndex);
      store.put("isNeedUpgrade", "" + (clock.needUpgrade ? 1 : 0));
      store.close();
      // With no pet, the ownership flag is reset here as well, so the menu will not offer to
      // continue.
      if (!hasOwnPet) {
        SaveStore ownStore = new SaveStore();
        ownStore.open("ownPet");
        ownStore.put("own", "0");
        ownStore.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    collectGarbage();
  }

  public static int textBlockHeight(TextBox textBox, int lineHeight) {
    if (textBox != null) {
      return textBox.lines.length * lineHeight;
    }
    return 0;
  }

  private void loadWorldState() {
    SaveStore store = new SaveStore();
    try {
      store.open("world");
      // A missing key falls back to 0, so a first run starts at time 0, at night, at tutorial step
      // 0 and with no upgrade pending.
      clock.time = SaveStore.getInt("worldTime", 0);
      int isDay = SaveStore.getInt("isDay", 0);
      clock.isDay = isDay == 1;
      clock.tutorialIndex = SaveStore.getInt("tutorialIndex", 0);
      int needUpgrade = SaveStore.getInt("isNeedUpgrade", 0);
      clock.needUpgrade = needUpgrade == 1;
      store.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    collectGarbage();
  }

  private void drawPauseMenu(Graphics g) {
    drawBorderFrame(g, maskRenderer, frameCorner);
    drawPanel(g, 40, 77, 160, 153, false);
    int count = lookupTexts(TextKeys.pauseMenu).length;
    // Rows are spaced two font heights apart and centred in the 141-pixel content area. For
    // example, 5 rows of 12 pixels span 9 * 12 = 108, so the first row is at 83 + 16 = 99.
    int rowY = 83 + (141 - (count + count - 1) * Layout.smallFontHeight) / 2;
    for (int idx = 0; idx < count; idx++) {
      TextBox itemBox;
      int itemWidth;
      if (idx != 1) {
        itemBox = new TextBox(lookupTexts(TextKeys.pauseMenu)[idx], 148, Layout.smallFontHeight, 1, Layout.font, true,
            smallFont);
        itemWidth = textWidth(lookupTexts(TextKeys.pauseMenu)[idx], smallFont, Layout.font);
      } else {
        itemBox = new TextBox(lookupTexts(TextKeys.pauseMenu)[idx] + ": " + (soundOn ? texts[12] : texts[13]), 148,
            Layout.smallFontHeight, 1, Layout.font, true, smallFont);
        itemWidth = textWidth(lookupTexts(TextKeys.pauseMenu)[idx] + ": " + (soundOn ? texts[12] : texts[13]),
            smallFont, Layout.font);
      }
      itemBox.setStyle((byte) 3, 0, 16777215, 0);
      int boxWidth;
      // The highlight is one and a half label widths wide, but at least 35 pixels.
      if ((boxWidth = itemWidth * 3 / 2) < 35) {
        boxWidth = 35;
      }
      if (idx == pauseSelection) {
        drawCursorBox(g, (240 - boxWidth) / 2, rowY - (Layout.smallFontHeight * 2 - Layout.smallFontHeight) / 2,
            boxWidth, Layout.smallFontHeight * 2);
      }
      itemBox.draw(g, 46, rowY);
      rowY += Layout.smallFontHeight * 2;
    }
    // Phase 1 means quitting to the menu: the iris plays over the pause menu and then commits the
    // loading state.
    if (pausePhase == 1 && drawIrisTransition(g, 0, 0)) {
      commitState();
    }
    if (pausePhase != 1) {
      drawSoftKeys(g, buttonImage, 0, 240 - halfWidth(buttonImage), 307 - buttonHeight(buttonImage));
    }
  }

  private void handlePauseInput() {
    if (pausePhase == 0) {
      if (InputState.isPressed(1)) {
        if (pauseSelection > 0) {
          pauseSelection--;
          return;
        }
        pauseSelection = lookupTexts(TextKeys.pauseMenu).length - 1;
        return;
      }
      if (InputState.isPressed(2)) {
        if (pauseSelection < lookupTexts(TextKeys.pauseMenu).length - 1) {
          pauseSelection++;
          return;
        }
        pauseSelection = 0;
        return;
      }
      if (InputState.isPressed(1048576) || InputState.isPressed(65536)) {
        switch (pauseSelection) {
          case 0:
            // Resume sets the state directly instead of using requestState, so no commitState runs
            // and the room keeps its current view.
            if (pauseSource == 0) {
              state = 0;
              playMusic();
              return;
            }
            if (pauseSource == 1) {
              state = 1;
              return;
            }
            break;
          case 1:
            // Turning sound on plays track 1 once as an audible check.
            soundOn = !soundOn;
            if (soundOn && musicPlayer != null) {
              musicPlayer.play(1, 1);
              return;
            }
            break;
          case 2:
            helpFromPause = true;
            requestState((byte) 10);
            if (helpText != null && helpText.pager != null) {
              helpText.scrollLine = 0;
              helpText.pager.offset = 0;
              return;
            }
            break;
          case 3:
            // Quit and exit open source-specific dialog types, so the dialog can go back to the
            // pause menu and knows what to clean up.
            if (pauseSource == 0) {
              openConfirm((byte) 3);
              return;
            }
            if (pauseSource == 1) {
              openConfirm((byte) 6);
              return;
            }
            break;
          case 4:
            if (pauseSource == 0) {
              openConfirm((byte) 1);
              return;
            }
            if (pauseSource == 1) {
              openConfirm((byte) 5);
            }
            break;
          default:
            break;
        }
        return;
      }
      if (InputState.isPressed(131072)) {
        if (pauseSource == 0) {
          state = 0;
          playMusic();
          return;
        }
        if (pauseSource == 1) {
          state = 1;
        }
      }
    }
  }

  private void openPauseMenu(byte source) {
    // The paused screen is recorded as previousState, and the selection always opens on the first
    // entry.
    previousState = state;
    state = 4;
    this.pauseSource = source;
    pausePhase = 0;
    pauseSelection = 0;
  }

  private void drawNextArrow(Graphics g) {
    // Hidden during an iris, so the arrow never draws over the closing arcs.
    if (!transitionDone) {
      return;
    }
    drawFrame(g, scrollArrowImage, 1, 0, 307 - imageHeight(scrollArrowImage) - 2 - arrowBob);
    if (arrowBobDown) {
      if (arrowBob < 5) {
        arrowBob++;
        return;
      }
      arrowBobDown = false;
      return;
    }
    if (arrowBob > 0) {
      arrowBob--;
      return;
    }
    arrowBobDown = true;
  }

  private void createLeaves() {
    if (leafImages != null) {
      leaves = new Leaf[10];
      for (int idx = 0; idx < 10; idx++) {
        leaves[idx] = new Leaf(this);
        // Each leaf starts with a random image index from 0 to 6, one per leaf image.
        leaves[idx].spawn(Math.abs(random.nextInt() % leafImages.length));
      }
    }
  }

  private void drawLeaves(Graphics g) {
    if (leaves != null) {
      for (int idx = 0; idx < leaves.length; idx++) {
        if (leaves[idx].active) {
          leaves[idx].draw(g);
        }
      }
    }
    // Respawning runs after drawing, so a new leaf first shows on the next frame.
    respawnLeaves();
  }

  private void respawnLeaves() {
    // Counts 0 to 10 and respawns on the eleventh call. Only inactive leaves are restarted, so
    // active ones keep their paths.
    if (leafTimer < 10) {
      leafTimer++;
      return;
    }
    leafTimer = 0;
    if (leaves != null) {
      for (int idx = 0; idx < leaves.length; idx++) {
        if (!leaves[idx].active) {
          leaves[idx].spawn(Math.abs(random.nextInt() % leafImages.length));
        }
      }
    }
  }

  public static int backdropWidth(Backdrop backdrop) {
    if (backdrop != null) {
      int[] bounds;
      // Bounds are read as left, top, right, bottom of the current frame, so the width is right
      // minus left.
      return (bounds = backdrop.getFrameBounds(backdrop.frame))[2] - bounds[0];
    }
    return 0;
  }

  public static int backdropHeight(Backdrop backdrop) {
    if (backdrop != null) {
      int[] bounds;
      return (bounds = backdrop.getFrameBounds(backdrop.frame))[3] - bounds[1];
    }
    return 0;
  }

  private void drawHelp(Graphics g) {
    drawScrollingBackground(g, true, true);
    int arrowWidth = frameWidth(arrowImage);
    int arrowHeight = imageHeight(arrowImage);
    drawText(g, lookupTexts(TextKeys.mainMenu)[7], 0, 24 + Layout.largeLineHeight / 2, 0, 240, 1, Layout.font,
        (byte) 3, true, largeFont);
    // The help box is built once and then reused; the menu and pause handlers reset its scroll
    // when opening it. Its line count is the 230-pixel content height minus the title line and
    // four arrow heights, divided by the small line height.
    if (helpText == null) {
      helpText = new TextBox(texts[19], 192, Layout.smallLineHeight,
          (230 - Layout.largeLineHeight - arrowHeight * 4) / Layout.smallLineHeight, Layout.font, true, smallFont);
      helpText.setStyle((byte) 3, 0, 16777215, 0);
    }
    helpText.draw(g, 24, 24 + arrowHeight * 2 + Layout.largeLineHeight);
    resetClip(g);
    // The arrows reflect the scroll position: up only after the first line, and down only while
    // lines remain before scrollLimit.
    if (helpText.scrollLine > 0) {
      drawFrame(g, arrowImage, 2, (240 - arrowWidth) / 2, 24);
    }
    if (helpText.scrollLine < helpText.scrollLimit - 1) {
      drawFrame(g, arrowImage, 1, (240 - arrowWidth) / 2, 254 - arrowHeight);
    }
    drawSoftKeys(g, buttonImage, -1, 240 - halfWidth(buttonImage), 307 - buttonHeight(buttonImage) - 1);
  }

  private void handleHelpInput() {
    if (InputState.isPressed(131072)) {
      // Help opened from pause returns there directly, without an iris or commitState.
      if (!helpFromPause) {
        requestState((byte) 3);
        return;
      }
      helpFromPause = false;
      state = 4;
      return;
    }
    if (helpText != null) {
      helpText.scroll((byte) 1);
    }
  }

  private void drawAbout(Graphics g) {
    drawScrollingBackground(g, true, true);
    int arrowWidth = frameWidth(arrowImage);
    int arrowHeight = imageHeight(arrowImage);
    drawText(g, lookupTexts(TextKeys.mainMenu)[8], 0, 24 + Layout.largeLineHeight / 2, 0, 240, 1, Layout.font,
        (byte) 3, true, largeFont);
    if (aboutText == null) {
      String[] lines;
      (lines = lookupTexts(TextKeys.about))[9] = Panda.instance.getAppProperty("MIDlet-Version");
      aboutText = new TextBox(lines, 192, Layout.smallLineHeight,
          (230 - Layout.largeLineHeight - arrowHeight * 4) / Layout.smallLineHeight, Layout.font, true, smallFont);
      aboutText.setStyle((byte) 3, 0, 16777215, 0);
    }
    aboutText.draw(g, 24, 24 + arrowHeight * 2 + Layout.largeLineHeight);
    resetClip(g);
    if (aboutText.scrollLine > 0) {
      drawFrame(g, arrowImage, 2, (240 - arrowWidth) / 2, 24);
    }
    if (aboutText.scrollLine < aboutText.scrollLimit - 1) {
      drawFrame(g, arrowImage, 1, (240 - arrowWidth) / 2, 254 - arrowHeight);
    }
    drawSoftKeys(g, buttonImage, -1, 240 - halfWidth(buttonImage), 307 - buttonHeight(buttonImage) - 1);
  }

  private void handleAboutInput() {
    if (InputState.isPressed(131072)) {
      requestState((byte) 3);
      return;
    }
    if (aboutText != null) {
      aboutText.scroll((byte) 1);
    }
  }

  private void openConfirm(byte type) {
    // The dialog is entered directly, and previousState keeps the caller for the back key.
    previousState = state;
    state = 13;
    this.confirmType = type;
  }

  private void drawConfirm(Graphics g) {
    resetClip(g);
    String message = "";
    // The background is chosen by the dialog's origin: menu dialogs draw the main menu behind
    // them, and pause dialogs draw the border frame.
    switch (confirmType) {
      case 0:
        drawMainMenu(g);
        message = texts[79];
        break;
      case 1:
      case 5:
        drawBorderFrame(g, maskRenderer, frameCorner);
        message = texts[79];
        break;
      case 2:
        drawMainMenu(g);
        message = texts[1];
        break;
      case 3:
      case 6:
        drawBorderFrame(g, maskRenderer, frameCorner);
        message = texts[81];
        break;
      default:
        break;
    }
    drawPanel(g, 40, 77, 160, 153, false);
    TextBox messageBox = new TextBox(message, 136, Layout.smallLineHeight, 141 / Layout.smallLineHeight, Layout.font,
        true, smallFont);
    messageBox.setStyle((byte) 3, 0, 16777215, 0);
    messageBox.draw(g, 52, 83 + (141 - textBlockHeight(messageBox, Layout.smallLineHeight)) / 2);
    drawSoftKeys(g, buttonImage, 0, 240 - halfWidth(buttonImage), 307 - buttonHeight(buttonImage));
  }

  private void handleConfirmInput() {
    if (InputState.isPressed(1048576) || InputState.isPressed(65536)) {
      switch (confirmType) {
        case 0:
        case 1:
        case 5:
          // Exit dialogs end the application at once, from the menu or from either pause.
          Panda.instance.destroyApp(true);
          return;
        case 2:
          newPetMode = 1;
          requestState((byte) 8);
          break;
        case 3:
        case 6:
          // Quitting with a gone pet drops ownership. State is set to the pause menu first, so
          // requestState from 4 plays the pause iris; game assets, minigame and music are released
          // before the loader even starts.
          if (pet.gone) {
            hasOwnPet = false;
          }
          state = 4;
          startLoading((byte) 2);
          unloadGameAssets();
          disposeMinigame();
          stopAndReleaseMusic();
          collectGarbage();
          return;
        default:
          break;
      }
      return;
    }
    if (InputState.isPressed(131072)) {
      switch (confirmType) {
        case 0:
        case 2:
          // Backing out returns menu dialogs to the main menu and pause dialogs to the pause menu.
          previousState = state;
          state = 3;
          break;
        case 1:
        case 3:
        case 5:
        case 6:
          previousState = state;
          state = 4;
          return;
        default:
          break;
      }
    }
  }

  private void drawStatus(Graphics g) {
    drawBorderFrame(g, maskRenderer, frameCorner);
    int headHeight = 0;
    int headSlot = 0;
    if (statusImage != null) {
      statusImage.getWidth();
      statusImage.getHeight();
    }
    int boxX = add(15, 0);
    int boxY = add(15, 0);
    // Two framed boxes 210 pixels wide: an 81-pixel header for identity and a 186-pixel box for
    // the four stat bars, 10 pixels lower.
    drawFramedBox(g, maskRenderer, cornerImage, boxX, boxY, 210, 81);
    drawFramedBox(g, maskRenderer, cornerImage, boxX, boxY + 81 + 10, 210, 186);
    if (headImage != null) {
      headHeight = headImage.getHeight();
      // The head slot is five quarters of the head image's width; a filled strip behind the head
      // and a 2-pixel divider mark the slot edge.
      headSlot = headImage.getWidth() * 5 / 4;
      g.setColor(3381606);
      g.fillRect(boxX, boxY + 54 - 14, 10 + (headSlot - headImage.getWidth()) / 2 + headSlot, 41);
      g.drawImage(headImage, boxX + (10 + (headSlot - headImage.getWidth()) / 2 + headSlot - headImage.getWidth()) / 2,
          boxY + 10, 0);
      g.fillRect(boxX + 10 + (headSlot - headImage.getWidth()) / 2 + headSlot - 2, boxY, 2, 81);
    }
    int innerX = boxX + 10;
    int innerY = boxY + 10;
    TextBox nameBox = new TextBox(pet.name, 10 + (headSlot - headImage.getWidth()) / 2 + headSlot,
        Layout.smallLineHeight, 1, Layout.font, true, smallFont);
    nameBox.setStyle((byte) 3, 0, 16777215, 0);
    nameBox.draw(g, innerX - 10, innerY + headHeight);
    drawUnderline(g, innerX - 10 + (10 + (headSlot - headImage.getWidth()) / 2) / 2,
        innerY + headHeight + Layout.smallLineHeight, headSlot);
    int stageY = innerY + (61 - Layout.smallLineHeight * 4) / 2;
    TextBox stageLabel = new TextBox(texts[113] + " :", 170 - headSlot, Layout.smallLineHeight, 1, Layout.font, true,
        smallFont);
    stageLabel.setStyle((byte) 0, 0, 16777215, 0);
    stageLabel.draw(g, innerX + headSlot + 20, stageY);
    int stageLabelWidth = textWidth(texts[113] + " :", smallFont, Layout.font);
    drawUnderline(g, innerX + headSlot + 20 + stageLabelWidth, stageY + Layout.smallLineHeight - 2,
        190 - headSlot - stageLabelWidth - 20);
    int valueWidth = 190 - headSlot - stageLabelWidth - 20;
    int stageX = innerX + headSlot + 20 + textWidth(texts[113] + " :", smallFont, Layout.font);
    // Stage is stored from 0 and shown from 1.
    TextBox stageBox = new TextBox("" + (pet.stage + 1), valueWidth, Layout.smallLineHeight, 1, Layout.font, true,
        smallFont);
    stageBox.setStyle((byte) 3, 0, 16777215, 0);
    stageBox.draw(g, stageX, stageY + Layout.smallLineHeight - 2 - Layout.smallLineHeight);
    int daysY = stageY + Layout.smallLineHeight * 3 / 2;
    TextBox daysLabel = new TextBox(texts[115] + " :", 170 - headSlot, Layout.smallLineHeight, 1, Layout.font, true,
        smallFont);
    daysLabel.setStyle((byte) 0, 0, 16777215, 0);
    daysLabel.draw(g, innerX + headSlot + 20, daysY);
    int daysLabelWidth = textWidth(texts[115] + " :", smallFont, Layout.font);
    drawUnderline(g, innerX + headSlot + 20 + daysLabelWidth, daysY + Layout.smallLineHeight - 2,
        190 - headSlot - daysLabelWidth - 20);
    int daysX = innerX + headSlot + 20 + daysLabelWidth;
    TextBox daysBox = new TextBox("" + pet.days, 190 - headSlot - daysLabelWidth - 20, Layout.smallLineHeight, 1,
        Layout.font, true, smallFont);
    daysBox.setStyle((byte) 3, 0, 16777215, 0);
    daysBox.draw(g, daysX, daysY + Layout.smallLineHeight - 2 - Layout.smallLineHeight);
    int scoreY = daysY + Layout.smallLineHeight * 3 / 2;
    TextBox scoreLabel = new TextBox(texts[84] + " :", 170 - headSlot, Layout.smallLineHeight, 1, Layout.font, true,
        smallFont);
    scoreLabel.setStyle((byte) 0, 0, 16777215, 0);
    scoreLabel.draw(g, innerX + headSlot + 20, scoreY);
    int scoreLabelWidth = textWidth(texts[84] + " :", smallFont, Layout.font);
    drawUnderline(g, innerX + headSlot + 20 + scoreLabelWidth, scoreY + Layout.smallLineHeight - 2,
        190 - headSlot - scoreLabelWidth - 20);
    int scoreX = innerX + headSlot + 20 + scoreLabelWidth;
    TextBox scoreBox = new TextBox("" + pet.score, 190 - headSlot - scoreLabelWidth - 20, Layout.smallLineHeight, 1,
        Layout.font, true, smallFont);
    scoreBox.setStyle((byte) 3, 0, 16777215, 0);
    scoreBox.draw(g, scoreX, scoreY + Layout.smallLineHeight - 2 - Layout.smallLineHeight);
    int barHeight = Layout.smallFontHeight * 3 / 2;
    int lowerBoxY = add(15, 0);
    // The four label-and-bar pairs are centred in the lower box, which starts 91 pixels below the
    // header's top, using their total height plus the fixed gaps.
    int hungerY = lowerBoxY + (91 + (186 - (barHeight * 4 + Layout.smallLineHeight * 4 + 20 + 8)) / 2);
    int statX = innerX + 10;
    TextBox hungerLabel = new TextBox(texts[106] + ":", 170, Layout.smallLineHeight, 1, Layout.font, true, smallFont);
    hungerLabel.setStyle((byte) 0, 0, 16777215, 0);
    hungerLabel.draw(g, statX, hungerY);
    drawUnderline(g, statX, hungerY + Layout.smallFontHeight + 2, textWidth(texts[106] + ":", smallFont, Layout.font));
    int hungerBarY = hungerY + (Layout.smallLineHeight + 3);
    // Each bar is 170 pixels wide, and each pair moves down by one line plus 5 pixels from the
    // previous bar.
    drawStatBar(g, statX, hungerBarY, 170, pet.hunger);
    TextBox hungerValue = new TextBox(pet.hunger + "%", 170, Layout.smallLineHeight, 1, Layout.font, true, smallFont);
    hungerValue.setStyle((byte) 3, 0, 16777215, 0);
    hungerValue.draw(g, statX, hungerBarY + (barHeight - Layout.smallLineHeight) / 2 + 1);
    int tirednessY = hungerBarY + (5 + Layout.smallLineHeight);
    TextBox tirednessLabel = new TextBox(texts[108] + ":", 170, Layout.smallLineHeight, 1, Layout.font, true,
        smallFont);
    tirednessLabel.setStyle((byte) 0, 0, 16777215, 0);
    tirednessLabel.draw(g, statX, tirednessY);
    drawUnderline(g, statX, tirednessY + Layout.smallFontHeight + 2,
        textWidth(texts[108] + ":", smallFont, Layout.font));
    int tirednessBarY = tirednessY + (Layout.smallLineHeight + 3);
    drawStatBar(g, statX, tirednessBarY, 170, pet.tiredness);
    TextBox tirednessValue = new TextBox(pet.tiredness + "%", 170, Layout.smallLineHeight, 1, Layout.font, true,
        smallFont);
    tirednessValue.setStyle((byte) 3, 0, 16777215, 0);
    tirednessValue.draw(g, statX, tirednessBarY + (barHeight - Layout.smallLineHeight) / 2 + 1);
    int cleannessY = tirednessBarY + (5 + Layout.smallLineHeight);
    TextBox cleannessLabel = new TextBox(texts[107] + ":", 170, Layout.smallLineHeight, 1, Layout.font, true,
        smallFont);
    cleannessLabel.setStyle((byte) 0, 0, 16777215, 0);
    cleannessLabel.draw(g, statX, cleannessY);
    drawUnderline(g, statX, cleannessY + Layout.smallFontHeight + 2,
        textWidth(texts[107] + ":", smallFont, Layout.font));
    int cleannessBarY = cleannessY + (Layout.smallLineHeight + 3);
    drawStatBar(g, statX, cleannessBarY, 170, pet.cleanness);
    TextBox cleannessValue = new TextBox(pet.cleanness + "%", 170, Layout.smallLineHeight, 1, Layout.font, true,
        smallFont);
    cleannessValue.setStyle((byte) 3, 0, 16777215, 0);
    cleannessValue.draw(g, statX, cleannessBarY + (barHeight - Layout.smallLineHeight) / 2 + 1);
    int moodY = cleannessBarY + (5 + Layout.smallLineHeight);
    TextBox moodLabel = new TextBox(texts[105] + ":", 170, Layout.smallLineHeight, 1, Layout.font, true, smallFont);
    moodLabel.setStyle((byte) 0, 0, 16777215, 0);
    moodLabel.draw(g, statX, moodY);
    drawUnderline(g, statX, moodY + Layout.smallFontHeight + 2, textWidth(texts[105] + ":", smallFont, Layout.font));
    int moodBarY = moodY + (Layout.smallLineHeight + 3);
    drawStatBar(g, statX, moodBarY, 170, pet.mood);
    TextBox moodValue = new TextBox(pet.mood + "%", 170, Layout.smallLineHeight, 1, Layout.font, true, smallFont);
    moodValue.setStyle((byte) 3, 0, 16777215, 0);
    moodValue.draw(g, statX, moodBarY + (barHeight - Layout.smallLineHeight) / 2 + 1);
    drawSoftKeys(g, buttonImage, -1, 240 - halfWidth(buttonImage) - 5, 307 - buttonHeight(buttonImage) - 5);
  }

  private static void drawStatBar(Graphics g, int x, int y, int width, int percent) {
    // The bar is one and a half small font heights tall. The fill is (width - 2) * percent / 100,
    // so 50 percent of 170 fills 84 pixels.
    int height = Layout.smallFontHeight * 3 / 2;
    g.setColor(3163759);
    g.fillRect(x, y, width, height);
    g.setColor(10420184);
    g.fillRect(x + 1, y + 1, (width - 2) * percent / 100, height - 2);
  }

  // box with the corner image mirrored into all four corners
  public static void drawFramedBox(Graphics g, MaskRenderer renderer, Image corner, int x, int y, int width,
      int height) {
    // The corner region is set to the whole corner image; the other three corners reuse it through
    // the renderer's transform codes.
    g.setColor(3381606);
    g.fillRect(x, y, width, height);
    g.setColor(16777130);
    g.fillRect(x + 2, y + 2, width - 4, height - 4);
    if (corner != null) {
      int cornerWidth = corner.getWidth();
      int cornerHeight = corner.getHeight();
      g.drawImage(corner, x, y, 0);
      renderer.setRegion(0, 0, cornerWidth, cornerHeight);
      renderer.drawRegion(corner, x + width - cornerWidth, y, 8192);
      renderer.drawRegion(corner, x, y + height - cornerHeight, 16384);
      renderer.drawRegion(corner, x + width - cornerWidth, y + height - cornerHeight, 180);
    }
  }

  private static void drawUnderline(Graphics g, int x, int y, int length) {
    resetClip(g);
    g.setColor(6710988);
    g.drawLine(x, y, x + length, y);
    g.drawLine(x, y + 2, x + length, y + 2);
  }

  private void resetHighScores() {
    // Defaults fill all eight places from the defaultScores table, with a fixed placeholder name.
    for (int idx = 0; idx < highScores.length; idx++) {
      highScores[idx] = defaultScores[idx];
      highScoreNames[idx] = "AAAAA";
    }
  }

  private void findScoreRank() {
    // scoreRank becomes the one-based place of the first stored score strictly below the pet's
    // score, so ties rank below. For example, 650 against 800, 700, 600 gives rank 3.
    newHighScore = false;
    scoreRank = 0;
    for (int idx = 0; idx < highScores.length; idx++) {
      scoreRank++;
      if (pet.score > highScores[idx]) {
        newHighScore = true;
        return;
      }
    }
  }

  private void insertHighScore() {
    findScoreRank();
    if (newHighScore) {
      // Entries from the rank down shift one place and the last one drops off. With rank 3, places
      // 7 to 3 copy from 6 to 2 before place 2 takes the new score.
      for (int idx = highScores.length - 1; idx > scoreRank - 1; idx--) {
        highScores[idx] = highScores[idx - 1];
        highScoreNames[idx] = highScoreNames[idx - 1];
      }
      highScores[scoreRank - 1] = pet.score;
      highScoreNames[scoreRank - 1] = pet.name;
    }
  }

  private void saveHighScores() {
    SaveStore store = new SaveStore();
    try {
      // Keys are point and name with the place number appended. Any failure is dropped silently,
      // leaving earlier puts in whatever state the store keeps.
      store.open("highScore");
      for (int idx = 0; idx < highScores.length; idx++) {
        store.put("point" + idx, "" + highScores[idx]);
        store.put("name" + idx, highScoreNames[idx]);
      }
      store.close();
      return;
    } catch (Exception e) {
      return;
    }
  }

  private void loadHighScores() {
    SaveStore store = new SaveStore();
    try {
      store.open("highScore");
      // A missing first name means no table was saved yet, so defaults are used instead of reading
      // zeros.
      if (SaveStore.getString("name0") == null) {
        resetHighScores();
      } else {
        for (int idx = 0; idx < highScores.length; idx++) {
          highScores[idx] = SaveStore.getInt("point" + idx, 0);
          highScoreNames[idx] = SaveStore.getString("name" + idx);
        }
      }
      store.close();
      return;
    } catch (Exception e) {
      return;
    }
  }

  private void drawHighScores(Graphics g) {
    int titleY = 24 + Layout.largeLineHeight / 2;
    int arrowWidth = frameWidth(scrollArrowImage);
    int arrowHeight = imageHeight(scrollArrowImage);
    int lineHeight = Layout.smallLineHeight;
    drawScrollingBackground(g, true, true);
    TextBox titleBox = new TextBox(lookupTexts(TextKeys.mainMenu)[4], 240, Layout.largeLineHeight, 1, Layout.font, true,
        largeFont);
    titleBox.setStyle((byte) 3, 0, 16777215, 0);
    titleBox.draw(g, 0, titleY);
    int rowY = titleY + Layout.largeLineHeight;
    // Three columns: the rank column is as wide as its header plus 8, and the name and score
    // columns split the rest evenly.
    int rankWidth = textWidth(texts[82], smallFont, Layout.font);
    TextBox rankHeader = new TextBox(texts[82], rankWidth + 8, Layout.smallLineHeight, 1, Layout.font, true, smallFont);
    rankHeader.setStyle((byte) 3, 0, 16777215, 0);
    rankHeader.draw(g, 0, rowY);
    TextBox nameHeader = new TextBox(texts[83], (240 - (rankWidth + 8)) / 2, Layout.smallLineHeight, 1, Layout.font,
        true, smallFont);
    nameHeader.setStyle((byte) 3, 0, 16777215, 0);
    nameHeader.draw(g, rankWidth + 8, rowY);
    TextBox scoreHeader = new TextBox(texts[84], (240 - (rankWidth + 8)) / 2, Layout.smallLineHeight, 1, Layout.font,
        true, smallFont);
    scoreHeader.setStyle((byte) 3, 0, 16777215, 0);
    scoreHeader.draw(g, rankWidth + 8 + (240 - (rankWidth + 8)) / 2, rowY);
    rowY += Layout.smallLineHeight * 3 / 2;
    // Visible rows are what fits in the 230-pixel area after the title and header, at one and a
    // half small lines per row.
    visibleScores = (230 - Layout.largeLineHeight * 3 / 2 - Layout.smallLineHeight * 5 / 2)
        / (lineHeight + lineHeight / 2);
    for (int idx = 0; idx < visibleScores; idx++) {
      // Rows past the eighth are never drawn, whatever visibleScores allows.
      if (idx < 8) {
        drawText(g, "" + (idx + highScoreScroll + 1) + ".", 0, rowY, 0, rankWidth + 8, 1, Layout.font, (byte) 3, true,
            smallFont);
        drawText(g, highScoreNames[idx + highScoreScroll], rankWidth + 8, rowY, 0, (240 - (rankWidth + 8)) / 2, 1,
            Layout.font, (byte) 3, true, smallFont);
        drawText(g, formatNumber(highScores[idx + highScoreScroll]), rankWidth + 8 + (240 - (rankWidth + 8)) / 2, rowY,
            0, (240 - (rankWidth + 8)) / 2, 1, Layout.font, (byte) 3, true, smallFont);
        rowY += Layout.smallLineHeight + Layout.smallLineHeight / 2;
      }
    }
    if (highScoreScroll > 0) {
      drawFrame(g, scrollArrowImage, 2, (240 - arrowWidth) / 2, 24);
    }
    // The down arrow shows only while some of the eight entries are still below the window.
    if (visibleScores + highScoreScroll < 8) {
      drawFrame(g, scrollArrowImage, 1, (240 - arrowWidth) / 2, 254 - arrowHeight - arrowHeight / 3);
    }
    drawSoftKeys(g, buttonImage, -1, 240 - halfWidth(buttonImage), 307 - buttonHeight(buttonImage) - 1);
  }

  private void handleHighScoreInput() {
    if (InputState.isPressed(131072)) {
      // Back goes straight to the interactive menu phase, without requestState or an iris.
      state = 3;
      menuPhase = 1;
      return;
    } else if (InputState.isPressed(1)) {
      if (highScoreScroll > 0) {
        highScoreScroll--;
        return;
      }
    } else if (InputState.isPressed(2) && highScoreScroll + visibleScores < 8) {
      highScoreScroll++;
    }
  }

  // inserts thousands separators
  private static String formatNumber(int value) {
    // Commas go after the first group and after every three digits following it, but never at the
    // end. For example, 1234567 has a first group of 1, so commas follow positions 1 and 4, giving
    // 1,234,567.
    String result = "";
    String digits = "" + value;
    int firstGroup = firstGroupLength(digits);
    for (int idx = 0; idx < digits.length(); idx++) {
      result = result + digits.substring(idx, idx + 1);
      if (idx + 1 >= firstGroup && (idx + 1 - firstGroup) % 3 == 0 && idx + 1 < digits.length()) {
        result = result + ",";
      }
    }
    return result;
  }

  private static int firstGroupLength(String digits) {
    int rest;
    // Length 7 leaves a remainder of 1, and a remainder of 0, as with 800, means a full first
    // group of three.
    if ((rest = digits.length() % 3) == 0) {
      return 3;
    }
    return rest;
  }

  private void readAppProperties() {
    try {
      if (Panda.instance != null) {
        // The more-games entry is enabled only when the property is present and is not 0, empty or
        // the word null.
        moreGamesUrl = Panda.instance.getAppProperty("URL_ECAP_GMG");
      }
      if (moreGamesUrl != null && !moreGamesUrl.equals("0") && !moreGamesUrl.equals("")
          && !moreGamesUrl.equals("null")) {
        moreGamesEnabled = true;
      } else {
        moreGamesEnabled = false;
      }
      onlineScoresUrl = Panda.instance.getAppProperty("URL_HS_ONLINE");
      return;
    } catch (Exception e) {
      // Any failure, a missing application instance included, disables the entry.
      e.printStackTrace();
      moreGamesEnabled = false;
      return;
    }
  }

  // tiled background drifting diagonally; the panel flag adds the framed content area
  private void drawScrollingBackground(Graphics g, boolean scroll, boolean panel) {
    // Each frame moves every tile one pixel right and one down while scroll is set.
    fillScreen(g, 11130690);
    if (menuBackImage != null) {
      for (int row = 0; row < tileX.length; row++) {
        for (int col = 0; col < tileX[row].length; col++) {
          g.drawImage(menuBackImage, tileX[row][col], tileY[row][col], 0);
          if (scroll) {
            if (tileCounter < 9) {
              tileCounter++;
            } else {
              tileCounter = 0;
            }
            tileX[row][col]++;
            tileY[row][col]++;
          }
        }
      }
      // When the bottom-right tile has left the screen in both directions, columns and rows shift
      // one index along and a new first column and row are placed one tile before their
      // neighbours. The drift then continues without gaps.
      if (scroll && tileX[tileX.length - 1][tileX[tileX.length - 1].length - 1] >= 240
          && tileY[tileY.length - 1][tileY[tileY.length - 1].length - 1] >= 307) {
        for (int row = 0; row < tileX.length; row++) {
          for (int col = tileX[row].length - 1; col > 0; col--) {
            tileX[row][col] = tileX[row][col - 1];
          }
        }
        for (int row = 0; row < tileX.length; row++) {
          tileX[row][0] = tileX[row][1] - tileWidth;
        }
        for (int row = tileY.length - 1; row > 0; row--) {
          for (int col = 0; col < tileY[row].length; col++) {
            tileY[row][col] = tileY[row - 1][col];
          }
        }
        for (int col = 0; col < tileY[0].length; col++) {
          tileY[0][col] = tileY[1][col] - tileHeight;
        }
      }
    }
    if (panel) {
      // The content panel spans y 18 to 260, with its inner area from 24 to 254. Those bounds are
      // where the 24 and 230 used by other screens come from.
      g.setColor(2106178);
      g.fillRect(0, 18, 240, 242);
      g.setColor(16777130);
      g.fillRect(0, 21, 240, 236);
      g.setColor(2106178);
      g.fillRect(0, 22, 240, 234);
      g.setColor(16777130);
      g.fillRect(0, 24, 240, 230);
      drawEdgeSprites(g, 240 - edgeOffsetX, 254 - edgeOffsetY, 0, 254 - edgeOffsetY);
    }
  }

  private static void drawBorderFrame(Graphics g, MaskRenderer renderer, Image corner) {
    // Same nested border as drawPanel but across the whole screen. The innermost fill starts 7
    // pixels in, and the edge sprites sit just inside that margin.
    fillScreen(g, 16777215);
    g.setColor(0);
    g.fillRect(1, 1, 238, 305);
    g.setColor(3394644);
    g.fillRect(2, 2, 236, 303);
    g.setColor(0);
    g.fillRect(4, 4, 232, 299);
    g.setColor(16777130);
    g.fillRect(5, 5, 230, 297);
    g.setColor(11193446);
    g.fillRect(7, 7, 226, 293);
    if (corner != null) {
      int cornerWidth = corner.getWidth();
      int cornerHeight = corner.getHeight();
      g.drawImage(corner, 0, 0, 0);
      renderer.setRegion(0, 0, cornerWidth, cornerHeight);
      renderer.drawRegion(corner, 240 - cornerWidth, 0, 8192);
      renderer.drawRegion(corner, 0, 307 - cornerHeight, 16384);
      renderer.drawRegion(corner, 240 - cornerWidth, 307 - cornerHeight, 180);
    }
    drawEdgeSprites(g, 240 - edgeOffsetX - 7, 300 - edgeOffsetY, 7, 7);
  }

  private void createMenuMusic() {
    // The menu player is created only when none exists, so returning to the menu keeps a player
    // that is still loaded.
    if (musicPlayer == null) {
      musicFiles = new String[]{"/res/sound/menu.mid"};
      musicSettings = new int[][]{{0, 0, 0}};
      musicLoops = new boolean[]{true};
      musicPlayer = new MusicPlayer(musicFiles, musicSettings, musicLoops, true);
    }
  }

  private void releaseMusic() {
    if (musicPlayer != null) {
      musicPlayer.release();
    }
    musicPlayer = null;
  }

  private void createGameMusic() {
    // Track 0 is the stage theme and loops; track 1 is a short clip played once.
    musicFiles = new String[]{"/res/sound/panda" + pet.stage + ".mid", "/res/sound/tip.mid"};
    musicSettings = new int[][]{{0, 0, 0}, {1, 0, 0}};
    musicLoops = new boolean[]{true, false};
    musicPlayer = new MusicPlayer(musicFiles, musicSettings, musicLoops, true);
  }

  private void stopAndReleaseMusic() {
    // The player is released and then dropped, and a garbage collection follows.
    if (musicPlayer != null) {
      musicPlayer.release();
      musicPlayer = null;
      collectGarbage();
    }
  }

  private void playMusic() {
    if (musicPlayer != null && soundOn) {
      // Plays track 0 with a repeat count of -1, and only while sound is on.
      musicPlayer.play(0, -1);
    }
  }

  private void stopMusic() {
    if (musicPlayer != null) {
      musicPlayer.stop();
    }
  }

  public final void hideNotify() {
    // Entering the suspended screen saves the current state. States 9 and 17 are skipped, so
    // previousState is never overwritten with the suspended screen itself.
    if (state != 9 && state != 17) {
      previousState = state;
      state = 17;
      if (musicPlayer != null) {
        musicPlayer.pause();
      }
    }
  }

  public final void showNotify() {
    // Once a more-games request has run, coming back to the foreground ends the application.
    if (exitPending) {
      Panda.instance.destroyApp(true);
    }
  }

  private void drawMessage(Graphics g) {
    int arrowHeight = imageHeight(arrowImage);
    int arrowWidth = frameWidth(arrowImage);
    drawPanel(g, 40, 102, 160, 102, true);
    // Text longer than the box starts just below the up-arrow area; shorter text is centred in the
    // 102-pixel panel.
    if (messageText.lines.length > messageLines) {
      messageText.draw(g, 52, 106 + arrowHeight);
    } else {
      messageText.draw(g, 52, 102 + (102 - textBlockHeight(messageText, Layout.smallLineHeight)) / 2);
    }
    if (messageText.scrollLine > 0) {
      drawFrame(g, arrowImage, 2, 40 + (160 - arrowWidth) / 2, 102 + arrowHeight / 2);
    }
    if (messageText.scrollLine < messageText.scrollLimit - 1) {
      drawFrame(g, arrowImage, 1, 40 + (160 - arrowWidth) / 2, 204 - arrowHeight * 3 / 2);
    }
  }

  private void showMessage(String message) {
    gameView = 7;
    // Lines that fit: 94 pixels minus two arrow heights, divided by the small line height. For
    // example, 10-pixel arrows and 14-pixel lines give 74 / 14 = 5 lines.
    messageLines = (94 - imageHeight(arrowImage) * 2) / Layout.smallLineHeight;
    messageText = null;
    messageText = new TextBox(message, 136, Layout.smallLineHeight, messageLines, Layout.font, true, smallFont);
    messageText.setStyle((byte) 3, 0, 16777215, 0);
  }

  private void drawAchievementMessage(Graphics g) {
    int arrowHeight = imageHeight(arrowImage);
    int arrowWidth = frameWidth(arrowImage);
    drawPanel(g, 40, 102, 160, 102, true);
    if (achievementText.lines.length > achievementLines) {
      achievementText.draw(g, 52, 106 + arrowHeight);
    } else {
      achievementText.draw(g, 52, 102 + (102 - textBlockHeight(achievementText, Layout.smallLineHeight)) / 2);
    }
    if (achievementText.scrollLine > 0) {
      drawFrame(g, arrowImage, 2, 40 + (160 - arrowWidth) / 2, 102 + arrowHeight / 2);
    }
    if (achievementText.scrollLine < achievementText.scrollLimit - 1) {
      drawFrame(g, arrowImage, 1, 40 + (160 - arrowWidth) / 2, 204 - arrowHeight * 3 / 2);
    }
    if (pet.sprites != null) {
      for (int idx = 0; idx < pet.sprites.length; idx++) {
        // The panel width is split into equal slots, one per pet sprite. Each sprite is centred in
        // its slot and raised above the panel top by its random offset.
        pet.sprites[idx].draw(g, 40 + idx * (160 / pet.sprites.length) + 160 / pet.sprites.length / 2,
            102 - spriteOffsets[idx]);
      }
    }
  }

  public final void showAchievementMessage() {
    achievementPending = false;
    int areaHeight = 94 - imageHeight(arrowImage) * 2;
    achievementLines = areaHeight / Layout.smallLineHeight;
    // Four lines: the heading text, a blank spacer, the achievement name and its points, both
    // looked up by achievementIndex.
    String[] lines = {texts[184], "", texts[180] + ": " + achievementNames[achievementIndex],
        texts[183] + ": " + LevelData.points[achievementIndex]};
    achievementText = null;
    achievementText = new TextBox(lines, 136, Layout.smallLineHeight, achievementLines, Layout.font, true, smallFont);
    achievementText.setStyle((byte) 3, 0, 16777215, 0);
    gameView = 8;
    if (pet.sprites != null) {
      spriteOffsets = new int[pet.sprites.length];
      for (int idx = 0; idx < spriteOffsets.length; idx++) {
        // Each sprite gets an offset from 0 up to the text area height minus one.
        spriteOffsets[idx] = Math.abs(random.nextInt() % areaHeight);
      }
    }
  }

  private void openAchievements() {
    achievementScroll = 0;
    achievementCursor = 0;
    unlockedCount = 0;
    marqueeOffset = 0;
    // Counts unlocked achievements for the footer, and resets the cursor, scroll and marquee so
    // the list opens at the top.
    for (int idx = 0; idx < LevelData.unlocked.length; idx++) {
      if (LevelData.unlocked[idx]) {
        unlockedCount++;
      }
    }
    // The list area is the screen minus the title block and a 76-pixel footer. Row height is that
    // area divided by how many rows of one and a half large lines fit. For example, with 16-pixel
    // lines the area is 187, rows is 7 and rowHeight is 26.
    int rows = (307 - (24 + Layout.largeLineHeight + 4) - 76) / (Layout.largeLineHeight * 3 / 2);
    achievementRowHeight = (307 - (24 + Layout.largeLineHeight + 4) - 76) / rows;
  }

  private void drawAchievements(Graphics g) {
    int lineHeight = Layout.largeFontHeight;
    fillScreen(g, 0);
    g.setColor(3394644);
    g.fillRect(1, 1, 238, 305);
    g.setColor(0);
    g.fillRect(3, 3, 234, 301);
    g.setColor(16777215);
    g.fillRect(4, 4, 232, 299);
    g.setColor(11193446);
    g.fillRect(6, 6, 228, 295);
    switch (achievementView) {
      case 0: {
        largeFont.setClip(true, 0, 0, 240, 307);
        TextBox titleBox = new TextBox(lookupTexts(TextKeys.mainMenu)[2], 216, lineHeight, 1, Layout.font, true,
            largeFont);
        titleBox.setStyle((byte) 3, 0, 16777215, 0);
        titleBox.draw(g, 12, 20);
        int listTop = 24 + Layout.largeLineHeight;
        g.setColor(16772308);
        g.drawLine(12, listTop - 4, 228, listTop - 4);
        listTop += 2;
        g.fillRect(12, listTop - 4, 216, 2);
        listTop += 3;
        g.drawLine(12, listTop - 4, 228, listTop - 4);
        listTop += 2;
        int listHeight = 307 - listTop - 76;
        g.setColor(3381606);
        g.fillRect(224, listTop, 4, listHeight);
        g.setColor(3370671);
        // The scroll thumb moves by listHeight times cursor over 11, the number of achievements.
        g.fillRect(223, listTop + listHeight * achievementCursor / 11, 6, 18);
        g.setColor(7602094);
        g.fillRect(224, listTop + 1 + listHeight * achievementCursor / 11, 4, 10);
        g.setColor(4578751);
        g.fillRect(224, listTop + 1 + listHeight * achievementCursor / 11 + 10, 4, 5);
        int rowY = listTop;
        g.setClip(12, listTop, 216, 307 - listTop - 76);
        BitmapFont font = null;
        for (int idx = 0; idx < LevelData.unlocked.length; idx++) {
          // Only rows near the visible window are drawn; the clip trims the partly visible ones.
          if (rowY - achievementScroll > listTop - Layout.largeLineHeight
              && rowY - achievementScroll < 231 + Layout.largeLineHeight) {
            if (idx == achievementCursor) {
              g.setColor(3381606);
              g.fillRect(12, rowY - achievementScroll + 2, 208, achievementRowHeight - 4);
              font = selectedFont;
            } else {
              font = largeFont;
            }
            if (LevelData.unlocked[idx] && achievedIcon != null) {
              g.drawImage(achievedIcon, 156,
                  rowY - achievementScroll + (achievementRowHeight - achievedIcon.getHeight()) / 2, 0);
            }
            String name = achievementNames[idx];
            int nameWidth = textWidth(name, font, Layout.font);
            font.setClip(true, 12, listTop, 144, 307 - listTop - 76);
            // A name that fits is drawn plainly. Too wide and selected, it scrolls as a marquee;
            // too wide otherwise, it is cut to its first word plus an ellipsis.
            if (nameWidth < 144) {
              TextBox nameBox = new TextBox(name, 144, lineHeight, 1, Layout.font, true, font);
              nameBox.setStyle((byte) 0, 0, 16777215, 0);
              nameBox.draw(g, 12, rowY - achievementScroll + (achievementRowHeight - lineHeight) / 2);
            } else if (idx == achievementCursor) {
              drawMarquee(g, name, font, 12, rowY - achievementScroll + (achievementRowHeight - lineHeight) / 2, 144,
                  Layout.largeLineHeight);
            } else {
              TextBox nameBox = new TextBox(name.substring(0, name.indexOf(" ")) + ". . .", 144, lineHeight, 1,
                  Layout.font, true, font);
              nameBox.setStyle((byte) 0, 0, 16777215, 0);
              nameBox.draw(g, 12, rowY - achievementScroll + (achievementRowHeight - lineHeight) / 2);
            }
            font.setClip(true, 156, listTop, 72, 307 - listTop - 76);
            TextBox pointsBox = new TextBox(LevelData.points[idx] + "", 56, lineHeight, 1, Layout.font, true, font);
            pointsBox.setStyle((byte) 1, 0, 16777215, 0);
            pointsBox.draw(g, 156, rowY - achievementScroll
                + (achievementRowHeight - textBlockHeight(pointsBox, lineHeight)) / 2);
            g.setColor(6710988);
            g.drawLine(12, rowY - achievementScroll + achievementRowHeight - 1, 220,
                rowY - achievementScroll + achievementRowHeight - 1);
          }
          rowY += achievementRowHeight;
        }
        font.setClip(true, 0, 0, 240, 307);
        if (achievementScrolling) {
          // scroll smoothly until the selected row is centered
          int halfRows = (307 - (12 + Layout.largeLineHeight + 4) - 76) / achievementRowHeight / 2;
          if ((307 - (12 + Layout.largeLineHeight + 4) - 76) / achievementRowHeight % 2 != 0) {
            halfRows++;
          }
          switch (scrollDirection) {
            case 0:
              if (achievementScroll < (achievementCursor - (halfRows - 1)) * achievementRowHeight
                  && achievementScroll < (11 - (307 - (12 + Layout.largeLineHeight + 4) - 76) / achievementRowHeight)
                      * achievementRowHeight) {
                achievementScroll += 2;
                if (achievementScroll > (achievementCursor - (halfRows - 1)) * achievementRowHeight) {
                  achievementScroll = (achievementCursor - (halfRows - 1)) * achievementRowHeight;
                }
                break;
              }
              achievementScrolling = false;
              break;
            case 1:
              if (achievementScroll > (achievementCursor - (halfRows - 1)) * achievementRowHeight
                  && achievementScroll > 0) {
                achievementScroll -= 2;
                if (achievementScroll < (achievementCursor - (halfRows - 1)) * achievementRowHeight) {
                  achievementScroll = (achievementCursor - (halfRows - 1)) * achievementRowHeight;
                }
                break;
              }
              achievementScrolling = false;
              break;
            default:
              break;
          }
        }
        drawSoftKeys(g, buttonImage, 0, 240 - halfWidth(buttonImage), 307 - buttonHeight(buttonImage) - 1);
        resetClip(g);
        TextBox unlockedLabel = new TextBox(texts[180], 108, Layout.smallLineHeight, 10, Layout.font, true, smallFont);
        unlockedLabel.setStyle((byte) 0, 0, 16777215, 0);
        unlockedLabel.draw(g, 12, 231 + Layout.smallLineHeight);
        int labelHeight = textBlockHeight(unlockedLabel, Layout.smallLineHeight);
        TextBox unlockedValue = new TextBox(unlockedCount + "/" + LevelData.unlocked.length, 108,
            Layout.smallLineHeight, 10, Layout.font, true, smallFont);
        unlockedValue.setStyle((byte) 1, 0, 16777215, 0);
        unlockedValue.draw(g, 120, 231 + Layout.smallLineHeight);
        TextBox pointsLabel = new TextBox(texts[183], 108, Layout.smallLineHeight, 10, Layout.font, true, smallFont);
        pointsLabel.setStyle((byte) 0, 0, 16777215, 0);
        pointsLabel.draw(g, 12, 231 + Layout.smallLineHeight + labelHeight + Layout.smallLineHeight);
        // The total points are shown against a fixed maximum of 5000.
        TextBox pointsValue = new TextBox(levelData.totalPoints + "/" + 5000, 108, Layout.smallLineHeight, 10,
            Layout.font, true, smallFont);
        pointsValue.setStyle((byte) 1, 0, 16777215, 0);
        pointsValue.draw(g, 120, 231 + Layout.smallLineHeight + labelHeight + Layout.smallLineHeight);
        return;
      }
      case 1: {
        largeFont.setClip(true, 0, 0, 240, 307);
        smallFont.setClip(true, 0, 0, 240, 307);
        TextBox titleBox = new TextBox(texts[185], 216, lineHeight, 1, Layout.font, true, largeFont);
        titleBox.setStyle((byte) 3, 0, 16777215, 0);
        titleBox.draw(g, 12, 12);
        int lineY = 12 + Layout.largeLineHeight;
        g.setColor(16772308);
        g.drawLine(12, lineY, 228, lineY);
        lineY += 2;
        g.fillRect(12, lineY, 216, 2);
        lineY += 3;
        g.drawLine(12, lineY, 228, lineY);
        int nameY = lineY + Layout.largeLineHeight / 2;
        TextBox nameBox = new TextBox(achievementNames[achievementCursor], 216, Layout.largeLineHeight, 10,
            Layout.font, true, largeFont);
        nameBox.setStyle((byte) 3, 0, 16777215, 0);
        nameBox.draw(g, 12, nameY);
        int dividerY = nameY + textBlockHeight(nameBox, Layout.largeLineHeight);
        g.setColor(6710988);
        for (int x = 12; x < 228; x += 4) {
          g.drawLine(x, dividerY, x + 2, dividerY);
        }
        int descriptionY = dividerY + Layout.smallLineHeight;
        TextBox descriptionBox = new TextBox(achievementDescriptions[achievementCursor], 216, Layout.smallLineHeight,
            10, Layout.font, true, smallFont);
        descriptionBox.setStyle((byte) 3, 0, 16777215, 0);
        descriptionBox.draw(g, 12, descriptionY);
        int footerY = descriptionY + textBlockHeight(descriptionBox, Layout.smallLineHeight);
        for (int x = 12; x < 228; x += 4) {
          g.drawLine(x, footerY, x + 2, footerY);
        }
        g.setColor(16777130);
        g.fillRect(12, footerY + 2, 216, 307 - footerY - 12);
        String[] lines;
        // The detail footer pairs the points with one of two texts chosen by whether the
        // achievement is unlocked.
        if (!LevelData.unlocked[achievementCursor]) {
          lines = new String[]{LevelData.points[achievementCursor] + " " + texts[183], texts[181]};
        } else {
          lines = new String[]{LevelData.points[achievementCursor] + " " + texts[183], texts[180]};
        }
        TextBox statusBox = new TextBox(lines, 216, Layout.largeLineHeight, 10, Layout.font, true, largeFont);
        statusBox.setStyle((byte) 3, 0, 16777215, 0);
        int statusY = footerY + (307 - footerY - textBlockHeight(statusBox, Layout.largeLineHeight)) / 2;
        statusBox.draw(g, 12, statusY);
        if (achievedIcon != null) {
          g.drawImage(achievedIcon, (240 - achievedIcon.getWidth()) / 2, statusY - achievedIcon.getHeight() * 4 / 3, 0);
        }
        drawSoftKeys(g, buttonImage, -1, 240 - halfWidth(buttonImage), 307 - buttonHeight(buttonImage) - 1);
        break;
      }
      default:
        break;
    }
  }

  private void handleAchievementInput() {
    // Keys are ignored while the list is still sliding, so the cursor cannot run ahead of the
    // scroll animation.
    if (!achievementScrolling) {
      if (achievementView == 0) {
        if (InputState.isPressed(2)) {
          // The cursor stays within 0 to 10. Each move starts the scroll animation in its
          // direction and restarts the marquee.
          if (achievementCursor < 10) {
            achievementCursor++;
            achievementScrolling = true;
            scrollDirection = 0;
            marqueeOffset = 0;
            return;
          }
        } else if (InputState.isPressed(1)) {
          if (achievementCursor > 0) {
            achievementCursor--;
            achievementScrolling = true;
            scrollDirection = 1;
            marqueeOffset = 0;
            return;
          }
        } else {
          if (InputState.isPressed(1048576) || InputState.isPressed(65536)) {
            achievementView = 1;
            marqueeOffset = 0;
            return;
          }
          if (InputState.isPressed(131072)) {
            requestState((byte) 3);
            // Font clips are reset to the full screen before leaving, since the list narrowed them
            // to its columns.
            largeFont.setClip(true, 0, 0, 240, 307);
            selectedFont.setClip(true, 0, 0, 240, 307);
            return;
          }
        }
      } else if (achievementView == 1 && InputState.isPressed(131072)) {
        achievementView = 0;
      }
    }
  }

  // scrolls text that is too wide through a clipped window
  private static void drawMarquee(Graphics g, String text, BitmapFont font, int x, int y, int width, int height) {
    // The clip is inset by one W width on each side. Text moves left one pixel per frame until its
    // full width has passed, then restarts at minus the window width.
    if (font != null) {
      font.setClip(true, x + font.stringWidth("W".toCharArray()), y, width - font.stringWidth("W".toCharArray()) * 2,
          height);
      font.drawString(g, text, x - marqueeOffset, y, 20);
    }
    if (marqueeOffset < textWidth(text, font, Layout.font)) {
      marqueeOffset++;
      return;
    }
    marqueeOffset = -width;
  }

  private static void drawEdgeSprites(Graphics g, int rightX, int rightY, int leftX, int leftY) {
    // A negative x skips that side's sprite, so callers can draw only one edge.
    if (rightEdgeBackdrop != null && rightX >= 0) {
      rightEdgeBackdrop.draw(g, rightX, rightY);
    }
    if (leftEdgeBackdrop != null && leftX >= 0) {
      leftEdgeBackdrop.draw(g, leftX, leftY);
    }
  }

  private static void drawCursorBox(Graphics g, int x, int y, int width, int height) {
    // Same frame style as drawFramedBox but uses the static maskRenderer from paint, so it is only
    // valid during a paint call.
    g.setColor(3381606);
    g.fillRect(x, y, width, height);
    g.setColor(16777045);
    g.fillRect(x + 2, y + 2, width - 4, height - 4);
    if (cursorCorner != null) {
      int cornerWidth = cursorCorner.getWidth();
      int cornerHeight = cursorCorner.getHeight();
      g.drawImage(cursorCorner, x, y, 0);
      maskRenderer.setRegion(0, 0, cornerWidth, cornerHeight);
      maskRenderer.drawRegion(cursorCorner, x + width - cornerWidth, y, 8192);
      maskRenderer.drawRegion(cursorCorner, x, y + height - cornerHeight, 16384);
      maskRenderer.drawRegion(cursorCorner, x + width - cornerWidth, y + height - cornerHeight, 180);
    }
  }
}
