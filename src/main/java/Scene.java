/*
 * Runs six small timed games in one class, chosen by sceneId 0 to 5, with a variant of 0 to 2 that
 * picks sprites and tuning values. The game object supplies the tiles, map, clouds, view, sounds
 * and soft-key labels. A constructor sets sceneId, and attachGame copies that scene's row from
 * each per-scene table. loadAssets then loads images and calls enterScene, which resets one
 * attempt and starts the intro; update(delta) advances a frame and paint draws it, and
 * releaseAssets drops everything. A shared byte state drives every scene: 0 is a 3000 ms intro, 1
 * is play, 4 shows the result set by showResult, 5 is the pause menu and 6 asks to exit, while
 * scenes 1 and 4 also use states 2 and 3. Within play, subState holds the player's mode,
 * setSubState starts the matching animation or action, and most positions and speeds are 10-bit
 * fixed point, so >> 10 gives pixels.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves a single scene for its whole life: sceneId is fixed by the constructor, and
 * each method branches on it, touching only that scene's fields and images.
 */
public final class Scene {
    private LemmingScreen game;
    private int screenWidth, screenHeight;
    /**
     * Shared phase: 0 intro, 1 play, 2 the short wait after the scene 1 countdown, 3 the scene 4
     * height summary, 4 result shown, 5 pause menu, 6 exit requested. The shared switch in update
     * handles 0, 1, 4, 5 and 6 for all scenes before the scene's own branch runs.
     */
    private byte state;
    /**
     * Milliseconds left in the intro. enterScene sets it to 3000, and update ends the intro once
     * it drops below 0 or key bit 1 is pressed.
     */
    private int stateTimer;
    private byte prevState;
    /**
     * Copies of the phase and of both soft-key labels, taken when the menu opens, so that choosing
     * the first item restores the exact screen that was interrupted.
     */
    private String savedLeftLabel, savedRightLabel;
    private String[] menuItems;
    private int menuIndex;
    /**
     * Bit masks copied from the game at the start of every update: keysPressed holds new presses,
     * keysHeld the keys still down. Bit 1 confirms and bit 2 opens the menu or exits. Bits 8 and 4
     * act as left and right, 0x10 and 0x20 as up and down, and 0x40 to 0x8000 as the digits 0 to
     * 9.
     */
    private int keysPressed, keysHeld;

    private int sceneId;
    private String timeText;
    /**
     * timeLeft counts down in ms. timeDisplayed is the timeLeft value the text was last built
     * from, and timeText is rebuilt once the two differ by more than 1000.
     */
    private int timeLeft;
    private int timeDisplayed;
    private AnimatedSprite mainSprite;
    /**
     * Fixed point with 1024 units per pixel. In scene 0 posX is the player's horizontal centre and
     * posY its feet row. In scenes 2, 3 and 5 they are the sprite's top-left corner, and scene 4
     * uses posY alone as the sprite top.
     */
    private int posX, posY;
    /**
     * Fixed-point velocities. Each update path decides whether they are added once per update or
     * multiplied by delta, and the paths differ by scene and substate.
     */
    private int velX, velY;
    /**
     * Mode of the player inside state 1, with a different meaning per scene. setSubState is the
     * entry point that also starts the matching animation or action.
     */
    private int subState;
    /**
     * Points of the last result, stored by showResult and passed to drawResultLine; 0 means
     * failure.
     */
    private byte result;
    /**
     * Index into the three-entry per-variant tables, so it must be 0, 1 or 2. Only the
     * three-argument constructor sets it; otherwise it stays 0.
     */
    private int variant;

    private Hero hero;
    private int failSoundId;
    private int okSoundId;
    /**
     * Scene 1: ms until the countdown ends, starting at 5000 plus randomInt(10000). It is reused
     * as a 2000 ms wait in state 2, which also drives the arrow blink in paint.
     */
    private int countdown;
    /**
     * Scene 1: 0 while no code is asked for, 1 while a code is shown and must be typed.
     */
    private byte promptMode;
    private String answerDigits;
    /**
     * answerDigits holds the code as text, and digitIndex is the next position to type. Typed
     * digits are overwritten with '.', so the title drawn in paint shows the progress.
     */
    private int digitIndex;

    private static final String[] dropSpritePaths = new String[] {"/flfb.png", "/flfp.png", "/flfh.png"};
    private static final int[] walkFrames = new int[] {0, 1, 2, 3, 4, 5};
    private static final int[] climbFrames = new int[] {0,1,2, 3, 2, 1};
    /**
     * Points for reaching the bottom in scene 2, indexed by variant.
     */
    private static final int[] dropRewards = new int[] {3, 6, 10};
    /**
     * Map bytes for scenes 2 and 3 as returned by readMapFile; buildMap writes its extra tiles
     * into this array.
     */
    private byte[] mapTiles;
    /**
     * Scene 2, one entry per map row: colStartRow is the first open column and colLength the open
     * width after it, or -1 where the scan found none. checkCollisionBelow tests the sprite
     * against these spans.
     */
    private int[] colStartRow;
    private int[] colLength;
    /**
     * Scene 2 variant 2: steering change of velX per ms. The last direction key sets it to -4 or
     * 4, and it stays until the other key is pressed.
     */
    private int steerDir;
    private int spriteWidth;
    private int spriteHeight;
    /**
     * Bottom line for the player. In scenes 0, 3 and 5 it is in pixels, but in scene 4 it is a
     * fixed-point posY value and is compared with posY directly.
     */
    private int groundY;

    /**
     * Scene 5 ball tables per variant: sprite size, gravity added to ballVelY per ms, and the
     * launch speed reached at full power.
     */
    private static final int[] ballWidths = new int[] {17, 24, 13};
    private static final int[] ballHeights = new int[] {17, 24, 13};
    private static final int[] ballGravities = new int[] {100, 100, 100};
    private static final int[] launchStrengths = new int[] {250, 250, 250};

    /**
     * Ball centre in fixed-point map coordinates and its velocity. camX and camY are the
     * fixed-point point the view is centred on.
     */
    private int ballX, ballY;
    private int ballVelX, ballVelY;
    private int camX, camY;
    /**
     * True from launch until setSubState(0). paint draws the ball and its off-map markers only
     * while this is set.
     */
    private boolean ballVisible;
    /**
     * sineTable has 256 steps per turn and values scaled by 1024, as the >> 10 after each product
     * shows; a cosine is read 64 steps ahead. acosTable has one byte per input from -1024 to 1024.
     */
    private short[] sineTable = new short[256];
    private byte[] acosTable = new byte[2049];
    /**
     * These tables are indexed by sceneId and copied into the fields below by attachGame. The null
     * rows belong to scenes 1 and 4, which never read cellWidths.
     */
    private static final int[] cloudCounts = new int[] {0, 0, 20, 50, 20, 5};
    private static final int[] cloudSpacings = new int[] {0, 0, 0, 2, 0, 32};
    private static final int[][] cellWidthTable = new int[][] {{24}, null, {31, 42, 36}, {30, 28, 30}, null, {32, 32, 29}};
    private static final int[][] cellHeightTable = new int[][] {{18}, null, {64, 56, 29}, {30, 31, 29}, null, {24, 31, 31}};
    private static final int[] animSpeeds = new int[] {20, 0, 0, 8, 0, 0};
    private static final int[] cloudStartYs = new int[] {0, 0, 128, 0, 64, 32};
    private static final int[] cloudMargins = new int[] {0, 0, 96, 0, 96, 0};
    private int cloudCount;
    private int cloudSpacing;
    private int animSpeed;
    private int cloudStartY;
    private int cloudMargin;

    private AnimatedSprite windSprite;
    private Image windIcon;
    private Image offscreenBuffer;
    private Image aimImage;
    private int[] cellWidths, cellHeights;
    private static final int[] shotRewards = new int[] {3, 6, 10};
    private Image targetImage;
    private Graphics graphics;
    /**
     * Scene 3: ms left before a duck ends on its own, set to 2000 when it starts.
     */
    private int duckTimer;
    private int gravity;
    /**
     * runAcceleration is a third of runSpeed, e.g. 102 / 3 = 34, so velX reaches its cap after
     * three ms of play.
     */
    private int runSpeed;
    private int runAcceleration;
    /**
     * Scene 5 shot power in fixed point, moved by powerStep per ms between 0 and 140*1024-1.
     * powerStep flips sign at each end.
     */
    private int power;
    private int powerStep;

    /**
     * Scene 4 height thresholds in pixels, highest first, paired with scorePoints. The first
     * threshold the best height exceeds gives the score: 1900 passes only 1800 and scores 6.
     */
    private static final int[] scoreThresholds = new int[] {2000, 1800, 1500};
    private static final byte[] scorePoints = new byte[] {10, 6, 3};
    /**
     * Greatest groundY - posY seen so far in scene 4, in fixed point.
     */
    private int maxHeight;
    private Image chargeIcon;
    /**
     * Scene 4 jetpack bursts left; enterScene sets 3 and tryJetpack spends one per burst.
     */
    private byte charges;

    /**
     * Scene 0, one entry per screen row: the open span runs from leftWallRow to rightWallRow. A
     * row that is still solid has left = screenWidth and right = 0, so any x on screen lies
     * outside it.
     */
    private int[] rightWallRow;
    private int[] leftWallRow;

    /**
     * Scene 5 aim in 10-bit fixed point of a 256-step turn, kept between 0 and 2 << 16 (128
     * steps).
     */
    private int aimAngle;
    private static final String[] runSpritePaths = new String[] {"/hlr.png", "/hls.png", "/hlski.png"};
    private static final int[] runRewards = new int[] {3, 6, 10};
    private static final int RUN_ANIM_SPEED = 8;

    private Image bannerImage;
    private Image bannerCornerImage;
    private Image bannerArrowImage;
    /**
     * Scene 0 target centres in screen pixels, placed at random below the surface by enterScene.
     */
    private int[] targetX = new int[3];
    private int[] targetY = new int[3];

    private static final int[] walkLeftFrames = new int[] {8, 9, 10, 11, 12, 13, 14, 15};
    private static final int[] walkRightFrames = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int[] digLeftFrames = new int[] {8, 9, 10, 11, 12, 13, 14, 15};
    private static final int[] digRightFrames = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int[] drillFrames = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final int[] bounceFrames = new int[] {0, 0, 1, 1};
    private static final int[] idleFrames = new int[] {0, 1, 2, 3, 2, 1, 0};
    /**
     * Points for reaching target 0, 1 or 2 in scene 0.
     */
    private static final int[] targetRewards = new int[] {1, 5, 15};
    /**
     * Scene 0: 0 while the hint sprite is showing, otherwise the ms until it reappears.
     */
    private int hintTimer;
    private AnimatedSprite hintSprite;
    private AnimatedSprite walkSprite;
    private AnimatedSprite digDownSprite;
    private AnimatedSprite digSideSprite;
    private AnimatedSprite effectSprite;
    private Image timerImage;
    /**
     * Scene 0: true until the first dig down opens the surface rows.
     */
    private boolean surfaceIntact;
    private int posSoundId;
    private int negSoundId;
    private int explosionSoundId;
    private int digSoundId;

    private static final int[] flapSeq = new int[] {1,2,3};
    private static final int[] riseSeq = new int[] {9,10,11};
    private static final int[] landSeq = new int[] {12, 13};
    private static final int[] idleSeq = new int[] {0};

    private static final int[] jetBurstSeq = new int[] {4,5,6,6,7,7,6,6,7,7,6,6,7,7,6,6,7,7,6,6,7,7,6,6,7,7,6,6,7,7,6,6,7,7,8};
    private static final int[] jetFlameSeq = new int[] {0,1,2,1,2,1,2,1,2,1,2,1,2,1,2,1,2,1,2,3,4,5,6,7,8,9,10};
    private int jetSoundId;
    /**
     * Scene 4 index into scoreThresholds for the intro panel. enterScene steps it down by one at
     * each start and wraps to the last entry, so the first start shows index 2.
     */
    private int scoreIndex;
    private AnimatedSprite jetpackFlame;
    /**
     * Scene 4: set when vertical speed changes sign or starts from rest, and cleared in flight
     * when the next animation is picked.
     */
    private boolean directionChanged;

    /**
     * Scene 5 target centre in map pixels.
     */
    private int targetCenterX;
    private int targetCenterY;
    /**
     * Named values of state; states 1 to 4 are used as plain numbers.
     */
    private static final int   STATE_INTRO     = 0;
    private static final int STATE_MENU        = 5;
    private static final int STATE_EXITING     = 6;

