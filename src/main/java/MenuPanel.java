import javax.microedition.lcdui.Graphics;

/**
 * The list widget of every menu: a cursor over entries, of which at most rows are visible.
 * index is always scroll + cursor. GameCanvas draws counts and icons on top of it.
 */
public class MenuPanel {
    public static final String[] MAIN_ENTRIES = {
        "状态", "装备", "物品", "技能", "合成", "任务", "存档", "读档", "音乐", "返回"
    };
    public int index;
    public int[] ids;
    public String[] labels;
    public int visibleRows;
    public int cursor;
    public int scroll;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean enabled = true;
    // 0 main menu, 1 equipped slots, 2 skills, 3 recipes, 4 items, 5 text labels
    public int form;
    public int total;
    public int rowHeight = 20;
    // party members named beside the main menu
    public int members;

    // main menu of state 14: ten entries in the strip left of the party panel
    public MenuPanel(int n) {
        this(0, 10, 0, 0, 56, 320);
        members = n;
        labels = MAIN_ENTRIES;
        total = 10;
        visibleRows = 10;
        rowHeight = 32;
    }

    // equipped slots (item id + 1, 0 = empty): three rows 32 pixels apart
    public MenuPanel(int[] ids) {
        this(1, 3, 62, 88, 152, 100);
        this.ids = ids;
        rowHeight = 32;
        setTotal(ids.length);
    }

    // skills (1-based ids, {0} = none)
    public MenuPanel(int[] ids, int rows, int x, int y) {
        this(2, rows, x, y, 188, rows * 20 + 8);
        this.ids = ids;
        setTotal(ids[0] == 0 ? 0 : ids.length);
    }

    // recipes: ids[i] is 1 when recipe i can be made
    public MenuPanel(int[] ids, int rows, int x, int y, int w) {
        this(3, rows, x, y, w, rows * 20 + 8);
        this.ids = ids;
        setTotal(ids.length);
    }

    // items ({-1} = none)
    public MenuPanel(int[] ids, int rows, int x, int y, int w, int h) {
        this(4, rows, x, y, w, h);
        this.ids = ids;
        setTotal(ids[0] < 0 ? 0 : ids.length);
    }

    // text labels, rows 24 pixels apart
    public MenuPanel(int rows, String[] labels, int x, int y, int w) {
        this(5, rows, x, y, w, Math.min(rows, labels.length) * 24 + 8);
        this.labels = labels;
        rowHeight = 24;
        setTotal(labels.length);
    }

    private MenuPanel(int form, int rows, int x, int y, int w, int h) {
        this.form = form;
        this.visibleRows = rows;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    private void setTotal(int n) {
        total = n;
        visibleRows = Math.min(visibleRows, n);
    }

    public void onKey(int key) {
        if (key == -1 || key == 50) {
            if (cursor > 0) {
                cursor--;
            } else if (scroll > 0) {
                scroll--;
            }
        } else if (key == -2 || key == 56) {
            if (cursor < visibleRows - 1) {
                cursor++;
            } else if (scroll + visibleRows < total) {
                scroll++;
            }
        }
        index = scroll + cursor;
    }

    public String label(int i) {
        switch (form) {
        case 1:
            return ids[i] == 0 ? "" : GameCanvas.itemNames[ids[i] - 1];
        case 2:
            return GameCanvas.skillNames[ids[i] - 1];
        case 3:
            return GameCanvas.recipeNames[i];
        case 4:
            return GameCanvas.itemNames[ids[i]];
        default:
            return labels[i];
        }
    }

    public void paint(Graphics g) {
        if (form != 1) {
            GameCanvas.drawFrame(g, x, y, width, height, 0);
        } else {
            g.setClip(x, y, width, height);
        }
        g.setFont(GameCanvas.smallFont);
        for (int i = 0; i < members; i++) {
            GameCanvas.drawOutlinedString(g, GameCanvas.memberNames[i], 116, 36 + i * 91, 0xffffff, 0, 0);
        }
        for (int i = 0; i < visibleRows; i++) {
            int color = i == cursor ? 0xffff00 : 0xff;
            if (form == 0) {
                GameCanvas.drawOutlinedString(g, label(i), x + 28, y + 8 + i * rowHeight, color, 0, Graphics.TOP | Graphics.HCENTER);
            } else if (form == 1) {
                GameCanvas.drawOutlinedString(g, label(scroll + i), x + 24, y + 6 + i * rowHeight, color, 0, 0);
            } else {
                GameCanvas.drawOutlinedString(g, label(scroll + i), x + 6, y + 4 + i * rowHeight, color, 0, 0);
            }
        }
    }
}
