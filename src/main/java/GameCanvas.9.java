import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static boolean recordsLocked = false;
    private static long timerStart = 0L;
    private static String[] localeCodes = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
    private static int localeIndex = 0;
    private int counter = 0;
    private static MIDlet midlet;
    private static GameCanvas instance;
    private static Display display;
    private static long lastFrameTime;
    private static long frameCount;
    static Gauge loadingGauge;
    private static boolean ready = false;
    private static boolean pauseRequested;
    private static boolean paused;
    private static boolean quitting;
    private static int[] keyQueue = new int[8];
    private static int keyQueueLength = 0;
    private static int frameDelay = 50;
    static int viewWidth;
    private static String[] texts;
    static short[] animationIndex;
    static short[][][] frameTable;
    private static boolean musicEnabled;
    static Thread gameThread;
    static Object lock;
    static int loadProgress;
    private static boolean savedOption;
    private static String[] scoreNames;
    private static int[] scoreValues;
    private static String[] timeNames;
    private static int[] timeValues;
    private static int[] levelScores;
    static int[] levelStats;
    private static int level;
    private static int[] scriptThreads;
    static int screen;
    private static int nextScreen;
    private static boolean nextScreenFlag;
    private static int screenTime;
    private static String title;
    private static String bodyText;
    private static long lastCharTime;
    private static int textId;
    private static int textPrevScreen;
    private static int textNextScreen;
    private static int currentCheckpoint;
    private static boolean[] checkpointEnabled;
    static int worldWidth;
    static int worldHeight;
    static int layerCount;
    static int[][] tileLayers;
    static Actor[] actors;
    static int[][][] actorPaths;
    static Actor player;
    static int[][] zoneRects;
    static int[][] triggerRects;
    static int interactionType;
    private static int interactionActive;
    private static int interactionActor;
    static int[] soundTable;
    static boolean effectsEnabled;
    private static int[] mainSoftKeys;
    private static boolean menuOpen;
    private static int activeMenuItem;
    private static boolean countdownPending;
    static boolean deferCountdown;
    private static int bannerX;
    private static int bannerY;
    static int spawnX;
    static int spawnY;
    static int areaMin;
    static int areaMax;
    private static Vector messages;
    private static Object[] currentMessage;
    private static Vector messageLines;
    private static int messageDelay;
    private static int messageScroll;
    private static int messageVisibleLines;
    private static boolean[] dialogRepeatable;
    private static int[][][] dialogs;
    private static boolean[] dialogDisabled;
    private static boolean[] dialogShown;
    private static boolean survivalFrozen;
    private static int scoredLevel;
    static boolean gameActive;
    private static boolean checkpointSaved;
    private static int savedCheckpoint;
    private static int checkpointX;
    private static int checkpointY;
    private static int checkpointProgress;
    private static int[] checkpointStats;
    private static int[] resultLines;
    private static boolean levelWon;
    private static boolean survivalMode;
    private static boolean newRecord;
    private static int recordFlashTime;
    private static short[][] spawnWaves;
    private static byte[][][] waveEnemies;
    private static int survivalTime;
    private static int waveIndex;
    private static int waveTimer;
    private static Actor[] spawnPoints;
    private static boolean showTimes;
    private static String[] listLabels;
    private static String[] listValues;
    private static int listOffset;
    private static Vector levelNames;
    private static int savedLevel;
    private static boolean replaying;
    private static int previousScore;
    private static int levelCursor;
    private static int listTop;
    private static int listBottom;

    private static void handleKey(int key) {
        // The open item is captured before a back key clears activeMenuItem, so the switch still
        // sees which item was open.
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
                    setSoftKeys((int[]) null);
                    setSoftKeys(mainSoftKeys);
                    handled = true;
                    break;
                }
                handleOptionsKey(key);
                // The options page stays open after a non-back key.
                activeMenuItem = openItem;
                handled = true;
                break;
            case 38:
                if (backKey) {
                    closeTextPage();
                    setSoftKeys(mainSoftKeys);
                    handled = true;
                    break;
                }
                handleTextKey(key, false);
                handled = true;
                break;
            default:
                if (backKey) {
                    handled = setMenuActive(!menuOpen);
                    break;
                }
                if (menuOpen) {
                    switch (activeMenuItem = moveSelection(key)) {
                        case 26:
                            setMenuActive(false);
                            handled = true;
                            break menu;
                        case 27:
                            resetMenu();
                            break;
                        case 28:
                            nextScreen = 8;
                            screen = 8;
                            title = null;
                            textId = 54;
                            textPrevScreen = 8;
                            textNextScreen = 9;
                            showCurrentText();
                            break;
                        case 29:
                            nextScreen = 8;
                            screen = 8;
                            title = null;
                            textId = 51;
                            textPrevScreen = 8;
                            textNextScreen = 9;
                            showCurrentText();
                            break;
                        case 38:
                            title = texts[38];
                            bodyText = texts[47];
                            layoutText();
                            break;
                        case 44:
                            nextScreen = 8;
                            screen = 8;
                            title = null;
                            textId = 52;
                            textPrevScreen = 8;
                            textNextScreen = 9;
                            showCurrentText();
                            break;
                        default:
                            break;
                    }
                }
                // While the menu is open, it takes every key and nothing reaches the message or
                // game handling below.
                handled = menuOpen;
                break;
        }
        if (handled) {
            return;
        }
        if (isMessageShowing() && null != messageLines) {
            switch (key) {
                case 0:
                    if (messageScroll > 0) {
                        messageScroll--;
                    }
                    break;
                case 2:
                    if (messageScroll + messageVisibleLines < messageLines.size()) {
                        messageScroll++;
                    }
                    break;
                // Fire or select scrolls one line, and at the bottom ends the message's remaining
                // delay instead.
                case 4:
                case 7:
                    if (messageScroll + messageVisibleLines < messageLines.size()) {
                        messageScroll++;
                        break;
                    }
                    messageDelay = 0;
                    clearKeys();
                    break;
                case 8:
                    // Back does nothing on the last line of the last queued message. Otherwise it
                    // drops the current message.
                    if (messageScroll + messageVisibleLines >= messageLines.size() && messages.isEmpty()) {
                        break;
                    }
                    dismissMessage();
                    clearKeys();
                    break;
                default:
                    break;
            }
            return;
        }
        if (interactionType != -1) {
            // Fire starts an interaction. After that, only key 0 on an interaction of type 5 acts
            // on the stored actor.
            if (key == 4 && interactionActive == 0) {
                interactionActive = 1;
                resetBullets();
                clearKeys();
            } else if (interactionActive != 0 && interactionType == 5 && key == 0) {
                actors[interactionActor].interact();
                switch (level) {
                    case 4:
                        switch (interactionActor) {
                            case 34:
                                moveCursor(0, 335, 492);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (interactionActor) {
                            case 23:
                                moveCursor(0, 79, 285);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        switch (interactionActor) {
                            case 40:
                                moveCursor(0, 491, 686);
                                break;
                            case 41:
                                moveCursor(0, 431, 142);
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

    private static void prepareMenu() {
        if (isMenuKey(level) && !survivalMode && levelWon) {
            setScreen(9, true, false);
            return;
        }
        // Only a won run of level 15 that is not a replay counts as the final level. That decides
        // both the record check and the 2000 ms record flash.
        boolean finalLevel = scoredLevel == 15 && levelWon && !replaying;
        if (replaying) {
            // The stored score is kept before it is overwritten below.
            previousScore = levelScores[scoredLevel];
        }
        if (!survivalMode) {
            int scored = scoredLevel;
            levelScores[scored] = 0;
            levelScores[scored] += levelStats[1] * 100;
            levelScores[scored] += levelStats[3] * 200;
            // Time bonus runs from 1000 at 0 ms down to 0 at 600000 ms and never goes negative.
            // For example, 3 of stat 1, 2 of stat 3 and 120000 ms give 300 + 400 + 800 = 1500. The
            // largest product, 600000 * 1000, still fits in an int.
            levelScores[scored] += Math.max(0, (600000 - levelStats[0]) * 1000 / 600000);
        }
        if (survivalMode) {
            newRecord = levelStats[0] > lastRecord(true);
        } else {
            newRecord = sumTimeBonuses() > lastRecord(false) && finalLevel;
        }
        recordFlashTime = finalLevel ? 2000 : 0;
        if (!survivalMode) {
            title = texts[levelWon ? 78 : 79];
        } else {
            title = texts[78];
        }
        // Survival results show just the first entry of resultLines.
        listLabels = new String[survivalMode ? 1 : resultLines.length];
        listValues = new String[listLabels.length];
        for (int line = 0; line < listLabels.length; line++) {
            listLabels[line] = texts[resultLines[line]];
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
                    value = Integer.toString(levelScores[scoredLevel]);
                    break;
                case 84:
                    value = Integer.toString(sumTimeBonuses());
                    break;
                default:
                    value = null;
                    break;
            }
            listValues[line] = value;
        }
        requestSound(levelWon ? 3 : 2);
        // Non-survival results reserve a 20 px band above the list, which paintList frames
        // separately.
        listOffset = survivalMode ? 0 : 20;
    }

    private static void loadSpawns(DataInputStream stream) throws IOException {
        // Wave record: a short for the delay, a byte for the enemy count, a short for the entry
        // count, then per entry an int type (narrowed to a byte) and a byte weight.
        short count;
        spawnWaves = new short[count = stream.readShort()][2];
        waveEnemies = new byte[count][][];
        for (int wave = 0; wave < count; wave++) {
            spawnWaves[wave][0] = stream.readShort();
            spawnWaves[wave][1] = (short) stream.readByte();
            waveEnemies[wave] = new byte[stream.readShort()][2];
            for (int entry = 0; entry < waveEnemies[wave].length; entry++) {
                waveEnemies[wave][entry][0] = (byte) stream.readInt();
                waveEnemies[wave][entry][1] = stream.readByte();
            }
        }
        // The built string is discarded.
        new StringBuffer().append("Survival spawns loaded: ").append(count).toString();
    }

    private static void initSurvival() {
        int previousLevel = level;
        // resetEntities runs as if level were 17, then the real level is put back.
        level = 17;
        resetEntities();
        level = previousLevel;
        // Shrinks the area range by the same amount on both sides.
        areaMin += 3276800;
        areaMax -= 3276800;
        player.flags |= 0x100;
        for (int index = 0; index < actors.length; index++) {
            if (actors[index].group == 9) {
                actors[index].setActive(true);
            }
        }
        int count = 0;
        for (int index = 0; index < actors.length; index++) {
            if (actors[index].kind == 32) {
                count++;
            }
        }
        spawnPoints = new Actor[count];
        // Filling from the back keeps spawn points in actor order.
        for (int index = actors.length - 1; index >= 0; index--) {
            if (actors[index].kind == 32) {
                count--;
                spawnPoints[count] = actors[index];
            }
        }
        survivalTime = 0;
        waveIndex = 0;
        // Needs at least one wave in spawnWaves, which loadSpawns reads from the resource.
        waveTimer = spawnWaves[waveIndex][0];
    }

    private static void toggleView() {
        showTimes = !showTimes;
        refreshView();
    }

    private static void refreshView() {
        if (showTimes) {
            title = texts[90];
            listLabels = timeNames;
        } else {
            title = texts[45];
            listLabels = scoreNames;
        }
        listValues = new String[listLabels.length];
        for (int index = 0; index < listValues.length; index++) {
            listValues[index] = showTimes ? formatTime(timeValues[index], false, true, true, false) : Integer.toString(scoreValues[index]);
        }
    }

    private static void paintList(Graphics graphics) {
        drawFrame(graphics, 14, 27 + listOffset, 148, 101 - listOffset);
        if (listOffset > 0) {
            drawFrame(graphics, 14, 27, 148, listOffset);
        }
        int length = listLabels.length;
        // Rows split the frame height into length + 1 parts, leaving a margin of one row. With 5
        // rows and offset 20: 81 / 6 = 13, so the first row is at 13 + 27 + 20 = 60.
        int rowHeight = (101 - listOffset) / (length + 1);
        int top = rowHeight + 27 + listOffset;
        for (int row = 0; row < length; row++) {
            drawText(graphics, listLabels[row], 1, 23, top + row * rowHeight, 6);
            drawText(graphics, listValues[row], 1, 153, top + row * rowHeight, 10);
        }
    }

    /**
     * Only millis is used. For example, 754000 gives "12:34". Minutes are not capped, so 100
     * minutes or more prints three digits.
     */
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
        title = texts[46];
        levelNames = new Vector();
        for (int index = 0; index < level; index++) {
            if (!isMenuKey(index)) {
                levelNames.addElement(wrapText(getLevelName(index), 1, 125));
            }
        }
        levelCursor = 0;
        listTop = 0;
        // The visible window holds at most four rows, listTop to listBottom. With an empty list,
        // listBottom is -1.
        listBottom = Math.min(levelNames.size() - 1, 3);
    }

    private static void handleMenuKey(int key) {
        switch (key) {
            case 0:
                // Moving above the window scrolls it by one row, and moving below it does the same
                // in the other direction.
                if ((levelCursor = Math.max(0, levelCursor - 1)) < listTop) {
                    listTop--;
                    listBottom--;
                    return;
                }
                break;
            case 2:
                if ((levelCursor = Math.min(levelNames.size() - 1, levelCursor + 1)) > listBottom) {
                    listTop++;
                    listBottom++;
                    return;
                }
                break;
            case 4:
            case 7:
                savedLevel = level;
                replaying = true;
                // the list leaves out levels for which isMenuKey is true, so skip over them
                for (int index = 0; index <= levelCursor; index++) {
                    if (isMenuKey(index)) {
                        levelCursor++;
                    }
                }
                level = levelCursor;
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
        level = savedLevel;
    }

    private static void setActorFlag(int index, boolean active) {
        actors[index].setActive(active);
    }

    private static void releaseActors() {
        for (int index = 0; index < actors.length; index++) {
            Actor actor;
            // The player is never deactivated here.
            if ((actor = actors[index]).isActive() && actor != player) {
                actor.setActive(false);
            }
        }
    }

    private static void resetTempo(int first, int second) {
        // Events are muted while actor 0 is advanced by 1000, and the earlier setting is put back
        // after.
        boolean eventsEnabled = Actor.eventsEnabled;
        Actor.eventsEnabled = false;
        actors[0].advance(1000);
        Actor.eventsEnabled = eventsEnabled;
    }

    private static void moveCursor(int index, int x, int y) {
        actors[0].setPosition(x, y);
    }

    private static void setActorValue(int index, int value) {
        actors[index].setAction(value);
    }

    private static void applyPlayerInput(int first, int second) {
        player.handleInput(first, second);
    }

    private static void stepPlayer() {
        if (player.hasPendingAction()) {
            player.performPendingAction();
        }
    }

    private static void setActorFrozen(int index, boolean upright) {
        // Sets bit 0x10 and sets transform[2] to 0 when upright, or else to the given constant.
        actors[index].flags |= 0x10;
        actors[index].transform[2] = upright ? 0 : 205888;
    }

    private static void stopActor(int index) {
        actors[index].stop();
    }

    private static void sendMessage(int message, int index) {
        startEffect(4, actors[index].transform, null);
    }

    private static void startLevel(boolean won) {
        levelWon = won;
        survivalMode = false;
        if (won) {
            // level is advanced before it is tested, so the check applies to the next level.
            if (isMenuKey(++level)) {
                checkpointProgress = Actor.progress;
            }
            if (!isMenuKey(level)) {
                checkpointSaved = false;
            }
            if (deferCountdown) {
                countdownPending = true;
            } else {
                resetCountdown();
            }
            bannerX = 75;
            bannerY = 105;
            return;
        }
        setScreen(11, false, false);
    }

    private static void selectLevel(int actorIndex) {
        player.setControllable(false);
        clearSelection(0);
        interactionActor = actorIndex;
        interactionActive = 1;
        resetBullets();
    }

    private static void saveCheckpoint() {
        player.spawnAngle = player.spawnTransform[2];
        boolean saved;
        // Only the first pass over a given checkpoint stores the position, progress and the first
        // 5 level stats, and shows the notice.
        if (checkpointSaved && currentCheckpoint == savedCheckpoint) {
            saved = false;
        } else {
            checkpointSaved = true;
            savedCheckpoint = currentCheckpoint;
            checkpointX = player.x;
            checkpointY = player.y;
            checkpointProgress = Actor.progress;
            System.arraycopy(levelStats, 0, checkpointStats, 0, 5);
            saved = true;
        }
        if (saved) {
            String text = texts[91];
            addMessage(messages.size(), null, text, -1);
        }
    }

    private static void setFlag(int checkpoint, boolean enabled) {
        // Enabling the checkpoint already current runs its command at once instead of only setting
        // the flag.
        if (enabled && checkpoint == currentCheckpoint) {
            handleCommand(checkpoint);
            return;
        }
        checkpointEnabled[checkpoint] = enabled;
    }

    private static void startThread(int thread, int delay) {
        // Each script thread owns two ints: [2t] and [2t+1], the delay. A thread counts as active
        // while its delay is above zero.
        int slot = thread << 1;
        // A running thread is not restarted. The built message string is discarded.
        if (scriptThreads[slot + 1] > 0) {
            new StringBuffer().append("Error: Thread ").append(thread).append(" is already active").toString();
            return;
        }
        scriptThreads[slot] = 0;
        scriptThreads[slot + 1] = delay;
        if (delay > 0) {
            handleEvent(thread, 0);
        }
    }

    private static void stopThread(int thread) {
        int slot = thread << 1;
        scriptThreads[slot] = 0;
        scriptThreads[slot + 1] = 0;
    }

    private static void setResume(boolean resume) {
        if (resume) {
            resetCountdown();
            return;
        }
        countdownPending = false;
    }

    private static void restartGame() {
        setCameraPosition(spawnX, spawnY, 0);
    }

    private static void queueMessages(int dialog) {
        // A dialog is skipped if disabled, or if it has already been shown and is not repeatable.
        if (!dialogRepeatable[dialog] && dialogShown[dialog] || dialogDisabled[dialog]) {
            return;
        }
        int[][] lines = dialogs[dialog];
        for (int line = 0; line < lines.length; line++) {
            String speaker = texts[lines[line][0]];
            String text = texts[lines[line][1]];
            int portrait = lines[line][2];
            int slot;
            // New lines go in before the first message with a null speaker, so dialog with a
            // speaker is queued ahead of speakerless notices such as the checkpoint text.
            for (slot = 0; slot < messages.size() && null != ((Object[]) messages.elementAt(slot))[0]; slot++) {}
            addMessage(slot, speaker, text, portrait);
            // A speakerless message at the end of the queue has its display delay ended once a
            // message is showing.
            if (null != currentMessage && null == ((Object[]) messages.lastElement())[0]) {
                messageDelay = 0;
            }
        }
        // Marking the dialog as shown happens after queuing, and this flag is what saveRecords
        // persists.
        dialogShown[dialog] = true;
    }

    GameCanvas(MIDlet owner) {
        setFullScreenMode(true);
        instance = this;
        midlet = owner;
        display = Display.getDisplay(owner);
    }

    /**
     * The resource sections are read strictly in file order, so loader calls cannot be reordered.
     * The gauge form is shown until the sprite sheets are in, and the canvas is shown after that.
     */
    static void loadGame() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/bin.all"));
            loadingGauge = new Gauge("Loading", false, 10, 0);
            Form form = new Form("Loading");
            form.append(loadingGauge);
            display.setCurrent(form);
            new Thread(new LoaderTask()).start();
            readPalettes(stream);
            loadSpriteSheets(stream);
            display.setCurrent(instance);
            setScreen(1, true, false);
            repaintNow();
            readSpriteData(stream);
            prepareGraphics();
            loadAnimations(stream);
            loadSounds(stream);
            loadBullets(stream);
            loadEffects(stream);
            loadLevelData(stream);
            loadEnemies(stream);
            loadGridLevels(stream);
            loadCollisionMap(stream);
            loadSpawns(stream);
            loadScriptData(stream);
            stream.close();
            retainImage(13);
            retainImage(0);
            loadRetainedImages();
            lastFrameTime = System.currentTimeMillis();
            frameCount = 0L;
            setScreen(18, true, false);
        } catch (Throwable thrown) {
            // Any failure while loading, errors included, is passed on through rethrow.
            throw rethrow(thrown);
        }
    }

    private static void saveRecords() {
        // A replay's level is swapped back first, so the saved level is the player's progress.
        restoreLevel();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Format byte 5 and the option always go out. Scores, times, level scores, level and
            // dialog flags are written only when records are not locked.
            out.writeByte(5);
            out.writeBoolean(savedOption);
            if (!recordsLocked) {
                for (int index = 0; index < 5; index++) {
                    out.writeUTF(scoreNames[index]);
                    out.writeInt(scoreValues[index]);
                    out.writeUTF(timeNames[index]);
                    out.writeInt(timeValues[index]);
                }
                for (int index = 0; index < levelScores.length; index++) {
                    out.writeInt(levelScores[index]);
                }
                out.writeInt(level);
                out.writeShort(dialogShown.length);
                for (int index = 0; index < dialogShown.length; index++) {
                    out.writeBoolean(dialogShown[index]);
                }
            }
            byte[] data = bytes.toByteArray();
            try {
                // The store is deleted and recreated so it holds exactly one record, and a missing
                // store is ignored. Any failure leaves the save silently skipped.
                RecordStore.deleteRecordStore("hellboy2_en_fr_it_de_es_n70");
            } catch (Exception ignored) {}
            RecordStore store = RecordStore.openRecordStore("hellboy2_en_fr_it_de_es_n70", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    static void setPause(boolean pause) {
        // Pause changes are ignored once shutdown has begun.
        if (quitting) {
            return;
        }
        pauseRequested = pause;
        if (pause) {
            // Pausing on screens 9 or 12 also opens the in-game menu.
            switch (screen) {
                case 9:
                case 12:
                    setMenuActive(true);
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
        // Setting quitting lets run exit its loop, where records are saved again before the MIDlet
        // is destroyed.
        quitting = true;
        saveRecords();
    }

    public final void run() {
        while (!quitting) {
            // Players are stopped or restarted only on the edge where the requested state differs
            // from the applied one, not on every loop.
            if (pauseRequested != paused) {
                if (pauseRequested) {
                    stopAllPlayers(false);
                    clearKeys();
                } else {
                    stopAllPlayers(true);
                    lastFrameTime = System.currentTimeMillis();
                }
                paused = pauseRequested;
            }
            // While paused, the loop polls every 200 ms and keeps moving lastFrameTime forward, so
            // the pause is never counted as elapsed time after resuming.
            if (pauseRequested) {
                try {
                    Thread.sleep(200L);
                } catch (Exception ignored) {}
                lastFrameTime = System.currentTimeMillis();
                continue;
            }
            long now;
            int elapsed;
            do {
                Thread.yield();
            } while ((elapsed = (int) ((now = System.currentTimeMillis()) - lastFrameTime)) < frameDelay);
            // Capping the step at 100 ms keeps a long stall, such as a slow repaint, from
            // advancing the game by a large jump.
            if (elapsed > 100) {
                elapsed = 100;
            }
            lastFrameTime = now;
            frameCount += 1L;
            // A pending screen change is applied at the start of a frame, before that screen's
            // update.
            if (screen != nextScreen) {
                setScreen(nextScreen, true, nextScreenFlag);
            }
            if (!updateState()) {
                switch (screen) {
                    case 3:
                        screenTime += elapsed;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        if (musicEnabled && !isMusicPlaying(0)) {
                            requestSound(0);
                        }
                        break;
                    case 7:
                        // Adds one pending character at most every 1000 ms.
                        if ((int) (lastFrameTime - lastCharTime) >= 1000) {
                            appendPendingChar();
                        }
                        break;
                    case 9:
                        updateScene(elapsed);
                        break;
                    case 11:
                        if (recordFlashTime > 0) {
                            recordFlashTime -= elapsed;
                        }
                        break;
                    case 12:
                        // Losing the player ends a survival run, and the result screen shows it as
                        // a survival loss.
                        if (!player.isActive()) {
                            levelWon = false;
                            survivalMode = true;
                            setScreen(11, false, false);
                            break;
                        }
                        updateScene(elapsed);
                        if (!survivalFrozen) {
                            survivalTime += elapsed;
                            if ((waveTimer -= elapsed) <= 0) {
                                short[] wave = spawnWaves[waveIndex];
                                byte[][] enemies = waveEnemies[waveIndex];
                                boolean spawnedAll = true;
                                // Each spawn moves a random point from the still-unused front of
                                // the array to its end, so no two enemies of one wave share a
                                // point. This requires wave[1] to be no larger than
                                // spawnPoints.length.
                                for (int spawned = 0; spawned < wave[1]; spawned++) {
                                    // move a random unused spawn point to the end of the array
                                    int pick = random(spawnPoints.length - spawned);
                                    Actor point = spawnPoints[pick];
                                    spawnPoints[pick] = spawnPoints[spawnPoints.length - spawned - 1];
                                    spawnPoints[spawnPoints.length - spawned - 1] = point;
                                    Actor enemy;
                                    // When no free actor is left, the wave is not counted as done
                                    // and waveTimer stays at or below zero, so the wave is
                                    // attempted again on the next frame.
                                    if ((enemy = findFreeActor(2)) == null) {
                                        spawnedAll = false;
                                        break;
                                    }
                                    // weighted random choice of the enemy type
                                    int totalWeight = 0;
                                    for (int entry = 0; entry < enemies.length; entry++) {
                                        totalWeight += enemies[entry][1];
                                    }
                                    int roll = random(totalWeight);
                                    int type = -1;
                                    // type starts at -1 and is bumped before each subtraction, so
                                    // it ends on the entry whose range holds the original roll.
                                    for (; roll >= 0; roll -= enemies[type][1]) {
                                        type++;
                                    }
                                    enemy.setType((short) enemies[type][0]);
                                    enemy.reset();
                                    enemy.setPosition(point.x, point.y);
                                    enemy.setActive(true);
                                    enemy.flags |= 0x80;
                                }
                                if (spawnedAll) {
                                    waveIndex++;
                                    // The timer is added to rather than reset, so the time by
                                    // which this wave overshot is taken off the next wave's delay.
                                    waveTimer += spawnWaves[waveIndex][0];
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Keys queued since the last frame are handled after the state update and before the
            // repaint, and the queue is then emptied.
            for (int index = 0; index < keyQueueLength; index++) {
                processKey(keyQueue[index]);
            }
            keyQueueLength = 0;
            repaintNow();
        }
        saveRecords();
        midlet.notifyDestroyed();
    }
}
