/*
 * Walks a fresh game from the splash screen (state 13) through the music prompt (49) and the title
 * (9) to a new game on the map, and checks the decoding of a table string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashMusicPromptTitleThenNewGameWalks() {
        GameDriver d = new GameDriver();
        assertEquals(13, d.game.state);
        d.frames(45);
        assertEquals(49, d.game.state);
        d.press(-7);
        assertEquals(9, d.game.state);
        d.frames(40);
        d.press(-5);
        d.settle();
        assertEquals(0, d.game.state);
        Actor hero = d.mapHero();
        int x = hero.posX, y = hero.posY;
        // Holds keys -1 to -4 for 5 frames each, stopping at the first one that moves the hero,
        // since a direction may be blocked at the start position.
        for (int key = -1; key >= -4 && x == hero.posX && y == hero.posY; key--) {
            d.hold(key, 5);
        }
        assertTrue(x != hero.posX || y != hero.posY);
    }

    @Test
    public void tableTextLosesItsFirstCharacterOnly() throws Exception {
        // A leading U+FEFF is dropped, and the rest, with its 3-byte and 2-byte UTF-8 characters,
        // decodes unchanged.
        byte[] text = "\uFEFF阮伶|é|".getBytes("UTF-8");
        assertEquals("阮伶|é|", GameCanvas.decodeChars(text, 0, text.length));
    }
}
