/*
 * Checks that choosing menu item 22 opens dialog 12, and that answering it with 5 stops the game
 * and writes a record holding true, step 0 and the coins set before. Key 52 is pressed first to
 * show that a key no question uses does nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksAndSavesTheProgress() throws Exception {
        Phone.start();
        LevelScreen.coins = 1234;
        Phone.choose(22);
        Phone.waitForDialog(12);
        // 4 is no key of a question: nothing happens
        Phone.press(52);
        Phone.press(53);
        Phone.waitFor("the saved progress", new Phone.Condition() {
            public boolean holds() {
                // The wait ends only once the game loop has stopped and at least one record store
                // exists, so the store opened below can be read.
                return !GameCanvas.isRunning() && RecordStore.listRecordStores() != null;
            }
        });
        RecordStore store = RecordStore.openRecordStore("sd_14HFF24_xy8", false);
        // The first record of an unfiltered enumeration is read back as boolean, int, int, the
        // order the asserts expect.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
        assertTrue(in.readBoolean());
        assertEquals(0, in.readInt());
        assertEquals(1234, in.readInt());
    }
}
