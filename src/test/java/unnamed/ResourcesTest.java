package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ResourcesTest {
    private static final String[] IMAGES = {"logo", "arrow", "button", "infoButton", "cover", "menuBack",
        "gameTitle", "achi", "b0", "b1", "b2", "b3", "gb0", "gb1", "gb2", "ib0", "ib1", "ib2", "ib3", "fb0",
        "fb1", "fb2", "bb", "ifSelector", "ifSubselector", "l0", "l1", "l2", "l3", "l4", "l5", "l6", "head",
        "pandaB", "clock", "cbBamboo0", "cbBamboo1", "cbPet", "flyPanda", "flyWall", "flyLife", "pmStone0",
        "pmStone1", "pmStone2", "pmStone3", "pmHandBase", "bg0", "pmHand"};
    private static final String[] MUSIC = {"menu", "panda0", "panda1", "panda2", "tip"};

    /**
     * Image.createImage(String) looks files up through the running MIDlet's class, and the emulator
     * has none while game.Panda fails to start; so images are read through this class's resources,
     * and of each SpriteAnimation only the sheet its .dat fills is checked.
     */
    @Test
    public void everyResourceTheCodeNamesLoads() throws Exception {
        for (int i = 0; i < IMAGES.length; i++) {
            assertNotNull(IMAGES[i], Image.createImage(getClass().getResourceAsStream("/res/" + IMAGES[i] + ".png")));
        }
        for (int i = 0; i < MUSIC.length; i++) {
            assertNotNull(MUSIC[i], getClass().getResourceAsStream("/res/sound/" + MUSIC[i] + ".mid"));
        }
        assertEquals(0, new SpriteAnimation("/res/bg0.dat", "/res/bg0.png").sheet.getFrameIndex(0, 0));
        SpriteSheet hand = new SpriteAnimation("/res/pmHand.dat", "/res/pmHand.png").sheet;
        assertEquals(1, hand.getFrameIndex(1, 0));
        assertEquals(16, hand.getBounds(1)[1]);
    }
}
