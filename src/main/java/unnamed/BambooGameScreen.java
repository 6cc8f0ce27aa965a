/*
 * Lane-dodging minigame in which the pet sits at the bottom of one of five 48-pixel lanes while
 * bamboo pieces of two kinds fall toward it. Each catch moves the countdown by 40, forward for one
 * kind and back for the other. State 0 shows intro text, state 1 runs play, and state 2 shows a
 * result box whose text depends on whether the timer completed (won true) or expired.
 * update spawns pieces and checks expiry, handleInput moves the pet and leaves the screens, and
 * render draws everything while each Obstacle moves itself as it is drawn.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BambooGameScreen extends Screen
{
	public Image bambooImage;
	public Image bambooImageAlt;
	public Image petImage;

	public int petWidth;
	public int petHeight;
	public int bambooWidth;
	public int bambooHeight;

	public int laneWidth;
	public Obstacle[] obstacles;
	public int spawnInterval;
	public int frameCounter;
	public int petLane;

	public int speed;
	public int obstacleCount;
	public int spawnChance;

	/**
	 * A falling piece; index is its slot in obstacles so that it can clear itself.
	 */
	class Obstacle
	{
		public int laneX;
		public int y;
		public int speedY;
		public int index;
		public byte kind;
		public int wobble;
		public boolean wobbleDir;

		Obstacle(int index)
		{
			this.index = index;
		}

		public final void spawn(int laneX, int y, byte kind)
		{
			this.laneX = laneX;
			this.y = y;
			this.kind = kind;
			speedY = speed;
		}

		/**
		 * Movement and hit checks happen here, so pieces advance only on frames where
		 * drawObstacles runs.
		 */
		public final void render(Graphics graphics)
		{
			move();
			if (bambooImage != null && bambooImageAlt != null) 
			{
				switch (kind)
				{
					case 0:
						graphics.drawImage(bambooImage, laneX + wobble, y, 0);
						break;
					case 1:
						graphics.drawImage(bambooImageAlt, laneX + wobble, y, 0);
						break;
				}
			}
		}

	/**
	 * Pieces fall by speedY until their bottom reaches 260, where they are clamped and removed
	 * without counting as a catch.
	 * The wobble sways between -5 and 5 by one pixel per frame and only offsets drawing. A catch
	 * of kind 0 shifts the timer by 40 and kind 1 by -40; reaching the full duration ends play
	 * with restart(true).
	 */
	private void move()
	{
		if (y + bambooHeight < PetGameCanvas.add(260, 0))
		{
			y += speedY;
		}
		else
		{
			y = PetGameCanvas.add(260, 0) - bambooHeight;
		}

		if (y + bambooHeight >= PetGameCanvas.add(260, 0))
		{
			y = PetGameCanvas.add(260 - bambooHeight, 0);
			recycle();
			return;
		}

		if (wobbleDir)
		{
			wobble++;
			if (wobble >= 5)
			{
				wobbleDir = false;
			}
		}
		else
		{
			wobble--; if (wobble <= -5)
			{
				wobbleDir = true;
			}
		}

		if (hitsPet())
		{
			recycle();

			switch (kind)
			{
			case 0:
				timer.addTime(40);
				break;
			case 1:
				timer.addTime(-40);
				break;
			}

			if (isTimerComplete())
			{
				restart(true);
			}
		}
	}

	/**
	 * Rectangle overlap against the pet's box, using laneX without the wobble. The pet's left edge
	 * is laneWidth * petLane plus the centring margin; for example, lane 2 with a 30-pixel pet
	 * gives 96 + 9 = 105.
	 */
	private boolean hitsPet()
	{
		if (laneX + bambooWidth > PetGameCanvas.add(0 + laneWidth * petLane + (laneWidth - petWidth) / 2, 0))
		{
			if (laneX < PetGameCanvas.add(0 + laneWidth * petLane + (laneWidth - petWidth) / 2 + petWidth, 0))
			{
				if (y + bambooHeight > PetGameCanvas.add(260 - petHeight, 0))
				{
					if (y < PetGameCanvas.add(260 - petHeight + petHeight, 0))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private void recycle()
	{
		removeObstacle(index);
	}
	}

	public BambooGameScreen(Pet game)
	{
		super(game);
	}

	public final void update()
	{
		switch (state)
		{
			case 0:
				if (introFlag == 1)
				{
					introFlag = 0;
				}
				break;
			case 1:
				if (pageFlag == 0)
				{
					frameCounter++;
					// A piece spawns every spawnInterval frames; with level 2's value of 7 that is
					// every seventh update, after which the counter restarts.
					if (frameCounter % spawnInterval == 0)
					{
						spawnObstacle();
						frameCounter = 0;
					}

					if (timer != null && timer.tick())
					{
						restart(false);
					}
				}
				break;
		}
	}

	public final void render(Graphics graphics)
	{
		PetGameCanvas.fillScreen(graphics, 0);
		switch (state)
		{
			case 0:
				switch (introFlag)
				{
					case 0:
					case 1:
						drawHeaderFooter(graphics);

						drawTextBox(graphics, PetGameCanvas.strings[123], 40, 99, 160, 99);
						return;
				}
				break;
			case 1:
				switch (pageFlag)
				{
					case 0:
						drawHeaderFooter(graphics);

						drawPet(graphics);
						drawObstacles(graphics);

						int timerWidth = 120;
						int timerHeight = 14;

						if (CountdownTimer.clockIcon != null)
						{
							timerWidth += CountdownTimer.clockIcon.getWidth();
						}

						// The bar is 120 wide plus the clock icon width, centred in 240; with no
						// icon, x is (240 - 120) / 2 = 60.
						int timerX = 0 + (240 - timerWidth) / 2;
						int timerY = 0 + 11;

						timer.drawBar(graphics, timerX, timerY, timerWidth, timerHeight, true);
						return;
					// Runs once on entering play: it draws the pet, clears pageFlag so the next
					// frame draws the game, and sets up the timer.
					case 1:
						drawHeaderFooter(graphics);

						drawPet(graphics);

						pageFlag = 0;
						advanceTimer(2000);
						timer.addTime(-timer.total >> 1);
						return;
				}
				break;
			case 2:
				switch (menuFlag)
				{
					case 0:
						drawHeaderFooter(graphics);

						drawPet(graphics);
						PetGameCanvas.resetClip(graphics);

						if (won)
						{
							drawTextBox(graphics, PetGameCanvas.strings[117], 40, 99, 160, 99);
						}
						else
						{
							drawTextBox(graphics, PetGameCanvas.strings[116], 40, 99, 160, 99);
						}
						return;
				}
		}
	}

	public final void release()
	{
		background = null;
		bambooImage = null;
		bambooImageAlt = null;
		petImage = null;
		obstacles = null;
	}

	public final void handleInput()
	{
		switch (state)
		{
			case 0:
				if (introFlag == 0)
				{
					if (KeyInput.isHeld(1048576))
					{
						setState((byte)1);
					}
					else
					{
						advanceText();
						return;
					}
				}
				break;
			case 1:
				if (pageFlag == 0)
				{
					// Lanes wrap: moving past lane 4 returns to 0, and moving past 0 returns to 4.
					if (KeyInput.isHeld(8))
					{
						if (petLane < 4)
						{
							petLane++;
						}
						else
						{
							petLane = 0;
						}
					}
					else if (KeyInput.isHeld(4))
					{
						if (petLane > 0)
						{
							petLane--;
						}
						else
						{
							petLane = 4;
						}
					}
				}
				break;
			case 2:
				if (KeyInput.isHeld(1048576))
				{
					if (menuFlag == 0)
					{
						finish();
						// Coins are paid only after a completed round. The bonus depends on
						// level; levels other than 1 and 2 get none.
						if (won)
						{
							if (!game.petCanvas.world.bonusEnabled)
							{
								game.coins += 25;
							}
							else
							{
								game.coins += 200;
							}

							game.updateScore();

							if (level == 1)
							{
								game.addReward(1000);
							}
							else
							{
								if (level == 2)
								{
									game.addReward(2000);
								}
							}
						}
					}
				}
				break;
		}
	}

	public final boolean isTimerComplete()
	{
		if (timer.remaining >= timer.total)
		{
			return true;
		}
		return false;
	}

	public final void init(int level)
	{
		// Fifty slots match the limit checked in spawnObstacle; the pet starts in the middle lane,
		// 2.
		obstacles = new Obstacle[50];
		petLane = 2;

		setLevel(level);

		try {
			bambooImage = Image.createImage("/res/cbBamboo0.png");
			bambooImageAlt = Image.createImage("/res/cbBamboo1.png");
			petImage = Image.createImage("/res/cbPet.png");}
			catch (IOException ex) 
			{ex.printStackTrace();}

		bambooWidth = bambooImage.getWidth();
		bambooHeight = bambooImage.getHeight();
		petWidth = petImage.getWidth();
		petHeight = petImage.getHeight();

		laneWidth = 48;
		startTimer(0);
	}

	/**
	 * Only levels 1 and 2 assign values; level 2 spawns more often, falls faster and gives more
	 * kind-1 pieces.
	 */
	private void setLevel(int level)
	{
		this.level = level;
		switch (level)
		{
		case 1:
			spawnInterval = 10;
			speed = 5;
			spawnChance = 40;
			break;
		case 2:
			spawnInterval = 7;
			speed = 6;
			spawnChance = 50;
			break;
		}
	}

	private void drawPet(Graphics graphics)
	{
		if (petImage != null)
		{
			graphics.drawImage(petImage, 0 + laneWidth * petLane + (laneWidth - petWidth) / 2, 260 - petHeight, 0);
		}
	}

	private void drawObstacles(Graphics graphics)
	{
		for (int i = 0; i < obstacles.length; i++)
		{
			if (obstacles[i] != null)
			{

				obstacles[i].render(graphics);
			}
		}
	}

	public final void removeObstacle(int index)
	{
		obstacles[index] = null;
		obstacleCount--;
	}

	/**
	 * Fills the first free slot with a piece in a random lane from 0 to 4, centred in that lane. A
	 * roll from 0 to 99 above spawnChance gives kind 0, otherwise kind 1; with level 1's 40, rolls
	 * 0 to 40 give kind 1, which is 41 in 100. Nothing happens when all 50 slots are in use.
	 */
	private void spawnObstacle()
	{
		if (obstacleCount < obstacles.length)
		{
			for (int i = 0; i < obstacles.length; i++)
			{
				if (obstacles[i] == null)
				{
					obstacles[i] = new Obstacle(i);

					int lane = Math.abs(random.nextInt() % 5);

					byte kind = 0;

					int roll = Math.abs(random.nextInt() % 100);
					if (roll > spawnChance)
					{
						kind = 0;
					}
					else
					{
						kind = 1;
					}

					obstacles[i].spawn(PetGameCanvas.add((0 + laneWidth * lane) + (laneWidth - bambooWidth) / 2, 0), PetGameCanvas.add(0 + 37, 0), kind);
					obstacleCount++;
					return;
				}
			}
		}
	}
}
