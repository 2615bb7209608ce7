/*
 * Runs a whole 176 by 208 MIDP game from one full-screen canvas whose state is almost all static.
 * loadGame reads one packed resource stream in a fixed order: palettes, fonts, sprite commands,
 * animations, sounds, bullets, effects, missions, enemies, object types, emitters, spawn waves and
 * dialog triggers. loadStage later adds each stage's cell and object layers. The run loop paces
 * frames, applies any pending screen change through setScreen, updates the current screen
 * (updateGame during stage and survival play), replays queued key actions into handleScreenKey and
 * repaints synchronously, while paint draws whatever screenState names. Stage behaviour comes from
 * three dispatch tables: resetStage at load, enterRegion when the player reaches a new map value,
 * and runScriptStep driven by timed script threads. The constructor must run before loadGame,
 * because every static helper reaches resources and repaints through instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    // Fixed-point constants (Q16); a full turn is FX_TWO_PI
    private static final int FX_HALF    = 32768;   
    /**
     * A quarter turn, 102944, is about 1.5708 × 65536. The sine table covers angles from 0 up to
     * this value, and half a turn, 205888, appears as a literal heading throughout the stage
     * scripts.
     */
    private static final int FX_PI_HALF   = 102944; 
    /**
     * Four quarter turns. sinFixed, wrapAngle and angleDifference reduce every angle modulo this
     * value, so headings may be stored unwrapped.
     */
    private static final int FX_TWO_PI   = 411776;          

	/**
	 * Set when a language is confirmed: it is false only when the descriptor check there matched
	 * and made exitCode 1. In trial mode the menus can add the demo item set and records are not
	 * written in full. updateGame also ends play once 90000 ms of unblocked time have accumulated.
	 */
	private static boolean trialMode = false;
	/**
	 * Time in ms after which paint shuts the application down while a confirmation page with the
	 * menu background is shown. handleAction sets it to currentTime + 5000 for the purchase
	 * prompts, and 0 means no limit.
	 */
	private static long deadline      = 0;

	/**
	 * Counts repaints while busy is set, from 1 to 3, to choose one, two or three dots of loading
	 * text; the third frame resets it to 0.
	 */
	private int frameCounter = 0;

	// Localization
	private static String  moreGamesLabel = "MORE GAMES";
	/**
	 * Locale order is shared with languageNames, buttonLabels, the loading and press-key texts in
	 * paint and the widening table in drawHorizontalBar, so the entries must stay aligned. The
	 * codes also form the names of the label and URL properties read for the chosen language.
	 */
	private static String[] localeCodes = {"en-GB","fr-FR","it-IT","de-DE","es-ES"};
	/**
	 * The language screen assigns -1 here on every key that does not confirm a choice, and the
	 * cursor position once a choice is confirmed; the rest of the code then indexes the locale
	 * arrays with it.
	 */
	private static int localeIndex = 0;

	/**
	 * The constructor sets both. Every static helper opens resources and repaints through
	 * instance, so nothing here may run before a GameCanvas exists.
	 */
	private static MIDlet midlet;
	private static GameCanvas instance;
	/**
	 * Used by loadGame to switch between the loading form and this canvas.
	 */
	private static Display display;

	/**
	 * Timestamp of the current frame in ms. The run loop moves it forward every frame and while
	 * paused, and setScreen resets it after setup so time spent loading is not handed to the next
	 * frame. Sprite blinking, the name-entry cursor and the prompt deadlines read it.
	 */
	private static long currentTime;
	/**
	 * Incremented once per unpaused frame by the run loop and reset by loadGame.
	 */
	private static long elapsedFrames;

	/**
	 * Shown on the form that loadGame displays while the palettes and fonts are read.
	 */
	static Gauge progressGauge;

	/**
	 * True while the language strings are read in handleScreenKey; paint then draws only the
	 * animated loading text.
	 */
	private static boolean busy = false;
	/**
	 * The run loop compares pauseRequested with pauseApplied, so it stops sound or resets the
	 * clock only once per change. quitting turns setPause into a no-op and ends the loop.
	 */
	private static boolean pauseRequested;
	private static boolean pauseApplied;
	private static boolean quitting;

	/**
	 * Held state per action code from keyToAction, 0 to 20. The aiming and ledge code in
	 * updateGame reads actions 0 to 3 from it, while menus work from the queued presses instead.
	 */
	static boolean[] keyStates = new boolean[21];

	/**
	 * Actions pressed since the last frame, in order. At most eight are kept; further presses in
	 * the same frame still set keyStates but are not replayed to handleScreenKey.
	 */
	private static int[] keyQueue     = new int[8];
	private static int   keyQueueSize = 0;

	/**
	 * While true, keys 2, 4, 5, 6 and 8 map to directions and fire before the digit mapping is
	 * tried. Name entry turns it off so those keys type letters.
	 */
	private static boolean numpadDirections = true;

	/**
	 * Minimum ms per frame. The run loop yields until at least this much time has passed, so
	 * frames come at most 20 times a second.
	 */
	private static int     frameDelay        = 50;
	private static boolean animationsOn = true;

	/**
	 * Scratch rectangles stored as left, top, right, bottom. drawSprite uses them for the sprite
	 * and clip bounds and isAreaBlocked for the area and the tile; each fills and reads them
	 * before calling anything that could overwrite them.
	 */
	private static int[] boxA = new int[5];
	private static int[] boxB = new int[5];

	/**
	 * Overlap of the tested area and tile in the last isAreaBlocked test; the diagonal-tile rules
	 * read it.
	 */
	private static int[] intersectionBox = new int[5];
	/**
	 * Sample point for moveWithCollision, with three components like the first three of a bullet
	 * slot.
	 */
	private static int[] tempVecA = new int[3];
	/**
	 * Next position of the bullet being moved in updateGame; after a hit it is reused to hold the
	 * knockback vector.
	 */
	private static int[] shotVec  = new int[3];
	/**
	 * Direction of the route segment in getRouteAngle.
	 */
	private static int[] routeDirVec  = new int[3];
	/**
	 * Segment vector while computeRouteDistances sums the path length.
	 */
	private static int[] segmentVec  = new int[3];

	private static Random random = new Random();

	// Sine samples for a quarter turn, Q16
	private static int[] angleTable = {
		0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079,
		28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340,
		48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547,
		61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536
	};

	/**
	 * 32 intervals lie between the 33 table samples, so each covers FX_PI_HALF / 32, about 3217
	 * units or 2.8 degrees.
	 */
	private static int angleTableSize = angleTable.length - 1;

	/**
	 * Outputs of setPolar: polarX is magnitude times cosine and polarY magnitude times sine.
	 * spawnBullet reads them right after the call, so nothing may call setPolar in between.
	 */
	static int polarX;
	private static int polarY;

	// Resources
	private static String[]         resourceNames;
	/**
	 * Each palette is a list of 0xRRGGBB colours built from byte triples; a palette index selects
	 * a row of paletteImages.
	 */
	private static int[][] palettes;
	/**
	 * Recoloured image cache indexed by palette, then image slot. Row 0 points at the base images
	 * after restoreDefaultImages. The other rows are filled on demand by cachePaletteImage and
	 * emptied by clearImageCache.
	 */
	private static Image[][]        paletteImages;
	private static String[]    imageNames;
	/**
	 * Reference counts per image slot, 22 slots. retainImage and releaseImage change them,
	 * loadRetainedImages loads every slot with a positive count, and a slot whose count falls back
	 * to zero is unloaded.
	 */
	private static byte[] imageUseCounts;
	private static Image[]          images;
	/**
	 * Frame n's draw commands run from drawCommands[frameOffsets[n]] up to frameOffsets[n + 1];
	 * entry 0 stays 0.
	 */
	private static short[]    frameOffsets;
	/**
	 * Packed sprite commands. The low byte of each word is the opcode and the high byte an operand
	 * such as the image slot; the opcode's argument words follow it.
	 */
	private static short[]           drawCommands;
	/**
	 * Four shorts per frame: x offset, y offset, width and height of the frame's box relative to
	 * its anchor point.
	 */
	private static short[]       partData;
	/**
	 * False whenever a retain may have left a slot unloaded; loadRetainedImages returns at once
	 * while it is true.
	 */
	private static boolean          imagesLoaded;
	/**
	 * Total pixel area of the loaded images, kept in step by loads and releases and recounted in
	 * loadStage.
	 */
	private static int          imagePixels;

	/**
	 * Localized strings indexed by the fixed ids used throughout this class; replaced as a whole
	 * when a language is confirmed.
	 */
	private static String[]           texts;
	/**
	 * One glyph sheet per font index, either the plain sheet or a palette-recoloured copy.
	 */
	private static Image[] glyphImages;
	/**
	 * Height of each font's sheet, used as its line height by layout and drawing.
	 */
	private static int[]       lineHeights;
	/**
	 * For each font and glyph set, the advance width of each of the 256 character codes, already
	 * reduced by the font margin.
	 */
	private static short[][][] glyphWidths;
	/**
	 * For each font and glyph set, the x position of each character in the sheet.
	 */
	private static short[][][] glyphOffsets;

	/**
	 * Spacing added once to each measured string and to every glyph's clip width when drawing.
	 */
	private static int glyphMargins[];

	/**
	 * Which glyph set of a sheet the text helpers use; it is reset to 0 when fonts or strings
	 * load.
	 */
	private static int glyphSetIndex;

	/**
	 * Argument slots for the placeholder substitution done on the about text; slot 0 receives the
	 * version string.
	 */
	private static Object[] formatArgs = new Object[4];

	/**
	 * Duration in ms of each animation, used to turn an age into a frame and to end effects.
	 */
	static short[] animDurations = null;
	/**
	 * For each animation, one array of sprite ids per direction. drawGame picks the direction from
	 * an angle and the frame from the age.
	 */
	static short[][][] spriteFrames;

	/**
	 * Master sound switch; playSound returns at once while it is false.
	 */
	private static boolean         soundOn = true;
	/**
	 * Resource path and content type for each sound; a '/' is prefixed when opening. An empty
	 * string in either field means the sound gets no player.
	 */
	private static String[] soundFiles;
	private static String[]    soundTypes;
	/**
	 * One player per sound id, null when not created or after release; soundLock guards the stop
	 * loops over it.
	 */
	private static Player[]   players;
	/**
	 * When false, the next playSound prepares and rewinds the player without starting it and then
	 * sets this back to true, so clearing it suppresses exactly one start.
	 */
	private static boolean startOnPlay = true;
	/**
	 * A sound starts only if its priority is above that of the highest-index player currently
	 * started.
	 */
	private static int[]      soundPriorities;
	/**
	 * Players for these sounds are created on demand, and playerUpdate releases them when they
	 * stop or reach the end.
	 */
	private static boolean[]  temporarySounds = null;

	static Thread soundThread;
	/**
	 * Guards pendingSound and the loops that stop players.
	 */
	static Object soundLock = new Object();
	/**
	 * Single pending request, handed over under soundLock with a notify; -1 when empty.
	 * requestSound drops any request made while it is full.
	 */
	static int   pendingSound = -1;

	static {
		// Factorials 0!..8! in Q16; the last one overflows
		int[] factorials = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
	}

	/**
	 * Written to and read from the saved record as a boolean.
	 */
	private static boolean bonusUnlocked = true;

	/**
	 * Five entries, kept in descending order of value by insertRecord; lowestRecord reads the last
	 * one.
	 */
	private static String[] scoreRecordNames;

	private static int[]    scoreRecordValues;

	/**
	 * Same layout as the score table, holding survival times in ms.
	 */
	private static String[] survivalRecordNames;

	private static int[] survivalRecordTimes;

	/**
	 * Score per stage, 16 entries; their sum is the total shown on the results page and compared
	 * with the record table.
	 */
	private static int[] bestScores;

	static int[] levelStats;

	private static int stage;

	private static int[] cooldowns = new int[16];

	private static int[] scriptThreads = new int[32];

	static int screenState = -1;

	private static int nextScreen = -1;
	private static boolean forceRefresh;

	private static int[] frameSequence = {-1, -1, -1, -1, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, -1, -1, -1, -1};
	private static int animTime;

	private static int[] normalItems = {42, 45, 27, 38, 39, 29};
	private static int[] altItems = {42, 45, 27, 38, 39, 30, 29};
	private static int[] demoItems = {42, 45, 27, 38, 39, 24, 29};

	private static int[] activeItems;
	private static int navIndex;
	private static int firstVisible;
	private static int lastVisible;
	private static String titleText;
	private static int demoBlinkTick = 0;
	private static int statusLevel = 0;
	private static boolean keepBarWidth = false;

	private static String  messageText   = null;
	private static Vector    textLines = null;
	private static int lineFont     = 0;
	private static int   lineCount = 0;
	private static int   scrollCursor = 0;
	private static int   firstLine  = 0;
	private static int   endLine   = 0;

	private static int[] optionsItems = {34};

	private static int[] itemListNormal = {25, 31};
	private static int[] itemListAlt = {25, 31, 30};

	private static int[] itemListDemo = {25, 31, 32};
	private static boolean returnToHelp = false;

	private static StringBuffer inputBuffer;
	private static int               lastInputKey;
	private static long lastInputTime;
	private static int maxInputLength;
	private static char   lastChar;
	private static int        messageTextId = 0;

	private static int actionCode;
	private static int cancelCode;
	private static int currentRegion;

	private static boolean[] regionPending = new boolean[127];

	private static int[][] bulletTable;
	private static int[][] activeBullets;
	private static int[] effectAnims;
	private static int[] effectLayers;
	private static int[][] activeEffects;

	private static short   mapWidth;
	private static short   mapHeight;
	static int tileWidth;
	static int tileHeight;
	private static byte[]    mapData;
	static int        tileWidthShift;
	static int        tileHeightShift;

	private static byte collisionResult;

	private static short  cellOriginX;
	private static short cellOriginY;

	private static short  cellWidth;
	private static short cellHeight;
	private static short  cellCols;
	private static short  cellRows;

	private static byte[]  cellImageIds;
	private static short[] cellImageSlots;
	private static Image[]       cellImages;
	static int[][] objectTypes;

	static Actor[]   actors;
	static int[][][] routes;

	static Actor player;

	private static Actor bossActor = null;

	static int[][]   actorStats;
	static int[][]         emitters;

	static int gameMode;

	private static int modeStep;
	private static int actorIndex;
	private static int modeTime;
	private static int        spawnTimer;

	private static Actor[] spawnTemplates = new Actor[3];

	static int[] buffer = new int[2];

	private static int spawnedCount = 0;

	static boolean spawnAlive = false;

	private static int[] inGameMenuItems = {26, 44, 27, 38, 28};

	private static  boolean inGameMenuOpen;
	private static  int           activeMenuItem;
	private static  boolean         hpBarFlashing;
	private static  boolean        energyBarFlashing;
	private static  boolean letterboxClosing;
	static  boolean         letterboxActive;

	private static  int     letterboxHeight;
	private static  int   letterboxSpeed;
	private static  int     letterboxTarget;

	static  int ammo2;

	static  int cameraScreenY;
	private static  int    cameraFixedX;
	private static  int    cameraFixedY;
	private static  int    cameraSpeed;

	static int cameraMinX;

	private static  int   comboCount;
	static int cameraMaxX;

	private static  int cameraMaxY;
	private static  Actor   focusActor;
	private static  int         cameraTargetX;
	private static  int    cameraTargetY;
	private static  int         shakeOffsetX;
	private static  int           runSpeed;
	private static  int       shakeTimer;
	private static  int    shakeAmount;

	private static  int[] missionLevels;
	private static  int[] missionNameTexts;
	private static  int[] missionMessageTexts;
	private static  int[][] missionTilesets;
	private static  int[][] missionImages;
	private static  int[][] missionPalettes;

	private static  int loadProgress;

	private static  boolean loadDismissed = true;

	private static Vector      messageQueue = new Vector();

	private static Object[]  currentMessage;
	private static Vector    currentLines;

	private static int messageTimer;
	private static int       messageScroll;
	private static int     messageVisibleLines;
	private static boolean dialogRepeatable[];
	private static int dialogLines[][][];

	private static boolean dialogDisabled[];
	private static boolean dialogShown[];
	private static  boolean updatesBlocked;
	private static  int     blinkTimer;
	static boolean hideHudCounter;
	private static  int       idleTime;

	private static  boolean checkpointSaved;
	private static  int      checkpointRegion;
	private static  int      checkpointX;
	private static  int      checkpointY;
	private static  int      checkpointShots;
	private static  int   checkpointStats[] = new int[5];

	private static  int   resultLines[] = {80, 81, 82, 83, 84};

	private static  boolean       stageWon;
	private static  boolean         survivalResult;
	private static boolean newRecord;
	private static int countdown;
	private static  short spawnWaves[][];
	private static  byte waveEntries[][][];
	private static  int       survivalTime;

	private static  int waveIndex;
	private static  int      spawnCountdown;
	private static  Actor    spawnPoints[];
	private static  int playMenuItems[] = {40, 41, 43, 46};

	private static boolean     showSurvivalRecords;

	private static String[] menuLabels;
	private static String[] menuValues;

	private static int     headerHeight;
	private static Vector       levelNames;
	private static int       savedStage;
	private static boolean          replaying;
	private static int   previousBest;

	private static int  cursor;
	private static int          listTop;
	private static int         listBottom;

	private static String[] languageNames = {
		"ENGLISH",
		"FRAN\u00c7AIS",
		"ITALIANO",
		"DEUTSCH",
		"ESPA\u00d1OL"
	};
	// Button label for each locale. Index must match localeCodes.
	private static String[] buttonLabels = {
		"SELECT",       // en-GB
		"CHOISIR",      // fr-FR
		"SELEZ.",       // it-IT
		"AUSWAHL",      // de-DE
		"SELECCIONAR"   // es-ES
	};

	private static int  languageCursor;
	private static  boolean interrupted = false;
	private static  String          buySetup = null;
	private static  int               exitCode = -1;
	static final int randomBelow(int limit) {
		int bits, value = 0;
		if (limit > 0) {
			do {
				bits  = random.nextInt() & 0x7fffffff;
				value = bits % limit;
			} while (bits - value + (limit - 1) < 0);
		}
		return value;
	}

	static final int sign(int value) {
		if (value > 0) return  1;
		if (value < 0) return -1;
		return 0;
	}

	private static int floorDiv(int a, int b) {
		int m = a % b;
		if (m < 0) m += b;
		return (a - m) / b;
	}
	private static int floorMod(int a, int b)  {
		int m = a % b;
		if (m < 0) m += b;
		return m;
		}

	private static int lerp(int a, int b, int x0, int x1, int x) {
		int result = a;
		int yRange = b - a;
		int xRange = x1 - x0;
		if (yRange != 0 && xRange != 0)
			result += (int)((long)yRange * (x - x0) / xRange);
		return result;
	}

	private static int ceilLog2(int n) {
		int bits = 0;
		for (int p = 1; p < n; p <<= 1) bits++;
		return bits;
	}

	private static int toIntSafe(long value) {
		if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) return 0;
		return (int) value;
	}

	// Multiply two Q16 fixed-point values (rounds; 0 on overflow).
	static final int fixedMul(int a, int b) {
		return toIntSafe(((long) a * b + FX_HALF) >> 16);
	}

	// Divide two Q16 fixed-point values (0 on overflow).
	static final int  fixedDiv(int a, int b) {                                         
		return toIntSafe(((long)a << 16) / b);
	}

	// Rough 2D distance estimator.
	static final int  approxHypot(int ax, int ay) {
		if (ax < 0) ax = -ax;
		if (ay < 0) ay = -ay;
		int m = (ax < ay) ? ax : ay;
		return ax + ay - (m >> 1) - (m >> 2) + (m >> 4);
	}

	// Component-wise vector helpers.
	static final void copyVector(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
	}
	static final void addVectors(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
	} 
	static final void subtractVectors(int[] dst, int[] a, int[] b) {                                         
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
	}
	static final void scaleVector(int[] dst, int[] v, int scalar) {
		dst[0] = fixedMul(v[0], scalar);
		dst[1] = fixedMul(v[1], scalar);
	}
	static final void divideVector(int[] dst, int[] v, int scalar) {        
		dst[0] = fixedDiv(v[0], scalar);
		dst[1] = fixedDiv(v[1], scalar);
	}
	static final int dotProduct(int[] a, int[] b) {                                        
		return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
	}
	static final int  vectorLength(int[] v) {                                              
		return approxHypot(v[0], v[1]);
	} 
	static final void lerpVector(int[] dst, int[] a, int[] b, int x0, int x1, int x) {        
		for (int i = 0; i < 2; i++) dst[i] = lerp(a[i], b[i], x0, x1, x);
	}

	// Sine in Q16 fixed point, interpolated from angleTable.
	static final int  sinFixed(int theta) {
		int t = floorMod(theta, FX_TWO_PI);
		int sgn = 1;
		if (t > FX_TWO_PI / 2) { t -= FX_TWO_PI / 2; sgn = -1; }
		if (t > FX_PI_HALF)           { t = (FX_TWO_PI / 2) - t; }
		int t0 = 0;
		for (int i = 0; i < angleTableSize; i++) {
			int t1 = FX_PI_HALF * (i + 1) / angleTableSize;
			if (t >= t0 && t <= t1)
				return lerp(angleTable[i], angleTable[i + 1], t0, t1, t) * sgn;
			t0 = t1;
		}
		return 0;
	}

	// Cosine in Q16 fixed point
	static final int  cosFixed(int theta) {
		return sinFixed(theta + FX_PI_HALF);
	}

	// Atan2 in Q16 fixed point; Integer.MIN_VALUE when both arguments are 0.
	static final int  atan2Fixed(int y, int x) {
		if (y == 0 && x == 0) return Integer.MIN_VALUE;
		int offset = FX_PI_HALF;
		int  mirror = -1;
		if (y < 0) { y = -y; mirror =  1; }
		if (x < 0) { x = -x; offset = -offset; mirror = -mirror; }
		int t0 = fixedMul(x, angleTable[0]) - fixedMul(y, angleTable[angleTableSize]);
		int t1 = 0;
		for (int i = 0; i < angleTableSize; i++) {
			t1 = fixedMul(x, angleTable[i + 1]) - fixedMul(y, angleTable[angleTableSize - 1 - i]);
			if (t0 <= 0 && t1 >= 0)
				return lerp(offset + mirror * FX_PI_HALF * i       / angleTableSize,
						offset + mirror * FX_PI_HALF * (i + 1) / angleTableSize, t0, t1, 0);
			t0 = t1;
		}
		return Integer.MIN_VALUE;
	}

	// Wrap any fixed-point angle into the range 0..FX_TWO_PI.
	static final int  wrapAngle(int theta) {
		return floorMod(theta, FX_TWO_PI);
	}

	// Shortest signed angular distance from a to b.
	static final int angleDifference(int a, int b) {
		int diff = floorMod(a - b, FX_TWO_PI);
		if (diff > FX_TWO_PI / 2) diff -= FX_TWO_PI;
		return diff;
	}

	// Convert a fixed-point angle to an array index in [0, size).
	static final int angleToIndex(int angle, int size, boolean direction) {
		int t = angle;
		while (t < 0) t += FX_TWO_PI;
		// Rounds to the nearest index; negative angles are lifted by whole turns first. Example:
		// size 8 and FX_PI_HALF give 1029440 / 411776 = 2.
		return ((t * size + FX_TWO_PI / 2) / FX_TWO_PI) % size;
	}

	// Scatter a Q16 angle and magnitude into polarX (cosine) and polarY (sine).
	static final void setPolar(int theta, int magnitude) {
		// polarX gets the cosine part and polarY the sine part.
		polarX = fixedMul(magnitude, sinFixed(theta + FX_PI_HALF));
		polarY   = fixedMul(magnitude, sinFixed(theta));
	}

	private static DataInputStream openResource(String name, int index) {
		DataInputStream in;
		if (null == resourceNames) {
			in = new DataInputStream(instance.getClass().getResourceAsStream(name));
			if (null == in) return null;
			try {
				resourceNames = readStringArray(in);
				in.close();
			} catch (Exception e) {
				return null;
			}
		}
		in = new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[index]));
		return in;
	}

	private static String[] readStringArray(DataInputStream in) throws IOException {
		String[] result = new String[in.readShort()];
		for (int i = 0; i < result.length; i++)
			result[i] = in.readUTF();
		return result;
	}

	private static short[] readShortArray(DataInputStream in) throws IOException {
		short[] result = new short[in.readShort()];
		for (int i = 0; i < result.length; i++)
			result[i] = in.readShort();
		return result;
	}

	private static int[] readIntArray(DataInputStream in)
	throws IOException {
		int[] result = new int[in.readShort()];
		for (int i = 0; i < result.length; i++) {
			result[i] = in.readInt();
		}
		return result;
	}

	private static void readPalettes(DataInputStream in) throws IOException {
		palettes = new int[in.readShort()][];
		for (int i = 0; i < palettes.length; i++) {
			int size = in.readInt();
			palettes[i] = new int[size / 3];
			for (int j = 0; j < size / 3; j++) {
				palettes[i][j] =
						  (in.readUnsignedByte() << 16)
						+ (in.readUnsignedByte() <<  8)
						+ (in.readUnsignedByte());
			}
		}
		new StringBuffer().append("Palettes loaded: ").append(palettes.length).toString();
	}

	private static void initImageCache() {
		paletteImages = new Image[palettes.length][];
		for (int i = 0; i < paletteImages.length; i++) {
			paletteImages[i] = new Image[images.length];
		}
	}

	private static void restoreDefaultImages() {
		clearImageCache();
		for (int i = 0; i < paletteImages[0].length; i++)
			paletteImages[0][i] = images[i];
	}

	private static void cachePaletteImage(int imageIndex, int paletteIndex) {
		if (null != paletteImages[paletteIndex][imageIndex])        return;
		if (paletteIndex == 0)                                         return;
		paletteImages[paletteIndex][imageIndex] =
				createPaletteImage(imageNames[imageIndex], paletteIndex);
	}

	private static void clearImageCache() {
		for (int i = 0; i < paletteImages.length; i++) {
			for (int j = 0; j < paletteImages[i].length; j++)
				paletteImages[i][j] = null;
		}
	}

	private static void  useLogoPalette(int slot, int paletteIndex) {
		int imageSlot = 17;
		if (null != paletteImages[paletteIndex][imageSlot]) {
			images[17] = paletteImages[paletteIndex][imageSlot];
			return;
		}
		images[17] = paletteImages[0][imageSlot];
	}

	private static Image createPaletteImage(String filename, int paletteIndex) {
		try {
			InputStream in = new PaletteInputStream(
					instance.getClass().getResourceAsStream(filename),
					palettes[paletteIndex]);
			Image result = Image.createImage(in);
			try { in.close(); } catch (IOException e) {}
			return result;
		} catch (IOException e) {
			return null;
		}
	}

	private static void readSpriteData(DataInputStream in)
	throws IOException {
		imagesLoaded = false;
		short frameCount = in.readShort();
		frameOffsets = new short[frameCount + 1];
		partData = new short[frameCount << 2];
		int j = 0;
		for (int i = 1; i <= frameCount; i++) {
			// Four shorts per frame; the last two are read by getSpriteWidth and getSpriteHeight.
			partData[j++] = in.readShort();
			partData[j++] = in.readShort();
			partData[j++] = in.readShort();
			partData[j++] = in.readShort();
			frameOffsets[i] = in.readShort();
		}
		short commandCount = frameOffsets[frameOffsets.length - 1];
		drawCommands   = new short[commandCount];
		for (int i = 0; i < commandCount; i++)
			drawCommands[i] = in.readShort();
		imageUseCounts = new byte[22];
		images      = new Image[22];
		imageNames     = readStringArray(in);
	}

	private static void retainImage(int index) {
		if (imageUseCounts[index]++ == 0) {
			imagesLoaded = false;
		}
	}

	private static boolean isBaseImageLoaded(int index) {
		if (imageUseCounts[0] > 0) return true;
		return false;
	}

	private static void loadRetainedImages() {
		if (imagesLoaded) return;
		try {
			for (int i = 0; i < imageUseCounts.length; i++) {
				if (imageUseCounts[i] > 0 && null == images[i]) {
					new StringBuffer().append("Loading image: ").append(imageNames[i]).toString();
					images[i]    = Image.createImage(imageNames[i]);
					// imagePixels counts pixels, not bytes.
					imagePixels  += images[i].getWidth() * images[i].getHeight();
					Thread.yield();
				}
			}
			imagesLoaded = true;
		} catch (Exception e) {
		}
	}

	private static void releaseImage(int index) {
		if (imageUseCounts[index] == 0) return;
		imageUseCounts[index]--;
		if (imageUseCounts[index] == 0) {
			new StringBuffer().append("Unloading image: ").append(imageNames[index]).toString();
			// The image is missing if it was never loaded or its load failed.
			if (null != images[index])
				imagePixels -= images[index].getWidth() * images[index].getHeight();
			images[index] = null;
		}
	}

	private static short getSpriteWidth(int spriteID) {
		return partData[(spriteID << 2) + 2];
	}

	private static short getSpriteHeight(int spriteID) {
		return partData[(spriteID << 2) + 3];
	}

	static final boolean drawAt(Graphics g, int spriteID, int x, int y) {
		// Draws unmirrored (flags 0).
		return drawSprite(g, spriteID, x, y, 0);
	}


   private static boolean drawSprite(Graphics g, int spriteID, int x, int y, int flags) {
      final int[] box = boxA;
      final int[] clip = boxB;
      int index = spriteID << 2;
      int spriteX = partData[index++];
      int spriteY = partData[index++];
      short spriteW = partData[index++];
      short spriteH = partData[index];

      if (0 != (flags & 1))
         spriteX = -(spriteX + spriteW - 1);
      if (0 != (flags & 2))
         spriteY = -(spriteY + spriteH - 1);
      spriteX = spriteX + x;
      spriteY = spriteY + y;

      box[0] = spriteX;
      box[1] = spriteY;
      box[2] = spriteX + spriteW;
      box[3] = spriteY + spriteH;

      clip[0] = g.getClipX();
      clip[1] = g.getClipY();
      clip[2] = clip[0] + g.getClipWidth();
      clip[3] = clip[1] + g.getClipHeight();

      if ((Math.max(box[0], clip[0]) < Math.min(box[2], clip[2]))
            && (Math.max(box[1], clip[1]) < Math.min(box[3], clip[3]))) {
         int offsetX = 0;
         int offsetY = 0;

         short pos = frameOffsets[spriteID];
         final short end = frameOffsets[spriteID + 1];
         while (pos != end) {
            final short cmd = drawCommands[pos++];
            switch (cmd & 0xFF) {
               case 0: { // draw image
                  final Image img = images[cmd >> 8];
                  if (null == img)
                     return false;
                  final short srcX = drawCommands[pos++];
                  final short srcY = drawCommands[pos++];
                  // mirror X gives TRANS_MIRROR (2), mirror Y gives TRANS_MIRROR_ROT180 (1)
                  int transform = (((0 != (flags & 1)) ? 2 : 0) ^ ((0 != (flags & 2)) ? 1 : 0));
                  g.drawRegion(img, srcX, srcY, spriteW,
                        spriteH, transform, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
                  break;
               }

               case 1: // toggle mirror X (left-right mirroring)
                  flags ^= 1;
                  break;

               case 2: // toggle mirror Y (up-down mirroring)
                  flags ^= 2;
                  break;

               case 3: // translate
                  offsetX = (0 != (flags & 1) ? -drawCommands[pos++] : drawCommands[pos++]);
                  offsetY = (0 != (flags & 2) ? -drawCommands[pos++] : drawCommands[pos++]);
                  break;

               case 4: // draw nested sprite unless hidden
                  if (0 == (flags & 4)) {
                     if (!drawSprite(g, drawCommands[pos++], x + offsetX, y + offsetY, flags))
                        return false;
                  } else
                     pos++;
                  break;

               case 5: { // show or hide by time
                  final long visiblePhase = drawCommands[pos++];
                  final long periods = currentTime / drawCommands[pos++];
                  final long currentPhase = periods % drawCommands[pos++];
                  if (visiblePhase == currentPhase) {
                     flags &= (~4);
                  } else
                     flags |= 4;
                  break;
               }

               case 6: // set RGB
                  g.setColor(drawCommands[pos++] << 16
                        | drawCommands[pos++] & 0xFFFF);
                  break;

               case 10: { // draw line
                  final int lineX = x + offsetX;
                  final int lineY = y + offsetY;
                  final int lineDx = (0 == (flags & 1)) ? drawCommands[pos++]
                        : -drawCommands[pos++];
                  final int lineDy = (0 == (flags & 2)) ? drawCommands[pos++]
                        : -drawCommands[pos++];
                  g.drawLine(lineX, lineY, lineX + lineDx, lineY + lineDy);
                  break;
               }

               case 11:
               case 12:
               case 13:
               case 14: {
                  final short w2 = drawCommands[pos++];
                  final short h2 = drawCommands[pos++];
                  final int x2 = x + offsetX + ((0 == (flags & 1)) ? 0 : -w2);
                  final int y2 = y + offsetY + ((0 == (flags & 2)) ? 0 : -h2);
                  switch (cmd & 0xFF) {
                     case 11:
                        g.fillRect(x2, y2, w2, h2);
                        break;
                     case 12:
                        g.drawRect(x2, y2, w2, h2);
                        break;
                     case 13:
                        g.fillArc(x2, y2, w2, h2, 0, 360);
                        break;
                     case 14:
                        g.drawArc(x2, y2, w2, h2, 0, 360);
                        break;
                  }

                  break;
               }
            }

         }

      }
      return true;
   }


   private static int keyToAction(int keyCode) {
      // actions: 0 up, 1 right, 2 down, 3 left, 4 fire
      if (numpadDirections) {
         switch (keyCode) {
            case Canvas.KEY_NUM4:
               return 3;

            case Canvas.KEY_NUM6:
               return 1;

            case Canvas.KEY_NUM2:
               return 0;

            case Canvas.KEY_NUM8:
               return 2;

            case Canvas.KEY_NUM5:
               return 4;
         }
      }

      switch (keyCode) {
         case -10:
            return -1;
         case -8:
            return 9;
         case -7:
            return 8;
         case -6:
            return 7;

         case Canvas.KEY_POUND:
            return 6;
         case Canvas.KEY_STAR:
            return 5;

         case Canvas.KEY_NUM0:
         case Canvas.KEY_NUM1:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM3:
         case Canvas.KEY_NUM4:
         case Canvas.KEY_NUM5:
         case Canvas.KEY_NUM6:
         case Canvas.KEY_NUM7:
         case Canvas.KEY_NUM8:
         case Canvas.KEY_NUM9:
            return 11 + (keyCode - Canvas.KEY_NUM0);

         default:
            try {
               switch (instance.getGameAction(
                     keyCode)) {
                  case Canvas.UP:
                     return 0;
                  case Canvas.LEFT:
                     return 3;
                  case Canvas.RIGHT:
                     return 1;
                  case Canvas.DOWN:
                     return 2;
                  case Canvas.FIRE:
                     return 4;
               }
            } catch (IllegalArgumentException e) {
            }

      }

      new StringBuffer().append(
            "Unknown key: ").append(
            keyCode).toString();
      return -1;
   }


   private static void loadFonts(DataInputStream in) {
      try {
         glyphSetIndex = 0;
         final int imageCount = in.readShort();
         final Image[] imgSheets = new Image[imageCount];
         final String[] imageFilenames = new String[imageCount];
         final short[][][] fontWidths = new short[imageCount][][];
         final short[][][] fontOffsets = new short[imageCount][][];
         final int[] fontMargins = new int[imageCount];
         for (int i = 0; i < imageCount; ++i) {
            imageFilenames[i] = new StringBuffer(in.readUTF()).append(
                  '.').append("png").toString();
            imgSheets[i] = Image
                  .createImage(imageFilenames[i]);
            final int fontCount = in.readShort();
            fontWidths[i] = new short[fontCount][];
            fontOffsets[i] = new short[fontCount][];
            fontMargins[i] = 0;
            for (int j = 0; j < fontCount; ++j) {
               in.readInt();
               fontWidths[i][j] = new short[256];
               fontOffsets[i][j] = new short[256];
               fontMargins[i] = in.readShort();
               for (int c = 0; c < 256; ++c) {
                  fontOffsets[i][j][c] = in.readShort();
                  fontWidths[i][j][c] = in.readShort();
                  fontWidths[i][j][c] -= fontMargins[i];
               }
            }
         }
         final int glyphCount = in.readShort();
         glyphImages = new Image[glyphCount];
         lineHeights = new int[glyphCount];
         glyphWidths = new short[glyphCount][][];
         glyphOffsets = new short[glyphCount][][];
         glyphMargins = new int[glyphCount];
         for (int i = 0; i < glyphCount; ++i) {
            final int sheetIndex = in.readInt();
            final int paletteRow = in.readInt();
            if (paletteRow == -1)
               glyphImages[i] = imgSheets[sheetIndex];
            else
               glyphImages[i] = createPaletteImage(
                     imageFilenames[sheetIndex], paletteRow);
            lineHeights[i] = imgSheets[sheetIndex].getHeight();
            glyphWidths[i] = fontWidths[sheetIndex];
            glyphOffsets[i] = fontOffsets[sheetIndex];
            glyphMargins[i] = fontMargins[sheetIndex];
         }
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }


   private static int measureText(int fontIndex, String text) {
      final char[] chars = text.toCharArray();
      final int l = chars.length;
      int w = 0;
      final short[] cw = glyphWidths[fontIndex][glyphSetIndex];
      for (int i = 0; i < l; ++i)
         w += cw[chars[i] & 0xFF];

      return w + glyphMargins[fontIndex];
   }


   private static Vector wrapText(String text, int fontIndex,
      int maxWidth) {
      final short[] widths = glyphWidths[fontIndex][glyphSetIndex];
      int lastSpacePos = 0;
      int charPos = 0;
      int lineStart = 0;
      int lineWidth = 0;
      final int textLen = text.length();
      final Vector result = new Vector();
      while (charPos <= textLen) {
         char c = '\n';
         boolean lineBreak = false;
         if (charPos < textLen) {
            c = text.charAt(charPos);
         }
         if (c == ' ') {
            lastSpacePos = charPos;
         }
         if (c == '\n') {
            lineBreak = true;
         } else {
            lineWidth += widths[c & 0xFF];
            if (lineWidth > maxWidth) {
               lineBreak = true;
            }
         }
         if (lineBreak) {
            if ((lastSpacePos == lineStart) || (c == '\n')) {
               lastSpacePos = charPos;
            }
            if (lastSpacePos != lineStart) {
               charPos = lastSpacePos;
            }
            if ((c == '\n') || (c == ' ')) {
               ++charPos;
            }
            result.addElement(text.substring(lineStart, lastSpacePos).trim());
            lineStart = charPos;
            lastSpacePos = charPos;
            lineWidth = 0;
         } else {
            ++charPos;
         }
      }
      return result;
   }


   private static void drawText(Graphics g, String text, int fontIndex, int x, int y, int anchor) {
      final int textWidth = measureText(fontIndex, text);
      final int fontHeight = lineHeights[fontIndex];
      if ((anchor & Graphics.HCENTER) != 0)
         x -= textWidth / 2;
      if ((anchor & Graphics.RIGHT) != 0)
         x -= textWidth;
      if ((anchor & Graphics.VCENTER) != 0)
         y -= fontHeight / 2;
      if ((anchor & Graphics.BOTTOM) != 0)
         y -= fontHeight;
      final int cx = g.getClipX();
      final int cy = g.getClipY();
      final int cw = g.getClipWidth();
      final int ch = g.getClipHeight();
      final int startX = Math.max(cx, x);
      final int startY = Math.max(cy, y);
      final int visibleW = Math.min(cx + cw, x + textWidth) - startX;
      final int visibleH = Math.min(cy + ch, y + fontHeight) - startY;
      final char[] cc = text.toCharArray();
      final int textLen = text.length();
      final int offsetY = startY - y;
      final int offsetX = startX - x;
      int drawX = startX;

      // rows of the glyph sheet that fall inside the clip
      final int bottom = Math.min(lineHeights[fontIndex], offsetY + visibleH);
      final int top = Math.max(0, offsetY);
      final int drawHeight = bottom - top;
      if (drawHeight > 0) {
         final Image img = glyphImages[fontIndex];
         final short[] symbWidths = glyphWidths[fontIndex][glyphSetIndex];
         final short[] symbDX = glyphOffsets[fontIndex][glyphSetIndex];
         final int symbSpacing = glyphMargins[fontIndex];
         if (null != img) {
            int penX = 0;
            for (int i = 0; i < textLen; ++i) {
               final int code = cc[i] & 0xFF;
               final short glyphOffset = symbDX[code];
               final short width = symbWidths[code];
               final int left = Math.max(penX, offsetX);
               final int w2 = Math.min(penX + width, offsetX + visibleW) - left;
               if (w2 > 0) {
                  final int sheetOffset = glyphOffset + (left - penX);
                  g.setClip(drawX, startY, w2 + symbSpacing, drawHeight);
                  g.drawImage(img, drawX - sheetOffset, startY - top, Graphics.TOP | Graphics.LEFT);
                  drawX += w2;
               }
               penX += symbWidths[code];
            }
         }
      }

      g.setClip(cx, cy, cw, ch);
   }


   private static void drawTextLines(Graphics g, Vector text, int fontIndex,
      int x, int y, int unused) {
      final int height = lineHeights[1];
      fontIndex = y - height * text.size() / 2;
      final int firstLineY = fontIndex + height / 2;
      for (int i = 0; i < text.size(); ++i)
         drawText(g, (String) text.elementAt(i),
               1, x, firstLineY + i * height, Graphics.HCENTER | Graphics.VCENTER);

   }


   private static void loadAnimations(DataInputStream in) throws IOException {
      final int count = in.readShort();
      animDurations = new short[count];
      spriteFrames = new short[count][][];
      for (int i = 0; i < count; ++i) {
         animDurations[i] = in.readShort();
         spriteFrames[i] = new short[in
               .readShort()][];
         for (int j = 0; j < spriteFrames[i].length; ++j)
            spriteFrames[i][j] = readShortArray(in);

      }

      new StringBuffer().append(
            "Animations loaded: ").append(
            count).toString();
   }


   private static void resetMusicPlayers() {
      try {
         try {
            if (players[0]
                  .getState() == Player.STARTED)
               players[0].stop();
         } catch (MediaException e1) {
         }

         players[0].getState();

         if (players[0] != null) {
            players[0].close();
            players[0] = null;
         }

         createPlayer(0);
      } catch (Exception e) {
      }

      try {
         try {
            if (players[5]
                  .getState() == Player.STARTED)
               players[5].stop();
         } catch (MediaException e) {
         }

         players[5].getState();
         players[5].close();
         players[5] = null;
         createPlayer(5);

      } catch (Exception e) {
      }

   }


   private static void loadSounds(DataInputStream in) {
      try {
         final int count = in.readShort();
         soundFiles = new String[count];
         soundTypes = new String[count];
         players = new Player[count];
         soundPriorities = new int[count];
         temporarySounds = new boolean[count];

         for (int i = 0; i < players.length; ++i) {
            new StringBuffer().append(
                  "Loading sound: ").append(i).toString();
            soundFiles[i] = in.readUTF();
            soundTypes[i] = in.readUTF();
            soundPriorities[i] = in.readInt();
            temporarySounds[i] = in.readBoolean();
            if (!temporarySounds[i])
               createPlayer(i);
         }
      } catch (Exception e) {
      }
      stopAllPlayers(true);

      soundThread = new Thread(new SoundThread());
      soundThread.start();
   }


   private static boolean createPlayer(int idx) {

      if (null != players[idx])
         return true;

      if (soundFiles[idx].length() == 0 || soundTypes[idx].length() == 0)
         return false;

      Player p = null;
      try {
         p = Manager.createPlayer(
               instance.getClass().getResourceAsStream(
                     new StringBuffer().append('/').append(
                           soundFiles[idx]).toString()),
               soundTypes[idx]);
         p.addPlayerListener(instance);
         p.realize();
         p.prefetch();

         final VolumeControl vol = (VolumeControl) p
               .getControl(
                     "javax.microedition.media.control.VolumeControl");
         if (null != vol)
            vol.setLevel(100);

         players[idx] = p;

         return p.getState() >= Player.REALIZED;
      } catch (Exception e) {
         // A player that failed to realize or prefetch is not kept, so it is closed here.
         if (null != p)
            p.close();
      }
      return false;
   }


   private static void releasePlayer(int idx) {
      if (null == players[idx])
         return;

      try {
         players[idx].close();
      } catch (Exception e) {
      }

      players[idx] = null;
      new StringBuffer().append(
            "Sound_Release: ").append(idx).toString();
   }


   private static void stopAllPlayers(boolean keepPlaying) {
      synchronized (soundLock) {
         try {
            for (int i = 0; i < players.length; ++i) {
               final Player p = players[i];
               if (null != p) {
                  if (!keepPlaying) {
                     p.stop();
                     p.getState();
                  }
               }
            }
         } catch (Exception e) {
         }
      }
   }


   static void requestSound(int soundID) {
      if (pendingSound != -1)
         return;
      synchronized (soundLock) {
         pendingSound = soundID;
         soundLock.notify();
      }
      createPlayer(soundID);
   }


   static void playSound(int soundID) {
      if (soundID != 5
            && soundID != 3
            && soundID != 2
            && soundID != 0)
         return;
      if (!soundOn)
         return;
      if (soundID < 0 || soundID >= players.length)
         return;
      // A new sound interrupts the playing one only if its priority is higher; the highest playing
      // index is compared.
      final int playing = findPlayingIndex();
      if (-1 != playing)
         if (soundPriorities[soundID] <= soundPriorities[playing])
            return;

      try {
         int loadedCount = 0;
         for (int i = 0; i < players.length; ++i) {
            if (null == players[i])
               continue;
            if (++loadedCount >= 100 && i != soundID) {
               releasePlayer(i);
            }
         }
         if (!createPlayer(soundID))
            return;

         Player requested = players[soundID];
         for (int i = 0; i < players.length; ++i) {
            final Player p = players[i];
            if (null != p && p != requested) {
               if (p.getState() == Player.STARTED) {
                  p.stop();
               }
               p.getState();
            }
         }
         requested.setLoopCount(1);
         requested.setMediaTime(0L);
         if (startOnPlay)
            requested.start();
         startOnPlay = true;
      } catch (Throwable e) {
      }
   }


   private static void resetSounds() {
      synchronized (soundLock) {
         pendingSound = -1;
         try {
            for (int i = 0; i < players.length; ++i) {
               final Player p = players[i];
               if (null != p) {
                  if (p.getState() == Player.STARTED) {
                     p.stop();
                  }
                  p.getState();
               }
            }
         } catch (MediaException e) {
         }
      }
   }


   private static int findPlayingIndex() {
      for (int lastIdx = players.length - 1; lastIdx >= 0; --lastIdx) {
         final Player p = players[lastIdx];
         if (null == p)
            continue;
         if (p.getState() == Player.STARTED)
            return lastIdx;
      }
      return -1;
   }


   private static boolean isMusicPlaying(int idx) {
      final Player p = players[0];
      if (null == p)
         return false;
      if (p.getState() == Player.STARTED) {
         return true;
      }
      return false;
   }


   public final void playerUpdate(Player p, String event, Object eventData) {
      if (PlayerListener.END_OF_MEDIA == event)
         try {
            p.stop();
         } catch (MediaException e) {
         }
      if (PlayerListener.END_OF_MEDIA == event
            || PlayerListener.STOPPED == event) {
         for (int i = 0; i < temporarySounds.length; ++i) {
            if (temporarySounds[i] && players[i] == p) {
               releasePlayer(i);
               break;
            }
         }
      }
   }


   private static void resetLevelStats() {
      for (int i = 0; i < levelStats.length; ++i) {
         levelStats[i] = 0;
      }
      levelStats[2] = countObjectsOfType(33);
      levelStats[4] = countObjectsOfType(34);
   }


   private static int sumStageScores() {
      int n = 0;
      for (int i = 0; i < bestScores.length; ++i) {
         n += bestScores[i];
      }
      return n;
   }


   private static int lowestRecord(boolean survival) {
      if (survival)
         return survivalRecordTimes[survivalRecordTimes.length - 1];
      return scoreRecordValues[scoreRecordValues.length - 1];
   }


   private static void insertRecord(String name, int score, boolean survival) {
      final String[] names = (survival) ? survivalRecordNames : scoreRecordNames;
      final int[] scores = (survival) ? survivalRecordTimes : scoreRecordValues;
      for (int i = 0; i < scores.length; ++i) {
         if (score > scores[i]) {
            for (int j = scores.length - 1; j > i; --j) {
               scores[j] = scores[j - 1];
               names[j] = names[j - 1];
            }
            scores[i] = score;
            names[i] = name;
            return;
         }
      }

   }


   private static boolean isBossStage(int stageNumber) {
      // The boss stages are the second halves of the stage pairs: each follows its first half
      // directly and is left out of the level list.
      switch (stageNumber) {
         case 3:
            return true;
         case 7:
            return true;
         case 11:
            return true;
         case 15:
            return true;
      }
      return false;
   }


    /**
     * Prepares the current stage. It zeroes cooldowns and scriptThreads, then sets the actor flags
     * and values that stage starts with. It ends with resetMusicPlayers, startOnPlay = false and
     * requestSound(5), in that order. A stage value with no case still gets both arrays zeroed but
     * skips that closing sequence.
     */
    private static void resetStage() {
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }

        for (int i = 0; i < scriptThreads.length; i++) {
            scriptThreads[i] = 0;
        }

        switch (stage) {
            case 0:
                setActorActive(7, true);
                setActorActive(9, true);
                setActorActive(17, true);
                setActorActive(14, true);
                setActorActive(1, true);
                setActorActive(6, true);
                setActorActive(28, true);
                setActorActive(23, true);
                setActorActive(26, true);
                setActorActive(27, true);
                break;
            case 1:
                setActorActive(13, true);
                setActorActive(15, true);
                setActorActive(17, true);
                setActorActive(30, true);
                break;
            case 2:
                setActorActive(21, true);
                setActorActive(51, true);
                break;
            case 3:
                resetMusicPlayers();
                startOnPlay = false;
                requestSound(5);
                return;
            case 4:
                setActorActive(25, true);
                setActorHeading(25, 180);
                break;
            case 5:
                resetMusicPlayers();
                startOnPlay = false;
                requestSound(5);
                return;
            case 6:
                setActorActive(19, true);
                setActorActive(20, true);
                setActorActive(21, true);
                setActorActive(2, true);
                setActorActive(1, true);
                setActorActive(2, true);
                setActorActive(4, true);
                setActorActive(5, true);
                break;
            case 7:
                resetMusicPlayers();
                startOnPlay = false;
                requestSound(5);
                return;
            case 8:
                setActorActive(15, true);
                break;
            case 9:
                setActorActive(1, true);
                setActorActive(34, true);
                setActorActive(2, true);
                setActorActive(16, true);
                setActorActive(17, true);
                setActorActive(21, true);
                setActorActive(24, true);
                setActorActive(29, true);
                break;
            case 10:
                resetMusicPlayers();
                startOnPlay = false;
                requestSound(5);
                return;
            case 11:
                setActorActive(1, true);
                break;
            case 12:
                setActorActive(3, true);
                setActorHeading(3, 205888);
                setActorHeading(0, 205888);
                setActorActive(14, true);
                break;
            case 13:
                setActorActive(1, true);
                setActorActive(2, true);
                setActorActive(22, true);
                setActorActive(20, true);
                setActorActive(54, true);
                setActorHeading(54, 205888);
                setActorActive(53, true);
                break;
            case 14:
                setActorHeading(0, 205888);
                setActorActive(5, true);
                setActorActive(1, true);
                setActorActive(3, true);
                setActorActive(2, true);
                break;
            case 15:
                break;
            // Any stage outside 0 to 15 returns without releasing music, clearing startOnPlay or
            // requesting sound 5.
            default:
                return;
        }
        // This is the common tail for stages that break out of the switch. Music is released
        // before startOnPlay is cleared and sound 5 is requested. Only stages that reach here or
        // take one of the early-return cases get this tail.
        resetMusicPlayers();
        startOnPlay = false;
        requestSound(5);
    }


    // Runs the scripted step of the current stage for the given event type and id.
    private static void runScriptStep(int eventType, int eventId) {
        // Dispatch is by stage, then eventType, then eventId. An eventId is matched exactly, so in
        // stage 1, type 2 only 0, 1000, 3000, 4000 and 7000 do anything; 999 or 2000 fall to the
        // default and do nothing. In most scripts id 0 calls setLetterbox(true), and the step that
        // ends the script calls stopThread with the same number as the eventType it sits under.
        switch (stage) {
            case 0:
                switch (eventType) {
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 1000:
                                finishPlayerWalk();
                                walkPlayerTo(1337, 589);
                                return;
                            case 3000:
                                // The player is activated only if it is inactive, so
                                // an already active player is not activated a second time.
                                holdCamera();
                                if (!player.isActive()) {
                                    player.activate();
                                }
                                return;
                            case 4000:
                                finishPlayerWalk();
                                return;
                            case 5000:
                                queueDialog(8);
                                return;
                            case 5500:
                                walkPlayerTo(1504, 587);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 1:
                switch (eventType) {
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                break;
                            case 500:
                                finishPlayerWalk();
                                walkPlayerTo(1138, 172);
                                break;
                            case 3000:
                                queueDialog(9);
                                break;
                            case 3500:
                                walkPlayerTo(1309, 172);
                                break;
                            case 6000:
                                setLetterbox(false);
                                setActorActive(5, false);
                                stopThread(1);
                                break;
                        }
                        return;
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                setCameraOffset(2500, 5);
                                return;
                            case 1000:
                                finishPlayerWalk();
                                return;
                            case 3000:
                                holdCamera();
                                queueDialog(11);
                                return;
                            case 4000:
                                walkPlayerTo(3172, 317);
                                return;
                            case 7000:
                                setLetterbox(false);
                                // endLevel(true) runs before stopThread(2). Scripts that end a
                                // stage keep this order: resume off, start the level, stop the
                                // thread.
                                endLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 2:
                switch (eventType) {
                    case 4:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 1000:
                                finishPlayerWalk();
                                walkPlayerTo(1010, 429);
                                return;
                            case 2500:
                                setLetterbox(false);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 3:
                switch (eventType) {
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 500:
                                finishPlayerWalk();
                                queueDialog(13);
                                return;
                            case 1500:
                                walkPlayerTo(184, 204);
                                setRegionPending(95, true);
                                return;
                            default:
                                return;
                        }
                    case 3:
                        switch (eventId) {
                            case 500:
                                setActorActive(6, true);
                                setActorActive(7, true);
                                return;
                            case 1000:
                                walkPlayerTo(352, 204);
                                return;
                            case 3000:
                                queueDialog(14);
                                return;
                            case 3500:
                                walkPlayerTo(415, 205);
                                return;
                            case 4500:
                                setActorActive(0, false);
                                setLetterbox(false);
                                endLevel(true);
                                stopThread(3);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                setActorActive(1, true);
                                setActorHeading(1, 205888);
                                setActorHeading(0, 0);
                                setRegionPending(95, false);
                                return;
                            case 1500:
                                setCameraPosition(206, 156, 100);
                                return;
                            case 3000:
                                queueDialog(12);
                                return;
                            case 3500:
                                setCameraTarget(0, 100);
                                return;
                            case 4000:
                                // The overlay is set and resume turned off one step before
                                // activateActor and stopThread. This leaves a gap between 4000 and
                                // 5000 where neither has run yet.
                                setCameraCentered(true);
                                setLetterbox(false);
                                return;
                            case 5000:
                                activateActor(1);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 4:
                switch (eventType) {
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 1000:
                                queueDialog(15);
                                return;
                            case 1500:
                                walkPlayerTo(131, 382);
                                return;
                            case 3000:
                                setActorActive(25, false);
                                setLetterbox(false);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 500:
                                finishPlayerWalk();
                                holdCamera();
                                walkPlayerTo(1041, 717);
                                return;
                            case 3000:
                                setLetterbox(false);
                                endLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 5:
                switch (eventType) {
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                setActorActive(8, true);
                                return;
                            case 500:
                                finishPlayerWalk();
                                walkPlayerTo(117, 414);
                                return;
                            case 2000:
                                queueDialog(16);
                                return;
                            case 2500:
                                startEffectAt(4, 8);
                                return;
                            case 3000:
                                setActorActive(8, false);
                                return;
                            case 4000:
                                setLetterbox(false);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 500:
                                holdCamera();
                                queueDialog(17);
                                return;
                            case 1000:
                                walkPlayerTo(789, 286);
                                return;
                            case 3500:
                                setLetterbox(false);
                                endLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 4:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 1000:
                                walkPlayerTo(542, 286);
                                return;
                            case 2500:
                                setLetterbox(false);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 6:
            case 14:
            default:
                return;
            case 7:
                switch (eventType) {
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                setActorActive(3, false);
                                setActorActive(2, false);
                                setCameraTarget(1, 150);
                                return;
                            case 500:
                                finishPlayerWalk();
                                queueDialog(19);
                                return;
                            case 1000:
                                startEffectAt(4, 1);
                                return;
                            case 1500:
                                setActorActive(1, false);
                                return;
                            case 2500:
                                setCameraTarget(0, 200);
                                return;
                            case 3500:
                                setCameraCentered(true);
                                setRegionPending(56, true);
                                walkPlayerTo(336, 253);
                                return;
                            default:
                                return;
                        }
                    case 3:
                        switch (eventId) {
                            case 0:
                                setActorActive(7, true);
                                setActorHeading(7, 205888);
                                return;
                            case 1000:
                                walkPlayerTo(253, 253);
                                return;
                            case 2500:
                                queueDialog(20);
                                return;
                            case 3000:
                                setLetterbox(false);
                                endLevel(true);
                                stopThread(3);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                setRegionPending(56, false);
                                setActorHeading(0, 0);
                                return;
                            case 1500:
                                setCameraPosition(317, 202, 200);
                                return;
                            case 3000:
                                queueDialog(18);
                                return;
                            case 4000:
                                setCameraTarget(0, 120);
                                return;
                            case 4500:
                                setCameraCentered(true);
                                setLetterbox(false);
                                return;
                            case 5500:
                                activateActor(1);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 8:
                switch (eventType) {
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 1000:
                                holdCamera();
                                queueDialog(22);
                                return;
                            case 1500:
                                finishPlayerWalk();
                                walkPlayerTo(1138, 572);
                                return;
                            case 6000:
                                setLetterbox(false);
                                endLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 4:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 1000:
                                finishPlayerWalk();
                                walkPlayerTo(755, 350);
                                return;
                            case 2500:
                                setLetterbox(false);
                                stopThread(4);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 500:
                                finishPlayerWalk();
                                return;
                            case 1000:
                                queueDialog(21);
                                return;
                            case 2000:
                                walkPlayerTo(212, 124);
                                return;
                            case 3500:
                                setLetterbox(false);
                                setActorActive(15, false);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 9:
                switch (eventType) {
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 1000:
                                finishPlayerWalk();
                                holdCamera();
                                walkPlayerTo(1274, 717);
                                return;
                            case 8000:
                                setLetterbox(false);
                                endLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 500:
                                finishPlayerWalk();
                                return;
                            case 1500:
                                queueDialog(23);
                                return;
                            case 2000:
                                walkPlayerTo(308, 382);
                                return;
                            case 3500:
                                setLetterbox(false);
                                setActorActive(37, false);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 10:
                switch (eventType) {
                    case 4:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 500:
                                finishPlayerWalk();
                                return;
                            case 1500:
                                walkPlayerTo(314, 1020);
                                return;
                            case 2500:
                                walkPlayerTo(377, 1021);
                                return;
                            case 3500:
                                setLetterbox(false);
                                return;
                            case 4000:
                                // Aiming starts before the thread is stopped. Step 3500 has
                                // already opened the letterbox, so startAiming(10) runs with it
                                // open.
                                startAiming(10);
                                stopThread(4);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 11:
                switch (eventType) {
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 1500:
                                queueDialog(25);
                                return;
                            case 3000:
                                setLetterbox(false);
                                endLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 2000:
                                // Actor 2 is activated before its heading is set to 205888 and the
                                // scene is started.
                                activateActor(2);
                                setActorHeading(2, 205888);
                                setActorHeading(0, 0);
                                setCameraPosition(233, 245, 200);
                                return;
                            case 6000:
                                queueDialog(24);
                                return;
                            case 6500:
                                setCameraCentered(true);
                                setLetterbox(false);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 12:
                switch (eventType) {
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 500:
                                queueDialog(27);
                                return;
                            case 1000:
                                holdCamera();
                                walkPlayerTo(1402, 653);
                                return;
                            case 6000:
                                setLetterbox(false);
                                endLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 500:
                                finishPlayerWalk();
                                return;
                            case 1500:
                                queueDialog(26);
                                return;
                            case 2000:
                                walkPlayerTo(200, 158);
                                return;
                            case 4000:
                                setLetterbox(false);
                                setActorActive(3, false);
                                setActorActive(20, true);
                                setActorActive(4, true);
                                setActorActive(15, true);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 13:
                switch (eventType) {
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 500:
                                holdCamera();
                                walkPlayerTo(6, 1102);
                                return;
                            case 5000:
                                setLetterbox(false);
                                endLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 4:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 1000:
                                walkPlayerTo(600, 1101);
                                return;
                            case 2500:
                                setActorActive(35, false);
                                setActorActive(34, false);
                                setLetterbox(false);
                                stopThread(4);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                return;
                            case 1500:
                                finishPlayerWalk();
                                walkPlayerTo(154, 204);
                                return;
                            case 4000:
                                queueDialog(28);
                                return;
                            case 4500:
                                startEffectAt(4, 53);
                                return;
                            case 5500:
                                setActorActive(53, false);
                                return;
                            case 6500:
                                walkPlayerTo(334, 206);
                                return;
                            case 8500:
                                setActorActive(54, false);
                                setLetterbox(false);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 15:
                switch (eventType) {
                    case 2:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                finishPlayerWalk();
                                return;
                            case 1500:
                                queueDialog(30);
                                return;
                            case 3000:
                                setLetterbox(false);
                                endLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setLetterbox(true);
                                setActorActive(1, true);
                                setActorHeading(1, 205888);
                                setActorHeading(0, 0);
                                return;
                            case 3000:
                                queueDialog(29);
                                return;
                            case 4000:
                                setCameraCentered(true);
                                setLetterbox(false);
                                return;
                            case 5000:
                                activateActor(1);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
        }
    }


    /**
     * Only stages 3, 7, 10, 11 and 15 react to an actor's signal here, and each to one actor.
     * Stages 3, 7 and 15 take actor 1, stage 11 takes actor 2, and stage 10 takes actor 54. The 2
     * passed to startThread matches the eventType 2 scripts those stages define in runScriptStep.
     * Actor.signal sends at most one signal per life, and nothing here guards against another.
     */
    static void onActorSignal(int sender) {
        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            // The listed stages share the default, so any other actor in any other stage does
            // nothing.
            default:
                break;
            case 3:
                if (sender == 1) {
                    startThread(2, 500);
                }
                break;
            case 7:
                if (sender == 1) {
                    startThread(2, 500);
                }
                break;
            case 10:
                if (sender == 54) {
                    endLevel(true);
                }
                break;
            case 11:
                if (sender == 2) {
                    startThread(2, 500);
                }
                break;
            case 15:
                if (sender == 1) {
                    startThread(2, 500);
                }
                break;
        }
    }


    // Runs the actions bound to a command code for the current stage.
    private static void enterRegion(int region) {
        switch (stage) {
            case 0:
                switch (region) {
                    case 34:
                        setActorActive(18, true);
                        setActorActive(10, true);
                        setActorActive(11, true);
                        setActorActive(19, true);
                        setActorActive(20, true);
                        break;
                    case 35:
                        setActorActive(30, true);
                        setActorActive(38, true);
                        break;
                    case 36:
                        // Here deactivateActors runs before saveCheckpoint, as it also does in stages
                        // 1 and 2. Stages 4, 5, 6, 8, 9, 10, 12, 13 and 14 reverse the pair. The
                        // calls run in sequence, so swapping them changes whether the checkpoint
                        // is taken before or after the release.
                        deactivateActors();
                        saveCheckpoint();
                        setActorActive(2, true);
                        setActorActive(3, true);
                        setActorActive(13, true);
                        setActorActive(21, true);
                        setActorActive(31, true);
                        setActorActive(33, true);
                        setActorActive(29, true);
                        setActorActive(32, true);
                        break;
                    case 37:
                        setActorActive(37, true);
                        setActorActive(12, true);
                        setActorActive(41, true);
                        break;
                    case 38:
                        deactivateActors();
                        setActorActive(22, true);
                        setActorActive(5, true);
                        setActorActive(4, true);
                        setActorActive(35, true);
                        setActorActive(34, true);
                        break;
                    case 39:
                        setActorActive(39, true);
                        setActorActive(40, true);
                        setActorActive(36, true);
                        break;
                    case 41:
                        setActorActive(43, true);
                        setActorActive(44, true);
                        setActorActive(42, true);
                        break;
                    case 42:
                        // Every endLevel call in this method passes true.
                        endLevel(true);
                        break;
                    case 50:
                        // Code 50 makes this same advanceSilently(0, 1000) call in every stage that
                        // binds it: 0, 2, 8, 9, 10, 12, 13 and 14.
                        advanceSilently(0, 1000);
                        break;
                    case 100:
                        queueDialog(0);
                        break;
                    case 101:
                        queueDialog(1);
                        break;
                    case 102:
                        setActorActive(24, true);
                        setActorActive(25, true);
                        queueDialog(2);
                        break;
                    case 103:
                        queueDialog(3);
                        break;
                    case 104:
                        queueDialog(6);
                        break;
                    case 105:
                        queueDialog(5);
                        break;
                    case 111:
                        startThread(1, 500);
                        break;
                }
                break;
            case 1:
                switch (region) {
                    case 34:
                        deactivateActors();
                        setActorActive(24, true);
                        setActorActive(25, true);
                        setActorActive(19, true);
                        setActorActive(20, true);
                        setActorActive(16, true);
                        setActorActive(18, true);
                        setActorActive(33, true);
                        setActorActive(32, true);
                        setActorActive(31, true);
                        setActorActive(8, true);
                        setActorActive(7, true);
                        break;
                    case 35:
                        setActorActive(26, true);
                        setActorActive(23, true);
                        setActorActive(10, true);
                        break;
                    case 37:
                        setActorActive(22, true);
                        setActorActive(27, true);
                        break;
                    case 38:
                        setActorActive(29, true);
                        setActorActive(34, true);
                        break;
                    case 39:
                        deactivateActors();
                        saveCheckpoint();
                        setActorActive(9, true);
                        setActorActive(12, true);
                        setActorActive(14, true);
                        setActorActive(21, true);
                        setActorActive(2, true);
                        setActorActive(11, true);
                        setActorActive(35, true);
                        setActorActive(37, true);
                        setActorActive(38, true);
                        setActorActive(36, true);
                        setActorActive(28, true);
                        setActorActive(39, true);
                        break;
                    case 41:
                        setActorActive(1, true);
                        break;
                    case 42:
                        stopThread(2);
                        endLevel(true);
                        break;
                    case 113:
                        startThread(1, 500);
                        setActorActive(5, true);
                        break;
                    case 114:
                        startThread(2, 1000);
                        break;
                }
                break;
            case 2:
                switch (region) {
                    case 34:
                        setActorActive(20, true);
                        setActorActive(19, true);
                        setActorActive(1, true);
                        setActorActive(2, true);
                        setActorActive(50, true);
                        break;
                    case 35:
                        setActorActive(23, true);
                        setActorActive(22, true);
                        setActorActive(4, true);
                        setActorActive(3, true);
                        setActorActive(24, true);
                        break;
                    case 36:
                        setActorActive(15, true);
                        setActorActive(25, true);
                        setActorActive(28, true);
                        setActorActive(13, true);
                        setActorActive(14, true);
                        setActorActive(5, true);
                        setActorActive(49, true);
                        break;
                    case 37:
                        deactivateActors();
                        saveCheckpoint();
                        setActorActive(30, true);
                        setActorActive(29, true);
                        setActorActive(48, true);
                        setActorActive(27, true);
                        break;
                    case 38:
                        // startAiming receives 31 here, 30 in stage 5, 37 in stage 8 and 44 in
                        // stage 13. None of these calls set flags.
                        startAiming(31);
                        break;
                    case 39:
                        setActorActive(18, true);
                        setActorActive(42, true);
                        setActorActive(43, true);
                        setActorActive(6, true);
                        setActorActive(7, true);
                        setActorActive(9, true);
                        setActorActive(8, true);
                        break;
                    case 40:
                        setActorActive(44, true);
                        setActorActive(11, true);
                        setActorActive(12, true);
                        setActorActive(10, true);
                        setActorActive(45, true);
                        break;
                    case 41:
                        setActorActive(26, true);
                        setActorActive(46, true);
                        setActorActive(16, true);
                        setActorActive(17, true);
                        setActorActive(47, true);
                        break;
                    case 42:
                        endLevel(true);
                        break;
                    case 50:
                        advanceSilently(0, 1000);
                        break;
                    case 60:
                        // Code 60 calls holdCamera in stages 2, 6, 8, 10, 13 and 14. Stage 9
                        // binds holdCamera to 80 and uses 60 for flags.
                        holdCamera();
                        break;
                    case 77:
                        startThread(4, 500);
                        break;
                }
                break;
            case 3:
                switch (region) {
                    case 95:
                        // In stage 3 only onActorSignal starts thread 2, so this stops whatever
                        // thread 2 is running. It then starts thread 3, the same pair as stage 7's code
                        // 56.
                        stopThread(2);
                        startThread(3, 500);
                        break;
                    case 100:
                        deactivateActors();
                        startThread(1, 500);
                        break;
                }
                break;
            case 4:
                switch (region) {
                    case 40:
                        setActorActive(1, true);
                        setActorActive(2, true);
                        setActorActive(3, true);
                        break;
                    case 41:
                        setActorActive(4, true);
                        setActorActive(5, true);
                        setActorActive(11, true);
                        setActorActive(12, true);
                        setActorActive(20, true);
                        setActorActive(22, true);
                        setActorActive(30, true);
                        break;
                    case 42:
                        setActorActive(6, true);
                        setActorActive(9, true);
                        break;
                    case 43:
                        setActorActive(10, true);
                        setActorActive(7, true);
                        setActorActive(13, true);
                        setActorActive(8, true);
                        setActorFrozen(8, true);
                        setActorActive(15, true);
                        setActorActive(14, true);
                        setActorActive(16, true);
                        setActorActive(34, true);
                        break;
                    case 44:
                        saveCheckpoint();
                        deactivateActors();
                        setActorActive(29, true);
                        setActorActive(17, true);
                        setActorActive(23, true);
                        setActorFrozen(23, true);
                        setActorActive(24, true);
                        setActorActive(18, true);
                        setActorActive(19, true);
                        setActorActive(21, true);
                        break;
                    case 45:
                        deactivateActors();
                        setActorActive(33, true);
                        setActorActive(32, true);
                        setActorActive(31, true);
                        break;
                    case 46:
                        setActorActive(28, true);
                        break;
                    case 80:
                        startThread(1, 500);
                        break;
                    case 99:
                        startThread(2, 500);
                        break;
                    case 101:
                        stopThread(2);
                        endLevel(true);
                        break;
                }
                break;
            case 5:
                switch (region) {
                    case 40:
                        setActorActive(29, true);
                        setActorActive(17, true);
                        setActorActive(1, true);
                        break;
                    case 42:
                        setActorActive(5, true);
                        setActorActive(6, true);
                        setActorActive(24, true);
                        setActorActive(2, true);
                        break;
                    case 43:
                        setActorActive(9, true);
                        setActorActive(10, true);
                        setActorActive(25, true);
                        setActorActive(11, true);
                        break;
                    case 44:
                        setActorActive(26, true);
                        setActorActive(12, true);
                        setActorActive(14, true);
                        setActorActive(19, true);
                        break;
                    case 45:
                        setActorActive(15, true);
                        setActorActive(13, true);
                        setActorActive(27, true);
                        setActorActive(28, true);
                        setActorActive(3, true);
                        setActorActive(20, true);
                        setActorActive(21, true);
                        setActorActive(23, true);
                        break;
                    case 46:
                        saveCheckpoint();
                        deactivateActors();
                        setActorActive(16, true);
                        setActorActive(18, true);
                        setActorActive(22, true);
                        break;
                    case 51:
                        startAiming(30);
                        break;
                    case 77:
                        startThread(4, 500);
                        break;
                    case 98:
                        startThread(2, 500);
                        break;
                    case 99:
                        startThread(1, 500);
                        break;
                    case 101:
                        stopThread(2);
                        endLevel(true);
                        break;
                }
                break;
            case 6:
                switch (region) {
                    case 41:
                        setActorActive(8, true);
                        setActorActive(7, true);
                        setActorActive(6, true);
                        setActorFrozen(6, false);
                        setActorActive(22, true);
                        setActorActive(35, true);
                        setActorActive(30, true);
                        break;
                    case 42:
                        deactivateActors();
                        setActorActive(13, true);
                        setActorActive(9, true);
                        break;
                    case 43:
                        setActorActive(12, true);
                        setActorActive(11, true);
                        setActorActive(10, true);
                        setActorActive(23, true);
                        setActorActive(40, true);
                        break;
                    case 44:
                        setActorActive(15, true);
                        setActorActive(14, true);
                        break;
                    case 45:
                        setActorActive(18, true);
                        setActorActive(17, true);
                        setActorActive(16, true);
                        setActorActive(41, true);
                        break;
                    case 46:
                        setActorActive(3, true);
                        break;
                    case 47:
                        deactivateActors();
                        setActorActive(33, true);
                        setActorActive(26, true);
                        setActorActive(28, true);
                        setActorActive(34, true);
                        setActorActive(27, true);
                        break;
                    case 48:
                        setActorActive(37, true);
                        setActorActive(36, true);
                        setActorActive(39, true);
                        setActorActive(29, true);
                        break;
                    case 49:
                        saveCheckpoint();
                        deactivateActors();
                        setActorActive(32, true);
                        setActorActive(31, true);
                        setActorFrozen(31, true);
                        setActorActive(38, true);
                        setActorActive(24, true);
                        setActorActive(25, true);
                        break;
                    case 52:
                        deactivateActors();
                        break;
                    case 60:
                        holdCamera();
                        break;
                    case 101:
                        endLevel(true);
                        break;
                }
                break;
            case 7:
                switch (region) {
                    case 55:
                        setActorActive(1, true);
                        setActorHeading(1, 205888);
                        startThread(1, 500);
                        break;
                    case 56:
                        stopThread(2);
                        startThread(3, 500);
                        break;
                }
                break;
            case 8:
                switch (region) {
                    case 39:
                        startThread(1, 500);
                        break;
                    case 40:
                        setActorActive(5, true);
                        setActorActive(6, true);
                        setActorActive(2, true);
                        break;
                    case 41:
                        setActorActive(12, true);
                        setActorActive(39, true);
                        setActorActive(8, true);
                        setActorActive(10, true);
                        setActorActive(11, true);
                        setActorActive(9, true);
                        break;
                    case 42:
                        setActorActive(13, true);
                        setActorActive(14, true);
                        setActorActive(19, true);
                        setActorActive(40, true);
                        break;
                    case 43:
                        saveCheckpoint();
                        deactivateActors();
                        setActorActive(20, true);
                        setActorActive(25, true);
                        setActorActive(1, true);
                        break;
                    case 44:
                        startAiming(37);
                        break;
                    case 45:
                        deactivateActors();
                        setActorActive(17, true);
                        setActorFrozen(17, true);
                        setActorActive(7, true);
                        setActorActive(22, true);
                        setActorActive(23, true);
                        setActorActive(26, true);
                        setActorActive(27, true);
                        setActorActive(18, true);
                        break;
                    case 46:
                        endLevel(true);
                        break;
                    case 50:
                        advanceSilently(0, 1000);
                        break;
                    case 51:
                        setActorActive(16, true);
                        break;
                    case 60:
                        holdCamera();
                        break;
                    case 77:
                        startThread(4, 500);
                        break;
                    case 98:
                        startThread(2, 500);
                        break;
                    case 99:
                        setActorActive(3, true);
                        setActorActive(4, true);
                        break;
                }
                break;
            case 9:
                switch (region) {
                    case 37:
                        setActorActive(5, true);
                        setActorActive(6, true);
                        setActorActive(7, true);
                        setActorActive(31, true);
                        setActorActive(37, true);
                        break;
                    case 39:
                        setActorActive(25, true);
                        break;
                    case 40:
                        deactivateActors();
                        setActorActive(33, true);
                        break;
                    case 41:
                        stopThread(2);
                        endLevel(true);
                        break;
                    case 42:
                        startThread(1, 500);
                        break;
                    case 50:
                        advanceSilently(0, 1000);
                        break;
                    case 60:
                        setActorActive(4, true);
                        setActorActive(3, true);
                        setActorActive(18, true);
                        setActorActive(19, true);
                        break;
                    case 61:
                        setActorActive(9, true);
                        setActorActive(11, true);
                        setActorActive(12, true);
                        setActorActive(32, true);
                        setActorActive(8, true);
                        setActorActive(10, true);
                        setActorActive(13, true);
                        setActorActive(26, true);
                        setActorActive(22, true);
                        setActorActive(23, true);
                        setActorActive(40, true);
                        break;
                    case 62:
                        saveCheckpoint();
                        deactivateActors();
                        setActorActive(12, true);
                        setActorActive(14, true);
                        setActorActive(15, true);
                        setActorActive(27, true);
                        setActorActive(39, true);
                        // The unfreeze comes after flags 39 and 41's neighbours. It still follows
                        // setActorActive(27) in this same case.
                        setActorFrozen(27, false);
                        setActorActive(41, true);
                        break;
                    case 63:
                        deactivateActors();
                        setActorActive(28, true);
                        setActorActive(35, true);
                        break;
                    case 64:
                        setActorActive(30, true);
                        break;
                    case 80:
                        // In stage 9, holdCamera is on 80 because 60 is taken by the flag group
                        // above.
                        holdCamera();
                        break;
                    case 98:
                        startThread(2, 500);
                        break;
                }
                break;
            case 10:
                switch (region) {
                    case 39:
                        setActorActive(31, true);
                        setActorActive(48, true);
                        setActorActive(53, true);
                        setActorActive(1, true);
                        break;
                    case 41:
                        setActorActive(21, true);
                        setActorActive(14, true);
                        setActorFrozen(14, true);
                        setActorActive(51, true);
                        setActorActive(52, true);
                        setActorActive(32, true);
                        setActorActive(33, true);
                        setActorActive(57, true);
                        break;
                    case 42:
                        setActorActive(20, true);
                        setActorActive(16, true);
                        break;
                    case 43:
                        setActorActive(18, true);
                        break;
                    case 44:
                        setActorActive(17, true);
                        setActorActive(56, true);
                        // Actor 17 is frozen here, facing left, after actor 56 is activated.
                        setActorFrozen(17, false);
                        setActorActive(34, true);
                        setActorActive(36, true);
                        setActorActive(50, true);
                        setActorActive(49, true);
                        setActorActive(47, true);
                        setActorActive(23, true);
                        setActorActive(22, true);
                        setActorActive(46, true);
                        break;
                    case 45:
                        saveCheckpoint();
                        deactivateActors();
                        setActorActive(27, true);
                        setActorActive(24, true);
                        setActorActive(37, true);
                        setActorActive(60, true);
                        setActorActive(45, true);
                        setActorActive(58, true);
                        break;
                    case 46:
                        setActorActive(25, true);
                        setActorActive(26, true);
                        break;
                    case 47:
                        setActorActive(28, true);
                        setActorActive(38, true);
                        setActorActive(44, true);
                        setActorActive(43, true);
                        setActorActive(59, true);
                        break;
                    case 48:
                        setActorActive(30, true);
                        setActorActive(15, true);
                        setActorActive(40, true);
                        setActorActive(39, true);
                        setActorActive(42, true);
                        setActorActive(41, true);
                        break;
                    case 49:
                        setActorActive(29, true);
                        break;
                    case 50:
                        advanceSilently(0, 1000);
                        break;
                    case 51:
                        endLevel(true);
                        break;
                    case 60:
                        holdCamera();
                        break;
                    case 77:
                        startThread(4, 500);
                        break;
                }
                break;
            case 11:
                switch (region) {
                    case 52:
                        deactivateActors();
                        startThread(1, 500);
                        break;
                }
                break;
            case 12:
                switch (region) {
                    case 39:
                        startThread(1, 500);
                        break;
                    case 40:
                        setActorActive(21, true);
                        setActorFrozen(21, true);
                        setActorActive(5, true);
                        break;
                    case 41:
                        deactivateActors();
                        setActorActive(25, true);
                        setActorActive(6, true);
                        setActorActive(17, true);
                        break;
                    case 42:
                        setActorActive(29, true);
                        break;
                    case 43:
                        setActorActive(23, true);
                        break;
                    case 44:
                        setActorActive(18, true);
                        setActorActive(10, true);
                        setActorActive(9, true);
                        setActorActive(8, true);
                        break;
                    case 45:
                        deactivateActors();
                        setActorActive(24, true);
                        break;
                    case 46:
                        setActorActive(2, true);
                        setActorActive(19, true);
                        setActorActive(7, true);
                        break;
                    case 47:
                        saveCheckpoint();
                        deactivateActors();
                        setActorActive(12, true);
                        setActorActive(11, true);
                        setActorActive(13, true);
                        setActorActive(28, true);
                        setActorActive(16, true);
                        setActorActive(22, true);
                        break;
                    case 48:
                        setActorActive(30, true);
                        break;
                    case 49:
                        setActorActive(31, true);
                        setActorActive(27, true);
                        setActorActive(1, true);
                        break;
                    case 50:
                        advanceSilently(0, 1000);
                        break;
                    case 51:
                        stopThread(2);
                        endLevel(true);
                        break;
                    case 98:
                        startThread(2, 500);
                        break;
                }
                break;
            case 13:
                switch (region) {
                    case 37:
                        setActorActive(3, true);
                        setActorActive(4, true);
                        setActorActive(21, true);
                        setActorActive(49, true);
                        setActorActive(51, true);
                        break;
                    case 38:
                        deactivateActors();
                        setActorActive(5, true);
                        setActorActive(6, true);
                        setActorActive(23, true);
                        setActorActive(24, true);
                        setActorActive(25, true);
                        break;
                    case 39:
                        setActorActive(7, true);
                        setActorActive(10, true);
                        setActorActive(8, true);
                        setActorActive(9, true);
                        setActorActive(11, true);
                        setActorActive(26, true);
                        setActorActive(18, true);
                        setActorActive(52, true);
                        break;
                    case 40:
                        saveCheckpoint();
                        deactivateActors();
                        setActorActive(30, true);
                        setActorActive(27, true);
                        setActorActive(29, true);
                        break;
                    case 41:
                        setActorActive(13, true);
                        setActorActive(15, true);
                        setActorActive(33, true);
                        setActorActive(14, true);
                        setActorActive(48, true);
                        setActorActive(31, true);
                        setActorActive(28, true);
                        setActorActive(32, true);
                        break;
                    case 42:
                        deactivateActors();
                        setActorActive(16, true);
                        setActorActive(12, true);
                        setActorActive(34, true);
                        setActorActive(35, true);
                        setActorActive(50, true);
                        setActorActive(19, true);
                        break;
                    case 43:
                        startAiming(44);
                        break;
                    case 44:
                        setActorActive(17, true);
                        setActorActive(36, true);
                        break;
                    case 45:
                        stopThread(2);
                        endLevel(true);
                        break;
                    case 50:
                        advanceSilently(0, 1000);
                        break;
                    case 60:
                        holdCamera();
                        break;
                    case 77:
                        startThread(4, 500);
                        break;
                    case 80:
                        startThread(1, 500);
                        break;
                    case 98:
                        startThread(2, 500);
                        break;
                }
                break;
            case 14:
                switch (region) {
                    case 37:
                        setActorActive(4, true);
                        setActorActive(28, true);
                        break;
                    case 38:
                        setActorActive(27, true);
                        break;
                    case 39:
                        setActorActive(29, true);
                        setActorActive(6, true);
                        setActorActive(7, true);
                        setActorActive(23, true);
                        setActorActive(36, true);
                        break;
                    case 40:
                        setActorActive(8, true);
                        setActorActive(11, true);
                        setActorActive(9, true);
                        setActorActive(10, true);
                        setActorActive(30, true);
                        break;
                    case 41:
                        setActorActive(13, true);
                        setActorActive(15, true);
                        setActorActive(12, true);
                        setActorActive(14, true);
                        setActorActive(16, true);
                        setActorActive(31, true);
                        setActorFrozen(31, true);
                        break;
                    case 42:
                        saveCheckpoint();
                        deactivateActors();
                        setActorActive(17, true);
                        setActorActive(25, true);
                        setActorActive(22, true);
                        setActorFrozen(22, true);
                        setActorActive(24, true);
                        break;
                    case 43:
                        setActorActive(18, true);
                        setActorActive(35, true);
                        break;
                    case 44:
                        setActorActive(19, true);
                        setActorActive(20, true);
                        setActorActive(21, true);
                        setActorActive(33, true);
                        setActorActive(34, true);
                        break;
                    case 45:
                        endLevel(true);
                        break;
                    case 47:
                        setActorActive(32, true);
                        break;
                    case 50:
                        advanceSilently(0, 1000);
                        break;
                    case 60:
                        holdCamera();
                        break;
                }
                break;
            case 15:
                switch (region) {
                    case 70:
                        startThread(1, 500);
                        setActorActive(2, true);
                        setActorActive(3, true);
                        setActorActive(5, true);
                        setActorActive(4, true);
                        break;
                }
                break;
        }
    }


    /**
     * Returns to the stage 0 command set and clears bestScores and dialogShown in place. Both arrays must
     * already exist, or the length read throws NullPointerException. The loaded tables, buffer,
     * player and gameMode are left as they are.
     */
    private static void resetProgress() {
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        // State 0 routes later commands to the first command set in enterRegion.
        stage = 0;
        for (int i = 0; i < dialogShown.length; i++) {
            dialogShown[i] = false;
        }
    }


	/**
	 * While the loading screen is shown, only text scrolling and 4, 7 or 9 are handled, and no
	 * per-screen handling runs.
	 */
	private static void handleScreenKey(int keyCode) {
		if (isMusicMuted()) {
			if (!scrollText(keyCode, false) && (7 == keyCode || 4 == keyCode || 9 == keyCode)) {
				if (loadProgress >= 1000) {
					loadDismissed = true;
				}
				clearKeys();
			}
			return;
		}

		switch (screenState) {
		case 3:
			if (keyCode == 9) {
				shutdown();
			}
			break;

		case 5:
			if (!scrollText(keyCode, false)
					&& (keyCode == 8 || keyCode == 9)) {
				if (returnToHelp) {
					setScreen(17, true, false);
					returnToHelp = false;
				} else {
					setScreen(4, true, false);
				}
			}
			break;

		case 7:
			int command = -1;
			switch (keyCode) {
			case 7:
			case 4:
				appendPendingChar();
				if (!isInputEmpty()) {
					command = 5;
				}
				break;

			case 9:
			case 8:
				if ('\0' != lastChar) {
					lastChar = '\0';
				} else if (inputBuffer.length() > 0) {
					inputBuffer.deleteCharAt(inputBuffer.length() - 1);
				}
				break;

			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				// each number key cycles through its own set of characters
				int charSetIndex = (keyCode - 11) + 66;
				String chars = texts[charSetIndex];
				if (keyCode == lastInputKey && '\0' != lastChar
						&& 1 < chars.length()) {
					int idx = chars.indexOf(lastChar);
					lastChar = chars
							.charAt(-1 == idx ? 0 : (idx + 1) % chars.length());
				} else {
					appendPendingChar();
					if (inputBuffer.length() < maxInputLength) {
						lastChar = chars.charAt(0);
					}
				}
				lastInputKey = keyCode;
				lastInputTime = currentTime;
				break;

			default:
				break;
			}
			switch (command) {
			case 5:
				// The score stored is levelStats[0] on the final path and sumStageScores()
				// otherwise.
				insertRecord(new String(inputBuffer), survivalResult ? levelStats[0] : sumStageScores(), survivalResult);
				setScreen(14, true, false);
				if (survivalResult) {
					toggleRecordTable();
				}

				break;

			default:
				break;
			}
			break;

		case 8:
			switch (keyCode) {
			case 7:
			case 4:
				handleAction(actionCode);
				break;

			case 8:
				handleAction(cancelCode);
				break;

			case 9:
				handleAction(10);
				break;

			default:
				break;
			}
			break;

		case 11:
			if (countdown <= 0) {
				if (replaying) {
					switch (keyCode) {
					case 8:
					case 9:
						setScreen(15, true, false);
						break;

					case 4:
					case 7:
						if (stageWon && isBossStage(--stage)) {
							stage = stage - 1;
						}
						setScreen(9, true, false);
						break;
					}
				} else {
					switch (keyCode) {
					case 4:
					case 7:
						if (newRecord) {
							setScreen(7, true, false);
						} else if (survivalResult) {
							setScreen(12, true, true);
						} else if (stageWon && blinkTimer >= 15) {
							setScreen(4, true, false);
						} else {
							setScreen(9, true, false);
						}
						break;

					case 9:
					case 8:
						if (!stageWon && !newRecord) {
							setScreen(4, true, false);
						}
						break;
					}
				}
			}
			break;

		case 9:
			handleGameKey(keyCode);
			break;

		case 10:
			if (keyCode == 7 || keyCode == 4) {
				setScreen(4, true, false);
			}
			break;

		case 14:
			switch (keyCode) {
			default:
				break;

			case 8:
			case 9:
				setScreen(4, true, false);
				break;

			case 4:
			case 7:
				toggleRecordTable();
				break;
			}
			break;

		case 17:
			switch (moveSelection(keyCode)) {
			case 33:
				setScreen(4, true, false);
				break;

			case 25:
				titleText = texts[25];
				messageText = texts[47];
				setScreen(5, true, false);
				returnToHelp = true;
				break;

			case 30:
				titleText = moreGamesLabel;
				messageText = texts[64];
				setScreen(5, true, false);
				returnToHelp = true;
				break;

			case 31:
				titleText = texts[31];
				messageText = texts[61];
				setScreen(5, true, false);
				returnToHelp = true;
				break;

			case 32:
				titleText = texts[32];
				messageText = texts[60];
				setScreen(5, true, false);
				returnToHelp = true;
				break;

			default:
				break;
			}
			break;

		case 6:
			handleOptionsKey(keyCode);
			break;

		case 4:
			switch (moveSelection(keyCode)) {
			case 45:
				setScreen(14, true, false);
				break;

			case 42:
				setScreen(13, true, false);
				break;

			case 38:
				setScreen(17, true, false);
				break;

			case 39:
				titleText = texts[39];
				messageText = texts[48];
				setScreen(5, true, false);
				break;

			case 29:
				titleText = texts[29];
				messageTextId = 50;
				actionCode = 8;
				cancelCode = 9;
				setScreen(8, true, false);
				break;

			case 30:
				titleText = moreGamesLabel;
				messageText = texts[65];
				messageTextId = 65;
				actionCode = 8;
				cancelCode = 9;
				setScreen(8, true, false);
				break;

			case 24:
				titleText = texts[24];
				messageText = texts[59];
				messageTextId = 59;
				actionCode = 12;
				cancelCode = 10;
				setScreen(8, true, false);
				break;

			case 27:
				setScreen(6, true, false);
				break;

			default:
				break;
			}
			break;

		case 13:
			switch (moveSelection(keyCode)) {
			case 43:
				setScreen(12, true, true);
				break;

			case 41:
				if (stage == 0) {
					resetProgress();
					setScreen(9, true, true);
				} else {
					titleText = texts[41];
					messageTextId = 53;
					actionCode = 8;
					cancelCode = 9;
					setScreen(8, true, false);
				}
				break;

			case 46:
				setScreen(15, true, false);
				break;

			case 40:
				if (isBossStage(stage)) {
					stage = stage - 1;
				}
				setScreen(9, true, false);
				break;

			case 33:
				setScreen(4, true, false);
				break;

			default:
				break;
			}
			break;

		case 12:
			handleGameKey(keyCode);
			break;

		case 16:
			switch (keyCode) {
			case 8:
			case 9:
				setScreen(15, true, false);
				break;

			case 4:
			case 7:
				setScreen(9, true, false);
				break;
			}
			break;

		case 15:
			handleLevelListKey(keyCode);
			break;

		case 18:
			int chosenLocale = -1;
			if (keyCode == 2) {
				languageCursor++;
				languageCursor = floorMod(languageCursor, languageNames.length);
			} else if (keyCode == 0) {
				languageCursor--;
				languageCursor = floorMod(languageCursor, languageNames.length);
			} else if (keyCode == 4 || keyCode == 7) {
				chosenLocale = languageCursor;
			} else {
				languageCursor = floorMod(languageCursor, languageNames.length);
			}
			localeIndex = chosenLocale;

			if (localeIndex >= 0) {
				try {
					DataInputStream dataInputStream = new DataInputStream(instance.getClass()
							.getResourceAsStream("/Strings_"
									+ languageNames[localeIndex].substring(0, 2).toUpperCase() + ".bin"));

					busy = true;
					String[] strings = new String[dataInputStream.readShort()];
					for (int i = 0; i < strings.length; i++) {
						byte[] bytes = new byte[dataInputStream.readShort()];
						dataInputStream.readFully(bytes);
						strings[i] = new String(bytes, "ISO-8859-1");
					}
					texts = strings;
					glyphSetIndex = 0;
					dataInputStream.close();

					if (exitCode < 0) {
						exitCode = 0;
						String sign = ((MIDlet) midlet).getAppProperty("HO-Demo");
						if (null != sign && sign.toLowerCase().compareTo("WDR2G87T3E".toLowerCase()) == 0) {
							exitCode = 1;
						}
					}
					trialMode = (exitCode != 1);
					String version = midlet.getAppProperty("MIDlet-Version");
					if (null == version)
						version = "1.0";

					// replace the "%1" placeholder of the about text with the version
					formatArgs[0] = version;
					String aboutText = new String(texts[48]);
					if (null != formatArgs) {
						String placeholder = "%" + 1;
						int idx = aboutText.indexOf(placeholder);
						if (idx >= 0) {
							String rest = aboutText.substring(idx + placeholder.length());
							String value = null == formatArgs[0] ? "null" : formatArgs[0].toString();
							aboutText = aboutText.substring(0, idx) + value + rest;
						}
					}
					texts[48] = aboutText;

					moreGamesLabel = getLabelProperty(localeCodes[localeIndex]);

					scoreRecordNames = new String[5];
					survivalRecordNames = new String[5];
					for (int i = 0; i < 5; i++) {
						scoreRecordNames[i] = texts[i + 85];
						survivalRecordNames[i] = texts[i + 85];
					}
					scoreRecordValues = new int[] {
							10000, 9000, 8000, 6000, 4000 };
					survivalRecordTimes = new int[] {
							5000, 4000, 3000, 2000, 1000 };

					bestScores = new int[16];
					levelStats = new int[5];
					resetProgress();
					loadRecords();

					busy = false;
				} catch (Exception e) {
					e.printStackTrace();
				}

				titleText = null;
				messageTextId = 56;
				actionCode = 8;
				cancelCode = 9;
				setScreen(8, true, false);
			}
			break;
		}
	}


	private static void setScreen(int newScreen, boolean updateScreen, boolean redraw) {
		nextScreen = newScreen;
		forceRefresh = redraw;
		if (!updateScreen)
			return;

		int currentScreen = screenState;

		// screenState stays 0 during the switch. handleScreenKey has no case 0, so keys that arrive in
		// the meantime do nothing.
		screenState = 0;

		if (forceRefresh) {
			repaintNow();
		}

		switch (currentScreen) {
		case 3:
			clearImageCache();
			releaseImage(14);
			releaseImage(17);
			break;

		case 16:
			menuLabels = null;
			menuValues = null;
			headerHeight = 0;
			break;

		case 11:
			menuLabels = null;
			menuValues = null;
			headerHeight = 0;
			if (replaying && stageWon && previousBest > bestScores[blinkTimer]) {
				bestScores[blinkTimer] = previousBest;
			}
			break;

		case 7:
			inputBuffer = null;
			numpadDirections = true;
			break;

		case 12:
			unloadStage();
			spawnPoints = null;
			break;

		case 9:
			unloadStage();
			break;

		case 5:
			clearText();
			break;

		case 4:
			setItems(null);
			break;

		case 13:
			setItems(null);
			break;

		case 6:
			setItems(null);
			break;

		case 14:
			menuLabels = null;
			menuValues = null;
			break;

		case 17:
			setItems(null);
			break;

		case 8:
			clearText();
			break;

		case 15:
			textLines = null;
			messageText = null;
			break;

		default:
			break;
		}

		clearKeys();

		switch (newScreen) {
		case 3:
			retainImage(14);
			retainImage(17);
			loadRetainedImages();
			restoreDefaultImages();
			for (int i = 0; i < frameSequence.length; i++) {
				if (frameSequence[i] != -1) {
					cachePaletteImage(17, frameSequence[i]);
				}
			}
			break;

		case 9:
			loadStage();
			break;

		case 5:
			layoutText();
			break;

		case 10:
			requestSound(3);
			break;

		case 4:
			checkpointSaved = false;
			if (!isMusicPlaying(0)) {
				requestSound(0);
			}

			if (trialMode && isBuyAvailable(true)) {
				setItems(demoItems);
			} else if (isBuyAvailable(true)) {
				setItems(altItems);
			} else {
				setItems(normalItems);
			}
			break;

		case 13:
			int[] items = playMenuItems;
			// playMenuItems itself is untouched, since removeValue returns a new array.
			if (stage == 0 || stage == 16) {
				items = removeValue(items, 40);
			}
			if (stage == 0) {
				items = removeValue(items, 46);
			}
			setItems(items);
			titleText = texts[42];
			break;

		case 6:
			openOptionsMenu();
			break;

		case 15:
			buildLevelList();
			break;

		case 14:
			showSurvivalRecords = false;
			fillRecordTable();
			break;

		case 12:
			initSurvival();
			break;

		case 16:
			titleText = texts[46];
			menuLabels = new String[2];
			menuValues = new String[2];
			menuLabels[0] = texts[83];
			menuValues[0] = new StringBuffer().append("").append(bestScores[stage]).toString();
			menuLabels[1] = texts[84];
			menuValues[1] = new StringBuffer().append("").append(sumStageScores()).toString();
			headerHeight = 20;
			break;

		case 17:
			if (trialMode && isBuyAvailable(true)) {
				setItems(itemListDemo);
			} else if (isBuyAvailable(true)) {
				setItems(itemListAlt);
			} else {
				setItems(itemListNormal);
			}
			activeItems = refreshToggles(activeItems);
			titleText = texts[38];
			break;

		case 7:
			(inputBuffer = new StringBuffer()).append(texts[92]);
			lastChar = '\0';
			maxInputLength = 8;
			numpadDirections = false;
			break;

		case 8:
			showCurrentText();
			break;

		case 11:
			prepareResults();
			break;
		}

		currentTime = System.currentTimeMillis();
		screenState = nextScreen;
	}


	private static void setItems(int[] items) {
		activeItems = items;
		navIndex = 0;
		lastVisible = firstVisible = 0;
	}


	private static void drawPopupList(Graphics g, int x, int y, int w, int h, String title) {
		if (null == activeItems) {
			return;
		}
		int totalItems = Math.min(4, activeItems.length);

		int totalHeight = 22 * totalItems + 22 + 2 * 7;
		int listY = 32 + (208 - 67 - totalHeight) / 2;
		int listTop = listY + 22 + 7;

		drawFrame(g, 16, listY, 144, totalHeight);

		lastVisible = Math.min(firstVisible + totalItems, activeItems.length);

		if (activeItems.length > totalItems) {
			drawText(g, title, 1, 88, listTop - 7 - 11, 3);

			g.setColor(16776960);

			g.drawLine(176 / 2 - 4, listTop - 1, 176 / 2, listTop - 1 - 4);
			g.drawLine(176 / 2 + 4, listTop - 1, 176 / 2, listTop - 1 - 4);

			g.drawLine(176 / 2 - 4, listTop + totalItems * 22, 176 / 2, listTop + totalItems * 22 + 4);
			g.drawLine(176 / 2 + 4, listTop + totalItems * 22, 176 / 2, listTop + totalItems * 22 + 4);
		} else {
			drawText(g, title, 1, 88, listTop - 11, 3);
		}

		for (int i = firstVisible; i < lastVisible; i++) {
			String label = texts[activeItems[i]];
			int itemY = listTop + (i - firstVisible) * 22;

			boolean isSelected = (navIndex == i);
			int font = isSelected ? 1 : 2;

			int barHeight = 22;
			int barX = 23;
			int barWidth = 130;
			// unselected items are drawn narrower
			if (!isSelected) {
				barX += 5;
				barWidth -= 10;
			}

			drawHorizontalBar(g, barX, itemY, barWidth, barHeight);

			drawText(g, label, font, barX + barWidth / 2, itemY + 3, 17);
		}
	}


	private static void drawMenuList(Graphics g) {
		lastVisible = activeItems.length;
		lastVisible = Math.min(firstVisible + 4, activeItems.length);

		if (activeItems.length > 4) {
			g.setColor(16776960);

			g.drawLine(44 + 7, 104 - 13, 44 + 11, 104 - 17);
			g.drawLine(52 + 7, 104 - 13, 44 + 11, 104 - 17);

			g.drawLine(51, 180, 55, 184);
			g.drawLine(59, 180, 55, 184);
		}

		if (activeItems == demoItems || (trialMode && activeItems == normalItems)) {
			if ((demoBlinkTick++ & 0xF) < 8) {
				drawText(g, "Demo", 3, 2 + 2, 8, 6);
			}
		}

		int yOff = 0;
		for (int j = firstVisible; j < lastVisible; j++) {
			int xOff = (j == navIndex) ? 8 : 0;
			int itemY = yOff * 22 + 2 * 46;

			drawHorizontalBar(g, 0 - 8, itemY, 126 + xOff, 22);

			if (activeItems[j] != 30 && activeItems[j] != 24) {
				drawText(g, texts[activeItems[j]], (j == navIndex) ? 3 : 2, 0 + 4 + xOff, itemY + 12,
						6);
			} else {
				drawText(g, moreGamesLabel, (j == navIndex) ? 3 : 2, 0 + 4 + xOff, itemY + 12,
						6);
			}
			yOff++;
		}
	}


	private static void drawSoftKeys(Graphics g, String leftKey, String rightKey) {
		g.setColor(3352860);
		g.fillRect(0, 208 - 14, 176, 14);

		g.setColor(8488839);
		g.drawLine(0, 208 - 14, 176, 208 - 14);

		if (null != leftKey)
			drawText(g, leftKey, 0, 0 + 1, 208 - 14 + 9, 6);
		if (null != rightKey) {
			drawText(g, rightKey, 0, 176 - 1, 208 - 14 + 9, 10);
		}
	}


	private static int moveSelection(int keyCode) {
		if (null == activeItems)
			return -1;
		if (0 == activeItems.length)
			return -1;
		if (0 == lastVisible)
			return -1;

		if (keyCode == 2) {
			navIndex++;
		} else if (keyCode == 0) {
			navIndex--;
		} else {
			if (keyCode == 4 || keyCode == 7) {
				return activeItems[navIndex];
			}
			if (keyCode == 8 || keyCode == 9) {
				return 33;
			}
		}

		navIndex = floorMod(navIndex, activeItems.length);

		if (navIndex < firstVisible)
			firstVisible = navIndex;
		if (navIndex >= lastVisible) {
			firstVisible = navIndex - (lastVisible - firstVisible - 1);
		}

		return -1;
	}


	private static int[] removeValue(int[] arr, int val) {
		int n = 0;
		for (int i = 0; i < arr.length; i++) {
			if (val != arr[i])
				n++;
		}
		int[] subset = new int[n];
		int j = 0;
		for (int k = 0; k < arr.length; k++) {
			if (val != arr[k])
				subset[j++] = arr[k];
		}
		return subset;
	}


	private static void drawBackground(Graphics g) {
		g.setColor(4589575);
		g.fillRect(0, 0, 176, 208);

		if (isBaseImageLoaded(0)) {
			drawAt(g, 425, (176 / 2), (208 / 2));
		}
	}


	private static void drawTitle(Graphics g) {
		keepBarWidth = true;
		drawHorizontalBar(g, 8, 4, 159, 22);
		keepBarWidth = false;

		if (measureText(2, titleText) >= 143) {
			String segment = "";
			int spacePos = titleText.indexOf(" ");
			int savePos;
			// find the last space before which the title still fits
			do {
				savePos = spacePos;
				if ((spacePos = titleText.indexOf(" ", spacePos + 1)) != -1) {
					segment = titleText.substring(0, spacePos);
				}
			} while (measureText(2, segment) <= 143 && spacePos != -1);

			String segment1 = titleText.substring(0, savePos);
			String segment2 = titleText.substring(savePos);

			int flashingPeriod = 512;
			if ((System.currentTimeMillis() & ((flashingPeriod * 2) - 1)) < flashingPeriod) {
				drawText(g, segment1, 2, 87, 12 + 4, (1 | 2));
			} else {
				drawText(g, segment2, 2, 87, 12 + 4, (1 | 2));
			}
			statusLevel++;
		} else {
			drawText(g, titleText, 2, 87, 12 + 4, (1 | 2));
		}
	}


    /**
     * draw single frame
     */
    private static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0x890000);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(x, y, w, h);
        drawAt(graphics, 412, x, y);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0x000000);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(0x818787);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        drawAt(graphics, 407, x, y);
        drawAt(graphics, 408, x + w, y);
        drawAt(graphics, 409, x, y + h);
        drawAt(graphics, 410, x + w, y + h);
    }


    /**
     * draw horizontal bar
     */
    private static void drawHorizontalBar(Graphics g, int x, int y, int w, int h) {
        int w2 = w;
        // widen the bar to fit the label in the current language
        if ((screenState == 4 || screenState == 17 || screenState == 13 || screenState == 6) && keepBarWidth == false) {
            if (localeIndex == 0) {
                if (trialMode)
                    w2 = w2 + 16;
            } else if (localeIndex == 1) {
                w2 = w2 + 21;
            } else if (localeIndex == 2) {
                w2 = w2 + 49;
            } else if (localeIndex == 3) {
                w2 = w2 + 35;
            } else if (localeIndex == 4) {
                w2 = w2 + 21;
            }
        }
        int segmentCount = (Math.max(0, w2 - getSpriteWidth(418) - getSpriteWidth(420)) / getSpriteWidth(419)) + 1;
        int cy = y + (h / 2);
        int i1 = 0;
        int px = (x + getSpriteWidth(418)) + (getSpriteWidth(419) / 2);
        while (i1 < segmentCount) {
            drawAt(g, 419, px, cy);
            i1++;
            px += getSpriteWidth(419);
        }
        drawAt(g, 418, x + (getSpriteWidth(418) / 2), cy);
        drawAt(g, 420, (x + w2) - (getSpriteWidth(420) / 2), cy);
    }


    /**
     * draw background picture and theme color
     */
    private static void drawBackground(Graphics g, boolean drawCorner) {
        g.setColor(0x460807);
        g.fillRect(0, 0, 176, 208);
        if (!isBaseImageLoaded(0)) {
            return;
        }
        short partWidth = getSpriteWidth(426);
        int copies = (176 / partWidth) + (0 != (176 % partWidth) ? 1 : 0);
        for (int x = 0; x < copies; x++)
            drawAt(g, 426, x * partWidth, 208);
        if (drawCorner) {
            drawAt(g, 427, 176, 208);
        }
    }


    /**
     * draw vertical bar
     */
    private static void drawVerticalBar(Graphics g, int x, int y, int w, int h, int thumbOffset) {
        int segmentCount = (Math.max(0, h - getSpriteHeight(421) - getSpriteHeight(423)) / getSpriteHeight(422)) + 1;
        x += (w / 2);
        int j = 0;
        int py = (y + getSpriteHeight(421)) + (getSpriteHeight(422) / 2);
        while (j < segmentCount) {
            drawAt(g, 422, x, py);
            j++;
            py += getSpriteHeight(422);
        }
        drawAt(g, 421, x, y + (getSpriteHeight(421) / 2));
        drawAt(g, 423, x, (y + h) - (getSpriteHeight(423) / 2));
        short thumbHeight = getSpriteHeight(424);
        // The thumb moves from the top (thumbOffset = 0) to h - thumbHeight below it (thumbOffset =
        // h). With h = 135, thumbHeight = 15 and thumbOffset = 60, the offset is 120 * 60 / 135 = 53.
        drawAt(g, 424, x, ((y + (thumbHeight / 2)) + (((h - thumbHeight) * thumbOffset) / h)) + 1);
    }


    /**
     * set wrap text
     */
    private static void layoutText() {
        int lineFontId = 1;
        int h = 169;
        if (null != titleText) {
            h = 141;
        }
        int w = 124;
        textLines = wrapText(messageText, lineFontId, w);
        lineFont = lineFontId;
        lineCount = textLines.size();
        firstLine = 0;
        endLine = Math.min(lineCount, (firstLine + (h / lineHeights[lineFont])));
    }


    /**
     * clear text
     */
    private static void clearText() {
        textLines = null;
        messageText = null;
    }


    /**
     * draw text menu
     */
    private static void drawTextMenu(Graphics g) {
        drawBackground(g, false);
        drawTitle(g);

        int w = 156;
        int x = 10;
        int y = 27;
        int h = 152;
        drawFrame(g, x, y, w, h);

        int textTop = titleText == null ? 4 : 32;
        int textX = 22;
        int lineH = lineHeights[lineFont];
        for (int i = firstLine; i < endLine; i++)
            drawText(g, (String) textLines.elementAt(i), lineFont, textX, textTop + ((i - firstLine) * lineH), 20);

        int x1 = 151;
        int y1 = 34;
        int w1 = 4;
        int h1 = 135;
        if ((endLine - firstLine) != lineCount)
            drawVerticalBar(g, x1, y1, w1, h1, (firstLine * h1) / (lineCount + firstLine - endLine));
        drawSoftKeys(g, null, texts[10]);
    }


    /**
     * scroll text
     */
    private static boolean scrollText(int keyCode, boolean unused) {
        // Code 2 moves the window one line later and code 0 one line earlier. False means nothing
        // moved. scrollCursor is used as a scratch cursor here.
        if (keyCode == 2) {
            if ((scrollCursor = endLine - 1) < (lineCount - 1)) {
                if (++scrollCursor >= endLine) {
                    firstLine += 1;
                    endLine += 1;
                }
                return true;
            }
        } else if (keyCode == 0) {
            if ((scrollCursor = firstLine) > 0) {
                if (--scrollCursor < firstLine) {
                    firstLine -= 1;
                    endLine -= 1;
                }
                return true;
            }
        }
        return false;
    }


    /**
     * restore menu
     */
    private static void openOptionsMenu() {
        setItems(optionsItems);
        activeItems = refreshToggles(activeItems);
        titleText = texts[27];
    }


    /**
     * process game menu command
     */
    private static void handleOptionsKey(int command) {
        switch (moveSelection(command)) {
        case 33:
            setScreen(4, true, false);
            return;

        case 34:
            resetMusicPlayers();
            // falls through
        case 35:
            soundOn = !soundOn;
            stopAllPlayers(soundOn);
            activeItems = refreshToggles(activeItems);
            break;

        }
    }


    /**
     * refresh toggles
     */
    private static int[] refreshToggles(int[] items) {
        // Items 34 and 35 are the two faces of the sound toggle. They are rewritten in place to
        // match soundOn, and the same array is returned.
        for (int i1 = 0; i1 < items.length; i1++) {
            switch (items[i1]) {
            case 34:
            case 35:
                items[i1] = soundOn ? 34 : 35;
                break;

            }
        }
        return items;
    }


    private static boolean isInputEmpty() {
        if (inputBuffer.length() == 0 && lastChar == 0)
            return true;
        else
            return false;
    }


    private static boolean appendPendingChar() {
        if (inputBuffer.length() < maxInputLength && 0 != lastChar) {
            inputBuffer.append(lastChar);
            lastChar = 0;
            return true;
        }
        return false;
    }


    /**
     * show text
     */
    private static void showCurrentText() {
        messageText = texts[messageTextId];
        layoutText();
    }


    /**
     * handle action
     */
    private static void handleAction(int i) {
        String s2;

        // messageTextId is the index of the message text on screen, as set by showCurrentText. Each case
        // handles the reply to that dialog.
        switch (messageTextId) {
        case 23:
        case 58:
            if (i == 12 || i == 21) {
                resetSounds();
                if ((s2 = getUrlProperty(localeCodes[localeIndex])) != null) {
                    try {
                        ((MIDlet) midlet).platformRequest(s2);
                    } catch (Exception ignored) {
                    }
                }
                shutdown();
            } else if (i == 22) {
                shutdown();
            }
            return;

        case 50:
            if (i == 8) {
                if (trialMode) {
                    if (isBuyAvailable(false) == true) {
                        titleText = texts[24];
                        messageText = texts[58];
                        messageTextId = 58;
                        actionCode = 12;
                        cancelCode = 22;
                        int target = 8;
                        setScreen(8, true, false);
                        deadline = currentTime + 5000;
                    } else {
                        if (getUrlProperty(localeCodes[localeIndex]) == null) {
                            boolean flag = false;
                            if (buySetup == null) {
                                buySetup = ((MIDlet) midlet).getAppProperty("HO-BuySetup");
                            }
                            if (buySetup != null && buySetup.length() != 0) {
                                flag = buySetup.indexOf("exit") > -1;
                            }
                            if (flag) {
                                titleText = texts[24];
                                messageText = texts[57];
                                messageTextId = 57;
                                actionCode = -1;
                                cancelCode = 22;
                                int target = 8;
                                setScreen(8, true, false);
                                deadline = currentTime + 5000;
                            } else {
                                shutdown();
                            }
                        } else {
                            shutdown();
                        }
                    }
                    resetSounds();
                } else {
                    if (isBuyAvailable(false) == true) {
                        titleText = texts[23];
                        messageText = texts[23];
                        messageTextId = 23;
                        actionCode = 21;
                        cancelCode = 22;
                        int target = 8;
                        setScreen(8, true, false);
                        deadline = currentTime + 5000;
                        resetSounds();
                    } else {
                        shutdown();
                    }
                }
            } else {
                int target = 4;
                setScreen(4, true, false);
            }
            return;
        case 51:
            clearText();
            nextScreen = screenState = 9;
            if (spawnPoints != null) {
                nextScreen = screenState = 12;
            }
            if (i == 8) {
                shutdown();
            }
            return;
        case 52:
            clearText();
            nextScreen = screenState = 9;
            if (spawnPoints != null) {
                nextScreen = screenState = 12;
            }
            if (i == 8) {
                if (isBossStage(stage))
                    stage -= 1;
                checkpointSaved = false;
                // The screen to return to depends on whether blinkTimer is 17, not on spawnPoints.
                int target = blinkTimer == 17 ? 12 : 9;
                setScreen(target, true, false);
            }
            return;
        case 53:
            if (i == 8) {
                resetProgress();
                setScreen(9, true, true);
            } else {
                setScreen(13, true, false);
            }
            return;
        case 54:
            clearText();
            nextScreen = screenState = 9;
            if (spawnPoints != null) {
                nextScreen = screenState = 12;
            }
            if (i == 8) {
                restoreLevel();
                setScreen(4, true, false);
            }
            return;

        case 59:
        case 65:
            if (i == 12) {

                i = 8;

            }

            if (i == 8) {
                System.out.println("Exit is true");
                resetSounds();
                // open the purchase page before leaving
                if (isBuyAvailable(true) == true) {
                    if ((s2 = getUrlProperty(localeCodes[localeIndex])) != null) {
                        try {
                            ((MIDlet) midlet).platformRequest(s2);
                        } catch (Exception ignored) {
                        }
                    }
                }
                shutdown();
            } else {
                int target = 4;
                setScreen(target, true, false);
            }
            return;

        case 56:

            if (i == 10) {
                shutdown();
                return;
            }

            if (i == 8) {
                soundOn = true;
            } else {
                soundOn = false;
            }
            stopAllPlayers(soundOn);
            setScreen(3, true, false);
            break;
        case 57:
            if (i == 22) {
                shutdown();
                return;
            } else {
                return;
            }
        }
    }


    /**
     * load bullets
     */
    private static void loadBullets(DataInputStream in) throws IOException {
        activeBullets = new int[8][10];
        bulletTable = new int[in.readShort()][6];
        for (int i = 0; i < bulletTable.length; i++) {
            for (int j = 0; j < 6; j++) {
                bulletTable[i][j] = in.readInt();
            }
        }
        new StringBuffer().append("Bullets loaded: ").append(bulletTable.length).toString();
    }


    static void spawnBullet(int kind, int x, int y, int angle, int param) {
        int slot;
        for (slot = 0; slot < 8; slot++) {
            if (-1 == activeBullets[slot][6]) {
                break;
            }
        }
        if (slot == 8) {
            return;
        }
        int[] bullet = activeBullets[slot];
        setPolar(angle, bulletTable[kind][1]);
        bullet[0] = x;
        bullet[1] = y;
        bullet[2] = 0;
        bullet[3] = polarX;
        bullet[4] = polarY;
        bullet[5] = param;
        bullet[6] = kind;
        bullet[7] = 0;
        bullet[8] = angle;
        bullet[9] = 0;
    }


    /**
     * load effects
     */
    private static void loadEffects(DataInputStream in) throws IOException {
        short count = in.readShort();

        effectAnims = new int[count];
        effectLayers = new int[count];

        for (int i = 0; i < count; i++) {
            effectAnims[i] = in.readInt();
            effectLayers[i] = in.readInt();
        }
        activeEffects = new int[16][5];
        new StringBuffer().append("Effects loeaded: ").append(count).toString();
    }


    static final int startEffect(int effectType, int[] pos, Actor unused) {
        if (effectAnims[effectType] < 0) {
            return -1;
        }
        for (int j = 0; j < 16; j++) {
            int[] effect = activeEffects[j];
            if (-1 == effect[3]) {
                effect[3] = effectType;
                effect[4] = 0;
                effect[0] = pos[0] >> 16;
                effect[1] = pos[1] >> 16;
                effect[2] = -1;
                return j;
            }
        }
        return -1;
    }


    private static void releaseEffect(int slot) {
        if (slot == -1) {
            return;
        }
        activeEffects[slot][3] = -1;
    }


    static int getTile(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return 1;
        }
        return mapData[(row * mapWidth) + col];
    }


    /**
     * (centerX, centerY) is the centre and halfWidth, halfHeight are half extents. Cell width is
     * tileWidth and cell height is tileHeight.
     */
    static boolean isAreaBlocked(int centerX, int centerY, int halfWidth, int halfHeight) {
        collisionResult = 0;
        if (mapData == null) {
            return false;
        }
        boxA[0] = centerX - halfWidth;
        boxA[2] = centerX + halfWidth;
        boxA[1] = centerY - halfHeight;
        boxA[3] = centerY + halfHeight;
        int col1 = floorDiv(boxA[0], tileWidth);
        int col2 = floorDiv(boxA[2], tileWidth);
        int row1 = floorDiv(boxA[1], tileHeight);
        int row2 = floorDiv(boxA[3], tileHeight);
        for (int col = col1; col <= col2; col++) {
            for (int row = row1; row <= row2; row++) {
                if (isTileSolid(col, row)) {
                    boxB[0] = col * tileWidth;
                    boxB[2] = boxB[0] + tileWidth;
                    boxB[1] = row * tileHeight;
                    boxB[3] = boxB[1] + tileHeight;
                    int x = Math.max(boxA[0], boxB[0]);
                    int y = Math.max(boxA[1], boxB[1]);
                    int x2 = Math.min(boxA[2], boxB[2]);
                    int y2 = Math.min(boxA[3], boxB[3]);
                    intersectionBox[0] = x;
                    intersectionBox[1] = y;
                    intersectionBox[2] = x2;
                    intersectionBox[3] = y2;
                    boolean overlapping = x < x2 && y < y2;
                    if (overlapping) {
                        boolean blocked = true;
                        // tiles of type 3 only block on one side of their diagonal
                        if (collisionResult == 3) {
                            blocked = false;
                            if (isTileSolid(col - 1, row) && isTileSolid(col, row - 1)) {
                                if (intersectionBox[1] < ((boxB[3] - intersectionBox[0]) + boxB[0])) {
                                    blocked = true;
                                }
                            } else if (isTileSolid(col + 1, row) && isTileSolid(col, row - 1)) {
                                if ((intersectionBox[1] - boxB[1]) < (intersectionBox[2] - boxB[0])) {
                                    blocked = true;
                                }
                            } else if (isTileSolid(col + 1, row) && isTileSolid(col, row + 1)) {
                                if (intersectionBox[3] > ((boxB[3] - intersectionBox[2]) + boxB[0])) {
                                    blocked = true;
                                }
                            } else if (isTileSolid(col - 1, row) && isTileSolid(col, row + 1)) {
                                if ((intersectionBox[3] - boxB[1]) > (intersectionBox[0] - boxB[0])) {
                                    blocked = true;
                                }
                            }
                        }
                        if (blocked) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    static boolean isTileSolid(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            collisionResult = 2;
            return true;
        }

        collisionResult = mapData[(y * mapWidth) + x];

        switch (collisionResult) {
        case 1:
        case 2:
        case 3:
            return true;
        }

        return false;
    }


    static boolean moveWithCollision(int[] from, int[] to, int[] result) {
        int dist = approxHypot(from[0] - to[0], from[1] - to[1]);
        int min = Math.min(tileWidth, tileHeight);
        int steps = (dist + min - 1) / min;
        for (int step = 1; step <= steps; step++) {
            for (int i = 0; i < 3; i++) {
                tempVecA[i] = lerp(from[i], to[i], 0, steps, step);
            }
            if (!isTileSolid(floorDiv(tempVecA[0], tileWidth), floorDiv(tempVecA[1], tileHeight)) || 2 == collisionResult) {
                continue;
            }
            if (null != result) {
                result[0] = tempVecA[0];
                result[1] = tempVecA[1];
                result[2] = tempVecA[2];
            }
            return true;
        }
        return false;
    }


    private static void drawMap(Graphics g, int pass) {
        if (pass != 0) {
            return;
        }
        int startCol = Math.max(0, (g.getClipX() - cellOriginX) / cellWidth);
        int startRow = Math.max(0, (g.getClipY() - cellOriginY) / cellHeight);
        int endCol = Math.min(cellCols, startCol + (g.getClipWidth() + (cellWidth - 1)) / cellWidth + 1);
        int endRow = Math.min(cellRows, startRow + (g.getClipHeight() + (cellHeight - 1)) / cellHeight + 1);
        int idx, px, py;
        short mx = cellOriginX;
        short my = cellOriginY;
        for (int j = startRow; j < endRow; j++) {
            idx = j * cellCols + startCol;
            px = mx + cellWidth * startCol;
            py = my + cellHeight * j;
            for (int i = startCol; i < endCol; i++) {
                int slot = cellImageIds[idx] & 0xff;
                if (-1 == cellImageSlots[slot]) {
                    g.drawImage(cellImages[0], px, py, 20);
                } else if (-1 == cellImageSlots[slot]) {
                    g.fillRect(px, py, 16, 16);
                } else {
                    g.drawImage(cellImages[slot], px, py, 20);
                }
                idx++;
                px += cellWidth;
            }
        }
    }


    private static int[][] loadRoute(DataInputStream in) throws IOException {
        int[][] route = new int[in.readByte()][5];
        for (int i = 0; i < route.length; i++) {
            route[i][0] = in.readShort() << 16;
            route[i][1] = in.readShort() << 16;
            route[i][4] = in.readUnsignedByte();
        }
        computeRouteDistances(route);
        return route;
    }


    static void computeRouteDistances(int[][] route) {
        int sum = 0;

        for (int i = 1; i < route.length; i++) {
            subtractVectors(segmentVec, route[i], route[i - 1]);
            sum += vectorLength(segmentVec);
            route[i][3] = sum;
        }
    }


    static void moveAlongRoute(int[] vec, int[][] route, int distance) {
        // Interpolates within the segment that contains distance. When distance is past the end,
        // vec is left unchanged.
        for (int i = 1; i < route.length; i++) {
            if (distance <= route[i][3]) {
                lerpVector(vec, route[i - 1], route[i], route[i - 1][3], route[i][3], distance);
                return;
            }
        }
    }


    static int getRouteAngle(int[][] route, int distance, int unused) {
        for (int i = 1; i < route.length; i++) {
            if (distance <= route[i][3]) {
                int a;
                subtractVectors(routeDirVec, route[i], route[i - 1]);
                a = atan2Fixed(routeDirVec[0], routeDirVec[1]);
                // Wraps the angle into [0, FX_TWO_PI).
                a = floorMod(a, FX_TWO_PI);
                return a;
            }
        }
        // Returned when distance lies past the end of the route.
        return Integer.MIN_VALUE;
    }


    private static void loadObjectData(DataInputStream in) throws IOException {
        objectTypes = new int[in.readShort()][7];
        for (int i = 0; i < objectTypes.length; i++) {
            objectTypes[i][0] = in.readInt();
            objectTypes[i][1] = in.readInt();
            objectTypes[i][2] = in.readUnsignedShort();
            objectTypes[i][3] = in.readInt();
            objectTypes[i][4] = in.readInt();
            objectTypes[i][5] = in.readInt();
            objectTypes[i][6] = in.readInt();
        }
    }


    private static void loadLevel(DataInputStream in) throws IOException {
        actors = new Actor[in.readUnsignedByte()];
        for (int i = 0; i < actors.length; i++) {
            int typeId = in.readUnsignedByte();
            // typeId indexes objectTypes, so loadObjectData must run before this.
            Actor actor = actors[i] = new Actor(objectTypes[typeId][0]);
            actor.index = i;
            actor.typeId = typeId;
            actor.typeData = objectTypes[typeId];
            actor.spawnX = in.readShort();
            actor.spawnY = in.readShort();
            actor.spawnGroup = in.readShort();
            actor.spawnRoute = in.readByte();
        }
        new StringBuffer().append("Objects loaded: ").append(actors.length).toString();
        routes = new int[in.readShort()][][];
        for (int i = 0; i < routes.length; i++) {
            routes[i] = loadRoute(in);
        }
        new StringBuffer().append("Routes loaded: ").append(routes.length).toString();
        for (int i = 0; i < actors.length; i++) {
            actors[i].init();
        }
        player = actors[0];
        bossActor = findFirstActorOfCategory(15);
        player.setActive(true);
    }


    private static Actor findFirstActorOfCategory(int category) {
        for (int i = 0; i < actors.length; i++) {
            Actor actor;
            if ((actor = actors[i]).category != category || actor.isRemoved()) {
                continue;
            }
            return actor;
        }
        return null;
    }


    static Actor findTargetObject(int kind) {
        return findObjectOfTypeFrom(25, 0);
    }


    private static Actor findObjectOfTypeFrom(int kind, int startIndex) {
        // The search starts at startIndex, so a caller can resume just past the previous match.
        for (int i = startIndex; i < actors.length; i++) {
            if (actors[i].typeId == kind) {
                return actors[i];
            }
        }
        return null;
    }


    private static int countObjectsOfType(int kind) {
        int count = 0;

        for (int i = 0; i < actors.length; i++) {
            if (actors[i].typeId == kind) {
                count++;
            }
        }
        return count;
    }


    private static void loadEnemies(DataInputStream in) throws IOException {
        short count = in.readShort();
        actorStats = new int[count][7];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 7; j++) {
                actorStats[i][j] = in.readInt();
            }
        }
        new StringBuffer().append("Enemies loaded: ").append(count).toString();
    }


    private static void loadEmitters(DataInputStream stream) throws IOException {
        short count;
        emitters = new int[count = stream.readShort()][3];

        for(int i = 0; i < count; ++i) {
            for(int j = 0; j < 3; ++j) {
                emitters[i][j] = stream.readInt();
            }
        }

        new StringBuffer().append("Emitters loaded: ").append(count).toString();
    }


    static void alignPlayerToActor() {
        player.setAction(0);
        player.snapped = true;
        Actor target;
        int y = (target = actors[actorIndex]).pos[1] - player.bounds[4];
        int x = target.pos[0];
        switch(target.typeId) {
            case 19:
                x += player.bounds[3];
                break;
            case 20:
                x -= player.bounds[3];
        }

        player.moveTo(x, y);
        setActivity(-1);
    }


    static void endHang() {
        if (0 == modeStep) {
            return;
        }
        modeStep = 2;
    }


    private static void updateActivity() {
        int x;
        int y;
        switch(gameMode) {
            case 0:
                if (player.isHanging()) {
                    player.stopHanging();
                }

                if (player.isCarrying()) {
                    player.drop(true);
                }

                x = actors[actorIndex].pos[0];
                y = actors[actorIndex].pos[1];
                player.speed = 0;
                player.setPosition(x >> 16, y >> 16);
                player.setDrawLayer(6);
                player.setControlMode(6);
                player.setAction(0);
                buffer[0] = x;
                buffer[1] = y - 9830400;
                spawnTimer = 4000;
                int group = actors[actorIndex].group;
                int start = 0;

                // Needs three actors from findObjectOfTypeFrom(4, ...) sharing the group of
                // actors[actorIndex]. Each search resumes after the previous match, so the three
                // are distinct and come in index order.
                for(int i = 0; i < 3; ++i) {
                    do {
                        spawnTemplates[i] = findObjectOfTypeFrom(4, start);
                        start = spawnTemplates[i].index + 1;
                    } while(spawnTemplates[i].group != group);
                }

                spawnedCount = 0;
                setCameraPosition(x >> 16, (y >> 16) - 150, 320);
                break;
            case 1:
                Actor target;
                y = (target = actors[actorIndex]).pos[1] + player.bounds[4];
                x = target.pos[0];
                switch(target.typeId) {
                    case 19:
                        x -= player.bounds[3];
                        break;
                    case 20:
                        x += player.bounds[3];
                }

                player.speed = 0;
                player.velocity[0] = 0;
                player.velocity[1] = 0;
                player.pos[0] = x;
                player.pos[1] = y;
                player.resetMotion();
                player.updateBounds();
                player.setAction(17);
                break;
            case 2:
                actors[actorIndex].activate();
                setActivity(-1);
                break;
            case 3:
                player.pickUp(actors[actorIndex]);
                setActivity(-1);
        }

    }


    static void setActivity(int activity) {
        if (gameMode != -1) {
            switch(gameMode) {
                case 0:
                    player.setDrawLayer(1);
                    player.setControlMode(0);
                    player.setAction(0);
                    setCameraCentered(false);

                    for(int i = 0; i < spawnTemplates.length; ++i) {
                        spawnTemplates[i] = null;
                    }
            }
        }

        gameMode = activity;
        modeStep = 0;
        actorIndex = -1;
        modeTime = 0;
        new StringBuffer().append("Activity_SetCurrent: ").append(activity).toString();
    }


    private static boolean setInGameMenuOpen(boolean enable) {
        // Enabling is refused while updatesBlocked is set; disabling always succeeds.
        if (enable && updatesBlocked) {
            return false;
        } else {
            inGameMenuOpen = enable;
            activeMenuItem = -1;
            if (inGameMenuOpen) {
                setItems(inGameMenuItems);
                resetSounds();
            } else {
                setItems(null);
                clearKeys();
                requestSound(4);
            }

            return true;
        }
    }


    private static void closeLetterbox() {
        letterboxClosing = true;
        letterboxActive = true;
        letterboxHeight = 0;
        letterboxSpeed = 55;
        letterboxTarget = 27;
    }


    private static void setCameraTarget(int targetIndex, int speed) {
        focusActor = actors[targetIndex];
        if (0 == speed) {
            updateCameraTarget();
            cameraFixedX = cameraTargetX;
            cameraFixedY = cameraTargetY;
            ammo2 = cameraFixedX >> 16;
            cameraScreenY = cameraFixedY >> 16;
            speed = 320;
        }

        cameraSpeed = speed << 16;
    }


    /**
     * x and y are in pixels and are stored as 16.16; focusActor is cleared so updateCameraTarget no
     * longer follows an actor.
     */
    private static void setCameraPosition(int x, int y, int speed) {
        focusActor = null;
        cameraTargetX = x << 16;
        cameraTargetY = y << 16;
        if (0 == speed) {
            cameraFixedX = cameraTargetX;
            cameraFixedY = cameraTargetY;
            ammo2 = x;
            cameraScreenY = y;
            speed = 320;
        }

        cameraSpeed = speed << 16;
    }


    private static void setCameraCentered(boolean immediate) {
        setCameraTarget(player.index, immediate ? 0 : 320);
    }


    static void setCameraOffset(int x, int y) {
        shakeTimer = x;
        shakeAmount = y;
    }


    // Coordinates are 16.16 fixed point.
    private static void updateCameraTarget() {
        if (null == focusActor) {
            return;
        }

        cameraTargetX = focusActor.pos[0];
        cameraTargetY = focusActor.pos[1];
        if (focusActor == player) {
            cameraTargetY += focusActor.bounds[4];
            // The horizontal lead of 44 px (2883584 = 44 << 16) goes left when pos[2] is strictly
            // between FX_PI_HALF and 308832 (three quarter turns), and right otherwise.
            if (player.pos[2] > FX_PI_HALF && player.pos[2] < 308832) {
                cameraTargetX -= 2883584;
            } else {
                cameraTargetX += 2883584;
            }

            if (!player.isHanging()) {
                cameraTargetY -= 3407872;
            }
        }

        int marginX = shakeOffsetX << 16;
        int marginY = runSpeed << 16;
        // The limits are set by loadStage: cameraMinX is the left edge and cameraMaxX is mapWidth
        // * tileWidth. The margin is shakeOffsetX, 88 px, so the target stays at least 88 px
        // inside each edge.
        cameraTargetX = Math.max(cameraMinX + marginX, Math.min(cameraMaxX - marginX, cameraTargetX));
        cameraTargetY = Math.max(marginY + 0, Math.min(cameraMaxY - marginY, cameraTargetY));
    }


    static Actor findActorAt(int x, int y, int width, int height, int unused, int excludeFlags) {
        for(int i = 0; i < actors.length; ++i) {
            Actor actor;
            if (0 != ((actor = actors[i]).flags & 8) && 0 == (actor.flags & excludeFlags) && actor.intersects(x, y, width, height)) {
                return actor;
            }
        }

        return null;
    }


    private static void loadMissions(DataInputStream stream) throws IOException {
        short count;
        missionLevels = new int[count = stream.readShort()];
        missionNameTexts = new int[count];
        missionMessageTexts = new int[count];
        missionTilesets = new int[count][];
        missionImages = new int[count][];
        missionPalettes = new int[count][];

        for(int i = 0; i < count; ++i) {
            missionLevels[i] = stream.readInt();
            missionNameTexts[i] = stream.readInt();
            missionMessageTexts[i] = stream.readInt();
            missionTilesets[i] = readIntArray(stream);
            missionImages[i] = readIntArray(stream);
            int length = stream.readShort() << 1;
            missionPalettes[i] = new int[length];

            for(int j = 0; j < length; ++j) {
                missionPalettes[i][j] = stream.readInt();
            }
        }

        new StringBuffer().append("Missions loaded: ").append(count).toString();
    }


    private static String getLevelName(int level) {
        return texts[missionNameTexts[findMissionIndex(level)]];
    }


    private static int[] getMissionImages(int level) {
        return missionImages[findMissionIndex(level)];
    }


    private static int findMissionIndex(int level) {
        for(int i = 0; i < missionLevels.length; ++i) {
            if (missionLevels[i] == level) {
                return i;
            }
        }

        new StringBuffer().append("!!! Can't find mission for level: ").append(level).toString();
        return -1;
    }


    private static boolean isMusicMuted() {
        if (!loadDismissed) {
            return true;
        } else {
            return false;
        }
    }


    private static void setLoadProgress(int progress) {
        if (progress < loadProgress) {
            return;
        }

        loadProgress = progress;
        repaintNow();
    }


    private static void clearMessages() {
        if (currentMessage != null) {
            clearMessageEntry(currentMessage);
        }

        currentMessage = null;
        currentLines = null;
        messageTimer = 0;
        messageScroll = 0;
        messageQueue.removeAllElements();
    }


    private static void insertMessage(int position, String title, String text, int value) {
        Object[] entry;
        (entry = new Object[4])[0] = title;
        entry[2] = text;
        entry[1] = new Integer(value);
        messageQueue.insertElementAt(entry, position);
    }


    private static boolean hasCurrentMessage() {
        if (currentMessage == null) {
            return false;
        } else if (null != currentMessage[0]) {
            return true;
        } else {
            return false;
        }
    }


    private static void clearMessageEntry(Object[] entry) {
        String text;
        // Removing the message whose text is texts[108] clears hpBarFlashing; texts[109] clears
        // energyBarFlashing.
        if ((text = (String)entry[2]).equals(texts[108])) {
            hpBarFlashing = false;
        } else if (text.equals(texts[109])) {
            energyBarFlashing = false;
        }

    }


    private static void loadTriggers(DataInputStream stream) throws IOException {
        dialogLines = new int[(dialogRepeatable = new boolean[stream.readShort()]).length][][];
        dialogDisabled = new boolean[dialogRepeatable.length];
        dialogShown = new boolean[dialogRepeatable.length];

        for(int i = 0; i < dialogRepeatable.length; ++i) {
            dialogRepeatable[i] = stream.readBoolean();
            dialogDisabled[i] = stream.readBoolean();
            dialogLines[i] = new int[stream.readShort()][3];

            for(int j = 0; j < dialogLines[i].length; ++j) {
                dialogLines[i][j][0] = stream.readInt();
                dialogLines[i][j][1] = stream.readInt();
                dialogLines[i][j][2] = stream.readShort();
            }
        }

    }


    private static void loadStage() {
        int i;
        releaseImage(0);
        updatesBlocked = false;
        String title = getLevelName(blinkTimer = stage);
        String message = texts[missionMessageTexts[findMissionIndex(blinkTimer)]];
        loadProgress = 0;
        loadDismissed = false;
        titleText = title;
        messageText = message;
        layoutText();
        setLoadProgress(0);
        gameMode = -1;
        modeStep = 0;

        for(i = 0; i < 8; ++i) {
            activeBullets[i][6] = -1;
        }

        for(i = 0; i < activeEffects.length; ++i) {
            releaseEffect(i);
        }

        letterboxActive = false;
        currentRegion = -1;

        for(i = 0; i < regionPending.length; ++i) {
            regionPending[i] = true;
        }

        resetSounds();
        setLoadProgress(100);
        Thread.yield();

        try {
            int[] tilesets = missionTilesets[findMissionIndex(blinkTimer)];
            int[] extraImages = getMissionImages(blinkTimer);
            int[] palettePairs = missionPalettes[findMissionIndex(blinkTimer)];
            DataInputStream stream = openResource("/Levels.bin", blinkTimer);
            stream.readShort();
            cellOriginX = stream.readShort();
            cellOriginY = stream.readShort();
            cellWidth = stream.readShort();
            cellHeight = stream.readShort();
            cellCols = stream.readShort();
            cellRows = stream.readShort();
            cellOriginX -= cellWidth >> 1;
            cellOriginY -= cellHeight >> 1;
            cellImageSlots = readShortArray(stream);
            cellImageIds = new byte[cellCols * cellRows];
            stream.readFully(cellImageIds);
            cellImages = new Image[256];

            for(i = 0; i < tilesets.length; ++i) {
                Thread.yield();
                retainImage(tilesets[i]);
                loadRetainedImages();
                Image cellImage = null;

                for(int cell = 0; cell < cellImageIds.length; ++cell) {
                    int slot = cellImageIds[cell] & 0xff;
                    short part;
                    if ((part = cellImageSlots[slot]) != -1) {
                        int partIndex = part & 0xffff;
                        if (null == cellImages[slot]) {
                            if (cellImage == null) {
                                cellImage = Image.createImage(cellWidth, cellHeight);
                            }

                            if (drawSprite(cellImage.getGraphics(), partIndex, -partData[partIndex << 2], -partData[(partIndex << 2) + 1], 8)) {
                                cellImages[slot] = cellImage;
                                cellImage = null;
                            }
                        }
                    }
                }

                releaseImage(tilesets[i]);
            }

            Thread.yield();
            // tileWidth and tileHeight become the per-cell scale; multiplied by mapWidth and
            // mapHeight they give the camera's right and bottom limits.
            tileWidth = stream.readInt() << 4;
            tileHeight = stream.readInt() << 4;
            tileWidthShift = ceilLog2(tileWidth);
            tileHeightShift = ceilLog2(tileHeight);

            if (stream.readByte() > 0) {
                stream.readShort();
                stream.readShort();
                mapWidth = stream.readShort();
                mapHeight = stream.readShort();
                if (mapWidth > 0 && mapHeight > 0) {
                    mapData = new byte[mapWidth * mapHeight];
                    stream.readFully(mapData);
                }
            }

            stream.close();
            int pixels = 0;

            for(i = 0; i < imageUseCounts.length; ++i) {
                if (null != images[i]) {
                    pixels += images[i].getWidth() * images[i].getHeight();
                }
            }

            imagePixels = pixels;
            setLoadProgress(300);
            Thread.yield();

            for(i = 0; i < extraImages.length; ++i) {
                retainImage(extraImages[i]);
            }

            loadRetainedImages();
            setLoadProgress(500);
            Thread.yield();
            new StringBuffer().append("Tilesets use ").append(imagePixels >> 9).append(" kbytes").toString();
            restoreDefaultImages();

            for(i = 0; i < palettePairs.length; i += 2) {
                cachePaletteImage(palettePairs[i], palettePairs[i + 1]);
            }

            setLoadProgress(600);
            DataInputStream levelStream;
            loadLevel(levelStream = openResource("/Levels.bin", blinkTimer + 16 + 2));
            levelStream.close();
        } catch (Exception e) {
        }

        setLoadProgress(700);
        Thread.yield();
        // For levels where isBossStage(stage) holds, the level stats are left as they are and the
        // checkpoint is not restored.
        if (!isBossStage(stage)) {
            resetLevelStats();
        }

        // hideHudCounter holds only on stages 14 and 15.
        hideHudCounter = blinkTimer == 14 || blinkTimer == 15;
        if (isBossStage(stage)) {
            System.out.println("Boss level started");
            if (checkpointShots > 0) {
                Actor.music = checkpointShots;
            }
        }

        if (!isBossStage(stage)) {
            Actor.music = 36;
            if (checkpointSaved) {
                player.setPosition(checkpointX, checkpointY);
                // Requires checkpointStats and levelStats to have at least five entries.
                System.arraycopy(checkpointStats, 0, levelStats, 0, 5);
                Actor.music = checkpointShots;
            }
        }

        cameraMinX = 0;
        comboCount = 0;
        cameraMaxX = mapWidth * tileWidth;
        cameraMaxY = mapHeight * tileHeight;
        shakeOffsetX = 88;
        runSpeed = 87;
        shakeTimer = 0;
        setCameraCentered(true);
        setLoadProgress(800);
        Thread.yield();
        resetStage();
        setLoadProgress(900);
        Thread.yield();
        setLoadProgress(1000);
    }


    private static void unloadStage() {
        inGameMenuOpen = false;
        clearMessages();
        setActivity(-1);

        for(int i = 0; i < actors.length; ++i) {
            actors[i].dispose();
        }

        routes = null;
        player = null;
        bossActor = null;
        actors = null;
        cellImages = null;
        cellImageIds = null;
        cellImageSlots = null;
        mapData = null;
        clearImageCache();

        for(int i = 0; i < getMissionImages(blinkTimer).length; ++i) {
            releaseImage(getMissionImages(blinkTimer)[i]);
        }

        retainImage(0);
        loadRetainedImages();
    }


    private static void updateGame(int dt) {
        // Leaves gameplay at once, before messages and timers run, when the living player has
        // flag 2 set.
        if (!player.isDead() && 0 != (player.flags & 2)) {
            endLevel(false);
            return;
        }
        boolean blocked;
        if (!inGameMenuOpen) {
            if (0 == messageTimer) {
                if (currentMessage != null) {
                    clearMessageEntry(currentMessage);
                }
                currentMessage = null;
                currentLines = null;
                messageScroll = 0;
                if (!messageQueue.isEmpty()) {
                    currentMessage = (Object[]) messageQueue.firstElement();
                    messageQueue.removeElementAt(0);
                    messageTimer = hasCurrentMessage() ? Integer.MAX_VALUE : 2000;
                    String text = (String) currentMessage[2];
                    if (text.equals(texts[108])) {
                        hpBarFlashing = true;
                    } else if (text.equals(texts[109])) {
                        energyBarFlashing = true;
                    }
                }
            }
            boolean waiting;
            if (messageTimer == Integer.MAX_VALUE) {
                waiting = true;
            } else {
                messageTimer = Math.max(0, messageTimer - dt);
                waiting = false;
            }
            if (!waiting) {
                if (modeStep > 0) {
                    modeTime += dt;
                }
                switch (gameMode) {
                    case 0:
                        switch (modeStep) {
                            case 1:
                                {
                                    if (0 == spawnTimer) {
                                        spawnTimer = 4000 + randomBelow(2000) - 1000;
                                    } else {
                                        spawnTimer = Math.max(0, spawnTimer - dt);
                                    }
                                    if (spawnedCount < actors[actorIndex].spawnLimit) {
                                        if (0 == spawnTimer) {
                                            Actor template = spawnTemplates[randomBelow(3)];
                                            Actor spawned = findFreeActor(5);
                                            // With no free slot nothing spawns and spawnedCount
                                            // stays the same; the timer re-arms on the next frame
                                            // regardless.
                                            if (null != spawned) {
                                                spawned.reset();
                                                spawned.spawnOnRoute(routes[template.routeIndex]);
                                                spawnedCount++;
                                            }
                                        }
                                    } else if (!spawnAlive) {
                                        setActivity(-1);
                                    }
                                    spawnAlive = false;
                                    // move the cursor with the arrow keys, keeping it inside the visible area
                                    int step = dt * 9830400 >> 10;
                                    int x = buffer[0];
                                    int y = buffer[1];
                                    if (keyStates[3]) {
                                        x -= step;
                                    }
                                    if (keyStates[1]) {
                                        x += step;
                                    }
                                    if (keyStates[0]) {
                                        y -= step;
                                    }
                                    if (keyStates[2]) {
                                        y += step;
                                    }
                                    int cursorY = y >> 16;
                                    int cursorX = x >> 16;
                                    int left = ammo2 - shakeOffsetX;
                                    int top = cameraScreenY - runSpeed;
                                    if (cursorX >= left && cursorX < left + 176 && cursorY >= top && cursorY < top + 175) {
                                        buffer[0] = x;
                                        buffer[1] = y;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (modeStep) {
                            case 1:
                                if (keyStates[2]) {
                                    player.setAction(0);
                                    modeStep = 2;
                                    break;
                                }
                                if (keyStates[0]) {
                                    player.setAction(18);
                                    player.actionTime = player.actionDuration(18);
                                    modeStep = 3;
                                }
                                break;
                            case 2:
                                if (!actors[actorIndex].canGrabLedge()) {
                                    setActivity(-1);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (!actors[actorIndex].canUseObject()) {
                            setActivity(-1);
                        }
                        break;
                    case 3:
                        if (!actors[actorIndex].canPickUp()) {
                            setActivity(-1);
                        }
                        break;
                    case 5:
                        if (!actors[actorIndex].canEnterDoor()) {
                            setActivity(-1);
                        }
                        break;
                    default:
                        break;
                }
                blocked = false;
            } else {
                blocked = true;
            }
        } else {
            blocked = true;
        }
        updatesBlocked = blocked;
        if (!blocked) {
            // return to the menu after a long time without input
            if (trialMode && (idleTime += dt) > 90000) {
                stage = 0;
                idleTime = 0;
                checkpointSaved = false;
                endLevel(false);
                titleText = texts[24];
                if (getUrlProperty(localeCodes[localeIndex]) == null) {
                    messageText = texts[57];
                    messageTextId = 57;
                    actionCode = -1;
                } else {
                    messageText = texts[58];
                    messageTextId = 58;
                    actionCode = 12;
                }
                cancelCode = 22;
                setScreen(8, false, false);
            }
            for (int slot = 0; slot < 16; slot++) {
                if (cooldowns[slot] > 0) {
                    cooldowns[slot] -= dt;
                }
            }
            // pairs of (elapsed, period); fire once for every period boundary passed
            for (int slot = 0; slot < scriptThreads.length; slot += 2) {
                if (0 != scriptThreads[slot + 1]) {
                    int period = scriptThreads[slot + 1];
                    int from = scriptThreads[slot];
                    int to = scriptThreads[slot] + dt;
                    // Fires once for each multiple of the period in (elapsed, elapsed + dt]. With
                    // elapsed 950, period 500 and dt 600 it fires at 1000 and 1500. The loop stops
                    // early if runScriptStep sets this period to zero, and elapsed still advances
                    // afterwards.
                    for (int due = from - from % period + period; due <= to; due += period) {
                        runScriptStep(slot / 2, due);
                        if (0 == scriptThreads[slot + 1]) {
                            break;
                        }
                    }
                    scriptThreads[slot] += dt;
                }
            }
            levelStats[0] += dt;
            for (int index = 0; index < actors.length; index++) {
                actors[index].update(dt);
            }
            int region = getTile(player.pos[0] >> tileWidthShift, player.pos[1] >> tileHeightShift);
            if (currentRegion != region) {
                currentRegion = region;
                if (regionPending[currentRegion]) {
                    enterRegion(currentRegion);
                    regionPending[currentRegion] = false;
                }
            }
            for (int slot = 0; slot < 8; slot++) {
                int[] shot = activeBullets[slot];
                if (-1 != shot[6]) {
                    int[] type = bulletTable[shot[6]];
                    switch (shot[6]) {
                        case 8:
                            // wavy flight path
                            if (shot[7] == 0) {
                                shot[8] = randomBelow(FX_TWO_PI);
                                shot[9] = shot[1];
                            }
                            shotVec[0] = shot[0] + (int) ((long) shot[3] * dt >> 10);
                            shotVec[1] = shot[9]
                                    + fixedMul(Math.min(917504, Math.abs(shot[7] * 917504 / 400)), sinFixed(fixedMul(3276, shot[0]) + shot[8]));
                            break;
                        default:
                            shotVec[0] = shot[0] + (int) ((long) shot[3] * dt >> 10);
                            shotVec[1] = shot[1] + (int) ((long) shot[4] * dt >> 10);
                            break;
                    }
                    int owner = shot[5];
                    int index = 0;
                    int hit;
                    // Actors are tried in index order and the first one hit takes the shot. The
                    // owner and actors with flag 1 or 2 set are skipped. The map is
                    // tested only when no actor is hit; -2 marks a map hit and -1 no hit.
                    while (true) {
                        if (index >= actors.length) {
                            hit = moveWithCollision(shot, shotVec, shot) ? -2 : -1;
                            break;
                        }
                        Actor target = actors[index];
                        if (0 == (target.flags & 3) && index != owner && target.hitByProjectile(shot, shotVec, shot)) {
                            hit = index;
                            break;
                        }
                        index++;
                    }
                    boolean finished;
                    if (hit != -1) {
                        int effect = type[5];
                        if (hit != -2) {
                            Actor target = actors[hit];
                            if (target.stats[5] > 0) {
                                shotVec[0] = shot[3];
                                shotVec[1] = shot[4];
                                scaleVector(shotVec, shotVec, type[2]);
                                divideVector(shotVec, shotVec, target.stats[5]);
                                target.velocity[0] += shotVec[0];
                                target.velocity[1] += shotVec[1];
                            }
                            target.takeDamage(type[0]);
                            int hitEffect;
                            if ((effect == 0 || effect == -1) && (hitEffect = target.getHitEffect()) != -1) {
                                effect = hitEffect;
                            }
                        }
                        if (effect != -1) {
                            startEffect(effect, shot, null);
                        }
                        finished = true;
                    } else {
                        shot[0] = shotVec[0];
                        shot[1] = shotVec[1];
                        shot[7] += dt;
                        finished = shot[7] >= type[3];
                    }
                    if (finished) {
                        shot[6] = -1;
                    }
                }
            }
            for (int slot = 0; slot < 16; slot++) {
                int[] effect = activeEffects[slot];
                if (-1 != effect[3]) {
                    if (-1 != effect[2]) {
                        effect[0] = actors[effect[2]].pos[0] >> 16;
                        effect[1] = actors[effect[2]].pos[1] >> 16;
                    }
                    effect[4] += dt;
                    boolean running;
                    if (effect[4] >= animDurations[effectAnims[effect[3]]]) {
                        effect[4] = animDurations[effectAnims[effect[3]]] - 1;
                        running = false;
                    } else {
                        running = true;
                    }
                    if (!running) {
                        releaseEffect(slot);
                    }
                }
            }
            if (letterboxActive) {
                if (letterboxClosing) {
                    if (letterboxHeight < letterboxTarget
                            && (letterboxHeight += Math.max(letterboxSpeed * dt / 1000, 1)) >= letterboxTarget) {
                        letterboxHeight = letterboxTarget;
                        if (letterboxSpeed == 75) {
                            setScreen(11, false, false);
                        }
                    }
                } else {
                    if (letterboxHeight > 0) {
                        letterboxHeight -= Math.max(letterboxSpeed * dt / 1000, 1);
                    }
                    if (letterboxHeight <= 0) {
                        letterboxHeight = 0;
                        letterboxActive = false;
                    }
                }
            }
            if (shakeTimer > 0) {
                if ((shakeTimer -= dt) > 0) {
                    shakeOffsetX = 88 + randomBelow(shakeAmount) - shakeAmount / 2;
                    runSpeed = 87 + randomBelow(shakeAmount) - shakeAmount / 2;
                } else {
                    shakeOffsetX = 88;
                    runSpeed = 87;
                }
            }
            updateCameraTarget();
            // move the camera towards its target at a limited speed
            int dx = cameraTargetX - cameraFixedX;
            int dy = cameraTargetY - cameraFixedY;
            int distance = approxHypot(dx, dy);
            int maxStep = cameraSpeed * dt >> 10;
            // The camera moves at most cameraSpeed*dt>>10 per frame along a straight line and
            // snaps to the target once within one step. A zero distance snaps too, which keeps
            // fixedDiv from dividing by zero.
            if (distance != 0 && distance >= maxStep) {
                cameraFixedX += fixedMul(fixedDiv(dx, distance), maxStep);
                cameraFixedY += fixedMul(fixedDiv(dy, distance), maxStep);
            } else {
                cameraFixedX = cameraTargetX;
                cameraFixedY = cameraTargetY;
            }
            ammo2 = cameraFixedX >> 16;
            cameraScreenY = cameraFixedY >> 16;
            if (gameMode == -1) {
                // New modes are triggered only while no dialog is open, the letterbox is gone and
                // the player lacks flag 2.
                if (null != Actor.openDialog || 0 != (player.flags & 2) || letterboxActive) {
                    return;
                }
                for (int index = 0; index < actors.length; index++) {
                    Actor actor = actors[index];
                    // Only actors with none of flags 1, 2 and 4 set can trigger a mode.
                    if (0 == (actor.flags & 7)) {
                        switch (actor.category) {
                            case 7:
                                if (actor.canUseObject()) {
                                    setActivity(2);
                                    actorIndex = actor.index;
                                    return;
                                }
                                break;
                            case 9:
                                if (actor.canGrabLedge()) {
                                    // actorIndex and modeStep are assigned after setActivity, so
                                    // they keep these values whatever setActivity assigns.
                                    setActivity(1);
                                    actorIndex = actor.index;
                                    modeStep = 1;
                                    updateActivity();
                                    return;
                                }
                                break;
                            case 10:
                                if (actor.canPickUp()) {
                                    setActivity(3);
                                    actorIndex = actor.index;
                                    return;
                                }
                                break;
                            case 17:
                                if (actor.canEnterDoor()) {
                                    setActivity(5);
                                    actorIndex = actor.index;
                                    modeStep = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }


    private static void drawGame(Graphics g) {
        int offsetX = shakeOffsetX - ammo2;
        int offsetY = runSpeed - cameraScreenY + 19;
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.translate(offsetX, offsetY);
        g.setClip(-offsetX, -offsetY + 19, 176, 175);
        drawMap(g, 0);
        for (int index = actors.length - 1; index >= 0; index--) {
            actors[index].draw(g);
        }
        if (activeBullets != null) {
            for (int slot = 0; slot < 8; slot++) {
                int[] shot = activeBullets[slot];
                if (shot[6] != -1) {
                    int anim = bulletTable[shot[6]][4];
                    if (anim != -1) {
                        short[][] directions = spriteFrames[anim];
                        short duration = animDurations[anim];
                        short[] frames = directions[angleToIndex(shot[8], directions.length, false)];
                        drawAt(g, frames[shot[7] * frames.length / duration % frames.length], shot[0] >> 16, shot[1] >> 16);
                    }
                }
            }
        }
        for (int slot = 0; slot < 16; slot++) {
            int[] effect = activeEffects[slot];
            if (-1 != effect[3] && 2 == effectLayers[effect[3]]) {
                int anim = effectAnims[effect[3]];
                short[][] frames = spriteFrames[anim];
                short duration = animDurations[anim];
                if (0 == frames.length || 0 == frames[0].length) {
                    break;
                }
                short frame = frames[0][effect[4] * frames[0].length / duration];
                if (-1 == frame) {
                    break;
                }
                drawAt(g, frame, effect[0], effect[1]);
            }
        }
        drawMap(g, 2);
        switch (gameMode) {
            case 0:
                drawAt(g, 384, buffer[0] >> 16, buffer[1] >> 16);
                break;
            case 2:
            case 3:
                drawAt(g, 399, player.x, player.y);
                break;
            case 5:
                drawAt(g, 405, player.x, player.y);
                break;
            default:
                break;
        }
        g.translate(-offsetX, -offsetY);
        g.setClip(0, 0, clipWidth, clipHeight);
        g.setColor(0x33291C);
        g.fillRect(0, 0, 176, 19);
        g.setColor(0x818787);
        g.drawLine(0, 19, 176, 19);
        if (!letterboxActive) {
            int hpWidth = (hpBarFlashing && currentTime % 800L >= 400L ? 0 : player.hp) * 68 / player.stats[2];
            g.setColor(0);
            g.fillRect(20, 4, 71, 11);
            if (!energyBarFlashing || currentTime % 800L < 400L) {
                int energyWidth = (int) (68L * Actor.energy / 131072000L);
                g.setColor(0xFEA038);
                if (energyWidth >= 0) {
                    g.drawRect(20, 5, energyWidth, 8);
                }
            }
            g.setColor(0x8F032E);
            g.fillRect(20, 6, 69, 7);
            g.setColor(0xFF0000);
            g.fillRect(20, 7, hpWidth, 5);
            if (bossActor != null && Actor.showBossBar) {
                drawAt(g, 388, 40, 180);
                drawAt(g, 389, 138, 180);
                int bossWidth = 98 * bossActor.hp / bossActor.stats[2];
                g.setColor(0x009D00);
                g.fillRect(39, 177, 100, 7);
                g.setColor(0x37E106);
                g.fillRect(40, 178, bossWidth, 5);
            }
            drawAt(g, 398, 15, 10);
            if (!hideHudCounter) {
                drawText(g, spawnPoints != null ? formatTime(survivalTime, false, true, true, false) : Integer.toString(Actor.coins), 1, 152, 9, 3);
            }
            if (!hideHudCounter && 12 != screenState) {
                drawAt(g, 390, 167, 9);
            }
        }
        if (letterboxActive) {
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), letterboxHeight);
            g.fillRect(g.getClipX(), g.getClipY() + g.getClipHeight() - letterboxHeight,
                    g.getClipWidth(), letterboxHeight);
        }
        if (null != currentMessage) {
            if (hasCurrentMessage()) {
                Object[] message = currentMessage;
                int scroll = messageScroll;
                int icon = (Integer) message[1];
                int textX = 40;
                int textWidth = 124;
                if (icon == -1) {
                    textX = 2;
                    textWidth = 162;
                }
                Vector lines = (Vector) message[3];
                if (null == lines) {
                    message[3] = lines = wrapText((String) message[2], 3, textWidth - 8);
                }
                int lineCount = lines.size();
                int messageLineHeight = lineHeights[3];
                messageVisibleLines = 49 / messageLineHeight;
                g.setColor(0x8A0000);
                g.fillRect(0, 136, 176, 72);
                g.setColor(0);
                g.drawLine(0, 136, 176, 136);
                g.setColor(0x818689);
                g.drawLine(0, 137, 176, 137);
                if (icon != -1) {
                    drawAt(g, icon, 18, 170);
                }
                int end = Math.min(scroll + messageVisibleLines, lineCount);
                for (int line = scroll; line < end; line++) {
                    drawText(g, (String) lines.elementAt(line), 3, textX, 143 + (line - scroll) * messageLineHeight, 20);
                }
                drawFrame(g, 33, 130, 110, 13);
                drawText(g, (String) message[0], 2, 88, 136, 3);
                if (lineCount > messageVisibleLines) {
                    drawVerticalBar(g, 167, 145, 5, 47, scroll * 47 / (lineCount - messageVisibleLines));
                    if (messageScroll + messageVisibleLines < lineCount) {
                        drawSoftKeys(g, texts[6], texts[18]);
                    } else {
                        drawSoftKeys(g, texts[5], null);
                    }
                }
                boolean atEnd = messageScroll + messageVisibleLines >= lineCount;
                drawSoftKeys(g, atEnd ? texts[19] : texts[6], atEnd & messageQueue.isEmpty() ? null : texts[18]);
                currentLines = lines;
            } else {
                Object[] message = currentMessage;
                Vector lines = (Vector) message[3];
                if (null == lines) {
                    message[3] = lines = wrapText((String) message[2], 1, 176);
                }
                // blinking notice
                if (messageTimer % 500 < 250) {
                    drawTextLines(g, lines, 1, 88, 104, 3);
                }
                currentLines = lines;
            }
        }
        switch (activeMenuItem) {
            case 27:
                drawPopupList(g, 16, 32, 144, 141, texts[27]);
                drawSoftKeys(g, texts[16], texts[10]);
                return;
            case 38:
                drawTextMenu(g);
                return;
            default:
                if (inGameMenuOpen && (screenState == 9 || screenState == 12)) {
                    drawPopupList(g, 16, 32, 144, 141, texts[55]);
                    drawSoftKeys(g, texts[15], texts[10]);
                    return;
                }
                if (!updatesBlocked) {
                    drawSoftKeys(g, null, texts[13]);
                }
                return;
        }
    }


    private static void handleGameKey(int key) {
        int openItem = activeMenuItem;
        boolean backKey = key == 8 || key == 9 || key == 10;
        if (backKey) {
            activeMenuItem = -1;
        }
        boolean handled;
        menu:
        switch (openItem) {
            case 27:
                if (backKey) {
                    setItems(null);
                    setItems(inGameMenuItems);
                    handled = true;
                    break;
                }
                handleOptionsKey(key);
                activeMenuItem = openItem;
                handled = true;
                break;
            case 38:
                if (backKey) {
                    clearText();
                    setItems(inGameMenuItems);
                    handled = true;
                    break;
                }
                scrollText(key, false);
                handled = true;
                break;
            default:
                if (backKey) {
                    handled = setInGameMenuOpen(!inGameMenuOpen);
                    break;
                }
                if (inGameMenuOpen) {
                    switch (activeMenuItem = moveSelection(key)) {
                        case 26:
                            setInGameMenuOpen(false);
                            handled = true;
                            break menu;
                        case 27:
                            openOptionsMenu();
                            break;
                        case 28:
                            nextScreen = 8;
                            screenState = 8;
                            titleText = null;
                            messageTextId = 54;
                            actionCode = 8;
                            cancelCode = 9;
                            showCurrentText();
                            break;
                        case 29:
                            nextScreen = 8;
                            screenState = 8;
                            titleText = null;
                            messageTextId = 51;
                            actionCode = 8;
                            cancelCode = 9;
                            showCurrentText();
                            break;
                        case 38:
                            titleText = texts[38];
                            messageText = texts[47];
                            layoutText();
                            break;
                        case 44:
                            nextScreen = 8;
                            screenState = 8;
                            titleText = null;
                            messageTextId = 52;
                            actionCode = 8;
                            cancelCode = 9;
                            showCurrentText();
                            break;
                        default:
                            break;
                    }
                }
                handled = inGameMenuOpen;
                break;
        }
        if (handled) {
            return;
        }
        if (hasCurrentMessage() && null != currentLines) {
            switch (key) {
                case 0:
                    if (messageScroll > 0) {
                        messageScroll--;
                    }
                    break;
                case 2:
                    if (messageScroll + messageVisibleLines < currentLines.size()) {
                        messageScroll++;
                    }
                    break;
                case 4:
                case 7:
                    if (messageScroll + messageVisibleLines < currentLines.size()) {
                        messageScroll++;
                        break;
                    }
                    messageTimer = 0;
                    clearKeys();
                    break;
                case 8:
                    if (messageScroll + messageVisibleLines >= currentLines.size() && messageQueue.isEmpty()) {
                        break;
                    }
                    clearMessages();
                    clearKeys();
                    break;
                default:
                    break;
            }
            return;
        }
        if (gameMode != -1) {
            if (key == 4 && modeStep == 0) {
                modeStep = 1;
                updateActivity();
                clearKeys();
            } else if (modeStep != 0 && gameMode == 5 && key == 0) {
                actors[actorIndex].enterDoor();
                switch (stage) {
                    case 4:
                        switch (actorIndex) {
                            case 34:
                                movePlayer(0, 335, 492);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (actorIndex) {
                            case 23:
                                movePlayer(0, 79, 285);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        switch (actorIndex) {
                            case 40:
                                movePlayer(0, 491, 686);
                                break;
                            case 41:
                                movePlayer(0, 431, 142);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


    private static void prepareResults() {
        if (isBossStage(stage) && !survivalResult && stageWon) {
            setScreen(9, true, false);
            return;
        }
        boolean finalLevel = blinkTimer == 15 && stageWon && !replaying;
        if (replaying) {
            previousBest = bestScores[blinkTimer];
        }
        if (!survivalResult) {
            int scored = blinkTimer;
            bestScores[scored] = 0;
            bestScores[scored] += levelStats[1] * 100;
            bestScores[scored] += levelStats[3] * 200;
            bestScores[scored] += Math.max(0, (600000 - levelStats[0]) * 1000 / 600000);
        }
        if (survivalResult) {
            newRecord = levelStats[0] > lowestRecord(true);
        } else {
            newRecord = sumStageScores() > lowestRecord(false) && finalLevel;
        }
        countdown = finalLevel ? 2000 : 0;
        if (!survivalResult) {
            titleText = texts[stageWon ? 78 : 79];
        } else {
            titleText = texts[78];
        }
        menuLabels = new String[survivalResult ? 1 : resultLines.length];
        menuValues = new String[menuLabels.length];
        for (int line = 0; line < menuLabels.length; line++) {
            menuLabels[line] = texts[resultLines[line]];
            String value;
            switch (resultLines[line]) {
                case 80:
                    value = formatTime(levelStats[0], false, true, true, false);
                    break;
                case 81:
                    value = new StringBuffer().append("").append(levelStats[1]).append("/").append(levelStats[2]).toString();
                    break;
                case 82:
                    value = new StringBuffer().append("").append(levelStats[3]).append("/").append(levelStats[4]).toString();
                    break;
                case 83:
                    value = Integer.toString(bestScores[blinkTimer]);
                    break;
                case 84:
                    value = Integer.toString(sumStageScores());
                    break;
                default:
                    value = null;
                    break;
            }
            menuValues[line] = value;
        }
        requestSound(stageWon ? 3 : 2);
        headerHeight = survivalResult ? 0 : 20;
    }


    private static void loadSpawns(DataInputStream stream) throws IOException {
        short count;
        spawnWaves = new short[count = stream.readShort()][2];
        waveEntries = new byte[count][][];
        for (int wave = 0; wave < count; wave++) {
            spawnWaves[wave][0] = stream.readShort();
            spawnWaves[wave][1] = stream.readByte();
            waveEntries[wave] = new byte[stream.readShort()][2];
            for (int entry = 0; entry < waveEntries[wave].length; entry++) {
                waveEntries[wave][entry][0] = (byte) stream.readInt();
                waveEntries[wave][entry][1] = stream.readByte();
            }
        }
        new StringBuffer().append("Survival spawns loaded: ").append(count).toString();
    }


    private static void initSurvival() {
        int previousLevel = stage;
        // loadStage runs as if stage were 17, then the real stage is put back.
        stage = 17;
        loadStage();
        stage = previousLevel;
        cameraMinX += 3276800;
        cameraMaxX -= 3276800;
        player.flags |= 0x100;
        for (int index = 0; index < actors.length; index++) {
            if (actors[index].group == 9) {
                actors[index].setActive(true);
            }
        }
        int count = 0;
        for (int index = 0; index < actors.length; index++) {
            if (actors[index].typeId == 32) {
                count++;
            }
        }
        spawnPoints = new Actor[count];
        for (int index = actors.length - 1; index >= 0; index--) {
            if (actors[index].typeId == 32) {
                count--;
                spawnPoints[count] = actors[index];
            }
        }
        survivalTime = 0;
        waveIndex = 0;
        spawnCountdown = spawnWaves[waveIndex][0];
    }


    private static void toggleRecordTable() {
        showSurvivalRecords = !showSurvivalRecords;
        fillRecordTable();
    }


    private static void fillRecordTable() {
        if (showSurvivalRecords) {
            titleText = texts[90];
            menuLabels = survivalRecordNames;
        } else {
            titleText = texts[45];
            menuLabels = scoreRecordNames;
        }
        menuValues = new String[menuLabels.length];
        for (int index = 0; index < menuValues.length; index++) {
            menuValues[index] = showSurvivalRecords ? formatTime(survivalRecordTimes[index], false, true, true, false) : Integer.toString(scoreRecordValues[index]);
        }
    }


    private static void paintList(Graphics graphics) {
        drawFrame(graphics, 14, 27 + headerHeight, 148, 101 - headerHeight);
        if (headerHeight > 0) {
            drawFrame(graphics, 14, 27, 148, headerHeight);
        }
        int length = menuLabels.length;
        int rowHeight = (101 - headerHeight) / (length + 1);
        int top = rowHeight + 27 + headerHeight;
        for (int row = 0; row < length; row++) {
            drawText(graphics, menuLabels[row], 1, 23, top + row * rowHeight, 6);
            drawText(graphics, menuValues[row], 1, 153, top + row * rowHeight, 10);
        }
    }


    private static String formatTime(int millis, boolean longForm, boolean shortForm, boolean padded, boolean labelled) {
        String text = "";
        int minutes;
        if ((minutes = millis / 60000) < 10) {
            text = new StringBuffer().append(text).append("0").toString();
        }
        text = new StringBuffer().append(text).append(minutes).toString();
        text = new StringBuffer().append(text).append(":").toString();
        int seconds;
        if ((seconds = millis % 60000 / 1000) < 10) {
            text = new StringBuffer().append(text).append("0").toString();
        }
        return new StringBuffer().append(text).append(seconds).toString();
    }


    private static void buildLevelList() {
        checkpointSaved = false;
        restoreLevel();
        titleText = texts[46];
        levelNames = new Vector();
        for (int index = 0; index < stage; index++) {
            if (!isBossStage(index)) {
                levelNames.addElement(wrapText(getLevelName(index), 1, 125));
            }
        }
        cursor = 0;
        listTop = 0;
        listBottom = Math.min(levelNames.size() - 1, 3);
    }


    private static void handleLevelListKey(int key) {
        switch (key) {
            case 0:
                if ((cursor = Math.max(0, cursor - 1)) < listTop) {
                    listTop--;
                    listBottom--;
                    return;
                }
                break;
            case 2:
                if ((cursor = Math.min(levelNames.size() - 1, cursor + 1)) > listBottom) {
                    listTop++;
                    listBottom++;
                    return;
                }
                break;
            case 4:
            case 7:
                savedStage = stage;
                replaying = true;
                // the list leaves out levels for which isBossStage is true, so skip over them
                for (int index = 0; index <= cursor; index++) {
                    if (isBossStage(index)) {
                        cursor++;
                    }
                }
                stage = cursor;
                setScreen(16, true, false);
                break;
            case 8:
            case 9:
                setScreen(13, true, false);
                return;
            default:
                break;
        }
    }


    private static void restoreLevel() {
        if (!replaying) {
            return;
        }
        replaying = false;
        stage = savedStage;
    }


    private static void setActorActive(int index, boolean active) {
        actors[index].setActive(active);
    }


    private static void deactivateActors() {
        for (int index = 0; index < actors.length; index++) {
            Actor actor;
            if ((actor = actors[index]).isActive() && actor != player) {
                actor.setActive(false);
            }
        }
    }


    private static void advanceSilently(int first, int second) {
        boolean eventsEnabled = Actor.eventsEnabled;
        Actor.eventsEnabled = false;
        actors[0].advance(1000);
        Actor.eventsEnabled = eventsEnabled;
    }


    private static void movePlayer(int index, int x, int y) {
        actors[0].setPosition(x, y);
    }


    private static void setActorHeading(int index, int value) {
        actors[index].setHeading(value);
    }


    private static void walkPlayerTo(int x, int y) {
        player.walkTo(x, y);
    }


    private static void finishPlayerWalk() {
        if (player.isWalking()) {
            player.finishWalk();
        }
    }


    private static void setActorFrozen(int index, boolean facingRight) {
        // Sets bit 0x10 and turns the actor to heading 0 (right) or 205888 (left).
        actors[index].flags |= 0x10;
        actors[index].pos[2] = facingRight ? 0 : 205888;
    }


    private static void activateActor(int index) {
        actors[index].activate();
    }


    private static void startEffectAt(int effect, int index) {
        startEffect(4, actors[index].pos, null);
    }


    private static void endLevel(boolean won) {
        stageWon = won;
        survivalResult = false;
        if (won) {
            // stage is advanced before it is tested, so the check applies to the next stage.
            if (isBossStage(++stage)) {
                checkpointShots = Actor.music;
            }
            if (!isBossStage(stage)) {
                checkpointSaved = false;
            }
            if (letterboxActive) {
                letterboxClosing = true;
            } else {
                closeLetterbox();
            }
            letterboxSpeed = 75;
            letterboxTarget = 105;
            return;
        }
        setScreen(11, false, false);
    }


    private static void startAiming(int gunIndex) {
        player.setControllable(false);
        setActivity(0);
        actorIndex = gunIndex;
        modeStep = 1;
        updateActivity();
    }


    private static void saveCheckpoint() {
        player.spawnAngle = player.spawnTransform[2];
        boolean saved;
        if (checkpointSaved && currentRegion == checkpointRegion) {
            saved = false;
        } else {
            checkpointSaved = true;
            checkpointRegion = currentRegion;
            checkpointX = player.x;
            checkpointY = player.y;
            checkpointShots = Actor.music;
            System.arraycopy(levelStats, 0, checkpointStats, 0, 5);
            saved = true;
        }
        if (saved) {
            insertMessage(messageQueue.size(), null, texts[91], -1);
        }
    }


    private static void setRegionPending(int region, boolean pending) {
        // Enabling the region already current runs its command at once instead of only setting
        // the flag.
        if (pending && region == currentRegion) {
            enterRegion(region);
            return;
        }
        regionPending[region] = pending;
    }


    private static void startThread(int thread, int delay) {
        int slot = thread << 1;
        if (scriptThreads[slot + 1] > 0) {
            new StringBuffer().append("Error: Thread ").append(thread).append(" is already active").toString();
            return;
        }
        scriptThreads[slot] = 0;
        scriptThreads[slot + 1] = delay;
        if (delay > 0) {
            runScriptStep(thread, 0);
        }
    }


    private static void stopThread(int thread) {
        int slot = thread << 1;
        scriptThreads[slot] = 0;
        scriptThreads[slot + 1] = 0;
    }


    private static void setLetterbox(boolean resume) {
        if (resume) {
            closeLetterbox();
            return;
        }
        letterboxClosing = false;
    }


    private static void holdCamera() {
        setCameraPosition(ammo2, cameraScreenY, 0);
    }


    private static void queueDialog(int dialog) {
        if (!dialogRepeatable[dialog] && dialogShown[dialog] || dialogDisabled[dialog]) {
            return;
        }
        int[][] lines = dialogLines[dialog];
        for (int line = 0; line < lines.length; line++) {
            String speaker = texts[lines[line][0]];
            String text = texts[lines[line][1]];
            int portrait = lines[line][2];
            int slot;
            for (slot = 0; slot < messageQueue.size() && null != ((Object[]) messageQueue.elementAt(slot))[0]; slot++) {}
            insertMessage(slot, speaker, text, portrait);
            if (null != currentMessage && null == ((Object[]) messageQueue.lastElement())[0]) {
                messageTimer = 0;
            }
        }
        dialogShown[dialog] = true;
    }


    GameCanvas(MIDlet owner) {
        setFullScreenMode(true);
        instance = this;
        midlet = owner;
        display = Display.getDisplay(owner);
    }


    static void loadGame() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/bin.all"));
            progressGauge = new Gauge("Loading", false, 10, 0);
            Form form = new Form("Loading");
            form.append(progressGauge);
            display.setCurrent(form);
            new Thread(new LoaderTask()).start();
            readPalettes(stream);
            loadFonts(stream);
            display.setCurrent(instance);
            setScreen(1, true, false);
            repaintNow();
            readSpriteData(stream);
            initImageCache();
            loadAnimations(stream);
            loadSounds(stream);
            loadBullets(stream);
            loadEffects(stream);
            loadMissions(stream);
            loadEnemies(stream);
            loadObjectData(stream);
            loadEmitters(stream);
            loadSpawns(stream);
            loadTriggers(stream);
            stream.close();
            retainImage(13);
            retainImage(0);
            loadRetainedImages();
            currentTime = System.currentTimeMillis();
            elapsedFrames = 0L;
            setScreen(18, true, false);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    private static void saveRecords() {
        restoreLevel();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(5);
            out.writeBoolean(bonusUnlocked);
            if (!trialMode) {
                for (int index = 0; index < 5; index++) {
                    out.writeUTF(scoreRecordNames[index]);
                    out.writeInt(scoreRecordValues[index]);
                    out.writeUTF(survivalRecordNames[index]);
                    out.writeInt(survivalRecordTimes[index]);
                }
                for (int index = 0; index < bestScores.length; index++) {
                    out.writeInt(bestScores[index]);
                }
                out.writeInt(stage);
                out.writeShort(dialogShown.length);
                for (int index = 0; index < dialogShown.length; index++) {
                    out.writeBoolean(dialogShown[index]);
                }
            }
            byte[] data = bytes.toByteArray();
            try {
                RecordStore.deleteRecordStore("hellboy2_en_fr_it_de_es_n70");
            } catch (Exception ignored) {}
            RecordStore store = RecordStore.openRecordStore("hellboy2_en_fr_it_de_es_n70", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }


    static void setPause(boolean pause) {
        if (quitting) {
            return;
        }
        pauseRequested = pause;
        if (pause) {
            switch (screenState) {
                case 9:
                case 12:
                    setInGameMenuOpen(true);
                    break;
                default:
                    break;
            }
        }
    }


    final void runLoop() {
        run();
    }


    static void shutdown() {
        pauseRequested = false;
        quitting = true;
        saveRecords();
    }


    public final void run() {
        while (!quitting) {
            if (pauseRequested != pauseApplied) {
                if (pauseRequested) {
                    stopAllPlayers(false);
                    clearKeys();
                } else {
                    stopAllPlayers(true);
                    currentTime = System.currentTimeMillis();
                }
                pauseApplied = pauseRequested;
            }
            // While paused, the loop polls every 200 ms and keeps moving currentTime forward, so
            // the pause is never counted as elapsed time after resuming.
            if (pauseRequested) {
                try {
                    Thread.sleep(200L);
                } catch (Exception ignored) {}
                currentTime = System.currentTimeMillis();
                continue;
            }
            long now;
            int elapsed;
            do {
                Thread.yield();
            } while ((elapsed = (int) ((now = System.currentTimeMillis()) - currentTime)) < frameDelay);
            if (elapsed > 100) {
                elapsed = 100;
            }
            currentTime = now;
            elapsedFrames += 1L;
            if (screenState != nextScreen) {
                setScreen(nextScreen, true, forceRefresh);
            }
            if (!isMusicMuted()) {
                switch (screenState) {
                    case 3:
                        animTime += elapsed;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        if (soundOn && !isMusicPlaying(0)) {
                            requestSound(0);
                        }
                        break;
                    case 7:
                        if ((int) (currentTime - lastInputTime) >= 1000) {
                            appendPendingChar();
                        }
                        break;
                    case 9:
                        updateGame(elapsed);
                        break;
                    case 11:
                        if (countdown > 0) {
                            countdown -= elapsed;
                        }
                        break;
                    case 12:
                        if (!player.isActive()) {
                            stageWon = false;
                            survivalResult = true;
                            setScreen(11, false, false);
                            break;
                        }
                        updateGame(elapsed);
                        if (!updatesBlocked) {
                            survivalTime += elapsed;
                            if ((spawnCountdown -= elapsed) <= 0) {
                                short[] wave = spawnWaves[waveIndex];
                                byte[][] entries = waveEntries[waveIndex];
                                boolean spawnedAll = true;
                                for (int spawned = 0; spawned < wave[1]; spawned++) {
                                    // move a random unused spawn point to the end of the array
                                    int pick = randomBelow(spawnPoints.length - spawned);
                                    Actor point = spawnPoints[pick];
                                    spawnPoints[pick] = spawnPoints[spawnPoints.length - spawned - 1];
                                    spawnPoints[spawnPoints.length - spawned - 1] = point;
                                    Actor enemy;
                                    // When no free actor is left, the wave is not counted as done
                                    // and spawnCountdown stays at or below zero, so the wave is
                                    // attempted again on the next frame.
                                    if ((enemy = findFreeActor(2)) == null) {
                                        spawnedAll = false;
                                        break;
                                    }
                                    // weighted random choice of the enemy type
                                    int totalWeight = 0;
                                    for (int entry = 0; entry < entries.length; entry++) {
                                        totalWeight += entries[entry][1];
                                    }
                                    int roll = randomBelow(totalWeight);
                                    int type = -1;
                                    for (; roll >= 0; roll -= entries[type][1]) {
                                        type++;
                                    }
                                    enemy.setType(entries[type][0]);
                                    enemy.reset();
                                    enemy.setPosition(point.x, point.y);
                                    enemy.setActive(true);
                                    enemy.flags |= 0x80;
                                }
                                if (spawnedAll) {
                                    waveIndex++;
                                    spawnCountdown += spawnWaves[waveIndex][0];
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            for (int index = 0; index < keyQueueSize; index++) {
                handleScreenKey(keyQueue[index]);
            }
            keyQueueSize = 0;
            repaintNow();
        }
        saveRecords();
        midlet.notifyDestroyed();
    }


    protected final void paint(Graphics g) {
        // animated "Loading" text in the current language
        if (busy) {
            frameCounter++;
            g.setColor(0,0,0);
            g.fillRect(0,0,178,208);
            g.setColor(255,255,0);

            if(localeCodes[localeIndex]=="fr-FR") {
                // frameCounter counts repaints. The first shows one dot, the second two, and the third
                // shows three and resets, so the dots cycle every three frames. The x position is
                // always measured from the one-dot string, which keeps the text from shifting as
                // dots are added.
                if(frameCounter == 1){
                    drawText(g, "Chargement.  ",1,88 - measureText(1,"Chargement.  ")/2, 104,2);
                }else if(frameCounter == 2){
                    drawText(g, "Chargement.. ",1,88 - measureText(1,"Chargement.  ")/2, 104,2);
                }else{
                    drawText(g, "Chargement...",1,88 - measureText(1,"Chargement.  ")/2, 104,2);
                    frameCounter = 0;
                }
            }else if(localeCodes[localeIndex]=="it-IT"){
                if(frameCounter == 1){
                    drawText(g, "Caricamento.  ",1,88 - measureText(1,"Caricamento.  ")/2, 104,2);
                }else if(frameCounter == 2){
                    drawText(g, "Caricamento.. ",1,88 - measureText(1,"Caricamento.  ")/2, 104,2);
                }else{
                    drawText(g, "Caricamento...",1,88 - measureText(1,"Caricamento.  ")/2, 104,2);
                    frameCounter = 0;
                }
            }else if(localeCodes[localeIndex]=="es-ES"){
                if(frameCounter == 1){
                    drawText(g, "Cargando.  ",1,88 - measureText(1,"Cargando.  ")/2, 104,2);
                }else if(frameCounter == 2){
                    drawText(g, "Cargando.. ",1,88 - measureText(1,"Cargando.  ")/2, 104,2);
                }else{
                    drawText(g, "Cargando...",1,88 - measureText(1,"Cargando.  ")/2, 104,2);
                    frameCounter = 0;
                }
            }else if(localeCodes[localeIndex]=="de-DE"){
                if(frameCounter == 1){
                    drawText(g, "L\u00e4dt.  ",1,88 - measureText(1,"L\u00e4dt.  ")/2, 104,2);
                }else if(frameCounter == 2){
                    drawText(g, "L\u00e4dt.. ",1,88 - measureText(1,"L\u00e4dt.  ")/2, 104,2);
                }else{
                    drawText(g, "L\u00e4dt...",1,88 - measureText(1,"L\u00e4dt.  ")/2, 104,2);
                    frameCounter = 0;
                }
            }else{
                if(frameCounter == 1){
                    drawText(g, "Loading.  ",1,88 - measureText(1,"Loading.  ")/2, 104,2);
                }else if(frameCounter == 2){
                    drawText(g, "Loading.. ",1,88 - measureText(1,"Loading.  ")/2, 104,2);
                }else{
                    drawText(g, "Loading...",1,88 - measureText(1,"Loading.  ")/2, 104,2);
                    frameCounter = 0;
                }
            }
            return;
        }

        // interrupted: wait for a key before resuming
        if (interrupted) {
            stopAllPlayers(false);
            g.setColor(0x0);
            g.fillRect(0,0,176,208);
            String[] pressKeyTexts = {"Press Any Key","Appuyer sur une touche","Premi un tasto", "Bitte Taste Dr\u00fccken", "Pulsa una tecla"};
            drawText(g,pressKeyTexts[localeIndex],1,88, 104, 3);
            return;
        }
        if(isMusicMuted()) {
            drawTextMenu(g);
            g.setColor(0x0);
            g.fillRect(10, 184, 156, 4);
            g.setClip(10, 180, 156*loadProgress/1000, 8);
            drawAt(g, 413, 10, 188);
            g.setClip(0, 0, 176, 208);
            drawSoftKeys(g, loadProgress >= 1000 ? texts[17] : null, null);
            return;
        }
        switch (screenState) {
            case 0:
                g.setColor(0x0);
                g.fillRect(0, 0, 176, 208);
                drawText(g, texts[3], 1, 88, 104, 3);
                return;
            case 1:
                g.setColor(0x0);
                g.fillRect(0, 0, 176, 208);
                drawText(g, "Loading...", 1, 88, 104, 3);
                return;
            case 3:
                // presentation: animated logo, then splash image, then main menu
                switch (animTime / 3000) {
                case 0:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 176, 208);
                    int palette;
                    if ((palette = frameSequence[(frameSequence.length * animTime) / 3000]) != -1) {
                        useLogoPalette(17, palette);
                        drawAt(g, 681, 88, 104);
                        useLogoPalette(17, 0);
                        return;
                    }
                    break;
                case 1:
                    g.setColor(0x0);
                    g.fillRect(0, 0, 176, 208);
                    drawAt(g, 682, 88, 104);
                    return;
                default:
                    setScreen(4, true, false);
                    break;
                }
                return;

            case 4:
                drawBackground(g);
                drawMenuList(g);
                drawSoftKeys(g, texts[15], null);
                return;
            case 5:
                drawTextMenu(g);
                return;
            case 6:
                drawBackground(g);
                drawTitle(g);
                drawMenuList(g);
                drawSoftKeys(g, texts[16], texts[10]);
                return;

            case 7: {
                drawBackground(g);
                drawFrame(g, 21, 58, 134, 82);
                drawText(g, texts[77], 1, 88, 76, 3);
                drawHorizontalBar(g, 35, 109, 106, 18);

                String name = inputBuffer.toString();
                int nameWidth = measureText(1, name);
                drawText(g, name, 1, 88, 118, 3);
                String cursorStr = "";
                if ('\0' != lastChar) {
                    cursorStr = String.valueOf(lastChar);
                } else if (name.length() < maxInputLength && (currentTime % 1000L) < 500L) {
                    cursorStr = "_";
                }
                drawText(g, cursorStr, 2, 88 + nameWidth / 2, 118, 6);
                String leftSoftKeyText = isInputEmpty() ? null : texts[5];
                String rightSoftKeyText = isInputEmpty() ? null : texts[7];
                drawSoftKeys(g, leftSoftKeyText, rightSoftKeyText);
                return;
            }

            case 8: {
                switch (messageTextId) {
                case 51:
                case 52:
                case 54:
                    drawGame(g);
                    break;
                case 56:
                    g.setColor(0x0);
                    g.fillRect(0, 0, 176, 208);
                    break;
                default:
                    drawBackground(g);
                    if(deadline > 0L && currentTime > deadline){
                        shutdown();
                    }
                    break;
                }

                int lineStep = lineHeights[1];
                int lineY = 102 - lineCount * lineStep / 2 - (titleText == null ? 11 : 0);
                int textHeight = (endLine - firstLine) * lineStep;

                if(messageTextId != 56 && messageTextId != 23) drawFrame(g, 19, lineY - 7, 138, textHeight + 14);

                for (int i = firstLine; i < endLine; i++) {
                    drawText(g, (String) textLines.elementAt(i), 1, 88, lineY + (i - firstLine)*lineStep, 17);
                }
                if (actionCode == 21) {
                    drawSoftKeys(g, moreGamesLabel, cancelCode != -1 ? texts[cancelCode] : null);
                    break;
                }
                drawSoftKeys(g, actionCode != -1 ? texts[actionCode] : null, cancelCode != -1 ? texts[cancelCode] : null);
                return;
            }

            case 9:
                drawGame(g);
                return;

            case 10:
                g.setColor(0x0);
                g.fillRect(0, 0, 176, 208);
                drawText(g, texts[62], 1, 88, 104, 3);
                drawSoftKeys(g, texts[13], null);
                return;

            case 11: {
                if (countdown > 0) {
                    g.setColor(0x0);
                    g.fillRect(0, 0, 176, 208);
                    drawText(g, texts[4], 3, 88, 104, 3);
                    break;
                }
                drawBackground(g, true);
                drawTitle(g);
                paintList(g);
                if (!survivalResult) {
                    // While stageWon is set, the stage text of the previous stage is shown.
                    int statusIndex = stage - (stageWon ? 1 : 0);

                    String stageText = getLevelName(statusIndex);
                    if (measureText(2, stageText) >= 143) {
                        // too wide: split at a space and show the halves alternately
                        int start = 0;
                        int end = 0;

                        String currentLabel = "";
                        start = stageText.indexOf(" ");
                        end = start;

                        while (true) {
                            start = end;
                            end = stageText.indexOf(" ", start + 1);
                            if (end != -1) {
                                currentLabel = stageText.substring(0, end);
                            }
                            if (measureText(2, currentLabel) > 143 || end == -1) {
                                break;
                            }
                        }

                        String firstPart = stageText.substring(0, start);
                        String secondPart = stageText.substring(start);
                        long time = System.currentTimeMillis() & 1023L;

                        if (time < 512L) {
                            drawText(g, firstPart, 3, 88, 27 + headerHeight / 2, 3);
                        } else {
                            drawText(g, secondPart, 3, 88, 27 + headerHeight / 2, 3);
                        }

                        statusLevel++;
                    } else {
                        drawText(g, stageText, 3, 88, 27 + headerHeight / 2, 3);
                    }
                }

                String leftSoftKeyText = null;
                String rightSoftKeyText = null;

                if (replaying) {
                    leftSoftKeyText = texts[20];
                    rightSoftKeyText = texts[10];
                } else {
                    boolean hasSecondQuestion = stageWon || newRecord;
                    if (hasSecondQuestion) {
                        leftSoftKeyText = texts[19];
                    } else {
                        leftSoftKeyText = texts[20];
                        rightSoftKeyText = texts[11];
                    }
                }
                drawSoftKeys(g, leftSoftKeyText, rightSoftKeyText);
                return;
            }

            case 12:
                drawGame(g);
                return;

            case 13:
                drawBackground(g);
                drawTitle(g);
                drawMenuList(g);
                drawSoftKeys(g, texts[15], texts[10]);
                return;

            case 14:
                drawBackground(g, true);
                drawTitle(g);
                paintList(g);
                drawSoftKeys(g, texts[6], texts[10]);
                return;

            case 15: {
                int visibleRows = Math.min(4, levelNames.size());
                drawBackground(g, false);
                drawTitle(g);

                drawFrame(g, 10, 27, 156, 152);
                g.setColor(0xf26c00);
                g.fillRect(22, 32 + (35*(cursor - listTop)), 125, 35);

                for (int i = 0; i < visibleRows; i++) {
                    drawTextLines(g, (Vector) levelNames.elementAt(i + listTop), 1, 84, 32 + i * 35 + 17, 3);
                }

                int scrollRange = levelNames.size() - 1 + listTop - listBottom;
                // scrollRange is replaced by 1 when it is 0, to avoid dividing by zero.
                drawVerticalBar(g, 151, 34, 4, 135, listTop * 135 / (scrollRange == 0 ? 1 : scrollRange));

                for (int i = 1; i < visibleRows; i++) {
                    g.setColor(0xffff00);
                    int separatorY = 32 + (35 * i);
                    g.drawLine(22, separatorY, 147, separatorY);
                }
                drawSoftKeys(g, texts[5], texts[10]);
                return;
            }

            case 16: {
                drawBackground(g, true);
                drawTitle(g);
                paintList(g);

                String stageText = getLevelName(stage);
                if (measureText(2, stageText) >= 143) {
                    // too wide: split at a space and show the halves alternately
                    int start = 0;
                    int end = 0;

                    String currentLabel = "";
                    start = stageText.indexOf(" ");
                    end = start;

                    while (true) {
                        start = end;
                        end = stageText.indexOf(" ", start + 1);
                        if (end != -1) {
                            currentLabel = stageText.substring(0, end);
                        }
                        if (measureText(2, currentLabel) > 143 || end == -1) {
                            break;
                        }
                    }

                    String firstPart = stageText.substring(0, start);
                    String secondPart = stageText.substring(start);
                    long time = System.currentTimeMillis() & 1023L;

                    if (time < 512L) {
                        drawText(g, firstPart, 3, 88, 27 + headerHeight / 2, 3);
                    } else {
                        drawText(g, secondPart, 3, 88, 27 + headerHeight / 2, 3);
                    }

                    statusLevel++;
                } else {
                    drawText(g, getLevelName(stage), 3, 88, 27 + headerHeight / 2, 3);
                }
                drawSoftKeys(g, texts[20], texts[10]);
                return;
            }

            case 17:
                g.setColor(0x460807);
                g.fillRect(0,0,176,208);
                drawTitle(g);
                drawMenuList(g);
                drawSoftKeys(g, texts[15], texts[10]);
                return;

            case 18: {
                g.setColor(0x0);
                g.fillRect(0, 0, 176, 208);
                int y = (208 - 22 * languageNames.length)/2;
                for(int i = 0; i < languageNames.length; i++){
                    drawText(g,languageNames[i],i == languageCursor?3:2, 88, y + i*22, 1);
                }
                drawSoftKeys(g, buttonLabels[languageCursor], null);
                break;
            }

            default:
                break;
        }
    }


    /**
     * Marks the interruption and pauses. showNotify resumes only after a key press has cleared
     * interrupted, so returning to the screen alone keeps the game paused.
     */
    protected final void hideNotify() {
        interrupted = true;
        setPause(true);
    }

    protected final void showNotify() {
        if (interrupted ) {
            stopAllPlayers(false);
        } else  {
            setPause(false);
            resetMusicPlayers();
        }
    }


    protected final void keyPressed(int keyCode) {

        if (interrupted ) {
            interrupted = false;
            showNotify();
            return;
        }
        int action = keyToAction(keyCode);
        if (action == -1) {
            return;
        }
        keyStates[action] = true;
        if (keyQueueSize < keyQueue.length) {
            keyQueue[keyQueueSize++] = action;
        }

    }


    protected final void keyReleased(int keyCode) {
        int action = keyToAction(keyCode);
        if (action == -1) {
            return;
        }
        keyStates[action] = false;
    }


    static void clearKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
        keyQueueSize = 0;
    }


    static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }


    /**
     * Record 1 layout: version byte 5, then a boolean, then 5 entries of (UTF, int, UTF, int),
     * then bestScores.length ints, then the stage int, then a short count followed by that many
     * booleans. The arrays must already be allocated. A missing record leaves every value as it
     * is, and so does any other version byte. Any read failure calls resetProgress().
     */
    private static void loadRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("hellboy2_en_fr_it_de_es_n70", true);
            byte[] data = null;
            try {
                data = rs.getRecord(1);
            } catch (Exception ignored) {
            }
            rs.closeRecordStore();
            if (null != data) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                if (5 == dis.readByte()) {
                    bonusUnlocked = dis.readBoolean();
                    for (int i = 0; i < 5; ++i) {
                        scoreRecordNames[i] = dis.readUTF();
                        scoreRecordValues[i] = dis.readInt();
                        survivalRecordNames[i] = dis.readUTF();
                        survivalRecordTimes[i] = dis.readInt();
                    }
                    for (int i = 0; i < bestScores.length; ++i) {
                        bestScores[i] = dis.readInt();
                    }
                    stage = dis.readInt();
                    // A stored count larger than dialogShown leaves the extra flags unread. A
                    // negative count reads none.
                    int flagCount = Math.min(dis.readShort(), dialogShown.length);
                    for (int i = 0; i < flagCount; ++i) {
                        dialogShown[i] = dis.readBoolean();
                    }
                }
                dis.close();
            }
        } catch (Exception ex) {
            resetProgress();
        }
    }


    private static String getLabelProperty(String name) {
        name = "HO-Label-" + name;
        String value = ((MIDlet) midlet).getAppProperty(name);

        if (value == null || value.length() == 0) {
            if (trialMode) {
                return texts[24];
            } else {
                return texts[30];
            }
        }
        // decode \\uXXXX escapes written in the descriptor
        if (value.indexOf("\\u") >= 0) {
            StringBuffer input = new StringBuffer(value);
            char[] hex = new char[4];
            int pos = 0;
            do {
                if (input.charAt(pos++) == '\\' && input.charAt(pos) == 'u') {
                    input.getChars(pos + 1, pos + 5, hex, 0);
                    char c = (char) (Integer.parseInt(new String(hex), 16));
                    input.setCharAt(pos - 1, c);
                    input.delete(pos, pos + 5);
                }
            } while (pos < input.length());
            value = input.toString();
        }
        if (value.length() > 16) {
            value = value.substring(0, 16);
        }
        return value;
    }


    private static String getUrlProperty(String name) {
        name = "HO-URL-" + name;
        String url = ((MIDlet) midlet).getAppProperty(name);

        System.out.println("url called = " + url);
        if (url == null || url.length() == 0) {

            return null;

        }
        return url;
    }


    private static boolean isBuyAvailable(boolean forMenu) {
        String buyUrl = getUrlProperty(localeCodes[localeIndex]);
        if (buyUrl == null) {
            return false;
        }
        if (buySetup == null) {
            buySetup = ((MIDlet) midlet).getAppProperty("HO-BuySetup");
        }
        if (buySetup == null || buySetup.length() == 0) {
            return false;
        }
        if (forMenu) {
            if (buySetup.indexOf("menu") > -1) {
                return true;
            }
            return false;
        }
        if (buySetup.indexOf("exit") > -1) {
            return true;
        }
        return false;
    }

    /** Returns a RuntimeException as is and wraps any other Throwable; an Error is thrown as is. */
    static RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    /** The first inactive actor of a pool group, or null; the key is the group because setType changes typeId. */
    static Actor findFreeActor(int group) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].group == group && !actors[i].isActive()) {
                return actors[i];
            }
        }
        return null;
    }
}
