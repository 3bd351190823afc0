/*
 * Drives the in-game menu through Phone.press with the phone's key codes, then checks the game's
 * static tables, the message each action shows (as returned by settle) and pixels of the drawn
 * frame. Each test starts from Phone's new game, so the stock it leans on is the new game's: hero
 * 0 at full HP, three of potion 300 and 1000 money. Key paths wrap, so LEFT from the first tab or
 * entry lands on the last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mode 0, the in-game menu: tabs 0 character, 1 equipment, 2 items, 3 task, 4 treasures.
 */
public class MenuTest extends Phone {
    // The HP bar on the character card: 56 px wide and 6 high at (113, 117).
    private static int hpBarPixels() {
        return count(113, 117, 56, 6, 13643808);
    }

    @Test
    public void characterPageBrowsesTheParty() {
        press('0', FIRE);
        // A full bar is all 56 × 6 = 336 px in the bar colour, so the first hero starts at full
        // HP.
        assertEquals(336, hpBarPixels());
        press(LEFT);
        // LEFT from hero 0 wraps to the last of the three heroes, index 2.
        assertEquals(2, GameMenu.itemIndex);
        press(LEFT);
        // Hero 1 has 100 of 260 HP: 21 of 56 px.
        assertEquals(126, hpBarPixels());
        press(SOFT_RIGHT);
        assertEquals(-1, GameMenu.subState);
    }

    @Test
    public void equipmentPageEquipsAndReturnsTheOldItem() {
        press('0', RIGHT, FIRE, FIRE);
        // Two rows are listed for the first equipment slot.
        assertEquals(2, GameMenu.visibleCount);
        press(FIRE, DOWN, FIRE);
        assertEquals("trang bị thành công", settle());
        assertEquals(3, ItemData.equipTable[0][0][0]);
        // After the swap one of item 0 is in the bag and hero 0's stat 0 reads 48.
        assertEquals(1, ItemData.getStackCount(0));
        assertEquals(48, ItemData.currentStats[0][0]);
    }

    @Test
    public void usesAPotionOnTheChosenHero() {
        press('0', RIGHT, RIGHT, FIRE, RIGHT, FIRE, FIRE, DOWN, FIRE);
        assertEquals("sử dụng thành công", settle());
        // DOWN before the last FIRE picks hero 1: its HP becomes 178 and the stack of potion 300
        // drops from three to two.
        assertEquals(178, ItemData.battleStats[1][2]);
        assertEquals(2, ItemData.getStackCount(300));
        // FIRE on the tab column opens the list alone; the next FIRE opens the options.
        press(SOFT_RIGHT, FIRE, FIRE, FIRE, FIRE);
        // The same potion on hero 0, already at full HP, is refused.
        assertEquals("máu đã đầy", settle());
    }

    @Test
    public void consumableRules() {
        press('0', RIGHT, RIGHT, FIRE, RIGHT, FIRE, FIRE, FIRE);
        assertEquals("máu đã đầy", settle());
        press(DOWN, FIRE, FIRE, FIRE);
        assertEquals("nội lực đã đầy", settle());
        ItemData.battleStats[2][2] = 0;
        press(UP, FIRE, FIRE, DOWN, DOWN, FIRE);
        assertEquals("tử trận nhân vật không cách nào sử dụng", settle());
        // Hero 2 at 0 HP is refused the potion and its HP stays 0, while the item further down the
        // list brings it back to 220.
        assertEquals(0, ItemData.battleStats[2][2]);
        press(DOWN, DOWN, FIRE, FIRE, DOWN, DOWN, FIRE);
        assertEquals(220, ItemData.battleStats[2][2]);
        press(DOWN, DOWN, DOWN, FIRE);
        // The last row is an item none of which is owned; the message keeps its trailing space.
        assertEquals("mời mua trước ", settle());
    }

    @Test
    public void equipsGearThroughThePickerOnItsOwnerOnly() {
        press('0', RIGHT, RIGHT, FIRE, DOWN, RIGHT, FIRE, FIRE, DOWN, FIRE);
        assertEquals("trang bị thành công", settle());
        // Equipping from the item tab lands on hero 1, chosen by DOWN, and its stat 6 rises to 10.
        assertEquals(1, ItemData.equipTable[1][0][0]);
        assertEquals(10, ItemData.currentStats[1][6]);
    }

    @Test
    public void levelCheckOnBothEquipPaths() {
        press('0', RIGHT, FIRE, FIRE, FIRE, FIRE);
        // Both routes, from the equipment tab and from the item tab's picker, give the same level
        // refusal.
        assertEquals("cấp bậc chưa đủ", settle());
        press(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, RIGHT, FIRE, DOWN, RIGHT, DOWN, FIRE, FIRE, FIRE);
        assertEquals("cấp bậc chưa đủ", settle());
        // Nothing changed after the two refusals: hero 0's first slot still holds 0 and item 2
        // stays in the bag.
        assertEquals(0, ItemData.equipTable[0][0][0]);
        assertEquals(1, ItemData.getStackCount(2));
    }

    @Test
    public void discardsAChosenNumber() {
        press('0', RIGHT, RIGHT, FIRE, RIGHT, FIRE, DOWN, FIRE, RIGHT, FIRE);
        // RIGHT raises the discard count from 1 to 2, so three potions leave one.
        assertEquals(1, ItemData.getStackCount(300));
    }

