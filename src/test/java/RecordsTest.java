import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The record store: read at the language choice, written at exit (in trial mode only the option). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {

    /** The game's store, which the first language choice has created. */
    private static RecordStore store() throws Exception {
        String[] names = RecordStore.listRecordStores();
        assertEquals(1, names.length);
        return RecordStore.openRecordStore(names[0], false);
    }

    /** Shortcut: the language screen comes only at start, so entering it again stands for the next start. */
    private static void chooseLanguageAgain() {
        GameHarness.goTo(18);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the sound question", () -> GameHarness.screen() == 8 && (Integer) GameHarness.get("messageTextId") == 56);
    }

    private static byte[] fullRecord() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(5);
        out.writeBoolean(false);
        for (int i = 0; i < 5; i++) {
            out.writeUTF("S" + i);
            out.writeInt(20000 - i);
            out.writeUTF("T" + i);
            out.writeInt(70000 - i);
        }
        for (int i = 0; i < 16; i++) {
            out.writeInt(i * 10);
        }
        out.writeInt(6);
        out.writeShort(2);
        out.writeBoolean(true);
        out.writeBoolean(false);
        return bytes.toByteArray();
    }

    @Test
    public void a_readBackAtTheLanguageChoice() throws Exception {
        GameHarness.toMainMenu();
        assertTrue((Boolean) GameHarness.get("bonusUnlocked"));
        // A trial-mode record: the option is read, then the end of the record resets the progress.
        GameHarness.writeRecord(new byte[] {5, 0});
        GameHarness.set("stage", 4);
        chooseLanguageAgain();
        assertFalse((Boolean) GameHarness.get("bonusUnlocked"));
        assertEquals(0, GameHarness.get("stage"));
        assertArrayEquals(new int[] {10000, 9000, 8000, 6000, 4000}, (int[]) GameHarness.get("scoreRecordValues"));

        // A full record: tables, level scores, stage reached and dialog flags.
        GameHarness.writeRecord(fullRecord());
        chooseLanguageAgain();
        assertArrayEquals(new String[] {"S0", "S1", "S2", "S3", "S4"}, (String[]) GameHarness.get("scoreRecordNames"));
        assertArrayEquals(new int[] {20000, 19999, 19998, 19997, 19996}, (int[]) GameHarness.get("scoreRecordValues"));
        assertArrayEquals(new String[] {"T0", "T1", "T2", "T3", "T4"}, (String[]) GameHarness.get("survivalRecordNames"));
        assertArrayEquals(new int[] {70000, 69999, 69998, 69997, 69996}, (int[]) GameHarness.get("survivalRecordTimes"));
        assertEquals(150, ((int[]) GameHarness.get("bestScores"))[15]);
        assertEquals(6, GameHarness.get("stage"));
        boolean[] shown = (boolean[]) GameHarness.get("dialogShown");
        assertTrue(shown[0]);
        assertFalse(shown[1]);
        assertFalse((Boolean) GameHarness.get("bonusUnlocked"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the intro", () -> GameHarness.screen() == 3 || GameHarness.screen() == 4);
        GameHarness.toMainMenu(); // skips what is left of the intro
    }

    /** Ends the game: must stay the last test of this class. */
    @Test
    public void b_exitSavesOnlyVersionAndOptionInTrialMode() throws Exception {
        ExitTest.urls();
        GameHarness.toMainMenu();
        // Leaving through the menu's buy item: it opens the page, then exits.
        ScreensTest.pick(24);
        ExitTest.assertDialog(59, 24, 59, 12, 10);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the shutdown", () -> (Boolean) GameHarness.get("quitting"));
        GameHarness.waitFor("the buy page", () -> !ExitTest.urls().isEmpty());
        assertEquals("[http://localhost:8080/buy?lang=en]", ExitTest.urls().toString());
        // Progress (stage 6, the tables read above) stays out; the option read as off is kept.
        GameHarness.waitFor("the trial record", () -> {
            RecordStore rs = store();
            try {
                return rs.getNumRecords() == 1 && rs.getRecordSize(1) == 2;
            } finally {
                rs.closeRecordStore();
            }
        });
        RecordStore rs = store();
        assertArrayEquals(new byte[] {5, 0}, rs.getRecord(1));
        rs.closeRecordStore();
    }
}
