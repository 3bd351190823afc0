import javax.microedition.lcdui.Image;

/**
 * Static party, item and money data. Heroes are 0..2. Stat columns and item stat types: 0
 * attack, 1 defence, 2 HP, 3 MP, 4 dodge %, 5 speed, 6 critical %, 7..9 further stats; types
 * 10, 11 and 12 are item effects. Item rows are short[15] in the bag, the equipment and
 * GameMenu.visibleItems: [0] id (category * 100 + index, -1 empty), [1] owner hero or -1, [2]
 * level required, [3] count, [4] main stat type, [5] its value, [6] extra count (+10 once
 * appraised), [7..14] up to four (type, value). Categories: 0 weapon, 1 armour, 2 accessory
 * (also the equipment slot), 3 consumable.
 */
public final class ItemData {
    public static final String[] heroNames = { "Vân Phong", "Tuyết Nhi", "Thạch Hổ" };
    public static final int[] portraitIds = { 9, 10, 11 };
    /**
     * Icon index per stat type 0..12.
     */
    public static final int[] typeIcons = { 23, 24, 28, 29, 26, 27, 25, 30, 31, 34, 44, 45, 46 };
    /**
     * The four stat types compared on a gear card, per gear category.
     */
    public static final byte[][] statSlots = { { 0, 6, 5, 4 }, { 1, 2, 4, 9 }, { 2, 3, 4, 5 } };
    public static final int statSlotCount = 4;
    public static int startIndex = 0;
    public static int[] partyRoster = { 0, 1, 2 };
    public static int rosterLast = 2;
    private static final int[] levels = { 5, 4, 4 };
    private static final short[][] startStats = { { 30, 20, 300, 80, 5, 10, 5, 0, 0, 0 }, { 25, 18, 260, 120, 8, 12, 5, 0, 0, 0 },
            { 20, 15, 220, 150, 6, 9, 3, 0, 0, 0 } };
    public static short[][] baseStats = new short[3][10];
    /**
     * Current values in battle: [2] HP and [3] MP.
     */
    public static short[][] battleStats = new short[3][10];
    public static short[][] currentStats = new short[3][10];
    /**
     * The catalog: an item row without its id, so [0] owner, [1] level, [2] count, [3] main stat
     * type, [4] its value, [5] extra count, pairs from [6].
     */
    public static final short[][][] itemStats = {
            { { -1, 1, 1, 0, 12, 0 }, { 1, 1, 1, 0, 20, 11, 6, 5 }, { -1, 10, 1, 0, 45, 12, 5, 2, 6, 10 }, { -1, 3, 1, 0, 18, 0 } },
            { { -1, 1, 1, 1, 8, 0 }, { -1, 3, 1, 1, 15, 11, 2, 40 } },
            { { -1, 1, 1, 4, 5, 0 }, { -1, 2, 1, 3, 30, 11, 5, 1 } },
            { { -1, 0, 1, 10, 30, 0 }, { -1, 0, 1, 11, 30, 0 }, { -1, 0, 1, 12, 100, 0 }, { -1, 0, 1, 10, 60, 0 } } };
    public static Image[][] itemIcons = new Image[4][];
    /**
     * The bag of a new game as [id, count] pairs; potion 303 starts at 0.
     */
    private static final short[][] startBag = { { 300, 3 }, { 301, 2 }, { 302, 1 }, { 303, 0 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 100, 1 }, { 200, 1 } };
    public static short[][] itemTable = new short[100][15];
    public static short[][][] equipTable = new short[3][3][15];
    /**
     * The shop's stock as rows of [id, unit price].
     */
    public static final short[][] stockTable = { { 0, 100 }, { 1, 300 }, { 2, 900 }, { 3, 250 }, { 100, 120 }, { 101, 400 }, { 200, 150 },
            { 201, 500 }, { 300, 20 }, { 301, 30 }, { 302, 80 }, { 303, 50 } };
    public static final int stockCount = stockTable.length;
    private static int money;
    private static int experience;

    /**
     * A new game: base stats, full HP and MP but hero 1 wounded and low on MP, the start bag and
     * a sword on hero 0.
     */
    public static void reset() {
        money = 1000;
        experience = 30;
        for (int hero = 0; hero < 3; hero++) {
            System.arraycopy(startStats[hero], 0, baseStats[hero], 0, 10);
            System.arraycopy(startStats[hero], 0, battleStats[hero], 0, 10);
            for (int slot = 0; slot < 3; slot++) {
                equipTable[hero][slot][0] = -1;
            }
        }
        battleStats[1][2] = 100;
        battleStats[1][3] = 20;
        for (int i = 0; i < itemTable.length; i++) {
            itemTable[i][0] = -1;
        }
        for (int i = 0; i < startBag.length; i++) {
            fillRow(itemTable[i], startBag[i][0], startBag[i][1]);
        }
        fillRow(equipTable[0][0], 0, 1);
    }

