import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    // Fixed-point constants (Q16); a full turn is FX_TWO_PI
    private static final int FX_HALF    = 32768;   
    /**
     * Q16 value of a quarter turn; FX_TWO_PI is exactly four times it, so folding by half and
     * quarter turns in sinFixed leaves no remainder.
     */
    private static final int FX_PI_HALF   = 102944; 
    private static final int FX_TWO_PI   = 411776;          

	private static boolean trialMode = false;
	private static long deadline      = 0;

	private int frameCounter = 0;

	// Localization
	private static String  moreGamesLabel = "MORE GAMES";
	/**
	 * Index order is shared with languageNames and buttonLabels; localeIndex selects from all
	 * three.
	 */
	private static String[] localeCodes = {"en-GB","fr-FR","it-IT","de-DE","es-ES"};
	private static int localeIndex = 0;

	private static MIDlet midlet;
	private static GameCanvas instance;
	private static Display display;

	private static long currentTime;
	private static long elapsedTime;

	static Gauge progressGauge;

	private static boolean busy = false;
	private static boolean vibrationOn;
	private static boolean spareFlag;
	private static boolean resumeRequested;

	static boolean[] keyStates = new boolean[21];

	private static int[] keyQueue     = new int[8];
	private static int   keyQueueSize = 0;

	private static boolean altKeyMap = true;

	private static int     frameDelay        = 50;
	private static boolean animationsOn = true;

	private static int[] boxA = new int[5];
	private static int[] boxB = new int[5];

	private static int[] levelTable = new int[5];
	private static int[] tempVecA = new int[3];
	private static int[] ammoTable  = new int[3];
	private static int[] healthTable  = new int[3];
	private static int[] shieldTable  = new int[3];

	private static Random random = new Random();

	// Sine samples for a quarter turn, Q16
	private static int[] angleTable = {
		0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079,
		28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340,
		48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547,
		61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536
	};

	/**
	 * Number of intervals between samples (32), not the table length; the loops below read index i
	 * + 1, which stays in range.
	 */
	private static int angleTableSize = angleTable.length - 1;

	static int counter;
	private static int phase;

	// Resources
	private static String[]         resourceNames;
	private static int[][] palettes;
	private static Image[][]        paletteImages;
	private static String[]    imageNames;
	private static byte[] imageUseCounts;
	private static Image[]          images;
	private static short[]    frameOffsets;
	private static short[]           drawCommands;
	private static short[]       partData;
	private static boolean          imagesLoaded;
	private static int          imageBytes;

	private static String[]           texts;
	private static Image[] spriteImages;
	private static int[]       lineHeights;
	private static short[][][] glyphWidths;
	private static short[][][] glyphOffsets;

	private static int counters[];

	private static int counterIndex;

	private static Object[] cachedObjects = new Object[4];

	static short[] animDelays = null;
	static short[][][] spriteFrames;

	private static boolean         actionPending = true;
	private static String[] soundFiles;
	private static String[]    musicFiles;
	private static Player[]   players;
	private static boolean soundEnabled = true;
	private static int[]      playerStates;
	private static boolean[]  playerMuted = null;

	static Thread gameThread;
	static Object lock = new Object();
	static int   pendingSound = -1;

	static {
		// Factorials 0!..8! in Q16; the last one overflows
		int[] factorials = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};
	}

	private static boolean bonusUnlocked = true;

	private static String[] defaultNames;

	private static int[]    defaultScores;

	private static String[] altRecordNames;

	private static int[] altRecordScores;

	private static int[] bestScores;

	static int[] stateFlags;

	private static int stage;

	private static int[] cooldowns = new int[16];

	private static int[] menuStates = new int[32];

	static int screenState = -1;

	private static int lastSelected = -1;
	private static boolean forceRefresh;

	private static int[] frameSequence = {-1, -1, -1, -1, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, -1, -1, -1, -1};
	private static int animTime;

	private static int[] leftSoftKeys = {42, 45, 27, 38, 39, 29};
	private static int[] altItems = {42, 45, 27, 38, 39, 30, 29};
	private static int[] demoItems = {42, 45, 27, 38, 39, 24, 29};

	private static int[] activeItems;
	private static int navIndex;
	private static int firstVisible;
	private static int lastVisible;
	private static String titleText;
	private static int demoBlinkTick = 0;
	private static int statusLevel = 0;
	private static boolean hideLabels = false;

	private static String  messageText   = null;
	private static Vector    itemVector = null;
	private static int lineFont     = 0;
	private static int   lineCount = 0;
	private static int   hitPoints = 0;
	private static int   firstLine  = 0;
	private static int   endLine   = 0;

	private static int[] pauseKeys = {34};

	private static int[] itemListNormal = {25, 31};
	private static int[] itemListAlt = {25, 31, 30};

	private static int[] downKeys = {25, 31, 32};
	private static boolean controlsLocked = false;

	private static StringBuffer inputBuffer;
	private static int               lastInputKey;
	private static long lastInputTime;
	private static int maxInputLength;
	private static char   lastChar;
	private static int        cursorX = 0;

	private static int actionCode;
	private static int cancelCode;
	private static int currentRegion;

	private static boolean[] keyDown = new boolean[127];

	private static int[][] bulletTable;
	private static int[][] activeBullets;
	private static int[] animSheetIndex;
	private static int[] animKind;
	private static int[][] activeEffects;

	private static short   mapWidth;
	private static short   mapHeight;
	static int gameLevel;
	static int gameScore;
	private static byte[]    mapData;
	static int        lives;
	static int        ammo;

	private static byte collisionResult;

	private static short  cameraX;
	private static short cameraY;

	private static short  cellWidth;
	private static short cellHeight;
	private static short  cellCols;
	private static short  cellRows;

	private static byte[]  cellImageIds;
	private static short[] cellImageSlots;
	private static Image[]       cellImages;
	static int[][] gridLevels;

	static Actor[]   actors;
	static int[][][] levelData;

	static Actor player;

	private static Actor bossActor = null;

	static int[][]   collisionMap;
	static int[][]         tileFlags;

	static int gameMode;

	private static int bulletCount;
	private static int actorIndex;
	private static int itemCount;
	private static int        particleCount;

	private static Actor[] enemies = new Actor[3];

	static int[] buffer = new int[2];

	private static int spawnedCount = 0;

	static boolean paused = false;

	private static int[] buttonCodes = {26, 44, 27, 38, 28};

	private static  boolean fastMode;
	private static  int           frameSkip;
	private static  boolean         gameOver;
	private static  boolean        alertFlash;
	private static  boolean bossDefeated;
	static  boolean         fading;

	private static  int     animFrame;
	private static  int   animSpeed;
	private static  int     animTimer;

	static  int ammo2;

	static  int cameraScreenY;
	private static  int    cameraFixedX;
	private static  int    cameraFixedY;
	private static  int    cameraSpeed;

	static int difficulty;

	private static  int   comboCount;
	static int bonusScore;

	private static  int healthBarWidth;
	private static  Actor   focusActor;
	private static  int         jumpTimer;
	private static  int    fallSpeed;
	private static  int         shakeOffsetX;
	private static  int           runSpeed;
	private static  int       dashTimer;
	private static  int    climbSpeed;

	private static  int[] xPositions;
	private static  int[] yPositions;
	private static  int[] speeds;
	private static  int[][] frameTable;
	private static  int[][] animTable;
	private static  int[][] soundTable;

	private static  int loadProgress;

	private static  boolean musicOn = true;

	private static Vector      entities = new Vector();

	private static Object[]  currentMessage;
	private static Vector    currentLines;

	private static int effectCount;
	private static int       effectTimer;
	private static int     effectLimit;
	private static boolean effectFlags[];
	private static int effectFrames[][][];

	private static boolean hitFlags[];
	private static boolean deadFlags[];
	private static  boolean blinking;
	private static  int     blinkTimer;
	static boolean gameActive;
	private static  int       idleTime;

	private static  boolean checkpointSaved;
	private static  int      checkpointSlot;
	private static  int      checkpointX;
	private static  int      checkpointY;
	private static  int      checkpointMusic;
	private static  int   checkpointInv[] = new int[5];

	private static  int   cooldownKeys[] = {80, 81, 82, 83, 84};

	private static  boolean       doubleJump;
	private static  boolean         isFinal;
	private static boolean altSelected;
	private static int countdown;
	private static  short paramA[][];
	private static  byte paramB[][][];
	private static  int       scoreValue;

	private static  int shapeIndex;
	private static  int      spawnCountdown;
	private static  Actor    bonusActors[];
	private static  int copy[] = {40, 41, 43, 46};

	private static boolean     flashing;

	private static String[] menuLabels;
	private static String[] menuHelp;

	private static int     lineHeight;
	private static Vector       levelNames;
	private static int       pendingCount;
	private static boolean          atEnd;
	private static int   currentScore;

	private static int  cursor;
	private static int          listTop;
	private static int         fadeLevel;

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

	private static int  labelIndex;
	private static  boolean aboutShown = false;
	private static  String          buySetup = null;
	private static  int               exitCode = -1;
	/**
	 * Rejection sampling avoids modulo bias. The loop condition overflows negative when the block
	 * of limit values starting at bits - value runs past Integer.MAX_VALUE, so draws from that
	 * partial last block are retried. A limit of zero or less returns 0 without drawing.
	 */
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

	/**
	 * Java % truncates toward zero; this rounds toward negative infinity when b is positive.
	 * Example: floorDiv(-7, 2) gives m = 1 and (-7 - 1) / 2 = -4.
	 */
	private static int floorDiv(int a, int b) {
		int m = a % b;
		if (m < 0) m += b;
		return (a - m) / b;
	}
	/**
	 * With a positive b the result is in [0, b), e.g. floorMod(-1, 5) = 4.
	 */
	private static int floorMod(int a, int b)  {
		int m = a % b;
		if (m < 0) m += b;
		return m;
		}

	/**
	 * Maps x from [x0, x1] onto [a, b] without clamping, so x outside the range extrapolates. The
	 * long product keeps large ranges from overflowing. A zero x range returns a instead of
	 * dividing by zero.
	 */
	private static int lerp(int a, int b, int x0, int x1, int x) {
		int result = a;
		int yRange = b - a;
		int xRange = x1 - x0;
		if (yRange != 0 && xRange != 0)
			result += (int)((long)yRange * (x - x0) / xRange);
		return result;
	}

	/**
	 * Smallest k with 2^k >= n; ceilLog2(5) = 3, and n <= 1 gives 0.
	 */
	private static int ceilLog2(int n) {
		int bits = 0;
		for (int p = 1; p < n; p <<= 1) bits++;
		return bits;
	}

	/**
	 * Out-of-range values become 0, which callers cannot tell apart from a true zero result.
	 */
	private static int toIntSafe(long value) {
		if (value > 2147483647L || value < -2147483648L) return 0;
		return (int) value;
	}

	// Multiply two Q16 fixed-point values (rounds; 0 on overflow).
	static final int fixedMul(int a, int b) {
		// Adding FX_HALF before the shift rounds to nearest. Example: 1.5 * 2 is (98304L * 131072
		// + 32768) >> 16 = 196608, which is 3.0.
		return toIntSafe(((long) a * b + FX_HALF) >> 16);
	}

	// Divide two Q16 fixed-point values (0 on overflow).
	static final int  fixedDiv(int a, int b) {                                         
		// A zero b throws ArithmeticException from the long division. Example: fixedDiv(65536,
		// 131072) = 32768, which is 0.5.
		return toIntSafe(((long)a << 16) / b);
	}

	// Rough 2D distance estimator.
	static final int  approxHypot(int ax, int ay) {
		if (ax < 0) ax = -ax;
		if (ay < 0) ay = -ay;
		int m = (ax < ay) ? ax : ay;
		// Equals max + 0.3125 * min and overestimates. Example in Q16: (3.0, 4.0) gives 323584,
		// about 4.94 instead of 5.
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
		// Each product is rounded and overflow-checked on its own, so one overflowing term counts
		// as 0.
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
		// Folds the angle into [0, FX_PI_HALF]: the second half-turn flips the sign, then the
		// second quarter mirrors around FX_PI_HALF.
		int t = floorMod(theta, FX_TWO_PI);
		int sgn = 1;
		if (t > FX_TWO_PI / 2) { t -= FX_TWO_PI / 2; sgn = -1; }
		if (t > FX_PI_HALF)           { t = (FX_TWO_PI / 2) - t; }
		int t0 = 0;
		for (int i = 0; i < angleTableSize; i++) {
			// Upper angle of interval i; 102944 * 32 still fits in an int.
			int t1 = FX_PI_HALF * (i + 1) / angleTableSize;
			if (t >= t0 && t <= t1)
				return lerp(angleTable[i], angleTable[i + 1], t0, t1, t) * sgn;
			t0 = t1;
		}
		// Reached only if the folded angle falls outside every interval, which the folding above
		// rules out.
		return 0;
	}

	// Cosine in Q16 fixed point
	static final int  cosFixed(int theta) {
		return sinFixed(theta + FX_PI_HALF);
	}

	// Atan2 in Q16 fixed point; Integer.MIN_VALUE when both arguments are 0.
	static final int  atan2Fixed(int y, int x) {
		// The angle is measured from +y toward +x, not from +x: (y > 0, x = 0) gives 0, (y = 0, x
		// > 0) gives FX_PI_HALF, (y < 0, x = 0) gives FX_TWO_PI / 2 and (y = 0, x < 0) gives
		// -FX_PI_HALF.
		if (y == 0 && x == 0) return Integer.MIN_VALUE;
		int offset = FX_PI_HALF;
		int  mirror = -1;
		if (y < 0) { y = -y; mirror =  1; }
		if (x < 0) { x = -x; offset = -offset; mirror = -mirror; }
		// t is x*sin(a) - y*cos(a) at sample angle a, with cosine read from the mirrored table.
		// Its sign change marks the interval holding the direction, and lerp finds the zero inside
		// it.
		int t0 = fixedMul(x, angleTable[0]) - fixedMul(y, angleTable[angleTableSize]);
		int t1 = 0;
		for (int i = 0; i < angleTableSize; i++) {
			t1 = fixedMul(x, angleTable[i + 1]) - fixedMul(y, angleTable[angleTableSize - 1 - i]);
			if (t0 <= 0 && t1 >= 0)
				return lerp(offset + mirror * FX_PI_HALF * i       / angleTableSize,
						offset + mirror * FX_PI_HALF * (i + 1) / angleTableSize, t0, t1, 0);
			t0 = t1;
		}
		// Also returned if no sign change is found, so callers must check for this value.
		return Integer.MIN_VALUE;
	}

	// Wrap any fixed-point angle into the range 0..FX_TWO_PI.
	static final int  wrapAngle(int theta) {
		// The upper bound is exclusive; FX_TWO_PI itself maps to 0.
		return floorMod(theta, FX_TWO_PI);
	}

	// Shortest signed angular distance from a to b.
	static final int angleDifference(int a, int b) {
		// The result lies in (-half turn, half turn]. Example: a = 10000, b = 400000 gives 21776
		// instead of -390000.
		int diff = floorMod(a - b, FX_TWO_PI);
		if (diff > FX_TWO_PI / 2) diff -= FX_TWO_PI;
		return diff;
	}

	// Convert a fixed-point angle to an array index in [0, size).
	static final int wrapIndex(int phase, int size, boolean direction) {
		int t = phase;
		while (t < 0) t += FX_TWO_PI;
		// Rounds to the nearest index; negative phases are lifted by whole turns first. Example:
		// size 8 and FX_PI_HALF give 1029440 / 411776 = 2.
		return ((t * size + FX_TWO_PI / 2) / FX_TWO_PI) % size;
	}

	// Scatter a Q16 angle and magnitude into counter (cosine) and phase (sine).
	static final void setAngle(int theta, int magnitude) {
		int t = theta;
		// counter gets the cosine part and phase the sine part.
		counter = fixedMul(magnitude, sinFixed(t + FX_PI_HALF));
		phase   = fixedMul(magnitude, sinFixed(t));
	}

	private static DataInputStream openResource(String name, int index) {
		DataInputStream in;
		// The first call reads the list of resource names from name; later calls ignore name and
		// open resourceNames[index].
		if (null == resourceNames) {
			in = new DataInputStream(instance.getClass().getResourceAsStream(name));
			if (null == in) return null;
			try {
				resourceNames = readStringArray(in);
				in.close();
			} catch (Exception e) {
				// resourceNames stays null on failure, so the next call reads the list again.
				return null;
			}
		}
		in = new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[index]));
		return in;
	}

	private static String[] readStringArray(DataInputStream in) throws IOException {
		// Array format: a signed 16-bit count, then that many entries.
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
			// size is a byte count with 3 bytes per colour, packed as 0xRRGGBB. Bytes left over
			// from a size not divisible by 3 stay unread and shift the palettes after it.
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
		// Needs palettes and images set first. Row 0 holds the unrecoloured images, the other rows
		// recoloured copies.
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
		// Palette 0 slots are filled only by restoreDefaultImages.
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

	private static void  useHudImage(int slot, int paletteIndex) {
		int imageSlot = 17;
		if (null != paletteImages[paletteIndex][imageSlot]) {
			images[17] = paletteImages[paletteIndex][imageSlot];
			return;
		}
		// Falls back to the palette 0 image when no recoloured copy is cached.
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
		// frameOffsets[0] stays 0. frameOffsets[i] is the end of frame i - 1's commands, and the
		// last entry is the total command count.
		imagesLoaded = false;
		short frameCount = in.readShort();
		frameOffsets = new short[frameCount + 1];
		partData = new short[frameCount << 2];
		int j = 0;
		for (int i = 1; i <= frameCount; i++) {
			// Four shorts per frame; the last two are read by getPartX and getPartY.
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
		// Image slots are fixed at 22 whatever the length of imageNames.
		imageUseCounts = new byte[22];
		images      = new Image[22];
		imageNames     = readStringArray(in);
	}

	private static void retainImage(int index) {
		// Reference count held in a byte, so more than 127 retains wraps. The first retain forces
		// loadRetainedImages to run again.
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
					// If a load throws, imagesLoaded stays false and images already loaded are
					// kept, so the next call continues with the rest.
					images[i]    = Image.createImage(imageNames[i]);
					// imageBytes counts pixels, not bytes.
					imageBytes  += images[i].getWidth() * images[i].getHeight();
					// Yields between decodes so other threads can run during a long load.
					Thread.yield();
				}
			}
			imagesLoaded = true;
		} catch (Exception e) {
		}
	}

	private static void releaseImage(int index) {
		// Releasing an image that is not held does nothing.
		if (imageUseCounts[index] == 0) return;
		imageUseCounts[index]--;
		if (imageUseCounts[index] == 0) {
			new StringBuffer().append("Unloading image: ").append(imageNames[index]).toString();
			imageBytes -= images[index].getWidth() * images[index].getHeight();
			images[index] = null;
		}
	}

	private static short getPartX(int frameIndex) {
		return partData[(frameIndex << 2) + 2];
	}

	private static short getPartY(int frameIndex) {
		return partData[(frameIndex << 2) + 3];
	}

	static final boolean drawAt(Graphics g, int x, int y, int frameIndex) {
		// Draws with palette 0.
		return drawSprite(g, x, y, frameIndex, 0);
	}


}
