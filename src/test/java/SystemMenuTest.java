/*
 * Drives the system menu and the save point with key presses, then reads the saved record back
 * from the host's record store to check what was written. Every save check reopens the store
 * "ws_l1", which must hold exactly one record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Mode 5, the system menu: new game, shop, save, volume, help, quit; mode 3, the save point.
 */
public class SystemMenuTest extends Phone {
    // The saved summary row's story step, then the money saved after it.
    private static int[] savedStepAndMoney() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ws_l1", false);
        assertEquals(1, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The first 36 bytes come before the step and money ints, which DataInputStream reads
        // big-endian.
        in.skipBytes(36);
        return new int[] { in.readInt(), in.readInt() };
    }

    @Test
    public void savePointSavesAndDismissingCloses() throws Exception {
        press('3', FIRE);
        assertEquals(0, GameState.saveSlots[0][9]);
        // The new game's story step 0 and 1000 money are saved.
        assertArrayEquals(new int[] { 0, 1000 }, savedStepAndMoney());
        press(FIRE);
        // A second FIRE dismisses the notice and returns to the field, screen 10.
        assertEquals(10, GameState.currentScreen);
    }

    @Test
    public void systemMenuSaves() throws Exception {
        ItemData.addMoney(-300);
        press('5', DOWN, DOWN, FIRE, FIRE, FIRE);
        assertEquals(0, GameMenu.subState);
        // Two DOWNs reach the save entry, and the saved money is 1000 - 300 = 700.
        assertArrayEquals(new int[] { 0, 700 }, savedStepAndMoney());
    }

    @Test
    public void saveRules() throws Exception {
        Painter.saveBlocked = true;
        press('5', DOWN, DOWN, FIRE);
        // With saving blocked the save is refused and the menu goes back to state 0.
        assertEquals("không thể lưu trữ", settle());
        assertEquals(0, GameMenu.subState);
        Painter.saveBlocked = false;
        press(FIRE, FIRE, FIRE, FIRE, FIRE);
        savedStepAndMoney();
        GameState.saveSlots[0][9] = -1;
        GameState.readSaveSlots();
        // The slot overwritten in memory reads 0 again after readSaveSlots, so the value comes
        // back from the store.
        assertEquals(0, GameState.saveSlots[0][9]);
    }

    @Test
    public void volumeStaysWithin0To8AndTheBarsFollow() {
        press('5', DOWN, DOWN, DOWN, FIRE);
        // Bars below the volume are yellow, bar i 9 px wide and (i + 1) * 2 high.
        assertEquals(180, count(80, 161, 80, 17, 16776960));
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(8, Resources.volume);
        // Five RIGHTs stop at 8, filling all eight bars: (2 + 4 + … + 16) × 9 = 72 × 9 = 648 px.
        assertEquals(648, count(80, 161, 80, 17, 16776960));
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, Resources.volume);
        // Nine LEFTs from 8 stop at 0 and no bar is yellow.
        assertEquals(0, count(80, 161, 80, 17, 16776960));
        press(FIRE);
        assertEquals(0, GameMenu.subState);
    }

    @Test
    public void helpTextScrollsWithHeldKeysAndStopsAtItsEnds() {
        press('5', DOWN, DOWN, DOWN, DOWN, FIRE);
        assertTrue(GameState.textPageCount > 1);
        int[] top = snapshot(42, 86, 146, 144);
        canvas.keyPressed(DOWN);
        frames(1);
        // A held DOWN scrolls with no release, so one frame already changes the page area.
        assertFalse(Arrays.equals(top, snapshot(42, 86, 146, 144)));
        frames(GameState.textPageCount);
        int[] end = snapshot(42, 86, 146, 144);
        frames(1);
        // textPageCount frames reach the end, and one more frame leaves the page unchanged.
        assertArrayEquals(end, snapshot(42, 86, 146, 144));
        canvas.keyReleased(DOWN);
        canvas.keyPressed(UP);
        frames(GameState.textPageCount + 1);
        canvas.keyReleased(UP);
        // Holding UP for textPageCount + 1 frames brings the page back to its first snapshot.
        assertArrayEquals(top, snapshot(42, 86, 146, 144));
        press(FIRE);
        assertEquals(0, GameMenu.subState);
    }

    @Test
    public void firstEntryStartsANewGameOnTheTitleScreen() {
        ItemData.addMoney(-500);
        GameMenu.skillLevels[0] = 4;
        GameMenu.skillSlots[0][1] = 0;
        press('5', FIRE);
        assertEquals(1, GameState.currentScreen);
        // The first entry resets money, treasure levels and slots to the new game's values.
        assertEquals(1000, ItemData.getMoney());
        assertArrayEquals(new int[] { 1, 0, 0, 1 }, GameMenu.skillLevels);
        assertEquals(-1, GameMenu.skillSlots[0][1]);
    }
}
