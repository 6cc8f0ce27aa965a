/*
 * Runs as the MIDlet that owns the pet game: the constructor builds the canvas, starts it on its
 * own thread and turns the stored quit time into whole hours of absence on the world. startApp
 * only shows the canvas, and destroyApp saves the world, closes the achievement and pet stores and
 * writes the current time under the same store and key that the next launch reads back.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PetGameCanvas;
import unnamed.SaveStore;

public class Panda extends MIDlet
{
        public PetGameCanvas gameCanvas;
        public Display   display;
        public Thread    thread;
        /**
         * Set in the constructor, so it refers to the most recently constructed instance.
         */
        public static Panda instance;
        
        public Panda()
        {
            Panda.instance = this;
            this.gameCanvas = new PetGameCanvas();
            // Set before the thread is started, so the canvas already carries the flag when it
            // begins running.
            this.gameCanvas.running = true;            
            this.display = Display.getDisplay(this);
            this.thread = new Thread(this.gameCanvas);
            this.thread.start();
            // Must follow canvas creation, because it writes absenceHours into the canvas's world.
            this.restoreElapsedHours();
        }
        
        public void startApp() {
            this.display.setCurrent(this.gameCanvas);
        }   
        
        public void pauseApp()
        {
        }
        
        private static void saveQuitTime()
        {
            // Stores the time in milliseconds as a decimal string; any failure is printed and not
            // rethrown.
            SaveStore store = new SaveStore();
            try {
                store.open("time");
                store.put("quitingTime", "" + System.currentTimeMillis());
                store.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        // Stores the number of whole hours since the app was last closed.
        private void restoreElapsedHours()
        {
            SaveStore store = new SaveStore();
            try {
                store.open("time");            
                // With no saved time diff stays 0, so absenceHours becomes 0; 7,200,000 ms gives 2
                // and 3,599,999 ms gives 0 because the division truncates; a value that fails to
                // parse is caught and leaves absenceHours unset.
                final String saved = SaveStore.getString("quitingTime");
                long diff = 0L;
                if (saved != null) diff = System.currentTimeMillis() - Long.parseLong(saved);
                store.close();
                this.gameCanvas.world.absenceHours = (int)(diff / 3600000);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        /**
         * Saves the world before closing the stores and writes the quit time last, just before
         * notifyDestroyed, so the next launch measures absence from this point.
         */
        public void destroyApp(final boolean unconditional)
        {
            this.gameCanvas.saveWorld();
            if (PetGameCanvas.achievements != null) {
                PetGameCanvas.achievements.close();
            }
            if (this.gameCanvas.pet != null) {
                this.gameCanvas.pet.close();
            }
            saveQuitTime();
            this.notifyDestroyed();
        }
}