    private AnimatedSprite arrowSprite;
    private static final int   runSpeeds[] = new int[] { 102, 102, 128 };
    private static final int   effectFrames[] = new int[] { 0, 1 };
    private static final int   jumpVelocities[] = new int[] { -7168, -7168, -6144 };
    private static final int   gravities[]    = new int[] { 16, 16, 15 };
    private static final int[][] runSeqs = new int[][] { {0,1,2,3,4,5}, {0,1,2,3,4,5,6}, {0,1,2} };
    private static final int[][] duckSeqs = new int[][] { {6,7,8,9}, {7}, {3} };
    private static final int[][] jumpSeqs = new int[][] { {10}, {8}, {4} };
    private static final int[][] fallSeqs = new int[][] { {10}, {8}, {4} };
    /**
     * Scene 5 wind added to ballVelX every ms. Its size is windRange[variant] plus randomInt(100),
     * and windMax = 100 + 140 = 240 scales it into a wind indicator frame.
     */
    private int            windSpeed;
    private static final int          windRange[] = new int[] { 0, 60, 140 };
    private static final int windMax = 100 + windRange[2];

    /**
     * Constructor without a variant. For scene 1 it also takes the hero from game.lemming, which
     * that scene's enterScene, update and paint use.
     */
    public Scene(int sceneId, LemmingScreen game) {
        this.sceneId = sceneId;
        attachGame(game);
        if (sceneId==1) this.hero = game.lemming;
    }

    /**
     * Constructor with a variant (mode), which indexes the per-variant tables; it does not set
     * hero.
     */
    public Scene(int sceneId, LemmingScreen game, int mode) {
        this.sceneId = sceneId;
        attachGame(game);
        this.variant = mode;
    }

    /**
     * Copies the screen size and this scene's row of each per-scene table. sceneId must already be
     * set and lie in 0..5, because it is the table index.
     */
    public final void attachGame(LemmingScreen game) {
        this.game = game;
        this.screenWidth = game.screenWidth;
        this.screenHeight = game.screenHeight;
        this.cloudCount = cloudCounts[sceneId];
        this.cloudStartY = cloudStartYs[sceneId];
        this.cloudMargin = cloudMargins[sceneId];
        this.cellWidths = cellWidthTable[sceneId];
        this.cellHeights = cellHeightTable[sceneId];
        this.animSpeed = animSpeeds[sceneId];
        this.cloudSpacing = cloudSpacings[sceneId];
    }

    /**
     * Loads the scene's images, tiles and map, then calls enterScene, which uses them: scene 0
     * draws into the offscreen buffer, and scene 5 sets frames on windSprite and mainSprite. Scene
     * 1 calls enterScene first and loads its tiles and map afterwards.
     */
    public final void loadAssets() throws IOException {
        if (sceneId==0) {
            // Scene 0 draws its background once into this screen-sized image and paints tunnels
            // over it each frame, so the buffer must exist before enterScene.
            offscreenBuffer = Image.createImage(screenWidth, screenHeight);
            graphics = offscreenBuffer.getGraphics();
            game.loadTileSet("/t.png", 16, 16, screenWidth, screenHeight);
            game.readMapFile("/dfg.map");
            walkSprite = new AnimatedSprite(Image.createImage("/dfgw.png"), cellWidths[0], cellHeights[0]);
            digDownSprite = new AnimatedSprite(Image.createImage("/dfgd.png"), cellWidths[0], cellHeights[0]);
            digSideSprite = new AnimatedSprite(Image.createImage("/dfgb.png"), cellWidths[0], cellHeights[0]);
            effectSprite = new AnimatedSprite(Image.createImage("/dfgc.png"), cellWidths[0], cellHeights[0]);
            hintSprite = new AnimatedSprite(Image.createImage("/dfgs.png"), 16, 16);
            timerImage = Image.createImage("/dfgp.png");
            // One entry per screen row, indexed by pixel y.
            leftWallRow = new int[screenHeight];
            rightWallRow = new int[screenHeight];
            enterScene();
        }
        else if (sceneId==1) {
            enterScene();
            game.loadTileSet("/t.png", 16, 16, screenWidth, screenHeight);
            game.readMapFile("/main.map");
            game.numericKeysEnabled=true;
            // Places the hero with its bottom at y 168 and its x at one eighth of the screen
            // width.
            hero.setPosition(screenWidth>>3, 168 - hero.height);
            hero.playAnimation("still", false);
            bannerImage = Image.createImage("/eolb.png");
            bannerCornerImage = Image.createImage("/eolh.png");
            bannerArrowImage = Image.createImage("/eole.png");
            System.gc();
        }
        else if (sceneId==2) {
            game.loadTileSet("/t.png", 16, 16, screenWidth, screenHeight);
            // Sprite size comes from the scene 2 row of cellWidthTable for the chosen variant;
            // variant 1 gives 42 by 56.
            spriteWidth = cellWidths[variant];
            spriteHeight = cellHeights[variant];
            mainSprite = new AnimatedSprite(Image.createImage(dropSpritePaths[variant]), spriteWidth, spriteHeight);
            // Variants 0 and 1 loop an animation at speed 8. Variant 2 plays none and takes its
            // frame from updateSteering.
            switch (variant) {
                case 0: mainSprite.play(walkFrames, RUN_ANIM_SPEED, true); break;
                case 1: mainSprite.play(climbFrames, RUN_ANIM_SPEED, true); break;
            }
            enterScene();
        }
        else if (sceneId==3) {
            game.loadTileSet("/t.png", 16, 16, screenWidth, screenHeight);
            spriteWidth = cellWidths[variant];
            spriteHeight = cellHeights[variant];
            mainSprite = new AnimatedSprite(Image.createImage(runSpritePaths[variant]), spriteWidth, spriteHeight);
            // 30 by 30 sprite that scene 3 shows after a finish and hops in state 4.
            effectSprite = new AnimatedSprite(Image.createImage("/hlh.png"), 30, 30);
            gravity = gravities[variant];
            runSpeed = runSpeeds[variant];
            runAcceleration = runSpeeds[variant] / 3;
            enterScene();
        }
        else if (sceneId==4) {
            mainSprite = new AnimatedSprite(Image.createImage("/jp.png"), 23, 36);
            jetpackFlame = new AnimatedSprite(Image.createImage("/jpf.png"), 16, 30);
            chargeIcon = Image.createImage("/jpi.png");
            game.loadTileSet("/t.png", 16, 16, screenWidth, screenHeight);
            game.readMapFile("/jp.map");
            // Here groundY is fixed point: the map height in pixels less the 36 px sprite height,
            // shifted by 10, minus 24 px. A 200-row map gives 3200 - 36 - 24 = 3140 px.
            groundY = (game.mapHeight<<4) - 36;
            groundY<<=10;
            groundY-=24*1024;
            // Spreads cloudCount clouds over the map height less cloudMargin, e.g. (3200 - 96) /
            // 20 = 155 px for a 200-row map. The clouds are set up here rather than in enterScene,
            // so a retry keeps them.
            int spacing = ((game.mapHeight<<4) - cloudMargin) / cloudCount;
            game.initClouds(cloudCount, screenWidth, cloudStartY, spacing, 0);
            enterScene();
        }
        else {
            game.loadTileSet("/t.png", 16, 16, screenWidth, screenHeight);
            game.readMapFile("/tt.map");
            aimImage = Image.createImage("/ttaim.png");
            targetImage = Image.createImage("/ttt.png");
            windIcon = Image.createImage("/ttc.png");
            windSprite = new AnimatedSprite(Image.createImage("/ttf.png"), 13, 10);
            switch (variant) {
                case 0:
                    mainSprite = new AnimatedSprite(Image.createImage("/ttm.png"), cellWidths[variant], cellHeights[variant]);
                    arrowSprite = new AnimatedSprite(Image.createImage("/ttmp.png"), ballWidths[variant], ballHeights[variant]);
                    break;
                case 1:
                    mainSprite = new AnimatedSprite(Image.createImage("/tts.png"), cellWidths[variant], cellHeights[variant]);
                    arrowSprite = new AnimatedSprite(Image.createImage("/ttsp.png"), ballWidths[variant], ballHeights[variant]);
                    break;
                case 2:
                    mainSprite = new AnimatedSprite(Image.createImage("/tta.png"), cellWidths[variant], cellHeights[variant]);
                    arrowSprite = new AnimatedSprite(Image.createImage("/ttap.png"), ballWidths[variant], ballHeights[variant]);
                    break;
            }
            InputStream s = getClass().getResourceAsStream("/sin10.dat");
            DataInputStream ds = new DataInputStream(s);
            // Reads 256 big-endian shorts, the format DataInputStream uses.
            for (int i=0; i<256; i++) sineTable[i] = ds.readShort();
            s.close();
            s = getClass().getResourceAsStream("/acos10.dat");
            // readFully fills all 2049 bytes or throws.
            new DataInputStream(s).readFully(acosTable);
            s.close();
            // Here groundY is in pixels, 24 px above the map bottom.
            groundY = game.mapHeight*16 - 24;
            enterScene();
        }
    }

    /**
     * Stops all sounds, drops references to this scene's images and releases the tile set. Scene 1
     * also turns numeric keys off again and drops its hero reference.
     */
    public final void releaseAssets() {
        if (sceneId==0) {
            game.soundManager.stopAll();
            graphics = null;
            offscreenBuffer = null;
            game.releaseTileSet();
            walkSprite = null;
            digDownSprite = null;
            digSideSprite = null;
            effectSprite = null;
            hintSprite = null;
            timerImage = null;
            leftWallRow = null;
            rightWallRow = null;
        }
        else if (sceneId==1) {
            game.soundManager.stopAll();
            game.numericKeysEnabled = false;
            bannerImage = null;
            bannerCornerImage = null;
            bannerArrowImage = null;
            hero = null;
            game.releaseTileSet();
        }
        else if (sceneId==2) {
            game.soundManager.stopAll();
            mainSprite = null;
            game.releaseTileSet();
        }
        else if (sceneId==3) {
            game.soundManager.stopAll();
            effectSprite = null;
            mainSprite = null;
            game.releaseTileSet();
        }
        else if (sceneId==4) {
            game.soundManager.stopAll();
            mainSprite = null;
            jetpackFlame = null;
            chargeIcon = null;
            game.releaseTileSet();
        }
        else {
            game.soundManager.stopAll();
            game.releaseTileSet();
            aimImage = null;
            targetImage = null;
            windIcon = null;
            windSprite = null;
            mainSprite = null;
            arrowSprite = null;
        }
    }

