/*
 * Checks the paid screens (store, level-up offer and chapter unlock) both under the default
 * SmsSender, which answers unpaid, and under PaidSms, which answers paid. A refusal must leave
 * state, gold, items and level unchanged, while a payment grants the goods and moves to the
 * message box in state 3.
 */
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
        // -7 on the map opens the store in state 1000001, and -2 moves to another entry before
        // buying.
        d.press(-7);
        assertEquals(1000001, d.game.state);
        d.press(-2);
        d.press(-6);
        assertEquals(1000001, d.game.state);
        assertEquals(gold, d.game.gold);
        assertEquals(0, d.game.itemCounts[121]);

        d.game.smsSender = new PaidSms();
        d.press(-6);
        // A paid purchase adds 20000 gold and 5 of item 121, then shows a message in state 3 that
        // -5 closes.
        assertEquals(gold + 20000, d.game.gold);
        assertEquals(5, d.game.itemCounts[121]);
        assertEquals(3, d.game.state);
        d.press(-5);
        assertEquals(0, d.game.state);
    }

    @Test
    public void levelUpOfferRefusesAndGoesBack() {
        GameDriver d = GameDriver.onMap();
        Actor hero = d.member(0);
        int level = hero.level;
        // Key 35 is MIDP's KEY_POUND; here it opens the level-up offer in state 1000004.
        d.press(35);
        assertEquals(1000004, d.game.state);
        d.press(-6);
        assertEquals(1000004, d.game.state);
        assertEquals(level, hero.level);
        d.press(-7);
        assertEquals(0, d.game.state);
    }

    static String chapter(String first) {
        StringBuffer text = new StringBuffer(first + "\n");
        for (int i = 1; i < 23; i++) {
            text.append("a" + i + "\n");
        }
        return text.append("5100,false\n").toString();
    }

    @Test
    public void chapterUnlockRefusedGoesOnAtLine23AndPaidUnlocksIt() {
        GameDriver d = GameDriver.onMap();
        int gold = d.game.gold;
        d.script(chapter("M/4.pak"));
        d.frame();
        assertEquals(1000002, d.game.state);
        assertEquals(0, d.game.specialEventIndex);
        d.press(-6);
        assertEquals(1000002, d.game.state);
        d.press(-7);
        d.settle();
        assertEquals(gold + 100, d.game.gold);
        assertEquals(false, d.game.specialFlags[0]);

        // Settling this first line once sets specialMarkerSeen. Running it again raises the unlock
        // offer for index 2, and once specialFlags[2] is paid the same script shows its message in
        // state 3 instead.
        d.script(chapter("4序章：北极,false"));
        d.settle();
        assertEquals(true, d.game.specialMarkerSeen);
        d.script(chapter("4序章：北极,false"));
        d.frame();
        assertEquals(1000002, d.game.state);
        assertEquals(2, d.game.specialEventIndex);
        d.game.smsSender = new PaidSms();
        d.press(-6);
        assertEquals(true, d.game.specialFlags[2]);
        d.settle();
        d.script(chapter("4序章：北极,false"));
        d.frame();
        assertEquals(3, d.game.state);
    }
}
