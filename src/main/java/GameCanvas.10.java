import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that draws every screen from static state: a loading banner, an interruption prompt and a
 * progress bar take priority, and otherwise screenState picks the screen.
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static boolean trialMode = false;

    private static long deadline = 0L;

    private static String moreGamesLabel = "MORE GAMES";

    private static String[] localeCodes = {"en-GB","fr-FR","it-IT", "de-DE", "es-ES"};
    private static int localeIndex = 0;

    private int counter2 = 0;
    private static GameCanvas instance;
    private static long currentTime;
    static Gauge progressGauge;
    private static boolean loading = false;
    private static boolean recordsLoaded;
    static boolean[] keyStates = new boolean[21];
    private static int[] keyQueue = new int[8];
    private static int keyQueueSize = 0;
    static int stringCount;
    private static String[] texts;
    private static int[] lineHeights;
    static short[] spriteDelays;
    static short[][][] spriteFrames;
    static Thread gameThread;
    static Object lock;
    static int state;
    private static boolean bonusUnlocked;
    private static String[] defaultNames;
    private static int[] defaultScores;
    private static String[] altRecordNames;
    private static int[] altRecordScores;
    private static int[] bestScores;
    private static int stage;
    static int screenState;
    private static int[] frameSequence;
    private static int animTime;
    private static String titleText;
    private static int statusLevel;
    private static Vector itemVector;
    private static int lineCount;
    private static int firstLine;
    private static int endLine;
    private static StringBuffer inputBuffer;
    private static int maxInputLength;
    private static char lastChar;
    private static int cursorX;
    private static int actionCode;
    private static int cancelCode;
    static int gameScore;
    static int lives;
    static int[][][] levelData;
    static Actor player;
    static int[] buffer;
    static int bonusScore;
    private static int loadProgress;
    private static boolean[] deadFlags;
    private static boolean doubleJump;
    private static boolean isFinal;
    private static boolean altSelected;
    private static int countdown;
    private static int lineHeight;
    private static Vector levelNames;
    private static boolean atEnd;
    private static int cursor;
    private static int listTop;
    private static int fadeLevel;
    private static String[] languageNames;
    private static String[] buttonLabels;
    private static int labelIndex;
    private static boolean aboutShown;
    private static String buySetup;

    protected final void paint(Graphics graphics) {
        Graphics g = graphics;
        // animated "Loading" text in the current language
        if (loading) {
            counter2++;
            g.setColor(0,0,0);
            g.fillRect(0,0,178,208);
            g.setColor(255,255,0);

            // The locale is matched by reference. This works only because localeCodes holds the
            // same interned literals, so a code string built at run time would fall through to the
            // English branch.
            if(localeCodes[localeIndex]=="fr-FR") {
                // counter2 counts repaints. The first shows one dot, the second two, and the third
                // shows three and resets, so the dots cycle every three frames. The x position is
                // always measured from the one-dot string, which keeps the text from shifting as
                // dots are added.
                if(counter2 == 1){
                    drawText(g, "Chargement.  ",1,88 - measureText(1,"Chargement.  ")/2, 104,2);
                }else if(counter2 == 2){
                    drawText(g, "Chargement.. ",1,88 - measureText(1,"Chargement.  ")/2, 104,2);
                }else{
                    drawText(g, "Chargement...",1,88 - measureText(1,"Chargement.  ")/2, 104,2);
                    counter2 = 0;
                }
            }else if(localeCodes[localeIndex]=="it-IT"){
                if(counter2 == 1){
                    drawText(g, "Caricamento.  ",1,88 - measureText(1,"Caricamento.  ")/2, 104,2);
                }else if(counter2 == 2){
                    drawText(g, "Caricamento.. ",1,88 - measureText(1,"Caricamento.  ")/2, 104,2);
                }else{
                    drawText(g, "Caricamento...",1,88 - measureText(1,"Caricamento.  ")/2, 104,2);
                    counter2 = 0;
                }
            }else if(localeCodes[localeIndex]=="es-ES"){
                if(counter2 == 1){
                    drawText(g, "Cargando.  ",1,88 - measureText(1,"Cargando.  ")/2, 104,2);
                }else if(counter2 == 2){
                    drawText(g, "Cargando.. ",1,88 - measureText(1,"Cargando.  ")/2, 104,2);
                }else{
                    drawText(g, "Cargando...",1,88 - measureText(1,"Cargando.  ")/2, 104,2);
                    counter2 = 0;
                }
            }else if(localeCodes[localeIndex]=="de-DE"){
                if(counter2 == 1){
                    drawText(g, "L\u00e4dt.  ",1,88 - measureText(1,"L\u00e4dt.  ")/2, 104,2);
                }else if(counter2 == 2){
                    drawText(g, "L\u00e4dt.. ",1,88 - measureText(1,"L\u00e4dt.  ")/2, 104,2);
                }else{
                    drawText(g, "L\u00e4dt...",1,88 - measureText(1,"L\u00e4dt.  ")/2, 104,2);
                    counter2 = 0;
                }
            }else{
                if(counter2 == 1){
                    drawText(g, "Loading.  ",1,88 - measureText(1,"Loading.  ")/2, 104,2);
                }else if(counter2 == 2){
                    drawText(g, "Loading.. ",1,88 - measureText(1,"Loading.  ")/2, 104,2);
                }else{
                    drawText(g, "Loading...",1,88 - measureText(1,"Loading.  ")/2, 104,2);
                    counter2 = 0;
                }
            }
            return;
        }

        // interrupted: wait for a key before resuming
        if (aboutShown) {
            stopAllPlayers(false);
            g.setColor(0x0);
            g.fillRect(0,0,176,208);
            String[] text1 = {"Press Any Key","Appuyer sur une touche","Premi un tasto", "Bitte Taste Dr\u00fccken", "Pulsa una tecla"};
            drawText(g,text1[localeIndex],1,88, 104, 3);
            return;
        }
        if(isProgressVisible()) {
            drawTextMenu(g);
            g.setColor(0x0);
            g.fillRect(10, 184, 156, 4);
            // loadProgress is in thousandths, so the bar is clipped to 156*loadProgress/1000
            // pixels; at 500 that is 78 px. The clip is reset to the full screen afterwards so
            // later drawing is not cut off.
            g.setClip(10, 180, 156*loadProgress/1000, 8);
            drawAt(g, 413, 10, 188);
            g.setClip(0, 0, 176, 208);
            // The soft key appears only once loading reaches 1000.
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
                    int group;
                    // The frame index scales animTime across the sequence; with 10 entries, 1500
                    // ms gives index 5. An entry of -1 leaves a plain white screen for that frame.
                    if ((group = frameSequence[(frameSequence.length * animTime) / 3000]) != -1) {
                        useHudImage(17, group);
                        drawAt(g, 681, 88, 104);
                        useHudImage(17, 0);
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

                String str = inputBuffer.toString();
                int lengthHorizontal = measureText(1, str);
                drawText(g, str, 1, 88, 118, 3);
                String cursorStr = "";
                if ('\0' != lastChar) {
                    cursorStr = String.valueOf(lastChar);
                } else if (str.length() < maxInputLength && (currentTime % 1000L) < 500L) {
                    cursorStr = "_";
                }
                // The text is centred on x 88, so its right edge is 88 + width/2 and the cursor is
                // drawn there.
                drawText(g, cursorStr, 2, 88 + lengthHorizontal / 2, 118, 6);
                String leftSoftKeyText = isInputEmpty() ? null : texts[5];
                String rightSoftKeyText = isInputEmpty() ? null : texts[7];
                drawSoftKeys(g, leftSoftKeyText, rightSoftKeyText);
                return;
            }

            case 8: {
                switch (cursorX) {
                case 51:
                case 52:
                case 54:
                    drawScene(g);
                    break;
                case 56:
                    g.setColor(0x0);
                    g.fillRect(0, 0, 176, 208);
                    break;
                default:
                    drawBackground(g);
                    // A deadline of 0 disables this check. Once a positive deadline has passed,
                    // the next paint of such a screen shuts down.
                    if(deadline > 0L && currentTime > deadline){
                        shutdown();
                    }
                    break;
                }

                int lineStep = lineHeights[1];
                // Centres lineCount lines on y 102, and moves them up 11 more when there is no
                // title. For example, 4 lines of 12 px with no title start at 102 - 24 - 11 = 67.
                int lineY = 102 - lineCount * lineStep / 2 - (titleText == null ? 11 : 0);
                int textHeight = (endLine - firstLine) * lineStep;

                if(cursorX != 56 && cursorX != 23) drawFrame(g, 19, lineY - 7, 138, textHeight + 14);

                for (int i = firstLine; i < endLine; i++) {
                    drawText(g, (String) itemVector.elementAt(i), 1, 88, lineY + (i - firstLine)*lineStep, 17);
                }
                // Action code 21 puts moreGamesLabel on the left soft key in place of a text
                // entry.
                if (actionCode == 21) {
                    drawSoftKeys(g, moreGamesLabel, cancelCode != -1 ? texts[cancelCode] : null);
                    break;
                }
                drawSoftKeys(g, actionCode != -1 ? texts[actionCode] : null, cancelCode != -1 ? texts[cancelCode] : null);
                return;
            }

            case 9:
                drawScene(g);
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
                drawGameBackground(g, true);
                drawTitle(g);
                paintList(g);
                if (!isFinal) {
                    // While doubleJump is set, the stage text of the previous stage is shown.
                    int statusIndex = stage - (doubleJump ? 1 : 0);

                    String stageText = getStageText(statusIndex);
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

                        String str1 = stageText.substring(0, start);
                        String str2 = stageText.substring(start);
                        // The low 10 bits give a 1024 ms cycle: the first half of the text shows
                        // for 512 ms, then the rest, which begins with the space.
                        long time = System.currentTimeMillis() & 1023L;

                        if (time < 512L) {
                            drawText(g, str1, 3, 88, 27 + lineHeight / 2, 3);
                        } else {
                            drawText(g, str2, 3, 88, 27 + lineHeight / 2, 3);
                        }

                        statusLevel++;
                    } else {
                        drawText(g, stageText, 3, 88, 27 + lineHeight / 2, 3);
                    }
                }

                String leftSoftKeyText = null;
                String rightSoftKeyText = null;

                if (atEnd) {
                    leftSoftKeyText = texts[20];
                    rightSoftKeyText = texts[10];
                } else {
                    // While a second question is pending, only the left soft key is offered.
                    boolean hasSecondQuestion = doubleJump || altSelected;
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
                drawScene(g);
                return;

            case 13:
                drawBackground(g);
                drawTitle(g);
                drawMenuList(g);
                drawSoftKeys(g, texts[15], texts[10]);
                return;

            case 14:
                drawGameBackground(g, true);
                drawTitle(g);
                paintList(g);
                drawSoftKeys(g, texts[6], texts[10]);
                return;

            case 15: {
                // At most 4 rows of 35 px are visible. The highlight is drawn at the cursor's
                // offset from listTop.
                int numLevelNames = Math.min(4, levelNames.size());
                drawGameBackground(g, false);
                drawTitle(g);

                drawFrame(g, 10, 27, 156, 152);
                g.setColor(0xf26c00);
                g.fillRect(22, 32 + (35*(cursor - listTop)), 125, 35);

                for (int i = 0; i < numLevelNames; i++) {
                    drawTextLines(g, (Vector) levelNames.elementAt(i + listTop), 1, 84, 32 + i * 35 + 17, 3);
                }

                int n = levelNames.size() - 1 + listTop - fadeLevel;
                // n is replaced by 1 when it is 0, to avoid dividing by zero.
                drawVerticalBar(g, 151, 34, 4, 135, listTop * 135 / (n == 0 ? 1 : n));

                for (int i = 1; i < numLevelNames; i++) {
                    g.setColor(0xffff00);
                    int y_line = 32 + (35 * i);
                    g.drawLine(22, y_line, 147, y_line);
                }
                drawSoftKeys(g, texts[5], texts[10]);
                return;
            }

            case 16: {
                drawGameBackground(g, true);
                drawTitle(g);
                paintList(g);

                String stageText = getStageText(stage);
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

                    String str1 = stageText.substring(0, start);
                    String str2 = stageText.substring(start);
                    long time = System.currentTimeMillis() & 1023L;

                    if (time < 512L) {
                        drawText(g, str1, 3, 88, 27 + lineHeight / 2, 3);
                    } else {
                        drawText(g, str2, 3, 88, 27 + lineHeight / 2, 3);
                    }

                    statusLevel++;
                } else {
                    drawText(g, getStageText(stage), 3, 88, 27 + lineHeight / 2, 3);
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
                // The list is centred vertically at 22 px a row; 5 names start at (208 - 110) / 2
                // = 49.
                int y = (208 - 22 * languageNames.length)/2;
                for(int i = 0; i < languageNames.length; i++){
                    drawText(g,languageNames[i],i == labelIndex?3:2, 88, y + i*22, 1);
                }
                drawSoftKeys(g, buttonLabels[labelIndex], null);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Marks the interruption and pauses. showNotify resumes only after a key press has cleared
     * aboutShown, so returning to the screen alone keeps the game paused.
     */
    protected final void hideNotify() {
        aboutShown = true;
        setPause(true);
    }
    protected final void showNotify() {
        if (aboutShown ) {
            stopAllPlayers(false);
        } else  {
            setPause(false);
            releaseMusic();
        }
    }

    protected final void keyPressed(int keyCode) {

        // The key that dismisses the prompt is consumed and never reaches keyStates or the queue.
        if (aboutShown ) {
            aboutShown = false;
            showNotify();
            return;
        }
        int bit = keyToAction(keyCode);
        if (bit == -1) {
            return;
        }
        keyStates[bit] = true;
        // The queue keeps at most 8 presses and drops any beyond that. keyStates is still set, so
        // held keys are seen even when the queue is full.
        if (keyQueueSize < keyQueue.length) {
            keyQueue[keyQueueSize++] = bit;
        }

    }

    protected final void keyReleased(int keyCode) {
        int bit = keyToAction(keyCode);
        if (bit == -1) {
            return;
        }
        keyStates[bit] = false;
    }

    /**
     * Clears held keys and discards queued presses together, so no stale press survives a screen
     * change.
     */
    static void clearKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
        keyQueueSize = 0;
    }

    /**
     * serviceRepaints blocks until paint has run, so the caller waits for a complete frame.
     */
    static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Record 1 layout: version byte 5, then a boolean, then 5 entries of (UTF, int, UTF, int),
     * then bestScores.length ints, then the stage int, then a short count followed by that many
     * booleans. The arrays must already be allocated. A missing record leaves every value as it
     * is, and so does any other version byte. Any read failure calls reset().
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
                        defaultNames[i] = dis.readUTF();
                        defaultScores[i] = dis.readInt();
                        altRecordNames[i] = dis.readUTF();
                        altRecordScores[i] = dis.readInt();
                    }
                    for (int i = 0; i < bestScores.length; ++i) {
                        bestScores[i] = dis.readInt();
                    }
                    stage = dis.readInt();
                    // A stored count larger than deadFlags leaves the extra flags unread. A
                    // negative count reads none.
                    int flagCount = Math.min(dis.readShort(), deadFlags.length);
                    for (int i = 0; i < flagCount; ++i) {
                        deadFlags[i] = dis.readBoolean();
                    }
                }
                dis.close();
            }
        } catch (Exception ex) {
            reset();
        }
    }

    /**
     * Reads "HO-Label-" + name from the application properties. A missing or empty value falls
     * back to texts[24] in trial mode and texts[30] otherwise.
     */
    private static String getLabelProperty(String name) {
        name = "HO-Label-" + name;
        String value = ((MIDlet) Hellboy.midlet).getAppProperty(name);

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
        // Labels are cut to 16 characters.
        if (value.length() > 16) {
            value = value.substring(0, 16);
        }
        return value;
    }

    /**
     * Reads "HO-URL-" + name; an empty value is treated as missing and gives null.
     */
    private static String getUrlProperty(String name) {
        name = "HO-URL-" + name;
        String url = ((MIDlet) Hellboy.midlet).getAppProperty(name);

        System.out.println("url called = " + url);
        if (url == null || url.length() == 0) {

            return null;

        }
        return url;
    }

    /**
     * Buying needs a URL for the current locale code and an "HO-BuySetup" property that contains
     * "menu" for the menu, or "exit" otherwise.
     */
    private static boolean isBuyAvailable(boolean forMenu) {
        String buyUrl = getUrlProperty(localeCodes[localeIndex]);
        if (buyUrl == null) {
            return false;
        }
        // Caches the setup string once it has been read as non-null. While it is absent it is read
        // again on every call.
        if (buySetup == null) {
            buySetup = ((MIDlet) Hellboy.midlet).getAppProperty("HO-BuySetup");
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
}
