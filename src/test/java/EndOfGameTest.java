/*
 * Drives a new game into neglect by setting two moods to zero and backdating their moodZeroSince
 * times. It then saves and exits, restarts the phone, and follows the note through the restart
 * menu into a fresh game whose defaults it checks.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Two moods at zero for over 48 hours end the game; the menu's restart begins a new one. */
public class EndOfGameTest extends PlayerTest {
    @Test
    public void neglectShowsTheNoteAndTheRestartBeginsANewGame() throws Exception {
        p = Phone.newGame("Ann");
        // 49 hours back is past the 48-hour limit.
        long longAgo = System.currentTimeMillis() - 49 * 3600 * 1000L;
        for (int level = 0; level < 2; level++) {
            p.screen.moodLevels[level] = 0;
            p.screen.moodZeroSince[level] = longAgo;
        }
        p.menu(Localizer.getString(82));
        p.choose(Localizer.getString(98)); // save and exit
        // The note only shows after a restart, so the zeroed moods and the backdated times must be
        // saved first.
        p.waitUntil("the game ends", 5000, () -> ExitAndPauseTest.ended(p));
        p = Phone.startToScene();

        p.waitUntil("the note", 5000, () -> p.screen.subMode == 7);
        // The note is wrapped, so only its first shown line is checked, as a prefix of the full
        // text.
        assertTrue(Localizer.getString(174).startsWith(p.lines().get(0).trim()));
        p.key(Phone.SOFT1);
        p.waitUntil("the menu", 5000, () -> p.lines() != null && p.lines().size() == 4);
        assertEquals(Arrays.asList(Localizer.getString(72), Localizer.getString(61), Localizer.getString(47),
                Localizer.getString(82)), p.lines());
        p.choose(Localizer.getString(72));
        p.waitUntil("the board of a new game", 5000, () -> p.screen.sceneState == 0 && p.screen.subMode == 6);
        // An empty name sends the new game to the name question that is awaited below.
        assertEquals("", p.screen.playerName);
        assertEquals(50, p.screen.coins);
        // Each of the five moods starts again at 39 * 4096 = 159744.
        for (int level = 0; level < 5; level++) assertEquals(39 * 4096, p.screen.moodLevels[level]);
        p.waitUntil("the opening message", 15000, () -> p.screen.subMode == 4 && Localizer.getString(75).equals(p.screen.leftSoftLabel));
        p.key(Phone.SOFT1);
        p.waitUntil("the name question", 5000, () -> p.screen.subMode == 3);
    }
}
