/*
 * Drives whole battles through GameDriver key presses and checks their outcomes: a scripted win
 * pays gold, experience and runs its follow-up, a skill without mana or an item from an empty bag
 * only shows a message, a walking encounter can be escaped, defeat leads to a revive offer and
 * then state 9, and an enemy in any slot casts on the party. The helpers react to game states: 20
 * is the command menu, fire dismisses 21, 22 and 3, and 0 or 1000003 end a battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    // plays battle turns with the given command until the battle ends
    static void fight(GameDriver d, int command) {
        // The 3000-step cap turns a battle that never ends into a failed assertion instead of a
        // hang.
        for (int i = 0; i < 3000 && d.game.state != 0 && d.game.state != 1000003; i++) {
            switch (d.game.state) {
            case 20:
                // command is the number of down presses made in the command menu before fire on
                // every turn.
                for (int k = 0; k < command; k++) {
                    d.press(-2);
                }
                d.press(-5);
                break;
            case 21:
            case 22:
            case 3:
                d.press(-5);
                break;
            default:
                d.frame();
            }
        }
    }

    static void toCommandMenu(GameDriver d) {
        for (int i = 0; i < 200 && d.game.state != 20; i++) {
            d.frame();
        }
        // Fails here when the command menu has not come within 200 frames.
        assertEquals(20, d.game.state);
    }

    @Test
    public void scriptedBattleWonGivesGoldExperienceAndRunsItsScript() {
        GameDriver d = GameDriver.onMap();
        d.script("]0,6\n");
        d.settle();
        int gold = d.game.gold;
        int exp = d.member(0).experience;
        // The battle opens in state 6 with two enemies, and the driver must tick to reach the
        // command menu.
        d.script("D2,19,20,/langwin.s\n");
        d.frames(2);
        assertEquals(6, d.game.state);
        assertEquals(2, d.game.enemies.length);
        toCommandMenu(d);
        // Four downs and fire reach state 21, and a second fire dismisses it before fight attacks
        // with the first command until the battle is won.
        d.press(-2);
        d.press(-2);
        d.press(-2);
        d.press(-2);
        d.press(-5);
        assertEquals(21, d.game.state);
        d.press(-5);
        fight(d, 0);
        assertEquals(0, d.game.state);
        assertTrue(d.game.gold > gold);
        // Either experience changed, or the member is above level 7 and the check accepts
        // unchanged experience.
        assertTrue(d.member(0).experience != exp || d.member(0).level > 7);
        assertTrue(d.game.messages.size() > 0);
    }

    @Test
    public void skillNeedsManaAndLearntSkillsAndItemsNeedOwnedOnes() {
        GameDriver d = GameDriver.onMap();
        d.script("D2,19,20,/langwin.s\n");
        toCommandMenu(d);
        // With mana at zero, two downs and fire open state 27, and confirming there gives the mana
        // message in state 21 instead of a cast.
        d.member(0).mana = 0;
        d.press(-2);
        d.press(-2);
        d.press(-5);
        assertEquals(27, d.game.state);
        d.press(-5);
        assertEquals(21, d.game.state);
        assertEquals("内力不足", d.game.messageLines[0]);
        d.press(-5);
        // After the message is dismissed, -7 backs out to the command menu in state 20.
        d.press(-7);
        assertEquals(20, d.game.state);

        // A zero in the first skill slot leaves no skill, and the item command then answers with
        // the no-items message because the bag is empty.
        d.member(0).skills[0] = 0;
        d.press(-5);
        assertEquals(21, d.game.state);
        d.press(-5);
        d.press(-2);
        d.press(-5);
        assertEquals("你没有物品", d.game.messageLines[0]);
    }

    @Test
    public void randomBattleStartsOnWalkingAndCanBeEscaped() {
        GameDriver d = GameDriver.onMap();
        // The queued script runs on settle; each direction from -1 to -4 is then held in turn
        // until one walk starts a battle, so one blocked direction does not stop the test.
        d.script("e2,19,21\nf0,0,100\n");
        d.settle();
        for (int key = -1; key >= -4 && d.game.state == 0; key--) {
            d.hold(key, 4);
        }
        assertEquals(6, d.game.state);
        // A random battle leaves nextScript null.
        assertEquals(null, d.game.nextScript);
        // 30000 health keeps the member alive while the fifth command is repeated until the battle
        // ends back on the map.
        d.member(0).health = d.member(0).maxHealth = 30000;
        fight(d, 4);
        assertEquals(0, d.game.state);
        assertTrue(!d.member(0).isDead);
    }

    @Test
    public void defeatOffersReviveWhichTheStandInRefusesThenGameOver() {
        GameDriver d = GameDriver.onMap();
        // One health point against three enemies ends the fight in state 1000003.
        d.member(0).health = 1;
        d.script("D3,24,24,24,/langwin.s\n");
        d.frames(2);
        fight(d, 1);
        assertEquals(1000003, d.game.state);
        // -6 keeps the offer open with the member still dead; -7 moves on to state 26, and fire
        // there reaches state 9.
        d.press(-6);
        assertEquals(1000003, d.game.state);
        assertTrue(d.member(0).isDead);
        d.press(-7);
        assertEquals(26, d.game.state);
        d.press(-5);
        assertEquals(9, d.game.state);
    }

    @Test
    public void enemyInAnySlotCastsItsSkillOnTheParty() {
        GameDriver d = GameDriver.onMap();
        d.member(0).health = d.member(0).maxHealth = 30000;
        d.script("D3,19,19,23,/langwin.s\n");
        d.frames(2);
        int casts = 0;
        // Counts entries into state 40 while attacking with the second command; the 20 frames
        // after each entry stop one cast being counted twice.
        for (int i = 0; i < 3000 && casts < 3; i++) {
            if (d.game.state == 20) {
                d.press(-2);
                d.press(-5);
            } else {
                d.frame();
            }
            if (d.game.state == 40) {
                casts++;
                d.frames(20);
            }
        }
        assertTrue(casts == 3);
        assertTrue(d.member(0).health < 30000);
    }
}
