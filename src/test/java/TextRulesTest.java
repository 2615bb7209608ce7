import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Measuring and wrapping text with the game's loaded bitmap font. */
public class TextRulesTest {
    private static int margin;

    @BeforeClass
    public static void loadFonts() {
        GameHarness.start();
        margin = ((int[]) GameHarness.get("glyphMargins"))[1];
    }

    private static int width(String text) {
        return (Integer) GameHarness.call("measureText", 1, text);
    }

    /** The advance of one character, without the string's margin. */
    private static int advance(char c) {
        return width(String.valueOf(c)) - margin;
    }

    private static List<?> wrap(String text, int maxWidth) {
        return (Vector<?>) GameHarness.call("wrapText", text, 1, maxWidth);
    }

    @Test
    public void measureSumsTheAdvancesByLatin1CodePlusOneMargin() {
        short[] advances = ((short[][][]) GameHarness.get("glyphWidths"))[1][0];
        assertEquals(margin, width(""));
        assertEquals(advances['W'] + advances['i'] + advances[0xE9] + margin, width("Wi\u00e9"));
        // a char is looked up by its low byte: U+0141 measures as 'A'
        assertEquals(width("A"), width("\u0141"));
        // a code without a glyph adds nothing
        assertEquals(width("a"), width("a\u0001"));
    }

    @Test
    public void wrapBreaksAtTheLastSpaceAtNewlinesAndInsideOverlongWords() {
        assertEquals(Arrays.asList(""), wrap("", 100));
        int full = 2 * advance('a') + advance(' ') + 2 * advance('b');
        assertEquals("a line exactly as wide fits", Arrays.asList("aa bb"), wrap("aa bb", full));
        assertEquals(Arrays.asList("aa", "bb"), wrap("aa bb", full - 1));
        assertEquals(Arrays.asList("aa bb", "cc"), wrap("aa bb cc", full));
        assertEquals(Arrays.asList("a", "", "b", ""), wrap("a\n\nb\n", 1000));
        assertEquals(Arrays.asList("aa", "aa", "a"), wrap("aaaaa", 2 * advance('a')));
        assertEquals(Arrays.asList("aaa", "bb"), wrap(" aaa \n bb ", 1000));
    }
}
