import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that runs the gameplay loop in millisecond steps and draws the world and HUD in a
 * fixed 176-pixel-wide layout. Positions and velocities are 16.16 fixed point, and velocities are
 * applied as v*dt>>10, so they are per 1024 ms.
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static boolean idleCheckEnabled = false;
    private static String[] languageCodes = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
    private static int languageIndex = 0;
    private static long tick;
    static Gauge progressGauge;
    static boolean[] keyDown = new boolean[21];
    private static int[] tempPoint = new int[3];
    static int frameCount;
    private static String[] texts;
    private static int[] fontHeights;
    static short[] animDurations;
    static short[][][] animations;
    static Thread thread;
    static Object paintLock;
    static int sound;
    static int[] eventTimer;
    private static int menuIndex;
    private static int[] countdowns;
    private static int[] periodicTimers;
    static int state;
    private static String title;
    private static String menuText;
    private static int menuTextId;
    private static int menuNextState;
    private static int menuBackground;
    private static int currentRegion;
    private static boolean[] regionPending;
    private static int[][] projectileTypes;
    private static int[][] projectiles;
    private static int[] effectAnims;
    private static int[] effectLayers;
    private static int[][] effects;
    static int difficulty;
    static int tileShiftX;
    static int tileShiftY;
    static int[][] mapData;
    static Actor[] actors;
    static int[][][] actorDefinitions;
    static Actor player;
    private static Actor boss;
    static int[][] entityNo;
    static int[][] override;
    static int gameMode;
    private static int modeStep;
    private static int modeActor;
    private static int modeTime;
    private static int spawnTimer;
    private static Actor[] spawnTemplates;
    static int[] cursor;
    private static int spawnCount;
    static boolean guard;
    private static boolean paused;
    private static int overlay;
    private static boolean hpFlash;
    private static boolean energyFlash;
    private static boolean letterboxClosing;
    static boolean letterboxActive;
    private static int letterboxHeight;
    private static int letterboxSpeed;
    private static int letterboxTarget;
    static int cameraX;
    static int cameraY;
    private static int cameraFixX;
    private static int cameraFixY;
    private static int cameraSpeed;
    static int cameraLimitX;
    static int cameraLimitY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int viewOriginX;
    private static int viewOriginY;
    private static int shakeTime;
    private static int shakeAmount;
    private static Vector messageQueue;
    private static Object[] currentMessage;
    private static Vector currentLines;
    private static int messageTimer;
    private static int messageScroll;
    private static int messageLinesVisible;
    private static boolean updateBlocked;
    static boolean hudHidden;
    private static int idleTime;
    private static boolean idle;
    private static int timeLeft;
    private static Actor[] timerActors;

    private static void updateGame(int dt) {
        // Leaves gameplay at once, before messages and timers run, when the living player has
        // attackPr flag 2 set.
        if (!player.isDead() && 0 != (player.attackPr & 2)) {
            exitGameplay(false);
            return;
        }
        boolean blocked;
        if (!paused) {
            if (0 == messageTimer) {
                if (currentMessage != null) {
                    onMessageFinished(currentMessage);
                }
                currentMessage = null;
                currentLines = null;
                messageScroll = 0;
                if (!messageQueue.isEmpty()) {
                    currentMessage = (Object[]) messageQueue.firstElement();
                    messageQueue.removeElementAt(0);
                    // Dialogs wait on Integer.MAX_VALUE, which is never counted down; other
                    // notices last 2000 ms.
                    messageTimer = isDialogMessage() ? Integer.MAX_VALUE : 2000;
                    String text = (String) currentMessage[2];
                    // These two notices also start blinking the HP or energy bar.
                    if (text.equals(texts[108])) {
                        hpFlash = true;
                    } else if (text.equals(texts[109])) {
                        energyFlash = true;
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
                    // modeTime counts only once the mode has a step above zero.
                    modeTime += dt;
                }
                switch (gameMode) {
                    case 0:
                        switch (modeStep) {
                            case 1:
                                {
                                    // A zero timer is re-armed to 4000 ms plus a random offset
                                    // instead of counting down. The spawn below happens on the
                                    // frame the countdown reaches zero, and the timer is re-armed
                                    // on the next frame.
                                    if (0 == spawnTimer) {
                                        spawnTimer = 4000 + random(2000) - 1000;
                                    } else {
                                        spawnTimer = Math.max(0, spawnTimer - dt);
                                    }
                                    if (spawnCount < actors[modeActor].spawnLimit) {
                                        if (0 == spawnTimer) {
                                            Actor template = spawnTemplates[random(3)];
                                            Actor spawned = getFreeEntity(5);
                                            // With no free slot nothing spawns and spawnCount
                                            // stays the same; the timer re-arms on the next frame
                                            // regardless.
                                            if (null != spawned) {
                                                spawned.reset();
                                                spawned.loadDefinition(actorDefinitions[template.definitionIndex]);
                                                spawnCount++;
                                            }
                                        }
                                    } else if (!guard) {
                                        setGameMode(-1);
                                    }
                                    guard = false;
                                    // move the cursor with the arrow keys, keeping it inside the visible area
                                    int step = dt * 9830400 >> 10;
                                    int x = cursor[0];
                                    int y = cursor[1];
                                    if (keyDown[3]) {
                                        x -= step;
                                    }
                                    if (keyDown[1]) {
                                        x += step;
                                    }
                                    if (keyDown[0]) {
                                        y -= step;
                                    }
                                    if (keyDown[2]) {
                                        y += step;
                                    }
                                    int cursorY = y >> 16;
                                    int cursorX = x >> 16;
                                    int left = cameraX - viewOriginX;
                                    int top = cameraY - viewOriginY;
                                    // The new point is kept only if it lies inside the 176x175
                                    // view. Otherwise both axes are dropped for this frame, so
                                    // pushing diagonally into an edge stops the cursor completely.
                                    if (cursorX >= left && cursorX < left + 176 && cursorY >= top && cursorY < top + 175) {
                                        cursor[0] = x;
                                        cursor[1] = y;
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
                                // Down starts action 0 and moves to step 2. Otherwise up starts
                                // action 18 with its full duration and moves to step 3.
                                if (keyDown[2]) {
                                    player.setAction(0);
                                    modeStep = 2;
                                    break;
                                }
                                if (keyDown[0]) {
                                    player.setAction(18);
                                    player.actionTime = player.actionDuration(18);
                                    modeStep = 3;
                                }
                                break;
                            case 2:
                                if (!actors[modeActor].updateChoice()) {
                                    setGameMode(-1);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (!actors[modeActor].updateDash()) {
                            setGameMode(-1);
                        }
                        break;
                    case 3:
                        if (!actors[modeActor].updateAttack()) {
                            setGameMode(-1);
                        }
                        break;
                    case 5:
                        if (!actors[modeActor].updateJump()) {
                            setGameMode(-1);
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
        // Read by drawGame: the right-hand command is shown only while the world updates, not
        // while paused or while a dialog waits.
        updateBlocked = blocked;
        if (!blocked) {
            // return to the menu after a long time without input
            if (idleCheckEnabled && (idleTime += dt) > 90000) {
                menuIndex = 0;
                idleTime = 0;
                idle = false;
                exitGameplay(false);
                title = texts[24];
                // The menu text depends on whether a resource exists for the current language;
                // with none, the menu has no next state (-1).
                if (findLanguageResource(languageCodes[languageIndex]) == null) {
                    menuText = texts[57];
                    menuTextId = 57;
                    menuNextState = -1;
                } else {
                    menuText = texts[58];
                    menuTextId = 58;
                    menuNextState = 12;
                }
                menuBackground = 22;
                setScreen(8, false, false);
            }
            for (int slot = 0; slot < 16; slot++) {
                // Countdowns stop once at zero or below and may end negative by up to one frame's
                // dt.
                if (countdowns[slot] > 0) {
                    countdowns[slot] -= dt;
                }
            }
            // pairs of (elapsed, period); fire once for every period boundary passed
            for (int slot = 0; slot < periodicTimers.length; slot += 2) {
                if (0 != periodicTimers[slot + 1]) {
                    int period = periodicTimers[slot + 1];
                    int from = periodicTimers[slot];
                    int to = periodicTimers[slot] + dt;
                    // Fires once for each multiple of the period in (elapsed, elapsed + dt]. With
                    // elapsed 950, period 500 and dt 600 it fires at 1000 and 1500. The loop stops
                    // early if fireTimer sets this period to zero, and elapsed still advances
                    // afterwards.
                    for (int due = from - from % period + period; due <= to; due += period) {
                        fireTimer(slot / 2, due);
                        if (0 == periodicTimers[slot + 1]) {
                            break;
                        }
                    }
                    periodicTimers[slot] += dt;
                }
            }
            eventTimer[0] += dt;
            for (int index = 0; index < actors.length; index++) {
                actors[index].update(dt);
            }
            int region = regionAt(player.position[0] >> tileShiftX, player.position[1] >> tileShiftY);
            // enterRegion runs once per region: only when the region changes and only while that
            // region is still pending.
            if (currentRegion != region) {
                currentRegion = region;
                if (regionPending[currentRegion]) {
                    enterRegion(currentRegion);
                    regionPending[currentRegion] = false;
                }
            }
            for (int slot = 0; slot < 8; slot++) {
                // Slot layout: [0],[1] position and [3],[4] velocity in 16.16, [5] owner actor
                // index, [6] type or -1 when free, [7] age in ms; type 8 also uses [8] and [9].
                int[] shot = projectiles[slot];
                if (-1 != shot[6]) {
                    int[] type = projectileTypes[shot[6]];
                    switch (shot[6]) {
                        case 8:
                            // wavy flight path
                            if (shot[7] == 0) {
                                shot[8] = random(411776);
                                shot[9] = shot[1];
                            }
                            tempPoint[0] = shot[0] + (int) ((long) shot[3] * dt >> 10);
                            tempPoint[1] = shot[9]
                                    + fixMul(Math.min(917504, Math.abs(shot[7] * 917504 / 400)), fixSin(fixMul(3276, shot[0]) + shot[8]));
                            break;
                        default:
                            tempPoint[0] = shot[0] + (int) ((long) shot[3] * dt >> 10);
                            tempPoint[1] = shot[1] + (int) ((long) shot[4] * dt >> 10);
                            break;
                    }
                    int owner = shot[5];
                    int index = 0;
                    int hit;
                    // Actors are tried in index order and the first one hit takes the shot. The
                    // owner and actors with attackPr flag 1 or 2 set are skipped. The map is
                    // tested only when no actor is hit; -2 marks a map hit and -1 no hit.
                    while (true) {
                        if (index >= actors.length) {
                            hit = collidesWithMap(shot, tempPoint, shot) ? -2 : -1;
                            break;
                        }
                        Actor target = actors[index];
                        if (0 == (target.attackPr & 3) && index != owner && target.hitByProjectile(shot, tempPoint, shot)) {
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
                            // Knockback is the shot velocity scaled by type[2] and divided by the
                            // target's stats[5]. A stats[5] of zero or less gives no knockback and
                            // avoids the division.
                            if (target.stats[5] > 0) {
                                tempPoint[0] = shot[3];
                                tempPoint[1] = shot[4];
                                vecMulFixed(tempPoint, tempPoint, type[2]);
                                vecDivFixed(tempPoint, tempPoint, target.stats[5]);
                                target.velocity[0] += tempPoint[0];
                                target.velocity[1] += tempPoint[1];
                            }
                            target.takeDamage(type[0]);
                            int hitEffect;
                            // A shot effect of 0 or -1 is replaced by the target's own hit effect
                            // when it has one. Map hits keep the shot's effect.
                            if ((effect == 0 || effect == -1) && (hitEffect = target.getHitEffect()) != -1) {
                                effect = hitEffect;
                            }
                        }
                        if (effect != -1) {
                            spawnEffect(effect, shot, null);
                        }
                        finished = true;
                    } else {
                        shot[0] = tempPoint[0];
                        shot[1] = tempPoint[1];
                        shot[7] += dt;
                        finished = shot[7] >= type[3];
                    }
                    if (finished) {
                        shot[6] = -1;
                    }
                }
            }
            for (int slot = 0; slot < 16; slot++) {
                // Slot layout: [0],[1] pixel position, [2] followed actor or -1, [3] kind or -1
                // when free, [4] age in ms.
                int[] effect = effects[slot];
                if (-1 != effect[3]) {
                    if (-1 != effect[2]) {
                        effect[0] = actors[effect[2]].position[0] >> 16;
                        effect[1] = actors[effect[2]].position[1] >> 16;
                    }
                    effect[4] += dt;
                    boolean running;
                    if (effect[4] >= animDurations[effectAnims[effect[3]]]) {
                        // Age is held one ms short of the duration, so a frame index derived from
                        // it stays below the frame count.
                        effect[4] = animDurations[effectAnims[effect[3]]] - 1;
                        running = false;
                    } else {
                        running = true;
                    }
                    if (!running) {
                        endEffect(slot);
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
            if (shakeTime > 0) {
                if ((shakeTime -= dt) > 0) {
                    // Shake jitters the view origin around its rest point (88, 87), about the
                    // centre of the 176x175 view, by up to shakeAmount pixels.
                    viewOriginX = 88 + random(shakeAmount) - shakeAmount / 2;
                    viewOriginY = 87 + random(shakeAmount) - shakeAmount / 2;
                } else {
                    viewOriginX = 88;
                    viewOriginY = 87;
                }
            }
            updateCameraTarget();
            // move the camera towards its target at a limited speed
            int dx = cameraTargetX - cameraFixX;
            int dy = cameraTargetY - cameraFixY;
            int distance = fixHypot(dx, dy);
            int maxStep = cameraSpeed * dt >> 10;
            // The camera moves at most cameraSpeed*dt>>10 per frame along a straight line and
            // snaps to the target once within one step. A zero distance snaps too, which keeps
            // fixDiv from dividing by zero.
            if (distance != 0 && distance >= maxStep) {
                cameraFixX += fixMul(fixDiv(dx, distance), maxStep);
                cameraFixY += fixMul(fixDiv(dy, distance), maxStep);
            } else {
                cameraFixX = cameraTargetX;
                cameraFixY = cameraTargetY;
            }
            cameraX = cameraFixX >> 16;
            cameraY = cameraFixY >> 16;
            if (gameMode == -1) {
                // New modes are triggered only while no dialog is open, the letterbox is gone and
                // the player lacks attackPr flag 2.
                if (null != Actor.openDialog || 0 != (player.attackPr & 2) || letterboxActive) {
                    return;
                }
                for (int index = 0; index < actors.length; index++) {
                    Actor actor = actors[index];
                    // Only actors with none of attackPr flags 1, 2 and 4 set can trigger a mode.
                    if (0 == (actor.attackPr & 7)) {
                        switch (actor.type) {
                            case 7:
                                if (actor.updateDash()) {
                                    setGameMode(2);
                                    modeActor = actor.index;
                                    return;
                                }
                                break;
                            case 9:
                                if (actor.updateChoice()) {
                                    int actorIndex = actor.index;
                                    // modeActor and modeStep are assigned after setGameMode, so
                                    // they keep these values whatever setGameMode assigns.
                                    setGameMode(1);
                                    modeActor = actorIndex;
                                    modeStep = 1;
                                    initModeState();
                                    return;
                                }
                                break;
                            case 10:
                                if (actor.updateAttack()) {
                                    setGameMode(3);
                                    modeActor = actor.index;
                                    return;
                                }
                                break;
                            case 17:
                                if (actor.updateJump()) {
                                    setGameMode(5);
                                    modeActor = actor.index;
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
        int offsetX = viewOriginX - cameraX;
        // The world is drawn below a 19-pixel HUD strip, so it is shifted down by 19 and clipped
        // to the 176x175 area under the strip.
        int offsetY = viewOriginY - cameraY + 19;
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.translate(offsetX, offsetY);
        g.setClip(-offsetX, -offsetY + 19, 176, 175);
        drawMap(g, 0);
        // Actors are drawn from the last index to the first, so lower indices end up on top.
        for (int index = actors.length - 1; index >= 0; index--) {
            actors[index].draw(g);
        }
        if (projectiles != null) {
            for (int slot = 0; slot < 8; slot++) {
                int[] shot = projectiles[slot];
                if (shot[6] != -1) {
                    int anim = projectileTypes[shot[6]][4];
                    if (anim != -1) {
                        short[][] directions = animations[anim];
                        short duration = animDurations[anim];
                        short[] frames = directions[angleToSector(shot[8], directions.length, false)];
                        // The frame index loops with age. With 6 frames and a 300 ms duration, age
                        // 350 gives 350*6/300 = 7, which is frame 1. The direction set is chosen
                        // from the angle sector of shot[8].
                        draw(g, frames[shot[7] * frames.length / duration % frames.length], shot[0] >> 16, shot[1] >> 16);
                    }
                }
            }
        }
        for (int slot = 0; slot < 16; slot++) {
            int[] effect = effects[slot];
            // Only effects on layer 2 are drawn here, between the actors and map layer 2.
            if (-1 != effect[3] && 2 == effectLayers[effect[3]]) {
                int anim = effectAnims[effect[3]];
                short[][] frames = animations[anim];
                short duration = animDurations[anim];
                if (0 == frames.length || 0 == frames[0].length) {
                    break;
                }
                // The index stays in range only while effect[4] is below the duration, which
                // updateGame keeps.
                short frame = frames[0][effect[4] * frames[0].length / duration];
                if (-1 == frame) {
                    break;
                }
                draw(g, frame, effect[0], effect[1]);
            }
        }
        drawMap(g, 2);
        switch (gameMode) {
            case 0:
                draw(g, 384, cursor[0] >> 16, cursor[1] >> 16);
                break;
            case 2:
            case 3:
                draw(g, 399, player.screenX, player.screenY);
                break;
            case 5:
                draw(g, 405, player.screenX, player.screenY);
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
            // The HP bar is 68 pixels at full stats[2], so 50 of 100 gives 34. While flashing it
            // shows empty for 400 ms of every 800.
            int hpWidth = (hpFlash && tick % 800L >= 400L ? 0 : player.hp) * 68 / player.stats[2];
            g.setColor(0);
            g.fillRect(20, 4, 71, 11);
            if (!energyFlash || tick % 800L < 400L) {
                // 131072000 is 2000 in 16.16, so the bar is full at 2000 energy and 1000 gives 34
                // pixels. The long product keeps the multiply from overflowing, and a negative
                // width draws nothing.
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
            if (boss != null && Actor.showBossBar) {
                draw(g, 388, 40, 180);
                draw(g, 389, 138, 180);
                // The boss bar is 98 pixels at full stats[2].
                int bossWidth = 98 * boss.hp / boss.stats[2];
                g.setColor(0x009D00);
                g.fillRect(39, 177, 100, 7);
                g.setColor(0x37E106);
                g.fillRect(40, 178, bossWidth, 5);
            }
            draw(g, 398, 15, 10);
            if (!hudHidden) {
                // Shows the remaining time while timer actors exist, otherwise the coin count.
                drawString(g, timerActors != null ? formatTime(timeLeft, false, true, true, false) : Integer.toString(Actor.coins), 1, 152, 9, 3);
            }
            if (!hudHidden && 12 != state) {
                draw(g, 390, 167, 9);
            }
        }
        if (letterboxActive) {
            g.setColor(0);
            // The bars use the current clip, which was reset to the full screen above.
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), letterboxHeight);
            g.fillRect(g.getClipX(), g.getClipY() + g.getClipHeight() - letterboxHeight,
                    g.getClipWidth(), letterboxHeight);
        }
        if (null != currentMessage) {
            if (isDialogMessage()) {
                Object[] message = currentMessage;
                int scroll = messageScroll;
                // Message record: [0] heading drawn in the box above the text, [1] icon id or -1,
                // [2] text, [3] wrapped lines, filled on the first draw and reused after that.
                int icon = (Integer) message[1];
                int textX = 40;
                int textWidth = 124;
                // Without an icon the text also takes the icon's space.
                if (icon == -1) {
                    textX = 2;
                    textWidth = 162;
                }
                Vector lines = (Vector) message[3];
                if (null == lines) {
                    message[3] = lines = wrapText((String) message[2], 3, textWidth - 8);
                }
                int lineCount = lines.size();
                int lineHeight = fontHeights[3];
                // Visible lines must fit a 49-pixel text area; the scrollbar appears only when
                // there are more lines than fit.
                messageLinesVisible = 49 / lineHeight;
                g.setColor(0x8A0000);
                g.fillRect(0, 136, 176, 72);
                g.setColor(0);
                g.drawLine(0, 136, 176, 136);
                g.setColor(0x818689);
                g.drawLine(0, 137, 176, 137);
                if (icon != -1) {
                    draw(g, icon, 18, 170);
                }
                int end = Math.min(scroll + messageLinesVisible, lineCount);
                for (int line = scroll; line < end; line++) {
                    drawString(g, (String) lines.elementAt(line), 3, textX, 143 + (line - scroll) * lineHeight, 20);
                }
                drawBox(g, 33, 130, 110, 13);
                drawString(g, (String) message[0], 2, 88, 136, 3);
                if (lineCount > messageLinesVisible) {
                    drawBar(g, 167, 145, 5, 47, scroll * 47 / (lineCount - messageLinesVisible));
                    if (messageScroll + messageLinesVisible < lineCount) {
                        drawCommandBar(g, texts[6], texts[18]);
                    } else {
                        drawCommandBar(g, texts[5], null);
                    }
                }
                boolean atEnd = messageScroll + messageLinesVisible >= lineCount;
                // The last page shows texts[19]. The second command is dropped only on the last
                // page when no further message is queued.
                drawCommandBar(g, atEnd ? texts[19] : texts[6], atEnd & messageQueue.isEmpty() ? null : texts[18]);
                currentLines = lines;
            } else {
                Object[] message = currentMessage;
                Vector lines = (Vector) message[3];
                if (null == lines) {
                    message[3] = lines = wrapText((String) message[2], 1, 176);
                }
                // blinking notice
                if (messageTimer % 500 < 250) {
                    drawText(g, lines, 1, 88, 104, 3);
                }
                currentLines = lines;
            }
        }
        switch (overlay) {
            case 27:
                drawPromptBox(g, 16, 32, 144, 141, texts[27]);
                drawCommandBar(g, texts[16], texts[10]);
                return;
            case 38:
                drawOverlayMenu(g);
                return;
            default:
                // The pause prompt is drawn only in states 9 and 12, and the two overlays above
                // take precedence over it.
                if (paused && (state == 9 || state == 12)) {
                    drawPromptBox(g, 16, 32, 144, 141, texts[55]);
                    drawCommandBar(g, texts[15], texts[10]);
                    return;
                }
                if (!updateBlocked) {
                    drawCommandBar(g, null, texts[13]);
                }
                return;
        }
    }
}
