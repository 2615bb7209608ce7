import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2: the start (gauge form, canvas, language screen), the languages, the sound question, the intro. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** The colour of font 3 (palette 1), in which the language screen draws the chosen language. */
    private static final int SELECTED = 0xFFD040;

    @Test
    public void a_startLoadsBehindTheGaugeFormThenShowsTheLanguageScreen() {
        GameCanvas canvas = GameHarness.start();

        // The "Loading" form's gauge (0..10) came first; the canvas replaced it once the fonts were in.
        Gauge gauge = GameCanvas.progressGauge;
        assertNotNull(gauge);
        assertEquals("Loading", gauge.getLabel());
        assertEquals(10, gauge.getMaxValue());
        Display display = Display.getDisplay((MIDlet) GameHarness.get("midlet"));
        GameHarness.waitFor("the canvas to be shown", () -> display.getCurrent() == canvas);

        // Language screen: five names, ENGLISH chosen and drawn in the selected colour in the first row.
        assertEquals(18, GameHarness.screen());
        assertEquals(5, ((String[]) GameHarness.get("languageNames")).length);
        assertEquals(0, GameHarness.get("languageCursor"));
        assertEquals(0, selectedRow(canvas));

        // Down moves the choice one row lower; up from the first language wraps to the last.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.await("languageCursor", 1);
        assertEquals(1, selectedRow(canvas));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        GameHarness.await("languageCursor", 4);
        assertEquals(4, selectedRow(canvas));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.await("languageCursor", 0);
        assertEquals(18, GameHarness.screen());
    }

    @Test
    public void b_eachLanguageLoadsItsStringsThenTheSoundQuestionAndTheIntroLeadToTheMainMenu() {
        GameHarness.start();
        String[] play = {"Play", "Jouer", "Gioca", "Spielen", "Jugar"};
        String[] soundQuestion = {"Enable sound?", "Activer le son ?", "Attivare l'audio?", "Ton einschalten?",
            "\u00bfActivar el sonido?"};
        for (int language = 0; language < 5; language++) {
            if (GameHarness.screen() != 18) {
                GameHarness.goTo(18);
            }
            while ((Integer) GameHarness.get("languageCursor") != language) {
                GameHarness.press(GameHarness.DOWN);
            }
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitForScreen(8);
            String[] texts = (String[]) GameHarness.get("texts");
            assertEquals(language, GameHarness.get("localeIndex"));
            assertEquals(play[language], texts[42]);
            // The sound question is the screen's text, with Yes / No on the soft keys.
            assertEquals(56, GameHarness.get("messageTextId"));
            assertEquals(soundQuestion[language], GameHarness.get("messageText"));
            assertEquals(8, GameHarness.get("actionCode"));
            assertEquals(9, GameHarness.get("cancelCode"));
        }

        // Back to English; "No" turns the sound off and starts the intro, which ends in the main menu.
        GameHarness.goTo(18);
        while ((Integer) GameHarness.get("languageCursor") != 0) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(8);
        assertEquals("Play", ((String[]) GameHarness.get("texts"))[42]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(3);
        assertFalse((Boolean) GameHarness.get("soundOn"));
        long shown = System.currentTimeMillis();
        GameHarness.waitForScreen(4);
        assertTrue("the intro ran its logo and splash", System.currentTimeMillis() - shown > 4000);
    }

    /**
     * Paints one frame and returns the list row (0-4) that the pixels in the selected colour sit in:
     * five 22 px rows from y 49, as drawn.
     */
    private static int selectedRow(GameCanvas canvas) {
        Image frame = Image.createImage(176, 208);
        canvas.paint(frame.getGraphics());
        int[] rgb = new int[176 * 208];
        frame.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        int top = -1, bottom = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == SELECTED) {
                bottom = i / 176;
                if (top < 0) {
                    top = bottom;
                }
            }
        }
        assertTrue("a language is drawn in the selected colour", top >= 0);
        return ((top + bottom) / 2 - 49) / 22;
    }
}
