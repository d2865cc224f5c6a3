import java.util.Vector;

import org.junit.After;

/** A test that plays the game on a Phone, ended after each test. */
public abstract class PlayerTest {
    protected Phone p;

    @After
    public void end() throws Exception {
        if (p != null) p.exit();
    }

    /** The text in lines as the game's messages and pages wrap it. */
    protected Vector<?> wrap(String text) {
        return p.screen.wrapText(text, p.screen.rowImage.getWidth() - 22);
    }

    protected static String s(int id) {
        return Localizer.getString(id);
    }
}