    /**
     * Runs one frame: it copies the keys, applies the shared phase handling, then runs the current
     * scene's logic for its state. delta is the elapsed time in ms; most motion multiplies by it,
     * but some velocities are added once per update.
     */
    public final void update(int delta) {
        this.keysHeld = game.heldKeys;
        this.keysPressed = game.pressedKeys;
        switch (state) {
            case STATE_INTRO:
                stateTimer -= delta;
                // startPlay also clears the key masks, so the key that skipped the intro does not
                // act again in the play code later in this same update.
                if (stateTimer < 0 || (keysPressed & 1) != 0) startPlay();
                break;
            case 1:
                // During play, key bit 2 opens the pause menu through handleSoftKey(true).
                if ((keysPressed & 2) != 0) handleSoftKey(true);
                break;
            case 4:
                // On the result screen, key 1 replays the scene through enterScene and key 2 asks
                // to exit.
                if ((keysPressed & 1) != 0) enterScene();
                if ((keysPressed & 2) != 0) requestExit();
                break;
            case STATE_MENU:
                if ((keysPressed & 1) != 0) handleSoftKey(false);
                // Key bit 2 in the menu always resumes: it forces the first item, which restores
                // the saved state in both menu layouts.
                if ((keysPressed & 2) != 0) {
                    menuIndex = 0;
                    handleSoftKey(false);
                }
                if ((keysPressed & 0x10) != 0) {
                    // Up and down move the highlight with wraparound, e.g. up from item 0 of three
                    // goes to item 2.
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = menuItems.length - 1;
                }
                else if ((keysPressed & 0x20) != 0) {
                    menuIndex++;
                    if (menuIndex==menuItems.length) menuIndex = 0;
                }
                break;
            case STATE_EXITING:
                game.markActivityDone();
                break;
        }
        if (sceneId==0) {
            switch (state) {
            case 1:
                // All three player sprites advance every frame, not only the one paint shows.
                walkSprite.advance(delta);
                digDownSprite.advance(delta);
                digSideSprite.advance(delta);
                if (hintTimer==0) {
                    hintSprite.advance(delta);
                    // After one pass of the hint animation it hides for 3000 ms plus
                    // randomInt(3000), then reappears on a random target. hintTimer == 0 means
                    // visible.
                    if (hintSprite.finished) hintTimer = 3000 + GameScreen.randomInt(3000);
                }
                else {
                    hintTimer-=delta;
                    if (hintTimer<0) {
                        hintTimer = 0;
                        int i = GameScreen.randomInt(3);
                        hintSprite.setPosition(targetX[i]-8, targetY[i]-8);
                        hintSprite.play(idleFrames, 10, false);
                    }
                }
                // When the 45 s timer runs out, the result is a failure worth 0 points.
                if (tickTimer(delta)) showResult(0);
                switch (subState) {
                    case 0:
                        // Walking moves 22 fixed units per ms, about 21 px/s; at delta 50 that is
                        // 1100 units, just over 1 px. A blocked move turns the player around.
                        if (!tryMoveLeft(22 * delta)) setSubState(1);
                        // While walking left, left starts a side dig if earth lies within 9 px.
                        // Right digs right if it can, otherwise it turns to walk right, and down
                        // starts digging down.
                        if ((keysPressed & 8) > 0) tryStartDig(true);
                        if ((keysPressed & 4) > 0 && !tryStartDig(false))
                            setSubState(1);
                        if ((keysPressed & 0x20) > 0) startDigDown();
                        break;
                    case 1:
                        // Walking right mirrors the left case: a blocked move turns left, left
                        // digs or turns, and right digs.
                        if (!tryMoveRight(22 * delta)) setSubState(0);
                        if ((keysPressed & 8) > 0 && !tryStartDig(true))
                            setSubState(0);
                        if ((keysPressed & 4) > 0) tryStartDig(false);
                        if ((keysPressed & 0x20) > 0) startDigDown();
                        break;
                    case 2:
                        // Digging left moves 8 units per ms. At the left screen edge it switches
                        // to digging right, and right walks away.
                        if (!tryDigLeft(8 * delta)) setSubState(3);
                        if ((keysPressed & 4) > 0) setSubState(1);
                        if ((keysPressed & 0x20) > 0) startDigDown();
                        break;
                    case 3:
                        // Digging right: at the right edge it walks left, and left also walks
                        // left.
                        if (!tryDigRight(8 * delta)) setSubState(0);
                        if ((keysPressed & 8) > 0)
                            setSubState(0);
                        if ((keysPressed & 0x20) > 0) startDigDown();
                        break;
                    case 4:
                        // Digging down moves 6 units per ms and stops 16 px above the screen
                        // bottom, then walks left. Side keys start a side dig or walk that way.
                        if (!tryDigDown(6 * delta)) setSubState(0);
                        if ((keysPressed & 8) > 0 && !tryStartDig(true))
                            setSubState(0);
                        if ((keysPressed & 4) > 0 && !tryStartDig(false))
                            setSubState(1);
                        break;
                }
                // Sprite top-left from the fixed-point feet centre: x less half the cell width, y
                // less the cell height plus 1 px. The extra pixel is taken back before the body
                // centre is measured.
                int posXPixels = (posX >> 10) - (cellWidths[0] >> 1);
                int posYPixels = (posY >> 10) - cellHeights[0];
                posYPixels++;
                walkSprite.setPosition(posXPixels, posYPixels);
                digDownSprite.setPosition(posXPixels, posYPixels);
                digSideSprite.setPosition(posXPixels, posYPixels);
                effectSprite.setPosition(posXPixels, posYPixels);
                posYPixels--;
                int playerCenterX = posXPixels + (cellWidths[0] >> 1);
                int playerCenterY = posYPixels + (cellHeights[0] >> 1);
                // A target counts as reached when the player's centre lies within 8 px of it
                // (distance squared up to 64), e.g. dx 5 and dy 6 give 61. Reaching it switches to
                // substate 5, whose effect sprite paint draws, and awards that target's points.
                for (int i = 0; i<3; i++) {
                    int distX = targetX[i] - playerCenterX;
                    int distY = targetY[i] - playerCenterY;
                    int distSqr = distX*distX + distY *distY;
                    if (distSqr <= 8*8) {
                        setSubState(5);
                        showResult(targetRewards[i]);
                    }
                }
                break;
            case 4:
                // On the result screen only the effect sprite animates.
                effectSprite.advance(delta);
                break;
            }
        }
        else if (sceneId==1) {
            // One random draw per update: below 10 of 1000, the waiting phase becomes a code
            // prompt, a 1% chance each update.
            int randomValue = GameScreen.randomInt(1000);
            this.hero.update(delta);
            switch (state) {
                case 1:
                    countdown-=delta;
                    // When the countdown ends, the scene moves to state 2 and returns at once,
                    // skipping the prompt logic for this update. The shared key switch has no case
                    // for state 2.
                    if (countdown<0) {
                        state=2;
                        game.setSoftKeyLabels(null, null);
                        game.soundManager.playSound(explosionSoundId);
                        countdown=2000;
                        return;
                    }
                    switch (promptMode) {
                        case 0:
                            if (randomValue < 10) promptMode=1;
                            break;
                        case 1:
                            // Maps the pressed digit key to the character code of '0' to '9' (48
                            // to 57). With several keys pressed the highest bit wins, and i stays
                            // 0 when no digit is pressed.
                            int i=0;
                            if ((keysPressed & 0x40) > 0) i=48;
                            if ((keysPressed & 0x80) > 0) i=49;
                            if ((keysPressed & 0x100) > 0) i=50;
                            if ((keysPressed & 0x200) > 0) i=51;
                            if ((keysPressed & 0x400) > 0) i=52;
                            if ((keysPressed & 0x800) > 0) i=53;
                            if ((keysPressed & 0x1000) > 0) i=54;
                            if ((keysPressed & 0x2000) > 0) i=55;
                            if ((keysPressed & 0x4000) > 0) i=56;
                            if ((keysPressed & 0x8000) > 0) i=57;
                            if (i!=0) {
                                // A correct digit is overwritten with '.' and the index moves on:
                                // code 472 with 4 typed becomes .72. A wrong digit only plays the
                                // negative sound and keeps the position.
                                if (answerDigits.charAt(digitIndex)==i) {
                                    answerDigits = answerDigits.substring(0, digitIndex)+ "."+ answerDigits.substring(digitIndex+1);
                                    digitIndex++;
                                    // Once all digits are entered, start a new code and go back to
                                    // waiting (promptMode 0).
                                    if (digitIndex==answerDigits.length()) {
                                        digitIndex=0;
                                        promptMode=0;
                                        generateAnswer();
                                        game.soundManager.playSound(posSoundId);
                                    } 
                                }
                                else game.soundManager.playSound(negSoundId);
                            }
                            break;
                    }
                    // The hero's animation follows promptMode: sweating is started only while
                    // hero.isIdle is true and no code is pending, and still only while isIdle is
                    // false and a code is shown.
                    if (promptMode==0) {
                        if (this.hero.isIdle) this.hero.playAnimation("sweating", true);
                    } else if (!this.hero.isIdle) {
                        this.hero.playAnimation("still", false);
                    }
                    break;
                case 2:
                    countdown-=delta;
                    // Winning needs no prompt pending when time ran out: promptMode 0 scores 6,
                    // anything else scores 0.
                    if (countdown<0) showResult(promptMode==0?6:0);
                    break;
            }
        }
        else if (sceneId==2) {
            game.moveClouds(delta);
            switch (state) {
                case 1:
                    switch (variant) {
                        // Each variant has its own motion routine. All three end with
                        // checkCollisionBelow and a success check once the player drops past the
                        // map bottom.
                        case 0: updateSlowDrift(delta); break;
                        case 1: updateFastDrift(delta); break;
                        case 2: updateSteering(delta); break;
                    }
                    break;
            }
        }
        else if (sceneId==3) {
            game.moveClouds(delta);
            switch (state) {
                case 1:
                    mainSprite.advance(delta);
                    // Run speed ramps by a third of runSpeed per ms, up to runSpeed. Horizontal
                    // motion is scaled by delta; vertical motion is not.
                    velX += runAcceleration * delta;
                    if (velX > runSpeed) velX = runSpeed;
                    switch (subState) {
                        case 0:
                            // Running: up starts a jump and down starts a duck.
                            if ((keysPressed & 0x10) != 0) setSubState(1);
                            else if ((keysPressed & 0x20) != 0) setSubState(2);
                            break;
                        case 1:
                            // gravities holds the gravity per ms. A jump starts at
                            // jumpVelocities, e.g. -7168, which is 7 px per update upward.
                            velY += gravity * delta;
                            int nextTop = posY + velY >> 10;
                            // Landing: once the sprite bottom would pass groundY, it snaps onto
                            // it, returns to running and rechecks the tiles. velY is zeroed only
                            // if that check left it running, so a landing over a pit keeps falling
                            // at its current speed.
                            if ((nextTop+spriteHeight)>groundY) {
                                posY = (groundY-spriteHeight) << 10;
                                setSubState(0);
                                checkTileHit(spriteWidth, spriteHeight);
                                if (subState==0) velY=0;
                            }
                            break;
                        case 2:
                            duckTimer-=delta;
                            // A duck ends when down is released or after 2000 ms, and up during a
                            // duck jumps straight away.
                            if ((keysHeld & 0x20)==0 || duckTimer<0) setSubState(0);
                            if ((keysPressed & 0x10)  != 0) setSubState(1);
                            break;
                        case 3:
                            velY += gravity * delta;
                            // Falling into a pit fails once the sprite top passes the map bottom.
                            // Here velX and velY are added once without delta, and the return
                            // skips the tile check and the finish line.
                            int fallPixels = posY + velY >> 10;
                            if (fallPixels>game.mapHeight*16) showResult(0);
                            movePlayer(velX, velY);
                            return;
                    }
                    movePlayer(velX*delta, velY);
                    checkTileHit(spriteWidth, spriteHeight);
                    // The finish lies four tiles before the map's right end, e.g. (200 - 4) * 16 =
                    // 3136 px for 200 columns. Substate 5 is set after showResult and places the
                    // effect sprite at the player.
                    if ((posX >> 10) > (game.mapWidth-4)*16) {
                        showResult(runRewards[variant]);
                        setSubState(5);
                    }
                    break;
                case 4:
                    // On the result screen the effect sprite rises by an eighth of the sprite
                    // height on frame 1 and drops back on frame 0, a two-frame hop.
                    int oldFrame = effectSprite.getFrameIndex();
                    effectSprite.advance(delta);
                    if (oldFrame == 0 && effectSprite.getFrameIndex()==1) {
                        effectSprite.setPosition(posX>>10, (posY>>10) - (spriteHeight>>3));
                    }
                    else if (oldFrame==1 && effectSprite.getFrameIndex()==0) {
                        effectSprite.setPosition(posX>>10, (posY>>10));
                    }
                    break;
                    
            }
        }
        else if (sceneId==4) {
            switch (state) {
                case 1:
                    mainSprite.advance(delta);
                    jetpackFlame.advance(delta);
                    int prevVelY = velY;
                    switch (subState) {
                        case 0:
                            // On the ground, fire starts a burst if a charge is left; otherwise
                            // tryJetpack plays the negative sound.
                            if ((keysPressed & 1) != 0 && tryJetpack()) break;
                            break;
                        case 1:
                            // In the air, fire can start another burst at once. Otherwise, after a
                            // direction change, riseSeq plays while velY is positive (moving down
                            // the screen) and flapSeq plays otherwise.
                            if ((keysPressed & 1) != 0 && tryJetpack()) break;
                            if (directionChanged) {
                                directionChanged = false;
                                mainSprite.play(velY>0 ? riseSeq : flapSeq, 10, true);
                            }
                            if (!jetpackFlame.finished) {
                                // Thrust of 106 per ms lasts while the flame animation runs.
                                // Against the gravity below, it nets about 63 upward per ms.
                                velY -= 106 * delta;
                            } else {
                                // With the flame out, no charges left and the player falling, the
                                // flight ends in summary state 3, and a new best height is stored
                                // in pixels.
                                if (charges==0 && velY>0) {
                                    state = 3;
                                    game.setSoftKeyLabels(Localizer.getString(52), null);
                                    if ((maxHeight>>10)>game.bestHeight) game.bestHeight = maxHeight>>10;
                                }
                                if (groundY==posY) {
                                    subState = 0;
                                    mainSprite.play(idleSeq, 10, true);
                                }
                            }
                            break;
                        case 2:
                            // Thrust waits for the burst animation to finish; then the flame plays
                            // once, the jetpack sound starts and substate 1 takes over.
                            if (mainSprite.finished) {
                                directionChanged = true;
                                subState = 1;
                                jetpackFlame.play(jetFlameSeq, 10, false);
                                game.soundManager.playSound(jetSoundId);
                            }
                            break;
                    }
                    // In every substate, position advances by velY * delta >> 10, and gravity adds
                    // 85 * delta / 2 to velY.
                    posY+=(velY*delta)>>10;
                    velY+=(85*delta)>>1;
                    // At the ground the fall stops. prevVelY is cleared too, so touching down does
                    // not count as a direction change.
                    if (posY>=groundY) {
                        posY = groundY;
                        velY = 0;
                        prevVelY = 0;
                    }
                    if ((prevVelY < 0 && velY >= 0) || (prevVelY > 0 && velY<=0) || (prevVelY==0 && velY!=0)) {
                        directionChanged = true;
                    }
                    break;
                case 3:
                    if ((keysPressed & 1) != 0) {
                        // Compares the best height with the thresholds from the highest down. A
                        // height not above 1500 keeps 0 and counts as a failure.
                        int currentDepth = maxHeight>>10;
                        byte rewardTier = 0;
                        for (int i = 0; i<scoreThresholds.length; i++) {
                            if (currentDepth > scoreThresholds[i]) {
                                rewardTier = scorePoints[i];
                                break;
                            }
                        }
                        showResult(rewardTier);
                        mainSprite.play(landSeq, 10, true);
                    }
                    break;
                case 4:
                    // After the result the player keeps falling until it reaches the ground, then
                    // idles.
                    mainSprite.advance(delta);
                    posY+=(velY*delta)>>10;
                    velY+=(85*delta)>>1;
                    if (posY>=groundY) {
                        posY = groundY;
                        velY = 0;
                        if (subState!=0) {
                            subState = 0;
                            mainSprite.play(idleSeq, 10, true);
                        }
                    }
                    break;
            }
            // maxHeight is the greatest height above the ground so far. >> 10 gives pixels, the
            // unit of the ruler and of scoreThresholds.
            if (groundY-posY>maxHeight) maxHeight = groundY - posY;
            // The 23 px wide player stays centred horizontally, and the view follows it
            // vertically, centred 18 px below its top, half its 36 px height. The flame hangs 31
            // px below the sprite top.
            int posXPixels = (screenWidth-23)>>1;
            int posYPixels = posY >> 10;
            game.centerView(0, posYPixels + 18);
            mainSprite.setPosition(posXPixels, posYPixels);
            jetpackFlame.setPosition(posXPixels, posYPixels + 31);
        }
        else if (sceneId==5) {
            game.moveClouds(delta);
            switch (state) {
                case 1:
                    switch (subState) {
                        case 0:
                            // Aiming: fire starts charging. Left raises aimAngle toward 128 steps
                            // and right lowers it toward 0, at 25 units per ms, so a full sweep of
                            // 131072 units takes about 5.2 s.
                            if ((keysPressed & 1) > 0) setSubState(1);
                            if ((keysHeld & 8) > 0) {
                                aimAngle+=25*delta;
                            } else if ((keysHeld & 4) > 0) {
                                aimAngle-=25*delta;
                            }
                            if (aimAngle<0) aimAngle = 0;
                            else if (aimAngle > 2<<16) aimAngle = 2<<16;
                            // aimAngle is in 10-bit fixed point, 0..128 of a 256-step
                            // turn (0 right, 64 up, 128 left). Adding 8 and dividing by 21 picks
                            // frame 0..6; angle 64 gives 72 / 21 = 3.
                            int spriteFrame = ((aimAngle>>10)+8) / 21 ;
                            mainSprite.setFrame(spriteFrame);
                            break;
                        case 1:
                            // Charging: a second fire press launches, and variants 1 and 2 switch
                            // mainSprite to frame 7.
                            if ((keysPressed & 1) > 0) {
                                setSubState(2);
                                if (variant!=0) mainSprite.setFrame(7);
                            }
                            // Power bounces between 0 and just under 140 * 1024. At 160 units per
                            // ms one sweep takes 143360 / 160 = 896 ms.
                            power+=powerStep * delta;
                            if (power<0) {
                                power=0;
                                powerStep=-powerStep;
                            } else if (power>=140*1024) {
                                power = 140*1024-1;
                                powerStep=-powerStep;
                            }
                            break;
                        case 2:
                            // The step uses the velocity from before this update's wind and
                            // gravity are added.
                            int stepX = ballVelX*delta>>10;
                            int stepY = ballVelY*delta>>10;
                            ballVelX+=windSpeed*delta;
                            ballVelY+=ballGravities[variant]*delta;
                            // stepX and stepY are this update's displacement in 10-bit fixed
                            // point. Each square is shifted back by 10 so the sum stays in that
                            // scale before the root is taken.
                            int distance = sqrtFixed((stepX*stepX>>10) + (stepY*stepY>>10));
                            if (distance>0) {
                                // This is the cosine of the flight direction scaled by 1024, the
                                // range acosLookup clamps to.
                                int linear = (stepX<<10)/distance;
                                byte angle;
                                // The arc table covers only half a turn, so the sign of stepY
                                // picks the upper or lower half. The byte cast wraps the angle
                                // into a 256-step circle.
                                if (stepY<0) angle = (byte)acosLookup(linear);
                                else angle = (byte)-acosLookup(linear);
                                // Picks one of eight arrow frames, each covering 32 of the 256
                                // steps; adding 16 centres each frame on its direction. Angle 64
                                // gives 80 >> 5 = 2, and angle -17 wraps to 255 >> 5 = 7.
                                arrowSprite.setFrame((((angle + (1<<4)) & 255) >> 5));
                            }
                            ballX+=stepX;
                            ballY+=stepY;
                            int screenBallX = ballX >> 10;
                            int screenBallY = ballY >> 10;
                            // A ball below the ground line is a miss. Wind weakens to nine tenths,
                            // e.g. -150 to -135, and play returns to aiming for another try.
                            if (screenBallY>groundY) {
                                windSpeed = windSpeed*9/10;
                                game.soundManager.playSound(negSoundId);
                                setSubState(0);
                                break;
                            }
                            int dx = screenBallX - targetCenterX;
                            int dy = screenBallY - targetCenterY;
                            // A hit is any point of the flight within 16 px of the target centre
                            // held in targetCenterX and targetCenterY.
                            if ((dx*dx + dy*dy) < 16*16) showResult(shotRewards[variant]);
                            arrowSprite.setPosition(screenBallX - (ballWidths[variant] >> 1), screenBallY - (ballHeights[variant] >> 1));
                            // During flight the camera follows the ball.
                            camX = ballX;
                            camY = ballY;
                            break;
                        case 3:
                            // Free camera: the arrow keys pan 100 units per ms, and the centre is
                            // clamped so the view stays inside the map. On a 176 px wide screen
                            // camX stays between 88 px and the map width less 88 px.
                            int camStep = 100*delta;
                            if ((keysHeld & 8) > 0) {
                                camX-=camStep;
                            } else if ((keysHeld & 4) > 0) {
                                camX+=camStep;
                            }
                            if ((keysHeld & 0x10) > 0) {
                                camY-=camStep;
                            } else if ((keysHeld & 0x20) > 0) {
                                camY+=camStep;
                            }
                            int halfWidth = (screenWidth>>1);
                            int halfScreenHeight = (screenHeight>>1);
                            if (camX<halfWidth<<10) camX=halfWidth<<10;
                            else if (camX>(game.mapWidth*16) - halfWidth <<10) camX=(game.mapWidth*16) - halfWidth <<10;
                            
                            if (camY<halfScreenHeight<<10) camY=halfScreenHeight<<10;
                            else if (camY>(game.mapHeight*16) - halfScreenHeight <<10) camY=(game.mapHeight*16) - halfScreenHeight <<10;
                            break;
                    }
                    // The camera is applied in every substate of play.
                    game.centerView(camX>>10, camY>>10);
                    break;
            }
        }
    }

