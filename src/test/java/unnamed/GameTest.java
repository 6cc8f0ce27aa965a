/*
 * Plays the program itself through Play's key presses and frame steps, then reads canvas, pet and
 * scene fields and sampled screen pixels. toTitle is the common way in and newPet builds on it.
 * choose, playGame and collect then work from the room with the pet made there. Every test begins
 * by starting with wipeSaves true; only the continue test later restarts with toTitle(false) to
 * keep its save. Canvas states used: 5 at first, 15 sound question, 16 cover, 3 title, 8 name
 * entry, 0 room, 1 minigame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The jobs of the running game, by keys and frames on the canvas as the program joins it. */
@RunWith(InEmulator.class)
public class GameTest {
    /**
     * Colours sampled at the probe pixels: the stage-0 and stage-1 pet bodies, and the night sky
     * read at (2, 120).
     */
    private static final int PET0 = 0xf0f0f0, PET1 = 0xc8c8c8, NIGHT = 0x141e50;
    /** Above the feet of the stage-0 pet: covered while it stands, free while it lies. */
    private static final int PET_X = 120, PET_Y = 200;

    /** A fresh or restarted program, from the splash through the sound question to the title menu. */
    static PetGameCanvas toTitle(boolean wipeSaves) throws Exception {
        PetGameCanvas canvas = Play.start(wipeSaves);
        Play.press(Play.FIRE);
        // untilState is true only if state 15 is reached within its limit of 600.
        assertTrue(Play.untilState(15, 600));
        // FIRE answers the sound question and shows the cover (16). One frame passes before the
        // next FIRE reaches the title menu (3).
        Play.press(Play.FIRE);
        assertEquals(16, canvas.state);
        Play.frames(1);
        Play.press(Play.FIRE);
        assertEquals(3, canvas.state);
        return canvas;
    }

    /** New game with the name ABCDE, up to the room. */
    static Pet newPet() throws Exception {
        PetGameCanvas canvas = toTitle(true);
        // FIRE on the title's first entry opens name entry (8).
        Play.press(Play.FIRE);
        assertEquals(8, canvas.state);
        // Slot s gets s DOWN presses before RIGHT moves on, so starting from A the slots read A,
        // B, C, D, E: slot 0 gets no press, slot 4 gets four.
        for (int slot = 0; slot < 5; slot++) {
            for (int i = 0; i < slot; i++) {
                Play.press(Play.DOWN);
            }
            Play.press(Play.RIGHT);
        }
        Play.press(Play.FIRE);
        // FIRE confirms the name. One frame after the room (0) appears it has been drawn, so
        // pixels can be read.
        assertTrue(Play.untilState(0, 600));
        Play.frames(1);
        return canvas.pet;
    }

    /** Picks entry of the list over main button (or button 3 itself when entry is -1). */
    static void choose(int button, int entry) {
        // RIGHT steps mainIndex along the buttons until it reaches the wanted one, and FIRE then
        // opens that button's list.
        while (Play.canvas.mainIndex != button) {
            Play.press(Play.RIGHT);
        }
        Play.press(Play.FIRE);
        for (int i = 0; i < entry; i++) {
            Play.press(Play.DOWN);
        }
        if (entry >= 0) {
            Play.press(Play.FIRE);
        }
    }

    /** Starts game entry of the games list and closes its intro. */
    private static Screen playGame(int entry) throws Exception {
        // Button 2 holds the games list. The scene opens in its intro (state 0) with a text box,
        // and FIRE moves it to play (state 1).
        choose(2, entry);
        assertTrue(Play.untilState(1, 600));
        Screen game = Play.canvas.scene;
        assertEquals(0, game.state);
        Play.frames(1);
        assertTrue(textShows());
        Play.press(Play.FIRE);
        assertEquals(1, game.state);
        return game;
    }

