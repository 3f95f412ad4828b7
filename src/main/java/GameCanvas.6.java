import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Game screen whose key handling is driven by state. Each state value is one screen, and states of
 * 1000000 and above are purchase screens. Negative key codes are paired in the code with the
 * keypad digits: -1 with 2, -2 with 8, -3 with 4, -4 with 6, -5 with 5. -7 backs out of every
 * screen that handles it.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Indexed by cameraY when a purchase at state 1000002 is granted.
     */
    public boolean[] flags = {false, false, false};
    public boolean optionFlag;
    public String[] shopItemNames = {"\u53cc\u500d\u7ecf\u9a8c", "\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u836f\u54c1",
            "5\u5206\u949f\u4e0d\u9047\u654c", "\u8d2d\u4e70\u4e94\u5f8b\u51dd\u6676"};
    public int hitKey;
    public int auxCounter;
    public int cameraY;
    public int attack;
    public int expMultiplier = 1;
    public boolean running = true;
    public String serviceNumber = "0000000000";
    public String productCode = "PRODUCT_ID";
    public Subsystem subsystem;
    public int pendingReward;
    public boolean purchaseConfirmed = false;
    public long timeStart;
    public boolean countdownActive;
    public long lastTime;
    public long elapsedTime;
    public static Random random = new Random();
    public static final Font font = Font.getFont(0, 1, 8);
    public int state;
    public String message = "";
    public String[] dialogLines2;
    public int dialogIndex;
    public String battleText;
    public String levelTitle;
    public String currentMap;
    public boolean busy;
    public int gold;
    public int[] collected = new int[50];
    public int[] attributes = new int[29];
    public int returnState;
    public int[] slotData;
    public boolean highlight;
    public int animFrame;
    public MiniGame miniGame;
    public int lastHitTick;
    public boolean missed;
    public int[] keySequence;
    public Image[] miniGameImages;
    public int sequenceIndex;
    public int[][] mapData;
    public int spareIndex;
    public int encounterCount;
    public Image avatarImage;
    public String[] dialogLines;
    public boolean blockInput;
    public int menuOffset;
    public Image cursorImage;
    public Image footerImage;
    public MenuPanel choiceMenu;
    public String currentDialog;
    public String[] dialogWrapped;
    public int hintIndex;
    public String taskText;
    public int selectedIndex;
    public MenuPanel skillMenu;
    public int selectedSkill;
    /**
     * Pending amount for each party slot, read when a battle action is played out.
     */
    public int[] damage = new int[3];
    public Image gameOverImage;
    public MenuPanel actionMenu;
    public int scrollOffset;
    public Actor[] enemies;
    public String storyBattle;
    public boolean usingSkill;
    public boolean allTargets;
    public boolean attacked;
    public boolean usingItem;
    public boolean specialEffect;
    public boolean targetAlly;
    public boolean confirmEnabled;
    public int maxHp;
    public int actorIndex;
    public int targetIndex;
    public int animTimer;
    /**
     * Guard countdown for each party slot, set to 50 when that actor guards.
     */
    public int[] guardTimers = new int[3];
    public Vector eventQueue = new Vector<>(10);
    public static Image[] sharedImages;
    public boolean musicOn = true;
    public MidiPlayer bgMusic;
    public String currentMusic = "";
    public boolean moveLeft;
    public boolean moveRight;
    public boolean moveUp;
    public boolean moveDown;
    public boolean dialogOpen2;
    public int holdTime;
    public static PackedResources pakArchive = new PackedResources("/ma.pak");
    public Mid midPlayer;
    public Vector messages = new Vector<>(90);
    public int pendingIndex;
    public static String[] itemNames;
    public static String[] itemNames2;
    public static String[] commandDescs;
    public static String[] comDescs;
    public Vector party = new Vector<>(3);
    public Vector actors = new Vector<>(20);
    public int shopMode;
    public Image[] uiImages;
    public Image arrowImage2;
    public Image[] dialogImages;
    public int originX;
    public int originY;
    public MenuPanel bagPanel;
    public MenuPanel currentMenu;
    public int heroIndex;
    public int healTarget;
    public int expGain;
    public int introTick;
    public int introStep;
    public int element;
    public int actionIndex;
    public Image[] buttonFrames;
    public MenuPanel battleMenu;
    public MenuPanel confirmPanel;
    /**
     * Item counts indexed by item id. The same ids are passed to getStatValue, where column 1 is
     * the price and column 2 the item type.
     */
    public static int[] itemCounts;

    /**
     * Handles one key press for the current state. Most screens move a cursor with the directional
     * keys, act on -5 or 5 and often -6, and leave on -7, releasing images and menus before
     * System.gc().
     */
    protected void keyPressed(int key) {
        switch (state) {
            case 0: // 地图行走
                // While messages are queued, map keys are ignored entirely, including movement and
                // menus.
                if (messages.size() > 0) {
                    return;
                }
                switch (key) {
                    case -7:
                        attack = 0;
                        // The purchase screen opens on its first entry.
                        state = 1000001;
                        break;
                    case -6:
                        uiImages = new Image[2];
                        uiImages[0] = loadImage("/ui/uiback.png");
                        uiImages[1] = loadImage("/ui/arm.png");
                        battleMenu = new MenuPanel(party.size());
                        state = 14;
                        break;
                    case -5:
                    case 53:
                        checkCollisions();
                        break;
                    case -4:
                    case 54:
                        moveRight = true;
                        break;
                    case -3:
                    case 52:
                        moveLeft = true;
                        break;
                    case -2:
                    case 56:
                        moveDown = true;
                        break;
                    case -1:
                    case 50:
                        moveUp = true;
                        break;
                    case 35:
                        dialogImages = new Image[2];
                        dialogImages[0] = loadImage("/ui/hard.png");
                        dialogImages[1] = loadImage("/ui/shard.png");
                        state = 1000004;
                        break;
                    default:
                        break;
                }
                break;
            case 2: // 等待用户按下任意键
                // Each key advances the dialog by two wrapped lines. Past the end, the dialog
                // resources are released and control returns to the map.
                hintIndex += 2;
                if (hintIndex >= dialogWrapped.length) { // 全部文本已经显示
                    animFrame = 0;
                    cursorImage = null;
                    hintIndex = 0;
                    currentDialog = null;
                    dialogWrapped = null;
                    footerImage = null;
                    System.gc();
                    state = 0;
                }
                break;
            case 3:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        blockInput = false;
                        // Confirm closes the dialog and resumes whichever state opened it.
                        state = returnState;
                        dialogLines = null;
                        System.gc();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                choiceMenu.onKey(key);
                switch (key) {
                    case -5:
                    case 53:
                        // The chosen row index is stored in attributes at selectedIndex.
                        attributes[selectedIndex] = choiceMenu.index;
                        choiceMenu = null;
                        System.gc();
                        state = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 9: // 标题菜单
                // Keys are ignored until introTick reaches 6.
                if (introTick < 6) {
                    return;
                }
                switch (key) {
                    case -5:
                    case 53:
                        switch (element) {
                            case 0: // 新的游戏
                                uiImages = null;
                                arrowImage2 = null;
                                dialogLines2 = null;
                                System.gc();
                                dialogIndex = 0;
                                encounterCount = 0;
                                mapData = new int[10][2];
                                for (int n = 0; n < attributes.length; n++) {
                                    attributes[n] = 0;
                                }
                                for (int n = 0; n < collected.length; n++) {
                                    collected[n] = 0;
                                }
                                messages.removeAllElements();
                                // The party is not cleared here. The return-to-title paths empty
                                // party and actors before this screen can be reached again.
                                party.addElement(new Actor(0, party.size()));
                                actors.addElement(new Actor(0, 0));
                                taskText = "\u6682\u65f6\u6ca1\u6709\u4efb\u52a1";
                                eventQueue.addElement(new Quest("\u6682\u65f6\u6ca1\u6709\u4efb\u52a1",
                                        "\u6682\u65f6\u6ca1\u6709\u4efb\u52a1", 0));
                                gold = 0;
                                for (int n = 0; n < itemCounts.length; n++) {
                                    itemCounts[n] = 0;
                                }
                                battleText = "/2.pak";
                                currentMap = "/to-3.s";
                                levelTitle = "/to-3.s";
                                // The archive is replaced before the script is read, so the entry
                                // comes from the new archive.
                                pakArchive = new PackedResources("/2.pak");
                                loadScript(bytesToString(pakArchive.getEntryBytes("/to-3.s")));
                                state = 1;
                                break;
                            case 1: // 继续游戏
                                if (hasSave()) {
                                    uiImages = null;
                                    arrowImage2 = null;
                                    System.gc();
                                    state = 8;
                                }
                                break;
                            case 2:
                                dialogLines2 = wrapText(introText, 220, 1);
                                state = 10;
                                dialogIndex = 0;
                                break;
                            case 3:
                                dialogLines2 = wrapText(message, 260, 1);
                                state = 10;
                                dialogIndex = 0;
                                break;
                            case 4: // 退出游戏
                                // Music is stopped and released before the MIDlet is destroyed and
                                // reports itself finished.
                                if (bgMusic != null) {
                                    bgMusic.stop();
                                    bgMusic = null;
                                }
                                midPlayer.destroyApp(true);
                                midPlayer.notifyDestroyed();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // The title menu has five entries, 0 to 4, and wraps in both directions.
                        if (element != 4) {
                            element++;
                            break;
                        }
                        element = 0;
                        break;
                    case -3:
                    case 52:
                        if (element != 0) {
                            element--;
                            break;
                        }
                        element = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 10: // 显示文字说明
                switch (key) {
                    case -7:
                        state = 9;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                if (key == -7) {
                    // Back sets dialogIndex to 20 per wrapped line plus 240, so 10 lines give 440.
                    // Other keys do nothing here.
                    dialogIndex = dialogLines2.length * 20 + 240;
                }
                break;
            case 14: // 主菜单
                battleMenu.onKey(key);
                switch (key) {
                    case -7:
                        uiImages = null;
                        battleMenu = null;
                        System.gc();
                        state = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (battleMenu.index) {
                            case 0:
                                dialogImages = new Image[2];
                                dialogImages[0] = loadImage("/ui/hard.png");
                                dialogImages[1] = loadImage("/ui/shard.png");
                                state = 18;
                                break;
                            case 1:
                                dialogImages = new Image[3];
                                dialogImages[0] = loadImage("/ui/hard.png");
                                dialogImages[1] = loadImage("/ui/shard.png");
                                dialogImages[2] = loadImage("/ui/jiantou.png");
                                heroIndex = 0;
                                currentMenu = new MenuPanel(((Actor) party.elementAt(0)).itemIds);
                                state = 29;
                                break;
                            case 2:
                                currentMenu = new MenuPanel(findOwnedItems(), 5, 26, 60, 188, 110);
                                // Owned-item lists mark an empty list with -1 in the first entry.
                                // Descriptions are read only when at least one item exists.
                                if (currentMenu.ids[0] != -1) {
                                    dialogLines2 = wrapText(commandDescs[currentMenu.ids[currentMenu.index]], 176, 0);
                                }
                                state = 31;
                                break;
                            case 3:
                                {
                                    heroIndex = 0;
                                    dialogImages = new Image[2];
                                    dialogImages[0] = loadImage("/ui/hard.png");
                                    dialogImages[1] = loadImage("/ui/shard.png");
                                    Actor seleActor = (Actor) party.elementAt(heroIndex);
                                    currentMenu = new MenuPanel(seleActor.getEquipIds(), 4, 26, 100);
                                    // Equipment and skill lists use 0 for an empty list, and their
                                    // ids start at 1, hence the minus one into itemNames.
                                    if (currentMenu.ids[0] != 0) {
                                        dialogLines2 = wrapText(itemNames[currentMenu.ids[currentMenu.index] - 1], 176, 0);
                                    }
                                    state = 36;
                                    break;
                                }
                            case 4: // 合成
                                currentMenu = new MenuPanel(checkRecipes(), 5, 15, 50, 92);
                                dialogLines2 = wrapText(comDescs[currentMenu.index], 90, 0);
                                // While the crafting screen is open, heroIndex holds a stat of the
                                // recipe's product instead of a party index. Every exit from state
                                // 53 resets it to 0.
                                heroIndex = getStatValue(getSkillValue(currentMenu.index, 5), 3);
                                dialogImages = new Image[2];
                                dialogImages[0] = loadImage("/ui/hard.png");
                                dialogImages[1] = loadImage("/ui/shard.png");
                                state = 53;
                                break;
                            case 5: // 任务
                                dialogLines2 = wrapText(taskText, 80, 0);
                                state = 52;
                                break;
                            case 6: // 保存
                                saveGame();
                                showMessage("\u4fdd\u5b58\u5b8c\u6bd5", false);
                                break;
                            case 7: // 读取
                                if (hasSave()) {
                                    battleMenu = null;
                                    confirmPanel = null;
                                    uiImages = null;
                                    buttonFrames = null;
                                    messages.removeAllElements();
                                    System.gc();
                                    state = 8;
                                    break;
                                }
                                showMessage("\u65e0\u4efb\u4f55\u7eaa\u5f55", false);
                                break;
                            case 8: // 设置
                                state = 17;
                                break;
                            case 9: // 返回标题
                                battleMenu = null;
                                confirmPanel = null;
                                uiImages = null;
                                buttonFrames = null;
                                party.removeAllElements();
                                actors.removeAllElements();
                                introTick = 0;
                                introStep = 0;
                                actionIndex = 0;
                                expGain = 0;
                                avatarImage = null;
                                System.gc();
                                element = 0;
                                uiImages = new Image[11];
                                uiImages[0] = loadImage("/ui/back.png");
                                uiImages[1] = loadImage("/ui/h1.png");
                                uiImages[2] = loadImage("/ui/h2.png");
                                uiImages[3] = loadImage("/ui/bt.png");
                                uiImages[4] = loadImage("/ui/font.png");
                                uiImages[5] = loadImage("/ui/hua1.png");
                                uiImages[6] = loadImage("/ui/hua2.png");
                                uiImages[7] = loadImage("/ui/hua3.png");
                                uiImages[8] = loadImage("/ui/hb1.png");
                                uiImages[9] = loadImage("/ui/hb2.png");
                                arrowImage2 = loadImage("/ui/jiantou.png");
                                initParticles();
                                currentMusic = "";
                                if (musicOn) {
                                    // This relies on bgMusic being non-null whenever musicOn is
                                    // true. The music settings screen and state 49 keep the two in
                                    // step.
                                    bgMusic.stop();
                                    bgMusic = new MidiPlayer("/muzic/2.mid", "audio/midi");
                                    bgMusic.play();
                                }
                                state = 9;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17: // 音乐设置
                switch (key) {
                    case -7:
                        if (bgMusic != null) {
                            bgMusic.stop();
                            bgMusic = null;
                        }
                        // Turning music off stops and drops the player. Turning it on creates a
                        // player for currentMusic only when none exists.
                        musicOn = false;
                        state = 14;
                        break;
                    case -6:
                        musicOn = true;
                        if (bgMusic == null) {
                            bgMusic = new MidiPlayer(currentMusic, "audio/midi");
                            bgMusic.play();
                        }
                        state = 14;
                        break;
                    default:
                        break;
                }
                break;
            case 18: // 查看角色属性
                switch (key) {
                    case -7:
                        dialogImages = null;
                        System.gc();
                        heroIndex = 0;
                        state = 14;
                        break;
                    case -4:
                    case 54:
                        if (heroIndex != party.size() - 1) {
                            heroIndex++;
                            break;
                        }
                        heroIndex = 0;
                        break;
                    case -3:
                    case 52:
                        if (heroIndex != 0) {
                            heroIndex--;
                            break;
                        }
                        heroIndex = party.size() - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 20: // 战斗指令菜单
                actionMenu.onKey(key);
                // Only confirm keys act on the chosen command. Every other key has already been
                // passed to the menu for moving the cursor.
                if (key != -5 && key != -6 && key != 53) {
                    break;
                }
                switch (actionMenu.index) {
                    case 0: // 攻击：选下一个活着的敌人
                        // The cursor moves to the next living enemy after the current one,
                        // wrapping at the end. This needs at least one living enemy, or the loop
                        // never ends.
                        do {
                            targetIndex++;
                            if (targetIndex == enemies.length) {
                                targetIndex = 0;
                            }
                        } while (enemies[targetIndex].dead);
                        targetAlly = false;
                        state = 22;
                        break;
                    case 1:
                        // Guarding sets a 50-tick timer for this actor's slot and ends the turn
                        // through state 6.
                        guardTimers[actorIndex] = 50;
                        actionMenu = null;
                        System.gc();
                        state = 6;
                        break;
                    case 2: // 技能
                        {
                            Actor hereActor = (Actor) party.elementAt(actorIndex);
                            // A zero in the first skill slot means the actor has learned no
                            // skills.
                            if (hereActor.skills[0] == 0) {
                                showBattleMessage(new StringBuffer().append(hereActor.name)
                                        .append("\u6682\u672a\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd").toString());
                                break;
                            }
                            // With more than five skills the menu is placed at a fixed 160.
                            // Otherwise it rises by 24 per entry from 320 minus 40, so three
                            // skills put it at 208.
                            if (skillList(actorIndex).length > 5) {
                                skillMenu = new MenuPanel(5, skillList(actorIndex), 64, 160, 112);
                            } else {
                                skillMenu = new MenuPanel(5, skillList(actorIndex), 64,
                                        320 - skillList(actorIndex).length * 24 - 40, 112);
                            }
                            actionMenu.enabled = false;
                            state = 27;
                            break;
                        }
                    case 3: // 物品
                        if (countItems() == 0) {
                            showBattleMessage("\u4f60\u6ca1\u6709\u7269\u54c1");
                            break;
                        }
                        currentMenu = new MenuPanel(battleItems(), 5, 64, 180, 112, 100);
                        state = 33;
                        break;
                    case 4: // 逃跑
                        // Flight is always refused in a story battle. Otherwise it succeeds on an
                        // even random number, about half the time.
                        if (storyBattle != null) {
                            showBattleMessage("\u65e0\u6cd5\u64a4\u9000");
                            break;
                        }
                        if (Math.abs(random.nextInt()) % 2 == 0) {
                            showBattleMessage("\u9003\u8dd1\u5931\u8d25");
                            break;
                        }
                        endBattle();
                        state = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        if (actionMenu != null) {
                            // A message dismissed while the flee command is selected ends the turn
                            // through state 6 and drops the action menu. Other messages return to
                            // returnState.
                            if (actionMenu.index == 4) {
                                state = 6;
                                dialogLines = null;
                                actionMenu = null;
                                System.gc();
                                break;
                            }
                            state = returnState;
                            dialogLines = null;
                            System.gc();
                            break;
                        }
                        state = returnState;
                        dialogLines = null;
                        System.gc();
                        break;
                    default:
                        break;
                }
                break;
            case 22: // 选择攻击目标
                switch (key) {
                    case -7:
                        targetIndex = 0;
                        skillMenu = null;
                        usingSkill = false;
                        System.gc();
                        state = 20;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (confirmEnabled) {
                            if (usingSkill) {
                                // The skill is prepared before it is resolved; state 23 then plays
                                // out the result.
                                prepareSkill();
                                resolveSkill();
                                state = 23;
                            } else {
                                Actor hereActor = (Actor) party.elementAt(actorIndex);
                                // An enemy with status 10 in effect slot 5 and a running timer
                                // takes nothing from a plain attack. Its hit roll is not made at
                                // all.
                                if (enemies[targetIndex].statusEffects[5] == 10
                                        && enemies[targetIndex].statusTimers[5] != 0) {
                                    damage[0] = 0;
                                } else {
                                    // Status 9 in the attacker's effect slot 4 with a running
                                    // timer lowers the hit roll by 30 points. The damage formula
                                    // itself is unchanged.
                                    if (hereActor.statusEffects[4] == 9 && hereActor.statusTimers[4] != 0) {
                                        if (chance(hereActor.hitRate - 30)) {
                                            damage[0] = hereActor.attack
                                                    - enemies[targetIndex].defense * enemies[targetIndex].guardPercent / 100;
                                        } else {
                                            damage[0] = 0;
                                        }
                                    } else if (chance(hereActor.hitRate)) {
                                        damage[0] = hereActor.attack
                                                - enemies[targetIndex].defense * enemies[targetIndex].guardPercent / 100;
                                    } else {
                                        damage[0] = 0;
                                    }
                                    // A raw result below zero is raised to 1, so a landed hit
                                    // never does less than 1. A result of exactly 0, a miss, or
                                    // the enemy status block leaves damage at 0 and skips the
                                    // variance.
                                    if (damage[0] < 0) {
                                        damage[0] = 1;
                                    }
                                    if (damage[0] > 0) {
                                        // 随机浮动，再按力量百分比计算，暴击翻倍
                                        if (damage[0] > 10) {
                                            damage[0] = damage[0] + Math.abs(random.nextInt() % (damage[0] / 10));
                                        } else {
                                            damage[0] = damage[0] + Math.abs(random.nextInt() % damage[0]);
                                        }
                                        damage[0] = damage[0] * hereActor.powerPercent / 100;
                                        if (chance(hereActor.critChance)) {
                                            damage[0] = damage[0] * 2;
                                        }
                                    }
                                }
                                actionMenu = null;
                                state = 23;
                            }
                        }
                        skillMenu = null;
                        actionMenu = null;
                        System.gc();
                        break;
                    case -4:
                    case 54:
                        // Among enemies, this key moves to a lower index and skips dead ones.
                        // Among allies, it moves to a higher index and wraps over the party.
                        if (!targetAlly) {
                            do {
                                targetIndex--;
                                if (targetIndex == -1) {
                                    targetIndex = enemies.length - 1;
                                }
                            } while (enemies[targetIndex].dead);
                            break;
                        }
                        targetIndex++;
                        if (targetIndex == party.size()) {
                            targetIndex = 0;
                        }
                        break;
                    case -3:
                    case 52:
                        if (!targetAlly) {
                            do {
                                targetIndex++;
                                if (targetIndex == enemies.length) {
                                    targetIndex = 0;
                                }
                            } while (enemies[targetIndex].dead);
                            break;
                        }
                        targetIndex--;
                        if (targetIndex == -1) {
                            targetIndex = party.size() - 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 26: // 游戏结束，返回标题
                // Any key here ends the battle and runs the same reset and title setup as the
                // return-to-title menu entry.
                endBattle();
                gameOverImage = null;
                party.removeAllElements();
                actors.removeAllElements();
                introTick = 0;
                introStep = 0;
                actionIndex = 0;
                expGain = 0;
                avatarImage = null;
                System.gc();
                element = 0;
                uiImages = new Image[11];
                uiImages[0] = loadImage("/ui/back.png");
                uiImages[1] = loadImage("/ui/h1.png");
                uiImages[2] = loadImage("/ui/h2.png");
                uiImages[3] = loadImage("/ui/bt.png");
                uiImages[4] = loadImage("/ui/font.png");
                uiImages[5] = loadImage("/ui/hua1.png");
                uiImages[6] = loadImage("/ui/hua2.png");
                uiImages[7] = loadImage("/ui/hua3.png");
                uiImages[8] = loadImage("/ui/hb1.png");
                uiImages[9] = loadImage("/ui/hb2.png");
                arrowImage2 = loadImage("/ui/jiantou.png");
                initParticles();
                currentMusic = "";
                if (musicOn) {
                    bgMusic.stop();
                    bgMusic = new MidiPlayer("/muzic/2.mid", "audio/midi");
                    bgMusic.play();
                }
                state = 9;
                break;
            case 27: // 选择技能
                skillMenu.onKey(key);
                switch (key) {
                    case -7:
                        specialEffect = false;
                        dialogOpen2 = false;
                        targetAlly = false;
                        allTargets = false;
                        usingSkill = false;
                        skillMenu = null;
                        actionMenu.enabled = true;
                        state = 20;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        selectedSkill = skillAt(skillMenu.entries[skillMenu.index]);
                        // Column 2 of the skill table is the MP cost, and nothing else changes
                        // when MP is short. A positive column 1 targets allies. For other values
                        // the cursor is moved to the next living enemy.
                        if (((Actor) party.elementAt(actorIndex)).currentMp >= skillData(selectedSkill, 2)) {
                            if (skillData(selectedSkill, 1) > 0) {
                                targetAlly = true;
                            } else {
                                do {
                                    targetIndex++;
                                    if (targetIndex == enemies.length) {
                                        targetIndex = 0;
                                    }
                                } while (enemies[targetIndex].dead);
                                targetAlly = false;
                            }
                            // Column 4 equal to 1 hits every target. Column 1 values 3 and 2
                            // additionally set specialEffect and dialogOpen2.
                            if (skillData(selectedSkill, 4) == 1) {
                                allTargets = true;
                            } else {
                                allTargets = false;
                            }
                            if (skillData(selectedSkill, 1) == 3) {
                                specialEffect = true;
                            }
                            if (skillData(selectedSkill, 1) == 2) {
                                dialogOpen2 = true;
                            }
                            usingSkill = true;
                            state = 22;
                            break;
                        }
                        showBattleMessage("\u5185\u529b\u4e0d\u8db3");
                        break;
                    default:
                        break;
                }
                break;
            case 29: // 装备栏
                currentMenu.onKey(key);
                switch (key) {
                    case -7:
                        dialogImages = null;
                        currentMenu = null;
                        heroIndex = 0;
                        System.gc();
                        state = 14;
                        break;
                    case -6:
                        // The use action on an occupied slot passes the slot index, not the item
                        // id.
                        if (currentMenu.ids[currentMenu.index] != 0) {
                            ((Actor) party.elementAt(heroIndex)).useItem(currentMenu.index);
                        }
                        break;
                    case -5:
                    case 53:
                        // The bag lists items matching equipment slot type index plus one for the
                        // current hero.
                        bagPanel = new MenuPanel(findItemsByType(heroIndex, currentMenu.index + 1), 5, 26, 60, 188, 110);
                        state = 30;
                        break;
                    case -4:
                    case 54:
                        if (heroIndex != party.size() - 1) {
                            heroIndex++;
                        } else {
                            heroIndex = 0;
                        }
                        currentMenu = new MenuPanel(((Actor) party.elementAt(heroIndex)).itemIds);
                        break;
                    case -3:
                    case 52:
                        if (heroIndex != 0) {
                            heroIndex--;
                        } else {
                            heroIndex = party.size() - 1;
                        }
                        currentMenu = new MenuPanel(((Actor) party.elementAt(heroIndex)).itemIds);
                        break;
                    default:
                        break;
                }
                break;
            case 30: // 选择要装备的物品
                bagPanel.onKey(key);
                switch (key) {
                    case -7:
                        bagPanel = null;
                        System.gc();
                        state = 29;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // A bag entry of -1 is empty and cannot be equipped. After equipping, the
                        // slot list is rebuilt from the actor.
                        if (bagPanel.ids[bagPanel.index] > -1) {
                            Actor hereActor = (Actor) party.elementAt(heroIndex);
                            hereActor.equip(bagPanel.ids[bagPanel.index]);
                            currentMenu = null;
                            System.gc();
                            currentMenu = new MenuPanel(hereActor.itemIds);
                            state = 29;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 31: // 物品列表
                currentMenu.onKey(key);
                switch (key) {
                    case -7:
                        currentMenu = null;
                        dialogLines2 = null;
                        System.gc();
                        state = 14;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (currentMenu.ids[0] != -1) {
                            // Only item types 7 to 10 and 19 to 22 lead to the target screen.
                            // These are the types state 32 acts on. Every other type shows a
                            // message and stays here.
                            if (getStatValue(currentMenu.ids[currentMenu.index], 2) > 6
                                    && getStatValue(currentMenu.ids[currentMenu.index], 2) < 11
                                    || getStatValue(currentMenu.ids[currentMenu.index], 2) > 18
                                    && getStatValue(currentMenu.ids[currentMenu.index], 2) < 23) {
                                returnState = state;
                                heroIndex = 0;
                                dialogImages = new Image[2];
                                dialogImages[0] = loadImage("/ui/hard.png");
                                dialogImages[1] = loadImage("/ui/shard.png");
                                state = 32;
                            } else {
                                dialogLines2 = wrapText("\u672c\u7269\u54c1\u4e0d\u53ef\u4f7f\u7528", 176, 0);
                            }
                        }
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        if (currentMenu.ids[0] != -1) {
                            dialogLines2 = wrapText(commandDescs[currentMenu.ids[currentMenu.index]], 176, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 32: // 对队员使用物品
                switch (key) {
                    case -7:
                        currentMenu = null;
                        dialogImages = null;
                        System.gc();
                        currentMenu = new MenuPanel(findOwnedItems(), 5, 26, 60, 188, 110);
                        if (currentMenu.ids[0] != -1) {
                            dialogLines2 = wrapText(commandDescs[currentMenu.ids[currentMenu.index]], 176, 0);
                        }
                        state = returnState;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // After a successful use this screen stays open so the same item can be
                        // given again. Once its count is 0, the next confirm rebuilds the owned
                        // list and returns to returnState instead.
                        if (itemCounts[currentMenu.ids[currentMenu.index]] > 0) {
                            Actor hereActor = (Actor) party.elementAt(heroIndex);
                            switch (getStatValue(currentMenu.ids[currentMenu.index], 2)) {
                                case 7: // 单体回血
                                case 22:
                                    // Recovery is a percentage of the target's maximum, capped at
                                    // the maximum. For example, maxHp 300 and a stat of 30 give 90
                                    // HP.
                                    hereActor.currentHp += hereActor.maxHp * getStatValue(currentMenu.ids[currentMenu.index], 4) / 100;
                                    if (hereActor.currentHp > hereActor.maxHp) {
                                        hereActor.currentHp = hereActor.maxHp;
                                    }
                                    break;
                                case 8: // 群体回血
                                    for (int n = 0; n < party.size(); n++) {
                                        Actor eachActor = (Actor) party.elementAt(n);
                                        eachActor.currentHp += eachActor.maxHp * getStatValue(currentMenu.ids[currentMenu.index], 4) / 100;
                                        if (eachActor.currentHp > eachActor.maxHp) {
                                            eachActor.currentHp = eachActor.maxHp;
                                        }
                                    }
                                    break;
                                case 9: // 单体回法
                                    hereActor.currentMp += hereActor.maxMp * getStatValue(currentMenu.ids[currentMenu.index], 5) / 100;
                                    if (hereActor.currentMp > hereActor.maxMp) {
                                        hereActor.currentMp = hereActor.maxMp;
                                    }
                                    break;
                                case 10: // 群体回法
                                    for (int n = 0; n < party.size(); n++) {
                                        Actor eachActor = (Actor) party.elementAt(n);
                                        eachActor.currentMp += eachActor.maxMp * getStatValue(currentMenu.ids[currentMenu.index], 5) / 100;
                                        if (eachActor.currentMp > eachActor.maxMp) {
                                            eachActor.currentMp = eachActor.maxMp;
                                        }
                                    }
                                    break;
                                case 19: // 增加气血上限
                                    hereActor.bonusHp += getStatValue(currentMenu.ids[currentMenu.index], 6);
                                    hereActor.recalculate();
                                    break;
                                case 20: // 增加内力上限
                                    hereActor.bonusMp += getStatValue(currentMenu.ids[currentMenu.index], 7);
                                    hereActor.recalculate();
                                    break;
                                case 21: // 增加力量
                                    hereActor.bonusAttack += getStatValue(currentMenu.ids[currentMenu.index], 8);
                                    break;
                                default:
                                    break;
                            }
                            itemCounts[currentMenu.ids[currentMenu.index]]--;
                            break;
                        }
                        currentMenu = null;
                        dialogImages = null;
                        System.gc();
                        currentMenu = new MenuPanel(findOwnedItems(), 5, 26, 60, 188, 110);
                        if (currentMenu.ids[0] != -1) {
                            dialogLines2 = wrapText(commandDescs[currentMenu.ids[currentMenu.index]], 176, 0);
                        }
                        state = returnState;
                        break;
                    case -2:
                    case 56:
                        if (heroIndex == party.size() - 1) {
                            heroIndex = 0;
                            break;
                        }
                        heroIndex++;
                        break;
                    case -1:
                    case 50:
                        if (heroIndex == 0) {
                            heroIndex = party.size() - 1;
                            break;
                        }
                        heroIndex--;
                        break;
                    default:
                        break;
                }
                break;
            case 33: // 战斗中选择物品
                currentMenu.onKey(key);
                switch (key) {
                    case -7:
                        currentMenu = null;
                        System.gc();
                        state = 20;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Item types 8 and 10 act on the whole party. Type 22 also sets
                        // dialogOpen2.
                        if (getStatValue(currentMenu.ids[currentMenu.index], 2) == 8
                                || getStatValue(currentMenu.ids[currentMenu.index], 2) == 10) {
                            allTargets = true;
                        }
                        if (getStatValue(currentMenu.ids[currentMenu.index], 2) == 22) {
                            dialogOpen2 = true;
                        }
                        state = 34;
                        break;
                    default:
                        break;
                }
                break;
            case 34: // 战斗中选择物品目标
                switch (key) {
                    case -7:
                        dialogOpen2 = false;
                        targetAlly = false;
                        usingSkill = false;
                        allTargets = false;
                        usingItem = false;
                        specialEffect = false;
                        attacked = false;
                        state = 33;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        targetAlly = true;
                        usingSkill = false;
                        attacked = false;
                        usingItem = true;
                        if (getStatValue(currentMenu.ids[currentMenu.index], 2) > 10
                                && getStatValue(currentMenu.ids[currentMenu.index], 2) < 19) {
                            // In this branch maxHp carries the chosen item id for item types 11 to
                            // 18, not a hit point value. damage[0] stays 0 and specialEffect marks
                            // the turn.
                            maxHp = currentMenu.ids[currentMenu.index];
                            specialEffect = true;
                            damage[0] = 0;
                        } else if (allTargets) {
                            // damage is filled by party slot and has three entries, so this branch
                            // relies on the party holding no more than three actors.
                            for (int n = 0; n < party.size(); n++) {
                                Actor tarActor = (Actor) party.elementAt(n);
                                // For group items, types below 9 restore HP and the rest restore
                                // MP. Each share is a percentage of that member's own maximum.
                                if (getStatValue(currentMenu.ids[currentMenu.index], 2) < 9) {
                                    damage[n] = tarActor.maxHp * getStatValue(currentMenu.ids[currentMenu.index], 4) / 100;
                                } else {
                                    attacked = true;
                                    damage[n] = tarActor.maxMp * getStatValue(currentMenu.ids[currentMenu.index], 5) / 100;
                                }
                            }
                        } else {
                            Actor tarActor = (Actor) party.elementAt(targetIndex);
                            // A single target gets MP back for types 9 and up except 22. Types 7
                            // and 22 restore HP instead.
                            if (getStatValue(currentMenu.ids[currentMenu.index], 2) >= 9
                                    && getStatValue(currentMenu.ids[currentMenu.index], 2) != 22) {
                                attacked = true;
                                damage[0] = tarActor.maxMp * getStatValue(currentMenu.ids[currentMenu.index], 5) / 100;
                            } else {
                                damage[0] = tarActor.maxHp * getStatValue(currentMenu.ids[currentMenu.index], 4) / 100;
                                // Status 4 in the target's effect slot 1 with a running timer
                                // cancels HP recovery from an item. The MP branch above has no
                                // such check.
                                if (tarActor.statusEffects[1] == 4 && tarActor.statusTimers[1] != 0) {
                                    damage[0] = 0;
                                }
                            }
                        }
                        // The item is spent as soon as the target is confirmed, before state 24
                        // applies it, even when the status check has set the amount to 0.
                        itemCounts[currentMenu.ids[currentMenu.index]]--;
                        currentMenu = null;
                        actionMenu = null;
                        System.gc();
                        state = 24;
                        break;
                    case -4:
                    case 54:
                        targetIndex--;
                        if (targetIndex == -1) {
                            targetIndex = party.size() - 1;
                        }
                        break;
                    case -3:
                    case 52:
                        targetIndex++;
                        if (targetIndex == party.size()) {
                            targetIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 36: // 技能列表
                {
                    // The hero before the key is kept so the list can be rebuilt after a left or
                    // right switch. The rebuild is needed because the entries belong to the shown
                    // actor.
                    int oldHero = heroIndex;
                    currentMenu.onKey(key);
                    switch (key) {
                        case -7:
                            dialogImages = null;
                            currentMenu = null;
                            dialogLines2 = null;
                            heroIndex = 0;
                            System.gc();
                            state = 14;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // Ids here start at 1, so the table row is id minus 1. Only entries
                            // whose column 1 equals 1 open the target choice of state 55.
                            if (currentMenu.ids[0] != 0 && skillData(currentMenu.ids[currentMenu.index] - 1, 1) == 1) {
                                healTarget = 0;
                                state = 55;
                            }
                            break;
                        case -4:
                        case 54:
                            heroIndex++;
                            if (heroIndex > party.size() - 1) {
                                heroIndex = 0;
                            }
                            break;
                        case -3:
                        case 52:
                            heroIndex--;
                            if (heroIndex < 0) {
                                heroIndex = party.size() - 1;
                            }
                            break;
                        case -2:
                        case -1:
                        case 50:
                        case 56:
                            if (currentMenu.ids[0] != 0) {
                                dialogLines2 = wrapText(itemNames[currentMenu.ids[currentMenu.index] - 1], 176, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // 切换了角色，重建列表
                    if (oldHero != heroIndex) {
                        currentMenu = null;
                        System.gc();
                        Actor seleActor = (Actor) party.elementAt(heroIndex);
                        currentMenu = new MenuPanel(seleActor.getEquipIds(), 4, 26, 100);
                        if (currentMenu.ids[0] != 0) {
                            dialogLines2 = wrapText(itemNames[currentMenu.ids[currentMenu.index] - 1], 176, 0);
                            break;
                        }
                        dialogLines2 = null;
                    }
                    break;
                }
            case 39: // 商店买卖
                currentMenu.onKey(key);
                switch (key) {
                    case -7:
                        currentMenu = null;
                        dialogLines2 = null;
                        uiImages = null;
                        System.gc();
                        state = returnState;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Selling pays half the price rounded down, e.g. a price of 75 gives 37.
                        // When the last unit goes, the sell list is rebuilt so the empty entry
                        // drops out.
                        if (shopMode <= 0) { // 卖出，得半价
                            if (currentMenu.ids[0] != -1 && itemCounts[currentMenu.ids[currentMenu.index]] > 0) {
                                itemCounts[currentMenu.ids[currentMenu.index]]--;
                                gold += getStatValue(currentMenu.ids[currentMenu.index], 1) >> 1;
                                if (itemCounts[currentMenu.ids[currentMenu.index]] == 0) {
                                    currentMenu = null;
                                    System.gc();
                                    currentMenu = new MenuPanel(sellableItems(), 5, 26, 60, 188, 110);
                                }
                            }
                            break;
                        }
                        // Buying needs the full price in gold and stops at 100 units of one item.
                        // When either condition fails, nothing changes.
                        if (gold >= getStatValue(currentMenu.ids[currentMenu.index], 1)
                                && itemCounts[currentMenu.ids[currentMenu.index]] < 100) {
                            itemCounts[currentMenu.ids[currentMenu.index]]++;
                            gold -= getStatValue(currentMenu.ids[currentMenu.index], 1);
                        }
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        if (currentMenu.ids[0] != -1) {
                            dialogLines2 = wrapText(commandDescs[currentMenu.ids[currentMenu.index]], 176, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 42: // 按键序列小游戏
                // Input counts only when at least 5 ticks of expGain have passed since the last
                // accepted key and steps remain in the sequence. Any other key press is dropped by
                // the return below.
                if (expGain - lastHitTick >= 5 && sequenceIndex < keySequence.length) {
                    switch (key) {
                        // Keys 1 to 5 must match sequence values 0 to 4. A wrong key sets missed
                        // but still uses up the step. hitKey records the pressed key as 3 to 7.
                        case 49:
                            if (keySequence[sequenceIndex] != 0) {
                                missed = true;
                            }
                            hitKey = 3;
                            lastHitTick = expGain;
                            sequenceIndex++;
                            break;
                        case 50:
                            if (keySequence[sequenceIndex] != 1) {
                                missed = true;
                            }
                            hitKey = 4;
                            lastHitTick = expGain;
                            sequenceIndex++;
                            break;
                        case 51:
                            if (keySequence[sequenceIndex] != 2) {
                                missed = true;
                            }
                            hitKey = 5;
                            lastHitTick = expGain;
                            sequenceIndex++;
                            break;
                        case 52:
                            if (keySequence[sequenceIndex] != 3) {
                                missed = true;
                            }
                            hitKey = 6;
                            lastHitTick = expGain;
                            sequenceIndex++;
                            break;
                        case 53:
                            if (keySequence[sequenceIndex] != 4) {
                                missed = true;
                            }
                            hitKey = 7;
                            lastHitTick = expGain;
                            sequenceIndex++;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                return;
            case 44:
                miniGame.onKey(key);
                if (key == -7) {
                    miniGame = null;
                    // Leaving the mini game clears attributes[2] and drops the game object.
                    attributes[2] = 0;
                    state = returnState;
                }
                break;
            case 49: // 是否开启音乐
                switch (key) {
                    case -7:
                        musicOn = false;
                        uiImages = new Image[10];
                        uiImages[0] = loadImage("/ui/back.png");
                        uiImages[1] = loadImage("/ui/h1.png");
                        uiImages[2] = loadImage("/ui/h2.png");
                        uiImages[3] = loadImage("/ui/bt.png");
                        uiImages[4] = loadImage("/ui/font.png");
                        uiImages[5] = loadImage("/ui/hua1.png");
                        uiImages[6] = loadImage("/ui/hua2.png");
                        uiImages[7] = loadImage("/ui/hua3.png");
                        uiImages[8] = loadImage("/ui/hb1.png");
                        uiImages[9] = loadImage("/ui/hb2.png");
                        arrowImage2 = loadImage("/ui/jiantou.png");
                        initParticles();
                        state = 9;
                        break;
                    case -6:
                        musicOn = true;
                        uiImages = new Image[10];
                        uiImages[0] = loadImage("/ui/back.png");
                        uiImages[1] = loadImage("/ui/h1.png");
                        uiImages[2] = loadImage("/ui/h2.png");
                        uiImages[3] = loadImage("/ui/bt.png");
                        uiImages[4] = loadImage("/ui/font.png");
                        uiImages[5] = loadImage("/ui/hua1.png");
                        uiImages[6] = loadImage("/ui/hua2.png");
                        uiImages[7] = loadImage("/ui/hua3.png");
                        uiImages[8] = loadImage("/ui/hb1.png");
                        uiImages[9] = loadImage("/ui/hb2.png");
                        arrowImage2 = loadImage("/ui/jiantou.png");
                        initParticles();
                        // Only the accept choice creates a player. Declining leaves bgMusic null
                        // with musicOn false.
                        bgMusic = new MidiPlayer("/muzic/2.mid", "audio/midi");
                        bgMusic.play();
                        state = 9;
                        break;
                    default:
                        break;
                }
                break;
            case 51:
                if (key == -7) {
                    introTick = 0;
                    introStep = 0;
                    actionIndex = 0;
                    expGain = 0;
                    dialogIndex = 0;
                    state = 9;
                }
                break;
            case 52: // 任务说明
                switch (key) {
                    case -7:
                        dialogLines2 = null;
                        System.gc();
                        state = 14;
                        break;
                    default:
                        break;
                }
                break;
            case 53: // 合成
                currentMenu.onKey(key);
                switch (key) {
                    case -7:
                        currentMenu = null;
                        dialogLines2 = null;
                        dialogImages = null;
                        heroIndex = 0;
                        System.gc();
                        state = 14;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        {
                            // A recipe entry of 0 means it cannot be made yet. Columns 1 and 2
                            // give the first material's id and needed count, columns 3 and 4 the
                            // second's, and column 5 the product. The message lists each
                            // shortfall, e.g. needing 3 and owning 1 adds 2.
                            if (currentMenu.ids[currentMenu.index] == 0) {
                                String reqStr = "\u7f3a\u5c11\u6750\u6599:";
                                if (itemCounts[getSkillValue(currentMenu.index, 1)] < getSkillValue(currentMenu.index, 2)) {
                                    reqStr = new StringBuffer().append(reqStr).append(itemNames2[getSkillValue(currentMenu.index, 1)])
                                            .append(getSkillValue(currentMenu.index, 2) - itemCounts[getSkillValue(currentMenu.index, 1)])
                                            .append("\u4e2a").toString();
                                    if (itemCounts[getSkillValue(currentMenu.index, 3)] < getSkillValue(currentMenu.index, 4)) {
                                        // The separator is added only when both materials fall
                                        // short.
                                        reqStr = new StringBuffer().append(reqStr).append(",").toString();
                                    }
                                }
                                if (itemCounts[getSkillValue(currentMenu.index, 3)] < getSkillValue(currentMenu.index, 4)) {
                                    reqStr = new StringBuffer().append(reqStr).append(itemNames2[getSkillValue(currentMenu.index, 3)])
                                            .append(getSkillValue(currentMenu.index, 4) - itemCounts[getSkillValue(currentMenu.index, 3)])
                                            .append("\u4e2a").toString();
                                }
                                showDialog(reqStr);
                                break;
                            }
                            // Both material counts are spent before the product count goes up by
                            // one.
                            itemCounts[getSkillValue(currentMenu.index, 1)] -= getSkillValue(currentMenu.index, 2);
                            itemCounts[getSkillValue(currentMenu.index, 3)] -= getSkillValue(currentMenu.index, 4);
                            itemCounts[getSkillValue(currentMenu.index, 5)]++;
                            // The list is rebuilt because craftable entries may change. Scroll and
                            // cursor are carried over so the selection stays on the same recipe
                            // row.
                            int i = currentMenu.scroll;
                            int j = currentMenu.cursor;
                            showDialog(new StringBuffer().append("\u5f97\u5230:")
                                    .append(itemNames2[getSkillValue(currentMenu.index, 5)]).toString());
                            currentMenu = new MenuPanel(checkRecipes(), 5, 15, 50, 92);
                            currentMenu.scroll = i;
                            currentMenu.cursor = j;
                            break;
                        }
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        heroIndex = getStatValue(getSkillValue(currentMenu.index, 5), 3);
                        dialogLines2 = wrapText(comDescs[currentMenu.index], 90, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 54:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        state = 53;
                        dialogLines = null;
                        System.gc();
                        break;
                    default:
                        break;
                }
                break;
            case 55: // 菜单中对队员使用治疗技能
                switch (key) {
                    case -7:
                        state = 36;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (currentMenu.ids[0] != 0) {
                            Actor hereActor = (Actor) party.elementAt(heroIndex);
                            Actor tarActor = (Actor) party.elementAt(healTarget);
                            if (hereActor.currentMp >= skillData(currentMenu.ids[currentMenu.index] - 1, 2)) {
                                // Healing is the caster's spirit times column 3, capped at the
                                // target's maximum, e.g. spirit 12 and a column value of 5 give 60
                                // HP. Column 2 is the MP cost. With too little MP, nothing happens
                                // and no message is shown.
                                tarActor.currentHp += hereActor.spirit * skillData(currentMenu.ids[currentMenu.index] - 1, 3);
                                hereActor.currentMp -= skillData(currentMenu.ids[currentMenu.index] - 1, 2);
                                if (tarActor.currentHp > tarActor.maxHp) {
                                    tarActor.currentHp = tarActor.maxHp;
                                }
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        // The target cursor wraps both ways over the party.
                        if (healTarget == party.size() - 1) {
                            healTarget = 0;
                            break;
                        }
                        healTarget++;
                        break;
                    case -1:
                    case 50:
                        if (healTarget == 0) {
                            healTarget = party.size() - 1;
                            break;
                        }
                        healTarget--;
                        break;
                    default:
                        break;
                }
                break;
            case 1000000:
                if (key == -6) {
                    confirmPurchase();
                    // confirmPurchase decides purchaseConfirmed. The flag is cleared after every
                    // attempt so a later purchase screen never sees a stale confirmation.
                    if (purchaseConfirmed) {
                        pendingReward = 0;
                        // Every successful purchase adds to itemCounts[121]. Entry 4 of the store
                        // adds 35, and all other grants add 5.
                        itemCounts[121] += 5;
                        applyPurchase();
                        state = returnState;
                        attributes[2] = 0;
                        sequenceIndex = 0;
                        lastHitTick = 0;
                        missed = false;
                        miniGameImages = null;
                    }
                    purchaseConfirmed = false;
                    break;
                }
                if (key == -7) {
                    state = returnState;
                    // Declining sets attributes[2] to 1 and accepting sets it to 0. Both reset the
                    // key-sequence state and release its images.
                    attributes[2] = 1;
                    sequenceIndex = 0;
                    lastHitTick = 0;
                    missed = false;
                    miniGameImages = null;
                }
                break;
            case 1000001: // 商城
                switch (key) {
                    case -7:
                        state = 0;
                        break;
                    case -6:
                        switch (attack) {
                            case 0:
                                confirmPurchase();
                                if (purchaseConfirmed) {
                                    pendingReward = 0;
                                    expMultiplier++;
                                    itemCounts[121] += 5;
                                    applyPurchase();
                                    state = 0;
                                    showMessage("\u606d\u559c\u60a8\u6210\u529f\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c", false);
                                    purchaseConfirmed = false;
                                }
                                break;
                            case 1:
                                confirmPurchase();
                                if (purchaseConfirmed) {
                                    pendingReward = 0;
                                    gold += 20000;
                                    itemCounts[121] += 5;
                                    applyPurchase();
                                    state = 0;
                                    showMessage("\u606d\u559c\u60a8\u6210\u529f\u83b7\u5f9720000\u91d1\u5e01", false);
                                }
                                purchaseConfirmed = false;
                                break;
                            case 2:
                                confirmPurchase();
                                if (purchaseConfirmed) {
                                    pendingReward = 0;
                                    itemCounts[122] += 100;
                                    itemCounts[130] += 100;
                                    itemCounts[121] += 5;
                                    applyPurchase();
                                    state = 0;
                                    showMessage("\u606d\u559c\u60a8\u6210\u529f\u83b7\u5f97100 \u91d1\u75ae\u836f 100\u56de\u6c14\u6563",
                                            false);
                                }
                                purchaseConfirmed = false;
                                break;
                            case 3:
                                confirmPurchase();
                                if (purchaseConfirmed) {
                                    pendingReward = 0;
                                    // Granting this entry starts a timer from the current clock
                                    // with running cleared.
                                    countdownActive = true;
                                    running = false;
                                    itemCounts[121] += 5;
                                    applyPurchase();
                                    state = 0;
                                    timeStart = System.currentTimeMillis();
                                }
                                purchaseConfirmed = false;
                                break;
                            case 4:
                                confirmPurchase();
                                if (purchaseConfirmed) {
                                    pendingReward = 0;
                                    itemCounts[121] += 35;
                                    applyPurchase();
                                    state = 0;
                                    showMessage("\u606d\u559c\u60a8\u6210\u529f\u83b7\u5f9735\u4e2a\u4e94\u5f8b\u51dd\u6676",
                                            false);
                                }
                                purchaseConfirmed = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // The store cursor wraps over itemDescriptions.
                        if (attack == itemDescriptions.length - 1) {
                            attack = 0;
                            break;
                        }
                        attack++;
                        break;
                    case -1:
                    case 50:
                        if (attack == 0) {
                            attack = itemDescriptions.length - 1;
                            break;
                        }
                        attack--;
                        break;
                    default:
                        break;
                }
                break;
            case 1000002:
                if (key == -6) {
                    confirmPurchase();
                    if (purchaseConfirmed) {
                        pendingReward = 0;
                        // cameraY is used as an index into the three flags, so it must be 0 to 2
                        // when this screen is reached.
                        flags[cameraY] = true;
                        itemCounts[121] += 5;
                        applyPurchase();
                        state = 0;
                    }
                    purchaseConfirmed = false;
                    break;
                }
                if (key == -7) {
                    state = 0;
                }
                break;
            case 1000003: // 全队复活
                if (key == -6) {
                    confirmPurchase();
                    if (purchaseConfirmed) {
                        pendingReward = 0;
                        for (int n = 0; n < party.size(); n++) {
                            Actor gameActor = (Actor) party.elementAt(n);
                            // Revival clears dead and killCount and refills HP and MP for every
                            // member, then resumes the battle through state 6.
                            gameActor.dead = false;
                            gameActor.currentHp = gameActor.maxHp;
                            gameActor.currentMp = gameActor.maxMp;
                            gameActor.killCount = 0;
                        }
                        itemCounts[121] += 5;
                        applyPurchase();
                        animTimer = 0;
                        state = 6;
                    }
                    purchaseConfirmed = false;
                    break;
                }
                if (key == -7) {
                    // Declining the revive goes to the game over screen, whose next key returns to
                    // the title.
                    gameOverImage = loadImage("/ui/gameover.png");
                    state = 26;
                }
                break;
            case 1000004: // 全队升两级
                switch (key) {
                    case -7:
                        dialogImages = null;
                        System.gc();
                        heroIndex = 0;
                        state = 0;
                        break;
                    case -6:
                        {
                            int maxedCount = 0;
                            confirmPurchase();
                            if (purchaseConfirmed) {
                                for (int n = 0; n < party.size(); n++) {
                                    Actor hereActor = (Actor) party.elementAt(n);
                                    if (hereActor.level < 99) {
                                        for (int times = 0; times < 2; times++) {
                                            // Each pass sets exp to nextExp and calls levelUp, and
                                            // the milestone switch runs after every pass rather
                                            // than once at the end. That way a milestone level
                                            // reached by the first pass still teaches its skill.
                                            // For example, a branch 1 actor at level 14 learns
                                            // skill 23 on the first pass when level reads 15.
                                            hereActor.exp = hereActor.nextExp;
                                            hereActor.levelUp();
                                            // 到达特定等级时按分支学会技能
                                            switch (hereActor.level) {
                                                case 15:
                                                    if (hereActor.branch == 1) {
                                                        hereActor.learnSkill(23);
                                                    }
                                                    if (hereActor.branch == 2) {
                                                        hereActor.learnSkill(17);
                                                    }
                                                    break;
                                                case 18:
                                                    if (hereActor.branch == 0) {
                                                        hereActor.learnSkill(3);
                                                    }
                                                    break;
                                                case 20:
                                                    if (hereActor.branch == 0) {
                                                        hereActor.learnSkill(2);
                                                    }
                                                    if (hereActor.branch == 1) {
                                                        hereActor.learnSkill(28);
                                                    }
                                                    break;
                                                case 25:
                                                    if (hereActor.branch == 1) {
                                                        hereActor.learnSkill(25);
                                                    }
                                                    if (hereActor.branch == 2) {
                                                        hereActor.learnSkill(19);
                                                    }
                                                    break;
                                                case 28:
                                                    if (hereActor.branch == 0) {
                                                        hereActor.learnSkill(6);
                                                        hereActor.learnSkill(7);
                                                    }
                                                    break;
                                                case 30:
                                                    if (hereActor.branch == 0) {
                                                        hereActor.learnSkill(5);
                                                    }
                                                    break;
                                                case 35:
                                                    if (hereActor.branch == 1) {
                                                        hereActor.learnSkill(24);
                                                    }
                                                    if (hereActor.branch == 2) {
                                                        hereActor.learnSkill(18);
                                                    }
                                                    break;
                                                case 38:
                                                    if (hereActor.branch == 0) {
                                                        hereActor.learnSkill(10);
                                                    }
                                                    break;
                                                case 40:
                                                    if (hereActor.branch == 0) {
                                                        hereActor.learnSkill(9);
                                                    }
                                                    break;
                                                case 45:
                                                    if (hereActor.branch == 1) {
                                                        hereActor.learnSkill(26);
                                                    }
                                                    if (hereActor.branch == 2) {
                                                        hereActor.learnSkill(20);
                                                    }
                                                    break;
                                                case 48:
                                                    if (hereActor.branch == 0) {
                                                        hereActor.learnSkill(13);
                                                    }
                                                    break;
                                                case 50:
                                                    if (hereActor.branch == 0) {
                                                        hereActor.learnSkill(12);
                                                    }
                                                    break;
                                                case 55:
                                                    if (hereActor.branch == 1) {
                                                        hereActor.learnSkill(27);
                                                    }
                                                    if (hereActor.branch == 2) {
                                                        hereActor.learnSkill(21);
                                                    }
                                                    break;
                                                case 60:
                                                    if (hereActor.branch == 0) {
                                                        hereActor.learnSkill(15);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        // maxedCount equals n only while every actor before n was
                                        // also at level 99. So the message and the return to the
                                        // map happen when capped actors run unbroken from the
                                        // front of the party up to n. The grant, the reward
                                        // counter and the save below still run afterwards.
                                        if (maxedCount == n) {
                                            dialogImages = null;
                                            System.gc();
                                            heroIndex = 0;
                                            state = 0;
                                            showMessage("\u60a8\u5168\u90e8\u4eba\u7269\u5df2\u662f\u6700\u9ad8\u7b49\u7ea7\u65e0\u6cd5\u5728\u5347\u7ea7",
                                                    false);
                                        }
                                        maxedCount++;
                                    }
                                }
                                itemCounts[121] += 5;
                                applyPurchase();
                                pendingReward = 0;
                                // The result is saved straight away after the grant.
                                saveGame();
                            }
                            purchaseConfirmed = false;
                            break;
                        }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
