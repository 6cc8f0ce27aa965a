package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The panda: four bars from 0 to 100 (hunger, cleanness, mood and tiredness, all good when high),
 * its stage, days, score and coins, and what it is doing. The canvas calls hourlyUpdate once per
 * game hour (1000 frames); the bars fall, a low hunger or cleanness makes the pet sick, a bar at
 * 0 is neglect, and a pet neglected over a midnight runs away. actionType is the kind of the
 * current action (0 pet actions, 2 food, 3 items) and actionStep its index; for kind 0 the steps
 * are IDLE, WAKING, ASLEEP and MEDICINE. Saved in the "ownPet" store.
 */
public final class Pet {
    /** Bars of a new pet. */
    public static final int START_STAT = 70;
    public static final int HUNGER_PER_HOUR = 10;
    public static final int DIRT_PER_HOUR = 6;
    public static final int BOREDOM_PER_HOUR = 8;
    public static final int TIREDNESS_PER_HOUR = 8;
    /** Tiredness regained per hour asleep. */
    public static final int REST_PER_HOUR = 25;
    /** Mood lost per hour while sick. */
    public static final int SICK_MOOD_PER_HOUR = 10;
    /** Hunger or cleanness below this makes the pet sick. */
    public static final int SICK_LEVEL = 20;
    /** Tiredness at or below this makes the hourly sleep roll certain. */
    public static final int TIRED_LEVEL = 30;
    /** Chance in percent of falling asleep at an hour of the night, until the night's sleep is had. */
    public static final int NIGHT_SLEEP_CHANCE = 60;
    /** Hours asleep after which the night's sleep is had (dailyFlag) and the pet may wake at night. */
    public static final int NIGHT_SLEEP_HOURS = 2;
    /** Midnights spent neglected (a bar at 0) before the pet runs away. */
    public static final int RUN_AWAY_DAYS = 1;
    /** Score needed for stage 1 and for stage 2. */
    public static final int[] GROW_SCORE = {1000, 3000};
    /** Frames an action, waking or medicine lasts before the pet is idle again. */
    public static final int ACTION_FRAMES = 50;
    public static final int WIN_MOOD = 10;
    /** Changes to hunger, cleanness, mood and tiredness of the three foods, the items and a game. */
    public static final int[][] FOOD_EFFECTS = {{30, 0, 0, 0}, {15, 0, 5, 0}, {10, -10, 15, 0}};
    public static final int[][] ITEM_EFFECTS = {{0, 40, -5, 0}, {-5, 0, 25, -10}, {0, 15, 10, 0}};
    public static final int[] GAME_EFFECT = {-10, 0, 10, -15};
    /** Kind 0 steps. */
    public static final int IDLE = 0;
    public static final int WAKING = 1;
    public static final int ASLEEP = 2;
    public static final int MEDICINE = 4;
    /** Animations of every pet sheet: three idle ones (idleAction), then these. */
    private static final int ANIM_SLEEP = 3;
    private static final int ANIM_EAT = 4;
    private static final int ANIM_ITEM = 5;
    private static final int ANIM_SICK = 6;
    /** Where the pet's feet stand in the room. */
    private static final int FEET_X = 120;
    private static final int FEET_Y = 226;

    public PetGameCanvas petCanvas;
    public String name;
    public int stage;
    public int hunger;
    public int cleanness;
    public int mood;
    public int tiredness;
    public int days;
    /** True while a bar is at 0; the canvas counts the midnights in countedDays meanwhile. */
    public boolean countingDays;
    public int countedDays;
    /** The night's sleep is had; the canvas clears it and dailyCounter each morning. */
    public boolean dailyFlag;
    /** Hours slept since the morning. */
    public int dailyCounter;
    public int idleAction;
    public int sleepChance;
    public int actionType;
    public int actionStep;
    private int actionTimer;
    public boolean isSick;
    public boolean canUpgrade;
    public boolean isGone;
    public int score;
    public int coins;
    /** Minigames won, by sceneType. */
    public boolean[] wonGames = new boolean[3];
    private SpriteAnimation sprite;
    private SpriteAnimation nightRoom;
    public SpriteAnimation[] rewardSprites;

    public Pet(PetGameCanvas petCanvas) {
        this.petCanvas = petCanvas;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 100 ? 100 : value;
    }

    public final void changeHunger(int amount) {
        this.hunger = clamp(this.hunger + amount);
    }

    public final void changeCleanness(int amount) {
        this.cleanness = clamp(this.cleanness + amount);
    }

    public final void changeMood(int amount) {
        this.mood = clamp(this.mood + amount);
    }

