import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas
        extends Canvas implements Runnable {

    public boolean[] gainStatus =
            {false, false, false};
    public boolean isRunning;
    public String[] shopItemNames =
            {"双倍经验", "购买金钱", "购买药品", "5分钟不遇敌", "购买五律凝晶"};
    public int selectedShopItem;
    public String productCode = "PA0803";
    public SmsSender sender1;
    public long timeEll;
    public static Random m_rand = new Random();
    public int gameState;
    public int gold;
    public int[] status = new int[29];
    public int prevGameState;
    // tile frame that alternates with a second frame while animating
    public int[] animTile;
    public int nI;
    public boolean needsRender;
    public int[] flags;
    public Image tiles_image;
    public int[][] tiles;
    public int eFrame;
    public int specialFrames;
    public String[] messageLines;
    public boolean messageFlag;
    public boolean isPaused;
    public boolean scriptPaused;
    public boolean scriptWaiting;
    public boolean scriptSkipping;
    public boolean scriptEnded;
    public Sprite tileSprite;
    public int mapColumns;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    /**
     * Horizontal map offset in pixels; it is added to x coordinates throughout.
     */
    public int scrollY;
    /**
     * Vertical map offset in pixels; it is added to y coordinates throughout.
     */
    public int scrollX;
    public Vector scriptLines = new Vector(90);
    public int scriptIndex;
    public static String[] itemNames;
    /**
     * Element 0 is the player, kept in screen coordinates; the other actors are in map coordinates
     * and get the scroll as their offset when painted.
     */
    public Vector actorList = new Vector(20);
    public Image arrowImg;
    public int arrowFrame;
    public int m_camare_px;
    public int m_camare_py;
    public static int[] itemCounts;
    public Graphics backGraphics;

    /**
     * A positive count reads as a gain. Zero or below reads as a loss of the absolute value, so 0
     * shows as losing 0.
     */
    private void addItem(int index, int count, boolean showMessage) {
        itemCounts[index] += count;
        if (showMessage) {
            if (count > 0) {
                this.showMessage("得到" + itemNames[index] + count + "个", false);
            } else {
                this.showMessage("失去" + itemNames[index] + Math.abs(count) + "个", false);
            }
        }
    }

    private void addGold(int amount, boolean showMessage) {
        this.gold += amount;
        if (showMessage) {
            // Unlike addItem, zero is shown as a gain.
            if (amount >= 0) {
                this.showMessage("得到" + amount + "文", false);
            } else {
                this.showMessage("失去" + Math.abs(amount) + "文", false);
            }
        }
    }

    /**
     * Unlike showMessage and showPrompt, this does not save prevGameState; the state returned to
     * is whatever was saved last.
     */
    private void showNotice(String text) {
        this.messageLines = this.wrapText(text, 200, 0);
        this.gameState = 54;
    }

    private void showMessage(String text, boolean messageFlag) {
        // Saved so that closing the message can return to the current state.
        this.prevGameState = this.gameState;
        this.messageFlag = messageFlag;
        this.messageLines = this.wrapText(text, 200, 0);
        this.gameState = 3;
    }

    private void showPrompt(String text) {
        this.prevGameState = this.gameState;
        this.messageLines = this.wrapText(text, 200, 0);
        this.gameState = 21;
    }

    // applies "name+value", "name-value" or "name=value" to a status entry
    private void executeAssignment(String expr) {
        int index = -1;
        String name = "";
        String prefix = "";
        String valueText = "";
        int number = 0;
        // Operators are searched as '+' (43), then '-' (45), then '=' (61), and the first one
        // found splits name from value. The value therefore can't carry a sign, and an expression
        // with none of the three makes charAt(-1) throw.
        int plusPos = expr.indexOf(43);
        String operator;
        int value;
        if (plusPos == -1) {
            int minusPos = expr.indexOf(45);
            if (minusPos == -1) {
                int equalsPos = expr.indexOf(61);
                for (int k = 0; k < equalsPos; k++) {
                    name = name + expr.charAt(k);
                }
                operator = prefix + expr.charAt(equalsPos);
                for (int k = equalsPos + 1; k < expr.length(); k++) {
                    valueText = valueText + expr.charAt(k);
                }
                value = Integer.parseInt(valueText);
            } else {
                for (int k = 0; k < minusPos; k++) {
                    name = name + expr.charAt(k);
                }
                operator = prefix + expr.charAt(minusPos);
                for (int k = minusPos + 1; k < expr.length(); k++) {
                    valueText = valueText + expr.charAt(k);
                }
                value = Integer.parseInt(valueText);
            }
        } else {
            for (int k = 0; k < plusPos; k++) {
                name = name + expr.charAt(k);
            }
            operator = prefix + expr.charAt(plusPos);
            for (int k = plusPos + 1; k < expr.length(); k++) {
                valueText = valueText + expr.charAt(k);
            }
            value = Integer.parseInt(valueText);
        }
        int statusIndex = -1;
        int operatorIndex = -1;
        String[] operators = {"+", "-", "="};
        // The name only has to end with a status name. If several match, the highest index wins;
        // no match returns without change.
        for (int k = 0; k < statusNames.length; k++) {
            if (name.endsWith(statusNames[k])) {
                statusIndex = k;
            }
        }
        if (statusIndex == -1) {
            return;
        }
        for (int k = 0; k < operators.length; k++) {
            if (operator.endsWith(operators[k])) {
                operatorIndex = k;
            }
        }
        if (operatorIndex == -1) {
            return;
        }
        switch (operatorIndex) {
            case 0:
                this.status[statusIndex] += value;
                break;
            case 1:
                this.status[statusIndex] -= value;
                break;
            case 2:
                this.status[statusIndex] = value;
                break;
            default:
                break;
        }
    }

    // tests "name>value", "name<value" or "name=value" against a status entry
    private boolean evaluateCondition(String expr) {
        int index = -1;
        String name = "";
        String prefix = "";
        String valueText = "";
        int number = 0;
        // Same split as executeAssignment, trying '>' (62), '<' (60), then '=' (61). A missing
        // operator throws, and an unknown name or operator yields false.
        int greaterPos = expr.indexOf(62);
        String operator;
        int value;
        if (greaterPos == -1) {
            int lessPos = expr.indexOf(60);
            if (lessPos == -1) {
                int equalsPos = expr.indexOf(61);
                for (int k = 0; k < equalsPos; k++) {
                    name = name + expr.charAt(k);
                }
                operator = prefix + expr.charAt(equalsPos);
                for (int k = equalsPos + 1; k < expr.length(); k++) {
                    valueText = valueText + expr.charAt(k);
                }
                value = Integer.parseInt(valueText);
            } else {
                for (int k = 0; k < lessPos; k++) {
                    name = name + expr.charAt(k);
                }
                operator = prefix + expr.charAt(lessPos);
                for (int k = lessPos + 1; k < expr.length(); k++) {
                    valueText = valueText + expr.charAt(k);
                }
                value = Integer.parseInt(valueText);
            }
        } else {
            for (int k = 0; k < greaterPos; k++) {
                name = name + expr.charAt(k);
            }
            operator = prefix + expr.charAt(greaterPos);
            for (int k = greaterPos + 1; k < expr.length(); k++) {
                valueText = valueText + expr.charAt(k);
            }
            value = Integer.parseInt(valueText);
        }
        int statusIndex = -1;
        int operatorIndex = -1;
        String[] operators = {">", "<", "="};
        for (int k = 0; k < statusNames.length; k++) {
            if (name.endsWith(statusNames[k])) {
                statusIndex = k;
            }
        }
        if (statusIndex == -1) {
            return false;
        }
        for (int k = 0; k < operators.length; k++) {
            if (operator.endsWith(operators[k])) {
                operatorIndex = k;
            }
        }
        if (operatorIndex == -1) {
            return false;
        }
        switch (operatorIndex) {
            case 0:
                if (this.status[statusIndex] > value) {
                    return true;
                }
                break;
            case 1:
                if (this.status[statusIndex] < value) {
                    return true;
                }
                break;
            case 2:
                if (this.status[statusIndex] == value) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Only lines ending in '\n' are kept, so any text after the last '\n' is dropped. An empty
     * script makes charAt(0) throw.
     */
    private void loadScript(String script) {
        this.prevGameState = this.gameState;
        this.gameState = 50;
        // A first character outside '0'..'z' is dropped before splitting.
        if (script.charAt(0) < '0' || script.charAt(0) > 'z') {
            script = script.substring(1, script.length());
        }
        this.scriptIndex = 0;
        this.clearScript();
        this.scriptWaiting = false;
        this.scriptPaused = false;
        this.scriptEnded = false;
        this.scriptSkipping = false;
        int lineCount = 0;
        int lineStart = 0;
        for (int k = 0; k < script.length(); k++) {
            if (script.charAt(k) == '\n') {
                this.scriptLines.addElement(new String(script.substring(lineStart, k)));
                lineStart = k + 1;
            }
        }
        // State 50 is held only while parsing, and prevGameState is left holding the caller's
        // state.
        this.gameState = this.prevGameState;
    }

    /**
     * Parameters look like "(a,b,c)": the first and last characters are skipped, and number is
     * zero-based. For "(3,7,9)", number 1 gives 7 and number 2 gives 9. An index past the end also
     * returns the last parameter, and non-digits make parseInt throw.
     */
    private int paraToInt(String para, int number) {
        int start = 1;
        int diffLength = 0;
        int count = -1;
        String nextstr = "";
        for (int i = 1; i < para.length(); ++i) {
            if (para.charAt(i) == ',') {
                if (++count == number) {
                    nextstr = new String(para.substring(start, i));
                    break;
                }
                start = i + 1;
            }
        }
        if (count < number) {
            int end = para.length() - 1;
            nextstr = new String(para.substring(start, end));
        }
        return Integer.parseInt(nextstr);
    }

    private String paraToString(String para, int number) {
        int start = 1;
        int diffLength = 0;
        int count = -1;
        String nextstr = "";
        for (int i = 1; i < para.length(); ++i) {
            if (para.charAt(i) == ',') {
                if (++count == number) {
                    nextstr = new String(para.substring(start, i));
                    break;
                }
                start = i + 1;
            }
        }
        if (count < number) {
            int end = para.length() - 1;
            nextstr = new String(para.substring(start, end));
        }
        return nextstr;
    }

    private boolean paraToBool(String para, int number) {
        int start = 1;
        int length = 0;
        int count = -1;
        String nextstr = "";
        for (int i = 1; i < para.length(); ++i) {
            if (para.charAt(i) == ',') {
                if (++count == number) {
                    nextstr = new String(para.substring(start, i));
                    break;
                }
                start = i + 1;
            }
        }
        if (count < number) {
            int end = para.length() - 1;
            nextstr = new String(para.substring(start, end));
        }
        // True for text ending in "true" or in "0", so "10" also counts as true.
        return nextstr.endsWith("true") || nextstr.endsWith("0");
    }

    /**
     * Returns null when the resource can't be read.
     */
    static public Image loadImage(String filename) {
        Image image = null;
        try {
            image = Image.createImage(filename);
        } catch (IOException ex) {
            System.out.println(filename + " = null");
        }
        return image;
    }

    public String bytesToString(byte[] bs) {
        String str = null;
        try {
            // str stays null if UTF-8 is unsupported.
            str = new String(bs, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }
        return str;
    }

    public void paintArrow(Graphics g) {
        // No arrow is drawn while either camera coordinate is negative.
        if ((this.m_camare_px < 0) || (this.m_camare_py < 0)) {
            return;
        }
        Actor smt = (Actor) this.actorList.elementAt(0);
        if (smt.posY + smt.height - 16 > this.scrollX + this.m_camare_py + 16) {
            g.setClip(112, 0, 16, 16);
            // The arrow image is a strip of 16-pixel frames. Shifting it left by column*16 under a
            // 16x16 clip shows one frame, and arrowFrame>>1 alternates between two adjacent
            // columns, each for two calls.
            g.drawImage(this.arrowImg, 112 - (2 + (this.arrowFrame >> 1)) * 16, 0, 0);
        } else if (smt.posY + smt.height < this.scrollX + this.m_camare_py) {
            g.setClip(112, 304, 16, 16);
            g.drawImage(this.arrowImg, 112 - (6 + (this.arrowFrame >> 1)) * 16, 304, 0);
        } else if (smt.posX > this.scrollY + this.m_camare_px + 16) {
            g.setClip(0, 152, 16, 16);
            g.drawImage(this.arrowImg, 0 - (this.arrowFrame >> 1) * 16, 152, 0);
        } else if (smt.posX + smt.width < this.scrollY + this.m_camare_px) {
            g.setClip(224, 152, 16, 16);
            g.drawImage(this.arrowImg, 224 - (4 + (this.arrowFrame >> 1)) * 16, 152, 0);
        }
        // Resets the clip so later drawing isn't cut to the arrow cell.
        g.setClip(0, 0, 240, 320);
        this.arrowFrame += 1;
        if (this.arrowFrame > 3) {
            this.arrowFrame = 0;
        }
    }

    public void paintMap() {
        this.backGraphics.setColor(0, 0, 0);
        this.backGraphics.fillRect(0, 0, 240, 320);

        // Example: scrollY=-40 and tileWidth=16 give starty=2 and offset_x=-8, so column 2 is
        // drawn at x=-8.
        int starty = Math.abs(this.scrollY / this.tileWidth);
        int startx = Math.abs(this.scrollX / this.tileHeight);

        // 15 columns by 20 rows fill the screen. One more of each is drawn for the partly visible
        // tile, except when the window already sits at the map's last full column or row.
        int endy = starty + 15;
        int endx = startx + 20;
        if (starty != this.mapColumns - 15) {
            ++endy;
        }
        if (startx != this.mapRows - 20) {
            ++endx;
        }
        int offset_x = this.scrollY % this.tileWidth;
        int offset_y = this.scrollX % this.tileHeight;

        // nI cycles 0..3, and animated tiles show their second frame for nI 2 and 3, so each frame
        // lasts two paints.
        this.nI += 1;
        if (this.nI >= 4) {
            this.nI = 0;
        }

        // bottom layer
        if (this.needsRender == false) {
            for (int x = starty; (x < endy) && (x < this.mapColumns); ++x) {
                for (int y = startx; (y < endx) && (y < this.mapRows); ++y) {
                    // Tile values are 1-based and 0 means empty, hence the frame tile-1.
                    int tile = this.getTileAbs(x, y, 0);
                    if ((this.animTile != null) && (tile - 1 == this.animTile[0]) && (this.nI > 1)) {
                        tile = this.animTile[1] + 1;
                    }
                    if (tile != 0) {
                        this.tileSprite.setFrame(tile - 1);
                        this.tileSprite.setPosition(offset_x + (x - starty) * this.tileWidth, offset_y + (y - startx) * this.tileHeight);
                        this.tileSprite.paint(this.backGraphics);
                    }
                }
            }
        }

        // Each tiles entry holds a tile column and row. nextInt()%3 ranges from -2 to 2 because
        // nextInt can be negative, so the 10x31 window jitters vertically.
        if (this.specialFrames > 0) {
            for (int i3 = 0; i3 < this.specialFrames; ++i3) {
                this.backGraphics.setClip(this.tiles[i3][0] * this.tileWidth + 3 + this.scrollY, this.tiles[i3][1] * this.tileHeight + this.scrollX + m_rand.nextInt() % 3, 10, 31);
                this.backGraphics.drawImage(this.tiles_image, this.tiles[i3][0] * this.tileWidth + 3 - (this.eFrame >> 1) * 10 + this.scrollY, this.tiles[i3][1] * this.tileHeight + this.scrollX + m_rand.nextInt() % 3, 0);
            }
            // eFrame runs 0..5, so eFrame>>1 picks one of three 10-pixel frames, each shown for
            // two paints.
            ++this.eFrame;
            if (this.eFrame > 5) {
                this.eFrame = 0;
            }
            this.backGraphics.setClip(0, 0, 240, 320);
        }

        // sort actors by their lower edge so nearer ones are drawn last
        int[] sortedIndices = new int[this.actorList.size()];
        for (int i2 = 0; i2 < sortedIndices.length; ++i2) {
            sortedIndices[i2] = i2;
        }

        int i = 0;
        int j = 0;
        // Exchange sort on posY+boxY. The player's value has scrollX subtracted, which turns its
        // screen y into the same map y the others use.
        for (i = 0; i < this.actorList.size(); ++i) {
            for (j = i + 1; j < this.actorList.size(); ++j) {
                int temp = sortedIndices[i];
                Actor smt1 = (Actor) this.actorList.elementAt(sortedIndices[i]);
                int occupyPos1 = smt1.posY + smt1.boxY;
                if (sortedIndices[i] == 0) {
                    occupyPos1 -= this.scrollX;
                }
                Actor smt2 = (Actor) this.actorList.elementAt(sortedIndices[j]);
                int occupyPos2 = smt2.posY + smt2.boxY;
                if (sortedIndices[j] == 0) {
                    occupyPos2 -= this.scrollX;
                }
                if (occupyPos1 >= occupyPos2) {
                    sortedIndices[i] = sortedIndices[j];
                    sortedIndices[j] = temp;
                }
            }
        }
        for (int i2 = 0; i2 < sortedIndices.length; ++i2) {
            Actor smt = (Actor) this.actorList.elementAt(sortedIndices[i2]);
            // The player keeps its own offsets; everyone else is shifted by the current scroll.
            if (sortedIndices[i2] != 0) {
                smt.offsetX = this.scrollY;
                smt.offsetY = this.scrollX;
            }
            smt.paint(this.backGraphics);
        }

        // top layer
        if (this.needsRender == false) {
            // Drawn after the actors so these tiles cover them.
            for (int x = starty; (x < endy) && (x < this.mapColumns); ++x) {
                for (int y = startx; (y < endx) && (y < this.mapRows); ++y) {
                    int tempp = this.getTileAbs(x, y, 1);
                    if ((this.animTile != null) && (tempp - 1 == this.animTile[0]) && (this.nI > 1)) {
                        tempp = this.animTile[1] + 1;
                    }
                    if (tempp != 0) {
                        this.tileSprite.setFrame(tempp - 1);
                        this.tileSprite.setPosition(offset_x + (x - starty) * this.tileWidth, offset_y + (y - startx) * this.tileHeight);
                        this.tileSprite.paint(this.backGraphics);
                    }
                }
            }
        }
    }

    public int tileXToPixel(int x) {
        return x * this.tileWidth;
    }

    public int tileYToPixel(int y) {
        return y * this.tileHeight;
    }

    /**
     * Comparisons are strict, so boxes that only share an edge do not overlap. For example, x0=0,
     * w0=10 and x1=10 gives 0 > 0, which is false.
     */
    private boolean rectOverlaps(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
        return ((x0 > x1 - w0) & (x0 < x1 + w1)) && (((y0 > y1 - h0) & (y0 < y1 + h1)));
    }

    /**
     * x and y are a proposed screen position; subtracting scrollY and scrollX gives map pixels. An
     * actor marked screenBound must stay inside both the 240x320 screen and the map; the others
     * only inside the map.
     */
    public boolean canMove(int x, int y, Actor actor, boolean checkActors) {
        // check map bounds
        if (actor.screenBound) {
            if ((x + actor.boxX < 0) || (x + actor.boxX > 240 - actor.boxWidth)
                    || (y + actor.boxY < 0) || (y + actor.boxY > 320 - actor.boxHeight)
                    || (x + actor.boxX + actor.boxWidth - this.scrollY > this.tileWidth * this.mapColumns)
                    || (y + actor.boxY + actor.boxHeight - this.scrollX > this.tileHeight * this.mapRows)) {
                return false;
            }
        } else if ((x - this.scrollY + actor.boxX < 0) || (x - this.scrollY + actor.boxX > this.tileWidth * this.mapColumns - actor.boxWidth)
                || (y - this.scrollX + actor.boxY < 0) || (y - this.scrollX + actor.boxY > this.tileHeight * this.mapRows - actor.boxHeight)
                || (y - this.scrollX + actor.boxY + actor.boxHeight > this.tileHeight * this.mapRows)
                || (x - this.scrollY + actor.boxX + actor.boxWidth > this.tileWidth * this.mapColumns)) {
            return false;
        }
        if (checkActors) {
            // check other actors
            for (int j = 0; j < this.actorList.size(); ++j) {
                Actor other = (Actor) this.actorList.elementAt(j);
                if (actor.id != other.id) {
                    int xOther = other.posX + other.offsetX;
                    int yOther = other.posY + other.offsetY;
                    if (rectOverlaps(x + actor.boxX, y + actor.boxY, actor.boxWidth, actor.boxHeight, xOther + other.boxX, yOther + other.boxY, other.boxWidth, other.boxHeight)) {
                        return false;
                    }
                }
            }
        }

        // check map tiles
        if (this.getTileRaw((x - this.scrollY + actor.boxX + 1) / this.tileWidth, (y - this.scrollX + actor.boxY + 1) / this.tileHeight, 0) <= 0) {
            // A layer-0 raw value of 0 or less at a sampled point blocks the move.
            return false;
        }
        if (this.getTileRaw((x - this.scrollY + actor.boxX + (actor.boxWidth >> 1)) / this.tileWidth, (y - this.scrollX + actor.boxY + 1) / this.tileHeight, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.scrollY + actor.boxX + 1) / this.tileWidth, (y - this.scrollX + actor.boxY + (actor.boxHeight >> 1)) / this.tileHeight, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.scrollY + actor.boxX + actor.boxWidth - 1) / this.tileWidth, (y - this.scrollX + actor.boxY + 1) / this.tileHeight, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.scrollY + actor.boxX + actor.boxWidth - 1) / this.tileWidth, (y - this.scrollX + actor.boxY + (actor.boxHeight >> 1)) / this.tileHeight, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.scrollY + actor.boxX + actor.boxWidth - 1) / this.tileWidth, (y - this.scrollX + actor.boxY + actor.boxHeight - 1) / this.tileHeight, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.scrollY + actor.boxX + 1) / this.tileWidth, (y - this.scrollX + actor.boxY + actor.boxHeight - 1) / this.tileHeight, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.scrollY + actor.boxX + (actor.boxWidth >> 1)) / this.tileWidth, (y - this.scrollX + actor.boxY + actor.boxHeight - 1) / this.tileHeight, 0) <= 0) {
            return false;
        }

        // Reached only when none of the eight sampled points is blocked: the four corners inset by
        // 1 pixel, the top and bottom midpoints, and the left and right midpoints.
        return true;
    }

    /**
     * Index 0 (the player) is skipped. Directions are 0 down, 1 left, 2 up, 3 right, and scroll is
     * added because canMove takes screen coordinates.
     */
    public void updateMonsters() {
        for (int i = 1; i < this.actorList.size(); ++i) {
            final Actor smt = (Actor) this.actorList.elementAt(i);

            if (smt.wanders) {
                switch (smt.direction) {
                    case 0:
                        if (this.canMove(smt.posX + this.scrollY, smt.posY + smt.speed + this.scrollX, smt, true)) {
                            smt.animate();
                            smt.step();
                        } else {
                            smt.stepCount = 0;
                            // Math.abs(nextInt())%4 stays within 0..3 even for Integer.MIN_VALUE:
                            // its abs is still negative but divisible by 4, giving 0.
                            smt.setDirection(Math.abs(m_rand.nextInt()) % 4);
                        }
                        break;
                    case 1:
                        if (this.canMove(smt.posX - smt.speed + this.scrollY, smt.posY + this.scrollX, smt, true)) {
                            smt.animate();
                            smt.step();
                        } else {
                            smt.stepCount = 0;
                            smt.setDirection(Math.abs(m_rand.nextInt()) % 4);
                        }
                        break;
                    case 2:
                        if (this.canMove(smt.posX + this.scrollY, smt.posY - smt.speed + this.scrollX, smt, true)) {
                            smt.animate();
                            smt.step();
                        } else {
                            smt.stepCount = 0;
                            smt.setDirection(Math.abs(m_rand.nextInt()) % 4);
                        }
                        break;
                    case 3:
                        if (this.canMove(smt.posX + smt.speed + this.scrollY, smt.posY + this.scrollX, smt, true)) {
                            smt.animate();
                            smt.step();
                        } else {
                            smt.stepCount = 0;
                            smt.setDirection(Math.abs(m_rand.nextInt()) % 4);
                        }
                        break;
                }
                // After a block, stepCount is reset and then incremented here, so counting
                // restarts at 1. The direction is re-rolled once the count passes 16.
                ++smt.stepCount;
                if (smt.stepCount > 16) {
                    smt.stepCount = 0;
                    smt.setDirection(Math.abs(m_rand.nextInt()) % 4);
                }
            }
        }
    }

    /**
     * At an edge the map scrolls instead of the player moving. The sprite is animated and turned
     * even when the map scrolls.
     */
    public void movePlayer(int direction) {
        Actor smt = (Actor) this.actorList.elementAt(0);

        smt.animate();

        switch (direction) {
            case 0:  // down
                smt.setDirection(0);
                if (this.isAtEdge(0)) {
                    // Lowering scrollX moves the map up, so the view travels down.
                    this.scrollX -= smt.speed;
                } else {
                    smt.step();
                }
                break;

            case 1:  // left
                smt.setDirection(1);
                if (this.isAtEdge(1)) {
                    this.scrollY += smt.speed;
                } else {
                    smt.step();
                }
                break;

            case 2:  // up
                smt.setDirection(2);
                if (this.isAtEdge(2)) {
                    this.scrollX += smt.speed;
                } else {
                    smt.step();
                }
                break;

            case 3:  // right
                smt.setDirection(3);
                if (this.isAtEdge(3)) {
                    this.scrollY -= smt.speed;
                } else {
                    smt.step();
                }
                break;
        }
    }
}
