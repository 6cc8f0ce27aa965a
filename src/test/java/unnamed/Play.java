package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.Panda;

/**
 * Drives the game as the host does, one frame at a time: keys go to the canvas's keyPressed and
 * keyReleased, and each frame is a paint onto a 240 x 298 image. Only for tests run InEmulator.
 */
public final class Play {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final Image screen = Image.createImage(240, 298);
    public static PetGameCanvas canvas;

    /**
     * Starts the program again as after a restart of the MIDlet: the running canvas's loop is
     * stopped, and a new canvas is made as Panda makes it; wipeSaves deletes every record store.
     */
    public static PetGameCanvas start(boolean wipeSaves) throws Exception {
        Panda panda = Panda.instance;
        panda.gameCanvas.running = false;
        if (wipeSaves) {
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
        }
        panda.gameCanvas = new PetGameCanvas();
        canvas = panda.gameCanvas;
        return canvas;
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen.getGraphics());
        }
    }

    /** A press seen by the next frame, released after it. */
    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Paints frames until the canvas is in the state, at most max frames and 20 ms apart. */
    public static boolean untilState(int state, int max) throws InterruptedException {
        for (int i = 0; i < max && canvas.state != state; i++) {
            frames(1);
            Thread.sleep(20);
        }
        return canvas.state == state;
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
