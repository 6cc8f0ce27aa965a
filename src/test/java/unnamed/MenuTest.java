/*
 * Drives the title menu, options, pause and extra pages through Play, and reads the music state
 * from MusicPlayer's private player field. Tests start at the title through GameTest.toTitle(true)
 * or in the room through GameTest.newPet. They then check canvas states: 3 title, 4 options, 10
 * help, 11 about, 13 exit question, 14 high scores, 17 paused, 18 achievements. RIGHT_SOFT serves
 * as back or No on these screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The menus, music and remaining screens of the running game, by keys and frames on the canvas.
 * The emulator reads the application properties from src/test/resources/test.jad, so the title
 * menu shows More games. With no pet, the title entries are 0 new game, 2 achievements, 4 high
 * scores, 5 more games, 6 sound, 7 help, 8 about, 9 exit.
 */
@RunWith(InEmulator.class)
public class MenuTest {
    private static final String URL = "http://example.com/games";
    /**
     * Colours read from the screen: the stats page underline and the paused screen's frame at (3,
     * 3).
     */
    private static final int UNDERLINE = 0x6666cc, FRAME = 0x33cc54;

    /** Moves the title cursor down to the entry. */
    private static void toEntry(int selection) {
        // menuSelection keeps entry numbers, so DOWN skips hidden entries such as 1, and the loop
        // only has to compare against the target.
        while (Play.canvas.menuSelection != selection) {
            Play.press(Play.DOWN);
        }
    }

    /** The platform player MusicPlayer holds: null once stopped. No sound device is needed. */
    private static Player player() throws Exception {
        Field field = MusicPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(Play.canvas.music);
    }

    @Test
    public void continueIsHiddenWithoutAPet() throws Exception {
        GameTest.toTitle(true);
        // One DOWN from new game lands on 2, so continue (1) is skipped.
        Play.press(Play.DOWN);
        assertEquals(2, Play.canvas.menuSelection);
    }

    @Test
    public void theAchievementsListOpensADetailPageAndReturns() throws Exception {
        PetGameCanvas canvas = GameTest.toTitle(true);
        toEntry(2);
        Play.press(Play.FIRE);
        assertEquals(18, canvas.state);
        // Two DOWN presses move the cursor to achievement 2. The pixel at (120, 285) is sampled
        // before FIRE, so a change there shows the detail page was drawn.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        assertEquals(2, canvas.achievementCursor);
        int list = Play.pixel(120, 285);
        Play.press(Play.FIRE);
        assertEquals(1, canvas.achievementView);
        assertNotEquals(list, Play.pixel(120, 285));
        // The first RIGHT_SOFT closes the detail page to the list, and the second leaves for the
        // title.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, canvas.achievementView);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(3, canvas.state);
    }

    @Test
    public void theHighScoresShowAllEightRows() throws Exception {
        PetGameCanvas canvas = GameTest.toTitle(true);
        toEntry(4);
        Play.press(Play.FIRE);
        assertEquals(14, canvas.state);
        int h = FontMetrics.smallHeight, large = FontMetrics.largeHeight;
        // The eighth row's top is a header of 24 + large / 2 + large + 3h/2, then seven steps of
        // 1.5h. For example, with h = 12 and large = 20 that is 24 + 10 + 20 + 18 + 126 = 198.
        int eighthRow = 24 + large / 2 + large + h * 3 / 2 + 7 * (h + h / 2);
        assertTrue(hasText(eighthRow));
        // One step further down shows no white, so exactly eight rows are drawn.
        assertFalse(hasText(eighthRow + h + h / 2));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(3, canvas.state);
    }

