/*
 * Plays one MIDI track at a time from the paths in files. play builds a new Player for the track,
 * so setTrack takes effect on the next play. The settings and loop flags the callers pass are not
 * used: play gets its loop count directly. Any failure of the media system (no sound device) is
 * dropped, so the game runs on without music.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{
    private final String[] files;
    private final boolean enabled;
    private Player player;

    public MusicPlayer(String[] files, int[][] settings, boolean[] loops, boolean enabled) {
        this.files = files;
        this.enabled = enabled;
    }

    /** loopCount -1 plays until stopped. */
    public final void play(int track, int loopCount) {
        this.stop();
        if (!this.enabled) {
            return;
        }
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.files[track]), "audio/midi");
            this.player.setLoopCount(loopCount);
            this.player.start();
        } catch (Exception e) {
            this.stop();
        }
    }

    public final void setTrack(int track, String fileName) {
        this.files[track] = "/res/sound/" + fileName;
    }

    public final void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public final void pause() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
        } catch (Exception e) {
        }
    }

    public final void resume() {
        try {
            if (this.player != null) {
                this.player.start();
            }
        } catch (Exception e) {
        }
    }

    public final void close() {
        this.stop();
    }
}
