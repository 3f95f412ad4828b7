/*
 * Checks the two script commands that leave the game for the title: one shows the ending text in
 * state 51 until the right soft key, the other moves to state 9 at once. Both empty the party,
 * keep the script line after them from running, and let a new game start with one member and no
 * gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
    static void newGame(GameDriver d) {
        // Forty frames let the title settle before fire starts a new game.
        d.frames(40);
        d.press(-5);
        d.settle();
        assertEquals(0, d.game.state);
        assertEquals(1, d.game.party.size());
        assertEquals(0, d.game.gold);
    }

    @Test
    public void endingShowsItsTextUntilTheRightSoftKeyReturnsToTheTitle() {
        GameDriver d = GameDriver.onMap();
        d.script("d1,true\n");
        d.settle();
        d.game.gold = 500;
        // The line after the command would set attributes[5]; that it stays 0 shows the rest of
        // the script was dropped.
        d.script("W\n8计数=1\n");
        d.frame();
        assertEquals(51, d.game.state);
        assertTrue(String.valueOf(d.game.textLines.length), d.game.textLines.length > 4);
        assertEquals(0, d.game.party.size());
        assertEquals(0, d.game.actors.size());
        d.frames(30);
        d.press(-5);
        // -6 must not leave the ending; only -7 does.
        d.press(-6);
        assertEquals(51, d.game.state);
        assertEquals(0, d.game.attributes[5]);
        d.press(-7);
        assertEquals(9, d.game.state);
        newGame(d);
    }

    @Test
    public void backToTitleCommandDropsTheRestOfTheScript() {
        GameDriver d = GameDriver.onMap();
        d.game.gold = 500;
        d.script("2\n8计数=1\n");
        d.frame();
        assertEquals(9, d.game.state);
        assertEquals(0, d.game.party.size());
        d.frames(5);
        assertEquals(9, d.game.state);
        assertEquals(0, d.game.attributes[5]);
        newGame(d);
    }
}
