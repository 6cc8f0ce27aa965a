/*
 * Runs the flying minigame through three states: state 0 shows intro text until the key is held,
 * state 1 shows two timed messages and then plays, and state 2 shows text chosen by won and pays
 * out when the key is held. During play, update moves the columns and lets the panda fall,
 * handleInput lifts it, and restart is called when the timer ends or lives reach 0. drawWalls
 * draws the wall rows and also scrolls them and spawns columns, so scrolling follows the render
 * rate. WallColumn reads the panda fields and changes lives and isBlinking. init must run before
 * the first frame.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Play screen in which the panda flies between a scrolling top and bottom wall row while wall
 * columns scroll in from the right. The play area spans y 37 to 260 (223 px) on a 240 px wide
 * screen.
 */
public final class FlyScreen extends Screen {
	/**
	 * Pixels the wall rows and columns move left per play frame.
	 */
	public int scrollSpeed;
	/**
	 * Pixels the panda moves up per frame while the key is down, and down per frame while falling.
	 */
	public int riseSpeed;
	public int pandaX;
	public int pandaY;
	public Image pandaImage;
	/**
	 * Cycles 0 to 10, one step per drawPanda call; its parity picks the sprite half.
	 */
	public int animFrame;
	public Image wallImage;
	public Image lifeImage;
	/**
	 * Half the image width, since the sheet holds two frames side by side.
	 */
	public int pandaWidth;
	public int pandaHeight;
	/**
	 * Counts recycled wall tiles since the last column spawn.
	 */
	public int wallCounter;
	public int maxLives;
	public int lifeWidth;
	public int lifeHeight;
	/**
	 * X positions of the wall tiles, ordered left to right and spaced wallWidth - 5 apart, so
	 * neighbouring tiles overlap by 5 px.
	 */
	public int[] wallOffsets;
	public int wallWidth;
	public int wallHeight;
	public int roundLength;
	public int lives;
	public int wallsPerSpawn;
	/**
	 * Fifteen slots, null when free; a column clears its own slot through removeObstacle.
	 */
	public WallColumn[] obstacles;
	public int columnWidth;
	/**
	 * Toggled on each spawn, so columns alternate between top and bottom.
	 */
	public boolean spawnTop;
	public boolean isFalling;
	public boolean isBlinking;
	/**
	 * Frames since the last hit, up to 40; hits are ignored while isBlinking is set.
	 */
	public int blinkTimer;
	/**
	 * Frame counter for the two timed messages.
	 */
	public int tick;
	/**
	 * 0 and 1 are the timed messages, 2 is play.
	 */
	public byte stepIndex;
	
	public FlyScreen(Pet game) {
		super(game);
		// Kept until init replaces it with wallWidth.
		columnWidth = 24;
		obstacles = new WallColumn[15];
	}
	
