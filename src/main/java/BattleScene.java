import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the battle on screen 8, GameState.battle: the fight itself is not in this
 * project. It paints the party's HP and MP and takes the items used from the battle menu.
 */
public final class BattleScene {
    /**
     * The party position that the battle's item goes to.
     */
    public static int itemTarget = 0;

    public void paint(Graphics graphics) {
        Painter.fillRect(graphics, 0, 0, 240, 320, 9476264);
        // One row of HP and MP bars per party position, 30 px apart from y 200.
        for (int i = 0; i <= ItemData.rosterLast; i++) {
            int hero = ItemData.partyRoster[i];
            Painter.drawLabel(graphics, 20, 196 + i * 30, hero);
            Painter.drawStatBar(graphics, 140, 198 + i * 30, hero, ItemData.battleStats[hero][2], 80, 0);
            Painter.drawStatBar(graphics, 140, 208 + i * 30, hero, ItemData.battleStats[hero][3], 80, 1);
        }
    }

    /**
     * Uses GameMenu.visibleItems[index] on the party member at itemTarget.
     */
    public void useItem(int index) {
        ItemData.useItem(ItemData.partyRoster[itemTarget], index);
    }

    /**
     * Ends that member's command: the next one takes the item, e.g. position 2 passes to 0.
     */
    public void finishItemUse() {
        itemTarget = (itemTarget + 1) % (ItemData.rosterLast + 1);
    }
}
