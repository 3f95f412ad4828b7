/*
 * Runs a 4x4 sliding-tile pipe puzzle. grid holds piece numbers that index both connections and
 * tiles, with -1 marking the one blank cell. The constructor shuffles grid by swaps, loads images,
 * finds the blank and computes the water. moveTile slides a neighbour into the blank, then calls
 * findBlank and updateFlow. updateFlow floods from the top-left cell, entering from above, and
 * sets solved once water leaves the bottom-right cell downward. paintBoard draws the background,
 * the pieces, water on every reached cell and the outlet stream.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleEngine {

    /**
     * Piece images 0..10 by piece number, plus the water square at index 11 (see loadTiles).
     */
    public Image tiles[];
    public Image backTiles[];
    /**
     * Piece number per cell, row by row, with -1 as the blank. The constructor only swaps entries,
     * so the board always keeps these 15 pieces and one blank.
     */
    public int grid[][] = {
            {8, 7, 8, 5},
            {9, 10, 8, 9},
            {2, 4, 6, 1},
            {3, 0, -1, 8}
    };

    /**
     * Background as indexes into backTiles: 19 rows of 15 tiles at 16 px, covering 240 by 304
     * pixels from the top-left.
     */
    public int map[][] = {
            {0, 0, 13, 6, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 13, 6, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 8, 11, 6, 12, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 13, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 14},
            {0, 16, 17, 17, 17, 17, 17, 17, 17, 17, 17, 19, 7, 20, 18},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 7, 12, 9},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 7, 7, 7},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 17, 17, 17},
            {1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1}
    };
    public Random random;

    /**
     * The row index is the piece number used in grid and tiles.
     */
    public int connections[][] = {
            // openings of each pipe piece: 1 up, 2 down, 3 left, 4 right
            // 3, 4
            {3, 4},
            // 1, 2
            {1, 2},
            // 2, 3
            {2, 3},
            // 2, 4
            {2, 4},
            // 1, 4
            {1, 4},
            // 1, 3
            {1, 3},
            // 1, 3, 4
            {1, 3, 4},
            // 2, 3, 4
            {2, 3, 4},
            // 1, 2, 4
            {1, 2, 4},
            // 1, 2, 3
            {1, 2, 3},
            // 1, 2, 3, 4
            {1, 2, 3, 4}
    };

    // 0 -> not reached by water
    // 1 -> water has passed through
    // 2 -> water reached, still to spread
    public int state[][] = new int[4][4];

    /**
     * Position of the blank, refreshed by findBlank after each grid change; moveTile reads it to
     * decide which neighbour slides.
     */
    public int blankCol;
    public int blankRow;
    /**
     * Set by updateFlow when water leaves the bottom-right cell downward. Nothing here clears it,
     * and once it is set, moveTile ignores all input.
     */
    public boolean solved;

    public BattleEngine() {
        backTiles = splitImage(loadImage("/toll/water/back.png"), 16, 16);
        random = new Random();

        // Sixteen random swaps, one per cell, each with a random cell that may be the same cell.
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                int rcol = Math.abs(random.nextInt() % 4);
                int rrow = Math.abs(random.nextInt() % 4);
                int temp = grid[rrow][rcol];
                grid[rrow][rcol] = grid[y][x];
                grid[y][x] = temp;
            }
        }
        // Order matters: tiles must exist before painting, and both the blank and the flow are
        // computed from the shuffled grid.
        loadTiles();
        findBlank();
        updateFlow();
    }

    /**
     * Marks (col, row) as pending (2) if it can take water from a neighbour whose opening
     * exitOpening points at it. Returns false off the board, on the blank, or on a cell already reached, which
     * keeps the spread from looping.
     */
    public boolean tryConnect(int col, int row, int exitOpening) {
        if ((col < 0) || (col > 3) || (row < 0) || (row > 3)) {
            return false;
        }

        if ((grid[row][col] == -1) || (state[row][col] == 1) || (state[row][col] == 2)) {
            return false;
        }

        int neededOpening = 0;
        int k;

        // The piece needs the opposite opening. Water leaving through a right side (4) needs a
        // left opening (3) here. An exitOpening outside 1..4 leaves neededOpening 0, which no
        // piece has.
        switch (exitOpening) {
            case 1:
                neededOpening = 2;
                break;
            case 2:
                neededOpening = 1;
                break;
            case 3:
                neededOpening = 4;
                break;
            case 4:
                neededOpening = 3;
                break;
        }

        boolean ok = false;

        // Searches the piece's opening list for the needed one; grid[row][col] is 0..10 here
        // because the blank was rejected above.
        for (k = 0; k < connections[grid[row][col]].length; k++) {
            if (connections[grid[row][col]][k] == neededOpening) {
                ok = true;
                break;
            }
        }

        if (ok) {
            state[row][col] = 2;
            return true;
        }
        return false;
    }

    public void updateFlow() {
        int x, y, k;

        // clear stuff from prev call
        for (y = 0; y < 4; y++) {
            for (x = 0; x < 4; x++) {
                state[y][x] = 0;
            }
        }

        // Water enters the top-left cell from above, as if it left a piece through its bottom. If
        // that cell is the blank or its piece has no upward opening, nothing is reached.
        if (!tryConnect(0, 0, 2)) {
            return;
        }
        int count;
        // spread the water until no cell is pending
        do {
            // Cells marked pending later in row-major order are handled in the same pass, and
            // earlier ones in the next pass. Each cell moves from 0 to 2 to 1 at most once, so the
            // loop ends.
            for (y = 0; y < 4; y++) {
                for (x = 0; x < 4; x++) {

                    if (state[y][x] != 2) {
                        continue;
                    }

                    for (k = 0; k < connections[grid[y][x]].length; k++) {
                        switch (connections[grid[y][x]][k]) {
                            case 1:
                                tryConnect(x, y - 1, connections[grid[y][x]][k]);
                                break;
                            case 2:
                                // A down opening on the bottom-right cell is the outlet;
                                // tryConnect then sees row 4 and returns false.
                                if ((x == 3) && (y == 3)) {
                                    solved = true;
                                }
                                tryConnect(x, y + 1, connections[grid[y][x]][k]);
                                break;
                            case 3:
                                tryConnect(x - 1, y, connections[grid[y][x]][k]);
                                break;
                            case 4:
                                tryConnect(x + 1, y, connections[grid[y][x]][k]);
                                break;
                        }
                    }
                    // mark as found
                    state[y][x] = 1;
                }
            }
            // find if there is still something to process
            count = 0;
            for (y = 0; y < 4; y++) {
                for (x = 0; x < 4; x++) {
                    if (state[y][x] == 2) {
                        count++;
                    }
                }
            }
        } while (count != 0);
    }

    /**
     * On a missing resource the stack trace is printed and null is returned.
     */
    public Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    public void loadTiles() {
        // tiles[i] loads file i+1 so that it matches piece number i; 0.png becomes the water
        // square at 11.
        tiles = new Image[12];
        for (int x = 0; x < 11; x++) {
            tiles[x] = loadImage("/toll/water/" + (x + 1) + ".png");
        }
        tiles[11] = loadImage("/toll/water/0.png");
    }

    /**
     * Draws water over a 48 px piece as 16 px squares on its 3x3 grid: the centre plus one square
     * per opening. Case 0 (left, right) fills the middle row at dy+16. A piece outside 0..10 draws
     * nothing.
     */
    public void drawWater(Graphics g, int piece, int dx, int dy) {
        switch (piece) {
            case 0:
                g.drawImage(tiles[11], dx, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx + 32, dy + 16, 0);
                break;
            case 1:
                g.drawImage(tiles[11], dx + 16, dy, 0);
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 32, 0);
                break;
            case 2:
                g.drawImage(tiles[11], dx, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 32, 0);
                break;
            case 3:
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx + 32, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 32, 0);
                break;
            case 4:
                g.drawImage(tiles[11], dx + 16, dy, 0);
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx + 32, dy + 16, 0);
                break;
            case 5:
                g.drawImage(tiles[11], dx + 16, dy, 0);
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx, dy + 16, 0);
                break;
            case 6:
                g.drawImage(tiles[11], dx + 16, dy, 0);
                g.drawImage(tiles[11], dx, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx + 32, dy + 16, 0);
                break;
            case 7:
                g.drawImage(tiles[11], dx, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx + 32, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 32, 0);
                break;
            case 8:
                g.drawImage(tiles[11], dx + 16, dy, 0);
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 32, 0);
                g.drawImage(tiles[11], dx + 32, dy + 16, 0);
                break;
            case 9:
                g.drawImage(tiles[11], dx + 16, dy, 0);
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 32, 0);
                g.drawImage(tiles[11], dx, dy + 16, 0);
                break;
            case 10:
                g.drawImage(tiles[11], dx, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy + 16, 0);
                g.drawImage(tiles[11], dx + 32, dy + 16, 0);
                g.drawImage(tiles[11], dx + 16, dy, 0);
                g.drawImage(tiles[11], dx + 16, dy + 32, 0);
        }
    }

    /**
     * Scans rows top to bottom for the first -1; if there is none, blankCol and blankRow keep
     * their old values.
     */
    public void findBlank() {
        int x, y;
        for (y = 0; y < 4; y++) {
            for (x = 0; x < 4; x++) {
                if (grid[y][x] == -1) {
                    blankCol = x;
                    blankRow = y;
                    return;
                }
            }
        }
    }

    /**
     * Cuts src into tiles of tileWidth by tileHeight pixels in row-major order, dropping leftover
     * edge pixels. A 64 by 32 image with 16 px tiles gives 4 columns and 2 rows, with tile index
     * y*4+x.
     */
    public Image[] splitImage(Image src, int tileWidth, int tileHeight) {
        int cols = (src.getWidth() / tileWidth);
        int rows = (src.getHeight() / tileHeight);

        Image[] res = new Image[cols * rows];
        int x, y;
        for (y = 0; y < rows; y++) {
            for (x = 0; x < cols; x++) {
                res[(y * cols) + x] = Image.createImage(tileWidth, tileHeight);
                res[(y * cols) + x].getGraphics().drawImage(src, -(x * tileWidth), -(y * tileHeight), 0);
            }
        }
        return res;
    }

    protected void paintBoard(Graphics g) {
        int a;
        int b;
        g.setColor(255, 255, 255);
        // Clears the 240 by 320 screen to white before the background is drawn.
        g.fillRect(0, 0, 240, 320);

        for (a = 0; a < map.length; a++) {
            for (b = 0; b < map[a].length; b++) {
                g.drawImage(backTiles[map[a][b]], b * 16, a * 16, 0);
            }
        }

        int x, y;
        for (y = 0; y < 4; y++) {
            for (x = 0; x < 4; x++) {
                if (grid[y][x] != -1) {
                    // Cell (x, y) sits at pixel (32 + 48x, 48 + 48y); the bottom-right cell is at
                    // (176, 192), so its centre column starts at x 192.
                    g.drawImage(tiles[grid[y][x]], (x * 48) + 32, (y * 48) + 48, 0);

                    // Only cells in state 1 get water; after updateFlow, no cell is left at 2.
                    if (state[y][x] == 1) {
                        drawWater(g, grid[y][x], (x * 48) + 32, (y * 48) + 48);
                    }
                }
            }
        }

        if (solved) {
            // Exit water runs down from the bottom-right cell's centre column at x 192, then right
            // along the channel row at y 256 to x 224.
            g.drawImage(tiles[11], 192, 240, 0);
            g.drawImage(tiles[11], 192, 256, 0);
            g.drawImage(tiles[11], 208, 256, 0);
            g.drawImage(tiles[11], 224, 256, 0);
        }
    }

    /**
     * The key picks which neighbour slides into the blank: -2 the one above, -1 the one below, -3
     * the one to the right, -4 the one to the left. A move off the board is skipped, and any other
     * code only recomputes. The blank and the flow are then rebuilt from the new grid.
     */
    protected void moveTile(int button) {
        if (solved) {
            return;
        }
        switch (button) {
            case -2:
                if (blankRow != 0) {
                    grid[blankRow][blankCol] = grid[blankRow - 1][blankCol];
                    grid[blankRow - 1][blankCol] = -1;
                }
                break;
            case -1:
                if (blankRow != 3) {
                    grid[blankRow][blankCol] = grid[blankRow + 1][blankCol];
                    grid[blankRow + 1][blankCol] = -1;
                }
                break;
            case -3:
                if (blankCol != 3) {
                    grid[blankRow][blankCol] = grid[blankRow][blankCol + 1];
                    grid[blankRow][blankCol + 1] = -1;
                }
                break;
            case -4:
                if (blankCol != 0) {
                    grid[blankRow][blankCol] = grid[blankRow][blankCol - 1];
                    grid[blankRow][blankCol - 1] = -1;
                }
        }
        findBlank();
        updateFlow();
    }

}