    public static int getLevel(int hero) {
        return levels[hero];
    }

    public static int getMoney() {
        return money;
    }

    public static void addMoney(int amount) {
        money += amount;
    }

    public static int getExperience() {
        return experience;
    }

    public static void addExperience(int amount) {
        experience += amount;
    }

    /**
     * currentStats = baseStats + the stats (types 0..9) of the three equipped items, then the
     * equipped treasure's bonus once; battle HP and MP are capped at the new maxima.
     */
    public static void recalcStats(int hero) {
        System.arraycopy(baseStats[hero], 0, currentStats[hero], 0, 10);
        for (int slot = 0; slot < 3; slot++) {
            int[] stats = GameMenu.toStatArray(equipTable[hero][slot]);
            for (int type = 0; type < 10; type++) {
                currentStats[hero][type] += stats[type];
            }
        }
        GameMenu.applySkillBonus(hero);
        for (int stat = 2; stat <= 3; stat++) {
            if (battleStats[hero][stat] > currentStats[hero][stat]) {
                battleStats[hero][stat] = currentStats[hero][stat];
            }
        }
    }

    /**
     * The count held of one id over all bag rows.
     */
    public static int getStackCount(int id) {
        int count = 0;
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == id) {
                count += itemTable[i][3];
            }
        }
        return count;
    }

    /**
     * True when fewer than rows bag rows are empty.
     */
    public static boolean isBagFull(int rows) {
        int empty = 0;
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == -1) {
                empty++;
            }
        }
        return empty < rows;
    }

    /**
     * With stack the count joins a bag row of that id; otherwise, or when there is none, the
     * first empty row takes the catalog entry with that count.
     */
    public static void addItem(int id, int count, boolean stack) {
        for (int i = 0; stack && i < itemTable.length; i++) {
            if (itemTable[i][0] == id) {
                itemTable[i][3] += count;
                return;
            }
        }
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == -1) {
                fillRow(itemTable[i], id, count);
                return;
            }
        }
    }

    private static void fillRow(short[] row, int id, int count) {
        row[0] = (short) id;
        System.arraycopy(itemStats[id / 100][id % 100], 0, row, 1, itemStats[id / 100][id % 100].length);
        row[3] = (short) count;
    }

    /**
     * Takes count from the bag row that GameMenu.visibleItems[index] was copied from. A gear row
     * that reaches 0 is emptied; a consumable row stays, e.g. the last potion leaves a row at 0.
     */
    public static void removeItem(int index, int count) {
        short[] row = findRow(GameMenu.visibleItems[index]);
        row[3] -= count;
        if (row[3] <= 0 && row[0] / 100 != 3) {
            row[0] = -1;
        }
    }

    // The bag row equal to a copy in all 15 places
    private static short[] findRow(short[] copy) {
        for (int i = 0; i < itemTable.length; i++) {
            int k = 0;
            while (k < 15 && itemTable[i][k] == copy[k]) {
                k++;
            }
            if (k == 15) {
                return itemTable[i];
            }
        }
        return null;
    }

    /**
     * Applies consumable GameMenu.visibleItems[index] to the hero, then takes one. Effect 10
     * restores HP by [5] % of the maximum, e.g. 30 % of 260 gives 78; 11 restores MP likewise; 12
     * sets HP to the maximum.
     */
    public static void useItem(int hero, int index) {
        short[] item = GameMenu.visibleItems[index];
        switch (item[4]) {
        case 10:
        case 11: {
            // Type 10 acts on column 2 (HP) and 11 on column 3 (MP).
            int stat = item[4] - 8;
            battleStats[hero][stat] = (short) Math.min(battleStats[hero][stat] + currentStats[hero][stat] * item[5] / 100, currentStats[hero][stat]);
            break;
        }
        case 12:
            battleStats[hero][2] = currentStats[hero][2];
            break;
        }
        removeItem(index, 1);
    }

    /**
     * GameMenu.visibleItems[index] goes into the hero's slot of its category with count 1, one is
     * taken from the bag and the item it replaces goes back to the bag.
     */
    public static void equipItem(int hero, int index) {
        short[] item = GameMenu.visibleItems[index];
        short[] slot = equipTable[hero][item[0] / 100];
        removeItem(index, 1);
        if (slot[0] > -1) {
            addItem(slot[0], 1, true);
        }
        System.arraycopy(item, 0, slot, 0, slot.length);
        slot[3] = 1;
        recalcStats(hero);
    }
}
