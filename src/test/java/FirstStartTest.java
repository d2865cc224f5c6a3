/*
 * Wipes the saved state and starts the phone, then picks French from the language menu. It checks
 * that Localizer texts and soft labels change at once. It then restarts to confirm that the pick
 * was saved and that the menu is skipped.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The first start asks the language; the pick switches the texts, is saved and not asked again. */
public class FirstStartTest extends PlayerTest {
    @Test
    public void theLanguagePickSwitchesTheTextsAndIsNotAskedAgain() throws Exception {
        Phone.wipe();
        p = Phone.startToScene();
        p.waitUntil("the language menu", 5000, () -> p.lines() != null && p.screen.sceneState == 7);
        assertEquals(Arrays.asList("English", "Français", "Italiano", "Deutsch", "Español"), p.lines());
        assertNull("no way back from the first choice", p.screen.rightSoftLabel);
        // The English texts are captured before the pick, so the checks below can prove that the
        // pick changed them.
        String englishMessage = Localizer.getString(171), englishAnswer = Localizer.getString(48);

        p.choose("Français");
        assertEquals("fr", p.screen.localeCode);
        String french = Localizer.getString(171);
        assertNotEquals(englishMessage, french);
        p.waitUntil("the opening message", 10000, () -> p.screen.subMode == 4 && p.screen.leftSoftLabel != null);
        assertEquals(french, p.screen.statusText);
        p.key(Phone.SOFT1);
        p.waitUntil("the name question", 5000, () -> p.screen.subMode == 3 && p.lines() != null);
        assertNotEquals(englishAnswer, p.screen.leftSoftLabel);
        // Comparing with Localizer after the switch shows that the label is built from the current
        // locale.
        assertEquals(Localizer.getString(48), p.screen.leftSoftLabel);

        // The restart reloads only what was saved, so the checks that follow test persistence.
        p.exit();
        p = Phone.startToScene();
        assertEquals("no language menu", 0, p.screen.sceneState);
        assertEquals("fr", p.screen.localeCode);
        assertEquals(french, Localizer.getString(171));
    }
}
