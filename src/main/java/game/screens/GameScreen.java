/*
 * Runs the whole game on one full-screen Canvas with its own frame thread. run() loops about every
 * 50 ms: updateFrame moves the player, enemies, platforms and effects while gameState is below 20,
 * then paint draws the frame, then queued music changes and held-back key releases are handled.
 * gameState chooses what each part does. States 101 and up are menus (paintMenu, processKey,
 * activateSelection). 21, 22, 27 and 107 are square transitions, 23 and 24 load a level one step
 * per frame through advanceLoad, 28 is a message box, 13 and 14 are doors, and 1 is play. A level
 * is a tile map and a flag map read from packed resources; advanceLoad turns its flags into
 * parallel arrays per kind of object, and paint draws them over viewImage, a tile buffer that
 * drawView fills and scrollView shifts. Settings and the reached level live in a RecordStore that
 * is opened and closed around each access.
 */
package game.screens;

import game.GameMain;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable {

    /**
     * Start of each level's block inside the /m resource, indexed by levelIndex; advanceLoad skips
     * to this offset and reads the width, height, tile layer and flag layer that follow.
     */
    private static final int[] levelOffsets = { 0, 2502, 8754, 13756, 18758, 22510, 32312, 42314, 47316, 49818, 56070, 61072, 66074, 68076 };

    /**
     * Player animation rows of playerSprite frame numbers. setPlayerAction picks a row as animSet,
     * and paint steps animStep through it every fourth frame. Row 11 is the hit sequence; its
     * frames minus 20 index the jumpX and jumpY tables in paint.
     */
    private static final byte[][] animSequences = {
        new byte[]{0, 1}, new byte[]{10}, new byte[]{2, 3, 4, 5, 3, 6}, new byte[]{7}, new byte[]{9},
        new byte[]{11, 12, 13, 14, 15, 14, 15, 14, 15, 14, 15, 13}, new byte[]{11, 12, 16, 17, 11}, new byte[]{19}, new byte[]{0, 1, 2, 3}, new byte[]{18},
        new byte[]{8}, new byte[]{20, 21, 22, 23, 24, 25, 26, 27}
    };

    /**
     * Frame ranges updateFrame compares animFrame with to tell a rising jump frame (row 3) from
     * the frame of row 10; each of those rows holds one frame, so min and max are equal.
     */
    private static final byte jumpFrameMin  = animSequences[3][0];
    private static final byte jumpFrameMax  = animSequences[3][animSequences[3].length - 1];
    private static final byte apexFrameMin = animSequences[10][0];
    private static final byte apexFrameMax = animSequences[10][animSequences[10].length - 1];

    /**
     * Objects placed by flag 28, 32 px boxes with their top-left at ropeX and ropeY. updateFrame
     * walks them along the ground by ropeVelX and ropeVelY, and the player can ride one, recorded
     * in grabbedRope.
     */
    private int[] ropeX;
    private int[] ropeY;
    private int[] ropeVelX;
    private int[] ropeVelY;
    private int[] ropeStartVelX;
    /**
     * Index of the ridden walker, or -1 when none; startLevel and a jump reset it.
     */
    private byte grabbedRope;
    private Image ropeTopImage;
    private Image ropeImage;
    /**
     * Map size in tiles, read as unsigned bytes; advanceLoad raises mapHeight to at least 12 rows.
     */
    private int mapWidth;
    private int mapHeight;
    private int mapPixelWidth;
    private int mapPixelHeight;
    /**
     * One byte per cell in row order, index row * mapWidth + col. tileMap is the image index,
     * tileFlags holds the type in bits 0..6 (read through getTileType) and bit 7, which makes
     * drawing use image tileCount - 1 - index.
     */
    private byte[] tileMap;
    private byte[] tileFlags;
    private byte levelIndex;
    /**
     * stage picks the enemy group in stageEnemyTypes; mapVariant is the same value with stage 3
     * folded onto 2, and picks the tile set, the stage music and the door shapes.
     */
    private byte stage;
    private byte mapVariant;
    private byte[] stageData;
    /**
     * Frames in a row spent pushing against a crate; past 10 the crate starts to move.
     */
    private byte pushFrames;
    private long pauseStartTime;
    /**
     * Camera target for gameState 10, where playerX and playerY are stepped toward these by
     * loadStep pixels per frame.
     */
    private int targetX;
    private int targetY;
    private int menuCount;
    private int playerTargetY;
    private byte hitIndex;
    private int tileCount;
    private int midFrame;
    /**
     * 16x16 images cut from the tile set by splitImages; tileCount is their number, used for the
     * mirrored index tileCount - 1 - index.
     */
    private Image[] tileImages;
    /**
     * Off-screen 144x176 buffer of the tiles around the camera; paint copies it shifted left and
     * up by offsetX and offsetY, so scrolling within a tile costs no redraw.
     */
    private Image viewImage;
    private Image platformImage;
    private Graphics graphics;
    private boolean playerVisible;
    private boolean flickering;
    private boolean hitCeiling;
    private boolean onCrate;
    private boolean onFallingBlock;
    private int playerX;
    private int playerY;
    /**
     * Where the player restarts after losing a life, in the units of playerX and playerY.
     */
    private int checkpointX;
    private int checkpointY;
    /**
     * Platform slot the player stands on, or -1; updateFrame carries the player by that slot's
     * platformVelX each frame.
     */
    private int ridingPlatform;
    /**
     * tileX and tileY are the map cell at viewImage's top-left; offsetX and offsetY the pixel
     * offset inside it. drawView and scrollView set all four from the player.
     */
    private int tileX;
    private int tileY;
    private byte offsetX;
    private byte offsetY;
    private int elapsedTicks;
    private int frameCounter;
    private byte livesLeft;
    /**
     * health runs 0..50 and energy 0..100, the HUD bars' full scales; healthLoss and energyLoss
     * draw a darker tail on the bars that paint clears 250 ms after it was set.
     */
    private byte health;
    private byte energy;
    private byte energyLoss;
    private long energyLossTime;
    /**
     * Ability 0..3 cycled with the left soft key; abilityCosts gives each one's energy price.
     */
    private byte selectedAbility;
    private int score;
    private byte bombCount;
    private int knockback;
    private int playerVelY;
    private int startX;
    private int startY;
    /**
     * 0 for right and 10 for left; paint mirrors the sprites for any value other than 0.
     */
    private int facing;
    /**
     * animFrame is the sprite frame shown, animSet the row of animSequences, animStep the position
     * in that row; idleAnim is handed back as the row when actions 7 and 8 finish.
     */
    private byte animFrame;
    private byte animSet;
    private byte animStep;
    private byte idleAnim;
    /**
     * Player action: 0 standing, 1 in the air, 3 crouching, 4 pushing, 5 climbing, 7 and 8 using
     * an ability, 10 hit. Values of 10 and above skip the movement code in updateFrame.
     */
    private byte playerAction;
    private byte healthLoss;
    private long healthLossTime;
    private long flickerTime;
    private long lastInputTime;
    private int lastPlayerX;
    private int lastPlayerY;
    private Sprite playerSprite;
    private Sprite alternateSprite;
    /**
     * Platform slots with top-left pixel position, velocity per frame and type (0 steered by
     * direction tiles, 1 springboard, 3 steered once stood on). Pivot objects of types below 8
     * also own slots here. Collisions treat every slot as 32x16.
     */
    private int[] platformX;
    private int[] platformY;
    private int[] platformVelX;
    private int[] platformVelY;
    private byte[] platformTypes;
    private boolean[] platformStopped;
    private byte[] objectState;
    private int platformCount;
    /**
     * Blocks from flag 21 that fall after being stood on; the shake value flips sign in paint
     * while the drop is pending.
     */
    private int[] fallingBlockX;
    private int[] fallingBlockY;
    private int[] fallingBlockShake;
    private long[] fallingBlockTime;
    /**
     * Crates from flag 22, 32 px square with top-left at crateX and crateY; they fall 8 px per
     * frame while nothing is under them.
     */
    private int[] crateX;
    private int[] crateY;
    private Image crateImage;
    private Image hazardImage;
    /**
     * Door cells in pairs: door k keeps its two ends in slots 2k and 2k+1, and jumpOrOpenDoor
     * finds the other end with n ^ 1.
     */
    private int[] doorPositions;
    private int doorTile;
    private int targetDoorTile;
    /**
     * Cell of each flag-3 marker, stored at the two-digit number read from the digit cells beside
     * it.
     */
    private int[] pickupFlags;
    /**
     * Number of live entries at the front of the effect arrays; the arrays have 15 spare slots
     * beyond the effects counted at load, for those added during play.
     */
    private int effectCount;
    /**
     * effectTypes picks the behaviour in paint and updateFrame; effectKinds is a sub-kind or
     * animation frame, and effectValues a speed, timer or target index, depending on the type.
     */
    private byte[] effectTypes;
    private byte[] effectKinds;
    private int[] effectX;
    private int[] effectY;
    private int[] effectValues;
    private long[] effectStartTimes;
    /**
     * Objects turning about a fixed pivot (flags 48..54). pivotAngles is an angle in 128ths of a
     * turn, pivotSteps the swing step of pendulum types, and pivotTargets the first platform or
     * effect slot the object moves.
     */
    private int[] pivotX;
    private int[] pivotY;
    private byte[] pivotAngles;
    private byte[] pivotTargets;
    private byte[] pivotTypes;
    private byte[] pivotSteps;
    private Image chainImage;
    /**
     * Enemy arrays, all indexed alike: type, sprite slot, hit points, frame, dropped item,
     * position, direction or step, and actorDistance and actorStates, two counters whose meaning
     * depends on the type.
     */
    private byte[] actorTypes;
    private byte[] actorSpriteIndex;
    private byte[] actorHitPoints;
    private byte[] dropItems;
    private int[] actorWorldX;
    private int[] actorWorldY;
    private int[] actorDirections;
    private int[] actorDistance;
    private int[] actorStates;
    /**
     * 0 when no timed action runs, a start time while one does, and minus the hit time while a
     * hurt enemy pauses.
     */
    private long[] actorTimes;
    private byte[] actorFrames;
    private Sprite[] actorSprites;
    private Image[] itemImages;
    private Image rockImage;
    /**
     * Sprites for effect types 13 and 14, drawn by their centre through the reference pixel.
     */
    private Sprite sparkSprite;
    private Sprite burstSprite;
    /**
     * 80 rain drops in screen coordinates with speed, line length and slant; drawn and moved only
     * while raining is set.
     */
    private boolean raining;
    private int[] rainX;
    private int[] rainY;
    private byte[] rainSpeed;
    private byte[] rainLength;
    private byte[] rainSlant;
    /**
     * Animated 2x2-tile objects found in variant 2 maps. lampTypes is 0 or 3, and lampFrame 0..2
     * is added to it to pick an entry of lampTiles.
     */
    private int[] lampX;
    private int[] lampY;
    private int lampFrame;
    private byte[] lampTypes;
    /**
     * While shaking, paint picks a random offset of -2..2 on each axis every second frame, until
     * shakeDuration ms after shakeStartMillis.
     */
    private boolean shaking;
    private int shakeX;
    private int shakeY;
    private int shakeFrame;
    private int shakeDuration;
    private long shakeStartMillis;
    /**
     * The rightmost camera column is mapWidth - lastViewColumn - 1, so with 8 the view covers the
     * last 9 columns.
     */
    private byte lastViewColumn;
    private byte topMargin;
    private Sprite digitSprite;
    private Image hudImage;
    private Image bannerImage;
    private Image iconImage;
    /**
     * Current MIDI player; run() replaces it when musicId is set and stops it when
     * musicStopRequest is set.
     */
    private Player player;
    private byte selectKey;
    private boolean needsRedraw;
    private boolean sfxEnabled;
    private boolean midiEnabled;
    /**
     * Height of the small bold system font, the base for text line spacing.
     */
    public byte fontHeight;
    /**
     * General counter read per state: square size in transitions, door slide, message page, text
     * page, and the menu entry count inside setState.
     */
    private int counter;
    /**
     * Frames run by run(); blinking, flicker and lamp timing read it modulo small numbers.
     */
    private int frameNumber;
    /**
     * Time the hit animation ended, and also the time a menu was entered; paintMenu's splash
     * timeout and the resume timer shift read the second use.
     */
    private long lastHitTime;
    /**
     * Last pressed key after game-action mapping, read by updateFrame and processKey while
     * actionPending is set.
     */
    private int keyCode;
    private int prevKey;
    private long lastInputTime2;
    private boolean actionPending;
    /** frameNumber at the last key press, and whether its release waits for a frame to read it. */
    private int keyFrame;
    private boolean releaseDue;
    public GameMain game = null;
    private boolean running;
    private Thread thread;
    /**
     * Screen state: updateFrame runs below 20, paint and processKey treat 101 and up as menus.
     */
    private byte gameState;
    /**
     * State entered after a transition or a message box; followingState is the one that comes
     * after that.
     */
    private byte nextScreenState;
    private byte followingState;
    private Random random;
    private byte animTicks;
    private byte stepCount;
    private byte animCounter;
    private byte menuSelection;
    private byte messageIndex;
    private byte scrollMax;
    /**
     * Page starts for drawWrappedText: entry p is where page p begins in the text, -1 while not
     * yet known, negated when that page starts in grey.
     */
    private int[] lineStarts;
    /**
     * Entries of the current menu and their action codes; setState rebuilds them and
     * activateSelection reads the code of the selected entry.
     */
    private String[] menuLabels;
    private byte[] menuActions;
    private StringBuffer textBuffer;
    /**
     * A menu or message box needs drawing; paint returns early in menu states while it is false.
     */
    private boolean dirty;
    /**
     * A level is running behind the menu, which makes setState build the pause entries instead of
     * the title entries.
     */
    private boolean inGame;
    private Image background;
    private Image cursorImage;
    private String[] labels;
    private int tileRowCount;
    private int waveOffset2;
    private int stepDelay;
    private int keyRepeat;
    private byte musicId;
    private byte musicStopRequest;
    private byte musicLoops;
    private boolean onSlope;
    /**
     * Step of advanceLoad, 0..10; the loading bar grows 12 px per step. In state 10 the same field
     * is the camera's speed in pixels per frame.
     */
    private int loadStep;
    /**
     * Stage whose tile set and enemy sprites are in memory; -1 forces both to load.
     */
    private byte loadedStage;
    private short musicVolume;
    private short cancelTime;
    /**
     * Open only between openStore and closeStore. Record 1 holds the reached level (99 means none)
     * and records 2 and 3 the music and sound flags.
     */
    private RecordStore recordStore = null;

    /**
     * Quarter-turn sine scaled by 1000 in 33 steps; sine() extends it to a full turn of 128 units,
     * so 32 units are a right angle.
     */
    private static final int[] sineTable = {
        0, 49, 98, 147, 195, 243, 290, 337, 383, 427,
        471, 514, 555, 596, 634, 671, 707, 741, 773, 803,
        831, 858, 882, 904, 924, 941, 957, 970, 981, 989,
        995, 999, 1000
    };

    /**
     * Enemy types of each stage. An enemy's position in its stage's row is its slot in
     * actorSprites, and advanceLoad builds one sprite per entry.
     */
    private static final byte[][] stageEnemyTypes = {
        new byte[]{0, 1, 2, 3}, new byte[]{8, 7, 6}, new byte[]{0, 5, 4, 9}, new byte[]{10, 11}
    };

    /**
     * spriteWidths through frameOffsets are parallel tables with 12 entries each, read by the same
     * index, so a new type needs an entry in every one of them.
     */
    private static final byte[] spriteWidths = { 16, 16, 16, 16, 25, 25, 25, 25, 16, 25, 25, 47 };

    private static final byte[] spriteHeights = { 17, 13, 16, 16, 25, 25, 25, 25, 16, 25, 25, 25 };

    /**
     * Frame at which an enemy's loop goes back to 0 in paint.
     */
    private static final byte[] resetFrames = { 2, 2, 1, 2, 2, 2, 2, 1, 2, 0, 10, 0 };

    /**
     * Frame an enemy is set to when killed; 0xFFFFFFFF narrows to -1, a negative frame, so those
     * types vanish at once and are then removed.
     */
    private static final byte[] deathFrames = { 3, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 3, 3, 5, 3, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF };

    /**
     * Frame count at which the generic enemy animation wraps to 0.
     */
    byte[] frameLimits = { 4, 3, 3, 6, 3, 4, 4, 6, 4, 1, 11, 4 };

    private static final byte[] bounceDirections = { 1, 2, 2, 2, 2, 3, 4, 0, 4, 0, 0, 0 };

    /**
     * Starting hit points per type; 10 and 11 take ten damage, the others one.
     */
    private static final byte[] hitPoints = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10, 10 };

    /**
     * Score added by damageEnemy when an enemy of that type dies.
     */
    private static final int[] killScores = { 200, 200, 200, 400, 400, 400, 400, 400, 200, 200, 10000, 0 };

    /**
     * Per-type, per-frame x shifts added when drawing an enemy, subtracted when it is mirrored;
     * entries like 0xFFFFFFF7 narrow to negative bytes.
     */
    private static final byte[][] frameOffsets = {
        new byte[]{0, 0, 0, 0}, new byte[]{0, 0, 1}, new byte[]{0, 0, 0}, new byte[]{0, 0, 0, 0, 0, 0}, new byte[]{0, 0, 0}, new byte[]{0, 1, 1, 1},
        new byte[]{0, 1, 0, 0}, new byte[]{0, 0, 0, 0, 5, 6}, new byte[]{0, 0, 0, 0}, new byte[]{0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFFFFFFFF, 0},
        new byte[]{0, 0xFFFFFFF7, 0xFFFFFFF9, 0xFFFFFFFE}
    };

    /**
     * effectWidths and effectHeights are parallel, with 18 entries each; the named sizes below
     * read fixed slots from them.
     */
    private static final byte[] effectWidths = { 22, 22, 16, 16, 16, 16, 14, 6, 16, 22, 16, 16, 16, 16, 32, 25, 32, 32 };

    private static final byte[] effectHeights = { 16, 16, 16, 15, 16, 12, 8, 6, 16, 10, 16, 16, 16, 17, 32, 25, 33, 33 };

    /**
     * Declared after the tables so the tables are filled first; effectWidths[6] gives 14 and
     * effectHeights[6] gives 8.
     */
    private static final byte shotWidth  = effectWidths[6];
    private static final byte shotHeight = effectHeights[6];
    private static final byte type9Width  = effectWidths[9];
    private static final byte type9Height = effectHeights[9];
    private static final byte type7Width  = effectWidths[7];
    private static final byte type7Height = effectHeights[7];
    private static final byte hazardWidth  = effectWidths[15];
    private static final byte hazardHeight = effectHeights[15];
    private static final byte rockWidth  = effectWidths[17];
    private static final byte rockHeight = effectHeights[17];
    private static final byte spawnWidth  = effectWidths[0];
    private static final byte spawnHeight = effectHeights[0];
    private static final byte type10Width  = effectWidths[10];
    private static final byte type10Height = effectHeights[10];
    private static final byte burstWidth  = effectWidths[14];
    private static final byte burstHeight = effectHeights[14];
    private static final byte sparkWidth  = effectWidths[13];
    private static final byte sparkHeight = effectHeights[13];

    /**
     * Tile image indices per mapVariant, used in the door states to rewrite the door cells of
     * two-wide doors.
     */
    private static final byte[] doorTiles = { 69, 71, 36 };

    /**
     * Base tile image indices per mapVariant for rebuilding three-wide doors in state 14.
     */
    private static final byte[] wideDoorTiles = { 66, 66, 32 };

    /**
     * Energy price of each ability; FIRE does nothing for ability 0.
     */
    private static final byte[] abilityCosts = { 0, 30, 60, 40 };

    /**
     * Tile indices for lamps: a lamp of type t at frame f uses image lampTiles[t + f] and the
     * three images after it for its four cells.
     */
    private static final byte[] lampTiles = { 24, 59, 63, 28, 67, 71 };

    private static final byte[] mapCodes = { 2, 5, 27, 25, 4, 0, 25, 30, 12, 0, 16, 30, 15, 0, 13, 24 };

    private static final byte[] stageScript = { 6, 4, 21, 26, 6, 5, 20, 25, 6, 8, 20, 22, 1, 0, 26, 30, 0, 5, 28, 25, 0, 6, 29, 24, 0, 5, 30, 25, 0, 6, 30, 24, 0, 0, 1, 1, 0, 5, 28, 25, 9, 6, 22, 24, 0, 12, 29, 13 };

    int[] charWidths = { 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 4, 6, 6, 8, 6, 6, 6, 6, 6, 6, 5, 6, 6, 8, 6, 6, 6, 5, 5, 5, 5, 5, 6, 6, 6 };

    int[] charOffsets = { 0, 6, 11, 17, 23, 29, 35, 41, 47, 53, 59, 65, 71, 77, 83, 89, 95, 101, 107, 112, 116, 122, 128, 136, 142, 148, 154, 160, 166, 172, 177, 183, 189, 197, 203, 209, 215, 220, 225, 230, 235, 240, 246, 252, 258 };

    /**
     * Byte ranges of the images packed in /p: image k spans imageOffsets[k] up to imageOffsets[k +
     * 1], and the last entry is the total read.
     */
    private static final int[] imageOffsets = {
        0,     348,   716,   1519, 6659, 7449, 7643, 8094,  9046,  9365,
        9680,  9938,  10183, 10451,10676,10882,11069,11324, 11588, 12046,
        12589, 12846, 13047, 13562,14216,14621
    };

    /**
     * Tile set ranges in /t, two entries per mapVariant: where the platform image starts, then
     * where the tile strip starts; the next variant's first entry ends the strip.
     */
    private static final int[] tileSetOffsets = { 0, 359, 11267, 11691, 20027, 20437, 32168 };

    /**
     * Byte ranges of the enemy sprite sheets in /e, one per enemy type; the last entry is the
     * length of the whole file.
     */
    private static final int[] spriteOffsets = {
        0, 330, 645, 1020, 1750, 2241, 3088,
        4026,  5194,  5557,  5964, 8323, 9410
    };

    /**
     * Reads the sound settings, loads texts and images, scatters the rain and enters the logo
     * state before starting the frame thread, so run() sees a fully built screen.
     */
    public GameScreen(GameMain game) {
        this.game     = game;
        musicStopRequest   = -1;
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
        openStore();
        // Records 2 and 3 hold "1" or "0"; openStore creates the defaults on first use.
        midiEnabled  = readFlag((byte)2);
        sfxEnabled   = readFlag((byte)3);
        closeStore();
        random       = new Random();
        lastViewColumn = 8;
        topMargin    = 11;
        loadTextResources();
        loadImages();
        stageData  = new byte[12];
        rainX      = new int[80];
        rainY      = new int[80];
        rainSpeed  = new byte[80];
        rainLength = new byte[80];
        rainSlant  = new byte[80];
        raining = false;
        // random start position and size class (2..4) for each of the 80 particles
        for (int i = 0; i < 80; i++) {
            rainX[i]     = Math.abs(random.nextInt() % 264);
            rainY[i]     = 0 + Math.abs(random.nextInt() % 160);
            // Yields 2, 3 or 4, and the switch below covers all three, so rainLength always equals
            // rainSpeed and rainSlant is always one more.
            rainSpeed[i] = (byte)(Math.abs(random.nextInt() % 3) + 2);
            switch (rainSpeed[i]) {
                case 2: rainLength[i] = 2; rainSlant[i] = 3; break;
                case 3: rainLength[i] = 3; rainSlant[i] = 4; break;
                case 4: rainLength[i] = 4; rainSlant[i] = 5; break;
            }
        }
        dirty     = true;
        inGame    = false;
        // State 114 shows the logo splash; paintMenu moves on to the title menu (105) after one
        // second.
        setState((byte)114);
        setFullScreenMode(true);
        start();
    }


   /**
    * Does one step of level loading per call. Paint calls it every frame in state 23 and draws the
    * bar from loadStep, so the heavy steps (1 map, 2 tile set, 6 sprites, 9 objects) fall on
    * separate frames. Errors inside a step are swallowed and the step still advances, except a
    * missing /m, which returns in step 1 without advancing, so it is tried again on the next
    * frame. Step 10 starts the level.
    */
   private void advanceLoad() {
      switch (this.loadStep) {
         case 0:
            this.loadStep = 1;
            break;
         case 1:
            // The menu arrays are not needed during play. The level index goes to record 1, so the
            // continue entry resumes at this level.
            this.releaseMenu();
            this.openStore();
            this.writeValue((byte)1, this.levelIndex);
            this.closeStore();

            try {
               byte[] buffer = new byte[1];
               InputStream in = buffer.getClass().getResourceAsStream("/m");
               if (in == null) {
                  return;
               }

               // levelOffsets gives where this level's block starts in /m.
               in.skip(levelOffsets[this.levelIndex]);

               // Repeats the one-byte read until read reports a byte.
               for(int read = 0; read < 1; read = in.read(buffer, 0, 1)) {
               }

               // Java bytes are signed: a width of 200 arrives as -56 and adding 256 gives 200
               // back.
               this.mapWidth = buffer[0];
               if (this.mapWidth < 0) {
                  this.mapWidth = 256 + this.mapWidth;
               }

               for(int read = 0; read < 1; read = in.read(buffer, 0, 1)) {
               }

               this.mapHeight = buffer[0];
               if (this.mapHeight < 0) {
                  this.mapHeight = 256 + this.mapHeight;
               }

               this.mapPixelWidth = this.mapWidth * 16;
               this.mapPixelHeight = this.mapHeight * 16;
               this.tileMap = null;
               this.tileFlags = null;
               System.gc();
               // The arrays get at least 12 rows, so the 11-row view and the bottom clamp at
               // mapHeight - 11 stay inside them.
               if (this.mapHeight < 12) {
                  this.tileMap = new byte[this.mapWidth * 12];
               } else {
                  this.tileMap = new byte[this.mapWidth * this.mapHeight];
               }

               int mapSize = this.mapWidth * this.mapHeight;
               // InputStream.read may return fewer bytes than asked, so the loop keeps reading
               // until the whole layer is in.
               for(int offset = 0; offset < mapSize; offset += in.read(this.tileMap, offset, mapSize - offset)) {
               }

               if (this.mapHeight < 12) {
                  this.tileFlags = new byte[this.mapWidth * 12];
               } else {
                  this.tileFlags = new byte[this.mapWidth * this.mapHeight];
               }

               // The flag layer follows the tile layer directly in the stream and is read the same
               // way.
               for(int offset = 0; offset < this.mapWidth * this.mapHeight; offset += in.read(this.tileFlags, offset, this.mapWidth * this.mapHeight - offset)) {
               }

               if (this.mapHeight < 12) {
                  // maps shorter than 12 rows are padded with empty tiles
                  for(int pos = this.tileMap.length - 1; pos >= this.mapWidth * this.mapHeight; --pos) {
                     this.tileMap[pos] = 0;
                     this.tileFlags[pos] = 0;
                  }

                  this.mapHeight = 12;
               }

               in.close();
               in = null;
               buffer = null;
               System.gc();
               // Cell 0's type is a digit code minus 30, as with the other digit cells: type 32
               // gives stage 2.
               this.stage = (byte)((this.tileFlags[0] & 127) - 30);
               this.mapVariant = this.stage;
               // Stage 3 uses variant 2's tile set, music and door layout.
               if (this.stage == 3) {
                  this.mapVariant = 2;
               }
            } catch (Exception e) {
            }

            this.loadStep = 2;
            break;
         case 2:
            try {
               // The tile set is read again only when the stage differs from the one loaded.
               if (this.stage != this.loadedStage) {
                  this.tileImages = null;
                  System.gc();
                  // Variant v's block runs from entry 2v to entry 2v + 2; for mapVariant 1 that is
                  // tileSetOffsets[2] up to tileSetOffsets[4].
                  int start = tileSetOffsets[this.mapVariant * 2];
                  int length = tileSetOffsets[(this.mapVariant + 1) * 2] - start;
                  byte[] data = new byte[length];
                  InputStream in = data.getClass().getResourceAsStream("/t");
                  in.skip(start);

                  for(int offset = 0; offset < length; offset += in.read(data, offset, length - offset)) {
                  }

                  in.close();
                  in = null;
                  System.gc();
                  // The first imageLength bytes form the platform image. The rest is split into
                  // 16x16 tile images.
                  int imageLength = tileSetOffsets[this.mapVariant * 2 + 1] - tileSetOffsets[this.mapVariant * 2];
                  this.tileImages = this.splitImages(data, imageLength, data.length - imageLength, (byte)16, (byte)16);
                  this.platformImage = null;
                  System.gc();
                  this.platformImage = Image.createImage(data, 0, imageLength);
                  // splitImages already sets tileCount and midFrame; they are taken again from the
                  // returned array.
                  this.tileCount = this.tileImages.length;
                  this.midFrame = this.tileCount / 2;
                  System.gc();
               }

               // Only variant 2 maps have lamps, marked by cells whose image is lampTiles[0] or
               // lampTiles[3]; they are counted first to size the arrays.
               if (this.mapVariant == 2) {
                  int markerCount = 0;

                  for(int pos = 0; pos < this.mapWidth * this.mapHeight; ++pos) {
                     if (this.tileMap[pos] == lampTiles[0] || this.tileMap[pos] == lampTiles[3]) {
                        ++markerCount;
                     }
                  }

                  this.lampX = new int[markerCount];
                  this.lampY = new int[markerCount];
                  this.lampTypes = new byte[markerCount];
                  this.lampFrame = 0;
                  int index = 0;

                  for(int pos = 0; pos < this.mapWidth * this.mapHeight; ++pos) {
                     if (this.tileMap[pos] == lampTiles[0]) {
                        this.lampTypes[index] = 0;
                        // lampX gets the pixel x and lampY the pixel y. With mapWidth 100,
                        // pos 250 gives x 800 and y 32.
                        this.lampX[index] = pos % this.mapWidth * 16;
                        this.lampY[index] = pos / this.mapWidth * 16;
                        ++index;
                     } else if (this.tileMap[pos] == lampTiles[3]) {
                        this.lampTypes[index] = 3;
                        this.lampX[index] = pos % this.mapWidth * 16;
                        this.lampY[index] = pos / this.mapWidth * 16;
                        ++index;
                     }
                  }
               }
            } catch (Exception e) {
            }

            this.loadStep = 3;
            break;
         case 3:
            this.loadStep = 4;
            break;
         case 4:
            this.loadStep = 5;
            break;
         case 5:
            this.loadStep = 6;
            break;
         case 6:
            try {
               if (this.stage != this.loadedStage) {
                  // Old sprites are dropped before the new file is read so both are not held at
                  // once.
                  if (this.actorSprites != null) {
                     for(int index = 0; index < this.actorSprites.length; ++index) {
                        this.actorSprites[index] = null;
                     }

                     this.actorSprites = null;
                  }

                  System.gc();
                  int spriteCount = stageEnemyTypes[this.stage].length;
                  // The whole /e file is read, its length being the last spriteOffsets entry, and
                  // only this stage's sheets are cut from it.
                  int size = spriteOffsets[spriteOffsets.length - 1];
                  byte[] data = new byte[size];
                  InputStream in = data.getClass().getResourceAsStream("/e");

                  for(int offset = 0; offset < size; offset += in.read(data, offset, size - offset)) {
                  }

                  this.actorSprites = new Sprite[spriteCount];

                  for(int index = 0; index < spriteCount; ++index) {
                     byte enemy = stageEnemyTypes[this.stage][index];
                     // Sheet of type e spans spriteOffsets[e] up to spriteOffsets[e + 1], with
                     // frames of spriteWidths[e] by spriteHeights[e].
                     this.actorSprites[index] = new Sprite(Image.createImage(data, spriteOffsets[enemy], spriteOffsets[enemy + 1] - spriteOffsets[enemy]), spriteWidths[enemy], spriteHeights[enemy]);
                     // Reference pixel at the frame centre.
                     this.actorSprites[index].defineReferencePixel(spriteWidths[enemy] / 2, spriteHeights[enemy] / 2);
                  }

                  data = null;
                  in.close();
                  in = null;
                  System.gc();
               }
            } catch (Exception e) {
            }

            this.loadStep = 7;
            break;
         case 7:
            this.loadStep = 8;
            break;
         case 8:
            System.gc();
            this.loadStep = 9;
            break;
         // Two passes over the flags: the first counts each kind of object to size the arrays, the
         // second fills them in the same row order, so the counts and the write indexes match.
         case 9: {
            int blockCount = 0;
            int doorCount = 1;
            int actorCount = 0;
            int bonusCount = 0;
            int pickupCount = 0;
            int extraCount = 0;
            int animCount = 0;
            int itemCount = 0;
            int reservedEffectCount = 0;
            this.effectCount = 0;
            this.platformCount = 0;
            int rowStart = 0;

            // count the objects of each kind to size the arrays
            for(int row = 0; row < this.mapHeight; ++row) {
               for(int col = 0; col < this.mapWidth; ++col) {
                  // The top bit of a flag byte is masked off. Tiles 50, 49 and 48 fall through, so
                  // 50 reserves 3 platform slots, 49 reserves 2 and the rest 1. This matches the
                  // slots loop in the second pass.
                  switch(this.tileFlags[rowStart + col] & 127) {
                     case 3:
                        ++pickupCount;
                        break;
                     case 7:
                     case 45:
                     case 46:
                     case 47:
                        ++this.platformCount;
                        break;
                     case 13:
                        ++doorCount;
                        break;
                     case 15:
                     case 20:
                        ++this.effectCount;
                        break;
                     case 21:
                        ++blockCount;
                        break;
                     case 22:
                        ++bonusCount;
                        break;
                     case 24:
                        ++actorCount;
                        break;
                     case 28:
                        ++itemCount;
                        break;
                     case 50:
                        ++this.platformCount;
                     case 49:
                        ++this.platformCount;
                     case 48:
                     case 51:
                     case 52:
                     case 53:
                        ++animCount;
                        ++this.platformCount;
                        break;
                     // A type-54 tile takes no platform slot but reserves one effect slot.
                     case 54:
                        ++animCount;
                        ++this.effectCount;
                        ++reservedEffectCount;
                        break;
                     // Counted only when rockImage exists, matching the skip in the second pass.
                     case 55:
                        if (this.rockImage != null) {
                           ++this.effectCount;
                        }
                        break;
                     default:
                        break;
                  }
               }

               rowStart += this.mapWidth;
            }

            this.platformX = new int[this.platformCount + extraCount];
            this.platformY = new int[this.platformCount + extraCount];
            this.platformVelX = new int[this.platformCount + extraCount];
            this.platformVelY = new int[this.platformCount + extraCount];
            this.platformStopped = new boolean[this.platformCount + extraCount];
            this.platformTypes = new byte[this.platformCount + extraCount];
            this.objectState = new byte[extraCount];
            // platformCount held the count. It is reset here and reused as the write index, ending
            // as the number of filled platform slots.
            this.platformCount = 0;
            this.fallingBlockX = new int[blockCount];
            this.fallingBlockY = new int[blockCount];
            this.fallingBlockShake = new int[blockCount];
            this.fallingBlockTime = new long[blockCount];
            int blockIndex = 0;
            this.doorPositions = new int[doorCount];

            // -1 marks an empty door slot; jumpOrOpenDoor compares stored cells against the door
            // the player stands at.
            for(int index = 0; index < doorCount; ++index) {
               this.doorPositions[index] = -1;
            }

            this.crateX = new int[bonusCount];
            this.crateY = new int[bonusCount];
            int bonusIndex = 0;
            this.pickupFlags = new int[pickupCount];

            for(int index = 0; index < pickupCount; ++index) {
               this.pickupFlags[index] = -1;
            }

            // The 15 extra slots are room for effects added during play by addEffect.
            this.effectTypes = new byte[this.effectCount + 15];
            this.effectKinds = new byte[this.effectCount + 15];
            this.effectX = new int[this.effectCount + 15];
            this.effectY = new int[this.effectCount + 15];
            this.effectValues = new int[this.effectCount + 15];
            this.effectStartTimes = new long[this.effectCount + 15];
            // the first slots are kept for the effects of type-54 tiles
            this.effectCount = reservedEffectCount;
            int effectIndex = 0;
            this.pivotTypes = new byte[animCount];
            this.pivotSteps = new byte[animCount];
            this.pivotTargets = new byte[animCount];
            this.pivotAngles = new byte[animCount];
            this.pivotX = new int[animCount];
            this.pivotY = new int[animCount];
            int animIndex = 0;
            this.ropeX = new int[itemCount];
            this.ropeY = new int[itemCount];
            this.ropeVelY = new int[itemCount];
            this.ropeVelX = new int[itemCount];
            this.ropeStartVelX = new int[itemCount];
            int itemIndex = 0;
            this.actorTypes = new byte[actorCount];
            this.actorSpriteIndex = new byte[actorCount];
            this.actorHitPoints = new byte[actorCount];
            this.actorFrames = new byte[actorCount];
            this.dropItems = new byte[actorCount];
            this.actorWorldX = new int[actorCount];
            this.actorWorldY = new int[actorCount];
            this.actorDirections = new int[actorCount];
            this.actorDistance = new int[actorCount];
            this.actorStates = new int[actorCount];
            this.actorTimes = new long[actorCount];
            int actorIndex = 0;

            try {
               rowStart = 0;

               // place the objects described by the tile flags
               for(int row = 0; row < this.mapHeight; ++row) {
                  for(int col = 0; col < this.mapWidth; ++col) {
                     int pos = rowStart + col;
                     byte tile = this.getTileType(pos);
                     switch(tile) {
                        case 3: {
                           // The pickup number has two digits: the cell to the left gives the tens
                           // and the cell under that the units, each as type minus 30; types 33
                           // and 34 give slot 34.
                           int pickup = (this.getTileType(pos - 1) - 30) * 10 + (this.getTileType(pos - 1 + this.mapWidth) - 30);
                           this.pickupFlags[pickup] = pos;
                           break;
                        }
                        case 7:
                        case 45:
                        case 46:
                        case 47:
                           // Flag 46 falls to the default case and keeps the new array's type 0
                           // with platformStopped false, so it moves at once.
                           this.platformX[this.platformCount] = col * 16;
                           this.platformY[this.platformCount] = row * 16;
                           this.platformVelX[this.platformCount] = this.platformVelY[this.platformCount] = 0;
                           switch(tile) {
                              case 7:
                                 this.platformTypes[this.platformCount] = 0;
                                 this.platformStopped[this.platformCount] = false;
                                 break;
                              case 45:
                                 this.platformTypes[this.platformCount] = 1;
                                 this.platformStopped[this.platformCount] = true;
                                 break;
                              case 47:
                                 this.platformTypes[this.platformCount] = 3;
                                 this.platformStopped[this.platformCount] = true;
                                 break;
                              default:
                                 break;
                           }

                           ++this.platformCount;
                           break;
                        case 13: {
                           if (this.getTileType(pos - 1) == 12) {
                              break;
                           }

                           // Door n uses slots 2n and 2n+1: the first end found takes 2n, the
                           // second 2n+1.
                           int door = this.getPortalIndex(pos) << 1;
                           if (this.doorPositions[door] != -1) {
                              ++door;
                           }

                           this.doorPositions[door] = pos;
                           // When the first end lands in the last pair, both of its slots get this
                           // cell. jumpOrOpenDoor finds no other end for a pair whose two slots
                           // hold the same cell, so targetDoorTile stays -1 and the door state
                           // ends the level.
                           if (door >= doorCount - 2) {
                              this.doorPositions[door + 1] = pos;
                           }
                           break;
                        }
                        case 15:
                           // Flag 15 makes a type 8 effect standing on this cell's floor; its
                           // number, from the digit to its left, picks message 19 + number when
                           // the player stands on it.
                           this.effectTypes[this.effectCount] = 8;
                           this.effectKinds[this.effectCount] = (byte)this.getPortalIndex(pos);
                           this.effectX[this.effectCount] = col * 16;
                           this.effectY[this.effectCount] = (row + 1) * 16 - effectHeights[8];
                           this.effectValues[this.effectCount] = 0;
                           ++this.effectCount;
                           break;
                        case 20:
                           this.effectTypes[this.effectCount] = 0;
                           // Flag 20 makes a type 0 box, 3 px above the floor; the type of the
                           // cell above minus 14 is the item it releases, so type 16 above gives
                           // item 2.
                           this.effectKinds[this.effectCount] = (byte)(this.getTileType(pos - this.mapWidth) - 16 + 2);
                           this.effectX[this.effectCount] = col * 16;
                           this.effectY[this.effectCount] = (row + 1) * 16 - effectHeights[0] - 3;
                           this.effectValues[this.effectCount] = 0;
                           ++this.effectCount;
                           break;
                        case 21:
                           this.fallingBlockX[blockIndex] = col * 16;
                           this.fallingBlockY[blockIndex] = row * 16;
                           this.fallingBlockShake[blockIndex] = 1;
                           this.fallingBlockTime[blockIndex] = 0L;
                           ++blockIndex;
                           break;
                        case 22:
                           this.crateX[bonusIndex] = col * 16;
                           // Crates are 32 px tall, so this puts their bottom on the floor of this
                           // cell's row.
                           this.crateY[bonusIndex] = (row + 1) * 16 - 32;
                           ++bonusIndex;
                           break;
                        case 24: {
                           // The enemy type is the digit below and right of the marker. The cell
                           // to the right, when not 0, gives the dropped item as its type minus
                           // 14.
                           int actorType = this.getTileType(pos + this.mapWidth + 1) - 30;
                           this.actorTypes[actorIndex] = (byte)actorType;
                           this.actorSpriteIndex[actorIndex] = this.indexInRow(actorType, this.stage);
                           byte limit = this.getTileType(pos + 1);
                           if (limit == 0) {
                              this.dropItems[actorIndex] = -1;
                           } else {
                              this.dropItems[actorIndex] = (byte)(limit - 16 + 2);
                           }

                           this.actorHitPoints[actorIndex] = hitPoints[actorType];
                           this.actorFrames[actorIndex] = 0;
                           this.actorWorldX[actorIndex] = col * 16;
                           // Enemies stand on the floor of the row below the marker, whose bottom
                           // is (row + 2) * 16.
                           this.actorWorldY[actorIndex] = (row + 2) * 16 - spriteHeights[actorType];
                           this.actorStates[actorIndex] = this.actorDirections[actorIndex] = this.actorDistance[actorIndex] = 0;
                           // An empty cell under the marker starts the enemy walking right at 2 px
                           // per step (moveEnemy adds actorDirections); otherwise it stays at 0
                           // and does not walk.
                           if (this.getTileType(pos + this.mapWidth) == 0) {
                              this.actorDirections[actorIndex] = 2;
                           }

                           // Type 1 keeps its anchor y in actorStates and hangs actorDistance
                           // below it (see moveEnemy).
                           if (actorType == 1) {
                              this.actorStates[actorIndex] = this.actorWorldY[actorIndex];
                           } else if (actorType == 9) {
                              if (this.getTileType(pos + this.mapWidth) == 10) {
                                 this.actorDirections[actorIndex] = -1;
                              } else {
                                 this.actorDirections[actorIndex] = 1;
                              }
                           }

                           this.actorTimes[actorIndex] = 0L;
                           ++actorIndex;
                           break;
                        }
                        case 28:
                           // Walkers are 32 px tall and rest on this row's floor; a type 10 cell
                           // above makes them start leftward when first ridden.
                           this.ropeX[itemIndex] = col * 16;
                           this.ropeY[itemIndex] = (row + 1) * 16 - 32;
                           this.ropeVelY[itemIndex] = this.ropeVelX[itemIndex] = 0;
                           if (this.getTileType(pos - this.mapWidth) == 10) {
                              this.ropeStartVelX[itemIndex] = -4;
                           } else {
                              this.ropeStartVelX[itemIndex] = 4;
                           }

                           ++itemIndex;
                           break;
                        case 29:
                           // Flag 29 is the start point: feet on this row's floor, y converted to
                           // thousandths.
                           this.startX = col * 16;
                           this.startY = ((row + 1) * 16 - 25) * 1000;
                           break;
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54: {
                           this.pivotTypes[animIndex] = 0;
                           // The pivot sits 4 px right and 14 px down in the cell; chains and
                           // platforms are placed from it.
                           this.pivotX[animIndex] = col * 16 + 4;
                           this.pivotY[animIndex] = row * 16 + 8 + 6;
                           // The digit below gives the start angle in quarter turns of 32 units;
                           // an empty cell gives 0, and digit 2 gives 64, half a turn.
                           int phase = this.getTileType(pos + this.mapWidth);
                           if (phase != 0) {
                              phase -= 30;
                           }

                           this.pivotAngles[animIndex] = (byte)(phase * 32);
                           // Points to this object's first platform slot. For type 54 it is replaced
                           // by the effect slot index.
                           this.pivotTargets[animIndex] = (byte)this.platformCount;
                           int slots = 1;
                           switch(tile) {
                              case 49:
                                 this.pivotTypes[animIndex] = 1;
                                 slots = 2;
                                 break;
                              case 50:
                                 this.pivotTypes[animIndex] = 2;
                                 slots = 3;
                                 break;
                              case 51:
                                 this.pivotTypes[animIndex] = 3;
                                 break;
                              case 52:
                                 this.pivotTypes[animIndex] = 4;
                                 break;
                              case 53:
                                 this.pivotTypes[animIndex] = 5;
                                 this.pivotSteps[animIndex] = 2;
                                 break;
                              case 54:
                                 this.pivotTypes[animIndex] = 11;
                                 // Type 11 hangs from a pivot 16 px higher.
                                 this.pivotY[animIndex] -= 16;
                                 break;
                              default:
                                 break;
                           }

                           // Only types below 8 take platform slots. Type 11 (tile 54) fills a
                           // reserved effect slot from the front of the effect arrays instead.
                           if (this.pivotTypes[animIndex] < 8) {
                              for(int slot = 0; slot < slots; ++slot) {
                                 this.platformX[this.platformCount] = col * 16;
                                 this.platformY[this.platformCount] = row * 16;
                                 this.platformVelX[this.platformCount] = this.platformVelY[this.platformCount] = 0;
                                 this.platformStopped[this.platformCount] = true;
                                 this.platformTypes[this.platformCount] = 0;
                                 ++this.platformCount;
                              }
                           } else {
                              this.pivotTargets[animIndex] = (byte)effectIndex;
                              this.effectTypes[effectIndex] = 15;
                              this.effectKinds[effectIndex] = 0;
                              this.effectX[effectIndex] = 0;
                              this.effectY[effectIndex] = 0;
                              this.effectValues[effectIndex] = 0;
                              ++effectIndex;
                           }

                           ++animIndex;
                           break;
                        }
                        case 55:
                           if (this.rockImage == null) {
                              break;
                           }

                           this.effectTypes[this.effectCount] = 50;
                           this.effectX[this.effectCount] = col * 16;
                           this.effectY[this.effectCount] = (row + 1) * 16;
                           this.effectValues[this.effectCount] = 0;
                           // The digit to the right picks what is released: 0 for type 16, 1 for
                           // type 17.
                           this.effectKinds[this.effectCount] = (byte)(this.getTileType(pos + 1) - 30);
                           // The digit below delays the first release by that many seconds on top
                           // of the 7000 ms wait in updateFrame: digit 2 gives the first release
                           // after 9 s.
                           this.effectStartTimes[this.effectCount] = System.currentTimeMillis() + (this.getTileType(pos + this.mapWidth) - 30) * 1000;
                           ++this.effectCount;
                           break;
                        default:
                           break;
                     }
                  }

                  rowStart += this.mapWidth;
               }
            } catch (Exception e) {
            }

            this.loadStep = 10;
            break;
         }
         case 10:
            // Recording the stage lets the next level skip reloading the tile set and sprites when
            // the stage stays the same.
            this.loadedStage = this.stage;
            if (this.levelIndex == 100) {
               this.raining = true;
            } else {
               this.raining = false;
            }

            this.ridingPlatform = -1;
            this.bombCount = 0;
            this.offsetY = 0;
            this.offsetX = 0;
            this.startLevel(this.startX, this.startY);
            // Levels 0, 4 and 8 pass through showMessage with 25, 26 or 27. The others go straight
            // to state 22.
            if (this.levelIndex != 0 && this.levelIndex != 4 && this.levelIndex != 8) {
               // counter 0 restarts the closing squares; state 22 then hands over to the opening
               // squares (21), which end in state 1.
               this.counter = 0;
               this.gameState = 22;
               this.nextScreenState = 1;
               break;
            }

            this.showMessage((byte)(25 + this.levelIndex / 4), (byte)22, (byte)1);
            break;
         default:
            break;
      }
   }


	/**
	 * Reads all of /p into one array and cuts each image by imageOffsets. Any failure after the
	 * read stops the remaining images, except the item images, which fail one at a time. viewImage
	 * and its graphics are made here, so drawView and scrollView can draw into it.
	 */
	private void loadImages() {
		try {
			int nImages = imageOffsets.length;
			byte[] ba = new byte[imageOffsets[nImages - 1]];
			InputStream is = ba.getClass().getResourceAsStream("/p");
			for (int n = 0; n < imageOffsets[nImages - 1]; ) {
				n += is.read(ba, n, imageOffsets[nImages - 1] - n);
			}
			is.close();
			is = null;
			System.gc();
			hazardImage = Image.createImage(ba, imageOffsets[0],
												 imageOffsets[1] -
												 imageOffsets[0]);
			sparkSprite = new Sprite(
				Image.createImage(ba, imageOffsets[1],
								  imageOffsets[2] - imageOffsets[1]), sparkWidth,
				sparkHeight);
			sparkSprite.defineReferencePixel(sparkWidth / 2,
											 sparkHeight / 2);
			sparkSprite.setTransform(Sprite.TRANS_NONE);
			burstSprite = new Sprite(
				Image.createImage(ba, imageOffsets[2],
								  imageOffsets[3] - imageOffsets[2]), burstWidth,
				burstHeight);
			burstSprite.defineReferencePixel(burstWidth / 2,
											  burstHeight / 2);
			burstSprite.setTransform(Sprite.TRANS_NONE);
			// Player frames are 25x25 with the reference pixel near the centre; the ability sheet
			// has 28-wide frames.
			playerSprite = new Sprite(
				Image.createImage(ba, imageOffsets[3],
								  imageOffsets[4] - imageOffsets[3]), 25, 25);
			playerSprite.defineReferencePixel(12, 12);
			alternateSprite =
				new Sprite(
				Image.createImage(ba, imageOffsets[4],
								  imageOffsets[5] - imageOffsets[4]), 28, 25);
			alternateSprite.defineReferencePixel(14, 12);
			// Sheet of 5x5 frames; drawNumber sets frame d for digit d.
			digitSprite = new Sprite(
				Image.createImage(ba, imageOffsets[5],
								  imageOffsets[6] - imageOffsets[5]), 5, 5);
			digitSprite.defineReferencePixel(0, 0);
			crateImage = Image.createImage(ba, imageOffsets[6],
										   imageOffsets[7] - imageOffsets[6]);
			rockImage = Image.createImage(ba, imageOffsets[7],
										   imageOffsets[8] - imageOffsets[7]);
			itemImages = new Image[11];
			// Slots 8 to 18 hold the 11 item images, one per effect type 0..10. One that fails to
			// decode stays null and the rest still load.
			for (int n = 0; n < 11; n++) {
				try {
					itemImages[n] =
						Image.createImage(ba, imageOffsets[8 + n],
										  imageOffsets[9 + n] - imageOffsets[8 + n]);
				} catch (Exception e) {
					;
				}
			}
			// 144x176 is 9 columns by 11 rows of 16 px tiles, one more than the 128x160 view on
			// each axis, so a tile partly scrolled in still shows.
			viewImage = Image.createImage(144, 176);
			graphics = viewImage.getGraphics();
			ropeTopImage = Image.createImage(ba, imageOffsets[19],
										  imageOffsets[20] - imageOffsets[19]);
			ropeImage = Image.createImage(ba, imageOffsets[20],
										imageOffsets[21] - imageOffsets[20]);
			chainImage = Image.createImage(ba, imageOffsets[21],
											imageOffsets[22] - imageOffsets[21]);
			hudImage = Image.createImage(ba, imageOffsets[22],
										 imageOffsets[23] - imageOffsets[22]);
			bannerImage = Image.createImage(ba, imageOffsets[23],
											imageOffsets[24] - imageOffsets[23]);
			iconImage = Image.createImage(ba, imageOffsets[24],
										  imageOffsets[25] - imageOffsets[24]);
			ba = null;
			System.gc();
		} catch (Exception e) {
			;
		}
	}


	/**
	 * Redraws all of viewImage around the player. The camera keeps the player 3 columns in from
	 * the left and 4 rows down, clamped at the map edges: with playerX 200 the view starts at
	 * column 9 with offset 8. Cells past the map edge are not drawn.
	 */
	private void drawView() {
		int fTop = playerY / 1000;
		// Near the left edge the view is pinned at column 0; near the right edge at the last 9
		// columns with offset 14.
		if (this.playerX <= 48) {
			this.tileX = 0;
			this.offsetX = 0;
		} else if (this.playerX >= this.mapPixelWidth - 84) {
			this.tileX = this.mapWidth - this.lastViewColumn - 1;
			this.offsetX = 14;
		} else {
			this.tileX = this.playerX / 16 - 3;
			this.offsetX = (byte) (this.playerX % 16);
		}
		if (fTop <= 64) {
			this.tileY = 0;
			this.offsetY = 0;
		} else if (fTop >= this.mapPixelHeight - 96) {
			// The bottom clamp starts 11 rows from the end; maps have at least 12 rows, so it is
			// not negative.
			this.tileY = this.mapHeight - 10 - 1;
			this.offsetY = 15;
		} else {
			this.tileY = fTop / 16 - 4;
			this.offsetY = (byte) (fTop % 16);
		}
		int x = 0;
		int y = 0;
		try {
			int w = this.tileY * this.mapWidth + this.tileX;
			y = 0;
			for (int i = 0; i < 11; i++) {
				if (this.tileY + i >= this.mapHeight) {
					break;
				}
				x = 0;
				for (int j = 0; j < 9; j++) {
					if (this.tileX + j >= this.mapWidth) {
						break;
					}
					// A negative flag byte has bit 7 set and draws image tileCount - 1 - index
					// instead.
					if (this.tileFlags[w + j] >= 0) {
						this.graphics.drawImage(this.tileImages[this.tileMap[w +
								j]],
												x, y, 0);
					} else {
						this.graphics.drawImage(this.tileImages[this.tileCount -
								this.tileMap[w + j] - 1], x, y, 0);
					}
					x += 16;
				}
				w += this.mapWidth;
				y += 16;
			}
		} catch (Exception e) {
			;
		}
	}


	/**
	 * Keeps viewImage in step with the camera without a full redraw. When the offset crosses a
	 * tile edge the buffer is copied onto itself one tile over, and only the uncovered column or
	 * row is drawn. updateFrame calls it every frame with the player's movement.
	 */
	private void scrollView(int deltaX, int deltaY) {
		int dx = 0;
		int dy = 0;
		int wx = 0;
		int wy = 0;
		int fTop = playerY / 1000;
		// The offsets are moved by the delta only to detect a crossing; both are recomputed from
		// the player below.
		this.offsetX += deltaX;
		this.offsetY += deltaY;
		if (this.offsetX < 0) {
			// Crossing left shifts the buffer 16 px right and redraws column 0; crossing right
			// shifts it left and redraws column 8. Rows work the same with row 0 and row 10.
			dx = 16;
			wx = 0;
		} else if (this.offsetX >= 16) {
			dx = -16;
			wx = 8;
		}
		if (this.offsetY < 0) {
			dy = 16;
			wy = 0;
		} else if (this.offsetY >= 16) {
			dy = -16;
			wy = 10;
		}
		// At a clamped edge the view does not move, so the shift is cancelled unless this call is
		// the one that reaches the clamp.
		if (this.playerX <= 48) {
			if (this.tileX == 0) {
				dx = 0;
			}
			this.tileX = 0;
			this.offsetX = 0;
		} else if (this.playerX >= this.mapPixelWidth - 84) {
			if (this.tileX == this.mapWidth - this.lastViewColumn - 1) {
				dx = 0;
			}
			this.tileX = this.mapWidth - this.lastViewColumn - 1;
			this.offsetX = 14;
		} else {
			this.tileX = this.playerX / 16 - 3;
			this.offsetX = (byte) (this.playerX % 16);
		}
		if (fTop <= 64) {
			if (this.tileY == 0) {
				dy = 0;
			}
			this.tileY = 0;
			this.offsetY = 0;
		} else if (fTop >= this.mapPixelHeight - 96) {
			if (this.tileY == this.mapHeight - 10 - 1) {
				dy = 0;
			}
			this.tileY = this.mapHeight - 10 - 1;
			this.offsetY = 15;
		} else {
			this.tileY = fTop / 16 - 4;
			this.offsetY = (byte) (fTop % 16);
		}
		if (dx == 0 && dy == 0) {
			return;
		}
		// A copy onto the same image overlaps. When content moves right or down, it is copied in
		// strips starting from the far edge, so each strip reads pixels not yet overwritten; other
		// directions use a single copy.
		int dir = 0;
		if (dx > 0) {
			if (dy >= 0) {
				dir = 1;
			}
		} else if (dy > 0) {
			dir = 2;
		}
		switch (dir) {
		case 0: // combine both coordinates
			this.graphics.setClip(0, 0, 144, 176);
			this.graphics.drawImage(viewImage, dx, dy, 0);
			break;
		case 1: // horizontal
			for (int n = 128; n >= 0; n -= 16) {
				this.graphics.setClip(n, 0, 16, 176);
				this.graphics.drawImage(viewImage, 16, dy, 0);
			}
			break;
		case 2: // vertical
			for (int n = 160; n >= 0; n -= 16) {
				this.graphics.setClip(0, n, 144, 16);
				this.graphics.drawImage(viewImage, dx, 16, 0);
			}
			break;
		default:
			break;
		}
		this.graphics.setClip(0, 0, 144, 176);
		int w = 0;
		int x = 0;
		int y = 0;
		try {
			if (dx != 0) {
				// wx is 0 or 8, so this starts at that column of the top row and steps down the 11
				// rows.
				w = this.tileY * this.mapWidth + this.tileX + wx;
				x = wx * 16;
				y = 0;
				for (int i = 0; i < 11; i++) {
					if (this.tileFlags[w] >= 0) {
						this.graphics.drawImage(this.tileImages[this.tileMap[w]],
												x, y, 0);
					} else {
						this.graphics.drawImage(this.tileImages[this.tileCount -
								1 -
								this.tileMap[w]], x, y, 0);
					}
					w += this.mapWidth;
					y += 16;
				}
			}
			if (dy != 0) {
				w = (this.tileY + wy) * this.mapWidth + this.tileX;
				y = wy * 16;
				x = 0;
				for (int j = 0; j < 9; j++) {
					if (this.tileFlags[w] >= 0) {
						this.graphics.drawImage(this.tileImages[this.tileMap[w]],
												x, y, 0);
					} else {
						this.graphics.drawImage(this.tileImages[this.tileCount -
								1 -
								this.tileMap[w]], x, y, 0);
					}
					w++;
					x += 16;
				}
			}
		} catch (Exception e) {
			;
		}
	}


	// Resets the level state and places the player at the given position
	private void startLevel(int playerX, int playerY) {
		this.playerX = playerX;
		this.playerY = playerY;
		setPlayerAction((byte) 0, (byte) 0, (byte) 0);
		this.actionPending = false;
		this.energyLoss = 0;
		this.healthLoss = 0;
		this.health = 50;
		this.facing = 0;
		this.playerVelY = 0;
		this.knockback = 0;
		this.frameCounter = 0;
		this.elapsedTicks = 0;
		this.playerVisible = true;
		this.hitCeiling = false;
		this.flickering = false;
		this.needsRedraw = true;
		this.onSlope = false;
		this.shaking = false;
		this.shakeFrame = 0;
		this.shakeY = 0;
		this.shakeX = 0;
		this.lastInputTime = System.currentTimeMillis();
		this.gameState = 1;
		this.stepCount = 0;
		this.grabbedRope = -1;
		// Walkers go back to their map cells, found by scanning flag 28 in the same order
		// advanceLoad used, so index cnt matches.
		if (this.ropeX != null && this.ropeX.length > 0) {
			int cnt = 0;
			for (int i = 0; i < this.mapHeight; i++) {
				for (int j = 0; j < this.mapWidth; j++) {
					if (getTileType(i * this.mapWidth + j) == 28) {
						this.ropeX[cnt] = j * 16;
						this.ropeY[cnt] = (i + 1) * 16 - 32;
						this.ropeVelX[cnt] = this.ropeVelY[cnt] = 0;
						++cnt;
					}
				}
			}
		}
		if (this.fallingBlockX != null) {
			for (int i = this.fallingBlockX.length - 1; i >= 0; --i) {
				// A block that fell off stored 800 + y * 1000 when it dropped and was negated at
				// the bottom, so (-t - 800) / 1000 gives its old y and it returns to its place.
				if (this.fallingBlockTime[i] < 0L) {
					this.fallingBlockY[i] =
						(int) ( (-this.fallingBlockTime[i] - 800L) / 1000L);
					this.fallingBlockShake[i] = 1;
					this.fallingBlockTime[i] = 0L;
				}
			}
		}
		// A map with exactly one enemy resets that enemy to ten hit points and puts the player
		// back at the map's start point instead of the given position.
		if (this.actorWorldX.length == 1) {
			this.actorHitPoints[0] = hitPoints[10];
			this.playerX = this.startX;
			this.playerY = this.startY;
		}
		drawView();
		// Stage music, looping without end.
		setMusic( (byte) (4 + this.mapVariant), (byte) -1);
	}


    /**
     * Called by run() through repaint and serviceRepaints once per frame. It draws menus and the
     * screens that replace the view (game over, transitions, loading, message box) and returns;
     * otherwise it draws the HUD, the view and every object over it. Paint also steps the
     * animations, of the player, enemies and effects, and runs the door and opening transitions,
     * so those advance once per painted frame.
     */
    public void paint(Graphics graphics) {
        // The screen is 132x176: a 128x160 play area at x 2..130, black 2 px borders, and the HUD
        // strip below y 160.
        graphics.setClip(0, 0, 132, 176);
        try {
            // States 101 and up are menus. 108 paints nothing at all. The others poll keys here,
            // and reset animTicks and animCounter so game animation does not advance behind the
            // menu. Outside a game only the menu is drawn, except in 107, which goes on into the
            // closing-squares transition.
            if (gameState >= 101) {
                if (gameState == 108) {
                    return;
                }
                processKey();
                animTicks = 0;
                animCounter = 0;
                if (!dirty) {
                    return;
                }
                if (!inGame) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    paintMenu(graphics);
                    if (gameState != 107) {
                        return;
                    }
                }
                needsRedraw = true;
            }
        } catch (Exception e) {}
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        try {
            switch (gameState) {
                case 11:
                    graphics.setColor(16777215);
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    // Game-over text from labels[7]; the down arrow marks that a key goes on,
                    // which keyPressed turns into the title menu.
                    drawOutlinedText(graphics, font, labels[7], 66, 88, Graphics.BOTTOM | Graphics.HCENTER);
                    drawArrow(graphics, 62, 167, true);
                    // Game over clears knockback after drawing.
                    knockback = 0;
                    return;
                case 22:
                case 27:
                case 107:
                    // Closing squares transition
                    graphics.setColor(0);
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 7; col++) {
                            // 63 squares on a 20 px grid, each growing by 2 px per frame around
                            // its centre; at counter 10 they are 20 px and cover the screen.
                            graphics.fillRect(col * 20 + 10 - counter, row * 20 + 10 - counter, counter * 2, counter * 2);
                        }
                    }
                    counter++;
                    if (counter > 10) {
                        // Only nextScreenState 23 or 24 (level loading) goes straight on. Every other
                        // target first runs the opening-squares transition (state 21), or game
                        // over (state 11) when no lives are left.
                        if (nextScreenState != 24 && nextScreenState != 23) {
                            if (livesLeft == 0) {
                                gameState = 11;
                                return;
                            }
                            gameState = 21;
                            return;
                        }
                        if (nextScreenState == 24) {
                            // Finishing the level with index 12 ends the game: the saved level is
                            // set to 0 and the text in labels[8] is shown in state 117, which
                            // closes to the title menu.
                            levelIndex++;
                            if (levelIndex == 13) {
                                releaseAssets();
                                nextScreenState = 105;
                                openStore();
                                writeValue((byte) 1, (byte) 0);
                                closeStore();
                                inGame = false;
                                messageIndex = 8;
                                setState((byte) 117);
                                menuSelection = 0;
                                counter = 0;
                                return;
                            }
                        }
                        graphics.setColor(0);
                        graphics.fillRect(118, 167, 20, 20);
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        graphics.setColor(16777215);
                        drawOutlinedText(graphics, font,
                                new StringBuffer().append(labels[17]).append(levelIndex + 1).append(labels[18]).toString(),
                                66, 88, Graphics.BOTTOM | Graphics.HCENTER);
                        // For states 23 and 24 the level title stays on the black screen while
                        // loading draws its bar under it.
                        gameState = nextScreenState;
                    }
                    return;
                case 24:
                    // State 24 follows a finished level: it frees the old map and starts loading
                    // again at step 0.
                    releaseAssets();
                    loadStep = 0;
                    gameState = 23;
                    // fall through to the loading bar
                case 23:
                    advanceLoad();
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(4, 88 + fontHeight + 2, 123, 5);
                    graphics.setColor(115, 0, 0);
                    graphics.fillRect(5, 88 + fontHeight + 3, 122, 4);
                    graphics.setColor(255, 0, 99);
                    // 12 px per step: step 10 fills 120 of the 122 px bar.
                    graphics.fillRect(5, 88 + fontHeight + 3, 12 * loadStep, 4);
                    return;
                case 28:
                    {
                        // Message box framed with banner tiles
                        if (!dirty) {
                            return;
                        }
                        if (messageIndex >= 25) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 132, 176);
                        }
                        int boxY;
                        int boxHeight;
                        // Messages 15 and 16 get a short box centred on y 88. With fontHeight 12 it
                        // spans y 54..122. All others use y 5..171.
                        if (messageIndex != 16 && messageIndex != 15) {
                            boxY = 5;
                            boxHeight = 166;
                        } else {
                            boxY = 78 - 2 * fontHeight;
                            boxHeight = 20 + 4 * fontHeight;
                        }
                        int left = 5;
                        int width = 122;
                        int widthRemainder = width % 16;
                        int boxWidth;
                        int boxX;
                        int middleTiles;
                        // For width 122 the remainder is 10, so the box widens to 128, moves 3 px
                        // left to x 2, and has 4 middle tiles between the two 32 px corner pieces.
                        if (widthRemainder >= 0) {
                            boxWidth = width + (16 - widthRemainder);
                            boxX = left - (16 - widthRemainder) / 2;
                            middleTiles = boxWidth / 16 - 4;
                        } else {
                            boxX = left - widthRemainder / 2;
                            boxWidth = width - widthRemainder / 2;
                            middleTiles = boxWidth / 16 - 4;
                        }
                        // For the full box, height 166 leaves remainder 6: the top moves down 3 to
                        // y 8, the height becomes 163, and 7 middle rows fit.
                        int heightRemainder = boxHeight % 16;
                        int top = boxY + heightRemainder / 2;
                        int height = boxHeight - heightRemainder / 2;
                        int middleRows = height / 16 - 3;
                        // bannerImage is a sheet of 16 px pieces; each piece is drawn by clipping
                        // to its target cell and offsetting the whole sheet so the wanted piece
                        // lands there.
                        graphics.setClip(boxX, top, 32, 16);
                        graphics.drawImage(bannerImage, boxX, top, 0);
                        int col;
                        for (col = 0; col < middleTiles; col++) {
                            graphics.setClip(boxX + 32 + col * 16, top, 16, 16);
                            graphics.drawImage(bannerImage, boxX + 32 - 16 + col * 16, top, 0);
                        }
                        graphics.setClip(boxX + 32 + middleTiles * 16, top, 32, 16);
                        graphics.drawImage(bannerImage, boxX + 32 - 32 + col * 16, top, 0);
                        int bodyTop = top + 16;
                        graphics.setClip(0, 0, 132, 176);
                        graphics.setColor(214, 211, 90);
                        // Body fill inside the 16 px border.
                        graphics.fillRect(boxX + 16, bodyTop, boxWidth - 32, height - 32);
                        graphics.setClip(boxX, bodyTop, 16, 16);
                        graphics.drawImage(bannerImage, boxX, bodyTop - 16, 0);
                        graphics.setClip(boxX + 32 + middleTiles * 16 + 16, bodyTop, 16, 16);
                        graphics.drawImage(bannerImage, boxX + 32 + middleTiles * 16 + 16 - 32, bodyTop - 16, 0);
                        for (int row = 1; row <= middleRows; row++) {
                            int rowY = top + 16 + row * 16;
                            graphics.setClip(boxX, rowY, 16, 16);
                            graphics.drawImage(bannerImage, boxX - 16, rowY - 16, 0);
                            graphics.setClip(boxX + 32 + middleTiles * 16 + 16, rowY, 16, 16);
                            graphics.drawImage(bannerImage, boxX + 32 + middleTiles * 16 + 16 - 48, rowY - 16, 0);
                        }
                        int bottom = top + 32 + middleRows * 16;
                        graphics.setClip(boxX, bottom, 32, 16);
                        graphics.drawImage(bannerImage, boxX, bottom - 32, 0);
                        int bottomCol;
                        for (bottomCol = 0; bottomCol < middleTiles; bottomCol++) {
                            graphics.setClip(boxX + 32 + bottomCol * 16, bottom, 16, 16);
                            graphics.drawImage(bannerImage, boxX + 32 - 16 + bottomCol * 16, bottom - 32, 0);
                        }
                        graphics.setClip(boxX + 32 + middleTiles * 16, bottom, 32, 16);
                        graphics.drawImage(bannerImage, boxX + 32 - 32 + bottomCol * 16, bottom - 32, 0);
                        graphics.setClip(0, 0, 132, 176);
                        // menuCount is reused here for the drawWrappedText result, which the arrows compare
                        // with counter. The same field is read as a player x in state 10.
                        menuCount = drawWrappedText(graphics, labels[messageIndex], boxX + 16, top + 16, boxWidth - 32, height - 38,
                                counter, Graphics.TOP | Graphics.HCENTER);
                        dirty = false;
                        // Up arrow when an earlier page exists, down arrow while more follow; on
                        // the last page a cross marks that a key closes the box.
                        if (counter != 0) {
                            drawArrow(graphics, 62, top + 12, false);
                        }
                        if (counter < menuCount) {
                            drawArrow(graphics, 62, top + height - 14 - 5, true);
                            return;
                        }
                        graphics.setColor(255, 255, 255);
                        int closeX = 60;
                        int closeY = top + height - 14 - 9;
                        graphics.drawRect(closeX, closeY, 10, 8);
                        graphics.drawLine(closeX + 3, closeY + 2, closeX + 7, closeY + 6);
                        graphics.drawLine(closeX + 3, closeY + 6, closeX + 7, closeY + 2);
                        return;
                    }
                default:
                    break;
            }
        } catch (Exception e) {}
        // From here on the game view is drawn, which needs a loaded map.
        if (this.tileMap == null) {
            return;
        }
        try {
            if (this.needsRedraw) {
                this.needsRedraw = false;
                graphics.drawImage(hudImage, 0, 160, 0);
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(115, 0, 0);
                graphics.fillRect(42, 163, 58, 3);
                graphics.setColor(255, 0, 99);
                // Bars are 58 px wide: health out of 50, energy out of 100. Health 25 gives 29 px.
                graphics.fillRect(42, 163, 58 * health / 50, 3);
                graphics.setColor(170, 18, 52);
                // The loss tail is drawn right after the remaining health, so together they show
                // the value before the hit.
                graphics.fillRect(42 + 58 * health / 50, 163, 58 * healthLoss / 50, 3);
                graphics.setColor(90, 85, 0);
                graphics.fillRect(42, 170, 58, 3);
                graphics.setColor(255, 255, 0);
                graphics.fillRect(42, 170, 58 * energy / 100, 3);
                graphics.setColor(200, 0, 0);
                graphics.fillRect(42 + 58 * energy / 100, 170, 58 * energyLoss / 100, 3);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(30, 172, 32, 174);
                graphics.drawLine(30, 174, 32, 172);
                drawNumber(graphics, 38, 170, livesLeft, Graphics.RIGHT);
                graphics.drawLine(113, 171, 115, 173);
                graphics.drawLine(113, 173, 115, 171);
                drawNumber(graphics, 116, 169, bombCount, 0);
                graphics.setClip(2, 161, 14, 14);
                if (selectedAbility == 0) {
                    selectedAbility = 1;
                }
                // The icon sheet has 14 px cells, one per ability 1..3; a selected ability of 0 is
                // turned into 1 just above before the cell is chosen.
                graphics.drawImage(iconImage, 2 - (selectedAbility - 1) * 14, 161, 0);
            }
            // The loss tails vanish 250 ms after being set, and the HUD is redrawn then.
            if (healthLoss > 0 && System.currentTimeMillis() - healthLossTime > 250L) {
                healthLoss = 0;
                this.needsRedraw = true;
            }
            if (energyLoss > 0 && System.currentTimeMillis() - energyLossTime > 250L) {
                energyLoss = 0;
                this.needsRedraw = true;
            }
        } catch (Exception e) {}
        if (shaking) {
            if (shakeFrame == 0) {
                // nextInt() can be negative, so % 3 gives -2..2.
                shakeX = random.nextInt() % 3;
                shakeY = random.nextInt() % 3;
            }
            shakeFrame++;
            if (shakeFrame == 2) {
                shakeFrame = 0;
            }
        }
        try {
            graphics.setClip(2, 0, 128, 160);
            graphics.drawImage(viewImage, -offsetX + shakeX, 0 - offsetY + shakeY, 0);
        } catch (Exception e) {}
        // World to screen: viewX is the world x of screen x 0, with the 2 px border taken off.
        // With tileX 1 and offsetX 4, viewX is 18 and world x 50 draws at 32.
        int viewX = tileX * 16 + offsetX - 2;
        int viewY = tileY * 16 + offsetY - 0;
        int effectViewY = viewY;
        int playerScreenX = playerX - viewX;
        int playerScreenY = playerY / 1000 - effectViewY;
        // The sprite moves a few pixels up or down by what the player stands on: down 5 on a
        // platform or falling block, up 8 on a walker, down 1 on a crate, up 3 elsewhere.
        if (ridingPlatform == -1 && !onFallingBlock) {
            if (grabbedRope != -1) {
                playerScreenY -= 8;
            } else if (onCrate) {
                playerScreenY++;
            } else {
                playerScreenY -= 3;
            }
        } else {
            playerScreenY += 5;
        }
        effectViewY += 3;
        // animTicks and animCounter count paints. Animations step when they reach 4, so once every
        // four frames.
        animTicks++;
        animCounter++;
        if (lampX != null) {
            for (int n = lampX.length - 1; n >= 0; n--) {
                int drawX = lampX[n] - viewX - 2;
                int drawY = lampY[n] - viewY;
                // Each lamp covers 32x32; only those overlapping the view are drawn.
                if (drawX + 32 > 2 && drawX < 130 && drawY + 32 > 0 && drawY < 160) {
                    try {
                        graphics.drawImage(tileImages[lampTiles[lampTypes[n] + lampFrame]], drawX, drawY, 0);
                        graphics.drawImage(tileImages[lampTiles[lampTypes[n] + lampFrame] + 1], drawX + 16, drawY, 0);
                        graphics.drawImage(tileImages[lampTiles[lampTypes[n] + lampFrame] + 2], drawX, drawY + 16, 0);
                        graphics.drawImage(tileImages[lampTiles[lampTypes[n] + lampFrame] + 3], drawX + 16, drawY + 16, 0);
                    } catch (Exception e) {}
                }
            }
            // Lamp frames cycle 0, 1, 2, one step every third frame.
            if (frameNumber % 3 == 0) {
                lampFrame = (lampFrame + 1) % 3;
            }
        }
        try {
            if (pivotTypes != null) {
                for (int n = 0; n < pivotTypes.length; n++) {
                    byte angle = pivotAngles[n];
                    // cos and sine return thousandths, so 8000 * step / 1000000 is the link
                    // spacing along the angle. At angle 0, cos gives 999 and the spacing truncates
                    // to 7 px.
                    int stepX = cos(angle);
                    int stepY = sine(angle);
                    int drawX = pivotX[n] - viewX;
                    int drawY = pivotY[n] - effectViewY;
                    byte type = pivotTypes[n];
                    int segments;
                    // Six links for type 11, four for the others, matching the arm factor m in
                    // updateFrame.
                    if (type >= 11) {
                        segments = 6;
                    } else {
                        segments = 4;
                    }
                    for (int s = 0; s < segments; s++) {
                        graphics.drawImage(chainImage, drawX, drawY, 0);
                        drawX += 8000 * stepX / 1000000;
                        drawY += 8000 * stepY / 1000000;
                    }
                    switch (type) {
                        case 1:
                            {
                                // Type 1 adds a second arm half a turn (64 of 128) from the first;
                                // type 2 adds arms at 42 and 84 units. These match the platform
                                // slots updateFrame moves.
                                int beamAngle = (angle + 64) % 128;
                                int beamStepX = cos(beamAngle);
                                int beamStepY = sine(beamAngle);
                                int beamX = pivotX[n] - viewX;
                                int beamY = pivotY[n] - effectViewY;
                                for (int s = 0; s < 4; s++) {
                                    graphics.drawImage(chainImage, beamX, beamY, 0);
                                    beamX += 8000 * beamStepX / 1000000;
                                    beamY += 8000 * beamStepY / 1000000;
                                }
                                break;
                            }
                        case 2:
                            {
                                int beamAngle = (angle + 42) % 128;
                                int beamStepX = cos(beamAngle);
                                int beamStepY = sine(beamAngle);
                                int beamX = pivotX[n] - viewX;
                                int beamY = pivotY[n] - effectViewY;
                                for (int s = 0; s < 4; s++) {
                                    graphics.drawImage(chainImage, beamX, beamY, 0);
                                    beamX += 8000 * beamStepX / 1000000;
                                    beamY += 8000 * beamStepY / 1000000;
                                }
                                int secondAngle = (beamAngle + 42) % 128;
                                int secondStepX = cos(secondAngle);
                                int secondStepY = sine(secondAngle);
                                int secondX = pivotX[n] - viewX;
                                int secondY = pivotY[n] - effectViewY;
                                for (int s = 0; s < 4; s++) {
                                    graphics.drawImage(chainImage, secondX, secondY, 0);
                                    secondX += 8000 * secondStepX / 1000000;
                                    secondY += 8000 * secondStepY / 1000000;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {}
        try {
            graphics.setClip(2, 0, 128, 160);
            int length = platformX.length;
            for (int n = 0; n < length; n++) {
                int drawX = platformX[n] - viewX;
                int drawY = platformY[n] - viewY;
                // Platforms are 32x16.
                if (drawX + 32 > 2 && drawX < 130 && drawY + 16 > 0 && drawY < 160) {
                    graphics.drawImage(platformImage, drawX, drawY, 0);
                }
            }
        } catch (Exception e) {}
        try {
            graphics.setClip(2, 0, 128, 160);
            int length = ropeX.length;
            for (int n = 0; n < length; n++) {
                int drawX = ropeX[n] - viewX;
                int drawY = ropeY[n] - viewY;
                if (drawX + 32 > 2 && drawX < 130 && drawY + 32 > 0 && drawY < 160) {
                    graphics.drawImage(ropeTopImage, drawX, drawY - 3, 0);
                    // The rope body is clipped to 11 px below the top piece. While ridden and
                    // moving, for 3 frames of every 6 the sheet is shifted 11 px to show its
                    // second frame.
                    graphics.setClip(drawX + 10, drawY + 24 - 3, 11, 160 - (drawY + 24 - 3));
                    if (grabbedRope == n && frameNumber % 6 > 2 && ropeVelX[n] != 0) {
                        graphics.drawImage(ropeImage, drawX + 10 - 11, drawY + 24 - 3, 0);
                    } else {
                        graphics.drawImage(ropeImage, drawX + 10, drawY + 24 - 3, 0);
                    }
                    graphics.setClip(2, 0, 128, 160);
                }
            }
        } catch (Exception e) {}
        try {
            for (int n = this.fallingBlockX.length - 1; n >= 0; n--) {
                // Blocks with a negative time have fallen off the map and are not drawn.
                if (fallingBlockTime[n] >= 0L) {
                    int drawX = this.fallingBlockX[n] - viewX;
                    int drawY = fallingBlockY[n] - viewY;
                    if (drawX + 32 > 2 && drawX < 130 && drawY + 16 > 0 && drawY < 160) {
                        if (fallingBlockTime[n] > 0L && frameNumber % 3 == 0) {
                            fallingBlockShake[n] = -fallingBlockShake[n];
                        }
                        graphics.drawImage(platformImage, drawX, drawY + fallingBlockShake[n], 0);
                    }
                }
            }
        } catch (Exception e) {}
        try {
            int length = crateX.length;
            for (int n = 0; n < length; n++) {
                int drawX = crateX[n] - viewX;
                int drawY = crateY[n] - effectViewY;
                if (drawX + 32 > 2 && drawX < 130 && drawY + 32 > 0 && drawY < 160) {
                    graphics.drawImage(crateImage, drawX, drawY, 0);
                }
            }
        } catch (Exception e) {}
        try {
            // Types 0 and 1 are drawn before the player, so the player appears over them; the
            // other effect types are drawn after the enemies.
            for (int n = 0; n < effectCount; n++) {
                byte type = effectTypes[n];
                if (type <= 1) {
                    int drawX = effectX[n] - viewX;
                    int drawY = effectY[n] - effectViewY;
                    if (drawX + effectWidths[type] > 2 && drawX < 130 && drawY + effectHeights[type] > 0 && drawY < 160) {
                        graphics.drawImage(itemImages[type], drawX, drawY, 0);
                    }
                }
            }
        } catch (Exception e) {}
        try {
            if ((playerVisible || flickering && frameNumber % 6 < 3) && playerAction != 11) {
                // Flicker shows the player on frames 0–2 of every 6. It ends once now is more than
                // 2000 ms past flickerTime.
                if (flickering && System.currentTimeMillis() - flickerTime > 2000L) {
                    playerVisible = true;
                    flickering = false;
                }
                // In state 10 the player is drawn at menuCount/playerTargetY (playerTargetY in thousandths).
                // effectViewY already carries its +3 at this point.
                if (gameState == 10) {
                    playerScreenX = menuCount - viewX;
                    playerScreenY = playerTargetY / 1000 - effectViewY;
                }
                // TRANS_MIRROR mirrors the sprite. Facing 0 draws it unmirrored and any other value
                // mirrors it. The attack sprite sits 6 px left when unmirrored and 3 px right when
                // mirrored.
                if (playerAction == 4) {
                    if (facing == 0) {
                        alternateSprite.setPosition(playerScreenX - 6, playerScreenY);
                        alternateSprite.setTransform(Sprite.TRANS_NONE);
                        alternateSprite.setFrame(animFrame);
                        alternateSprite.paint(graphics);
                    } else {
                        alternateSprite.setPosition(playerScreenX + 3, playerScreenY);
                        alternateSprite.setTransform(Sprite.TRANS_MIRROR);
                        alternateSprite.setFrame(animFrame);
                        alternateSprite.paint(graphics);
                    }
                } else if (facing == 0) {
                    playerSprite.setPosition(playerScreenX, playerScreenY);
                    playerSprite.setTransform(Sprite.TRANS_NONE);
                    playerSprite.paint(graphics);
                } else {
                    playerSprite.setPosition(playerScreenX, playerScreenY);
                    playerSprite.setTransform(Sprite.TRANS_MIRROR);
                    playerSprite.paint(graphics);
                }
            }
        } catch (Exception e) {}
        int enemyCount = actorWorldX.length;
        try {
            graphics.setClip(2, 0, 128, 160);
            for (int n = 0; n < enemyCount; n++) {
                // A negative frame hides the enemy: -1 from a death frame of -1, below -10 once it
                // is removed.
                byte frame = actorFrames[n];
                if (frame >= 0) {
                    byte kind = actorTypes[n];
                    int drawY = actorWorldY[n] - effectViewY;
                    int spriteIndex = actorSpriteIndex[n];
                    byte width = spriteWidths[kind];
                    byte height = spriteHeights[kind];
                    int drawX;
                    // Types 10 and 11 have extra states: 10..13 blink after a hit, and states 3
                    // and 4 draw with the last sprite of the stage row as type 11.
                    if (kind >= 10) {
                        if ((this.actorStates[n] == 10 || this.actorStates[n] == 11 || this.actorStates[n] == 12
                                || this.actorStates[n] == 13) && frameNumber % 6 > 3) {
                            continue;
                        }
                        if (this.actorStates[n] == 3 || this.actorStates[n] == 4) {
                            spriteIndex = stageEnemyTypes[stage].length - 1;
                            kind = 11;
                            width = spriteWidths[11];
                            height = spriteHeights[11];
                        }
                        // Frame-dependent lifts of the sprite, in pixels.
                        if (kind == 10) {
                            switch (frame) {
                                case 7:
                                    drawY--;
                                    break;
                                case 8:
                                    drawY--;
                                    break;
                                case 9:
                                    drawY -= 2;
                                    break;
                                case 10:
                                    drawY -= 3;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (frame) {
                                case 0:
                                    drawY--;
                                    break;
                                case 1:
                                    drawY -= 2;
                                    break;
                                case 2:
                                    drawY -= 5;
                                    break;
                                case 3:
                                    drawY -= 8;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (actorDirections[n] >= 0) {
                            drawX = actorWorldX[n] - viewX + frameOffsets[kind][frame];
                        } else {
                            drawX = actorWorldX[n] - viewX - frameOffsets[kind][frame];
                            if (kind == 11) {
                                // Mirrored type 11 frames get an extra per-frame shift.
                                drawX += (new int[]{-14, 0, -8, -19})[frame];
                            }
                        }
                    } else if (actorDirections[n] >= 0) {
                        drawX = actorWorldX[n] - viewX + frameOffsets[kind][frame];
                    } else {
                        drawX = actorWorldX[n] - viewX - frameOffsets[kind][frame];
                    }
                    if (drawX + width > 2 && drawX < 130 && drawY + height > 0 && drawY < 160) {
                        actorSprites[spriteIndex].setPosition(drawX, drawY);
                        actorSprites[spriteIndex].setFrame(frame);
                        if (actorDirections[n] >= 0) {
                            actorSprites[spriteIndex].setTransform(Sprite.TRANS_NONE);
                            actorSprites[spriteIndex].paint(graphics);
                        } else {
                            actorSprites[spriteIndex].setTransform(Sprite.TRANS_MIRROR);
                            actorSprites[spriteIndex].paint(graphics);
                        }
                    }
                    // For kind 1 with a flag set, actorStates holds a y position. A line is drawn
                    // from 21 px above it down to the sprite.
                    if (kind == 1 && this.actorDistance[n] != 0) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawLine(actorWorldX[n] - viewX + width / 2, this.actorStates[n] - effectViewY - 5 - 16,
                                actorWorldX[n] - viewX + width / 2, drawY + 3);
                    }
                }
            }
        } catch (Exception e) {}
        try {
            if (animTicks >= 4 && playerAction != 10) {
                for (int n = 0; n < enemyCount; n++) {
                    // Enemy frames advance every fourth paint and freeze while playerAction is 10.
                    // An enemy stops at deathFrames for its kind, and −1 never matches, so
                    // those kinds keep cycling.
                    if (actorFrames[n] >= 0 && actorFrames[n] != deathFrames[actorTypes[n]]) {
                        byte kind = actorTypes[n];
                        if (kind == 10) {
                            // Type 10 runs by state: 0 steps to frame 4 and enters 1, 1 loops
                            // frames 4 and 5, 2 plays 6..10 then enters 3 at frame 0, 3 holds
                            // frame 1, 4 plays 2..3 then returns to 0 at frame 2, 9 counts frames
                            // down to 0, and 10..13 each last one step before 1.
                            switch (this.actorStates[n]) {
                                case 0:
                                    if (actorFrames[n] == 3) {
                                        this.actorStates[n] = 1;
                                    }
                                    actorFrames[n]++;
                                    break;
                                case 1:
                                    if (actorFrames[n] == 5) {
                                        actorFrames[n] = 4;
                                        break;
                                    }
                                    actorFrames[n]++;
                                    break;
                                case 2:
                                    if (actorFrames[n] == 10) {
                                        this.actorStates[n] = 3;
                                        actorFrames[n] = 0;
                                        break;
                                    }
                                    actorFrames[n]++;
                                    break;
                                case 3:
                                    if (actorFrames[n] < 1) {
                                        actorFrames[n]++;
                                    }
                                    break;
                                case 4:
                                    if (actorFrames[n] == 3) {
                                        this.actorStates[n] = 0;
                                        actorFrames[n] = 2;
                                        break;
                                    }
                                    actorFrames[n]++;
                                    break;
                                case 9:
                                    if (actorFrames[n] == 0) {
                                        this.actorStates[n] = 0;
                                        break;
                                    }
                                    actorFrames[n]--;
                                    break;
                                case 10:
                                    this.actorStates[n] = 11;
                                    break;
                                case 11:
                                    this.actorStates[n] = 12;
                                    break;
                                case 12:
                                    this.actorStates[n] = 13;
                                    break;
                                case 13:
                                    this.actorStates[n] = 1;
                                    actorFrames[n] = 4;
                                    break;
                                default:
                                    break;
                            }
                        } else if (actorFrames[n] == resetFrames[kind]) {
                            // Other types loop: at resetFrames the frame returns to 0, and
                            // frameLimits also wraps it further down.
                            actorFrames[n] = 0;
                        } else {
                            actorFrames[n]++;
                            // Kind 7 fires its effect 10 on reaching frame 4, and only while
                            // actorStates is 0. Setting the state to 1 stops it firing again on
                            // the next pass.
                            if (kind == 7) {
                                if (actorFrames[n] == 4) {
                                    if (this.actorStates[n] == 0) {
                                        this.actorStates[n] = 1;
                                        if (actorDirections[n] < 0) {
                                            addEffect((byte) 10, (byte) 0, actorWorldX[n], actorWorldY[n] + 2, -4);
                                        } else {
                                            addEffect((byte) 10, (byte) 0, actorWorldX[n] + 25, actorWorldY[n] + 2, 4);
                                        }
                                    }
                                } else if (actorFrames[n] == 5) {
                                    actorFrames[n] = 0;
                                }
                            }
                            if (actorFrames[n] >= frameLimits[kind]) {
                                actorFrames[n] = 0;
                                // Kind 3 holds frame 3 until 2000 ms after actorTimes and only
                                // then returns to state 0.
                                if (actorTypes[n] == 3) {
                                    if (System.currentTimeMillis() - actorTimes[n] < 2000L) {
                                        actorFrames[n] = 3;
                                    } else {
                                        this.actorStates[n] = 0;
                                    }
                                }
                            }
                            // Unarmed type 2 alternates frames 0 and 1; once actorTimes is set it
                            // alternates 0 and 2.
                            if (kind == 2 && actorFrames[n] == 1 && actorTimes[n] != 0L) {
                                actorFrames[n] = 2;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        try {
            for (int n = 0; n < effectCount; n++) {
                byte type = effectTypes[n];
                // Items 2 to 4 blink once they are older than five seconds
                if (type > 1 && (type < 2 || type > 4 || System.currentTimeMillis() - effectStartTimes[n] <= 5000L
                        || frameNumber % 6 >= 3)) {
                    int drawX = effectX[n] - viewX;
                    int drawY = effectY[n] - effectViewY;
                    switch (type) {
                        // Types 6 and 9 keep two frames side by side. A negative effectValues shows
                        // the second frame by shifting the image left one width. The clip is cut
                        // at the view's top and bottom edges.
                        case 6:
                            if (drawX + effectWidths[type] > 2 && drawX < 130 && drawY + effectHeights[type] > 0 && drawY < 160) {
                                if (drawY + shotHeight > 160) {
                                    graphics.setClip(drawX, drawY, shotWidth, 160 - drawY);
                                } else if (drawY < 0) {
                                    graphics.setClip(drawX, 0, shotWidth, drawY + shotHeight - 0);
                                } else {
                                    graphics.setClip(drawX, drawY, shotWidth, shotHeight);
                                }
                                if (effectValues[n] >= 0) {
                                    graphics.drawImage(itemImages[type], drawX, drawY, 0);
                                } else {
                                    graphics.drawImage(itemImages[type], drawX - shotWidth, drawY, 0);
                                }
                                graphics.setClip(2, 0, 128, 160);
                            }
                            break;
                        case 9:
                            if (drawX + effectWidths[type] > 2 && drawX < 130 && drawY + effectHeights[type] > 0 && drawY < 160) {
                                if (drawY + type9Height > 160) {
                                    graphics.setClip(drawX, drawY, type9Width, 160 - drawY);
                                } else if (drawY < 0) {
                                    graphics.setClip(drawX, 0, type9Width, drawY + type9Height - 0);
                                } else {
                                    graphics.setClip(drawX, drawY, type9Width, type9Height);
                                }
                                if (effectValues[n] >= 0) {
                                    graphics.drawImage(itemImages[type], drawX, drawY, 0);
                                } else {
                                    graphics.drawImage(itemImages[type], drawX - type9Width, drawY, 0);
                                }
                                graphics.setClip(2, 0, 128, 160);
                            }
                            break;
                        case 10:
                            if (drawX + type10Width > 2 && drawX < 130 && drawY + type10Height > 0 && drawY < 160) {
                                if (drawY + type10Height > 160) {
                                    graphics.setClip(drawX, drawY, type10Width, 160 - drawY);
                                } else if (drawY < 0) {
                                    graphics.setClip(drawX, 0, type10Width, drawY + type10Height - 0);
                                } else {
                                    graphics.setClip(drawX, drawY, type10Width, type10Height);
                                }
                                // Type 10 is a four-frame strip, so frame 3 of a 16 px item draws
                                // the image at −48. It runs forward while effectValues ≥ 0 and
                                // backward otherwise.
                                graphics.drawImage(itemImages[10], drawX - effectKinds[n] * type10Width, drawY, 0);
                                graphics.setClip(2, 0, 128, 160);
                                if (animTicks >= 4) {
                                    if (effectValues[n] >= 0) {
                                        effectKinds[n] = (byte) ((effectKinds[n] + 1) % 4);
                                    } else if (effectKinds[n] == 0) {
                                        effectKinds[n] = 3;
                                    } else {
                                        effectKinds[n]--;
                                    }
                                }
                            }
                            break;
                        case 13:
                            if (drawX + sparkWidth / 2 > 2 && drawX - sparkWidth / 2 < 130
                                    && drawY + sparkHeight / 2 > 0 && drawY - sparkHeight / 2 < 160) {
                                sparkSprite.setRefPixelPosition(drawX, drawY);
                                sparkSprite.setFrame(effectKinds[n]);
                                sparkSprite.paint(graphics);
                            }
                            // Spark frames advance every other frame; the effect ends on reaching
                            // frame 3. removeEffect shifts the next entry into n, so n-- makes the
                            // loop visit that slot.
                            if (frameNumber % 2 == 0) {
                                effectKinds[n]++;
                                if (effectKinds[n] == 2) {
                                    // At frame 2 the effect acts once. effectValues 99 starts player
                                    // flicker, any other value ≥ 0 is an enemy index whose frame
                                    // is restarted, and the value is then set to −1 so it cannot
                                    // fire again. −2 hides the player.
                                    if (effectValues[n] >= 0) {
                                        if (effectValues[n] == 99) {
                                            playerVisible = false;
                                            flickering = true;
                                            flickerTime = System.currentTimeMillis();
                                        } else {
                                            actorFrames[effectValues[n]] = 0;
                                        }
                                        effectValues[n] = -1;
                                    } else if (effectValues[n] == -2) {
                                        playerVisible = false;
                                        flickering = false;
                                    }
                                }
                                // For effectValues −2 the health bar is redrawn when the effect ends.
                                if (effectKinds[n] == 3) {
                                    if (effectValues[n] == -2) {
                                        this.needsRedraw = true;
                                        healthLoss = -1;
                                        healthLossTime = System.currentTimeMillis();
                                    }
                                    removeEffect(n);
                                    n--;
                                }
                            }
                            break;
                        case 14:
                            if (drawX + burstWidth / 2 > 2 && drawX - burstWidth / 2 < 130
                                    && drawY + burstHeight / 2 > 0 && drawY - burstHeight / 2 < 160) {
                                burstSprite.setRefPixelPosition(drawX, drawY);
                                burstSprite.setFrame(effectKinds[n]);
                                burstSprite.paint(graphics);
                            }
                            if (frameNumber % 2 == 0) {
                                effectKinds[n]++;
                                if (effectKinds[n] == 2) {
                                    if (effectValues[n] >= 0) {
                                        if (effectValues[n] == 99) {
                                            playerVisible = false;
                                            flickering = true;
                                            flickerTime = System.currentTimeMillis();
                                        } else {
                                            actorFrames[effectValues[n]] = 0;
                                        }
                                        effectValues[n] = -1;
                                    } else if (effectValues[n] == -2) {
                                        playerVisible = false;
                                        flickering = false;
                                    }
                                }
                                // The blast has one more frame than the spark and ends at frame 4.
                                if (effectKinds[n] == 4) {
                                    if (effectValues[n] == -2) {
                                        this.needsRedraw = true;
                                        healthLoss = -1;
                                        healthLossTime = System.currentTimeMillis();
                                    }
                                    removeEffect(n);
                                    n--;
                                }
                            }
                            break;
                        case 15:
                            if (drawX + hazardWidth > 2 && drawX < 130 && drawY + hazardHeight > 0 && drawY < 160) {
                                graphics.drawImage(hazardImage, drawX, drawY, 0);
                            }
                            break;
                        case 16:
                        case 17:
                            // Types 16 and 17 share the three-frame arrow strip and are skipped
                            // while rockImage is null.
                            if (rockImage == null || drawX + rockWidth <= 2 || drawX >= 130
                                    || drawY + rockHeight <= 0 || drawY >= 160) {
                                break;
                            }
                            if (drawY + rockHeight > 160) {
                                graphics.setClip(drawX, drawY, rockWidth, 160 - drawY);
                            } else if (drawY < 0) {
                                graphics.setClip(drawX, 0, rockWidth, drawY + rockHeight - 0);
                            } else {
                                graphics.setClip(drawX, drawY, rockWidth, rockHeight);
                            }
                            graphics.drawImage(rockImage, drawX - effectKinds[n] * rockWidth, drawY, 0);
                            if (animTicks >= 4) {
                                effectKinds[n]++;
                                if (effectKinds[n] == 3) {
                                    effectKinds[n] = 0;
                                }
                            }
                            graphics.setClip(2, 0, 128, 160);
                            break;
                        case 50:
                            break;
                        default:
                            if (drawX + effectWidths[type] > 2 && drawX < 130 && drawY + effectHeights[type] > 0 && drawY < 160) {
                                graphics.drawImage(itemImages[type], drawX, drawY, 0);
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {}
        // Action 7 shows one frame of item 7 on step 1 and one frame of item 6 on step 2, in front
        // of the player. Mirrored, the sheet is drawn one frame width further left, which shows
        // its second frame inside the clip.
        if (playerAction == 7) {
            if (animStep == 1) {
                if (facing == 0) {
                    graphics.setClip(playerScreenX + 17, playerScreenY + 6, type7Width, type7Height);
                    graphics.drawImage(itemImages[7], playerScreenX + 17, playerScreenY + 6, 0);
                } else {
                    graphics.setClip(playerScreenX + 8 - type7Width, playerScreenY + 6, type7Width, type7Height);
                    graphics.drawImage(itemImages[7], playerScreenX + 8 - type7Width - type7Width, playerScreenY + 6, 0);
                }
            } else if (animStep == 2) {
                if (facing == 0) {
                    graphics.setClip(playerScreenX + 25, playerScreenY + 8, shotWidth, shotHeight);
                    graphics.drawImage(itemImages[6], playerScreenX + 25, playerScreenY + 8, 0);
                } else {
                    graphics.setClip(playerScreenX, playerScreenY + 8, shotWidth, shotHeight);
                    graphics.drawImage(itemImages[6], playerScreenX - shotWidth, playerScreenY + 8, 0);
                }
            }
        }
        try {
            // The player's animation steps every fourth frame, on the same clock as the enemies.
            if (animCounter >= 4) {
                animCounter = 0;
                stepCount++;
                switch (playerAction) {
                    case 5:
                        break;
                    case 10:
                        {
                            // Action 10 plays the hit row once and moves the player by jumpX and
                            // jumpY per frame; facing 0 subtracts jumpX, so the first step moves 5
                            // px right and 7 px up. At the last step the sprite hides and
                            // lastHitTime starts the 2 s wait updateFrame uses before a restart.
                            if (playerVisible && animStep == animSequences[11].length - 1) {
                                playerVisible = false;
                                lastHitTime = System.currentTimeMillis();
                                break;
                            }
                            animStep++;
                            animFrame = animSequences[11][animStep];
                            int[] jumpX = {-5, -3, 2, -2, -2, -2};
                            int[] jumpY = {-7, -3, -4, -3, -2, -1};
                            if (facing == 0) {
                                playerX -= jumpX[animFrame - animSequences[11][0]];
                            } else {
                                playerX += jumpX[animFrame - animSequences[11][0]];
                            }
                            playerY += jumpY[animFrame - animSequences[11][0]] * 1000;
                            break;
                        }
                    default:
                        // At the end of a row, actions 7 and 8 go back to standing in the idleAnim
                        // row; other actions start their row again.
                        if (animStep == animSequences[animSet].length - 1) {
                            switch (playerAction) {
                                case 7:
                                case 8:
                                    setPlayerAction((byte) 0, idleAnim, idleAnim);
                                    break;
                                default:
                                    animFrame = animSequences[animSet][0];
                                    animStep = 0;
                                    break;
                            }
                            break;
                        }
                        animStep++;
                        animFrame = animSequences[animSet][animStep];
                        switch (playerAction) {
                            case 7:
                                // The projectile appears on step 3, in front of the player: 25 px
                                // to the right, or one shotWidth to the left when mirrored.
                                if (animStep == 3) {
                                    if (facing == 0) {
                                        addEffect((byte) 6, (byte) 0, playerX + 25, lastPlayerY + 8, 6);
                                    } else {
                                        addEffect((byte) 6, (byte) 0, playerX - shotWidth, lastPlayerY + 8, -6);
                                    }
                                }
                                break;
                            case 8:
                                // Action 8 releases its ability on step 5.
                                if (animStep == 5) {
                                    switch (selectedAbility) {
                                        case 2:
                                            {
                                                shaking = true;
                                                shakeStartMillis = System.currentTimeMillis();
                                                shakeDuration = 3000;
                                                int playerTop = playerY / 1000;
                                                // Six type-17 effects spawn 160 px above the
                                                // player's top, three on each side, one rockWidth
                                                // (32) apart after a 5 px gap. The left ones sit at
                                                // playerX − 101, −69 and −37, the right ones at +30,
                                                // +62 and +94. Their speeds alternate between 3 and
                                                // 2.
                                                addEffect((byte) 17, (byte) 0, playerX - 3 * rockWidth - 5, playerTop - 160, 3);
                                                addEffect((byte) 17, (byte) 0, playerX - 2 * rockWidth - 5, playerTop - 160, 2);
                                                addEffect((byte) 17, (byte) 0, playerX - rockWidth - 5, playerTop - 160, 3);
                                                addEffect((byte) 17, (byte) 0, playerX + 25 + 5, playerTop - 160, 2);
                                                addEffect((byte) 17, (byte) 0, playerX + 25 + rockWidth + 5, playerTop - 160, 3);
                                                addEffect((byte) 17, (byte) 0, playerX + 25 + 2 * rockWidth + 5, playerTop - 160, 2);
                                                break;
                                            }
                                        case 3:
                                            flickering = true;
                                            playerVisible = false;
                                            // flickerTime is set 4000 ms ahead, and flicker
                                            // stops 2000 ms after that time, so this weapon keeps
                                            // the player flickering for 6 s. Effects 13 and 14 set
                                            // the time to now, which gives 2 s.
                                            flickerTime = System.currentTimeMillis() + 4000L;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                }
                playerSprite.setFrame(animFrame);
            }
        } catch (Exception e) {}
        try {
            graphics.setClip(2, 0, 128, 160);
            switch (gameState) {
                case 13:
                case 14:
                    {
                        // Door opening (13) or closing (14) animation
                        int doorX = doorTile % mapWidth * 16 - viewX - 2;
                        int doorY = (doorTile / mapWidth - 2) * 16 - viewY;
                        graphics.setColor(0);
                        // Variant 2 doors are three cells wide and open from the middle, 24 px to
                        // each side; other doors are two wide, and their halves slide apart by
                        // counter.
                        if (mapVariant == 2) {
                            graphics.setClip(doorX, doorY, 24, 48);
                            graphics.drawImage(tileImages[this.tileMap[doorTile]], doorX - counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[this.tileMap[doorTile - mapWidth]], doorX - counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[this.tileMap[doorTile - 2 * mapWidth]], doorX - counter, doorY, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile + 1]], doorX + 16 - counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - mapWidth + 1]], doorX + 16 - counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - 2 * mapWidth + 1]], doorX + 16 - counter, doorY, 0);
                            graphics.setClip(doorX + 24, doorY, 24, 48);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile + 1]], doorX + 16 + counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - mapWidth + 1]], doorX + 16 + counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - 2 * mapWidth + 1]], doorX + 16 + counter, doorY, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile + 2]], doorX + 32 + counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - mapWidth + 2]], doorX + 32 + counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - 2 * mapWidth + 2]], doorX + 32 + counter, doorY, 0);
                            graphics.setClip(doorX, doorY, 48, 48);
                            graphics.fillRect(doorX + 24 - counter, doorY, 2 * counter, 48);
                        } else {
                            graphics.setClip(doorX, doorY + 2, 32, 46);
                            graphics.fillRect(doorX, doorY, 32, 48);
                            graphics.drawImage(tileImages[this.tileMap[doorTile]], doorX - counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[this.tileMap[doorTile - mapWidth]], doorX - counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[this.tileMap[doorTile - 2 * mapWidth]], doorX - counter, doorY, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile + 1]], doorX + 16 + counter, doorY + 32, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - mapWidth + 1]], doorX + 16 + counter, doorY + 16, 0);
                            graphics.drawImage(tileImages[tileCount - 1 - this.tileMap[doorTile - 2 * mapWidth + 1]], doorX + 16 + counter, doorY, 0);
                        }
                        graphics.setClip(2, 0, 128, 160);
                        playerSprite.setPosition(playerScreenX, playerScreenY);
                        if (facing == 0) {
                            playerSprite.setTransform(Sprite.TRANS_NONE);
                        } else {
                            playerSprite.setTransform(Sprite.TRANS_MIRROR);
                        }
                        playerSprite.paint(graphics);
                        int openWidth;
                        if (mapVariant == 2) {
                            openWidth = 24;
                        } else {
                            openWidth = 16;
                        }
                        // State 13 opens the door one pixel per frame while walking the player
                        // toward its middle and raising it 1 px per frame. At full width it either
                        // ends the level or moves the player to the other end, passing through
                        // states 22 and 21 into 14.
                        if (gameState == 13) {
                            if (counter == openWidth) {
                                if (this.targetDoorTile == -1) {
                                    showMessage((byte) 15, (byte) 22, (byte) 24);
                                    setMusic((byte) 2, (byte) 1);
                                } else {
                                    if (mapVariant == 1) {
                                        // The entry door's cells are rewritten with door tiles and
                                        // the target door's cells cleared to 0, so the opening can
                                        // be drawn over them in state 14.
                                        this.tileMap[doorTile] = this.tileMap[doorTile + 1] = (byte) (doorTiles[mapVariant] + 1);
                                        this.tileMap[doorTile - mapWidth] = this.tileMap[doorTile - mapWidth + 1] = doorTiles[mapVariant];
                                        this.tileMap[targetDoorTile] = this.tileMap[targetDoorTile + 1] = 0;
                                        this.tileMap[targetDoorTile - mapWidth] = this.tileMap[targetDoorTile - mapWidth + 1] = 0;
                                        this.tileMap[targetDoorTile - 2 * mapWidth] = this.tileMap[targetDoorTile - 2 * mapWidth + 1] = 0;
                                    } else {
                                        this.tileMap[targetDoorTile] = this.tileMap[targetDoorTile + 1] = this.tileMap[targetDoorTile + 2] = 0;
                                        this.tileMap[targetDoorTile - mapWidth] = this.tileMap[targetDoorTile - mapWidth + 1]
                                                = this.tileMap[targetDoorTile - mapWidth + 2] = 0;
                                        this.tileMap[targetDoorTile - 2 * mapWidth] = this.tileMap[targetDoorTile - 2 * mapWidth + 1]
                                                = this.tileMap[targetDoorTile - 2 * mapWidth + 2] = 0;
                                    }
                                    nextScreenState = 14;
                                    if (mapVariant == 1) {
                                        // Teleport into the target doorway, feet on the floor
                                        // under its bottom tile, with playerY in thousandths. For
                                        // a target tile on row 10, playerY = (11 × 16 − 25) × 1000
                                        // = 151000. A wide door shifts x by 8.
                                        playerX = targetDoorTile % mapWidth * 16;
                                        playerY = ((targetDoorTile / mapWidth + 1) * 16 - 25) * 1000;
                                    } else {
                                        playerX = targetDoorTile % mapWidth * 16 + 8;
                                        playerY = ((targetDoorTile / mapWidth + 1) * 16 - 25) * 1000;
                                    }
                                    drawView();
                                    // The player starts 16 px up; state 21 sets counter to 16 and
                                    // state 14 lowers the player 1 px per frame for those 16
                                    // frames, back onto the floor.
                                    playerY -= 16000;
                                    gameState = 22;
                                    setPlayerAction((byte) 0, (byte) 0, (byte) 0);
                                    doorTile = targetDoorTile;
                                }
                                counter = 0;
                                break;
                            }
                            counter++;
                            // Walks the player until its centre (x + 12) is openWidth px into the
                            // door.
                            if (playerScreenX + 12 != doorX + openWidth) {
                                if (playerScreenX + 12 < doorX + openWidth) {
                                    facing = 0;
                                    playerX++;
                                } else {
                                    facing = 10;
                                    playerX--;
                                }
                            }
                            playerY -= 1000;
                            break;
                        }
                        // State 14 rebuilds the door cells each frame and lowers the player while
                        // counter runs down; at 0 play resumes and the view is redrawn.
                        if (counter == 0) {
                            gameState = 1;
                            setPlayerAction((byte) 0, (byte) 0, (byte) 0);
                            drawView();
                            break;
                        }
                        if (mapVariant == 1) {
                            this.tileMap[targetDoorTile] = this.tileMap[targetDoorTile + 1] = (byte) (doorTiles[mapVariant] + 1);
                            this.tileMap[targetDoorTile - mapWidth] = this.tileMap[targetDoorTile - mapWidth + 1] = doorTiles[mapVariant];
                            this.tileMap[targetDoorTile - 2 * mapWidth] = this.tileMap[targetDoorTile - 2 * mapWidth + 1]
                                    = (byte) (doorTiles[mapVariant] - 5);
                        } else {
                            this.tileMap[targetDoorTile] = this.tileMap[targetDoorTile + 2] = (byte) (wideDoorTiles[mapVariant] + 2);
                            this.tileMap[targetDoorTile - mapWidth] = this.tileMap[targetDoorTile - mapWidth + 2]
                                    = (byte) (wideDoorTiles[mapVariant] + 1);
                            this.tileMap[targetDoorTile - 2 * mapWidth] = this.tileMap[targetDoorTile - 2 * mapWidth + 2]
                                    = wideDoorTiles[mapVariant];
                            this.tileMap[targetDoorTile + 1] = (byte) (wideDoorTiles[mapVariant] + 5);
                            this.tileMap[targetDoorTile + 1 - mapWidth] = doorTiles[mapVariant];
                            this.tileMap[targetDoorTile + 1 - 2 * mapWidth] = (byte) (wideDoorTiles[mapVariant] + 3);
                        }
                        counter--;
                        playerY += 1000;
                        break;
                    }
                case 21:
                    // Opening squares transition
                    graphics.setColor(0);
                    // Same grid as the closing squares, with counter shrinking them; it runs from
                    // the 11 left by the closing transition down to 0.
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 7; col++) {
                            graphics.fillRect(col * 20 + 10 - counter, row * 20 + 10 - counter, counter * 2, counter * 2);
                        }
                    }
                    counter--;
                    if (counter <= 0) {
                        counter = 16;
                        gameState = nextScreenState;
                        if (nextScreenState == 14) {
                            setPlayerAction((byte) 0, (byte) 2, (byte) 2);
                        }
                    }
                    this.needsRedraw = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        tileRowCount += 2;
        if (animTicks >= 4) {
            animTicks = 0;
        }
        // shakeDuration is in milliseconds from shakeStartMillis.
        if (shaking && System.currentTimeMillis() - shakeStartMillis > shakeDuration) {
            shaking = false;
        }
        if (raining) {
            graphics.setClip(2, 0, 128, 160);
            if (gameState == 1) {
                // Move the rain along with the camera
                int shiftX = lastPlayerX - playerX;
                int shiftY = lastPlayerY - playerY / 1000;
                if (lastPlayerX <= 48 || lastPlayerX >= mapPixelWidth - 84) {
                    shiftX = 0;
                }
                if (lastPlayerY <= 64 || lastPlayerY >= mapPixelHeight - 96) {
                    shiftY = 0;
                }
                if (shiftX != 0 || shiftY != 0) {
                    for (int n = 0; n < 80; n++) {
                        rainX[n] += shiftX;
                        rainY[n] += shiftY;
                    }
                }
            }
            for (int n = 0; n < 80; n++) {
                int dropX = rainX[n];
                int dropY = rainY[n];
                byte length = rainLength[n];
                byte slant = rainSlant[n];
                // Longer drops are drawn lighter: length 4 gives (201, 204, 205) and length 2
                // gives (161, 164, 205).
                graphics.setColor(201 - (4 - length) * 20, 204 - (4 - length) * 20, 205);
                graphics.drawLine(dropX, dropY, dropX - length, dropY + slant);
                if (gameState == 1) {
                    rainX[n] -= rainSpeed[n];
                    rainY[n] += rainSpeed[n];
                }
                if (dropX < -5) {
                    rainX[n] = Math.abs(random.nextInt() % 264);
                    rainY[n] = -5;
                }
                if (dropY > 160) {
                    rainX[n] = Math.abs(random.nextInt() % 264);
                    rainY[n] = -5;
                }
                // Occasional lightning flash
                if (random.nextInt() % 2000 == 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(2, 0, 128, 160);
                }
            }
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 2, 160);
        graphics.fillRect(130, 0, 2, 160);
        try {
            if (gameState >= 101) {
                // Dim the game view behind the menu
                graphics.setClip(0, 0, 132, 176);
                // 23232 is 132 × 176: one full-screen ARGB layer drawn with alpha processing over
                // the game.
                int[] overlay = new int[23232];
                for (int n = 0; n < 23232; n++) {
                    overlay[n] = -1060184855;
                }
                graphics.drawRGB(overlay, 0, 132, 0, 0, 132, 176, true);
                overlay = null;
                System.gc();
                paintMenu(graphics);
                dirty = false;
            }
        } catch (Exception e) {}
    }


	
	/**
	 * Advances one frame of play. playerY and playerVelY are in thousandths of a pixel (12000 = 12
	 * px). playerY is the top of a 25-pixel-tall player, so putting the feet on surface s uses s *
	 * 1000 - 25000. lastPlayerY and lastPlayerX keep the start-of-frame position for direction and
	 * crossing tests.
	 */
	private void updateFrame() {
		
		lastPlayerX = playerX;
		lastPlayerY = playerY / 1000;

		
		// Nothing moves in these states.
		switch (gameState) {
		case 11:
		case 21:
		case 22:
		case 27:
			return;
		default:
			
			// Walking enemies.
			onCrate = false;
			onFallingBlock = false;
			try {
				for (int i = ropeX.length - 1; i >= 0; i--) {
					// ropeVelX is the horizontal step and ropeVelY the vertical step of each
					// walker. The tile below is probed at the walker's centre column, 32 px under
					// its top.
					int fy = (ropeY[i] + 32) / 16;
					int fx = (ropeX[i] + 16) / 16;
					// A walker outside the map is parked far off once it is more than 5 cells past
					// the edge, so no collision finds it.
					if (fy < mapHeight && fx < mapWidth) {
						int fi = fy * mapWidth + fx;
						byte type = getTileType(fi);
						// A solid tile under a slope counts as the slope.
						if (type == 1) {
							byte type2 = getTileType(fi - mapWidth);
							if (type2 == 5 || type2 == 4) {
								type = type2;
							}
						}
						// Floor types 1 and 6 stop the fall. On a slope the walker climbs or sinks
						// 4 px with its horizontal step (type 4 rises to the right, type 5 falls
						// to the right). Any other cell makes it fall 4 px.
						switch (type) {
						case 1:
						case 6:
							ropeVelY[i] = 0;
							break;
						case 4:
							if (ropeVelX[i] > 0)
								ropeVelY[i] = -4;
							else
								ropeVelY[i] = 4;
							break;
						case 5:
							if (ropeVelX[i] > 0)
								ropeVelY[i] = 4;
							else
								ropeVelY[i] = -4;
							break;
						default:
							ropeVelY[i] = 4;
							break;
						}
						// Turn around at walls.
						if (ropeVelX[i] > 0
								&& getTileType(ropeY[i] / 16 * mapWidth
										+ (ropeX[i] + 32) / 16) == 1)
							ropeVelX[i] = -4;
						else if (ropeVelX[i] < 0
								&& getTileType(ropeY[i] / 16 * mapWidth + ropeX[i]
										/ 16) == 1)
							ropeVelX[i] = 4;
						// Tile 59 stops the horizontal movement.
						if (ropeVelX[i] != 0
								&& tileMap[(ropeY[i] + 16) / 16
										* mapWidth + (ropeX[i] + 16)
										/ 16] == 59) {
							ropeVelX[i] = 0;
						}
					} else {
						if (fy > mapHeight + 5) {
							ropeY[i] = mapPixelHeight + 160;
						}
						if (fx > mapWidth + 5) {
							ropeX[i] = mapPixelWidth + 160;
						}
					}
					ropeX[i] += ropeVelX[i];
					// Moving right loses 1 px per frame unless ridden, so an unridden walker moves
					// 3 px and falls 3 px instead of 4.
					if (ropeVelX[i] > 0 && grabbedRope != i) {
						ropeX[i]--;
						if (ropeVelY[i] > 0)
							ropeY[i]--;
					}
					ropeY[i] += ropeVelY[i];
				}
			} catch (Exception e) {
			}
			// Moving platforms.
			try {
				for (int i = platformX.length - 1; i >= 0; i--) {
					switch (platformTypes[i]) {
					// Platforms steered by direction tiles.
					case 3:
					case 0:
						if (platformStopped[i])
							continue;
						// Direction tiles are read only when the platform sits exactly on the
						// 16-pixel grid. Steps of 2 bring it back onto the grid every 8 frames.
						// Tile 25 stops it and sets platformStopped, which only landing on a type 3
						// platform clears.
						if (platformX[i] % 16 == 0
								&& platformY[i] % 16 == 0) {
							int cx = (platformX[i] + 16) / 16;
							byte type = getTileType(platformY[i] / 16
									* mapWidth + cx);
							switch (type) {
							case 9:
								platformVelX[i] = 0;
								platformVelY[i] = 2;
								break;
							case 8:
								platformVelX[i] = 0;
								platformVelY[i] = -2;
								break;
							case 10:
								platformVelX[i] = -2;
								platformVelY[i] = 0;
								break;
							case 11:
								platformVelX[i] = 2;
								platformVelY[i] = 0;
								break;
							case 25:
								platformVelX[i] = 0;
								platformVelY[i] = 0;
								platformStopped[i] = true;
								break;
							}
						}
						platformX[i] += platformVelX[i];
						platformY[i] += platformVelY[i];
						break;
					// Springboard.
					case 1:
						// Standing on a springboard starts a dip: it sinks 4, 6 and 8 px as the
						// speed grows to 10, then rises 4, 6 and 8 px and throws a rider up with
						// playerVelY -12000.
						if (platformVelY[i] == 0 && ridingPlatform == i) {
							platformVelY[i] = 4;
						}
						if (platformVelY[i] > 0) {
							platformY[i] += platformVelY[i];
							platformVelY[i] += 2;
							if (platformVelY[i] == 10)
								platformVelY[i] = -4;
						} else if (platformVelY[i] < 0) {
							platformY[i] += platformVelY[i];
							platformVelY[i] -= 2;
							if (platformVelY[i] == -10) {
								if (ridingPlatform == i) {
									setPlayerAction((byte) 1, (byte) 3,
											idleAnim);
									playerVelY = -12000;
									ridingPlatform = -1;
								}
								platformVelY[i] = 0;
							}
						}
						break;
					}
				}
			} catch (Exception e) {
			}
			// Objects moving on circular paths.
			try {
				if (pivotTypes != null) {
					for (int i = 0; i < pivotTypes.length; i++) {
						byte type = pivotTypes[i];
						byte p = pivotAngles[i];
						int cos = cos(p);
						int sin = sine(p);
						int j = pivotTargets[i];
						int m = 4;
						switch (type) {
						// Type 11 has a six-link arm and swings like type 3, between angles 0 and
						// 64; type 4 swings between 32 and 96.
						case 11:
							m = 6;
						case 3:
							if (pivotAngles[i] <= 0)
								pivotSteps[i] = 2;
							else if (pivotAngles[i] >= 64)
								pivotSteps[i] = -2;
							pivotAngles[i] += pivotSteps[i];
							if (pivotAngles[i] < 0)
								pivotAngles[i] = (byte) (128 + pivotAngles[i]);
							break;
						case 4:
							if (pivotAngles[i] <= 32)
								pivotSteps[i] = 2;
							else if (pivotAngles[i] >= 96)
								pivotSteps[i] = -2;
							pivotAngles[i] += pivotSteps[i];
							break;
						case 5:
							if (pivotAngles[i] > 64 && pivotAngles[i] <= 96)
								pivotSteps[i] = 2;
							else if (pivotAngles[i] < 64 && pivotAngles[i] >= 32)
								pivotSteps[i] = -2;
							pivotAngles[i] += pivotSteps[i];
							if (pivotAngles[i] < 0)
								pivotAngles[i] = (byte) (128 + pivotAngles[i]);
							break;
						default:
							// Other types turn all the way round, 2 units per frame, a full turn
							// every 64 frames.
							pivotAngles[i] = (byte) ((pivotAngles[i] + 2) % 128);
							break;
						}
						// m * 8000 is 32000 for m = 4, the same factor used for the extra
						// platforms below. platformVelX keeps this frame's horizontal change, so a
						// rider on the platform is carried by it.
						if (type <= 8) {
							int temp = platformX[j];
							// For m 4 the arm end is 31 px from the pivot at angle 0. The
							// platform's top-left is the arm end plus 4 less half its 32x16 size,
							// so its centre sits 4 px past the arm end on both axes.
							platformX[j] = pivotX[i] + m * 8000 * cos / 1000000
									+ 4 - 16;
							platformY[j] = pivotY[i] + m * 8000 * sin / 1000000
									+ 4 - 8;
							platformVelX[j] = platformX[j] - temp;
						} else {
							effectX[j] = pivotX[i] + m * 8000 * cos / 1000000
									+ 4 - hazardWidth / 2;
							effectY[j] = pivotY[i] + m * 8000 * sin / 1000000
									+ 4 - hazardHeight / 2;
						}
						int temp, t;
						switch (type) {
						case 1:
							t = (p + 64) % 128;
							cos = cos(t);
							sin = sine(t);
							j++;
							temp = platformX[j];
							platformX[j] = pivotX[i] + 32000 * cos / 1000000
									+ 4 - 16;
							platformY[j] = pivotY[i] + 32000 * sin / 1000000
									+ 4 - 8;
							platformVelX[j] = platformX[j] - temp;
							break;
						case 2:
							t = (pivotAngles[i] + 42) % 128;
							cos = cos(t);
							sin = sine(t);
							j++;
							temp = platformX[j];
							platformX[j] = pivotX[i] + 32000 * cos / 1000000
									+ 4 - 16;
							platformY[j] = pivotY[i] + 32000 * sin / 1000000
									+ 4 - 8;
							platformVelX[j] = platformX[j] - temp;
							t = (pivotAngles[i] + 84) % 128;
							cos = cos(t);
							sin = sine(t);
							j++;
							temp = platformX[j];
							platformX[j] = pivotX[i] + 32000 * cos / 1000000
									+ 4 - 16;
							platformY[j] = pivotY[i] + 32000 * sin / 1000000
									+ 4 - 8;
							platformVelX[j] = platformX[j] - temp;
							break;
						}
					}
				}
			} catch (Exception e) {
			}
			// Falling platforms drop some time after being stepped on.
			for (int i = fallingBlockX.length - 1; i >= 0; i--) {
				// fallingBlockTime is 0 while untouched, a positive time once stepped on, and negative
				// once gone. 800 ms after the step, the two tiles under the block lose every flag
				// bit but 0x80. fallingBlockTime then gets a value far in the past, so the block keeps
				// dropping 9 px per frame.
				if (fallingBlockTime[i] > 0) {
					long elapsed = System.currentTimeMillis() - fallingBlockTime[i];
					if (elapsed > 800) {
						if (fallingBlockShake[i] != 0) {
							tileFlags[fallingBlockY[i] / 16 * mapWidth
									+ fallingBlockX[i] / 16] &= 0x80;
							tileFlags[fallingBlockY[i] / 16 * mapWidth
									+ fallingBlockX[i] / 16 + 1] &= 0x80;
							fallingBlockShake[i] = 0;
							fallingBlockTime[i] = 800 + fallingBlockY[i] * 1000;
						}
						fallingBlockY[i] += 9;
						if (fallingBlockY[i] >= mapPixelHeight) {
							fallingBlockTime[i] = -fallingBlockTime[i];
						}
					}
				}
			}
			// Crates fall when nothing is below them.
			int i;
			for (i = crateX.length - 1; i >= 0; i--) {
				int x = crateX[i];
				// Probes 5 px in from each side, 2 px under the crate's bottom; only when both
				// cells are type 0 does it fall.
				byte type1 = getTileType((crateY[i] + 32 + 2) / 16
						* mapWidth + (x + 5) / 16);
				byte type2 = getTileType((crateY[i] + 32 + 2) / 16
						* mapWidth + (x + 32 - 5) / 16);
				if (type1 == 0 && type2 == 0)
					crateY[i] += 8;
			}
			// Camera moving back to the player after a level start.
			if (gameState == 10) {
				int xOffset = 0;
				int yOffset = 0;
				if (targetX != playerX) {
					int lastX = playerX;
					if (targetX < playerX) {
						playerX -= loadStep;
						if (targetX > playerX)
							playerX = targetX;
						xOffset = playerX - lastX;
					} else {
						playerX += loadStep;
						if (targetX < playerX)
							playerX = targetX;
						xOffset = playerX - lastX;
					}
				}
				if (targetY != playerY) {
					int lastY = playerY;
					if (targetY < playerY) {
						playerY -= loadStep * 1000;
						if (targetY > playerY)
							playerY = targetY;
						yOffset = (playerY - lastY) / 1000;
					} else {
						playerY += loadStep * 1000;
						if (targetY < playerY)
							playerY = targetY;
						yOffset = (playerY - lastY) / 1000;
					}
				}
				if (xOffset == 0 && yOffset == 0) {
					if (pauseStartTime == 0)
						pauseStartTime = System.currentTimeMillis();
					if (System.currentTimeMillis() - pauseStartTime > 4000) {
						playerX = menuCount;
						playerY = playerTargetY;
						playerVisible = true;
						drawView();
						counter = 0;
						lastInputTime = System.currentTimeMillis();
						gameState = 22;
						nextScreenState = 1;
					}
				} else {
					scrollView(xOffset, yOffset);
					menuSelection++;
					if (menuSelection >= 4 && loadStep < 7) {
						menuSelection = 0;
						loadStep++;
					}
				}
				return;
			}
			// Carried by a platform or riding an enemy.
			if (ridingPlatform != -1) {
				// Riding: move with the platform's horizontal change this frame and sit on its
				// top.
				playerX += platformVelX[ridingPlatform];
				playerY = platformY[ridingPlatform] * 1000 - 25000;
			}
			if (grabbedRope != -1) {
				playerX = ropeX[grabbedRope] + 16 - 12;
				playerY = (ropeY[grabbedRope] + 15) * 1000 - 25000;
			}
			int pox = playerX;
			int poy = playerY / 1000;
			try {
				// Input acts only in play (state 1) while alive. actionPending stays set while the
				// key is held, so walking and climbing repeat every frame.
				if (actionPending && health > 0 && gameState == 1) {
					switch (keyCode) {
					case -1:
						// Select the next ability.
						selectedAbility++;
						// -1 is the left soft key, cycling the ability 1, 2, 3, 0. paint turns 0
						// back into 1 on the redraw requested here, so the choice goes 1, 2, 3, 1.
						if (selectedAbility == 4)
							selectedAbility = 0;
						needsRedraw = true;
						actionPending = false;
						break;
					case Canvas.UP:
					case Canvas.KEY_NUM2: {
						lastInputTime = System.currentTimeMillis();
						if (playerAction == 8 || playerAction == 7)
							break;
						// Checks the cell at the feet (3 px up) and the one above it for type 14
						// or 6. Without one, UP jumps or opens a door, or ends a climb with the
						// feet on the cell's floor.
						int y = (lastPlayerY + 25 - 3) / 16;
						byte type = getTileType(y * mapWidth + (lastPlayerX + 12)
								/ 16);
						byte type2 = getTileType((y - 1) * mapWidth
								+ (lastPlayerX + 12) / 16);
						if (type != 14 && type != 6 && type2 != 14) {
							if (playerAction != 5) {
								jumpOrOpenDoor();
								break;
							}
							actionPending = false;
							setPlayerAction((byte) 0, (byte) 0, (byte) 0);
							playerY = ((y + 1) * 16 - 25) * 1000;
							break;
						}
						// Climbing up.
						if (playerAction != 5) {
							setPlayerAction((byte) 5, (byte) 7, idleAnim);
						} else if (animTicks >= 3) {
							if (facing == 0) {
								facing = 10;
							} else {
								facing = 0;
							}
						}
						// Climbing moves 2 px per frame.
						playerY -= 2000;
						break;
					}
					case Canvas.LEFT:
					case Canvas.KEY_NUM4:
						lastInputTime = System.currentTimeMillis();
						if (playerAction == 11)
							break;
						if (grabbedRope != -1) {
							facing = 10;
							break;
						}
						if (playerAction == 8 || playerAction == 7)
							break;
						// facing is 0 (right) or 10 (left). The first press toward the other
						// side only turns the player; later presses move 4 px. On a
						// slope in the previous frame, the vertical speed is also set to 4320.
						if (facing == 0) {
							facing = 10;
						} else {
							playerX -= 4;
							if (onSlope)
								playerVelY = 4320;
						}
						break;
					case Canvas.RIGHT:
					case Canvas.KEY_NUM6:
						lastInputTime = System.currentTimeMillis();
						if (playerAction == 11)
							break;
						if (grabbedRope != -1) {
							facing = 0;
							break;
						}
						if (playerAction == 8 || playerAction == 7)
							break;
						if (facing == 10) {
							facing = 0;
						} else {
							playerX += 4;
							if (onSlope)
								playerVelY = 4320;
						}
						break;
					case Canvas.DOWN:
					case Canvas.KEY_NUM8: {
						lastInputTime = System.currentTimeMillis();
						if (playerAction == 8 || playerAction == 7)
							break;
						// DOWN over type 14 or 6 climbs down. Elsewhere it ends a climb on this
						// cell's floor, or crouches when standing (action 3, which the key release
						// ends).
						int y = (lastPlayerY + 25) / 16;
						byte type = getTileType(y * mapWidth + (lastPlayerX + 12)
								/ 16);
						if (type != 14 && type != 6) {
							if (playerAction == 5) {
								actionPending = false;
								setPlayerAction((byte) 0, (byte) 0, (byte) 0);
								playerY = (y * 16 - 25) * 1000;
								break;
							}
							if (playerAction == 0) {
								setPlayerAction((byte) 3, (byte) 1, (byte) 1);
							}
							break;
						}
						// Climbing down.
						if (playerAction != 5) {
							setPlayerAction((byte) 5, (byte) 7, idleAnim);
							if (facing == 0) {
								facing = 10;
							} else {
								facing = 0;
							}
						}
						playerY += 2000;
						if (animTicks >= 3) {
							if (facing == 0) {
								facing = 10;
							} else {
								facing = 0;
							}
						}
						break;
					}
					case Canvas.FIRE:
						if (playerAction == 8 || playerAction == 7)
							break;
						// Use the selected ability if there is enough energy.
						if (selectedAbility != 0 && energy >= abilityCosts[selectedAbility]) {
							needsRedraw = true;
							// Ability 1 fires a shot: in the air (action 1) at once, with the
							// vertical speed zeroed; standing it plays action 7, whose step 3
							// fires. Other abilities play action 8, released on its step 5.
							// Without enough energy the shortfall shows as energyLoss.
							if (selectedAbility == 1) {
								if (playerAction == 1) {
									setPlayerAction((byte) 1, (byte) 9, (byte) 0);
									if (facing == 0) {
										addEffect((byte) 6, (byte) 0, playerX + 16,
												lastPlayerY + 11, 6);
									} else {
										addEffect((byte) 6, (byte) 0, playerX + 9
												- shotWidth, lastPlayerY + 11, -6);
									}
									playerVelY = 0;
									energy -= abilityCosts[selectedAbility];
								} else if (playerAction == 0) {
									setPlayerAction((byte) 7, (byte) 6, (byte) 0);
									energy -= abilityCosts[selectedAbility];
								}
							} else if (playerAction == 0) {
								setPlayerAction((byte) 8, (byte) 5, (byte) 0);
								energy -= abilityCosts[selectedAbility];
							}
						} else if (selectedAbility != 0) {
							energyLossTime = System.currentTimeMillis();
							energyLoss = (byte) (abilityCosts[selectedAbility] - energy);
							needsRedraw = true;
						}
						actionPending = false;
						break;
					// KEY_NUM1 and KEY_NUM3 jump diagonally: a 3 px step and then a jump. Landing
					// clears actionPending for these keys, so a held key does not jump again.
					case Canvas.KEY_NUM1:
						lastInputTime = System.currentTimeMillis();
						if (playerAction != 8 && playerAction != 7) {
							if (facing == 0)
								facing = 10;
							playerX -= 3;
						}
						jumpOrOpenDoor();
						break;
					case Canvas.KEY_NUM3:
						lastInputTime = System.currentTimeMillis();
						if (playerAction != 8 && playerAction != 7) {
							if (facing == 10)
								facing = 0;
							playerX += 3;
						}
						jumpOrOpenDoor();
						break;
					}
				}
				// Player was hit: restart at the checkpoint or end the game.
				if (playerAction == 10) {
					if (!playerVisible
							&& System.currentTimeMillis() - lastHitTime > 2000) {
						// takeDamage already took the life, so 0 here means none remain.
						if (livesLeft == 0) {
							gameState = 27;
							nextScreenState = 11;
							counter = 0;
						} else {
							needsRedraw = true;
							startLevel(checkpointX, checkpointY);
							playerVisible = false;
							flickering = true;
							flickerTime = System.currentTimeMillis();
						}
					}
					return;
				}
			} catch (Exception e) {
			}
			// onSlope is cleared only after input is handled, so the LEFT and RIGHT keys above see
			// the value left by the previous frame. Below, it is set again when the feet meet a
			// type 4 or 5 tile, and while set it turns off the horizontal wall test.
			onSlope = false;
			try {
				// Below 10 the player moves; the hit animation moves it in paint instead.
				if (playerAction < 10) {
					boolean canMove = true;
					if (gameState == 13 || gameState == 14)
						canMove = false;
					// On a ladder while climbing.
					if (playerAction == 5) {
						int fx = (playerX + 12) / 16;
						byte type1 = getTileType((lastPlayerY + 25) / 16
								* mapWidth + fx);
						byte type2 = getTileType((lastPlayerY + 25) / 16
								* mapWidth + fx - mapWidth);
						if (type1 == 14 || type1 == 6 || type2 == 14) {
							canMove = false;
						}
					}
					// Reached the right end of the map.
					if (playerX + 25 >= mapPixelWidth) {
						// Reaching the right edge ends the level like the exit door: message 15,
						// then state 24 loads the next level.
						showMessage((byte) 15, (byte) 22, (byte) 24);
						setMusic((byte) 2, (byte) 1);
					}
					// A ridden walker carries the player; falling off the map bottom with it costs
					// a life.
					if (grabbedRope != -1) {
						canMove = false;
						int my = ((playerY / 1000) + 25) / 16;
						// Feet more than 2 rows below the map's last row count as a fall out of
						// the map.
						if (my - 2 - 1 >= mapHeight) {
							setMusic((byte) (4 + mapVariant), (byte) -1);
							if (--livesLeft == 0) {
								gameState = 27;
								nextScreenState = 11;
								counter = 0;
								return;
							}
							startLevel(checkpointX, checkpointY);
							counter = 0;
							gameState = 22;
							nextScreenState = 1;
							playerVisible = false;
							flickering = true;
							// The flicker time starts 2 s ahead, and paint ends flicker 2 s after
							// it, so it lasts 4 s.
							flickerTime = System.currentTimeMillis() + 2000;
							return;
						}
					}
					
					if (canMove) {
						if (playerAction == 5)
							setPlayerAction((byte) 0, (byte) 0, idleAnim);
						// knockback drops by 720 each frame. takeDamage sets a multiple of 3600,
						// so it reaches 0 exactly; push 2 gives 7200 and slides of 7, 6, 5, 5, 4
						// ... px.
						playerX += knockback / 1000;
						// Knockback slows down.
						if (knockback > 0)
							knockback -= 720;
						else if (knockback < 0)
							knockback += 720;
						// Gravity.
						if (playerVelY < 9000)
							playerVelY += 720;
						if (playerVelY > 16000)
							playerVelY -= 720;
						// Gravity adds 720 per frame until the speed reaches 9000 or a little
						// more; a speed above 16000 is eased down by 720.
						playerY = playerY + playerVelY;
						// Foot probe: px is the player's centre column and py the feet line;
						// fxOffset and fyOffset are positions inside that cell, used for slopes.
						int px = playerX + 12;
						int fx = px / 16;
						byte fxOffset = (byte) (px % 16);
						int py = playerY / 1000 + 25;
						int fy = py / 16;
						byte fyOffset = (byte) (py % 16);
						// Fell out of the map.
						if (fy - 2 - 1 >= mapHeight) {
							setMusic((byte) (4 + mapVariant), (byte) -1);
							if (--livesLeft == 0) {
								gameState = 27;
								nextScreenState = 11;
								counter = 0;
								return;
							}
							startLevel(checkpointX, checkpointY);
							counter = 0;
							gameState = 22;
							nextScreenState = 1;
							playerVisible = false;
							flickering = true;
							flickerTime = System.currentTimeMillis() + 2000;
							return;
						}
						if (fy >= mapHeight)
							fy = mapHeight - 1;
						
						// Falling: look for something to land on.
						if (playerVelY > 0) {
							// Types 1..6 are ground; on any other type the player keeps falling
							// unless a block, crate, platform or walker catches it.
							byte type = getTileType(fy * mapWidth + fx);
							if (type <= 0 || type >= 7) {
								boolean stand = true;
								// Falling platforms.
								for (int j = fallingBlockX.length - 1; j >= 0; j--) {
									// The foot point is px (centre column) and py (feet), and
									// these objects are 32 px wide. The first contact sets
									// fallingBlockTime, which starts the drop delay.
									if (fallingBlockTime[j] >= 0
											&& px >= fallingBlockX[j]
											&& px <= fallingBlockX[j] + 32
											&& py >= fallingBlockY[j]
											&& py < fallingBlockY[j] + 16) {
										stand = false;
										playerY = fallingBlockY[j] * 1000 - 25000;
										playerVelY = 0;
										onFallingBlock = true;
										if (fallingBlockTime[j] == 0)
											fallingBlockTime[j] = System
													.currentTimeMillis();
										break;
									}
								}
								// Crates.
								for (int j = crateX.length - 1; j >= 0; j--) {
									if (px >= crateX[j]
											&& px <= crateX[j] + 32
											&& py >= crateY[j]
											&& py < crateY[j] + 32) {
										stand = false;
										onCrate = true;
										playerVelY = 0;
										playerY = crateY[j] * 1000 - 25000;
										break;
									}
								}
								// Moving platforms.
								if (playerVelY != 0) {
									ridingPlatform = -1;
									for (int j = platformX.length - 1; j >= 0; j--) {
										if (px >= platformX[j]
												&& px <= platformX[j] + 32
												&& py >= platformY[j]
												&& py < platformY[j] + 16) {
											int ty = platformY[j] + 8;
											if (platformVelY[j] < 0)
												ty -= platformVelY[j];
											// The player lands only if the feet were at or above
											// the platform top at the start of the frame. While a
											// springboard rises (platformVelY negative), its top is
											// moved down by that amount.
											if (lastPlayerY + 25 <= ty) {
												stand = false;
												if (keyCode == Canvas.UP)
													actionPending = false;
												hitCeiling = false;
												ridingPlatform = j;
												playerVelY = 0;
												playerY = platformY[j] * 1000 - 25000;
												if (platformTypes[j] == 3)
													platformStopped[j] = false;
												break;
											}
										}
									}
								}
								// Riding on an enemy.
								if (playerVelY != 0) {
									grabbedRope = -1;
									for (int j = ropeX.length - 1; j >= 0; j--) {
										if (px >= ropeX[j] + 5
												&& px <= ropeX[j] + 32 - 5
												&& py >= ropeY[j] + 15
												&& py < ropeY[j] + 32) {
											stand = false;
											if (keyCode == Canvas.UP)
												actionPending = false;
											hitCeiling = false;
											grabbedRope = (byte) j;
											playerVelY = 0;
											// Landing on a stopped walker starts it moving at its
											// ropeStartVelX.
											if (ropeVelX[j] == 0)
												ropeVelX[j] = ropeStartVelX[j];
											playerX = ropeX[j] + 16 - 12;
											playerY = (ropeY[j] + 15) * 1000 - 25000;
											break;
										}
									}
								}
								// Nothing caught the player: switch to the falling animation
								// unless already in the air or using action 8.
								if (stand) {
									hitCeiling = false;
									if (playerAction != 1 && playerAction != 8)
										setPlayerAction((byte) 1, (byte) 4,
												idleAnim);
								}
							} else {
								ridingPlatform = -1;
								boolean land = true;
								// Slopes.
								if (type == 5) {
									onSlope = true;
									// On type 5 the floor line lies fxOffset px into the cell,
									// lower further right; type 4 uses 15 - fxOffset. The player
									// lands once the feet reach the line; above it, it keeps
									// falling.
									if (fyOffset < fxOffset) {
										land = false;
									} else {
										playerVelY = 0;
										playerY = (fy * 16 + fxOffset) * 1000 - 25000;
										hitCeiling = false;
										land = false;
									}
								} else if (type == 4) {
									onSlope = true;
									if (fyOffset < 15 - fxOffset) {
										land = false;
									} else {
										playerVelY = 0;
										playerY = (fy * 16 + 16 - 1 - fxOffset)
												* 1000 - 25000;
										hitCeiling = false;
										land = false;
									}
								}
								if (land) {
									// A slope in the cell above the feet also counts, measured 16
									// px lower, so walking up a slope lifts the player into the
									// next cell.
									byte type1 = getTileType((fy - 1)
											* mapWidth + fx);
									if (type1 == 5) {
										onSlope = true;
										if (16 + fyOffset < fxOffset)
											land = false;
										else {
											playerVelY = 0;
											playerY = ((fy - 1) * 16 + fxOffset)
													* 1000 - 25000;
											hitCeiling = false;
											land = false;
										}
									} else if (type1 == 4) {
										onSlope = true;
										if (16 + fyOffset < 15 - fxOffset)
											land = false;
										else {
											playerVelY = 0;
											playerY = ((fy - 1) * 16 + 16 - 1 - fxOffset)
													* 1000 - 25000;
											hitCeiling = false;
											land = false;
										}
									}
								}
								if (land) {
									playerVelY = 0;
									// Flat ground: feet on the cell's top line.
									playerY = fy * 16 * 1000 - 25000;
									hitCeiling = false;
									// Type 2 ground hurts for 20 instead of counting as a landing.
									if (type == 2) {
										land = false;
										takeDamage(20, 0);
									}
									if (i < 0 && land) {
										checkpointX = playerX;
										checkpointY = playerY;
									}
								}
							}
							if (playerVelY == 0) {
								if (playerAction == 1) {
									lastInputTime = System.currentTimeMillis();
									setPlayerAction((byte) 0, idleAnim,
											idleAnim);
								}
								if (keyCode == Canvas.KEY_NUM1
										|| keyCode == Canvas.KEY_NUM3) {
									actionPending = false;
								}
							} else if ((animFrame >= jumpFrameMin && animFrame <= jumpFrameMax)
									|| (animFrame >= apexFrameMin && animFrame <= apexFrameMax && playerVelY > 3000)) {
								// Still moving: a jump frame, or the row 10 frame falling faster
								// than 3000, switches to the falling animation (row 4).
								setPlayerAction((byte) 1, (byte) 4, idleAnim);
							}
						}

						// Rising: bump the head on a ceiling.
						int ply = playerY / 1000;
						// Moving up: a type 1..6 cell at the head undoes this frame's rise and
						// stops the jump.
						if (ply < lastPlayerY) {
							byte type = getTileType(ply / 16
									* mapWidth + fx);
							if (type > 0 && type < 7) {
								playerY -= playerVelY;
								playerVelY = 0;
								hitCeiling = true;
							}
							// Near the top of the jump (speed above -1000) the row 10 frame is
							// shown.
							if (animFrame >= jumpFrameMin && animFrame <= jumpFrameMax
									&& playerVelY > -1000) {
								setPlayerAction((byte) 1, (byte) 10, idleAnim);
							}
						}
					}
					// Horizontal collision with walls.
					int y = playerY / 1000;
					int ty = y / 16;
					if (ty + 2 >= mapHeight)
						ty = mapHeight - 1 - 2;
					byte pyOffset = (byte) (y % 16);
					boolean move = true;
					int fx0;
					// The probe side follows the move: x + 20 leading right, x + 5 leading left;
					// standing still uses facing.
					if (playerX > lastPlayerX)
						fx0 = playerX + 20;
					else if (playerX < lastPlayerX)
						fx0 = playerX + 5;
					else if (facing != 0)
						fx0 = playerX + 20;
					else
						fx0 = playerX + 5;
					int tx = fx0 / 16;
					if (!onSlope && grabbedRope == -1) {
						if (playerX >= 0) {
							int end = 2;
							// Two rows are checked down from the head, three when the 25 px body
							// reaches a third row (offset above 7).
							if (9 - (16 - pyOffset) > 0)
								end++;
							while (end > 0) {
								byte type = getTileType(ty * mapWidth + tx);
								// Types 1..3 are walls; the player is set flush against the cell's
								// edge and knockback stops.
								if (type > 0 && type < 4) {
									move = false;
									knockback = 0;
									if (playerX > lastPlayerX)
										playerX = tx * 16 - 20;
									else if (playerX < lastPlayerX)
										playerX = (tx + 1) * 16 - 5;
									else if (facing != 0)
										playerX = tx * 16 - 20;
									else
										playerX = (tx + 1) * 16 - 5;
									break;
								}
								end--;
								ty++;
							}
						} else {
							move = false;
							knockback = 0;
							playerX = 0;
						}
					}
					if (move) {
						// Crates are tested at mid-body height, 12 px below the top.
						y += 12;
						// Pushing crates.
						for (int j = crateX.length - 1; j >= 0; j--) {
							if (fx0 >= crateX[j]
									&& fx0 <= crateX[j] + 32
									&& y >= crateY[j]
									&& y < crateY[j] + 32) {
								if (playerX == lastPlayerX)
									pushFrames = 0;
								else
									pushFrames++;
								// After more than 10 frames of pushing, the crate moves 2 px per
								// frame unless the cell beyond it has type 25.
								if (pushFrames > 10) {
									if (playerAction != 4)
										setPlayerAction((byte) 4, (byte) 8,
												(byte) 8);
									if (facing == 0) {
										if (getTileType(((crateY[j] + 32) / 16 - 1)
												* mapWidth
												+ (crateX[j] + 32 + 2) / 16) != 25) {
											crateX[j] += 2;
										}
									} else if (getTileType(((crateY[j] + 32) / 16 - 1)
											* mapWidth
											+ (crateX[j] - 2) / 16) != 25) {
										crateX[j] -= 2;
									}
								}
								knockback = 0;
								move = false;
								if (playerX > lastPlayerX)
									playerX = crateX[j] - 20;
								else if (playerX < lastPlayerX)
									playerX = crateX[j] + 32 - 5;
								else if (facing != 0)
									playerX = crateX[j] - 20;
								else
									playerX = crateX[j] + 32 - 5;
								break;
							}
						}
						if (move)
							pushFrames = 0;
					}
				}
			} catch (Exception e) {
			}

			// py0 is the feet line and pyTop the head used in the effect contact test.
			int py0 = playerY / 1000 + 25;
			int pyTop;
			// playerAction 3 uses a box only 5 px tall above the feet instead of 25.
			if (playerAction == 3)
				pyTop = py0 - 5;
			else
				pyTop = py0 - 25;
			try {
				// Effects, projectiles and pickups.
				for (int n = effectCount - 1; n >= 0; n--) {
					byte type = effectTypes[n];
					// Per-type update: break goes on to the player contact test below, continue
					// skips it.
					switch (type) {
					// Type 1, added when a box opens, lasts 700 ms and never touches the player.
					case 1:
						if (System.currentTimeMillis() - effectStartTimes[n] > 700) {
							removeEffect(n);
							// The loop runs backwards, so n++ cancels the coming n-- and the same
							// slot is examined again after removeEffect, unless n now equals
							// effectCount. The same pattern follows every removeEffect call in
							// this loop.
							if (n != effectCount)
								n++;
						}
						continue;
					case 2:
					case 3:
					case 4:
						// Items 2..4 expire after 8 s (paint blinks them from 5 s), then fall
						// through to the drop physics of type 5.
						if (System.currentTimeMillis() - effectStartTimes[n] > 8000) {
							removeEffect(n);
							if (n != effectCount)
								n++;
							continue;
						}
					case 5:
						// Dropped items fall until they hit the ground.
						if (effectValues[n] != 0) {
							effectValues[n] += 720;
							effectY[n] += effectValues[n] / 1000;
							int ty = (effectY[n] + effectHeights[type]) / 16;
							int tx = (effectX[n] + (effectWidths[type] >> 1)) / 16;
							if (effectValues[n] > 0
									&& getTileType(ty * mapWidth + tx) == 1) {
								effectValues[n] = 0;
								effectY[n] = ty * 16 - effectHeights[type];
							}
						}
						break;
					case 6:
					case 9:
					case 10: {
						// Projectiles.
						int x = effectX[n] += effectValues[n];
						int y = effectY[n];
						byte front;
						if (effectValues[n] > 0)
							front = effectWidths[type];
						else
							front = 0;
						if (x + effectWidths[type] >= 0
								&& x + effectWidths[type] < mapPixelWidth
								&& getTileType((y + effectHeights[type] / 2)
										/ 16 * mapWidth
										+ (x + front) / 16) == 1) {
							addEffect((byte) 13, (byte) 0, x + front, y
									+ effectHeights[type] / 2, -1);
							// Moving x to -199 puts it outside both windows below (66 and 198 px)
							// whenever playerX is at least 0.
							x = -199;
						}
						// Player shots (type 6, kind 0) live within 66 px of the player and hit
						// the first living enemy they overlap for 2. Other projectiles live within
						// 198 px and are tested against the player below.
						if (type == 6 && effectKinds[n] == 0) {
							if (x <= playerX + 66 && x >= playerX - 66) {
								for (int j = actorWorldX.length - 1; j >= 0; j--) {
									if (actorHitPoints[j] > 0) {
										byte type2 = actorTypes[j];
										if (x <= actorWorldX[j] + spriteWidths[type2]
												&& x + shotWidth >= actorWorldX[j]
												&& y <= actorWorldY[j] + spriteHeights[type2]
												&& y + shotHeight >= actorWorldY[j]) {
											addEffect((byte) 13, (byte) 0, x
													+ front, y
													+ effectHeights[type] / 2,
													-1);
											damageEnemy(j, type2, 2);
											removeEffect(n);
											if (n != effectCount)
												n++;
											break;
										}
									}
								}
								break;
							}
							removeEffect(n);
							if (n != effectCount)
								n++;
							continue;
						}
						if (x <= playerX + 198 && x >= playerX - 198)
							break;
						removeEffect(n);
						if (n != effectCount)
							n++;
						continue;
					}
					case 13:
					case 14:
						continue;
					// Type 16 rolls along type 1 ground by effectValues px per frame and falls
					// twice that fast in the air; a type 1 cell at its front ends it with a type
					// 14 blast.
					case 16: {
						int ty = (effectY[n] + rockHeight) / 16;
						int tx = (effectX[n] + (rockWidth >> 1)) / 16;
						if (getTileType(ty * mapWidth + tx) == 1) {
							effectX[n] += effectValues[n];
							effectY[n] = ty * 16 - rockHeight;
							int y = effectY[n] + (rockHeight >> 1);
							int row = y / 16;
							int x = effectX[n] + rockWidth - 3;
							int col = x / 16;
							if (getTileType(row * mapWidth + col) == 1) {
								removeEffect(n);
								if (n != effectCount)
									n++;
								addEffect((byte) 14, (byte) 0, x, y, -1);
								continue;
							}
							break;
						}
						effectY[n] += effectValues[n] * 2;
						break;
					}
					// Type 17 falls twice effectValues px per frame, hits each enemy it overlaps
					// for 4 every frame, and is removed once 176 px below the player's top.
					case 17: {
						int x = effectX[n];
						int y = effectY[n] += effectValues[n] * 2;
						if (effectY[n] > lastPlayerY + 176) {
							removeEffect(n);
							if (n != effectCount)
								n++;
							continue;
						}
						for (int j = actorWorldX.length - 1; j >= 0; j--) {
							if (actorHitPoints[j] > 0) {
								byte type2 = actorTypes[j];
								if (x <= actorWorldX[j] + spriteWidths[type2]
										&& x + rockWidth >= actorWorldX[j]
										&& y <= actorWorldY[j] + spriteHeights[type2]
										&& y + rockHeight >= actorWorldY[j]) {
									damageEnemy(j, type2, 4);
								}
							}
						}
						break;
					}
					case 50:
						// Spawners release a new object every few seconds.
						if (System.currentTimeMillis() - effectStartTimes[n] > 7000) {
							effectStartTimes[n] = System.currentTimeMillis();
							switch (effectKinds[n]) {
							case 0:
								addEffect((byte) 16, (byte) 0, effectX[n],
										effectY[n] - rockHeight, 2);
								break;
							case 1:
								addEffect((byte) 17, (byte) 0, effectX[n],
										effectY[n] - rockHeight, 2);
								break;
							}
						}
						continue;
					default:
						break;
					}
					if (playerAction < 10) {
						// Touching the player.
						int x = effectX[n];
						int y = effectY[n];
						// Overlap of the effect box with the player's box, x + 5 to x + 20 across
						// and pyTop to py0 down.
						if (x <= playerX + 20 && playerX + 5 <= x + effectWidths[type]
								&& y <= py0 && pyTop <= y + effectHeights[type]) {
							boolean remove = true;
							switch (effectTypes[n]) {
							case 0:
								remove = false;
								// Opening a box by jumping on it.
								if (playerVelY > 0) {
									playerVelY = -8000;
									effectTypes[n] = effectKinds[n];
									effectValues[n] = -7000;
									effectStartTimes[n] = System
											.currentTimeMillis();
									addEffect((byte) 1, (byte) 0, x, y, -1);
									effectX[n] = x + spawnWidth / 2
											- effectWidths[effectTypes[n]] / 2;
								}
								break;
							case 2:
								// An item is taken only once it rests (effectValues 0): item 2
								// adds 20 energy, 3 a life, 4 20 health capped at 50, 5 a bomb.
								if (effectValues[n] == 0) {
									energy += 20;
									if (energy > 100)
										energy = 100;
									score += 150;
									needsRedraw = true;
								} else {
									remove = false;
								}
								break;
							case 3:
								if (effectValues[n] == 0) {
									livesLeft++;
									score += 100;
									needsRedraw = true;
								} else {
									remove = false;
								}
								break;
							case 4:
								if (effectValues[n] == 0) {
									health += 20;
									if (health > 50)
										health = 50;
									score += 150;
									needsRedraw = true;
								} else {
									remove = false;
								}
								break;
							case 5:
								if (effectValues[n] == 0) {
									bombCount++;
									score += 200;
									needsRedraw = true;
								} else {
									remove = false;
								}
								break;
							case 6:
								// Type 6 hurts only with kind 1; the push is half the shot's
								// speed.
								if (effectKinds[n] == 1) {
									takeDamage(10, effectValues[n] / 2);
								} else {
									remove = false;
								}
								break;
							case 8:
								// The message is read only while standing, and returns to the
								// current state; continue keeps the effect.
								if (playerVelY != 0)
									continue;
								showMessage((byte) (19 + effectKinds[n]),
										gameState, gameState);
								break;
							case 9:
							case 10:
								takeDamage(10, effectValues[n] / 2);
								break;
							case 15:
							case 16:
							case 17:
								// Hazards hurt on every touch and stay; takeDamage ignores touches
								// while the player flickers.
								takeDamage(10, 2);
								remove = false;
								break;
							}
							if (remove) {
								removeEffect(n);
								if (n != effectCount)
									n++;
							}
						}
					}
				}
			} catch (Exception e) {
			}

			int py = playerY / 1000;
			int py1 = py + 25;
			int pyc = py + 12;
			int pxc = playerX + 12;
			// Enemies.
			for (int m = actorWorldX.length - 1; m >= 0; m--) {
				// A hurt enemy (negative actorTimes) freezes for 400 ms after the hit.
				if (actorTimes[m] < 0
						&& System.currentTimeMillis() + actorTimes[m] < 400) {
					continue;
				}
				byte type = actorTypes[m];
				int x = actorWorldX[m];
				int y = actorWorldY[m];
				byte w = spriteWidths[type];
				byte h = spriteHeights[type];
				// An actorFrames below -10 marks a removed enemy; -12 is set once its drop ends.
				if (actorFrames[m] < -10)
					continue;
				// Dying enemy falls away.
				if (actorFrames[m] == deathFrames[type]) {
					// A dying enemy sinks 3 px per frame, except types 5 and 6, and is removed 500
					// ms after death.
					if (type != 6 && type != 5)
						actorWorldY[m] += 3;
					if (System.currentTimeMillis() - actorTimes[m] > 500) {
						actorFrames[m] = -12;
					}
					continue;
				}
				// Stomped by the player.
				if (playerVelY > 0 && x <= playerX + 20 && playerX + 5 <= x + w
						&& y <= py1 && py1 <= y + h / 2) {
					if (type == 3 && actorStates[m] == 1)
						takeDamage(10, 2);
					else if (type != 9 && type != 2) {
						playerVelY = -8000;
						damageEnemy(m, type, 1);
						continue;
					}
				}
				switch (type) {
				// These types, and type 3 after its check, walk with contact damage through
				// moveEnemy at the end of the loop.
				case 0:
				case 1:
				case 4:
				case 5:
				case 6:
				case 8:
					break;
				case 2:
					// Bomb enemy: arms near the player, explodes later.
					if (actorTimes[m] == 0L) {
						moveEnemy(m, type, false);
						if (Math.abs(y + (spriteHeights[2] >> 1) - pyc) < 32
								&& Math.abs(x + (w >> 1) - pxc) < 32)
							actorTimes[m] = System.currentTimeMillis();
						continue;
					}
					if (System.currentTimeMillis() - actorTimes[m] > 2000) {
						addEffect((byte) 14, (byte) 0, x + 13, y - 13, -1);
						addEffect((byte) 14, (byte) 0, x + 13, y + 13, -1);
						addEffect((byte) 14, (byte) 0, x - 13, y - 13, -1);
						addEffect((byte) 14, (byte) 0, x - 13, y + 13, -1);
						addEffect((byte) 14, (byte) 0, x + 3, y + 3, -1);
						damageEnemy(m, type, 3);
						if (x - 16 <= playerX + 20 && playerX + 5 <= x + w + 16
								&& y - 10 <= pyc && playerY / 1000 <= y + h) {
							if (x + w / 2 > pxc) {
								takeDamage(20, -2);
								continue;
							}
							takeDamage(20, 2);
						}
					}
					continue;
				case 3: {
					// Type 3 reacts to a visible player within 80 px across and three sprite
					// heights up or down, at most every 6 s: state 1 at frame 3, which paint holds
					// for 2 s.
					int disx = x + w / 2 - pxc;
					if (Math.abs(y + h / 2 - pyc) < 3 * spriteHeights[type]
							&& Math.abs(disx) < 80 && playerVisible
							&& System.currentTimeMillis() - actorTimes[m] > 6000) {
						actorStates[m] = 1;
						actorFrames[m] = 3;
						actorTimes[m] = System.currentTimeMillis();
					}
					break;
				}
				case 7: {
					// Type 7 turns toward a player 40 to 80 px away, at most every 2 s, and
					// restarts at frame 2; paint fires its shot on frame 4. It walks only on
					// frames 0 and 1.
					int disx = Math.abs(x + (w >> 1) - pxc);
					if (Math.abs(y + (spriteHeights[type] >> 1) - pyc) < 3 * spriteHeights[type]
							&& disx < 80 && disx > 40
							&& playerVisible && System.currentTimeMillis() - actorTimes[m] > 2000) {
						actorStates[m] = 0;
						if (playerX > x) {
							actorDirections[m] = 1;
						} else
							actorDirections[m] = -1;
						actorFrames[m] = 2;
						actorTimes[m] = System.currentTimeMillis();
						continue;
					}
					if (actorFrames[m] < 2) {
						moveEnemy(m, type, true);
					}
					continue;
				}
				case 9: {
					// Shooter.
					int disx = Math.abs(x + (w >> 1) - pxc);
					if (Math.abs(y + (spriteHeights[type] >> 1) - pyc) < 3 * spriteHeights[type]
							&& disx < 80 && disx > 40
							&& playerVisible && System.currentTimeMillis() - actorTimes[m] > 2000) {
						// Fires a type 9 shot of kind 1 at 6 px per frame from the side it faces.
						actorTimes[m] = System.currentTimeMillis();
						if (actorDirections[m] >= 0) {
							addEffect((byte) 9, (byte) 1, x + 16, y + 9
									- shotHeight / 2, 6);
							continue;
						}
						addEffect((byte) 9, (byte) 1, x + 9 - shotWidth,
								y + 9 - shotHeight / 2, -6);
					}
					continue;
				}
				case 10: {
					// Charging enemy.
					switch (actorStates[m]) {
					// State 1 faces the player and, within 160 px and after 4 s, starts the charge
					// animation (state 2, frames 6..10), which paint turns into state 3. Tiles 42
					// and 43 above its floor set the charge direction.
					case 1:
						if (pxc < x)
							actorDirections[m] = -7;
						else
							actorDirections[m] = 7;
						if (Math.abs(y + (spriteHeights[type] >> 1) - pyc) < 3 * spriteHeights[type]
								&& Math.abs(x + (w >> 1) - pxc) < 160
								&& playerVisible
								&& System.currentTimeMillis() - actorTimes[m] > 4000) {
							actorDistance[m] = 0;
							actorStates[m] = 2;
							actorFrames[m] = 6;
							actorTimes[m] = System.currentTimeMillis();
							int cell = (y + h) / 16
									* mapWidth + (x + w / 2) / 16;
							if (getTileType(cell - mapWidth) == 42) {
								actorDirections[m] = 7;
								break;
							}
							if (getTileType(cell - mapWidth) == 43) {
								actorDirections[m] = -7;
							}
						}
						break;
					case 3: {
						// State 3 charges 7 px per frame for up to 120 px, stopping at a type 42
						// or 43 tile or on hitting the player for 10, then enters state 4. A
						// crouching player's box is 12 px tall, 12 px lower.
						int ppy = playerY / 1000;
						int pw;
						if (playerAction == 3) {
							pw = 12;
							ppy += pw;
						} else
							pw = 25;
						int hx = x;
						int ph = h;
						if (actorDirections[m] < 0) {
							hx += 10;
							ph -= 10;
						}
						if (hx <= playerX + 20 && playerX + 5 <= hx + ph
								&& y <= ppy + pw && ppy <= y + h) {
							takeDamage(10, 0);
							actorStates[m] = 4;
							actorFrames[m] = 2;
							continue;
						}
						actorWorldX[m] += actorDirections[m];
						actorDistance[m] += 7;
						if (actorDistance[m] > 120) {
							actorStates[m] = 4;
							actorFrames[m] = 2;
							continue;
						}
						int cell = (y + h) / 16
								* mapWidth + (x + w / 2) / 16;
						if (getTileType(cell - mapWidth) == 42
								&& actorDirections[m] < 0) {
							actorWorldX[m] -= actorDirections[m];
							actorStates[m] = 4;
							actorFrames[m] = 2;
							continue;
						}
						if (getTileType(cell - mapWidth) == 43
								&& actorDirections[m] > 0) {
							actorWorldX[m] -= actorDirections[m];
							actorStates[m] = 4;
							actorFrames[m] = 2;
						}
						continue;
					}
					default:
						break;
					}
					// In other states plain contact hurts for 20, pushed in the enemy's direction.
					int ppy = playerY / 1000;
					int pw;
					if (playerAction == 3) {
						pw = 12;
						ppy += pw;
					} else
						pw = 25;
					if (x <= playerX + 20 && playerX + 5 <= x + w
							&& y <= ppy + pw && ppy <= y + h) {
						takeDamage(20, actorDirections[m] / Math.abs(actorDirections[m]) * 2);
					}
					continue;
				}
				default:
					continue;
				}
				// Walking types reach here and walk with contact damage.
				moveEnemy(m, type, true);
			}
			// The view follows the player except during the door states, which draw the view
			// themselves.
			if (gameState != 13 && gameState != 14) {
				int savedY = playerY;
				int dy = playerY / 1000 - lastPlayerY;
				scrollView(playerX - lastPlayerX, dy);
				playerY = savedY;
			}
			return;
		}
		
	}


	/**
	 * Turns raw modified UTF-8 bytes into a String by prefixing the two-byte length
	 * DataInputStream.readUTF expects; null input or bytes that fail to decode give null.
	 */
	public static String decodeUtf(byte[] bytes) {
		if (bytes==null){
			return null;
		}
		try{
			int utfLength = bytes.length;
			byte[] newBytes=new byte[utfLength+2];
			newBytes[0]=(byte) (utfLength>>>8);
			newBytes[1]=(byte) utfLength;
			System.arraycopy(bytes,0,newBytes,2,utfLength);
			ByteArrayInputStream bais=new ByteArrayInputStream(newBytes);
			DataInputStream dis=new DataInputStream(bais);
			return dis.readUTF();
		}catch (Exception ex){

		}
		return null;
	}



	/**
	 * Redraws the menu or message when the screen is shown again.
	 */
	protected void showNotify(){
		dirty=true;
	}


	/**
	 * Leaving the screen during play opens the pause menu. inGame is set first so setState builds
	 * the pause entries, and nextScreenState keeps state 1.
	 */
	protected void hideNotify() {
		if (gameState==1){
			inGame=true;
			nextScreenState=gameState;
			setState((byte)105);
		}
	}

	public void start() {
		thread=new Thread(this);
		thread.start();
	}


	/**
	 * Frame loop at about 20 frames per second: each pass updates states below 20, paints at once,
	 * handles music requests outside paint, and sleeps for the rest of 50 ms. A frame longer than
	 * 50 ms is not made up.
	 */
	public void run() {
		running=true;
		final int waitingtime=50;
		frameNumber=0;
		while(running) {
			long  time = System.currentTimeMillis();
			try {
				if (gameState<20){
					updateFrame();
				}
			} catch (Exception e) {}
			try {
				repaint();
				serviceRepaints();
			} catch (Exception e) {}
			if (musicId!=-1){
				// playMusic(true) stops the old track and playMusic(false) starts musicId, both on
				// this thread after painting.
				playMusic(true);
				playMusic(false);
				musicId=-1;
			}
			if (musicStopRequest!=-1){
				stopMusic();
				musicStopRequest =-1;
			}
			int timeDiff = (int)(System.currentTimeMillis() - time);
			frameNumber++;
			// Releases that came too soon after the press are applied here, after the frame has
			// seen the press.
			releaseKey();
			if(timeDiff < waitingtime && running) {
				try {
					Thread.sleep(waitingtime - timeDiff);
				} catch(Exception ex) {
				}
			}
		}
		// Reached only after running turns false, for example through the exit menu action.
		thread=null;
		releaseAssets();
		releaseMenu();
		System.gc();
		game.exit();

	}



	/**
	 * Menu input, called from paint in states 101 and up; each press is handled once, since
	 * actionPending is cleared first.
	 */
	public void processKey() {
		if (actionPending){
			actionPending=false;
			switch (gameState){
			case 105:
				dirty =true;
				switch(keyCode) {
				case Canvas.RIGHT:
					// Left and right wrap round the entries; an entry with action 3 is stepped
					// over.
					if (menuSelection ==menuLabels.length-1){
						menuSelection =0;
					}else {
						menuSelection++;
						if(menuActions[menuSelection] == 3){
							menuSelection++;
						}
					}
					dirty =true;
					break;
				case Canvas.LEFT:
					if (menuSelection ==0){
						menuSelection =(byte)(menuLabels.length-1);
					}else {
						menuSelection--;
						if(menuActions[menuSelection] == 3){
							menuSelection--;
						}
					}
					dirty =true;
					break;
				// The soft keys -4 and -1 act like FIRE.
				case -4:
				case -1:
				case Canvas.FIRE:
					dirty =true;
					activateSelection();
					break;
				}
				break;
			case 117:
				switch(keyCode) {
				case Canvas.UP:
					if (counter >0){
						counter--;
					}
					break;
				case Canvas.DOWN:
					// UP and DOWN turn the text pages; -4 closes the text screen.
					if (counter<scrollMax){
						counter++;
					}
					break;
				case -4:
					lineStarts=null;
					System.gc();
					gameState=nextScreenState;
					break;
				}
				dirty =true;
				break;
			// Any key leaves state 109 for the main menu and drops its image.
			case 109:
				background=null;
				System.gc();
				dirty =true;
				gameState=105;
				break;
			}
		}
		// The transition keeps dirty set, so paint draws it every frame.
		if (gameState==107){
			dirty =true;
		}
	}


	/**
	 * Draws the menu-state screens, only while dirty is set: first the state's background, loaded
	 * once, then its foreground.
	 */
	public void paintMenu(Graphics g) {
		Font textFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(textFont);
		if  (dirty==true){
			g.setClip(0,0,132,176);
			switch (gameState){
			case 113:
				// 113 and 114 are splash screens shown for a second each; an image that does not
				// load skips to the next state.
				if (background==null){
					try{
					background=Image.createImage("/playfon.png");
					lastHitTime=System.currentTimeMillis();
					}catch (Exception ex){
					gameState=114;
					}
				}
				break;
			case 114:
				if (background==null){
					try{
					background=Image.createImage("/inphiny.png");
					lastHitTime=System.currentTimeMillis();
					}catch (Exception ex){
					gameState=105;
					}
				}
				// falls through: without a logo the title image is loaded instead
			case 105:
				if (background==null && !inGame){
					try{
					background=Image.createImage("/title.png");
					}catch (Exception ex){}
					// Title music plays once when the title image is first loaded.
					setMusic((byte)0,(byte)1);
				}
				// falls through
			case 107:
				if (background!=null){
					g.drawImage(background,0,0,Graphics.TOP|Graphics.LEFT);
				}
				break;
			}


			switch (gameState){
			case 105:
			case 107:
				if (inGame){
					g.setColor(7822652);
					// In the pause menu a coloured band is drawn behind the entry line.
					g.fillRect(0, 60, 132, fontHeight+8);
				}
				int arrowY=65;
				g.setColor(16777215);
				// frameNumber%20 moves the arrows inward for 10 frames and back for 10. At frame
				// 3 the left arrow is at x=8; at frame 13 it is at x=12.
				if (frameNumber%20<10){
					drawOutlinedText(g,textFont,"<",5+frameNumber%10,arrowY,Graphics.TOP|Graphics.LEFT);
					drawOutlinedText(g,textFont,">",127-frameNumber%10,arrowY,Graphics.TOP|Graphics.RIGHT);
				}else {
					drawOutlinedText(g,textFont,"<",5+(10-frameNumber%10),arrowY,Graphics.TOP|Graphics.LEFT);
					drawOutlinedText(g,textFont,">",117+frameNumber%10,arrowY,Graphics.TOP|Graphics.RIGHT);
				}
				// Sound entries add the state label: labels[10] when on, labels[11] when off.
				if (menuActions[menuSelection]==2){
					if (midiEnabled==true){
						drawOutlinedText(g,textFont,menuLabels[menuSelection]+labels[10],66,arrowY,Graphics.HCENTER|Graphics.TOP);
					}else {
						drawOutlinedText(g,textFont,menuLabels[menuSelection]+labels[11],66,arrowY,Graphics.HCENTER|Graphics.TOP);
					}
				}else if (menuActions[menuSelection]==3){
					if (sfxEnabled==true){
						drawOutlinedText(g,textFont,menuLabels[menuSelection]+labels[10],66,arrowY,Graphics.HCENTER|Graphics.TOP);
					}else {
						drawOutlinedText(g,textFont,menuLabels[menuSelection]+labels[11],66,arrowY,Graphics.HCENTER|Graphics.TOP);
					}
				}else {
					drawOutlinedText(g,textFont,menuLabels[menuSelection],66,arrowY,Graphics.HCENTER|Graphics.TOP);
				}
				drawOutlinedText(g,textFont,"(c) 2006, Brightleaf",130,174,Graphics.BOTTOM|Graphics.RIGHT);
				break;
			case 113:
			case 114:
				if (gameState==113){
					g.setColor(0);
				}else {
					g.setColor(255,255,255);
				}
				g.fillRect(0, 0, 132, 176);
				// setState leaves counter at 255, so the bar is white.
				int grey=counter;
				g.setColor(grey,grey,grey);
				g.fillRect(26, 82, 80, 13);
				g.drawImage(background,132/2,176/2,Graphics.VCENTER | Graphics.HCENTER);
				// After one second the image is dropped and the next splash or the title follows.
				if (System.currentTimeMillis() - lastHitTime>1*1000){
					background=null;
					System.gc();
					if (gameState==113){
						gameState=114;
					}else {
						gameState=105;
					}
				}
				break;
			case 117:
				if (lineStarts==null){
					lineStarts=new int[30];
					for (int i=0; i<lineStarts.length;i++){
						lineStarts[i]=-1;
					}
				}
				// counter is the page index into lineStarts, and it restarts at the first page
				// if it is out of range.
				if (counter >lineStarts.length-1){
					counter =0;
				}
				g.setColor(0x112255);
				g.fillRect(0, 0, 132, 176);
				// drawWrappedText returns the next page's index while text remains, 0 on the last
				// page, so counter < scrollMax means another page follows.
				scrollMax= (byte)drawWrappedText(g,labels[messageIndex], 5, 8, 122, 176-fontHeight-8,counter,Graphics.TOP|Graphics.HCENTER);
				g.setColor(255,255,255);
				if (counter !=0){
					drawArrow(g,62,2,false);
				}
				if (counter <scrollMax){
					drawArrow(g,62,167,true);
				}
				drawOutlinedText(g,textFont,labels[6],129,176-3,Graphics.BOTTOM|Graphics.RIGHT);
				dirty=false;
			}

		}
	}


	/**
	 * Runs the selected entry's action: 0 new game, 1 continue from record 1, 2 music, 3 sound, 4
	 * and 5 text screens, 6 save settings and exit, 7 resume, 8 quit into game over.
	 */
	private void activateSelection() {
		System.gc();
		dirty=true;
		counter = 0;
		switch (menuActions[menuSelection]){
		case 0:
			levelIndex=0;
			livesLeft=3;
			loadStep =0;
			score=0;
			energy=0;
			// 107 closes squares over the menu, then state 23 loads from step 0.
			gameState=107;
			nextScreenState=23;
			counter=0;
			break;
		case 1:
			openStore();
			// Record 1 holds the last level reached, written as each level loads.
			levelIndex=readValue((byte)1);
			closeStore();
			livesLeft=3;
			score=0;
			energy=0;
			loadStep =0;
			gameState=107;
			nextScreenState=23;
			counter=0;
			break;
		case 2:
			midiEnabled=!midiEnabled;
			if (midiEnabled==true){
				if (inGame){
					setMusic((byte)4, (byte)-1);
				}else {
					setMusic((byte)0, (byte)1);
				}
			}else {
				try{
				// Turning music off stops the player at once; turning it on queues the stage track
				// in a game and the title track otherwise.
				player.stop();
				}catch (Exception ex){

				}
			}
			break;
		case 3:
			sfxEnabled=!sfxEnabled;
			break;
		case 4:
			gameState=117;
			nextScreenState=105;
			messageIndex=14;
			break;
		case 5:
			gameState=117;
			nextScreenState=105;
			messageIndex=9;
			break;
		case 6:
			openStore();
			writeFlag((byte)2,midiEnabled);
			writeFlag((byte)3,sfxEnabled);
			closeStore();
			// State 108 makes paint draw nothing while the loop ends and run() exits.
			gameState=108;
			running=false;
			break;
		case 7:
			// shift the running timers by the time spent in the pause menu
			int len = actorWorldX.length;
			for (int i=0; i < len; i++){
				if (actorTimes[i]!=0){
					// lastHitTime was set when the menu opened, so each running timer is pushed
					// forward by the time spent paused.
					actorTimes[i]=actorTimes[i]+(System.currentTimeMillis() - lastHitTime);
				}
			}
			releaseMenu();
			needsRedraw =true;
			gameState =1;
			break;
		case 8:
			releaseMenu();
			livesLeft=0;
			counter=0;
			gameState = 107;
			break;
		}

	}


	/**
	 * Enters a menu state and rebuilds its entries. The cached images are dropped, so paintMenu
	 * loads the background that state needs.
	 */
	private void setState(byte nextState) {
		gameState=nextState;
		cursorImage = null;
		background =null;
		System.gc();
		if(inGame){
			// Pause menu: resume (7), music (2), sound (3), text (4) and quit (8).
			menuLabels=new String[5];
			menuActions=new byte[5];
			menuLabels[0]=labels[12];
			menuActions[0]=7;
			menuLabels[1]=labels[2];
			menuActions[1]=2;
			menuLabels[2]=labels[3];
			menuActions[2]=3;
			menuLabels[3]=labels[4];
			menuActions[3]=4;
			menuLabels[4]=labels[13];
			menuActions[4]=8;
		}else {
			// counter briefly holds the entry count. Record 1 equal to 99 means no saved level,
			// so the continue entry (action 1) is left out. In both cases the remaining actions
			// run 2..6, so exit (6) is last.
			counter=7;
			openStore();
			if (readValue((byte)1)==99){
				counter =6;
			}
			closeStore();
			menuLabels=new String[counter];
			menuActions=new byte[counter];
			menuLabels[0]=labels[0];
			menuActions[0]=0;
			byte actionNumber=2;
			int first;
			if (counter==7){
				menuLabels[0]=labels[1];
				menuActions[0]=1;
				menuLabels[1]=labels[0];
				menuActions[1]=0;
				first=2;
			}else {
				first=1;
			}
			for(int i=first;i<counter;i++){
				menuLabels[i]=labels[actionNumber];
				menuActions[i]=actionNumber;
				actionNumber++;
			}
		}
		// Start time of this menu, read by the splash timeout and by the resume timer shift.
		lastHitTime=System.currentTimeMillis();
		menuSelection =0;
		// counter is set to 255 after it has served as the count.
		counter=255;
		dirty=true;
	}



	/**
	 * Draws a 9 px wide, 5 px tall triangle at (x, y), pointing down when pos is true and up
	 * otherwise.
	 */
	private void drawArrow(Graphics g, int x, int y, boolean pos) {
		g.setColor(255,255,255);
		if (pos==true){
			for(int i=0;i<5;i++){
				g.drawLine(x+i, y+i,x+i+(9-i*2), y+i);
			}
		}else {
			y=y+5;
			for(int i=0;i<5;i++){
				g.drawLine(x+i, y-i, x+i+(9-i*2), y-i);
			}
		}
	}



	/**
	 * Drops the menu arrays and text buffer; setState builds them again.
	 */
	private void releaseMenu() {
		textBuffer =null;
		menuLabels=null;
		menuActions=null;
		System.gc();
	}


	/**
	 * Opens the message box (state 28) at page 0. After the last page a key leads to returnState,
	 * and nextScreenState then becomes thenState.
	 */
	public void showMessage(byte message, byte returnState, byte thenState) {
		followingState =thenState;
		nextScreenState=returnState;
		// Shows text message, then returns to state returnState.
		gameState=28;
		counter=0;
		messageIndex = message;
		actionPending=false;
		if (lineStarts==null){
			lineStarts=new int[30];
			for (int i=0; i < lineStarts.length;i++){
				lineStarts[i]=-1;
			}
		}
		// The player is set to standing so no action goes on behind the box.
		setPlayerAction((byte)0, (byte)0, (byte)0);
	}


	/**
	 * Draws one page of text with line wrapping. Markup: #C1/#C2 colour, #I icon,
	 * #O image, #n and #p line breaks, #h short line break. The start of the next
	 * page is stored in lineStarts[page+1], negated when the text is grey.
	 */
	public int drawWrappedText(Graphics g, String msg, int xPos, int yPos,
			int maxWidth, int maxHeight, int page ,int position) {
		int segmentStart=0;
		int nextYPos=5;
		Font textFont;
		textFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		// Line pitch is the font height plus 5; a #h break uses 4 px less.
		int lineHeight=fontHeight+5;
		int index=0;
		boolean nextline_cr=false;
		boolean skipChar=false;
		boolean nextline_fit=true;
		int lastYPos=0;
		int x=xPos;
		int textColor=0xAAAAAA;
		// HCENTER centres the text at x 66, the screen middle, whatever xPos is.
		if ((position&Graphics.HCENTER)==Graphics.HCENTER){
			x=66;
		}
		if ((position&Graphics.RIGHT)==Graphics.RIGHT){
			x=x+maxWidth;
		}
		g.setFont(textFont);
		try{
			// Starts from the saved page start; -1 means page 0 from the text's start.
			int p = lineStarts[page];
			if (p == -1){
				p = 0;
				textColor=0xAAAAAA;
			}else if (p < 0){
				p = -p;
				textColor=0xAAAAAA;
			}else {
				textColor=16777215;
			}
			g.setColor(textColor);
			int segmentTo = p;
			segmentStart = p;
			int message_length = msg.length();
			for(; p < message_length; p++) {
				char ch=msg.charAt(p);
				if (ch=='#'){
					p++;
					switch(msg.charAt(p)){

					case 'C':
						p++;
						if (msg.charAt(p)=='2'){
							textColor=0xAAAAAA;
						}else {
							textColor=16777215;
						}
						g.setColor(textColor);
						p++;
						segmentStart=segmentStart+3;
						break;

					case 'I':
						segmentTo=p-1;
						p++;
						index=(msg.charAt(p)-'0');
						segmentStart=segmentStart+3;
						// The icon sheet holds 14-pixel cells. Clipping to one cell and shifting
						// the sheet left by index*14 shows cell index; for example, #I2 draws the
						// sheet 28 pixels left.
						g.setClip(xPos+maxWidth/2-7, yPos+lastYPos+fontHeight+5, 14, 14);
						g.drawImage(iconImage,xPos+maxWidth/2-7-index*14, yPos+lastYPos+fontHeight+5, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, 132, 176);
						break;

					case 'O':
						segmentTo=p-1;
						p++;
						index=(msg.charAt(p)-'0');
						segmentStart=segmentStart+3;
						g.drawImage(itemImages[index], xPos+maxWidth/2, yPos+lastYPos+fontHeight+5, Graphics.TOP | Graphics.HCENTER);
						break;

					case 'h':
						segmentTo = p-1;
						skipChar=true;
						nextline_cr=true;
						nextline_fit=false;
						break;

					case 'n':
						segmentTo = p-1;
						skipChar=true;
						nextline_cr=true;
						nextline_fit=true;
						break;

					case 'p':
						segmentTo = p-1;
						skipChar=true;
						nextline_cr=true;
						nextline_fit=true;
						nextYPos=maxHeight;
						segmentStart=segmentStart+2;
						break;
					}
				}
				else{
					if (ch == ' '){
						segmentTo = p;
					}
					// A line breaks once the text since segmentStart is wider than maxWidth - 10,
					// and is cut at the last space seen (segmentTo).
					if (textFont.substringWidth(msg, segmentStart, p-segmentStart) > maxWidth-10){
						nextline_fit=false;
						nextline_cr=true;
					}else if (p == message_length-1 && nextYPos+lineHeight-5 >= maxHeight){
						nextline_fit=false;
						nextline_cr=true;
						segmentTo--;
					}
				}
				if(nextline_cr){
					lastYPos=nextYPos;
					if (nextline_fit){
						nextYPos=nextYPos+lineHeight;
					}else {
						nextYPos=nextYPos+lineHeight-4;
					}
					// A line that would pass maxHeight starts the next page: its start goes to
					// lineStarts[page + 1], negated when grey, and page + 1 is returned.
					if (lastYPos+lineHeight-5 >= maxHeight) {
						if (textColor==0xAAAAAA){
							segmentStart=-segmentStart;
						}
						lineStarts[page+1]=segmentStart;
						return page+1;
					}
					drawOutlinedTextInColor(g,textFont,msg.substring(segmentStart, segmentTo),textColor,x, yPos+lastYPos, position);
					// The next line starts after the break character; markup breaks skip one more.
					segmentStart = segmentTo + 1;
					if (skipChar){
						segmentStart++;
					}
					segmentTo = p + 1;
					skipChar=false;
					nextline_cr=false;
				}
			}
		}
		catch (Exception ex) {}
		// Text left after the loop is drawn as the last line, and 0 tells the caller no page
		// follows.
		if (segmentStart != msg.length()){
			drawOutlinedTextInColor(g, textFont,msg.substring(segmentStart , msg.length()), textColor,x, yPos+nextYPos, position);
		}
		return 0;
	}


	/**
	 * Sine in thousandths for angles 0..127, a full turn being 128. The table covers the first
	 * quarter and the other quarters mirror or negate it: sine(16) is 707 and sine(80) is -707.
	 */
	public static final int sine(int val) {
		if (val < 32) {
			return sineTable[val];
		} else if (val < 64) {
			return sineTable[63 - val];
		} else if (val < 96) {
			return -sineTable[val - 64];
		}

		return -sineTable[127 - val];
	}


	/**
	 * Cosine as sine a quarter turn (32 units) later; cos(0) is sine(32), which gives 999.
	 */
	public int cos(int angle) {
		return sine((angle + 32) % 128);
	}


	/**
	 * Decodes one image and cuts it into cellWidth by cellHeight images row by row, so cell index
	 * is row * columns + column; a 160x32 strip of 16 px cells gives 20. Returns null when the
	 * data does not decode, and sets tileCount and midFrame.
	 */
	public Image[] splitImages(byte[] data, int offset, int len, byte cellWidth, byte cellHeight) {
		Image stripImage = null;

		try {
			stripImage = Image.createImage(data, offset, len);
		} catch (Exception ex) {
			return null;
		}

		int columns = stripImage.getWidth() / cellWidth;
		int rows = stripImage.getHeight() / cellHeight;

		int cellCount = 0;

		Image[] cells = new Image[columns * rows];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				cells[cellCount] = Image.createImage(cellWidth, cellHeight);
				cells[cellCount].getGraphics().drawImage(stripImage, -1 * (j * cellWidth), -1 * (i * cellHeight), Graphics.TOP | Graphics.LEFT);
				cellCount ++;
			}
		}

		stripImage = null;
		System.gc();
		tileCount =cellCount;
		midFrame=tileCount /2;
		return cells;
	}


	/**
	 * Opens the store and, when empty, fills it with defaults: record 1 the reached level as 99
	 * (none, which hides continue), records 2 and 3 the music and sound flags, then further
	 * default records.
	 */
	public void openStore() {
		try {
			recordStore = RecordStore.openRecordStore("Magic", true );
			if(recordStore.getNumRecords()==0) {
				appendRecord("99");
				appendRecord("1");
				appendRecord("1");
				appendRecord("2000");
				appendRecord("Alex");
				appendRecord("1800");
				appendRecord("Robin");
				appendRecord("1600");
				appendRecord("Sam");
				appendRecord("1400");
				appendRecord("Toni");
				appendRecord("1200");
				appendRecord("Kim");
				appendRecord("100");
				appendRecord("Jo");
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}


	/**
	 * Adds a record; RecordStore gives each new one the next id, so the order of calls sets the
	 * ids.
	 */
	private void appendRecord(String rec) {
		byte[] bytes = rec.getBytes();
		try {
			recordStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception ex) {
			System.err.println( ex.toString() );
		}
		bytes=null;
		System.gc();
	}


	/**
	 * Overwrites record rec with the text; errors are printed and ignored.
	 */
	public void updateRecord(int rec, String newRec) {
		byte[] bytes = newRec.getBytes();
		try {
			recordStore.setRecord(rec,bytes ,0 ,bytes.length);
		} catch (Exception ex) {
			System.err.println( ex.toString() );
		}

		bytes = null;
		System.gc();
	}

	/**
	 * Reads up to 30 bytes of record rec into a String; on an error realSize stays 0 and the
	 * result is empty.
	 */
	public String readRecord(int rec) {
		String resultString="";
		byte[] bytes = new byte[30];
		int realSize=0;
		try {
			realSize=recordStore.getRecord(rec,bytes ,0);
		} catch (Exception ex) {
			System.err.println( "read record " + rec + " " + ex.toString() );
		}
		resultString=new String(bytes,0,realSize);
		return resultString;
	}

	/**
	 * Pairs with openStore; recordStore is cleared so each access opens the store again.
	 */
	public void closeStore(){
		try {
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			System.err.println( ex.toString() );
		}
		recordStore=null;
		System.gc();
	}

	/**
	 * The record's text parsed as an int and narrowed to a byte.
	 */
	public byte readValue(byte record){
		return (Integer.valueOf(readRecord(record))).byteValue();
	}

	public void writeValue(byte record, byte value){
		updateRecord(record,String.valueOf(value));
	}

	/**
	 * "1" gives true, any other number false.
	 */
	public boolean readFlag(byte record){
		if ((Integer.valueOf(readRecord(record))).intValue()==1){
			return true;
		}else {
			return false;
		}
	}

	public void writeFlag(byte record, boolean flag){
		if (flag==true){
			updateRecord(record,"1");
		}else {
			updateRecord(record,"0");
		}

	}

	/**
	 * Starts an action at the first frame of row anim, and shows that frame at once.
	 */
	private void setPlayerAction(byte action, byte anim, byte idle) {
		this.animSet = anim;
		this.idleAnim = idle;
		this.animStep = 0;
		this.animFrame = animSequences[anim][0];
		playerSprite.setFrame(animFrame);
		this.playerAction = action;
	}

    /**
     * Arrows and fire arrive as their game actions; the number keys and the soft keys (-1 left,
     * -4 right) keep their raw codes. A press sets actionPending and the release of that key clears
     * it, so walking and climbing go on while a key is held.
     */
    protected void keyPressed(int key) {
        keyFrame = frameNumber;
        releaseDue = false;
        prevKey = key;
        keyCode = key;
        if (key != -1 && key != -4 && (key < KEY_NUM0 || key > KEY_NUM9)) {
            keyCode = getGameAction(key);
        }
        // A key that opens or closes a screen here is not handed on to the next one.
        actionPending = false;
        switch (gameState) {
            case 1:
                // The right soft key opens the pause menu, as leaving the screen does.
                if (keyCode == -4) {
                    hideNotify();
                    return;
                }
                break;
            case 11:
                // Game over returns to the title menu.
                inGame = false;
                setState((byte) 105);
                return;
            case 28:
                // UP and DOWN turn the message box pages; on the last page a key closes it.
                dirty = true;
                if (keyCode == UP) {
                    if (counter > 0) {
                        counter--;
                    }
                } else if (keyCode == DOWN && counter < menuCount) {
                    counter++;
                } else if (counter >= menuCount) {
                    counter = 0;
                    gameState = nextScreenState;
                    nextScreenState = followingState;
                }
                return;
        }
        // In other states the press reaches play or the menus through actionPending.
        actionPending = true;
    }

    /** Only the release of the key last pressed ends the action; one still held goes on acting. */
    protected void keyReleased(int key) {
        if (key == prevKey) {
            releaseDue = true;
            releaseKey();
        }
    }

    /**
     * A key let go of before a whole frame has run since its press is released after that frame
     * (run() calls this after each one), so a quick tap still acts once. In the menus processKey
     * takes each press when it paints, so there the press is left to it.
     */
    private void releaseKey() {
        if (releaseDue && gameState < 101 && frameNumber - keyFrame > 1) {
            releaseDue = false;
            actionPending = false;
            // Letting go of DOWN ends a crouch.
            if (gameState == 1 && playerAction == 3) {
                setPlayerAction((byte) 0, (byte) 0, (byte) 0);
            }
        }
    }

    /**
     * The type of a map cell: the low 7 bits of its flag byte (bit 7 mirrors the tile image).
     */
    private byte getTileType(int cell) {
        return (byte) (tileFlags[cell] & 127);
    }

    /**
     * The number of the door or sign at cell, read from the digit cell to its left.
     */
    private int getPortalIndex(int cell) {
        return getTileType(cell - 1) - 30;
    }

    /**
     * The position of enemyType in the stage's group, which is its slot in actorSprites.
     */
    private byte indexInRow(int enemyType, byte stage) {
        for (byte n = 0; n < stageEnemyTypes[stage].length; n++) {
            if (stageEnemyTypes[stage][n] == enemyType) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Appends an effect with the current time; the arrays were sized at load with 15 slots beyond
     * the counted effects.
     */
    private void addEffect(byte type, byte kind, int x, int y, int value) {
        effectTypes[effectCount] = type;
        effectKinds[effectCount] = kind;
        effectX[effectCount] = x;
        effectY[effectCount] = y;
        effectValues[effectCount] = value;
        effectStartTimes[effectCount] = System.currentTimeMillis();
        effectCount++;
    }

    /**
     * Closes the gap left by entry n, so the entries after it move down one slot and those
     * before it, the reserved type-15 slots among them, stay where they are.
     */
    private void removeEffect(int n) {
        int count = effectCount - n - 1;
        System.arraycopy(effectTypes, n + 1, effectTypes, n, count);
        System.arraycopy(effectKinds, n + 1, effectKinds, n, count);
        System.arraycopy(effectX, n + 1, effectX, n, count);
        System.arraycopy(effectY, n + 1, effectY, n, count);
        System.arraycopy(effectValues, n + 1, effectValues, n, count);
        System.arraycopy(effectStartTimes, n + 1, effectStartTimes, n, count);
        effectCount--;
    }

    /**
     * Hurts the player unless it flickers or is dying. push is the knockback direction and
     * strength; knockback holds it in thousandths of a pixel, a multiple of the 720 it decays by.
     */
    private void takeDamage(int amount, int push) {
        if (!playerVisible || playerAction >= 10) {
            return;
        }
        // Damage is capped at the health left, so health ends at exactly 0 and healthLoss shows
        // what was lost.
        if (amount > health) {
            amount = health;
        }
        health -= amount;
        healthLoss = (byte) amount;
        healthLossTime = System.currentTimeMillis();
        needsRedraw = true;
        knockback = push * 3600;
        // A survivor gets 2 s of flicker during which takeDamage ignores hits; at 0 health a life
        // is taken and the hit animation starts.
        if (health > 0) {
            playerVisible = false;
            flickering = true;
            flickerTime = System.currentTimeMillis();
        } else {
            livesLeft--;
            setPlayerAction((byte) 10, (byte) 11, idleAnim);
        }
    }

    /**
     * actorHitPoints holds each enemy's hit points. A killed enemy drops away, adds its score and
     * lets its pickup fall; a hit that leaves points makes it blink and pause for a moment.
     */
    private void damageEnemy(int i, int type, int amount) {
        if (actorHitPoints[i] <= 0) {
            return;
        }
        actorHitPoints[i] -= amount;
        if (actorHitPoints[i] <= 0) {
            actorFrames[i] = deathFrames[type];
            actorTimes[i] = System.currentTimeMillis();
            score += killScores[type];
            if (dropItems[i] != -1) {
                // The item is centred on the enemy and hops with -7000 before it falls.
                addEffect(dropItems[i], (byte) 0, actorWorldX[i] + spriteWidths[type] / 2 - effectWidths[dropItems[i]] / 2,
                        actorWorldY[i], -7000);
            }
        } else {
            if (type >= 10) {
                actorStates[i] = 10;
            }
            // The negative hit time freezes the enemy for 400 ms in updateFrame.
            actorTimes[i] = -System.currentTimeMillis();
        }
        needsRedraw = true;
    }

    /**
     * One step of an enemy that walks by actorDirections and turns at walls and edges; type 1
     * instead hangs on a thread below the y kept in actorStates, actorDistance deep. When hurts
     * is true, touching the enemy hurts the player.
     */
    public void moveEnemy(int i, int type, boolean hurts) {
        int w = spriteWidths[type];
        int h = spriteHeights[type];
        if (type == 1) {
            actorDistance[i] += actorDirections[i];
            if (actorDistance[i] <= 0 || actorDistance[i] >= 48) {
                actorDirections[i] = -actorDirections[i];
            }
            actorWorldY[i] = actorStates[i] + actorDistance[i];
        } else if (actorDirections[i] != 0) {
            int x = actorWorldX[i] + actorDirections[i];
            // front is the pixel just beyond the leading edge. The enemy turns at the map edge, at
            // walls (types 1..3) or where the cell under the front is not ground (1..6).
            int front = actorDirections[i] > 0 ? x + w : x - 1;
            int row = (actorWorldY[i] + h - 1) / 16;
            byte wall = getTileType(row * mapWidth + front / 16);
            byte floor = getTileType((row + 1) * mapWidth + front / 16);
            if (front < 0 || front >= mapPixelWidth || (wall > 0 && wall < 4) || floor <= 0 || floor >= 7) {
                actorDirections[i] = -actorDirections[i];
            } else {
                actorWorldX[i] = x;
            }
        }
        int py = playerY / 1000;
        if (hurts && actorWorldX[i] <= playerX + 20 && playerX + 5 <= actorWorldX[i] + w
                && actorWorldY[i] <= py + 25 && py <= actorWorldY[i] + h) {
            // The push is away from the enemy's centre.
            if (actorWorldX[i] + w / 2 > playerX + 12) {
                takeDamage(10, -2);
            } else {
                takeDamage(10, 2);
            }
        }
    }

    /**
     * The UP action away from a ladder: at a door the door opens, elsewhere the player jumps
     * from the ground.
     */
    public void jumpOrOpenDoor() {
        if (playerAction == 1) {
            return;
        }
        int cell = (playerY / 1000 + 25 - 3) / 16 * mapWidth + (playerX + 12) / 16;
        // Door cells are checked at foot level, from two cells to the left for variant 2's
        // three-wide doors, or one otherwise, up to the centre cell.
        for (int k = mapVariant == 2 ? 2 : 1; k >= 0; k--) {
            if (getTileType(cell - k) == 13) {
                doorTile = cell - k;
                targetDoorTile = -1;
                for (int n = 0; n < doorPositions.length; n++) {
                    // The other end of the pair is slot n ^ 1; a pair whose two slots hold the
                    // same cell gives no target, and the door state treats -1 as the level exit.
                    if (doorPositions[n] == doorTile && doorPositions[n ^ 1] != doorTile) {
                        targetDoorTile = doorPositions[n ^ 1];
                    }
                }
                actionPending = false;
                counter = 0;
                gameState = 13;
                return;
            }
        }
        setPlayerAction((byte) 1, (byte) 3, idleAnim);
        // Jump speed 9000 against 720 of gravity per frame gives about 12 frames of rise.
        playerVelY = -9000;
        ridingPlatform = -1;
        grabbedRope = -1;
    }

    /**
     * Queues a track for run(), when music is on: 0 title, 2 level end, 4 + mapVariant stage
     * music; loops -1 plays it forever.
     */
    private void setMusic(byte id, byte loops) {
        if (midiEnabled) {
            musicId = id;
            musicLoops = loops;
        }
    }

    /**
     * true stops and closes the old track, false starts the queued one.
     */
    private void playMusic(boolean stop) {
        if (stop) {
            stopMusic();
            return;
        }
        try {
            // Tracks are resources named /id.mid, looped musicLoops times.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + musicId + ".mid"), "audio/midi");
            player.setLoopCount(musicLoops);
            player.start();
        } catch (Exception ex) {
            player = null;
        }
    }

    private void stopMusic() {
        try {
            player.stop();
            player.close();
        } catch (Exception ex) {
        }
        player = null;
    }

    /**
     * Frees the level before the next one loads, and the music before exit.
     */
    private void releaseAssets() {
        tileMap = null;
        tileFlags = null;
        stopMusic();
        System.gc();
    }

    /**
     * Reads the texts, one line each of /text.txt, and the height of the font they are drawn in.
     */
    private void loadTextResources() {
        fontHeight = (byte) Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
        try {
            InputStream in = getClass().getResourceAsStream("/text.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            byte[] data = out.toByteArray();
            int count = 0;
            // Lines are counted first to size labels; text after the last newline is not stored,
            // and a line's index in labels is its number from 0.
            for (int n = 0; n < data.length; n++) {
                if (data[n] == '\n') {
                    count++;
                }
            }
            labels = new String[count];
            int start = 0;
            count = 0;
            for (int n = 0; n < data.length; n++) {
                if (data[n] == '\n') {
                    byte[] line = new byte[n - start];
                    System.arraycopy(data, start, line, 0, line.length);
                    labels[count++] = decodeUtf(line);
                    start = n + 1;
                }
            }
        } catch (Exception ex) {
        }
    }

    private void drawOutlinedText(Graphics g, Font font, String text, int x, int y, int anchor) {
        drawOutlinedTextInColor(g, font, text, 16777215, x, y, anchor);
    }

    /**
     * Draws the text four times in black, 1 px off on each side, then in color on top, giving a 1
     * px outline.
     */
    private void drawOutlinedTextInColor(Graphics g, Font font, String text, int color, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The HUD number in the 5×5 digit frames, 6 px apart; anchor RIGHT ends it at x.
     */
    private void drawNumber(Graphics g, int x, int y, int value, int anchor) {
        String digits = String.valueOf(value);
        if ((anchor & Graphics.RIGHT) != 0) {
            // With RIGHT the number ends at x: 12 drawn at x 38 starts at 26.
            x -= digits.length() * 6;
        }
        for (int n = 0; n < digits.length(); n++) {
            digitSprite.setFrame(digits.charAt(n) - '0');
            digitSprite.setPosition(x + n * 6, y);
            digitSprite.paint(g);
        }
    }
}
