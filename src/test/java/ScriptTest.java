/*
 * Checks the interpreter's choice branch, variable assignment, item and gold lines and blank
 * lines. Each test runs a short script to its end with settle and reads attributes, itemCounts and
 * gold.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptTest {
    /**
     * A two-option choice, then a jump to label L1 on one answer, then a line adding 100 gold
     * before the label.
     */
    static final String CHOICE = "7选项,2,是,否\n9选项=0,L1\n5100,false\naL1\n";

    @Test
    public void choiceAnswerDecidesTheBranch() {
        GameDriver d = GameDriver.onMap();
        int gold = d.game.gold;
        d.script(CHOICE);
        d.frame();
        assertEquals(5, d.game.state);
        // The first option runs the gold line. The second stores 1 in attributes[1] and jumps past
        // it, so gold stays at +100.
        d.press(-5);
        d.settle();
        assertEquals(gold + 100, d.game.gold);

        d.script(CHOICE);
        d.frame();
        d.press(-2);
        d.press(-5);
        d.settle();
        assertEquals(1, d.game.attributes[1]);
        assertEquals(gold + 100, d.game.gold);
    }

    @Test
    public void assignmentsAddSubtractAndSet() {
        GameDriver d = GameDriver.onMap();
        // 9, plus 5, minus 2 gives 12.
        d.script("8计数=9\n8计数+5\n8计数-2\n");
        d.settle();
        assertEquals(12, d.game.attributes[5]);
    }

    @Test
    public void itemsAndGoldAreGainedAndLost() {
        GameDriver d = GameDriver.onMap();
        int gold = d.game.gold;
        // Gaining 3 and losing 1 leaves 2 of item 122, and the gold lines add 0 and 50.
        d.script("O122,3,true\nO122,-1,false\n5-0,false\n550,true\n");
        d.settle();
        assertEquals(2, d.game.itemCounts[122]);
        assertEquals(gold + 50, d.game.gold);
    }

    @Test
    public void aBlankLineIsPassedOver() {
        GameDriver d = GameDriver.onMap();
        int gold = d.game.gold;
        // The empty line between the two +50 lines neither stops the script nor hides the second
        // line, so gold rises by 100.
        d.script("550,true\n\n550,true\n");
        d.settle();
        assertEquals(gold + 100, d.game.gold);
    }
}