    /**
     * Draws the current scene, then the shared overlay for the state: intro panel, result line,
     * menu or exit title. Later draw calls appear on top of earlier ones.
     */
    public final void paint(Graphics g) {
        Painter.setGraphics(g);
        if (sceneId==0) {
            Painter.setClip(0,0,screenWidth, screenHeight);
            Painter.setColor(0x3399FE);
            Painter.fillRect(0, 0, screenWidth, screenHeight);
            // The buffer holds the background drawn in enterScene. The tunnel rows below are
            // painted over the copy each frame, so digging never changes the buffer.
            Painter.drawImage(offscreenBuffer, 0, 0, 0);
            Painter.setColor(0x3399FE);
            for (int i = groundY-2; i<screenHeight; i++) {
                // While surfaceIntact is true, rows groundY-2..groundY+1 are left to the background
                // image. Once digging down has started, those rows are painted too.
                if (!surfaceIntact || i>groundY+1) {
                    // Rows still marked solid, with leftWallRow equal to screenWidth, keep the
                    // buffer's earth.
                    if (leftWallRow[i]==screenWidth) continue;
                    Painter.drawLine(leftWallRow[i], i, rightWallRow[i], i);
                }
            }
            if (hintTimer==0) hintSprite.draw(g, game);
            // Only the player sprite for the current subState is drawn.
            switch (subState) {
                case 0:
                case 1: walkSprite.draw(g, game); break;
                case 2:
                case 3: digSideSprite.draw(g, game); break;
                case 4: digDownSprite.draw(g, game); break;
                case 5: effectSprite.draw(g, game); break;
            }
            Painter.setClip(0,0,screenWidth, screenHeight);
            Painter.setColor(0xFFFFFF);
            Painter.setFont(game.smallFont);
            // Timer box at the top right, 2 px from the edges, with its text 6 px in.
            int posXPixels = screenWidth - timerImage.getWidth() - 2;
            Painter.drawImage(timerImage, posXPixels, 2, 0);
            Painter.drawString(timeText, posXPixels + 6, (4 + game.fontOffsetY), Graphics.TOP | Graphics.LEFT);
        } else if (sceneId==1) {
            Painter.setClip(0,0,screenWidth, screenHeight);
            Painter.setColor(0x3399FE);
            Painter.fillRect(0, 0, screenWidth, screenHeight);
            game.drawBackground(g);
            game.drawClouds(g, 0, 0);
            this.hero.paint(g);
            Painter.setClip(0,0,screenWidth, screenHeight);
            // The banner corner sits at the right edge, vertically centred. With a prompt shown,
            // the banner goes 4 px right and 4 px up, and the arrow point moves 20 px left and 6
            // px up from there. Otherwise the arrow points at the hero, 2 px right of and 40 px
            // below its origin.
            int posXPixels = screenWidth - bannerCornerImage.getWidth() - 2;
            int posYPixels = screenHeight>>1;
            Painter.drawImage(this.bannerCornerImage, posXPixels, posYPixels, 0);
            if (promptMode!=0) {
              posXPixels+=4;
              posYPixels-=4;
              Painter.drawImage(this.bannerImage, posXPixels, posYPixels, 0);
              posXPixels-=20;
              posYPixels-=6;
            } else {
                posXPixels=this.hero.x+2;
                posYPixels= this.hero.y +40;
            }
            switch (state) {
                case 1:
                    if (promptMode==1) game.drawTitle(g, 1, Localizer.getStringWithArg(9, answerDigits)); 
                    break;
                case 2:
                    // In state 2 the arrow blinks with the countdown every 150 ms: 1900 / 150 = 12
                    // is even and hidden, 1750 / 150 = 11 is odd and shown.
                    if (((countdown / 150) & 1) > 0) Painter.drawImage(this.bannerArrowImage, posXPixels, posYPixels, 0);
                    break;
                case 4: Painter.drawImage(this.bannerArrowImage, posXPixels, posYPixels, 0); break;
            }
        }
        else if (sceneId==2) {
            Painter.setClip(0,0,screenWidth, screenHeight);
            Painter.setColor(0x3399FE);
            Painter.fillRect(0, 0, screenWidth, screenHeight);
            // Scene 2 draws clouds before the map layer; scene 3 below draws them after it.
            game.drawClouds(g, game.viewX, game.viewY);
            game.drawBackground(g);
            mainSprite.draw(g, game);
        }
        else if (sceneId==3) {
            Painter.setClip(0,0,screenWidth, screenHeight);
            Painter.setColor(0x3399FE);
            Painter.fillRect(0, 0, screenWidth, screenHeight);
            game.drawBackground(g);
            game.drawClouds(g, game.viewX, game.viewY);
            // After a finish, the effect sprite replaces the runner.
            if (subState!=5) mainSprite.draw(g, game);
            else effectSprite.draw(g, game);
            Painter.setClip(0,0,screenWidth, screenHeight);
            // The bar shrinks with duckTimer: 2000 ms gives width 40, 1000 ms gives 20.
            if (subState==2) game.drawMeter(g, (screenWidth - 40) / 2, 2, 40, duckTimer*40/2000);
        }
        else if (sceneId==4) {
            Painter.setColor(0x3399FE);
            Painter.fillRect(0, 0, screenWidth, screenHeight);
            game.drawBackground(g);
            game.drawClouds(g, 0, game.viewY);
            mainSprite.draw(g, game);
            if (!jetpackFlame.finished) jetpackFlame.draw(g, game);
            Painter.setColor(0xFFFFFF);
            Painter.setClip(0, 0, screenWidth, screenHeight);
            // Ruler marks every 100 px upward. The first sits 100 px above the feet at ground
            // level, since groundY >> 10 is the sprite top there and 36 is its height, moved into
            // screen space by viewY. Marks off screen are skipped.
            int posYPixels = game.fontOffsetY + (groundY>>10) - 100 + 36 - game.viewY;
            for (int i = 100; i<=2500; i+=100) {
                if (posYPixels>-game.fontHeight && posYPixels<screenHeight) {
                    Painter.drawLine(screenWidth-30, posYPixels, screenWidth, posYPixels);
                    Painter.drawString(Integer.toString(i), screenWidth-2, posYPixels+2, Graphics.TOP | Graphics.RIGHT);
                }
                posYPixels-=100;
            }
            switch (state) {
                case 3:
                    // Summary in state 3: this flight's height (maxHeight >> 10) and the best
                    // height kept by the game.
                    game.drawTitle(g, screenHeight>>2, Localizer.getStringWithInt(14, maxHeight>>10));
                    posYPixels = screenHeight>>2;
                    game.drawPanel(g, posYPixels, 3);
                    Painter.setColor(0xFFFFFF); 
                    Painter.drawString(Localizer.getStringWithInt(14, maxHeight>>10), screenWidth/2, posYPixels+game.fontOffsetY+(game.barHeight-game.fontHeight)/2, Graphics.TOP | Graphics.HCENTER);
                    // Precedence makes this (fontHeight + fontOffsetY) << 1, moving the second
                    // line down by twice the padded font height.
                    posYPixels+=game.fontHeight+game.fontOffsetY<<1;
                    Painter.drawString(Localizer.getStringWithInt(15, game.bestHeight), screenWidth/2, posYPixels+game.fontOffsetY+(game.barHeight-game.fontHeight)/2, Graphics.TOP | Graphics.HCENTER);
                    break;
            }
            int posXPixels = 2;
            // One icon per remaining charge, each overlapping the previous by 2 px.
            for (int i = 0; i<charges; i++) {
                Painter.drawImage(chargeIcon, posXPixels, 2, 0);
                posXPixels+=chargeIcon.getWidth()-2;
            }
        }
        else if (sceneId==5) {
            int viewX = game.viewX;
            int viewY = game.viewY;
            Painter.setClip(0,0,screenWidth, screenHeight);
            Painter.setColor(0x3399FE);
            Painter.fillRect(0, 0, screenWidth, screenHeight);
            game.drawBackground(g);
            mainSprite.draw(g, game);
            game.drawClouds(g, viewX, viewY);
            Painter.setClip(0,0,screenWidth, screenHeight);
            // targetCenterX and targetCenterY hold the target's map x and y, and the image
            // is centred on that point.
            Painter.drawImage(targetImage, targetCenterX - viewX, targetCenterY - viewY, Graphics.VCENTER | Graphics.HCENTER);
            // Centre of the player sprite in screen space, the origin of the aim marker and the
            // power meter.
            int tempX = posX>>10;
            int tempY = posY>>10;
            int centerX = (tempX + (cellWidths[variant]>>1) - viewX);
            int centerY = (tempY + (cellHeights[variant]>>1) - viewY);
            // Case 1 falls through to case 0, so while charging both the power meter and the aim
            // marker are drawn.
            switch (subState) {
                case 1: game.drawMeter(g, centerX - 20, centerY - cellHeights[variant], 40, 40*power/(140*1024)); //progress bar while reeling back
                case 0: 
                        int theta = aimAngle>>10;
                        short cos = sineTable[((theta + 64) & 255)];
                        int minusSin = -sineTable[(theta & 255)];
                        // The aim marker sits 30 px from the centre along aimAngle. Table values
                        // are scaled by 1024, so * 30 >> 10 gives pixels, and the minus sign turns
                        // the table's up into screen up.
                        Painter.drawImage(aimImage, centerX + ((cos * 30) >> 10), centerY + ((minusSin * 30) >> 10), Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 3: 
                    // Free camera: four arrows at the screen edges, bobbing by bobOffset and
                    // centred as 12 by 11 px frames.
                    int dist = game.bobOffset();
                    game.cursorSprite.draw(g, 2, dist, (screenHeight - 11) >> 1);
                    game.cursorSprite.draw(g, 3, (screenWidth - 12) - dist, (screenHeight - 11) >> 1);
                    game.cursorSprite.draw(g, 0, (screenWidth - 12) >> 1, dist);
                    game.cursorSprite.draw(g, 1, (screenWidth - 12) >> 1, (screenHeight - 11) - dist);
                    break;
            }
            if (ballVisible) {
                arrowSprite.draw(g, game);
                tempX = ballX >> 10;
                // Once the ball is off the map sideways by more than its width, an edge marker
                // shows the height it flies at.
                if (tempX<-ballWidths[variant]) {
                    game.cursorSprite.draw(g, 4, 0, (ballY >> 10) - viewY);
                } else if (tempX>game.mapWidth*16 + ballWidths[variant]) {
                    game.cursorSprite.draw(g, 5, screenWidth - 12, (ballY >> 10) - viewY);
                }
            }
            // The wind sprite sits left of the wind icon for negative wind and right of it
            // otherwise.
            int posXPixels = screenWidth - windIcon.getWidth() - 13 - 4;
            // Both layouts end 2 px from the right edge: the 13 px wind sprite, a 2 px gap and the
            // icon, or the same in reverse order.
            if (windSpeed<0) {
                int val = 2 + (windIcon.getHeight() - 10>>1);
                windSprite.draw(g, -1, posXPixels, val);
                posXPixels+=15;
                Painter.setClip(0,0,screenWidth, screenHeight);
                Painter.drawImage(windIcon, posXPixels, 2, 0);
            } else {
                Painter.setClip(0,0,screenWidth, screenHeight);
                Painter.drawImage(windIcon, posXPixels, 2, 0);
                posXPixels+=windIcon.getWidth();
                int val = 2 + (windIcon.getHeight() - 10>>1);
                posXPixels+=2;
                windSprite.draw(g, -1, posXPixels, val);
            }
        }
        // Shared overlay for the state, drawn with the full-screen clip.
        Painter.setClip(0,0,screenWidth, screenHeight);
        switch (state) {
            case STATE_INTRO:
                switch (sceneId) {
                    case 0: game.drawTitle(g, screenHeight>>2, Localizer.getString(11)); break;
                    // Intro panels show the points on offer. Scene 4 shows the threshold and
                    // points chosen by scoreIndex.
                    case 1: game.drawTitledPanel(g, screenHeight>>2, Localizer.getStringWithInt(13, 6)); break;
                    case 2: game.drawTitledPanel(g, screenHeight>>2, Localizer.getStringWithInt(13, dropRewards[variant])); break;
                    case 3: game.drawTitledPanel(g, screenHeight>>2, Localizer.getStringWithInt(13, runRewards[variant])); break;
                    case 4: game.drawTitledPanel(g, screenHeight>>2, Localizer.getStringWithInts(12, scoreThresholds[scoreIndex], scorePoints[scoreIndex])); break;
                    case 5: game.drawTitledPanel(g, screenHeight>>2, Localizer.getStringWithInt(13, shotRewards[variant])); break;
                }
                break;
            case 4: 
                game.drawResultLine(g, screenHeight>>2, result); break;
            case STATE_MENU:
                game.drawPanel(g, -1, menuItems.length);
                // Menu lines are centred vertically: three 16 px lines on a 208 px screen start at
                // (208 - 48) / 2 = 80.
                int posYPixels = screenHeight - game.fontHeight * menuItems.length;
                posYPixels>>=1;
                Painter.setColor(0xFFFFFF);
                for (int i = 0; i<menuItems.length; i++) {
                    Painter.drawString(menuItems[i], screenWidth>>1, posYPixels, Graphics.TOP | Graphics.HCENTER);
                    if (menuIndex==i) {
                        game.cursorSprite.draw(g, 5, 11, posYPixels);
                        Painter.setClip(0,0,screenWidth, screenHeight);
                    }
                    posYPixels+=game.fontHeight;
                }
                break;
            case STATE_EXITING:
                game.drawTitle(g, -1, Localizer.getString(190)); break;
        }
    }

    /**
     * When paused is true during play, it opens the pause menu; other states are left as they are.
     */
    public final void onActiveChanged(boolean paused) {
        if (paused && state==1) handleSoftKey(true);
    }

    /**
     * Resets one attempt and goes back to the intro. loadAssets calls it, and so does replay from
     * the result screen, so per-attempt values are reset here while the loaded images are reused.
     * Sounds are reloaded each time.
     */
    public final void enterScene() {
        loadSounds();
        game.soundManager.prefetchAll();
        if (sceneId==0) {
            // Redraws the background into the buffer, which also wipes earlier tunnels, since the
            // wall arrays are reset below.
            graphics.setColor(0x3399FE);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            game.drawBackground(graphics);
            // 45000 ms shows as 00:45 through setTimer.
            setTimer(45000);
            hintTimer = 3000 + GameScreen.randomInt(3000);
            // The surface lies 34 px down, or 50 px on screens taller than 128 px.
            groundY = 34;
            if (screenHeight > 128) groundY+=16;
            posX = screenWidth >> 1 << 10;
            posY = groundY << 10;
            setSubState(1);
            surfaceIntact = true;
            int posXPixels = (posX >> 10) - (cellWidths[0] >> 1);
            int posYPixels = (posY >> 10) - cellHeights[0];
            walkSprite.setPosition(posXPixels, posYPixels);
            digDownSprite.setPosition(posXPixels, posYPixels);
            digSideSprite.setPosition(posXPixels, posYPixels);
            // Rows down to groundY start open across the full width; rows below are marked solid
            // (left = screenWidth, right = 0).
            for (int i = 0; i<screenHeight; i++) {
                if (i<=groundY) {
                    leftWallRow[i] = 0;
                    rightWallRow[i] = screenWidth;
                }
                else {
                    leftWallRow[i] = screenWidth;
                    rightWallRow[i] = 0;
                }
            }
            // Targets keep 8 px from the sides and start 16 px below the surface. On a 208 px
            // screen with groundY 50, y is 66 plus randomInt(126).
            for (int i = 0; i<3; i++) {
                targetX[i] = 8 + GameScreen.randomInt(screenWidth-16);
                targetY[i] = groundY + 16 + GameScreen.randomInt(screenHeight-(groundY)-32);
            }
        } else if (sceneId==1) {
            // randomInt(2) decides whether a prompt is pending from the start; generateAnswer
            // prepares a fresh code either way.
            promptMode = (byte)GameScreen.randomInt(2);
            countdown = 5000 + GameScreen.randomInt(10000);
            digitIndex = 0;
            if (promptMode==0) this.hero.playAnimation("sweating", true);
            else this.hero.playAnimation("still", false);
            generateAnswer();
        }
        else if (sceneId==2) {
            // The map is read on every attempt and its open spans are rescanned, because buildMap
            // below both narrows spans and writes ledge tiles.
            mapTiles = game.readMapFile("/flf.map");
            colStartRow = new int[game.mapHeight];
            colLength = new int[game.mapHeight];
            // Rows 0 to 3 are fully open. Below them the span starts at the first empty (0) tile
            // and runs to the next non-empty one: tiles 5,0,0,0,7 give start 1 and length 3.
            for (int row = 0; row < game.mapHeight; row++) {
                int rowBase = row*game.mapWidth;
                if (row < 4) {
                    colStartRow[row] = 0;
                    colLength[row] = game.mapWidth;
                } else {
                    colStartRow[row] = -1;
                    colLength[row] = -1;
                    for (int j = 0; j < game.mapWidth; j++) {
                        if (mapTiles[rowBase + j] == 0 && colStartRow[row] == -1) colStartRow[row] = j;
                        if (mapTiles[rowBase + j] != 0 && colStartRow[row] != -1 && colLength[row] == -1) colLength[row] = j - colStartRow[row];
                    }
                }
            }
            // buildMap both reads these spans and narrows the ledge rows.
            buildMap();
            // Start at the top, horizontally centred: (map width in px - sprite width) / 2, then
            // shifted into fixed point.
            posY = 0;
            posX = game.mapWidth*16;
            posX-=spriteWidth;
            posX>>=1;
            posX <<= 10;

            velX = 0;
            velY = 0;
            // Variant 2 starts 96 px further left and 16 px lower, already drifting right at the
            // velX cap of 3072.
            if (variant == 2) {
                posX-=96 << 10;
                posY+=16 << 10;
                velX = 3072;
                steerDir = 0;
                // A zero delta sets the frame and velY = 0, but movePlayer still applies velX
                // once, moving the sprite 3 px.
                updateSteering(0);
            }
            // Syncs the sprite and the view with the start position without moving.
            movePlayer(0, 0);
            // cloudCounts is zero for scenes 0 and 1, so only scenes 2 to 5 divide by it.
            int spacing = (game.mapHeight*16 - cloudMargin) / cloudCount;
            game.initClouds(cloudCount, game.mapWidth * 16, cloudStartY, spacing, 0);
        }
        else if (sceneId==3) {
            mapTiles = game.readMapFile("/hl.map");
            buildMap();
            // Variant 2 replaces six tile ids with others across the whole map, including the
            // tiles buildMap has just placed.
            if (variant == 2) {
                for (int i = game.mapWidth * game.mapHeight - 1; i >= 0; i--) {
                    byte tile = mapTiles[i];
                    switch (tile) {
                        case 10: mapTiles[i] = 34; break;
                        case 17: mapTiles[i] = 39; break;
                        case 18: mapTiles[i] = 35; break;
                        case 19: mapTiles[i] = 36; break;
                        case 24: mapTiles[i] = 37; break;
                        case 25: mapTiles[i] = 38; break;
                    }
                }
            }
            // With groundY 24 px above the map bottom, the row checkTileHit finds under the feet
            // is mapHeight - 2, the row where buildMap cuts pits.
            groundY = game.mapHeight*16 - 24;
            // 65536 is 64 px in fixed point.
            posX = 65536;
            posY = (groundY - spriteHeight) << 10 ;
            velX = 0;
            velY = 0;
            setSubState(0);
            // Clouds start one screen height above the map bottom.
            int bgOffset = game.mapHeight*16 - screenHeight;
            game.initClouds(cloudCount, game.mapWidth * 16, bgOffset, cloudSpacing, 0);
            movePlayer(0, 0);
        }
        else if (sceneId==4) {
            posY = groundY;
            maxHeight = 0;
            velY = 0;
            subState = 0;
            charges = 3;
            mainSprite.play(idleSeq, 10, true);
            directionChanged = false;
            // Over successive starts scoreIndex goes 2, 1, 0, 2 and so on; the first start wraps
            // from 0 down to 2.
            scoreIndex--;
            if (scoreIndex<0) scoreIndex = scoreThresholds.length - 1;
        }
        else if (sceneId==5) {
            // The player stands centred in the map width on groundY, in fixed point.
            posX = game.mapWidth*16;
            posX-=cellWidths[variant];
            posX>>=1;
            posX <<= 10;

            posY = groundY - cellHeights[variant];
            posY <<= 10;
            setSubState(0);
            int mapPixelWidth = game.mapWidth*16;
            int mapPixelHeight = game.mapHeight*16;
            // Target x is kept at least 32 px from both map sides, and y is 32 plus a quarter of
            // the map height plus randomInt of half of it.
            targetCenterX = GameScreen.randomInt(mapPixelWidth);
            targetCenterY = 32 + (mapPixelHeight>>2) + GameScreen.randomInt(mapPixelHeight>>1);
            if (targetCenterX<32) {
                targetCenterX=32;
            }
            if (targetCenterY<32) {
                targetCenterY=32;
            }
            if (targetCenterX+32>mapPixelWidth) {
                targetCenterX=mapPixelWidth-32;
            }
            ballVisible = false;
            // Wind is a base strength per mode plus a random part, then given a random sign. The
            // same value, scaled by 1024, goes to initClouds.
            windSpeed = windRange[variant] + GameScreen.randomInt(100);
            if (GameScreen.randomInt(2)!=0) windSpeed = -windSpeed;
            // The frame is (windSpeed + 240) * 6 / 480: no wind gives 3, -239 gives 0 and 239
            // gives 5.
            windSprite.setFrame((windSpeed + windMax) * 6 / (windMax<<1));
            // setSubState(0) above has just put camX and camY on the player's centre.
            game.centerView(camX>>10, camY>>10);
            int destX = targetCenterX - (posX >> 10);
            // Aiming starts toward the target's side: 0 when it lies to the right, otherwise 128
            // steps, which gives frame 128 / 19 = 6.
            aimAngle = destX > 0 ? 0 : 2 << 16;
            mainSprite.setFrame((aimAngle>>10) / 19);
            mainSprite.setPosition(posX >> 10, posY >> 10);
            game.initClouds(cloudCount, game.mapWidth * 16, cloudStartY, cloudSpacing, windSpeed << 10);
        }
        // Every start or restart goes through the 3000 ms intro with no result.
        result = 0;
        state = STATE_INTRO;
        stateTimer = 3000;
        game.setSoftKeyLabels(Localizer.getString(95), null);
    }

    /**
     * Leaves the intro for play, sets the soft keys (scenes 4 and 5 get a left label too) and
     * clears the keys.
     */
    public final void startPlay() {
        game.applyMoodDrift();
        game.setSoftKeyLabels(null, Localizer.getString(77));
        this.state = 1;
        this.keysHeld = 0;
        this.keysPressed = 0;
        if (this.sceneId==4) {
            game.setSoftKeyLabels(Localizer.getString(59), Localizer.getString(77));
        }
        else if (this.sceneId==5) {
            game.setSoftKeyLabels(Localizer.getString(87), Localizer.getString(77));
        }
    }

    /**
     * Standard pause menu of three items: resume, sound toggle and exit. With open set it saves
     * what resume restores and builds the list; otherwise it runs the highlighted item. The toggle
     * saves a record and relabels its item in place, so the menu stays open.
     */
    public final void handleMenu(boolean open) {
        if (open) {
            this.prevState = this.state;
            this.savedLeftLabel = this.game.leftSoftLabel;
            this.savedRightLabel = this.game.rightSoftLabel;
            this.menuIndex = 0;
            this.menuItems = new String[] {Localizer.getString(52), this.game.soundManager.soundEnabled ? Localizer.getString(93) : Localizer.getString(92), Localizer.getString(82)};
            this.game.setSoftKeyLabels(Localizer.getString(85), Localizer.getString(50));
            this.state = STATE_MENU;
        } else {
            switch (menuIndex) {
                case 0:
                    this.state = this.prevState;
                    this.game.setSoftKeyLabels(this.savedLeftLabel, this.savedRightLabel);
                    break;
                case 1:
                    boolean newSoundEnabled = !this.game.soundManager.soundEnabled;
                    this.game.soundManager.setEnabled(newSoundEnabled);
                    this.game.saveRecord("LAL", 0);
                    this.menuItems[1] = newSoundEnabled ? Localizer.getString(93) : Localizer.getString(92);
                    break;
                case 2:
                    requestExit();
                    break;
            }
        }
        // Cleared so that the press which opened or closed the menu is not seen again by code
        // later in this update.
        this.keysHeld = 0;
        this.keysPressed = 0;
    }

    public final void requestExit() {
        state = STATE_EXITING;
        game.setSoftKeyLabels(null, null);
    }

    /**
     * Scene 5 adds a fourth item that enters the free camera, and while in free camera the open
     * key goes back to aiming. In flight it uses the standard menu. Play does not change subState
     * while the menu is open, so opening and selecting always use the same item list.
     */
    public final void handleSoftKey(boolean open) {
        if (sceneId==5) {
            if (subState==2) {
               handleMenu(open);
               return;
            }
            if (open) {
                // In free-camera mode the back key returns to aiming instead of opening the menu.
                if (subState==3) {
                    setSubState(0);
                }
                else {
                    this.prevState = this.state;
                    this.savedLeftLabel = game.leftSoftLabel;
                    this.savedRightLabel = game.rightSoftLabel;
                    this.state = STATE_MENU;
                    this.menuIndex = 0;
                    this.menuItems = new String[] {Localizer.getString(52), game.soundManager.soundEnabled ? Localizer.getString(93) : Localizer.getString(92), Localizer.getString(65), Localizer.getString(82)};
                    game.setSoftKeyLabels(Localizer.getString(85), Localizer.getString(50));
                }
            } else {
                switch (this.menuIndex) {
                    case 0:
                        this.state = this.prevState;
                        game.setSoftKeyLabels(this.savedLeftLabel, this.savedRightLabel);
                        break;
                    case 1:
                        boolean newSoundEnabled = !game.soundManager.soundEnabled;
                        game.soundManager.setEnabled(newSoundEnabled);
                        game.saveRecord("LAL", 0);
                        menuItems[1] = newSoundEnabled ? Localizer.getString(93) : Localizer.getString(92);
                        break;
                    case 2:
                        state = prevState;
                        game.setSoftKeyLabels(savedLeftLabel, savedRightLabel);
                        // Resumes play and switches to the free camera, which starts centred on
                        // the current view.
                        setSubState(3);
                        break;
                    case 3:
                        requestExit();
                        break;
                }
            }
            keysHeld = 0;
            keysPressed = 0;
        } else {
            handleMenu(open);
        }
    }

    /**
     * points is the result value: 0 is a failure and plays the fail music, anything above 0 plays
     * the success music.
     */
    public final void showResult(int points) {
        result = (byte)points;
        // Reports the points to the game and moves to the result screen, where update's shared
        // switch offers replay or exit.
        game.addSkillScore(result);
        state = 4;
        game.setSoftKeyLabels(Localizer.getString(95), Localizer.getString(82));
        game.soundManager.playSound(points>0?okSoundId:failSoundId);
    }

    /**
     * Formats ms as mm:ss, padding each part to two digits by adding 100 and dropping the first
     * character: 45000 gives "00" and "45". timeDisplayed is set 1000 above ms, so the first tick
     * rebuilds the text.
     */
    public final void setTimer(int ms) {
        this.timeLeft = ms;
        this.timeDisplayed = ms + 1000;
        this.timeText = (new StringBuffer()).append(Integer.toString(100 + this.timeLeft / 1000 / 60).substring(1)).append(":").append(Integer.toString(100 + this.timeLeft / 1000 % 60).substring(1)).toString();
    }

    /**
     * Subtracts delta, clamps at 0 and returns true on every call once time has run out. The text
     * is rebuilt when more than 1000 ms have passed since the last rebuild: starting from
     * setTimer(45000), a first tick of 50 already shows 00:44.
     */
    public final boolean tickTimer(int delta) {
        boolean timerExpired = false;
        timeLeft -= delta;
        if (timeLeft < 0) {
            timeLeft = 0;
            timerExpired = true;
        }
        if (timeDisplayed - timeLeft > 1000) {
            int secondsLeft = timeLeft / 1000;
            timeText = (new StringBuffer()).append(Integer.toString(100 + secondsLeft / 60).substring(1)).append(":").append(Integer.toString(100 + secondsLeft % 60).substring(1)).toString();
            timeDisplayed = timeLeft;
        }
        return timerExpired;
    }

    /**
     * Stores the player mode and, for scenes 0, 3 and 5, performs its entry action; other scenes
     * only store the value.
     */
    public final void setSubState(int x) {
        subState = x;
        if (sceneId==0) {
            switch (subState) {
                case 0: walkSprite.play(walkLeftFrames, animSpeed, true); break;
                case 1: walkSprite.play(walkRightFrames, animSpeed, true); break;
                case 2: digSideSprite.play(digLeftFrames, animSpeed, true); break;
                case 3: digSideSprite.play(digRightFrames, animSpeed, true); break;
                case 4: digDownSprite.play(drillFrames, animSpeed, true); break;
                case 5: effectSprite.play(bounceFrames, animSpeed, true); break;
            }
        }
        else if (sceneId==5) {
            switch (subState) {
                case 0:
                    ballVisible = false;
                    // Parks the arrow sprite just off the map's top-left while no ball is in play.
                    arrowSprite.setPosition(-ballWidths[variant], -ballHeights[variant]);
                    camX = posX + (cellWidths[variant]>>1 << 10);
                    camY = posY + (cellHeights[variant]>>1 << 10);
                    game.setSoftKeyLabels(Localizer.getString(87), Localizer.getString(77));
                    windSprite.setFrame((windSpeed + windMax) * 6 / (windMax<<1));
                    break;
                case 1: // charging the shot power
                    game.soundManager.playSound(posSoundId);
                    power=0;
                    // Charging starts at power 0 and rises 160 units per ms.
                    powerStep=160;
                    break;
                case 2: // ball launched
                    game.soundManager.playSound(posSoundId);
                    ballVisible = true;
                    // The ball starts at the player's centre.
                    ballX = posX + (cellWidths[variant] >> 1 << 10);
                    ballY = posY + (cellHeights[variant] >> 1 << 10);
                    int theta = (aimAngle>>10);
                    // power runs 0..140*1024-1, so speed runs 0 up to the launch strength - 1
                    // (0..249 here). Multiplying before dividing keeps precision, and 250 * 143359
                    // still fits an int.
                    int speed = launchStrengths[variant] * power/(140*1024);
                    // Each component is a table value times speed, giving fixed-point velocities.
                    // y is negated because screen y grows downward.
                    ballVelX = sineTable[((theta + 64) & 255)] * speed;
                    ballVelY = -sineTable[(theta & 255)] * speed;
                    game.setSoftKeyLabels(null, Localizer.getString(77));
                    break;
                case 3: // free camera scrolling
                    // Precedence makes this (viewX + half the width) << 10, the current view
                    // centre in fixed point.
                    camX = game.viewX + (screenWidth>>1) << 10;
                    camY = game.viewY + (screenHeight>>1) << 10;
                    game.setSoftKeyLabels(null, Localizer.getString(50));
                    break;
            }
        }
        else if (sceneId==3) {
            switch(subState) {
                case 0: mainSprite.play(runSeqs[variant], animSpeed, true); break;
                case 1: 
                    game.soundManager.playSound(posSoundId);
                    mainSprite.play(jumpSeqs[variant], animSpeed, true);
                    // A jump starts at the variant's upward velocity, and update then adds gravity
                    // to it.
                    velY = jumpVelocities[variant];
                    break;
                case 2: 
                    game.soundManager.playSound(posSoundId);
                    mainSprite.play(duckSeqs[variant], animSpeed, true);
                    // A duck lasts up to 2000 ms, which is also the full length of the meter in
                    // paint.
                    duckTimer=2000;
                    break;
                case 3: 
                    game.soundManager.playSound(negSoundId);
                    mainSprite.play(fallSeqs[variant], animSpeed, true); 
                    break;
                case 5: effectSprite.setPosition(posX>>10, posY>>10); effectSprite.play(effectFrames, animSpeed, true); break;
            }
        }
    }

    /**
     * Moves left by mx fixed units, then checks the 12 rows from the feet upward. If the new x
     * lies left of any row's open span, it snaps to that edge and returns false. posY must be at
     * least 11 px so the rows stay inside the array.
     */
    public final boolean tryMoveLeft(int mx) {
        posX-=mx;
        int posXPixels = posX >> 10;
        int posYPixels = posY >> 10;
        for (int i = 0; i<12; i++) {
            if (posXPixels<leftWallRow[posYPixels - i]) {
                posX=leftWallRow[posYPixels - i]<<10;
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of tryMoveLeft against the right edges of the rows.
     */
    public final boolean tryMoveRight(int mx) {
        posX+=mx;
        int posXPixels = posX >> 10;
        int posYPixels = posY >> 10;
        for (int i = 0; i<12; i++) {
            if (posXPixels>rightWallRow[posYPixels - i]) {
                posX=rightWallRow[posYPixels - i]<<10;
                return false;
            }
        }
        return true;
    }

    /**
     * Moves left and widens the tunnel to 9 px left of the player in the 12 rows up from the feet.
     * It returns false only when that point would be off screen, with posX already moved. The dig
     * sound starts only if a row changed and the sound is not already playing.
     */
    public final boolean tryDigLeft(int mx) {
        posX-=mx;
        int posXPixels = posX >> 10;
        int posYPixels = posY >> 10;
        if (posXPixels-9<0) return false;
        boolean dug = false;
        posXPixels-=9;
        for (int i = 0; i<12; i++) {
            if (posXPixels<leftWallRow[posYPixels - i]) {
                leftWallRow[posYPixels - i] = posXPixels;
                dug = true;
            }
        }
        if (dug && !game.soundManager.isPlaying(digSoundId)) game.soundManager.playSound(digSoundId);
        return true;
    }

    /**
     * Mirror of tryDigLeft: widens to 9 px right and fails once that point reaches screenWidth.
     */
    public final boolean tryDigRight(int mx) {
        posX+=mx;
        int posXPixels = posX >> 10;
        int posYPixels = posY >> 10;
        if (posXPixels+9>=screenWidth) return false;
        boolean dug = false;
        posXPixels+=9;
        for (int i = 0; i<12; i++) {
            if (posXPixels>rightWallRow[posYPixels - i]) {
                rightWallRow[posYPixels - i] = posXPixels;
                dug = true;
            }
        }
        if (dug && !game.soundManager.isPlaying(digSoundId)) game.soundManager.playSound(digSoundId);
        return true;
    }

    /**
     * Moves down by my and, within 16 px of the screen bottom, clamps one pixel higher and returns
     * false. A solid row it reaches is opened 13 px wide, from x - 6 to x + 6; rows already open
     * stay as they are, and it still returns true.
     */
    public final boolean tryDigDown(int my) {
        posY+=my;
        int posXPixels = posX >> 10;
        int posYPixels = posY >> 10;
        if (posYPixels>=screenHeight-16) {
            posY=(screenHeight-16-1)<<10;
            return false;
        }
        if (leftWallRow[posYPixels]==screenWidth) {
            leftWallRow[posYPixels]=posXPixels-6;
            rightWallRow[posYPixels] = posXPixels + 6;
            if (!game.soundManager.isPlaying(digSoundId)) game.soundManager.playSound(digSoundId);
        }
        return true;
    }

    /**
     * The first dig down opens the feet row and the row above it, 13 px wide, which also ends
     * surfaceIntact. Later calls only switch to substate 4, and it always returns true.
     */
    public final boolean startDigDown() {
        int posXPixels = posX >> 10;
        int posYPixels = posY >> 10;
        if (surfaceIntact) {
            surfaceIntact = false;
            for (int i = 0; i<2; i++) {
                leftWallRow[posYPixels - i] = posXPixels-6;
                rightWallRow[posYPixels - i] = posXPixels + 6;
            }
        }
        setSubState(4);
        return true;
    }

    /**
     * Starts a side dig if earth lies within 9 px in that direction in any of the 12 body rows,
     * with the probe clamped to the screen. When the way is open it returns false and changes
     * nothing, so callers can turn and walk instead.
     */
    public final boolean tryStartDig(boolean direction) {
        int posXPixels = posX >> 10;
        int posYPixels = posY >> 10;
        if (direction) {
            posXPixels-=9;
            if (posXPixels<0) posXPixels=0;
            for (int i = 0; i<12; i++) {
                if (posXPixels<=leftWallRow[posYPixels - i]) {
                    setSubState(2);
                    return true;
                }
            }
        } else {
            posXPixels+=9;
            if (posXPixels>screenWidth) posXPixels=screenWidth;
            for (int i = 0; i<12; i++) {
                if (posXPixels>=rightWallRow[posYPixels - i]) {
                    setSubState(3);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a code of 3 + randomInt(3) random decimal digits as text.
     */
    public final void generateAnswer() {
        int digits = 3 + GameScreen.randomInt(3);
        answerDigits = "";
        for (int i = 0; i<digits; i++) {
            answerDigits =answerDigits+Integer.toString(GameScreen.randomInt(10));
        }
    }

    /**
     * Scene 3 places alternating obstacles along the bottom rows. Other scenes narrow chosen rows
     * of the shaft into ledges, writing tiles into mapTiles and updating the row spans that
     * checkCollisionBelow reads.
     */
    public final void buildMap() {
        if (sceneId==3) {
            int columnsToFeature = 0;
            for (int col = 10; col < game.mapWidth - 8; col++) {
                // Post-decrement: since columnsToFeature starts at 0, column 10 already places a
                // feature. Each feature then sets a spacing of 15 + randomInt(10) columns before
                // the next.
                if (columnsToFeature-- == 0) {
                    columnsToFeature = 15 + GameScreen.randomInt(10);
                    // An odd spacing draws an overhang in rows mapHeight - 5 and mapHeight - 4, an
                    // even one a pit in rows mapHeight - 2 and mapHeight - 1.
                    if ((columnsToFeature & 1) > 0) { // overhang
                        // Overhang length is 2 + variant + randomInt(variant + 1), plus 2 for
                        // variant 1 or 4 for variant 2. Variant 1 with a random part of 1 gives 2
                        // + 1 + 1 + 2 = 6.
                        int overhangLength = 2 + variant + GameScreen.randomInt(variant + 1);
                        switch (variant) {
                            case 1: overhangLength+=2; break;
                            case 2: overhangLength+=4; break;
                        }
                        int idx = (game.mapHeight-5) * game.mapWidth;
                        int colIndex = col;
                        // Upper row: an end tile, overhangLength filler tiles, then the other end
                        // tile. The lower row starts at the same column and runs two tiles
                        // further.
                        mapTiles[idx+(colIndex++)] = 19;
                        for (int b = 0; b<overhangLength; b++) mapTiles[idx+(colIndex++)] = 10; 
                        mapTiles[idx+colIndex] = 18;
                        colIndex = col;
                        int nextIdx = idx + game.mapWidth;
                        mapTiles[nextIdx+(colIndex++)] = 31;
                        for (int b = 0; b<overhangLength; b++) mapTiles[nextIdx+(colIndex++)] = (byte)(32+GameScreen.randomInt(2)); 
                        mapTiles[nextIdx+(colIndex++)] = 30;
                        mapTiles[nextIdx+(colIndex++)] = 24;
                        mapTiles[nextIdx+(colIndex)] = 25;
                    } else { // pit
                        // The pit opens 2 empty tiles in the ground row, plus 0, 2 or 3 more by
                        // variant. In the row below, only those extra tiles are empty.
                        int extraPitWidth = 0;
                        if (variant==0) extraPitWidth = 0;
                        else if (variant==1) extraPitWidth = 2;
                        else extraPitWidth = 3;
                        int idx = (game.mapHeight-2) * game.mapWidth;
                        int colIndex = col;
                        mapTiles[idx+(colIndex++)] = 18;
                        mapTiles[idx+(colIndex++)] = 0; 
                        mapTiles[idx+(colIndex++)] = 0;
                        for (int b = 0; b<extraPitWidth; b++) mapTiles[idx+(colIndex++)] = 0; 
                        mapTiles[idx+colIndex] = 19;
                        colIndex = col;
                        int nextIdx = idx + game.mapWidth;
                        mapTiles[nextIdx+(colIndex++)] = 30;
                        mapTiles[nextIdx+(colIndex++)] = 24;
                        mapTiles[nextIdx+(colIndex++)] = 25;
                        for (int b = 0; b<extraPitWidth; b++) mapTiles[nextIdx+(colIndex++)] = 0; 
                        mapTiles[nextIdx+(colIndex)] = 31;
                    }
                }
            }
            return;
        }
        // Scene 2 ledges: the first falls on row 8, then each next one after 5 + randomInt(3)
        // rows, one row more outside variant 2. Sides alternate, starting with the left.
        boolean ledgeOnLeft = true;
        int rowsToLedge = 5;
        // The narrowing step is offset + randomInt(maxNarrowing - offset), taken from the open
        // width of row 4.
        int maxNarrowing = colLength[4]-1;
        if (variant!=0) maxNarrowing--;
        for (int row = 4; row < game.mapHeight; row++) {
            rowsToLedge--;
            if (rowsToLedge==0) {
                rowsToLedge = 5+GameScreen.randomInt(3);
                if (variant!=2) rowsToLedge++;
                int start = colStartRow[row];
                int blocks = colLength[row];
                int offset = 2 + variant;
                if (ledgeOnLeft) {
                    // A left ledge moves the span's start right by that step, at least 2 tiles,
                    // and shortens the length so the right end stays put.
                    colStartRow[row]+=offset+GameScreen.randomInt(maxNarrowing-offset);
                    if (colStartRow[row] < start || colStartRow[row] - start < 2) {
                        colStartRow[row]=start+2;
                    }
                    colLength[row] = start + blocks - colStartRow[row];
                } else {
                    // A right ledge shortens the span by the same kind of step, by at least 2
                    // tiles.
                    colLength[row]-=offset+GameScreen.randomInt(maxNarrowing-offset);
                    if (colLength[row] > blocks || blocks - colLength[row] < 2) {
                        colLength[row]=blocks-2;
                    }
                }
                int mapStart = row * game.mapWidth;
                // For a left ledge, tiles run from one column left of the old start up to the new
                // start: an end cap, filler, then two closing tiles. A right ledge is drawn the
                // same way, leftward from the old right end.
                if (start!=colStartRow[row]) {
                    byte ledgeEnd = 28;
                    int colIndex = start - 1;
                    mapTiles[mapStart + colIndex++] = ledgeEnd;
                    for (; colIndex < colStartRow[row] - 2; colIndex++) {
                        mapTiles[mapStart + colIndex] = 23;
                    }
                    mapTiles[mapStart + (colIndex++)] = 24;
                    mapTiles[mapStart + colIndex] = 25;
                } else if (blocks != colLength[row]) {
                    byte ledgeEnd = 29;
                    int colIndex = start + blocks;
                    mapTiles[mapStart + (colIndex--)] = ledgeEnd;
                    for (; colIndex > colStartRow[row] + colLength[row] + 2 - 1; colIndex--) {
                        mapTiles[mapStart + colIndex] = 23;
                    }
                    mapTiles[mapStart + (colIndex--)] = 26;
                    mapTiles[mapStart + colIndex] = 27;
                }
                ledgeOnLeft = !ledgeOnLeft;
            }
        }
    }

    /**
     * Moves by fixed-point dx and dy, centres the view on the sprite's middle and places the
     * sprite at its new top-left.
     */
    public final void movePlayer(int dx, int dy) {
        posX+=dx;
        posY+=dy;
        int posXPixels = posX >> 10;
        int posYPixels = posY >> 10;
        game.centerView(posXPixels + (spriteWidth >> 1), posYPixels + (spriteHeight >> 1));
        mainSprite.setPosition(posXPixels, posYPixels);
    }

    /**
     * Held left or right changes velX by 3 per ms up to 4096 either way. With neither held it
     * decays by delta units, e.g. 2000 to 1950 at delta 50, and snaps to 0 below 256. velX is
     * added once per update, while the fall is 25 units per ms.
     */
    public final void updateSlowDrift(int delta) {
        mainSprite.advance(delta);
        if ((keysHeld & 8) != 0) {
            velX-=3 * delta;
            if (velX < -4096) velX = -4096;
        } else if ((keysHeld & 4) != 0) {
            velX+=3 * delta;
            if (velX > 4096) velX = 4096;
        } else if (velX != 0) {
            int direction = velX>0?1:-1;
            velX-=(direction * 1024 * delta) >> 10;
            if (velX * direction < 256) velX = 0;
        }

        movePlayer(velX, 25 * delta);
        checkCollisionBelow(spriteWidth >> 1);

        int playerFeetY = posY >> 10;
        if (playerFeetY>game.mapHeight * 16) { 
            showResult(dropRewards[variant]);
        }
    }

    /**
     * Same as updateSlowDrift, except that released speed decays half as fast and snaps to 0 only
     * below 64.
     */
    public final void updateFastDrift(int delta)
    {
        mainSprite.advance(delta);
        if ((keysHeld & 8) != 0) {
            velX-=3 * delta;
            if (velX < -4096) velX = -4096;
        } else if ((keysHeld & 4) != 0) {
            velX+=3 * delta;
            if (velX > 4096) velX = 4096;
        } else if (velX != 0) {
            int direction = velX>0?1:-1;
            velX-=(direction * 512 * delta) >> 10;
            if (velX * direction < 64) velX = 0;
        }

        movePlayer(velX, 25 * delta);
        checkCollisionBelow(spriteWidth >> 1);

        int playerFeetY = posY >> 10;
        if (playerFeetY>game.mapHeight * 16) {
            showResult(dropRewards[variant]);
        }
    }

    /**
     * Direction keys set the steering sign only on a new press. velX then keeps changing by 4 per
     * ms, up to 3072 either way.
     */
    public final void updateSteering(int delta)
    {
        if((keysPressed & 8)!=0) steerDir = -4;
        else if((keysPressed & 4)!=0) steerDir = 4;
        velX += steerDir*delta;
        if (velX < -3072) velX = -3072;
        if (velX > 3072) velX = 3072;
        // Seven lanes from velX, with the sprite frame equal to the lane. The further from
        // straight down, the slower the fall: lane 3 falls 60 units per ms, lanes 0 and 6 only 15.
        int laneIndex;
        if (velX < -2457) laneIndex = 6;      // far left
        else if (velX < -921) laneIndex = 5;
        else if (velX < -307) laneIndex = 4;
        else if (velX > 2457) laneIndex = 0;    // far right
        else if (velX > 921) laneIndex = 1;
        else if (velX > 307) laneIndex = 2;
        else laneIndex = 3;

        switch(laneIndex) {
            case 0: case 6: velY = 15 * delta; break;
            case 1: case 5: velY = 15 * 2 * delta; break;
            case 2: case 4: velY = 15 * 3 * delta; break;
            default:        velY = 15 * 4 * delta; break;
        }
        mainSprite.setFrame(laneIndex);
        movePlayer(velX, velY);
        checkCollisionBelow(spriteWidth >> 1);

        int playerFeetY = posY >> 10;
        if (playerFeetY>game.mapHeight * 16) {
            showResult(dropRewards[variant]);
        }
    }

    /**
     * Checks the sprite against each map row it covers, ignoring 8 px at its top and bottom. width
     * is an inset from each side: a 31 px sprite at x 100 with inset 15 tests x 115 and 116, both
     * in tile 7. A test point outside the row's open span fails the drop, and the first row past
     * the map end stops the check.
     */
    public final void checkCollisionBelow(int width)
    {
        int x = posX >> 10;
        int srcRow = posY >> 10;
        int playerTopRow = (srcRow + 8) / 16;
        int playerBottomRow = (srcRow + spriteHeight - 8) / 16;

        for (int row = playerTopRow; row <= playerBottomRow; row++)
        {
            if (row >= game.mapHeight) return;
            int leftTile = (x + width) / 16;
            if (leftTile < colStartRow[row]) {
                showResult(0);
                return;
            }
            int rightTile = (x + spriteWidth - width) / 16;
            if (rightTile >= colStartRow[row] + colLength[row]) {
                showResult(0);
                return;
            }
        }
    }

    /**
     * posY >> 10 is the sprite top in scene 3; currentRow is its tile row, and (top + height) / 16
     * is the row under the feet. Running fails if the top row is solid at both the centre column
     * and the one left of it. Running or ducking over an empty tile below starts a fall. A jump
     * fails if the top row or the next row is solid at the centre, and ducking skips the head
     * test.
     */
    public final void checkTileHit(int width, int height) {
        int playerCenterX = (posX >> 10) + (width >> 1);
        int playerFeetY = posY >> 10;
        int centerTileX = playerCenterX / 16;
        int currentRow = playerFeetY / 16;
        switch (subState) {
            case 0:
                if (mapTiles[(currentRow * game.mapWidth) + centerTileX] != 0 && mapTiles[(currentRow * game.mapWidth) + centerTileX - 1] != 0) { showResult(0); }
                int targetRow = (playerFeetY + height) / 16;
                if (mapTiles[(targetRow * game.mapWidth) + centerTileX] == 0) { setSubState(3); return; }
                break;
            case 1:
                if (mapTiles[(currentRow * game.mapWidth) + centerTileX] != 0 || mapTiles[((currentRow + 1) * game.mapWidth) + centerTileX] != 0) showResult(0);
                break;
            case 2:
                targetRow = (playerFeetY + height) / 16;
                if (mapTiles[(targetRow * game.mapWidth) + centerTileX] == 0) { setSubState(3); return; }
                break;
        }
    }

    /**
     * Spends one charge on a burst and sets substate 2, so the flame starts after the burst
     * animation; spending the last one also clears the left soft-key label. With no charge left it
     * plays the negative sound and returns false.
     */
    public final boolean tryJetpack()
    {
        if (charges>0) {
            mainSprite.play(jetBurstSeq, 10, false);
            charges--;
            subState = 2;
            if (charges==0) {
                game.setSoftKeyLabels(null, Localizer.getString(77));
            }
        } else {
            game.soundManager.playSound(negSoundId);
            return false;
        }
        return true;
    }

    /**
     * Stops all sounds and loads this scene's effects, then the fail and success music that
     * showResult plays for every scene.
     */
    public final void loadSounds() {
        game.soundManager.stopAll();
        if (sceneId==1) {
            posSoundId = game.soundManager.loadSound("pos", 10);
            negSoundId = game.soundManager.loadSound("neg", 9);
            explosionSoundId = game.soundManager.loadSound("explosion", 8);
        }
        else if (sceneId==4) {
            jetSoundId = game.soundManager.loadSound("jetpack", 9);
            negSoundId = game.soundManager.loadSound("neg", 8);
        }
        else if (sceneId==0) {
            digSoundId = game.soundManager.loadSound("dig", 10);
        }
        else if (sceneId==3) {
            posSoundId = game.soundManager.loadSound("pos", 10);
            negSoundId = game.soundManager.loadSound("neg", 9);
        }
        else if (sceneId==5) {
            posSoundId = game.soundManager.loadSound("pos", 10);
            negSoundId = game.soundManager.loadSound("neg", 9);
        }
        failSoundId = game.soundManager.loadMusic("mgfail", 1);
        okSoundId = game.soundManager.loadMusic("mgok", 1);
    }

    // arc lookup in the acos10.dat table, input clamped to [-1024, 1024]
    public final int acosLookup(int idx) {
        if (idx < -0x400) idx = -0x400;
        if (idx > 0x400) idx = 0x400;
        // idx + 1024 maps the clamped range onto indices 0..2048, which is why acosTable has 2049
        // entries.
        return this.acosTable[idx + 1024];
    }

    // fixed-point square root (10 fractional bits) by Newton iterations
    public static final int sqrtFixed(int x) {
        // Starting from x itself, ten Newton steps approach sqrt(x * 1024), the root in the same
        // fixed-point scale: 4096 (4.0) goes 2560, 2099, 2048 and stays at 2048 (2.0). x << 10
        // fits an int only for x below 2^21.
        if (x == 0) return 0;
        int un = x << 10;
        int un1 = x + un / x >> 1;
        int un2 = un1 + un / un1 >> 1;
        int un3 = un2 + un / un2 >> 1;
        int un4 = un3 + un / un3 >> 1;
        int un5 = un4 + un / un4 >> 1;
        int un6 = un5 + un / un5 >> 1;
        int un7 = un6 + un / un6 >> 1;
        int un8 = un7 + un / un7 >> 1;
        int un9 = un8 + un / un8 >> 1;
        return un9 + un / un9 >> 1;
    }
}
