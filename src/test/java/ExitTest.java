/*
 * Checks the exit path from the main menu through the game's dialog screen (screen 8), reading the
 * dialog's title, message and both key codes by reflection. A MicroEmulator message listener,
 * installed once, collects every URL the game hands to the device, and both tests require that
 * list to stay empty. The tests run in name order: the first backs out of both dialogs and leaves
 * the game running, and the second accepts the exit and waits for the game to shut down, so it has
 * to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Exit from the main menu in trial mode: the confirmation, the buy offer and its 5 s deadline. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    /**
     * Start of MicroEmulator's message text for a platform request; the text after it is the URL.
     */
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    private static List<String> urls;

    /** URLs the game has passed to platformRequest, as MicroEmulator reports them. */
    static synchronized List<String> urls() {
        // The listener is added on the first call only, so each test can call this without
        // registering a second listener that would record each URL twice.
        if (urls == null) {
            urls = new Vector<>();
            Message.addListener((level, title, text, e) -> {
                if (text != null && text.startsWith(REQUEST)) {
                    urls.add(text.substring(REQUEST.length()));
                }
            });
        }
        return urls;
    }

    /**
     * Waits for screen 8 showing that message id, then compares title and message with the text
     * table and checks the codes behind the accept and cancel keys, e.g. (50, 29, 50, 8, 9) for
     * the exit question.
     */
    static void assertDialog(int messageTextId, int title, int message, int action, int cancel) {
        GameHarness.waitFor("dialog " + messageTextId, () -> GameHarness.screen() == 8 && (Integer) GameHarness.get("messageTextId") == messageTextId);
        assertEquals(ScreensTest.text(title), GameHarness.get("titleText"));
        assertEquals(ScreensTest.text(message), GameHarness.get("messageText"));
        assertEquals(action, GameHarness.get("actionCode"));
        assertEquals(cancel, GameHarness.get("cancelCode"));
    }

    @Test
    public void a_noAndBackReturnToTheMenu() {
        // Installs the listener before any key could lead to a platform request.
        urls();
        GameHarness.toMainMenu();
        ScreensTest.pick(29);
        assertDialog(50, 29, 50, 8, 9);
        // The right soft key answers No and returns to the main menu, screen 4.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(4);
        // Item 24 opens another dialog, with its own message and cancel code.
        ScreensTest.pick(24);
        assertDialog(59, 24, 59, 12, 10);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(4);
        // Gives a late shutdown or URL request time to show before the checks.
        GameHarness.sleep(300);
        assertFalse((Boolean) GameHarness.get("quitting"));
        assertTrue(urls().isEmpty());
    }

    /** Ends the game: must stay the last test of this class. */
    @Test
    public void b_yesShowsTheBuyOfferThatExitsAfterFiveSeconds() {
        urls();
        GameHarness.toMainMenu();
        ScreensTest.pick(29);
        assertDialog(50, 29, 50, 8, 9);
        // Fire answers Yes, and the buy offer replaces the question.
        GameHarness.press(GameHarness.FIRE);
        assertDialog(58, 24, 58, 12, 22);
        long deadline = (Long) GameHarness.get("deadline");
        long left = deadline - System.currentTimeMillis();
        // The deadline lies about 5 s ahead; the 3 s lower bound allows for the time the waits
        // took.
        assertTrue("deadline in " + left, left > 3000 && left <= 5000);
        // Sleeps until 300 ms before the deadline, then checks that the game has not quit early
        // and still shows message 58.
        while (System.currentTimeMillis() < deadline - 300) {
            GameHarness.sleep(50);
        }
        assertFalse((Boolean) GameHarness.get("quitting"));
        assertEquals(58, GameHarness.get("messageTextId"));
        GameHarness.waitFor("the shutdown", () -> (Boolean) GameHarness.get("quitting"));
        // The game loop has ended: the frame counter stands still.
        long frames = (Long) GameHarness.get("elapsedFrames");
        GameHarness.sleep(300);
        assertEquals(frames, GameHarness.get("elapsedFrames"));
        assertTrue(urls().isEmpty());
    }
}
