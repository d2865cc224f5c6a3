import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Exit from the menu (save and exit, or back), and pause and resume by the host. */
public class ExitAndPauseTest extends PlayerTest {
    /** The game thread has stopped: the MIDlet was destroyed. */
    static boolean ended(Phone p) {
        return Phone.field(GameScreen.class, p.screen, "gameThread") == null;
    }

    @Test
    public void exitAsksThenSavesAndQuits() throws Exception {
        p = Phone.newGame("Ann");
        p.menu(Localizer.getString(82));
        assertEquals(Localizer.getString(49), p.screen.statusText);
        assertEquals(Arrays.asList(Localizer.getString(98), Localizer.getString(74)), p.lines());
        p.key(Phone.SOFT2); // back to the menu
        p.waitUntil("the main menu", 5000, () -> p.lines() != null && p.lines().contains(Localizer.getString(88)));
        p.key(Phone.SOFT2); // and to the lemming
        p.waitUntil("the lemming", 5000, () -> p.screen.sceneState == 0 && p.screen.subMode == 0);
        assertFalse(ended(p));

        p.screen.coins = 7; // a change nothing has saved yet
        int[] moods = p.screen.moodLevels.clone();
        p.menu(Localizer.getString(82));
        p.choose(Localizer.getString(98));
        p.waitUntil("the game ends", 5000, () -> ended(p));
        p = Phone.startToScene();
        assertEquals("Ann", p.screen.playerName);
        assertEquals(7, p.screen.coins);
        assertArrayEquals(moods, p.screen.moodLevels);
        assertEquals("the lemming walks back in", 10, p.screen.subMode);
    }

    @Test
    public void theHostsPauseOpensThePauseMenuAndContinueResumes() throws Exception {
        p = Phone.newGame("Ann");
        MIDletAccess host = MIDletBridge.getMIDletAccess(p.midlet);
        host.pauseApp(); // a call comes in
        assertTrue(p.midlet.paused);
        assertEquals(7, p.screen.sceneState);
        assertEquals(Localizer.getString(189), p.screen.statusText);
        assertEquals(Arrays.asList(Localizer.getString(52)), p.lines());
        int frame = p.get("bobFrame");
        Thread.sleep(200);
        assertEquals("the game stands still", frame, (int) (Integer) p.get("bobFrame"));

        host.startApp(); // the call is over
        assertFalse(p.midlet.paused);
        p.choose(Localizer.getString(52));
        p.waitUntil("the lemming", 5000, () -> p.screen.sceneState == 0 && p.screen.subMode == 0);
    }
}
