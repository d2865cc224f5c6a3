/*
 * Drives the release from the main menu. Declining keeps the game going. Accepting with a grown-up
 * pet shows a result, then a password, then deletes the LAL0 save. Accepting with a young pet
 * shows a run-off message and deletes the save at once, and the ended game's menu no longer offers
 * the entry that opened the release. A second test checks the password encoder directly:
 * shiftBits, encodeBits over a 64-symbol alphabet, and encodePassword for a one-letter and an
 * eight-letter name.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Releasing the lemming, kept, granted with its password, or denied. */
public class ReleaseTest extends PlayerTest {
    static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void keepsGrantsForShortAndLongNamesAndDenies() throws Exception {
        p = Phone.newGame("A");
        p.screen.healthPoints = 200;                  // tame: the menu offers the release
        release(false);
        assertEquals(0, p.screen.sceneState);
        assertEquals(0, p.screen.subMode);            // kept, the game goes on

        grownUp();
        release(true);
        assertEquals(p.wrap(Localizer.getStringWithArg(179, s(197)) + " " + s(131)), p.lines()); // category of skill 1
        p.key(Phone.SOFT1);
        // The same state as in passwordPacksTheGameIntoSixBitSymbols, so this is the password
        // encodePassword gives there for the name "A".
        assertEquals(p.wrap(Localizer.getStringWithArg(167, "5u9MMMH")), p.lines());
        // The save still exists while the password shows; it is gone only after the next key.
        assertTrue(saved());
        p.key(Phone.SOFT1);
        assertEquals(7, p.screen.subMode);            // the game is over
        assertFalse(saved());                         // and its save deleted

        newGameFromMenu("Abcdefgh");
        grownUp();
        release(true);
        p.key(Phone.SOFT1);
        assertEquals(p.wrap(Localizer.getStringWithArg(167, "5u9M6MfAd$N9N4-H")), p.lines());
        p.key(Phone.SOFT1);
        assertEquals(7, p.screen.subMode);

        newGameFromMenu("Bo");
        p.screen.healthPoints = 200;
        release(true);                                // a young pet runs off
        // Without grownUp the pet is young, so a different message shows and the save is already
        // deleted before any key.
        assertEquals(p.wrap(s(178) + " " + s(114) + " " + Localizer.getStringWithInt(128, 75)), p.lines());
        assertFalse(saved());
        p.key(Phone.SOFT1);
        assertEquals(7, p.screen.subMode);
        p.waitUntil("the Menu key", 5000, () -> s(46).equals(p.screen.leftSoftLabel));
        p.key(Phone.SOFT1);
        p.waitUntil("the menu of an ended game", 5000, () -> p.lines() != null && p.lines().contains(s(72)));
        assertFalse(p.lines().contains(s(84)));
    }

    /** The password: days past 30, the top three skills, the category, the name's length and bytes. */
    @Test
    public void passwordPacksTheGameIntoSixBitSymbols() throws Exception {
        Phone.wipe();
        p = Phone.startToScene();
        LemmingScreen g = p.screen;
        // 0xAB, 0xCD shifted right by 4 bits: the array grows by one element to hold the four low
        // bits pushed out of the last byte.
        assertArrayEquals(new short[] { 0x0A, 0xBC, 0xD0 }, g.shiftBits(new short[] { 0xAB, 0xCD }, 4));
        // 24 bits make four 6-bit symbols; all ones gives the same symbol four times.
        assertEquals("%%%%", g.encodeBits(new short[] { 0xFF, 0xFF, 0xFF }));
        // The bits 000000 000001 000001 000001 give the values 0, 1, 1, 1, so H stands for 0 and M
        // for 1.
        assertEquals("HMMM", g.encodeBits(new short[] { 0x00, 0x10, 0x41 }));
        // The last two bits are padded on the right to 110000.
        assertEquals("%7", g.encodeBits(new short[] { 0xFF }));     // a cut group keeps its high bits
        // Every 6-bit value needs its own symbol, so the alphabet must hold 64 distinct
        // characters.
        assertEquals(64, new String(LemmingScreen.encodingAlphabet).chars().distinct().count());

        g.skillScores[1] = 1000;
        g.skillScores[5] = 950;
        g.skillScores[8] = 100;
        // 40 days and one hour old, so the days past 30 come to 10.
        g.birthTimeMillis = System.currentTimeMillis() - 40 * DAY - DAY / 24;
        g.playerName = "A";                           // 5 values: 7 symbols
        assertEquals("5u9MMMH", g.encodePassword());
        g.playerName = "Abcdefgh";                    // 12 values: 16 symbols
        assertEquals("5u9M6MfAd$N9N4-H", g.encodePassword());
    }

    /** What a release needs: all moods above 75, two skills above 900, 30 days; ages 5 and 25 passed. */
    void grownUp() {
        // 80 << 12 is 80 units of 4096, above 75 for each of the five levels.
        for (int i = 0; i < 5; i++) p.screen.moodLevels[i] = 80 << 12;
        p.screen.skillScores[1] = 1000;
        p.screen.skillScores[5] = 950;
        p.screen.skillScores[8] = 100;
        p.screen.birthTimeMillis = System.currentTimeMillis() - 40 * DAY - DAY / 24;
        p.screen.ageStage = 2;
        p.screen.healthPoints = 200;
    }

    void release(boolean yes) throws InterruptedException {
        // The release entry opens scene 6 with message 180 before asking.
        p.menu(s(84));
        assertEquals(6, p.screen.sceneState);
        assertEquals(p.wrap(s(180)), p.lines());
        p.key(Phone.SOFT1);                           // then: keep it, or release it
        // DOWN moves the choice from keeping the pet to releasing it.
        if (yes) p.key(Phone.DOWN);
        p.key(Phone.SOFT1);
    }

    void newGameFromMenu(String name) throws InterruptedException {
        p.menu(s(72));
        p.waitUntil("the opening message", 15000, () -> p.screen.subMode == 4 && p.screen.leftSoftLabel != null);
        p.key(Phone.SOFT1);
        p.waitUntil("the name question", 5000, () -> p.screen.subMode == 3 && p.screen.leftSoftLabel != null);
        p.key(Phone.SOFT1);
        p.answer(name);
        p.waitUntil("back in the scene", 5000, () -> p.screen.subMode == 0 && p.midlet.display.getCurrent() == p.screen);
    }

    static boolean saved() {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, which counts as not saved.
        return stores != null && Arrays.asList(stores).contains("LAL0");
    }
}
