/*
 * Runs Exit from the main menu and checks that the MIDlet ends only after saving the sound switch
 * to record 1 and the level to record 3.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a MIDlet of its own. */
public class ExitTest extends GameHarness {

    @Test
    public void exitSavesAndEndsTheMidletThroughTheAdStandIn() throws Exception {
        set("soundOn", false);
        set("level", (byte) 7);
        toMenu();
        press(LEFT);
        // FIRE goes to the screen directly, not through press, which would wait for frames that
        // stop once the MIDlet has ended.
        screen.keyPressed(FIRE);
        waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNull(game.mainScreen);
        RecordStore store = RecordStore.openRecordStore("bubblesRecordStore", false);
        assertEquals(0, store.getRecord(1)[0]);
        assertEquals(7, store.getRecord(3)[0]);
        store.closeRecordStore();
    }
}
