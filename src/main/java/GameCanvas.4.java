import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;

/**
 * A final MIDP Canvas that is also a Runnable and an MMAPI PlayerListener. Every field shown is
 * static, so all instances share one set of timing and game state.
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    // display and timing
    private static Display display;
    private static long t0;
    private static long t1;
    private static boolean loading = false;
    private static boolean running;
    static int cycle;
    static Thread thread;

    // game state
    private static int[] best;
    /**
     * Selects which stage's command set handleCommand uses. Stages 0 to 15 have command sets, and
     * reset() puts it back to 0. No statement in handleCommand assigns it directly.
     */
    private static int state;
    static int[][][] tables;
    static Actor player;
    static int gameMode;
    static int[] buffer;
    /**
     * Cleared to false in place by reset(), which keeps its length.
     */
    private static boolean[] deadFlags;

    // Runs the actions bound to a command code for the current stage.
    private static void handleCommand(int cmd) {
        // There is no default branch. A state outside 0 to 15, or a command a stage does not list,
        // falls through and does nothing.
        switch (state) {
            case 0:
                // Command codes are local to a stage. For example, 42 starts the level in stages 0
                // and 2, stops thread 2 first in stage 1, and only sets flags 6 and 9 in stage 4.
                // Check the stage before reusing a code.
                switch (cmd) {
                    case 34:
                        setActorFlag(18, true);
                        setActorFlag(10, true);
                        setActorFlag(11, true);
                        setActorFlag(19, true);
                        setActorFlag(20, true);
                        break;
                    case 35:
                        setActorFlag(30, true);
                        setActorFlag(38, true);
                        break;
                    case 36:
                        // Here releaseActors runs before saveCheckpoint, as it also does in stages
                        // 1 and 2. Stages 4, 5, 6, 8, 9, 10, 12, 13 and 14 reverse the pair. The
                        // calls run in sequence, so swapping them changes whether the checkpoint
                        // is taken before or after the release.
                        releaseActors();
                        saveCheckpoint();
                        setActorFlag(2, true);
                        setActorFlag(3, true);
                        setActorFlag(13, true);
                        setActorFlag(21, true);
                        setActorFlag(31, true);
                        setActorFlag(33, true);
                        setActorFlag(29, true);
                        setActorFlag(32, true);
                        break;
                    case 37:
                        setActorFlag(37, true);
                        setActorFlag(12, true);
                        setActorFlag(41, true);
                        break;
                    case 38:
                        releaseActors();
                        setActorFlag(22, true);
                        setActorFlag(5, true);
                        setActorFlag(4, true);
                        setActorFlag(35, true);
                        setActorFlag(34, true);
                        break;
                    case 39:
                        setActorFlag(39, true);
                        setActorFlag(40, true);
                        setActorFlag(36, true);
                        break;
                    case 41:
                        setActorFlag(43, true);
                        setActorFlag(44, true);
                        setActorFlag(42, true);
                        break;
                    case 42:
                        // Every startLevel call in this method passes true.
                        startLevel(true);
                        break;
                    case 50:
                        // Code 50 makes this same resetTempo(0, 1000) call in every stage that
                        // binds it: 0, 2, 8, 9, 10, 12, 13 and 14.
                        resetTempo(0, 1000);
                        break;
                    case 100:
                        // The message indices are not in code order: 104 queues 6 and 105 queues
                        // 5. Index 4 is never queued from this method.
                        queueMessages(0);
                        break;
                    case 101:
                        queueMessages(1);
                        break;
                    case 102:
                        // Flags 24 and 25 are set before message set 2 is queued.
                        setActorFlag(24, true);
                        setActorFlag(25, true);
                        queueMessages(2);
                        break;
                    case 103:
                        queueMessages(3);
                        break;
                    case 104:
                        queueMessages(6);
                        break;
                    case 105:
                        queueMessages(5);
                        break;
                    case 111:
                        // Thread id 1 is started with 500 in every stage. The only 1000 passed to
                        // startThread is stage 1's thread 2 start on code 114.
                        startThread(1, 500);
                        break;
                }
                break;
            case 1:
                switch (cmd) {
                    // This code releases actors without saving a checkpoint. In stage 1 the save
                    // happens only on code 39.
                    case 34:
                        releaseActors();
                        setActorFlag(24, true);
                        setActorFlag(25, true);
                        setActorFlag(19, true);
                        setActorFlag(20, true);
                        setActorFlag(16, true);
                        setActorFlag(18, true);
                        setActorFlag(33, true);
                        setActorFlag(32, true);
                        setActorFlag(31, true);
                        setActorFlag(8, true);
                        setActorFlag(7, true);
                        break;
                    case 35:
                        setActorFlag(26, true);
                        setActorFlag(23, true);
                        setActorFlag(10, true);
                        break;
                    case 37:
                        setActorFlag(22, true);
                        setActorFlag(27, true);
                        break;
                    case 38:
                        setActorFlag(29, true);
                        setActorFlag(34, true);
                        break;
                    case 39:
                        releaseActors();
                        saveCheckpoint();
                        setActorFlag(9, true);
                        setActorFlag(12, true);
                        setActorFlag(14, true);
                        setActorFlag(21, true);
                        setActorFlag(2, true);
                        setActorFlag(11, true);
                        setActorFlag(35, true);
                        setActorFlag(37, true);
                        setActorFlag(38, true);
                        setActorFlag(36, true);
                        setActorFlag(28, true);
                        setActorFlag(39, true);
                        break;
                    case 41:
                        setActorFlag(1, true);
                        break;
                    case 42:
                        // Thread 2 is stopped before the level starts. In this stage it is started
                        // by code 114.
                        stopThread(2);
                        startLevel(true);
                        break;
                    case 113:
                        startThread(1, 500);
                        // Flag 5 is set only after thread 1 has been started.
                        setActorFlag(5, true);
                        break;
                    case 114:
                        startThread(2, 1000);
                        break;
                }
                break;
            case 2:
                switch (cmd) {
                    case 34:
                        setActorFlag(20, true);
                        setActorFlag(19, true);
                        setActorFlag(1, true);
                        setActorFlag(2, true);
                        setActorFlag(50, true);
                        break;
                    case 35:
                        setActorFlag(23, true);
                        setActorFlag(22, true);
                        setActorFlag(4, true);
                        setActorFlag(3, true);
                        setActorFlag(24, true);
                        break;
                    case 36:
                        setActorFlag(15, true);
                        setActorFlag(25, true);
                        setActorFlag(28, true);
                        setActorFlag(13, true);
                        setActorFlag(14, true);
                        setActorFlag(5, true);
                        setActorFlag(49, true);
                        break;
                    case 37:
                        releaseActors();
                        saveCheckpoint();
                        setActorFlag(30, true);
                        setActorFlag(29, true);
                        setActorFlag(48, true);
                        setActorFlag(27, true);
                        break;
                    case 38:
                        // selectLevel receives 31 here, 30 in stage 5, 37 in stage 8 and 44 in
                        // stage 13. None of these calls set flags.
                        selectLevel(31);
                        break;
                    case 39:
                        setActorFlag(18, true);
                        setActorFlag(42, true);
                        setActorFlag(43, true);
                        setActorFlag(6, true);
                        setActorFlag(7, true);
                        setActorFlag(9, true);
                        setActorFlag(8, true);
                        break;
                    case 40:
                        setActorFlag(44, true);
                        setActorFlag(11, true);
                        setActorFlag(12, true);
                        setActorFlag(10, true);
                        setActorFlag(45, true);
                        break;
                    case 41:
                        setActorFlag(26, true);
                        setActorFlag(46, true);
                        setActorFlag(16, true);
                        setActorFlag(17, true);
                        setActorFlag(47, true);
                        break;
                    case 42:
                        startLevel(true);
                        break;
                    case 50:
                        resetTempo(0, 1000);
                        break;
                    case 60:
                        // Code 60 calls restartGame in stages 2, 6, 8, 10, 13 and 14. Stage 9
                        // binds restartGame to 80 and uses 60 for flags.
                        restartGame();
                        break;
                    case 77:
                        // Code 77 starts thread 4 with 500 in each stage that binds it: 2, 5, 8,
                        // 10 and 13.
                        startThread(4, 500);
                        break;
                }
                break;
            case 3:
                switch (cmd) {
                    case 95:
                        // Stage 3 has no startThread(2) of its own, so this stops whatever thread
                        // 2 is running. It then starts thread 3, the same pair as stage 7's code
                        // 56.
                        stopThread(2);
                        startThread(3, 500);
                        break;
                    case 100:
                        // The release comes before thread 1 is started, and no checkpoint is saved
                        // in stage 3.
                        releaseActors();
                        startThread(1, 500);
                        break;
                }
                break;
            case 4:
                switch (cmd) {
                    case 40:
                        setActorFlag(1, true);
                        setActorFlag(2, true);
                        setActorFlag(3, true);
                        break;
                    case 41:
                        setActorFlag(4, true);
                        setActorFlag(5, true);
                        setActorFlag(11, true);
                        setActorFlag(12, true);
                        setActorFlag(20, true);
                        setActorFlag(22, true);
                        setActorFlag(30, true);
                        break;
                    case 42:
                        setActorFlag(6, true);
                        setActorFlag(9, true);
                        break;
                    case 43:
                        setActorFlag(10, true);
                        setActorFlag(7, true);
                        setActorFlag(13, true);
                        setActorFlag(8, true);
                        // Flag 8 is set before its frozen state is changed. Every setActorFrozen
                        // call in this method targets an index whose flag was already set in the
                        // same case.
                        setActorFrozen(8, true);
                        setActorFlag(15, true);
                        setActorFlag(14, true);
                        setActorFlag(16, true);
                        setActorFlag(34, true);
                        break;
                    case 44:
                        // Here the checkpoint is saved before the release, the reverse of stages 0
                        // to 2.
                        saveCheckpoint();
                        releaseActors();
                        setActorFlag(29, true);
                        setActorFlag(17, true);
                        setActorFlag(23, true);
                        setActorFrozen(23, true);
                        setActorFlag(24, true);
                        setActorFlag(18, true);
                        setActorFlag(19, true);
                        setActorFlag(21, true);
                        break;
                    case 45:
                        releaseActors();
                        setActorFlag(33, true);
                        setActorFlag(32, true);
                        setActorFlag(31, true);
                        break;
                    case 46:
                        setActorFlag(28, true);
                        break;
                    case 80:
                        startThread(1, 500);
                        break;
                    case 99:
                        startThread(2, 500);
                        break;
                    case 101:
                        // Stops the thread 2 that code 99 starts in this stage, before the level
                        // starts.
                        stopThread(2);
                        startLevel(true);
                        break;
                }
                break;
            case 5:
                switch (cmd) {
                    case 40:
                        setActorFlag(29, true);
                        setActorFlag(17, true);
                        setActorFlag(1, true);
                        break;
                    case 42:
                        setActorFlag(5, true);
                        setActorFlag(6, true);
                        setActorFlag(24, true);
                        setActorFlag(2, true);
                        break;
                    case 43:
                        setActorFlag(9, true);
                        setActorFlag(10, true);
                        setActorFlag(25, true);
                        setActorFlag(11, true);
                        break;
                    case 44:
                        setActorFlag(26, true);
                        setActorFlag(12, true);
                        setActorFlag(14, true);
                        setActorFlag(19, true);
                        break;
                    case 45:
                        setActorFlag(15, true);
                        setActorFlag(13, true);
                        setActorFlag(27, true);
                        setActorFlag(28, true);
                        setActorFlag(3, true);
                        setActorFlag(20, true);
                        setActorFlag(21, true);
                        setActorFlag(23, true);
                        break;
                    case 46:
                        saveCheckpoint();
                        releaseActors();
                        setActorFlag(16, true);
                        setActorFlag(18, true);
                        setActorFlag(22, true);
                        break;
                    case 51:
                        selectLevel(30);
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
                        startLevel(true);
                        break;
                }
                break;
            case 6:
                switch (cmd) {
                    case 41:
                        setActorFlag(8, true);
                        setActorFlag(7, true);
                        setActorFlag(6, true);
                        // This is an unfreeze (false). The same pattern appears for 27 in stage 9
                        // and 17 in stage 10, while every other setActorFrozen call passes true.
                        setActorFrozen(6, false);
                        setActorFlag(22, true);
                        setActorFlag(35, true);
                        setActorFlag(30, true);
                        break;
                    case 42:
                        releaseActors();
                        setActorFlag(13, true);
                        setActorFlag(9, true);
                        break;
                    case 43:
                        setActorFlag(12, true);
                        setActorFlag(11, true);
                        setActorFlag(10, true);
                        setActorFlag(23, true);
                        setActorFlag(40, true);
                        break;
                    case 44:
                        setActorFlag(15, true);
                        setActorFlag(14, true);
                        break;
                    case 45:
                        setActorFlag(18, true);
                        setActorFlag(17, true);
                        setActorFlag(16, true);
                        setActorFlag(41, true);
                        break;
                    case 46:
                        setActorFlag(3, true);
                        break;
                    case 47:
                        releaseActors();
                        setActorFlag(33, true);
                        setActorFlag(26, true);
                        setActorFlag(28, true);
                        setActorFlag(34, true);
                        setActorFlag(27, true);
                        break;
                    case 48:
                        setActorFlag(37, true);
                        setActorFlag(36, true);
                        setActorFlag(39, true);
                        setActorFlag(29, true);
                        break;
                    case 49:
                        saveCheckpoint();
                        releaseActors();
                        setActorFlag(32, true);
                        setActorFlag(31, true);
                        setActorFrozen(31, true);
                        setActorFlag(38, true);
                        setActorFlag(24, true);
                        setActorFlag(25, true);
                        break;
                    // In stage 6 this code only releases actors, with no flags and no checkpoint.
                    case 52:
                        releaseActors();
                        break;
                    case 60:
                        restartGame();
                        break;
                    case 101:
                        startLevel(true);
                        break;
                }
                break;
            case 7:
                switch (cmd) {
                    case 55:
                        setActorFlag(1, true);
                        // Flag 1 is set before its value, and thread 1 starts last. The literal is
                        // passed through unchanged.
                        setActorValue(1, 205888);
                        startThread(1, 500);
                        break;
                    case 56:
                        // Same stop-2-then-start-3 pair as stage 3's code 95.
                        stopThread(2);
                        startThread(3, 500);
                        break;
                }
                break;
            case 8:
                switch (cmd) {
                    case 39:
                        startThread(1, 500);
                        break;
                    case 40:
                        setActorFlag(5, true);
                        setActorFlag(6, true);
                        setActorFlag(2, true);
                        break;
                    case 41:
                        setActorFlag(12, true);
                        setActorFlag(39, true);
                        setActorFlag(8, true);
                        setActorFlag(10, true);
                        setActorFlag(11, true);
                        setActorFlag(9, true);
                        break;
                    case 42:
                        setActorFlag(13, true);
                        setActorFlag(14, true);
                        setActorFlag(19, true);
                        setActorFlag(40, true);
                        break;
                    case 43:
                        saveCheckpoint();
                        releaseActors();
                        setActorFlag(20, true);
                        setActorFlag(25, true);
                        setActorFlag(1, true);
                        break;
                    case 44:
                        selectLevel(37);
                        break;
                    case 45:
                        releaseActors();
                        setActorFlag(17, true);
                        setActorFrozen(17, true);
                        setActorFlag(7, true);
                        setActorFlag(22, true);
                        setActorFlag(23, true);
                        setActorFlag(26, true);
                        setActorFlag(27, true);
                        setActorFlag(18, true);
                        break;
                    case 46:
                        startLevel(true);
                        break;
                    case 50:
                        resetTempo(0, 1000);
                        break;
                    case 51:
                        setActorFlag(16, true);
                        break;
                    case 60:
                        restartGame();
                        break;
                    case 77:
                        startThread(4, 500);
                        break;
                    case 98:
                        startThread(2, 500);
                        break;
                    case 99:
                        setActorFlag(3, true);
                        setActorFlag(4, true);
                        break;
                }
                break;
            case 9:
                switch (cmd) {
                    case 37:
                        setActorFlag(5, true);
                        setActorFlag(6, true);
                        setActorFlag(7, true);
                        setActorFlag(31, true);
                        setActorFlag(37, true);
                        break;
                    case 39:
                        setActorFlag(25, true);
                        break;
                    case 40:
                        releaseActors();
                        setActorFlag(33, true);
                        break;
                    case 41:
                        stopThread(2);
                        startLevel(true);
                        break;
                    case 42:
                        startThread(1, 500);
                        break;
                    case 50:
                        resetTempo(0, 1000);
                        break;
                    case 60:
                        setActorFlag(4, true);
                        setActorFlag(3, true);
                        setActorFlag(18, true);
                        setActorFlag(19, true);
                        break;
                    case 61:
                        setActorFlag(9, true);
                        setActorFlag(11, true);
                        setActorFlag(12, true);
                        setActorFlag(32, true);
                        setActorFlag(8, true);
                        setActorFlag(10, true);
                        setActorFlag(13, true);
                        setActorFlag(26, true);
                        setActorFlag(22, true);
                        setActorFlag(23, true);
                        setActorFlag(40, true);
                        break;
                    case 62:
                        saveCheckpoint();
                        releaseActors();
                        // Flag 12 is also set by code 61, so it ends up set whichever of the two
                        // runs.
                        setActorFlag(12, true);
                        setActorFlag(14, true);
                        setActorFlag(15, true);
                        setActorFlag(27, true);
                        setActorFlag(39, true);
                        // The unfreeze comes after flags 39 and 41's neighbours. It still follows
                        // setActorFlag(27) in this same case.
                        setActorFrozen(27, false);
                        setActorFlag(41, true);
                        break;
                    case 63:
                        releaseActors();
                        setActorFlag(28, true);
                        setActorFlag(35, true);
                        break;
                    case 64:
                        setActorFlag(30, true);
                        break;
                    case 80:
                        // In stage 9, restartGame is on 80 because 60 is taken by the flag group
                        // above.
                        restartGame();
                        break;
                    case 98:
                        startThread(2, 500);
                        break;
                }
                break;
            case 10:
                switch (cmd) {
                    case 39:
                        // Stage 10 uses the widest flag range in this method, with indices up to
                        // 60.
                        setActorFlag(31, true);
                        setActorFlag(48, true);
                        setActorFlag(53, true);
                        setActorFlag(1, true);
                        break;
                    case 41:
                        setActorFlag(21, true);
                        setActorFlag(14, true);
                        setActorFrozen(14, true);
                        setActorFlag(51, true);
                        setActorFlag(52, true);
                        setActorFlag(32, true);
                        setActorFlag(33, true);
                        setActorFlag(57, true);
                        break;
                    case 42:
                        setActorFlag(20, true);
                        setActorFlag(16, true);
                        break;
                    case 43:
                        setActorFlag(18, true);
                        break;
                    case 44:
                        setActorFlag(17, true);
                        setActorFlag(56, true);
                        // Flag 17 is frozen by code 41 in this stage and unfrozen here after its
                        // flag is set.
                        setActorFrozen(17, false);
                        setActorFlag(34, true);
                        setActorFlag(36, true);
                        setActorFlag(50, true);
                        setActorFlag(49, true);
                        setActorFlag(47, true);
                        setActorFlag(23, true);
                        setActorFlag(22, true);
                        setActorFlag(46, true);
                        break;
                    case 45:
                        saveCheckpoint();
                        releaseActors();
                        setActorFlag(27, true);
                        setActorFlag(24, true);
                        setActorFlag(37, true);
                        setActorFlag(60, true);
                        setActorFlag(45, true);
                        setActorFlag(58, true);
                        break;
                    case 46:
                        setActorFlag(25, true);
                        setActorFlag(26, true);
                        break;
                    case 47:
                        setActorFlag(28, true);
                        setActorFlag(38, true);
                        setActorFlag(44, true);
                        setActorFlag(43, true);
                        setActorFlag(59, true);
                        break;
                    case 48:
                        setActorFlag(30, true);
                        setActorFlag(15, true);
                        setActorFlag(40, true);
                        setActorFlag(39, true);
                        setActorFlag(42, true);
                        setActorFlag(41, true);
                        break;
                    case 49:
                        setActorFlag(29, true);
                        break;
                    case 50:
                        resetTempo(0, 1000);
                        break;
                    case 51:
                        startLevel(true);
                        break;
                    case 60:
                        restartGame();
                        break;
                    case 77:
                        startThread(4, 500);
                        break;
                }
                break;
            case 11:
                switch (cmd) {
                    // Stage 11 reacts to this single code only. It releases first, then starts
                    // thread 1.
                    case 52:
                        releaseActors();
                        startThread(1, 500);
                        break;
                }
                break;
            case 12:
                switch (cmd) {
                    case 39:
                        startThread(1, 500);
                        break;
                    case 40:
                        setActorFlag(21, true);
                        setActorFrozen(21, true);
                        setActorFlag(5, true);
                        break;
                    case 41:
                        releaseActors();
                        setActorFlag(25, true);
                        setActorFlag(6, true);
                        setActorFlag(17, true);
                        break;
                    case 42:
                        setActorFlag(29, true);
                        break;
                    case 43:
                        setActorFlag(23, true);
                        break;
                    case 44:
                        setActorFlag(18, true);
                        setActorFlag(10, true);
                        setActorFlag(9, true);
                        setActorFlag(8, true);
                        break;
                    case 45:
                        releaseActors();
                        setActorFlag(24, true);
                        break;
                    case 46:
                        setActorFlag(2, true);
                        setActorFlag(19, true);
                        setActorFlag(7, true);
                        break;
                    case 47:
                        saveCheckpoint();
                        releaseActors();
                        setActorFlag(12, true);
                        setActorFlag(11, true);
                        setActorFlag(13, true);
                        setActorFlag(28, true);
                        setActorFlag(16, true);
                        setActorFlag(22, true);
                        break;
                    case 48:
                        setActorFlag(30, true);
                        break;
                    case 49:
                        setActorFlag(31, true);
                        setActorFlag(27, true);
                        setActorFlag(1, true);
                        break;
                    case 50:
                        resetTempo(0, 1000);
                        break;
                    case 51:
                        stopThread(2);
                        startLevel(true);
                        break;
                    case 98:
                        startThread(2, 500);
                        break;
                }
                break;
            case 13:
                switch (cmd) {
                    case 37:
                        setActorFlag(3, true);
                        setActorFlag(4, true);
                        setActorFlag(21, true);
                        setActorFlag(49, true);
                        setActorFlag(51, true);
                        break;
                    case 38:
                        releaseActors();
                        setActorFlag(5, true);
                        setActorFlag(6, true);
                        setActorFlag(23, true);
                        setActorFlag(24, true);
                        setActorFlag(25, true);
                        break;
                    case 39:
                        setActorFlag(7, true);
                        setActorFlag(10, true);
                        setActorFlag(8, true);
                        setActorFlag(9, true);
                        setActorFlag(11, true);
                        setActorFlag(26, true);
                        setActorFlag(18, true);
                        setActorFlag(52, true);
                        break;
                    case 40:
                        saveCheckpoint();
                        releaseActors();
                        setActorFlag(30, true);
                        setActorFlag(27, true);
                        setActorFlag(29, true);
                        break;
                    case 41:
                        setActorFlag(13, true);
                        setActorFlag(15, true);
                        setActorFlag(33, true);
                        setActorFlag(14, true);
                        setActorFlag(48, true);
                        setActorFlag(31, true);
                        setActorFlag(28, true);
                        setActorFlag(32, true);
                        break;
                    case 42:
                        releaseActors();
                        setActorFlag(16, true);
                        setActorFlag(12, true);
                        setActorFlag(34, true);
                        setActorFlag(35, true);
                        setActorFlag(50, true);
                        setActorFlag(19, true);
                        break;
                    case 43:
                        selectLevel(44);
                        break;
                    case 44:
                        setActorFlag(17, true);
                        setActorFlag(36, true);
                        break;
                    case 45:
                        stopThread(2);
                        startLevel(true);
                        break;
                    case 50:
                        resetTempo(0, 1000);
                        break;
                    case 60:
                        restartGame();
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
                switch (cmd) {
                    case 37:
                        setActorFlag(4, true);
                        setActorFlag(28, true);
                        break;
                    case 38:
                        setActorFlag(27, true);
                        break;
                    case 39:
                        setActorFlag(29, true);
                        setActorFlag(6, true);
                        setActorFlag(7, true);
                        setActorFlag(23, true);
                        setActorFlag(36, true);
                        break;
                    case 40:
                        setActorFlag(8, true);
                        setActorFlag(11, true);
                        setActorFlag(9, true);
                        setActorFlag(10, true);
                        setActorFlag(30, true);
                        break;
                    case 41:
                        setActorFlag(13, true);
                        setActorFlag(15, true);
                        setActorFlag(12, true);
                        setActorFlag(14, true);
                        setActorFlag(16, true);
                        setActorFlag(31, true);
                        setActorFrozen(31, true);
                        break;
                    case 42:
                        saveCheckpoint();
                        releaseActors();
                        setActorFlag(17, true);
                        setActorFlag(25, true);
                        setActorFlag(22, true);
                        setActorFrozen(22, true);
                        setActorFlag(24, true);
                        break;
                    case 43:
                        setActorFlag(18, true);
                        setActorFlag(35, true);
                        break;
                    case 44:
                        setActorFlag(19, true);
                        setActorFlag(20, true);
                        setActorFlag(21, true);
                        setActorFlag(33, true);
                        setActorFlag(34, true);
                        break;
                    case 45:
                        startLevel(true);
                        break;
                    case 47:
                        setActorFlag(32, true);
                        break;
                    case 50:
                        resetTempo(0, 1000);
                        break;
                    case 60:
                        restartGame();
                        break;
                }
                break;
            case 15:
                switch (cmd) {
                    case 70:
                        // Stage 15's only command. It starts thread 1 before setting flags 2 to 5.
                        startThread(1, 500);
                        setActorFlag(2, true);
                        setActorFlag(3, true);
                        setActorFlag(5, true);
                        setActorFlag(4, true);
                        break;
                }
                break;
        }
    }

    /**
     * Returns to the stage 0 command set and clears best and deadFlags in place. Both arrays must
     * already exist, or the length read throws NullPointerException. tables, buffer, player and
     * gameMode are left as they are.
     */
    private static void reset() {
        for (int i = 0; i < best.length; i++) {
            best[i] = 0;
        }
        // State 0 routes later commands to the first command set in handleCommand.
        state = 0;
        for (int i = 0; i < deadFlags.length; i++) {
            deadFlags[i] = false;
        }
    }
}
