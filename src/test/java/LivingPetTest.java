import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The living pet: mood drift while playing, catch-up for the time away, age milestones. */
public class LivingPetTest extends PlayerTest {
    static final int UNIT = 4096;

    @Test
    public void eachMinutePlayedTheMoodsDrift() throws Exception {
        p = Phone.newGame("Ann");
        int[] before = p.screen.moodLevels.clone();
        int total = p.screen.totalMood;
        p.screen.minuteTimer = 0; // the minute is up
        p.waitUntil("a minute's drift", 5000, () -> p.screen.moodLevels[2] != before[2]);
        assertEquals(before[0] - UNIT / 8, p.screen.moodLevels[0]);
        assertEquals(before[1] - UNIT / 8, p.screen.moodLevels[1]);
        // level 2 loses a unit, and a fifth of level 0's eighth (rounded down)
        assertEquals(before[2] - UNIT - 103, p.screen.moodLevels[2]);
        assertTrue(p.screen.totalMood < total);
        assertTrue(p.screen.minuteTimer > 50000);
    }

    @Test
    public void minutesAwayAreCaughtUpOnTheNextStart() throws Exception {
        p = Phone.newGame("Ann");
        moveSaveTimeBack(120);
        p.exit();
        p = Phone.startToScene();
        // two hours away: rested (level 2 full), and 15 units hungrier and thirstier than 39
        assertEquals(100 * UNIT, p.screen.moodLevels[2]);
        assertEquals(24 * UNIT, p.screen.moodLevels[0]);
        assertEquals(24 * UNIT, p.screen.moodLevels[1]);
        assertEquals("the lemming walks back in", 10, p.screen.subMode);
        p.waitUntil("it stands in the middle", 15000, () -> p.screen.subMode == 0);
    }

    /** Moves the time written in the save (read back as the session start) back by some minutes. */
    static void moveSaveTimeBack(long minutes) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("LAL0", false);
        byte[] data = rs.getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readUTF(); // version
        in.readUTF(); // player
        in.readUTF(); // pet
        in.readLong(); // pet's birthday
        int at = data.length - in.available();
        ByteBuffer.wrap(data).putLong(at, ByteBuffer.wrap(data).getLong(at) - minutes * 60000);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    @Test
    public void theFirstAgeMilestoneIsAnnouncedOnceWithItsCodeWord() throws Exception {
        p = Phone.newGame("Ann");
        p.screen.speechDelay = 60000; // it does not walk off meanwhile
        p.screen.birthTimeMillis = System.currentTimeMillis() - 6 * 24 * 3600 * 1000L;
        // tickHero shows the message first and counts the stage after it.
        p.waitUntil("the age message", 5000, () -> p.screen.subMode == 4 && p.screen.ageStage > 0);
        assertTrue(p.screen.statusText, p.screen.statusText.contains(LemmingScreen.codeWords[0]));
        assertEquals(1, p.screen.ageStage);
        p.waitUntil("its OK key", 5000, () -> Localizer.getString(75).equals(p.screen.leftSoftLabel));
        p.key(Phone.SOFT1);
        p.waitUntil("back with the lemming", 5000, () -> p.screen.subMode == 0);
        Thread.sleep(1000); // 25 idle frames: the next stage is due at 25 days only
        assertEquals(0, p.screen.subMode);
        assertEquals(1, p.screen.ageStage);
    }

    /** addMood: clamping to 0..100 units, the side effects on the other levels, the time a level hit zero. */
    @Test
    public void moodChangesAreClampedSpreadAndTimed() throws Exception {
        Phone.wipe();
        p = Phone.start();
        LemmingScreen s = p.screen; // a new game: every level at 39 units
        s.addMood(0, -50 * UNIT);
        assertEquals(0, s.moodLevels[0]);
        assertEquals("a fifth goes to level 2", 39 * UNIT - 10 * UNIT + 10, s.moodLevels[2]);
        long zeroSince = s.moodZeroSince[0];
        assertTrue(zeroSince > 0);
        Thread.sleep(5);
        s.addMood(0, -UNIT);
        assertEquals("still the first time at zero", zeroSince, s.moodZeroSince[0]);
        s.addMood(0, UNIT);
        assertEquals(UNIT, s.moodLevels[0]);
        assertEquals(-1L, s.moodZeroSince[0]);
        s.addMood(4, 200 * UNIT);
        assertEquals(100 * UNIT, s.moodLevels[4]);
        s.addMood(3, -4 * UNIT);
        assertEquals("a quarter goes to level 4", 99 * UNIT, s.moodLevels[4]);
        // 700 units at once, as the catch-up for 700 minutes away gives level 2: a fifth of it
        // still lifts level 3 to the top
        s.addMood(2, 700 * UNIT);
        assertEquals(100 * UNIT, s.moodLevels[3]);
    }
}