    /**
     * The headless emulator answers platformRequest with an info message naming the URL. Its
     * Message class is the host's, not the copy this class loader would make, so the listener is
     * a proxy of the host's interface.
     */
    @Test
    public void moreGamesHandsTheUrlToThePlatform() throws Exception {
        // messages collects args[2] of each listener call, which is the message text.
        final Vector<Object> messages = new Vector<Object>();
        ClassLoader host = ClassLoader.getSystemClassLoader();
        Class<?> listener = host.loadClass("org.microemu.app.ui.MessageListener");
        Object proxy = Proxy.newProxyInstance(host, new Class<?>[]{listener}, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                messages.add(args[2]);
                return null;
            }
        });
        host.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null, proxy);
        PetGameCanvas canvas = GameTest.toTitle(true);
        assertTrue(canvas.moreGamesEnabled);
        toEntry(5);
        Play.press(Play.FIRE);
        // Waits up to 100 × 20 ms for the message before checking that it ends with URL.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(((String) messages.get(0)).endsWith(URL));
    }

    @Test
    public void soundOffInTheTitleMenuStopsTheMenuMusicAndOnRestartsIt() throws Exception {
        PetGameCanvas canvas = GameTest.toTitle(true);
        // On the title, slot 0 of musicFiles holds the menu track.
        assertEquals("/res/sound/menu.mid", PetGameCanvas.musicFiles[0]);
        assertEquals(Player.STARTED, player().getState());
        toEntry(6);
        // Entry 6 toggles sound: off drops the player to null, and a second FIRE turns sound back
        // on with a started player.
        Play.press(Play.FIRE);
        assertFalse(canvas.soundOn);
        assertNull(player());
        Play.press(Play.FIRE);
        assertTrue(canvas.soundOn);
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void helpTurnsItsPages() throws Exception {
        PetGameCanvas canvas = GameTest.toTitle(true);
        toEntry(7);
        Play.press(Play.FIRE);
        assertEquals(10, canvas.state);
        assertTrue(canvas.helpText.pageCount > 1);
        Play.press(Play.DOWN);
        assertEquals(1, canvas.helpText.page);
        Play.press(Play.UP);
        assertEquals(0, canvas.helpText.page);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(3, canvas.state);
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        PetGameCanvas canvas = GameTest.toTitle(true);
        toEntry(8);
        Play.press(Play.FIRE);
        assertEquals(11, canvas.state);
        // The about lines include 1.0.0, the MIDlet-Version given by the test application
        // properties.
        assertTrue(Arrays.asList(canvas.aboutText.lines).contains("1.0.0"));
    }

    /** Yes would end the emulator the tests run in, so only the dialog and No are tried. */
    @Test
    public void exitAsksFirstAndNoReturnsToTheTitleMenu() throws Exception {
        PetGameCanvas canvas = GameTest.toTitle(true);
        // UP from new game wraps around to exit (9).
        Play.press(Play.UP);
        assertEquals(9, canvas.menuSelection);
        Play.press(Play.FIRE);
        assertEquals(13, canvas.state);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(3, canvas.state);
    }

    /** Save and return to the title is taken by GameTest's continue test; Yes on exit is not tried. */
    @Test
    public void theOptionsMenuShowsHelpAsksBeforeLeavingAndResumes() throws Exception {
        GameTest.newPet();
        PetGameCanvas canvas = Play.canvas;
        // LEFT_SOFT opens options. Entry 2 is help, and its back returns to options rather than to
        // the title.
        Play.press(Play.LEFT_SOFT);
        assertEquals(4, canvas.state);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(10, canvas.state);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(4, canvas.state);
        // Entries 3 and 4 each ask first (13), and No returns to options.
        for (int entry = 3; entry <= 4; entry++) {
            Play.press(Play.DOWN);
            Play.press(Play.FIRE);
            assertEquals(13, canvas.state);
            Play.press(Play.RIGHT_SOFT);
            assertEquals(4, canvas.state);
        }
        // From entry 4, DOWN wraps to entry 0, which resumes into the room.
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(0, canvas.state);
    }

    @Test
    public void theStageMusicPlaysAtHomeStopsInOptionsWhereSoundOnPlaysTheTip() throws Exception {
        GameTest.newPet();
        // At home, slot 0 of musicFiles holds the stage-0 track, and opening options stops it
        // (player null).
        assertEquals("/res/sound/panda0.mid", PetGameCanvas.musicFiles[0]);
        Player stage = player();
        assertEquals(Player.STARTED, stage.getState());
        Play.press(Play.LEFT_SOFT);
        assertNull(player());
        Play.press(Play.DOWN);
        // Entry 1 toggles sound. Turning it back on starts a player inside options, and leaving
        // keeps it playing.
        Play.press(Play.FIRE);
        assertFalse(Play.canvas.soundOn);
        Play.press(Play.FIRE);
        assertEquals(Player.STARTED, player().getState());
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, Play.canvas.state);
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void hideNotifyPausesOnThePausedScreenAndOkResumes() throws Exception {
        GameTest.newPet();
        PetGameCanvas canvas = Play.canvas;
        // hideNotify puts the canvas in state 17 with the stage music PREFETCHED rather than
        // stopped, and FIRE resumes both.
        canvas.hideNotify();
        Play.frames(1);
        assertEquals(17, canvas.state);
        assertEquals(FRAME, Play.pixel(3, 3));
        assertEquals(Player.PREFETCHED, player().getState());
        Play.press(Play.FIRE);
        assertEquals(0, canvas.state);
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void aPauseOnTheHighScoresStillLetsBackReturnToTheTitle() throws Exception {
        PetGameCanvas canvas = GameTest.toTitle(true);
        toEntry(4);
        Play.press(Play.FIRE);
        // The pause comes over high scores (14). FIRE returns there rather than to the room or
        // title, and back still reaches the title.
        canvas.hideNotify();
        Play.press(Play.FIRE);
        assertEquals(14, canvas.state);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(3, canvas.state);
    }

    @Test
    public void keys13799731ToggleTheOverlayThatEditsThePetsValues() throws Exception {
        Pet pet = GameTest.newPet();
        // Key codes 49, 51, 55, 57 are the digit keys 1, 3, 7, 9.
        int[] code = {49, 51, 55, 57, 57, 55, 51, 49};
        for (int i = 0; i < code.length; i++) {
            Play.press(code[i]);
        }
        assertTrue(Play.canvas.world.hudVisible);
        pet.hunger = 50;
        pet.cleanness = 50;
        // In the overlay, RIGHT adds 1 to the selected value (hunger first), DOWN selects the next
        // one (cleanness), and LEFT takes 1 away.
        Play.press(Play.RIGHT);
        Play.press(Play.DOWN);
        Play.press(Play.LEFT);
        assertEquals(51, pet.hunger);
        assertEquals(49, pet.cleanness);
        for (int i = 0; i < code.length; i++) {
            Play.press(code[i]);
        }
        assertFalse(Play.canvas.world.hudVisible);
    }

    @Test
    public void theStatsPageUnderlinesStartAfterTheirOwnLabels() throws Exception {
        GameTest.newPet();
        Play.press(Play.RIGHT_SOFT);
        int h = FontMetrics.smallHeight;
        // x is the label column to the right of the head image, and daysY is the days row; the
        // next underline row lies 1.5h lower. Each underline sits 2 pixels above its row's bottom
        // (y + h - 2).
        int x = 25 + Play.canvas.headImage.getWidth() * 5 / 4 + 20;
        int daysY = 25 + (59 - h * 4) / 2 + h * 3 / 2;
        // Strings 115 and 84 are the two row labels, and each underline must begin right after its
        // own label plus " :".
        underlineStartsAt(x + labelWidth(115), daysY + h - 2);
        underlineStartsAt(x + labelWidth(84), daysY + h * 3 / 2 + h - 2);
    }

    /** Whether the font's white shows in the small line from y. */
    private static boolean hasText(int y) {
        for (int row = y; row < y + FontMetrics.smallHeight; row++) {
            for (int x = 0; x < 240; x++) {
                if (Play.pixel(x, row) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int labelWidth(int string) {
        // Measures the label plus " :" in the small font, the same text the stats page draws
        // before an underline.
        return PetGameCanvas.textWidth(PetGameCanvas.strings[string] + " :", PetGameCanvas.fontSmall, FontMetrics.font);
    }

    private static void underlineStartsAt(int x, int y) {
        assertNotEquals(UNDERLINE, Play.pixel(x - 1, y));
        assertEquals(UNDERLINE, Play.pixel(x, y));
    }
}
