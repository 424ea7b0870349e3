package game.screens;

import game.game_2;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable {

    /**
     * Ascending start offsets, one per entry; a new entry must keep the order.
     */
    private static final int[] levelOffsets = { 0, 2502, 8754, 13756, 18758, 22510, 32312, 42314, 47316, 49818, 56070, 61072, 66074, 68076 };

    /**
     * Frame sequences, each a list of frame indices played in turn; lengths vary from 1 to 12.
     */
    private static final byte[][] animSequences = {
        new byte[]{0, 1}, new byte[]{10}, new byte[]{2, 3, 4, 5, 3, 6}, new byte[]{7}, new byte[]{9},
        new byte[]{11, 12, 13, 14, 15, 14, 15, 14, 15, 14, 15, 13}, new byte[]{11, 12, 16, 17, 11}, new byte[]{19}, new byte[]{0, 1, 2, 3}, new byte[]{18},
        new byte[]{8}, new byte[]{20, 21, 22, 23, 24, 25, 26, 27}
    };

    /**
     * These four must stay below animSequences, because static fields initialise in source order
     * and reading the table earlier throws NullPointerException. Sequences 3 and 10 hold one frame
     * each, so min equals max: 7 and 7, then 8 and 8.
     */
    private static final byte moveLeftKeyMin  = animSequences[3][0];
    private static final byte moveLeftKeyMax  = animSequences[3][animSequences[3].length - 1];
    private static final byte moveRightKeyMin = animSequences[10][0];
    private static final byte moveRightKeyMax = animSequences[10][animSequences[10].length - 1];

    private int[] itemX;
    private int[] itemY;
    private int[] enemyVelY;
    private int[] colBuffer;
    private int[] rowOffsets;
    private byte pendingAction;
    private Image hudImage2;
    private Image bgImage;
    private int mapWidth;
    private int mapHeight;
    private int mapPixelWidth;
    private int mapPixelHeight;
    private byte[] tileMap;
    private byte[] tileFlags;
    private byte levelIndex;
    private byte levelIndex2;
    private byte mapVariant;
    private byte[] stageData;
    private byte idleCounter;
    private long pauseStartTime;
    private int targetX;
    private int targetY;
    private int menuCount;
    private int playerTargetY;
    private byte hitIndex;
    private int tileCount;
    private int midFrame;
    private Image[] tileImages;
    private Image backgroundImage2;
    private Image hazardImage;
    private Graphics graphics;
    private boolean blinkOn;
    private boolean blinkPending;
    private boolean stageCleared;
    private boolean grounded;
    private boolean onFloatingBlock;
    private int playerX;
    private int playerY;
    private int checkpointX;
    private int checkpointY;
    private int activeIndex;
    private int tileX;
    private int tileY;
    private byte offsetX;
    private byte offsetY;
    private int elapsedTicks;
    private int frameCounter;
    private byte livesLeft;
    private byte energy2;
    private byte energy;
    private byte cooldownTicks;
    private long hitTimeMillis;
    private byte iconFrame;
    private int score;
    private byte bombCount;
    private int hitCount;
    private int menuIndex;
    private int startX;
    private int startY;
    private int crouchOffset;
    private byte animFrame;
    private byte animSet;
    private byte animStep;
    private byte dpadState;
    private byte actorKind;
    private byte damageTaken;
    private long flashTimeMillis;
    private long blinkTimeMillis;
    private long lastInputTime;
    private int lastPlayerX;
    private int groundY;
    private Sprite playerSprite;
    private Sprite alternateSprite;
    private int[] hazardXs;
    private int[] hazardYs;
    private int[] animTimers;
    private int[] animFrames;
    private byte[] objType;
    private boolean[] flags;
    private byte[] objectState;
    private int lastPeriod;
    private int[] blockX;
    private int[] blockY2;
    private int[] blockHitState;
    private long[] blockTimer;
    private int[] bonusX;
    private int[] bonusY;
    private Image bonusImage;
    private Image backgroundImage2Ref;
    private int[] doorPositions;
    private int linkedTileA;
    private int linkedTileB;
    private int[] pickupFlags;
    private int entityCount;
    private byte[] effectTypes;
    private byte[] effectKinds;
    private int[] entityX;
    private int[] entityY;
    private int[] effectValues;
    private long[] effectStartTimes;
    private int[] blockX2;
    private int[] blockY;
    private byte[] animPhase;
    private byte[] blockObjectIndex;
    private byte[] animType;
    private byte[] animDir;
    private Image buttonImage;
    private byte[] actorTypes;
    private byte[] actorSpriteIndex;
    private byte[] doorFlags;
    private byte[] dropItems;
    private int[] actorWorldX;
    private int[] actorWorldY;
    private int[] actorDirections;
    private int[] actorHoldTimer;
    private int[] actorStates;
    private long[] actorTimes;
    private byte[] actorStep;
    private Sprite[] actorSprites;
    private Image[] digitImages;
    private Image arrowImage;
    private Sprite heartSprite;
    private Sprite bounceSprite;
    private boolean isFinalLevel;
    private int[] snowX;
    private int[] snowY;
    private byte[] snowDrift;
    private byte[] floorLayer;
    private byte[] snowSpeed;
    private int[] decorIds;
    private int[] decorXs;
    private int markerIndex;
    private byte[] decorKinds;
    private boolean introDone;
    private int waveOffset;
    private int scoreBase;
    private int lives;
    private int shakeDuration;
    private long shakeStartMillis;
    private byte bottomMargin;
    private byte topMargin;
    private Sprite digitSprite;
    private Image hudImage;
    private Image bannerImage;
    private Image iconImage;
    private Player player;
    private byte selectKey;
    private boolean needsRedraw;
    private boolean sfxEnabled;
    private boolean midiEnabled;
    public byte fontHeight;
    private int menuIndex3;
    private int frameCounter2;
    private long lastHitTime;
    private int keyCode;
    private int prevKey;
    private long lastInputTime2;
    private boolean actionPending;
    public game_2 game = null;
    private boolean loaded;
    private Thread thread;
    private byte gameState;
    private byte nextScreenState;
    private byte menuIndex2;
    private Random random;
    private byte animTicks;
    private byte stepCount;
    private byte animCounter;
    private byte phase;
    private byte messageIndex;
    private byte scrollMax;
    private int[] lineStarts;
    private String[] menuLabels;
    private byte[] menuActions;
    private StringBuffer textBuffer;
    private boolean dirty;
    private boolean inGame;
    private Image background;
    private Image cursorImage;
    private String[] labels;
    private int tileRowCount;
    private int waveOffset2;
    private int stepDelay;
    private int keyRepeat;
    private byte musicId;
    private byte pendingSave;
    private byte musicLoops;
    private boolean soundOn;
    private int level;
    private byte loadedStage;
    private short musicVolume;
    private short cancelTime;
    private RecordStore recordStore = null;

    /**
     * Quarter-wave sine scaled by 1000 in 32 steps of 90/32 degrees, e.g. index 16 (45 degrees)
     * gives 707 and index 32 gives 1000.
     */
    private static final int[] sineTable = {
        0, 49, 98, 147, 195, 243, 290, 337, 383, 427,
        471, 514, 555, 596, 634, 671, 707, 741, 773, 803,
        831, 858, 882, 904, 924, 941, 957, 970, 981, 989,
        995, 999, 1000
    };

    private static final byte[][] levelGroups = {
        new byte[]{0, 1, 2, 3}, new byte[]{8, 7, 6}, new byte[]{0, 5, 4, 9}, new byte[]{10, 11}
    };

    /**
     * spriteWidths through phaseOffsets are parallel tables with 12 entries each, read by the same
     * index, so a new type needs an entry in every one of them.
     */
    private static final byte[] spriteWidths = { 16, 16, 16, 16, 25, 25, 25, 25, 16, 25, 25, 47 };

    private static final byte[] spriteHeights = { 17, 13, 16, 16, 25, 25, 25, 25, 16, 25, 25, 25 };

    private static final byte[] resetFrames = { 2, 2, 1, 2, 2, 2, 2, 1, 2, 0, 10, 0 };

    /**
     * Each 0xFFFFFFFF is the int -1; being a constant that fits a byte, it compiles without a cast
     * and stores as byte -1.
     */
    private static final byte[] dropTypes = { 3, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 3, 3, 5, 3, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF };

    byte[] frameLimits = { 4, 3, 3, 6, 3, 4, 4, 6, 4, 1, 11, 4 };

    private static final byte[] bounceDirections = { 1, 2, 2, 2, 2, 3, 4, 0, 4, 0, 0, 0 };

    private static final byte[] stepLengths = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10, 10 };

    private static final int[] killScores = { 200, 200, 200, 400, 400, 400, 400, 400, 200, 200, 10000, 0 };

    /**
     * The hex entries are negative bytes: 0xFFFFFFFF is -1, 0xFFFFFFF7 is -9, 0xFFFFFFF9 is -7,
     * 0xFFFFFFFE is -2. Rows differ in length, so an index valid for one row may not be valid for
     * another.
     */
    private static final byte[][] phaseOffsets = {
        new byte[]{0, 0, 0, 0}, new byte[]{0, 0, 1}, new byte[]{0, 0, 0}, new byte[]{0, 0, 0, 0, 0, 0}, new byte[]{0, 0, 0}, new byte[]{0, 1, 1, 1},
        new byte[]{0, 1, 0, 0}, new byte[]{0, 0, 0, 0, 5, 6}, new byte[]{0, 0, 0, 0}, new byte[]{0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFFFFFFFF, 0},
        new byte[]{0, 0xFFFFFFF7, 0xFFFFFFF9, 0xFFFFFFFE}
    };

    /**
     * entityWidths and entityHeights are parallel, with 18 entries each; the named sizes below
     * read fixed slots from them.
     */
    private static final byte[] entityWidths = { 22, 22, 16, 16, 16, 16, 14, 6, 16, 22, 16, 16, 16, 16, 32, 25, 32, 32 };

    private static final byte[] entityHeights = { 16, 16, 16, 15, 16, 12, 8, 6, 16, 10, 16, 16, 16, 17, 32, 25, 33, 33 };

    /**
     * Declared after the tables so the tables are filled first; entityWidths[6] gives 14 and
     * entityHeights[6] gives 8.
     */
    private static final byte playerSpriteWidth  = entityWidths[6];
    private static final byte playerSpriteHeight = entityHeights[6];
    private static final byte type9Width  = entityWidths[9];
    private static final byte type9Height = entityHeights[9];
    private static final byte type7Width  = entityWidths[7];
    private static final byte type7Height = entityHeights[7];
    private static final byte hazardWidth  = entityWidths[15];
    private static final byte hazardHeight = entityHeights[15];
    /**
     * Slot 17 gives 32 by 33.
     */
    private static final byte coinWidth  = entityWidths[17];
    private static final byte coinHeight = entityHeights[17];
    private static final byte spawnWidth  = entityWidths[0];
    private static final byte spawnHeight = entityHeights[0];
    private static final byte type10Width  = entityWidths[10];
    private static final byte type10Height = entityHeights[10];
    private static final byte sprite14Width  = entityWidths[14];
    private static final byte sprite14Height = entityHeights[14];
    private static final byte sprite13Width  = entityWidths[13];
    private static final byte sprite13Height = entityHeights[13];

    private static final byte[] tileCodeA = { 69, 71, 36 };

    private static final byte[] tileCodeB = { 66, 66, 32 };

    private static final byte[] abilityCosts = { 0, 30, 60, 40 };

    private static final byte[] markerCodes = { 24, 59, 63, 28, 67, 71 };

    private static final byte[] mapCodes = { 2, 5, 27, 25, 4, 0, 25, 30, 12, 0, 16, 30, 15, 0, 13, 24 };

    private static final byte[] stageScript = { 6, 4, 21, 26, 6, 5, 20, 25, 6, 8, 20, 22, 1, 0, 26, 30, 0, 5, 28, 25, 0, 6, 29, 24, 0, 5, 30, 25, 0, 6, 30, 24, 0, 0, 1, 1, 0, 5, 28, 25, 9, 6, 22, 24, 0, 12, 29, 13 };

    /**
     * One width per glyph, 44 in all.
     */
    int[] charWidths = { 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 4, 6, 6, 8, 6, 6, 6, 6, 6, 6, 5, 6, 6, 8, 6, 6, 6, 5, 5, 5, 5, 5, 6, 6, 6 };

    /**
     * Running sum of charWidths, one entry longer: entry i is the sum of the widths before glyph
     * i, e.g. 6 + 5 = 11 for glyph 2, and the last entry, 258, is the total. Changing a width
     * means shifting every later offset.
     */
    int[] charOffsets = { 0, 6, 11, 17, 23, 29, 35, 41, 47, 53, 59, 65, 71, 77, 83, 89, 95, 101, 107, 112, 116, 122, 128, 136, 142, 148, 154, 160, 166, 172, 177, 183, 189, 197, 203, 209, 215, 220, 225, 230, 235, 240, 246, 252, 258 };

    private static final int[] tileOffsets = {
        0,     348,   716,   1519, 6659, 7449, 7643, 8094,  9046,  9365,
        9680,  9938,  10183, 10451,10676,10882,11069,11324, 11588, 12046,
        12589, 12846, 13047, 13562,14216,14621
    };

    /**
     * Ascending like the other offset tables.
     */
    private static final int[] stageStarts = { 0, 359, 11267, 11691, 20027, 20437, 32168 };

    private static final int[] spriteOffsets = {
        0, 330, 645, 1020, 1750, 2241, 3088,
        4026,  5194,  5557,  5964, 8323, 9410
    };

    public GameScreen(game_2 game) {
        this.game     = game;
        pendingSave   = -1;
        musicId       = -1;
        selectKey     = -1;
        loadedStage   = -1;
        lineStarts    = null;
        tileRowCount  = 0;
        waveOffset2   = 0;
        stepDelay     = 10;
        keyRepeat     = 0;
        cancelTime    = 20;
        musicVolume   = 20;
        // Both settings flags are read while the store is open, and the store is closed only after
        // the second read.
        openStore();
        midiEnabled  = readFlag((byte)2);
        sfxEnabled   = readFlag((byte)3);
        closeStore();
        random       = new Random();
        bottomMargin = 8;
        topMargin    = 11;
        loadTextResources();
        loadImages();
        // Twelve slots, the same count as the per-type tables above.
        stageData  = new byte[12];
        snowX      = new int[80];
        snowY      = new int[80];
        snowDrift  = new byte[80];
        floorLayer = new byte[80];
        snowSpeed  = new byte[80];
        isFinalLevel = false;
        // random start position and size class (2..4) for each of the 80 particles
        for (int i = 0; i < 80; i++) {
            // nextInt() can be negative and % keeps the sign, so the raw result lies in -263..263;
            // Math.abs brings x into 0..263. The modulo comes first, so abs never sees
            // Integer.MIN_VALUE. The same holds for y in 0..159.
            snowX[i]     = Math.abs(random.nextInt() % 264);
            snowY[i]     = 0 + Math.abs(random.nextInt() % 160);
            // Yields 2, 3 or 4, and the switch below covers all three, so floorLayer always equals
            // snowDrift and snowSpeed is always one more.
            snowDrift[i] = (byte)(Math.abs(random.nextInt() % 3) + 2);
            switch (snowDrift[i]) {
                case 2: floorLayer[i] = 2; snowSpeed[i] = 3; break;
                case 3: floorLayer[i] = 3; snowSpeed[i] = 4; break;
                case 4: floorLayer[i] = 4; snowSpeed[i] = 5; break;
            }
        }
        dirty     = true;
        inGame    = false;
        // The first state is set before the canvas goes full screen and before start().
        setState((byte)114);
        setFullScreenMode(true);
        // Called last, once every field above has its value.
        start();
    }

}
