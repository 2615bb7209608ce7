import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM, headless in MicroEmulator with the project's JAD, drives
 * it with MicroEmulator's key codes and reads GameCanvas's state, by reflection where it is private.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    interface Condition {
        boolean holds() throws Exception;
    }

    private static GameCanvas canvas;

    /** Starts the game and waits for the language screen. */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "176", "208", "--propertiesjad", "game.jad", "GameMidlet"})).start();
            waitForScreen(18);
            canvas = (GameCanvas) get("instance");
        }
        return canvas;
    }

    static Object get(String field) {
        try {
            return field(field).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(String field, Object value) {
        try {
            field(field).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static GameCanvas method by name and argument count. */
    static Object call(String method, Object... args) {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    static int screen() {
        return GameCanvas.screenState;
    }

    /** One press and release, with time for the game loop to take it. */
    static void press(int key) {
        canvas.keyPressed(key);
        sleep(120);
        canvas.keyReleased(key);
        sleep(120);
    }

    static void hold(int key, int ms) {
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
    }

    /** Holds right until the condition holds. */
    static void walkRightUntil(String what, Condition condition) {
        holdUntil(RIGHT, what, condition);
    }

    /** Holds the key until the condition holds. */
    static void holdUntil(int key, String what, Condition condition) {
        canvas.keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            canvas.keyReleased(key);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, Condition condition) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting for " + what + " (screen " + screen() + ")");
                }
                sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitForScreen(int screen) {
        waitFor("screen " + screen, () -> screen() == screen);
    }

    /** Waits until a GameCanvas field holds the value: a key is taken on the next frame. */
    static void await(String field, Object value) {
        waitFor(field + " to be " + value, () -> value.equals(get(field)));
    }

    /** Waits until the list has been drawn: until then the list ignores keys. */
    static void awaitList() {
        waitFor("the list to be drawn", () -> (Integer) get("lastVisible") > 0);
    }

    /** Waits for the dialog screen showing that message text. */
    static void awaitDialog(int message) {
        waitForScreen(8);
        assertEquals(message, get("messageTextId"));
        assertEquals(((String[]) get("texts"))[message], get("messageText"));
    }

    /** Makes the game's one record store hold just this record (none for null), as saveRecords leaves it. */
    static void writeRecord(byte[] data) throws Exception {
        String[] names = RecordStore.listRecordStores();
        assertEquals(1, names.length);
        RecordStore.deleteRecordStore(names[0]);
        RecordStore store = RecordStore.openRecordStore(names[0], true);
        if (data != null) {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** Sets the next screen the way the game does; the game loop enters it on its next frame. */
    static void goTo(int screen) {
        call("setScreen", screen, false, false);
        waitForScreen(screen);
    }

    /** From the start: English, no sound, then the intro runs its 6 s into the main menu. */
    static void toMainMenu() {
        start();
        if (screen() == 18) {
            press(FIRE);
            waitForScreen(8);
            press(SOFT_RIGHT);
            waitForScreen(4);
        }
        if (screen() != 4) {
            goTo(4);
        }
    }

    /** From the main menu into a stage: its loading screen, then the start key once loading is done. */
    static void playStage(int stage) {
        toMainMenu();
        set("stage", stage);
        goTo(9);
        waitFor("the stage to load", () -> (Integer) get("loadProgress") >= 1000);
        press(FIRE);
        waitFor("the stage to start", () -> !(Boolean) call("isMusicMuted"));
    }
}
