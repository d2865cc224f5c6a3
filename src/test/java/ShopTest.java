import static org.junit.Assert.*;


import org.junit.Test;

/** The shop, the refusals and their retry prompt, the rising board, the taming that unlocks. */
public class ShopTest extends PlayerTest {
    @Test
    public void buysIsRefusedUsesTheBoardAndUnlocksTheTreats() throws Exception {
        p = Phone.newGame("Ann");
        p.screen.minuteTimer = 3600000;               // no mood drift during the test
        p.menu(s(88));
        assertEquals(1, p.screen.sceneState);
        assertEquals(8, cursor());                    // the balance slot: nothing to buy
        assertNull(p.screen.leftSoftLabel);
        p.key(Phone.RIGHT);
        p.key(Phone.RIGHT);
        assertEquals(1, cursor());
        assertEquals(p.wrap(s(36)), p.lines());
        assertEquals(s(51), p.screen.leftSoftLabel);
        p.screen.coins = 5;                           // item 1 costs 6
        p.key(Phone.SOFT1);
        ok(175);

        p.screen.coins = 8;
        buy(1);                                       // refused: the first run always is
        ok(169);
        assertEquals(5, p.screen.subMode);            // the retry prompt
        p.screen.healthPoints = 202;                  // nearly tame: 4 in 5 accepted
        int food = p.screen.moodLevels[0];
        acceptedAfterRetries(8);
        assertEquals(2, p.screen.coins);              // the refused item, bought on the retry
        assertEquals(food + (5 << 12), p.screen.moodLevels[0]);
        ok(177);                                      // broke: 15 coins for free
        assertEquals(17, p.screen.coins);

        p.screen.healthPoints = 1000;                 // the refusal chance is healthPoints in 1000
        buy(0);
        p.waitUntil("the retry prompt", 10000, () -> p.screen.subMode == 5);
        p.screen.healthPoints = 202;
        p.key(Phone.DOWN);
        p.key(Phone.SOFT1);
        assertEquals(1, p.screen.subMode);            // the rising board
        p.waitUntil("a second at the top", 20000, () -> (Integer) p.get("scrollOffset") > 1000);
        p.key(Phone.SOFT1);
        ok(172);
        assertTrue(p.screen.healthPoints < 202 && p.screen.healthPoints > 180);

        p.waitUntil("the Menu key", 5000, () -> s(46).equals(p.screen.leftSoftLabel));
        p.key(Phone.SOFT1);
        p.waitUntil("activities and release", 5000, () -> p.lines() != null && p.lines().contains(s(79)) && p.lines().contains(s(84)));
        p.choose(s(88));
        assertEquals(10, cursor());
        p.key(Phone.LEFT);                            // item 9: only for a tame lemming
        assertEquals(p.wrap(s(44)), p.lines());
        p.key(Phone.SOFT1);
        ok(176);
        p.screen.coins = 80;
        buy(9);
        acceptedAfterRetries(80);
        assertEquals(5, p.screen.coins);
        assertEquals(100 << 12, p.screen.moodLevels[0]);
        p.waitUntil("eating, then full", 10000, () -> "full".equals(p.animation()));
    }

    /** The chance of a refusal, and repeated actions within a minute losing their effect. */
    @Test
    public void refusalChanceAndRepeatedActions() throws Exception {
        Phone.wipe();
        p = Phone.startToScene();
        LemmingScreen g = p.screen;
        g.healthPoints = 1000;
        assertEquals(1, g.tryAction(3));
        assertEquals(3, (int) (Integer) p.get("lastActionId"));
        assertEquals(0, g.recentActionCount);         // refusals are not recorded
        g.healthPoints = 800;
        int refused = 0;
        for (int i = 0; i < 1000; i++) {
            if (g.tryAction(7) == 1) refused++;
        }
        assertTrue("refused " + refused + " of 1000", refused > 700 && refused < 900);

        g.healthPoints = 0;
        g.recentActionCount = 0;
        int[] phases = new int[10];
        for (int i = 0; i < 10; i++) phases[i] = g.tryAction(3);
        assertArrayEquals(new int[] { 0, 0, 0, 0, 2, 2, 2, 3, 3, 3 }, phases);
        g.recordAction(4);                            // the list keeps the last ten
        assertEquals(10, g.recentActionCount);
        assertEquals(9, g.countRecent(3, 60000));
        assertEquals(1, g.countRecent(4, 60000));
        for (int i = 0; i < 5; i++) g.recentActionTimes[i] -= 61000;
        assertEquals(4, g.countRecent(3, 60000));     // older than a minute: not counted
        assertEquals(2, g.tryAction(3));
    }

    /** At the retry prompt (or after a buy), tries again until the lemming accepts and coins go. */
    void acceptedAfterRetries(int coins) throws InterruptedException {
        for (int tries = 0; p.screen.coins == coins; tries++) {
            assertTrue("accepted within 20 tries", tries < 20);
            p.waitUntil("an answer", 10000, () -> p.screen.coins != coins || p.screen.subMode == 5);
            if (p.screen.subMode == 5) {
                p.key(Phone.SOFT1);
                p.waitUntil("the retry", 5000, () -> p.screen.subMode != 5);
            }
        }
    }

    void buy(int item) throws InterruptedException {
        p.menu(s(88));
        while (cursor() != item) p.key(item > 5 ? Phone.LEFT : Phone.RIGHT);
        p.key(Phone.SOFT1);
    }

    void ok(int id) throws InterruptedException {
        p.waitUntil("message " + id, 10000,
                () -> p.screen.subMode == 4 && s(id).equals(p.screen.statusText) && s(75).equals(p.screen.leftSoftLabel));
        p.key(Phone.SOFT1);
    }

    int cursor() {
        return (Integer) p.get("menuCursor");
    }
}