	public final void render(Graphics g) {
		PetGameCanvas.fillScreen(g, 0);
		
		switch(state) {
			case 0: {
				switch(introFlag) {
					case 0:
					case 1: {
						drawHeaderFooter(g);
						drawTextBox(g, PetGameCanvas.strings[124], 40, 99, 160, 99);
						return;
					}
					default: {
						return;
					}
				}
			}
			case 1: {
				switch(pageFlag) {
					case 0: {
						switch(stepIndex) {
							case 0: {
								PetGameCanvas.resetClip(g);
								drawHeaderFooter(g);
								drawWalls(g);
								if(background != null) {
									g.drawImage(background, PetGameCanvas.add(0, 0), PetGameCanvas.add(0, 0), 0);
								}
								
								PagedText box = new PagedText(PetGameCanvas.strings[127], 240, FontMetrics.largeHeight, 10, FontMetrics.font, true, PetGameCanvas.fontLarge);
								box.setStyle((byte)3, 0, 16777215, 0);
								// The panel is twice the text's size and is centred in the 240 by
								// 223 play area. For example, 80 px of text gives a 160 px panel
								// at x 40.
								int panelWidth = PetGameCanvas.textWidth(PetGameCanvas.strings[127], PetGameCanvas.fontLarge, FontMetrics.font) * 2;
								int panelHeight = PetGameCanvas.textBlockHeight(box, FontMetrics.largeHeight) * 2;
								int panelX = 0 + (240 - panelWidth) / 2;
								PetGameCanvas.drawPanel(g, PetGameCanvas.cornerMask, null, panelX, 37 + (223 - panelHeight) / 2, panelWidth, panelHeight);
								box.draw(g, 0, 37 + (223 - FontMetrics.largeHeight) / 2);
								return;
							}
							case 1: {
								PetGameCanvas.resetClip(g);
								drawHeaderFooter(g);
								drawWalls(g);
								if(background != null) {
									g.drawImage(background, PetGameCanvas.add(0, 0), PetGameCanvas.add(0, 0), 0);
								}
								
								PagedText box = new PagedText(PetGameCanvas.strings[128], 240, FontMetrics.largeHeight, 10, FontMetrics.font, true, PetGameCanvas.fontLarge);
								box.setStyle((byte)3, 0, 16777215, 0);
								int panelWidth = PetGameCanvas.textWidth(PetGameCanvas.strings[128], PetGameCanvas.fontLarge, FontMetrics.font) * 2;
								int panelHeight = PetGameCanvas.textBlockHeight(box, FontMetrics.largeHeight) * 2;
								int panelX = 0 + (240 - panelWidth) / 2;
								PetGameCanvas.drawPanel(g, PetGameCanvas.cornerMask, null, panelX, 37 + (223 - panelHeight) / 2, panelWidth, panelHeight);
								box.draw(g, 0, 37 + (223 - FontMetrics.largeHeight) / 2);
								return;
							}
							case 2: {
								PetGameCanvas.resetClip(g);
								drawHeaderFooter(g);
								drawWalls(g);
								drawObstacles(g);
								drawPanda(g);
								drawLives(g);
								int barWidth = 120;
								// The bar widens by the clock icon's width and stays centred.
								// For example, a 40 px clock icon gives a 160 px bar at x 40.
								if(CountdownTimer.clockIcon != null) {
									barWidth = 120 + CountdownTimer.clockIcon.getWidth();
								}
								timer.drawBar(g, 0 + (240 - barWidth) / 2, 11, barWidth, 14, true);
								return;
							}
							default: {
								return;
							}
						}
					}
					case 1: {
						drawHeaderFooter(g);
						// Drawing this page also resets to the first message, so the next frame
						// starts the sequence again.
						pageFlag = 0;
						stepIndex = 0;
						return;
					}
					default: {
						return;
					}
				}
			}
			case 2: {
				switch(menuFlag) {
					case 0: {
						PetGameCanvas.resetClip(g);
						drawHeaderFooter(g);
						drawWalls(g);
						drawPanda(g);
						if(background != null) {
							g.drawImage(background, PetGameCanvas.add(0, 0), PetGameCanvas.add(0, 0), 0);
						}
						
						if(won) {
							drawTextBox(g, PetGameCanvas.strings[117], 40, 99, 160, 99);
							return;
						}
						
						drawTextBox(g, PetGameCanvas.strings[116], 40, 99, 160, 99);
					}
					default: {
						return;
					}
				}
			}
			default: {
				return;
			}
		}
	}
	
	public final void update() {
		switch(state) {
			case 0: {
				// Clearing the flag here is what lets handleInput act on the intro.
				if(introFlag == 1) {
					introFlag = 0;
				}
				break;
			}
			case 1: {
				if(pageFlag == 0) {
					switch(stepIndex) {
						case 0: {
							// The first message stays for 51 updates: 50 to count tick up, one to
							// switch.
							if(tick < 50) {
								++tick;
							} else {
								tick = 0;
								stepIndex = 1;
							}
							break;
						}
						case 1: {
							if(tick < 30) {
								++tick;
							} else {
								tick = 0;
								stepIndex = 2;
								// The round length depends on difficulty and is applied once, when
								// play begins.
								advanceTimer(roundLength);
							}
							break;
						}
						case 2: {
							updateObstacles();
							movePanda();
							if(timer.tick()) {
								// Called with true when the timer reports it is done.
								restart(true);
							}
							
							// While blinking, hits are ignored and drawPanda shows the panda only
							// on even blinkTimer values, for 40 frames.
							if(isBlinking) {
								++blinkTimer;
								if(blinkTimer >= 40) {
									isBlinking = false;
									blinkTimer = 0;
								}
							}
							
							// lives is lowered by WallColumn.move during updateObstacles.
							if(lives <= 0) {
								restart(false);
							}
						}
					}
				}
				
			}
		}
	}
	
