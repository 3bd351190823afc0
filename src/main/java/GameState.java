import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's static state: the screen, this frame's keys, the story step and the saves.
 * Screens: 1 title, 8 battle, 10 field, 11 menu. The title, field and battle are one stand-in
 * screen on which digit n opens menu mode n, mode 2 over the battle and the others over the
 * field. Keys are bits: digits 0..9 are bits 0..9, * 10, # 11, LEFT 12, RIGHT 13, UP 14, DOWN
 * 15, FIRE 16, the left soft key 17 and the right soft key 18, so 4112 is 4 or LEFT.
 */
public final class GameState {
    public static int currentScreen = 1;
    public static BattleScene battle = new BattleScene();
    /**
     * The story step; it picks the task text pair in Lookup.taskTexts.
     */
    public static int storyStep = 0;
    public static boolean menuLocked = false;
    private static int storyFlags = 0;
    public static int saveSlot = 0;
    /**
     * A summary row per save slot: [0..2] hero levels, [3] money, [4] experience, [9] the story
     * step, or -1 while the slot is empty.
     */
    public static int[][] saveSlots = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, -1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, -1 } };
    private static byte[] saveData;
    public static String[] textLines;
    public static int textPageCount;
    private static int newKeys = 0;
    private static int frameKeys = 0;
    private static int heldKeys = 0;

    public static void changeScreen(int screen) {
        currentScreen = screen;
        // The key that changed the screen must not act again on the new one.
        clearKeys();
    }

    /**
     * With newGame the data returns to a new game's, with treasures 0 and 3 at level 1.
     */
    public static void openScreen(int screen, boolean newGame) {
        if (newGame) {
            ItemData.reset();
            GameMenu.resetSkillLevels();
            GameMenu.skillLevels[0] = 1;
            GameMenu.skillLevels[3] = 1;
            for (int hero = 0; hero < 3; hero++) {
                ItemData.recalcStats(hero);
            }
            storyStep = 0;
        }
        changeScreen(screen);
    }

    static synchronized void pressKey(int bit) {
        newKeys |= bit;
        heldKeys |= bit;
    }

    static synchronized void releaseKey(int bit) {
        heldKeys &= ~bit;
    }

    public static synchronized void clearKeys() {
        newKeys = 0;
        frameKeys = 0;
        heldKeys = 0;
    }

    private static synchronized void takeKeys() {
        frameKeys = newKeys;
        newKeys = 0;
    }

    /**
     * True when a key of the mask was pressed for this frame; reading does not consume it.
     */
    public static boolean keyPressed(int mask) {
        return (frameKeys & mask) != 0;
    }

    public static boolean keyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static boolean hasFlag(int flag) {
        return (storyFlags >> flag & 1) != 0;
    }

    /**
     * One frame's update: the menu on screen 11, the stand-in screen on the others.
     */
    static void update() {
        takeKeys();
        if (currentScreen == 11) {
            GameMenu.updateScene();
            return;
        }
        for (int n = 0; n <= 5; n++) {
            if (keyPressed(1 << n)) {
                changeScreen(n == 2 ? 8 : 10);
                GameMenu.enterMode(n);
                return;
            }
        }
    }

    static void paint(Graphics graphics) {
        if (currentScreen == 11) {
            GameMenu.paintScene(graphics);
            return;
        }
        if (currentScreen == 8) {
            battle.paint(graphics);
        } else {
            ScreenLayout.draw(graphics, ScreenLayout.centerX(), ScreenLayout.centerY());
        }
        Painter.drawString(graphics, "bấm phím 0-5 để mở trình đơn", 120, 316, 33, 16777215);
    }

    /**
     * 13 quits the game.
     */
    public static void runAction(byte action) {
        if (action == 13) {
            GameMidlet.instance.destroyApp(true);
            GameMidlet.instance.notifyDestroyed();
        }
    }

    public static void onPurchase() {
        GameMenu.needsRedraw = true;
    }

    /**
     * Fills the current slot's summary row and writes it, then the game state, into saveData.
     */
    public static void prepareSave() {
        int[] summary = saveSlots[saveSlot];
        for (int hero = 0; hero < 3; hero++) {
            summary[hero] = ItemData.getLevel(hero);
        }
        summary[3] = ItemData.getMoney();
        summary[4] = ItemData.getExperience();
        summary[9] = storyStep;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeInts(out, summary);
            out.writeInt(ItemData.getMoney());
            out.writeInt(ItemData.getExperience());
            out.writeInt(storyStep);
            for (int hero = 0; hero < 3; hero++) {
                out.writeInt(ItemData.getLevel(hero));
                writeShorts(out, ItemData.baseStats[hero]);
                writeShorts(out, ItemData.battleStats[hero]);
                for (int slot = 0; slot < 3; slot++) {
                    writeShorts(out, ItemData.equipTable[hero][slot]);
                }
                writeInts(out, GameMenu.skillSlots[hero]);
            }
            for (int i = 0; i < ItemData.itemTable.length; i++) {
                writeShorts(out, ItemData.itemTable[i]);
            }
            writeInts(out, GameMenu.skillLevels);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
        }
        saveData = bytes.toByteArray();
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    /**
     * Writes saveData as the one record of the store, replacing an earlier save.
     */
    public static boolean saveRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Reads each slot's summary row back from its record ("ws_l1" for slot 0) where one exists.
     */
    static void readSaveSlots() {
        for (int slot = 0; slot < saveSlots.length; slot++) {
            try {
                RecordStore store = RecordStore.openRecordStore("ws_l" + (slot + 1), false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < saveSlots[slot].length; i++) {
                    saveSlots[slot][i] = in.readInt();
                }
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                // No save yet: the row stays empty.
            } catch (IOException e) {
                // A record too short to hold a row leaves the rest as it was.
            }
        }
    }
}
