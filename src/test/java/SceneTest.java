/*
 * Runs single script commands through GameDriver.script and checks what each one leaves behind:
 * dialog and message boxes, party joins, skills, levels, healing, quests, scripted walks and
 * scrolls, waits, pictures, fades, the loading screen, music and saving. Most tests follow the
 * command with a trailing assignment whose value lands in attributes[5]. An unchanged
 * attributes[5] shows that the screen still holds the script, and a changed one shows that the
 * script ran on after settle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SceneTest {
    /**
     * Reads entry i of the quest list, casting it to Quest.
     */
    static Quest quest(GameDriver d, int i) {
        return (Quest) d.game.questList.elementAt(i);
    }

    @Test
    public void dialogPagesTwoLinesPerKeyWithBubbleAndPortrait() {
        GameDriver d = GameDriver.onMap();
        // The speaker named in the line gets a bubble (bubbleOwner 0) and a portrait, and the long
        // text wraps into more than two lines.
        d.script("1阮伶,The road north is long and the wolves come out at night so keep to the path and be back in the village"
                + " before dark because the gate is shut at sunset and the guard opens it for nobody\n8计数=1\n");
        d.frame();
        assertEquals(2, d.game.state);
        assertTrue(d.game.dialogLines.length > 2);
        assertEquals(0, d.game.bubbleOwner);
        assertNotNull(d.game.bubbleImage);
        assertNotNull(d.game.speakerPortrait);
        d.press(49);
        assertEquals(2, d.game.state);
        assertEquals(2, d.game.dialogLineIndex);
        // Up to ten -1 presses page through the rest; the loop stops as soon as dialog state 2 is
        // left.
        for (int i = 0; i < 10 && d.game.state == 2; i++) {
            d.press(-1);
        }
        assertEquals(0, d.game.state);
        d.settle();
        assertEquals(1, d.game.attributes[5]);

        // A speaker with no matching member gives bubbleOwner -1 and neither a bubble nor a
        // portrait image.
        d.script("1路人,你好\n");
        d.frame();
        assertEquals(2, d.game.state);
        assertEquals(-1, d.game.bubbleOwner);
        assertEquals(null, d.game.bubbleImage);
        assertEquals(null, d.game.speakerPortrait);
        d.press(-7);
        assertEquals(0, d.game.state);
    }

    @Test
    public void messageBoxClosesOnlyOnFireOrLeftSoftKey() {
        GameDriver d = GameDriver.onMap();
        d.script("4你好,false\n8计数=2\n");
        d.frame();
        assertEquals(3, d.game.state);
        assertEquals("你好", d.game.messageLines[0]);
        // -7, -1 and 49 leave the box open and the script held, so attributes[5] stays 0 until -6
        // is pressed.
        d.press(-7);
        d.press(-1);
        d.press(49);
        assertEquals(3, d.game.state);
        assertEquals(0, d.game.attributes[5]);
        d.press(-6);
        d.settle();
        assertEquals(2, d.game.attributes[5]);
    }

    @Test
    public void membersJoinFromTheMapAndLeave() {
        GameDriver d = GameDriver.onMap();
        // Loading a map and placing actor type 1 on it adds a second actor beside the hero.
        d.script("3/cun.map,/t1.png\n<1,D,3,3,false,false,/tianyu.s\n");
        d.settle();
        assertEquals(2, d.game.actors.size());
        // Joining takes the actor off the map (actors back to 1) and into the party as member 1;
        // leaving removes it again.
        d.script("d1,true\n");
        d.frame();
        assertEquals("天羽加入了队伍", d.game.messageLines[0]);
        d.settle();
        assertEquals(2, d.game.party.size());
        assertEquals(1, d.member(1).typeId);
        assertEquals(1, d.game.actors.size());

        d.script("d1,false\n");
        d.frame();
        assertEquals("天羽离开了队伍", d.game.messageLines[0]);
        d.settle();
        assertEquals(1, d.game.party.size());
        assertEquals(0, d.member(0).typeId);
    }

    @Test
    public void skillsGoIntoTheFirstFreeSlotUntilTheListIsFull() {
        GameDriver d = GameDriver.onMap();
        // A true third field shows the learned message; false learns silently and stays in state
        // 0.
        d.script("N0,3,true\n");
        d.frame();
        assertEquals("阮伶学会了" + GameCanvas.skillNames[3], d.game.messageLines[0]);
        d.settle();
        d.script("N0,5,false\n");
        d.frame();
        assertEquals(0, d.game.state);
        // Slots store skill id + 1: skill 3 lands as 4 in slot 1 and skill 5 as 6 in slot 2, the
        // first free slots after slot 0.
        assertEquals(4, d.member(0).skills[1]);
        assertEquals(6, d.member(0).skills[2]);

        // With every slot filled, learning shows the full-list message and changes no slot.
        Arrays.fill(d.member(0).skills, 2);
        d.script("N0,7,true\n");
        d.frame();
        assertEquals(3, d.game.state);
        assertEquals("阮伶的技能列表已满，不能再学习其他技能", d.game.messageLines[0]);
        for (int i = 0; i < d.member(0).skills.length; i++) {
            assertEquals(2, d.member(0).skills[i]);
        }
    }

    @Test
    public void levelsAreGainedUpToTheCapAndFullHealRestoresTheParty() {
        GameDriver d = GameDriver.onMap();
        Actor hero = d.member(0);
        int maxHealth = hero.maxHealth;
        // Two levels from level 1 give level 3, with a higher maxHealth and health refilled to it;
        // adding 150 more stops at the cap of 99.
        d.script("]0,2\n");
        d.frame();
        assertEquals(0, d.game.state);
        assertEquals(3, hero.level);
        assertTrue(hero.maxHealth > maxHealth);
        assertEquals(hero.maxHealth, hero.health);
        d.script("]0,150\n");
        d.settle();
        assertEquals(99, hero.level);

        d.script("d1,true\n");
        d.settle();
        hero.health = 1;
        hero.mana = 0;
        d.member(1).health = 2;
        // '?' refills health and mana for the party, including the joined member 1.
        d.script("?\n");
        d.frame();
        assertEquals("体力，内力全满", d.game.messageLines[0]);
        assertEquals(hero.maxHealth, hero.health);
        assertEquals(hero.maxMana, hero.mana);
        assertEquals(d.member(1).maxHealth, d.member(1).health);
    }

    @Test
    public void questsAreAddedReplacedAndRemovedAndTheTaskTextIsShown() {
        GameDriver d = GameDriver.onMap();
        int quests = d.game.questList.size();
        // A second quest with the same title replaces the description instead of adding an entry.
        d.script("o狼患,去后山,1\no狼患,查探狼患,1\n");
        d.settle();
        assertEquals(quests + 1, d.game.questList.size());
        assertEquals("查探狼患", quest(d, quests).description);
        d.game.questList.removeAllElements();
        // A null description removes the quest. An empty list shows a placeholder quest, which the
        // next added quest replaces.
        d.script("o狼患,去后山,1\no狼患,null,1\n");
        d.settle();
        assertEquals(1, d.game.questList.size());
        assertEquals("暂时没有任务", quest(d, 0).title);
        d.script("o道别,去和村长道别,3\n");
        d.settle();
        assertEquals(1, d.game.questList.size());
        assertEquals(3, quest(d, 0).id);

        // The 'r' line shows its text in a message box and keeps it as the task text that the menu
        // shows later.
        d.script("r回村复命。\n");
        d.frame();
        assertEquals(3, d.game.state);
        assertEquals("回村复命。", d.game.messageLines[0]);
        d.settle();
        // -6 opens the menu, five -2 presses reach the task entry, and -5 opens it in state 52.
        d.press(-6);
        for (int i = 0; i < 5; i++) {
            d.press(-2);
        }
        d.press(-5);
        assertEquals(52, d.game.state);
        assertEquals("回村复命。", d.game.textLines[0]);
        d.press(-7);
        d.press(-7);
        assertEquals(0, d.game.state);
    }

    @Test
    public void scriptedWalksMoveByTilesAndScrollsStayInsideTheMap() {
        // Places the hero at tile (10,10) and a cat actor at tile (12,12), with 16-pixel tiles.
        GameDriver d = MapTest.at(10, 10, "<16,D,12,12,false,false,/heimao.s\n");
        Actor cat = (Actor) d.game.actors.elementAt(1);
        d.script("B0,R,2\n");
        d.frame();
        assertEquals(4, d.game.state);
        d.settle();
        // Two tiles right gives 12 × 16 = 192 pixels, and the map scrolls along with the hero.
        assertEquals(192, MapTest.mapX(d));
        assertEquals(-72, d.game.mapOffsetX);
        d.script("Y黑猫,D,1\n");
        d.settle();
        assertEquals(13 * 16, cat.posY);
        // Setting tile (11,10) to 0 blocks the way, so the walk back left leaves the hero at 192.
        MapTest.setTile(d, 11, 10, 0);
        d.script("B0,L,2\n");
        d.settle();
        assertEquals(192, MapTest.mapX(d));

        int y = MapTest.mapY(d);
        // Direction 2 scrolls down, so 3 tiles of 16 pixels give an offset of -48. Direction 0 by
        // 5 tiles then stops at 0, not +32.
        d.script("=2,3\n");
        d.frame();
        assertEquals(7, d.game.state);
        d.settle();
        assertEquals(-48, d.game.mapOffsetY);
        d.script("=0,5\n");
        d.settle();
        assertEquals(0, d.game.mapOffsetY);
        // Scrolling 13 tiles down stops at the bottom edge, -(mapRows × tileH - 320), and leaves
        // the hero's map position unchanged.
        d.script("=2,3\n=2,10\n");
        d.settle();
        assertEquals(y, MapTest.mapY(d));
        assertEquals(-(d.game.mapRows * d.game.tileH - 320), d.game.mapOffsetY);
    }

    @Test
    public void waitPictureAndFadeHoldTheScriptThenReturn() {
        GameDriver d = GameDriver.onMap();
        // The script waits here: after 16 frames, state 46 still holds attributes[5] at 0, and
        // after 20 frames in all it returns.
        d.script("P2\n8计数=1\n");
        d.frames(16);
        assertEquals(46, d.game.state);
        assertEquals(0, d.game.attributes[5]);
        d.frames(4);
        assertEquals(0, d.game.state);
        d.settle();
        assertEquals(1, d.game.attributes[5]);

        d.script("S/pic/xin.png,1\n");
        d.frame();
        assertEquals(47, d.game.state);
        assertNotNull(d.game.pictureImage);
        d.frames(10);
        assertEquals(0, d.game.state);
        // A picture that fails to load still returns to state 0 within 11 frames.
        d.script("S/pic/none.png,1\n");
        d.frames(11);
        assertEquals(0, d.game.state);

        // Fading in ends at fadeLevel 16, and fading out ends at 0.
        d.script("Vtrue\n");
        d.frame();
        assertEquals(48, d.game.state);
        d.settle();
        assertEquals(16, d.game.fadeLevel);
        d.script("Vfalse\n");
        d.settle();
        assertEquals(0, d.game.fadeLevel);
    }

    @Test
    public void loadingScreenRunsTheRestOfTheScriptWithEncountersOff() {
        GameDriver d = GameDriver.onMap();
        // The loading screen in state 1 runs the following lines one frame at a time with
        // encounters off. After the assignment to 4, the next frame leaves the screen, and settle
        // runs the rest.
        d.script("ftrue,0,100\nH后山\n8计数=4\nI\n8计数+1\n");
        d.frames(2);
        assertEquals(1, d.game.state);
        assertEquals("后山", d.game.titleText);
        assertFalse(d.game.mapHasEncounters);
        d.frame();
        assertEquals(1, d.game.state);
        assertEquals(4, d.game.attributes[5]);
        d.frame();
        assertEquals(0, d.game.state);
        d.settle();
        assertEquals(5, d.game.attributes[5]);
    }

    @Test
    public void musicChangesWithTheScriptUntilSwitchedOffForGood() {
        GameDriver d = new GameDriver();
        // Answers the music prompt with -6 to turn music on, then starts a new game.
        d.frames(45);
        d.press(-6);
        d.frames(40);
        d.press(-5);
        d.settle();
        assertTrue(d.game.musicEnabled);
        d.script("T/muzic/3.mid\n");
        d.settle();
        MidiPlayer music = d.game.bgMusic;
        assertNotNull(music);
        assertEquals("/muzic/3.mid", d.game.currentMusic);
        // Asking for the track that is already playing keeps the same player.
        d.script("T/muzic/3.mid\n");
        d.settle();
        assertSame(music, d.game.bgMusic);

        // '_' turns music off for good: the next track is recorded in currentMusic, but no player
        // is made.
        d.script("_\nT/muzic/1.mid\n");
        d.settle();
        assertFalse(d.game.musicEnabled);
        assertEquals(null, d.game.bgMusic);
        assertEquals("/muzic/1.mid", d.game.currentMusic);
    }

    @Test
    public void scriptSavesOnUAndBeforeALineStartingWithGoingOut() {
        GameDriver d = GameDriver.onMap();
        TitleTest.deleteSave();
        // Only the second text writes a save, not the first one with the same opening, and it does
        // so on the frame that shows it.
        d.script("4出去看看,false\n");
        d.settle();
        assertFalse(d.game.hasSave());
        d.script("4出去转转吧,false\n");
        d.frame();
        assertTrue(d.game.hasSave());
        d.settle();

        TitleTest.deleteSave();
        d.script("U\n");
        d.settle();
        assertTrue(d.game.hasSave());
    }
}