	public final void handleInput() {
		switch(state) {
			case 0: {
				if(introFlag == 0) {
					// The key either starts play or advances the intro text.
					if(KeyInput.isHeld(1048576)) {
						setState((byte)1);
					} else {
						advanceText();
					}
				}
				break;
			}
			case 1: {
				if(pageFlag == 0) {
					if(stepIndex == 2) {
						// Holding the key moves the panda up, but never into the top wall, whose
						// bottom edge is at 37 + wallHeight. Releasing it lets movePanda carry the
						// panda down.
						if(KeyInput.isDown(1048576)) {
							isFalling = false;
							if(pandaY - riseSpeed >= 37 + wallHeight) {
								pandaY -= riseSpeed;
							}
						} else {
							isFalling = true;
						}
					}
				}
				break;
			}
			case 2: {
				if(KeyInput.isHeld(1048576)) {
					if(menuFlag == 0) {
						// The reward is paid only when won; finish runs first in either case.
						finish();
						if(won) {
							// The base reward depends on world.bonusEnabled. The bonus for each remaining
							// life depends on difficulty, for example 2 lives at difficulty 2 adds
							// 1200.
							if(!game.petCanvas.world.bonusEnabled) {
								game.coins += 25;
							} else {
								game.coins += 200;
							}

							game.updateScore();
							if(level == 1) {
								game.addReward(lives * 300);
							} else if(level == 2) {
								game.addReward(lives * 600);
							}
						}
					}
				}
			}
		}
	}
	
	public final void init(int level) {
		setDifficulty(level);
		try {
			pandaImage = Image.createImage("/res/flyPanda.png");
			wallImage = Image.createImage("/res/flyWall.png");
			lifeImage = Image.createImage("/res/flyLife.png");
		} catch (IOException ex) {}
		pandaWidth = pandaImage.getWidth() / 2;
		pandaHeight = pandaImage.getHeight();
		pandaX = (240 - pandaWidth) / 2;
		// Centres the panda; for example, a 40 px tall panda starts at y 110.
		pandaY = (260 - pandaHeight) / 2;
		lifeWidth = lifeImage.getWidth();
		lifeHeight = lifeImage.getHeight();
		// The timer starts at 0; roundLength is added only when play begins.
		startTimer(0);
		
		wallHeight = wallImage.getHeight();
		wallWidth = wallImage.getWidth() / 2;
		// Enough tiles to span 240 px plus spares. For example, wallWidth 25 gives a 20 px step
		// and 240/20 + 4 = 16 tiles. wallWidth must exceed 5.
		wallOffsets = new int[240 / (wallWidth - 5) + 4];
		
		for(int index = 0; index < wallOffsets.length; ++index) {
			wallOffsets[index] = 0 + index * (wallWidth - 5);
		}

		columnWidth = wallWidth;
	}
	
	public final void release() {
		pandaImage = null;
		wallImage = null;
		background = null;
		lifeImage = null;
		PetGameCanvas.collectGarbage();
	}
	
	private void setDifficulty(int level) {
		// Only levels 1 and 2 set values; any other level keeps the previous ones. The two levels
		// differ only in round length.
		switch(this.level = level) {
			case 1: {
				scrollSpeed = 2;
				riseSpeed = 6;
				wallsPerSpawn = 4;
				lives = maxLives = 3;
				roundLength = 1000;
				break;
			}
			case 2: {
				scrollSpeed = 2;
				riseSpeed = 6;
				wallsPerSpawn = 4;
				lives = maxLives = 3;
				roundLength = 1300;
			}
		}
	}
	
	/**
	 * Called by a WallColumn once it has scrolled off screen.
	 */
	public final void removeObstacle(int slot) {
		obstacles[slot] = null;
	}
	
	/**
	 * Takes the first free slot; when all 15 are in use, nothing spawns and spawnTop stays
	 * unchanged.
	 */
	private void addObstacle(int x) {
		for(int slot = 0; slot < obstacles.length; ++slot) {
			if(obstacles[slot] == null) {
				spawnTop = !spawnTop;
				if(spawnTop) {
					obstacles[slot] = new WallColumn(this, this, slot, (byte)0, x + 2);
				} else {
					obstacles[slot] = new WallColumn(this, this, slot, (byte)1, x + 2);
				}
				break;
			}
		}
	}
	
	private void updateObstacles() {
		// A column may clear its own slot during move, so each slot is checked for null.
		for(int slot = 0; slot < obstacles.length; ++slot) {
			if(obstacles[slot] != null) {
				obstacles[slot].move();
			}
		}
	}
	
