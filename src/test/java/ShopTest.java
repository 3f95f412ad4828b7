/*
 * Opens the shop with 'u' script lines and drives buying and selling with keys, checking gold,
 * itemCounts and the item list. price reads an item's value from GameCanvas.getItemValue with 1 as
 * the second argument.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    static int price(int item) {
        return GameCanvas.getItemValue(item, 1);
    }

    @Test
    public void buyingCostsThePriceAndNeedsTheGoldAndFewerThan100() {
        GameDriver d = GameDriver.onMap();
        // Gold for exactly two items plus 1, so two buys leave 1 gold and a third buy is refused.
        d.game.gold = 2 * price(122) + 1;
        d.script("u2,122,130\n8计数=1\n");
        d.frame();
        assertEquals(39, d.game.state);
        d.press(-5);
        d.press(-6);
        assertEquals(2, d.game.itemCounts[122]);
        assertEquals(1, d.game.gold);
        d.press(-5);
        assertEquals(2, d.game.itemCounts[122]);
        assertEquals(1, d.game.gold);

        d.press(-2);
        d.game.gold = 1000;
        // With 100 owned, a buy is refused even when gold suffices; with 99 it goes through and
        // takes the count to 100.
        d.game.itemCounts[130] = 100;
        d.press(-5);
        assertEquals(100, d.game.itemCounts[130]);
        assertEquals(1000, d.game.gold);
        d.game.itemCounts[130] = 99;
        d.press(-5);
        assertEquals(100, d.game.itemCounts[130]);
        assertEquals(1000 - price(130), d.game.gold);

        // -7 leaves the shop, and the held script runs on and sets attributes[5].
        d.press(-7);
        d.settle();
        assertEquals(1, d.game.attributes[5]);
    }

    @Test
    public void sellingPaysHalfThePriceForOwnedItemsUntilNoneAreLeft() {
        GameDriver d = GameDriver.onMap();
        d.game.itemCounts[122] = 2;
        d.game.itemCounts[130] = 1;
        d.script("u0\n");
        d.frame();
        assertEquals(39, d.game.state);
        // The sell list holds the owned items in id order.
        assertArrayEquals(new int[] {122, 130}, d.game.itemMenu.ids);
        d.press(-5);
        d.press(-5);
        assertEquals(0, d.game.itemCounts[122]);
        // Each sale pays half the price, rounded down by integer division. An item that sells out
        // leaves the list, and an empty list holds -1 and ignores -5.
        assertEquals(2 * (price(122) / 2), d.game.gold);
        assertArrayEquals(new int[] {130}, d.game.itemMenu.ids);
        d.press(-5);
        assertEquals(0, d.game.itemCounts[130]);
        assertEquals(2 * (price(122) / 2) + price(130) / 2, d.game.gold);
        assertEquals(-1, d.game.itemMenu.ids[0]);
        d.press(-5);
        d.press(-2);
        assertEquals(2 * (price(122) / 2) + price(130) / 2, d.game.gold);
        d.press(-7);
        d.settle();
        assertEquals(0, d.game.state);
    }
}
