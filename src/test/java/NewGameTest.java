/*
 * Plays a first start on a wiped phone: the board intro, its hint message, and the player's name,
 * where an empty name brings the form back. It then answers the pet's name and birthday questions,
 * which come in either order. Last, it waits for idle remarks until all four remarks built from
 * the names and the pet's age are heard. bubble rebuilds the expected wrapped lines, and
 * nextSpeech forces the next speech by zeroing the screen's timers.
 */
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The board intro, the hint, the player's name, the pet's name and birthday, the remarks. */
public class NewGameTest extends PlayerTest {
    @Test
    public void aNewGameAsksTheNamesAndTheBirthdayAndTheRemarksUseThem() throws Exception {
        Phone.wipe();
        p = Phone.startToScene();
        p.choose("English");
        p.waitUntil("the board intro", 5000, () -> p.screen.subMode == 6);
        assertNull(p.screen.leftSoftLabel);
        p.waitUntil("the hint message", 10000, () -> p.screen.subMode == 4 && "OK".equals(p.screen.leftSoftLabel));
        assertEquals(Localizer.getString(171), p.screen.statusText);
        p.key(Phone.SOFT1);

        p.waitUntil("the name question", 5000, () -> p.screen.subMode == 3);
        assertEquals(bubble(106), p.lines());
        assertNull("a new game cannot decline", p.screen.rightSoftLabel);
        p.key(Phone.SOFT1);
        Form first = p.form();
        assertEquals(Localizer.getString(5), first.getTitle());
        // An empty name is not taken: the wait below needs a new Form object, not the first one,
        // before it answers again.
        p.answer("");
        p.waitUntil("the name form again", 5000, () -> p.midlet.display.getCurrent() instanceof Form && p.midlet.display.getCurrent() != first);
        p.answer("Ann");
        p.waitUntil("back in the scene", 5000, () -> p.screen.subMode == 0 && p.midlet.display.getCurrent() == p.screen);
        assertEquals("Ann", p.screen.playerName);

        Date birthday = new Date();
        // The pet-name and birthday questions can come in either order, so each of the two is told
        // apart by its bubble.
        for (int asked = 0; asked < 2; asked++) {
            nextSpeech(3);
            boolean petName = p.lines().equals(bubble(107));
            assertTrue(petName || p.lines().equals(bubble(108)));
            p.key(Phone.SOFT1);
            if (petName) {
                p.answer("Rex");
            } else {
                Form f = p.form();
                ((DateField) f.get(1)).setDate(birthday);
                p.command(f, Command.OK);
            }
            p.waitUntil("back in the scene", 5000, () -> p.screen.subMode == 0 && p.midlet.display.getCurrent() == p.screen);
        }
        assertEquals("Rex", p.screen.petName);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Only the calendar day is compared, so the time of day kept in birthDate does not matter.
        assertEquals(day.format(birthday), day.format(p.screen.birthDate));

        p.screen.healthPoints = 150;
        // Three days in milliseconds plus one minute puts the age past three days, which is why
        // remark 113 is expected with "3".
        p.screen.birthTimeMillis = System.currentTimeMillis() - 3 * 86400000L - 60000;
        List<Vector<String>> remarks = Arrays.asList(bubble(109, "Ann"), bubble(110, "Rex"), bubble(111, "Rex"), bubble(113, "3"));
        Set<Vector<String>> heard = new HashSet<>();
        // Draws up to 60 remarks until all four distinct ones have appeared; any bubble outside
        // the list fails at once.
        for (int tries = 0; tries < 60 && heard.size() < 4; tries++) {
            nextSpeech(2);
            assertTrue("an unknown remark " + p.lines(), remarks.contains(p.lines()));
            heard.add(p.lines());
        }
        assertEquals(4, heard.size());
    }

    /** The speech bubble of a string, wrapped as the game wraps it. */
    Vector<String> bubble(int id, String... arg) {
        // With no argument the plain string is used; with one, it fills the string's placeholder.
        String text = arg.length == 0 ? Localizer.getString(id) : Localizer.getStringWithArg(id, arg[0]);
        // The width must be the one the game wraps bubbles with, or the line vectors compare
        // unequal.
        return p.screen.wrapText(text, p.screen.panelWidth - 20);
    }

    /** Ends the lemming's speech and cuts the idle wait short until it speaks in this sub-mode (2 remark, 3 question). */
    void nextSpeech(int mode) throws InterruptedException {
        // Repeats until the speech is of the wanted kind; a speech of the other kind is ended and
        // skipped.
        do {
            p.waitUntil("the remark ends", 10000, () -> {
                // Zeroing timerTicks while a remark shows cuts it short; the wait ends once the
                // lemming is back in sub-mode 0.
                if (p.screen.subMode == 2) p.set("timerTicks", 0);
                return p.screen.subMode == 0;
            });
            p.waitUntil("the lemming speaks", 10000, () -> {
                // Zeroing idleCountdown in sub-mode 0 makes the next speech come without the idle
                // wait.
                if (p.screen.subMode == 0) p.screen.idleCountdown = 0;
                return p.screen.subMode == 2 || p.screen.subMode == 3;
            });
        } while (p.screen.subMode != mode);
    }
}