	private void drawObstacles(Graphics g) {
		for(int slot = 0; slot < obstacles.length; ++slot) {
			if(obstacles[slot] != null) {
				obstacles[slot].draw(g);
			}
		}
	}
	
	private void drawWalls(Graphics g) {
		if(wallImage != null) {
			for(int col = 0; col < wallOffsets.length; ++col) {
				// The top row clips to wallWidth and draws the image shifted left by wallWidth, so
				// it shows the right half; the bottom row shows the left half.
				g.setClip(PetGameCanvas.add(wallOffsets[col], 0), PetGameCanvas.add(37, 0), wallWidth, wallHeight);
				g.drawImage(wallImage, PetGameCanvas.add(wallOffsets[col] - wallWidth, 0), PetGameCanvas.add(37, 0), 0);
				g.setClip(PetGameCanvas.add(wallOffsets[col], 0), PetGameCanvas.add(260 - wallImage.getHeight(), 0), wallWidth, wallHeight);
				g.drawImage(wallImage, PetGameCanvas.add(wallOffsets[col], 0), PetGameCanvas.add(260 - wallImage.getHeight(), 0), 0);
				if(state == 1 && pageFlag == 0 && stepIndex == 2) {
					wallOffsets[col] -= scrollSpeed;
				}
			}

			// At most one tile is recycled per frame, because of the break.
			if(state == 1 && pageFlag == 0 && stepIndex == 2) {
				for(int col = 0; col < wallOffsets.length; ++col) {
					// A tile is recycled once its x is below -2 * wallWidth, for example below -50
					// when wallWidth is 25.
					if(wallOffsets[col] + wallWidth * 2 < 0) {
						for(int next = col + 1; next < wallOffsets.length; ++next) {
							wallOffsets[next - 1] = wallOffsets[next];
						}

						// After the shift the old last tile sits at length - 2, and the new tile
						// goes one step to its right.
						wallOffsets[wallOffsets.length - 1] = wallOffsets[wallOffsets.length - 2] + (wallWidth - 5);
						// A column spawns on every (wallsPerSpawn + 1)th recycled tile, so every
						// fifth tile with 4, over the former last tile.
						if(wallCounter >= wallsPerSpawn) {
							addObstacle(wallOffsets[wallOffsets.length - 2]);
							wallCounter = 0;
						} else {
							++wallCounter;
						}
						break;
					}
				}
			}
		}

		PetGameCanvas.resetClip(g);
	}
	
	private void drawPanda(Graphics g) {
		if(pandaImage != null) {
			if(!isBlinking) {
				g.setClip(pandaX, pandaY, pandaWidth, pandaHeight);
				// Even animFrame values show the right half of the sheet, odd values the left
				// half.
				g.drawImage(pandaImage, pandaX - (animFrame % 2 == 0 ? pandaWidth : 0), pandaY, 0);
			} else if(blinkTimer % 2 == 0) {
				g.setClip(pandaX, pandaY, pandaWidth, pandaHeight);
				g.drawImage(pandaImage, pandaX - (animFrame % 2 == 0 ? pandaWidth : 0), pandaY, 0);
			}
		}

		if(animFrame < 10) {
			++animFrame;
		} else {
			animFrame = 0;
		}

		PetGameCanvas.resetClip(g);
	}
	
	private void movePanda() {
		if(isFalling) {
			// The bottom wall is the floor. For example, wallHeight 20 and pandaHeight 30 give a
			// lowest y of 210.
			if(pandaY + pandaHeight + riseSpeed <= 260 - wallHeight) {
				pandaY += riseSpeed;
			} else {
				pandaY = 260 - wallHeight - pandaHeight;
			}
		}
	}
	
	private void drawLives(Graphics g) {
		if(lifeImage != null) {
			// The row is sized for maxLives icons with gaps of lifeWidth / 5 and is right-aligned,
			// but only lives icons are drawn. For example, lifeWidth 20 and 3 lives give 68 px
			// starting at x 172.
			int rowWidth = lifeWidth * maxLives + (maxLives - 1) * (lifeWidth / 5);
			int x = 240 - rowWidth;
			int y = 260 + lifeHeight;

			for(int life = 0; life < lives; ++life) {
				g.drawImage(lifeImage, x, y, 0);
				x += lifeWidth + lifeWidth / 5;
			}
		}
	}
}