    @Test
    public void discardingTheLastGearEmptiesItsRowButAPotionStays() {
        press('0', RIGHT, RIGHT, FIRE, RIGHT, FIRE, DOWN, FIRE, LEFT, FIRE);
        // LEFT wraps the count to the whole stack, so all three go, yet the potion row still lists
        // and four rows remain.
        assertEquals(0, ItemData.getStackCount(300));
        assertEquals(4, GameMenu.visibleCount);
        press(SOFT_RIGHT, DOWN, DOWN, DOWN, RIGHT, FIRE, DOWN, FIRE, FIRE);
        assertEquals(0, ItemData.getStackCount(200));
        // Gear leaves its row once its last piece goes: no rows remain and the menu falls back to
        // state 0.
        assertEquals(0, GameMenu.visibleCount);
        assertEquals(0, GameMenu.subState);
    }

    @Test
    public void taskPageShowsTheTaskText() {
        press('0', LEFT, LEFT);
        // LEFT twice from tab 0 wraps past tab 4 to tab 3; some of its text draws in 65280 green
        // inside the page area.
        assertTrue(count(42, 81, 146, 183, 65280) > 0);
    }

    @Test
    public void treasurePageTellsEachTreasureAndScrollsLongTexts() {
        GameMenu.skillLevels[3] = 5;
        press('0', LEFT);
        assertEquals("kiếm gỗ đào", GameMenu.detailLines[0]);
        // An owned treasure that nobody wears reads not equipped; the next one shown has an empty
        // status.
        assertEquals("không trang bị", GameMenu.statusText);
        press(FIRE, LEFT);
        assertEquals("pháp bảo", GameMenu.detailLines[0]);
        assertEquals("", GameMenu.statusText);
        press(LEFT, LEFT);
        frames(20);
        // The text scrolls on its own over 20 idle frames, with no key held.
        assertTrue(GameMenu.textScrollY > 0);
    }

    @Test
    public void upgradesATreasureWithExperience() {
        press('0', LEFT, FIRE, FIRE, DOWN, FIRE, FIRE, FIRE);
        assertEquals("thăng cấp thành công", settle());
        // Treasure 0 goes from level 1 to 2 and the upgrade leaves 10 experience.
        assertEquals(2, GameMenu.skillLevels[0]);
        assertEquals(10, ItemData.getExperience());
    }

    @Test
    public void upgradeRules() {
        press('0', LEFT, FIRE, LEFT, FIRE);
        assertEquals("chưa đạt được", settle());
        GameMenu.skillLevels[1] = 5;
        press(FIRE, DOWN, FIRE);
        // Level 5 is the top, so treasure 1 set to 5 is refused as already at the highest level.
        assertEquals("đã đến cao cấp nhất", settle());
        press(SOFT_RIGHT, RIGHT, RIGHT, FIRE, DOWN, FIRE, FIRE, FIRE);
        // Treasure 3 upgrades with money: 1000 falls to 500 and its level goes from 1 to 2; the
        // next upgrade costs more than the 500 left.
        assertEquals(500, ItemData.getMoney());
        assertEquals(2, GameMenu.skillLevels[3]);
        press(FIRE, DOWN, FIRE, FIRE, FIRE);
        assertEquals("tiền chưa đủ", settle());
        ItemData.addExperience(-20);
        press(SOFT_RIGHT, LEFT, FIRE, DOWN, FIRE, FIRE, FIRE);
        assertEquals("lịch lãm chưa đủ", settle());
        // With 20 less experience the same upgrade of treasure 0 that succeeds above is refused
        // and its level stays 1.
        assertEquals(1, GameMenu.skillLevels[0]);
    }

    @Test
    public void equipsTreasuresAtOnceOrSwapsAfterTwoConfirms() {
        press('0', LEFT, FIRE, FIRE, FIRE, FIRE);
        assertEquals("trang bị thành công", settle());
        // A treasure worn by nobody equips after one round of confirms: hero 0's slot gets 115 and
        // 0, its stat 0 becomes 50, and the status joins the hero's name to the word with no
        // space.
        assertArrayEquals(new int[] { 115, 0 }, GameMenu.skillSlots[0]);
        assertEquals(50, ItemData.currentStats[0][0]);
        assertEquals("Vân Phongđã trang bị", GameMenu.statusText);
        press(RIGHT, FIRE, FIRE, DOWN, FIRE);
        assertEquals(410, ItemData.currentStats[1][2]);
        press(LEFT, FIRE, FIRE, DOWN, FIRE, FIRE);
        // Treasure 3 is worn by hero 1 since the step before, so the first confirm leaves it there
        // and one more FIRE moves it: hero 1's slot reads 0 again and hero 0's stat 2 rises to
        // 450.
        assertEquals(3, GameMenu.skillSlots[1][1]);
        press(FIRE);
        assertEquals(0, GameMenu.skillSlots[1][1]);
        assertEquals(3, GameMenu.skillSlots[0][1]);
        assertEquals(450, ItemData.currentStats[0][2]);
    }

    @Test
    public void backClosesOntoTheField() {
        press('0', SOFT_RIGHT);
        // Closing the menu lands on screen 10, not the title screen 1 that Phone's setup opens.
        assertEquals(10, GameState.currentScreen);
    }

    @Test
    public void aMessageHoldsTheKeysThenClears() {
        press('0', LEFT, FIRE, LEFT, FIRE);
        assertTrue(Painter.busy);
        // keyPressed is called directly, since press would first wait out the message.
        canvas.keyPressed(SOFT_RIGHT);
        frames(1);
        // The key pressed while the message shows is dropped: the menu state is 0, not the -1 a
        // back press gives.
        assertEquals(0, GameMenu.subState);
        frames(20);
        // The message ends within 20 frames, and only then does SOFT_RIGHT back out.
        assertFalse(Painter.busy);
        press(SOFT_RIGHT);
        assertEquals(-1, GameMenu.subState);
    }
}
