import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that holds all screen, menu, map and actor state in static fields. It also serves as the
 * game thread's Runnable and as a media player listener.
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static boolean trialMode = false;
    private static long deadline = 0L;
    private static String[] localeCodes = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
    private static int localeIndex = 0;
    private static Display display;
    private static long currentTime;
    static Gauge progressGauge;
    private static int[] boxA = new int[5];
    private static int[] boxB = new int[5];
    private static int[] levelTable = new int[5];
    private static int[] tempVecA = new int[3];
    private static int[] healthTable = new int[3];
    private static int[] shieldTable = new int[3];
    static int counter;
    private static int phase;
    private static String[] texts;
    private static int[] lineHeights;
    static short[] shortTable;
    static short[][][] frameTable;
    private static boolean soundEnabled;
    static Thread gameThread;
    static Object lock;
    static int frameCount;
    static int[] workValues;
    private static int stage;
    static int screenState;
    private static int lastSelected;
    private static int[] activeItems;
    private static String titleText;
    private static boolean hideLabels;
    private static String messageText;
    private static Vector itemVector;
    private static int lineFont;
    private static int lineCount;
    private static int hitPoints;
    private static int firstLine;
    private static int endLine;
    private static int[] pauseKeys;
    private static StringBuffer inputBuffer;
    private static int maxInputLength;
    private static char lastChar;
    private static int cursorX;
    private static int actionCode;
    private static int cancelCode;
    private static int[][] bulletTable;
    private static int[][] activeBullets;
    private static int[] animSheetIndex;
    private static int animKind[];
    private static int[][] activeEffects;
    private static short mapWidth;
    private static short mapHeight;
    static int gameLevel;
    static int gameScore;
    private static byte[] mapData;
    static int modeValue;
    static int modeParam;
    private static byte collisionResult;
    private static short cameraX;
    private static short cameraY;
    private static short cellWidth;
    private static short cellHeight;
    private static short cellCols;
    private static short cellRows;
    private static byte[] cellImageIds;
    private static short[] cellImageSlots;
    private static Image[] cellImages;
    static int[][] gridLevels;
    static Actor[] actors;
    static int[][][] levelData;
    static Actor player;
    private static Actor bossActor;
    static int[][] collisionMap;
    static int[][] spawnTable;
    static int ammo2;
    static int[] valueList;
    static boolean busyFlag;
    static boolean readyFlag;
    static int offsetX;
    static int offsetY;
    static int boundX;
    static int boundY;
    private static int blinkTimer;
    static boolean forceRedraw;
    private static boolean checkpointSaved;
    private static Actor[] bonusActors;
    private static String buySetup;

    /**
     * draw single frame
     */
    private static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0x890000);
        graphics.fillRect(x, y, w, h);
        // Clip to the frame so the filler drawn by part 412 cannot spill outside it. The clip then
        // goes back to the full 176x208 screen.
        graphics.setClip(x, y, w, h);
        drawAt(graphics, 412, x, y);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0x000000);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(0x818787);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        // Corners are drawn after both borders so they sit on top of the rectangle lines.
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
        if ((screenState == 4 || screenState == 17 || screenState == 13 || screenState == 6) && hideLabels == false) {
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
        // Middle segment count is the width left after both caps, divided by the segment width,
        // plus one. At least one segment is always drawn, even when w2 is narrower than the caps.
        // With caps 8 wide, segments 10 wide and w2 = 100: 84 / 10 + 1 = 9 segments.
        int i = (Math.max(0, w2 - getPartX(418) - getPartX(420)) / getPartX(419)) + 1;
        int cy = y + (h / 2);
        int i1 = 0;
        // Positions carry half a part width, as the caps below do, so each part is placed by its
        // centre.
        int px = (x + getPartX(418)) + (getPartX(419) / 2);
        while (i1 < i) {
            drawAt(g, 419, px, cy);
            i1++;
            px += getPartX(419);
        }
        // Caps are drawn last. Rounding up the segment count can push the last segment past the
        // right cap, and the cap then covers the overshoot.
        drawAt(g, 418, x + (getPartX(418) / 2), cy);
        drawAt(g, 420, (x + w2) - (getPartX(420) / 2), cy);
    }

    /**
     * draw background picture and theme color
     */
    private static void drawBackground(Graphics g, boolean flag) {
        g.setColor(0x460807);
        g.fillRect(0, 0, 176, 208);
        if (!isBaseImageLoaded(0)) {
            return;
        }
        short t1 = getPartX(426);
        // Ceiling division, so a partial tile still covers the right edge. A tile 40 wide gives 4
        // + 1 = 5 copies.
        int i = (176 / t1) + (0 != (176 % t1) ? 1 : 0);
        for (int x = 0; x < i; x++)
            drawAt(g, 426, x * t1, 208);
        if (flag) {
            drawAt(g, 427, 176, 208);
        }
    }

    /**
     * draw vertical bar
     */
    private static void drawVerticalBar(Graphics g, int x, int y, int w, int h, int i) {
        // Same segment count rule as the horizontal bar, applied to heights.
        int i1 = (Math.max(0, h - getPartY(421) - getPartY(423)) / getPartY(422)) + 1;
        x += (w / 2);
        int j = 0;
        int py = (y + getPartY(421)) + (getPartY(422) / 2);
        while (j < i1) {
            drawAt(g, 422, x, py);
            j++;
            py += getPartY(422);
        }
        drawAt(g, 421, x, y + (getPartY(421) / 2));
        drawAt(g, 423, x, (y + h) - (getPartY(423) / 2));
        short t1 = getPartY(424);
        // The thumb moves from the top (i = 0) to h - t1 below it (i = h). With h = 135, t1 = 15
        // and i = 60, the offset is 120 * 60 / 135 = 53.
        drawAt(g, 424, x, ((y + (t1 / 2)) + (((h - t1) * i) / h)) + 1);
    }

    /**
     * set wrap text
     */
    private static void layoutText() {
        String s = messageText;
        int lineFontId = 1;
        // Usable text height. It is 28 pixels less when a title is shown, matching the 4 and 32
        // start offsets used in drawTextMenu.
        int h = 169;
        if (null != titleText) {
            h = 141;
        }
        int w = 124;
        itemVector = wrapText(s, lineFontId, w);
        lineFont = lineFontId;
        lineCount = itemVector.size();
        firstLine = 0;
        // endLine is exclusive. With lineHeights 14 and no title, 169 / 14 = 12 lines are visible,
        // or fewer if the text is shorter.
        endLine = Math.min(lineCount, (firstLine + (h / lineHeights[lineFont])));
    }

    /**
     * clear text
     */
    private static void clearText() {
        itemVector = null;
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

        int fontId = lineFont;
        // Text starts 28 pixels lower under a title, the same amount layoutText takes off the
        // visible height.
        int t1 = titleText == null ? 4 : 32;
        int t2 = 22;
        Graphics g2 = g;
        int fontId2 = fontId;
        int lineH = lineHeights[fontId2];
        for (int i = firstLine; i < endLine; i++)
            drawText(g2, (String) itemVector.elementAt(i), lineFont, t2, t1 + ((i - firstLine) * lineH), 20);

        int x1 = 151;
        int y1 = 34;
        int w1 = 4;
        int h1 = 135;
        Graphics g4 = g;
        // The scrollbar appears only when not every line fits. That also keeps the divisor below
        // nonzero.
        if ((endLine - firstLine) != lineCount)
            drawVerticalBar(g4, x1, y1, w1, h1, (firstLine * h1) / (lineCount + firstLine - endLine));
        drawSoftKeys(g, null, texts[10]);
    }

    /**
     * scroll text
     */
    private static boolean scrollText(int i, boolean flag) {
        // Code 2 moves the window one line later and code 0 one line earlier. False means nothing
        // moved. hitPoints is used as a scratch cursor here.
        if (i == 2) {
            if ((hitPoints = endLine - 1) < (lineCount - 1)) {
                if (++hitPoints >= endLine) {
                    firstLine += 1;
                    endLine += 1;
                }
                return true;
            }
        } else if (i == 0) {
            if ((hitPoints = firstLine) > 0) {
                if (--hitPoints < firstLine) {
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
    private static void resetMenu() {
        setItems(pauseKeys);
        activeItems = refreshToggles(activeItems);
        titleText = texts[27];
    }

    /**
     * process game menu command
     */
    private static void handleCommand2(int command) {
        int i = command;
        switch (moveSelection(i)) {
        case 33:
            int target = 4;
            setScreen(4, true, false);
            return;

        case 34:
            // After the music is released, this falls through to flip sound exactly like item 35.
            releaseMusic();
            // falls through
        case 35:
            soundEnabled = !soundEnabled;
            stopAllPlayers(soundEnabled);
            activeItems = refreshToggles(activeItems);
            break;

        }
    }

    /**
     * refresh toggles
     */
    private static int[] refreshToggles(int[] i) {
        // Items 34 and 35 are the two faces of the sound toggle. They are rewritten in place to
        // match soundEnabled, and the same array is returned.
        for (int i1 = 0; i1 < i.length; i1++) {
            switch (i[i1]) {
            case 34:
            case 35:
                i[i1] = soundEnabled ? 34 : 35;
                break;

            }
        }
        return i;
    }

    private static boolean isInputEmpty() {
        // Empty means nothing is committed and no character is pending.
        if (inputBuffer.length() == 0 && lastChar == 0)
            return true;
        else
            return false;
    }

    private static boolean appendPendingChar() {
        // The pending character is committed only while under maxInputLength. Clearing it
        // afterwards stops it being appended twice.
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
        messageText = texts[cursorX];
        layoutText();
    }

    /**
     * handle action
     */
    private static void handleAction(int i) {
        String s2;

        // cursorX is the index of the message text on screen, as set by showCurrentText. Each case
        // handles the reply to that dialog.
        switch (cursorX) {
        case 23:
        case 58:
            // Accept codes 12 and 21 open the current locale's URL, then exit. A failed
            // platformRequest is ignored so shutdown still runs.
            if (i == 12 || i == 21) {
                resetSounds();
                if ((s2 = getUrlProperty(localeCodes[localeIndex])) != null) {
                    try {
                        ((MIDlet) Hellboy.instance).platformRequest(s2);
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
                // In trial mode an offer dialog is tried first. Otherwise, with no URL for this
                // locale, the app property decides between an exit notice and quitting at once.
                if (trialMode) {
                    if (isBuyAvailable(false) == true) {
                        titleText = texts[24];
                        messageText = texts[58];
                        cursorX = 58;
                        actionCode = 12;
                        cancelCode = 22;
                        int target = 8;
                        setScreen(8, true, false);
                        deadline = currentTime + 5000;
                    } else {
                        if (getUrlProperty(localeCodes[localeIndex]) == null) {
                            boolean flag = false;
                            if (buySetup == null) {
                                // The property is read once and kept in buySetup for later calls.
                                buySetup = ((MIDlet) Hellboy.instance).getAppProperty("HO-BuySetup");
                            }
                            if (buySetup != null && buySetup.length() != 0) {
                                flag = buySetup.indexOf("exit") > -1;
                            }
                            if (flag) {
                                titleText = texts[24];
                                messageText = texts[57];
                                cursorX = 57;
                                // -1 gives this notice no accept action. Only code 22 leaves it,
                                // as handled in case 57.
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
                        cursorX = 23;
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
            // Return screen is 12 when bonus actors exist, otherwise 9.
            lastSelected = screenState = 9;
            if (bonusActors != null) {
                lastSelected = screenState = 12;
            }
            if (i == 8) {
                shutdown();
            }
            return;
        case 52:
            clearText();
            lastSelected = screenState = 9;
            if (bonusActors != null) {
                lastSelected = screenState = 12;
            }
            if (i == 8) {
                if (canStepBack(stage))
                    stage -= 1;
                checkpointSaved = false;
                // The screen to return to depends on whether blinkTimer is 17, not on bonusActors.
                int target = blinkTimer == 17 ? 12 : 9;
                setScreen(target, true, false);
            }
            return;
        case 53:
            if (i == 8) {
                reset();
                setScreen(9, true, true);
            } else {
                int target = 13;
                setScreen(target, true, false);
            }
            return;
        case 54:
            clearText();
            lastSelected = screenState = 9;
            if (bonusActors != null) {
                lastSelected = screenState = 12;
            }
            if (i == 8) {
                restoreLevel();
                int target = 4;
                setScreen(target, true, false);
            }
            return;

        case 59:
        case 65:
            if (i == 12) {

                // Code 12 is treated as the same accept as 8.
                i = 8;

            }

            if (i == 8) {
                System.out.println("Exit is true");
                resetSounds();
                // open the purchase page before leaving
                if (isBuyAvailable(true) == true) {
                    if ((s2 = getUrlProperty(localeCodes[localeIndex])) != null) {
                        try {
                            ((MIDlet) Hellboy.instance).platformRequest(s2);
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

            // Code 10 quits before any sound choice is applied.
            if (i == 10) {
                shutdown();
                return;
            }

            // Only 8 turns sound on. Any other reply turns it off before moving to screen 3.
            if (i == 8) {
                soundEnabled = true;
            } else {
                soundEnabled = false;
            }
            stopAllPlayers(soundEnabled);
            {
                int target = 3;
                setScreen(target, true, false);
            }
            break;
        case 57:
            // Only 22 exits. Other codes leave this dialog as it is.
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
        // Eight bullet slots of ten ints each. A slot counts as free while its kind field [6] is
        // -1.
        activeBullets = new int[8][10];
        // Layout: a short count, then six ints per bullet kind.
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
        // The first free slot is used. When all 8 are busy the bullet is dropped without notice.
        for (slot = 0; slot < 8; slot++) {
            if (-1 == activeBullets[slot][6]) {
                break;
            }
        }
        if (slot == 8) {
            return;
        }
        int[] bullet = activeBullets[slot];
        setAngle(angle, bulletTable[kind][1]);
        bullet[0] = x;
        bullet[1] = y;
        bullet[2] = 0;
        bullet[3] = counter;
        bullet[4] = phase;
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
        // Layout: a short count, then a sheet index int and a kind int per effect.
        short count = in.readShort();

        animSheetIndex = new int[count];
        animKind = new int[count];

        for (int i = 0; i < count; i++) {
            animSheetIndex[i] = in.readInt();
            animKind[i] = in.readInt();
        }
        // Sixteen effect slots. A slot is free while field [3] is -1.
        activeEffects = new int[16][5];
        new StringBuffer().append("Effects loeaded: ").append(count).toString();
    }

    static final int startEffect(int i, int[] pos, Actor lb) {
        // Effects with a negative sheet index never start. The -1 return is the same as for a full
        // pool.
        if (animSheetIndex[i] < 0) {
            return -1;
        }
        for (int j = 0; j < 16; j++) {
            int[] effect = activeEffects[j];
            if (-1 == effect[3]) {
                effect[3] = i;
                effect[4] = 0;
                // pos is 16.16 fixed point, so shifting keeps the whole part: 0x00050000 >> 16 =
                // 5.
                effect[0] = pos[0] >> 16;
                effect[1] = pos[1] >> 16;
                effect[2] = -1;
                return j;
            }
        }
        return -1;
    }

    private static void releaseEffect(int i) {
        // Accepting -1 lets a failed startEffect result be passed straight back.
        if (i == -1) {
            return;
        }
        activeEffects[i][3] = -1;
    }

    static int getTile(int i, int i1) {
        // Cells outside the map read as tile 1.
        if (i < 0 || i1 < 0 || i >= mapWidth || i1 >= mapHeight) {
            return 1;
        }
        // Row-major map, mapWidth cells per row.
        return mapData[(i1 * mapWidth) + i];
    }

    /**
     * (i, i1) is the centre and i2, i3 are half extents. Cell width is gameLevel and cell height
     * is gameScore.
     */
    static boolean isAreaBlocked(int i, int i1, int i2, int i3) {
        collisionResult = 0;
        // With no map nothing blocks, and collisionResult stays 0.
        if (mapData == null) {
            return false;
        }
        boxA[0] = i - i2;
        boxA[2] = i + i2;
        boxA[1] = i1 - i3;
        boxA[3] = i1 + i3;
        // floorDiv keeps negative coordinates in negative cells, which isTileSolid treats as
        // off-map and solid.
        int col1 = floorDiv(boxA[0], gameLevel);
        int col2 = floorDiv(boxA[2], gameLevel);
        int row1 = floorDiv(boxA[1], gameScore);
        int row2 = floorDiv(boxA[3], gameScore);
        for (int col = col1; col <= col2; col++) {
            for (int row = row1; row <= row2; row++) {
                if (isTileSolid(col, row)) {
                    boxB[0] = col * gameLevel;
                    boxB[2] = boxB[0] + gameLevel;
                    boxB[1] = row * gameScore;
                    boxB[3] = boxB[1] + gameScore;
                    int[] a = boxA;
                    int[] b = boxB;
                    int[] intersection = levelTable;
                    int x = Math.max(a[0], b[0]);
                    int y = Math.max(a[1], b[1]);
                    int x2 = Math.min(a[2], b[2]);
                    int y2 = Math.min(a[3], b[3]);
                    if (intersection != null) {
                        intersection[0] = x;
                        intersection[1] = y;
                        intersection[2] = x2;
                        intersection[3] = y2;
                    }
                    // Strict comparisons mean boxes that only touch a tile edge do not collide.
                    boolean flag = x < x2 && y < y2;
                    if (flag) {
                        boolean flag1 = true;
                        // tiles of type 3 only block on one side of their diagonal
                        if (collisionResult == 3) {
                            flag1 = false;
                            if (isTileSolid(col - 1, row) && isTileSolid(col, row - 1)) {
                                // Offsets along x and y are compared directly, which assumes cells
                                // as wide as tall.
                                if (levelTable[1] < ((boxB[3] - levelTable[0]) + boxB[0])) {
                                    flag1 = true;
                                }
                            } else if (isTileSolid(col + 1, row) && isTileSolid(col, row - 1)) {
                                if ((levelTable[1] - boxB[1]) < (levelTable[2] - boxB[0])) {
                                    flag1 = true;
                                }
                            } else if (isTileSolid(col + 1, row) && isTileSolid(col, row + 1)) {
                                if (levelTable[3] > ((boxB[3] - levelTable[2]) + boxB[0])) {
                                    flag1 = true;
                                }
                            } else if (isTileSolid(col - 1, row) && isTileSolid(col, row + 1)) {
                                if ((levelTable[3] - boxB[1]) > (levelTable[0] - boxB[0])) {
                                    flag1 = true;
                                }
                            }
                        }
                        if (flag1) {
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
            // Off-map cells report type 2, the same as a type 2 tile.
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
        // The path is sampled in steps no longer than the smaller cell side, so no cell is
        // skipped. A distance of 40 with 16-pixel cells gives 3 steps. Zero distance gives no
        // steps and returns false.
        int dist = approxHypot(from[0] - to[0], from[1] - to[1]);
        int min = Math.min(gameLevel, gameScore);
        int steps = (dist + min - 1) / min;
        // Sampling starts at step 1, so the start point itself is never tested.
        for (int step = 1; step <= steps; step++) {
            int[] temp = tempVecA;

            int stepCount = step;
            int totalSteps = steps;

            int zero = 0;

            int[] toRef = to;
            int[] fromRef = from;
            int[] tempRef = temp;

            for (int i = 0; i < 3; i++) {
                tempRef[i] = lerp(fromRef[i], toRef[i], 0, totalSteps, stepCount);
            }
            // Type 2 results, including off-map points, do not stop the move.
            if (!isTileSolid(floorDiv(tempVecA[0], gameLevel), floorDiv(tempVecA[1], gameScore)) || 2 == collisionResult) {
                continue;
            }
            int[] tempOut = tempVecA;
            int[] resultRef = result;

            if (null != result) {
                result[0] = tempOut[0];
                resultRef[1] = tempOut[1];
                resultRef[2] = tempOut[2];
            }
            return true;
        }
        return false;
    }

    private static void drawMap(Graphics g, int pass) {
        if (pass != 0) {
            return;
        }
        // Only cells that meet the clip are drawn. The round-up and +1 cover partly visible cells,
        // and the range is clamped to the grid.
        int startCol = Math.max(0, (g.getClipX() - cameraX) / cellWidth);
        int startRow = Math.max(0, (g.getClipY() - cameraY) / cellHeight);
        int endCol = Math.min(cellCols, startCol + (g.getClipWidth() + (cellWidth - 1)) / cellWidth + 1);
        int endRow = Math.min(cellRows, startRow + (g.getClipHeight() + (cellHeight - 1)) / cellHeight + 1);
        int idx, px, py;
        short mx = cameraX;
        short my = cameraY;
        for (int j = startRow; j < endRow; j++) {
            idx = j * cellCols + startCol;
            px = mx + cellWidth * startCol;
            py = my + cellHeight * j;
            for (int i = startCol; i < endCol; i++) {
                // Masking turns the signed byte into an index from 0 to 255.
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
        // The count is a signed byte. Each point holds x and y in 16.16 at [0] and [1], cumulative
        // length at [3], and a byte at [4].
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

        // route[i][3] is the path length up to point i, and route[0][3] stays 0. Segments of
        // length 5 and 5 give 5, then 10.
        for (int i = 1; i < route.length; i++) {
            subtractVectors(shieldTable, route[i], route[i - 1]);
            sum += vectorLength(shieldTable);
            route[i][3] = sum;
        }
    }

    static void moveAlongRoute(int[] vec, int[][] route, int off) {
        // Interpolates within the segment that contains off. When off is past the end, vec is left
        // unchanged.
        for (int i = 1; i < route.length; i++) {
            if (off <= route[i][3]) {
                lerpVector(vec, route[i - 1], route[i], route[i - 1][3], route[i][3], off);
                return;
            }
        }
    }

    static int getRouteAngle(int[][] route, int off, int i2) {
        for (int i = 1; i < route.length; i++) {
            if (off <= route[i][3]) {
                int a;
                int[] v;
                subtractVectors(healthTable, route[i], route[i - 1]);
                v = healthTable;
                a = atan2Fixed(v[0], v[1]);
                // Wraps the angle into [0, 411776).
                a = floorMod(a, 411776);
                return a;
            }
        }
        // Returned when off lies past the end of the route.
        return Integer.MIN_VALUE;
    }

    private static void loadObjectData(DataInputStream in) throws IOException {
        // Seven fields per object type. Field 2 is unsigned.
        gridLevels = new int[in.readShort()][7];
        for (int i = 0; i < gridLevels.length; i++) {
            gridLevels[i][0] = in.readInt();
            gridLevels[i][1] = in.readInt();
            gridLevels[i][2] = in.readUnsignedShort();
            gridLevels[i][3] = in.readInt();
            gridLevels[i][4] = in.readInt();
            gridLevels[i][5] = in.readInt();
            gridLevels[i][6] = in.readInt();
        }
    }

    private static void loadLevel(DataInputStream in) throws IOException {
        actors = new Actor[in.readUnsignedByte()];
        for (int i = 0; i < actors.length; i++) {
            int typeId = in.readUnsignedByte();
            // typeId indexes gridLevels, so loadObjectData must run before this.
            Actor lb = actors[i] = new Actor(gridLevels[typeId][0]);
            lb.index = i;
            lb.typeId = typeId;
            lb.typeData = gridLevels[typeId];
            lb.spawnX = in.readShort();
            lb.spawnY = in.readShort();
            lb.spawnZ = in.readShort();
            lb.spawnFlags = in.readByte();
        }
        new StringBuffer().append("Objects loaded: ").append(actors.length).toString();
        levelData = new int[in.readShort()][][];
        for (int i = 0; i < levelData.length; i++) {
            levelData[i] = loadRoute(in);
        }
        new StringBuffer().append("Routes loaded: ").append(levelData.length).toString();
        // init runs only after every actor and route has been read.
        for (int i = 0; i < actors.length; i++) {
            actors[i].init();
        }
        // Actor 0 is always the player, so the level must hold at least one actor.
        player = actors[0];
        // bossActor is null when no live actor has category 15.
        bossActor = findFirstObjectOfType(15);
        player.setActive(true);
    }

    private static Actor findFirstObjectOfType(int type) {
        for (int i = 0; i < actors.length; i++) {
            Actor lb;
            // Removed actors are skipped.
            if ((lb = actors[i]).category != type || lb.isRemoved()) {
                continue;
            }
            return lb;
        }
        return null;
    }

    static Actor findTargetObject(int kind) {
        return findObjectOfTypeFrom(25, 0);
    }

    private static Actor findObjectOfTypeFrom(int kind, int off) {
        // The search starts at off, so a caller can resume just past the previous match.
        for (int i = off; i < actors.length; i++) {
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
        // Seven ints per entry.
        collisionMap = new int[count][7];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 7; j++) {
                collisionMap[i][j] = in.readInt();
            }
        }
        new StringBuffer().append("Enemies loaded: ").append(count).toString();
    }
}
