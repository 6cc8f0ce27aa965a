/*
 * Unlocks achievements as the pet meets their rules, and keeps the unlocked flags, which are
 * static and so shared by every instance, in a store. check unlocks at most one achievement per
 * call, lowest index first. load rebuilds totalPoints from the saved flags, and save writes one
 * key per flag.
 */
package unnamed;

/**
 * The 11 achievements, each unlocked once by one rule on the pet (days, stage, minigame wins,
 * mood, cleanness, score) and kept in the "achievements" store across pets and runs.
 */
public final class Achievements {
    /**
     * Points by achievement index, in step with unlocked and with the cases of reached.
     */
    public static int[] points = {100, 300, 700, 300, 300, 300, 200, 200, 800, 800, 1000};
    public static boolean[] unlocked = new boolean[11];
    public int totalPoints;
    public PetGameCanvas canvas;

    public Achievements(PetGameCanvas canvas) {
        this.canvas = canvas;
    }

    private boolean reached(int index, Pet pet) {
        switch (index) {
            case 0:
                return pet.days >= 1;
            case 1:
                return pet.stage >= 1;
            case 2:
                return pet.stage >= 2;
            case 3:
            case 4:
            case 5:
                // Indices 3, 4 and 5 read wonGames 0, 1 and 2, so index 4 reads wonGames[1].
                return pet.wonGames[index - 3];
            case 6:
                return pet.mood >= 100;
            case 7:
                return pet.cleanness >= 100;
            case 8:
                return pet.days >= 7;
            case 9:
                return pet.score >= 1000;
            // Index 10: all three minigames won.
            default:
                return pet.wonGames[0] && pet.wonGames[1] && pet.wonGames[2];
        }
    }

    /**
     * Unlocks the first reached achievement, if any, and shows its popup.
     */
    public final void check() {
        for (int i = 0; i < unlocked.length; ++i) {
            if (!unlocked[i] && this.reached(i, this.canvas.pet)) {
                unlocked[i] = true;
                this.totalPoints += points[i];
                this.canvas.unlockedAchievement = i;
                this.canvas.showAchievementPopup();
                // Returning after one popup leaves any other reached achievement for the next
                // check.
                return;
            }
        }
    }

    public final void load() {
        SaveStore store = new SaveStore();
        try {
            store.open("achievements");
            // Reset before summing so a second load does not double the points; a flag missing
            // from the store reads 0, locked.
            this.totalPoints = 0;
            for (int i = 0; i < unlocked.length; ++i) {
                unlocked[i] = SaveStore.getInt("a" + i, 0) == 1;
                if (unlocked[i]) {
                    this.totalPoints += points[i];
                }
            }
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void save() {
        SaveStore store = new SaveStore();
        try {
            store.open("achievements");
            for (int i = 0; i < unlocked.length; ++i) {
                // Written as the text "1" or "0", which getInt parses back in load.
                store.put("a" + i, "" + (unlocked[i] ? 1 : 0));
            }
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void close() {
        this.save();
    }
}
