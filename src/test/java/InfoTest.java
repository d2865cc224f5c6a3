import static org.junit.Assert.*;


import org.junit.Test;

/** The status pages: mood meters, skill cards and age stages. */
public class InfoTest extends PlayerTest {
    @Test
    public void showsMoodMetersSkillCardsAndAgeStages() throws Exception {
        p = Phone.newGame("Ann");
        p.menu(s(96));
        p.choose(s(89));
        assertEquals(2, p.screen.sceneState);
        assertEquals(p.wrap(s(99)), p.lines());       // the first visit explains the meters
        p.key(Phone.SOFT1);
        assertEquals(1, subStep());                   // the meters
        p.key(Phone.SOFT2);
        p.choose(s(89));
        assertEquals(1, subStep());                   // later visits go straight to them
        p.key(Phone.SOFT2);

        p.screen.skillScores[1] = 250;
        p.screen.skillScores[12] = 9999;
        p.choose(s(91));
        assertEquals(3, p.screen.sceneState);
        assertEquals(p.wrap(s(146)), p.lines());
        assertEquals(13, (int) (Integer) p.get("pickCount"));
        p.key(Phone.SOFT1);                           // browse the cards
        p.key(Phone.RIGHT);
        p.key(Phone.SOFT1);                           // skill 1: level 2 of 250 points, 250 to level 3
        assertEquals(p.wrap(Localizer.getStringWithArg(145, s(149)) + "\n" + Localizer.getStringWithArg(144, s(150))
                + "\n" + Localizer.getStringWithInt(143, 250)), p.lines());
        p.key(Phone.SOFT2);
        p.key(Phone.LEFT);
        p.key(Phone.LEFT);                            // from the first card round to skill 12
        p.key(Phone.SOFT1);
        assertEquals(p.wrap(Localizer.getStringWithArg(145, s(153))), p.lines()); // the top level: nothing missing
        p.key(Phone.SOFT2);
        p.key(Phone.SOFT2);

        p.screen.ageStage = 1;                        // 5 days old
        p.choose(s(90));
        assertEquals(4, p.screen.sceneState);
        assertEquals(p.wrap(Localizer.getStringWithArg(181, "df34hkj")), p.lines());
        p.key(Phone.RIGHT);
        assertEquals(p.wrap("???"), p.lines());       // the next stage is not reached yet
        p.key(Phone.SOFT2);
        assertEquals(0, p.screen.sceneState);
    }

    int subStep() {
        return (Integer) p.get("subStep");
    }
}
