import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record layout (data.md 2.4) in trial mode: what saveRecords writes and what loadRecords makes of it. */
public class RecordStoreRulesTest {
    private static String store;

    @BeforeClass
    public static void toQuietMainMenu() throws Exception {
        GameHarness.toMainMenu();
        ScoreRulesTest.quiet();
        GameHarness.call("saveRecords");
        String[] names = RecordStore.listRecordStores();
        assertEquals(1, names.length);
        store = names[0];
    }

    private static Object get(String field) {
        return GameHarness.get(field);
    }

    /** Makes the store hold just this record (none for null), then lets the game load it. */
    private static void load(byte[] data) throws Exception {
        GameHarness.writeRecord(data);
        GameHarness.call("loadRecords");
    }

    @Test
    public void trialSaveWritesOnlyTheVersionAndTheOption() throws Exception {
        for (boolean option : new boolean[] {false, true}) {
            GameHarness.set("bonusUnlocked", option);
            GameHarness.call("saveRecords");
            RecordStore rs = RecordStore.openRecordStore(store, false);
            assertEquals(1, rs.getNumRecords());
            assertArrayEquals(new byte[] {5, (byte) (option ? 1 : 0)}, rs.getRecord(1));
            rs.closeRecordStore();
        }
    }

    @Test
    public void aTrialRecordResetsProgressAndKeepsTheTablesWhileOtherVersionsOrNoRecordChangeNothing() throws Exception {
        GameHarness.set("scoreRecordNames", new String[] {"KEEP", "B", "C", "D", "E"});
        int[] best = (int[]) get("bestScores");
        boolean[] dead = (boolean[]) get("dialogShown");
        best[3] = 99;
        dead[0] = true;
        GameHarness.set("stage", 5);
        GameHarness.set("bonusUnlocked", true);
        load(new byte[] {4, 0});
        load(null);
        assertEquals(true, get("bonusUnlocked"));
        assertEquals(5, get("stage"));
        assertEquals(99, best[3]);
        // the option is read before the record ends; the end resets progress and leaves the tables
        load(new byte[] {5, 0});
        assertEquals(false, get("bonusUnlocked"));
        assertEquals(0, get("stage"));
        assertEquals(0, best[3]);
        assertEquals(false, dead[0]);
        assertEquals("KEEP", ((String[]) get("scoreRecordNames"))[0]);
    }
}
