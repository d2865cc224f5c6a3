import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone the tests play on: MicroEmulator without a window, running the MIDlet of the built JAD
 * with the test's own class loader, and keys pressed on its canvas as a player presses them.
 * Record stores are kept in files under user.home (the build points it into target/), so a
 * restart finds the save.
 */
public class Phone {
    public static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public LoveALemmingMidlet midlet;
    public LemmingScreen screen;

    /** Forgets every save, so the next start is a first start. */
    public static void wipe() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }

    /** Starts the MIDlet and waits until its game thread has loaded the first state. */
    public static Phone start() throws Exception {
        final Object previous = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
                "--propertiesjad", "target/LoveALemming.jad", "LoveALemmingMidlet" }));
        host.setDaemon(true);
        host.start();
        Phone p = new Phone();
        p.waitUntil("the MIDlet starts", 20000, () -> MIDletBridge.getCurrentMIDlet() instanceof LoveALemmingMidlet
                && MIDletBridge.getCurrentMIDlet() != previous);
        p.midlet = (LoveALemmingMidlet) MIDletBridge.getCurrentMIDlet();
        p.waitUntil("the canvas is shown", 10000, () -> p.midlet.display != null && p.midlet.display.getCurrent() instanceof LemmingScreen);
        p.screen = (LemmingScreen) p.midlet.display.getCurrent();
        p.waitUntil("the first state loads", 10000, () -> p.screen.currentState == 0);
        return p;
    }

    /** Starts and skips the two intro pages with a key until the lemming's scene is loaded. */
    public static Phone startToScene() throws Exception {
        Phone p = start();
        // No key may reach the scene while it loads: the language menu of a first start would take it.
        long end = System.currentTimeMillis() + 20000;
        while (p.screen.currentState == 0 && (Integer) p.get("introPage") < 2 && System.currentTimeMillis() < end) p.key(FIRE);
        p.waitUntil("the scene loads", 20000, () -> p.screen.currentState == 1 && p.screen.softKeysVisible);
        return p;
    }

    /**
     * A first start on a wiped phone, played up to the settled pet: English from the language menu,
     * the board intro and its message, then the player's name.
     */
    public static Phone newGame(String playerName) throws Exception {
        wipe();
        Phone p = startToScene();
        p.choose("English");
        // setSubMode sets the Menu label before the mode's own one, so the waits name the label.
        p.waitUntil("the opening message", 15000, () -> p.screen.subMode == 4 && Localizer.getString(75).equals(p.screen.leftSoftLabel));
        p.key(SOFT1);
        p.waitUntil("the name question", 5000, () -> p.screen.subMode == 3 && Localizer.getString(48).equals(p.screen.leftSoftLabel));
        p.key(SOFT1);
        p.answer(playerName);
        p.waitUntil("back in the scene", 5000, () -> p.screen.subMode == 0 && p.midlet.display.getCurrent() == p.screen
                && !p.midlet.paused);
        // showNotify clears the held keys just after it resumes the MIDlet.
        p.frames(2);
        return p;
    }

    /**
     * Presses and releases a key, each held until the game's frame loop has seen it: on a busy
     * machine a frame can come late, and a press that meets a release of the same key not yet seen
     * is lost (soft key 1 and select share one flag).
     */
    public void key(int code) throws InterruptedException {
        seen(() -> keysSeen() == 0);
        int before = screen.heldKeys;
        screen.keyPressed(code);
        int flag = screen.heldKeys & ~before;
        seen(() -> (keysSeen() & flag) == flag || midlet.paused);
        screen.keyReleased(code);
        seen(() -> (keysSeen() & flag) == 0 || midlet.paused);
    }

    /** Waits up to 2 s for the game's frame loop; a game that is paused or gone is not waited for. */
    private void seen(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    /** The keys as the game's last frame saw them held. */
    private int keysSeen() {
        return field(GameScreen.class, screen, "previousKeys");
    }

    /** Waits until the game loop has run n more updates (at most 2 s each). */
    public void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            int t = tick();
            long end = System.currentTimeMillis() + 2000;
            while (tick() == t && System.currentTimeMillis() < end) Thread.sleep(5);
        }
    }

    /** A value that every update changes: the intro timer in state 0, the minute timer in state 1. */
    private int tick() {
        return screen.currentState == 0 ? (Integer) get("introTimer") : screen.minuteTimer;
    }

    public void waitUntil(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what + where());
            Thread.sleep(20);
        }
    }

    /** Where the game is, for the message of a failed wait. */
    private String where() {
        if (screen == null) return "";
        return " (state " + screen.currentState + ", scene " + screen.sceneState + ", subMode " + screen.subMode
                + ", menu " + get("menuId") + ", keys " + screen.leftSoftLabel + "/" + screen.rightSoftLabel
                + ", paused " + midlet.paused + ", shown " + midlet.display.getCurrent()
                + ", text " + screen.statusText + ", lines " + lines() + ")";
    }

    /** A private field of the screen, for checking where the game is. */
    public <T> T get(String name) {
        return field(LemmingScreen.class, screen, name);
    }

    public void set(String name, Object value) {
        setField(LemmingScreen.class, screen, name, value);
    }

    /** A private field, declared by type, of owner (null for a static field). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setField(Class<?> type, Object owner, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The animation the lemming plays or played last. */
    public String animation() {
        return field(Hero.class, screen.lemming, "animation");
    }

    /** The text in lines as the game's messages and pages wrap it. */
    public Vector<?> wrap(String text) {
        return screen.wrapText(text, screen.rowImage.getWidth() - 22);
    }

    /** The lines of the open menu, message or speech bubble. */
    public Vector<String> lines() {
        return get("menuItems");
    }

    /** Moves the menu cursor to the entry with this text and selects it. */
    public void choose(String entry) throws InterruptedException {
        waitUntil("the entry " + entry, 5000, () -> lines() != null && lines().contains(entry));
        int index = lines().indexOf(entry);
        while ((Integer) get("menuCursor") != index) key(DOWN);
        key(SOFT1);
    }

    /** Opens the main menu from the scene and selects an entry. */
    public void menu(String entry) throws InterruptedException {
        waitUntil("the Menu key", 5000, () -> Localizer.getString(46).equals(screen.leftSoftLabel));
        key(SOFT1);
        choose(entry);
    }

    /** The form the game shows instead of its canvas. */
    public Form form() throws InterruptedException {
        // The host shows the form and then hides the canvas, pausing the MIDlet; a player answers
        // after that.
        waitUntil("a form", 5000, () -> midlet.display.getCurrent() instanceof Form && midlet.paused);
        return (Form) midlet.display.getCurrent();
    }

    /** Types into the form's text field and gives the form's command of this type. */
    public void answer(String text) throws InterruptedException {
        Form f = form();
        ((TextField) f.get(1)).setString(text);
        command(f, Command.OK);
    }

    public void command(Displayable d, int type) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>) m.invoke(d)) {
                if (((Command) c).getCommandType() == type) {
                    screen.commandAction((Command) c, d);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command of type " + type);
    }

    /** Saves and ends the MIDlet the way the game's exit does. */
    public void exit() throws InterruptedException {
        midlet.exitApp();
        Thread.sleep(200);
    }
}
