import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static boolean trialMode = false;
    private static long deadline = 0L;
    private static String moreGamesLabel = "MORE GAMES";

    // Locale tags of the supported languages.
    private static String[] localeCodes = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};

    static Gauge progressGauge;
    static int counter;

    private static byte[] imageUseCounts;

    private static Image[] images;

    /**
     * Four shorts per part; loadStage draws at the negated first two.
     */
    private static short[] partData;

    private static int imageBytes;
    private static String[] texts;
    static short[] animDelays;

    static short[][][] spriteFrames;
    static Thread gameThread;

    static Object lock;
    static int[] stateFlags;

    private static int     stage;

    static int     screenState;

    private static String  titleText;
    private static String  messageText;
    private static int currentRegion;

    private static boolean[] keyDown;

    private static int[][] activeBullets;
    private static int[][] activeEffects;

    private static short  mapWidth;
    private static short  mapHeight;

    static int            gameLevel;
    static int            gameScore;
    private static byte[] mapData;
    static int            lives;
    static int            ammo;
    private static short  cameraX;
    private static short  cameraY;

    private static short cellWidth;
    private static short cellHeight;
    private static short cellCols;
    private static short cellRows;
    private static byte[] cellImageIds;
    private static short[] cellImageSlots;

    private static Image[] cellImages;
    static int[][]        gridLevels;
    static Actor[]        actors;
    static int[][][]        levelData;
    static Actor          player;

    private static Actor bossActor;

    static int[][]        collisionMap;
    static int[][]        tileFlags;
    static int            gameMode;

    private static int    bulletCount;

    private static int    actorIndex;

    private static int    itemCount;

    private static int    particleCount;

    private static Actor[] enemies;

    static int[]           buffer;
    private static int                      spawnedCount;

    private static int[]                    buttonCodes;
    private static boolean                  fastMode;
    private static int                      frameSkip;
    private static boolean                  gameOver;
    private static boolean                  alertFlash;
    private static boolean                  bossDefeated;
    static boolean                  fading;

    private static int                      animFrame;
    private static int                      animSpeed;
    private static int                      animTimer;
    static int                      ammo2;

    static int                      cameraScreenY;

    private static int                      cameraFixedX;
    private static int                      cameraFixedY;
    private static int                      cameraSpeed;
    static int                      difficulty;

    private static int                      comboCount;
    static int                      bonusScore;
    private static int                      healthBarWidth;
    private static Actor                    focusActor;
    private static int                      jumpTimer;

    private static int                      fallSpeed;
    private static int                      shakeOffsetX;
    private static int                      runSpeed;
    private static int                      dashTimer;

    private static int                      climbSpeed;
    private static int[]                    xPositions;
    private static int[]                    yPositions;

    private static int[]                    speeds;
    private static int[][]                  frameTable;

    private static int[][]                  animTable;

    private static int[][]                  soundTable;
    private static int                      loadProgress;

    private static boolean                  musicOn;
    private static Vector                   entities;
    private static Object[]                 currentMessage;

    private static Vector            currentLines;
    private static int              effectCount;

    private static int              effectTimer;

    private static boolean[]                effectFlags;

    private static int[][][] effectFrames;

    private static boolean[]                hitFlags;
    private static boolean[]                deadFlags;

    private static boolean                  blinking;

    private static int                      blinkTimer;
    static boolean                  debugMode;

    private static boolean checkpointSaved;
    private static int checkpointX;
    private static int checkpointY;
    private static int checkpointMusic;
    private static int[] checkpointInv;

    private static void loadEmitters(DataInputStream stream) throws IOException {
        short count;
        // Each emitter is three ints.
        tileFlags = new int[count = stream.readShort()][3];

        for(int i = 0; i < count; ++i) {
            for(int j = 0; j < 3; ++j) {
                tileFlags[i][j] = stream.readInt();
            }
        }

        new StringBuffer().append("Emitters loaded: ").append(count).toString();
    }

    static void alignPlayerToActor() {
        player.setAction(0);
        player.snapped = true;
        Actor target;
        // Places the player above the target by bounds[4] and to one side by bounds[3] for facings
        // 19 and 20. Mode 1 in updateActivity uses the opposite signs.
        int y = (target = actors[actorIndex]).pos[1] - player.bounds[4];
        int x = target.pos[0];
        switch(target.facing) {
            case 19:
                x += player.bounds[3];
                break;
            case 20:
                x -= player.bounds[3];
        }

        player.moveTo(x, y);
        setActivity(-1);
    }

    static void markBulletsPending() {
        // Only a non-zero count is set to 2; zero stays zero.
        if (0 == bulletCount) {
            return;
        }
        bulletCount = 2;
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
                // pos is 16.16 fixed point; setPosition takes whole pixels.
                player.setPosition(x >> 16, y >> 16);
                player.setDrawLayer(6);
                player.setControlMode(6);
                player.setAction(0);
                buffer[0] = x;
                // 9830400 is 150 << 16, the same 150 px rise as the camera target below.
                buffer[1] = y - 9830400;
                particleCount = 4000;
                int group = actors[actorIndex].group;
                int start = 0;

                // Needs three actors from findNextActor(4, ...) sharing the group of
                // actors[actorIndex]. Each search resumes after the previous match, so the three
                // are distinct and come in index order.
                for(int i = 0; i < 3; ++i) {
                    do {
                        enemies[i] = findNextActor(4, start);
                        start = enemies[i].index + 1;
                    } while(enemies[i].group != group);
                }

                spawnedCount = 0;
                setCameraPosition(x >> 16, (y >> 16) - 150, 320);
                break;
            case 1:
                Actor target;
                y = (target = actors[actorIndex]).pos[1] + player.bounds[4];
                x = target.pos[0];
                switch(target.facing) {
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
                player.interactWith(actors[actorIndex]);
                setActivity(-1);
        }

    }

    /**
     * Leaving mode 0 returns the player to draw layer 1 and control mode 0, recentres the camera
     * and forgets the three enemies it found. Every change resets the counters and the actor
     * index.
     */
    static void setActivity(int activity) {
        if (gameMode != -1) {
            switch(gameMode) {
                case 0:
                    player.setDrawLayer(1);
                    player.setControlMode(0);
                    player.setAction(0);
                    setCameraCentered(false);

                    for(int i = 0; i < enemies.length; ++i) {
                        enemies[i] = null;
                    }
            }
        }

        gameMode = activity;
        bulletCount = 0;
        actorIndex = -1;
        itemCount = 0;
        new StringBuffer().append("Activity_SetCurrent: ").append(activity).toString();
    }

    private static boolean switchFastMode(boolean enable) {
        // Enabling is refused while blinking is set; disabling always succeeds.
        if (enable && blinking) {
            return false;
        } else {
            fastMode = enable;
            frameSkip = -1;
            if (fastMode) {
                setItems(buttonCodes);
                resetSounds();
            } else {
                setItems((int[])null);
                clearKeys();
                requestSound(4);
            }

            return true;
        }
    }

    private static void resetDisplayState() {
        bossDefeated = true;
        fading = true;
        animFrame = 0;
        animSpeed = 55;
        animTimer = 27;
    }

    /**
     * Speed 0 snaps the camera to the target at once and then moves at the default 320. Speeds are
     * kept in 16.16, e.g. 320 becomes 20971520.
     */
    private static void setCameraTarget(int actor, int speed) {
        focusActor = actors[actor];
        if (0 == speed) {
            clampCamera();
            cameraFixedX = jumpTimer;
            cameraFixedY = fallSpeed;
            ammo2 = cameraFixedX >> 16;
            cameraScreenY = cameraFixedY >> 16;
            speed = 320;
        }

        cameraSpeed = speed << 16;
    }

    /**
     * x and y are in pixels and are stored as 16.16; focusActor is cleared so clampCamera no
     * longer follows an actor.
     */
    private static void setCameraPosition(int x, int y, int speed) {
        focusActor = null;
        jumpTimer = x << 16;
        fallSpeed = y << 16;
        if (0 == speed) {
            cameraFixedX = jumpTimer;
            cameraFixedY = fallSpeed;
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
        dashTimer = x;
        climbSpeed = y;
    }

    // Coordinates are 16.16 fixed point.
    private static void clampCamera() {
        if (null == focusActor) {
            return;
        }

        jumpTimer = focusActor.pos[0];
        fallSpeed = focusActor.pos[1];
        if (focusActor == player) {
            fallSpeed += focusActor.bounds[4];
            boolean facingBack;
            // The horizontal lead of 44 px (2883584 = 44 << 16) goes left when pos[2] is strictly
            // between 102944 and 308832, and right otherwise.
            if ((facingBack = player.pos[2] > 102944 && player.pos[2] < 308832) != false) {
                jumpTimer -= 2883584;
            } else {
                jumpTimer += 2883584;
            }

            if (!player.isHanging()) {
                // A non-hanging player puts the view 52 px higher (3407872 = 52 << 16).
                fallSpeed -= 3407872;
            }
        }

        int marginX = shakeOffsetX << 16;
        int marginY = runSpeed << 16;
        // The limits are set by loadStage: difficulty is the left edge and bonusScore is mapWidth
        // * gameLevel. The margin is shakeOffsetX, 88 px, so the target stays at least 88 px
        // inside each edge.
        jumpTimer = Math.max(difficulty + marginX, Math.min(bonusScore - marginX, jumpTimer));
        fallSpeed = Math.max(marginY + 0, Math.min(healthBarWidth - marginY, fallSpeed));
    }

    /**
     * Returns the first actor in array order that has flag 8, has none of excludeFlags and
     * intersects the box. The fifth argument is ignored.
     */
    static Actor findActorAt(int x, int y, int width, int height, int unused, int excludeFlags) {
        for(int i = 0; i < actors.length; ++i) {
            Actor actor;
            if (0 != ((actor = actors[i]).flags & 8) && 0 == (actor.flags & excludeFlags) && actor.intersects(x, y, width, height)) {
                return actor;
            }
        }

        return null;
    }

    /**
     * Record layout: three ints (level, name text index, message text index), two int arrays, then
     * a pair count n and 2n ints.
     */
    private static void loadMissions(DataInputStream stream) throws IOException {
        short count;
        xPositions = new int[count = stream.readShort()];
        yPositions = new int[count];
        speeds = new int[count];
        frameTable = new int[count][];
        animTable = new int[count][];
        soundTable = new int[count][];

        for(int i = 0; i < count; ++i) {
            xPositions[i] = stream.readInt();
            yPositions[i] = stream.readInt();
            speeds[i] = stream.readInt();
            frameTable[i] = readIntArray(stream);
            animTable[i] = readIntArray(stream);
            int length = stream.readShort() << 1;
            soundTable[i] = new int[length];

            for(int j = 0; j < length; ++j) {
                soundTable[i][j] = stream.readInt();
            }
        }

        new StringBuffer().append("Missions loaded: ").append(count).toString();
    }

    private static String getLevelName(int level) {
        return texts[yPositions[findMissionIndex(level)]];
    }

    private static int[] getAnimTable(int level) {
        return animTable[findMissionIndex(level)];
    }

    /**
     * Returns -1 when no mission matches; callers index arrays with the result, so the level must
     * exist.
     */
    private static int findMissionIndex(int level) {
        for(int i = 0; i < xPositions.length; ++i) {
            if (xPositions[i] == level) {
                return i;
            }
        }

        new StringBuffer().append("!!! Can't find mission for level: ").append(level).toString();
        return -1;
    }

    private static boolean isMusicMuted() {
        if (!musicOn) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Progress only moves forward; equal values still repaint.
     */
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
        effectCount = 0;
        effectTimer = 0;
        entities.removeAllElements();
    }

    /**
     * Entry layout: [0] title, [1] value as Integer, [2] text; slot 3 is left null here.
     */
    private static void insertEntity(int position, String title, String text, int value) {
        Object[] entry;
        (entry = new Object[4])[0] = title;
        entry[2] = text;
        entry[1] = new Integer(value);
        entities.insertElementAt(entry, position);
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
        // Removing the message whose text is texts[108] clears gameOver; texts[109] clears
        // alertFlash.
        if ((text = (String)entry[2]).equals(texts[108])) {
            gameOver = false;
        } else if (text.equals(texts[109])) {
            alertFlash = false;
        }

    }

    /**
     * Per trigger: two booleans, a frame count, then two ints and a short per frame.
     */
    private static void loadTriggers(DataInputStream stream) throws IOException {
        effectFrames = new int[(effectFlags = new boolean[stream.readShort()]).length][][];
        hitFlags = new boolean[effectFlags.length];
        deadFlags = new boolean[effectFlags.length];

        for(int i = 0; i < effectFlags.length; ++i) {
            effectFlags[i] = stream.readBoolean();
            hitFlags[i] = stream.readBoolean();
            effectFrames[i] = new int[stream.readShort()][3];

            for(int j = 0; j < effectFrames[i].length; ++j) {
                effectFrames[i][j][0] = stream.readInt();
                effectFrames[i][j][1] = stream.readInt();
                effectFrames[i][j][2] = stream.readShort();
            }
        }

    }

    private static void loadStage() {
        int i;
        releaseImage(0);
        blinking = false;
        String title = getLevelName(blinkTimer = stage);
        String message = texts[speeds[findMissionIndex(blinkTimer)]];
        // setLoadProgress ignores values below the current one, so the counter must be zeroed
        // directly before a new load. Progress runs from 0 to 1000.
        loadProgress = 0;
        musicOn = false;
        titleText = title;
        messageText = message;
        layoutText();
        setLoadProgress(0);
        gameMode = -1;
        bulletCount = 0;

        // Assumes activeBullets has at least eight rows of at least seven ints.
        for(i = 0; i < 8; ++i) {
            activeBullets[i][6] = -1;
        }

        for(i = 0; i < activeEffects.length; ++i) {
            stopEffect(i);
        }

        fading = false;
        currentRegion = -1;

        for(i = 0; i < keyDown.length; ++i) {
            keyDown[i] = true;
        }

        resetSounds();
        setLoadProgress(100);
        Thread.yield();

        // Any exception here skips the rest of this block. Stage setup below still runs and
        // progress still reaches 1000.
        try {
            int[] tilesets = frameTable[findMissionIndex(blinkTimer)];
            int[] extraImages = getAnimTable(blinkTimer);
            int[] palettes = soundTable[findMissionIndex(blinkTimer)];
            DataInputStream stream = openResource("/Levels.bin", blinkTimer);
            stream.readShort();
            cameraX = stream.readShort();
            cameraY = stream.readShort();
            cellWidth = stream.readShort();
            cellHeight = stream.readShort();
            cellCols = stream.readShort();
            cellRows = stream.readShort();
            // Shifts the origin by half a cell, e.g. a 32 px cell moves it 16 px.
            cameraX -= cellWidth >> 1;
            cameraY -= cellHeight >> 1;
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
                    // Bytes are signed in Java; the mask gives slot numbers 0-255, matching the
                    // 256-entry cellImages.
                    int slot = cellImageIds[cell] & 0xff;
                    short part;
                    if ((part = cellImageSlots[slot]) != -1) {
                        int partIndex = part & 0xffff;
                        if (null == cellImages[slot]) {
                            if (cellImage == null) {
                                cellImage = Image.createImage(cellWidth, cellHeight);
                            }

                            // Parts take four shorts each in partData, so part 3 starts at index
                            // 12. Drawing at the negated first two values puts the part's own
                            // origin at the cell's top-left. Only a cell that drawSprite reports
                            // as drawn keeps the image; otherwise the same blank image is tried on
                            // the next cell.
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
            // gameLevel and gameScore become the per-cell scale; multiplied by mapWidth and
            // mapHeight they give the camera's right and bottom limits.
            gameLevel = stream.readInt() << 4;
            gameScore = stream.readInt() << 4;
            lives = ceilLog2(gameLevel);
            ammo = ceilLog2(gameScore);

            byte mapFlag;
            // mapData is only replaced when the level has a map with positive size; unloadStage
            // clears it.
            if ((mapFlag = stream.readByte()) > 0) {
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

            // This holds a pixel count, not bytes; the log divides by 512, i.e. two bytes per
            // pixel. 65536 pixels shows as 128.
            imageBytes = pixels;
            setLoadProgress(300);
            Thread.yield();

            for(i = 0; i < extraImages.length; ++i) {
                retainImage(extraImages[i]);
            }

            loadRetainedImages();
            setLoadProgress(500);
            Thread.yield();
            new StringBuffer().append("Tilesets use ").append(imageBytes >> 9).append(" kbytes").toString();
            restoreDefaultImages();

            // Entries come in pairs, as loadMissions reads them: a count n followed by 2n ints.
            for(i = 0; i < palettes.length; i += 2) {
                cachePaletteImage(palettes[i], palettes[i + 1]);
            }

            setLoadProgress(600);
            DataInputStream levelStream;
            // The second record of the same file sits at blinkTimer + 18.
            loadLevel(levelStream = openResource("/Levels.bin", blinkTimer + 16 + 2));
            levelStream.close();
        } catch (Exception e) {
        }

        setLoadProgress(700);
        Thread.yield();
        // For levels where isMenuKey(stage) holds, key bindings are left as they are and the
        // checkpoint is not restored.
        if (!isMenuKey(stage)) {
            initKeyBindings();
        }

        // debugMode holds only on stages 14 and 15.
        debugMode = blinkTimer == 14 || blinkTimer == 15;
        if (isMenuKey(stage)) {
            System.out.println("Boss level started");
            if (checkpointMusic > 0) {
                Actor.music = checkpointMusic;
            }
        }

        if (!isMenuKey(stage)) {
            Actor.music = 36;
            if (checkpointSaved) {
                player.setPosition(checkpointX, checkpointY);
                // Requires checkpointInv and stateFlags to have at least five entries.
                System.arraycopy(checkpointInv, 0, stateFlags, 0, 5);
                Actor.music = checkpointMusic;
            }
        }

        difficulty = 0;
        comboCount = 0;
        bonusScore = mapWidth * gameLevel;
        healthBarWidth = mapHeight * gameScore;
        shakeOffsetX = 88;
        runSpeed = 87;
        dashTimer = 0;
        setCameraCentered(true);
        setLoadProgress(800);
        Thread.yield();
        resetStage();
        setLoadProgress(900);
        Thread.yield();
        setLoadProgress(1000);
    }

    private static void unloadStage() {
        fastMode = false;
        clearMessages();
        setActivity(-1);

        // actors must still be set; every entry is disposed before the reference is dropped.
        for(int i = 0; i < actors.length; ++i) {
            actors[i].dispose();
        }

        levelData = null;
        player = null;
        bossActor = null;
        actors = null;
        cellImages = null;
        cellImageIds = null;
        cellImageSlots = null;
        mapData = null;
        clearImageCache();

        // Releases the images loadStage retained from the same table, so this must run before
        // blinkTimer changes. Retaining image 0 afterwards undoes the releaseImage(0) at the start
        // of loadStage.
        for(int i = 0; i < getAnimTable(blinkTimer).length; ++i) {
            releaseImage(getAnimTable(blinkTimer)[i]);
        }

        retainImage(0);
        loadRetainedImages();
    }
}
