/*
 * Starts a wiped phone: FIRE turns intro page 0 to page 1, then leads into the scene with soft
 * keys visible. The lemming's bottom edge sits at 168 px, and "LAL0" is the only record store
 * afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The host starts the MIDlet, two intro pages, the loading title, the lemming's scene. */
public class StartTest extends PlayerTest {
    @Test
    public void startsThroughTheIntroPagesIntoTheScene() throws Exception {
        Phone.wipe();
        p = Phone.start();
        assertEquals(0, (int) (Integer) p.get("introPage"));
        p.key(Phone.FIRE);
        p.waitUntil("a key turns the first page", 2000, () -> (Integer) p.get("introPage") == 1);
        p.key(Phone.FIRE);
        p.waitUntil("the scene", 5000, () -> p.screen.currentState == 1 && p.screen.softKeysVisible);
        assertNotNull(p.screen.lemming);
        assertEquals(168, p.screen.lemming.y + p.screen.lemming.height);
        assertArrayEquals(new String[] { "LAL0" }, RecordStore.listRecordStores());
    }
}
