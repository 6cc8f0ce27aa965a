/*
 * A public, mutable set of world flags and counters with no methods. The constructor turns sound
 * on, and every other field starts at Java's default of false or 0.
 */
package unnamed;

public final class WorldState
{
    public boolean soundEnabled;
    public int score;
    public boolean bonusEnabled;
    public int selectedRow;
    public int absenceHours;
    public boolean hudVisible;
    public boolean musicEnabled;
    public byte activeMenu;
    public boolean vibrateEnabled;
    public int coins;
    public boolean locked;
    public boolean needsUpgrade;
    public int worldTime;
    public int tutorialIndex;
    public boolean isDay;
    public boolean busy;
    public boolean penaltyApplied;
    public boolean fixedBackground;
    
    public WorldState() {
        this.soundEnabled = true;
    }
}