    public final void changeTiredness(int amount) {
        this.tiredness = clamp(this.tiredness + amount);
    }

    private void change(int[] effect) {
        this.changeHunger(effect[0]);
        this.changeCleanness(effect[1]);
        this.changeMood(effect[2]);
        this.changeTiredness(effect[3]);
    }

    /**
     * A new pet named in the name entry, at stage 0 with every bar at START_STAT.
     */
    public final void reset() {
        this.name = this.petCanvas.petName;
        this.stage = 0;
        this.hunger = START_STAT;
        this.cleanness = START_STAT;
        this.mood = START_STAT;
        this.tiredness = START_STAT;
        this.days = 0;
        this.countedDays = 0;
        this.dailyFlag = false;
        this.dailyCounter = 0;
        this.isSick = false;
        this.isGone = false;
        this.score = 0;
        this.coins = 0;
        this.wonGames = new boolean[3];
        this.initBehavior();
        this.idle();
    }

    /**
     * One game hour: the bars fall (tiredness rises instead while asleep), then the behaviour
     * follows the new bars. A pet asleep wakes once rested, at night only after its night's sleep.
     */
    public final void hourlyUpdate() {
        this.changeHunger(-HUNGER_PER_HOUR);
        this.changeCleanness(-DIRT_PER_HOUR);
        if (this.actionType == 0 && this.actionStep == ASLEEP) {
            this.changeTiredness(REST_PER_HOUR);
            ++this.dailyCounter;
            if (this.dailyCounter >= NIGHT_SLEEP_HOURS) {
                this.dailyFlag = true;
            }
            if (this.tiredness >= 100 && (this.petCanvas.world.isDay || this.dailyFlag)) {
                this.startAction(0, WAKING);
            }
        } else {
            this.changeTiredness(-TIREDNESS_PER_HOUR);
            this.changeMood(-BOREDOM_PER_HOUR);
        }
        if (this.isSick) {
            this.changeMood(-SICK_MOOD_PER_HOUR);
        }
        this.initBehavior();
    }

    /**
     * Sickness, neglect and the sleep chance from the bars. A pet neglected for RUN_AWAY_DAYS
     * midnights is gone, and the room shows the game-over box.
     */
    public final void initBehavior() {
        if (this.hunger < SICK_LEVEL || this.cleanness < SICK_LEVEL) {
            this.isSick = true;
        }
        this.countingDays = this.hunger == 0 || this.cleanness == 0 || this.mood == 0;
        if (!this.countingDays) {
            this.countedDays = 0;
        }
        if (this.countedDays >= RUN_AWAY_DAYS) {
            this.isGone = true;
            this.petCanvas.homeMode = 3;
        }
        if (this.tiredness <= TIRED_LEVEL) {
            this.sleepChance = 100;
        } else if (!this.petCanvas.world.isDay && !this.dailyFlag) {
            this.sleepChance = NIGHT_SLEEP_CHANCE;
        } else {
            this.sleepChance = 0;
        }
    }

    public final void sleep() {
        this.startAction(0, ASLEEP);
    }

    public final void idle() {
        this.startAction(0, IDLE);
    }

    /**
     * Food, items, waking and medicine last ACTION_FRAMES; the world is busy meanwhile, so the
     * hourly sleep roll waits for their end.
     */
    private void startAction(int type, int step) {
        this.actionType = type;
        this.actionStep = step;
        this.actionTimer = 0;
        this.petCanvas.world.busy = type != 0 || step == WAKING || step == MEDICINE;
    }

    /**
     * Kind 0: index 0 (the bed item) puts the pet to bed or wakes it, index 1 (button 3) cures it.
     * Kind 1 starts minigame index, 2 feeds food index, 3 uses item index.
     */
    public final void doAction(byte index, int kind) {
        switch (kind) {
            case 0:
                if (index == 1) {
                    this.isSick = false;
                    this.startAction(0, MEDICINE);
                } else if (this.actionType == 0 && this.actionStep == ASLEEP) {
                    this.startAction(0, WAKING);
                } else {
                    this.sleep();
                }
                break;
            case 1:
                this.change(GAME_EFFECT);
                this.petCanvas.sceneType = index;
                this.petCanvas.startLoading((byte) 3);
                break;
            case 2:
                this.change(FOOD_EFFECTS[index]);
                this.startAction(2, index);
                break;
            case 3:
                this.change(ITEM_EFFECTS[index]);
                this.startAction(3, index);
                break;
            default:
                break;
        }
    }

