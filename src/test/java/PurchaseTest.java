import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurchaseTest {
    // a billing service that takes the payment: only the tests have one
    static class PaidSms extends SmsSender {
        public boolean send(String number, String productCode) {
            return true;
        }
    }

    @Test
    public void storeRefusesWithTheStandInAndGrantsWhenPaid() {
        GameDriver d = GameDriver.onMap();
        int gold = d.game.gold;
        d.press(-7);
        assertEquals(1000001, d.game.state);
        d.press(-2);
        d.press(-6);
        assertEquals(1000001, d.game.state);
        assertEquals(gold, d.game.gold);
        assertEquals(0, d.game.itemCounts[121]);

        d.game.smsSender = new PaidSms();
        d.press(-6);
        assertEquals(gold + 20000, d.game.gold);
        assertEquals(5, d.game.itemCounts[121]);
        assertEquals(3, d.game.state);
        d.press(-5);
        assertEquals(0, d.game.state);
    }

    @Test
    public void levelUpOfferRefusesAndGoesBack() {
        GameDriver d = GameDriver.onMap();
        Actor hero = (Actor) d.game.party.elementAt(0);
        int level = hero.level;
        d.press(35);
        assertEquals(1000004, d.game.state);
        d.press(-6);
        assertEquals(1000004, d.game.state);
        assertEquals(level, hero.level);
        d.press(-7);
        assertEquals(0, d.game.state);
    }
}
