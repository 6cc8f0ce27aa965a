/*
 * Indexes into the strings of /res/txt.lang for the menus, the about page and the achievements.
 * achievementTitles and achievementTexts hold the 11 achievements at positions 0-5, 9, 10 and
 * 15-17; the other positions point at empty strings.
 */
package unnamed;

public final class TextKeys {
    /** New game, continue, achievements, (hidden), high scores, more games, sound, help, about, exit. */
    public static int[] menuLabels = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    /** Resume, sound, help, main menu, exit. */
    public static int[] pauseLabels = {14, 8, 9, 15, 11};
    /** Entry 9 is replaced by the MIDlet-Version. */
    public static int[] aboutLines = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
    public static int[] achievementTitles = {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47};
    public static int[] achievementTexts = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67};
}
