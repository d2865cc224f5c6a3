/*
 * Checks two rules on a started phone. readMapFile returns the tiles of a map file (the file minus
 * its first 7 bytes) and sets mapWidth and mapHeight. SoundManager keeps a single pending sound,
 * which a later request overwrites. The sound test reads private fields through Phone.field.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.*;

/** Rules the activities rest on: reading their maps, and the queue of their sound effects. */
public class ActivityRulesTest {
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.start(); // the intro draws no map, so reading maps here races with nothing
    }

    @AfterClass
    public static void end() throws Exception {
        p.exit();
    }

    @Test
    public void readsTheSizeThenTheTilesRowByRow() throws Exception {
        for (String name : new String[] { "/hl.map", "/flf.map" }) {
            InputStream in = getClass().getResourceAsStream(name);
            byte[] file = new byte[in.available()];
            new DataInputStream(in).readFully(file);
            // The expected tiles are the raw file from offset 7 on, so the 7 leading bytes never
            // appear among the returned tiles.
            assertArrayEquals(name, Arrays.copyOfRange(file, 7, file.length), p.screen.readMapFile(name));
            // Width and height describe the file read last: 100 x 14 gives 1400 tiles, and 16 x 48
            // gives 768.
            assertEquals(name.equals("/hl.map") ? 100 : 16, p.screen.mapWidth);
            assertEquals(name.equals("/hl.map") ? 14 : 48, p.screen.mapHeight);
        }
        // Row 4 of the shaft: walled at both ends, open between.
        byte[] row = Arrays.copyOfRange(p.screen.readMapFile("/flf.map"), 4 * 16, 5 * 16);
        // The slice from 64 to 80 is exactly row 4 only because the shaft map is 16 tiles wide, as
        // asserted above.
        assertEquals("[23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 23]", Arrays.toString(row));
    }

    @Test
    public void soundQueueHasOnePendingSlot() throws Exception {
        SoundManager sound = new SoundManager(4);
        // Indices follow load order, 0 then 1, whether or not the sound is prefetched.
        int pos = sound.loadSound("pos", 10), neg = sound.loadAndPrefetchSound("neg", 9);
        assertEquals(0, pos);
        assertEquals(1, neg);
        sound.queueSound(pos, 1);
        sound.playSound(neg);
        // queueSound and playSound both write the same single pendingSound slot.
        assertEquals("a later sound replaces the earlier", neg, field(sound, "pendingSound"));
        sound.playSound(8000);
        sound.playSound(2);
        // Requests for indices that were never loaded leave the slot as it was.
        assertEquals("8000 and indices past the loaded sounds are ignored", neg, field(sound, "pendingSound"));
        assertFalse(sound.isPlaying(8000));
        sound.update(40);
        // update starts the pending sound and leaves pendingSound at 8000, the same value that
        // playSound ignores.
        assertEquals(8000, field(sound, "pendingSound"));
        assertEquals("started", neg, field(sound, "currentIndex"));
        sound.setEnabled(false);
        assertFalse(sound.isPlaying(neg));
        sound.playSound(pos);
        // While disabled, playSound leaves the slot at 8000.
        assertEquals("disabled sound queues nothing", 8000, field(sound, "pendingSound"));
        sound.stopAll();
    }

    /**
     * Reads an int field of the given SoundManager by reflection.
     */
    static int field(SoundManager sound, String name) {
        return Phone.<Integer>field(SoundManager.class, sound, name);
    }
}
