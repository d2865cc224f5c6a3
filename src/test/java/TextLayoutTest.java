/*
 * One phone is started for the whole class, and its screen is used to call wrapText and
 * rowsFitting directly, with widths taken from the screen's font.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** LemmingScreen.wrapText and rowsFitting, which lay out every message, menu and speech bubble. */
public class TextLayoutTest {
    static Phone p;
    static LemmingScreen s;

    @BeforeClass
    public static void start() throws Exception {
        Phone.wipe();
        p = Phone.start();
        s = p.screen;
    }

    @AfterClass
    public static void end() throws Exception {
        p.exit();
    }

    /** The small font is proportional, so widths are measured. */
    int width(String text) {
        return s.font.stringWidth(text);
    }

    @Test
    public void linesBreakAfterASpaceOrPunctuationAndAtEveryNewline() {
        // The first two words with their trailing space fill this width exactly, so "cccc." goes
        // to a second line.
        int w = width("aaaa bbbb ");
        assertEquals(Arrays.asList("aaaa bbbb ", "cccc."), s.wrapText("aaaa bbbb cccc.", w));
        assertEquals(Arrays.asList("aaaa, ", "bbbb."), s.wrapText("aaaa, bbbb.", width("aaaa, bb")));
        // Each newline ends a line, so two in a row leave an empty line.
        assertEquals(Arrays.asList("aaaa", "", "bb"), s.wrapText("aaaa\n\nbb", w));
        // Without the trailing space the text is narrower than w and stays on one line.
        assertEquals(Arrays.asList("aaaa bbbb"), s.wrapText("aaaa bbbb", w));
    }

    @Test(timeout = 10000)
    public void noCharacterIsLostAndAWordWiderThanTheLineStaysWhole() {
        int w = width("aaaa bbbb ");
        // A hyphen is a break point and stays at the end of the first line.
        assertEquals(Arrays.asList("aaaa bbbb-", "cccc"), s.wrapText("aaaa bbbb-cccc", w));
        w = width("aa bbbb");
        // A word wider than the line is returned whole, not split. The timeout fails the test if
        // wrapping never finishes.
        assertEquals(Arrays.asList("bbbbccccddddeeee"), s.wrapText("bbbbccccddddeeee", w));
        assertEquals(Arrays.asList("aa ", "bbbbccccddddeeee"), s.wrapText("aa bbbbccccddddeeee", w));
    }

    @Test
    public void rowsFittingCountsTheRowsOfTheTallestPanelShorterThanTheHeight() {
        // Heights up to the empty panel's height give -1.
        assertEquals(-1, s.rowsFitting(s.panelHeight(0)));
        for (int h = s.panelHeight(0) + 1; h <= s.screenHeight; h++) {
            int rows = s.rowsFitting(h);
            // rows is the largest count whose panel is strictly shorter than h, while one more row
            // would reach or pass h.
            assertTrue(h + " px: " + rows, s.panelHeight(rows) < h && h <= s.panelHeight(rows + 1));
        }
    }
}
