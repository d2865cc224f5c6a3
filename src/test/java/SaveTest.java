/*
 * These tests play a new game on the simulated phone, change its settings and earn coins, then
 * exit and restart to check that the name, language, sound setting, coins and skill scores all
 * come back. The second test rewrites the version stored at the head of the save so that a restart
 * sees a mismatch and opens the first-start language menu. setSavedVersion reads the leading UTF
 * string of record 1 in store "LAL0", writes the new version in its place, and copies the rest of
 * the record unchanged.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** What the game saves survives a restart; a save of another version starts a new game. */
public class SaveTest extends PlayerTest {
    @Test
    public void savedChangesSurviveARestart() throws Exception {
        p = Phone.newGame("Ann");
        p.menu(Localizer.getString(76));
        p.choose(Localizer.getString(93)); // sound off
        p.choose(Localizer.getString(63));
        p.choose(Localizer.getString(62)); // Italian
        // Waits up to 5 s for the locale to switch and the menu to show string 88.
        p.waitUntil("the main menu in Italian", 5000, () -> "it".equals(p.screen.localeCode)
                && p.lines() != null && p.lines().contains(Localizer.getString(88)));
        p.key(Phone.SOFT2);
        PokeTest.poke(p); // score and coins
        // The skill array is cloned so the later comparison is against the values at this point.
        int coins = p.screen.coins;
        int[] skills = p.screen.skillScores.clone();

        p.exit(); // no save at the end: the phone is switched off
        p = Phone.startToScene();
        assertEquals("Ann", p.screen.playerName);
        assertEquals("it", p.screen.localeCode);
        assertFalse(p.screen.soundManager.soundEnabled);
        assertEquals(coins, p.screen.coins);
        assertArrayEquals(skills, p.screen.skillScores);
        assertEquals("no language menu, no new game: it walks in", 10, p.screen.subMode);
        assertEquals(0, p.screen.sceneState);
    }

    @Test
    public void aSaveOfAnotherVersionStartsANewGame() throws Exception {
        p = Phone.newGame("Ann");
        String version = p.midlet.getAppProperty("MIDlet-Version");
        // The save starts with the MIDlet-Version property.
        assertEquals(version, setSavedVersion("0.9.0"));
        p.exit();
        p = Phone.startToScene();
        assertEquals("", p.screen.playerName);
        p.waitUntil("the language menu of a first start", 5000, () -> p.lines() != null
                && p.lines().contains(Localizer.getString(56)) && p.lines().size() == 5);
        // After the new game the save carries the current version again, so writing that version
        // back leaves it unchanged.
        assertEquals(version, setSavedVersion(version)); // saved anew
    }

    /** Writes another version into the save and returns the one it had. */
    static String setSavedVersion(String version) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("LAL0", false);
        byte[] data = rs.getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        String old = in.readUTF();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(version);
        // Everything after the version string is copied. For example, a five-character ASCII
        // version takes 2 length bytes plus 5, so copying starts at offset 7.
        out.write(data, data.length - in.available(), in.available());
        rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        return old;
    }
}
