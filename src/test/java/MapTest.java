/*
 * Tests walking, blocking, trigger cells, encounters, the destination arrow, NPC and pickup
 * scripts on a map, mostly on the village map reloaded by at with every layer-zero cell made
 * walkable. Positions are checked in map pixels, the hero's screen position minus the camera
 * offset, 16 pixels a tile. Script lines are queued with GameDriver.script and run by settle, so
 * each check follows a settle or a held key that ticks frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {
    /**
     * Worked case: on tile (10, 22) posY is 192 and mapOffsetY is -160, so mapY gives 192 + 160 =
     * 352 = 22 * 16.
     */
    static int mapX(GameDriver d) {
        return d.mapHero().posX - d.game.mapOffsetX;
    }

    static int mapY(GameDriver d) {
        return d.mapHero().posY - d.game.mapOffsetY;
    }

    // a new game on the village map reloaded without NPCs and walls, the hero on tile (x, y)
    static GameDriver at(int x, int y, String more) {
        GameDriver d = GameDriver.onMap();
        d.script("3/cun.map,/t1.png\n");
        d.settle();
        // mapBytes holds a 4-byte header and then two bytes per cell, the first of which is layer
        // zero; writing 1 into each opens every cell, since values above 0 let the hero pass.
        for (int i = 4; i < 4 + 2 * d.game.mapCols * d.game.mapRows; i += 2) {
            d.game.mapBytes[i] = 1;
        }
        // The line starting with 0 places the hero on tile (x, y) before the extra lines in more
        // run.
        d.script("0" + x + "," + y + "\n" + more);
        d.settle();
        return d;
    }

    static void setTile(GameDriver d, int x, int y, int value) {
        // Cells are row-major, so cell (x, y) has its layer-zero byte at 4 + 2 * (y * mapCols +
        // x).
        d.game.mapBytes[4 + 2 * (y * d.game.mapCols + x)] = (byte) value;
    }

    // the 16x16 screen cell at (x, y) as painted now
    static int[] cell(GameDriver d, int x, int y) {
        Image image = Image.createImage(240, 320);
        d.game.paint(image.getGraphics());
        int[] rgb = new int[256];
        // A scan length of 16 fills the 256 entries row by row, so two cells compare with
        // Arrays.equals.
        image.getRGB(rgb, 0, 16, x, y, 16, 16);
        return rgb;
    }

    @Test
    public void heldDirectionsWalkTheHeroAndTheCameraScrollsUntilTheMapEdge() {
        GameDriver d = at(10, 22, "");
        // Tile row 22 is 352 pixels down; a camera offset of -160 leaves the hero at 192 on
        // screen.
        assertEquals(-160, d.game.mapOffsetY);
        assertEquals(192, d.mapHero().posY);
        // Holding up moves the hero 48 pixels, from map y 352 to 304: 32 of it on screen (192 to
        // 160) and 16 by the camera (-160 to -144).
        d.hold(-1, 12);
        assertEquals(352 - 48, mapY(d));
        assertEquals(160, d.mapHero().posY);
        assertEquals(-144, d.game.mapOffsetY);
        assertEquals(2, d.mapHero().direction);

        // Holding right ends at map x 220 with the camera stopped at -80, so the last part of the
        // walk shows only on screen; three more frames without a key must not move the hero.
        d.hold(-4, 15);
        assertEquals(160 + 60, mapX(d));
        assertEquals(-80, d.game.mapOffsetX);
        assertEquals(140, d.mapHero().posX);
        assertEquals(3, d.mapHero().direction);
        d.frames(3);
        assertEquals(160 + 60, mapX(d));
    }

    @Test
    public void layerZeroValueOfZeroOrBelowBlocksTheHero() {
        GameDriver d = at(10, 10, "");
        // Layer-zero values 0 and then -5 in the cell to the right keep map x at 160; 5 lets the
        // same hold move the hero 12 pixels.
        setTile(d, 11, 10, 0);
        d.hold(-4, 3);
        assertEquals(160, mapX(d));
        setTile(d, 11, 10, -5);
        d.hold(-4, 3);
        assertEquals(160, mapX(d));
        setTile(d, 11, 10, 5);
        d.hold(-4, 3);
        assertEquals(172, mapX(d));
    }

    @Test
    public void steppingOnATriggerTileRunsItsScriptInsteadOfAnEncounter() {
        // Encounters are on with a full chance, yet stepping onto the trigger cell to the right
        // opens its script in state 3, and the stored name gains a leading '/'.
        GameDriver d = at(10, 10, "e1,19\nftrue,1,100\n");
        // triggerCells holds row-major cell indices, matched with triggerScripts by position.
        d.game.triggerCells = new int[] {10 * d.game.mapCols + 11};
        d.game.triggerScripts = new String[] {"chi.s"};
        d.hold(-4, 2);
        assertEquals(3, d.game.state);
        assertEquals("/chi.s", d.game.scriptName);
        d.settle();
        assertEquals(0, d.game.state);
    }

    @Test
    public void fireExaminesTheMapEventAhead() {
        GameDriver d = GameDriver.onMap();
        // The hero is placed one tile left of the map's own chi.s trigger; facing left, fire finds
        // nothing ahead, and after >R it runs that script.
        int event = Arrays.asList(d.game.triggerScripts).indexOf("chi.s");
        int x = d.game.triggerCells[event] % d.game.mapCols;
        int y = d.game.triggerCells[event] / d.game.mapCols;
        d.script("0" + (x - 1) + "," + y + "\n>L\n");
        d.settle();
        d.press(-5);
        assertEquals(0, d.game.state);
        assertEquals(0, d.game.messages.size());

        d.script(">R\n");
        d.settle();
        d.press(-5);
        assertEquals(3, d.game.state);
        d.settle();
        assertEquals(0, d.game.state);
    }

    @Test
    public void encountersNeedTheSwitchAChanceMoreStepsThanTheMinimumAndNoTimer() {
        // Each of the first three walks breaks one rule in turn: switch off, chance 0, then
        // encountersAllowed false, and none may start a battle.
        GameDriver d = at(10, 10, "e2,19,21\nffalse,0,100\n");
        d.hold(-4, 5);
        d.script("ftrue,0,0\n");
        d.settle();
        d.hold(-3, 5);
        d.script("ftrue,0,100\n");
        d.settle();
        d.game.encountersAllowed = false;
        d.hold(-4, 3);
        assertEquals(0, d.game.state);

        d.game.encountersAllowed = true;
        // With a minimum of 20 and chance 100, a walk of seven frames is not enough but one more
        // frame starts a battle of one to three enemies, each of type 19 or 21.
        d.script("ftrue,20,100\n");
        d.settle();
        d.hold(-4, 7);
        assertEquals(0, d.game.state);
        d.hold(-4, 1);
        assertEquals(6, d.game.state);
        assertTrue(d.game.enemies.length >= 1 && d.game.enemies.length <= 3);
        for (int i = 0; i < d.game.enemies.length; i++) {
            int type = d.game.enemies[i].typeId;
            assertTrue(type == 19 || type == 21);
        }
    }

    @Test
    public void destinationArrowPointsTowardsTheMarkerUntilTheMapChanges() {
        GameDriver d = at(10, 10, "");
        // Each case pairs a marker tile with the screen cell where its arrow appears, above,
        // below, left and right of the view around the hero at (10, 10).
        int[][] cases = {{10, 2, 112, 0}, {10, 28, 112, 304}, {1, 10, 0, 152}, {18, 10, 224, 152}};
        for (int i = 0; i < cases.length; i++) {
            // markerX of -1 hides the arrow, giving a plain cell to compare against.
            d.game.markerX = -1;
            int[] plain = cell(d, cases[i][2], cases[i][3]);
            d.script("`" + cases[i][0] + "," + cases[i][1] + "\n");
            d.settle();
            assertEquals(cases[i][0] * 16, d.game.markerX);
            assertEquals(cases[i][1] * 16, d.game.markerY);
            assertFalse(Arrays.equals(plain, cell(d, cases[i][2], cases[i][3])));
        }

        // A marker on the hero's own tile leaves the top cell as it is with no marker at all.
        d.script("`10,10\n");
        d.settle();
        int[] top = cell(d, 112, 0);
        d.game.markerX = -1;
        assertTrue(Arrays.equals(top, cell(d, 112, 0)));

        // Loading a map resets markerX to -1.
        d.script("`10,2\n3/cun.map,/t1.png\n");
        d.settle();
        assertEquals(-1, d.game.markerX);
    }

    @Test
    public void fireRunsTheScriptOfTheNpcInFrontWhichLCanChangeAndXRemoves() {
        // The NPC placed on the tile to the right gets /none.s; fire facing away or facing it
        // queues no script lines.
        GameDriver d = at(10, 10, ">L\n<16,D,11,10,false,false,/none.s\n");
        assertEquals(2, d.game.actors.size());
        d.press(-5);
        assertEquals(0, d.game.messages.size());
        d.script(">R\n");
        d.settle();
        d.press(-5);
        assertEquals(0, d.game.messages.size());

        // The line starting with L gives the NPC another script; fire then runs it in state 3, and
        // after settle the NPC is gone.
        d.script("L黑猫,/heimao.s\n");
        d.settle();
        d.press(-5);
        assertEquals(3, d.game.state);
        d.settle();
        assertEquals(1, d.game.actors.size());
    }

    @Test
    public void pickupIsTakenOnceAndNotPlacedAgain() {
        // Taking the pickup on the right sets variable 40 to 1 and removes it; placing it again
        // while variable 40 is set adds no actor, so fire then runs nothing.
        GameDriver d = at(10, 10, ">R\nG40,11,10,/box1.s\n");
        assertEquals(2, d.game.actors.size());
        assertTrue(((Actor) d.game.actors.elementAt(1)).isPickup);
        d.press(-5);
        assertEquals(1, d.game.variables[40]);
        d.settle();
        assertEquals(1, d.game.actors.size());

        d.script("G40,11,10,/box1.s\n");
        d.settle();
        assertEquals(1, d.game.actors.size());
        d.press(-5);
        assertEquals(0, d.game.messages.size());
    }

    @Test
    public void scriptsTurnAnNpcAndSwitchAnEffectOverlayOnAndOff() {
        // The NPC is placed with 18; A1,L turns actor 1 to direction 1, and K with 18 or 0 and
        // then 1 or 0 sets drawMode and the effect image of that NPC or the map hero, 0 clearing
        // both.
        GameDriver d = at(10, 10, "<18,D,11,10,false,false,/shifu.s\nA1,L\nK18,1\nK0,1\n");
        Actor master = (Actor) d.game.actors.elementAt(1);
        assertEquals(1, master.direction);
        assertEquals(1, master.drawMode);
        assertNotNull(master.effectImage);
        assertEquals(1, d.mapHero().drawMode);
        assertNotNull(d.mapHero().effectImage);
        d.frames(6);

        d.script("K18,0\nK0,0\nA1,U\n");
        d.settle();
        assertEquals(0, master.drawMode);
        assertEquals(null, master.effectImage);
        assertEquals(0, d.mapHero().drawMode);
        assertEquals(2, master.direction);
    }
}
