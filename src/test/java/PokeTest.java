import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Poking the lemming with the right soft key in the scene. */
public class PokeTest extends PlayerTest {
    /**
     * Pokes the idle lemming until a poke is rewarded: one poke in three only makes it talk (a
     * remark that closes by itself, or a question that the right key declines).
     */
    static void poke(Phone p) throws Exception {
        int coins = p.screen.coins;
        for (int i = 0; i < 12; i++) {
            p.screen.speechDelay = 60000; // no idle talk or walking off during the poke
            p.waitUntil("the idle lemming", 15000, () -> p.screen.subMode == 0 && p.screen.lemming.isIdle
                    && Localizer.getString(78).equals(p.screen.rightSoftLabel));
            p.key(Phone.SOFT2);
            p.waitUntil("the poke's effect", 5000, () -> p.screen.coins != coins || p.screen.subMode != 0);
            if (p.screen.coins != coins) return;
            if (p.screen.subMode == 3) {
                p.waitUntil("the decline key", 5000, () -> p.screen.rightSoftLabel != null);
                p.key(Phone.SOFT2);
            }
        }
        fail("no poke was rewarded");
    }

    @Test
    public void aPokeMakesTheLemmingReactAndPaysScoreCoinsAndMood() throws Exception {
        p = Phone.newGame("Ann");
        p.screen.minuteTimer = 600000; // no mood drift during the test
        int coins = p.screen.coins, happiness = p.screen.moodLevels[4];
        Object moodMessages = p.screen.moodMessageList.clone();
        poke(p);
        assertEquals(coins + 95, p.screen.coins);
        // no activity picked yet: the first skill gets 95 points twice
        assertEquals(190, p.screen.skillScores[0]);
        assertEquals(happiness + 4096, p.screen.moodLevels[4]);
        String reaction = p.animation();
        assertTrue(reaction, reaction.equals("smile") || ((java.util.Vector<?>) moodMessages).contains(reaction));
    }

    /** Browsing the skill cards must not change which variant a poke credits. */
    @Test
    public void afterAVariantAndTheSkillCardsAPokeCreditsThePlayedVariant() throws Exception {
        p = Phone.newGame("Ann");
        p.screen.healthPoints = 0; // activities open, and never refused
        p.menu(Localizer.getString(79));
        p.choose(Localizer.getString(71)); // aim and shoot, three variants
        p.choose(Localizer.getString(81));
        p.waitUntil("the variant cards", 5000, () -> p.screen.sceneState == 8);
        p.key(Phone.RIGHT);
        p.key(Phone.SOFT1); // the second variant: skill 11, score x2
        p.waitUntil("the activity's intro", 10000, () -> p.screen.sceneState == 5
                && Localizer.getString(95).equals(p.screen.leftSoftLabel));
        p.key(Phone.SOFT1);
        p.waitUntil("the activity", 5000, () -> Localizer.getString(77).equals(p.screen.rightSoftLabel));
        p.key(Phone.SOFT2);
        p.waitUntil("its pause menu", 5000, () -> Localizer.getString(85).equals(p.screen.leftSoftLabel));
        p.key(Phone.UP); // the last entry: exit
        p.key(Phone.SOFT1);
        p.waitUntil("back with the lemming", 10000, () -> p.screen.sceneState == 0 && p.screen.subMode == 0);

        p.menu(Localizer.getString(96));
        p.choose(Localizer.getString(91));
        p.waitUntil("the skill cards' intro", 5000, () -> p.screen.sceneState == 3);
        p.key(Phone.SOFT1);
        for (int i = 0; i < 3; i++) p.key(Phone.RIGHT);
        assertEquals(3, (int) (Integer) p.get("pickCursor"));
        p.key(Phone.SOFT2);
        p.waitUntil("the info menu", 5000, () -> p.lines() != null && p.lines().contains(Localizer.getString(91)));
        p.key(Phone.SOFT2);
        p.waitUntil("the main menu", 5000, () -> p.lines() != null && p.lines().contains(Localizer.getString(88)));
        p.key(Phone.SOFT2);

        int[] before = p.screen.skillScores.clone();
        poke(p);
        before[11] += 95 * 2 * 2;
        assertArrayEquals(before, p.screen.skillScores);
        p.menu(Localizer.getString(96)); // the game goes on
    }

    /** findLevelIndex: the level of the card under the cursor starts at its threshold. */
    @Test
    public void skillLevelsStartAtTheirThresholds() throws Exception {
        Phone.wipe();
        p = Phone.start();
        int[][] scoreAndLevel = { { 0, 0 }, { 99, 0 }, { 100, 1 }, { 199, 1 }, { 200, 2 }, { 499, 2 }, { 500, 3 },
                { 999, 3 }, { 1000, 4 }, { 1999, 4 }, { 2000, 5 }, { 9998, 5 }, { 9999, 6 }, { 30000, 6 } };
        for (int[] c : scoreAndLevel) {
            p.screen.skillScores[12] = c[0];
            p.set("pickCursor", 12);
            p.screen.findLevelIndex();
            assertEquals(Arrays.toString(c), c[1], (int) (Integer) p.get("levelIndex"));
        }
    }
}
