import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.PlayerListener;

/**
 * All game state here is static, so every GameCanvas instance shares one stage, one set of actor
 * flags and one score. The stage field picks the branch taken by resetStage, handleEvent and
 * handleKey2.
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static GameCanvas instance;
    private static Display display;
    private static long elapsedTime;
    private static long lastFrameTime;
    static Gauge progressGauge;
    private static boolean busy;
    static int counter;
    static short[] animDelays;
    static short[][][] spriteFrames;
    private static boolean actionPending;
    static Thread gameThread;
    static Object lock;
    static int pendingSound;
    static int[] stateFlags;
    private static int stage;
    private static int[] cooldowns;
    private static int[] menuStates;
    static int gameScore;
    static int ammo;
    static Actor[] actors;
    static int[][][] levelData;
    static Actor player;
    static int[][] collisionMap;
    static int[][] tileFlags;
    static int gameMode;

    /**
     * Prepares the current stage. It zeroes cooldowns and menuStates, then sets the actor flags
     * and values that stage starts with. It ends with releaseMusic, actionPending = false and
     * requestSound(5), in that order. A stage value with no case still gets both arrays zeroed but
     * skips that closing sequence.
     */
    private static void resetStage() {
        // The arrays are cleared before the stage switch, so even the default branch, which
        // returns early, leaves them zeroed.
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }

        for (int i = 0; i < menuStates.length; i++) {
            menuStates[i] = 0;
        }

        switch (stage) {
            case 0:
                setActorFlag(7, true);
                setActorFlag(9, true);
                setActorFlag(17, true);
                setActorFlag(14, true);
                setActorFlag(1, true);
                setActorFlag(6, true);
                setActorFlag(28, true);
                setActorFlag(23, true);
                setActorFlag(26, true);
                setActorFlag(27, true);
                break;
            case 1:
                setActorFlag(13, true);
                setActorFlag(15, true);
                setActorFlag(17, true);
                setActorFlag(30, true);
                break;
            case 2:
                setActorFlag(21, true);
                setActorFlag(51, true);
                break;
            // Stages 3, 5, 7 and 10 return here after running the same three steps as the common
            // tail below, so the result matches a plain break. If the tail changes, these four
            // cases must change the same way or those stages will drift from the rest.
            case 3:
                releaseMusic();
                actionPending = false;
                requestSound(5);
                return;
            case 4:
                setActorFlag(25, true);
                setActorValue(25, 180);
                break;
            case 5:
                releaseMusic();
                actionPending = false;
                requestSound(5);
                return;
            case 6:
                setActorFlag(19, true);
                setActorFlag(20, true);
                setActorFlag(21, true);
                setActorFlag(2, true);
                setActorFlag(1, true);
                setActorFlag(2, true);
                setActorFlag(4, true);
                setActorFlag(5, true);
                break;
            case 7:
                releaseMusic();
                actionPending = false;
                requestSound(5);
                return;
            case 8:
                setActorFlag(15, true);
                break;
            case 9:
                setActorFlag(1, true);
                setActorFlag(34, true);
                setActorFlag(2, true);
                setActorFlag(16, true);
                setActorFlag(17, true);
                setActorFlag(21, true);
                setActorFlag(24, true);
                setActorFlag(29, true);
                break;
            case 10:
                releaseMusic();
                actionPending = false;
                requestSound(5);
                return;
            case 11:
                setActorFlag(1, true);
                break;
            case 12:
                setActorFlag(3, true);
                // Actors 3 and 0 both get 205888. The same value is given to actors 54, 1, 7 and 2
                // in other stages and scripts.
                setActorValue(3, 205888);
                setActorValue(0, 205888);
                setActorFlag(14, true);
                break;
            case 13:
                setActorFlag(1, true);
                setActorFlag(2, true);
                setActorFlag(22, true);
                setActorFlag(20, true);
                setActorFlag(54, true);
                setActorValue(54, 205888);
                setActorFlag(53, true);
                break;
            case 14:
                setActorValue(0, 205888);
                setActorFlag(5, true);
                setActorFlag(1, true);
                setActorFlag(3, true);
                setActorFlag(2, true);
                break;
            // Stage 15 sets no actor flags but still falls out of the switch into the common tail.
            case 15:
                break;
            // Any stage outside 0 to 15 returns without releasing music, clearing actionPending or
            // requesting sound 5.
            default:
                return;
        }
        // This is the common tail for stages that break out of the switch. Music is released
        // before actionPending is cleared and sound 5 is requested. Only stages that reach here or
        // take one of the early-return cases get this tail.
        releaseMusic();
        actionPending = false;
        requestSound(5);
    }

    // Runs the scripted step of the current stage for the given event type and id.
    private static void handleEvent(int eventType, int eventId) {
        // Dispatch is by stage, then eventType, then eventId. An eventId is matched exactly, so in
        // stage 1, type 2 only 0, 1000, 3000, 4000 and 7000 do anything; 999 or 2000 fall to the
        // default and do nothing. In most scripts id 0 calls setResume(true), and the step that
        // ends the script calls stopThread with the same number as the eventType it sits under.
        switch (stage) {
            case 0:
                switch (eventType) {
                    case 1:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 1000:
                                stepPlayer();
                                applyPlayerInput(1337, 589);
                                return;
                            case 3000:
                                // The player is activated only if restartGame left it inactive, so
                                // an already active player is not activated a second time.
                                restartGame();
                                if (!player.isActive()) {
                                    player.activate();
                                }
                                return;
                            case 4000:
                                stepPlayer();
                                return;
                            case 5000:
                                queueMessages(8);
                                return;
                            case 5500:
                                applyPlayerInput(1504, 587);
                                // The argument 1 matches this script's eventType 1.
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
                                setResume(true);
                                // This inner switch uses break instead of return. Control then
                                // reaches the return below, so the effect is the same as in the
                                // other branches.
                                break;
                            case 500:
                                stepPlayer();
                                applyPlayerInput(1138, 172);
                                break;
                            case 3000:
                                queueMessages(9);
                                break;
                            case 3500:
                                applyPlayerInput(1309, 172);
                                break;
                            case 6000:
                                setResume(false);
                                setActorFlag(5, false);
                                stopThread(1);
                                break;
                        }
                        return;
                    case 2:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                enterMenu(2500, 5);
                                return;
                            case 1000:
                                stepPlayer();
                                return;
                            case 3000:
                                restartGame();
                                queueMessages(11);
                                return;
                            case 4000:
                                applyPlayerInput(3172, 317);
                                return;
                            case 7000:
                                setResume(false);
                                // startLevel(true) runs before stopThread(2). Scripts that end a
                                // stage keep this order: resume off, start the level, stop the
                                // thread.
                                startLevel(true);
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
                                setResume(true);
                                return;
                            case 1000:
                                stepPlayer();
                                applyPlayerInput(1010, 429);
                                return;
                            case 2500:
                                // This type 4 script turns resume off but never calls stopThread.
                                // Stage 5's type 4 script ends the same way.
                                setResume(false);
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
                                setResume(true);
                                return;
                            case 500:
                                stepPlayer();
                                queueMessages(13);
                                return;
                            case 1500:
                                applyPlayerInput(184, 204);
                                // Flag 95 is set at the end of the type 2 script and cleared again
                                // by step 0 of the type 1 script. Running type 1 therefore always
                                // starts with the flag off.
                                setFlag(95, true);
                                return;
                            default:
                                return;
                        }
                    // This script has no step that turns resume on. The type 2 script turns it on
                    // and never turns it off, and step 4500 here does. Splitting or reordering
                    // these two scripts must keep that hand-off intact.
                    case 3:
                        switch (eventId) {
                            case 500:
                                setActorFlag(6, true);
                                setActorFlag(7, true);
                                return;
                            case 1000:
                                applyPlayerInput(352, 204);
                                return;
                            case 3000:
                                queueMessages(14);
                                return;
                            case 3500:
                                applyPlayerInput(415, 205);
                                return;
                            case 4500:
                                // Actor flag 0 is cleared before the level is started.
                                setActorFlag(0, false);
                                setResume(false);
                                startLevel(true);
                                stopThread(3);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                setActorFlag(1, true);
                                // Actor 1 takes the value 205888 while actor 0 is reset to 0.
                                // Stage 15's type 1 script opens the same way.
                                setActorValue(1, 205888);
                                setActorValue(0, 0);
                                setFlag(95, false);
                                return;
                            case 1500:
                                startScene(206, 156, 100);
                                return;
                            case 3000:
                                queueMessages(12);
                                return;
                            case 3500:
                                startFade(0, 100);
                                return;
                            case 4000:
                                // The overlay is set and resume turned off one step before
                                // stopActor and stopThread. This leaves a gap between 4000 and
                                // 5000 where neither has run yet.
                                setOverlay(true);
                                setResume(false);
                                return;
                            case 5000:
                                stopActor(1);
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
                                setResume(true);
                                return;
                            case 1000:
                                queueMessages(15);
                                return;
                            case 1500:
                                applyPlayerInput(131, 382);
                                return;
                            case 3000:
                                // Flag 25 was set, with value 180, by resetStage for stage 4. This
                                // step clears it when the type 1 script ends.
                                setActorFlag(25, false);
                                setResume(false);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 500:
                                stepPlayer();
                                restartGame();
                                applyPlayerInput(1041, 717);
                                return;
                            case 3000:
                                setResume(false);
                                startLevel(true);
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
                                setResume(true);
                                setActorFlag(8, true);
                                return;
                            case 500:
                                stepPlayer();
                                applyPlayerInput(117, 414);
                                return;
                            case 2000:
                                queueMessages(16);
                                return;
                            case 2500:
                                // The message for actor 8 goes out at 2500, while flag 8 is still
                                // set. The flag is cleared only at 3000.
                                sendMessage(4, 8);
                                return;
                            case 3000:
                                setActorFlag(8, false);
                                return;
                            case 4000:
                                setResume(false);
                                stopThread(1);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 500:
                                restartGame();
                                queueMessages(17);
                                return;
                            case 1000:
                                applyPlayerInput(789, 286);
                                return;
                            case 3500:
                                setResume(false);
                                startLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 4:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 1000:
                                applyPlayerInput(542, 286);
                                return;
                            case 2500:
                                setResume(false);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Stages 6 and 14, and any value without its own case, ignore every event. Java
            // matches cases regardless of where default sits, so cases 7 to 15 below are still
            // reached.
            case 6:
            case 14:
            default:
                return;
            case 7:
                switch (eventType) {
                    case 2:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                setActorFlag(3, false);
                                setActorFlag(2, false);
                                startFade(1, 150);
                                return;
                            case 500:
                                stepPlayer();
                                queueMessages(19);
                                return;
                            case 1000:
                                // The message for actor 1 goes out at 1000, before its flag is
                                // cleared at 1500. Stages 5 and 13 follow the same order.
                                sendMessage(4, 1);
                                return;
                            case 1500:
                                setActorFlag(1, false);
                                return;
                            case 2500:
                                startFade(0, 200);
                                return;
                            case 3500:
                                setOverlay(true);
                                // Flag 56 is set here and cleared by step 0 of stage 7's type 1
                                // script.
                                setFlag(56, true);
                                applyPlayerInput(336, 253);
                                return;
                            default:
                                return;
                        }
                    case 3:
                        switch (eventId) {
                            case 0:
                                // This type 3 script also has no step that turns resume on. It
                                // relies on the type 2 script having done so, and it turns resume
                                // off at 3000.
                                setActorFlag(7, true);
                                setActorValue(7, 205888);
                                return;
                            case 1000:
                                applyPlayerInput(253, 253);
                                return;
                            case 2500:
                                queueMessages(20);
                                return;
                            case 3000:
                                setResume(false);
                                startLevel(true);
                                stopThread(3);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                setFlag(56, false);
                                setActorValue(0, 0);
                                return;
                            case 1500:
                                startScene(317, 202, 200);
                                return;
                            case 3000:
                                queueMessages(18);
                                return;
                            case 4000:
                                startFade(0, 120);
                                return;
                            case 4500:
                                setOverlay(true);
                                setResume(false);
                                return;
                            case 5500:
                                stopActor(1);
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
                                setResume(true);
                                return;
                            case 1000:
                                restartGame();
                                queueMessages(22);
                                return;
                            case 1500:
                                stepPlayer();
                                applyPlayerInput(1138, 572);
                                return;
                            case 6000:
                                setResume(false);
                                startLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 4:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 1000:
                                stepPlayer();
                                applyPlayerInput(755, 350);
                                return;
                            case 2500:
                                setResume(false);
                                stopThread(4);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 500:
                                stepPlayer();
                                return;
                            case 1000:
                                queueMessages(21);
                                return;
                            case 2000:
                                applyPlayerInput(212, 124);
                                return;
                            case 3500:
                                setResume(false);
                                // Flag 15 was set by resetStage for stage 8 and is cleared only
                                // when this script ends.
                                setActorFlag(15, false);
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
                                setResume(true);
                                return;
                            case 1000:
                                stepPlayer();
                                restartGame();
                                applyPlayerInput(1274, 717);
                                return;
                            case 8000:
                                setResume(false);
                                startLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 500:
                                stepPlayer();
                                return;
                            case 1500:
                                queueMessages(23);
                                return;
                            case 2000:
                                applyPlayerInput(308, 382);
                                return;
                            case 3500:
                                setResume(false);
                                setActorFlag(37, false);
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
                                setResume(true);
                                return;
                            case 500:
                                stepPlayer();
                                return;
                            case 1500:
                                applyPlayerInput(314, 1020);
                                return;
                            case 2500:
                                applyPlayerInput(377, 1021);
                                return;
                            case 3500:
                                setResume(false);
                                return;
                            case 4000:
                                // The stage is completed before the thread is stopped. Step 3500
                                // has already turned resume off, so completeStage(10) runs with
                                // resume off.
                                completeStage(10);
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
                                setResume(true);
                                return;
                            case 1500:
                                queueMessages(25);
                                return;
                            case 3000:
                                setResume(false);
                                startLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 2000:
                                // Actor 2 is stopped before its value is set to 205888 and the
                                // scene is started.
                                stopActor(2);
                                setActorValue(2, 205888);
                                setActorValue(0, 0);
                                startScene(233, 245, 200);
                                return;
                            case 6000:
                                queueMessages(24);
                                return;
                            case 6500:
                                setOverlay(true);
                                setResume(false);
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
                                setResume(true);
                                return;
                            case 500:
                                queueMessages(27);
                                return;
                            case 1000:
                                restartGame();
                                applyPlayerInput(1402, 653);
                                return;
                            case 6000:
                                setResume(false);
                                startLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 500:
                                stepPlayer();
                                return;
                            case 1500:
                                queueMessages(26);
                                return;
                            case 2000:
                                applyPlayerInput(200, 158);
                                return;
                            case 4000:
                                setResume(false);
                                // Before the thread stops, actor flag 3 is cleared and flags 20, 4
                                // and 15 are set. Whatever runs next in stage 12 starts from these
                                // flags.
                                setActorFlag(3, false);
                                setActorFlag(20, true);
                                setActorFlag(4, true);
                                setActorFlag(15, true);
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
                                setResume(true);
                                return;
                            case 500:
                                restartGame();
                                applyPlayerInput(6, 1102);
                                return;
                            case 5000:
                                setResume(false);
                                startLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 4:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 1000:
                                applyPlayerInput(600, 1101);
                                return;
                            case 2500:
                                // Flags 35 and 34 are cleared before resume is turned off and the
                                // thread stopped.
                                setActorFlag(35, false);
                                setActorFlag(34, false);
                                setResume(false);
                                stopThread(4);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                return;
                            case 1500:
                                stepPlayer();
                                applyPlayerInput(154, 204);
                                return;
                            case 4000:
                                queueMessages(28);
                                return;
                            case 4500:
                                // The message for actor 53 goes out at 4500, and flag 53 is
                                // cleared at 5500.
                                sendMessage(4, 53);
                                return;
                            case 5500:
                                setActorFlag(53, false);
                                return;
                            case 6500:
                                applyPlayerInput(334, 206);
                                return;
                            case 8500:
                                // Flag 54 was set with value 205888 by resetStage for stage 13. It
                                // stays set until this last step.
                                setActorFlag(54, false);
                                setResume(false);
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
                                setResume(true);
                                stepPlayer();
                                return;
                            case 1500:
                                queueMessages(30);
                                return;
                            case 3000:
                                setResume(false);
                                startLevel(true);
                                stopThread(2);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (eventId) {
                            case 0:
                                setResume(true);
                                setActorFlag(1, true);
                                setActorValue(1, 205888);
                                setActorValue(0, 0);
                                return;
                            case 3000:
                                queueMessages(29);
                                return;
                            case 4000:
                                setOverlay(true);
                                setResume(false);
                                return;
                            case 5000:
                                stopActor(1);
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
     * Only stages 3, 7, 10, 11 and 15 react to a key here, and each reacts to exactly one key
     * value. Stages 3, 7 and 15 take key 1, stage 11 takes key 2, and stage 10 takes key 54. The 2
     * passed to startThread matches the eventType 2 scripts those stages define in handleEvent.
     * Nothing here guards against a repeated key, so each press calls startThread again.
     */
    static void handleKey2(int simulatedKey) {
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
            // The listed stages share the default, so any other key in any other stage does
            // nothing.
            default:
                break;
            case 3:
                if (simulatedKey == 1) {
                    startThread(2, 500);
                }
                break;
            case 7:
                if (simulatedKey == 1) {
                    startThread(2, 500);
                }
                break;
            case 10:
                // In stage 10 the key starts the level directly instead of starting a thread.
                if (simulatedKey == 54) {
                    startLevel(true);
                }
                break;
            case 11:
                if (simulatedKey == 2) {
                    startThread(2, 500);
                }
                break;
            case 15:
                if (simulatedKey == 1) {
                    startThread(2, 500);
                }
                break;
        }
    }
}
