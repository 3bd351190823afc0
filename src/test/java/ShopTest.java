/*
 * Opens each seller through the digit keys and checks the stock count, money, bag counts and the
 * message each purchase shows; every test begins with the new game's 1000 money.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Mode 1, the shop; mode 4, the potion seller; mode 2, battle items.
 */
public class ShopTest extends Phone {
    @Test
    public void buysANumberOfAnItemThenBackGoesToTheSystemMenu() {
        press('1');
        assertEquals(4, GameMenu.stockCount);
        press(FIRE, FIRE, RIGHT, FIRE);
        assertEquals("mua thành công", settle());
        // This purchase costs 200 and leaves two of item 0 in the bag.
        assertEquals(800, ItemData.getMoney());
        assertEquals(2, ItemData.getStackCount(0));
        press(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(11, GameState.currentScreen);
        // The first SOFT_RIGHT leaves the purchase and the second returns to the system menu,
        // screen 11, with its state 0.
        assertEquals(0, GameMenu.subState);
    }

    @Test
    public void shopRules() {
        press('1', FIRE, FIRE, LEFT, FIRE);
        assertEquals("tiền chưa đủ", settle());
        ItemData.itemTable[0][3] = 99;
        press(SOFT_RIGHT, LEFT, FIRE, FIRE);
        // With that table entry at 99 the next buy of the item is refused with the upper-limit
        // message.
        assertEquals("nên vật phẩm đã đến thượng hạn", settle());
        // Fills bag 1 with item 201 until it reports full, so the next buy has no room.
        while (!ItemData.isBagFull(1)) {
            ItemData.addItem(201, 1, false);
        }
        press(DOWN, FIRE, FIRE);
        assertEquals("tui không gian chưa đủ", settle());
        // All three refusals leave the 1000 money and the two of item 301 untouched.
        assertEquals(1000, ItemData.getMoney());
        assertEquals(2, ItemData.getStackCount(301));
    }

    @Test
    public void potionSellerSellsConsumablesAndBackCloses() {
        press('4');
        assertEquals(4, GameMenu.stockCount);
        press(FIRE, FIRE);
        assertEquals("mua thành công", settle());
        assertEquals(4, ItemData.getStackCount(300));
        // One potion costs 20 here: 1000 becomes 980 and the stack grows from three to four.
        assertEquals(980, ItemData.getMoney());
        press(SOFT_RIGHT);
        assertEquals(10, GameState.currentScreen);
    }

    @Test
    public void battleItemGoesToTheMemberWhoseTurnItIsAndClosesOntoTheBattle() {
        press('2', FIRE);
        assertEquals(8, GameState.currentScreen);
        assertEquals(2, ItemData.getStackCount(300));
        press('2', FIRE);
        assertEquals(178, ItemData.battleStats[1][2]);
        // Phone resets the target to 0 each test; the second use heals hero 1 to 178 and the
        // target then reads 2.
        assertEquals(2, BattleScene.itemTarget);
    }

    @Test
    public void systemMenuOpensTheShop() {
        press('5', DOWN, FIRE);
        // The shop entry sits one DOWN below the new-game entry.
        assertEquals(-1, GameMenu.subState);
        assertEquals(4, GameMenu.stockCount);
    }
}
