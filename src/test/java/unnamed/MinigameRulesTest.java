/*
 * Checks the rules of the three minigame screens without a pet. Each screen is built with a null
 * argument and started with init(1), and then its fields are set directly. It is then stepped with
 * update or render, and the test asserts on the timer, lives, blink flag or collected value that
 * result. All renders go to one shared off-screen Graphics.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the three minigames rest on, on the screens alone (no pet: nothing pays out here). */
@RunWith(InEmulator.class)
public class MinigameRulesTest {
    /**
     * The off-screen image has the game's 240 x 298 screen size, so render calls need no display.
     */
    private final Graphics g = Image.createImage(240, 298).getGraphics();

    @Test
    public void aCaughtBambooMovesTheTimerByItsKindAndAFullTimerWins() {
        BambooGameScreen game = new BambooGameScreen(null);
        game.init(1);
        game.advanceTimer(2000);
        // Worked cases: kind 0 at 1000 gives 1040, and kind 1 at 1000 gives 960. Kind 0 at 1960
        // reaches 2000, the amount advanceTimer set, which must end the game as won.
        int[] expected = {1040, 960, 2000};
        int[] before = {1000, 1000, 1960};
        byte[] kinds = {0, 1, 0};
        for (int i = 0; i < 3; i++) {
            game.timer.remaining = before[i];
            // A fresh obstacle is made each round, since a catch clears the slot to null.
            game.obstacles[0] = game.new Obstacle(0);
            // Just above the pet in its lane: the next move lands on it.
            game.obstacles[0].spawn(game.laneWidth * game.petLane + (game.laneWidth - game.bambooWidth) / 2,
                    260 - game.petHeight - game.bambooHeight, kinds[i]);
            // Render moves the obstacle as well as drawing it, so the catch and the timer change
            // are checked right after this call.
            game.obstacles[0].render(this.g);
            assertEquals(expected[i], game.timer.remaining);
            assertNull(game.obstacles[0]);
        }
        assertEquals(2, game.state);
        assertTrue(game.won);
    }

    @Test
    public void aWallHitCostsOneLifeAndBlinksFortyUpdates() {
        FlyScreen game = new FlyScreen(null);
        game.init(1);
        game.state = 1;
        game.stepIndex = 2;
        game.advanceTimer(1000);
        // The column starts on the panda's x, and on the next line its y, so the very first update
        // is a hit.
        game.obstacles[0] = new WallColumn(game, game, 0, (byte) 1, game.pandaX);
        game.obstacles[0].posY = game.pandaY;
        game.update();
        assertEquals(2, game.lives);
        // The column stays on the panda for a dozen updates more; the blink keeps it harmless.
        for (int i = 1; i < 39; i++) {
            game.update();
        }
        assertEquals(2, game.lives);
        // The hit plus 38 more updates makes 39 updates in all, and the blink still holds; the
        // 40th update ends it.
        assertTrue(game.isBlinking);
        game.update();
        assertFalse(game.isBlinking);
    }

    @Test
    public void aStoneTheHandTouchesIsReeledInAndItsValueAdded() {
        HookGame game = new HookGame(null);
        game.init(1);
        game.setState((byte) 1);
        game.render(this.g);
        game.update();
        // Only stone 0 is left, so the cast can touch nothing else.
        for (int i = 1; i < game.stones.length; i++) {
            game.stones[i] = null;
        }
        Stone stone = game.stones[0];
        // 60 pixels out along the arm, where the cast hand passes.
        stone.x = game.originX + MathUtil.toPixel(60 * MathUtil.cosOf(game.swingAngle)) - stone.width / 2;
        stone.y = game.originY + MathUtil.toPixel(60 * MathUtil.sinOf(game.swingAngle)) - stone.height / 2;
        // Mode 1 is set by hand. The loop stops once it changes, and it is capped at 300 steps so
        // a miss fails the assertion instead of looping forever.
        game.mode = 1;
        for (int i = 0; i < 300 && game.mode == 1; i++) {
            game.update();
            game.render(this.g);
        }
        // Reeling the stone in adds its value to collected and empties its slot.
        assertEquals(stone.value, game.collected);
        assertNull(game.stones[0]);
    }
}
