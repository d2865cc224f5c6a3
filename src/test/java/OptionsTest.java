/*
 * Opens the settings from the main menu and switches the language to German, checking that the
 * menu text changes. It then opens the text page and leaves it with the right soft key, and turns
 * sound off. Last, it restarts the MIDlet to see that the language and sound come back from the
 * save and that the first-start language menu is skipped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The settings menu: sound on/off (saved), the language (saved), the text page. */
public class OptionsTest extends PlayerTest {
    @Test
    public void theLanguageAndSoundAreSavedAndTheTextPageOpens() throws Exception {
        p = Phone.newGame("Ann");
        // Read before the switch, so the German menu text can be shown to differ from it.
        String englishMenu = Localizer.getString(46);
        p.menu(Localizer.getString(76));
        p.choose(Localizer.getString(63));
        assertEquals(Localizer.getString(50), p.screen.rightSoftLabel);
        p.choose("Deutsch");
        assertEquals("de", p.screen.localeCode);
        p.waitUntil("the main menu", 5000, () -> (Integer) p.get("menuId") == 0);
        assertNotEquals(englishMenu, p.screen.statusText);
        assertEquals(Localizer.getString(46), p.screen.statusText);

        p.choose(Localizer.getString(76));
        p.choose(Localizer.getString(53));
        assertEquals(Localizer.getString(53), p.screen.statusText);
        assertEquals(p.wrap(s(1)), p.lines());
        assertNull(p.screen.leftSoftLabel);
        p.key(Phone.SOFT2);
        p.waitUntil("the settings again", 5000, () -> (Integer) p.get("menuId") == 3);

        assertTrue(p.screen.soundManager.soundEnabled);
        p.choose(Localizer.getString(93));
        assertFalse(p.screen.soundManager.soundEnabled);
        assertEquals(Localizer.getString(92), p.lines().get(0));

        p.exit();
        p = Phone.startToScene();
        // A first start would open on the language menu; sceneState 0 shows the scene opened
        // directly.
        assertEquals("no language menu", 0, p.screen.sceneState);
        assertFalse("sound off is saved", p.screen.soundManager.soundEnabled);
        assertEquals("the language is saved", "de", p.screen.localeCode);
    }
}
