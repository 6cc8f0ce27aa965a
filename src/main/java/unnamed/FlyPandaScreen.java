/*
 * Runs a side-scrolling minigame in which holding the action key lifts the panda and releasing it
 * lets the panda fall, while wall tiles scroll left along the top and bottom edges. update steps
 * through a timed intro (phase 0, then phase 1, then play in phase 2) and checks for a win or a
 * loss; render draws the view for the current mode and phase; handleInput moves the panda and pays
 * out rewards at the end. Wall scrolling and obstacle spawning happen inside drawWalls, so they
 * advance once per rendered frame, not once per update. initLevel must run before play, because it
 * loads the images and sizes wallXs.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FlyPandaScreen extends BaseScreen
{
	
	
	/**
	 * Pixels each wall tile moves left per rendered frame during play.
	 */
	public int scrollSpeed;
	/**
	 * Vertical step in pixels, used both for rising while the key is held and for falling while it
	 * is released.
	 */
	public int fallSpeed;
	/**
	 * Left x of each wall tile. The tiles are spaced wallHalfWidth - 5 apart, so neighbours
	 * overlap by 5 pixels.
	 */
	public int[] wallXs;
	public int pandaX;
	public int pandaY;
	public int wallHeight;
	public Image wallImage;
	public Image pandaImage;
	public Image lifeImage;
	public int lifeWidth;
	/**
	 * Set while the action key is up; movePanda only moves the panda down when this is true.
	 */
	public boolean flapping;
	public boolean blinking;
	/**
	 * Counts recycled wall tiles since the last obstacle spawn and is compared against
	 * wallInterval.
	 */
	public int passCount;
	public int wallInterval;
	public int lives;
	public int maxLives;
	public boolean flipSide;
	public Obstacle[] obstacles;
	public int pandaWidth;
	public int pandaHeight;
	public int animFrame;
	public int wallHalfWidth;
	public int blinkTimer;
	public int edgeLimit;
	/**
	 * Intro and play stage within mode 1: 0 shows the first title, 1 shows the second title, and 2
	 * is live play.
	 */
	public byte phase;
	public int phaseTimer;
	public int targetScore;
	public int lifeHeight;
	
	
	
	public FlyPandaScreen(GameMidlet mid)
	{
		super(mid);
		// initLevel later replaces this with wallHalfWidth.
		edgeLimit = 23 - 6;
		// Fixed pool of 15 slots; spawnObstacle does nothing when every slot is taken.
		obstacles = new Obstacle[20 - 5];
	}

	public void render(Graphics g)
	{
		PandaCanvas.fillScreen(g, 0x0);
		switch (mode)
		{
			case 0:
				switch (submode)
				{
					case 0:
					case 1:
						{
							drawLoadingScreen(g);
							PandaCanvas.drawBackdrop(g, 0, 0);
							drawText(g, PandaCanvas.strings[124], 29, 55, 117, 110);
							break;
						}
				}
				break;
			case 1:
				switch (flag)
				{
					case 0:
						switch (phase)
						{
							case 0:
								PandaCanvas.clipFullScreen(g);
								drawLoadingScreen(g);
								drawWalls(g);
								if (backdropImage != null)
									g.drawImage(backdropImage, PandaCanvas.add(0, 0), PandaCanvas.add(0, 0), 0);
								String titleText = PandaCanvas.strings[127];
								TextFontCombo headingText = new TextFontCombo(titleText, 176, Common.textHeight, 10, Common.headingStyle, true, PandaCanvas.largeFont);
								headingText.setStyle((byte)3, 0, 0xFFFFFF, 0);
								// The panel is twice the measured text extent and is centred in
								// the 176-wide, 165-tall play area that starts at y=27.
								int textWidth = PandaCanvas.textWidth(PandaCanvas.strings[127], PandaCanvas.largeFont, Common.headingStyle) * 2;
								int textHeight = PandaCanvas.textBlockWidth(headingText, Common.textHeight) * 2;
								PandaCanvas.drawPanel(g, 
										PandaCanvas.maskDrawer, 
										null, 
										0 + (176 - textWidth) / 2, 
										27 + (165 - textHeight) / 2, 
										textWidth, 
										textHeight
								);
								headingText.draw(g, 0, 27 + (165 - Common.textHeight) / 2);
								break;
							case 1:
								PandaCanvas.clipFullScreen(g);
								drawLoadingScreen(g);
								drawWalls(g);
								if (backdropImage != null)
									g.drawImage(backdropImage, PandaCanvas.add(0, 0), PandaCanvas.add(0, 0), 0);
								String titleText2 = PandaCanvas.strings[128];
								TextFontCombo headingText2 = new TextFontCombo(titleText2, 176, Common.textHeight, 10, Common.headingStyle, true, PandaCanvas.largeFont);
								headingText2.setStyle((byte)3, 0, 0xFFFFFF, 0);
								int textWidth2 = PandaCanvas.textWidth(PandaCanvas.strings[128], PandaCanvas.largeFont, Common.headingStyle) * 2;
								int textHeight2 = PandaCanvas.textBlockWidth(headingText2, Common.textHeight) * 2;
								PandaCanvas.drawPanel(g, 
										PandaCanvas.maskDrawer, 
										null, 
										0 + (176 - textWidth2) / 2, 
										27 + (165 - textHeight2) / 2, 
										textWidth2, 
										textHeight2
								);
								headingText2.draw(g, 0, 27 + (165 - Common.textHeight) / 2);
								break;
							case 2:
								PandaCanvas.clipFullScreen(g);
								drawLoadingScreen(g);
								drawWalls(g);
								drawObstacles(g);
								drawPanda(g);
								drawLives(g);
								// The score box is 88 pixels wide plus the icon width, centred.
								// For example, a 16-pixel icon gives a width of 104 at x=36.
								int scoreTotal = 88;
								if (Hud.scoreIcon != null)
									scoreTotal += Hud.scoreIcon.getWidth();
								scoreCounter.draw(g, 0 + (176 - scoreTotal) / 2, 8, scoreTotal, 11, true);
								break;
						}
						break;
					case 1:
						drawLoadingScreen(g);
						// Flag 1 shows one loading frame and restarts the intro from phase 0; this
						// reset happens here in render, not in update.
						flag = 0;
						phase = 0;
						break;
				}
				break;
			case 2:
				switch (endPhase)
				{
					case 0:
						PandaCanvas.clipFullScreen(g);
						drawLoadingScreen(g);
						drawWalls(g);
						drawPanda(g);
						if (backdropImage != null)
							g.drawImage(backdropImage, PandaCanvas.add(0, 0), PandaCanvas.add(0, 0), 0);
						PandaCanvas.drawBackdrop(g, 0, 0);
						
						if (hasWon)
						{
							drawText(g, PandaCanvas.strings[117], 29, 73, 117, 73);
						}
						else
						{
							drawText(g, PandaCanvas.strings[116], 29, 73, 117, 73);
						}
						
						break;
				}
				break;
		}
		
	}
	
	private void drawWalls(Graphics g)
	{
		if (wallImage != null)
		{
			for (int i = 0; i < wallXs.length; i++)
			{
				// The top copy is drawn one half-width to the left and clipped to one half-width,
				// so only the image's right half shows along the top edge.
				g.setClip(
						PandaCanvas.add(wallXs[i], 0), 
						PandaCanvas.add(27, 0), 
						wallHalfWidth, 
						wallHeight
				);
				g.drawImage(wallImage, PandaCanvas.add(wallXs[i] - wallHalfWidth, 0), PandaCanvas.add(27, 0), 0);
				g.setClip(
						PandaCanvas.add(wallXs[i], 0), 
						PandaCanvas.add(192 - wallImage.getHeight(), 0), 
						wallHalfWidth, 
						wallHeight
				);
				// The bottom copy is drawn at the tile x with the same clip width, so the image's
				// left half shows along the bottom edge.
				g.drawImage(wallImage, PandaCanvas.add(wallXs[i], 0), PandaCanvas.add(192 - wallImage.getHeight(), 0), 0);
				if (mode == 1 && flag == 0 && phase == 2)
					wallXs[i] -= scrollSpeed;
			}
			if (mode == 1 && flag == 0 && phase == 2)
			{
				// Recycle the first wall tile that has scrolled off screen to the right end
				for (int i = 0; i < wallXs.length; i++)
				{
					// A tile counts as gone once its full image width lies left of x=0. The shift
					// removes it and appends a new tile one step past the previous last tile. The
					// break limits this to one recycle per frame.
					if (wallXs[i] + 2 * wallHalfWidth < 0)
					{
						for (int r = i+1; r < wallXs.length; r++)
						{
							wallXs[r-1] = wallXs[r];
						}
						wallXs[wallXs.length-1] = wallXs[wallXs.length-1-1] + (wallHalfWidth - 5);
						// With wallInterval 4, the first four recycles only count up. The fifth
						// spawns an obstacle at the former last tile and resets the count, giving
						// one obstacle every five recycles.
						if (passCount < wallInterval)
						{
							passCount++;
							break;
						}
						spawnObstacle(wallXs[wallXs.length-1-1]);
						
						passCount = 0;
						break;
					}
				}
			}
		}
		PandaCanvas.clipFullScreen(g);
	}
	
	/**
	 * The panda image holds two frames side by side. An even animFrame shifts the draw left by one
	 * frame width to show the right frame. While blinking, the sprite is drawn only on even
	 * blinkTimer values, which makes it flicker.
	 */
	private void drawPanda(Graphics g)
	{
		if (pandaImage != null)
		{
			if (!blinking)
			{
				g.setClip(pandaX, pandaY, pandaWidth, pandaHeight);
				g.drawImage(pandaImage, pandaX - (animFrame % 2 == 0 ? pandaWidth : 0), pandaY, 0);
			}
			else
			{
				if (blinkTimer % 2 == 0)
				{
					g.setClip(pandaX, pandaY, pandaWidth, pandaHeight);
					g.drawImage(pandaImage, pandaX - (animFrame % 2 == 0 ? pandaWidth : 0), pandaY, 0);
				}
			}
		}
		// animFrame cycles 0 to 10, so 10 and the following 0 are both even and show the same
		// frame twice in a row.
		if (animFrame < 10)
			animFrame++;
		else
			animFrame = 0;
		PandaCanvas.clipFullScreen(g);
	}
	
	private void drawLives(Graphics g)
	{
		if (lifeImage != null)
		{
			// Room is reserved for maxLives icons with gaps of one fifth of an icon, aligned to
			// the right edge. For example, 15-pixel icons and 3 lives give 45 + 2*3 = 51, so x =
			// 125. Only lives icons are drawn, so lost lives leave blanks on the right.
			int lifeTotalWidth = maxLives * lifeWidth + (maxLives - 1) * (lifeWidth / 5);
			int x = 176 - lifeTotalWidth;
			int y = 192 + lifeHeight;
			for (int i = 0; i < lives; i++)
			{
				g.drawImage(lifeImage, x, y, 0);
				x += lifeWidth + (lifeWidth / 5);
			}
		}
	}
	
	/**
	 * Each obstacle gets its slot index at construction, so clearing that slot lets spawnObstacle
	 * reuse it.
	 */
	public void removeObstacle(int index)
	{
		obstacles[index] = null;
	}
	
	private void spawnObstacle(int x)
	{
		for (int i = 0; i < obstacles.length; i++)
		{
			if (obstacles[i] == null)
			{
				// Toggling on each spawn alternates the obstacle type between 0 and 1.
				flipSide = !flipSide;
				if (flipSide)
				{
					obstacles[i] = new Obstacle(this, this, i, (byte) 0, x + 2);
				}
				else
				{
					obstacles[i] = new Obstacle(this, this, i, (byte) 1, x + 2);
				}
				break;
			}
		}
	}
	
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

	public void update() 
	{
		switch (mode)
		{
			case 0:
				// Submode 1 lasts a single update before it falls back to submode 0.
				if (submode == 1)
				{
					submode = 0;
					return;
				}
				break;
			case 1:
				if (flag == 0)
				{
					switch (phase)
					{
						case 0:
							if (phaseTimer < 50)
							{
								phaseTimer++;
							}
							else
							{
								phaseTimer = 0;
								phase = 1;
							}
							break;
						case 1:
							if (phaseTimer < 30)
							{
								phaseTimer++;
							}
							else
							{
								phaseTimer = 0;
								phase = 2;
								startRound(targetScore);
							}
							break;
						case 2:
							updateObstacles();
							movePanda();
							// A full score counter ends the round as a win. Blinking, which marks
							// recent damage, ends after 40 updates.
							if (scoreCounter.isComplete())
								endGame(true);
						
							if (blinking)
							{
								blinkTimer++;
								if (blinkTimer >= 40)
								{
									blinkTimer = 0;
									blinking = false;
								}
							}
						
							if (lives <= 0)
								endGame(false);
							break;
					}
				}
				break;
		}

	}

	public void handleInput() 
	{
		switch (mode)
		{
		case 0:
			if (submode == 0)
			{
				if (Input.isPressed(1048576))
				{
					changeMode((byte) 1);
					return;
				}
				handleOtherKeys();
				return;
			}
			break;
		case 1:
			if (flag == 0 && phase == 2)
			{
				if (Input.isHeld(1048576))
				{
					flapping = false;
					// The panda rises only if the whole step stays below the top wall. It does not
					// snap to the edge, so it can stop up to fallSpeed - 1 pixels short.
					if (pandaY - fallSpeed >= 27 + wallHeight)
						pandaY -= fallSpeed;
				}
				else
				{
					flapping = true;
				}
			}
			break;
		case 2:
			if (Input.isPressed(1048576) && endPhase == 0)
			{
				exitScreen();
				if (hasWon)
				{
					// The base reward depends on the bonus setting. A win then adds a per-life
					// bonus: with 2 lives left, level 2 adds 1200.
					if (!gameData.manager.settings.bonusEnabled)
					{
						gameData.score += 25;
					}
					else
					{
						gameData.score += 200;
					}
					gameData.commitScore();
					if (currentLevel == 1)
						gameData.addBonus(lives * 300);
					else if (currentLevel == 2)
						gameData.addBonus(lives * 600);
				}
			}
			break;
		}
	}
	
	private void movePanda()
	{
		if (flapping)
		{
			// The panda falls by fallSpeed, or snaps onto the bottom wall. For example, with
			// wallHeight 20 and pandaHeight 24, y is capped at 148.
			if (pandaY + pandaHeight + fallSpeed <= 192 - wallHeight)
			{
				pandaY += fallSpeed;
			}
			else
			{
				pandaY = 192 - wallHeight - pandaHeight;
			}
		}
	}
	
	public void initLevel(int levelNumber)
	{
		configure(levelNumber);
		try
		{
			pandaImage = Image.createImage("/res/flyPanda.png");
			wallImage = Image.createImage("/res/flyWall.png");
			lifeImage = Image.createImage("/res/flyLife.png");
		} catch (IOException ex)
		{
		}
		// The width is halved because the image holds two animation frames.
		pandaWidth = pandaImage.getWidth() / 2;
		pandaHeight = pandaImage.getHeight();
		pandaX = (176 - pandaWidth) / 2;
		pandaY = (192 - pandaHeight) / 2;
		lifeWidth = lifeImage.getWidth();
		lifeHeight = lifeImage.getHeight();
		loadBackground(0);
		wallHeight = wallImage.getHeight();
		wallHalfWidth = wallImage.getWidth() / 2;
		// The count covers the screen width plus four spare tiles for recycling. For example,
		// wallHalfWidth 25 gives a step of 20 and 176/20 + 4 = 12 tiles at x = 0, 20, …, 220.
		wallXs = new int[(176 / (wallHalfWidth - 5)) + 4];
		for (int i = 0; i < wallXs.length; i++)
			wallXs[i] = 0 + i*(wallHalfWidth - 5);
		edgeLimit = wallHalfWidth;
	}
	
	/**
	 * Drops the image references before asking for garbage collection, so their memory can be
	 * reclaimed.
	 */
	public void unloadImages()
	{
		pandaImage = null;
		wallImage = null;
		backdropImage = null;
		lifeImage = null;
		PandaCanvas.runGc();
	}
	
	private void configure(int levelNumber)
	{
		currentLevel = levelNumber;
		// Levels 1 and 2 differ only in targetScore. Any other number leaves these fields as they
		// were.
		switch (currentLevel)
		{
			case 1:
				scrollSpeed = 2;
				fallSpeed = 6;
				wallInterval = 4;
				maxLives = 3;
				lives = maxLives;
				targetScore = 1000;
				break;
			case 2:
				scrollSpeed = 2;
				fallSpeed = 6;
				wallInterval = 4;
				maxLives = 3;
				lives = maxLives;
				targetScore = 1300;
				break;
		}
	}

}