    /**
     * Each frame: ends a finished action, picks the animation, and shows the night room at night.
     */
    public final void update() {
        if (this.petCanvas.world.busy && ++this.actionTimer >= ACTION_FRAMES) {
            this.idle();
        }
        if (this.sprite != null) {
            if (this.actionType == 2) {
                this.sprite.setAnimation(ANIM_EAT);
            } else if (this.actionType == 3) {
                this.sprite.setAnimation(ANIM_ITEM);
            } else if (this.actionStep == ASLEEP) {
                this.sprite.setAnimation(ANIM_SLEEP);
            } else if (this.actionStep == MEDICINE || this.isSick) {
                this.sprite.setAnimation(ANIM_SICK);
            } else {
                this.sprite.setAnimation(this.idleAction);
            }
        }
        this.petCanvas.world.fixedBackground = !this.petCanvas.world.isDay && this.nightRoom != null;
        if (this.petCanvas.world.fixedBackground) {
            this.petCanvas.currentBackground = this.nightRoom;
        }
    }

    public final void render(Graphics g) {
        if (this.sprite != null) {
            this.sprite.playFrame(g, FEET_X, FEET_Y);
        }
    }

    /**
     * Loads the sheet of the stage, the night room and the reward sprites, and decides whether
     * the score is enough for the next stage.
     */
    public final void loadStage(int stage) {
        this.sprite = new SpriteAnimation("/res/pet" + stage + ".dat", "/res/pet" + stage + ".png");
        this.nightRoom = new SpriteAnimation("/res/night.dat", "/res/night.png");
        this.rewardSprites = new SpriteAnimation[3];
        for (int i = 0; i < this.rewardSprites.length; ++i) {
            this.rewardSprites[i] = new SpriteAnimation("/res/reward.dat", "/res/reward.png");
        }
        this.canUpgrade = stage < 2 && this.score >= GROW_SCORE[stage];
    }

    public final void unloadImages() {
        this.sprite = null;
        this.nightRoom = null;
        this.rewardSprites = null;
        this.petCanvas.world.fixedBackground = false;
    }

    /**
     * A won round: the reward joins the coins, and the game is recorded as won.
     */
    public final void addReward(int reward) {
        this.coins += reward;
        this.wonGames[this.petCanvas.sceneType] = true;
        this.changeMood(WIN_MOOD);
        this.updateScore();
    }

    public final void updateScore() {
        this.score = this.coins;
    }

    public final void save() {
        SaveStore store = new SaveStore();
        try {
            store.open("ownPet");
            store.put("name", this.name);
            store.put("stage", "" + this.stage);
            store.put("hunger", "" + this.hunger);
            store.put("cleanness", "" + this.cleanness);
            store.put("mood", "" + this.mood);
            store.put("tiredness", "" + this.tiredness);
            store.put("days", "" + this.days);
            store.put("countedDays", "" + this.countedDays);
            store.put("dailyFlag", "" + (this.dailyFlag ? 1 : 0));
            store.put("dailyCounter", "" + this.dailyCounter);
            store.put("isSick", "" + (this.isSick ? 1 : 0));
            store.put("isGone", "" + (this.isGone ? 1 : 0));
            store.put("coins", "" + this.coins);
            for (int i = 0; i < this.wonGames.length; ++i) {
                store.put("won" + i, "" + (this.wonGames[i] ? 1 : 0));
            }
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void load() {
        SaveStore store = new SaveStore();
        try {
            store.open("ownPet");
            this.name = SaveStore.getString("name");
            this.stage = SaveStore.getInt("stage", 0);
            this.hunger = SaveStore.getInt("hunger", START_STAT);
            this.cleanness = SaveStore.getInt("cleanness", START_STAT);
            this.mood = SaveStore.getInt("mood", START_STAT);
            this.tiredness = SaveStore.getInt("tiredness", START_STAT);
            this.days = SaveStore.getInt("days", 0);
            this.countedDays = SaveStore.getInt("countedDays", 0);
            this.dailyFlag = SaveStore.getInt("dailyFlag", 0) == 1;
            this.dailyCounter = SaveStore.getInt("dailyCounter", 0);
            this.isSick = SaveStore.getInt("isSick", 0) == 1;
            this.isGone = SaveStore.getInt("isGone", 0) == 1;
            this.coins = SaveStore.getInt("coins", 0);
            for (int i = 0; i < this.wonGames.length; ++i) {
                this.wonGames[i] = SaveStore.getInt("won" + i, 0) == 1;
            }
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.updateScore();
    }

    /**
     * Saves on exit.
     */
    public final void close() {
        this.save();
    }
}
