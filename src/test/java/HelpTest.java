/*
 * Opens the main-menu help, About, and one activity's help, and compares the shown lines with
 * wrapped Localizer texts. About must contain the vendor, name and version from the JAD in the
 * build output, so the build has to run before this test.
 */
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

/** The two help dialogs (main menu and an activity's) and About with the JAD's values. */
public class HelpTest extends PlayerTest {
    @Test
    public void helpAboutAndTheActivityHelpShowTheirTexts() throws Exception {
        p = Phone.newGame("Ann");
        p.menu(Localizer.getString(61));
        // The test waits on menuId because both help dialogs set the same statusText.
        p.waitUntil("the help dialog", 5000, () -> (Integer) p.get("menuId") == 6);
        assertEquals(Localizer.getString(61), p.screen.statusText);
        assertEquals(p.wrap(s(24)), p.lines());
        p.key(Phone.SOFT2);

        p.choose(Localizer.getString(47));
        assertEquals(Localizer.getString(47), p.screen.statusText);
        Properties jad = new Properties();
        try (FileInputStream in = new FileInputStream("target/LoveALemming.jad")) {
            jad.load(in);
        }
        // The lines are joined, so a value that is wrapped across two lines is still found.
        String about = String.join("", p.lines());
        for (String key : new String[] { "MIDlet-Vendor", "MIDlet-Name", "MIDlet-Version" }) {
            assertTrue(about + " lacks " + key, about.contains(jad.getProperty(key)));
        }
        p.key(Phone.SOFT2);
        p.key(Phone.SOFT2);

        // healthPoints is set before the menu opens, because access to the activities depends on
        // it.
        p.screen.healthPoints = 200;
        p.menu(Localizer.getString(79));
        p.choose(Localizer.getString(69));
        p.choose(Localizer.getString(61));
        p.waitUntil("the activity's help", 5000, () -> (Integer) p.get("menuId") == 8);
        assertEquals(Localizer.getString(61), p.screen.statusText);
        // Activity 3 is string 66 + 3 in the menu and string 18 + 3 in its help.
        assertEquals(p.wrap(s(18 + 3)), p.lines());
        p.key(Phone.SOFT2);
        // Leaving the help returns to the activity's own menu, whose status shows the activity's
        // name.
        p.waitUntil("the activity's menu", 5000, () -> Localizer.getString(69).equals(p.screen.statusText));
    }
}
