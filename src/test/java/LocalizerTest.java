/*
 * Checks Localizer against the locale resource files it reads. For each of five languages, all 204
 * ids must match the records stored in that language's file, on a first and a repeated lookup.
 * Placeholders %1 to %3 are filled from strings or ints. An id out of range gives "Err", and with
 * an empty language every lookup gives "NoLangSet".
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** The lookups that every text of the game goes through. */
public class LocalizerTest {

    @Test
    public void everyStringOfEveryLanguageIsFoundShortFromTheCacheAndLongThroughTheOffsetTable() throws Exception {
        for (String language : new String[] { "en", "fr", "it", "de", "es" }) {
            Localizer.setLanguage(language);
            try (DataInputStream records = new DataInputStream(Localizer.class.getResourceAsStream("/locale_" + language + ".dat"))) {
                // Skips the first 408 bytes so that readUTF meets the record of id 0; the records
                // then follow in id order.
                records.skipBytes(408);
                for (int id = 0; id < 204; id++) {
                    String record = records.readUTF();
                    assertEquals(language + " " + id, record, Localizer.getString(id));
                    // The repeated lookup must give the same text as the file, not only the first.
                    assertEquals(language + " " + id + " again", record, Localizer.getString(id));
                }
            }
        }
    }

    @Test
    public void argumentsReplaceTheirPlaceholderOnce() {
        Localizer.setLanguage("en");
        String about = Localizer.getStringWithArgs(0, new String[] { "Vendor", "Name", "9.8.7" });
        assertFalse(about, about.contains("%"));
        assertEquals(Localizer.getString(0).replace("%1", "Vendor").replace("%2", "Name").replace("%3", "9.8.7"), about);
        assertEquals(Localizer.getString(12).replace("%1", "2000").replace("%2", "10"), Localizer.getStringWithInts(12, 2000, 10));
        // Only the first match is replaced, so the second %1 stays as it was.
        assertEquals("x and %1", Localizer.replaceFirst("%1 and %1", "%1", "x"));
    }

    @Test
    public void anIdOutOfRangeGivesErrAndNoLanguageGivesNoLangSet() {
        Localizer.setLanguage("en");
        assertEquals("Err", Localizer.getString(204));
        assertEquals("Err", Localizer.getString(-1));
        Localizer.setLanguage("");
        assertEquals("NoLangSet", Localizer.getString(46));
        assertEquals("NoLangSet", Localizer.getStringWithInt(17, 5));
    }
}
