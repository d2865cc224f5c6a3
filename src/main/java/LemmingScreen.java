/*
 * Runs a virtual-pet game on one canvas. Five mood levels are kept in 12-bit fixed point (4096 per
 * unit, 0 to 100 units); they change together with thirteen skill scores, coins and healthPoints
 * through shop purchases, pokes, activities and per-minute steps, and readState and writeState
 * carry them across runs in one fixed field order. updateState and drawSoftKeys both branch on
 * currentState (0 intro, 1 game), then on sceneState, and inside scene 0 on subMode, so the input
 * and the drawing of each screen sit in matching cases. Menus, speech bubbles and text pages share
 * menuItems, scrollOffset, visibleItemCount, listRows and listY, which each setup method fills
 * before the matching draw reads them. Images and sounds load in bit-flagged groups through
 * switchAssetGroups, and setSubMode needs the lemming of group 4, so it loads that group itself
 * except in the ended mode 7.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class LemmingScreen extends GameScreen implements CommandListener {

    /**
     * Top y of every list panel below the banner: the height of a one-row panel plus 2 on screens
     * taller than 100 px, else 0.
     */
    public int listTop;
    /**
     * Upper limit on panel rows in showList; the constructor lowers it to the number of rows that
     * fit the whole screen.
     */
    public int visibleRows = 5;
    /**
     * Indexed by rows - 1: rowCounts holds how many text lines fit a panel of that many rows, and
     * rowYs holds the offset that centres those lines vertically in it.
     */
    public int[] rowCounts;
    public int[] rowYs;

    public int bubbleLines;
    /**
     * Gap in px between the bubble top and its first text line.
     */
    public int panelGap;
    /**
     * Width of the speech bubble, 4/5 of the screen; panelX and panelY are its top-left corner.
     */
    public int panelWidth;
    public int bubbleHeight;
    public int panelX;
    public int panelY;
    /**
     * Offsets, measured once in the constructor, where the bubble tail's wedge starts and ends on
     * the bubble's bottom edge; drawBubble draws the tail outline to them.
     */
    public int arcStartX;
    public int arcEndX;
    /**
     * Background fill behind intro page 0 and page 1.
     */
    public static final int[] bgColors = {0xffffff, 0x3399fe};
    /**
     * Per-minute change of each mood level while the game runs, in 1/4096 units: -512 is an eighth
     * of a unit, -4096 a whole unit and -204 about a twentieth.
     */
    public static final int[] moodStepsPlaying = {-512, -512, -4096, -204, -204};
    /**
     * Same as moodStepsPlaying except that level 2 rises a whole unit per minute. loadState uses
     * it for the catch-up over the minutes the game was closed.
     */
    public static final int[] moodStepsAway = {-512, -512, 4096, -204, -204};
    /**
     * Cell size of the ten-frame items.png strip, set when asset group 0x10 loads.
     */
    public int itemWidth;
    public int itemHeight;
    /**
     * y of the 30-px item and card strip, centred in a two-row panel placed at listTop.
     */
    public int listOffsetY;
    /**
     * Maps each of the 13 skills to one of six categories; the category picks a string from 196 on
     * in scene 6 and fills four bits of the password.
     */
    public static final int[] categoryIndex = {0, 1, 5, 0, 5, 2, 2, 2, 4, 4, 3, 3, 3};
    /**
     * Score multiplier for the first, second and third variant card picked in scene 8, indexed by
     * playedVariant (0 to 2).
     */
    private static final int[] skillMultipliers = {3, 2, 1};
    /**
     * Skill score at which each of the seven levels starts. Index 0 must stay 0 so that
     * findLevelIndex stops for any score of 0 or more.
     */
    public static final int[] levelThresholds = {0, 100, 200, 500, 1000, 2000, 9999};
    /**
     * Coin price per shop item, indexed like actionEffects. Action 10, the activity start, has no
     * price; the retry prompt sends it to tryStartActivity instead of purchase.
     */
    public static final int[] costs = {3, 6, 15, 3, 6, 15, 3, 10, 75, 75};
    /**
     * Per shop item, pairs of mood index and whole units applied by purchase. Example: item 1 {0,
     * 5, 3, 5, 4, -1} adds 5 units to level 0 and 5 to level 3 and takes 1 from level 4, each
     * change also spreading through moodSideEffects.
     */
    public static final int[][] actionEffects = {{0, 2, 3, 2}, {0, 5, 3, 5, 4, -1}, {0, 15, 3, 15}, {1, 2, 3, 2}, {1, 5, 3, 5, 4, -1}, {1, 15, 3, 15}, {0, 5, 3, -5, 4, 5}, {4, 10, 3, 25}, {1, 100, 3, -5, 4, 5, 2, 5}, {0, 100, 3, 25, 4, 10}};

    /**
     * Height of a one-row panel (header, one row, footer); titles, the board bars and the age page
     * use it.
     */
    public int barHeight;
    /**
     * Left edge of the centred row image; horizontal arrows are drawn there and mirrored at
     * screenWidth - barX.
     */
    public int barX;
    /**
     * Starts as a percentage of screen width and becomes pixels in the constructor; 80 on a 176-px
     * screen gives 140, which barLeft centres at 18.
     */
    public int barWidth = 80;
    public int barLeft;
    public int softKeyImageHeight;
    /**
     * Animations picked at random by speak when there is no mood message to act out.
     */
    public static final String[] idleAnimations = {"blink", "agree", "walk", "dance", "juggle", "kiss", "scratch", "wave"};
    public static final String[] refuseAnimations = {"refuse", "disagree"};
    /**
     * Indexed by the shop's menuCursor in purchase; all ten entries name the same animation.
     */
    public static final String[] eatAnimations = {"eat", "eat", "eat", "eat", "eat", "eat", "eat", "eat", "eat", "eat"};
    /**
     * Per mood level, [0] holds animation names for a high level and [1] for a low one;
     * rebuildMoodMessages collects them, and speak plays them with a matching sound where one
     * exists.
     */
    public static final String[][][] moodMessages = {{{"full"}, {"hungry"}}, {new String[0], {"thirsty"}}, {new String[0], {"yawn"}}, {new String[0], {"sick2"}}, {{"smile"}, {"cry", "angry"}}};
    /**
     * Pixel bob for the arrow sprites. bobFrame advances one entry per update and cycles through
     * all eight.
     */
    public static final int[] bobOffsets = {0, 0, 1, 2, 3, 3, 2, 1};
    /**
     * The row is the mood changed by addMood and the column the level that moves with it, in
     * 1/4096 of the change; the diagonal is never read. Example: addMood(0, -4096) also takes 819
     * (about 0.2 unit) from levels 2 and 3.
     */
    public static final int[][] moodSideEffects = {{88, 0, 819, 819, 0}, {0, 88, 0, 819, 0}, {0, 0, 88, 819, 0}, {0, 0, 0, 88, 1024}, {0, 0, 0, 0, 88}};
    /**
     * Days since birthTimeMillis at which tickHero steps ageStage from 0 to 1, 1 to 2 and 2 to 3.
     */
    public static final long[] ageThresholdDays = {5L, 25L, 60L};

    /**
     * Shown with strings 181 to 183 when the matching age stage is reached, and again in scene 4.
     */
    public static final String[] codeWords = {"df34hkj", "bc3h487d", "nc837gf"};
    /**
     * Sixty-four symbols; encodeBits turns each 6-bit group of the packed password into one of
     * them.
     */
    public static final char[] encodingAlphabet = {'H', 'M', '5', 'y', 'm', 'r', 's', 'k', 'a', 'K', 'G', '#', 'Y', 'd', '&', 'E', '?', 'q', '1', '2', '+', 'Q', '9', 'R', 'f', 'N', '-', 'e', '3', '6', 'W', 'x', 'h', 'u', 'i', 'J', '$', 'j', 'A', '4', 'X', 'U', 'c', 't', 'n', 'T', 'V', 'P', '7', 'p', 'w', 'g', '8', 'F', 'D', 'L', 'b', '*', '!', 'C', 'v', 'S', '=', '%'};
    /**
     * Sound handles returned by soundManager.loadSound in loadSounds.
     */
    private int soundThirsty;
    private int soundHungry;
    private int soundNegRes;
    private int soundPosRes;
    private int soundYawn;
    private int soundSick;
    private int soundCry;
    private int soundYippee;
    /**
     * First field written by writeState; readState throws on any other value, so a save from
     * another version is refused.
     */
    private String appVersion;
    /**
     * Number of age stages reached, 0 to 3; stages below it show their day count and code word in
     * scene 4.
     */
    public int ageStage;
    /**
     * Five levels in 12-bit fixed point, clamped by addMood to 0..0x64000 (0 to 100 units).
     */
    public int[] moodLevels = new int[5];
    /**
     * Per-skill score; findLevelIndex maps a score to one of seven levels.
     */
    public int[] skillScores = new int[13];
    /**
     * When each level first hit zero, or -1 while it is above zero; loadState treats a level that
     * has been at zero for over 48 hours as failed.
     */
    public long[] moodZeroSince = new long[5];
    public Image coinIcon;
    public Image headerImage;
    public Image rowImage;
    public Image footerImage;
    public Image softKeyImage;
    public Image confirmImage;
    public Image borderHorizontal;
    public Image borderVertical;
    /**
     * The last ten actions, oldest first, with their times in recentActionTimes; tryAction uses
     * them to damp repeats.
     */
    public int[] recentActions = new int[10];
    public long[] recentActionTimes = new long[10];
    public int recentActionCount;
    public String playerName;
    public String petName;
    /**
     * Banner text of scene 7 and the text of the subMode 4 page.
     */
    public String statusText;
    public String localeCode;
    /**
     * Pet birthday from form 10; time 0 means that no birthday was given.
     */
    public Date birthDate;
    /**
     * Save time read by readState, 0 for a fresh game.
     */
    private long lastSaveTime;
    /**
     * Menu that showMenu built last; handleSoftKey and the scene 7 input and drawing branch on it.
     */
    private int menuId;
    /**
     * Index picked in menu 1 (0 to 5); it chooses the activity, its card variants and how
     * addSkillScore credits points.
     */
    private int selectedSkill;
    /**
     * Last shop item or action passed to purchase or tryAction; the retry prompt repeats it.
     */
    private int lastActionId;
    /**
     * Which prompt is showing: in subMode 2 it picks string 109 + promptKind, in subMode 3 string
     * 106 + promptKind, and commandAction uses it to know which form field to read.
     */
    private int promptKind;
    /**
     * Lines of whichever list, bubble or menu is current; every page that reads it also relies on
     * the scrollOffset and visibleItemCount set with it.
     */
    private Vector menuItems;
    /**
     * Countdown in ms shared by subModes 1, 2, 3, 4 and 6, each giving it its own meaning.
     */
    private int timerTicks;
    /**
     * Top y of the current list panel.
     */
    private int listY;
    /**
     * Number of lines of menuItems visible at once.
     */
    private int visibleItemCount;
    /**
     * Rows of the current list panel; rowCounts[listRows - 1] and rowYs[listRows - 1] are read
     * with it, so it has to be at least 1.
     */
    private int listRows;
    /**
     * ms left until the next one-minute mood step.
     */
    public int minuteTimer;
    /**
     * What the pet scene is doing: 0 idle, 1 board rising and falling, 2 statement bubble, 3
     * question bubble, 4 text page, 5 retry choice, 6 opening board, 7 game ended, 9 walking off,
     * 10 walking in.
     */
    public int subMode;
    /**
     * Page id and string ids that menu 13 turns into a text page on its next update.
     */
    public int dialogId;
    public int dialogTitleId;
    public int dialogTextId;
    public int coins;
    /**
     * Sum of the five levels in whole units, 0 to 500.
     */
    public int totalMood;
    /**
     * Active screen of state 1: 0 pet, 1 shop, 2 status, 3 skill cards, 4 ages, 5 activity, 6
     * final check, 7 menu, 8 activity variant.
     */
    public int sceneState;
    /**
     * Starts at 800. tryAction refuses with a chance of healthPoints in 1000, and at 200 or less
     * the main menu and the shop change.
     */
    public int healthPoints;
    /**
     * ms until the idle pet opens a bubble by itself.
     */
    public int idleCountdown;
    /**
     * ms until the idle pet next acts out a message.
     */
    public int speechDelay;
    /**
     * Pixel width of the mood bar for totalMood; moodDisplay is the width actually drawn, and it
     * moves toward this target.
     */
    private int moodTarget;
    private int moodDisplay;
    private int moodBarWidth;
    private int moodAnimTimer;
    /**
     * Cursor of the scene 7 menus and of the shop strip.
     */
    private int menuCursor;
    /**
     * Card in the middle of the card strip; it wraps within pickCount.
     */
    private int pickCursor;
    /**
     * Level of the current card's score, 0 to 6, as found by findLevelIndex.
     */
    private int levelIndex;
    private int pickCount;
    /**
     * Index into bobOffsets, advanced once per update.
     */
    private int bobFrame;
    /**
     * First visible line of menuItems, also reused for other jobs: the time spent at full height
     * in subMode 1, the chosen option (0 or 1) on yes/no pages, and -1 in the shop while the price
     * line holds the first row.
     */
    private int scrollOffset;
    /**
     * Which of the three age stages scene 4 shows.
     */
    private int ageSlot;
    /**
     * Skill shown on each card slot: the identity order in scene 3, with the first three slots
     * replaced by variants in scene 8.
     */
    private int[] cardOrder = new int[13];
    /**
     * The variant card last picked in scene 8 and its skill. The skill cards of scene 3 reuse
     * pickCursor and cardOrder, so addSkillScore reads these instead.
     */
    private int playedVariant;
    private int playedSkill;
    public Vector moodMessageList;
    /**
     * Created when asset group 4 loads and set to null when that group is released.
     */
    public Hero lemming;
    private Scene activity;
    private Image[] introImages;
    private int introPage;
    private int introTimer;
    /**
     * Vertical position of the board in subModes 1 and 6; 168 is the ground line used for the
     * lemming and for list placement.
     */
    private int boardY;
    /**
     * Bit set of the asset groups currently loaded (see switchAssetGroups).
     */
    private int loadedGroups;
    /**
     * ms until the next first-run hint.
     */
    private int hintTimer;
    /**
     * Step within a multi-page scene; setSceneState resets it to 0.
     */
    private int subStep;
    /**
     * Skill named on the final pages of scene 6.
     */
    private int targetSkill;
    /**
     * Colour sampled from the centre of the vertical border image; it fills the note in the ended
     * mode.
     */
    private int noteColor;
    private AnimatedSprite itemSprites;
    private AnimatedSprite cardSprites;
    /**
     * Time the game started; the age stages, the days in prompts and the password all count from
     * it.
     */
    public long birthTimeMillis;
    public int localeIndex;
    /**
     * Cloud positions and speeds, x and y in 12-bit fixed point, allocated by initClouds.
     */
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudSpeed;
    private byte[] cloudImageIndex;
    public Image[] cloudImages = new Image[2];
    /**
     * Width at which clouds wrap around, set by initClouds.
     */
    public int sceneWidth;

    /**
     * Sprite with 12x11 cells: frames 0 and 1 are drawn above and below scrolling text, 2 and 3
     * left and right of strips, and 5 as the selection pointer.
     */
    public AnimatedSprite cursorSprite;
    /**
     * Set through markActivityDone; the scene 5 update ends the activity when it sees it.
     */
    private boolean activityDone;
    /**
     * True until a non-empty player name is stored; a new game opens with subMode 6 and then asks
     * for the name.
     */
    private boolean isNewGame;
    /**
     * Copy of isNewGame taken at start. While it is set, purchases are always refused, and the
     * refusal explains itself with string 169.
     */
    private boolean isFirstRun;
    /**
     * Direction of the board in subMode 1; the first confirm key turns it downward.
     */
    private boolean isRising;
    /**
     * Set when two or more mood levels stayed at zero for more than 48 hours; mode 7 then draws
     * the note.
     */
    private boolean isDying;
    /**
     * Set once both question kinds of subMode 3 have been drawn; idle then prefers statements.
     */
    private boolean allOptionsUsed;
    /**
     * True until scene 2 has shown its intro text once.
     */
    private boolean firstVisitPending;
    /**
     * True on a first start until a language is chosen in menu 4; while set, the back key cannot
     * leave that menu.
     */
    private boolean showLanguagePicker;
    /**
     * x of the walking lemming in 12-bit fixed point.
     */
    public int walkX;
    /**
     * Bee position in 12-bit fixed point; the velocities are in fixed-point units per ms.
     */
    public int beeX;
    public int beeY;
    public int beeVelX;
    public int beeVelY;
    /**
     * Where the bee flies next, in 12-bit fixed point, and which of four target kinds that is.
     */
    public int targetX;
    public int targetY;
    public int targetMode;
    /**
     * ms the bee waits at its target; 0 or less means it is flying.
     */
    public int beeTimer;
    public Image beeImage;
    /**
     * Map tiles row by row, one byte per tile, from readMapFile.
     */
    private byte[] tileData;
    public short mapWidth;
    public short mapHeight;
    /**
     * Top-left of the visible map area in pixels.
     */
    public int viewX;
    public int viewY;
    /** Best jetpack height of the session; the jetpack activity reads and raises it. */
    public int bestHeight;
    private short viewWidth;
    private short viewHeight;
    private short tileWidth;
    private short tileHeight;
    private AnimatedSprite tileSet;

    /**
     * Sets up the layout from the screen size, measures the bubble tail, then loads the saved game
     * or starts a new one. The images loaded at the top must exist before any layout line runs.
     */
    public LemmingScreen(LoveALemmingMidlet midlet, int x, int y) {
        super(midlet, x, y);
        System.gc();
        setNextState(0);
        moodMessageList = new Vector();

        try {
            // An IOException is ignored and leaves the images after the failing one unassigned.
            coinIcon = Image.createImage("/e.png");
            headerImage = Image.createImage("/bpt.png");
            rowImage = Image.createImage("/bpm.png");
            footerImage = Image.createImage("/bpb.png");

            softKeyImage = Image.createImage("/sk.png");
            softKeyImageHeight = softKeyImage.getHeight();

            cursorSprite = new AnimatedSprite(Image.createImage("/a.png"), 12, 11);

        } catch (IOException ex) {
        }
        // x is reused as the number of panel rows that fit the whole screen, which sizes rowCounts
        // and rowYs.
        x = rowsFitting(screenHeight);
        rowCounts = new int[x];
        rowYs = new int[x];

        if (screenHeight > 100) {
            // Leaves room for a one-row banner panel plus 2 px at the top; small screens put lists
            // at the very top.
            listTop = headerImage.getHeight() + rowImage.getHeight() + footerImage.getHeight() + 2;
        } else {
            listTop = 0;
        }
        panelWidth = screenWidth * 4 / 5;
        bubbleHeight = (fontHeight * 2 + 5);
        barWidth = barWidth * screenWidth / 100;
        barLeft = (screenWidth - barWidth) / 2;
        barHeight = headerImage.getHeight() + rowImage.getHeight() + footerImage.getHeight();
        listOffsetY = listTop + (panelHeight(2) - 30) / 2;
        barX = (screenWidth - rowImage.getWidth()) / 2;
        
        for (int i = 0; i < x; i++) {
            // Example: a panel 60 px high with fontHeight 14 fits (60 - 10) / 14 = 3 lines,
            // centred by (60 - 42) / 2 = 9 plus fontOffsetY.
            y = panelHeight(i + 1);
            rowCounts[i] = (y - 6 - 4) / fontHeight;
            rowYs[i] = (y - rowCounts[i] * fontHeight) / 2 + fontOffsetY;
        }

        bubbleLines = 2;
        panelGap = 2;
        panelX = (screenWidth - panelWidth) / 2;
        // Panels never get more rows than fit the screen.
        visibleRows = Math.min(visibleRows, x);
        // measure where the speech bubble's tail arc crosses the bubble's middle line
        Image tempImage = Image.createImage(30, 30);
        Graphics g = tempImage.getGraphics();
        g.setColor(0);
        // This is the same arc as in drawBubble, shifted so its centre lands at (0, 30). A fresh
        // mutable image is white, so any pixel with blue 0 belongs to the wedge.
        g.fillArc(-30, 0, 60, 60, 80, -32);
        // -1 means that no wedge pixel has been seen yet.
        arcStartX = -1;
        int[] rgb = new int[30];

        // Row bubbleHeight / 2 of this image sits where drawBubble's bubble ends, because there the
        // arc's top is at panelY + bubbleHeight / 2. bubbleHeight / 2 must be below 30 for the
        // read to stay inside the image. arcStartX is the first wedge pixel and arcEndX the first
        // pixel after it.
        tempImage.getRGB(rgb, 0, 30, 0, bubbleHeight / 2, 30, 1);
        // Scans left to right. Without a wedge pixel arcStartX stays -1, and if the wedge runs to
        // the last column arcEndX keeps 0.
        for (int i = 0; i < 30; i++) {
            if ((rgb[i] & 0xff) == 0 && arcStartX == -1) {
                arcStartX = i;
                continue;
            }
            if ((rgb[i] & 0xff) != 0 && arcStartX != -1) {
                arcEndX = i;
                break;
            }
        }

        System.gc();
        // Puts the bubble bottom 30 px above the screen centre.
        panelY = screenHeight / 2 - bubbleHeight - 30;
        // -1 means no prompt has been chosen yet.
        promptKind = -1;
        // readState calls setTime on this object, so it must exist before a saved game is read;
        // time 0 means no birthday.
        birthDate = new Date(0L);

        appVersion = midlet.getAppProperty("MIDlet-Version");
        // Without a version property a fixed string stands in, so the saved version check still
        // has a value to compare.
        if (appVersion == null || appVersion.length() == 0) {
            appVersion = "0.0.0";
        }
        // When no saved game is loaded, a fresh one is set up and written at once.
        if (!loadRecord("LAL", 0)) {
            isNewGame = true;
            localeCode = System.getProperty("microedition.locale");
            // Keeps the language part, so "de-DE" becomes "de"; codes of two letters or fewer are
            // used as they are.
            if (localeCode != null && localeCode.length() > 2) {
                localeCode = localeCode.substring(0, 2).toLowerCase();
            }
            // Any language outside the five supported falls back to English.
            if (localeCode == null || "en de fr es it".indexOf(localeCode) == -1) {
                localeCode = "en";
            }
            showLanguagePicker = true;
            localeIndex = 0;
            resetNewGame();
            saveRecord("LAL", 0);
        } else {
            // A saved game without a player name still counts as new.
            isNewGame = playerName.length() == 0;
        }
        // The language is set before any text is built.
        Localizer.setLanguage(localeCode);
        isFirstRun = isNewGame;
        // The first hint comes after 30 s.
        hintTimer = 30000;

        setSoftKeyImages(softKeyImage, softKeyImage);

        System.gc();
    }

    /**
     * Loads resources for a state: 0 gets the two intro pages, 1 the game scene together with the
     * catch-up for the time away.
     */
    public final void loadState(int state) throws IOException {
        switch (state) {
            case 0:
                introImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    introImages[i] = Image.createImage("/l" + (i + 1) + ".png");
                }
                // Each page shows for 3 s unless it is skipped.
                introTimer = 3000;
                introPage = 0;
                break;

            case 1:
                System.gc();
                for (int i = 0; i < 2; i++) {
                    cloudImages[i] = Image.createImage("/c" + (i + 1) + ".png");
                }
                // The background and clouds come first, because the state 1 update moves the
                // clouds from its first frame.
                loadBackground();
                // setSceneState(0) runs setSubMode, which loads asset group 4 and so creates the
                // lemming.
                setSceneState(0);
                // Must be set before updateMoodTarget, which scales totalMood by it; 250 units on
                // a 176-px screen give 250 * 172 / 500 = 86 px.
                moodBarWidth = screenWidth - 4;
                updateMoodTarget();
                rebuildMoodMessages();
                minuteTimer = 60000;
                recentActionCount = 0;
                // lastSaveTime is the time of the last save and 0 for a fresh game, which skips
                // the catch-up. Whole minutes spent away are applied as mood steps.
                if (lastSaveTime != 0x0L) {
                    // Example: 90 minutes away apply 90 steps at once; level 0 drops 512 * 90 /
                    // 4096 = 11.25 units and level 2 rises 90 units, clamped at 100.
                    state = (int) ((System.currentTimeMillis() - lastSaveTime) / 60000L);
                    applyMoodSteps(state, false);
                    // Counts the levels that have been at zero for over 48 hours (172800000 ms);
                    // two or more end the game.
                    int deadCount = 0;
                    long now = System.currentTimeMillis();
                    for (int i = 0; i < 5; i++) {
                        if (moodZeroSince[i] != -1L && now - moodZeroSince[i] > 172800000L) {
                            deadCount++;
                        }
                    }
                    if (deadCount >= 2) {
                        isDying = true;
                        setSubMode(7);
                    } else if (!isNewGame) {
                        // A returning player sees the lemming walk in.
                        setSubMode(10);
                    }
                }
                // Skips the bar animation after loading.
                moodDisplay = moodTarget;
                beeX = -20;
                beeY = 40;
                beeImage = Image.createImage("/bee.png");
                pickBeeTarget();
                // On a first start the language menu comes before anything else.
                if (showLanguagePicker) {
                    goToMenu(4);
                    setSceneState(7);
                }
                System.gc();
                // onActiveChanged ignores pauses until this is set.
                softKeysVisible = true;
                break;

            default:
                break;
        }
    }

    /**
     * Drops the intro images when state 0 ends; other states keep their resources.
     */
    public final void unloadState(int state) {
        switch (state) {
            case 0:
                for (int i = 0; i < 2; i++) {
                    introImages[i] = null;
                }
                introImages = null;
                break;
            default:
            	break;
        }
    }

    /**
     * delta is the number of milliseconds since the last update.
     */
    public final void updateState(int delta) {
        // pressedKeys is read as bits throughout: 8 and 4 step back and forward through strips,
        // 0x10 and 0x20 scroll up and down, 1 confirms, and 2 goes back (or pokes in the pet
        // scene).
        switch (currentState) {
            case 0:
                // Pages 0 and 1 run for 3 s each. A key skips a page only while more than 500 ms
                // of it remain, and page 2 moves on to state 1.
                if (introPage != 2) {
                    introTimer -= delta;
                    if (introTimer < 0 || pressedKeys > 0 && introTimer > 500) {
                        introTimer = 3000;
                        introPage++;
                        return;
                    }
                    break;
                }
                setNextState(1);
                return;

            case 1:
                // Advances once per update rather than per ms, so the arrow bob follows the frame
                // rate.
                bobFrame++;
                if (bobFrame >= bobOffsets.length) {
                    bobFrame = 0;
                }
                minuteTimer -= delta;
                if (minuteTimer <= 0) {
                    minuteTimer = 60000;
                    // One minute of play has passed.
                    applyMoodSteps(1, true);
                }
                // Clouds move in every scene of state 1.
                moveClouds(delta);
                switch (sceneState) {
                    case 0:
                        updateBee(delta);
                        if (lemming != null) {
                            tickHero(delta, true, true);
                            moodAnimTimer += delta;
                            // Every 200 ms the bar display moves toward moodTarget by 2 px per 32
                            // ms of the last frame, never past it. Frames shorter than 32 ms move
                            // it by 0. Example: delta = 50 gives 2 px.
                            if (moodAnimTimer > 200) {
                                moodAnimTimer = 0;
                                if (moodDisplay != moodTarget) {
                                    int steps = 2 * (delta >> 5);
                                    if (moodDisplay > moodTarget) {
                                        moodDisplay -= Math.min(steps, moodDisplay - moodTarget);
                                    } else {
                                        moodDisplay += Math.min(steps, moodTarget - moodDisplay);
                                    }
                                }
                            }
                            if (lemming.isIdle) {
                                switch (subMode) {
                                    case 0:
                                        idleCountdown -= delta;
                                        if (idleCountdown <= 0) {
                                            // A new game always takes 3, so the name question
                                            // comes first. Otherwise it is a coin flip between
                                            // statement 2 and question 3, and once allOptionsUsed
                                            // is set it is always 2.
                                            setSubMode(!isNewGame && (GameScreen.randomInt(2) != 0 || allOptionsUsed) ? 2 : 3);
                                        }
                                        // While the first run lasts, a hint page opens every 30 s.
                                        if (isFirstRun) {
                                            hintTimer -= delta;
                                            if (hintTimer <= 0) {
                                                statusText = Localizer.getString(168);
                                                setSubMode(4);
                                                hintTimer = 30000;
                                            }
                                        }
                                        break;

                                    case 1:
                                        // scrollOffset counts the time spent at full height here
                                        if (isRising) {
                                            // boardY rises 1 px per 4 ms up to 168. At the top,
                                            // timerTicks drives a 150-ms blink at random intervals
                                            // of 2 to 7 s, shown by drawBoard.
                                            boardY += delta >> 2;
                                            if (boardY >= 168) {
                                                boardY = 168;
                                                timerTicks -= delta;
                                                if (timerTicks < -150) {
                                                    timerTicks = 2000 + GameScreen.randomInt(5000);
                                                }
                                                scrollOffset += delta;
                                            }
                                            break;
                                        }
                                        // Falling at 1 px per 4 ms until boardY reaches 0.
                                        boardY -= delta >> 2;
                                        if (boardY <= 0) {
                                            // Above 200 health the pet pays for the time at the
                                            // top: over 90 s costs 5 units of level 4, then the
                                            // time is capped at 30 s and health scales down by up
                                            // to 30 %. Example: 15 s gives 100 - 30 * 15000 /
                                            // 30000 = 85 %, so 800 becomes 680.
                                            if (healthPoints > 200) {
                                                if (scrollOffset > 3 * 30000) {
                                                    addMood(4, -20480);
                                                }
                                                if (scrollOffset > 30000) {
                                                    scrollOffset = 30000;
                                                }
                                                scaleHealth(100 - 30 * scrollOffset / 30000);
                                                // scaleHealth opens subMode 4 when health falls to
                                                // 200 or below, and the break keeps that page
                                                // instead of going idle.
                                                if (subMode == 4) {
                                                    break;
                                                }
                                            }
                                            setSubMode(0);
                                        }
                                        break;

                                    case 2:
                                    case 3:
                                        timerTicks -= delta;
                                        // A new game keeps its question bubble open until the form
                                        // is used.
                                        if (timerTicks <= 0 && !isNewGame) {
                                            setSubMode(0);
                                        }
                                        break;

                                    case 4:
                                        // timerTicks 0 means that the label was already set.
                                        if (timerTicks == 0) {
                                            break;
                                        }
                                        timerTicks -= delta;
                                        if (timerTicks <= 0) {
                                            // Shows the confirm label 250 ms after the page opens,
                                            // the ticks passed to showList.
                                            setSoftKeyLabels(Localizer.getString(75), null);
                                            timerTicks = 0;
                                        }
                                        break;

                                    case 6:
                                        timerTicks -= delta;
                                        if (timerTicks <= 0) {
                                            // After 3 s the board sinks at 1 px per 4 ms; then the
                                            // welcome text, string 171, opens, and idleCountdown 0
                                            // makes the first idle step ask a question.
                                            if (boardY > 0) {
                                                boardY -= delta >> 2;
                                                break;
                                            }
                                            statusText = Localizer.getString(171);
                                            idleCountdown = 0;
                                            setSubMode(4);
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                        // Keys are handled every update, whether or not the lemming is idle.
                        switch (subMode) {
                            case 1:
                                if ((pressedKeys & 1) > 0) {
                                    isRising = false;
                                    return;
                                }
                                break;

                            case 2:
                                // Scrolling a statement restarts its 5-s timeout, so it stays open
                                // while it is read.
                                if ((pressedKeys & 0x10) > 0 && scrollOffset > 0) {
                                    scrollOffset--;
                                    timerTicks = 5000;
                                    return;
                                }
                                if ((pressedKeys & 0x20) > 0 && scrollOffset < menuItems.size() - visibleItemCount) {
                                    scrollOffset++;
                                    timerTicks = 5000;
                                    return;
                                }
                                if ((pressedKeys & 1) > 0) {
                                    goToMenu(0);
                                    return;
                                }
                                break;

                            case 3:
                                if ((pressedKeys & 1) > 0) {
                                    // Opens the entry form: a text field for kinds 0 and 1 and a
                                    // date field for kind 2.
                                    switch (promptKind) {
                                        case 0:
                                        case 1:
                                            showMenu(9, new String[]{Localizer.getString(106 + promptKind)});
                                            break;

                                        case 2:
                                            showMenu(10, new String[]{Localizer.getString(106 + promptKind)});
                                            break;

                                        default:
                                            break;
                                    }
                                    return;
                                }
                                if ((pressedKeys & 0x10) > 0 && scrollOffset > 0) {
                                    scrollOffset--;
                                    // A question stays open 10 s after each scroll.
                                    timerTicks = 10000;
                                    return;
                                }
                                if ((pressedKeys & 0x20) > 0 && scrollOffset < menuItems.size() - visibleItemCount) {
                                    scrollOffset++;
                                    timerTicks = 10000;
                                    return;
                                }
                                if ((pressedKeys & 2) > 0) {
                                    setSubMode(0);
                                    return;
                                }
                                break;

                            case 4:
                                if ((pressedKeys & 0x10) > 0 && scrollOffset > 0) {
                                    scrollOffset--;
                                    return;
                                }
                                if ((pressedKeys & 0x20) > 0 && scrollOffset < menuItems.size() - visibleItemCount) {
                                    scrollOffset++;
                                    return;
                                }
                                if ((pressedKeys & 1) > 0) {
                                    // After the first-run refusal page (string 169), a player with
                                    // a name gets the retry choice once, and the first run ends.
                                    if (!isNewGame && isFirstRun && statusText.equals(Localizer.getString(169))) {
                                        setSubMode(5);
                                        isFirstRun = false;
                                    } else {
                                        setSubMode(0);
                                    }
                                    // The page's lines are dropped as soon as it closes.
                                    menuItems = null;
                                    System.gc();
                                    return;
                                }
                                break;

                            case 5:
                                // Up or down toggles between options 0 and 1.
                                if ((pressedKeys & 0x30) > 0) {
                                    scrollOffset = 1 - scrollOffset;
                                    return;
                                }
                                if ((pressedKeys & 1) > 0) {
                                    // Option 0 retries the last action, where action 10 is the
                                    // activity start and has no shop price; option 1 starts the
                                    // board of subMode 1.
                                    if (scrollOffset == 0) {
                                        setSubMode(0);
                                        if (lastActionId == 10) {
                                            tryStartActivity();
                                            return;
                                        }
                                        purchase(lastActionId);
                                        return;
                                    } else {
                                        setSubMode(1);
                                        return;
                                    }
                                }
                                if ((pressedKeys & 2) > 0) {
                                    setSubMode(0);
                                    return;
                                }
                                break;

                            case 6:
                                // The opening board ignores keys.
                                return;

                            case 9:
                                // walkX is in 12-bit fixed point, and delta * 120 moves about 29 px
                                // per second. The lemming walks off the right edge; after that the
                                // labels appear once and the keys decide what happens.
                                if (walkX < screenWidth << 12) {
                                    walkX += delta * 120;
                                    lemming.setPosition(walkX >> 12, lemming.y);
                                    return;
                                }
                                // The first frame past the edge clamps walkX to exactly the edge,
                                // so the key checks below only run from the next frame.
                                if (walkX > screenWidth << 12) {
                                    setSoftKeyLabels(Localizer.getString(46), Localizer.getString(78));
                                    walkX = screenWidth << 12;
                                    return;
                                }
                                if ((pressedKeys & 1) > 0) {
                                    goToMenu(0);
                                    return;
                                }
                                if ((pressedKeys & 2) > 0) {
                                    poke();
                                    return;
                                }
                                break;

                            case 10:
                                walkX += delta * 120;
                                lemming.setPosition(walkX >> 12, lemming.y);
                                // Stops once the lemming's left edge passes the centred position.
                                if (walkX >> 12 > (screenWidth - lemming.width) >> 1) {
                                    setSubMode(0);
                                    return;
                                }
                                break;

                            default:
                                // In idle and in the ended mode, confirm opens the main menu and
                                // the second key pokes.
                                if ((pressedKeys & 1) > 0) {
                                    goToMenu(0);
                                    return;
                                }
                                if ((pressedKeys & 2) > 0) {
                                    poke();
                                    return;
                                }
                                break;
                        }
                        break;

                    case 1: {
                        // lastItem is the coin slot after the items: ten items (0 to 9) at 200
                        // health or less and eight otherwise, so the coin slot is 10 or 8.
                        int lastItem = healthPoints <= 200 ? 10 : 8;
                        if ((pressedKeys & 8) > 0) {
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = lastItem;
                            }
                            // -1 keeps the first row for the price line, since drawTextLines skips
                            // negative indexes.
                            scrollOffset = -1;
                            // The coin slot has no description, only the balance.
                            if (menuCursor != lastItem) {
                                clearMenu();
                                menuItems = wrapText(
                                        Localizer.getString(35 + menuCursor),
                                        rowImage.getWidth() - 22);
                                // listRows was set by setSceneState(1) to the rows left below the
                                // item strip.
                                visibleItemCount = rowCounts[listRows - 1];
                                setSoftKeyLabels(Localizer.getString(51), Localizer.getString(50));
                            } else {
                                setSoftKeyLabels(null, Localizer.getString(50));
                            }
                            return;
                        }
                        if ((pressedKeys & 4) > 0) {
                            menuCursor++;
                            if (menuCursor == lastItem + 1) {
                                menuCursor = 0;
                            }
                            scrollOffset = -1;
                            if (menuCursor != lastItem) {
                                clearMenu();
                                menuItems = wrapText(Localizer.getString(35 + menuCursor), rowImage.getWidth() - 22);
                                visibleItemCount = rowCounts[listRows - 1];
                                setSoftKeyLabels(Localizer.getString(51), Localizer.getString(50));
                            } else {
                                setSoftKeyLabels(null, Localizer.getString(50));
                            }
                            return;
                        }
                        if ((pressedKeys & 0x10) > 0) {
                            // Up stops at -1, where the price line shows again.
                            if (scrollOffset > -1) {
                                scrollOffset--;
                                return;
                            }
                        } else if ((pressedKeys & 0x20) > 0) {
                            // Down scrolls only an item's description, never the coin slot.
                            if (menuCursor != lastItem && scrollOffset < menuItems.size() - visibleItemCount) {
                                scrollOffset++;
                                return;
                            }
                        } else if ((pressedKeys & 1) > 0) {
                            if (menuCursor != lastItem) {
                                clearMenu();
                                setSceneState(0);
                                // Not enough coins gives string 176 at low health and 175
                                // otherwise; nothing is bought.
                                if (coins - costs[menuCursor] < 0) {
                                    if (healthPoints <= 200) {
                                        statusText = Localizer.getString(176);
                                        setSubMode(4);
                                    } else {
                                        statusText = Localizer.getString(175);
                                        setSubMode(4);
                                    }
                                } else {
                                    purchase(menuCursor);
                                }
                                return;
                            }
                        } else if ((pressedKeys & 2) > 0) {
                            goToMenu(0);
                            return;
                        }
                        // Every key combination of the shop ends the update here.
                        return;
                    }

                    case 2:
                        // In subStep 1 scrollOffset starts at 0 and neither bound lets it move, so
                        // the meters always show levels 0 to 4.
                        if ((pressedKeys & 0x10) > 0) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                                return;
                            }
                        } else if ((pressedKeys & 0x20) > 0) {
                            if (subStep == 1 && scrollOffset < 0 || subStep == 0 && scrollOffset < menuItems.size() - visibleItemCount) {
                                scrollOffset++;
                                return;
                            }
                        } else if ((pressedKeys & 1) > 0) {
                            // Confirm flips between the intro text (0) and the meters (1); going
                            // back to 0 rebuilds the wrapped text.
                            subStep = 1 - subStep;
                            if (subStep == 0) {
                                listRows = rowsFitting(screenHeight - softKeyImageHeight - listTop);
                                listY = listTop;
                                menuItems = wrapText(Localizer.getString(99), rowImage.getWidth() - 22);
                                visibleItemCount = Math.min(menuItems.size(), rowCounts[listRows - 1]);
                            }
                            setSoftKeyLabels((subStep == 0) ? Localizer.getString(73) : Localizer.getString(61), Localizer.getString(50));
                            scrollOffset = 0;
                            return;
                        } else if ((pressedKeys & 2) > 0) {
                            // Back returns to the status menu 2.
                            goToMenu(2);
                            return;
                        }
                        return;

                    case 3:
                    case 8:
                        if ((pressedKeys & 8) > 0) {
                            // Scene 3 moves through cards only on step 1; step 0 shows the intro
                            // text and step 2 the card detail.
                            if (sceneState == 3 && subStep != 1) {
                                return;
                            }
                            pickCursor--;
                            if (pickCursor < 0) {
                                pickCursor = pickCount - 1;
                            }
                            // Refreshes the level shown under the strip for the new card.
                            findLevelIndex();
                            return;
                        }
                        if ((pressedKeys & 4) > 0) {
                            if (sceneState == 3 && subStep != 1) {
                                return;
                            }
                            pickCursor++;
                            if (pickCursor >= pickCount) {
                                pickCursor = 0;
                            }
                            findLevelIndex();
                            return;
                        }
                        if ((pressedKeys & 0x10) > 0) {
                            if (sceneState == 3 && subStep != 1 && scrollOffset > 0) {
                                scrollOffset--;
                                return;
                            }
                        } else if ((pressedKeys & 0x20) > 0) {
                            if (sceneState == 3 && subStep != 1 && scrollOffset < menuItems.size() - visibleItemCount) {
                                scrollOffset++;
                                return;
                            }
                        } else if ((pressedKeys & 1) > 0) {
                            if (sceneState == 3) {
                                switch (subStep) {
                                    case 0:
                                        subStep++;
                                        setSoftKeyLabels(Localizer.getString(73), Localizer.getString(50));
                                        break;

                                    case 1:
                                        subStep++;
                                        clearMenu();
                                        // Builds the detail: the current level name and, below the
                                        // top level, the next level and the points still missing.
                                        // Example: a score of 150 is level 1, and the next
                                        // threshold of 200 leaves 50.
                                        String totalString = Localizer.getStringWithArg(145, Localizer.getString(147 + levelIndex));
                                        if (levelIndex != 6) {
                                            totalString = totalString + "\n" + Localizer.getStringWithArg(144, Localizer.getString(147 + levelIndex + 1));
                                            totalString = totalString + "\n" + Localizer.getStringWithInt(143, (levelThresholds[levelIndex + 1] - skillScores[pickCursor]));
                                        }
                                        menuItems = wrapText(totalString, rowImage.getWidth() - 22);
                                        // The room below the card is the screen minus the soft
                                        // keys, listTop, the 30-px card and 11 px for the arrow.
                                        visibleItemCount = Math.min(menuItems.size(), rowCounts[rowsFitting(screenHeight - softKeyImageHeight - listTop - 30 - 11) - 1]);
                                        setSoftKeyLabels(null, Localizer.getString(50));
                                        break;

                                    default:
                                        break;
                                }
                                scrollOffset = 0;
                            }
                            if (sceneState == 8) {
                                // Kept because startActivity and addSkillScore read them after the
                                // strip is gone.
                                playedVariant = pickCursor;
                                playedSkill = cardOrder[pickCursor];
                                startActivity();
                                return;
                            }
                        } else if ((pressedKeys & 2) > 0) {
                            if (sceneState == 8) {
                                // Back from the variants returns to the activity menu 5.
                                goToMenu(5);
                                return;
                            }
                            // Back from the detail returns to the strip.
                            if (subStep == 2) {
                                subStep--;
                                setSoftKeyLabels(Localizer.getString(73), Localizer.getString(50));
                                return;
                            }
                            goToMenu(2);
                            return;
                        }
                        return;

                    case 4:
                        // Three age slots; left and right do not wrap.
                        if (ageSlot > 0 && (pressedKeys & 8) > 0) {
                            ageSlot--;
                            showAgeEntry(ageSlot);
                            return;
                        }
                        if (ageSlot < 2 && (pressedKeys & 4) > 0) {
                            ageSlot++;
                            showAgeEntry(ageSlot);
                            return;
                        }
                        if (scrollOffset > 0 && (pressedKeys & 0x10) > 0) {
                            scrollOffset--;
                            return;
                        }
                        if (scrollOffset < menuItems.size() - visibleItemCount && (pressedKeys & 0x20) > 0) {
                            scrollOffset++;
                            return;
                        }
                        if ((pressedKeys & 2) > 0) {
                            clearMenu();
                            setSceneState(0);
                            return;
                        }
                        return;

                    case 5:
                        // activity.update may call markActivityDone, so the activity is released
                        // in the same update in which it finishes.
                        activity.update(delta);
                        if (activityDone) {
                            endActivity();
                            return;
                        }
                        return;

                    case 6:
                        // On step 1, up and down toggle the yes/no choice; on other steps they
                        // scroll text.
                        if ((pressedKeys & 0x10) > 0) {
                            if (subStep == 1) {
                                scrollOffset = 1 - scrollOffset;
                                return;
                            }
                            if (scrollOffset > 0) {
                                scrollOffset--;
                                return;
                            }
                        } else if ((pressedKeys & 0x20) > 0) {
                            if (subStep == 1) {
                                scrollOffset = 1 - scrollOffset;
                                return;
                            }
                            if (scrollOffset < menuItems.size() - visibleItemCount) {
                                scrollOffset++;
                                return;
                            }
                        } else if ((pressedKeys & 1) > 0) {
                            // Step 0 (intro text, string 180) sets the confirm label, and the
                            // subStep++ below moves on to the yes/no choice.
                            if (subStep == 0) {
                                setSoftKeyLabels(Localizer.getString(85), Localizer.getString(50));
                            } else if (subStep == 1) {
                                clearMenu();
                                // Option 0 (string 55) cancels back to the pet.
                                if (scrollOffset == 0) {
                                    setSceneState(0);
                                    return;
                                }
                                setSoftKeyLabels(Localizer.getString(73), null);
                                String denialReason = getDenialReason();
                                // targetSkill becomes the highest-scoring skill.
                                targetSkill = findTopSkill(-1, -1);
                                String combined;
                                int soundId;
                                // All conditions are met: the increment here and the one below
                                // jump to step 3, and the password page follows on the next
                                // confirm.
                                if (denialReason == null) {
                                    subStep++;
                                    combined = Localizer.getStringWithArg(179, Localizer.getString(196 + categoryIndex[targetSkill])) + " " + Localizer.getString(130 + targetSkill);
                                    soundId = soundManager.loadAndPrefetchSound("relok", 10);
                                } else {
                                    // On denial the second-best skill is named and the game ends
                                    // at once: subMode is set directly, without setSubMode, and
                                    // the save is deleted.
                                    targetSkill = findTopSkill(targetSkill, -1);
                                    subMode = 7;
                                    String second = Localizer.getString(114 + targetSkill) + " " + denialReason;
                                    // A space goes between string 178 and the rest unless the rest
                                    // starts with a comma.
                                    if (second.charAt(0) != ',') {
                                        second = " " + second;
                                    }
                                    combined = Localizer.getString(178) + second;
                                    deleteSaveRecord();
                                    soundId = soundManager.loadAndPrefetchSound("relfail", 10);
                                }
                                soundManager.playSound(soundId);
                                menuItems = wrapText(combined, rowImage.getWidth() - 22);
                            } else {
                                // Steps 2 and 4 are the last pages and return to the scene with
                                // the game ended; after the password page the save is deleted.
                                if (subStep == 2 || subStep == 4) {
                                    // Checked before setSceneState, which resets subStep.
                                    if (subStep == 4) {
                                        deleteSaveRecord();
                                    }
                                    setSceneState(0);
                                    setSubMode(7);
                                    break;
                                }
                                if (subStep == 3) {
                                    menuItems = wrapText(Localizer.getStringWithArg(167, encodePassword()), rowImage.getWidth() - 22);
                                }
                            }
                            // The denial path ends on step 2; the success path reaches 3 and then
                            // 4.
                            subStep++;
                            scrollOffset = 0;
                            return;
                        } else if ((pressedKeys & 2) > 0) {
                            // Back on the choice returns to the intro text; on other steps it
                            // opens the main menu.
                            if (subStep == 1) {
                                subStep--;
                                scrollOffset = 0;
                                return;
                            }
                            goToMenu(0);
                        }
                        break;

                    case 7:
                        // Menu 13 is a placeholder: on its first update it becomes text page
                        // dialogId with the stored title and text.
                        if (menuId == 13) {
                            showMenu(dialogId, new String[]{Localizer.getString(dialogTitleId), Localizer.getString(dialogTextId)});
                            return;
                        }
                        if ((pressedKeys & 0x10) > 0) {
                            // Text pages 6 to 8 scroll; the other menus move a cursor.
                            switch (menuId) {
                                case 6:
                                case 7:
                                case 8:
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                        return;
                                    }
                                    break;

                                default:
                                    if (menuCursor > 0) {
                                        menuCursor--;
                                        // Keeps the cursor in view: with scrollOffset 4, moving
                                        // from 4 to 3 scrolls to 3.
                                        if (menuCursor < scrollOffset) {
                                            scrollOffset--;
                                            return;
                                        }
                                        break;
                                    }
                                    // Up from the first item wraps to the last one and scrolls so
                                    // the last lines fill the view.
                                    menuCursor = menuItems.size() - 1;
                                    scrollOffset = menuItems.size() - visibleItemCount;
                                    if (scrollOffset < 0) {
                                        scrollOffset = 0;
                                        return;
                                    }
                                    break;
                            }
                            break;
                        }
                        if ((pressedKeys & 0x20) > 0) {
                            switch (menuId) {
                                case 6:
                                case 7:
                                case 8:
                                    if (scrollOffset < menuItems.size() - visibleItemCount) {
                                        scrollOffset++;
                                        return;
                                    }
                                    break;

                                default:
                                    if (menuCursor < menuItems.size() - 1) {
                                        menuCursor++;
                                        // Example: with four visible lines and scrollOffset 0,
                                        // moving the cursor to 4 scrolls to 1.
                                        if (menuCursor >= scrollOffset + visibleItemCount) {
                                            scrollOffset++;
                                            return;
                                        }
                                        break;
                                    }
                                    // Down from the last item wraps to the top.
                                    menuCursor = 0;
                                    scrollOffset = 0;
                                    return;
                            }
                            break;
                        }
                        if ((pressedKeys & 1) != 0) {
                            handleSoftKey(true);
                            return;
                        }
                        if ((pressedKeys & 2) != 0 && !showLanguagePicker) {
                            handleSoftKey(false);
                            return;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the whole screen for the current state and scene, then calls the superclass's
     * drawSoftKeys last, so whatever it draws lies over the scene.
     */
    public final void drawSoftKeys(Graphics g) {
        Painter.setGraphics(g);
        Painter.setFont(font);
        Painter.setClip(0, 0, screenWidth, screenHeight);
        switch (currentState) {
            case 0:
                // Intro pages 0 and 1: an image centred on its background colour.
                if (introPage < 2) {
                    Image img = introImages[introPage];
                    Painter.setColor(bgColors[introPage]);
                    Painter.fillRect(0, 0, screenWidth, screenHeight);
                    Painter.drawImage(img, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }

                // After the last page a title with string 190 stays until state 1 takes over.
                Painter.setColor(0xbf7a4a);
                Painter.fillRect(0, 0, screenWidth, screenHeight);
                drawTitle(g, -1, Localizer.getString(190));
                break;

            case 1:
                switch (sceneState) {
                    case 0:
                        drawBackground(g);
                        // The lemming is not drawn in the ended mode, where asset group 4 may be
                        // released.
                        if (subMode != 7) {
                            lemming.paint(g);
                        }
                        Painter.setClip(0, 0, screenWidth, screenHeight);
                        drawBee(g);
                        switch (subMode) {
                            case 0:
                            case 9:
                            case 10:
                                drawMeter(g, 2, 0, moodBarWidth, moodDisplay);
                                break;

                            case 1:
                                drawMeter(g, 2, 0, moodBarWidth, moodDisplay);
                                // The confirm image is lit while timerTicks is positive and the
                                // board is at the top, and goes dark for the 150 ms of each blink.
                                drawBoard(g, boardY, timerTicks > 0 && isRising && boardY == 168);
                                break;

                            case 2:
                            case 3:
                                drawMeter(g, 2, 0, moodBarWidth, moodDisplay);
                                drawBubble(g);
                                break;

                            case 4:
                                drawMeter(g, 2, 0, moodBarWidth, moodDisplay);
                                drawList(g, false);
                                break;

                            case 5: {
                                drawBanner(g, Localizer.getString(191));
                                drawPanel(g, listY, listRows);
                                Painter.setColor(0xffffff);
                                // Two options centred around the panel middle, one line plus 2 px
                                // apart; the pointer sits on option scrollOffset.
                                int y = listY + panelHeight(listRows) / 2 - fontHeight - 1;
                                int dy = fontHeight + 2;
                                Painter.drawString(Localizer.getString(97), 21, y, Graphics.LEFT | Graphics.TOP);
                                Painter.drawString(Localizer.getString(86), 21, y + dy, Graphics.LEFT | Graphics.TOP);
                                // The shift binds looser than the minus, so this adds (11 -
                                // fontHeight) / 2, centring the 11-px pointer on a text line;
                                // fontHeight 15 moves it up 2 px.
                                y -= (11 - fontHeight >> 1);
                                cursorSprite.draw(g, 5, 6, y + scrollOffset * dy);
                                break;
                            }

                            case 6:
                                // Counting down from 3000, the image is dark between 1150 and 1000
                                // ms, a 150-ms blink, and again once the count reaches 0.
                                drawBoard(g, boardY, timerTicks > 0 && (timerTicks > 1150 || timerTicks < 1000));
                                break;

                            case 7:
                                if (isDying) {
                                    // The note is centred in the 168-px ground area. Its frame is
                                    // built from the two border images, each clipped so that only
                                    // one side shows, over a noteColor fill.
                                    int y = (168 - borderVertical.getHeight()) / 2;
                                    int x = (screenWidth - borderHorizontal.getWidth() - borderVertical.getWidth()) / 2;
                                    Painter.setColor(noteColor);
                                    Painter.fillRect(x + 9, y + 3, borderHorizontal.getWidth(), borderVertical.getHeight() - 3);
                                    Painter.setClip(0, 0, screenWidth, y + 3);
                                    Painter.drawImage(borderHorizontal, x + 9, y, Graphics.TOP | Graphics.LEFT);
                                    Painter.setClip(0, 0, x + 9, screenHeight);
                                    Painter.drawImage(borderVertical, x, y, Graphics.TOP | Graphics.LEFT);
                                    Painter.setClip(x + 9 + borderHorizontal.getWidth(), 0, screenWidth, screenHeight);
                                    Painter.drawImage(borderVertical, x + borderHorizontal.getWidth(), y, Graphics.TOP | Graphics.LEFT);
                                    Painter.setClip(0, y + borderVertical.getHeight(), screenWidth, screenHeight);
                                    Painter.drawImage(borderHorizontal, x + 9, y + borderVertical.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                                    Painter.setClip(0, 0, screenWidth, screenHeight);
                                    Painter.setColor(0);
                                    y += 3;
                                    y += 6;
                                    y += fontOffsetY;
                                    // Lines of string 174 start 9 px below the frame top plus the
                                    // font offset.
                                    for (int j = 0; j < menuItems.size(); j++) {
                                        Painter.drawString((String) menuItems.elementAt(j), x + 9 + 8, y, Graphics.TOP | Graphics.LEFT);
                                        y += fontHeight;
                                    }
                                }
                                break;

                            default:
                            	break;
                        }
                        break;

                    case 1: {
                        Painter.setColor(0xbf7a4a);
                        Painter.fillRect(0, 0, screenWidth, screenHeight);
                        drawBanner(g, Localizer.getString(194));
                        int y = drawPanel(g, listTop, 2) + 1;
                        // cursorIndex is the coin slot, as lastItem is in updateState.
                        int cursorIndex = healthPoints <= 200 ? 10 : 8;
                        int j;
                        // Slots show menuCursor - 1, menuCursor and menuCursor + 1, wrapping
                        // through 0 to cursorIndex; with 8 as the coin slot and cursor 0 they show
                        // 8, 0 and 1.
                        if ((j = menuCursor - 1) < 0) {
                            j += cursorIndex + 1;
                        }
                        int k = (screenWidth - 30) / 2 - 33;
                        for (int l = 0; l < 3; l++) {
                            Painter.setClip(0, 0, screenWidth, screenHeight);
                            Painter.setColor(0x5787e7);
                            Painter.fillRect(k, listOffsetY, 29, 29);
                            Painter.setColor(0x1e56);
                            Painter.drawRect(k, listOffsetY, 29, 29);
                            if (j == cursorIndex) {
                                // The coin slot draws two offset coin icons instead of an item
                                // frame.
                                Painter.drawImage(coinIcon, k + 30 / 2 + 2, listOffsetY + 30 / 2 + 1, Graphics.VCENTER | Graphics.HCENTER);
                                Painter.drawImage(coinIcon, k + 30 / 2 - 3, listOffsetY + 30 / 2 - 3, Graphics.VCENTER | Graphics.HCENTER);
                            } else {
                                itemSprites.draw(g, j, k + (30 - itemWidth) / 2, listOffsetY + (30 - itemHeight) / 2);
                            }
                            j++;
                            if (j == cursorIndex + 1) {
                                j = 0;
                            }
                            k += 33;
                        }

                        Painter.setClip(0, 0, screenWidth, screenHeight);
                        Painter.setColor(0xffcc00);
                        // The yellow frame marks the middle slot.
                        Painter.drawRect((screenWidth - 30) / 2, listOffsetY, 29, 29);
                        drawArrowsH(g, barX, screenWidth - barX, listOffsetY + 15);
                        Painter.setClip(0, 0, screenWidth, screenHeight);
                        if (menuCursor == cursorIndex) {
                            // For the coin slot, an empty panel fills the space down to the soft
                            // keys.
                            j = rowsFitting(screenHeight - softKeyImageHeight - y);
                            drawPanel(g, y, j);
                            Painter.setColor(0xffffff);
                        } else {
                            drawList(g, true);
                            j = listRows;
                        }
                        if (scrollOffset == -1) {
                            Painter.setClip(0, 0, screenWidth, screenHeight);
                            // Price line: the item name (string 25 + index) with its cost, or for
                            // the coin slot string 2 with the coins held, followed by a coin icon,
                            // both centred as one block.
                            int w = (menuCursor == cursorIndex) ? coins : costs[menuCursor];
                            String s1 = ((menuCursor == cursorIndex) ? Localizer.getString(2) : Localizer.getString(25 + menuCursor)) + ": " + w + "x";
                            int l1 = font.stringWidth(s1);
                            int lineY = y + rowYs[j - 1];
                            Painter.drawString(s1, (screenWidth - (l1 + coinIcon.getWidth())) / 2, lineY, Graphics.TOP | Graphics.LEFT);
                            Painter.drawImage(coinIcon, (screenWidth + (l1 + coinIcon.getWidth())) / 2 - coinIcon.getWidth(), lineY + fontHeight - coinIcon.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    }

                    case 2: {
                        Painter.setColor(0xbf7a4a);
                        Painter.fillRect(0, 0, screenWidth, screenHeight);
                        drawBanner(g, Localizer.getString(188));
                        if (subStep == 0) {
                            drawList(g, false);
                        } else if (subStep == 1) {
                            int j = rowsFitting(screenHeight - softKeyImageHeight - listTop);
                            // y is reused as the spacing of the five label-and-meter pairs inside
                            // the panel.
                            int y = (panelHeight(j) - 12) / 5;
                            int panelBottom = drawPanel(g, listTop, j);
                            int yy = listTop + 6 + fontOffsetY;
                            for (int k1 = 0; k1 < 5; k1++) {
                                Painter.setColor(0xffffff);
                                Painter.drawString(Localizer.getString(100 + k1 + scrollOffset), barLeft + 1, yy, Graphics.TOP | Graphics.LEFT);
                                // Meters scale whole units to barWidth; 50 units on a 140-px bar
                                // fill 70 px.
                                drawMeter(g, barLeft, yy + fontHeight, barWidth, (moodLevels[k1 + scrollOffset] >> 12) * barWidth / 100);
                                yy += y;
                            }

                            drawArrowsV(g, scrollOffset > 0 ? (listTop + fontHeight) : -1, scrollOffset < 0 ? (panelBottom - 6) : -1, screenWidth / 2);
                        }
                        break;
                    }

                    case 3:
                    case 8: {
                        Painter.setColor(0xbf7a4a);
                        Painter.fillRect(0, 0, screenWidth, screenHeight);
                        drawBanner(g, (subStep == 2 && sceneState == 3) ? Localizer.getString(154 + pickCursor) : Localizer.getString(195));
                        if (subStep == 0 && sceneState == 3) {
                            drawList(g, false);
                        } else if (subStep == 2 && sceneState == 3) {
                            // Card detail: the card on a 30-px tile, then the detail lines
                            // starting 41 px below the card's top.
                            drawPanel(g, listTop, rowsFitting(screenHeight - softKeyImageHeight - listTop));
                            int j = (screenWidth - 30) / 2;
                            Painter.setClip(0, 0, screenWidth, screenHeight);
                            Painter.setColor(0);
                            Painter.drawRect(j, listOffsetY, 29, 29);
                            Painter.setColor(0x6b2b56);
                            Painter.fillRect(j + 1, listOffsetY + 1, 28, 28);
                            int y = listOffsetY + (30 - cardSprites.cellHeight) / 2;
                            cardSprites.draw(g, cardOrder[pickCursor], j + (30 - cardSprites.cellWidth) / 2, y);
                            Painter.setColor(0xffffff);
                            y += 41;
                            Painter.setClip(0, 0, screenWidth, screenHeight);
                            drawTextLines(g, y);
                            drawArrowsV(g, scrollOffset > 0 ? y : -1, scrollOffset < menuItems.size() - visibleItemCount ? y + fontHeight * visibleItemCount : -1, screenWidth / 2);
                        } else {
                            // Card strip of three tiles laid out like the shop strip, the middle
                            // one framed in yellow and the name of its skill below it.
                            int j = drawPanel(g, listTop, 3) + 1;
                            int k;
                            if ((k = pickCursor - 1) < 0) {
                                k += pickCount;
                            }
                            int l = (screenWidth - 30) / 2 - 33;
                            for (int l1 = 0; l1 < 3; l1++) {
                                Painter.setClip(0, 0, screenWidth, screenHeight);
                                if (l1 != 1) {
                                    Painter.setColor(0);
                                } else {
                                    Painter.setColor(0xffcc00);
                                }
                                Painter.drawRect(l, listOffsetY, 29, 29);
                                Painter.setColor(0x6b2b56);
                                Painter.fillRect(l + 1, listOffsetY + 1, 28, 28);
                                cardSprites.draw(g, cardOrder[k], l + (30 - cardSprites.cellWidth) / 2, listOffsetY + (30 - cardSprites.cellHeight) / 2);
                                k++;
                                if (k == pickCount) {
                                    k = 0;
                                }
                                l += 33;
                            }

                            Painter.setClip(0, 0, screenWidth, screenHeight);
                            Painter.setColor(0xffffff);
                            
                            int y = listOffsetY + 30 + fontOffsetY + 1;
                            Painter.drawString(Localizer.getString(154 + cardOrder[pickCursor]), screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);

                            // The title shows the level name in scene 3 and the variant string 6 +
                            // pickCursor in scene 8.
                            y = (sceneState == 3) ? (147 + levelIndex) : (6 + pickCursor);
                            drawTitle(g, j, Localizer.getString(y));
                            drawArrowsH(g, barX, screenWidth - barX, listOffsetY + 15);
                        }
                        break;
                    }

                    case 4: {
                        Painter.setColor(0xbf7a4a);
                        Painter.fillRect(0, 0, screenWidth, screenHeight);
                        drawBanner(g, Localizer.getString(193));

                        int y = listTop;
                        String s;
                        // Reached stages show their day threshold; later ones show a question
                        // mark.
                        if (ageSlot < ageStage) {
                            s = "" + ageThresholdDays[ageSlot];
                        } else {
                            s = "?";
                        }
                        drawTitle(g, y, Localizer.getStringWithArg(202, s));
                        drawArrowsH(g, (ageSlot > 0) ? barX : -1, (ageSlot < 2) ? (screenWidth - barX) : -1, listTop + barHeight / 2);
                        Painter.setClip(0, 0, screenWidth, screenHeight);
                        int yy = y + barHeight;

                        drawPanel(g, yy, rowsFitting(screenHeight - softKeyImageHeight - listTop - barHeight));
                        y = yy + (6 + fontOffsetY);
                        drawTextLines(g, y);
                        drawArrowsV(g, (scrollOffset > 0) ? y : -1, (scrollOffset < menuItems.size() - visibleItemCount) ? (y + fontHeight * visibleItemCount) : -1, screenWidth / 2);
                        break;
                    }

                    case 5:
                        activity.paint(g);
                        break;

                    case 6: {
                        Painter.setColor(0xbf7a4a);
                        Painter.fillRect(0, 0, screenWidth, screenHeight);
                        // On the password page (step 4) the banner shows the category of
                        // targetSkill.
                        String s = (subStep == 4) ? (Localizer.getString(196 + categoryIndex[targetSkill])) : (Localizer.getString(192));
                        drawBanner(g, s);
                        if (subStep != 1) {
                            drawList(g, false);
                        } else {
                            drawPanel(g, listTop, listRows);
                            Painter.setColor(0xffffff);
                            int dy = fontHeight + 2;
                            // Yes/no choice of step 1, laid out like the retry choice of subMode
                            // 5.
                            int y = listTop + panelHeight(listRows) / 2 - fontHeight + fontOffsetY;
                            Painter.setClip(0, 0, screenWidth, screenHeight);
                            Painter.drawString(Localizer.getString(55), 21, y, Graphics.TOP | Graphics.LEFT);
                            Painter.drawString(Localizer.getString(54), 21, y + dy, Graphics.TOP | Graphics.LEFT);
                            y -= (11 - fontHeight >> 1);
                            cursorSprite.draw(g, 5, 6, y + dy * scrollOffset);
                        }
                        break;
                    }

                    case 7:
                        Painter.setColor(0xbf7a4a);
                        Painter.fillRect(0, 0, screenWidth, screenHeight);
                        drawBanner(g, statusText);
                        drawList(g, false);
                        switch (menuId) {
                            case 6:
                            case 7:
                            case 8:
                            case 13:
                                break;

                            default: {
                                // Puts the pointer on the row of menuCursor, counted from the
                                // first visible line.
                                int y = listY + rowYs[listRows - 1];
                                y -= (11 - fontHeight >> 1);
                                y += (menuCursor - scrollOffset) * fontHeight;
                                cursorSprite.draw(g, 5, 6, y);
                                break;
                            }
                        }
                        break;
                        
                    default:
                    	break;
                }
                break;
                
            default:
            	break;
        }
        super.drawSoftKeys(g);
    }

    /**
     * Height of a panel with the given number of middle rows.
     */
    public final int panelHeight(int rows) {
        return (headerImage.getHeight() + footerImage.getHeight() + rowImage.getHeight() * rows);
    }

    /**
     * Sums the whole units of all five levels and scales 0..500 onto 0..moodBarWidth.
     */
    private final void updateMoodTarget() {
        totalMood = 0;
        for (int i = 0; i < 5; i++) {
            totalMood += moodLevels[i] >> 12;
        }
        moodTarget = totalMood * moodBarWidth / 500;
    }

    /**
     * Adds amount (12-bit fixed point) to one mood level and the moodSideEffects share of it to the
     * others. All levels are then clamped to 0..100 units and their zero timestamps updated. A
     * level gets a timestamp only when it first reaches zero, and any value above zero clears it.
     */
    public final void addMood(int mood, int amount) {
        moodLevels[mood] += amount;
        for (int i = 0; i < 5; i++) {
            if (i != mood) {
                // The other levels are updated and clamped before the changed level itself. The
                // product is taken in long: a catch-up of over 640 minutes overflows an int.
                moodLevels[i] += (int) ((long) moodSideEffects[mood][i] * amount >> 12);
                // A level at or below zero is clamped to 0, and its zero time is kept if one was
                // already set.
                if (moodLevels[i] <= 0) {
                    moodLevels[i] = 0;
                    if (moodZeroSince[i] == -1L) {
                        moodZeroSince[i] = System.currentTimeMillis();
                    }
                } else {
                    moodZeroSince[i] = -1L;
                }

                // 0x64000 is 100 units.
                if (moodLevels[i] > 0x64000) {
                    moodLevels[i] = 0x64000;
                }
            }
        }

        if (moodLevels[mood] <= 0) {
            moodLevels[mood] = 0;
            if (moodZeroSince[mood] == -1L) {
                moodZeroSince[mood] = System.currentTimeMillis();
            }
        } else {
            moodZeroSince[mood] = -1L;
        }

        if (moodLevels[mood] > 0x64000) {
            moodLevels[mood] = 0x64000;
        }

        // The bar target and the messages follow every change, so callers need to do nothing more.
        updateMoodTarget();
        rebuildMoodMessages();
    }

    /**
     * Below 40 units (163840) a level adds its low names and above 70 units (286720) its high
     * names; between them, or with an empty list, it adds nothing.
     */
    private final void rebuildMoodMessages() {
        moodMessageList.removeAllElements();
        for (int i = 0; i < 5; i++) {
            if (moodLevels[i] < 163840) {
                addStrings(moodMessageList, moodMessages[i][1]);
                continue;
            }
            if (moodLevels[i] > 286720) {
                addStrings(moodMessageList, moodMessages[i][0]);
            }
        }
    }

    /**
     * Appends each element of s in order; duplicates are kept, which makes them likelier in
     * speak's random pick.
     */
    public final void addStrings(Vector vector, String[] s) {
        for (int i = 0; i < s.length; i++) {
            vector.addElement(s[i]);
        }
    }

    /**
     * Applies a shop item by the phase from tryAction: 0 gives the full effect, 2 (four to six of
     * the same within a minute) halves the positive effects and 3 (seven or more) keeps a fifth of
     * them. Negative effects always apply in full, and coins are paid in all three; phase 1 is a
     * refusal and costs nothing.
     */
    public final void purchase(int item) {
        // The retry prompt buys lastActionId again, also after the first-run refusal.
        lastActionId = item;
        // During the first run every purchase is refused without consulting or recording anything.
        int phase = isFirstRun ? 1 : tryAction(item);
        if (phase == 0 || phase == 2 || phase == 3) {
            int k = 1;
            if (phase == 2) {
                k = 2;
            } else if (phase == 3) {
                k = 5;
            }
            coins -= costs[item];
            for (int l = 0; l < actionEffects[item].length; l += 2) {
                if (phase == 0 || actionEffects[item][l + 1] < 0) {
                    // Example for phase 2 on item 2: 15 units become (15 << 12) / 2 = 30720, or
                    // 7.5 units.
                    addMood(actionEffects[item][l], actionEffects[item][l + 1] << 12);
                } else {
                    addMood(actionEffects[item][l], (actionEffects[item][l + 1] << 12) / k);
                }
            }

            // The shop's menuCursor picks the animation.
            lemming.playAnimation(eatAnimations[menuCursor], false);
            soundManager.playSound(soundPosRes);
        } else if (phase == 1) {
            playRefusal();
        }
    }

    /**
     * A random refusal animation with the negative sound; onMessage reacts to messages carrying
     * these animation names.
     */
    public final void playRefusal() {
        lemming.playRandomAnimation(refuseAnimations, false);
        soundManager.playSound(soundNegRes);
    }

    /**
     * When paused, the current sound stops; in the idle-like subModes the pause menu 12 opens, and
     * an unfinished activity gets the call instead.
     */
    public final void onActiveChanged(boolean paused) {
        if (!softKeysVisible) {
            return;
        }
        if (paused) {
            soundManager.stopCurrent(true);
        }
        switch (sceneState) {
            case 0:
                if (paused && (subMode == 0 || subMode == 2 || subMode == 9 || subMode == 10)) {
                    goToMenu(12);
                }
                break;

            case 5:
                if (!activityDone) {
                    activity.onActiveChanged(paused);
                    return;
                }
                break;

            default:
            	break;
        }
    }

    /**
     * Fields must be read in exactly the order writeState writes them, since any mismatch shifts
     * every field after it. i serves only as a loop variable.
     */
    public final void readState(DataInputStream dis, int i) throws IOException {
        if (!dis.readUTF().equals(appVersion)) {
            throw new IOException("Wrong version");
        }

        playerName = dis.readUTF();
        petName = dis.readUTF();
        birthDate.setTime(dis.readLong());
        lastSaveTime = dis.readLong();
        for (i = 0; i < 5; i++) {
            moodLevels[i] = dis.readInt();
            moodZeroSince[i] = dis.readLong();
        }

        for (i = 0; i < 13; i++) {
            skillScores[i] = dis.readInt();
        }

        coins = dis.readInt();
        // healthPoints and ageStage are stored as shorts.
        healthPoints = dis.readShort();
        birthTimeMillis = dis.readLong();
        ageStage = dis.readShort();
        // The sound setting goes straight to soundManager.
        soundManager.setEnabled(dis.readBoolean());
        firstVisitPending = dis.readBoolean();
        localeCode = dis.readUTF();
        localeIndex = dis.readInt();
        showLanguagePicker = dis.readBoolean();
    }

    /**
     * In the ended mode 7 nothing is written.
     */
    public final void writeState(DataOutputStream dos, int i) throws IOException {
        if (subMode == 7) {
            return;
        }
        dos.writeUTF(appVersion);
        dos.writeUTF(playerName);
        dos.writeUTF(petName);
        dos.writeLong(birthDate.getTime());
        // The save time is read back as lastSaveTime, which loadState uses to apply the minutes
        // spent away.
        dos.writeLong(System.currentTimeMillis());
        for (i = 0; i < 5; i++) {
            dos.writeInt(moodLevels[i]);
            dos.writeLong(moodZeroSince[i]);
        }

        for (i = 0; i < 13; i++) {
            dos.writeInt(skillScores[i]);
        }

        dos.writeInt(coins);
        dos.writeShort(healthPoints);
        dos.writeLong(birthTimeMillis);
        dos.writeShort(ageStage);
        dos.writeBoolean(soundManager.soundEnabled);
        dos.writeBoolean(firstVisitPending);
        dos.writeUTF(localeCode);
        dos.writeInt(localeIndex);
        dos.writeBoolean(showLanguagePicker);
    }

    /**
     * Refuses with a chance of healthPoints / 1000, which is 80 % at the starting 800. Otherwise
     * the count of the same action in the last minute, taken before this one is recorded, gives
     * phase 3 from 7 on and phase 2 from 4 on. Refusals are not recorded.
     */
    public final int tryAction(int action) {
        lastActionId = action;
        int phase = 0;

        if (GameScreen.randomInt(1000) < healthPoints) {
            phase = 1;
        } else {
            int count;
            
            if ((count = countRecent(action, 60000)) >= 7) {
                phase = 3;
            } else if (count >= 4) {
                phase = 2;
            }
            recordAction(action);
        }
        return phase;
    }

    /**
     * Counts matching actions from the newest back. It stops at the first matching one older than
     * maxAge, because all older entries lie further back.
     */
    public final int countRecent(int action, int maxAge) {
        long now = System.currentTimeMillis();
        int count = 0;
        
        // Times grow with the index because recordAction appends, so the newest entry comes last.
        for (int i = recentActionCount - 1; i >= 0; i--) {
            if (recentActions[i] == action) {
                if (now - recentActionTimes[i] > maxAge) {
                    break;
                }
                count++;
            }
        }

        return count;
    }

    /**
     * When the buffer is full, the oldest entry is shifted out first.
     */
    public final void recordAction(int action) {
        if (recentActionCount == 10) {
            System.arraycopy(recentActions, 1, recentActions, 0, 9);
            System.arraycopy(recentActionTimes, 1, recentActionTimes, 0, 9);
            recentActionCount--;
        }
        recentActions[recentActionCount] = action;
        recentActionTimes[recentActionCount] = System.currentTimeMillis();
        recentActionCount++;
    }

    /**
     * Resets the per-scene state, sets up the scene and makes this canvas current again, for
     * example after a form.
     */
    public final void setSceneState(int state) {
        sceneState = state;
        ageSlot = 0;
        subStep = 0;
        scrollOffset = 0;
        // Clears the pause that showing a form sets.
        paused = false;
        outer:
        switch (state) {
            case 0:
                // A new game starts with the opening board, and later with the name question.
                setSubMode(isNewGame ? 6 : 0);
                break;

            case 1:
                // 20 is 0x10 | 4: shop items plus the lemming; every other group is released.
                loadAssetGroup(20);
                listRows = rowsFitting(screenHeight - softKeyImageHeight - listTop - panelHeight(2));
                listY = listTop + panelHeight(2) + 1;
                // The shop opens on the coin slot, showing the balance.
                menuCursor = healthPoints <= 200 ? 10 : 8;
                scrollOffset = -1;
                setSoftKeyLabels(null, Localizer.getString(50));
                break;

            case 2:
                // Group 0 without force changes nothing, because switchAssetGroups returns early,
                // so whatever is loaded stays.
                loadAssetGroup(0);
                // The intro text shows only on the first visit; later visits open on the meters.
                if (!firstVisitPending) {
                    subStep = 1;
                } else {
                    listRows = rowsFitting(screenHeight - softKeyImageHeight - listTop);
                    listY = listTop;
                    menuItems = wrapText(Localizer.getString(99), rowImage.getWidth() - 22);
                    visibleItemCount = Math.min(menuItems.size(), rowCounts[listRows - 1]);
                    firstVisitPending = false;
                }
                setSoftKeyLabels((subStep == 0) ? Localizer.getString(73) : Localizer.getString(61), Localizer.getString(50));
                break;

            // Scene 3 shows string 146 as its intro text, then shares the card setup with scene 8.
            case 3:
                listRows = rowsFitting(screenHeight - softKeyImageHeight - listTop);
                listY = listTop;
                menuItems = wrapText(Localizer.getString(146), rowImage.getWidth() - 22);
                visibleItemCount = Math.min(menuItems.size(), rowCounts[listRows - 1]);
                // fall through

            case 8:
                // Requesting group 1 alone releases the other groups, the lemming included;
                // setSubMode loads it again on the return to scene 0.
                loadAssetGroup(1);
                for (int i = 0; i < 13; i++) {
                    cardOrder[i] = i;
                }
                pickCount = 13;
                pickCursor = 0;
                setSoftKeyLabels((subStep == 0) ? Localizer.getString(73) : Localizer.getString(61), Localizer.getString(50));
                // Runs before the variants replace the first slots.
                findLevelIndex();
                if (state == 8) {
                    // Variant cards for activities 2, 4 and 5 fill the first three slots.
                    switch (selectedSkill) {
                        case 2:
                            cardOrder[0] = 3;
                            cardOrder[1] = 4;
                            cardOrder[2] = 2;
                            break;

                        case 4:
                            cardOrder[0] = 8;
                            cardOrder[1] = 9;
                            cardOrder[2] = 7;
                            break;

                        case 5:
                            cardOrder[0] = 10;
                            cardOrder[1] = 11;
                            cardOrder[2] = 12;
                            break;

                        default:
                            break;
                    }
                    pickCount = 3;
                    setSoftKeyLabels(Localizer.getString(85), Localizer.getString(50));
                }
                break;

            case 4:
                loadAssetGroup(0);
                setSoftKeyLabels(null, Localizer.getString(50));
                showAgeEntry(ageSlot);
                break;

            case 5:
                loadAssetGroup(0);
                break;

            case 6:
                loadAssetGroup(0);
                setSoftKeyLabels(Localizer.getString(73), Localizer.getString(50));
                listRows = rowsFitting(screenHeight - softKeyImageHeight - listTop);
                listY = listTop;
                visibleItemCount = rowCounts[listRows - 1];
                menuItems = wrapText(Localizer.getString(180), rowImage.getWidth() - 22);
                subStep = 0;
                break;

            case 7:
                menuCursor = 0;
                listRows = rowsFitting(screenHeight - softKeyImageHeight - listTop);
                listY = listTop;
                visibleItemCount = rowCounts[listRows - 1];
                switch (menuId) {
                    case 4:
                        // On a first start the language menu has no back label.
                        if (showLanguagePicker) {
                            setSoftKeyLabels(Localizer.getString(85), null);
                            break outer;
                        }
                        break;

                    case 6:
                    case 7:
                    case 8:
                        setSoftKeyLabels(null, Localizer.getString(50));
                        break outer;

                    case 12:
                        setSoftKeyLabels(Localizer.getString(85), null);
                        break outer;

                    case 13:
                        setSoftKeyLabels(null, null);
                        break outer;
                        
                    default:
                    	break;
                }

                // Any other menu gets both labels.
                setSoftKeyLabels(Localizer.getString(85), Localizer.getString(50));
                break;

            default:
            	break;
        }
        // Shows this canvas again if a form replaced it.
        if (midlet.display.getCurrent() != this) {
            midlet.display.setCurrent(this);
        }
    }

    /**
     * Every mode starts from the lemming standing still at the bottom centre with only the first
     * soft label; the cases then set their own labels and timers.
     */
    private final void setSubMode(int mode) {
        subMode = mode;
        if (mode != 7) {
            // Mode 7 may have released the lemming's group (see case 7), so that group is not
            // reloaded for it.
            loadAssetGroup(4);
        }
        
        setSoftKeyLabels(Localizer.getString(46), null);
        lemming.playAnimation("still", false);
        // 168 is the ground line, and the lemming stands on it, centred.
        lemming.setPosition(screenWidth - lemming.width >> 1, 168 - lemming.height);
        scrollOffset = 0;
        switch (mode) {
            case 0:
                rebuildMoodMessages();
                // The next message comes in 6 to 10 s and the next bubble in 45 to 90 s, or at
                // once for a new game.
                speechDelay = 6000 + GameScreen.randomInt(4000);
                idleCountdown = isNewGame ? 0 : 45000 + GameScreen.randomInt(45000);
                setSoftKeyLabels(Localizer.getString(46), Localizer.getString(78));
                return;

            case 1:
                loadAssetGroup(6);
                // The board starts at 26 + barHeight, and group 6 adds the confirm image to the
                // lemming.
                boardY = 26 + barHeight;
                isRising = true;
                setSoftKeyLabels(Localizer.getString(83), null);
                return;

            case 2:
                // The speech bubble shows bubbleLines (2) lines at a time.
                visibleItemCount = bubbleLines;
                String value = "";
                int attempts = 10;
                // Draws up to ten prompt kinds until one yields text: 0 player name, 1 pet name
                // only below 200 health, 2 pet name on its birthday, 3 days played, raised to 4
                // from the second day (strings 109 + kind). If none works, the player name is
                // used.
                do {
                    promptKind = GameScreen.randomInt(4);
                    switch (promptKind) {
                        case 0: // player name
                            value = playerName;
                            break;

                        case 1: // pet name
                            if (healthPoints < 200) value = petName;
                            break;

                        case 2: // pet birthday
                            if(birthDate.getTime() != 0) {
                                Calendar petCal = Calendar.getInstance();
                                petCal.setTime(new Date(System.currentTimeMillis()));
                                int todayMonth = petCal.get(Calendar.MONTH);
                                int todayDate = petCal.get(Calendar.DATE);
                                petCal.setTime(birthDate);
                                int bdayMonth = petCal.get(Calendar.MONTH);
                                int bdayDate = petCal.get(Calendar.DATE);
                                if(todayMonth == bdayMonth && todayDate == bdayDate) {
                                    value = petName;
                                }
                            }
                            break;

                        case 3: // days since the game started
                            // Whole days since birthTimeMillis.
                            long playTime = (System.currentTimeMillis() - birthTimeMillis) / 24L / 60L / 60L / 1000L;
                            if (playTime > 0) {
                                value = "" + playTime;
                                if (playTime > 1) {
                                	promptKind++;
                                }
                            }
                            break;

                        default:
                            break;
                    }
                } while (((value == null) || value.equals("")) && (--attempts > 0));
                if(attempts <= 0) {
                    promptKind = 0;
                    value = playerName;
                }
                menuItems = wrapText(Localizer.getStringWithArg(109 + promptKind, value), panelWidth - 20);
                timerTicks = 5000;
                return;

            case 3:
                visibleItemCount = bubbleLines;
                // With a name, asks at random for a missing pet name (1) or birthday (2); an
                // answered kind sets -1 and draws again. Once both kinds were drawn in one call,
                // allOptionsUsed is set and the loop ends, and -1 then falls back to a statement.
                // Without a name it always asks for one (0).
                if (playerName.length() != 0) {
                    boolean[] tried = new boolean[2];
                    do {
                        promptKind = 1 + GameScreen.randomInt(2);
                        tried[promptKind - 1] = true;
                        switch (promptKind) {
                            case 1: // pet name
                                if (!petName.equals("")) promptKind = -1;
                                break;
                            case 2: // pet birthday
                                if (birthDate.getTime() != 0) {
                                	promptKind = -1;
                                }
                                break;
                            default:
                                break;
                        }

                        int count = 0;
                        for (int i = 0; i < tried.length; i++) {
                            if (tried[i]) {
                            	count++;
                            }                       
                        }
                        if (count == 2) {
                            allOptionsUsed = true;
                            break;
                        }
                    } while (promptKind == -1);
                } else {
                    promptKind = 0;
                }
                if (promptKind != -1) {
                    menuItems = wrapText(Localizer.getString(106 + promptKind), panelWidth - 20);
                    timerTicks = 10000;
                    // The second label appears only for games that are not new, so a new player
                    // cannot dismiss the name question.
                    setSoftKeyLabels(Localizer.getString(48), isNewGame ? null : Localizer.getString(60));
                    return;
                }
                setSubMode(2);
                return;

            case 4:
                // A text page sized to its lines; showList also sets timerTicks to 250 for the
                // delayed label.
                menuItems = wrapText(statusText, rowImage.getWidth() - 22);
                showList(menuItems.size(), 250);
                // Must follow showList, which sets listRows.
                visibleItemCount = Math.min(menuItems.size(), rowCounts[listRows - 1]);
                setSoftKeyLabels(null, null);
                return;

            case 5:
                // A two-line yes/no panel, centred again between listTop and the ground.
                showList(2, 250);
                listY = (168 - listTop - panelHeight(listRows)) / 2 + listTop;
                setSoftKeyLabels(Localizer.getString(85), Localizer.getString(50));
                return;

            case 6:
                loadAssetGroup(6);
                // The opening board sits at ground height and sinks after 3 s.
                timerTicks = 3000;
                boardY = 168;
                setSoftKeyLabels(null, null);
                return;

            case 7:
                if (isDying) {
                    // The note uses the border images of group 8, whose loading releases the
                    // lemming; the text is wrapped to the border width.
                    loadAssetGroup(8);
                    menuItems = wrapText(Localizer.getString(174), borderHorizontal.getWidth());
                } else {
                    loadAssetGroup(0);
                }
                setSoftKeyLabels(Localizer.getString(46), null);
                return;

            case 9:
                // Walks off from where the lemming stands.
                walkX = lemming.x << 12;
                lemming.playAnimation("walk", true);
                setSoftKeyLabels(null, null);
                return;

            case 10:
                // Starts one lemming width left of the screen.
                walkX = -(lemming.width << 12);
                lemming.setPosition(walkX >> 12, lemming.y);
                lemming.playAnimation("walk", true);
                setSoftKeyLabels(null, null);
                break;

            default:
            	break;
        }
    }

    public final void showList(int numMenuItems, int ticks) {
        int i;
        for (i = rowCounts.length - 2; i >= 0 && numMenuItems <= rowCounts[i]; i--);
        listRows = Math.min(i + 2, visibleRows);
        listY = (168 - panelHeight(listRows)) / 2;
        timerTicks = ticks;
    }

    /**
     * Back (select false) maps each menu to its parent. Confirm compares the chosen line with
     * localized strings, so menu 0's varying items need no fixed positions; menus 1 and 11 are
     * read by index instead.
     */
    public final void handleSoftKey(boolean select) {
        if (!select) {
            switch (menuId) {
                case 0:
                case 9:
                case 10: {
                    int previousMode = subMode;
                    setSceneState(0);
                    // Leaving keeps the ended mode if it was active.
                    if (previousMode == 7) {
                        setSubMode(7);
                    }
                    break;
                }

                case 1:
                case 2:
                case 3:
                case 6:
                case 11:
                    goToMenu(0);
                    break;

                case 4:
                case 7:
                    goToMenu(3);
                    break;

                case 5:
                    goToMenu(1);
                    break;

                case 8:
                    goToMenu(5);
                    break;

                default:
                    break;
            }
            return;
        }
        // menuCursor must be a valid index into menuItems.
        int i = menuCursor;
        String s = (String) menuItems.elementAt(i);
        switch (menuId) {
            case 0:
                if (s.equals(Localizer.getString(88))) {
                    setSceneState(1);
                    return;
                }
                if (s.equals(Localizer.getString(79))) {
                    goToMenu(1);
                    return;
                }
                if (s.equals(Localizer.getString(80))) {
                    clearMenu();
                    statusText = Localizer.getString(170);
                    setSceneState(0);
                    setSubMode(4);
                    return;
                }
                if (s.equals(Localizer.getString(96))) {
                    goToMenu(2);
                    return;
                }
                if (s.equals(Localizer.getString(76))) {
                    goToMenu(3);
                    return;
                }
                if (s.equals(Localizer.getString(64))) {
                    dialogId = 6;
                    dialogTitleId = 64;
                    dialogTextId = 45;
                    goToMenu(13);
                    return;
                }
                if (s.equals(Localizer.getString(61))) {
                    dialogId = 6;
                    dialogTitleId = 61;
                    dialogTextId = 24;
                    goToMenu(13);
                    return;
                }
                if (s.equals(Localizer.getString(47))) {
                    // About page: string 0 filled with the vendor, name and version from the
                    // application properties.
                    showMenu(6, new String[]{Localizer.getString(47), Localizer.getStringWithArgs(0, new String[]{midlet.getAppProperty("MIDlet-Vendor"), midlet.getAppProperty("MIDlet-Name"), midlet.getAppProperty("MIDlet-Version")})});
                    return;
                }
                if (s.equals(Localizer.getString(84))) {
                    setSceneState(6);
                    return;
                }
                if (s.equals(Localizer.getString(72))) {
                    // New game: reset, mark it new and first run, save, and open the scene with
                    // the opening board.
                    resetNewGame();
                    isNewGame = true;
                    isFirstRun = true;
                    saveRecord("LAL", 0);
                    setSceneState(0);
                    return;
                }
                if (s.equals(Localizer.getString(82))) {
                    goToMenu(11);
                    return;
                }
                break;

            case 1:
                selectedSkill = i;
                goToMenu(5);
                return;

            case 2:
                if (s.equals(Localizer.getString(89))) {
                    setSceneState(2);
                    return;
                }
                if (s.equals(Localizer.getString(91))) {
                    setSceneState(3);
                    return;
                }
                if (s.equals(Localizer.getString(90))) {
                    setSceneState(4);
                    return;
                }
                break;

            case 3:
                if (s.equals(Localizer.getString(93))) {
                    soundManager.setEnabled(false);
                    saveRecord("LAL", 0);
                    // Swaps the toggle text in place, so the menu stays open and shows the new
                    // state.
                    menuItems.removeElementAt(0);
                    menuItems.insertElementAt(Localizer.getString(92), 0);
                    return;
                }
                if (s.equals(Localizer.getString(92))) {
                    soundManager.setEnabled(true);
                    saveRecord("LAL", 0);
                    menuItems.removeElementAt(0);
                    menuItems.insertElementAt(Localizer.getString(93), 0);
                    return;
                }
                if (s.equals(Localizer.getString(63))) {
                    goToMenu(4);
                    return;
                }
                if (s.equals(Localizer.getString(53))) {
                    showMenu(7, new String[]{Localizer.getString(53), Localizer.getString(1)});
                    return;
                }
                break;

            case 4:
                // Each language string maps to one locale code; at most one can match.
                if (s.equals(Localizer.getString(56))) {
                    localeCode = "en";
                }
                if (s.equals(Localizer.getString(57))) {
                    localeCode = "fr";
                }
                if (s.equals(Localizer.getString(58))) {
                    localeCode = "de";
                }
                if (s.equals(Localizer.getString(62))) {
                    localeCode = "it";
                }
                if (s.equals(Localizer.getString(94))) {
                    localeCode = "es";
                }
                Localizer.setLanguage(localeCode);
                // A first-start pick goes straight to the pet, a later one back to the main menu;
                // the choice is saved either way.
                if (showLanguagePicker) {
                	showLanguagePicker = false;
                    setSceneState(0);
                } else {
                    goToMenu(0);
                }
                saveRecord("LAL", 0);
                return;

            case 5:
                if (s.equals(Localizer.getString(81))) {
                    tryStartActivity();
                    return;
                }
                if (s.equals(Localizer.getString(61))) {
                    showMenu(8, new String[]{Localizer.getString(61), Localizer.getString(18 + selectedSkill)});
                    return;
                }
                break;

            case 11:
                // Item 0 saves and exits; item 1 returns to the menu.
                if (i == 0) {
                    saveRecord("LAL", 0);
                    midlet.exitApp();
                    return;
                }
                goToMenu(0);
                return;

            case 12:
                setSceneState(0);
                // Resuming from the pause menu plays an annoyed animation.
                lemming.playAnimation("annoyed", false);
                return;

            default:
            	break;
        }
    }

    /**
     * Handles the form commands: OK stores the answer for promptKind, saves and returns to the
     * pet, while BACK returns without storing.
     */
    public final void commandAction(Command cmd, Displayable d) {
        // BACK is only added for games that are not new.
        if (cmd.getCommandType() == Command.BACK) {

            switch (menuId) {
                case 9:
                case 10: {
                    int previousMode = subMode;
                    setSceneState(0);
                    if (previousMode == 7) {
                        setSubMode(7);
                    }
                    break;
                }

                default:
                	break;
            }
            return;
        }

        switch (menuId) {
            case 9:
            case 10:
                switch (promptKind) {
                    case 0: // player name
                        TextField field = (TextField) ((Form) d).get(1);
                        // An empty name after trimming reopens the same form, so a new game cannot
                        // go on without one.
                        playerName = field.getString();
                        playerName = playerName.trim();
                        if (playerName.length() == 0) {
                            showMenu(9, new String[]{Localizer.getString(106 + promptKind)});
                            return;
                        }
                        isNewGame = false;
                        break;

                    case 1: // pet name
                        field = (TextField) ((Form) d).get(1);
                        petName = field.getString();
                        break;

                    case 2: // pet birthday
                        DateField dateField = (DateField) ((Form) d).get(1);
                        // A date field left empty gives null, which is stored as time 0, meaning
                        // no birthday.
                        birthDate = dateField.getDate();
                        if(birthDate == null) {
                            birthDate = new Date(0);
                        }
                        break;

                    default:
                        break;
                }
                saveRecord("LAL", 0);
                setSceneState(0);
                break;
            
            default:
            	break;
        }
    }

    /**
     * Starting an activity counts as action 10 for refusals and repeat damping; activities 2, 4
     * and 5 first offer three variants in scene 8.
     */
    public final void tryStartActivity() {
        if (tryAction(10) == 1) {
            setSceneState(0);
            playRefusal();
            return;
        }
        switch (selectedSkill) {
            case 2:
            case 4:
            case 5:
                setSceneState(8);
                return;

            default:
                startActivity();
                return;
        }
    }

    public final void goToMenu(int id) {
        showMenu(id, null);
    }

    /**
     * Builds the menu with this id. Forms 9 and 10 replace the canvas and pause the game until
     * commandAction; every other menu is shown as scene 7.
     */
    public final void showMenu(int id, String[] args) {
        Form form = null;
        
        menuId = id;
        // Drops the old lines first.
        clearMenu();
        menuItems = new Vector();
        switch (id) {
            case 0:
                statusText = Localizer.getString(46);
                if (subMode != 7) {
                    // Menu 0 for a live pet: at 200 health or less, entry 79 replaces 80 and 84
                    // (scene 6) is added. The ended mode offers only a new game (72).
                    menuItems.addElement(Localizer.getString(88));
                    menuItems.addElement(Localizer.getString((healthPoints <= 200) ? 79 : 80));
                    menuItems.addElement(Localizer.getString(96));
                    menuItems.addElement(Localizer.getString(76));
                    menuItems.addElement(Localizer.getString(64));
                    if (healthPoints <= 200) {
                        menuItems.addElement(Localizer.getString(84));
                    }
                } else {
                    menuItems.addElement(Localizer.getString(72));
                }
                menuItems.addElement(Localizer.getString(61));
                menuItems.addElement(Localizer.getString(47));
                menuItems.addElement(Localizer.getString(82));
                break;

            case 1:
                statusText = Localizer.getString(79);
                // Six activities, strings 66 to 71; the chosen index becomes selectedSkill.
                for (int i = 0; i < 6; i++) {
                    menuItems.addElement(Localizer.getString(66 + i));
                }
                break;

            case 2:
                statusText = Localizer.getString(96);
                menuItems.addElement(Localizer.getString(89));
                menuItems.addElement(Localizer.getString(91));
                menuItems.addElement(Localizer.getString(90));
                break;

            case 3:
                statusText = Localizer.getString(76);
                // The first item names the action that the toggle will take.
                if (soundManager.soundEnabled) {
                    menuItems.addElement(Localizer.getString(93));
                } else {
                    menuItems.addElement(Localizer.getString(92));
                }
                menuItems.addElement(Localizer.getString(63));
                menuItems.addElement(Localizer.getString(53));
                break;

            case 4:
                statusText = Localizer.getString(63);
                menuItems.addElement(Localizer.getString(56));
                menuItems.addElement(Localizer.getString(57));
                menuItems.addElement(Localizer.getString(62));
                menuItems.addElement(Localizer.getString(58));
                menuItems.addElement(Localizer.getString(94));
                break;

            case 5:
                statusText = Localizer.getString(66 + selectedSkill);
                menuItems.addElement(Localizer.getString(81));
                menuItems.addElement(Localizer.getString(61));
                break;

            case 6:
            case 7:
            case 8:
                // args[0] is the title and args[1] the text, wrapped to the panel.
                statusText = args[0];
                menuItems = wrapText(args[1], rowImage.getWidth() - 22);
                break;

            case 9:
            case 10:
                form = new Form(Localizer.getString(5));
                form.append(args[0]);
                String tip = Localizer.getString(4);
                if (id == 9) {
                    // The name field takes up to 8 characters.
                    form.append(new TextField(tip, "", 8, TextField.ANY));
                } else if (id == 10) {
                    form.append(new DateField(tip, DateField.DATE));
                }
                form.addCommand(new Command(Localizer.getString(75), Command.OK, 0));
                if (!isNewGame) {
                    form.addCommand(new Command(Localizer.getString(50), Command.BACK, 0));
                }
                break;

            case 11:
                statusText = Localizer.getString(49);
                menuItems.addElement(Localizer.getString(98));
                menuItems.addElement(Localizer.getString(74));
                break;

            case 12:
                statusText = Localizer.getString(189);
                menuItems.addElement(Localizer.getString(52));
                break;

            case 13:
                statusText = Localizer.getString(190);
                break;

            default:
            	break;
        }

        if (form != null) {
            form.setCommandListener(this);
            midlet.display.setCurrent(form);
            // paused stays true until setSceneState clears it.
            paused = true;
            return;
        }

        setSceneState(7);
    }

    /**
     * Walks down from level 6 to the first threshold not above the score of skill pickCursor; a
     * score of 450 stops at index 2 (200).
     */
    public final void findLevelIndex() {
        levelIndex = 6;
        while (levelThresholds[levelIndex] > skillScores[pickCursor]) {
            levelIndex--;
        }
    }

    /**
     * Draws a 9-px-high meter of width full with level px filled: the fill with highlight lines on
     * its top and left and shade lines at its bottom and right end, then the empty part with its
     * own lines, then a frame. Below 2 px only the edge lines of the fill are drawn.
     */
    public final void drawMeter(Graphics g, int x, int y, int full, int level) {
        Painter.setGraphics(g);

        int x0 = level + x + 1;
        if (level > 0) {
            if (level > 1) {
                Painter.setColor(0xed16);
                Painter.fillRect(x + 2, y + 2, level - 2, 9 - 4);
                Painter.setColor(0x9dffa6);
                Painter.drawLine(x + 1, y + 1, x + level, y + 1);
                Painter.drawLine(x + 1, y + 1, x + 1, y + 9 - 2);
            }
            Painter.setColor(0xa610);
            Painter.drawLine(x + 1, y + 9 - 2, x + level, y + 9 - 2);
            Painter.drawLine(x + level, y + 1, x + level, y + 9 - 2);
            Painter.setColor(0);
            Painter.drawLine(x0, y + 1, x + level + 1, y + 9 - 2);
        } else {
            x0--;
        }
        if (level < full - 2) {
            Painter.setColor(0x769f);
            Painter.fillRect(x0 + 2, y + 2, full - x0 + x - 3, 9 - 4);
            Painter.setColor(0x9ed4);
            Painter.drawLine(x + full - 1, y + 1, x + full - 1, y + 9 - 2);
            Painter.drawLine(x0 + 1, y + 9 - 2, x + full - 1, y + 9 - 2);
            Painter.setColor(0x506c);
            Painter.drawLine(x0 + 1, y + 1, x0 + 1, y + 9 - 2);
            Painter.drawLine(x0 + 1, y + 1, x + full - 1, y + 1);
        }
        Painter.setColor(0);
        Painter.drawRect(x, y, full, 8);
    }

    /**
     * Stacks header, rows and footer, centred horizontally; a y of -1 centres the panel
     * vertically. Returns the y just below the footer, which callers use to place what follows.
     */
    public final int drawPanel(Graphics g, int y, int rows) {
        Painter.setGraphics(g);
        if (y == -1) {
            y = screenHeight - panelHeight(rows) >> 1;
        }
        Painter.drawImage(headerImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += headerImage.getHeight();
        for (int i = 0; i < rows; i++) {
            Painter.drawImage(rowImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += rowImage.getHeight();
        }
        Painter.drawImage(footerImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        return y + footerImage.getHeight();
    }

    /**
     * Null text draws only the bar, as drawBoard uses it.
     */
    public final void drawTitle(Graphics g, int y, String text) {
        Painter.setGraphics(g);
        y = drawPanel(g, y, 1);
        if (text == null) {
            return;
        }
        // Back to the panel top, so the text is centred in the bar.
        y -= barHeight;
        Painter.setColor(0xffffff);
        Painter.drawString(text, screenWidth / 2, y + fontOffsetY + (barHeight - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Zero points show string 16 instead of an amount.
     */
    public final void drawResultLine(Graphics g, int y, int points) {
        Painter.setGraphics(g);
        if (points == 0) {
            drawTitle(g, y, Localizer.getString(16));
            return;
        }
        String s = Localizer.getStringWithInt(17, points);
        // The shift binds looser than minus and plus, so iconY is half the gap, and textY halves
        // fontOffsetY plus the gap.
        int iconY = barHeight - coinIcon.getHeight() >> 1;
        int textY = fontOffsetY + (barHeight - fontHeight) >> 1;
        int textWidth = font.stringWidth(s) + 2;
        int textX = screenWidth - textWidth - coinIcon.getWidth() >> 1;
        if (y == -1) {
            y = screenHeight - barHeight >> 1;
        }
        drawPanel(g, y, 1);
        Painter.setColor(0xffffff);
        Painter.drawString(s, textX, y + textY, Graphics.TOP | Graphics.LEFT);
        Painter.drawImage(coinIcon, textX + textWidth + 2, y + iconY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Three-row panel with string 11 on the first line and the title with a coin icon two line
     * heights lower.
     */
    public final void drawTitledPanel(Graphics g, int y, String title) {
        Painter.setGraphics(g);
        int iconY = barHeight - coinIcon.getHeight() >> 1;
        int headerY = fontOffsetY + (barHeight - fontHeight) >> 1;
        int textWidth = font.stringWidth(title) + 2;
        int textX = screenWidth - textWidth - coinIcon.getWidth() >> 1;

        if (y == -1) {
            y = screenHeight - panelHeight(3) >> 1;
        }
        drawPanel(g, y, 3);
        Painter.setColor(0xffffff);
        Painter.drawString(Localizer.getString(11), screenWidth >> 1, y + headerY, Graphics.TOP | Graphics.HCENTER);
        int lineY = y + (fontHeight + fontOffsetY << 1);
        Painter.drawString(title, textX, lineY + headerY, Graphics.TOP | Graphics.LEFT);
        Painter.drawImage(coinIcon, textX + textWidth + 2, lineY + iconY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * With border set, as in the shop, the up arrow also shows at scrollOffset 0 because the price
     * line at -1 sits above; both arrows are pulled 7 px inward.
     */
    public final void drawList(Graphics g, boolean border) {
        Painter.setGraphics(g);
        int bottom = drawPanel(g, listY, listRows);
        Painter.setColor(0xffffff);
        drawTextLines(g, listY + rowYs[listRows - 1]);
        int inset = border ? 7 : 0;
        drawArrowsV(g, ((scrollOffset > 0 || border && scrollOffset > -1) ? (listY + 2 + inset) : -1), (scrollOffset < menuItems.size() - visibleItemCount) ? (bottom - inset) : -1, screenWidth / 2);
    }

    /**
     * A white rounded box, then the tail as the same arc the constructor measured, outlined by two
     * lines from the arc centre to the measured crossing points; text starts panelGap below the
     * top.
     */
    public final void drawBubble(Graphics g) {
        Painter.setGraphics(g);
        Painter.setColor(0xffffff);
        Painter.fillRoundRect(panelX, panelY, panelWidth, bubbleHeight, 8, 8);
        Painter.setColor(0);
        Painter.drawRoundRect(panelX, panelY, panelWidth - 1, bubbleHeight - 1, 8, 8);
        Painter.setColor(0xffffff);
        Painter.fillArc(screenWidth / 2 - 5, panelY + bubbleHeight / 2, 60, 60, 80, -32);
        Painter.setColor(0);
        Painter.drawLine(screenWidth / 2 - 6 + 30, panelY + bubbleHeight / 2 + 30, screenWidth / 2 - 6 + 30 + arcStartX, panelY + bubbleHeight);
        Painter.drawLine(screenWidth / 2 - 5 + 30, panelY + bubbleHeight / 2 + 30, screenWidth / 2 - 5 + 30 + arcEndX, panelY + bubbleHeight);
        drawTextLines(g, panelY + panelGap + fontOffsetY);
        drawArrowsV(g, (scrollOffset > 0) ? (panelY + 5) : -1, (scrollOffset < menuItems.size() - visibleItemCount) ? (panelY + bubbleHeight) : -1, screenWidth / 2);
    }

    public final void drawBanner(Graphics g, String text) {
        drawTitle(g, 1, text);
    }

    /**
     * Draws visibleItemCount lines from scrollOffset on, centred. Negative indexes leave their row
     * empty but still advance y, which is how the shop's -1 keeps the first row free for the price
     * line.
     */
    public final void drawTextLines(Graphics g, int y) {
        Painter.setGraphics(g);
        if (menuItems == null) {
            return;
        }
        int x = screenWidth >> 1;
        int end = Math.min(menuItems.size(), scrollOffset + visibleItemCount);
        for (int line = scrollOffset; line < end; line++) {
            if (line >= 0) {
                Painter.drawString((String) menuItems.elementAt(line), x, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += fontHeight;
        }
    }

    public final int bobOffset() {
        return bobOffsets[bobFrame];
    }

    /**
     * Frames 2 and 3 of the 12x11 cursor sprite, bobbing outward by bobOffsets. An x of -1 hides
     * that arrow.
     */
    public final void drawArrowsH(Graphics g, int minX, int maxX, int y) {
        y -= 5;
        if (minX != -1) {
            cursorSprite.draw(g, 2, minX - bobOffsets[bobFrame], y);
        }
        if (maxX != -1) {
            cursorSprite.draw(g, 3, maxX - 12 + bobOffsets[bobFrame], y);
        }
    }

    /**
     * Frames 0 and 1 centred on x, the top one ending 11 px above minY and the bottom one starting
     * at maxY, both bobbing outward; -1 hides one of them.
     */
    public final void drawArrowsV(Graphics g, int minY, int maxY, int x) {
        x -= 6;
        if (minY != -1) {
            cursorSprite.draw(g, 0, x, minY - 11 - bobOffsets[bobFrame]);
        }
        if (maxY != -1) {
            cursorSprite.draw(g, 1, x, maxY + bobOffsets[bobFrame]);
        }
    }

    /**
     * The bottom sits at y (boardY), so the whole group moves as boardY changes. It has one
     * 52-px vertical board every 18 px across the panel width, a bare bar at the top and bottom,
     * and confirmImage half a lemming height above the bottom. Without showConfirm the image is
     * covered with a dark fill.
     */
    public final void drawBoard(Graphics g, int y, boolean showConfirm) {
        Painter.setGraphics(g);
        // k boards fit the row width, and l starts at the right edge of the rightmost one, moving
        // left by 18; a 150-px row gives 8 boards.
        int k = rowImage.getWidth() / 18;
        int l = (screenWidth + (18 * (k - 1) + 21)) / 2;
        // yy is 2 px below the top of the bottom bar; the boards hang 52 px above it.
        int yy = (y - barHeight) + 2;

        for (int i1 = 0; i1 < k; i1++) {
            Painter.setColor(0xa05c12);
            Painter.fillRect(l + 1 - 21, yy - 52 + 1, 19, 52);
            Painter.setColor(0x663300);
            Painter.drawLine(l + 1 - 21, yy - 52 + 1, l + 1 - 21, yy);
            Painter.drawLine(l - 1, yy - 52 + 1, l - 1, yy);
            l -= 18;
        }

        drawTitle(g, y - barHeight, null);
        drawTitle(g, yy - 52 - barHeight + 1, null);
        l = yy - lemming.height / 2;
        Painter.drawImage(confirmImage, screenWidth / 2, l, Graphics.TOP | Graphics.HCENTER);
        if (!showConfirm) {
            Painter.setColor(0x332727);
            Painter.fillRect((screenWidth - confirmImage.getWidth()) / 2 + 2, l + 1, confirmImage.getWidth() - 3, confirmImage.getHeight() - 4);
        }
    }

    /**
     * One unit down for levels 0 to 2 and one up for 3 and 4, each with its moodSideEffects, in
     * this order.
     */
    public final void applyMoodDrift() {
        addMood(0, -4096);
        addMood(1, -4096);
        addMood(2, -4096);
        addMood(3, 4096);
        addMood(4, 4096);
    }

    /**
     * Doubles points into the scores of the activity just played: activities 0 and 1 their own
     * skill, 3 both skills 5 and 6, and 2, 4 and 5 the played card's skill times 3, 2 or 1 by
     * variant. Example: 10 points on the first variant add 60. Positive points also become coins,
     * and the game is saved.
     */
    public final void addSkillScore(int points) {
        switch (selectedSkill) {
            case 0:
                skillScores[0] += points * 2;
                break;

            case 1:
                skillScores[1] += points * 2;
                break;

            case 2:
            case 4:
                skillScores[playedSkill] += points * 2 * skillMultipliers[playedVariant];
                break;

            case 3:
                skillScores[5] += points * 2;
                skillScores[6] += points * 2;
                break;

            case 5:
                skillScores[playedSkill] += points * 2 * skillMultipliers[playedVariant];
                break;
                
            default:
            	break;
        }
        if (points > 0) {
            coins += points;
        }
        saveRecord("LAL", 0);
    }

    /**
     * Creates the activity for selectedSkill (scene kinds 1, 4, 2, 0, 3 and 5 for 0 to 5) and
     * switches to scene 5. The tile map is dropped first; activity 0 keeps only the lemming's
     * group, while the others release every group by forcing group 0. Load errors are ignored.
     */
    public final void startActivity() {
        activityDone = false;
        releaseTileSet();
        switch (selectedSkill) {
            case 0:
                loadAssetGroup(4);
                activity = new Scene(1, this);
                break;

            case 1:
                switchAssetGroups(0, true);
                activity = new Scene(4, this);
                break;

            case 2:
                switchAssetGroups(0, true);
                activity = new Scene(2, this, pickCursor);
                break;

            case 3:
                switchAssetGroups(0, true);
                activity = new Scene(0, this);
                break;

            case 4:
                switchAssetGroups(0, true);
                activity = new Scene(3, this, pickCursor);
                break;

            case 5:
                switchAssetGroups(0, true);
                activity = new Scene(5, this, pickCursor);
                break;
                
            default:
                break;
        }

        try {
            System.gc();
            activity.loadAssets();
        } catch (IOException ex) {
        }

        setSceneState(5);
    }

    /**
     * Only a flag; the next scene 5 update ends the activity.
     */
    public final void markActivityDone() {
        activityDone = true;
    }

    /**
     * Releases the activity and the clouds, rebuilds the background and clouds, then returns to
     * scene 0, whose setSubMode loads the lemming group again.
     */
    private final void endActivity() {
        if (activity != null) {
            activity.releaseAssets();
            activity = null;
            cloudX = null;
            cloudY = null;
            cloudSpeed = null;
            cloudImageIndex = null;
            System.gc();
        }
        try {
            loadBackground();
            // Activity 0 kept group 4, so setSubMode will not reload it; the sounds are reloaded
            // here instead.
            if (selectedSkill == 0) {
                loadSounds();
            }
        } catch (IOException ex) {
        }
        setSceneState(0);
    }

    /**
     * Updates the lemming; while it idles in subMode 0 it acts out a message every 6 to 10 s, and
     * on the other frames of scene 0 it checks the next age stage. Example: 5 days after the
     * start, stage 0 shows string 184 with 5, string 181 with the first code word, and 187.
     */
    public final void tickHero(int ms, boolean saySomething, boolean sayTime) {
        lemming.update(ms);
        if (lemming.isIdle && subMode == 0) {
        	speechDelay -= ms;
            if (speechDelay <= 0) {
                speak(saySomething, sayTime);
                speechDelay = 6000 + GameScreen.randomInt(4000);
            } else if (sceneState == 0) {
                long gameAge = System.currentTimeMillis() - birthTimeMillis;
                // ageStage < 3 keeps the index into ageThresholdDays in range.
                if (ageStage < 3 && gameAge >= ageThresholdDays[ageStage] * 24L * 60L * 60L * 1000L) {
                    statusText = Localizer.getStringWithInt(184 + ageStage, (int) ageThresholdDays[ageStage]) + " " + Localizer.getStringWithArg(181 + ageStage, codeWords[ageStage]);
                    if (ageStage != 2) {
                        statusText += " " +
                                Localizer.getString(187);
                    }
                    setSubMode(4);
                    ageStage++;
                    // The new stage is saved at once.
                    saveRecord("LAL", 0);
                }
            }
        }
    }

    /**
     * With sayTime, one call in ten sends the lemming walking off. Otherwise a random mood message
     * plays with its sound, where "full" and "angry" have none; with saySomething false or no
     * messages, an idle animation plays.
     */
    public final void speak(boolean saySomething, boolean sayTime) {
        if (sayTime && GameScreen.randomInt(100) < 10) {
            setSubMode(9);
            return;
        }

        if (saySomething && !moodMessageList.isEmpty()) {
            String message = (String) moodMessageList.elementAt(GameScreen.randomInt(moodMessageList.size()));
            if (message.equals("cry")) {
                soundManager.playSound(soundCry);
            } else if (message.equals("sick2")) {
                soundManager.playSound(soundSick);
            } else if (message.equals("smile")) {
                soundManager.playSound(soundYippee);
            } else if (message.equals("thirsty")) {
                soundManager.playSound(soundThirsty);
            } else if (message.equals("yawn")) {
                soundManager.playSound(soundYawn);
            } else if (message.equals("hungry")) {
                soundManager.playSound(soundHungry);
            }
            lemming.playAnimation(message, false);
        } else {
            lemming.playRandomAnimation(idleAnimations, false);
        }
    }
    
    /**
     * Tiles are 16x16 from /t.png and the map comes from /main.map. Screens taller than 140 px get
     * four clouds from y 11, spaced screenHeight / 12 apart, others two from y 2, spaced 8.
     */
    public final void loadBackground() throws IOException {
        loadTileSet("/t.png", 16, 16, screenWidth, screenHeight);
        readMapFile("/main.map");
        int firstCloudY, numClouds, cloudInterval;
        if(screenHeight > 140) {
            firstCloudY = 11;
            numClouds = 4;
            cloudInterval = screenHeight / 3 / 4;            
        }
        else {
            firstCloudY = 2;
            numClouds = 2;
            cloudInterval = 8;
        }
        initClouds(numClouds, screenWidth, firstCloudY, cloudInterval, 0);
    }

    /**
     * Sky fill, then the tiles, then the clouds on top.
     */
    public final void drawBackground(Graphics g) {
        Painter.setGraphics(g);
        Painter.setClip(0, 0, screenWidth, screenHeight);
        Painter.setColor(0x3399fe);
        Painter.fillRect(0, 0, screenWidth, screenHeight);
        drawTiles(g);
        drawClouds(g, 0, 0);
    }

    /**
     * Splits text into lines no wider than maxWidth. Lines break after a space or punctuation
     * (including ';' and ':') and at every newline. A line keeps its break character, except a
     * newline, which is dropped. A word wider than maxWidth stays whole on its own line.
     */
    public final Vector wrapText(String text, int maxWidth) {
        Vector vector = new Vector();
        int wordEnd = -1;
        // Repeats while the rest is too wide or holds a newline, each pass cutting one line; empty
        // text gives an empty Vector.
        while (font.stringWidth(text) > maxWidth || text.indexOf('\n') != -1) {
            int textLength = text.length();
            int nextWordEnd = wordEnd;
            int pos = wordEnd + 1;
            while (pos < textLength) {
                char c = text.charAt(pos);
                boolean breakHere = c == ' ' || c == '.' || c == ',' || c == '!' || c == '?' || c == '\u002C' || c == '\u003B' || c == '\u003A' || c == '-' || c == '/';
                // A line ends at a newline, at a break character once the text before it is too
                // wide, or at the last character when the whole rest is too wide.
                if ((c == '\n' || breakHere && (font.stringWidth(text.substring(0, pos)) > maxWidth) || (pos == textLength - 1) && (font.stringWidth(text.substring(0, pos + 1)) > maxWidth))) {
                    // Cuts after the last break before the overflow. If there is none, or at a
                    // newline, it cuts right after this character. Only a newline is dropped.
                    wordEnd = (nextWordEnd == -1 || c == '\n') ? (pos + 1) : (nextWordEnd + 1);
                    vector.addElement(text.substring(0, wordEnd - (c == '\n' ? 1 : 0)));
                    text = text.substring(wordEnd);
                    textLength = text.length();
                    // The scan starts again at the beginning of the shortened text.
                    wordEnd = -1;
                    break;
                }
                if (breakHere) {
                    // Remembers the last break before the overflow.
                    nextWordEnd = pos;
                }       
                pos++;
            }
        }
        
        if (text.length() > 0) {
            vector.addElement(text);
        }

        return vector;
    }
    
    /**
     * New game: every level at 0x27000 (39 units, below 40, so each low message is active), no
     * zero times, scores 0, 50 coins and 800 health, with the age counted from now and the intro
     * text pending.
     */
    private final void resetNewGame() {
        lastSaveTime = 0L;
        playerName = "";
        petName = "";
        birthDate.setTime(0);
        for (int i = 0; i < 5; i++) {
            moodLevels[i] = 0x27000;
            moodZeroSince[i] = -1;
        }
        for (int i = 0; i < 13; i++) {
            skillScores[i] = 0;
        }
        coins = 50;
        healthPoints = 800;
        birthTimeMillis = System.currentTimeMillis();
        ageStage = 0;
        updateMoodTarget();
        isDying = false;
        firstVisitPending = true;
    }

    /**
     * Places clouds at random x, rows cloudsSeparation apart from startY, each with a random
     * image, at a speed of -25..24 shifted left by 12 unless overrideSpeed is given, which is used
     * as it is.
     */
    public final void initClouds(int numClouds, int screenWidth, int startY, int cloudsSeparation, int overrideSpeed) {
        cloudX = new int[numClouds];
        cloudY = new int[numClouds];
        cloudSpeed = new int[numClouds];
        cloudImageIndex = new byte[numClouds];
        sceneWidth = screenWidth;
        for (int i = 0; i < numClouds; i++) {
            cloudX[i] = GameScreen.randomInt(screenWidth) << 12;
            cloudY[i] = startY << 12;
            cloudImageIndex[i] = (byte)GameScreen.randomInt(2);
            if (overrideSpeed == 0) {
                cloudSpeed[i] = (GameScreen.randomInt(50) - 25) << 12;
            } else {
                cloudSpeed[i] = overrideSpeed;
            }
            
            startY += cloudsSeparation;
        }
    }
    
    /**
     * speed * ms >> 12 moves a cloud by v * ms / 4096 px, about v / 4 px per second; past either
     * edge it reappears at the other.
     */
    public final void moveClouds(int ms) {
        for (int i = cloudX.length - 1; i >= 0; i--) {
            cloudX[i] += (cloudSpeed[i] * ms) >> 12;
            if (cloudX[i] > (sceneWidth << 12)) {
                cloudX[i] = - cloudImages[cloudImageIndex[i]].getWidth() << 12;
            }
            
            if (cloudX[i] < - cloudImages[cloudImageIndex[i]].getWidth() << 12) {
                cloudX[i] = sceneWidth << 12;
            }
        }
    }

    /**
     * x and y are subtracted from every cloud position.
     */
    public final void drawClouds(Graphics g, int x, int y) {
        Painter.setGraphics(g);
        Painter.setClip(0, 0, screenWidth, screenHeight);
        for (int i = cloudX.length - 1; i >= 0; i--) {
            Painter.drawImage(cloudImages[cloudImageIndex[i]], (cloudX[i] >> 12) - x, (cloudY[i] >> 12) - y, 0);
        }
    }
    
    /**
     * After "eat" the lemming plays "full"; if coins can no longer buy the cheapest item (3) and
     * health is above 200, 15 coins are granted with string 177. A refusal animation name opens
     * the first-run explanation (169) or the retry choice.
     */
    public final void onMessage(String message) {
        if(message.equals("eat")) {
            lemming.playAnimation("full", false);
        }
        if(message.equals("eat") && coins < costs[0] && healthPoints > 200) {
            coins += 15;
            statusText = Localizer.getString(177);
            setSubMode(4);
        }
        for (int i = 0; i < refuseAnimations.length; i++) {
            if (refuseAnimations[i].equals(message)) {
                if (isFirstRun) {
                    statusText = Localizer.getString(169);
                    setSubMode(4);
                } else {
                    setSubMode(5);
                }
                break;
            }
        }
    }

    public final void loadAssetGroup(int assetFlag) {
        switchAssetGroups(assetFlag, false);
    }

    /**
     * Group bits are 1 skill cards, 2 confirm image, 4 lemming and sounds, 8 border images and
     * 0x10 shop items. If nothing requested is missing and forceAppend is false, nothing changes,
     * not even unloading. Otherwise the groups not requested are released first and then the
     * missing ones are loaded. Example: with 6 loaded, a request for 8 releases 6 and loads 8.
     * With 6 loaded, a request for 4 does nothing and loadedGroups stays 6.
     */
    public final void switchAssetGroups(int assetFlag, boolean forceAppend) {
        // k is the set of requested groups not loaded yet.
        int k = assetFlag - (loadedGroups & assetFlag);
        if (k == 0 && !forceAppend) {
            return;
        }
        int l;
        // l is the set of loaded groups not requested.
        if ((l = loadedGroups - (loadedGroups & assetFlag)) != 0) {
            unloadAssets(l);
        }
        loadAssets(k);
        // Afterward exactly the requested set counts as loaded.
        loadedGroups = assetFlag;
    }

    /**
     * Loads each flagged group in bit order; an IOException skips the remaining groups of this
     * call.
     */
    public final void loadAssets(int assetFlag) {
        try {
            Image masterImg;
            if ((assetFlag & 1) > 0) {
                masterImg = Image.createImage("/skills.png");
                // Thirteen equal cells, one per skill.
                cardSprites = new AnimatedSprite(masterImg, masterImg.getWidth() / 13,	masterImg.getHeight());
            } 
            if ((assetFlag & 2) > 0) {
                confirmImage = Image.createImage("/ce.png");
            }
            if ((assetFlag & 4) > 0) {
                lemming = new Hero(this, "lemming", 5);
                loadSounds();
            } 
            if ((assetFlag & 8) > 0) {
                borderHorizontal = Image.createImage("/nn_h.png");
                borderVertical = Image.createImage("/nn_v.png");
                int[] rgb = new int[1];
                // Samples the centre pixel of the vertical border.
                this.borderVertical.getRGB(rgb, 0, 1, this.borderVertical.getWidth() / 2, this.borderVertical.getHeight() / 2, 1, 1);
                this.noteColor = rgb[0];
            }
            if ((assetFlag & 0x10) > 0) {
                masterImg = Image.createImage("/items.png");
                // Ten equal cells, one per shop item.
                itemWidth = masterImg.getWidth() / 10;
                itemHeight = masterImg.getHeight();
                itemSprites = new AnimatedSprite(masterImg, itemWidth, itemHeight);
            }
        } catch (IOException ex) {
        }
        System.gc();
    }

    public final void unloadAssets(int assetFlag) {
        if ((assetFlag & 1) > 0) {
            cardSprites = null;
        }
        if ((assetFlag & 2) > 0) {
            confirmImage = null;
        }
        if ((assetFlag & 4) > 0) {
            // Sounds stop before the lemming goes; loadAssets loads the sounds again with the
            // lemming.
            soundManager.stopAll();
            lemming = null;
        }
        if ((assetFlag & 8) > 0) {
            borderHorizontal = null;
            borderVertical = null;
        }
        if ((assetFlag & 0x10) > 0) {
            itemSprites = null;
        }
        System.gc();
    }

    /**
     * Applies the steps of several minutes at once: moodStepsPlaying for one minute of play, or
     * moodStepsAway for the minutes spent away.
     */
    public final void applyMoodSteps(int minutes, boolean playing) {
        int[] deltas = playing ? moodStepsPlaying : moodStepsAway;
        for (int j = 0; j < 5; j++) {
            // Each level changes by its step times minutes, and addMood clamps the result and
            // spreads the side effects.
            addMood(j, deltas[j] * minutes);
        }
    }

    /**
     * Returns the first unmet condition as text, or null when all hold: every level above 75
     * units, at least two skills above 900, and the age check below.
     */
    public final String getDenialReason() {
        for (int i = 0; i < 5; i++) {
            if ((moodLevels[i] >> 12) <= 75) {
                return Localizer.getStringWithInt(128, 75);
            }
        }
        int strongSkills = 0;
        for (int j = 0; j < 13; j++) {
            if (skillScores[j] > 900) {
                strongSkills++;
            }
        }
        if (strongSkills < 2) {
            return Localizer.getStringWithInt(129, 2);
        }
        // the pet must be at least 30 days old
        if (System.currentTimeMillis() - birthTimeMillis < 30L * 24L * 60L * 60000L) {
            return Localizer.getStringWithInt(127, 30);
        }
        return null;
    }

    /**
     * Returns the index of the highest score, skipping skip1 and skip2. Ties keep the lower index,
     * and if all scores are 0 the result is 0.
     */
    public final int findTopSkill(int skip1, int skip2) {
        int best = 0;
        int bestScore = 0;
        for (int i = 0; i < 13; i++) {
            if (skillScores[i] > bestScore && i != skip1 && i != skip2) {
                bestScore = skillScores[i];
                best = i;
            }
        }
        return best;
    }

    /**
     * Deletes the record store "LAL0"; a missing store and any other store error are both ignored.
     */
    public final void deleteSaveRecord() {
        try {
            RecordStore.deleteRecordStore("LAL0");
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Packs the result into bytes: the days beyond 30, the top two skill indexes as nibbles, the
     * category with the third skill, then the name's UTF-8 bytes shifted 4 bits so that their
     * first nibble shares a byte with length - 1. encodeBits turns the bytes into text.
     */
    public final String encodePassword() {
        int first = findTopSkill(-1, -1);
        int second = findTopSkill(first, -1);
        int third = findTopSkill(first, second);
        int extraDays = (int) ((System.currentTimeMillis() - birthTimeMillis) / 24L / 60L / 60000L) - 30;
        int category = categoryIndex[first];
        try {
            short[] nameBits = null;
            try {
                byte[] nameBytes = playerName.getBytes("UTF-8");
                nameBits = new short[nameBytes.length];
                for (int idx = 0; idx < nameBytes.length; idx++) {
                    // Turns each signed byte into its unsigned value; -61 becomes 67 + 128 = 195.
                    nameBits[idx] = (short) Math.abs(nameBytes[idx] & 127);
                    if (nameBytes[idx] < 0) {
                        nameBits[idx] += 128;
                    }
                }
            } catch (UnsupportedEncodingException ex) {
            }
            // Three header bytes, the length byte and the n + 1 shifted name bytes, the first
            // merged into the length byte, give n + 4.
            short[] packed = new short[nameBits.length + 4];
            int pos = 0;
            packed[pos++] = (short) extraDays;
            packed[pos++] = (short) (second | first << 4);
            packed[pos++] = (short) (category | third << 4);
            short[] shifted = shiftBits(nameBits, 4);
            packed[pos++] = (short) (nameBits.length - 1 << 4 | shifted[0]);
            for (int i = 1; i <= nameBits.length; i++) {
                packed[pos++] = shifted[i];
            }
            return encodeBits(packed);
        } catch (NullPointerException ex) {
        }
        // Reached when the name could not be encoded: nameBits stays null and the resulting
        // exception is caught above.
        return null;
    }

    /**
     * Moves a bit stream, one byte per short, right by shift bits into a longer array; shift 4
     * turns {0xAB} into {0x0A, 0xB0}.
     */
    public final short[] shiftBits(short[] data, int shift) {
        int shiftBytes = shift / 8;
        int shiftBits = shift % 8;
        short[] result = new short[data.length + shiftBytes + (shiftBits > 0 ? 1 : 0)];
        int maskedBits = 128;
        // bit is where the first input bit lands in result[0].
        int bit = 1 << 7 - shiftBits;
        for (int i = 0, k = 0; i < data.length;) {
            if ((data[i + shiftBytes] & maskedBits) > 0) {
                result[k] += bit;
            }

            if ((maskedBits >>= 1) == 0) {
                maskedBits = 128;
                i++;
            }
            
            if ((bit >>= 1) == 0) {
                bit = 128;
                k++;
            }
        }
        return result;
    }

    /**
     * Reads the bytes as one bit stream and emits one alphabet symbol per 6 bits, zero-padding the
     * last. It first builds, for each start offset j within a byte, the masks of the 6 bits in
     * this and the next byte and the shifts that line them up.
     */
    public final String encodeBits(short[] data) {
        short[][] masks = new short[8][2];
        int[][] shifts = new int[8][2];

        for (int j = 0; j < 8; j++) {
            int bit = 1 << (7 - j);
            int k = 0;
            for (int l = 0; l < 6; l++) {
                masks[j][k] += bit;
                if ((bit >>= 1) == 0) {
                    k++;
                    bit = 128;
                }
            }
            for (; bit > 0; bit >>= 1) {
                shifts[j][k]++;
            }
            
            // Example for offset 6: masks 0x03 and 0xF0 with shifts -4 and 4, so the value is (b0
            // & 3) << 4 plus (b1 & 0xF0) >> 4.
            shifts[j][1 - k] = -(8 - shifts[j][k]);
        }

        String result = "";
        for (int i = 0, j = 0; i < data.length;) {
            int value;
            if (shifts[j][0] >= 0) {
                value = (data[i] & masks[j][0]) >> shifts[j][0];
            } else {
                value = (data[i] & masks[j][0]) << -shifts[j][0];
            }

            // Moves to the next byte once the group has used bit 0 of this one.
            if ((masks[j][0] & 1) > 0) {
                i++;
            }

            if (masks[j][1] > 0 && i < data.length) {
                value += (data[i] & masks[j][1]) >> shifts[j][1];
            }

            // The next group starts 6 bits later; offsets run 0, 6, 4, 2, so four symbols cover
            // three bytes.
            j = (j + 6) % 8;
            result += encodingAlphabet[value];
        }
        return result;
    }
    
    /**
     * For an idle lemming in idle mode, one poke in three opens a bubble at once with no reward;
     * otherwise it smiles or speaks, then addSkillScore(95) also adds 95 coins and saves, and
     * level 4 gains a unit. While walking off a poke brings the lemming back; while walking in it
     * does nothing.
     */
    public final void poke() {
        switch (subMode) {
            case 0:
                if (lemming.isIdle) {
                    switch (GameScreen.randomInt(3)) {
                        case 0:
                            idleCountdown = 0;
                            return;
                        case 1:
                            lemming.playAnimation("smile", false);
                            soundManager.playSound(soundYippee);
                            break;
                        case 2:
                            if (moodMessageList.isEmpty()) {
                                lemming.playAnimation("smile", false);
                                soundManager.playSound(soundYippee);
                            } else {
                                speak(true, false);
                            }
                            break;
                        default:
                        	break;
                    }
                    addSkillScore(95);
                    addMood(4, 0x1000);
                }
                break;
                
            case 9:
                setSubMode(10);
                return;
                
            case 10:
                return;

            default:
            	break;
        }
    }
        
    /**
     * Integer percent. Crossing 200 downward shows string 172 and saves; 250 at 70 % becomes 175.
     */
    public final void scaleHealth(int percent) {
        boolean wasAbove = healthPoints > 200;
        healthPoints = (healthPoints * percent) / 100;
        if (wasAbove && healthPoints <= 200) {
            clearMenu();
            statusText = Localizer.getString(172);
            setSubMode(4);
            saveRecord("LAL", 0);
        }
    }
    
    /**
     * Stops all sounds, loads the eight sounds afresh into their handles, then prefetches them.
     */
    public final void loadSounds() {
        soundManager.stopAll();
        soundNegRes = soundManager.loadSound("negres", 0);
        soundPosRes = soundManager.loadSound("posres", 0);
        soundYawn = soundManager.loadSound("yawn", 0);
        soundSick = soundManager.loadSound("sick", 0);
        soundCry = soundManager.loadSound("cry", 0);
        soundYippee = soundManager.loadSound("yippee", 0);
        soundHungry = soundManager.loadSound("hungry", 0);
        soundThirsty = soundManager.loadSound("thirsty", 0);
        soundManager.prefetchAll();
    }
    
    /**
     * Drops the lines. drawTextLines checks for null, but the draw methods that read
     * menuItems.size() need a new list before the next frame.
     */
    public final void clearMenu() {
        menuItems = null;
        System.gc();
    }

    /**
     * Returns ceil(h / rowHeight) - 1 for the height h left after header and footer, so a panel
     * with that many rows is strictly shorter than height. Example: 25 px left with 10-px rows
     * gives 2, exactly 20 gives 1, and 0 or less gives -1.
     */
    public final int rowsFitting(int height) {
        height -= footerImage.getHeight() + headerImage.getHeight();
        int i = -1;
        while (height > 0) {
            height -= rowImage.getHeight();
            i++;
        }
        return i;
    }

    /**
     * Wait at the target: up to 1.5 s, plus up to 10 s at the perch (mode 0), 3 s in mode 1 or 8 s
     * off-screen (mode 3). Mode 2 waits 1 ms, so it picks a new target on the next update.
     */
    public final void resetBeeTimer() {
        beeTimer = GameScreen.randomInt(1500);
        switch (targetMode) {
            case 0: beeTimer += GameScreen.randomInt(10000);
                break;
            case 1: beeTimer += GameScreen.randomInt(3000);
                break;
            case 3: beeTimer += GameScreen.randomInt(8000);
                break;
            default:
                beeTimer = 1;
                break;
        }
        beeVelY = 0;
    }

    /**
     * The perch near the bottom right never comes twice in a row. Modes 1 and 2 pick a random
     * point above the ground, and mode 3 a point about 20 to 40 px past a side near the top.
     */
    public final void pickBeeTarget() {
        int last = targetMode;
        targetMode = GameScreen.randomInt(4);
        while (last == targetMode && last == 0) {
            targetMode = GameScreen.randomInt(4);
        }
        switch (targetMode) {
            case 0:
                targetX = screenWidth - 16;
                targetY = 136;
                break;
            case 1:
            case 2:
                targetX = GameScreen.randomInt(screenWidth);
                targetY = GameScreen.randomInt(168);
                break;
            case 3:
                targetX = GameScreen.randomInt(20)
                + ((GameScreen.randomInt(2) == 0) ? -40 : (screenWidth + 20));
                targetY = GameScreen.randomInt(40);
                break;
            default:
            	break;
        }

        targetX <<= 12;
        targetY <<= 12;
    }

    /**
     * While waiting, a bee away from the perch bobs, its vertical velocity gathering the pixel
     * offset to the target each update. In flight, speed approaches ±250 fixed units per ms (about
     * 61 px/s) by a third of the gap each update.
     */
    public final void updateBee(int ms) {
        if (beeTimer > 0) {
            beeTimer -= ms;
            if (beeTimer <= 0) {
                pickBeeTarget();
                return;
            }
            if (targetMode != 0) {
                int dy = targetY - beeY;
                beeVelY += dy >> 12;
                beeY += beeVelY * ms;
            }
            return;
        }

        int dx = targetX - beeX;
        int dy = targetY - beeY;

        // The bee counts as arrived within 8 px, summed over both axes, and its wait starts.
        if ((Math.abs(dx) + Math.abs(dy)) >> 12 < 8) {
            resetBeeTimer();
            dx = targetX - beeX;
            dy = targetY - beeY;
        }

        // accelerate horizontally towards the target
        if (dx < 0) {
            if (beeVelX > -250) {
                beeVelX += (-250 - beeVelX) / 3;
            }
        } else if (beeVelX < 250) {
            beeVelX += (250 - beeVelX) / 3;
        }
        
        // accelerate vertically towards the target
        if (dy < 0) {
            if (beeVelY > -250) {
               beeVelY += (-250 - beeVelY) / 3;
            }
        } else if (beeVelY < 250) {
            beeVelY += (250 - beeVelY) / 3;
        }
        
        // brake when the next steps would overshoot the target
        if ((dx > 0) ^ (targetX - (beeX + beeVelX * 130) > 0)) {
            // Velocity is reduced by half the remaining distance in px. A zero result is nudged to
            // 1 toward the target so the bee keeps moving.
            beeVelX -= dx / 2 >> 12;
            if (beeVelX == 0) {
                beeVelX = (dx > 0) ? 1 : -1;
            }
        }

        // Braking, as on the x axis, compares the sign of the distance now with its sign after 130
        // ms at the current speed.
        if ((dy > 0) ^ (targetY - (beeY + beeVelY * 130) > 0)) {
            beeVelY -= dy / 2 >> 12;
            if (beeVelY == 0) {
                beeVelY = (dy > 0) ? 1 : -1;
            }
        }

        beeX += beeVelX * ms;
        beeY += beeVelY * ms;
    }

    public final void drawBee(Graphics g) {
        Painter.setGraphics(g);
        Painter.drawImage(beeImage, beeX >> 12, beeY >> 12, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Map size and view reset until readMapFile and centerView set them.
     */
    public final void loadTileSet(String tileSetName, int tileWidth, int tileHeight, int viewWidth, int viewHeight) throws IOException {
        tileSet = new AnimatedSprite(Image.createImage(tileSetName), tileWidth, tileHeight);
        this.tileWidth = (short)tileWidth;
        this.tileHeight = (short)tileHeight;
        this.viewWidth = (short)viewWidth;
        this.viewHeight = (short)viewHeight;
        viewY = 0;
        viewX = 0;
        mapHeight = 0;
        mapWidth = 0;
    }

    public final void releaseTileSet() {
        tileSet = null;
        tileData = null;
    }

    /**
     * Format: one skipped byte, width and height as shorts, two skipped bytes, then width * height
     * tile bytes row by row. Any exception is swallowed, and tileData is returned as far as it was
     * read.
     */
    public final byte[] readMapFile(String mapName) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(mapName));
            dis.readByte();
            mapWidth = dis.readShort();
            mapHeight = dis.readShort();
            dis.readByte();
            dis.readByte();
            int mapIndex = 0;
            tileData = new byte[mapWidth * mapHeight];
            for (int i = 0; i < mapHeight; i++) {
                for(int j = 0; j < mapWidth; j++) {
                    byte ch = dis.readByte();
                    tileData[mapIndex] = ch;
                    mapIndex++;
                }
            }
        } catch (Exception e) {
        } finally {
            if(dis != null) {
                try {
                    dis.close();
                } catch (IOException ex) {
                }
            }
        }
        return tileData;
    }

    /**
     * Centres the view on a map point, clamped to the map edges. Example: 20 tiles of 16 px, a
     * 176-px view and point 300 give 212, capped at 320 - 176 = 144.
     */
    public final void centerView(int mapX, int mapY) {
        viewX = mapX - (viewWidth >> 1);
        if (viewX < 0) viewX = 0;
        if (viewX > (mapWidth * tileWidth) - viewWidth) viewX =
                (mapWidth * tileWidth) - viewWidth;
        viewY = mapY - (viewHeight >> 1);
        if (viewY < 0) viewY = 0;
        if (viewY > (mapHeight * tileHeight) - viewHeight) viewY =
                (mapHeight * tileHeight) - viewHeight;
    }

    /**
     * Draws the visible tiles plus one beyond, clipped to the view. A tile byte n > 0 draws frame
     * n - 1; 0 and bytes above 127, which are negative in Java, stay empty.
     */
    public final void drawTiles(Graphics g) {
        Painter.setGraphics(g);

        int startX = viewX / tileWidth;
        int startY = viewY / tileHeight;
        int endX = startX + ((viewWidth + (tileWidth - 1)) / tileWidth) + 1;
        int endY = startY + ((viewHeight + (tileHeight - 1)) / tileHeight) + 1;
        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;
        if (endX > mapWidth) endX = mapWidth;
        if (endY > mapHeight) endY = mapHeight;

        Painter.setClip(0, 0, viewWidth, viewHeight);
        int dy = (startY * tileHeight) - viewY;
        int rowStart = startY * mapWidth;
        int tile;
        for (int r = startY; r < endY; r++) {
            int dx = (startX * tileWidth) - viewX;
            for (int c = startX; c < endX; c++) {
                if ((tile = tileData[rowStart + c]) > 0) {
                    tileSet.draw(g, tile - 1, dx, dy);
                }
                dx += tileWidth;
            }
            dy += tileHeight;
            rowStart += mapWidth;
        }
    }

    /**
     * Reached stages show string 181 + age with its code word, others "???"; the page height
     * leaves room for the title bar.
     */
    public final void showAgeEntry(int age) {
        String s;
        if (age < ageStage) {
            s = Localizer.getStringWithArg(181 + age, codeWords[age]);
        } else {
            s = "???";
        }
        scrollOffset = 0;
        menuItems = wrapText(s, rowImage.getWidth() - 22);
        visibleItemCount = Math.min(menuItems.size(), rowCounts[rowsFitting(screenHeight - softKeyImageHeight - listTop - barHeight) - 1]);
    }
}
