/*
 * Drives the title menu: choose presses -4 entry times and then -5, and deleteSave removes record
 * store S1 so that a test can start with no save. The tests check continue with and without a
 * save, the two text screens, and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
    /**
     * A missing store throws; the exception is ignored because having no save is the wanted result
     * either way.
     */
    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("S1");
        } catch (Exception e) {
        }
    }

    static void choose(GameDriver d, int entry) {
        for (int i = 0; i < entry; i++) {
            d.press(-4);
        }
        d.press(-5);
    }

    @Test
    public void continueLoadsTheSaveAndDoesNothingWithout() {
        deleteSave();
        GameDriver d = new GameDriver();
        d.toTitle();
        // Entry 1 without a save keeps the title in state 9; -3 then moves back to entry 0 and
        // starts a new game.
        choose(d, 1);
        assertEquals(9, d.game.state);

        d.press(-3);
        d.press(-5);
        d.settle();
        Actor hero = d.mapHero();
        d.hold(-2, 4);
        int x = hero.posX, y = hero.posY;
        d.game.gold = 77;
        d.game.saveGame();

        // A second driver continues from the save: state 1 loads, then the map shows the saved
        // gold and position.
        GameDriver again = new GameDriver();
        again.toTitle();
        choose(again, 1);
        assertEquals(1, again.game.state);
        again.settle();
        Actor loaded = again.mapHero();
        assertEquals(0, again.game.state);
        assertEquals(77, again.game.gold);
        assertEquals(x, loaded.posX);
        assertEquals(y, loaded.posY);

        // a save that fails to write keeps the one before it
        again.game.gold = 5;
        again.game.taskText = null;
        again.game.saveGame();
        again.game.loadGame();
        assertEquals(77, again.game.gold);
    }

    @Test
    public void helpAndAboutShowTextAndReturn() {
        GameDriver d = new GameDriver();
        d.toTitle();
        choose(d, 2);
        assertEquals(10, d.game.state);
        assertTrue(d.game.textLines.length > 0);
        d.press(-7);
        assertEquals(9, d.game.state);
        // The cursor stays on entry 2 after returning, so one more -4 opens the other text screen.
        choose(d, 1);
        assertEquals(10, d.game.state);
        d.press(-7);
        assertEquals(9, d.game.state);
    }

    @Test
    public void exitEndsTheMidlet() {
        GameDriver d = new GameDriver();
        d.game.midlet = GameDriver.mid;
        d.toTitle();
        choose(d, 4);
        // Exit ends the MIDlet handed to the game, so the bridge no longer reports it as current.
        assertNotSame(GameDriver.mid, MIDletBridge.getCurrentMIDlet());
    }
}