    /** Glyph outline anywhere between header and footer: a box's text is on screen. */
    private static boolean textShows() {
        // Scans rows 37 to 260 across the 240-pixel width for 0x202020, the glyph outline colour
        // that BitmapFontTest counts.
        for (int y = 37; y < 261; y++) {
            for (int x = 0; x < 240; x++) {
                if (Play.pixel(x, y) == 0x202020) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Confirms the result box and waits for the room; the pet's score then holds the pay. */
    private static void collect(Pet pet, int coins) throws Exception {
        // The scene must be in its result state (2) with won set before its box is drawn and
        // confirmed.
        assertEquals(2, Play.canvas.scene.state);
        assertTrue(Play.canvas.scene.won);
        Play.frames(1);
        assertTrue(textShows());
        Play.press(Play.FIRE);
        assertTrue(Play.untilState(0, 600));
        assertEquals(coins, pet.coins);
        assertEquals(coins, pet.score);
    }

    @Test
    public void startsWithLogoSoundQuestionCoverAndTitleMenu() throws Exception {
        // One frame after start the canvas is in state 5. The sound question (15) is then awaited
        // with a longer limit of 900.
        PetGameCanvas canvas = Play.start(true);
        Play.frames(1);
        assertEquals(5, canvas.state);
        assertTrue(Play.untilState(15, 900));
        // RIGHT_SOFT answers the question with sound off and still moves on to the cover.
        Play.press(Play.RIGHT_SOFT);
        assertFalse(canvas.soundOn);
        assertEquals(16, canvas.state);
        Play.frames(1);
        Play.press(Play.FIRE);
        assertEquals(3, canvas.state);
        assertFalse(canvas.hasPet);
    }

    @Test
    public void aNamedNewPetStandsInTheRoomUnderCloudsByDayAndNight() throws Exception {
        Pet pet = newPet();
        assertEquals("ABCDE", pet.name);
        assertEquals(PET0, Play.pixel(PET_X, PET_Y));
        boolean cloud = false;
        for (int i = 0; i < Play.canvas.clouds.length; i++) {
            cloud |= Play.canvas.clouds[i].active;
        }
        assertTrue(cloud);
        // With worldTime at 5000 it is night two frames later, with the night colour at the left
        // edge. At 8000 it is day again, and that return counts the pet's first day.
        Play.canvas.world.worldTime = 5000;
        Play.frames(2);
        assertFalse(Play.canvas.world.isDay);
        assertEquals(NIGHT, Play.pixel(2, 120));
        Play.canvas.world.worldTime = 8000;
        Play.frames(2);
        assertTrue(Play.canvas.world.isDay);
        assertEquals(1, pet.days);
        assertNotEquals(NIGHT, Play.pixel(2, 120));
    }

    @Test
    public void eachFoodFeedsThePet() throws Exception {
        Pet pet = newPet();
        // hunger and mood are reset to 50 before each food, so each check adds just that food's
        // FOOD_EFFECTS entry: column 0 to hunger, column 2 to mood.
        for (int food = 0; food < 3; food++) {
            pet.hunger = 50;
            pet.mood = 50;
            choose(0, food);
            // actionType is 2 while the food action runs; after ACTION_FRAMES frames it is back to
            // 0.
            assertEquals(2, pet.actionType);
            assertEquals(50 + Pet.FOOD_EFFECTS[food][0], pet.hunger);
            assertEquals(50 + Pet.FOOD_EFFECTS[food][2], pet.mood);
        }
        Play.frames(Pet.ACTION_FRAMES);
        assertEquals(0, pet.actionType);
    }

    @Test
    public void eachItemActsAndTheBedPutsThePetToSleepAndWakesIt() throws Exception {
        Pet pet = newPet();
        for (int item = 0; item < 3; item++) {
            pet.cleanness = 50;
            pet.mood = 50;
            // Items are entries 0–2 of button 1. Columns 1 and 2 of ITEM_EFFECTS go to cleanness
            // and mood, and actionType becomes 3.
            choose(1, item);
            assertEquals(3, pet.actionType);
            assertEquals(50 + Pet.ITEM_EFFECTS[item][1], pet.cleanness);
            assertEquals(50 + Pet.ITEM_EFFECTS[item][2], pet.mood);
        }
        // Entry 3 is the bed: the pet sleeps and no longer covers the probe. Picking the bed again
        // wakes it to IDLE after ACTION_FRAMES.
        choose(1, 3);
        assertEquals(Pet.ASLEEP, pet.actionStep);
        assertNotEquals(PET0, Play.pixel(PET_X, PET_Y));
        choose(1, 3);
        Play.frames(Pet.ACTION_FRAMES);
        assertEquals(Pet.IDLE, pet.actionStep);
        assertEquals(PET0, Play.pixel(PET_X, PET_Y));
    }

    @Test
    public void button3CuresASickPetAndOtherwiseSaysItIsNotNeeded() throws Exception {
        Pet pet = newPet();
        // On a healthy pet, button 3 only opens homeMode 7, a box that FIRE closes.
        choose(3, -1);
        assertEquals(7, Play.canvas.homeMode);
        Play.press(Play.FIRE);
        pet.isSick = true;
        // While the pet is sick, button 0 also answers with homeMode 7. Button 3 then clears
        // isSick and plays MEDICINE.
        choose(0, -1);
        assertEquals(7, Play.canvas.homeMode);
        Play.press(Play.FIRE);
        choose(3, -1);
        assertFalse(pet.isSick);
        assertEquals(Pet.MEDICINE, pet.actionStep);
    }

    @Test
    public void theRightSoftKeyShowsTheStatsPage() throws Exception {
        newPet();
        // RIGHT_SOFT opens the stats page (homeMode 4), and the same key returns to 0.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(4, Play.canvas.homeMode);
        // The page's last drawing is the back key at the bottom right.
        assertEquals(0xbfff66, Play.pixel(228, 280));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, Play.canvas.homeMode);
    }

    @Test
    public void aTiredPetFallsAsleepAndWakesRested() throws Exception {
        Pet pet = newPet();
        // tiredness at TIRED_LEVEL with worldTime one short of 1000 puts the pet to sleep within
        // two frames. tiredness 100 at 1999 wakes it after the action's frames.
        pet.tiredness = Pet.TIRED_LEVEL;
        Play.canvas.world.worldTime = 999;
        Play.frames(2);
        assertEquals(Pet.ASLEEP, pet.actionStep);
        assertNotEquals(PET0, Play.pixel(PET_X, PET_Y));
        pet.tiredness = 100;
        Play.canvas.world.worldTime = 1999;
        Play.frames(2 + Pet.ACTION_FRAMES);
        assertEquals(Pet.IDLE, pet.actionStep);
        assertEquals(PET0, Play.pixel(PET_X, PET_Y));
    }

    @Test
    public void aWonMinigameGrowsThePetToTheNextStage() throws Exception {
        Pet pet = newPet();
        choose(2, 0);
        assertTrue(Play.untilState(1, 600));
        // With the overlay on, key 48 and FIRE end the minigame as won without playing it. The
        // room then comes back with homeMode 7.
        Play.canvas.world.hudVisible = true;
        Play.press(48);
        Play.press(Play.FIRE);
        assertTrue(Play.untilState(0, 600));
        Play.canvas.world.hudVisible = false;
        assertTrue(pet.wonGames[0]);
        assertEquals(7, Play.canvas.homeMode);
        // Closing the box grows the pet to stage 1, passing through state 2 back to the room,
        // where the stage-1 colour covers the probe.
        Play.press(Play.FIRE);
        assertEquals(1, pet.stage);
        assertTrue(Play.untilState(2, 100));
        assertTrue(Play.untilState(0, 600));
        Play.frames(1);
        assertEquals(PET1, Play.pixel(PET_X, PET_Y));
    }

    @Test
    public void aNeglectedPetRunsAwayIntoTheHighScores() throws Exception {
        Pet pet = newPet();
        // The pet gets mood 0 and 900 coins, which updateScore turns into its score. worldTime is
        // then stepped to 6999 and 7999, and the pet leaves with homeMode 3.
        pet.mood = 0;
        pet.coins = 900;
        pet.updateScore();
        Play.canvas.world.worldTime = 6999;
        Play.frames(1);
        Play.canvas.world.worldTime = 7999;
        Play.frames(3);
        assertTrue(pet.isGone);
        assertEquals(3, Play.canvas.homeMode);
        // FIRE returns to the title. The lost pet's name and score fill the first high-score row,
        // and no pet remains.
        Play.press(Play.FIRE);
        assertTrue(Play.untilState(3, 600));
        assertEquals("ABCDE", Play.canvas.highScoreNames[0]);
        assertEquals(900, Play.canvas.highScores[0]);
        assertFalse(Play.canvas.hasPet);
    }

    @Test
    public void continueRestoresTheSavedPetLessTheHoursAway() throws Exception {
        Pet pet = newPet();
        pet.hunger = 50;
        pet.days = 2;
        // LEFT_SOFT opens options; three DOWN presses and two FIREs save and return to the title
        // (3).
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertTrue(Play.untilState(3, 600));
        // The program restarts without wiping. The 12 hours set before continue cost the pet 4
        // hunger (50 to 46), while its days stay at 2.
        PetGameCanvas canvas = toTitle(false);
        canvas.world.absenceHours = 12;
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertTrue(Play.untilState(0, 600));
        assertEquals("ABCDE", canvas.pet.name);
        assertEquals(2, canvas.pet.days);
        assertEquals(50 - 4, canvas.pet.hunger);
    }

    @Test
    public void aReachedAchievementShowsItsPopupOnce() throws Exception {
        Pet pet = newPet();
        // Reaching one day unlocks achievement 0 on the next frame, shown as the popup homeMode 8.
        pet.days = 1;
        Play.frames(1);
        assertEquals(8, Play.canvas.homeMode);
        assertEquals(0, Play.canvas.unlockedAchievement);
        assertTrue(Achievements.unlocked[0]);
        // Once FIRE closes it, a further frame keeps homeMode at 0, so the popup does not return,
        // and its points are counted.
        Play.press(Play.FIRE);
        Play.frames(1);
        assertEquals(0, Play.canvas.homeMode);
        assertEquals(Achievements.points[0], PetGameCanvas.achievements.totalPoints);
    }

    @Test
    public void bambooIsWonByCatchingThePiecesThatFillTheTimer() throws Exception {
        Pet pet = newPet();
        BambooGameScreen game = (BambooGameScreen) playGame(0);
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        assertEquals(4, game.petLane);
        // Each pass sets the timer one short of full and finds the lowest obstacle of kind 0. It
        // then steps toward that obstacle's lane (laneX / laneWidth), pressing UP when under it,
        // for at most 1000 presses.
        for (int i = 0; i < 1000 && game.state == 1; i++) {
            // One catch of the forward kind now fills the timer; the pet runs under the lowest.
            game.timer.remaining = game.timer.total - 1;
            int lane = game.petLane;
            int lowest = 0;
            for (int j = 0; j < game.obstacles.length; j++) {
                if (game.obstacles[j] != null && game.obstacles[j].kind == 0 && game.obstacles[j].y > lowest) {
                    lowest = game.obstacles[j].y;
                    lane = game.obstacles[j].laneX / game.laneWidth;
                }
            }
            Play.press(lane > game.petLane ? Play.RIGHT : lane < game.petLane ? Play.LEFT : Play.UP);
        }
        collect(pet, 25 + 1000);
    }

    @Test
    public void flyCountsDownRisesWhileOkIsHeldAndIsWonWhenTheTimeRunsOut() throws Exception {
        Pet pet = newPet();
        FlyScreen game = (FlyScreen) playGame(1);
        // The countdown reaches step 1 after 52 frames and step 2 after 31 more.
        Play.frames(52);
        assertEquals(1, game.stepIndex);
        Play.frames(31);
        assertEquals(2, game.stepIndex);
        int y = game.pandaY;
        // keyPressed and keyReleased are called directly so OK stays down across frames. Each held
        // frame lifts pandaY by riseSpeed, so 5 frames rise 5 × riseSpeed, and 5 free frames bring
        // it back to y.
        Play.canvas.keyPressed(Play.FIRE);
        Play.frames(5);
        Play.canvas.keyReleased(Play.FIRE);
        assertEquals(y - 5 * game.riseSpeed, game.pandaY);
        Play.frames(5);
        assertEquals(y, game.pandaY);
        // With 20 left on the timer, 22 frames run it out and the game ends won; the pay grows by
        // 300 for each life kept.
        game.timer.remaining = 20;
        Play.frames(22);
        collect(pet, 25 + game.lives * 300);
    }

    @Test
    public void hookCastsFromTheSwingingArmAndIsWonByReelingInTheGoal() throws Exception {
        Pet pet = newPet();
        HookGame game = (HookGame) playGame(2);
        Play.frames(3);
        int swingAngle = game.swingAngle;
        Play.frames(3);
        // swingAngle grows by one per frame, so it is 3 higher after 3 frames.
        assertEquals(swingAngle + 3, game.swingAngle);
        // A stone straight below the arm, cast at 90 degrees; any stone reaches the goal.
        Stone stone = game.stones[0];
        stone.x = game.originX - stone.width / 2;
        stone.y = game.originY + 60;
        game.collected = game.goal - 25;
        // The timer is refilled every frame so time never ends the game. In mode 0 the angle is
        // forced to 90, drawn for a frame, and FIRE casts; the loop runs at most 600 frames.
        for (int i = 0; i < 600 && game.state == 1; i++) {
            game.timer.remaining = game.timer.total;
            if (game.mode == 0) {
                game.swingAngle = 90;
                Play.frames(1);
                Play.press(Play.FIRE);
            }
            Play.frames(1);
        }
        // The reward is the share of the timer left, in thousandths.
        collect(pet, 25 + 1000 * game.timer.remaining / game.timer.total);
    }
}
