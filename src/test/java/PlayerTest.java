import org.junit.After;

/** A test that plays the game on a Phone, ended after each test. */
public abstract class PlayerTest {
    protected Phone p;

    @After
    public void end() throws Exception {
        if (p != null) p.exit();
    }

    protected static String s(int id) {
        return Localizer.getString(id);
    }
}
