/*
 * Runs a full-screen menu scene whose tabbed pages cover party stats, equipment, inventory, task
 * text, skills, shop lists, a level-up page and a system menu. enterMode records the calling
 * screen, switches to screen 11 and resets state for one of six modes. After that, updateScene
 * reads input and paintScene draws, and exitScene frees images and returns to the recorded screen.
 * All state is static and shared between pages: the tab index, the subState depth, cursors such as
 * itemIndex and slotIndex, the visibleItems and stockItems copies built from ItemData tables, and
 * overlay and dialog flags that take input before the page does. Purchases, item use, equipping
 * and upgrades change ItemData money, experience and stats, then ask ItemData to recalculate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * Screen that was current when enterMode ran. exitScene and the leave paths return to it, and
     * paintScene keeps the battle drawn underneath when it is 8.
     */
    public static int screenId = -1;
    /**
     * Set by enterMode to a value from 0 to 5. It chooses the tab set in resetState and which
     * branches run in the shared shop, inventory, system and overlay handlers.
     */
    private static int mode = -1;
    /**
     * Focus depth. -1 means keys move between tabs (handleMenuInput); 0 and above mean the current
     * page owns input, and each page gives 0, 1 and 2 its own meaning, such as hero, slot and
     * candidate list on the equipment page.
     */
    public static int subState = -1;
    /**
     * Index of the current tab in menuIds; paintScene and updateScene dispatch on
     * menuIds[selectedIndex], not on this index.
     */
    public static int selectedIndex = 0;
    /**
     * Cursor whose meaning follows the page: party member, category, shop entry, skill number or
     * system entry. Pages reset it when they hand focus back, because the next page reads it with
     * its own meaning.
     */
    public static int itemIndex = 0;
    /**
     * Second cursor. It is the slot 0..2 on the equipment page and the selected row of
     * visibleItems on inventory pages, and it is also the row the bag and detail-panel actions act
     * on.
     */
    public static int slotIndex = 0;
    /**
     * Selected candidate row in visibleItems while the equipment list has focus (subState 2); the
     * reinforce panel also reads and changes this row.
     */
    public static int focusIndex = 0;
    /**
     * Screen row of the list cursor. The list handlers keep it equal to the selected index minus
     * scrollOffset, which is what the cursor painters rely on.
     */
    public static int rowIndex = 0;
    /**
     * Tab ids for the current mode; paintTabs draws them as icon ids, and the dispatch switches
     * treat them as page codes.
     */
    private static int[] menuIds;
    private static int menuCount;
    /**
     * Sheet of 16x16 slot icons, six per row, read by paintSlotIcon; loaded only in mode 0.
     */
    public static Image panelImage;
    /**
     * Sheet of 25x25 skill icons, with the column chosen by skillTiers and the row by skill
     * number; loaded only in mode 0.
     */
    public static Image tabImage;
    public static Image overlayImage;
    /**
     * Shifted right by 3 before use, so cursor and slider phases change once every eight ticks.
     */
    private static byte animTick = 0;
    /**
     * Factor applied to shop unit prices both in the list and in the buy dialog, so the shown and
     * charged prices match.
     */
    private static int multiplier = 1;
    /**
     * When set, the next paintScene redraws everything and clears it. Most pages change only on a
     * full redraw, so every input path that changes visible state sets it.
     */
    public static boolean needsRedraw = false;
    /**
     * Wrapped task text for tab 3, rebuilt each time that tab is reached with left or right.
     */
    private static String[] taskLines = null;
    /**
     * panelImage cell per equipment slot; paintEquipSlot reads entries 0 to 2 for slots 0 to 2.
     */
    private static byte[] iconKinds = { 0, 4, 5, 3 };
    /**
     * Copies of bag rows for the current filter, of which only the first visibleCount are valid.
     * Row layout: [0] id (category id / 100, index id % 100), [1] owner or -1, [2] level
     * requirement, [3] count, [4] and [5] main stat type and value, [6] whose units digit counts
     * the extra pairs, then pairs of type and value from [7].
     */
    public static short[][] visibleItems = new short[100][15];
    public static int visibleCount = 0;
    /**
     * Icons of the five stats on the character card, in the same order as statIndexMap.
     */
    private static final int[] statIconIds = { 23, 24, 26, 27, 25 };
    public static final int[] extraIconIds = { 20, 21 };
    /**
     * Card position to currentStats column: positions 0 to 4 read columns 0, 1, 4, 5 and 6.
     */
    private static final byte[] statIndexMap = { 0, 1, 4, 5, 6 };
    /**
     * Number of visible list rows. Pages set it to 3 or 4 before use, and every scroll clamp and
     * scrollbar uses it.
     */
    private static byte rowsPerPage = 4;
    /**
     * Index of the first list entry drawn in row 0; with rowIndex it places the cursor on
     * selectedIndex minus scrollOffset.
     */
    public static int scrollOffset = 0;
    /**
     * Inventory category icons, set only in mode 0. Their count also bounds the category cursor in
     * handleInventoryInputFor.
     */
    private static int[] iconIds;
    /**
     * Rows of [id, unit price] for the current category; stockCount rows are valid.
     */
    public static short[][] stockItems = new short[100][2];
    public static int stockCount = 0;
    /**
     * Pixel offsets of the four skill icon spots on the skill page. Spot 0 holds the selected
     * skill and receives the cursor.
     */
    public static int[][] cornerOffsets = { { 25, 50 }, { 50, 25 }, { 25, 0 }, { 0, 25 } };
    /**
     * Vertical pixel scroll of the skill description; it goes negative to restart the text below
     * the clip.
     */
    public static int textScrollY = 0;
    /**
     * Frames counted before the skill description starts scrolling; the leave paths and skill
     * changes reset it to 0.
     */
    public static int textScrollTimer = 0;
    /**
     * Set while a skill, rather than an item, is being assigned. It routes openTargetSelect and
     * the hero picker to the skill path and hides the item preview.
     */
    private static boolean skillPending = false;
    /**
     * Upgrade cost by skill row and current level column. Rows 0 and 1 are charged in experience
     * and rows 2 and 3 in money, so skill 2 at level 1 costs 4000 money.
     */
    public static int[][] upgradeCosts = { { 0, 20, 30, 50, 70 }, { 0, 20, 30, 50, 70 }, { 0, 4000, 6000, 10000, 15000 }, { 0, 500, 2000, 3500, 10000 } };
    /**
     * Level 0 to 5 of each of the four skills. Level 0 blocks equipping and upgrading, and level 5
     * blocks further upgrades.
     */
    public static int[] skillLevels = { 0, 0, 0, 0 };
    /**
     * One [icon, skill] pair per hero. Icon 54 with skill -1 is the empty state that the hero
     * picker tests for.
     */
    public static int[][] skillSlots = { { 54, -1 }, { 54, -1 }, { 54, -1 } };
    /**
     * tabImage column for each skill, recomputed by buildDescription when updateTiers is set.
     */
    public static int[] skillTiers = { 0, 0, 0, 0 };
    /**
     * Wrapped description of the selected skill. The skill page and both skill panels read it, and
     * index 0 is drawn in colour 16711680.
     */
    public static String[] detailLines = null;
    /**
     * Second description shown beside detailLines: either the next-level text or the text of the
     * skill a hero already holds.
     */
    public static String[] compareLines = null;
    public static String statusText = null;
    /**
     * Level the level-up cursor is on, indexing upgradeRequirements, upgradeIconIds and rankNames.
     */
    private static int upgradeLevel = 0;
    /**
     * Highest level bought per hero, with -1 meaning none. The next purchasable level is one above
     * it.
     */
    public static int[] upgradeLevels = { -1, -1, -1 };
    /**
     * Experience cost of each level 0 to 9.
     */
    private static int[] upgradeRequirements = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };
    /**
     * Rank icon per level. Its length of 10 makes level 9 the top.
     */
    private static final int[] upgradeIconIds = { 102, 103, 104, 105, 106, 107, 108, 109, 110, 111 };
    /**
     * Rank words placed in the prompt, indexed by upgradeLevel - 1.
     */
    private static final String[] rankNames = { "tán nhân", "linh hư", "cùng hợp", "nguyên anh", "vô ích minh", "lý sương", "độ kiếp", "tịch diệt", "đại thừa",
            "thượng tiên" };
    private static String upgradeText = null;
    /**
     * Per-level gain for stat columns 0 to 5, multiplied by the level number when applied.
     */
    private static int[] upgradeBonuses = { 30, 10, 60, 36, 0, 1 };
    private static String[] upgradeLines = null;
    private static int upgradeLineCount;
    /**
     * Entries of the system menu. Each value is both the icon drawn and the action code
     * handleSystemMenuInput switches on.
     */
    private static final int[] systemMenuIds = { 100, 101, 5, 6, 7, 8 };
    /**
     * Set while a save result is on screen. While set, the save page waits for any key in 458784
     * instead of accepting another save.
     */
    private static boolean saveBusy = false;
    /**
     * Icon on the save page: 35 or 36 before saving, 37 or 38 after.
     */
    private static int statusIconId;
    /**
     * First help line shown, kept within 0 to textScrollMax - 1.
     */
    private static short textScroll = 0;
    /**
     * Number of scroll positions for the help text.
     */
    private static short textScrollMax = 0;
    /**
     * Help lines drawn at once: 6, or fewer when the text is shorter.
     */
    private static short textVisibleLines = 0;
    /**
     * While set, the count dialog takes all input in updateScene and the list cursors are hidden.
     */
    private static boolean dialogOpen = false;
    /**
     * Dialog kind: 0 discards, 1 buys, 2 adds money and removes items. It also indexes
     * dialogIconIds.
     */
    private static byte dialogType = -1;
    /**
     * Highest count the dialog allows. The count wraps between 1 and this value.
     */
    private static int dialogMax = 99;
    private static int dialogCount = 1;
    /**
     * Price of one item, already multiplied by multiplier for shop purchases.
     */
    private static int dialogUnitPrice = 1;
    private static int dialogItemId = 1;
    /**
     * When set, a successful purchase also calls GameState.onPurchase.
     */
    private static boolean dialogRefresh = false;
    private static int[] dialogIconIds = { 16, 39, 40 };
    /**
     * Master flag for every option and panel overlay. While set, handleOverlayInput receives all
     * input and paintCursor draws nothing.
     */
    private static boolean overlayActive = false;
    /**
     * Hero picker shown inside the overlay.
     */
    private static boolean targetSelectActive = false;
    /**
     * Skill replace panel, which compares the held skill with the new one.
     */
    private static boolean equipPanelOpen = false;
    /**
     * Shared by the two skill panels: set after the first confirm, cleared by the second confirm
     * or by 262144.
     */
    private static boolean confirmPending = false;
    /**
     * Skill upgrade panel, which compares the current level with the next.
     */
    private static boolean upgradePanelOpen = false;
    private static boolean detailPanelOpen = false;
    private static boolean reinforcePanelOpen = false;
    /**
     * Owner id of the item that opened the picker. Any value other than -1 freezes the picker
     * selection.
     */
    private static int lockedOwner = -1;
    /**
     * Option or hero ids listed in the overlay; optionCount entries are valid and optionIndex
     * selects one.
     */
    private static int[] optionIds;
    private static int optionIndex;
    private static int optionCount;
    /**
     * Auto-scroll offset and timer for the upper box of the skill panels; the next two fields
     * serve the lower box.
     */
    private static int lineScrollY = 0;
    private static int lineScrollTimer = 0;
    private static int compareScrollY = 0;
    private static int compareScrollTimer = 0;
    /**
     * Hero ids of the party in roster order; partyCount entries are valid.
     */
    private static int[] partyIndices = new int[3];
    private static int partyCount;
    /**
     * Stats of the currently equipped item, indexed by stat type through toStatArray.
     */
    private static int[] baseStats;
    /**
     * Stats of the candidate item, compared with baseStats by paintStatComparison.
     */
    private static int[] currentStats;
    /**
     * Sprites for the party, used only when buildParty created them (mode 0).
     */
    private static Fighter[] partyMembers = new Fighter[3];

    /**
     * screenId must be read before changeScreen(11), or it would record the menu screen itself and
     * exitScene would not leave it. resetState then builds the tab set for newMode.
     */
    public static void enterMode(int newMode) {
        screenId = GameState.currentScreen;
        mode = newMode;
        GameState.changeScreen(11);
        resetState();
    }

    /**
     * Clears every cursor, scroll offset and overlay flag, then picks the tabs for the mode. Mode
     * 0 has five tabs plus party sprites. Mode 1 is a purchase list with four category tabs. Mode
     * 2 is one list opened on category 3. Modes 3 and 5 show the single menu tab 4, and mode 4 is
     * one list of category 3 items for sale.
     */
    private static void resetState() {
        animTick = 0;
        overlayActive = false;
        dialogOpen = false;
        Painter.busy = false;
        Painter.locked = false;
        // Forces a full paint on the first frame; without it only popups and the skill page would
        // be drawn.
        needsRedraw = true;
        // All cursors restart at zero so indices kept from a previous mode never point past a
        // shorter list.
        selectedIndex = 0;
        itemIndex = 0;
        slotIndex = 0;
        focusIndex = 0;
        rowIndex = 0;
        scrollOffset = 0;
        switch (mode) {
        case 0:
            // Page codes as paintScene dispatches them: 0 character, 14 equipment, 2 inventory, 3
            // task text, 114 skills. iconIds supplies the five inventory category icons.
            menuIds = new int[] { 0, 14, 2, 3, 114 };
            iconIds = new int[] { 80, 81, 82, 83, 85 };
            menuCount = menuIds.length;
            subState = -1;
            panelImage = Resources.loadImage("/u/p");
            tabImage = Resources.loadImage("/u/t");
            // Every member's sprite is created at the same spot; only partyMembers[itemIndex] is
            // painted.
            buildParty(true, ScreenLayout.centerX() + 32 + 19 + 20, ScreenLayout.centerY() + 81 - 4 + 50);
            return;
        case 1:
            if (GameState.menuLocked) {
                if (GameState.hasFlag(12))
                    ;
                // When GameState.menuLocked is set, shop prices go back to the plain unit price.
                multiplier = 1;
            }
            rowsPerPage = 4;
            // Four shop tabs. handleMenuInput passes the tab index straight to loadStock, so tab i
            // lists stock category i.
            menuIds = new int[] { 81, 82, 83, 80 };
            menuCount = menuIds.length;
            // The stock list starts on category 0, which matches selectedIndex 0; tab changes
            // reload it with loadStock(selectedIndex).
            loadStock(0);
            subState = -1;
            return;
        case 2:
            rowsPerPage = 4;
            menuIds = new int[] { 98 };
            menuCount = menuIds.length;
            if (mode == 2) {
                selectTab(0, true);
            } else {
                subState = 0;
                selectTab(0, false);
            }
            // No sprites are built here; only partyIndices is needed, for the hero picker and item
            // use.
            buildParty(false, 0, 0);
            break;
        case 3:
            menuIds = new int[] { 4 };
            menuCount = menuIds.length;
            // itemIndex 2 selects systemMenuIds[2] (5) with subState 1, so mode 3 opens straight on
            // that entry. Leaving it calls exitScene, see handleSystemMenuInput.
            subState = 1;
            itemIndex = 2;
            refreshStatusIcon();
            return;
        case 4:
            rowsPerPage = 4;
            menuIds = new int[] { 99 };
            menuCount = menuIds.length;
            // Mode 4 lists stock category 3 only. subState 0 gives the list focus at once, and
            // leaving it closes the scene through handleShopInputFor.
            loadStock(3);
            subState = 0;
            return;
        case 5:
            menuIds = new int[] { 4 };
            menuCount = menuIds.length;
            // Mode 5 opens the system menu at its top level, where 262144 changes to screen 10.
            subState = 0;
            refreshStatusIcon();
            return;
        }
    }

    /**
     * Drops image references and party sprites and returns to the screen recorded by enterMode.
     * partyCount -1 marks the party as unbuilt until buildParty runs again.
     */
    public static void exitScene() {
        panelImage = null;
        tabImage = null;
        overlayImage = null;
        for (int i = 0; i < partyCount; i++) {
            partyMembers[i] = null;
        }
        partyCount = -1;
        GameState.changeScreen(screenId);
    }

    /**
     * Two paths. With needsRedraw set it paints background, window, tabs and the current page,
     * then clears the flag. Otherwise it repaints only the skill page, whose description scrolls
     * by itself each frame, and then the popups, dialog, soft keys and Painter's popup on top.
     */
    public static void paintScene(Graphics graphics) {
        if (needsRedraw) {
            // Screen 8 keeps the battle visible underneath; every other caller gets the
            // standard background.
            switch (screenId) {
            case 8:
                GameState.battle.paint(graphics);
                Painter.drawShade(graphics, 0, 136);
                break;
            default:
                ScreenLayout.draw(graphics, ScreenLayout.centerX(), ScreenLayout.centerY());
                Painter.drawBackground(graphics);
                Painter.drawShade(graphics, 0, 136);
                break;
            }
            Painter.drawWindow(graphics);
            paintTabs(graphics);
            // 98 (mode 2) shares the inventory painter, and 80 to 84 and 99 share the shop
            // painter; both branch again on mode.
            switch (menuIds[selectedIndex]) {
            case 0:
                paintCharacterPage(graphics);
                break;
            case 2:
            case 98:
                paintInventory(graphics);
                break;
            case 3:
                paintTaskPage(graphics);
                break;
            case 4:
                paintSystemMenu(graphics);
                break;
            case 14:
                paintEquipment(graphics);
                break;
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 99:
                paintShop(graphics);
                break;
            case 87:
                paintUpgradePage(graphics);
                break;
            case 114:
                paintSkillPage(graphics);
                break;
            }
            // Layer order: popups over the page, the count dialog over popups, and soft keys and
            // Painter's message last.
            paintPopups(graphics);
            paintDialog(graphics);
            Painter.drawSoftKeys(graphics);
            Painter.drawPopup(graphics);
            needsRedraw = false;
            return;
        }
        switch (menuIds[selectedIndex]) {
        case 114:
            paintSkillPage(graphics);
            break;
        }
        paintPopups(graphics);
        paintDialog(graphics);
        Painter.drawSoftKeys(graphics);
        Painter.drawPopup(graphics);
    }

    /**
     * Exactly one layer handles input per call, in this priority: Painter busy or locked blocks
     * everything, then the overlay, then the count dialog, then the tab bar when subState is -1,
     * then the current tab's handler. The page under an overlay reacts again only after
     * overlayActive is cleared.
     */
    public static void updateScene() {
        if (Painter.busy || Painter.locked) {
            return;
        }
        if (overlayActive) {
            handleOverlayInput();
            return;
        }
        if (dialogOpen) {
            handleDialogInput();
            return;
        }
        if (subState == -1) {
            handleMenuInput();
            return;
        }
        switch (menuIds[selectedIndex]) {
        case 0:
            handlePartyInput();
            return;
        case 2:
        case 98:
            handleInventoryInput();
            return;
        case 3:
            // The task page has no input of its own; the tab bar handles everything there.
            return;
        case 4:
            handleSystemMenuInput();
            return;
        case 14:
            handleEquipInput();
            return;
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 99:
            handleShopInput();
            break;
        case 87:
            handleLevelUp();
            return;
        case 114:
            handleSkillInput();
            return;
        }
        return;
    }

    /**
     * Tab-bar input while subState is -1. 262144 leaves: mode 1 restarts the scene as the system
     * menu, and other modes return to screenId. 4112 and 8256 move between tabs with wrap-around,
     * so left from tab 0 goes to menuCount - 1, and prepare the new page. 229664 gives focus to
     * the page.
     */
    private static void handleMenuInput() {
        if (GameState.keyPressed(262144)) {
            if (mode == 1) {
                enterMode(5);
            } else {
                GameState.changeScreen(screenId);
                exitScene();
            }
        } else if (GameState.keyPressed(4112)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuCount - 1;
            }
            // Changing tabs in mode 0 prepares that page. Tab 0 repositions the current party
            // sprite, tab 1 uses 3 rows, tab 2 uses 4, tab 3 wraps a price-table entry for
            // paintTaskPage, and tab 4 loads the skill text at ItemData.startIndex.
            switch (mode) {
            case 0:
                if (selectedIndex == 0) {
                    itemIndex = 0;
                    placeMember(itemIndex, ScreenLayout.centerX() + 32 + 19 + 20, ScreenLayout.centerY() + 81 - 4 + 50);
                } else if (selectedIndex == 1) {
                    itemIndex = 0;
                    rowsPerPage = 3;
                } else if (selectedIndex == 2) {
                    itemIndex = 0;
                    rowsPerPage = 4;
                } else if (selectedIndex == 3) {
                    // Entries come in pairs and (storyStep << 1) + 1 takes the second of pair
                    // storyStep, so storyStep 2 reads entry 5.
                    taskLines = TextUtil.wrap(new StringBuffer().append("$").append(Lookup.taskTexts[(GameState.storyStep << 1) + 1]).toString(),
                            146);
                } else if (selectedIndex == 4) {
                    // detailLines and statusText must be rebuilt here because paintSkillPage reads
                    // both on every frame. updateTiers is true so the icon columns match the
                    // current levels.
                    itemIndex = ItemData.startIndex;
                    detailLines = buildDescription(itemIndex, skillLevels[itemIndex], true);
                    updateStatusText(itemIndex);
                }
                break;
            case 1:
                loadStock(selectedIndex);
                break;
            }
            needsRedraw = true;
        } else if (GameState.keyPressed(8256)) {
            selectedIndex++;
            if (selectedIndex > menuCount - 1) {
                selectedIndex = 0;
            }
            // Same page preparation as the left branch above; the two must stay alike.
            switch (mode) {
            case 0:
                if (selectedIndex == 0) {
                    itemIndex = 0;
                    placeMember(itemIndex, ScreenLayout.centerX() + 32 + 19 + 20, ScreenLayout.centerY() + 81 - 4 + 50);
                } else if (selectedIndex == 1) {
                    itemIndex = 0;
                    rowsPerPage = 3;
                } else if (selectedIndex == 2) {
                    itemIndex = 0;
                    rowsPerPage = 4;
                } else if (selectedIndex == 3) {
                    taskLines = TextUtil.wrap(
                            new StringBuffer().append("$").append(Lookup.taskTexts[(GameState.storyStep << 1) + 1]).toString(), 146);
                } else if (selectedIndex == 4) {
                    itemIndex = ItemData.startIndex;
                    detailLines = buildDescription(itemIndex, skillLevels[itemIndex], true);
                    updateStatusText(itemIndex);
                }
                break;
            case 1:
                loadStock(selectedIndex);
                break;
            }
            needsRedraw = true;
        } else if (GameState.keyPressed(229664)) {
            // Entering a page. Inventory preloads category 3 without focus, matching category
            // cursor 0, which selectTab maps to 3. The task tab cannot be entered. The skill tab
            // sets its own cursor and returns early so itemIndex is not reset to 0 below.
            switch (mode) {
            case 0:
                if (selectedIndex == 2) {
                    selectTab(0, false);
                } else if (selectedIndex == 3) {
                    return;
                } else if (selectedIndex == 4) {
                    subState = 0;
                    itemIndex = ItemData.startIndex;
                    detailLines = buildDescription(itemIndex, skillLevels[itemIndex], true);
                    updateStatusText(itemIndex);
                    needsRedraw = true;
                    return;
                }
                break;
            }
            // Common entry: depth 0 with both cursors on the first entry.
            subState = 0;
            itemIndex = 0;
            slotIndex = 0;
            needsRedraw = true;
        }
    }

    /**
     * Equipment page: the hero box with a slider or cursor at depth 0, three slot rows of the
     * selected hero, a row with that hero's skill slot icon, and the candidate column. At depth 1
     * the cursor sits on slot slotIndex and the equipped item's stats are shown below.
     */
    private static void paintEquipment(Graphics graphics) {
        Painter.beginFrame(graphics, true, true);
        paintNameBox(graphics, 90, 78, 60, ItemData.portraitIds[partyIndices[itemIndex]], subState == 0);
        if (subState == 0) {
            // With several heroes a slider marks that left and right change the hero; with one
            // hero a plain cursor is drawn instead.
            if (partyCount > 1) {
                Painter.drawSlider(graphics, 90, 83, 62, animTick >> 3, false);
            } else {
                paintCursor(graphics, 86, 77, 68, 22, -(animTick >> 3));
            }
        }
        for (int row = 0; row < 3; row++) {
            paintEquipSlot(graphics, 42, 101 + row * 22, partyIndices[itemIndex], row);
        }
        Painter.drawPanel(graphics, 42, 167, 26, 23, 0);
        Painter.drawPanel(graphics, 68, 167, 128, 23, 0);
        // skillSlots[hero][0] is an icon index; 54 is the icon drawn wherever a slot holds
        // nothing.
        Painter.drawIcon(graphics, Resources.icons[skillSlots[partyIndices[itemIndex]][0]], 132, 180, 3085102, 3);
        paintSlotIcon(graphics, 3, 55, 180);
        Painter.drawFrame(graphics, 42, 189, 156, 50, 0);
        paintItemList(graphics);
        if (subState == 1) {
            // Slot rows start at y 101 and are 22 px apart, so the cursor for slot 2 is at y 144.
            paintCursor(graphics, 66, 100 + slotIndex * 22, 57, 24, -(animTick >> 3));
            paintStatRow(graphics, ItemData.equipTable[partyIndices[itemIndex]][slotIndex], 47, 194);
        }
    }

    /**
     * Candidate column of the equipment page, with rows 22 px apart from y 101. Contents appear
     * only at depth 1 and 2, and the focused candidate's detail only at depth 2. Lists shorter
     * than rowsPerPage are drawn from the top with icon 54 in the empty rows; longer lists are
     * drawn from scrollOffset.
     */
    private static void paintItemList(Graphics graphics) {
        for (int row = 0; row < rowsPerPage; row++) {
            Painter.drawPanel(graphics, 121, 22 * row + 81 + 20, 74, 23, 0);
        }
        // The overlay covers this area, so only the empty panels are drawn under it.
        if (overlayActive) {
            return;
        }
        if (subState == 2) {
            paintVisibleItem(graphics, focusIndex, 47, 166);
        }
        if (subState == 1 || subState == 2) {
            if (visibleCount < rowsPerPage) {
                for (int row = 0; row < visibleCount; row++) {
                    int y = 23 * row + 81 + 25;
                    short itemId = visibleItems[row + scrollOffset][0];
                    Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], 125, y, tierColor(0), 20);
                    paintItemCount(graphics, row, 173, y);
                }
                for (int row = visibleCount; row < rowsPerPage; row++) {
                    Painter.drawIcon(graphics, Resources.icons[54], 161, 23 * row + 81 + 32, 3085102, 3);
                }
            } else {
                for (int row = 0; row < rowsPerPage; row++) {
                    int y = 23 * row + 81 + 25;
                    short itemId = visibleItems[row + scrollOffset][0];
                    Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], 124, y, tierColor(0), 20);
                    paintItemCount(graphics, row + scrollOffset, 172, y);
                }
            }
        }
        if (subState == 2) {
            paintCursor(graphics, 119, 22 * rowIndex + 81 + 19, 78, 24, -(animTick >> 3));
        }
        // The scrollbar is given the list length only while a candidate has focus, and 0 entries
        // otherwise.
        Painter.drawScrollbar(graphics, 194, 100, 24 * rowsPerPage - 4, subState == 2 ? visibleCount : 0, focusIndex);
    }

    /**
     * Detail of a candidate at depth 2. When [6] is between 1 and 9 (extras counted, but no 10
     * added by appraisal) only icon 32 is shown; otherwise the per-stat comparison with the
     * equipped item is drawn.
     */
    private static void paintVisibleItem(Graphics graphics, int row, int x, int y) {
        if (row >= visibleCount) {
            return;
        }
        short itemId;
        if ((itemId = visibleItems[row][0]) > -1) {
            if (visibleItems[row][6] > 0 && visibleItems[row][6] < 10) {
                Painter.drawIcon(graphics, Resources.icons[32], x, y + 14, 16711680, 0);
                return;
            }
            paintStatComparison(graphics, itemId, x, y + 28, 0);
        }
    }

    /**
     * One slot row: a panel with the slot's panelImage cell and a panel with the equipped item's
     * icon, or icon 54 when equipTable holds -1. Item icons are looked up by category id / 100 and
     * index id % 100, so id 215 draws itemIcons[2][15].
     */
    private static void paintEquipSlot(Graphics graphics, int x, int y, int hero, int slot) {
        Painter.drawPanel(graphics, x, y, 26, 23, 0);
        Painter.drawPanel(graphics, x + 26, y, 54, 23, 0);
        short itemId;
        if ((itemId = ItemData.equipTable[hero][slot][0]) > -1) {
            paintSlotIcon(graphics, iconKinds[slot], x + 13, y + 13);
            Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], x + 53, y + 13, 3085102, 3);
            return;
        }
        paintSlotIcon(graphics, iconKinds[slot], x + 13, y + 13);
        Painter.drawIcon(graphics, Resources.icons[54], x + 53, y + 13, 3085102, 3);
    }

    /**
     * Stats of an equipped row: main type [4] and value [5] in prefix style, requirement [2]
     * beside icon 18 at x 120, then [6] % 10 extra pairs from [7]. Pairs go two per 14 px line,
     * even ones at x and odd ones at x 120, so [6] = 13 draws three extras on two lines. An empty
     * slot (id -1) draws nothing.
     */
    private static void paintStatRow(Graphics graphics, short[] stats, int x, int y) {
        if (stats[0] > -1) {
            Painter.drawIcon(graphics, Resources.icons[ItemData.typeIcons[stats[4]]], x, y, 3085102, 0);
            paintNumber(graphics, stats[5], x + 24, y, 1);
            Painter.drawIcon(graphics, Resources.icons[18], 120, y, 3085102, 20);
            paintNumber(graphics, stats[2], 180, y, 0);
            if (stats[6] > 0) {
                int rowY = 14;
                for (int k = 0; k < stats[6] % 10; k++) {
                    Painter.drawIcon(graphics, Resources.icons[ItemData.typeIcons[stats[7 + (k << 1)]]], x + (120 - x) * (k % 2), y + rowY, 3085102, 0);
                    paintNumber(graphics, stats[8 + (k << 1)], x + (120 - x) * (k % 2) + 24, y + rowY, bonusNumberStyle(stats[7 + (k << 1)]));
                    if (k % 2 != 0) {
                        rowY += 14;
                    }
                }
                return;
            }
        }
    }

    /**
     * Equipment input by depth: 0 picks a hero through handlePartyInput, 1 picks one of three
     * slots with wrap-around, and 2 moves through the candidates and equips one.
     */
    private static void handleEquipInput() {
        if (subState == 2) {
            // 266256 leaves the list and resets its cursors so the next opening starts at the top.
            if (GameState.keyPressed(266256)) {
                subState = 1;
                focusIndex = 0;
                rowIndex = 0;
                scrollOffset = 0;
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(196640)) {
                // Requirement [2] is compared with the hero's level. An under-level item only
                // shows a message and nothing changes.
                if (focusIndex < visibleCount && visibleItems[focusIndex][0] > -1) {
                    if (visibleItems[focusIndex][2] > ItemData.getLevel(partyIndices[itemIndex])) {
                        Painter.showMessage("cấp bậc chưa đủ", 16711680);
                    } else {
                        ItemData.equipItem(partyIndices[itemIndex], focusIndex);
                        rowIndex = 0;
                        scrollOffset = 0;
                        focusIndex = 0;
                        // Equipping changes the bag, so the list is rebuilt from itemTable and the
                        // cursor returns to the top. An emptied list drops back to slot choice.
                        loadEquipCandidates(slotIndex, partyIndices[itemIndex], false);
                        if (visibleCount == 0) {
                            subState = 1;
                        }
                        Painter.showMessage("trang bị thành công", 3085102);
                        // The comparison arrays follow the newly equipped item and the first
                        // remaining candidate, which paintVisibleItem reads on the next frame.
                        baseStats = toStatArray(ItemData.equipTable[partyIndices[itemIndex]][slotIndex]);
                        currentStats = toStatArray(visibleItems[focusIndex]);
                    }
                }
                needsRedraw = true;
                return;
            }
            // Up: the offset drops only while the cursor is on the top row and not inside the last
            // page, and both cursors clamp at 0. This is the same scheme traced in
            // handleInventoryInputFor.
            if (GameState.keyPressed(16388)) {
                if (focusIndex <= visibleCount - rowsPerPage && rowIndex == 0) {
                    scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
                }
                focusIndex = focusIndex - 1 < 0 ? 0 : focusIndex - 1;
                rowIndex = rowIndex - 1 < 0 ? 0 : rowIndex - 1;
                if (focusIndex < visibleCount && visibleItems[focusIndex][0] > -1) {
                    currentStats = toStatArray(visibleItems[focusIndex]);
                }
                needsRedraw = true;
                return;
            }
            // Down: the offset rises only from the bottom row and stops at visibleCount -
            // rowsPerPage, and focusIndex stops at the last candidate.
            if (GameState.keyPressed(33024)) {
                if (rowIndex == rowsPerPage - 1 && focusIndex >= rowsPerPage - 1) {
                    scrollOffset = scrollOffset + 1 > visibleCount - 1 - (rowsPerPage - 1) ? scrollOffset : scrollOffset + 1;
                }
                focusIndex = focusIndex + 1 > visibleCount - 1 ? focusIndex : focusIndex + 1;
                rowIndex = visibleCount < rowsPerPage ? focusIndex : rowIndex + 1 > rowsPerPage - 1 ? rowIndex : rowIndex + 1;
                if (focusIndex < visibleCount && visibleItems[focusIndex][0] > -1) {
                    currentStats = toStatArray(visibleItems[focusIndex]);
                }
                needsRedraw = true;
                return;
            }
        } else if (subState == 0) {
            handlePartyInput();
            // handlePartyInput has already acted on this frame's keys (it may have set subState
            // -1). This check runs afterwards in the same call.
            if (GameState.keyPressed(229664)) {
                subState = 1;
                loadEquipCandidates(slotIndex, partyIndices[itemIndex], false);
                needsRedraw = true;
                return;
            }
        } else if (subState == 1) {
            // 204896 opens the candidate list for this slot. With no candidates
            // loadEquipCandidates only shows a message and the depth stays 1.
            if (GameState.keyPressed(204896)) {
                loadEquipCandidates(slotIndex, partyIndices[itemIndex], true);
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(16388)) {
                // Slots wrap, so up from 0 goes to 2 and down from 2 goes to 0. The candidate list
                // and comparison arrays follow the new slot.
                slotIndex = slotIndex - 1 < 0 ? 2 : slotIndex - 1;
                loadEquipCandidates(slotIndex, partyIndices[itemIndex], false);
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(33024)) {
                slotIndex = slotIndex + 1 > 2 ? 0 : slotIndex + 1;
                loadEquipCandidates(slotIndex, partyIndices[itemIndex], false);
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(262144)) {
                slotIndex = 0;
                subState = 0;
                needsRedraw = true;
            }
        }
    }

    /**
     * Candidates are itemTable rows whose category (id / 100) equals the slot and whose owner [1]
     * is this hero or -1 (any hero). Every bag row is scanned, and visibleItems receives
     * copies sorted by id. The comparison arrays are refreshed even when the list is not opened.
     */
    private static void loadEquipCandidates(int slot, int party, boolean openList) {
        visibleCount = 0;
        for (int i = 0; i < ItemData.itemTable.length; i++) {
            if (ItemData.itemTable[i][0] > -1 && ItemData.itemTable[i][0] / 100 == slot
                    && (ItemData.itemTable[i][1] == party || ItemData.itemTable[i][1] == -1)) {
                // visibleItems has 100 rows of 15 entries, so at most 100 matching rows of at most
                // 15 entries fit.
                System.arraycopy(ItemData.itemTable[i], 0, visibleItems[visibleCount], 0, ItemData.itemTable[i].length);
                visibleCount++;
            }
        }
        sortVisibleItems();
        if (openList) {
            if (visibleCount == 0) {
                Painter.showMessage("không thể dùng trang bị", 3085102);
                return;
            }
            baseStats = toStatArray(ItemData.equipTable[party][slot]);
            currentStats = toStatArray(visibleItems[0]);
            subState = 2;
            focusIndex = 0;
            return;
        }
        baseStats = toStatArray(ItemData.equipTable[party][slot]);
        currentStats = toStatArray(visibleItems[0]);
    }

    /**
     * Character page: the portrait block on top and the stat card below for
     * partyIndices[itemIndex].
     */
    private static void paintCharacterPage(Graphics graphics) {
        Painter.beginFrame(graphics, true, true);
        paintPartyPortrait(graphics);
        paintCharacterCard(graphics, 47, 182);
    }

    private static void paintCharacterCard(Graphics graphics, int x, int y) {
        Painter.drawFrame(graphics, x + 70 - 9, y - 75, 92, 50, 0);
        Painter.drawHpMpBars(graphics, x + 70 - 4, y - 65, partyIndices[itemIndex], 56, 3085102, true, true);
        Painter.drawFrame(graphics, x - 5, y - 12, 156, 72, 0);
        Painter.drawIcon(graphics, Resources.icons[22], x, y, 3085102, 0);
        Painter.drawLabel(graphics, x + 36, y, partyIndices[itemIndex]);
        for (int i = 0; i < statIconIds.length; i++) {
            if (i % 2 == 0) {
                Painter.drawIcon(graphics, Resources.icons[statIconIds[i]], x, y + (i / 2 + 1) * 14, 3085102, 0);
                paintNumber(graphics, ItemData.currentStats[partyIndices[itemIndex]][statIndexMap[i]], x + 36, y + (i / 2 + 1) * 14,
                        statNumberStyle(statIndexMap[i]));
            } else {
                Painter.drawIcon(graphics, Resources.icons[statIconIds[i]], 120, y + (i + 1) / 2 * 14, 3085102, 0);
                paintNumber(graphics, ItemData.currentStats[partyIndices[itemIndex]][statIndexMap[i]], 156, y + (i + 1) / 2 * 14,
                        statNumberStyle(statIndexMap[i]));
            }
        }
    }

    /**
     * Hero choice shared by the character and equipment pages. 262144 returns to the tab bar, and
     * 4112 and 8256 step through partyCount heroes with wrap-around. The chosen sprite is moved to
     * the portrait spot so paintPartyPortrait shows it in place.
     */
    private static void handlePartyInput() {
        if (GameState.keyPressed(262144)) {
            subState = -1;
            itemIndex = 0;
        } else {
            if (GameState.keyPressed(4112)) {
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = partyCount - 1;
                }
                placeMember(itemIndex, ScreenLayout.centerX() + 32 + 19 + 20, ScreenLayout.centerY() + 81 - 4 + 50);
                needsRedraw = true;
                return;
            }
            if (!GameState.keyPressed(8256)) {
                return;
            }
            itemIndex++;
            if (itemIndex > partyCount - 1) {
                itemIndex = 0;
            }
        }
        placeMember(itemIndex, ScreenLayout.centerX() + 32 + 19 + 20, ScreenLayout.centerY() + 81 - 4 + 50);
        needsRedraw = true;
    }

    private static void paintShop(Graphics graphics) {
        paintShopPage(graphics, mode);
    }

    /**
     * Passes the mode as the page; handleShopInputFor compares it with 4 to decide how leaving
     * works.
     */
    private static void handleShopInput() {
        handleShopInputFor(mode);
    }

    /**
     * Shop list. Rows are 19 px apart, row i shows entry i + scrollOffset, and the
     * number is the unit price [1] times multiplier.
     */
    private static void paintShopPage(Graphics graphics, int page) {
        Painter.beginFrame(graphics, true, true);
        paintMoneyBox(graphics);
        Painter.drawFrame(graphics, 42, 158, 156, 78, 0);
        paintStockItem(graphics, itemIndex, 47, 163);
        // While the count dialog or detail panel is open, the rows, cursor and scrollbar are left
        // out, and only the money box and item detail remain behind it.
        if (!dialogOpen && !detailPanelOpen) {
            for (int i = 0; i < rowsPerPage; i++) {
                int y = 19 * i + 81;
                if (i < stockCount) {
                    Painter.drawPanel(graphics, 42, y, 151, 20, 0);
                    short itemId = stockItems[i + scrollOffset][0];
                    Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], 47, y + 5, 3085102, 0);
                    // The shown price is the unit price times multiplier; the same product goes to
                    // openDialog, so the amount charged matches.
                    paintNumber(graphics, stockItems[i + scrollOffset][1] * multiplier, 183, y + 3, 5);
                } else {
                    Painter.drawPanel(graphics, 42, y, 151, 20, 0);
                }
            }
            if (subState != -1) {
                paintCursor(graphics, 38, 19 * rowIndex + 81 - 1, 159, 21, -(animTick >> 3));
            }
            Painter.drawScrollbar(graphics, 193, 80, 20 * rowsPerPage, stockCount, itemIndex);
            return;
        }
    }

    /**
     * Detail box for stock entry index, read from ItemData.itemStats[category][index] rather than
     * from stockItems. Category 3 shows only its icon and effect line. Other items show the owner
     * portrait with icon 17 when [0] is set, requirement [1] beside icon 18, the main effect, then
     * [5] % 10 extra pairs from [6], two per line. lineY tracks the next free 14 px line.
     */
    private static void paintStockItem(Graphics graphics, int index, int x, int y) {
        if (index < stockCount) {
            short itemId = stockItems[index][0];
            int lineY = 14;
            if (itemId / 100 == 3) {
                Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], x, y, 3085102, 0);
                paintItemDetailLine(graphics, index, x, y + 14);
                return;
            }
            Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], x, y, tierColor(0), 0);
            if (ItemData.itemStats[itemId / 100][itemId % 100][0] > -1) {
                Painter.drawIcon(graphics, Resources.icons[ItemData.portraitIds[ItemData.itemStats[itemId / 100][itemId % 100][0]]], x + 176 - 30 - 24,
                        y + 14, 3085102, 24);
                Painter.drawIcon(graphics, Resources.icons[17], x + 176 - 30, y + 14, 3085102, 24);
            }
            Painter.drawIcon(graphics, Resources.icons[18], x, y + 14, 3085102, 20);
            paintNumber(graphics, ItemData.itemStats[itemId / 100][itemId % 100][1], x + 60, y + 14, 0);
            lineY += 14;
            if (ItemData.itemStats[itemId / 100][itemId % 100][5] > 0) {
                paintItemDetailLine(graphics, index, x, y + 28);
                lineY += 14;
                for (int k = 0; k < ItemData.itemStats[itemId / 100][itemId % 100][5] % 10; k++) {
                    Painter.drawIcon(graphics, Resources.icons[ItemData.typeIcons[ItemData.itemStats[itemId / 100][itemId % 100][6 + (k << 1)]]],
                            x + (120 - x) * (k % 2), y + lineY, 3085102, 0);
                    paintNumber(graphics, ItemData.itemStats[itemId / 100][itemId % 100][7 + (k << 1)], x + (120 - x) * (k % 2) + 36, y + lineY,
                            bonusNumberStyle(ItemData.itemStats[itemId / 100][itemId % 100][6 + (k << 1)]));
                    if (k % 2 != 0) {
                        lineY += 14;
                    }
                }
                return;
            }
            paintItemDetailLine(graphics, index, x, y + 28);
        }
    }

    /**
     * Shop list input. Page 4 closes the scene on 262144, and other pages return to the tabs.
     * Confirm opens a buy dialog whose maximum is 99 minus the stack already held, so a stack
     * never passes 99; for example, holding 95 allows up to 4. A full stack only shows a message.
     */
    private static void handleShopInputFor(int page) {
        int nextRow;
        if (GameState.keyPressed(262144)) {
            if (page == 4) {
                exitScene();
                return;
            }
            subState = -1;
            itemIndex = 0;
            scrollOffset = 0;
            // Both branches end by writing nextRow into rowIndex.
            nextRow = 0;
        } else {
            if (GameState.keyPressed(196640) && itemIndex < stockCount) {
                if (ItemData.getStackCount(stockItems[itemIndex][0]) == 99) {
                    Painter.showMessage("n\u00ean v\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ebfn th\u01b0\u1ee3ng h\u1ea1n", 16711680);
                } else {
                    openDialog((byte) 1, 99 - ItemData.getStackCount(stockItems[itemIndex][0]), stockItems[itemIndex][0],
                            stockItems[itemIndex][1] * multiplier, false);
                }
                needsRedraw = true;
                return;
            }
            // The offset drops only on the top row outside the last page, which keeps rowIndex =
            // itemIndex - scrollOffset. With 6 entries and 4 rows, at itemIndex 2 on row 0 with
            // offset 2, up gives offset 1, itemIndex 1 and row 0.
            if (GameState.keyPressed(16388)) {
                if (itemIndex <= stockCount - rowsPerPage && rowIndex == 0) {
                    scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
                }
                itemIndex = itemIndex - 1 < 0 ? 0 : itemIndex - 1;
                rowIndex = rowIndex - 1 < 0 ? 0 : rowIndex - 1;
                needsRedraw = true;
                return;
            }
            if (!GameState.keyPressed(33024)) {
                return;
            }
            // The offset moves only from the bottom row and is capped at stockCount - rowsPerPage.
            if (rowIndex == rowsPerPage - 1 && itemIndex >= rowsPerPage - 1) {
                scrollOffset = scrollOffset + 1 > stockCount - 1 - (rowsPerPage - 1) ? scrollOffset : scrollOffset + 1;
            }
            itemIndex = itemIndex + 1 > stockCount - 1 ? itemIndex : itemIndex + 1;
            // The visible row is capped at min(stockCount, rowsPerPage) - 1.
            nextRow = rowIndex + 1 > (stockCount < rowsPerPage ? stockCount : rowsPerPage) - 1 ? rowIndex : rowIndex + 1;
        }
        rowIndex = nextRow;
        needsRedraw = true;
    }

    private static void paintInventory(Graphics graphics) {
        paintInventoryPage(graphics, mode);
    }

    private static void handleInventoryInput() {
        handleInventoryInputFor(mode);
    }

    /**
     * Mode 2 draws a full-width list and detail box with no category column, and it returns before
     * iconIds is read. Other modes draw the five category icons 26 px apart, with the cursor on
     * them at depth 0, and shift the list 36 px right. Item detail shows at depth 0 and 1 unless
     * the hero picker covers it.
     */
    private static void paintInventoryPage(Graphics graphics, int page) {
        Painter.beginFrame(graphics, true, true);
        paintMoneyBox(graphics);
        if (page == 2) {
            Painter.drawFrame(graphics, 42, 86 + 24 * (rowsPerPage - 1), 154, 78, 0);
            if (!targetSelectActive && subState == 1) {
                paintItemInfo(graphics, slotIndex, 47, 86 + 24 * (rowsPerPage - 1) + 5, page);
            }
            paintItemRows(graphics, 0);
            return;
        }
        for (int i = 0; i < iconIds.length; i++) {
            int y = 81 + i * 26;
            Painter.drawPanel(graphics, 42, y, 36, 26, 0);
            Painter.drawIcon(graphics, Resources.icons[iconIds[i]], 60, y + 13, 3085102, 3);
        }
        if (subState == 0) {
            paintCursor(graphics, 40, 80 + itemIndex * 26, 40, 28, -(animTick >> 3));
        }
        Painter.drawFrame(graphics, 78, 86 + 24 * (rowsPerPage - 1), 120, 78, 0);
        if (!targetSelectActive && (subState == 1 || subState == 0)) {
            paintItemInfo(graphics, slotIndex, 83, 86 + 24 * (rowsPerPage - 1) + 5, page);
        }
        paintItemRows(graphics, 36);
    }

    /**
     * Draws the count [3] of visibleItems row in style 4, with a glyph before the digits.
     */
    private static void paintItemCount(Graphics graphics, int row, int x, int y) {
        for (int i = 0; i < ItemData.itemTable.length; i++) {
            paintNumber(graphics, visibleItems[row][3], x, y, 4);
        }
    }

    /**
     * List rows 19 px apart from y 81. Short lists are drawn from the top and longer ones from
     * scrollOffset. Mode 2 uses its own cursor width and scrollbar position. The scrollbar gets
     * visibleCount only while the list has focus (depth 1).
     */
    private static void paintItemRows(Graphics graphics, int offsetX) {
        for (int row = 0; row < rowsPerPage; row++) {
            Painter.drawPanel(graphics, 42 + offsetX, 19 * row + 81, 146 - offsetX, 20, 0);
        }
        if (subState == 1 || subState == 0) {
            if (visibleCount < rowsPerPage) {
                for (int row = 0; row < visibleCount; row++) {
                    int x = 42 + offsetX + 5;
                    int y = 19 * row + 81 + 5;
                    short itemId = visibleItems[row][0];
                    Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], x, y, 3085102, 0);
                    paintItemCount(graphics, row, x + 60, y);
                }
            } else {
                for (int row = 0; row < rowsPerPage; row++) {
                    int x = 42 + offsetX + 5;
                    int y = 19 * row + 81 + 5;
                    short itemId = visibleItems[row + scrollOffset][0];
                    Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], x, y, tierColor(0), 0);
                    paintItemCount(graphics, row + scrollOffset, x + 60, y);
                }
            }
        }
        if (mode == 2) {
            if (subState == 1) {
                paintCursor(graphics, 38, 19 * rowIndex + 81 - 1, 154, 21, -(animTick >> 3));
            }
            Painter.drawScrollbar(graphics, 193, 80, 20 * rowsPerPage, subState == 1 ? visibleCount : 0, slotIndex);
            return;
        }
        if (subState == 1) {
            paintCursor(graphics, 42 + offsetX - 4, 19 * rowIndex + 81 - 1, 154 - offsetX, 21, -(animTick >> 3));
        }
        Painter.drawScrollbar(graphics, 190, 79, 24 * rowsPerPage - 15, subState == 1 ? visibleCount : 0, slotIndex);
    }

    /**
     * Detail of visibleItems[index]. Page 1 adds icon 43 with [2] * 10 at x 120. Category 3 shows
     * its effect line and stops. Others show the owner portrait with icon 17 when [1] is not -1,
     * and the requirement [2] only when above 1, which pushes later lines down 14 px. Then come
     * the main effect and [6] % 10 extras, two per line, even ones at x and odd ones at x 140.
     */
    private static void paintItemInfo(Graphics graphics, int index, int x, int y, int page) {
        if (visibleCount == 0) {
            return;
        }
        short itemId;
        if ((itemId = visibleItems[index][0]) > -1) {
            if (page == 1) {
                Painter.drawIcon(graphics, Resources.icons[43], 120, y, 13762815, 0);
                Painter.drawDigits(graphics, visibleItems[index][2] * 10, 156, y + 3, 2, 2, 0);
            }
            int lineY = 14;
            if (itemId / 100 == 3) {
                Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], x, y, 3085102, 0);
                paintConsumableEffect(graphics, index, x, y + 14);
                return;
            }
            if (visibleItems[index][1] > -1) {
                Painter.drawIcon(graphics, Resources.icons[ItemData.portraitIds[visibleItems[index][1]]], x, y, 3085102, 20);
                Painter.drawIcon(graphics, Resources.icons[17], x + 36, y, 3085102, 20);
            }
            if (visibleItems[index][2] > 1) {
                Painter.drawIcon(graphics, Resources.icons[18], x, y + 14, 3085102, 20);
                paintNumber(graphics, visibleItems[index][2], x + 60, y + 14, 0);
                lineY += 14;
            }
            if (visibleItems[index][6] > 0) {
                paintMainEffect(graphics, index, x, y + lineY);
                lineY += 14;
                for (int k = 0; k < visibleItems[index][6] % 10; k++) {
                    Painter.drawIcon(graphics, Resources.icons[ItemData.typeIcons[visibleItems[index][7 + (k << 1)]]], x + (140 - x) * (k % 2),
                            y + lineY, 3085102, 0);
                    paintNumber(graphics, visibleItems[index][8 + (k << 1)], x + (140 - x) * (k % 2) + 24, y + lineY,
                            bonusNumberStyle(visibleItems[index][7 + (k << 1)]));
                    if (k % 2 != 0) {
                        lineY += 14;
                    }
                }
                return;
            }
            paintMainEffect(graphics, index, x, y + lineY);
        }
    }

    /**
     * stockItems rows hold [0] id and [1] unit price. Only entries of the given category (id /
     * 100) are kept, as copies.
     */
    private static void loadStock(int category) {
        stockCount = 0;
        for (int i = 0; i < ItemData.stockCount; i++) {
            if (ItemData.stockTable[i][0] / 100 == category) {
                System.arraycopy(ItemData.stockTable[i], 0, stockItems[stockCount], 0, ItemData.stockTable[i].length);
                stockCount++;
            }
        }
    }

    /**
     * Maps a category tab to an item category: tab 0 gives 3, tabs 1 to 3 give 0 to 2, and any
     * other tab (4 in mode 0) lists every item. The result is sorted by id whatever the filter.
     * With openList set and a non-empty result, the list takes focus on its first row.
     */
    private static void selectTab(int tab, boolean openList) {
        switch (tab) {
        case 0:
            filterByType((byte) 3, openList);
            break;
        case 1:
            filterByType((byte) 0, openList);
            break;
        case 2:
            filterByType((byte) 1, openList);
            break;
        case 3:
            filterByType((byte) 2, openList);
            break;
        default:
            filterAll(openList);
            break;
        }
        sortVisibleItems();
    }

    private static void filterByType(byte type, boolean openList) {
        visibleCount = 0;
        for (int i = 0; i < ItemData.itemTable.length; i++) {
            if (ItemData.itemTable[i][0] > -1 && ItemData.itemTable[i][0] / 100 == type) {
                // At most 100 rows of at most 15 entries fit in visibleItems.
                System.arraycopy(ItemData.itemTable[i], 0, visibleItems[visibleCount], 0, ItemData.itemTable[i].length);
                visibleCount++;
            }
        }
        if (openList) {
            if (visibleCount == 0) {
                Painter.showMessage("kh\u00f4ng th\u1ec3 d\u00f9ng v\u1eadt ph\u1ea9m", 3085102);
                return;
            }
            // Only a non-empty list takes focus; an empty one shows a message and leaves subState
            // unchanged.
            subState = 1;
            slotIndex = 0;
        }
    }

    /**
     * Same as filterByType but with no category test, so every non-empty bag row is listed.
     */
    private static void filterAll(boolean openList) {
        visibleCount = 0;
        for (int i = 0; i < ItemData.itemTable.length; i++) {
            if (ItemData.itemTable[i][0] > -1) {
                System.arraycopy(ItemData.itemTable[i], 0, visibleItems[visibleCount], 0, ItemData.itemTable[i].length);
                visibleCount++;
            }
        }
        if (openList) {
            if (visibleCount == 0) {
                Painter.showMessage("kh\u00f4ng th\u1ec3 d\u00f9ng v\u1eadt ph\u1ea9m", 3085102);
                return;
            }
            subState = 1;
            slotIndex = 0;
        }
    }

    // Bubble sort of the visible rows by item id
    private static void sortVisibleItems() {
        // Each pass settles the largest remaining id at the end, so the next pass stops one row
        // earlier. Ids 305, 102, 210 become 102, 210, 305 within the first pass. Equal ids keep
        // their order.
        for (int pass = 0; pass < visibleCount - 1; pass++) {
            for (int k = 0; k < visibleCount - 1 - pass; k++) {
                if (visibleItems[k + 1][0] < visibleItems[k][0]) {
                    // Row arrays are swapped rather than their contents, so all 15 fields of a row
                    // stay together.
                    short[] swap = visibleItems[k];
                    visibleItems[k] = visibleItems[k + 1];
                    visibleItems[k + 1] = swap;
                }
            }
        }
    }

    /**
     * The two blocks are not else-if: when the first one enters subState 1, the second is
     * evaluated in the same call, so entering the list clears the keys of that press.
     */
    private static void handleInventoryInputFor(int page) {
        // Depth 0 is the category column. 262144 returns to the tabs, 16388 and 33024 step
        // categories with wrap over iconIds.length and reload the list without focus, and 204896
        // opens the current category's list.
        if (subState == 0) {
            if (GameState.keyPressed(262144)) {
                subState = -1;
                itemIndex = 0;
                slotIndex = 0;
                needsRedraw = true;
            } else if (GameState.keyPressed(16388)) {
                itemIndex = itemIndex - 1 < 0 ? iconIds.length - 1 : itemIndex - 1;
                selectTab(itemIndex, false);
                needsRedraw = true;
            } else if (GameState.keyPressed(33024)) {
                itemIndex = itemIndex + 1 > iconIds.length - 1 ? 0 : itemIndex + 1;
                selectTab(itemIndex, false);
                needsRedraw = true;
            } else if (GameState.keyPressed(204896)) {
                selectTab(itemIndex, true);
                GameState.clearKeys();
                needsRedraw = true;
            }
        }
        if (subState == 1) {
            if (GameState.keyPressed(266256)) {
                // In mode 2 the list is the whole scene, so leaving it closes the scene.
                if (page == 2) {
                    exitScene();
                } else {
                    subState = 0;
                }
                slotIndex = 0;
                rowIndex = 0;
                scrollOffset = 0;
            } else {
                if (GameState.keyPressed(196640)) {
                    switch (page) {
                    case 0:
                        // Category 3 items with a count above 0 get options 13 and 16, and other
                        // items get 14 and 16. handleOverlayInput sends 13 and 14 to
                        // openTargetSelect and 16 to the discard dialog.
                        if (visibleItems[slotIndex][0] / 100 == 3) {
                            if (visibleItems[slotIndex][3] > 0) {
                                openOptions(new int[] { 13, 16 }, false);
                                break;
                            }
                            Painter.showMessage("m\u1eddi mua tr\u01b0\u1edbc ", 16711680);
                            break;
                        }
                        openOptions(new int[] { 14, 16 }, false);
                        break;
                    case 2:
                        // On page 2 the item is used through the battle and the scene closes at
                        // once.
                        if (visibleItems[slotIndex][3] > 0) {
                            GameState.battle.useItem(slotIndex);
                            GameState.battle.finishItemUse();
                            exitScene();
                        }
                        break;
                    }
                    needsRedraw = true;
                    return;
                }
                // Traced with 6 items and 4 rows: down from slot 3 on row 3 gives offset 1 and
                // slot 4, then offset 2 and slot 5, and a further down changes nothing. Up from
                // slot 5 moves only the row (slots 4, 3, 2 on rows 2, 1, 0). After that the offset
                // falls with the slot, so rowIndex stays slot - scrollOffset.
                if (GameState.keyPressed(16388)) {
                    if (slotIndex <= visibleCount - rowsPerPage && rowIndex == 0) {
                        scrollOffset = scrollOffset - 1 < 0 ? 0 : scrollOffset - 1;
                    }
                    slotIndex = slotIndex - 1 < 0 ? 0 : slotIndex - 1;
                    rowIndex = rowIndex - 1 < 0 ? 0 : rowIndex - 1;
                } else {
                    if (!GameState.keyPressed(33024)) {
                        return;
                    }
                    if (rowIndex == rowsPerPage - 1 && slotIndex >= rowsPerPage - 1) {
                        scrollOffset = scrollOffset + 1 > visibleCount - 1 - (rowsPerPage - 1) ? scrollOffset : scrollOffset + 1;
                    }
                    slotIndex = slotIndex + 1 > visibleCount - 1 ? slotIndex : slotIndex + 1;
                    // When the list is shorter than a page, the row simply equals the slot.
                    rowIndex = visibleCount < rowsPerPage ? slotIndex : rowIndex + 1 > rowsPerPage - 1 ? rowIndex : rowIndex + 1;
                }
            }
            needsRedraw = true;
        }
    }

    /**
     * Centres the task lines in a 183 px area from y 81: 5 lines of height 16 start at 81 + (183 -
     * 80) / 2 = 132. taskLines is filled whenever tab 3 is reached with left or right, the only
     * way onto it from tab 0.
     */
    private static void paintTaskPage(Graphics graphics) {
        Painter.beginFrame(graphics, false, true);
        Painter.drawTextBackground(graphics);
        for (int i = 0; i < taskLines.length; i++) {
            Painter.drawString(graphics, taskLines[i], 42, 81 + (183 - taskLines.length * TextUtil.lineHeight) / 2 + i * TextUtil.lineHeight, 6, 65280);
        }
    }

    /**
     * Skill page: money and experience, four skill icons with the selected one at
     * cornerOffsets[0], and the description. Each icon is the tabImage cell at column
     * skillTiers[skill] and row skill, so skill 2 at level 4 (tier 1) is the cell at (25, 50).
     * Spot i shows skill (i + itemIndex) % 4, so itemIndex 1 puts skills 1, 2, 3, 0 on spots 0 to
     * 3.
     */
    private static void paintSkillPage(Graphics graphics) {
        Painter.beginFrame(graphics, true, true);
        paintCurrencyBox(graphics);
        for (int i = 0; i < 4; i++) {
            Painter.drawRegion(graphics, tabImage, skillTiers[(i + itemIndex) % 4] * 25, (i + itemIndex) % 4 * 25, 25, 25, 0, 82 + cornerOffsets[i][0],
                    81 + cornerOffsets[i][1]);
        }
        Painter.drawFrame(graphics, 42, 161, 156, 80, 0);
        Painter.clipRect(graphics, 42, 164, 156, 74);
        // statusText shares the first line, starting three character widths plus 5 px in.
        Painter.drawString(graphics, statusText, 47 + TextUtil.charWidth * 3 + 5, 166 - textScrollY, 20, 3085102);
        for (int i = 0; i < detailLines.length; i++) {
            Painter.drawString(graphics, detailLines[i], 47, 166 + i * TextUtil.lineHeight - textScrollY, 20, i == 0 ? 16711680 : 3085102);
        }
        // Auto-scroll runs only at depth 0 and only for text taller than the 75 px clip. After 10
        // frames the text rises 1 px per paint, and once it is fully above the clip it restarts 75
        // px below. paintScene calls this page every frame, which is what advances it.
        if (subState == 0) {
            if (detailLines.length * TextUtil.lineHeight > 75) {
                textScrollTimer++;
                if (textScrollTimer > 10) {
                    textScrollY++;
                }
                if (detailLines.length * TextUtil.lineHeight - textScrollY <= 0) {
                    textScrollY = -75;
                }
            }
            paintCursor(graphics, 80 + cornerOffsets[0][0], 79 + cornerOffsets[0][1], 29, 29, -1);
        }
    }

    /**
     * Skill input at depth 0. 262144 returns to the tabs with the cursor back on
     * ItemData.startIndex. 4112 moves to the next skill and 8256 to the previous one, wrapping
     * over four skills and restarting the scroll. Each change rebuilds detailLines and statusText
     * without recomputing skillTiers.
     */
    private static void handleSkillInput() {
        if (GameState.keyPressed(262144)) {
            textScrollY = 0;
            textScrollTimer = 0;
            itemIndex = ItemData.startIndex;
            subState = -1;
        } else {
            if (GameState.keyPressed(196640)) {
                // A level 0 skill can be neither equipped nor upgraded. Option 14 equips and 123
                // upgrades. skillPending makes the next target picker list heroes for a skill
                // instead of an item.
                if (skillLevels[itemIndex] == 0) {
                    Painter.showMessage("ch\u01b0a \u0111\u1ea1t \u0111\u01b0\u1ee3c", 3085102);
                } else {
                    openOptions(new int[] { 14, 123 }, false);
                    skillPending = true;
                }
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(4112)) {
                textScrollY = 0;
                textScrollTimer = 0;
                itemIndex++;
                if (itemIndex >= 4) {
                    itemIndex = 0;
                }
                detailLines = buildDescription(itemIndex, skillLevels[itemIndex], false);
                updateStatusText(itemIndex);
                needsRedraw = true;
                return;
            }
            if (!GameState.keyPressed(8256)) {
                return;
            }
            textScrollY = 0;
            textScrollTimer = 0;
            itemIndex--;
            if (itemIndex < 0) {
                itemIndex = 3;
            }
        }
        detailLines = buildDescription(itemIndex, skillLevels[itemIndex], false);
        updateStatusText(itemIndex);
        needsRedraw = true;
    }

    /**
     * Clears every level and empties all three hero slots (icon 54, skill -1). This is the state
     * that updateStatusText and the hero picker treat as unequipped.
     */
    public static void resetSkillLevels() {
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = 0;
        }
        for (int i = 0; i < skillSlots.length; i++) {
            skillSlots[i][0] = 54;
            skillSlots[i][1] = -1;
        }
    }

    /**
     * Chooses the text for skill 0 to 3 at level. Level 0 gives the shared not-reached text,
     * levels 1 to 4 their own text, and any other level the final text; an unknown skill gives an
     * empty string. The text is wrapped at 146 px. With updateTiers set, skillTiers is recomputed
     * for all four skills: level 0 gives 2, levels 1 to 3 give 0, and anything else gives 1.
     */
    private static String[] buildDescription(int skill, int level, boolean updateTiers) {
        String text = "";
        switch (skill) {
        case 0:
            if (level == 0) {
                text = "$ph\u00e1p b\u1ea3o $ch\u01b0a \u0111\u1ea1t \u0111\u01b0\u1ee3c";
                break;
            }
            if (level == 1) {
                text = "$ki\u1ebfm g\u1ed7 \u0111\u00e0o $l\u1ef1c c\u00f4ng k\u00edch+20%,t\u1ed1c \u0111\u1ed9+1";
                break;
            }
            if (level == 2) {
                text = "$ki\u1ebfm g\u1ed7 \u0111\u00e0o $l\u1ef1c c\u00f4ng k\u00edch+30%,t\u1ed1c \u0111\u1ed9+2,b\u1ea1o k\u00edch x\u00e1c su\u1ea5t+10%,b\u1ea1o \u0111\u00e1nh cho b\u1ecb th\u01b0\u01a1ng h\u1ea1i 2 l\u1ea7n \u0111\u00edch b\u00ecnh th\u01b0\u1eddng c\u00f4ng k\u00edch";
                break;
            }
            if (level == 3) {
                text = "$ki\u1ebfm g\u1ed7 \u0111\u00e0o $l\u1ef1c c\u00f4ng k\u00edch+40%,t\u1ed1c \u0111\u1ed9+4,b\u1ea1o k\u00edch x\u00e1c su\u1ea5t+20%,b\u1ea1o \u0111\u00e1nh cho b\u1ecb th\u01b0\u01a1ng h\u1ea1i 3 l\u1ea7n \u0111\u00edch b\u00ecnh th\u01b0\u1eddng c\u00f4ng k\u00edch";
                break;
            }
            if (level == 4) {
                text = "$ph\u1ee5c ma x\u1eed $l\u1ef1c c\u00f4ng k\u00edch+50%,c\u00f4ng k\u00edch s\u1ed1 l\u1ea7n+1,b\u1ea1o k\u00edch x\u00e1c su\u1ea5t+30%,b\u1ea1o \u0111\u00e1nh cho b\u1ecb th\u01b0\u01a1ng h\u1ea1i 4 l\u1ea7n c\u00f4ng k\u00edch";
                break;
            }
            text = "$ph\u1ee5c ma x\u1eed $l\u1ef1c c\u00f4ng k\u00edch+80%,c\u00f4ng k\u00edch s\u1ed1 l\u1ea7n+2,b\u1ea1o k\u00edch x\u00e1c su\u1ea5t+40%,b\u1ea1o \u0111\u00e1nh cho b\u1ecb th\u01b0\u01a1ng h\u1ea1i 5 l\u1ea7n c\u00f4ng k\u00edch";
            break;
        case 1:
            if (level == 0) {
                text = "$ph\u00e1p b\u1ea3o $ch\u01b0a \u0111\u1ea1t \u0111\u01b0\u1ee3c";
                break;
            }
            if (level == 1) {
                text = "$huy\u1ec1n v\u0169 \u1ea5n $ph\u00f2ng ng\u1ef1 l\u1ef1c+25%";
                break;
            }
            if (level == 2) {
                text = "$huy\u1ec1n v\u0169 \u1ea5n $ph\u00f2ng ng\u1ef1 l\u1ef1c+30%,t\u1ed5n th\u01b0\u01a1ng kho\u00e1t mi\u1ec5n+5%";
                break;
            }
            if (level == 3) {
                text = "$huy\u1ec1n v\u0169 \u1ea5n $ph\u00f2ng ng\u1ef1 l\u1ef1c+35%,t\u1ed5n th\u01b0\u01a1ng kho\u00e1t mi\u1ec5n+7%";
                break;
            }
            if (level == 4) {
                text = "$l\u0103ng ti\u00eau ch\u00e2u $ph\u00f2ng ng\u1ef1 l\u1ef1c+40%,b\u1eafn ng\u01b0\u1ee3c 30% t\u1ed5n th\u01b0\u01a1ng v\u1eadt l\u00fd ";
                break;
            }
            text = "$l\u0103ng ti\u00eau ch\u00e2u $ph\u00f2ng ng\u1ef1 l\u1ef1c+60%,b\u1eafn ng\u01b0\u1ee3c 30% t\u1ed5n th\u01b0\u01a1ng v\u1eadt l\u00fd,b\u1eafn ng\u01b0\u1ee3c 20% \u0111\u00edch t\u1ed5n th\u01b0\u01a1ng k\u1ef9 n\u0103ng";
            break;
        case 2:
            if (level == 0) {
                text = "$ph\u00e1p b\u1ea3o $ch\u01b0a \u0111\u1ea1t \u0111\u01b0\u1ee3c";
                break;
            }
            if (level == 1) {
                text = "$t\u1ee5 b\u1ea3o b\u1ed3n $ti\u1ec1n r\u01a1i xu\u1ed1ng+15%";
                break;
            }
            if (level == 2) {
                text = "$t\u1ee5 b\u1ea3o b\u1ed3n $v\u1eadt ph\u1ea9m r\u01a1i xu\u1ed1ng t\u1ef7 s\u1ed1+10%,ti\u1ec1n r\u01a1i xu\u1ed1ng+20%,\u0111\u1ea1t \u0111\u01b0\u1ee3c kinh nghi\u1ec7m+10%";
                break;
            }
            if (level == 3) {
                text = "$t\u1ee5 b\u1ea3o b\u1ed3n $v\u1eadt ph\u1ea9m r\u01a1i xu\u1ed1ng t\u1ef7 s\u1ed1+12%,ti\u1ec1n r\u01a1i xu\u1ed1ng+25%,\u0111\u1ea1t \u0111\u01b0\u1ee3c kinh nghi\u1ec7m+25%";
                break;
            }
            if (level == 4) {
                text = "$c\u00e0n kh\u00f4n gi\u1edbi $v\u1eadt ph\u1ea9m r\u01a1i xu\u1ed1ng t\u1ef7 s\u1ed1+15%,kim ti\u1ec1n r\u01a1i xu\u1ed1ng+30%,\u0111\u1ea1t \u0111\u01b0\u1ee3c kinh nghi\u1ec7m+40%";
                break;
            }
            text = "$c\u00e0n kh\u00f4n gi\u1edbi $v\u1eadt ph\u1ea9m r\u01a1i xu\u1ed1ng t\u1ef7 s\u1ed1+18%,kim ti\u1ec1n r\u01a1i xu\u1ed1ng+50%,\u0111\u1ea1t \u0111\u01b0\u1ee3c kinh nghi\u1ec7m tr\u1ecb gi\u00e1+60%";
            break;
        case 3:
            if (level == 0) {
                text = "$ph\u00e1p b\u1ea3o $ch\u01b0a \u0111\u1ea1t \u0111\u01b0\u1ee3c";
                break;
            }
            if (level == 1) {
                text = "$k\u00ednh \u0111\u1ed3ng xanh  $sinh m\u1ea1ng th\u01b0\u1ee3ng h\u1ea1n+150";
                break;
            }
            if (level == 2) {
                text = "$k\u00ednh \u0111\u1ed3ng xanh $sinh m\u1ea1ng th\u01b0\u1ee3ng h\u1ea1n+210,n\u1ed9i l\u1ef1c th\u01b0\u1ee3ng h\u1ea1n+60";
                break;
            }
            if (level == 3) {
                text = "$k\u00ednh \u0111\u1ed3ng xanh $sinh m\u1ea1ng th\u01b0\u1ee3ng h\u1ea1n+260,n\u1ed9i l\u1ef1c th\u01b0\u1ee3ng h\u1ea1n+80";
                break;
            }
            if (level == 4) {
                text = "$l\u1ee5c h\u1ee3p k\u00ednh $sinh m\u1ea1ng th\u01b0\u1ee3ng h\u1ea1n+300,n\u1ed9i l\u1ef1c th\u01b0\u1ee3ng h\u1ea1n+110,m\u1ed7i hi\u1ec7p t\u1ef1 \u0111\u1ed9ng h\u1ed3i ph\u1ee5c 30% sinh m\u1ea1ng";
                break;
            }
            text = "$l\u1ee5c h\u1ee3p k\u00ednh $sinh m\u1ea1ng th\u01b0\u1ee3ng h\u1ea1n+360,n\u1ed9i l\u1ef1c th\u01b0\u1ee3ng h\u1ea1n+140,m\u1ed7i hi\u1ec7p t\u1ef1 \u0111\u1ed9ng h\u1ed3i ph\u1ee5c 80% sinh m\u1ea1ng c\u00f9ng 50% n\u1ed9i l\u1ef1c";
            break;
        default:
            break;
        }
        String[] lines = TextUtil.wrap(text, 146);
        if (updateTiers) {
            for (int i = 0; i < skillLevels.length; i++) {
                if (skillLevels[i] == 0) {
                    skillTiers[i] = 2;
                } else if (skillLevels[i] >= 1 && skillLevels[i] <= 3) {
                    skillTiers[i] = 0;
                } else {
                    skillTiers[i] = 1;
                }
            }
            return lines;
        }
        return lines;
    }

    /**
     * Sets statusText for the skill page. It is empty when the skill is at level 0; otherwise it
     * is the first hero, in heroNames order, whose slot holds the skill plus a suffix, or the
     * fallback text the loop leaves when no slot holds it.
     */
    private static void updateStatusText(int skill) {
        if (skillLevels[skill] == 0) {
            statusText = "";
            return;
        }
        for (int i = 0; i < skillSlots.length; i++) {
            if (skillSlots[i][1] == skill) {
                statusText = new StringBuffer().append(ItemData.heroNames[i]).append("\u0111\u00e3 trang b\u1ecb").toString();
                return;
            }
            statusText = "kh\u00f4ng trang b\u1ecb";
        }
    }

    /**
     * Adds the equipped skill's bonus on top of the current values, so each call adds again.
     * Percent bonuses use integer division: column 0 at 150 with skill 0 level 2 gains
     * 150 * 30 / 100 = 45. Skill 2 changes no column here, and levels outside 1..5 add nothing.
     */
    public static void applySkillBonus(int hero) {
        switch (skillSlots[hero][1]) {
        case 0:
            if (skillLevels[0] == 1) {
                ItemData.currentStats[hero][0] += ItemData.currentStats[hero][0] * 20 / 100;
                // Column 5 gains a flat 1, 2 or 4 only at levels 1 to 3.
                ItemData.currentStats[hero][5]++;
                return;
            }
            if (skillLevels[0] == 2) {
                ItemData.currentStats[hero][0] += ItemData.currentStats[hero][0] * 30 / 100;
                ItemData.currentStats[hero][5] += 2;
                ItemData.currentStats[hero][6] += 10;
                return;
            }
            if (skillLevels[0] == 3) {
                ItemData.currentStats[hero][0] += ItemData.currentStats[hero][0] * 40 / 100;
                ItemData.currentStats[hero][5] += 4;
                ItemData.currentStats[hero][6] += 20;
                return;
            }
            if (skillLevels[0] == 4) {
                ItemData.currentStats[hero][0] += ItemData.currentStats[hero][0] * 50 / 100;
                ItemData.currentStats[hero][6] += 30;
                return;
            }
            if (skillLevels[0] == 5) {
                ItemData.currentStats[hero][0] += ItemData.currentStats[hero][0] * 80 / 100;
                ItemData.currentStats[hero][6] += 40;
                return;
            }
            break;
        case 1:
            if (skillLevels[1] == 1) {
                ItemData.currentStats[hero][1] += ItemData.currentStats[hero][1] * 25 / 100;
                return;
            }
            if (skillLevels[1] == 2) {
                ItemData.currentStats[hero][1] += ItemData.currentStats[hero][1] * 30 / 100;
                return;
            }
            if (skillLevels[1] == 3) {
                ItemData.currentStats[hero][1] += ItemData.currentStats[hero][1] * 35 / 100;
                return;
            }
            if (skillLevels[1] == 4) {
                ItemData.currentStats[hero][1] += ItemData.currentStats[hero][1] * 40 / 100;
                return;
            }
            if (skillLevels[1] == 5) {
                ItemData.currentStats[hero][1] += ItemData.currentStats[hero][1] * 60 / 100;
                return;
            }
            break;
        case 2:
            return;
        case 3:
            // Skill 3 adds flat amounts rather than percentages; level 1 adds to column 2 only.
            if (skillLevels[3] == 1) {
                ItemData.currentStats[hero][2] += 150;
                return;
            }
            if (skillLevels[3] == 2) {
                ItemData.currentStats[hero][2] += 210;
                ItemData.currentStats[hero][3] += 60;
                return;
            }
            if (skillLevels[3] == 3) {
                ItemData.currentStats[hero][2] += 260;
                ItemData.currentStats[hero][3] += 80;
                return;
            }
            if (skillLevels[3] == 4) {
                ItemData.currentStats[hero][2] += 300;
                ItemData.currentStats[hero][3] += 110;
                return;
            }
            if (skillLevels[3] == 5) {
                ItemData.currentStats[hero][2] += 360;
                ItemData.currentStats[hero][3] += 140;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Gives skill to hero. A hero already holding that skill takes this hero's previous icon and
     * skill, so slots swap and, while every change goes through here, each skill stays in at most
     * one slot. For example, if hero 1 holds skill 2 and hero 0 holds skill 3, equipping 2 on hero
     * 0 leaves hero 1 with 3. The icon is 115 + 2 * skill at levels 1 to 3 and one higher
     * otherwise, so skill 1 at level 4 gets 118.
     */
    private static void equipSkill(int hero, int skill) {
        for (int i = 0; i < skillSlots.length; i++) {
            if (skillSlots[i][1] == skill) {
                skillSlots[i][1] = skillSlots[hero][1];
                skillSlots[i][0] = skillSlots[hero][0];
            }
        }
        if (skillLevels[skill] >= 1 && skillLevels[skill] <= 3) {
            if (skill == 0) {
                skillSlots[hero][0] = 115;
            } else if (skill == 1) {
                skillSlots[hero][0] = 117;
            } else if (skill == 2) {
                skillSlots[hero][0] = 119;
            } else if (skill == 3) {
                skillSlots[hero][0] = 121;
            }
            skillSlots[hero][1] = skill;
        } else {
            if (skill == 0) {
                skillSlots[hero][0] = 116;
            } else if (skill == 1) {
                skillSlots[hero][0] = 118;
            } else if (skill == 2) {
                skillSlots[hero][0] = 120;
            } else if (skill == 3) {
                skillSlots[hero][0] = 122;
            }
            skillSlots[hero][1] = skill;
        }
        updateStatusText(skill);
    }

    /**
     * Level-up page. At depth 1 only the prompt lines are shown. Otherwise it draws the portrait,
     * name, rank icon (113 while upgradeLevels is -1) and experience, then either the completion
     * text at the top level or the remaining levels. Row i shows level upgradeLevels + 1 +
     * scrollOffset + i, so a hero at level 2 with offset 1 sees levels 4 to 7.
     */
    private static void paintUpgradePage(Graphics graphics) {
        Painter.beginFrame(graphics, true, true);
        if (subState != -1 && subState != 0) {
            if (subState == 1) {
                for (int i = 0; i < upgradeLineCount; i++) {
                    Painter.drawString(graphics, upgradeLines[i], 42, 81 + i * TextUtil.lineSpacing, 20, 15526577);
                }
                return;
            }
            return;
        }
        Painter.drawPanel(graphics, 42, 81, 40, 50, 6);
        partyMembers[itemIndex].paint(graphics);
        if (subState == 0 && partyCount > 1) {
            Painter.drawSlider(graphics, 111, 91, 60, animTick >> 3, false);
        }
        paintNameBox(graphics, 111, 86, 60, ItemData.portraitIds[partyIndices[itemIndex]], true);
        Painter.drawPanel(graphics, 87, 111, 108, 20, 0);
        Painter.drawIcon(graphics, Resources.icons[112], 94, 121, 3085102, 6);
        if (upgradeLevels[partyIndices[itemIndex]] == -1) {
            Painter.drawIcon(graphics, Resources.icons[113], 154, 121, 3085102, 6);
        } else {
            Painter.drawIcon(graphics, Resources.icons[upgradeIconIds[upgradeLevels[partyIndices[itemIndex]]]], 154, 121, 3085102, 6);
        }
        paintExperienceBox(graphics);
        if (upgradeLevels[partyIndices[itemIndex]] + 1 == upgradeIconIds.length) {
            Painter.drawPanel(graphics, 42, 136, 156, 96, 0);
            for (int i = 0; i < upgradeLineCount; i++) {
                Painter.drawString(graphics, upgradeLines[i], 120, 141 + i * TextUtil.lineSpacing, 17, 3085102);
            }
            return;
        }
        for (int i = 0; i < rowsPerPage; i++) {
            Painter.drawPanel(graphics, 42, 136 + i * 24, 146, 24, 0);
            if (i + scrollOffset + upgradeLevels[partyIndices[itemIndex]] + 1 <= upgradeIconIds.length - 1) {
                Painter.drawIcon(graphics, Resources.icons[upgradeIconIds[i + scrollOffset + upgradeLevels[partyIndices[itemIndex]] + 1]], 110,
                        136 + i * 24 + 12, 3085102, 3);
            }
        }
        if (subState == 0) {
            // The cursor row is upgradeLevel minus the first shown level. With the hero at level
            // 2, offset 1 and upgradeLevel 5, it is row 1 at y 160.
            paintCursor(graphics, 40, 24 * (upgradeLevel - scrollOffset - upgradeLevels[partyIndices[itemIndex]] - 1) + 81 + 50 + 5, 150, 24,
                    -(animTick >> 3));
        }
        // The scrollbar length is the number of levels left, 10 - (upgradeLevels + 1), and its
        // position is upgradeLevel relative to the first level left.
        Painter.drawScrollbar(graphics, 190, 136, 24 * rowsPerPage,
                subState == 0 ? upgradeIconIds.length - upgradeLevels[partyIndices[itemIndex]] - 1 : 0,
                upgradeLevel - upgradeLevels[partyIndices[itemIndex]] - 1);
    }

    /**
     * Level-up input. At depth 0, 4112 and 8256 change the hero and put the cursor on that hero's
     * next level; 16388 and 33024 move it between the next level and 9, scrolling past the visible
     * rows. 131072 or 65568 build the prompt and go to depth 1 unless the hero is at the top. At
     * depth 1 those keys buy the level and 262144 returns.
     */
    private static void handleLevelUp() {
        if (subState == 0) {
            if (GameState.keyPressed(262144)) {
                subState = -1;
                upgradeLevel = 0;
                scrollOffset = 0;
                itemIndex = 0;
                buildUpgradeText(-1);
                return;
            }
            if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568)) {
                if (GameState.keyPressed(4112)) {
                    itemIndex--;
                    if (itemIndex < 0) {
                        itemIndex = partyCount - 1;
                    }
                    placeMember(itemIndex, ScreenLayout.centerX() + 42 + 20, ScreenLayout.centerY() + 81 - 4 + 50);
                    // The cursor starts one past upgradeLevels, which is -1 before any purchase,
                    // so a new hero starts on level 0.
                    upgradeLevel = upgradeLevels[partyIndices[itemIndex]] + 1;
                    scrollOffset = 0;
                    buildUpgradeText(-1);
                    return;
                }
                if (GameState.keyPressed(8256)) {
                    itemIndex++;
                    if (itemIndex > partyCount - 1) {
                        itemIndex = 0;
                    }
                    placeMember(itemIndex, ScreenLayout.centerX() + 42 + 20, ScreenLayout.centerY() + 81 - 4 + 50);
                    upgradeLevel = upgradeLevels[partyIndices[itemIndex]] + 1;
                    scrollOffset = 0;
                    buildUpgradeText(-1);
                    return;
                }
                if (GameState.keyPressed(16388)) {
                    upgradeLevel--;
                    if (upgradeLevel < upgradeLevels[partyIndices[itemIndex]] + 1) {
                        upgradeLevel = upgradeLevels[partyIndices[itemIndex]] + 1;
                        return;
                    }
                    // Scroll up when the cursor moves above the first visible row, which happens
                    // when upgradeLevel - scrollOffset equals the hero's level, and only while
                    // upgradeLevel is below 10 - rowsPerPage.
                    if (upgradeLevel < upgradeIconIds.length - rowsPerPage
                            && upgradeLevel - scrollOffset == -1 + upgradeLevels[partyIndices[itemIndex]] + 1) {
                        scrollOffset--;
                        return;
                    }
                } else if (GameState.keyPressed(33024)) {
                    upgradeLevel++;
                    if (upgradeLevel > upgradeIconIds.length - 1) {
                        upgradeLevel = upgradeIconIds.length - 1;
                        return;
                    }
                    // Scroll down when the cursor passes the last visible row. With the hero at -1
                    // and offset 0, moving to level 4 makes upgradeLevel - scrollOffset equal
                    // rowsPerPage, so the offset becomes 1.
                    if (upgradeLevel > rowsPerPage - 1 + upgradeLevels[partyIndices[itemIndex]] + 1
                            && upgradeLevel - scrollOffset == rowsPerPage + upgradeLevels[partyIndices[itemIndex]] + 1) {
                        scrollOffset++;
                        return;
                    }
                }
            } else if (upgradeLevels[partyIndices[itemIndex]] != upgradeIconIds.length - 1) {
                buildUpgradeText(upgradeLevel + 1);
                subState = 1;
                return;
            }
        } else if (subState == 1) {
            if (GameState.keyPressed(131072) || GameState.keyPressed(65568)) {
                // Only the next level can be bought: the hero's current level must be at least
                // upgradeLevel - 1.
                if (upgradeLevels[partyIndices[itemIndex]] < upgradeLevel - 1) {
                    Painter.showMessage("kh\u00f4ng \u0111\u1ea1t t\u1edbi tu ti\u00ean c\u1ea5p b\u1eadc", 16711680);
                    return;
                }
                // The cost is upgradeRequirements[upgradeLevel] experience, and the bonus uses
                // multiplier upgradeLevel + 1, the same multiplier as the prompt. For example,
                // level 2 costs 30 and adds 3 times each bonus, so column 0 gains 90. recalcStats
                // runs after the bonus so the new base values take effect.
                if (upgradeRequirements[upgradeLevel] <= ItemData.getExperience()) {
                    ItemData.addExperience(-upgradeRequirements[upgradeLevel]);
                    applyUpgradeBonus(partyIndices[itemIndex], upgradeLevel + 1, 1);
                    ItemData.recalcStats(partyIndices[itemIndex]);
                    upgradeLevels[partyIndices[itemIndex]] = upgradeLevel;
                    upgradeLevel++;
                    Painter.showMessage("th\u0103ng c\u1ea5p th\u00e0nh c\u00f4ng", 16711680);
                    return;
                }
                Painter.showMessage("l\u1ecbch l\u00e3m ch\u01b0a \u0111\u1ee7", 16711680);
                return;
            }
            if (GameState.keyPressed(262144)) {
                subState = 0;
            }
        }
    }

    /**
     * Builds upgradeLines. An argument of -1 gives the completion text wrapped at 136 px; any
     * other value is the bonus multiplier for the prompt about upgradeLevel, wrapped at 156 px.
     * Bonuses are listed as columns 2, 3, 0, 1 and 5 times the multiplier, with column 4 left out.
     * Level 0 uses a fixed rank word and other levels rankNames[upgradeLevel - 1]. For
     * upgradeLevel 2 with multiplier 3 it lists 180, 108, 90, 30 and 3, with a cost of 30.
     */
    private static void buildUpgradeText(int multiplierLevel) {
        if (multiplierLevel == -1) {
            upgradeText = new StringBuffer().append("$ch\u00fac m\u1eebng ng\u00e0i!$").append(ItemData.heroNames[partyIndices[itemIndex]])
                    .append("\u0111\u00e3 tu luy\u1ec7n t\u1edbi c\u1ea3nh gi\u1edbi t\u1ed1i cao .").toString();
            upgradeLines = TextUtil.wrap(upgradeText, 136);
            upgradeLineCount = upgradeLines.length;
            return;
        }
        if (upgradeLevel == 0) {
            upgradeText = new StringBuffer().append("$c\u1ea7n tu ti\u00ean c\u1ea5p b\u1eadc : v\u00f4 $sinh m\u1ea1ng+")
                    .append(upgradeBonuses[2] * multiplierLevel).append(",ma l\u1ef1c+").append(upgradeBonuses[3] * multiplierLevel)
                    .append(",c\u00f4ng k\u00edch+").append(upgradeBonuses[0] * multiplierLevel).append(",ph\u00f2ng ng\u1ef1+")
                    .append(upgradeBonuses[1] * multiplierLevel).append(",t\u1ed1c \u0111\u1ed9+").append(upgradeBonuses[5] * multiplierLevel)
                    .append(". th\u0103ng c\u1ea5p c\u1ea7n").append(upgradeRequirements[upgradeLevel])
                    .append("c\u00e1 tinh ph\u00e1ch,c\u00f3 th\u0103ng c\u1ea5p?").toString();
        } else {
            upgradeText = new StringBuffer().append("$c\u1ea7n tu ti\u00ean c\u1ea5p b\u1eadc :").append(rankNames[upgradeLevel - 1])
                    .append("$sinh m\u1ea1ng+").append(upgradeBonuses[2] * multiplierLevel).append(",ma l\u1ef1c+")
                    .append(upgradeBonuses[3] * multiplierLevel).append(",c\u00f4ng k\u00edch+").append(upgradeBonuses[0] * multiplierLevel)
                    .append(",ph\u00f2ng ng\u1ef1+").append(upgradeBonuses[1] * multiplierLevel).append(",t\u1ed1c \u0111\u1ed9+")
                    .append(upgradeBonuses[5] * multiplierLevel).append(". th\u0103ng c\u1ea5p c\u1ea7n").append(upgradeRequirements[upgradeLevel])
                    .append("c\u00e1 tinh ph\u00e1ch,c\u00f3 th\u0103ng c\u1ea5p?").toString();
        }
        upgradeLines = TextUtil.wrap(upgradeText, 156);
        upgradeLineCount = upgradeLines.length;
    }

    /**
     * With single equal to 1, adds upgradeBonuses times level once to both baseStats and
     * battleStats for columns 0 to 5. Any other value adds to baseStats only the sum over steps
     * from level down to 1, so for level 3 column 0 gains 30 * (3 + 2 + 1) = 180.
     */
    private static void applyUpgradeBonus(int hero, int level, int single) {
        if (single == 1) {
            for (int stat = 0; stat < upgradeBonuses.length; stat++) {
                ItemData.baseStats[hero][stat] += upgradeBonuses[stat] * level;
                ItemData.battleStats[hero][stat] += upgradeBonuses[stat] * level;
            }
            return;
        }
        for (int stat = 0; stat < upgradeBonuses.length; stat++) {
            for (int step = level; step > 0; step--) {
                ItemData.baseStats[hero][stat] += upgradeBonuses[stat] * step;
            }
        }
    }

    /**
     * At depth 0 it draws six entries 25 px apart, centred in 320 px: (320 - 150) / 2 = 85, so
     * entry i starts at y 85 + 25i. Entry 0 always uses colour 16711680. At depth 1 it draws the
     * page of systemMenuIds[itemIndex]: the save icon for 5, volume for 6, help for 7 and icon 33
     * for 8.
     */
    private static void paintSystemMenu(Graphics graphics) {
        if (subState == 0) {
            Painter.beginFrame(graphics, true, true);
            for (int i = 0; i < systemMenuIds.length; i++) {
                Painter.drawPanel(graphics, 75, (320 - systemMenuIds.length * 25) / 2 + i * 25, 90, 20, i == itemIndex ? 0 : 2);
                Painter.drawIcon(graphics, Resources.icons[systemMenuIds[i]], 120, (320 - systemMenuIds.length * 25) / 2 + i * 25 + 11,
                        i == 0 ? 16711680 : i == itemIndex ? 3085102 : 15526577, 3);
            }
            return;
        }
        switch (systemMenuIds[itemIndex]) {
        case 5:
            Painter.beginFrame(graphics, true, true);
            Painter.drawPanel(graphics, 40, 130, 160, 60, 0);
            Painter.drawIcon(graphics, Resources.icons[statusIconId], 120, 160, 3085102, 3);
            return;
        case 6:
            Painter.beginFrame(graphics, true, false);
            paintVolume(graphics);
            return;
        case 7:
            Painter.beginFrame(graphics, true, true);
            paintHelpText(graphics);
            return;
        case 8:
            Painter.beginFrame(graphics, true, true);
            Painter.drawPanel(graphics, 40, 130, 160, 60, 0);
            Painter.drawIcon(graphics, Resources.icons[33], 120, 160, 3085102, 3);
            break;
        default:
            break;
        }
    }

    /**
     * System menu input. At depth 0, 262144 changes to screen 10, 16388 and 33024 step entries
     * with wrap-around, and confirm acts on the entry id then moves to depth 1. The exceptions are
     * 101, which restarts the scene in mode 1, and 5 while Painter.saveBlocked is set. Depth 1
     * handles the chosen entry.
     */
    private static void handleSystemMenuInput() {
        if (subState == 0) {
            if (GameState.keyPressed(262144)) {
                GameState.changeScreen(10);
                return;
            }
            if (GameState.keyPressed(196640)) {
                switch (systemMenuIds[itemIndex]) {
                case 0:
                case 100:
                    GameState.openScreen(1, true);
                    break;
                case 1:
                case 101:
                    enterMode(1);
                    return;
                case 5:
                    if (Painter.saveBlocked) {
                        Painter.showMessage("kh\u00f4ng th\u1ec3 l\u01b0u tr\u1eef", 3085102);
                        return;
                    }
                    refreshStatusIcon();
                    break;
                case 7:
                    loadHelpText();
                    slotIndex = 0;
                    break;
                default:
                    break;
                }
                subState = 1;
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(16388)) {
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = systemMenuIds.length - 1;
                }
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(33024)) {
                itemIndex++;
                if (itemIndex > systemMenuIds.length - 1) {
                    itemIndex = 0;
                }
                needsRedraw = true;
                return;
            }
        } else {
            switch (systemMenuIds[itemIndex]) {
            case 5:
                // After a save, saveBusy keeps the result icon up until a key in 458784 is
                // pressed. Mode 3 opened straight on this entry, so leaving it closes the scene.
                if (saveBusy) {
                    if (GameState.keyPressed(458784)) {
                        if (mode == 3) {
                            exitScene();
                        } else {
                            subState = 0;
                        }
                        needsRedraw = true;
                        return;
                    }
                    break;
                }
                if (GameState.keyPressed(196640)) {
                    // GameState.saveSlot is cast to byte; saveGame writes only for slots 0 and 1.
                    saveGame((byte) GameState.saveSlot);
                    needsRedraw = true;
                    return;
                }
                if (GameState.keyPressed(262144)) {
                    if (mode == 3) {
                        exitScene();
                    } else {
                        subState = 0;
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 6:
                if (GameState.keyPressed(196640)) {
                    subState = 0;
                    needsRedraw = true;
                    return;
                }
                if (GameState.keyPressed(8256)) {
                    // Volume stays within 0 to 8, the eight bars paintVolume draws, and each
                    // change is pushed to the sound player at once.
                    if (Resources.volume < 8) {
                        Resources.volume++;
                        Resources.updateVolume(Resources.soundPlayer);
                    }
                    needsRedraw = true;
                    return;
                }
                if (GameState.keyPressed(4112)) {
                    if (Resources.volume > 0) {
                        Resources.volume--;
                        Resources.updateVolume(Resources.soundPlayer);
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 7:
                // Help scrolls on keyHeld, so it keeps moving while the key stays down, within 0
                // to textScrollMax - 1.
                if (GameState.keyHeld(16388)) {
                    if (textScroll > 0) {
                        textScroll--;
                    }
                    needsRedraw = true;
                    return;
                }
                if (GameState.keyHeld(33024)) {
                    if (textScroll < textScrollMax - 1) {
                        textScroll++;
                    }
                    needsRedraw = true;
                    return;
                }
                if (GameState.keyPressed(458784)) {
                    subState = 0;
                    needsRedraw = true;
                    return;
                }
                break;
            case 8:
                if (GameState.keyPressed(262144)) {
                    subState = 0;
                    needsRedraw = true;
                    return;
                }
                if (GameState.keyPressed(196640)) {
                    GameState.runAction((byte) 13);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * saveBusy is set first so input waits for acknowledgement; then GameState prepares and writes
     * the record for slot 0 or 1. statusIconId becomes 37 when saveRecord returns true and 38
     * otherwise. Any other slot leaves the icon unchanged but still sets saveBusy.
     */
    private static void saveGame(byte slot) {
        saveBusy = true;
        GameState.prepareSave();
        switch (slot) {
        case 0:
            if (GameState.saveRecord("ws_l1")) {
                statusIconId = 37;
                return;
            }
            statusIconId = 38;
            return;
        case 1:
            if (GameState.saveRecord("ws_l2")) {
                statusIconId = 37;
                return;
            }
            statusIconId = 38;
            break;
        default:
            break;
        }
    }

    private static void loadHelpText() {
        GameState.textLines = TextUtil.wrap(TextUtil.helpText, 152);
        textScroll = 0;
        GameState.textPageCount = GameState.textLines.length - 6 + 1;
        if (GameState.textPageCount > 0) {
            textScrollMax = (short) GameState.textPageCount;
            textVisibleLines = 6;
            return;
        }
        textScrollMax = 1;
        textVisibleLines = (short) GameState.textLines.length;
    }

    /**
     * Lines are 24 px apart from y 86, starting at line textScroll, with textVisibleLines lines
     * drawn.
     */
    private static void paintHelpText(Graphics graphics) {
        Painter.drawScrollbar(graphics, 189, 79, 158, textScrollMax, textScroll);
        Painter.drawTextBackground(graphics);
        for (int i = 0; i < textVisibleLines; i++) {
            Painter.drawString(graphics, GameState.textLines[i + textScroll], 42, 86 + i * 24, 20, 15526577);
        }
    }

    /**
     * Eight bars growing by 2 px: bar i is (1 + i) * 2 tall from y 161 + (7 - i) * 2, so every bar
     * ends at y 177. Bars below Resources.volume are filled with colour 16776960, the rest with 0.
     */
    public static void paintVolume(Graphics graphics) {
        Painter.drawPanel(graphics, 50, 130, 140, 60, 0);
        Painter.drawIcon(graphics, Resources.icons[6], 120, 158, 3085102, 33);
        for (int i = 0; i < 8; i++) {
            Painter.fillRect(graphics, 80 + i * 10, 161 + (7 - i) * 2, 9, (1 + i) * 2, i < Resources.volume ? 16776960 : 0);
        }
        Painter.drawSlider(graphics, 70, 160, 100, animTick >> 3, false);
    }

    /**
     * Opens the count dialog over any overlay. type chooses what confirm does in
     * handleDialogInput, max bounds the count, and unitPrice is the price of one item as already
     * multiplied. The count starts at 1, and clearKeys stops the opening key from also confirming.
     */
    private static void openDialog(byte type, int max, int itemId, int unitPrice, boolean refresh) {
        overlayActive = false;
        dialogOpen = true;
        dialogType = type;
        dialogCount = 1;
        dialogMax = max;
        dialogItemId = itemId;
        dialogUnitPrice = unitPrice;
        dialogRefresh = refresh;
        GameState.clearKeys();
    }

    /**
     * Draws the header icon for the type, the count, a slider when more than one is allowed, and,
     * for types other than 0, the total unitPrice * count.
     */
    private static void paintDialog(Graphics graphics) {
        if (dialogOpen) {
            Painter.drawPanel(graphics, 42, 81, 156, 72, 0);
            Painter.drawIcon(graphics, Resources.icons[dialogIconIds[dialogType]], 120, 88, 3085102, 24);
            Painter.drawIcon(graphics, Resources.icons[42], 120, 88, 3085102, 20);
            Painter.drawDigits(graphics, dialogCount, 120, 109, 2, 2, 17);
            if (dialogMax > 1) {
                Painter.drawSlider(graphics, 100, 106, 40, animTick >> 3, false);
            }
            if (dialogType != 0) {
                paintPriceBox(graphics, 124, dialogUnitPrice * dialogCount);
            }
        }
    }

    /**
     * Count dialog input. 4112 and 8256 step the count from 1 to dialogMax with wrap-around, and
     * 262144 closes it. Confirm closes it and acts: type 1 buys, type 2 pays the total, and type 0
     * pays nothing. Types 0 and 2 then remove count items and rebuild the current category list,
     * returning to the category column when it empties.
     */
    private static void handleDialogInput() {
        if (Painter.busy || Painter.locked) {
            return;
        }
        if (GameState.keyPressed(262144)) {
            dialogOpen = false;
        } else {
            if (GameState.keyPressed(4112)) {
                if (dialogMax > 1) {
                    dialogCount--;
                    if (dialogCount < 1) {
                        dialogCount = dialogMax;
                    }
                }
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(8256)) {
                if (dialogMax > 1) {
                    dialogCount++;
                    if (dialogCount > dialogMax) {
                        dialogCount = 1;
                    }
                }
                needsRedraw = true;
                return;
            }
            if (!GameState.keyPressed(196640)) {
                return;
            }
            dialogOpen = false;
            switch (dialogType) {
            case 0:
                break;
            case 1:
                // For example, unit price 25 and count 4 need 100 money. The money is taken only
                // after the bag check passes, so a full bag costs nothing.
                if (dialogUnitPrice * dialogCount <= ItemData.getMoney()) {
                    if (ItemData.isBagFull(1)) {
                        Painter.showMessage("tui kh\u00f4ng gian ch\u01b0a \u0111\u1ee7", 16711680);
                        needsRedraw = true;
                        return;
                    }
                    ItemData.addMoney(-(dialogUnitPrice * dialogCount));
                    ItemData.addItem(dialogItemId, dialogCount, true);
                    Painter.showMessage("mua th\u00e0nh c\u00f4ng", 3085102);
                    if (dialogRefresh) {
                        GameState.onPurchase();
                    }
                    needsRedraw = true;
                    return;
                }
                Painter.showMessage("ti\u1ec1n ch\u01b0a \u0111\u1ee7", 16711680);
                needsRedraw = true;
                return;
            case 2:
                ItemData.addMoney(dialogUnitPrice * dialogCount);
                break;
            default:
                needsRedraw = true;
                return;
            }
            ItemData.removeItem(slotIndex, dialogCount);
            rowIndex = 0;
            scrollOffset = 0;
            slotIndex = 0;
            selectTab(itemIndex, false);
            if (visibleCount == 0) {
                subState = 0;
            }
        }
        needsRedraw = true;
    }

    /**
     * Opens the plain option list with the given ids and clears the other overlay modes; reinforce
     * set opens the reinforce panel instead. clearKeys stops the opening key from picking the
     * first option at once.
     */
    private static void openOptions(int[] ids, boolean reinforce) {
        overlayActive = true;
        targetSelectActive = false;
        detailPanelOpen = false;
        reinforcePanelOpen = reinforce;
        optionIndex = 0;
        optionIds = ids;
        optionCount = optionIds.length;
        lockedOwner = -1;
        GameState.clearKeys();
    }

    /**
     * For a skill every party member is offered. For an item owned by one hero only that hero is
     * offered, and lockedOwner makes the up/down keys do nothing. A shared item (-1) offers
     * everyone. An owner outside the party gets a message instead.
     */
    private static void openTargetSelect() {
        if (skillPending) {
            targetSelectActive = true;
            overlayActive = true;
            optionIndex = 0;
            optionIds = new int[partyCount];
            for (int i = 0; i < partyCount; i++) {
                optionIds[i] = partyIndices[i];
            }
            optionCount = optionIds.length;
            GameState.clearKeys();
            return;
        }
        if (isPartyMember(visibleItems[slotIndex][1])) {
            targetSelectActive = true;
            overlayActive = true;
            optionIndex = 0;
            lockedOwner = visibleItems[slotIndex][1];
            if (lockedOwner == -1) {
                optionIds = new int[partyCount];
                for (int i = 0; i < partyCount; i++) {
                    optionIds[i] = partyIndices[i];
                }
            } else {
                optionIds = new int[] { lockedOwner };
            }
            optionCount = optionIds.length;
            // For equipment, the comparison starts with the first offered hero's item of the same
            // category against the chosen row, for paintTargetPreview.
            if (visibleItems[slotIndex][0] / 100 != 3) {
                baseStats = toStatArray(ItemData.equipTable[optionIds[optionIndex]][visibleItems[slotIndex][0] / 100]);
                currentStats = toStatArray(visibleItems[slotIndex]);
            }
            GameState.clearKeys();
            return;
        }
        Painter.showMessage("kh\u00f4ng th\u1ec3 trang b\u1ecb \u0111\u1ed1i t\u01b0\u1ee3ng", 16711680);
    }

    /**
     * Draws the active overlay layer, checked in this order: detail panel, reinforce panel, hero
     * picker, skill upgrade panel, skill replace panel, then the plain option list. These cursors
     * use Painter.drawCursor directly because paintCursor draws nothing while overlayActive is
     * set.
     */
    private static void paintPopups(Graphics graphics) {
        if (overlayActive) {
            if (detailPanelOpen) {
                Painter.drawPanel(graphics, 42, 81, 156, 72, 0);
                Painter.drawIcon(graphics, Resources.icons[52], 120, 91, 3085102, 17);
                // Both appraisal panels charge the row's [2] times 20, so 7 costs 140.
                paintPriceBox(graphics, 109, ItemData.itemTable[itemIndex][2] * 20);
                Painter.drawIcon(graphics, Resources.icons[53], 120, 136, 255, 17);
                return;
            }
            if (reinforcePanelOpen) {
                Painter.drawPanel(graphics, 42, 81, 156, 72, 0);
                Painter.drawIcon(graphics, Resources.icons[52], 120, 91, 3085102, 17);
                paintPriceBox(graphics, 109, visibleItems[focusIndex][2] * 20);
                Painter.drawIcon(graphics, Resources.icons[53], 120, 136, 255, 17);
                return;
            }
            if (targetSelectActive) {
                // The picker is centred on y 120. With three heroes the panel starts at 120 - 46 =
                // 74 and is 88 px tall, with buttons 24 px apart from y 84.
                Painter.drawPanel(graphics, 80, 120 - (optionCount * 12 + 10), 80, optionCount * 24 + 16, 2);
                for (int i = 0; i < optionCount; i++) {
                    paintOptionButton(graphics, 90, 120 - optionCount * 12 + i * 24, 60, ItemData.portraitIds[optionIds[i]], optionIndex == i);
                }
                Painter.drawCursor(graphics, 86, 120 - optionCount * 12 + optionIndex * 24 - 4, 68, 28, -(animTick >> 3));
                if (!skillPending) {
                    paintTargetPreview(graphics, slotIndex, 83, 86 + 24 * (rowsPerPage - 1) + 5);
                    return;
                }
                return;
            }
            if (upgradePanelOpen) {
                Painter.drawFrame(graphics, 42, 79, 156, 80, 0);
                Painter.clipRect(graphics, 42, 82, 156, 74);
                // The upper box shows detailLines (current level) and the lower box compareLines
                // (next level), each with its own auto-scroll: after 15 frames it rises 1 px per
                // paint and restarts 75 px below once past the end.
                for (int i = 0; i < detailLines.length; i++) {
                    Painter.drawString(graphics, detailLines[i], 47, 84 + i * TextUtil.lineHeight - lineScrollY, 20, i == 0 ? 16711680 : 3085102);
                }
                Painter.drawString(graphics, "(th\u0103ng c\u1ea5p tr\u01b0\u1edbc)", 47 + 4 * TextUtil.charWidth, 84 - lineScrollY, 20, 3085102);
                if (detailLines.length * TextUtil.lineHeight > 75) {
                    lineScrollTimer++;
                    if (lineScrollTimer > 15) {
                        lineScrollY++;
                    }
                    if (detailLines.length * TextUtil.lineHeight - lineScrollY <= 0) {
                        lineScrollY = -75;
                    }
                }
                Painter.drawFrame(graphics, 42, 161, 156, 80, 0);
                Painter.clipRect(graphics, 42, 164, 156, 74);
                for (int i = 0; i < compareLines.length; i++) {
                    Painter.drawString(graphics, compareLines[i], 47, 166 + i * TextUtil.lineHeight - compareScrollY, 20, i == 0 ? 16711680 : 3085102);
                }
                Painter.drawString(graphics, "(th\u0103ng c\u1ea5p sau)", 47 + 4 * TextUtil.charWidth, 166 - compareScrollY, 20, 3085102);
                if (compareLines.length * TextUtil.lineHeight > 75) {
                    compareScrollTimer++;
                    if (compareScrollTimer > 15) {
                        compareScrollY++;
                    }
                    if (compareLines.length * TextUtil.lineHeight - compareScrollY <= 0) {
                        compareScrollY = -75;
                    }
                }
                // The cost shown is upgradeCosts[skill][level]. Skills 0 and 1 are charged
                // experience and 2 and 3 money, so skill 3 at level 2 shows 2000.
                if (confirmPending) {
                    Painter.drawFrame(graphics, 32, 160 - (TextUtil.lineHeight + 10), 176, 2 * (TextUtil.lineHeight + 10), 0);
                    if (itemIndex != 0 && itemIndex != 1) {
                        Painter.drawString(graphics,
                                new StringBuffer().append("c\u1ea7n").append(upgradeCosts[itemIndex][skillLevels[itemIndex]]).append("ti\u1ec1n")
                                        .toString(), 120, 160, 33, 16711680);
                    } else {
                        Painter.drawString(graphics,
                                new StringBuffer().append("c\u1ea7n").append(upgradeCosts[itemIndex][skillLevels[itemIndex]])
                                        .append("l\u1ecbch l\u00e3m").toString(), 120, 160, 33, 16711680);
                    }
                    Painter.drawString(graphics, "c\u00f3 th\u0103ng c\u1ea5p?", 120, 160, 17, 3085102);
                    return;
                }
                return;
            }
            if (equipPanelOpen) {
                Painter.drawFrame(graphics, 42, 79, 156, 80, 0);
                Painter.clipRect(graphics, 42, 82, 156, 74);
                // Replace panel: the upper box is the skill the hero holds now (compareLines) and
                // the lower box the skill being equipped (detailLines).
                for (int i = 0; i < compareLines.length; i++) {
                    Painter.drawString(graphics, compareLines[i], 47, 84 + i * TextUtil.lineHeight - lineScrollY, 20, i == 0 ? 16711680 : 3085102);
                }
                Painter.drawString(graphics, "(trang b\u1ecb)", 47 + 4 * TextUtil.charWidth, 84 - lineScrollY, 20, 3085102);
                if (compareLines.length * TextUtil.lineHeight > 75) {
                    lineScrollTimer++;
                    if (lineScrollTimer > 15) {
                        lineScrollY++;
                    }
                    if (compareLines.length * TextUtil.lineHeight - lineScrollY <= 0) {
                        lineScrollY = -75;
                    }
                }
                Painter.drawFrame(graphics, 42, 161, 156, 80, 0);
                Painter.clipRect(graphics, 42, 164, 156, 74);
                for (int i = 0; i < detailLines.length; i++) {
                    Painter.drawString(graphics, detailLines[i], 47, 166 + i * TextUtil.lineHeight - compareScrollY, 20, i == 0 ? 16711680 : 3085102);
                }
                Painter.drawString(graphics, "(thay th\u1ebf trang b\u1ecb)", 47 + 4 * TextUtil.charWidth, 166 - compareScrollY, 20, 3085102);
                if (detailLines.length * TextUtil.lineHeight > 75) {
                    compareScrollTimer++;
                    if (compareScrollTimer > 15) {
                        compareScrollY++;
                    }
                    if (detailLines.length * TextUtil.lineHeight - compareScrollY <= 0) {
                        compareScrollY = -75;
                    }
                }
                if (confirmPending) {
                    Painter.drawFrame(graphics, 32, 140, 176, 40, 0);
                    Painter.drawString(graphics, "c\u00f3 thay th\u1ebf?", 120, 160 - TextUtil.fontHeight, 17, 3085102);
                    return;
                }
                return;
            }
            // Plain options are centred on y 125. Two options give a panel from y 91, 64 px tall,
            // with buttons at y 101 and 125.
            Painter.drawPanel(graphics, 90, 125 - (optionCount * 12 + 10), 60, optionCount * 24 + 16, 2);
            for (int i = 0; i < optionCount; i++) {
                paintOptionButton(graphics, 100, 125 - optionCount * 12 + i * 24, 40, optionIds[i], optionIndex == i);
            }
            Painter.drawCursor(graphics, 96, 125 - optionCount * 12 + optionIndex * 24 - 4, 48, 28, -(animTick >> 3));
            return;
        }
    }

    /**
     * Overlay input, one layer per call, in this order: detail panel, reinforce panel, skill
     * replace panel, skill upgrade panel, hero picker, then the plain option list. Each layer
     * closes itself by clearing overlayActive along with its own flag.
     */
    private static void handleOverlayInput() {
        if (Painter.busy || Painter.locked) {
            return;
        }
        if (detailPanelOpen) {
            if (GameState.keyPressed(262144)) {
                overlayActive = false;
                detailPanelOpen = false;
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(196640)) {
                overlayActive = false;
                detailPanelOpen = false;
                // Appraisal charges [2] times 20 and adds 10 to [6]. That keeps [6] % 10, the
                // extra count, unchanged while lifting [6] out of 1 to 9, the range in which
                // paintVisibleItem shows icon 32 instead of the comparison.
                if (ItemData.getMoney() >= ItemData.itemTable[slotIndex][2] * 20) {
                    ItemData.addMoney(-(ItemData.itemTable[slotIndex][2] * 20));
                    ItemData.itemTable[slotIndex][6] += 10;
                    Painter.showMessage("gi\u00e1m \u0111\u1ecbnh th\u00e0nh c\u00f4ng", 3085102);
                } else {
                    Painter.showMessage("ti\u1ec1n ch\u01b0a \u0111\u1ee7", 16711680);
                }
                needsRedraw = true;
                return;
            }
        } else if (reinforcePanelOpen) {
            if (GameState.keyPressed(262144)) {
                overlayActive = false;
                reinforcePanelOpen = false;
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(196640)) {
                overlayActive = false;
                reinforcePanelOpen = false;
                // Same rule as the detail panel, applied to the candidate copy
                // visibleItems[focusIndex].
                if (ItemData.getMoney() >= visibleItems[focusIndex][2] * 20) {
                    ItemData.addMoney(-(visibleItems[focusIndex][2] * 20));
                    visibleItems[focusIndex][6] += 10;
                    Painter.showMessage("gi\u00e1m \u0111\u1ecbnh th\u00e0nh c\u00f4ng", 3085102);
                } else {
                    Painter.showMessage("ti\u1ec1n ch\u01b0a \u0111\u1ee7", 16711680);
                }
                needsRedraw = true;
                return;
            }
        } else if (equipPanelOpen) {
            if (GameState.keyPressed(262144)) {
                // 262144 first withdraws a pending confirmation; only a second press closes the
                // panel and drops the skill choice.
                if (!confirmPending) {
                    overlayActive = false;
                    equipPanelOpen = false;
                    skillPending = false;
                    textScrollY = 0;
                    textScrollTimer = 0;
                } else {
                    confirmPending = false;
                }
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(196640)) {
                // Two confirms are needed: the first sets confirmPending to show the question, and
                // the second equips and recalculates heroes 0 to 2 so the skill bonuses take
                // effect.
                if (confirmPending) {
                    equipSkill(optionIds[optionIndex], itemIndex);
                    for (int i = 0; i < 3; i++) {
                        ItemData.recalcStats(i);
                    }
                    Painter.showMessage("trang b\u1ecb th\u00e0nh c\u00f4ng", 3085102);
                    overlayActive = false;
                    targetSelectActive = false;
                    equipPanelOpen = false;
                    confirmPending = false;
                    skillPending = false;
                } else {
                    confirmPending = true;
                }
                needsRedraw = true;
                return;
            }
        } else if (upgradePanelOpen) {
            if (GameState.keyPressed(262144)) {
                if (!confirmPending) {
                    overlayActive = false;
                    upgradePanelOpen = false;
                    skillPending = false;
                    textScrollY = 0;
                    textScrollTimer = 0;
                } else {
                    confirmPending = false;
                }
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(196640)) {
                if (confirmPending) {
                    // Skills 2 and 3 cost money and 0 and 1 experience, at
                    // upgradeCosts[skill][current level]; skill 0 at level 3 needs 50 experience.
                    // A shortfall shows a message and withdraws the confirmation while the panel
                    // stays open.
                    if (itemIndex != 0 && itemIndex != 1) {
                        if (ItemData.getMoney() < upgradeCosts[itemIndex][skillLevels[itemIndex]]) {
                            Painter.showMessage("ti\u1ec1n ch\u01b0a \u0111\u1ee7", 16711680);
                            confirmPending = false;
                            return;
                        }
                        ItemData.addMoney(-upgradeCosts[itemIndex][skillLevels[itemIndex]]);
                    } else {
                        if (ItemData.getExperience() < upgradeCosts[itemIndex][skillLevels[itemIndex]]) {
                            Painter.showMessage("l\u1ecbch l\u00e3m ch\u01b0a \u0111\u1ee7", 16711680);
                            confirmPending = false;
                            return;
                        }
                        ItemData.addExperience(-upgradeCosts[itemIndex][skillLevels[itemIndex]]);
                    }
                    // detailLines is rebuilt with updateTiers set, so the skill's icon column
                    // changes when its level leaves 1 to 3, and every hero is recalculated.
                    skillLevels[itemIndex]++;
                    detailLines = buildDescription(itemIndex, skillLevels[itemIndex], true);
                    updateStatusText(itemIndex);
                    for (int i = 0; i < 3; i++) {
                        ItemData.recalcStats(i);
                    }
                    Painter.showMessage("th\u0103ng c\u1ea5p th\u00e0nh c\u00f4ng", 3085102);
                    overlayActive = false;
                    targetSelectActive = false;
                    upgradePanelOpen = false;
                    confirmPending = false;
                    skillPending = false;
                } else {
                    confirmPending = true;
                }
                needsRedraw = true;
                return;
            }
        } else if (targetSelectActive) {
            if (GameState.keyPressed(262144)) {
                overlayActive = false;
                targetSelectActive = false;
                skillPending = false;
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(196640)) {
                // A hero whose slot shows icon 54 is equipped at once. Otherwise the replace panel
                // opens with the held skill's description and needs two more confirms.
                if (skillPending) {
                    if (skillSlots[optionIds[optionIndex]][0] == 54) {
                        skillPending = false;
                        equipSkill(optionIds[optionIndex], itemIndex);
                        for (int i = 0; i < 3; i++) {
                            ItemData.recalcStats(i);
                        }
                        Painter.showMessage("trang b\u1ecb th\u00e0nh c\u00f4ng", 3085102);
                        overlayActive = false;
                        targetSelectActive = false;
                    } else {
                        compareLines = buildDescription(skillSlots[optionIds[optionIndex]][1], skillLevels[skillSlots[optionIds[optionIndex]][1]], false);
                        targetSelectActive = false;
                        equipPanelOpen = true;
                        lineScrollY = 0;
                        lineScrollTimer = 0;
                        compareScrollY = 0;
                        compareScrollTimer = 0;
                    }
                    needsRedraw = true;
                    return;
                }
                overlayActive = false;
                targetSelectActive = false;
                // Category 3 use. A hero with battle stat 2 at 0 or below can take only effect
                // type 12; type 10 is refused when stat 2 is at its maximum, and 11 when stat 3
                // is. On success the list is rebuilt, and in mode 2 the option index goes to
                // BattleScene.itemTarget and the scene closes.
                if (visibleItems[slotIndex][0] / 100 == 3) {
                    if (ItemData.battleStats[optionIds[optionIndex]][2] <= 0 && visibleItems[slotIndex][4] != 12) {
                        Painter.showMessage("t\u1eed tr\u1eadn nh\u00e2n v\u1eadt kh\u00f4ng c\u00e1ch n\u00e0o s\u1eed d\u1ee5ng", 16711680);
                    } else {
                        if (visibleItems[slotIndex][4] == 10 && ItemData.battleStats[optionIds[optionIndex]][2] == ItemData.currentStats[optionIds[optionIndex]][2]) {
                            Painter.showMessage("m\u00e1u \u0111\u00e3 \u0111\u1ea7y", 3085102);
                            return;
                        }
                        if (visibleItems[slotIndex][4] == 11 && ItemData.battleStats[optionIds[optionIndex]][3] == ItemData.currentStats[optionIds[optionIndex]][3]) {
                            Painter.showMessage("n\u1ed9i l\u1ef1c \u0111\u00e3 \u0111\u1ea7y", 3085102);
                            return;
                        }
                        ItemData.useItem(optionIds[optionIndex], slotIndex);
                        slotIndex = 0;
                        rowIndex = 0;
                        scrollOffset = 0;
                        selectTab(itemIndex, false);
                        if (visibleCount == 0) {
                            subState = 0;
                        }
                        Painter.showMessage("s\u1eed d\u1ee5ng th\u00e0nh c\u00f4ng", 3085102);
                        if (mode == 2) {
                            BattleScene.itemTarget = optionIndex;
                            exitScene();
                        }
                    }
                } else if (visibleItems[slotIndex][2] > ItemData.getLevel(optionIds[optionIndex])) {
                    Painter.showMessage("c\u1ea5p b\u1eadc ch\u01b0a \u0111\u1ee7", 16711680);
                } else {
                    // The category is read first because equipItem and the rebuild replace the
                    // rows of visibleItems.
                    int slot = visibleItems[slotIndex][0] / 100;
                    ItemData.equipItem(optionIds[optionIndex], slotIndex);
                    slotIndex = 0;
                    rowIndex = 0;
                    scrollOffset = 0;
                    selectTab(itemIndex, false);
                    if (visibleCount == 0) {
                        subState = 0;
                    }
                    Painter.showMessage("trang b\u1ecb th\u00e0nh c\u00f4ng", 3085102);
                    baseStats = toStatArray(ItemData.equipTable[optionIds[optionIndex]][slot]);
                    currentStats = toStatArray(visibleItems[slotIndex]);
                }
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(16388)) {
                // An item owned by one hero freezes the picker on that hero. Otherwise optionIds
                // is a copy of partyIndices, so partyIndices[optionIndex] below names the same
                // hero.
                if (lockedOwner != -1) {
                    return;
                }
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = optionCount - 1;
                }
                if (visibleItems[slotIndex][0] / 100 != 3) {
                    baseStats = toStatArray(ItemData.equipTable[partyIndices[optionIndex]][visibleItems[slotIndex][0] / 100]);
                }
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(33024)) {
                if (lockedOwner != -1) {
                    return;
                }
                optionIndex++;
                if (optionIndex > optionCount - 1) {
                    optionIndex = 0;
                }
                if (visibleItems[slotIndex][0] / 100 != 3) {
                    baseStats = toStatArray(ItemData.equipTable[partyIndices[optionIndex]][visibleItems[slotIndex][0] / 100]);
                }
                needsRedraw = true;
                return;
            }
        } else {
            if (GameState.keyPressed(262144)) {
                overlayActive = false;
                skillPending = false;
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(16388)) {
                if (lockedOwner != -1) {
                    return;
                }
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = optionCount - 1;
                }
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(33024)) {
                if (lockedOwner != -1) {
                    return;
                }
                optionIndex++;
                if (optionIndex > optionCount - 1) {
                    optionIndex = 0;
                }
                needsRedraw = true;
                return;
            }
            if (GameState.keyPressed(196640)) {
                // Option ids act as follows: 13 and 14 open the hero picker, 15 the detail panel,
                // 16 the discard dialog for the whole count [3], and 123 the upgrade panel unless
                // the skill is already at level 5. Any other id only closes the overlay.
                switch (optionIds[optionIndex]) {
                case 13:
                case 14:
                    openTargetSelect();
                    needsRedraw = true;
                    return;
                case 15:
                    detailPanelOpen = true;
                    return;
                case 16:
                    openDialog((byte) 0, visibleItems[slotIndex][3], visibleItems[slotIndex][0], 0, false);
                    break;
                case 123:
                    if (skillLevels[itemIndex] >= 5) {
                        Painter.showMessage("\u0111\u00e3 \u0111\u1ebfn cao c\u1ea5p nh\u1ea5t", 3085102);
                    } else {
                        lineScrollY = 0;
                        lineScrollTimer = 0;
                        compareScrollY = 0;
                        compareScrollTimer = 0;
                        upgradePanelOpen = true;
                        compareLines = buildDescription(itemIndex, skillLevels[itemIndex] + 1, false);
                    }
                    needsRedraw = true;
                    return;
                default:
                    break;
                }
                overlayActive = false;
                needsRedraw = true;
            }
        }
    }

    /**
     * Preview under the hero picker. For category 3, a hero at 0 or below on stat 2 gets icon 58
     * unless the effect is type 12; otherwise before and after bars are drawn. Type 10 adds
     * maximum * [5] / 100 to stat 2 and type 11 does the same for stat 3, so 40 + 200 * 25 / 100 =
     * 90. Equipment shows the requirement and the comparison, with the right column 28 px further
     * out.
     */
    private static void paintTargetPreview(Graphics graphics, int index, int x, int y) {
        short itemId;
        if ((itemId = visibleItems[index][0]) > -1) {
            if (itemId / 100 == 3) {
                Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], x, y, 3085102, 0);
                short hp;
                if ((hp = ItemData.battleStats[partyIndices[optionIndex]][2]) <= 0 && visibleItems[index][4] != 12) {
                    Painter.drawIcon(graphics, Resources.icons[58], x, y + 14, 16711680, 0);
                    return;
                }
                short mp = ItemData.battleStats[partyIndices[optionIndex]][3];
                short maxHp = ItemData.currentStats[partyIndices[optionIndex]][2];
                short maxMp = ItemData.currentStats[partyIndices[optionIndex]][3];
                Painter.drawIcon(graphics, Resources.icons[56], x, y + 14, 3085102, 0);
                switch (visibleItems[index][4]) {
                case 10: {
                    Painter.drawStatBar(graphics, x + 24, y + 14, partyIndices[optionIndex], hp, 70, 0);
                    int restored = hp + maxHp * visibleItems[index][5] / 100;
                    Painter.drawStatBar(graphics, x + 24, y + 42, partyIndices[optionIndex], restored, 70, 0);
                    break;
                }
                case 11: {
                    Painter.drawStatBar(graphics, x + 24, y + 14, partyIndices[optionIndex], mp, 70, 1);
                    int restored = mp + maxMp * visibleItems[index][5] / 100;
                    Painter.drawStatBar(graphics, x + 24, y + 42, partyIndices[optionIndex], restored, 70, 1);
                    break;
                }
                case 12:
                    Painter.drawStatBar(graphics, x + 24, y + 14, partyIndices[optionIndex], hp, 70, 0);
                    Painter.drawStatBar(graphics, x + 36, y + 42, partyIndices[optionIndex], maxHp, 70, 0);
                    break;
                default:
                    break;
                }
                Painter.drawIcon(graphics, Resources.icons[57], x, y + 42, 3085102, 0);
                return;
            }
            Painter.drawIcon(graphics, ItemData.itemIcons[itemId / 100][itemId % 100], x, y, tierColor(0), 0);
            Painter.drawIcon(graphics, Resources.icons[18], 130, y, 3085102, 20);
            paintNumber(graphics, visibleItems[index][2], 178, y, 0);
            Painter.drawIcon(graphics, Resources.icons[55], x, y + 14, 3085102, 0);
            paintStatComparison(graphics, itemId, x, y + 28, 28);
        }
    }

    // Shows each stat of the item slot compared with what is equipped: up, down or equal
    private static void paintStatComparison(Graphics graphics, int itemId, int x, int y, int columnShift) {
        int lineY = 0;
        // Slots alternate between x and x 120 + columnShift, two per 14 px line.
        for (int i = 0; i < ItemData.statSlotCount; i++) {
            Painter.drawIcon(graphics, Resources.icons[ItemData.typeIcons[ItemData.statSlots[itemId / 100][i]]], x + (120 - x + columnShift) * (i % 2),
                    y + lineY, 3085102, 0);
            byte stat = ItemData.statSlots[itemId / 100][i];
            // A candidate value of 30 against an equipped 22 draws the arrow cell at x 14 and the
            // difference 8; equal values draw the cell at x 36 and 0.
            if (currentStats[stat] > baseStats[stat]) {
                Painter.drawRegion(graphics, Resources.arrowImage, 14, 0, 11, 11, 0, x + (120 - x + columnShift) * (i % 2) + 24, y + lineY);
                paintNumber(graphics, currentStats[stat] - baseStats[stat], x + (120 - x + columnShift) * (i % 2) + 36, y + lineY, statNumberStyle(stat));
            } else if (currentStats[stat] < baseStats[stat]) {
                Painter.drawRegion(graphics, Resources.arrowImage, 25, 0, 11, 11, 0, x + (120 - x + columnShift) * (i % 2) + 24, y + lineY);
                paintNumber(graphics, baseStats[stat] - currentStats[stat], x + (120 - x + columnShift) * (i % 2) + 36, y + lineY, statNumberStyle(stat));
            } else {
                Painter.drawRegion(graphics, Resources.arrowImage, 36, 0, 11, 11, 0, x + (120 - x + columnShift) * (i % 2) + 24, y + lineY);
                paintNumber(graphics, 0, x + (120 - x + columnShift) * (i % 2) + 36, y + lineY, statNumberStyle(stat));
            }
            if (i % 2 != 0) {
                lineY += 14;
            }
        }
    }

    /**
     * Level box: icon 19 and the hero's level from ItemData.getLevel.
     */
    private static void paintLevelBox(Graphics graphics, int x, int y, int hero) {
        Painter.drawPanel(graphics, x, y, 60, 20, 0);
        Painter.drawIcon(graphics, Resources.icons[19], x + 5, y + 5, 3085102, 0);
        paintNumber(graphics, ItemData.getLevel(hero), x + 5 + 36, y + 5, 0);
    }

    /**
     * Active boxes use panel style 0 and colour 3085102, inactive ones style 2 and 15526577; the
     * label icon is centred across the width.
     */
    private static void paintNameBox(Graphics graphics, int x, int y, int width, int labelId, boolean active) {
        Painter.drawPanel(graphics, x, y, width, 20, active ? 0 : 2);
        Painter.drawIcon(graphics, Resources.icons[labelId], x + (width >> 1), y + 11, active ? 3085102 : 15526577, 3);
    }

    /**
     * Same drawing as paintNameBox, used for overlay options and hero buttons.
     */
    private static void paintOptionButton(Graphics graphics, int x, int y, int width, int labelId, boolean active) {
        Painter.drawPanel(graphics, x, y, width, 20, active ? 0 : 2);
        Painter.drawIcon(graphics, Resources.icons[labelId], x + (width >> 1), y + 11, active ? 3085102 : 15526577, 3);
    }

    /**
     * Effect line of a consumable: the icon for type [4] and value [5] with a glyph after it, the
     * value placed 84 px in for type 12, 48 px for type 11 and 24 px otherwise.
     */
    private static void paintConsumableEffect(Graphics graphics, int index, int x, int y) {
        Painter.drawIcon(graphics, Resources.icons[ItemData.typeIcons[visibleItems[index][4]]], x, y, 3085102, 0);
        if (visibleItems[index][4] == 12) {
            paintNumber(graphics, visibleItems[index][5], x + 84, y, 2);
            return;
        }
        if (visibleItems[index][4] == 11) {
            paintNumber(graphics, visibleItems[index][5], x + 48, y, 2);
            return;
        }
        paintNumber(graphics, visibleItems[index][5], x + 24, y, 2);
    }

    /**
     * Main effect of equipment: type [4] icon and value [5] with a glyph before it.
     */
    private static void paintMainEffect(Graphics graphics, int index, int x, int y) {
        Painter.drawIcon(graphics, Resources.icons[ItemData.typeIcons[visibleItems[index][4]]], x, y, 3085102, 0);
        paintNumber(graphics, visibleItems[index][5], x + 24, y, 1);
    }

    /**
     * Effect line for a stock entry, read from itemStats ([3] type, [4] value). Category 3 uses
     * the suffix style, 60 px in for type 11 and 36 px otherwise; other categories use the prefix
     * style at 36 px.
     */
    private static void paintItemDetailLine(Graphics graphics, int index, int x, int y) {
        short itemId = stockItems[index][0];
        Painter.drawIcon(graphics, Resources.icons[ItemData.typeIcons[ItemData.itemStats[itemId / 100][itemId % 100][3]]], x, y, 3085102, 0);
        if (itemId / 100 == 3) {
            if (ItemData.itemStats[itemId / 100][itemId % 100][3] == 11) {
                paintNumber(graphics, ItemData.itemStats[itemId / 100][itemId % 100][4], x + 60, y, 2);
                return;
            }
            paintNumber(graphics, ItemData.itemStats[itemId / 100][itemId % 100][4], x + 36, y, 2);
            return;
        }
        paintNumber(graphics, ItemData.itemStats[itemId / 100][itemId % 100][4], x + 36, y, 1);
    }

    /**
     * Money box along the bottom edge: the coin sprite and the current money.
     */
    private static void paintMoneyBox(Graphics graphics) {
        Painter.drawPanel(graphics, 80, 240, 80, 20, 0);
        Painter.drawSprite(graphics, Resources.coinSprite, 0, 90, 244, 0);
        Painter.drawDigits(graphics, ItemData.getMoney(), 130, 254, 2, 2, 33);
    }

    private static void paintExperienceBox(Graphics graphics) {
        Painter.drawPanel(graphics, 80, 238, 80, 20, 0);
        Painter.drawIcon(graphics, Resources.icons[88], 90, 242, 3085102, 20);
        paintNumber(graphics, ItemData.getExperience(), 126, 242, 0);
    }

    /**
     * Money and experience side by side, used by the skill page, where upgrades charge either one.
     */
    private static void paintCurrencyBox(Graphics graphics) {
        Painter.drawPanel(graphics, 57, 240, 63, 20, 0);
        Painter.drawPanel(graphics, 120, 240, 63, 20, 0);
        Painter.drawIcon(graphics, Resources.icons[88], 122, 244, 3085102, 20);
        Painter.drawSprite(graphics, Resources.coinSprite, 0, 59, 244, 0);
        Painter.drawDigits(graphics, ItemData.getMoney(), 80, 254, 2, 2, 36);
        paintNumber(graphics, ItemData.getExperience(), 156, 244, 0);
    }

    /**
     * Price panel used by the dialog and the appraisal panels, showing the coin sprite and price.
     */
    private static void paintPriceBox(Graphics graphics, int y, int price) {
        Painter.drawPanel(graphics, 80, y, 80, 20, 0);
        Painter.drawSprite(graphics, Resources.coinSprite, 0, 90, y + 4, 0);
        Painter.drawDigits(graphics, price, 130, y + 14, 2, 2, 33);
    }

    /**
     * The sprite of the current member in a panel, with a slider or cursor at depth 0, then the
     * name and level boxes.
     */
    private static void paintPartyPortrait(Graphics graphics) {
        Painter.drawPanel(graphics, 47, 81, 46, 50, 6);
        partyMembers[itemIndex].paint(graphics);
        if (subState == 0) {
            if (partyCount > 1) {
                Painter.drawSlider(graphics, 47, 98, 46, animTick >> 3, false);
            } else {
                paintCursor(graphics, 116, 80, 68, 22, -(animTick >> 3));
            }
        }
        paintNameBox(graphics, 120, 81, 60, ItemData.portraitIds[partyIndices[itemIndex]], true);
        paintLevelBox(graphics, 43, 131, partyIndices[itemIndex]);
    }

    // Icons are 16x16 cells, six per row in the panel image
    private static void paintSlotIcon(Graphics graphics, int icon, int x, int y) {
        // Icon 8 is cut from (32, 16).
        Painter.drawRegion(graphics, panelImage, icon % 6 << 4, icon / 6 << 4, 16, 16, 0, x - 8, y - 8);
    }

    /**
     * Every style shifts y down 2 px. Glyphs are 7x9 cells of symbolImages[2]: x 77 before the
     * digits (styles 1 and 3), x 84 after them (2 and 3), or x 91 before (4). The trailing glyph
     * is placed from drawDigits' return times 6, so a return of 3 in style 2 puts it at x + 19.
     * Style 5 draws digits and the coin sprite 24 px left of x.
     */
    public static void paintNumber(Graphics graphics, int value, int x, int y, int style) {
        y += 2;
        switch (style) {
        case 1: {
            Painter.drawRegion(graphics, Resources.symbolImages[2], 77, 0, 7, 9, 0, x, y);
            Painter.drawDigits(graphics, value, x + 7, y, 2, 2, 0);
            return;
        }
        case 2: {
            int digits = Painter.drawDigits(graphics, value, x, y, 2, 2, 0);
            Painter.drawRegion(graphics, Resources.symbolImages[2], 84, 0, 7, 9, 0, x + 1 + digits * 6, y);
            return;
        }
        case 3: {
            Painter.drawRegion(graphics, Resources.symbolImages[2], 77, 0, 7, 9, 0, x, y);
            int digits = Painter.drawDigits(graphics, value, x + 6, y, 2, 2, 0);
            Painter.drawRegion(graphics, Resources.symbolImages[2], 84, 0, 7, 9, 0, x + 7 + digits * 6, y);
            return;
        }
        case 4: {
            Painter.drawRegion(graphics, Resources.symbolImages[2], 91, 0, 7, 9, 0, x, y);
            Painter.drawDigits(graphics, value, x + 7, y, 2, 2, 0);
            return;
        }
        case 5: {
            Painter.drawDigits(graphics, value, x - 24, y, 2, 2, 20);
            Painter.drawSprite(graphics, Resources.coinSprite, 0, x - 24 - 5, y - 1, 24);
            return;
        }
        default: {
            Painter.drawDigits(graphics, value, x, y, 2, 2, 0);
            return;
        }
        }
    }

    /**
     * Cursors of the page are hidden while Painter is busy or locked, or while an overlay or
     * dialog is open, so only the top layer shows a cursor.
     */
    private static void paintCursor(Graphics graphics, int x, int y, int width, int height, int phase) {
        if (Painter.busy || Painter.locked) {
            return;
        }
        if (overlayActive) {
            return;
        }
        if (dialogOpen) {
            return;
        }
        Painter.drawCursor(graphics, x, y, width, height, phase);
    }

    /**
     * Modes 3 and 5 draw no tab bar. A single tab is a centred box. Otherwise 176 px is split
     * evenly: five tabs are each 35 px wide from x 32 + 35i with icons 17 px in, and the selected
     * tab uses panel style 0, the others 7.
     */
    private static void paintTabs(Graphics graphics) {
        if (mode == 5) {
            return;
        }
        if (mode == 3) {
            return;
        }
        for (int i = 0; i < menuCount; i++) {
            if (menuCount == 1) {
                Painter.drawPanel(graphics, 102, 56, 35, 20, 0);
                Painter.drawIcon(graphics, Resources.icons[menuIds[i]], 119, 66, 3085102, 3);
            } else {
                Painter.drawPanel(graphics, 32 + 176 / menuCount * i, 56, 176 / menuCount, 20, i == selectedIndex ? 0 : 7);
                Painter.drawIcon(graphics, Resources.icons[menuIds[i]], 32 + 176 / menuCount * i + 176 / (menuCount * 2), 66, 3085102, 3);
            }
        }
    }

    /**
     * The paintNumber style of an extra stat: 3 (prefix and suffix glyph) for stat types 4, 6, 8
     * and 9, otherwise 1 (prefix only).
     */
    private static int bonusNumberStyle(int statType) {
        switch (statType) {
        case 4:
        case 6:
        case 8:
        case 9:
            return 3;
        default:
            return 1;
        }
    }

    /**
     * The paintNumber style of a stat: 2 (suffix glyph) for stat types 4, 6, 8 and 9, else 0
     * (plain digits). Keep its type list in step with bonusNumberStyle.
     */
    private static int statNumberStyle(int statType) {
        switch (statType) {
        case 4:
        case 6:
        case 8:
        case 9:
            return 2;
        default:
            return 0;
        }
    }

    /**
     * Colour for tiers 1 to 4; any other tier, 0 included, gives 3085102, the default colour
     * passed to most draws here.
     */
    private static int tierColor(int tier) {
        switch (tier) {
        case 1:
            return 218862;
        case 2:
            return 16743936;
        case 3:
            return 830464;
        case 4:
            return 13762815;
        default:
            return 3085102;
        }
    }

    /**
     * Picks the save page icon from the current slot's record: 36 when entry 9 is not -1, else 35.
     * It clears saveBusy so the page accepts the save key again.
     */
    private static void refreshStatusIcon() {
        if (GameState.saveSlots[GameState.saveSlot][9] != -1) {
            statusIconId = 36;
        } else {
            statusIconId = 35;
        }
        saveBusy = false;
    }

    /**
     * Collects roster entries 0 to rosterLast whose value is a hero id 0 to 2 into partyIndices,
     * in roster order; partyIndices holds three. With withSprites set, one Fighter per member is
     * created at (x, y).
     */
    private static void buildParty(boolean withSprites, int x, int y) {
        partyCount = 0;
        for (int i = 0; i <= ItemData.rosterLast; i++) {
            if (ItemData.partyRoster[i] >= 0 && ItemData.partyRoster[i] <= 2) {
                partyIndices[partyCount] = ItemData.partyRoster[i];
                partyCount++;
            }
        }
        if (withSprites) {
            for (int i = 0; i < partyCount; i++) {
                partyMembers[i] = Fighter.create(Resources.fighterSprites[partyIndices[i]]);
                partyMembers[i].setPosition(x, y, (byte) 1);
            }
        }
    }

    /**
     * Moves the sprite of member to (x, y).
     */
    private static void placeMember(int member, int x, int y) {
        for (int i = 0; i < partyCount; i++) {
            partyMembers[member].setPosition(x, y, (byte) 1);
        }
    }

    /**
     * -1 means any hero and counts as a member; any other id must appear in partyIndices.
     */
    private static boolean isPartyMember(int hero) {
        if (hero == -1) {
            return true;
        }
        for (int i = 0; i < partyCount; i++) {
            if (partyIndices[i] == hero) {
                return true;
            }
        }
        return false;
    }

    // Sums the main stat and the extra stats of an item into one array indexed by stat type
    static int[] toStatArray(short[] item) {
        // The result has 13 slots, so the types [4] and [7 + 2k] must be below 13. For example,
        // main type 0 value 12 with [6] = 2 and extras (1, 5) and (0, 3) gives stats[0] = 15 and
        // stats[1] = 5. An empty row (id -1) gives all zeros.
        int[] stats = new int[13];
        if (item[0] > -1) {
            stats[item[4]] += item[5];
            for (int i = 0; i < item[6] % 10; i++) {
                stats[item[7 + (i << 1)]] += item[8 + (i << 1)];
            }
            return stats;
        }
        return stats;
    }
}
