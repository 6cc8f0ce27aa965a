/*
 * Base for the game's self-contained screens. It holds a small state machine (state, lastState,
 * nextState and the per-state introFlag, pageFlag and menuFlag), an optional CountdownTimer, a lazily
 * built PagedText and shared drawing helpers. Subclasses drive it through update, handleInput and
 * render. setState marks the flags of the states being left and entered, restart jumps straight to
 * state 2 with a fresh text page, and finish records completion.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen 
{
	public byte state;

	public byte lastState;

	public byte nextState;

	public byte pageFlag;

	public byte introFlag;

	public byte menuFlag;

	public Random random = new Random();

	public CountdownTimer timer;

	public boolean finished;

	public boolean won;

	public Image background;

	public int level;

	public PagedText textPage;

	public Pet game;

	public Screen(Pet game)
	{
		this.game = game;
	}

	public abstract void update();

	public abstract void render(Graphics graphics);

	public abstract void release();

	public abstract void handleInput();

	/**
	 * Only leaving state 0 switches state at once. Leaving 1 or 2 just marks that state's flag
	 * with 2 and leaves state unchanged, so the caller must assign state itself, as restart does.
	 * Entering a state sets its flag to 1.
	 */
	public final void setState(byte next)
	{
		lastState = state;
		nextState = next;

		switch (lastState)
		{
			case 0:
				state = nextState;
				break;
			case 1:
				pageFlag = 2;
				break;
			case 2:
				menuFlag = 2;
				break;
		}

		switch (nextState)
		{
			case 0:
				introFlag = 1;
				break;
			case 1:
				pageFlag = 1;
				break;
			case 2:
				menuFlag = 1;
				break;
		}
	}

	public abstract void init(int level);

	public final void startTimer(int duration)
	{
		timer = new CountdownTimer(duration);
	}

	public final void advanceTimer(int amount)
	{
		if (timer != null)
		{
			timer.reset(amount);
		}
	}

	public final void finish()
	{
		finished = true;
	}

	public final void drawTextBox(Graphics graphics, String text, int x, int y, int width, int height)
	{
		int x2 = PetGameCanvas.add(x, 0);
		int y2 = PetGameCanvas.add(y, 0);

		int arrowHeight = PetGameCanvas.imageHeight(PetGameCanvas.arrowImage);
		int arrowWidth = PetGameCanvas.frameWidth(PetGameCanvas.arrowImage);

		int textLines = (height - 12 - arrowHeight * 2) / FontMetrics.smallHeight;

		if (textPage == null)
		{
			textPage = new PagedText(text, width - 48, FontMetrics.smallHeight, textLines, FontMetrics.font, true, PetGameCanvas.fontSmall);
			textPage.setStyle((byte)3, 0, 16777215, 0);
		}

		PetGameCanvas.drawFramedBox(graphics, x2, y2, width, height, true);

		if (textPage.lines.length < textLines)
		{
			textPage.draw(graphics, x2 + 24, y2 + 6 + arrowHeight + (height - 12 - arrowHeight * 2 - textPage.lines.length * FontMetrics.smallHeight) / 2);
		}
		else
		{
			textPage.draw(graphics, x2 + 24, y2 + 6 + arrowHeight + (height - 12 - arrowHeight * 2 - textLines * FontMetrics.smallHeight) / 2);
		}

		if (textPage.page > 0)
		{
			PetGameCanvas.drawSpriteFrame(graphics, PetGameCanvas.arrowImage, 2, x2 + (width - arrowWidth) / 2, y2 + 6 + 1);
		}
		if (textPage.page < textPage.pageCount - 1)
		{
			PetGameCanvas.drawSpriteFrame(graphics, PetGameCanvas.arrowImage, 1, x2 + (width - arrowWidth) / 2, y2 + height - 6 - arrowHeight - 1);
		}
	}

	public final void restart(boolean won)
	{
		this.won = won;
		setState((byte)2);

		// This assignment is needed because setState leaves state unchanged when leaving state 1.
		// Clearing textPage makes the next text box wrap its new text instead of reusing the old
		// pages.
		state = nextState;
		menuFlag = 0;
		textPage = null;
	}

	public final void drawHeaderFooter(Graphics graphics)
	{
		PetGameCanvas.fillScreen(graphics, 0);

		graphics.setColor(11193446);
		graphics.fillRect(0, 0, 240, 37);

		graphics.setColor(16777215);
		graphics.fillRect(0, 34, 240, 1);
		graphics.setColor(3355443);
		graphics.fillRect(0, 35, 240, 1);
		graphics.setColor(16777130);
		graphics.fillRect(0, 36, 240, 1);

		graphics.setColor(11193446);
		graphics.fillRect(0, 261, 240, 37);

		graphics.setColor(16777130);
		graphics.fillRect(0, 261, 240, 1);
		graphics.setColor(3355443);
		graphics.fillRect(0, 262, 240, 1);
		graphics.setColor(16777215);
		graphics.fillRect(0, 263, 240, 1);
	}

	public final void advanceText()
	{
		if (textPage != null)
		{
			textPage.scroll((byte)1);
		}
	}
}
