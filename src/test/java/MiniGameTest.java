/*
 * Drives the script-started mini-games through a GameDriver, frame by frame, and checks the game
 * state and attributes[2] after each one. The script line ':0,4' starts the key-sequence game,
 * ':1,3' the progress picture and ':2' the pipe puzzle. Each test moves on by frames and key
 * presses and ends with settle, so that the map state 0 is back before the next script starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiniGameTest {
    /**
     * Plays one key-sequence round: 2 frames reach state 41 and 45 more reach state 42, then each
     * key is pressed 5 frames after the last. With right false, only the first key is wrong: a
     * sequence value of 4 gives 49 + (4 + 1) % 5 = 49, the '1' key, instead of 53.
     */
    static void playSequence(GameDriver d, boolean right) {
        d.script(":0,4\n");
        d.frames(2);
        assertEquals(41, d.game.state);
        d.frames(45);
        assertEquals(42, d.game.state);
        for (int i = 0; i < d.game.keySequence.length; i++) {
            // a key counts only 5 ticks after the one before
            d.frames(5);
            int key = 49 + d.game.keySequence[i];
            d.press(right || i > 0 ? key : 49 + (d.game.keySequence[i] + 1) % 5);
        }
        d.frames(10);
        d.settle();
    }

    @Test
    public void keySequencePassesOnTheRightKeysAndFailsOnAWrongOne() {
        GameDriver d = GameDriver.onMap();
        playSequence(d, true);
        assertEquals(0, d.game.attributes[2]);
        assertEquals(0, d.game.state);
        playSequence(d, false);
        assertEquals(1, d.game.attributes[2]);
        assertEquals(0, d.game.state);
    }

    @Test
    public void fifthFailedSequenceOffersThePurchaseWhichTheStandInRefuses() {
        GameDriver d = GameDriver.onMap();
        // Four failed rounds come first. The fifth is played by hand because it stops in state
        // 1000000 instead of returning to the map.
        for (int i = 0; i < 4; i++) {
            playSequence(d, false);
        }
        d.script(":0,4\n");
        // The 52 frames are the 2 + 45 + 5 that playSequence waits before its first key.
        d.frames(52);
        d.press(49 + (d.game.keySequence[0] + 1) % 5);
        for (int i = 1; i < d.game.keySequence.length; i++) {
            d.frames(5);
            d.press(49 + d.game.keySequence[i]);
        }
        d.frames(10);
        assertEquals(1000000, d.game.state);
        // -6 leaves the offer open because the default SmsSender reports no payment; -7 then
        // leaves, with the failure kept in attributes[2].
        d.press(-6);
        assertEquals(1000000, d.game.state);
        d.press(-7);
        assertEquals(1, d.game.attributes[2]);
    }

    @Test
    public void progressPictureShowsAndReturns() {
        GameDriver d = GameDriver.onMap();
        d.game.attributes[3] = 4;
        d.script(":1,3\n");
        d.frames(2);
        assertEquals(43, d.game.state);
        d.frames(35);
        d.settle();
        assertEquals(0, d.game.state);
    }

    @Test
    public void pipePuzzleSolvedSetsAttributeAndGivingUpClearsIt() {
        GameDriver d = GameDriver.onMap();
        d.script(":2\n");
        d.frames(2);
        assertEquals(44, d.game.state);
        d.press(-7);
        assertEquals(0, d.game.attributes[2]);
        d.settle();
        assertEquals(0, d.game.state);

        d.script(":2\n");
        d.frames(2);
        BattleEngine pipes = d.game.pipePuzzle;
        // This grid is one move from solved. findBlank and updateFlow must follow the replacement
        // so that the blank position and the flow match the new grid, and the -2 press completes
        // it.
        pipes.grid = new int[][] {{1, 5, 5, 5}, {1, 5, 5, 5}, {1, 5, 0, 5}, {4, 0, -1, 2}};
        pipes.findBlank();
        pipes.updateFlow();
        assertTrue(!pipes.solved);
        d.press(-2);
        assertTrue(pipes.solved);
        d.frames(12);
        assertEquals(1, d.game.attributes[2]);
        d.settle();
        assertEquals(0, d.game.state);
    }
}
