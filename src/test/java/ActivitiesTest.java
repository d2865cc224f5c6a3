import static org.junit.Assert.*;

import java.util.BitSet;
import java.util.Random;
import java.util.Vector;

import org.junit.*;

/**
 * The activities, each played by keys to its result through Scene, with small bots that
 * read the scene's state the way a player reads the screen. One pet serves every test.
 */
public class ActivitiesTest {
    static Phone p;
    static final Vector<Throwable> crashes = new Vector<>();
    Object scene;
    int held, coins;
    int[] skills; // before the activity

    @BeforeClass
    public static void pet() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { crashes.add(e); e.printStackTrace(); });
        p = Phone.newGame("Ann");
        p.screen.healthPoints = 0; // activities open, and never refused
    }

    @AfterClass
    public static void end() throws Exception {
        p.exit();
    }

    /** Fails on an exception in the game thread; after a failed test, leaves for the pet. */
    @After
    public void gameThreadLivesAndPetIsBack() throws Exception {
        assertEquals("exceptions in the game thread", "[]", crashes.toString());
        hold(0);
        if (p.screen.sceneState == 5) ((Scene) p.get("activity")).requestExit();
        for (int i = 0; i < 4 && p.screen.sceneState == 7; i++) p.key(Phone.SOFT2);
        p.waitUntil("the pet", 10000, () -> p.screen.sceneState == 0);
    }

    @Test
    public void lockedWhileHealthyAndEachHasItsHelpPage() throws Exception {
        calm();
        p.screen.healthPoints = 800;
        p.menu(Localizer.getString(80));
        p.waitUntil("the locked message", 5000, () -> p.screen.subMode == 4 && p.screen.leftSoftLabel != null);
        assertEquals(Localizer.getString(170), p.screen.statusText);
        p.key(Phone.SOFT1);
        p.screen.healthPoints = 0;
        calm();
        p.menu(Localizer.getString(79));
        for (int a = 0; a < 6; a++) {
            p.choose(Localizer.getString(66 + a));
            p.choose(Localizer.getString(61));
            p.waitUntil("the help page", 5000, () -> Localizer.getString(61).equals(p.screen.statusText));
            assertEquals(p.wrap(Localizer.getString(18 + a)), p.lines());
            p.key(Phone.SOFT2);
            p.key(Phone.SOFT2);
        }
        p.key(Phone.SOFT2);
        p.key(Phone.SOFT2);
        p.waitUntil("the pet", 5000, () -> p.screen.sceneState == 0);
    }

    @Test
    public void typeTheDigitsAfterARefusal() throws Exception {
        calm();
        p.menu(Localizer.getString(79));
        p.choose(Localizer.getString(66));
        p.screen.healthPoints = 1000;
        p.choose(Localizer.getString(81));
        p.waitUntil("the refusal", 10000, () -> p.screen.subMode == 5 || p.screen.subMode == 4 && p.screen.leftSoftLabel != null);
        if (p.screen.subMode == 4) p.key(Phone.SOFT1);
        p.waitUntil("the retry prompt", 5000, () -> p.screen.subMode == 5 && p.screen.leftSoftLabel != null);
        p.screen.healthPoints = 0;
        int[] moods = p.screen.moodLevels.clone();
        p.key(Phone.SOFT1);
        begin(-1);
        assertEquals("mood drift", moods[0] - 4096, p.screen.moodLevels[0]);
        p.key(Phone.SOFT2);
        assertEquals(5, si("state"));
        boolean sound = p.screen.soundManager.soundEnabled;
        p.key(Phone.DOWN);
        p.key(Phone.SOFT1);
        assertEquals(!sound, p.screen.soundManager.soundEnabled);
        assertEquals(Localizer.getString(sound ? 92 : 93), ((String[]) sv("menuItems"))[1]);
        p.key(Phone.SOFT2);
        assertEquals(1, si("state"));
        assertEquals(Localizer.getString(77), p.screen.rightSoftLabel);
        // The clock is stretched so that it cannot run out while a code is typed, and run out after
        // one. A new code may still come up in between; then the round is lost and played again.
        for (int round = 0; round == 0 || si("result") == 0; round++) {
            if (round > 0) {
                p.key(Phone.SOFT1);
                p.key(Phone.SOFT1);
            }
            sv("countdown", 60000);
            p.waitUntil("a code", 60000, () -> (Byte) sv("promptMode") == 1);
            String code = sv("answerDigits");
            p.key(code.charAt(0) == '0' ? '1' : '0');
            assertEquals("a wrong digit", code, sv("answerDigits"));
            for (int i = 0; i < code.length() - 1; i++) {
                p.key(code.charAt(i));
                assertEquals("typed digits turn to dots", i, ((String) sv("answerDigits")).lastIndexOf('.'));
            }
            p.key(code.charAt(code.length() - 1));
            assertFalse("a new code", ((String) sv("answerDigits")).contains("."));
            sv("countdown", 0);
            p.waitUntil("the result", 10000, () -> si("state") == 4);
        }
        exitWith(6, 2, 0);
    }

    @Test
    public void jetpackClimbsWithThreeBoosts() throws Exception {
        play(1, -1);
        while (si("state") == 1) {
            int sub = si("subState");
            if (si("charges") > 0 && (sub == 0 || sub == 1 && ((AnimatedSprite) sv("jetpackFlame")).finished)) p.key(Phone.SOFT1);
            else p.frames(1);
        }
        p.waitUntil("the landing", 30000, () -> si("state") == 3);
        int height = si("maxHeight") >> 10, points = height > 2000 ? 10 : height > 1800 ? 6 : height > 1500 ? 3 : 0;
        assertTrue("height " + height, points > 0);
        assertEquals(height, p.screen.bestHeight);
        p.key(Phone.SOFT1);
        exitWith(points, 2, 1);
    }

    @Test
    public void steerDownTheShaftInEachVariant() throws Exception {
        int[] cards = { 3, 4, 2 };
        for (int v = 0; v < 3; v++) {
            // Some random shafts cannot be passed (a ledge opening on one side, the next one on the
            // other, too close below), so every random draw of the ledges gives 5: each ledge then
            // closes half the shaft or more, alternately from the left and from the right.
            Object real = Phone.field(GameScreen.class, null, "random");
            Phone.setField(GameScreen.class, null, "random", new Random() { public int nextInt() { return 5; } });
            try { play(2, v); } finally { Phone.setField(GameScreen.class, null, "random", real); }
            int[] start = sv("colStartRow"), length = sv("colLength");
            while (si("state") == 1) {
                // Plans each update: the first of "key a for k updates, then key b" that stays clear.
                int dir = held == Phone.LEFT ? -1 : held == Phone.RIGHT ? 1 : 0, plan = 9;
                if (v == 2) dir = si("steerDir") / 4;
                for (int k = 0; k <= 60 && plan == 9; k += 4) {
                    for (int i = 0; i < 9 && plan == 9; i++) {
                        int first = (dir + 1 + i / 3) % 3 - 1, then = i % 3 - 1;
                        if (v == 2 && (first == 0 || then == 0)) continue;
                        if (clear(v, start, length, k, first, then)) plan = k == 0 ? then : first;
                    }
                }
                if (v < 2) {
                    hold(plan == -1 ? Phone.LEFT : plan == 1 ? Phone.RIGHT : 0);
                    p.frames(1);
                } else if (plan != 9 && plan != dir) {
                    p.key(plan < 0 ? Phone.LEFT : Phone.RIGHT); // the third variant turns only on a press
                } else {
                    p.frames(1);
                }
            }
            hold(0);
            exitWith(new int[] { 3, 6, 10 }[v], 2 * (3 - v), cards[v]);
        }
    }

    @Test
    public void digToATargetAgainstTheClock() throws Exception {
        play(3, -1);
        int[] tx = sv("targetX"), ty = sv("targetY");
        int best = -1; // digging is slow: the shallowest target with room to dig right of it
        for (int i = 0; i < 3; i++) if (tx[i] < p.screen.screenWidth - 16 && (best < 0 || ty[i] < ty[best])) best = i;
        // The lemming walks on by itself; left and right turn it, down digs.
        for (int x; si("state") == 1 && Math.abs((x = si("posX") >> 10) - tx[best]) > 2; ) {
            if ((x < tx[best]) != (si("subState") == 1)) p.key(x < tx[best] ? Phone.RIGHT : Phone.LEFT);
            else p.frames(1);
        }
        p.key(Phone.DOWN);
        p.key(Phone.RIGHT);
        assertEquals("right in the hole digs right", 3, si("subState"));
        p.key(Phone.DOWN);
        p.waitUntil("a target", 60000, () -> si("state") == 4);
        int points = si("result");
        assertTrue(points == 1 || points == 5 || points == 15);
        skills[5] += points * 2;
        exitWith(points, 2, 6);
    }

    @Test
    public void runAndJumpInEachVariantThenRetryAndExitFromThePauseMenu() throws Exception {
        int[] cards = { 8, 9, 7 };
        for (int v = 0; v < 3; v++) {
            play(4, v);
            byte[] map = sv("mapTiles");
            int width = p.screen.mapWidth, ground = (p.screen.mapHeight - 2) * width, body = ground - 2 * width;
            while (si("state") == 1) {
                int x = (si("posX") >> 10) + si("spriteWidth") / 2, col = x / 16;
                int pit = col, roof = Math.max(col - 1, 0), roofEnd;
                while (pit < width - 1 && map[ground + pit] != 0) pit++;
                while (roof < width - 1 && map[body + roof] == 0) roof++;
                for (roofEnd = roof; roofEnd < width - 1 && map[body + roofEnd] != 0; ) roofEnd++;
                boolean duck = (roof + 1) * 16 - x < 22 && x < (roofEnd + 2) * 16;
                hold(duck ? Phone.DOWN : 0);
                if (!duck && si("subState") == 0 && pit * 16 - x > 2 && pit * 16 - x < (v == 0 ? 30 : 16)) p.key(Phone.UP);
                else p.frames(1);
            }
            hold(0);
            result(new int[] { 3, 6, 10 }[v], 2 * (3 - v), cards[v]);
            if (v < 2) leave();
        }
        p.key(Phone.SOFT1);
        assertEquals("retry shows the intro", 0, si("state"));
        p.key(Phone.SOFT1);
        p.key(Phone.SOFT2);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        assertEquals(Localizer.getString(82), ((String[]) sv("menuItems"))[2]);
        p.key(Phone.SOFT1);
        p.waitUntil("the pet", 10000, () -> p.screen.sceneState == 0 && p.screen.subMode == 0);
    }

    @Test
    public void aimAndShootAgainstTheWindInEachVariant() throws Exception {
        int[] cards = { 10, 11, 12 };
        for (int v = 0; v < 3; v++) {
            play(5, v);
            if (v == 0) {
                p.key(Phone.SOFT2);
                assertEquals(4, ((String[]) sv("menuItems")).length);
                p.key(Phone.DOWN);
                p.key(Phone.DOWN);
                p.key(Phone.SOFT1);
                assertEquals("free camera", 3, si("subState"));
                int view = p.screen.viewX;
                hold(Phone.LEFT);
                p.frames(5);
                hold(0);
                assertTrue(p.screen.viewX < view);
                p.key(Phone.SOFT2);
                assertEquals(0, si("subState"));
            }
            while (si("state") == 1) {
                // Turns toward the nearest aim that can hit; with none, a miss calms the wind.
                int aim = si("aimAngle") >> 10, best = -1;
                BitSet powers = hits(aim);
                for (int d = 1; d <= 128 && best < 0 && powers.cardinality() < 3; d++) {
                    if (aim + d <= 128 && hits(aim + d).cardinality() >= 3) best = aim + d;
                    else if (aim - d >= 0 && hits(aim - d).cardinality() >= 3) best = aim - d;
                }
                if (best >= 0) {
                    hold(best > aim ? Phone.LEFT : Phone.RIGHT);
                    if (Math.abs(best - aim) < 6) hold(0);
                    continue;
                }
                hold(0);
                p.key(Phone.SOFT1);
                for (int last = -1, power; si("subState") == 1; Thread.sleep(1)) {
                    if ((power = si("power")) != last) {
                        int t = 250 * (last = power) / (140 * 1024);
                        if (powers.cardinality() < 3 || powers.get(t) && (powers.get(t - 1) || powers.get(t + 1))) {
                            p.key(Phone.SOFT1); // launches with the power shown
                            break;
                        }
                    }
                }
                p.waitUntil("the ball lands", 20000, () -> si("state") != 1 || si("subState") == 0);
            }
            exitWith(new int[] { 3, 6, 10 }[v], 2 * (3 - v), cards[v]);
        }
    }

    /**
     * Whether the faller stays 4 px inside the open run of every row it covers, steering with key
     * first (-1 left, 0 none, 1 right) for k updates and then, for 6 s of 40-ms updates (2 s in
     * the third variant, which keeps turning).
     */
    boolean clear(int v, int[] start, int[] length, int k, int first, int then) {
        int w = si("spriteWidth"), h = si("spriteHeight"), x = si("posX"), y = si("posY"), vx = si("velX"), vy = 1000;
        for (int i = 0; i < (v == 2 ? 50 : 150); i++) {
            int key = i < k ? first : then;
            if (v == 2) {
                vx = Math.max(-3072, Math.min(3072, vx + 160 * key));
                int lane = Math.abs(vx) > 2457 ? 1 : Math.abs(vx) > 921 ? 2 : Math.abs(vx) > 307 ? 3 : 4;
                vy = 600 * lane;
            } else if (key != 0) {
                vx = Math.max(-4096, Math.min(4096, vx + 120 * key));
            } else if (vx != 0) {
                vx -= Integer.signum(vx) * (v == 0 ? 40 : 20);
                if (Math.abs(vx) < (v == 0 ? 256 : 64)) vx = 0;
            }
            x += vx;
            y += vy;
            if (y >> 10 > start.length * 16) return true;
            int left = (x >> 10) + w / 2 - 4, right = (x >> 10) + w - w / 2 + 4;
            for (int row = ((y >> 10) + 8) / 16; row <= ((y >> 10) + h - 8) / 16 && row < start.length; row++) {
                if (left / 16 < start[row] || right / 16 >= start[row] + length[row]) return false;
            }
        }
        return true;
    }

    /** The launch powers (0..249) that bring the ball within 10 px of the target at this aim. */
    BitSet hits(int aim) {
        short[] sin = sv("sineTable");
        int mode = si("variant"), wind = si("windSpeed"), ground = si("groundY");
        int x0 = si("posX") + (((int[]) sv("cellWidths"))[mode] / 2 << 10), y0 = si("posY") + (((int[]) sv("cellHeights"))[mode] / 2 << 10), tx = si("targetCenterX"), ty = si("targetCenterY");
        BitSet hits = new BitSet();
        for (int power = 0; power < 250; power++) {
            int vx = sin[(aim + 64) & 255] * power, vy = -sin[aim & 255] * power, x = x0, y = y0;
            while (y >> 10 <= ground) {
                x += vx * 40 >> 10;
                y += vy * 40 >> 10;
                vx += wind * 40;
                vy += 100 * 40;
                int dx = (x >> 10) - tx, dy = (y >> 10) - ty;
                if (dx * dx + dy * dy < 100) hits.set(power);
            }
        }
        return hits;
    }

    /** From the pet: Activities, the activity, Start, then begin. */
    void play(int activity, int variant) throws Exception {
        calm();
        p.menu(Localizer.getString(79));
        p.choose(Localizer.getString(66 + activity));
        p.choose(Localizer.getString(81));
        begin(variant);
    }

    /** Picks the variant (if not -1), checks the intro and starts play with its key. */
    void begin(int variant) throws Exception {
        if (variant >= 0) {
            p.waitUntil("the variants", 10000, () -> p.screen.sceneState == 8);
            for (int i = 0; i < variant; i++) p.key(Phone.RIGHT);
            p.key(Phone.SOFT1);
        }
        p.waitUntil("the activity", 10000, () -> p.screen.sceneState == 5);
        scene = p.get("activity");
        skills = p.screen.skillScores.clone();
        coins = p.screen.coins;
        assertEquals("the intro", 0, si("state"));
        p.key(Phone.SOFT1);
        assertEquals(1, si("state"));
    }

    /** Checks the result: its points, the skill score (points * factor) and the coins. */
    void result(int points, int factor, int skill) throws Exception {
        p.waitUntil("the result", 60000, () -> si("state") == 4);
        assertEquals(points, si("result"));
        assertEquals(Localizer.getString(82), p.screen.rightSoftLabel);
        skills[skill] += points * factor;
        assertArrayEquals(skills, p.screen.skillScores);
        assertEquals(coins + points, p.screen.coins);
    }

    void exitWith(int points, int factor, int skill) throws Exception {
        result(points, factor, skill);
        leave();
    }

    /** Exit from the result, back to the pet. */
    void leave() throws Exception {
        p.key(Phone.SOFT2);
        p.waitUntil("the pet", 10000, () -> p.screen.sceneState == 0 && p.screen.subMode == 0);
    }

    /** Keeps the pet from talking, asking or walking off while the test goes through the menus. */
    void calm() {
        p.screen.speechDelay = p.screen.idleCountdown = p.screen.minuteTimer = 1 << 30;
    }

    /** Holds one key (0: none) until the next call; a change is seen by the next update. */
    void hold(int code) throws InterruptedException {
        if (code == held) return;
        if (held != 0) p.screen.keyReleased(held);
        if (code != 0) p.screen.keyPressed(code);
        held = code;
        p.frames(1);
    }

    /** A private field of the running Scene; with a value, sets it first. */
    <T> T sv(String name, Object... value) {
        if (value.length > 0) Phone.setField(Scene.class, scene, name, value[0]);
        return Phone.field(Scene.class, scene, name);
    }

    int si(String name) {
        return ((Number) sv(name)).intValue();
    }
}
