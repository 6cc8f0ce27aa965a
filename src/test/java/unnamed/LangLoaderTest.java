/*
 * Loads /res/txt.lang through LangLoader into a string array, once per test instance, and checks
 * the TextKeys indexes against it. Every index must land on a string, and the 11 achievement
 * positions must be non-empty. The only blank menu label must be entry 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LangLoaderTest {
    private final String[] strings = new LangLoader().load("/res/txt.lang");

    @Test
    public void readsTheStringAtAnIndexWithItsLineBreaks() {
        assertEquals("Enable sound?", this.strings[72]);
        assertEquals("Champion", this.strings[TextKeys.achievementTitles[17]]);
        assertEquals("Win all three minigames.", this.strings[TextKeys.achievementTexts[17]]);
        // String 19 keeps its line break as a '\n' inside the loaded text.
        assertNotEquals(-1, this.strings[19].indexOf('\n'));
    }

    @Test
    public void everyIdPointsAtAStringAndEveryShownLabelHasText() {
        int[][] lists = {TextKeys.menuLabels, TextKeys.pauseLabels, TextKeys.aboutLines, TextKeys.achievementTitles, TextKeys.achievementTexts};
        for (int list = 0; list < lists.length; list++) {
            for (int i = 0; i < lists[list].length; i++) {
                assertNotNull(this.strings[lists[list][i]]);
            }
        }
        int[] achievementPositions = {0, 1, 2, 3, 4, 5, 9, 10, 15, 16, 17};
        for (int i = 0; i < achievementPositions.length; i++) {
            assertNotEquals("", this.strings[TextKeys.achievementTitles[achievementPositions[i]]]);
            assertNotEquals("", this.strings[TextKeys.achievementTexts[achievementPositions[i]]]);
        }
        for (int i = 0; i < 10; i++) {
            // Entry 3 must be empty and every other entry non-empty; comparing i == 3 on both
            // sides lets one assert cover both cases.
            assertEquals(i == 3, this.strings[TextKeys.menuLabels[i]].length() == 0);
        }
        for (int i = 0; i < 5; i++) {
            assertNotEquals("", this.strings[TextKeys.pauseLabels[i]]);
        }
    }
}
