/*
 * Exercises Pet's rules on a canvas that is built but never run. The tests cover clamping of the
 * bars and the hourly update's decay, rest, sickness and running away. They also cover stage
 * growth from rewards, and saving and loading. Each test starts from newPet, which names the
 * canvas, makes it day and resets a new Pet. After the reset, hunger, cleanness, mood and
 * tiredness all begin at START_STAT.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The pet's rules, on a pet of a canvas that is not running. */
@RunWith(InEmulator.class)
public class PetTest {
    private PetGameCanvas canvas;
    private Pet pet;

    @Before
    public void newPet() {
        this.canvas = new PetGameCanvas();
        // This name is what a saved pet carries, and load hands it back as the pet's name.
        this.canvas.petName = "PANDA";
        this.canvas.world.isDay = true;
        this.pet = new Pet(this.canvas);
        this.pet.reset();
    }

    @Test
    public void barsStayBetween0And100() {
        // Both changes overshoot, so hunger is held at 100 and mood at 0.
        this.pet.changeHunger(50);
        this.pet.changeMood(-200);
        assertEquals(100, this.pet.hunger);
        assertEquals(0, this.pet.mood);
    }

    @Test
    public void anHourLowersTheBarsAndRestsASleepingPet() {
        this.pet.hourlyUpdate();
        assertEquals(Pet.START_STAT - Pet.HUNGER_PER_HOUR, this.pet.hunger);
        assertEquals(Pet.START_STAT - Pet.DIRT_PER_HOUR, this.pet.cleanness);
        assertEquals(Pet.START_STAT - Pet.BOREDOM_PER_HOUR, this.pet.mood);
        assertEquals(Pet.START_STAT - Pet.TIREDNESS_PER_HOUR, this.pet.tiredness);
        // While the pet sleeps, an hour raises tiredness by REST_PER_HOUR instead of lowering it.
        int tiredness = this.pet.tiredness;
        this.pet.sleep();
        this.pet.hourlyUpdate();
        assertEquals(tiredness + Pet.REST_PER_HOUR, this.pet.tiredness);
        // One more hour of rest from here reaches 100, which moves the pet to its waking step.
        this.pet.tiredness = 100 - Pet.REST_PER_HOUR;
        this.pet.hourlyUpdate();
        assertEquals(Pet.WAKING, this.pet.actionStep);
        // At TIRED_LEVEL, the next hour sets sleepChance to 100.
        this.pet.tiredness = Pet.TIRED_LEVEL;
        this.pet.hourlyUpdate();
        assertEquals(100, this.pet.sleepChance);
    }

    @Test
    public void aHungryPetFallsSickAndMedicineCuresIt() {
        this.pet.hunger = Pet.SICK_LEVEL;
        this.pet.hourlyUpdate();
        assertTrue(this.pet.isSick);
        // Action 1 clears the sickness and sets actionStep to MEDICINE.
        this.pet.doAction((byte) 1, 0);
        assertFalse(this.pet.isSick);
        assertEquals(Pet.MEDICINE, this.pet.actionStep);
    }

    @Test
    public void theScoreOfAStageLetsThePetGrowUpToStage2() {
        this.pet.loadStage(0);
        assertFalse(this.pet.canUpgrade);
        // The scene type picks which game the win is recorded for: this reward sets wonGames[2].
        this.canvas.sceneType = 2;
        this.pet.addReward(Pet.GROW_SCORE[0]);
        this.pet.loadStage(0);
        assertTrue(this.pet.canUpgrade);
        assertTrue(this.pet.wonGames[2]);
        // At stage 2, the same score no longer allows an upgrade.
        this.pet.stage = 2;
        this.pet.loadStage(2);
        assertFalse(this.pet.canUpgrade);
    }

    @Test
    public void aPetNeglectedOverAMidnightRunsAway() {
        // Mood equal to one hour's boredom falls to 0 in this update, which starts the day count.
        this.pet.mood = Pet.BOREDOM_PER_HOUR;
        this.pet.hourlyUpdate();
        assertTrue(this.pet.countingDays);
        // With one counted day added, the next hour sends the pet away and switches the canvas to
        // home mode 3.
        ++this.pet.countedDays;
        this.pet.hourlyUpdate();
        assertTrue(this.pet.isGone);
        assertEquals(3, this.canvas.homeMode);
    }

    @Test
    public void aSavedPetLoadsBack() {
        // Mood is left at its reset value, so it must come back as START_STAT.
        this.pet.stage = 1;
        this.pet.hunger = 11;
        this.pet.days = 3;
        this.pet.isSick = true;
        this.pet.coins = 1234;
        this.pet.wonGames[1] = true;
        this.pet.save();
        Pet loaded = new Pet(this.canvas);
        loaded.load();
        assertEquals("PANDA", loaded.name);
        assertEquals(1, loaded.stage);
        assertEquals(11, loaded.hunger);
        assertEquals(Pet.START_STAT, loaded.mood);
        assertEquals(3, loaded.days);
        assertTrue(loaded.isSick);
        // The saved coins come back in score.
        assertEquals(1234, loaded.score);
        assertTrue(loaded.wonGames[1]);
    }
}
