/*
 * Checks SaveStore's key-value persistence. A second put of the same key replaces the first, and
 * values survive a close and reopen. Each store name keeps its own keys. A missing key gives null
 * from getString, or the default passed to getInt. The static getters read the store that is
 * currently open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SaveStoreTest {
    @Test
    public void aValuePutIsReadBackAfterReopeningAndMissingKeysGiveTheDefault() throws Exception {
        SaveStore store = new SaveStore();
        store.open("saveStoreTest");
        store.put("worldTime", "5");
        store.put("worldTime", "42");
        store.close();
        SaveStore other = new SaveStore();
        other.open("saveStoreTestOther");
        assertNull(SaveStore.getString("worldTime"));
        other.close();
        store.open("saveStoreTest");
        assertEquals(42, SaveStore.getInt("worldTime", 0));
        assertEquals(7, SaveStore.getInt("isDay", 7));
        assertNull(SaveStore.getString("name0"));
        store.close();
    }
}
