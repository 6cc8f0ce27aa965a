package unnamed;

public final class PlayerState
{
    public boolean soundEnabled;
    public int score;
    public boolean boosted;
    public int lives;
    public int hoursAway;
    public boolean paused;
    public boolean musicEnabled;
    public byte mode;
    public boolean vibrateEnabled;
    public int coins;
    public boolean tutorialShown;
    public boolean loaded;
    
    public PlayerState() {
        this.soundEnabled = true;
    }
}
