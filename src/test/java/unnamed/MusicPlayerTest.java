package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MusicPlayerTest {
    /** Passes whether or not the machine has a sound device: no exception may leave the player. */
    @Test
    public void playsSwitchesTrackPausesAndResumesWithoutThrowing() {
        String[] files = {"/res/sound/panda0.mid", "/res/sound/tip.mid"};
        MusicPlayer music = new MusicPlayer(files, new int[][]{{0, 0, 0}, {1, 0, 0}}, new boolean[]{true, false}, true);
        music.play(0, -1);
        music.pause();
        music.resume();
        music.setTrack(0, "panda1.mid");
        assertEquals("/res/sound/panda1.mid", files[0]);
        music.play(0, -1);
        music.play(1, 1);
        music.stop();
        music.resume();
        music.close();
    }
}
