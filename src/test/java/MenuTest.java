/*
 * Walks each main-menu entry through key presses: status, equipment, items, skills, crafting,
 * quests, save and load, music and return to title. Screen records every string drawn with its
 * anchor in the clip as y:text, so tests check what a player sees and at which height. inMenu
 * starts a new game, runs an optional script and opens the menu with -6 into state 14; choose
 * moves to the top with ten ups, then down to the wanted entry, and fires. Each level is left with
 * -7.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class MenuTest {
    // a screen that also notes every string a player sees, as "y:text": its anchor lies in the clip
    static class Screen extends J2SEDisplayGraphics {
        StringBuffer text = new StringBuffer();

        Screen(J2SEMutableImage image) {
            // The backing Graphics2D is clipped to the 240x320 screen before it is wrapped, so
            // drawString always has a clip to test against.
            super(clipped((Graphics2D) ((BufferedImage) image.getImage()).getGraphics()), image);
        }

        static Graphics2D clipped(Graphics2D g) {
            g.setClip(0, 0, 240, 320);
            return g;
        }

        public void drawString(String s, int x, int y, int anchor) {
            // Strings anchored outside the clip, such as rows a MenuPanel clips away, are still
            // drawn but not recorded.
            if (x >= getClipX() && x < getClipX() + getClipWidth()
                    && y >= getClipY() && y < getClipY() + getClipHeight()) {
                text.append(y).append(':').append(s).append('\n');
            }
            super.drawString(s, x, y, anchor);
        }
    }

    static String screen(GameDriver d) {
        Screen g = new Screen(new J2SEMutableImage(240, 320));
        d.game.paint(g);
        return g.text.toString();
    }

    // a new game on the map after the given script, with the main menu open
    static GameDriver inMenu(String script) {
        GameDriver d = GameDriver.onMap();
        if (script != null) {
            d.script(script);
            d.settle();
        }
        d.press(-6);
        assertEquals(14, d.game.state);
        return d;
    }

    static void choose(GameDriver d, int entry) {
        // Ten ups always reach the first of the ten entries, because MenuPanel stops moving up at
        // cursor 0 and scroll 0.
        for (int i = 0; i < 10; i++) {
            d.press(-1);
        }
        for (int i = 0; i < entry; i++) {
            d.press(-2);
        }
        d.press(-5);
    }

    @Test
    public void statusShowsEachMemberAndReturnsToTheMap() {
        GameDriver d = inMenu("d2,true\n");
        choose(d, 0);
        assertEquals(18, d.game.state);
        String s = screen(d);
        assertTrue(s.contains("阮伶") && s.contains("等级:1") && s.contains("体力:70/70"));
        // With two members, two rights come back to member 0 and one left shows member 1, so the
        // selection wraps both ways.
        d.press(-4);
        d.press(-4);
        assertEquals(0, d.game.selectedHero);
        d.press(-3);
        s = screen(d);
        assertTrue(s.contains("体力:" + d.member(1).health + "/" + d.member(1).maxHealth));
        // Each -7 goes back one level: status to the menu, then the menu to the map.
        d.press(-7);
        assertEquals(14, d.game.state);
        d.press(-7);
        assertEquals(0, d.game.state);
    }

    @Test
    public void equipShowsTheGainReplacesAndUnequips() {
        GameDriver d = inMenu("O10,1,false\nO15,1,false\n");
        Actor hero = d.member(0);
        choose(d, 1);
        assertEquals(29, d.game.state);
        // Fire on the first slot lists the owned items that fit it in state 30; +2 is the gain
        // drawn at y 204.
        d.press(-5);
        assertEquals(30, d.game.state);
        assertArrayEquals(new int[] {10, 15}, d.game.equipMenu.ids);
        assertTrue(screen(d).contains("204:+2"));
        // Equipping item 10 stores 11, as slots hold item id + 1, takes it from the bag and raises
        // physique from 14 to 16 and max health from 70 to 80; the slot list draws row 0 at 88 + 6
        // = 94.
        d.press(-5);
        assertEquals(29, d.game.state);
        assertEquals(11, hero.equipped[0]);
        assertEquals(0, d.game.itemCounts[10]);
        assertEquals(16, hero.physique);
        assertEquals(80, hero.maxHealth);
        assertTrue(screen(d).contains("94:木剑"));

        d.press(-5);
        assertTrue(screen(d).contains("204:+2"));
        // Choosing item 15 over it swaps the two: item 10 returns to the bag and physique becomes
        // 18.
        d.press(-5);
        assertEquals(16, hero.equipped[0]);
        assertEquals(1, d.game.itemCounts[10]);
        assertEquals(0, d.game.itemCounts[15]);
        assertEquals(18, hero.physique);

        // -6 empties the slot, returning item 15 and the base 14 physique and 70 max health.
        d.press(-6);
        assertEquals(0, hero.equipped[0]);
        assertEquals(1, d.game.itemCounts[15]);
        assertEquals(14, hero.physique);
        assertEquals(70, hero.maxHealth);
        d.press(-7);
        assertEquals(14, d.game.state);
    }

    @Test
    public void emptySlotsAndBagsDoNothingAndEveryGainIsShown() {
        GameDriver d = inMenu("O13,1,false\nO14,1,false\n");
        Actor hero = d.member(0);
        choose(d, 1);
        // -6 on an empty slot changes nothing; the slot's list is ids {-1}, which MenuPanel shows
        // with no entries, so fire there stays in state 30 and equips nothing.
        d.press(-6);
        assertEquals(29, d.game.state);
        d.press(-5);
        assertEquals(30, d.game.state);
        assertEquals(-1, d.game.equipMenu.ids[0]);
        d.press(-5);
        assertEquals(30, d.game.state);
        assertEquals(0, hero.equipped[0]);
        d.press(-7);

        // Three downs reach slot 3, where item 13 shows gains at y 204 and 244; equipping it
        // stores 14 and adds one physique.
        for (int i = 0; i < 3; i++) {
            d.press(-2);
        }
        d.press(-5);
        String s = screen(d);
        assertTrue(s.contains("204:+1") && s.contains("244:+1"));
        d.press(-5);
        assertEquals(14, hero.equipped[3]);
        assertEquals(15, hero.physique);
        // Four more downs reach slot 4, where item 14 shows its gain at y 264 and is stored as 15.
        for (int i = 0; i < 4; i++) {
            d.press(-2);
        }
        d.press(-5);
        assertTrue(screen(d).contains("264:+1"));
        d.press(-5);
        assertEquals(15, hero.equipped[4]);
    }

    @Test
    public void potionRaisesHpOfTheChosenMemberAndIsSpent() {
        GameDriver d = inMenu("O122,2,false\n");
        Actor hero = d.member(0);
        hero.health = 10;
        choose(d, 2);
        assertEquals(31, d.game.state);
        // The item screen opens with the description of the first listed item.
        assertEquals(d.game.itemDescriptions[122], d.game.textLines[0]);
        d.press(-5);
        assertEquals(32, d.game.state);
        d.press(-5);
        // The potion restores 30 percent of max health: 10 + 70 * 30 / 100 = 31, and one of the
        // two is spent.
        assertEquals(10 + 70 * 30 / 100, hero.health);
        assertEquals(1, d.game.itemCounts[122]);
        d.press(-7);
        assertEquals(31, d.game.state);
        d.press(-7);
        assertEquals(14, d.game.state);
    }

    @Test
    public void itemsCapAtMaximumStopAtZeroAndOnlyUsableOnesOpenTargets() {
        GameDriver d = inMenu(null);
        // With an empty bag fire stays in state 31, and two -7 presses return to the map.
        choose(d, 2);
        d.press(-5);
        assertEquals(31, d.game.state);
        d.press(-7);
        d.press(-7);

        d.script("O0,1,false\nO122,1,false\nO146,1,false\n");
        d.settle();
        Actor hero = d.member(0);
        hero.health = 60;
        d.press(-6);
        choose(d, 2);
        d.press(-5);
        assertEquals(31, d.game.state);
        // Item 0 cannot be used, so fire puts the message into textLines and opens no targets.
        assertEquals("本物品不可使用", d.game.textLines[0]);

        // On 60 of 70 health the potion would give 81 but stops at 70; using the last one drops
        // item 122 from the list, leaving ids {0, 146}.
        d.press(-2);
        d.press(-5);
        d.press(-5);
        assertEquals(70, hero.health);
        assertEquals(0, d.game.itemCounts[122]);
        assertEquals(32, d.game.state);
        d.press(-5);
        assertEquals(31, d.game.state);
        assertArrayEquals(new int[] {0, 146}, d.game.itemMenu.ids);

        // Item 146 raises physique from 14 to 24 and max health from 70 to 120, five health per
        // point.
        d.press(-2);
        d.press(-5);
        d.press(-5);
        assertEquals(24, hero.physique);
        assertEquals(120, hero.maxHealth);
    }

    @Test
    public void healSkillFromTheMenuHealsTheChosenMember() {
        // After the script, member 0's skill list holds ids 1 and 4; the second leads to target
        // selection in state 55, and healing member 1 costs the caster 6 mana.
        GameDriver d = inMenu("d1,true\nN0,3,false\n");
        Actor hero = d.member(0);
        Actor other = d.member(1);
        other.health = 5;
        choose(d, 3);
        assertEquals(36, d.game.state);
        assertArrayEquals(new int[] {1, 4}, d.game.itemMenu.ids);
        d.press(-2);
        d.press(-5);
        assertEquals(55, d.game.state);
        d.press(-2);
        d.press(-5);
        assertTrue(other.health > 5 && other.health <= other.maxHealth);
        assertEquals(hero.maxMana - 6, hero.mana);
        d.press(-7);
        assertEquals(36, d.game.state);
        d.press(-7);
        assertEquals(14, d.game.state);
    }

    @Test
    public void onlyHealSkillsOpenTargetsAndShortManaDoesNothing() {
        GameDriver d = inMenu("N0,3,false\n");
        Actor hero = d.member(0);
        choose(d, 3);
        d.press(-5);
        assertEquals(36, d.game.state);
        // The target list opens first; with 5 mana, below the 6 the heal costs, fire on member 0
        // leaves health and mana as they are and stays in state 55.
        d.press(-2);
        d.press(-5);
        hero.health = 5;
        hero.mana = 5;
        d.press(-5);
        assertEquals(5, hero.health);
        assertEquals(5, hero.mana);
        assertEquals(55, d.game.state);
    }

    @Test
    public void craftingSpendsMaterialsAndGivesTheProduct() {
        GameDriver d = inMenu("O122,3,false\nO5,1,false\n");
        // Three of item 122 and one of item 5 make recipe 0 available (ids[0] is 1); fire spends
        // them all and gives item 123, after which the recipe shows 0.
        choose(d, 4);
        assertEquals(53, d.game.state);
        assertEquals(1, d.game.itemMenu.ids[0]);
        d.press(-5);
        assertEquals(54, d.game.state);
        assertEquals("得到:续命丹", d.game.messageLines[0]);
        assertEquals(0, d.game.itemCounts[122]);
        assertEquals(0, d.game.itemCounts[5]);
        assertEquals(1, d.game.itemCounts[123]);
        d.press(-5);
        assertEquals(53, d.game.state);
        assertEquals(0, d.game.itemMenu.ids[0]);
        d.press(-7);
        assertEquals(14, d.game.state);
    }

    @Test
    public void missingMaterialsAreListedWithTheShortfall() {
        // One of item 122 lists a shortfall of two of it and one of another item; with three in
        // the bag only the other is listed and none of the three is spent.
        GameDriver d = inMenu("O122,1,false\n");
        choose(d, 4);
        d.press(-5);
        assertEquals(54, d.game.state);
        assertEquals("缺少材料:金疮药2个,灵芝1个", String.join("", d.game.messageLines));
        d.press(-5);
        d.press(-7);
        d.press(-7);
        d.script("O122,2,false\n");
        d.settle();
        d.press(-6);
        choose(d, 4);
        d.press(-5);
        assertEquals("缺少材料:灵芝1个", d.game.messageLines[0]);
        assertEquals(3, d.game.itemCounts[122]);
    }

    @Test
    public void questScreenShowsTheMainQuest() {
        // The quest set by the script is drawn at y 84, and the same height holds a second line
        // for the empty list beside it.
        GameDriver d = inMenu("r找狼王\n");
        choose(d, 5);
        assertEquals(52, d.game.state);
        String s = screen(d);
        assertTrue(s.contains("主线任务:") && s.contains("84:找狼王") && s.contains("84:没有任务"));
        d.press(-7);
        assertEquals(14, d.game.state);
    }

    @Test
    public void loadWithoutSaveSaysSoAndSaveThenLoadRestores() {
        // The save is deleted first, so load shows a message in state 3 and fire returns to the
        // menu.
        TitleTest.deleteSave();
        GameDriver d = inMenu(null);
        choose(d, 7);
        assertEquals(3, d.game.state);
        assertEquals("无任何纪录", d.game.messageLines[0]);
        d.press(-5);
        assertEquals(14, d.game.state);

        d.game.gold = 123;
        // Saving keeps gold 123; loading passes through state 1 and, after settle, restores 123
        // over the changed 5.
        choose(d, 6);
        assertEquals("保存完毕", d.game.messageLines[0]);
        d.press(-5);
        assertEquals(14, d.game.state);
        d.game.gold = 5;
        choose(d, 7);
        assertEquals(1, d.game.state);
        d.settle();
        assertEquals(0, d.game.state);
        assertEquals(123, d.game.gold);
    }

    @Test
    public void musicSettingThenReturnToTitleAndPlayAgain() {
        GameDriver d = inMenu(null);
        // The music entry asks in state 17: -6 keeps music on, -7 turns it off and drops bgMusic.
        choose(d, 8);
        assertEquals(17, d.game.state);
        d.press(-6);
        assertEquals(14, d.game.state);
        assertTrue(d.game.musicEnabled);
        choose(d, 8);
        d.press(-7);
        assertFalse(d.game.musicEnabled);
        assertNull(d.game.bgMusic);
        choose(d, 8);
        d.press(-6);

        // The last entry leaves for state 9 with an empty party, and a new game from there starts
        // with one member.
        choose(d, 9);
        assertEquals(9, d.game.state);
        assertEquals(0, d.game.party.size());
        d.frames(40);
        d.press(-5);
        d.settle();
        assertEquals(0, d.game.state);
        assertEquals(1, d.game.party.size());
    }
}
